package webserviceclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.CountDownLatch;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The About dialog of the main window's help menu shows the MD5 of WebServiceClient.jar; the manual the help
 * menu opens ships in the jar.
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
            // A failure to locate the jar fails the test as an assertion, not as an error.
            throw new AssertionError(t);
        }
        assertTrue(jar.getName().equals("WebServiceClient.jar"), jar.getPath());
        // %032x keeps leading zeros that BigInteger drops. A digest starting with byte 0x0f would
        // otherwise give 31 digits. Signum 1 keeps the value non-negative.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(Files.readAllBytes(jar.toPath()))));

        // About is modal, so the click runs off the test thread. The latch is released once the
        // dialog is closed and doClick returns.
        CountDownLatch closed = UiDriver.later(() -> UiDriver.<JMenuItem>field(wscf, "jMenuItemAbout").doClick());
        final About about = UiDriver.awaitShowing(About.class);
        assertEquals(md5, UiDriver.edt(() -> UiDriver.<JTextField>field(about, "jTextFieldHashValue").getText()));
        UiDriver.edt(() -> UiDriver.<JButton>field(about, "jButtonOK").doClick());
        UiDriver.await(closed, "About closed");
        assertFalse(about.isShowing());
    }

    /** The manual en.pdf ships beside en.lg: the client finds it in its jar and writes it out for the manual entry. */
    @Test
    void manualIsFoundInJar() throws Exception {
        assertEquals("webserviceclient/resources/en.pdf", GeneralHelper.availableManualFiles.get("en").getName());
        File manual = GeneralHelper.loadManual("en");
        // ISO-8859-1 maps each byte to one char, so the "%PDF-" header compares byte for byte.
        assertTrue(new String(Files.readAllBytes(manual.toPath()), "ISO-8859-1").startsWith("%PDF-"), manual.getPath());
    }
}
