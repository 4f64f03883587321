/*
 * Integration tests for the client's main window, driven through Swing from the test thread
 * against a test server that runs in the same JVM. login starts the server and the client once,
 * fills in the login dialog and caches the window for every later test. Mails arrive through raw
 * authenticated SMTP (sendMail, saveDraft), and the tests then poll the window's tree and mail
 * table until they show them. Each Swing read or write goes through onEDT, and each wait goes
 * through await, which polls every 50 ms until its deadline. The static helpers are
 * package-visible, so other test classes can reuse them.
 */
package webserviceclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;

/**
 * The main window. The client starts as WebServiceClientForm.main starts it, logs in with the postmaster
 * through its login dialog, shows the folders and the inbox, shows the server's fault on a wrong password,
 * and shows a mail that arrives while logged in through notify.
 * The static helpers (login, SMTP submission, windows, dialogs) are used by ViewMailIT too.
 */
class MainWindowIT {

    /**
     * The one logged-in main window shared by all tests in the JVM. It stays null until the first
     * login call, and each later call returns it unchanged.
     */
    private static WebServiceClientForm client;

    // ---------------------------------------------------------------- helpers

    /** the main window, logged in once per JVM with the postmaster the way main runs it */
    static synchronized WebServiceClientForm login() throws Exception {
        // Guarded by the synchronized method, so concurrent callers cannot start the client twice.
        if (client != null) {
            return client;
        }
        // The server must be up before main runs, because main opens the login dialog that
        // connects to it.
        TestServer.start();
        WebServiceClientForm.main(new String[0]);
        // The login dialog is recognised as the first showing dialog that contains a password
        // field.
        JDialog dialog = awaitDialog(d -> find(d, JPasswordField.class) != null, "login dialog");
        // The form is read on the EDT, where main set it up.
        WebServiceClientForm form = onEDT(() -> WebServiceClientForm.webServiceClientForm);
        fillLoginDialogAndConfirm(dialog, TestServer.host, "postmaster", TestServer.postmasterPassword);
        // The login counts as done once the form reports a current session. The server round trip
        // may take up to 30 seconds.
        await(() -> onEDT(() -> WebServiceClientForm.getCurrentSession(form) != null), 30000, "session shown after login");
        client = form;
        return client;
    }

    /**
     * The current session of the cached window, so it is meaningful only after login.
     */
    static Session session() {
        return WebServiceClientForm.getCurrentSession(client);
    }

    /** fills the login dialog of handleLogin and presses OK */
    static void fillLoginDialogAndConfirm(JDialog dialog, String host, String accountName, String password) throws Exception {
        // All lookups and edits run on the EDT because they touch live Swing components.
        onEDT(() -> {
            ArrayList<JTextField> fields = new ArrayList<JTextField>();
            for (JTextField field : findAll(dialog, JTextField.class)) {
                // Only editable plain text fields outside any combo box are kept, so an editable
                // combo's editor field and the password field do not shift the indexes used below.
                if (!(field instanceof JPasswordField) && field.isEditable() && !(SwingUtilities.getAncestorOfClass(JComboBox.class, field) != null)) {
                    fields.add(field);
                }
            }
            ArrayList<JComboBox> combos = findAll(dialog, JComboBox.class);
            // The second combo box in component order selects the protocol, here http, to match
            // the HTTP port entered next.
            combos.get(1).setSelectedItem("http");
            // The kept fields are used in component order: host, port, then account name.
            fields.get(0).setText(host);
            fields.get(1).setText(String.valueOf(TestServer.HTTP));
            fields.get(2).setText(accountName);
            find(dialog, JPasswordField.class).setText(password);
            // Setting the pane's value is what pressing OK does. The dialog built around the pane
            // closes on that value change and hands OK back to the code that showed it.
            find(dialog, JOptionPane.class).setValue(Integer.valueOf(JOptionPane.OK_OPTION));
            return null;
        });
    }

    /** submits a mail (complete source with CRLF) to postmaster@localhost by authenticated SMTP */
    static void sendMail(String source) throws Exception {
        // Each mail gets its own connection, and the 20 s read timeout makes a silent server fail
        // the test instead of hanging it.
        try (Socket socket = new Socket(TestServer.host, TestServer.SMTP)) {
            socket.setSoTimeout(20000);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            OutputStream out = socket.getOutputStream();
            // Consumes the server greeting before the first command.
            reply(in);
            smtp("EHLO client.test", in, out);
            // AUTH PLAIN carries an empty authorisation identity, then the user and the password,
            // each preceded by a NUL byte, all Base64 encoded. Only 235 counts as success.
            String auth = smtp("AUTH PLAIN " + Base64.getEncoder().encodeToString(("\0postmaster\0" + TestServer.postmasterPassword).getBytes(StandardCharsets.UTF_8)), in, out);
            assertTrue(auth.startsWith("235"), auth);
            smtp("MAIL FROM:<postmaster@localhost>", in, out);
            String rcpt = smtp("RCPT TO:<postmaster@localhost>", in, out);
            assertTrue(rcpt.startsWith("250"), rcpt);
            smtp("DATA", in, out);
            // smtp appends CRLF, so the data ends with CRLF "." CRLF, the SMTP end-of-data marker.
            // The source itself must therefore not end with CRLF.
            String answer = smtp(source + "\r\n.", in, out);
            assertTrue(answer.startsWith("250"), answer);
            smtp("QUIT", in, out);
        }
    }

    /** a plain mail source with the usual header fields */
    static String mail(String from, String cc, String subject, String contentTypeAndBody) {
        // A null cc leaves out the Cc line. contentTypeAndBody must start with the remaining
        // header fields and include the blank line before the body. The nanoTime-based Message-ID
        // keeps the IDs distinct within the run.
        return "From: " + from + "\r\nTo: Postmaster <postmaster@localhost>\r\n" + (cc == null ? "" : "Cc: " + cc + "\r\n")
                + "Subject: " + subject + "\r\nDate: " + java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME.format(java.time.ZonedDateTime.now())
                + "\r\nMessage-ID: <" + System.nanoTime() + "@client.test>\r\nMIME-Version: 1.0\r\n" + contentTypeAndBody;
    }

    /**
     * Sends one command line and returns the final line of the server's reply.
     */
    private static String smtp(String line, BufferedReader in, OutputStream out) throws Exception {
        out.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        return reply(in);
    }

    /**
     * Skips the continuation lines of a multiline reply, which have a '-' after the 3-digit code.
     * For "250-PIPELINING" then "250 OK" it returns "250 OK". If the stream ends, the result is
     * the text "null", which fails any startsWith check.
     */
    private static String reply(BufferedReader in) throws Exception {
        String line;
        while ((line = in.readLine()) != null && line.length() > 3 && line.charAt(3) == '-') {
        }
        return String.valueOf(line);
    }

    /** the main window's mail table */
    static JTable mailTable(WebServiceClientForm form) throws Exception {
        // Reflection reaches the form's private table field.
        return (JTable) field(form, "jTableMails");
    }

    /** selects the inbox of the shown session in the folder tree */
    static MailFolder selectInbox(WebServiceClientForm form) throws Exception {
        JTree tree = (JTree) field(form, "jTreeFolders");
        return onEDT(() -> {
            MailFolder root = (MailFolder) tree.getModel().getRoot();
            for (int i = 0; i < root.getChildCount(); i++) {
                // Only direct children of the root are searched. If none is marked as the inbox,
                // nothing is selected and null is returned.
                if (root.getChildAt(i) instanceof MailFolder && MailFolder.getIsInboxFolder((MailFolder) root.getChildAt(i))) {
                    MailFolder inbox = (MailFolder) root.getChildAt(i);
                    // Selecting the path in the tree is the same action a user's click performs.
                    // The tests then wait on the mail table to show the folder's mails.
                    tree.setSelectionPath(new TreePath(inbox.getPath()));
                    return inbox;
                }
            }
            return null;
        });
    }

    /** waits until the mail table shows a mail with this subject; returns its row */
    static int awaitRow(WebServiceClientForm form, String subject) throws Exception {
        JTable table = mailTable(form);
        // A one-element array holds the row, because the lambda cannot assign a local variable. It
        // keeps the last value found on the EDT.
        int[] row = new int[]{-1};
        await(() -> onEDT(() -> {
            row[0] = rowOf(table, subject);
            return row[0] >= 0;
        }), 30000, "mail '" + subject + "' in the mail table");
        // The view row as it was at the moment of the match. Later table updates can move it.
        return row[0];
    }

    static int rowOf(JTable table, String subject) {
        for (int i = 0; i < table.getRowCount(); i++) {
            // Mails that cannot be resolved for a row come back null and are skipped. Subjects are
            // compared exactly.
            Mail mail = GeneralHelper.getMail(i, table);
            if (mail != null && subject.equals(Mail.getSubject(mail))) {
                return i;
            }
        }
        return -1;
    }

    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so a field inherited from a
        // superclass throws NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static Object call(Class<?> type, String name, Class<?>[] types, Object... args) throws Exception {
        Method method = type.getDeclaredMethod(name, types);
        method.setAccessible(true);
        // The receiver is null, so only static methods can be invoked this way.
        return method.invoke(null, args);
    }

    /** clicks a menu item or button of a window in the EDT and waits for the handler (must not open a modal dialog) */
    static void click(Object owner, String name) throws Exception {
        javax.swing.AbstractButton button = (javax.swing.AbstractButton) field(owner, name);
        // Runs the click through invokeAndWait, so this returns only after the handler finishes. A
        // modal dialog opened by the handler would block that return.
        onEDT(() -> {
            button.doClick(0);
            return null;
        });
    }

    /** clicks later in the EDT: for handlers that open a modal dialog */
    static void clickLater(Object owner, String name) throws Exception {
        javax.swing.AbstractButton button = (javax.swing.AbstractButton) field(owner, name);
        // Returns at once. The test thread can then find and answer the modal dialog that the
        // handler opens.
        SwingUtilities.invokeLater(() -> button.doClick(0));
    }

    static <T> T onEDT(Callable<T> callable) throws Exception {
        // Already on the EDT the callable runs directly, because invokeAndWait cannot be called
        // from the dispatch thread itself.
        if (SwingUtilities.isEventDispatchThread()) {
            return callable.call();
        }
        AtomicReference<T> result = new AtomicReference<T>();
        AtomicReference<Exception> error = new AtomicReference<Exception>();
        // A checked exception from the callable is caught on the EDT and rethrown below on the
        // calling thread, so the test sees the original exception.
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(callable.call());
            } catch (Exception e) {
                error.set(e);
            }
        });
        if (error.get() != null) {
            throw error.get();
        }
        return result.get();
    }

    static void await(Callable<Boolean> condition, long millis, String what) throws Exception {
        // The condition is checked before the deadline, so a condition that is already true never
        // fails. With 30000 ms the loop polls about 600 times at 50 ms.
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                // fail throws, so the loop ends there.
                fail("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** waits for a showing window of this type that fulfils the condition */
    static <W extends Window> W awaitWindow(Class<W> type, Predicate<W> condition, String what) throws Exception {
        AtomicReference<W> found = new AtomicReference<W>();
        await(() -> onEDT(() -> {
            // Window.getWindows also lists hidden and disposed windows, so only showing ones that
            // pass the condition are taken. The first match is returned.
            for (Window window : Window.getWindows()) {
                if (type.isInstance(window) && window.isShowing() && condition.test(type.cast(window))) {
                    found.set(type.cast(window));
                    return true;
                }
            }
            return false;
        }), 20000, what);
        return found.get();
    }

    static JDialog awaitDialog(Predicate<JDialog> condition, String what) throws Exception {
        return awaitWindow(JDialog.class, condition, what);
    }

    /** waits for a JOptionPane dialog whose message contains the text, closes it and returns the message */
    static String awaitMessage(String text) throws Exception {
        // The message is matched by substring, because the shown text may carry more than the
        // searched part.
        JDialog dialog = awaitDialog(d -> {
            JOptionPane pane = find(d, JOptionPane.class);
            return pane != null && String.valueOf(pane.getMessage()).contains(text);
        }, "message '" + text + "'");
        return onEDT(() -> {
            JOptionPane pane = find(dialog, JOptionPane.class);
            String message = String.valueOf(pane.getMessage());
            // Answers OK and disposes the dialog explicitly, so no leftover dialog is found by a
            // later wait.
            pane.setValue(Integer.valueOf(JOptionPane.OK_OPTION));
            dialog.dispose();
            return message;
        });
    }

    /**
     * The first match in the depth-first, parent-before-child order of findAll, or null if there
     * is none.
     */
    static <T> T find(Container container, Class<T> type) {
        ArrayList<T> all = findAll(container, type);
        return all.isEmpty() ? null : all.get(0);
    }

    static <T> ArrayList<T> findAll(Container container, Class<T> type) {
        ArrayList<T> found = new ArrayList<T>();
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) {
                found.add(type.cast(component));
            }
            // Each Swing component is a Container, so the search descends through every nested
            // panel, including the matched components themselves.
            if (component instanceof Container) {
                found.addAll(findAll((Container) component, type));
            }
        }
        return found;
    }

    // ---------------------------------------------------------------- tests

    /** Started as main starts it and logged in, the window shows the folders and a mail sent before in the inbox. */
    @Test
    void loginShowsFoldersAndTheInbox() throws Exception {
        // Started here as well, because the mail is sent before login runs. The client may or may
        // not be started yet, depending on test order.
        TestServer.start();
        String subject = "MW before login " + System.nanoTime();
        // The mail is already in the inbox before this test's login. If this is the first test,
        // the client loads it from the server instead of getting it through a notification.
        sendMail(mail("Anna <anna@example.org>", null, subject, "Content-Type: text/plain; charset=UTF-8\r\n\r\nHello before the login\r\n"));
        WebServiceClientForm form = login();
        Session session = onEDT(() -> WebServiceClientForm.getCurrentSession(form));
        assertEquals("postmaster", Session.getAccountName(session));
        assertTrue(Session.getSessionID(session).length() > 0);
        // The window title begins with the session's text form.
        assertTrue(form.getTitle().startsWith(session.toString()), form.getTitle());
        JTree tree = (JTree) field(form, "jTreeFolders");
        ArrayList<String> specialFolders = onEDT(() -> {
            ArrayList<String> kinds = new ArrayList<String>();
            MailFolder root = (MailFolder) tree.getModel().getRoot();
            for (int i = 0; i < root.getChildCount(); i++) {
                MailFolder folder = (MailFolder) root.getChildAt(i);
                if (MailFolder.getIsInboxFolder(folder)) kinds.add("inbox");
                if (MailFolder.getIsSentFolder(folder)) kinds.add("sent");
                if (MailFolder.getIsDeletedFolder(folder)) kinds.add("deleted");
                if (MailFolder.getIsDraftsFolder(folder)) kinds.add("drafts");
            }
            return kinds;
        });
        // containsAll allows more folders than the four special ones.
        assertTrue(specialFolders.containsAll(java.util.Arrays.asList("inbox", "sent", "deleted", "drafts")), specialFolders.toString());
        assertNotNull(selectInbox(form));
        int row = awaitRow(form, subject);
        Mail mail = onEDT(() -> GeneralHelper.getMail(row, mailTable(form)));
        assertEquals("anna@example.org", Mail.getSenderAddress(mail).toString());
    }

    /** A wrong password: the login fails, the server's fault reaches the user and no session is added. */
    @Test
    void aWrongPasswordShowsTheServersFault() throws Exception {
        WebServiceClientForm form = login();
        JComboBox sessions = (JComboBox) field(form, "jComboBoxSessions");
        // Counted before the failed login, to show that no session entry is added.
        int numberOfSessions = onEDT(() -> sessions.getItemCount());
        clickLater(form, "jMenuItemLogin");
        JDialog dialog = awaitDialog(d -> find(d, JPasswordField.class) != null, "login dialog");
        // another host name for the same server: the open postmaster session of 127.0.0.1 is not simply shown again
        fillLoginDialogAndConfirm(dialog, "localhost", "postmaster", "wrong-" + TestServer.postmasterPassword);
        // The client's message contains "Login failed". The test also requires it to mention
        // "login" from the server's fault text.
        String message = awaitMessage("Login failed");
        assertTrue(message.contains("login"), message);
        // Gives the client a moment after the message, in case it still changes the session list.
        Thread.sleep(300);
        assertEquals(numberOfSessions, (int) onEDT(() -> sessions.getItemCount()));
    }

    /** A mail that arrives while logged in shows up through notify in the shown inbox and its unread count. */
    @Test
    void anArrivingMailShowsUpThroughNotify() throws Exception {
        WebServiceClientForm form = login();
        MailFolder inbox = selectInbox(form);
        // The first mail is awaited in the table, so the inbox is known to be loaded before the
        // unread baseline is taken. Only the second mail then has to come through the
        // notification.
        String loaded = "MW loaded " + System.nanoTime();
        sendMail(mail("Bert <bert@example.org>", null, loaded, "Content-Type: text/plain\r\n\r\nfirst\r\n"));
        awaitRow(form, loaded);
        int unreadBefore = MailFolder.getNumberOfUnreadMails(inbox);
        String subject = "MW notify " + System.nanoTime();
        sendMail(mail("Carla <carla@example.org>", null, subject, "Content-Type: text/plain\r\n\r\nwhile logged in\r\n"));
        awaitRow(form, subject);
        // The unread count is read on the test thread and polled until it rises above the
        // baseline.
        await(() -> MailFolder.getNumberOfUnreadMails(inbox) > unreadBefore, 10000, "unread count of the inbox");
    }

    /** saves a draft as the client's "save in Drafts" does (RCPT TO:&lt;save&gt;, DATA [mailID]); returns the draft's mail ID */
    static String saveDraft(String mailID, String subject) throws Exception {
        // The same SMTP exchange as sendMail, but the recipient <save> and "DATA mailID" store the
        // mail as a draft instead of delivering it.
        try (Socket socket = new Socket(TestServer.host, TestServer.SMTP)) {
            socket.setSoTimeout(20000);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            OutputStream out = socket.getOutputStream();
            reply(in);
            smtp("EHLO client.test", in, out);
            smtp("AUTH PLAIN " + Base64.getEncoder().encodeToString(("\0postmaster\0" + TestServer.postmasterPassword).getBytes(StandardCharsets.UTF_8)), in, out);
            smtp("MAIL FROM:<postmaster@localhost>", in, out);
            assertTrue(smtp("RCPT TO:<save>", in, out).startsWith("250"));
            // With an empty mailID the command is "DATA " and a new draft is created. With an
            // existing ID the draft with that ID is replaced.
            assertTrue(smtp("DATA " + mailID, in, out).startsWith("354"));
            String answer = smtp(mail("postmaster@localhost", null, subject, "Content-Type: text/plain\r\n\r\ndraft\r\n") + "\r\n.", in, out);
            // The trailing space makes sure the final reply line is checked, not a continuation
            // line.
            assertTrue(answer.startsWith("250 "), answer);
            smtp("QUIT", in, out);
            // The draft's mail ID is the last space-separated word of the reply.
            return answer.substring(answer.lastIndexOf(' ') + 1);
        }
    }

    /** a draft saved again over SMTP while the Drafts folder is shown: mailChangedNotification replaces it there without a reload. */
    @Test
    void aResavedDraftIsReplacedThroughNotify() throws Exception {
        WebServiceClientForm form = login();
        String subject = "MW draft " + System.nanoTime();
        String mailID = saveDraft("", subject + " 1");
        JTree tree = (JTree) field(form, "jTreeFolders");
        // The Drafts folder is found among the root's direct children and selected, just as
        // selectInbox does for the inbox.
        MailFolder drafts = onEDT(() -> {
            MailFolder root = (MailFolder) tree.getModel().getRoot();
            for (int i = 0; i < root.getChildCount(); i++) {
                if (MailFolder.getIsDraftsFolder((MailFolder) root.getChildAt(i))) {
                    tree.setSelectionPath(new TreePath(((MailFolder) root.getChildAt(i)).getPath()));
                    return (MailFolder) root.getChildAt(i);
                }
            }
            return null;
        });
        // Waits on the server side first, then in the table, so the first version is shown before
        // the draft is saved again.
        ClientTestSupport.waitForMail(drafts, subject + " 1", session());
        awaitRow(form, subject + " 1");
        int numberOfMails = MailFolder.getMails(drafts).size();
        // Saving under the same ID must return that ID again, which shows the draft was replaced
        // rather than added.
        assertEquals(mailID, saveDraft(mailID, subject + " 2"));
        awaitRow(form, subject + " 2");
        assertEquals(-1, (int) onEDT(() -> rowOf(mailTable(form), subject + " 1")));
        assertEquals(subject + " 2", Mail.getSubject(MailFolder.getMailByID(mailID, drafts)));
        // The folder's mail count stays the same and the folder stays loaded. Together these show
        // an in-place replacement rather than a reload.
        assertEquals(numberOfMails, MailFolder.getMails(drafts).size());
        assertTrue(MailFolder.getHasBeenLoaded(drafts));
    }

    /** a mail sent to a new address with "add recipients of sent mails to the address book" on: addressDataAddedNotification puts it into the session's address book. */
    @Test
    void aNewRecipientJoinsTheAddressBookThroughNotify() throws Exception {
        login();
        // The server runs in this JVM, so the test changes the administrator account's setting and
        // aliases directly.
        mailservice.MailServiceAccount postmaster = mailservice.ApplicationData.getAdminAccount(mailservice.GeneralHelper.applicationData);
        // The current setting is saved so the finally block can restore it.
        boolean add = mailservice.MailServiceAccount.getAddRecipientsOfSentMailsToAddressBook(postmaster);
        String alias = "mw-new-" + System.nanoTime();
        // The alias gives a new local address that the server can deliver to, so the sent mail
        // adds a recipient that is not yet in the address book.
        assertTrue(mailservice.ApplicationData.addAlias(postmaster, mailservice.FBMSString.construct(alias), mailservice.FBMSStringBuilder.construct(100), mailservice.GeneralHelper.applicationData));
        try {
            mailservice.MailServiceAccount.setAddRecipientsOfSentMailsToAddressBook(true, postmaster);
            ClientTestSupport.sendMail(alias + "@localhost", "MW new recipient " + System.nanoTime(), "to a new address");
            // AddressBook.contains is polled for up to 20 s, until the notification has updated
            // the session's address book.
            await(() -> AddressBook.contains(alias + "@localhost", Session.getAddressBook(session())), 20000, "address data of the new recipient in the address book");
        } finally {
            // Restoring the flag and deleting the alias keep later tests independent of this one,
            // even if the wait fails.
            mailservice.MailServiceAccount.setAddRecipientsOfSentMailsToAddressBook(add, postmaster);
            mailservice.ApplicationData.deleteAliases(postmaster, new java.util.HashSet<mailservice.FBMSString>(java.util.Collections.singleton(mailservice.FBMSString.construct(alias))), mailservice.GeneralHelper.applicationData);
        }
    }
}
