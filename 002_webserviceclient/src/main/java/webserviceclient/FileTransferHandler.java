/*
 * Handles drag and drop for the file management form: only the files table can start a drag, and
 * only an own folder can receive a drop. A table drag carries the JTable itself in a JVM-local
 * flavor; dropping it on a different tree folder passes the source folder, the target folder and
 * the table to FileManagementForm.copyFiles. Local file lists, or URI lists, dropped on the tree
 * or the table go to FileManagementForm.uploadFiles. The target is the tree node under the mouse
 * for tree drops, and otherwise the folder selected in the tree, which is found lazily in the
 * form's content pane.
 */
package webserviceclient;

import java.awt.Component;
import java.awt.Container;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.TreePath;

/**
 * <b>FileTransferHandler</b><br>
 * Transfer handler of the files table and the folders tree of the FileManagementForm:
 * files dragged from the table of another account's folder onto the own folder are copied
 * into the own folder, local files dropped onto the own folder are uploaded.
 */
public class FileTransferHandler extends TransferHandler {

    /** Flavor of files dragged from the files table (carries the table). */
    private static final DataFlavor jTableFlavor = createDataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class=javax.swing.JTable");

    /**
     * Set only by construct; the form whose content pane is searched for the tree and which is
     * passed to the copy and upload calls.
     */
    private FileManagementForm fileManagementForm;
    /** The folders tree of the form (found on first use). */
    private JTree jTreeFolders = null;

    /**
     * Constructs the transfer handler.
     *
     * @param fileManagementForm the form
     * @return the transfer handler
     */
    public static FileTransferHandler construct(FileManagementForm fileManagementForm) {
        // Created through construct so the form reference is set before any transfer method runs.
        FileTransferHandler handler = new FileTransferHandler();
        handler.fileManagementForm = fileManagementForm;
        return handler;
    }

    /**
     * Returns null if the MIME string cannot be parsed; every use of jTableFlavor checks for null,
     * and with a null flavor no table drag starts at all.
     */
    private static DataFlavor createDataFlavor(String mimeType) {
        try {
            return new DataFlavor(mimeType);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Depth-first search in component order that returns the first JTree found; a tree's own
     * children are not searched, and null means no tree in the hierarchy.
     */
    private static JTree findJTree(Container container) {
        for (Component component : container.getComponents()) {
            if (component instanceof JTree) {
                return (JTree) component;
            }
            if (component instanceof Container) {
                JTree tree = findJTree((Container) component);
                if (tree != null) {
                    return tree;
                }
            }
        }
        return null;
    }

    /**
     * Cached after the first successful search; while no tree is found, the field stays null and
     * every call searches again.
     */
    private JTree getJTreeFolders() {
        if (jTreeFolders == null) {
            jTreeFolders = findJTree(fileManagementForm.getContentPane());
        }
        return jTreeFolders;
    }

    /** The folder the support drops into: the folder under the mouse in the tree, else the shown folder. */
    private FileFolder getTargetFolder(TransferSupport support) {
        Object target;
        if (support.getComponent() instanceof JTree) {
            // A paste or other non-drop import into the tree has no drop location, so it gets no
            // target folder and canImport rejects it.
            if (!support.isDrop()) {
                return null;
            }
            // The path is null when the drop point is below the last row of the tree.
            TreePath path = ((JTree.DropLocation) support.getDropLocation()).getPath();
            target = path == null ? null : path.getLastPathComponent();
        } else {
            // Drops on the table or elsewhere go into the folder currently shown, which is the one
            // selected in the tree.
            target = getJTreeFolders() == null ? null : getJTreeFolders().getLastSelectedPathComponent();
        }
        return target instanceof FileFolder ? (FileFolder) target : null;
    }

    @Override
    public int getSourceActions(JComponent c) {
        // Only the files table is a drag source, and only as a copy; the tree offers no source
        // action.
        return c instanceof JTable ? COPY : NONE;
    }

    @Override
    protected Transferable createTransferable(JComponent c) {
        // Returning null means no drag starts, for example when no row is selected.
        if (!(c instanceof JTable) || ((JTable) c).getSelectedRowCount() == 0 || jTableFlavor == null) {
            return null;
        }
        final JTable sourceJTable = (JTable) c;
        return new Transferable() {

            @Override
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[]{jTableFlavor};
            }

            @Override
            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return jTableFlavor.equals(flavor);
            }

            @Override
            public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
                if (!isDataFlavorSupported(flavor)) {
                    throw new UnsupportedFlavorException(flavor);
                }
                // The payload is the table object itself, not a snapshot of its rows.
                return sourceJTable;
            }
        };
    }

    @Override
    public boolean canImport(TransferSupport support) {
        FileFolder targetFolder = getTargetFolder(support);
        // Both kinds of import need an own folder as the target; other accounts' folders never
        // accept drops.
        if (targetFolder == null || !FileFolder.getIsOwnFolder(targetFolder)) {
            return false;
        }
        if (jTableFlavor != null && support.isDataFlavorSupported(jTableFlavor)) {
            // only files of another folder are copied into the own folder
            return support.getComponent() instanceof JTree && getJTreeFolders().getLastSelectedPathComponent() != targetFolder;
        }
        // Local files count whether they come as a Java file list or as a URI list, the format
        // used by the attach files handler.
        return support.isDataFlavorSupported(DataFlavor.javaFileListFlavor) || support.isDataFlavorSupported(AttachFilesTransferHandler.uriListFlavor);
    }

    @Override
    public boolean importData(TransferSupport support) {
        // Checked again because importData can also be reached by paste, not only after a
        // drag-over check.
        if (!canImport(support)) {
            return false;
        }
        FileFolder targetFolder = getTargetFolder(support);
        Transferable transferable = support.getTransferable();
        try {
            if (jTableFlavor != null && transferable.isDataFlavorSupported(jTableFlavor)) {
                JTable sourceJTable = (JTable) transferable.getTransferData(jTableFlavor);
                // The source folder is the one selected in the tree, which canImport has already
                // required to differ from the target.
                FileManagementForm.copyFiles((FileFolder) getJTreeFolders().getLastSelectedPathComponent(), targetFolder, sourceJTable, fileManagementForm);
                return true;
            }
        } catch (Throwable e) {
            // Any failure while reading the table payload or copying ends the import as not done.
            return false;
        }
        // Null means the transferable yielded no usable file list, so nothing is uploaded.
        List<File> files = AttachFilesTransferHandler.getFiles(transferable);
        if (files == null) {
            return false;
        }
        FileManagementForm.uploadFiles(files, fileManagementForm);
        return true;
    }
}
