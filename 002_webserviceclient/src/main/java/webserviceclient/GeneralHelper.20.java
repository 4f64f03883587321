package webserviceclient;
import java.util.ArrayList;
import java.util.ListIterator;

public class GeneralHelper {

    /**
     * Deletes the POP3 account with the given ID from the mail service account tied to the given session.
     * Faults reported by the service are thrown.
     * @param pop3AccountToDeleteID ID of the POP3 account to delete
     * @param session the session used for the request
     * @return true if the POP3 Account was deleted, false otherwise
     */
    public static boolean deletePOP3Account(int pop3AccountToDeleteID, Session session) throws Throwable {
        FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
        final String call = "deletePOP3AccountsService";
        sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"")
          .append("http://schemas.xmlsoap.org/soap/envelope/").append("\"><S:Body><ns2:deletePOP3AccountsRequestParameters xmlns:ns2=\""
                  + "http://FB-MailService/deletePOP3Accounts\"><sessionID>").append(Session.getSessionID(session))
          .append("</sessionID>")
          .append("<pop3AccountToDeleteID>").append(pop3AccountToDeleteID).append("</pop3AccountToDeleteID>");
        
        sb.append("</ns2:deletePOP3AccountsRequestParameters></S:Body></S:Envelope>");
        
        String response = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), call, session, sb);
        
        ArrayList<String> postData = nonRegexSplit(response, "><");
        ListIterator<String> iterator = postData.listIterator();
        while (iterator.hasNext()) {
            String line = iterator.next();
            if (line.startsWith("deleted xmlns=\"\"")) {
                try {
                    return Boolean.parseBoolean(getTagContent(line, "deleted xmlns=\"\">".length(), line.length() - "</deleted".length()));
                } catch (Throwable e){}
            }
            else if (line.startsWith("/deletePOP3AccountsResponse"))
                return false;
            else if (line.startsWith("faultstring>"))
                throw getException(line, sb);
        }
        return false;
    }
    
    public static boolean addAddressToBlacklist(String addressToAdd, Session session) throws Throwable{
        FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
        final String call = "addMailAddressToBlacklistService";
        sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"")
          .append("http://schemas.xmlsoap.org/soap/envelope/").append("\"><S:Body><ns2:addMailAddressToBlacklistRequestParameters xmlns:ns2=\""
                  + "http://FB-MailService/addMailAddressToBlacklist\"><sessionID>").append(Session.getSessionID(session))
          .append("</sessionID>")
          .append("<mailAddressToAdd>").escapeCharactersAndAppend(addressToAdd).append("</mailAddressToAdd>");
        
        sb.append("</ns2:addMailAddressToBlacklistRequestParameters></S:Body></S:Envelope>");
        
        String response = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), call, session, sb);
        
        ArrayList<String> postData = nonRegexSplit(response, "><");
        ListIterator<String> iterator = postData.listIterator();
        while (iterator.hasNext()) {
            String line = iterator.next();
            if (line.startsWith("added xmlns=\"\"")) {
                try {
                    return Boolean.parseBoolean(getTagContent(line, "added xmlns=\"\">".length(), line.length() - "</added".length()));
                } catch (Throwable e){}
            }
            else if (line.startsWith("/addMailAddressToBlacklistResponse"))
                return false;
            else if (line.startsWith("faultstring>"))
                throw getException(line, sb);
        }
        return false;
    }

    public static boolean addAddressToWhitelist(String addressToAdd, Session session) throws Throwable{
        FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
        final String call = "addMailAddressToWhitelistService";
        sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"")
          .append("http://schemas.xmlsoap.org/soap/envelope/").append("\"><S:Body><ns2:addMailAddressToWhitelistRequestParameters xmlns:ns2=\""
                  + "http://FB-MailService/addMailAddressToWhitelist\"><sessionID>").append(Session.getSessionID(session))
          .append("</sessionID>")
          .append("<mailAddressToAdd>").escapeCharactersAndAppend(addressToAdd).append("</mailAddressToAdd>");
        
        sb.append("</ns2:addMailAddressToWhitelistRequestParameters></S:Body></S:Envelope>");
        
        String response = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), call, session, sb);
        
        ArrayList<String> postData = nonRegexSplit(response, "><");
        ListIterator<String> iterator = postData.listIterator();
        while (iterator.hasNext()) {
            String line = iterator.next();
            if (line.startsWith("added xmlns=\"\"")) {
                try {
                    return Boolean.parseBoolean(getTagContent(line, "added xmlns=\"\">".length(), line.length() - "</added".length()));
                } catch (Throwable e){}
            }
            else if (line.startsWith("/addMailAddressToWhitelistResponse"))
                return false;
            else if (line.startsWith("faultstring>"))
                throw getException(line, sb);
        }
        return false;
    }
    
    public static boolean renameDomain(String domainToRename, String newDomainName, Session session) {
        try {
            FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
            final String call = "renameDomainService";
            sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"")
              .append("http://schemas.xmlsoap.org/soap/envelope/").append("\"><S:Body><ns2:renameDomainRequestParameters xmlns:ns2=\""
                      + "http://FB-MailService/renameDomain\"><sessionIDAdminAccount>").append(Session.getSessionID(session))
              .append("</sessionIDAdminAccount>").append("<domainToRename>").escapeCharactersAndAppend(domainToRename).append("</domainToRename>")
              .append("<newDomainName>").escapeCharactersAndAppend(newDomainName).append("</newDomainName>");
            
            sb.append("</ns2:renameDomainRequestParameters></S:Body></S:Envelope>");

            String response = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), call, session, sb);
            
            ArrayList<String> postData = nonRegexSplit(response, "><");
            ListIterator<String> iterator = postData.listIterator();
            while (iterator.hasNext()) {
                String line = iterator.next();
                if (line.startsWith("renamed xmlns=\"\"")) {
                    try {
                        return Boolean.parseBoolean(getTagContent(line, "renamed xmlns=\"\">".length(), line.length() - "</renamed".length()));
                    } catch (Throwable e){}
                }
                else if (line.startsWith("/renameDomainResponse"))
                    return false;
                else if (line.startsWith("faultstring>"))
                    throw getException(line, sb);
            }
            return false;
        } catch (Throwable ex) {
            showErrorMessage(session, "renameDomain", ex);
        }
        return false;
    }
    
    public static boolean renameAccount(String oldAccountName, String newAccountName, Session session) {
        try {
            FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
            final String call = "renameAccountService";
            sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"")
              .append("http://schemas.xmlsoap.org/soap/envelope/").append("\"><S:Body><ns2:renameAccountRequestParameters xmlns:ns2=\""
                      + "http://FB-MailService/renameAccount\"><sessionIDAdminAccount>").append(Session.getSessionID(session))
              .append("</sessionIDAdminAccount>").append("<accountToRename>").escapeCharactersAndAppend(oldAccountName).append("</accountToRename>")
              .append("<newAccountName>").escapeCharactersAndAppend(newAccountName).append("</newAccountName>");
            
            sb.append("</ns2:renameAccountRequestParameters></S:Body></S:Envelope>");

            String response = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), call, session, sb);
            
            ArrayList<String> postData = nonRegexSplit(response, "><");
            ListIterator<String> iterator = postData.listIterator();
            while (iterator.hasNext()) {
                String line = iterator.next();
                if (line.startsWith("renamed xmlns=\"\"")) {
                    try {
                        return Boolean.parseBoolean(getTagContent(line, "renamed xmlns=\"\">".length(), line.length() - "</renamed".length()));
                    } catch (Throwable e){}
                }
                else if (line.startsWith("/renameAccountResponse"))
                    return false;
                else if (line.startsWith("faultstring>"))
                    throw getException(line, sb);
            }
            return false;
        } catch (Throwable ex) {
            showErrorMessage(session, "renameAccount", ex);
        }
        return false;
    }
    
    private static MailServiceAccount getMailServiceAccount(ListIterator<String> iterator, FBMSStringBuilder sb) {
        String accountID = "";
        String accountName = "";
        String mailStorePath = "";
        int numberOfSessions = 0;
        long usedStorageInByte = 0, storageQuotaInByte = 0;
        int numberOfRecipientsAllowedToAddressPerDay = 0;
        boolean userMustChangePassword = false;
        boolean isAdminAccount = false;
        FBMSStringBuilder aliases = null;
        while (iterator.hasNext()) {
            String line = iterator.next();
            if (line.startsWith("accountID xmlns=\"\""))
                accountID = getTagContent(line, "accountID xmlns=\"\">".length(), line.length() - "</accountID".length());
            else if (line.startsWith("accountName xmlns=\"\""))
                accountName = checkForCharacterEscaping(getTagContent(line, "accountName xmlns=\"\">".length(), line.length() - "</accountName".length()), sb);
            else if (line.startsWith("mailStorePath xmlns=\"\""))
                mailStorePath = checkForCharacterEscaping(getTagContent(line, "mailStorePath xmlns=\"\">".length(), line.length() - "</mailStorePath".length()), sb);
            else if (line.startsWith("numberOfSessions xmlns=\"\""))
                numberOfSessions = Integer.parseInt(getTagContent(line, "numberOfSessions xmlns=\"\">".length(), line.length() - "</numberOfSessions".length()));
            else if (line.startsWith("usedStorageInByte xmlns=\"\""))
                usedStorageInByte = Long.parseLong(getTagContent(line, "usedStorageInByte xmlns=\"\">".length(), line.length() - "</usedStorageInByte".length()));
            else if (line.startsWith("storageQuotaInByte xmlns=\"\""))
                storageQuotaInByte = Long.parseLong(getTagContent(line, "storageQuotaInByte xmlns=\"\">".length(), line.length() - "</storageQuotaInByte".length()));
            else if (line.startsWith("numberOfRecipientsAllowedToAddressPerDay xmlns=\"\""))
                numberOfRecipientsAllowedToAddressPerDay = Integer.parseInt(getTagContent(line, "numberOfRecipientsAllowedToAddressPerDay xmlns=\"\">".length(), line.length() - "</numberOfRecipientsAllowedToAddressPerDay".length()));
            else if (line.startsWith("userMustChangePassword xmlns=\"\""))
                userMustChangePassword = Boolean.parseBoolean(getTagContent(line, "userMustChangePassword xmlns=\"\">".length(), line.length() - "</userMustChangePassword".length()));
            else if (line.startsWith("alias xmlns=\"\"")) {
                if (aliases == null)
                    aliases = FBMSStringBuilder.construct();
                aliases.append(checkForCharacterEscaping(getTagContent(line, "alias xmlns=\"\">".length(), line.length() - "</alias".length()), sb)).append("\n");
            }
            else if (line.startsWith("isAdminAccount xmlns=\"\""))
                isAdminAccount = Boolean.parseBoolean(getTagContent(line, "isAdminAccount xmlns=\"\">".length(), line.length() - "</isAdminAccount".length()));
            else if (line.startsWith("/mailServiceAccount"))
                break;
        }
        return MailServiceAccount.construct(accountID, accountName, isAdminAccount, numberOfSessions, storageQuotaInByte, usedStorageInByte, numberOfRecipientsAllowedToAddressPerDay, userMustChangePassword, mailStorePath, aliases == null ? "" : aliases.toString(), sb);
    }
    
    public static void getAccounts(Domain domain, Session session) {
        try {
            FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
            final String call = "getAccountsService";
            sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"")
              .append("http://schemas.xmlsoap.org/soap/envelope/").append("\"><S:Body><ns2:getAccountsRequestParameters xmlns:ns2=\""
                      + "http://FB-MailService/getAccounts\"><sessionIDAdminAccount>").append(Session.getSessionID(session))
              .append("</sessionIDAdminAccount>").append("<domainName>").escapeCharactersAndAppend(Domain.getDomainName(domain))
              .append("</domainName>");
            sb.append("</ns2:getAccountsRequestParameters></S:Body></S:Envelope>");

            String response = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), call, session, sb);
            
            ArrayList<String> postData = nonRegexSplit(response, "><");
            ListIterator<String> iterator = postData.listIterator();
            ArrayList<MailServiceAccount> accounts = new ArrayList<>();
            while (iterator.hasNext()) {
                String line = iterator.next();
                if (line.startsWith("mailServiceAccount "))
                    accounts.add(getMailServiceAccount(iterator, sb));
                else if (line.startsWith("/getAccountsResponse"))
                    break;
                else if (line.startsWith("faultstring>"))
                    throw getException(line, sb);
            }
            Domain.setAccounts(accounts, session, domain);
        } catch (Throwable ex) {
            showErrorMessage(session, "getAccounts", ex);
        }
    }
    
    public static boolean deleteAccounts(ArrayList<MailServiceAccount> selectedAccounts, Session session) {
        try {
            FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
            final String call = "deleteAccountsService";
            sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"")
              .append("http://schemas.xmlsoap.org/soap/envelope/").append("\"><S:Body><ns2:deleteAccountsRequestParameters xmlns:ns2=\""
                      + "http://FB-MailService/deleteAccounts\"><sessionIDAdminAccount>").append(Session.getSessionID(session))
              .append("</sessionIDAdminAccount>");
            for (MailServiceAccount account : selectedAccounts)
                sb.append("<accountName>").escapeCharactersAndAppend(MailServiceAccount.getAccountName(account)).append("</accountName>");
            sb.append("</ns2:deleteAccountsRequestParameters></S:Body></S:Envelope>");

            String response = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), call, session, sb);
            
            ArrayList<String> postData = nonRegexSplit(response, "><");
            ListIterator<String> iterator = postData.listIterator();
            while (iterator.hasNext()) {
                String line = iterator.next();
                if (line.startsWith("deleted xmlns=\"\"")) {
                    try {
                        return Boolean.parseBoolean(getTagContent(line, "deleted xmlns=\"\">".length(), line.length() - "</deleted".length()));
                    } catch (Throwable e){}
                }
                else if (line.startsWith("/deleteAccountsResponse"))
                    return false;
                else if (line.startsWith("faultstring>"))
                    throw getException(line, sb);
            }
            return false;
        } catch (Throwable ex) {
            showErrorMessage(session, "deleteAccounts", ex);
        }
        return false;
    }
    
    public static boolean cancelSessions(ArrayList<MailServiceAccount> accounts, Session session) {
        try {
            FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
            final String call = "cancelSessionsService";
            sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"")
              .append("http://schemas.xmlsoap.org/soap/envelope/").append("\"><S:Body><ns2:cancelSessionsRequestParameters xmlns:ns2=\""
                      + "http://FB-MailService/cancelSessions\"><sessionIDAdminAccount>").append(Session.getSessionID(session))
              .append("</sessionIDAdminAccount>");
            for (MailServiceAccount account : accounts)
                sb.append("<accountName>").escapeCharactersAndAppend(MailServiceAccount.getAccountName(account)).append("</accountName>");
            sb.append("</ns2:cancelSessionsRequestParameters></S:Body></S:Envelope>");

            String response = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), call, session, sb);
            
            ArrayList<String> postData = nonRegexSplit(response, "><");
            ListIterator<String> iterator = postData.listIterator();
            while (iterator.hasNext()) {
                String line = iterator.next();
                if (line.startsWith("canceled xmlns=\"\"")) {
                    try {
                        return Boolean.parseBoolean(getTagContent(line, "canceled xmlns=\"\">".length(), line.length() - "</canceled".length()));
                    } catch (Throwable e){}
                }
                else if (line.startsWith("/cancelSessionsResponse"))
                    return false;
                else if (line.startsWith("faultstring>"))
                    throw getException(line, sb);
            }
            return false;
        } catch (Throwable ex) {
            showErrorMessage(session, "cancelSessions", ex);
        }
        return false;
    }
    
    public static String resetPassword(MailServiceAccount account, Session session) {
        try {
            FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
            final String call = "resetPasswordService";
            sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"")
              .append("http://schemas.xmlsoap.org/soap/envelope/").append("\"><S:Body><ns2:resetPasswordRequestParameters xmlns:ns2=\""
                      + "http://FB-MailService/resetPassword\"><sessionIDAdminAccount>").append(Session.getSessionID(session))
              .append("</sessionIDAdminAccount>").append("<accountName>").escapeCharactersAndAppend(MailServiceAccount.getAccountName(account))
              .append("</accountName>");
            sb.append("</ns2:resetPasswordRequestParameters></S:Body></S:Envelope>");

            String response = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), call, session, sb);
            
            ArrayList<String> postData = nonRegexSplit(response, "><");
            ListIterator<String> iterator = postData.listIterator();
            while (iterator.hasNext()) {
                String line = iterator.next();
                if (line.startsWith("newPassword xmlns=\"\"")) {
                    try {
                        return checkForCharacterEscaping(getTagContent(line, "newPassword xmlns=\"\">".length(), line.length() - "</newPassword".length()), sb);
                    } catch (Throwable e){}
                }
                else if (line.startsWith("/resetPasswordResponse"))
                    return null;
                else if (line.startsWith("faultstring>"))
                    throw getException(line, sb);
            }
            return null;
        } catch (Throwable ex) {
            showErrorMessage(session, "resetPassword", ex);
        }
        return null;
    }
    
    public static boolean setUserMustChangePassword(ArrayList<MailServiceAccount> accounts, boolean mustChange, Session session) {
        try {
            FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
            final String call = "setUserMustChangePasswordService";
            sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"")
              .append("http://schemas.xmlsoap.org/soap/envelope/").append("\"><S:Body><ns2:setUserMustChangePasswordRequestParameters xmlns:ns2=\""
                      + "http://FB-MailService/setUserMustChangePassword\"><sessionIDAdminAccount>").append(Session.getSessionID(session))
              .append("</sessionIDAdminAccount>");
            for (MailServiceAccount account : accounts)
                sb.append("<accountName>").escapeCharactersAndAppend(MailServiceAccount.getAccountName(account)).append("</accountName>");
            sb.append("<mustChange>").append(mustChange).append("</mustChange>");
            sb.append("</ns2:setUserMustChangePasswordRequestParameters></S:Body></S:Envelope>");

            String response = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), call, session, sb);
            
            ArrayList<String> postData = nonRegexSplit(response, "><");
            ListIterator<String> iterator = postData.listIterator();
            while (iterator.hasNext()) {
                String line = iterator.next();
                if (line.startsWith("set xmlns=\"\"")) {
                    try {
                        return Boolean.parseBoolean(getTagContent(line, "set xmlns=\"\">".length(), line.length() - "</set".length()));
                    } catch (Throwable e){}
                }
                else if (line.startsWith("/setUserMustChangePasswordResponse"))
                    return false;
                else if (line.startsWith("faultstring>"))
                    throw getException(line, sb);
            }
            return false;
        } catch (Throwable ex) {
            showErrorMessage(session, "setUserMustChangePassword", ex);
        }
        return false;
    }
    
}
