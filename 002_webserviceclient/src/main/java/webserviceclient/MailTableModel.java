package webserviceclient;

import javax.swing.table.DefaultTableModel;

/**
 * <b>MailTableModel</b><br>
 * Table model of the mail list. Columns: replied, read, forwarded, has attachments (Boolean),
 * sender or recipient (String), the mail itself (shown as subject), date (FBMSDateTime),
 * size (FBMSSize) and, in the search list, the folder name (String). No cell is editable.
 */
public class MailTableModel extends DefaultTableModel {

    /** The classes of the columns. */
    private static final Class[] types = new Class[]{
        Boolean.class, Boolean.class, Boolean.class, Boolean.class, String.class, Mail.class, FBMSDateTime.class, FBMSSize.class, String.class
    };

    /**
     * Creates a mail table model.
     *
     * @param rowCount number of rows
     * @param columnCount number of columns
     */
    public MailTableModel(int rowCount, int columnCount) {
        super(rowCount, columnCount);
    }

    @Override
    public Class getColumnClass(int columnIndex) {
        if (columnIndex < 0 || columnIndex >= types.length) {
            return Object.class;
        }
        return types[columnIndex];
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return false;
    }
}
