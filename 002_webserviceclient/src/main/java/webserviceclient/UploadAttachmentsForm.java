/*
 * Lets the user pick attachments of one mail, all preselected, and uploads each chosen one into
 * the file storage of the session's account. construct builds the components and stores the mail
 * and session, then fills the list through SaveAttachmentsForm, sets the texts of the session's
 * language, and packs and centres the dialog. The upload button turns the selected list entries
 * into downloaded mail parts on the event dispatch thread and disables the controls. A background
 * thread then adds one FileInfo per part through GeneralHelper.addFile, steps the progress bar
 * once per part, and finally disposes the dialog.
 */
package webserviceclient;

import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.DefaultListModel;
import javax.swing.SwingUtilities;

/**
 * Dialog to upload several (default: all) attachments of a mail to the file storage of the account.
 */
public class UploadAttachmentsForm extends javax.swing.JDialog {

    /**
     * Mail whose attachments are listed; set by construct and read again when the selected entries
     * are turned into downloaded parts.
     */
    private Mail mail;
    private Session currentSession;

    /**
     * Modal dialog (true) owned by the given frame; instances come only from construct, which
     * wires the components before use.
     */
    private UploadAttachmentsForm(java.awt.Frame parent) {
        super(parent, true);
    }

    /**
     * Order matters: initComponents must create the list and buttons before they are filled and
     * labelled, and currentSession must be set before setLanguage reads its text mapping.
     */
    public static UploadAttachmentsForm construct(ViewMailForm owner, Mail mail, Session session) {
        UploadAttachmentsForm uaf = new UploadAttachmentsForm(owner);
        uaf.initComponents();
        uaf.mail = mail;
        uaf.currentSession = session;

        SaveAttachmentsForm.showAllAttachmentsSelected(mail, uaf.jListAttachments);
        setLanguage(uaf);
        SaveAttachmentsForm.packAndCenterOnScreen(uaf);

        return uaf;
    }

    /**
     * Replaces the German default texts from initComponents with the texts of the session's
     * language, looked up by numeric ID.
     */
    private static void setLanguage(UploadAttachmentsForm uaf) {
        HashMap<Integer, String> idTextMapping = Session.getIDTextMapping(uaf.currentSession);

        uaf.setTitle(GeneralHelper.getTextInLanguage(idTextMapping, 521, null));
        uaf.jButtonUpload.setText(GeneralHelper.getTextInLanguage(idTextMapping, 326, null));
        uaf.jButtonCancel.setText(GeneralHelper.getTextInLanguage(idTextMapping, 157, null));
    }

    private static void uploadAttachments(final UploadAttachmentsForm uaf) {
        final int[] selectedIndices = uaf.jListAttachments.getSelectedIndices();

        // With nothing selected the click does nothing and the controls stay enabled.
        if (selectedIndices.length == 0) {
            return;
        }

        // get the (downloaded) mail parts before uploading them in an own thread
        final DefaultListModel dlm = (DefaultListModel) uaf.jListAttachments.getModel();
        // The parts are resolved here on the event dispatch thread, because the list model is a
        // Swing object and the worker thread below only receives this finished list.
        final ArrayList<MailPart> mailPartsToUpload = new ArrayList<>();

        for (int i = 0; i < selectedIndices.length; i++) {
            mailPartsToUpload.add(SaveAttachmentsForm.getDownloadedMailPart((MailPart) dlm.getElementAt(selectedIndices[i]), uaf.mail));
        }

        // Disabling the button and the list stops a second upload run while the worker is busy;
        // the progress maximum equals the number of parts, so the bar is full after the last
        // increment.
        uaf.jButtonUpload.setEnabled(false);
        uaf.jListAttachments.setEnabled(false);
        uaf.jProgressBarUpload.setMinimum(0);
        uaf.jProgressBarUpload.setMaximum(mailPartsToUpload.size());
        uaf.jProgressBarUpload.setValue(0);

        new Thread(new Runnable() {

            @Override
            public void run() {
                for (MailPart mailPartToUpload : mailPartsToUpload) {
                    FileInfo file = FileInfo.construct(Session.getAccountName(uaf.currentSession), MailPart.getFileName(mailPartToUpload), MailPart.getFile(mailPartToUpload));
                    GeneralHelper.addFile(file, uaf.currentSession);

                    // Each increment is queued separately; invokeLater runs tasks in the order
                    // they were posted, so the bar counts up once per finished upload.
                    SwingUtilities.invokeLater(new Runnable() {

                        @Override
                        public void run() {
                            uaf.jProgressBarUpload.setValue(uaf.jProgressBarUpload.getValue() + 1);
                        }
                    });
                }

                // Queued after all increments, so the dialog closes only once the last progress
                // step has been shown.
                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        uaf.dispose();
                    }
                });
            }
        }).start();
    }

    private void initComponents() {

        jScrollPaneAttachments = new javax.swing.JScrollPane();
        jListAttachments = new javax.swing.JList();
        jPanelBottom = new javax.swing.JPanel();
        jProgressBarUpload = new javax.swing.JProgressBar();
        jPanelButtons = new javax.swing.JPanel();
        jButtonUpload = new javax.swing.JButton();
        jButtonCancel = new javax.swing.JButton();

        // Closing the window disposes it, as the Cancel button does.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Alle Anlagen hochladen");

        jListAttachments.setModel(new DefaultListModel());
        jScrollPaneAttachments.setViewportView(jListAttachments);
        jScrollPaneAttachments.setPreferredSize(new java.awt.Dimension(450, 250));

        getContentPane().add(jScrollPaneAttachments, java.awt.BorderLayout.CENTER);

        jPanelBottom.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 5, 5, 5));
        jPanelBottom.setLayout(new java.awt.BorderLayout());

        jProgressBarUpload.setStringPainted(true);
        jPanelBottom.add(jProgressBarUpload, java.awt.BorderLayout.PAGE_START);

        jButtonUpload.setText("Hochladen");
        jButtonUpload.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                uploadAttachments(UploadAttachmentsForm.this);
            }
        });
        jPanelButtons.add(jButtonUpload);

        jButtonCancel.setText("Abbrechen");
        jButtonCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                dispose();
            }
        });
        jPanelButtons.add(jButtonCancel);

        jPanelBottom.add(jPanelButtons, java.awt.BorderLayout.PAGE_END);

        getContentPane().add(jPanelBottom, java.awt.BorderLayout.PAGE_END);
        // Enter starts the upload.
        getRootPane().setDefaultButton(jButtonUpload);

        pack();
    }

    private javax.swing.JButton jButtonCancel;
    private javax.swing.JButton jButtonUpload;
    private javax.swing.JList jListAttachments;
    private javax.swing.JPanel jPanelBottom;
    private javax.swing.JPanel jPanelButtons;
    private javax.swing.JProgressBar jProgressBarUpload;
    private javax.swing.JScrollPane jScrollPaneAttachments;
}
