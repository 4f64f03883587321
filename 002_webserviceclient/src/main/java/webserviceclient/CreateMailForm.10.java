package webserviceclient;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoManager;

/**
 * This is the send/create mail form.
 */
public class CreateMailForm extends JFrame {
    private int oldCaretPosition = 0;
    private boolean canCutOrCopy = false;
    private Cursor cursorToShowOnControlDown = Cursor.getDefaultCursor();
    private UndoManager undoManager = new UndoManager();

    /** Whether to consume the next key typed event, because the key press has already been handled */
    private boolean consumeKeyTypedEvent = false;
    
    /** For replacing multiple space keys with a space and multiple &nbsp + &nbsp + ... */
    private int numberOfSuccessiveSpaceKeys = 0;
    
    /** Helper for StringBuilder usage */
    private FBMSStringBuilder sb = FBMSStringBuilder.construct(5000);

    private JButton jButtonPaste;
    private JMenuItem jMenuItemPaste;
    private JTextArea jTextAreaBCC;
    private JTextArea jTextAreaCC;
    private JTextArea jTextAreaTo;
    private JTextPane jTextPaneEditor;
    private JToggleButton jToggleButtonAlignCenter;
    private JToggleButton jToggleButtonAlignJustified;
    private JToggleButton jToggleButtonAlignRight;
    private JToggleButton jToggleButtonBold;
    private JToggleButton jToggleButtonItalic;
    private JToggleButton jToggleButtonStrikeThrough;
    private JToggleButton jToggleButtonSubscript;
    private JToggleButton jToggleButtonSuperscript;
    private JToggleButton jToggleButtonUnderline;

    /**
     * Insert a hyperlink.
     */
    public static void insertHyperLink(String tagToInsert, HTMLDocument hDoc, CreateMailForm cmf) throws Throwable {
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
        CompoundEdit cEdit = new CompoundEdit();
        setNewCompoundEdit(cEdit, cmf);

        try {
            if (cmf.jTextPaneEditor.getSelectionStart() == cmf.jTextPaneEditor.getSelectionEnd()) {
                checkForHyperLink(cmf);
            }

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
            cmf.sb.append("<li ").append(style).append(">").append(text0).append(text).append("</li>");
            hDoc.insertAfterEnd(el, cmf.sb.toString());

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
        cmf.consumeKeyTypedEvent = false;

        int keyCode = evt.getKeyCode();

        if (keyCode == KeyEvent.VK_CONTROL) {
            cmf.jTextPaneEditor.setCursor(cmf.cursorToShowOnControlDown);
            cmf.jTextPaneEditor.setEditable(false);
        } else {
            if (! cmf.jTextPaneEditor.isEditable()) {
                setEditorEditable(cmf);
            }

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

}
