package kz.gov.quaberex.knca.applet.tokenchooser.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import kz.gov.quaberex.kalkan.Storage;
import kz.gov.quaberex.knca.applet.ProgramSettings;
import kz.gov.quaberex.knca.applet.ResultWrapper;
import kz.gov.quaberex.knca.applet.exception.AECodes;
import kz.gov.quaberex.provider.utils.KeyStoreUtil;

/**
 * Modal dialog listing the readers that hold a card of the storage type; OK takes the chosen one.
 */
public class TokenChooserDialog extends JDialog {

    private final JList<String> readerList = new JList<String>();
    private boolean okPressed = false;
    private String errorCode = null;

    public TokenChooserDialog(Storage storage) {
        ProgramSettings settings = ProgramSettings.getInstance();
        setTitle(settings.getDictionary("tokenchooser.title"));
        setModal(true);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        List<String> readers = new ArrayList<String>();
        try {
            readers = KeyStoreUtil.loadSlotList(storage);
        } catch (Exception e) {
            Logger.getLogger(TokenChooserDialog.class.getName()).log(Level.SEVERE, null, e);
            errorCode = AECodes.COMMON_CHOOSE_TOKEN_ERROR.toString();
        }
        if (errorCode == null && readers.isEmpty()) {
            errorCode = AECodes.EMPTY_SLOT.toString();
        }
        readerList.setListData(readers.toArray(new String[0]));
        readerList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        readerList.setSelectedIndex(0);

        JPanel fields = new JPanel(new BorderLayout(5, 5));
        fields.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));
        fields.add(new JLabel(settings.getDictionary(readers.isEmpty() ? "tokenchooser.empty" : "tokenchooser.label")), BorderLayout.NORTH);
        fields.add(new JScrollPane(readerList), BorderLayout.CENTER);

        JButton okButton = new JButton(settings.getDictionary("button.ok"));
        okButton.addActionListener(e -> {
            okPressed = true;
            setVisible(false);
        });
        JButton cancelButton = new JButton(settings.getDictionary("button.cancel"));
        cancelButton.addActionListener(e -> setVisible(false));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(okButton);
        buttons.add(cancelButton);

        add(fields, BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(okButton);
        pack();
        setLocationRelativeTo(null);
    }

    /**
     * The chosen reader's name, else TOKEN_CHOOSE_CANCEL, EMPTY_SLOT or COMMON_CHOOSE_TOKEN_ERROR.
     */
    public ResultWrapper getSelectedStorage() {
        if (errorCode != null) {
            return new ResultWrapper(errorCode);
        }
        if (!okPressed || readerList.getSelectedValue() == null) {
            return new ResultWrapper(AECodes.TOKEN_CHOOSE_CANCEL.toString());
        }
        ResultWrapper rw = new ResultWrapper();
        rw.setResult(readerList.getSelectedValue());
        return rw;
    }
}
