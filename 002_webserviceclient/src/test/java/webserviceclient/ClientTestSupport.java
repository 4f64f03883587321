package webserviceclient;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
 * Test helper of the web-service ITs: logs in the postmaster the way the program does
 * (WebServiceClientForm.login, then addSession with its notify thread), puts mails into the inbox by
 * authenticated SMTP, and catches the modal dialogs (error messages) the client callers show.
 */
final class ClientTestSupport {

    private ClientTestSupport() {
    }

    /**
     * login and addSession are not accessible from here, so they are reached by reflection.
     */
    private static Method formMethod(String name, Class<?>... types) throws Exception {
        Method method = WebServiceClientForm.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method;
    }

    /** the main window as WebServiceClientForm.main opens it (shared by the test classes of the JVM) */
    static WebServiceClientForm form() throws Exception {
        // Built and shown on the EDT, and only by the first caller; every later test class in the
        // JVM gets the same window.
        SwingUtilities.invokeAndWait(() -> {
            if (WebServiceClientForm.webServiceClientForm == null) {
                WebServiceClientForm.webServiceClientForm = WebServiceClientForm.construct();
                WebServiceClientForm.webServiceClientForm.setVisible(true);
            }
        });
        return WebServiceClientForm.webServiceClientForm;
    }

    /** a new session of the postmaster on the TestServer, as the login dialog of handleLogin fills it in */
    static Session newPostmasterSession() {
        Session session = Session.construct(new ArrayList<String>());
        Session.setProtocol("http", session);
        Session.setHost(TestServer.host, session);
        Session.setPort(TestServer.HTTP, session);
        Session.setAccountName("postmaster", session);
        return session;
    }

    /** WebServiceClientForm.login (a background thread in the program): the root folder, null if the login failed */
    static MailFolder invokeLogin(String password, Session session) throws Exception {
        // The receiver is null because the method is static; a null return means the login failed.
        return (MailFolder) formMethod("login", String.class, Session.class).invoke(null, password, session);
    }

    /** WebServiceClientForm.addSession (the EDT in the program): the logged in session joins the main window */
    static void invokeAddSession(Session session, MailFolder rootFolder, WebServiceClientForm wscf) throws Exception {
        formMethod("addSession", Session.class, MailFolder.class, WebServiceClientForm.class).invoke(null, session, rootFolder, wscf);
    }

    static String unique(String prefix) {
        // Adds 8 characters of a random UUID, e.g. "Group-1a2b3c4d", so names do not collide
        // across runs on the same server.
        return prefix + "-" + UUID.randomUUID().toString().substring(0, 8);
    }

    /** handleLogin without its dialog: a new session, login (background thread in the program), then addSession in the EDT */
    static Session login(String password) throws Exception {
        Session session = tryLogin(password);
        if (session == null) {
            throw new AssertionError("login failed");
        }
        return session;
    }

    /** as login, null if the login failed (the client has shown its error dialog then) */
    static Session tryLogin(String password) throws Exception {
        // The server has to run before the login reaches it.
        TestServer.start();
        final WebServiceClientForm wscf = form();
        final Session session = newPostmasterSession();
        final MailFolder rootFolder = invokeLogin(password, session);
        if (rootFolder == null) {
            return null;
        }
        // invokeAndWait takes a Runnable, which cannot throw checked exceptions, so the exception
        // is wrapped; invokeAndWait passes it on as an InvocationTargetException.
        SwingUtilities.invokeAndWait(() -> {
            try {
                invokeAddSession(session, rootFolder, wscf);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        return session;
    }

    /** ends the session as the program's logout does (stops notify, logoutService) */
    static void logout(Session session) {
        try {
            // Used in cleanup: a failing logout must not fail or mask the test.
            GeneralHelper.logout(session);
        } catch (Throwable t) {
        }
    }

    /**
     * A reply may span several lines, "250-..." continuing until "250 ...". Every line must start
     * with the code, and null means the server closed the connection. The last line is returned.
     */
    private static String expect(BufferedReader in, String code) throws Exception {
        String line;
        do {
            line = in.readLine();
            if (line == null || !line.startsWith(code)) {
                throw new AssertionError("SMTP: expected " + code + " got " + line);
            }
        } while (line.length() > 3 && line.charAt(3) == '-');
        return line;
    }

    /** a mail into the postmaster's inbox by authenticated SMTP (AUTH PLAIN) */
    static void sendMailToPostmaster(String subject, String body) throws Exception {
        sendMail("postmaster@localhost", subject, body);
    }

    /** a mail to the address (of the server) by authenticated SMTP as postmaster (AUTH PLAIN) */
    static void sendMail(String recipient, String subject, String body) throws Exception {
        try (Socket socket = new Socket(TestServer.host, TestServer.SMTP)) {
            // A 10 s read timeout, so a missing reply fails the test instead of hanging it.
            socket.setSoTimeout(10000);
            // Decoding as ISO-8859-1 maps every byte to a character, so reading the reply codes
            // never fails on decoding.
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            OutputStream out = socket.getOutputStream();
            expect(in, "220");
            // AUTH PLAIN sends base64 of "\0postmaster\0" followed by the password: empty
            // authorization id, then user and password. The data step ends in "\r\n.", and the
            // loop adds "\r\n", which gives the CRLF.CRLF terminator.
            String[][] dialogue = {
                {"EHLO client.test", "250"},
                {"AUTH PLAIN " + Base64.getEncoder().encodeToString(("\0postmaster\0" + TestServer.postmasterPassword).getBytes(StandardCharsets.UTF_8)), "235"},
                {"MAIL FROM:<postmaster@localhost>", "250"},
                {"RCPT TO:<" + recipient + ">", "250"},
                {"DATA", "354"},
                {"From: postmaster@localhost\r\nTo: " + recipient + "\r\nSubject: " + subject + "\r\nDate: Mon, 1 Jan 2024 10:00:00 +0000\r\n"
                        + "Message-ID: <" + System.nanoTime() + "@client.test>\r\nContent-Type: text/plain; charset=utf-8\r\n\r\n" + body + "\r\n.", "250"},
                {"QUIT", "221"}};
            for (String[] step : dialogue) {
                out.write((step[0] + "\r\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
                expect(in, step[1]);
            }
        }
    }

    /** reloads the folder's mails (getMailsService) until a mail with the subject is there (bounded) */
    static Mail waitForMail(MailFolder folder, String subject, Session session) throws Exception {
        // Polled every 300 ms for at most 20 s.
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            // Marking the folder unloaded forces the next call to fetch the mails again.
            MailFolder.setHasBeenLoaded(false, folder);
            GeneralHelper.getMailsAndUpdateFolder(folder, session);
            Mail mail = findMail(folder, subject);
            if (mail != null) {
                return mail;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("mail not in " + folder + ": " + subject);
            }
            Thread.sleep(300);
        }
    }

    /** the mail with the subject in the folder as loaded now, or null */
    static Mail findMail(MailFolder folder, String subject) {
        for (Mail mail : new ArrayList<Mail>(MailFolder.getMails(folder).values())) {
            if (subject.equals(Mail.getSubject(mail))) {
                return mail;
            }
        }
        return null;
    }

    /** the mails of the folder (freshly loaded from the server) in a mail table as the main window lists them */
    static JTable listMails(MailFolder folder, Session session) throws Exception {
        MailFolder.setHasBeenLoaded(false, folder);
        GeneralHelper.getMailsAndUpdateFolder(folder, session);
        final JTable table = new JTable();
        // The table is filled on the EDT.
        SwingUtilities.invokeAndWait(() -> GeneralHelper.listMailsOfFolderInJTableMails(folder, table, session));
        return table;
    }

    static int rowOf(JTable table, String subject) {
        for (int row = 0; row < table.getRowCount(); row++) {
            if (subject.equals(Mail.getSubject(GeneralHelper.getMail(row, table)))) {
                return row;
            }
        }
        throw new AssertionError("no row with subject " + subject);
    }

    /**
     * Depth-first search; returns the first JOptionPane found, or null.
     */
    private static JOptionPane findOptionPane(Container container) {
        for (Component component : container.getComponents()) {
            if (component instanceof JOptionPane) {
                return (JOptionPane) component;
            }
            if (component instanceof Container) {
                JOptionPane pane = findOptionPane((Container) component);
                if (pane != null) {
                    return pane;
                }
            }
        }
        return null;
    }

    /** closes every modal message dialog (JOptionPane) while it runs and keeps the messages shown */
    static final class DialogCatcher implements AutoCloseable {
        /**
         * Synchronized because messages are added on the EDT and read by the test thread.
         */
        final List<String> messages = Collections.synchronizedList(new ArrayList<String>());
        /**
         * Volatile so the catcher thread sees close set it to false.
         */
        private volatile boolean running = true;
        private final Thread thread;

        DialogCatcher() {
            thread = new Thread(() -> {
                while (running) {
                    try {
                        // Windows are inspected and disposed on the EDT.
                        SwingUtilities.invokeAndWait(() -> {
                            for (Window window : Window.getWindows()) {
                                if (window instanceof JDialog && window.isShowing()) {
                                    JOptionPane pane = findOptionPane(((JDialog) window).getContentPane());
                                    if (pane != null) {
                                        messages.add(String.valueOf(pane.getMessage()));
                                        // Setting the value ends the dialog with CLOSED_OPTION,
                                        // and disposing ends its modal loop, so the code that
                                        // showed it goes on.
                                        pane.setValue(JOptionPane.CLOSED_OPTION);
                                        window.dispose();
                                    }
                                }
                            }
                        });
                        Thread.sleep(50);
                    } catch (Exception e) {
                        // Any failure, such as an interrupt, ends the catcher.
                        return;
                    }
                }
            });
            // A daemon thread, so a catcher left running does not keep the JVM alive.
            thread.setDaemon(true);
            thread.start();
        }

        /** waits (bounded) until a dialog was shown and returns all messages so far */
        String awaitMessage() throws InterruptedException {
            long deadline = System.currentTimeMillis() + 5000;
            // Waits at most 5 s; if nothing was shown, the result is an empty string.
            while (messages.isEmpty() && System.currentTimeMillis() < deadline) {
                Thread.sleep(50);
            }
            // Iterating a synchronized list needs the lock; the copy is taken with it.
            return String.join("\n", new ArrayList<String>(messages));
        }

        @Override
        public void close() throws InterruptedException {
            running = false;
            // Bounded, so cleanup cannot hang on the catcher.
            thread.join(5000);
        }

        /** closes the catcher; the test fails if a dialog was shown */
        void closeAndAssertNoneShown() throws InterruptedException {
            close();
            assertTrue(messages.isEmpty(), "dialogs shown: " + messages);
        }
    }
}
