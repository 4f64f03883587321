package webserviceclient;

import java.util.Enumeration;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTMLEditorKit;

public class CreateMailForm extends JFrame {

    private boolean caretUpdate = false;
    private FBMSStringBuilder sb = FBMSStringBuilder.construct(5000);
    private JCheckBoxMenuItem jCheckBoxMenuItemBCCField;
    private JTextArea jTextAreaBCC;
    private JTextArea jTextAreaCC;
    private JTextArea jTextAreaTo;
    private JTextPane jTextPaneEditor;
    private JToggleButton jToggleButtonStrikeThrough;
    private JToggleButton jToggleButtonSubscript;
    private JToggleButton jToggleButtonSuperscript;

    private static void decreaseLeftIndent(CreateMailForm cmf) {
        if(cmf.caretUpdate) return;
        AttributeSet paragraphAttrs = ((HTMLEditorKit)cmf.jTextPaneEditor.getEditorKit()).getCharacterAttributeRun().getAttributes();
        float currentIndent = StyleConstants.getLeftIndent(paragraphAttrs);
        if (currentIndent == 0)
            return;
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
}
