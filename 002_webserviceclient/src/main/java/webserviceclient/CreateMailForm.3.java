package webserviceclient;
import java.awt.Color;
import java.util.HashMap;
import javax.swing.text.AttributeSet;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;

public class CreateMailForm extends javax.swing.JFrame {
    private Session currentSession;
    private FBMSDictionary currentDictionary;
    private FBMSStringBuilder sb = FBMSStringBuilder.construct(5000);
    private javax.swing.JButton jButtonAddAttachment;
    private javax.swing.JButton jButtonBCC;
    private javax.swing.JButton jButtonCC;
    private javax.swing.JButton jButtonCloseSpellChecker;
    private javax.swing.JButton jButtonCopy;
    private javax.swing.JButton jButtonCorrect;
    private javax.swing.JButton jButtonCut;
    private javax.swing.JButton jButtonIgnore;
    private javax.swing.JButton jButtonPaste;
    private javax.swing.JButton jButtonRedo;
    private javax.swing.JButton jButtonSendMail;
    private javax.swing.JButton jButtonSpellCheck;
    private javax.swing.JButton jButtonTo;
    private javax.swing.JButton jButtonUndo;
    private javax.swing.JCheckBoxMenuItem jCheckBoxMenuItemBCCField;
    private javax.swing.JLabel jLabelDictionary;
    private javax.swing.JLabel jLabelFromInfo;
    private javax.swing.JLabel jLabelSubject;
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
    private javax.swing.JToggleButton jToggleButtonBold;

    /**
     * sets the language
     *
     * @param cmf the reference of the instance of this class
     */
    private static void setLanguage(final CreateMailForm cmf) {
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
        if (cmf.caretUpdate) {
            return;
        }
        SimpleAttributeSet attr = new SimpleAttributeSet();
        StyleConstants.setFontSize(attr, (Integer)cmf.jComboBoxFontSize.getSelectedItem());
        cmf.jTextPaneEditor.setCharacterAttributes(attr, false);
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
        StyleConstants.setLeftIndent(attrAfter, currentIndent + 50f);
        cmf.jTextPaneEditor.setParagraphAttributes(attrAfter, false);
        cmf.jTextPaneEditor.requestFocusInWindow();
    }    

}
