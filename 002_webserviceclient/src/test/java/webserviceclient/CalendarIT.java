package webserviceclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Calendar: the CalendarForm the main window opens; new entry, ICS export and import, a recurrence built by
 * CreateRRuleForm, and a due reminder (ReminderForm); the result is read back from the server's calendar (getCalendarService).
 */
class CalendarIT {

    /**
     * The form this test opened; closeForms disposes it after each test.
     */
    private CalendarForm cf;

    @BeforeAll
    static void login() throws Exception {
        UiDriver.login();
    }

    /**
     * Cleanup runs in this order: open dialogs first, then any recurrence or reminder form still
     * showing, then the calendar form. Without it, a later test's awaitShowing or showing could
     * find a window left from this one.
     */
    @AfterEach
    void closeForms() throws Exception {
        UiDriver.closeDialogs();
        for (java.awt.Window window : java.awt.Window.getWindows()) {
            if (window.isShowing() && (window instanceof CreateRRuleForm || window instanceof ReminderForm)) {
                UiDriver.dispose(window);
            }
        }
        UiDriver.dispose(cf);
    }

    /**
     * Keeps the form in cf so that closeForms disposes it.
     */
    private CalendarForm openCalendar() throws Exception {
        cf = UiDriver.openFromMainWindow("jMenuItemCalendar", CalendarForm.class);
        return cf;
    }

    /** the postmaster's calendar entries with the summary as the server holds them */
    private static ArrayList<CalendarEntry> serverEntries(String summary) throws Exception {
        Session session = UiDriver.session();
        // A calendar built here rather than the session's, so the entries are what the server
        // holds and not the client's copy in memory.
        FBMSCalendar calendar = FBMSCalendar.constructOwnCalendar(Session.getAccountName(session));
        UiDriver.call(() -> {
            GeneralHelper.getCalendar(calendar, session);
            return null;
        });
        // With the load asserted, an empty result means no such entry and not a failed load.
        assertTrue(FBMSCalendar.getCalendarLoaded(calendar));
        ArrayList<CalendarEntry> found = new ArrayList<CalendarEntry>();
        for (CalendarEntry entry : FBMSCalendar.getAllEntries(calendar).values()) {
            // Summaries carry System.nanoTime, so only this test's entries match, although the
            // server's calendar keeps the entries of earlier tests.
            if (CalendarEntry.getSummary(entry).equals(summary)) {
                found.add(entry);
            }
        }
        return found;
    }

    /* New entry button, summary typed into the input dialog; returns the entry (selected in the table) */
    private CalendarEntry newEntry(String summary) throws Exception {
        // The click runs apart from the test thread because it opens a modal input dialog. The
        // test answers that dialog, and the latch counts down only once the click has returned.
        CountDownLatch done = UiDriver.later(() -> UiDriver.<JButton>field(cf, "jButtonNewEntry").doClick());
        UiDriver.answer(summary, JOptionPane.OK_OPTION);
        UiDriver.await(done, "new calendar entry");
        final JTable table = UiDriver.field(cf, "jTableCalendarEntries");
        // Null unless exactly one row is selected.
        CalendarEntry entry = UiDriver.edt(() -> table.getSelectedRowCount() == 1 ? GeneralHelper.getCalendarEntry(table.getSelectedRow(), table) : null);
        assertNotNull(entry, "the new entry is selected");
        assertEquals(summary, CalendarEntry.getSummary(entry));
        return entry;
    }

    /* a cell of the entry's row changed as the table's editor does it */
    private void setCell(final CalendarEntry entry, final int column, final Object value) throws Exception {
        final DefaultTableModel model = UiDriver.field(cf, "editableTableModel");
        UiDriver.edt(() -> {
            for (int row = 0; row < model.getRowCount(); row++) {
                // Column 10 holds the CalendarEntry object itself, so the row is found by
                // identity.
                if (model.getValueAt(row, 10) == entry) {
                    model.setValueAt(value, row, column);
                    return;
                }
            }
            // Reached only if no row holds this entry object.
            throw new AssertionError("entry not in the table");
        });
    }

    /**
     * gives the entry an hour from start and a reminder remindBefore milliseconds before it, waits for its ReminderForm
     * and closes it with OK; @return the test whether a ReminderForm is the entry's
     */
    private java.util.function.Predicate<ReminderForm> confirmReminder(CalendarEntry entry, long start, long remindBefore) throws Exception {
        // Column 2 is the start, column 3 the end one hour (3600000 ms) later, and column 4 the
        // remind-before time span.
        setCell(entry, 2, FBMSDateTime.construct(start, 1));
        setCell(entry, 3, FBMSDateTime.construct(start + 3600000, 1));
        setCell(entry, 4, TimeSpan.construct(remindBefore));
        String summary = CalendarEntry.getSummary(entry);
        // The summary label tells this entry's ReminderForm apart from others still open.
        java.util.function.Predicate<ReminderForm> ofEntry = form -> summary.equals(UiDriver.<JLabel>field(form, "jLabelSummaryContent").getText());
        final ReminderForm rf = UiDriver.awaitShowing(ReminderForm.class, ofEntry);
        UiDriver.edt(() -> UiDriver.<JButton>field(rf, "jButtonOK").doClick());
        return ofEntry;
    }

    /** A new entry (input dialog) is stored in the server's calendar. */
    @Test
    void newEntryIsStoredOnServer() throws Exception {
        openCalendar();
        String summary = "Meeting " + System.nanoTime();
        CalendarEntry entry = newEntry(summary);

        ArrayList<CalendarEntry> stored = serverEntries(summary);
        assertEquals(1, stored.size());
        assertEquals(CalendarEntry.getGuid(entry), CalendarEntry.getGuid(stored.get(0)));
        // Compared to the second: 1700000000123 / 1000 and 1700000000999 / 1000 both give
        // 1700000000.
        assertEquals(FBMSDateTime.getDate(CalendarEntry.getFrom(entry)) / 1000, FBMSDateTime.getDate(CalendarEntry.getFrom(stored.get(0))) / 1000);
    }

    /** The selected entry exported to ICS and imported again: the server then holds it twice. */
    @Test
    void icsExportThenImportAddsEntry() throws Exception {
        openCalendar();
        String summary = "Export " + System.nanoTime();
        CalendarEntry entry = newEntry(summary);
        setCell(entry, 6, "Room 7");

        // A fresh folder under target for each run.
        File folder = Files.createTempDirectory(Paths.get("target"), "ics").toFile();
        File ics = new File(folder, "calendar.ics");
        CountDownLatch exported = UiDriver.later(() -> UiDriver.<JMenuItem>field(cf, "jMenuItemExportICS").doClick());
        // The name is given without an extension; the file read back is calendar.ics, so the
        // export adds ".ics".
        UiDriver.chooseFile(new File(folder, "calendar"));
        UiDriver.await(exported, "ICS export");
        String written = new String(Files.readAllBytes(ics.toPath()), "UTF-8");
        assertTrue(written.startsWith("BEGIN:VCALENDAR\r\n"), written);
        assertTrue(written.contains("SUMMARY:" + summary + "\r\n"), written);
        // The -1 limit keeps empty trailing parts, so the part count minus one is the number of
        // occurrences. One VEVENT gives two parts, which gives 1.
        assertEquals(1, written.split("BEGIN:VEVENT", -1).length - 1, "only the selected entry");
        // A UTC date-time has this form: 20240101T100000Z.
        assertTrue(java.util.regex.Pattern.compile("\r\nDTSTART:\\d{8}T\\d{6}Z\r\n").matcher(written).find(), "RFC 5545 UTC date-time: " + written);

        CountDownLatch imported = UiDriver.later(() -> UiDriver.<JMenuItem>field(cf, "jMenuItemImportICS").doClick());
        UiDriver.chooseFile(ics);
        UiDriver.await(imported, "ICS import");

        ArrayList<CalendarEntry> stored = serverEntries(summary);
        // Importing adds a second entry even though the imported one came from the first.
        assertEquals(2, stored.size(), "the original and the imported entry");
        for (CalendarEntry storedEntry : stored) {
            assertEquals("Room 7", CalendarEntry.getLocation(storedEntry));
            // the ICS reader keeps the minute (parseICSDateTimeString sets the seconds to 0)
            assertEquals(FBMSDateTime.getDate(CalendarEntry.getFrom(entry)) / 60000, FBMSDateTime.getDate(CalendarEntry.getFrom(storedEntry)) / 60000);
        }
    }

    /** CreateRRuleForm builds the rule from its controls; closing it stores the rule with the entry. */
    @Test
    void recurrenceRuleIsStoredWithEntry() throws Exception {
        openCalendar();
        String summary = "Daily " + System.nanoTime();
        newEntry(summary);

        UiDriver.edt(() -> UiDriver.<JButton>field(cf, "jButtonRecurrence").doClick());
        final CreateRRuleForm crf = UiDriver.awaitShowing(CreateRRuleForm.class);
        String rrule = UiDriver.edt(() -> {
            UiDriver.<JComboBox<?>>field(crf, "jComboBoxFreq").setSelectedIndex(2); // daily
            UiDriver.<JComboBox<?>>field(crf, "jComboBoxEnd").setSelectedIndex(1); // after n appointments
            // Daily with an end after 3 appointments gives the text asserted below. INTERVAL=1
            // appears without being set.
            UiDriver.<JSpinner>field(crf, "jSpinnerAfter").setValue(3);
            return UiDriver.<JTextField>field(crf, "jTextFieldRRule").getText();
        });
        assertEquals("FREQ=DAILY;INTERVAL=1;COUNT=3", rrule);
        UiDriver.edt(() -> UiDriver.<JButton>field(crf, "jButtonClose").doClick());
        // Closing the form is what hands the rule to the entry.
        assertFalse(crf.isShowing());

        ArrayList<CalendarEntry> stored = serverEntries(summary);
        assertEquals(1, stored.size());
        assertEquals(rrule, CalendarEntry.getRRule(stored.get(0)));
    }

    /** An entry starting in a few seconds with a reminder at its start: ReminderForm shows when it is due. */
    @Test
    void dueReminderShowsReminderForm() throws Exception {
        openCalendar();
        String summary = "Remind " + System.nanoTime();
        CalendarEntry entry = newEntry(summary);
        // The start is 3 s ahead, so the reminder is not yet due when checked below but comes
        // while awaitShowing waits.
        long start = System.currentTimeMillis() + 3000;
        setCell(entry, 2, FBMSDateTime.construct(start, 1));
        setCell(entry, 3, FBMSDateTime.construct(start + 3600000, 1));
        // A zero time span puts the reminder at the start itself.
        setCell(entry, 4, TimeSpan.construct(0L));
        java.util.function.Predicate<ReminderForm> ofEntry = form -> summary.equals(UiDriver.<JLabel>field(form, "jLabelSummaryContent").getText());
        assertNull(UiDriver.showing(ReminderForm.class, ofEntry), "not yet due");

        final ReminderForm rf = UiDriver.awaitShowing(ReminderForm.class, ofEntry);
        // 100 ms of slack for timer and clock granularity.
        assertTrue(System.currentTimeMillis() >= start - 100, "shown when due");
        UiDriver.edt(() -> UiDriver.<JButton>field(rf, "jButtonOK").doClick());

        ArrayList<CalendarEntry> stored = serverEntries(summary);
        assertEquals(1, stored.size());
        assertEquals(0L, TimeSpan.getTimeSpan(CalendarEntry.getRemindBeforeStartTimeSpan(stored.get(0))));
        assertEquals(start / 1000, FBMSDateTime.getDate(CalendarEntry.getFrom(stored.get(0))) / 1000);
    }

    /** A reminder shown and closed with OK does not come again when the calendar reloads (File > Reload). */
    @Test
    void reloadAfterShownReminderOpensNoSecondReminder() throws Exception {
        openCalendar();
        String summary = "Remind once " + System.nanoTime();
        CalendarEntry entry = newEntry(summary);
        // Start 2 s ahead with the reminder at the start; the form is confirmed with OK before the
        // reload.
        java.util.function.Predicate<ReminderForm> ofEntry = confirmReminder(entry, System.currentTimeMillis() + 2000, 0L);

        UiDriver.edt(() -> UiDriver.<JMenuItem>field(cf, "jMenuItemReload").doClick());
        // The reloaded entry is a different object with the same summary. This shows the reload
        // has happened before checking that no reminder came again.
        assertTrue(UiDriver.edt(() -> FBMSCalendar.getAllEntries(Session.getCalendar(UiDriver.session())).values().stream()
                .anyMatch(reloaded -> reloaded != entry && summary.equals(CalendarEntry.getSummary(reloaded)))), "the entry is reloaded");
        assertNull(UiDriver.showing(ReminderForm.class, ofEntry), "no second reminder");
    }

    /** A daily entry whose reminder timer fires before its start reminds once: the same occurrence does not come again. */
    @Test
    void recurringReminderDueBeforeStartShowsOnce() throws Exception {
        openCalendar();
        String summary = "Remind daily " + System.nanoTime();
        final CalendarEntry entry = newEntry(summary);
        // The rule is set directly on the entry, not through CreateRRuleForm.
        UiDriver.edt(() -> CalendarEntry.setRRule("FREQ=DAILY", entry));
        // the reminder ten minutes before the start is due in 2 s
        java.util.function.Predicate<ReminderForm> ofEntry = confirmReminder(entry, System.currentTimeMillis() + 602000, 600000L);
        assertNull(UiDriver.showing(ReminderForm.class, ofEntry), "no second reminder of the same occurrence");
    }

    /** An ICS file that cannot be read: the error is shown and nothing is added. */
    @Test
    void unreadableIcsShowsErrorAndAddsNothing() throws Exception {
        openCalendar();
        // Counted in the session's calendar before the import so it can be compared after.
        int before = FBMSCalendar.getAllEntries(Session.getCalendar(UiDriver.session())).size();
        CountDownLatch imported = UiDriver.later(() -> UiDriver.<JMenuItem>field(cf, "jMenuItemImportICS").doClick());
        // A file that does not exist, under target, with an absolute path.
        UiDriver.chooseFile(new File("target", "missing-" + System.nanoTime() + ".ics").getAbsoluteFile());
        // The error dialog is closed with OK; its message names the failing method.
        String message = UiDriver.answer(null, JOptionPane.OK_OPTION);
        assertTrue(message.contains("parseICSAndAddRecognizedEntriesToCalendar"), message);
        UiDriver.await(imported, "ICS import");
        assertEquals(before, FBMSCalendar.getAllEntries(Session.getCalendar(UiDriver.session())).size());
    }
}
