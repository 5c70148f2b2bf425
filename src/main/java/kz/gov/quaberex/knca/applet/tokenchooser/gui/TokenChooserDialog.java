/*
 * Lists, in a modal dialog, the readers found for the storage, loading them once in the
 * constructor. A load failure or an empty list is kept as an error code that getSelectedStorage()
 * returns before looking at OK, so the dialog still opens but its answer is that error.
 */
package kz.gov.quaberex.knca.applet.tokenchooser.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import kz.gov.quaberex.kalkan.Storage;
import kz.gov.quaberex.knca.applet.ProgramSettings;
import kz.gov.quaberex.knca.applet.ResultWrapper;
import kz.gov.quaberex.knca.applet.exception.AECodes;
import kz.gov.quaberex.knca.applet.utils.OkCancelDialog;
import kz.gov.quaberex.provider.utils.KeyStoreUtil;

/**
 * Modal dialog listing the readers that hold a card of the storage type; OK takes the chosen one.
 */
public class TokenChooserDialog extends OkCancelDialog {

    private final JList<String> readerList = new JList<String>();
    private String errorCode = null;

    public TokenChooserDialog(Storage storage) {
        super("tokenchooser.title");

        List<String> readers = new ArrayList<String>();
        try {
            readers = KeyStoreUtil.loadSlotList(storage);
        } catch (Exception e) {
            Logger.getLogger(TokenChooserDialog.class.getName()).log(Level.SEVERE, null, e);
            errorCode = AECodes.COMMON_CHOOSE_TOKEN_ERROR.toString();
        }
        // When loading throws, readers stays the empty list, and the load error wins over
        // EMPTY_SLOT.
        if (errorCode == null && readers.isEmpty()) {
            errorCode = AECodes.EMPTY_SLOT.toString();
        }
        readerList.setListData(readers.toArray(new String[0]));
        readerList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The first reader is preselected, so OK alone returns it.
        readerList.setSelectedIndex(0);
        // An empty list swaps the label for the dictionary's empty-list text.
        layOut(ProgramSettings.getInstance().getDictionary(readers.isEmpty() ? "tokenchooser.empty" : "tokenchooser.label"),
                new JScrollPane(readerList));
    }

    /**
     * The chosen reader's name, else TOKEN_CHOOSE_CANCEL, EMPTY_SLOT or COMMON_CHOOSE_TOKEN_ERROR.
     */
    public ResultWrapper getSelectedStorage() {
        if (errorCode != null) {
            return new ResultWrapper(errorCode);
        }
        // Cancel or closing the window leaves okPressed false; a cleared selection also counts as
        // a cancel.
        if (!okPressed || readerList.getSelectedValue() == null) {
            return new ResultWrapper(AECodes.TOKEN_CHOOSE_CANCEL.toString());
        }
        ResultWrapper rw = new ResultWrapper();
        rw.setResult(readerList.getSelectedValue());
        return rw;
    }
}
