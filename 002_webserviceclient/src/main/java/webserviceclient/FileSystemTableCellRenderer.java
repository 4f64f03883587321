package webserviceclient;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * <b>FileSystemTableCellRenderer</b><br>
 * Renders the cells of the local files table of the AttachFilesForm: the image preview,
 * the file type (the FileSystemFile) with its system icon, sizes right aligned.
 */
public class FileSystemTableCellRenderer extends DefaultTableCellRenderer {

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        setIcon(null);
        setHorizontalAlignment(LEADING);

        if (value instanceof Icon) {
            // image preview
            setText("");
            setHorizontalAlignment(CENTER);
            setIcon((Icon) value);
        } else if (value instanceof FBMSSize) {
            setHorizontalAlignment(TRAILING);
        } else if (value instanceof FileSystemFile) {
            FileSystemFile file = (FileSystemFile) value;
            try {
                FileSystemNode folder = FileSystemFile.getFileSystemNode(file);
                if (folder != null) {
                    setIcon(FileSystemNode.getIcon(folder));
                } else {
                    setIcon(GeneralHelper.getSystemIcon(FileSystemFile.getLocalFile(file)));
                }
            } catch (Throwable e) {
            }
        }
        return this;
    }
}
