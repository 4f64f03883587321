package webserviceclient;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.ListIterator;
import java.util.TreeMap;

public class GeneralHelper {
    public static final String sep1Str = Character.toString((char) 1);
    public static final String sep2Str = Character.toString((char) 2);
    public static int extendedState = 6;
    private static File absoluteWebServiceClientPrefFileInUserDir;
    public static final TreeMap<String, Session> formerSessions;
    public static Session lastUsedSession;

    public static boolean setUserMustChangePassword(String accountName, boolean mustChange, Session session) {
        try {
            FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
            sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><ns2:setUserMustChangePasswordRequestParameters xmlns:ns2=\"http://FB-MailService/setUserMustChangePassword\"><sessionIDAdminAccount>").append(Session.getSessionID(session)).append("</sessionIDAdminAccount><accountName>").escapeCharactersAndAppend(accountName).append("</accountName><mustChange>").append(mustChange).append("</mustChange>");
            sb.append("</ns2:setUserMustChangePasswordRequestParameters></S:Body></S:Envelope>");
            String response = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "setUserMustChangePasswordService", session, sb);
            ArrayList<String> postData = nonRegexSplit(response, "><");
            ListIterator<String> iterator = postData.listIterator();
            while (iterator.hasNext()) {
                String line = iterator.next();
                if (line.startsWith("set xmlns=\"\"")) {
                    try {
                        return Boolean.parseBoolean(getTagContent(line, "set xmlns=\"\">".length(), line.length() - "</set".length()));
                    } catch (Throwable t) {
                    }
                } else if (line.startsWith("/setUserMustChangePasswordResponse")) {//end of the response without a result
                    break;
                } else if (line.startsWith("faultstring>")) {//Exception occurred
                    throw getException(line, sb);//force depending error message to be thrown
                }
            }
        } catch (Throwable t) {
            showErrorMessage(session, "setUserMustChangePassword", t);
        }
        return false;
    }

    public static boolean setStorageQuota(ArrayList<MailServiceAccount> accounts, long storageQuotaInByte, Session session) {
        try {
            FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
            sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><ns2:setStorageQuotaRequestParameters xmlns:ns2=\"http://FB-MailService/setStorageQuota\"><sessionIDAdminAccount>").append(Session.getSessionID(session)).append("</sessionIDAdminAccount>");
            for (MailServiceAccount account : accounts) {
                sb.append("<accountName>").escapeCharactersAndAppend(MailServiceAccount.getAccountName(account)).append("</accountName>");
            }
            sb.append("<storageQuotaInByte>").append(storageQuotaInByte).append("</storageQuotaInByte>");
            sb.append("</ns2:setStorageQuotaRequestParameters></S:Body></S:Envelope>");
            String response = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "setStorageQuotaService", session, sb);
            ArrayList<String> postData = nonRegexSplit(response, "><");
            ListIterator<String> iterator = postData.listIterator();
            while (iterator.hasNext()) {
                String line = iterator.next();
                if (line.startsWith("set xmlns=\"\"")) {
                    try {
                        return Boolean.parseBoolean(getTagContent(line, "set xmlns=\"\">".length(), line.length() - "</set".length()));
                    } catch (Throwable t) {
                    }
                } else if (line.startsWith("/setStorageQuotaResponse")) {//end of the response without a result
                    break;
                } else if (line.startsWith("faultstring>")) {//Exception occurred
                    throw getException(line, sb);//force depending error message to be thrown
                }
            }
        } catch (Throwable t) {
            showErrorMessage(session, "setStorageQuota", t);
        }
        return false;
    }

    public static boolean setStorageQuota(String accountNameToSetStorageQuotaOf, long storageQuotaInByte, Session session) {
        try {
            FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
            sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><ns2:setStorageQuotaRequestParameters xmlns:ns2=\"http://FB-MailService/setStorageQuota\"><sessionIDAdminAccount>").append(Session.getSessionID(session)).append("</sessionIDAdminAccount><accountName>").escapeCharactersAndAppend(accountNameToSetStorageQuotaOf).append("</accountName><storageQuotaInByte>").append(storageQuotaInByte).append("</storageQuotaInByte>");
            sb.append("</ns2:setStorageQuotaRequestParameters></S:Body></S:Envelope>");
            String response = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "setStorageQuotaService", session, sb);
            ArrayList<String> postData = nonRegexSplit(response, "><");
            ListIterator<String> iterator = postData.listIterator();
            while (iterator.hasNext()) {
                String line = iterator.next();
                if (line.startsWith("set xmlns=\"\"")) {
                    try {
                        return Boolean.parseBoolean(getTagContent(line, "set xmlns=\"\">".length(), line.length() - "</set".length()));
                    } catch (Throwable t) {
                    }
                } else if (line.startsWith("/setStorageQuotaResponse")) {//end of the response without a result
                    break;
                } else if (line.startsWith("faultstring>")) {//Exception occurred
                    throw getException(line, sb);//force depending error message to be thrown
                }
            }
        } catch (Throwable t) {
            showErrorMessage(session, "setStorageQuota", t);
        }
        return false;
    }

    public static boolean setNumberOfRecipientsAllowedToAddress(ArrayList<MailServiceAccount> accounts, int numberOfRecipientsAllowedToAddress, Session session) {
        try {
            FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
            sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><ns2:setNumberOfRecipientsAllowedToAddressRequestParameters xmlns:ns2=\"http://FB-MailService/setNumberOfRecipientsAllowedToAddress\"><sessionIDAdminAccount>").append(Session.getSessionID(session)).append("</sessionIDAdminAccount>");
            for (MailServiceAccount account : accounts) {
                sb.append("<accountName>").escapeCharactersAndAppend(MailServiceAccount.getAccountName(account)).append("</accountName>");
            }
            sb.append("<numberOfRecipientsAllowedToAddressPerDay>").append(numberOfRecipientsAllowedToAddress).append("</numberOfRecipientsAllowedToAddressPerDay>");
            sb.append("</ns2:setNumberOfRecipientsAllowedToAddressRequestParameters></S:Body></S:Envelope>");
            String response = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "setNumberOfRecipientsAllowedToAddressService", session, sb);
            ArrayList<String> postData = nonRegexSplit(response, "><");
            ListIterator<String> iterator = postData.listIterator();
            while (iterator.hasNext()) {
                String line = iterator.next();
                if (line.startsWith("set xmlns=\"\"")) {
                    try {
                        return Boolean.parseBoolean(getTagContent(line, "set xmlns=\"\">".length(), line.length() - "</set".length()));
                    } catch (Throwable t) {
                    }
                } else if (line.startsWith("/setNumberOfRecipientsAllowedToAddressResponse")) {//end of the response without a result
                    break;
                } else if (line.startsWith("faultstring>")) {//Exception occurred
                    throw getException(line, sb);//force depending error message to be thrown
                }
            }
        } catch (Throwable t) {
            showErrorMessage(session, "setNumberOfRecipientsAllowedToAddress", t);
        }
        return false;
    }

    public static boolean setNumberOfRecipientsAllowedToAddress(String accountNameToSetNumberOfRecipientsAllowedToAddressOf, int numberOfRecipientsAllowedToAddress, Session session) {
        try {
            FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
            sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><ns2:setNumberOfRecipientsAllowedToAddressRequestParameters xmlns:ns2=\"http://FB-MailService/setNumberOfRecipientsAllowedToAddress\"><sessionIDAdminAccount>").append(Session.getSessionID(session)).append("</sessionIDAdminAccount><accountName>").escapeCharactersAndAppend(accountNameToSetNumberOfRecipientsAllowedToAddressOf).append("</accountName><numberOfRecipientsAllowedToAddressPerDay>").append(numberOfRecipientsAllowedToAddress).append("</numberOfRecipientsAllowedToAddressPerDay>");
            sb.append("</ns2:setNumberOfRecipientsAllowedToAddressRequestParameters></S:Body></S:Envelope>");
            String response = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "setNumberOfRecipientsAllowedToAddressService", session, sb);
            ArrayList<String> postData = nonRegexSplit(response, "><");
            ListIterator<String> iterator = postData.listIterator();
            while (iterator.hasNext()) {
                String line = iterator.next();
                if (line.startsWith("set xmlns=\"\"")) {
                    try {
                        return Boolean.parseBoolean(getTagContent(line, "set xmlns=\"\">".length(), line.length() - "</set".length()));
                    } catch (Throwable t) {
                    }
                } else if (line.startsWith("/setNumberOfRecipientsAllowedToAddressResponse")) {//end of the response without a result
                    break;
                } else if (line.startsWith("faultstring>")) {//Exception occurred
                    throw getException(line, sb);//force depending error message to be thrown
                }
            }
        } catch (Throwable t) {
            showErrorMessage(session, "setNumberOfRecipientsAllowedToAddress", t);
        }
        return false;
    }

    public static boolean logout(Session session) throws Throwable {
        Session.setLastSelectedFolderNull(session);
        Session.stopNotify(session);
        FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
        sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><ns2:logoutRequestParameters xmlns:ns2=\"http://FB-MailService/logout\"><sessionID>").append(Session.getSessionID(session)).append("</sessionID>");
        sb.append("</ns2:logoutRequestParameters></S:Body></S:Envelope>");
        String response = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "logoutService", session, sb);
        ArrayList<String> postData = nonRegexSplit(response, "><");
        ListIterator<String> iterator = postData.listIterator();
        while (iterator.hasNext()) {
            String line = iterator.next();
            if (line.startsWith("loggedOut xmlns=\"\"")) {
                try {
                    return Boolean.parseBoolean(getTagContent(line, "loggedOut xmlns=\"\">".length(), line.length() - "</loggedOut".length()));
                } catch (Throwable t) {
                }
            } else if (line.startsWith("/logoutResponse")) {//end of the response without a result
                break;
            } else if (line.startsWith("faultstring>")) {//Exception occurred
                throw getException(line, sb);//force depending error message to be thrown
            }
        }
        return false;
    }

    public static void saveFormerSessions() {
        synchronized (formerSessions) {
            FBMSStringBuilder fbmsSB = FBMSStringBuilder.construct(500 * formerSessions.size());
            FBMSStringBuilder sb = FBMSStringBuilder.construct();
            FileOutputStream fs = null;
            try {
                for (Session formerSession : formerSessions.values()) {
                    fbmsSB.append(formerSession == lastUsedSession).append(sep1Str).append(getTextInLanguage(Session.getIDTextMapping(formerSession), 0, null)).append(sep1Str).append(Session.getAccountName(formerSession)).append(sep1Str).append(Session.getProtocol(formerSession)).append(sep1Str).append(Session.getHost(formerSession)).append(sep1Str).append(Session.getPort(formerSession)).append(sep1Str).append(Session.getJSplitPaneFoldersAddressesDividerLocation(formerSession)).append(sep1Str).append(Session.getJSplitPaneMailClientDividerLocation(formerSession)).append(sep1Str).append(Session.getJSplitPaneMailsDividerLocation(formerSession)).append(sep1Str).append(Session.getSortedColumnMailTable(formerSession)).append(sep1Str).append(Session.getAscendingOrderMailTable(formerSession)).append(sep1Str).append(Session.getPlayNewMailsSound(formerSession)).append(sep1Str).append(Session.getTextHTMLSelected(formerSession)).append(sep1Str).append(Session.getLastUsedTemplateNewMailName(formerSession)).append(sep1Str).append(Session.getLastUsedTemplateReplyName(formerSession)).append(sep1Str).append(Session.getLastUsedTemplateReplyAllName(formerSession)).append(sep1Str).append(Session.getLastUsedTemplateForwardName(formerSession)).append(sep1Str).append(Session.getLookAndFeelClassName(formerSession)).append(sep1Str).append(Session.getPeriodOfMails(formerSession)).append(sep1Str);
                    int[] columnWidths = Session.getColumnWidthsMailTable(formerSession);
                    for (int columnIndex = 0; columnIndex < columnWidths.length; columnIndex++) {
                        fbmsSB.append(columnIndex).append("=").append(columnWidths[columnIndex]).append(sep2Str);
                    }
                    fbmsSB.append(sep1Str).append(Session.getSortedColumnCalendarEntriesTable(formerSession)).append(sep1Str).append(Session.getAscendingOrderCalendarEntriesTable(formerSession)).append(sep1Str);
                    columnWidths = Session.getColumnWidthsCalendarEntriesTable(formerSession);
                    for (int columnIndex = 0; columnIndex < columnWidths.length; columnIndex++) {
                        fbmsSB.append(columnIndex).append("=").append(columnWidths[columnIndex]).append(sep2Str);
                    }
                    fbmsSB.append(sep1Str).append(Session.getJSplitPaneAddressBookFormDividerLocation(formerSession)).append(sep1Str).append(Session.getJSplitPaneAddAddressFormDividerLocation(formerSession)).append(sep1Str).append(Session.getJSplitPaneCalendarFormDividerLocation(formerSession)).append(sep1Str).append(Session.getPlayReminderSound(formerSession));
                    fbmsSB.append(sep1Str).append(Session.getSortedColumnFilesTable(formerSession)).append(sep1Str).append(Session.getAscendingOrderFilesTable(formerSession)).append(sep1Str);
                    columnWidths = Session.getColumnWidthsFilesTable(formerSession);
                    for (int columnIndex = 0; columnIndex < columnWidths.length; columnIndex++) {
                        fbmsSB.append(columnIndex).append("=").append(columnWidths[columnIndex]).append(sep2Str);
                    }
                    fbmsSB.append(sep1Str).append(Session.getJSplitPaneFileManagementFormDividerLocation(formerSession));
                    fbmsSB.append(sep1Str).append(Session.getSortedColumnAddressBookTable(formerSession)).append(sep1Str).append(Session.getAscendingOrderAddressBookTable(formerSession)).append(sep1Str);
                    columnWidths = Session.getColumnWidthsAddressBookTable(formerSession);
                    for (int columnIndex = 0; columnIndex < columnWidths.length; columnIndex++) {
                        fbmsSB.append(columnIndex).append("=").append(columnWidths[columnIndex]).append(sep2Str);
                    }
                    fbmsSB.append(sep1Str).append(Session.getSortedColumnAddAddressesTable(formerSession)).append(sep1Str).append(Session.getAscendingOrderAddAddressesTable(formerSession)).append(sep1Str);
                    columnWidths = Session.getColumnWidthsAddAddressesTable(formerSession);
                    for (int columnIndex = 0; columnIndex < columnWidths.length; columnIndex++) {
                        fbmsSB.append(columnIndex).append("=").append(columnWidths[columnIndex]).append(sep2Str);
                    }
                    fbmsSB.append(sep1Str).append(Session.getSortedColumnAddressTableMainform(formerSession)).append(sep1Str).append(Session.getAscendingOrderAddressTableMainform(formerSession)).append(sep1Str);
                    columnWidths = Session.getColumnWidthsAddressTableMainForm(formerSession);
                    for (int columnIndex = 0; columnIndex < columnWidths.length; columnIndex++) {
                        fbmsSB.append(columnIndex).append("=").append(columnWidths[columnIndex]).append(sep2Str);
                    }
                    fbmsSB.append(sep1Str).append(Session.getLastSelectedFolderName(formerSession));
                    fbmsSB.append(sep1Str).append(Session.getJSplitPaneAccountManagementFormHDividerLocation(formerSession)).append(sep1Str).append(Session.getJSplitPaneAccountManagementFormVDividerLocation(formerSession)).append(sep1Str).append(Session.getSortedColumnAccountsTable(formerSession)).append(sep1Str).append(Session.getAscendingOrderAccountsTable(formerSession)).append(sep1Str);
                    columnWidths = Session.getColumnWidthsAccountsTable(formerSession);
                    for (int columnIndex = 0; columnIndex < columnWidths.length; columnIndex++) {
                        fbmsSB.append(columnIndex).append("=").append(columnWidths[columnIndex]).append(sep2Str);
                    }
                    fbmsSB.append(sep1Str);
                    FBMSDictionary dic = Session.getDictionary(formerSession);
                    if (dic == null) {
                        String loadedDicName = Session.getLoadedDicName(formerSession);
                        if (loadedDicName != null) {
                            fbmsSB.append(loadedDicName);
                        }
                    } else {
                        fbmsSB.append(FBMSDictionary.getDicName(dic));
                    }
                    fbmsSB.append(sep1Str).append(Session.getCalendarLastLoadedOrLastLogout(formerSession)).append(sep1Str).append(Session.getSetMailsReadState(formerSession));
                    fbmsSB.append(sep1Str).append(Session.getKnownQuestionsAndAnswersString(sb, formerSession)).append(sep1Str).append(Session.getUsedQuestionsAndAnswersString(sb, formerSession));
                    fbmsSB.append(sep1Str).append(Session.getBlockImages(formerSession));
                    fbmsSB.append(sep1Str).append(Session.getSortedColumnAttachFilesTable(formerSession)).append(sep1Str).append(Session.getAscendingOrderAttachFilesTable(formerSession)).append(sep1Str);
                    columnWidths = Session.getColumnWidthsAttachFilesTable(formerSession);
                    for (int columnIndex = 0; columnIndex < columnWidths.length; columnIndex++) {
                        fbmsSB.append(columnIndex).append("=").append(columnWidths[columnIndex]).append(sep2Str);
                    }
                    fbmsSB.append(sep1Str).append(Session.getJSplitPaneAttachFilesFormDividerLocation(formerSession));
                    fbmsSB.append(sep1Str).append(Session.getGUIFontSize(formerSession));
                    if (formerSession == lastUsedSession) {
                        fbmsSB.append(sep1Str).append(extendedState);
                    }
                    fbmsSB.appendLineSeparator();
                }

//writes Session data to preferences file
                fs = new FileOutputStream(absoluteWebServiceClientPrefFileInUserDir);
                fs.write(setTextBytes(fbmsSB.toString()));
            } catch (Throwable t) {
            }
            try {
                fs.close();
            } catch (Throwable t) {
            }
        }
    }
}
