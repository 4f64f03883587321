/*
 * Exercises spam sorting, calendar reminders and the capped log files against the running test
 * server. Most tests log in through the web service, put addresses on the black or white list with
 * the list helper, send mail through TestServer.sendMail, and then poll POP3 or the web service
 * until the mail appears. Account settings changed directly on the admin account are restored in a
 * finally block, because the server and its postmaster account are shared by every test. The
 * capping test calls the private helper for capped appends through reflection with a small cap.
 */
package mailservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import org.junit.jupiter.api.Test;

/**
 * Spam filtering with black and white lists and the subject marker, calendar reminder mails,
 * the size cap of the log and statistics files.
 */
class SpamAndHousekeepingIT {

    @Test
    void anUnauthenticatedStrangersMailIsRejectedAsSpam() throws Exception {
        TestServer.start();
        // sendMail is called with a null password, and the sender is on no list, so the answer
        // must be 521.
        String answer = TestServer.sendMail("stranger" + System.nanoTime() + "@unknown.example", null, "postmaster@localhost", "Offer " + System.nanoTime(), "Body");
        assertTrue(answer.startsWith("521"), answer);
    }

    @Test
    void aBlacklistedSendersMailGoesToSpamAndMovingItOutWhitelistsTheSender() throws Exception {
        TestServer.start();
        String sender = "black" + System.nanoTime() + "@listed.example";
        String sessionID = TestServer.login("postmaster", TestServer.postmasterPassword);
        list("Blacklist", sessionID, sender);
        String subject = "Black " + System.nanoTime();
        // The blacklisted sender's mail is accepted with 250; its place in Spam is checked through
        // the web service.
        assertTrue(TestServer.sendMail(sender, null, "postmaster@localhost", subject, "Body").startsWith("250"));
        String spamID = WebServiceIT.folderID(sessionID, "Spam");
        String inboxID = WebServiceIT.folderID(sessionID, "Inbox");
        // waitForMailID waits for the subject in Spam and returns the mail's ID, which the move
        // below needs.
        String mailID = WebServiceIT.waitForMailID(sessionID, spamID, subject);

        // Moves the mail from Spam to Inbox with addSenderAddressesToWhitelist set, so the sender
        // ends up on both lists.
        String moved = TestServer.soap("moveMailsService", "<sessionID>" + sessionID + "</sessionID><fromFolderID>" + spamID + "</fromFolderID><toFolderID>"
                + inboxID + "</toFolderID><mailID>" + mailID + "</mailID><addSenderAddressesToWhitelist>true</addSenderAddressesToWhitelist>");
        assertEquals("true", TestServer.value("moved", moved), moved);
        // the whitelist outranks the blacklist: the next mail of the sender is no spam
        String next = "Welcome back " + System.nanoTime();
        assertTrue(TestServer.sendMail(sender, null, "postmaster@localhost", next, "Body").startsWith("250"));
        // The next mail must reach the Inbox, or the wait fails.
        WebServiceIT.waitForMailID(sessionID, inboxID, next);
    }

    @Test
    void theRecipientsOfASentMailAreWhitelisted() throws Exception {
        TestServer.start();
        String subject = "Sent " + System.nanoTime();
        assertTrue(TestServer.sendMail("postmaster@localhost", TestServer.postmasterPassword, "postmaster@localhost", subject, "Body").startsWith("250"));
        // Retrieving the mail first makes sure it has been delivered.
        TestServer.retrieveMail("postmaster", TestServer.postmasterPassword, subject);
        String login = "";
        // The whitelist may change only after delivery, so the login answer, which lists the
        // account's whitelist addresses, is polled every 200 ms for up to 10 s.
        for (long end = System.currentTimeMillis() + 10000; !login.contains("<whitelistAddress xmlns=\"\">postmaster@localhost<") && System.currentTimeMillis() < end; Thread.sleep(200)) {
            login = TestServer.soap("loginService", "<accountName>postmaster</accountName><accountPassword>" + TestServer.postmasterPassword + "</accountPassword>");
        }
        assertTrue(login.contains("<whitelistAddress xmlns=\"\">postmaster@localhost<"), login);
    }

    @Test
    void withMarkInSubjectSpamStaysInTheInboxMarkedAndCleanMailLosesAStaleMarker() throws Exception {
        TestServer.start();
        MailServiceAccount admin = ApplicationData.getAdminAccount(GeneralHelper.applicationData);
        String spammer = "marked" + System.nanoTime() + "@listed.example";
        String friend = "friend" + System.nanoTime() + "@listed.example";
        String sessionID = TestServer.login("postmaster", TestServer.postmasterPassword);
        list("Blacklist", sessionID, spammer);
        list("Whitelist", sessionID, friend);
        // account settings of the account data file (fields markInSubject, subjectMarker)
        MailServiceAccount.setSubjectMarker(FBMSString.construct("[SPAM]"), admin);
        MailServiceAccount.setMarkSubject(true, admin);
        try {
            String spam = "Mark " + System.nanoTime();
            assertTrue(TestServer.sendMail(spammer, null, "postmaster@localhost", spam, "Body").startsWith("250"));
            String clean = "Clean " + System.nanoTime();
            // The whitelisted friend's mail already carries the marker in its subject.
            assertTrue(TestServer.sendMail(friend, null, "postmaster@localhost", clean + " [SPAM]", "Body").startsWith("250"));
            String mail = TestServer.retrieveMail("postmaster", TestServer.postmasterPassword, spam);
            // Spam stays in the Inbox, and the marker is added after a space at the end of its
            // subject.
            assertTrue(mail.contains("Subject: " + spam + " [SPAM]"), mail);
            mail = TestServer.retrieveMail("postmaster", TestServer.postmasterPassword, clean);
            // The trailing "\n" proves that the subject ends right after the text, so the stale
            // marker was removed.
            assertTrue(mail.contains("Subject: " + clean + "\n"), mail);
        } finally {
            // Restores the defaults even when an assertion fails, so later tests on the shared
            // account see unmarked subjects.
            MailServiceAccount.setMarkSubject(false, admin);
            MailServiceAccount.setSubjectMarker(FBMSString.emptyString, admin);
        }
    }

    @Test
    void aCalendarEntrysReminderMailIsSentWhenDue() throws Exception {
        TestServer.start();
        String sessionID = TestServer.login("postmaster", TestServer.postmasterPassword);
        String summary = "Meeting" + System.nanoTime();
        OffsetDateTime start = OffsetDateTime.now().plusSeconds(63); // reminder one minute before: due in 3 s
        String added = addCalendarEntry(sessionID, summary, start, "");
        assertEquals("true", TestServer.value("added", added), added);
        String seen = "";
        // Polls for up to 30 s, every 500 ms, with a new POP3 session each time.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(500)) {
            try (TestServer.Dialogue pop3 = new TestServer.Dialogue(TestServer.POP3)) {
                pop3.send("USER postmaster");
                pop3.send("PASS " + TestServer.postmasterPassword);
                // STAT answers "+OK count size", so the second word is the number of mails.
                int count = Integer.parseInt(pop3.send("STAT").split(" ")[1]);
                pop3.sendMultiLine("UIDL");
                // Reads from the newest mail downwards and stops at the first one containing the
                // summary.
                for (int i = count; i > 0 && !seen.contains(summary); i--) {
                    String mail = pop3.sendMultiLine("RETR " + i);
                    seen = mail.contains(summary) ? mail : seen;
                }
                pop3.send("QUIT");
            }
            if (seen.contains(summary)) {
                break;
            }
        }
        // The reminder must carry a subject starting with "Reminder" and the entry's location.
        assertTrue(seen.contains("Subject: Reminder") && seen.contains("Room-1"), seen);
    }

    @Test
    void aWeeklyEntryWithoutAPlainWeekdayIsAdded() throws Exception {
        TestServer.start();
        String sessionID = TestServer.login("postmaster", TestServer.postmasterPassword);
        // BYDAY=1MO puts an ordinal before the weekday, so the rule has no plain weekday; the
        // start lies 10 days in the past.
        String added = addCalendarEntry(sessionID, "Weekly" + System.nanoTime(), OffsetDateTime.now().minusDays(10), "FREQ=WEEKLY;BYDAY=1MO");
        assertEquals("true", TestServer.value("added", added), added);
    }

    /** adds an entry of one hour with a reminder to postmaster@localhost one minute before its start; @return the answer */
    private static String addCalendarEntry(String sessionID, String summary, OffsetDateTime start, String rrule) throws Exception {
        // The end is one hour after the start, both in ISO offset format; the location Room-1 is
        // what the reminder test looks for.
        return TestServer.soap("addCalendarEntryService", "<sessionID>" + sessionID + "</sessionID><isPublic>false</isPublic><summary>" + summary
                + "</summary><startTime>" + start.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME) + "</startTime><endTime>"
                + start.plusHours(1).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME) + "</endTime><reminderInMinutesBeforeStart>1</reminderInMinutesBeforeStart>"
                + "<reminderRecipient>postmaster@localhost</reminderRecipient><location>Room-1</location><resources></resources><description></description>"
                + "<rrule>" + rrule + "</rrule>");
    }

    @Test
    void theLogAndStatisticsFilesKeepTheirNewestLinesWithinTheCap() throws Exception {
        TestServer.start();
        // The server must already have written to both its log and its statistics file.
        assertTrue(GeneralHelper.absoluteLogFile.length() > 0 && GeneralHelper.getStatisticsFileContent().length > 0);
        // the configured cap is at least 10 MB: the capping method itself with a small cap
        Method append = GeneralHelper.class.getDeclaredMethod("appendToFileWithinCap", byte[].class, File.class, long.class);
        // appendToFileWithinCap is private, so it is made accessible before it is invoked.
        append.setAccessible(true);
        // A second start call returns the data folder again; the test file goes next to it under a
        // unique name.
        File file = new File(TestServer.start().getParentFile(), "cap-" + System.nanoTime() + ".log");
        for (int i = 0; i < 30; i++) {
            // Each line is 99 bytes ("line " 5, four digits, space, 88 x, newline), so 30 lines
            // make 2970 bytes against a 1000-byte cap, which at most 10 whole lines fit.
            append.invoke(null, String.format("line %04d %s\n", i, "x".repeat(88)).getBytes(StandardCharsets.UTF_8), file, 1000L);
        }
        String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(file.length() <= 1000 && content.startsWith("line ") && content.endsWith("line 0029 " + "x".repeat(88) + "\n"), content);
        // a write of more than half the cap still gets in
        String big = "big " + "y".repeat(594) + "\n";
        append.invoke(null, big.getBytes(StandardCharsets.UTF_8), file, 1000L);
        content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // The file must still fit the cap and end with the big line.
        assertTrue(file.length() <= 1000 && content.endsWith(big), content);
    }

    /** addMailAddressToBlacklistService / addMailAddressToWhitelistService */
    private static void list(String list, String sessionID, String address) throws Exception {
        // The list name completes the service name, so "Blacklist" and "Whitelist" pick the two
        // add services.
        String answer = TestServer.soap("addMailAddressTo" + list + "Service", "<sessionID>" + sessionID + "</sessionID><mailAddressToAdd>" + address + "</mailAddressToAdd>");
        assertEquals("true", TestServer.value("added", answer), answer);
    }
}
