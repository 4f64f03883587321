package webserviceclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.CountDownLatch;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * C25: the About dialog of the main window's help menu shows the MD5 of WebServiceClient.jar; the manual entry
 * of the help menu without a shipped manual.
 */
class AboutIT {

    @BeforeAll
    static void login() throws Exception {
        UiDriver.login();
    }

    @AfterEach
    void closeDialogs() throws Exception {
        UiDriver.closeDialogs();
    }

    /** About (modal) shows the MD5 hash of the jar the client runs from. */
    @Test
    void aboutShowsJarHash() throws Exception {
        final WebServiceClientForm wscf = UiDriver.mainWindow();
        File jar;
        try {
            jar = GeneralHelper.getWebServiceClientFile();
        } catch (Throwable t) {
            throw new AssertionError(t);
        }
        assertTrue(jar.getName().equals("WebServiceClient.jar"), jar.getPath());
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(Files.readAllBytes(jar.toPath()))));

        CountDownLatch closed = UiDriver.later(() -> UiDriver.<JMenuItem>field(wscf, "jMenuItemAbout").doClick());
        final About about = UiDriver.awaitShowing(About.class);
        assertEquals(md5, UiDriver.edt(() -> UiDriver.<JTextField>field(about, "jTextFieldHashValue").getText()));
        UiDriver.edt(() -> UiDriver.<JButton>field(about, "jButtonOK").doClick());
        UiDriver.await(closed, "About closed");
        assertFalse(about.isShowing());
    }

    /** No manual PDF ships in the jar: the manual entry says so instead of handing a file to the desktop. */
    @Test
    void manualEntryWithoutManualShowsNotice() throws Exception {
        final WebServiceClientForm wscf = UiDriver.mainWindow();
        assertTrue(GeneralHelper.availableManualFiles.isEmpty(), "no manual in the jar");
        assertNull(GeneralHelper.loadManual("en"));

        CountDownLatch done = UiDriver.later(() -> UiDriver.<JMenuItem>field(wscf, "jMenuItemManual").doClick());
        String message = UiDriver.answer(null, JOptionPane.OK_OPTION);
        assertEquals(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(UiDriver.session()), 1030, null), message);
        UiDriver.await(done, "manual entry");
    }
}
