package mailservice;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Test helper: a line dialogue with an SMTP or POP3 server on loopback that can run under TLS, either from the start
 * (SMTPS, POP3S) or after STARTTLS/STLS; it trusts any certificate (the test keystore is self-signed).
 */
final class TLSDialogue implements Closeable {
    private Socket socket;
    private BufferedReader in;
    private OutputStream out;
    final String greeting;

    TLSDialogue(int port, boolean implicitTLS) throws Exception {
        socket = new Socket("127.0.0.1", port);
        // Every read fails after 20 s instead of hanging the test on a silent server.
        socket.setSoTimeout(20000);
        if (implicitTLS) {
            socket = handshake(socket, port);
        }
        streams();
        // With implicit TLS the greeting comes only after the handshake, so it is read last.
        greeting = reply();
    }

    /** Starts TLS on the open connection (after the server's "220" or "+OK" to STARTTLS or STLS) */
    void startTLS() throws Exception {
        // The existing connection is wrapped. The streams must be replaced, since the old ones
        // carry the raw TLS bytes.
        socket = handshake(socket, socket.getPort());
        streams();
    }

    boolean isTLS() {
        return socket instanceof SSLSocket;
    }

    private static Socket handshake(Socket plain, int port) throws Exception {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{new X509TrustManager() {
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }

            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }
        }}, null);
        // autoClose=true makes closing the TLS socket close the plain socket under it as well.
        SSLSocket ssl = (SSLSocket) context.getSocketFactory().createSocket(plain, "localhost", port, true);
        // The timeout is set again on the TLS socket.
        ssl.setSoTimeout(20000);
        ssl.startHandshake();
        return ssl;
    }

    private void streams() throws Exception {
        in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        out = socket.getOutputStream();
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
            // Lines are collected only after "+OK", up to the lone "."; dot-stuffed lines are kept
            // as they came.
            for (String l = in.readLine(); l != null && !l.equals("."); l = in.readLine()) {
                sb.append("\n").append(l);
            }
        }
        return sb.toString();
    }

    /** Writes raw bytes without reading a reply */
    void write(byte[] bytes) throws Exception {
        out.write(bytes);
        out.flush();
    }

    /** @return the next reply, null when the server has closed the connection */
    String reply() throws Exception {
        StringBuilder sb = new StringBuilder();
        String line;
        do {
            line = in.readLine();
            if (line == null) {
                // null is returned only when nothing has been read; a multi-line reply cut off by
                // the close is returned as far as it got.
                return sb.length() == 0 ? null : sb.toString();
            }
            sb.append(sb.length() > 0 ? "\n" : "").append(line);
        } while (line.length() > 3 && line.charAt(3) == '-');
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
