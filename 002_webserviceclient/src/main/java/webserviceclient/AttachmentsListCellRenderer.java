package webserviceclient;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JList;

/**
 * <b>AttachmentsListCellRenderer</b><br>
 * Renders the attachments (MailPart) of a mail: name and size with the icon of the file type.
 */
public class AttachmentsListCellRenderer extends DefaultListCellRenderer {

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

        if (value instanceof MailPart) {
            Icon icon = ((MailPart) value).getIcon();
            setIcon(icon != null ? icon : GeneralHelper.attachmentImageIcon);
        }
        return this;
    }
}
