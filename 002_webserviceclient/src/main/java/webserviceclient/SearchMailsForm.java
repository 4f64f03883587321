/*
 * Implements a Swing window that searches the mails of one session and then acts on the results.
 * construct builds the components and installs the table renderer and the selection listener. It
 * then calls setSessionAndFolderToSearch and setLanguage, in that order, because setLanguage reads
 * the session that the first call stores. conductSearch turns the criteria fields into a SOAP
 * envelope and sends it. It splits the reply on "><" and lets getMail and getAttachment walk one
 * shared iterator, so that each found mail becomes a row in a nine-column table. Popup actions
 * read the selected rows, or currentlySelectedMail, which tracks the lead selection. When
 * subfolders are included, evaluateSelectedMails groups the rows by parent folder, and after a
 * move or delete updateMailListAndNumberOfMailsText removes the affected rows and recounts them.
 */
package webserviceclient;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Map;
import java.util.Vector;

import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * construct calls initComponents itself right after new, so every component field below stays null
 * until then and must not be touched before that call.
 */
public class SearchMailsForm extends javax.swing.JFrame
{
    /**
     * Static, so one instance serves every column of every search window; construct registers it
     * as the default renderer for five classes and also sets it directly on each column.
     */
    private static MailTableCellRenderer mailTableCellRenderer = new MailTableCellRenderer();
    /**
     * Updated from the table's lead selection index by handleSelectedMailChanged; the single-mail
     * actions (show source, save, reply, reply all, forward) read this field rather than the
     * selection.
     */
    private Mail currentlySelectedMail = null;
    /**
     * Folder whose ID is sent as folderID; move, copy and upload use it as the source folder only
     * when neither the folder is the root nor subfolders are included.
     */
    private MailFolder folderToSearch = null;
    /**
     * Its ID goes into every search request and its text mapping supplies all labels;
     * setSessionAndFolderToSearch compares it by reference to decide whether the old results must
     * be cleared.
     */
    private Session currentSession = null;

    /**
     * The steps run in a fixed order: components first, then table setup, then the listener, then
     * session and folder, and the language texts last. The result is returned unshown, so the
     * caller decides when to call setVisible.
     */
    public static SearchMailsForm construct(MailFolder rootFolder, MailFolder folderToSearch, Session session)
    {
        // Declared final so that the anonymous selection listener below can capture it.
        final SearchMailsForm smf = new SearchMailsForm();
        // Must run before any access to jTableMails or the other component fields, which are null
        // until this call creates them.
        smf.initComponents();
        // Row height follows the global font size plus six pixels of padding, so a font size of 12
        // gives rows 18 pixels high, which replaces the fixed 18 set in initComponents.
        smf.jTableMails.setRowHeight(GeneralHelper.currentGUIFontSize + 6);
        // getMaximumWindowBounds gives the usable desktop area, so the window fills the screen
        // without covering areas the platform reserves.
        Rectangle maxWindowSize = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        smf.setSize(maxWindowSize.width, maxWindowSize.height);
        // Window.pack sizes a frame from its preferred size, so pinning that size to the screen
        // area keeps a later pack from shrinking the window.
        smf.setPreferredSize(smf.getSize());
        smf.setLocation(0, 0);
        smf.setIconImage(GeneralHelper.fbmsSmallAppIconImage);

        // With a zero margin, and with grid lines switched off in initComponents, neighbouring
        // cells touch and the renderer's backgrounds form continuous rows.
        smf.jTableMails.getColumnModel().setColumnMargin(0);

        // These defaults are picked by column class, but getColumnClass reports Object and Long
        // for some columns, which none of these registrations cover.
        smf.jTableMails.setDefaultRenderer(Boolean.class, mailTableCellRenderer);
        smf.jTableMails.setDefaultRenderer(String.class, mailTableCellRenderer);
        smf.jTableMails.setDefaultRenderer(Mail.class, mailTableCellRenderer);
        smf.jTableMails.setDefaultRenderer(FBMSDateTime.class, mailTableCellRenderer);
        smf.jTableMails.setDefaultRenderer(FBMSSize.class, mailTableCellRenderer);

        // The loop below sets the renderer on every column directly, so the columns typed Object
        // and Long use it as well, whatever class the model reports.
        Enumeration<TableColumn> columns = smf.jTableMails.getColumnModel().getColumns();

        while (columns.hasMoreElements())
        {
            columns.nextElement().setCellRenderer(mailTableCellRenderer);
        }

        // Keeps currentlySelectedMail in step with every selection change, including keyboard
        // navigation and programmatic changes, not only mouse presses.
        smf.jTableMails.getSelectionModel().addListSelectionListener(new ListSelectionListener()
        {
            @Override
            public void valueChanged(ListSelectionEvent e)
            {
                // During a mouse drag the selection model sends a series of adjusting events; only
                // the final one is handled, so the mail lookup runs once per change rather than
                // once per row crossed.
                if (e.getValueIsAdjusting())
                {
                    return;
                }

                handleSelectedMailChanged(smf);
            }

        });

        // If session or folderToSearch is null this call returns at once and leaves currentSession
        // null, which setLanguage then passes to every text lookup.
        setSessionAndFolderToSearch(session, folderToSearch, smf);
        // Runs after the session is set, because each label text comes from
        // Session.getIDTextMapping(smf.currentSession).
        setLanguage(smf);

        return smf;
    }

    /**
     * Groups the selected view rows by the parent folder of their mails. For example, rows 0 and 2
     * in folder A and row 1 in folder B give {A=[0, 2], B=[1]}. The map is keyed by the MailFolder
     * object, and its iteration order is whatever HashMap gives.
     */
    private static HashMap<MailFolder, ArrayList<Integer>> evaluateSelectedMails(SearchMailsForm smf)
    {
        int[] selectedRows = smf.jTableMails.getSelectedRows();
        HashMap<MailFolder, ArrayList<Integer>> selectedMails = new HashMap<MailFolder, ArrayList<Integer>>();

        // An empty map means nothing is selected; callers use the map size as the number of
        // distinct source folders.
        if (selectedRows.length == 0)
        {
            return selectedMails;
        }

        for (int i = 0; i < selectedRows.length; i++)
        {
            // JTable.getSelectedRows lists view indices in increasing order, so each per-folder
            // list built here is also ascending.
            int rowIndex = selectedRows[i];
            // The view index is passed to GeneralHelper.getMail unchanged, so any mapping to the
            // model happens inside that helper.
            Mail currentMail = GeneralHelper.getMail(rowIndex, smf.jTableMails);
            MailFolder parentFolder = Mail.getParentFolder(currentMail);
            ArrayList<Integer> selectedFolderRows = selectedMails.get(parentFolder);

            // The list for a folder is created the first time one of its rows appears and is then
            // reused for that folder's later rows.
            if (selectedFolderRows == null)
            {
                selectedFolderRows = new ArrayList<Integer>();
                selectedMails.put(parentFolder, selectedFolderRows);
            }

            selectedFolderRows.add(rowIndex);
        }

        return selectedMails;
    }

    /**
     * The lead index is the row last clicked or last added to the selection, not necessarily the
     * first selected row; it can be -1 when the model has no lead yet, and then getMail decides
     * what the field receives.
     */
    private static void handleSelectedMailChanged(SearchMailsForm smf)
    {
        smf.currentlySelectedMail = GeneralHelper.getMail(smf.jTableMails.getSelectionModel().getLeadSelectionIndex(), smf.jTableMails);
    }

    /**
     * Every visible text comes from GeneralHelper.getTextInLanguage, using the session's
     * ID-to-text mapping, a numeric text ID and null as the third argument. The German defaults
     * set in initComponents are therefore replaced whenever this runs.
     */
    private static void setLanguage(SearchMailsForm smf)
    {
        // The title is the looked-up text followed by a fixed suffix that this code appends.
        smf.setTitle(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(smf.currentSession), 207, null) + " - WebServiceClient - Example Labs");
        smf.jLabelSession.setText(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(smf.currentSession), 106, null));
        smf.jLabelFolderLabel.setText(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(smf.currentSession), 143, null) + ":");
        smf.jButtonChangeFolderToSearch.setText(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(smf.currentSession), 377, null));
        smf.jCheckBoxIncludeSubFolders.setText(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(smf.currentSession), 330, null));
        smf.jCheckBoxMailDateBefore.setText(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(smf.currentSession), 147, null));
        smf.jLabelFrom.setText(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(smf.currentSession), 144, null));
        smf.jLabelTo.setText(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(smf.currentSession), 145, null));
        smf.jLabelSubject.setText(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(smf.currentSession), 280, null));
        smf.jLabelMessageBody.setText(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(smf.currentSession), 146, null));
        smf.jCheckBoxMailDateBefore.setText(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(smf.currentSession), 147, null));
        smf.jCheckBoxMailDateAfter.setText(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(smf.currentSession), 148, null));
        smf.jCheckBoxHasAttachements.setText(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(smf.currentSession), 149, null));
        smf.jLabelFilenames.setText(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(smf.currentSession), 90, null));
        smf.jButtonStartSearch.setText(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(smf.currentSession), 150, null));
        smf.jMenuItemOpenMail.setText(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(smf.currentSession), 227, null));
        smf.jMenuShowMailSource.setText(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(smf.currentSession), 130, null));
        smf.jMenuItemShowMailSourceHeader.setText(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(smf.currentSession), 121, null));
        smf.jMenuItemShowMailSourceComplete.setText(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(smf.currentSession), 129, null));
        smf.jMenuItemSaveLocally.setText(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(smf.currentSession), 131, null));
        smf.jMenuItemUpload.setText(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(smf.currentSession), 326, null));
        smf.jMenuItemReply.setText(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(smf.currentSession), 216, null));
        smf.jMenuItemReplyAll.setText(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(smf.currentSession), 217, null));
        smf.jMenuItemForward.setText(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(smf.currentSession), 218, null));
        smf.jMenuItemForwardAsAttachment.setText(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(smf.currentSession), 139, null));
        smf.jMenuItemMoveToFolderPopup.setText(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(smf.currentSession), 208, null));
        smf.jMenuItemCopyToFolderPopup.setText(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(smf.currentSession), 209, null));
        smf.jMenuItemDeleteMails.setText(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(smf.currentSession), 132, null));
        smf.jMenuItemMarkAsReadPopup.setText(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(smf.currentSession), 210, null));
        smf.jMenuItemMarkAsUnreadPopup.setText(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(smf.currentSession), 211, null));

        // Header indexes 0 to 8 match the nine model columns; column reordering is disabled in
        // initComponents, so view column i is also model column i here.
        smf.jTableMails.getColumnModel().getColumn(0).setHeaderValue(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(smf.currentSession), 159, null));
        smf.jTableMails.getColumnModel().getColumn(1).setHeaderValue(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(smf.currentSession), 160, null));
        smf.jTableMails.getColumnModel().getColumn(2).setHeaderValue(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(smf.currentSession), 161, null));
        smf.jTableMails.getColumnModel().getColumn(3).setHeaderValue(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(smf.currentSession), 162, null));
        smf.jTableMails.getColumnModel().getColumn(4).setHeaderValue(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(smf.currentSession), 408, null));
        smf.jTableMails.getColumnModel().getColumn(5).setHeaderValue(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(smf.currentSession), 164, null));
        smf.jTableMails.getColumnModel().getColumn(6).setHeaderValue(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(smf.currentSession), 165, null));
        smf.jTableMails.getColumnModel().getColumn(7).setHeaderValue(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(smf.currentSession), 166, null));
        // The ninth column holds the folder name that conductSearch appends to each result row,
        // and it reuses the same text ID as the folder label.
        smf.jTableMails.getColumnModel().getColumn(8).setHeaderValue(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(smf.currentSession), 143, null));
        // Applies the session's stored column widths and sort settings after the headers are set;
        // it relies on the table having the nine columns defined in initComponents.
        GeneralHelper.setColumnWidthsAndSortedColumn(Session.getColumnWidthsMailTable(smf.currentSession), Session.getAscendingOrderMailTable(smf.currentSession), Session.getSortedColumnMailTable(smf.currentSession), smf.jTableMails);
        // Repaints the header explicitly so that the new header values and the sort indicator are
        // drawn at once.
        smf.jTableMails.getTableHeader().repaint();
    }

    /**
     * Builds the popup menu, the search criteria panel, the mail table and the status bar.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents()
    {

        // Creates every component first and then configures them, so listeners and layouts below
        // can refer to any field without meeting null.
        jPopupMenuMails = new javax.swing.JPopupMenu();
        jMenuItemOpenMail = new javax.swing.JMenuItem();
        jSeparator14 = new javax.swing.JPopupMenu.Separator();
        jMenuShowMailSource = new javax.swing.JMenu();
        jMenuItemShowMailSourceHeader = new javax.swing.JMenuItem();
        jMenuItemShowMailSourceComplete = new javax.swing.JMenuItem();
        jMenuItemSaveLocally = new javax.swing.JMenuItem();
        jSeparator1 = new javax.swing.JSeparator();
        jMenuItemUpload = new javax.swing.JMenuItem();
        jSeparator2 = new javax.swing.JPopupMenu.Separator();
        jMenuItemReply = new javax.swing.JMenuItem();
        jMenuItemReplyAll = new javax.swing.JMenuItem();
        jMenuItemForward = new javax.swing.JMenuItem();
        jMenuItemForwardAsAttachment = new javax.swing.JMenuItem();
        jSeparator15 = new javax.swing.JPopupMenu.Separator();
        jMenuItemMoveToFolderPopup = new javax.swing.JMenuItem();
        jMenuItemCopyToFolderPopup = new javax.swing.JMenuItem();
        jSeparator11 = new javax.swing.JPopupMenu.Separator();
        jMenuItemDeleteMails = new javax.swing.JMenuItem();
        jSeparator10 = new javax.swing.JPopupMenu.Separator();
        jMenuItemMarkAsReadPopup = new javax.swing.JMenuItem();
        jMenuItemMarkAsUnreadPopup = new javax.swing.JMenuItem();
        jSplitPane = new javax.swing.JSplitPane();
        jScrollPaneMails = new javax.swing.JScrollPane();
        jTableMails = new javax.swing.JTable();
        jPanelLeftSide = new javax.swing.JPanel();
        jPanelFolders = new javax.swing.JPanel();
        jTextFieldMessageBody = new javax.swing.JTextField();
        jLabelMessageBody = new javax.swing.JLabel();
        jTextFieldSubject = new javax.swing.JTextField();
        jLabelSubject = new javax.swing.JLabel();
        jTextFieldTo = new javax.swing.JTextField();
        jLabelTo = new javax.swing.JLabel();
        jTextFieldFrom = new javax.swing.JTextField();
        jLabelFrom = new javax.swing.JLabel();
        jSpinnerMailDateBefore = new javax.swing.JSpinner();
        jSpinnerMailDateAfter = new javax.swing.JSpinner();
        jCheckBoxMailDateBefore = new javax.swing.JCheckBox();
        jCheckBoxMailDateAfter = new javax.swing.JCheckBox();
        jCheckBoxHasAttachements = new javax.swing.JCheckBox();
        jButtonStartSearch = new javax.swing.JButton();
        jLabelFolderLabel = new javax.swing.JLabel();
        jCheckBoxIncludeSubFolders = new javax.swing.JCheckBox();
        jButtonChangeFolderToSearch = new javax.swing.JButton();
        jLabelSession = new javax.swing.JLabel();
        jTextFieldSession = new javax.swing.JTextField();
        jLabelFolderContent = new javax.swing.JLabel();
        jLabelFilenames = new javax.swing.JLabel();
        jTextFieldFilenames = new javax.swing.JTextField();
        jPanelStatusbar = new javax.swing.JPanel();
        jTextFieldObjectsCount = new javax.swing.JTextField();

        // Texts set here are defaults that setLanguage overwrites during construct, including
        // placeholders such as "jMenu1" and "jMenuItem1".
        jMenuItemOpenMail.setText("Öffnen"); // NOI18N
        // Each menu listener only forwards to a private handler method, which keeps the action
        // logic outside this builder method.
        jMenuItemOpenMail.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jMenuItemOpenMailActionPerformed(evt);
            }
        });
        jPopupMenuMails.add(jMenuItemOpenMail);

        jPopupMenuMails.add(jSeparator14);

        jMenuShowMailSource.setText("jMenu1"); // NOI18N

        jMenuItemShowMailSourceHeader.setText("jMenuItem1"); // NOI18N
        jMenuItemShowMailSourceHeader.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jMenuItemShowMailSourceHeaderActionPerformed(evt);
            }
        });
        jMenuShowMailSource.add(jMenuItemShowMailSourceHeader);

        jMenuItemShowMailSourceComplete.setText("Mail-Quelltext anzeigen");
        jMenuItemShowMailSourceComplete.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jMenuItemShowMailSourceCompleteActionPerformed(evt);
            }
        });
        jMenuShowMailSource.add(jMenuItemShowMailSourceComplete);

        jPopupMenuMails.add(jMenuShowMailSource);

        jMenuItemSaveLocally.setText("Mail herunterladen");
        jMenuItemSaveLocally.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jMenuItemSaveLocallyActionPerformed(evt);
            }
        });
        jPopupMenuMails.add(jMenuItemSaveLocally);

        jPopupMenuMails.add(jSeparator1);

        jMenuItemUpload.setText("jMenuItem1"); // NOI18N
        jMenuItemUpload.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jMenuItemUploadActionPerformed(evt);
            }
        });
        jPopupMenuMails.add(jMenuItemUpload);

        jPopupMenuMails.add(jSeparator2);

        jMenuItemReply.setText("Antworten");
        jMenuItemReply.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jMenuItemReplyActionPerformed(evt);
            }
        });
        jPopupMenuMails.add(jMenuItemReply);

        jMenuItemReplyAll.setText("Allen antworten");
        jMenuItemReplyAll.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jMenuItemReplyAllActionPerformed(evt);
            }
        });
        jPopupMenuMails.add(jMenuItemReplyAll);

        jMenuItemForward.setText("Weiterleiten");
        jMenuItemForward.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jMenuItemForwardActionPerformed(evt);
            }
        });
        jPopupMenuMails.add(jMenuItemForward);

        jMenuItemForwardAsAttachment.setText("Als Anlage weiterleiten");
        jMenuItemForwardAsAttachment.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jMenuItemForwardAsAttachmentActionPerformed(evt);
            }
        });
        jPopupMenuMails.add(jMenuItemForwardAsAttachment);

        jPopupMenuMails.add(jSeparator15);

        jMenuItemMoveToFolderPopup.setText("In Ordner verschieben...");
        jMenuItemMoveToFolderPopup.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jMenuItemMoveToFolderPopupActionPerformed(evt);
            }
        });
        jPopupMenuMails.add(jMenuItemMoveToFolderPopup);

        jMenuItemCopyToFolderPopup.setText("In Ordner kopieren...");
        jMenuItemCopyToFolderPopup.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jMenuItemCopyToFolderPopupActionPerformed(evt);
            }
        });
        jPopupMenuMails.add(jMenuItemCopyToFolderPopup);

        jPopupMenuMails.add(jSeparator11);

        // Binds the Delete key, with no modifiers, as the accelerator of the delete item, so the
        // key is shown beside the item and leads to the same handler.
        jMenuItemDeleteMails.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_DELETE, 0));
        jMenuItemDeleteMails.setText("Markierte Mails löschen");
        jMenuItemDeleteMails.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jMenuItemDeleteMailsActionPerformed(evt);
            }
        });
        jPopupMenuMails.add(jMenuItemDeleteMails);

        jPopupMenuMails.add(jSeparator10);

        jMenuItemMarkAsReadPopup.setText("Als gelesen markieren");
        jMenuItemMarkAsReadPopup.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jMenuItemMarkAsReadPopupActionPerformed(evt);
            }
        });
        jPopupMenuMails.add(jMenuItemMarkAsReadPopup);

        jMenuItemMarkAsUnreadPopup.setText("Als ungelesen markieren");
        jMenuItemMarkAsUnreadPopup.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jMenuItemMarkAsUnreadPopupActionPerformed(evt);
            }
        });
        jPopupMenuMails.add(jMenuItemMarkAsUnreadPopup);

        // Closing the window disposes only this frame; the rest of the application keeps running.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Ordner durchsuchen - WebServiceClient - Example Labs Springfield");
        setName("searchmailsform"); // NOI18N

        // The divider starts at 420 pixels, just wider than the 399-pixel preferred width of the
        // criteria panel on the left.
        jSplitPane.setDividerLocation(420);
        jSplitPane.setOneTouchExpandable(true);
        jSplitPane.setPreferredSize(new java.awt.Dimension(11, 5));

        jScrollPaneMails.setMinimumSize(new java.awt.Dimension(0, 0));

        // An automatic row sorter means view row indices can differ from model row indices after
        // sorting; updateMailListAndNumberOfMailsText converts them with convertRowIndexToModel
        // before it removes rows.
        jTableMails.setAutoCreateRowSorter(true);
        // The model starts with no rows and nine German column names, which setLanguage later
        // replaces.
        jTableMails.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {

            },
            new String []
            {
                "Beantwortet", "Gelesen", "Weitergeleitet", "Hat Anlagen", "Absender", "Betreff", "Datum der Mail", "Größe", "Ordner"
            }
        )
        {
            // Column classes drive the sorter's comparisons and the renderer lookup: four Boolean
            // status columns, String for sender and folder, Object for subject, and Long for date
            // and size.
            Class[] types = new Class []
            {
                java.lang.Boolean.class, java.lang.Boolean.class, java.lang.Boolean.class, java.lang.Boolean.class, java.lang.String.class, java.lang.Object.class, java.lang.Long.class, java.lang.Long.class,
                java.lang.String.class
            };
            // No cell is editable, so a double click does not start an editor and reaches the
            // mouseClicked handler, which opens the mail instead.
            boolean[] canEdit = new boolean []
            {
                false, false, false, false, false, false, false, false, false
            };

            // columnIndex must be between 0 and 8; any other value indexes past this nine-entry
            // array.
            public Class getColumnClass(int columnIndex)
            {
                return this.types [columnIndex];
            }

            public boolean isCellEditable(int rowIndex, int columnIndex)
            {
                return this.canEdit [columnIndex];
            }
        });
        // Automatic resizing is off so the column widths stored in the session stay as set, and a
        // horizontal scroll bar appears when the columns are wider than the view.
        jTableMails.setAutoResizeMode(javax.swing.JTable.AUTO_RESIZE_OFF);
        // The popup is attached as the table's component popup, so Swing shows it on the
        // platform's popup trigger without any extra mouse code.
        jTableMails.setComponentPopupMenu(jPopupMenuMails);
        jTableMails.setRowHeight(18);
        // Several separate ranges can be selected at once, which is why the bulk actions work on
        // getSelectedRows rather than on a single row.
        jTableMails.setSelectionMode(javax.swing.ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        jTableMails.setShowHorizontalLines(false);
        jTableMails.setShowVerticalLines(false);
        // Fixed column order keeps the header indexes used in setLanguage valid.
        jTableMails.getTableHeader().setReorderingAllowed(false);
        // With this set to false, sorting leaves the selection on the same view indices instead of
        // following the same model rows, so after a sort the selected positions can hold different
        // mails.
        jTableMails.setUpdateSelectionOnSort(false);
        // mousePressed adjusts the selection before any popup acts on it, and mouseClicked handles
        // double clicks.
        jTableMails.addMouseListener(new java.awt.event.MouseAdapter()
        {
            public void mouseClicked(java.awt.event.MouseEvent evt)
            {
                jTableMailsMouseClicked(evt);
            }
            public void mousePressed(java.awt.event.MouseEvent evt)
            {
                jTableMailsMousePressed(evt);
            }
        });
        jScrollPaneMails.setViewportView(jTableMails);

        jSplitPane.setRightComponent(jScrollPaneMails);

        jPanelLeftSide.setMinimumSize(new java.awt.Dimension(0, 100));
        jPanelLeftSide.setLayout(new java.awt.BorderLayout());

        jPanelFolders.setPreferredSize(new java.awt.Dimension(399, 350));

        // Each criteria text field gets two listeners: caret updates re-check whether any
        // criterion is set, and key releases start the search on Enter.
        jTextFieldMessageBody.addCaretListener(new javax.swing.event.CaretListener()
        {
            public void caretUpdate(javax.swing.event.CaretEvent evt)
            {
                jTextFieldMessageBodyCaretUpdate(evt);
            }
        });
        jTextFieldMessageBody.addKeyListener(new java.awt.event.KeyAdapter()
        {
            public void keyReleased(java.awt.event.KeyEvent evt)
            {
                jTextFieldMessageBodyKeyReleased(evt);
            }
        });

        jLabelMessageBody.setText("Nachricht:"); // NOI18N

        jTextFieldSubject.addCaretListener(new javax.swing.event.CaretListener()
        {
            public void caretUpdate(javax.swing.event.CaretEvent evt)
            {
                jTextFieldSubjectCaretUpdate(evt);
            }
        });
        jTextFieldSubject.addKeyListener(new java.awt.event.KeyAdapter()
        {
            public void keyReleased(java.awt.event.KeyEvent evt)
            {
                jTextFieldSubjectKeyReleased(evt);
            }
        });

        jLabelSubject.setText("Betreff:"); // NOI18N

        jTextFieldTo.addCaretListener(new javax.swing.event.CaretListener()
        {
            public void caretUpdate(javax.swing.event.CaretEvent evt)
            {
                jTextFieldToCaretUpdate(evt);
            }
        });
        jTextFieldTo.addKeyListener(new java.awt.event.KeyAdapter()
        {
            public void keyReleased(java.awt.event.KeyEvent evt)
            {
                jTextFieldToKeyReleased(evt);
            }
        });

        jLabelTo.setText("An:"); // NOI18N

        jTextFieldFrom.addCaretListener(new javax.swing.event.CaretListener()
        {
            public void caretUpdate(javax.swing.event.CaretEvent evt)
            {
                jTextFieldFromCaretUpdate(evt);
            }
        });
        jTextFieldFrom.addKeyListener(new java.awt.event.KeyAdapter()
        {
            public void keyReleased(java.awt.event.KeyEvent evt)
            {
                jTextFieldFromKeyReleased(evt);
            }
        });

        jLabelFrom.setText("Von:"); // NOI18N

        // The date spinners start at the current time with no lower or upper bound and step by
        // minutes; they stay disabled until their check box is ticked.
        jSpinnerMailDateBefore.setModel(new javax.swing.SpinnerDateModel(new java.util.Date(), null, null, java.util.Calendar.MINUTE));
        jSpinnerMailDateBefore.setEnabled(false);

        jSpinnerMailDateAfter.setModel(new javax.swing.SpinnerDateModel(new java.util.Date(), null, null, java.util.Calendar.MINUTE));
        jSpinnerMailDateAfter.setEnabled(false);

        jCheckBoxMailDateBefore.setText("Maildatum vor dem:");
        jCheckBoxMailDateBefore.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jCheckBoxMailDateBeforeActionPerformed(evt);
            }
        });

        jCheckBoxMailDateAfter.setText("Maildatum nach dem:");
        jCheckBoxMailDateAfter.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jCheckBoxMailDateAfterActionPerformed(evt);
            }
        });

        jCheckBoxHasAttachements.setText("Nachricht hat Anlagen");
        jCheckBoxHasAttachements.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jCheckBoxHasAttachementsActionPerformed(evt);
            }
        });

        jButtonStartSearch.setText("Suche starten");
        // The start button begins disabled; checkSearchCriteriasSpecified enables it once any
        // criterion is present.
        jButtonStartSearch.setEnabled(false);
        jButtonStartSearch.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jButtonStartSearchActionPerformed(evt);
            }
        });

        jLabelFolderLabel.setText("Ordner:");

        // This check box has no listener; its state is read only when a search or a bulk action
        // runs, and setSessionAndFolderToSearch forces it on and disables it for the root folder.
        jCheckBoxIncludeSubFolders.setText("Unterordner einbeziehen");

        jButtonChangeFolderToSearch.setText("Ändern");
        jButtonChangeFolderToSearch.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jButtonChangeFolderToSearchActionPerformed(evt);
            }
        });

        jLabelSession.setText("Sitzung:");

        jTextFieldSession.setEditable(false);

        jLabelFolderContent.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.LOWERED));

        jLabelFilenames.setText("Dateinamen:"); // NOI18N
        // The filename label and field stay disabled until "has attachments" is ticked, matching
        // conductSearch, which sends fileName only in that case.
        jLabelFilenames.setEnabled(false);

        jTextFieldFilenames.setEnabled(false);
        jTextFieldFilenames.addKeyListener(new java.awt.event.KeyAdapter()
        {
            public void keyReleased(java.awt.event.KeyEvent evt)
            {
                jTextFieldFilenamesKeyReleased(evt);
            }
        });

        // Horizontally, labels and fields form aligned pairs, and the dates, check boxes and
        // filename row each get their own group; the start button spans the full width.
        javax.swing.GroupLayout jPanelFoldersLayout = new javax.swing.GroupLayout(jPanelFolders);
        jPanelFolders.setLayout(jPanelFoldersLayout);
        jPanelFoldersLayout.setHorizontalGroup(
            jPanelFoldersLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelFoldersLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanelFoldersLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(jButtonStartSearch, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(jPanelFoldersLayout.createSequentialGroup()
                        .addGroup(jPanelFoldersLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jCheckBoxMailDateAfter)
                            .addComponent(jCheckBoxMailDateBefore))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addGroup(jPanelFoldersLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                            .addComponent(jSpinnerMailDateBefore)
                            .addComponent(jSpinnerMailDateAfter, javax.swing.GroupLayout.DEFAULT_SIZE, 223, Short.MAX_VALUE)))
                    .addGroup(javax.swing.GroupLayout.Alignment.LEADING, jPanelFoldersLayout.createSequentialGroup()
                        .addGroup(jPanelFoldersLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                            .addComponent(jLabelFolderLabel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jLabelSession, javax.swing.GroupLayout.DEFAULT_SIZE, 70, Short.MAX_VALUE))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(jPanelFoldersLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanelFoldersLayout.createSequentialGroup()
                                .addComponent(jLabelFolderContent, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(jButtonChangeFolderToSearch, javax.swing.GroupLayout.PREFERRED_SIZE, 102, javax.swing.GroupLayout.PREFERRED_SIZE))
                            .addComponent(jTextFieldSession)))
                    .addGroup(javax.swing.GroupLayout.Alignment.LEADING, jPanelFoldersLayout.createSequentialGroup()
                        .addGroup(jPanelFoldersLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING, false)
                            .addComponent(jLabelFrom, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jLabelTo, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jLabelSubject, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jLabelMessageBody, javax.swing.GroupLayout.DEFAULT_SIZE, 70, Short.MAX_VALUE))
                        .addGap(10, 10, 10)
                        .addGroup(jPanelFoldersLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jTextFieldTo)
                            .addComponent(jTextFieldFrom)
                            .addComponent(jTextFieldMessageBody, javax.swing.GroupLayout.Alignment.TRAILING)
                            .addComponent(jTextFieldSubject)))
                    .addGroup(javax.swing.GroupLayout.Alignment.LEADING, jPanelFoldersLayout.createSequentialGroup()
                        .addComponent(jLabelFilenames, javax.swing.GroupLayout.PREFERRED_SIZE, 172, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jTextFieldFilenames, javax.swing.GroupLayout.PREFERRED_SIZE, 218, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addGroup(javax.swing.GroupLayout.Alignment.LEADING, jPanelFoldersLayout.createSequentialGroup()
                        .addGroup(jPanelFoldersLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                            .addComponent(jCheckBoxIncludeSubFolders, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.PREFERRED_SIZE, 400, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(jCheckBoxHasAttachements, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.PREFERRED_SIZE, 400, javax.swing.GroupLayout.PREFERRED_SIZE))
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addGap(13, 13, 13))
        );
        // Vertically the criteria are stacked top to bottom: session, folder, include-subfolders,
        // From, To, Subject, Body, the after and before dates, attachments, filenames and the
        // start button.
        jPanelFoldersLayout.setVerticalGroup(
            jPanelFoldersLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelFoldersLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanelFoldersLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jTextFieldSession, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelSession, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addGroup(jPanelFoldersLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelFolderLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jButtonChangeFolderToSearch)
                    .addComponent(jLabelFolderContent, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jCheckBoxIncludeSubFolders)
                .addGap(7, 7, 7)
                .addGroup(jPanelFoldersLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jTextFieldFrom, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelFrom, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(10, 10, 10)
                .addGroup(jPanelFoldersLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jTextFieldTo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelTo, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(10, 10, 10)
                .addGroup(jPanelFoldersLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jTextFieldSubject, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelSubject, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(10, 10, 10)
                .addGroup(jPanelFoldersLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jTextFieldMessageBody, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelMessageBody, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(20, 20, 20)
                .addGroup(jPanelFoldersLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jCheckBoxMailDateAfter)
                    .addComponent(jSpinnerMailDateAfter, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(17, 17, 17)
                .addGroup(jPanelFoldersLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jCheckBoxMailDateBefore)
                    .addComponent(jSpinnerMailDateBefore, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(17, 17, 17)
                .addComponent(jCheckBoxHasAttachements)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(jPanelFoldersLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jTextFieldFilenames, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelFilenames, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(34, 34, 34)
                .addComponent(jButtonStartSearch)
                .addGap(46, 46, 46))
        );

        jPanelLeftSide.add(jPanelFolders, java.awt.BorderLayout.CENTER);

        jSplitPane.setLeftComponent(jPanelLeftSide);

        getContentPane().add(jSplitPane, java.awt.BorderLayout.CENTER);

        // The status bar spans the bottom edge and holds only the right-aligned count text written
        // by updateNumberOfMailsText.
        jPanelStatusbar.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        jPanelStatusbar.setMinimumSize(new java.awt.Dimension(1000, 20));
        jPanelStatusbar.setPreferredSize(new java.awt.Dimension(1000, 25));
        jPanelStatusbar.setLayout(new java.awt.BorderLayout());

        jTextFieldObjectsCount.setEditable(false);
        jTextFieldObjectsCount.setHorizontalAlignment(javax.swing.JTextField.RIGHT);
        jTextFieldObjectsCount.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.LOWERED));
        jPanelStatusbar.add(jTextFieldObjectsCount, java.awt.BorderLayout.CENTER);

        getContentPane().add(jPanelStatusbar, java.awt.BorderLayout.SOUTH);

        // pack sizes the frame from its content; construct then replaces that size with the full
        // screen area.
        pack();
    }// </editor-fold>//GEN-END:initComponents
    /**
     * Fixes the selection before the popup acts on it. A press with Ctrl up while exactly one row
     * is selected moves that selection to the pressed row, so a right-click on another mail
     * targets that mail; with several rows selected the selection is left alone, so the popup acts
     * on all of them.
     */
    private void jTableMailsMousePressed(java.awt.event.MouseEvent evt)                                        //GEN-FIRST:event_jTableMailsMousePressed
    {//GEN-HEADEREND:event_jTableMailsMousePressed
        int rowIndex = this.jTableMails.rowAtPoint(evt.getPoint());

        // rowAtPoint returns -1 for a press below the last row, and such presses change nothing.
        if (rowIndex < 0)
        {
            return;
        }

        if (!evt.isControlDown() && (this.jTableMails.getSelectedRowCount() == 1))
        {
            this.jTableMails.clearSelection();
            this.jTableMails.getSelectionModel().setSelectionInterval(rowIndex, rowIndex);
        }

        // The lead is moved to the pressed row in every case that reaches here, so
        // currentlySelectedMail always follows the row under the cursor.
        this.jTableMails.getSelectionModel().setLeadSelectionIndex(rowIndex);
        handleSelectedMailChanged(this);
    }//GEN-LAST:event_jTableMailsMousePressed

    /**
     * Gives the lowercase literals "true" and "false" that the request elements includeSubFolders
     * and mailHasAttachments carry.
     */
    public static String getStringRepresentationToLower(boolean b)
    {
        if (b)
        {
            return "true";
        }
        else
        {
            return "false";
        }
    }

    /**
     * Consumes pieces from the iterator that the caller shares, starting just after an
     * attachment's opening element and stopping at "/attachment", so the caller resumes with the
     * piece that follows the attachment. Fields that are absent keep the defaults of a new
     * Attachment.
     */
    private static Attachment getAttachment(ListIterator<String> iterator, FBMSStringBuilder sb)
    {
        Attachment attachment = new Attachment();

        while (iterator.hasNext())
        {
            String line = iterator.next();

            // Each piece is the text between "><" separators, so it lacks the leading "<" and
            // trailing ">"; the start offset skips the opening tag and the end offset cuts off the
            // closing tag without its ">".
            if (line.startsWith("nameOrFilename xmlns=\"\""))
            {
                attachment.nameOrFilename = GeneralHelper.checkForCharacterEscaping(
                    GeneralHelper.getTagContent(line, "nameOrFilename xmlns=\"\">".length(), line.length() - "</nameOrFilename".length()), sb);
                continue;
            }

            // A size that is not a valid int makes Integer.parseInt throw NumberFormatException,
            // which reaches the catch in conductSearch.
            if (line.startsWith("fileSizeInByte xmlns=\"\""))
            {
                attachment.fileSizeInByte = Integer.parseInt(GeneralHelper.getTagContent(line, "fileSizeInByte xmlns=\"\">".length(),
                    line.length() - "</fileSizeInByte".length()));
                continue;
            }

            // Stops at the closing element; if it never comes, the loop runs to the end of the
            // reply and the caller's loop has nothing left to read.
            if (line.startsWith("/attachment"))
            {
                break;
            }
        }

        return attachment;
    }

    /**
     * Reads one foundMail element from the shared iterator until "/foundMail" and then either
     * reuses a Mail already held by a known folder or builds a new one. Fields missing from the
     * reply keep the empty or false or zero defaults declared below.
     */
    private static Mail getMail(ListIterator<String> iterator, SearchMailsForm smf, FBMSStringBuilder sb)
    {
        String mailID = "";
        String parentFolderID = "";
        String parentFolderName = "";
        String senderAddress = "";
        String sender = "";
        String recipientAddress = "";
        String recipient = "";
        String to = "";
        String cc = "";
        String bcc = "";
        String replyTo = "";
        String dispoTo = "";
        String subject = "";
        String dateOfMail = "";
        int mailSizeInByte = 0;
        boolean wasReplied = false;
        boolean wasForwarded = false;
        boolean wasRead = false;
        /**
         * This list is null if the mail has no attachments.
         */
        ArrayList<Attachment> attachments = null;

        // The prefixes are tested in order and the first match wins; each ends with ` xmlns=""`,
        // so "sender" cannot match a "senderAddress" piece, nor "to" a longer name starting with
        // "to".
        while (iterator.hasNext())
        {
            String line = iterator.next();

            // Worked example: for the piece `mailID xmlns="">42</mailID` (26 characters), the
            // start is the length of `mailID xmlns="">`, which is 16, and the end is 26 minus the
            // 8 characters of "</mailID", which is 18, bracketing "42".
            if (line.startsWith("mailID xmlns=\"\""))
            {
                // IDs and dates are taken verbatim; only text fields such as names, addresses and
                // the subject pass through GeneralHelper.checkForCharacterEscaping with the shared
                // builder.
                mailID = GeneralHelper.getTagContent(line, "mailID xmlns=\"\">".length(), line.length() - "</mailID".length());
                continue;
            }

            if (line.startsWith("parentFolderID xmlns=\"\""))
            {
                parentFolderID = GeneralHelper.getTagContent(line, "parentFolderID xmlns=\"\">".length(),
                    line.length() - "</parentFolderID".length());
                continue;
            }

            if (line.startsWith("parentFolderName xmlns=\"\""))
            {
                parentFolderName = GeneralHelper.checkForCharacterEscaping(
                    GeneralHelper.getTagContent(line, "parentFolderName xmlns=\"\">".length(),
                    line.length() - "</parentFolderName".length()), sb);
                continue;
            }

            if (line.startsWith("senderAddress xmlns=\"\""))
            {
                senderAddress = GeneralHelper.checkForCharacterEscaping(
                    GeneralHelper.getTagContent(line, "senderAddress xmlns=\"\">".length(),
                    line.length() - "</senderAddress".length()), sb);
                continue;
            }

            if (line.startsWith("sender xmlns=\"\""))
            {
                sender = GeneralHelper.checkForCharacterEscaping(
                    GeneralHelper.getTagContent(line, "sender xmlns=\"\">".length(),
                    line.length() - "</sender".length()), sb);
                continue;
            }

            if (line.startsWith("recipientAddress xmlns=\"\""))
            {
                recipientAddress = GeneralHelper.checkForCharacterEscaping(
                    GeneralHelper.getTagContent(line, "recipientAddress xmlns=\"\">".length(),
                    line.length() - "</recipientAddress".length()), sb);
                continue;
            }

            if (line.startsWith("recipient xmlns=\"\""))
            {
                recipient = GeneralHelper.checkForCharacterEscaping(
                    GeneralHelper.getTagContent(line, "recipient xmlns=\"\">".length(),
                    line.length() - "</recipient".length()), sb);
                continue;
            }

            if (line.startsWith("to xmlns=\"\""))
            {
                to = GeneralHelper.checkForCharacterEscaping(
                    GeneralHelper.getTagContent(line, "to xmlns=\"\">".length(),
                    line.length() - "</to".length()), sb);
                continue;
            }

            if (line.startsWith("cc xmlns=\"\""))
            {
                cc = GeneralHelper.checkForCharacterEscaping(
                    GeneralHelper.getTagContent(line, "cc xmlns=\"\">".length(),
                    line.length() - "</cc".length()), sb);
                continue;
            }

            if (line.startsWith("bcc xmlns=\"\""))
            {
                bcc = GeneralHelper.checkForCharacterEscaping(
                    GeneralHelper.getTagContent(line, "bcc xmlns=\"\">".length(),
                    line.length() - "</bcc".length()), sb);
                continue;
            }

            if (line.startsWith("replyTo xmlns=\"\""))
            {
                replyTo = GeneralHelper.checkForCharacterEscaping(
                    GeneralHelper.getTagContent(line, "replyTo xmlns=\"\">".length(),
                    line.length() - "</replyTo".length()), sb);
                continue;
            }

            if (line.startsWith("dispoTo xmlns=\"\""))
            {
                dispoTo = GeneralHelper.checkForCharacterEscaping(
                    GeneralHelper.getTagContent(line, "dispoTo xmlns=\"\">".length(),
                    line.length() - "</dispoTo".length()), sb);
                continue;
            }

            if (line.startsWith("subject xmlns=\"\""))
            {
                subject = GeneralHelper.checkForCharacterEscaping(
                    GeneralHelper.getTagContent(line, "subject xmlns=\"\">".length(),
                    line.length() - "</subject".length()), sb);
                continue;
            }

            if (line.startsWith("dateOfMail xmlns=\"\""))
            {
                dateOfMail = GeneralHelper.getTagContent(line, "dateOfMail xmlns=\"\">".length(),
                    line.length() - "</dateOfMail".length());
                continue;
            }

            if (line.startsWith("mailSizeInByte xmlns=\"\""))
            {
                // A size that is not a number throws from Integer.parseInt, which ends the whole
                // search through the catch in conductSearch.
                mailSizeInByte = Integer.parseInt(GeneralHelper.getTagContent(line, "mailSizeInByte xmlns=\"\">".length(),
                    line.length() - "</mailSizeInByte".length()));
                continue;
            }

            if (line.startsWith("wasReplied xmlns=\"\""))
            {
                // Boolean.parseBoolean yields true only for "true", ignoring case; any other
                // content, including an empty tag, counts as false.
                wasReplied = Boolean.parseBoolean(GeneralHelper.getTagContent(line, "wasReplied xmlns=\"\">".length(),
                    line.length() - "</wasReplied".length()));
                continue;
            }

            if (line.startsWith("wasForwarded xmlns=\"\""))
            {
                wasForwarded = Boolean.parseBoolean(GeneralHelper.getTagContent(line, "wasForwarded xmlns=\"\">".length(),
                    line.length() - "</wasForwarded".length()));
                continue;
            }

            if (line.startsWith("wasRead xmlns=\"\""))
            {
                wasRead = Boolean.parseBoolean(GeneralHelper.getTagContent(line, "wasRead xmlns=\"\">".length(),
                    line.length() - "</wasRead".length()));
                continue;
            }

            // The trailing space matches only an attachment start element that has attributes;
            // getAttachment then reads through to "/attachment" on the same iterator, and the list
            // is created only when the first attachment appears.
            if (line.startsWith("attachment "))
            {
                if (attachments == null)
                {
                    attachments = new ArrayList<Attachment>();
                }

                attachments.add(getAttachment(iterator, sb));
                continue;
            }

            // The closing element of the current found mail ends the scan; the caller's loop then
            // continues with the next piece.
            if (line.startsWith("/foundMail"))
            {
                break;
            }
        }

        Mail currentMail = null;
        // Folders are looked up in the session by ID, so results from many folders share one
        // MailFolder object per ID.
        MailFolder parentFolder = Session.getFolder(parentFolderID, smf.currentSession);

        // For an unknown folder ID, a folder is created with the given name and a count of 0 and
        // registered in the session; currentMail stays null in that case, so a new Mail is always
        // built for it.
        if (parentFolder == null)
        {
            parentFolder = MailFolder.construct(parentFolderID, parentFolderName, 0, smf.currentSession);
            Session.addFolder(parentFolderID, parentFolder, smf.currentSession);
        }
        else
        {
            // For a known folder, an existing Mail with the same ID is reused; then its current
            // state is shown and the values parsed above are not applied to it.
            currentMail = MailFolder.getMailByID(mailID, parentFolder);
        }

        // Reached for a new folder or for an ID the known folder does not hold; dateOfMail is
        // converted from its ISO string only here.
        if (currentMail == null)
        {
            currentMail = Mail.construct(sb, parentFolder, senderAddress, sender, recipientAddress, recipient, to, cc, bcc, replyTo, dispoTo, subject,
                GeneralHelper.parseISODateTimeString(dateOfMail), mailSizeInByte, wasReplied, wasForwarded, wasRead, attachments, mailID);
        }

        return currentMail;
    }

    /**
     * Builds the request from the current criteria, sends it, and replaces the table contents with
     * one row per foundMail element. Any Throwable, whether thrown by the query, by parsing or for
     * a fault in the reply, ends up in the error dialog, so the caller never sees an exception.
     */
    private static void conductSearch(SearchMailsForm smf)
    {
        try
        {
            // Initial capacity 300; the same builder later goes to the query call and to the
            // parsing helpers.
            FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
            sb.append("<?xml version=\"1.0\" ?>").append("<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\">");
            sb.append("<S:Body>");
            sb.append("<ns2:searchMailsRequestParameters xmlns:ns2=\"http://FB-MailService/searchMails\">");
            // Session and folder IDs are appended without escaping; only the user-typed criteria
            // go through escapeCharactersAndAppend.
            sb.append("<sessionID>").append(Session.getSessionID(smf.currentSession)).append("</sessionID>");
            sb.append("<folderID>").append(MailFolder.getFolderID(smf.folderToSearch)).append("</folderID>");
            // includeSubFolders is always sent, as the lowercase value of the check box.
            sb.append("<includeSubFolders>").append(getStringRepresentationToLower(smf.jCheckBoxIncludeSubFolders.isSelected())).append("</includeSubFolders>");
            sb.append("<from>");
            // Empty fields are still sent as empty elements, so every request carries from, to,
            // subject and messageBody.
            sb.escapeCharactersAndAppend(smf.jTextFieldFrom.getText());
            sb.append("</from>");
            sb.append("<to>");
            sb.escapeCharactersAndAppend(smf.jTextFieldTo.getText());
            sb.append("</to>");
            sb.append("<subject>");
            sb.escapeCharactersAndAppend(smf.jTextFieldSubject.getText());
            sb.append("</subject>");
            sb.append("<messageBody>");
            sb.escapeCharactersAndAppend(smf.jTextFieldMessageBody.getText());
            sb.append("</messageBody>");

            // The date elements appear only when their check box is ticked; the spinner's Date is
            // converted to epoch milliseconds and written as an ISO date-time string.
            if (smf.jCheckBoxMailDateAfter.isSelected())
            {
                sb.append("<after>true</after>");
                sb.append("<afterMailDate>");
                GeneralHelper.appendISODateTimeString(((Date)smf.jSpinnerMailDateAfter.getValue()).getTime(), sb);
                sb.append("</afterMailDate>");
            }

            if (smf.jCheckBoxMailDateBefore.isSelected())
            {
                sb.append("<before>true</before>");
                sb.append("<beforeMailDate>");
                GeneralHelper.appendISODateTimeString(((Date)smf.jSpinnerMailDateBefore.getValue()).getTime(), sb);
                sb.append("</beforeMailDate>");
            }

            // mailHasAttachments is always sent, but fileName only when it is true, matching the
            // enabled state of the filename field.
            boolean hasAttachments = smf.jCheckBoxHasAttachements.isSelected();
            sb.append("<mailHasAttachments>").append(getStringRepresentationToLower(hasAttachments)).append("</mailHasAttachments>");

            if (hasAttachments)
            {
                sb.append("<fileName>");
                sb.escapeCharactersAndAppend(smf.jTextFieldFilenames.getText());
                sb.append("</fileName>");
            }

            sb.append("</ns2:searchMailsRequestParameters>");
            sb.append("</S:Body></S:Envelope>");
            // The request is sent under the service name "searchMailsService", using the UTF-8,
            // deflated form of the builder's buffer; the reply comes back as one String.
            String response = GeneralHelper.conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "searchMailsService", smf.currentSession, sb);
            // The cast relies on initComponents having installed a DefaultTableModel subclass.
            DefaultTableModel dtm = (DefaultTableModel)smf.jTableMails.getModel();

            try
            {
                // Clears the previous results; a Throwable thrown by this call is ignored, so the
                // search continues with whatever rows remain.
                dtm.setRowCount(0);
            }
            catch (Throwable t)
            {
            }

            Mail currentMail = null;
            // Rows are appended to the model's raw data vector, which fires no events; a single
            // insert event is sent after the loop.
            Vector dataVector = dtm.getDataVector();
            // Splitting on "><" yields one piece per tag, so a tag and its text stay in one piece,
            // for example `subject xmlns="">Hi</subject`.
            ArrayList<String> postData = GeneralHelper.nonRegexSplit(response, "><");
            ListIterator<String> iterator = postData.listIterator();

            while (iterator.hasNext())
            {
                String line = iterator.next();

                // The trailing space matches only the foundMail start element; getMail consumes
                // pieces up to its end, so this loop then sees the following piece.
                if (line.startsWith("foundMail "))
                {
                    currentMail = getMail(iterator, smf, sb);
                    // A Mail that already has a row in a mail list reuses that row Vector;
                    // otherwise a new search row is built for it.
                    Vector searchListRow = Mail.getAccordingRowInMailList(currentMail);

                    if (searchListRow == null)
                    {
                        searchListRow = Mail.createSearchTableRow(currentMail);
                    }
                    else
                    {
                        // Rows taken from a mail list can lack the ninth, folder column; the
                        // parent folder's string is appended so every row fills all nine columns.
                        if (searchListRow.size() < 9)
                        {
                            searchListRow.add(Mail.getParentFolder(currentMail).toString());
                        }
                    }

                    dataVector.add(searchListRow);
                    continue;
                }

                // A SOAP fault in the reply becomes an exception and goes to the outer catch; rows
                // already added stay in the data vector, but no insert event is fired for them.
                if (line.startsWith("faultstring>"))
                {
                    throw GeneralHelper.getException(line, sb);
                }
            }

            // With 3 found mails the event covers rows 0 to 2; with none, no event is needed
            // because setRowCount(0) has already notified the table.
            int numberOfRows = dataVector.size();

            if (numberOfRows > 0)
            {
                dtm.fireTableRowsInserted(0, numberOfRows - 1);
            }

            // The status bar is refreshed only after the rows are in place, since the counter
            // iterates the table rows.
            updateNumberOfMailsText(smf);
        }
        catch (Throwable t)
        {
            GeneralHelper.showErrorMessage(smf.currentSession, "conductSearch", t);
        }
    }

    private void jButtonStartSearchActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jButtonStartSearchActionPerformed
    {//GEN-HEADEREND:event_jButtonStartSearchActionPerformed
        // The button reaches here only while enabled, that is, while at least one criterion is
        // set.
        conductSearch(this);
    }//GEN-LAST:event_jButtonStartSearchActionPerformed

    private void jCheckBoxMailDateAfterActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jCheckBoxMailDateAfterActionPerformed
    {//GEN-HEADEREND:event_jCheckBoxMailDateAfterActionPerformed
        // The spinner follows its check box, so a date can be edited only while it will actually
        // be sent; the start button is re-checked because the check box counts as a criterion.
        this.jSpinnerMailDateAfter.setEnabled(this.jCheckBoxMailDateAfter.isSelected());
        checkSearchCriteriasSpecified(this);
    }//GEN-LAST:event_jCheckBoxMailDateAfterActionPerformed

    private void jCheckBoxMailDateBeforeActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jCheckBoxMailDateBeforeActionPerformed
    {//GEN-HEADEREND:event_jCheckBoxMailDateBeforeActionPerformed
        this.jSpinnerMailDateBefore.setEnabled(this.jCheckBoxMailDateBefore.isSelected());
        checkSearchCriteriasSpecified(this);
    }//GEN-LAST:event_jCheckBoxMailDateBeforeActionPerformed

    private void jMenuItemSaveLocallyActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jMenuItemSaveLocallyActionPerformed
    {//GEN-HEADEREND:event_jMenuItemSaveLocallyActionPerformed
        // The helper receives both the current mail and the table, so it can work with either the
        // lead mail or the whole selection.
        GeneralHelper.saveSelectedMailsLocally(this.currentlySelectedMail, this.jTableMails, this);
    }//GEN-LAST:event_jMenuItemSaveLocallyActionPerformed

    /**
     * Static, so every search window shares this one builder; the synchronized block in
     * updateNumberOfMailsText keeps two callers from building their texts in it at once.
     */
    private static final FBMSStringBuilder updateNumberOfMailsTextSB = FBMSStringBuilder.construct();

    /**
     * Counts the unread mails over all table rows and writes "count, text, slash, unread count,
     * text" into the status bar. For example, 5 rows with 2 unread give "5 <text 137> / 2 <text
     * 170>". The table is scanned in full on each call, so its cost grows with the number of rows.
     */
    private static void updateNumberOfMailsText(SearchMailsForm smf)
    {
        synchronized (updateNumberOfMailsTextSB)
        {
            int numberOfUnreadMails = 0;

            for (int index = 0; index < smf.jTableMails.getRowCount(); index++)
            {
                Mail mail = GeneralHelper.getMail(index, smf.jTableMails);

                if (!Mail.getWasRead(mail))
                {
                    numberOfUnreadMails++;
                }
            }

            // Only exactly one row uses text ID 136; zero rows fall into the other branch and show
            // "0 <text 137> / 0 <text 170>".
            if (smf.jTableMails.getRowCount() == 1)
            {
                updateNumberOfMailsTextSB.setLength(0);
                updateNumberOfMailsTextSB.append("1 ").append(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(smf.currentSession), 136, null)).append(" / ").
                    append(Integer.valueOf(numberOfUnreadMails)).append(" ").append(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(smf.currentSession), 170, null));
                smf.jTextFieldObjectsCount.setText(updateNumberOfMailsTextSB.toString());
            }
            else
            {
                updateNumberOfMailsTextSB.setLength(0);
                updateNumberOfMailsTextSB.append(Integer.valueOf(smf.jTableMails.getRowCount())).append(" ").append(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(smf.currentSession), 137, null)).
                    append(" / ").append(Integer.valueOf(numberOfUnreadMails)).append(" ").append(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(smf.currentSession), 170, null));
                smf.jTextFieldObjectsCount.setText(updateNumberOfMailsTextSB.toString());
            }
        }
    }

    private void jMenuItemShowMailSourceCompleteActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jMenuItemShowMailSourceCompleteActionPerformed
    {//GEN-HEADEREND:event_jMenuItemShowMailSourceCompleteActionPerformed
        // Works on currentlySelectedMail, the lead row, even when several rows are selected.
        GeneralHelper.showMailSourceComplete(this, this.currentlySelectedMail, this.currentSession);
    }//GEN-LAST:event_jMenuItemShowMailSourceCompleteActionPerformed

    /**
     * Opens the lead row's mail in a view window and then, if the mail was unread, marks it as
     * read unless the session's read-state setting is -1; callers refresh the counter afterwards.
     */
    private static void openMailInViewMailMask(SearchMailsForm searchMailsForm)
    {
        int rowIndex = searchMailsForm.jTableMails.getSelectionModel().getLeadSelectionIndex();
        Mail mailToView = GeneralHelper.getMail(rowIndex, searchMailsForm.jTableMails);

        // No mail for the lead index, for example with no selection, means nothing opens.
        if (mailToView == null)
        {
            return;
        }

        // The view window receives the row index and the table along with the mail's form and
        // session.
        ViewMailForm.construct(rowIndex, searchMailsForm.jTableMails, searchMailsForm, searchMailsForm.currentSession).setVisible(true);

        // Read state is changed after the window is shown, and only for unread mails; this setting
        // value of -1 skips it.
        if (!Mail.getWasRead(mailToView) && (Session.getSetMailsReadState(searchMailsForm.currentSession) != -1))
        {
            GeneralHelper.setWasRead(mailToView, searchMailsForm.jTableMails, searchMailsForm.currentSession);
        }
    }

    private void jMenuItemOpenMailActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jMenuItemOpenMailActionPerformed
    {//GEN-HEADEREND:event_jMenuItemOpenMailActionPerformed
        openMailInViewMailMask(this);
        // Refreshes the counter, since opening may have just marked the mail as read.
        updateNumberOfMailsText(this);
    }//GEN-LAST:event_jMenuItemOpenMailActionPerformed

    private void jMenuItemReplyActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jMenuItemReplyActionPerformed
    {//GEN-HEADEREND:event_jMenuItemReplyActionPerformed
        // The reply, reply-all and forward handlers all build a view form for
        // currentlySelectedMail, passing false, and hand it to the matching ViewMailForm action
        // without showing it first.
        ViewMailForm.handleReply(ViewMailForm.construct(this.currentlySelectedMail, false, this.currentSession));
    }//GEN-LAST:event_jMenuItemReplyActionPerformed

    private void jMenuItemReplyAllActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jMenuItemReplyAllActionPerformed
    {//GEN-HEADEREND:event_jMenuItemReplyAllActionPerformed
        ViewMailForm.handleReplyAll(ViewMailForm.construct(this.currentlySelectedMail, false, this.currentSession));
    }//GEN-LAST:event_jMenuItemReplyAllActionPerformed

    private void jMenuItemForwardActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jMenuItemForwardActionPerformed
    {//GEN-HEADEREND:event_jMenuItemForwardActionPerformed
        ViewMailForm.handleForward(ViewMailForm.construct(this.currentlySelectedMail, false, this.currentSession));
    }//GEN-LAST:event_jMenuItemForwardActionPerformed

    /**
     * Switches the window to another session or folder; both arguments must be non-null or nothing
     * changes. The old results are cleared only when the session object differs, so changing the
     * folder within the same session keeps them.
     */
    public static void setSessionAndFolderToSearch(Session session, MailFolder folderToSearch, SearchMailsForm smf)
    {
        if ((session == null) || (folderToSearch == null))
        {
            return;
        }

        if (session != smf.currentSession)
        {
            DefaultTableModel dtm = (DefaultTableModel)smf.jTableMails.getModel();

            try
            {
                // A Throwable thrown while clearing the rows is ignored, and the switch continues.
                dtm.setRowCount(0);
            }
            catch (Throwable t)
            {
            }
        }

        smf.currentSession = session;

        // The root folder forces "include subfolders" on and locks it, so every search of the root
        // covers the whole tree; other folders start with it off and editable.
        if (folderToSearch.isRoot())
        {
            smf.jCheckBoxIncludeSubFolders.setSelected(true);
            smf.jCheckBoxIncludeSubFolders.setEnabled(false);
        }
        else
        {
            smf.jCheckBoxIncludeSubFolders.setSelected(false);
            smf.jCheckBoxIncludeSubFolders.setEnabled(true);
        }

        smf.folderToSearch = folderToSearch;
        smf.jTextFieldSession.setText(session.toString());
        smf.jLabelFolderContent.setText(folderToSearch.toString());
        // Runs last so that the label already shows the new folder's text before its font and icon
        // are chosen.
        setFolderLabel(folderToSearch, smf);
    }

    /**
     * Picks the font weight and icon for the folder label. The text is bold while the folder has
     * unread mails and plain otherwise. The icon tests go in a fixed order, and the first match
     * wins.
     */
    private static void setFolderLabel(MailFolder folderToSearch, SearchMailsForm smf)
    {
        // The new Font copies family and size from the current one, so only the style changes.
        Font f = smf.jLabelFolderContent.getFont();

        if (MailFolder.getNumberOfUnreadMails(folderToSearch) > 0)
        {
            Font fontToSet = new Font(f.getFamily(), Font.BOLD, f.getSize());
            smf.jLabelFolderContent.setFont(fontToSet);
        }
        else
        {
            Font fontToSet = new Font(f.getFamily(), Font.PLAIN, f.getSize());
            smf.jLabelFolderContent.setFont(fontToSet);
        }

        // The root uses the application icon and skips the special-folder checks below.
        if (folderToSearch.isRoot())
        {
            smf.jLabelFolderContent.setIcon(GeneralHelper.applicationImageIcon);
            return;
        }

        // Only the inbox has two icons, chosen by whether it holds unread mails.
        if (MailFolder.getIsInboxFolder(folderToSearch))
        {
            if (MailFolder.getNumberOfUnreadMails(folderToSearch) > 0)
            {
                smf.jLabelFolderContent.setIcon(GeneralHelper.inboxFolderUnreadMailsImageIcon);
            }
            else
            {
                smf.jLabelFolderContent.setIcon(GeneralHelper.inboxFolderNoUnreadMailsImageIcon);
            }

            return;
        }

        if (MailFolder.getIsSentFolder(folderToSearch))
        {
            smf.jLabelFolderContent.setIcon(GeneralHelper.sentFolderImageIcon);
            return;
        }

        if (MailFolder.getIsDeletedFolder(folderToSearch))
        {
            smf.jLabelFolderContent.setIcon(GeneralHelper.deletedFolderImageIcon);
            return;
        }

        if (MailFolder.getIsDraftsFolder(folderToSearch))
        {
            smf.jLabelFolderContent.setIcon(GeneralHelper.draftsFolderImageIcon);
            return;
        }

        if (MailFolder.getIsSpamFolder(folderToSearch))
        {
            smf.jLabelFolderContent.setIcon(GeneralHelper.spamFolderImageIcon);
            return;
        }

        if (MailFolder.getIsSharedFolder(folderToSearch))
        {
            smf.jLabelFolderContent.setIcon(GeneralHelper.sharedFolderImageIcon);
            return;
        }

        // A folder of no special kind gets Swing's default open-folder icon, taken from a fresh
        // tree cell renderer.
        smf.jLabelFolderContent.setIcon(new DefaultTreeCellRenderer().getOpenIcon());
    }

    private void jButtonChangeFolderToSearchActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jButtonChangeFolderToSearchActionPerformed
    {//GEN-HEADEREND:event_jButtonChangeFolderToSearchActionPerformed
        // Opens the folder picker with the current folder and session and passes this window, so
        // the picker can report its choice back.
        SelectFolderForm.construct(this.folderToSearch, this.currentSession, this).setVisible(true);
    }//GEN-LAST:event_jButtonChangeFolderToSearchActionPerformed

    private void jTableMailsMouseClicked(java.awt.event.MouseEvent evt)//GEN-FIRST:event_jTableMailsMouseClicked
    {//GEN-HEADEREND:event_jTableMailsMouseClicked
        // A count above one means a double click; a single click only selects, which the
        // mousePressed handler has already handled.
        if (evt.getClickCount() > 1)
        {
            openMailInViewMailMask(this);
            updateNumberOfMailsText(this);
        }
    }//GEN-LAST:event_jTableMailsMouseClicked

    private void jTextFieldFromKeyReleased(java.awt.event.KeyEvent evt)//GEN-FIRST:event_jTextFieldFromKeyReleased
    {//GEN-HEADEREND:event_jTextFieldFromKeyReleased
        // Enter in any criteria field starts the search directly, through the same conductSearch
        // call as the button.
        if (evt.getKeyCode() == KeyEvent.VK_ENTER)
        {
            conductSearch(this);
        }
    }//GEN-LAST:event_jTextFieldFromKeyReleased

    private void jTextFieldToKeyReleased(java.awt.event.KeyEvent evt)//GEN-FIRST:event_jTextFieldToKeyReleased
    {//GEN-HEADEREND:event_jTextFieldToKeyReleased
        if (evt.getKeyCode() == KeyEvent.VK_ENTER)
        {
            conductSearch(this);
        }
    }//GEN-LAST:event_jTextFieldToKeyReleased

    private void jTextFieldSubjectKeyReleased(java.awt.event.KeyEvent evt)//GEN-FIRST:event_jTextFieldSubjectKeyReleased
    {//GEN-HEADEREND:event_jTextFieldSubjectKeyReleased
        if (evt.getKeyCode() == KeyEvent.VK_ENTER)
        {
            conductSearch(this);
        }
    }//GEN-LAST:event_jTextFieldSubjectKeyReleased

    private void jTextFieldMessageBodyKeyReleased(java.awt.event.KeyEvent evt)//GEN-FIRST:event_jTextFieldMessageBodyKeyReleased
    {//GEN-HEADEREND:event_jTextFieldMessageBodyKeyReleased
        if (evt.getKeyCode() == KeyEvent.VK_ENTER)
        {
            conductSearch(this);
        }
    }//GEN-LAST:event_jTextFieldMessageBodyKeyReleased

    /**
     * Enables the start button when any of the four text fields holds text or any of the three
     * check boxes (before, after, has attachments) is ticked. The filename field and "include
     * subfolders" do not count, so ticking only "include subfolders" leaves the button disabled.
     */
    private static void checkSearchCriteriasSpecified(SearchMailsForm smf)
    {
        // The document length is read rather than getText, which avoids building a String on every
        // caret move.
        boolean searchCriteriasSpecified = (smf.jTextFieldFrom.getDocument().getLength() > 0) ||
            (smf.jTextFieldTo.getDocument().getLength() > 0) || (smf.jTextFieldSubject.getDocument().getLength() > 0) ||
            (smf.jTextFieldMessageBody.getDocument().getLength() > 0) || smf.jCheckBoxMailDateBefore.isSelected() ||
            smf.jCheckBoxMailDateAfter.isSelected() || smf.jCheckBoxHasAttachements.isSelected();
        smf.jButtonStartSearch.setEnabled(searchCriteriasSpecified);
    }

    private void jTextFieldFromCaretUpdate(javax.swing.event.CaretEvent evt)//GEN-FIRST:event_jTextFieldFromCaretUpdate
    {//GEN-HEADEREND:event_jTextFieldFromCaretUpdate
        // Caret events fire on each edit and on each caret move, so the button state tracks the
        // text as it is typed or deleted.
        checkSearchCriteriasSpecified(this);
    }//GEN-LAST:event_jTextFieldFromCaretUpdate

    private void jTextFieldToCaretUpdate(javax.swing.event.CaretEvent evt)//GEN-FIRST:event_jTextFieldToCaretUpdate
    {//GEN-HEADEREND:event_jTextFieldToCaretUpdate
        checkSearchCriteriasSpecified(this);
    }//GEN-LAST:event_jTextFieldToCaretUpdate

    private void jTextFieldSubjectCaretUpdate(javax.swing.event.CaretEvent evt)//GEN-FIRST:event_jTextFieldSubjectCaretUpdate
    {//GEN-HEADEREND:event_jTextFieldSubjectCaretUpdate
        checkSearchCriteriasSpecified(this);
    }//GEN-LAST:event_jTextFieldSubjectCaretUpdate

    private void jTextFieldMessageBodyCaretUpdate(javax.swing.event.CaretEvent evt)//GEN-FIRST:event_jTextFieldMessageBodyCaretUpdate
    {//GEN-HEADEREND:event_jTextFieldMessageBodyCaretUpdate
        checkSearchCriteriasSpecified(this);
    }//GEN-LAST:event_jTextFieldMessageBodyCaretUpdate

    private void jCheckBoxHasAttachementsActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jCheckBoxHasAttachementsActionPerformed
    {//GEN-HEADEREND:event_jCheckBoxHasAttachementsActionPerformed
        // The check is run first, and then the filename label and field are enabled only while
        // attachments are required, since fileName is sent only then.
        checkSearchCriteriasSpecified(this);
        boolean hasAttachments = this.jCheckBoxHasAttachements.isSelected();
        this.jLabelFilenames.setEnabled(hasAttachments);
        this.jTextFieldFilenames.setEnabled(hasAttachments);
    }//GEN-LAST:event_jCheckBoxHasAttachementsActionPerformed

    private void jMenuItemForwardAsAttachmentActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jMenuItemForwardAsAttachmentActionPerformed
    {//GEN-HEADEREND:event_jMenuItemForwardAsAttachmentActionPerformed
        // The new mail uses the session's last forward template and receives the table, so it can
        // attach the selected mails.
        CreateMailForm.construct(Session.getLastUsedTemplateForward(this.currentSession), this.jTableMails, this.currentSession).setVisible(true);
    }//GEN-LAST:event_jMenuItemForwardAsAttachmentActionPerformed

    /**
     * Opens the move dialog only when at least one row is selected; passing true here and false in
     * the copy variant is the only difference between the two handlers.
     */
    private static void handleMoveMailsToFolder(SearchMailsForm smf)
    {
        if (smf.jTableMails.getSelectedRows().length == 0)
        {
            return;
        }

        // The form is passed twice, once as the dialog's owner and once as the window to notify,
        // together with the session list from the main window.
        MoveCopyToFolderForm.construct(smf, true, smf.folderToSearch, smf.jTableMails, smf, smf.currentSession, WebServiceClientForm.getSessionsCB(WebServiceClientForm.webServiceClientForm)).setVisible(true);
    }

    private static void handleCopyMailsToFolder(SearchMailsForm smf)
    {
        if (smf.jTableMails.getSelectedRows().length == 0)
        {
            return;
        }

        MoveCopyToFolderForm.construct(smf, false, smf.folderToSearch, smf.jTableMails, smf, smf.currentSession, WebServiceClientForm.getSessionsCB(WebServiceClientForm.webServiceClientForm)).setVisible(true);
    }

    private void jMenuItemMoveToFolderPopupActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jMenuItemMoveToFolderPopupActionPerformed
    {//GEN-HEADEREND:event_jMenuItemMoveToFolderPopupActionPerformed
        handleMoveMailsToFolder(this);
    }//GEN-LAST:event_jMenuItemMoveToFolderPopupActionPerformed

    private void jMenuItemCopyToFolderPopupActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jMenuItemCopyToFolderPopupActionPerformed
    {//GEN-HEADEREND:event_jMenuItemCopyToFolderPopupActionPerformed
        handleCopyMailsToFolder(this);
    }//GEN-LAST:event_jMenuItemCopyToFolderPopupActionPerformed

    private void jMenuItemDeleteMailsActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jMenuItemDeleteMailsActionPerformed
    {//GEN-HEADEREND:event_jMenuItemDeleteMailsActionPerformed
        handleDeleteMails(this);
    }//GEN-LAST:event_jMenuItemDeleteMailsActionPerformed

    /**
     * Sets or clears the read state of all selected mails and then refreshes the counter and the
     * table. With subfolders included and several rows selected, the rows are grouped by parent
     * folder, so each helper call gets the rows of one folder only.
     */
    private static void setReadState(boolean read, SearchMailsForm smf)
    {
        int[] selectedRows = smf.jTableMails.getSelectedRows();

        if (selectedRows.length == 0)
        {
            return;
        }

        // A single selected row is never grouped, since it cannot span folders; because the root
        // forces the check box on, multi-row actions in a root search always reach the grouping.
        if (smf.jCheckBoxIncludeSubFolders.isSelected() && (selectedRows.length != 1))
        {
            HashMap<MailFolder, ArrayList<Integer>> selectedMails = evaluateSelectedMails(smf);

            // When all selected rows share one folder, the original array goes out in one call
            // instead of being rebuilt.
            if (selectedMails.size() == 1)
            {
                GeneralHelper.setWasReadState(read, selectedRows, smf.jTableMails, smf.currentSession);
            }
            else
            {
                // One call per folder; the rows of each group are copied from the Integer list
                // into an int array in ascending order.
                for (ArrayList<Integer> selectedFolderRows : selectedMails.values())
                {
                    selectedRows = new int[selectedFolderRows.size()];

                    for (int i = 0; i < selectedFolderRows.size(); i++)
                    {
                        selectedRows[i] = selectedFolderRows.get(i);
                    }

                    GeneralHelper.setWasReadState(read, selectedRows, smf.jTableMails, smf.currentSession);
                }
            }
        }
        else
        {
            GeneralHelper.setWasReadState(read, selectedRows, smf.jTableMails, smf.currentSession);
        }

        updateNumberOfMailsText(smf);
        // repaint makes the read-state columns show the new values without a model event.
        smf.jTableMails.repaint();
    }

    private void jMenuItemMarkAsReadPopupActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jMenuItemMarkAsReadPopupActionPerformed
    {//GEN-HEADEREND:event_jMenuItemMarkAsReadPopupActionPerformed
        setReadState(true, this);
    }//GEN-LAST:event_jMenuItemMarkAsReadPopupActionPerformed

    private void jMenuItemMarkAsUnreadPopupActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jMenuItemMarkAsUnreadPopupActionPerformed
    {//GEN-HEADEREND:event_jMenuItemMarkAsUnreadPopupActionPerformed
        setReadState(false, this);
    }//GEN-LAST:event_jMenuItemMarkAsUnreadPopupActionPerformed

    /**
     * Uploads the selected mails. The source folder is the parent of the first selected mail when
     * the search covers the root or subfolders, and the searched folder otherwise. Grouping
     * follows the same rules as setReadState, with the group's own folder passed in each call.
     */
    private static void handleUploadMails(SearchMailsForm smf)
    {
        int[] selectedRows = smf.jTableMails.getSelectedRows();

        if (selectedRows.length == 0)
        {
            return;
        }

        MailFolder folderToUploadFrom;

        // Root or subfolder searches can return mails from any folder, so the first row's mail
        // decides the folder for the cases that are not grouped.
        if (smf.folderToSearch.isRoot() || smf.jCheckBoxIncludeSubFolders.isSelected())
        {
            folderToUploadFrom = Mail.getParentFolder(GeneralHelper.getMail(selectedRows[0], smf.jTableMails));
        }
        else
        {
            folderToUploadFrom = smf.folderToSearch;
        }

        if (smf.jCheckBoxIncludeSubFolders.isSelected() && (selectedRows.length != 1))
        {
            HashMap<MailFolder, ArrayList<Integer>> selectedMails = evaluateSelectedMails(smf);

            if (selectedMails.size() == 1)
            {
                GeneralHelper.uploadMails(folderToUploadFrom, selectedRows, smf.jTableMails, smf.currentSession);
            }
            else
            {
                // Iterating entries rather than values supplies each group's own folder as the
                // upload source.
                for (Map.Entry<MailFolder, ArrayList<Integer>> entry : selectedMails.entrySet())
                {
                    ArrayList<Integer> selectedFolderRows = entry.getValue();
                    selectedRows = new int[selectedFolderRows.size()];

                    for (int i = 0; i < selectedFolderRows.size(); i++)
                    {
                        selectedRows[i] = selectedFolderRows.get(i);
                    }

                    GeneralHelper.uploadMails(entry.getKey(), selectedRows, smf.jTableMails, smf.currentSession);
                }
            }
        }
        else
        {
            GeneralHelper.uploadMails(folderToUploadFrom, selectedRows, smf.jTableMails, smf.currentSession);
        }
    }

    private void jMenuItemUploadActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jMenuItemUploadActionPerformed
    {//GEN-HEADEREND:event_jMenuItemUploadActionPerformed
        handleUploadMails(this);
    }//GEN-LAST:event_jMenuItemUploadActionPerformed

    private void jTextFieldFilenamesKeyReleased(java.awt.event.KeyEvent evt)//GEN-FIRST:event_jTextFieldFilenamesKeyReleased
    {//GEN-HEADEREND:event_jTextFieldFilenamesKeyReleased
        if (evt.getKeyCode() == KeyEvent.VK_ENTER)
        {
            conductSearch(this);
        }
    }//GEN-LAST:event_jTextFieldFilenamesKeyReleased

    private void jMenuItemShowMailSourceHeaderActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jMenuItemShowMailSourceHeaderActionPerformed
    {//GEN-HEADEREND:event_jMenuItemShowMailSourceHeaderActionPerformed
        GeneralHelper.showMailSourceHeader(this, this.currentlySelectedMail, this.currentSession);
    }//GEN-LAST:event_jMenuItemShowMailSourceHeaderActionPerformed

    /**
     * Moves the selected mails to folderToMoveTo in toSession and, when anything moved, removes
     * the selected rows and restores a one-row selection at the old lead index.
     * setSenderAddressesToWhitelist is passed through unchanged to every move call.
     */
    public static void handleMoveMails(MailFolder folderToMoveTo, Session toSession, Boolean setSenderAddressesToWhitelist, SearchMailsForm smf)
    {
        int[] selectedRows = smf.jTableMails.getSelectedRows();

        if (selectedRows.length == 0)
        {
            return;
        }

        MailFolder folderToMoveFrom;

        // As for upload, the first selected mail's folder is the source when the search spans the
        // root or subfolders.
        if (smf.folderToSearch.isRoot() || smf.jCheckBoxIncludeSubFolders.isSelected())
        {
            folderToMoveFrom = Mail.getParentFolder(GeneralHelper.getMail(selectedRows[0], smf.jTableMails));
        }
        else
        {
            folderToMoveFrom = smf.folderToSearch;
        }

        boolean moved = false;

        if (smf.jCheckBoxIncludeSubFolders.isSelected() && (selectedRows.length != 1))
        {
            HashMap<MailFolder, ArrayList<Integer>> selectedMails = evaluateSelectedMails(smf);

            // The single-group shortcut also requires a source other than the destination; if both
            // are the same, control falls to the loop, which then skips that group.
            if ((selectedMails.size() == 1) && (folderToMoveFrom != folderToMoveTo))
            {
                moved = GeneralHelper.moveMails(folderToMoveFrom, folderToMoveTo, setSenderAddressesToWhitelist, selectedRows, smf.jTableMails, smf.currentSession, toSession);
            }
            else
            {
                for (Map.Entry<MailFolder, ArrayList<Integer>> entry : selectedMails.entrySet())
                {
                    MailFolder parentFolder = entry.getKey();

                    // Mails already in the destination folder are left out, so moving folders A
                    // and B into B sends only A's rows.
                    if (parentFolder == folderToMoveTo)
                    {
                        continue;
                    }

                    ArrayList<Integer> selectedFolderRows = entry.getValue();
                    selectedRows = new int[selectedFolderRows.size()];

                    for (int i = 0; i < selectedFolderRows.size(); i++)
                    {
                        selectedRows[i] = selectedFolderRows.get(i);
                    }

                    // The call sits left of || so it runs for every group even after an earlier
                    // group has already set moved to true.
                    moved = GeneralHelper.moveMails(parentFolder, folderToMoveTo, setSenderAddressesToWhitelist, selectedRows, smf.jTableMails, smf.currentSession, toSession) || moved;
                }
            }
        }
        else
        {
            moved = GeneralHelper.moveMails(folderToMoveFrom, folderToMoveTo, setSenderAddressesToWhitelist, selectedRows, smf.jTableMails, smf.currentSession, toSession);
        }

        // If no call reported a move, the table and selection stay exactly as they were.
        if (!moved)
        {
            return;
        }

        // Removes the rows that are still selected and recounts, so the helper's result must match
        // what the selection still holds.
        updateMailListAndNumberOfMailsText(smf);
        ListSelectionModel selectionModel = smf.jTableMails.getSelectionModel();
        int selectedRowIndex = selectionModel.getLeadSelectionIndex();
        // The old lead index now points at whichever row moved into that position, so the
        // selection lands on the next mail; handleSelectedMailChanged then picks it up.
        selectionModel.setSelectionInterval(selectedRowIndex, selectedRowIndex);
        selectionModel.setLeadSelectionIndex(selectedRowIndex);
        handleSelectedMailChanged(smf);
    }

    /**
     * Copies the selected mails to folderToCopyTo in toSessions, grouping by parent folder just as
     * handleMoveMails does, but without skipping a group whose folder is the destination. The
     * table rows are left in place afterwards, since the originals remain.
     */
    public static void handleCopyMails(MailFolder folderToCopyTo, Session toSessions, SearchMailsForm smf)
    {
        int[] selectedRows = smf.jTableMails.getSelectedRows();

        if (selectedRows.length == 0)
        {
            return;
        }

        MailFolder folderToCopyFrom;

        if (smf.folderToSearch.isRoot() || smf.jCheckBoxIncludeSubFolders.isSelected())
        {
            folderToCopyFrom = Mail.getParentFolder(GeneralHelper.getMail(selectedRows[0], smf.jTableMails));
        }
        else
        {
            folderToCopyFrom = smf.folderToSearch;
        }

        boolean sourceFolderEqualsDestinationFolder = (folderToCopyFrom == folderToCopyTo);
        boolean copied = false;

        if (smf.jCheckBoxIncludeSubFolders.isSelected() && (selectedRows.length != 1))
        {
            HashMap<MailFolder, ArrayList<Integer>> selectedMails = evaluateSelectedMails(smf);

            if (selectedMails.size() == 1)
            {
                copied = GeneralHelper.copyMails(folderToCopyFrom, folderToCopyTo, selectedRows, smf.jTableMails, smf.currentSession, toSessions);
            }
            else
            {
                for (Map.Entry<MailFolder, ArrayList<Integer>> entry : selectedMails.entrySet())
                {
                    MailFolder parentFolder = entry.getKey();
                    ArrayList<Integer> selectedFolderRows = entry.getValue();
                    selectedRows = new int[selectedFolderRows.size()];

                    for (int i = 0; i < selectedFolderRows.size(); i++)
                    {
                        selectedRows[i] = selectedFolderRows.get(i);
                    }

                    sourceFolderEqualsDestinationFolder = sourceFolderEqualsDestinationFolder || (parentFolder == folderToCopyTo);
                    // As in the move handler, the copy call comes first so that it runs for every
                    // group.
                    copied = GeneralHelper.copyMails(parentFolder, folderToCopyTo, selectedRows, smf.jTableMails, smf.currentSession, toSessions) || copied;
                }
            }
        }
        else
        {
            copied = GeneralHelper.copyMails(folderToCopyFrom, folderToCopyTo, selectedRows, smf.jTableMails, smf.currentSession, toSessions);
        }
    }

    /**
     * Deletes the selected mails, grouped by folder when subfolders are included and several rows
     * are selected, then removes the rows still selected and resets the selection to the old lead
     * index.
     */
    private static void handleDeleteMails(SearchMailsForm smf)
    {
        int[] selectedRows = smf.jTableMails.getSelectedRows();

        if (selectedRows.length == 0)
        {
            return;
        }

        if (smf.jCheckBoxIncludeSubFolders.isSelected() && (selectedRows.length != 1))
        {
            HashMap<MailFolder, ArrayList<Integer>> selectedMails = evaluateSelectedMails(smf);

            if (selectedMails.size() == 1)
            {
                GeneralHelper.handleDeleteMails(selectedRows, smf.jTableMails, smf.currentSession);
            }
            else
            {
                // After each delete the selection is grouped again from scratch, so the loop runs
                // until evaluateSelectedMails returns an empty map, that is, until no row is
                // selected.
                while (!selectedMails.isEmpty())
                {
                    // Takes any one group from the map; with a HashMap, the order of folders
                    // across passes is not fixed.
                    ArrayList<Integer> selectedFolderRows = selectedMails.values().iterator().next();
                    selectedRows = new int[selectedFolderRows.size()];

                    for (int i = 0; i < selectedFolderRows.size(); i++)
                    {
                        selectedRows[i] = selectedFolderRows.get(i);
                    }

                    GeneralHelper.handleDeleteMails(selectedRows, smf.jTableMails, smf.currentSession);
                    selectedMails = evaluateSelectedMails(smf);
                }
            }
        }
        else
        {
            GeneralHelper.handleDeleteMails(selectedRows, smf.jTableMails, smf.currentSession);
        }

        // Removes from the model whatever rows are still selected at this point and updates the
        // counter.
        updateMailListAndNumberOfMailsText(smf);
        ListSelectionModel selectionModel = smf.jTableMails.getSelectionModel();
        int selectedRowIndex = selectionModel.getLeadSelectionIndex();
        selectionModel.setSelectionInterval(selectedRowIndex, selectedRowIndex);
        selectionModel.setLeadSelectionIndex(selectedRowIndex);
        handleSelectedMailChanged(smf);
    }

    /**
     * Removes every selected row from the model and recounts; callers use it after moving or
     * deleting mails.
     */
    public static void updateMailListAndNumberOfMailsText(SearchMailsForm smf)
    {
        DefaultTableModel dtm = (DefaultTableModel)smf.jTableMails.getModel();
        int[] selectedRows = smf.jTableMails.getSelectedRows();

        // Goes from the last selected view row down to the first so that each removal leaves the
        // lower indices valid. With view rows 1 and 3 selected, row 3 goes first and row 1 is
        // still at 1; removing 1 first would shift the old row 3 to 2.
        for (int i = selectedRows.length - 1; i >= 0; i--)
        {
            // View indices are converted to model indices one at a time, because the sorter can
            // make them differ.
            dtm.removeRow(smf.jTableMails.convertRowIndexToModel(selectedRows[i]));
        }

        updateNumberOfMailsText(smf);
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton jButtonChangeFolderToSearch;
    /**
     * Stays disabled until checkSearchCriteriasSpecified finds at least one criterion.
     */
    private javax.swing.JButton jButtonStartSearch;
    private javax.swing.JCheckBox jCheckBoxHasAttachements;
    /**
     * Read by conductSearch and by every multi-row action to decide whether the selection must be
     * grouped by folder.
     */
    private javax.swing.JCheckBox jCheckBoxIncludeSubFolders;
    private javax.swing.JCheckBox jCheckBoxMailDateAfter;
    private javax.swing.JCheckBox jCheckBoxMailDateBefore;
    private javax.swing.JLabel jLabelFilenames;
    /**
     * Shows the searched folder; setFolderLabel sets its font weight and icon.
     */
    private javax.swing.JLabel jLabelFolderContent;
    private javax.swing.JLabel jLabelFolderLabel;
    private javax.swing.JLabel jLabelFrom;
    private javax.swing.JLabel jLabelMessageBody;
    private javax.swing.JLabel jLabelSession;
    private javax.swing.JLabel jLabelSubject;
    private javax.swing.JLabel jLabelTo;
    private javax.swing.JMenuItem jMenuItemCopyToFolderPopup;
    private javax.swing.JMenuItem jMenuItemDeleteMails;
    private javax.swing.JMenuItem jMenuItemForward;
    private javax.swing.JMenuItem jMenuItemForwardAsAttachment;
    private javax.swing.JMenuItem jMenuItemMarkAsReadPopup;
    private javax.swing.JMenuItem jMenuItemMarkAsUnreadPopup;
    private javax.swing.JMenuItem jMenuItemMoveToFolderPopup;
    private javax.swing.JMenuItem jMenuItemOpenMail;
    private javax.swing.JMenuItem jMenuItemReply;
    private javax.swing.JMenuItem jMenuItemReplyAll;
    private javax.swing.JMenuItem jMenuItemSaveLocally;
    private javax.swing.JMenuItem jMenuItemShowMailSourceComplete;
    private javax.swing.JMenuItem jMenuItemShowMailSourceHeader;
    private javax.swing.JMenuItem jMenuItemUpload;
    private javax.swing.JMenu jMenuShowMailSource;
    private javax.swing.JPanel jPanelFolders;
    private javax.swing.JPanel jPanelLeftSide;
    private javax.swing.JPanel jPanelStatusbar;
    private javax.swing.JPopupMenu jPopupMenuMails;
    private javax.swing.JScrollPane jScrollPaneMails;
    private javax.swing.JSeparator jSeparator1;
    private javax.swing.JPopupMenu.Separator jSeparator10;
    private javax.swing.JPopupMenu.Separator jSeparator11;
    private javax.swing.JPopupMenu.Separator jSeparator14;
    private javax.swing.JPopupMenu.Separator jSeparator15;
    private javax.swing.JPopupMenu.Separator jSeparator2;
    /**
     * Its value is a java.util.Date, which conductSearch casts when the after date is ticked.
     */
    private javax.swing.JSpinner jSpinnerMailDateAfter;
    private javax.swing.JSpinner jSpinnerMailDateBefore;
    private javax.swing.JSplitPane jSplitPane;
    /**
     * Sorted and multi-select; its view indices feed getMail and the bulk actions, and conversion
     * to the model happens only when rows are removed.
     */
    private javax.swing.JTable jTableMails;
    private javax.swing.JTextField jTextFieldFilenames;
    private javax.swing.JTextField jTextFieldFrom;
    private javax.swing.JTextField jTextFieldMessageBody;
    /**
     * Status bar text written only by updateNumberOfMailsText; not editable by the user.
     */
    private javax.swing.JTextField jTextFieldObjectsCount;
    private javax.swing.JTextField jTextFieldSession;
    private javax.swing.JTextField jTextFieldSubject;
    private javax.swing.JTextField jTextFieldTo;
    // End of variables declaration//GEN-END:variables
}
