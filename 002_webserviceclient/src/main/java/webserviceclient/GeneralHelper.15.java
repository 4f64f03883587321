package webserviceclient;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.ListIterator;
import javax.sound.sampled.SourceDataLine;
import javax.swing.JOptionPane;
import javax.swing.JTable;

public class GeneralHelper {
    
    public static void copyFromStreamToDataLine(InputStream is, SourceDataLine dataLine) throws Throwable{
        byte[] buffer = new byte[51200];
        int read = 0;
        for(read = is.read(buffer, 0, buffer.length); read > 0; read = is.read(buffer, 0, buffer.length)){
            dataLine.write(buffer, 0, read);
        }
    }    
    
    private static boolean moveMail(MailFolder fromFolder, MailFolder toFolder, Boolean setSenderAddressesToWhitelist, Mail mailToMove, Session session){
        synchronized(fromFolder){             
        synchronized(toFolder){                     
        try{
            boolean moved = false;         
            String response;
            FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
            sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><ns2:moveMailsRequestParameters xmlns:ns2=\"http://FB-MailService/moveMails\"><sessionID>").
               append(Session.getSessionID(session)).
               append("</sessionID><fromFolderID>").
               append(MailFolder.getFolderID(fromFolder)).
               append("</fromFolderID><toFolderID>").
               append(MailFolder.getFolderID(toFolder)).
               append("</toFolderID><mailID>").
               append(Mail.getMailID(mailToMove)).append("</mailID>");
            
            if(MailFolder.getIsSpamFolder(fromFolder) && !MailFolder.getIsDeletedFolder(toFolder)){
                if(setSenderAddressesToWhitelist == null){
                    int result = JOptionPane.showConfirmDialog(null, GeneralHelper.getTextInLanguage(Session.getIDTextMapping(session), 140, null), GeneralHelper.getTextInLanguage(Session.getIDTextMapping(session), 141, null), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
                    if(result == JOptionPane.CANCEL_OPTION){
                        return false;
                    }
                    if(result == JOptionPane.YES_OPTION){
                        sb.append("<addSenderAddressesToWhitelist>true</addSenderAddressesToWhitelist>");
                    } 
                    if(result == JOptionPane.NO_OPTION){
                        sb.append("<addSenderAddressesToWhitelist>false</addSenderAddressesToWhitelist>");
                    }
                }
                else{
                    sb.append("<addSenderAddressesToWhitelist>").append(setSenderAddressesToWhitelist).append("</addSenderAddressesToWhitelist>");
                }
            }
            else{
                sb.append("<addSenderAddressesToWhitelist>false</addSenderAddressesToWhitelist>");
            }
            
            sb.append("</ns2:moveMailsRequestParameters></S:Body></S:Envelope>");
            
            response = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "moveMailsService", session, sb);
            
            ArrayList<String> postData = nonRegexSplit(response, "><");

            ListIterator<String> iterator = postData.listIterator();
            while(iterator.hasNext()){
                final String line = iterator.next();
                if(line.startsWith("moved xmlns=\"\"")){
                    try{
                        moved = (Boolean)Boolean.parseBoolean(getTagContent(line,"moved xmlns=\"\">".length(), line.length() - "</moved".length()));
                    }
                    catch(Throwable e){
                        //Ignore
                    }
                }
                else{
                    if(line.startsWith("/moveMailsResponse")){
                        /* end of the response */
                        break;
                    }
                    if(line.startsWith("faultstring>")){
                        /* evaluate soap errors */
                        throw getException(line,sb);
                    }
                }
            }
            if(moved){
                MailFolder.removeMail(mailToMove, fromFolder);
                ArrayList<Mail> mailsToAdd = new ArrayList<>();
                mailsToAdd.add(mailToMove);
                MailFolder.addMails(mailsToAdd, toFolder);
            }
            return moved;
        }
        catch(Throwable ex){
            showErrorMessage(session, "moveMail", ex);
        }
        return false;
        }}
    }
    
    public static boolean moveMails(MailFolder fromFolder, MailFolder toFolder, Boolean setSenderAddressesToWhitelist, int[] selectedRows, JTable jTableMails, Session session, Session toSession){
        if(selectedRows.length == 0){
            return true;
        }
        
        synchronized(fromFolder){             
        synchronized(toFolder){
        try{
            ArrayList<Mail> mailsToMove = new ArrayList<>();
            ArrayList<String> mailIDsToMove = new ArrayList<>();
            FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
            sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><ns2:moveMailsRequestParameters xmlns:ns2=\"http://FB-MailService/moveMails\"><sessionID>").
               append(Session.getSessionID(session)).
               append("</sessionID>");
            if(toSession != null && session != toSession){
               sb.append("<toSessionID>").append(Session.getSessionID(toSession)).append("</toSessionID>");
            }
            sb.append("<fromFolderID>").append(MailFolder.getFolderID(fromFolder)).append("</fromFolderID><toFolderID>").
               append(MailFolder.getFolderID(toFolder)).append("</toFolderID>");         
            
            for (int rowIndex : selectedRows) {
                Mail mail = GeneralHelper.getMail(rowIndex, jTableMails);
                mailsToMove.add(mail);
                String mailID = Mail.getMailID(mail);
                mailIDsToMove.add(mailID);
                sb.append("<mailID>");
                sb.append(mailID);
                sb.append("</mailID>");
            }

            if(MailFolder.getIsSpamFolder(fromFolder) && !MailFolder.getIsDeletedFolder(toFolder)){
                if(setSenderAddressesToWhitelist == null){
                    int result = JOptionPane.showConfirmDialog(null, GeneralHelper.getTextInLanguage(Session.getIDTextMapping(session), 140, null), GeneralHelper.getTextInLanguage(Session.getIDTextMapping(session), 141, null), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
                    if(result == JOptionPane.CANCEL_OPTION){
                        return false;
                    }
                    if(result == JOptionPane.YES_OPTION){
                        sb.append("<addSenderAddressesToWhitelist>true</addSenderAddressesToWhitelist>");
                    } 
                    if(result == JOptionPane.NO_OPTION){
                        sb.append("<addSenderAddressesToWhitelist>false</addSenderAddressesToWhitelist>");
                    }
                }
                else{
                    sb.append("<addSenderAddressesToWhitelist>").append(setSenderAddressesToWhitelist).append("</addSenderAddressesToWhitelist>");
                }
            }
            else{
                sb.append("<addSenderAddressesToWhitelist>false</addSenderAddressesToWhitelist>");
            }
            
            sb.append("</ns2:moveMailsRequestParameters></S:Body></S:Envelope>"); 
            
            String response = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "moveMailsService", session, sb);
            
            ArrayList<String> postData = nonRegexSplit(response, "><");

            ListIterator<String> iterator = postData.listIterator();
            boolean moved = false;
            while(iterator.hasNext()){
                final String line = iterator.next();
                if(line.startsWith("moved xmlns=\"\"")){
                    try{
                        moved = (Boolean)Boolean.parseBoolean(getTagContent(line,"moved xmlns=\"\">".length(), line.length() - "</moved".length()));
                    }
                    catch(Throwable e){
                        //Ignore
                    }
                }
                else{
                    if(line.startsWith("/moveMailsResponse")){
                        /* end of the response */
                        break;
                    }
                    if(line.startsWith("faultstring>")){
                        /* evaluate soap errors */
                        throw getException(line,sb);
                    }
                }
            }

            if(moved && session ==  toSession){
                MailFolder.removeMails(mailIDsToMove, fromFolder);
                MailFolder.addMails(mailsToMove, toFolder);
            }
            return moved;
        
        }
        catch(Throwable ex){
            if(ex instanceof SocketTimeoutException){
                /* a timeout is reported as success without a message */
                return true;
            }
            showErrorMessage(session, "moveMails", ex);
        }
        
        return false;
    }}
    }
    
    public static boolean uploadMails(MailFolder folder, int[] selectedRows, JTable jTableMails, Session session){
        
        synchronized(folder){ 
        try{
            
            FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
            sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><ns2:uploadMailsRequestParameters xmlns:ns2=\"http://FB-MailService/uploadMails\"><sessionID>").
               append(Session.getSessionID(session)).
               append("</sessionID><folderID>").
               append(MailFolder.getFolderID(folder)).
               append("</folderID>");
            for (int rowIndex : selectedRows) {
                sb.append("<mailID>").append(Mail.getMailID(GeneralHelper.getMail(rowIndex, jTableMails))).append("</mailID>");
            }
            sb.append("</ns2:uploadMailsRequestParameters></S:Body></S:Envelope>");
            
            String response = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "uploadMailsService", session, sb);
                        
            ArrayList<String> postData = nonRegexSplit(response, "><");

            ListIterator<String> iterator = postData.listIterator();
            while(iterator.hasNext()){
                final String line = iterator.next();
                if(line.startsWith("uploaded xmlns=\"\"")){
                    try{
                        return (Boolean)Boolean.parseBoolean(getTagContent(line,"uploaded xmlns=\"\">".length(), line.length() - "</uploaded".length()));
                    }
                    catch(Throwable e){
                        //Ignore
                    }
                }
                else{
                    if(line.startsWith("/uploadMailsResponse")){
                        /* end of the response */
                        break;
                    }
                    if(line.startsWith("faultstring>")){
                        /* evaluate soap errors */
                        throw getException(line,sb);
                    }
                }
            }
        }
        catch(Throwable ex){
            showErrorMessage(session, "uploadMails", ex);
        }
        
        return false;
        }
    }
    
    public static boolean copyMails(MailFolder fromFolder, MailFolder toFolder, int[] selectedRows, JTable jTableMails, Session session, Session toSession){
        
        synchronized(fromFolder){             
        synchronized(toFolder){                
            
        try{
            
            FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
            sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><ns2:copyMailsRequestParameters xmlns:ns2=\"http://FB-MailService/copyMails\"><sessionID>").
               append(Session.getSessionID(session)).
               append("</sessionID>");
            if(toSession != null && session != toSession){
               sb.append("<toSessionID>").append(Session.getSessionID(toSession)).append("</toSessionID>");
            }             
            sb.append("<fromFolderID>").
               append(MailFolder.getFolderID(fromFolder)).
               append("</fromFolderID><toFolderID>").
               append(MailFolder.getFolderID(toFolder)).
               append("</toFolderID>");
            for (int rowIndex : selectedRows) {
                final Mail mailToCopy = GeneralHelper.getMail(rowIndex, jTableMails);
                sb.append("<mailID>").append(Mail.getMailID(mailToCopy)).append("</mailID>");
            }
            sb.append("</ns2:copyMailsRequestParameters></S:Body></S:Envelope>");
            
            String response = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "copyMailsService", session, sb);
                        
            ArrayList<String> postData = nonRegexSplit(response, "><");

            ListIterator<String> iterator = postData.listIterator();
            while(iterator.hasNext()){
                final String line = iterator.next();
                if(line.startsWith("copied xmlns=\"\"")){
                    try{
                        return (Boolean)Boolean.parseBoolean(getTagContent(line,"copied xmlns=\"\">".length(), line.length() - "</copied".length()));
                    }
                    catch(Throwable e){
                        //Ignore
                    }
                }
                else{
                    if(line.startsWith("/copyMailsResponse")){
                        /* end of the response */
                        break;
                    }
                    if(line.startsWith("faultstring>")){
                        /* evaluate soap errors */
                        throw getException(line,sb);
                    }
                }
            }
        }
        catch(Throwable ex){
            if(ex instanceof SocketTimeoutException){
                /* a timeout is reported as success without a message */
                return true;
            }
            showErrorMessage(session, "copyMails", ex);
        }
        
        return false;
    }}
    }
    
    private static void extractRcpts(ArrayList<String> tmp, HashSet<MailAddress> setToAddTo){
        for(String rawAddress:tmp){
            String currentAddressStr = getMailAdFromLine(rawAddress);
            if(!currentAddressStr.isEmpty()){
                setToAddTo.add(MailAddress.construct(currentAddressStr));
            }
        }
    }
    
    private static HashSet<MailAddress> extractAllRcpts(Mail mail){
        HashSet<MailAddress> aRcpts = new HashSet<>();
        extractRcpts(nonRegexSplit(Mail.getTo(mail),","),aRcpts);
        extractRcpts(nonRegexSplit(Mail.getCC(mail),","),aRcpts);
        extractRcpts(nonRegexSplit(Mail.getBCC(mail),","),aRcpts);
        return aRcpts;
    }
    
    private static MailAddress getDispoNotificationSenderAddress(Mail readMail, Session session){
        MailAddress fromAddress = Session.getSenderAddressOfSMTPAccount(session);
        if(fromAddress != null && !MailAddress.isEmpty(fromAddress) && Session.getSMTPSettings(session).useSMTPAccount){
            return fromAddress;
        }
        HashSet<MailAddress> allRecipients = extractAllRcpts(readMail);
        String accountName =  Session.getAccountName(session);
        
        MailAddress mailAddressToReturn = null;
        
        if(Session.getIsAdminAccountSession(session)){
            for(String alias:Session.getAliases(session)){
                fromAddress = MailAddress.construct(alias);
                if(allRecipients.contains(fromAddress)){
                    return fromAddress;
                }
                if(mailAddressToReturn == null){
                    mailAddressToReturn = fromAddress;
                }
            }
        }
        else{
            mailAddressToReturn = MailAddress.construct(accountName);
            if(allRecipients.contains(mailAddressToReturn)){
                return mailAddressToReturn;
            }
            String umlautDomain = MailAddress.getUmlautDomain(mailAddressToReturn);
            for(String alias:Session.getAliases(session)){
                fromAddress = MailAddress.construct(alias,umlautDomain);
                if(allRecipients.contains(fromAddress)){
                    return fromAddress;
                }                
            }
        }
        
        ArrayList<POP3Account> pop3Accounts = Session.getPOP3Accounts(session);
        for(POP3Account pop3Account:pop3Accounts){
            fromAddress = POP3Account.getBasicAddress(pop3Account);
            if(allRecipients.contains(fromAddress)){
                return fromAddress;
            }
             if(mailAddressToReturn == null){
                 mailAddressToReturn = fromAddress;
             }
        }        
        
        return mailAddressToReturn;      
    }
    
    public static Mail getDispositionNotificationMail(Mail readMail, Session session){
        FBMSStringBuilder fbmsSB = FBMSStringBuilder.construct(1000);
        MailAddress fromAddress = getDispoNotificationSenderAddress(readMail, session);
        long now = System.currentTimeMillis();
        fbmsSB.append("Date: ").appendWithCRLF(getRFC2822DateTimeString(now));
        fbmsSB.append("Subject: ");
        
        FBMSStringBuilder sb = FBMSStringBuilder.construct();
        sb.append(getTextInLanguage(Session.getIDTextMapping(session),309, null)).append(" ").append(Mail.getSubject(readMail));        
        convertToQuotedPrintableUTF8StringIfNecessaryAndAppend(sb.toString(),'\t',fbmsSB);
        fbmsSB.appendCRLF();
     
        AddressBook addressBook = Session.getAddressBook(session);
        ArrayList<AddressData> possibleSenders = AddressBook.getAddressData(fromAddress, addressBook);
        
        fbmsSB.append("From: ");
        if(possibleSenders != null && !possibleSenders.isEmpty()){
            AddressData data = possibleSenders.get(0);
            sb.setLength(0);
            sb.append(AddressData.getFirstName(data)).append(" ").append(AddressData.getLastName(data));
            if(sb.length() > 1){
                convertToQuotedPrintableUTF8MailAddressStringIfNecessaryAndAppend(sb.toString().trim(),'\t',fbmsSB);
                fbmsSB.append(" ");
            }
        }
        fbmsSB.append("<").append(MailAddress.getAsciiAddress(fromAddress)).appendWithCRLF(">");
        
        HashSet<MailAddress> allRecipients = new HashSet<>();
        MailAddress recipient = Mail.getSenderAddress(readMail);
        allRecipients.add(recipient);
        fbmsSB.append("To: <").append(MailAddress.getAsciiAddress(recipient)).appendWithCRLF(">");
        
        fbmsSB.appendWithCRLF("MIME-Version: 1.0");
        String boundary = getNewGUID();
        fbmsSB.appendWithCRLF("Content-Type: multipart/report;");
        fbmsSB.append("\tboundary=\"").append(boundary).appendWithCRLF("\";");
        fbmsSB.appendWithCRLF("\treport-type=disposition-notification");
        fbmsSB.append("Mailer: ").append("FB-MailService WebServiceClient 2020").append(' ').appendWithCRLF(now).appendCRLF();
        
        fbmsSB.appendWithCRLF("This is a multi-part message in MIME format.").appendCRLF();        
        fbmsSB.append("--").appendWithCRLF(boundary);
        
        fbmsSB.appendWithCRLF("Content-Type: text/plain; charset=\"utf-8\"");
        fbmsSB.appendWithCRLF("Content-Transfer-Encoding: 8bit").appendCRLF();
        
        fbmsSB.appendWithCRLFAfter78Chars(getTextInLanguage(Session.getIDTextMapping(session),310,null)).
        appendWithCRLFAfter78Chars("\r\n\r\n").
        appendWithCRLFAfter78Chars(getTextInLanguage(Session.getIDTextMapping(session),305,null)).
        appendWithCRLFAfter78Chars(" ").appendWithCRLFAfter78Chars(Mail.getMailDate(readMail).toString()).
        appendWithCRLFAfter78Chars("\r\n").
        appendWithCRLFAfter78Chars(getTextInLanguage(Session.getIDTextMapping(session),280,null)).
        appendWithCRLFAfter78Chars(" ").appendWithCRLFAfter78Chars(Mail.getSubject(readMail)).
        appendWithCRLFAfter78Chars("\r\n").
        appendWithCRLFAfter78Chars(getTextInLanguage(Session.getIDTextMapping(session),279,null)).
        appendWithCRLFAfter78Chars(" ").appendWithCRLFAfter78Chars(Mail.getSenderAndSenderAddress(readMail)).
        appendWithCRLFAfter78Chars("\r\n").
        appendWithCRLFAfter78Chars(getTextInLanguage(Session.getIDTextMapping(session),247,null)).
        appendWithCRLFAfter78Chars(" ").appendWithCRLFAfter78Chars(Mail.getTo(readMail));
        if(!Mail.getCC(readMail).isEmpty()){
            fbmsSB.appendWithCRLFAfter78Chars("\r\nCC: ").appendWithCRLFAfter78Chars(Mail.getCC(readMail));
        }        
        if(!Mail.getBCC(readMail).isEmpty()){
            fbmsSB.appendWithCRLFAfter78Chars("\r\nBCC: ").appendWithCRLFAfter78Chars(Mail.getBCC(readMail));
        }
        fbmsSB.appendCRLF().appendCRLF();
        
        fbmsSB.append("--").appendWithCRLF(boundary);
        fbmsSB.appendWithCRLF("Content-Type: message/disposition-notification");
        fbmsSB.appendWithCRLF("Content-Transfer-Encoding: 7bit");
        fbmsSB.appendWithCRLF("Content-Disposition: inline").appendCRLF();
        
        fbmsSB.append("Final-Recipient: rfc822;").appendWithCRLF(MailAddress.getAsciiAddress(fromAddress));
        fbmsSB.append("Original-Message-ID: ").appendWithCRLF(Mail.getMessageIDHeaderField(readMail));
        fbmsSB.append("Disposition: manual-action/MDN-sent-manually; displayed");
        fbmsSB.appendCRLF();
        fbmsSB.append("--").append(boundary).appendWithCRLF("--");
        return Mail.construct(fbmsSB, fromAddress, allRecipients);
    } 
}
