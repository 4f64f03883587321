package webserviceclient;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.TimeZone;

import javax.swing.AbstractCellEditor;
import javax.swing.JComboBox;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SpinnerDateModel;
import javax.swing.table.TableCellEditor;

/**
 * <b>CalendarEntryTableCellEditor</b><br>
 * Editor of the calendar entries table: begin and end (FBMSDateTime) with a date spinner in
 * the time zone of the calendar, the reminder (TimeSpan) with a choice of spans, the reminder
 * recipients with the addresses of the address book and the other texts with a text field.
 */
public class CalendarEntryTableCellEditor extends AbstractCellEditor implements TableCellEditor {

    /** Column of the reminder recipients in the table model. */
    private static final int reminderRecipientsColumn = 5;
    /** Reminder spans offered (minutes, -1 = no reminder). */
    private static final long[] reminderMinutes = new long[]{-1, 0, 5, 10, 15, 30, 60, 120, 1440, 2880, 10080};

    /** The address book of the session (addresses for the reminder recipients). */
    private AddressBook addressBook = null;
    /** Time zone of the calendar. */
    private TimeZone timeZone = TimeZone.getDefault();

    private final JSpinner jSpinnerDateTime = new JSpinner(new SpinnerDateModel());
    private final JComboBox<TimeSpan> jComboBoxTimeSpan = new JComboBox<TimeSpan>();
    private final JComboBox<String> jComboBoxRecipients = new JComboBox<String>();
    private final JTextField jTextField = new JTextField();
    /** The component of the running edit. */
    private Component currentEditorComponent = jTextField;
    /** True while the editor component is being prepared (its events do not stop editing). */
    private boolean preparing = false;

    /** Creates the editor. */
    public CalendarEntryTableCellEditor() {
        ActionListener stopEditing = new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                if (!preparing) {
                    stopCellEditing();
                }
            }
        };
        jTextField.addActionListener(stopEditing);
        jComboBoxTimeSpan.addActionListener(stopEditing);
        jComboBoxRecipients.setEditable(true);
        jComboBoxRecipients.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                if (!preparing && "comboBoxEdited".equals(e.getActionCommand())) {
                    stopCellEditing();
                }
            }
        });
    }

    /**
     * Sets the address book whose addresses are offered as reminder recipients.
     *
     * @param addressBook the address book
     * @param editor the editor
     */
    public static void setAddressBook(AddressBook addressBook, CalendarEntryTableCellEditor editor) {
        editor.addressBook = addressBook;
    }

    /**
     * Sets the time zone in which begin and end are edited.
     *
     * @param timeZone the time zone
     * @param editor the editor
     */
    public static void setTimeZone(TimeZone timeZone, CalendarEntryTableCellEditor editor) {
        editor.timeZone = timeZone;
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        preparing = true;
        try {
            return prepareEditorComponent(table, value, column);
        } finally {
            preparing = false;
        }
    }

    /** Fills the editor component that fits the value and returns it. */
    private Component prepareEditorComponent(JTable table, Object value, int column) {
        if (value instanceof FBMSDateTime) {
            JSpinner.DateEditor dateEditor = new JSpinner.DateEditor(jSpinnerDateTime, GeneralHelper.calendarDateTimeFormat.toPattern());
            dateEditor.getFormat().setTimeZone(timeZone);
            dateEditor.getTextField().addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    stopCellEditing();
                }
            });
            jSpinnerDateTime.setEditor(dateEditor);
            jSpinnerDateTime.setValue(new Date(FBMSDateTime.getDate((FBMSDateTime) value)));
            currentEditorComponent = jSpinnerDateTime;
        } else if (value instanceof TimeSpan) {
            TimeSpan timeSpan = (TimeSpan) value;
            jComboBoxTimeSpan.removeAllItems();
            boolean contained = false;
            for (long minutes : reminderMinutes) {
                long millis = minutes < 0 ? -1 : minutes * 60000L;
                if (millis == TimeSpan.getTimeSpan(timeSpan)) {
                    jComboBoxTimeSpan.addItem(timeSpan);
                    contained = true;
                } else {
                    jComboBoxTimeSpan.addItem(TimeSpan.construct(millis));
                }
            }
            if (!contained) {
                jComboBoxTimeSpan.addItem(timeSpan);
            }
            jComboBoxTimeSpan.setSelectedItem(timeSpan);
            currentEditorComponent = jComboBoxTimeSpan;
        } else if (table.convertColumnIndexToModel(column) == reminderRecipientsColumn) {
            jComboBoxRecipients.removeAllItems();
            if (addressBook != null) {
                ArrayList<String> addresses = new ArrayList<String>();
                synchronized (addressBook) {
                    for (AddressData data : AddressBook.getAllAddressData(addressBook).values()) {
                        addresses.add(AddressData.getMailAddress(data));
                    }
                }
                Collections.sort(addresses, String.CASE_INSENSITIVE_ORDER);
                for (String address : addresses) {
                    jComboBoxRecipients.addItem(address);
                }
            }
            // several recipients are separated by line breaks or commas
            jComboBoxRecipients.setSelectedItem(value == null ? "" : value.toString().replace("\n", ", "));
            currentEditorComponent = jComboBoxRecipients;
        } else {
            jTextField.setText(value == null ? "" : value.toString());
            currentEditorComponent = jTextField;
        }
        return currentEditorComponent;
    }

    @Override
    public Object getCellEditorValue() {
        if (currentEditorComponent == jSpinnerDateTime) {
            return FBMSDateTime.construct(((Date) jSpinnerDateTime.getValue()).getTime(), 1);
        }
        if (currentEditorComponent == jComboBoxTimeSpan) {
            return jComboBoxTimeSpan.getSelectedItem();
        }
        if (currentEditorComponent == jComboBoxRecipients) {
            Object item = jComboBoxRecipients.getEditor().getItem();
            return item == null ? "" : item.toString().trim();
        }
        return jTextField.getText();
    }

    @Override
    public boolean isCellEditable(EventObject anEvent) {
        if (anEvent instanceof MouseEvent) {
            return ((MouseEvent) anEvent).getClickCount() >= 2;
        }
        return true;
    }

    @Override
    public boolean stopCellEditing() {
        if (currentEditorComponent == jSpinnerDateTime) {
            try {
                jSpinnerDateTime.commitEdit();
            } catch (Throwable e) {
                // the last valid date is kept
            }
        }
        return super.stopCellEditing();
    }
}
