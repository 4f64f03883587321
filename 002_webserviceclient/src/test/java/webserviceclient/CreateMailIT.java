/*
 * Integration tests that drive the composer CreateMailForm as a user would, against a logged-in
 * postmaster session. The results are checked on the server, over POP3 or through a hand-built
 * getMailsService SOAP call. Setup starts the server and a daemon watcher that disposes of every
 * message dialog, builds the main window on the EDT and logs in as handleLogin does. Tests reach
 * the forms' private Swing fields by reflection through field(). They press buttons with
 * invokeLater so that a modal dialog cannot block the test thread, then poll with waitFor. All
 * tests share the static window, the session, the message queue and the watching flag.
 */
package webserviceclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The composer CreateMailForm as the main window opens it, with a logged-in postmaster session;
 * sending through MailSendingProgressForm/SMTPClient, drafts through MailSavingProgressForm; results read from the
 * server (POP3 and the web service).
 */
class CreateMailIT {

    /**
     * The class builds its own main window and puts it into
     * WebServiceClientForm.webServiceClientForm. It is never made visible, and the composer gets
     * its mail table from it.
     */
    private static WebServiceClientForm wscf;
    /**
     * One postmaster session shared by every test of this class; it is not logged out here.
     */
    private static Session session;
    /** texts of the message dialogs (JOptionPane) that were shown and closed by the watcher */
    private static final ConcurrentLinkedQueue<String> messages = new ConcurrentLinkedQueue<String>();
    /** the watcher closes message dialogs only while this class runs (later classes answer their own dialogs) */
    private static volatile boolean watching = true;

    // ------------------------------------------------------------------------------------------
    // fixture: log in as the program does (handleLogin after its dialog: login, then addSession)

    @BeforeAll
    static void logIn() throws Throwable {
        TestServer.start();
        // The watcher starts before the login, so an error dialog shown by a failed login is
        // closed and recorded instead of blocking.
        startMessageDialogWatcher();
        // Swing components are built on the EDT; the static field is set there too, so code that
        // reads it sees this window.
        onEDT(() -> {
            wscf = WebServiceClientForm.construct();
            WebServiceClientForm.webServiceClientForm = wscf;
            return null;
        });
        session = ClientTestSupport.newPostmasterSession();
        // login runs on the test thread, as it runs on a background thread in the program; null
        // means the login failed, and its message is then in messages.
        final MailFolder root = ClientTestSupport.invokeLogin(TestServer.postmasterPassword, session);
        assertNotNull(root, "login failed: " + messages);
        // addSession has to run on the EDT, after login has returned the root folder.
        onEDT(() -> {
            ClientTestSupport.invokeAddSession(session, root, wscf);
            return null;
        });
    }

    @AfterAll
    static void stopMessageDialogWatcher() {
        // The watcher's loop checks this flag once per round, so it stops within about one polling
        // interval after the class ends.
        watching = false;
    }

    /** closes every message dialog (they are modal and would block) and keeps its text */
    private static void startMessageDialogWatcher() {
        // Every 100 ms the watcher looks on the EDT for showing JDialogs that contain a
        // JOptionPane, records the pane's message and disposes of the dialog.
        Thread watcher = new Thread(() -> {
            while (watching) {
                // Any Throwable, interruption included, is swallowed, so the watcher keeps polling
                // until watching is false.
                try {
                    SwingUtilities.invokeAndWait(() -> {
                        for (Window window : Window.getWindows()) {
                            if (window instanceof JDialog && window.isShowing()) {
                                JOptionPane pane = find(((JDialog) window).getContentPane(), JOptionPane.class);
                                if (pane != null) {
                                    messages.add(String.valueOf(pane.getMessage()));
                                    window.dispose();
                                }
                            }
                        }
                    });
                    Thread.sleep(100);
                } catch (Throwable t) {
                }
            }
        });
        // A daemon thread, so the watcher never keeps the JVM alive after the tests.
        watcher.setDaemon(true);
        watcher.start();
    }

    // ------------------------------------------------------------------------------------------
    // helpers

    private static <T> T onEDT(Callable<T> callable) throws Exception {
        // The callable runs inside invokeAndWait, and its result or Throwable is kept here.
        // Throwing it again on the calling thread keeps the original exception or AssertionError
        // rather than a wrapped one.
        AtomicReference<Object> result = new AtomicReference<Object>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(callable.call());
            } catch (Throwable t) {
                result.set(t);
            }
        });
        // Errors, including JUnit's AssertionError, are thrown again as they are, so an assertion
        // inside an EDT block fails the test with its own message.
        if (result.get() instanceof Error) {
            throw (Error) result.get();
        }
        if (result.get() instanceof Exception) {
            throw (Exception) result.get();
        }
        @SuppressWarnings("unchecked")
        T t = (T) result.get();
        return t;
    }

    /**
     * Calls the condition, then sleeps 100 ms between tries, until the deadline. An exception from
     * the condition ends the wait at once. On timeout, the AssertionError carries every dialog
     * message recorded so far, which often explains the failure. With millis of zero or less, it
     * throws without calling the condition.
     */
    private static void waitFor(String what, Callable<Boolean> condition, long millis) throws Throwable {
        long deadline = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < deadline) {
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timeout: " + what + " / messages: " + messages);
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object object, String name) throws Exception {
        // getDeclaredField looks only at the object's runtime class, not at its superclasses, so
        // the field must be declared in that exact class; otherwise NoSuchFieldException is
        // thrown.
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(object);
    }

    /**
     * Searches depth-first in component order and returns the first component of the type; the
     * container itself is not tested.
     */
    static <T extends Component> T find(Container container, Class<T> type) {
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) {
                return type.cast(component);
            }
            if (component instanceof Container) {
                T found = find((Container) component, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String unique(String prefix) {
        // The nanosecond counter in hex differs on each call within the JVM, so subjects and names
        // do not repeat within a run.
        return prefix + "-" + Long.toHexString(System.nanoTime());
    }

    /** a new mail as the main window's "Neue Mail" opens it, shown */
    private static CreateMailForm newMail() throws Throwable {
        return onEDT(() -> {
            // Opens the composer the way the main window's new-mail action does: with the last
            // template used for new mails and the main window's mail table.
            CreateMailForm cmf = CreateMailForm.constructNewMail(null, null, Session.getLastUsedTemplateNewMail(session), field(wscf, "jTableMails"), session);
            cmf.setVisible(true);
            return cmf;
        });
    }

    private static void fill(CreateMailForm cmf, String to, String subject, String body) throws Throwable {
        onEDT(() -> {
            ((JTextArea) field(cmf, "jTextAreaTo")).setText(to);
            ((JTextField) field(cmf, "jTextFieldSubject")).setText(subject);
            JTextPane editor = field(cmf, "jTextPaneEditor");
            // The body is inserted at the caret instead of replacing the document, so text the
            // template put there stays.
            editor.getDocument().insertString(editor.getCaretPosition(), body, null);
            return null;
        });
    }

    private static void click(Object form, String button) throws Throwable {
        AbstractButton b = field(form, button);
        // doClick runs later on the EDT, and this method returns before it. A click that opens a
        // modal dialog therefore does not block the test thread; callers wait for its effect with
        // waitFor.
        SwingUtilities.invokeLater(() -> b.doClick());
    }

    /** clicks "Senden" and waits until the composer is closed (the sending dialog closes it on success) */
    private static void sendAndWaitClosed(CreateMailForm cmf) throws Throwable {
        click(cmf, "jButtonSendMail");
        // isDisplayable turns false once the form is disposed, which the sending dialog does only
        // when sending succeeded.
        waitFor("composer closed after sending", () -> !cmf.isDisplayable(), 20000);
    }

    /** all mails of postmaster's inbox, read over POP3 (kept on the server) */
    private static List<String> pop3Mails() throws Exception {
        List<String> mails = new ArrayList<String>();
        try (Socket socket = new Socket(TestServer.host, TestServer.POP3)) {
            socket.setSoTimeout(10000);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            OutputStream out = socket.getOutputStream();
            // The server's greeting must be positive before USER is sent.
            assertTrue(in.readLine().startsWith("+OK"));
            pop3(out, in, "USER postmaster");
            pop3(out, in, "PASS " + TestServer.postmasterPassword);
            // LIST as mail programs send it first (the server builds its message list there)
            pop3(out, in, "LIST");
            List<String> numbers = new ArrayList<String>();
            String entry;
            // Reads the multi-line LIST answer up to the lone "."; the first token of each line is
            // the message number.
            while (!(entry = in.readLine()).equals(".")) {
                numbers.add(entry.split(" ")[0]);
            }
            for (String number : numbers) {
                pop3(out, in, "RETR " + number);
                StringBuilder mail = new StringBuilder();
                String line;
                while (!(line = in.readLine()).equals(".")) {
                    // Undoes POP3 dot-stuffing: a line "..x" becomes ".x". readLine has already
                    // dropped the CR LF, so the mail is rebuilt with "\n" line ends.
                    mail.append(line.startsWith("..") ? line.substring(1) : line).append("\n");
                }
                mails.add(mail.toString());
            }
            // QUIT without DELE, so the mails stay on the server for later tests and polls.
            pop3(out, in, "QUIT");
        }
        return mails;
    }

    /**
     * Checks only the single status line; for LIST and RETR, the caller reads the data lines that
     * follow.
     */
    private static String pop3(OutputStream out, BufferedReader in, String command) throws Exception {
        out.write((command + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        String answer = in.readLine();
        assertTrue(answer.startsWith("+OK"), command + " -> " + answer);
        return answer;
    }

    /** waits until a mail with the subject is in postmaster's inbox (POP3) and returns it */
    private static String awaitMail(String subject) throws Throwable {
        AtomicReference<String> found = new AtomicReference<String>();
        // Every poll fetches the whole mailbox again. The subject may match anywhere in the mail
        // text, so it must be unique, as unique() makes it.
        waitFor("mail " + subject + " in the inbox", () -> {
            for (String mail : pop3Mails()) {
                if (mail.contains(subject)) {
                    found.set(mail);
                    return true;
                }
            }
            return false;
        }, 20000);
        return found.get();
    }

    private static String header(String mail, String name) {
        // The header block ends at the first empty line. A mail without one makes indexOf return
        // -1, and substring then throws.
        String head = mail.substring(0, mail.indexOf("\n\n"));
        // Unfolds continued header lines by turning a line break followed by a tab or a space into
        // a single space.
        for (String line : head.replace("\n\t", " ").replace("\n ", " ").split("\n")) {
            // Case-insensitive match of "name:", colon included, so "To" matches "TO:" but not
            // "Torn:". It returns the trimmed value of the first such header, or null.
            if (line.regionMatches(true, 0, name + ":", 0, name.length() + 1)) {
                return line.substring(name.length() + 1).trim();
            }
        }
        return null;
    }

    /** the base64 content of the attachment part with the file name */
    private static byte[] attachment(String mail, String fileName) {
        int index = mail.indexOf("filename=\"" + fileName + "\"");
        assertTrue(index > 0, "no attachment " + fileName + " in\n" + mail);
        // The Base64 data starts after the blank line that follows the part's filename parameter
        // and ends at the next "--", the MIME boundary. The MIME decoder ignores the line breaks
        // inside.
        int start = mail.indexOf("\n\n", index) + 2;
        int end = mail.indexOf("--", start);
        return Base64.getMimeDecoder().decode(mail.substring(start, end).trim());
    }

    /** the mails of a folder as the server's getMailsService returns them: mailID -> subject, wasReplied */
    private static List<String[]> serverMails(MailFolder folder) throws Exception {
        // Builds the getMailsService request by hand, so the test sees the server's own mail list
        // rather than the client's copy.
        FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
        sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><ns2:getMailsRequestParameters xmlns:ns2=\"http://FB-MailService/getMails\"><sessionID>")
                .append(Session.getSessionID(session)).append("</sessionID><folderID>").append(MailFolder.getFolderID(folder))
                .append("</folderID></ns2:getMailsRequestParameters></S:Body></S:Envelope>");
        String response;
        try {
            // The request is sent deflated as UTF-8; any Throwable, errors included, is wrapped
            // into an Exception for the caller.
            response = GeneralHelper.conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "getMailsService", session, sb);
        } catch (Throwable t) {
            throw new Exception(t);
        }
        List<String[]> mails = new ArrayList<String[]>();
        String[] current = null;
        // Splitting at "><" makes each element start with its tag name. A mail element opens a new
        // record with mailID "", subject "" and wasReplied "false", and later fields fill it.
        ListIterator<String> iterator = GeneralHelper.nonRegexSplit(response, "><").listIterator();
        while (iterator.hasNext()) {
            String line = iterator.next();
            if (line.startsWith("mail xmlns")) {
                current = new String[]{"", "", "false"};
                mails.add(current);
            } else if (current != null && line.startsWith("mailID xmlns=\"\">")) {
                // A value runs from the end of the opening tag to the first '<', which is where
                // its closing tag begins.
                current[0] = line.substring("mailID xmlns=\"\">".length(), line.indexOf('<'));
            } else if (current != null && line.startsWith("subject xmlns=\"\">")) {
                // The subject is unescaped the same way the client does it, so XML entities
                // compare as plain text.
                current[1] = GeneralHelper.checkForCharacterEscaping(line.substring("subject xmlns=\"\">".length(), line.indexOf('<')), sb);
            } else if (current != null && line.startsWith("wasReplied xmlns=\"\">")) {
                current[2] = line.substring("wasReplied xmlns=\"\">".length(), line.indexOf('<'));
            }
        }
        return mails;
    }

    private static MailFolder folder(String which) throws Throwable {
        // Looks only at the direct children of the folder tree's root. "inbox" picks the inbox
        // flag, and any other value picks the drafts flag; null comes back if neither matches.
        return onEDT(() -> {
            TreeModel model = ((javax.swing.JTree) field(wscf, "jTreeFolders")).getModel();
            DefaultMutableTreeNode root = (DefaultMutableTreeNode) model.getRoot();
            for (int i = 0; i < root.getChildCount(); i++) {
                MailFolder folder = (MailFolder) root.getChildAt(i);
                if ("inbox".equals(which) ? MailFolder.getIsInboxFolder(folder) : MailFolder.getIsDraftsFolder(folder)) {
                    return folder;
                }
            }
            return null;
        });
    }

    // ------------------------------------------------------------------------------------------
    // addressing

    /** From choices of the postmaster, an address suggestion from the address book into To, CC, the BCC toggle and the read receipt request. */
    @Test
    void addressingReachesTheSentMail() throws Throwable {
        String name = unique("Sugg");
        AddressData data = AddressData.construct("postmaster@localhost");
        AddressData.setFirstName(name, data);
        AddressData.setLastName("Tester", data);
        // A contact with the postmaster's own address and a unique first name, so its suggestion
        // can be told apart and mails to it stay local.
        assertTrue(GeneralHelper.addAddressData(data, session));
        // the own address book gets the new contact (notify or reload)
        AddressBook book = Session.getAddressBook(session);
        // The address book is reloaded only when the notify thread has not yet delivered the new
        // contact.
        if (AddressBook.getAddressData(MailAddress.construct("postmaster@localhost"), book) == null
                || AddressBook.getAddressData(MailAddress.construct("postmaster@localhost"), book).stream().noneMatch(d -> name.equals(AddressData.getFirstName(d)))) {
            GeneralHelper.getAddressBook(book, session);
        }

        CreateMailForm cmf = newMail();
        String subject = unique("Addressing");
        onEDT(() -> {
            javax.swing.JComboBox<?> from = field(cmf, "jComboBoxFromAddresses");
            boolean postmasterOffered = false;
            for (int i = 0; i < from.getItemCount(); i++) {
                postmasterOffered |= "postmaster@localhost".equals(MailAddress.getUmlautAddress((MailAddress) from.getItemAt(i)));
            }
            // The postmaster must be among the From choices, but the first entry is the one
            // selected.
            assertTrue(postmasterOffered, "From choices: " + from.getItemCount());
            from.setSelectedIndex(0);
            // typing the contact's name shows it as a suggestion; Enter in the list takes it into To
            JTextArea to = field(cmf, "jTextAreaTo");
            to.setText(name.toLowerCase());
            to.setCaretPosition(to.getText().length());
            // The KEY_RELEASED event is dispatched directly on the EDT, which triggers the
            // suggestion lookup at once. Typing the name in lower case still has to find it.
            to.dispatchEvent(new KeyEvent(to, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_A, 'a'));
            AddressSuggestions suggestions = field(cmf, "addressSuggestions");
            assertTrue(suggestions.isVisible(), "no suggestions shown");
            JList<?> list = field(suggestions, "jList");
            list.setSelectedIndex(0);
            // Enter in the suggestion list puts the selected contact into To in "name <address>"
            // form.
            list.dispatchEvent(new KeyEvent(list, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
            assertTrue(to.getText().contains("<postmaster@localhost>"), to.getText());
            ((JTextArea) field(cmf, "jTextAreaCC")).setText("postmaster@localhost");
            // Optionen > BCC-Feld shows the BCC field
            assertFalse(((Component) field(cmf, "jScrollPaneBCC")).isVisible());
            ((AbstractButton) field(cmf, "jCheckBoxMenuItemBCCField")).doClick();
            // The BCC field is hidden until the menu item is checked.
            assertTrue(((Component) field(cmf, "jScrollPaneBCC")).isVisible());
            ((JTextArea) field(cmf, "jTextAreaBCC")).setText("postmaster@localhost");
            ((JToggleButton) field(cmf, "jToggleButtonDispositionNotification")).setSelected(true);
            ((JTextField) field(cmf, "jTextFieldSubject")).setText(subject);
            return null;
        });
        sendAndWaitClosed(cmf);

        String mail = awaitMail(subject);
        assertTrue(header(mail, "From").contains("postmaster@localhost"), header(mail, "From"));
        assertTrue(header(mail, "To").contains(name) && header(mail, "To").contains("<postmaster@localhost>"), header(mail, "To"));
        assertTrue(header(mail, "CC").contains("postmaster@localhost"), header(mail, "CC"));
        // The read receipt request must name the sender's address in angle brackets, exactly.
        assertEquals("<postmaster@localhost>", header(mail, "Disposition-Notification-To"));
    }

    // ------------------------------------------------------------------------------------------
    // rich text

    /** Formatiert (HTML), bold, italic, a bullet list and a hyperlink through the form's buttons: the sent HTML part carries them. */
    @Test
    void richTextIsSentAsHTML() throws Throwable {
        CreateMailForm cmf = newMail();
        String subject = unique("RichText");
        fill(cmf, "postmaster@localhost", subject, "");
        onEDT(() -> {
            ((AbstractButton) field(cmf, "jRadioButtonMenuItemHTML")).doClick();
            JTextPane editor = field(cmf, "jTextPaneEditor");
            int start = editor.getCaretPosition();
            // Offsets from the caret position: bold covers 0–8, italic 9–19 and the link 20–28.
            // These come from the lengths of "boldword" (8), "boldword " (9), "boldword
            // italicword" (19), "boldword italicword " (20) and "boldword italicword linkword"
            // (28).
            editor.getDocument().insertString(start, "boldword italicword linkword ", null);
            editor.select(start, start + "boldword".length());
            ((AbstractButton) field(cmf, "jToggleButtonBold")).doClick();
            editor.select(start + "boldword ".length(), start + "boldword italicword".length());
            ((AbstractButton) field(cmf, "jToggleButtonItalic")).doClick();
            editor.select(start + "boldword italicword ".length(), start + "boldword italicword linkword".length());
            return null;
        });
        // Hyperlink einfügen: the modal InsertHyperlinkForm
        click(cmf, "jButtonInsertHyperlink");
        AtomicReference<InsertHyperlinkForm> dialog = new AtomicReference<InsertHyperlinkForm>();
        // Polls on the EDT until a showing InsertHyperlinkForm appears, because the modal dialog
        // opens only after the click queued above has run.
        waitFor("hyperlink dialog", () -> onEDT(() -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof InsertHyperlinkForm && window.isShowing()) {
                    dialog.set((InsertHyperlinkForm) window);
                }
            }
            return dialog.get() != null;
        }), 5000);
        onEDT(() -> {
            ((JTextField) field(dialog.get(), "jTextFieldURL")).setText("https://example.org/rich");
            ((AbstractButton) field(dialog.get(), "jButtonOK")).doClick();
            JTextPane editor = field(cmf, "jTextPaneEditor");
            editor.setCaretPosition(editor.getDocument().getLength());
            editor.getDocument().insertString(editor.getCaretPosition(), "listitem", null);
            editor.select(editor.getDocument().getLength() - "listitem".length(), editor.getDocument().getLength());
            ((AbstractButton) field(cmf, "jButtonInsertUL")).doClick();
            return null;
        });
        sendAndWaitClosed(cmf);

        String mail = awaitMail(subject);
        // HTML mode must produce a multipart/alternative mail, and only the text/html part is
        // searched.
        assertTrue(header(mail, "Content-Type").startsWith("multipart/alternative"), header(mail, "Content-Type"));
        String html = mail.substring(mail.indexOf("Content-Type: text/html"));
        // (?s) lets .* span lines, and \s* allows line breaks the HTML writer puts around the
        // words.
        assertTrue(html.matches("(?s).*<b>\\s*boldword\\s*</b>.*"), html);
        assertTrue(html.matches("(?s).*<i>\\s*italicword\\s*</i>.*"), html);
        assertTrue(html.matches("(?s).*<a href=\"https://example.org/rich\">\\s*linkword\\s*</a>.*"), html);
        assertTrue(html.matches("(?s).*<ul>\\s*<li[^>]*>.*listitem.*</li>.*"), html);
    }

    // ------------------------------------------------------------------------------------------
    // spell check

    /** Rechtschreibprüfung with the shipped en_US: the misspelt word is marked, "account" offered, Korrigieren replaces it. */
    @Test
    void spellCheckFindsAndCorrects() throws Throwable {
        CreateMailForm cmf = newMail();
        // the dictionary is chosen in Optionen > Wörterbücher
        onEDT(() -> {
            javax.swing.JMenu dictionaries = field(cmf, "jMenuDictionaries");
            for (int i = 0; i < dictionaries.getItemCount(); i++) {
                // Clicks the en_US entry of the dictionary menu; currentDictionary stays null if
                // no entry with that text exists.
                if (dictionaries.getItem(i) != null && "en_US".equals(dictionaries.getItem(i).getText())) {
                    dictionaries.getItem(i).doClick();
                }
            }
            assertNotNull(field(cmf, "currentDictionary"), "en_US not offered");
            JTextPane editor = field(cmf, "jTextPaneEditor");
            editor.getDocument().insertString(editor.getCaretPosition(), "This acount is fine.", null);
            // the caret at the start of the text, where a reply opens it
            editor.setCaretPosition(editor.getDocument().getText(0, editor.getDocument().getLength()).indexOf("This"));
            return null;
        });
        click(cmf, "jButtonSpellCheck");
        JList<?> suggestions = field(cmf, "jListSpellCheckerSuggestions");
        JTextPane editor = field(cmf, "jTextPaneEditor");
        try {
            // Both must hold before continuing: the misspelt word is selected, and Correct is
            // enabled.
            waitFor("misspelt word marked", () -> onEDT(() -> "acount".equals(editor.getSelectedText())
                    && ((AbstractButton) field(cmf, "jButtonCorrect")).isEnabled()), 10000);
        } catch (AssertionError e) {
            // On timeout, the failure message adds the current selection, the suggestion count
            // with the first suggestion, and the editor text.
            throw new AssertionError(e.getMessage() + " selected: " + onEDT(() -> editor.getSelectedText()) + " list: " + suggestions.getModel().getSize()
                    + (suggestions.getModel().getSize() > 0 ? suggestions.getModel().getElementAt(0) : "") + " text: " + editor.getText());
        }
        onEDT(() -> {
            // The suggestion list's model is expected to be a DefaultListModel; the cast fails
            // otherwise.
            DefaultListModel<?> model = (DefaultListModel<?>) suggestions.getModel();
            assertTrue(model.contains("account"), model.toString());
            suggestions.setSelectedValue("account", false);
            ((AbstractButton) field(cmf, "jButtonCorrect")).doClick();
            return null;
        });
        waitFor("corrected text", () -> onEDT(() -> editor.getDocument().getText(0, editor.getDocument().getLength()).contains("This account is fine.")), 5000);
        onEDT(() -> {
            // The checked text is never sent; disposing of the composer leaves nothing open for
            // later tests.
            cmf.dispose();
            return null;
        });
    }

    // ------------------------------------------------------------------------------------------
    // attachments

    /** Anlage hinzufügen: AttachFilesForm, a text file and an image scaled to 640x480, >> and OK; both reach the sent mail. */
    @Test
    void attachFilesFormAttachesAndScales() throws Throwable {
        File dir = Files.createTempDirectory(Paths.get("target"), "attach").toFile().getAbsoluteFile();
        // folders beside it whose names begin like its own are not above it: the dialog still opens in it
        for (int length = "attach".length(); length < dir.getName().length(); length++) {
            // Creates sibling folders named by the leading parts of the temp folder's name, from
            // "attach" up to one character short. For "attach123" these are "attach", "attach1"
            // and "attach12". The dialog has to open in the folder itself and not in one of these.
            new File(dir.getParentFile(), dir.getName().substring(0, length)).mkdir();
        }
        File text = new File(dir, "notes.txt");
        Files.write(text.toPath(), "attached text".getBytes(StandardCharsets.UTF_8));
        File image = new File(dir, "picture.png");
        // A black 1280×960 PNG, twice 640×480 in each direction, so scaling to 640×480 must shrink
        // it.
        ImageIO.write(new BufferedImage(1280, 960, BufferedImage.TYPE_INT_RGB), "png", image);
        // AttachFilesForm starts in this directory, so both files are listed without any browsing.
        GeneralHelper.currentDirectory = dir;

        CreateMailForm cmf = newMail();
        String subject = unique("Attachments");
        fill(cmf, "postmaster@localhost", subject, "see attachments");
        click(cmf, "jButtonAddAttachment");
        AtomicReference<AttachFilesForm> dialog = new AtomicReference<AttachFilesForm>();
        waitFor("attach files dialog", () -> onEDT(() -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof AttachFilesForm && window.isShowing()) {
                    dialog.set((AttachFilesForm) window);
                }
            }
            return dialog.get() != null;
        }), 10000);
        AttachFilesForm aff = dialog.get();
        JTable files = field(aff, "jTableFiles");
        // The file list is filled after the dialog shows, so the test waits for at least the two
        // files.
        waitFor("files of the folder listed", () -> onEDT(() -> files.getRowCount() >= 2), 10000);
        onEDT(() -> {
            ((AbstractButton) field(aff, "jRadioButtonScaleTo640x480")).doClick();
            files.clearSelection();
            for (int row = 0; row < files.getRowCount(); row++) {
                String fileName = FileSystemFile.getFileName(GeneralHelper.getFileSystemFile(row, files));
                // Only the two files by name are selected, whatever else the folder lists; exactly
                // two selected rows are asserted.
                if (fileName.equals("notes.txt") || fileName.equals("picture.png")) {
                    files.addRowSelectionInterval(row, row);
                }
            }
            assertEquals(2, files.getSelectedRowCount());
            ((AbstractButton) field(aff, "jButtonAttach")).doClick();
            ((AbstractButton) field(aff, "jButtonOK")).doClick();
            assertEquals(2, ((JList<?>) field(cmf, "jListAttachments")).getModel().getSize());
            return null;
        });
        sendAndWaitClosed(cmf);

        String mail = awaitMail(subject);
        assertEquals("attached text", new String(attachment(mail, "notes.txt"), StandardCharsets.UTF_8));
        // The image attachment's file name is read from the mail rather than assumed, taking the
        // first filename that begins with "picture".
        String imageName = mail.substring(mail.indexOf("filename=\"picture") + "filename=\"".length());
        imageName = imageName.substring(0, imageName.indexOf('"'));
        BufferedImage scaled = ImageIO.read(new ByteArrayInputStream(attachment(mail, imageName)));
        assertNotNull(scaled, imageName);
        // Both dimensions must fit into 640×480, and the width must be positive.
        assertTrue(scaled.getWidth() <= 640 && scaled.getHeight() <= 480 && scaled.getWidth() > 0, scaled.getWidth() + "x" + scaled.getHeight());
    }

    // ------------------------------------------------------------------------------------------
    // send, reply

    /** Senden: the mail goes by SMTPClient to the server and arrives over POP3; a reply to it marks it replied on the server. */
    @Test
    void sendAndReplyMarksTheOriginalReplied() throws Throwable {
        CreateMailForm cmf = newMail();
        String subject = unique("Send");
        fill(cmf, "postmaster@localhost", subject, "original body");
        sendAndWaitClosed(cmf);
        String mail = awaitMail(subject);
        assertTrue(mail.contains("original body"), mail);
        // Checks that the mail was built by this client, by the Mailer header's prefix.
        assertTrue(header(mail, "Mailer").startsWith("FB-MailService WebServiceClient 2020"), mail);

        // the new mail reaches the inbox shown in the main window (notify); reply to it as ViewMailForm does
        MailFolder inbox = folder("inbox");
        AtomicReference<Mail> original = new AtomicReference<Mail>();
        // Waits until the notify thread lists the new mail in the inbox. The loop iterates a copy
        // of the mail map, not the live map.
        waitFor("mail listed in the inbox", () -> {
            for (Mail m : new ArrayList<Mail>(MailFolder.getMails(inbox).values())) {
                if (subject.equals(Mail.getSubject(m))) {
                    original.set(m);
                }
            }
            return original.get() != null;
        }, 20000);
        CreateMailForm reply = onEDT(() -> {
            // A reply built as ViewMailForm does, from the mail object in the inbox, so its mail
            // ID links the reply to the original on the server.
            CreateMailForm form = CreateMailForm.construct(Session.getLastUsedTemplateReply(session), original.get(), "original body", true, false,
                    field(wscf, "jTableMails"), session);
            form.setVisible(true);
            return form;
        });
        String replySubject = onEDT(() -> ((JTextField) field(reply, "jTextFieldSubject")).getText());
        // The reply's subject must contain the original subject, and To must hold the original
        // sender.
        assertTrue(replySubject.contains(subject), replySubject);
        assertTrue(onEDT(() -> ((JTextArea) field(reply, "jTextAreaTo")).getText()).contains("postmaster@localhost"));
        sendAndWaitClosed(reply);

        // Polls the server's list for the original's mail ID until its wasReplied flag is true; a
        // mail missing from the list counts as not yet replied.
        waitFor("original marked replied on the server", () -> {
            for (String[] m : serverMails(inbox)) {
                if (m[0].equals(Mail.getMailID(original.get()))) {
                    return Boolean.parseBoolean(m[2]);
                }
            }
            return false;
        }, 10000);
    }

    // ------------------------------------------------------------------------------------------
    // drafts

    /** Im Ordner "Entwürfe" speichern: the draft is in Drafts; saved again it is replaced, not duplicated. */
    @Test
    void draftIsSavedAndReplaced() throws Throwable {
        CreateMailForm cmf = newMail();
        String token = unique("Draft");
        fill(cmf, "postmaster@localhost", token + " first", "draft body");
        // The menu item is an AbstractButton, so the same invokeLater click works for it.
        click(cmf, "jMenuItemSaveInDraftsFolder");
        // Saving sets mailIDInDraftsFolder when the server has stored the draft; the field is
        // polled from the test thread.
        waitFor("draft saved", () -> field(cmf, "mailIDInDraftsFolder") != null && !((String) field(cmf, "mailIDInDraftsFolder")).isEmpty(), 20000);
        MailFolder drafts = folder("drafts");
        assertNotNull(drafts);
        List<String[]> first = new ArrayList<String[]>();
        // The Drafts folder on the server must hold exactly one mail whose subject starts with
        // this run's token.
        for (String[] m : serverMails(drafts)) {
            if (m[1].startsWith(token)) {
                first.add(m);
            }
        }
        assertEquals(1, first.size());
        assertEquals(token + " first", first.get(0)[1]);
        String firstID = field(cmf, "mailIDInDraftsFolder");

        onEDT(() -> {
            ((JTextField) field(cmf, "jTextFieldSubject")).setText(token + " second");
            return null;
        });
        click(cmf, "jMenuItemSaveInDraftsFolder");
        // After the second save, there must again be exactly one draft with the token, now with
        // the new subject; two would mean the first draft was not replaced.
        waitFor("draft replaced", () -> {
            List<String[]> now = new ArrayList<String[]>();
            for (String[] m : serverMails(drafts)) {
                if (m[1].startsWith(token)) {
                    now.add(m);
                }
            }
            return now.size() == 1 && now.get(0)[1].equals(token + " second");
        }, 20000);
        assertNotNull(firstID);
        onEDT(() -> {
            cmf.dispose();
            return null;
        });
    }

    // ------------------------------------------------------------------------------------------
    // error paths

    /** No recipient: the composer says so (text 308) and opens no sending dialog. */
    @Test
    void emptyRecipientIsRefused() throws Throwable {
        CreateMailForm cmf = newMail();
        // A recipient made only of blanks has to count as no recipient.
        fill(cmf, "  ", unique("EmptyRecipient"), "body");
        // Cleared just before the click, so only dialogs from this send attempt are seen.
        messages.clear();
        click(cmf, "jButtonSendMail");
        // The expected message text 308 is built the same way as the client builds it, from the
        // session's text mapping.
        String text308 = GeneralHelper.getFormatedText(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(session), 308, null));
        waitFor("no recipients message", () -> messages.contains(text308), 5000);
        // The composer must stay open, and no sending dialog may be showing.
        assertTrue(cmf.isDisplayable());
        assertNull(sendingDialog());
        onEDT(() -> {
            cmf.dispose();
            return null;
        });
    }

    /**
     * Returns the first showing MailSendingProgressForm on the EDT, or null when none is showing.
     */
    private static MailSendingProgressForm sendingDialog() throws Exception {
        return onEDT(() -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof MailSendingProgressForm && window.isShowing()) {
                    return (MailSendingProgressForm) window;
                }
            }
            return null;
        });
    }

    /** An unknown recipient is refused by the server: the sending dialog stays open listing it, the composer stays open. */
    @Test
    void unknownRecipientIsReported() throws Throwable {
        CreateMailForm cmf = newMail();
        fill(cmf, "nobody@localhost", unique("UnknownRecipient"), "body");
        click(cmf, "jButtonSendMail");
        AtomicReference<MailSendingProgressForm> dialog = new AtomicReference<MailSendingProgressForm>();
        waitFor("sending dialog reports the recipient", () -> {
            dialog.set(sendingDialog());
            // The sending dialog lists a refused recipient in its info area as "- address".
            return dialog.get() != null && onEDT(() -> ((JTextArea) field(dialog.get(), "jTextAreaSendingProcessInfo")).getText()).contains("- nobody@localhost");
        }, 20000);
        assertTrue(cmf.isDisplayable());
        onEDT(() -> {
            // Both windows are disposed of here, because neither closes on its own after a refused
            // recipient.
            dialog.get().dispose();
            cmf.dispose();
            return null;
        });
    }

    /** An attachment whose file cannot be read: no mail is built, nothing is sent, the composer stays open. */
    @Test
    void unreadableAttachmentStopsSending() throws Throwable {
        File gone = new File(Files.createTempDirectory(Paths.get("target"), "gone").toFile(), "gone.txt").getAbsoluteFile();
        Files.write(gone.toPath(), "x".getBytes(StandardCharsets.UTF_8));
        CreateMailForm cmf = newMail();
        String subject = unique("GoneAttachment");
        fill(cmf, "postmaster@localhost", subject, "body");
        onEDT(() -> {
            // The file is attached while it still exists and is deleted just after, so it can only
            // fail when the mail is built.
            CreateMailForm.attachFiles(java.util.Collections.singletonList(gone), cmf);
            return null;
        });
        assertTrue(gone.delete());
        messages.clear();
        click(cmf, "jButtonSendMail");
        // text 405: the file could not be attached
        waitFor("could-not-attach message", () -> messages.stream().anyMatch(m -> m.replace("\n", "").contains(gone.getName())), 5000);
        assertNull(sendingDialog());
        assertTrue(cmf.isDisplayable());
        // The mailbox is checked right away; no mail with this subject may have arrived.
        for (String mail : pop3Mails()) {
            assertFalse(mail.contains(subject));
        }
        onEDT(() -> {
            cmf.dispose();
            return null;
        });
    }
}
