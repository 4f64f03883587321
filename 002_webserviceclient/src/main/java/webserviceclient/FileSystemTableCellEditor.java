package webserviceclient;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.Timer;

/**
 * <b>FileSystemTableCellEditor</b><br>
 * Editor of the file name column of the AttachFilesForm. Like in a file manager a file is
 * renamed by clicking once more into the name of the already selected file: editing starts
 * when no further mouse press (double click) follows within the double click interval.
 */
public class FileSystemTableCellEditor extends DefaultCellEditor {

    /** Time of the last mouse press into the table (set by the form). */
    private long lastMousePressed = 0;
    /** Delay before editing starts. */
    private final int delay;

    /** Creates the editor (a text field). */
    public FileSystemTableCellEditor() {
        super(new JTextField());
        Object interval = Toolkit.getDefaultToolkit().getDesktopProperty("awt.multiClickInterval");
        delay = (interval instanceof Integer) ? (Integer) interval : 500;
    }

    /**
     * Sets the time of the last mouse press into the table.
     *
     * @param lastMousePressed time in milliseconds
     * @param editor the editor
     */
    public static void setLastMousePressed(long lastMousePressed, FileSystemTableCellEditor editor) {
        editor.lastMousePressed = lastMousePressed;
    }

    @Override
    public boolean isCellEditable(EventObject anEvent) {
        // typing does not rename files
        if (anEvent instanceof KeyEvent) {
            return false;
        }
        // started by the program (e.g. the timer below or F2)
        if (!(anEvent instanceof MouseEvent)) {
            return true;
        }
        MouseEvent me = (MouseEvent) anEvent;
        if (me.getClickCount() != 1 || !(me.getSource() instanceof JTable)) {
            return false;
        }
        final JTable table = (JTable) me.getSource();
        final int row = table.rowAtPoint(me.getPoint());
        final int column = table.columnAtPoint(me.getPoint());
        // only a click into the already selected (single) row renames
        if (row < 0 || column < 0 || table.getSelectedRowCount() != 1 || !table.isRowSelected(row)) {
            return false;
        }
        final long mousePressed = lastMousePressed;
        Timer timer = new Timer(delay, new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // a further mouse press (double click) cancels renaming
                if (mousePressed != lastMousePressed || table.isEditing() || row >= table.getRowCount() || !table.isRowSelected(row)) {
                    return;
                }
                if (table.editCellAt(row, column)) {
                    Component editorComponent = table.getEditorComponent();
                    editorComponent.requestFocusInWindow();
                    ((JTextField) editorComponent).selectAll();
                }
            }
        });
        timer.setRepeats(false);
        timer.start();
        return false;
    }
}
