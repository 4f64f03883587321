package webserviceclient;

import javax.swing.text.Document;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

/**
 * <b>FBMSStyledEditorKit</b><br>
 * HTML editor kit of the mail editor and the mail viewer; its documents are FBMSStyledDocuments.
 */
public class FBMSStyledEditorKit extends HTMLEditorKit {

    /** The mail shown with this kit (null in the editor). */
    private final Mail mail;

    /**
     * Creates the editor kit.
     *
     * @param mail the mail shown with this kit, null in the editor
     */
    public FBMSStyledEditorKit(Mail mail) {
        this.mail = mail;
    }

    @Override
    public Document createDefaultDocument() {
        StyleSheet styles = getStyleSheet();
        StyleSheet ss = new StyleSheet();
        ss.addStyleSheet(styles);
        FBMSStyledDocument doc = new FBMSStyledDocument(ss);
        doc.setParser(getParser());
        doc.setAsynchronousLoadPriority(4);
        doc.setTokenThreshold(100);
        return doc;
    }
}
