package webserviceclient;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.TransferHandler;
import javax.swing.text.JTextComponent;

/**
 * <b>AttachFilesTransferHandler</b><br>
 * Transfer handler of the editor and the attachments list of the CreateMailForm: dropped or
 * pasted files become attachments, text is dropped or pasted into the editor and the selected
 * text of the editor is copied or dragged as HTML and plain text.
 */
public class AttachFilesTransferHandler extends TransferHandler {

    /** Flavor of file lists offered as URIs (e.g. by file managers on Linux). */
    static final DataFlavor uriListFlavor = createDataFlavor("text/uri-list;class=java.lang.String");

    private CreateMailForm createMailForm;

    /**
     * Constructs the transfer handler.
     *
     * @param createMailForm the form to attach the files to
     * @return the transfer handler
     */
    public static AttachFilesTransferHandler construct(CreateMailForm createMailForm) {
        AttachFilesTransferHandler handler = new AttachFilesTransferHandler();
        handler.createMailForm = createMailForm;
        return handler;
    }

    private static DataFlavor createDataFlavor(String mimeType) {
        try {
            return new DataFlavor(mimeType);
        } catch (Throwable e) {
            // If the uri-list flavor cannot be built, this falls back to the file-list flavor, so
            // uriListFlavor is never null. The uri-list branch then only repeats the file-list
            // check.
            return DataFlavor.javaFileListFlavor;
        }
    }

    /**
     * Returns the files carried by a transferable.
     *
     * @param transferable the transferable
     * @return the files, null if it carries no files
     */
    @SuppressWarnings("unchecked")
    static List<File> getFiles(Transferable transferable) {
        try {
            // A native file list wins. The uri-list text is read only when no file list is
            // offered.
            if (transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                return (List<File>) transferable.getTransferData(DataFlavor.javaFileListFlavor);
            }
            if (transferable.isDataFlavorSupported(uriListFlavor)) {
                ArrayList<File> files = new ArrayList<File>();
                // Lines end in LF or CRLF. Blank lines and text/uri-list comment lines starting
                // with '#' are skipped.
                for (String line : transferable.getTransferData(uriListFlavor).toString().split("\r?\n")) {
                    line = line.trim();
                    if (line.isEmpty() || line.startsWith("#")) {
                        continue;
                    }
                    // A line that is not an absolute file URI, such as an http link, throws here.
                    // It is dropped while the rest are kept.
                    try {
                        files.add(new File(new URI(line)));
                    } catch (Throwable e) {
                        // no file URI
                    }
                }
                // This gives null rather than an empty list, so importData falls through to the
                // text import when no line names a file.
                return files.isEmpty() ? null : files;
            }
        } catch (Throwable e) {
        }
        // Any failure while reading the transfer data counts as "no files".
        return null;
    }

    @Override
    public int getSourceActions(JComponent c) {
        // Only the editor can be a drag or copy source. The attachments list only accepts.
        return c instanceof JTextComponent ? COPY_OR_MOVE : NONE;
    }

    @Override
    protected Transferable createTransferable(JComponent c) {
        if (!(c instanceof JTextComponent)) {
            return null;
        }
        // This exports the form's selection as HTML and plain text, not the component's own text.
        return CreateMailForm.getSelection(createMailForm);
    }

    @Override
    protected void exportDone(JComponent source, Transferable data, int action) {
        // After a move, the dragged selection is cut from the editor. Nothing happens if no
        // transferable was made.
        if (action == MOVE && data != null && source instanceof JTextComponent) {
            ((JTextComponent) source).replaceSelection("");
        }
    }

    @Override
    public boolean canImport(TransferSupport support) {
        // Files are accepted on every component, including a read-only editor and the attachments
        // list.
        if (support.isDataFlavorSupported(DataFlavor.javaFileListFlavor) || support.isDataFlavorSupported(uriListFlavor)) {
            return true;
        }
        if (!(support.getComponent() instanceof JTextComponent) || !((JTextComponent) support.getComponent()).isEditable()) {
            return false;
        }
        for (DataFlavor flavor : support.getDataFlavors()) {
            // Text is taken only into an editable text component, and only when some flavor
            // delivers a String.
            if (flavor.getRepresentationClass() == String.class) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean importData(TransferSupport support) {
        // This repeats the check so a direct call keeps the same rules as a drop.
        if (!canImport(support)) {
            return false;
        }
        Transferable transferable = support.getTransferable();
        List<File> files = getFiles(transferable);
        // Files take priority when a transferable carries both files and text.
        if (files != null) {
            CreateMailForm.attachFiles(files, createMailForm);
            return true;
        }
        if (!(support.getComponent() instanceof JTextComponent)) {
            return false;
        }
        // A drop inserts at the drop location. A paste leaves it to the form's paste.
        if (support.isDrop()) {
            CreateMailForm.insert((JTextComponent.DropLocation) support.getDropLocation(), transferable, createMailForm);
        } else {
            CreateMailForm.paste(createMailForm);
        }
        return true;
    }
}
