package mailservice;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Test helper main: a second FB-MailService in its own JVM, the outside peer of the delivery and collection tests.
 * Started as java -cp (test class path) mailservice.TestPeer home fqdn bindIP smtpPort pop3Port httpPort dnsServer whitelisted.
 * It writes its configuration (loopback only, no TLS) into home/FB-MailService, starts the program as the program
 * starts (console mode), sets the postmaster password to TestServer.postmasterPassword (the tray's reset, then the web
 * service's changePassword), whitelists one sender, prints "PEER READY" and runs until its standard input closes.
 * A line "respond HOST PORT SUBJECT" on standard input turns the postmaster's auto response on (the account data fields),
 * sent through the SMTP server HOST:PORT; "respond" turns it off. Each line is answered with "PEER DONE line".
 */
public final class TestPeer {

    public static void main(String[] args) throws Exception {
        String home = args[0], fqdn = args[1], ip = args[2], smtp = args[3], pop3 = args[4], http = args[5], dns = args[6];
        System.setProperty("user.home", home);
        File dataFolder = new File(home, "FB-MailService");
        dataFolder.mkdirs();
        String conf = "[POP3 Server]\nOffer POP3 Server: true\nLocal IP address to bind POP3 Server to: " + ip + "\nPOP3 port: " + pop3
                + "\nOffer POP3S Server: false\n[SMTP Server]\nOffer SMTP Server: true\nLocal IP address to bind SMTP Server to: " + ip
                + "\nSMTP port: " + smtp + "\nOffer SMTPS Server: false\nFully qualified host name: " + fqdn
                + "\nMaximal mail size: 1\nNumber of delivery attempts: 2\nInterval between delivery attempts: 1"
                + "\n[HTTP Server]\nOffer HTTP Server: true\nLocal IP address to bind HTTP Server to: " + ip + "\nHTTP port: " + http
                + "\nOffer HTTPS Server: false\nFully qualified host name: " + fqdn + "\nOffer web service: true\nSession timeout web service: 60"
                + "\n[Miscellaneous]\nPath to mail store:\nDetermine DNS servers automatically: false\nDNS server 1: " + dns
                + "\nSystem language: en\nDelete mails at:\n";
        Files.write(new File(dataFolder, "FB-MailService.conf").toPath(), conf.getBytes(StandardCharsets.UTF_8));
        MailService.main(new String[]{"-c"});
        int port = Integer.parseInt(http);
        String resetPassword = GeneralHelper.resetPostmasterPassword();
        String sessionID = TestServer.value("sessionID", TestServer.soap(ip, port, "loginService", "<accountName>postmaster</accountName><accountPassword>"
                + resetPassword + "</accountPassword>"));
        String answer = TestServer.soap(ip, port, "changePasswordService", "<sessionID>" + sessionID + "</sessionID><oldAccountPassword>" + resetPassword
                + "</oldAccountPassword><newAccountPassword>" + TestServer.postmasterPassword + "</newAccountPassword><newAccountPasswordConfirmation>"
                + TestServer.postmasterPassword + "</newAccountPasswordConfirmation>");
        if (!"true".equals(TestServer.value("changed", answer))) {
            throw new IllegalStateException(answer);
        }
        sessionID = TestServer.value("sessionID", TestServer.soap(ip, port, "loginService", "<accountName>postmaster</accountName><accountPassword>"
                + TestServer.postmasterPassword + "</accountPassword>"));
        for (int i = 7; i < args.length; i++) {
            TestServer.soap(ip, port, "addMailAddressToWhitelistService", "<sessionID>" + sessionID + "</sessionID><mailAddressToAdd>" + args[i] + "</mailAddressToAdd>");
        }
        System.out.println("PEER READY");
        System.out.flush();
        MailServiceAccount postmaster = ApplicationData.getAdminAccount(GeneralHelper.applicationData);
        SMTPAccount smtpAccount = MailServiceAccount.getSMTPAccount(postmaster);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.split(" ", 4);
            boolean respond = words.length == 4;
            MailServiceAccount.setAutoRespondOrRelayMails(respond, postmaster);
            MailServiceAccount.setAutoRespondMails(respond, postmaster);
            MailServiceAccount.setAutoRespondOrRelayToDateTime(System.currentTimeMillis() + 3600000, postmaster);
            MailServiceAccount.setAutoRespondSubject(FBMSString.construct(respond ? words[3] : ""), postmaster);
            // the "smtp" line: via certain server, server, port, SMTPS, no STARTTLS, no auth
            MailServiceAccount.setSMTPAccount(respond ? SMTPAccount.construct(FBMSString.construct("true\u0001" + words[1] + "\u0001"
                    + words[2] + "\u0001false\u00010\u0001false")) : smtpAccount, postmaster);
            System.out.println("PEER DONE " + line);
            System.out.flush();
        }
        System.exit(0);
    }
}
