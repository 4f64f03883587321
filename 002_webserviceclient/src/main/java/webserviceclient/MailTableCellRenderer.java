package webserviceclient;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * <b>MailTableCellRenderer</b><br>
 * Renders the cells of the mail list: the flags (replied, read, forwarded, has attachments)
 * as icons, sizes right aligned, everything else as text. Unread mails are shown in bold.
 */
public class MailTableCellRenderer extends DefaultTableCellRenderer {

    /** Column of the mail in the table model. */
    private static final int mailColumn = 5;

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        setIcon(null);
        setHorizontalAlignment(LEADING);

        if (value instanceof Boolean) {
            boolean flag = (Boolean) value;
            setText("");
            setHorizontalAlignment(CENTER);
            switch (table.convertColumnIndexToModel(column)) {
                case 0:
                    setIcon(flag ? GeneralHelper.wasRepliedImageIcon : null);
                    break;
                case 1:
                    setIcon(flag ? GeneralHelper.wasReadImageIcon : GeneralHelper.wasNotReadImageIcon);
                    break;
                case 2:
                    setIcon(flag ? GeneralHelper.wasForwardedImageIcon : null);
                    break;
                case 3:
                    setIcon(flag ? GeneralHelper.attachmentImageIcon : null);
                    break;
                default:
                    break;
            }
        } else if (value instanceof FBMSSize) {
            setHorizontalAlignment(TRAILING);
        }

        // unread mails are shown in bold
        try {
            Object mail = table.getModel().getValueAt(table.convertRowIndexToModel(row), mailColumn);
            if (mail instanceof Mail && !Mail.getWasRead((Mail) mail)) {
                setFont(getFont().deriveFont(Font.BOLD));
            }
        } catch (Throwable e) {
        }
        return this;
    }
}
