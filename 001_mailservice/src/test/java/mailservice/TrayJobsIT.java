/*
 * Integration tests that drive the tray windows' jobs directly against the one server that
 * TestServer.start brings up in this JVM, with no display. Each test calls start first; only the
 * first call creates the data folder and starts the server, and later calls just return the same
 * folder. All tests share the postmaster password in TestServer.postmasterPassword, so the reset
 * test puts it back in a finally block. The statistics test reads the counters before and after
 * one mail and polls, because delivery runs in its own thread.
 */
package mailservice;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

/**
 * The logic behind the tray windows, without a display: accounts assistant, reset postmaster password, statistics.
 */
class TrayJobsIT {

    @Test
    void theAccountsAssistantRefusesAnEmptyNameAnExistingNameAndUnderTheLicenceAnyNewAccount() throws Exception {
        // The account folder listing is taken before the three refused calls so the test can show
        // that none of them left a file behind.
        File dataFolder = TestServer.start();
        String[] before = new File(dataFolder, "accounts").list();
        FBMSStringBuilder sb = FBMSStringBuilder.construct(100);
        FBMSString password = FBMSString.construct("Secret-1");
        // Two spaces must count as an empty name, so a name of only whitespace is refused like no
        // name at all.
        assertEquals(CreateAccountsAssistant.accountNameEmpty, CreateAccountsAssistant.createAccount(FBMSString.construct("  "), null, password, sb));
        // "Postmaster" with a capital P must still hit the existing postmaster account, so the
        // test expects the name check to ignore case.
        assertEquals(CreateAccountsAssistant.accountExists, CreateAccountsAssistant.createAccount(FBMSString.construct("Postmaster"), null, password, sb));
        // Under the licence of the test configuration no further account may be created, whatever
        // its name.
        assertEquals(CreateAccountsAssistant.licenceLimitReached, CreateAccountsAssistant.createAccount(FBMSString.construct("newuser"), null, password, sb));
        // The lookup uses the full address with @localhost to prove the refused account was not
        // registered in memory either.
        assertNull(ApplicationData.getAccountByAccountName(FBMSString.construct("newuser@localhost"), GeneralHelper.applicationData));
        String[] after = new File(dataFolder, "accounts").list();
        // File.list gives no fixed order, so both listings are sorted before comparing.
        Arrays.sort(before);
        Arrays.sort(after);
        assertArrayEquals(before, after);
    }

    @Test
    void aResetPostmasterPasswordOpensTheWebLoginAndPOP3OnlyAfterTheChange() throws Exception {
        TestServer.start();
        String resetPassword = GeneralHelper.resetPostmasterPassword();
        assertNotNull(resetPassword);
        try {
            String login = TestServer.soap("loginService", "<accountName>postmaster</accountName><accountPassword>" + resetPassword + "</accountPassword>");
            // The login itself succeeds but must report that the password has to be changed first.
            assertEquals("true", TestServer.value("userMustChangePassword", login), login);
            try (TestServer.Dialogue pop3 = new TestServer.Dialogue(TestServer.POP3)) {
                pop3.send("USER postmaster");
                String pass = pop3.send("PASS " + resetPassword);
                // POP3 must refuse the reset password with an -ERR reply that says the password
                // must be changed.
                assertTrue(pass.startsWith("-ERR") && pass.contains("must change"), pass);
            }
            // The change uses the session ID of the login above, which is still allowed while the
            // change is pending.
            String changed = TestServer.soap("changePasswordService", "<sessionID>" + TestServer.value("sessionID", login) + "</sessionID><oldAccountPassword>"
                    + resetPassword + "</oldAccountPassword><newAccountPassword>" + TestServer.postmasterPassword
                    + "</newAccountPassword><newAccountPasswordConfirmation>" + TestServer.postmasterPassword + "</newAccountPasswordConfirmation>");
            assertEquals("true", TestServer.value("changed", changed), changed);
        } finally {
            // the shared password of the other tests, also when an assertion above failed
            MailServiceAccount admin = ApplicationData.getAdminAccount(GeneralHelper.applicationData);
            // Setting the password and clearing the flag on the account object directly restores
            // the shared state even when the web-service change was never reached.
            MailServiceAccount.setLoginPassword(GeneralHelper.setText(TestServer.postmasterPassword), admin);
            MailServiceAccount.setUserMustChangePassword(false, admin);
        }
        // Only after the change (or the restore) must POP3 accept the shared password.
        try (TestServer.Dialogue pop3 = new TestServer.Dialogue(TestServer.POP3)) {
            pop3.send("USER postmaster");
            String pass = pop3.send("PASS " + TestServer.postmasterPassword);
            assertTrue(pass.startsWith("+OK"), pass);
            pop3.send("QUIT");
        }
    }

    @Test
    void theStatisticsCountAReceivedSpamMail() throws Throwable {
        TestServer.start();
        // Six counters, indexed by the StatisticsForm constants.
        long[] before = new long[6];
        StatisticsForm.collectStatistics(GeneralHelper.getStatisticsFileContent(), before);
        // The nanoTime suffix makes the sender new on every run, so the blacklist entry and the
        // counted mail belong to this test only.
        String sender = "stat" + System.nanoTime() + "@blacklisted.example";
        String sessionID = TestServer.login("postmaster", TestServer.postmasterPassword);
        TestServer.soap("addMailAddressToBlacklistService", "<sessionID>" + sessionID + "</sessionID><mailAddressToAdd>" + sender + "</mailAddressToAdd>");
        // No password means no AUTH; a 250 reply to the end of DATA means the server accepted the
        // mail even though its sender is blacklisted.
        assertTrue(TestServer.sendMail(sender, null, "postmaster@localhost", "Stat " + System.nanoTime(), "Body").startsWith("250"));
        long[] after = new long[6];
        // Polls every 200 ms for up to 20 s until the received counter moves; each round fills a
        // fresh array, so no values from an earlier read remain in it.
        for (long end = System.currentTimeMillis() + 20000; after[StatisticsForm.received] == before[StatisticsForm.received] && System.currentTimeMillis() < end; Thread.sleep(200)) {
            after = new long[6];
            StatisticsForm.collectStatistics(GeneralHelper.getStatisticsFileContent(), after);
        }
        // Exactly one more received mail and one more spam mail, and the byte count must have
        // grown.
        assertEquals(before[StatisticsForm.received] + 1, after[StatisticsForm.received]);
        assertEquals(before[StatisticsForm.receivedSpam] + 1, after[StatisticsForm.receivedSpam]);
        assertTrue(after[StatisticsForm.receivedBytes] > before[StatisticsForm.receivedBytes]);
    }
}
