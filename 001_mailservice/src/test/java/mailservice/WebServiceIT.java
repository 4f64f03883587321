/*
 * Tests the server's web service from outside over raw sockets, as a client would: SOAP POSTs
 * through TestServer.soap, GET /mail through get, and the HTTPS port through a TLS socket with
 * soapRequest and exchange. The folderID and waitForMail helpers pull IDs out of SOAP answers with
 * regular expressions, and waitForMail polls because mail delivery runs in its own thread.
 * exchange reads the whole HTTP/1.0 answer until the server closes the connection and inflates the
 * body when it is zlib data. Every test calls TestServer.start first and relies on the shared
 * postmaster password.
 */
package mailservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.InflaterInputStream;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import org.junit.jupiter.api.Test;

/**
 * The web service of the WebServiceClient: login, GET /mail, the held notify request, session check, HTTPS.
 */
class WebServiceIT {

    @Test
    void aWrongPasswordGetsAFaultAndTheRightOneASession() throws Exception {
        TestServer.start();
        // A wrong password must yield no sessionID element and a "Login failed" text.
        String wrong = TestServer.soap("loginService", "<accountName>postmaster</accountName><accountPassword>wrong</accountPassword>");
        assertNull(TestServer.value("sessionID", wrong), wrong);
        assertTrue(wrong.contains("Login failed"), wrong);
        String right = TestServer.soap("loginService", "<accountName>postmaster</accountName><accountPassword>" + TestServer.postmasterPassword + "</accountPassword>");
        assertNotNull(TestServer.value("sessionID", right), right);
        // The postmaster must be reported as the admin account.
        assertEquals("true", TestServer.value("isAdminAccount", right), right);
    }

    @Test
    void getMailReturnsAMailThatArrivedOverSMTPInFullAsHeaderAndAsPlainText() throws Exception {
        TestServer.start();
        String subject = "Web " + System.nanoTime();
        // The mail goes from the postmaster to itself with AUTH PLAIN; 250 is the reply to the end
        // of DATA.
        assertTrue(TestServer.sendMail("postmaster@localhost", TestServer.postmasterPassword, "postmaster@localhost", subject, "Web body line").startsWith("250"));
        String sessionID = TestServer.login("postmaster", TestServer.postmasterPassword);
        String inboxID = folderID(sessionID, "Inbox");
        String mail = waitForMail(sessionID, inboxID, subject);
        String mailID = TestServer.value("mailID", mail);
        // The type parameter added below chooses the form of the answer; without it the mail comes
        // back as plain text.
        String query = "/mail?sessionID=" + sessionID + "&folderID=" + inboxID + "&mailID=" + mailID;

        String full = get(query + "&type=full");
        assertTrue(full.startsWith("HTTP/1.0 200"), full);
        assertTrue(full.contains("Subject: " + subject) && full.contains("Web body line"), full);
        // the client reads exactly mailSizeInByte bytes of the full mail
        assertTrue(full.contains("Content-Length: " + TestServer.value("mailSizeInByte", mail) + "\r\n"), full);
        String header = get(query + "&type=header");
        assertTrue(header.startsWith("HTTP/1.0 200") && header.contains("Subject: " + subject), header);
        // The header form must stop before the body, so the body line must be missing.
        assertFalse(header.contains("Web body line"), header);
        String plain = get(query);
        assertTrue(plain.startsWith("HTTP/1.0 200") && plain.contains("Web body line"), plain);
        // An unknown mail ID in a valid session gets status 400.
        assertTrue(get("/mail?sessionID=" + sessionID + "&folderID=" + inboxID + "&mailID=unknown&type=full").startsWith("HTTP/1.0 400"));
    }

    @Test
    void anEmojiInASubjectReachesTheMailList() throws Exception {
        TestServer.start();
        // The emoji is a surrogate pair; the subject is sent as a UTF-8 Base64 encoded word, and
        // waitForMail searches the list for the decoded text, so the test passes only if the
        // server decodes it.
        String subject = "Smile \uD83D\uDE03 " + System.nanoTime();
        assertTrue(TestServer.sendMail("postmaster@localhost", TestServer.postmasterPassword, "postmaster@localhost", "=?UTF-8?B?"
                + java.util.Base64.getEncoder().encodeToString(subject.getBytes(StandardCharsets.UTF_8)) + "?=", "Body").startsWith("250"));
        String sessionID = TestServer.login("postmaster", TestServer.postmasterPassword);
        waitForMail(sessionID, folderID(sessionID, "Inbox"), subject);
    }

    @Test
    void aWaitingNotifyRequestIsAnsweredWhenAMailArrives() throws Exception {
        TestServer.start();
        String sessionID = TestServer.login("postmaster", TestServer.postmasterPassword);
        // The request runs on another thread because the server holds it open; an exception is
        // returned as text so the future always completes.
        CompletableFuture<String> notify = CompletableFuture.supplyAsync(() -> {
            try {
                return TestServer.soap("notifyService", "<sessionID>" + sessionID + "</sessionID>");
            } catch (Exception e) {
                return e.toString();
            }
        });
        // After 500 ms the request must still be open, which shows the server holds it rather than
        // answering at once.
        Thread.sleep(500);
        assertFalse(notify.isDone(), "the notify request is held open");
        String subject = "Notify " + System.nanoTime();
        assertTrue(TestServer.sendMail("postmaster@localhost", TestServer.postmasterPassword, "postmaster@localhost", subject, "Body").startsWith("250"));
        // The mail must release the held request within 15 s with a notification that names its
        // subject.
        String answer = notify.get(15, TimeUnit.SECONDS);
        assertTrue(answer.contains("incomingMailsNotification") && answer.contains(subject), answer);
    }

    @Test
    void anUnknownSessionIDGetsAFaultAndNoMail() throws Exception {
        TestServer.start();
        // An unknown session gets a SOAP fault with "Invalid session" and, over GET /mail, status
        // 403.
        String answer = TestServer.soap("getFoldersService", "<sessionID>no-such-session</sessionID>");
        assertTrue(answer.contains("<faultstring>") && answer.contains("Invalid session"), answer);
        assertTrue(get("/mail?sessionID=no-such-session&folderID=x&mailID=y&type=full").startsWith("HTTP/1.0 403"));
    }

    @Test
    void httpsAnswersTheWebService() throws Exception {
        TestServer.start();
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        // The same login request as over plain HTTP, written as one byte array to the TLS socket
        // on the HTTPS port.
        try (Socket socket = context.getSocketFactory().createSocket("127.0.0.1", TestServer.HTTPS)) {
            String answer = exchange(socket, soapRequest("loginService", "<accountName>postmaster</accountName><accountPassword>"
                    + TestServer.postmasterPassword + "</accountPassword>"));
            assertNotNull(TestServer.value("sessionID", answer), answer);
        }
    }

    /** @return the ID of the root folder with this name */
    static String folderID(String sessionID, String name) throws Exception {
        String folders = TestServer.soap("getFoldersService", "<sessionID>" + sessionID + "</sessionID>");
        // The folder ID element must be directly followed by the folder name element; the name is
        // put into the pattern unquoted, so a name with regex characters would not match
        // literally.
        Matcher m = Pattern.compile("<folderID xmlns=\"\">([^<]*)</folderID><folderName xmlns=\"\">" + name + "</folderName>").matcher(folders);
        assertTrue(m.find(), folders);
        return m.group(1);
    }

    /** @return the ID of the mail in the folder whose subject is this one, polled until it is there (delivery runs in its own thread) */
    static String waitForMailID(String sessionID, String folderID, String subject) throws Exception {
        // Returns the first mailID element of the matched entry.
        return TestServer.value("mailID", waitForMail(sessionID, folderID, subject));
    }

    /** @return the getMailsService entry of the mail in the folder whose subject is this one, polled until it is there */
    static String waitForMail(String sessionID, String folderID, String subject) throws Exception {
        String mails = "";
        // Polls every 200 ms for up to 20 s.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(200)) {
            mails = TestServer.soap("getMailsService", "<sessionID>" + sessionID + "</sessionID><folderID>" + folderID + "</folderID>");
            // Splitting at each closing mail tag gives one piece per entry; matching ">subject<"
            // requires the whole element text, so "Web 1" does not match an entry with "Web 12".
            for (String mail : mails.split("</mail>")) {
                if (mail.contains(">" + subject + "<")) {
                    return mail;
                }
            }
        }
        // After the timeout the last list is shown in the failure.
        throw new AssertionError("no mail " + subject + " in " + mails);
    }

    /** a plain GET as the WebServiceClient sends it; @return status line, headers and the body, inflated if it is zlib data */
    static String get(String pathAndQuery) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", TestServer.HTTP)) {
            // An HTTP/1.0 request without keep-alive makes the server close after its answer,
            // which is what lets readAllBytes in exchange return.
            return exchange(socket, ("GET " + pathAndQuery + " HTTP/1.0\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        }
    }

    /**
     * Builds the same envelope and headers as TestServer.soap, but as one byte array so it can be
     * written to any socket, such as a TLS one.
     */
    static byte[] soapRequest(String service, String parameters) {
        byte[] body = ("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><ns2:"
                + service + "Parameters xmlns:ns2=\"http://FB-MailService/\">" + parameters + "</ns2:" + service
                + "Parameters></S:Body></S:Envelope>").getBytes(StandardCharsets.UTF_8);
        // Content-Length counts the UTF-8 bytes of the body, not its characters, so an encoded
        // word or non-ASCII text still gives the right length.
        byte[] head = ("POST /" + service + " HTTP/1.0\r\nContent-Type: text/xml; charset=utf-8\r\nContent-Length: " + body.length
                + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
        byte[] request = new byte[head.length + body.length];
        System.arraycopy(head, 0, request, 0, head.length);
        System.arraycopy(body, 0, request, head.length, body.length);
        return request;
    }

    private static String exchange(Socket socket, byte[] request) throws Exception {
        socket.setSoTimeout(20000);
        OutputStream out = socket.getOutputStream();
        out.write(request);
        out.flush();
        byte[] answer = socket.getInputStream().readAllBytes();
        // Decoding with ISO-8859-1 maps each byte to one character, so the index is also the byte
        // offset; the body starts 4 bytes after the blank line, and if there is none, indexOf
        // gives -1 and start becomes 3.
        int start = new String(answer, StandardCharsets.ISO_8859_1).indexOf("\r\n\r\n") + 4;
        String head = new String(answer, 0, start, StandardCharsets.ISO_8859_1);
        // Inflating is simply tried: a body that is not zlib data, or an empty one, throws and the
        // raw body is used instead.
        try {
            return head + new String(new InflaterInputStream(new ByteArrayInputStream(answer, start, answer.length - start)).readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception notDeflated) {
            return head + new String(answer, start, answer.length - start, StandardCharsets.UTF_8);
        }
    }
}
