/*
 * Shows one mail in its own window: the header as HTML, the body as HTML or as plain text, a list
 * of attachments, an optional sender image from the address book, and toolbar and menu actions.
 * One of four construct factories builds the frame, runs initComponents, stores the session and
 * the mail source (a file the user picks, a given Mail, or a row of a mail table, optionally tied
 * to a search form), then initForm sizes and localises the window and loadMail fills every area.
 * Navigation, deletion and content-type changes all lead back into loadMail or loadMailBody, which
 * read the shared fields mailToView, previousMail, nextMail and rowIndex and the reusable buffer
 * sb. Reply, reply-all, forward and template choices open a CreateMailForm with the rendered body
 * in setContent, then dispose this window.
 */
package webserviceclient;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.border.BevelBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

/**
 * Every construct factory calls initComponents before it touches any component, because the
 * implicit constructor leaves all component fields null. The frame's state then lives in the
 * instance fields, and the static helpers below receive the instance as their vmf argument.
 */
public class ViewMailForm extends JFrame
{
    /**
     * One scratch buffer is shared by the header, body and clipboard conversions. setHeaderInfo
     * clears it with setLength(0), and it is also handed to the GeneralHelper text helpers, so its
     * contents are only meaningful until the next conversion call.
     */
    private FBMSStringBuilder sb = FBMSStringBuilder.construct(5000);
    /**
     * Supplies the language mapping, the address book, the templates and the HTML preference. It
     * is forwarded to almost every helper call. The template popup code returns early when it is
     * null.
     */
    private Session currentSession;
    /**
     * Holds the exact string last passed to jTextPaneMailBody.setText, or "" after a reset. Print,
     * reply, reply-all, forward and template actions pass this string on, so they work from the
     * body as it was rendered rather than from the raw mail part.
     */
    private String setContent = "";
    
    private Mail mailToView;
    /**
     * The table neighbours at rowIndex - 1 and rowIndex + 1. loadMail enables the previous and
     * next buttons only when these are non-null. They stay null for a mail opened from a file or
     * passed in directly.
     */
    private Mail previousMail;
    private Mail nextMail;
    
    /**
     * Set only by the two table-based factories. With the other factories jTableMails stays null
     * and rowIndex stays 0, so table-driven navigation is never enabled for them.
     */
    private int rowIndex;
    private JTable jTableMails;

    /**
     * Set only by the factory that takes a search form. After a successful delete its mail list
     * and count text are refreshed.
     */
    private SearchMailsForm searchMailsForm;
    
    /**
     * Opens a file chooser at once, before the window is shown. If the user cancels, the
     * still-invisible frame is disposed, and the disposed instance is still returned to the
     * caller.
     */
    public static ViewMailForm construct(Session currentSession)
    {
        ViewMailForm vmf = new ViewMailForm();
        vmf.initComponents();
        vmf.currentSession = currentSession;
        // The checkbox is set from the session preference before initForm and loadMail, because
        // loadMailBody decides between HTML and plain text by reading the checkbox, not the
        // session.
        vmf.jCheckBoxMenuItemContentType.setSelected(Session.getTextHTMLSelected(vmf.currentSession));

        initForm(vmf);

        handleOpenMailFile(vmf);
        
        return vmf;
    }
    
    /**
     * Shows a mail handed in directly, with no table context. previousMail and nextMail stay null,
     * so loadMail leaves both navigation buttons disabled, and the caller decides whether Delete
     * is enabled.
     */
    public static ViewMailForm construct(Mail mailToView, boolean deleteButtonEnabled, Session currentSession)
    {
        ViewMailForm vmf = new ViewMailForm();
        vmf.initComponents();
        vmf.currentSession = currentSession;
        vmf.mailToView = mailToView;
        vmf.jButtonDelete.setEnabled(deleteButtonEnabled);
        vmf.jCheckBoxMenuItemContentType.setSelected(Session.getTextHTMLSelected(vmf.currentSession));
        
        initForm(vmf);
        loadMail(vmf);
        
        return vmf;
    }
    
    /**
     * Reads the mail at rowIndex and its two neighbours from the table. For example, with rowIndex
     * 0 the previous lookup asks for row -1; if that lookup yields null, the previous button stays
     * disabled.
     */
    public static ViewMailForm construct(int rowIndex, JTable jTableMails, Session currentSession)
    {
        ViewMailForm vmf = new ViewMailForm();
        vmf.initComponents();
        vmf.jTableMails = jTableMails;
        vmf.rowIndex = rowIndex;
        vmf.currentSession = currentSession;
        vmf.mailToView = GeneralHelper.getMail(rowIndex, jTableMails);
        vmf.previousMail = GeneralHelper.getMail(rowIndex - 1, jTableMails);
        vmf.nextMail = GeneralHelper.getMail(rowIndex + 1, jTableMails);
        vmf.jCheckBoxMenuItemContentType.setSelected(Session.getTextHTMLSelected(vmf.currentSession));
        
        initForm(vmf);
        loadMail(vmf);
        
        return vmf;
    }
    
    /**
     * Same as the table-based factory above, plus the search form whose mail list handleDeleteMail
     * refreshes after a delete.
     */
    public static ViewMailForm construct(int rowIndex, JTable jTableMails, SearchMailsForm searchMailsForm, Session currentSession)
    {
        ViewMailForm vmf = new ViewMailForm();
        vmf.initComponents();
        vmf.jTableMails = jTableMails;
        vmf.rowIndex = rowIndex;
        vmf.currentSession = currentSession;
        vmf.searchMailsForm = searchMailsForm;
        vmf.mailToView = GeneralHelper.getMail(rowIndex, jTableMails);
        vmf.previousMail = GeneralHelper.getMail(rowIndex - 1, jTableMails);
        vmf.nextMail = GeneralHelper.getMail(rowIndex + 1, jTableMails);
        vmf.jCheckBoxMenuItemContentType.setSelected(Session.getTextHTMLSelected(vmf.currentSession));
        
        initForm(vmf);
        loadMail(vmf);
        
        return vmf;
    }
    
    /**
     * Prepares the frame before any mail is loaded: sets the header height, sets the size and
     * centres the window, sets the icon and texts, fills the template popup, installs the
     * attachment model and renderer, and installs the body transfer handler.
     */
    private static void initForm(ViewMailForm vmf)
    {
        // The header panel height follows the global GUI font size: 12 gives 100, 14 gives 110, 16
        // gives 120 and 18 gives 130. Any other size keeps the 400x100 preferred size from
        // initComponents. The width is the panel's current width.
        switch (GeneralHelper.currentGUIFontSize)
        {
            case 12:
            {
                Dimension dim = new Dimension(vmf.jPanelMailHeader.getWidth(), 100);
                vmf.jPanelMailHeader.setPreferredSize(dim);
            }
            break;
            case 14:
            {
                Dimension dim = new Dimension(vmf.jPanelMailHeader.getWidth(), 110);
                vmf.jPanelMailHeader.setPreferredSize(dim);
            }
            break;
            case 16:
            {
                Dimension dim = new Dimension(vmf.jPanelMailHeader.getWidth(), 120);
                vmf.jPanelMailHeader.setPreferredSize(dim);
            }
            break;
            case 18:
            {
                Dimension dim = new Dimension(vmf.jPanelMailHeader.getWidth(), 130);
                vmf.jPanelMailHeader.setPreferredSize(dim);
            }
            break;
        }
        
        // These bounds cover the usable desktop area, excluding screen insets such as task bars,
        // so the window fits inside it.
        Rectangle maxWindowSize = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        
        // For example, bounds of 1920x1040 give a window of 1820x990.
        vmf.setSize(maxWindowSize.width - 100, maxWindowSize.height - 50);
        // Fixing the frame's preferred size makes the later pack() calls in setAttachments keep
        // this size instead of shrinking the frame to its content.
        vmf.setPreferredSize(vmf.getSize());
        
        // Centres the window by halving with unsigned shifts. With the example above, x = 960 -
        // 910 = 50 and y = 520 - 495 = 25.
        int x = (maxWindowSize.width >>> 1) - (vmf.getWidth() >>> 1);
        int y = (maxWindowSize.height >>> 1) - (vmf.getHeight() >>> 1);
        vmf.setLocation(x, y);
        
        vmf.setIconImage(GeneralHelper.fbmsSmallAppIconImage);
        
        setLanguage(vmf);
        
        // Fills the reply/forward template popup once here; it is filled again each time it is
        // about to appear.
        updateTemplatesPopupMenu(vmf.currentSession, vmf.jPopupMenuEditMailButtons);
        
        // setAttachments casts the list model back to DefaultListModel, so this model must stay
        // the list's model.
        DefaultListModel dlm = new DefaultListModel();
        vmf.jListAttachments.setModel(dlm);
        vmf.jListAttachments.setCellRenderer(new AttachmentsListCellRenderer());
        
        // Uses a custom transfer handler for dragging from the body pane; drag support is switched
        // on in initComponents.
        vmf.jTextPaneMailBody.setTransferHandler(StringTransferHandler.construct(null));
    }
    
    /**
     * Replaces the German default texts from initComponents with entries looked up by numeric id
     * in the session's mapping. The two copy items share one id, and the two select-all items
     * share another.
     */
    private static void setLanguage(ViewMailForm vmf)
    {
        HashMap<Integer,String> idTextMapping = Session.getIDTextMapping(vmf.currentSession);
        
        vmf.jMenuFile.setText(GeneralHelper.getTextInLanguage(idTextMapping, 203, null));
        vmf.jMenuItemOpenMailFile.setText(GeneralHelper.getTextInLanguage(idTextMapping, 264, null));
        vmf.jMenuItemPrint.setText(GeneralHelper.getTextInLanguage(idTextMapping, 335, null));
        vmf.jMenuItemSaveAs.setText(GeneralHelper.getTextInLanguage(idTextMapping, 266, null));
        vmf.jMenuItemClose.setText(GeneralHelper.getTextInLanguage(idTextMapping, 267, null));
        vmf.jMenuOptions.setText(GeneralHelper.getTextInLanguage(idTextMapping, 268, null));
        vmf.jMenuShowMailSource.setText(GeneralHelper.getTextInLanguage(idTextMapping, 130, null));
        vmf.jMenuItemShowMailSourceHeader.setText(GeneralHelper.getTextInLanguage(idTextMapping, 121, null));
        vmf.jMenuItemShowMailSourceComplete.setText(GeneralHelper.getTextInLanguage(idTextMapping, 129, null));
        vmf.jButtonReply.setText(GeneralHelper.getTextInLanguage(idTextMapping, 216, null));
        vmf.jButtonReplyAll.setText(GeneralHelper.getTextInLanguage(idTextMapping, 217, null));
        vmf.jButtonForward.setText(GeneralHelper.getTextInLanguage(idTextMapping, 218, null));
        vmf.jButtonPrint.setText(GeneralHelper.getTextInLanguage(idTextMapping, 219, null));
        vmf.jButtonDelete.setText(GeneralHelper.getTextInLanguage(idTextMapping, 220, null));
        vmf.jButtonPreviousMail.setText(GeneralHelper.getTextInLanguage(idTextMapping, 299, null));
        vmf.jButtonNextMail.setText(GeneralHelper.getTextInLanguage(idTextMapping, 300, null));
        vmf.jButtonDownloadImages.setText(GeneralHelper.getTextInLanguage(idTextMapping, 642, null));
        vmf.jMenuItemChangeImage.setText(GeneralHelper.getTextInLanguage(idTextMapping, 17, null));
        vmf.jMenuItemDeleteImage.setText(GeneralHelper.getTextInLanguage(idTextMapping, 18, null));
        vmf.jMenuItemOpenAttachment.setText(GeneralHelper.getTextInLanguage(idTextMapping, 333, null));
        vmf.jMenuItemSaveAttachment.setText(GeneralHelper.getTextInLanguage(idTextMapping, 334, null));
        vmf.jMenuItemAddToCalendar.setText(GeneralHelper.getTextInLanguage(idTextMapping, 325, null));
        vmf.jMenuItemUploadAttachment.setText(GeneralHelper.getTextInLanguage(idTextMapping, 520, null));
        vmf.jMenuItemSaveAllAttachments.setText(GeneralHelper.getTextInLanguage(idTextMapping, 381, null));
        vmf.jMenuItemUploadAllAttachments.setText(GeneralHelper.getTextInLanguage(idTextMapping, 521, null));
        vmf.jMenuItemCopyMailHeader.setText(GeneralHelper.getTextInLanguage(idTextMapping, 272, null));
        vmf.jMenuItemAddAddressesToAddressBook.setText(GeneralHelper.getTextInLanguage(idTextMapping, 236, null));
        vmf.jMenuItemAddAddressesToBlacklist.setText(GeneralHelper.getTextInLanguage(idTextMapping, 331, null));
        vmf.jMenuItemAddAddressesToWhitelist.setText(GeneralHelper.getTextInLanguage(idTextMapping, 332, null));
        vmf.jMenuItemSelectAllMailHeader.setText(GeneralHelper.getTextInLanguage(idTextMapping, 337, null));
        vmf.jMenuItemCopyMailBody.setText(GeneralHelper.getTextInLanguage(idTextMapping, 272, null));
        vmf.jMenuItemCopyLink.setText(GeneralHelper.getTextInLanguage(idTextMapping, 336, null));
        vmf.jMenuItemSaveImageAs.setText(GeneralHelper.getTextInLanguage(idTextMapping, 403, null));
        vmf.jMenuItemSelectAllMailBody.setText(GeneralHelper.getTextInLanguage(idTextMapping, 337, null));
    }
    
    /**
     * Clears the body with the plain kit before the header is rebuilt, so the previous mail's body
     * is not shown next to the new header while loadMailBody runs. The header HTML is assembled in
     * sb, and the caret is moved to 0 so the header pane starts scrolled to the top.
     */
    private static void setHeaderInfo(ViewMailForm vmf)
    {
        vmf.jTextPaneMailBody.setEditorKit(GeneralHelper.plainStyledEditorKit);
        vmf.jTextPaneMailBody.setText("");
        
        vmf.sb.setLength(0);
        GeneralHelper.appendHTMLMailHeaderInfo(vmf.mailToView, vmf.sb, vmf.currentSession);
        vmf.jTextPaneMailHeader.setText(vmf.sb.toString());
        vmf.jTextPaneMailHeader.setCaretPosition(0);
    }
    
    /**
     * Used when the mail has neither a text/plain nor a text/html part. Besides emptying the pane,
     * it clears the hovered link, setContent and the status bar, so Copy Link, print and reply do
     * not use data from the previous mail.
     */
    private static void resetJTextPaneMailBody(ViewMailForm vmf)
    {
        vmf.jTextPaneMailBody.setEditorKit(GeneralHelper.plainStyledEditorKit);
        vmf.jTextPaneMailBody.setText("");
        
        vmf.currentHyperLink = "";
        vmf.setContent = "";
        vmf.jTextFieldStatusBar.setText("");
        vmf.jTextPaneMailBody.setCursor(Cursor.getDefaultCursor());
    }

    /**
     * Chooses which part to render and how to convert it. The checkbox gives the preferred type;
     * if the mail lacks that part, the other part is used and converted to fit the view. For
     * example, with HTML selected and only a plain part present, the plain text is wrapped by
     * getHTMLText. With plain selected and only an HTML part present, its text is extracted and
     * then wrapped.
     */
    private static void loadMailBody(ViewMailForm vmf)
    {
        boolean selectedContentTypeIsHTML = vmf.jCheckBoxMenuItemContentType.isSelected();
        MailPart mailPartToSet;
        boolean mailPartToSetIsHTML;
        if (selectedContentTypeIsHTML)
        {
            mailPartToSet = Mail.getTextHTMLPart(vmf.mailToView);
            mailPartToSetIsHTML = true;
        }
        else
        {
            mailPartToSet = Mail.getTextPlainPart(vmf.mailToView);
            mailPartToSetIsHTML = false;
        }
        // Falls back to the other part type and records the switch in mailPartToSetIsHTML. The
        // conversion branch below uses this flag.
        if (mailPartToSet == null)
        {
            if (mailPartToSetIsHTML)
            {
                mailPartToSet = Mail.getTextPlainPart(vmf.mailToView);
                mailPartToSetIsHTML = false;
            }
            else
            {
                mailPartToSet = Mail.getTextHTMLPart(vmf.mailToView);
                mailPartToSetIsHTML = true;
            }
            // With no displayable part at all, the pane is reset and the method returns before the
            // download-images button is resized.
            if (mailPartToSet == null)
            {
                resetJTextPaneMailBody(vmf);
                return;
            }
        }
        Dimension dim;
        // The download-images button is shown only when HTML is preferred, the HTML part is the
        // one displayed, and that part had images blocked. It then takes the main window's logout
        // button height; otherwise its height is 0, which hides it. revalidate makes the panel lay
        // out again with the new height.
        if (selectedContentTypeIsHTML && mailPartToSetIsHTML && MailPart.getImagesHaveBeenBlocked(mailPartToSet))
        {
            dim = new Dimension(vmf.jButtonDownloadImages.getWidth(), WebServiceClientForm.webServiceClientForm.getLogoutButtonHeight());
        }
        else
        {
            dim = new Dimension(vmf.jButtonDownloadImages.getWidth(), 0);
        }
        vmf.jButtonDownloadImages.setPreferredSize(dim);
        vmf.jButtonDownloadImages.setSize(dim);
        vmf.jPanelMail.revalidate();
        try
        {
            // setEditorKit installs a fresh document from the new kit, which is bound to the
            // current mail. The style rules below are therefore added to this new document, not to
            // the previous one.
            vmf.jTextPaneMailBody.setEditorKit(new FBMSStyledEditorKit(vmf.mailToView));
            // Puts an empty heading with a 1.0em font size into the pane while
            // GeneralHelper.fontSize1em is still null. Its text is replaced by the setText call
            // below.
            if (GeneralHelper.fontSize1em == null)
            {
                vmf.jTextPaneMailBody.setText("<h1 style=\"font-size: 1.0em\"></h1>");
            }
            String content;
            // The displayed part differs from the preferred type, so it is converted to match the
            // view.
            if (selectedContentTypeIsHTML != mailPartToSetIsHTML)
            {
                if (mailPartToSetIsHTML)
                {
                    // An HTML part shown in plain mode: the tags are stripped by extractPlainText,
                    // and the result is wrapped back into HTML so the HTML kit can display it.
                    content = GeneralHelper.getHTMLText(GeneralHelper.extractPlainText(MailPart.getContentStr(mailPartToSet), vmf.sb), vmf.sb);
                }
                else
                {
                    // A plain part shown in HTML mode is wrapped as HTML text.
                    content = GeneralHelper.getHTMLText(MailPart.getContentStr(mailPartToSet), vmf.sb);
                }
            }
            else if (mailPartToSetIsHTML)
            {
                // An HTML part in HTML mode is displayed unchanged.
                content = MailPart.getContentStr(mailPartToSet);
            }
            else
            {
                // Plain text in plain mode is still wrapped, because the pane always uses the
                // HTML-based kit at this point.
                content = GeneralHelper.getHTMLText(MailPart.getContentStr(mailPartToSet), vmf.sb);
            }
            // Forgets any link hovered in the old content, so the status bar and Copy Link do not
            // point into a document that is about to be replaced.
            if (!vmf.currentHyperLink.isEmpty())
            {
                vmf.currentHyperLink = "";
                vmf.jTextFieldStatusBar.setText("");
            }
            vmf.jTextPaneMailBody.setCursor(Cursor.getDefaultCursor());
            HTMLDocument hDoc = (HTMLDocument) vmf.jTextPaneMailBody.getStyledDocument();
            // The rules are added before setText, so they are in place when the new content is
            // parsed. The last rule sets the default body font to 12pt serif.
            hDoc.getStyleSheet().addRule("W3C_LENGTH_UNITS_ENABLE");
            hDoc.getStyleSheet().addRule("BASE_SIZE 18");
            hDoc.getStyleSheet().addRule("body {font-size: 12pt; font-family: serif;}");
            // setContent is updated before rendering. If setText throws, the error handler below
            // overwrites it with the fallback content.
            vmf.setContent = content;
            vmf.jTextPaneMailBody.setText(content);
            vmf.jTextPaneMailBody.setCaretPosition(0);
        }
        catch (Throwable ex)
        {
            // Any failure during rendering, including one thrown by the editor kit, leads to a
            // second attempt with the other part type.
            handleErrorOnSettingMailContent(mailPartToSet, vmf);
        }
    }

    /**
     * Retries rendering with the other part type after loadMailBody failed. If the failed part was
     * the plain part, the HTML part is shown with its tags stripped; otherwise the plain part is
     * shown wrapped as HTML. For example, an HTML part that throws while parsing is replaced by
     * the wrapped plain text. The download button is hidden first, because blocked images no
     * longer apply. Any failure here is ignored, and the pane is left as it is.
     */
    private static void handleErrorOnSettingMailContent(MailPart mailPartToSet, ViewMailForm vmf)
    {
        try
        {
            Dimension dim = new Dimension(vmf.jButtonDownloadImages.getWidth(), 0);
            vmf.jButtonDownloadImages.setPreferredSize(dim);
            vmf.jButtonDownloadImages.setSize(dim);
            vmf.jPanelMail.revalidate();
            
            MailPart plainMailPart = Mail.getTextPlainPart(vmf.mailToView);
            String content;
            // The failed part is compared with the plain part by reference to decide which part to
            // try next.
            if (mailPartToSet == plainMailPart)
            {
                mailPartToSet = Mail.getTextHTMLPart(vmf.mailToView);
                if (mailPartToSet == null)
                {
                    return;
                }
                content = GeneralHelper.getHTMLText(GeneralHelper.extractPlainText(MailPart.getContentStr(mailPartToSet), vmf.sb), vmf.sb);
            }
            else
            {
                if (mailPartToSet == null)
                {
                    return;
                }
                mailPartToSet = plainMailPart;
                content = GeneralHelper.getHTMLText(MailPart.getContentStr(mailPartToSet), vmf.sb);
            }
            
            vmf.jTextPaneMailBody.setEditorKit(new FBMSStyledEditorKit(vmf.mailToView));
            if (!vmf.currentHyperLink.isEmpty())
            {
                vmf.currentHyperLink = "";
                vmf.jTextFieldStatusBar.setText("");
            }
            vmf.jTextPaneMailBody.setCursor(Cursor.getDefaultCursor());
            HTMLDocument hDoc = (HTMLDocument) vmf.jTextPaneMailBody.getStyledDocument();
            hDoc.getStyleSheet().addRule("W3C_LENGTH_UNITS_ENABLE");
            hDoc.getStyleSheet().addRule("BASE_SIZE 18");
            hDoc.getStyleSheet().addRule("body {font-size: 12pt; font-family: serif;}");
            vmf.setContent = content;
            vmf.jTextPaneMailBody.setText(content);
            vmf.jTextPaneMailBody.setCaretPosition(0);
        }
        catch (Throwable ex)
        {
        }
    }

    /**
     * setAttachments calls pack after resizing the attachment list. The extended state captured
     * before super.pack (for example, maximized) is set again afterwards, so the repack does not
     * change it.
     */
    @Override
    public void pack()
    {
        int extendedState = getExtendedState();
        super.pack();
        setExtendedState(extendedState);
    }

    /**
     * Rebuilds the attachment list from the mail and sizes its scroll pane to at most five rows
     * plus 12 pixels, using the first row's height for every row. For example, 3 attachments with
     * 20-pixel rows give a height of 72, and 8 attachments give 5*20+12 = 112 with a scrollbar. A
     * mail without attachments collapses the pane to height 0, and nothing is changed if the list
     * was already empty.
     */
    private static void setAttachments(ViewMailForm vmf)
    {
        DefaultListModel dlm = (DefaultListModel) vmf.jListAttachments.getModel();
        if (!Mail.getHasAttachments(vmf.mailToView))
        {
            if (dlm.isEmpty())
            {
                return;
            }
            // The list held attachments of a previously shown mail, so it is cleared and
            // collapsed.
            dlm.removeAllElements();

            Dimension dim = new Dimension(vmf.jScrollPaneAttachments.getWidth(), 0);
            vmf.jScrollPaneAttachments.setPreferredSize(dim);
            vmf.jScrollPaneAttachments.setSize(dim);
            vmf.pack();
            
            return;
        }
        dlm.removeAllElements();
        ArrayList<MailPart> attachments = Mail.getAttachments(vmf.mailToView);
        for (MailPart attachment : attachments)
        {
            // Icons are loaded before the part is added, so the cell renderer can draw them.
            MailPart.assureIconLoaded(attachment);
            dlm.addElement(attachment);
        }

        int numberOfAttachments = dlm.size();
        Dimension dim;
        if (numberOfAttachments > 5)
        {
            dim = new Dimension(vmf.jScrollPaneAttachments.getWidth(), (5 * vmf.jListAttachments.getCellBounds(0, 0).height) + 12);
        }
        else
        {
            dim = new Dimension(vmf.jScrollPaneAttachments.getWidth(), (numberOfAttachments * vmf.jListAttachments.getCellBounds(0, 0).height) + 12);
        }
        vmf.jScrollPaneAttachments.setPreferredSize(dim);
        vmf.jScrollPaneAttachments.setSize(dim);
        // Repacks the frame so the new attachment pane height takes effect. The overridden pack
        // keeps the extended state.
        vmf.pack();
    }
    
    /**
     * Fits the sender image into a box that is at most 100 wide and as tall as the header panel
     * currently is, keeping the aspect ratio. Wide or square images are scaled to width 100, and
     * tall images are scaled to the box height. For example, with a 100-pixel header, a 400x200
     * image (ratio 2) becomes 100x50, and a 150x300 image (ratio 0.5) becomes 50x100. Images
     * within both limits are shown at their own size.
     */
    private static void setSenderImage(ImageIcon imageIcon, ViewMailForm vmf)
    {
        int maxLabelWidth = 100;
        int maxLabelHeight = vmf.jPanelMailHeader.getHeight();

        int iconWidth = imageIcon.getIconWidth();
        int iconHeight = imageIcon.getIconHeight();
        if ((iconWidth > maxLabelWidth) || (iconHeight > maxLabelHeight))
        {
            int origWidth = iconWidth;
            int origHeight = iconHeight;
            double relation = ((double) iconWidth) / iconHeight;
            if (iconWidth >= iconHeight)
            {
                iconWidth = maxLabelWidth;
                iconHeight = (int) (iconWidth / relation);
            }
            else
            {
                iconHeight = maxLabelHeight;
                iconWidth = (int) (relation * iconHeight);
            }
            imageIcon = new ImageIcon(GeneralHelper.getDownScaledInstance(imageIcon.getImage(), origWidth, origHeight, iconWidth, iconHeight));
        }
        Dimension dim = new Dimension(iconWidth, iconHeight);
        vmf.jLabelSenderImage.setPreferredSize(dim);
        vmf.jLabelSenderImage.setSize(dim);
        vmf.jLabelSenderImage.setIcon(imageIcon);
    }
    
    /**
     * The first address-book entry for the sender that has an image, or null if there is none. The
     * change-image and delete-image actions work on this entry.
     */
    private AddressData knownSenderWithImage = null;
    
    /**
     * Fills the whole window for mailToView in a fixed order: title, header, sender image, body,
     * attachments, then the navigation buttons. setHeaderInfo runs first and also clears the old
     * body.
     */
    private static void loadMail(ViewMailForm vmf)
    {
        vmf.setTitle(Mail.getSubject(vmf.mailToView) + " - WebServiceClient - Acme Tools");
        
        setHeaderInfo(vmf);
        
        // The sender address can match several address-book entries; the first one that has an
        // image is used.
        ArrayList<AddressData> possibleSenders = AddressBook.getAddressData(Mail.getSenderAddress(vmf.mailToView), Session.getAddressBook(vmf.currentSession));
        vmf.knownSenderWithImage = null;
        if (possibleSenders != null && !possibleSenders.isEmpty())
        {
            for (AddressData sender : possibleSenders)
            {
                if (AddressData.getImageIcon(sender) != null)
                {
                    vmf.knownSenderWithImage = sender;
                    break;
                }
            }
        }
        if (vmf.knownSenderWithImage != null)
        {
            setSenderImage(AddressData.getImageIcon(vmf.knownSenderWithImage), vmf);
        }
        else
        {
            // Without a known image, the label is collapsed to zero width but keeps the header
            // height.
            vmf.jLabelSenderImage.setIcon(null);
            
            Dimension dim = new Dimension(0, vmf.jPanelMailHeader.getHeight());
            vmf.jLabelSenderImage.setPreferredSize(dim);
            vmf.jLabelSenderImage.setSize(dim);
        }
        
        loadMailBody(vmf);
        
        setAttachments(vmf);
        
        // Navigation is enabled only where a neighbour mail was found.
        vmf.jButtonPreviousMail.setEnabled(vmf.previousMail != null);
        vmf.jButtonNextMail.setEnabled(vmf.nextMail != null);
    }
    
    /**
     * This method is called from the construct methods to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents()
    {

        // Components are created first and then configured and nested below. setLanguage later
        // replaces the default texts, including the "jMenuItem1" placeholders.
        jPopupMenuAttachments = new JPopupMenu();
        jMenuItemOpenAttachment = new JMenuItem();
        jMenuItemSaveAttachment = new JMenuItem();
        jSeparator7 = new JPopupMenu.Separator();
        jMenuItemAddToCalendar = new JMenuItem();
        jSeparatorAddToCalendar = new JPopupMenu.Separator();
        jMenuItemUploadAttachment = new JMenuItem();
        jSeparator10 = new JPopupMenu.Separator();
        jMenuItemSaveAllAttachments = new JMenuItem();
        jMenuItemUploadAllAttachments = new JMenuItem();
        jPopupMenuMailHeader = new JPopupMenu();
        jMenuItemCopyMailHeader = new JMenuItem();
        jSeparator4 = new JPopupMenu.Separator();
        jMenuItemAddAddressesToAddressBook = new JMenuItem();
        jMenuItemAddAddressesToBlacklist = new JMenuItem();
        jMenuItemAddAddressesToWhitelist = new JMenuItem();
        jSeparator6 = new JPopupMenu.Separator();
        jMenuItemSelectAllMailHeader = new JMenuItem();
        jPopupMenuMailBody = new JPopupMenu();
        jMenuItemCopyMailBody = new JMenuItem();
        jMenuItemCopyLink = new JMenuItem();
        jSeparator5 = new JPopupMenu.Separator();
        jMenuItemSaveImageAs = new JMenuItem();
        jSeparator8 = new JPopupMenu.Separator();
        jMenuItemSelectAllMailBody = new JMenuItem();
        jPopupMenuSenderImage = new JPopupMenu();
        jMenuItemChangeImage = new JMenuItem();
        jMenuItemDeleteImage = new JMenuItem();
        jPopupMenuEditMailButtons = new JPopupMenu();
        jToolBar = new JToolBar();
        jButtonReply = new JButton();
        jButtonReplyAll = new JButton();
        jButtonForward = new JButton();
        jSeparator1 = new JToolBar.Separator();
        jButtonPrint = new JButton();
        jButtonDelete = new JButton();
        jSeparator2 = new JToolBar.Separator();
        jButtonPreviousMail = new JButton();
        jButtonNextMail = new JButton();
        jPanelMail = new JPanel();
        jPanelMailHeader = new JPanel();
        jLabelSenderImage = new JLabel();
        jScrollPaneMailHeader = new JScrollPane();
        jTextPaneMailHeader = new JTextPane();
        jPanelMailBody = new JPanel();
        jButtonDownloadImages = new JButton();
        jScrollPaneMailBody = new JScrollPane();
        jTextPaneMailBody = new JTextPane();
        jScrollPaneAttachments = new JScrollPane();
        jListAttachments = new JList();
        jPanelStatusBar = new JPanel();
        jTextFieldStatusBar = new JTextField();
        jMenuBar = new JMenuBar();
        jMenuFile = new JMenu();
        jMenuItemOpenMailFile = new JMenuItem();
        jMenuItemPrint = new JMenuItem();
        jMenuItemSaveAs = new JMenuItem();
        jSeparator3 = new JPopupMenu.Separator();
        jMenuItemClose = new JMenuItem();
        jMenuOptions = new JMenu();
        jCheckBoxMenuItemContentType = new JCheckBoxMenuItem();
        jSeparator9 = new JPopupMenu.Separator();
        jMenuShowMailSource = new JMenu();
        jMenuItemShowMailSourceHeader = new JMenuItem();
        jMenuItemShowMailSourceComplete = new JMenuItem();

        // The attachment popup recomputes its items each time it is about to open, from the
        // current list selection.
        jPopupMenuAttachments.addPopupMenuListener(new PopupMenuListener() {
            public void popupMenuCanceled(PopupMenuEvent evt) {
            }
            public void popupMenuWillBecomeInvisible(PopupMenuEvent evt) {
            }
            public void popupMenuWillBecomeVisible(PopupMenuEvent evt) {
                jPopupMenuAttachmentsPopupMenuWillBecomeVisible(evt);
            }
        });

        jMenuItemOpenAttachment.setText("Anlage öffnen");
        jMenuItemOpenAttachment.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItemOpenAttachmentActionPerformed(evt);
            }
        });
        jPopupMenuAttachments.add(jMenuItemOpenAttachment);

        jMenuItemSaveAttachment.setText("Anlage speichern...");
        jMenuItemSaveAttachment.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItemSaveAttachmentActionPerformed(evt);
            }
        });
        jPopupMenuAttachments.add(jMenuItemSaveAttachment);
        jPopupMenuAttachments.add(jSeparator7);

        // Placeholder text; setLanguage sets the real label. The item and its separator are shown
        // only for calendar attachments.
        jMenuItemAddToCalendar.setText("jMenuItem1");
        jMenuItemAddToCalendar.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItemAddToCalendarActionPerformed(evt);
            }
        });
        jPopupMenuAttachments.add(jMenuItemAddToCalendar);
        jPopupMenuAttachments.add(jSeparatorAddToCalendar);

        jMenuItemUploadAttachment.setText("jMenuItem1");
        jMenuItemUploadAttachment.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItemUploadAttachmentActionPerformed(evt);
            }
        });
        jPopupMenuAttachments.add(jMenuItemUploadAttachment);
        jPopupMenuAttachments.add(jSeparator10);

        jMenuItemSaveAllAttachments.setText("Alle Anlagen speichern...");
        jMenuItemSaveAllAttachments.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItemSaveAllAttachmentsActionPerformed(evt);
            }
        });
        jPopupMenuAttachments.add(jMenuItemSaveAllAttachments);

        jMenuItemUploadAllAttachments.setText("jMenuItem1");
        jMenuItemUploadAllAttachments.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItemUploadAllAttachmentsActionPerformed(evt);
            }
        });
        jPopupMenuAttachments.add(jMenuItemUploadAllAttachments);

        // Ctrl+C is assigned both here and on the body copy item, and Ctrl+A is likewise assigned
        // twice. Each pair belongs to a different popup, one for the header and one for the body.
        jMenuItemCopyMailHeader.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK));
        jMenuItemCopyMailHeader.setText("Kopieren");
        jMenuItemCopyMailHeader.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItemCopyMailHeaderActionPerformed(evt);
            }
        });
        jPopupMenuMailHeader.add(jMenuItemCopyMailHeader);
        jPopupMenuMailHeader.add(jSeparator4);

        jMenuItemAddAddressesToAddressBook.setText("Markierte Adressen zum Adressbuch hinzufügen");
        jMenuItemAddAddressesToAddressBook.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItemAddAddressesToAddressBookActionPerformed(evt);
            }
        });
        jPopupMenuMailHeader.add(jMenuItemAddAddressesToAddressBook);

        jMenuItemAddAddressesToBlacklist.setText("jMenuItem1");
        jMenuItemAddAddressesToBlacklist.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItemAddAddressesToBlacklistActionPerformed(evt);
            }
        });
        jPopupMenuMailHeader.add(jMenuItemAddAddressesToBlacklist);

        jMenuItemAddAddressesToWhitelist.setText("jMenuItem1");
        jMenuItemAddAddressesToWhitelist.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItemAddAddressesToWhitelistActionPerformed(evt);
            }
        });
        jPopupMenuMailHeader.add(jMenuItemAddAddressesToWhitelist);
        jPopupMenuMailHeader.add(jSeparator6);

        jMenuItemSelectAllMailHeader.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_MASK));
        jMenuItemSelectAllMailHeader.setText("Alles auswählen");
        jMenuItemSelectAllMailHeader.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItemSelectAllMailHeaderActionPerformed(evt);
            }
        });
        jPopupMenuMailHeader.add(jMenuItemSelectAllMailHeader);

        jMenuItemCopyMailBody.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK));
        jMenuItemCopyMailBody.setText("Kopieren");
        jMenuItemCopyMailBody.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItemCopyMailBodyActionPerformed(evt);
            }
        });
        jPopupMenuMailBody.add(jMenuItemCopyMailBody);

        jMenuItemCopyLink.setText("Verknüpfung kopieren");
        jMenuItemCopyLink.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItemCopyLinkActionPerformed(evt);
            }
        });
        jPopupMenuMailBody.add(jMenuItemCopyLink);
        jPopupMenuMailBody.add(jSeparator5);

        jMenuItemSaveImageAs.setText("Bid speichern unter...");
        jMenuItemSaveImageAs.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItemSaveImageAsActionPerformed(evt);
            }
        });
        jPopupMenuMailBody.add(jMenuItemSaveImageAs);
        jPopupMenuMailBody.add(jSeparator8);

        jMenuItemSelectAllMailBody.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_MASK));
        jMenuItemSelectAllMailBody.setText("Alles auswählen");
        jMenuItemSelectAllMailBody.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItemSelectAllMailBodyActionPerformed(evt);
            }
        });
        jPopupMenuMailBody.add(jMenuItemSelectAllMailBody);

        jMenuItemChangeImage.setText("Bild ändern");
        jMenuItemChangeImage.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItemChangeImageActionPerformed(evt);
            }
        });
        jPopupMenuSenderImage.add(jMenuItemChangeImage);

        jMenuItemDeleteImage.setText("Bild löschen");
        jMenuItemDeleteImage.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItemDeleteImageActionPerformed(evt);
            }
        });
        jPopupMenuSenderImage.add(jMenuItemDeleteImage);

        // This listener rebuilds the template list and sets the reply/forward mode flags just
        // before the shared popup appears.
        jPopupMenuEditMailButtons.addPopupMenuListener(new PopupMenuListener() {
            public void popupMenuCanceled(PopupMenuEvent evt) {
            }
            public void popupMenuWillBecomeInvisible(PopupMenuEvent evt) {
            }
            public void popupMenuWillBecomeVisible(PopupMenuEvent evt) {
                jPopupMenuEditMailButtonsPopupMenuWillBecomeVisible(evt);
            }
        });

        // Closing the window calls the overridden dispose, which clears the body first.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("WebServiceClient - Acme Tools");

        jToolBar.setFloatable(false);
        jToolBar.setRollover(true);
        jToolBar.setPreferredSize(new Dimension(100, 57));

        jButtonReply.setIcon(new ImageIcon(getClass().getResource("/webserviceclient/resources/fbmsReply.png"))); // NOI18N
        jButtonReply.setText("Antworten");
        // Reply, reply-all and forward all use the same template popup. When it opens, its invoker
        // tells which button was right-clicked.
        jButtonReply.setComponentPopupMenu(jPopupMenuEditMailButtons);
        jButtonReply.setFocusable(false);
        jButtonReply.setHorizontalTextPosition(SwingConstants.CENTER);
        jButtonReply.setVerticalTextPosition(SwingConstants.BOTTOM);
        jButtonReply.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonReplyActionPerformed(evt);
            }
        });
        jToolBar.add(jButtonReply);

        jButtonReplyAll.setIcon(new ImageIcon(getClass().getResource("/webserviceclient/resources/fbmsReplyAll.png"))); // NOI18N
        jButtonReplyAll.setText("Allen antworten");
        jButtonReplyAll.setComponentPopupMenu(jPopupMenuEditMailButtons);
        jButtonReplyAll.setFocusable(false);
        jButtonReplyAll.setHorizontalTextPosition(SwingConstants.CENTER);
        jButtonReplyAll.setVerticalTextPosition(SwingConstants.BOTTOM);
        jButtonReplyAll.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonReplyAllActionPerformed(evt);
            }
        });
        jToolBar.add(jButtonReplyAll);

        jButtonForward.setIcon(new ImageIcon(getClass().getResource("/webserviceclient/resources/fbmsForward.png"))); // NOI18N
        jButtonForward.setText("Weiterleiten");
        jButtonForward.setComponentPopupMenu(jPopupMenuEditMailButtons);
        jButtonForward.setFocusable(false);
        jButtonForward.setHorizontalTextPosition(SwingConstants.CENTER);
        jButtonForward.setVerticalTextPosition(SwingConstants.BOTTOM);
        jButtonForward.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonForwardActionPerformed(evt);
            }
        });
        jToolBar.add(jButtonForward);
        jToolBar.add(jSeparator1);

        jButtonPrint.setIcon(new ImageIcon(getClass().getResource("/webserviceclient/resources/fbmsPrintMail.png"))); // NOI18N
        jButtonPrint.setText("Drucken");
        jButtonPrint.setFocusable(false);
        jButtonPrint.setHorizontalTextPosition(SwingConstants.CENTER);
        jButtonPrint.setVerticalTextPosition(SwingConstants.BOTTOM);
        jButtonPrint.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonPrintActionPerformed(evt);
            }
        });
        jToolBar.add(jButtonPrint);

        jButtonDelete.setIcon(new ImageIcon(getClass().getResource("/webserviceclient/resources/fbmsDeleteMails.png"))); // NOI18N
        jButtonDelete.setText("Löschen");
        jButtonDelete.setFocusable(false);
        jButtonDelete.setHorizontalTextPosition(SwingConstants.CENTER);
        jButtonDelete.setVerticalTextPosition(SwingConstants.BOTTOM);
        jButtonDelete.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonDeleteActionPerformed(evt);
            }
        });
        jToolBar.add(jButtonDelete);
        jToolBar.add(jSeparator2);

        jButtonPreviousMail.setIcon(new ImageIcon(getClass().getResource("/webserviceclient/resources/fbmsPreviousMail.png"))); // NOI18N
        jButtonPreviousMail.setText("Vorherige Mail");
        jButtonPreviousMail.setFocusable(false);
        jButtonPreviousMail.setHorizontalTextPosition(SwingConstants.CENTER);
        jButtonPreviousMail.setVerticalTextPosition(SwingConstants.BOTTOM);
        jButtonPreviousMail.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonPreviousMailActionPerformed(evt);
            }
        });
        jToolBar.add(jButtonPreviousMail);

        jButtonNextMail.setIcon(new ImageIcon(getClass().getResource("/webserviceclient/resources/fbmsNextMail.png"))); // NOI18N
        jButtonNextMail.setText("Nächste Mail");
        jButtonNextMail.setFocusable(false);
        jButtonNextMail.setHorizontalTextPosition(SwingConstants.CENTER);
        jButtonNextMail.setVerticalTextPosition(SwingConstants.BOTTOM);
        jButtonNextMail.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonNextMailActionPerformed(evt);
            }
        });
        jToolBar.add(jButtonNextMail);

        getContentPane().add(jToolBar, BorderLayout.PAGE_START);

        jPanelMail.setLayout(new BorderLayout());

        jPanelMailHeader.setPreferredSize(new Dimension(400, 100));
        jPanelMailHeader.setLayout(new BorderLayout());

        jLabelSenderImage.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
        jLabelSenderImage.setComponentPopupMenu(jPopupMenuSenderImage);
        // The sender image label starts with zero width; loadMail sizes it when there is an image.
        jLabelSenderImage.setPreferredSize(new Dimension(0, 4));
        jPanelMailHeader.add(jLabelSenderImage, BorderLayout.WEST);

        jScrollPaneMailHeader.setPreferredSize(new Dimension(500, 10));

        jTextPaneMailHeader.setEditable(false);
        jTextPaneMailHeader.setBackground(new Color(212, 208, 200));
        jTextPaneMailHeader.setContentType("text/html");
        jTextPaneMailHeader.setText("\n");
        jTextPaneMailHeader.setComponentPopupMenu(jPopupMenuMailHeader);
        jTextPaneMailHeader.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent evt) {
                jTextPaneMailHeaderMousePressed(evt);
            }
        });
        jScrollPaneMailHeader.setViewportView(jTextPaneMailHeader);

        jPanelMailHeader.add(jScrollPaneMailHeader, BorderLayout.CENTER);

        jPanelMail.add(jPanelMailHeader, BorderLayout.PAGE_START);

        jPanelMailBody.setLayout(new BorderLayout());

        jButtonDownloadImages.setText("jButton1");
        // The download-images button starts with height 0, which hides it. loadMailBody gives it a
        // height only when images were blocked.
        jButtonDownloadImages.setPreferredSize(new Dimension(75, 0));
        jButtonDownloadImages.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonDownloadImagesActionPerformed(evt);
            }
        });
        jPanelMailBody.add(jButtonDownloadImages, BorderLayout.PAGE_START);

        // The body is read-only but can be dragged from through the custom transfer handler.
        jTextPaneMailBody.setEditable(false);
        jTextPaneMailBody.setComponentPopupMenu(jPopupMenuMailBody);
        jTextPaneMailBody.setDragEnabled(true);
        jTextPaneMailBody.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent evt) {
                jTextPaneMailBodyMousePressed(evt);
            }
        });
        jTextPaneMailBody.addHyperlinkListener(new HyperlinkListener() {
            public void hyperlinkUpdate(HyperlinkEvent evt) {
                jTextPaneMailBodyHyperlinkUpdate(evt);
            }
        });
        // Ctrl+C in the body is handled by this key listener, not by the component's default copy.
        jTextPaneMailBody.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent evt) {
                jTextPaneMailBodyKeyPressed(evt);
            }
        });
        jScrollPaneMailBody.setViewportView(jTextPaneMailBody);

        jPanelMailBody.add(jScrollPaneMailBody, BorderLayout.CENTER);

        jPanelMail.add(jPanelMailBody, BorderLayout.CENTER);

        // The attachment pane starts with height 0; setAttachments grows it to fit the list.
        jScrollPaneAttachments.setPreferredSize(new Dimension(260, 0));

        jListAttachments.setComponentPopupMenu(jPopupMenuAttachments);
        jListAttachments.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                jListAttachmentsMouseClicked(evt);
            }
        });
        jScrollPaneAttachments.setViewportView(jListAttachments);

        jPanelMail.add(jScrollPaneAttachments, BorderLayout.PAGE_END);

        getContentPane().add(jPanelMail, BorderLayout.CENTER);

        jPanelStatusBar.setMinimumSize(new Dimension(10, 20));
        jPanelStatusBar.setPreferredSize(new Dimension(10, 20));
        jPanelStatusBar.setLayout(new BorderLayout());

        jTextFieldStatusBar.setEditable(false);
        jTextFieldStatusBar.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
        jPanelStatusBar.add(jTextFieldStatusBar, BorderLayout.CENTER);

        getContentPane().add(jPanelStatusBar, BorderLayout.PAGE_END);

        jMenuFile.setText("Datei");

        jMenuItemOpenMailFile.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_MASK));
        jMenuItemOpenMailFile.setText("Maildatei öffnen...");
        jMenuItemOpenMailFile.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItemOpenMailFileActionPerformed(evt);
            }
        });
        jMenuFile.add(jMenuItemOpenMailFile);

        jMenuItemPrint.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, InputEvent.CTRL_MASK));
        jMenuItemPrint.setText("Drucken...");
        jMenuItemPrint.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItemPrintActionPerformed(evt);
            }
        });
        jMenuFile.add(jMenuItemPrint);

        jMenuItemSaveAs.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_MASK));
        jMenuItemSaveAs.setText("Speichern unter...");
        jMenuItemSaveAs.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItemSaveAsActionPerformed(evt);
            }
        });
        jMenuFile.add(jMenuItemSaveAs);
        jMenuFile.add(jSeparator3);

        jMenuItemClose.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W, InputEvent.CTRL_MASK));
        jMenuItemClose.setText("Schließen");
        jMenuItemClose.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItemCloseActionPerformed(evt);
            }
        });
        jMenuFile.add(jMenuItemClose);

        jMenuBar.add(jMenuFile);

        jMenuOptions.setText("Optionen");

        // Selected means the HTML part is preferred. Toggling it re-renders only the body.
        jCheckBoxMenuItemContentType.setText("plain/html");
        jCheckBoxMenuItemContentType.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jCheckBoxMenuItemContentTypeActionPerformed(evt);
            }
        });
        jMenuOptions.add(jCheckBoxMenuItemContentType);
        jMenuOptions.add(jSeparator9);

        jMenuShowMailSource.setText("jMenu1");

        jMenuItemShowMailSourceHeader.setText("jMenuItem1");
        jMenuItemShowMailSourceHeader.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItemShowMailSourceHeaderActionPerformed(evt);
            }
        });
        jMenuShowMailSource.add(jMenuItemShowMailSourceHeader);

        jMenuItemShowMailSourceComplete.setText("Quelltext anzeigen");
        jMenuItemShowMailSourceComplete.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jMenuItemShowMailSourceCompleteActionPerformed(evt);
            }
        });
        jMenuShowMailSource.add(jMenuItemShowMailSourceComplete);

        jMenuOptions.add(jMenuShowMailSource);

        jMenuBar.add(jMenuOptions);

        setJMenuBar(jMenuBar);

        // Sizes the frame to its content once; initForm then replaces this size with one derived
        // from the screen.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Menu close, window close, reply/forward, delete past the end and navigation past the end all
     * pass through here. The body text is emptied before the frame is released.
     */
    @Override
    public void dispose()
    {
        this.jTextPaneMailBody.setText("");
        super.dispose();
    }
    
    private void jMenuItemCloseActionPerformed(ActionEvent evt)//GEN-FIRST:event_jMenuItemCloseActionPerformed
    {//GEN-HEADEREND:event_jMenuItemCloseActionPerformed
        dispose();
    }//GEN-LAST:event_jMenuItemCloseActionPerformed

    /**
     * Lets the user pick a mail file and shows it. On cancel, a window that was never shown is
     * disposed, so construct(session) leaves no empty frame behind; a visible window keeps its
     * current mail. The chosen directory is saved in the shared GeneralHelper.currentDirectory for
     * the next chooser.
     */
    private static void handleOpenMailFile(ViewMailForm vmf)
    {
        JFileChooser fc = new JFileChooser();
        fc.setCurrentDirectory(GeneralHelper.currentDirectory);
        fc.addChoosableFileFilter(GeneralHelper.emlFileFilter);
        fc.setFileFilter(GeneralHelper.emlFileFilter);
        
        int result = fc.showOpenDialog(vmf);
        if (result == JFileChooser.CANCEL_OPTION)
        {
            if (!vmf.isVisible())
            {
                vmf.dispose();
            }
            return;
        }
        if (!vmf.isVisible())
        {
            // The window is made visible before loadMail, because its sizing steps read current
            // component sizes such as the header panel height.
            vmf.setVisible(true);
        }
        
        GeneralHelper.currentDirectory = fc.getCurrentDirectory();
        
        // A mail from a file has no table neighbours, so navigation is switched off.
        vmf.previousMail = null;
        vmf.nextMail = null;
        vmf.jButtonPreviousMail.setEnabled(false);
        vmf.jButtonNextMail.setEnabled(false);
        
        // The mail is built from the selected file; the second argument is passed through as true.
        vmf.mailToView = Mail.construct(fc.getSelectedFile(), true);
        loadMail(vmf);
    }
    
    private void jMenuItemOpenMailFileActionPerformed(ActionEvent evt)//GEN-FIRST:event_jMenuItemOpenMailFileActionPerformed
    {//GEN-HEADEREND:event_jMenuItemOpenMailFileActionPerformed
        handleOpenMailFile(this);
    }//GEN-LAST:event_jMenuItemOpenMailFileActionPerformed

    private void jMenuItemSaveAsActionPerformed(ActionEvent evt)//GEN-FIRST:event_jMenuItemSaveAsActionPerformed
    {//GEN-HEADEREND:event_jMenuItemSaveAsActionPerformed
        GeneralHelper.saveMailLocally(this.mailToView, this);
    }//GEN-LAST:event_jMenuItemSaveAsActionPerformed

    /**
     * Deletes the shown mail and moves on to the next one. A mail with no parent folder is treated
     * as a local file: the file is deleted and the window closes. Otherwise the delete runs while
     * holding the folder's lock. Afterwards, rowIndex is read again to find what now occupies it.
     * For example, if the table still shows the deleted mail at row 4, the loop takes row 5 as the
     * mail and row 6 as nextMail. If row 4 already holds the former row 5, the loop does not run.
     * When no mail remains, the window is disposed.
     */
    private static void handleDeleteMail(ViewMailForm vmf)
    {
        MailFolder parentFolder = Mail.getParentFolder(vmf.mailToView);
        if (parentFolder == null)
        {
            // No folder means the mail came from a local file, so deleting its file is the whole
            // delete.
            Mail.getMailFile(vmf.mailToView).delete();
            vmf.dispose();
            return;
        }
        synchronized (parentFolder)
        {
            if (GeneralHelper.handleDeleteMail(vmf.mailToView, vmf.currentSession))
            {
                if (vmf.searchMailsForm != null)
                {
                    // Keeps the search results list and its count text in step with the delete.
                    SearchMailsForm.updateMailListAndNumberOfMailsText(vmf.searchMailsForm);
                }
                Mail mail = GeneralHelper.getMail(vmf.rowIndex, vmf.jTableMails);
                vmf.nextMail = GeneralHelper.getMail(vmf.rowIndex + 1, vmf.jTableMails);
                // step over rows that still show the deleted mail
                int i = 2;
                while (vmf.mailToView == mail)
                {
                    mail = vmf.nextMail;
                    vmf.nextMail = GeneralHelper.getMail(vmf.rowIndex + i, vmf.jTableMails);
                    i++;
                }
                vmf.mailToView = mail;
                if (vmf.mailToView == null)
                {
                    vmf.dispose();
                    return;
                }
                loadMail(vmf);
            }
        }
    }
    
    private void jButtonDeleteActionPerformed(ActionEvent evt)//GEN-FIRST:event_jButtonDeleteActionPerformed
    {//GEN-HEADEREND:event_jButtonDeleteActionPerformed
        handleDeleteMail(this);
    }//GEN-LAST:event_jButtonDeleteActionPerformed

    /**
     * No mail is set until a file has been opened, so printing needs a guard.
     */
    private void jButtonPrintActionPerformed(ActionEvent evt)//GEN-FIRST:event_jButtonPrintActionPerformed
    {//GEN-HEADEREND:event_jButtonPrintActionPerformed
        if (this.mailToView == null)
        {
            return;
        }
        GeneralHelper.callPrintMail(this.mailToView, this.jTextPaneMailBody, this.setContent, this.currentSession);
    }//GEN-LAST:event_jButtonPrintActionPerformed

    /**
     * Opens the composer in reply mode (true, false) with the session's last-used reply template
     * and the rendered body, then closes this window. Reply-all passes (false, true), and forward
     * passes (false, false).
     */
    public static void handleReply(ViewMailForm vmf)
    {
        CreateMailForm.construct(Session.getLastUsedTemplateReply(vmf.currentSession), vmf.mailToView, vmf.setContent, true, false, vmf.jTableMails, vmf.currentSession).setVisible(true);
        vmf.dispose();
    }
    
    private void jButtonReplyActionPerformed(ActionEvent evt)//GEN-FIRST:event_jButtonReplyActionPerformed
    {//GEN-HEADEREND:event_jButtonReplyActionPerformed
        handleReply(this);
    }//GEN-LAST:event_jButtonReplyActionPerformed

    public static void handleReplyAll(ViewMailForm vmf)
    {
        CreateMailForm.construct(Session.getLastUsedTemplateReplyAll(vmf.currentSession), vmf.mailToView, vmf.setContent, false, true, vmf.jTableMails, vmf.currentSession).setVisible(true);
        vmf.dispose();
    }
    
    private void jButtonReplyAllActionPerformed(ActionEvent evt)//GEN-FIRST:event_jButtonReplyAllActionPerformed
    {//GEN-HEADEREND:event_jButtonReplyAllActionPerformed
        handleReplyAll(this);
    }//GEN-LAST:event_jButtonReplyAllActionPerformed

    public static void handleForward(ViewMailForm vmf)
    {
        CreateMailForm.construct(Session.getLastUsedTemplateForward(vmf.currentSession), vmf.mailToView, vmf.setContent, false, false, vmf.jTableMails, vmf.currentSession).setVisible(true);
        vmf.dispose();
    }
    
    private void jButtonForwardActionPerformed(ActionEvent evt)//GEN-FIRST:event_jButtonForwardActionPerformed
    {//GEN-HEADEREND:event_jButtonForwardActionPerformed
        handleForward(this);
    }//GEN-LAST:event_jButtonForwardActionPerformed

    /**
     * Called with an event whose source is a Template from the template popup. The
     * reply/reply-all/forward mode comes from the static Template flags, which
     * jPopupMenuEditMBPopupMenuWillBecomeVisible sets from the button that opened the popup. The
     * chosen template is stored as the last used one for that mode before the composer opens, and
     * this window is then disposed.
     */
    public static void openCreateMailForm(ActionEvent e, ViewMailForm vmf)
    {
        Template template = (Template) e.getSource();
        if (Template.reply)
        {
            Session.setLastUsedTemplateReply(template, vmf.currentSession);
            CreateMailForm.construct(template, vmf.mailToView, vmf.setContent, true, false, vmf.jTableMails, vmf.currentSession).setVisible(true);
            vmf.dispose();
        }
        else if (Template.replyAll)
        {
            Session.setLastUsedTemplateReplyAll(template, vmf.currentSession);
            CreateMailForm.construct(template, vmf.mailToView, vmf.setContent, false, true, vmf.jTableMails, vmf.currentSession).setVisible(true);
            vmf.dispose();
        }
        else
        {
            Session.setLastUsedTemplateForward(template, vmf.currentSession);
            CreateMailForm.construct(template, vmf.mailToView, vmf.setContent, false, false, vmf.jTableMails, vmf.currentSession).setVisible(true);
            vmf.dispose();
        }
    }

    /**
     * The previous button is enabled only when previousMail was found, so rowIndex is moved down
     * before handleShowMail reads the table.
     */
    private void jButtonPreviousMailActionPerformed(ActionEvent evt)//GEN-FIRST:event_jButtonPreviousMailActionPerformed
    {//GEN-HEADEREND:event_jButtonPreviousMailActionPerformed
        rowIndex--;
        handleShowMail(this);
    }//GEN-LAST:event_jButtonPreviousMailActionPerformed

    /**
     * Loads the mail at rowIndex, or disposes the window if there is none there. It then reads the
     * new neighbours, reloads every area, and moves the table's selection and scroll position to
     * the same row, so the main window follows. The main form is then told that its selected mail
     * changed.
     */
    private static void handleShowMail(ViewMailForm vmf)
    {
        vmf.mailToView = GeneralHelper.getMail(vmf.rowIndex, vmf.jTableMails);
        if (vmf.mailToView == null)
        {
            vmf.dispose();
            return;
        }
        vmf.previousMail = GeneralHelper.getMail(vmf.rowIndex - 1, vmf.jTableMails);
        vmf.nextMail = GeneralHelper.getMail(vmf.rowIndex + 1, vmf.jTableMails);
        loadMail(vmf);
        ListSelectionModel selectionModel = vmf.jTableMails.getSelectionModel();
        selectionModel.setSelectionInterval(vmf.rowIndex, vmf.rowIndex);
        selectionModel.setLeadSelectionIndex(vmf.rowIndex);
        vmf.jTableMails.scrollRectToVisible(vmf.jTableMails.getCellRect(vmf.rowIndex, 0, true));
        WebServiceClientForm.handleSelectedMailChanged(WebServiceClientForm.webServiceClientForm);
    }
    
    private void jButtonNextMailActionPerformed(ActionEvent evt)//GEN-FIRST:event_jButtonNextMailActionPerformed
    {//GEN-HEADEREND:event_jButtonNextMailActionPerformed
        rowIndex++;
        handleShowMail(this);
    }//GEN-LAST:event_jButtonNextMailActionPerformed

    /**
     * An attachment that has not been downloaded yet is fetched through the mail first. The list
     * is then rebuilt from the mail so it shows the state after the download, and the fetched part
     * is the one opened.
     */
    private static void handleOpenMailpart(MailPart mailPart, ViewMailForm vmf)
    {
        MailPart mailPartToOpen;
        if (MailPart.needsToBeDownloaded(mailPart))
        {
            mailPartToOpen = Mail.getMailPart(mailPart, vmf.mailToView);
            setAttachments(vmf);
        }
        else
        {
            mailPartToOpen = mailPart;
        }
        GeneralHelper.openAttachment(mailPartToOpen, true, vmf.currentSession);
    }
    
    private void jMenuItemOpenAttachmentActionPerformed(ActionEvent evt)//GEN-FIRST:event_jMenuItemOpenAttachmentActionPerformed
    {//GEN-HEADEREND:event_jMenuItemOpenAttachmentActionPerformed
        Object value = this.jListAttachments.getSelectedValue();
        if (value == null)
        {
            return;
        }
        handleOpenMailpart((MailPart) value, this);
    }//GEN-LAST:event_jMenuItemOpenAttachmentActionPerformed

    private static void handleSaveMailpart(MailPart mailPart, ViewMailForm vmf)
    {
        MailPart mailPartToSave;
        if (MailPart.needsToBeDownloaded(mailPart))
        {
            mailPartToSave = Mail.getMailPart(mailPart, vmf.mailToView);
            setAttachments(vmf);
        }
        else
        {
            mailPartToSave = mailPart;
        }
        GeneralHelper.saveAttachment(mailPartToSave, vmf);
    }
    
    private void jMenuItemSaveAttachmentActionPerformed(ActionEvent evt)//GEN-FIRST:event_jMenuItemSaveAttachmentActionPerformed
    {//GEN-HEADEREND:event_jMenuItemSaveAttachmentActionPerformed
        Object value = this.jListAttachments.getSelectedValue();
        if (value == null)
        {
            return;
        }
        handleSaveMailpart((MailPart) value, this);
    }//GEN-LAST:event_jMenuItemSaveAttachmentActionPerformed

    /**
     * A double click opens the selected attachment, except for executable files, which are never
     * opened this way. The popup also disables Open for them.
     */
    private void jListAttachmentsMouseClicked(MouseEvent evt)//GEN-FIRST:event_jListAttachmentsMouseClicked
    {//GEN-HEADEREND:event_jListAttachmentsMouseClicked
        if (evt.getClickCount() > 1)
        {
            Object value = this.jListAttachments.getSelectedValue();
            if (value == null)
            {
                return;
            }
            MailPart mailPart = (MailPart) value;
            if (MailPart.getIsExecutableFile(mailPart))
            {
                return;
            }
            handleOpenMailpart(mailPart, this);
        }
    }//GEN-LAST:event_jListAttachmentsMouseClicked

    /**
     * Passes the selected header text to the helper. This item is enabled only while header text
     * is selected, which handleJTextPaneMailHeaderMousePressed checks.
     */
    private void jMenuItemAddAddressesToAddressBookActionPerformed(ActionEvent evt)//GEN-FIRST:event_jMenuItemAddAddressesToAddressBookActionPerformed
    {//GEN-HEADEREND:event_jMenuItemAddAddressesToAddressBookActionPerformed
        GeneralHelper.addAddressesToAddressBook(this.jTextPaneMailHeader.getSelectedText(), this.currentSession);
    }//GEN-LAST:event_jMenuItemAddAddressesToAddressBookActionPerformed

    /**
     * The preference change is applied by re-rendering the body alone; the header and attachments
     * stay as they are.
     */
    private void jCheckBoxMenuItemContentTypeActionPerformed(ActionEvent evt)//GEN-FIRST:event_jCheckBoxMenuItemContentTypeActionPerformed
    {//GEN-HEADEREND:event_jCheckBoxMenuItemContentTypeActionPerformed
        loadMailBody(this);
    }//GEN-LAST:event_jCheckBoxMenuItemContentTypeActionPerformed

    /**
     * The description of the link under the mouse pointer, set on enter and cleared on exit and
     * whenever the body is reloaded. Clicks dispatch on this string instead of the event's URL,
     * and Copy Link copies it.
     */
    private String currentHyperLink = "";
    
    /**
     * Keeps the status bar in step with the hovered link and dispatches clicks by prefix.
     * "mailto:" opens a composer, and "#name" scrolls to the anchor without the '#' (for example,
     * "#part2" scrolls to "part2"). Any other link goes to handleOnLinkClicked together with
     * evt.getURL(), which can be null when the description is not a valid URL. A click with no
     * hovered link is ignored.
     */
    private static void handleJTextPaneMailBodyHyperlinkUpdate(HyperlinkEvent evt, ViewMailForm vmf)
    {
        if (evt.getEventType() == HyperlinkEvent.EventType.ENTERED)
        {
            vmf.currentHyperLink = evt.getDescription();
            vmf.jTextFieldStatusBar.setText(vmf.currentHyperLink);
            // Caret 0 shows the start of a long link in the status bar.
            vmf.jTextFieldStatusBar.setCaretPosition(0);
        }
        else if (evt.getEventType() == HyperlinkEvent.EventType.EXITED)
        {
            vmf.currentHyperLink = "";
            vmf.jTextFieldStatusBar.setText("");
        }
        else if ((evt.getEventType() == HyperlinkEvent.EventType.ACTIVATED) && !vmf.currentHyperLink.isEmpty())
        {
            if (vmf.currentHyperLink.startsWith("mailto:"))
            {
                GeneralHelper.handleOnMailToLinkClicked(vmf.currentHyperLink, vmf.jTableMails, vmf.currentSession);
            }
            else if (vmf.currentHyperLink.startsWith("#"))
            {
                vmf.jTextPaneMailBody.scrollToReference(vmf.currentHyperLink.substring(1));
            }
            else
            {
                GeneralHelper.handleOnLinkClicked(evt.getURL(), vmf.currentHyperLink);
            }
        }
    }
    
    private void jTextPaneMailBodyHyperlinkUpdate(HyperlinkEvent evt)//GEN-FIRST:event_jTextPaneMailBodyHyperlinkUpdate
    {//GEN-HEADEREND:event_jTextPaneMailBodyHyperlinkUpdate
        handleJTextPaneMailBodyHyperlinkUpdate(evt, this);
    }//GEN-LAST:event_jTextPaneMailBodyHyperlinkUpdate

    private void jMenuItemAddAddressesToBlacklistActionPerformed(ActionEvent evt)//GEN-FIRST:event_jMenuItemAddAddressesToBlacklistActionPerformed
    {//GEN-HEADEREND:event_jMenuItemAddAddressesToBlacklistActionPerformed
        GeneralHelper.addAddressesToBlacklist(this.jTextPaneMailHeader.getSelectedText(), this.currentSession);
    }//GEN-LAST:event_jMenuItemAddAddressesToBlacklistActionPerformed

    private void jMenuItemAddAddressesToWhitelistActionPerformed(ActionEvent evt)//GEN-FIRST:event_jMenuItemAddAddressesToWhitelistActionPerformed
    {//GEN-HEADEREND:event_jMenuItemAddAddressesToWhitelistActionPerformed
        GeneralHelper.addAddressesToWhitelist(this.jTextPaneMailHeader.getSelectedText(), this.currentSession);
    }//GEN-LAST:event_jMenuItemAddAddressesToWhitelistActionPerformed

    private void jMenuItemPrintActionPerformed(ActionEvent evt)//GEN-FIRST:event_jMenuItemPrintActionPerformed
    {//GEN-HEADEREND:event_jMenuItemPrintActionPerformed
        if (this.mailToView == null)
        {
            return;
        }
        GeneralHelper.callPrintMail(this.mailToView, this.jTextPaneMailBody, this.setContent, this.currentSession);
    }//GEN-LAST:event_jMenuItemPrintActionPerformed

    /**
     * Puts the selected body content on the clipboard in two forms: plain text and the inner HTML
     * of the selection, both derived from the selection's outer HTML. Any failure is ignored.
     */
    private static void copyText(ViewMailForm vmf)
    {
        try
        {
            String selectedOuterHTML = GeneralHelper.getSelectedOuterHTML(vmf.jTextPaneMailBody);
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(HTMLTextSelection.construct(
                    GeneralHelper.getPlainText(selectedOuterHTML, vmf.sb),
                    GeneralHelper.getSelectedInnerHTML(selectedOuterHTML, vmf.sb)),
                    null);
        }
        catch (Throwable ex)
        {
        }
    }
    
    /**
     * After a right-click on an image, the image is copied, loaded from its src URL and offered
     * only as an image flavour. Otherwise the selected text is copied. The stored src is cleared
     * afterwards, so the next copy works on text again.
     */
    private void jMenuItemCopyMailBodyActionPerformed(ActionEvent evt)//GEN-FIRST:event_jMenuItemCopyMailBodyActionPerformed
    {//GEN-HEADEREND:event_jMenuItemCopyMailBodyActionPerformed
        if (this.currentIMGSrcToSaveOrCopy == null)
        {
            copyText(this);
            return;
        }
        try
        {
            URL url = new URL(this.currentIMGSrcToSaveOrCopy);
            final Image image = Toolkit.getDefaultToolkit().createImage(url);
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new Transferable()
            {
                @Override
                public DataFlavor[] getTransferDataFlavors()
                {
                    return new DataFlavor[]{DataFlavor.imageFlavor};
                }
                
                @Override
                public boolean isDataFlavorSupported(DataFlavor flavor)
                {
                    return flavor.equals(DataFlavor.imageFlavor);
                }
                
                @Override
                public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException
                {
                    // Only imageFlavor is advertised, so returning the image for any requested
                    // flavour covers every supported request.
                    return image;
                }
            }, null);
        }
        catch (Throwable ex)
        {
        }
        this.currentIMGSrcToSaveOrCopy = null;
    }//GEN-LAST:event_jMenuItemCopyMailBodyActionPerformed

    /**
     * Copies the link that was hovered when the popup opened. The item is enabled only if the
     * status bar showed a link at the mouse press.
     */
    private void jMenuItemCopyLinkActionPerformed(ActionEvent evt)//GEN-FIRST:event_jMenuItemCopyLinkActionPerformed
    {//GEN-HEADEREND:event_jMenuItemCopyLinkActionPerformed
        try
        {
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(this.currentHyperLink), null);
        }
        catch (Throwable ex)
        {
        }
    }//GEN-LAST:event_jMenuItemCopyLinkActionPerformed

    /**
     * Focus is requested so the selection is visible and keyboard copy reaches the pane's key
     * listener.
     */
    private void jMenuItemSelectAllMailBodyActionPerformed(ActionEvent evt)//GEN-FIRST:event_jMenuItemSelectAllMailBodyActionPerformed
    {//GEN-HEADEREND:event_jMenuItemSelectAllMailBodyActionPerformed
        this.jTextPaneMailBody.selectAll();
        this.jTextPaneMailBody.requestFocusInWindow();
    }//GEN-LAST:event_jMenuItemSelectAllMailBodyActionPerformed

    private void jMenuItemCopyMailHeaderActionPerformed(ActionEvent evt)//GEN-FIRST:event_jMenuItemCopyMailHeaderActionPerformed
    {//GEN-HEADEREND:event_jMenuItemCopyMailHeaderActionPerformed
        try
        {
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(this.jTextPaneMailHeader.getSelectedText()), null);
        }
        catch (Throwable ex)
        {
        }
    }//GEN-LAST:event_jMenuItemCopyMailHeaderActionPerformed

    private void jMenuItemSelectAllMailHeaderActionPerformed(ActionEvent evt)//GEN-FIRST:event_jMenuItemSelectAllMailHeaderActionPerformed
    {//GEN-HEADEREND:event_jMenuItemSelectAllMailHeaderActionPerformed
        this.jTextPaneMailHeader.selectAll();
    }//GEN-LAST:event_jMenuItemSelectAllMailHeaderActionPerformed

    /**
     * Saving every attachment is left to a separate form that receives this window, the mail and
     * the session.
     */
    private void jMenuItemSaveAllAttachmentsActionPerformed(ActionEvent evt)//GEN-FIRST:event_jMenuItemSaveAllAttachmentsActionPerformed
    {//GEN-HEADEREND:event_jMenuItemSaveAllAttachmentsActionPerformed
        SaveAttachmentsForm.construct(this, this.mailToView, this.currentSession).setVisible(true);
    }//GEN-LAST:event_jMenuItemSaveAllAttachmentsActionPerformed

    /**
     * The src of the image under the last mouse press in the body, or null. Each press resets it,
     * and it is read by the copy and save-image actions.
     */
    private String currentIMGSrcToSaveOrCopy = null;
    
    /**
     * Finds out whether the mouse press hit an image. The point is mapped to a document position,
     * and the character element there is read; an image element carries the IMG tag as its name
     * attribute and its src as an attribute. A negative position, a non-image element, or a
     * missing or empty src leaves the items as the caller set them.
     */
    private static void checkOnImgClicked(MouseEvent evt, ViewMailForm vmf)
    {
        HTMLDocument doc = (HTMLDocument)vmf.jTextPaneMailBody.getDocument();
        Point point = new Point(evt.getX(), evt.getY());
        int pos = vmf.jTextPaneMailBody.getUI().viewToModel(vmf.jTextPaneMailBody, point);
        if (pos < 0)
        {
            return;
        }
        Element elem = doc.getCharacterElement(pos);
        if (elem == null)
        {
            return;
        }
        AttributeSet attrSet = elem.getAttributes();
        if (attrSet.getAttribute(StyleConstants.NameAttribute) != HTML.Tag.IMG)
        {
            return;
        }
        Object srcObj = attrSet.getAttribute(HTML.Attribute.SRC);
        if (srcObj == null)
        {
            return;
        }
        vmf.currentIMGSrcToSaveOrCopy = srcObj.toString();
        if (vmf.currentIMGSrcToSaveOrCopy.isEmpty())
        {
            return;
        }
        // A valid image src enables Copy (which now copies the image) and Save Image As.
        vmf.jMenuItemCopyMailBody.setEnabled(true);
        vmf.jMenuItemSaveImageAs.setEnabled(true);
    }
    
    /**
     * Refreshes the body popup before it can open: Copy needs selected text, Copy Link needs a
     * link in the status bar, and Save Image is off until an image is found. Documents that are
     * not HTML are skipped, because checkOnImgClicked casts to HTMLDocument.
     */
    private static void handleJTextPaneMailBodyMousePressed(MouseEvent evt, ViewMailForm vmf)
    {
        vmf.currentIMGSrcToSaveOrCopy = null;

        boolean enable = ((vmf.jTextPaneMailBody.getSelectedText() != null) && !vmf.jTextPaneMailBody.getSelectedText().isEmpty());
        vmf.jMenuItemCopyMailBody.setEnabled(enable);
        vmf.jMenuItemCopyLink.setEnabled(!vmf.jTextFieldStatusBar.getText().isEmpty());
        vmf.jMenuItemSaveImageAs.setEnabled(false);
        if (!(vmf.jTextPaneMailBody.getDocument() instanceof HTMLDocument))
        {
            return;
        }
        checkOnImgClicked(evt, vmf);
    }
    
    private void jTextPaneMailBodyMousePressed(MouseEvent evt)//GEN-FIRST:event_jTextPaneMailBodyMousePressed
    {//GEN-HEADEREND:event_jTextPaneMailBodyMousePressed
        handleJTextPaneMailBodyMousePressed(evt, this);
    }//GEN-LAST:event_jTextPaneMailBodyMousePressed

    /**
     * Saves the image from the last right-click. If its src matches a part of the mail, that part
     * is saved as an attachment; otherwise the URL is downloaded and saved. A failure shows an
     * error message with the key "saveURL".
     */
    private static void handleJMenuItemSaveImageAsActionPerformed(ViewMailForm vmf)
    {
        if (vmf.currentIMGSrcToSaveOrCopy == null)
        {
            return;
        }
        MailPart mailPart = Mail.getMailPartByURL(vmf.currentIMGSrcToSaveOrCopy, vmf.mailToView);
        if (mailPart != null)
        {
            GeneralHelper.saveAttachment(mailPart, vmf);
            return;
        }
        try
        {
            URL url = new URL(vmf.currentIMGSrcToSaveOrCopy);
            GeneralHelper.saveURL(url, vmf);
            vmf.currentIMGSrcToSaveOrCopy = null;
        }
        catch (Throwable ex)
        {
            GeneralHelper.showErrorMessage(vmf.currentSession, "saveURL", ex);
        }
    }
    
    private void jMenuItemSaveImageAsActionPerformed(ActionEvent evt)//GEN-FIRST:event_jMenuItemSaveImageAsActionPerformed
    {//GEN-HEADEREND:event_jMenuItemSaveImageAsActionPerformed
        handleJMenuItemSaveImageAsActionPerformed(this);
    }//GEN-LAST:event_jMenuItemSaveImageAsActionPerformed

    /**
     * All four header items depend on a non-empty header selection, since each one works on the
     * selected text.
     */
    private static void handleJTextPaneMailHeaderMousePressed(ViewMailForm vmf)
    {
        boolean enable = ((vmf.jTextPaneMailHeader.getSelectedText() != null) && !vmf.jTextPaneMailHeader.getSelectedText().isEmpty());
        vmf.jMenuItemCopyMailHeader.setEnabled(enable);
        vmf.jMenuItemAddAddressesToAddressBook.setEnabled(enable);
        vmf.jMenuItemAddAddressesToBlacklist.setEnabled(enable);
        vmf.jMenuItemAddAddressesToWhitelist.setEnabled(enable);
    }
    
    private void jTextPaneMailHeaderMousePressed(MouseEvent evt)//GEN-FIRST:event_jTextPaneMailHeaderMousePressed
    {//GEN-HEADEREND:event_jTextPaneMailHeaderMousePressed
        handleJTextPaneMailHeaderMousePressed(this);
    }//GEN-LAST:event_jTextPaneMailHeaderMousePressed

    private void jMenuItemShowMailSourceCompleteActionPerformed(ActionEvent evt)//GEN-FIRST:event_jMenuItemShowMailSourceCompleteActionPerformed
    {//GEN-HEADEREND:event_jMenuItemShowMailSourceCompleteActionPerformed
        GeneralHelper.showMailSourceComplete(this, this.mailToView, this.currentSession);
    }//GEN-LAST:event_jMenuItemShowMailSourceCompleteActionPerformed

    /**
     * Uploads the selected attachment. An attachment that is not yet downloaded is fetched first
     * on the calling thread, and the list is rebuilt. The upload itself then runs on a new thread,
     * which builds a FileInfo from the account name, the file name and the local file, and
     * switches the main window's progress bar to indeterminate while addFile runs.
     */
    private static void handleUploadAttachemnt(ViewMailForm vmf)
    {
        Object value = vmf.jListAttachments.getSelectedValue();
        if (value == null)
        {
            return;
        }
        // These are final because the anonymous Runnable below captures them.
        final MailPart mailPart = (MailPart) value;
        final MailPart mailPartToUpload;
        if (MailPart.needsToBeDownloaded(mailPart))
        {
            mailPartToUpload = Mail.getMailPart(mailPart, vmf.mailToView);
            setAttachments(vmf);
        }
        else
        {
            mailPartToUpload = mailPart;
        }
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                JProgressBar jProgressBar = WebServiceClientForm.getProgressBar(WebServiceClientForm.webServiceClientForm);
                GeneralHelper.setProgressBarIndeterminate(jProgressBar);
                FileInfo file = FileInfo.construct(Session.getAccountName(vmf.currentSession), MailPart.getFileName(mailPartToUpload), MailPart.getFile(mailPartToUpload));
                GeneralHelper.addFile(file, vmf.currentSession);
                GeneralHelper.setProgressBarDeterminate(jProgressBar);
            }
        }).start();
    }
    
    private void jMenuItemUploadAttachmentActionPerformed(ActionEvent evt)//GEN-FIRST:event_jMenuItemUploadAttachmentActionPerformed
    {//GEN-HEADEREND:event_jMenuItemUploadAttachmentActionPerformed
        handleUploadAttachemnt(this);
    }//GEN-LAST:event_jMenuItemUploadAttachmentActionPerformed

    private void jMenuItemUploadAllAttachmentsActionPerformed(ActionEvent evt)//GEN-FIRST:event_jMenuItemUploadAllAttachmentsActionPerformed
    {//GEN-HEADEREND:event_jMenuItemUploadAllAttachmentsActionPerformed
        UploadAttachmentsForm.construct(this, this.mailToView, this.currentSession).setVisible(true);
    }//GEN-LAST:event_jMenuItemUploadAllAttachmentsActionPerformed

    /**
     * Replaces the sender's address-book image with a file the user picks, scaled and saved by
     * scaleAndSaveImage with the arguments 200 and 300. It only acts when the sender already has
     * an image. If setAddressData reports failure or anything throws, the previous icon is
     * restored, and the label finally shows whichever icon the entry holds.
     */
    private static void handleChangeImage(ViewMailForm vmf)
    {
        JFileChooser fc = new JFileChooser();
        fc.setCurrentDirectory(GeneralHelper.currentDirectory);
        fc.addChoosableFileFilter(GeneralHelper.imageFileFilter);
        fc.setFileFilter(GeneralHelper.imageFileFilter);
        
        int result = fc.showOpenDialog(vmf);
        if (result == JFileChooser.CANCEL_OPTION)
        {
            return;
        }
        
        GeneralHelper.currentDirectory = fc.getCurrentDirectory();
        
        if (vmf.knownSenderWithImage != null)
        {
            FBMSImageIcon oldImage = AddressData.getImageIcon(vmf.knownSenderWithImage);
            try
            {
                AddressData.setImageIcon(FBMSImageIcon.construct(GeneralHelper.scaleAndSaveImage(200, 300, fc.getSelectedFile())), vmf.knownSenderWithImage);
                if (!GeneralHelper.setAddressData(vmf.knownSenderWithImage, vmf.currentSession))
                {
                    AddressData.setImageIcon(oldImage, vmf.knownSenderWithImage);
                }
            }
            catch (Throwable ex)
            {
                GeneralHelper.showErrorMessage(vmf.currentSession, "FBMSImageIcon.construct", ex);
                AddressData.setImageIcon(oldImage, vmf.knownSenderWithImage);
            }
            setSenderImage(AddressData.getImageIcon(vmf.knownSenderWithImage), vmf);
        }
    }
    
    private void jMenuItemChangeImageActionPerformed(ActionEvent evt)//GEN-FIRST:event_jMenuItemChangeImageActionPerformed
    {//GEN-HEADEREND:event_jMenuItemChangeImageActionPerformed
        handleChangeImage(this);
    }//GEN-LAST:event_jMenuItemChangeImageActionPerformed

    /**
     * Removes the sender's image and saves the entry. If saving reports failure, the old icon is
     * put back; on success knownSenderWithImage becomes null, so Change Image no longer applies.
     * If an exception occurs, the icon is restored and the label is left untouched; otherwise the
     * label is collapsed to zero width.
     */
    private static void handleDeleteImage(ViewMailForm vmf)
    {
        if (vmf.knownSenderWithImage != null)
        {
            FBMSImageIcon oldImage = AddressData.getImageIcon(vmf.knownSenderWithImage);
            try
            {
                AddressData.setImageIcon(null, vmf.knownSenderWithImage);
                if (!GeneralHelper.setAddressData(vmf.knownSenderWithImage, vmf.currentSession))
                {
                    AddressData.setImageIcon(oldImage, vmf.knownSenderWithImage);
                }
                else
                {
                    vmf.knownSenderWithImage = null;
                }
            }
            catch (Throwable ex)
            {
                AddressData.setImageIcon(oldImage, vmf.knownSenderWithImage);
                return;
            }
        }
        vmf.jLabelSenderImage.setIcon(null);
        
        Dimension dim = new Dimension(0, vmf.jPanelMailHeader.getHeight());
        vmf.jLabelSenderImage.setPreferredSize(dim);
        vmf.jLabelSenderImage.setSize(dim);
    }
    
    private void jMenuItemDeleteImageActionPerformed(ActionEvent evt)//GEN-FIRST:event_jMenuItemDeleteImageActionPerformed
    {//GEN-HEADEREND:event_jMenuItemDeleteImageActionPerformed
        handleDeleteImage(this);
    }//GEN-LAST:event_jMenuItemDeleteImageActionPerformed

    /**
     * Ctrl+C is sent to copyText, which copies both plain text and HTML. The event is consumed so
     * the pane's default copy binding does not replace the clipboard afterwards.
     */
    private void jTextPaneMailBodyKeyPressed(KeyEvent evt)//GEN-FIRST:event_jTextPaneMailBodyKeyPressed
    {//GEN-HEADEREND:event_jTextPaneMailBodyKeyPressed
        if (evt.isControlDown() && (evt.getKeyCode() == KeyEvent.VK_C))
        {
            copyText(this);
            evt.consume();
            return;
        }
    }//GEN-LAST:event_jTextPaneMailBodyKeyPressed

    /**
     * Fits the attachment popup to the selection. With nothing selected, Open, Save and Upload are
     * disabled and the calendar entry is hidden; Save All and Upload All stay enabled. Executable
     * files can be saved but not opened or uploaded. The calendar entry appears for a
     * text/calendar content type or an "ics" suffix in any case, for example "Invite.ICS".
     */
    private static void handleJPopupMenuAttachmentsPopupMenuWillBecomeVisible(ViewMailForm vmf)
    {
        MailPart mailPart = (MailPart) vmf.jListAttachments.getSelectedValue();
        if (mailPart == null)
        {
            vmf.jMenuItemAddToCalendar.setVisible(false);
            vmf.jSeparatorAddToCalendar.setVisible(false);
            vmf.jMenuItemOpenAttachment.setEnabled(false);
            vmf.jMenuItemSaveAttachment.setEnabled(false);
            vmf.jMenuItemUploadAttachment.setEnabled(false);
            return;
        }
        vmf.jMenuItemSaveAttachment.setEnabled(true);
        if (MailPart.getIsExecutableFile(mailPart))
        {
            vmf.jMenuItemOpenAttachment.setEnabled(false);
            vmf.jMenuItemUploadAttachment.setEnabled(false);
        }
        else
        {
            vmf.jMenuItemOpenAttachment.setEnabled(true);
            vmf.jMenuItemUploadAttachment.setEnabled(true);
        }
        if (MailPart.getContentType(mailPart).equals("text/calendar")
                || GeneralHelper.getFileNameSuffix(MailPart.getFileName(mailPart)).toLowerCase().equals("ics"))
        {
            vmf.jMenuItemAddToCalendar.setVisible(true);
            vmf.jSeparatorAddToCalendar.setVisible(true);
        }
        else
        {
            vmf.jMenuItemAddToCalendar.setVisible(false);
            vmf.jSeparatorAddToCalendar.setVisible(false);
        }
    }
    
    private void jPopupMenuAttachmentsPopupMenuWillBecomeVisible(PopupMenuEvent evt)//GEN-FIRST:event_jPopupMenuAttachmentsPopupMenuWillBecomeVisible
    {//GEN-HEADEREND:event_jPopupMenuAttachmentsPopupMenuWillBecomeVisible
        handleJPopupMenuAttachmentsPopupMenuWillBecomeVisible(this);
    }//GEN-LAST:event_jPopupMenuAttachmentsPopupMenuWillBecomeVisible

    /**
     * Adds the entries of a calendar attachment to the calendar, downloading the part first when
     * needed so that its local file can be parsed.
     */
    private static void handleAddToCalendar(ViewMailForm vmf)
    {
        MailPart mailPart = (MailPart) vmf.jListAttachments.getSelectedValue();
        if (mailPart == null)
        {
            return;
        }
        final MailPart mailPartToAdd;
        if (MailPart.needsToBeDownloaded(mailPart))
        {
            mailPartToAdd = Mail.getMailPart(mailPart, vmf.mailToView);
            setAttachments(vmf);
        }
        else
        {
            mailPartToAdd = mailPart;
        }
        GeneralHelper.parseICSAndAddRecognizedEntriesToCalendar(MailPart.getFile(mailPartToAdd), vmf.currentSession, FBMSStringBuilder.construct());
    }
    
    private void jMenuItemAddToCalendarActionPerformed(ActionEvent evt)//GEN-FIRST:event_jMenuItemAddToCalendarActionPerformed
    {//GEN-HEADEREND:event_jMenuItemAddToCalendarActionPerformed
        handleAddToCalendar(this);
    }//GEN-LAST:event_jMenuItemAddToCalendarActionPerformed

    /**
     * Has the mail parsed again with its images downloaded, then renders the body again. The
     * button is collapsed to height 0 afterwards in every case.
     */
    private static void handleDownloadImages(ViewMailForm vmf)
    {
        Mail.reparseMailAndDownloadImages(vmf.mailToView);
        loadMailBody(vmf);
        Dimension dim = new Dimension(vmf.jButtonDownloadImages.getWidth(), 0);
        vmf.jButtonDownloadImages.setPreferredSize(dim);
        vmf.jButtonDownloadImages.setSize(dim);
        vmf.jPanelMail.revalidate();
    }
    
    private void jButtonDownloadImagesActionPerformed(ActionEvent evt)//GEN-FIRST:event_jButtonDownloadImagesActionPerformed
    {//GEN-HEADEREND:event_jButtonDownloadImagesActionPerformed
        handleDownloadImages(this);
    }//GEN-LAST:event_jButtonDownloadImagesActionPerformed

    /**
     * Runs as the shared template popup opens. It records this form in Template.callingForm,
     * rebuilds the menu, sets the static mode flags from the button that opened the popup, and
     * ticks only the item that is the last-used template for that mode. An unknown invoker is
     * treated as reply, with the empty template ticked. The identity check works because
     * updateTemplatesPopupMenu stores the menu's own Template instances as the last-used ones.
     */
    private static void jPopupMenuEditMBPopupMenuWillBecomeVisible(ViewMailForm vmf)
    {
        Template.callingForm = vmf;
        if (vmf.currentSession == null)
        {
            return;
        }
        // built anew each time: the templates may have changed since
        updateTemplatesPopupMenu(vmf.currentSession, vmf.jPopupMenuEditMailButtons);
        // Counted after the rebuild, so the loop sees the new items.
        int componentCount = vmf.jPopupMenuEditMailButtons.getComponentCount();
        Component invoker = vmf.jPopupMenuEditMailButtons.getInvoker();
        Template templateToCompareWith;
        if (invoker == vmf.jButtonReply)
        {
            templateToCompareWith = Session.getLastUsedTemplateReply(vmf.currentSession);
            Template.newMail = false;
            Template.reply = true;
            Template.replyAll = false;
        }
        else if (invoker == vmf.jButtonReplyAll)
        {
            templateToCompareWith = Session.getLastUsedTemplateReplyAll(vmf.currentSession);
            Template.newMail = false;
            Template.reply = false;
            Template.replyAll = true;
        }
        else if (invoker == vmf.jButtonForward)
        {
            templateToCompareWith = Session.getLastUsedTemplateForward(vmf.currentSession);
            Template.newMail = false;
            Template.reply = false;
            Template.replyAll = false;
        }
        else
        {
            templateToCompareWith = Session.emptyTemplate;
            Template.newMail = false;
            Template.reply = true;
            Template.replyAll = false;
        }
        
        for (int i = 0; i < componentCount; i++)
        {
            Component c = vmf.jPopupMenuEditMailButtons.getComponent(i);
            if (c instanceof JCheckBoxMenuItem)
            {
                ((JCheckBoxMenuItem)c).setSelected(c == templateToCompareWith);
            }
        }
    }
    
    /**
     * Rebuilds the popup: the empty template, a separator, then every session template in the
     * map's iteration order. Each last-used template (new mail, reply, reply-all, forward) is
     * matched by toString against the map, and the map's own instance is stored back. A name that
     * no longer exists falls back to the empty template; for example, a reply template named
     * "Formal" that was removed becomes emptyTemplate. The map is iterated while holding its lock,
     * and any error is ignored.
     */
    public static void updateTemplatesPopupMenu(Session session, JPopupMenu popupMenu)
    {
        try
        {
            if (session == null)
            {
                return;
            }
            popupMenu.removeAll();

            // updateUI refreshes each menu item's look before it is added again.
            Session.emptyTemplate.updateUI();
            popupMenu.add(Session.emptyTemplate);
            popupMenu.addSeparator();

            HashMap<String,Template> templates = Session.getTemplates(session);
            Template newMailTemplate = Session.emptyTemplate;
            Template replyTemplate = Session.emptyTemplate;
            Template replyAllTemplate = Session.emptyTemplate;
            Template forwardTemplate = Session.emptyTemplate;
            synchronized (templates)
            {
                for (Template template : templates.values())
                {
                    template.updateUI();
                    if (Session.getLastUsedTemplateNewMail(session).toString().equals(template.toString()))
                    {
                        newMailTemplate = template;
                    }
                    if (Session.getLastUsedTemplateReply(session).toString().equals(template.toString()))
                    {
                        replyTemplate = template;
                    }
                    if (Session.getLastUsedTemplateReplyAll(session).toString().equals(template.toString()))
                    {
                        replyAllTemplate = template;
                    }
                    if (Session.getLastUsedTemplateForward(session).toString().equals(template.toString()))
                    {
                        forwardTemplate = template;
                    }
                    popupMenu.add(template);
                }
            }
            Session.setLastUsedTemplateNewMail(newMailTemplate, session);
            Session.setLastUsedTemplateReply(replyTemplate, session);
            Session.setLastUsedTemplateReplyAll(replyAllTemplate, session);
            Session.setLastUsedTemplateForward(forwardTemplate, session);
        }
        catch (Throwable ex)
        {
        }
    }
    
    private void jPopupMenuEditMailButtonsPopupMenuWillBecomeVisible(PopupMenuEvent evt)//GEN-FIRST:event_jPopupMenuEditMailButtonsPopupMenuWillBecomeVisible
    {//GEN-HEADEREND:event_jPopupMenuEditMailButtonsPopupMenuWillBecomeVisible
        jPopupMenuEditMBPopupMenuWillBecomeVisible(this);
    }//GEN-LAST:event_jPopupMenuEditMailButtonsPopupMenuWillBecomeVisible

    /**
     * Shows only the header source of the mail, through the same helper pattern as the
     * complete-source item.
     */
    private void jMenuItemShowMailSourceHeaderActionPerformed(ActionEvent evt)//GEN-FIRST:event_jMenuItemShowMailSourceHeaderActionPerformed
    {//GEN-HEADEREND:event_jMenuItemShowMailSourceHeaderActionPerformed
        GeneralHelper.showMailSourceHeader(this, this.mailToView, this.currentSession);
    }//GEN-LAST:event_jMenuItemShowMailSourceHeaderActionPerformed

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton jButtonDelete;
    /**
     * Visible only while its height is non-zero; loadMailBody and the image handlers set that
     * height.
     */
    private JButton jButtonDownloadImages;
    private JButton jButtonForward;
    private JButton jButtonNextMail;
    private JButton jButtonPreviousMail;
    private JButton jButtonPrint;
    private JButton jButtonReply;
    private JButton jButtonReplyAll;
    /**
     * Selected means HTML is preferred; loadMailBody reads this state, not the session.
     */
    private JCheckBoxMenuItem jCheckBoxMenuItemContentType;
    private JLabel jLabelSenderImage;
    /**
     * Backed by the DefaultListModel from initForm, holding MailPart entries.
     */
    private JList jListAttachments;
    private JMenuBar jMenuBar;
    private JMenu jMenuFile;
    private JMenuItem jMenuItemAddAddressesToAddressBook;
    private JMenuItem jMenuItemAddAddressesToBlacklist;
    private JMenuItem jMenuItemAddAddressesToWhitelist;
    private JMenuItem jMenuItemAddToCalendar;
    private JMenuItem jMenuItemChangeImage;
    private JMenuItem jMenuItemClose;
    private JMenuItem jMenuItemCopyLink;
    private JMenuItem jMenuItemCopyMailBody;
    private JMenuItem jMenuItemCopyMailHeader;
    private JMenuItem jMenuItemDeleteImage;
    private JMenuItem jMenuItemOpenAttachment;
    private JMenuItem jMenuItemOpenMailFile;
    private JMenuItem jMenuItemPrint;
    private JMenuItem jMenuItemSaveAllAttachments;
    private JMenuItem jMenuItemSaveAs;
    private JMenuItem jMenuItemSaveAttachment;
    private JMenuItem jMenuItemSaveImageAs;
    private JMenuItem jMenuItemSelectAllMailBody;
    private JMenuItem jMenuItemSelectAllMailHeader;
    private JMenuItem jMenuItemShowMailSourceComplete;
    private JMenuItem jMenuItemShowMailSourceHeader;
    private JMenuItem jMenuItemUploadAllAttachments;
    private JMenuItem jMenuItemUploadAttachment;
    private JMenu jMenuOptions;
    private JMenu jMenuShowMailSource;
    private JPanel jPanelMail;
    private JPanel jPanelMailBody;
    private JPanel jPanelMailHeader;
    private JPanel jPanelStatusBar;
    private JPopupMenu jPopupMenuAttachments;
    /**
     * Shared by the reply, reply-all and forward buttons; its invoker decides the template mode.
     */
    private JPopupMenu jPopupMenuEditMailButtons;
    private JPopupMenu jPopupMenuMailBody;
    private JPopupMenu jPopupMenuMailHeader;
    private JPopupMenu jPopupMenuSenderImage;
    private JScrollPane jScrollPaneAttachments;
    private JScrollPane jScrollPaneMailBody;
    private JScrollPane jScrollPaneMailHeader;
    private JToolBar.Separator jSeparator1;
    private JPopupMenu.Separator jSeparator10;
    private JToolBar.Separator jSeparator2;
    private JPopupMenu.Separator jSeparator3;
    private JPopupMenu.Separator jSeparator4;
    private JPopupMenu.Separator jSeparator5;
    private JPopupMenu.Separator jSeparator6;
    private JPopupMenu.Separator jSeparator7;
    private JPopupMenu.Separator jSeparator8;
    private JPopupMenu.Separator jSeparator9;
    private JPopupMenu.Separator jSeparatorAddToCalendar;
    /**
     * Shows the hovered link, and its emptiness decides whether Copy Link is enabled.
     */
    private JTextField jTextFieldStatusBar;
    private JTextPane jTextPaneMailBody;
    private JTextPane jTextPaneMailHeader;
    private JToolBar jToolBar;
    // End of variables declaration//GEN-END:variables
}
