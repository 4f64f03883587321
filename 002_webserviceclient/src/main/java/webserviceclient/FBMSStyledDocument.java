package webserviceclient;

import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.StyleSheet;

/**
 * <b>FBMSStyledDocument</b><br>
 * HTML document of the mail editor, created by FBMSStyledEditorKit. Character attributes
 * can be removed from a part of the text.
 */
public class FBMSStyledDocument extends HTMLDocument {

    /**
     * Creates a document.
     *
     * @param styles the style sheet of the document
     */
    public FBMSStyledDocument(StyleSheet styles) {
        super(styles);
    }

    /**
     * Removes a character attribute (e.g. StyleConstants.Background) from a part of the text.
     * The background colour is also removed from the HTML span that carries it.
     *
     * @param offset start of the text
     * @param length length of the text
     * @param attributeKey the attribute to remove
     */
    public void removeAttribute(int offset, int length, Object attributeKey) {
        int end = offset + length;
        int pos = offset;
        while (pos < end) {
            Element run = getCharacterElement(pos);
            int runEnd = Math.min(run.getEndOffset(), end);
            if (runEnd <= pos) {
                break;
            }
            AttributeSet oldAttributes = run.getAttributes();
            AttributeSet newAttributes = getAttributeContext().removeAttribute(oldAttributes, attributeKey);
            if (attributeKey == StyleConstants.Background) {
                Object span = newAttributes.getAttribute(HTML.Tag.SPAN);
                if (span instanceof AttributeSet) {
                    Object style = ((AttributeSet) span).getAttribute(HTML.Attribute.STYLE);
                    if (style != null && style.toString().contains("background-color")) {
                        newAttributes = getAttributeContext().removeAttribute(newAttributes, HTML.Tag.SPAN);
                    }
                }
            }
            if (!newAttributes.isEqual(oldAttributes)) {
                setCharacterAttributes(pos, runEnd - pos, newAttributes, true);
            }
            pos = runEnd;
        }
    }
}
