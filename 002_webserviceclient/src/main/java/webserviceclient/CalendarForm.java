/*
 * Shows a window with two calendar trees and a table listing the entries of the selected calendar,
 * and sends edits of the own calendar's entries to the server through GeneralHelper. construct
 * builds and wires the frame; a tree selection runs handleSelectedNodeChanged, which fetches the
 * public calendars the first time they are shown and refills the table through fillTable. Cell
 * edits reach handleEntryChanged through a model listener, and the tableChanging flag keeps writes
 * made by the form itself from being taken as user edits. The create, delete, recurrence and
 * public-state actions return unless the own calendar tree has a selection. Server calls made by
 * edit, create, delete, import and reload run while holding the monitor of the own calendar.
 */
package webserviceclient;

import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.tree.DefaultTreeModel;

/**
 * The calendar of the session and the public calendars of all accounts.
 */
public class CalendarForm extends javax.swing.JFrame {

    /**
     * One editor instance serves the from, to, reminder, recipients and description columns;
     * construct gives it the session's address book and the default time zone.
     */
    private CalendarEntryTableCellEditor calendarTableCellEditor = new CalendarEntryTableCellEditor();
    /**
     * True while the form itself writes into the model. handleEntryChanged then returns at once,
     * so these writes are not sent back to the server as edits. This matters for the single-cell
     * writes made when the public state is set, which would otherwise pass the listener's filter.
     */
    private boolean tableChanging = false;
    private Session currentSession;
    /**
     * Also serves as the lock around server calls and local changes to the own calendar's entries.
     */
    private FBMSCalendar ownCalendar;
    /**
     * Built empty in construct with a translated label. Its entries are fetched only when it is
     * first selected.
     */
    private FBMSCalendar allPublicCalendar;
    /**
     * handleReload resets this to false, so the public entries are fetched again the next time
     * they are shown.
     */
    private boolean publicCalendarLoaded = false;

    // the last column holds the CalendarEntry object itself and is not shown in the table
    private DefaultTableModel editableTableModel = new DefaultTableModel(
            new Object[][] {

            },
            new String[] {
                "Öffentlich", "Zusammenfassung", "Von", "Bis", "Erinnerung", "per Mail an", "Ort", "Belegte Resourcen", "Beschreibung", "Konto", "CalendarEntry"
            }
    ) {
        // Column classes, matched by model index to the eleven headers. JTable uses them to pick
        // renderers and editors; for example, column 0 is Boolean and so is drawn by the icon
        // renderer that construct registers for Boolean.
        Class[] types = new Class[] {
            Boolean.class, String.class, FBMSDateTime.class, FBMSDateTime.class, TimeSpan.class, String.class, String.class, String.class, String.class, String.class, CalendarEntry.class
        };

        @Override
        public Class getColumnClass(int columnIndex) {
            // columnIndex is a model index; the hidden column 10 still reports CalendarEntry here.
            return types[columnIndex];
        }

        // Columns 9 (account) and 10 (the entry object) are never editable. Every other column is
        // editable only while the own calendar tree has a selection.
        @Override
        public boolean isCellEditable(int row, int column) {
            // only the entries of the own calendar can be edited
            return column < 9 && isOwnCalendarSelected(CalendarForm.this);
        }
    };

    /**
     * Builds the form in a fixed order: the components must exist before they are configured, and
     * currentSession must be set before setLanguage and the session-backed layout calls read it.
     * Listeners are attached last, and the final tree selection loads the first view.
     */
    public static CalendarForm construct(Session currentSession) {
        final CalendarForm cf = new CalendarForm();
        cf.initComponents();
        cf.currentSession = currentSession;
        // Rows are 6 pixels taller than the current GUI font size, so text is not clipped.
        cf.jTableCalendarEntries.setRowHeight(GeneralHelper.currentGUIFontSize + 6);

        Rectangle maxWindowSize = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        cf.setSize(maxWindowSize.width - 100, maxWindowSize.height - 50);
        cf.setPreferredSize(cf.getSize());
        // Centres the window inside the usable screen area. With bounds of 1920x1040 the size
        // becomes 1820x990, x = 960 - 910 = 50 and y = 520 - 495 = 25; the unsigned shift halves
        // the non-negative widths.
        int x = (maxWindowSize.width >>> 1) - (cf.getWidth() >>> 1);
        int y = (maxWindowSize.height >>> 1) - (cf.getHeight() >>> 1);
        cf.setLocation(x, y);
        cf.setIconImage(GeneralHelper.fbmsSmallAppIconImage);

        HashMap<Integer, String> idTextMapping = Session.getIDTextMapping(currentSession);

        // own calendar and all public calendars
        cf.ownCalendar = Session.getCalendar(currentSession);

        // The own calendar is fetched from the server only if the session's calendar has not been
        // loaded before.
        if (!FBMSCalendar.getCalendarLoaded(cf.ownCalendar)) {
            GeneralHelper.getCalendar(cf.ownCalendar, currentSession);
        }

        // Text id 1319 gives the display name of the combined public calendar, which becomes the
        // root label of the public tree.
        String allPublicLabel = GeneralHelper.getTextInLanguage(idTextMapping, 1319, null);
        cf.allPublicCalendar = FBMSCalendar.construct(allPublicLabel);

        AddressBookForm.showInTree(cf.ownCalendar, cf.jTreeOwnCalendar);
        AddressBookForm.showInTree(cf.allPublicCalendar, cf.jTreePublicCalendars);

        cf.jTableCalendarEntries.setModel(cf.editableTableModel);
        // Turning off automatic column creation keeps the view's column model from being rebuilt
        // from the table model. A rebuild would bring back the hidden column 10 and drop the
        // editors, renderer and header texts set below.
        cf.jTableCalendarEntries.setAutoCreateColumnsFromModel(false);
        // After column 10 is removed, view columns 0 to 9 have the same indices as model columns 0
        // to 9. The editor assignments and setLanguage depend on this.
        cf.jTableCalendarEntries.removeColumn(cf.jTableCalendarEntries.getColumnModel().getColumn(10));
        // With a row sorter, view row indices can differ from model rows. The selection-based
        // handlers therefore pass view rows to GeneralHelper, while the model listener works with
        // model rows.
        cf.jTableCalendarEntries.setRowSorter(new FBMSRowSorter(cf.editableTableModel));

        CalendarEntryTableCellEditor.setAddressBook(Session.getAddressBook(currentSession), cf.calendarTableCellEditor);
        CalendarEntryTableCellEditor.setTimeZone(TimeZone.getDefault(), cf.calendarTableCellEditor);
        // The same editor is shared by the five columns below; cells of other types use JTable's
        // defaults for their column class.
        cf.jTableCalendarEntries.getColumnModel().getColumn(2).setCellEditor(cf.calendarTableCellEditor); // from
        cf.jTableCalendarEntries.getColumnModel().getColumn(3).setCellEditor(cf.calendarTableCellEditor); // to
        cf.jTableCalendarEntries.getColumnModel().getColumn(4).setCellEditor(cf.calendarTableCellEditor); // Erinnerung
        cf.jTableCalendarEntries.getColumnModel().getColumn(5).setCellEditor(cf.calendarTableCellEditor); // per Mail an
        cf.jTableCalendarEntries.getColumnModel().getColumn(8).setCellEditor(cf.calendarTableCellEditor); // description
        // Registered for Boolean, so it applies to column 0, the only Boolean column.
        cf.jTableCalendarEntries.setDefaultRenderer(Boolean.class, new CalendarEntryTableCellRenderer());

        setLanguage(cf);

        // Restores the stored column widths and sort state from the session. Any Throwable is
        // swallowed, so a failed restore leaves the table with its current widths and sort order
        // instead of stopping the window from opening.
        try {
            GeneralHelper.setColumnWidthsAndSortedColumn(Session.getColumnWidthsCalendarEntriesTable(currentSession), Session.getAscendingOrderCalendarEntriesTable(currentSession), Session.getSortedColumnCalendarEntriesTable(currentSession), cf.jTableCalendarEntries);
        } catch (Throwable ex) {
        }

        /*
         * Is called when the user changes the data in one of the editable cells
         */
        cf.editableTableModel.addTableModelListener(new TableModelListener() {

            public void tableChanged(TableModelEvent e) {
                // Inserted and deleted rows are ignored; only updates can be cell edits.
                if (e.getType() != TableModelEvent.UPDATE)
                    return;

                // only a single changed cell is handled
                if (e.getFirstRow() < 0 || e.getFirstRow() != e.getLastRow() || e.getColumn() < 0)
                    return;

                // Event row and column indices are in model coordinates, which is what
                // handleEntryChanged expects.
                handleEntryChanged(e.getFirstRow(), e.getColumn(), cf);
            }
        });

        // A selection in either tree triggers handleSelectedNodeChanged for this form.
        AddressBookForm.addTreeSelectionListeners(cf.jTreeOwnCalendar, cf.jTreePublicCalendars, () -> handleSelectedNodeChanged(cf));
        // Keeps the session's stored sort column and column widths up to date as the user changes
        // them.
        AddressBookForm.saveSortedColumnAndColumnWidths(cf.jTableCalendarEntries, Session::setSortedColumnCalendarEntriesTable, Session::setColumnWidthCalendarEntriesTable, currentSession);
        AddressBookForm.restoreAndSaveDividerLocation(cf.jSplitPane, Session.getJSplitPaneCalendarFormDividerLocation(currentSession), Session::setJSplitPaneCalendarFormDividerLocation, currentSession);

        // Selecting the own calendar's root after the listeners are registered makes the selection
        // callback fill the table, so the window opens showing the own entries.
        cf.jTreeOwnCalendar.setSelectionRow(0);

        return cf;
    }

    /**
     * shows the entries of the calendar again if it is the calendar currently shown
     * (called by CreateRRuleForm after it changed entries)
     */
    public static void handleTreeNodeChanged(FBMSCalendar calendar, CalendarForm cf) {
        // A null form makes this a no-op.
        if (cf == null) {
            return;
        }

        ((DefaultTreeModel) cf.jTreeOwnCalendar.getModel()).nodeChanged(cf.ownCalendar);

        // Compared by identity: the table is refilled only if the given calendar object is the one
        // currently selected.
        if (getSelectedCalendar(cf) == calendar) {
            handleSelectedNodeChanged(cf);
        }
    }

    /**
     * Replaces the default German texts set in initComponents with texts looked up by numeric id
     * in the session's language mapping. Headers are set on view columns 0 to 9, which exist
     * because column 10 has already been removed.
     */
    private static void setLanguage(CalendarForm cf) {
        HashMap<Integer, String> idTextMapping = Session.getIDTextMapping(cf.currentSession);

        // The title combines translated text 1328 with the session's string form.
        cf.setTitle(GeneralHelper.getTextInLanguage(idTextMapping, 1328, null) + " - " + cf.currentSession.toString() + " - WebServiceClient - FB Software");

        cf.jMenuFile.setText(GeneralHelper.getTextInLanguage(idTextMapping, 203, null));
        cf.jMenuItemImportICS.setText(GeneralHelper.getTextInLanguage(idTextMapping, 443, null));
        cf.jMenuItemExportICS.setText(GeneralHelper.getTextInLanguage(idTextMapping, 1320, null));
        cf.jMenuItemReload.setText(GeneralHelper.getTextInLanguage(idTextMapping, 1318, null));
        cf.jMenuItemClose.setText(GeneralHelper.getTextInLanguage(idTextMapping, 267, null));

        cf.jButtonNewEntry.setText(GeneralHelper.getTextInLanguage(idTextMapping, 428, null));
        cf.jButtonRecurrence.setText(GeneralHelper.getTextInLanguage(idTextMapping, 509, null));
        cf.jButtonDelete.setText(GeneralHelper.getTextInLanguage(idTextMapping, 220, null));

        cf.jMenuItemRecurrence.setText(GeneralHelper.getTextInLanguage(idTextMapping, 509, null));
        cf.jMenuItemSetToPublic.setText(GeneralHelper.getTextInLanguage(idTextMapping, 433, null));
        cf.jMenuItemSetToNotPublic.setText(GeneralHelper.getTextInLanguage(idTextMapping, 434, null));
        cf.jMenuItemDelete.setText(GeneralHelper.getTextInLanguage(idTextMapping, 220, null));
        cf.jMenuItemSelectAll.setText(GeneralHelper.getTextInLanguage(idTextMapping, 337, null));

        cf.jTableCalendarEntries.getColumnModel().getColumn(0).setHeaderValue(GeneralHelper.getTextInLanguage(idTextMapping, 420, null)); // public
        cf.jTableCalendarEntries.getColumnModel().getColumn(1).setHeaderValue(GeneralHelper.getTextInLanguage(idTextMapping, 491, null)); // summary
        cf.jTableCalendarEntries.getColumnModel().getColumn(2).setHeaderValue(GeneralHelper.getTextInLanguage(idTextMapping, 422, null)); // from
        cf.jTableCalendarEntries.getColumnModel().getColumn(3).setHeaderValue(GeneralHelper.getTextInLanguage(idTextMapping, 423, null)); // to
        cf.jTableCalendarEntries.getColumnModel().getColumn(4).setHeaderValue(GeneralHelper.getTextInLanguage(idTextMapping, 424, null)); // remind
        cf.jTableCalendarEntries.getColumnModel().getColumn(5).setHeaderValue(GeneralHelper.getTextInLanguage(idTextMapping, 615, null)); // remind recipients
        cf.jTableCalendarEntries.getColumnModel().getColumn(6).setHeaderValue(GeneralHelper.getTextInLanguage(idTextMapping, 15, null)); // location
        cf.jTableCalendarEntries.getColumnModel().getColumn(7).setHeaderValue(GeneralHelper.getTextInLanguage(idTextMapping, 23, null)); // ressources
        cf.jTableCalendarEntries.getColumnModel().getColumn(8).setHeaderValue(GeneralHelper.getTextInLanguage(idTextMapping, 425, null)); // description
        cf.jTableCalendarEntries.getColumnModel().getColumn(9).setHeaderValue(GeneralHelper.getTextInLanguage(idTextMapping, 494, null)); // account name
        // setHeaderValue does not repaint the header itself, so the new texts would not appear
        // until the next repaint.
        cf.jTableCalendarEntries.getTableHeader().repaint();
    }

    /**
     * Looks at the selected node of either tree and returns null unless that node is a calendar.
     */
    private static FBMSCalendar getSelectedCalendar(CalendarForm cf) {
        Object node = AddressBookForm.getSelectedNode(cf.jTreeOwnCalendar, cf.jTreePublicCalendars);

        if (node instanceof FBMSCalendar) {
            return (FBMSCalendar) node;
        }

        return null;
    }

    /**
     * True as soon as any node of the own calendar tree is selected, no matter which one. The
     * selection in the public tree is not checked.
     */
    private static boolean isOwnCalendarSelected(CalendarForm cf) {
        return cf.jTreeOwnCalendar.getSelectionCount() > 0;
    }

    /**
     * Refreshes everything that depends on the tree selection: it fetches public entries on first
     * use, enables the own-calendar actions only for the own tree, and refills the table.
     */
    private static void handleSelectedNodeChanged(CalendarForm cf) {
        FBMSCalendar calendar = getSelectedCalendar(cf);

        // the public calendars are loaded when they are shown for the first time
        if (calendar == cf.allPublicCalendar && !cf.publicCalendarLoaded) {
            // Fetches the entries of all public calendars into the combined calendar for this
            // session.
            GeneralHelper.getPublicCalendarEntries(cf.allPublicCalendar, cf.currentSession);
            // The flag is set before the tree is rebuilt and reselected. A selection event fired
            // by the next two steps then re-enters this method without fetching again.
            cf.publicCalendarLoaded = true;
            ((DefaultTreeModel) cf.jTreePublicCalendars.getModel()).nodeStructureChanged(cf.allPublicCalendar);
            // The structure change can drop the tree selection, so the root is selected again.
            cf.jTreePublicCalendars.setSelectionRow(0);
        }

        boolean isOwnCalendar = isOwnCalendarSelected(cf);
        cf.jButtonNewEntry.setEnabled(isOwnCalendar);
        cf.jButtonRecurrence.setEnabled(isOwnCalendar);
        cf.jButtonDelete.setEnabled(isOwnCalendar);
        // Import is disabled unless the own calendar is selected, because imported entries go into
        // the own calendar and fillTable runs only when it is shown.
        cf.jMenuItemImportICS.setEnabled(isOwnCalendar);

        fillTable(calendar, cf);
    }

    /**
     * Rebuilds all rows from the calendar's current entries. A null calendar leaves the table
     * empty.
     */
    private static void fillTable(FBMSCalendar calendar, CalendarForm cf) {
        // A running edit is cancelled first. Otherwise its value could be written into a row of
        // the new data once the rows are replaced.
        if (cf.jTableCalendarEntries.isEditing()) {
            cf.jTableCalendarEntries.getCellEditor().cancelCellEditing();
        }

        // Guards the listener while the model is rebuilt. setRowCount(0) and the final
        // data-changed event do not look like single-cell updates anyway, so the listener's own
        // filter also ignores them.
        cf.tableChanging = true;
        cf.editableTableModel.setRowCount(0);

        if (calendar != null) {
            // Rows are appended directly to the data vector, which fires no per-row events. The
            // single fireTableDataChanged below then tells the table and its sorter about all rows
            // at once.
            Vector dataVector = cf.editableTableModel.getDataVector();

            // The calendar's monitor is held while its entries are read, the same lock the
            // handlers hold while changing the own calendar.
            synchronized (calendar) {
                // Row order follows the iteration order of the calendar's entry map; the row
                // sorter reorders the view.
                for (CalendarEntry entry : FBMSCalendar.getAllEntries(calendar).values()) {
                    Vector row = new Vector<>();

                    row.add(CalendarEntry.getIsPublic(entry));
                    row.add(CalendarEntry.getSummary(entry));
                    row.add(CalendarEntry.getFrom(entry));
                    row.add(CalendarEntry.getTo(entry));
                    row.add(CalendarEntry.getRemindBeforeStartTimeSpan(entry));
                    row.add(CalendarEntry.getReminderRecipients(entry));
                    row.add(CalendarEntry.getLocation(entry));
                    row.add(CalendarEntry.getResources(entry));
                    row.add(CalendarEntry.getDescription(entry));
                    row.add(CalendarEntry.getAccountName(entry));
                    // The entry itself goes into hidden column 10, so handlers can map a row back
                    // to its CalendarEntry.
                    row.add(entry);

                    dataVector.add(row);
                }
            }
        }

        cf.editableTableModel.fireTableDataChanged();
        cf.tableChanging = false;
    }

    /**
     * writes the changed cell into the calendar entry and sends the entry to the server
     */
    private static void handleEntryChanged(int modelRowIndex, int modelColumnIndex, CalendarForm cf) {
        if (cf.tableChanging)
            return;

        // Skips an event for a row that no longer exists in the model.
        if (modelRowIndex >= cf.editableTableModel.getRowCount())
            return;

        // The entry object stored in hidden column 10 of the same model row.
        CalendarEntry entry = (CalendarEntry) cf.editableTableModel.getValueAt(modelRowIndex, 10);

        if (entry == null)
            return;

        Object value = cf.editableTableModel.getValueAt(modelRowIndex, modelColumnIndex);

        // Chooses the setter by model column. For example, an edit in column 2 stores the new
        // FBMSDateTime as the entry's start.
        switch (modelColumnIndex) {
            case 0: // public
                CalendarEntry.setIsPublic((Boolean) value, entry);
                break;
            case 1:
                // A null summary is stored as an empty string; other text columns pass their value
                // on unchanged.
                CalendarEntry.setSummary(value == null ? "" : value.toString(), entry);
                break;
            case 2:
                CalendarEntry.setFrom((FBMSDateTime) value, entry);
                break;
            case 3:
                CalendarEntry.setTo((FBMSDateTime) value, entry);
                break;
            case 4:
                CalendarEntry.setRemindBeforeStartTimeSpan((TimeSpan) value, entry);
                break;
            case 5:
                CalendarEntry.setReminderRecipients((String) value, entry);
                break;
            case 6:
                CalendarEntry.setLocation((String) value, entry);
                break;
            case 7:
                CalendarEntry.setResources((String) value, entry);
                break;
            case 8:
                CalendarEntry.setDescription((String) value, entry);
                break;
            // Columns 9 and 10 are not editable, so an update for them returns without contacting
            // the server.
            default:
                return;
        }

        // Edits are possible only while the own calendar is selected, so the own calendar's lock
        // covers this server update.
        synchronized (cf.ownCalendar) {
            GeneralHelper.setCalendarEntry(entry, cf.currentSession);
        }

        // Runs after the server update, so the reminder check sees the changed values.
        CalendarEntry.checkReminding(null, entry);
    }

    /**
     * Asks for a summary, creates the entry on the server, adds it locally, and then selects its
     * row.
     */
    private static void handleNewCalendarEntry(CalendarForm cf) {
        if (!isOwnCalendarSelected(cf))
            return;

        HashMap<Integer, String> idTextMapping = Session.getIDTextMapping(cf.currentSession);
        // The dialog returns null when cancelled, which ends the method. An empty summary is
        // accepted.
        String summary = (String) JOptionPane.showInputDialog(cf, GeneralHelper.getFormatedText(GeneralHelper.getTextInLanguage(idTextMapping, 568, null)), GeneralHelper.getTextInLanguage(idTextMapping, 428, null), JOptionPane.QUESTION_MESSAGE, null, null, "");

        if (summary == null)
            return;

        // The new entry is built from the summary and the current time in milliseconds.
        CalendarEntry entry = CalendarEntry.construct(summary, System.currentTimeMillis(), cf.currentSession);
        CalendarEntry.setAccountName(Session.getAccountName(cf.currentSession), entry);

        synchronized (cf.ownCalendar) {
            // The server is asked first; the entry is added to the local calendar only if that
            // call succeeds.
            if (!GeneralHelper.addCalendarEntry(entry, cf.currentSession))
                return;

            FBMSCalendar.addEntry(entry, cf.ownCalendar);
        }

        fillTable(cf.ownCalendar, cf);

        // select the new entry
        for (int i = 0; i < cf.jTableCalendarEntries.getRowCount(); i++) {
            // Searches the view rows by object identity, because sorting can place the new row
            // anywhere.
            if (GeneralHelper.getCalendarEntry(i, cf.jTableCalendarEntries) == entry) {
                cf.jTableCalendarEntries.getSelectionModel().setSelectionInterval(i, i);
                // Scrolls the new row into view in case it is outside the visible part of the
                // table.
                cf.jTableCalendarEntries.scrollRectToVisible(cf.jTableCalendarEntries.getCellRect(i, 0, true));
                break;
            }
        }
    }

    /**
     * Deletes the selected entries after a confirmation, using one server call for all of them,
     * then reloads the own calendar.
     */
    private static void handleDeleteCalendarEntries(CalendarForm cf) {
        if (!isOwnCalendarSelected(cf))
            return;

        // These are view indices; GeneralHelper.getCalendarEntry below resolves each one to its
        // entry.
        int[] selectedRows = cf.jTableCalendarEntries.getSelectedRows();

        if (selectedRows.length == 0)
            return;

        HashMap<Integer, String> idTextMapping = Session.getIDTextMapping(cf.currentSession);
        // Text 1321 is the question and text 220 the title. Any answer other than yes, including
        // closing the dialog, cancels.
        int answer = JOptionPane.showConfirmDialog(cf, GeneralHelper.getFormatedText(GeneralHelper.getTextInLanguage(idTextMapping, 1321, null)), GeneralHelper.getTextInLanguage(idTextMapping, 220, null), JOptionPane.YES_NO_OPTION);

        if (answer != JOptionPane.YES_OPTION)
            return;

        ArrayList<CalendarEntry> entriesToDelete = new ArrayList<>();

        for (int i = 0; i < selectedRows.length; i++) {
            CalendarEntry entry = GeneralHelper.getCalendarEntry(selectedRows[i], cf.jTableCalendarEntries);

            // Rows that do not resolve to an entry are skipped instead of being sent to the
            // server.
            if (entry != null)
                entriesToDelete.add(entry);
        }

        synchronized (cf.ownCalendar) {
            // If the server call fails, nothing is changed locally.
            if (!GeneralHelper.deleteCalendarEntries(entriesToDelete, cf.currentSession))
                return;

            // Timers of the deleted entries are stopped, so no reminders fire for them.
            for (CalendarEntry entry : entriesToDelete)
                CalendarEntry.stopTimer(entry);

            // The own calendar is reloaded from the server instead of removing the entries
            // locally, so the local list matches the server.
            GeneralHelper.reloadOwnCalendar(cf.ownCalendar, cf.currentSession);
        }

        fillTable(cf.ownCalendar, cf);
    }

    /**
     * Sets the public flag of all selected entries, first on the server and then in the entries
     * and the table cells.
     */
    private static void handleSetPublicStateOfSelectedEntries(boolean setToPublic, CalendarForm cf) {
        if (!isOwnCalendarSelected(cf))
            return;

        int[] selectedRows = cf.jTableCalendarEntries.getSelectedRows();

        // Returns before any local change if the server update fails.
        if (!GeneralHelper.setPublicStateOfCalendarEntries(setToPublic, selectedRows, cf.jTableCalendarEntries, cf.currentSession))
            return;

        // The single-cell writes below would otherwise reach handleEntryChanged and send each
        // entry to the server a second time.
        cf.tableChanging = true;

        for (int i = 0; i < selectedRows.length; ++i) {
            int rowIndex = selectedRows[i];
            CalendarEntry entry = GeneralHelper.getCalendarEntry(rowIndex, cf.jTableCalendarEntries);
            CalendarEntry.setIsPublic(setToPublic, entry);
            // rowIndex is a view row; the helper converts it to the model row before writing
            // column 0.
            GeneralHelper.convertToModelAndSetValueAt(setToPublic, rowIndex, 0, cf.jTableCalendarEntries);
        }

        cf.tableChanging = false;
    }

    /**
     * Opens the recurrence form for the selected view rows; nothing opens when no row is selected.
     */
    private static void handleRecurrence(CalendarForm cf) {
        if (!isOwnCalendarSelected(cf))
            return;

        int[] selectedRows = cf.jTableCalendarEntries.getSelectedRows();

        if (selectedRows.length == 0)
            return;

        // The form receives the table, the selected view rows and this form; the default time zone
        // is passed along.
        CreateRRuleForm.construct(TimeZone.getDefault(), cf.jTableCalendarEntries, selectedRows, cf.currentSession, cf).setVisible(true);
    }

    /**
     * Lets the user pick an ICS file and adds the entries recognised in it to the session's
     * calendar.
     */
    private static void handleImportICS(CalendarForm cf) {
        JFileChooser fc = new JFileChooser();
        fc.setCurrentDirectory(GeneralHelper.currentDirectory);
        fc.addChoosableFileFilter(GeneralHelper.icsFileFilter);
        fc.setFileFilter(GeneralHelper.icsFileFilter);

        if (fc.showOpenDialog(cf) != JFileChooser.APPROVE_OPTION)
            return;

        // The chosen folder is remembered in GeneralHelper for the next file dialog.
        GeneralHelper.currentDirectory = fc.getCurrentDirectory();

        synchronized (cf.ownCalendar) {
            // Parsing and adding run while holding the own calendar's lock; the builder is created
            // with a capacity of 150.
            GeneralHelper.parseICSAndAddRecognizedEntriesToCalendar(fc.getSelectedFile(), cf.currentSession, FBMSStringBuilder.construct(150));
        }

        // The table is refilled only if it is showing the own calendar, which is where imported
        // entries go.
        if (isOwnCalendarSelected(cf))
            fillTable(cf.ownCalendar, cf);
    }

    /**
     * Writes entries shown in the table to an ICS file chosen by the user, asking before it
     * overwrites a file.
     */
    private static void handleExportICS(CalendarForm cf) {
        JFileChooser fc = new JFileChooser();
        fc.setCurrentDirectory(GeneralHelper.currentDirectory);
        fc.addChoosableFileFilter(GeneralHelper.icsFileFilter);
        fc.setFileFilter(GeneralHelper.icsFileFilter);

        if (fc.showSaveDialog(cf) != JFileChooser.APPROVE_OPTION)
            return;

        GeneralHelper.currentDirectory = fc.getCurrentDirectory();
        File outputFile = fc.getSelectedFile();

        // The extension check ignores case. "termine" becomes "termine.ics", while "Termine.ICS"
        // is kept as it is.
        if (!outputFile.getName().toLowerCase().endsWith(".ics"))
            outputFile = new File(outputFile.getPath() + ".ics");

        // The confirmation is only needed after the extension is added, since that can name a
        // different, existing file. Text 378 gets the path as its argument.
        if (outputFile.exists()) {
            HashMap<Integer, String> idTextMapping = Session.getIDTextMapping(cf.currentSession);
            int answer = JOptionPane.showConfirmDialog(cf, GeneralHelper.getFormatedText(GeneralHelper.getTextInLanguage(idTextMapping, 378, new Object[] {outputFile.getPath()})), GeneralHelper.getTextInLanguage(idTextMapping, 379, null), JOptionPane.YES_NO_OPTION);

            if (answer != JOptionPane.YES_OPTION)
                return;
        }

        // selected entries only, if there are any
        GeneralHelper.writeICSFile(outputFile, cf.jTableCalendarEntries.getSelectedRowCount() > 0, cf.jTableCalendarEntries);
    }

    /**
     * Reloads the own calendar, marks the public calendars for a new fetch, and refreshes the
     * table for whatever is selected.
     */
    private static void handleReload(CalendarForm cf) {
        synchronized (cf.ownCalendar) {
            GeneralHelper.reloadOwnCalendar(cf.ownCalendar, cf.currentSession);
        }

        // Public entries are fetched again the next time the combined public calendar is shown.
        cf.publicCalendarLoaded = false;

        // When the public root is shown, the public entries are fetched again at once and the
        // table is refilled.
        if (getSelectedCalendar(cf) == cf.allPublicCalendar) {
            handleSelectedNodeChanged(cf);
        } else if (getSelectedCalendar(cf) == null || isOwnCalendarSelected(cf)) {
            // The own root may already be selected, in which case no selection event fires, so
            // handleSelectedNodeChanged is called directly.
            cf.jTreePublicCalendars.clearSelection();
            cf.jTreeOwnCalendar.setSelectionRow(0);
            handleSelectedNodeChanged(cf);
        } else {
            // Another public node is selected: the selection moves to the public root, and the
            // selection callback shows the public calendar again.
            cf.jTreePublicCalendars.setSelectionRow(0);
        }
    }

    /**
     * Popup actions need the own calendar and at least one selected row; select all is always
     * enabled.
     */
    private static void handlePopupMenuWillBecomeVisible(CalendarForm cf) {
        boolean enable = isOwnCalendarSelected(cf) && cf.jTableCalendarEntries.getSelectedRowCount() > 0;

        cf.jMenuItemRecurrence.setEnabled(enable);
        cf.jMenuItemSetToPublic.setEnabled(enable);
        cf.jMenuItemSetToNotPublic.setEnabled(enable);
        cf.jMenuItemDelete.setEnabled(enable);
    }

    /**
     * Builds the component tree and its listeners. Each handler receives this form, and
     * setLanguage later replaces the German default texts.
     */
    private void initComponents() {

        jPopupMenuCalendarEntries = new javax.swing.JPopupMenu();
        jMenuItemRecurrence = new javax.swing.JMenuItem();
        jSeparator1 = new javax.swing.JPopupMenu.Separator();
        jMenuItemSetToPublic = new javax.swing.JMenuItem();
        jMenuItemSetToNotPublic = new javax.swing.JMenuItem();
        jSeparator2 = new javax.swing.JPopupMenu.Separator();
        jMenuItemDelete = new javax.swing.JMenuItem();
        jMenuItemSelectAll = new javax.swing.JMenuItem();
        jToolBar = new javax.swing.JToolBar();
        jButtonNewEntry = new javax.swing.JButton();
        jButtonRecurrence = new javax.swing.JButton();
        jButtonDelete = new javax.swing.JButton();
        jSplitPane = new javax.swing.JSplitPane();
        jPanelTrees = new javax.swing.JPanel();
        jScrollPaneOwnCalendar = new javax.swing.JScrollPane();
        jTreeOwnCalendar = new javax.swing.JTree();
        jScrollPanePublicCalendars = new javax.swing.JScrollPane();
        jTreePublicCalendars = new javax.swing.JTree();
        jScrollPaneCalendarEntries = new javax.swing.JScrollPane();
        jTableCalendarEntries = new javax.swing.JTable();
        jMenuBar = new javax.swing.JMenuBar();
        jMenuFile = new javax.swing.JMenu();
        jMenuItemImportICS = new javax.swing.JMenuItem();
        jMenuItemExportICS = new javax.swing.JMenuItem();
        jMenuItemReload = new javax.swing.JMenuItem();
        jMenuItemClose = new javax.swing.JMenuItem();

        // The enabled state of the popup items is recomputed each time the popup opens, because
        // the selection may have changed since.
        jPopupMenuCalendarEntries.addPopupMenuListener(new javax.swing.event.PopupMenuListener() {
            public void popupMenuCanceled(javax.swing.event.PopupMenuEvent evt) {
            }
            public void popupMenuWillBecomeInvisible(javax.swing.event.PopupMenuEvent evt) {
            }
            public void popupMenuWillBecomeVisible(javax.swing.event.PopupMenuEvent evt) {
                handlePopupMenuWillBecomeVisible(CalendarForm.this);
            }
        });

        jMenuItemRecurrence.setText("Turnus");
        jMenuItemRecurrence.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                handleRecurrence(CalendarForm.this);
            }
        });
        jPopupMenuCalendarEntries.add(jMenuItemRecurrence);
        jPopupMenuCalendarEntries.add(jSeparator1);

        jMenuItemSetToPublic.setText("Auf \"öffentlich\" setzen");
        jMenuItemSetToPublic.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                handleSetPublicStateOfSelectedEntries(true, CalendarForm.this);
            }
        });
        jPopupMenuCalendarEntries.add(jMenuItemSetToPublic);

        jMenuItemSetToNotPublic.setText("Auf \"nicht öffentlich\" setzen");
        jMenuItemSetToNotPublic.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                handleSetPublicStateOfSelectedEntries(false, CalendarForm.this);
            }
        });
        jPopupMenuCalendarEntries.add(jMenuItemSetToNotPublic);
        jPopupMenuCalendarEntries.add(jSeparator2);

        jMenuItemDelete.setText("Löschen");
        jMenuItemDelete.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                handleDeleteCalendarEntries(CalendarForm.this);
            }
        });
        jPopupMenuCalendarEntries.add(jMenuItemDelete);

        jMenuItemSelectAll.setText("Alles auswählen");
        jMenuItemSelectAll.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jTableCalendarEntries.selectAll();
            }
        });
        jPopupMenuCalendarEntries.add(jMenuItemSelectAll);

        // Closing disposes only this window.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Kalender - WebServiceClient - FB Software");

        jToolBar.setFloatable(false);

        jButtonNewEntry.setIcon(GeneralHelper.calendarEntryImageIcon);
        jButtonNewEntry.setText("Neuer Kalendereintrag");
        jButtonNewEntry.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                handleNewCalendarEntry(CalendarForm.this);
            }
        });
        jToolBar.add(jButtonNewEntry);

        jButtonRecurrence.setText("Turnus");
        jButtonRecurrence.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                handleRecurrence(CalendarForm.this);
            }
        });
        jToolBar.add(jButtonRecurrence);

        jButtonDelete.setText("Löschen");
        jButtonDelete.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                handleDeleteCalendarEntries(CalendarForm.this);
            }
        });
        jToolBar.add(jButtonDelete);

        getContentPane().add(jToolBar, java.awt.BorderLayout.PAGE_START);

        // The own calendar tree and the public calendar tree share the left pane, one above the
        // other.
        jPanelTrees.setLayout(new java.awt.GridLayout(2, 1, 0, 5));

        jScrollPaneOwnCalendar.setViewportView(jTreeOwnCalendar);
        jPanelTrees.add(jScrollPaneOwnCalendar);

        jScrollPanePublicCalendars.setViewportView(jTreePublicCalendars);
        jPanelTrees.add(jScrollPanePublicCalendars);

        jSplitPane.setLeftComponent(jPanelTrees);

        jTableCalendarEntries.setComponentPopupMenu(jPopupMenuCalendarEntries);
        jTableCalendarEntries.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                // The Delete key is ignored while a cell is being edited, so deleting text inside
                // a cell does not delete entries.
                if (evt.getKeyCode() == java.awt.event.KeyEvent.VK_DELETE && !jTableCalendarEntries.isEditing()) {
                    handleDeleteCalendarEntries(CalendarForm.this);
                }
            }
        });
        jScrollPaneCalendarEntries.setViewportView(jTableCalendarEntries);

        jSplitPane.setRightComponent(jScrollPaneCalendarEntries);

        getContentPane().add(jSplitPane, java.awt.BorderLayout.CENTER);

        jMenuFile.setText("Datei");

        jMenuItemImportICS.setText("Kalendereinträge importieren");
        jMenuItemImportICS.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                handleImportICS(CalendarForm.this);
            }
        });
        jMenuFile.add(jMenuItemImportICS);

        jMenuItemExportICS.setText("Kalendereinträge exportieren (ICS)...");
        jMenuItemExportICS.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                handleExportICS(CalendarForm.this);
            }
        });
        jMenuFile.add(jMenuItemExportICS);

        jMenuItemReload.setText("Neu laden");
        jMenuItemReload.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                handleReload(CalendarForm.this);
            }
        });
        jMenuFile.add(jMenuItemReload);

        jMenuItemClose.setText("Schließen");
        jMenuItemClose.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                // Same effect as closing the window.
                dispose();
            }
        });
        jMenuFile.add(jMenuItemClose);

        jMenuBar.add(jMenuFile);

        setJMenuBar(jMenuBar);

        pack();
    }

    /**
     * Components created in initComponents; construct and the static handlers reach them through
     * the form instance.
     */
    private javax.swing.JButton jButtonDelete;
    private javax.swing.JButton jButtonNewEntry;
    private javax.swing.JButton jButtonRecurrence;
    private javax.swing.JMenuBar jMenuBar;
    private javax.swing.JMenu jMenuFile;
    private javax.swing.JMenuItem jMenuItemClose;
    private javax.swing.JMenuItem jMenuItemDelete;
    private javax.swing.JMenuItem jMenuItemExportICS;
    private javax.swing.JMenuItem jMenuItemImportICS;
    private javax.swing.JMenuItem jMenuItemRecurrence;
    private javax.swing.JMenuItem jMenuItemReload;
    private javax.swing.JMenuItem jMenuItemSelectAll;
    private javax.swing.JMenuItem jMenuItemSetToNotPublic;
    private javax.swing.JMenuItem jMenuItemSetToPublic;
    private javax.swing.JPanel jPanelTrees;
    private javax.swing.JPopupMenu jPopupMenuCalendarEntries;
    private javax.swing.JScrollPane jScrollPaneCalendarEntries;
    private javax.swing.JScrollPane jScrollPaneOwnCalendar;
    private javax.swing.JScrollPane jScrollPanePublicCalendars;
    private javax.swing.JPopupMenu.Separator jSeparator1;
    private javax.swing.JPopupMenu.Separator jSeparator2;
    private javax.swing.JSplitPane jSplitPane;
    private javax.swing.JTable jTableCalendarEntries;
    private javax.swing.JToolBar jToolBar;
    private javax.swing.JTree jTreeOwnCalendar;
    private javax.swing.JTree jTreePublicCalendars;
}
