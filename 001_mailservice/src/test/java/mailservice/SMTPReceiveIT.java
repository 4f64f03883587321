/*
 * End-to-end tests of the server's SMTP receiving side, driven over loopback sockets against the
 * single shared instance that TestServer.start brings up once per JVM. Each test speaks a raw
 * command dialogue through TestServer.Dialogue or TLSDialogue and checks reply codes, then often
 * confirms delivery by polling POP3 with TestServer.retrieveMail or by reading the admin account's
 * folders. Because every test shares one server and mailbox, each mail gets a nanoTime-based
 * subject so later lookups find this run's message and not an earlier one.
 */
package mailservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Test;

/**
 * Mail received over SMTP, SMTPS and STARTTLS from mail programs and remote servers on loopback: AUTH, the size
 * limit, relaying, the blacklist.
 */
class SMTPReceiveIT {

    private static final String postmaster = "postmaster@localhost";

    /**
     * Builds a DATA payload with CRLF line ends, a blank line between headers and body, and a
     * closing "\r\n."; since send appends another CRLF, the lone dot becomes the end-of-data line.
     */
    static String mail(String from, String to, String subject, String body) {
        return "From: <" + from + ">\r\nTo: <" + to + ">\r\nSubject: " + subject + "\r\nDate: "
                + DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now()) + "\r\nMessage-ID: <" + System.nanoTime()
                + "@test.example>\r\n\r\n" + body + "\r\n.";
    }

    private static String base64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    /** @return the CRAM-MD5 answer of the postmaster to a "334 challenge" or "+ challenge" line */
    static String cramMD5(String challengeLine) throws Exception {
        // Takes everything after the first space of a reply such as "334 abc=" and Base64-decodes
        // it as ISO-8859-1 so each byte maps to one char and back unchanged.
        String challenge = new String(Base64.getDecoder().decode(challengeLine.substring(challengeLine.indexOf(' ') + 1).trim()), StandardCharsets.ISO_8859_1);
        Mac mac = Mac.getInstance("HmacMD5");
        mac.init(new SecretKeySpec(TestServer.postmasterPassword.getBytes(StandardCharsets.ISO_8859_1), "HmacMD5"));
        StringBuilder hex = new StringBuilder();
        // Each MAC byte becomes two lowercase hex digits, so a byte of -1 gives "ff" and the
        // 16-byte HMAC-MD5 gives 32 characters.
        for (byte b : mac.doFinal(challenge.getBytes(StandardCharsets.ISO_8859_1))) {
            hex.append(String.format("%02x", b));
        }
        // The response is the user name, one space and the hex digest, Base64-encoded as a whole.
        return base64("postmaster " + hex);
    }

    @Test
    void aRemoteServerDeliversAWhitelistedStrangersMailOverPlainSMTP() throws Exception {
        // Starting is idempotent: only the first call in the JVM creates the data folder and
        // launches the server.
        TestServer.start();
        // Whitelisting the remote sender first lets an unauthenticated mail from it be accepted on
        // plain SMTP.
        String session = TestServer.login("postmaster", TestServer.postmasterPassword);
        assertEquals("true", TestServer.value("added", TestServer.soap("addMailAddressToWhitelistService",
                "<sessionID>" + session + "</sessionID><mailAddressToAdd>friend@remote.example</mailAddressToAdd>")));
        String subject = "Plain " + System.nanoTime();
        try (TestServer.Dialogue smtp = new TestServer.Dialogue(TestServer.SMTP)) {
            assertTrue(smtp.greeting.startsWith("220 localhost"), smtp.greeting);
            String ehlo = smtp.send("EHLO mx.remote.example");
            // Dialogue joins multi-line replies with "\n", so the contains check also pins the
            // order of the STARTTLS and AUTH lines.
            assertTrue(ehlo.contains("250-STARTTLS\n250-AUTH CRAM-MD5\n") && ehlo.contains("250 SIZE 1048581"), ehlo);
            assertTrue(smtp.send("MAIL FROM:<friend@remote.example>").startsWith("250"));
            assertTrue(smtp.send("RCPT TO:<" + postmaster + ">").startsWith("250"));
            assertTrue(smtp.send("DATA").startsWith("354"));
            String answer = smtp.send(mail("friend@remote.example", postmaster, subject, "Hello from outside"));
            assertTrue(answer.startsWith("250"), answer);
            assertTrue(smtp.send("QUIT").startsWith("221"));
        }
        // Retrieval polls POP3 by subject, so the check covers the whole delivery, and "with
        // ESMTP" in the received mail marks an unauthenticated, unencrypted hop.
        String received = TestServer.retrieveMail("postmaster", TestServer.postmasterPassword, subject);
        assertTrue(received.contains("Hello from outside") && received.contains("with ESMTP\n"), received);
    }

    @Test
    void theDialogueKeepsItsOrderAndRefusesUnknownLocalUsers() throws Exception {
        TestServer.start();
        try (TestServer.Dialogue smtp = new TestServer.Dialogue(TestServer.SMTP)) {
            // Each refusal checks one step of the order: MAIL before a greeting, EHLO without a
            // domain, RCPT before MAIL, a second MAIL, and DATA with no recipient.
            assertTrue(smtp.send("MAIL FROM:<friend@remote.example>").startsWith("503"));
            assertTrue(smtp.send("EHLO").startsWith("501"));
            assertTrue(smtp.send("HELO mx.remote.example").startsWith("250"));
            assertTrue(smtp.send("RCPT TO:<" + postmaster + ">").startsWith("503"));
            assertTrue(smtp.send("MAIL FROM:<friend@remote.example>").startsWith("250"));
            assertTrue(smtp.send("MAIL FROM:<friend@remote.example>").startsWith("503"));
            assertTrue(smtp.send("DATA").startsWith("503"));
            // A local domain with an unknown user is refused outright rather than accepted and
            // bounced later.
            assertTrue(smtp.send("RCPT TO:<nobody@localhost>").startsWith("550"));
            assertTrue(smtp.send("RCPT TO:<postmaster>").startsWith("250")); // postmaster without a domain is always there
            assertTrue(smtp.send("RCPT TO:<bad address@localhost>").startsWith("501"));
            // VRFY is treated as an unknown command, not answered about the user.
            assertTrue(smtp.send("VRFY postmaster").startsWith("500"));
        }
    }

    @Test
    void authenticatedMailArrivesOverSMTPSWithAUTHLOGINAndOverSTARTTLSWithCRAMMD5() throws Exception {
        TestServer.start();
        String subject = "TLS " + System.nanoTime();
        try (TLSDialogue smtps = new TLSDialogue(TestServer.SMTPS, true)) {
            assertTrue(smtps.greeting.startsWith("220"), smtps.greeting);
            assertFalse(smtps.send("EHLO client.example").contains("STARTTLS"));
            // On SMTPS the channel is already encrypted, so clear-text AUTH LOGIN is allowed; each
            // prompt is a 334 line whose text the test matches literally.
            assertTrue(smtps.send("AUTH LOGIN").startsWith("334 VXNlcm5hbWU6"));
            assertTrue(smtps.send(base64("postmaster")).startsWith("334 UGFzc3dvcmQ6"));
            assertTrue(smtps.send(base64(TestServer.postmasterPassword)).startsWith("235"));
            assertTrue(smtps.send("MAIL FROM:<" + postmaster + ">").startsWith("250"));
            assertTrue(smtps.send("RCPT TO:<" + postmaster + ">").startsWith("250"));
            assertTrue(smtps.send("DATA").startsWith("354"));
            assertTrue(smtps.send(mail(postmaster, postmaster, subject + " A", "via SMTPS")).startsWith("250"));
        }
        try (TLSDialogue smtp = new TLSDialogue(TestServer.SMTP, false)) {
            smtp.send("EHLO client.example");
            assertTrue(smtp.send("AUTH PLAIN " + base64("\0postmaster\0" + TestServer.postmasterPassword)).startsWith("538")); // a clear-text password waits for TLS
            String answer = smtp.send("AUTH CRAM-MD5");
            // CRAM-MD5 never sends the password itself, so it succeeds on plain SMTP where PLAIN
            // was refused.
            assertTrue(smtp.send(cramMD5(answer)).startsWith("235"));
            assertTrue(smtp.send("STARTTLS").startsWith("220"));
            // The handshake must follow the 220 reply; sending any command before it would go out
            // unencrypted.
            smtp.startTLS();
            assertTrue(smtp.send("MAIL FROM:<" + postmaster + ">").startsWith("503")); // TLS forgets the EHLO and AUTH before it
            // Once on TLS, STARTTLS is no longer offered and a second STARTTLS is refused.
            assertFalse(smtp.send("EHLO client.example").contains("STARTTLS"));
            assertTrue(smtp.send("STARTTLS").startsWith("503"));
            answer = smtp.send("AUTH CRAM-MD5");
            assertTrue(answer.startsWith("334 "), answer);
            assertTrue(smtp.send(cramMD5(answer)).startsWith("235"));
            assertTrue(smtp.send("MAIL FROM:<" + postmaster + ">").startsWith("250"));
            assertTrue(smtp.send("RCPT TO:<" + postmaster + ">").startsWith("250"));
            assertTrue(smtp.send("DATA").startsWith("354"));
            assertTrue(smtp.send(mail(postmaster, postmaster, subject + " B", "via STARTTLS")).startsWith("250"));
        }
        // "ESMTPSA" in the received mail marks a hop that was both encrypted and authenticated.
        assertTrue(TestServer.retrieveMail("postmaster", TestServer.postmasterPassword, subject + " A").contains("with ESMTPSA"));
        assertTrue(TestServer.retrieveMail("postmaster", TestServer.postmasterPassword, subject + " B").contains("via STARTTLS"));
    }

    @Test
    void anUnknownMechanismIsNotOfferedAndAWrongPasswordClosesTheConnection() throws Exception {
        TestServer.start();
        try (TLSDialogue smtp = new TLSDialogue(TestServer.SMTPS, true)) {
            smtp.send("EHLO client.example");
            // An unsupported mechanism gets 504 and leaves the session open for another attempt.
            assertTrue(smtp.send("AUTH NTLM").startsWith("504"));
            assertTrue(smtp.send("AUTH PLAIN " + base64("\0postmaster\0wrong")).startsWith("535"));
            // After a failed password the server drops the connection, so the next command is
            // expected to get no reply at all.
            assertNull(smtp.send("NOOP"));
        }
    }

    @Test
    void aMailOverTheSizeLimitIsRefused() throws Exception {
        TestServer.start();
        try (TLSDialogue smtp = new TLSDialogue(TestServer.SMTPS, true)) {
            smtp.send("EHLO client.example");
            assertTrue(smtp.send("AUTH PLAIN " + base64("\0postmaster\0" + TestServer.postmasterPassword)).startsWith("235"));
            smtp.send("MAIL FROM:<" + postmaster + ">");
            smtp.send("RCPT TO:<" + postmaster + ">");
            assertTrue(smtp.send("DATA").startsWith("354"));
            StringBuilder body = new StringBuilder();
            // Each pass adds 102 characters, so the body grows past 1100 × 1024 = 1126400
            // characters, above the SIZE value the EHLO test expects.
            while (body.length() < 1100 * 1024) {
                body.append("0123456789".repeat(10)).append("\r\n");
            }
            // The extra CRLF after the mail ends the data with the lone dot line in a single
            // write.
            byte[] big = (mail(postmaster, postmaster, "Too big", body.toString()) + "\r\n").getBytes(StandardCharsets.US_ASCII);
            // the server answers while the rest is still on its way: write in the background
            Thread writer = new Thread(() -> {
                try {
                    smtp.write(big);
                } catch (Exception e) {
                }
            });
            // The 552 arrives while the payload is still being written; writing it all on this
            // thread first could block once socket buffers fill and the server stops reading.
            writer.start();
            String answer = smtp.reply();
            assertTrue(answer.startsWith("552"), answer);
            // Closing the socket makes the background write fail, which the writer swallows, so
            // the bounded join ends promptly.
            smtp.close();
            writer.join(10000);
        }
    }

    @Test
    void relayingIsRefusedForStrangersAndAllowedForAuthenticatedSenders() throws Exception {
        TestServer.start();
        try (TLSDialogue smtp = new TLSDialogue(TestServer.SMTP, false)) {
            smtp.send("EHLO mx.remote.example");
            smtp.send("MAIL FROM:<friend@remote.example>");
            // A stranger naming a recipient outside the local domain is refused, and the
            // connection then closes, so the following read yields nothing.
            assertTrue(smtp.send("RCPT TO:<someone@outside.example>").startsWith("550"));
            assertNull(smtp.reply());
        }
        try (TLSDialogue smtp = new TLSDialogue(TestServer.SMTPS, true)) {
            smtp.send("EHLO client.example");
            assertTrue(smtp.send("AUTH PLAIN " + base64("\0postmaster\0" + TestServer.postmasterPassword)).startsWith("235"));
            smtp.send("MAIL FROM:<" + postmaster + ">");
            // Once authenticated, the same outside recipient is accepted; RSET then drops the
            // transaction so no mail leaves the server.
            assertTrue(smtp.send("RCPT TO:<someone@outside.example>").startsWith("250"));
            assertTrue(smtp.send("RSET").startsWith("250"));
        }
    }

    @Test
    void aBlacklistedSendersMailEndsInSpamNotInTheInbox() throws Exception {
        TestServer.start();
        String session = TestServer.login("postmaster", TestServer.postmasterPassword);
        // The blacklist entry does not stop the dialogue: RCPT is still accepted, and the mail is
        // filed as spam after delivery.
        assertEquals("true", TestServer.value("added", TestServer.soap("addMailAddressToBlacklistService",
                "<sessionID>" + session + "</sessionID><mailAddressToAdd>foe@remote.example</mailAddressToAdd>")));
        String subject = "Blacklisted " + System.nanoTime();
        try (TestServer.Dialogue smtp = new TestServer.Dialogue(TestServer.SMTP)) {
            smtp.send("EHLO mx.remote.example");
            smtp.send("MAIL FROM:<foe@remote.example>");
            assertTrue(smtp.send("RCPT TO:<" + postmaster + ">").startsWith("250"));
            smtp.send("DATA");
            smtp.send(mail("foe@remote.example", postmaster, subject, "unwanted"));
        }
        // A sender on neither list from a loopback-only route is turned away only when the data
        // ends, with 521 and a closed connection.
        try (TLSDialogue smtp = new TLSDialogue(TestServer.SMTP, false)) { // on neither list: only loopback hops, refused at the door
            smtp.send("EHLO mx.remote.example");
            smtp.send("MAIL FROM:<stranger@remote.example>");
            smtp.send("RCPT TO:<" + postmaster + ">");
            smtp.send("DATA");
            assertTrue(smtp.send(mail("stranger@remote.example", postmaster, subject, "unknown")).startsWith("521"));
            assertNull(smtp.reply());
        }
        // Folders are read straight from the admin account object instead of over POP3, since POP3
        // shows only the inbox; the folders are initialised before they are fetched.
        MailServiceAccount account = ApplicationData.getAdminAccount(GeneralHelper.applicationData);
        MailServiceAccount.checkInitFolders(FBMSStringBuilder.construct(100), account);
        // The spam lookup waits for the mail to appear, so by the time the inbox is checked once,
        // delivery is already finished and its absence there counts.
        assertTrue(DraftsIT.awaitMailWithSubject(MailServiceAccount.getSpamFolder(account), subject) != null);
        assertFalse(DraftsIT.hasMailWithSubject(MailServiceAccount.getInboxFolder(account), subject));
    }
}
