/*
 * Fetches the mail of one POP3 account into the local store of its mail service account and then
 * tells that account's open sessions about the new mails. callGetMailsAndFilter resolves the
 * server name and tries its addresses one by one. For each address, getMailsAndFilter checks the
 * storage quota and connects, using implicit TLS or later STLS as the account asks. It then reads
 * CAPA, authenticates by CRAM-MD5, APOP or USER/PASS, lists the mails, and retrieves, classifies,
 * stores and deletes them one at a time before QUIT. All steps share per-instance state: the
 * socket and its streams, the buffered reader, the last command in toServer, the last reply line
 * in fromServer, the scratch builder generalPurposeSB, and popServerErrorMessage, which stays
 * empty on success and otherwise receives a bilingual text starting with -ERR, set by a handle
 * method that also writes a log entry. Stored mails are collected in two lists that notify turns
 * into one SOAP notification.
 */
package mailservice;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

/**
 * POP3-Client-Klasse, speziell zugeschnitten auf den Mailabruf
 */
public class POP3Client {

    /**
     * Scratch builder shared by many methods and passed into helpers; every use starts with
     * setLength(0), so nothing in it survives from one step to the next. It is the builder handed
     * to callGetMailsAndFilter and is null before that call.
     */
    private FBMSStringBuilder generalPurposeSB = null;
    /**
     * Current connection; it is replaced by the TLS socket after negotiation and set to null by
     * closeConnection, which is what callCloseConnection checks to skip a second close.
     */
    private Socket socketToServer = null;
    private OutputStream outputStreamToServer = null;
    private InputStream inputStreamFromServer = null;
    /**
     * Line reader over inputStreamFromServer; after STLS it keeps its buffer but is switched to
     * the TLS stream through setInputStream.
     */
    private FBMSBufferedSocketInputStreamReader fbmsBSR = null;
    /**
     * Empty means the last run had no error; getMailsAndFilter clears it for each address tried,
     * and callGetMailsAndFilter uses its emptiness to decide whether to try the next address.
     */
    private FBMSString popServerErrorMessage = FBMSString.emptyString;
    /**
     * True only after a TLS negotiation succeeded on the current socket; authenticate uses it to
     * allow a clear-text password, and getMailsAndFilter uses it to enforce the account's TLS
     * setting.
     */
    private boolean isConnectionEncrypted = false;
    /**
     * Both capability flags are set by evalCapa from the CAPA reply and reset before each CAPA, so
     * after STLS they reflect what the server announced on the encrypted channel.
     */
    private boolean saslCramMD5Available = false;
    private boolean stlsAvailable = false;
    /**
     * Last command sent; writeCRLFLine sends exactly this value, and the timeout and error
     * handlers quote it to name the command that failed.
     */
    private FBMSString toServer = FBMSString.emptyString;
    private FBMSString fromServer = FBMSString.emptyString;
    /**
     * Greeting line, kept for APOP, which takes its timestamp from the greeting's last
     * space-separated word.
     */
    private FBMSString serverHello = FBMSString.emptyString;
    /**
     * Display form "host [address]" built in getMailsAndFilter for messages and log entries;
     * handleNotResolvable quotes the bare host name because this field is not built yet at that
     * point.
     */
    private FBMSString pop3Server = FBMSString.emptyString;
    /**
     * Default only; it is overwritten from the account in getMailsAndFilter before any connection
     * is made.
     */
    private int pop3Port = 110;
    private POP3Account pop3Account = null;
    /**
     * FolderMailInfo entries of mails stored in each target folder; an entry is added only when
     * the folder object exists, and the lists are read by notify and the getters.
     */
    private ArrayList<FolderMailInfo> newMailsInInboxFolder = new ArrayList<>();
    private ArrayList<FolderMailInfo> newMailsInSpamFolder = new ArrayList<>();
    /**
     * Largest size reported by LIST, used to size the retrieval buffer so that one allocation is
     * meant to hold every mail of the run.
     */
    private int biggestMailSize = 0;

    /**
     * Creates a client bound to the account; the remaining state is set up later by
     * callGetMailsAndFilter.
     */
    public static POP3Client construct(POP3Account pop3Acc) {
        POP3Client pop3Client = new POP3Client();
        pop3Client.pop3Account = pop3Acc;
        return pop3Client;
    }

    /**
     * Runs one fetch on the calling thread while the global POP3 thread counter is raised, and
     * notifies sessions only when at least one mail was stored. A fresh builder is passed in, so
     * this run does not share scratch space with other runs.
     */
    public static void callGetMailsAndFilterOwnThread(POP3Client pop3Client) {
        GeneralHelper.increaseNumberOfPOP3ClientThreads();
        if (POP3Client.callGetMailsAndFilter(pop3Client.pop3Account, pop3Client, FBMSStringBuilder.construct()) > 0) {
            POP3Client.notify(pop3Client);
        }
        GeneralHelper.decreaseNumberOfPOP3ClientThreads();
    }

    /**
     * nachdem POP3-Abruf abgeschlossen ist
     */
    private static void notify(POP3Client pop3Client) {
        // Sends nothing when the mail service account has no current session. Otherwise one
        // incomingMailsNotification element is appended per folder that received mails, holding
        // the folder ID, the used storage, the mail, unread and byte counts, and one incomingMail
        // element per stored mail. For example, two new inbox mails and no spam give one
        // notification with two incomingMail children. The finished envelope is UTF-8 encoded and
        // deflated before it goes to all sessions.
        MailServiceAccount mailServiceAccount = POP3Account.getMailServiceAccount(pop3Client.pop3Account);
        if (MailServiceAccount.getNumberOfCurrentSessions(mailServiceAccount) == 0) {
            return;
        }
        FolderMailInfo fMailInfo;
        Folder folder;
        FBMSStringBuilder sb = FBMSStringBuilder.construct();
        sb.append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><notifyResponse xmlns=\"http://FB-MailService/notify\">");
        if (!pop3Client.newMailsInInboxFolder.isEmpty()) {
            folder = MailServiceAccount.getInboxFolder(mailServiceAccount);
            sb.append("<incomingMailsNotification xmlns=\"\"><folderID xmlns=\"\">").append(Folder.getFolderID(folder)).append("</folderID><usedStorageInByte xmlns=\"\">").append(MailServiceAccount.getUsedStorageInByte(mailServiceAccount)).append("</usedStorageInByte><numberOfMails xmlns=\"\">").append(Folder.getNumberOfMails(folder)).append("</numberOfMails><numberOfUnreadMails xmlns=\"\">").append(Folder.getNumberOfUnreadMails(folder)).append("</numberOfUnreadMails><numberOfBytes xmlns=\"\">").append(Folder.getNumberOfBytes(folder)).append("</numberOfBytes>");
            for (Iterator<FolderMailInfo> it = pop3Client.newMailsInInboxFolder.iterator(); it.hasNext();) {
                fMailInfo = it.next();
                sb.append("<incomingMail xmlns=\"\">");
                FolderMailInfo.appendFieldsSerialized(sb, fMailInfo);
                sb.append("</incomingMail>");
            }
            sb.append("</incomingMailsNotification>");
        }
        // Same structure as the inbox block, filled from the spam folder and its list.
        if (!pop3Client.newMailsInSpamFolder.isEmpty()) {
            folder = MailServiceAccount.getSpamFolder(mailServiceAccount);
            sb.append("<incomingMailsNotification xmlns=\"\"><folderID xmlns=\"\">").append(Folder.getFolderID(folder)).append("</folderID><usedStorageInByte xmlns=\"\">").append(MailServiceAccount.getUsedStorageInByte(mailServiceAccount)).append("</usedStorageInByte><numberOfMails xmlns=\"\">").append(Folder.getNumberOfMails(folder)).append("</numberOfMails><numberOfUnreadMails xmlns=\"\">").append(Folder.getNumberOfUnreadMails(folder)).append("</numberOfUnreadMails><numberOfBytes xmlns=\"\">").append(Folder.getNumberOfBytes(folder)).append("</numberOfBytes>");
            for (Iterator<FolderMailInfo> it = pop3Client.newMailsInSpamFolder.iterator(); it.hasNext();) {
                fMailInfo = it.next();
                sb.append("<incomingMail xmlns=\"\">");
                FolderMailInfo.appendFieldsSerialized(sb, fMailInfo);
                sb.append("</incomingMail>");
            }
            sb.append("</incomingMailsNotification>");
        }
        sb.append("</notifyResponse></s:Body></s:Envelope>");
        MailServiceAccount.notifyAllSessions(mailServiceAccount, FBMSStringBuilder.getBufferUTF8Deflated(sb));
    }

    /**
     * Both getters return the lists held by the client, not copies, so callers work on the same
     * objects the run filled.
     */
    public static ArrayList<FolderMailInfo> getNewMailsInInboxFolder(POP3Client pop3Client) {
        return pop3Client.newMailsInInboxFolder;
    }

    public static ArrayList<FolderMailInfo> getNewMailsInSpamFolder(POP3Client pop3Client) {
        return pop3Client.newMailsInSpamFolder;
    }

    /**
     * Sizes of the two lists above.
     */
    public static int getNumberOfNewMailsInInboxFolder(POP3Client pop3Client) {
        return pop3Client.newMailsInInboxFolder.size();
    }

    public static int getNumberOfNewMailsInSpamFolder(POP3Client pop3Client) {
        return pop3Client.newMailsInSpamFolder.size();
    }

    /**
     * wandelt toServer in ein byte[] um, das CRLF enthält, und schreibt es an den Server
     */
    public static void writeCRLFLine(POP3Client pop3Client) throws Throwable {
        // Callers must set toServer first, because that field, not an argument, is what gets sent;
        // keeping the command there also lets the error handlers quote it.
        byte[] buffer = FBMSString.getByteArrayWithCRLF(pop3Client.toServer);
        pop3Client.outputStreamToServer.write(buffer, 0, buffer.length);
    }

    /**
     * Wenn capa vorhanden, wird gecheckt ob die Befehle STLS und AUTH
     * cram-md5|sasl cram-md5 implementiert sind
     */
    private static void evalCapa(POP3Client pop3Client) throws Throwable {
        // Resets both flags and reads the CAPA reply in lower case until a line equal to
        // FBMSString.dot or one starting with FBMSString.minus, so an -ERR reply leaves both flags
        // false. Lines starting with FBMSString.plus, such as the status line, are skipped. A line
        // equal to FBMSString.stls enables STLS. A line starting with FBMSString.sasl or
        // FBMSString.auth that contains FBMSString.cram_hyphen_md5 enables CRAM-MD5. A read
        // failure is reported through handleTimeoutOrUnexpectedError and ends the loop.
        pop3Client.stlsAvailable = false;
        pop3Client.saslCramMD5Available = false;
        pop3Client.toServer = FBMSString.CAPA;
        POP3Client.writeCRLFLine(pop3Client);
        while (true) {
            FBMSString fromServerToLower;
            try {
                pop3Client.fromServer = FBMSBufferedSocketInputStreamReader.readLine(pop3Client.generalPurposeSB, pop3Client.fbmsBSR);
                // A null line from readLine fails at toLowerCase inside this try, and
                // handleTimeoutOrUnexpectedError reports it as the server closing the connection.
                fromServerToLower = pop3Client.fromServer.toLowerCase();
            } catch (Throwable ex) {
                POP3Client.handleTimeoutOrUnexpectedError(pop3Client, ex);
                break;
            }
            if (FBMSString.equals(fromServerToLower, FBMSString.dot) || FBMSString.startsWith(fromServerToLower, FBMSString.minus)) {
                break;
            } else if (FBMSString.startsWith(fromServerToLower, FBMSString.plus)) {
                continue;
            } else if (!pop3Client.stlsAvailable && FBMSString.equals(fromServerToLower, FBMSString.stls)) {
                pop3Client.stlsAvailable = true;
            } else if (!pop3Client.saslCramMD5Available && (FBMSString.startsWith(fromServerToLower, FBMSString.sasl) || FBMSString.startsWith(fromServerToLower, FBMSString.auth)) && FBMSString.contains(fromServerToLower, FBMSString.cram_hyphen_md5)) {
                pop3Client.saslCramMD5Available = true;
            }
        }
    }

    /**
     * Keeps the server's rejection line as the error message. The log entry includes the user name
     * and the reply but not the command sent, so it holds no password line.
     */
    private static void handleERRReceivedDuringAuthentication(POP3Client pop3Client) {
        pop3Client.popServerErrorMessage = pop3Client.fromServer;
        GeneralHelper.addLogEntry(null, 444, new Object[]{POP3Account.getMailServiceAccount(pop3Client.pop3Account), pop3Client.pop3Server, pop3Client.pop3Port, POP3Account.getPOP3User(pop3Client.pop3Account), pop3Client.fromServer});
    }

    /**
     * Used when the greeting itself is negative; no command is logged because none has been sent
     * yet.
     */
    private static void handleERRReceivedOnFirstResponse(POP3Client pop3Client) {
        pop3Client.popServerErrorMessage = pop3Client.fromServer;
        GeneralHelper.addLogEntry(null, 424, new Object[]{POP3Account.getMailServiceAccount(pop3Client.pop3Account), pop3Client.pop3Server, pop3Client.pop3Port, pop3Client.fromServer});
    }

    /**
     * Logs both the command in toServer and the reply, so callers must leave the failed command in
     * toServer until this runs.
     */
    private static void handleERRReceived(POP3Client pop3Client) {
        pop3Client.popServerErrorMessage = pop3Client.fromServer;
        GeneralHelper.addLogEntry(null, 425, new Object[]{POP3Account.getMailServiceAccount(pop3Client.pop3Account), pop3Client.pop3Server, pop3Client.pop3Port, pop3Client.toServer, pop3Client.fromServer});
    }

    /**
     * Failure of implicit TLS right after connecting; the message embeds the exception text.
     */
    private static void handleErrorOnEstablishingEncryption(POP3Client pop3Client, Throwable ex) {
        GeneralHelper.addLogEntry(null, 423, new Object[]{POP3Account.getMailServiceAccount(pop3Client.pop3Account), pop3Client.pop3Server, pop3Client.pop3Port, ex.toString()});
        pop3Client.generalPurposeSB.setLength(0);
        pop3Client.generalPurposeSB.append("-ERR Herstellung einer verschluesselten Verbindung mit POP3-Server \"").append(pop3Client.pop3Server).append("\" an Port ").append(pop3Client.pop3Port).append(" schlug fehl: / Establishing an encrypted connection to POP3 Server \"").append(pop3Client.pop3Server).append("\" at port ").append(pop3Client.pop3Port).append(" failed: ").append(ex.toString());
        pop3Client.popServerErrorMessage = FBMSStringBuilder.toFBMSString(pop3Client.generalPurposeSB);
    }

    /**
     * Same as above for a failure during or after the STLS handshake.
     */
    private static void handleErrorOnEstablishingEncryptionUsingSTLS(POP3Client pop3Client, Throwable ex) {
        GeneralHelper.addLogEntry(null, 426, new Object[]{POP3Account.getMailServiceAccount(pop3Client.pop3Account), pop3Client.pop3Server, pop3Client.pop3Port, ex.toString()});
        pop3Client.generalPurposeSB.setLength(0);
        pop3Client.generalPurposeSB.append("-ERR Herstellung einer verschluesselten Verbindung mit POP3-Server \"").append(pop3Client.pop3Server).append("\" an Port ").append(pop3Client.pop3Port).append(" \u00fcber den STLS-Befehl schlug fehl: / Establishing an encrypted connection to POP3 Server \"").append(pop3Client.pop3Server).append("\" at port ").append(pop3Client.pop3Port).append(" using the STLS command failed: ").append(ex.toString());
        pop3Client.popServerErrorMessage = FBMSStringBuilder.toFBMSString(pop3Client.generalPurposeSB);
    }

    private static void handleExceededTimeoutOrUnexpectedErrorDuringAuthentication(POP3Client pop3Client, Throwable ex) throws Throwable {
        // Converts the socket timeout from milliseconds to whole minutes by integer division:
        // 120000 ms gives 2 and 90000 ms gives 1, so a timeout under a minute is reported as 0
        // minutes. A SocketTimeoutException yields the timeout text and anything else yields the
        // exception text; both texts name the authentication phase.
        Integer socketTimeout = pop3Client.socketToServer.getSoTimeout() / 60000;
        if (ex instanceof SocketTimeoutException) {
            GeneralHelper.addLogEntry(null, 89, new Object[]{POP3Account.getMailServiceAccount(pop3Client.pop3Account), pop3Client.pop3Server, pop3Client.pop3Port, socketTimeout});
            pop3Client.generalPurposeSB.setLength(0);
            pop3Client.generalPurposeSB.append("-ERR POP3-Server \"").append(pop3Client.pop3Server).append("\" an Port ").append(pop3Client.pop3Port).append(" hat w\u00e4hrend des Authentifizierungsvorgangs das Zeitlimit von ").append(socketTimeout.intValue()).append(" Minute(n) \u00fcberschritten. / POP3 server \"").append(pop3Client.pop3Server).append("\" at port ").append(pop3Client.pop3Port).append(" has exceeded the timeout limit of ").append(socketTimeout.intValue()).append(" minute(s) during authentication process.");
            pop3Client.popServerErrorMessage = FBMSStringBuilder.toFBMSString(pop3Client.generalPurposeSB);
        } else {
            GeneralHelper.addLogEntry(null, 592, new Object[]{POP3Account.getMailServiceAccount(pop3Client.pop3Account), pop3Client.pop3Server, pop3Client.pop3Port, ex.toString()});
            pop3Client.generalPurposeSB.setLength(0);
            pop3Client.generalPurposeSB.append("-ERR Beim Mailabruf von POP3-Server \"").append(pop3Client.pop3Server).append("\" an Port ").append(pop3Client.pop3Port).append(" ist w\u00e4hrend des Authentifizierungsvorgangs folgender unerwarteter Fehler aufgetreten: / On retrieving mails from POP3 server \"").append(pop3Client.pop3Server).append("\" at port ").append(pop3Client.pop3Port).append(" following unexpected error occurred during authentication process: ").append(ex.toString());
            pop3Client.popServerErrorMessage = FBMSStringBuilder.toFBMSString(pop3Client.generalPurposeSB);
        }
    }

    /**
     * Classifies a failure of socket creation or connect: a ConnectException is reported as a
     * refused connection, a timeout with the configured minutes, and anything else with its text.
     */
    private static void handleErrorOnEstablishingConnection(POP3Client pop3Client, Throwable ex) throws Throwable {
        if (ex instanceof ConnectException) {
            GeneralHelper.addLogEntry(null, 529, new Object[]{POP3Account.getMailServiceAccount(pop3Client.pop3Account), pop3Client.pop3Server, pop3Client.pop3Port});
            pop3Client.generalPurposeSB.setLength(0);
            pop3Client.generalPurposeSB.append("-ERR POP3-Server \"").append(pop3Client.pop3Server).append("\" an Port ").append(pop3Client.pop3Port).append(" hat die Verbindung verweigert. / POP3 server \"").append(pop3Client.pop3Server).append("\" at port ").append(pop3Client.pop3Port).append(" refused the connection.");
            pop3Client.popServerErrorMessage = FBMSStringBuilder.toFBMSString(pop3Client.generalPurposeSB);
        } else if (ex instanceof SocketTimeoutException) {
            // Falls back to 1 minute for the message only when no socket object exists; otherwise
            // the minutes come from the socket, as in the other handlers.
            Integer socketTimeout = 1;
            if (pop3Client.socketToServer != null) {
                socketTimeout = pop3Client.socketToServer.getSoTimeout() / 60000;
            }
            GeneralHelper.addLogEntry(null, 530, new Object[]{POP3Account.getMailServiceAccount(pop3Client.pop3Account), pop3Client.pop3Server, pop3Client.pop3Port, socketTimeout});
            pop3Client.generalPurposeSB.setLength(0);
            pop3Client.generalPurposeSB.append("-ERR Beim Versuch, eine Verbindung mit POP3-Server \"").append(pop3Client.pop3Server).append("\" an Port ").append(pop3Client.pop3Port).append(" herzustellen, wurde das Zeitlimit von ").append(socketTimeout.intValue()).append(" Minute(n) \u00fcberschritten. / On trying to connect to POP3 server \"").append(pop3Client.pop3Server).append("\" at port ").append(pop3Client.pop3Port).append(" the timeout limit of ").append(socketTimeout.intValue()).append(" minute(s) was exceeded.");
            pop3Client.popServerErrorMessage = FBMSStringBuilder.toFBMSString(pop3Client.generalPurposeSB);
        } else {
            GeneralHelper.addLogEntry(null, 589, new Object[]{POP3Account.getMailServiceAccount(pop3Client.pop3Account), pop3Client.pop3Server, pop3Client.pop3Port, ex.toString()});
            pop3Client.generalPurposeSB.setLength(0);
            pop3Client.generalPurposeSB.append("-ERR Beim Versuch, eine Verbindung mit POP3-Server \"").append(pop3Client.pop3Server).append("\" an Port ").append(pop3Client.pop3Port).append(" herzustellen, ist folgender unerwarteter Fehler augetreten: / On trying to connect to POP3 server \"").append(pop3Client.pop3Server).append("\" at port ").append(pop3Client.pop3Port).append(" following unexpected error occurred: ").append(ex.toString());
            pop3Client.popServerErrorMessage = FBMSStringBuilder.toFBMSString(pop3Client.generalPurposeSB);
        }
    }

    /**
     * Used only for failures while reading the greeting, which is why the texts speak of the first
     * server response.
     */
    private static void handleTimeoutOrUnexpectedErrorAfterEstablishedConnection(POP3Client pop3Client, Throwable ex) throws Throwable {
        Integer socketTimeout = pop3Client.socketToServer.getSoTimeout() / 60000;
        if (ex instanceof SocketTimeoutException) {
            GeneralHelper.addLogEntry(null, 531, new Object[]{POP3Account.getMailServiceAccount(pop3Client.pop3Account), pop3Client.pop3Server, pop3Client.pop3Port, socketTimeout});
            pop3Client.generalPurposeSB.setLength(0);
            pop3Client.generalPurposeSB.append("-ERR POP3-Server \"").append(pop3Client.pop3Server).append("\" an Port ").append(pop3Client.pop3Port).append(" hat das Zeitlimit von ").append(socketTimeout.intValue()).append(" Minute(n) \u00fcberschritten, w\u00e4hrend nach dem Herstellen der Verbindung auf die erste Antwort vom Server gewartet wurde. / POP3 server \"").append(pop3Client.pop3Server).append("\" at port ").append(pop3Client.pop3Port).append(" has exceeded the timeout limit of ").append(socketTimeout.intValue()).append(" minute(s), while waiting for the first server response after the connection has been established.");
            pop3Client.popServerErrorMessage = FBMSStringBuilder.toFBMSString(pop3Client.generalPurposeSB);
        } else {
            GeneralHelper.addLogEntry(null, 590, new Object[]{POP3Account.getMailServiceAccount(pop3Client.pop3Account), pop3Client.pop3Server, pop3Client.pop3Port, ex.toString()});
            pop3Client.generalPurposeSB.setLength(0);
            pop3Client.generalPurposeSB.append("-ERR Bei Verbindung mit POP3-Server \"").append(pop3Client.pop3Server).append("\" an Port ").append(pop3Client.pop3Port).append(" ist direkt nach Herstellung der Verbindung folgender unerwarteter Fehler augetreten: / On connection with POP3 server \"").append(pop3Client.pop3Server).append("\" at port ").append(pop3Client.pop3Port).append(" following unexpected error occurred immediately after the connection has been established: ").append(ex.toString());
            pop3Client.popServerErrorMessage = FBMSStringBuilder.toFBMSString(pop3Client.generalPurposeSB);
        }
    }

    /**
     * Handles failures while reading a command reply. A NullPointerException is reported as the
     * server closing the connection, because a null line from readLine fails later on a method
     * call, as it does in evalCapa.
     */
    private static void handleTimeoutOrUnexpectedError(POP3Client pop3Client, Throwable ex) throws Throwable {
        if (ex instanceof SocketTimeoutException) {
            POP3Client.handleTimeout(pop3Client);
        } else if (ex instanceof NullPointerException) {
            POP3Client.handleNullPointerError(pop3Client);
        } else {
            POP3Client.handleUnexpectedError(ex, pop3Client);
        }
    }

    /**
     * Needs a live socket: getSoTimeout throws on a closed socket, and a null socket gives a
     * NullPointerException, which is why handleGeneralError wraps this call.
     */
    private static void handleTimeout(POP3Client pop3Client) throws Throwable {
        Integer socketTimeout = pop3Client.socketToServer.getSoTimeout() / 60000;
        GeneralHelper.addLogEntry(null, 579, new Object[]{POP3Account.getMailServiceAccount(pop3Client.pop3Account), pop3Client.pop3Server, pop3Client.pop3Port, pop3Client.toServer, socketTimeout});
        pop3Client.generalPurposeSB.setLength(0);
        pop3Client.generalPurposeSB.append("-ERR POP3-Server  \"").append(pop3Client.pop3Server).append("\" an Port ").append(pop3Client.pop3Port).append(" hat beim Mailabruf auf \"").append(pop3Client.toServer).append("\" das Zeitlimit von ").append(socketTimeout.intValue()).append(" Minute(n) \u00fcberschritten. / POP3 server \"").append(pop3Client.pop3Server).append("\" at port ").append(pop3Client.pop3Port).append(" on command \"").append(pop3Client.toServer).append("\" has exceeded the timeout limit of ").append(socketTimeout.intValue()).append(" minute(s).");
        pop3Client.popServerErrorMessage = FBMSStringBuilder.toFBMSString(pop3Client.generalPurposeSB);
    }

    private static void handleNullPointerError(POP3Client pop3Client) {
        GeneralHelper.addLogEntry(null, 580, new Object[]{POP3Account.getMailServiceAccount(pop3Client.pop3Account), pop3Client.pop3Server, pop3Client.pop3Port, pop3Client.toServer});
        pop3Client.generalPurposeSB.setLength(0);
        pop3Client.generalPurposeSB.append("-ERR POP3-Server  \"").append(pop3Client.pop3Server).append("\" an Port ").append(pop3Client.pop3Port).append(" hat beim Mailabruf auf \"").append(pop3Client.toServer).append("\" unerwartet die Verbindung geschlossen. / POP3 server \"").append(pop3Client.pop3Server).append("\" at port ").append(pop3Client.pop3Port).append(" on command \"").append(pop3Client.toServer).append("\" has closed the connection unexpectedly.");
        pop3Client.popServerErrorMessage = FBMSStringBuilder.toFBMSString(pop3Client.generalPurposeSB);
    }

    private static void handleUnexpectedError(Throwable ex, POP3Client pop3Client) throws Throwable {
        GeneralHelper.addLogEntry(null, 591, new Object[]{POP3Account.getMailServiceAccount(pop3Client.pop3Account), pop3Client.pop3Server, pop3Client.pop3Port, pop3Client.toServer, ex.toString()});
        pop3Client.generalPurposeSB.setLength(0);
        pop3Client.generalPurposeSB.append("-ERR Beim Mailabruf von POP3-Server \"").append(pop3Client.pop3Server).append("\" an Port ").append(pop3Client.pop3Port).append(" ist auf \"").append(pop3Client.toServer).append("\" folgender unerwarteter Fehler aufgetreten: / On retrieving mails from POP3 server \"").append(pop3Client.pop3Server).append("\" at port ").append(pop3Client.pop3Port).append(" following unexpected error occurred on command \"").append(pop3Client.toServer).append("\": ").append(ex.toString());
        pop3Client.popServerErrorMessage = FBMSStringBuilder.toFBMSString(pop3Client.generalPurposeSB);
    }

    /**
     * Used when the account's TLS setting is 2 and the connection ended up unencrypted.
     */
    private static void handleNoEncryptionAvailable(POP3Client pop3Client) {
        GeneralHelper.addLogEntry(null, 428, new Object[]{POP3Account.getMailServiceAccount(pop3Client.pop3Account), pop3Client.pop3Server, pop3Client.pop3Port});
        pop3Client.generalPurposeSB.setLength(0);
        pop3Client.generalPurposeSB.append("-ERR Der POP3-Server \"").append(pop3Client.pop3Server).append("\" bietet keine Verschl\u00fcsselung an Port ").append(pop3Client.pop3Port).append(" an, die Einstellung f\u00fcr TLS steht aber auf \"Immer\". Der Mailabruf wird daher abgebrochen. / POP3 server \"").append(pop3Client.pop3Server).append("\" doesn't offer any encryption at port ").append(pop3Client.pop3Port).append(", but setting for TLS is \"Always\". Consequently mail retrieving will be aborted.");
        pop3Client.popServerErrorMessage = FBMSStringBuilder.toFBMSString(pop3Client.generalPurposeSB);
    }

    /**
     * Used when readLine returned null before any greeting line arrived.
     */
    private static void handleServerRefusedConnection(POP3Client pop3Client) {
        GeneralHelper.addLogEntry(null, 654, new Object[]{POP3Account.getMailServiceAccount(pop3Client.pop3Account), pop3Client.pop3Server, pop3Client.pop3Port});
        pop3Client.generalPurposeSB.setLength(0);
        pop3Client.generalPurposeSB.append("-ERR POP3-Server \"").append(pop3Client.pop3Server).append("\" an Port ").append(pop3Client.pop3Port).append(" hat die Verbindung verweigert. / POP3 server \"").append(pop3Client.pop3Server).append("\" at port ").append(pop3Client.pop3Port).append(" refused the connection.");
        pop3Client.popServerErrorMessage = FBMSStringBuilder.toFBMSString(pop3Client.generalPurposeSB);
    }

    /**
     * Used when neither CRAM-MD5 nor APOP logged in, the link is plain, and the account forbids
     * sending the password in clear text.
     */
    private static void handleNoSecurePasswordTransmissionPossible(POP3Client pop3Client) {
        GeneralHelper.addLogEntry(null, 429, new Object[]{POP3Account.getMailServiceAccount(pop3Client.pop3Account), pop3Client.pop3Server, pop3Client.pop3Port});
        pop3Client.generalPurposeSB.setLength(0);
        pop3Client.generalPurposeSB.append("-ERR Die Verbindung zu POP3-Server \"").append(pop3Client.pop3Server).append("\" an Port ").append(pop3Client.pop3Port).append(" ist nicht verschl\u00fcsselt und der Server bietet keine implementierte Methode zur sicheren Passwort\u00fcbertragung an. F\u00fcr dieses POP3-Konto soll allerdings keine unsichere \u00dcbertragung des Passworts stattfinden. Der Mailabruf wird daher abgebrochen. / Connection to POP3 server \"").append(pop3Client.pop3Server).append("\" at port ").append(pop3Client.pop3Port).append(" is not encrypted and the server doesn't offer any implemented method for secure password transmission. Setting for this POP3 account is \"no insecure password transmission\". Consequently mail retrieving will be aborted.");
        pop3Client.popServerErrorMessage = FBMSStringBuilder.toFBMSString(pop3Client.generalPurposeSB);
    }

    /**
     * Last-resort handler for exceptions that escape getMailsAndFilter. The timeout branch
     * swallows any exception from handleTimeout, because by this point the socket may be closed or
     * null.
     */
    private static void handleGeneralError(POP3Client pop3Client, Throwable ex) {
        if (ex instanceof SocketTimeoutException) {
            try {
                POP3Client.handleTimeout(pop3Client);
            } catch (Throwable e) {
            }
        } else if (ex instanceof NullPointerException) {
            POP3Client.handleNullPointerError(pop3Client);
        } else {
            POP3Client.handleUnknownGeneralError(ex, pop3Client);
        }
    }

    /**
     * Logs the exception together with any earlier error message, joined by the line separator. It
     * then builds a new message that keeps the earlier text in front of the generic -ERR text, so
     * the first cause stays visible. When there was no earlier message, only the generic text
     * remains.
     */
    private static void handleUnknownGeneralError(Throwable ex, POP3Client pop3Client) {
        if (pop3Client.popServerErrorMessage.isEmpty()) {
            GeneralHelper.addLogEntry(null, 432, new Object[]{POP3Account.getMailServiceAccount(pop3Client.pop3Account), pop3Client.pop3Server, pop3Client.pop3Port, ex.toString()});
        } else {
            pop3Client.generalPurposeSB.setLength(0);
            pop3Client.generalPurposeSB.append(pop3Client.popServerErrorMessage).append(GeneralHelper.lineSeparator).append(ex.toString());
            GeneralHelper.addLogEntry(null, 432, new Object[]{POP3Account.getMailServiceAccount(pop3Client.pop3Account), pop3Client.pop3Server, pop3Client.pop3Port, pop3Client.generalPurposeSB.toString()});
        }
        pop3Client.generalPurposeSB.setLength(0);
        pop3Client.generalPurposeSB.append(pop3Client.popServerErrorMessage).append("-ERR Fehler beim Abruf von Mails von Server \"").append(pop3Client.pop3Server).append("\" an Port ").append(pop3Client.pop3Port).append(": / Error on retrieving mails from POP3 server \"").append(pop3Client.pop3Server).append("\" at port ").append(pop3Client.pop3Port).append(": ").append(ex.toString());
        pop3Client.popServerErrorMessage = FBMSStringBuilder.toFBMSString(pop3Client.generalPurposeSB);
    }

    /**
     * No address was found for the host name; pop3Server has not been built yet at this point, so
     * the account's host name is quoted directly.
     */
    private static void handleNotResolvable(POP3Client pop3Client) {
        FBMSString hostName = POP3Account.getPOP3Server(pop3Client.pop3Account);
        GeneralHelper.addLogEntry(null, 433, new Object[]{POP3Account.getMailServiceAccount(pop3Client.pop3Account), hostName});
        pop3Client.generalPurposeSB.setLength(0);
        pop3Client.generalPurposeSB.append("-ERR POP3-Server \"").append(hostName).append("\" konnte auf keine IP-Adresse aufgel\u00f6st werden. / POP3 server \"").append(hostName).append("\" could not have been resolved to an IP address.");
        pop3Client.popServerErrorMessage = FBMSStringBuilder.toFBMSString(pop3Client.generalPurposeSB);
    }

    /**
     * Opens one connection to the given address and leaves it ready for commands. Flags and
     * protocol fields are reset first, so nothing from a previous address or from the STLS
     * fallback carries over. Returns false after reporting the error through the matching handler,
     * and every false path after the TCP connect closes the socket again. On success the greeting
     * is in serverHello and CAPA has been evaluated.
     */
    private static boolean establishConnection(boolean encrypted, IPAddress ipAdressToConnectTo, POP3Client pop3Client) throws Throwable {
        pop3Client.isConnectionEncrypted = false;
        pop3Client.saslCramMD5Available = false;
        pop3Client.stlsAvailable = false;
        pop3Client.toServer = FBMSString.emptyString;
        pop3Client.fromServer = FBMSString.emptyString;
        pop3Client.serverHello = FBMSString.emptyString;
        int timeout = POP3Account.getTimeoutInMilliseconds(pop3Client.pop3Account);
        try {
            pop3Client.socketToServer = new Socket();
            // The account timeout is set before connecting, so it governs every later read; it is
            // also passed to connect as the connect timeout.
            pop3Client.socketToServer.setSoTimeout(timeout);
            pop3Client.socketToServer.connect(new InetSocketAddress(IPAddress.getInetAddress(ipAdressToConnectTo), pop3Client.pop3Port), timeout);
        } catch (Throwable ex) {
            POP3Client.handleErrorOnEstablishingConnection(pop3Client, ex);
            return false;
        }
        if (encrypted) {
            try {
                // Implicit TLS: the plain socket is replaced by the negotiated one, with the
                // account's host name passed to the negotiation.
                pop3Client.socketToServer = GeneralHelper.negotiateTLSAsClient(ApplicationData.getTLSDataClients(GeneralHelper.applicationData), POP3Account.getPOP3Server(pop3Client.pop3Account), pop3Client.socketToServer);
                pop3Client.isConnectionEncrypted = true;
            } catch (Throwable ex) {
                // Closed without QUIT because no usable protocol stream exists.
                POP3Client.handleErrorOnEstablishingEncryption(pop3Client, ex);
                POP3Client.callCloseConnection(false, pop3Client);
                return false;
            }
        }
        // Streams are taken only after TLS so that they belong to the socket actually in use; the
        // reader's buffer is sized from the socket's receive buffer size.
        pop3Client.inputStreamFromServer = pop3Client.socketToServer.getInputStream();
        pop3Client.outputStreamToServer = pop3Client.socketToServer.getOutputStream();
        pop3Client.fbmsBSR = FBMSBufferedSocketInputStreamReader.construct(pop3Client.inputStreamFromServer, pop3Client.socketToServer.getReceiveBufferSize());
        try {
            pop3Client.fromServer = FBMSBufferedSocketInputStreamReader.readLine(pop3Client.generalPurposeSB, pop3Client.fbmsBSR);
        } catch (Throwable ex) {
            POP3Client.handleTimeoutOrUnexpectedErrorAfterEstablishedConnection(pop3Client, ex);
            POP3Client.callCloseConnection(false, pop3Client);
            return false;
        }
        // A null line means the server closed the connection without sending a greeting.
        if (pop3Client.fromServer == null) {
            POP3Client.handleServerRefusedConnection(pop3Client);
            POP3Client.callCloseConnection(false, pop3Client);
            return false;
        }
        pop3Client.serverHello = pop3Client.fromServer;
        // A negative greeting is answered with QUIT before the connection is closed.
        if (FBMSString.startsWith(pop3Client.fromServer, FBMSString.minus)) {
            POP3Client.handleERRReceivedOnFirstResponse(pop3Client);
            POP3Client.callCloseConnection(true, pop3Client);
            return false;
        }
        POP3Client.evalCapa(pop3Client);
        return true;
    }

    /**
     * Upgrades the current plain connection. A negative reply closes the connection with QUIT and
     * a read failure closes it without; either way isConnectionEncrypted stays false and
     * socketToServer becomes null. On success the new socket gets the account timeout again, the
     * streams are replaced, the reader is pointed at the TLS stream, and CAPA is read anew.
     */
    private static void conductSTLS(POP3Client pop3Client) throws Throwable {
        pop3Client.toServer = FBMSString.STLS;
        POP3Client.writeCRLFLine(pop3Client);
        try {
            pop3Client.fromServer = FBMSBufferedSocketInputStreamReader.readLine(pop3Client.generalPurposeSB, pop3Client.fbmsBSR);
            if (FBMSString.startsWith(pop3Client.fromServer, FBMSString.minus)) {
                POP3Client.handleERRReceived(pop3Client);
                POP3Client.callCloseConnection(true, pop3Client);
                return;
            }
        } catch (Throwable ex) {
            POP3Client.handleTimeoutOrUnexpectedError(pop3Client, ex);
            POP3Client.callCloseConnection(false, pop3Client);
            return;
        }
        try {
            // isConnectionEncrypted is set only after negotiation returns, so a failed handshake
            // leaves it false for the fallback check in getMailsAndFilter.
            pop3Client.socketToServer = GeneralHelper.negotiateTLSAsClient(ApplicationData.getTLSDataClients(GeneralHelper.applicationData), POP3Account.getPOP3Server(pop3Client.pop3Account), pop3Client.socketToServer);
            pop3Client.isConnectionEncrypted = true;
            pop3Client.socketToServer.setSoTimeout(POP3Account.getTimeoutInMilliseconds(pop3Client.pop3Account));
            pop3Client.inputStreamFromServer = pop3Client.socketToServer.getInputStream();
            pop3Client.outputStreamToServer = pop3Client.socketToServer.getOutputStream();
            FBMSBufferedSocketInputStreamReader.setInputStream(pop3Client.inputStreamFromServer, pop3Client.fbmsBSR);
            // Failures of the second CAPA are ignored: the connection still counts as encrypted,
            // and authentication continues with whatever flags evalCapa set, which it reset to
            // false before reading.
            try {
                // NullPointerException wird hier abgefangen
                POP3Client.evalCapa(pop3Client);
            } catch (Throwable e) {
            }
        } catch (Throwable ex) {
            POP3Client.handleErrorOnEstablishingEncryptionUsingSTLS(pop3Client, ex);
            POP3Client.callCloseConnection(false, pop3Client);
        }
    }

    /**
     * Returns TRUE when logged in and FALSE when the server rejected a step, in which case the
     * connection stays open so authenticate can try another method. Returns null after a timeout
     * or other read error. The server's challenge line goes through
     * GeneralHelper.getCurrentKeywordDecoded and, together with the password text, into
     * GeneralHelper.getKMH. The user name, a space and that digest are then sent base64-encoded as
     * the response.
     */
    private static Boolean conductAUTHCRAMMD5(POP3Client pop3Client) throws Throwable {
        // null tritt ein bei Exception vom Typ SocketTimeoutException oder Throwable
        pop3Client.toServer = FBMSString.AUTH_CRAM_MD5;
        POP3Client.writeCRLFLine(pop3Client);
        try {
            pop3Client.fromServer = FBMSBufferedSocketInputStreamReader.readLine(pop3Client.generalPurposeSB, pop3Client.fbmsBSR);
            // Any first reply not starting with FBMSString.plus counts as a refusal and is logged
            // with the AUTH command still in toServer.
            if (!FBMSString.startsWith(pop3Client.fromServer, FBMSString.plus)) {
                POP3Client.handleERRReceived(pop3Client);
                return false;
            }
        } catch (Throwable ex) {
            POP3Client.handleExceededTimeoutOrUnexpectedErrorDuringAuthentication(pop3Client, ex);
            return null;
        }
        FBMSString digest = GeneralHelper.getKMH(GeneralHelper.getText(POP3Account.getPOP3PW(pop3Client.pop3Account)), GeneralHelper.getCurrentKeywordDecoded(pop3Client.fromServer), pop3Client.generalPurposeSB);
        pop3Client.generalPurposeSB.setLength(0);
        pop3Client.generalPurposeSB.append(POP3Account.getPOP3User(pop3Client.pop3Account)).append(' ').append(digest);
        pop3Client.toServer = FBMSStringBuilder.encodeToBase64String(pop3Client.generalPurposeSB);
        POP3Client.writeCRLFLine(pop3Client);
        try {
            pop3Client.fromServer = FBMSBufferedSocketInputStreamReader.readLine(pop3Client.generalPurposeSB, pop3Client.fbmsBSR);
            if (!FBMSString.startsWith(pop3Client.fromServer, FBMSString.plus)) {
                POP3Client.handleERRReceivedDuringAuthentication(pop3Client);
                return false;
            }
        } catch (Throwable ex) {
            POP3Client.handleExceededTimeoutOrUnexpectedErrorDuringAuthentication(pop3Client, ex);
            return null;
        }
        return true;
    }

    /**
     * The timestamp is the greeting's last space-separated word: "+OK ready <123.456@host>" has
     * its last space at index 9, which gives "<123.456@host>". With no space, index -1 makes it
     * the whole greeting. The MD5 of the timestamp followed by the password is sent as "APOP user
     * digest". The TRUE, FALSE and null results mean the same as in conductAUTHCRAMMD5.
     */
    private static Boolean conductAPOP(POP3Client pop3Client) throws Throwable {
        // null tritt ein bei Exception vom Typ SocketTimeoutException oder Throwable
        int index = pop3Client.serverHello.lastIndexOf(' ');
        FBMSString timestamp = pop3Client.serverHello.substring(index + 1);
        FBMSString user = POP3Account.getPOP3User(pop3Client.pop3Account);
        FBMSString pw = GeneralHelper.getText(POP3Account.getPOP3PW(pop3Client.pop3Account));
        pop3Client.generalPurposeSB.setLength(0);
        pop3Client.generalPurposeSB.append(timestamp).append(pw);
        FBMSString digest = GeneralHelper.getMD5Hash(FBMSStringBuilder.getByteArray(pop3Client.generalPurposeSB), pop3Client.generalPurposeSB);
        pop3Client.generalPurposeSB.setLength(0);
        pop3Client.generalPurposeSB.append("APOP ").append(user).append(' ').append(digest);
        pop3Client.toServer = FBMSStringBuilder.toFBMSString(pop3Client.generalPurposeSB);
        POP3Client.writeCRLFLine(pop3Client);
        try {
            pop3Client.fromServer = FBMSBufferedSocketInputStreamReader.readLine(pop3Client.generalPurposeSB, pop3Client.fbmsBSR);
            if (!FBMSString.startsWith(pop3Client.fromServer, FBMSString.plus)) {
                POP3Client.handleERRReceivedDuringAuthentication(pop3Client);
                return false;
            }
        } catch (Throwable ex) {
            POP3Client.handleExceededTimeoutOrUnexpectedErrorDuringAuthentication(pop3Client, ex);
            return null;
        }
        return true;
    }

    /**
     * Plain USER/PASS login with the same TRUE, FALSE and null results; authenticate reaches it
     * only when the link is encrypted or the account allows a clear-text password.
     */
    private static Boolean conductUSERPASS(POP3Client pop3Client) throws Throwable {
        // null tritt ein bei Exception vom Typ SocketTimeoutException oder Throwable
        FBMSString user = POP3Account.getPOP3User(pop3Client.pop3Account);
        FBMSString pw = GeneralHelper.getText(POP3Account.getPOP3PW(pop3Client.pop3Account));
        pop3Client.generalPurposeSB.setLength(0);
        pop3Client.generalPurposeSB.append("USER ").append(user);
        pop3Client.toServer = FBMSStringBuilder.toFBMSString(pop3Client.generalPurposeSB);
        POP3Client.writeCRLFLine(pop3Client);
        try {
            pop3Client.fromServer = FBMSBufferedSocketInputStreamReader.readLine(pop3Client.generalPurposeSB, pop3Client.fbmsBSR);
            if (!FBMSString.startsWith(pop3Client.fromServer, FBMSString.plus)) {
                POP3Client.handleERRReceivedDuringAuthentication(pop3Client);
                return false;
            }
        } catch (Throwable ex) {
            POP3Client.handleExceededTimeoutOrUnexpectedErrorDuringAuthentication(pop3Client, ex);
            return null;
        }
        pop3Client.generalPurposeSB.setLength(0);
        pop3Client.generalPurposeSB.append("PASS ").append(pw);
        // The PASS line is written straight from the builder rather than through toServer, which
        // still holds the USER command, so the handlers that quote toServer never see the
        // password.
        byte[] ba = FBMSStringBuilder.getByteArrayWithCRLF(pop3Client.generalPurposeSB);
        pop3Client.outputStreamToServer.write(ba, 0, ba.length);
        try {
            pop3Client.fromServer = FBMSBufferedSocketInputStreamReader.readLine(pop3Client.generalPurposeSB, pop3Client.fbmsBSR);
            if (!FBMSString.startsWith(pop3Client.fromServer, FBMSString.plus)) {
                POP3Client.handleERRReceivedDuringAuthentication(pop3Client);
                return false;
            }
        } catch (Throwable ex) {
            POP3Client.handleExceededTimeoutOrUnexpectedErrorDuringAuthentication(pop3Client, ex);
            return null;
        }
        return true;
    }

    /**
     * Tries CRAM-MD5 when CAPA offered it, then APOP when the greeting ends with
     * FBMSString.closing_Angle_Bracket, then USER/PASS. A null from any method aborts at once and
     * leaves the socket for callGetMailsAndFilter to close. FALSE from CRAM-MD5 or APOP moves on
     * to the next method on the same connection. The method also returns false, after closing with
     * QUIT, when the password may not go in clear text or when USER/PASS was rejected.
     */
    private static boolean authenticate(POP3Client pop3Client) throws Throwable {
        Boolean loggedIn = false;
        if (pop3Client.saslCramMD5Available) {
            loggedIn = POP3Client.conductAUTHCRAMMD5(pop3Client);
            if (loggedIn == null) {
                return false;
            }
        }
        // Null results have already returned, so this comparison unboxes a non-null value.
        if (loggedIn == true) {
            return true;
        }
        if (FBMSString.endsWith(pop3Client.serverHello, FBMSString.closing_Angle_Bracket)) {
            loggedIn = POP3Client.conductAPOP(pop3Client);
            if (loggedIn == null) {
                return false;
            }
        }
        if (loggedIn == true) {
            return true;
        }
        // Reached only when neither CRAM-MD5 nor APOP logged in.
        if (!pop3Client.isConnectionEncrypted && POP3Account.getNoInsecurePWTransmission(pop3Client.pop3Account)) {
            POP3Client.handleNoSecurePasswordTransmissionPossible(pop3Client);
            POP3Client.callCloseConnection(true, pop3Client);
            return false;
        }
        loggedIn = POP3Client.conductUSERPASS(pop3Client);
        if (loggedIn == null) {
            return false;
        }
        if (loggedIn == false) {
            POP3Client.callCloseConnection(true, pop3Client);
            return false;
        }
        return true;
    }

    /**
     * Returns the listed mails, or null. Null follows a negative reply, after QUIT and close, or a
     * read failure, where the socket is left for the caller's final close. Each listing line is
     * "number size": for "3 1520" the first space is at index 1, which gives size 1520 and server
     * number 3. biggestMailSize is reset and raised to the largest size seen.
     */
    private static ArrayList<Mail> conductLIST(POP3Client pop3Client) throws Throwable {
        pop3Client.toServer = FBMSString.LIST;
        POP3Client.writeCRLFLine(pop3Client);
        try {
            pop3Client.fromServer = FBMSBufferedSocketInputStreamReader.readLine(pop3Client.generalPurposeSB, pop3Client.fbmsBSR);
            if (!FBMSString.startsWith(pop3Client.fromServer, FBMSString.plus)) {
                POP3Client.handleERRReceived(pop3Client);
                POP3Client.callCloseConnection(true, pop3Client);
                return null;
            }
        } catch (Throwable ex) {
            POP3Client.handleTimeoutOrUnexpectedError(pop3Client, ex);
            return null;
        }
        ArrayList<Mail> newMails = new ArrayList<Mail>();
        int currentMailSize;
        int index;
        pop3Client.biggestMailSize = 0;
        while (true) {
            try {
                pop3Client.fromServer = FBMSBufferedSocketInputStreamReader.readLine(pop3Client.generalPurposeSB, pop3Client.fbmsBSR);
                if (FBMSString.equals(pop3Client.fromServer, FBMSString.dot)) {
                    break;
                }
            } catch (Throwable ex) {
                POP3Client.handleTimeoutOrUnexpectedError(pop3Client, ex);
                return null;
            }
            index = FBMSString.indexOf(pop3Client.fromServer, ' ');
            currentMailSize = FBMSString.toInt(pop3Client.fromServer.substring(index + 1));
            if (currentMailSize > pop3Client.biggestMailSize) {
                pop3Client.biggestMailSize = currentMailSize;
            }
            Mail newMail = Mail.construct(currentMailSize, FBMSString.toInt(pop3Client.fromServer.substring(0, index)));
            newMails.add(newMail);
        }
        return newMails;
    }

    /**
     * Cleans up after a mail could not be retrieved or stored: the reader buffer is reset, a
     * partly written file is deleted, and the error message is set. The socket timeout is then
     * lowered to 500 ms, and the raw socket stream is read into buffer until it returns nothing or
     * times out. This discards any rest of that mail so the next reply is not mixed with it.
     * Finally the account timeout is restored. buffer is the retrieval buffer, reused here as
     * scratch.
     */
    private static void handleErrorOnRETR(Mail mail, Throwable ex, byte[] buffer, File currentMailFile, POP3Client pop3Client) {
        FBMSBufferedSocketInputStreamReader.resetBuffer(pop3Client.fbmsBSR);
        if (currentMailFile != null) {
            currentMailFile.delete();
        }
        int mailNumber = Mail.getMailNumberOnPOP3Server(mail);
        GeneralHelper.addLogEntry(null, 431, new Object[]{POP3Account.getMailServiceAccount(pop3Client.pop3Account), mailNumber, pop3Client.pop3Server, pop3Client.pop3Port, ex.toString()});
        pop3Client.generalPurposeSB.setLength(0);
        pop3Client.generalPurposeSB.append("-ERR Fehler beim Abruf der Mail mit der Nummer ").append(mailNumber).append(" von Server \"").append(pop3Client.pop3Server).append("\" an Port ").append(pop3Client.pop3Port).append(": / Error on retrieving mail with number ").append(mailNumber).append(" from server \"").append(pop3Client.pop3Server).append("\" at port ").append(pop3Client.pop3Port).append(": ").append(ex.toString());
        pop3Client.popServerErrorMessage = FBMSStringBuilder.toFBMSString(pop3Client.generalPurposeSB);
        try {
            pop3Client.socketToServer.setSoTimeout(500);
        } catch (Throwable e) {
        }
        try {
            while (pop3Client.socketToServer.getInputStream().read(buffer) > 0) {
            }
        } catch (Throwable e) {
        }
        try {
            pop3Client.socketToServer.setSoTimeout(POP3Account.getTimeoutInMilliseconds(pop3Client.pop3Account));
        } catch (Throwable e) {
        }
    }

    /**
     * Handles the listed mails one at a time so that mails already stored are kept if a later one
     * fails. For each mail it checks the quota, sends RETR, reads and classifies the content,
     * adjusts the subject marker, writes the file, registers the mail in the inbox or spam folder,
     * and sends DELE. A mail is deleted on the server only after it was stored; a failed RETR or
     * store skips DELE, so that mail stays there. Returns the number of stored mails.
     */
    private static int conductRETR_Filter_DELE_QUIT(ArrayList<Mail> newMails, POP3Client pop3Client) throws Throwable {
        File currentMailFile = null;
        // With a largest listed size of 1520, the buffer starts at 1525 bytes.
        FBMSByteArrayBuilder fbmsAB = FBMSByteArrayBuilder.construct(pop3Client.biggestMailSize + 5); // damit der initiale Buffer ausreicht
        int numberOfNewMails = 0;
        MailServiceAccount mailServiceAccount = POP3Account.getMailServiceAccount(pop3Client.pop3Account);
        FBMSStringBuilder pathSB = FBMSStringBuilder.construct();
        // The folder path and separator are built once; pathLen lets each mail truncate the
        // builder back to this prefix before appending its GUID.
        pathSB.append(MailServiceAccount.getAbsoluteMailsFolderPath(mailServiceAccount)).append(GeneralHelper.pathSeparator);
        int pathLen = pathSB.length();
        HashSet<Session> currentSessions = MailServiceAccount.getCurrentSessions(mailServiceAccount);
        boolean markSubject = MailServiceAccount.getMarkSubject(mailServiceAccount);
        for (Mail mail : newMails) {
            // jede erhaltene Mail einzeln speichern, damit die Mails abgearbeitet
            // werden, die schon vorliegen, wenn eine Exception auftritt.
            currentMailFile = null;
            // The quota is checked before each mail, so a run stops as soon as used storage
            // reaches the quota; QUIT still commits the deletions of the mails stored so far.
            if (MailServiceAccount.getUsedStorageInByte(mailServiceAccount) >= MailServiceAccount.getStorageQuotaInByte(mailServiceAccount)) {
                if (!MailServiceAccount.getLoggedUsedStorageExceededStorageQuota(mailServiceAccount)) {
                    GeneralHelper.addLogEntry(null, 761, new Object[]{mailServiceAccount, GeneralHelper.getSizeText(MailServiceAccount.getStorageQuotaInByte(mailServiceAccount), FBMSString.space, null, pop3Client.generalPurposeSB)});
                    MailServiceAccount.setLoggedUsedStorageExceededStorageQuota(true, mailServiceAccount);
                }
                POP3Client.conductQUIT(pop3Client);
                pop3Client.popServerErrorMessage = FBMSString.exceededStorageQuota;
                return numberOfNewMails;
            }
            pop3Client.generalPurposeSB.setLength(0);
            pop3Client.generalPurposeSB.append("RETR ").append(Mail.getMailNumberOnPOP3Server(mail));
            pop3Client.toServer = FBMSStringBuilder.toFBMSString(pop3Client.generalPurposeSB);
            POP3Client.writeCRLFLine(pop3Client);
            try {
                pop3Client.fromServer = FBMSBufferedSocketInputStreamReader.readLine(pop3Client.generalPurposeSB, pop3Client.fbmsBSR);
                // A negative RETR reply is logged, and the mail is skipped without DELE.
                if (FBMSString.startsWith(pop3Client.fromServer, FBMSString.minus)) {
                    POP3Client.handleERRReceived(pop3Client);
                    continue;
                }
            } catch (Throwable ex) {
                POP3Client.handleTimeoutOrUnexpectedError(pop3Client, ex);
                // Returning without QUIT leaves the DELE marks uncommitted under POP3 rules, so
                // the mails stored so far also stay on the server.
                return numberOfNewMails;
            }
            try {
                FBMSBufferedSocketInputStreamReader.retrieveMail(fbmsAB, pop3Client.fbmsBSR);
                Mail.setMailContent(MailContent.construct(fbmsAB), mail);
                // The spam decision takes the account's allowed address and the mail service
                // account; its result decides both the subject handling and the target folder.
                boolean isSpam = Mail.isSpam(true, false, POP3Account.getAllowedAddress(pop3Client.pop3Account), mailServiceAccount, mail, pop3Client.generalPurposeSB);
                if (markSubject) {
                    if (isSpam) {
                        GeneralHelper.markSubjectLine(mail, mailServiceAccount, pop3Client.generalPurposeSB);
                    } else if (FBMSString.endsWith(Mail.getDecodedSubject(mail, pop3Client.generalPurposeSB), MailServiceAccount.getSubjectMarker(mailServiceAccount))) {
                        GeneralHelper.handleDeMarkSubject(mail, mailServiceAccount, pop3Client.generalPurposeSB);
                    }
                }
                MailContent content = Mail.getMailContent(mail);
                // With subject marking on, spam stays in the inbox with a marked subject; only
                // with marking off does spam go to the spam folder.
                boolean inInboxFolder = !isSpam || (isSpam && markSubject);
                FBMSBufferedSocketInputStreamReader.resetBuffer(pop3Client.fbmsBSR);
                long now = System.currentTimeMillis();
                // Each file is named by a GUID derived from the current time, and the same time
                // value becomes the mail's timestamp in MailInfo.
                FBMSString currentGUID = GeneralHelper.getNewGUID2(now);
                pathSB.setLength(pathLen);
                pathSB.append(currentGUID);
                currentMailFile = new File(pathSB.toString());
                int fileSize;
                FileOutputStream fs = null;
                try {
                    if (inInboxFolder) {
                        // The inbox write counter is raised before writing and lowered once
                        // afterwards, either on the failure path below or after the mail is
                        // registered.
                        MailServiceAccount.increaseNumberOfInboxWriteOperations(mailServiceAccount);
                    }
                    fs = new FileOutputStream(currentMailFile);
                    fileSize = MailContent.writeToEncDefl(fs, currentGUID, mailServiceAccount, content);
                } catch (Throwable ex) {
                    try {
                        // fs is null when the FileOutputStream constructor itself failed; the
                        // resulting exception is swallowed along with any close error.
                        fs.close();
                    } catch (Throwable e) {
                    }
                    if (inInboxFolder) {
                        MailServiceAccount.decreaseNumberOfInboxWriteOperations(mailServiceAccount);
                    }
                    POP3Client.handleErrorOnRETR(mail, ex, FBMSByteArrayBuilder.getOriginalBuffer(fbmsAB), currentMailFile, pop3Client);
                    continue;
                }
                try {
                    fs.close();
                } catch (Throwable e) {
                }
                MailInfo mailInfo = MailInfo.construct(currentGUID, now, fileSize, currentMailFile, mail, pop3Client.generalPurposeSB);
                // Used storage grows by the size returned from writeToEncDefl, and the next quota
                // check compares against that total.
                MailServiceAccount.increaseUsedStorageInByte(fileSize, mailServiceAccount);
                numberOfNewMails++;
                if (inInboxFolder) {
                    MailServiceAccount.decreaseNumberOfInboxWriteOperations(mailServiceAccount);
                    // Saving and folder registration run while holding the account's session set,
                    // so they are serialised with any other block synchronised on that set. When
                    // the folder object is null, the mail is saved but neither added to the folder
                    // nor reported by notify.
                    synchronized (currentSessions) {
                        MailServiceAccount.saveNewMail(mailInfo, "000", GeneralHelper.inboxFolderName, mailServiceAccount);
                        Folder folder = MailServiceAccount.getInboxFolder(mailServiceAccount);
                        if (folder != null) {
                            FBMSString refID = MailInfo.getRefID(mailInfo);
                            FolderMailInfo fMailInfo = FolderMailInfo.construct(refID, false, false, false, mailInfo);
                            Folder.addMail(refID, fMailInfo, folder);
                            pop3Client.newMailsInInboxFolder.add(fMailInfo);
                        }
                    }
                } else {
                    synchronized (currentSessions) {
                        MailServiceAccount.saveNewMail(mailInfo, "000", GeneralHelper.spamFolderName, mailServiceAccount);
                        Folder folder = MailServiceAccount.getSpamFolder(mailServiceAccount);
                        if (folder != null) {
                            FBMSString refID = MailInfo.getRefID(mailInfo);
                            FolderMailInfo fMailInfo = FolderMailInfo.construct(refID, false, false, false, mailInfo);
                            Folder.addMail(refID, fMailInfo, folder);
                            pop3Client.newMailsInSpamFolder.add(fMailInfo);
                        }
                    }
                }
            } catch (Throwable ex) {
                // Any failure from retrieval to registration, including one in the spam check,
                // leads to cleanup and skips DELE for this mail.
                POP3Client.handleErrorOnRETR(mail, ex, FBMSByteArrayBuilder.getOriginalBuffer(fbmsAB), currentMailFile, pop3Client);
                continue;
            }
            pop3Client.generalPurposeSB.setLength(0);
            pop3Client.generalPurposeSB.append("DELE ").append(Mail.getMailNumberOnPOP3Server(mail));
            pop3Client.toServer = FBMSStringBuilder.toFBMSString(pop3Client.generalPurposeSB);
            POP3Client.writeCRLFLine(pop3Client);
            try {
                pop3Client.fromServer = FBMSBufferedSocketInputStreamReader.readLine(pop3Client.generalPurposeSB, pop3Client.fbmsBSR);
                // A failed DELE is only logged; the mail stays stored locally and the loop
                // continues.
                if (FBMSString.startsWith(pop3Client.fromServer, FBMSString.minus)) {
                    POP3Client.handleERRReceived(pop3Client);
                }
            } catch (Throwable ex) {
                POP3Client.handleTimeoutOrUnexpectedError(pop3Client, ex);
                return numberOfNewMails;
            }
        }
        // QUIT after the last mail makes the server carry out the DELE commands of this session.
        POP3Client.conductQUIT(pop3Client);
        return numberOfNewMails;
    }

    /**
     * Sends QUIT and reads its reply. Failures are logged through the usual handlers but do not
     * stop the caller, and the socket is not closed here.
     */
    private static void conductQUIT(POP3Client pop3Client) throws Throwable {
        pop3Client.toServer = FBMSString.QUIT;
        POP3Client.writeCRLFLine(pop3Client);
        try {
            pop3Client.fromServer = FBMSBufferedSocketInputStreamReader.readLine(pop3Client.generalPurposeSB, pop3Client.fbmsBSR);
            if (FBMSString.startsWith(pop3Client.fromServer, FBMSString.minus)) {
                POP3Client.handleERRReceived(pop3Client);
            }
        } catch (Throwable ex) {
            POP3Client.handleTimeoutOrUnexpectedError(pop3Client, ex);
        }
    }

    /**
     * Public entry for one fetch. Every resolved address is tried until one run ends without an
     * error message or stores at least one mail, and numberOfNewMails holds the last run's result.
     * Exceptions from a run become an error message and do not stop the loop. The connection is
     * closed without QUIT at the end, and the caller reads the outcome from the return value and
     * getPopServerErrorMessage.
     */
    public static int callGetMailsAndFilter(POP3Account pop3Account, POP3Client pop3Client, FBMSStringBuilder sb) {
        // Bei mehreren IPs wird die nächste IP nur ausprobiert, wenn ein Fehler auftrat und keine Mails abgerufen wurden
        pop3Client.pop3Account = pop3Account;
        pop3Client.generalPurposeSB = sb;
        HashSet<Object> ipAdresses = GeneralHelper.getIPAdressesByHostName(POP3Account.getPOP3Server(pop3Client.pop3Account), sb);
        if (ipAdresses.isEmpty()) {
            POP3Client.handleNotResolvable(pop3Client);
            return 0;
        }
        int numberOfNewMails = 0;
        // A HashSet has no defined iteration order, so which address is tried first is not fixed.
        for (Object ipAddress : ipAdresses) {
            try {
                numberOfNewMails = POP3Client.getMailsAndFilter((IPAddress) ipAddress, pop3Client);
                // With two addresses, a refused connection on the first (message set, 0 mails)
                // moves on to the second, while a run that stored 2 mails and then hit an error
                // stops here.
                if (pop3Client.popServerErrorMessage.isEmpty() || numberOfNewMails > 0) {
                    break;
                }
            } catch (Throwable ex) {
                POP3Client.handleGeneralError(pop3Client, ex);
            }
        }
        POP3Client.callCloseConnection(false, pop3Client);
        return numberOfNewMails;
    }

    /**
     * Erhaltene Mails werden verarbeitet. Die Methode liefert die Anzahl der
     * Mails, für die Speichervorgang erfolgreich war.
     */
    private static int getMailsAndFilter(IPAddress ipAdressToConnectTo, POP3Client pop3Client) throws Throwable {
        // Runs one full session against a single address and returns the number of mails stored.
        // The error message is cleared first so it reflects this address only. After the quota
        // check come the connection, optional STLS, the TLS policy, authentication, LIST and
        // retrieval, in that order. Each failing step has already set the error message, and
        // closed the socket where needed, before 0 is returned.
        pop3Client.popServerErrorMessage = FBMSString.emptyString;
        MailServiceAccount msAccount = POP3Account.getMailServiceAccount(pop3Client.pop3Account);
        // The quota is checked before connecting, so an account over quota never contacts the
        // server; the log entry is written only while the logged flag is not yet set.
        if (MailServiceAccount.getUsedStorageInByte(msAccount) >= MailServiceAccount.getStorageQuotaInByte(msAccount)) {
            if (!MailServiceAccount.getLoggedUsedStorageExceededStorageQuota(msAccount)) {
                GeneralHelper.addLogEntry(null, 761, new Object[]{msAccount, GeneralHelper.getSizeText(MailServiceAccount.getStorageQuotaInByte(msAccount), FBMSString.space, null, pop3Client.generalPurposeSB)});
                MailServiceAccount.setLoggedUsedStorageExceededStorageQuota(true, msAccount);
            }
            pop3Client.popServerErrorMessage = FBMSString.construct("-ERR Empfaenger hat sein Speicherkontingent ueberschritten. Es werden keine Mails abgerufen. / Recipient has exceeded his storage quota. No mail retrieving will take place.");
            return 0;
        }
        pop3Client.generalPurposeSB.setLength(0);
        // Builds the "host [address]" form used in every message and log entry of this run.
        pop3Client.generalPurposeSB.append(POP3Account.getPOP3Server(pop3Client.pop3Account)).append(" [").append(ipAdressToConnectTo.toString()).append(']');
        pop3Client.pop3Server = FBMSStringBuilder.toFBMSString(pop3Client.generalPurposeSB);
        pop3Client.pop3Port = POP3Account.getPOP3Port(pop3Client.pop3Account);
        if (!establishConnection(POP3Account.getIsPOP3SPort(pop3Client.pop3Account), ipAdressToConnectTo, pop3Client)) {
            return 0;
        }
        // TLS setting 0 never tries STLS; settings 1 and 2 try it when CAPA announced STLS and the
        // link is not already encrypted by implicit TLS.
        if ((POP3Account.getPOP3TLS(pop3Client.pop3Account) != 0) && pop3Client.stlsAvailable && !pop3Client.isConnectionEncrypted) {
            POP3Client.conductSTLS(pop3Client);
            // With setting 1, a failed STLS falls back to a new plain connection to the same
            // address; the close is a no-op when conductSTLS already closed the socket.
            if (!pop3Client.isConnectionEncrypted && (POP3Account.getPOP3TLS(pop3Client.pop3Account) == 1)) {
                // STLS war nicht erfolgreich, aber verschlüsselte Verbindung
                // wird nicht verlangt, es wird also ohne Verschlüsselung authentifiziert
                GeneralHelper.addLogEntry(null, 618, new Object[]{msAccount, pop3Client.pop3Server, pop3Client.pop3Port});
                POP3Client.callCloseConnection(true, pop3Client);
                if (!establishConnection(false, ipAdressToConnectTo, pop3Client)) {
                    return 0;
                }
            }
        }
        // With setting 2, an unencrypted link ends the run, whether STLS was never offered or
        // failed.
        if (!pop3Client.isConnectionEncrypted && (POP3Account.getPOP3TLS(pop3Client.pop3Account) == 2)) {
            POP3Client.handleNoEncryptionAvailable(pop3Client);
            POP3Client.callCloseConnection(true, pop3Client);
            return 0;
        }
        if (!POP3Client.authenticate(pop3Client)) {
            return 0;
        }
        ArrayList<Mail> newMails = POP3Client.conductLIST(pop3Client);
        // An empty listing stores nothing and returns 0 without QUIT; the final close in
        // callGetMailsAndFilter ends that session.
        if ((newMails != null) && !newMails.isEmpty()) {
            return POP3Client.conductRETR_Filter_DELE_QUIT(newMails, pop3Client);
        }
        return 0;
    }

    public static FBMSString getPopServerErrorMessage(POP3Client pop3Client) {
        return pop3Client.popServerErrorMessage;
    }

    public static void setPopServerErrorMessage(FBMSString errorMessages, POP3Client pop3Client) {
        pop3Client.popServerErrorMessage = errorMessages;
    }

    /**
     * True when the last run left an error message.
     */
    public static boolean getPopServerErrorMessagesAvailable(POP3Client pop3Client) {
        return !pop3Client.popServerErrorMessage.isEmpty();
    }

    public static FBMSBufferedSocketInputStreamReader getFBMSBSR(POP3Client pop3Client) {
        return pop3Client.fbmsBSR;
    }

    /**
     * Closes the connection without QUIT; a read blocked on this socket in another thread then
     * fails with an exception, which ends that run through the error handlers.
     */
    public static void stopThread(POP3Client pop3Client) {
        POP3Client.callCloseConnection(false, pop3Client);
    }

    /**
     * Does nothing when there is no socket, so a second close after closeConnection has no effect.
     */
    private static void callCloseConnection(boolean sendQuit, POP3Client pop3Client) {
        if (pop3Client.socketToServer == null) {
            return;
        }
        POP3Client.closeConnection(sendQuit, pop3Client);
    }

    /**
     * QUIT is written without reading the reply, and write errors are ignored, because the
     * connection is closed right after.
     */
    private static void handleQUIT(POP3Client pop3Client) {
        try {
            pop3Client.toServer = FBMSString.QUIT;
            POP3Client.writeCRLFLine(pop3Client);
        } catch (Throwable e) {
        }
    }

    /**
     * The streams and the socket are closed in separate try blocks, so one failure does not skip
     * the rest; this includes a NullPointerException for a stream never opened. Setting
     * socketToServer to null marks the client as closed for callCloseConnection.
     */
    private static void closeConnection(boolean sendQuit, POP3Client pop3Client) {
        if (sendQuit) {
            POP3Client.handleQUIT(pop3Client);
        }
        try {
            pop3Client.inputStreamFromServer.close();
        } catch (Throwable e) {
        }
        try {
            pop3Client.outputStreamToServer.close();
        } catch (Throwable e) {
        }
        try {
            pop3Client.socketToServer.close();
        } catch (Throwable e) {
        }
        pop3Client.socketToServer = null;
    }
}
