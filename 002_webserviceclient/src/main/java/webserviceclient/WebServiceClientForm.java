/*
 * Runs the client's main window and keeps one or more logged-in sessions in it. main sets the look
 * and feel and font size, then on the event dispatch thread builds the frame and opens the login
 * dialog. Each login adds a Session with its own DefaultTreeModel in treeModels, an entry in the
 * sessions combo box and a daemon notify thread. That thread long-polls the notifyService and
 * applies the server's change messages to folders, unread counts, storage quota and the new mails
 * menu. currentSession and currentFolder decide what the tree, mail table and status bar show:
 * choosing a session swaps the tree model, and choosing a folder lists its mails, loading them
 * first in a background thread when needed. The flags listingMails and changingSessionsCB mute the
 * table selection and combo box listeners while the program itself changes those components.
 */
package webserviceclient;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.ListIterator;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.plaf.FontUIResource;
import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * <b>WebServiceClientForm</b><br>
 * Main window of the WebServiceClient: start of the program, login/logout of one or more sessions
 * (chosen in the sessions combo box), the folder tree and the mail list of the current session,
 * the status bar (progress bar, number of mails and size, storage quota), the new mails info
 * and the notify thread of every session (long poll of the notifyService).
 */
public class WebServiceClientForm extends javax.swing.JFrame
{
    /** the main window; used as owner of dialogs and for the callbacks of GeneralHelper, Mail and MailPart */
    public static WebServiceClientForm webServiceClientForm = null;

    /**
     * One renderer instance serves every cell type of the mail table; listMails also sets it on
     * each column after a new model is listed.
     */
    private static MailTableCellRenderer mailTableCellRenderer = new MailTableCellRenderer();

    /** session shown in the main window (selected in the sessions combo box) */
    private Session currentSession = null;
    /** folder whose mails are shown in jTableMails */
    private MailFolder currentFolder = null;
    /** folder tree model of every logged in session */
    private final HashMap<Session, DefaultTreeModel> treeModels = new HashMap<Session, DefaultTreeModel>();
    /** cached popup menu with the attachments of the selected mail */
    private JPopupMenu attachmentsPopupMenu = null;
    /** true while the mail table gets a new model (selection events are ignored then) */
    private boolean listingMails = false;
    /** true while the sessions combo box is filled by the program */
    private boolean changingSessionsCB = false;

    /**
     * Reused for every status text so no new builder is made per update; the finished text is
     * taken with toString before it can leave the event dispatch thread.
     */
    private final FBMSStringBuilder numberOfMailsAndSizeTextSB = FBMSStringBuilder.construct();
    /**
     * Scratch builder handed to both getSizeText calls in updateStorageQuotaText.
     */
    private final FBMSStringBuilder storageQuotaTextSB = FBMSStringBuilder.construct();

    /**
     * Starts the WebServiceClient. The static block of GeneralHelper has already found the jar,
     * the languages, the icons and the former sessions when it is used here for the first time.
     */
    public static void main(String[] args)
    {
        // The saved look and feel wins; a null or empty name falls back to the one evalLookAndFeel
        // picks.
        String lookAndFeelClassName = GeneralHelper.currentLookAndFeelClassName;
        if (lookAndFeelClassName == null || lookAndFeelClassName.isEmpty())
        {
            lookAndFeelClassName = GeneralHelper.evalLookAndFeel();
        }
        // If the saved class cannot be set, the evaluated one is tried; if that fails too, the
        // platform's default look and feel stays.
        try
        {
            UIManager.setLookAndFeel(lookAndFeelClassName);
        }
        catch (Throwable t)
        {
            try
            {
                UIManager.setLookAndFeel(GeneralHelper.evalLookAndFeel());
            }
            catch (Throwable th)
            {
            }
        }
        // Runs after the look and feel is installed, because it rewrites that look and feel's
        // defaults.
        setGUIFontSize(GeneralHelper.currentGUIFontSize);
        // The frame is built and shown on the event dispatch thread; the login dialog opens after
        // setVisible, so it has a visible owner.
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                webServiceClientForm = construct();
                webServiceClientForm.setVisible(true);
                handleLogin(webServiceClientForm);
            }
        });
    }

    /** sets the size of all fonts of the look and feel (row heights use currentGUIFontSize + 6) */
    private static void setGUIFontSize(int fontSize)
    {
        // Zero or a negative size keeps the look and feel's own font sizes.
        if (fontSize <= 0)
        {
            return;
        }
        try
        {
            // Iterates over an array copy of the keys, so the put calls below do not run against a
            // live key iterator of the defaults table.
            for (Object key : UIManager.getLookAndFeelDefaults().keySet().toArray())
            {
                Object value = UIManager.getLookAndFeelDefaults().get(key);
                if (value instanceof FontUIResource)
                {
                    // deriveFont with a float changes only the size and keeps family and style;
                    // wrapping it in a FontUIResource again keeps it marked as a look and feel
                    // default.
                    UIManager.getLookAndFeelDefaults().put(key, new FontUIResource(((Font)value).deriveFont((float)fontSize)));
                }
            }
        }
        catch (Throwable t)
        {
        }
    }

    /**
     * initComponents must run first because everything below configures the components it creates.
     */
    public static WebServiceClientForm construct()
    {
        final WebServiceClientForm wscf = new WebServiceClientForm();
        wscf.initComponents();
        wscf.setIconImage(GeneralHelper.fbmsSmallAppIconImage);

        Rectangle maxWindowSize = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        // The window is 100 pixels narrower and 50 lower than the usable screen area and then
        // centred; for bounds of 1920 by 1040 that gives 1820 by 990 at (960 - 910, 520 - 495) =
        // (50, 25), where >>> 1 halves the values.
        wscf.setSize(maxWindowSize.width - 100, maxWindowSize.height - 50);
        wscf.setLocation((maxWindowSize.width >>> 1) - (wscf.getWidth() >>> 1), (maxWindowSize.height >>> 1) - (wscf.getHeight() >>> 1));
        // Applied after setSize, so a maximized state saved at the last exit is restored while the
        // computed size stays the normal bounds.
        wscf.setExtendedState(GeneralHelper.extendedState);

        // Row height is the font size plus 6, the same rule as for the folder tree, so rows fit
        // the font chosen in setGUIFontSize.
        wscf.jTableMails.setRowHeight(GeneralHelper.currentGUIFontSize + 6);
        wscf.jTableMails.setModel(GeneralHelper.emptyTableModel);
        wscf.jTableMails.getColumnModel().setColumnMargin(0);
        wscf.jTableMails.setDefaultRenderer(Boolean.class, mailTableCellRenderer);
        wscf.jTableMails.setDefaultRenderer(String.class, mailTableCellRenderer);
        wscf.jTableMails.setDefaultRenderer(Mail.class, mailTableCellRenderer);
        wscf.jTableMails.setDefaultRenderer(FBMSDateTime.class, mailTableCellRenderer);
        wscf.jTableMails.setDefaultRenderer(FBMSSize.class, mailTableCellRenderer);
        // Skips events while the selection is still adjusting and while listingMails is set, so
        // swapping the table model does not store an empty selection as the folder's selected
        // mail.
        wscf.jTableMails.getSelectionModel().addListSelectionListener(new ListSelectionListener()
        {
            @Override
            public void valueChanged(ListSelectionEvent e)
            {
                if (e.getValueIsAdjusting() || wscf.listingMails)
                {
                    return;
                }
                handleSelectedMailChanged(wscf);
            }
        });

        // An empty model with a null root until a session is shown.
        wscf.jTreeFolders.setModel(new DefaultTreeModel(null));
        wscf.jTreeFolders.setRowHeight(GeneralHelper.currentGUIFontSize + 6);
        // super sets colours and default icons first; folder nodes then get their own text, font
        // and icon, while other nodes, such as the placeholder child of unloaded sub folders, keep
        // the default look.
        wscf.jTreeFolders.setCellRenderer(new DefaultTreeCellRenderer()
        {
            @Override
            public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus)
            {
                super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
                if (value instanceof MailFolder)
                {
                    setFolderLabel((MailFolder)value, this);
                }
                return this;
            }
        });
        // Fires for every selection change, including the ones made by showSession and
        // nodeStructureChanged; handleSelectedFolderChanged itself ignores a reselection of the
        // shown folder.
        wscf.jTreeFolders.addTreeSelectionListener(new TreeSelectionListener()
        {
            @Override
            public void valueChanged(TreeSelectionEvent e)
            {
                handleSelectedFolderChanged(wscf);
            }
        });
        // Sub folders are loaded lazily when a folder is about to expand; the root is skipped
        // here.
        wscf.jTreeFolders.addTreeWillExpandListener(new TreeWillExpandListener()
        {
            @Override
            public void treeWillExpand(TreeExpansionEvent event)
            {
                Object node = event.getPath().getLastPathComponent();
                if (node instanceof MailFolder && !((MailFolder)node).isRoot())
                {
                    handleLoadSubFolders((MailFolder)node, wscf);
                }
            }

            @Override
            public void treeWillCollapse(TreeExpansionEvent event)
            {
            }
        });

        // initComponents sets DO_NOTHING_ON_CLOSE, so closing the window only reaches handleExit
        // through this listener, which logs out every session before the program ends.
        wscf.addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent e)
            {
                handleExit(wscf);
            }
        });

        // The new mails menu stays hidden until informNewMails adds a session to it; account
        // management stays hidden until showSession shows an admin session.
        wscf.jMenuNewMails.setIcon(GeneralHelper.newMailsInfoImageIcon);
        wscf.jMenuNewMails.setVisible(false);
        wscf.jMenuItemAccountManagement.setVisible(false);
        // With no session yet, setLanguage gets a null mapping, and handleSelectedMailChanged
        // disables the mail actions because the table is empty.
        setLanguage(wscf);
        handleSelectedMailChanged(wscf);
        return wscf;
    }

    private static HashMap<Integer, String> getIDTextMapping(WebServiceClientForm wscf)
    {
        // Null before the first login and after the last logout; callers pass it on to
        // getTextInLanguage as it is.
        if (wscf.currentSession == null)
        {
            return null;
        }
        return Session.getIDTextMapping(wscf.currentSession);
    }

    /**
     * Every menu and button text is read again from the current session's mapping, so switching
     * sessions also switches the language of the window.
     */
    private static void setLanguage(WebServiceClientForm wscf)
    {
        HashMap<Integer, String> idTextMapping = getIDTextMapping(wscf);
        if (wscf.currentSession == null)
        {
            wscf.setTitle(GeneralHelper.fullApplicationName);
        }
        else
        {
            wscf.setTitle(wscf.currentSession.toString() + " - " + GeneralHelper.fullApplicationName);
        }
        wscf.jMenuFile.setText(GeneralHelper.getTextInLanguage(idTextMapping, 203, null));
        wscf.jMenuItemLogin.setText(GeneralHelper.getTextInLanguage(idTextMapping, 1000, null));
        wscf.jMenuItemLogout.setText(GeneralHelper.getTextInLanguage(idTextMapping, 1007, null));
        wscf.jMenuItemExit.setText(GeneralHelper.getTextInLanguage(idTextMapping, 1008, null));
        wscf.jMenuMail.setText(GeneralHelper.getTextInLanguage(idTextMapping, 1009, null));
        wscf.jMenuItemNewMail.setText(GeneralHelper.getTextInLanguage(idTextMapping, 215, null));
        wscf.jMenuItemOpenMail.setText(GeneralHelper.getTextInLanguage(idTextMapping, 227, null));
        // The popup item uses the same text ID as the Mail menu item, so both read the same.
        wscf.jMenuItemOpenMailPopup.setText(GeneralHelper.getTextInLanguage(idTextMapping, 227, null));
        wscf.jMenuItemDeleteMailsPopup.setText(GeneralHelper.getTextInLanguage(idTextMapping, 132, null));
        wscf.jMenuItemDeleteMails.setText(GeneralHelper.getTextInLanguage(idTextMapping, 132, null));
        wscf.jMenuItemMoveMails.setText(GeneralHelper.getTextInLanguage(idTextMapping, 208, null));
        wscf.jMenuItemCopyMails.setText(GeneralHelper.getTextInLanguage(idTextMapping, 209, null));
        wscf.jMenuItemMarkAsRead.setText(GeneralHelper.getTextInLanguage(idTextMapping, 210, null));
        wscf.jMenuItemMarkAsUnread.setText(GeneralHelper.getTextInLanguage(idTextMapping, 211, null));
        wscf.jMenuItemSearchMails.setText(GeneralHelper.getTextInLanguage(idTextMapping, 207, null));
        wscf.jMenuFolder.setText(GeneralHelper.getTextInLanguage(idTextMapping, 143, null));
        wscf.jMenuItemNewFolder.setText(GeneralHelper.getTextInLanguage(idTextMapping, 104, null));
        wscf.jMenuItemRenameFolder.setText(GeneralHelper.getTextInLanguage(idTextMapping, 635, null));
        wscf.jMenuItemMoveFolder.setText(GeneralHelper.getTextInLanguage(idTextMapping, 573, null));
        wscf.jMenuItemDeleteFolder.setText(GeneralHelper.getTextInLanguage(idTextMapping, 1011, null));
        wscf.jMenuItemClearFolder.setText(GeneralHelper.getTextInLanguage(idTextMapping, 1012, null));
        wscf.jMenuExtras.setText(GeneralHelper.getTextInLanguage(idTextMapping, 1013, null));
        wscf.jMenuItemFiles.setText(GeneralHelper.getTextInLanguage(idTextMapping, 473, null));
        wscf.jMenuItemAddressBook.setText(GeneralHelper.getTextInLanguage(idTextMapping, 1014, null));
        wscf.jMenuItemCalendar.setText(GeneralHelper.getTextInLanguage(idTextMapping, 1015, null));
        wscf.jMenuItemTemplates.setText(GeneralHelper.getTextInLanguage(idTextMapping, 1450, null));
        wscf.jMenuItemOwnAccount.setText(GeneralHelper.getTextInLanguage(idTextMapping, 1401, null));
        wscf.jMenuItemAccountManagement.setText(GeneralHelper.getTextInLanguage(idTextMapping, 1400, null));
        wscf.jMenuHelp.setText(GeneralHelper.getTextInLanguage(idTextMapping, 1016, null));
        wscf.jMenuItemManual.setText(GeneralHelper.getTextInLanguage(idTextMapping, 1017, null));
        // The only text here with an argument: the application name is filled into it.
        wscf.jMenuItemAbout.setText(GeneralHelper.getTextInLanguage(idTextMapping, 111, new Object[] { GeneralHelper.fullApplicationName }));
        wscf.jMenuNewMails.setText(GeneralHelper.getTextInLanguage(idTextMapping, 1022, null));
        wscf.jButtonNewMail.setText(GeneralHelper.getTextInLanguage(idTextMapping, 215, null));
        wscf.jButtonLogout.setText(GeneralHelper.getTextInLanguage(idTextMapping, 1007, null));
        wscf.jLabelSession.setText(GeneralHelper.getTextInLanguage(idTextMapping, 106, null));
    }

    /** label of a folder in the tree: name, number of unread mails and the icon of the folder type */
    private static void setFolderLabel(MailFolder folder, JLabel label)
    {
        // Font is set both to bold and to plain because the label is the tree's shared renderer;
        // without the plain branch a bold font would stay on the next rows drawn. With 3 unread
        // mails a folder shows as "name (3)" in bold.
        int numberOfUnreadMails = MailFolder.getNumberOfUnreadMails(folder);
        Font f = label.getFont();
        if (numberOfUnreadMails > 0)
        {
            label.setFont(f.deriveFont(Font.BOLD));
            label.setText(folder.toString() + " (" + numberOfUnreadMails + ")");
        }
        else
        {
            label.setFont(f.deriveFont(Font.PLAIN));
            label.setText(folder.toString());
        }
        // The first matching type decides the icon, checked in this order; when none matches, the
        // icon set by the default renderer stays.
        javax.swing.Icon icon = null;
        if (folder.isRoot())
        {
            icon = GeneralHelper.applicationImageIcon;
        }
        else if (MailFolder.getIsInboxFolder(folder))
        {
            // Only the inbox icon depends on the unread count.
            icon = numberOfUnreadMails > 0 ? GeneralHelper.inboxFolderUnreadMailsImageIcon : GeneralHelper.inboxFolderNoUnreadMailsImageIcon;
        }
        else if (MailFolder.getIsSentFolder(folder))
        {
            icon = GeneralHelper.sentFolderImageIcon;
        }
        else if (MailFolder.getIsDeletedFolder(folder))
        {
            icon = GeneralHelper.deletedFolderImageIcon;
        }
        else if (MailFolder.getIsDraftsFolder(folder))
        {
            icon = GeneralHelper.draftsFolderImageIcon;
        }
        else if (MailFolder.getIsSpamFolder(folder))
        {
            icon = GeneralHelper.spamFolderImageIcon;
        }
        else if (MailFolder.getIsSharedFolder(folder))
        {
            icon = GeneralHelper.sharedFolderImageIcon;
        }
        if (icon != null)
        {
            label.setIcon(icon);
        }
    }

    /** runs the runnable in the event dispatch thread (directly if already there) */
    private static void runInEDT(Runnable runnable)
    {
        // Runs at once when already on the event dispatch thread, so callers there see the effect
        // before they continue; from any other thread the work is queued and this method returns
        // before it runs.
        if (SwingUtilities.isEventDispatchThread())
        {
            runnable.run();
        }
        else
        {
            SwingUtilities.invokeLater(runnable);
        }
    }

    // ------------------------------------------------------------------------------------------
    // members used by GeneralHelper, Mail, MailPart, ViewMailForm, SearchMailsForm, FileManagementForm

    public static Session getCurrentSession(WebServiceClientForm wscf)
    {
        // Session shown in the window; read by the other forms to act on the session the user is
        // looking at.
        return wscf.currentSession;
    }

    /**
     * Shared status bar progress bar, set indeterminate during logins and folder loads.
     */
    public static JProgressBar getProgressBar(WebServiceClientForm wscf)
    {
        return wscf.jProgressBar;
    }

    public static JComboBox getSessionsCB(WebServiceClientForm wscf)
    {
        return wscf.jComboBoxSessions;
    }

    /**
     * Instance method, unlike the static accessors around it; reports the current pixel height of
     * the toolbar's logout button.
     */
    public int getLogoutButtonHeight()
    {
        return this.jButtonLogout.getHeight();
    }

    /**
     * Dropping the cached popup makes the next use build it again; a null form is ignored.
     */
    public static void setAttachmentsPopupMenuNull(WebServiceClientForm wscf)
    {
        if (wscf == null)
        {
            return;
        }
        wscf.attachmentsPopupMenu = null;
    }

    /** the mails of the shown folder changed (deleted, moved, reloaded) */
    public static void handleJTableMailsChanged(final WebServiceClientForm wscf)
    {
        // Runs on the event dispatch thread and calls the unsynchronized status update directly,
        // then refreshes the enabled state of the mail actions and repaints the table.
        if (wscf == null)
        {
            return;
        }
        runInEDT(new Runnable()
        {
            @Override
            public void run()
            {
                if (wscf.currentFolder != null)
                {
                    updateNumberOfMailsAndSizeTextUnsynchronized(wscf.currentFolder, wscf);
                }
                handleSelectedMailChanged(wscf);
                wscf.jTableMails.repaint();
            }
        });
    }

    /** the selection in the mail table changed: remember the selected mail in its folder, update the actions */
    public static void handleSelectedMailChanged(final WebServiceClientForm wscf)
    {
        // Null form is ignored so callers may call this before the window exists.
        if (wscf == null)
        {
            return;
        }
        runInEDT(new Runnable()
        {
            @Override
            public void run()
            {
                // The lead selection index is the row last selected; GeneralHelper.getMail turns
                // it into the mail of that row.
                Mail selectedMail = GeneralHelper.getMail(wscf.jTableMails.getSelectionModel().getLeadSelectionIndex(), wscf.jTableMails);
                // The selection is remembered in the folder only while the table shows that
                // folder's own table model and no listing is running, so a selection in the empty
                // placeholder model never overwrites the folder's remembered mail.
                if (wscf.currentFolder != null && !wscf.listingMails && wscf.jTableMails.getModel() == MailFolder.getTableModel(wscf.currentFolder))
                {
                    MailFolder.setSelectedMail(selectedMail, wscf.currentFolder);
                }
                // The attachments popup belongs to the previously selected mail, so it is rebuilt
                // on next use.
                wscf.attachmentsPopupMenu = null;
                // All mail actions except New mail and Search need a selected mail.
                boolean mailSelected = selectedMail != null;
                wscf.jMenuItemOpenMail.setEnabled(mailSelected);
                wscf.jMenuItemDeleteMails.setEnabled(mailSelected);
                wscf.jMenuItemMoveMails.setEnabled(mailSelected);
                wscf.jMenuItemCopyMails.setEnabled(mailSelected);
                wscf.jMenuItemMarkAsRead.setEnabled(mailSelected);
                wscf.jMenuItemMarkAsUnread.setEnabled(mailSelected);
            }
        });
    }

    /** shows the new mails info (menu item per folder in the session menu, icon) and plays the new mails sound */
    public static void informNewMails(final ArrayList<MailFolder> incomingMailFolders, final Session session, final WebServiceClientForm wscf)
    {
        // Null form is ignored; the session object itself serves as the submenu holding one item
        // per folder with new mails.
        if (wscf == null)
        {
            return;
        }
        runInEDT(new Runnable()
        {
            @Override
            public void run()
            {
                // Null entries in the list are skipped.
                for (final MailFolder folder : incomingMailFolders)
                {
                    if (folder == null)
                    {
                        continue;
                    }
                    // Clears the flag that removes the info once the folder's mails are loaded, so
                    // the info stays until the folder is shown again.
                    MailFolder.setNewMailsInfoShouldBeRemoved(false, folder);
                    JMenuItem folderItem = null;
                    // Items are found by the client property keyed with MailFolder.class and
                    // compared by identity, so each folder has one item and repeated notifications
                    // only update its text.
                    for (Component c : session.getMenuComponents())
                    {
                        if (c instanceof JMenuItem && ((JMenuItem)c).getClientProperty(MailFolder.class) == folder)
                        {
                            folderItem = (JMenuItem)c;
                        }
                    }
                    if (folderItem == null)
                    {
                        folderItem = new JMenuItem();
                        folderItem.putClientProperty(MailFolder.class, folder);
                        folderItem.addActionListener(new ActionListener()
                        {
                            @Override
                            public void actionPerformed(ActionEvent e)
                            {
                                showFolder(folder, session, wscf);
                            }
                        });
                        // A click on the item shows that folder, switching the session first when
                        // needed.
                        session.add(folderItem);
                    }
                    folderItem.setText(folder.toString() + " (" + MailFolder.getNumberOfUnreadMails(folder) + ")");
                }
                // Nothing was added for this session, so the menu and the sound are left alone.
                if (session.getMenuComponentCount() == 0)
                {
                    return;
                }
                session.setText(session.toString());
                boolean found = false;
                // The session submenu is added to the new mails menu only once.
                for (Component c : wscf.jMenuNewMails.getMenuComponents())
                {
                    if (c == session)
                    {
                        found = true;
                    }
                }
                if (!found)
                {
                    wscf.jMenuNewMails.add(session);
                }
                // The menu bar is laid out and painted again because a hidden menu has just become
                // visible.
                wscf.jMenuNewMails.setVisible(true);
                wscf.jMenuBar.revalidate();
                wscf.jMenuBar.repaint();
                // The sound is played only when the session's setting asks for it.
                if (Session.getPlayNewMailsSound(session))
                {
                    playNewMailsSound();
                }
            }
        });
    }

    /** plays the new mails sound in its own thread */
    private static void playNewMailsSound()
    {
        // All plays share one audio stream; without it, nothing is played.
        final AudioInputStream ais = GeneralHelper.newMailsSoundAudioInputStream;
        if (ais == null)
        {
            return;
        }
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // The lock on the shared stream keeps two plays from rewinding and reading it at
                // the same time; a second sound waits for the first to finish.
                synchronized (ais)
                {
                    SourceDataLine dataLine = null;
                    try
                    {
                        // reset rewinds the stream so every play starts at its beginning; any
                        // failure ends the play silently.
                        ais.reset();
                        AudioFormat format = ais.getFormat();
                        dataLine = AudioSystem.getSourceDataLine(format);
                        dataLine.open(format);
                        dataLine.start();
                        GeneralHelper.copyFromStreamToDataLine(ais, dataLine);
                        // drain blocks until the queued audio has been played, so the line is not
                        // closed while sound is still pending.
                        dataLine.drain();
                    }
                    catch (Throwable ex)
                    {
                    }
                    try
                    {
                        // Closing is attempted on its own; any failure there is ignored.
                        dataLine.close();
                    }
                    catch (Throwable ex)
                    {
                    }
                }
            }
        }).start();
    }

    /** removes the new mails info of the folder (its mails were read or loaded) */
    public static void removeNewMailsInfo(final MailFolder folder, final WebServiceClientForm wscf)
    {
        // Null form or folder is ignored.
        if (wscf == null || folder == null)
        {
            return;
        }
        runInEDT(new Runnable()
        {
            @Override
            public void run()
            {
                // A folder with no session has no info to remove.
                Session session = MailFolder.getSession(folder);
                if (session == null)
                {
                    return;
                }
                // getMenuComponents returns an array, so items can be removed while looping over
                // it.
                for (Component c : session.getMenuComponents())
                {
                    if (c instanceof JMenuItem && ((JMenuItem)c).getClientProperty(MailFolder.class) == folder)
                    {
                        session.remove(c);
                    }
                }
                // A session without folder items leaves the new mails menu, and the menu is hidden
                // once it holds no session.
                if (session.getMenuComponentCount() == 0)
                {
                    wscf.jMenuNewMails.remove(session);
                }
                wscf.jMenuNewMails.setVisible(wscf.jMenuNewMails.getMenuComponentCount() > 0);
                wscf.jMenuBar.revalidate();
                wscf.jMenuBar.repaint();
            }
        });
    }

    /**
     * Redraws the folder's tree row, for example its unread count, in the session's own tree model
     * even when another session is shown; null form or folder is ignored.
     */
    public static void nodeChanged(final MailFolder folder, final Session session, final WebServiceClientForm wscf)
    {
        if (wscf == null || folder == null)
        {
            return;
        }
        runInEDT(new Runnable()
        {
            @Override
            public void run()
            {
                DefaultTreeModel treeModel = wscf.treeModels.get(session);
                if (treeModel != null)
                {
                    treeModel.nodeChanged(folder);
                }
                //update the text of the new mails info
                for (Component c : session.getMenuComponents())
                {
                    // Keeps the new mails info text in step with the tree label: name plus unread
                    // count in brackets.
                    if (c instanceof JMenuItem && ((JMenuItem)c).getClientProperty(MailFolder.class) == folder)
                    {
                        ((JMenuItem)c).setText(folder.toString() + " (" + MailFolder.getNumberOfUnreadMails(folder) + ")");
                    }
                }
            }
        });
    }

    /**
     * Rebuilds the tree below the folder after its children changed; does nothing when the session
     * has no tree model.
     */
    public static void nodeStructureChanged(final MailFolder folder, final Session session, final WebServiceClientForm wscf)
    {
        if (wscf == null || folder == null)
        {
            return;
        }
        runInEDT(new Runnable()
        {
            @Override
            public void run()
            {
                DefaultTreeModel treeModel = wscf.treeModels.get(session);
                if (treeModel == null)
                {
                    return;
                }
                // The selection is read before the structure event and set again afterwards, but
                // only when this session's tree is the one shown.
                TreePath selectionPath = wscf.jTreeFolders.getSelectionPath();
                treeModel.nodeStructureChanged(folder);
                if (selectionPath != null && session == wscf.currentSession)
                {
                    // Setting the same path again reaches handleSelectedFolderChanged, which
                    // ignores the already shown folder, so the mails are not listed again.
                    wscf.jTreeFolders.setSelectionPath(selectionPath);
                }
            }
        });
    }

    /**
     * Runs in the calling thread, without runInEDT; null form or folder is ignored.
     */
    public static void removeNodeFromParent(final MailFolder folder, final Session session, final WebServiceClientForm wscf)
    {
        if (wscf == null || folder == null)
        {
            return;
        }
        DefaultTreeModel treeModel = wscf.treeModels.get(session);
        // Removal goes through the model so the JTree hears of it; DefaultTreeModel needs the node
        // to have a parent, and otherwise the node is detached directly.
        if (treeModel != null && folder.getParent() != null)
        {
            //in the calling thread, the callers (moveFolder) add the node to its new parent right after this
            treeModel.removeNodeFromParent(folder);
        }
        else
        {
            folder.removeFromParent();
        }
    }

    /**
     * Repaints only when the folder is the one shown; null form is ignored.
     */
    public static void repaintJTableMails(final MailFolder folder, final WebServiceClientForm wscf)
    {
        if (wscf == null)
        {
            return;
        }
        runInEDT(new Runnable()
        {
            @Override
            public void run()
            {
                if (folder == wscf.currentFolder)
                {
                    wscf.jTableMails.repaint();
                }
            }
        });
    }

    /**
     * Null form or folder is ignored.
     */
    public static void updateNumberOfMailsAndSizeText(final MailFolder folder, final WebServiceClientForm wscf)
    {
        if (wscf == null || folder == null)
        {
            return;
        }
        runInEDT(new Runnable()
        {
            @Override
            public void run()
            {
                // The lock on the folder is the one the notify handlers hold while they add or
                // remove mails, so the mails are not changed while they are counted and summed.
                synchronized (folder)
                {
                    updateNumberOfMailsAndSizeTextUnsynchronized(folder, wscf);
                }
            }
        });
    }

    /** "n mails / m unread, size" of the folder in the status bar, if it is the shown folder */
    public static void updateNumberOfMailsAndSizeTextUnsynchronized(MailFolder folder, WebServiceClientForm wscf)
    {
        // Only the shown folder's numbers reach the status bar. For 2 mails of 1000 and 2500 bytes
        // with 1 unread, the text is the folder name, ": 2 ", text 137, " / 1 ", text 170, then ",
        // " and the size text of 3500 bytes; text 136 is used only when there is exactly one mail.
        if (wscf == null || folder == null || folder != wscf.currentFolder)
        {
            return;
        }
        HashMap<Integer, String> idTextMapping = getIDTextMapping(wscf);
        HashMap<String, Mail> mails = MailFolder.getMails(folder);
        long numberOfBytes = 0;
        int numberOfMails = mails.size();
        for (Mail mail : mails.values())
        {
            numberOfBytes += FBMSSize.getFileSizeInByte(Mail.getMailSize(mail));
        }
        FBMSStringBuilder sb = wscf.numberOfMailsAndSizeTextSB;
        sb.setLength(0);
        sb.append(folder.toString()).append(": ").append(Integer.valueOf(numberOfMails)).append(" ");
        sb.append(GeneralHelper.getTextInLanguage(idTextMapping, numberOfMails == 1 ? 136 : 137, null));
        sb.append(" / ").append(Integer.valueOf(MailFolder.getNumberOfUnreadMails(folder))).append(" ").append(GeneralHelper.getTextInLanguage(idTextMapping, 170, null));
        sb.append(", ").append(GeneralHelper.getSizeText(numberOfBytes, FBMSStringBuilder.construct(20)));
        final String text = sb.toString();
        // A caller outside the event dispatch thread gets the label set later through invokeLater,
        // with the finished String rather than the shared builder.
        if (SwingUtilities.isEventDispatchThread())
        {
            wscf.jLabelNumberOfMailsAndSize.setText(text);
        }
        else
        {
            final WebServiceClientForm form = wscf;
            SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    form.jLabelNumberOfMailsAndSize.setText(text);
                }
            });
        }
    }

    /** "used of quota" text of the session in the status bar, if it is the shown session */
    public static void updateStorageQuotaText(final Session session, final WebServiceClientForm wscf)
    {
        // Null form is ignored.
        if (wscf == null)
        {
            return;
        }
        runInEDT(new Runnable()
        {
            @Override
            public void run()
            {
                // Another session's quota change does not touch the label; the label is cleared
                // only when no session is shown.
                if (session == null || session != wscf.currentSession)
                {
                    if (wscf.currentSession == null)
                    {
                        wscf.jLabelStorageQuota.setText("");
                    }
                    return;
                }
                HashMap<Integer, String> idTextMapping = Session.getIDTextMapping(session);
                String used = GeneralHelper.getSizeText(Session.getUsedStorageInByte(session), wscf.storageQuotaTextSB);
                long storageQuotaInByte = Session.getStorageQuotaInByte(session);
                // A quota above 0 shows text 1024 with used and quota, otherwise text 1025 with
                // the used size only; for example a quota of 0 with 1.5 MB used gives text 1025.
                if (storageQuotaInByte > 0)
                {
                    String quota = GeneralHelper.getSizeText(storageQuotaInByte, wscf.storageQuotaTextSB);
                    wscf.jLabelStorageQuota.setText(GeneralHelper.getTextInLanguage(idTextMapping, 1024, new Object[] { used, quota }));
                }
                else
                {
                    wscf.jLabelStorageQuota.setText(GeneralHelper.getTextInLanguage(idTextMapping, 1025, new Object[] { used }));
                }
            }
        });
    }

    // ------------------------------------------------------------------------------------------
    // sessions: login, switching, logout, exit

    /** shows the login dialog (former sessions from WebServiceClient.pref) and logs in in the background */
    private static void handleLogin(final WebServiceClientForm wscf)
    {
        // With no session yet, the dialog texts come from a null mapping.
        HashMap<Integer, String> idTextMapping = getIDTextMapping(wscf);
        // Former sessions come from the values of GeneralHelper.formerSessions.
        final JComboBox<Object> jComboBoxFormerSessions = new JComboBox<Object>(new DefaultComboBoxModel<Object>(GeneralHelper.formerSessions.values().toArray()));
        final JComboBox<String> jComboBoxProtocol = new JComboBox<String>(new String[] { "http", "https" });
        final JTextField jTextFieldHost = new JTextField(25);
        final JTextField jTextFieldPort = new JTextField(6);
        final JTextField jTextFieldAccountName = new JTextField(25);
        final JPasswordField jPasswordField = new JPasswordField(25);
        // Choosing a former session copies its protocol, host, port and account name into the
        // fields and empties the password field.
        ActionListener formerSessionSelected = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                Object selected = jComboBoxFormerSessions.getSelectedItem();
                if (selected instanceof Session)
                {
                    Session former = (Session)selected;
                    jComboBoxProtocol.setSelectedItem(Session.getProtocol(former));
                    jTextFieldHost.setText(Session.getHost(former));
                    jTextFieldPort.setText(String.valueOf(Session.getPort(former)));
                    jTextFieldAccountName.setText(Session.getAccountName(former));
                    jPasswordField.setText("");
                }
            }
        };
        jComboBoxFormerSessions.addActionListener(formerSessionSelected);
        // Preselects the session used last, if any.
        if (GeneralHelper.lastUsedSession != null)
        {
            jComboBoxFormerSessions.setSelectedItem(GeneralHelper.lastUsedSession);
        }
        // Called once by hand so the fields are filled from whatever the combo box shows at start,
        // even when selecting fired no event.
        formerSessionSelected.actionPerformed(null);

        // Six rows of label and field.
        JPanel jPanelLogin = new JPanel(new GridLayout(6, 2, 5, 5));
        jPanelLogin.add(new JLabel(GeneralHelper.getTextInLanguage(idTextMapping, 106, null)));
        jPanelLogin.add(jComboBoxFormerSessions);
        jPanelLogin.add(new JLabel(GeneralHelper.getTextInLanguage(idTextMapping, 1001, null)));
        jPanelLogin.add(jComboBoxProtocol);
        jPanelLogin.add(new JLabel(GeneralHelper.getTextInLanguage(idTextMapping, 1002, null)));
        jPanelLogin.add(jTextFieldHost);
        jPanelLogin.add(new JLabel(GeneralHelper.getTextInLanguage(idTextMapping, 1003, null)));
        jPanelLogin.add(jTextFieldPort);
        jPanelLogin.add(new JLabel(GeneralHelper.getTextInLanguage(idTextMapping, 1004, null)));
        jPanelLogin.add(jTextFieldAccountName);
        jPanelLogin.add(new JLabel(GeneralHelper.getTextInLanguage(idTextMapping, 1005, null)));
        jPanelLogin.add(jPasswordField);
        // Focus goes to the password when the panel is shown, since the fields above it are
        // usually prefilled.
        jPasswordField.addAncestorListener(new javax.swing.event.AncestorListener()
        {
            @Override
            public void ancestorAdded(javax.swing.event.AncestorEvent event)
            {
                jPasswordField.requestFocusInWindow();
            }

            @Override
            public void ancestorRemoved(javax.swing.event.AncestorEvent event)
            {
            }

            @Override
            public void ancestorMoved(javax.swing.event.AncestorEvent event)
            {
            }
        });

        // Anything but OK ends without logging in.
        if (JOptionPane.showConfirmDialog(wscf, jPanelLogin, GeneralHelper.getTextInLanguage(idTextMapping, 1000, null), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION)
        {
            return;
        }
        final String protocol = (String)jComboBoxProtocol.getSelectedItem();
        final String host = jTextFieldHost.getText().trim();
        // The account name is trimmed and lowercased before it is compared with open sessions and
        // sent to the server.
        final String accountName = jTextFieldAccountName.getText().trim().toLowerCase();
        final String password = new String(jPasswordField.getPassword());
        final int port;
        // A port that does not parse as a number shows an error and ends the login.
        try
        {
            port = Integer.parseInt(jTextFieldPort.getText().trim());
        }
        catch (Throwable t)
        {
            GeneralHelper.showErrorMessage(null, "login", t);
            return;
        }

        //session already open: show it
        for (Session openSession : wscf.treeModels.keySet())
        {
            // An open session with the same account, host and port is only switched to through the
            // combo box; the protocol is not compared.
            if (Session.getAccountName(openSession).equals(accountName) && Session.getHost(openSession).equals(host) && Session.getPort(openSession) == port)
            {
                wscf.jComboBoxSessions.setSelectedItem(openSession);
                return;
            }
        }

        // The chosen former session object is reused only when it is not open already; otherwise a
        // new Session is built.
        Object selected = jComboBoxFormerSessions.getSelectedItem();
        final Session session;
        if (selected instanceof Session && !wscf.treeModels.containsKey(selected))
        {
            session = (Session)selected;
        }
        else
        {
            session = Session.construct(new ArrayList<String>());
        }
        // The values from the dialog overwrite whatever the session held before.
        Session.setProtocol(protocol, session);
        Session.setHost(host, session);
        Session.setPort(port, session);
        Session.setAccountName(accountName, session);

        // Wait cursor and indeterminate bar while the login thread runs; both are reset on the
        // event dispatch thread whether the login worked or not, and only a non-null root adds the
        // session.
        wscf.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        wscf.jProgressBar.setIndeterminate(true);
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                final MailFolder rootFolder = login(password, session);
                SwingUtilities.invokeLater(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        wscf.jProgressBar.setIndeterminate(false);
                        wscf.setCursor(Cursor.getDefaultCursor());
                        if (rootFolder != null)
                        {
                            addSession(session, rootFolder, wscf);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Logs in through the loginService, fills the session from the answer and loads what the session needs
     * (folders, templates, POP3 accounts, address book, calendar).
     * @return the root folder of the session or null if the login failed
     */
    private static MailFolder login(String password, final Session session)
    {
        // Builds the SOAP request by hand; account name and password are escaped before they go
        // into the XML.
        try
        {
            FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
            sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><ns2:loginRequestParameters xmlns:ns2=\"http://FB-MailService/login\"><accountName>")
                .escapeCharactersAndAppend(Session.getAccountName(session)).append("</accountName><accountPassword>")
                .escapeCharactersAndAppend(password).append("</accountPassword></ns2:loginRequestParameters></S:Body></S:Envelope>");
            // The request is sent as a deflated UTF-8 buffer; sb serves afterwards as scratch
            // space for unescaping the answer.
            String response = GeneralHelper.conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "loginService", Session.getProtocol(session), Session.getHost(session), Session.getPort(session), sb);
            // Splitting at "><" gives one entry per element, and each value lies between the
            // opening tag and the closing tag. For the entry smtpPort xmlns="">587</smtpPort the
            // content starts after the 18 characters of smtpPort xmlns=""> and ends 10 characters
            // before the end, leaving 587.
            ArrayList<String> postData = GeneralHelper.nonRegexSplit(response, "><");
            ListIterator<String> iterator = postData.listIterator();
            String sessionID = null;
            // Defaults when the answer leaves them out: the login host as SMTP server, port 0, no
            // STARTTLS, no admin rights.
            String smtpServer = Session.getHost(session);
            int smtpPort = 0;
            int smtpsPort = 0;
            boolean smtpSTARTTLS = false;
            boolean userMustChangePassword = false;
            boolean isAdminAccount = false;
            String accountName = Session.getAccountName(session);
            java.util.HashSet<String> domainsAdminAccount = new java.util.HashSet<String>();
            ArrayList<String> aliases = new ArrayList<String>();
            java.util.HashSet<String> blacklist = new java.util.HashSet<String>();
            java.util.HashSet<String> whitelist = new java.util.HashSet<String>();
            String line;
            while (iterator.hasNext())
            {
                line = iterator.next();
                if (line.startsWith("sessionID xmlns=\"\""))
                {
                    sessionID = GeneralHelper.getTagContent(line, "sessionID xmlns=\"\">".length(), line.length() - "</sessionID".length());
                }
                else if (line.startsWith("accountName xmlns=\"\""))
                {
                    accountName = GeneralHelper.checkForCharacterEscaping(GeneralHelper.getTagContent(line, "accountName xmlns=\"\">".length(), line.length() - "</accountName".length()), sb);
                }
                else if (line.startsWith("domain xmlns=\"\""))
                {
                    Session.setDomain(GeneralHelper.checkForCharacterEscaping(GeneralHelper.getTagContent(line, "domain xmlns=\"\">".length(), line.length() - "</domain".length()), sb), session);
                }
                else if (line.startsWith("isAdminAccount xmlns=\"\""))
                {
                    isAdminAccount = Boolean.parseBoolean(GeneralHelper.getTagContent(line, "isAdminAccount xmlns=\"\">".length(), line.length() - "</isAdminAccount".length()));
                }
                else if (line.startsWith("domainAdminAccount xmlns=\"\""))
                {
                    domainsAdminAccount.add(GeneralHelper.checkForCharacterEscaping(GeneralHelper.getTagContent(line, "domainAdminAccount xmlns=\"\">".length(), line.length() - "</domainAdminAccount".length()), sb));
                }
                else if (line.startsWith("alias xmlns=\"\""))
                {
                    aliases.add(GeneralHelper.checkForCharacterEscaping(GeneralHelper.getTagContent(line, "alias xmlns=\"\">".length(), line.length() - "</alias".length()), sb));
                }
                else if (line.startsWith("blacklistAddress xmlns=\"\""))
                {
                    blacklist.add(GeneralHelper.checkForCharacterEscaping(GeneralHelper.getTagContent(line, "blacklistAddress xmlns=\"\">".length(), line.length() - "</blacklistAddress".length()), sb));
                }
                else if (line.startsWith("whitelistAddress xmlns=\"\""))
                {
                    whitelist.add(GeneralHelper.checkForCharacterEscaping(GeneralHelper.getTagContent(line, "whitelistAddress xmlns=\"\">".length(), line.length() - "</whitelistAddress".length()), sb));
                }
                else if (line.startsWith("publicFilesEnabled xmlns=\"\""))
                {
                    Session.setPublicFilesEnabled(Boolean.parseBoolean(GeneralHelper.getTagContent(line, "publicFilesEnabled xmlns=\"\">".length(), line.length() - "</publicFilesEnabled".length())), session);
                }
                else if (line.startsWith("publicAddressDataEnabled xmlns=\"\""))
                {
                    Session.setPublicAddressDataEnabled(Boolean.parseBoolean(GeneralHelper.getTagContent(line, "publicAddressDataEnabled xmlns=\"\">".length(), line.length() - "</publicAddressDataEnabled".length())), session);
                }
                else if (line.startsWith("publicCalendarEntriesEnabled xmlns=\"\""))
                {
                    Session.setPublicCalendarEntriesEnabled(Boolean.parseBoolean(GeneralHelper.getTagContent(line, "publicCalendarEntriesEnabled xmlns=\"\">".length(), line.length() - "</publicCalendarEntriesEnabled".length())), session);
                }
                else if (line.startsWith("storageQuotaInByte xmlns=\"\""))
                {
                    // A quota that does not parse is ignored, and the session keeps its previous
                    // value.
                    try
                    {
                        Session.setStorageQuotaInByte(Long.parseLong(GeneralHelper.getTagContent(line, "storageQuotaInByte xmlns=\"\">".length(), line.length() - "</storageQuotaInByte".length())), session);
                    }
                    catch (Throwable t)
                    {
                    }
                }
                else if (line.startsWith("usedStorageInByte xmlns=\"\""))
                {
                    try
                    {
                        Session.setUsedStorageInByte(Long.parseLong(GeneralHelper.getTagContent(line, "usedStorageInByte xmlns=\"\">".length(), line.length() - "</usedStorageInByte".length())), session);
                    }
                    catch (Throwable t)
                    {
                    }
                }
                else if (line.startsWith("userMustChangePassword xmlns=\"\""))
                {
                    userMustChangePassword = Boolean.parseBoolean(GeneralHelper.getTagContent(line, "userMustChangePassword xmlns=\"\">".length(), line.length() - "</userMustChangePassword".length()));
                }
                else if (line.startsWith("smtpServer xmlns=\"\""))
                {
                    smtpServer = GeneralHelper.checkForCharacterEscaping(GeneralHelper.getTagContent(line, "smtpServer xmlns=\"\">".length(), line.length() - "</smtpServer".length()), sb);
                }
                else if (line.startsWith("smtpPort xmlns=\"\""))
                {
                    try
                    {
                        smtpPort = Integer.parseInt(GeneralHelper.getTagContent(line, "smtpPort xmlns=\"\">".length(), line.length() - "</smtpPort".length()));
                    }
                    catch (Throwable t)
                    {
                    }
                }
                else if (line.startsWith("smtpsPort xmlns=\"\""))
                {
                    try
                    {
                        smtpsPort = Integer.parseInt(GeneralHelper.getTagContent(line, "smtpsPort xmlns=\"\">".length(), line.length() - "</smtpsPort".length()));
                    }
                    catch (Throwable t)
                    {
                    }
                }
                else if (line.startsWith("smtpSTARTTLS xmlns=\"\""))
                {
                    smtpSTARTTLS = Boolean.parseBoolean(GeneralHelper.getTagContent(line, "smtpSTARTTLS xmlns=\"\">".length(), line.length() - "</smtpSTARTTLS".length()));
                }
                else if (line.startsWith("/loginResponse"))
                {
                    break;
                }
                else if (line.startsWith("faultstring>"))
                {
                    // A SOAP fault becomes an exception, which the catch below turns into an error
                    // message and a null result.
                    throw GeneralHelper.getException(line, sb);
                }
            }
            // Without a session ID the login counts as failed.
            if (sessionID == null || sessionID.isEmpty())
            {
                throw new Exception("Anmeldung fehlgeschlagen / Login failed");
            }
            Session.setSessionID(sessionID, session);
            Session.setAccountName(accountName, session);
            Session.setIsAdminAccountSession(isAdminAccount, session);
            Session.setDomainsAdminAccount(domainsAdminAccount, session);
            Session.setAliases(aliases, session);
            Session.setBlacklist(blacklist, session);
            Session.setWhitelist(whitelist, session);

            // When the server demands it, the password is changed first, and the password valid
            // afterwards is the one stored in the SMTP account.
            if (userMustChangePassword)
            {
                password = handleChangePassword(password, session);
            }

            //SMTP account of FB-MailService for sending mails and saving drafts
            ArrayList<String> smtpServers = new ArrayList<String>();
            smtpServers.add(smtpServer);
            // Admin accounts get no sender address.
            MailAddress senderAddress = isAdminAccount ? null : MailAddress.construct(accountName);
            SMTPAccount smtpAccount;
            // A nonzero SMTPS port is used with the flag true; otherwise the SMTP port is used
            // with false and 1 or 0 from smtpSTARTTLS.
            if (smtpsPort != 0)
            {
                smtpAccount = SMTPAccount.construct(smtpServers, smtpsPort, true, 0, true, false, accountName, GeneralHelper.setText(password), senderAddress);
            }
            else
            {
                smtpAccount = SMTPAccount.construct(smtpServers, smtpPort, false, smtpSTARTTLS ? 1 : 0, true, false, accountName, GeneralHelper.setText(password), senderAddress);
            }
            Session.setFBMailServiceSMTPAccount(smtpAccount, session);

            //what the session needs
            MailFolder rootFolder = GeneralHelper.loadFolders(session);
            // A null root ends the login with null; after it, templates, POP3 accounts, address
            // book, calendar and own files are loaded, and any exception among them shows an error
            // and returns null.
            if (rootFolder == null)
            {
                return null;
            }
            Session.setTemplates(GeneralHelper.getTemplates(session), session);
            Session.setPOP3Accounts(GeneralHelper.getPOP3Accounts(session), session);
            GeneralHelper.getAddressBook(Session.getAddressBook(session), session);
            GeneralHelper.getCalendar(Session.getCalendar(session), session);
            GeneralHelper.reloadOwnFiles(Session.getFiles(session), session);
            return rootFolder;
        }
        catch (Throwable t)
        {
            GeneralHelper.showErrorMessage(session, "login", t);
            return null;
        }
    }

    /** asks for a new password (the account must change it) and changes it; returns the password valid now */
    private static String handleChangePassword(final String oldPassword, final Session session) throws Throwable
    {
        // One-element array so the dialog code can hand back the new password; it starts as the
        // old one, so a cancelled dialog keeps the old password.
        final String[] result = new String[] { oldPassword };
        Runnable ask = new Runnable()
        {
            @Override
            public void run()
            {
                HashMap<Integer, String> idTextMapping = Session.getIDTextMapping(session);
                JPasswordField jPasswordFieldNew = new JPasswordField(25);
                JPasswordField jPasswordFieldConfirm = new JPasswordField(25);
                JPanel jPanelChangePassword = new JPanel(new GridLayout(3, 2, 5, 5));
                jPanelChangePassword.add(new JLabel(GeneralHelper.getTextInLanguage(idTextMapping, 1026, null)));
                jPanelChangePassword.add(new JLabel());
                jPanelChangePassword.add(new JLabel(GeneralHelper.getTextInLanguage(idTextMapping, 1027, null)));
                jPanelChangePassword.add(jPasswordFieldNew);
                jPanelChangePassword.add(new JLabel(GeneralHelper.getTextInLanguage(idTextMapping, 1028, null)));
                jPanelChangePassword.add(jPasswordFieldConfirm);
                // The dialog reappears after each failed change and ends on a successful change or
                // when the user cancels.
                while (JOptionPane.showConfirmDialog(webServiceClientForm, jPanelChangePassword, GeneralHelper.getTextInLanguage(idTextMapping, 1029, null), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION)
                {
                    String newPW = new String(jPasswordFieldNew.getPassword());
                    try
                    {
                        if (GeneralHelper.changePassword(oldPassword, newPW, new String(jPasswordFieldConfirm.getPassword()), session))
                        {
                            result[0] = newPW;
                            return;
                        }
                    }
                    catch (Throwable t)
                    {
                        GeneralHelper.showErrorMessage(session, "changePassword", t);
                    }
                }
            }
        };
        // The dialog must run on the event dispatch thread; from the login thread invokeAndWait
        // blocks until the user is done, and its exceptions pass on to login's catch.
        if (SwingUtilities.isEventDispatchThread())
        {
            ask.run();
        }
        else
        {
            SwingUtilities.invokeAndWait(ask);
        }
        return result[0];
    }

    /** shows the logged in session in the main window and starts its notify thread */
    private static void addSession(Session session, MailFolder rootFolder, WebServiceClientForm wscf)
    {
        // The tree model is registered before the combo box is touched, because the combo listener
        // and showSession look the session up in treeModels.
        wscf.treeModels.put(session, new DefaultTreeModel(rootFolder));
        synchronized (GeneralHelper.formerSessions)
        {
            // Removes the mapping that holds this session object under any key, then stores it
            // under its current toString, so a former session is kept once under its present name.
            GeneralHelper.formerSessions.values().remove(session);
            GeneralHelper.formerSessions.put(session.toString(), session);
            GeneralHelper.lastUsedSession = session;
        }
        // Adding the first item selects it and fires the combo listener, which is muted here.
        wscf.changingSessionsCB = true;
        wscf.jComboBoxSessions.addItem(session);
        wscf.changingSessionsCB = false;
        wscf.jComboBoxSessions.setSelectedItem(session);
        // showSession then shows the session directly, without relying on the combo listener, and
        // its notify thread starts.
        showSession(session, wscf);
        startNotify(session, wscf);
    }

    /** shows the folder tree of the session and selects its last selected folder (or the inbox) */
    private static void showSession(Session session, WebServiceClientForm wscf)
    {
        // currentFolder is reset so the folder selected afterwards counts as a change and gets
        // listed.
        wscf.currentSession = session;
        wscf.currentFolder = null;
        //the administration is for admin sessions only
        wscf.jMenuItemAccountManagement.setVisible(session != null && Session.getIsAdminAccountSession(session));
        // The account management item, visible only for admin sessions, and the texts follow the
        // session shown.
        setLanguage(wscf);
        DefaultTreeModel treeModel = session == null ? null : wscf.treeModels.get(session);
        // No session or no tree model empties the tree, table and status bar.
        if (treeModel == null)
        {
            wscf.jTreeFolders.setModel(new DefaultTreeModel(null));
            // The flag mutes the selection listener while the empty model is swapped in.
            wscf.listingMails = true;
            wscf.jTableMails.setRowSorter(null);
            wscf.jTableMails.setModel(GeneralHelper.emptyTableModel);
            wscf.listingMails = false;
            wscf.jLabelNumberOfMailsAndSize.setText("");
            updateStorageQuotaText(session, wscf);
            handleSelectedMailChanged(wscf);
            return;
        }
        wscf.jTreeFolders.setModel(treeModel);
        wscf.jTreeFolders.setRootVisible(true);
        updateStorageQuotaText(session, wscf);
        MailFolder folderToSelect = Session.getLastSelectedFolder(session);
        MailFolder rootFolder = (MailFolder)treeModel.getRoot();
        // The session's last selected folder is used only if it still belongs to this tree;
        // otherwise the root's first child is chosen, or the root itself when it has none. After a
        // fresh login this is usually the root's first child.
        if (folderToSelect == null || folderToSelect.getRoot() != rootFolder)
        {
            folderToSelect = rootFolder.getChildCount() > 0 && rootFolder.getChildAt(0) instanceof MailFolder ? (MailFolder)rootFolder.getChildAt(0) : rootFolder;
        }
        TreePath path = new TreePath(folderToSelect.getPath());
        // Selecting the path reaches handleSelectedFolderChanged, which lists the folder's mails.
        wscf.jTreeFolders.setSelectionPath(path);
        wscf.jTreeFolders.scrollPathToVisible(path);
    }

    /** shows the folder of the session (from the new mails info) */
    private static void showFolder(MailFolder folder, Session session, WebServiceClientForm wscf)
    {
        // A folder of a session that is no longer logged in is ignored.
        if (!wscf.treeModels.containsKey(session))
        {
            return;
        }
        if (session != wscf.currentSession)
        {
            // The combo listener swaps in that session's tree first, so the path below belongs to
            // the model shown.
            wscf.jComboBoxSessions.setSelectedItem(session);
        }
        TreePath path = new TreePath(folder.getPath());
        wscf.jTreeFolders.setSelectionPath(path);
        wscf.jTreeFolders.scrollPathToVisible(path);
    }

    /** removes the session from the main window (after logout or when the server ended it) */
    private static void removeSession(Session session, WebServiceClientForm wscf)
    {
        // A session that is not open is ignored.
        if (!wscf.treeModels.containsKey(session))
        {
            return;
        }
        wscf.treeModels.remove(session);
        // Drops the session's new mails items before its submenu is removed.
        session.removeAll();
        wscf.jMenuNewMails.remove(session);
        wscf.jMenuNewMails.setVisible(wscf.jMenuNewMails.getMenuComponentCount() > 0);
        // The combo listener is muted while the item is removed; the session the combo box selects
        // afterwards is shown, or nothing when none is left.
        wscf.changingSessionsCB = true;
        wscf.jComboBoxSessions.removeItem(session);
        wscf.changingSessionsCB = false;
        Object selected = wscf.jComboBoxSessions.getSelectedItem();
        showSession(selected instanceof Session ? (Session)selected : null, wscf);
    }

    private static void handleLogout(WebServiceClientForm wscf)
    {
        Session session = wscf.currentSession;
        if (session == null)
        {
            return;
        }
        //reminders before the logout are not shown again at the next login
        Session.setCalendarLastLoadedOrLastLogout(System.currentTimeMillis(), session);
        //the reminder timers stop: a reminder due during the logout shows at the next login
        FBMSCalendar.init(Session.getCalendar(session));
        // A failed logout is reported, but the session is removed from the window in any case.
        try
        {
            GeneralHelper.logout(session);
        }
        catch (Throwable t)
        {
            GeneralHelper.showErrorMessage(session, "logout", t);
        }
        removeSession(session, wscf);
    }

    /** logs out all sessions, saves the former sessions and ends the program */
    private static void handleExit(WebServiceClientForm wscf)
    {
        // The shown session is remembered as the last used one for the next start.
        if (wscf.currentSession != null)
        {
            GeneralHelper.lastUsedSession = wscf.currentSession;
        }
        // Loops over a copy of the sessions; a failing logout is ignored so the program still
        // ends.
        for (Session session : new ArrayList<Session>(wscf.treeModels.keySet()))
        {
            Session.setCalendarLastLoadedOrLastLogout(System.currentTimeMillis(), session);
            try
            {
                GeneralHelper.logout(session);
            }
            catch (Throwable t)
            {
            }
        }
        // The window state is stored before saveFormerSessions runs, then the program ends.
        GeneralHelper.extendedState = wscf.getExtendedState();
        GeneralHelper.saveFormerSessions();
        wscf.dispose();
        System.exit(0);
    }

    // ------------------------------------------------------------------------------------------
    // notify: long poll of the notifyService per session

    /** starts the notify thread of the session; it ends with Session.stopNotify, sessionClosed or an error */
    private static void startNotify(final Session session, final WebServiceClientForm wscf)
    {
        // Loops until the session's notify stop flag is set.
        Thread notifyThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
                while (!Session.getNotifyStopped(session))
                {
                    String response;
                    try
                    {
                        sb.setLength(0);
                        sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><ns2:notifyRequestParameters xmlns:ns2=\"http://FB-MailService/notify\"><sessionID>").append(Session.getSessionID(session)).append("</sessionID></ns2:notifyRequestParameters></S:Body></S:Envelope>");
                        response = conductNotifyQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), session, sb);
                    }
                    catch (java.net.SocketTimeoutException e)
                    {
                        // A read timeout only means the poll ended without an answer, so the next
                        // poll starts at once.
                        continue;
                    }
                    catch (Throwable t)
                    {
                        // Other errors end the thread if the session was stopped; otherwise the
                        // poll is repeated after 5 seconds.
                        if (Session.getNotifyStopped(session))
                        {
                            return;
                        }
                        //server not reachable: try again a bit later
                        try
                        {
                            Thread.sleep(5000);
                        }
                        catch (InterruptedException e)
                        {
                        }
                        continue;
                    }
                    // An answer that arrives after the stop is not applied.
                    if (Session.getNotifyStopped(session))
                    {
                        return;
                    }
                    if (!handleNotification(response, session, wscf, sb))
                    {
                        //session ended on the server
                        Session.stopNotify(session);
                        // The session is removed on the event dispatch thread, and this thread
                        // ends.
                        SwingUtilities.invokeLater(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeSession(session, wscf);
                            }
                        });
                        return;
                    }
                }
            }
        });
        // Daemon thread, so a running poll does not keep the program alive.
        notifyThread.setDaemon(true);
        Session.setNotifyThread(notifyThread, session);
        notifyThread.start();
    }

    /**
     * One notify request on its own socket (registered in the session, so Session.stopNotify closes it).
     * The server answers within 8 seconds (empty answer if nothing happened).
     */
    private static String conductNotifyQuerry(java.nio.ByteBuffer querry, Session session, FBMSStringBuilder sb) throws Throwable
    {
        // HTTP/1.0 request header built in sb: POST line, Soapaction header and Content-Length
        // equal to the buffer's limit, then an empty line.
        sb.setLength(0);
        sb.append("POST /notifyService").appendWithCRLF(" HTTP/1.0").
        appendWithCRLF("Soapaction: \"\"").
        append("Content-Length: ").appendWithCRLF(querry.limit()).
        appendCRLF();
        java.net.Socket socket = new java.net.Socket();
        // The socket is registered before connecting, so stopping notify can close it even while
        // connect or read blocks.
        Session.setNotifySocket(socket, session);
        try
        {
            // 5 seconds to connect; with https the socket is replaced by the TLS socket, which is
            // registered again.
            socket.connect(new java.net.InetSocketAddress(Session.getHost(session), Session.getPort(session)), 5000);
            if (Session.getProtocol(session).startsWith("https"))
            {
                socket = GeneralHelper.negotiateTLS(socket);
                Session.setNotifySocket(socket, session);
            }
            // A stop during connecting ends the request before anything is sent.
            if (Session.getNotifyStopped(session))
            {
                throw new java.net.SocketException("notify stopped");
            }
            FBMSBufferedSocketInputStreamReader fbmsBSR = FBMSBufferedSocketInputStreamReader.construct(socket.getInputStream(), (long)8192);
            java.io.OutputStream outputStream = socket.getOutputStream();
            FBMSStringBuilder.writeToASCII(outputStream, sb);
            outputStream.write(querry.array(), 0, querry.limit());
            // The 20-second read timeout gives a SocketTimeoutException that the notify loop
            // treats as an empty poll.
            socket.setSoTimeout(20000);
            int contentLength = 0;
            // No status line means the connection was lost; any status line not ending in 200 OK
            // becomes an exception with that line as message.
            String str = FBMSBufferedSocketInputStreamReader.readLine(sb, fbmsBSR);
            if (str == null)
            {
                throw new java.net.SocketException("Verbindungsabbruch / Lost connection");
            }
            else if (!str.endsWith("200 OK"))
            {
                throw new Exception(str);
            }
            String response = "";
            while ((str = FBMSBufferedSocketInputStreamReader.readLine(sb, fbmsBSR)) != null)
            {
                if (str.startsWith("Content-Length:"))
                {
                    try
                    {
                        // "Content-Length:" has 15 characters, so the number starts right after
                        // them; a header that does not parse leaves the length at 0.
                        contentLength = Integer.parseInt(str.substring(15).trim());
                    }
                    catch (Throwable th)
                    {
                    }
                }
                else if (str.isEmpty())
                {
                    // The empty line ends the headers; the body is read as UTF-8 with the given
                    // length, and a null read becomes an empty answer.
                    FBMSBufferedSocketInputStreamReader.setCharset(GeneralHelper.utf8Charset, fbmsBSR);
                    response = FBMSBufferedSocketInputStreamReader.read(contentLength, fbmsBSR);
                    if (response == null)
                    {
                        response = "";
                    }
                    break;
                }
            }
            // If the connection ends before the empty line, the answer is empty.
            return response;
        }
        finally
        {
            // The socket is closed on every path, success or exception.
            GeneralHelper.closeSocket(socket);
        }
    }

    /** finds the folder with this ID in the (loaded) folder tree of the session */
    private static MailFolder findFolder(String folderID, Session session, WebServiceClientForm wscf)
    {
        // Searches breadth first through the nodes already in the tree, so folders whose sub
        // folders were never loaded are not found; no tree model or no ID gives null.
        DefaultTreeModel treeModel = wscf.treeModels.get(session);
        if (treeModel == null || folderID == null)
        {
            return null;
        }
        Enumeration<TreeNode> nodes = ((DefaultMutableTreeNode)treeModel.getRoot()).breadthFirstEnumeration();
        while (nodes.hasMoreElements())
        {
            TreeNode node = nodes.nextElement();
            if (node instanceof MailFolder && MailFolder.getFolderID((MailFolder)node).equals(folderID))
            {
                return (MailFolder)node;
            }
        }
        return null;
    }

    /**
     * Generic form of the tag parsing in login. For tagName folderID and the entry folderID
     * xmlns="">42</folderID, the content starts at 8 + 10 = 18 and ends 8 + 2 characters before
     * the end of the 30-character entry, at 20, giving 42.
     */
    private static String getTagValue(String line, String tagName)
    {
        return GeneralHelper.getTagContent(line, tagName.length() + " xmlns=\"\">".length(), line.length() - tagName.length() - "</".length());
    }

    /**
     * Applies one answer of the notifyService (idempotently, the session that caused a change may get it too).
     * @return false if the session ended on the server (sessionClosed or fault)
     */
    private static boolean handleNotification(String response, final Session session, final WebServiceClientForm wscf, FBMSStringBuilder sb)
    {
        // An empty answer means nothing happened during the poll; polling goes on.
        if (response == null || response.isEmpty())
        {
            return true;
        }
        ArrayList<String> postData = GeneralHelper.nonRegexSplit(response, "><");
        //the mail parser of GeneralHelper ends a mail at /mail or /incomingMail
        for (int i = 0; i < postData.size(); i++)
        {
            // Each notification handler below reads the shared iterator up to its own end tag, so
            // several notifications in one answer are applied in order by this loop.
            if (postData.get(i).startsWith("/addedMail"))
            {
                postData.set(i, "/mail");
            }
        }
        ListIterator<String> iterator = postData.listIterator();
        String line;
        while (iterator.hasNext())
        {
            line = iterator.next();
            if (line.startsWith("sessionClosed xmlns=\"\""))
            {
                // A closed session or a fault makes the notify loop stop and remove the session.
                return false;
            }
            else if (line.startsWith("faultstring>"))
            {
                return false;
            }
            else if (line.startsWith("incomingMailsNotification xmlns=\"\""))
            {
                handleMailsNotification(iterator, "/incomingMailsNotification", true, session, wscf, sb);
            }
            else if (line.startsWith("mailsAddedNotification xmlns=\"\""))
            {
                handleMailsNotification(iterator, "/mailsAddedNotification", false, session, wscf, sb);
            }
            else if (line.startsWith("mailsMovedNotification xmlns=\"\""))
            {
                handleMailsMovedNotification(iterator, session, wscf);
            }
            else if (line.startsWith("mailChangedNotification xmlns=\"\""))
            {
                handleMailsNotification(iterator, "/mailChangedNotification", false, session, wscf, sb);
            }
            else if (line.startsWith("addressDataAddedNotification xmlns=\"\""))
            {
                //a recipient of a sent mail was added to the own address book
                AddressBook.addAddressData(GeneralHelper.getAddressData(iterator, Session.getAccountName(session), sb), Session.getAddressBook(session));
            }
            else if (line.startsWith("/notifyResponse"))
            {
                break;
            }
        }
        return true;
    }

    /** incomingMailsNotification (new mails in inbox/spam), mailsAddedNotification (mails copied into a folder) and mailChangedNotification (a re-saved draft) */
    private static void handleMailsNotification(ListIterator<String> iterator, String endTag, boolean incoming, final Session session, final WebServiceClientForm wscf, FBMSStringBuilder sb)
    {
        // -1 marks the counts and sizes the notification did not carry.
        String folderID = null;
        int numberOfUnreadMails = -1;
        long usedStorageInByte = -1;
        ArrayList<Mail> mails = new ArrayList<Mail>();
        MailFolder folder = null;
        String line;
        while (iterator.hasNext())
        {
            line = iterator.next();
            try
            {
                // A line that fails to parse is skipped and reading goes on with the next one.
                if (line.startsWith("folderID xmlns=\"\""))
                {
                    folderID = getTagValue(line, "folderID");
                }
                else if (line.startsWith("addedToFolderID xmlns=\"\""))
                {
                    folderID = getTagValue(line, "addedToFolderID");
                }
                else if (line.startsWith("numberOfUnreadMails xmlns=\"\""))
                {
                    numberOfUnreadMails = Integer.parseInt(getTagValue(line, "numberOfUnreadMails"));
                }
                else if (line.startsWith("usedStorageInByte xmlns=\"\""))
                {
                    usedStorageInByte = Long.parseLong(getTagValue(line, "usedStorageInByte"));
                }
                else if (line.startsWith("incomingMail xmlns=\"\"") || line.startsWith("addedMail xmlns=\"\"") || line.startsWith("mail xmlns=\"\""))
                {
                    // The folder is looked up at the first mail, so the mails it already holds can
                    // be passed to the mail parser.
                    if (folder == null)
                    {
                        folder = findFolder(folderID, session, wscf);
                    }
                    HashMap<String, Mail> currentMails = null;
                    if (folder != null)
                    {
                        currentMails = MailFolder.getMails(folder);
                    }
                    //a changed mail replaces the loaded one with the same ID
                    boolean changedMail = line.startsWith("mail xmlns=\"\"");
                    // For a changed mail no loaded mails are passed, and the parsed mail is always
                    // kept, so the loaded mail with the same ID is replaced; other mails whose ID
                    // the folder already holds are dropped, which makes repeated notifications
                    // harmless.
                    Mail mail = GeneralHelper.getMail(iterator, changedMail ? null : currentMails, sb);
                    if (changedMail || currentMails == null || !currentMails.containsKey(Mail.getMailID(mail)))
                    {
                        mails.add(mail);
                    }
                }
                else if (line.startsWith(endTag))
                {
                    break;
                }
            }
            catch (Throwable t)
            {
            }
        }
        // Without any mail in the notification the folder is looked up here.
        if (folder == null)
        {
            folder = findFolder(folderID, session, wscf);
        }
        // The storage value is applied even when the folder is not in the loaded tree.
        if (usedStorageInByte >= 0)
        {
            Session.setUsedStorageInByte(usedStorageInByte, session);
            updateStorageQuotaText(session, wscf);
        }
        if (folder == null)
        {
            return;
        }
        synchronized (folder)
        {
            //mails of a folder not loaded yet are loaded with the folder
            if (MailFolder.getHasBeenLoaded(folder) && !mails.isEmpty())
            {
                // Mails go only into folders whose mails have been loaded; a folder not loaded yet
                // gets them when it is loaded.
                MailFolder.addMails(mails, folder);
            }
            if (numberOfUnreadMails >= 0)
            {
                MailFolder.setNumberOfUnreadMails(numberOfUnreadMails, folder);
            }
        }
        // Tree label, status text and table are refreshed after the lock is released.
        nodeChanged(folder, session, wscf);
        updateNumberOfMailsAndSizeText(folder, wscf);
        handleJTableMailsChanged(wscf);
        // New mails info only for incoming mails that were actually added to the inbox or spam
        // folder while it has unread mails.
        if (incoming && !mails.isEmpty() && MailFolder.getNumberOfUnreadMails(folder) > 0 && (MailFolder.getIsInboxFolder(folder) || MailFolder.getIsSpamFolder(folder)))
        {
            ArrayList<MailFolder> incomingMailFolders = new ArrayList<MailFolder>();
            incomingMailFolders.add(folder);
            informNewMails(incomingMailFolders, session, wscf);
        }
    }

    /** mailsMovedNotification: moves the loaded mails from one folder to the other */
    private static void handleMailsMovedNotification(ListIterator<String> iterator, final Session session, final WebServiceClientForm wscf)
    {
        // -1 marks values the notification did not carry; parse errors skip the line.
        String fromFolderID = null;
        String toFolderID = null;
        ArrayList<String> movedMailIDs = new ArrayList<String>();
        long usedStorageInByte = -1;
        int numberOfUnreadMailsFromFolder = -1;
        int numberOfUnreadMailsToFolder = -1;
        String line;
        while (iterator.hasNext())
        {
            line = iterator.next();
            try
            {
                if (line.startsWith("fromFolderID xmlns=\"\""))
                {
                    fromFolderID = getTagValue(line, "fromFolderID");
                }
                else if (line.startsWith("toFolderID xmlns=\"\""))
                {
                    toFolderID = getTagValue(line, "toFolderID");
                }
                else if (line.startsWith("movedMailID xmlns=\"\""))
                {
                    movedMailIDs.add(getTagValue(line, "movedMailID"));
                }
                else if (line.startsWith("usedStorageInByte xmlns=\"\""))
                {
                    usedStorageInByte = Long.parseLong(getTagValue(line, "usedStorageInByte"));
                }
                else if (line.startsWith("numberOfUnreadMailsFromFolder xmlns=\"\""))
                {
                    numberOfUnreadMailsFromFolder = Integer.parseInt(getTagValue(line, "numberOfUnreadMailsFromFolder"));
                }
                else if (line.startsWith("numberOfUnreadMailsToFolder xmlns=\"\""))
                {
                    numberOfUnreadMailsToFolder = Integer.parseInt(getTagValue(line, "numberOfUnreadMailsToFolder"));
                }
                else if (line.startsWith("/mailsMovedNotification"))
                {
                    break;
                }
            }
            catch (Throwable t)
            {
            }
        }
        MailFolder fromFolder = findFolder(fromFolderID, session, wscf);
        MailFolder toFolder = findFolder(toFolderID, session, wscf);
        ArrayList<Mail> movedMails = new ArrayList<Mail>();
        boolean unknownMails = false;
        if (fromFolder != null)
        {
            // The mails are taken from the source before they are removed, so they can be added to
            // the target without loading them again.
            synchronized (fromFolder)
            {
                for (String mailID : movedMailIDs)
                {
                    Mail mail = MailFolder.getMailByID(mailID, fromFolder);
                    if (mail != null)
                    {
                        movedMails.add(mail);
                    }
                }
                MailFolder.removeMails(movedMailIDs, fromFolder);
                if (numberOfUnreadMailsFromFolder >= 0)
                {
                    MailFolder.setNumberOfUnreadMails(numberOfUnreadMailsFromFolder, fromFolder);
                }
            }
            nodeChanged(fromFolder, session, wscf);
            updateNumberOfMailsAndSizeText(fromFolder, wscf);
        }
        // The source lock is released before the target is locked, so this method never holds two
        // folder locks at once.
        if (toFolder != null)
        {
            synchronized (toFolder)
            {
                // A target not loaded yet only gets its unread count; it gets the mails when it is
                // loaded.
                if (MailFolder.getHasBeenLoaded(toFolder))
                {
                    ArrayList<Mail> mailsToAdd = new ArrayList<Mail>();
                    for (String mailID : movedMailIDs)
                    {
                        // IDs already in the target are skipped, so a repeated notification adds
                        // nothing twice.
                        if (MailFolder.getMailByID(mailID, toFolder) != null)
                        {
                            continue;
                        }
                        Mail mail = null;
                        for (Mail movedMail : movedMails)
                        {
                            if (Mail.getMailID(movedMail).equals(mailID))
                            {
                                mail = movedMail;
                            }
                        }
                        // An ID not found among the source's loaded mails cannot be added. For
                        // example, with 3 moved IDs of which the source held 2, those 2 are added
                        // and the target is marked as not loaded.
                        if (mail == null)
                        {
                            unknownMails = true;
                        }
                        else
                        {
                            mailsToAdd.add(mail);
                        }
                    }
                    MailFolder.addMails(mailsToAdd, toFolder);
                    if (unknownMails)
                    {
                        //the mails are loaded again with the folder
                        MailFolder.setHasBeenLoaded(false, toFolder);
                    }
                }
                if (numberOfUnreadMailsToFolder >= 0)
                {
                    MailFolder.setNumberOfUnreadMails(numberOfUnreadMailsToFolder, toFolder);
                }
            }
            nodeChanged(toFolder, session, wscf);
            updateNumberOfMailsAndSizeText(toFolder, wscf);
            // When the shown folder lacks mails, it is reloaded at once, in this notify thread.
            if (unknownMails && toFolder == wscf.currentFolder)
            {
                GeneralHelper.getMailsAndUpdateFolder(toFolder, session);
            }
        }
        if (usedStorageInByte >= 0)
        {
            Session.setUsedStorageInByte(usedStorageInByte, session);
            updateStorageQuotaText(session, wscf);
        }
        // Always refreshes the table, since the shown folder may be the source, the target or
        // neither.
        handleJTableMailsChanged(wscf);
    }

    // ------------------------------------------------------------------------------------------
    // folder tree and mail table

    private static MailFolder getSelectedFolder(WebServiceClientForm wscf)
    {
        // Null when nothing is selected or the selected node is not a MailFolder.
        TreePath path = wscf.jTreeFolders.getSelectionPath();
        if (path == null || !(path.getLastPathComponent() instanceof MailFolder))
        {
            return null;
        }
        return (MailFolder)path.getLastPathComponent();
    }

    /** shows the mails of the selected folder (loads them in the background the first time) */
    private static void handleSelectedFolderChanged(final WebServiceClientForm wscf)
    {
        final MailFolder folder = getSelectedFolder(wscf);
        final Session session = wscf.currentSession;
        //the shown folder selected again (nodeStructureChanged restores the selection) is not listed again:
        //that would change the row sorter of the mail table while another thread (notify, reload) fills its model
        if (folder == null || session == null || folder == wscf.currentFolder)
        {
            // Also returns when no session is shown or the selection is empty.
            return;
        }
        // The folder becomes current before any loading, so the check after loading can tell
        // whether the user has chosen another folder since.
        wscf.currentFolder = folder;
        Session.setLastSelectedFolder(folder, session);
        //the new mails info of the folder is removed when the folder is shown (after loading its mails)
        if (MailFolder.getHasBeenLoaded(folder))
        {
            // A loaded folder loses its new mails info now; an unloaded one is only flagged, and
            // the info is removed after its mails are loaded.
            removeNewMailsInfo(folder, wscf);
        }
        else
        {
            MailFolder.setNewMailsInfoShouldBeRemoved(true, folder);
        }
        // The root and loaded folders are listed at once without a background load.
        if (folder.isRoot() || MailFolder.getHasBeenLoaded(folder))
        {
            listMails(folder, wscf);
            return;
        }
        //the mails are loaded first, then listed (the table model is not shown while it is filled)
        wscf.listingMails = true;
        // The old folder's mails leave the table while the new ones load, with the selection
        // listener muted during the model swap.
        wscf.jTableMails.setRowSorter(null);
        wscf.jTableMails.setModel(GeneralHelper.emptyTableModel);
        wscf.listingMails = false;
        wscf.jLabelNumberOfMailsAndSize.setText("");
        handleSelectedMailChanged(wscf);
        wscf.jProgressBar.setIndeterminate(true);
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                GeneralHelper.getMailsAndUpdateFolder(folder, session);
                SwingUtilities.invokeLater(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        wscf.jProgressBar.setIndeterminate(false);
                        // The mails are listed only if the user still has this folder selected
                        // when loading ends.
                        if (wscf.currentFolder == folder)
                        {
                            listMails(folder, wscf);
                        }
                    }
                });
            }
        }).start();
    }

    /** shows the table model of the folder in the mail table */
    private static void listMails(MailFolder folder, WebServiceClientForm wscf)
    {
        // The flag is cleared in finally, so an exception while listing does not leave the
        // selection listener muted.
        wscf.listingMails = true;
        try
        {
            GeneralHelper.listMailsOfFolderInJTableMails(folder, wscf.jTableMails, wscf.currentSession);
        }
        finally
        {
            wscf.listingMails = false;
        }
        // Every column gets the shared renderer, in addition to the per-class defaults set in
        // construct.
        Enumeration<TableColumn> columns = wscf.jTableMails.getColumnModel().getColumns();
        while (columns.hasMoreElements())
        {
            columns.nextElement().setCellRenderer(mailTableCellRenderer);
        }
        handleSelectedMailChanged(wscf);
    }

    /** loads the sub folders of the folder when it is expanded the first time */
    private static void handleLoadSubFolders(MailFolder folder, WebServiceClientForm wscf)
    {
        // Acts only when the folder has exactly one child that is not a MailFolder, the
        // placeholder of unloaded sub folders; that child is removed before the sub folders are
        // listed.
        Session session = MailFolder.getSession(folder);
        //placeholder child of a folder with not yet loaded sub folders
        if (folder.getChildCount() == 1 && !(folder.getChildAt(0) instanceof MailFolder))
        {
            folder.removeAllChildren();
        }
        else
        {
            // Sub folders already loaded are left as they are.
            return;
        }
        GeneralHelper.listSubFolders(folder, session);
        DefaultTreeModel treeModel = wscf.treeModels.get(session);
        if (treeModel != null)
        {
            treeModel.nodeStructureChanged(folder);
        }
    }

    /** all loaded folders of the session below the root (for choosing a target folder) */
    private static ArrayList<MailFolder> getFolders(Session session, WebServiceClientForm wscf)
    {
        // Preorder puts every parent before its children and the root first, which selectFolder
        // relies on.
        ArrayList<MailFolder> folders = new ArrayList<MailFolder>();
        DefaultTreeModel treeModel = wscf.treeModels.get(session);
        if (treeModel == null)
        {
            return folders;
        }
        Enumeration<TreeNode> nodes = ((DefaultMutableTreeNode)treeModel.getRoot()).preorderEnumeration();
        while (nodes.hasMoreElements())
        {
            TreeNode node = nodes.nextElement();
            if (node instanceof MailFolder)
            {
                folders.add((MailFolder)node);
            }
        }
        return folders;
    }

    /** lets the user choose a target folder of the current session */
    private static MailFolder selectFolder(boolean withRoot, WebServiceClientForm wscf)
    {
        ArrayList<MailFolder> folders = getFolders(wscf.currentSession, wscf);
        if (!withRoot && !folders.isEmpty())
        {
            // Drops the root, the first entry of the preorder list.
            folders.remove(0);
        }
        if (folders.isEmpty())
        {
            return null;
        }
        JComboBox<Object> jComboBoxFolders = new JComboBox<Object>(folders.toArray());
        jComboBoxFolders.setRenderer(new javax.swing.DefaultListCellRenderer()
        {
            @Override
            public Component getListCellRendererComponent(javax.swing.JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
            {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (value instanceof MailFolder)
                {
                    StringBuilder indent = new StringBuilder();
                    // Four spaces per tree level; a folder at level 2 is shown after eight spaces.
                    for (int i = 0; i < ((MailFolder)value).getLevel(); i++)
                    {
                        indent.append("    ");
                    }
                    setText(indent.toString() + value.toString());
                }
                return this;
            }
        });
        JPanel jPanelSelectFolder = new JPanel(new BorderLayout(5, 5));
        jPanelSelectFolder.add(new JLabel(GeneralHelper.getTextInLanguage(getIDTextMapping(wscf), 1021, null)), BorderLayout.NORTH);
        jPanelSelectFolder.add(jComboBoxFolders, BorderLayout.CENTER);
        if (JOptionPane.showConfirmDialog(wscf, jPanelSelectFolder, GeneralHelper.getTextInLanguage(getIDTextMapping(wscf), 143, null), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION)
        {
            return null;
        }
        // Null when the user cancels or there are no folders to choose from.
        return (MailFolder)jComboBoxFolders.getSelectedItem();
    }

    private static void openMailInViewMailMask(WebServiceClientForm wscf)
    {
        // Acts on the lead selection, the row selected last.
        int rowIndex = wscf.jTableMails.getSelectionModel().getLeadSelectionIndex();
        Mail mailToView = GeneralHelper.getMail(rowIndex, wscf.jTableMails);
        if (mailToView == null)
        {
            return;
        }
        // A mail in the drafts folder opens for editing instead of viewing.
        if (wscf.currentFolder != null && MailFolder.getIsDraftsFolder(wscf.currentFolder))
        {
            CreateMailForm.constructMailFromDraftsFolder(wscf.jTableMails, wscf.currentSession).setVisible(true);
            return;
        }
        ViewMailForm.construct(rowIndex, wscf.jTableMails, wscf.currentSession).setVisible(true);
        // After viewing, an unread mail is marked read unless the session's read-state setting is
        // -1.
        if (!Mail.getWasRead(mailToView) && (Session.getSetMailsReadState(wscf.currentSession) != -1))
        {
            GeneralHelper.setWasRead(mailToView, wscf.jTableMails, wscf.currentSession);
        }
    }

    /**
     * Nothing happens without selected rows; after deleting, counts and actions are refreshed.
     */
    private static void handleDeleteMails(WebServiceClientForm wscf)
    {
        int[] selectedRows = wscf.jTableMails.getSelectedRows();
        if (selectedRows.length == 0)
        {
            return;
        }
        GeneralHelper.handleDeleteMails(selectedRows, wscf.jTableMails, wscf.currentSession);
        handleJTableMailsChanged(wscf);
    }

    private static void handleMoveOrCopyMails(boolean move, WebServiceClientForm wscf)
    {
        int[] selectedRows = wscf.jTableMails.getSelectedRows();
        MailFolder fromFolder = wscf.currentFolder;
        if (selectedRows.length == 0 || fromFolder == null)
        {
            return;
        }
        // The root is not offered as a target, and choosing the source folder does nothing.
        MailFolder toFolder = selectFolder(false, wscf);
        if (toFolder == null || toFolder == fromFolder)
        {
            return;
        }
        if (move)
        {
            GeneralHelper.moveMails(fromFolder, toFolder, null, selectedRows, wscf.jTableMails, wscf.currentSession, wscf.currentSession);
        }
        else
        {
            GeneralHelper.copyMails(fromFolder, toFolder, selectedRows, wscf.jTableMails, wscf.currentSession, wscf.currentSession);
        }
        // Both tree labels are redrawn because both unread counts may have changed.
        nodeChanged(fromFolder, wscf.currentSession, wscf);
        nodeChanged(toFolder, wscf.currentSession, wscf);
        handleJTableMailsChanged(wscf);
    }

    /**
     * Nothing happens without selected rows.
     */
    private static void setReadState(boolean read, WebServiceClientForm wscf)
    {
        int[] selectedRows = wscf.jTableMails.getSelectedRows();
        if (selectedRows.length == 0)
        {
            return;
        }
        GeneralHelper.setWasReadState(read, selectedRows, wscf.jTableMails, wscf.currentSession);
        wscf.jTableMails.repaint();
    }

    /**
     * The selected folder becomes the parent; a blank name does nothing.
     */
    private static void handleNewFolder(WebServiceClientForm wscf)
    {
        MailFolder parentFolder = getSelectedFolder(wscf);
        if (parentFolder == null)
        {
            return;
        }
        HashMap<Integer, String> idTextMapping = getIDTextMapping(wscf);
        String newFolderName = JOptionPane.showInputDialog(wscf, GeneralHelper.getTextInLanguage(idTextMapping, 261, null), GeneralHelper.getTextInLanguage(idTextMapping, 105, null), JOptionPane.QUESTION_MESSAGE);
        if (newFolderName == null || newFolderName.trim().isEmpty())
        {
            return;
        }
        // Unloaded sub folders of the parent are loaded first, so the new folder joins a complete
        // list; after success the parent is expanded to show it.
        if (!parentFolder.isRoot())
        {
            handleLoadSubFolders(parentFolder, wscf);
        }
        if (GeneralHelper.createFolder(newFolderName.trim(), parentFolder, wscf.currentSession))
        {
            wscf.jTreeFolders.expandPath(new TreePath(parentFolder.getPath()));
        }
    }

    /**
     * The root and system folders cannot be renamed; the dialog starts with the current name, and
     * a blank answer does nothing.
     */
    private static void handleRenameFolder(WebServiceClientForm wscf)
    {
        MailFolder folder = getSelectedFolder(wscf);
        if (folder == null || folder.isRoot() || MailFolder.getIsSystemFolder(folder))
        {
            return;
        }
        HashMap<Integer, String> idTextMapping = getIDTextMapping(wscf);
        Object newFolderName = JOptionPane.showInputDialog(wscf, GeneralHelper.getTextInLanguage(idTextMapping, 1018, null), GeneralHelper.getTextInLanguage(idTextMapping, 635, null), JOptionPane.QUESTION_MESSAGE, null, null, MailFolder.getFolderName(folder));
        if (newFolderName == null || newFolderName.toString().trim().isEmpty())
        {
            return;
        }
        GeneralHelper.renameFolder(folder, newFolderName.toString().trim(), wscf.currentSession);
    }

    /**
     * The root and system folders cannot be moved.
     */
    private static void handleMoveFolder(WebServiceClientForm wscf)
    {
        MailFolder folder = getSelectedFolder(wscf);
        if (folder == null || folder.isRoot() || MailFolder.getIsSystemFolder(folder))
        {
            return;
        }
        MailFolder folderToMoveTo = selectFolder(true, wscf);
        // The target may be the root; its present parent and any folder inside the moved folder's
        // own subtree are refused.
        if (folderToMoveTo == null || folderToMoveTo == folder.getParent() || GeneralHelper.isSubFolderOf(folder, folderToMoveTo))
        {
            return;
        }
        // Unloaded sub folders of the target are loaded before the move, so the moved folder joins
        // a complete list; afterwards it is selected at its new path.
        if (!folderToMoveTo.isRoot())
        {
            handleLoadSubFolders(folderToMoveTo, wscf);
        }
        if (GeneralHelper.moveFolder(folder, folderToMoveTo, wscf.currentSession))
        {
            TreePath path = new TreePath(folder.getPath());
            wscf.jTreeFolders.setSelectionPath(path);
            wscf.jTreeFolders.scrollPathToVisible(path);
        }
    }

    /**
     * The root and system folders cannot be deleted, and the user must confirm.
     */
    private static void handleDeleteFolder(WebServiceClientForm wscf)
    {
        MailFolder folder = getSelectedFolder(wscf);
        if (folder == null || folder.isRoot() || MailFolder.getIsSystemFolder(folder))
        {
            return;
        }
        HashMap<Integer, String> idTextMapping = getIDTextMapping(wscf);
        if (JOptionPane.showConfirmDialog(wscf, GeneralHelper.getTextInLanguage(idTextMapping, 1019, new Object[] { MailFolder.getFolderName(folder) }), GeneralHelper.getTextInLanguage(idTextMapping, 1011, null), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION)
        {
            return;
        }
        // The parent is read before deleting and selected afterwards.
        MailFolder parentFolder = (MailFolder)folder.getParent();
        if (GeneralHelper.deleteFolder(folder, wscf.currentSession))
        {
            wscf.jTreeFolders.setSelectionPath(new TreePath(parentFolder.getPath()));
        }
    }

    /**
     * Unlike rename, move and delete, this is allowed for system folders too; only the root is
     * refused.
     */
    private static void handleClearFolder(WebServiceClientForm wscf)
    {
        MailFolder folder = getSelectedFolder(wscf);
        if (folder == null || folder.isRoot())
        {
            return;
        }
        HashMap<Integer, String> idTextMapping = getIDTextMapping(wscf);
        if (JOptionPane.showConfirmDialog(wscf, GeneralHelper.getTextInLanguage(idTextMapping, 1020, new Object[] { MailFolder.getFolderName(folder) }), GeneralHelper.getTextInLanguage(idTextMapping, 1012, null), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION)
        {
            return;
        }
        GeneralHelper.clearFolder(folder, wscf.currentSession);
        handleJTableMailsChanged(wscf);
    }

    /**
     * Text 0 of the current mapping names the manual to load; if it cannot be loaded, the "en"
     * manual is tried, and if that also fails, a message is shown.
     */
    private static void handleOpenManual(WebServiceClientForm wscf)
    {
        HashMap<Integer, String> idTextMapping = getIDTextMapping(wscf);
        File manual = GeneralHelper.loadManual(GeneralHelper.getTextInLanguage(idTextMapping, 0, null));
        if (manual == null)
        {
            manual = GeneralHelper.loadManual("en");
        }
        if (manual == null)
        {
            JOptionPane.showMessageDialog(wscf, GeneralHelper.getTextInLanguage(idTextMapping, 1030, null), GeneralHelper.getTextInLanguage(idTextMapping, 1017, null), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        GeneralHelper.openFile(manual, wscf.currentSession);
    }

    // ------------------------------------------------------------------------------------------

    /** This method is called from within the constructor to initialize the form. */
    private void initComponents()
    {
        // Builds the components with German default texts, which setLanguage later replaces.
        jPopupMenuMails = new javax.swing.JPopupMenu();
        jMenuItemOpenMailPopup = new javax.swing.JMenuItem();
        jMenuItemDeleteMailsPopup = new javax.swing.JMenuItem();
        jToolBar = new javax.swing.JToolBar();
        jButtonNewMail = new javax.swing.JButton();
        jPopupMenuNewMail = new javax.swing.JPopupMenu();
        jLabelSession = new javax.swing.JLabel();
        jComboBoxSessions = new javax.swing.JComboBox();
        jButtonLogout = new javax.swing.JButton();
        jSplitPane = new javax.swing.JSplitPane();
        jScrollPaneFolders = new javax.swing.JScrollPane();
        jTreeFolders = new javax.swing.JTree();
        jScrollPaneMails = new javax.swing.JScrollPane();
        jTableMails = new javax.swing.JTable();
        jPanelStatusbar = new javax.swing.JPanel();
        jLabelNumberOfMailsAndSize = new javax.swing.JLabel();
        jLabelStorageQuota = new javax.swing.JLabel();
        jProgressBar = new javax.swing.JProgressBar();
        jMenuBar = new javax.swing.JMenuBar();
        jMenuFile = new javax.swing.JMenu();
        jMenuItemLogin = new javax.swing.JMenuItem();
        jMenuItemLogout = new javax.swing.JMenuItem();
        jMenuItemExit = new javax.swing.JMenuItem();
        jMenuMail = new javax.swing.JMenu();
        jMenuItemNewMail = new javax.swing.JMenuItem();
        jMenuItemOpenMail = new javax.swing.JMenuItem();
        jMenuItemDeleteMails = new javax.swing.JMenuItem();
        jMenuItemMoveMails = new javax.swing.JMenuItem();
        jMenuItemCopyMails = new javax.swing.JMenuItem();
        jMenuItemMarkAsRead = new javax.swing.JMenuItem();
        jMenuItemMarkAsUnread = new javax.swing.JMenuItem();
        jMenuItemSearchMails = new javax.swing.JMenuItem();
        jMenuFolder = new javax.swing.JMenu();
        jMenuItemNewFolder = new javax.swing.JMenuItem();
        jMenuItemRenameFolder = new javax.swing.JMenuItem();
        jMenuItemMoveFolder = new javax.swing.JMenuItem();
        jMenuItemDeleteFolder = new javax.swing.JMenuItem();
        jMenuItemClearFolder = new javax.swing.JMenuItem();
        jMenuExtras = new javax.swing.JMenu();
        jMenuItemFiles = new javax.swing.JMenuItem();
        jMenuItemAddressBook = new javax.swing.JMenuItem();
        jMenuItemCalendar = new javax.swing.JMenuItem();
        jMenuItemTemplates = new javax.swing.JMenuItem();
        jMenuItemOwnAccount = new javax.swing.JMenuItem();
        jMenuItemAccountManagement = new javax.swing.JMenuItem();
        jMenuHelp = new javax.swing.JMenu();
        jMenuItemManual = new javax.swing.JMenuItem();
        jMenuItemAbout = new javax.swing.JMenuItem();
        jMenuNewMails = new javax.swing.JMenu();

        jMenuItemOpenMailPopup.setText("Öffnen");
        jMenuItemOpenMailPopup.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jMenuItemOpenMailActionPerformed(evt);
            }
        });
        jPopupMenuMails.add(jMenuItemOpenMailPopup);

        jMenuItemDeleteMailsPopup.setText("Markierte Mails löschen");
        jMenuItemDeleteMailsPopup.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jMenuItemDeleteMailsActionPerformed(evt);
            }
        });
        jPopupMenuMails.add(jMenuItemDeleteMailsPopup);

        // The window does not close by itself; the window listener added in construct runs
        // handleExit instead.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("FB-MailService WebServiceClient 2020");

        jToolBar.setFloatable(false);
        jToolBar.setRollover(true);

        jButtonNewMail.setText("Neue Mail");
        jButtonNewMail.setFocusable(false);
        jButtonNewMail.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jMenuItemNewMailActionPerformed(evt);
            }
        });
        // The template popup is filled again each time it is about to open.
        jPopupMenuNewMail.addPopupMenuListener(new javax.swing.event.PopupMenuListener()
        {
            public void popupMenuWillBecomeVisible(javax.swing.event.PopupMenuEvent evt)
            {
                handleNewMailPopupMenuWillBecomeVisible(WebServiceClientForm.this);
            }

            public void popupMenuWillBecomeInvisible(javax.swing.event.PopupMenuEvent evt)
            {
            }

            public void popupMenuCanceled(javax.swing.event.PopupMenuEvent evt)
            {
            }
        });
        // The template popup is the button's component popup menu, so it opens on the platform's
        // popup trigger on the New mail button.
        jButtonNewMail.setComponentPopupMenu(jPopupMenuNewMail);
        jToolBar.add(jButtonNewMail);
        jToolBar.addSeparator();

        jLabelSession.setText("Sitzung:");
        jToolBar.add(jLabelSession);

        // A width limit of 400 keeps the combo box from stretching across the whole toolbar.
        jComboBoxSessions.setMaximumSize(new java.awt.Dimension(400, 32767));
        jComboBoxSessions.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jComboBoxSessionsActionPerformed(evt);
            }
        });
        jToolBar.add(jComboBoxSessions);

        jButtonLogout.setText("Abmelden");
        jButtonLogout.setFocusable(false);
        jButtonLogout.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jMenuItemLogoutActionPerformed(evt);
            }
        });
        jToolBar.add(jButtonLogout);

        getContentPane().add(jToolBar, java.awt.BorderLayout.NORTH);

        jSplitPane.setDividerLocation(250);

        jScrollPaneFolders.setViewportView(jTreeFolders);

        jSplitPane.setLeftComponent(jScrollPaneFolders);

        // No automatic row sorter; the code removes any sorter with setRowSorter(null) before it
        // swaps in the empty model.
        jTableMails.setAutoCreateRowSorter(false);
        jTableMails.setFillsViewportHeight(true);
        jTableMails.setComponentPopupMenu(jPopupMenuMails);
        // Double clicks are handled here; the popup menu offers Open and Delete.
        jTableMails.addMouseListener(new java.awt.event.MouseAdapter()
        {
            public void mouseClicked(java.awt.event.MouseEvent evt)
            {
                jTableMailsMouseClicked(evt);
            }
        });
        jScrollPaneMails.setViewportView(jTableMails);

        jSplitPane.setRightComponent(jScrollPaneMails);

        getContentPane().add(jSplitPane, java.awt.BorderLayout.CENTER);

        jPanelStatusbar.setLayout(new java.awt.BorderLayout(10, 0));
        jPanelStatusbar.setBorder(javax.swing.BorderFactory.createEmptyBorder(2, 5, 2, 5));
        jPanelStatusbar.add(jLabelNumberOfMailsAndSize, java.awt.BorderLayout.WEST);
        jLabelStorageQuota.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jPanelStatusbar.add(jLabelStorageQuota, java.awt.BorderLayout.CENTER);
        jProgressBar.setPreferredSize(new java.awt.Dimension(200, 18));
        jPanelStatusbar.add(jProgressBar, java.awt.BorderLayout.EAST);

        getContentPane().add(jPanelStatusbar, java.awt.BorderLayout.SOUTH);

        jMenuFile.setText("Datei");

        jMenuItemLogin.setText("Anmelden...");
        jMenuItemLogin.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jMenuItemLoginActionPerformed(evt);
            }
        });
        jMenuFile.add(jMenuItemLogin);

        jMenuItemLogout.setText("Abmelden");
        jMenuItemLogout.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jMenuItemLogoutActionPerformed(evt);
            }
        });
        jMenuFile.add(jMenuItemLogout);
        jMenuFile.addSeparator();

        jMenuItemExit.setText("Beenden");
        jMenuItemExit.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jMenuItemExitActionPerformed(evt);
            }
        });
        jMenuFile.add(jMenuItemExit);

        jMenuBar.add(jMenuFile);

        jMenuMail.setText("Mail");

        jMenuItemNewMail.setText("Neue Mail");
        jMenuItemNewMail.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jMenuItemNewMailActionPerformed(evt);
            }
        });
        jMenuMail.add(jMenuItemNewMail);

        jMenuItemOpenMail.setText("Öffnen");
        jMenuItemOpenMail.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jMenuItemOpenMailActionPerformed(evt);
            }
        });
        jMenuMail.add(jMenuItemOpenMail);

        jMenuItemDeleteMails.setText("Markierte Mails löschen");
        jMenuItemDeleteMails.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jMenuItemDeleteMailsActionPerformed(evt);
            }
        });
        jMenuMail.add(jMenuItemDeleteMails);

        jMenuItemMoveMails.setText("In Ordner verschieben...");
        jMenuItemMoveMails.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                handleMoveOrCopyMails(true, WebServiceClientForm.this);
            }
        });
        jMenuMail.add(jMenuItemMoveMails);

        jMenuItemCopyMails.setText("In Ordner kopieren...");
        jMenuItemCopyMails.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                handleMoveOrCopyMails(false, WebServiceClientForm.this);
            }
        });
        jMenuMail.add(jMenuItemCopyMails);

        jMenuItemMarkAsRead.setText("Als gelesen markieren");
        jMenuItemMarkAsRead.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                setReadState(true, WebServiceClientForm.this);
            }
        });
        jMenuMail.add(jMenuItemMarkAsRead);

        jMenuItemMarkAsUnread.setText("Als ungelesen markieren");
        jMenuItemMarkAsUnread.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                setReadState(false, WebServiceClientForm.this);
            }
        });
        jMenuMail.add(jMenuItemMarkAsUnread);
        jMenuMail.addSeparator();

        jMenuItemSearchMails.setText("Mails suchen");
        jMenuItemSearchMails.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jMenuItemSearchMailsActionPerformed(evt);
            }
        });
        jMenuMail.add(jMenuItemSearchMails);

        jMenuBar.add(jMenuMail);

        jMenuFolder.setText("Ordner");

        jMenuItemNewFolder.setText("Neuer Ordner");
        jMenuItemNewFolder.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                handleNewFolder(WebServiceClientForm.this);
            }
        });
        jMenuFolder.add(jMenuItemNewFolder);

        jMenuItemRenameFolder.setText("Ordner umbenennen");
        jMenuItemRenameFolder.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                handleRenameFolder(WebServiceClientForm.this);
            }
        });
        jMenuFolder.add(jMenuItemRenameFolder);

        jMenuItemMoveFolder.setText("Ordner verschieben");
        jMenuItemMoveFolder.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                handleMoveFolder(WebServiceClientForm.this);
            }
        });
        jMenuFolder.add(jMenuItemMoveFolder);

        jMenuItemDeleteFolder.setText("Ordner löschen");
        jMenuItemDeleteFolder.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                handleDeleteFolder(WebServiceClientForm.this);
            }
        });
        jMenuFolder.add(jMenuItemDeleteFolder);

        jMenuItemClearFolder.setText("Ordner leeren");
        jMenuItemClearFolder.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                handleClearFolder(WebServiceClientForm.this);
            }
        });
        jMenuFolder.add(jMenuItemClearFolder);

        jMenuBar.add(jMenuFolder);

        jMenuExtras.setText("Extras");

        jMenuItemFiles.setText("Dateien");
        jMenuItemFiles.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jMenuItemFilesActionPerformed(evt);
            }
        });
        jMenuExtras.add(jMenuItemFiles);

        jMenuItemAddressBook.setText("Adressbuch");
        jMenuItemAddressBook.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jMenuItemAddressBookActionPerformed(evt);
            }
        });
        jMenuExtras.add(jMenuItemAddressBook);

        jMenuItemCalendar.setText("Kalender");
        jMenuItemCalendar.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jMenuItemCalendarActionPerformed(evt);
            }
        });
        jMenuExtras.add(jMenuItemCalendar);

        jMenuItemTemplates.setText("Vorlagen");
        jMenuItemTemplates.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jMenuItemTemplatesActionPerformed(evt);
            }
        });
        jMenuExtras.add(jMenuItemTemplates);
        jMenuExtras.addSeparator();

        jMenuItemOwnAccount.setText("Eigenes Konto");
        jMenuItemOwnAccount.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jMenuItemOwnAccountActionPerformed(evt);
            }
        });
        jMenuExtras.add(jMenuItemOwnAccount);

        jMenuItemAccountManagement.setText("Kontenverwaltung");
        jMenuItemAccountManagement.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jMenuItemAccountManagementActionPerformed(evt);
            }
        });
        jMenuExtras.add(jMenuItemAccountManagement);

        jMenuBar.add(jMenuExtras);

        jMenuHelp.setText("Hilfe");

        jMenuItemManual.setText("Handbuch");
        jMenuItemManual.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                handleOpenManual(WebServiceClientForm.this);
            }
        });
        jMenuHelp.add(jMenuItemManual);

        jMenuItemAbout.setText("Über");
        jMenuItemAbout.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jMenuItemAboutActionPerformed(evt);
            }
        });
        jMenuHelp.add(jMenuItemAbout);

        jMenuBar.add(jMenuHelp);

        jMenuNewMails.setText("Neue Mails");
        jMenuBar.add(jMenuNewMails);

        setJMenuBar(jMenuBar);
    }

    private void jComboBoxSessionsActionPerformed(java.awt.event.ActionEvent evt)
    {
        // Ignores events caused by the program filling the combo box.
        if (this.changingSessionsCB)
        {
            return;
        }
        Object selected = this.jComboBoxSessions.getSelectedItem();
        // Only a change to another session swaps the shown session.
        if (selected instanceof Session && selected != this.currentSession)
        {
            showSession((Session)selected, this);
        }
    }

    private void jTableMailsMouseClicked(java.awt.event.MouseEvent evt)
    {
        // Only a double click with the left button opens the mail.
        if (evt.getClickCount() > 1 && evt.getButton() == MouseEvent.BUTTON1)
        {
            openMailInViewMailMask(this);
        }
    }

    private void jMenuItemLoginActionPerformed(java.awt.event.ActionEvent evt)
    {
        handleLogin(this);
    }

    private void jMenuItemLogoutActionPerformed(java.awt.event.ActionEvent evt)
    {
        handleLogout(this);
    }

    private void jMenuItemExitActionPerformed(java.awt.event.ActionEvent evt)
    {
        handleExit(this);
    }

    private void jMenuItemNewMailActionPerformed(java.awt.event.ActionEvent evt)
    {
        if (this.currentSession == null)
        {
            return;
        }
        // A new mail starts from the session's last used template.
        CreateMailForm.constructNewMail(null, null, Session.getLastUsedTemplateNewMail(this.currentSession), this.jTableMails, this.currentSession).setVisible(true);
    }

    /** the template popup menu of the New mail button: the templates of the session, the last used one checked */
    private static void handleNewMailPopupMenuWillBecomeVisible(WebServiceClientForm wscf)
    {
        // Without a session the popup is emptied.
        if (wscf.currentSession == null)
        {
            wscf.jPopupMenuNewMail.removeAll();
            return;
        }
        // The static Template flags are set to new-mail mode before ViewMailForm fills the menu.
        Template.newMail = true;
        Template.reply = false;
        Template.replyAll = false;
        ViewMailForm.updateTemplatesPopupMenu(wscf.currentSession, wscf.jPopupMenuNewMail);
        Template lastUsedTemplate = Session.getLastUsedTemplateNewMail(wscf.currentSession);
        // Only the last used template is checked.
        for (Component c : wscf.jPopupMenuNewMail.getComponents())
        {
            if (c instanceof Template)
            {
                ((Template)c).setSelected(c == lastUsedTemplate);
            }
        }
    }

    /** a template chosen in the popup menu of the New mail button: remembered for new mails, and a new mail with it */
    public static void handleNewMailWithTemplate(Template template, WebServiceClientForm wscf)
    {
        // Null form or no shown session is ignored.
        if (wscf == null || wscf.currentSession == null)
        {
            return;
        }
        Session.setLastUsedTemplateNewMail(template, wscf.currentSession);
        CreateMailForm.constructNewMail(null, null, template, wscf.jTableMails, wscf.currentSession).setVisible(true);
    }

    private void jMenuItemOpenMailActionPerformed(java.awt.event.ActionEvent evt)
    {
        openMailInViewMailMask(this);
    }

    private void jMenuItemDeleteMailsActionPerformed(java.awt.event.ActionEvent evt)
    {
        handleDeleteMails(this);
    }

    private void jMenuItemSearchMailsActionPerformed(java.awt.event.ActionEvent evt)
    {
        // Without a tree root there is nothing to search; the search starts at the shown folder
        // or, without one, at the root.
        if (this.currentSession == null || this.jTreeFolders.getModel().getRoot() == null)
        {
            return;
        }
        MailFolder rootFolder = (MailFolder)this.jTreeFolders.getModel().getRoot();
        MailFolder folderToSearch = this.currentFolder == null ? rootFolder : this.currentFolder;
        SearchMailsForm.construct(rootFolder, folderToSearch, this.currentSession).setVisible(true);
    }

    private void jMenuItemFilesActionPerformed(java.awt.event.ActionEvent evt)
    {
        if (this.currentSession == null)
        {
            return;
        }
        FileManagementForm.construct(this.jTableMails, this.currentSession).setVisible(true);
    }

    private void jMenuItemAddressBookActionPerformed(java.awt.event.ActionEvent evt)
    {
        if (this.currentSession == null)
        {
            return;
        }
        AddressBookForm.construct(this.jTableMails, this.currentSession).setVisible(true);
    }

    private void jMenuItemCalendarActionPerformed(java.awt.event.ActionEvent evt)
    {
        if (this.currentSession == null)
        {
            return;
        }
        CalendarForm.construct(this.currentSession).setVisible(true);
    }

    private void jMenuItemTemplatesActionPerformed(java.awt.event.ActionEvent evt)
    {
        if (this.currentSession == null)
        {
            return;
        }
        TemplatesForm.construct(this.currentSession, this).setVisible(true);
    }

    private void jMenuItemOwnAccountActionPerformed(java.awt.event.ActionEvent evt)
    {
        if (this.currentSession == null)
        {
            return;
        }
        OwnAccountForm.construct(this.currentSession).setVisible(true);
    }

    private void jMenuItemAccountManagementActionPerformed(java.awt.event.ActionEvent evt)
    {
        // The admin check is repeated here even though the item is hidden for other sessions.
        if (this.currentSession == null || !Session.getIsAdminAccountSession(this.currentSession))
        {
            return;
        }
        AccountManagementForm.construct(this.currentSession).setVisible(true);
    }

    private void jMenuItemAboutActionPerformed(java.awt.event.ActionEvent evt)
    {
        // About opens even without a session.
        About.construct(this.currentSession, this).setVisible(true);
    }

    // Variables declaration - do not modify
    private javax.swing.JButton jButtonLogout;
    private javax.swing.JButton jButtonNewMail;
    private javax.swing.JComboBox jComboBoxSessions;
    private javax.swing.JLabel jLabelNumberOfMailsAndSize;
    private javax.swing.JLabel jLabelSession;
    private javax.swing.JLabel jLabelStorageQuota;
    private javax.swing.JMenuBar jMenuBar;
    private javax.swing.JMenu jMenuExtras;
    private javax.swing.JMenu jMenuFile;
    private javax.swing.JMenu jMenuFolder;
    private javax.swing.JMenu jMenuHelp;
    private javax.swing.JMenuItem jMenuItemAbout;
    private javax.swing.JMenuItem jMenuItemAccountManagement;
    private javax.swing.JMenuItem jMenuItemAddressBook;
    private javax.swing.JMenuItem jMenuItemCalendar;
    private javax.swing.JMenuItem jMenuItemClearFolder;
    private javax.swing.JMenuItem jMenuItemCopyMails;
    private javax.swing.JMenuItem jMenuItemDeleteFolder;
    private javax.swing.JMenuItem jMenuItemDeleteMails;
    private javax.swing.JMenuItem jMenuItemDeleteMailsPopup;
    private javax.swing.JMenuItem jMenuItemExit;
    private javax.swing.JMenuItem jMenuItemFiles;
    private javax.swing.JMenuItem jMenuItemLogin;
    private javax.swing.JMenuItem jMenuItemLogout;
    private javax.swing.JMenuItem jMenuItemManual;
    private javax.swing.JMenuItem jMenuItemMarkAsRead;
    private javax.swing.JMenuItem jMenuItemMarkAsUnread;
    private javax.swing.JMenuItem jMenuItemMoveFolder;
    private javax.swing.JMenuItem jMenuItemMoveMails;
    private javax.swing.JMenuItem jMenuItemNewFolder;
    private javax.swing.JMenuItem jMenuItemNewMail;
    private javax.swing.JMenuItem jMenuItemOpenMail;
    private javax.swing.JMenuItem jMenuItemOpenMailPopup;
    private javax.swing.JMenuItem jMenuItemOwnAccount;
    private javax.swing.JMenuItem jMenuItemRenameFolder;
    private javax.swing.JMenuItem jMenuItemSearchMails;
    private javax.swing.JMenuItem jMenuItemTemplates;
    private javax.swing.JMenu jMenuMail;
    private javax.swing.JMenu jMenuNewMails;
    private javax.swing.JPanel jPanelStatusbar;
    private javax.swing.JPopupMenu jPopupMenuMails;
    private javax.swing.JPopupMenu jPopupMenuNewMail;
    private javax.swing.JProgressBar jProgressBar;
    private javax.swing.JScrollPane jScrollPaneFolders;
    private javax.swing.JScrollPane jScrollPaneMails;
    private javax.swing.JSplitPane jSplitPane;
    private javax.swing.JTable jTableMails;
    private javax.swing.JToolBar jToolBar;
    private javax.swing.JTree jTreeFolders;
    // End of variables declaration
}
