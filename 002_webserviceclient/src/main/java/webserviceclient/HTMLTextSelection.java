package webserviceclient;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * <b>HTMLTextSelection</b><br>
 * Transferable of a text selection as HTML (htmlTSFlavor) and as plain text.
 */
public class HTMLTextSelection implements Transferable {

    /** Flavor of the HTML text. */
    public static final DataFlavor htmlTSFlavor = createDataFlavor("text/html;class=java.lang.String");
    /** Flavor of the plain text. */
    private static final DataFlavor plainTextFlavor = createDataFlavor("text/plain;class=java.lang.String");
    private static final DataFlavor[] flavors = new DataFlavor[]{htmlTSFlavor, plainTextFlavor, DataFlavor.stringFlavor};

    private String plainText;
    private String html;

    /**
     * Constructs a selection.
     *
     * @param plainText the selected text as plain text
     * @param html the selected text as HTML
     * @return the selection
     */
    public static HTMLTextSelection construct(String plainText, String html) {
        HTMLTextSelection selection = new HTMLTextSelection();
        selection.plainText = plainText == null ? "" : plainText;
        selection.html = html == null ? "" : html;
        return selection;
    }

    private static DataFlavor createDataFlavor(String mimeType) {
        try {
            return new DataFlavor(mimeType);
        } catch (Throwable e) {
            return DataFlavor.stringFlavor;
        }
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return flavors.clone();
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        for (DataFlavor f : flavors) {
            if (f.equals(flavor)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        if (htmlTSFlavor.equals(flavor)) {
            return html;
        }
        if (plainTextFlavor.equals(flavor) || DataFlavor.stringFlavor.equals(flavor)) {
            return plainText;
        }
        throw new UnsupportedFlavorException(flavor);
    }
}
