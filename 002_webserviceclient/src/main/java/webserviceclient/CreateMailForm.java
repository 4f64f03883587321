package webserviceclient;
import java.awt.Cursor;
import java.awt.Rectangle;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.undo.UndoManager;

public class CreateMailForm extends JFrame {

    private JButton jButtonUndo;
    private JCheckBoxMenuItem jCheckBoxMenuItemBCCField;
    private JRadioButtonMenuItem jRadioButtonMenuItemHTML;
    private JRadioButtonMenuItem jRadioButtonMenuItemPlain;
    private JTextArea jTextAreaBCC;
    private JTextArea jTextAreaCC;
    private JTextArea jTextAreaTo;
    private JTextField jTextFieldSubject;
    private JTextPane jTextPaneEditor;
    private static final int[] sizeMapDefaults = {8, 10, 12, 14, 18, 24, 36};
    private String mailIDInDraftsFolder = "";
    private File localMailFile = null;
    private boolean isUnique = true;
    private int oldCaretPosition = 0;
    private AddressBook addressBook = null;
    private HashMap<String, AddressGroup> addressGroups = null;
    private String question = null;
    private String answer = null;
    private String createdMailDateTimeString = null;
    private long mailCreationTimeMillis;
    private Mail mailToBeRepliedOrForwarded = null;
    private boolean reply = false;
    private boolean handleCaretUpdateEvent = true;
    private boolean caretUpdate = false;
    private boolean canCutOrCopy = false;
    private Element bodyElement = null;
    private AddressSuggestions addressSuggestions = null;
    private AddAddressesForm addAddressesForm = null;
    private Session currentSession;
    private FBMSDictionary currentDictionary;
    private JTable jTableMails;
    private Cursor cursorToShowOnControlDown = Cursor.getDefaultCursor();
    private UndoManager undoManager = new UndoManager();
    private int toTextAreaTopBottomMarginsAndInsets;
    private int initialToTextAreaHeight;
    private int initialToScrollPaneHeight;
    private int ccTextAreaTopBottomMarginsAndInsets;
    private int initialCCTextAreaHeight;
    private int initialCCScrollPaneHeight;
    private int bccTextAreaTopBottomMarginsAndInsets;
    private int initialBCCTextAreaHeight;
    private int initialBCCScrollPaneHeight;
    private boolean consumeKeyTypedEvent = false;
    private int numberOfSuccessiveSpaceKeys = 0;
    private FBMSStringBuilder sb = FBMSStringBuilder.construct(5000);

    /**
     * Creates a CreateMailForm object and lets the user open a mail file
     */
    public static CreateMailForm construct(JTable jTableMails, Session currentSession) {
        CreateMailForm cmf = new CreateMailForm();
        cmf.jTableMails = jTableMails;
        cmf.currentSession = currentSession;
        initForm(cmf);
        handleOpenMailFile(cmf);
        return cmf;
    }

    /**
     * Creates a CreateMailForm object from the mail selected in the drafts
     * folder
     */
    public static CreateMailForm constructMailFromDraftsFolder(JTable jTableMails, Session currentSession) {
        CreateMailForm cmf = new CreateMailForm();
        cmf.jTableMails = jTableMails;
        cmf.currentSession = currentSession;
        initForm(cmf);
        int rowIndex = jTableMails.getSelectionModel().getLeadSelectionIndex();
        Mail mailToEdit = GeneralHelper.getMail(rowIndex, jTableMails);
        if (mailToEdit != null) {
            cmf.mailIDInDraftsFolder = Mail.getMailID(mailToEdit);
            //actually loads the mail
            loadMail(mailToEdit, cmf);
        }
        return cmf;
    }

    /**
     *
     * @param template the optional template
     * @param mailToBeRepliedOrForwarded if mailToBeRepliedOrForwarded is
     * not null and reply and replyAll are false, then mailToBeRepliedOrForwarded will be
     * forwarded
     * @param originalMailContent the content in its original format, that is,
     * which has HTML markup because it's an HTML mail
     * @param reply true if mailToBeRepliedOrForwarded is not null and should be
     * replied
     * @param replyAll only matters if mailToBeRepliedOrForwarded is not null
     */
    public static CreateMailForm construct(Template template, Mail mailToBeRepliedOrForwarded, String originalMailContent, boolean reply, boolean replyAll, JTable jTableMails, Session currentSession) {
        //check if we have a mail to be replied/forwarded
        if (mailToBeRepliedOrForwarded == null) {
            //we don't have a mail to be replied/forwarded, create a new mail
            return constructNewMail(null, null, template, jTableMails, currentSession);
        }
        CreateMailForm cmf = new CreateMailForm();
        cmf.reply = (reply || replyAll);
        cmf.mailToBeRepliedOrForwarded = mailToBeRepliedOrForwarded;
        cmf.jTableMails = jTableMails;
        cmf.currentSession = currentSession;
        initForm(cmf);
        if (Template.getIsHTML(template)) {
            cmf.jRadioButtonMenuItemHTML.setSelected(true);
        } else {
            cmf.jRadioButtonMenuItemPlain.setSelected(true);
        }
        toggleContentType(cmf);
        if (reply) {
            cmf.sb.setLength(0);
            //we have a mail to be replied to
            if (Mail.getHasReplyToField(mailToBeRepliedOrForwarded)) {
                cmf.sb.append(Mail.getReplyToField(mailToBeRepliedOrForwarded));
            } else {
                cmf.sb.append(Mail.getSenderAndSenderAddress(mailToBeRepliedOrForwarded));
            }
            if (cmf.sb.length() > 0) {
                //there is at least one recipient, append the "; " separator
                cmf.sb.append("; ");
            }
            cmf.jTextAreaTo.setText(cmf.sb.toString());
        }
        if (replyAll) {
            cmf.sb.setLength(0);
            //we have a mail to be reply-all'ed
            if (Mail.getHasReplyToField(mailToBeRepliedOrForwarded)) {
                cmf.sb.append(Mail.getReplyToField(mailToBeRepliedOrForwarded));
            } else {
                cmf.sb.append(Mail.getSenderAndSenderAddress(mailToBeRepliedOrForwarded));
            }
            if (!Mail.getTo(mailToBeRepliedOrForwarded).isEmpty()) {
                //there are recipients in the To field
                if (cmf.sb.length() > 0) {
                    //there is at least one recipient, append the "; " separator
                    cmf.sb.append("; ");
                }
                appendRecipients(cmf.sb, Mail.getTo(mailToBeRepliedOrForwarded));
            }
            if (!Mail.getCC(mailToBeRepliedOrForwarded).isEmpty()) {
                //there are recipients in the CC field
                if (cmf.sb.length() > 0) {
                    //there is at least one recipient, append the "; " separator
                    cmf.sb.append("; ");
                }
                appendRecipients(cmf.sb, Mail.getCC(mailToBeRepliedOrForwarded));
            }
            if (!Mail.getBCC(mailToBeRepliedOrForwarded).isEmpty()) {
                //there are recipients in the BCC field
                if (cmf.sb.length() > 0) {
                    //there is at least one recipient, append the "; " separator
                    cmf.sb.append("; ");
                }
                appendRecipients(cmf.sb, Mail.getBCC(mailToBeRepliedOrForwarded));
            }
            if (cmf.sb.length() > 0) {
                //there is at least one recipient, append the "; " separator
                cmf.sb.append("; ");
            }
            cmf.jTextAreaTo.setText(cmf.sb.toString());
        }
        cmf.sb.setLength(0);
        if (reply || replyAll) {
            //reply or replyAll to mailToBeRepliedOrForwarded
            cmf.sb.append(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(currentSession), 600, null)).append(": ").append(Mail.getSubject(mailToBeRepliedOrForwarded));
        } else {
            //forward mailToBeRepliedOrForwarded
            cmf.sb.append(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(currentSession), 601, null)).append(": ").append(Mail.getSubject(mailToBeRepliedOrForwarded));
            if (Mail.getHasAttachments(mailToBeRepliedOrForwarded)) {
                //also add any attachments
                for (MailPart attachment : Mail.getAttachments(mailToBeRepliedOrForwarded)) {
                    addAttachment(attachment, cmf);
                }
            }
        }
        cmf.jTextFieldSubject.setText(cmf.sb.toString());
        if (Template.getIsHTML(template)) {
            if (Template.getFullQuote(template) || !cmf.reply) {
                prepareEditor(GeneralHelper.getHTMLBodyContent(Template.getContent(template)) + getOriginalMessageContentHTML(cmf.reply, mailToBeRepliedOrForwarded, originalMailContent, cmf), template, cmf);
            } else {
                prepareEditor(GeneralHelper.getHTMLBodyContent(Template.getContent(template)), template, cmf);
            }
        } else {
            if (Template.getFullQuote(template) || !cmf.reply) {
                prepareEditor(GeneralHelper.getHTMLText(Template.getContent(template) + getOriginalMessageContentPlain(cmf.reply, mailToBeRepliedOrForwarded, getOriginalMailContentForPlain(cmf), cmf), cmf.sb), template, cmf);
            } else {
                prepareEditor(GeneralHelper.getHTMLText(Template.getContent(template), cmf.sb), template, cmf);
            }
        }
        return cmf;
    }

    /**
     * Appends the recipients to an FBMSStringBuilder object, replacing the
     * "," separators outside quotes and encoded words by ";"
     */
    private static void appendRecipients(FBMSStringBuilder sb, String recipients) {
        int numberOfQuotationSigns = 0;
        int numberOfOpenEncodingBlocks = 0;
        for (int i = 0; i < recipients.length(); i++) {
            char c = recipients.charAt(i);
            if (c == '"') {
                numberOfQuotationSigns++;
                sb.append("\"");
            } else {
                String currentSubString = recipients.substring(i);
                if (currentSubString.startsWith("=?")) {
                    //commas here are allowed as part of the name
                    numberOfOpenEncodingBlocks++;
                    sb.append("=?");
                    i += 1;
                } else if (currentSubString.startsWith("?= ")) {
                    numberOfOpenEncodingBlocks--;
                    sb.append("?= ");
                    i += 2;
                } else if (c == ',' && numberOfQuotationSigns % 2 == 0 && numberOfOpenEncodingBlocks == 0) {
                    //an address list uses ";" as separators
                    sb.append(";");
                } else {
                    sb.append(c);
                }
            }
        }
    }

    /**
     * Gets the original content of the mail to be replied or forwarded. First
     * tries to extract the plain text part; if none, HTML is used and the
     * plain text of the HTML is extracted.
     */
    private static String getOriginalMailContentForPlain(CreateMailForm cmf) {
        MailPart textPlainPart = Mail.getTextPlainPart(cmf.mailToBeRepliedOrForwarded);
        if (textPlainPart != null) {
            return MailPart.getContentStr(textPlainPart);
        } else {
            MailPart textHTMLPart = Mail.getTextHTMLPart(cmf.mailToBeRepliedOrForwarded);
            if (textHTMLPart != null && !MailPart.getContentStr(textHTMLPart).isEmpty()) {
                return GeneralHelper.extractPlainText(MailPart.getContentStr(textHTMLPart), cmf.sb);
            }
        }
        return "";
    }

    /**
     * Sets the supplied content, which should be the output of
     * getHTMLBodyContent(), into the editor. It also moves the caret to the
     * template's caret position, but not before the start of the body.
     *
     * @param template and optional template for setting the caret's position
     */
    private static void prepareEditor(String contentToSet, Template template, final CreateMailForm cmf) {
        try {
            cmf.handleCaretUpdateEvent = false;
            cmf.jTextPaneEditor.setText(contentToSet);
            cmf.handleCaretUpdateEvent = true;
            HTMLDocument hDoc = (HTMLDocument) cmf.jTextPaneEditor.getStyledDocument();
            cmf.bodyElement = hDoc.getElement(hDoc.getDefaultRootElement(), StyleConstants.NameAttribute, HTML.Tag.BODY);
            try {
                if (template == null) {
                    //we don't have a template, position the caret at the beginning of the body of the message
                    cmf.jTextPaneEditor.setCaretPosition(cmf.bodyElement.getStartOffset());
                } else {
                    cmf.jTextPaneEditor.setCaretPosition(Math.max(Template.getCaretPosition(template), cmf.bodyElement.getStartOffset()));
                }
            } catch (Throwable ex) {
                cmf.jTextPaneEditor.getCaret().setDot(cmf.bodyElement.getStartOffset());
            }
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    cmf.jTextPaneEditor.scrollRectToVisible(new Rectangle());
                }
            });
            cmf.jButtonUndo.setEnabled(false);
            cmf.undoManager.discardAllEdits();
            cmf.jTextPaneEditor.requestFocusInWindow();
        } catch (Throwable e) {
        }
    }

    /**
     * Creates a CreateMailForm object and loads the recipients and template for
     * sending a new mail
     */
    public static CreateMailForm constructNewMail(ArrayList<AddressData> recipients, HashSet<String> addressGroupsOrBooksToSendTo, Template template, JTable jTableMails, Session currentSession) {
        CreateMailForm cmf = new CreateMailForm();
        cmf.currentSession = currentSession;
        cmf.jTableMails = jTableMails;
        initForm(cmf);
        FBMSStringBuilder toField = FBMSStringBuilder.construct(150);
        if (addressGroupsOrBooksToSendTo != null) {
            for (String group : addressGroupsOrBooksToSendTo) {
                toField.append(group).append("; ");
            }
        }
        cmf.sb.setLength(0);
        if (recipients != null) {
            for (AddressData addressData : recipients) {
                toField.append(GeneralHelper.assembleRecipient(addressData, cmf.sb)).append("; ");
            }
        }
        cmf.jTextAreaTo.setText(toField.toString());
        if (Template.getIsHTML(template)) {
            cmf.jRadioButtonMenuItemHTML.setSelected(true);
        } else {
            cmf.jRadioButtonMenuItemPlain.setSelected(true);
        }
        toggleContentType(cmf);
        if (Template.getIsHTML(template)) {
            prepareEditor(GeneralHelper.getHTMLBodyContent(Template.getContent(template)), template, cmf);
        } else {
            prepareEditor(GeneralHelper.getHTMLText(Template.getContent(template), cmf.sb), template, cmf);
        }
        return cmf;
    }

    /**
     * Creates a CreateMailForm from the given recipients, subject and body
     */
    public static CreateMailForm construct(String to, String cc, String bcc, String subject, String body, Template template, JTable jTableMails, Session currentSession) {
        CreateMailForm cmf = new CreateMailForm();
        cmf.currentSession = currentSession;
        cmf.jTableMails = jTableMails;
        initForm(cmf);
        if (!to.isEmpty()) {
            cmf.jTextAreaTo.setText(to + "; ");
        }
        if (!cc.isEmpty()) {
            cmf.jTextAreaCC.setText(cc + "; ");
        }
        if (!bcc.isEmpty()) {
            cmf.jCheckBoxMenuItemBCCField.setSelected(true);
            toggleBCCField(cmf);
            cmf.jTextAreaBCC.setText(bcc + "; ");
        }
        if (!subject.isEmpty()) {
            cmf.jTextFieldSubject.setText(subject);
        }
        if (Template.getIsHTML(template)) {
            cmf.jRadioButtonMenuItemHTML.setSelected(true);
        } else {
            cmf.jRadioButtonMenuItemPlain.setSelected(true);
        }
        toggleContentType(cmf);
        try {
            if (Template.getIsHTML(template)) {
                prepareEditor(GeneralHelper.getHTMLBodyContent(Template.getContent(template)), template, cmf);
            } else {
                prepareEditor(GeneralHelper.getHTMLText(Template.getContent(template), cmf.sb), template, cmf);
            }
            if (!body.isEmpty()) {
                cmf.jTextPaneEditor.getStyledDocument().insertString(cmf.jTextPaneEditor.getCaretPosition(), body, null);
            }
        } catch (Throwable e) {
        }
        return cmf;
    }

    /**
     * Creates a CreateMailForm from attachments
     */
    public static CreateMailForm construct(ArrayList<MailPart> attachmentsToSend, Template template, JTable jTableMails, Session currentSession) {
        CreateMailForm cmf = new CreateMailForm();
        cmf.currentSession = currentSession;
        cmf.jTableMails = jTableMails;
        initForm(cmf);
        for (MailPart attachment : attachmentsToSend) {
            addAttachment(attachment, cmf);
        }
        if (Template.getIsHTML(template)) {
            cmf.jRadioButtonMenuItemHTML.setSelected(true);
        } else {
            cmf.jRadioButtonMenuItemPlain.setSelected(true);
        }
        toggleContentType(cmf);
        if (Template.getIsHTML(template)) {
            prepareEditor(GeneralHelper.getHTMLBodyContent(Template.getContent(template)), template, cmf);
        } else {
            prepareEditor(GeneralHelper.getHTMLText(Template.getContent(template), cmf.sb), template, cmf);
        }
        return cmf;
    }

    /**
     * Creates a CreateMailForm with the mails selected in the mail table
     * attached
     *
     * @param template optional template, to obtain the caret position and the
     * related data for the editor
     */
    public static CreateMailForm construct(Template template, JTable jTableMails, Session theCurrentSession) {
        CreateMailForm cmf = new CreateMailForm();
        cmf.currentSession = theCurrentSession;
        cmf.jTableMails = jTableMails;
        initForm(cmf);
        int[] selectedRows = jTableMails.getSelectedRows();
        for (int i = 0; i < selectedRows.length; i++) {
            Mail mailToBeForwardedAsAttachment = GeneralHelper.getMail(selectedRows[i], jTableMails);
            if (mailToBeForwardedAsAttachment != null) {
                addAttachment(MailPart.construct(mailToBeForwardedAsAttachment), cmf);
            }
        }
        if (Template.getIsHTML(template)) {
            cmf.jRadioButtonMenuItemHTML.setSelected(true);
        } else {
            cmf.jRadioButtonMenuItemPlain.setSelected(true);
        }
        toggleContentType(cmf);
        if (Template.getIsHTML(template)) {
            prepareEditor(GeneralHelper.getHTMLBodyContent(Template.getContent(template)), template, cmf);
        } else {
            prepareEditor(GeneralHelper.getHTMLText(Template.getContent(template), cmf.sb), template, cmf);
        }
        return cmf;
    }
}
