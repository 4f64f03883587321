package webserviceclient;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * <b>FileTableCellRenderer</b><br>
 * Renders the cells of the files table of the FileManagementForm: the public flag as icon,
 * the file type (the FileInfo) with the system icon of the file, sizes right aligned.
 */
public class FileTableCellRenderer extends DefaultTableCellRenderer {

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        setIcon(null);
        setHorizontalAlignment(LEADING);

        if (value instanceof Boolean) {
            setText("");
            setHorizontalAlignment(CENTER);
            setIcon((Boolean) value ? GeneralHelper.publicImageIcon : null);
        } else if (value instanceof FBMSSize) {
            setHorizontalAlignment(TRAILING);
        } else if (value instanceof FileInfo) {
            FileInfo file = (FileInfo) value;
            setText(FileInfo.getFileType(file));
            try {
                setIcon(GeneralHelper.getSystemIcon(file));
            } catch (Throwable e) {
            }
        }
        return this;
    }
}
