/*
 * Shows a session's own address book with its groups in one tree and all public address data in a
 * second tree, and lists the address data of the node selected in either tree in a sortable table.
 * construct builds the frame and wires the listeners, and then selects the own book; through the
 * selection listener that selection fills the table. The public data is fetched from the server
 * only when its node is first selected. Contact and group actions call GeneralHelper server
 * methods and, on success, reloadOwnAddressBookOrGroup, which refreshes the tree and restores the
 * selection. The package-private static helpers for the table, trees, sorting, column widths and
 * divider are shared with AddAddressesForm and CalendarForm, which keep their layout in the
 * Session through method references.
 */
package webserviceclient;

import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.io.File;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * The address book of the session (with its groups) and the public address data of all accounts.
 */
public class AddressBookForm extends javax.swing.JFrame {

    // the model column that holds the AddressData object itself (not shown, read by GeneralHelper.getAddressData)
    static final int addressDataColumn = 27;

    /**
     * Session whose address book, texts and stored table layout the form uses; set once in
     * construct.
     */
    private Session currentSession;
    /**
     * The mail table handed on to CreateMailForm when a new mail is written.
     */
    private JTable jTableMails;
    /**
     * The session's own book, and the lock held while it is reloaded; that is the same monitor
     * AddressBook's synchronized helpers use.
     */
    private AddressBook ownBook;
    /**
     * Root of the public tree; it stays empty until handleSelectedNodeChanged first loads it.
     */
    private AddressBook allPublicBook;
    /**
     * Set once the public data was fetched; the reload menu item resets it, so the next selection
     * of the public book fetches the data again.
     */
    private boolean publicBookLoaded = false;
    /**
     * Built by the field initializer, so it exists before construct calls initAddressTable; it
     * keeps all 28 columns, including the hidden AddressData column.
     */
    private DefaultTableModel addressTableModel = createAddressTableModel();

    /**
     * Order matters here: the trees and the table must be set up before the listeners are added,
     * and the listeners must be added before the first row is selected, since that selection is
     * what fills the table.
     */
    public static AddressBookForm construct(JTable jTableMails, Session currentSession) {
        final AddressBookForm abf = new AddressBookForm();
        abf.initComponents();
        abf.currentSession = currentSession;
        abf.jTableMails = jTableMails;
        // Rows are six pixels taller than the GUI font, e.g. a font size of 12 gives rows of 18
        // pixels.
        abf.jTableAddresses.setRowHeight(GeneralHelper.currentGUIFontSize + 6);

        Rectangle maxWindowSize = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        // Fills the usable screen less a margin of 100 by 50 pixels; the preferred size is fixed
        // to the same value.
        abf.setSize(maxWindowSize.width - 100, maxWindowSize.height - 50);
        abf.setPreferredSize(abf.getSize());
        // Centres the window: on 1920 by 1040 bounds the frame is 1820 by 990, so x = 960 - 910 =
        // 50 and y = 520 - 495 = 25; the unsigned shift halves the non-negative sizes.
        int x = (maxWindowSize.width >>> 1) - (abf.getWidth() >>> 1);
        int y = (maxWindowSize.height >>> 1) - (abf.getHeight() >>> 1);
        abf.setLocation(x, y);
        abf.setIconImage(GeneralHelper.fbmsSmallAppIconImage);

        HashMap<Integer, String> idTextMapping = Session.getIDTextMapping(currentSession);

        // own address book (with groups) and all public address data
        abf.ownBook = getLoadedOwnBook(currentSession);

        // The label of the public book comes from the session's text mapping, so it follows the
        // chosen language.
        String allPublicLabel = GeneralHelper.getTextInLanguage(idTextMapping, 1322, null);
        abf.allPublicBook = AddressBook.construct(allPublicLabel);

        // Each tree gets its own model with the book as root and allows single selection only.
        showInTree(abf.ownBook, abf.jTreeOwnBook);
        showInTree(abf.allPublicBook, abf.jTreePublicBooks);

        // The table gets its model, sorter and hidden column before setLanguage runs, because the
        // header texts are set on the view columns that exist by then.
        initAddressTable(abf.jTableAddresses, abf.addressTableModel);
        setLanguage(abf);

        // Applies the widths and sort state kept in the session; any exception here is ignored, so
        // the form still opens, with the model's defaults for whatever was not applied.
        try {
            GeneralHelper.setColumnWidthsAndSortedColumn(Session.getColumnWidthsAddressBookTable(currentSession), Session.getAscendingOrderAddressBookTable(currentSession), Session.getSortedColumnAddressBookTable(currentSession), abf.jTableAddresses);
        } catch (Throwable ex) {
        }

        // The listeners are added only now, so the setSelectionRow call below is the first
        // selection event and fills the table.
        addTreeSelectionListeners(abf.jTreeOwnBook, abf.jTreePublicBooks, () -> handleSelectedNodeChanged(abf));
        saveSortedColumnAndColumnWidths(abf.jTableAddresses, Session::setSortedColumnAddressBookTable, Session::setColumnWidthAddressBookTable, currentSession);
        // The stored divider location is set before its listener is attached, so restoring it does
        // not write it back.
        restoreAndSaveDividerLocation(abf.jSplitPane, Session.getJSplitPaneAddressBookFormDividerLocation(currentSession), Session::setJSplitPaneAddressBookFormDividerLocation, currentSession);

        // Selecting the own book fires the tree listener, which runs handleSelectedNodeChanged and
        // shows all own contacts.
        abf.jTreeOwnBook.setSelectionRow(0);

        return abf;
    }

    /**
     * reloads the own address book from the server and shows the formerly selected book or group again
     * (called by EditAddressDataForm after an entry was saved)
     */
    public static void reloadOwnAddressBookOrGroup(AddressBookForm abf) {
        // Passes the form's own handler, so after the reload the table and the button states are
        // rebuilt for whichever node is then selected.
        reloadOwnAddressBookOrGroup(abf.ownBook, abf.jTreeOwnBook, abf.jTreePublicBooks, abf.currentSession, () -> handleSelectedNodeChanged(abf));
    }

    /**
     * reloads the own address book shown in jTreeOwnBook, selects the formerly selected group (or the book) again
     * unless a public book is selected, and calls handleSelectedNodeChanged (also used by AddAddressesForm)
     */
    static void reloadOwnAddressBookOrGroup(AddressBook ownBook, JTree jTreeOwnBook, JTree jTreePublicBooks, Session currentSession, Runnable handleSelectedNodeChanged) {
        // The selected group is remembered by name, because after the reload it is looked up again
        // by name among the book's children rather than reused as the old node object.
        Object selectedNode = jTreeOwnBook.getLastSelectedPathComponent();
        String selectedGroupName = null;

        if (selectedNode instanceof AddressGroup) {
            selectedGroupName = selectedNode.toString();
        }

        // The reload runs while holding the book's monitor, so AddressBook's synchronized methods
        // called meanwhile wait until it is done. A failure is shown to the user, and the tree
        // model is still told afterwards that the book's children changed, so the tree shows the
        // reloaded groups.
        synchronized (ownBook) {
            try {
                GeneralHelper.reloadOwnAddressBook(ownBook, currentSession);
            } catch (Throwable ex) {
                GeneralHelper.showErrorMessage(currentSession, "reloadOwnAddressBook", ex);
            }
        }

        ((DefaultTreeModel) jTreeOwnBook.getModel()).nodeStructureChanged(ownBook);

        // While a public node is selected, the own tree stays unselected and only the table is
        // refreshed; otherwise the own selection is restored below.
        if (jTreePublicBooks.getSelectionCount() > 0) {
            handleSelectedNodeChanged.run();
            return;
        }

        // getGroup returns null for a null name, so a formerly selected book, an empty selection
        // or a group that no longer exists all lead to row 0, the book itself.
        AddressGroup group = getGroup(selectedGroupName, ownBook);

        if (group != null) {
            jTreeOwnBook.setSelectionPath(new TreePath(group.getPath()));
        } else {
            jTreeOwnBook.setSelectionRow(0);
        }

        // Called explicitly because restoring an unchanged selection, such as row 0 when the book
        // was already selected, need not fire a selection event, and the table must still show the
        // reloaded data.
        handleSelectedNodeChanged.run();
    }

    // ----------------------------------------------------------------------------------------------
    // address table (also used by AddAddressesForm)

    static DefaultTableModel createAddressTableModel() {
        // Twenty-eight columns in model order: public flag, image, first and last name, mail
        // address, the private address, phone, fax and website, birthday, mobile phone, company,
        // position, the same business fields, miscellaneous, account, and the AddressData object
        // at index 27. The German header texts are only defaults that setAddressTableHeader
        // replaces.
        return new DefaultTableModel(
                new Object[][] {

                },
                new String[] {
                    "Öffentlich", "Bild", "Vorname", "Nachname", "E-Mail-Adresse",
                    "Straße", "PLZ", "Ort", "Bundesland", "Land", "Telefon (privat)", "Fax", "Website", "Geburtstag",
                    "Telefon (mobil)", "Firma", "Position",
                    "Straße", "PLZ", "Ort", "Bundesland", "Land", "Telefon (geschäftlich)", "Fax", "Website",
                    "Sonstiges", "Konto", "AddressData"
                }) {

            // Column classes by model index, one per header; the JTable uses them to pick a
            // renderer, e.g. a check box for the Boolean public flag and an image for the Icon
            // column. They must stay in step with the header list and with the row order built in
            // fillAddressTable.
            Class[] types = new Class[] {
                Boolean.class, javax.swing.Icon.class, String.class, String.class, String.class,
                String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class, FBMSDateTime.class,
                String.class, String.class, String.class,
                String.class, String.class, String.class, String.class, String.class, String.class, String.class, String.class,
                String.class, String.class, AddressData.class
            };

            @Override
            public Class getColumnClass(int columnIndex) {
                return types[columnIndex];
            }

            // All cells are read only; contacts are edited in EditAddressDataForm instead.
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
    }

    static void initAddressTable(JTable jTableAddresses, DefaultTableModel dtm) {
        // Auto creation is switched off before the column is removed from the view, so a later
        // structure change of the model does not bring the column back; the object itself stays in
        // the model at index 27.
        jTableAddresses.setModel(dtm);
        jTableAddresses.setAutoCreateColumnsFromModel(false);
        // At this point view and model indexes still match, so view column 27 is the AddressData
        // column.
        jTableAddresses.removeColumn(jTableAddresses.getColumnModel().getColumn(addressDataColumn));
        // With a sorter installed, view row indexes can differ from model row indexes once the
        // user sorts.
        jTableAddresses.setRowSorter(new FBMSRowSorter(dtm));
    }

    /**
     * Header texts are chosen by model index, so they land on the right columns whatever order the
     * user has dragged the columns into.
     */
    static void setAddressTableHeader(JTable jTableAddresses, HashMap<Integer, String> idTextMapping) {
        String privateText = GeneralHelper.getTextInLanguage(idTextMapping, 690, null) + " ";
        String businessText = GeneralHelper.getTextInLanguage(idTextMapping, 691, null) + " ";
        // One text id per model column from 0 to 26; the AddressData column 27 has none, and the
        // modelIndex check below skips any column beyond the array. Private and business fields
        // share ids, e.g. 680 for both model columns 5 and 17.
        int[] ids = new int[] {420, 1308, 674, 675, 676, 680, 681, 682, 683, 684, 677, 686, 687, 11, 679, 692, 693, 680, 681, 682, 683, 684, 678, 686, 687, 362, 494};

        java.util.Enumeration<TableColumn> columns = jTableAddresses.getColumnModel().getColumns();

        while (columns.hasMoreElements()) {
            TableColumn column = columns.nextElement();
            int modelIndex = column.getModelIndex();

            if (modelIndex >= ids.length) {
                continue;
            }

            String text = getTextWithoutColon(GeneralHelper.getTextInLanguage(idTextMapping, ids[modelIndex], null));

            // The shared texts are told apart by a prefix followed by a space: model columns 5 to
            // 9, 11 and 12 get the private text, and 17 to 21, 23 and 24 get the business text.
            // The phone columns 10 and 22 have ids of their own and get no prefix.
            if ((modelIndex >= 5 && modelIndex <= 9) || modelIndex == 11 || modelIndex == 12) {
                text = privateText + text;
            } else if ((modelIndex >= 17 && modelIndex <= 21) || modelIndex == 23 || modelIndex == 24) {
                text = businessText + text;
            }

            column.setHeaderValue(text);
        }

        // Repaints the header so the new values show at once.
        jTableAddresses.getTableHeader().repaint();
    }

    /**
     * Trims the text and drops one trailing colon, e.g. " Street: " becomes "Street"; text without
     * a colon is returned trimmed.
     */
    private static String getTextWithoutColon(String text) {
        text = text.trim();

        if (text.endsWith(":")) {
            return text.substring(0, text.length() - 1);
        }

        return text;
    }

    /**
     * Rebuilds all rows; a null collection leaves the table empty.
     */
    static void fillAddressTable(Collection<AddressData> addressData, DefaultTableModel dtm) {
        dtm.setRowCount(0);

        if (addressData == null) {
            return;
        }

        // Rows are appended straight to the model's data vector, which fires no event per row; the
        // single fireTableDataChanged below then updates the table and its sorter once.
        Vector dataVector = dtm.getDataVector();

        for (AddressData data : addressData) {
            // Each row holds 28 values in the order of the model's columns and ends with the
            // AddressData object itself.
            Vector row = new Vector<>();

            row.add(AddressData.getIsPublic(data));
            row.add(AddressData.getImageIcon(data));
            row.add(AddressData.getFirstName(data));
            row.add(AddressData.getLastName(data));
            row.add(AddressData.getMailAddress(data));
            row.add(AddressData.getPrivateStreet(data));
            row.add(AddressData.getPrivateZipCode(data));
            row.add(AddressData.getPrivateCity(data));
            row.add(AddressData.getPrivateState(data));
            row.add(AddressData.getPrivateCountry(data));
            row.add(AddressData.getPrivatePhoneNumber(data));
            row.add(AddressData.getPrivateFax(data));
            row.add(AddressData.getPrivateWebSite(data));
            row.add(AddressData.getBirthday(data));
            row.add(AddressData.getMobilePhoneNumber(data));
            row.add(AddressData.getCompany(data));
            row.add(AddressData.getRole(data));
            row.add(AddressData.getBusinessStreet(data));
            row.add(AddressData.getBusinessZipCode(data));
            row.add(AddressData.getBusinessCity(data));
            row.add(AddressData.getBusinessState(data));
            row.add(AddressData.getBusinessCountry(data));
            row.add(AddressData.getBusinessPhoneNumber(data));
            row.add(AddressData.getBusinessFax(data));
            row.add(AddressData.getBusinessWebSite(data));
            row.add(AddressData.getMiscellaneous(data));
            row.add(AddressData.getAccountName(data));
            row.add(data);

            dataVector.add(row);
        }

        dtm.fireTableDataChanged();
    }

    /**
     * the address data of a book (all) or of a group (its members)
     */
    static ArrayList<AddressData> getAddressDataOfNode(Object node) {
        // Returns a new list, so callers get a snapshot; a null node or a node of any other type
        // gives an empty list.
        ArrayList<AddressData> addressData = new ArrayList<>();

        if (node instanceof AddressBook) {
            // For a book, every entry of its map is added, in the map's iteration order.
            HashMap<String, AddressData> allAddressData = AddressBook.getAllAddressData((AddressBook) node);

            if (allAddressData != null) {
                addressData.addAll(allAddressData.values());
            }
        } else if (node instanceof AddressGroup) {
            // For a group, its GUIDs are resolved in the parent book, and GUIDs the book does not
            // hold are skipped; a group whose parent is not a book gives an empty list.
            AddressGroup group = (AddressGroup) node;
            Object book = group.getParent();

            if (book instanceof AddressBook) {
                for (String guid : AddressGroup.getGUIDs(group)) {
                    AddressData data = AddressBook.getAddressDataByGUID(guid, (AddressBook) book);

                    if (data != null) {
                        addressData.add(data);
                    }
                }
            }
        }

        return addressData;
    }

    /**
     * Finds the first direct child that is a group and whose label equals the name exactly, case
     * included; returns null for a null name or when nothing matches.
     */
    static AddressGroup getGroup(String groupName, AddressBook book) {
        if (groupName == null) {
            return null;
        }

        for (int i = 0; i < book.getChildCount(); i++) {
            if (book.getChildAt(i) instanceof AddressGroup && groupName.equals(book.getChildAt(i).toString())) {
                return (AddressGroup) book.getChildAt(i);
            }
        }

        return null;
    }

    /**
     * the own address book of the session, loaded from the server if it is not yet
     */
    static AddressBook getLoadedOwnBook(Session currentSession) {
        // The book object belongs to the session, so every opening of the form shares it, and the
        // server is asked only while the book is not yet marked loaded.
        AddressBook ownBook = Session.getAddressBook(currentSession);

        if (!AddressBook.getBookLoaded(ownBook)) {
            GeneralHelper.getAddressBook(ownBook, currentSession);
        }

        return ownBook;
    }

    /**
     * the node selected in the tree of the own book, else the one selected in the tree of the public books (null: none)
     */
    static Object getSelectedNode(JTree jTreeOwnBook, JTree jTreePublicBooks) {
        // With single selection, and with the listeners clearing the other tree, at most one tree
        // holds a selection, so checking the own tree first is enough.
        Object node = jTreeOwnBook.getLastSelectedPathComponent();

        if (node == null) {
            node = jTreePublicBooks.getLastSelectedPathComponent();
        }

        return node;
    }

    /**
     * the group selected in the tree of the own book, null if the book (or nothing) is selected
     */
    static AddressGroup getSelectedGroup(JTree jTreeOwnBook) {
        // Returns null when the book itself or nothing is selected; handleNewContact and
        // handleEditContact pass that on as the group argument.
        Object node = jTreeOwnBook.getLastSelectedPathComponent();

        if (node instanceof AddressGroup) {
            return (AddressGroup) node;
        }

        return null;
    }

    // ----------------------------------------------------------------------------------------------
    // trees of an own and of the public books (or calendars), the table and the split pane of a form
    // (also used by AddAddressesForm and CalendarForm)

    /** the Session method that keeps the sorted column of a table, e.g. Session::setSortedColumnAddressBookTable */
    interface SortedColumnSetter {
        void set(int sortedColumn, boolean ascendingOrder, Session session);
    }

    /** the Session method that keeps the width of a column of a table, e.g. Session::setColumnWidthAddressBookTable */
    interface ColumnWidthSetter {
        void set(int columnIndex, int width, Session session);
    }

    /** the Session method that keeps the divider location of a split pane, e.g. Session::setJSplitPaneAddressBookFormDividerLocation */
    interface DividerLocationSetter {
        void set(int dividerLocation, Session session);
    }

    /**
     * Replaces the tree's model with one rooted at the node and allows only one selected node,
     * which getLastSelectedPathComponent relies on.
     */
    static void showInTree(DefaultMutableTreeNode root, JTree jTree) {
        jTree.setModel(new DefaultTreeModel(root));
        jTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
    }

    /**
     * a selection in one of the trees clears the selection of the other one; both then call handleSelectedNodeChanged
     */
    static void addTreeSelectionListeners(JTree jTreeOwn, JTree jTreePublic, Runnable handleSelectedNodeChanged) {
        // Each tree gets a listener that names the other tree.
        addTreeSelectionListener(jTreeOwn, jTreePublic, handleSelectedNodeChanged);
        addTreeSelectionListener(jTreePublic, jTreeOwn, handleSelectedNodeChanged);
    }

    private static void addTreeSelectionListener(final JTree jTree, final JTree otherJTree, final Runnable handleSelectedNodeChanged) {
        jTree.addTreeSelectionListener(new TreeSelectionListener() {

            @Override
            public void valueChanged(TreeSelectionEvent e) {
                // Only a tree that gained a selection clears the other one. The clear fires the
                // other tree's listener, which finds no selection of its own and so does not clear
                // back, and the two listeners cannot bounce. The handler therefore runs twice for
                // one user selection, both times after the other tree was cleared.
                if (jTree.getSelectionCount() > 0) {
                    otherJTree.clearSelection();
                }
                handleSelectedNodeChanged.run();
            }
        });
    }

    /**
     * keeps the sorted column (click on the table header) and the column widths (mouse released on it) in the session
     */
    static void saveSortedColumnAndColumnWidths(final JTable jTable, final SortedColumnSetter sortedColumnSetter, final ColumnWidthSetter columnWidthSetter, final Session currentSession) {
        // One mouse listener on the header: a click is taken as a sort change, and a release as
        // the possible end of a column drag or resize.
        jTable.getTableHeader().addMouseListener(new java.awt.event.MouseAdapter() {

            @Override
            public void mouseClicked(java.awt.event.MouseEvent e) {
                // Only the first, primary sort key is stored; an empty key list stores nothing.
                List<? extends RowSorter.SortKey> sortKeys = jTable.getRowSorter().getSortKeys();

                if (sortKeys.isEmpty()) {
                    return;
                }

                RowSorter.SortKey sortKey = sortKeys.get(0);
                // SortKey columns are model indexes, so the stored column does not depend on the
                // column order in the view.
                sortedColumnSetter.set(sortKey.getColumn(), sortKey.getSortOrder() == SortOrder.ASCENDING, currentSession);
            }

            @Override
            public void mouseReleased(java.awt.event.MouseEvent e) {
                // Stores the width of every view column by its view position; for the address
                // table that is 27 columns, since the AddressData column is not in the view.
                for (int i = 0; i < jTable.getColumnCount(); i++) {
                    columnWidthSetter.set(i, jTable.getColumnModel().getColumn(i).getWidth(), currentSession);
                }
            }
        });
    }

    /**
     * sets the divider location kept in the session and keeps each change of it there
     */
    static void restoreAndSaveDividerLocation(final JSplitPane jSplitPane, int dividerLocation, final DividerLocationSetter dividerLocationSetter, final Session currentSession) {
        // The location is set before the listener exists, so restoring it does not store it again;
        // each later change, whether by the user or by layout, writes the new location to the
        // session.
        jSplitPane.setDividerLocation(dividerLocation);
        jSplitPane.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, new java.beans.PropertyChangeListener() {

            @Override
            public void propertyChange(java.beans.PropertyChangeEvent evt) {
                dividerLocationSetter.set(jSplitPane.getDividerLocation(), currentSession);
            }
        });
    }

    // ----------------------------------------------------------------------------------------------

    private static void setLanguage(AddressBookForm abf) {
        // Every text comes from the session's mapping; several controls share an id, such as the
        // toolbar button and the popup item for a new mail.
        HashMap<Integer, String> idTextMapping = Session.getIDTextMapping(abf.currentSession);

        // The title also contains the session's toString.
        abf.setTitle(GeneralHelper.getTextInLanguage(idTextMapping, 1325, null) + " - " + abf.currentSession.toString() + " - WebServiceClient - FB Software");

        abf.jMenuFile.setText(GeneralHelper.getTextInLanguage(idTextMapping, 203, null));
        abf.jMenuItemImportCSV.setText(GeneralHelper.getTextInLanguage(idTextMapping, 1316, null));
        abf.jMenuItemExportCSV.setText(GeneralHelper.getTextInLanguage(idTextMapping, 1315, null));
        abf.jMenuItemReload.setText(GeneralHelper.getTextInLanguage(idTextMapping, 1318, null));
        abf.jMenuItemClose.setText(GeneralHelper.getTextInLanguage(idTextMapping, 267, null));

        abf.jButtonNewContact.setText(GeneralHelper.getTextInLanguage(idTextMapping, 245, null));
        abf.jButtonNewGroup.setText(GeneralHelper.getTextInLanguage(idTextMapping, 1310, null));
        abf.jButtonDelete.setText(GeneralHelper.getTextInLanguage(idTextMapping, 220, null));
        abf.jButtonNewMail.setText(GeneralHelper.getTextInLanguage(idTextMapping, 1317, null));

        abf.jMenuItemEdit.setText(GeneralHelper.getTextInLanguage(idTextMapping, 673, null));
        abf.jMenuItemNewMail.setText(GeneralHelper.getTextInLanguage(idTextMapping, 1317, null));
        abf.jMenuItemDelete.setText(GeneralHelper.getTextInLanguage(idTextMapping, 220, null));
        abf.jMenuItemSetToPublic.setText(GeneralHelper.getTextInLanguage(idTextMapping, 433, null));
        abf.jMenuItemSetToNotPublic.setText(GeneralHelper.getTextInLanguage(idTextMapping, 434, null));
        abf.jMenuAddToGroup.setText(GeneralHelper.getTextInLanguage(idTextMapping, 1323, null));
        abf.jMenuItemRemoveFromGroup.setText(GeneralHelper.getTextInLanguage(idTextMapping, 1324, null));
        abf.jMenuItemSelectAll.setText(GeneralHelper.getTextInLanguage(idTextMapping, 337, null));

        abf.jMenuItemNewGroup.setText(GeneralHelper.getTextInLanguage(idTextMapping, 1310, null));
        abf.jMenuItemRenameGroup.setText(GeneralHelper.getTextInLanguage(idTextMapping, 1312, null));
        abf.jMenuItemDeleteGroup.setText(GeneralHelper.getTextInLanguage(idTextMapping, 1314, null));
        abf.jMenuItemSetGroupToPublic.setText(GeneralHelper.getTextInLanguage(idTextMapping, 433, null));
        abf.jMenuItemSetGroupToNotPublic.setText(GeneralHelper.getTextInLanguage(idTextMapping, 434, null));

        setAddressTableHeader(abf.jTableAddresses, idTextMapping);
    }

    /**
     * Central refresh after a selection change: it loads the public data when needed, sets the
     * toolbar buttons and fills the table with the node's address data.
     */
    private static void handleSelectedNodeChanged(AddressBookForm abf) {
        Object node = getSelectedNode(abf.jTreeOwnBook, abf.jTreePublicBooks);

        // With nothing selected in either tree the table is emptied and the buttons keep their
        // last state.
        if (node == null) {
            fillAddressTable(null, abf.addressTableModel);
            return;
        }

        // the public address data is loaded when it is shown for the first time
        if (node == abf.allPublicBook && !abf.publicBookLoaded) {
            // The flag is set before the tree is refreshed and its root reselected, so a selection
            // event fired by that setSelectionRow call finds the flag set and does not load again.
            GeneralHelper.getPublicAddressData(abf.allPublicBook, abf.currentSession);
            abf.publicBookLoaded = true;
            ((DefaultTreeModel) abf.jTreePublicBooks.getModel()).nodeStructureChanged(abf.allPublicBook);
            abf.jTreePublicBooks.setSelectionRow(0);
        }

        // New contact, new group and delete work only on the own book, so they are disabled while
        // a public node is shown.
        boolean isOwnNode = (abf.jTreeOwnBook.getSelectionCount() > 0);
        abf.jButtonNewContact.setEnabled(isOwnNode);
        abf.jButtonNewGroup.setEnabled(isOwnNode);
        abf.jButtonDelete.setEnabled(isOwnNode);

        fillAddressTable(getAddressDataOfNode(node), abf.addressTableModel);
    }

    /**
     * the address data of the selected rows that belong to the own address book
     */
    private static ArrayList<AddressData> getSelectedOwnAddressData(AddressBookForm abf) {
        // Keeps only rows whose entry's GUID is in the own book, so contacts from the public tree
        // are dropped; rows that give no AddressData are skipped.
        ArrayList<AddressData> selectedData = new ArrayList<>();
        int[] selectedRows = abf.jTableAddresses.getSelectedRows();

        for (int i = 0; i < selectedRows.length; i++) {
            AddressData data = GeneralHelper.getAddressData(selectedRows[i], abf.jTableAddresses);

            if (data != null && AddressBook.contains(data, abf.ownBook)) {
                selectedData.add(data);
            }
        }

        return selectedData;
    }

    /**
     * Needs a selection in the own tree; the selected group, or null for the book, is passed on,
     * and unlike handleEditContact the row index passed is -1.
     */
    private static void handleNewContact(AddressBookForm abf) {
        if (abf.jTreeOwnBook.getSelectionCount() == 0) {
            return;
        }

        AddressGroup group = getSelectedGroup(abf.jTreeOwnBook);

        EditAddressDataForm.construct(-1, abf.jTableAddresses, abf.ownBook, group, abf.currentSession, abf, abf).setVisible(true);
    }

    private static void handleEditContact(AddressBookForm abf) {
        // The lead row is the last row the user clicked or moved to, so with several rows selected
        // only that one is edited.
        int rowIndex = abf.jTableAddresses.getSelectionModel().getLeadSelectionIndex();
        AddressData data = GeneralHelper.getAddressData(rowIndex, abf.jTableAddresses);

        // only the own address data can be edited
        if (data == null || !AddressBook.contains(data, abf.ownBook)) {
            return;
        }

        AddressGroup group = getSelectedGroup(abf.jTreeOwnBook);

        EditAddressDataForm.construct(rowIndex, abf.jTableAddresses, abf.ownBook, group, abf.currentSession, abf, abf).setVisible(true);
    }

    private static void handleDeleteContacts(AddressBookForm abf) {
        // Only selected own entries are deleted; public ones in the selection are ignored, and if
        // none are left no dialog appears.
        ArrayList<AddressData> dataToDelete = getSelectedOwnAddressData(abf);

        if (dataToDelete.isEmpty()) {
            return;
        }

        HashMap<Integer, String> idTextMapping = Session.getIDTextMapping(abf.currentSession);
        int answer = JOptionPane.showConfirmDialog(abf, GeneralHelper.getFormatedText(GeneralHelper.getTextInLanguage(idTextMapping, 1309, null)), GeneralHelper.getTextInLanguage(idTextMapping, 220, null), JOptionPane.YES_NO_OPTION);

        if (answer != JOptionPane.YES_OPTION) {
            return;
        }

        // The book is reloaded only when the server call reports success.
        if (GeneralHelper.deleteAddressData(dataToDelete, abf.currentSession)) {
            reloadOwnAddressBookOrGroup(abf);
        }
    }

    private static void handleSetPublicStateOfContacts(boolean isPublic, AddressBookForm abf) {
        // GeneralHelper gets the selected view rows and the own book; the reload follows only on
        // success.
        if (GeneralHelper.setPublicStateOfAddressData(isPublic, abf.ownBook, abf.jTableAddresses.getSelectedRows(), abf.jTableAddresses, abf.currentSession)) {
            reloadOwnAddressBookOrGroup(abf);
        }
    }

    private static void handleNewMail(AddressBookForm abf) {
        // Every selected row counts as a recipient, whether own or public.
        ArrayList<AddressData> recipients = new ArrayList<>();
        HashSet<String> groupsToSendTo = null;
        int[] selectedRows = abf.jTableAddresses.getSelectedRows();

        for (int i = 0; i < selectedRows.length; i++) {
            AddressData data = GeneralHelper.getAddressData(selectedRows[i], abf.jTableAddresses);

            if (data != null) {
                recipients.add(data);
            }
        }

        // no contact selected: write to the selected group
        if (recipients.isEmpty()) {
            // Only when no row is selected is a group of the own tree used, passed by its name;
            // with neither, the mail form opens with an empty recipient list and no group.
            Object node = abf.jTreeOwnBook.getLastSelectedPathComponent();

            if (node instanceof AddressGroup) {
                groupsToSendTo = new HashSet<>();
                groupsToSendTo.add(node.toString());
            }
        }

        CreateMailForm.constructNewMail(recipients, groupsToSendTo, Session.getLastUsedTemplateNewMail(abf.currentSession), abf.jTableMails, abf.currentSession).setVisible(true);
    }

    private static void handleNewGroup(AddressBookForm abf) {
        HashMap<Integer, String> idTextMapping = Session.getIDTextMapping(abf.currentSession);
        // The dialog returns null on cancel; its initial value is empty.
        String groupName = (String) JOptionPane.showInputDialog(abf, GeneralHelper.getFormatedText(GeneralHelper.getTextInLanguage(idTextMapping, 1311, null)), GeneralHelper.getTextInLanguage(idTextMapping, 1310, null), JOptionPane.QUESTION_MESSAGE, null, null, "");

        if (groupName == null) {
            return;
        }

        groupName = groupName.trim();

        // Empty names and names of existing groups are dropped without a message.
        if (groupName.isEmpty() || getGroup(groupName, abf.ownBook) != null) {
            return;
        }

        // The new group starts with no GUIDs. After the reload, which first restores the old
        // selection, the new group is looked up by name and selected.
        if (GeneralHelper.addAddressGroup(AddressGroup.construct(groupName, new ArrayList<String>()), abf.currentSession)) {
            reloadOwnAddressBookOrGroup(abf);
            AddressGroup group = getGroup(groupName, abf.ownBook);

            if (group != null) {
                abf.jTreeOwnBook.setSelectionPath(new TreePath(group.getPath()));
            }
        }
    }

    private static void handleRenameGroup(AddressBookForm abf) {
        Object node = abf.jTreeOwnBook.getLastSelectedPathComponent();

        if (!(node instanceof AddressGroup)) {
            return;
        }

        // The old name is the dialog's preset value.
        String oldGroupName = AddressGroup.getGroupName((AddressGroup) node);
        HashMap<Integer, String> idTextMapping = Session.getIDTextMapping(abf.currentSession);
        String newGroupName = (String) JOptionPane.showInputDialog(abf, GeneralHelper.getFormatedText(GeneralHelper.getTextInLanguage(idTextMapping, 1313, null)), GeneralHelper.getTextInLanguage(idTextMapping, 1312, null), JOptionPane.QUESTION_MESSAGE, null, null, oldGroupName);

        if (newGroupName == null) {
            return;
        }

        newGroupName = newGroupName.trim();

        // Nothing is sent when the name is empty, unchanged or already used by another group.
        if (newGroupName.isEmpty() || newGroupName.equals(oldGroupName) || getGroup(newGroupName, abf.ownBook) != null) {
            return;
        }

        // On success the renamed group is selected by its new name after the reload.
        if (GeneralHelper.renameAddressGroup(oldGroupName, newGroupName, abf.currentSession)) {
            reloadOwnAddressBookOrGroup(abf);
            AddressGroup group = getGroup(newGroupName, abf.ownBook);

            if (group != null) {
                abf.jTreeOwnBook.setSelectionPath(new TreePath(group.getPath()));
            }
        }
    }

    private static void handleDeleteGroup(AddressBookForm abf) {
        Object node = abf.jTreeOwnBook.getLastSelectedPathComponent();

        if (!(node instanceof AddressGroup)) {
            return;
        }

        HashMap<Integer, String> idTextMapping = Session.getIDTextMapping(abf.currentSession);
        // The group's label is inserted into the confirmation text.
        int answer = JOptionPane.showConfirmDialog(abf, GeneralHelper.getFormatedText(GeneralHelper.getTextInLanguage(idTextMapping, 1326, new Object[] {node.toString()})), GeneralHelper.getTextInLanguage(idTextMapping, 1314, null), JOptionPane.YES_NO_OPTION);

        if (answer != JOptionPane.YES_OPTION) {
            return;
        }

        ArrayList<AddressGroup> groupsToDelete = new ArrayList<>();
        groupsToDelete.add((AddressGroup) node);

        if (GeneralHelper.deleteAddressGroups(groupsToDelete, abf.currentSession)) {
            // The book is selected before the reload, so the deleted group's name is not
            // remembered and the book is shown afterwards.
            abf.jTreeOwnBook.setSelectionRow(0);
            reloadOwnAddressBookOrGroup(abf);
        }
    }

    /**
     * Works on the selected group only; the public flag is sent for a one-element list.
     */
    private static void handleSetPublicStateOfGroup(boolean isPublic, AddressBookForm abf) {
        Object node = abf.jTreeOwnBook.getLastSelectedPathComponent();

        if (!(node instanceof AddressGroup)) {
            return;
        }

        ArrayList<AddressGroup> groupsToSet = new ArrayList<>();
        groupsToSet.add((AddressGroup) node);

        if (GeneralHelper.setPublicStateOfAddressGroups(groupsToSet, isPublic, abf.currentSession)) {
            reloadOwnAddressBookOrGroup(abf);
        }
    }

    /**
     * The group comes from the submenu item it was built for. The GUIDs of the selected own
     * entries are added to that group object, then the whole group is sent to the server, and the
     * book is reloaded on success.
     */
    private static void handleAddToGroup(AddressGroup group, AddressBookForm abf) {
        ArrayList<AddressData> selectedData = getSelectedOwnAddressData(abf);

        if (selectedData.isEmpty()) {
            return;
        }

        for (AddressData data : selectedData) {
            AddressGroup.addAddressData(AddressData.getGUID(data), group);
        }

        if (GeneralHelper.setAddressGroup(group, abf.currentSession)) {
            reloadOwnAddressBookOrGroup(abf);
        }
    }

    private static void handleRemoveFromGroup(AddressBookForm abf) {
        Object node = abf.jTreeOwnBook.getLastSelectedPathComponent();

        if (!(node instanceof AddressGroup)) {
            return;
        }

        AddressGroup group = (AddressGroup) node;
        ArrayList<AddressData> selectedData = getSelectedOwnAddressData(abf);

        if (selectedData.isEmpty()) {
            return;
        }

        for (AddressData data : selectedData) {
            // Removes the GUIDs directly from the list the group returns, then sends the changed
            // group.
            AddressGroup.getGUIDs(group).remove(AddressData.getGUID(data));
        }

        if (GeneralHelper.setAddressGroup(group, abf.currentSession)) {
            reloadOwnAddressBookOrGroup(abf);
        }
    }

    private static void handleImportCSV(AddressBookForm abf) {
        JFileChooser fc = new JFileChooser();
        // Starts in the last used folder and remembers the folder the user ended in for the next
        // chooser.
        fc.setCurrentDirectory(GeneralHelper.currentDirectory);
        fc.addChoosableFileFilter(GeneralHelper.csvFileFilter);
        fc.setFileFilter(GeneralHelper.csvFileFilter);

        if (fc.showOpenDialog(abf) != JFileChooser.APPROVE_OPTION) {
            return;
        }

        GeneralHelper.currentDirectory = fc.getCurrentDirectory();
        // An empty result ends the import before any connection is opened.
        ArrayList<AddressData> addressData = GeneralHelper.readInCSVFile(fc.getSelectedFile());

        if (addressData.isEmpty()) {
            return;
        }

        Socket socket = null;

        // One socket is reused for all entries and replaced only when it is null or was closed. It
        // is closed after the last entry, and the book is then reloaded whatever the single
        // results were.
        for (AddressData data : addressData) {
            if (socket == null || socket.isClosed()) {
                socket = GeneralHelper.getSocket(abf.currentSession);
            }

            GeneralHelper.addAddressData(socket, data, abf.currentSession);
        }

        if (socket != null) {
            GeneralHelper.closeSocket(socket);
        }

        reloadOwnAddressBookOrGroup(abf);
    }

    private static void handleExportCSV(AddressBookForm abf) {
        JFileChooser fc = new JFileChooser();
        fc.setCurrentDirectory(GeneralHelper.currentDirectory);
        fc.addChoosableFileFilter(GeneralHelper.csvFileFilter);
        fc.setFileFilter(GeneralHelper.csvFileFilter);

        if (fc.showSaveDialog(abf) != JFileChooser.APPROVE_OPTION) {
            return;
        }

        GeneralHelper.currentDirectory = fc.getCurrentDirectory();
        File outputFile = fc.getSelectedFile();

        // Appends the extension unless the name already ends in it, ignoring case: "contacts"
        // becomes "contacts.csv", while "list.CSV" stays as it is.
        if (!outputFile.getName().toLowerCase().endsWith(".csv")) {
            outputFile = new File(outputFile.getPath() + ".csv");
        }

        // An existing file is overwritten only after the user agrees.
        if (outputFile.exists()) {
            HashMap<Integer, String> idTextMapping = Session.getIDTextMapping(abf.currentSession);
            int answer = JOptionPane.showConfirmDialog(abf, GeneralHelper.getFormatedText(GeneralHelper.getTextInLanguage(idTextMapping, 378, new Object[] {outputFile.getPath()})), GeneralHelper.getTextInLanguage(idTextMapping, 379, null), JOptionPane.YES_NO_OPTION);

            if (answer != JOptionPane.YES_OPTION) {
                return;
            }
        }

        // selected contacts only, if there are any
        GeneralHelper.writeCSVFile(outputFile, abf.jTableAddresses.getSelectedRowCount() > 0, abf.jTableAddresses);
    }

    /**
     * Runs each time the table's popup opens, so the enabled states follow the current selection.
     * Edit, delete and the public flag need a selection in the own tree and at least one selected
     * row; removing from a group needs a selected group.
     */
    private static void handleAddressesPopupMenuWillBecomeVisible(AddressBookForm abf) {
        boolean isOwnNode = (abf.jTreeOwnBook.getSelectionCount() > 0);
        boolean rowsSelected = (abf.jTableAddresses.getSelectedRowCount() > 0);

        abf.jMenuItemEdit.setEnabled(isOwnNode && rowsSelected);
        abf.jMenuItemDelete.setEnabled(isOwnNode && rowsSelected);
        abf.jMenuItemSetToPublic.setEnabled(isOwnNode && rowsSelected);
        abf.jMenuItemSetToNotPublic.setEnabled(isOwnNode && rowsSelected);
        abf.jMenuItemRemoveFromGroup.setEnabled(rowsSelected && abf.jTreeOwnBook.getLastSelectedPathComponent() instanceof AddressGroup);

        // The add-to-group submenu is rebuilt from the book's current groups on each opening, one
        // item per group, each bound to its group object.
        abf.jMenuAddToGroup.removeAll();

        for (int i = 0; i < abf.ownBook.getChildCount(); i++) {
            if (!(abf.ownBook.getChildAt(i) instanceof AddressGroup)) {
                continue;
            }

            final AddressGroup group = (AddressGroup) abf.ownBook.getChildAt(i);
            javax.swing.JMenuItem jMenuItemGroup = new javax.swing.JMenuItem(group.toString());
            jMenuItemGroup.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    handleAddToGroup(group, abf);
                }
            });
            abf.jMenuAddToGroup.add(jMenuItemGroup);
        }

        // The submenu is disabled when the book has no groups.
        abf.jMenuAddToGroup.setEnabled(isOwnNode && rowsSelected && abf.jMenuAddToGroup.getItemCount() > 0);
    }

    /**
     * New group stays enabled; the other group actions need a group, not the book, to be selected.
     */
    private static void handleGroupsPopupMenuWillBecomeVisible(AddressBookForm abf) {
        boolean isGroup = (abf.jTreeOwnBook.getLastSelectedPathComponent() instanceof AddressGroup);

        abf.jMenuItemRenameGroup.setEnabled(isGroup);
        abf.jMenuItemDeleteGroup.setEnabled(isGroup);
        abf.jMenuItemSetGroupToPublic.setEnabled(isGroup);
        abf.jMenuItemSetGroupToNotPublic.setEnabled(isGroup);
    }

    /**
     * Selects the node under a mouse press, so a right click sets the node the popup actions use;
     * a press outside any node keeps the current selection.
     */
    private static void handleTreeMousePressed(java.awt.event.MouseEvent evt, javax.swing.JTree jTree) {
        // select the node under the mouse before the popup menu is shown
        TreePath path = jTree.getPathForLocation(evt.getX(), evt.getY());

        if (path != null) {
            jTree.setSelectionPath(path);
        }
    }

    /**
     * Builds the menus, the toolbar, the split pane with the two trees and the table, and binds
     * each control to its handler; the German texts are defaults that setLanguage later replaces.
     */
    private void initComponents() {

        jPopupMenuAddresses = new javax.swing.JPopupMenu();
        jMenuItemEdit = new javax.swing.JMenuItem();
        jMenuItemNewMail = new javax.swing.JMenuItem();
        jSeparator1 = new javax.swing.JPopupMenu.Separator();
        jMenuAddToGroup = new javax.swing.JMenu();
        jMenuItemRemoveFromGroup = new javax.swing.JMenuItem();
        jSeparator2 = new javax.swing.JPopupMenu.Separator();
        jMenuItemSetToPublic = new javax.swing.JMenuItem();
        jMenuItemSetToNotPublic = new javax.swing.JMenuItem();
        jSeparator3 = new javax.swing.JPopupMenu.Separator();
        jMenuItemDelete = new javax.swing.JMenuItem();
        jMenuItemSelectAll = new javax.swing.JMenuItem();
        jPopupMenuGroups = new javax.swing.JPopupMenu();
        jMenuItemNewGroup = new javax.swing.JMenuItem();
        jMenuItemRenameGroup = new javax.swing.JMenuItem();
        jMenuItemDeleteGroup = new javax.swing.JMenuItem();
        jSeparator4 = new javax.swing.JPopupMenu.Separator();
        jMenuItemSetGroupToPublic = new javax.swing.JMenuItem();
        jMenuItemSetGroupToNotPublic = new javax.swing.JMenuItem();
        jToolBar = new javax.swing.JToolBar();
        jButtonNewContact = new javax.swing.JButton();
        jButtonNewGroup = new javax.swing.JButton();
        jButtonDelete = new javax.swing.JButton();
        jButtonNewMail = new javax.swing.JButton();
        jSplitPane = new javax.swing.JSplitPane();
        jPanelTrees = new javax.swing.JPanel();
        jScrollPaneOwnBook = new javax.swing.JScrollPane();
        jTreeOwnBook = new javax.swing.JTree();
        jScrollPanePublicBooks = new javax.swing.JScrollPane();
        jTreePublicBooks = new javax.swing.JTree();
        jScrollPaneAddresses = new javax.swing.JScrollPane();
        jTableAddresses = new javax.swing.JTable();
        jMenuBar = new javax.swing.JMenuBar();
        jMenuFile = new javax.swing.JMenu();
        jMenuItemImportCSV = new javax.swing.JMenuItem();
        jMenuItemExportCSV = new javax.swing.JMenuItem();
        jMenuItemReload = new javax.swing.JMenuItem();
        jMenuItemClose = new javax.swing.JMenuItem();

        // The addresses popup updates its entries' enabled states just before it shows.
        jPopupMenuAddresses.addPopupMenuListener(new javax.swing.event.PopupMenuListener() {
            public void popupMenuCanceled(javax.swing.event.PopupMenuEvent evt) {
            }
            public void popupMenuWillBecomeInvisible(javax.swing.event.PopupMenuEvent evt) {
            }
            public void popupMenuWillBecomeVisible(javax.swing.event.PopupMenuEvent evt) {
                handleAddressesPopupMenuWillBecomeVisible(AddressBookForm.this);
            }
        });

        jMenuItemEdit.setText("Kontakt bearbeiten");
        jMenuItemEdit.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                handleEditContact(AddressBookForm.this);
            }
        });
        jPopupMenuAddresses.add(jMenuItemEdit);

        jMenuItemNewMail.setText("Mail an markierte Kontakte schreiben");
        jMenuItemNewMail.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                handleNewMail(AddressBookForm.this);
            }
        });
        jPopupMenuAddresses.add(jMenuItemNewMail);
        jPopupMenuAddresses.add(jSeparator1);

        jMenuAddToGroup.setText("Zu Gruppe hinzufügen");
        jPopupMenuAddresses.add(jMenuAddToGroup);

        jMenuItemRemoveFromGroup.setText("Aus Gruppe entfernen");
        jMenuItemRemoveFromGroup.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                handleRemoveFromGroup(AddressBookForm.this);
            }
        });
        jPopupMenuAddresses.add(jMenuItemRemoveFromGroup);
        jPopupMenuAddresses.add(jSeparator2);

        jMenuItemSetToPublic.setText("Auf \"öffentlich\" setzen");
        jMenuItemSetToPublic.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                handleSetPublicStateOfContacts(true, AddressBookForm.this);
            }
        });
        jPopupMenuAddresses.add(jMenuItemSetToPublic);

        jMenuItemSetToNotPublic.setText("Auf \"nicht öffentlich\" setzen");
        jMenuItemSetToNotPublic.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                handleSetPublicStateOfContacts(false, AddressBookForm.this);
            }
        });
        jPopupMenuAddresses.add(jMenuItemSetToNotPublic);
        jPopupMenuAddresses.add(jSeparator3);

        jMenuItemDelete.setText("Löschen");
        jMenuItemDelete.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                handleDeleteContacts(AddressBookForm.this);
            }
        });
        jPopupMenuAddresses.add(jMenuItemDelete);

        jMenuItemSelectAll.setText("Alles auswählen");
        jMenuItemSelectAll.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jTableAddresses.selectAll();
            }
        });
        jPopupMenuAddresses.add(jMenuItemSelectAll);

        jPopupMenuGroups.addPopupMenuListener(new javax.swing.event.PopupMenuListener() {
            public void popupMenuCanceled(javax.swing.event.PopupMenuEvent evt) {
            }
            public void popupMenuWillBecomeInvisible(javax.swing.event.PopupMenuEvent evt) {
            }
            public void popupMenuWillBecomeVisible(javax.swing.event.PopupMenuEvent evt) {
                handleGroupsPopupMenuWillBecomeVisible(AddressBookForm.this);
            }
        });

        jMenuItemNewGroup.setText("Neue Gruppe");
        jMenuItemNewGroup.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                handleNewGroup(AddressBookForm.this);
            }
        });
        jPopupMenuGroups.add(jMenuItemNewGroup);

        jMenuItemRenameGroup.setText("Gruppe umbenennen");
        jMenuItemRenameGroup.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                handleRenameGroup(AddressBookForm.this);
            }
        });
        jPopupMenuGroups.add(jMenuItemRenameGroup);

        jMenuItemDeleteGroup.setText("Gruppe löschen");
        jMenuItemDeleteGroup.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                handleDeleteGroup(AddressBookForm.this);
            }
        });
        jPopupMenuGroups.add(jMenuItemDeleteGroup);
        jPopupMenuGroups.add(jSeparator4);

        jMenuItemSetGroupToPublic.setText("Auf \"öffentlich\" setzen");
        jMenuItemSetGroupToPublic.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                handleSetPublicStateOfGroup(true, AddressBookForm.this);
            }
        });
        jPopupMenuGroups.add(jMenuItemSetGroupToPublic);

        jMenuItemSetGroupToNotPublic.setText("Auf \"nicht öffentlich\" setzen");
        jMenuItemSetGroupToNotPublic.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                handleSetPublicStateOfGroup(false, AddressBookForm.this);
            }
        });
        jPopupMenuGroups.add(jMenuItemSetGroupToNotPublic);

        // Closing disposes only this window.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Adressbuch - WebServiceClient - FB Software");

        jToolBar.setFloatable(false);

        jButtonNewContact.setIcon(GeneralHelper.addressDataImageIcon);
        jButtonNewContact.setText("Neuer Kontakt");
        jButtonNewContact.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                handleNewContact(AddressBookForm.this);
            }
        });
        jToolBar.add(jButtonNewContact);

        jButtonNewGroup.setIcon(GeneralHelper.addressGroupImageIcon);
        jButtonNewGroup.setText("Neue Gruppe");
        jButtonNewGroup.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                handleNewGroup(AddressBookForm.this);
            }
        });
        jToolBar.add(jButtonNewGroup);

        jButtonDelete.setText("Löschen");
        jButtonDelete.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                handleDeleteContacts(AddressBookForm.this);
            }
        });
        jToolBar.add(jButtonDelete);

        jButtonNewMail.setText("Mail schreiben");
        jButtonNewMail.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                handleNewMail(AddressBookForm.this);
            }
        });
        jToolBar.add(jButtonNewMail);

        getContentPane().add(jToolBar, java.awt.BorderLayout.PAGE_START);

        // The own tree sits above the public tree, each in its own scroll pane, 5 pixels apart.
        jPanelTrees.setLayout(new java.awt.GridLayout(2, 1, 0, 5));

        // Only the own tree has the groups popup; the public tree gets only the selection on mouse
        // press.
        jTreeOwnBook.setComponentPopupMenu(jPopupMenuGroups);
        jTreeOwnBook.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mousePressed(java.awt.event.MouseEvent evt) {
                handleTreeMousePressed(evt, jTreeOwnBook);
            }
        });
        jScrollPaneOwnBook.setViewportView(jTreeOwnBook);
        jPanelTrees.add(jScrollPaneOwnBook);

        jTreePublicBooks.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mousePressed(java.awt.event.MouseEvent evt) {
                handleTreeMousePressed(evt, jTreePublicBooks);
            }
        });
        jScrollPanePublicBooks.setViewportView(jTreePublicBooks);
        jPanelTrees.add(jScrollPanePublicBooks);

        jSplitPane.setLeftComponent(jPanelTrees);

        // With auto resize off, the stored column widths apply and the table scrolls horizontally.
        jTableAddresses.setAutoResizeMode(javax.swing.JTable.AUTO_RESIZE_OFF);
        jTableAddresses.setComponentPopupMenu(jPopupMenuAddresses);
        jTableAddresses.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                // A double click edits the lead row, and only if it is an own entry.
                if (evt.getClickCount() > 1) {
                    handleEditContact(AddressBookForm.this);
                }
            }
        });
        jTableAddresses.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                // Releasing the Delete key deletes the selected own contacts after confirmation.
                if (evt.getKeyCode() == java.awt.event.KeyEvent.VK_DELETE) {
                    handleDeleteContacts(AddressBookForm.this);
                }
            }
        });
        jScrollPaneAddresses.setViewportView(jTableAddresses);

        jSplitPane.setRightComponent(jScrollPaneAddresses);

        getContentPane().add(jSplitPane, java.awt.BorderLayout.CENTER);

        jMenuFile.setText("Datei");

        jMenuItemImportCSV.setText("Kontakte importieren (CSV)...");
        jMenuItemImportCSV.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                handleImportCSV(AddressBookForm.this);
            }
        });
        jMenuFile.add(jMenuItemImportCSV);

        jMenuItemExportCSV.setText("Kontakte exportieren (CSV)...");
        jMenuItemExportCSV.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                handleExportCSV(AddressBookForm.this);
            }
        });
        jMenuFile.add(jMenuItemExportCSV);

        jMenuItemReload.setText("Neu laden");
        jMenuItemReload.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                // Clearing the flag makes the next selection of the public book fetch its data
                // again; the reload itself reruns the selection handler.
                publicBookLoaded = false;
                reloadOwnAddressBookOrGroup(AddressBookForm.this);
            }
        });
        jMenuFile.add(jMenuItemReload);

        jMenuItemClose.setText("Schließen");
        jMenuItemClose.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                dispose();
            }
        });
        jMenuFile.add(jMenuItemClose);

        jMenuBar.add(jMenuFile);

        setJMenuBar(jMenuBar);

        pack();
    }

    /**
     * Controls created in initComponents; construct and the static handlers reach them through the
     * form instance.
     */
    private javax.swing.JButton jButtonDelete;
    private javax.swing.JButton jButtonNewContact;
    private javax.swing.JButton jButtonNewGroup;
    private javax.swing.JButton jButtonNewMail;
    private javax.swing.JMenu jMenuAddToGroup;
    private javax.swing.JMenuBar jMenuBar;
    private javax.swing.JMenu jMenuFile;
    private javax.swing.JMenuItem jMenuItemClose;
    private javax.swing.JMenuItem jMenuItemDelete;
    private javax.swing.JMenuItem jMenuItemDeleteGroup;
    private javax.swing.JMenuItem jMenuItemEdit;
    private javax.swing.JMenuItem jMenuItemExportCSV;
    private javax.swing.JMenuItem jMenuItemImportCSV;
    private javax.swing.JMenuItem jMenuItemNewGroup;
    private javax.swing.JMenuItem jMenuItemNewMail;
    private javax.swing.JMenuItem jMenuItemReload;
    private javax.swing.JMenuItem jMenuItemRemoveFromGroup;
    private javax.swing.JMenuItem jMenuItemRenameGroup;
    private javax.swing.JMenuItem jMenuItemSelectAll;
    private javax.swing.JMenuItem jMenuItemSetGroupToNotPublic;
    private javax.swing.JMenuItem jMenuItemSetGroupToPublic;
    private javax.swing.JMenuItem jMenuItemSetToNotPublic;
    private javax.swing.JMenuItem jMenuItemSetToPublic;
    private javax.swing.JPanel jPanelTrees;
    private javax.swing.JPopupMenu jPopupMenuAddresses;
    private javax.swing.JPopupMenu jPopupMenuGroups;
    private javax.swing.JScrollPane jScrollPaneAddresses;
    private javax.swing.JScrollPane jScrollPaneOwnBook;
    private javax.swing.JScrollPane jScrollPanePublicBooks;
    private javax.swing.JPopupMenu.Separator jSeparator1;
    private javax.swing.JPopupMenu.Separator jSeparator2;
    private javax.swing.JPopupMenu.Separator jSeparator3;
    private javax.swing.JPopupMenu.Separator jSeparator4;
    private javax.swing.JSplitPane jSplitPane;
    private javax.swing.JTable jTableAddresses;
    private javax.swing.JToolBar jToolBar;
    private javax.swing.JTree jTreeOwnBook;
    private javax.swing.JTree jTreePublicBooks;
}
