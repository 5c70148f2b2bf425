package kz.gov.quaberex.knca.applet.filechooser.gui;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;

import kz.gov.quaberex.knca.applet.ProgramSettings;

/**
 * Modal chooser of a file or a folder: folders and the files with the extension (any case; every
 * file when the extension is empty), opened in the folder (the home folder when it is empty).
 */
public class FileChooserDialog {

    private final JFileChooser chooser;

    public FileChooserDialog(String fileExtension, String currentDirectory) {
        ProgramSettings settings = ProgramSettings.getInstance();
        UIManager.put("FileChooser.cancelButtonText", settings.getDictionary("button.cancel"));
        UIManager.put("FileChooser.lookInLabelText", settings.getDictionary("filechooser.lookIn"));
        UIManager.put("FileChooser.fileNameLabelText", settings.getDictionary("filechooser.fileName"));
        UIManager.put("FileChooser.filesOfTypeLabelText", settings.getDictionary("filechooser.filesOfType"));
        UIManager.put("FileChooser.acceptAllFileFilterText", settings.getDictionary("filechooser.allFiles"));
        boolean noFolder = (currentDirectory == null) || currentDirectory.isEmpty();
        chooser = new JFileChooser(noFolder ? System.getProperty("user.home") : currentDirectory);
        chooser.setDialogTitle(settings.getDictionary("filechooser.title"));
        chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        if ((fileExtension != null) && !fileExtension.isEmpty()) {
            final String suffix = "." + fileExtension.toLowerCase();
            final String description = settings.getDictionary("filechooser.files") + " *" + suffix;
            chooser.setAcceptAllFileFilterUsed(false);
            chooser.setFileFilter(new FileFilter() {

                @Override
                public boolean accept(File f) {
                    return f.isDirectory() || f.getName().toLowerCase().endsWith(suffix);
                }

                @Override
                public String getDescription() {
                    return description;
                }
            });
        }
    }

    /**
     * Shows the chooser; the chosen file's or folder's absolute path, or null on Cancel.
     */
    public String getSelectedFilePath() {
        if (chooser.showDialog(null, ProgramSettings.getInstance().getDictionary("filechooser.approve")) != JFileChooser.APPROVE_OPTION) {
            return null;
        }
        return chooser.getSelectedFile().getAbsolutePath();
    }
}
