/*
 * Shows a modal dialog in which the user picks the target folder, in any open session, for the
 * mails selected in a SearchMailsForm. construct fills the session combo box, builds the folder
 * tree of the preselected session and sets the texts; choosing another session rebuilds the tree
 * through showFolders. OK, Enter or a double-click in the tree lead to handleFolderSelected. It
 * closes the dialog and hands the target folder and session to SearchMailsForm, which moves or
 * copies the mails depending on the flag given to construct.
 */
package webserviceclient;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.util.HashMap;

import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Dialog to choose the folder (of any open session) the selected mails of a SearchMailsForm are moved or copied to.
 */
public class MoveCopyToFolderForm extends javax.swing.JDialog {

    /**
     * true: the mails are moved; false: they are copied. The flag picks the title text and which
     * SearchMailsForm handler runs.
     */
    private boolean move;
    /**
     * Folder the mails come from; its tree root and path are shown and preselected while the
     * current session is selected.
     */
    private MailFolder sourceFolder;
    private JTable jTableMails;
    private SearchMailsForm searchMailsForm;
    private Session currentSession;

    private MoveCopyToFolderForm(java.awt.Frame parent) {
        // Modal: the dialog blocks input to its owner window while it is shown.
        super(parent, true);
    }

    /**
     * sourceFolder must not be null, since showFolders calls getRoot on it for the preselected
     * current session.
     */
    public static MoveCopyToFolderForm construct(SearchMailsForm owner, boolean move, MailFolder sourceFolder, JTable jTableMails, SearchMailsForm searchMailsForm, Session session, JComboBox sessionsCB) {
        final MoveCopyToFolderForm mcf = new MoveCopyToFolderForm(owner);
        mcf.initComponents();
        mcf.move = move;
        mcf.sourceFolder = sourceFolder;
        mcf.jTableMails = jTableMails;
        mcf.searchMailsForm = searchMailsForm;
        mcf.currentSession = session;

        // offer all open sessions, the current session is preselected
        boolean currentSessionContained = false;

        // Only Session items are copied from the given combo box, so any other entries in it are
        // left out; a null box leaves just the current session.
        if (sessionsCB != null) {
            for (int i = 0; i < sessionsCB.getItemCount(); i++) {
                Object item = sessionsCB.getItemAt(i);

                if (item instanceof Session) {
                    mcf.jComboBoxSessions.addItem(item);

                    if (item == session) {
                        currentSessionContained = true;
                    }
                }
            }
        }

        // The current session is added if it is absent, so setSelectedItem below always finds it
        // and the dialog offers at least that session.
        if (!currentSessionContained) {
            mcf.jComboBoxSessions.addItem(session);
        }

        mcf.jComboBoxSessions.setSelectedItem(session);
        // The listener is added only after the box is filled and its selection set, so the addItem
        // and setSelectedItem calls above run no showFolders; the tree is then built once by the
        // explicit call below.
        mcf.jComboBoxSessions.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                showFolders(mcf);
            }
        });

        // Single selection, because handleFolderSelected takes only the last selected node as the
        // one target.
        mcf.jTreeFolders.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        showFolders(mcf);

        setLanguage(mcf);

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // The unsigned shift by one halves each size to center the dialog: on a 1920x1080 screen a
        // 400x500 dialog is placed at (960-200, 540-250) = (760, 290).
        int x = (screenSize.width >>> 1) - (mcf.getWidth() >>> 1);
        int y = (screenSize.height >>> 1) - (mcf.getHeight() >>> 1);
        mcf.setLocation(x, y);
        mcf.setIconImage(GeneralHelper.fbmsSmallAppIconImage);

        return mcf;
    }

    private static void setLanguage(MoveCopyToFolderForm mcf) {
        HashMap<Integer, String> idTextMapping = Session.getIDTextMapping(mcf.currentSession);

        // The title uses one text ID when moving and another when copying; all texts come from the
        // session's ID-to-text mapping and replace the fixed ones set in initComponents.
        if (mcf.move) {
            mcf.setTitle(GeneralHelper.getTextInLanguage(idTextMapping, 208, null));
        } else {
            mcf.setTitle(GeneralHelper.getTextInLanguage(idTextMapping, 209, null));
        }

        mcf.jLabelSession.setText(GeneralHelper.getTextInLanguage(idTextMapping, 106, null));
        mcf.jButtonOK.setText(GeneralHelper.getTextInLanguage(idTextMapping, 108, null));
        mcf.jButtonCancel.setText(GeneralHelper.getTextInLanguage(idTextMapping, 157, null));
    }

    /**
     * shows the folder tree of the selected session
     */
    private static void showFolders(MoveCopyToFolderForm mcf) {
        Session selectedSession = (Session) mcf.jComboBoxSessions.getSelectedItem();
        MailFolder rootFolder;

        // For the current session the root comes from the source folder's own tree, so its path
        // can be preselected below; any other session supplies its root folder itself. The new
        // DefaultTreeModel wraps the existing nodes and does not copy them.
        if (selectedSession == mcf.currentSession) {
            rootFolder = (MailFolder) mcf.sourceFolder.getRoot();
        } else {
            rootFolder = Session.getRootFolder(selectedSession);
        }

        // A session without a root folder gets an empty model rather than keeping the tree of the
        // session shown before.
        if (rootFolder == null) {
            mcf.jTreeFolders.setModel(new DefaultTreeModel(null));
            return;
        }

        mcf.jTreeFolders.setModel(new DefaultTreeModel(rootFolder));

        if (selectedSession == mcf.currentSession) {
            TreePath path = new TreePath(mcf.sourceFolder.getPath());
            mcf.jTreeFolders.setSelectionPath(path);
            mcf.jTreeFolders.scrollPathToVisible(path);
        }
    }

    private static void handleFolderSelected(MoveCopyToFolderForm mcf) {
        Object selectedNode = mcf.jTreeFolders.getLastSelectedPathComponent();

        // With nothing selected the result is null, which fails instanceof, so the method returns
        // quietly; so does any node that is not a MailFolder.
        if (!(selectedNode instanceof MailFolder)) {
            return;
        }

        MailFolder targetFolder = (MailFolder) selectedNode;

        // mails can not be stored in the root node (account)
        if (targetFolder.isRoot()) {
            return;
        }

        // The target session is read before dispose, and the dialog is closed before the handler
        // runs, so the move or copy happens with the dialog already gone.
        Session toSession = (Session) mcf.jComboBoxSessions.getSelectedItem();
        mcf.dispose();

        if (mcf.move) {
            SearchMailsForm.handleMoveMails(targetFolder, toSession, null, mcf.searchMailsForm);
        } else {
            SearchMailsForm.handleCopyMails(targetFolder, toSession, mcf.searchMailsForm);
        }
    }

    private void initComponents() {

        jPanelSession = new javax.swing.JPanel();
        jLabelSession = new javax.swing.JLabel();
        jComboBoxSessions = new javax.swing.JComboBox();
        jScrollPaneFolders = new javax.swing.JScrollPane();
        jTreeFolders = new javax.swing.JTree();
        jPanelButtons = new javax.swing.JPanel();
        jButtonOK = new javax.swing.JButton();
        jButtonCancel = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("In Ordner verschieben");

        jPanelSession.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 5, 5, 5));
        jPanelSession.setLayout(new java.awt.BorderLayout(5, 0));

        jLabelSession.setText("Sitzung:");
        jPanelSession.add(jLabelSession, java.awt.BorderLayout.LINE_START);
        jPanelSession.add(jComboBoxSessions, java.awt.BorderLayout.CENTER);

        getContentPane().add(jPanelSession, java.awt.BorderLayout.PAGE_START);

        // A double-click confirms the clicked folder like OK does; single clicks only change the
        // selection.
        jTreeFolders.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                if (evt.getClickCount() > 1) {
                    handleFolderSelected(MoveCopyToFolderForm.this);
                }
            }
        });
        jScrollPaneFolders.setViewportView(jTreeFolders);
        jScrollPaneFolders.setPreferredSize(new java.awt.Dimension(350, 400));

        getContentPane().add(jScrollPaneFolders, java.awt.BorderLayout.CENTER);

        jButtonOK.setText("OK");
        jButtonOK.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                handleFolderSelected(MoveCopyToFolderForm.this);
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
        // Enter anywhere in the dialog triggers OK and so handleFolderSelected.
        getRootPane().setDefaultButton(jButtonOK);

        pack();
    }

    private javax.swing.JButton jButtonCancel;
    private javax.swing.JButton jButtonOK;
    private javax.swing.JComboBox jComboBoxSessions;
    private javax.swing.JLabel jLabelSession;
    private javax.swing.JPanel jPanelButtons;
    private javax.swing.JPanel jPanelSession;
    private javax.swing.JScrollPane jScrollPaneFolders;
    private javax.swing.JTree jTreeFolders;
}
