package webserviceclient;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Test helper for the forms tests (AddressBookIT, CalendarIT, FileManagementIT, AboutIT): the main window logged in
 * to the TestServer the way the program does it, and bounded waits for the windows and modal dialogs the forms open.
 * Handlers that open a modal dialog are started with later(...); the dialog is then answered from the test thread.
 */
final class UiDriver {

    /**
     * One bound shared by call, edt, await and awaitShowing. A hung handler fails the test after
     * 20 s instead of blocking it.
     */
    static final long TIMEOUT_MS = 20000;
    private static WebServiceClientForm form;
    private static Session session;

    interface Action {
        void run() throws Throwable;
    }

    /** the main window as main() opens it (one per JVM) */
    static synchronized WebServiceClientForm mainWindow() throws Exception {
        if (form == null) {
            TestServer.start();
            edt(() -> {
                form = WebServiceClientForm.construct();
                // The static is set only when construct left it null, so code that reads it finds
                // this window.
                if (WebServiceClientForm.webServiceClientForm == null) {
                    WebServiceClientForm.webServiceClientForm = form;
                }
                form.setVisible(true);
            });
        }
        return form;
    }

    /**
     * logs the postmaster in as handleLogin does (login in a thread, addSession in the EDT) and makes it the main
     * window's current session; each test class starts its own session (other classes may end sessions)
     */
    static synchronized Session login() throws Exception {
        mainWindow();
        final Session newSession = ClientTestSupport.newPostmasterSession();
        // The login runs off the EDT and is bounded, because it may show an error dialog.
        // addSession then runs in the EDT.
        final MailFolder rootFolder = call(() -> ClientTestSupport.invokeLogin(TestServer.postmasterPassword, newSession));
        assertNotNull(rootFolder, "login failed");
        edt(() -> ClientTestSupport.invokeAddSession(newSession, rootFolder, form));
        session = newSession;
        return session;
    }

    static synchronized Session session() {
        return session;
    }

    /** logs the session out through the main window (shown, then File > Logout): it leaves the window and its notify ends */
    static void logout(final Session sessionToEnd) throws Exception {
        final WebServiceClientForm wscf = mainWindow();
        edt(() -> {
            UiDriver.<javax.swing.JComboBox<?>>field(wscf, "jComboBoxSessions").setSelectedItem(sessionToEnd);
            // Selecting an item the combo box does not hold leaves the current session unchanged.
            // Logout is clicked only when the wanted session really became current, so a session
            // already ended is skipped.
            if (WebServiceClientForm.getCurrentSession(wscf) == sessionToEnd) {
                UiDriver.<JMenuItem>field(wscf, "jMenuItemLogout").doClick();
            }
        });
    }

    /** clicks the menu item of the main window and waits for the form it opens */
    static <F extends Window> F openFromMainWindow(final String menuItemName, Class<F> formType) throws Exception {
        final WebServiceClientForm wscf = mainWindow();
        edt(() -> UiDriver.<JMenuItem>field(wscf, menuItemName).doClick());
        return awaitShowing(formType);
    }

    /** a call outside the EDT that may show an error dialog (e.g. a web service read): bounded */
    static <T> T call(final Callable<T> callable) throws Exception {
        final AtomicReference<T> result = new AtomicReference<T>();
        final AtomicReference<Throwable> error = new AtomicReference<Throwable>();
        Thread thread = new Thread(() -> {
            try {
                result.set(callable.call());
            } catch (Throwable t) {
                // An InvocationTargetException is unwrapped, so the assertion carries the
                // underlying failure.
                error.set(t instanceof InvocationTargetException ? t.getCause() : t);
            }
        });
        thread.start();
        thread.join(TIMEOUT_MS);
        // The thread is left running. Closing its dialogs may let it finish, and fail throws
        // before the result is read.
        if (thread.isAlive()) {
            failClosingDialogs("timed out in call");
        }
        if (error.get() != null) {
            throw new AssertionError(error.get());
        }
        return result.get();
    }

    /** fails with the messages of the showing JOptionPanes and closes them */
    static void failClosingDialogs(String what) throws Exception {
        StringBuilder open = new StringBuilder();
        for (Window window : Window.getWindows()) {
            // Window.getWindows also returns disposed windows, so only showing ones are searched.
            JOptionPane pane = window.isShowing() ? find(JOptionPane.class, window) : null;
            if (pane != null) {
                open.append(" [").append(pane.getMessage()).append(']');
            }
        }
        // Dialogs are closed before fail, because fail throws.
        closeDialogs();
        fail(what + open);
    }

    /** a private member of a form */
    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) {
        try {
            // getDeclaredField sees only the owner's own class. A field declared in a superclass
            // ends in an AssertionError.
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** runs the action in the EDT and waits for it (bounded: a modal dialog it opens is reported and closed) */
    static void edt(final Action action) throws Exception {
        final AtomicReference<Throwable> error = new AtomicReference<Throwable>();
        final CountDownLatch done = new CountDownLatch(1);
        // invokeLater plus a latch, not invokeAndWait: a modal dialog opened by the action cannot
        // block the test thread past the timeout. Must not be called from the EDT itself, or the
        // latch waits the full timeout.
        SwingUtilities.invokeLater(() -> {
            try {
                action.run();
            } catch (Throwable t) {
                error.set(t instanceof InvocationTargetException ? t.getCause() : t);
            } finally {
                done.countDown();
            }
        });
        if (!done.await(TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
            failClosingDialogs("timed out in the EDT");
        }
        if (error.get() != null) {
            throw new AssertionError(error.get());
        }
    }

    static <T> T edt(Callable<T> callable) throws Exception {
        final AtomicReference<T> result = new AtomicReference<T>();
        edt(() -> result.set(callable.call()));
        return result.get();
    }

    /** starts a handler in the EDT that opens a modal dialog; the latch opens when the handler returned */
    static CountDownLatch later(Action action) {
        final CountDownLatch done = new CountDownLatch(1);
        SwingUtilities.invokeLater(() -> {
            try {
                action.run();
            } catch (Throwable t) {
                // No caller reads this error, so it is only printed. The latch still opens.
                t.printStackTrace();
            } finally {
                done.countDown();
            }
        });
        return done;
    }

    static void await(CountDownLatch latch, String what) throws Exception {
        if (!latch.await(TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
            failClosingDialogs("timed out: " + what);
        }
    }

    static void waitUntil(BooleanSupplier condition, long timeoutMs, String what) throws InterruptedException {
        // Polls every 50 ms on the calling thread. The condition is checked at least once, even
        // with a timeout of 0.
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out: " + what);
            }
            Thread.sleep(50);
        }
    }

    /**
     * Depth-first, the root included. Returns the first match, or null when there is none.
     */
    static <C extends Component> C find(Class<C> type, Component root) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof Container) {
            for (Component child : ((Container) root).getComponents()) {
                C found = find(type, child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** the showing window of the type (a form) or the showing window holding a component of the type (a dialog) */
    static <C extends Component> C awaitShowing(Class<C> type) throws InterruptedException {
        return awaitShowing(type, c -> true);
    }

    static <C extends Component> C awaitShowing(Class<C> type, Predicate<C> which) throws InterruptedException {
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        while (System.currentTimeMillis() < deadline) {
            C found = showing(type, which);
            if (found != null) {
                return found;
            }
            Thread.sleep(50);
        }
        // fail throws, so null is never returned.
        fail("no window showing with " + type.getSimpleName());
        return null;
    }

    static <C extends Component> C showing(Class<C> type, Predicate<C> which) {
        for (Window window : Window.getWindows()) {
            if (window.isShowing()) {
                C found = find(type, window);
                if (found != null && which.test(found)) {
                    return found;
                }
            }
        }
        return null;
    }

    static boolean isShowing(Class<? extends Component> type) {
        for (Window window : Window.getWindows()) {
            if (window.isShowing() && find(type, window) != null) {
                return true;
            }
        }
        return false;
    }

    /** answers the showing JOptionPane (input value or option) and returns its message text */
    static String answer(final Object inputValue, final int option) throws Exception {
        final JOptionPane pane = awaitShowing(JOptionPane.class);
        return edt(() -> {
            Object message = pane.getMessage();
            // The input value is set before the value, because setting the value closes the pane
            // and the input is read then.
            if (pane.getWantsInput()) {
                pane.setInputValue(inputValue);
            }
            pane.setValue(Integer.valueOf(option));
            return String.valueOf(message);
        });
    }

    /** picks the file in the showing JFileChooser and approves it */
    static void chooseFile(final File file) throws Exception {
        final JFileChooser chooser = awaitShowing(JFileChooser.class);
        edt(() -> {
            // With multi-selection enabled, the chooser reads the selected files array rather than
            // the single selected file.
            if (chooser.isMultiSelectionEnabled()) {
                chooser.setSelectedFiles(new File[] { file });
            } else {
                chooser.setSelectedFile(file);
            }
            chooser.approveSelection();
        });
    }

    /** closes JOptionPanes a failed test left open, so the next test finds the EDT free */
    static void closeDialogs() throws Exception {
        // At most 5 rounds, so a pane that keeps reopening cannot loop forever. Each round may
        // wait up to TIMEOUT_MS.
        for (int i = 0; i < 5 && isShowing(JOptionPane.class); i++) {
            answer(null, JOptionPane.CLOSED_OPTION);
        }
    }

    static void dispose(final Window window) throws Exception {
        if (window != null) {
            edt(() -> window.dispose());
        }
    }
}
