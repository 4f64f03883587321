package webserviceclient;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashSet;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class SMTPClient {

    private FBMSStringBuilder multiLineSB = null;

    private FBMSStringBuilder generalPurposeSB = null;

    private Socket socketToServer = null;
    private OutputStream outputStreamToServer = null;


    private InputStream inputStreamFromServer = null;
    private int socketSendBufferSize = 8192;
    private FBMSBufferedSocketInputStreamReader fbmsBSR = null;
    private Throwable authenticationException = null;
    private String currentSMTPServer = "";
    private int currentSMTPPort = 25;
    private Mail currentMailToSend = null;
    private String toServer = "";

    private String fromServer = "";
    private boolean heloSuccessful = false;
    private boolean isConnectionEncrypted = false;
    private boolean startTLSAvailable = false;
    private boolean authPlainAvailable = false;
    private boolean authLoginAvailable = false;
    private boolean authCRAMMD5Available = false;
    private boolean authSuccessful = false;
    private long maxMailSize = -1;
    private static final int cramMD5AuthMethod = 0;
    private static final int loginAuthMethod = 1;
    private static final int plainAuthMethod = 2;

    private MailSendingProgressForm mailSendingProgressForm = null;

    private MailSavingProgressForm mailSavingProgressForm = null;

    private Session currentSession = null;

    private String mailToSaveID = "";

    public static SMTPClient construct(
            MailSendingProgressForm mailSendingProgressForm, Session currentSession) {
        SMTPClient result = new SMTPClient();
        result.mailSendingProgressForm = mailSendingProgressForm;
        result.currentSession = currentSession;
        return result;
    }

    public static SMTPClient construct(String mailToSaveID,
            MailSavingProgressForm mailSavingProgressForm,
            Session currentSession) {
        SMTPClient result = new SMTPClient();
        result.mailToSaveID = mailToSaveID;
        result.mailSavingProgressForm = mailSavingProgressForm;
        result.currentSession = currentSession;
        return result;
    }

    private static void writeCRLFLine(SMTPClient smtpClient) throws Throwable {
        byte[] theBytesToSend = GeneralHelper.getByteArrayWithCRLF(smtpClient.toServer);
        smtpClient.outputStreamToServer.write(theBytesToSend, 0, theBytesToSend.length);
    }

    private static boolean authenticate(SMTPAccount smtpAccount,
            int authenticationMethod, SMTPClient smtpClient) {
        smtpClient.authenticationException = null;
        smtpClient.toServer = "";
        smtpClient.fromServer = "";
        try {
            boolean result = false;
            if (authenticationMethod == cramMD5AuthMethod) {
                result = conductAUTHCRAMMD5(smtpAccount, smtpClient);
            } else {
                if (authenticationMethod == loginAuthMethod) {
                    result = conductAUTHLOGIN(smtpAccount, smtpClient);
                } else {
                    if (authenticationMethod == plainAuthMethod) {
                        result = conductAUTHPLAIN(smtpAccount, smtpClient);
                    }
                }
            }
            return result;
        } catch (Throwable ex) {
            smtpClient.authenticationException = ex;
            return false;
        }
    }

    private static boolean conductAUTHCRAMMD5(SMTPAccount smtpAccount,
            SMTPClient smtpClient) throws Throwable {
        smtpClient.toServer = "AUTH CRAM-MD5";
        writeCRLFLine(smtpClient);
        try {
            smtpClient.fromServer = getLine(smtpClient);
        } catch (Throwable error) {
            handleTimeoutOrUnexpectedError(smtpClient, error);
            callCloseConnection(false, smtpClient);
            return false;
        }
        if (!smtpClient.fromServer.startsWith("334")) {
            handleErrorCodeReceived(smtpClient);
            return false;
        }
        String result = GeneralHelper.getKMH(GeneralHelper.getText(SMTPAccount.getSMTPPW(smtpAccount)),
                GeneralHelper.getCurrentKeywordDecoded(smtpClient.fromServer,
                smtpClient.generalPurposeSB),
                smtpClient.generalPurposeSB);
        smtpClient.generalPurposeSB.setLength(0);
        smtpClient.generalPurposeSB.append(SMTPAccount.getSMTPUser(smtpAccount)).append(' ').append(result);
        smtpClient.toServer = FBMSStringBuilder.encodeToBase64String(smtpClient.generalPurposeSB);
        writeCRLFLine(smtpClient);
        try {
            smtpClient.fromServer = getLine(smtpClient);
        } catch (Throwable error) {
            if (error instanceof SocketTimeoutException) {
                handleTimeoutDuringAuthentication(smtpClient);
            } else {
                handleUnexpectedErrorDuringAuthentication(error, smtpClient);
            }
            callCloseConnection(false, smtpClient);
            return false;
        }
        if (!smtpClient.fromServer.startsWith("235")) {
            handleErrorCodeReceived(smtpClient);
            return false;
        }
        return true;
    }

    private static boolean conductAUTHLOGIN(SMTPAccount smtpAccount,
            SMTPClient smtpClient) throws Throwable {
        smtpClient.toServer = "AUTH LOGIN";
        writeCRLFLine(smtpClient);
        try {
            smtpClient.fromServer = getLine(smtpClient);
        } catch (Throwable error) {
            handleTimeoutOrUnexpectedError(smtpClient, error);
            callCloseConnection(false, smtpClient);
            return false;
        }
        if (!smtpClient.fromServer.startsWith("334")) {
            handleErrorCodeReceived(smtpClient);
            return false;
        }
        String currentKeyword = GeneralHelper.getCurrentKeywordDecoded(
                smtpClient.fromServer, smtpClient.generalPurposeSB).toLowerCase();
        String userNameBase64 = GeneralHelper.encodeToBase64String(GeneralHelper.getByteArray(SMTPAccount.getSMTPUser(smtpAccount)));
        String passwordBase64 = GeneralHelper.encodeToBase64String(GeneralHelper.getByteArray(GeneralHelper.getText(SMTPAccount.getSMTPPW(smtpAccount))));
        while (true) {
            if (currentKeyword.startsWith("username")) {
                smtpClient.toServer = userNameBase64;
                writeCRLFLine(smtpClient);
                try {
                    smtpClient.fromServer = getLine(smtpClient);
                } catch (Throwable error) {
                    if (error instanceof SocketTimeoutException) {
                        handleTimeoutDuringAuthentication(smtpClient);
                    } else {
                        handleUnexpectedErrorDuringAuthentication(error, smtpClient);
                    }
                    callCloseConnection(false, smtpClient);
                    return false;
                }
                if (smtpClient.fromServer.startsWith("235")) {
                    return true;
                }
                if (!smtpClient.fromServer.startsWith("334")) {
                    handleErrorCodeReceived(smtpClient);
                    return false;
                }
                try {
                    currentKeyword = GeneralHelper.getCurrentKeywordDecoded(
                            smtpClient.fromServer,
                            smtpClient.generalPurposeSB).toLowerCase();
                } catch (Throwable error) {
                    return false;
                }
            } else {
                if (currentKeyword.startsWith("password")) {
                    smtpClient.toServer = passwordBase64;
                    writeCRLFLine(smtpClient);
                    try {
                        smtpClient.fromServer = getLine(smtpClient);
                    } catch (Throwable error) {
                        if (error instanceof SocketTimeoutException) {
                            handleTimeoutDuringAuthentication(smtpClient);
                        } else {
                            handleUnexpectedErrorDuringAuthentication(error, smtpClient);
                        }
                        callCloseConnection(false, smtpClient);
                        return false;
                    }
                    if (smtpClient.fromServer.startsWith("235")) {
                        return true;
                    }
                    if (!smtpClient.fromServer.startsWith("334")) {
                        handleErrorCodeReceived(smtpClient);
                        return false;
                    }
                    try {
                        currentKeyword = GeneralHelper.getCurrentKeywordDecoded(
                                smtpClient.fromServer,
                                smtpClient.generalPurposeSB).toLowerCase();
                    } catch (Throwable error) {
                        return false;
                    }
                } else {
                    // unknown challenge, nothing left to answer
                    return false;
                }
            }
        }
    }

    private static boolean conductAUTHPLAIN(SMTPAccount smtpAccount,
            SMTPClient smtpClient) throws Throwable {
        smtpClient.toServer = "AUTH PLAIN";
        writeCRLFLine(smtpClient);
        try {
            smtpClient.fromServer = getLine(smtpClient);
        } catch (Throwable error) {
            handleTimeoutOrUnexpectedError(smtpClient, error);
            callCloseConnection(false, smtpClient);
            return false;
        }
        if (!smtpClient.fromServer.startsWith("334")) {
            handleErrorCodeReceived(smtpClient);
            return false;
        }
        smtpClient.generalPurposeSB.setLength(0);
        smtpClient.generalPurposeSB.append('\u0000').append(SMTPAccount.getSMTPUser(smtpAccount)).append('\u0000').append(GeneralHelper.getText(SMTPAccount.getSMTPPW(smtpAccount)));
        smtpClient.toServer = FBMSStringBuilder.encodeToBase64String(smtpClient.generalPurposeSB);
        writeCRLFLine(smtpClient);
        try {
            smtpClient.fromServer = getLine(smtpClient);
        } catch (Throwable error) {
            if (error instanceof SocketTimeoutException) {
                handleTimeoutDuringAuthentication(smtpClient);
            } else {
                handleUnexpectedErrorDuringAuthentication(error, smtpClient);
            }
            callCloseConnection(false, smtpClient);
            return false;
        }
        if (!smtpClient.fromServer.startsWith("235")) {
            handleErrorCodeReceived(smtpClient);
            return false;
        }
        return true;
    }

    private static boolean conductHELOEHLO(SMTPClient smtpClient) throws Throwable {
        smtpClient.toServer = "";
        smtpClient.fromServer = "";
        smtpClient.toServer = "EHLO localhost";
        writeCRLFLine(smtpClient);
        boolean breakLoop = false;
        while (!breakLoop) {
            String fromServerToLower = "";
            try {
                smtpClient.fromServer = FBMSBufferedSocketInputStreamReader.readLine(smtpClient.generalPurposeSB, smtpClient.fbmsBSR);
                fromServerToLower = smtpClient.fromServer.toLowerCase();
            } catch (Throwable error) {
                handleTimeoutOrUnexpectedError(smtpClient, error);
                callCloseConnection(false, smtpClient);
                return false;
            }
            if (fromServerToLower.length() < 4 || fromServerToLower.charAt(3) != '-') {
                breakLoop = true;
            }
            if (fromServerToLower.startsWith("250-size") || fromServerToLower.startsWith("250 size")) {
                try {
                    int index = smtpClient.fromServer.lastIndexOf(' ');
                    smtpClient.maxMailSize = Long.parseLong(smtpClient.fromServer.substring(index + 1));
                    if (smtpClient.maxMailSize == 0) {
                        smtpClient.maxMailSize = Long.MAX_VALUE;
                    }
                } catch (Throwable err) {
                    smtpClient.maxMailSize = Long.MAX_VALUE;
                }
            } else if (fromServerToLower.startsWith("250-starttls") || fromServerToLower.startsWith("250 starttls")) {
                smtpClient.startTLSAvailable = true;
            } else if (fromServerToLower.startsWith("250-auth") || fromServerToLower.startsWith("250 auth")) {
                smtpClient.authLoginAvailable = fromServerToLower.contains("login");
                smtpClient.authPlainAvailable = fromServerToLower.contains("plain");
                smtpClient.authCRAMMD5Available = fromServerToLower.contains("cram-md5");
            }
        }
        if (smtpClient.fromServer.startsWith("250")) {
            return true;
        }
        handleErrorCodeReceivedAfterHELOEHLO(smtpClient);
        return conductHELO(smtpClient);
    }

    private static boolean conductHELO(SMTPClient smtpClient) throws Throwable {
        smtpClient.startTLSAvailable = false;
        smtpClient.authCRAMMD5Available = true;
        smtpClient.authLoginAvailable = true;
        smtpClient.authPlainAvailable = true;
        smtpClient.maxMailSize = Long.MAX_VALUE;
        smtpClient.toServer = "HELO localhost";
        writeCRLFLine(smtpClient);
        try {
            smtpClient.fromServer = getLine(smtpClient);
        } catch (Throwable error) {
            handleTimeoutOrUnexpectedError(smtpClient, error);
            callCloseConnection(false, smtpClient);
            return false;
        }
        if (smtpClient.fromServer.startsWith("250")) {
            return true;
        }
        handleErrorCodeReceivedAfterHELOEHLO(smtpClient);
        return false;
    }

    private static void handleErrorCodeReceivedOnQUIT(SMTPClient smtpClient) {
        Mail.addDeliveryError(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(smtpClient.currentSession),
                176,
                new Object[]{smtpClient.currentSMTPServer,
            smtpClient.currentSMTPPort,
            smtpClient.fromServer}), smtpClient.currentMailToSend);
    }

    private static void handleErrorCodeReceivedAfterHELOEHLO(
            SMTPClient smtpClient) {
        Mail.addDeliveryError(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(smtpClient.currentSession),
                177,
                new Object[]{smtpClient.currentSMTPServer,
            smtpClient.currentSMTPPort,
            smtpClient.toServer,
            smtpClient.fromServer}), smtpClient.currentMailToSend);
    }

    private static void handleGeneralError(Throwable error,
            SMTPClient smtpClient) {
        Mail.addDeliveryError(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(smtpClient.currentSession),
                178,
                new Object[]{smtpClient.currentSMTPServer,
            smtpClient.currentSMTPPort,
            error}), smtpClient.currentMailToSend);
    }

    private static void handleNotAllRecipientsAccepted(
            HashSet<MailAddress> recipientsStillToSend, SMTPClient smtpClient) {
        smtpClient.generalPurposeSB.setLength(0);
        for (MailAddress rcpt : recipientsStillToSend) {
            smtpClient.generalPurposeSB.append(" - ").appendWithCRLF(MailAddress.getUmlautAddress(rcpt));
        }
        Mail.addDeliveryError(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(smtpClient.currentSession),
                179,
                new Object[]{smtpClient.currentSMTPServer,
            smtpClient.currentSMTPPort,
            smtpClient.generalPurposeSB.toString()}), smtpClient.currentMailToSend);
    }

    private static void handleErrorCodeReceivedAfterFinishingMailTransmission(
            SMTPClient smtpClient) {
        Mail.addDeliveryError(GeneralHelper.getTextInLanguage(
                Session.getIDTextMapping(smtpClient.currentSession),
                180,
                new Object[]{smtpClient.currentSMTPServer,
            smtpClient.currentSMTPPort,
            smtpClient.fromServer}), smtpClient.currentMailToSend);
    }

    private static void handleErrorCodeReceived(SMTPClient smtpClient) {
        Mail.addDeliveryError(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(smtpClient.currentSession),
                177,
                new Object[]{smtpClient.currentSMTPServer,
            smtpClient.currentSMTPPort,
            smtpClient.toServer,
            smtpClient.fromServer}), smtpClient.currentMailToSend);
    }

    private static void handleTimeoutAfterMailTransmission(
            SMTPClient smtpClient) throws Throwable {
        Integer socketTimeout = smtpClient.socketToServer.getSoTimeout() / (60 * 1000);
        Mail.addDeliveryError(GeneralHelper.getTextInLanguage(
                Session.getIDTextMapping(smtpClient.currentSession),
                181,
                new Object[]{smtpClient.currentSMTPServer, smtpClient.currentSMTPPort, socketTimeout}),
                smtpClient.currentMailToSend);
    }

    private static void handleTimeoutOrUnexpectedErrorAfterMailTransmission(
            SMTPClient smtpClient, Throwable error) throws Throwable {
        if (error instanceof SocketTimeoutException) {
            handleTimeoutAfterMailTransmission(smtpClient);
        } else {
            handleUnexpectedErrorAfterMailTransmission(error, smtpClient);
        }
    }

    private static void handleTimeoutOrUnexpectedErrorOnQUIT(SMTPClient smtpClient,
            Throwable error) throws Throwable {
        if (error instanceof SocketTimeoutException) {
            Mail.addDeliveryError(GeneralHelper.getTextInLanguage(
                    Session.getIDTextMapping(smtpClient.currentSession),
                    182,
                    new Object[]{smtpClient.currentSMTPServer,
                smtpClient.currentSMTPPort,
                smtpClient.toServer,
                smtpClient.socketToServer.getSoTimeout() / (60 * 1000)}),
                    smtpClient.currentMailToSend);
        } else {
            Mail.addDeliveryError(GeneralHelper.getTextInLanguage(
                    Session.getIDTextMapping(smtpClient.currentSession),
                    183,
                    new Object[]{smtpClient.currentSMTPServer,
                smtpClient.currentSMTPPort,
                smtpClient.toServer,
                error.toString()}), smtpClient.currentMailToSend);
        }
    }

    private static void handleErrorOnEstablishingConnection(
            SMTPClient smtpClient, Throwable error) throws Throwable {
        if (error instanceof ConnectException) {
            handleServerRefusedConnection(smtpClient);
        } else if (error instanceof SocketTimeoutException) {
            Integer socketTimeout = smtpClient.socketToServer.getSoTimeout() / (60 * 1000);
            Mail.addDeliveryError(GeneralHelper.getTextInLanguage(
                    Session.getIDTextMapping(smtpClient.currentSession),
                    185,
                    new Object[]{smtpClient.currentSMTPServer, smtpClient.currentSMTPPort, socketTimeout}),
                    smtpClient.currentMailToSend);
        } else {
            Mail.addDeliveryError(GeneralHelper.getTextInLanguage(
                    Session.getIDTextMapping(smtpClient.currentSession),
                    186,
                    new Object[]{smtpClient.currentSMTPServer, smtpClient.currentSMTPPort, error}),
                    smtpClient.currentMailToSend);
        }
    }

    private static void handleTimeoutOrUnexpectedErrorAfterEstablishedConnection(
            SMTPClient smtpClient, Throwable error) throws Throwable {
        if (error instanceof SocketTimeoutException) {
            Integer socketTimeout = smtpClient.socketToServer.getSoTimeout() / (60 * 1000);
            Mail.addDeliveryError(GeneralHelper.getTextInLanguage(
                    Session.getIDTextMapping(
                    smtpClient.currentSession), 187,
                    new Object[]{smtpClient.currentSMTPServer, smtpClient.currentSMTPPort, socketTimeout}),
                    smtpClient.currentMailToSend);
        } else {
            Mail.addDeliveryError(GeneralHelper.getTextInLanguage(
                    Session.getIDTextMapping(smtpClient.currentSession),
                    188,
                    new Object[]{smtpClient.currentSMTPServer, smtpClient.currentSMTPPort, error}),
                    smtpClient.currentMailToSend);
        }
    }

    private static void handleTimeoutOrUnexpectedError(
            SMTPClient smtpClient, Throwable error) throws Throwable {
        if (error instanceof SocketTimeoutException) {
            handleTimeout(smtpClient);
        } else {
            handleUnexpectedError(error, smtpClient);
        }
    }

    private static void handleTimeout(SMTPClient smtpClient) throws Throwable {
        Integer socketTimeout = smtpClient.socketToServer.getSoTimeout() / (60 * 1000);
        Mail.addDeliveryError(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(smtpClient.currentSession),
                189,
                new Object[]{smtpClient.currentSMTPServer,
            smtpClient.currentSMTPPort,
            smtpClient.toServer,
            socketTimeout}), smtpClient.currentMailToSend);
    }

    private static void handleTimeoutDuringAuthentication(
            SMTPClient smtpClient) throws Throwable {
        Integer socketTimeout = smtpClient.socketToServer.getSoTimeout() / (60 * 1000);
        Mail.addDeliveryError(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(smtpClient.currentSession),
                190,
                new Object[]{smtpClient.currentSMTPServer,
            smtpClient.currentSMTPPort,
            socketTimeout}), smtpClient.currentMailToSend);
    }

    private static void handleUnexpectedErrorAfterMailTransmission(
            Throwable error, SMTPClient smtpClient) {
        Mail.addDeliveryError(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(smtpClient.currentSession),
                191,
                new Object[]{smtpClient.currentSMTPServer,
            smtpClient.currentSMTPPort,
            error}), smtpClient.currentMailToSend);
    }

    private static void handleUnexpectedErrorDuringAuthentication(
            Throwable error, SMTPClient smtpClient) {
        Mail.addDeliveryError(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(smtpClient.currentSession),
                192,
                new Object[]{smtpClient.currentSMTPServer,
            smtpClient.currentSMTPPort,
            error}), smtpClient.currentMailToSend);
    }

    private static void handleUnexpectedError(Throwable error,
            SMTPClient smtpClient) {
        Mail.addDeliveryError(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(smtpClient.currentSession),
                193,
                new Object[]{smtpClient.currentSMTPServer,
            smtpClient.currentSMTPPort,
            smtpClient.toServer,
            error}), smtpClient.currentMailToSend);
    }

    private static void handleAuthenticationNotSuccessful(SMTPClient smtpClient) {
        String authExceptionStackTraceStr = "";
        if (smtpClient.authenticationException != null) {
            smtpClient.generalPurposeSB.setLength(0);
            smtpClient.generalPurposeSB.append(": ").append(GeneralHelper.getStackTrace(smtpClient.authenticationException));
            authExceptionStackTraceStr = smtpClient.generalPurposeSB.toString();
        }
        Mail.addDeliveryError(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(smtpClient.currentSession),
                194,
                new Object[]{smtpClient.currentSMTPServer,
            smtpClient.currentSMTPPort,
            smtpClient.authenticationException == null ? "." : authExceptionStackTraceStr}), smtpClient.currentMailToSend);
    }

    private static void handleSecureAuthenticationFailed(SMTPClient smtpClient) {
        Mail.addDeliveryError(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(smtpClient.currentSession),
                195,
                new Object[]{smtpClient.currentSMTPServer,
            smtpClient.currentSMTPPort}), smtpClient.currentMailToSend);
    }

    private static void handleNoSecureAuthenticationAvailable(SMTPClient smtpClient) {
        Mail.addDeliveryError(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(smtpClient.currentSession),
                196,
                new Object[]{smtpClient.currentSMTPServer,
            smtpClient.currentSMTPPort}), smtpClient.currentMailToSend);
    }

    private static void handleEncryptionEstablishingNotSuccessful(
            SMTPClient smtpClient) {
        Mail.addDeliveryError(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(smtpClient.currentSession),
                197,
                new Object[]{smtpClient.currentSMTPServer,
            smtpClient.currentSMTPPort}), smtpClient.currentMailToSend);
    }

    private static void handleNoEncryptionAvailable(SMTPClient smtpClient) {
        Mail.addDeliveryError(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(smtpClient.currentSession),
                198,
                new Object[]{smtpClient.currentSMTPServer,
            smtpClient.currentSMTPPort}), smtpClient.currentMailToSend);
    }

    private static void handleMailSizeNotAccepted(SMTPClient smtpClient) {
        String maxMailSizeText = GeneralHelper.getSizeText(smtpClient.maxMailSize, smtpClient.generalPurposeSB);
        String currentMailSizeText = GeneralHelper.getSizeText(Mail.getFileSizeInBytes(smtpClient.currentMailToSend), smtpClient.generalPurposeSB);
        Mail.addDeliveryError(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(smtpClient.currentSession),
                199,
                new Object[]{smtpClient.currentSMTPServer,
            smtpClient.currentSMTPPort,
            maxMailSizeText,
            currentMailSizeText}), smtpClient.currentMailToSend);
    }

    private static void handleHELONotSuccessful(SMTPClient smtpClient) {
        Mail.addDeliveryError(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(smtpClient.currentSession),
                200,
                new Object[]{smtpClient.currentSMTPServer,
            smtpClient.currentSMTPPort}), smtpClient.currentMailToSend);
    }

    private static void handleErrorCodeReceivedOnFirstLine(
            SMTPClient smtpClient) {
        Mail.addDeliveryError(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(smtpClient.currentSession),
                201,
                new Object[]{smtpClient.currentSMTPServer,
            smtpClient.currentSMTPPort,
            smtpClient.fromServer}), smtpClient.currentMailToSend);
    }

    private static void handleErrorOnEstablishingEncryption(Throwable error,
            SMTPClient smtpClient) {
        Mail.addDeliveryError(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(smtpClient.currentSession),
                202,
                new Object[]{smtpClient.currentSMTPServer,
            smtpClient.currentSMTPPort,
            error}), smtpClient.currentMailToSend);
    }

    private static void handleErrorOnEstablishingEncryptionUsingSTARTTLS(
            Throwable error, SMTPClient smtpClient) {
        Mail.addDeliveryError(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(smtpClient.currentSession),
                407,
                new Object[]{smtpClient.currentSMTPServer,
            smtpClient.currentSMTPPort,
            error}), smtpClient.currentMailToSend);
    }

    private static void handleServerRefusedConnection(SMTPClient smtpClient) {
        Mail.addDeliveryError(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(smtpClient.currentSession),
                184,
                new Object[]{smtpClient.currentSMTPServer,
            smtpClient.currentSMTPPort}), smtpClient.currentMailToSend);
    }

    private static String getLine(SMTPClient smtpClient) throws Throwable {
        String result = FBMSBufferedSocketInputStreamReader.readLine(smtpClient.generalPurposeSB, smtpClient.fbmsBSR);
        if (result == null || result.charAt(3) != '-') {
            return result;
        }
        return handleMultiLine(result, smtpClient);
    }

    private static String handleMultiLine(String firstLine, SMTPClient smtpClient) throws Throwable {
        if (smtpClient.multiLineSB == null) {
            smtpClient.multiLineSB = FBMSStringBuilder.construct(150);
        } else {
            smtpClient.multiLineSB.setLength(0);
        }
        smtpClient.multiLineSB.append(firstLine);
        while (true) {
            smtpClient.multiLineSB.append("\r\n");
            String helper = FBMSBufferedSocketInputStreamReader.readLine(smtpClient.generalPurposeSB, smtpClient.fbmsBSR);
            if (helper == null) {
                smtpClient.multiLineSB.append("\r\n");
                return smtpClient.multiLineSB.toString();
            }
            smtpClient.multiLineSB.append(helper);
            if (helper.charAt(3) != '-') {
                smtpClient.multiLineSB.append("\r\n");
                return smtpClient.multiLineSB.toString();
            }
        }
    }

    private static boolean establishConnection(
            InetAddress ipAdressToConnectTo, int portToConnectTo,
            boolean encrypted, SMTPClient smtpClient) throws Throwable {
        smtpClient.isConnectionEncrypted = false;
        smtpClient.startTLSAvailable = false;
        smtpClient.authPlainAvailable = false;
        smtpClient.authLoginAvailable = false;
        smtpClient.authCRAMMD5Available = false;
        smtpClient.authSuccessful = false;
        smtpClient.maxMailSize = Long.MAX_VALUE;
        try {
            smtpClient.socketToServer = new Socket();
            smtpClient.socketToServer.connect(new InetSocketAddress(
                    ipAdressToConnectTo, portToConnectTo), 5000);
        } catch (Throwable error) {
            handleErrorOnEstablishingConnection(smtpClient, error);
            callCloseConnection(false, smtpClient);
            return false;
        }
        smtpClient.fromServer = "";
        if (encrypted) {
            try {
                SSLSocket sslSocket = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(
                        smtpClient.socketToServer, smtpClient.socketToServer.getInetAddress().getHostName(),
                        smtpClient.socketToServer.getPort(), true);
                sslSocket.setUseClientMode(true);
                checkHostNameOnHandshake(sslSocket);
                sslSocket.startHandshake();
                smtpClient.socketToServer = sslSocket;
                smtpClient.isConnectionEncrypted = true;
            } catch (Throwable error) {
                handleErrorOnEstablishingEncryption(error, smtpClient);
                callCloseConnection(false, smtpClient);
                return false;
            }
        }
        smtpClient.socketToServer.setSoTimeout(5 * 60 * 1000);
        smtpClient.inputStreamFromServer = smtpClient.socketToServer.getInputStream();
        smtpClient.outputStreamToServer = smtpClient.socketToServer.getOutputStream();
        smtpClient.socketSendBufferSize = smtpClient.socketToServer.getSendBufferSize();
        smtpClient.fbmsBSR = FBMSBufferedSocketInputStreamReader.construct(
                smtpClient.inputStreamFromServer, smtpClient.socketToServer.getReceiveBufferSize());
        int maximum = 17 + Mail.getFileSizeInBytes(smtpClient.currentMailToSend) / smtpClient.socketSendBufferSize;
        MailSendingProgressForm.initializeProgressBar(maximum, smtpClient.mailSendingProgressForm);
        try {
            smtpClient.fromServer = getLine(smtpClient);
        } catch (Throwable error) {
            handleTimeoutOrUnexpectedErrorAfterEstablishedConnection(smtpClient, error);
            callCloseConnection(false, smtpClient);
            return false;
        }
        if (smtpClient.fromServer == null) {
            handleServerRefusedConnection(smtpClient);
            callCloseConnection(false, smtpClient);
            return false;
        }
        if (!smtpClient.fromServer.startsWith("220")) {
            handleErrorCodeReceivedOnFirstLine(smtpClient);
            callCloseConnection(true, smtpClient);
            return false;
        }
        return true;
    }

    private static boolean establishConnectionSaving(
            InetAddress ipAdressToConnectTo, int portToConnectTo,
            boolean encrypted, SMTPClient smtpClient) throws Throwable {
        smtpClient.isConnectionEncrypted = false;
        smtpClient.startTLSAvailable = false;
        smtpClient.authPlainAvailable = false;
        smtpClient.authLoginAvailable = false;
        smtpClient.authCRAMMD5Available = false;
        smtpClient.authSuccessful = false;
        smtpClient.maxMailSize = Long.MAX_VALUE;
        try {
            smtpClient.socketToServer = new Socket();
            smtpClient.socketToServer.connect(new InetSocketAddress(
                    ipAdressToConnectTo, portToConnectTo), 5000);
        } catch (Throwable error) {
            handleErrorOnEstablishingConnection(smtpClient, error);
            callCloseConnection(false, smtpClient);
            return false;
        }
        smtpClient.fromServer = "";
        if (encrypted) {
            try {
                SSLSocket sslSocket = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(
                        smtpClient.socketToServer, smtpClient.socketToServer.getInetAddress().getHostName(),
                        smtpClient.socketToServer.getPort(), true);
                sslSocket.setUseClientMode(true);
                checkHostNameOnHandshake(sslSocket);
                sslSocket.startHandshake();
                smtpClient.socketToServer = sslSocket;
                smtpClient.isConnectionEncrypted = true;
            } catch (Throwable error) {
                handleErrorOnEstablishingEncryption(error, smtpClient);
                callCloseConnection(false, smtpClient);
                return false;
            }
        }
        smtpClient.socketToServer.setSoTimeout(5 * 60 * 1000);
        smtpClient.inputStreamFromServer = smtpClient.socketToServer.getInputStream();
        smtpClient.outputStreamToServer = smtpClient.socketToServer.getOutputStream();
        smtpClient.socketSendBufferSize = smtpClient.socketToServer.getSendBufferSize();
        smtpClient.fbmsBSR = FBMSBufferedSocketInputStreamReader.construct(
                smtpClient.inputStreamFromServer, smtpClient.socketToServer.getReceiveBufferSize());
        int maximum = 17 + Mail.getFileSizeInBytes(smtpClient.currentMailToSend) / smtpClient.socketSendBufferSize;
        MailSavingProgressForm.initializeProgressBar(maximum, smtpClient.mailSavingProgressForm);
        try {
            smtpClient.fromServer = getLine(smtpClient);
        } catch (Throwable error) {
            handleTimeoutOrUnexpectedErrorAfterEstablishedConnection(smtpClient, error);
            callCloseConnection(false, smtpClient);
            return false;
        }
        if (smtpClient.fromServer == null) {
            handleServerRefusedConnection(smtpClient);
            callCloseConnection(false, smtpClient);
            return false;
        }
        if (!smtpClient.fromServer.startsWith("220")) {
            handleErrorCodeReceivedOnFirstLine(smtpClient);
            callCloseConnection(true, smtpClient);
            return false;
        }
        return true;
    }

    // the handshake fails unless the server's certificate names the host connected to
    private static void checkHostNameOnHandshake(SSLSocket sslSocket) {
        SSLParameters sslParameters = sslSocket.getSSLParameters();
        sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
        sslSocket.setSSLParameters(sslParameters);
    }

    private static void conductSTARTTLS(SMTPClient smtpClient) throws Throwable {
        smtpClient.fromServer = "";
        smtpClient.toServer = "STARTTLS";
        writeCRLFLine(smtpClient);
        try {
            smtpClient.fromServer = getLine(smtpClient);
        } catch (Throwable error) {
            handleTimeoutOrUnexpectedError(smtpClient, error);
            callCloseConnection(false, smtpClient);
            return;
        }
        if (!smtpClient.fromServer.startsWith("220")) {
            handleErrorCodeReceived(smtpClient);
            callCloseConnection(true, smtpClient);
        } else {
            try {
                SSLSocket sslSocket = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(
                        smtpClient.socketToServer, smtpClient.socketToServer.getInetAddress().getHostName(),
                        smtpClient.socketToServer.getPort(), true);
                sslSocket.setUseClientMode(true);
                checkHostNameOnHandshake(sslSocket);
                sslSocket.startHandshake();
                smtpClient.socketToServer = sslSocket;
                smtpClient.socketToServer.setSoTimeout(5 * 60 * 1000);
                smtpClient.inputStreamFromServer = smtpClient.socketToServer.getInputStream();
                smtpClient.outputStreamToServer = smtpClient.socketToServer.getOutputStream();
                smtpClient.socketSendBufferSize = smtpClient.socketToServer.getSendBufferSize();
                FBMSBufferedSocketInputStreamReader.setInputStream(
                        smtpClient.inputStreamFromServer, smtpClient.fbmsBSR);
                smtpClient.isConnectionEncrypted = true;
                smtpClient.startTLSAvailable = false;
                smtpClient.authPlainAvailable = false;
                smtpClient.authLoginAvailable = false;
                smtpClient.authCRAMMD5Available = false;
                smtpClient.authSuccessful = false;
            } catch (Throwable error) {
                handleSTARTTLSFailed(error, smtpClient);
                return;
            }
        }
    }

    private static void handleSTARTTLSFailed(Throwable error, SMTPClient smtpClient) {
        smtpClient.startTLSAvailable = false;
        smtpClient.authPlainAvailable = false;
        smtpClient.authLoginAvailable = false;
        smtpClient.authCRAMMD5Available = false;
        smtpClient.authSuccessful = false;
        callCloseConnection(false, smtpClient);
        handleErrorOnEstablishingEncryptionUsingSTARTTLS(error, smtpClient);
    }

    private static HashSet<MailAddress> transmitRecipients(HashSet<MailAddress> recipients,
            SMTPClient smtpClient) throws Throwable {
        HashSet<MailAddress> recipientsStillToSend = new HashSet<MailAddress>();
        for (MailAddress recipient : recipients) {
            smtpClient.generalPurposeSB.setLength(0);
            smtpClient.generalPurposeSB.append("RCPT TO: <").append(MailAddress.getAsciiAddress(recipient)).append(">");
            smtpClient.toServer = smtpClient.generalPurposeSB.toString();
            writeCRLFLine(smtpClient);
            smtpClient.fromServer = getLine(smtpClient);
            if (!smtpClient.fromServer.startsWith("250")) {
                recipientsStillToSend.add(recipient);
                handleErrorCodeReceived(smtpClient);
            }
        }
        return recipientsStillToSend;
    }

    private static boolean conductMAILFROMViaCertain(
            MailAddress specificSenderAddress, SMTPClient smtpClient) throws Throwable {
        if (specificSenderAddress != null && !MailAddress.getRawAddress(specificSenderAddress).isEmpty()) {
            smtpClient.generalPurposeSB.setLength(0);
            smtpClient.generalPurposeSB.append("MAIL FROM: <").append(MailAddress.getAsciiAddress(specificSenderAddress)).append(">");
            smtpClient.toServer = smtpClient.generalPurposeSB.toString();
        } else {
            smtpClient.generalPurposeSB.setLength(0);
            smtpClient.generalPurposeSB.append("MAIL FROM: <").append(
                    MailAddress.getAsciiAddress(Mail.getSenderAddress(smtpClient.currentMailToSend))).append(">");
            smtpClient.toServer = smtpClient.generalPurposeSB.toString();
        }
        writeCRLFLine(smtpClient);
        try {
            smtpClient.fromServer = getLine(smtpClient);
        } catch (Throwable error) {
            handleTimeoutOrUnexpectedError(smtpClient, error);
            callCloseConnection(false, smtpClient);
            return false;
        }
        if (!smtpClient.fromServer.startsWith("250")) {
            handleErrorCodeReceived(smtpClient);
            callCloseConnection(true, smtpClient);
            return false;
        }
        return true;
    }

    private static boolean conductDATA(SMTPClient smtpClient) throws Throwable {
        try {
            smtpClient.toServer = "DATA";
            writeCRLFLine(smtpClient);
            smtpClient.socketToServer.setSoTimeout(2 * 60 * 1000);
            try {
                smtpClient.fromServer = getLine(smtpClient);
            } catch (Throwable error) {
                handleTimeoutOrUnexpectedError(smtpClient, error);
                callCloseConnection(false, smtpClient);
                return false;
            }
            if (!smtpClient.fromServer.startsWith("354")) {
                handleErrorCodeReceived(smtpClient);
                callCloseConnection(true, smtpClient);
                return false;
            }
            smtpClient.socketToServer.setSoTimeout(3 * 60 * 1000);
            FBMSByteArrayBuilder.writeToUTF8AndUpdateProgressBar(smtpClient.outputStreamToServer,
                    smtpClient.socketSendBufferSize, smtpClient.mailSendingProgressForm,
                    Mail.setToNullAndGetMailContent(smtpClient.currentMailToSend));
        } catch (Throwable error) {
            handleGeneralError(error, smtpClient);
            callCloseConnection(true, smtpClient);
            return false;
        }
        smtpClient.outputStreamToServer.write(GeneralHelper.crLFdotCRLF, 0, GeneralHelper.crLFdotCRLF.length);
        smtpClient.socketToServer.setSoTimeout(10 * 60 * 1000);
        try {
            smtpClient.fromServer = getLine(smtpClient);
        } catch (Throwable error) {
            handleTimeoutOrUnexpectedErrorAfterMailTransmission(smtpClient, error);
            callCloseConnection(false, smtpClient);
            return false;
        }
        if (!smtpClient.fromServer.startsWith("250")) {
            handleErrorCodeReceivedAfterFinishingMailTransmission(smtpClient);
            callCloseConnection(true, smtpClient);
            return false;
        }
        return true;
    }

    private static boolean conductDATASave(SMTPClient smtpClient) throws Throwable {
        try {
            smtpClient.toServer = "DATA " + smtpClient.mailToSaveID;
            writeCRLFLine(smtpClient);
            smtpClient.socketToServer.setSoTimeout(2 * 60 * 1000);
            try {
                smtpClient.fromServer = getLine(smtpClient);
            } catch (Throwable error) {
                handleTimeoutOrUnexpectedError(smtpClient, error);
                callCloseConnection(false, smtpClient);
                return false;
            }
            if (!smtpClient.fromServer.startsWith("354")) {
                handleErrorCodeReceived(smtpClient);
                callCloseConnection(true, smtpClient);
                return false;
            }
            smtpClient.socketToServer.setSoTimeout(3 * 60 * 1000);
            FBMSByteArrayBuilder.writeToUTF8AndUpdateProgressBar(smtpClient.outputStreamToServer,
                    smtpClient.socketSendBufferSize, smtpClient.mailSavingProgressForm,
                    Mail.setToNullAndGetMailContent(smtpClient.currentMailToSend));
        } catch (Throwable error) {
            handleGeneralError(error, smtpClient);
            callCloseConnection(true, smtpClient);
            return false;
        }
        smtpClient.outputStreamToServer.write(GeneralHelper.crLFdotCRLF, 0, GeneralHelper.crLFdotCRLF.length);
        smtpClient.socketToServer.setSoTimeout(10 * 60 * 1000);
        try {
            smtpClient.fromServer = getLine(smtpClient);
        } catch (Throwable error) {
            handleTimeoutOrUnexpectedErrorAfterMailTransmission(smtpClient, error);
            callCloseConnection(false, smtpClient);
            return false;
        }
        if (!smtpClient.fromServer.startsWith("250")) {
            handleErrorCodeReceivedAfterFinishingMailTransmission(smtpClient);
            callCloseConnection(true, smtpClient);
            return false;
        }
        smtpClient.mailToSaveID = smtpClient.fromServer.substring(smtpClient.fromServer.lastIndexOf(' ') + 1);
        return true;
    }

    public static String getmailIDOfSavedMail(SMTPClient smtpClient) {
        return smtpClient.mailToSaveID;
    }

    private static void conductQUIT(SMTPClient smtpClient) throws Throwable {
        smtpClient.toServer = "QUIT";
        writeCRLFLine(smtpClient);
        try {
            smtpClient.fromServer = getLine(smtpClient);
        } catch (Throwable error) {
            handleTimeoutOrUnexpectedErrorOnQUIT(smtpClient, error);
            return;
        }
        if (smtpClient.fromServer != null
                && !smtpClient.fromServer.startsWith("221")) {
            handleErrorCodeReceivedOnQUIT(smtpClient);
        }
    }

    public static void callSaveMail(Mail mailToSave, SMTPAccount smtpAccount,
            SMTPClient smtpClient, FBMSStringBuilder sb) throws Throwable {
        try {
            smtpClient.currentMailToSend = mailToSave;
            smtpClient.generalPurposeSB = sb;
            ArrayList<String> smtpServers = SMTPAccount.getSMTPServers(smtpAccount);
            for (int i = 0; i < smtpServers.size(); i++) {
                String smtpServer = smtpServers.get(i);
                InetAddress ipAdressToConnectTo = InetAddress.getByName(smtpServer);
                smtpClient.generalPurposeSB.setLength(0);
                smtpClient.generalPurposeSB.append(smtpServer).append(" [").append(ipAdressToConnectTo.getHostAddress()).append("]");
                smtpClient.currentSMTPServer = smtpClient.generalPurposeSB.toString();
                smtpClient.currentSMTPPort = SMTPAccount.getSMTPPort(smtpAccount);
                smtpClient.fromServer = "";
                smtpClient.toServer = "";
                updateCurrentStateSaving(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(smtpClient.currentSession),
                        311,
                        new Object[]{smtpClient.currentSMTPServer, smtpClient.currentSMTPPort}), smtpClient);
                if (establishConnectionSaving(ipAdressToConnectTo,
                        SMTPAccount.getSMTPPort(smtpAccount),
                        SMTPAccount.getIsSSLPort(smtpAccount), smtpClient)) {
                    updateCurrentStateSaving(GeneralHelper.getTextInLanguage(
                            Session.getIDTextMapping(smtpClient.currentSession),
                            312, null), smtpClient);
                    if (i > 0) {
                        smtpServers.remove(i);
                        smtpServers.add(0, smtpServer);
                    }
                    saveMail(smtpAccount, ipAdressToConnectTo, smtpClient);
                    break;
                }
            }
        } catch (Throwable error) {
            handleGeneralError(error, smtpClient);
        }
        callCloseConnection(false, smtpClient);
    }

    private static void saveMail(SMTPAccount smtpAccount,
            InetAddress ipAdressToConnectTo, SMTPClient smtpClient) throws Throwable {
        updateCurrentStateSaving("HELO/EHLO...", smtpClient);
        smtpClient.heloSuccessful = conductHELOEHLO(smtpClient);
        if (!smtpClient.heloSuccessful) {
            handleHELONotSuccessful(smtpClient);
            callCloseConnection(true, smtpClient);
            return;
        }
        if (smtpClient.maxMailSize < Mail.getFileSizeInBytes(smtpClient.currentMailToSend)) {
            handleMailSizeNotAccepted(smtpClient);
            callCloseConnection(true, smtpClient);
            return;
        }
        updateCurrentStateSaving(GeneralHelper.getTextInLanguage(
                Session.getIDTextMapping(smtpClient.currentSession),
                312, null), smtpClient);
        updateCurrentStateSaving(GeneralHelper.getTextInLanguage(
                Session.getIDTextMapping(smtpClient.currentSession),
                314, null), smtpClient);
        if (!smtpClient.isConnectionEncrypted && smtpClient.startTLSAvailable
                && SMTPAccount.getSMTPTLS(smtpAccount) != 0) {
            conductSTARTTLS(smtpClient);
            if (!smtpClient.isConnectionEncrypted
                    && SMTPAccount.getSMTPTLS(smtpAccount) == 1) {
                callCloseConnection(true, smtpClient);
                if (!establishConnection(ipAdressToConnectTo,
                        SMTPAccount.getSMTPPort(smtpAccount), false, smtpClient)) {
                    return;
                }
            }
            if (!smtpClient.isConnectionEncrypted
                    && SMTPAccount.getSMTPTLS(smtpAccount) == 2) {
                handleEncryptionEstablishingNotSuccessful(smtpClient);
                return;
            }
            smtpClient.heloSuccessful = conductHELOEHLO(smtpClient);
            if (!smtpClient.heloSuccessful) {
                handleHELONotSuccessful(smtpClient);
                callCloseConnection(true, smtpClient);
                return;
            }
        }
        if (!smtpClient.isConnectionEncrypted && !smtpClient.startTLSAvailable
                && SMTPAccount.getSMTPTLS(smtpAccount) == 2) {
            handleNoEncryptionAvailable(smtpClient);
            return;
        }
        if (smtpClient.isConnectionEncrypted) {
            updateCurrentStateSaving(GeneralHelper.getTextInLanguage(
                    Session.getIDTextMapping(smtpClient.currentSession),
                    315, null), smtpClient);
        } else {
            updateCurrentStateSaving(GeneralHelper.getTextInLanguage(
                    Session.getIDTextMapping(smtpClient.currentSession),
                    316, null), smtpClient);
        }
        updateCurrentStateSaving(GeneralHelper.getTextInLanguage(
                Session.getIDTextMapping(smtpClient.currentSession),
                317, null), smtpClient);
        if (SMTPAccount.getSMTPServerNeedsAuthentication(smtpAccount)) {
            if (smtpClient.authCRAMMD5Available) {
                smtpClient.authSuccessful = authenticate(smtpAccount, cramMD5AuthMethod, smtpClient);
                if (!smtpClient.authSuccessful && !smtpClient.isConnectionEncrypted
                        && SMTPAccount.getNoInsecurePWTransmission(smtpAccount)) {
                    handleSecureAuthenticationFailed(smtpClient);
                    callCloseConnection(true, smtpClient);
                    return;
                }
            } else {
                if (!smtpClient.isConnectionEncrypted
                        && SMTPAccount.getNoInsecurePWTransmission(smtpAccount)) {
                    handleNoSecureAuthenticationAvailable(smtpClient);
                    callCloseConnection(true, smtpClient);
                    return;
                }
            }
            if (!smtpClient.authSuccessful && smtpClient.authLoginAvailable) {
                smtpClient.authSuccessful = authenticate(smtpAccount, loginAuthMethod, smtpClient);
            }
            if (!smtpClient.authSuccessful && smtpClient.authPlainAvailable) {
                smtpClient.authSuccessful = authenticate(smtpAccount, plainAuthMethod, smtpClient);
            }
            if (!smtpClient.authSuccessful) {
                handleAuthenticationNotSuccessful(smtpClient);
                callCloseConnection(true, smtpClient);
                return;
            }
        }
        updateCurrentStateSaving(GeneralHelper.getTextInLanguage(
                Session.getIDTextMapping(smtpClient.currentSession),
                312, null), smtpClient);
        updateCurrentStateSaving("MAIL FROM...", smtpClient);
        if (!conductMAILFROMViaCertain(SMTPAccount.getSenderMailAddress(smtpAccount), smtpClient)) {
            return;
        }
        updateCurrentStateSaving(GeneralHelper.getTextInLanguage(
                Session.getIDTextMapping(smtpClient.currentSession),
                312, null), smtpClient);
        updateCurrentStateSaving("RCPT TO...", smtpClient);
        HashSet<MailAddress> recipientsStillToSend;
        try {
            recipientsStillToSend = transmitRecipients(Mail.getRecipients(smtpClient.currentMailToSend), smtpClient);
        } catch (Throwable error) {
            handleTimeoutOrUnexpectedError(smtpClient, error);
            callCloseConnection(false, smtpClient);
            return;
        }
        if (!recipientsStillToSend.isEmpty()) {
            handleNotAllRecipientsAccepted(recipientsStillToSend, smtpClient);
            callCloseConnection(true, smtpClient);
            return;
        }
        updateCurrentStateSaving(GeneralHelper.getTextInLanguage(
                Session.getIDTextMapping(smtpClient.currentSession),
                312, null), smtpClient);
        updateCurrentStateSaving("DATA...", smtpClient);
        if (!conductDATASave(smtpClient)) {
            return;
        }
        updateCurrentStateSaving(GeneralHelper.getTextInLanguage(
                Session.getIDTextMapping(smtpClient.currentSession),
                312, null), smtpClient);
        Mail.setRecipients(recipientsStillToSend, smtpClient.currentMailToSend);
        updateCurrentStateSaving("QUIT...", smtpClient);
        conductQUIT(smtpClient);
        updateCurrentStateSaving(GeneralHelper.getTextInLanguage(
                Session.getIDTextMapping(smtpClient.currentSession),
                312, null), smtpClient);
    }

    public static void callSendMailViaCertainSMTPServer(Mail mailToSend,
            SMTPAccount smtpAccount, SMTPClient smtpClient, FBMSStringBuilder sb)
            throws Throwable {
        try {
            smtpClient.currentMailToSend = mailToSend;
            smtpClient.generalPurposeSB = sb;
            ArrayList<String> smtpServers = SMTPAccount.getSMTPServers(smtpAccount);
            for (int i = 0; i < smtpServers.size(); i++) {
                String smtpServer = smtpServers.get(i);
                InetAddress ipAdressToConnectTo = InetAddress.getByName(smtpServer);
                smtpClient.generalPurposeSB.setLength(0);
                smtpClient.generalPurposeSB.append(smtpServer).append(" [").append(ipAdressToConnectTo.getHostAddress()).append("]");
                smtpClient.currentSMTPServer = smtpClient.generalPurposeSB.toString();
                smtpClient.currentSMTPPort = SMTPAccount.getSMTPPort(smtpAccount);
                smtpClient.fromServer = "";
                smtpClient.toServer = "";
                updateCurrentState(GeneralHelper.getTextInLanguage(
                        Session.getIDTextMapping(smtpClient.currentSession),
                        311,
                        new Object[]{smtpClient.currentSMTPServer, smtpClient.currentSMTPPort}), smtpClient);
                if (establishConnection(ipAdressToConnectTo,
                        SMTPAccount.getSMTPPort(smtpAccount),
                        SMTPAccount.getIsSSLPort(smtpAccount), smtpClient)) {
                    updateCurrentState(GeneralHelper.getTextInLanguage(
                            Session.getIDTextMapping(smtpClient.currentSession),
                            312, null), smtpClient);
                    if (i > 0) {
                        smtpServers.remove(i);
                        smtpServers.add(0, smtpServer);
                    }
                    sendMailViaCertainSMTPServer(smtpAccount, ipAdressToConnectTo,
                            smtpClient);
                    break;
                }
            }
        } catch (Throwable error) {
            handleGeneralError(error, smtpClient);
        }
        callCloseConnection(false, smtpClient);
    }

    private static void updateCurrentStateSaving(String state, SMTPClient smtpClient) {
        if (smtpClient.mailSavingProgressForm != null) {
            MailSavingProgressForm.updateCurrentState(state, smtpClient.mailSavingProgressForm);
        }
    }

    private static void updateCurrentState(String state, SMTPClient smtpClient) {
        if (smtpClient.mailSendingProgressForm != null) {
            MailSendingProgressForm.updateCurrentState(state, smtpClient.mailSendingProgressForm);
        }
    }

    private static void sendMailViaCertainSMTPServer(SMTPAccount smtpAccount,
            InetAddress ipAdressToConnectTo, SMTPClient smtpClient) throws Throwable {
        updateCurrentState("HELO/EHLO...", smtpClient);
        smtpClient.heloSuccessful = conductHELOEHLO(smtpClient);
        if (!smtpClient.heloSuccessful) {
            handleHELONotSuccessful(smtpClient);
            callCloseConnection(true, smtpClient);
            return;
        }
        if (smtpClient.maxMailSize < Mail.getFileSizeInBytes(smtpClient.currentMailToSend)) {
            handleMailSizeNotAccepted(smtpClient);
            callCloseConnection(true, smtpClient);
            return;
        }
        updateCurrentState(GeneralHelper.getTextInLanguage(
                Session.getIDTextMapping(smtpClient.currentSession),
                312, null), smtpClient);
        updateCurrentState(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(smtpClient.currentSession),
                314, null), smtpClient);
        if (!smtpClient.isConnectionEncrypted && smtpClient.startTLSAvailable
                && SMTPAccount.getSMTPTLS(smtpAccount) != 0) {
            conductSTARTTLS(smtpClient);
            if (!smtpClient.isConnectionEncrypted
                    && SMTPAccount.getSMTPTLS(smtpAccount) == 1) {
                callCloseConnection(true, smtpClient);
                if (!establishConnection(ipAdressToConnectTo,
                        SMTPAccount.getSMTPPort(smtpAccount), false, smtpClient)) {
                    return;
                }
            }
            if (!smtpClient.isConnectionEncrypted
                    && SMTPAccount.getSMTPTLS(smtpAccount) == 2) {
                handleEncryptionEstablishingNotSuccessful(smtpClient);
                return;
            }
            smtpClient.heloSuccessful = conductHELOEHLO(smtpClient);
            if (!smtpClient.heloSuccessful) {
                handleHELONotSuccessful(smtpClient);
                callCloseConnection(true, smtpClient);
                return;
            }
        }
        if (!smtpClient.isConnectionEncrypted && !smtpClient.startTLSAvailable
                && SMTPAccount.getSMTPTLS(smtpAccount) == 2) {
            handleNoEncryptionAvailable(smtpClient);
            return;
        }
        if (smtpClient.isConnectionEncrypted) {
            updateCurrentState(GeneralHelper.getTextInLanguage(
                    Session.getIDTextMapping(smtpClient.currentSession),
                    315, null), smtpClient);
        } else {
            updateCurrentState(GeneralHelper.getTextInLanguage(
                    Session.getIDTextMapping(smtpClient.currentSession),
                    316, null), smtpClient);
        }
        updateCurrentState(GeneralHelper.getTextInLanguage(
                Session.getIDTextMapping(smtpClient.currentSession),
                317, null), smtpClient);
        if (SMTPAccount.getSMTPServerNeedsAuthentication(smtpAccount)) {
            if (smtpClient.authCRAMMD5Available) {
                smtpClient.authSuccessful = authenticate(smtpAccount, cramMD5AuthMethod, smtpClient);
                if (!smtpClient.authSuccessful && !smtpClient.isConnectionEncrypted
                        && SMTPAccount.getNoInsecurePWTransmission(smtpAccount)) {
                    handleSecureAuthenticationFailed(smtpClient);
                    callCloseConnection(true, smtpClient);
                    return;
                }
            } else {
                if (!smtpClient.isConnectionEncrypted
                        && SMTPAccount.getNoInsecurePWTransmission(smtpAccount)) {
                    handleNoSecureAuthenticationAvailable(smtpClient);
                    callCloseConnection(true, smtpClient);
                    return;
                }
            }
            if (!smtpClient.authSuccessful && smtpClient.authLoginAvailable) {
                smtpClient.authSuccessful = authenticate(smtpAccount, loginAuthMethod, smtpClient);
            }
            if (!smtpClient.authSuccessful && smtpClient.authPlainAvailable) {
                smtpClient.authSuccessful = authenticate(smtpAccount, plainAuthMethod, smtpClient);
            }
            if (!smtpClient.authSuccessful) {
                handleAuthenticationNotSuccessful(smtpClient);
                callCloseConnection(true, smtpClient);
                return;
            }
        }
        updateCurrentState(GeneralHelper.getTextInLanguage(
                Session.getIDTextMapping(smtpClient.currentSession),
                312, null), smtpClient);
        updateCurrentState("MAIL FROM...", smtpClient);
        if (!conductMAILFROMViaCertain(SMTPAccount.getSenderMailAddress(smtpAccount), smtpClient)) {
            return;
        }
        updateCurrentState(GeneralHelper.getTextInLanguage(
                Session.getIDTextMapping(smtpClient.currentSession),
                312, null), smtpClient);
        updateCurrentState("RCPT TO...", smtpClient);
        HashSet<MailAddress> recipientsStillToSend;
        try {
            recipientsStillToSend = transmitRecipients(Mail.getRecipients(smtpClient.currentMailToSend), smtpClient);
        } catch (Throwable error) {
            handleTimeoutOrUnexpectedError(smtpClient, error);
            callCloseConnection(false, smtpClient);
            return;
        }
        if (!recipientsStillToSend.isEmpty()) {
            handleNotAllRecipientsAccepted(recipientsStillToSend, smtpClient);
            callCloseConnection(true, smtpClient);
            return;
        }
        updateCurrentState(GeneralHelper.getTextInLanguage(
                Session.getIDTextMapping(smtpClient.currentSession),
                312, null), smtpClient);
        updateCurrentState("DATA...", smtpClient);
        if (!conductDATA(smtpClient)) {
            return;
        }
        updateCurrentState(GeneralHelper.getTextInLanguage(
                Session.getIDTextMapping(smtpClient.currentSession),
                312, null), smtpClient);
        Mail.setRecipients(recipientsStillToSend, smtpClient.currentMailToSend);
        updateCurrentState("QUIT...", smtpClient);
        conductQUIT(smtpClient);
        updateCurrentState(GeneralHelper.getTextInLanguage(
                Session.getIDTextMapping(smtpClient.currentSession),
                312, null), smtpClient);
    }

    private static void callCloseConnection(boolean sendQuit, SMTPClient smtpClient) {
        if (smtpClient.socketToServer == null) {
            return;
        }
        closeConnection(sendQuit, smtpClient);
    }

    private static void handleQUIT(SMTPClient smtpClient) {
        try {
            smtpClient.toServer = "QUIT";
            writeCRLFLine(smtpClient);
        } catch (Throwable error) {
            // can be ignored
        }
        try {
            smtpClient.socketToServer.setSoTimeout(500);
            FBMSBufferedSocketInputStreamReader.readLine(smtpClient.generalPurposeSB, smtpClient.fbmsBSR);
        } catch (Throwable error) {
            // can be ignored
        }
    }

    private static void closeConnection(boolean sendQuit, SMTPClient smtpClient) {
        if (sendQuit) {
            handleQUIT(smtpClient);
        }
        try {
            smtpClient.inputStreamFromServer.close();
        } catch (Throwable error) {
            // can be ignored
        }
        try {
            smtpClient.outputStreamToServer.close();
        } catch (Throwable error) {
            // can be ignored
        }
        try {
            smtpClient.socketToServer.close();
        } catch (Throwable error) {
            // can be ignored
        }
        smtpClient.socketToServer = null;
    }
}
