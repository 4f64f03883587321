/*
 * Modal dialog, owned by a ViewMailForm, that lists a mail's attachments with all of them
 * preselected and copies the selected ones into one folder. construct fills the list, pre-fills
 * the folder field from GeneralHelper.currentDirectory, applies the language texts, then packs and
 * centers the dialog. Saving first checks the folder and stores it back into currentDirectory. For
 * each selected part it then downloads the part if needed, builds a file-name-conform target path
 * and asks before overwriting. The three package-level static helpers take their dialog, list or
 * mail as parameters and keep no state of their own.
 */
package webserviceclient;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.DefaultListModel;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;

/**
 * Dialog to save several (default: all) attachments of a mail into one folder.
 */
public class SaveAttachmentsForm extends javax.swing.JDialog {

    /**
     * Source of the listed attachments; also passed to Mail.getMailPart when a part still has to
     * be downloaded.
     */
    private Mail mail;
    private Session currentSession;

    private SaveAttachmentsForm(java.awt.Frame parent) {
        // Modal, so the owner window stays blocked until this dialog is closed.
        super(parent, true);
    }

    public static SaveAttachmentsForm construct(ViewMailForm owner, Mail mail, Session session) {
        SaveAttachmentsForm saf = new SaveAttachmentsForm(owner);
        saf.initComponents();
        saf.mail = mail;
        saf.currentSession = session;

        // Runs after initComponents, which installs the DefaultListModel that this helper casts
        // to.
        showAllAttachmentsSelected(mail, saf.jListAttachments);

        // With no remembered directory the field stays empty, and the first Save opens the folder
        // chooser.
        if (GeneralHelper.currentDirectory != null) {
            saf.jTextFieldFolder.setText(GeneralHelper.currentDirectory.getPath());
        }

        setLanguage(saf);
        packAndCenterOnScreen(saf);

        return saf;
    }

    /**
     * lists the attachments of the mail, all of them selected (also used by UploadAttachmentsForm)
     */
    static void showAllAttachmentsSelected(Mail mail, JList jListAttachments) {
        jListAttachments.setCellRenderer(new AttachmentsListCellRenderer());
        // The cast only works because initComponents sets a DefaultListModel; any other model
        // would throw a ClassCastException.
        DefaultListModel dlm = (DefaultListModel) jListAttachments.getModel();
        ArrayList<MailPart> attachments = Mail.getAttachments(mail);

        // A mail without attachments (null) leaves the list empty.
        if (attachments != null) {
            for (MailPart attachment : attachments) {
                dlm.addElement(attachment);
            }
        }

        // The guard avoids selecting the interval 0..-1 on an empty list; with 3 attachments,
        // indices 0 to 2 are selected.
        if (!dlm.isEmpty()) {
            jListAttachments.setSelectionInterval(0, dlm.size() - 1);
        }
    }

    /**
     * packs the dialog, centers it on the screen and sets the icon (also used by UploadAttachmentsForm)
     */
    static void packAndCenterOnScreen(javax.swing.JDialog dialog) {
        dialog.pack();

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Same halving as elsewhere: screen width 1280 and dialog width 500 give x = 640 - 250 =
        // 390.
        int x = (screenSize.width >>> 1) - (dialog.getWidth() >>> 1);
        int y = (screenSize.height >>> 1) - (dialog.getHeight() >>> 1);
        dialog.setLocation(x, y);
        dialog.setIconImage(GeneralHelper.fbmsSmallAppIconImage);
    }

    /**
     * the mail part with its content: downloaded from the server if it is not yet (also used by UploadAttachmentsForm)
     */
    static MailPart getDownloadedMailPart(MailPart mailPart, Mail mail) {
        // Only parts that still need their content are fetched, through the mail; parts already
        // loaded are returned unchanged.
        if (MailPart.needsToBeDownloaded(mailPart)) {
            return Mail.getMailPart(mailPart, mail);
        }

        return mailPart;
    }

    private static void setLanguage(SaveAttachmentsForm saf) {
        HashMap<Integer, String> idTextMapping = Session.getIDTextMapping(saf.currentSession);

        saf.setTitle(GeneralHelper.getTextInLanguage(idTextMapping, 381, null));
        saf.jLabelFolder.setText(GeneralHelper.getTextInLanguage(idTextMapping, 1307, null));
        saf.jButtonSave.setText(GeneralHelper.getTextInLanguage(idTextMapping, 265, null));
        saf.jButtonCancel.setText(GeneralHelper.getTextInLanguage(idTextMapping, 157, null));
    }

    private static void chooseFolder(SaveAttachmentsForm saf) {
        JFileChooser fc = new JFileChooser();
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        // A null current directory makes the chooser start in its default directory.
        fc.setCurrentDirectory(GeneralHelper.currentDirectory);

        // Cancelling the chooser leaves the folder field unchanged.
        if (fc.showOpenDialog(saf) != JFileChooser.APPROVE_OPTION) {
            return;
        }

        // Only fills the field; nothing is saved until Save is pressed again.
        saf.jTextFieldFolder.setText(fc.getSelectedFile().getPath());
    }

    private static void saveAttachments(SaveAttachmentsForm saf) {
        // Trimming keeps surrounding spaces from making an existing folder look invalid.
        File folder = new File(saf.jTextFieldFolder.getText().trim());

        // An empty or non-directory path opens the chooser instead of saving, and nothing is
        // written on this click.
        if (!folder.isDirectory()) {
            chooseFolder(saf);
            return;
        }

        // Remembered before saving, so later dialogs start in this folder even if the user then
        // cancels.
        GeneralHelper.currentDirectory = folder;
        HashMap<Integer, String> idTextMapping = Session.getIDTextMapping(saf.currentSession);
        // One builder is reused for every target path and cleared with setLength(0) on each pass.
        FBMSStringBuilder sb = FBMSStringBuilder.construct(150);
        int[] selectedIndices = saf.jListAttachments.getSelectedIndices();
        DefaultListModel dlm = (DefaultListModel) saf.jListAttachments.getModel();

        for (int i = 0; i < selectedIndices.length; i++) {
            // Selected indices map back to list elements; each part is downloaded only now, when
            // it is saved.
            MailPart mailPartToSave = getDownloadedMailPart((MailPart) dlm.getElementAt(selectedIndices[i]), saf.mail);

            sb.setLength(0);
            sb.append(folder.getPath()).append(GeneralHelper.pathSeparator);
            GeneralHelper.appendFileNameConformString(MailPart.getFileName(mailPartToSave), sb);
            File outputFile = new File(sb.toString());

            // Yes overwrites, No skips only this file, and Cancel or closing the question stops
            // the whole run. In that case files already copied stay, and the dialog stays open.
            if (outputFile.exists()) {
                int answer = JOptionPane.showConfirmDialog(saf, GeneralHelper.getFormatedText(GeneralHelper.getTextInLanguage(idTextMapping, 378, new Object[] {outputFile.getPath()})), GeneralHelper.getTextInLanguage(idTextMapping, 379, null), JOptionPane.YES_NO_CANCEL_OPTION);

                if (answer == JOptionPane.CANCEL_OPTION || answer == JOptionPane.CLOSED_OPTION) {
                    return;
                }

                if (answer == JOptionPane.NO_OPTION) {
                    continue;
                }
            }

            GeneralHelper.copyFile(MailPart.getFile(mailPartToSave), outputFile);
        }

        // Reached only when the loop ends without a cancel.
        saf.dispose();
    }

    private void initComponents() {

        jScrollPaneAttachments = new javax.swing.JScrollPane();
        jListAttachments = new javax.swing.JList();
        jPanelFolder = new javax.swing.JPanel();
        jLabelFolder = new javax.swing.JLabel();
        jTextFieldFolder = new javax.swing.JTextField();
        jButtonChooseFolder = new javax.swing.JButton();
        jPanelBottom = new javax.swing.JPanel();
        jPanelButtons = new javax.swing.JPanel();
        jButtonSave = new javax.swing.JButton();
        jButtonCancel = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Alle Anlagen speichern");

        // The casts in showAllAttachmentsSelected and saveAttachments depend on this model type.
        jListAttachments.setModel(new DefaultListModel());
        jScrollPaneAttachments.setViewportView(jListAttachments);
        jScrollPaneAttachments.setPreferredSize(new java.awt.Dimension(450, 250));

        getContentPane().add(jScrollPaneAttachments, java.awt.BorderLayout.CENTER);

        jPanelBottom.setLayout(new java.awt.BorderLayout());

        jPanelFolder.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 5, 5, 5));
        jPanelFolder.setLayout(new java.awt.BorderLayout(5, 0));

        jLabelFolder.setText("Zielordner:");
        jPanelFolder.add(jLabelFolder, java.awt.BorderLayout.LINE_START);

        jTextFieldFolder.setColumns(30);
        jPanelFolder.add(jTextFieldFolder, java.awt.BorderLayout.CENTER);

        jButtonChooseFolder.setText("...");
        jButtonChooseFolder.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                chooseFolder(SaveAttachmentsForm.this);
            }
        });
        jPanelFolder.add(jButtonChooseFolder, java.awt.BorderLayout.LINE_END);

        jPanelBottom.add(jPanelFolder, java.awt.BorderLayout.PAGE_START);

        jButtonSave.setText("Speichern");
        jButtonSave.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                saveAttachments(SaveAttachmentsForm.this);
            }
        });
        jPanelButtons.add(jButtonSave);

        jButtonCancel.setText("Abbrechen");
        jButtonCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                dispose();
            }
        });
        jPanelButtons.add(jButtonCancel);

        jPanelBottom.add(jPanelButtons, java.awt.BorderLayout.PAGE_END);

        getContentPane().add(jPanelBottom, java.awt.BorderLayout.PAGE_END);
        // Enter starts saving.
        getRootPane().setDefaultButton(jButtonSave);

        pack();
    }

    private javax.swing.JButton jButtonCancel;
    private javax.swing.JButton jButtonChooseFolder;
    private javax.swing.JButton jButtonSave;
    private javax.swing.JLabel jLabelFolder;
    private javax.swing.JList jListAttachments;
    private javax.swing.JPanel jPanelBottom;
    private javax.swing.JPanel jPanelButtons;
    private javax.swing.JPanel jPanelFolder;
    private javax.swing.JScrollPane jScrollPaneAttachments;
    private javax.swing.JTextField jTextFieldFolder;
}
