package webserviceclient;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashSet;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.DropMode;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.border.Border;
import javax.swing.undo.UndoManager;

public class CreateMailForm extends JFrame
{
  
  //
  // member variables
  private AddressBook addressBook = null;
  private AddressSuggestions addressSuggestions = null;
  private Session currentSession;
  private FBMSDictionary currentDictionary;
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
  //
  // auxiliary data
  private FBMSStringBuilder sb = FBMSStringBuilder.construct(5000);
  //
  // swing components
  private ButtonGroup buttonGroupDictionaries;
  private JButton jButtonCopy;
  private JButton jButtonCut;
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
  private JTextArea jTextAreaCC;
  private JTextArea jTextAreaTo;
  private JTextPane jTextPaneEditor;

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
              radioButtonMenuItemDic.setSelected(FBMSDictionary.getDicName(cmf.currentDictionary).equals(dicName));
            }
            cmf.buttonGroupDictionaries.add(radioButtonMenuItemDic);
            cmf.jMenuDictionaries.add(radioButtonMenuItemDic);
          }
        }
        cmf.sb.setLength(0);
        final String accountName = Session.getAccountName(cmf.currentSession);
        final HashSet<MailAddress> fromAddresses = new HashSet<MailAddress>();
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
        final int x = (maxWindowSize.width>>>1) - (cmf.getWidth()>>>1);
        final int y = (maxWindowSize.height>>>1)- (cmf.getHeight()>>>1);
        cmf.setLocation (x, y);
        cmf.setIconImage(GeneralHelper.fbmsSmallAppIconImage);
        cmf.pack(); 
        CreateMailForm.setLanguage(cmf);
        Insets insets = cmf.jScrollPaneTo.getInsets();
        int scrollPaneTopBottomInsets = insets.top + insets.bottom;
        Border viewPortBorder = cmf.jScrollPaneTo.getViewportBorder();
        if(viewPortBorder != null)
        {
          insets = viewPortBorder.getBorderInsets(cmf.jScrollPaneTo.getViewport());
          scrollPaneTopBottomInsets += insets.top + insets.bottom;
        }//end: if a border is used for the viewport
        cmf.initialToTextAreaHeight =  cmf.jTextAreaTo.getHeight();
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
        cmf.jComboBoxFontSize.addItem (8);
        cmf.jComboBoxFontSize.addItem(10);
        cmf.jComboBoxFontSize.addItem(12);
        cmf.jComboBoxFontSize.addItem(14);
        cmf.jComboBoxFontSize.addItem(18);
        cmf.jComboBoxFontSize.addItem(24);
        cmf.jComboBoxFontSize.addItem(36);
        cmf.jComboBoxFonts.setSelectedIndex(0);
        cmf.jComboBoxFontSize.setSelectedIndex(1);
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
        cmf.jTextPaneEditor.setTransferHandler(attachFilesTransferHandler);
        cmf.jListAttachments.setDropMode(DropMode.ON);
        cmf.jListAttachments.setTransferHandler(attachFilesTransferHandler);             
    }

    /**
     * Builds the quoted header and content of the original mail as plain text.
     */
    private static String getOriginalMessageContentPlain(final boolean replyOrReplyAll, final Mail mailToBeRepliedOrForwarded, final String originalMailContent, final CreateMailForm cmf)
    {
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
        cmf.sb.appendWithCRLF("<br>").append("<blockquote style=\"border-left: #0080FF 2px solid; padding-left: 5px; padding-right: 0px; margin-left: 5px; margin-right: 0px\">")
        .append(GeneralHelper.getHTMLBodyContent(originalMailContent))
        .append("</blockquote>");
      }
      return(cmf.sb.toString());
    }
}
