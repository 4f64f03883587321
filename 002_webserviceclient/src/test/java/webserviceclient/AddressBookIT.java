/*
 * Drives the address book through its Swing controls as a user would, then checks the result
 * against a fresh copy of the address book fetched from the server, not the form's own state. Each
 * test opens its own AddressBookForm, and the teardown disposes it, so no test depends on
 * another's window. Mail addresses and group names carry System.nanoTime(), so rows left behind by
 * earlier runs on the same server do not match the exact-address searches, and counts such as 1 or
 * 2 stay exact.
 */
package webserviceclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Contacts: the AddressBookForm the main window opens; new contact through EditAddressDataForm, a group,
 * CSV export and import; the result is read back from the server's address book (getAddressBookService).
 */
class AddressBookIT {

    /**
     * Set by openAddressBook; the teardown disposes whatever it holds, so each test must open the
     * form through that method.
     */
    private AddressBookForm abf;

    @BeforeAll
    static void login() throws Exception {
        UiDriver.login();
    }

    @AfterEach
    void closeForm() throws Exception {
        // Dialogs go first so that no leftover input or error dialog stays open when the form is
        // disposed.
        UiDriver.closeDialogs();
        UiDriver.dispose(abf);
    }

    private AddressBookForm openAddressBook() throws Exception {
        abf = UiDriver.openFromMainWindow("jMenuItemAddressBook", AddressBookForm.class);
        return abf;
    }

    /** the postmaster's address book as the server holds it */
    private static AddressBook serverBook() throws Exception {
        // The book is built from the session's account name and filled by the server call, so it
        // holds only stored data; the assertion below fails the test if the load did not complete.
        Session session = UiDriver.session();
        AddressBook book = AddressBook.constructOwnBook(Session.getAccountName(session));
        UiDriver.call(() -> {
            GeneralHelper.getAddressBook(book, session);
            return null;
        });
        assertTrue(AddressBook.getBookLoaded(book));
        return book;
    }

    /**
     * Linear scan over every entry with an exact, case-sensitive comparison; an empty list means
     * no contact has that address.
     */
    private static ArrayList<AddressData> withMailAddress(String mailAddress, AddressBook book) {
        ArrayList<AddressData> found = new ArrayList<AddressData>();
        for (AddressData data : AddressBook.getAllAddressData(book).values()) {
            if (AddressData.getMailAddress(data).equals(mailAddress)) {
                found.add(data);
            }
        }
        return found;
    }

    /* New contact button -> EditAddressDataForm, fields typed, OK */
    private void addContactThroughEditForm(final String firstName, final String lastName, final String mailAddress) throws Exception {
        // The click is started through later and its latch is awaited only after OK has been
        // clicked, so the edit form can be filled while the click has not yet returned.
        CountDownLatch done = UiDriver.later(() -> UiDriver.<JButton>field(abf, "jButtonNewContact").doClick());
        final EditAddressDataForm eaf = UiDriver.awaitShowing(EditAddressDataForm.class);
        UiDriver.edt(() -> {
            UiDriver.<JTextField>field(eaf, "jTextFieldFirstName").setText(firstName);
            UiDriver.<JTextField>field(eaf, "jTextFieldLastName").setText(lastName);
            UiDriver.<JTextField>field(eaf, "jTextFieldMailAddress").setText(mailAddress);
            UiDriver.<JButton>field(eaf, "jButtonOK").doClick();
        });
        UiDriver.await(done, "EditAddressDataForm saved");
        // A form still showing after OK would mean the input was not accepted.
        assertTrue(!eaf.isShowing());
    }

    /** A contact typed into EditAddressDataForm is stored in the server's address book and shown in the form. */
    @Test
    void newContactIsSavedOnServer() throws Exception {
        openAddressBook();
        String mailAddress = "anna." + System.nanoTime() + "@example.com";
        addContactThroughEditForm("Anna", "Contact", mailAddress);

        // Exactly one match, because the address is unique to this run.
        ArrayList<AddressData> stored = withMailAddress(mailAddress, serverBook());
        assertEquals(1, stored.size());
        assertEquals("Anna", AddressData.getFirstName(stored.get(0)));
        assertEquals("Contact", AddressData.getLastName(stored.get(0)));
        // The session's client-side address book must also hold the new address, not only the
        // server's copy.
        assertTrue(AddressBook.contains(mailAddress, Session.getAddressBook(UiDriver.session())));
        JTable table = UiDriver.field(abf, "jTableAddresses");
        assertTrue(UiDriver.edt(() -> {
            for (int i = 0; i < table.getRowCount(); i++) {
                if (mailAddress.equals(AddressData.getMailAddress(GeneralHelper.getAddressData(i, table)))) {
                    return true;
                }
            }
            return false;
        }), "the new contact is listed");
    }

    /** A new group (input dialog) is stored; a contact added while the group is selected becomes its member. */
    @Test
    void newGroupHoldsContactAddedInIt() throws Exception {
        openAddressBook();
        String groupName = "Group " + System.nanoTime();
        CountDownLatch done = UiDriver.later(() -> UiDriver.<JButton>field(abf, "jButtonNewGroup").doClick());
        UiDriver.answer(groupName, JOptionPane.OK_OPTION);
        UiDriver.await(done, "new group");
        // The group is looked up in a freshly loaded server book, proving that creating it already
        // stored it.
        assertNotNull(AddressBookForm.getGroup(groupName, serverBook()), "group stored on the server");

        String mailAddress = "member." + System.nanoTime() + "@example.com";
        // The group stays selected after its creation, so this contact is expected to join it.
        addContactThroughEditForm("Mia", "Member", mailAddress);

        AddressBook book = serverBook();
        AddressGroup group = AddressBookForm.getGroup(groupName, book);
        ArrayList<AddressData> stored = withMailAddress(mailAddress, book);
        assertEquals(1, stored.size());
        assertTrue(AddressGroup.getGUIDs(group).contains(AddressData.getGUID(stored.get(0))), "contact is member of the group");
    }

    /** The selected contact exported to CSV and imported again: the server then holds it twice. */
    @Test
    void csvExportThenImportAddsContact() throws Exception {
        openAddressBook();
        final String mailAddress = "csv." + System.nanoTime() + "@example.com";
        addContactThroughEditForm("Carl", "Comma", mailAddress);

        final JTable table = UiDriver.field(abf, "jTableAddresses");
        UiDriver.edt(() -> {
            for (int i = 0; i < table.getRowCount(); i++) {
                if (mailAddress.equals(AddressData.getMailAddress(GeneralHelper.getAddressData(i, table)))) {
                    // setSelectionInterval replaces any earlier selection, so if several rows
                    // matched only the last would stay selected; the next assertion requires
                    // exactly one.
                    table.getSelectionModel().setSelectionInterval(i, i);
                }
            }
            assertEquals(1, table.getSelectedRowCount());
        });
        // A new folder under target for each run, so an existing contacts.csv is never read by
        // mistake.
        File folder = Files.createTempDirectory(Paths.get("target"), "csv").toFile();
        File csv = new File(folder, "contacts.csv");
        CountDownLatch exported = UiDriver.later(() -> UiDriver.<JMenuItem>field(abf, "jMenuItemExportCSV").doClick());
        // The name is chosen without an extension; the file read below is contacts.csv, so the
        // export adds .csv itself.
        UiDriver.chooseFile(new File(folder, "contacts"));
        UiDriver.await(exported, "CSV export");
        String written = new String(Files.readAllBytes(csv.toPath()), "UTF-8");
        assertTrue(written.startsWith("mailAddress;"), written);
        // The empty field between the address and Carl is part of the expected column layout.
        assertTrue(written.contains(mailAddress + ";;Carl;Comma;"), written);
        // split drops trailing empty strings, so a final line break does not count; 2 means the
        // header plus the one selected contact.
        assertEquals(2, written.split("\r?\n").length, "header and the selected contact only");

        CountDownLatch imported = UiDriver.later(() -> UiDriver.<JMenuItem>field(abf, "jMenuItemImportCSV").doClick());
        UiDriver.chooseFile(csv);
        UiDriver.await(imported, "CSV import");

        ArrayList<AddressData> stored = withMailAddress(mailAddress, serverBook());
        // Importing adds a second contact rather than merging with the existing one of the same
        // address.
        assertEquals(2, stored.size(), "the original and the imported contact");
        for (AddressData data : stored) {
            assertEquals("Carl", AddressData.getFirstName(data));
            assertEquals("Comma", AddressData.getLastName(data));
        }
    }

    /** A CSV file that cannot be read: the error is shown and nothing is added. */
    @Test
    void unreadableCsvShowsErrorAndAddsNothing() throws Exception {
        openAddressBook();
        int before = AddressBook.getAllAddressData(serverBook()).size();
        CountDownLatch imported = UiDriver.later(() -> UiDriver.<JMenuItem>field(abf, "jMenuItemImportCSV").doClick());
        // A file name unique to the run, so the file cannot exist.
        UiDriver.chooseFile(new File("target", "missing-" + System.nanoTime() + ".csv").getAbsoluteFile());
        // answer returns the text of the error dialog and closes it with OK, which the import
        // waits for before it can finish.
        String message = UiDriver.answer(null, JOptionPane.OK_OPTION);
        assertTrue(message.contains("readInCSVFile"), message);
        UiDriver.await(imported, "CSV import");
        // The count is taken from the server before and after, so an import that added rows
        // despite the error would fail here.
        assertEquals(before, AddressBook.getAllAddressData(serverBook()).size());
    }
}
