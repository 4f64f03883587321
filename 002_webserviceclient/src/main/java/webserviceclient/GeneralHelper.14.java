package webserviceclient;
import java.awt.Desktop;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.ListIterator;
import javax.print.PrintService;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.RepaintManager;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

public class GeneralHelper {
    
    public static void setWasReplied(Mail mail, JTable jTableMails, Session session) {
        try {
            FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
            sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><ns2:setWasRepliedRequestParameters xmlns:ns2=\"http://FB-MailService/setWasReplied\"><sessionID>")
                    .append(Session.getSessionID(session))
                    .append("</sessionID>")
                    .append("<folderID>")
                    .append(MailFolder.getFolderID(Mail.getParentFolder(mail)))
                    .append("</folderID>")
                    .append("<mailID>")
                    .append(Mail.getMailID(mail))
                    .append("</mailID>");
            sb.append("</ns2:setWasRepliedRequestParameters></S:Body></S:Envelope>");

            String response = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "setWasRepliedService", session, sb);
            ArrayList<String> postData = nonRegexSplit(response, "><");

            ListIterator<String> iterator = postData.listIterator();
            String toWorkWith;
            boolean set = false;
            while (iterator.hasNext()) {
                toWorkWith = iterator.next();

                if (toWorkWith.startsWith("set xmlns=\"\"")) {
                    try {
                        set = (Boolean.parseBoolean(getTagContent(toWorkWith, "set xmlns=\"\">".length(), toWorkWith.length() - "</set".length())));
                    } catch (Throwable throwable) {
                        //Ignorieren, es ist egal.
                    }
                } else if (toWorkWith.startsWith("/setWasRepliedResponse")) {
                    break;
                } else if (toWorkWith.startsWith("faultstring>")) { //Antwort enthält einen Fehler.
                    throw getException(toWorkWith, sb);
                }
            }
            if (set) {
                Mail.setWasReplied(mail);
                jTableMails.repaint();
            }

        } catch (Throwable ex) {
            showErrorMessage(session, "setWasReplied", ex);
            return;
        }
    }
     
    public static boolean setWasRead(Mail mail, JTable jTableMails, Session session) {
        MailFolder parentFolder = Mail.getParentFolder(mail);
        synchronized (parentFolder) {
            if (Mail.getWasRead(mail)) {
                return false; //ist schon gelesen, wir setzen in dem Fall nicht erst lange auf dem server nach.
            }
        
            try {
                FBMSStringBuilder sb = FBMSStringBuilder.construct(300);

                sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><ns2:setWasReadStateRequestParameters xmlns:ns2=\"http://FB-MailService/setWasReadState\"><sessionID>")
                        .append(Session.getSessionID(session))
                        .append("</sessionID>")
                        .append("<folderID>")
                        .append(MailFolder.getFolderID(parentFolder))
                        .append("</folderID>")
                        .append("<wasRead>true</wasRead>")
                        .append("<mailID>")
                        .append(Mail.getMailID(mail))
                        .append("</mailID>");
                sb.append("</ns2:setWasReadStateRequestParameters></S:Body></S:Envelope>");

                String response = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "setWasReadStateService", session, sb);
                ArrayList<String> postData = nonRegexSplit(response, "><");

                ListIterator<String> iterator = postData.listIterator();
                String toWorkWith;
                boolean set = false;
                while (iterator.hasNext()) {
                    toWorkWith = iterator.next();

                    if (toWorkWith.startsWith("set xmlns=\"\"")) {
                        try {
                            set = (Boolean.parseBoolean(getTagContent(toWorkWith, "set xmlns=\"\">".length(), toWorkWith.length() - "</set".length())));
                        } catch (Throwable throwable) {
                            //Ignorieren, es ist egal.
                        }
                    } else if (toWorkWith.startsWith("/setWasReadStateResponse")) {
                        break;
                    } else if (toWorkWith.startsWith("faultstring>")) { //Antwort enthält einen Fehler.
                        throw getException(toWorkWith, sb);
                    }
                }
                if (set) {
                    Mail.setWasRead(true, mail);
                    WebServiceClientForm.removeNewMailsInfo(parentFolder, WebServiceClientForm.webServiceClientForm);
                    WebServiceClientForm.nodeChanged(parentFolder, session, WebServiceClientForm.webServiceClientForm);
                    WebServiceClientForm.updateNumberOfMailsAndSizeText(parentFolder, WebServiceClientForm.webServiceClientForm);
                    WebServiceClientForm.repaintJTableMails(parentFolder, WebServiceClientForm.webServiceClientForm);
                }
                return set;
            } catch (Throwable ex) {
                return false;
            }
        }
    }
    
    public static void setWasReadState(boolean wasRead, int[] selectedRows, JTable jTableMails, Session session) {
        if (selectedRows.length == 0) {
            return;
        }
        MailFolder parentFolder = Mail.getParentFolder(getMail(selectedRows[0], jTableMails));
        synchronized (parentFolder) {
            try {
                FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
                
                sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><ns2:setWasReadStateRequestParameters xmlns:ns2=\"http://FB-MailService/setWasReadState\"><sessionID>")
                        .append(Session.getSessionID(session))
                        .append("</sessionID>")
                        .append("<folderID>")
                        .append(MailFolder.getFolderID(parentFolder))
                        .append("</folderID>")
                        .append("<wasRead>")
                        .append(Boolean.valueOf(wasRead))
                        .append("</wasRead>");
                
                Mail mail;
                for (int rowIndex : selectedRows) {
                    mail = getMail(rowIndex, jTableMails);
                    if (Mail.getWasRead(mail) != wasRead) {
                        sb.append("<mailID>").append(Mail.getMailID(mail)).append("</mailID>");
                    }
                }
                
                sb.append("</ns2:setWasReadStateRequestParameters></S:Body></S:Envelope>");

                String response = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "setWasReadStateService", session, sb);
                ArrayList<String> postData = nonRegexSplit(response, "><");

                ListIterator<String> iterator = postData.listIterator();
                String toWorkWith;
                boolean set = false;
                while (iterator.hasNext()) {
                    toWorkWith = iterator.next();

                    if (toWorkWith.startsWith("set xmlns=\"\"")) {
                        try {
                            set = (Boolean.parseBoolean(getTagContent(toWorkWith, "set xmlns=\"\">".length(), toWorkWith.length() - "</set".length())));
                        } catch (Throwable throwable) {
                            //Ignorieren, es ist egal.
                        }
                    } else if (toWorkWith.startsWith("/setWasReadStateResponse")) {
                        break;
                    } else if (toWorkWith.startsWith("faultstring>")) { //Antwort enthält einen Fehler.
                        throw getException(toWorkWith, sb);
                    }
                }
                if (set) {
                    for (int rowIndex : selectedRows) {
                        mail = getMail(rowIndex, jTableMails);
                        Mail.setWasRead(wasRead, mail);
                    }
                    WebServiceClientForm.removeNewMailsInfo(parentFolder, WebServiceClientForm.webServiceClientForm);
                    WebServiceClientForm.nodeChanged(parentFolder, session, WebServiceClientForm.webServiceClientForm);
                    WebServiceClientForm.updateNumberOfMailsAndSizeText(parentFolder, WebServiceClientForm.webServiceClientForm);
                    WebServiceClientForm.repaintJTableMails(parentFolder, WebServiceClientForm.webServiceClientForm);
                }

            } catch (Throwable ex) {
                showErrorMessage(session, "setWasReadState", ex);
                return;
            }
        }
    }
    
    public static void appendHTMLMailHeaderInfo(Mail mail, FBMSStringBuilder sb, Session session) {
        sb.append("<table width=100% border=0 cellpadding=0 cellspacing=0 style=\"font-size: ").append(Integer.valueOf(Session.getGUIFontSize(session))).append("pt; font-family: sans-serif;\">");
        sb.append("<tr valign=top>")
                .append("<td width=1cm>")
                .append("<b>").append(getTextInLanguage(Session.getIDTextMapping(session), 305, null)).append("</b>&nbsp;&nbsp;")
                .append("</td>")
                .append("<td>");
        appendHTMLWithoutNBSP(Mail.getMailDate(mail).toString(), sb);
        sb.append("</td>")
                .append("</tr>");
        sb.append("<tr valign=top>")
                .append("<td width=1cm>")
                .append("<b>").append(getTextInLanguage(Session.getIDTextMapping(session), 280, null)).append("</b>&nbsp;&nbsp;")
                .append("</td>")
                .append("<td>");
        appendHTMLWithoutNBSP(Mail.getSubject(mail), sb);
        sb.append("</td>")
                .append("</tr>");
        sb.append("<tr valign=top>")
                .append("<td width=1cm>")
                .append("<b>").append(getTextInLanguage(Session.getIDTextMapping(session), 279, null)).append("</b>&nbsp;&nbsp;")
                .append("</td>")
                .append("<td>");
        appendHTMLWithoutNBSP(Mail.getSenderAndSenderAddress(mail), sb);
        sb.append("</td>")
                .append("</tr>");
        sb.append("<tr valign=top>")
                .append("<td width=1cm>")
                .append("<b>").append(getTextInLanguage(Session.getIDTextMapping(session), 247, null)).append("</b>&nbsp;&nbsp;")
                .append("</td>")
                .append("<td>");
        appendHTMLWithoutNBSP(Mail.getTo(mail), sb);
        sb.append("</td>")
                .append("</tr>");
        if (!Mail.getCC(mail).isEmpty()) {
            sb.append("<tr valign=top>")
                    .append("<td width=1cm>")
                    .append("<b>CC:</b>&nbsp;&nbsp;")
                    .append("</td>")
                    .append("<td>");
            appendHTMLWithoutNBSP(Mail.getCC(mail), sb);
            sb.append("</td>")
                    .append("</tr>");
        }
        if (!Mail.getBCC(mail).isEmpty()) {
            sb.append("<tr valign=top>")
                    .append("<td width=1cm>")
                    .append("<b>BCC:</b>&nbsp;&nbsp;")
                    .append("</td>")
                    .append("<td>");
            appendHTMLWithoutNBSP(Mail.getBCC(mail), sb);
            sb.append("</td>")
                    .append("</tr>");
        }
        sb.append("</table>");
    }
    
    public static void appendHTMLMailHeaderInfoForPrinting(Mail mail, FBMSStringBuilder sb, Session session) {
        //First Header
        sb.append("<table width=100% border=0 cellpadding=0 cellspacing=0 style=\"font-size: 12pt; font-family: sans-serif;\">");
        sb.append("<tr valign=top>")
                .append("<td width=1cm style=\"white-space: nowrap; font-size: 12pt; font-family: sans-serif; line-height:100%;\">")
                .append("<b>").append(getTextInLanguage(Session.getIDTextMapping(session), 305, null)).append("</b>&nbsp;&nbsp;")
                .append("</td>")
                .append("<td style=\"font-size: 12pt; font-family: sans-serif; line-height:100%;\">");
        appendHTMLWithoutNBSP(Mail.getMailDate(mail).toString(), sb);
        sb.append("</td>")
                .append("</tr>");
        sb.append("<tr valign=top>")
                .append("<td width=1cm style=\"white-space: nowrap; font-size: 12pt; font-family: sans-serif; line-height:100%;\">")
                .append("<b>").append(getTextInLanguage(Session.getIDTextMapping(session), 280, null)).append("</b>&nbsp;&nbsp;")
                .append("</td>")
                .append("<td style=\"font-size: 12pt; font-family: sans-serif; line-height:100%;\">");
        appendHTMLWithoutNBSP(Mail.getSubject(mail), sb);
        sb.append("</td>")
                .append("</tr>");
        sb.append("<tr valign=top>")
                .append("<td width=1cm style=\"white-space: nowrap; font-size: 12pt; font-family: sans-serif; line-height:100%;\">")
                .append("<b>").append(getTextInLanguage(Session.getIDTextMapping(session), 279, null)).append("</b>&nbsp;&nbsp;")
                .append("</td>")
                .append("<td style=\"font-size: 12pt; font-family: sans-serif; line-height:100%;\">");
        appendHTMLWithoutNBSP(Mail.getSenderAndSenderAddress(mail), sb);
        sb.append("</td style=\"font-size: 12pt; font-family: sans-serif; line-height:100%;\">")
                .append("</tr>");
        sb.append("<tr valign=top>")
                .append("<td width=1cm; style=\"white-space: nowrap; font-size: 12pt; font-family: sans-serif; line-height:100%;\">")
                .append("<b>").append(getTextInLanguage(Session.getIDTextMapping(session), 247, null)).append("</b>&nbsp;&nbsp;")
                .append("</td>")
                .append("<td style=\"font-size: 12pt; font-family: sans-serif; line-height:100%;\">");
        appendHTMLWithoutNBSP(Mail.getTo(mail), sb);
        sb.append("</td>")
                .append("</tr>");
        if (!Mail.getCC(mail).isEmpty()) {
            sb.append("<tr valign=top>")
                    .append("<td width=1cm style=\"white-space: nowrap; font-size: 12pt; font-family: sans-serif; line-height:100%;\">")
                    .append("<b>CC:</b>&nbsp;&nbsp;")
                    .append("</td>")
                    .append("<td style=\"font-size: 12pt; font-family: sans-serif; line-height:100%;\">");
            appendHTMLWithoutNBSP(Mail.getCC(mail), sb);
            sb.append("</td>")
                    .append("</tr>");
        }
        if (!Mail.getBCC(mail).isEmpty()) {
            sb.append("<tr valign=top>")
                    .append("<td width=1cm style=\"white-space: nowrap; font-size: 12pt; font-family: sans-serif; line-height:100%;\">")
                    .append("<b>BCC:</b>&nbsp;&nbsp;")
                    .append("</td>")
                    .append("<td style=\"font-size: 12pt; font-family: sans-serif; line-height:100%;\">");
            appendHTMLWithoutNBSP(Mail.getBCC(mail), sb);
            sb.append("</td>")
                    .append("</tr>");
        }
        sb.append("</table>");
    }
    
    private static PrintService currentPrintService;
    private static PrintRequestAttributeSet printAttributes;
    
    public static void callPrintMail(Mail mailToPrint, JTextPane textPaneInWhichMailIsCurrentlyLoaded, String setContent, Session session) {
        try {
            if ((!Desktop.isDesktopSupported())
                    || ((!Desktop.getDesktop().isSupported(Desktop.Action.PRINT))
                    && (!Desktop.getDesktop().isSupported(Desktop.Action.OPEN))))
            {
                printMailJava(mailToPrint, textPaneInWhichMailIsCurrentlyLoaded, session);
                return;
            }

            try {
                printOrOpenMailForPrinting(mailToPrint, setContent, session);
            } catch (Throwable throwable) {
                //java-eigener Druckdialog als Ausweichlösung.
                printMailJava(mailToPrint, textPaneInWhichMailIsCurrentlyLoaded, session);
            }
        } catch (Throwable ex) {
            showErrorMessage(session, "callPrintMail", ex);
            return;
        }

    }
    
    private static void printOrOpenMailForPrinting(Mail mailToPrint, String setContent, Session session) throws Throwable {
        FBMSStringBuilder sb = FBMSStringBuilder.construct(setContent.length() + 500);
        sb.append("<html><head><meta charset=\"UTF-8\" /><title>").append(escapeHTMLText(Mail.getSubject(mailToPrint))).append("</title></head><body>")
                .append("<hr/>\r\n");
        appendHTMLMailHeaderInfoForPrinting(mailToPrint, sb, session);
        sb.append("<hr/>\r\n<br/><br/>")
                .append("</body></html>")
                .append(setContent);

        File tmpHTMLFile = getTempHTMLFile();
        FileOutputStream fs = null;
        try {
            fs = new FileOutputStream(tmpHTMLFile);
            FBMSStringBuilder.writeToUTF8(fs, sb);
        } catch (Throwable ex) {
            try {
                fs.close();
            } catch (Throwable throwable) {
            }
            throw new Throwable(ex);
        }
        try {
            fs.close();
        } catch (Throwable throwable) {
        }

        try {
            if (Desktop.getDesktop().isSupported(Desktop.Action.PRINT)) {
                Desktop.getDesktop().print(tmpHTMLFile);
                return;
            }
        } catch (Throwable throwable) {
        }
        //falls das nicht ging.
        Desktop.getDesktop().open(tmpHTMLFile);
    }
    
    private static String escapeHTMLText(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder escaped = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': escaped.append("&amp;"); break;
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '"': escaped.append("&quot;"); break;
                case '\'': escaped.append("&#39;"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }
    
    private static void printMailJava(Mail mailToPrint, JTextPane textPaneInWhichMailIsCurrentlyLoaded, Session session) throws Throwable {
        PrinterJob job = PrinterJob.getPrinterJob();

        if (currentPrintService != null) {
            job.setPrintService(currentPrintService);
        }
        if (!job.printDialog(printAttributes)) {
            return;
        }

        //Seite mit Header bauen.
        String printText = textPaneInWhichMailIsCurrentlyLoaded.getText();
        FBMSStringBuilder sb = FBMSStringBuilder.construct(printText.length() + 500);
        int i, index;
        for (i = 0; i < printText.length(); i++) {
            if (printText.charAt(i) == '<') {
                index = printText.indexOf('>', i + 1);
                if (index < 0) {
                    sb.append(printText.substring(i));
                    break;
                }

                if (printText.substring(i, index + 1).toLowerCase().startsWith("<body")) {
                    //index kann hier nicht -1 sein.
                    sb.append(printText.substring(0, index + 1));
                    sb.append("<hr/>\r\n");
                    appendHTMLMailHeaderInfoForPrinting(mailToPrint, sb, session);
                    sb.append("<hr/>\r\n<br/><br/>");
                    sb.append(printText.substring(index + 1));
                    break;
                } else {
                    i = index;
                }
            }
        }

        //Druck starten.
        JTextPane printPane = new JTextPane();
        //reduziert den Speicherbedarf.
        RepaintManager.currentManager(printPane).setDoubleBufferingEnabled(false);

        printPane.setEditable(false);
        printPane.setEditorKit(new HTMLEditorKit());
        HTMLDocument hDoc = (HTMLDocument) printPane.getStyledDocument();
        hDoc.getStyleSheet().addRule("W3C_LENGTH_UNITS_ENABLE"); //zwingt Schriftgröße in pt.
        hDoc.getStyleSheet().addRule("BASE_SIZE 18");
        hDoc.getStyleSheet().addRule("body {font-size: 12pt; font-family: serif;}"); //zwingt Schriftgröße.
        printPane.setOpaque(false);
        printPane.setText(sb.toString());
        sb.setLength(0);
        sb.append(getMailServiceStandardDateTimeString(System.currentTimeMillis())).append(" - ");
        String subject = Mail.getSubject(mailToPrint);
        if (subject.length() > 35) {
            sb.append(subject.substring(0, 30)).append(" [...]");
        } else {
            sb.append(subject);
        }
        
        sb.append(" - ").append(getTextInLanguage(Session.getIDTextMapping(session), 402, null)).append(" {0}"); //prints page numbers
        MessageFormat footer = new MessageFormat(sb.toString());
        
        job.setJobName(subject);
        job.setPrintable(printPane.getPrintable(null, footer));
        currentPrintService = job.getPrintService();

        job.print(printAttributes);
    }
    
    
    /**
     *
     * @param bufferSize : die Puffergröße, für die kein Speicher vorhanden war
     * @return die halbierte Puffergröße für den nächsten Versuch.
     * @throws OutOfMemoryError : die Puffergröße ist bereits 8192 B oder kleiner.
     */
    private static int handleOutOfMemoryError(int bufferSize) {
        if (bufferSize <= (1 << 13)) {
            throw new OutOfMemoryError();
        }
        return bufferSize >>> 1;
    }
    
    public static byte[] tryGetBuffer(long lBufferSize) {
        int bufferSize;
        if (lBufferSize > Integer.MAX_VALUE) {
            bufferSize = Integer.MAX_VALUE;
        } else {
            bufferSize = (int) lBufferSize;
        }
        
        while (true) {
            try {
                return new byte[bufferSize];
            } catch (OutOfMemoryError ex) {
                bufferSize = handleOutOfMemoryError(bufferSize);
            }
        }
    }
    private static void copyFromInputStreamToStream(InputStream inputStream, long inputStreamSize, OutputStream outputStream) throws Throwable {
        byte[] buffer = tryGetBuffer(inputStreamSize);

        int read = inputStream.read(buffer, 0, buffer.length);

		//Lesen und abspeichern.
        outputStream.write(buffer, 0, read);

        if (read == inputStreamSize) {
            return;
        }

        copyRestFromInputStreamToStream(buffer, inputStream, outputStream);
    }


    
    public static void copyFromFileStreamToStream(FileInputStream fileInputStreamWithValidChannel, OutputStream outputStream) throws Throwable {           
        long fileSize = fileInputStreamWithValidChannel.getChannel().size();
        byte[] buffer = tryGetBuffer(fileSize);

        int read = fileInputStreamWithValidChannel.read(buffer, 0, buffer.length);

		//Lesen und abspeichern.
        outputStream.write(buffer, 0, read);
        
        if (read == fileSize) {
            return;
        }
                
        copyRestFromFileStreamToStream(buffer, fileInputStreamWithValidChannel, outputStream);
    }
    
    private static void copyRestFromInputStreamToStream(byte[] buffer, InputStream inputStream, OutputStream outputStream) throws Throwable {
        //Buffer-Länge == 0 gibt keine Exception, es gibt 0 zurück.
        int read = inputStream.read(buffer, 0, buffer.length);
        
        while (read > 0) {
            outputStream.write(buffer, 0, read);
            read = inputStream.read(buffer, 0, buffer.length);
        }
    }


    private static void copyRestFromFileStreamToStream(byte[] buffer, FileInputStream fileInputStream, OutputStream outputStream) throws Throwable {
        //Buffer-Länge == 0 gibt keine Exception, es gibt 0 zurück.
        int read = fileInputStream.read(buffer, 0, buffer.length);

        while (read > 0) {
            outputStream.write(buffer, 0, read);
            read = fileInputStream.read(buffer, 0, buffer.length);
        }
    }

}
