package webserviceclient;

import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;

/**
 * <b>FileTableCellEditor</b><br>
 * Editor of the description column of the FileManagementForm. For files of other accounts
 * it is not editable (the text can still be selected and copied).
 */
public class FileTableCellEditor extends DefaultCellEditor {

    /** Creates the editor (a text field, editing starts with a double click). */
    public FileTableCellEditor() {
        super(new JTextField());
    }

    /**
     * Sets whether the text can be changed.
     *
     * @param editable true if the description may be changed
     * @param editor the editor
     */
    public static void setEditable(boolean editable, FileTableCellEditor editor) {
        ((JTextField) editor.getComponent()).setEditable(editable);
    }
}
