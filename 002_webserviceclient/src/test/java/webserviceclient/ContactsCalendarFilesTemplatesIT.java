/*
 * Integration tests that log the postmaster in once for the class and then store and reload
 * contacts and groups, calendar entries, files and templates through GeneralHelper's calls. Each
 * value is checked after a fresh load from the server. The static session is created in the
 * @BeforeAll method, shared by every test, and ended in the @AfterAll method. Each test gets its
 * own DialogCatcher, which closes any error dialog the callers open and fails the test afterwards
 * if one appeared. Names from ClientTestSupport.unique keep tests apart from each other and from
 * data left by earlier runs on the same server.
 */
package webserviceclient;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Contacts, calendar, files and templates through the client's own callers,
 * and the faults the handlers give (a template name that exists, unknown GUIDs).
 */
@Timeout(90)
class ContactsCalendarFilesTemplatesIT {

    private static Session session;
    /** error and warning dialogs of the client callers: closed and kept; a test that expects none fails on one */
    private ClientTestSupport.DialogCatcher dialogs;

    @BeforeAll
    static void logIn() throws Exception {
        // ClientTestSupport.login throws an AssertionError when the login fails, so every test of
        // the class fails at setup instead of running without a session.
        session = ClientTestSupport.login(TestServer.postmasterPassword);
    }

    @AfterAll
    static void logOut() {
        // ClientTestSupport.logout swallows any Throwable, so a failing logout cannot fail the
        // class after its tests have passed.
        ClientTestSupport.logout(session);
    }

    @BeforeEach
    void catchDialogs() {
        // A fresh catcher per test: its daemon thread starts polling at once, so messages from one
        // test never appear in another.
        dialogs = new ClientTestSupport.DialogCatcher();
    }

    @AfterEach
    void noUnexpectedDialog() throws Exception {
        // close() stops the polling thread and waits up to 5 seconds for it; only then is the
        // message list checked. A test that opens an error dialog therefore fails here even when
        // its own assertions passed.
        dialogs.closeAndAssertNoneShown();
    }

    /**
     * Scans the book's direct children in order and compares only AddressGroup children by name.
     * It returns the first match, or null when no group has that name.
     */
    private static AddressGroup group(AddressBook book, String name) {
        for (int i = 0; i < book.getChildCount(); i++) {
            if (book.getChildAt(i) instanceof AddressGroup && name.equals(AddressGroup.getGroupName((AddressGroup) book.getChildAt(i)))) {
                return (AddressGroup) book.getChildAt(i);
            }
        }
        return null;
    }

    /** A contact and a group with it are stored and come back with getAddressBook */
    @Test
    void contactAndGroupAreStored() {
        // A unique address, so a contact from an earlier run cannot satisfy the lookups below.
        String address = ClientTestSupport.unique("anna") + "@example.com";
        AddressData contact = AddressData.construct(address);
        AddressData.setFirstName("Anna", contact);
        // The umlaut and the characters <, & and > must survive the trip to the server and back
        // unchanged, which checks the escaping of the request and the response.
        AddressData.setLastName("Müller <&>", contact);
        assertTrue(GeneralHelper.addAddressData(contact, session));
        // addAddressData sets the GUID on the contact object itself; an empty GUID would mean the
        // server's answer was not taken over.
        String guid = AddressData.getGUID(contact);
        assertFalse(guid.isEmpty());
        String groupName = ClientTestSupport.unique("Group");
        // A group whose single member is the new contact, referenced by its GUID.
        assertTrue(GeneralHelper.addAddressGroup(AddressGroup.construct(groupName, new ArrayList<String>(Collections.singletonList(guid))), session));

        // A new AddressBook rather than the session's, so only what getAddressBook loads now can
        // satisfy the checks.
        AddressBook book = AddressBook.construct(Session.getAccountName(session));
        GeneralHelper.getAddressBook(book, session);
        AddressData stored = AddressBook.getAddressDataByGUID(guid, book);
        assertNotNull(stored);
        assertEquals(address, AddressData.getMailAddress(stored));
        assertEquals("Anna", AddressData.getFirstName(stored));
        assertEquals("Müller <&>", AddressData.getLastName(stored));
        AddressGroup storedGroup = group(book, groupName);
        assertNotNull(storedGroup);
        // assertEquals with a Set uses Set equality, so getGUIDs must hold exactly this one GUID
        // and nothing else.
        assertEquals(Collections.singleton(guid), AddressGroup.getGUIDs(storedGroup));
    }

    /** An entry added is in the reloaded calendar with its values, and gone after delete */
    @Test
    void calendarEntryIsAddedReloadedAndDeleted() {
        String summary = ClientTestSupport.unique("Meeting");
        // Whole minutes one day ahead. The current milliseconds are divided into minutes, 1440
        // minutes are added and the result is multiplied back: 90 000 ms gives minute 1, then
        // 1441, then 86 460 000 ms. Dropping seconds lets the exact comparisons of From and To
        // below match a minute-based value.
        long start = (System.currentTimeMillis() / 60000 + 24 * 60) * 60000;
        CalendarEntry entry = CalendarEntry.construct(summary, start, session);
        // The entry ends exactly one hour (3 600 000 ms) after it starts.
        CalendarEntry.setTo(FBMSDateTime.construct(start + 3600000, 1), entry);
        CalendarEntry.setLocation("Room 1", entry);
        // The reminder is given as 15 × 60000 ms and read back in minutes, so 15 is expected.
        CalendarEntry.setRemindBeforeStartTimeSpan(TimeSpan.construct(15 * 60000), entry);
        assertTrue(GeneralHelper.addCalendarEntry(entry, session));
        String guid = CalendarEntry.getGuid(entry);
        assertFalse(guid.isEmpty());

        FBMSCalendar calendar = Session.getCalendar(session);
        // The session's own calendar is reloaded, and the new entry is looked up there by the GUID
        // that addCalendarEntry set.
        GeneralHelper.reloadOwnCalendar(calendar, session);
        CalendarEntry stored = FBMSCalendar.getAllEntries(calendar).get(guid);
        assertNotNull(stored);
        assertEquals(summary, CalendarEntry.getSummary(stored));
        assertEquals("Room 1", CalendarEntry.getLocation(stored));
        assertEquals(start, FBMSDateTime.getDate(CalendarEntry.getFrom(stored)));
        assertEquals(start + 3600000, FBMSDateTime.getDate(CalendarEntry.getTo(stored)));
        assertEquals(15, TimeSpan.getTimeSpanInMinutes(CalendarEntry.getRemindBeforeStartTimeSpan(stored)));

        // The entry is deleted as it came back from the server. getCalendar then reloads the
        // calendar so that its absence can be checked.
        assertTrue(GeneralHelper.deleteCalendarEntries(new ArrayList<CalendarEntry>(Collections.singletonList(stored)), session));
        GeneralHelper.getCalendar(calendar, session);
        assertNull(FBMSCalendar.getAllEntries(calendar).get(guid));
    }

    /** An uploaded file is listed with name and size, its content comes back by GET /file, delete removes it */
    @Test
    void fileIsUploadedListedAndDeleted() throws Exception {
        // The temp file is created in the "target" directory relative to the working directory,
        // which must already exist.
        File local = Files.createTempFile(Paths.get("target"), "upload", ".txt").toFile();
        // Random content, so the comparison of the downloaded bytes cannot match a file left from
        // another run.
        byte[] content = ("file content " + UUID.randomUUID()).getBytes(StandardCharsets.UTF_8);
        Files.write(local.toPath(), content);
        FileInfo file = FileInfo.construct(Session.getAccountName(session), local);
        assertTrue(GeneralHelper.addFile(file, session));
        String guid = FileInfo.getGuid(file);
        assertNotNull(guid);
        assertFalse(guid.isEmpty());

        FileFolder files = Session.getFiles(session);
        GeneralHelper.reloadOwnFiles(files, session);
        FileInfo stored = FileFolder.getFile(guid, files);
        assertNotNull(stored);
        assertEquals(local.getName(), FileInfo.getFileName(stored));
        // The listed size must equal the exact byte count, not a rounded display value.
        assertEquals(content.length, FBMSSize.getFileSizeInByte(FileInfo.getFileSize(stored)));
        // The download writes to the stored info's local file; the progress bar is a throwaway
        // that only satisfies the call.
        assertTrue(GeneralHelper.downloadFile(stored, new javax.swing.JProgressBar(), session));
        assertArrayEquals(content, Files.readAllBytes(FileInfo.getLocalFile(stored).toPath()));

        assertTrue(GeneralHelper.deleteFiles(new ArrayList<FileInfo>(Collections.singletonList(stored)), session));
        GeneralHelper.getFiles(files, session);
        assertNull(FileFolder.getFile(guid, files));
        // The local copy is removed only when every assertion above has passed.
        local.delete();
    }

    /** A template is added, listed with its content, renamed and deleted */
    @Test
    void templateIsAddedRenamedAndDeleted() {
        String name = ClientTestSupport.unique("Template"), newName = ClientTestSupport.unique("Renamed");
        String content = "Dear <b>friend</b>,\n";
        // The content is passed Base64-encoded, and getContent on the reloaded template must give
        // the plain text back. The HTML flag and the caret position 5 must also come back as set.
        Template template = Template.construct(name, true, 5, false, Base64.getEncoder().encodeToString(content.getBytes(StandardCharsets.UTF_8)));
        assertTrue(GeneralHelper.addTemplate(template, session));
        Template stored = GeneralHelper.getTemplates(session).get(name);
        assertNotNull(stored);
        assertEquals(content, Template.getContent(stored));
        assertTrue(Template.getIsHTML(stored));
        assertEquals(5, Template.getCaretPosition(stored));

        // After the rename, the old name must be gone and the new one listed; getTemplates loads
        // the list anew for each check.
        assertTrue(GeneralHelper.renameTemplate(stored, newName, session));
        assertNull(GeneralHelper.getTemplates(session).get(name));
        assertNotNull(GeneralHelper.getTemplates(session).get(newName));

        // deleteTemplates takes a set of template names, not template objects.
        assertTrue(GeneralHelper.deleteTemplates(new HashSet<String>(Arrays.asList(newName)), session));
        assertNull(GeneralHelper.getTemplates(session).get(newName));
    }

    /** refusals: a template or group name that exists is not added again, an unknown template or one onto an existing name is not renamed */
    @Test
    void existingOrUnknownNamesAreRefused() {
        // Three unique names: one to add twice, one to be an existing rename target, and one group
        // name.
        String name = ClientTestSupport.unique("Twice"), other = ClientTestSupport.unique("Other"), groupName = ClientTestSupport.unique("TwiceGroup");
        assertTrue(GeneralHelper.addTemplate(Template.construct(name, false, 0, false, ""), session));
        assertTrue(GeneralHelper.addTemplate(Template.construct(other, false, 0, false, ""), session));
        try {
            // The second add under the same name has the HTML flag set. The stored template still
            // having it unset proves that the refused add did not overwrite it.
            assertFalse(GeneralHelper.addTemplate(Template.construct(name, true, 3, false, "eA=="), session));
            assertFalse(Template.getIsHTML(GeneralHelper.getTemplates(session).get(name)), "the stored template is kept");
            // Renaming a template the server does not know must be refused.
            assertFalse(GeneralHelper.renameTemplate(Template.construct(ClientTestSupport.unique("Unknown"), false, 0, false, ""), ClientTestSupport.unique("New"), session));
            // Renaming onto a name that is already taken must be refused, and the source template
            // must still be listed afterwards.
            assertFalse(GeneralHelper.renameTemplate(Template.construct(name, false, 0, false, ""), other, session));
            assertNotNull(GeneralHelper.getTemplates(session).get(name));
        } finally {
            // Both templates are removed even when an assertion inside the try block fails.
            GeneralHelper.deleteTemplates(new HashSet<String>(Arrays.asList(name, other)), session);
        }
        // A group without members is added once; the same name a second time must be refused.
        assertTrue(GeneralHelper.addAddressGroup(AddressGroup.construct(groupName, new ArrayList<String>()), session));
        assertFalse(GeneralHelper.addAddressGroup(AddressGroup.construct(groupName, new ArrayList<String>()), session));
    }
}
