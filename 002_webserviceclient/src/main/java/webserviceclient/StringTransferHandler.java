package webserviceclient;

import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.JTextPane;
import javax.swing.TransferHandler;
import javax.swing.text.JTextComponent;

/**
 * <b>StringTransferHandler</b><br>
 * Transfer handler of a read-only text component (mail body): copies and drags the selected
 * text as HTML and plain text (HTMLTextSelection). Nothing can be dropped or pasted.
 */
public class StringTransferHandler extends TransferHandler {

    /** Fixed text to transfer instead of the selection (null = the selection). */
    private String stringToTransfer;
    private final FBMSStringBuilder sb = FBMSStringBuilder.construct(1000);

    /**
     * Constructs the transfer handler.
     *
     * @param stringToTransfer fixed text to transfer, null to transfer the selected text
     * @return the transfer handler
     */
    public static StringTransferHandler construct(String stringToTransfer) {
        StringTransferHandler handler = new StringTransferHandler();
        handler.stringToTransfer = stringToTransfer;
        return handler;
    }

    @Override
    public int getSourceActions(JComponent c) {
        return COPY;
    }

    @Override
    protected Transferable createTransferable(JComponent c) {
        if (stringToTransfer != null) {
            return new StringSelection(stringToTransfer);
        }
        if (!(c instanceof JTextComponent)) {
            return null;
        }
        if (c instanceof JTextPane) {
            String selectedOuterHTML = GeneralHelper.getSelectedOuterHTML((JTextPane) c);
            if (!selectedOuterHTML.isEmpty()) {
                return HTMLTextSelection.construct(GeneralHelper.getPlainText(selectedOuterHTML, sb), GeneralHelper.getSelectedInnerHTML(selectedOuterHTML, sb));
            }
        }
        String selectedText = ((JTextComponent) c).getSelectedText();
        return selectedText == null ? null : new StringSelection(selectedText);
    }

    @Override
    public boolean canImport(TransferSupport support) {
        return false;
    }
}
