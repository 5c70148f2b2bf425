package kz.gov.quaberex.knca.applet.filechooser.gui;

public class FileChooserDialog {

    public FileChooserDialog(String fileExtension, String currentDirectory) {
        throw new UnsupportedOperationException("Dialogs: issue 4");
    }

    public String getSelectedFilePath() {
        throw new UnsupportedOperationException("Dialogs: issue 4");
    }
}
