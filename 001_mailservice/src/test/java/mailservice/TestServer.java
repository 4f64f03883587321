package mailservice;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.zip.InflaterInputStream;
import java.util.regex.Pattern;

/**
 * Test helper: one FB-MailService in this JVM, started as the program starts (console mode), in an empty data
 * folder under target/, with the loopback ports of mailservice-test.conf; and plain SMTP, POP3 and HTTP peers.
 */
final class TestServer {

    static final int SMTP = 21025, POP3 = 21110, HTTP = 21080, SMTPS = 21465, POP3S = 21995, HTTPS = 21443;
    static final String postmasterPassword = "Test-Password-1";
    private static File home;

    static synchronized File start() throws Exception {
        if (home == null) {
            home = Files.createTempDirectory(Paths.get("target"), "it-home").toFile().getAbsoluteFile();
            System.setProperty("user.home", home.getPath());
            File dataFolder = new File(home, "FB-MailService");
            dataFolder.mkdirs();
            try (InputStream in = TestServer.class.getResourceAsStream("/mailservice-test.conf")) {
                Files.copy(in, new File(dataFolder, "FB-MailService.conf").toPath());
            }
            // the keystore the config names for SMTPS, POP3S, HTTPS and STARTTLS/STLS
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "test",
                    "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=localhost", "-storetype", "PKCS12",
                    "-keystore", new File(home, "test.p12").getPath(), "-storepass", "changeit", "-keypass", "changeit")
                    .inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IllegalStateException("keytool failed");
            }
            MailService.main(new String[]{"-c"});
            // the tray's "reset postmaster password", then the change the account must make before POP3 opens
            changePostmasterPassword(GeneralHelper.resetPostmasterPassword(), postmasterPassword);
        }
        return new File(home, "FB-MailService");
    }

    /** changes the postmaster's password through the web service as the account's owner does */
    static void changePostmasterPassword(String oldPassword, String newPassword) throws Exception {
        String answer = soap("changePasswordService", "<sessionID>" + login("postmaster", oldPassword)
                + "</sessionID><oldAccountPassword>" + oldPassword + "</oldAccountPassword><newAccountPassword>" + newPassword + "</newAccountPassword><newAccountPasswordConfirmation>"
                + newPassword + "</newAccountPasswordConfirmation>");
        if (!"true".equals(value("changed", answer))) {
            throw new IllegalStateException(answer);
        }
    }

    /** @return the session ID of a web-service login */
    static String login(String accountName, String password) throws Exception {
        String answer = soap("loginService", "<accountName>" + accountName + "</accountName><accountPassword>" + password + "</accountPassword>");
        String sessionID = value("sessionID", answer);
        if (sessionID == null) {
            throw new IllegalStateException(answer);
        }
        return sessionID;
    }

    /** POSTs one web-service request the way the WebServiceClient frames it and returns the answer's body */
    static String soap(String service, String parameters) throws Exception {
        return soap("127.0.0.1", HTTP, service, parameters);
    }

    /** the same for the web service of another instance (a test peer) */
    static String soap(String host, int port, String service, String parameters) throws Exception {
        byte[] body = ("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><ns2:"
                + service + "Parameters xmlns:ns2=\"http://FB-MailService/\">" + parameters + "</ns2:" + service
                + "Parameters></S:Body></S:Envelope>").getBytes(StandardCharsets.UTF_8);
        try (Socket socket = new Socket(host, port)) {
            socket.setSoTimeout(20000);
            OutputStream out = socket.getOutputStream();
            out.write(("POST /" + service + " HTTP/1.0\r\nContent-Type: text/xml; charset=utf-8\r\nContent-Length: " + body.length
                    + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(body);
            out.flush();
            byte[] answer = socket.getInputStream().readAllBytes();
            int start = new String(answer, StandardCharsets.ISO_8859_1).indexOf("\r\n\r\n") + 4;
            if (answer.length > start && answer[start] != '<') { // a zlib-deflated body
                return new String(new InflaterInputStream(new ByteArrayInputStream(answer, start, answer.length - start)).readAllBytes(), StandardCharsets.UTF_8);
            }
            return new String(answer, start, answer.length - start, StandardCharsets.UTF_8);
        }
    }

    /** @return the first value of element name in a web-service answer, or null */
    static String value(String name, String answer) {
        Matcher m = Pattern.compile("<" + name + " xmlns=\"\">(.*?)</" + name + ">").matcher(answer);
        return m.find() ? m.group(1) : null;
    }

    /** A line dialogue with an SMTP or POP3 server on loopback */
    static final class Dialogue implements Closeable {
        private final Socket socket;
        private final BufferedReader in;
        private final OutputStream out;
        final String greeting;

        Dialogue(int port) throws Exception {
            this("127.0.0.1", port);
        }

        /** a dialogue with a server on another loopback address (a test peer) */
        Dialogue(String host, int port) throws Exception {
            socket = new Socket(host, port);
            socket.setSoTimeout(20000);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            out = socket.getOutputStream();
            greeting = reply();
        }

        /** @return the reply to the line, all lines of a multi-line SMTP reply */
        String send(String line) throws Exception {
            out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            return reply();
        }

        /** @return the lines of a POP3 multi-line answer up to the terminating "." */
        String sendMultiLine(String line) throws Exception {
            StringBuilder sb = new StringBuilder(send(line));
            if (sb.toString().startsWith("+OK")) {
                for (String l = in.readLine(); l != null && !l.equals("."); l = in.readLine()) {
                    sb.append("\n").append(l);
                }
            }
            return sb.toString();
        }

        private String reply() throws Exception {
            StringBuilder sb = new StringBuilder();
            String line;
            do {
                line = in.readLine();
                sb.append(sb.length() > 0 ? "\n" : "").append(line);
            } while (line != null && line.length() > 3 && line.charAt(3) == '-');
            return sb.toString();
        }

        @Override
        public void close() {
            try {
                socket.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Logs in over POP3 until a mail with this subject has arrived (delivery runs in its own thread), and retrieves it
     * @return the mail, or what the last try saw
     */
    static String retrieveMail(String user, String password, String subject) throws Exception {
        return retrieveMail("127.0.0.1", POP3, user, password, subject);
    }

    /** the same from the POP3 server of another instance (a test peer) */
    static String retrieveMail(String host, int port, String user, String password, String subject) throws Exception {
        String seen = "";
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(200)) {
            try (Dialogue pop3 = new Dialogue(host, port)) {
                pop3.send("USER " + user);
                seen = pop3.send("PASS " + password);
                if (!seen.startsWith("+OK")) {
                    continue;
                }
                int count = Integer.parseInt(pop3.send("STAT").split(" ")[1]);
                for (int i = count; i > 0; i--) {
                    String mail = pop3.sendMultiLine("RETR " + i);
                    if (mail.contains("Subject: " + subject)) {
                        pop3.send("QUIT");
                        return mail;
                    }
                }
                pop3.send("QUIT");
            }
        }
        return seen;
    }

    /** Sends one mail over SMTP, or over SMTPS with AUTH PLAIN when a password is given, and returns the reply to the end of DATA */
    static String sendMail(String from, String password, String to, String subject, String body) throws Exception {
        try (TLSDialogue smtp = new TLSDialogue(password == null ? SMTP : SMTPS, password != null)) {
            smtp.send("EHLO test.example");
            if (password != null) {
                String auth = smtp.send("AUTH PLAIN " + java.util.Base64.getEncoder().encodeToString(
                        ("\0" + from.substring(0, from.indexOf('@')) + "\0" + password).getBytes(StandardCharsets.UTF_8)));
                if (!auth.startsWith("235")) {
                    return auth;
                }
            }
            smtp.send("MAIL FROM:<" + from + ">");
            String rcpt = smtp.send("RCPT TO:<" + to + ">");
            if (!rcpt.startsWith("250")) {
                return rcpt;
            }
            smtp.send("DATA");
            String answer = smtp.send("From: <" + from + ">\r\nTo: <" + to + ">\r\nSubject: " + subject
                    + "\r\nDate: "
                    + java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME.format(java.time.ZonedDateTime.now())
                    + "\r\nMessage-ID: <" + System.nanoTime() + "@test.example>\r\n\r\n" + body + "\r\n.");
            smtp.send("QUIT");
            return answer;
        }
    }
}
