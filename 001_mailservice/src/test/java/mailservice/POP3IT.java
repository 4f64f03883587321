package mailservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import org.junit.jupiter.api.Test;

/**
 * Mail programs fetch the mailbox over POP3 and POP3S (USER/PASS, APOP, AUTH CRAM-MD5, STLS), one session per mailbox.
 */
class POP3IT {

    /** Logs in with USER/PASS, retrying while the previous session of the test still holds the lock */
    private static TLSDialogue login(String password) throws Exception {
        String answer = "";
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            TLSDialogue pop3 = new TLSDialogue(TestServer.POP3, false);
            pop3.send("USER postmaster");
            answer = pop3.send("PASS " + password);
            if (answer.startsWith("+OK")) {
                return pop3;
            }
            pop3.close();
            // Only a lock held by an earlier session is worth another try; a wrong password or any
            // other error fails at once.
            if (!answer.contains("locked")) {
                break;
            }
        }
        // Carries the last server answer, after 10 s or a refusal that is not about the lock.
        throw new AssertionError(answer);
    }

    @Test
    void aMailProgramListsReadsAndDeletesAMail() throws Exception {
        TestServer.start();
        String subject = "POP3 walk " + System.nanoTime();
        assertTrue(TestServer.sendMail("postmaster@localhost", TestServer.postmasterPassword, "postmaster@localhost", subject,
                "Line one\r\nLine two").startsWith("250"));
        assertTrue(TestServer.retrieveMail("postmaster", TestServer.postmasterPassword, subject).contains("Line two")); // delivered
        String uid;
        try (TLSDialogue pop3 = login(TestServer.postmasterPassword)) {
            String list = pop3.sendMultiLine("LIST");
            int count = Integer.parseInt(pop3.send("STAT").split(" ")[1]);
            // The +OK line plus one line per mail, e.g. 3 mails give 4 lines.
            assertEquals(count + 1, list.split("\n").length, list);
            int number = 0;
            // Searches from the highest number down, with headers only ("TOP i 0"), and stops at
            // the first match.
            for (int i = count; i > 0 && number == 0; i--) {
                if (pop3.sendMultiLine("TOP " + i + " 0").contains("Subject: " + subject)) {
                    number = i;
                }
            }
            assertTrue(number > 0);
            // The headers and one body line: "Line one" is in, "Line two" is not.
            String top = pop3.sendMultiLine("TOP " + number + " 1");
            assertTrue(top.split("\n")[1].startsWith("Return-Path: "), top); // the header follows the +OK line at once
            assertTrue(top.contains("Line one") && !top.contains("Line two"), top);
            // The answer is "+OK number size", so the size is the third word; the same holds for
            // UIDL below.
            String size = pop3.send("LIST " + number).split(" ")[2];
            assertTrue(list.contains("\n" + number + " " + size));
            uid = pop3.send("UIDL " + number).split(" ")[2];
            assertTrue(pop3.sendMultiLine("UIDL").contains("\n" + number + " " + uid));
            String mail = pop3.sendMultiLine("RETR " + number);
            assertTrue(mail.contains("Subject: " + subject) && mail.contains("Line two"), mail);
            assertTrue(pop3.send("DELE " + number).startsWith("+OK"));
            // A mail marked deleted is refused for the rest of the session, and STAT no longer
            // counts it.
            assertTrue(pop3.send("RETR " + number).startsWith("-ERR"));
            assertEquals(count - 1, Integer.parseInt(pop3.send("STAT").split(" ")[1]));
            assertTrue(pop3.send("QUIT").startsWith("+OK"));
        }
        try (TLSDialogue pop3 = login(TestServer.postmasterPassword)) {
            // After QUIT the deletion is committed, so the next session no longer lists its UID.
            assertFalse(pop3.sendMultiLine("UIDL").contains(" " + uid));
            pop3.send("QUIT");
        }
    }

    @Test
    void aMailboxInUseRefusesASecondLoginAndAWrongPasswordIsRefused() throws Exception {
        TestServer.start();
        try (TLSDialogue first = login(TestServer.postmasterPassword); TLSDialogue second = new TLSDialogue(TestServer.POP3, false)) {
            second.send("USER postmaster");
            // The first session still holds the mailbox, so a correct password is refused as
            // locked.
            assertTrue(second.send("PASS " + TestServer.postmasterPassword).contains("locked"));
            second.send("USER postmaster");
            assertTrue(second.send("PASS wrong").startsWith("-ERR"));
            first.send("QUIT");
        }
        // Once the first session has quit, the mailbox can be logged into again.
        login(TestServer.postmasterPassword).close();
    }

    @Test
    void aPasswordWithSpacesLogsInWithUSERAndPASS() throws Exception {
        TestServer.start();
        String password = "Test Password 2";
        TestServer.changePostmasterPassword(TestServer.postmasterPassword, password);
        try {
            login(password).close();
        } finally {
            // Restored even if the login fails, because the other tests use the original password.
            TestServer.changePostmasterPassword(password, TestServer.postmasterPassword);
        }
    }

    @Test
    void apopOverPOP3SAndCRAMMD5AfterSTLS() throws Exception {
        TestServer.start();
        try (TLSDialogue pop3s = new TLSDialogue(TestServer.POP3S, true)) {
            // POP3S is already encrypted, so STLS is not offered.
            assertFalse(pop3s.sendMultiLine("CAPA").contains("STLS"));
            // APOP digest: MD5 of the greeting's timestamp (from '<' on) followed by the password,
            // as two lowercase hex digits per byte.
            String timestamp = pop3s.greeting.substring(pop3s.greeting.indexOf('<'));
            StringBuilder digest = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest((timestamp + TestServer.postmasterPassword).getBytes(StandardCharsets.ISO_8859_1))) {
                digest.append(String.format("%02x", b));
            }
            String answer = pop3s.send("APOP postmaster " + digest);
            assertTrue(answer.startsWith("+OK"), answer);
            assertTrue(pop3s.send("STAT").startsWith("+OK"));
            assertTrue(pop3s.send("QUIT").startsWith("+OK"));
        }
        String answer = "";
        // Retried while the APOP session above may still hold the lock.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end && !answer.startsWith("+OK"); Thread.sleep(100)) {
            try (TLSDialogue pop3 = new TLSDialogue(TestServer.POP3, false)) {
                assertTrue(pop3.sendMultiLine("CAPA").contains("\nSTLS"));
                assertTrue(pop3.send("STLS").startsWith("+OK"));
                pop3.startTLS();
                // After STLS the connection is encrypted, so STLS is no longer offered.
                assertFalse(pop3.sendMultiLine("CAPA").contains("STLS"));
                answer = pop3.send(SMTPReceiveIT.cramMD5(pop3.send("AUTH CRAM-MD5")));
                if (answer.startsWith("+OK")) {
                    assertTrue(pop3.send("QUIT").startsWith("+OK"));
                }
            }
        }
        assertTrue(answer.startsWith("+OK"), answer);
    }
}
