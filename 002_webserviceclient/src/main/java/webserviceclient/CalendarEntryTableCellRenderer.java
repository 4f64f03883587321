/*
 * Draws table cells with the default Swing renderer and, for Boolean values, swaps the text for a
 * centered icon picked by the flag.
 */
package webserviceclient;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * <b>CalendarEntryTableCellRenderer</b><br>
 * Renders the public flag of calendar entries as icon (public or not public entry).
 */
public class CalendarEntryTableCellRenderer extends DefaultTableCellRenderer {

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        // One renderer instance paints every cell, so the icon and alignment left by an earlier
        // Boolean cell are reset first.
        setIcon(null);
        setHorizontalAlignment(LEADING);

        if (value instanceof Boolean) {
            setText("");
            setHorizontalAlignment(CENTER);
            setIcon((Boolean) value ? GeneralHelper.calendarEntryPublicImageIcon : GeneralHelper.calendarEntryImageIcon);
        }
        return this;
    }
}
