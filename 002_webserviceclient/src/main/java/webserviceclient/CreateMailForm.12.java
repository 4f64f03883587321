package webserviceclient;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.undo.CompoundEdit;

public class CreateMailForm extends javax.swing.JFrame{

    private Element bodyElement = null;
    private Session currentSession;
    private FBMSDictionary currentDictionary;
    private JTable jTableMails;

    private Cursor cursorToShowOnControlDown = Cursor.getDefaultCursor();
    
    private FBMSStringBuilder sb = FBMSStringBuilder.construct(5000);

    private void jButtonInsertHyperlinkActionPerformed(java.awt.event.ActionEvent evt) {                                               
        InsertHyperlinkForm.construct(this,jTextPaneEditor,sb,this,currentSession).setVisible(true);
    }                                              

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

    /*
    The static array stoppers contains strings that stop the spell checker from working on a word.
    They are used to check, once the end position of one word has been identified, whether this position represents the true end of this word or that it should continue.
     */
    private boolean link = false;
    private int startPosToSpellCheck = 0;
    private String currentWordToSpellCheck;
    private int jumpedToStart = 0;
    private int jumpedToEnd = 0;
    private int currentWordToCheckStartPos = 0;
    private int currentWordToCheckStopPos = 0;
    private boolean performSpellCheck = false;
    
    private static String[] stoppers={"¡","¿","(",")",";",".:",":",".",",","?","!","\"","“","”","«","»"};
    
    private javax.swing.ButtonGroup buttonGroupAlignment;
    private javax.swing.ButtonGroup buttonGroupBackgroundColors;
    private javax.swing.ButtonGroup buttonGroupDictionaries;
    private javax.swing.ButtonGroup buttonGroupForegroundColors;
    private javax.swing.ButtonGroup buttonGroupFormat;
    private javax.swing.ButtonGroup buttonGroupOL;
    private javax.swing.ButtonGroup buttonGroupUL;
    private javax.swing.Box.Filler filler1;
    private javax.swing.Box.Filler filler2;
    private javax.swing.Box.Filler filler4;
    private javax.swing.JButton jButtonAddAttachment;
    private javax.swing.JButton jButtonBCC;
    private javax.swing.JButton jButtonCC;
    private javax.swing.JButton jButtonCloseSpellChecker;
    private javax.swing.JButton jButtonCopy;
    private javax.swing.JButton jButtonCorrect;
    private javax.swing.JButton jButtonCut;
    private javax.swing.JButton jButtonDecreaseLeftIndent;
    private javax.swing.JButton jButtonIgnore;
    private javax.swing.JButton jButtonIncreaseLeftIndent;
    private javax.swing.JButton jButtonInsertHRule;
    private javax.swing.JButton jButtonInsertHyperlink;
    private javax.swing.JButton jButtonInsertImage;
    private javax.swing.JButton jButtonInsertOL;
    private javax.swing.JButton jButtonInsertUL;
    private javax.swing.JButton jButtonNextWord;
    private javax.swing.JButton jButtonPaste;
    private javax.swing.JButton jButtonPreviousWord;
    private javax.swing.JButton jButtonRedo;
    private javax.swing.JButton jButtonSendMail;
    private javax.swing.JButton jButtonSpellCheck;
    private javax.swing.JButton jButtonTo;
    private javax.swing.JButton jButtonUndo;
    private javax.swing.JCheckBoxMenuItem jCheckBoxMenuItemBCCField;
    private javax.swing.JComboBox jComboBoxFontSize;
    private javax.swing.JComboBox jComboBoxFonts;
    private javax.swing.JComboBox jComboBoxFromAddresses;
    private javax.swing.JLabel jLabelBackgroundColor;
    private javax.swing.JLabel jLabelDictionary;
    private javax.swing.JLabel jLabelForegroundColor;
    private javax.swing.JLabel jLabelFromInfo;
    private javax.swing.JLabel jLabelSubject;
    private javax.swing.JList jListAttachments;
    private javax.swing.JList jListSpellCheckerSuggestions;
    private javax.swing.JMenuBar jMenuBar;
    private javax.swing.JMenu jMenuDictionaries;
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
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemHTML;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemLowerAlphaOL;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemLowerRomanOL;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemNoBGColor;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemPlain;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemSquareUL;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemUpperAlphaOL;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemUpperRomanOL;
    private javax.swing.JScrollPane jScrollPaneAttachments;
    private javax.swing.JScrollPane jScrollPaneBCC;
    private javax.swing.JScrollPane jScrollPaneCC;
    private javax.swing.JScrollPane jScrollPaneEditor;
    private javax.swing.JScrollPane jScrollPaneSpellCheckerSuggestions;
    private javax.swing.JScrollPane jScrollPaneTo;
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
    private javax.swing.JTextArea jTextAreaBCC;
    private javax.swing.JTextArea jTextAreaCC;
    private javax.swing.JTextArea jTextAreaTo;
    private javax.swing.JTextField jTextFieldSubject;
    private javax.swing.JTextPane jTextPaneEditor;
    private javax.swing.JToggleButton jToggleButtonAlignCenter;
    private javax.swing.JToggleButton jToggleButtonAlignJustified;
    private javax.swing.JToggleButton jToggleButtonAlignLeft;
    private javax.swing.JToggleButton jToggleButtonAlignRight;
    private javax.swing.JToggleButton jToggleButtonBold;
    private javax.swing.JToggleButton jToggleButtonDispositionNotification;
    private javax.swing.JToggleButton jToggleButtonItalic;
    private javax.swing.JToggleButton jToggleButtonStrikeThrough;
    private javax.swing.JToggleButton jToggleButtonSubscript;
    private javax.swing.JToggleButton jToggleButtonSuperscript;
    private javax.swing.JToggleButton jToggleButtonUnderline;
    private javax.swing.JToolBar jToolBar;
    private javax.swing.JToolBar jToolBarFormat;

    /*Starts the spell check at the current caret position*/
    private static void handleJButtonSpellCheckActionPerformed(CreateMailForm cmf){                                              

        try{
            if(cmf.currentDictionary==null){
                JOptionPane.showMessageDialog(cmf ,GeneralHelper.getFormatedText(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(cmf.currentSession),558,null)),GeneralHelper.getTextInLanguage(Session.getIDTextMapping(cmf.currentSession),559,null),JOptionPane.INFORMATION_MESSAGE);
                return;
            }

            cmf.startPosToSpellCheck = cmf.jTextPaneEditor.getCaretPosition();
            cmf.jumpedToStart = 0;
            cmf.jumpedToEnd = 0;

            cmf.currentWordToCheckStartPos = cmf.startPosToSpellCheck;
            cmf.currentWordToCheckStopPos = cmf.startPosToSpellCheck;
            cmf.performSpellCheck = true;

            cmf.jButtonSpellCheck.setEnabled(false);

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

    private static boolean checkWord(String subString, CreateMailForm cmf){

        if(cmf.link) return false;

        for(int i=0;i<subString.length();i++){
            if(Character.isLetter(subString.charAt(i))) return true;
        }

        return false;
    }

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
        return (c=='\u00A0' || Character.isWhitespace(c));
    }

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

}
