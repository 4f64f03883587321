package webserviceclient;
import java.awt.Container;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import javax.swing.DefaultListModel;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;

public class CreateMailForm extends JFrame {

    //Variables for saving to drafts or from local mail file
    private String mailIDInDraftsFolder = "";
    private File localMailFile = null;
    
    /* Variables for automatic completion of recipient email addresses or group names */
    private boolean isUnique = true; 
    private int oldCaretPosition = 0;
    private AddressBook addressBook = null;
    private HashMap<String, AddressGroup> addressGroups = null;

    //Creation date and time of the last created mail
    private String createdMailDateTimeString = null;
    private long mailCreationTimeMillis;
    
    //Variables for sending a reply
    private Mail mailToBeRepliedOrForwarded = null;
    private boolean reply = false;
    
    //Variables used for entering recipient mail addresses or group names
    private AddressSuggestions addressSuggestions = null;
    private AddAddressesForm addAddressesForm = null;
    
    //Variables needed for various things
    private Session currentSession;
    private JTable jTableMails;
    private FBMSStringBuilder sb = FBMSStringBuilder.construct(5000);
    
    //GUI components
    private JCheckBoxMenuItem jCheckBoxMenuItemBCCField;
    private JComboBox jComboBoxFromAddresses;
    private JList jListAttachments;
    private JRadioButtonMenuItem jRadioButtonMenuItemHTML;
    private JRadioButtonMenuItem jRadioButtonMenuItemPlain;
    private JTextArea jTextAreaBCC;
    private JTextArea jTextAreaCC;
    private JTextArea jTextAreaTo;
    private JTextField jTextFieldSubject;
    private JTextPane jTextPaneEditor;
    private JToggleButton jToggleButtonDispositionNotification;
    
    private static Mail createMail(boolean save, CreateMailForm cmf) {
        //If not saving, retrieve the available address data
        if (!save) {
            updateAvailableAddressData(cmf);
        }
        
        //The text of this new mail is built in this StringBuilder
        FBMSStringBuilder fbmsSB = FBMSStringBuilder.construct(1000);
        //The selected main address for sending or saving of the created mail
        MailAddress fromAddress = (MailAddress)cmf.jComboBoxFromAddresses.getSelectedItem();
        
        //Get creation date and time
        cmf.mailCreationTimeMillis = System.currentTimeMillis();
        cmf.createdMailDateTimeString = GeneralHelper.getRFC2822DateTimeString(cmf.mailCreationTimeMillis);
        
        //Add Date header
        fbmsSB.append("Date: ").appendWithCRLF(cmf.createdMailDateTimeString);
        
        //Add Subject header, convert to quoted-printable UTF-8 if necessary
        fbmsSB.append("Subject: ");
        GeneralHelper.convertToQuotedPrintableUTF8StringIfNecessaryAndAppend(cmf.jTextFieldSubject.getText(), '\t', fbmsSB);
        fbmsSB.appendCRLF();
        
        //Add From header
        fbmsSB.append("From: ").appendWithCRLF(MailAddress.getASCIILabelWithASCIIAddress(fromAddress));
        
        //Recipients of the current header field and, when sending, the recipients of all header fields
        HashSet<MailAddress> currentRecipients = null;
        HashSet<MailAddress> allRecipients = new HashSet<>();

        //Add To recipients
        if (!cmf.jTextAreaTo.getText().trim().isEmpty()) {
            fbmsSB.append("To: ");
            currentRecipients = getAddresses(cmf.jTextAreaTo.getText(), cmf);
            appendRecipients(currentRecipients, fbmsSB, cmf);
            fbmsSB.appendCRLF();
            if (!save) {
                allRecipients.addAll(currentRecipients);
            }
        }

        //Add CC recipients
        if (!cmf.jTextAreaCC.getText().trim().isEmpty()) {
            fbmsSB.append("CC: ");
            currentRecipients = getAddresses(cmf.jTextAreaCC.getText(), cmf);
            appendRecipients(currentRecipients, fbmsSB, cmf);
            fbmsSB.appendCRLF();
            if (!save) {
                allRecipients.addAll(currentRecipients);
            }
        }

        //Add BCC recipients
        if (!cmf.jTextAreaBCC.getText().trim().isEmpty()) {
            fbmsSB.append("BCC: ");
            currentRecipients = getAddresses(cmf.jTextAreaBCC.getText(), cmf);
            appendRecipients(currentRecipients, fbmsSB, cmf);
            fbmsSB.appendCRLF();
            if (!save) {
                allRecipients.addAll(currentRecipients);
            }
        }
        
        //If not saving and no recipients specified, then return without creating and sending the mail
        if ((!save) && allRecipients.isEmpty()) {
            handleNoRecipientsSpecified(cmf);
           return null;
        }
        
        //Add MIME-Version header
        fbmsSB.appendWithCRLF("MIME-Version: 1.0");
        
        //Create a new unique id for this mail ("Boundary" in MIME context)
        String boundary = GeneralHelper.getNewGUID();
        
        //Get handle to the attachments model (to check if there are any attachments which need to be added below)
        DefaultListModel dlm = (DefaultListModel)cmf.jListAttachments.getModel();
        
        //These variables are only needed if the HTML editor is used
        FBMSStringBuilder htmlText = null;
        HashMap<String, File> cidFileMapping = null;
        //If the HTML editor is used, get HTML text, do some checks and determine the correct type of the mail parts
        if (cmf.jRadioButtonMenuItemHTML.isSelected()) {
            //Get text from the HTML editor (is later inserted into the created mail)
            htmlText = FBMSStringBuilder.construct(cmf.jTextPaneEditor.getDocument().getLength());
            //Check if all tags used in the HTML editor are available, get all mappings of Content-Ids to locally available files of CID images
            cidFileMapping = checkTagsAndAppendHTMLPart(htmlText, cmf);

            //If there are attachments, add them below a Content-Type: multipart/mixed; boundary="..." header
            if (!dlm.isEmpty()) {
                fbmsSB.appendWithCRLF("Content-Type: multipart/mixed;");
                fbmsSB.append("\tboundary=\"").append(boundary).appendWithCRLF("\"");
            }
            //If there are no attachments, the HTML editor is used and there are no CID images then a Content-Type: multipart/alternative; boundary="..." header is appropriate
            else if (cidFileMapping.isEmpty()) {
                fbmsSB.appendWithCRLF("Content-Type: multipart/alternative;");
                fbmsSB.append("\tboundary=\"").append(boundary).appendWithCRLF("\"");
            }
            //If there are no attachments, the HTML editor is used and there are CID images then a 
            //Content-Type: multipart/related; + type="multipart/alternative"; + boundary="..." header is appropriate
            else {
                fbmsSB.appendWithCRLF("Content-Type: multipart/related;");
                fbmsSB.appendWithCRLF("\ttype=\"multipart/alternative\";");
                fbmsSB.append("\tboundary=\"").append(boundary).appendWithCRLF("\"");
            }
        }
        //If the plain text editor is used and there are no attachments then a UTF-8 Content-Type header + 8Bit Content-Transfer-Encoding header are added
        else if (dlm.isEmpty()) {
            fbmsSB.appendWithCRLF("Content-Type: text/plain; charset=\"utf-8\"");
            fbmsSB.appendWithCRLF("Content-Transfer-Encoding: 8bit");
        }
        //If the plain text editor is used and there are attachments then a Content-Type: multipart/mixed; boundary="..." header is added to the mail headers
        else {
            fbmsSB.appendWithCRLF("Content-Type: multipart/mixed;");
            fbmsSB.append("\tboundary=\"").append(boundary).appendWithCRLF("\"");
        }
        
        //Add Disposition-Notification-To header field if necessary
        if (cmf.jToggleButtonDispositionNotification.isSelected()) {
            fbmsSB.append("Disposition-Notification-To: <").append(MailAddress.getAsciiAddress(fromAddress)).appendWithCRLF(">");
        }
        //Add "Mailer:" header field (must be a single-line text)
        fbmsSB.append("Mailer: ").append("FB-MailService WebServiceClient 2020").append(' ').appendWithCRLF(cmf.mailCreationTimeMillis).appendCRLF();
        
        //Handle MIME mail format
        //1. If there are no attachments and plain text editor is used, then simply append the editor text with CRLF after every 78 characters
        if (cmf.jRadioButtonMenuItemPlain.isSelected() && dlm.isEmpty()) {
                fbmsSB.appendWithCRLFAfter78Chars(GeneralHelper.getPlainTextWithoutCRLFDotCRLF(cmf.jTextPaneEditor.getText(), cmf.sb)).appendCRLF();            
                return Mail.construct(fbmsSB, fromAddress, allRecipients);
        }
        //2. Message is not simply plain text
        if (cmf.jRadioButtonMenuItemHTML.isSelected()) {
            //Append multi-part warning notice
            fbmsSB.appendWithCRLF("This is a multi-part message in MIME format.").appendCRLF();
                
            //If there are no attachments and HTML editor is used, then the parts to be appended might contain
            //the HTML text, inline CID images or an HTML alternative of the plain text. All of these need to be added
            if (dlm.isEmpty()) {
                //If there are no inline cid images then multipart/alternative must be correct
                if (cidFileMapping.isEmpty()) {
                    //Append the multipart/alternative to fbmsSB
                    appendMultipartAlternative(boundary, htmlText, fbmsSB, cmf);
                }
                //If there are inline cid images then multipart/related must be correct
                else {
                    //Append the multipart/related to fbmsSB
                     if (!appendMultipartRelated(boundary, htmlText, cidFileMapping, fbmsSB, cmf)) {
                         return null;
                     }
                }
                return Mail.construct(fbmsSB, fromAddress, allRecipients);
            }
            String multipartRelatedOrAlternativeBoundary = GeneralHelper.getNewGUID();
            //If HTML editor is used and there are no inline cid images,
            //then the containing multipart/alternative part (boundary) might be added now
            if (cidFileMapping.isEmpty()) {
                //Append boundary for next part
                fbmsSB.append("--").appendWithCRLF(boundary);
                //Content-Type
                fbmsSB.appendWithCRLF("Content-Type: multipart/alternative;");
                //Boundary
                fbmsSB.append("\tboundary=\"").append(multipartRelatedOrAlternativeBoundary).appendWithCRLF("\"").appendCRLF();
                
                //Append the multipart/alternative part
                appendMultipartAlternative(multipartRelatedOrAlternativeBoundary, htmlText, fbmsSB, cmf);
            }
            //If HTML editor is used and there are inline cid images,
            //then the containing multipart/related part (boundary) might be added now
            else {
                //Append boundary for next part
                fbmsSB.append("--").appendWithCRLF(boundary);
                //Content-Type
                fbmsSB.appendWithCRLF("Content-Type: multipart/related;");
                fbmsSB.appendWithCRLF("\ttype=\"multipart/alternative\";");
                //Boundary
                fbmsSB.append("\tboundary=\"").append(multipartRelatedOrAlternativeBoundary).appendWithCRLF("\"").appendCRLF();
                
                //Append the multipart/related part
                if (!appendMultipartRelated(multipartRelatedOrAlternativeBoundary, htmlText, cidFileMapping, fbmsSB, cmf)) {
                    return null;
                }
            }
            fbmsSB.appendCRLF();
            
            //Append attachments
            if (!appendAttachments(boundary, dlm, fbmsSB, cmf)) {
                return null;
            }
            return Mail.construct(fbmsSB, fromAddress, allRecipients);
        }
        //3. Plain text as the first part, followed by the attachments
        fbmsSB.append("--").appendWithCRLF(boundary);
        fbmsSB.appendWithCRLF("Content-Type: text/plain; charset=\"utf-8\"");
        fbmsSB.appendWithCRLF("Content-Transfer-Encoding: 8bit").appendCRLF();
        fbmsSB.appendWithCRLFAfter78Chars(GeneralHelper.getPlainTextWithoutCRLFDotCRLF(cmf.jTextPaneEditor.getText(), cmf.sb)).appendCRLF();
        fbmsSB.appendCRLF();
        
        //Append attachments
        if (!appendAttachments(boundary, dlm, fbmsSB, cmf)) {
            return null;
        }
        return Mail.construct(fbmsSB, fromAddress, allRecipients);
    }
         
    private void jButtonSendMailActionPerformed(ActionEvent evt) {
        try {
            Mail mailToSend = createMail(false, this);
            //mailToSend is null if no recipients were specified or the mail could not be created
            if (mailToSend == null) {
                return;
            }
            MailSendingProgressForm sendingProcessMask = MailSendingProgressForm.construct(mailToSend, mailToBeRepliedOrForwarded, reply, jTableMails, currentSession, this);
            
            //Send the mail in a separate thread
            (new Thread(sendingProcessMask)).start();

            //Show the progress of the sending process
            sendingProcessMask.setVisible(true);
        }
        catch (Throwable ex) {
            GeneralHelper.showErrorMessage(currentSession, "sendMail", ex);
        }
    }
    
    /*Saving a created mail */
    private static void saveInDraftsFolder(CreateMailForm cmf) {
        try {
            Mail mailToSave = createMail(true, cmf);
            //mailToSave == null indicates that the mail could not be created
            if (mailToSave == null) {
                return;
            }
            
            HashSet<MailAddress> recipients = new HashSet<>();
            recipients.add(MailAddress.saveAddressWithEmptyDomain);
            Mail.setRecipients(recipients, mailToSave);
            
            MailSavingProgressForm savingProcessMask = MailSavingProgressForm.construct(cmf.mailIDInDraftsFolder, mailToSave, cmf.currentSession, cmf);
            //Save the mail in a separate thread
            (new Thread(savingProcessMask)).start();

            //Show the progress of the saving process
            savingProcessMask.setVisible(true);
        }
        catch (Throwable ex) {
            GeneralHelper.showErrorMessage(cmf.currentSession, "saveInDraftsFolder", ex);
        }
    }
    
    //Stores the id of the mail in the drafts folder for later saving
    public static void setMailIDInDraftsFolder(String mailIDInDraftsFolder, CreateMailForm cmf) {
        cmf.mailIDInDraftsFolder = mailIDInDraftsFolder;
    }
    
    /*Saving a created mail to a local file*/
    private static void saveToLocalFile(File fileToSaveTo, CreateMailForm cmf) {
        Mail mail = createMail(true, cmf);
        FileOutputStream fs = null;
        try {
            fs = new FileOutputStream(fileToSaveTo);
            FBMSByteArrayBuilder.writeTo(fs, Mail.setToNullAndGetMailContent(mail));
            cmf.localMailFile = fileToSaveTo;
        }
        catch (Throwable ex) {
            GeneralHelper.showErrorMessage(cmf.currentSession, "saveToLocalFile", ex);
        }
        try {fs.close();} catch (Throwable ex) {}
    }
    private static void saveAs(CreateMailForm cmf) {
        //Initialize JFileChooser and check for existing file
        JFileChooser fc = new JFileChooser() {
            //Define approveSelection() so that previously saved output files are asked for overwrite and eml file extension is added
            @Override
            public void approveSelection() {
                File outputFile = getSelectedFile();

                //eml file extension
                if (getFileFilter() != getAcceptAllFileFilter()) {
                    if (!outputFile.getPath().toLowerCase().endsWith(".eml")) {
                        cmf.sb.setLength(0);
                        cmf.sb.append(outputFile.getPath()).append(".eml");
                        outputFile = new File(cmf.sb.toString());
                    }
                }
                //Set selectedFile to add eml file extension if any
                setSelectedFile(outputFile);

                //Existing file overwrite warning
                if (outputFile.exists()) {
                    if (JOptionPane.showConfirmDialog(cmf, GeneralHelper.getFormatedText(GeneralHelper.getTextInLanguage(null, 378, new Object[] { outputFile.getPath() })), GeneralHelper.getTextInLanguage(null, 379, null), JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION) {
                        return;
                    }
                }
                super.approveSelection();
            }
        };
        //Offer .eml files by default
        fc.addChoosableFileFilter(GeneralHelper.emlFileFilter);
        fc.setFileFilter(GeneralHelper.emlFileFilter);
        //Set initial directory or file
        if (cmf.localMailFile != null) {
            fc.setSelectedFile(cmf.localMailFile);
        }
        else {
            fc.setCurrentDirectory(GeneralHelper.currentDirectory);
        }
        
        //Show mails file save dialogue
        int result = fc.showSaveDialog(cmf);
        if (result == JFileChooser.CANCEL_OPTION) {
            return;
        }
        GeneralHelper.currentDirectory = fc.getCurrentDirectory();
        
        //Do the mail file saving
        File outputFile = fc.getSelectedFile();
        saveToLocalFile(outputFile, cmf);
    }
    private void jMenuItemSaveAsActionPerformed(ActionEvent evt) {
        saveAs(this);
    }

    /*Loading a mail into this form*/
    private static void loadMail(Mail mail, CreateMailForm cmf) {
        if (!Mail.getTo(mail).isEmpty()) {
            cmf.sb.setLength(0);
            appendRecipients(cmf.sb, Mail.getTo(mail));
            if (cmf.sb.length() > 0) {
                cmf.sb.append("; ");
            }
            cmf.jTextAreaTo.setText(cmf.sb.toString());
        }
        if (!Mail.getCC(mail).isEmpty()) {
            cmf.sb.setLength(0);
            appendRecipients(cmf.sb, Mail.getCC(mail));
            if (cmf.sb.length() > 0) {
                cmf.sb.append("; ");
            }
            cmf.jTextAreaCC.setText(cmf.sb.toString());
        }
        if (!Mail.getBCC(mail).isEmpty()) {
            cmf.sb.setLength(0);
            appendRecipients(cmf.sb, Mail.getBCC(mail));
            if (cmf.sb.length() > 0) {
                cmf.sb.append("; ");
            }
            cmf.jTextAreaBCC.setText(cmf.sb.toString());
            cmf.jCheckBoxMenuItemBCCField.setSelected(true);
        }
        cmf.jTextFieldSubject.setText(Mail.getSubject(mail));
        cmf.jToggleButtonDispositionNotification.setSelected(Mail.getHasDispositionNotificationField(mail));

        MailPart mailPartToSet = Mail.getTextHTMLPart(mail);
        if (mailPartToSet != null) {
            cmf.jRadioButtonMenuItemHTML.setSelected(true);
            //Switch to HTML editor
            toggleContentType(cmf);
            //Set editor's content from mail part
            prepareEditor(MailPart.getContentStr(mailPartToSet), null, cmf);
        }
        else {
            mailPartToSet = Mail.getTextPlainPart(mail);
            if (mailPartToSet != null) {
                cmf.jRadioButtonMenuItemPlain.setSelected(false);
                //Update the editor for the content type
                toggleContentType(cmf);
                //Set editor's content from mail part
                prepareEditor(GeneralHelper.getHTMLText(MailPart.getContentStr(mailPartToSet), cmf.sb), null, cmf);
            }
        }
        
        //Replace the attachment list with the attachments of the mail
        DefaultListModel dlm = (DefaultListModel)cmf.jListAttachments.getModel();
        dlm.removeAllElements();
        if (Mail.getHasAttachments(mail)) {
            ArrayList<MailPart> attachments = Mail.getAttachments(mail);
            for (MailPart attachment : attachments) {
                addAttachment(attachment, cmf);
            }
        }        
    }
    
    //Dispose of addAddressesForm and self
    @Override
    public void dispose() {
        if (addAddressesForm != null) {
            addAddressesForm.dispose();
        }
        jTextPaneEditor.setText("");
        super.dispose();
    }
    
    //Handle opening a saved mail from a file
    private static void handleOpenMailFile(CreateMailForm cmf) {
        try {
            //Initialize file chooser
            JFileChooser fc = new JFileChooser();
            //Set initial directory
            fc.setCurrentDirectory(GeneralHelper.currentDirectory);
            //Choose .eml mail files
            fc.addChoosableFileFilter(GeneralHelper.emlFileFilter);
            fc.setFileFilter(GeneralHelper.emlFileFilter);

            int result = fc.showOpenDialog(cmf);
            if (result == JFileChooser.CANCEL_OPTION) {
                //Dispose of Create Mail Form if it is not visible
                if (!cmf.isVisible()) {
                    cmf.dispose();
                }
                return;
            }
            if (!cmf.isVisible()) {
                cmf.setVisible(true);
            }

            //Load selected mail file
            cmf.localMailFile = fc.getSelectedFile();
            GeneralHelper.currentDirectory = fc.getCurrentDirectory();
            loadMail(Mail.construct(cmf.localMailFile, false), cmf);
        }
        catch (Throwable ex) {
            GeneralHelper.showErrorMessage(cmf.currentSession, "handleOpenMailFile", ex);
        }
    }
    private void jMenuItemOpenMailFileActionPerformed(ActionEvent evt) {
        handleOpenMailFile(this);
    }
    
    /* Auto-fill for recipient fields */
    
    //Called only from checkInputForMailAddressesOrGroupNames
    private static void insertStringAndUpdateOldCaretPosition(String strToInsert, int currentCaretPosition, JTextArea jTextArea, CreateMailForm cmf) {
        //Insert found string in JTextArea
        jTextArea.insert(strToInsert, currentCaretPosition);
        //First put caret position to end of inserted string, then move caret to old position to select the inserted string
        jTextArea.setCaretPosition(currentCaretPosition + strToInsert.length());
        jTextArea.moveCaretPosition(currentCaretPosition);
        //Also, and most importantly, update old caret position for future comparisons
        cmf.oldCaretPosition = currentCaretPosition;
    }
    
    //Method which is called by any JTextAreas which accepts mail addresses as input and thus needs input help ;-)
    private static void checkInputForMailAddressesOrGroupNames(JTextArea jTextArea, boolean backSpace, CreateMailForm cmf) {
        //Retrieve current caret position before any changes are made
        int currentCaretPosition = jTextArea.getCaretPosition();
        //If last and current caret positions are equal, then the called back event has already been handled by a previous checkInput call
        //In this case return immediately w/o changing anything
        if (cmf.oldCaretPosition == currentCaretPosition) {
            return;
        }
        
        //ready to take off, get full text of JTextArea
        String fullText = jTextArea.getText();
        
        //get index of input's start position after last ';'
        int start = fullText.lastIndexOf(';', currentCaretPosition - 1);

        //skip leading white space, but not beyond the caret
        start++;
        int len = fullText.length();
        while ((start < len) && (start < currentCaretPosition) && (fullText.charAt(start) <= ' ')) {
            start++;
        }
        //the substring of key presses that should identify a mail address
        String searchStringToLower = fullText.substring(start, currentCaretPosition).toLowerCase();
        
        //Retrieve the encapsulating JScrollPane
        Container jScrollPane = jTextArea.getParent().getParent().getParent();
        
        //Update AddressSuggestions and show if there are any hints
        AddressSuggestions.setSearchStringAndJTextAreaAndJScrollPaneWidth(searchStringToLower, jTextArea, jScrollPane.getWidth(), cmf.addressSuggestions);
        if (AddressSuggestions.conductSearch(cmf.addressSuggestions)) {
            Point p = jScrollPane.getLocationOnScreen();
            cmf.addressSuggestions.show(cmf, p.x - cmf.getX(), p.y - cmf.getY() + jScrollPane.getHeight());
            jTextArea.requestFocusInWindow();
        }
        else {
            cmf.addressSuggestions.setVisible(false);
        }
        
        //only insert a suggestion if the input for searching is not empty and backSpace was not pressed
        if (!searchStringToLower.isEmpty() && !backSpace) {
            ArrayList<String> candidates = new ArrayList<>();
            //maximum number of chars to lookAt for comparison
            int shortestCandidateLength = Integer.MAX_VALUE;
            synchronized (cmf.addressBook) {
                HashMap<String, AddressData> allAddressData = AddressBook.getAllAddressData(cmf.addressBook);
                for (AddressData data : allAddressData.values()) {
                    String mailAddressToLower = AddressData.getMailAddress(data).toLowerCase();
                    if (mailAddressToLower.startsWith(searchStringToLower)) {
                        //extract remaining part of mailAddress which is relevant here
                        String candidate = mailAddressToLower.substring(searchStringToLower.length());
                        if (candidate.length() < shortestCandidateLength) {
                            shortestCandidateLength = candidate.length();
                        }
                        candidates.add(candidate);
                    }
                }
            }
            if (cmf.addressGroups != null) {
                for (String groupName : cmf.addressGroups.keySet()) {
                    String groupNameToLower = groupName.toLowerCase();
                    if (groupNameToLower.startsWith(searchStringToLower)) {
                        //extract remaining part of groupName wich is relevant here
                        String candidate = groupNameToLower.substring(searchStringToLower.length());
                        if (candidate.length() < shortestCandidateLength) {
                            shortestCandidateLength = candidate.length();
                        }
                        candidates.add(candidate);
                    }
                }    
            }            
            
            int numberOfCandidates = candidates.size();
            //do nothing if there are no candidates
            if (numberOfCandidates == 0) {
                //update variable oldCaretPosition for future comparisons
                cmf.isUnique = true;
                cmf.oldCaretPosition = currentCaretPosition;
                return;
            }
            
            //if there is only one candidate, insert its remaining part
            if (numberOfCandidates == 1) {
                insertStringAndUpdateOldCaretPosition(candidates.get(0), currentCaretPosition, jTextArea, cmf);
                cmf.isUnique = true;
                return;
            }

            cmf.isUnique = false;
 
            //insert the common prefix of all candidates
            for (int i = 0; i < shortestCandidateLength; i++) {
                for (int j = 0; j < candidates.size() - 1; j++) {
                    String candidate = candidates.get(j);
                    for (int k = j + 1; k < candidates.size(); k++) {
                        if (candidate.charAt(i) != candidates.get(k).charAt(i)) {
                            insertStringAndUpdateOldCaretPosition(candidates.get(0).substring(0, i), currentCaretPosition, jTextArea, cmf);
                            return;
                        }
                    }
                }
            }
            //if loop terminates normally, insert string from 0 to shortest candidate length
            insertStringAndUpdateOldCaretPosition(candidates.get(0).substring(0, shortestCandidateLength), currentCaretPosition, jTextArea, cmf);
        }
        else {
            cmf.oldCaretPosition = currentCaretPosition;
        }
    }

}
