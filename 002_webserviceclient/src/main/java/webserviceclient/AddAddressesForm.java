/*
 * Lets the user pick mail recipients from the own address book and from a public address book,
 * collecting them in three string lists (To, CC, BCC) that are handed to the owning
 * CreateMailForm. construct builds the dialog and fills both trees, and links tree selection to
 * handleSelectedNodeChanged, which refills the shared address table for the selected node.
 * Buttons, or a double-click on the table, copy the selected rows, or the selected own group, into
 * one of the three list models. A Delete key or a double-click in a list removes entries. OK hands
 * the lists to CreateMailForm.addAddresses and clears them, Cancel only clears them, and both hide
 * the dialog rather than dispose of it, so the same instance and its loaded data are reused. Tree,
 * table and layout handling are mostly delegated to static helpers of AddressBookForm.
 */
package webserviceclient;

import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.util.HashMap;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.table.DefaultTableModel;
import javax.swing.tree.DefaultTreeModel;

/**
 * Picks the recipients (To, CC, BCC) of a CreateMailForm from the address book.
 */
public class AddAddressesForm extends javax.swing.JDialog {

    /**
     * Session used for the UI texts, for loading the public address data and for storing the table
     * and divider layout.
     */
    private Session currentSession;
    /**
     * Receives the chosen recipients on OK, is the dialog's owner frame, and is passed on to
     * EditAddressDataForm.
     */
    private CreateMailForm createMailForm;
    /**
     * Only entries of this book can be edited (see handleEditContact), and new contacts are added
     * to its groups.
     */
    private AddressBook ownBook;
    /**
     * Root of the public tree; it is created empty in construct and filled only when it is first
     * selected.
     */
    private AddressBook allPublicBook;
    /**
     * Guards the one-time load of the public data; it is never reset, so later selections reuse
     * what was fetched.
     */
    private boolean publicBookLoaded = false;
    /**
     * One table model serves both trees; fillAddressTable replaces its rows on every selection
     * change.
     */
    private DefaultTableModel addressTableModel = AddressBookForm.createAddressTableModel();
    /**
     * The three models hold recipient strings; contains checks keep each string unique within one
     * list, but the same string may appear in several lists.
     */
    private DefaultListModel listModelTo = new DefaultListModel();
    private DefaultListModel listModelCC = new DefaultListModel();
    private DefaultListModel listModelBCC = new DefaultListModel();
    /**
     * Reused buffer; it is reset to length 0 before each assembleRecipient call so that earlier
     * recipients do not leak into the next one.
     */
    private FBMSStringBuilder sb = FBMSStringBuilder.construct(150);

    /**
     * Non-modal, so the mail form stays usable; instances come only from construct, which must
     * call initComponents before any component field is used.
     */
    private AddAddressesForm(java.awt.Frame parent) {
        super(parent, false);
    }

    /**
     * Order matters: initComponents assigns all component fields, the trees are filled before the
     * selection listeners are added, and selecting row 0 comes last so that the listener fills the
     * table.
     */
    public static AddAddressesForm construct(Session currentSession, CreateMailForm createMailForm) {
        final AddAddressesForm aaf = new AddAddressesForm(createMailForm);
        aaf.initComponents();
        aaf.currentSession = currentSession;
        aaf.createMailForm = createMailForm;
        // Row height follows the font size plus 6 pixels, e.g. a font size of 12 gives rows 18
        // pixels high.
        aaf.jTableAddresses.setRowHeight(GeneralHelper.currentGUIFontSize + 6);

        Rectangle maxWindowSize = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        // For maximum bounds of 1920x1040 the dialog becomes 1770x940 and is centred at (960-885,
        // 520-470) = (75, 50); the unsigned shift halves the non-negative sizes.
        aaf.setSize(maxWindowSize.width - 150, maxWindowSize.height - 100);
        aaf.setPreferredSize(aaf.getSize());
        int x = (maxWindowSize.width >>> 1) - (aaf.getWidth() >>> 1);
        int y = (maxWindowSize.height >>> 1) - (aaf.getHeight() >>> 1);
        aaf.setLocation(x, y);
        aaf.setIconImage(GeneralHelper.fbmsSmallAppIconImage);

        HashMap<Integer, String> idTextMapping = Session.getIDTextMapping(currentSession);

        aaf.ownBook = AddressBookForm.getLoadedOwnBook(currentSession);

        String allPublicLabel = GeneralHelper.getTextInLanguage(idTextMapping, 1322, null);
        // Only the empty root is created here; its contents are fetched in
        // handleSelectedNodeChanged.
        aaf.allPublicBook = AddressBook.construct(allPublicLabel);

        AddressBookForm.showInTree(aaf.ownBook, aaf.jTreeOwnBook);
        AddressBookForm.showInTree(aaf.allPublicBook, aaf.jTreePublicBooks);

        aaf.jListTo.setModel(aaf.listModelTo);
        aaf.jListCC.setModel(aaf.listModelCC);
        aaf.jListBCC.setModel(aaf.listModelBCC);

        AddressBookForm.initAddressTable(aaf.jTableAddresses, aaf.addressTableModel);
        // Replaces the fixed default texts set in initComponents with texts from the session's
        // mapping.
        setLanguage(aaf);

        // Any Throwable while restoring the stored widths and sort order is swallowed, and the
        // table keeps its default layout.
        try {
            GeneralHelper.setColumnWidthsAndSortedColumn(Session.getColumnWidthsAddAddressesTable(currentSession), Session.getAscendingOrderAddAddressesTable(currentSession), Session.getSortedColumnAddAddressesTable(currentSession), aaf.jTableAddresses);
        } catch (Throwable ex) {
        }

        // Both trees share one callback, so a selection in either tree refreshes the same table.
        AddressBookForm.addTreeSelectionListeners(aaf.jTreeOwnBook, aaf.jTreePublicBooks, () -> handleSelectedNodeChanged(aaf));
        // Registers listeners that write later column and sort changes back into the session.
        AddressBookForm.saveSortedColumnAndColumnWidths(aaf.jTableAddresses, Session::setSortedColumnAddAddressesTable, Session::setColumnWidthAddAddressesTable, currentSession);
        AddressBookForm.restoreAndSaveDividerLocation(aaf.jSplitPane, Session.getJSplitPaneAddAddressFormDividerLocation(currentSession), Session::setJSplitPaneAddAddressFormDividerLocation, currentSession);

        // Selecting the first row of the own tree fires the listener, so the table opens showing
        // the own book's data.
        aaf.jTreeOwnBook.setSelectionRow(0);

        return aaf;
    }

    /**
     * empties the lists of the chosen recipients
     */
    public static void clearLists(AddAddressesForm aaf) {
        // Runs after both OK and Cancel, so reopening the dialog starts with empty lists.
        aaf.listModelTo.removeAllElements();
        aaf.listModelCC.removeAllElements();
        aaf.listModelBCC.removeAllElements();
    }

    /**
     * reloads the own address book from the server and shows the formerly selected book or group again
     * (called by EditAddressDataForm after an entry was saved)
     */
    public static void reloadOwnAddressBookOrGroup(AddAddressesForm aaf) {
        // Passes the same callback as construct, so the table is refilled from the reloaded book.
        AddressBookForm.reloadOwnAddressBookOrGroup(aaf.ownBook, aaf.jTreeOwnBook, aaf.jTreePublicBooks, aaf.currentSession, () -> handleSelectedNodeChanged(aaf));
    }

    /**
     * Texts are looked up by numeric ID; the title also includes the session's toString.
     */
    private static void setLanguage(AddAddressesForm aaf) {
        HashMap<Integer, String> idTextMapping = Session.getIDTextMapping(aaf.currentSession);

        aaf.setTitle(GeneralHelper.getTextInLanguage(idTextMapping, 1327, null) + " - " + aaf.currentSession.toString() + " - WebServiceClient - FB Software");
        aaf.jButtonTo.setText(GeneralHelper.getTextInLanguage(idTextMapping, 247, null));
        aaf.jButtonCC.setText(GeneralHelper.getTextInLanguage(idTextMapping, 318, null));
        aaf.jButtonBCC.setText(GeneralHelper.getTextInLanguage(idTextMapping, 319, null));
        aaf.jButtonNewContact.setText(GeneralHelper.getTextInLanguage(idTextMapping, 245, null));
        aaf.jMenuItemEdit.setText(GeneralHelper.getTextInLanguage(idTextMapping, 673, null));
        aaf.jMenuItemSelectAll.setText(GeneralHelper.getTextInLanguage(idTextMapping, 337, null));
        aaf.jButtonOK.setText(GeneralHelper.getTextInLanguage(idTextMapping, 108, null));
        aaf.jButtonCancel.setText(GeneralHelper.getTextInLanguage(idTextMapping, 157, null));

        AddressBookForm.setAddressTableHeader(aaf.jTableAddresses, idTextMapping);
    }

    /**
     * getSelectedNode looks at both trees; if nothing is selected, the table is emptied and the
     * button state is left unchanged.
     */
    private static void handleSelectedNodeChanged(AddAddressesForm aaf) {
        Object node = AddressBookForm.getSelectedNode(aaf.jTreeOwnBook, aaf.jTreePublicBooks);

        if (node == null) {
            AddressBookForm.fillAddressTable(null, aaf.addressTableModel);
            return;
        }

        // the public address data is loaded when it is shown for the first time
        if (node == aaf.allPublicBook && !aaf.publicBookLoaded) {
            // The data is fetched into the existing root node, so nodeStructureChanged is needed
            // to make the tree model show the new children.
            GeneralHelper.getPublicAddressData(aaf.allPublicBook, aaf.currentSession);
            aaf.publicBookLoaded = true;
            ((DefaultTreeModel) aaf.jTreePublicBooks.getModel()).nodeStructureChanged(aaf.allPublicBook);
            aaf.jTreePublicBooks.setSelectionRow(0);
        }

        // New contact is enabled only while the own tree has a selection, which matches the guard
        // in handleNewContact.
        aaf.jButtonNewContact.setEnabled(aaf.jTreeOwnBook.getSelectionCount() > 0);
        AddressBookForm.fillAddressTable(AddressBookForm.getAddressDataOfNode(node), aaf.addressTableModel);
    }

    /**
     * adds the selected addresses (or, if no address is selected, the selected group) to the list
     */
    private static void addSelectedAddresses(DefaultListModel listModel, AddAddressesForm aaf) {
        // With no table rows selected, it falls back to the own tree's node and adds it only if it
        // is an AddressGroup, by its toString name; nodes of the public tree are never added this
        // way.
        int[] selectedRows = aaf.jTableAddresses.getSelectedRows();

        if (selectedRows.length == 0) {
            Object node = aaf.jTreeOwnBook.getLastSelectedPathComponent();

            if (node instanceof AddressGroup && !listModel.contains(node.toString())) {
                listModel.addElement(node.toString());
            }

            return;
        }

        // Each selected row is turned into AddressData; rows without data are skipped, and a
        // recipient already present in the list (by string equality) is not added again.
        for (int i = 0; i < selectedRows.length; i++) {
            AddressData data = GeneralHelper.getAddressData(selectedRows[i], aaf.jTableAddresses);

            if (data == null) {
                continue;
            }

            aaf.sb.setLength(0);
            String recipient = GeneralHelper.assembleRecipient(data, aaf.sb);

            if (!listModel.contains(recipient)) {
                listModel.addElement(recipient);
            }
        }
    }

    /**
     * Casts to DefaultListModel, so it relies on the lists having the models set in construct.
     */
    private static void removeSelectedListEntries(JList jList) {
        DefaultListModel listModel = (DefaultListModel) jList.getModel();
        int[] selectedIndices = jList.getSelectedIndices();

        // Removes from the back: for selected indices [1, 3], removing 1 first would shift the old
        // entry 3 to index 2, and remove(3) would then hit the wrong entry or fail; removing 3 and
        // then 1 keeps every index valid.
        for (int i = selectedIndices.length - 1; i >= 0; i--) {
            listModel.remove(selectedIndices[i]);
        }
    }

    private static void handleNewContact(AddAddressesForm aaf) {
        if (aaf.jTreeOwnBook.getSelectionCount() == 0) {
            return;
        }

        // New contacts always go into the group selected in the own tree, never into the public
        // tree.
        AddressGroup group = AddressBookForm.getSelectedGroup(aaf.jTreeOwnBook);

        // Passes -1 instead of a row index, unlike handleEditContact, which passes the lead
        // selection row.
        EditAddressDataForm.construct(-1, aaf.jTableAddresses, aaf.ownBook, group, aaf.currentSession, aaf, aaf.createMailForm).setVisible(true);
    }

    private static void handleEditContact(AddAddressesForm aaf) {
        // The lead selection index is the row last clicked or focused; rows without data, and
        // entries not in the own book, end the method below.
        int rowIndex = aaf.jTableAddresses.getSelectionModel().getLeadSelectionIndex();
        AddressData data = GeneralHelper.getAddressData(rowIndex, aaf.jTableAddresses);

        // only the own address data can be edited
        if (data == null || !AddressBook.contains(data, aaf.ownBook)) {
            return;
        }

        AddressGroup group = AddressBookForm.getSelectedGroup(aaf.jTreeOwnBook);

        EditAddressDataForm.construct(rowIndex, aaf.jTableAddresses, aaf.ownBook, group, aaf.currentSession, aaf, aaf.createMailForm).setVisible(true);
    }

    private static void handleOK(AddAddressesForm aaf) {
        // addAddresses receives live enumerations of the models and must use them before
        // clearLists empties those models, so this order must stay.
        CreateMailForm.addAddresses(aaf.listModelTo.elements(), aaf.listModelCC.elements(), aaf.listModelBCC.elements(), aaf.createMailForm);
        clearLists(aaf);
        // Hidden, not disposed: the instance keeps its trees, its loaded public book and its
        // layout listeners for the next use.
        aaf.setVisible(false);
    }

    /**
     * Builds the component tree with fixed default texts; setLanguage later overwrites the visible
     * texts.
     */
    private void initComponents() {

        jPopupMenuAddresses = new javax.swing.JPopupMenu();
        jMenuItemEdit = new javax.swing.JMenuItem();
        jMenuItemSelectAll = new javax.swing.JMenuItem();
        jSplitPane = new javax.swing.JSplitPane();
        jPanelTrees = new javax.swing.JPanel();
        jScrollPaneOwnBook = new javax.swing.JScrollPane();
        jTreeOwnBook = new javax.swing.JTree();
        jScrollPanePublicBooks = new javax.swing.JScrollPane();
        jTreePublicBooks = new javax.swing.JTree();
        jPanelAddresses = new javax.swing.JPanel();
        jScrollPaneAddresses = new javax.swing.JScrollPane();
        jTableAddresses = new javax.swing.JTable();
        jPanelRecipients = new javax.swing.JPanel();
        jButtonTo = new javax.swing.JButton();
        jScrollPaneTo = new javax.swing.JScrollPane();
        jListTo = new javax.swing.JList();
        jButtonCC = new javax.swing.JButton();
        jScrollPaneCC = new javax.swing.JScrollPane();
        jListCC = new javax.swing.JList();
        jButtonBCC = new javax.swing.JButton();
        jScrollPaneBCC = new javax.swing.JScrollPane();
        jListBCC = new javax.swing.JList();
        jPanelButtons = new javax.swing.JPanel();
        jButtonNewContact = new javax.swing.JButton();
        jButtonOK = new javax.swing.JButton();
        jButtonCancel = new javax.swing.JButton();

        jMenuItemEdit.setText("Kontakt bearbeiten");
        jMenuItemEdit.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                handleEditContact(AddAddressesForm.this);
            }
        });
        jPopupMenuAddresses.add(jMenuItemEdit);

        jMenuItemSelectAll.setText("Alles auswählen");
        jMenuItemSelectAll.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jTableAddresses.selectAll();
            }
        });
        jPopupMenuAddresses.add(jMenuItemSelectAll);

        // Closing by the window frame only hides the dialog and keeps the list contents, whereas
        // the Cancel button clears them first.
        setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);
        setTitle("Empfänger hinzufügen - WebServiceClient - FB Software");

        jPanelTrees.setLayout(new java.awt.GridLayout(2, 1, 0, 5));

        jScrollPaneOwnBook.setViewportView(jTreeOwnBook);
        jPanelTrees.add(jScrollPaneOwnBook);

        jScrollPanePublicBooks.setViewportView(jTreePublicBooks);
        jPanelTrees.add(jScrollPanePublicBooks);

        jSplitPane.setLeftComponent(jPanelTrees);

        jPanelAddresses.setLayout(new java.awt.BorderLayout(5, 0));

        // With auto-resize off, the restored column widths stay as set and the scroll pane scrolls
        // horizontally when they are wider than the view.
        jTableAddresses.setAutoResizeMode(javax.swing.JTable.AUTO_RESIZE_OFF);
        jTableAddresses.setComponentPopupMenu(jPopupMenuAddresses);
        // A double-click adds the selected addresses to the To list only; CC and BCC need their
        // buttons.
        jTableAddresses.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                if (evt.getClickCount() > 1) {
                    addSelectedAddresses(listModelTo, AddAddressesForm.this);
                }
            }
        });
        jScrollPaneAddresses.setViewportView(jTableAddresses);

        jPanelAddresses.add(jScrollPaneAddresses, java.awt.BorderLayout.CENTER);

        jPanelRecipients.setPreferredSize(new java.awt.Dimension(300, 400));
        jPanelRecipients.setLayout(new java.awt.GridBagLayout());

        // Parallel arrays with index 0 = To, 1 = CC, 2 = BCC; they must keep the same length and
        // order, because the loop binds each button and list to the model at the same index.
        javax.swing.JButton[] buttons = new javax.swing.JButton[] {jButtonTo, jButtonCC, jButtonBCC};
        final javax.swing.JList[] lists = new javax.swing.JList[] {jListTo, jListCC, jListBCC};
        javax.swing.JScrollPane[] scrollPanes = new javax.swing.JScrollPane[] {jScrollPaneTo, jScrollPaneCC, jScrollPaneBCC};
        final DefaultListModel[] listModels = new DefaultListModel[] {listModelTo, listModelCC, listModelBCC};
        String[] buttonTexts = new String[] {"An:", "CC:", "BCC:"};

        for (int i = 0; i < buttons.length; i++) {
            // Each listener captures its own final copy of the index; the loop variable itself
            // changes and cannot be captured.
            final int index = i;

            buttons[i].setText(buttonTexts[i]);
            buttons[i].addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    addSelectedAddresses(listModels[index], AddAddressesForm.this);
                }
            });

            // Buttons go in column 0, anchored to the top of their row; their lists go in column 1
            // of the same row.
            java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = i;
            gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTH;
            gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
            gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
            jPanelRecipients.add(buttons[i], gridBagConstraints);

            // Releasing Delete removes the selected entries of this list.
            lists[i].addKeyListener(new java.awt.event.KeyAdapter() {
                public void keyReleased(java.awt.event.KeyEvent evt) {
                    if (evt.getKeyCode() == java.awt.event.KeyEvent.VK_DELETE) {
                        removeSelectedListEntries(lists[index]);
                    }
                }
            });
            lists[i].addMouseListener(new java.awt.event.MouseAdapter() {
                public void mouseClicked(java.awt.event.MouseEvent evt) {
                    if (evt.getClickCount() > 1) {
                        removeSelectedListEntries(lists[index]);
                    }
                }
            });
            scrollPanes[i].setViewportView(lists[i]);

            gridBagConstraints = new java.awt.GridBagConstraints();
            gridBagConstraints.gridx = 1;
            gridBagConstraints.gridy = i;
            gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
            // Equal weights make the three lists share the extra width and height evenly.
            gridBagConstraints.weightx = 1.0;
            gridBagConstraints.weighty = 1.0;
            gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
            jPanelRecipients.add(scrollPanes[i], gridBagConstraints);
        }

        // The recipients panel sits to the right of the address table, with a preferred size of
        // 300x400.
        jPanelAddresses.add(jPanelRecipients, java.awt.BorderLayout.LINE_END);

        jSplitPane.setRightComponent(jPanelAddresses);

        getContentPane().add(jSplitPane, java.awt.BorderLayout.CENTER);

        jButtonNewContact.setText("Neuer Kontakt");
        jButtonNewContact.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                handleNewContact(AddAddressesForm.this);
            }
        });
        jPanelButtons.add(jButtonNewContact);

        jButtonOK.setText("OK");
        jButtonOK.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                handleOK(AddAddressesForm.this);
            }
        });
        jPanelButtons.add(jButtonOK);

        jButtonCancel.setText("Abbrechen");
        jButtonCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                // Clears before hiding, so nothing chosen here reaches the mail form.
                clearLists(AddAddressesForm.this);
                setVisible(false);
            }
        });
        jPanelButtons.add(jButtonCancel);

        getContentPane().add(jPanelButtons, java.awt.BorderLayout.PAGE_END);

        // Packs to the preferred sizes; construct then replaces this size with one derived from
        // the screen bounds.
        pack();
    }

    private javax.swing.JButton jButtonBCC;
    private javax.swing.JButton jButtonCC;
    private javax.swing.JButton jButtonCancel;
    private javax.swing.JButton jButtonNewContact;
    private javax.swing.JButton jButtonOK;
    private javax.swing.JButton jButtonTo;
    private javax.swing.JList jListBCC;
    private javax.swing.JList jListCC;
    private javax.swing.JList jListTo;
    private javax.swing.JMenuItem jMenuItemEdit;
    private javax.swing.JMenuItem jMenuItemSelectAll;
    private javax.swing.JPanel jPanelAddresses;
    private javax.swing.JPanel jPanelButtons;
    private javax.swing.JPanel jPanelRecipients;
    private javax.swing.JPanel jPanelTrees;
    private javax.swing.JPopupMenu jPopupMenuAddresses;
    private javax.swing.JScrollPane jScrollPaneAddresses;
    private javax.swing.JScrollPane jScrollPaneBCC;
    private javax.swing.JScrollPane jScrollPaneCC;
    private javax.swing.JScrollPane jScrollPaneOwnBook;
    private javax.swing.JScrollPane jScrollPanePublicBooks;
    private javax.swing.JScrollPane jScrollPaneTo;
    private javax.swing.JSplitPane jSplitPane;
    private javax.swing.JTable jTableAddresses;
    private javax.swing.JTree jTreeOwnBook;
    private javax.swing.JTree jTreePublicBooks;
}
