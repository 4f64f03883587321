package mailservice;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * SMTP-Client-Klasse, speziell zugeschnitten auf den Mailversand (MailSender):
 * Zustellung direkt an die MX-Server einer Domain oder über einen bestimmten SMTP-Server (Relay)
 */
public class SMTPClient {

    // Timeouts nach RFC 5321, 4.5.3.2
    private static final int connectTimeout = 60 * 1000;
    private static final int commandTimeout = 5 * 60 * 1000;
    private static final int dataInitiationTimeout = 2 * 60 * 1000;
    private static final int dataBlockTimeout = 3 * 60 * 1000;
    private static final int dataTerminationTimeout = 10 * 60 * 1000;

    private static final int cramMD5AuthMethod = 0;
    private static final int loginAuthMethod = 1;
    private static final int plainAuthMethod = 2;

    /**
     * nur als Puffer für FBMSBufferedSocketInputStreamReader.readLine
     */
    private FBMSStringBuilder generalPurposeSB = null;
    private FBMSStringBuilder commandSB = FBMSStringBuilder.construct(150);
    private FBMSStringBuilder replySB = FBMSStringBuilder.construct(150);
    private FBMSStringBuilder errorSB = FBMSStringBuilder.construct(250);
    private Socket socketToServer = null;
    private OutputStream outputStreamToServer = null;
    private InputStream inputStreamFromServer = null;
    private FBMSBufferedSocketInputStreamReader fbmsBSR = null;
    private FBMSString toServer = FBMSString.emptyString;
    private FBMSString fromServer = FBMSString.emptyString;
    private FBMSString currentSMTPServer = FBMSString.emptyString;
    /**
     * der Host-Name des Relay-Servers, den sein Zertifikat nennen muss; null bei Zustellung an MX-Hosts
     */
    private FBMSString hostNameToCheck = null;
    private int currentSMTPPort = 25;
    private FBMSString currentDomain = FBMSString.emptyString;
    private Mail currentMailToSend = null;
    private boolean parseEHLOLines = false;
    private boolean isConnectionEncrypted = false;
    private boolean startTLSAvailable = false;
    private boolean sizeAvailable = false;
    private boolean authPlainAvailable = false;
    private boolean authLoginAvailable = false;
    private boolean authCRAMMD5Available = false;
    private long maxMailSize = 0;
    /**
     * true, wenn der letzte Versuch mit einem permanenten Fehler (5xx) endete
     */
    private boolean permanentError = false;
    /**
     * true, wenn der Server die ganze Transaktion mit 5xx abgelehnt hat
     */
    private boolean transactionPermanentError = false;

    public SMTPClient() {
    }

    public static SMTPClient construct() {
        return new SMTPClient();
    }

    /**
     * true, wenn der letzte Zustellversuch mit einem permanenten Fehler (5xx) endete
     */
    public static boolean getPermanentError(SMTPClient smtpClient) {
        return smtpClient.permanentError;
    }

    /**
     * Stellt die Mail an die Empfänger einer Domain über den angegebenen MX-Server (IP, Port) zu.
     * Liefert die Empfänger, an die nicht zugestellt werden konnte (leer = Erfolg).
     */
    public static ArrayList<DeliveryData> callSendMailDirect(Mail mail, FBMSString domain,
            ArrayList<DeliveryData> recipients, FBMSString hostName, IPAddress ipAddress, int port,
            SMTPClient smtpClient, FBMSStringBuilder sb) {
        SMTPClient.init(mail, domain, sb, smtpClient);
        SMTPClient.setCurrentSMTPServer(hostName, ipAddress, port, smtpClient);

        ArrayList<DeliveryData> notDelivered = new ArrayList<DeliveryData>();
        ArrayList<DeliveryData> toSend = new ArrayList<DeliveryData>();
        SMTPClient.sortOutPermanentErrors(recipients, notDelivered, toSend);

        ArrayList<DeliveryData> delivered = SMTPClient.sendMailAndClose(toSend, ipAddress, port, false, 1, null, smtpClient);

        SMTPClient.addNotDelivered(toSend, delivered, notDelivered, smtpClient);
        return notDelivered;
    }

    /**
     * Versendet die Mail an alle nicht-lokalen Empfänger über den SMTP-Server des SMTPAccount (Relay).
     * Zugestellte Empfänger werden aus den nicht-lokalen Empfängern der Mail entfernt.
     */
    public static void callSendMailViaCertainSMTPServer(Mail mail, SMTPAccount smtpAccount, IPAddress ipAddress,
            SMTPClient smtpClient, FBMSStringBuilder sb) {
        SMTPClient.init(mail, FBMSString.emptyString, sb, smtpClient);
        try {
            SMTPClient.setCurrentSMTPServer(SMTPAccount.getSMTPServer(smtpAccount), ipAddress, SMTPAccount.getSMTPPort(smtpAccount), smtpClient);
            smtpClient.hostNameToCheck = SMTPAccount.getSMTPServer(smtpAccount);

            HashMap<FBMSString, ArrayList<DeliveryData>> nonLocalRecipients = Mail.getNonLocalRecipients(mail);
            ArrayList<DeliveryData> notDelivered = new ArrayList<DeliveryData>();
            ArrayList<DeliveryData> toSend = new ArrayList<DeliveryData>();
            for (ArrayList<DeliveryData> domainRecipients : nonLocalRecipients.values()) {
                SMTPClient.sortOutPermanentErrors(domainRecipients, notDelivered, toSend);
            }

            ArrayList<DeliveryData> delivered = SMTPClient.sendMailAndClose(toSend, ipAddress, smtpClient.currentSMTPPort,
                    SMTPAccount.getIsSMTPSPort(smtpAccount), SMTPAccount.getSMTPTLS(smtpAccount), smtpAccount, smtpClient);

            if (delivered != null && !delivered.isEmpty()) {
                // zugestellte Empfänger entfernen, leere Domains ebenso
                for (Iterator<Map.Entry<FBMSString, ArrayList<DeliveryData>>> it = nonLocalRecipients.entrySet().iterator(); it.hasNext();) {
                    ArrayList<DeliveryData> domainRecipients = it.next().getValue();
                    domainRecipients.removeAll(delivered);
                    if (domainRecipients.isEmpty()) {
                        it.remove();
                    }
                }
            }
            SMTPClient.addNotDelivered(toSend, delivered, notDelivered, smtpClient);
        } catch (Throwable ex) {
            SMTPClient.handleGeneralError(ex, smtpClient);
            SMTPClient.callCloseConnection(false, smtpClient);
        }
    }

    /**
     * "Host [IP]" und Port für die Fehlermeldungen
     */
    private static void setCurrentSMTPServer(FBMSString hostName, IPAddress ipAddress, int port, SMTPClient smtpClient) {
        smtpClient.commandSB.setLength(0);
        smtpClient.commandSB.append(hostName).append(" [").append(ipAddress.toString()).append(']');
        smtpClient.currentSMTPServer = FBMSStringBuilder.toFBMSString(smtpClient.commandSB);
        smtpClient.currentSMTPPort = port;
    }

    /**
     * permanent abgelehnte Empfänger nicht erneut versuchen: nach notDelivered, die übrigen nach toSend
     */
    private static void sortOutPermanentErrors(ArrayList<DeliveryData> recipients, ArrayList<DeliveryData> notDelivered,
            ArrayList<DeliveryData> toSend) {
        for (DeliveryData delData : recipients) {
            if (DeliveryData.getPermanentError(delData)) {
                notDelivered.add(delData);
            } else {
                toSend.add(delData);
            }
        }
    }

    /**
     * sendMail an toSend (falls nicht leer), danach Verbindung schließen; liefert die zugestellten Empfänger oder null
     */
    private static ArrayList<DeliveryData> sendMailAndClose(ArrayList<DeliveryData> toSend, IPAddress ipAddress, int port,
            boolean implicitTLS, int smtpTLS, SMTPAccount smtpAccount, SMTPClient smtpClient) {
        ArrayList<DeliveryData> delivered = null;
        if (!toSend.isEmpty()) {
            try {
                delivered = SMTPClient.sendMail(toSend, ipAddress, port, implicitTLS, smtpTLS, smtpAccount, smtpClient);
            } catch (Throwable ex) {
                SMTPClient.handleGeneralError(ex, smtpClient);
            }
            SMTPClient.callCloseConnection(false, smtpClient);
        }
        return delivered;
    }

    /**
     * die nicht zugestellten Empfänger aus toSend zu notDelivered hinzufügen, dann permanentError setzen
     */
    private static void addNotDelivered(ArrayList<DeliveryData> toSend, ArrayList<DeliveryData> delivered,
            ArrayList<DeliveryData> notDelivered, SMTPClient smtpClient) {
        for (DeliveryData delData : toSend) {
            if (delivered == null || !delivered.contains(delData)) {
                notDelivered.add(delData);
            }
        }
        SMTPClient.setPermanentError(notDelivered, smtpClient);
    }

    private static void init(Mail mail, FBMSString domain, FBMSStringBuilder sb, SMTPClient smtpClient) {
        smtpClient.currentMailToSend = mail;
        smtpClient.currentDomain = domain;
        smtpClient.generalPurposeSB = sb;
        smtpClient.hostNameToCheck = null;
        smtpClient.permanentError = false;
        smtpClient.transactionPermanentError = false;
        smtpClient.toServer = FBMSString.emptyString;
        smtpClient.fromServer = FBMSString.emptyString;
    }

    /**
     * permanent: Transaktion mit 5xx abgelehnt, oder alle nicht zugestellten Empfänger wurden mit 5xx abgelehnt
     */
    private static void setPermanentError(ArrayList<DeliveryData> notDelivered, SMTPClient smtpClient) {
        if (smtpClient.transactionPermanentError) {
            smtpClient.permanentError = true;
            return;
        }
        if (notDelivered.isEmpty()) {
            smtpClient.permanentError = false;
            return;
        }
        for (DeliveryData delData : notDelivered) {
            if (!DeliveryData.getPermanentError(delData)) {
                smtpClient.permanentError = false;
                return;
            }
        }
        smtpClient.permanentError = true;
    }

    /**
     * Eine SMTP-Transaktion: Verbindung, EHLO/HELO, STARTTLS, AUTH (nur mit smtpAccount), MAIL FROM, RCPT TO, DATA, QUIT.
     * smtpTLS: 0 = nie, 1 = wenn angeboten, 2 = immer.
     * Liefert die Empfänger, für die die Mail angenommen wurde (null/leer bei Fehler).
     */
    private static ArrayList<DeliveryData> sendMail(ArrayList<DeliveryData> recipients, IPAddress ipAddress, int port,
            boolean implicitTLS, int smtpTLS, SMTPAccount smtpAccount, SMTPClient smtpClient) throws Throwable {
        if (!SMTPClient.establishConnection(ipAddress, port, implicitTLS, smtpClient)) {
            return null;
        }
        if (!SMTPClient.conductEHLOHELO(smtpClient)) {
            return null;
        }
        if (smtpTLS != 0 && !smtpClient.isConnectionEncrypted && smtpClient.startTLSAvailable) {
            if (!SMTPClient.conductSTARTTLS(smtpClient)) {
                if (smtpTLS == 2) {
                    SMTPClient.callCloseConnection(smtpClient.socketToServer != null, smtpClient);
                    return null;
                }
                if (smtpClient.socketToServer == null) {
                    // TLS-Aushandlung gescheitert: erneut ohne Verschlüsselung verbinden
                    if (!SMTPClient.establishConnection(ipAddress, port, false, smtpClient)) {
                        return null;
                    }
                    if (!SMTPClient.conductEHLOHELO(smtpClient)) {
                        return null;
                    }
                }
            } else if (!SMTPClient.conductEHLOHELO(smtpClient)) {
                return null;
            }
        }
        if (smtpTLS == 2 && !smtpClient.isConnectionEncrypted) {
            SMTPClient.addDeliveryError(
                    "Der Server bietet keine Verschlüsselung an (STARTTLS), diese ist aber vorgeschrieben.",
                    "The server offers no encryption (STARTTLS), but encryption is required.", null, smtpClient);
            SMTPClient.callCloseConnection(true, smtpClient);
            return null;
        }
        if (smtpAccount != null && SMTPAccount.getSMTPServerNeedsAuthentication(smtpAccount)) {
            if (!SMTPClient.authenticate(smtpAccount, smtpClient)) {
                return null;
            }
        }

        int mailSize = MailContent.getSize(false, Mail.getMailContent(smtpClient.currentMailToSend));
        if (smtpClient.maxMailSize > 0 && mailSize > smtpClient.maxMailSize) {
            smtpClient.transactionPermanentError = true;
            SMTPClient.addDeliveryError(
                    "Die Mail (" + mailSize + " Bytes) ist größer als die vom Server angenommene maximale Größe von " + smtpClient.maxMailSize + " Bytes.",
                    "The mail (" + mailSize + " bytes) is bigger than the maximum size of " + smtpClient.maxMailSize + " bytes accepted by the server.",
                    null, smtpClient);
            SMTPClient.callCloseConnection(true, smtpClient);
            return null;
        }

        if (!SMTPClient.conductMAILFROM(mailSize, smtpAccount, smtpClient)) {
            return null;
        }
        ArrayList<DeliveryData> accepted = SMTPClient.transmitRecipients(recipients, smtpClient);
        if (accepted == null) {
            return null;
        }
        if (accepted.isEmpty()) {
            SMTPClient.callCloseConnection(true, smtpClient);
            return null;
        }
        if (!SMTPClient.conductDATA(smtpClient)) {
            return null;
        }
        SMTPClient.conductQUIT(smtpClient);
        return accepted;
    }

    /**
     * wandelt toServer in ein byte[] um, das CRLF enthält, und schreibt es an den Server
     */
    private static void writeCRLFLine(SMTPClient smtpClient) throws Throwable {
        byte[] buffer = FBMSString.getByteArrayWithCRLF(smtpClient.toServer);
        smtpClient.outputStreamToServer.write(buffer, 0, buffer.length);
        smtpClient.outputStreamToServer.flush();
    }

    private static void writeCRLFLine(FBMSStringBuilder sb, SMTPClient smtpClient) throws Throwable {
        smtpClient.toServer = FBMSStringBuilder.toFBMSString(sb);
        SMTPClient.writeCRLFLine(smtpClient);
    }

    /**
     * sendet toServer und liest die Antwort; false (Verbindung geschlossen) bei Zeitüberschreitung oder Fehler
     */
    private static boolean sendAndGetReply(SMTPClient smtpClient) {
        try {
            SMTPClient.writeCRLFLine(smtpClient);
            SMTPClient.getReply(smtpClient);
        } catch (Throwable ex) {
            SMTPClient.handleTimeoutOrUnexpectedError(ex, smtpClient);
            return false;
        }
        return true;
    }

    private static boolean sendAndGetReply(FBMSStringBuilder sb, SMTPClient smtpClient) {
        smtpClient.toServer = FBMSStringBuilder.toFBMSString(sb);
        return SMTPClient.sendAndGetReply(smtpClient);
    }

    /**
     * true, wenn die Antwort mit code beginnt; sonst Fehler vermerken, Verbindung schließen und false
     */
    private static boolean checkReply(String code, SMTPClient smtpClient) {
        if (smtpClient.fromServer == null) {
            SMTPClient.handleConnectionClosed(smtpClient);
            return false;
        }
        if (!SMTPClient.replyStartsWith(code, smtpClient)) {
            SMTPClient.handleErrorCodeReceived(true, smtpClient);
            SMTPClient.callCloseConnection(true, smtpClient);
            return false;
        }
        return true;
    }

    /**
     * Liest eine (auch mehrzeilige) Antwort des Servers; die Zeilen werden mit Leerzeichen verbunden.
     * null, wenn der Server die Verbindung geschlossen hat.
     */
    private static FBMSString getReply(SMTPClient smtpClient) throws Throwable {
        smtpClient.replySB.setLength(0);
        FBMSString line;
        while (true) {
            line = FBMSBufferedSocketInputStreamReader.readLine(smtpClient.generalPurposeSB, smtpClient.fbmsBSR);
            if (line == null) {
                if (smtpClient.replySB.length() == 0) {
                    smtpClient.fromServer = null;
                    return null;
                }
                break;
            }
            if (smtpClient.parseEHLOLines) {
                SMTPClient.evalEHLOLine(line, smtpClient);
            }
            if (smtpClient.replySB.length() > 0) {
                smtpClient.replySB.append(' ');
            }
            if (line.length() > 4 && line.charAt(3) == '-') {
                smtpClient.replySB.append(line.substring(0, 3)).append(' ').append(line.substring(4));
            } else {
                smtpClient.replySB.append(line);
                break;
            }
        }
        smtpClient.fromServer = FBMSStringBuilder.toFBMSString(smtpClient.replySB);
        return smtpClient.fromServer;
    }

    private static boolean replyStartsWith(String code, SMTPClient smtpClient) {
        return smtpClient.fromServer != null && FBMSString.startsWith(smtpClient.fromServer, code);
    }

    private static boolean isPermanentReply(SMTPClient smtpClient) {
        return smtpClient.fromServer != null && FBMSString.startsWith(smtpClient.fromServer, '5');
    }

    /**
     * wertet eine Zeile der EHLO-Antwort aus (SIZE, STARTTLS, AUTH)
     */
    private static void evalEHLOLine(FBMSString line, SMTPClient smtpClient) {
        if (line.length() < 5) {
            return;
        }
        FBMSString keywordToLower = FBMSString.toLowerCase(line.substring(4).trim());
        if (FBMSString.startsWith(keywordToLower, "size")) {
            smtpClient.sizeAvailable = true;
            try {
                smtpClient.maxMailSize = FBMSString.toLong(keywordToLower.substring(4).trim());
            } catch (Throwable ex) {
                smtpClient.maxMailSize = 0;
            }
        } else if (FBMSString.equals(keywordToLower, FBMSString.construct("starttls"))) {
            smtpClient.startTLSAvailable = true;
        } else if (FBMSString.startsWith(keywordToLower, "auth")) {
            smtpClient.authLoginAvailable = smtpClient.authLoginAvailable || FBMSString.contains(keywordToLower, "login");
            smtpClient.authPlainAvailable = smtpClient.authPlainAvailable || FBMSString.contains(keywordToLower, "plain");
            smtpClient.authCRAMMD5Available = smtpClient.authCRAMMD5Available || FBMSString.contains(keywordToLower, "cram-md5");
        }
    }

    private static boolean establishConnection(IPAddress ipAddress, int port, boolean encrypted, SMTPClient smtpClient) throws Throwable {
        smtpClient.isConnectionEncrypted = false;
        smtpClient.toServer = FBMSString.emptyString;
        smtpClient.fromServer = FBMSString.emptyString;
        try {
            smtpClient.socketToServer = new Socket();
            smtpClient.socketToServer.setSoTimeout(commandTimeout);
            smtpClient.socketToServer.connect(new InetSocketAddress(IPAddress.getInetAddress(ipAddress), port), connectTimeout);
        } catch (Throwable ex) {
            SMTPClient.addDeliveryError("Verbindung konnte nicht hergestellt werden.", "The connection could not have been established.", ex, smtpClient);
            SMTPClient.callCloseConnection(false, smtpClient);
            return false;
        }
        if (encrypted) {
            try {
                smtpClient.socketToServer = GeneralHelper.negotiateTLSAsClient(ApplicationData.getTLSDataClients(GeneralHelper.applicationData), smtpClient.hostNameToCheck, smtpClient.socketToServer);
                smtpClient.socketToServer.setSoTimeout(commandTimeout);
                smtpClient.isConnectionEncrypted = true;
            } catch (Throwable ex) {
                SMTPClient.addDeliveryError("Die verschlüsselte Verbindung (SSL/TLS) konnte nicht hergestellt werden.",
                        "The encrypted connection (SSL/TLS) could not have been established.", ex, smtpClient);
                SMTPClient.callCloseConnection(false, smtpClient);
                return false;
            }
        }
        smtpClient.inputStreamFromServer = smtpClient.socketToServer.getInputStream();
        smtpClient.outputStreamToServer = smtpClient.socketToServer.getOutputStream();
        smtpClient.fbmsBSR = FBMSBufferedSocketInputStreamReader.construct(smtpClient.inputStreamFromServer, smtpClient.socketToServer.getReceiveBufferSize());
        try {
            SMTPClient.getReply(smtpClient);
        } catch (Throwable ex) {
            SMTPClient.handleTimeoutOrUnexpectedError(ex, smtpClient);
            return false;
        }
        if (smtpClient.fromServer == null) {
            SMTPClient.addDeliveryError("Der Server hat die Verbindung abgelehnt.", "The server refused the connection.", null, smtpClient);
            SMTPClient.callCloseConnection(false, smtpClient);
            return false;
        }
        return SMTPClient.checkReply("220", smtpClient);
    }

    /**
     * EHLO, bei Fehler HELO; wertet die angebotenen Erweiterungen aus
     */
    private static boolean conductEHLOHELO(SMTPClient smtpClient) throws Throwable {
        SMTPClient.resetExtensions(false, smtpClient);
        FBMSString ownHostName = ApplicationData.getASCIIFullyQualifiedHostNameOfSMTPServer(GeneralHelper.applicationData);
        smtpClient.commandSB.setLength(0);
        smtpClient.commandSB.append("EHLO ").append(ownHostName);
        try {
            SMTPClient.writeCRLFLine(smtpClient.commandSB, smtpClient);
            smtpClient.parseEHLOLines = true;
            try {
                SMTPClient.getReply(smtpClient);
            } finally {
                smtpClient.parseEHLOLines = false;
            }
            if (SMTPClient.replyStartsWith("250", smtpClient)) {
                return true;
            }
            if (smtpClient.fromServer == null) {
                SMTPClient.handleConnectionClosed(smtpClient);
                return false;
            }
            // Server kennt EHLO nicht: HELO ohne Erweiterungen
            SMTPClient.resetExtensions(true, smtpClient);
            smtpClient.commandSB.setLength(0);
            smtpClient.commandSB.append("HELO ").append(ownHostName);
            SMTPClient.writeCRLFLine(smtpClient.commandSB, smtpClient);
            SMTPClient.getReply(smtpClient);
        } catch (Throwable ex) {
            SMTPClient.handleTimeoutOrUnexpectedError(ex, smtpClient);
            return false;
        }
        return SMTPClient.checkReply("250", smtpClient);
    }

    /**
     * setzt die angebotenen Erweiterungen zurück; auth: alle Anmeldeverfahren versuchen (HELO)
     */
    private static void resetExtensions(boolean auth, SMTPClient smtpClient) {
        smtpClient.startTLSAvailable = false;
        smtpClient.sizeAvailable = false;
        smtpClient.authPlainAvailable = auth;
        smtpClient.authLoginAvailable = auth;
        smtpClient.authCRAMMD5Available = auth;
        smtpClient.maxMailSize = 0;
    }

    /**
     * STARTTLS; false bei Fehler. Ist die Verbindung danach geschlossen (socketToServer == null),
     * war die TLS-Aushandlung gescheitert, sonst hat der Server STARTTLS abgelehnt.
     */
    private static boolean conductSTARTTLS(SMTPClient smtpClient) throws Throwable {
        smtpClient.toServer = FBMSString.construct("STARTTLS");
        if (!SMTPClient.sendAndGetReply(smtpClient)) {
            return false;
        }
        if (smtpClient.fromServer == null) {
            SMTPClient.handleConnectionClosed(smtpClient);
            return false;
        }
        if (!SMTPClient.replyStartsWith("220", smtpClient)) {
            SMTPClient.handleErrorCodeReceived(false, smtpClient);
            return false;
        }
        try {
            smtpClient.socketToServer = GeneralHelper.negotiateTLSAsClient(ApplicationData.getTLSDataClients(GeneralHelper.applicationData), smtpClient.hostNameToCheck, smtpClient.socketToServer);
            smtpClient.socketToServer.setSoTimeout(commandTimeout);
            smtpClient.inputStreamFromServer = smtpClient.socketToServer.getInputStream();
            smtpClient.outputStreamToServer = smtpClient.socketToServer.getOutputStream();
            FBMSBufferedSocketInputStreamReader.setInputStream(smtpClient.inputStreamFromServer, smtpClient.fbmsBSR);
            FBMSBufferedSocketInputStreamReader.resetBuffer(smtpClient.fbmsBSR);
            smtpClient.isConnectionEncrypted = true;
        } catch (Throwable ex) {
            SMTPClient.addDeliveryError("Die Verschlüsselung mit STARTTLS konnte nicht hergestellt werden.",
                    "Establishing encryption via STARTTLS failed.", ex, smtpClient);
            SMTPClient.callCloseConnection(false, smtpClient);
            return false;
        }
        return true;
    }

    /**
     * Authentifizierung am Relay-Server: CRAM-MD5, sonst LOGIN, sonst PLAIN
     */
    private static boolean authenticate(SMTPAccount smtpAccount, SMTPClient smtpClient) throws Throwable {
        Boolean result = null;
        boolean secure = smtpClient.isConnectionEncrypted;
        if (smtpClient.authCRAMMD5Available) {
            result = SMTPClient.conductAUTH(cramMD5AuthMethod, smtpAccount, smtpClient);
            if (result == null) {
                return false;
            }
            if (result) {
                return true;
            }
        }
        if (!secure && SMTPAccount.getNoInsecurePWTransmission(smtpAccount)) {
            SMTPClient.addDeliveryError(
                    "Die Verbindung ist nicht verschlüsselt und der Server bietet kein sicheres Anmeldeverfahren (CRAM-MD5) an.",
                    "The connection is not encrypted and the server offers no secure authentication method (CRAM-MD5).", null, smtpClient);
            SMTPClient.callCloseConnection(true, smtpClient);
            return false;
        }
        if (smtpClient.authLoginAvailable) {
            result = SMTPClient.conductAUTH(loginAuthMethod, smtpAccount, smtpClient);
            if (result == null) {
                return false;
            }
            if (result) {
                return true;
            }
        }
        if (smtpClient.authPlainAvailable) {
            result = SMTPClient.conductAUTH(plainAuthMethod, smtpAccount, smtpClient);
            if (result == null) {
                return false;
            }
            if (result) {
                return true;
            }
        }
        if (result == null) {
            SMTPClient.addDeliveryError("Der Server bietet kein bekanntes Anmeldeverfahren an.",
                    "The server offers no known authentication method.", null, smtpClient);
        } else if (SMTPClient.isPermanentReply(smtpClient)) {
            smtpClient.transactionPermanentError = true; // Anmeldung abgelehnt (z.B. 535)
        }
        SMTPClient.callCloseConnection(true, smtpClient);
        return false;
    }

    /**
     * true = angemeldet, false = abgelehnt, null = Verbindung unterbrochen (bereits geschlossen)
     */
    private static Boolean conductAUTH(int authMethod, SMTPAccount smtpAccount, SMTPClient smtpClient) throws Throwable {
        FBMSString user = SMTPAccount.getSMTPUser(smtpAccount);
        FBMSString pw = GeneralHelper.getText(SMTPAccount.getSMTPPW(smtpAccount));
        try {
            if (authMethod == cramMD5AuthMethod) {
                smtpClient.toServer = FBMSString.construct("AUTH CRAM-MD5");
                SMTPClient.writeCRLFLine(smtpClient);
                SMTPClient.getReply(smtpClient);
                if (smtpClient.fromServer == null) {
                    SMTPClient.handleConnectionClosed(smtpClient);
                    return null;
                }
                if (!SMTPClient.replyStartsWith("334", smtpClient)) {
                    SMTPClient.handleErrorCodeReceived(false, smtpClient);
                    return Boolean.FALSE;
                }
                FBMSString digest = GeneralHelper.getKMH(pw, GeneralHelper.getCurrentKeywordDecoded(smtpClient.fromServer), smtpClient.commandSB);
                smtpClient.commandSB.setLength(0);
                smtpClient.commandSB.append(user).append(' ').append(digest);
                smtpClient.toServer = SMTPClient.encodeBase64(smtpClient.commandSB.toString());
                SMTPClient.writeCRLFLine(smtpClient);
            } else if (authMethod == loginAuthMethod) {
                smtpClient.toServer = FBMSString.construct("AUTH LOGIN");
                SMTPClient.writeCRLFLine(smtpClient);
                SMTPClient.getReply(smtpClient);
                for (int i = 0; i < 2 && SMTPClient.replyStartsWith("334", smtpClient); i++) {
                    FBMSString keywordToLower = FBMSString.toLowerCase(GeneralHelper.getCurrentKeywordDecoded(smtpClient.fromServer));
                    if (FBMSString.startsWith(keywordToLower, "password")) {
                        smtpClient.toServer = SMTPClient.encodeBase64(pw.toString());
                    } else {
                        smtpClient.toServer = SMTPClient.encodeBase64(user.toString());
                    }
                    SMTPClient.writeCRLFLine(smtpClient);
                    SMTPClient.getReply(smtpClient);
                }
            } else {
                smtpClient.commandSB.setLength(0);
                smtpClient.commandSB.append('\u0000').append(user).append('\u0000').append(pw);
                smtpClient.toServer = FBMSString.construct("AUTH PLAIN " + SMTPClient.encodeBase64(smtpClient.commandSB.toString()));
                SMTPClient.writeCRLFLine(smtpClient);
            }
            if (authMethod != loginAuthMethod) {
                SMTPClient.getReply(smtpClient);
            }
        } catch (Throwable ex) {
            SMTPClient.handleTimeoutOrUnexpectedError(ex, smtpClient);
            return null;
        }
        if (smtpClient.fromServer == null) {
            SMTPClient.handleConnectionClosed(smtpClient);
            return null;
        }
        if (SMTPClient.replyStartsWith("235", smtpClient)) {
            return Boolean.TRUE;
        }
        if (SMTPClient.replyStartsWith("334", smtpClient)) {
            // unbekannte Aufforderung: Anmeldung abbrechen
            smtpClient.toServer = FBMSString.construct("*");
            if (!SMTPClient.sendAndGetReply(smtpClient)) {
                return null;
            }
        }
        SMTPClient.handleErrorCodeReceived(false, smtpClient);
        return Boolean.FALSE;
    }

    private static FBMSString encodeBase64(String s) {
        return FBMSString.construct(Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * MAIL FROM mit SIZE, wenn angeboten; Absender des Relay-Kontos, wenn gesetzt
     */
    private static boolean conductMAILFROM(int mailSize, SMTPAccount smtpAccount, SMTPClient smtpClient) throws Throwable {
        MailAddress senderAddress = Mail.getSenderAddress(smtpClient.currentMailToSend);
        if (smtpAccount != null) {
            MailAddress specificSenderAddress = SMTPAccount.getSenderMailAddress(smtpAccount);
            if (specificSenderAddress != null && specificSenderAddress != MailAddress.emptyMailAddress
                    && !MailAddress.isRawAddressEmpty(specificSenderAddress) && !MailAddress.isRawAddressEmpty(senderAddress)) {
                senderAddress = specificSenderAddress;
            }
        }
        smtpClient.commandSB.setLength(0);
        smtpClient.commandSB.append("MAIL FROM:<");
        if (senderAddress != null && senderAddress != MailAddress.emptyMailAddress) {
            smtpClient.commandSB.append(MailAddress.getAsciiAddress(senderAddress));
        }
        smtpClient.commandSB.append('>');
        if (smtpClient.sizeAvailable) {
            smtpClient.commandSB.append(" SIZE=").append(mailSize);
        }
        return SMTPClient.sendAndGetReply(smtpClient.commandSB, smtpClient) && SMTPClient.checkReply("250", smtpClient);
    }

    /**
     * RCPT TO je Empfänger; 5xx markiert den Empfänger als permanent fehlgeschlagen.
     * Liefert die angenommenen Empfänger, null bei Verbindungsfehler.
     */
    private static ArrayList<DeliveryData> transmitRecipients(ArrayList<DeliveryData> recipients, SMTPClient smtpClient) throws Throwable {
        ArrayList<DeliveryData> accepted = new ArrayList<DeliveryData>();
        for (DeliveryData delData : recipients) {
            smtpClient.commandSB.setLength(0);
            smtpClient.commandSB.append("RCPT TO:<").append(MailAddress.getAsciiAddress(DeliveryData.getRecipientAddress(delData))).append('>');
            if (!SMTPClient.sendAndGetReply(smtpClient.commandSB, smtpClient)) {
                return null;
            }
            if (smtpClient.fromServer == null) {
                SMTPClient.handleConnectionClosed(smtpClient);
                return null;
            }
            if (SMTPClient.replyStartsWith("250", smtpClient) || SMTPClient.replyStartsWith("251", smtpClient)) {
                accepted.add(delData);
            } else {
                if (SMTPClient.isPermanentReply(smtpClient)) {
                    DeliveryData.setPermanentError(true, delData);
                }
                SMTPClient.handleRecipientNotAccepted(delData, smtpClient);
            }
        }
        return accepted;
    }

    /**
     * DATA: die gespeicherte Mail (ohne eigene Return-Path-Zeile) wird gesendet. Die Mail liegt bereits in der
     * Übertragungsform vor (wie per SMTP empfangen: Punkte am Zeilenanfang verdoppelt), daher nur noch CRLF.CRLF.
     */
    private static boolean conductDATA(SMTPClient smtpClient) throws Throwable {
        smtpClient.toServer = FBMSString.construct("DATA");
        try {
            smtpClient.socketToServer.setSoTimeout(dataInitiationTimeout);
            SMTPClient.writeCRLFLine(smtpClient);
            SMTPClient.getReply(smtpClient);
        } catch (Throwable ex) {
            SMTPClient.handleTimeoutOrUnexpectedError(ex, smtpClient);
            return false;
        }
        if (!SMTPClient.checkReply("354", smtpClient)) {
            return false;
        }
        smtpClient.toServer = FBMSString.construct("<mail>");
        try {
            smtpClient.socketToServer.setSoTimeout(dataBlockTimeout);
            MailContent.writeToWithoutReturnPath(smtpClient.outputStreamToServer, Mail.getMailContent(smtpClient.currentMailToSend));
            smtpClient.outputStreamToServer.write(GeneralHelper.crLFdotCRLF, 0, GeneralHelper.crLFdotCRLF.length);
            smtpClient.outputStreamToServer.flush();
            smtpClient.socketToServer.setSoTimeout(dataTerminationTimeout);
            SMTPClient.getReply(smtpClient);
        } catch (Throwable ex) {
            SMTPClient.handleTimeoutOrUnexpectedError(ex, smtpClient);
            return false;
        }
        return SMTPClient.checkReply("250", smtpClient);
    }

    /**
     * QUIT nach erfolgreichem Versand; Fehler hier ändern nichts mehr am Ergebnis
     */
    private static void conductQUIT(SMTPClient smtpClient) {
        smtpClient.toServer = FBMSString.construct("QUIT");
        try {
            smtpClient.socketToServer.setSoTimeout(commandTimeout);
            SMTPClient.writeCRLFLine(smtpClient);
            SMTPClient.getReply(smtpClient);
        } catch (Throwable ex) {
        }
        SMTPClient.callCloseConnection(false, smtpClient);
    }

    /**
     * fügt der Mail einen zweisprachigen Zustellfehler hinzu (wie MailSender)
     */
    private static void addDeliveryError(String textDE, String textEN, Object detail, SMTPClient smtpClient) {
        FBMSStringBuilder sb = smtpClient.errorSB;
        sb.setLength(0);
        GeneralHelper.appendMailServiceStandardDateTimeString(System.currentTimeMillis(), sb);
        final int dateTimeLength = sb.length();
        sb.append(" [DE]: SMTP-Server \"").append(smtpClient.currentSMTPServer).append("\" (Port ").append(smtpClient.currentSMTPPort).append("): ").append(textDE);
        if (detail != null) {
            sb.append(' ').append(detail.toString());
        }
        Mail.addDeliveryError(FBMSStringBuilder.toFBMSString(sb), smtpClient.currentDomain, smtpClient.currentMailToSend);
        sb.setLength(dateTimeLength);
        sb.append(" [EN]: SMTP server \"").append(smtpClient.currentSMTPServer).append("\" (port ").append(smtpClient.currentSMTPPort).append("): ").append(textEN);
        if (detail != null) {
            sb.append(' ').append(detail.toString());
        }
        Mail.addDeliveryError(FBMSStringBuilder.toFBMSString(sb), smtpClient.currentDomain, smtpClient.currentMailToSend);
    }

    /**
     * Fehlercode vom Server; bei 5xx und transactionError ist die ganze Transaktion permanent gescheitert
     */
    private static void handleErrorCodeReceived(boolean transactionError, SMTPClient smtpClient) {
        if (transactionError && SMTPClient.isPermanentReply(smtpClient)) {
            smtpClient.transactionPermanentError = true;
        }
        SMTPClient.addDeliveryError("Der Befehl \"" + SMTPClient.getCommandForMessage(smtpClient) + "\" wurde mit einem Fehler beantwortet:",
                "The command \"" + SMTPClient.getCommandForMessage(smtpClient) + "\" was answered with an error:", smtpClient.fromServer, smtpClient);
    }

    private static void handleRecipientNotAccepted(DeliveryData delData, SMTPClient smtpClient) {
        FBMSString recipient = MailAddress.getUmlautAddress(DeliveryData.getRecipientAddress(delData));
        SMTPClient.addDeliveryError("Der Empfänger \"" + recipient + "\" wurde abgelehnt:",
                "The recipient \"" + recipient + "\" was rejected:", smtpClient.fromServer, smtpClient);
    }

    /**
     * vermerkt die vom Server geschlossene Verbindung und schließt sie (ohne QUIT)
     */
    private static void handleConnectionClosed(SMTPClient smtpClient) {
        SMTPClient.addDeliveryError("Der Server hat die Verbindung nach dem Befehl \"" + SMTPClient.getCommandForMessage(smtpClient) + "\" unerwartet geschlossen.",
                "The server closed the connection unexpectedly after the command \"" + SMTPClient.getCommandForMessage(smtpClient) + "\".", null, smtpClient);
        SMTPClient.callCloseConnection(false, smtpClient);
    }

    /**
     * vermerkt Zeitüberschreitung oder Fehler beim Befehl und schließt die Verbindung (ohne QUIT)
     */
    private static void handleTimeoutOrUnexpectedError(Throwable ex, SMTPClient smtpClient) {
        if (ex instanceof java.net.SocketTimeoutException) {
            SMTPClient.addDeliveryError("Zeitüberschreitung beim Befehl \"" + SMTPClient.getCommandForMessage(smtpClient) + "\".",
                    "Timeout on command \"" + SMTPClient.getCommandForMessage(smtpClient) + "\".", null, smtpClient);
        } else {
            SMTPClient.addDeliveryError("Unerwarteter Fehler beim Befehl \"" + SMTPClient.getCommandForMessage(smtpClient) + "\":",
                    "Unexpected error on command \"" + SMTPClient.getCommandForMessage(smtpClient) + "\":", ex, smtpClient);
        }
        SMTPClient.callCloseConnection(false, smtpClient);
    }

    private static void handleGeneralError(Throwable ex, SMTPClient smtpClient) {
        SMTPClient.addDeliveryError("Allgemeiner Fehler beim Versand:", "General error on sending:", ex, smtpClient);
    }

    /**
     * der zuletzt gesendete Befehl für Fehlermeldungen, ohne Anmeldedaten
     */
    private static String getCommandForMessage(SMTPClient smtpClient) {
        if (smtpClient.toServer == null || smtpClient.toServer.isEmpty()) {
            return "<connect>";
        }
        if (FBMSString.startsWithIgnoreCase(smtpClient.toServer, "AUTH") || !FBMSString.startsWith(smtpClient.toServer, "MAIL")
                && !FBMSString.startsWith(smtpClient.toServer, "RCPT") && !FBMSString.startsWith(smtpClient.toServer, "EHLO")
                && !FBMSString.startsWith(smtpClient.toServer, "HELO") && !FBMSString.startsWith(smtpClient.toServer, "DATA")
                && !FBMSString.startsWith(smtpClient.toServer, "QUIT") && !FBMSString.startsWith(smtpClient.toServer, "STARTTLS")
                && !FBMSString.startsWith(smtpClient.toServer, "<mail>")) {
            return "AUTH";
        }
        return smtpClient.toServer.toString();
    }

    private static void callCloseConnection(boolean sendQuit, SMTPClient smtpClient) {
        if (smtpClient.socketToServer == null) {
            return;
        }
        SMTPClient.closeConnection(sendQuit, smtpClient);
    }

    private static void handleQUIT(SMTPClient smtpClient) {
        try {
            smtpClient.toServer = FBMSString.construct("QUIT");
            SMTPClient.writeCRLFLine(smtpClient);
        } catch (Throwable e) {
        }
        try {
            smtpClient.socketToServer.setSoTimeout(500);
            FBMSBufferedSocketInputStreamReader.readLine(smtpClient.generalPurposeSB, smtpClient.fbmsBSR);
        } catch (Throwable e) {
        }
    }

    private static void closeConnection(boolean sendQuit, SMTPClient smtpClient) {
        if (sendQuit) {
            SMTPClient.handleQUIT(smtpClient);
        }
        try {
            smtpClient.inputStreamFromServer.close();
        } catch (Throwable e) {
        }
        try {
            smtpClient.outputStreamToServer.close();
        } catch (Throwable e) {
        }
        try {
            smtpClient.socketToServer.close();
        } catch (Throwable e) {
        }
        smtpClient.socketToServer = null;
    }
}
