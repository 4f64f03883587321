/*
 * Shows a window that gives one recurrence rule, written as a string such as
 * FREQ=WEEKLY;BYDAY=MO,FR;INTERVAL=2, to a group of calendar entries copied from another table,
 * and stores every entry on the server when the user presses Close. construct copies the chosen
 * rows into a local table whose hidden last model column holds each CalendarEntry object. It fills
 * the combo boxes with localized labels and loads the first entry's rule through updateRRule,
 * which parses the string back into the controls. Every control listener calls createRRule, which
 * rebuilds the read-only rule text from the controls unless the createRRule flag has been cleared
 * while updateRRule is loading them. Cell edits are written back to the entry of the lead row by
 * handleEntryChanged. The Close button writes the displayed rule into every row's entry, sends
 * each entry through GeneralHelper.setCalendarEntry, and dispose then tells the CalendarForm when
 * at least one store succeeded.
 */
package webserviceclient;

import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;

/**
 * Instances come from construct, which calls initComponents right after the implicit constructor.
 * Nearly all logic lives in static helpers that receive the form as a parameter and read its
 * component fields directly.
 */
public class CreateRRuleForm extends javax.swing.JFrame {

    /**
     * One editor instance is shared by the from, to, reminder, reminder recipient and description
     * columns. construct gives it the session's address book and the time zone before it is
     * installed on those columns.
     */
    private CalendarEntryTableCellEditor calendarTableCellEditor = new CalendarEntryTableCellEditor();
    /**
     * While true, handleEntryChanged ignores table model updates, so values are not copied back
     * into the entries.
     */
    private boolean tableChanging = false;
    /**
     * Set by the Close handler when GeneralHelper.setCalendarEntry reports success for at least
     * one row. dispose reads it to decide whether the CalendarForm must refresh its calendar tree.
     */
    private boolean calendarChanged = false;
    private Session currentSession;
    /**
     * The form that opened this window. dispose passes it to CalendarForm.handleTreeNodeChanged
     * after entries were stored.
     */
    private CalendarForm calendarForm;

    // the last column holds the CalendarEntry object itself and is not shown in the table
    private DefaultTableModel editableTableModel = new DefaultTableModel(
            new Object[][] {

            },
            new String[] {
                "Öffentlich", "Zusammenfassung", "Von", "Bis", "Erinnerung", "per Mail an", "Ort", "Belegte Resourcen", "Beschreibung", "Konto", "CalendarEntry"
            }
    ) {
        // Per-column classes let JTable choose renderers and editors. The eleven entries line up
        // with the eleven header names, and index 10 is the CalendarEntry that each row edits.
        Class[] types = new Class[] {
            Boolean.class, String.class, FBMSDateTime.class, FBMSDateTime.class, TimeSpan.class, String.class, String.class, String.class, String.class, String.class, CalendarEntry.class
        };

        @Override
        public Class getColumnClass(int columnIndex) {
            // Looks up the class by model column. An index above 10 would throw
            // ArrayIndexOutOfBoundsException.
            return types[columnIndex];
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            // Only model columns 0 to 8 can be edited. Column 9 (account name) and column 10 (the
            // entry object) are read-only, so handleEntryChanged never sees an edit for them.
            return column < 9;
        }
    };

    /**
     * Builds, sizes and fills the window, but does not make it visible. selectedRows are row
     * indexes of jTableCalEntries, resolved through GeneralHelper.getCalendarEntry. The steps run
     * in a fixed order: the session, address book and time zone are set first, then the table
     * model is swapped, the labels and combo items are set, the editors and listeners are
     * installed, the rows are copied, all rows are selected, and finally row 0's rule is loaded
     * into the controls.
     */
    public static CreateRRuleForm construct(TimeZone timeZone, JTable jTableCalEntries, int[] selectedRows, Session currentSession, CalendarForm calendarForm) {
        CreateRRuleForm crf = new CreateRRuleForm();
        crf.initComponents();

        crf.calendarForm = calendarForm;
        crf.currentSession = currentSession;

        // The shared cell editor must know the address book before any cell can be edited. The
        // address book is taken from the session that was just stored on the form.
        CalendarEntryTableCellEditor.setAddressBook(Session.getAddressBook(crf.currentSession), crf.calendarTableCellEditor);

        // position in the middle of the screen
        // calculate maximum values for width and height
        Rectangle maxWindowSize = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        // The window is as wide as the source table plus 15 pixels, capped at 100 pixels less than
        // the usable screen width, and 50 pixels less than the usable height. For example, with
        // 1920x1040 usable bounds and a 1200-pixel table, the window is min(1215, 1820) = 1215
        // pixels wide and 990 pixels high.
        int windowWidth = Math.min(jTableCalEntries.getWidth() + 15, maxWindowSize.width - 100);
        crf.setSize(windowWidth, maxWindowSize.height - 50);
        // Matching the preferred size to the explicit size keeps a later layout pass or pack from
        // shrinking the window back to what initComponents computed.
        crf.setPreferredSize(crf.getSize());
        // Halving with an unsigned shift gives the centre offsets. Continuing the example, x = 960
        // - 607 = 353 and y = 520 - 495 = 25.
        int x = (maxWindowSize.width >>> 1) - (crf.getWidth() >>> 1);
        int y = (maxWindowSize.height >>> 1) - (crf.getHeight() >>> 1);
        crf.setLocation(x, y);

        crf.setIconImage(GeneralHelper.fbmsSmallAppIconImage);

        // Turning off column creation before setModel keeps the ten TableColumns built from the
        // model in initComponents. As a result, model column 10, which holds the CalendarEntry,
        // has no view column and stays hidden. If the two calls were swapped, the table would
        // rebuild its columns and show all eleven.
        crf.jTableCalendarEntries.setAutoCreateColumnsFromModel(false);
        crf.jTableCalendarEntries.setModel(crf.editableTableModel);

        // setLanguage must run after the model swap, because setLanguageTableHeader titles view
        // columns 0 to 9 and applies the stored widths and sort column. It also fills the combo
        // boxes, whose first added items fire their action handlers.
        setLanguage(crf);

        // The day-of-month combo holds the strings "1" to "31", so the item at index n is day n+1.
        // updateRRule selects BYMONTHDAY=d at index d-1, and createRRule appends the selected
        // item's text unchanged.
        for (int i = 1; i <= 31; ++i)
            crf.jComboBoxDayOptions1.addItem("" + i);
        
        CalendarEntryTableCellEditor.setTimeZone(timeZone, crf.calendarTableCellEditor);
        // Columns without this editor use the default editor for their class: a checkbox for
        // column 0 (Boolean) and text fields for the String columns 1, 6 and 7.
        crf.jTableCalendarEntries.getColumnModel().getColumn(2).setCellEditor(crf.calendarTableCellEditor); // from
        crf.jTableCalendarEntries.getColumnModel().getColumn(3).setCellEditor(crf.calendarTableCellEditor); // to
        crf.jTableCalendarEntries.getColumnModel().getColumn(4).setCellEditor(crf.calendarTableCellEditor); // Erinnerung
        crf.jTableCalendarEntries.getColumnModel().getColumn(5).setCellEditor(crf.calendarTableCellEditor); // per Mail an
        crf.jTableCalendarEntries.getColumnModel().getColumn(8).setCellEditor(crf.calendarTableCellEditor); // description

        // The custom renderer replaces the default checkbox renderer for Boolean cells, which only
        // column 0 contains.
        crf.jTableCalendarEntries.setDefaultRenderer(Boolean.class, new CalendarEntryTableCellRenderer());
        
        /*
         * Is called when the user releases the mouse button after a selection
         */
        crf.jTableCalendarEntries.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

            @Override
            public void valueChanged(ListSelectionEvent e) {
                // A drag selection sends many adjusting events; only the final one is handled, so
                // the rule is loaded once per selection.
                if (e.getValueIsAdjusting())
                    return;

                int numberOfSelectedRows = crf.jTableCalendarEntries.getSelectedRowCount();
                // The public and not-public menu items act on the selected rows, so they are
                // enabled only while at least one row is selected.
                boolean enable = (numberOfSelectedRows > 0);

                crf.jMenuItemSetToNotPublic.setEnabled(enable);
                crf.jMenuItemSetToPublic.setEnabled(enable);
                
                // The lead index is a view row. It is -1 after clearSelection, for example when
                // the last row has been deleted.
                int leadSelectionIndex = crf.jTableCalendarEntries.getSelectionModel().getLeadSelectionIndex();
                if (leadSelectionIndex < 0) // no row is selected
                    return;

                // Loads the lead row's rule into the controls. This replaces whatever rule the
                // text field showed before, so the rule that Close applies becomes the lead row's
                // rule unless the user changes the controls afterwards.
                updateRRule(leadSelectionIndex, crf);
            }
        });
        
        /*
         * Is called when the user changes the data in one of the editable cells
         */
        crf.editableTableModel.addTableModelListener(new TableModelListener() {

            public void tableChanged(TableModelEvent e) {
                // Insert and delete events, such as those from fillTable, addRow and removeRow,
                // are ignored. Only value changes in existing rows are copied into the entries.
                if (e.getType() != TableModelEvent.UPDATE)
                    return;

                if (crf.jTableCalendarEntries.getSelectedRowCount() == 0)
                    return;

                // The changed entry is taken to be the lead row, not e.getFirstRow(). Edits happen
                // in the row that holds the cell being edited, which is normally the lead row.
                int leadSelectionIndex = crf.jTableCalendarEntries.getSelectionModel().getLeadSelectionIndex();
                if (leadSelectionIndex < 0) // no row is selected
                    return;

                // The event carries a model column index. Because column reordering is turned off
                // in initComponents, the view index equals the model index for columns 0 to 9,
                // which is what the switch in handleEntryChanged expects.
                handleEntryChanged(leadSelectionIndex, crf.jTableCalendarEntries.convertColumnIndexToView(e.getColumn()), crf);
            }
        });


        // Rows are copied only after both listeners are in place. The copy adds rows as an INSERT
        // event, which the model listener ignores.
        fillTable(jTableCalEntries, selectedRows, crf);
        // Selecting every row enables the public and not-public menu items, and those items then
        // apply to all copied entries unless the user narrows the selection.
        crf.jTableCalendarEntries.selectAll();

        // Explicitly loads the first row's rule. selectAll already fired the selection listener
        // for its lead row, which after select-all may be a different row, so this call makes sure
        // the form starts from row 0's rule.
        updateRRule(0, crf);

        return crf;
    }

    /**
     * Combo item for the frequency. type holds one of the constants and label holds the localized
     * text. The constants are not combo indexes: setLanguage adds noRecurrence first, so index 0
     * means no recurrence and indexes 1 to 5 mean hourly to yearly, which are the indexes
     * updateRRule selects.
     */
    private class Freq {
        public static final int hourly = 0;
        public static final int daily = 1;
        public static final int weekly = 2;
        public static final int monthly = 3;
        public static final int yearly = 4;
        public static final int noRecurrence = 5;

        public int type;
        public String label;
        /**
         * JComboBox renders items through toString, so the combo shows the localized label while
         * code reads type.
         */
        public String toString() {
            return label;
        }
    }

    /**
     * Combo item for the position of a day within the month (first, second, third, fourth or
     * last). The constants 0 to 4 equal the item indexes in jComboBoxDayOptions3, because
     * setLanguage adds the items in that order.
     */
    private class DayOption1 {
        public static final int first = 0;
        public static final int second = 1;
        public static final int third = 2;
        public static final int fourth = 3;
        public static final int last = 4;

        public int type;
        public String label;
        public String toString() {
            return label;
        }
    }

    /**
     * Combo item for which day to use. jComboBoxDayOptions4 holds Monday to Sunday, then day,
     * weekday and weekend day, so an item's index differs from its type. For example, sunday has
     * type 0 but sits at index 6, which is why updateRRule searches the combo by type.
     */
    private class DayOption2 {
        public static final int sunday = 0;
        public static final int monday = 1;
        public static final int tuesday = 2;
        public static final int wednesday = 3;
        public static final int thursday = 4;
        public static final int friday = 5;
        public static final int saturday = 6;
        public static final int weekday = 7;
        public static final int weekend_day = 8;
        public static final int day = 9;

        public int type;
        public String label;
        public String toString() {
            return label;
        }
    }

    /**
     * Combo item for how the recurrence ends. The constants 0 to 2 equal the item indexes in
     * jComboBoxEnd, so updateRRule can pass EndOption.after or EndOption.onDate straight to
     * setSelectedIndex.
     */
    private class EndOption {
        public static final int never = 0;
        public static final int after = 1;
        public static final int onDate = 2;

        public int type;
        public String label;
        public String toString() {
            return label;
        }
    }

    /**
     * Combo item for a month, where type is 0 for January through 11 for December. The constants
     * equal the indexes in both month combos, so a BYMONTH value m selects index m-1, and
     * createRRule writes type+1, for example mar (2) becomes "3".
     */
    private class Month {
        public static final int jan = 0;
        public static final int feb = 1;
        public static final int mar = 2;
        public static final int apr = 3;
        public static final int may = 4;
        public static final int jun = 5;
        public static final int jul = 6;
        public static final int aug = 7;
        public static final int sep = 8;
        public static final int oct = 9;
        public static final int nov = 10;
        public static final int dec = 11;
        
        public int type;
        public String label;
        public String toString() {
            return label;
        }
    }

    /**
     * While false, createRRule returns at once. updateRRule clears it so that the listeners fired
     * by each control it sets do not rebuild the text from a half-loaded state and overwrite the
     * rule just shown.
     */
    private boolean createRRule = true;

    /**
     * This calendar is shared by every form and is used only as a scratch date. setLanguage sets
     * its day of week or month and then reads display names in the default locale, so the ENGLISH
     * locale passed here does not affect the label texts.
     */
    private static final Calendar cal = new GregorianCalendar(Locale.ENGLISH);

    /**
     * Shows the rule of the given view row in the text field and sets the frequency, interval,
     * day, month and end controls to match. Keys are matched case-insensitively and may appear in
     * any order; unknown keys and parts without '=' are skipped. Controls not named in the rule
     * keep their previous values.
     */
    private static void updateRRule(int rowIndex, CreateRRuleForm crf) {
        CalendarEntry entry = GeneralHelper.getCalendarEntry(rowIndex, crf.jTableCalendarEntries);
        String rrule = CalendarEntry.getRRule(entry);
        
        // The text field is set before any control changes. The controls' listeners will not
        // rebuild it while the flag is cleared, so the field shows the entry's own string exactly.
        crf.jTextFieldRRule.setText(rrule);

        // With an empty rule the flag is still true, so selecting "no recurrence" fires the
        // frequency handler. That handler hides the panels, and its createRRule call writes an
        // empty string again.
        if (rrule.isEmpty()) {
            crf.jComboBoxFreq.setSelectedIndex(0);
            return;
        }

        // From here until the loop ends, each control change still updates visibility and labels
        // through its handler, but createRRule leaves the text untouched.
        crf.createRRule = false;

        // The rule is split at ';' and then at '='. For example,
        // "FREQ=MONTHLY;BYSETPOS=-1;BYDAY=FR" becomes the pairs FREQ/MONTHLY, BYSETPOS/-1 and
        // BYDAY/FR.
        ArrayList<String> tmp = GeneralHelper.nonRegexSplit(rrule, ";");
        for (String s : tmp) {
            ArrayList<String> tmp2 = GeneralHelper.nonRegexSplit(s, "=");

            s = tmp2.get(0).trim();

            // A part without '=' yields a single element and is skipped, for example an empty part
            // after a trailing semicolon.
            if (tmp2.size() < 2)
                continue;

            if (s.equalsIgnoreCase("freq")) {
                String freq = tmp2.get(1).trim().toLowerCase();
                // The frequency value is mapped to the combo indexes fixed by setLanguage's order,
                // with hourly at index 1 through yearly at index 5. An unknown value leaves the
                // combo unchanged.
                switch (freq) {
                    case "hourly":
                        crf.jComboBoxFreq.setSelectedIndex(1);
                        continue;
                    case "daily":
                        crf.jComboBoxFreq.setSelectedIndex(2);
                        continue;
                    case "weekly":
                        crf.jComboBoxFreq.setSelectedIndex(3);
                        continue;
                    case "monthly":
                        crf.jComboBoxFreq.setSelectedIndex(4);
                        continue;
                    case "yearly":
                        crf.jComboBoxFreq.setSelectedIndex(5);
                        continue;
                }

                continue;
            }
            if (s.equalsIgnoreCase("interval")) {
                // Integer.parseInt throws NumberFormatException on a value that is not a number.
                crf.jSpinnerInterval.setValue(Integer.parseInt(tmp2.get(1).trim()));
                continue;
            }
            if (s.equalsIgnoreCase("bymonthday")) {
                // The day-of-month value d selects index d-1, so "15" selects the item "15".
                crf.jComboBoxDayOptions1.setSelectedIndex(Integer.parseInt(tmp2.get(1).trim()) - 1);
                continue;
            }
            if (s.equalsIgnoreCase("bymonth")) {
                // Both month combos hold the same Month objects, so one value sets the month for
                // both the day-of-month pattern and the weekday-position pattern. For example, "3"
                // selects index 2, which is March.
                int index = Integer.parseInt(tmp2.get(1).trim()) - 1;
                crf.jComboBoxDayOptions2.setSelectedIndex(index);
                crf.jComboBoxDayOptions5.setSelectedIndex(index);
                continue;
            }
            if (s.equalsIgnoreCase("byday")) {
                // BYDAY may list several two-letter codes separated by commas. They are lowercased
                // and trimmed before the checkboxes are set.
                ArrayList<String> tmp3 = GeneralHelper.nonRegexSplit(tmp2.get(1).trim(), ",");
                int type = DayOption2.day;
                ArrayList<String> days = new ArrayList<>();
                for (String d : tmp3)
                    days.add(d.trim().toLowerCase());
                // The weekly checkboxes always reflect the listed days, whatever the frequency, so
                // switching the combo to weekly later shows them.
                setWeekdays(days, crf);

                // The choice in the day combo is derived from how many codes are listed. One code
                // maps to that weekday. Two codes map to weekend day only when they are SA and SU.
                // Five codes map to weekday, based on the count alone. Seven codes map to day. Any
                // other count keeps day. For example, "MO,TU,WE,TH,FR" gives weekday.
                switch (tmp3.size()) {
                    case 1: // monday or tuesday or wednesday or thursday or friday or saturday or sunday
                        switch (tmp3.get(0).toLowerCase()) {
                            case "mo":
                                type = DayOption2.monday;
                                break;
                            case "tu":
                                type = DayOption2.tuesday;
                                break;
                            case "we":
                                type = DayOption2.wednesday;
                                break;
                            case "th":
                                type = DayOption2.thursday;
                                break;
                            case "fr":
                                type = DayOption2.friday;
                                break;
                            case "sa":
                                type = DayOption2.saturday;
                                break;
                            case "su":
                                type = DayOption2.sunday;
                                break;
                        }
                        break;
                    case 2: // weekend day
                        if (days.contains("sa") && days.contains("su"))
                            type = DayOption2.weekend_day;
                        break;
                    case 5: // weekday
                        type = DayOption2.weekday;
                        break;
                    case 7: // day
                        type = DayOption2.day;
                        break;
                }

                // The combo is searched for the item whose type matches, because item indexes do
                // not equal DayOption2 types.
                for (int i = 0; i < crf.jComboBoxDayOptions4.getItemCount(); ++i) {
                    DayOption2 option = (DayOption2) crf.jComboBoxDayOptions4.getItemAt(i);
                    if (option.type == type) {
                        crf.jComboBoxDayOptions4.setSelectedIndex(i);
                        break;
                    }
                }
                
                continue;
            }
            if (s.equalsIgnoreCase("count")) {
                // COUNT switches the end option to "after" and puts the count into the spinner.
                crf.jComboBoxEnd.setSelectedIndex(EndOption.after);
                crf.jSpinnerAfter.setValue(Integer.parseInt(tmp2.get(1).trim()));
                continue;
            }
            if (s.equalsIgnoreCase("bysetpos")) {
                // A negative position selects the last item, which means "last". A value n of 1 or
                // more selects index n-1; for example, 2 selects "second". Selecting the second
                // radio button switches the form to the weekday-position pattern.
                int i = Integer.parseInt(tmp2.get(1).trim());
                if (i < 0) // last
                    crf.jComboBoxDayOptions3.setSelectedIndex(crf.jComboBoxDayOptions3.getItemCount() - 1);
                else
                    crf.jComboBoxDayOptions3.setSelectedIndex(i - 1);
                crf.jRadioButtonDayOptions2.setSelected(true);
                continue;
            }
            if (s.equalsIgnoreCase("until")) {
                // UNTIL is read as a date and time in GMT. If parsing throws, the end option still
                // shows "on date" but the spinner keeps its previous date.
                crf.jComboBoxEnd.setSelectedIndex(EndOption.onDate);
                try {
                    crf.jSpinnerEndDate.setValue(GeneralHelper.parseICSDateTimeString(tmp2.get(1).trim(), GeneralHelper.gmtTimeZone));
                } catch (Throwable t) {
                }
            }
        }

        // After the flag is restored, later user changes rebuild the rule from the controls again.
        crf.createRRule = true;
    }

    /**
     * Sets the seven weekly checkboxes so that exactly the days in the list (lowercase two-letter
     * codes) are checked. Each change fires checkWeekdays, which re-checks a box whenever all
     * seven end up cleared. Checking the wanted days first means the clearing pass never passes
     * through an all-clear state. For example, going from only MO to only FR never leaves every
     * box unchecked.
     */
    private static void setWeekdays(ArrayList<String> days, CreateRRuleForm crf) {
        JCheckBox[] boxes = { crf.jCheckBoxMo, crf.jCheckBoxTu, crf.jCheckBoxWe, crf.jCheckBoxTh, crf.jCheckBoxFr, crf.jCheckBoxSa, crf.jCheckBoxSu };
        String[] codes = { "mo", "tu", "we", "th", "fr", "sa", "su" };
        // select first, then deselect, so that at least one box stays selected
        for (int i = 0; i < boxes.length; ++i)
            if (days.contains(codes[i]))
                boxes[i].setSelected(true);
        // Unchecking comes second, so by the time a box is cleared at least one wanted day is
        // already checked and checkWeekdays leaves it alone.
        for (int i = 0; i < boxes.length; ++i)
            if (!days.contains(codes[i]))
                boxes[i].setSelected(false);
    }

    /**
     * Copies the edited cell value of a view row into that row's CalendarEntry through the
     * matching setter. Column 9 (account) has no case because it cannot be edited.
     */
    private static void handleEntryChanged(int rowIndex, int columnIndex, CreateRRuleForm rcf) {
        if (rcf.tableChanging)
            return;

        // The entry is taken from the same view row whose cell value is read below, so the value
        // and the entry belong to the same row even when the table is sorted.
        CalendarEntry entry = GeneralHelper.getCalendarEntry(rowIndex, rcf.jTableCalendarEntries);

        switch (columnIndex) {
            /*
                    "Öffentlich",
                    "Zusammenfassung",
                    "Von",
                    "Bis",
                    "Erinnerung (vor Beginn)",
                    "Erinnerung per Mail an",
                    "Ort",
                    "Belegte Ressourcen",
                    "Beschreibung",
                    "Konto"
            */

            case 0: // public
                // Each cast follows the class declared for that column in editableTableModel.
                // Column 0 holds a Boolean, columns 2 and 3 hold FBMSDateTime, column 4 holds
                // TimeSpan, and the rest hold Strings.
                CalendarEntry.setIsPublic((Boolean) GeneralHelper.convertToModelAndGetValueAt(rowIndex, columnIndex, rcf.jTableCalendarEntries), entry);
                break;
            case 1:
                // hopefully summary has no length limit ...
                CalendarEntry.setSummary(GeneralHelper.convertToModelAndGetValueAt(rowIndex, columnIndex, rcf.jTableCalendarEntries).toString(), entry);
                break;
            case 2:
                // The FBMSDateTime value reaches the cell through the shared
                // CalendarEntryTableCellEditor installed on this column.
                CalendarEntry.setFrom((FBMSDateTime) GeneralHelper.convertToModelAndGetValueAt(rowIndex, columnIndex, rcf.jTableCalendarEntries), entry);
                break;
            case 3:
                CalendarEntry.setTo((FBMSDateTime) GeneralHelper.convertToModelAndGetValueAt(rowIndex, columnIndex, rcf.jTableCalendarEntries), entry);
                break;
            case 4:
                CalendarEntry.setRemindBeforeStartTimeSpan((TimeSpan) GeneralHelper.convertToModelAndGetValueAt(rowIndex, columnIndex, rcf.jTableCalendarEntries), entry);
                break;
            case 5:
                CalendarEntry.setReminderRecipients((String) GeneralHelper.convertToModelAndGetValueAt(rowIndex, columnIndex, rcf.jTableCalendarEntries), entry);
                break;
            case 6:
                // hopefully location has no limit ...
                CalendarEntry.setLocation((String) GeneralHelper.convertToModelAndGetValueAt(rowIndex, columnIndex, rcf.jTableCalendarEntries), entry);
                break;
            case 7:
                // hopefully resources has no limit ...
                CalendarEntry.setResources((String) GeneralHelper.convertToModelAndGetValueAt(rowIndex, columnIndex, rcf.jTableCalendarEntries), entry);
                break;
            case 8:
                // hopefully description has no limit ...
                CalendarEntry.setDescription((String) GeneralHelper.convertToModelAndGetValueAt(rowIndex, columnIndex, rcf.jTableCalendarEntries), entry);
                break;
        }
    }
    
    /**
     * Replaces the default texts with entries looked up by number in the session's text mapping,
     * and fills every option combo box. Weekday and month names come from the platform in the
     * default locale. Items are added in a fixed order that updateRRule and createRRule rely on,
     * so reordering the additions changes how rules are read and written.
     */
    private static void setLanguage(CreateRRuleForm crf) {
        HashMap<Integer, String> idTextMapping = Session.getIDTextMapping(crf.currentSession);

        // The localized text with id 509 becomes the first part of the window title.
        crf.setTitle(GeneralHelper.getTextInLanguage(idTextMapping, 509, null) + " - WebServiceClient - FB Software");


        // Both radio buttons get the same text (id 729). They are told apart by the combo boxes
        // placed next to them.
        crf.jRadioButtonDayOptions1.setText(GeneralHelper.getTextInLanguage(idTextMapping, 729, null));
        crf.jRadioButtonDayOptions2.setText(GeneralHelper.getTextInLanguage(idTextMapping, 729, null));
        crf.jLabelOf.setText(GeneralHelper.getTextInLanguage(idTextMapping, 728, null));


        // Adding an item to an empty combo selects it and fires the action listener. So the first
        // item, "no recurrence", immediately runs jComboBoxFreqActionPerformed, which hides the
        // pattern and end panels.
        crf.jComboBoxFreq.removeAllItems();
        // Order matters: no recurrence goes first, then hourly, daily, weekly, monthly and yearly
        // at indexes 1 to 5.
        Freq freq = crf.new Freq();
        freq.type = Freq.noRecurrence;
        freq.label = GeneralHelper.getTextInLanguage(idTextMapping, 744, null);
        crf.jComboBoxFreq.addItem(freq);
        freq = crf.new Freq();
        freq.type = Freq.hourly;
        freq.label = GeneralHelper.getTextInLanguage(idTextMapping, 694, null);
        crf.jComboBoxFreq.addItem(freq);
        freq = crf.new Freq();
        freq.type = Freq.daily;
        freq.label = GeneralHelper.getTextInLanguage(idTextMapping, 695, null);
        crf.jComboBoxFreq.addItem(freq);
        freq = crf.new Freq();
        freq.type = Freq.weekly;
        freq.label = GeneralHelper.getTextInLanguage(idTextMapping, 696, null);
        crf.jComboBoxFreq.addItem(freq);
        freq = crf.new Freq();
        freq.type = Freq.monthly;
        freq.label = GeneralHelper.getTextInLanguage(idTextMapping, 697, null);
        crf.jComboBoxFreq.addItem(freq);
        freq = crf.new Freq();
        freq.type = Freq.yearly;
        freq.label = GeneralHelper.getTextInLanguage(idTextMapping, 698, null);
        crf.jComboBoxFreq.addItem(freq);

        // The positions are added first to fourth and then last, so each item's index equals its
        // DayOption1 type.
        DayOption1 option1 = crf.new DayOption1();
        option1.type = DayOption1.first;
        option1.label = GeneralHelper.getTextInLanguage(idTextMapping, 699, null);
        crf.jComboBoxDayOptions3.addItem(option1);
        option1 = crf.new DayOption1();
        option1.type = DayOption1.second;
        option1.label = GeneralHelper.getTextInLanguage(idTextMapping, 700, null);
        crf.jComboBoxDayOptions3.addItem(option1);
        option1 = crf.new DayOption1();
        option1.type = DayOption1.third;
        option1.label = GeneralHelper.getTextInLanguage(idTextMapping, 701, null);
        crf.jComboBoxDayOptions3.addItem(option1);
        option1 = crf.new DayOption1();
        option1.type = DayOption1.fourth;
        option1.label = GeneralHelper.getTextInLanguage(idTextMapping, 702, null);
        crf.jComboBoxDayOptions3.addItem(option1);
        option1 = crf.new DayOption1();
        option1.type = DayOption1.last;
        option1.label = GeneralHelper.getTextInLanguage(idTextMapping, 703, null);
        crf.jComboBoxDayOptions3.addItem(option1);

        DayOption2 option2 = crf.new DayOption2();
        option2.type = DayOption2.monday;
        // Setting DAY_OF_WEEK on the shared calendar and then reading its display name gives the
        // full weekday name in the default locale, for example "Monday" in an English locale.
        cal.set(java.util.Calendar.DAY_OF_WEEK, java.util.Calendar.MONDAY);
        option2.label = cal.getDisplayName(java.util.Calendar.DAY_OF_WEEK, java.util.Calendar.LONG, Locale.getDefault());
        crf.jComboBoxDayOptions4.addItem(option2);
        option2 = crf.new DayOption2();
        option2.type = DayOption2.tuesday;
        cal.set(java.util.Calendar.DAY_OF_WEEK, java.util.Calendar.TUESDAY);
        option2.label = cal.getDisplayName(java.util.Calendar.DAY_OF_WEEK, java.util.Calendar.LONG, Locale.getDefault());
        crf.jComboBoxDayOptions4.addItem(option2);
        option2 = crf.new DayOption2();
        option2.type = DayOption2.wednesday;
        cal.set(java.util.Calendar.DAY_OF_WEEK, java.util.Calendar.WEDNESDAY);
        option2.label = cal.getDisplayName(java.util.Calendar.DAY_OF_WEEK, java.util.Calendar.LONG, Locale.getDefault());
        crf.jComboBoxDayOptions4.addItem(option2);
        option2 = crf.new DayOption2();
        option2.type = DayOption2.thursday;
        cal.set(java.util.Calendar.DAY_OF_WEEK, java.util.Calendar.THURSDAY);
        option2.label = cal.getDisplayName(java.util.Calendar.DAY_OF_WEEK, java.util.Calendar.LONG, Locale.getDefault());
        crf.jComboBoxDayOptions4.addItem(option2);
        option2 = crf.new DayOption2();
        option2.type = DayOption2.friday;
        cal.set(java.util.Calendar.DAY_OF_WEEK, java.util.Calendar.FRIDAY);
        option2.label = cal.getDisplayName(java.util.Calendar.DAY_OF_WEEK, java.util.Calendar.LONG, Locale.getDefault());
        crf.jComboBoxDayOptions4.addItem(option2);
        option2 = crf.new DayOption2();
        option2.type = DayOption2.saturday;
        cal.set(java.util.Calendar.DAY_OF_WEEK, java.util.Calendar.SATURDAY);
        option2.label = cal.getDisplayName(java.util.Calendar.DAY_OF_WEEK, java.util.Calendar.LONG, Locale.getDefault());
        crf.jComboBoxDayOptions4.addItem(option2);
        option2 = crf.new DayOption2();
        option2.type = DayOption2.sunday;
        cal.set(java.util.Calendar.DAY_OF_WEEK, java.util.Calendar.SUNDAY);
        option2.label = cal.getDisplayName(java.util.Calendar.DAY_OF_WEEK, java.util.Calendar.LONG, Locale.getDefault());
        crf.jComboBoxDayOptions4.addItem(option2);
        // The three group choices (day, weekday, weekend day) follow the seven weekdays and use
        // texts 711 to 713 from the mapping.
        option2 = crf.new DayOption2();
        option2.type = DayOption2.day;
        option2.label = GeneralHelper.getTextInLanguage(idTextMapping, 711, null);
        crf.jComboBoxDayOptions4.addItem(option2);
        option2 = crf.new DayOption2();
        option2.type = DayOption2.weekday;
        option2.label = GeneralHelper.getTextInLanguage(idTextMapping, 712, null);
        crf.jComboBoxDayOptions4.addItem(option2);
        option2 = crf.new DayOption2();
        option2.type = DayOption2.weekend_day;
        option2.label = GeneralHelper.getTextInLanguage(idTextMapping, 713, null);
        crf.jComboBoxDayOptions4.addItem(option2);

        // The end options are added as never, after and on date, which matches the EndOption
        // constants. Adding the first item selects "never", whose handler hides the count and date
        // controls.
        EndOption endOption = crf.new EndOption();
        endOption.type = EndOption.never;
        endOption.label = GeneralHelper.getTextInLanguage(idTextMapping, 714, null);
        crf.jComboBoxEnd.addItem(endOption);
        endOption = crf.new EndOption();
        endOption.type = EndOption.after;
        endOption.label = GeneralHelper.getTextInLanguage(idTextMapping, 715, null);
        crf.jComboBoxEnd.addItem(endOption);
        endOption = crf.new EndOption();
        endOption.type = EndOption.onDate;
        endOption.label = GeneralHelper.getTextInLanguage(idTextMapping, 716, null);
        crf.jComboBoxEnd.addItem(endOption);

        // Each Month object is added to both month combos, so both combos have the same item at
        // each index.
        Month month = crf.new Month();
        month.type = Month.jan;
        cal.set(java.util.Calendar.MONTH, java.util.Calendar.JANUARY);
        month.label = cal.getDisplayName(java.util.Calendar.MONTH, java.util.Calendar.LONG, Locale.getDefault());
        crf.jComboBoxDayOptions2.addItem(month);
        crf.jComboBoxDayOptions5.addItem(month);
        month = crf.new Month();
        month.type = Month.feb;
        cal.set(java.util.Calendar.MONTH, java.util.Calendar.FEBRUARY);
        month.label = cal.getDisplayName(java.util.Calendar.MONTH, java.util.Calendar.LONG, Locale.getDefault());
        crf.jComboBoxDayOptions2.addItem(month);
        crf.jComboBoxDayOptions5.addItem(month);
        month = crf.new Month();
        month.type = Month.mar;
        cal.set(java.util.Calendar.MONTH, java.util.Calendar.MARCH);
        month.label = cal.getDisplayName(java.util.Calendar.MONTH, java.util.Calendar.LONG, Locale.getDefault());
        crf.jComboBoxDayOptions2.addItem(month);
        crf.jComboBoxDayOptions5.addItem(month);
        month = crf.new Month();
        month.type = Month.apr;
        cal.set(java.util.Calendar.MONTH, java.util.Calendar.APRIL);
        month.label = cal.getDisplayName(java.util.Calendar.MONTH, java.util.Calendar.LONG, Locale.getDefault());
        crf.jComboBoxDayOptions2.addItem(month);
        crf.jComboBoxDayOptions5.addItem(month);
        month = crf.new Month();
        month.type = Month.may;
        cal.set(java.util.Calendar.MONTH, java.util.Calendar.MAY);
        month.label = cal.getDisplayName(java.util.Calendar.MONTH, java.util.Calendar.LONG, Locale.getDefault());
        crf.jComboBoxDayOptions2.addItem(month);
        crf.jComboBoxDayOptions5.addItem(month);
        month = crf.new Month();
        month.type = Month.jun;
        cal.set(java.util.Calendar.MONTH, java.util.Calendar.JUNE);
        month.label = cal.getDisplayName(java.util.Calendar.MONTH, java.util.Calendar.LONG, Locale.getDefault());
        crf.jComboBoxDayOptions2.addItem(month);
        crf.jComboBoxDayOptions5.addItem(month);
        month = crf.new Month();
        month.type = Month.jul;
        cal.set(java.util.Calendar.MONTH, java.util.Calendar.JULY);
        month.label = cal.getDisplayName(java.util.Calendar.MONTH, java.util.Calendar.LONG, Locale.getDefault());
        crf.jComboBoxDayOptions2.addItem(month);
        crf.jComboBoxDayOptions5.addItem(month);
        month = crf.new Month();
        month.type = Month.aug;
        cal.set(java.util.Calendar.MONTH, java.util.Calendar.AUGUST);
        month.label = cal.getDisplayName(java.util.Calendar.MONTH, java.util.Calendar.LONG, Locale.getDefault());
        crf.jComboBoxDayOptions2.addItem(month);
        crf.jComboBoxDayOptions5.addItem(month);
        month = crf.new Month();
        month.type = Month.sep;
        cal.set(java.util.Calendar.MONTH, java.util.Calendar.SEPTEMBER);
        month.label = cal.getDisplayName(java.util.Calendar.MONTH, java.util.Calendar.LONG, Locale.getDefault());
        crf.jComboBoxDayOptions2.addItem(month);
        crf.jComboBoxDayOptions5.addItem(month);
        month = crf.new Month();
        month.type = Month.oct;
        cal.set(java.util.Calendar.MONTH, java.util.Calendar.OCTOBER);
        month.label = cal.getDisplayName(java.util.Calendar.MONTH, java.util.Calendar.LONG, Locale.getDefault());
        crf.jComboBoxDayOptions2.addItem(month);
        crf.jComboBoxDayOptions5.addItem(month);
        month = crf.new Month();
        month.type = Month.nov;
        cal.set(java.util.Calendar.MONTH, java.util.Calendar.NOVEMBER);
        month.label = cal.getDisplayName(java.util.Calendar.MONTH, java.util.Calendar.LONG, Locale.getDefault());
        crf.jComboBoxDayOptions2.addItem(month);
        crf.jComboBoxDayOptions5.addItem(month);
        month = crf.new Month();
        month.type = Month.dec;
        cal.set(java.util.Calendar.MONTH, java.util.Calendar.DECEMBER);
        month.label = cal.getDisplayName(java.util.Calendar.MONTH, java.util.Calendar.LONG, Locale.getDefault());
        crf.jComboBoxDayOptions2.addItem(month);
        crf.jComboBoxDayOptions5.addItem(month);
        
        // The "EEE" pattern gives the short weekday name in the default locale for the weekly
        // checkboxes, for example "Mon".
        SimpleDateFormat sdf = new SimpleDateFormat("EEE", Locale.getDefault());
        // Setting DAY_OF_WEEK moves the scratch date to that weekday within its current week, so
        // getTime returns a date whose short name is the one wanted.
        cal.set(java.util.Calendar.DAY_OF_WEEK, java.util.Calendar.MONDAY);
        crf.jCheckBoxMo.setText(sdf.format(cal.getTime()));
        cal.set(java.util.Calendar.DAY_OF_WEEK, java.util.Calendar.TUESDAY);
        crf.jCheckBoxTu.setText(sdf.format(cal.getTime()));
        cal.set(java.util.Calendar.DAY_OF_WEEK, java.util.Calendar.WEDNESDAY);
        crf.jCheckBoxWe.setText(sdf.format(cal.getTime()));
        cal.set(java.util.Calendar.DAY_OF_WEEK, java.util.Calendar.THURSDAY);
        crf.jCheckBoxTh.setText(sdf.format(cal.getTime()));
        cal.set(java.util.Calendar.DAY_OF_WEEK, java.util.Calendar.FRIDAY);
        crf.jCheckBoxFr.setText(sdf.format(cal.getTime()));
        cal.set(java.util.Calendar.DAY_OF_WEEK, java.util.Calendar.SATURDAY);
        crf.jCheckBoxSa.setText(sdf.format(cal.getTime()));
        cal.set(java.util.Calendar.DAY_OF_WEEK, java.util.Calendar.SUNDAY);
        crf.jCheckBoxSu.setText(sdf.format(cal.getTime()));


        ((TitledBorder) crf.jPanelRecurrence.getBorder()).setTitle(GeneralHelper.getTextInLanguage(idTextMapping, 746, null));
        ((TitledBorder) crf.jPanelEnd.getBorder()).setTitle(GeneralHelper.getTextInLanguage(idTextMapping, 745, null));

        // The menu texts 433, 434 and 337 replace the German defaults set in initComponents.
        crf.jMenuItemSetToPublic.setText(GeneralHelper.getTextInLanguage(idTextMapping, 433, null));
        crf.jMenuItemSetToNotPublic.setText(GeneralHelper.getTextInLanguage(idTextMapping, 434, null));
        crf.jMenuItemSelectAll.setText(GeneralHelper.getTextInLanguage(idTextMapping, 337, null));

        crf.jButtonClose.setText(GeneralHelper.getTextInLanguage(idTextMapping, 743, null));

        // The table headers are set last, after the model swap in construct, because the column
        // model they address is the one kept from initComponents.
        setLanguageTableHeader(idTextMapping, crf);
    }
    
    /**
     * Titles the ten visible columns, where the entry column has no view column, then applies the
     * column widths, sort direction and sorted column stored in the session. The header is
     * repainted explicitly because setting a header value on a TableColumn does not refresh the
     * header.
     */
    private static void setLanguageTableHeader(HashMap<Integer, String> idTextMapping, CreateRRuleForm rcf) {
        rcf.jTableCalendarEntries.getColumnModel().getColumn(0).setHeaderValue(GeneralHelper.getTextInLanguage(idTextMapping, 420, null)); // public
        rcf.jTableCalendarEntries.getColumnModel().getColumn(1).setHeaderValue(GeneralHelper.getTextInLanguage(idTextMapping, 491, null)); // summary
        rcf.jTableCalendarEntries.getColumnModel().getColumn(2).setHeaderValue(GeneralHelper.getTextInLanguage(idTextMapping, 422, null)); // from
        rcf.jTableCalendarEntries.getColumnModel().getColumn(3).setHeaderValue(GeneralHelper.getTextInLanguage(idTextMapping, 423, null)); // to
        rcf.jTableCalendarEntries.getColumnModel().getColumn(4).setHeaderValue(GeneralHelper.getTextInLanguage(idTextMapping, 424, null)); // remind
        rcf.jTableCalendarEntries.getColumnModel().getColumn(5).setHeaderValue(GeneralHelper.getTextInLanguage(idTextMapping, 615, null)); // remind recipients
        rcf.jTableCalendarEntries.getColumnModel().getColumn(6).setHeaderValue(GeneralHelper.getTextInLanguage(idTextMapping, 15, null)); // location
        rcf.jTableCalendarEntries.getColumnModel().getColumn(7).setHeaderValue(GeneralHelper.getTextInLanguage(idTextMapping, 23, null)); // ressources
        rcf.jTableCalendarEntries.getColumnModel().getColumn(8).setHeaderValue(GeneralHelper.getTextInLanguage(idTextMapping, 425, null)); // description
        rcf.jTableCalendarEntries.getColumnModel().getColumn(9).setHeaderValue(GeneralHelper.getTextInLanguage(idTextMapping, 494, null)); // account name

        GeneralHelper.setColumnWidthsAndSortedColumn(Session.getColumnWidthsCalendarEntriesTable(rcf.currentSession), Session.getAscendingOrderCalendarEntriesTable(rcf.currentSession), Session.getSortedColumnCalendarEntriesTable(rcf.currentSession), rcf.jTableCalendarEntries);
        rcf.jTableCalendarEntries.getTableHeader().repaint();
    }

    /** Creates and lays out the components of the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jPopupMenuCalendarEntriesList = new javax.swing.JPopupMenu();
        jSeparator1 = new javax.swing.JPopupMenu.Separator();
        jMenuItemSetToPublic = new javax.swing.JMenuItem();
        jMenuItemSetToNotPublic = new javax.swing.JMenuItem();
        jSeparator3 = new javax.swing.JPopupMenu.Separator();
        jMenuItemSelectAll = new javax.swing.JMenuItem();
        buttonGroupDayOptions = new javax.swing.ButtonGroup();
        jPanelCalendarEntriesToAdd = new javax.swing.JPanel();
        jScrollPaneCalendarEntries = new javax.swing.JScrollPane();
        jTableCalendarEntries = new javax.swing.JTable();
        jPanelRecurrence = new javax.swing.JPanel();
        jLabelEvery = new javax.swing.JLabel();
        jLabelUnit = new javax.swing.JLabel();
        jPanelWeekdays = new javax.swing.JPanel();
        jCheckBoxMo = new javax.swing.JCheckBox();
        jCheckBoxTu = new javax.swing.JCheckBox();
        jCheckBoxWe = new javax.swing.JCheckBox();
        jCheckBoxTh = new javax.swing.JCheckBox();
        jCheckBoxFr = new javax.swing.JCheckBox();
        jCheckBoxSa = new javax.swing.JCheckBox();
        jCheckBoxSu = new javax.swing.JCheckBox();
        jPanelDayOptions = new javax.swing.JPanel();
        jRadioButtonDayOptions1 = new javax.swing.JRadioButton();
        jRadioButtonDayOptions2 = new javax.swing.JRadioButton();
        jComboBoxDayOptions1 = new javax.swing.JComboBox<>();
        jComboBoxDayOptions2 = new javax.swing.JComboBox<>();
        jComboBoxDayOptions3 = new javax.swing.JComboBox<>();
        jComboBoxDayOptions4 = new javax.swing.JComboBox<>();
        jComboBoxDayOptions5 = new javax.swing.JComboBox<>();
        jLabelOf = new javax.swing.JLabel();
        jPanelEnd = new javax.swing.JPanel();
        jComboBoxEnd = new javax.swing.JComboBox<>();
        jSpinnerEndDate = new javax.swing.JSpinner();
        jLabelAppointments = new javax.swing.JLabel();
        jSpinnerAfter = new javax.swing.JSpinner();
        jComboBoxFreq = new javax.swing.JComboBox<>();
        jSpinnerInterval = new javax.swing.JSpinner();
        jTextFieldRRule = new javax.swing.JTextField();
        jLabelRRule = new javax.swing.JLabel();
        jButtonClose = new javax.swing.JButton();

        jPopupMenuCalendarEntriesList.add(jSeparator1);

        jMenuItemSetToPublic.setText("Auf \"öffentlich\" setzen"); // NOI18N
        jMenuItemSetToPublic.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemSetToPublicActionPerformed(evt);
            }
        });
        jPopupMenuCalendarEntriesList.add(jMenuItemSetToPublic);

        jMenuItemSetToNotPublic.setText("Auf \"nicht öffentlich\" setzen"); // NOI18N
        jMenuItemSetToNotPublic.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemSetToNotPublicActionPerformed(evt);
            }
        });
        jPopupMenuCalendarEntriesList.add(jMenuItemSetToNotPublic);
        jPopupMenuCalendarEntriesList.add(jSeparator3);

        jMenuItemSelectAll.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_A, java.awt.event.InputEvent.CTRL_MASK));
        jMenuItemSelectAll.setText("Alles auswählen"); // NOI18N
        jMenuItemSelectAll.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemSelectAllActionPerformed(evt);
            }
        });
        jPopupMenuCalendarEntriesList.add(jMenuItemSelectAll);

        // Closing the window with the title bar calls dispose, so the overridden dispose also runs
        // then. That path does not run the Close button's store.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // This title is overwritten by setLanguage.
        setTitle("Adressbuch - WebServiceClient - FB Software");

        jPanelCalendarEntriesToAdd.setPreferredSize(new java.awt.Dimension(454, 200));
        jPanelCalendarEntriesToAdd.setLayout(new java.awt.BorderLayout());

        jScrollPaneCalendarEntries.setPreferredSize(new java.awt.Dimension(454, 100));

        // With a row sorter, view row order can differ from model order, so row indexes are
        // converted with convertRowIndexToModel or the GeneralHelper conversion helpers before the
        // model is used.
        jTableCalendarEntries.setAutoCreateRowSorter(true);
        // This ten-column model exists only long enough to create the table's columns. construct
        // replaces the model but keeps these columns.
        jTableCalendarEntries.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {

            },
            new String [] {
                "Öffentlich", "Zusammenfassung", "Von", "Bis", "Erinnerung (vor Beginn)", "Erinnerung per Mail an", "Ort", "Belegte Ressourcen", "Beschreibung", "Konto"
            }
        ) {
            Class[] types = new Class [] {
                java.lang.Boolean.class, java.lang.String.class, java.lang.Object.class, java.lang.Object.class, java.lang.Object.class, java.lang.String.class, java.lang.String.class, java.lang.String.class, java.lang.String.class, java.lang.String.class
            };
            boolean[] canEdit = new boolean [] {
                true, true, true, true, true, true, true, true, true, false
            };

            public Class getColumnClass(int columnIndex) {
                return types [columnIndex];
            }

            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit [columnIndex];
            }
        });
        // With auto-resize off, columns keep the widths restored from the session, and the scroll
        // pane scrolls horizontally instead of squeezing them.
        jTableCalendarEntries.setAutoResizeMode(javax.swing.JTable.AUTO_RESIZE_OFF);
        // The popup holds the public, not-public and select-all items. Its public items are
        // enabled or disabled by the selection listener and by the mouse-press handler.
        jTableCalendarEntries.setComponentPopupMenu(jPopupMenuCalendarEntriesList);
        jTableCalendarEntries.setDragEnabled(true);
        jTableCalendarEntries.setRowHeight(18);
        jTableCalendarEntries.setSelectionMode(javax.swing.ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // Fixed column order keeps view column indexes equal to model indexes, which the column
        // switch in handleEntryChanged depends on.
        jTableCalendarEntries.getTableHeader().setReorderingAllowed(false);
        // The selection is not remapped when the user re-sorts the table.
        jTableCalendarEntries.setUpdateSelectionOnSort(false);
        // Mouse presses, including the right-button press that opens the popup, make the clicked
        // row the lead row and load its rule.
        jTableCalendarEntries.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mousePressed(java.awt.event.MouseEvent evt) {
                jTableCalendarEntriesMousePressed(evt);
            }
        });
        // Only the key release of Delete is acted on. Rows are removed from this window's table
        // only, not from the server.
        jTableCalendarEntries.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                jTableCalendarEntriesKeyReleased(evt);
            }
        });
        jScrollPaneCalendarEntries.setViewportView(jTableCalendarEntries);

        jPanelCalendarEntriesToAdd.add(jScrollPaneCalendarEntries, java.awt.BorderLayout.CENTER);

        getContentPane().add(jPanelCalendarEntriesToAdd, java.awt.BorderLayout.PAGE_START);

        jPanelRecurrence.setBorder(javax.swing.BorderFactory.createTitledBorder("Turnus"));
        jPanelRecurrence.setPreferredSize(new java.awt.Dimension(622, 350));

        jLabelEvery.setText("alle");

        jLabelUnit.setText("Stunden");

        jPanelWeekdays.setPreferredSize(new java.awt.Dimension(306, 75));

        // Monday starts checked, so a weekly rule always has at least one BYDAY code, which
        // createRRule's comma trimming needs.
        jCheckBoxMo.setSelected(true);
        jCheckBoxMo.setText("Mon");
        // A checkbox ChangeListener fires on every change of the button model, such as rollover
        // and pressed states, not only when the selection changes. Each call re-runs the
        // at-least-one check and rebuilds the rule.
        jCheckBoxMo.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                jCheckBoxMoStateChanged(evt);
            }
        });

        jCheckBoxTu.setText("Die");
        jCheckBoxTu.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                jCheckBoxTuStateChanged(evt);
            }
        });

        jCheckBoxWe.setText("Mi");
        jCheckBoxWe.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                jCheckBoxWeStateChanged(evt);
            }
        });

        jCheckBoxTh.setText("Do");
        jCheckBoxTh.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                jCheckBoxThStateChanged(evt);
            }
        });

        jCheckBoxFr.setText("Fr");
        jCheckBoxFr.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                jCheckBoxFrStateChanged(evt);
            }
        });

        jCheckBoxSa.setText("Sa");
        jCheckBoxSa.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                jCheckBoxSaStateChanged(evt);
            }
        });

        jCheckBoxSu.setText("So");
        jCheckBoxSu.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                jCheckBoxSuStateChanged(evt);
            }
        });

        javax.swing.GroupLayout jPanelWeekdaysLayout = new javax.swing.GroupLayout(jPanelWeekdays);
        jPanelWeekdays.setLayout(jPanelWeekdaysLayout);
        jPanelWeekdaysLayout.setHorizontalGroup(
            jPanelWeekdaysLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelWeekdaysLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jCheckBoxMo)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jCheckBoxTu)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jCheckBoxWe)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jCheckBoxTh)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jCheckBoxFr)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jCheckBoxSa)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jCheckBoxSu)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanelWeekdaysLayout.setVerticalGroup(
            jPanelWeekdaysLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelWeekdaysLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanelWeekdaysLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jCheckBoxMo)
                    .addComponent(jCheckBoxTu)
                    .addComponent(jCheckBoxWe)
                    .addComponent(jCheckBoxTh)
                    .addComponent(jCheckBoxFr)
                    .addComponent(jCheckBoxSa)
                    .addComponent(jCheckBoxSu))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Both radio buttons are in one ButtonGroup, so exactly one is selected. That chooses
        // between the BYMONTHDAY output and the BYSETPOS output in createRRule.
        buttonGroupDayOptions.add(jRadioButtonDayOptions1);
        // The day-of-month pattern is the default for monthly and yearly rules.
        jRadioButtonDayOptions1.setSelected(true);
        jRadioButtonDayOptions1.setText("am");
        jRadioButtonDayOptions1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonDayOptions1ActionPerformed(evt);
            }
        });

        buttonGroupDayOptions.add(jRadioButtonDayOptions2);
        jRadioButtonDayOptions2.setText("am");
        jRadioButtonDayOptions2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonDayOptions2ActionPerformed(evt);
            }
        });

        jComboBoxDayOptions1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jComboBoxDayOptions1ActionPerformed(evt);
            }
        });

        jComboBoxDayOptions2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jComboBoxDayOptions2ActionPerformed(evt);
            }
        });

        jComboBoxDayOptions3.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jComboBoxDayOptions3ActionPerformed(evt);
            }
        });

        jComboBoxDayOptions4.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jComboBoxDayOptions4ActionPerformed(evt);
            }
        });

        jComboBoxDayOptions5.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jComboBoxDayOptions5ActionPerformed(evt);
            }
        });

        jLabelOf.setText("im");

        javax.swing.GroupLayout jPanelDayOptionsLayout = new javax.swing.GroupLayout(jPanelDayOptions);
        jPanelDayOptions.setLayout(jPanelDayOptionsLayout);
        jPanelDayOptionsLayout.setHorizontalGroup(
            jPanelDayOptionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelDayOptionsLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanelDayOptionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                    .addGroup(jPanelDayOptionsLayout.createSequentialGroup()
                        .addComponent(jRadioButtonDayOptions2)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(jComboBoxDayOptions3, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addGroup(jPanelDayOptionsLayout.createSequentialGroup()
                        .addComponent(jRadioButtonDayOptions1)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(jComboBoxDayOptions1, javax.swing.GroupLayout.PREFERRED_SIZE, 90, javax.swing.GroupLayout.PREFERRED_SIZE)))
                .addGap(18, 18, 18)
                .addGroup(jPanelDayOptionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                    .addComponent(jComboBoxDayOptions2, 0, 89, Short.MAX_VALUE)
                    .addComponent(jComboBoxDayOptions4, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addGap(18, 18, 18)
                .addComponent(jLabelOf)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jComboBoxDayOptions5, javax.swing.GroupLayout.PREFERRED_SIZE, 103, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanelDayOptionsLayout.setVerticalGroup(
            jPanelDayOptionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelDayOptionsLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanelDayOptionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jRadioButtonDayOptions1)
                    .addComponent(jComboBoxDayOptions1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jComboBoxDayOptions2, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(jPanelDayOptionsLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jRadioButtonDayOptions2)
                    .addComponent(jComboBoxDayOptions3, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jComboBoxDayOptions4, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jComboBoxDayOptions5, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelOf))
                .addContainerGap(11, Short.MAX_VALUE))
        );

        jPanelEnd.setBorder(javax.swing.BorderFactory.createTitledBorder("Ende"));

        jComboBoxEnd.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jComboBoxEndActionPerformed(evt);
            }
        });

        // A SpinnerDateModel created without arguments starts at the current date and time and has
        // no bounds.
        jSpinnerEndDate.setModel(new javax.swing.SpinnerDateModel());
        // Only day, month and year are shown, but the spinner's Date still carries a time of day,
        // which createRRule includes in the UNTIL value.
        jSpinnerEndDate.setEditor(new javax.swing.JSpinner.DateEditor(jSpinnerEndDate, "dd MMMM yyyy"));
        jSpinnerEndDate.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                jSpinnerEndDateStateChanged(evt);
            }
        });

        jLabelAppointments.setText("Termin(en)");

        // The count spinner starts at 1 with a minimum of 1 and no maximum, so COUNT is never
        // below 1.
        jSpinnerAfter.setModel(new javax.swing.SpinnerNumberModel(Integer.valueOf(1), Integer.valueOf(1), null, Integer.valueOf(1)));
        jSpinnerAfter.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                jSpinnerAfterStateChanged(evt);
            }
        });

        javax.swing.GroupLayout jPanelEndLayout = new javax.swing.GroupLayout(jPanelEnd);
        jPanelEnd.setLayout(jPanelEndLayout);
        jPanelEndLayout.setHorizontalGroup(
            jPanelEndLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelEndLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jComboBoxEnd, javax.swing.GroupLayout.PREFERRED_SIZE, 108, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(jSpinnerEndDate, javax.swing.GroupLayout.PREFERRED_SIZE, 148, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(jSpinnerAfter, javax.swing.GroupLayout.PREFERRED_SIZE, 69, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jLabelAppointments)
                .addContainerGap(133, Short.MAX_VALUE))
        );
        jPanelEndLayout.setVerticalGroup(
            jPanelEndLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanelEndLayout.createSequentialGroup()
                .addContainerGap(13, Short.MAX_VALUE)
                .addGroup(jPanelEndLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jComboBoxEnd, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jSpinnerEndDate, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelAppointments)
                    .addComponent(jSpinnerAfter, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap())
        );

        jComboBoxFreq.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jComboBoxFreqActionPerformed(evt);
            }
        });

        // The interval spinner also has a minimum of 1, so INTERVAL is never 0 and
        // checkEveryAndUnit chooses between exactly two text forms.
        jSpinnerInterval.setModel(new javax.swing.SpinnerNumberModel(1, 1, null, 1));
        jSpinnerInterval.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                jSpinnerIntervalStateChanged(evt);
            }
        });

        // The rule text cannot be typed in. It changes only through createRRule or when
        // updateRRule loads an entry.
        jTextFieldRRule.setEditable(false);

        jLabelRRule.setText("RRule:");

        javax.swing.GroupLayout jPanelRecurrenceLayout = new javax.swing.GroupLayout(jPanelRecurrence);
        jPanelRecurrence.setLayout(jPanelRecurrenceLayout);
        jPanelRecurrenceLayout.setHorizontalGroup(
            jPanelRecurrenceLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelRecurrenceLayout.createSequentialGroup()
                .addGap(32, 32, 32)
                .addGroup(jPanelRecurrenceLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(jPanelRecurrenceLayout.createSequentialGroup()
                        .addComponent(jLabelRRule)
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addComponent(jPanelDayOptions, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jPanelEnd, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(jPanelRecurrenceLayout.createSequentialGroup()
                        .addComponent(jComboBoxFreq, javax.swing.GroupLayout.PREFERRED_SIZE, 123, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addGap(18, 18, 18)
                        .addComponent(jLabelEvery)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(jSpinnerInterval, javax.swing.GroupLayout.PREFERRED_SIZE, 69, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(jLabelUnit)
                        .addContainerGap())
                    .addComponent(jTextFieldRRule)
                    .addComponent(jPanelWeekdays, javax.swing.GroupLayout.DEFAULT_SIZE, 578, Short.MAX_VALUE)))
        );
        jPanelRecurrenceLayout.setVerticalGroup(
            jPanelRecurrenceLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelRecurrenceLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanelRecurrenceLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelEvery)
                    .addComponent(jLabelUnit)
                    .addComponent(jComboBoxFreq, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jSpinnerInterval, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addComponent(jPanelWeekdays, javax.swing.GroupLayout.PREFERRED_SIZE, 37, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(9, 9, 9)
                .addComponent(jPanelDayOptions, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(jPanelEnd, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(jLabelRRule)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jTextFieldRRule, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
        );

        getContentPane().add(jPanelRecurrence, java.awt.BorderLayout.CENTER);

        jButtonClose.setText("Schließen");
        jButtonClose.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonCloseActionPerformed(evt);
            }
        });
        // Close is the only control that stores the rule.
        getContentPane().add(jButtonClose, java.awt.BorderLayout.PAGE_END);

        // pack computes a size from the layout, but construct then overrides it with a
        // screen-based size.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Copies each selected row of the source table into this form's model as eleven values: ten
     * display values and then the CalendarEntry object itself. Rows are appended straight to the
     * model's data vector, and one rows-inserted event is fired at the end instead of one per row.
     */
    private static void fillTable(JTable jTableCalEntries, int[] selectedRows, CreateRRuleForm rcf) {
        DefaultTableModel dtm = (DefaultTableModel) rcf.jTableCalendarEntries.getModel();
        // Changing the data vector directly sends no events, so the table only learns of the new
        // rows from the single fire call below.
        Vector dataVector = dtm.getDataVector();

        for (int i = 0; i < selectedRows.length; ++i) {
            // Each index in selectedRows is resolved against the source table, so the indexes must
            // be valid for that table.
            CalendarEntry originalEntry = GeneralHelper.getCalendarEntry(selectedRows[i], jTableCalEntries);

            Vector row = new Vector<>();

            /*
                    "Öffentlich",
                    "Zusammenfassung",
                    "Von",
                    "Bis",
                    "Erinnerung (vor Beginn)",
                    "Erinnerung per Mail an",
                    "Ort",
                    "Belegte Ressourcen",
                    "Beschreibung",
                    "Konto"
            */

            row.add(CalendarEntry.getIsPublic(originalEntry));
            row.add(CalendarEntry.getSummary(originalEntry));
            row.add(CalendarEntry.getFrom(originalEntry));
            row.add(CalendarEntry.getTo(originalEntry));
            row.add(CalendarEntry.getRemindBeforeStartTimeSpan(originalEntry));
            row.add(CalendarEntry.getReminderRecipients(originalEntry));
            row.add(CalendarEntry.getLocation(originalEntry));
            row.add(CalendarEntry.getResources(originalEntry));
            row.add(CalendarEntry.getDescription(originalEntry));
            row.add(CalendarEntry.getAccountName(originalEntry));
            // The entry goes last, at model index 10, where GeneralHelper.getCalendarEntry and
            // handleEntryChanged find it.
            row.add(originalEntry);

            dataVector.add(row);
        }

        // The model is empty when construct calls this, so the range starts at 0. For example,
        // three selected rows fire an insert of rows 0 to 2. With no selected rows no event is
        // fired.
        int numberOfRows = dataVector.size();
        if (numberOfRows > 0)
            dtm.fireTableRowsInserted(0, numberOfRows - 1);
    }

    /**
     * Asks for a summary and appends a new entry built from it to the table, using the current
     * time and the session's account name. Pressing Cancel returns null and adds nothing, while an
     * empty summary still creates an entry.
     */
    private static void handleNewCalendarEntry(CreateRRuleForm rcf) {
        String summary = (String) JOptionPane.showInputDialog(rcf, GeneralHelper.getFormatedText(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(rcf.currentSession), 568, null)), GeneralHelper.getTextInLanguage(Session.getIDTextMapping(rcf.currentSession), 428, null), JOptionPane.QUESTION_MESSAGE, null, null, "");

        if (summary == null)
            return;
        
        // The entry's start value comes from System.currentTimeMillis(); the remaining fields get
        // whatever CalendarEntry.construct assigns.
        CalendarEntry entry = CalendarEntry.construct(summary, System.currentTimeMillis(), rcf.currentSession);
        CalendarEntry.setAccountName(Session.getAccountName(rcf.currentSession), entry);


        DefaultTableModel dtm = (DefaultTableModel) rcf.jTableCalendarEntries.getModel();

        Vector newRow = new Vector<>();

            /*
                    "Öffentlich",
                    "Zusammenfassung",
                    "Von",
                    "Bis",
                    "Erinnerung (vor Beginn)",
                    "Erinnerung per Mail an",
                    "Ort",
                    "Belegte Ressourcen",
                    "Beschreibung",
                    "Konto"
            */

            newRow.add(CalendarEntry.getIsPublic(entry));
            newRow.add(CalendarEntry.getSummary(entry));
            newRow.add(CalendarEntry.getFrom(entry));
            newRow.add(CalendarEntry.getTo(entry));
            newRow.add(CalendarEntry.getRemindBeforeStartTimeSpan(entry));
            newRow.add(CalendarEntry.getReminderRecipients(entry));
            newRow.add(CalendarEntry.getLocation(entry));
            newRow.add(CalendarEntry.getResources(entry));
            newRow.add(CalendarEntry.getDescription(entry));
            newRow.add(CalendarEntry.getAccountName(entry));
            newRow.add(entry);

            // addRow fires an INSERT event, so the model listener does not copy anything back into
            // the new entry.
            dtm.addRow(newRow);
    }

    
    private javax.swing.ButtonGroup buttonGroupDayOptions;
    private javax.swing.JButton jButtonClose;
    private javax.swing.JCheckBox jCheckBoxFr;
    private javax.swing.JCheckBox jCheckBoxMo;
    private javax.swing.JCheckBox jCheckBoxSa;
    private javax.swing.JCheckBox jCheckBoxSu;
    private javax.swing.JCheckBox jCheckBoxTh;
    private javax.swing.JCheckBox jCheckBoxTu;
    private javax.swing.JCheckBox jCheckBoxWe;
    /**
     * The option combo boxes are raw and hold different item types: strings "1" to "31" here,
     * Month in combos 2 and 5, DayOption1 in combo 3, DayOption2 in combo 4, EndOption in
     * jComboBoxEnd and Freq in jComboBoxFreq. The handlers cast the selected item to the matching
     * type.
     */
    private javax.swing.JComboBox jComboBoxDayOptions1;
    private javax.swing.JComboBox jComboBoxDayOptions2;
    private javax.swing.JComboBox jComboBoxDayOptions3;
    private javax.swing.JComboBox jComboBoxDayOptions4;
    private javax.swing.JComboBox jComboBoxDayOptions5;
    private javax.swing.JComboBox jComboBoxEnd;
    private javax.swing.JComboBox jComboBoxFreq;
    private javax.swing.JLabel jLabelAppointments;
    private javax.swing.JLabel jLabelEvery;
    private javax.swing.JLabel jLabelOf;
    private javax.swing.JLabel jLabelRRule;
    private javax.swing.JLabel jLabelUnit;
    private javax.swing.JMenuItem jMenuItemSelectAll;
    private javax.swing.JMenuItem jMenuItemSetToNotPublic;
    private javax.swing.JMenuItem jMenuItemSetToPublic;
    private javax.swing.JPanel jPanelCalendarEntriesToAdd;
    private javax.swing.JPanel jPanelDayOptions;
    private javax.swing.JPanel jPanelEnd;
    private javax.swing.JPanel jPanelRecurrence;
    private javax.swing.JPanel jPanelWeekdays;
    private javax.swing.JPopupMenu jPopupMenuCalendarEntriesList;
    private javax.swing.JRadioButton jRadioButtonDayOptions1;
    private javax.swing.JRadioButton jRadioButtonDayOptions2;
    private javax.swing.JScrollPane jScrollPaneCalendarEntries;
    private javax.swing.JPopupMenu.Separator jSeparator1;
    private javax.swing.JPopupMenu.Separator jSeparator3;
    private javax.swing.JSpinner jSpinnerAfter;
    private javax.swing.JSpinner jSpinnerEndDate;
    private javax.swing.JSpinner jSpinnerInterval;
    private javax.swing.JTable jTableCalendarEntries;
    /**
     * Holds the rule that the Close handler writes into every row's entry. An empty string means
     * no recurrence.
     */
    private javax.swing.JTextField jTextFieldRRule;

    /**
     * Removes the selected rows from this table, then selects one remaining row near the old lead
     * row. The removed entries are not deleted on the server; Close only stores the rows that
     * remain.
     */
    private static void handleDeleteCalendarEntries(CreateRRuleForm rcf) {
        int[] selectedRows = rcf.jTableCalendarEntries.getSelectedRows();

        if (selectedRows.length == 0)
            return;

        DefaultTableModel dtm = (DefaultTableModel) rcf.jTableCalendarEntries.getModel();

        // Rows are removed from the highest view index down. Removing a row only shifts rows that
        // sort after it, so the lower view indexes still to be processed stay valid.
        for (int i = selectedRows.length - 1; i >= 0; --i) {
            int rowIndex = selectedRows[i];
            // Each view index is converted just before removal, because the sorter's mapping
            // changes after every removeRow.
            dtm.removeRow(rcf.jTableCalendarEntries.convertRowIndexToModel(rowIndex));
        }

        // after the delete of the rows we must get the current row because another row is now selected

        ListSelectionModel selectionModel = rcf.jTableCalendarEntries.getSelectionModel();
        // The lead index is clamped to the new last row. For example, with five rows and rows 3
        // and 4 deleted while the lead was 4, three rows remain and row min(4, 2) = 2 is selected.
        int selectedRowIndex = Math.min(selectionModel.getLeadSelectionIndex(), rcf.jTableCalendarEntries.getRowCount() - 1);

        selectionModel.setSelectionInterval(selectedRowIndex, selectedRowIndex);
        selectionModel.setLeadSelectionIndex(selectedRowIndex);

        // If no rows remain, the clamped index is -1 and the selection is cleared. The selection
        // listener then finds no lead row and leaves the rule as it was.
        if (selectedRowIndex < 0) // clear selection if list is empty
            selectionModel.clearSelection();
    }

    /**
     * Sets the public flag on the entry of each selected row and writes the same value into column
     * 0. Each cell write fires a model UPDATE event, which the table listener also sends to
     * handleEntryChanged for the lead row.
     */
    private static void handleSetPublicStateOfSelectedEntries(boolean setToPublic, CreateRRuleForm rcf) {
        int[] selectedRows = rcf.jTableCalendarEntries.getSelectedRows();

        for (int i = 0; i < selectedRows.length; ++i) {
            int rowIndex = selectedRows[i];
            // The entry and the cell are both addressed by view row, so the flag and the shown
            // checkbox stay in step when the table is sorted.
            CalendarEntry entry = GeneralHelper.getCalendarEntry(rowIndex, rcf.jTableCalendarEntries);
            CalendarEntry.setIsPublic(setToPublic, entry);
            GeneralHelper.convertToModelAndSetValueAt(setToPublic, rowIndex, 0, rcf.jTableCalendarEntries);
        }
    }
    
    /**
     * Handles a press on the table. A press below the last row disables the public menu items. A
     * press on a row makes that row the lead, enables the items and loads that row's rule into the
     * controls.
     */
    private static void handleJTableCalendarEntriesMousePressed(java.awt.event.MouseEvent evt, CreateRRuleForm rcf) {
        // rowAtPoint returns -1 when the point is not on any row, for example in the empty area
        // under the rows.
        int rowIndex = rcf.jTableCalendarEntries.rowAtPoint(evt.getPoint());

        if (rowIndex < 0) {
            rcf.jMenuItemSetToNotPublic.setEnabled(false);
            rcf.jMenuItemSetToPublic.setEnabled(false);
            return;
        }

        // make the clicked row the lead row and enable the public state menu items

        rcf.jTableCalendarEntries.getSelectionModel().setLeadSelectionIndex(rowIndex);

        rcf.jMenuItemSetToNotPublic.setEnabled(true);
        rcf.jMenuItemSetToPublic.setEnabled(true);

        // The clicked row's rule replaces the shown rule, even if the press only opens the popup
        // menu.
        updateRRule(rowIndex, rcf);
    }

    private void jTableCalendarEntriesMousePressed(java.awt.event.MouseEvent evt) {
        handleJTableCalendarEntriesMousePressed(evt, this);
    }

    private void jTableCalendarEntriesKeyReleased(java.awt.event.KeyEvent evt) {
        // Only the Delete key removes rows; Backspace and other keys do nothing here.
        if (evt.getKeyCode() == KeyEvent.VK_DELETE)
            handleDeleteCalendarEntries(this);
    }

    private void jMenuItemSelectAllActionPerformed(java.awt.event.ActionEvent evt) {
        // Selecting all rows also fires the selection listener, which enables the public menu
        // items and loads the lead row's rule.
        jTableCalendarEntries.selectAll();
    }

    private void jMenuItemSetToNotPublicActionPerformed(java.awt.event.ActionEvent evt) {
        handleSetPublicStateOfSelectedEntries(false, this);
    }

    private void jMenuItemSetToPublicActionPerformed(java.awt.event.ActionEvent evt) {
        handleSetPublicStateOfSelectedEntries(true, this);
    }

    /**
     * Runs on Close and on closing the window from the title bar. When any entry was stored, it
     * asks the CalendarForm to refresh from the session's calendar before the window is released.
     */
    @Override
    public void dispose() {
        if (calendarChanged)
            CalendarForm.handleTreeNodeChanged(Session.getCalendar(currentSession), calendarForm);

        super.dispose();
    }

    /**
     * Stores the displayed rule in every row of this table, whether or not the row is selected,
     * and sends each entry to the server. It then closes the connection and disposes the window.
     * The work holds the lock of the session's calendar object, so other code that locks the same
     * object cannot run at the same time.
     */
    private void jButtonCloseActionPerformed(java.awt.event.ActionEvent evt) {
        synchronized (Session.getCalendar(currentSession)) {
            // The rule is read once, so every entry receives the same string. An empty string
            // stores no recurrence.
            String rrule = jTextFieldRRule.getText();

            CalendarEntry entryToSet;
            Socket socket = null;
            // The loop walks view rows, but getCalendarEntry resolves each one to its own entry,
            // so sorting does not change which entries are stored.
            for (int i = 0; i < jTableCalendarEntries.getRowCount(); ++i) {
                entryToSet = GeneralHelper.getCalendarEntry(i, jTableCalendarEntries);
                
                CalendarEntry.setRRule(rrule, entryToSet);

                // One socket is reused across rows and is reopened only when none exists yet or
                // the previous one has been closed.
                if (socket == null || socket.isClosed())
                    socket = GeneralHelper.getSocket(currentSession);

                // calendarChanged becomes true as soon as one store returns true and stays true,
                // so dispose refreshes the calendar if any row succeeded.
                if (GeneralHelper.setCalendarEntry(socket, entryToSet, currentSession))
                    calendarChanged = true;
            }

            // The socket stays null only when the table has no rows, because the first loop pass
            // always opens one.
            if (socket != null)
                GeneralHelper.closeSocket(socket);
        }

        // dispose runs after the lock is released and then refreshes the CalendarForm if needed.
        dispose();
    }

    /**
     * Builds the rule string from the controls and writes it to the text field. Every clause ends
     * with ';', and the last semicolon is cut off at the end. For example, weekly with Monday and
     * Friday checked, interval 2 and end after 3 gives
     * "FREQ=WEEKLY;BYDAY=MO,FR;INTERVAL=2;COUNT=3". No recurrence gives an empty string.
     */
    private static void createRRule(CreateRRuleForm crf) {
        // Skipped while updateRRule is loading an entry, so the loaded text stays as it is.
        if (!crf.createRRule)
            return;

        FBMSStringBuilder sb = FBMSStringBuilder.construct();

        Freq freq = (Freq) crf.jComboBoxFreq.getSelectedItem();

        // The frequency combo has no selection before setLanguage adds its items; the text is then
        // cleared.
        if (freq == null) {
            crf.jTextFieldRRule.setText("");
            return;
        }

        switch (freq.type) {
            case Freq.hourly:
                sb.append("FREQ=HOURLY;");
                break;
            case Freq.daily:
                sb.append("FREQ=DAILY;");
                break;
            case Freq.weekly:
                // The checked days are appended in Monday-to-Sunday order, each followed by a
                // comma.
                sb.append("FREQ=WEEKLY;BYDAY=");
                if (crf.jCheckBoxMo.isSelected())
                    sb.append("MO,");
                if (crf.jCheckBoxTu.isSelected())
                    sb.append("TU,");
                if (crf.jCheckBoxWe.isSelected())
                    sb.append("WE,");
                if (crf.jCheckBoxTh.isSelected())
                    sb.append("TH,");
                if (crf.jCheckBoxFr.isSelected())
                    sb.append("FR,");
                if (crf.jCheckBoxSa.isSelected())
                    sb.append("SA,");
                if (crf.jCheckBoxSu.isSelected())
                    sb.append("SU,");
                // Cutting one character removes the trailing comma. This relies on checkWeekdays
                // keeping at least one day checked, so that at least one code is always present.
                sb.setLength(sb.length() - 1); // remove last comma
                sb.append(";");
                break;
            case Freq.monthly:
                sb.append("FREQ=MONTHLY;");

                // Day-of-month pattern: the combo item text goes in unchanged. For example,
                // "FREQ=MONTHLY;BYMONTHDAY=15;".
                if (crf.jRadioButtonDayOptions1.isSelected())
                    sb.append("BYMONTHDAY=").append(crf.jComboBoxDayOptions1.getSelectedItem()).append(";");

                // Weekday-position pattern: the position and the day choice become BYSETPOS and
                // BYDAY. For example, third plus weekday gives "BYSETPOS=3;BYDAY=MO,TU,WE,TH,FR;".
                if (crf.jRadioButtonDayOptions2.isSelected()) {
                    sb.append("BYSETPOS=");
                    DayOption1 option1 = (DayOption1) crf.jComboBoxDayOptions3.getSelectedItem();
                    switch (option1.type) {
                        case DayOption1.first:
                            sb.append("1");
                            break;
                        case DayOption1.second:
                            sb.append("2");
                            break;
                        case DayOption1.third:
                            sb.append("3");
                            break;
                        case DayOption1.fourth:
                            sb.append("4");
                            break;
                        // "Last" is written as -1; updateRRule maps any negative position back to
                        // the last item.
                        case DayOption1.last:
                            sb.append("-1");
                            break;
                    }

                    sb.append(";BYDAY=");
                    DayOption2 option2 = (DayOption2) crf.jComboBoxDayOptions4.getSelectedItem();
                    switch (option2.type) {
                        case DayOption2.sunday:
                            sb.append("SU");
                            break;
                        case DayOption2.monday:
                            sb.append("MO");
                            break;
                        case DayOption2.tuesday:
                            sb.append("TU");
                            break;
                        case DayOption2.wednesday:
                            sb.append("WE");
                            break;
                        case DayOption2.thursday:
                            sb.append("TH");
                            break;
                        case DayOption2.friday:
                            sb.append("FR");
                            break;
                        case DayOption2.saturday:
                            sb.append("SA");
                            break;
                        // The group choices write several codes. updateRRule recognizes them again
                        // by their count: five codes mean weekday, SU and SA mean weekend day, and
                        // seven codes mean day.
                        case DayOption2.weekday: // MO,TU,WE,TH,FR
                            sb.append("MO,TU,WE,TH,FR");
                            break;
                        case DayOption2.weekend_day: // SU,SA
                            sb.append("SU,SA");
                            break;
                        case DayOption2.day:
                            sb.append("SU,MO,TU,WE,TH,FR,SA");
                            break;
                    }

                    sb.append(";");
                }

                break;
            case Freq.yearly:
                sb.append("FREQ=YEARLY;");

                // Yearly with the day-of-month pattern writes the day and the month from the first
                // month combo. For example, the 15th of March gives "BYMONTHDAY=15;BYMONTH=3;".
                if (crf.jRadioButtonDayOptions1.isSelected()) {
                    sb.append("BYMONTHDAY=").append(crf.jComboBoxDayOptions1.getSelectedItem()).append(";");
                    sb.append("BYMONTH=");
                    Month month = (Month) crf.jComboBoxDayOptions2.getSelectedItem();
                    switch (month.type) {
                        case Month.jan:
                            sb.append("1");
                            break;
                        case Month.feb:
                            sb.append("2");
                            break;
                        case Month.mar:
                            sb.append("3");
                            break;
                        case Month.apr:
                            sb.append("4");
                            break;
                        case Month.may:
                            sb.append("5");
                            break;
                        case Month.jun:
                            sb.append("6");
                            break;
                        case Month.jul:
                            sb.append("7");
                            break;
                        case Month.aug:
                            sb.append("8");
                            break;
                        case Month.sep:
                            sb.append("9");
                            break;
                        case Month.oct:
                            sb.append("10");
                            break;
                        case Month.nov:
                            sb.append("11");
                            break;
                        case Month.dec:
                            sb.append("12");
                            break;
                    }

                    sb.append(";");
                }

                // Yearly with the weekday-position pattern adds the month from the second month
                // combo. For example, the first Sunday of May gives
                // "BYSETPOS=1;BYDAY=SU;BYMONTH=5;".
                if (crf.jRadioButtonDayOptions2.isSelected()) {
                    sb.append("BYSETPOS=");
                    DayOption1 option1 = (DayOption1) crf.jComboBoxDayOptions3.getSelectedItem();
                    switch (option1.type) {
                        case DayOption1.first:
                            sb.append("1");
                            break;
                        case DayOption1.second:
                            sb.append("2");
                            break;
                        case DayOption1.third:
                            sb.append("3");
                            break;
                        case DayOption1.fourth:
                            sb.append("4");
                            break;
                        case DayOption1.last:
                            sb.append("-1");
                            break;
                    }

                    sb.append(";BYDAY=");
                    DayOption2 option2 = (DayOption2) crf.jComboBoxDayOptions4.getSelectedItem();
                    switch (option2.type) {
                        case DayOption2.sunday:
                            sb.append("SU");
                            break;
                        case DayOption2.monday:
                            sb.append("MO");
                            break;
                        case DayOption2.tuesday:
                            sb.append("TU");
                            break;
                        case DayOption2.wednesday:
                            sb.append("WE");
                            break;
                        case DayOption2.thursday:
                            sb.append("TH");
                            break;
                        case DayOption2.friday:
                            sb.append("FR");
                            break;
                        case DayOption2.saturday:
                            sb.append("SA");
                            break;
                        case DayOption2.weekday: // MO,TU,WE,TH,FR
                            sb.append("MO,TU,WE,TH,FR");
                            break;
                        case DayOption2.weekend_day: // SU,SA
                            sb.append("SU,SA");
                            break;
                        case DayOption2.day:
                            sb.append("SU,MO,TU,WE,TH,FR,SA");
                            break;
                    }

                    sb.append(";");
                    sb.append("BYMONTH=");
                    Month month = (Month) crf.jComboBoxDayOptions5.getSelectedItem();
                    switch (month.type) {
                        case Month.jan:
                            sb.append("1");
                            break;
                        case Month.feb:
                            sb.append("2");
                            break;
                        case Month.mar:
                            sb.append("3");
                            break;
                        case Month.apr:
                            sb.append("4");
                            break;
                        case Month.may:
                            sb.append("5");
                            break;
                        case Month.jun:
                            sb.append("6");
                            break;
                        case Month.jul:
                            sb.append("7");
                            break;
                        case Month.aug:
                            sb.append("8");
                            break;
                        case Month.sep:
                            sb.append("9");
                            break;
                        case Month.oct:
                            sb.append("10");
                            break;
                        case Month.nov:
                            sb.append("11");
                            break;
                        case Month.dec:
                            sb.append("12");
                            break;
                    }

                    sb.append(";");
                }

                break;
            // No recurrence returns before INTERVAL and the end clause, so the field is left
            // empty.
            case Freq.noRecurrence:
                crf.jTextFieldRRule.setText("");
                return;
        }

        // The interval is always written, even when it is 1, so the string always ends with ';'
        // before the final cut.
        sb.append("INTERVAL=").append(crf.jSpinnerInterval.getValue()).append(";");

        // While the end combo is still empty during setLanguage, the method returns without
        // touching the text field.
        EndOption option = (EndOption) crf.jComboBoxEnd.getSelectedItem();
        if (option == null)
            return;

        // "Never" adds no clause, so the rule has no end.
        switch (option.type) {
            case EndOption.after:
                sb.append("COUNT=").append(crf.jSpinnerAfter.getValue()).append(";");
                break;
            case EndOption.onDate:
                sb.append("UNTIL=");
                // The spinner's date, time of day included, is appended as a UTC date-time string.
                // updateRRule reads UNTIL back as a GMT time.
                GeneralHelper.appendUTCDateTimeString(((Date) crf.jSpinnerEndDate.getValue()).getTime(), sb);
                sb.append(";");
                break;
        }

        // Every clause above ends with ';', so cutting one character removes exactly the trailing
        // separator.
        sb.setLength(sb.length() - 1); // remove last semicolon

        crf.jTextFieldRRule.setText(sb.toString());
    }
    
    /**
     * Shows the controls that belong to the chosen frequency, updates the "every" and unit labels,
     * and rebuilds the rule. Hourly and daily show only the interval and the end panel. Weekly
     * adds the weekday checkboxes. Monthly and yearly show the day pattern panel. No recurrence
     * hides everything except the frequency combo. This also runs when updateRRule selects a
     * frequency, so visibility follows a loaded rule.
     */
    private void jComboBoxFreqActionPerformed(java.awt.event.ActionEvent evt) {
        Freq freq = (Freq) jComboBoxFreq.getSelectedItem();

        switch (freq.type) {
            case Freq.hourly:
                jPanelWeekdays.setVisible(false);
                jPanelDayOptions.setVisible(false);
                jPanelEnd.setVisible(true);

                jLabelEvery.setVisible(true);
                jSpinnerInterval.setVisible(true);
                jLabelUnit.setVisible(true);
                
                break;
            case Freq.daily:
                jPanelWeekdays.setVisible(false);
                jPanelDayOptions.setVisible(false);
                jPanelEnd.setVisible(true);

                jLabelEvery.setVisible(true);
                jSpinnerInterval.setVisible(true);
                jLabelUnit.setVisible(true);

                break;
            case Freq.weekly:
                jPanelWeekdays.setVisible(true);
                jPanelDayOptions.setVisible(false);
                jPanelEnd.setVisible(true);

                jLabelEvery.setVisible(true);
                jSpinnerInterval.setVisible(true);
                jLabelUnit.setVisible(true);

                break;
            // Monthly rules have no month, so the two month combos and the "of" label are hidden
            // inside the day pattern panel.
            case Freq.monthly:
                jPanelWeekdays.setVisible(false);
                jPanelDayOptions.setVisible(true);
                jComboBoxDayOptions2.setVisible(false);
                jComboBoxDayOptions5.setVisible(false);
                jLabelOf.setVisible(false);
                jPanelEnd.setVisible(true);

                jLabelEvery.setVisible(true);
                jSpinnerInterval.setVisible(true);
                jLabelUnit.setVisible(true);

                break;
            // Yearly rules need a month in both patterns, so the month combos and the "of" label
            // are shown again.
            case Freq.yearly:
                jPanelWeekdays.setVisible(false);
                jPanelDayOptions.setVisible(true);
                jComboBoxDayOptions2.setVisible(true);
                jComboBoxDayOptions5.setVisible(true);
                jLabelOf.setVisible(true);
                jPanelEnd.setVisible(true);

                jLabelEvery.setVisible(true);
                jSpinnerInterval.setVisible(true);
                jLabelUnit.setVisible(true);

                break;
            case Freq.noRecurrence:
                jPanelWeekdays.setVisible(false);
                jPanelDayOptions.setVisible(false);
                jPanelEnd.setVisible(false);

                jLabelEvery.setVisible(false);
                jSpinnerInterval.setVisible(false);
                jLabelUnit.setVisible(false);

                break;
        }

        // Labels are updated before the rule is rebuilt, so the singular or plural unit text
        // matches the current interval and frequency.
        checkEveryAndUnit(this);
        createRRule(this);
    }

    private void jComboBoxDayOptions1ActionPerformed(java.awt.event.ActionEvent evt) {
        // Each combo and radio handler only rebuilds the rule, because these controls do not
        // change which other controls are shown.
        createRRule(this);
    }

    private void jComboBoxDayOptions2ActionPerformed(java.awt.event.ActionEvent evt) {
        createRRule(this);
    }

    private void jComboBoxDayOptions3ActionPerformed(java.awt.event.ActionEvent evt) {
        createRRule(this);
    }

    private void jComboBoxDayOptions4ActionPerformed(java.awt.event.ActionEvent evt) {
        createRRule(this);
    }

    private void jComboBoxDayOptions5ActionPerformed(java.awt.event.ActionEvent evt) {
        createRRule(this);
    }

    /**
     * Shows only the control that the chosen end needs: nothing for never, the count spinner and
     * its label for after, and the date spinner for on date. It then updates the count label and
     * rebuilds the rule.
     */
    private void jComboBoxEndActionPerformed(java.awt.event.ActionEvent evt) {
        EndOption option = (EndOption) jComboBoxEnd.getSelectedItem();

        switch (option.type) {
            case EndOption.never:
                jSpinnerEndDate.setVisible(false);
                jSpinnerAfter.setVisible(false);
                jLabelAppointments.setVisible(false);
                
                break;
            case EndOption.after:
                jSpinnerEndDate.setVisible(false);
                jSpinnerAfter.setVisible(true);
                jLabelAppointments.setVisible(true);

                break;
            case EndOption.onDate:
                jSpinnerEndDate.setVisible(true);
                jSpinnerAfter.setVisible(false);
                jLabelAppointments.setVisible(false);
                
                break;
        }

        // The count label is updated even when it is hidden, so it already reads correctly when
        // "after" is chosen.
        checkAppointments(this);
        createRRule(this);
    }

    /**
     * Keeps at least one weekday checked: if the change just made cleared the last checked box,
     * that box is checked again. It then rebuilds the rule. Re-checking fires the listener again,
     * which finds a box checked and only rebuilds.
     */
    private static void checkWeekdays(JCheckBox checkbox, CreateRRuleForm crf) {
        if (!crf.jCheckBoxMo.isSelected() && !crf.jCheckBoxTu.isSelected() && !crf.jCheckBoxWe.isSelected() && !crf.jCheckBoxTh.isSelected() && !crf.jCheckBoxFr.isSelected() && !crf.jCheckBoxSa.isSelected() && !crf.jCheckBoxSu.isSelected())
            checkbox.setSelected(true);

        createRRule(crf);
    }
    
    private void jCheckBoxMoStateChanged(javax.swing.event.ChangeEvent evt) {
        checkWeekdays(jCheckBoxMo, this);
    }

    private void jCheckBoxTuStateChanged(javax.swing.event.ChangeEvent evt) {
        checkWeekdays(jCheckBoxTu, this);
    }

    private void jCheckBoxWeStateChanged(javax.swing.event.ChangeEvent evt) {
        checkWeekdays(jCheckBoxWe, this);
    }

    private void jCheckBoxThStateChanged(javax.swing.event.ChangeEvent evt) {
        checkWeekdays(jCheckBoxTh, this);
    }

    private void jCheckBoxFrStateChanged(javax.swing.event.ChangeEvent evt) {
        checkWeekdays(jCheckBoxFr, this);
    }

    private void jCheckBoxSaStateChanged(javax.swing.event.ChangeEvent evt) {
        checkWeekdays(jCheckBoxSa, this);
    }

    private void jCheckBoxSuStateChanged(javax.swing.event.ChangeEvent evt) {
        checkWeekdays(jCheckBoxSu, this);
    }

    /**
     * Chooses the singular or plural texts for the "every" label and the unit label from the
     * interval. For example, an interval of 1 with hourly uses texts 731 and 732, and an interval
     * of 3 with daily uses texts 730 and 735.
     */
    private static void checkEveryAndUnit(CreateRRuleForm crf) {
        int interval = (Integer) crf.jSpinnerInterval.getValue();
        int id;
        if (interval == 1)
            id = 731;
        else
            id = 730;
        
        crf.jLabelEvery.setText(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(crf.currentSession), id, null));

        // For no recurrence the switch matches no case, so the unit label gets the same text id as
        // the "every" label. Both labels are hidden in that state.
        Freq freq = (Freq) crf.jComboBoxFreq.getSelectedItem();

        switch (freq.type) {
            case Freq.hourly:
                if (interval == 1)
                    id = 732;
                else
                    id = 733;

                break;
            case Freq.daily:
                if (interval == 1)
                    id = 734;
                else
                    id = 735;

                break;
            case Freq.weekly:
                if (interval == 1)
                    id = 736;
                else
                    id = 737;

                break;
            case Freq.monthly:
                if (interval == 1)
                    id = 738;
                else
                    id = 739;

                break;
            case Freq.yearly:
                if (interval == 1)
                    id = 740;
                else
                    id = 741;

                break;
        }

        crf.jLabelUnit.setText(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(crf.currentSession), id, null));
    }

    private void jSpinnerIntervalStateChanged(javax.swing.event.ChangeEvent evt) {
        // The interval changes both the label wording and the INTERVAL value, so both are
        // refreshed.
        checkEveryAndUnit(this);
        createRRule(this);
    }

    /**
     * Uses text 518 when the count is exactly 1 and text 742 otherwise, so the label next to the
     * count spinner matches the number.
     */
    private static void checkAppointments(CreateRRuleForm crf) {
        int id;

        if (((Integer) crf.jSpinnerAfter.getValue()) == 1)
            id = 518;
        else
            id = 742;

        crf.jLabelAppointments.setText(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(crf.currentSession), id, null));
    }

    private void jSpinnerAfterStateChanged(javax.swing.event.ChangeEvent evt) {
        // A new count changes the label and the COUNT value in the rule.
        checkAppointments(this);
        createRRule(this);
    }

    private void jRadioButtonDayOptions1ActionPerformed(java.awt.event.ActionEvent evt) {
        // Switching to the day-of-month pattern replaces the BYSETPOS and BYDAY clauses with
        // BYMONTHDAY, and with BYMONTH for yearly rules.
        createRRule(this);
    }

    private void jRadioButtonDayOptions2ActionPerformed(java.awt.event.ActionEvent evt) {
        // Switching to the weekday-position pattern replaces BYMONTHDAY with the BYSETPOS and
        // BYDAY clauses.
        createRRule(this);
    }

    private void jSpinnerEndDateStateChanged(javax.swing.event.ChangeEvent evt) {
        // A new end date changes the UNTIL value only while the end option is "on date"; with the
        // other options the rule text stays the same.
        createRRule(this);
    }
}
