package webserviceclient;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.event.CaretEvent;
import javax.swing.text.AttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

public class CreateMailForm extends JFrame {

    private String mailIDInDraftsFolder = "";
    private File localMailFile = null;
    private boolean handleCaretUpdateEvent = true;
    private boolean caretUpdate = false;
    private Session currentSession;
    private FBMSStringBuilder sb = FBMSStringBuilder.construct(5000);
    private javax.swing.JComboBox jComboBoxFontSize;
    private javax.swing.JComboBox jComboBoxFonts;
    private javax.swing.JLabel jLabelBackgroundColor;
    private javax.swing.JLabel jLabelForegroundColor;
    private javax.swing.JList jListAttachments;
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
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemNoBGColor;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemPlain;
    private javax.swing.JTextArea jTextAreaTo;
    private javax.swing.JTextPane jTextPaneEditor;
    private javax.swing.JToggleButton jToggleButtonAlignCenter;
    private javax.swing.JToggleButton jToggleButtonAlignJustified;
    private javax.swing.JToggleButton jToggleButtonAlignLeft;
    private javax.swing.JToggleButton jToggleButtonAlignRight;
    private javax.swing.JToggleButton jToggleButtonBold;
    private javax.swing.JToggleButton jToggleButtonItalic;
    private javax.swing.JToggleButton jToggleButtonStrikeThrough;
    private javax.swing.JToggleButton jToggleButtonSubscript;
    private javax.swing.JToggleButton jToggleButtonSuperscript;
    private javax.swing.JToggleButton jToggleButtonUnderline;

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
        return -1;
    }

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
        if (selectedItem != null && selectedItem.intValue() == fontSize - 2) {
            return;
        }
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
            if (fontFamily == null) {
                cmf.caretUpdate = false;
                changeFontFamily(cmf);
                cmf.caretUpdate = true;
            } else {
                setFont(fontFamily, cmf);
            }
            Integer fontSize = (Integer) attrs.getAttribute(StyleConstants.FontSize);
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
}
