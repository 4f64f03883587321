/*
 * Modal dialog in which the user picks the mail folder that a SearchMailsForm searches. construct
 * shows the whole folder tree, taken from the root of the given folder, then selects that folder
 * and scrolls it into view. It also applies the language texts and centers the dialog. OK or a
 * double click passes the selected folder and the session back through
 * SearchMailsForm.setSessionAndFolderToSearch and closes the dialog. Cancel closes it without
 * changing the search form.
 */
package webserviceclient;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.util.HashMap;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Dialog to choose the folder a SearchMailsForm searches in.
 */
public class SelectFolderForm extends javax.swing.JDialog {

    private Session currentSession;
    private SearchMailsForm searchMailsForm;

    private SelectFolderForm(java.awt.Frame parent) {
        super(parent, true);
    }

    public static SelectFolderForm construct(MailFolder folderToSearch, Session session, SearchMailsForm searchMailsForm) {
        // The search form is both owner and callback target, so it must be a Frame for this
        // constructor call.
        SelectFolderForm sff = new SelectFolderForm(searchMailsForm);
        sff.initComponents();
        sff.currentSession = session;
        sff.searchMailsForm = searchMailsForm;

        // show the whole folder tree of the session and select the current folder
        MailFolder rootFolder = (MailFolder) folderToSearch.getRoot();
        sff.jTreeFolders.setModel(new DefaultTreeModel(rootFolder));
        // Single selection, so exactly one folder can be handed back.
        sff.jTreeFolders.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        // getPath gives the nodes from the root down to the folder, which is the form TreePath
        // expects for selecting and scrolling.
        TreePath path = new TreePath(folderToSearch.getPath());
        sff.jTreeFolders.setSelectionPath(path);
        sff.jTreeFolders.scrollPathToVisible(path);

        setLanguage(sff);

        // Centering uses the size set by the pack in initComponents.
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        int x = (screenSize.width >>> 1) - (sff.getWidth() >>> 1);
        int y = (screenSize.height >>> 1) - (sff.getHeight() >>> 1);
        sff.setLocation(x, y);
        sff.setIconImage(GeneralHelper.fbmsSmallAppIconImage);

        return sff;
    }

    private static void setLanguage(SelectFolderForm sff) {
        HashMap<Integer, String> idTextMapping = Session.getIDTextMapping(sff.currentSession);

        sff.setTitle(GeneralHelper.getTextInLanguage(idTextMapping, 1306, null) + " - " + sff.currentSession.toString());
        sff.jButtonOK.setText(GeneralHelper.getTextInLanguage(idTextMapping, 108, null));
        sff.jButtonCancel.setText(GeneralHelper.getTextInLanguage(idTextMapping, 157, null));
    }

    private static void handleFolderSelected(SelectFolderForm sff) {
        // When nothing is selected this is null, so the instanceof check fails and the dialog
        // stays open.
        Object selectedNode = sff.jTreeFolders.getLastSelectedPathComponent();

        if (!(selectedNode instanceof MailFolder)) {
            return;
        }

        // The search form is updated before the dialog is disposed.
        SearchMailsForm.setSessionAndFolderToSearch(sff.currentSession, (MailFolder) selectedNode, sff.searchMailsForm);
        sff.dispose();
    }

    private void initComponents() {

        jScrollPaneFolders = new javax.swing.JScrollPane();
        jTreeFolders = new javax.swing.JTree();
        jPanelButtons = new javax.swing.JPanel();
        jButtonOK = new javax.swing.JButton();
        jButtonCancel = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Ordner auswählen");

        jTreeFolders.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                // A single click only selects a node; a double click confirms it like OK.
                if (evt.getClickCount() > 1) {
                    handleFolderSelected(SelectFolderForm.this);
                }
            }
        });
        jScrollPaneFolders.setViewportView(jTreeFolders);
        jScrollPaneFolders.setPreferredSize(new java.awt.Dimension(350, 400));

        getContentPane().add(jScrollPaneFolders, java.awt.BorderLayout.CENTER);

        jButtonOK.setText("OK");
        jButtonOK.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                handleFolderSelected(SelectFolderForm.this);
            }
        });
        jPanelButtons.add(jButtonOK);

        jButtonCancel.setText("Abbrechen");
        jButtonCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                dispose();
            }
        });
        jPanelButtons.add(jButtonCancel);

        getContentPane().add(jPanelButtons, java.awt.BorderLayout.PAGE_END);
        // Enter confirms the current selection.
        getRootPane().setDefaultButton(jButtonOK);

        pack();
    }

    private javax.swing.JButton jButtonCancel;
    private javax.swing.JButton jButtonOK;
    private javax.swing.JPanel jPanelButtons;
    private javax.swing.JScrollPane jScrollPaneFolders;
    private javax.swing.JTree jTreeFolders;
}
