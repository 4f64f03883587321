package webserviceclient;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import javax.swing.DefaultListModel;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoManager;

public class CreateMailForm extends javax.swing.JFrame {
    private Element bodyElement = null;
    private Session currentSession;
    private UndoManager undoManager = new UndoManager();
    private FBMSStringBuilder sb = FBMSStringBuilder.construct(5000);

    private CompoundEdit compoundEdit = null;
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

    public static void setNewCompoundEdit(CompoundEdit cEdit, CreateMailForm cmf) {
        if (cmf.compoundEdit != null) {
            return;
        }
        cmf.compoundEdit = cEdit;
    }
    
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
    
    public static HTMLTextSelection getSelection(final CreateMailForm cmf) {
        try {
            String selectedOuterHTML = GeneralHelper.getSelectedOuterHTML(cmf.jTextPaneEditor);
            return HTMLTextSelection.construct(GeneralHelper.getPlainText(selectedOuterHTML, cmf.sb), GeneralHelper.getSelectedInnerHTML(selectedOuterHTML, cmf.sb));
        } catch (Throwable ex) {
            return null;
        }
    }
    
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

    // Variables declaration - do not modify
    private javax.swing.JButton jButtonPaste;
    private javax.swing.JButton jButtonRedo;
    private javax.swing.JButton jButtonUndo;
    private javax.swing.JComboBox jComboBoxFontSize;
    private javax.swing.JComboBox jComboBoxFonts;
    private javax.swing.JList jListAttachments;
    private javax.swing.JMenuItem jMenuItemPaste;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemCircleUL;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemDefaultUL;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemDiscUL;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemHTML;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemSquareUL;
    private javax.swing.JScrollPane jScrollPaneAttachments;
    private javax.swing.JTextPane jTextPaneEditor;
    private javax.swing.JToggleButton jToggleButtonBold;
    private javax.swing.JToggleButton jToggleButtonItalic;
    private javax.swing.JToggleButton jToggleButtonSubscript;
    private javax.swing.JToggleButton jToggleButtonSuperscript;
    private javax.swing.JToggleButton jToggleButtonUnderline;

}
