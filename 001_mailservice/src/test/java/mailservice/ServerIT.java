/*
 * Checks the server's start and basic paths. TestServer.start returns the data folder, where the
 * postmaster account and smtp folders must exist. A mail sent over SMTP must come back over POP3
 * by its subject. A configuration value that is rejected must fall back to its default and be
 * named in the log.
 */
package mailservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;

/**
 * Start (console mode, empty data folder) and the first end-to-end mail job: SMTP in, POP3 out.
 */
class ServerIT {

    @Test
    void startsInAnEmptyDataFolderAndMakesThePostmasterAccount() throws Exception {
        // TestServer.start returns the data folder the server runs in.
        File dataFolder = TestServer.start();
        assertTrue(new File(dataFolder, "accounts/postmaster").isDirectory());
        assertTrue(new File(dataFolder, "smtp").isDirectory());
    }

    @Test
    void mailSentOverSMTPToThePostmasterComesBackOverPOP3() throws Exception {
        TestServer.start();
        String subject = "Hello " + System.nanoTime();
        String answer = TestServer.sendMail("postmaster@localhost", TestServer.postmasterPassword, "postmaster@localhost", subject, "Body line");
        // An answer starting with 250 means the SMTP server accepted the mail.
        assertTrue(answer.startsWith("250"), answer);
        assertTrue(TestServer.retrieveMail("postmaster", TestServer.postmasterPassword, subject).contains("Body line"));
    }

    @Test
    void aBadConfigValueIsLoggedAndItsDefaultUsed() throws Exception {
        TestServer.start();
        // The test expects 5 delivery attempts here.
        assertEquals(5, ApplicationData.getMaximumNumberOfDeliveryAttempts(GeneralHelper.applicationData));
        // Writes the buffered log to its file so the read below sees the entries.
        GeneralHelper.writeLogFileNow();
        String log = new String(Files.readAllBytes(GeneralHelper.absoluteLogFile.toPath()), StandardCharsets.UTF_8);
        // The log must mention the setting's name, which is how the rejected value shows.
        assertTrue(log.contains("Number of delivery attempts"), log);
    }
}
