package webserviceclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Mail and folder web services through the client's own callers: folders, folder jobs,
 * move/copy/delete/mark read, search, and the faults of unknown folders and sessions.
 */
@Timeout(90)
class MailAndFolderServicesIT {

    /**
     * A single login is shared by all tests. Names from unique keep their folders and mails apart.
     */
    private static Session session;
    /** error and warning dialogs of the client callers: closed and kept; a test that expects none fails on one */
    private ClientTestSupport.DialogCatcher dialogs;

    @BeforeAll
    static void logIn() throws Exception {
        session = ClientTestSupport.login(TestServer.postmasterPassword);
    }

    @AfterAll
    static void logOut() {
        ClientTestSupport.logout(session);
    }

    @BeforeEach
    void catchDialogs() {
        // A new catcher for each test, so dialogs of earlier tests do not count.
        dialogs = new ClientTestSupport.DialogCatcher();
    }

    @AfterEach
    void noUnexpectedDialog() throws Exception {
        // A test fails here if a dialog it did not expect was shown.
        dialogs.closeAndAssertNoneShown();
    }

    /** the folder with this name among the folders the server lists below the parent (null: root) */
    private static MailFolder serverFolder(MailFolder parent, String name) throws Throwable {
        // This asks the server each time; the session's tree is not consulted.
        for (MailFolder folder : GeneralHelper.getFolders(parent, session)) {
            if (MailFolder.getFolderName(folder).equals(name)) {
                return folder;
            }
        }
        return null;
    }

    /** the folder with this name in the session's folder tree below the parent (as createFolder added it) */
    private static MailFolder treeFolder(MailFolder parent, String name) {
        // This searches the client's tree. Its nodes carry the IDs compared with the server's.
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getChildAt(i) instanceof MailFolder && MailFolder.getFolderName((MailFolder) parent.getChildAt(i)).equals(name)) {
                return (MailFolder) parent.getChildAt(i);
            }
        }
        return null;
    }

    /** The login's loadFolders builds the tree from getFoldersService: the system folders with IDs, storage values */
    @Test
    void loginLoadsTheFolders() throws Throwable {
        MailFolder root = Session.getRootFolder(session);
        assertNotNull(root);
        // The system folders are the first five children, in this order.
        String[] systemFolders = {"Inbox", "Sent", "Deleted", "Drafts", "Spam"};
        for (int i = 0; i < systemFolders.length; i++) {
            MailFolder folder = (MailFolder) root.getChildAt(i);
            assertEquals(systemFolders[i], MailFolder.getFolderName(folder));
            assertFalse(MailFolder.getFolderID(folder).isEmpty(), systemFolders[i]);
            assertTrue(MailFolder.getIsSystemFolder(folder));
        }
        assertTrue(MailFolder.getIsInboxFolder(Session.getInboxFolder(session)));
        assertTrue(MailFolder.getIsDeletedFolder(Session.getDeletedFolder(session)));
        assertTrue(Session.getStorageQuotaInByte(session) > 0, "storage quota from getFolders");
    }

    /** Create, rename, move into another folder (listed as its sub folder), clear and delete */
    @Test
    void folderIsCreatedRenamedMovedClearedAndDeleted() throws Throwable {
        MailFolder root = Session.getRootFolder(session);
        String nameA = ClientTestSupport.unique("FolderA"), nameB = ClientTestSupport.unique("FolderB"), renamed = ClientTestSupport.unique("Renamed");
        assertTrue(GeneralHelper.createFolder(nameA, root, session));
        assertTrue(GeneralHelper.createFolder(nameB, root, session));
        MailFolder folderA = treeFolder(root, nameA);
        MailFolder folderB = treeFolder(root, nameB);
        // The folder IDs the client took from createFolder match what the server lists.
        assertEquals(MailFolder.getFolderID(folderA), MailFolder.getFolderID(serverFolder(null, nameA)));
        assertEquals(MailFolder.getFolderID(folderB), MailFolder.getFolderID(serverFolder(null, nameB)));

        // Renaming also changes the tree node, not only the server's folder.
        GeneralHelper.renameFolder(folderA, renamed, session);
        assertEquals(renamed, MailFolder.getFolderName(folderA));
        assertNull(serverFolder(null, nameA));
        assertNotNull(serverFolder(null, renamed));

        assertTrue(GeneralHelper.moveFolder(folderA, folderB, session));
        assertNull(serverFolder(null, renamed));
        MailFolder movedB = serverFolder(null, nameB);
        // The server marks B as having sub folders through its child count.
        assertTrue(movedB.getChildCount() > 0, "B shows sub folders");
        MailFolder moved = serverFolder(folderB, renamed);
        assertNotNull(moved);
        // The ID survives both the rename and the move.
        assertEquals(MailFolder.getFolderID(folderA), MailFolder.getFolderID(moved));

        // clear: a mail copied into the folder is gone afterwards
        String subject = ClientTestSupport.unique("ClearMe");
        ClientTestSupport.sendMailToPostmaster(subject, "clear folder test");
        MailFolder inbox = Session.getInboxFolder(session);
        ClientTestSupport.waitForMail(inbox, subject, session);
        JTable inboxTable = ClientTestSupport.listMails(inbox, session);
        assertTrue(GeneralHelper.copyMails(inbox, folderA, new int[]{ClientTestSupport.rowOf(inboxTable, subject)}, inboxTable, session, session));
        ClientTestSupport.waitForMail(folderA, subject, session);
        GeneralHelper.clearFolder(folderA, session);
        // The loaded flag is cleared so the next call asks the server again instead of keeping the
        // old mail list.
        MailFolder.setHasBeenLoaded(false, folderA);
        GeneralHelper.getMailsAndUpdateFolder(folderA, session);
        assertTrue(MailFolder.getMails(folderA).isEmpty());

        // Deleting B also removes A, its sub folder.
        assertTrue(GeneralHelper.deleteFolder(folderB, session));
        assertNull(serverFolder(null, nameB));
    }

    /** Copy into a folder, mark read there, delete (moved to Deleted), delete in Deleted (gone) */
    @Test
    void mailsAreCopiedMarkedReadMovedAndDeleted() throws Throwable {
        String subject = ClientTestSupport.unique("MoveCopy");
        ClientTestSupport.sendMailToPostmaster(subject, "move copy test");
        MailFolder inbox = Session.getInboxFolder(session);
        MailFolder deleted = Session.getDeletedFolder(session);
        ClientTestSupport.waitForMail(inbox, subject, session);
        String folderName = ClientTestSupport.unique("Target");
        assertTrue(GeneralHelper.createFolder(folderName, Session.getRootFolder(session), session));
        MailFolder target = treeFolder(Session.getRootFolder(session), folderName);
        assertNotNull(serverFolder(null, folderName));
        try {
            JTable inboxTable = ClientTestSupport.listMails(inbox, session);
            assertTrue(GeneralHelper.copyMails(inbox, target, new int[]{ClientTestSupport.rowOf(inboxTable, subject)}, inboxTable, session, session));
            ClientTestSupport.waitForMail(target, subject, session);
            // The inbox is listed again so findMail sees the server's current state.
            ClientTestSupport.listMails(inbox, session);
            assertNotNull(ClientTestSupport.findMail(inbox, subject), "copy keeps the original");

            JTable targetTable = ClientTestSupport.listMails(target, session);
            assertFalse(Mail.getWasRead(ClientTestSupport.findMail(target, subject)));
            // The mark is set through the table row, then re-listed to read it back from the
            // server.
            GeneralHelper.setWasReadState(true, new int[]{ClientTestSupport.rowOf(targetTable, subject)}, targetTable, session);
            ClientTestSupport.listMails(target, session);
            assertTrue(Mail.getWasRead(ClientTestSupport.findMail(target, subject)), "read state stored on the server");

            // delete outside Deleted = moveMails to Deleted
            targetTable = ClientTestSupport.listMails(target, session);
            // Outside Deleted, handleDeleteMails moves the mail to Deleted, so it appears there
            // only after the move.
            assertTrue(GeneralHelper.handleDeleteMails(new int[]{ClientTestSupport.rowOf(targetTable, subject)}, targetTable, session));
            ClientTestSupport.listMails(target, session);
            assertNull(ClientTestSupport.findMail(target, subject));
            ClientTestSupport.waitForMail(deleted, subject, session);

            // delete in Deleted = deleteMailsService
            JTable deletedTable = ClientTestSupport.listMails(deleted, session);
            // In Deleted the same call removes the mail for good.
            assertTrue(GeneralHelper.handleDeleteMails(new int[]{ClientTestSupport.rowOf(deletedTable, subject)}, deletedTable, session));
            ClientTestSupport.listMails(deleted, session);
            assertNull(ClientTestSupport.findMail(deleted, subject));

            // moveMails between two folders
            inboxTable = ClientTestSupport.listMails(inbox, session);
            // The inbox still holds the original, because copying kept it.
            assertTrue(GeneralHelper.moveMails(inbox, target, null, new int[]{ClientTestSupport.rowOf(inboxTable, subject)}, inboxTable, session, session));
            ClientTestSupport.listMails(inbox, session);
            assertNull(ClientTestSupport.findMail(inbox, subject));
            ClientTestSupport.waitForMail(target, subject, session);
        } finally {
            // This cleanup also runs after a failure; its return value is not checked.
            GeneralHelper.deleteFolder(target, session);
        }
    }

    /** The SearchMailsForm's search (searchMailsService) finds the mail by its subject */
    @Test
    void searchFindsMailBySubject() throws Throwable {
        String subject = ClientTestSupport.unique("SearchMe");
        ClientTestSupport.sendMailToPostmaster(subject, "search test");
        MailFolder inbox = Session.getInboxFolder(session);
        ClientTestSupport.waitForMail(inbox, subject, session);
        final SearchMailsForm[] form = new SearchMailsForm[1];
        // The form is built on the event dispatch thread.
        SwingUtilities.invokeAndWait(() -> form[0] = SearchMailsForm.construct(Session.getRootFolder(session), inbox, session));
        try {
            Field subjectField = SearchMailsForm.class.getDeclaredField("jTextFieldSubject");
            subjectField.setAccessible(true);
            Field tableField = SearchMailsForm.class.getDeclaredField("jTableMails");
            tableField.setAccessible(true);
            // conductSearch is static and takes the form as its argument, hence invoke with a null
            // receiver.
            Method conductSearch = SearchMailsForm.class.getDeclaredMethod("conductSearch", SearchMailsForm.class);
            conductSearch.setAccessible(true);
            JTextField subjectTextField = (JTextField) subjectField.get(form[0]);
            SwingUtilities.invokeAndWait(() -> subjectTextField.setText(subject));
            // The lambda cannot throw checked reflection exceptions, so they are rethrown
            // unchecked.
            SwingUtilities.invokeAndWait(() -> {
                try {
                    conductSearch.invoke(null, form[0]);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            JTable table = (JTable) tableField.get(form[0]);
            // Exactly one row, because the subject is unique.
            assertEquals(1, table.getRowCount());
            assertEquals(subject, Mail.getSubject(GeneralHelper.getMail(0, table)));
        } finally {
            SwingUtilities.invokeAndWait(() -> form[0].dispose());
        }
    }

    /** faults: an unknown folder ID and an unknown session ID reach the client's fault handling (the error dialog) */
    @Test
    void unknownFolderOrSessionGivesFault() throws Throwable {
        MailFolder unknown = MailFolder.construct("unknown-folder-id", "Unknown", 0, session);
        new javax.swing.tree.DefaultMutableTreeNode().add(unknown); // a folder below some parent, not the root
        Throwable unknownFolder = assertThrows(Throwable.class, () -> GeneralHelper.getFolders(unknown, session));
        // The fault reaches the caller as a Throwable with a non-empty message.
        assertFalse(unknownFolder.getMessage().isEmpty());

        assertFalse(GeneralHelper.createFolder(ClientTestSupport.unique("Orphan"), unknown, session));
        // The dialog text names the service that failed.
        assertTrue(dialogs.awaitMessage().contains("createFolder"), dialogs.messages.toString());
        // Cleared so the after-each check sees only later dialogs.
        dialogs.messages.clear();
        // Here the server answers deleted=false without a fault, so no dialog is expected.
        assertFalse(GeneralHelper.deleteFolder(unknown, session)); // answered deleted=false, no fault

        // An empty field list gives a session with all defaults; only the server and session ID
        // are set below.
        Session bogus = Session.construct(new ArrayList<String>());
        Session.setProtocol("http", bogus);
        Session.setHost(TestServer.host, bogus);
        Session.setPort(TestServer.HTTP, bogus);
        Session.setSessionID("no-such-session", bogus);
        Throwable invalidSession = assertThrows(Throwable.class, () -> GeneralHelper.getFolders(null, bogus));
        // The server's fault text reaches the caller as the server wrote it.
        assertEquals("Sitzung ungültig / Invalid session", invalidSession.getMessage());
    }
}
