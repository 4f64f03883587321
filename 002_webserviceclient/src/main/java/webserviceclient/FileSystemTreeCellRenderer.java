package webserviceclient;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * <b>FileSystemTreeCellRenderer</b><br>
 * Renders the nodes of the local file system tree of the AttachFilesForm with the
 * display name and the system icon of the folder.
 */
public class FileSystemTreeCellRenderer extends DefaultTreeCellRenderer {

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);

        if (value instanceof FileSystemNode) {
            Icon icon = FileSystemNode.getIcon((FileSystemNode) value);
            if (icon != null) {
                setIcon(icon);
            }
        }
        return this;
    }
}
