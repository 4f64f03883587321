package mailservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.SSLHandshakeException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Outbound delivery (through an account's certain SMTP server, directly to the MX host, bounces), auto response and
 * auto relay, and collection from an external POP3 account, with a second FB-MailService in its own JVM (TestPeer) as
 * the outside peer: domain peer.test on 127.0.0.2 (SMTP port 25, POP3 23110, HTTP 23080), and dnsmasq on
 * 127.0.0.1:25353 answering the MX of peer.test.
 */
class DeliveryIT {

    static final String PEER_IP = "127.0.0.2", PEER_DOMAIN = "peer.test", PEER_POSTMASTER = "postmaster@peer.test",
            DNS = "127.0.0.1:25353", FRIEND = "friend@far.test";
    static final int PEER_SMTP = 25, PEER_POP3 = 23110, PEER_HTTP = 23080;
    static final String PW = TestServer.postmasterPassword;
    private static Process dnsmasq, peer;
    private static File peerLog;

    @BeforeAll
    static void startDNSAndPeer() throws Exception {
        TestServer.start();
        dnsmasq = new ProcessBuilder("dnsmasq", "--keep-in-foreground", "--conf-file=/dev/null", "--user=root", "--port=25353",
                "--listen-address=127.0.0.1", "--bind-interfaces", "--no-resolv", "--pid-file=", "--log-facility=-",
                "--mx-host=" + PEER_DOMAIN + "," + PEER_DOMAIN + ",10", "--host-record=" + PEER_DOMAIN + "," + PEER_IP)
                .redirectErrorStream(true).redirectOutput(new File("target/dnsmasq.log")).start();
        File home = Files.createTempDirectory(Paths.get("target"), "peer-home").toFile().getAbsoluteFile();
        File log = peerLog = new File(home, "peer.out");
        peer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "mailservice.TestPeer", home.getPath(), PEER_DOMAIN, PEER_IP, "" + PEER_SMTP, "" + PEER_POP3, "" + PEER_HTTP, DNS,
                "postmaster@localhost", FRIEND).redirectErrorStream(true).redirectOutput(log).start();
        for (long end = System.currentTimeMillis() + 60000; ; Thread.sleep(100)) {
            String out = log.isFile() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
            if (out.contains("PEER READY")) {
                break;
            }
            if (!peer.isAlive() || System.currentTimeMillis() > end) {
                throw new IllegalStateException("the peer did not start: " + out);
            }
        }
        assertTrue(dnsmasq.isAlive(), "dnsmasq: " + new String(Files.readAllBytes(Paths.get("target/dnsmasq.log")), StandardCharsets.UTF_8));
    }

    @AfterAll
    static void stopPeerAndDNS() throws Exception {
        if (peer != null) {
            peer.getOutputStream().close(); // the peer ends when its standard input closes
            if (!peer.waitFor(10, TimeUnit.SECONDS)) {
                peer.destroy();
            }
        }
        if (dnsmasq != null) {
            dnsmasq.destroy();
        }
    }

    private static MailServiceAccount postmaster() {
        return ApplicationData.getAdminAccount(GeneralHelper.applicationData);
    }

    /** the DNS setting of the first instance points at dnsmasq while job runs (the setters the config reader calls) */
    private static void withPeerDNS(ThrowingRunnable job) throws Throwable {
        ApplicationData appData = GeneralHelper.applicationData;
        boolean automatically = ApplicationData.getDetermineDNSServersAutomatically(appData);
        FBMSString dns1 = ApplicationData.getDNSServer1(appData);
        ApplicationData.setDNSServer1(FBMSString.construct(DNS), appData);
        ApplicationData.setDetermineDNSServersAutomatically(false, appData);
        try {
            job.run();
        } finally {
            ApplicationData.setDetermineDNSServersAutomatically(automatically, appData);
            ApplicationData.setDNSServer1(dns1, appData);
        }
    }

    interface ThrowingRunnable {
        void run() throws Throwable;
    }

    /** a line to the peer's standard input (see TestPeer), once the peer has carried it out */
    private static void peerCommand(String line) throws Exception {
        peer.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
        peer.getOutputStream().flush();
        for (long end = System.currentTimeMillis() + 10000; !new String(Files.readAllBytes(peerLog.toPath()), StandardCharsets.UTF_8)
                .contains("PEER DONE " + line + "\n"); Thread.sleep(100)) {
            assertTrue(System.currentTimeMillis() < end, line);
        }
    }

    /** @return all mails in the postmaster mailbox of this instance or the peer */
    private static String mailbox(String host, int port) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(200)) { // a collecting instance may still hold the lock
            try (TestServer.Dialogue pop3 = new TestServer.Dialogue(host, port)) {
                pop3.send("USER postmaster");
                String answer = pop3.send("PASS " + PW);
                if (!answer.startsWith("+OK")) {
                    assertTrue(System.currentTimeMillis() < end, answer);
                    continue;
                }
                int count = Integer.parseInt(pop3.send("STAT").split(" ")[1]);
                pop3.sendMultiLine("UIDL");
                for (int i = 1; i <= count; i++) {
                    sb.append(pop3.sendMultiLine("RETR " + i)).append('\n');
                }
                pop3.send("QUIT");
                return sb.toString();
            }
        }
    }

    @Test
    void aMailToAnOutsideDomainGoesThroughTheAccountsCertainSMTPServer() throws Exception {
        MailServiceAccount postmaster = postmaster();
        SMTPAccount before = MailServiceAccount.getSMTPAccount(postmaster);
        // the "smtp" line of the account data file: via certain server, server, port, SMTPS, STARTTLS if offered, auth, user, password
        MailServiceAccount.setSMTPAccount(SMTPAccount.construct(FBMSString.construct("true\u0001" + PEER_IP + "\u0001" + PEER_SMTP
                + "\u0001false\u00011\u0001true\u0001postmaster\u0001" + GeneralHelper.setText(PW) + "\u0001false\u0001")), postmaster);
        try {
            String subject = "Relay " + System.nanoTime();
            String answer = TestServer.sendMail("postmaster@localhost", PW, PEER_POSTMASTER, subject, "Relayed body");
            assertTrue(answer.startsWith("250"), answer);
            String mail = TestServer.retrieveMail(PEER_IP, PEER_POP3, "postmaster", PW, subject);
            assertTrue(mail.contains("Relayed body"), mail);
            assertTrue(mail.contains("by " + PEER_DOMAIN + " (FB-MailService) with ESMTPA\n"), mail); // logged in at the relay
        } finally {
            MailServiceAccount.setSMTPAccount(before, postmaster);
        }
    }

    @Test
    void aRelayServerMustShowACertificateJavaTrustsWhileAnMXHostNeedNot() throws Throwable {
        // the SMTPS port of this instance: its self-signed certificate is in no trust store of this JVM
        TLSData clients = ApplicationData.getTLSDataClients(GeneralHelper.applicationData);
        try (Socket socket = new Socket("127.0.0.1", TestServer.SMTPS)) {
            assertThrows(SSLHandshakeException.class, () -> GeneralHelper.negotiateTLSAsClient(clients, FBMSString.construct("localhost"), socket));
        }
        try (Socket socket = GeneralHelper.negotiateTLSAsClient(clients, null, new Socket("127.0.0.1", TestServer.SMTPS))) {
            assertTrue(new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII)).readLine().startsWith("220"));
        }
    }

    @Test
    void withRelayAfterFilteringAMailForALocalRecipientGoesToTheRelayServer() throws Exception {
        ApplicationData appData = GeneralHelper.applicationData;
        // the config lines "Relay mails after filtering: true" and "Relay mails to: 127.0.0.2:25"
        ApplicationData.setRelayMails(true, appData);
        ApplicationData.setSMTPAccountToUseForRelay(FBMSString.construct(PEER_IP + ":" + PEER_SMTP), appData);
        try {
            String subject = "Gateway " + System.nanoTime();
            // "postmaster" without domain: local here, and the relay server takes it unauthenticated too
            String answer = TestServer.sendMail("postmaster@localhost", PW, "postmaster", subject, "Gateway body");
            assertTrue(answer.startsWith("250"), answer);
            String mail = TestServer.retrieveMail(PEER_IP, PEER_POP3, "postmaster", PW, subject);
            assertTrue(mail.contains("Gateway body") && mail.contains("by " + PEER_DOMAIN + " (FB-MailService) with ESMTP\n"), mail);
        } finally {
            ApplicationData.setSMTPAccountToUseForRelay(FBMSString.emptyString, appData); // an empty "Relay mails to": off
        }
    }

    @Test
    void aMailToAnOutsideDomainGoesToItsMXHostOnPort25() throws Throwable {
        withPeerDNS(() -> {
            String subject = "Direct " + System.nanoTime();
            String answer = TestServer.sendMail("postmaster@localhost", PW, PEER_POSTMASTER, subject, "Direct body");
            assertTrue(answer.startsWith("250"), answer);
            String mail = TestServer.retrieveMail(PEER_IP, PEER_POP3, "postmaster", PW, subject);
            assertTrue(mail.contains("Direct body"), mail);
            assertTrue(mail.contains("by " + PEER_DOMAIN + " (FB-MailService) with ESMTP\n"), mail);
        });
    }

    @Test
    void aRecipientTheMXHostRefusesPermanentlyBouncesToTheSenderUnderASubjectFoldedOnlyAtSpaces() throws Throwable {
        withPeerDNS(() -> {
            String subject = "Bounce from the MX host of the peer " + System.nanoTime();
            String answer = TestServer.sendMail("postmaster@localhost", PW, "nobody@" + PEER_DOMAIN, subject, "Bounced body");
            assertTrue(answer.startsWith("250"), answer);
            // the bounce quotes the failed mail with its headers
            String bounce = TestServer.retrieveMail("postmaster", PW, subject);
            // its long subject arrives folded (a line break before a space), the same text after unfolding
            String bounceSubject = "Subject: Zustellung folgender Mail misslang: / Delivery of following mail failed: \"" + subject + "\"\n";
            assertTrue(!bounce.contains(bounceSubject) && bounce.replace("\n ", " ").contains(bounceSubject), bounce);
            assertTrue(bounce.contains("nobody@" + PEER_DOMAIN) && bounce.contains("550"), bounce);
        });
    }

    /** an outside sender's mail, unauthenticated as a remote server delivers it */
    private static void receiveFromFriend(String subject) throws Exception {
        try (TestServer.Dialogue smtp = new TestServer.Dialogue(TestServer.SMTP)) {
            smtp.send("EHLO far.test");
            smtp.send("MAIL FROM:<" + FRIEND + ">");
            assertTrue(smtp.send("RCPT TO:<postmaster@localhost>").startsWith("250"));
            smtp.send("DATA");
            String answer = smtp.send("From: <" + FRIEND + ">\r\nReply-To: <" + PEER_POSTMASTER + ">\r\nTo: <postmaster@localhost>\r\nSubject: "
                    + subject + "\r\nDate: " + java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME.format(java.time.ZonedDateTime.now())
                    + "\r\nMessage-ID: <" + System.nanoTime() + "@far.test>\r\n\r\nHello\r\n.");
            assertTrue(answer.startsWith("250"), answer);
            smtp.send("QUIT");
        }
        assertTrue(TestServer.retrieveMail("postmaster", PW, subject).contains("Subject: " + subject));
    }

    @Test
    void withinItsTimeWindowAnAccountAutoRespondsToTheReplyToAddressAndRelaysTheMail() throws Throwable {
        assertEquals("true", TestServer.value("added", TestServer.soap("addMailAddressToWhitelistService", "<sessionID>"
                + TestServer.login("postmaster", PW) + "</sessionID><mailAddressToAdd>" + FRIEND + "</mailAddressToAdd>")));
        MailServiceAccount postmaster = postmaster();
        long now = System.currentTimeMillis(), n = System.nanoTime();
        withPeerDNS(() -> {
            try {
                // the account data fields: respond or relay, from, to, respond, subject, content, relay, relay to
                MailServiceAccount.setAutoRespondOrRelayMails(true, postmaster);
                MailServiceAccount.setAutoRespondMails(true, postmaster);
                MailServiceAccount.setAutoRespondContent(FBMSString.construct("I am away."), postmaster);
                MailServiceAccount.setAutoRelayMails(true, postmaster);
                MailServiceAccount.setAutoRelayToAccountName(FBMSString.construct(PEER_POSTMASTER), postmaster);
                // a window that has ended: neither response nor relay
                MailServiceAccount.setAutoRespondSubject(FBMSString.construct("Away past " + n), postmaster);
                MailServiceAccount.setAutoRespondOrRelayFromDateTime(now - 7200000, postmaster);
                MailServiceAccount.setAutoRespondOrRelayToDateTime(now - 3600000, postmaster);
                receiveFromFriend("Before " + n);
                // the window now
                MailServiceAccount.setAutoRespondSubject(FBMSString.construct("Away now " + n), postmaster);
                MailServiceAccount.setAutoRespondOrRelayToDateTime(now + 3600000, postmaster);
                receiveFromFriend("During " + n);
                String response = TestServer.retrieveMail(PEER_IP, PEER_POP3, "postmaster", PW, "Away now " + n);
                assertTrue(response.contains("I am away.") && response.contains("From: <postmaster@localhost>"), response);
                String relayed = TestServer.retrieveMail(PEER_IP, PEER_POP3, "postmaster", PW, "During " + n);
                assertTrue(relayed.contains("From: <" + FRIEND + ">") && relayed.contains("Hello"), relayed);
                String mailbox = mailbox(PEER_IP, PEER_POP3);
                assertFalse(mailbox.contains("Away past " + n) || mailbox.contains("Before " + n), mailbox);
            } finally {
                MailServiceAccount.setAutoRespondOrRelayMails(false, postmaster);
                MailServiceAccount.setAutoRespondMails(false, postmaster);
                MailServiceAccount.setAutoRelayMails(false, postmaster);
            }
        });
    }

    @Test
    void twoAutoRespondingAccountsAnswerEachOtherOnceAndNoMore() throws Throwable {
        // the peer's responses come From: its postmaster
        assertEquals("true", TestServer.value("added", TestServer.soap("addMailAddressToWhitelistService", "<sessionID>"
                + TestServer.login("postmaster", PW) + "</sessionID><mailAddressToAdd>" + PEER_POSTMASTER + "</mailAddressToAdd>")));
        MailServiceAccount postmaster = postmaster();
        long now = System.currentTimeMillis(), n = System.nanoTime();
        withPeerDNS(() -> {
            try {
                MailServiceAccount.setAutoRespondOrRelayMails(true, postmaster);
                MailServiceAccount.setAutoRespondMails(true, postmaster);
                MailServiceAccount.setAutoRespondSubject(FBMSString.construct("Away here " + n), postmaster);
                MailServiceAccount.setAutoRespondOrRelayFromDateTime(now - 3600000, postmaster);
                MailServiceAccount.setAutoRespondOrRelayToDateTime(now + 3600000, postmaster);
                peerCommand("respond 127.0.0.1 " + TestServer.SMTP + " Away there " + n); // the peer answers through this instance
                receiveFromFriend("To be answered here " + n); // answered to its Reply-To, the peer's postmaster
                assertTrue(TestServer.sendMail("postmaster@localhost", PW, PEER_POSTMASTER, "To be answered there " + n, "Hello").startsWith("250"));
                // each response arrives, with the empty envelope sender
                assertEquals("Return-Path: <>", TestServer.retrieveMail(PEER_IP, PEER_POP3, "postmaster", PW, "Away here " + n).split("\n")[1]);
                assertEquals("Return-Path: <>", TestServer.retrieveMail("postmaster", PW, "Away there " + n).split("\n")[1]);
                Thread.sleep(5000); // the loop answered about three times a second
                assertEquals(1, mailbox(PEER_IP, PEER_POP3).split("Subject: Away here " + n).length - 1);
                assertEquals(1, mailbox("127.0.0.1", TestServer.POP3).split("Subject: Away there " + n).length - 1);
            } finally {
                MailServiceAccount.setAutoRespondOrRelayMails(false, postmaster);
                MailServiceAccount.setAutoRespondMails(false, postmaster);
                peerCommand("respond");
            }
        });
    }

    @Test
    void thePOP3AccountsTimerCollectsFromThePeerAndNotifiesTheSession() throws Exception {
        String subject = "Collected " + System.nanoTime();
        waitAtPeer(subject);
        String sessionID = TestServer.login("postmaster", PW);
        MailServiceAccount postmaster = postmaster();
        POP3Account pop3Account = addPeerPOP3Account(1);
        try {
            // then the timers are checked as after reading the accounts
            MailServiceAccount.checkPOP3AccountTimers(postmaster);
            String notification = "";
            for (long end = System.currentTimeMillis() + 100000; System.currentTimeMillis() < end && !notification.contains(subject); ) {
                notification = TestServer.soap("notifyService", "<sessionID>" + sessionID + "</sessionID>");
            }
            assertTrue(notification.contains("<incomingMailsNotification") && notification.contains(subject), notification);
            assertFalse(mailbox(PEER_IP, PEER_POP3).contains(subject)); // fetched and deleted there
            assertTrue(TestServer.retrieveMail("postmaster", PW, subject).contains("Collected body"));
        } finally {
            POP3Account.stopTimer(pop3Account);
            removePOP3Account(pop3Account);
        }
    }

    @Test
    void aCollectionThatReachesTheStorageQuotaStillDeletesWhatItFetched() throws Exception {
        long n = System.nanoTime();
        waitAtPeer("Quota one " + n);
        waitAtPeer("Quota two " + n);
        int waiting = mailbox(PEER_IP, PEER_POP3).split("\n\\+OK").length;
        MailServiceAccount postmaster = postmaster();
        long quota = MailServiceAccount.getStorageQuotaInByte(postmaster);
        POP3Account pop3Account = addPeerPOP3Account(0);
        try {
            MailServiceAccount.setStorageQuotaInByte(MailServiceAccount.getUsedStorageInByte(postmaster) + 1, postmaster); // full after one mail
            try (TestServer.Dialogue pop3 = new TestServer.Dialogue(TestServer.POP3)) { // a mail program's login collects first
                pop3.send("USER postmaster");
                pop3.send("PASS " + PW);
                pop3.send("QUIT");
            }
            assertEquals(waiting - 1, mailbox(PEER_IP, PEER_POP3).split("\n\\+OK").length);
        } finally {
            removePOP3Account(pop3Account);
            MailServiceAccount.setStorageQuotaInByte(quota, postmaster);
        }
    }

    /** submits a mail from FRIEND to the peer's postmaster there, and waits until it is in the peer's mailbox */
    private static void waitAtPeer(String subject) throws Exception {
        try (TestServer.Dialogue smtp = new TestServer.Dialogue(PEER_IP, PEER_SMTP)) {
            smtp.send("EHLO far.test");
            assertTrue(smtp.send("AUTH PLAIN " + Base64.getEncoder().encodeToString(("\0postmaster\0" + PW).getBytes(StandardCharsets.UTF_8))).startsWith("235"));
            smtp.send("MAIL FROM:<" + PEER_POSTMASTER + ">");
            assertTrue(smtp.send("RCPT TO:<" + PEER_POSTMASTER + ">").startsWith("250"));
            smtp.send("DATA");
            String answer = smtp.send("From: <" + FRIEND + ">\r\nTo: <" + PEER_POSTMASTER + ">\r\nSubject: " + subject + "\r\nDate: "
                    + java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME.format(java.time.ZonedDateTime.now())
                    + "\r\nMessage-ID: <" + System.nanoTime() + "@far.test>\r\n\r\nCollected body\r\n.");
            assertTrue(answer.startsWith("250"), answer);
            smtp.send("QUIT");
        }
        TestServer.retrieveMail(PEER_IP, PEER_POP3, "postmaster", PW, subject);
    }

    /**
     * adds the peer's postmaster mailbox to the postmaster's POP3 accounts as a "pop" line of the account data file:
     * server, port, POP3S, STLS, user, password, no insecure password transmission, timeout, basic address, polling interval in minutes;
     * and whitelists FRIEND, the sender of the mails there, so that they reach the inbox
     */
    private static POP3Account addPeerPOP3Account(int pollingIntervalInMinutes) throws Exception {
        assertEquals("true", TestServer.value("added", TestServer.soap("addMailAddressToWhitelistService", "<sessionID>" + TestServer.login("postmaster", PW)
                + "</sessionID><mailAddressToAdd>" + FRIEND + "</mailAddressToAdd>")));
        POP3Account pop3Account = POP3Account.construct(FBMSString.construct(PEER_IP + "\u0001" + PEER_POP3 + "\u0001false\u00010\u0001postmaster\u0001"
                + GeneralHelper.setText(PW) + "\u0001false\u000110000\u0001" + PEER_POSTMASTER + "\u0001" + pollingIntervalInMinutes), postmaster(), FBMSStringBuilder.construct());
        TreeMap<Integer, POP3Account> pop3Accounts = MailServiceAccount.getPOP3Accounts(postmaster());
        synchronized (pop3Accounts) {
            pop3Accounts.put(pop3Accounts.isEmpty() ? 0 : pop3Accounts.lastKey() + 1, pop3Account);
        }
        return pop3Account;
    }

    private static void removePOP3Account(POP3Account pop3Account) {
        TreeMap<Integer, POP3Account> pop3Accounts = MailServiceAccount.getPOP3Accounts(postmaster());
        synchronized (pop3Accounts) {
            pop3Accounts.values().remove(pop3Account);
        }
    }
}
