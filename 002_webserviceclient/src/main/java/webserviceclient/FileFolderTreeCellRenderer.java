package webserviceclient;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * <b>FileFolderTreeCellRenderer</b><br>
 * Renders the folders of the FileManagementForm: the root with the application icon, the own
 * folder as folder and the folders with public files of other accounts with the public icon.
 */
public class FileFolderTreeCellRenderer extends DefaultTreeCellRenderer {

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);

        if (value instanceof FileFolder) {
            FileFolder folder = (FileFolder) value;
            if (FileFolder.getIsOwnFolder(folder)) {
                setIcon(expanded ? getOpenIcon() : getClosedIcon());
            } else if (GeneralHelper.publicImageIcon != null) {
                setIcon(GeneralHelper.publicImageIcon);
            }
        } else if (value instanceof DefaultMutableTreeNode && ((DefaultMutableTreeNode) value).isRoot() && GeneralHelper.applicationImageIcon != null) {
            setIcon(GeneralHelper.applicationImageIcon);
        }
        return this;
    }
}
