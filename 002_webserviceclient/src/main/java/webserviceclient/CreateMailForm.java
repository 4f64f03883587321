package webserviceclient;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.DropMode;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.CaretEvent;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoManager;
import sun.awt.shell.ShellFolder;

/**
 * This is the send/create mail form.
 */
public class CreateMailForm extends JFrame {

    private JButton jButtonUndo;
    //GUI components
    private JCheckBoxMenuItem jCheckBoxMenuItemBCCField;
    private JRadioButtonMenuItem jRadioButtonMenuItemHTML;
    private JRadioButtonMenuItem jRadioButtonMenuItemPlain;
    private JTextArea jTextAreaBCC;
    private JTextArea jTextAreaCC;
    private JTextArea jTextAreaTo;
    private JTextField jTextFieldSubject;
    private JTextPane jTextPaneEditor;
    /**
     * Point sizes for HTML font sizes 1 to 7, where size = index + 1.
     */
    private static final int[] sizeMapDefaults = {8, 10, 12, 14, 18, 24, 36};
    //Variables for saving to drafts or from local mail file
    private String mailIDInDraftsFolder = "";
    private File localMailFile = null;
    /* Variables for automatic completion of recipient email addresses or group names */
    private boolean isUnique = true;
    /**
     * Caret position in the recipient field at the last check. An unchanged position skips the
     * next check.
     */
    private int oldCaretPosition = 0;
  //
  // member variables
    private AddressBook addressBook = null;
    /**
     * Group name → group, rebuilt from the address book's children.
     */
    private HashMap<String, AddressGroup> addressGroups = null;
    private String question = null;
    private String answer = null;
    //Creation date and time of the last created mail
    private String createdMailDateTimeString = null;
    private long mailCreationTimeMillis;
    //Variables for sending a reply
    private Mail mailToBeRepliedOrForwarded = null;
    private boolean reply = false;
    /**
     * Off while the editor content is replaced; caret events are ignored meanwhile.
     */
    private boolean handleCaretUpdateEvent = true;
    /**
     * True while the toolbar is synced from the text; format actions then do nothing.
     */
    private boolean caretUpdate = false;
    /**
     * True while text is selected; Ctrl+C and Ctrl+X are handled only then.
     */
    private boolean canCutOrCopy = false;
    /**
     * The document's BODY element. Caret and insertions never go before its start offset.
     */
    private Element bodyElement = null;
    //Variables used for entering recipient mail addresses or group names
    private AddressSuggestions addressSuggestions = null;
    private AddAddressesForm addAddressesForm = null;
    //Variables needed for various things
    private Session currentSession;
    private FBMSDictionary currentDictionary;
    private JTable jTableMails;
    /**
     * Cursor shown when Ctrl is pressed: the hand over a link, the default elsewhere.
     */
    private Cursor cursorToShowOnControlDown = Cursor.getDefaultCursor();
    /**
     * initForm removes its limit.
     */
    private UndoManager undoManager = new UndoManager();
  //
  // size and layout information
    private int toTextAreaTopBottomMarginsAndInsets;
    private int initialToTextAreaHeight;
    private int initialToScrollPaneHeight;
    private int ccTextAreaTopBottomMarginsAndInsets;
    private int initialCCTextAreaHeight;
    private int initialCCScrollPaneHeight;
    private int bccTextAreaTopBottomMarginsAndInsets;
    private int initialBCCTextAreaHeight;
    private int initialBCCScrollPaneHeight;

    /** Whether to consume the next key typed event, because the key press has already been handled */
    private boolean consumeKeyTypedEvent = false;
    
    /** For replacing multiple space keys with a space and multiple &nbsp + &nbsp + ... */
    private int numberOfSuccessiveSpaceKeys = 0;
    
  //
  // auxiliary data
    /** Helper for StringBuilder usage */
    private FBMSStringBuilder sb = FBMSStringBuilder.construct(5000);
  //
  // swing components
  private ButtonGroup buttonGroupDictionaries;
  private JButton jButtonCopy;
  private JButton jButtonCut;
    // Variables declaration - do not modify
  private JButton jButtonPaste;
  private JComboBox jComboBoxFontSize;
  private JComboBox jComboBoxFonts;
  private JComboBox jComboBoxFromAddresses;
  private JList jListAttachments;
  private JList jListSpellCheckerSuggestions;
  private JMenu jMenuDictionaries;
  private JScrollPane jScrollPaneBCC;
  private JScrollPane jScrollPaneCC;
  private JScrollPane jScrollPaneTo;
    private javax.swing.JButton jButtonAddAttachment;
    private javax.swing.JButton jButtonBCC;
    private javax.swing.JButton jButtonCC;
    private javax.swing.JButton jButtonCloseSpellChecker;
    private javax.swing.JButton jButtonCorrect;
    private javax.swing.JButton jButtonIgnore;
    private javax.swing.JButton jButtonRedo;
    private javax.swing.JButton jButtonSendMail;
    private javax.swing.JButton jButtonSpellCheck;
    private javax.swing.JButton jButtonTo;
    private javax.swing.JLabel jLabelDictionary;
    private javax.swing.JLabel jLabelFromInfo;
    private javax.swing.JLabel jLabelSubject;
    private javax.swing.JMenu jMenuFile;
    private javax.swing.JMenu jMenuFormat;
    private javax.swing.JMenuItem jMenuItemClose;
    private javax.swing.JMenuItem jMenuItemCopy;
    private javax.swing.JMenuItem jMenuItemCut;
    private javax.swing.JMenuItem jMenuItemOpenAttachment;
    private javax.swing.JMenuItem jMenuItemOpenMailFile;
    private javax.swing.JMenuItem jMenuItemPaste;
    private javax.swing.JMenuItem jMenuItemRemoveAllAttachments;
    private javax.swing.JMenuItem jMenuItemRemoveAttachment;
    private javax.swing.JMenuItem jMenuItemSave;
    private javax.swing.JMenuItem jMenuItemSaveAs;
    private javax.swing.JMenuItem jMenuItemSaveInDraftsFolder;
    private javax.swing.JMenuItem jMenuItemSelectAll;
    private javax.swing.JMenu jMenuOptions;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemBGBlack;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemBGBlue;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemBGCyan;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemBGDarkGray;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemBGGray;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemBGGreen;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemBGLightGray;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemBGMagenta;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemBGOrange;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemBGPink;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemBGRed;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemBGUserDefined;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemBGWhite;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemBGYellow;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemCircleUL;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemDecimalOL;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemDefaultOL;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemDefaultUL;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemDiscUL;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemFGBlack;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemFGBlue;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemFGCyan;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemFGDarkGray;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemFGGray;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemFGGreen;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemFGLightGray;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemFGMagenta;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemFGOrange;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemFGPink;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemFGRed;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemFGUserDefined;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemFGWhite;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemFGYellow;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemLowerAlphaOL;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemLowerRomanOL;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemNoBGColor;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemSquareUL;
    private javax.swing.JToggleButton jToggleButtonBold;
    private JToggleButton jToggleButtonStrikeThrough;
    private JToggleButton jToggleButtonSubscript;
    private JToggleButton jToggleButtonSuperscript;
    
    private javax.swing.ButtonGroup buttonGroupAlignment;
    private javax.swing.ButtonGroup buttonGroupBackgroundColors;
    private javax.swing.ButtonGroup buttonGroupForegroundColors;
    private javax.swing.ButtonGroup buttonGroupFormat;
    private javax.swing.ButtonGroup buttonGroupOL;
    private javax.swing.ButtonGroup buttonGroupUL;
    private javax.swing.Box.Filler filler1;
    private javax.swing.Box.Filler filler2;
    private javax.swing.Box.Filler filler4;
    private javax.swing.JButton jButtonDecreaseLeftIndent;
    private javax.swing.JButton jButtonIncreaseLeftIndent;
    private javax.swing.JButton jButtonInsertHRule;
    private javax.swing.JButton jButtonInsertHyperlink;
    private javax.swing.JButton jButtonInsertImage;
    private javax.swing.JButton jButtonInsertOL;
    private javax.swing.JButton jButtonInsertUL;
    private javax.swing.JButton jButtonNextWord;
    private javax.swing.JButton jButtonPreviousWord;
    private javax.swing.JLabel jLabelBackgroundColor;
    private javax.swing.JLabel jLabelForegroundColor;
    private javax.swing.JMenuBar jMenuBar;
    private javax.swing.JPanel jPanelBCC;
    private javax.swing.JPanel jPanelCC;
    private javax.swing.JPanel jPanelFormat;
    private javax.swing.JPanel jPanelMail;
    private javax.swing.JPanel jPanelMailBody;
    private javax.swing.JPanel jPanelMailHeader;
    private javax.swing.JPanel jPanelSpellChecker;
    private javax.swing.JPanel jPanelSuggestions;
    private javax.swing.JPanel jPanelTo;
    private javax.swing.JPopupMenu jPopupMenuAttachments;
    private javax.swing.JPopupMenu jPopupMenuBackgroundColors;
    private javax.swing.JPopupMenu jPopupMenuEditor;
    private javax.swing.JPopupMenu jPopupMenuForegroundColors;
    private javax.swing.JPopupMenu jPopupMenuOL;
    private javax.swing.JPopupMenu jPopupMenuUL;
    private JScrollPane jScrollPaneAttachments;
    /**
     * The undo step collecting the edits of the current multi-step operation, null otherwise.
     */
    private CompoundEdit compoundEdit = null;
    private JToggleButton jToggleButtonDispositionNotification;
    private javax.swing.JToggleButton jToggleButtonAlignCenter;
    private javax.swing.JToggleButton jToggleButtonAlignJustified;
    private javax.swing.JToggleButton jToggleButtonAlignLeft;
    private javax.swing.JToggleButton jToggleButtonAlignRight;
    private javax.swing.JToggleButton jToggleButtonItalic;
    private javax.swing.JToggleButton jToggleButtonUnderline;

    /*
    The static array stoppers contains strings that stop the spell checker from working on a word.
    They are used to check, once the end position of one word has been identified, whether this position represents the true end of this word or that it should continue.
     */
    private boolean link = false;
    /**
     * Caret position where the spell check pass began and where it ends.
     */
    private int startPosToSpellCheck = 0;
    private String currentWordToSpellCheck;
    /**
     * Each wrap to the text start increments jumpedToStart and decrements jumpedToEnd; a wrap to
     * the end does the reverse. A positive value means the pass has wrapped in that direction.
     */
    private int jumpedToStart = 0;
    private int jumpedToEnd = 0;
    private int currentWordToCheckStartPos = 0;
    private int currentWordToCheckStopPos = 0;
    /**
     * Cleared to stop a running pass.
     */
    private boolean performSpellCheck = false;
    
    private static String[] stoppers={"¡","¿","(",")",";",".:",":",".",",","?","!","\"","“","”","«","»"};
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemUpperAlphaOL;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemUpperRomanOL;
    private javax.swing.JScrollPane jScrollPaneEditor;
    private javax.swing.JScrollPane jScrollPaneSpellCheckerSuggestions;
    private javax.swing.JToolBar.Separator jSeparator1;
    private javax.swing.JToolBar.Separator jSeparator10;
    private javax.swing.JToolBar.Separator jSeparator11;
    private javax.swing.JPopupMenu.Separator jSeparator12;
    private javax.swing.JToolBar.Separator jSeparator13;
    private javax.swing.JPopupMenu.Separator jSeparator14;
    private javax.swing.JPopupMenu.Separator jSeparator15;
    private javax.swing.JPopupMenu.Separator jSeparator16;
    private javax.swing.JPopupMenu.Separator jSeparator17;
    private javax.swing.JPopupMenu.Separator jSeparator18;
    private javax.swing.JToolBar.Separator jSeparator2;
    private javax.swing.JPopupMenu.Separator jSeparator3;
    private javax.swing.JToolBar.Separator jSeparator4;
    private javax.swing.JPopupMenu.Separator jSeparator5;
    private javax.swing.JPopupMenu.Separator jSeparator6;
    private javax.swing.JToolBar.Separator jSeparator7;
    private javax.swing.JToolBar.Separator jSeparator8;
    private javax.swing.JToolBar.Separator jSeparator9;
    private javax.swing.JToolBar jToolBar;
    private javax.swing.JToolBar jToolBarFormat;

    /**
     * Creates a CreateMailForm object and lets the user open a mail file
     */
    public static CreateMailForm construct(JTable jTableMails, Session currentSession) {
        // The form is not visible yet; cancelling the file dialog disposes of it.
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
        // Lead selection: the row selected last in the mail table.
        int rowIndex = jTableMails.getSelectionModel().getLeadSelectionIndex();
        Mail mailToEdit = GeneralHelper.getMail(rowIndex, jTableMails);
        if (mailToEdit != null) {
            // Kept so that saving passes this ID on to MailSavingProgressForm.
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
        // Reply and reply-all both set reply. Forwarding leaves it false and copies the
        // attachments below.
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
        // Reply: the Reply-To address, or the sender when there is none, followed by "; ".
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
        // Reply-all overwrites the To text set for reply. It lists the reply target, then the To,
        // CC and BCC recipients, with commas turned into ";".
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
        // Text 600 prefixes replies and 601 forwards, followed by ": " and the original subject.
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
            // The original is quoted when the template asks for a full quote, and always when
            // forwarding.
            if (Template.getFullQuote(template) || !cmf.reply) {
                prepareEditor(GeneralHelper.getHTMLBodyContent(Template.getContent(template)) + getOriginalMessageContentHTML(cmf.reply, mailToBeRepliedOrForwarded, originalMailContent, cmf), template, cmf);
            } else {
                prepareEditor(GeneralHelper.getHTMLBodyContent(Template.getContent(template)), template, cmf);
            }
        } else {
            if (Template.getFullQuote(template) || !cmf.reply) {
                // A plain template gets the original as plain text with "> " before every line.
                // The whole text is then converted to HTML for the editor.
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
                    // Skip the '?' of "=?", which was just appended.
                    i += 1;
                } else if (currentSubString.startsWith("?= ")) {
                    numberOfOpenEncodingBlocks--;
                    sb.append("?= ");
                    // Skip the "= " of "?= ". A "?=" without a following space does not close the
                    // block.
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
        // Prefers the text/plain part, else the plain text of a non-empty HTML part, else "".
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
        // Content is replaced with caret events ignored, so the toolbar is not synced and no font
        // is applied to the text meanwhile.
        try {
            cmf.handleCaretUpdateEvent = false;
            cmf.jTextPaneEditor.setText(contentToSet);
            cmf.handleCaretUpdateEvent = true;
            HTMLDocument hDoc = (HTMLDocument) cmf.jTextPaneEditor.getStyledDocument();
            // Offsets before the body element belong to the head; the caret must not go there.
            cmf.bodyElement = hDoc.getElement(hDoc.getDefaultRootElement(), StyleConstants.NameAttribute, HTML.Tag.BODY);
            try {
                if (template == null) {
                    //we don't have a template, position the caret at the beginning of the body of the message
                    cmf.jTextPaneEditor.setCaretPosition(cmf.bodyElement.getStartOffset());
                } else {
                    cmf.jTextPaneEditor.setCaretPosition(Math.max(Template.getCaretPosition(template), cmf.bodyElement.getStartOffset()));
                }
            } catch (Throwable ex) {
                // A template caret position beyond the end of the new text throws, so the caret
                // falls back to the body start.
                cmf.jTextPaneEditor.getCaret().setDot(cmf.bodyElement.getStartOffset());
            }
            // Runs after layout and scrolls to the top.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    cmf.jTextPaneEditor.scrollRectToVisible(new Rectangle());
                }
            });
            cmf.jButtonUndo.setEnabled(false);
            // The loaded content itself must not be undoable.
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
        // Groups or books come first, then single recipients, each followed by "; ".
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
        // to, cc, bcc, subject and body must not be null; "" leaves a field empty. Each filled
        // field ends with "; ", ready for the next address.
        if (!to.isEmpty()) {
            cmf.jTextAreaTo.setText(to + "; ");
        }
        if (!cc.isEmpty()) {
            cmf.jTextAreaCC.setText(cc + "; ");
        }
        if (!bcc.isEmpty()) {
            // The BCC row is shown only when there is a BCC value.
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
                // The body is inserted as plain text at the caret position the template left.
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
        // Every selected mail is attached as a whole; rows without a mail are skipped.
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

    /**
     * Initializes the components, sender addresses, dictionaries, sizes and fonts of the form.
     */
    private static void initForm(final CreateMailForm cmf )
    {
        //
        // initialize swing components first
        cmf.initComponents();
        cmf.addressBook = Session.getAddressBook(cmf.currentSession);
        cmf.addressSuggestions = AddressSuggestions.construct(cmf.currentSession);
        CreateMailForm.updateAvailableAddressData(cmf);
        // The session's dictionary state is read under the session's lock.
        synchronized(cmf.currentSession)
        {
          //
          // load currently used dictionary
          cmf.currentDictionary = Session.getDictionary(cmf.currentSession);
          for (String dicName : GeneralHelper.availableDicFiles.keySet())
          {
            final JRadioButtonMenuItem radioButtonMenuItemDic = new JRadioButtonMenuItem(dicName);
            radioButtonMenuItemDic.addActionListener(new ActionListener()
            {
              @Override
              public void actionPerformed(ActionEvent e)
              {
                CreateMailForm.loadDictionary(e, cmf);
              }
            });
            if(cmf.currentDictionary != null)
            {
              // Preselects the radio item of the session's current dictionary.
              radioButtonMenuItemDic.setSelected(FBMSDictionary.getDicName(cmf.currentDictionary).equals(dicName));
            }
            cmf.buttonGroupDictionaries.add(radioButtonMenuItemDic);
            cmf.jMenuDictionaries.add(radioButtonMenuItemDic);
          }
        }
        cmf.sb.setLength(0);
        final String accountName = Session.getAccountName(cmf.currentSession);
        final HashSet<MailAddress> fromAddresses = new HashSet<MailAddress>();
        // Sender choices: for an admin session, postmaster and each alias at every administered
        // domain; otherwise the account's address and its aliases at the same domain. Each POP3
        // account's address follows.
        if(Session.getIsAdminAccountSession(cmf.currentSession))
        {
          final HashSet<String> domains = Session.getDomainsAdminAccount(cmf.currentSession);
          for(String domain : domains)
          {
            MailAddress fromAddress = MailAddress.construct ("postmaster", domain, cmf.addressBook, cmf.sb);
            MailAddress.createLabelsWithAddress(AddressBook.getAddressData(fromAddress, cmf.addressBook), cmf.sb, fromAddress);
            fromAddresses.add(fromAddress);
            cmf.jComboBoxFromAddresses.addItem (fromAddress);
            //
            // add aliases of the user
            for(String alias : Session.getAliases(cmf.currentSession))
            {
              fromAddress = MailAddress.construct (alias, domain, cmf.addressBook, cmf.sb);
              MailAddress.createLabelsWithAddress(AddressBook.getAddressData(fromAddress, cmf.addressBook), cmf.sb, fromAddress);
              fromAddresses.add(fromAddress);
              cmf.jComboBoxFromAddresses.addItem (fromAddress);
              
            }
          }//end: for all domains the user controls
        }
        else
        {
          //
          // add user's address
          MailAddress fromAddress = MailAddress.construct(accountName, cmf.addressBook, cmf.sb);
          MailAddress.createLabelsWithAddress(AddressBook.getAddressData(fromAddress, cmf.addressBook), cmf.sb, fromAddress);
          fromAddresses.add(fromAddress);
          cmf.jComboBoxFromAddresses.addItem (fromAddress);
          final String domain = MailAddress.getUmlautDomain(fromAddress);
          for(String alias : Session.getAliases(cmf.currentSession))
          {
            fromAddress = MailAddress.construct (alias, domain, cmf.addressBook, cmf.sb);
            MailAddress.createLabelsWithAddress(AddressBook.getAddressData(fromAddress, cmf.addressBook), cmf.sb, fromAddress);
              fromAddresses.add(fromAddress);
            cmf.jComboBoxFromAddresses.addItem (fromAddress);
          }
        }
        //
        // add the addresses of the POP3 accounts
        final ArrayList<POP3Account> pop3Accounts = Session.getPOP3Accounts(cmf.currentSession);
        for(POP3Account pop3Account : pop3Accounts)
        {
          MailAddress fromAddress = POP3Account.getBasicAddress(pop3Account);
          MailAddress.createLabelsWithAddress(AddressBook.getAddressData(fromAddress, cmf.addressBook), cmf.sb, fromAddress);
          cmf.jComboBoxFromAddresses.addItem (fromAddress);
          fromAddresses.add(fromAddress);
        }
        //
        // if the session has a sender address of an SMTP account, preselect it
        // add the account if it is not already in the list
        MailAddress fromAddress = Session.getSenderAddressOfSMTPAccount(cmf.currentSession);
        if(fromAddress != null && !MailAddress.isEmpty(fromAddress))
        {
          // The SMTP sender is added only if not already offered, then preselected.
          if(!fromAddresses.contains(fromAddress))
          {
            MailAddress.createLabelsWithAddress(AddressBook.getAddressData(fromAddress, cmf.addressBook), cmf.sb, fromAddress);
            cmf.jComboBoxFromAddresses.addItem (fromAddress);
            fromAddresses.add(fromAddress);
          }
          cmf.jComboBoxFromAddresses.setSelectedItem(fromAddress);
        }
        cmf.jListAttachments.setModel(new DefaultListModel());
        cmf.jListAttachments.setCellRenderer(new AttachmentsListCellRenderer());
        cmf.jListSpellCheckerSuggestions.setModel(new DefaultListModel());
        //
        // the limit is 100 as default, we do not need such a limit
        cmf.undoManager.setLimit(-1);
        try
        {
          // Paste is enabled only while the clipboard holds text. An error leaves the button as it
          // is.
          cmf.jButtonPaste.setEnabled( Toolkit.getDefaultToolkit().getSystemClipboard().isDataFlavorAvailable( DataFlavor.stringFlavor ) );
        }
        catch( final Throwable t ) {}
        cmf.jButtonCut.setEnabled(false);
        cmf.jButtonCopy.setEnabled( false );
        //
        // adapt size of frame to screen
        final Rectangle maxWindowSize = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        cmf.setSize(maxWindowSize.width -100, maxWindowSize.height -50);
        cmf.setPreferredSize( cmf.getSize());
        // Centres the frame. With a usable area of 1920x1040, the size is 1820x990 and the
        // location (50, 25).
        final int x = (maxWindowSize.width>>>1) - (cmf.getWidth()>>>1);
        final int y = (maxWindowSize.height>>>1)- (cmf.getHeight()>>>1);
        cmf.setLocation (x, y);
        cmf.setIconImage(GeneralHelper.fbmsSmallAppIconImage);
        cmf.pack(); 
        CreateMailForm.setLanguage(cmf);
        Insets insets = cmf.jScrollPaneTo.getInsets();
        // Height the scroll pane adds around its view: its own insets plus those of a viewport
        // border, if any.
        int scrollPaneTopBottomInsets = insets.top + insets.bottom;
        Border viewPortBorder = cmf.jScrollPaneTo.getViewportBorder();
        if(viewPortBorder != null)
        {
          insets = viewPortBorder.getBorderInsets(cmf.jScrollPaneTo.getViewport());
          scrollPaneTopBottomInsets += insets.top + insets.bottom;
        }//end: if a border is used for the viewport
        cmf.initialToTextAreaHeight =  cmf.jTextAreaTo.getHeight();
        // The scroll pane's one-line height. It is taken before the margins are subtracted from
        // the text area height below, so it includes them.
        cmf.initialToScrollPaneHeight = cmf.initialToTextAreaHeight + scrollPaneTopBottomInsets;
        if(cmf.jScrollPaneTo.getHeight() != cmf.initialToScrollPaneHeight)
        {
          final Dimension dim = new Dimension(cmf.jScrollPaneTo.getWidth(), cmf.initialToScrollPaneHeight);
          cmf.jScrollPaneTo.setPreferredSize(dim);
          cmf.jScrollPaneTo.setSize(dim);
        }//end: if the size of jScrollPaneTo is not the initial size
        //
        // we need the margins and insets of the jTextAreaTo
        insets = cmf.jTextAreaTo.getInsets();
        cmf.toTextAreaTopBottomMarginsAndInsets = insets.top + insets.bottom + cmf.jTextAreaTo.getMargin().top + cmf.jTextAreaTo.getMargin().bottom;
        //
        // the initial height must not incorporate the margins and insets
        cmf.initialToTextAreaHeight -= cmf.toTextAreaTopBottomMarginsAndInsets;
        //
        // now do the same for the cc text area
        insets = cmf.jScrollPaneCC.getInsets();
        scrollPaneTopBottomInsets = insets.top + insets.bottom;
        viewPortBorder = cmf.jScrollPaneCC.getViewportBorder();
        if(viewPortBorder != null)
        {
          insets = viewPortBorder.getBorderInsets(cmf.jScrollPaneCC.getViewport());
          scrollPaneTopBottomInsets += insets.top + insets.bottom;
        }//end: if a border is used for the viewport
        cmf.initialCCTextAreaHeight =  cmf.jTextAreaCC.getHeight();
        cmf.initialCCScrollPaneHeight = cmf.initialCCTextAreaHeight + scrollPaneTopBottomInsets;
        if(cmf.jScrollPaneCC.getHeight() != cmf.initialCCScrollPaneHeight)
        {
          final Dimension dim = new Dimension(cmf.jTextAreaCC.getWidth(), cmf.initialCCScrollPaneHeight);
          cmf.jScrollPaneCC.setPreferredSize(dim);
          cmf.jScrollPaneCC.setSize(dim);
        }//end: if the size of jScrollPaneCC is not the initial size
        insets = cmf.jTextAreaCC.getInsets();
        cmf.ccTextAreaTopBottomMarginsAndInsets = insets.top + insets.bottom + cmf.jTextAreaCC.getMargin().top + cmf.jTextAreaCC.getMargin().bottom;
        cmf.initialCCTextAreaHeight -= cmf.ccTextAreaTopBottomMarginsAndInsets;
        //
        // the same for bcc 
        cmf.initialBCCTextAreaHeight =  cmf.jTextAreaCC.getHeight();
        cmf.initialBCCScrollPaneHeight = cmf.initialBCCTextAreaHeight + scrollPaneTopBottomInsets;
        if(cmf.jScrollPaneBCC.getHeight() != cmf.initialBCCScrollPaneHeight)
        {
          final Dimension dim = new Dimension(cmf.jTextAreaCC.getWidth(), cmf.initialBCCScrollPaneHeight);
          cmf.jScrollPaneBCC.setPreferredSize(dim);
          cmf.jScrollPaneBCC.setSize(dim);
        }//end: if the size of jScrollPaneBCC is not the initial size
        insets = cmf.jTextAreaCC.getInsets();
        cmf.bccTextAreaTopBottomMarginsAndInsets = insets.top + insets.bottom + cmf.jTextAreaCC.getMargin().top + cmf.jTextAreaCC.getMargin().bottom;
        cmf.initialBCCTextAreaHeight -= cmf.bccTextAreaTopBottomMarginsAndInsets;
        //
        // by default do not show this panel
        CreateMailForm.toggleBCCField(cmf);
        //
        // prepare font chooser, the available fonts
        String[] availableFontFamilyNames = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
        for (String fontFamilyName : availableFontFamilyNames)
        {
            cmf.jComboBoxFonts.addItem(fontFamilyName);
        }
        // Point sizes, the same values as sizeMapDefaults.
        cmf.jComboBoxFontSize.addItem (8);
        cmf.jComboBoxFontSize.addItem(10);
        cmf.jComboBoxFontSize.addItem(12);
        cmf.jComboBoxFontSize.addItem(14);
        cmf.jComboBoxFontSize.addItem(18);
        cmf.jComboBoxFontSize.addItem(24);
        cmf.jComboBoxFontSize.addItem(36);
        cmf.jComboBoxFonts.setSelectedIndex(0);
        // Index 1 preselects 10 pt.
        cmf.jComboBoxFontSize.setSelectedIndex(1);
        // Listeners are added after the preselection, so preselecting does not format the
        // document.
        cmf.jComboBoxFonts.addActionListener(new ActionListener()
        {
          @Override
          public void actionPerformed(ActionEvent e)
          {
            CreateMailForm.changeFontFamily(cmf);
          }
        });
        cmf.jComboBoxFontSize.addActionListener(new ActionListener()
        {
          @Override
          public void actionPerformed(ActionEvent e)
          {
            CreateMailForm.changeFontSize(cmf);
          }
        });
        final AttachFilesTransferHandler attachFilesTransferHandler = AttachFilesTransferHandler.construct(cmf);
        //
        // drop handler for attached files
        cmf.jTextPaneEditor.setDropMode(DropMode.INSERT);
        // The same handler serves drops on the editor, at the insertion point, and on the
        // attachment list, on an item.
        cmf.jTextPaneEditor.setTransferHandler(attachFilesTransferHandler);
        cmf.jListAttachments.setDropMode(DropMode.ON);
        cmf.jListAttachments.setTransferHandler(attachFilesTransferHandler);             
    }

    /**
     * Builds the quoted header and content of the original mail as plain text.
     */
    private static String getOriginalMessageContentPlain(final boolean replyOrReplyAll, final Mail mailToBeRepliedOrForwarded, final String originalMailContent, final CreateMailForm cmf)
    {
      // Starts two empty lines below the template text and prefixes every line of the original
      // with "> ".
      cmf.sb.setLength(0);
      cmf.sb.appendCRLF().appendCRLF();
      if(replyOrReplyAll)
      {
        cmf.sb.append("----- ").append(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(cmf.currentSession),
            303, null)).append(" ----- \r\n");
      }//end: if this is a reply
      else
      {
        cmf.sb.append("----- ").append(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(cmf.currentSession),
            304, null)).append(" ----- \r\n");
      }
      cmf.sb.append(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(cmf.currentSession),
          305, null)).append(" ").append(Mail.getMailDate(mailToBeRepliedOrForwarded)).append("\r\n");
      cmf.sb.append(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(cmf.currentSession),
          280, null)).append(" ").append(Mail.getSubject(mailToBeRepliedOrForwarded)).append("\r\n");
      cmf.sb.append(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(cmf.currentSession),
          279, null)).append(" ").append(Mail.getSenderAndSenderAddress(mailToBeRepliedOrForwarded)).append("\r\n");
      cmf.sb.append(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(cmf.currentSession), 247, null)).append(" ").append(Mail.getTo(mailToBeRepliedOrForwarded)).append("\r\n");
      if(!Mail.getCC(mailToBeRepliedOrForwarded).isEmpty())
      {
        cmf.sb.append("CC: ").append(Mail.getCC(mailToBeRepliedOrForwarded)).append("\r\n");
      }
      if(!Mail.getBCC(mailToBeRepliedOrForwarded).isEmpty())
      {
        cmf.sb.append("BCC: ").append(Mail.getBCC(mailToBeRepliedOrForwarded)).append("\r\n");
      }
      if (!originalMailContent.isEmpty())
      {
        cmf.sb.append("\r\n\r\n> ");
        GeneralHelper.replaceLineBreaksAndAppend(originalMailContent, "\r\n> ", cmf.sb );
      }
      return(cmf.sb.toString());
    }

    /**
     * Builds the quoted header and content of the original mail as HTML.
     */
    private static String getOriginalMessageContentHTML(final boolean replyOrReplyAll, final Mail mailToBeRepliedOrForwarded, final String originalMailContent, final CreateMailForm cmf)
    {
      cmf.sb.setLength(0);
      cmf.sb.appendWithCRLF("<br>").appendWithCRLF("<br>");
      if(replyOrReplyAll)
      {
        cmf.sb.append("<font size=\"2\" face=\"sans-serif\">----- ").append(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(cmf.currentSession),
            303, null)).append(" -----</font>").appendWithCRLF("<br>");
      }//end: if this is a reply
      else
      {
        cmf.sb.append("<font size=\"2\" face=\"sans-serif\">----- ").append(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(cmf.currentSession),
            304, null)).append(" -----</font>").appendWithCRLF("<br>");
      }
      cmf.sb.append("<font size=\"2\" face=\"sans-serif\"><b>").append(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(cmf.currentSession),
          305, null)).append("</b> ");
      GeneralHelper.appendHTMLWithoutNBSP(Mail.getMailDate(mailToBeRepliedOrForwarded).toString(), cmf.sb);
      cmf.sb.append("</font>").appendWithCRLF("<br>");
      cmf.sb.append("<font size=\"2\" face=\"sans-serif\"><b>").append(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(cmf.currentSession),
          280, null)).append("</b> ");
      GeneralHelper.appendHTMLWithoutNBSP(Mail.getSubject(mailToBeRepliedOrForwarded), cmf.sb);
      cmf.sb.append("</font>").appendWithCRLF("<br>");
      cmf.sb.append("<font size=\"2\" face=\"sans-serif\"><b>").append(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(cmf.currentSession),
          279, null)).append("</b> ");
      GeneralHelper.appendHTMLWithoutNBSP(Mail.getSenderAndSenderAddress(mailToBeRepliedOrForwarded), cmf.sb);
      cmf.sb.append("</font>").appendWithCRLF("<br>");
      cmf.sb.append("<font size=\"2\" face=\"sans-serif\"><b>").append(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(cmf.currentSession), 247, null)).append("</b> ");
      GeneralHelper.appendHTMLWithoutNBSP(Mail.getTo(mailToBeRepliedOrForwarded), cmf.sb);
      cmf.sb.append("</font>").appendWithCRLF("<br>");
      if(!Mail.getCC(mailToBeRepliedOrForwarded).isEmpty())
      {
        cmf.sb.append("<font size=\"2\" face=\"sans-serif\"><b>").append("CC:").append("</b> ");
        GeneralHelper.appendHTMLWithoutNBSP(Mail.getCC(mailToBeRepliedOrForwarded), cmf.sb);
        cmf.sb.append("</font>").appendWithCRLF("<br>");
      }
      if(!Mail.getBCC(mailToBeRepliedOrForwarded).isEmpty())
      {
        cmf.sb.append("<font size=\"2\" face=\"sans-serif\"><b>").append("BCC:").append("</b> ");
        GeneralHelper.appendHTMLWithoutNBSP(Mail.getBCC(mailToBeRepliedOrForwarded), cmf.sb);
        cmf.sb.append("</font>").appendWithCRLF("<br>");
      }
      if (!originalMailContent.isEmpty())
      {
        // The original body goes into a blockquote with a blue left border.
        cmf.sb.appendWithCRLF("<br>").append("<blockquote style=\"border-left: #0080FF 2px solid; padding-left: 5px; padding-right: 0px; margin-left: 5px; margin-right: 0px\">")
        .append(GeneralHelper.getHTMLBodyContent(originalMailContent))
        .append("</blockquote>");
      }
      return(cmf.sb.toString());
    }

    /**
     * sets the language
     *
     * @param cmf the reference of the instance of this class
     */
    private static void setLanguage(final CreateMailForm cmf) {
        // Numbers are text IDs in the session's ID-to-text mapping.
        HashMap<Integer, String> idTextMapping = Session.getIDTextMapping(cmf.currentSession);
        cmf.sb.setLength(0);
        cmf.setTitle(cmf.sb.append(GeneralHelper.getTextInLanguage(idTextMapping, 215, null)).
                append(" - WebServiceClient - FB Software").toString());

        cmf.jMenuFile.setText(GeneralHelper.getTextInLanguage(idTextMapping, 203, null));
        cmf.jMenuItemOpenMailFile.setText(GeneralHelper.getTextInLanguage(idTextMapping, 264, null));
        cmf.jMenuItemSave.setText(GeneralHelper.getTextInLanguage(idTextMapping, 265, null));
        cmf.jMenuItemSaveAs.setText(GeneralHelper.getTextInLanguage(idTextMapping, 266, null));
        cmf.jMenuItemSaveInDraftsFolder.setText(GeneralHelper.getTextInLanguage(idTextMapping, 493, null));
        cmf.jMenuItemClose.setText(GeneralHelper.getTextInLanguage(idTextMapping, 267, null));
        cmf.jMenuOptions.setText(GeneralHelper.getTextInLanguage(idTextMapping, 268, null));
        cmf.jMenuFormat.setText(GeneralHelper.getTextInLanguage(idTextMapping, 588, null));
        cmf.jRadioButtonMenuItemPlain.setText(GeneralHelper.getTextInLanguage(idTextMapping, 589, null));
        cmf.jRadioButtonMenuItemHTML.setText(GeneralHelper.getTextInLanguage(idTextMapping, 590, null));
        cmf.jCheckBoxMenuItemBCCField.setText(GeneralHelper.getTextInLanguage(idTextMapping, 269, null));
        cmf.jMenuDictionaries.setText(GeneralHelper.getTextInLanguage(idTextMapping, 566, null));

        cmf.jButtonSendMail.setText(GeneralHelper.getTextInLanguage(idTextMapping, 270, null));
        cmf.jButtonCut.setText(GeneralHelper.getTextInLanguage(idTextMapping, 271, null));
        cmf.jButtonCopy.setText(GeneralHelper.getTextInLanguage(idTextMapping, 272, null));
        cmf.jButtonPaste.setText(GeneralHelper.getTextInLanguage(idTextMapping, 273, null));
        cmf.jButtonUndo.setText(GeneralHelper.getTextInLanguage(idTextMapping, 274, null));
        cmf.jButtonRedo.setText(GeneralHelper.getTextInLanguage(idTextMapping, 275, null));
        cmf.jButtonSpellCheck.setText(GeneralHelper.getTextInLanguage(idTextMapping, 562, null));
        cmf.jToggleButtonDispositionNotification.setText(GeneralHelper.getTextInLanguage(idTextMapping, 276, null));
        cmf.jButtonAddAttachment.setText(GeneralHelper.getTextInLanguage(idTextMapping, 277, null));
        cmf.jLabelFromInfo.setText(GeneralHelper.getTextInLanguage(idTextMapping, 279, null));
        cmf.jButtonTo.setText(GeneralHelper.getTextInLanguage(idTextMapping, 247, null));
        cmf.jButtonCC.setText(GeneralHelper.getTextInLanguage(idTextMapping, 318, null));
        cmf.jButtonBCC.setText(GeneralHelper.getTextInLanguage(idTextMapping, 319, null));
        cmf.jLabelSubject.setText(GeneralHelper.getTextInLanguage(idTextMapping, 280, null));
        cmf.jToggleButtonBold.setText(GeneralHelper.getTextInLanguage(idTextMapping, 292, null));
        cmf.jToggleButtonItalic.setText(GeneralHelper.getTextInLanguage(idTextMapping, 293, null));
        cmf.jToggleButtonUnderline.setText(GeneralHelper.getTextInLanguage(idTextMapping, 294, null));

        cmf.jMenuItemCut.setText(GeneralHelper.getTextInLanguage(idTextMapping, 271, null));
        cmf.jMenuItemCopy.setText(GeneralHelper.getTextInLanguage(idTextMapping, 272, null));
        cmf.jMenuItemPaste.setText(GeneralHelper.getTextInLanguage(idTextMapping, 273, null));
        cmf.jMenuItemSelectAll.setText(GeneralHelper.getTextInLanguage(idTextMapping, 337, null));
        cmf.jMenuItemOpenAttachment.setText(GeneralHelper.getTextInLanguage(idTextMapping, 333, null));
        cmf.jMenuItemRemoveAttachment.setText(GeneralHelper.getTextInLanguage(idTextMapping, 382, null));
        cmf.jMenuItemRemoveAllAttachments.setText(GeneralHelper.getTextInLanguage(idTextMapping, 383, null));

        cmf.jRadioButtonMenuItemFGBlack.setText(GeneralHelper.getTextInLanguage(idTextMapping, 386, null));
        cmf.jRadioButtonMenuItemFGBlue.setText(GeneralHelper.getTextInLanguage(idTextMapping, 387, null));
        cmf.jRadioButtonMenuItemFGCyan.setText(GeneralHelper.getTextInLanguage(idTextMapping, 388, null));
        cmf.jRadioButtonMenuItemFGDarkGray.setText(GeneralHelper.getTextInLanguage(idTextMapping, 389, null));
        cmf.jRadioButtonMenuItemFGGray.setText(GeneralHelper.getTextInLanguage(idTextMapping, 390, null));
        cmf.jRadioButtonMenuItemFGGreen.setText(GeneralHelper.getTextInLanguage(idTextMapping, 391, null));
        cmf.jRadioButtonMenuItemFGLightGray.setText(GeneralHelper.getTextInLanguage(idTextMapping, 392, null));
        cmf.jRadioButtonMenuItemFGMagenta.setText(GeneralHelper.getTextInLanguage(idTextMapping, 393, null));
        cmf.jRadioButtonMenuItemFGOrange.setText(GeneralHelper.getTextInLanguage(idTextMapping, 394, null));
        cmf.jRadioButtonMenuItemFGPink.setText(GeneralHelper.getTextInLanguage(idTextMapping, 395, null));
        cmf.jRadioButtonMenuItemFGRed.setText(GeneralHelper.getTextInLanguage(idTextMapping, 396, null));
        cmf.jRadioButtonMenuItemFGWhite.setText(GeneralHelper.getTextInLanguage(idTextMapping, 397, null));
        cmf.jRadioButtonMenuItemFGYellow.setText(GeneralHelper.getTextInLanguage(idTextMapping, 398, null));
        cmf.jRadioButtonMenuItemFGUserDefined.setText(GeneralHelper.getTextInLanguage(idTextMapping, 612, null));
        cmf.jRadioButtonMenuItemNoBGColor.setText(GeneralHelper.getTextInLanguage(idTextMapping, 602, null));
        cmf.jRadioButtonMenuItemBGBlack.setText(GeneralHelper.getTextInLanguage(idTextMapping, 386, null));
        cmf.jRadioButtonMenuItemBGBlue.setText(GeneralHelper.getTextInLanguage(idTextMapping, 387, null));
        cmf.jRadioButtonMenuItemBGCyan.setText(GeneralHelper.getTextInLanguage(idTextMapping, 388, null));
        cmf.jRadioButtonMenuItemBGDarkGray.setText(GeneralHelper.getTextInLanguage(idTextMapping, 389, null));
        cmf.jRadioButtonMenuItemBGGray.setText(GeneralHelper.getTextInLanguage(idTextMapping, 390, null));
        cmf.jRadioButtonMenuItemBGGreen.setText(GeneralHelper.getTextInLanguage(idTextMapping, 391, null));
        cmf.jRadioButtonMenuItemBGLightGray.setText(GeneralHelper.getTextInLanguage(idTextMapping, 392, null));
        cmf.jRadioButtonMenuItemBGMagenta.setText(GeneralHelper.getTextInLanguage(idTextMapping, 393, null));
        cmf.jRadioButtonMenuItemBGOrange.setText(GeneralHelper.getTextInLanguage(idTextMapping, 394, null));
        cmf.jRadioButtonMenuItemBGPink.setText(GeneralHelper.getTextInLanguage(idTextMapping, 395, null));
        cmf.jRadioButtonMenuItemBGRed.setText(GeneralHelper.getTextInLanguage(idTextMapping, 396, null));
        cmf.jRadioButtonMenuItemBGWhite.setText(GeneralHelper.getTextInLanguage(idTextMapping, 397, null));
        cmf.jRadioButtonMenuItemBGYellow.setText(GeneralHelper.getTextInLanguage(idTextMapping, 398, null));
        cmf.jRadioButtonMenuItemBGUserDefined.setText(GeneralHelper.getTextInLanguage(idTextMapping, 612, null));
        cmf.jRadioButtonMenuItemDefaultOL.setText(GeneralHelper.getTextInLanguage(idTextMapping, 603, null));
        cmf.jRadioButtonMenuItemDecimalOL.setText(GeneralHelper.getTextInLanguage(idTextMapping, 604, null));
        cmf.jRadioButtonMenuItemUpperAlphaOL.setText(GeneralHelper.getTextInLanguage(idTextMapping, 605, null));
        cmf.jRadioButtonMenuItemLowerAlphaOL.setText(GeneralHelper.getTextInLanguage(idTextMapping, 606, null));
        cmf.jRadioButtonMenuItemUpperRomanOL.setText(GeneralHelper.getTextInLanguage(idTextMapping, 607, null));
        cmf.jRadioButtonMenuItemLowerRomanOL.setText(GeneralHelper.getTextInLanguage(idTextMapping, 608, null));
        cmf.jRadioButtonMenuItemDefaultUL.setText(GeneralHelper.getTextInLanguage(idTextMapping, 603, null));
        cmf.jRadioButtonMenuItemDiscUL.setText(GeneralHelper.getTextInLanguage(idTextMapping, 609, null));
        cmf.jRadioButtonMenuItemCircleUL.setText(GeneralHelper.getTextInLanguage(idTextMapping, 610, null));
        cmf.jRadioButtonMenuItemSquareUL.setText(GeneralHelper.getTextInLanguage(idTextMapping, 611, null));

        if (cmf.currentDictionary != null) {
            // Text 637 takes the dictionary name as its argument, or "-" when none is loaded.
            cmf.jLabelDictionary.setText(GeneralHelper.getTextInLanguage(idTextMapping, 637, new Object[]{FBMSDictionary.getDicName(cmf.currentDictionary)}));
        }
        else {
            cmf.jLabelDictionary.setText(GeneralHelper.getTextInLanguage(idTextMapping, 637, new Object[]{"-"}));
        }

        cmf.jButtonIgnore.setText(GeneralHelper.getTextInLanguage(idTextMapping, 563, null));
        cmf.jButtonCorrect.setText(GeneralHelper.getTextInLanguage(idTextMapping, 564, null));
        cmf.jButtonCloseSpellChecker.setText(GeneralHelper.getTextInLanguage(idTextMapping, 267, null));
    }

    /**
     * applies the font size selected in the font size comboBox
     *
     * @param cmf the reference of the instance of this class
     */
    private static void changeFontSize(final CreateMailForm cmf) {
        // caretUpdate is set while the toolbar is synced from the text. A change coming from that
        // sync must not be written back; every format method here keeps this guard.
        if (cmf.caretUpdate) {
            return;
        }
        SimpleAttributeSet attr = new SimpleAttributeSet();
        // Applied to the selection, or, when nothing is selected, to the input attributes used for
        // the next typed text.
        StyleConstants.setFontSize(attr, (Integer)cmf.jComboBoxFontSize.getSelectedItem());
        cmf.jTextPaneEditor.setCharacterAttributes(attr, false);
        // Focus returns to the editor, since the combo box took it.
        cmf.jTextPaneEditor.requestFocusInWindow();
    }

    /**
     * applies the font selected in the font comboBox
     *
     * @param cmf the reference of the instance of this class
     */
    private static void changeFontFamily(final CreateMailForm cmf) {
        if (cmf.caretUpdate) {
            return;
        }
        SimpleAttributeSet attr = new SimpleAttributeSet();
        StyleConstants.setFontFamily(attr, cmf.jComboBoxFonts.getSelectedItem().toString());
        cmf.jTextPaneEditor.setCharacterAttributes(attr, false);
        cmf.jTextPaneEditor.requestFocusInWindow();
    }

    /**
     * applies the state of the bold toggleButton
     *
     * @param cmf the reference of the instance of this class
     */
    private static void changeBold(final CreateMailForm cmf) {
        if (cmf.caretUpdate) {
            return;
        }
        SimpleAttributeSet attr = new SimpleAttributeSet();
        StyleConstants.setBold(attr, cmf.jToggleButtonBold.isSelected());
        cmf.jTextPaneEditor.setCharacterAttributes(attr, false);
        cmf.jTextPaneEditor.requestFocusInWindow();
    }

    /**
     * applies the state of the italic toggleButton
     *
     * @param cmf the reference of the instance of this class
     */
    private static void changeItalic(final CreateMailForm cmf) {
        if (cmf.caretUpdate) {
            return;
        }
        SimpleAttributeSet attr = new SimpleAttributeSet();
        StyleConstants.setItalic(attr, cmf.jToggleButtonItalic.isSelected());
        cmf.jTextPaneEditor.setCharacterAttributes(attr, false);
        cmf.jTextPaneEditor.requestFocusInWindow();
    }

    /**
     * applies the state of the underline toggleButton
     *
     * @param cmf the reference of the instance of this class
     */
    private static void changeUnderline(final CreateMailForm cmf) {
        if (cmf.caretUpdate) {
            return;
        }
        SimpleAttributeSet attr = new SimpleAttributeSet();
        StyleConstants.setUnderline(attr, cmf.jToggleButtonUnderline.isSelected());
        cmf.jTextPaneEditor.setCharacterAttributes(attr, false);
        cmf.jTextPaneEditor.requestFocusInWindow();
    }

    /**
     * sets the foreground colour of the text
     *
     * @param fgColor the new foreground colour
     * @param cmf the reference of the instance of this class
     */
    private static void setForegroundColor(Color fgColor, final CreateMailForm cmf) {
        if (cmf.caretUpdate) {
            return;
        }
        cmf.jLabelForegroundColor.setForeground(fgColor);
        SimpleAttributeSet attr = new SimpleAttributeSet();
        StyleConstants.setForeground(attr, fgColor);
        cmf.jTextPaneEditor.setCharacterAttributes(attr, false);
        cmf.jTextPaneEditor.requestFocusInWindow();
    }

    /**
     * sets the background colour of the text
     *
     * @param bgColor the new background colour, null removes it
     * @param cmf the reference of the instance of this class
     */
    private static void setBackgroundColor(Color bgColor, final CreateMailForm cmf) {
        if (cmf.caretUpdate) {
            return;
        }
        cmf.jLabelBackgroundColor.setBackground(bgColor);
        // null removes the background: from the selected range, or, with nothing selected, from
        // the input attributes the next typed text gets.
        if (bgColor == null) {
            int startPos = cmf.jTextPaneEditor.getSelectionStart();
            int endPos = cmf.jTextPaneEditor.getSelectionEnd();
            FBMSStyledDocument doc;
            if (startPos != endPos) {
                doc = (FBMSStyledDocument)cmf.jTextPaneEditor.getStyledDocument();
                doc.removeAttribute(startPos, endPos - startPos, StyleConstants.Background);
            }
            else {
                MutableAttributeSet attrib = cmf.jTextPaneEditor.getInputAttributes();
                attrib.removeAttribute(StyleConstants.Background);
                attrib.removeAttribute(HTML.Tag.SPAN);
            }
        }
        else {
            SimpleAttributeSet htmlInlineData = new SimpleAttributeSet();
            // The hex string of an opaque colour has eight digits, and substring(2) drops the
            // alpha byte: ORANGE, 0xFFFFC800, becomes "#FFC800".
            htmlInlineData.addAttribute(HTML.Attribute.STYLE, "background-color:#" + Integer.toHexString(bgColor.getRGB()).substring(2).toUpperCase());
            MutableAttributeSet htmlAttributes = new SimpleAttributeSet();
            htmlAttributes.addAttribute(HTML.Tag.SPAN, htmlInlineData);
            //the colour is set both as HTML span style and as Swing attribute
            StyleConstants.setBackground(htmlAttributes, bgColor);
            cmf.jTextPaneEditor.setCharacterAttributes(htmlAttributes, false);
        }
        cmf.jTextPaneEditor.requestFocusInWindow();
    }


    /**
     * increases the left indent of the paragraph
     *
     * @param cmf the reference of the instance of this class
     */
    private static void increaseLeftIndent(final CreateMailForm cmf) {
        if (cmf.caretUpdate) {
            return;
        }
        AttributeSet attr = ((HTMLEditorKit)cmf.jTextPaneEditor.getEditorKit()).getCharacterAttributeRun().getAttributes();
        float currentIndent = StyleConstants.getLeftIndent(attr);
        SimpleAttributeSet attrAfter = new SimpleAttributeSet();
        // Each step adds 50 to the left indent: 0 → 50 → 100.
        StyleConstants.setLeftIndent(attrAfter, currentIndent + 50f);
        cmf.jTextPaneEditor.setParagraphAttributes(attrAfter, false);
        cmf.jTextPaneEditor.requestFocusInWindow();
    }    

    private static void decreaseLeftIndent(CreateMailForm cmf) {
        if(cmf.caretUpdate) return;
        AttributeSet paragraphAttrs = ((HTMLEditorKit)cmf.jTextPaneEditor.getEditorKit()).getCharacterAttributeRun().getAttributes();
        float currentIndent = StyleConstants.getLeftIndent(paragraphAttrs);
        // Already at 0: nothing to do.
        if (currentIndent == 0)
            return;
        // Each step subtracts 50, stopping at 0: 120 → 70 → 20 → 0.
        float indentToSet = currentIndent-50f;
        if (indentToSet < 0) indentToSet = 0;
        SimpleAttributeSet newAttrs = new SimpleAttributeSet();
        StyleConstants.setLeftIndent(newAttrs, indentToSet);
        cmf.jTextPaneEditor.setParagraphAttributes(newAttrs, false); //modify selected paragraphs
        cmf.jTextPaneEditor.requestFocusInWindow();
    }

    private static void setAlignLeft(CreateMailForm cmf) {
        if (cmf.caretUpdate) return;
        SimpleAttributeSet newAttrs = new SimpleAttributeSet();
        StyleConstants.setAlignment(newAttrs, StyleConstants.ALIGN_LEFT);
        cmf.jTextPaneEditor.setParagraphAttributes(newAttrs, false); //modify selected paragraphs
        cmf.jTextPaneEditor.requestFocusInWindow();
    }

    private static void setAlignCenter(CreateMailForm cmf) {
        if (cmf.caretUpdate) return;
        SimpleAttributeSet newAttrs = new SimpleAttributeSet();
        StyleConstants.setAlignment(newAttrs, StyleConstants.ALIGN_CENTER);
        cmf.jTextPaneEditor.setParagraphAttributes(newAttrs, false); //modify selected paragraphs
        cmf.jTextPaneEditor.requestFocusInWindow();
    }

    private static void setAlignRight(CreateMailForm cmf) {
        if (cmf.caretUpdate) return;
        SimpleAttributeSet newAttrs = new SimpleAttributeSet();
        StyleConstants.setAlignment(newAttrs, StyleConstants.ALIGN_RIGHT);
        cmf.jTextPaneEditor.setParagraphAttributes(newAttrs, false); //modify selected paragraphs
        cmf.jTextPaneEditor.requestFocusInWindow();
    }

    private static void setAlignJustified(CreateMailForm cmf) {
        if (cmf.caretUpdate) return;
        SimpleAttributeSet newAttrs = new SimpleAttributeSet();
        StyleConstants.setAlignment(newAttrs, StyleConstants.ALIGN_JUSTIFIED);
        cmf.jTextPaneEditor.setParagraphAttributes(newAttrs, false); //modify selected paragraphs
        cmf.jTextPaneEditor.requestFocusInWindow();
    }

    private static void changeSubscript(CreateMailForm cmf) {
        if(cmf.caretUpdate) return;
        SimpleAttributeSet newAttrs = new SimpleAttributeSet();
        StyleConstants.setSubscript(newAttrs, cmf.jToggleButtonSubscript.isSelected());
        cmf.jTextPaneEditor.setCharacterAttributes(newAttrs, false);
        cmf.jTextPaneEditor.requestFocusInWindow();
    }

    private static void changeSuperscript(CreateMailForm cmf) {
        if(cmf.caretUpdate) return;
        SimpleAttributeSet newAttrs = new SimpleAttributeSet();
        StyleConstants.setSuperscript(newAttrs, cmf.jToggleButtonSuperscript.isSelected());
        cmf.jTextPaneEditor.setCharacterAttributes(newAttrs, false);
        cmf.jTextPaneEditor.requestFocusInWindow();
    }

    private static void changeStrikeThrough(CreateMailForm cmf) {
        if(cmf.caretUpdate) return;
        SimpleAttributeSet newAttrs = new SimpleAttributeSet();
        StyleConstants.setStrikeThrough(newAttrs, cmf.jToggleButtonStrikeThrough.isSelected());
        cmf.jTextPaneEditor.setCharacterAttributes(newAttrs, false);
        cmf.jTextPaneEditor.requestFocusInWindow();
    }
    
    /**
     * Adds the strings enumerated by the parsed enumerations to their
     * corresponding text areas.
     * @param to - elements to add to the text area of the To: field.
     * @param cc - elements to add to the text area of the CC: field.
     * @param bcc - elements to add to the text area of the BCC: field.
     * @param cmf - An instance of this class.
     */
    public static void addAddresses(Enumeration<?> to, Enumeration<?> cc, Enumeration<?> bcc, CreateMailForm cmf) {
		// Each element is followed by "; ". A "; " goes first when the field has text not already
		// ending in ';'. Text is inserted at the caret, and BCC values also show the BCC row.
		cmf.sb.setLength(0);
		while(to.hasMoreElements())
			cmf.sb.append(to.nextElement().toString()).append("; ");
		if(cmf.sb.length() > 0) {
                    String field = cmf.jTextAreaTo.getText();
                    if(!field.isEmpty() && !field.trim().endsWith(";"))
                        cmf.jTextAreaTo.insert("; ", cmf.jTextAreaTo.getCaretPosition());
                    cmf.jTextAreaTo.insert(cmf.sb.toString(), cmf.jTextAreaTo.getCaretPosition());
		}
		cmf.sb.setLength(0);
		while(cc.hasMoreElements())
			cmf.sb.append(cc.nextElement().toString()).append("; ");
		if(cmf.sb.length() > 0) {
                    String field = cmf.jTextAreaCC.getText();
                    if(!field.isEmpty() && !field.trim().endsWith(";"))
                        cmf.jTextAreaCC.insert("; ", cmf.jTextAreaCC.getCaretPosition());
                    cmf.jTextAreaCC.insert(cmf.sb.toString(), cmf.jTextAreaCC.getCaretPosition());
		}
		cmf.sb.setLength(0);
		while(bcc.hasMoreElements())
			cmf.sb.append(bcc.nextElement().toString()).append("; ");
		if(cmf.sb.length() > 0) {
                    cmf.jCheckBoxMenuItemBCCField.setSelected(true);
                    toggleBCCField(cmf);
                    String field = cmf.jTextAreaBCC.getText();
                    if(!field.isEmpty() && !field.trim().endsWith(";"))
                        cmf.jTextAreaBCC.insert("; ", cmf.jTextAreaBCC.getCaretPosition());
                    cmf.jTextAreaBCC.insert(cmf.sb.toString(), cmf.jTextAreaBCC.getCaretPosition());
                }
    }

    // Builds all popup menus, toolbars, panels, layouts and the menu bar of the form.
    private void initComponents() {
        jToolBar = new javax.swing.JToolBar();
        jButtonSendMail = new javax.swing.JButton();
        jSeparator1 = new javax.swing.JToolBar.Separator();
        jButtonCut = new javax.swing.JButton();
        jButtonCopy = new javax.swing.JButton();
        jButtonPaste = new javax.swing.JButton();
        jButtonUndo = new javax.swing.JButton();
        jButtonRedo = new javax.swing.JButton();
        jSeparator4 = new javax.swing.JToolBar.Separator();
        jButtonSpellCheck = new javax.swing.JButton();
        jSeparator11 = new javax.swing.JToolBar.Separator();
        jToggleButtonDispositionNotification = new javax.swing.JToggleButton();
        jSeparator2 = new javax.swing.JToolBar.Separator();
        jButtonAddAttachment = new javax.swing.JButton();
        jPanelMail = new javax.swing.JPanel();
        jPanelMailHeader = new javax.swing.JPanel();
        jLabelFromInfo = new javax.swing.JLabel();
        jButtonTo = new javax.swing.JButton();
        jButtonCC = new javax.swing.JButton();
        jButtonBCC = new javax.swing.JButton();
        jLabelSubject = new javax.swing.JLabel();
        jComboBoxFromAddresses = new javax.swing.JComboBox();
        jTextFieldSubject = new javax.swing.JTextField();
        jScrollPaneTo = new javax.swing.JScrollPane();
        jPanelTo = new javax.swing.JPanel();
        jTextAreaTo = new javax.swing.JTextArea();
        jScrollPaneCC = new javax.swing.JScrollPane();
        jPanelCC = new javax.swing.JPanel();
        jTextAreaCC = new javax.swing.JTextArea();
        jScrollPaneBCC = new javax.swing.JScrollPane();
        jPanelBCC = new javax.swing.JPanel();
        jTextAreaBCC = new javax.swing.JTextArea();
        jPanelMailBody = new javax.swing.JPanel();
        jPanelFormat = new javax.swing.JPanel();
        jToolBarFormat = new javax.swing.JToolBar();
        jComboBoxFonts = new javax.swing.JComboBox();
        filler1 = new javax.swing.Box.Filler(new java.awt.Dimension(0, 22), new java.awt.Dimension(0, 22), new java.awt.Dimension(10, 22));
        jComboBoxFontSize = new javax.swing.JComboBox();
        filler2 = new javax.swing.Box.Filler(new java.awt.Dimension(0, 22), new java.awt.Dimension(0, 22), new java.awt.Dimension(10, 22));
        jToggleButtonBold = new javax.swing.JToggleButton();
        jToggleButtonItalic = new javax.swing.JToggleButton();
        jToggleButtonUnderline = new javax.swing.JToggleButton();
        jSeparator13 = new javax.swing.JToolBar.Separator();
        jLabelForegroundColor = new javax.swing.JLabel();
        filler4 = new javax.swing.Box.Filler(new java.awt.Dimension(5, 22), new java.awt.Dimension(5, 22), new java.awt.Dimension(5, 22));
        jLabelBackgroundColor = new javax.swing.JLabel();
        jSeparator7 = new javax.swing.JToolBar.Separator();
        jToggleButtonAlignLeft = new javax.swing.JToggleButton();
        jToggleButtonAlignCenter = new javax.swing.JToggleButton();
        jToggleButtonAlignRight = new javax.swing.JToggleButton();
        jToggleButtonAlignJustified = new javax.swing.JToggleButton();
        jSeparator8 = new javax.swing.JToolBar.Separator();
        jButtonInsertOL = new javax.swing.JButton();
        jButtonInsertUL = new javax.swing.JButton();
        jButtonIncreaseLeftIndent = new javax.swing.JButton();
        jButtonDecreaseLeftIndent = new javax.swing.JButton();
        jSeparator9 = new javax.swing.JToolBar.Separator();
        jToggleButtonSubscript = new javax.swing.JToggleButton();
        jToggleButtonSuperscript = new javax.swing.JToggleButton();
        jToggleButtonStrikeThrough = new javax.swing.JToggleButton();
        jSeparator10 = new javax.swing.JToolBar.Separator();
        jButtonInsertHRule = new javax.swing.JButton();
        jButtonInsertHyperlink = new javax.swing.JButton();
        jButtonInsertImage = new javax.swing.JButton();
        jScrollPaneEditor = new javax.swing.JScrollPane();
        jTextPaneEditor = new javax.swing.JTextPane();
        jPanelSpellChecker = new javax.swing.JPanel();
        jPanelSuggestions = new javax.swing.JPanel();
        jLabelDictionary = new javax.swing.JLabel();
        jScrollPaneSpellCheckerSuggestions = new javax.swing.JScrollPane();
        jListSpellCheckerSuggestions = new javax.swing.JList();
        jButtonNextWord = new javax.swing.JButton();
        jButtonCorrect = new javax.swing.JButton();
        jButtonPreviousWord = new javax.swing.JButton();
        jButtonCloseSpellChecker = new javax.swing.JButton();
        jButtonIgnore = new javax.swing.JButton();
        jScrollPaneAttachments = new javax.swing.JScrollPane();
        jListAttachments = new javax.swing.JList();
        jMenuBar = new javax.swing.JMenuBar();
        jMenuFile = new javax.swing.JMenu();
        jMenuItemOpenMailFile = new javax.swing.JMenuItem();
        jMenuItemSave = new javax.swing.JMenuItem();
        jMenuItemSaveAs = new javax.swing.JMenuItem();
        jMenuItemSaveInDraftsFolder = new javax.swing.JMenuItem();
        jSeparator3 = new javax.swing.JPopupMenu.Separator();
        jMenuItemClose = new javax.swing.JMenuItem();
        jMenuOptions = new javax.swing.JMenu();
        jMenuFormat = new javax.swing.JMenu();
        jRadioButtonMenuItemPlain = new javax.swing.JRadioButtonMenuItem();
        jRadioButtonMenuItemHTML = new javax.swing.JRadioButtonMenuItem();
        jCheckBoxMenuItemBCCField = new javax.swing.JCheckBoxMenuItem();
        jSeparator12 = new javax.swing.JPopupMenu.Separator();
        jMenuDictionaries = new javax.swing.JMenu();
        jPopupMenuForegroundColors = new javax.swing.JPopupMenu();
        jRadioButtonMenuItemFGBlack = new javax.swing.JRadioButtonMenuItem();
        jRadioButtonMenuItemFGBlue = new javax.swing.JRadioButtonMenuItem();
        jRadioButtonMenuItemFGCyan = new javax.swing.JRadioButtonMenuItem();
        jRadioButtonMenuItemFGDarkGray = new javax.swing.JRadioButtonMenuItem();
        jRadioButtonMenuItemFGGray = new javax.swing.JRadioButtonMenuItem();
        jRadioButtonMenuItemFGGreen = new javax.swing.JRadioButtonMenuItem();
        jRadioButtonMenuItemFGLightGray = new javax.swing.JRadioButtonMenuItem();
        jRadioButtonMenuItemFGMagenta = new javax.swing.JRadioButtonMenuItem();
        jRadioButtonMenuItemFGOrange = new javax.swing.JRadioButtonMenuItem();
        jRadioButtonMenuItemFGPink = new javax.swing.JRadioButtonMenuItem();
        jRadioButtonMenuItemFGRed = new javax.swing.JRadioButtonMenuItem();
        jRadioButtonMenuItemFGWhite = new javax.swing.JRadioButtonMenuItem();
        jRadioButtonMenuItemFGYellow = new javax.swing.JRadioButtonMenuItem();
        jSeparator17 = new javax.swing.JPopupMenu.Separator();
        jRadioButtonMenuItemFGUserDefined = new javax.swing.JRadioButtonMenuItem();
        jPopupMenuAttachments = new javax.swing.JPopupMenu();
        jMenuItemOpenAttachment = new javax.swing.JMenuItem();
        jMenuItemRemoveAttachment = new javax.swing.JMenuItem();
        jSeparator6 = new javax.swing.JPopupMenu.Separator();
        jMenuItemRemoveAllAttachments = new javax.swing.JMenuItem();
        jPopupMenuEditor = new javax.swing.JPopupMenu();
        jMenuItemCut = new javax.swing.JMenuItem();
        jMenuItemCopy = new javax.swing.JMenuItem();
        jMenuItemPaste = new javax.swing.JMenuItem();
        jSeparator5 = new javax.swing.JPopupMenu.Separator();
        jMenuItemSelectAll = new javax.swing.JMenuItem();
        buttonGroupAlignment = new javax.swing.ButtonGroup();
        buttonGroupDictionaries = new javax.swing.ButtonGroup();
        buttonGroupForegroundColors = new javax.swing.ButtonGroup();
        buttonGroupFormat = new javax.swing.ButtonGroup();
        jPopupMenuBackgroundColors = new javax.swing.JPopupMenu();
        jRadioButtonMenuItemNoBGColor = new javax.swing.JRadioButtonMenuItem();
        jSeparator14 = new javax.swing.JPopupMenu.Separator();
        jRadioButtonMenuItemBGBlack = new javax.swing.JRadioButtonMenuItem();
        jRadioButtonMenuItemBGBlue = new javax.swing.JRadioButtonMenuItem();
        jRadioButtonMenuItemBGCyan = new javax.swing.JRadioButtonMenuItem();
        jRadioButtonMenuItemBGDarkGray = new javax.swing.JRadioButtonMenuItem();
        jRadioButtonMenuItemBGGray = new javax.swing.JRadioButtonMenuItem();
        jRadioButtonMenuItemBGGreen = new javax.swing.JRadioButtonMenuItem();
        jRadioButtonMenuItemBGLightGray = new javax.swing.JRadioButtonMenuItem();
        jRadioButtonMenuItemBGMagenta = new javax.swing.JRadioButtonMenuItem();
        jRadioButtonMenuItemBGOrange = new javax.swing.JRadioButtonMenuItem();
        jRadioButtonMenuItemBGPink = new javax.swing.JRadioButtonMenuItem();
        jRadioButtonMenuItemBGRed = new javax.swing.JRadioButtonMenuItem();
        jRadioButtonMenuItemBGWhite = new javax.swing.JRadioButtonMenuItem();
        jRadioButtonMenuItemBGYellow = new javax.swing.JRadioButtonMenuItem();
        jSeparator18 = new javax.swing.JPopupMenu.Separator();
        jRadioButtonMenuItemBGUserDefined = new javax.swing.JRadioButtonMenuItem();
        buttonGroupBackgroundColors = new javax.swing.ButtonGroup();
        jPopupMenuOL = new javax.swing.JPopupMenu();
        jRadioButtonMenuItemDefaultOL = new javax.swing.JRadioButtonMenuItem();
        jSeparator15 = new javax.swing.JPopupMenu.Separator();
        jRadioButtonMenuItemDecimalOL = new javax.swing.JRadioButtonMenuItem();
        jRadioButtonMenuItemUpperAlphaOL = new javax.swing.JRadioButtonMenuItem();
        jRadioButtonMenuItemLowerAlphaOL = new javax.swing.JRadioButtonMenuItem();
        jRadioButtonMenuItemUpperRomanOL = new javax.swing.JRadioButtonMenuItem();
        jRadioButtonMenuItemLowerRomanOL = new javax.swing.JRadioButtonMenuItem();
        buttonGroupOL = new javax.swing.ButtonGroup();
        jPopupMenuUL = new javax.swing.JPopupMenu();
        jRadioButtonMenuItemDefaultUL = new javax.swing.JRadioButtonMenuItem();
        jSeparator16 = new javax.swing.JPopupMenu.Separator();
        jRadioButtonMenuItemDiscUL = new javax.swing.JRadioButtonMenuItem();
        jRadioButtonMenuItemCircleUL = new javax.swing.JRadioButtonMenuItem();
        jRadioButtonMenuItemSquareUL = new javax.swing.JRadioButtonMenuItem();
        buttonGroupUL = new javax.swing.ButtonGroup();

        buttonGroupForegroundColors.add(jRadioButtonMenuItemFGBlack);
        jRadioButtonMenuItemFGBlack.setText("Schwarz");
        jRadioButtonMenuItemFGBlack.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMenuItemFGBlackActionPerformed(evt);
            }
        });
        jPopupMenuForegroundColors.add(jRadioButtonMenuItemFGBlack);

        buttonGroupForegroundColors.add(jRadioButtonMenuItemFGBlue);
        jRadioButtonMenuItemFGBlue.setForeground(java.awt.Color.blue);
        jRadioButtonMenuItemFGBlue.setText("Blau");
        jRadioButtonMenuItemFGBlue.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMenuItemFGBlueActionPerformed(evt);
            }
        });
        jPopupMenuForegroundColors.add(jRadioButtonMenuItemFGBlue);

        buttonGroupForegroundColors.add(jRadioButtonMenuItemFGCyan);
        jRadioButtonMenuItemFGCyan.setForeground(java.awt.Color.cyan);
        jRadioButtonMenuItemFGCyan.setText("Cyan");
        jRadioButtonMenuItemFGCyan.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMenuItemFGCyanActionPerformed(evt);
            }
        });
        jPopupMenuForegroundColors.add(jRadioButtonMenuItemFGCyan);

        buttonGroupForegroundColors.add(jRadioButtonMenuItemFGDarkGray);
        jRadioButtonMenuItemFGDarkGray.setForeground(java.awt.Color.darkGray);
        jRadioButtonMenuItemFGDarkGray.setText("Dunkelgrau");
        jRadioButtonMenuItemFGDarkGray.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMenuItemFGDarkGrayActionPerformed(evt);
            }
        });
        jPopupMenuForegroundColors.add(jRadioButtonMenuItemFGDarkGray);

        buttonGroupForegroundColors.add(jRadioButtonMenuItemFGGray);
        jRadioButtonMenuItemFGGray.setForeground(java.awt.Color.gray);
        jRadioButtonMenuItemFGGray.setText("Grau");
        jRadioButtonMenuItemFGGray.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMenuItemFGGrayActionPerformed(evt);
            }
        });
        jPopupMenuForegroundColors.add(jRadioButtonMenuItemFGGray);

        buttonGroupForegroundColors.add(jRadioButtonMenuItemFGGreen);
        jRadioButtonMenuItemFGGreen.setForeground(java.awt.Color.green);
        jRadioButtonMenuItemFGGreen.setText("Gr\u00FCn");
        jRadioButtonMenuItemFGGreen.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMenuItemFGGreenActionPerformed(evt);
            }
        });
        jPopupMenuForegroundColors.add(jRadioButtonMenuItemFGGreen);

        buttonGroupForegroundColors.add(jRadioButtonMenuItemFGLightGray);
        jRadioButtonMenuItemFGLightGray.setForeground(java.awt.Color.lightGray);
        jRadioButtonMenuItemFGLightGray.setText("Hellgrau");
        jRadioButtonMenuItemFGLightGray.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMenuItemFGLightGrayActionPerformed(evt);
            }
        });
        jPopupMenuForegroundColors.add(jRadioButtonMenuItemFGLightGray);

        buttonGroupForegroundColors.add(jRadioButtonMenuItemFGMagenta);
        jRadioButtonMenuItemFGMagenta.setForeground(java.awt.Color.magenta);
        jRadioButtonMenuItemFGMagenta.setText("Magenta");
        jRadioButtonMenuItemFGMagenta.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMenuItemFGMagentaActionPerformed(evt);
            }
        });
        jPopupMenuForegroundColors.add(jRadioButtonMenuItemFGMagenta);

        buttonGroupForegroundColors.add(jRadioButtonMenuItemFGOrange);
        jRadioButtonMenuItemFGOrange.setForeground(java.awt.Color.orange);
        jRadioButtonMenuItemFGOrange.setText("Orange");
        jRadioButtonMenuItemFGOrange.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMenuItemFGOrangeActionPerformed(evt);
            }
        });
        jPopupMenuForegroundColors.add(jRadioButtonMenuItemFGOrange);

        buttonGroupForegroundColors.add(jRadioButtonMenuItemFGPink);
        jRadioButtonMenuItemFGPink.setForeground(java.awt.Color.pink);
        jRadioButtonMenuItemFGPink.setText("Pink");
        jRadioButtonMenuItemFGPink.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMenuItemFGPinkActionPerformed(evt);
            }
        });
        jPopupMenuForegroundColors.add(jRadioButtonMenuItemFGPink);

        buttonGroupForegroundColors.add(jRadioButtonMenuItemFGRed);
        jRadioButtonMenuItemFGRed.setForeground(java.awt.Color.red);
        jRadioButtonMenuItemFGRed.setText("Rot");
        jRadioButtonMenuItemFGRed.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMenuItemFGRedActionPerformed(evt);
            }
        });
        jPopupMenuForegroundColors.add(jRadioButtonMenuItemFGRed);

        buttonGroupForegroundColors.add(jRadioButtonMenuItemFGWhite);
        jRadioButtonMenuItemFGWhite.setForeground(java.awt.Color.white);
        jRadioButtonMenuItemFGWhite.setText("Wei\u00DF");
        jRadioButtonMenuItemFGWhite.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMenuItemFGWhiteActionPerformed(evt);
            }
        });
        jPopupMenuForegroundColors.add(jRadioButtonMenuItemFGWhite);

        buttonGroupForegroundColors.add(jRadioButtonMenuItemFGYellow);
        jRadioButtonMenuItemFGYellow.setForeground(java.awt.Color.yellow);
        jRadioButtonMenuItemFGYellow.setText("Gelb");
        jRadioButtonMenuItemFGYellow.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMenuItemFGYellowActionPerformed(evt);
            }
        });
        jPopupMenuForegroundColors.add(jRadioButtonMenuItemFGYellow);
        jPopupMenuForegroundColors.add(jSeparator17);

        buttonGroupForegroundColors.add(jRadioButtonMenuItemFGUserDefined);
        jRadioButtonMenuItemFGUserDefined.setText("Benutzerdefiniert");
        jRadioButtonMenuItemFGUserDefined.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMenuItemFGUserDefinedActionPerformed(evt);
            }
        });
        jPopupMenuForegroundColors.add(jRadioButtonMenuItemFGUserDefined);

        jPopupMenuAttachments.addPopupMenuListener(new javax.swing.event.PopupMenuListener() {
            public void popupMenuCanceled(javax.swing.event.PopupMenuEvent evt) {
            }
            public void popupMenuWillBecomeInvisible(javax.swing.event.PopupMenuEvent evt) {
            }
            public void popupMenuWillBecomeVisible(javax.swing.event.PopupMenuEvent evt) {
                jPopupMenuAttachmentsPopupMenuWillBecomeVisible(evt);
            }
        });

        jMenuItemOpenAttachment.setText("Anlage \u00F6ffnen");
        jMenuItemOpenAttachment.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemOpenAttachmentActionPerformed(evt);
            }
        });
        jPopupMenuAttachments.add(jMenuItemOpenAttachment);

        jMenuItemRemoveAttachment.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_DELETE, 0));
        jMenuItemRemoveAttachment.setText("Anlage l\u00F6schen");
        jMenuItemRemoveAttachment.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemRemoveAttachmentActionPerformed(evt);
            }
        });
        jPopupMenuAttachments.add(jMenuItemRemoveAttachment);
        jPopupMenuAttachments.add(jSeparator6);

        jMenuItemRemoveAllAttachments.setText("Alle Anlagen l\u00F6schen");
        jMenuItemRemoveAllAttachments.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemRemoveAllAttachmentsActionPerformed(evt);
            }
        });
        jPopupMenuAttachments.add(jMenuItemRemoveAllAttachments);

        jMenuItemCut.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_X, java.awt.event.InputEvent.CTRL_MASK));
        jMenuItemCut.setText("jMenuItem1");
        jMenuItemCut.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemCutActionPerformed(evt);
            }
        });
        jPopupMenuEditor.add(jMenuItemCut);

        jMenuItemCopy.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_C, java.awt.event.InputEvent.CTRL_MASK));
        jMenuItemCopy.setText("jMenuItem1");
        jMenuItemCopy.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemCopyActionPerformed(evt);
            }
        });
        jPopupMenuEditor.add(jMenuItemCopy);

        jMenuItemPaste.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_V, java.awt.event.InputEvent.CTRL_MASK));
        jMenuItemPaste.setText("Einf\u00FCgen");
        jMenuItemPaste.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemPasteActionPerformed(evt);
            }
        });
        jPopupMenuEditor.add(jMenuItemPaste);
        jPopupMenuEditor.add(jSeparator5);

        jMenuItemSelectAll.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_A, java.awt.event.InputEvent.CTRL_MASK));
        jMenuItemSelectAll.setText("jMenuItem1");
        jMenuItemSelectAll.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemSelectAllActionPerformed(evt);
            }
        });
        jPopupMenuEditor.add(jMenuItemSelectAll);

        buttonGroupBackgroundColors.add(jRadioButtonMenuItemNoBGColor);
        jRadioButtonMenuItemNoBGColor.setSelected(true);
        jRadioButtonMenuItemNoBGColor.setText("Keine Hintergrundfarbe");
        jRadioButtonMenuItemNoBGColor.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMenuItemNoBGColorActionPerformed(evt);
            }
        });
        jPopupMenuBackgroundColors.add(jRadioButtonMenuItemNoBGColor);
        jPopupMenuBackgroundColors.add(jSeparator14);

        buttonGroupBackgroundColors.add(jRadioButtonMenuItemBGBlack);
        jRadioButtonMenuItemBGBlack.setText("Schwarz");
        jRadioButtonMenuItemBGBlack.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMenuItemBGBlackActionPerformed(evt);
            }
        });
        jPopupMenuBackgroundColors.add(jRadioButtonMenuItemBGBlack);

        buttonGroupBackgroundColors.add(jRadioButtonMenuItemBGBlue);
        jRadioButtonMenuItemBGBlue.setForeground(java.awt.Color.blue);
        jRadioButtonMenuItemBGBlue.setText("Blau");
        jRadioButtonMenuItemBGBlue.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMenuItemBGBlueActionPerformed(evt);
            }
        });
        jPopupMenuBackgroundColors.add(jRadioButtonMenuItemBGBlue);

        buttonGroupBackgroundColors.add(jRadioButtonMenuItemBGCyan);
        jRadioButtonMenuItemBGCyan.setForeground(java.awt.Color.cyan);
        jRadioButtonMenuItemBGCyan.setText("Cyan");
        jRadioButtonMenuItemBGCyan.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMenuItemBGCyanActionPerformed(evt);
            }
        });
        jPopupMenuBackgroundColors.add(jRadioButtonMenuItemBGCyan);

        buttonGroupBackgroundColors.add(jRadioButtonMenuItemBGDarkGray);
        jRadioButtonMenuItemBGDarkGray.setForeground(java.awt.Color.darkGray);
        jRadioButtonMenuItemBGDarkGray.setText("Dunkelgrau");
        jRadioButtonMenuItemBGDarkGray.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMenuItemBGDarkGrayActionPerformed(evt);
            }
        });
        jPopupMenuBackgroundColors.add(jRadioButtonMenuItemBGDarkGray);

        buttonGroupBackgroundColors.add(jRadioButtonMenuItemBGGray);
        jRadioButtonMenuItemBGGray.setForeground(java.awt.Color.gray);
        jRadioButtonMenuItemBGGray.setText("Grau");
        jRadioButtonMenuItemBGGray.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMenuItemBGGrayActionPerformed(evt);
            }
        });
        jPopupMenuBackgroundColors.add(jRadioButtonMenuItemBGGray);

        buttonGroupBackgroundColors.add(jRadioButtonMenuItemBGGreen);
        jRadioButtonMenuItemBGGreen.setForeground(java.awt.Color.green);
        jRadioButtonMenuItemBGGreen.setText("Gr\u00FCn");
        jRadioButtonMenuItemBGGreen.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMenuItemBGGreenActionPerformed(evt);
            }
        });
        jPopupMenuBackgroundColors.add(jRadioButtonMenuItemBGGreen);

        buttonGroupBackgroundColors.add(jRadioButtonMenuItemBGLightGray);
        jRadioButtonMenuItemBGLightGray.setForeground(java.awt.Color.lightGray);
        jRadioButtonMenuItemBGLightGray.setText("Hellgrau");
        jRadioButtonMenuItemBGLightGray.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMenuItemBGLightGrayActionPerformed(evt);
            }
        });
        jPopupMenuBackgroundColors.add(jRadioButtonMenuItemBGLightGray);

        buttonGroupBackgroundColors.add(jRadioButtonMenuItemBGMagenta);
        jRadioButtonMenuItemBGMagenta.setForeground(java.awt.Color.magenta);
        jRadioButtonMenuItemBGMagenta.setText("Magenta");
        jRadioButtonMenuItemBGMagenta.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMenuItemBGMagentaActionPerformed(evt);
            }
        });
        jPopupMenuBackgroundColors.add(jRadioButtonMenuItemBGMagenta);

        buttonGroupBackgroundColors.add(jRadioButtonMenuItemBGOrange);
        jRadioButtonMenuItemBGOrange.setForeground(java.awt.Color.orange);
        jRadioButtonMenuItemBGOrange.setText("Orange");
        jRadioButtonMenuItemBGOrange.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMenuItemBGOrangeActionPerformed(evt);
            }
        });
        jPopupMenuBackgroundColors.add(jRadioButtonMenuItemBGOrange);

        buttonGroupBackgroundColors.add(jRadioButtonMenuItemBGPink);
        jRadioButtonMenuItemBGPink.setForeground(java.awt.Color.pink);
        jRadioButtonMenuItemBGPink.setText("Pink");
        jRadioButtonMenuItemBGPink.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMenuItemBGPinkActionPerformed(evt);
            }
        });
        jPopupMenuBackgroundColors.add(jRadioButtonMenuItemBGPink);

        buttonGroupBackgroundColors.add(jRadioButtonMenuItemBGRed);
        jRadioButtonMenuItemBGRed.setForeground(java.awt.Color.red);
        jRadioButtonMenuItemBGRed.setText("Rot");
        jRadioButtonMenuItemBGRed.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMenuItemBGRedActionPerformed(evt);
            }
        });
        jPopupMenuBackgroundColors.add(jRadioButtonMenuItemBGRed);

        buttonGroupBackgroundColors.add(jRadioButtonMenuItemBGWhite);
        jRadioButtonMenuItemBGWhite.setForeground(java.awt.Color.white);
        jRadioButtonMenuItemBGWhite.setText("Wei\u00DF");
        jRadioButtonMenuItemBGWhite.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMenuItemBGWhiteActionPerformed(evt);
            }
        });
        jPopupMenuBackgroundColors.add(jRadioButtonMenuItemBGWhite);

        buttonGroupBackgroundColors.add(jRadioButtonMenuItemBGYellow);
        jRadioButtonMenuItemBGYellow.setForeground(java.awt.Color.yellow);
        jRadioButtonMenuItemBGYellow.setText("Gelb");
        jRadioButtonMenuItemBGYellow.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMenuItemBGYellowActionPerformed(evt);
            }
        });
        jPopupMenuBackgroundColors.add(jRadioButtonMenuItemBGYellow);
        jPopupMenuBackgroundColors.add(jSeparator18);

        buttonGroupBackgroundColors.add(jRadioButtonMenuItemBGUserDefined);
        jRadioButtonMenuItemBGUserDefined.setText("Benutzerdefiniert");
        jRadioButtonMenuItemBGUserDefined.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMenuItemBGUserDefinedActionPerformed(evt);
            }
        });
        jPopupMenuBackgroundColors.add(jRadioButtonMenuItemBGUserDefined);

        buttonGroupOL.add(jRadioButtonMenuItemDefaultOL);
        jRadioButtonMenuItemDefaultOL.setSelected(true);
        jRadioButtonMenuItemDefaultOL.setText("Standard");
        jRadioButtonMenuItemDefaultOL.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMenuItemDefaultOLActionPerformed(evt);
            }
        });
        jPopupMenuOL.add(jRadioButtonMenuItemDefaultOL);
        jPopupMenuOL.add(jSeparator15);

        buttonGroupOL.add(jRadioButtonMenuItemDecimalOL);
        jRadioButtonMenuItemDecimalOL.setText("Dezimalzahlen");
        jRadioButtonMenuItemDecimalOL.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMenuItemDecimalOLActionPerformed(evt);
            }
        });
        jPopupMenuOL.add(jRadioButtonMenuItemDecimalOL);

        buttonGroupOL.add(jRadioButtonMenuItemUpperAlphaOL);
        jRadioButtonMenuItemUpperAlphaOL.setText("Gro\u00DFbuchstaben");
        jRadioButtonMenuItemUpperAlphaOL.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMenuItemUpperAlphaOLActionPerformed(evt);
            }
        });
        jPopupMenuOL.add(jRadioButtonMenuItemUpperAlphaOL);

        buttonGroupOL.add(jRadioButtonMenuItemLowerAlphaOL);
        jRadioButtonMenuItemLowerAlphaOL.setText("Kleinbuchstaben");
        jRadioButtonMenuItemLowerAlphaOL.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMenuItemLowerAlphaOLActionPerformed(evt);
            }
        });
        jPopupMenuOL.add(jRadioButtonMenuItemLowerAlphaOL);

        buttonGroupOL.add(jRadioButtonMenuItemUpperRomanOL);
        jRadioButtonMenuItemUpperRomanOL.setText("R\u00F6mische Ziffern (gro\u00DF)");
        jRadioButtonMenuItemUpperRomanOL.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMenuItemUpperRomanOLActionPerformed(evt);
            }
        });
        jPopupMenuOL.add(jRadioButtonMenuItemUpperRomanOL);

        buttonGroupOL.add(jRadioButtonMenuItemLowerRomanOL);
        jRadioButtonMenuItemLowerRomanOL.setText("R\u00F6mische Ziffern (klein)");
        jRadioButtonMenuItemLowerRomanOL.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMenuItemLowerRomanOLActionPerformed(evt);
            }
        });
        jPopupMenuOL.add(jRadioButtonMenuItemLowerRomanOL);

        buttonGroupUL.add(jRadioButtonMenuItemDefaultUL);
        jRadioButtonMenuItemDefaultUL.setSelected(true);
        jRadioButtonMenuItemDefaultUL.setText("Standard");
        jRadioButtonMenuItemDefaultUL.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMenuItemDefaultULActionPerformed(evt);
            }
        });
        jPopupMenuUL.add(jRadioButtonMenuItemDefaultUL);
        jPopupMenuUL.add(jSeparator16);

        buttonGroupUL.add(jRadioButtonMenuItemDiscUL);
        jRadioButtonMenuItemDiscUL.setText("Punkte");
        jRadioButtonMenuItemDiscUL.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMenuItemDiscULActionPerformed(evt);
            }
        });
        jPopupMenuUL.add(jRadioButtonMenuItemDiscUL);

        buttonGroupUL.add(jRadioButtonMenuItemCircleUL);
        jRadioButtonMenuItemCircleUL.setText("Kreise");
        jRadioButtonMenuItemCircleUL.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMenuItemCircleULActionPerformed(evt);
            }
        });
        jPopupMenuUL.add(jRadioButtonMenuItemCircleUL);

        buttonGroupUL.add(jRadioButtonMenuItemSquareUL);
        jRadioButtonMenuItemSquareUL.setText("Quadrate");
        jRadioButtonMenuItemSquareUL.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMenuItemSquareULActionPerformed(evt);
            }
        });
        jPopupMenuUL.add(jRadioButtonMenuItemSquareUL);

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // Texts set here are replaced in setLanguage.
        setTitle("Neue Mail - WebServiceClient - Beispielfirma");

        jToolBar.setFloatable(false);
        jToolBar.setRollover(true);
        jToolBar.setPreferredSize(new java.awt.Dimension(100, 57));

        jButtonSendMail.setIcon(new javax.swing.ImageIcon(getClass().getResource("/webserviceclient/resources/fbmsSendMail.png"))); // NOI18N
        jButtonSendMail.setText("Senden");
        // Toolbar buttons are not focusable, so clicking one keeps focus and selection in the
        // editor.
        jButtonSendMail.setFocusable(false);
        jButtonSendMail.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jButtonSendMail.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jButtonSendMail.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonSendMailActionPerformed(evt);
            }
        });
        jToolBar.add(jButtonSendMail);
        jToolBar.add(jSeparator1);

        jButtonCut.setIcon(new javax.swing.ImageIcon(getClass().getResource("/webserviceclient/resources/fbmsCut.png"))); // NOI18N
        jButtonCut.setText("Ausschneiden");
        jButtonCut.setFocusable(false);
        jButtonCut.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jButtonCut.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jButtonCut.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonCutActionPerformed(evt);
            }
        });
        jToolBar.add(jButtonCut);

        jButtonCopy.setIcon(new javax.swing.ImageIcon(getClass().getResource("/webserviceclient/resources/fbmsCopy.png"))); // NOI18N
        jButtonCopy.setText("Kopieren");
        jButtonCopy.setFocusable(false);
        jButtonCopy.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jButtonCopy.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jButtonCopy.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonCopyActionPerformed(evt);
            }
        });
        jToolBar.add(jButtonCopy);

        jButtonPaste.setIcon(new javax.swing.ImageIcon(getClass().getResource("/webserviceclient/resources/fbmsPaste.png"))); // NOI18N
        jButtonPaste.setText("Einf\u00FCgen");
        jButtonPaste.setFocusable(false);
        jButtonPaste.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jButtonPaste.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jButtonPaste.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonPasteActionPerformed(evt);
            }
        });
        jToolBar.add(jButtonPaste);

        jButtonUndo.setIcon(new javax.swing.ImageIcon(getClass().getResource("/webserviceclient/resources/fbmsUndo.png"))); // NOI18N
        jButtonUndo.setText("R\u00FCckg\u00E4ngig");
        // Undo and redo stay disabled until there is an edit.
        jButtonUndo.setEnabled(false);
        jButtonUndo.setFocusable(false);
        jButtonUndo.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jButtonUndo.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jButtonUndo.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonUndoActionPerformed(evt);
            }
        });
        jToolBar.add(jButtonUndo);

        jButtonRedo.setIcon(new javax.swing.ImageIcon(getClass().getResource("/webserviceclient/resources/fbmsRedo.png"))); // NOI18N
        jButtonRedo.setText("Wiederherstellen");
        jButtonRedo.setEnabled(false);
        jButtonRedo.setFocusable(false);
        jButtonRedo.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jButtonRedo.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jButtonRedo.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonRedoActionPerformed(evt);
            }
        });
        jToolBar.add(jButtonRedo);
        jToolBar.add(jSeparator4);

        jButtonSpellCheck.setIcon(new javax.swing.ImageIcon(getClass().getResource("/webserviceclient/resources/fbmsSpellCheck.png"))); // NOI18N
        jButtonSpellCheck.setText("Rechtschreibpr\u00FCfung");
        jButtonSpellCheck.setFocusable(false);
        jButtonSpellCheck.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jButtonSpellCheck.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jButtonSpellCheck.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonSpellCheckActionPerformed(evt);
            }
        });
        jToolBar.add(jButtonSpellCheck);
        jToolBar.add(jSeparator11);

        jToggleButtonDispositionNotification.setIcon(new javax.swing.ImageIcon(getClass().getResource("/webserviceclient/resources/fbmsReadConfirmation.png"))); // NOI18N
        jToggleButtonDispositionNotification.setText("Lesebest\u00E4tigung");
        jToggleButtonDispositionNotification.setFocusable(false);
        jToggleButtonDispositionNotification.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jToggleButtonDispositionNotification.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jToolBar.add(jToggleButtonDispositionNotification);
        jToolBar.add(jSeparator2);

        jButtonAddAttachment.setIcon(new javax.swing.ImageIcon(getClass().getResource("/webserviceclient/resources/fbmsAttachmentMedium.png"))); // NOI18N
        jButtonAddAttachment.setText("Anlage hinzuf\u00FCgen");
        jButtonAddAttachment.setFocusable(false);
        jButtonAddAttachment.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jButtonAddAttachment.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jButtonAddAttachment.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonAddAttachmentActionPerformed(evt);
            }
        });
        jToolBar.add(jButtonAddAttachment);

        getContentPane().add(jToolBar, java.awt.BorderLayout.PAGE_START);

        jPanelMail.setLayout(new java.awt.BorderLayout());

        jPanelMailHeader.setMinimumSize(new java.awt.Dimension(0, 150));
        jPanelMailHeader.setPreferredSize(new java.awt.Dimension(400, 200));

        jLabelFromInfo.setText("Von:");

        jButtonTo.setIcon(new javax.swing.ImageIcon(getClass().getResource("/webserviceclient/resources/fbmsAddressBookSmall.png"))); // NOI18N
        jButtonTo.setText("An:");
        jButtonTo.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonToActionPerformed(evt);
            }
        });

        jButtonCC.setIcon(new javax.swing.ImageIcon(getClass().getResource("/webserviceclient/resources/fbmsAddressBookSmall.png"))); // NOI18N
        jButtonCC.setText("CC:");
        jButtonCC.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonCCActionPerformed(evt);
            }
        });

        jButtonBCC.setIcon(new javax.swing.ImageIcon(getClass().getResource("/webserviceclient/resources/fbmsAddressBookSmall.png"))); // NOI18N
        jButtonBCC.setText("BCC:");
        jButtonBCC.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonBCCActionPerformed(evt);
            }
        });

        jLabelSubject.setText("Betreff:");

        // Tab from the subject goes to the editor.
        jTextFieldSubject.setNextFocusableComponent(jTextPaneEditor);
        jTextFieldSubject.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                jTextFieldSubjectKeyPressed(evt);
            }
        });

        jScrollPaneTo.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        jScrollPaneTo.setAutoscrolls(true);
        jScrollPaneTo.setHorizontalScrollBar(null);
        jScrollPaneTo.setMinimumSize(new java.awt.Dimension(24, 21));
        jScrollPaneTo.setPreferredSize(new java.awt.Dimension(678, 21));

        jTextAreaTo.setColumns(20);
        // Lines wrap at word boundaries, so the field grows in height instead of scrolling
        // sideways.
        jTextAreaTo.setLineWrap(true);
        jTextAreaTo.setWrapStyleWord(true);
        jTextAreaTo.addComponentListener(new java.awt.event.ComponentAdapter() {
            public void componentResized(java.awt.event.ComponentEvent evt) {
                jTextAreaToComponentResized(evt);
            }
        });
        jTextAreaTo.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusGained(java.awt.event.FocusEvent evt) {
                jTextAreaToFocusGained(evt);
            }
        });
        jTextAreaTo.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                jTextAreaToKeyPressed(evt);
            }
            public void keyReleased(java.awt.event.KeyEvent evt) {
                jTextAreaToKeyReleased(evt);
            }
        });

        javax.swing.GroupLayout jPanelToLayout = new javax.swing.GroupLayout(jPanelTo);
        jPanelTo.setLayout(jPanelToLayout);
        jPanelToLayout.setHorizontalGroup(
            jPanelToLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jTextAreaTo)
        );
        jPanelToLayout.setVerticalGroup(
            jPanelToLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jTextAreaTo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
        );

        jScrollPaneTo.setViewportView(jPanelTo);

        jScrollPaneCC.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        jScrollPaneCC.setHorizontalScrollBar(null);
        jScrollPaneCC.setMinimumSize(new java.awt.Dimension(24, 21));
        jScrollPaneCC.setPreferredSize(new java.awt.Dimension(698, 21));

        jTextAreaCC.setColumns(20);
        jTextAreaCC.setLineWrap(true);
        jTextAreaCC.setWrapStyleWord(true);
        jTextAreaCC.addComponentListener(new java.awt.event.ComponentAdapter() {
            public void componentResized(java.awt.event.ComponentEvent evt) {
                jTextAreaCCComponentResized(evt);
            }
        });
        jTextAreaCC.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusGained(java.awt.event.FocusEvent evt) {
                jTextAreaCCFocusGained(evt);
            }
        });
        jTextAreaCC.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                jTextAreaCCKeyPressed(evt);
            }
            public void keyReleased(java.awt.event.KeyEvent evt) {
                jTextAreaCCKeyReleased(evt);
            }
        });

        javax.swing.GroupLayout jPanelCCLayout = new javax.swing.GroupLayout(jPanelCC);
        jPanelCC.setLayout(jPanelCCLayout);
        jPanelCCLayout.setHorizontalGroup(
            jPanelCCLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jTextAreaCC)
        );
        jPanelCCLayout.setVerticalGroup(
            jPanelCCLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jTextAreaCC, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
        );

        jScrollPaneCC.setViewportView(jPanelCC);

        jScrollPaneBCC.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        jScrollPaneBCC.setHorizontalScrollBar(null);
        jScrollPaneBCC.setMinimumSize(new java.awt.Dimension(24, 21));
        jScrollPaneBCC.setPreferredSize(new java.awt.Dimension(678, 21));

        jTextAreaBCC.setColumns(20);
        jTextAreaBCC.setLineWrap(true);
        jTextAreaBCC.setWrapStyleWord(true);
        jTextAreaBCC.addComponentListener(new java.awt.event.ComponentAdapter() {
            public void componentResized(java.awt.event.ComponentEvent evt) {
                jTextAreaBCCComponentResized(evt);
            }
        });
        jTextAreaBCC.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusGained(java.awt.event.FocusEvent evt) {
                jTextAreaBCCFocusGained(evt);
            }
        });
        jTextAreaBCC.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                jTextAreaBCCKeyPressed(evt);
            }
            public void keyReleased(java.awt.event.KeyEvent evt) {
                jTextAreaBCCKeyReleased(evt);
            }
        });

        javax.swing.GroupLayout jPanelBCCLayout = new javax.swing.GroupLayout(jPanelBCC);
        jPanelBCC.setLayout(jPanelBCCLayout);
        jPanelBCCLayout.setHorizontalGroup(
            jPanelBCCLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jTextAreaBCC)
        );
        jPanelBCCLayout.setVerticalGroup(
            jPanelBCCLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jTextAreaBCC, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
        );

        jScrollPaneBCC.setViewportView(jPanelBCC);

        javax.swing.GroupLayout jPanelMailHeaderLayout = new javax.swing.GroupLayout(jPanelMailHeader);
        jPanelMailHeader.setLayout(jPanelMailHeaderLayout);
        jPanelMailHeaderLayout.setHorizontalGroup(
            jPanelMailHeaderLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelMailHeaderLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanelMailHeaderLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(jPanelMailHeaderLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                        .addGroup(jPanelMailHeaderLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jLabelSubject, javax.swing.GroupLayout.PREFERRED_SIZE, 86, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(jLabelFromInfo, javax.swing.GroupLayout.PREFERRED_SIZE, 86, javax.swing.GroupLayout.PREFERRED_SIZE))
                        .addComponent(jButtonBCC, javax.swing.GroupLayout.PREFERRED_SIZE, 85, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addComponent(jButtonCC, javax.swing.GroupLayout.PREFERRED_SIZE, 85, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jButtonTo, javax.swing.GroupLayout.PREFERRED_SIZE, 85, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanelMailHeaderLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jTextFieldSubject, javax.swing.GroupLayout.DEFAULT_SIZE, 728, Short.MAX_VALUE)
                    .addComponent(jScrollPaneBCC, 0, 0, Short.MAX_VALUE)
                    .addComponent(jScrollPaneCC, 0, 0, Short.MAX_VALUE)
                    .addComponent(jScrollPaneTo, 0, 0, Short.MAX_VALUE)
                    .addComponent(jComboBoxFromAddresses, 0, 728, Short.MAX_VALUE))
                .addContainerGap())
        );
        jPanelMailHeaderLayout.setVerticalGroup(
            jPanelMailHeaderLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelMailHeaderLayout.createSequentialGroup()
                .addGap(18, 18, 18)
                .addGroup(jPanelMailHeaderLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jComboBoxFromAddresses, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelFromInfo))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanelMailHeaderLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.CENTER)
                    .addComponent(jScrollPaneTo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jButtonTo))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanelMailHeaderLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.CENTER)
                    .addComponent(jScrollPaneCC, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jButtonCC))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanelMailHeaderLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.CENTER)
                    .addComponent(jScrollPaneBCC, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jButtonBCC))
                .addGap(11, 11, 11)
                .addGroup(jPanelMailHeaderLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelSubject)
                    .addComponent(jTextFieldSubject, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(45, 45, 45))
        );

        jPanelMail.add(jPanelMailHeader, java.awt.BorderLayout.PAGE_START);

        jPanelMailBody.setLayout(new java.awt.BorderLayout());

        jPanelFormat.setPreferredSize(new java.awt.Dimension(644, 30));
        jPanelFormat.setLayout(new java.awt.BorderLayout());

        jToolBarFormat.setFloatable(false);
        jToolBarFormat.setRollover(true);

        jComboBoxFonts.setMaximumSize(new java.awt.Dimension(170, 22));
        jComboBoxFonts.setMinimumSize(new java.awt.Dimension(170, 22));
        jToolBarFormat.add(jComboBoxFonts);
        jToolBarFormat.add(filler1);

        jComboBoxFontSize.setMaximumSize(new java.awt.Dimension(50, 22));
        jToolBarFormat.add(jComboBoxFontSize);
        jToolBarFormat.add(filler2);

        jToggleButtonBold.setFont(new java.awt.Font("Times New Roman", 1, 14));
        jToggleButtonBold.setText("F");
        jToggleButtonBold.setFocusable(false);
        jToggleButtonBold.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jToggleButtonBold.setMaximumSize(new java.awt.Dimension(28, 28));
        jToggleButtonBold.setMinimumSize(new java.awt.Dimension(25, 25));
        jToggleButtonBold.setPreferredSize(new java.awt.Dimension(28, 28));
        jToggleButtonBold.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jToggleButtonBold.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jToggleButtonBoldActionPerformed(evt);
            }
        });
        jToolBarFormat.add(jToggleButtonBold);

        jToggleButtonItalic.setFont(new java.awt.Font("Times New Roman", 3, 14));
        jToggleButtonItalic.setText("K");
        jToggleButtonItalic.setFocusable(false);
        jToggleButtonItalic.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jToggleButtonItalic.setMaximumSize(new java.awt.Dimension(28, 28));
        jToggleButtonItalic.setMinimumSize(new java.awt.Dimension(25, 25));
        jToggleButtonItalic.setPreferredSize(new java.awt.Dimension(28, 28));
        jToggleButtonItalic.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jToggleButtonItalic.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jToggleButtonItalicActionPerformed(evt);
            }
        });
        jToolBarFormat.add(jToggleButtonItalic);

        jToggleButtonUnderline.setFont(new java.awt.Font("Times New Roman", 1, 14));
        jToggleButtonUnderline.setIcon(new javax.swing.ImageIcon(getClass().getResource("/webserviceclient/resources/fbmsUnderlined.png"))); // NOI18N
        jToggleButtonUnderline.setText("U");
        jToggleButtonUnderline.setFocusable(false);
        jToggleButtonUnderline.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jToggleButtonUnderline.setIconTextGap(0);
        jToggleButtonUnderline.setMaximumSize(new java.awt.Dimension(28, 28));
        jToggleButtonUnderline.setMinimumSize(new java.awt.Dimension(25, 25));
        jToggleButtonUnderline.setPreferredSize(new java.awt.Dimension(28, 28));
        jToggleButtonUnderline.setVerticalTextPosition(javax.swing.SwingConstants.TOP);
        jToggleButtonUnderline.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jToggleButtonUnderlineActionPerformed(evt);
            }
        });
        jToolBarFormat.add(jToggleButtonUnderline);
        jToolBarFormat.add(jSeparator13);

        jLabelForegroundColor.setFont(new java.awt.Font("Georgia", 2, 18));
        jLabelForegroundColor.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabelForegroundColor.setText("A");
        jLabelForegroundColor.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.RAISED));
        jLabelForegroundColor.setComponentPopupMenu(jPopupMenuForegroundColors);
        jLabelForegroundColor.setMaximumSize(new java.awt.Dimension(22, 22));
        jLabelForegroundColor.setMinimumSize(new java.awt.Dimension(22, 22));
        jLabelForegroundColor.setPreferredSize(new java.awt.Dimension(22, 22));
        jToolBarFormat.add(jLabelForegroundColor);
        jToolBarFormat.add(filler4);

        jLabelBackgroundColor.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.LOWERED));
        jLabelBackgroundColor.setComponentPopupMenu(jPopupMenuBackgroundColors);
        jLabelBackgroundColor.setMaximumSize(new java.awt.Dimension(22, 22));
        jLabelBackgroundColor.setMinimumSize(new java.awt.Dimension(22, 22));
        jLabelBackgroundColor.setOpaque(true);
        jLabelBackgroundColor.setPreferredSize(new java.awt.Dimension(22, 22));
        jToolBarFormat.add(jLabelBackgroundColor);
        jToolBarFormat.add(jSeparator7);

        buttonGroupAlignment.add(jToggleButtonAlignLeft);
        jToggleButtonAlignLeft.setFont(new java.awt.Font("Times New Roman", 1, 14));
        jToggleButtonAlignLeft.setIcon(new javax.swing.ImageIcon(getClass().getResource("/webserviceclient/resources/fbmsAlignLeft.png"))); // NOI18N
        jToggleButtonAlignLeft.setFocusable(false);
        jToggleButtonAlignLeft.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jToggleButtonAlignLeft.setMaximumSize(new java.awt.Dimension(28, 28));
        jToggleButtonAlignLeft.setMinimumSize(new java.awt.Dimension(25, 25));
        jToggleButtonAlignLeft.setPreferredSize(new java.awt.Dimension(28, 28));
        jToggleButtonAlignLeft.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jToggleButtonAlignLeft.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jToggleButtonAlignLeftActionPerformed(evt);
            }
        });
        jToolBarFormat.add(jToggleButtonAlignLeft);

        buttonGroupAlignment.add(jToggleButtonAlignCenter);
        jToggleButtonAlignCenter.setFont(new java.awt.Font("Times New Roman", 1, 14));
        jToggleButtonAlignCenter.setIcon(new javax.swing.ImageIcon(getClass().getResource("/webserviceclient/resources/fbmsAlignCenter.png"))); // NOI18N
        jToggleButtonAlignCenter.setFocusable(false);
        jToggleButtonAlignCenter.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jToggleButtonAlignCenter.setMaximumSize(new java.awt.Dimension(28, 28));
        jToggleButtonAlignCenter.setMinimumSize(new java.awt.Dimension(25, 25));
        jToggleButtonAlignCenter.setPreferredSize(new java.awt.Dimension(28, 28));
        jToggleButtonAlignCenter.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jToggleButtonAlignCenter.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jToggleButtonAlignCenterActionPerformed(evt);
            }
        });
        jToolBarFormat.add(jToggleButtonAlignCenter);

        buttonGroupAlignment.add(jToggleButtonAlignRight);
        jToggleButtonAlignRight.setFont(new java.awt.Font("Times New Roman", 1, 14));
        jToggleButtonAlignRight.setIcon(new javax.swing.ImageIcon(getClass().getResource("/webserviceclient/resources/fbmsAlignRight.png"))); // NOI18N
        jToggleButtonAlignRight.setFocusable(false);
        jToggleButtonAlignRight.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jToggleButtonAlignRight.setMaximumSize(new java.awt.Dimension(28, 28));
        jToggleButtonAlignRight.setMinimumSize(new java.awt.Dimension(25, 25));
        jToggleButtonAlignRight.setPreferredSize(new java.awt.Dimension(28, 28));
        jToggleButtonAlignRight.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jToggleButtonAlignRight.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jToggleButtonAlignRightActionPerformed(evt);
            }
        });
        jToolBarFormat.add(jToggleButtonAlignRight);

        buttonGroupAlignment.add(jToggleButtonAlignJustified);
        jToggleButtonAlignJustified.setIcon(new javax.swing.ImageIcon(getClass().getResource("/webserviceclient/resources/fbmsAlignJustified.png"))); // NOI18N
        jToggleButtonAlignJustified.setFocusable(false);
        jToggleButtonAlignJustified.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jToggleButtonAlignJustified.setMaximumSize(new java.awt.Dimension(28, 28));
        jToggleButtonAlignJustified.setPreferredSize(new java.awt.Dimension(28, 28));
        jToggleButtonAlignJustified.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jToggleButtonAlignJustified.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jToggleButtonAlignJustifiedActionPerformed(evt);
            }
        });
        jToolBarFormat.add(jToggleButtonAlignJustified);
        jToolBarFormat.add(jSeparator8);

        jButtonInsertOL.setIcon(new javax.swing.ImageIcon(getClass().getResource("/webserviceclient/resources/fbmsEnumerate.png"))); // NOI18N
        jButtonInsertOL.setComponentPopupMenu(jPopupMenuOL);
        jButtonInsertOL.setFocusable(false);
        jButtonInsertOL.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jButtonInsertOL.setMaximumSize(new java.awt.Dimension(28, 28));
        jButtonInsertOL.setMinimumSize(new java.awt.Dimension(25, 25));
        jButtonInsertOL.setPreferredSize(new java.awt.Dimension(28, 28));
        jButtonInsertOL.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jButtonInsertOL.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonInsertOLActionPerformed(evt);
            }
        });
        jToolBarFormat.add(jButtonInsertOL);

        jButtonInsertUL.setIcon(new javax.swing.ImageIcon(getClass().getResource("/webserviceclient/resources/fbmsItemize.png"))); // NOI18N
        jButtonInsertUL.setComponentPopupMenu(jPopupMenuUL);
        jButtonInsertUL.setFocusable(false);
        jButtonInsertUL.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jButtonInsertUL.setMaximumSize(new java.awt.Dimension(28, 28));
        jButtonInsertUL.setMinimumSize(new java.awt.Dimension(25, 25));
        jButtonInsertUL.setPreferredSize(new java.awt.Dimension(28, 28));
        jButtonInsertUL.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jButtonInsertUL.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonInsertULActionPerformed(evt);
            }
        });
        jToolBarFormat.add(jButtonInsertUL);

        jButtonIncreaseLeftIndent.setIcon(new javax.swing.ImageIcon(getClass().getResource("/webserviceclient/resources/fbmsIncreaseLeftIndent.png"))); // NOI18N
        jButtonIncreaseLeftIndent.setFocusable(false);
        jButtonIncreaseLeftIndent.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jButtonIncreaseLeftIndent.setMaximumSize(new java.awt.Dimension(28, 28));
        jButtonIncreaseLeftIndent.setMinimumSize(new java.awt.Dimension(25, 25));
        jButtonIncreaseLeftIndent.setPreferredSize(new java.awt.Dimension(28, 28));
        jButtonIncreaseLeftIndent.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jButtonIncreaseLeftIndent.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonIncreaseLeftIndentActionPerformed(evt);
            }
        });
        jToolBarFormat.add(jButtonIncreaseLeftIndent);

        jButtonDecreaseLeftIndent.setIcon(new javax.swing.ImageIcon(getClass().getResource("/webserviceclient/resources/fbmsDecreaseLeftIndent.png"))); // NOI18N
        jButtonDecreaseLeftIndent.setFocusable(false);
        jButtonDecreaseLeftIndent.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jButtonDecreaseLeftIndent.setMaximumSize(new java.awt.Dimension(28, 28));
        jButtonDecreaseLeftIndent.setMinimumSize(new java.awt.Dimension(25, 25));
        jButtonDecreaseLeftIndent.setPreferredSize(new java.awt.Dimension(28, 28));
        jButtonDecreaseLeftIndent.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jButtonDecreaseLeftIndent.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonDecreaseLeftIndentActionPerformed(evt);
            }
        });
        jToolBarFormat.add(jButtonDecreaseLeftIndent);
        jToolBarFormat.add(jSeparator9);

        jToggleButtonSubscript.setFont(new java.awt.Font("Times New Roman", 1, 14));
        jToggleButtonSubscript.setIcon(new javax.swing.ImageIcon(getClass().getResource("/webserviceclient/resources/fbmsSubscript.png"))); // NOI18N
        jToggleButtonSubscript.setFocusable(false);
        jToggleButtonSubscript.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jToggleButtonSubscript.setMaximumSize(new java.awt.Dimension(28, 28));
        jToggleButtonSubscript.setMinimumSize(new java.awt.Dimension(25, 25));
        jToggleButtonSubscript.setPreferredSize(new java.awt.Dimension(28, 28));
        jToggleButtonSubscript.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jToggleButtonSubscript.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jToggleButtonSubscriptActionPerformed(evt);
            }
        });
        jToolBarFormat.add(jToggleButtonSubscript);

        jToggleButtonSuperscript.setFont(new java.awt.Font("Times New Roman", 1, 14));
        jToggleButtonSuperscript.setIcon(new javax.swing.ImageIcon(getClass().getResource("/webserviceclient/resources/fbmsSuperscript.png"))); // NOI18N
        jToggleButtonSuperscript.setFocusable(false);
        jToggleButtonSuperscript.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jToggleButtonSuperscript.setMaximumSize(new java.awt.Dimension(28, 28));
        jToggleButtonSuperscript.setMinimumSize(new java.awt.Dimension(25, 25));
        jToggleButtonSuperscript.setPreferredSize(new java.awt.Dimension(28, 28));
        jToggleButtonSuperscript.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jToggleButtonSuperscript.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jToggleButtonSuperscriptActionPerformed(evt);
            }
        });
        jToolBarFormat.add(jToggleButtonSuperscript);

        jToggleButtonStrikeThrough.setFont(new java.awt.Font("Times New Roman", 1, 14));
        jToggleButtonStrikeThrough.setIcon(new javax.swing.ImageIcon(getClass().getResource("/webserviceclient/resources/fbmsStrikeThrough.png"))); // NOI18N
        jToggleButtonStrikeThrough.setFocusable(false);
        jToggleButtonStrikeThrough.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jToggleButtonStrikeThrough.setMaximumSize(new java.awt.Dimension(28, 28));
        jToggleButtonStrikeThrough.setMinimumSize(new java.awt.Dimension(25, 25));
        jToggleButtonStrikeThrough.setPreferredSize(new java.awt.Dimension(28, 28));
        jToggleButtonStrikeThrough.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jToggleButtonStrikeThrough.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jToggleButtonStrikeThroughActionPerformed(evt);
            }
        });
        jToolBarFormat.add(jToggleButtonStrikeThrough);
        jToolBarFormat.add(jSeparator10);

        jButtonInsertHRule.setIcon(new javax.swing.ImageIcon(getClass().getResource("/webserviceclient/resources/fbmsHRule.png"))); // NOI18N
        jButtonInsertHRule.setFocusable(false);
        jButtonInsertHRule.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jButtonInsertHRule.setMaximumSize(new java.awt.Dimension(28, 28));
        jButtonInsertHRule.setMinimumSize(new java.awt.Dimension(25, 25));
        jButtonInsertHRule.setPreferredSize(new java.awt.Dimension(28, 28));
        jButtonInsertHRule.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jButtonInsertHRule.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonInsertHRuleActionPerformed(evt);
            }
        });
        jToolBarFormat.add(jButtonInsertHRule);

        jButtonInsertHyperlink.setIcon(new javax.swing.ImageIcon(getClass().getResource("/webserviceclient/resources/fbmsInsertHyperlink.png"))); // NOI18N
        // Enabled only while text is selected.
        jButtonInsertHyperlink.setEnabled(false);
        jButtonInsertHyperlink.setFocusable(false);
        jButtonInsertHyperlink.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jButtonInsertHyperlink.setMaximumSize(new java.awt.Dimension(28, 28));
        jButtonInsertHyperlink.setMinimumSize(new java.awt.Dimension(25, 25));
        jButtonInsertHyperlink.setPreferredSize(new java.awt.Dimension(28, 28));
        jButtonInsertHyperlink.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jButtonInsertHyperlink.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonInsertHyperlinkActionPerformed(evt);
            }
        });
        jToolBarFormat.add(jButtonInsertHyperlink);

        jButtonInsertImage.setIcon(new javax.swing.ImageIcon(getClass().getResource("/webserviceclient/resources/fbmsInsertImage.png"))); // NOI18N
        jButtonInsertImage.setFocusable(false);
        jButtonInsertImage.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jButtonInsertImage.setMaximumSize(new java.awt.Dimension(28, 28));
        jButtonInsertImage.setMinimumSize(new java.awt.Dimension(25, 25));
        jButtonInsertImage.setPreferredSize(new java.awt.Dimension(28, 28));
        jButtonInsertImage.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jButtonInsertImage.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonInsertImageActionPerformed(evt);
            }
        });
        jToolBarFormat.add(jButtonInsertImage);

        jPanelFormat.add(jToolBarFormat, java.awt.BorderLayout.CENTER);

        jPanelMailBody.add(jPanelFormat, java.awt.BorderLayout.PAGE_START);

        jTextPaneEditor.setComponentPopupMenu(jPopupMenuEditor);
        jTextPaneEditor.setDragEnabled(true);
        jTextPaneEditor.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseReleased(java.awt.event.MouseEvent evt) {
                jTextPaneEditorMouseReleased(evt);
            }
        });
        jTextPaneEditor.addCaretListener(new javax.swing.event.CaretListener() {
            public void caretUpdate(javax.swing.event.CaretEvent evt) {
                jTextPaneEditorCaretUpdate(evt);
            }
        });
        jTextPaneEditor.addHyperlinkListener(new javax.swing.event.HyperlinkListener() {
            public void hyperlinkUpdate(javax.swing.event.HyperlinkEvent evt) {
                jTextPaneEditorHyperlinkUpdate(evt);
            }
        });
        jTextPaneEditor.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusGained(java.awt.event.FocusEvent evt) {
                jTextPaneEditorFocusGained(evt);
            }
        });
        jTextPaneEditor.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                jTextPaneEditorKeyPressed(evt);
            }
            public void keyReleased(java.awt.event.KeyEvent evt) {
                jTextPaneEditorKeyReleased(evt);
            }
            public void keyTyped(java.awt.event.KeyEvent evt) {
                jTextPaneEditorKeyTyped(evt);
            }
        });
        jScrollPaneEditor.setViewportView(jTextPaneEditor);

        jPanelMailBody.add(jScrollPaneEditor, java.awt.BorderLayout.CENTER);

        jPanelSpellChecker.setPreferredSize(new java.awt.Dimension(836, 0));

        jPanelSuggestions.setPreferredSize(new java.awt.Dimension(409, 100));
        jPanelSuggestions.setLayout(new java.awt.BorderLayout());

        jLabelDictionary.setText("W\u00F6rterbuch: de_DE");
        jLabelDictionary.setPreferredSize(new java.awt.Dimension(34, 20));
        jPanelSuggestions.add(jLabelDictionary, java.awt.BorderLayout.PAGE_START);

        jScrollPaneSpellCheckerSuggestions.setPreferredSize(new java.awt.Dimension(260, 50));

        jScrollPaneSpellCheckerSuggestions.setViewportView(jListSpellCheckerSuggestions);

        jPanelSuggestions.add(jScrollPaneSpellCheckerSuggestions, java.awt.BorderLayout.CENTER);

        jButtonNextWord.setText(">");
        jButtonNextWord.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonNextWordActionPerformed(evt);
            }
        });

        jButtonCorrect.setText("Korrigieren");
        jButtonCorrect.setEnabled(false);
        jButtonCorrect.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonCorrectActionPerformed(evt);
            }
        });

        jButtonPreviousWord.setText("<");
        jButtonPreviousWord.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonPreviousWordActionPerformed(evt);
            }
        });

        jButtonCloseSpellChecker.setText("Schlie\u00DFen");
        jButtonCloseSpellChecker.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonCloseSpellCheckerActionPerformed(evt);
            }
        });

        jButtonIgnore.setText("Ignorieren");
        jButtonIgnore.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonIgnoreActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout jPanelSpellCheckerLayout = new javax.swing.GroupLayout(jPanelSpellChecker);
        jPanelSpellChecker.setLayout(jPanelSpellCheckerLayout);
        jPanelSpellCheckerLayout.setHorizontalGroup(
            jPanelSpellCheckerLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelSpellCheckerLayout.createSequentialGroup()
                .addComponent(jPanelSuggestions, javax.swing.GroupLayout.PREFERRED_SIZE, 407, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addGroup(jPanelSpellCheckerLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                    .addComponent(jButtonPreviousWord, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jButtonIgnore, javax.swing.GroupLayout.PREFERRED_SIZE, 125, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addGroup(jPanelSpellCheckerLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                    .addComponent(jButtonNextWord, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jButtonCorrect, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.PREFERRED_SIZE, 125, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 58, Short.MAX_VALUE)
                .addComponent(jButtonCloseSpellChecker)
                .addContainerGap())
        );
        jPanelSpellCheckerLayout.setVerticalGroup(
            jPanelSpellCheckerLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelSpellCheckerLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanelSpellCheckerLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonIgnore)
                    .addComponent(jButtonCorrect))
                .addGap(18, 18, 18)
                .addGroup(jPanelSpellCheckerLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonPreviousWord)
                    .addComponent(jButtonCloseSpellChecker)
                    .addComponent(jButtonNextWord))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            .addComponent(jPanelSuggestions, javax.swing.GroupLayout.DEFAULT_SIZE, 86, Short.MAX_VALUE)
        );

        jPanelMailBody.add(jPanelSpellChecker, java.awt.BorderLayout.PAGE_END);

        jPanelMail.add(jPanelMailBody, java.awt.BorderLayout.CENTER);

        jScrollPaneAttachments.setPreferredSize(new java.awt.Dimension(260, 0));

        jListAttachments.setComponentPopupMenu(jPopupMenuAttachments);
        jListAttachments.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                jListAttachmentsMouseClicked(evt);
            }
        });
        jListAttachments.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                jListAttachmentsKeyPressed(evt);
            }
        });
        jScrollPaneAttachments.setViewportView(jListAttachments);

        jPanelMail.add(jScrollPaneAttachments, java.awt.BorderLayout.PAGE_END);

        getContentPane().add(jPanelMail, java.awt.BorderLayout.CENTER);

        jMenuFile.setText("Datei");

        jMenuItemOpenMailFile.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_O, java.awt.event.InputEvent.CTRL_MASK));
        jMenuItemOpenMailFile.setText("Maildatei \u00F6ffnen");
        jMenuItemOpenMailFile.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemOpenMailFileActionPerformed(evt);
            }
        });
        jMenuFile.add(jMenuItemOpenMailFile);

        jMenuItemSave.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_S, java.awt.event.InputEvent.CTRL_MASK));
        jMenuItemSave.setText("Speichern");
        jMenuItemSave.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemSaveActionPerformed(evt);
            }
        });
        jMenuFile.add(jMenuItemSave);

        jMenuItemSaveAs.setText("Speichern unter...");
        jMenuItemSaveAs.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemSaveAsActionPerformed(evt);
            }
        });
        jMenuFile.add(jMenuItemSaveAs);

        jMenuItemSaveInDraftsFolder.setText("Im Ordner \"Entw\u00FCrfe\" speichern");
        jMenuItemSaveInDraftsFolder.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemSaveInDraftsFolderActionPerformed(evt);
            }
        });
        jMenuFile.add(jMenuItemSaveInDraftsFolder);
        jMenuFile.add(jSeparator3);

        jMenuItemClose.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_W, java.awt.event.InputEvent.CTRL_MASK));
        jMenuItemClose.setText("Schlie\u00DFen");
        jMenuItemClose.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemCloseActionPerformed(evt);
            }
        });
        jMenuFile.add(jMenuItemClose);

        jMenuBar.add(jMenuFile);

        jMenuOptions.setText("Optionen");

        jMenuFormat.setText("Format");

        buttonGroupFormat.add(jRadioButtonMenuItemPlain);
        jRadioButtonMenuItemPlain.setSelected(true);
        jRadioButtonMenuItemPlain.setText("Unformatiert");
        jRadioButtonMenuItemPlain.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMenuItemPlainActionPerformed(evt);
            }
        });
        jMenuFormat.add(jRadioButtonMenuItemPlain);

        buttonGroupFormat.add(jRadioButtonMenuItemHTML);
        jRadioButtonMenuItemHTML.setText("Formatiert (HTML)");
        jRadioButtonMenuItemHTML.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMenuItemHTMLActionPerformed(evt);
            }
        });
        jMenuFormat.add(jRadioButtonMenuItemHTML);

        jMenuOptions.add(jMenuFormat);

        jCheckBoxMenuItemBCCField.setText("BCC-Feld");
        jCheckBoxMenuItemBCCField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jCheckBoxMenuItemBCCFieldActionPerformed(evt);
            }
        });
        jMenuOptions.add(jCheckBoxMenuItemBCCField);
        jMenuOptions.add(jSeparator12);

        jMenuDictionaries.setText("W\u00F6rterb\u00FCcher");
        jMenuOptions.add(jMenuDictionaries);

        jMenuBar.add(jMenuOptions);

        setJMenuBar(jMenuBar);

        pack();
    }

    /**
     * One address form per mail form, reused with its lists cleared.
     */
    private static void showAddAddressesMask(CreateMailForm cmf) {
        if (cmf.addAddressesForm == null) {
            cmf.addAddressesForm = AddAddressesForm.construct(cmf.currentSession, cmf);
        } else {
            AddAddressesForm.clearLists(cmf.addAddressesForm);
        }
        if (cmf.addAddressesForm.isVisible()) {
            cmf.addAddressesForm.toFront();
        } else {
            cmf.addAddressesForm.setVisible(true);
        }
    }

    private void jButtonToActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonToActionPerformed
        showAddAddressesMask(this);
    }//GEN-LAST:event_jButtonToActionPerformed

    private void jButtonCCActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonCCActionPerformed
        showAddAddressesMask(this);
    }//GEN-LAST:event_jButtonCCActionPerformed

    private void jToggleButtonItalicActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jToggleButtonItalicActionPerformed
        changeItalic(this);
    }//GEN-LAST:event_jToggleButtonItalicActionPerformed

    /**
     * Replaces the editor's document, keeping only unformatted HTML with links, e.g. when
     * switching between plain and HTML. Undo and redo start empty for the new document.
     */
    private static void setNewDocument(CreateMailForm cmf) {
        try {
            String unformatedHTMLWithLinks;
            unformatedHTMLWithLinks = GeneralHelper.getUnformatedHTMLWithLinks(cmf.jTextPaneEditor.getText(), cmf.sb);
            cmf.jTextPaneEditor.setEditorKit(new FBMSStyledEditorKit(null));
            HTMLDocument hDoc = (HTMLDocument) cmf.jTextPaneEditor.getDocument();
            hDoc.getStyleSheet().addRule("W3C_LENGTH_UNITS_ENABLE");
            hDoc.getStyleSheet().addRule("BASE_SIZE 18");
            hDoc.getStyleSheet().addRule("body {font-size: 12pt; font-family: serif;}");
            cmf.jTextPaneEditor.setText(unformatedHTMLWithLinks);
            cmf.jButtonUndo.setEnabled(false);
            cmf.jButtonRedo.setEnabled(false);
            cmf.undoManager.discardAllEdits();
            // While compoundEdit is set, changes go into it; otherwise each change is an undo step
            // of its own. This is registered again for every new document the editor kit creates.
            cmf.jTextPaneEditor.getDocument().addUndoableEditListener(new UndoableEditListener() {
                @Override
                public void undoableEditHappened(UndoableEditEvent e) {
                    if (cmf.compoundEdit != null) {
                        cmf.compoundEdit.addEdit(e.getEdit());
                        return;
                    }
                    cmf.undoManager.addEdit(e.getEdit());
                    cmf.jButtonUndo.setEnabled(cmf.undoManager.canUndo());
                    cmf.jButtonRedo.setEnabled(cmf.undoManager.canRedo());
                }
            });
        } catch (Throwable ignored) {
        }
    }

    private static void toggleContentType(CreateMailForm cmf) {
        setNewDocument(cmf);
        if (cmf.jRadioButtonMenuItemHTML.isSelected()) {
            showHideFormatToolbar(true, cmf);
        } else {
            showHideFormatToolbar(false, cmf);
        }
    }

    /**
     * Height 30 shows the format toolbar and 0 hides it; the width is kept.
     */
    private static void showHideFormatToolbar(boolean show, CreateMailForm cmf) {
        Dimension dim;

        if (show) {
            dim = new Dimension(cmf.jPanelFormat.getWidth(), 30);
        } else {
            dim = new Dimension(cmf.jPanelFormat.getWidth(), 0);
        }

        cmf.jPanelFormat.setPreferredSize(dim);
        cmf.jPanelFormat.setSize(dim);
        cmf.pack();
    }

    /**
     * Keeps the frame's current size and extended state, e.g. maximised. With the preferred size
     * set to the current size, super.pack() lays out the children again without resizing the
     * window.
     */
    private static void pack(CreateMailForm cmf) {
        int extendedStat = cmf.getExtendedState();
        Dimension dim = cmf.getSize();
        cmf.setPreferredSize(dim);
        cmf.superPack();
        cmf.setPreferredSize(dim);
        cmf.setSize(dim);
        cmf.setExtendedState(extendedStat);
    }

    /**
     * Gives the static pack(CreateMailForm) access to JFrame.pack(), bypassing the override.
     */
    public void superPack() {
        super.pack();
    }

    @Override
    public void pack() {
        pack(this);
    }

    private static void undo(CreateMailForm cmf) {

        cmf.undoManager.undo();
        cmf.jButtonUndo.setEnabled(cmf.undoManager.canUndo());
        cmf.jButtonRedo.setEnabled(cmf.undoManager.canRedo());
        checkCanCutOrCopyOrInsertHyperlink(cmf);
    }

    private void jButtonUndoActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonUndoActionPerformed
        undo(this);
    }//GEN-LAST:event_jButtonUndoActionPerformed

    private static void redo(CreateMailForm cmf) {
        cmf.undoManager.redo();
        cmf.jButtonUndo.setEnabled(cmf.undoManager.canUndo());
        cmf.jButtonRedo.setEnabled(cmf.undoManager.canRedo());
        checkCanCutOrCopyOrInsertHyperlink(cmf);
    }

    private void jButtonRedoActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonRedoActionPerformed
        redo(this);
    }//GEN-LAST:event_jButtonRedoActionPerformed

    private void jButtonCutActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonCutActionPerformed
        cutOrCopy(true, this);
        try {
            jButtonPaste.setEnabled(Toolkit.getDefaultToolkit().getSystemClipboard().isDataFlavorAvailable(DataFlavor.stringFlavor));
        } catch (Throwable ignored) {
        }
    }//GEN-LAST:event_jButtonCutActionPerformed

    private void jButtonCopyActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonCopyActionPerformed
        cutOrCopy(false, this);
        try {
            jButtonPaste.setEnabled(Toolkit.getDefaultToolkit().getSystemClipboard().isDataFlavorAvailable(DataFlavor.stringFlavor));
        } catch (Throwable ignored) {
        }
    }//GEN-LAST:event_jButtonCopyActionPerformed

    private void jButtonPasteActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonPasteActionPerformed
        paste(this);
    }//GEN-LAST:event_jButtonPasteActionPerformed

    /**
     * Shows or hides the BCC row as the menu item says. The first pack() lays out the header so
     * the subject field's position is known. The header is then sized to end 15 px below that
     * field and packed again.
     */
    private static void toggleBCCField(CreateMailForm cmf) {
        if (cmf.jCheckBoxMenuItemBCCField.isSelected()) {
            cmf.jButtonBCC.setVisible(true);
            cmf.jScrollPaneBCC.setVisible(true);
        } else {
            cmf.jButtonBCC.setVisible(false);
            cmf.jScrollPaneBCC.setVisible(false);
        }
        cmf.pack();
        Dimension dimMailHeader = new Dimension(cmf.jPanelMailHeader.getWidth(), cmf.jTextFieldSubject.getY() + cmf.jTextFieldSubject.getHeight() + 15);
        cmf.jPanelMailHeader.setPreferredSize(dimMailHeader);
        cmf.jPanelMailHeader.setMinimumSize(dimMailHeader);
        cmf.jPanelMailHeader.setSize(dimMailHeader);
        cmf.pack();
    }

    private void jToggleButtonBoldActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jToggleButtonBoldActionPerformed
        changeBold(this);
    }//GEN-LAST:event_jToggleButtonBoldActionPerformed

    private void jToggleButtonUnderlineActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jToggleButtonUnderlineActionPerformed
        changeUnderline(this);
    }//GEN-LAST:event_jToggleButtonUnderlineActionPerformed

    private void jRadioButtonMenuItemFGYellowActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jRadioButtonMenuItemFGYellowActionPerformed
        setForegroundColor(Color.YELLOW, this);
    }//GEN-LAST:event_jRadioButtonMenuItemFGYellowActionPerformed

    private void jRadioButtonMenuItemFGWhiteActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jRadioButtonMenuItemFGWhiteActionPerformed
        setForegroundColor(Color.WHITE, this);
    }//GEN-LAST:event_jRadioButtonMenuItemFGWhiteActionPerformed

    private void jRadioButtonMenuItemFGRedActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jRadioButtonMenuItemFGRedActionPerformed
        setForegroundColor(Color.RED, this);
    }//GEN-LAST:event_jRadioButtonMenuItemFGRedActionPerformed

    private void jRadioButtonMenuItemFGPinkActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jRadioButtonMenuItemFGPinkActionPerformed
        setForegroundColor(Color.PINK, this);
    }//GEN-LAST:event_jRadioButtonMenuItemFGPinkActionPerformed

    private void jRadioButtonMenuItemFGOrangeActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jRadioButtonMenuItemFGOrangeActionPerformed
        setForegroundColor(Color.ORANGE, this);
    }//GEN-LAST:event_jRadioButtonMenuItemFGOrangeActionPerformed

    private void jRadioButtonMenuItemFGMagentaActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jRadioButtonMenuItemFGMagentaActionPerformed
        setForegroundColor(Color.MAGENTA, this);
    }//GEN-LAST:event_jRadioButtonMenuItemFGMagentaActionPerformed

    private void jRadioButtonMenuItemFGLightGrayActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jRadioButtonMenuItemFGLightGrayActionPerformed
        setForegroundColor(Color.LIGHT_GRAY, this);
    }//GEN-LAST:event_jRadioButtonMenuItemFGLightGrayActionPerformed

    private void jRadioButtonMenuItemFGGreenActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jRadioButtonMenuItemFGGreenActionPerformed
        setForegroundColor(Color.GREEN, this);
    }//GEN-LAST:event_jRadioButtonMenuItemFGGreenActionPerformed

    private void jRadioButtonMenuItemFGGrayActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jRadioButtonMenuItemFGGrayActionPerformed
        setForegroundColor(Color.GRAY, this);
    }//GEN-LAST:event_jRadioButtonMenuItemFGGrayActionPerformed

    private void jRadioButtonMenuItemFGDarkGrayActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jRadioButtonMenuItemFGDarkGrayActionPerformed
        setForegroundColor(Color.DARK_GRAY, this);
    }//GEN-LAST:event_jRadioButtonMenuItemFGDarkGrayActionPerformed

    private void jRadioButtonMenuItemFGCyanActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jRadioButtonMenuItemFGCyanActionPerformed
        setForegroundColor(Color.CYAN, this);
    }//GEN-LAST:event_jRadioButtonMenuItemFGCyanActionPerformed

    private void jRadioButtonMenuItemFGBlueActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jRadioButtonMenuItemFGBlueActionPerformed
        setForegroundColor(Color.BLUE, this);
    }//GEN-LAST:event_jRadioButtonMenuItemFGBlueActionPerformed

    private void jRadioButtonMenuItemFGBlackActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jRadioButtonMenuItemFGBlackActionPerformed
        setForegroundColor(Color.BLACK, this);
    }//GEN-LAST:event_jRadioButtonMenuItemFGBlackActionPerformed

    /**
     * Attaches every file in folder and its subfolders, following shell links to folders. An entry
     * that ShellFolder cannot handle is attached as a plain file.
     */
    private static void attachFiles(File folder, CreateMailForm cmf) {
        ShellFolder shellFolder;
        File[] fileList = folder.listFiles();
        // listFiles() yields null for folders that cannot be read
        if (fileList == null) {
            return;
        }
        for (File file : fileList) {
            try {
                shellFolder = ShellFolder.getShellFolder(file);
                if (shellFolder.isLink()) {
                    shellFolder = shellFolder.getLinkLocation();
                    if (shellFolder.isDirectory()) {
                        attachFiles(shellFolder.getAbsoluteFile(), cmf);
                        continue;
                    } else if (shellFolder.isFile()) {
                        addAttachment(MailPart.construct(file), cmf);
                        continue;
                    }
                } else if (shellFolder.isDirectory()) {
                    attachFiles(shellFolder.getAbsoluteFile(), cmf);
                    continue;
                }
            } catch (Throwable ignored) {
            }
            addAttachment(MailPart.construct(file), cmf);
        }
    }

    /**
     * Only file lists are handled here; other clipboard content is ignored.
     */
    public static void handlePasteFromClipboard(CreateMailForm cmf) {
        try {
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            if (!clipboard.isDataFlavorAvailable(DataFlavor.javaFileListFlavor)) {
                return;
            }
            attachFiles((List) clipboard.getData(DataFlavor.javaFileListFlavor), cmf);
        } catch (Throwable ignored) {
        }
    }

    public static void attachFiles(List<File> filesAndFoldersToAttach, CreateMailForm cmf) {
        for (File file : filesAndFoldersToAttach) {
            if (file.isDirectory()) {
                attachFiles(file, cmf);
                continue;
            }
            addAttachment(MailPart.construct(file), cmf);
        }
    }

    public static void addAttachments(Enumeration<?> attachments, CreateMailForm cmf) {
        while (attachments.hasMoreElements()) {
            addAttachment((MailPart) attachments.nextElement(), cmf);
        }
    }

    /**
     * The list grows by one cell height per attachment up to five, with 12 px more for the first.
     * From the sixth attachment on, it keeps its height and scrolls.
     */
    private static void addAttachment(MailPart attachment, CreateMailForm cmf) {
        DefaultListModel dlm = (DefaultListModel) cmf.jListAttachments.getModel();
        MailPart.assureIconLoaded(attachment);
        dlm.addElement(attachment);
        if (dlm.getSize() > 5) {
            return;
        }
        Dimension dim;
        if (dlm.size() == 1) {
            dim = new Dimension(cmf.jScrollPaneAttachments.getWidth(), cmf.jScrollPaneAttachments.getHeight() + cmf.jListAttachments.getCellBounds(0, 0).height + 12);
        } else {
            dim = new Dimension(cmf.jScrollPaneAttachments.getWidth(), cmf.jScrollPaneAttachments.getHeight() + cmf.jListAttachments.getCellBounds(0, 0).height);
        }
        cmf.jScrollPaneAttachments.setPreferredSize(dim);
        cmf.jScrollPaneAttachments.setSize(dim);
        cmf.pack();
    }

    private void jButtonAddAttachmentActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonAddAttachmentActionPerformed
        AttachFilesForm.construct(currentSession, this).setVisible(true);
    }//GEN-LAST:event_jButtonAddAttachmentActionPerformed

    /**
     * Does nothing without a selection. The list shrinks by one cell only while fewer than five
     * remain, matching addAttachment, and at zero it collapses to height 0.
     */
    private static void removeAttachment(CreateMailForm cmf) {
        if (cmf.jListAttachments.getSelectedIndex() == -1) {
            return;
        }
        DefaultListModel dlm = (DefaultListModel) cmf.jListAttachments.getModel();
        dlm.removeElementAt(cmf.jListAttachments.getSelectedIndex());
        // Five or more remain: the list still shows five rows.
        if (dlm.getSize() >= 5) {
            return;
        }
        Dimension dim;
        if (dlm.isEmpty()) {
            dim = new Dimension(cmf.jScrollPaneAttachments.getWidth(), 0);
        } else {
            dim = new Dimension(cmf.jScrollPaneAttachments.getWidth(), cmf.jScrollPaneAttachments.getHeight() - cmf.jListAttachments.getCellBounds(0, 0).height);
        }
        cmf.jScrollPaneAttachments.setPreferredSize(dim);
        cmf.jScrollPaneAttachments.setSize(dim);
        cmf.pack();
    }

    private void jMenuItemRemoveAttachmentActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemRemoveAttachmentActionPerformed
        removeAttachment(this);
    }//GEN-LAST:event_jMenuItemRemoveAttachmentActionPerformed

    private void jListAttachmentsKeyPressed(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_jListAttachmentsKeyPressed
        if (evt.getKeyCode() == KeyEvent.VK_DELETE) {
            removeAttachment(this);
        }
    }//GEN-LAST:event_jListAttachmentsKeyPressed

    private void jButtonBCCActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonBCCActionPerformed
        showAddAddressesMask(this);
    }//GEN-LAST:event_jButtonBCCActionPerformed

    /**
     * Completes the entry before the caret on Enter. An exact address book match, in lower case,
     * is replaced by the full recipient text. It gets a leading space unless it is the first
     * entry, and a trailing "; " unless a ';' already follows. Otherwise the caret moves past the
     * entry, and after a unique completion a "; " separator is ensured.
     */
    private static void finishMailAddressInput(JTextArea jTextArea, CreateMailForm cmf) {
        cmf.addressSuggestions.setVisible(false);
        // A completion leaves its tail selected with the caret at the start, so the later of caret
        // and selection end marks the end of the entry.
        int startPosition, selectionEnd = Math.max(jTextArea.getSelectionEnd(), jTextArea.getCaretPosition());
        String fullText = jTextArea.getText();
        // lastIndexOf gives -1 for the first entry, so startPosition becomes 0.
        startPosition = fullText.lastIndexOf(';', selectionEnd - 1);
        ++startPosition;
        boolean terminatesWithSemicolon = fullText.length() > selectionEnd && fullText.charAt(selectionEnd) == ';';
        String searchStringToLower = fullText.substring(startPosition, selectionEnd).trim().toLowerCase();
        if (searchStringToLower.isEmpty()) {
            jTextArea.setCaretPosition(selectionEnd);
            return;
        }
        synchronized (cmf.addressBook) {
            HashMap<String, AddressData> allAddressData = AddressBook.getAllAddressData(cmf.addressBook);
            AddressData data;
            String mailAddressToLower;
            Iterator it = allAddressData.keySet().iterator();
            while (it.hasNext()) {
                mailAddressToLower = (String) it.next();
                data = allAddressData.get(mailAddressToLower);
                if (mailAddressToLower.equals(searchStringToLower)) {
                    if (startPosition == 0) {
                        if (terminatesWithSemicolon) {
                            jTextArea.replaceRange(GeneralHelper.assembleRecipient(data, cmf.sb), startPosition, selectionEnd);
                        } else {
                            cmf.sb.setLength(0);
                            GeneralHelper.assembleRecipientAndAppend(data, cmf.sb);
                            cmf.sb.append("; ");
                            jTextArea.replaceRange(cmf.sb.toString(), startPosition, selectionEnd);
                        }
                    } else {
                        if (terminatesWithSemicolon) {
                            cmf.sb.setLength(0);
                            cmf.sb.append(" ");
                            GeneralHelper.assembleRecipientAndAppend(data, cmf.sb);
                            jTextArea.replaceRange(cmf.sb.toString(), startPosition, selectionEnd);
                        } else {
                            cmf.sb.setLength(0);
                            cmf.sb.append(" ");
                            GeneralHelper.assembleRecipientAndAppend(data, cmf.sb);
                            cmf.sb.append("; ");
                            jTextArea.replaceRange(cmf.sb.toString(), startPosition, selectionEnd);
                        }
                    }
                    return;
                }
            }
        }
        // Accept a selected completion by moving the caret to its end.
        if (jTextArea.getSelectionStart() < selectionEnd) {
            jTextArea.setCaretPosition(selectionEnd);
        }
        // After a completion that matched several candidates, the entry is left open for further
        // typing.
        if (!cmf.isUnique) {
            return;
        }
        if (terminatesWithSemicolon) {
            // A ';' follows: move past "; " when more text follows it, else add the missing space.
            if (fullText.length() > selectionEnd + 2) {
                jTextArea.setCaretPosition(selectionEnd + 2);
            } else {
                jTextArea.insert(" ", selectionEnd + 1);
                jTextArea.setCaretPosition(selectionEnd + 2);
            }
        } else {
            jTextArea.insert("; ", jTextArea.getCaretPosition());
        }
    }

    /**
     * Enter completes the entry, Tab moves to CC, and Up or Down moves into an open suggestion
     * list. All three are consumed, so the text area does not insert them.
     */
    private void jTextAreaToKeyPressed(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_jTextAreaToKeyPressed
        int keyCode = evt.getKeyCode();
        if (keyCode == KeyEvent.VK_ENTER) {
            evt.consume();
            finishMailAddressInput(jTextAreaTo, this);
        } else if (keyCode == KeyEvent.VK_TAB) {
            evt.consume();
            addressSuggestions.setVisible(false);
            jTextAreaCC.requestFocusInWindow();
        } else if (addressSuggestions.isVisible() && (keyCode == KeyEvent.VK_DOWN || keyCode == KeyEvent.VK_UP)) {
            evt.consume();
            AddressSuggestions.setFocus(addressSuggestions);
        }
    }//GEN-LAST:event_jTextAreaToKeyPressed

    /**
     * Grows the To field with its content up to three lines, then keeps three lines' height and
     * lets it scroll. The header panel changes by the same amount. Example: a line of 16 px,
     * margins and insets of 4 px, and a text area 52 px high give (52 - 4) / 16 = 3 lines. The
     * scroll pane then gets initialToScrollPaneHeight + 32.
     */
    private void jTextAreaToComponentResized(java.awt.event.ComponentEvent evt) {//GEN-FIRST:event_jTextAreaToComponentResized
        Dimension dim;
        int heightDiff, lineCount = (jTextAreaTo.getHeight() - toTextAreaTopBottomMarginsAndInsets) / initialToTextAreaHeight;
        if (lineCount <= 3) {
            dim = new Dimension(jScrollPaneTo.getWidth(), initialToScrollPaneHeight + initialToTextAreaHeight * (lineCount - 1));
            heightDiff = dim.height - jScrollPaneTo.getHeight();
            jScrollPaneTo.setPreferredSize(dim);
            jScrollPaneTo.setSize(dim);
            CreateMailForm.this.pack();
            dim = new Dimension(jPanelMailHeader.getWidth(), jPanelMailHeader.getHeight() + heightDiff);
            jPanelMailHeader.setPreferredSize(dim);
            jPanelMailHeader.setMinimumSize(dim);
            jPanelMailHeader.setSize(dim);
            pack();
        } else {
            // More than three lines: stay at three lines' height.
            dim = new Dimension(jScrollPaneTo.getWidth(), initialToScrollPaneHeight + initialToTextAreaHeight * 2);
            heightDiff = dim.height - jScrollPaneTo.getHeight();
            jScrollPaneTo.setPreferredSize(dim);
            jScrollPaneTo.setSize(dim);
            pack();
            dim = new Dimension(jPanelMailHeader.getWidth(), jPanelMailHeader.getHeight() + heightDiff);
            jPanelMailHeader.setPreferredSize(dim);
            jPanelMailHeader.setMinimumSize(dim);
            jPanelMailHeader.setSize(dim);
            pack();
        }
    }//GEN-LAST:event_jTextAreaToComponentResized

    /**
     * Shift+Tab goes back to To. Tab goes to BCC when it is shown, else to the subject.
     */
    private void jTextAreaCCKeyPressed(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_jTextAreaCCKeyPressed
        int keyCode = evt.getKeyCode();
        if (keyCode == KeyEvent.VK_ENTER) {
            evt.consume();
            finishMailAddressInput(jTextAreaCC, this);
        } else if (keyCode == KeyEvent.VK_TAB) {
            evt.consume();
            addressSuggestions.setVisible(false);
            if (evt.isShiftDown()) {
                jTextAreaTo.requestFocusInWindow();
            } else {
                if (jCheckBoxMenuItemBCCField.isSelected()) {
                    jTextAreaBCC.requestFocusInWindow();
                } else {
                    jTextFieldSubject.requestFocusInWindow();
                }
            }
        } else if (addressSuggestions.isVisible() && (keyCode == KeyEvent.VK_DOWN || keyCode == KeyEvent.VK_UP)) {
            evt.consume();
            AddressSuggestions.setFocus(addressSuggestions);
        }
    }//GEN-LAST:event_jTextAreaCCKeyPressed

    private void jTextAreaBCCKeyPressed(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_jTextAreaBCCKeyPressed
        int keyCode = evt.getKeyCode();
        if (keyCode == KeyEvent.VK_ENTER) {
            evt.consume();
            finishMailAddressInput(jTextAreaBCC, this);
        } else if (evt.getKeyCode() == KeyEvent.VK_TAB) {
            evt.consume();
            addressSuggestions.setVisible(false);
            if (evt.isShiftDown()) {
                jTextAreaCC.requestFocusInWindow();
            } else {
                jTextFieldSubject.requestFocusInWindow();
            }
        } else if (addressSuggestions.isVisible() && (keyCode == KeyEvent.VK_DOWN || keyCode == KeyEvent.VK_UP)) {
            evt.consume();
            AddressSuggestions.setFocus(addressSuggestions);
        }
    }//GEN-LAST:event_jTextAreaBCCKeyPressed

	/**
	 * Same growth rule as the To field, for CC.
	 */
	private void jTextAreaCCComponentResized(ComponentEvent evt){
		int lineCount = (jTextAreaCC.getHeight() - this.ccTextAreaTopBottomMarginsAndInsets) / this.initialCCTextAreaHeight;
		if(lineCount <= 3){
			Dimension dim = new Dimension(jScrollPaneCC.getWidth(), this.initialCCScrollPaneHeight + this.initialCCTextAreaHeight * (lineCount - 1));
			int heightDiff = dim.height - jScrollPaneCC.getHeight();
			jScrollPaneCC.setPreferredSize(dim);
			jScrollPaneCC.setSize(dim);
			this.pack();
			dim = new Dimension(this.jPanelMailHeader.getWidth(), this.jPanelMailHeader.getHeight() + heightDiff);
			this.jPanelMailHeader.setPreferredSize(dim);
			this.jPanelMailHeader.setMinimumSize(dim);
			this.jPanelMailHeader.setSize(dim);
			this.pack();
		}else{
			Dimension dim = new Dimension(jScrollPaneCC.getWidth(), this.initialCCScrollPaneHeight + this.initialCCTextAreaHeight * 2);
			int heightDiff = dim.height - jScrollPaneCC.getHeight();
			jScrollPaneCC.setPreferredSize(dim);
			jScrollPaneCC.setSize(dim);
			this.pack();
			dim = new Dimension(this.jPanelMailHeader.getWidth(), this.jPanelMailHeader.getHeight() + heightDiff);
			this.jPanelMailHeader.setPreferredSize(dim);
			this.jPanelMailHeader.setMinimumSize(dim);
			this.jPanelMailHeader.setSize(dim);
			this.pack();
		}
	}

	/**
	 * Same growth rule as the To field, for BCC.
	 */
	private void jTextAreaBCCComponentResized(ComponentEvent evt){
		int lineCount = (jTextAreaBCC.getHeight() - this.bccTextAreaTopBottomMarginsAndInsets) / this.initialBCCTextAreaHeight;
		if(lineCount <= 3){
			Dimension dim = new Dimension(jScrollPaneBCC.getWidth(), this.initialBCCScrollPaneHeight + this.initialBCCTextAreaHeight * (lineCount - 1));
			int heightDiff;
			// A BCC pane of height 0 is hidden and not laid out yet; its first sizing must not add
			// to the header's height.
			if(jScrollPaneBCC.getHeight() == 0){
				heightDiff = 0;
			}else{
				heightDiff = dim.height - jScrollPaneBCC.getHeight();
			}
			jScrollPaneBCC.setPreferredSize(dim);
			jScrollPaneBCC.setSize(dim);
			this.pack();
			dim = new Dimension(this.jPanelMailHeader.getWidth(), this.jPanelMailHeader.getHeight() + heightDiff);
			this.jPanelMailHeader.setPreferredSize(dim);
			this.jPanelMailHeader.setMinimumSize(dim);
			this.jPanelMailHeader.setSize(dim);
			this.pack();
		}else{
			Dimension dim = new Dimension(jScrollPaneBCC.getWidth(), this.initialBCCScrollPaneHeight + this.initialBCCTextAreaHeight * 2);
			int heightDiff = dim.height - jScrollPaneBCC.getHeight();
			jScrollPaneBCC.setPreferredSize(dim);
			jScrollPaneBCC.setSize(dim);
			this.pack();
			dim = new Dimension(this.jPanelMailHeader.getWidth(), this.jPanelMailHeader.getHeight() + heightDiff);
			this.jPanelMailHeader.setPreferredSize(dim);
			this.jPanelMailHeader.setMinimumSize(dim);
			this.jPanelMailHeader.setSize(dim);
			this.pack();
		}
	}

	/**
	 * Cut, copy and insert-hyperlink need a non-empty selection.
	 */
	private static void checkCanCutOrCopyOrInsertHyperlink(CreateMailForm cmf){
		String selectedText = cmf.jTextPaneEditor.getSelectedText();
		if(selectedText != null && selectedText.isEmpty() == false){
			cmf.canCutOrCopy = true;
			cmf.jButtonCut.setEnabled(true);
			cmf.jButtonCopy.setEnabled(true);
			cmf.jButtonInsertHyperlink.setEnabled(true);
			cmf.jMenuItemCut.setEnabled(true);
			cmf.jMenuItemCopy.setEnabled(true);
		}else{
			cmf.canCutOrCopy = false;
			cmf.jButtonCut.setEnabled(false);
			cmf.jButtonCopy.setEnabled(false);
			cmf.jButtonInsertHyperlink.setEnabled(false);
			cmf.jMenuItemCut.setEnabled(false);
			cmf.jMenuItemCopy.setEnabled(false);
		}
	}

	/**
	 * Resolves a ";"-separated field. An entry equal to the address book's name expands to every
	 * address in it. An entry equal to a group name expands to the group's members, looked up by
	 * GUID. Anything else is parsed as one address. Entries giving an empty address are dropped.
	 */
	private static HashSet<MailAddress> getAddresses(String addresses, CreateMailForm cmf){
		ArrayList<String> tmp = GeneralHelper.nonRegexSplit(addresses, ";");
		HashSet<MailAddress> mailAddressesToSendTo = new HashSet<MailAddress>();
		for(String element : tmp){
			element = element.trim();
			if(cmf.addressBook != null && cmf.addressBook.toString().equals(element)){
				HashMap<String, AddressData> allAddressData = AddressBook.getAllAddressData(cmf.addressBook);
				synchronized(cmf.addressBook){
					for(AddressData data : allAddressData.values()){
						MailAddress mailAddress = MailAddress.construct(AddressData.getMailAddress(data));
						if(MailAddress.isEmpty(mailAddress) == false){
							mailAddressesToSendTo.add(mailAddress);
						}
					}
				}
			}else if(cmf.addressGroups != null && cmf.addressBook != null && cmf.addressGroups.get(element) != null){
				AddressGroup group = cmf.addressGroups.get(element);
				HashSet<String> guidsInGroup = AddressGroup.getGUIDs(group);
				synchronized(guidsInGroup){
					for(String guid : guidsInGroup){
						AddressData data = AddressBook.getAddressDataByGUID(guid, cmf.addressBook);
						if(data != null){
							MailAddress mailAddress = MailAddress.construct(AddressData.getMailAddress(data));
							if(MailAddress.isEmpty(mailAddress) == false){
								mailAddressesToSendTo.add(mailAddress);
							}
						}
					}
				}
			}else{
				String mailAddressStr = GeneralHelper.getMailAdFromLine(element);
				if(mailAddressStr.isEmpty() == false){
					MailAddress mailAddress = MailAddress.construct(mailAddressStr);
					if(MailAddress.isEmpty(mailAddress) == false){
						if(element.length() > mailAddressStr.length() + 2){
							MailAddress.createASCIILabelWithASCIIAddress(element, cmf.sb, mailAddress);
						}
						mailAddressesToSendTo.add(mailAddress);
					}
				}
			}
		}
		return mailAddressesToSendTo;
	}

	/**
	 * Copies the editor's HTML into fbmsSB tag by tag and rewrites two things. Font size
	 * attributes with a unit become HTML sizes 1 to 7. Src attributes holding a local "file:" URL
	 * become "cid:" references under a new GUID. Returns GUID → file for every such image, empty
	 * if there are none. Tabs become four &nbsp; so they keep their width; all other characters
	 * are copied unchanged.
	 */
	private static HashMap<String, File> checkTagsAndAppendHTMLPart(FBMSStringBuilder fbmsSB, CreateMailForm cmf){
		HashMap<String, File> cidFileMapping = new HashMap<String, File>();
		// Makes getText() end lines with CRLF, the line end used throughout the generated mail.
		cmf.jTextPaneEditor.getDocument().putProperty("__EndOfLine__", "\r\n");
		String htmlText = cmf.jTextPaneEditor.getText();
		File currentFile = null;
		int hTextLen = htmlText.length();
		for(int i = 0; i < hTextLen; i++){
			char c = htmlText.charAt(i);
			if(c == '<'){
				String tmp;
				// A '<' without a later '>' takes the rest of the text as the tag.
				int index = htmlText.indexOf(">", i + 1);
				if(index < 0){
					tmp = htmlText.substring(i);
				}else{
					tmp = htmlText.substring(i, index + 1);
				}
				String tagToLower = tmp.toLowerCase();
				if(tagToLower.startsWith("<font")){
					index = tmp.indexOf("size=", 5);
					if(index < 0){
						fbmsSB.append(tmp);
						i = i + tmp.length() - 1;
						continue;
					}
					index = tmp.indexOf('"', index + "size=".length());
					if(index < 0){
						fbmsSB.append(tmp);
						i = i + tmp.length() - 1;
						continue;
					}
					index = index + 1;
					int stopIndex = tmp.indexOf('"', index);
					if(stopIndex < index){
						fbmsSB.append(tmp);
						i = i + tmp.length() - 1;
						continue;
					}
					// The value between the quotes, e.g. "16px".
					String sizeSpec = tmp.substring(index, stopIndex);
					try{
						if(sizeSpec.endsWith("pt")){
							// The first default point size not smaller than the value gives HTML
							// size j + 1: "11pt" → 12 at index 2 → size="3". A value above 36
							// matches no entry.
							float fontSizeInPoints = Float.parseFloat(sizeSpec.substring(0, sizeSpec.length() - 2));
							for(int j = 0; j < 7; j++){
								if(fontSizeInPoints <= sizeMapDefaults[j]){
									fbmsSB.append(tmp.substring(0, index)).append(j + 1).append("\"");
									break;
								}
							}
						}else if(sizeSpec.endsWith("px")){
							// 1px = 0.75pt, so "16px" is 12pt and maps to size 3.
							float fontSizeInPoints = 0.75f * Float.parseFloat(sizeSpec.substring(0, sizeSpec.length() - 2));
							for(int j = 0; j < 7; j++){
								if(fontSizeInPoints <= sizeMapDefaults[j]){
									fbmsSB.append(tmp.substring(0, index)).append(j + 1).append("\"");
									break;
								}
							}
						}else if(sizeSpec.endsWith("mm")){
							// 1mm ≈ 2.83464pt, so "5mm" ≈ 14.2pt → 18 → size 5.
							float fontSizeInPoints = 2.83464f * Float.parseFloat(sizeSpec.substring(0, sizeSpec.length() - 2));
							for(int j = 0; j < 7; j++){
								if(fontSizeInPoints <= sizeMapDefaults[j]){
									fbmsSB.append(tmp.substring(0, index)).append(j + 1).append("\"");
									break;
								}
							}
						}else if(sizeSpec.endsWith("cm")){
							// 1cm ≈ 28.3464pt, so "0.5cm" ≈ 14.2pt → size 5.
							float fontSizeInPoints = 28.3464f * Float.parseFloat(sizeSpec.substring(0, sizeSpec.length() - 2));
							for(int j = 0; j < 7; j++){
								if(fontSizeInPoints <= sizeMapDefaults[j]){
									fbmsSB.append(tmp.substring(0, index)).append(j + 1).append("\"");
									break;
								}
							}
						}else if(sizeSpec.endsWith("pc")){// 12pts
							float fontSizeInPoints = 12.0f * Float.parseFloat(sizeSpec.substring(0, sizeSpec.length() - 2));
							for(int j = 0; j < 7; j++){
								if(fontSizeInPoints <= sizeMapDefaults[j]){
									fbmsSB.append(tmp.substring(0, index)).append(j + 1).append("\"");
									break;
								}
							}
						}else if(sizeSpec.endsWith("in")){
							// 1in = 72pt, so "0.25in" = 18pt → size 5.
							float fontSizeInPoints = 72.0f * Float.parseFloat(sizeSpec.substring(0, sizeSpec.length() - 2));
							for(int j = 0; j < 7; j++){
								if(fontSizeInPoints <= sizeMapDefaults[j]){
									fbmsSB.append(tmp.substring(0, index)).append(j + 1).append("\"");
									break;
								}
							}
						}else{
							// Other units, and plain numbers such as size="3", keep the tag
							// unchanged.
							fbmsSB.append(tmp);
							i = i + tmp.length() - 1;
							continue;
						}
					}catch(Throwable ex){
						// An unparsable number also keeps the tag unchanged.
						fbmsSB.append(tmp);
						i = i + tmp.length() - 1;
						continue;
					}
					// Everything up to the closing quote has been written. The loop continues
					// after that quote, so the rest of the tag is copied one character at a time.
					i = i + stopIndex;
				}else if((index = tagToLower.indexOf("src")) > 0){
					index = tmp.indexOf('"', index);
					index = index + 1;
					int stopIndex = tmp.indexOf('"', index);
					if(stopIndex < index){
						fbmsSB.append(tmp);
						i = i + tmp.length() - 1;
						continue;
					}
					String src = tmp.substring(index, stopIndex);
					if(GeneralHelper.startsWithIgnoreCase(src, "file:")){
						try{
							currentFile = new File(src.substring(8));
						}catch(Throwable ex){
							fbmsSB.append(tmp);
							i = i + tmp.length() - 1;
							continue;
						}
						String currentFileGUID = GeneralHelper.getNewGUID();
						// The src value becomes "cid:" plus the GUID. appendImageFiles later
						// writes the same GUID as the Content-ID of the file's part.
						fbmsSB.append(tmp.substring(0, index)).append("cid:").append(currentFileGUID).append("\"");
						cidFileMapping.put(currentFileGUID, currentFile);
						i = i + stopIndex;
						continue;
					}else{
						fbmsSB.append(tmp);
						i = i + tmp.length() - 1;
						continue;
					}
				}else{
					fbmsSB.append(tmp);
					i = i + tmp.length() - 1;
				}
			}else if(c == '\t'){
				fbmsSB.append("&nbsp;&nbsp;&nbsp;&nbsp;");
			}else{
				fbmsSB.append(c);
			}
		}
		return cidFileMapping;
	}

	/**
	 * Writes one base64 part per embedded image, with Content-ID taken from the mapping key, then
	 * closes the multipart/related boundary. Returns false as soon as one file cannot be attached;
	 * the text built so far is then not a complete mail.
	 */
	private static boolean appendImageFiles(String boundary,
											HashMap<String, File> cidFileMapping,
											FBMSStringBuilder fbmsSB,
											CreateMailForm cmf){
		fbmsSB.appendCRLF();
		for(Map.Entry<String, File> entry : cidFileMapping.entrySet()){
			File fileToAppend = entry.getValue();
			String name = GeneralHelper.convertToQuotedPrintableUTF8StringIfNecessary(fileToAppend.getName(), '\t', cmf.sb);
			fbmsSB.append("--").appendWithCRLF(boundary);
			fbmsSB.append("Content-Type: ").append(GeneralHelper.getMimeType(fileToAppend)).append(";\r\n\tname=\"").append(name).appendWithCRLF("\"");
			fbmsSB.appendWithCRLF("Content-Transfer-Encoding: base64");
			fbmsSB.append("Content-ID: ").appendWithCRLF(entry.getKey()).appendCRLF();
			if(GeneralHelper.attachFile(fbmsSB, fileToAppend) == false){
				return false;
			}
		}
		fbmsSB.appendCRLF().append("--").append(boundary).appendWithCRLF("--");
		return true;
	}

	/**
	 * Writes the multipart/alternative as the first part of a multipart/related body under a new
	 * GUID boundary, then the images.
	 */
	private static boolean appendMultipartRelated(String boundary,
												  FBMSStringBuilder htmlText,
												  HashMap<String, File> cidFileMapping,
												  FBMSStringBuilder fbmsSB,
												  CreateMailForm cmf){
		String multipartAlternativeBoundary = GeneralHelper.getNewGUID();
		fbmsSB.append("--").appendWithCRLF(boundary);
		fbmsSB.appendWithCRLF("Content-Type: multipart/alternative;");
		fbmsSB.append("\tboundary=\"").append(multipartAlternativeBoundary).appendWithCRLF("\"").appendCRLF();
		appendMultipartAlternative(multipartAlternativeBoundary,
								   htmlText,
								   fbmsSB,
								   cmf);
		return appendImageFiles(boundary,
							    cidFileMapping,
							    fbmsSB,
							    cmf);
	}

	/**
	 * Writes the editor content twice, plain text first and then HTML, as alternatives, and closes
	 * the boundary.
	 */
	private static void appendMultipartAlternative(String boundary,
												   FBMSStringBuilder htmlText,
												   FBMSStringBuilder fbmsSB,
												   CreateMailForm cmf){
		fbmsSB.append("--").appendWithCRLF(boundary);
		fbmsSB.appendWithCRLF("Content-Type: text/plain; charset=\"utf-8\"");
		fbmsSB.appendWithCRLF("Content-Transfer-Encoding: 8bit").appendCRLF();
		fbmsSB.appendWithCRLFAfter78Chars(GeneralHelper.getPlainTextWithoutCRLFDotCRLF(cmf.jTextPaneEditor.getText(), cmf.sb)).appendCRLF().appendCRLF();
		fbmsSB.append("--").appendWithCRLF(boundary);
		fbmsSB.appendWithCRLF("Content-Type: text/html; charset=\"utf-8\"");
		fbmsSB.appendWithCRLF("Content-Transfer-Encoding: 8bit").appendCRLF();
		FBMSStringBuilder.copy(htmlText, fbmsSB);
		fbmsSB.appendCRLF().append("--").append(boundary).appendWithCRLF("--");
	}

	/**
	 * One base64 part per listed attachment, then the closing boundary. Double quotes in the file
	 * name become apostrophes so the quoted name and filename parameters stay intact.
	 */
	private static boolean appendAttachments(String boundary,
											 DefaultListModel dlm,
											 FBMSStringBuilder fbmsSB,
											 CreateMailForm cmf){
		for(int i = 0; i < dlm.getSize(); i++){
			MailPart attachment = (MailPart)dlm.get(i);
			String nameFileName = GeneralHelper.convertToQuotedPrintableUTF8StringIfNecessary(MailPart.getFileName(attachment).replace('"', '\''), '\t', cmf.sb);
			fbmsSB.append("--").appendWithCRLF(boundary);
			fbmsSB.append("Content-Type: ").append(MailPart.getContentType(attachment)).append(";\r\n\tname=\"").append(nameFileName).appendWithCRLF("\"");
			fbmsSB.appendWithCRLF("Content-Transfer-Encoding: base64");
			fbmsSB.append("Content-Disposition: attachment;\r\n\tfilename=\"").append(nameFileName).appendWithCRLF("\"").appendCRLF();
			if(GeneralHelper.attachFile(fbmsSB, MailPart.getFile(attachment)) == false){
				return false;
			}
		}
		fbmsSB.append("--").append(boundary).appendWithCRLF("--");
		return true;
	}

	/**
	 * Writes a recipient header value, with entries separated by "," plus a folded line break and
	 * a tab. Without a stored label, the first matching address book entry supplies "First Last".
	 * A length of 1 is the lone separator, and then no name is written.
	 */
	private static void appendRecipients(HashSet<MailAddress> mailAddresses,
										 FBMSStringBuilder fbmsSB,
										 CreateMailForm cmf){
		for(Iterator<MailAddress> iterator = mailAddresses.iterator(); iterator.hasNext();){
			MailAddress mailAddress = iterator.next();
			String labelWithASCIIAddress = MailAddress.getASCIILabelWithASCIIAddress(mailAddress);
			if(labelWithASCIIAddress.isEmpty() == false){
				fbmsSB.append(labelWithASCIIAddress);
				if(iterator.hasNext()){
					fbmsSB.append(",\r\n\t");
				}
			}else{
				ArrayList<AddressData> possibleSenders = AddressBook.getAddressData(mailAddress, cmf.addressBook);
				if(possibleSenders != null && possibleSenders.isEmpty() == false){
					AddressData data = possibleSenders.get(0);
					cmf.sb.setLength(0);
					cmf.sb.append(AddressData.getFirstName(data)).append(" ").append(AddressData.getLastName(data));
					if(cmf.sb.length() > 1){
						GeneralHelper.convertToQuotedPrintableUTF8MailAddressStringIfNecessaryAndAppend(cmf.sb.toString().trim(), '\t', fbmsSB);
						fbmsSB.append(" ");
					}
				}
				fbmsSB.append("<").append(MailAddress.getAsciiAddress(mailAddress)).append(">");
				if(iterator.hasNext()){
					fbmsSB.append(",\r\n\t");
				}
			}
		}
	}

	/**
	 * The address book's children are its groups, keyed by toString(). Without an address book the
	 * previous map stays.
	 */
	private static void updateAvailableAddressGroups(CreateMailForm cmf){
		if(cmf.addressBook != null){
			HashMap<String, AddressGroup> availableAdressGroups = new HashMap<String, AddressGroup>();
			int childCount = cmf.addressBook.getChildCount();
			for(int childIndex = 0; childIndex < childCount; childIndex++){
				AddressGroup group = (AddressGroup)cmf.addressBook.getChildAt(childIndex);
				availableAdressGroups.put(group.toString(), group);
			}
			cmf.addressGroups = availableAdressGroups;
		}
	}

	private static void updateAvailableAddressData(CreateMailForm cmf){
		updateAvailableAddressGroups(cmf);
	}

	private static void handleNoRecipientsSpecified(CreateMailForm cmf){
		JOptionPane.showMessageDialog ( cmf,
			    					    GeneralHelper.getFormatedText(
			    					    	GeneralHelper.getTextInLanguage(
			    					    		Session.getIDTextMapping(
			    					    			cmf.currentSession
			    					    		),
			    					    		308,
			    					    		null
			    					    	)
			    					    ),
			    					    GeneralHelper.getTextInLanguage(
			    					    	Session.getIDTextMapping(
				    					    	cmf.currentSession
			    					    	),
			    					    	270,
			    					    	null
			    					    ),
			    					    JOptionPane.INFORMATION_MESSAGE);
	}
    
    /**
     * Builds the complete message text. With save = true it builds a draft: no recipient check,
     * and allRecipients stays empty. Returns null when sending without recipients, or when
     * GeneralHelper.attachFile reports failure for an attachment or embedded image. The structure
     * depends on the mode and content:
     */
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
        // The same millis also go into the Mailer header below.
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
        // Filled only when sending. For a draft, recipients go into the headers only.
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
            // Also reached when the fields hold only text without a usable address, because
            // getAddresses drops such entries.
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
        // In HTML mode the body is converted before the Content-Type header is written. Whether
        // local images exist decides between multipart/alternative and multipart/related.
        HashMap<String, File> cidFileMapping = null;
        //If the HTML editor is used, get HTML text, do some checks and determine the correct type of the mail parts
        if (cmf.jRadioButtonMenuItemHTML.isSelected()) {
            //Get text from the HTML editor (is later inserted into the created mail)
            htmlText = FBMSStringBuilder.construct(cmf.jTextPaneEditor.getDocument().getLength());
            //Check if all tags used in the HTML editor are available, get all mappings of Content-Ids to locally available files of CID images
            cidFileMapping = checkTagsAndAppendHTMLPart(htmlText, cmf);

            //If there are attachments, add them below a Content-Type: multipart/mixed; boundary="..." header
            if (!dlm.isEmpty()) {
                // With attachments the outer type is multipart/mixed in HTML mode too. The
                // alternative or related part becomes its first child.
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
                // Single-part mail: the body follows directly after the blank line that ends the
                // headers.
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
            // A nested multipart needs its own boundary, different from the outer multipart/mixed
            // one.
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
            
            // For the draft, the recipients are replaced by MailAddress.saveAddressWithEmptyDomain
            // alone.
            HashSet<MailAddress> recipients = new HashSet<>();
            recipients.add(MailAddress.saveAddressWithEmptyDomain);
            Mail.setRecipients(recipients, mailToSave);
            
            // Saving runs in its own thread while the progress form is shown.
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
        // Built as a draft, without recipient check.
        Mail mail = createMail(true, cmf);
        //mail == null indicates that the mail could not be created
        if (mail == null) {
            return;
        }
        FileOutputStream fs = null;
        try {
            fs = new FileOutputStream(fileToSaveTo);
            // On success the file is remembered, so Save writes there again.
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
                    // ".eml" is added only while the .eml filter is chosen: "mail" becomes
                    // "mail.eml".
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
                    // Answering No keeps the chooser open for another name.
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
        // Loads recipients, subject, read receipt flag, body and attachments. The HTML part is
        // preferred; a plain part is shown as HTML text. The attachment list is replaced.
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
        // Typing the next character replaces the selected suggestion.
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
            // The caret has not moved since the last check, e.g. a key release after a completion
            // or a modifier key alone.
            return;
        }
        
        //ready to take off, get full text of JTextArea
        String fullText = jTextArea.getText();
        
        //get index of input's start position after last ';'
        int start = fullText.lastIndexOf(';', currentCaretPosition - 1);

        //skip leading white space, but not beyond the caret
        start++;
        // Autocompletion for To, CC and BCC. The entry runs from after the last ';' before the
        // caret, with leading blanks skipped, up to the caret. Suggestions are shown below the
        // field. Unless backSpace is set, the continuation shared by all matching addresses and
        // group names is inserted and selected.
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
            // The parent chain runs text area → panel → viewport → scroll pane; the popup is
            // placed just below the scroll pane, in frame coordinates.
            Point p = jScrollPane.getLocationOnScreen();
            cmf.addressSuggestions.show(cmf, p.x - cmf.getX(), p.y - cmf.getY() + jScrollPane.getHeight());
            jTextArea.requestFocusInWindow();
        }
        else {
            cmf.addressSuggestions.setVisible(false);
        }
        
        //only insert a suggestion if the input for searching is not empty and backSpace was not pressed
        if (!searchStringToLower.isEmpty() && !backSpace) {
            // Candidates are the remainders after the typed prefix, from addresses and group
            // names, all lower case.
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
                // A single candidate is inserted whole and counts as unique, so Enter adds "; ".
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
                            // Mismatch at index i: the first i characters are shared by all
                            // candidates.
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

    /**
     * Enter was handled on key press. Backspace updates the suggestions without inserting a
     * completion, which would bring back what was just deleted. Errors are ignored.
     */
    private void jTextAreaToKeyReleased(java.awt.event.KeyEvent evt) {
        if ((evt.getKeyCode() == KeyEvent.VK_ENTER)) {
            return;
        } else if ((evt.getKeyCode() == KeyEvent.VK_BACK_SPACE)) {
            try {
                checkInputForMailAddressesOrGroupNames(jTextAreaTo, true, this);
            } catch (Throwable t) {
            }
        } else {
            try {
                checkInputForMailAddressesOrGroupNames(jTextAreaTo, false, this);
            } catch (Throwable t) {
            }
        }
    }

    private void jMenuItemCloseActionPerformed(java.awt.event.ActionEvent evt) {
        dispose();
    }

    /** returns 0 in case of "save in drafts folder", 1 in case of "locally" and -1 in case of cancel */
    private static int evaluateSaveLocallyOrInDraftsFolder(CreateMailForm cmf) {
        Object[] options = {GeneralHelper.getTextInLanguage(Session.getIDTextMapping(cmf.currentSession), 415, null) /*save in drafts folder*/,
            GeneralHelper.getTextInLanguage(Session.getIDTextMapping(cmf.currentSession), 416, null) /*save locally*/,
            GeneralHelper.getTextInLanguage(Session.getIDTextMapping(cmf.currentSession), 157, null) /*Cancel*/};
        int dialogResult = JOptionPane.showOptionDialog(cmf, GeneralHelper.getTextInLanguage(Session.getIDTextMapping(cmf.currentSession), 417, null), GeneralHelper.getTextInLanguage(Session.getIDTextMapping(cmf.currentSession), 265, null), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[2]);
        if (dialogResult == JOptionPane.YES_OPTION) {
            return 0;
        } else if (dialogResult == JOptionPane.NO_OPTION) {
            return 1;
        }
        // Cancel and closing the dialog both give -1.
        return -1;
    }

    /**
     * The first save asks where to save. Afterwards it saves to the drafts folder or to the local
     * file, whichever is known, and to both if both are.
     */
    private void jMenuItemSaveActionPerformed(java.awt.event.ActionEvent evt) {
        if (mailIDInDraftsFolder.isEmpty() && localMailFile == null) {
            int result = evaluateSaveLocallyOrInDraftsFolder(this);
            if (result == 0) /*save in drafts folder*/ {
                saveInDraftsFolder(this);
            } else if (result == 1) /*save locally*/ {
                saveAs(this);
            }
            return;
        }
        if (!mailIDInDraftsFolder.isEmpty()) {
            saveInDraftsFolder(this);
        }
        if (localMailFile != null) {
            saveToLocalFile(localMailFile, this);
        }
    }

    private void jMenuItemOpenAttachmentActionPerformed(java.awt.event.ActionEvent evt) {
        Object value = jListAttachments.getSelectedValue();
        if (value == null) {
            return;
        }
        GeneralHelper.openAttachment((MailPart) value, false, currentSession);
    }

    private void jListAttachmentsMouseClicked(java.awt.event.MouseEvent evt) {
        if (evt.getClickCount() > 1) {
            Object value = jListAttachments.getSelectedValue();
            if (value == null) {
                return;
            }
            GeneralHelper.openAttachment((MailPart) value, false, currentSession);
        }
    }

    private static void setFont(String fontName, CreateMailForm cmf) {
        String selectedItem = (String) cmf.jComboBoxFonts.getSelectedItem();
        if (selectedItem != null && fontName.equalsIgnoreCase(selectedItem)) {
            return;
        }
        for (int i = 0; i < cmf.jComboBoxFonts.getItemCount(); i++) {
            if (cmf.jComboBoxFonts.getItemAt(i).toString().equalsIgnoreCase(fontName)) {
                cmf.jComboBoxFonts.setSelectedIndex(i);
                return;
            }
        }
    }

    // maps the document's font sizes back to the entries of the font size combo box
    private static void setFontSize(int fontSize, CreateMailForm cmf) {
        Integer selectedItem = (Integer) cmf.jComboBoxFontSize.getSelectedItem();
        // A shortcut that only matches the 10 and 12 cases. The others are simply selected again.
        if (selectedItem != null && selectedItem.intValue() == fontSize - 2) {
            return;
        }
        // The document reports sizes that differ from the point size chosen in the combo box;
        // these pairs map them back: 10→8, 12→10, 15→12, 18→14, 23→18, 30→24, 46→36. Any other
        // size is selected as it is; a size not in the list leaves the selection unchanged.
        switch (fontSize) {
            case 10:
            case 12:
                cmf.jComboBoxFontSize.setSelectedItem(fontSize - 2);
                return;
            case 15:
                cmf.jComboBoxFontSize.setSelectedItem(fontSize - 3);
                return;
            case 18:
                cmf.jComboBoxFontSize.setSelectedItem(fontSize - 4);
                return;
            case 23:
                cmf.jComboBoxFontSize.setSelectedItem(fontSize - 5);
                return;
            case 30:
                cmf.jComboBoxFontSize.setSelectedItem(fontSize - 6);
                return;
            case 46:
                cmf.jComboBoxFontSize.setSelectedItem(fontSize - 10);
                return;
            default:
                cmf.jComboBoxFontSize.setSelectedItem(fontSize);
                return;
        }
    }

    /**
     * Mirrors the attributes at the caret into the format toolbar. caretUpdate stays true
     * meanwhile, so format actions fired by the combo box selections return without touching the
     * text. Runs only while handleCaretUpdateEvent is set; in plain text mode only the cut/copy
     * state is updated.
     */
    private static void handleJTextPaneEditorCaretUpdate(CreateMailForm cmf) {
        synchronized (cmf) {
            if (!cmf.handleCaretUpdateEvent) {
                return;
            }
            checkCanCutOrCopyOrInsertHyperlink(cmf);
            if (cmf.jRadioButtonMenuItemPlain.isSelected()) {
                return;
            }
            cmf.caretUpdate = true;
            AttributeSet attrs = ((HTMLEditorKit) cmf.jTextPaneEditor.getEditorKit()).getCharacterAttributeRun().getAttributes();
            String fontFamily = (String) attrs.getAttribute(StyleConstants.FontFamily);
            // No family at the caret: apply the combo box's family to the text instead, with the
            // guard lifted for this one call.
            if (fontFamily == null) {
                cmf.caretUpdate = false;
                changeFontFamily(cmf);
                cmf.caretUpdate = true;
            } else {
                setFont(fontFamily, cmf);
            }
            Integer fontSize = (Integer) attrs.getAttribute(StyleConstants.FontSize);
            // Same for the size: apply the combo box's size when the text has none.
            if (fontSize == null) {
                cmf.caretUpdate = false;
                changeFontSize(cmf);
                cmf.caretUpdate = true;
            } else {
                setFontSize(fontSize, cmf);
            }
            cmf.jToggleButtonBold.setSelected(StyleConstants.isBold(attrs));
            cmf.jToggleButtonItalic.setSelected(StyleConstants.isItalic(attrs));
            cmf.jToggleButtonUnderline.setSelected(StyleConstants.isUnderline(attrs));
            int alignment = StyleConstants.getAlignment(attrs);
            cmf.jToggleButtonAlignLeft.setSelected(alignment == StyleConstants.ALIGN_LEFT);
            cmf.jToggleButtonAlignCenter.setSelected(alignment == StyleConstants.ALIGN_CENTER);
            cmf.jToggleButtonAlignRight.setSelected(alignment == StyleConstants.ALIGN_RIGHT);
            cmf.jToggleButtonAlignJustified.setSelected(alignment == StyleConstants.ALIGN_JUSTIFIED);
            cmf.jToggleButtonSubscript.setSelected(StyleConstants.isSubscript(attrs));
            cmf.jToggleButtonSuperscript.setSelected(StyleConstants.isSuperscript(attrs));
            cmf.jToggleButtonStrikeThrough.setSelected(StyleConstants.isStrikeThrough(attrs));
            checkForegroundColor(StyleConstants.getForeground(attrs), cmf);
            checkBackgroundColor(attrs.getAttribute(StyleConstants.Background), cmf);
            cmf.caretUpdate = false;
        }
    }

    /**
     * Colours are compared by RGB with the preset items. Any other colour selects the user-defined
     * item, whose foreground stores it.
     */
    private static void checkForegroundColor(Color selectedColor, CreateMailForm cmf) {
        if (selectedColor.getRGB() == Color.BLACK.getRGB()) {
            cmf.jRadioButtonMenuItemFGBlack.setSelected(true);
            cmf.jLabelForegroundColor.setForeground(Color.BLACK);
            return;
        }
        if (selectedColor.getRGB() == Color.BLUE.getRGB()) {
            cmf.jRadioButtonMenuItemFGBlue.setSelected(true);
            cmf.jLabelForegroundColor.setForeground(Color.BLUE);
            return;
        }
        if (selectedColor.getRGB() == Color.CYAN.getRGB()) {
            cmf.jRadioButtonMenuItemFGCyan.setSelected(true);
            cmf.jLabelForegroundColor.setForeground(Color.CYAN);
            return;
        }
        if (selectedColor.getRGB() == Color.DARK_GRAY.getRGB()) {
            cmf.jRadioButtonMenuItemFGDarkGray.setSelected(true);
            cmf.jLabelForegroundColor.setForeground(Color.DARK_GRAY);
            return;
        }
        if (selectedColor.getRGB() == Color.GRAY.getRGB()) {
            cmf.jRadioButtonMenuItemFGGray.setSelected(true);
            cmf.jLabelForegroundColor.setForeground(Color.GRAY);
            return;
        }
        if (selectedColor.getRGB() == Color.GREEN.getRGB()) {
            cmf.jRadioButtonMenuItemFGGreen.setSelected(true);
            cmf.jLabelForegroundColor.setForeground(Color.GREEN);
            return;
        }
        if (selectedColor.getRGB() == Color.LIGHT_GRAY.getRGB()) {
            cmf.jRadioButtonMenuItemFGLightGray.setSelected(true);
            cmf.jLabelForegroundColor.setForeground(Color.LIGHT_GRAY);
            return;
        }
        if (selectedColor.getRGB() == Color.MAGENTA.getRGB()) {
            cmf.jRadioButtonMenuItemFGMagenta.setSelected(true);
            cmf.jLabelForegroundColor.setForeground(Color.MAGENTA);
            return;
        }
        if (selectedColor.getRGB() == Color.ORANGE.getRGB()) {
            cmf.jRadioButtonMenuItemFGOrange.setSelected(true);
            cmf.jLabelForegroundColor.setForeground(Color.ORANGE);
            return;
        }
        if (selectedColor.getRGB() == Color.PINK.getRGB()) {
            cmf.jRadioButtonMenuItemFGPink.setSelected(true);
            cmf.jLabelForegroundColor.setForeground(Color.PINK);
            return;
        }
        if (selectedColor.getRGB() == Color.RED.getRGB()) {
            cmf.jRadioButtonMenuItemFGRed.setSelected(true);
            cmf.jLabelForegroundColor.setForeground(Color.RED);
            return;
        }
        if (selectedColor.getRGB() == Color.WHITE.getRGB()) {
            cmf.jRadioButtonMenuItemFGWhite.setSelected(true);
            cmf.jLabelForegroundColor.setForeground(Color.WHITE);
            return;
        }
        if (selectedColor.getRGB() == Color.YELLOW.getRGB()) {
            cmf.jRadioButtonMenuItemFGYellow.setSelected(true);
            cmf.jLabelForegroundColor.setForeground(Color.YELLOW);
            return;
        }
        cmf.jRadioButtonMenuItemFGUserDefined.setSelected(true);
        cmf.jRadioButtonMenuItemFGUserDefined.setForeground(selectedColor);
        cmf.jLabelForegroundColor.setForeground(selectedColor);
    }

    /**
     * No Background attribute means no background colour.
     */
    private static void checkBackgroundColor(Object attr, CreateMailForm cmf) {
        if (attr == null) {
            cmf.jRadioButtonMenuItemNoBGColor.setSelected(true);
            cmf.jLabelBackgroundColor.setBackground(null);
            return;
        }
        Color selectedColor = (Color) attr;
        if (selectedColor.getRGB() == Color.BLACK.getRGB()) {
            cmf.jRadioButtonMenuItemBGBlack.setSelected(true);
            cmf.jLabelBackgroundColor.setBackground(Color.BLACK);
            return;
        }
        if (selectedColor.getRGB() == Color.BLUE.getRGB()) {
            cmf.jRadioButtonMenuItemBGBlue.setSelected(true);
            cmf.jLabelBackgroundColor.setBackground(Color.BLUE);
            return;
        }
        if (selectedColor.getRGB() == Color.CYAN.getRGB()) {
            cmf.jRadioButtonMenuItemBGCyan.setSelected(true);
            cmf.jLabelBackgroundColor.setBackground(Color.CYAN);
            return;
        }
        if (selectedColor.getRGB() == Color.DARK_GRAY.getRGB()) {
            cmf.jRadioButtonMenuItemBGDarkGray.setSelected(true);
            cmf.jLabelBackgroundColor.setBackground(Color.DARK_GRAY);
            return;
        }
        if (selectedColor.getRGB() == Color.GRAY.getRGB()) {
            cmf.jRadioButtonMenuItemBGGray.setSelected(true);
            cmf.jLabelBackgroundColor.setBackground(Color.GRAY);
            return;
        }
        if (selectedColor.getRGB() == Color.GREEN.getRGB()) {
            cmf.jRadioButtonMenuItemBGGreen.setSelected(true);
            cmf.jLabelBackgroundColor.setBackground(Color.GREEN);
            return;
        }
        if (selectedColor.getRGB() == Color.LIGHT_GRAY.getRGB()) {
            cmf.jRadioButtonMenuItemBGLightGray.setSelected(true);
            cmf.jLabelBackgroundColor.setBackground(Color.LIGHT_GRAY);
            return;
        }
        if (selectedColor.getRGB() == Color.MAGENTA.getRGB()) {
            cmf.jRadioButtonMenuItemBGMagenta.setSelected(true);
            cmf.jLabelBackgroundColor.setBackground(Color.MAGENTA);
            return;
        }
        if (selectedColor.getRGB() == Color.ORANGE.getRGB()) {
            cmf.jRadioButtonMenuItemBGOrange.setSelected(true);
            cmf.jLabelBackgroundColor.setBackground(Color.ORANGE);
            return;
        }
        if (selectedColor.getRGB() == Color.PINK.getRGB()) {
            cmf.jRadioButtonMenuItemBGPink.setSelected(true);
            cmf.jLabelBackgroundColor.setBackground(Color.PINK);
            return;
        }
        if (selectedColor.getRGB() == Color.RED.getRGB()) {
            cmf.jRadioButtonMenuItemBGRed.setSelected(true);
            cmf.jLabelBackgroundColor.setBackground(Color.RED);
            return;
        }
        if (selectedColor.getRGB() == Color.WHITE.getRGB()) {
            cmf.jRadioButtonMenuItemBGWhite.setSelected(true);
            cmf.jLabelBackgroundColor.setBackground(Color.WHITE);
            return;
        }
        if (selectedColor.getRGB() == Color.YELLOW.getRGB()) {
            cmf.jRadioButtonMenuItemBGYellow.setSelected(true);
            cmf.jLabelBackgroundColor.setBackground(Color.YELLOW);
            return;
        }
        cmf.jRadioButtonMenuItemBGUserDefined.setSelected(true);
        cmf.jRadioButtonMenuItemBGUserDefined.setForeground(selectedColor);
        cmf.jLabelBackgroundColor.setBackground(selectedColor);
    }

    private void jTextPaneEditorCaretUpdate(javax.swing.event.CaretEvent evt) {
        handleJTextPaneEditorCaretUpdate(this);
    }

    private void jTextPaneEditorMouseReleased(java.awt.event.MouseEvent evt) {
        handleJTextPaneEditorCaretUpdate(this);
    }

    private static boolean checkForHyperLink(CreateMailForm cmf) {
        try {
            HTMLDocument doc = (HTMLDocument) cmf.jTextPaneEditor.getStyledDocument();
            String text = doc.getText(0, doc.getLength());
            int currentPos = cmf.jTextPaneEditor.getCaretPosition();
            // The word starts just after the last link stopper before the caret.
            int index = GeneralHelper.lastIndexOfAny(text, GeneralHelper.linkStoppers, currentPos - 1);
            index = index + 1;
            String wordToInspect = text.substring(index, currentPos);
            String wordToInspectToLower = wordToInspect.toLowerCase();
            if (wordToInspectToLower.startsWith("http://") || wordToInspectToLower.startsWith("https://") || wordToInspectToLower.startsWith("ftp://") || wordToInspectToLower.startsWith("file://")) {
                insertHyperLink("<a href=\"", doc, index, currentPos, wordToInspect, cmf);
                return true;
            }
            if (wordToInspectToLower.startsWith("\\\\")) {
                insertHyperLink("<a href=\"file://", doc, index, currentPos, wordToInspect, cmf);
                return true;
            }
            int pos = wordToInspectToLower.indexOf('@');
            if (pos > 0 && pos < wordToInspectToLower.length() - 1) {
                insertHyperLink("<a href=\"mailto:", doc, index, currentPos, wordToInspect, cmf);
                return true;
            }
            if (wordToInspectToLower.startsWith("www.") == false) {
                return false;
            }
            insertHyperLink("<a href=\"http://", doc, index, currentPos, wordToInspect, cmf);
            return true;
        } catch (Throwable e) {
        }
        return false;
    }

    /**
     * Builds <a href="...">text</a> for the range index to currentPos. The href is aTagStart plus
     * the escaped word. In HTML mode the link text keeps the range's inner HTML; otherwise it is
     * the plain word.
     */
    private static void insertHyperLink(String aTagStart, HTMLDocument hDoc, int index, int currentPos, String wordToInspect, CreateMailForm cmf) throws Throwable {
        cmf.jTextPaneEditor.select(index, currentPos);
        String selection;
        if (cmf.jRadioButtonMenuItemHTML.isSelected()) {
            selection = GeneralHelper.checkForATags(GeneralHelper.getSelectedInnerHTML(cmf.jTextPaneEditor, cmf.sb), wordToInspect, cmf.sb);
        } else {
            selection = wordToInspect;
        }
        cmf.sb.setLength(0);
        cmf.sb.append(aTagStart);
        GeneralHelper.appendEscaped(wordToInspect, cmf.sb);
        cmf.sb.append("\">");
        GeneralHelper.appendAMPEscaped(selection, cmf.sb);
        cmf.sb.append("</a>");
        insertHyperLink(cmf.sb.toString(), hDoc, cmf);
    }

    /**
     * Insert a hyperlink.
     */
    public static void insertHyperLink(String tagToInsert, HTMLDocument hDoc, CreateMailForm cmf) throws Throwable {
        // Replaces the selection with tagToInsert as inline HTML, in one undo step. The anchor is
        // inserted between two placeholder spaces, a third space is typed behind it, and two
        // spaces are removed again, so one of the three remains.
        CompoundEdit cEdit = new CompoundEdit();
        setNewCompoundEdit(cEdit, cmf);
        
        cmf.jTextPaneEditor.replaceSelection("");

        int caretPosition = cmf.jTextPaneEditor.getCaretPosition();

        cmf.jTextPaneEditor.replaceSelection(" ");

        caretPosition++;
        cmf.jTextPaneEditor.replaceSelection(" ");

        ((HTMLEditorKit)cmf.jTextPaneEditor.getEditorKit()).insertHTML(
            hDoc,
            caretPosition,
            tagToInsert,
            0,
            0,
            HTML.Tag.A
        );

        int caretPositionAfterInsert = cmf.jTextPaneEditor.getCaretPosition();

        cmf.jTextPaneEditor.setCaretPosition(caretPositionAfterInsert);
        cmf.jTextPaneEditor.replaceSelection(" ");

        cmf.jTextPaneEditor.select(caretPosition - 1, caretPosition);
        cmf.jTextPaneEditor.replaceSelection("");

        cmf.jTextPaneEditor.select(caretPositionAfterInsert - 1, caretPositionAfterInsert);
        cmf.jTextPaneEditor.replaceSelection("");

        handleInsertPasteFinished(cEdit, cmf);        
    }


    /**
     * Check for attributes like font style, color, etc.
     */
    private static void checkForAttributes(AttributeSet attrs, CreateMailForm cmf) {
        if (StyleConstants.isBold(attrs)) {
            cmf.jToggleButtonBold.setSelected(true);
            changeBold(cmf);
        }

        if (StyleConstants.isItalic(attrs)) {
            cmf.jToggleButtonItalic.setSelected(true);
            changeItalic(cmf);
        }
        
        if (StyleConstants.isUnderline(attrs)) {
            cmf.jToggleButtonUnderline.setSelected(true);
            changeUnderline(cmf);
        }
        
        int alignment = StyleConstants.getAlignment(attrs);
        
        if (alignment == StyleConstants.ALIGN_CENTER) {
            cmf.jToggleButtonAlignCenter.setSelected(true);
            setAlignCenter(cmf);
        } else if (alignment == StyleConstants.ALIGN_RIGHT) {
            cmf.jToggleButtonAlignRight.setSelected(true);
            setAlignRight(cmf);
        } else if (alignment == StyleConstants.ALIGN_JUSTIFIED) {
            cmf.jToggleButtonAlignJustified.setSelected(true);
            setAlignJustified(cmf);
        }
        
        if (StyleConstants.isSubscript(attrs)) {
            cmf.jToggleButtonSubscript.setSelected(true);
            changeSubscript(cmf);
        }

        if (StyleConstants.isSuperscript(attrs)) {
            cmf.jToggleButtonSuperscript.setSelected(true);
            changeSuperscript(cmf);
        }
        
        if (StyleConstants.isStrikeThrough(attrs)) {
            cmf.jToggleButtonStrikeThrough.setSelected(true);
            changeStrikeThrough(cmf);
        }
        
        Color c = StyleConstants.getForeground(attrs);

        if (c != Color.BLACK) {
            checkForegroundColor(c, cmf);
            setForegroundColor(c, cmf);
        }
        
        Object o = attrs.getAttribute(StyleConstants.Background);

        if (o != null) {
            checkBackgroundColor(o, cmf);
            setBackgroundColor((Color)o, cmf);
        }
    }


    /**
     * Handle when the Enter key is pressed.
     */
    private static boolean handleEnterKeyPressed(CreateMailForm cmf) {
        // Handles Enter in one undo step. Without a selection the word before the caret may first
        // become a link. Inside a list item the item is split at the caret: the rest moves into a
        // new <li> right after it with the current font style, and the font attributes are applied
        // at the caret again. Elsewhere a newline is inserted. Returns false only after an error,
        // leaving the key to its normal handling.
        CompoundEdit cEdit = new CompoundEdit();
        setNewCompoundEdit(cEdit, cmf);

        try {
            if (cmf.jTextPaneEditor.getSelectionStart() == cmf.jTextPaneEditor.getSelectionEnd()) {
                checkForHyperLink(cmf);
            }

            // Taken before editing, while the caret still carries the current formatting.
            String style = getFontStyle(cmf);
            SimpleAttributeSet attributeSet = getFontAttributes(cmf);

            cmf.jTextPaneEditor.replaceSelection("");

            int caretPosition = cmf.jTextPaneEditor.getCaretPosition();
            HTMLDocument doc = (HTMLDocument)cmf.jTextPaneEditor.getStyledDocument();
            Element el = doc.getParagraphElement(caretPosition).getParentElement();

            if (el.getName().equalsIgnoreCase("li")) {
                cmf.jTextPaneEditor.replaceSelection(" ");
                cmf.jTextPaneEditor.moveCaretPosition(el.getEndOffset() - 1);

                String selection = GeneralHelper.getSelectedHTMLInTag(cmf.jTextPaneEditor, HTML.Tag.LI, cmf.sb);

                cmf.jTextPaneEditor.replaceSelection("");

                if (selection.isEmpty()) {
                    doc.insertAfterEnd(el, "<li " + style + "></li>");

                    // Recreate Element
                    caretPosition = cmf.jTextPaneEditor.getCaretPosition();
                    cmf.jTextPaneEditor.select(caretPosition - 1, caretPosition);
                    cmf.jTextPaneEditor.replaceSelection("");

                    cmf.jTextPaneEditor.setCaretPosition(caretPosition);
                    cmf.jTextPaneEditor.replaceSelection(" ");
                    cmf.jTextPaneEditor.select(caretPosition, caretPosition + 1);
                    cmf.jTextPaneEditor.replaceSelection("");
                } else {
                    cmf.sb.setLength(0);
                    cmf.sb.append("<li ").append(style).append(">").append(selection).append("</li>");
                    doc.insertAfterEnd(el, cmf.sb.toString());

                    // Recreate Element
                    caretPosition = cmf.jTextPaneEditor.getCaretPosition();
                    cmf.jTextPaneEditor.select(caretPosition - 1, caretPosition);
                    cmf.jTextPaneEditor.replaceSelection("");

                    cmf.jTextPaneEditor.setCaretPosition(caretPosition);
                    cmf.jTextPaneEditor.replaceSelection(" ");
                    cmf.jTextPaneEditor.select(caretPosition, caretPosition + 1);
                    cmf.jTextPaneEditor.replaceSelection("");
                }

                cmf.jTextPaneEditor.setCharacterAttributes(attributeSet, false);

                handleInsertPasteFinished(cEdit, cmf);
                return true;
            } else {
                cmf.jTextPaneEditor.replaceSelection("\n");
                handleInsertPasteFinished(cEdit, cmf);
                return true;
            }
        } catch (Throwable e) {
            handleInsertPasteFinished(cEdit, cmf);
            return false;
        }
    }


    /**
     * Handle when the back space key is pressed.
     */
    private static boolean handleBackSpacePressed(CreateMailForm cmf) {
        // Handles Backspace around lists and returns true when done here. With a selection, the
        // default applies. At the start of a list's first item, its content moves out of the list.
        // At the start of a later item, the character before is replaced by a newline. Just after
        // a list, the following line joins the list's last item. Anywhere else, the default
        // applies.
        try {
            if (cmf.jTextPaneEditor.getSelectionStart() != cmf.jTextPaneEditor.getSelectionEnd()) {
                return false;
            }

            int caretPosition = cmf.jTextPaneEditor.getCaretPosition();
            HTMLDocument hDoc = (HTMLDocument)cmf.jTextPaneEditor.getStyledDocument();
            Element el = hDoc.getParagraphElement(caretPosition).getParentElement();

            if (el.getName().equalsIgnoreCase("li")) {
                if (caretPosition <= el.getStartOffset()) {
                    if (el.getStartOffset() == el.getParentElement().getStartOffset()) {
                        CompoundEdit cEdit = new CompoundEdit();
                        setNewCompoundEdit(cEdit, cmf);

                        cmf.jTextPaneEditor.replaceSelection(" ");

                        cmf.jTextPaneEditor.moveCaretPosition(el.getEndOffset() - 1);

                        String selection = GeneralHelper.getSelectedHTMLInTag(cmf.jTextPaneEditor, HTML.Tag.LI, cmf.sb);
                        cmf.jTextPaneEditor.replaceSelection("");

                        cmf.jTextPaneEditor.select(caretPosition, caretPosition + 4);
                        cmf.jTextPaneEditor.replaceSelection("");

                        if (! selection.isEmpty()) {
                            caretPosition = cmf.jTextPaneEditor.getCaretPosition();
                            el = hDoc.getCharacterElement(caretPosition).getParentElement();

                            hDoc.insertAfterStart(el, selection);

                            // Recreate Element
                            cmf.jTextPaneEditor.setCaretPosition(caretPosition);
                            cmf.jTextPaneEditor.replaceSelection(" ");
                            cmf.jTextPaneEditor.select(caretPosition, caretPosition + 1);
                            cmf.jTextPaneEditor.replaceSelection("");
                        }

                        handleInsertPasteFinished(cEdit, cmf);
                        return true;
                    } else {
                        CompoundEdit cEdit = new CompoundEdit();
                        setNewCompoundEdit(cEdit, cmf);

                        cmf.jTextPaneEditor.select(caretPosition - 1, caretPosition);
                        cmf.jTextPaneEditor.replaceSelection("");
                        cmf.jTextPaneEditor.replaceSelection("\n");

                        handleInsertPasteFinished(cEdit, cmf);
                        return true;
                    }
                } else {
                    return false;
                }
            }

            el = hDoc.getParagraphElement(caretPosition - 1).getParentElement();

            if (!el.getName().equalsIgnoreCase("li")) {
                return false;
            }

            String text = hDoc.getText(caretPosition, hDoc.getLength() - caretPosition);
            int index = text.indexOf('\n');

            // The line after the list is the document's last: only step back into the list.
            if (index < 0) {                    
                cmf.jTextPaneEditor.setCaretPosition(caretPosition - 1);
                return true;
            }

            CompoundEdit cEdit = new CompoundEdit();
            setNewCompoundEdit(cEdit, cmf);

            cmf.jTextPaneEditor.replaceSelection(" ");
            cmf.jTextPaneEditor.select(caretPosition, caretPosition + 1);
            cmf.jTextPaneEditor.replaceSelection("");

            cmf.jTextPaneEditor.select(caretPosition, caretPosition + index);
            text = GeneralHelper.getSelectedInnerHTML(cmf.jTextPaneEditor, cmf.sb);

            cmf.jTextPaneEditor.select(caretPosition, caretPosition + index + 1);
            cmf.jTextPaneEditor.replaceSelection("");

            cmf.jTextPaneEditor.setCaretPosition(caretPosition - 1);
            cmf.jTextPaneEditor.moveCaretPosition(el.getStartOffset());

            String sel = cmf.jTextPaneEditor.getSelectedText();
            int selLen = sel == null ? 0 : sel.length();

            String text0 = GeneralHelper.getSelectedHTMLInTag(cmf.jTextPaneEditor, HTML.Tag.LI, cmf.sb);
            // If the item's HTML does not start with a tag but its text starts with blanks, those
            // blanks are put in front, spaces as &nbsp;.
            if (text0.startsWith("<")) {
                ;
            } else if (sel != null && sel.charAt(0) <= ' ') {
                char c;

                cmf.sb.setLength(0);
                index = 0;

                while ((index < selLen) && ((c = sel.charAt(index++)) <= ' ')) {
                    if (c == ' ') {
                        cmf.sb.append("&nbsp;");
                    } else {
                        cmf.sb.append(c);
                    }
                }

                cmf.sb.append(text0);
                text0 = cmf.sb.toString();
            }

            // Likewise, trailing blanks of the text are appended when the HTML does not end with a
            // tag.
            if (text0.endsWith(">")) {
                ;
            } else if (sel != null && sel.charAt(selLen - 1) <= ' ') {
                cmf.sb.setLength(0);
                index = selLen - 1;

                while ((index >= 0) && (sel.charAt(index) <= ' ')) {
                    index--;
                }

                cmf.sb.append(text0);
                cmf.sb.append(sel.substring(index + 1));
                text0 = cmf.sb.toString();
            }

            cmf.jTextPaneEditor.replaceSelection("");
            caretPosition = cmf.jTextPaneEditor.getCaretPosition();

            String style = getFontStyle(cmf);
            SimpleAttributeSet attributeSet = getFontAttributes(cmf);

            cmf.jTextPaneEditor.select(caretPosition - 1, caretPosition);
            cmf.jTextPaneEditor.replaceSelection("");

            el = hDoc.getParagraphElement(cmf.jTextPaneEditor.getCaretPosition()).getParentElement();

            cmf.jTextPaneEditor.replaceSelection("\n");

            // Recreate Element
            caretPosition = cmf.jTextPaneEditor.getCaretPosition();
            cmf.jTextPaneEditor.select(caretPosition - 1, caretPosition);
            cmf.jTextPaneEditor.replaceSelection("");

            cmf.sb.setLength(0);
            // The rebuilt item holds the old content followed by the joined line.
            cmf.sb.append("<li ").append(style).append(">").append(text0).append(text).append("</li>");
            hDoc.insertAfterEnd(el, cmf.sb.toString());

            // Caret at the join of the two contents.
            caretPosition += selLen;
            cmf.jTextPaneEditor.setCaretPosition(caretPosition);
            cmf.jTextPaneEditor.replaceSelection(" ");
            cmf.jTextPaneEditor.select(caretPosition, caretPosition + 1);
            cmf.jTextPaneEditor.replaceSelection("");

            cmf.jTextPaneEditor.setCharacterAttributes(attributeSet, false);

            handleInsertPasteFinished(cEdit, cmf);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }


    /**
     * Set the editor editable and restore the visible area.
     */
    private static void setEditorEditable(CreateMailForm cmf) {
        // Saves the visible area and scrolls back to it on the event queue after switching to
        // editable.
        Rectangle vRect = cmf.jTextPaneEditor.getVisibleRect();

        cmf.jTextPaneEditor.setEditable(true);

        final CreateMailForm cmf1 = cmf;

        SwingUtilities.invokeLater(
            new Runnable() {
                public void run() {
                    cmf1.jTextPaneEditor.scrollRectToVisible(vRect);
                }
            }
        );
    }


    /**
     * Handles a key pressed in html editor pane.
     */
    private static void handleEditorKeyPressed(KeyEvent evt, CreateMailForm cmf) {
        // Resets first, so only a key handled completely here suppresses its key typed event.
        cmf.consumeKeyTypedEvent = false;

        int keyCode = evt.getKeyCode();

        // While Ctrl is held the editor is read-only, so its hyperlinks respond to hovering and
        // clicks, with the hand cursor over a link. Releasing Ctrl or pressing any other key makes
        // it editable again.
        if (keyCode == KeyEvent.VK_CONTROL) {
            cmf.jTextPaneEditor.setCursor(cmf.cursorToShowOnControlDown);
            cmf.jTextPaneEditor.setEditable(false);
        } else {
            if (! cmf.jTextPaneEditor.isEditable()) {
                setEditorEditable(cmf);
            }

            // Copy, cut and paste are done here so HTML is transferred. Ctrl+C and Ctrl+X are left
            // to the default handling when nothing is selected.
            if (evt.isControlDown()) {
                switch (keyCode) {
                    case KeyEvent.VK_C:                             // Copy
                        if (cmf.canCutOrCopy) {
                            cutOrCopy(false, cmf);
                            evt.consume();
                        }

                        break;
                        
                    case KeyEvent.VK_X:                             // Cut
                        if (cmf.canCutOrCopy) {
                            cutOrCopy(true, cmf);
                            evt.consume();
                        }

                        break;
                        
                    case KeyEvent.VK_V:                             // Paste
                        paste(cmf);
                        evt.consume();
                        break;
                        
                    case KeyEvent.VK_Z:                             // Undo
                        if (cmf.undoManager.canUndo()) {
                            undo(cmf);
                        }

                        break;
                        
                    case KeyEvent.VK_Y:                             // Redo
                        if (cmf.undoManager.canRedo()) {
                            redo(cmf);
                        }
                        
                        break;
                }
            } else {
                switch (keyCode) {
                    case KeyEvent.VK_TAB:                                   // Tab
                        checkForHyperLink(cmf);

                        // Reset space key counting
                        cmf.numberOfSuccessiveSpaceKeys = 0;
                        break;

                    case KeyEvent.VK_ENTER:                                 // New line
                        if (handleEnterKeyPressed(cmf)) {
                            // Enter was handled as a list split or a line break; the typed newline
                            // must not be added as well.
                            cmf.consumeKeyTypedEvent = true;
                            evt.consume();
                        }
                        break;

                    case KeyEvent.VK_BACK_SPACE:                            // Back space pressed
                        if (handleBackSpacePressed(cmf)) {
                            cmf.consumeKeyTypedEvent = true;
                            evt.consume();
                        }

                        // Reset space key counting
                        cmf.numberOfSuccessiveSpaceKeys = 0;
                        break;
                        
                    case KeyEvent.VK_SPACE:                                 // Space, check for a link
                        // Every space is inserted here, and the key typed event is dropped to
                        // avoid a second space. The first space of a run is a normal one and each
                        // further one a non-breaking space, because HTML collapses a run of normal
                        // spaces into one.
                        cmf.consumeKeyTypedEvent = true;
                        evt.consume();

                        if (checkForHyperLink(cmf)) {
                            // A HyperLink has been inserted, return
                            cmf.numberOfSuccessiveSpaceKeys += 1;
                            return;
                        }
                        
                        if (cmf.numberOfSuccessiveSpaceKeys == 0) {
                            // First space key: just replace the selection with one space
                            cmf.jTextPaneEditor.replaceSelection(" ");
                            cmf.numberOfSuccessiveSpaceKeys += 1;
                        } else {
                            // Next space key: replace the selection with a non-breaking space
                            cmf.jTextPaneEditor.replaceSelection(GeneralHelper.nbspStr);
                            cmf.numberOfSuccessiveSpaceKeys += 1;
                        }

                        break;

                    case KeyEvent.VK_DELETE:                                // Delete
                        cmf.numberOfSuccessiveSpaceKeys = 0;
                        break;

                    default:                                                // Other
                        // Reset space key counting
                        cmf.numberOfSuccessiveSpaceKeys = 0;                        
                }
            }
        }
    }


 
    private void jTextPaneEditorKeyPressed(KeyEvent evt) {
        handleEditorKeyPressed(evt, this);
    }


    private void jTextFieldSubjectKeyPressed(KeyEvent evt) {
    }


    /**
     * The first key that moves the caret gets checked. Address groups are reloaded every time the
     * field gains focus.
     */
    private void jTextAreaToFocusGained(FocusEvent evt) {
        oldCaretPosition = jTextAreaTo.getCaretPosition();
        updateAvailableAddressData(this);
    }


    private void jTextAreaCCFocusGained(FocusEvent evt) {
        oldCaretPosition = jTextAreaCC.getCaretPosition();
        updateAvailableAddressData(this);
    }


    private void jTextAreaBCCFocusGained(FocusEvent evt) {
        oldCaretPosition = jTextAreaBCC.getCaretPosition();
        updateAvailableAddressData(this);
    }
    
    
    /**
     * The clipboard may have changed while the form was inactive.
     */
    private void jTextPaneEditorFocusGained(FocusEvent evt) {
        try {
            boolean enable = Toolkit.getDefaultToolkit().getSystemClipboard().isDataFlavorAvailable(DataFlavor.stringFlavor);

            jButtonPaste.setEnabled(enable);
            jMenuItemPaste.setEnabled(enable);
        } catch (Throwable e) {
        }        
    }

    
    private void jCheckBoxMenuItemBCCFieldActionPerformed(ActionEvent evt) {
        toggleBCCField(this);
    }


    private void jTextAreaCCKeyReleased(java.awt.event.KeyEvent evt) {
        if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
            return;
        }

        if (evt.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
            try {
                checkInputForMailAddressesOrGroupNames(jTextAreaCC, true, this);
            } catch (Throwable e) {
            }
        } else {
            try {
                checkInputForMailAddressesOrGroupNames(jTextAreaCC, false, this);
            } catch (Throwable e) {
            }
        }
    }


    private void jTextAreaBCCKeyReleased(java.awt.event.KeyEvent evt) {
        if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
            return;
        }

        if (evt.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
            try {
                checkInputForMailAddressesOrGroupNames(jTextAreaBCC, true, this);
            } catch (Throwable e) {
            }
        } else {
            try {
                checkInputForMailAddressesOrGroupNames(jTextAreaBCC, false, this);
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Drops text into the editor in one undo step. HTML is used when in HTML mode and offered;
     * otherwise the first text/plain String flavour, with links detected. The result is wrapped in
     * <span> and inserted as inline HTML.
     */
    public static void insert(JTextComponent.DropLocation dropLocation, Transferable clipboardData, final CreateMailForm cmf) {
        try {
            final HTMLDocument hDoc = (HTMLDocument) cmf.jTextPaneEditor.getStyledDocument();

            String selText = cmf.jTextPaneEditor.getSelectedText();
            int selTextLen;
            if (selText == null) {
                selTextLen = 0;
            } else {
                selTextLen = selText.length();
            }
            final CompoundEdit cEdit = new CompoundEdit();
            setNewCompoundEdit(cEdit, cmf);
            cmf.jTextPaneEditor.replaceSelection("");
            int insertPosition = dropLocation.getIndex();
            // When dragging within the editor the selection is removed first, so a target behind
            // it moves left by its length. For example, selection 10–15 and drop at 30 give 25.
            if (insertPosition > cmf.jTextPaneEditor.getCaretPosition()) {
                insertPosition -= selTextLen;
            }
            cmf.jTextPaneEditor.setCaretPosition(insertPosition);

            boolean delete = false;
            if (!cmf.jRadioButtonMenuItemHTML.isSelected() || !clipboardData.isDataFlavorSupported(HTMLTextSelection.htmlTSFlavor)) {
                DataFlavor[] dataFlavors = clipboardData.getTransferDataFlavors();
                DataFlavor bestFlavor = null;
                for (DataFlavor f : dataFlavors) {
                    if (f.getRepresentationClass() == String.class && f.getSubType().equals("plain")) {
                        bestFlavor = f;
                        break;
                    }
                }
                // No plain text offered: nothing is inserted, but the compound edit is still
                // closed.
                if (bestFlavor == null) {
                    handleInsertPasteFinished(cEdit, cmf);
                    return;
                }
                cmf.sb.setLength(0);
                cmf.sb.append("<span>");
                GeneralHelper.checkForLinksAndAppendHTMLWithoutNBSP(clipboardData.getTransferData(bestFlavor).toString(), cmf.sb);
                cmf.sb.append("</span>");
            } else {
                cmf.sb.setLength(0);
                cmf.sb.append("<span>").append(clipboardData.getTransferData(HTMLTextSelection.htmlTSFlavor).toString()).append("</span>");
            }

            Element el = hDoc.getParagraphElement(insertPosition).getParentElement();
            int bodyElementStartOffset = cmf.bodyElement.getStartOffset();
            int elStartOffset = el.getStartOffset();
            // At the very start of the body, or of a list item, a placeholder space goes in first
            // and the span is inserted after it. The space is removed after the insert.
            if ((insertPosition <= bodyElementStartOffset && elStartOffset <= bodyElementStartOffset) ||
                    (el.getName().equalsIgnoreCase("li") && insertPosition <= elStartOffset)) {
                cmf.jTextPaneEditor.replaceSelection(" ");
                insertPosition++;
                delete = true;
            }

            ((HTMLEditorKit) cmf.jTextPaneEditor.getEditorKit()).insertHTML(hDoc, insertPosition,
                    cmf.sb.toString(), 0, 0, HTML.Tag.SPAN);

            if (delete) {
                int caretPositionAfterInsert = cmf.jTextPaneEditor.getCaretPosition();
                cmf.jTextPaneEditor.select(insertPosition - 1, insertPosition);
                cmf.jTextPaneEditor.replaceSelection("");
                cmf.jTextPaneEditor.setCaretPosition(caretPositionAfterInsert - 1);
                cmf.jTextPaneEditor.replaceSelection(" ");
                cmf.jTextPaneEditor.select(caretPositionAfterInsert - 1, caretPositionAfterInsert);
                cmf.jTextPaneEditor.replaceSelection("");
            }

            handleInsertPasteFinished(cEdit, cmf);
        } catch (Throwable ex) { /*ignore*/ }
    }

    /**
     * Only the outermost operation installs its edit. Nested operations, such as a link inserted
     * during Enter handling, add their changes to the edit already collecting, so the whole key
     * press undoes in one step.
     */
    public static void setNewCompoundEdit(CompoundEdit cEdit, CreateMailForm cmf) {
        if (cmf.compoundEdit != null) {
            return;
        }
        cmf.compoundEdit = cEdit;
    }
    
    /**
     * Ends the compound edit only for its owner; calls from nested operations return at once. An
     * edit that is not significant is dropped instead of taking an undo step.
     */
    private static void handleInsertPasteFinished(CompoundEdit cEdit, CreateMailForm cmf) {
        if (cmf.compoundEdit != cEdit) {
            return;
        }
        cmf.compoundEdit.end();
        if (!cmf.compoundEdit.isSignificant()) {
            cmf.compoundEdit = null;
            return;
        }
        cmf.undoManager.addEdit(cmf.compoundEdit);
        //now refresh undo/redo buttons
        cmf.jButtonUndo.setEnabled(cmf.undoManager.canUndo());
        cmf.jButtonRedo.setEnabled(cmf.undoManager.canRedo());
        cmf.compoundEdit = null;
    }

    /**
     * A file list on the clipboard becomes attachments. Text is inserted like a drop, always after
     * a placeholder space that is removed again. In plain mode an HTML clipboard is read through
     * stringFlavor. Otherwise the first text/plain String flavour is used, else the last String
     * flavour offered. If none is usable, the paste controls are disabled.
     */
    public static void paste(final CreateMailForm cmf) {
        try {
            Clipboard clipBoard = Toolkit.getDefaultToolkit().getSystemClipboard();
            if (clipBoard.isDataFlavorAvailable(DataFlavor.javaFileListFlavor)) {
                handlePasteFromClipboard(cmf);
                return;
            }
            if (!clipBoard.isDataFlavorAvailable(DataFlavor.stringFlavor)) {
                cmf.jButtonPaste.setEnabled(false);
                cmf.jMenuItemPaste.setEnabled(false);
                return;
            }
            final CompoundEdit cEdit = new CompoundEdit();
            setNewCompoundEdit(cEdit, cmf);
            final HTMLDocument hDoc = (HTMLDocument) cmf.jTextPaneEditor.getStyledDocument();
            cmf.jTextPaneEditor.replaceSelection("");
            int caretPosition = cmf.jTextPaneEditor.getCaretPosition();
            final Transferable clipboardData = clipBoard.getContents(null);
            if (cmf.jRadioButtonMenuItemHTML.isSelected() && clipboardData.isDataFlavorSupported(HTMLTextSelection.htmlTSFlavor)) {
                cmf.sb.setLength(0);
                cmf.sb.append("<span>").append(clipboardData.getTransferData(HTMLTextSelection.htmlTSFlavor).toString()).append("</span>");
            } else {
                DataFlavor bestFlavor = null;
                if (clipboardData.isDataFlavorSupported(HTMLTextSelection.htmlTSFlavor)) {
                    bestFlavor = DataFlavor.stringFlavor;
                } else {
                    DataFlavor[] dataFlavors = clipboardData.getTransferDataFlavors();
                    for (DataFlavor f : dataFlavors) {
                        if (f.getRepresentationClass() == String.class) {
                            bestFlavor = f;
                            if (f.getSubType().equals("plain")) {
                                break;
                            }
                        }
                    }
                }
                if (bestFlavor == null) {
                    cmf.jButtonPaste.setEnabled(false);
                    cmf.jMenuItemPaste.setEnabled(false);
                    handleInsertPasteFinished(cEdit, cmf);
                    return;
                }
                cmf.sb.setLength(0);
                cmf.sb.append("<span>");
                GeneralHelper.checkForLinksAndAppendHTMLWithoutNBSP(clipboardData.getTransferData(bestFlavor).toString(), cmf.sb);
                cmf.sb.append("</span>");
            }
            cmf.jTextPaneEditor.replaceSelection(" ");
            caretPosition++;
            ((HTMLEditorKit) cmf.jTextPaneEditor.getEditorKit()).insertHTML(hDoc, caretPosition,
                    cmf.sb.toString(), 0, 0, HTML.Tag.SPAN);

            int caretPositionAfterInsert = cmf.jTextPaneEditor.getCaretPosition();
            cmf.jTextPaneEditor.select(caretPosition - 1, caretPosition);
            cmf.jTextPaneEditor.replaceSelection("");
            cmf.jTextPaneEditor.setCaretPosition(caretPositionAfterInsert - 1);
            cmf.jTextPaneEditor.replaceSelection(" ");
            cmf.jTextPaneEditor.select(caretPositionAfterInsert - 1, caretPositionAfterInsert);
            cmf.jTextPaneEditor.replaceSelection("");
            handleInsertPasteFinished(cEdit, cmf);
        } catch (Throwable ex) { /*ignore*/ }
    }
    
    /**
     * The selection as plain text plus inner HTML, or null when it cannot be read.
     */
    public static HTMLTextSelection getSelection(final CreateMailForm cmf) {
        try {
            String selectedOuterHTML = GeneralHelper.getSelectedOuterHTML(cmf.jTextPaneEditor);
            return HTMLTextSelection.construct(GeneralHelper.getPlainText(selectedOuterHTML, cmf.sb), GeneralHelper.getSelectedInnerHTML(selectedOuterHTML, cmf.sb));
        } catch (Throwable ex) {
            return null;
        }
    }
    
    /**
     * Puts both the plain text and the inner HTML of the selection on the clipboard; cut then
     * deletes the selection. Failures are ignored.
     */
    private static void cutOrCopy(boolean cut, final CreateMailForm cmf) {
        try {
            String selectedOuterHTML = GeneralHelper.getSelectedOuterHTML(cmf.jTextPaneEditor);
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(HTMLTextSelection.construct(GeneralHelper.getPlainText(selectedOuterHTML, cmf.sb), GeneralHelper.getSelectedInnerHTML(selectedOuterHTML, cmf.sb)), null);
            if (cut) {
                cmf.jTextPaneEditor.replaceSelection("");
            }
        } catch (Throwable ex) { /*ignore*/ }
    }

    private void jMenuItemCopyActionPerformed(java.awt.event.ActionEvent evt) {
        cutOrCopy(false, CreateMailForm.this);
    }

    private void jMenuItemCutActionPerformed(java.awt.event.ActionEvent evt) {
        cutOrCopy(true, CreateMailForm.this);
    }

    private void jMenuItemPasteActionPerformed(java.awt.event.ActionEvent evt) {
        paste(CreateMailForm.this);
    }

    private void jMenuItemSelectAllActionPerformed(java.awt.event.ActionEvent evt) {
        jTextPaneEditor.selectAll();
        jTextPaneEditor.requestFocusInWindow();
        checkCanCutOrCopyOrInsertHyperlink(this);
    }

    private void jMenuItemRemoveAllAttachmentsActionPerformed(java.awt.event.ActionEvent evt) {
        DefaultListModel dlm = (DefaultListModel) jListAttachments.getModel();
        dlm.removeAllElements();
        Dimension dim = new Dimension(jScrollPaneAttachments.getWidth(), 0);
        jScrollPaneAttachments.setPreferredSize(dim);
        jScrollPaneAttachments.setSize(dim);
        pack();
    }

    private void jMenuItemSaveInDraftsFolderActionPerformed(java.awt.event.ActionEvent evt) {
        saveInDraftsFolder(CreateMailForm.this);
    }

    private void jButtonIncreaseLeftIndentActionPerformed(java.awt.event.ActionEvent evt) {
        increaseLeftIndent(this);
    }

    private void jButtonDecreaseLeftIndentActionPerformed(java.awt.event.ActionEvent evt) {
        decreaseLeftIndent(this);
    }

    private void jToggleButtonAlignLeftActionPerformed(java.awt.event.ActionEvent evt) {
        setAlignLeft(this);
    }

    private void jToggleButtonAlignCenterActionPerformed(java.awt.event.ActionEvent evt) {
        setAlignCenter(this);
    }

    private void jToggleButtonAlignRightActionPerformed(java.awt.event.ActionEvent evt) {
        setAlignRight(this);
    }

    private void jToggleButtonAlignJustifiedActionPerformed(java.awt.event.ActionEvent evt) {
        setAlignJustified(this);
    }

    private void jToggleButtonSubscriptActionPerformed(java.awt.event.ActionEvent evt) {
        // Subscript and superscript buttons exclude each other.
        jToggleButtonSuperscript.setSelected(false);
        changeSubscript(this);
    }

    private void jToggleButtonSuperscriptActionPerformed(java.awt.event.ActionEvent evt) {
        jToggleButtonSubscript.setSelected(false);
        changeSuperscript(this);
    }

    private void jToggleButtonStrikeThroughActionPerformed(java.awt.event.ActionEvent evt) {
        changeStrikeThrough(this);
    }

    private void jButtonInsertImageActionPerformed(java.awt.event.ActionEvent evt) {
        InsertImageForm iif = InsertImageForm.construct(this, bodyElement, jTextPaneEditor, sb, currentSession);
        iif.setVisible(true);
    }

    /**
     * At the start of the body the rule goes in as the body's first child; elsewhere at the caret.
     * The caret ends behind it.
     */
    private static void insertHRule(CreateMailForm cmf) {
        try {
            final CompoundEdit cEdit = new CompoundEdit();
            setNewCompoundEdit(cEdit, cmf);
            cmf.jTextPaneEditor.replaceSelection("");
            int caretPosition = cmf.jTextPaneEditor.getCaretPosition();
            HTMLDocument doc = (HTMLDocument)cmf.jTextPaneEditor.getStyledDocument();
            Element el = doc.getParagraphElement(caretPosition).getParentElement();
            int bodyElementStartOffset = cmf.bodyElement.getStartOffset();
            if (caretPosition <= bodyElementStartOffset && el.getStartOffset() <= bodyElementStartOffset) {
                doc.insertAfterStart(cmf.bodyElement, "<hr>");
                cmf.jTextPaneEditor.setCaretPosition(caretPosition + 1);
                handleInsertPasteFinished(cEdit, cmf);
                return;
            }
            ((HTMLEditorKit) cmf.jTextPaneEditor.getEditorKit()).insertHTML((HTMLDocument) cmf.jTextPaneEditor.getStyledDocument(), caretPosition, "<hr>", 0, 0, HTML.Tag.HR);
            cmf.jTextPaneEditor.setCaretPosition(caretPosition + 1);
            handleInsertPasteFinished(cEdit, cmf);
        } catch (Throwable ex) { /*ignore*/ }
    }

    private void jButtonInsertHRuleActionPerformed(java.awt.event.ActionEvent evt) {
        insertHRule(this);
    }

    /**
     * Font settings for text created by list and Enter handling: family, size, bold, italic and
     * underline come from the toolbar, colour from the text. Input attributes win when they differ
     * from the run at the caret, as after changing the format before typing.
     */
    private static SimpleAttributeSet getFontAttributes(CreateMailForm cmf) {
        AttributeSet attrs = ((HTMLEditorKit) cmf.jTextPaneEditor.getEditorKit()).getCharacterAttributeRun().getAttributes();
        AttributeSet inputAttrs = ((HTMLEditorKit) cmf.jTextPaneEditor.getEditorKit()).getInputAttributes();
        if (!attrs.isEqual(inputAttrs)) {
            attrs = inputAttrs;
        }
        SimpleAttributeSet attributeSet = new SimpleAttributeSet();
        StyleConstants.setFontFamily(attributeSet, cmf.jComboBoxFonts.getSelectedItem().toString());
        StyleConstants.setFontSize(attributeSet, (Integer)cmf.jComboBoxFontSize.getSelectedItem());
        StyleConstants.setBold(attributeSet, cmf.jToggleButtonBold.isSelected());
        StyleConstants.setItalic(attributeSet, cmf.jToggleButtonItalic.isSelected());
        StyleConstants.setUnderline(attributeSet, cmf.jToggleButtonUnderline.isSelected());
        Color fg = StyleConstants.getForeground(attrs);
        if (fg != Color.black) {
            StyleConstants.setForeground(attributeSet, fg);
        }
        return attributeSet;
    }
    
    /**
     * Inline style for a new <li>, e.g. style="font-family: Serif; font-size: 16px".
     */
    private static String getFontStyle(CreateMailForm cmf) {
        HTMLDocument hDoc = (HTMLDocument) cmf.jTextPaneEditor.getStyledDocument();
        AttributeSet attrs = ((HTMLEditorKit) cmf.jTextPaneEditor.getEditorKit()).getCharacterAttributeRun().getAttributes();
        AttributeSet inputAttrs = ((HTMLEditorKit) cmf.jTextPaneEditor.getEditorKit()).getInputAttributes();
        if (!attrs.isEqual(inputAttrs)) {
            attrs = inputAttrs;
        }
        Font f = hDoc.getFont(attrs);
        cmf.sb.setLength(0);
        cmf.sb.append("style=\"font-family: ");
        cmf.sb.append(f.getFamily());
        cmf.sb.append("; font-size: ");
        cmf.sb.append(Integer.valueOf(f.getSize())).append("px");
        cmf.sb.append("\"");
        return cmf.sb.toString();
    }
    
    /**
     * Inserts a list with one item, holding the selection's HTML or nothing, followed by <br>, in
     * one undo step. At the very start of the body it goes in through insertAfterStart, into the
     * body or the item found there; elsewhere through insertHTML at the caret.
     */
    private static void insertUL(String ulTag, CreateMailForm cmf) {
        try {
            String style = getFontStyle(cmf);
            SimpleAttributeSet attributeSet = getFontAttributes(cmf);
            String selection = GeneralHelper.getSelectedInnerHTML(cmf.jTextPaneEditor, cmf.sb);
            final CompoundEdit cEdit = new CompoundEdit();
            setNewCompoundEdit(cEdit, cmf);
            cmf.jTextPaneEditor.replaceSelection("");
            int caretPosition = cmf.jTextPaneEditor.getCaretPosition();
            HTMLDocument doc = (HTMLDocument)cmf.jTextPaneEditor.getStyledDocument();
            Element el = doc.getParagraphElement(caretPosition).getParentElement();
            int bodyElementStartOffset = cmf.bodyElement.getStartOffset();
            if (caretPosition <= bodyElementStartOffset && el.getStartOffset() <= bodyElementStartOffset) {
                if (!el.getName().equalsIgnoreCase("li")) {
                    el = cmf.bodyElement;
                }
                if (selection.isEmpty()) {
                    doc.insertAfterStart(el, ulTag + "<li " + style + "></li></ul><br>");
                } else {
                    cmf.sb.setLength(0);
                    cmf.sb.append(ulTag).append("<li ").append(style).append(">").append(selection).append("</li></ul><br>");
                    doc.insertAfterStart(el, cmf.sb.toString());
                }
                caretPosition = cmf.jTextPaneEditor.getCaretPosition();
                cmf.jTextPaneEditor.setCaretPosition(caretPosition - 3);
                cmf.jTextPaneEditor.replaceSelection(" ");
                cmf.jTextPaneEditor.select(caretPosition - 3, caretPosition - 2);
                cmf.jTextPaneEditor.replaceSelection("");
                cmf.jTextPaneEditor.setCharacterAttributes(attributeSet, false);
                handleInsertPasteFinished(cEdit, cmf);
                return;
            }
            if (selection.isEmpty()) {
                ((HTMLEditorKit) cmf.jTextPaneEditor.getEditorKit()).insertHTML((HTMLDocument) cmf.jTextPaneEditor.getStyledDocument(), caretPosition, ulTag + "<li " + style + "></li></ul><br>", 1, 0, HTML.Tag.UL);
            } else {
                cmf.sb.setLength(0);
                cmf.sb.append(ulTag).append("<li ").append(style).append(">").append(selection).append("</li></ul><br>");
                ((HTMLEditorKit) cmf.jTextPaneEditor.getEditorKit()).insertHTML((HTMLDocument) cmf.jTextPaneEditor.getStyledDocument(), caretPosition, cmf.sb.toString(), 1, 0, HTML.Tag.UL);
            }
            caretPosition = cmf.jTextPaneEditor.getCaretPosition();
            cmf.jTextPaneEditor.setCaretPosition(caretPosition - 3);
            cmf.jTextPaneEditor.replaceSelection(" ");
            cmf.jTextPaneEditor.select(caretPosition - 3, caretPosition - 2);
            cmf.jTextPaneEditor.replaceSelection("");
            cmf.jTextPaneEditor.setCharacterAttributes(attributeSet, false);
            handleInsertPasteFinished(cEdit, cmf);
        } catch (Throwable ex) { /*ignore*/ }
    }
    
    /**
     * The list style comes from the popup's selected item; plain <ul> is the default.
     */
    private static void handleJButtonInsertULActionPerformed(CreateMailForm cmf) {
        if (cmf.jRadioButtonMenuItemDefaultUL.isSelected()) {
            insertUL("<ul>", cmf);
            return;
        }
        if (cmf.jRadioButtonMenuItemDiscUL.isSelected()) {
            insertUL("<ul style=\"list-style-type: disc;\">", cmf);
            return;
        }
        if (cmf.jRadioButtonMenuItemCircleUL.isSelected()) {
            insertUL("<ul style=\"list-style-type: circle;\">", cmf);
            return;
        }
        if (cmf.jRadioButtonMenuItemSquareUL.isSelected()) {
            insertUL("<ul style=\"list-style-type: square;\">", cmf);
            return;
        }
        insertUL("<ul>", cmf);
    }

    private void jButtonInsertULActionPerformed(java.awt.event.ActionEvent evt) {
        handleJButtonInsertULActionPerformed(this);
    }

    private void jButtonInsertHyperlinkActionPerformed(java.awt.event.ActionEvent evt) {                                               
        InsertHyperlinkForm.construct(this,jTextPaneEditor,sb,this,currentSession).setVisible(true);
    }                                              

    /**
     * Hyperlink events reach the editor only while it is read-only, that is with Ctrl held.
     * Hovering stores the hand cursor for the next Ctrl press and shows the target as a tooltip.
     * Activation passes mailto: links to GeneralHelper.handleOnMailToLinkClicked and others to the
     * link handler, then makes the editor editable again, keeping the view.
     */
    private static void handleEditorHyperlinkUpdate(final HyperlinkEvent evt, final CreateMailForm cmf){                      
        if(evt.getEventType()==HyperlinkEvent.EventType.ENTERED){

            cmf.cursorToShowOnControlDown = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
            cmf.jTextPaneEditor.setToolTipText(evt.getDescription());

            return;
        }

        if(evt.getEventType()==HyperlinkEvent.EventType.EXITED){

            cmf.cursorToShowOnControlDown = Cursor.getDefaultCursor();
            cmf.jTextPaneEditor.setToolTipText(null);

            return;
        }

        String hyperLink = evt.getDescription();

        if(evt.getEventType()==HyperlinkEvent.EventType.ACTIVATED && hyperLink.isEmpty()==false){

            if(hyperLink.startsWith("mailto:")) GeneralHelper.handleOnMailToLinkClicked(hyperLink, cmf.jTableMails, cmf.currentSession);
            else GeneralHelper.handleOnLinkClicked(evt.getURL(), hyperLink);

            cmf.cursorToShowOnControlDown = Cursor.getDefaultCursor();
            cmf.jTextPaneEditor.setToolTipText(null);

            final Rectangle visibleRect = cmf.jTextPaneEditor.getVisibleRect();

            cmf.jTextPaneEditor.setEditable(true);

            SwingUtilities.invokeLater( new Runnable(){
                @Override
                public void run(){
                    cmf.jTextPaneEditor.scrollRectToVisible(visibleRect);
                }
            });
        }                                             
    }

    private void jTextPaneEditorHyperlinkUpdate(final HyperlinkEvent evt) {                     
        handleEditorHyperlinkUpdate(evt, this);
    }

    private static void insertOL(String olTag, CreateMailForm cmf){
        try{
            String style = getFontStyle(cmf);
            SimpleAttributeSet attributeSet = getFontAttributes(cmf);
            String selection = GeneralHelper.getSelectedInnerHTML(cmf.jTextPaneEditor, cmf.sb);

            CompoundEdit cEdit = new CompoundEdit();
            setNewCompoundEdit(cEdit, cmf);

            cmf.jTextPaneEditor.replaceSelection("");

            int caretPosition = cmf.jTextPaneEditor.getCaretPosition();

            HTMLDocument doc = (HTMLDocument) cmf.jTextPaneEditor.getStyledDocument();
            Element el = doc.getParagraphElement(caretPosition).getParentElement();

            int bodyElementStartOffset = cmf.bodyElement.getStartOffset();

            if(caretPosition<=bodyElementStartOffset && el.getStartOffset()<=bodyElementStartOffset){

                if(!el.getName().equalsIgnoreCase("li")) el = cmf.bodyElement;

                if(selection.isEmpty()) doc.insertAfterStart(el, olTag+"<li "+style+"></li></ol><br>");
                else{
                    cmf.sb.setLength(0);
                    cmf.sb.append(olTag).append("<li ").append(style).append(">").append(selection)
                    .append("</li></ol><br>");
                    doc.insertAfterStart(el, cmf.sb.toString());
                }

                caretPosition = cmf.jTextPaneEditor.getCaretPosition();

                cmf.jTextPaneEditor.setCaretPosition(caretPosition-3);

                cmf.jTextPaneEditor.replaceSelection(" ");
                cmf.jTextPaneEditor.select(caretPosition-3, caretPosition-2);
                cmf.jTextPaneEditor.replaceSelection(""); //remove the temporary blank space again

                cmf.jTextPaneEditor.setCharacterAttributes(attributeSet, false);

                handleInsertPasteFinished(cEdit, cmf);

                return;
            }

            if(selection.isEmpty()) ((HTMLEditorKit) cmf.jTextPaneEditor.getEditorKit()).insertHTML((HTMLDocument) cmf.jTextPaneEditor.getStyledDocument(), caretPosition, olTag+"<li "+style+"></li></ol><br>", 1, 0, HTML.Tag.OL);
            else{
                cmf.sb.setLength(0);
                cmf.sb.append(olTag).append("<li ").append(style).append(">").append(selection).append("</li></ol><br>");
                ((HTMLEditorKit) cmf.jTextPaneEditor.getEditorKit()).insertHTML((HTMLDocument) cmf.jTextPaneEditor.getStyledDocument(), caretPosition, cmf.sb.toString(), 1, 0, HTML.Tag.OL);
            }

            caretPosition = cmf.jTextPaneEditor.getCaretPosition();

            cmf.jTextPaneEditor.setCaretPosition(caretPosition-3);

            cmf.jTextPaneEditor.replaceSelection(" ");
            cmf.jTextPaneEditor.select(caretPosition-3, caretPosition-2);
            cmf.jTextPaneEditor.replaceSelection(""); //remove the temporary blank space again

            cmf.jTextPaneEditor.setCharacterAttributes(attributeSet, false);

            handleInsertPasteFinished(cEdit, cmf);
			
        }catch(Throwable e){}
    }

    private static void handleJButtonInsertOLActionPerformed(CreateMailForm cmf){                                           

        if(cmf.jRadioButtonMenuItemDefaultOL.isSelected()){
            insertOL("<ol>", cmf);
            return;
        }
        if(cmf.jRadioButtonMenuItemDecimalOL.isSelected()){
            insertOL("<ol style=\"list-style-type: decimal;\">", cmf);
            return;
        }
        if(cmf.jRadioButtonMenuItemUpperAlphaOL.isSelected()){
            insertOL("<ol style=\"list-style-type: upper-alpha;\">", cmf);
            return;
        }
        if(cmf.jRadioButtonMenuItemLowerAlphaOL.isSelected()){
            insertOL("<ol style=\"list-style-type: lower-alpha;\">", cmf);
            return;
        }
        if(cmf.jRadioButtonMenuItemUpperRomanOL.isSelected()){
            insertOL("<ol style=\"list-style-type: upper-roman;\">", cmf);
            return;
        }
        if(cmf.jRadioButtonMenuItemLowerRomanOL.isSelected()){
            insertOL("<ol style=\"list-style-type: lower-roman;\">", cmf);
            return;
        }
        insertOL("<ol>", cmf);
    }

    private void jButtonInsertOLActionPerformed(java.awt.event.ActionEvent evt) {                                         
        handleJButtonInsertOLActionPerformed(this);
    }

    private void jTextPaneEditorKeyReleased(java.awt.event.KeyEvent evt) {                                            

        if(evt.getKeyCode()==KeyEvent.VK_CONTROL){
            final Rectangle visibleRect = jTextPaneEditor.getVisibleRect();
            jTextPaneEditor.setEditable(true);

            SwingUtilities.invokeLater( new Runnable(){
                @Override
                public void run(){
                    jTextPaneEditor.scrollRectToVisible(visibleRect);
                }
            });

            jTextPaneEditor.setCursor(Cursor.getDefaultCursor());
            jTextPaneEditor.setToolTipText(null);
        }
    }  

    /*Starts the spell check at the current caret position*/
    private static void handleJButtonSpellCheckActionPerformed(CreateMailForm cmf){                                              

        try{
            if(cmf.currentDictionary==null){
                JOptionPane.showMessageDialog(cmf ,GeneralHelper.getFormatedText(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(cmf.currentSession),558,null)),GeneralHelper.getTextInLanguage(Session.getIDTextMapping(cmf.currentSession),559,null),JOptionPane.INFORMATION_MESSAGE);
                return;
            }

            // The pass starts at the caret and ends when it comes back there after wrapping.
            cmf.startPosToSpellCheck = cmf.jTextPaneEditor.getCaretPosition();
            cmf.jumpedToStart = 0;
            cmf.jumpedToEnd = 0;

            cmf.currentWordToCheckStartPos = cmf.startPosToSpellCheck;
            cmf.currentWordToCheckStopPos = cmf.startPosToSpellCheck;
            cmf.performSpellCheck = true;

            cmf.jButtonSpellCheck.setEnabled(false);

            // Height 100 opens the spell checker panel; height 0 closes it again.
            Dimension dim = new Dimension(cmf.jPanelSpellChecker.getWidth(), 100);
            cmf.jPanelSpellChecker.setPreferredSize(dim);
            cmf.jPanelSpellChecker.setSize(dim);
            cmf.pack();

            spellCheck(true, cmf);
			
        }catch(Throwable e){}
    } 

    private void jButtonSpellCheckActionPerformed(java.awt.event.ActionEvent evt) {
        handleJButtonSpellCheckActionPerformed(this);
    }

    /**
     * Links and words without a letter, such as "42", are not looked up.
     */
    private static boolean checkWord(String subString, CreateMailForm cmf){

        if(cmf.link) return false;

        for(int i=0;i<subString.length();i++){
            if(Character.isLetter(subString.charAt(i))) return true;
        }

        return false;
    }

    /**
     * True when the nearest non-blank character before the word is a letter, a digit or one of , ;
     * : /. For example, "big World" gives true and "end. World" gives false. At the start of the
     * text it is false.
     */
    private static boolean withinSentence(String textToSpellCheck, int startPos){
        /*The word is within a sentence when the first non-blank character before the start pos is a letter, a digit, or one of , ; : / */

        for(int i=startPos-1;i>=0;i--){
            char c = textToSpellCheck.charAt(i);
            if(c==' ' || c=='\t') continue;
            return (c==','||c==';'||c==':'||c=='/'||Character.isLetterOrDigit(c));
        }
        return false;
    }

    private static boolean isWhitespace(char c){
        // U+00A0 counts as whitespace too, since runs of spaces are stored as non-breaking spaces.
        return (c=='\u00A0' || Character.isWhitespace(c));
    }

    /**
     * A word ends at the text end, at whitespace or at a stopper. Once "://", "\\" or "@" is seen,
     * the word is a link and only whitespace ends it. A "." ends the word only if the next
     * position is a stop too: in "z.B. ok" the word is "z.B", and in "3.5" the period lies inside
     * the word.
     */
    private static boolean isStopPos(String textToSpellCheck, int pos, CreateMailForm cmf){
        int l = textToSpellCheck.length();
        if(pos==l) return true;
        if(isWhitespace(textToSpellCheck.charAt(pos))) return true;
        String subStr = textToSpellCheck.substring(pos);
        if(!cmf.link) cmf.link = subStr.startsWith("://") || subStr.startsWith("\\\\") || subStr.startsWith("@");
        if(cmf.link) return false;
        for(String s:stoppers){
            if(subStr.startsWith(s)){
                //a period only ends the word when the next position is a stop position too
                if(s.equals(".") && !isStopPos(textToSpellCheck, pos+1, cmf)) continue;

                return true;
            }
        }
        return false;
    }

    /**
     * Moves to the word after currentWordToCheckStopPos and sets its start and stop positions.
     * Stepping back first makes the first call start at the beginning of a word the caret sits in.
     * At the end of the text it wraps to 0 once; after wrapping, reaching startPosToSpellCheck
     * ends the pass with null.
     */
    private static String getNextWord(String textToSpellCheck, CreateMailForm cmf) {
        cmf.link = false;
        cmf.currentWordToCheckStartPos = cmf.currentWordToCheckStopPos;
        while ((cmf.currentWordToCheckStartPos > 0) && (!isStopPos(textToSpellCheck, cmf.currentWordToCheckStartPos, cmf))) {
            cmf.currentWordToCheckStartPos--;
        }
        while ((cmf.currentWordToCheckStartPos <= textToSpellCheck.length()) && (isStopPos(textToSpellCheck, cmf.currentWordToCheckStartPos, cmf))) {
            cmf.currentWordToCheckStartPos++;
            if (cmf.currentWordToCheckStartPos >= textToSpellCheck.length()) {
                if (cmf.startPosToSpellCheck > textToSpellCheck.length()) {
                    cmf.startPosToSpellCheck = textToSpellCheck.length();
                }
                if (cmf.jumpedToStart > 0) {
                    if (cmf.currentWordToCheckStartPos >= cmf.startPosToSpellCheck) {
                        return null;
                    }
                }
                // wrap around to the start of the text
                cmf.currentWordToCheckStartPos = 0;
                cmf.jumpedToStart++;
                cmf.jumpedToEnd--;
            }
        }
        cmf.currentWordToCheckStopPos = cmf.currentWordToCheckStartPos;
        while ((cmf.currentWordToCheckStopPos < textToSpellCheck.length()) && (!isStopPos(textToSpellCheck, cmf.currentWordToCheckStopPos, cmf))) {
            cmf.currentWordToCheckStopPos++;
        }
        if (cmf.jumpedToStart > 0) {
            if (cmf.currentWordToCheckStartPos >= cmf.startPosToSpellCheck) {
                return null;
            }
        }
        if (cmf.currentWordToCheckStartPos > cmf.currentWordToCheckStopPos) {
            return null;
        }
        return textToSpellCheck.substring(cmf.currentWordToCheckStartPos, cmf.currentWordToCheckStopPos);
    }

    /**
     * Mirror of getNextWord going backwards. It wraps once to the end and ends at
     * startPosToSpellCheck.
     */
    private static String getPreviousWord(String textToSpellCheck, CreateMailForm cmf) {
        cmf.link = false;
        cmf.currentWordToCheckStopPos = cmf.currentWordToCheckStartPos - 1;
        while ((cmf.currentWordToCheckStopPos >= 0) && (isStopPos(textToSpellCheck, cmf.currentWordToCheckStopPos, cmf))) {
            cmf.currentWordToCheckStopPos--;
            if (cmf.currentWordToCheckStopPos <= 0) {
                if (cmf.jumpedToEnd > 0) {
                    if (cmf.currentWordToCheckStartPos <= cmf.startPosToSpellCheck) {
                        return null;
                    }
                }
                // wrap around to the end of the text
                cmf.currentWordToCheckStopPos = textToSpellCheck.length();
                cmf.jumpedToStart--;
                cmf.jumpedToEnd++;
            }
        }
        cmf.currentWordToCheckStartPos = cmf.currentWordToCheckStopPos;
        while ((cmf.currentWordToCheckStartPos > 0) && (!isStopPos(textToSpellCheck, cmf.currentWordToCheckStartPos, cmf))) {
            cmf.currentWordToCheckStartPos--;
        }
        cmf.currentWordToCheckStartPos++;
        cmf.currentWordToCheckStopPos++;
        if (cmf.jumpedToEnd > 0) {
            if (cmf.currentWordToCheckStartPos <= cmf.startPosToSpellCheck) {
                return null;
            }
        }
        if (cmf.currentWordToCheckStartPos > cmf.currentWordToCheckStopPos) {
            return null;
        }
        return textToSpellCheck.substring(cmf.currentWordToCheckStartPos, cmf.currentWordToCheckStopPos);
    }

    /**
     * The check runs off the event thread. spellCheckT is static synchronized, so only one check
     * runs at a time, across all forms.
     */
    private static void spellCheck(final boolean next, final CreateMailForm cmf) {
        new Thread() {
            @Override
            public void run() {
                spellCheckT(next, cmf);
            }
        }.start();
    }

    /**
     * Skips ahead to the first word missing from the dictionary, selects it and shows suggestions,
     * or reports the end of the pass and closes the panel. performSpellCheck is read for every
     * word, so closing the panel stops the loop. The navigation buttons stay disabled until a word
     * is found.
     */
    private static synchronized void spellCheckT(boolean next, final CreateMailForm cmf) {
        try {
            HTMLDocument doc = (HTMLDocument) cmf.jTextPaneEditor.getStyledDocument();
            String textToSpellCheck = doc.getText(0, doc.getLength());
            if (next) {
                cmf.currentWordToSpellCheck = getNextWord(textToSpellCheck, cmf);
            } else {
                cmf.currentWordToSpellCheck = getPreviousWord(textToSpellCheck, cmf);
            }
            cmf.jButtonIgnore.setEnabled(false);
            cmf.jButtonCorrect.setEnabled(false);
            cmf.jButtonNextWord.setEnabled(false);
            cmf.jButtonPreviousWord.setEnabled(false);
            final DefaultListModel dlm = (DefaultListModel) cmf.jListSpellCheckerSuggestions.getModel();
            while (cmf.currentWordToSpellCheck != null) {
                if (!cmf.performSpellCheck) {
                    return;
                }
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        dlm.removeAllElements();
                        dlm.addElement(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(cmf.currentSession), 41, new Object[]{cmf.currentWordToSpellCheck}));
                    }
                });
                if ((!cmf.currentWordToSpellCheck.isEmpty()) && (checkWord(cmf.currentWordToSpellCheck, cmf))) {
                    if (!FBMSDictionary.contains(cmf.currentWordToSpellCheck, true, withinSentence(textToSpellCheck, cmf.currentWordToCheckStartPos), cmf.currentDictionary)) {
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                handleWordNotFound(cmf);
                            }
                        });
                        return;
                    }
                }
                if (next) {
                    cmf.currentWordToSpellCheck = getNextWord(textToSpellCheck, cmf);
                } else {
                    cmf.currentWordToSpellCheck = getPreviousWord(textToSpellCheck, cmf);
                }
            }
            JOptionPane.showMessageDialog(cmf, GeneralHelper.getFormatedText(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(cmf.currentSession), 560, null)), GeneralHelper.getTextInLanguage(Session.getIDTextMapping(cmf.currentSession), 561, null), JOptionPane.INFORMATION_MESSAGE);
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    Dimension dim = new Dimension(cmf.jPanelSpellChecker.getWidth(), 0);
                    cmf.jPanelSpellChecker.setPreferredSize(dim);
                    cmf.jPanelSpellChecker.setSize(dim);
                    cmf.pack();
                }
            });
        } catch (Throwable t) {
        }
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                cmf.jButtonSpellCheck.setEnabled(true);
            }
        });
        cmf.performSpellCheck = false;
    }

    /**
     * Runs on the event thread for a word that was not found. Suggestions are listed in the order
     * of the map's keys. When there are any, the first is preselected and Correct is enabled.
     */
    private static void handleWordNotFound(CreateMailForm cmf) {
        cmf.jButtonCorrect.setEnabled(false);
        cmf.jButtonIgnore.setEnabled(true);
        cmf.jButtonNextWord.setEnabled(true);
        cmf.jButtonPreviousWord.setEnabled(true);
        DefaultListModel dlm = (DefaultListModel) cmf.jListSpellCheckerSuggestions.getModel();
        dlm.removeAllElements();
        TreeMap<Integer, TreeSet<String>> allSuggestions = FBMSDictionary.getSuggestions(cmf.currentDictionary);
        for (TreeSet<String> suggestions: allSuggestions.values()) {
            for (String suggestion: suggestions) {
                dlm.addElement(suggestion);
            }
        }
        if (dlm.size() > 0) {
            cmf.jListSpellCheckerSuggestions.setSelectedIndex(0);
            cmf.jListSpellCheckerSuggestions.scrollRectToVisible(cmf.jListSpellCheckerSuggestions.getCellBounds(0, 0));
            cmf.jButtonCorrect.setEnabled(true);
        } else {
            dlm.addElement(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(cmf.currentSession), 565, null));
        }
        cmf.jTextPaneEditor.select(cmf.currentWordToCheckStartPos, cmf.currentWordToCheckStopPos);
        cmf.jTextPaneEditor.requestFocusInWindow();
    }

    private void jButtonNextWordActionPerformed(ActionEvent evt) {
        spellCheck(true, this);
    }

    private void jButtonCorrectActionPerformed(ActionEvent evt) {
        jTextPaneEditor.select(currentWordToCheckStartPos, currentWordToCheckStopPos);
        jTextPaneEditor.replaceSelection(jListSpellCheckerSuggestions.getSelectedValue().toString());
        // The replacement may differ in length, so the next search starts behind the inserted
        // text.
        currentWordToCheckStopPos = jTextPaneEditor.getCaretPosition();
        spellCheck(true, this);
    }

    private void jButtonPreviousWordActionPerformed(ActionEvent evt) {
        spellCheck(false, this);
    }

    private void jButtonIgnoreActionPerformed(ActionEvent evt) {
        FBMSDictionary.addUserDefinedWord(currentWordToSpellCheck, currentDictionary);
        spellCheck(true, this);
    }

    private void jButtonCloseSpellCheckerActionPerformed(ActionEvent evt) {
        Dimension dim = new Dimension(jPanelSpellChecker.getWidth(), 0);
        jPanelSpellChecker.setPreferredSize(dim);
        jPanelSpellChecker.setSize(dim);
        pack();
        jButtonSpellCheck.setEnabled(true);
        performSpellCheck = false;
    }

    /**
     * Switches between plain and HTML while keeping the caret, but never before the body start of
     * the new document. Caret events are ignored meanwhile, so the toolbar is not synced against a
     * half-built document.
     */
    private static void handleContentTypeChanged(CreateMailForm cmf) {
        int caretPosition = cmf.jTextPaneEditor.getCaretPosition();
        cmf.handleCaretUpdateEvent = false;
        toggleContentType(cmf);
        HTMLDocument hDoc = (HTMLDocument) cmf.jTextPaneEditor.getStyledDocument();
        cmf.bodyElement = hDoc.getElement(hDoc.getDefaultRootElement(), StyleConstants.NameAttribute, HTML.Tag.BODY);
        try {
            cmf.jTextPaneEditor.setCaretPosition(Math.max(caretPosition, cmf.bodyElement.getStartOffset()));
        } catch (Throwable t) {
        }
        cmf.handleCaretUpdateEvent = true;
        cmf.jTextPaneEditor.requestFocusInWindow();
    }

    private void jRadioButtonMenuItemPlainActionPerformed(ActionEvent evt) {
        handleContentTypeChanged(this);
    }

    private void jRadioButtonMenuItemHTMLActionPerformed(ActionEvent evt) {
        handleContentTypeChanged(this);
    }

    private void jRadioButtonMenuItemBGBlackActionPerformed(ActionEvent evt) {
        setBackgroundColor(Color.BLACK, this);
    }

    private void jRadioButtonMenuItemBGBlueActionPerformed(ActionEvent evt) {
        setBackgroundColor(Color.BLUE, this);
    }

    private void jRadioButtonMenuItemBGCyanActionPerformed(ActionEvent evt) {
        setBackgroundColor(Color.CYAN, this);
    }

    private void jRadioButtonMenuItemBGDarkGrayActionPerformed(ActionEvent evt) {
        setBackgroundColor(Color.DARK_GRAY, this);
    }

    private void jRadioButtonMenuItemBGGrayActionPerformed(ActionEvent evt) {
        setBackgroundColor(Color.GRAY, this);
    }

    private void jRadioButtonMenuItemBGGreenActionPerformed(ActionEvent evt) {
        setBackgroundColor(Color.GREEN, this);
    }

    private void jRadioButtonMenuItemBGLightGrayActionPerformed(ActionEvent evt) {
        setBackgroundColor(Color.LIGHT_GRAY, this);
    }

    private void jRadioButtonMenuItemBGMagentaActionPerformed(ActionEvent evt) {
        setBackgroundColor(Color.MAGENTA, this);
    }

    private void jRadioButtonMenuItemBGOrangeActionPerformed(ActionEvent evt) {
        setBackgroundColor(Color.ORANGE, this);
    }

    private void jRadioButtonMenuItemBGPinkActionPerformed(ActionEvent evt) {
        setBackgroundColor(Color.PINK, this);
    }

    private void jRadioButtonMenuItemBGRedActionPerformed(ActionEvent evt) {
        setBackgroundColor(Color.RED, this);
    }

    private void jRadioButtonMenuItemBGWhiteActionPerformed(ActionEvent evt) {
        setBackgroundColor(Color.WHITE, this);
    }

    private void jRadioButtonMenuItemBGYellowActionPerformed(ActionEvent evt) {
        setBackgroundColor(Color.YELLOW, this);
    }

    private void jRadioButtonMenuItemNoBGColorActionPerformed(ActionEvent evt) {
        setBackgroundColor(null, this);
    }

    /**
     * Choosing a style also keeps it for the button and inserts a list at once.
     */
    private void jRadioButtonMenuItemDefaultOLActionPerformed(ActionEvent evt) {
        jRadioButtonMenuItemDefaultOL.setSelected(true);
        insertOL("<ol>", this);
    }

    private void jRadioButtonMenuItemDecimalOLActionPerformed(ActionEvent evt) {
        jRadioButtonMenuItemDecimalOL.setSelected(true);
        insertOL("<ol style=\"list-style-type: decimal;\">", this);
    }

    private void jRadioButtonMenuItemUpperAlphaOLActionPerformed(ActionEvent evt) {
        jRadioButtonMenuItemUpperAlphaOL.setSelected(true);
        insertOL("<ol style=\"list-style-type: upper-alpha;\">", this);
    }

    private void jRadioButtonMenuItemLowerAlphaOLActionPerformed(ActionEvent evt) {
        jRadioButtonMenuItemLowerAlphaOL.setSelected(true);
        insertOL("<ol style=\"list-style-type: lower-alpha;\">", this);
    }

    private void jRadioButtonMenuItemUpperRomanOLActionPerformed(ActionEvent evt) {
        jRadioButtonMenuItemUpperRomanOL.setSelected(true);
        insertOL("<ol style=\"list-style-type: upper-roman;\">", this);
    }

    private void jRadioButtonMenuItemLowerRomanOLActionPerformed(ActionEvent evt) {
        jRadioButtonMenuItemLowerRomanOL.setSelected(true);
        insertOL("<ol style=\"list-style-type: lower-roman;\">", this);
    }

    private void jRadioButtonMenuItemDefaultULActionPerformed(ActionEvent evt) {
        jRadioButtonMenuItemDefaultUL.setSelected(true);
        insertUL("<ul>", this);
    }

    private void jRadioButtonMenuItemDiscULActionPerformed(ActionEvent evt) {
        jRadioButtonMenuItemDiscUL.setSelected(true);
        insertUL("<ul style=\"list-style-type: disc;\">", this);
    }

    private void jRadioButtonMenuItemCircleULActionPerformed(ActionEvent evt) {
        jRadioButtonMenuItemCircleUL.setSelected(true);
        insertUL("<ul style=\"list-style-type: circle;\">", this);
    }

    private void jRadioButtonMenuItemSquareULActionPerformed(ActionEvent evt) {
        jRadioButtonMenuItemSquareUL.setSelected(true);
        insertUL("<ul style=\"list-style-type: square;\">", this);
    }

    /**
     * The chooser starts with the last user-defined colour, kept as the item's foreground.
     * Cancelling returns null and changes nothing.
     */
    private static void handleJRadioButtonMenuItemFGUserDefinedActionPerformed(CreateMailForm cmf) {
        Color userDefinedColor = JColorChooser.showDialog(cmf, GeneralHelper.getTextInLanguage(Session.getIDTextMapping(cmf.currentSession), 613, null), cmf.jRadioButtonMenuItemFGUserDefined.getForeground());
        if (userDefinedColor == null) {
            return;
        }
        cmf.jRadioButtonMenuItemFGUserDefined.setSelected(true);
        cmf.jRadioButtonMenuItemFGUserDefined.setForeground(userDefinedColor);
        setForegroundColor(userDefinedColor, cmf);
    }

    private void jRadioButtonMenuItemFGUserDefinedActionPerformed(ActionEvent evt) {
        handleJRadioButtonMenuItemFGUserDefinedActionPerformed(this);
    }

    private static void handleJRadioButtonMenuItemBGUserDefinedActionPerformed(CreateMailForm cmf) {
        Color userDefinedColor = JColorChooser.showDialog(cmf, GeneralHelper.getTextInLanguage(Session.getIDTextMapping(cmf.currentSession), 614, null), cmf.jRadioButtonMenuItemBGUserDefined.getForeground());
        if (userDefinedColor == null) {
            return;
        }
        cmf.jRadioButtonMenuItemBGUserDefined.setSelected(true);
        cmf.jRadioButtonMenuItemBGUserDefined.setForeground(userDefinedColor);
        setBackgroundColor(userDefinedColor, cmf);
    }

    private void jRadioButtonMenuItemBGUserDefinedActionPerformed(ActionEvent evt) {
        handleJRadioButtonMenuItemBGUserDefinedActionPerformed(this);
    }

    /**
     * Open and Remove need a selected attachment; Remove all stays enabled.
     */
    private static void handleJPopupMenuAttachmentsPopupMenuWillBecomeVisible(CreateMailForm cmf) {
        MailPart mailPart = (MailPart) cmf.jListAttachments.getSelectedValue();
        if (mailPart == null) {
            cmf.jMenuItemOpenAttachment.setEnabled(false);
            cmf.jMenuItemRemoveAttachment.setEnabled(false);
            return;
        }
        cmf.jMenuItemOpenAttachment.setEnabled(true);
        cmf.jMenuItemRemoveAttachment.setEnabled(true);
    }

    private void jPopupMenuAttachmentsPopupMenuWillBecomeVisible(PopupMenuEvent evt) {
        handleJPopupMenuAttachmentsPopupMenuWillBecomeVisible(this);
    }

    private void jTextPaneEditorKeyTyped(KeyEvent evt) {
        if (consumeKeyTypedEvent) {
            evt.consume();
        }
    }

    /**
     * The deselection event of the previous item is ignored. When a dictionary fails to load, the
     * session keeps its old one and the label shows "-".
     */
    private static void loadDictionary(ActionEvent evt, CreateMailForm cmf) {
        JRadioButtonMenuItem selectedRB = (JRadioButtonMenuItem) evt.getSource();
        if (!selectedRB.isSelected()) {
            return;
        }
        cmf.currentDictionary = GeneralHelper.loadDictionary(selectedRB.getText());
        if (cmf.currentDictionary != null) {
            Session.setDictionary(cmf.currentDictionary, cmf.currentSession);
            cmf.jLabelDictionary.setText(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(cmf.currentSession), 637, new Object[]{FBMSDictionary.getDicName(cmf.currentDictionary)}));
        } else {
            cmf.jLabelDictionary.setText(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(cmf.currentSession), 637, new Object[]{"-"}));
        }
    }
}
