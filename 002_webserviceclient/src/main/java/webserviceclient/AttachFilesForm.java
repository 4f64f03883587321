package webserviceclient;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.filechooser.FileSystemView;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import sun.awt.shell.ShellFolder;

public class AttachFilesForm extends JDialog {

    private Session currentSession;
    private CreateMailForm createMailForm;
    /** Holds the Table Cell Editor. */
    private FileSystemTableCellEditor fileSystemTableCellEditor = new FileSystemTableCellEditor();
    private FileSystemFile currentFile = null;
    /** Holds the last clicked Node. */
    private FileSystemNode currentFSNode = null;
    /** Flag to stop the Thread which loads the Image Previews on user request. */
    private boolean stopImagePreviewThread = false;
    /** Holds the size of all attached files. */
    private long attachedFilesSize = 0;
    /** Holds the language-specific type of a file/folder entry. */
    private String fileFolderType;
    /** Set to true if program changes data in table. */
    private boolean tableChanging = false;
    /**
     * The table model of the files table.
     */
    private DefaultTableModel editableTableModel =
            new DefaultTableModel(
            new Object[][]{},
            new String[]{"Bild", "Dateiname", "Dateigröße", "Dateityp", "Geändert am", "Abmessungen"}) {

        // The column classes select the default renderers registered in construct. Column 3 holds
        // the FileSystemFile object itself, and loadImagePreviews and updateImagePreviews read it
        // back from index 3.
        Class[] types = new Class[]{ImageIcon.class, String.class, FBMSSize.class, Object.class, FBMSDateTime.class, String.class};

        @Override
        public Class getColumnClass(int columnIndex) {
            return types[columnIndex];
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            // Only the file name can be edited. A committed edit reaches handleFileChanged through
            // the table model listener.
            return column == 1;
        }
    };
    private ButtonGroup buttonGroupImageFiles;
    private JButton jButtonAttach;
    private JButton jButtonCancel;
    private JButton jButtonNewFile;
    private JButton jButtonNewFolder;
    private JButton jButtonOK;
    private JButton jButtonRemove;
    private JButton jButtonUpward;
    private JCheckBox jCheckBoxShowPreviews;
    private JLabel jLabelBase64Size;
    private JLabel jLabelBase64SizeInfo;
    private JLabel jLabelSearch;
    private JLabel jLabelSize;
    private JLabel jLabelSizeInfo;
    private JList jListAttachments;
    private JMenuItem jMenuItemNewFile;
    private JMenuItem jMenuItemNewFolder;
    private JMenuItem jMenuItemOpenAttachment;
    private JMenuItem jMenuItemOpenFiles;
    private JMenuItem jMenuItemReloadNode;
    private JMenuItem jMenuItemRemoveAllAttachments;
    private JMenuItem jMenuItemRemoveAttachment;
    private JMenuItem jMenuItemRenameFile;
    private JMenuItem jMenuItemRenameFolder;
    private JMenuItem jMenuItemSelectAll;
    private JPanel jPanelAttachButton;
    private JPanel jPanelAttachedFiles;
    private JPanel jPanelAttachedFilesList;
    private JPanel jPanelAttachments;
    private JPanel jPanelImageSettings;
    private JPanel jPanelRightSide;
    private JPanel jPanelSizeInfo;
    private JPanel jPanelStatusOKCancelButtons;
    private JPanel jPanelTop;
    private JPopupMenu jPopupMenuAttachments;
    private JPopupMenu jPopupMenuFileSystemFiles;
    private JPopupMenu jPopupMenuFileSystemNodes;
    private JRadioButton jRadioButtonAttachOriginalFiles;
    private JRadioButton jRadioButtonCopyFiles;
    private JRadioButton jRadioButtonScaleTo1024x768;
    private JRadioButton jRadioButtonScaleTo640x480;
    private JRadioButton jRadioButtonScaleTo800x600;
    private JScrollPane jScrollPaneAttachments;
    private JScrollPane jScrollPaneFileSystem;
    private JScrollPane jScrollPaneFiles;
    private JPopupMenu.Separator jSeparator1;
    private JPopupMenu.Separator jSeparator2;
    private JToolBar.Separator jSeparator3;
    private JPopupMenu.Separator jSeparator6;
    private JSplitPane jSplitPane;
    private JTable jTableFiles;
    private JTextField jTextFieldSearch;
    private JToolBar jToolBarAddressBook;
    private JTree jTreeFileSystem;

    /** Creates new form AttachFilesForm */
    private AttachFilesForm(Frame owner) {
        // The dialog is modal: showing it blocks the owner until it is disposed.
        super(owner, true);
    }

    /**
     * Here you can buildup the AttachFilesForm.
     * 
     * @param currentSession The current Session.
     * @param createMailForm The invoking JFrame.
     * @return An AttachFilesForm instance.
     */
    public static AttachFilesForm construct(Session currentSession, CreateMailForm createMailForm) {
        final AttachFilesForm aff = new AttachFilesForm(createMailForm);
        // All components are null until initComponents has run, so it has to come first.
        aff.initComponents();
        // Setting the JTable row height to display preview icons in it.
        aff.jTableFiles.setRowHeight(GeneralHelper.currentGUIFontSize + 6);

        // Set the local variables for further access.
        aff.currentSession = currentSession;
        aff.createMailForm = createMailForm;

        // Appropriate Size
        Rectangle maxWindowSize = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        // Example: maximum bounds of 1920 x 1040 give a 1820 x 990 dialog.
        aff.setSize(maxWindowSize.width - 100, maxWindowSize.height - 50);
        aff.setPreferredSize(aff.getSize());
        // Set the Position in the Middle of the Screen.
        int x = (maxWindowSize.width >>> 1) - (aff.getWidth() >>> 1),
                y = (maxWindowSize.height >>> 1) - (aff.getHeight() >>> 1);
        aff.setLocation(x, y);
        aff.setIconImage(GeneralHelper.fbmsSmallAppIconImage);

        // set Default Tree Cell Renderer for file system tree nodes
        aff.jTreeFileSystem.setCellRenderer(new FileSystemTreeCellRenderer());
        // Set the Table-Model to display the files in the table.
        aff.jTableFiles.setAutoCreateColumnsFromModel(false);
        // Automatic column creation was switched off just before, so setModel keeps the six
        // columns from initComponents instead of rebuilding them. The editor, renderers, widths
        // and header texts set afterwards stay attached to those columns. Because
        // autoCreateRowSorter is on, setModel also creates a new row sorter for this model, and
        // the header mouse listener reads that sorter. currentSession has to be set before
        // setLanguage runs, and setLanguage has to run before initTree: it fills fileFolderType,
        // which initTree uses for every folder entry it adds to a file list.
        aff.jTableFiles.setModel(aff.editableTableModel);
        // Set the language for the fix Table Column-Names and some Menu-Items.
        setLanguage(aff);

        // Hide previews by default. If they shall be shown they will be loaded and
        // the column width changed then.
        TableColumn previewColumn = aff.jTableFiles.getColumnModel().getColumn(0);
        // The minimum goes to 0 first. TableColumn.setWidth clamps to the minimum width, which
        // defaults to 15, so without this the hidden column would stay 15 pixels wide.
        previewColumn.setMinWidth(0);
        previewColumn.setWidth(0);
        previewColumn.setPreferredWidth(0);

        // set a special interception Cell Editor for clicks into the file name
        // column to be able to rename cells conveniently.
        aff.jTableFiles.getColumnModel().getColumn(1).setCellEditor(
                aff.fileSystemTableCellEditor);
        aff.jTableFiles.setIntercellSpacing(new Dimension(10, 0));

        // set custom Table Cell Renderers to enable enhancement of table display
        // (colorization, bold fonts, cell alignment, etc.)
        aff.jTableFiles.setDefaultRenderer(
                ImageIcon.class, new FileSystemTableCellRenderer());
        aff.jTableFiles.setDefaultRenderer(
                Object.class, new FileSystemTableCellRenderer());
        aff.jTableFiles.setDefaultRenderer(
                FBMSDateTime.class, new FileSystemTableCellRenderer());
        aff.jTableFiles.setDefaultRenderer(
                FBMSSize.class, new FileSystemTableCellRenderer());
        aff.jTableFiles.setDefaultRenderer(
                String.class, new FileSystemTableCellRenderer());

        // Adapt the Reaction on Internal Changes in Selection (Control-Unit).
        aff.jTableFiles.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

            @Override
            public void valueChanged(final ListSelectionEvent e) {
                // Selection changes arrive in a burst while the mouse drags. Only the final one
                // updates currentFile and the menu items.
                if (e.getValueIsAdjusting()) {
                    return;
                }
                handleSelectedFileChanged(aff);
            }
        });

        // Adapt the Reaction on changes to the file list.
        aff.editableTableModel.addTableModelListener(new TableModelListener() {

            @Override
            public void tableChanged(TableModelEvent e) {
                synchronized (Session.getAddressBook(aff.currentSession)) {
                    /*
                    * Only when the file-name-column is edited by the user will
                    * the file be renamed on the computer's file system. All other
                    * changes will be ignored.
                    */
                    if (e.getType() != TableModelEvent.UPDATE) {
                        return;
                    }
                    // only react when row is selected
                    if (aff.jTableFiles.getSelectedRowCount() == 0) {
                        return;
                    }
                    int leadSelectionIndex = aff.jTableFiles.getSelectionModel().getLeadSelectionIndex();
                    if (leadSelectionIndex < 0) {
                        return;
                    }
                    // For an update of a whole row, getColumn returns ALL_COLUMNS (-1).
                    // convertColumnIndexToView passes negative values through unchanged, and
                    // handleFileChanged drops them. The lead selection index passed here is a view
                    // index.
                    handleFileChanged(leadSelectionIndex, aff.jTableFiles.convertColumnIndexToView(e.getColumn()), aff);
                }
            }
        });

        // Adapt the Reaction on changes to the tree structure (root file entries or names).
        aff.jTreeFileSystem.getModel().addTreeModelListener(new TreeModelListener() {

            @Override
            public void treeNodesChanged(TreeModelEvent e) {
                // initTree only replaces the root of this same DefaultTreeModel, so this listener
                // stays attached. After an edit, DefaultTreeModel.valueForPathChanged has stored
                // the typed text as the user object and fired this event.
                handleFolderRenamed(aff);
            }

            @Override
            public void treeNodesInserted(TreeModelEvent e) {
            }

            @Override
            public void treeNodesRemoved(TreeModelEvent e) {
            }

            @Override
            public void treeStructureChanged(TreeModelEvent e) {
            }
        });

        // Adapt the Reaction on "Tree will expand". (The sub-levels of a tree node
        // are looked up when the node is expanded.)
        aff.jTreeFileSystem.addTreeWillExpandListener(new TreeWillExpandListener() {

            @Override
            public void treeWillCollapse(final TreeExpansionEvent evt) {
            }

            @Override
            public void treeWillExpand(final TreeExpansionEvent evt) {
                // This listener is registered before initTree runs, so the expandPath calls there
                // already load content one level ahead.
                aff.jTreeFileSystemTreeWillExpand(evt);
            }
        });

        // Code to get the sort stuff.
        aff.jTableFiles.getTableHeader().addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(final MouseEvent e) {
                // Here you can get the sorted column and the sort direction.
                List<? extends RowSorter.SortKey> sortKeys = aff.jTableFiles.getRowSorter().getSortKeys();
                // The list is empty while the table is unsorted. Only the primary sort key is
                // stored in the session.
                if (sortKeys.isEmpty()) {
                    return;
                }
                RowSorter.SortKey sortKey = sortKeys.get(0);
                Session.setSortedColumnAttachFilesTable(sortKey.getColumn(), sortKey.getSortOrder() == SortOrder.ASCENDING, aff.currentSession);
            }

            @Override
            public void mouseReleased(final MouseEvent e) {
                // Store the new column widths in the Session object.
                for (int i = 0; i < aff.jTableFiles.getColumnCount(); i++) {
                    // Index i serves as both view and model index because column reordering is
                    // off. The hidden preview column is stored with its width of 0 as well.
                    Session.setColumnWidthAttachFilesTable(i, aff.jTableFiles.getColumnModel().getColumn(i).getWidth(), aff.currentSession);
                }
            }
        });

        // Setting the Attachment list model and renderer.
        aff.jListAttachments.setModel(new DefaultListModel<MailPart>());
        aff.jListAttachments.setCellRenderer(new AttachmentsListCellRenderer());

        // add drag and drop to the JTable of files in order to be able to copy files
        // to other applications on the OS
        aff.jTableFiles.setTransferHandler(new TransferHandler() {

            @Override
            public int getSourceActions(JComponent c) {
                // Offering only COPY means a drop target can never ask for the source files to be
                // moved.
                return TransferHandler.COPY;
            }

            @Override
            protected Transferable createTransferable(JComponent c) {
                super.createTransferable(c);
                final JTable table = (JTable) c;
                // The list is built once when the drag starts and returned for every
                // getTransferData call.
                final ArrayList<File> fileList = new ArrayList<File>();
                int[] selectedRows = table.getSelectedRows();
                FileSystemFile fsFile;
                for (int rowIndex : selectedRows) {
                    fsFile = GeneralHelper.getFileSystemFile(rowIndex, table);
                    fileList.add(FileSystemFile.getLocalFile(fsFile));
                }
                return new Transferable() {

                    @Override
                    public DataFlavor[] getTransferDataFlavors() {
                        return new DataFlavor[]{DataFlavor.javaFileListFlavor};
                    }

                    @Override
                    public boolean isDataFlavorSupported(DataFlavor df) {
                        return df.equals(DataFlavor.javaFileListFlavor);
                    }

                    @Override
                    public Object getTransferData(DataFlavor df) throws UnsupportedFlavorException, IOException {
                        return fileList;
                    }
                };
            }
        });

        /*
         * Fill JTreeFileSystem with valid values.
         */
        initTree(aff);
        // set JSplitPane Divider Location according to the session value (none saved: the 170 of initComponents)
        if (Session.getJSplitPaneAttachFilesFormDividerLocation(aff.currentSession) >= 0) {
            // A negative session value means none was saved, and the 170 from initComponents then
            // stays.
            aff.jSplitPane.setDividerLocation(Session.getJSplitPaneAttachFilesFormDividerLocation(aff.currentSession));
        }
        // set the focus to the search JTextField to allow typing search strings right
        // after the window opens.
        aff.jTextFieldSearch.requestFocusInWindow();

        return aff;
    }

    /** {@inheritDoc} */
    @Override
    public void dispose() {
        // The preview thread reads this flag after each image and then stops. A load already in
        // progress is not interrupted.
        stopImagePreviewThread = true;
        super.dispose();
    }

    /**
     * Here you can handle the event that a folder node in JTree on the left side
     * of the dialog has been renamed in the user interface. It will be renamed
     * on the system's file system then as well.
     *
     * @param aff The AttachFilesForm instance.
     */
    private static void handleFolderRenamed(AttachFilesForm aff) {
        // reference to the edited folder node
        DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) aff.jTreeFileSystem.getLastSelectedPathComponent();
        // The edited node is taken from the selection. Renaming from the menu starts at the lead
        // selection path, so both refer to the same node.
        if (treeNode == null || treeNode.isRoot()) {
            return;
        }
        // cast for better reading (down-casting to sub-type)
        FileSystemNode fsNode = (FileSystemNode) treeNode;
        // the name edited in the user interface is held in the user object;
        // it is compared with the current name of the node
        String newFolderName = fsNode.getUserObject().toString();
        // There is nothing to rename when the user object still equals the node's name. This also
        // makes repeated change events for the same node harmless.
        if (newFolderName.equals(fsNode.toString())) {
            return;
        }
        File oldFolder = FileSystemNode.getFile(fsNode);
        String path = oldFolder.getParent();
        // A root path such as a drive already ends with a separator. Any other parent path gets
        // one before the new name is appended.
        if (!path.endsWith(GeneralHelper.pathSeparator)) {
            path += GeneralHelper.pathSeparator;
        }
        File newFolder = new File(path + newFolderName);
        // try to rename folder on system's file system
        if (!oldFolder.renameTo(newFolder)) {
            JOptionPane.showMessageDialog(
                    aff,
                    GeneralHelper.getFormatedText(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(aff.currentSession), 666, new Object[]{fsNode.toString()})),
                    GeneralHelper.getTextInLanguage(Session.getIDTextMapping(aff.currentSession), 238, null),
                    JOptionPane.ERROR_MESSAGE);
            return;
        }
        // update system file
        FileSystemNode.updateFile(newFolder, fsNode);
        // important to update the node structure for the JTree
        // it will re-draw the JTree then accordingly in order to indicate the renamed node
        nodeStructureChanged(fsNode, aff);
    }

    /**
     * Here you can handle the event that a file description in the table on the right side
     * of the dialog has been changed by the user interface. This only handles the
     * case of renaming a file entry in the table. The file will be renamed on the
     * system's file system then as well.
     *
     * @param rowIndex The index of the row which has been changed. This is the
     * row index that is based on the view (sorted table). It is different from
     * the index on the data model!
     * @param columnIndex The index of the column which has been changed (file
     * name column).
     * @param aff The AttachFilesForm instance.
     */
    private static void handleFileChanged(int rowIndex, int columnIndex, AttachFilesForm aff) {
        // only react when table data is not being changed by the program itself
        if (aff.tableChanging) {
            // Everything below works on currentFile. The selection listener and the mouse press
            // handler set it from the lead selection, which is the same row whose index arrives
            // here.
            return;
        }
        // only react on valid column indices
        if (columnIndex < 0 || columnIndex >= aff.jTableFiles.getColumnCount()) {
            return;
        }
        // only react on changes of the file name column
        if (columnIndex == 1) {
            // get the new file name
            String newFileName = (String) GeneralHelper.convertToModelAndGetValueAt(rowIndex, columnIndex, aff.jTableFiles);
            // only react when the text has actually been changed
            if (newFileName.equals(FileSystemFile.getFileName(aff.currentFile))) {
                // This check also ends the re-entry: setting the name cell below fires another
                // UPDATE event for column 1, and by then the file already carries the new name.
                return;
            }
            // update the currentNode cache object
            FileSystemNode fsNode = FileSystemFile.renameFile(newFileName, aff.currentFile);
            /* update the Swing user interface represented by the JTree and the TreeModel
            if the file was a folder to represent the new folder file name */
            if (fsNode != null) {
                // renameFile returns a node only when the renamed entry is a folder. Its subtree
                // must then be redrawn under the new name.
                nodeStructureChanged(fsNode, aff);
            }
            // update the table with the file name, the file and the last modified date time
            // of the renamed file
            GeneralHelper.convertToModelAndSetValueAt(FileSystemFile.getFileName(aff.currentFile), rowIndex, columnIndex, aff.jTableFiles);
            // Columns 3 and 4 are written through the view row index as well. Their UPDATE events
            // come back into this method and are ignored, because only column 1 is handled.
            GeneralHelper.convertToModelAndSetValueAt(aff.currentFile, rowIndex, 3, aff.jTableFiles);
            GeneralHelper.convertToModelAndSetValueAt(FileSystemFile.getLastModifiedDateTime(aff.currentFile), rowIndex, 4, aff.jTableFiles);
        }
    }

    /**
     * This method looks one level further "down" the file system node
     * hierarchy from the expanded tree node in order to find the sub-levels
     * of the actual file system tree nodes.
     *
     * @param evt The tree expansion event.
     * @param aff The AttachFilesForm instance.
     */
    private static void handleJTreeFileSystemTreeWillExpand(TreeExpansionEvent evt, AttachFilesForm aff) {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) evt.getPath().getLastPathComponent();
        if (node.isRoot() || !(node instanceof FileSystemNode)) {
            return;
        }

        FileSystemNode currentNode = (FileSystemNode) node;
        // A plain DefaultMutableTreeNode as the only child marks a deferred node. A FileSystemNode
        // without children has not been listed yet. One holding only the placeholder is listed
        // when it is expanded.
        if (currentNode.getChildCount() == 1 && !(currentNode.getChildAt(0) instanceof FileSystemNode)) {
            // only a placeholder child exists, so the real children are loaded now
            currentNode.removeAllChildren();
            nodeStructureChanged(currentNode, aff);
            FileSystemView fsv = FileSystemView.getFileSystemView();
            // Passing true leaves out files the platform marks as hidden.
            File[] filesAndFolders = fsv.getFiles(FileSystemNode.getFile(currentNode), true);
            FileSystemNode lookupNode = null;
            FileSystemNode childNode = null;
            for (File file : filesAndFolders) {
                try {
                    // An entry whose attributes cannot be read falls through to the folder branch
                    // below, just like anything that is not a regular file.
                    BasicFileAttributes fileAttributes = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
                    if (fileAttributes.isRegularFile()) {
                        FileSystemNode.addFile(FileSystemFile.construct(file, fileAttributes), currentNode);
                        continue;
                    }
                } catch (Throwable e) {
                }
                // file is not a regular file: it is added to the tree as a node
                // and to the file list as a folder entry
                lookupNode = currentNode;
                childNode = FileSystemNode.construct(file, fsv.getSystemDisplayName(file), fsv.getSystemIcon(file));
                currentNode.add(childNode);
                FileSystemNode.addFile(FileSystemFile.construct(childNode, aff.fileFolderType), lookupNode);
            }
        }      

        // This loads one level ahead. Each child folder is listed now, so it already has children,
        // and with them an expand handle, when it becomes visible. A child that already has
        // children counts as loaded and is skipped.
        FileSystemView fsv = FileSystemView.getFileSystemView();
        // The enumeration is taken from the expanded node before the currentNode variable is
        // reused for its children below.
        final Enumeration existingFolders = currentNode.children();
        while (existingFolders.hasMoreElements()) {
            currentNode = (FileSystemNode) existingFolders.nextElement();
            if (currentNode.getChildCount() > 0) {
                continue;
            }

            File file = FileSystemNode.getFile(currentNode);
            // Virtual folders and file system roots such as drives only get a placeholder. Their
            // content is listed when the user expands them, not ahead of time.
            if (!fsv.isFileSystem(file) || fsv.isFileSystemRoot(file)) {
                // if the node represents a non-file system file/dir or a file system root (like a drive letter)
                // only a placeholder child is added
                currentNode.add(new DefaultMutableTreeNode());
                continue;
            }
            // tree node represents an ordinary folder, its content is loaded
            FileSystemNode.resetFiles(currentNode);
            File[] filesAndFolders = fsv.getFiles(file, true);
            FileSystemNode lookupNode = null;
            FileSystemNode childNode = null;
            for (File f : filesAndFolders) {
                // regular files are added to the files list of the node only
                try {
                    BasicFileAttributes fileAttributes = Files.readAttributes(f.toPath(), BasicFileAttributes.class);
                    if (fileAttributes.isRegularFile()) {
                        FileSystemNode.addFile(FileSystemFile.construct(f, fileAttributes), currentNode);
                        continue;
                    }
                } catch (Throwable e) {
                }
                // file is not a regular file: it is added to the tree as a node
                // and to the file list as a folder entry
                lookupNode = currentNode;
                childNode = FileSystemNode.construct(f, fsv.getSystemDisplayName(f), fsv.getSystemIcon(f));
                currentNode.add(childNode);
                FileSystemNode.addFile(FileSystemFile.construct(childNode, aff.fileFolderType), lookupNode);
            }
        }
    }

    /**
     * Invokes the method {@code handleJTreeFileSystemTreeWillExpand}
     * 
     * @param evt The tree expansion event.
     */
    private void jTreeFileSystemTreeWillExpand(TreeExpansionEvent evt) {
        handleJTreeFileSystemTreeWillExpand(evt, this);
    }

    /**
     * Loads the content of the handed node and descends into the sub folders
     * whose paths are a prefix of the current directory path.
     *
     * @param currentDirPath The path of the current directory.
     * @param currentNode The node whose content is loaded.
     * @param fsv The FileSystemView instance.
     * @param aff The AttachFilesForm instance.
     * @return The node of the current directory or null if it was not found.
     */
    private static FileSystemNode findCurrentDirRoot(String currentDirPath, FileSystemNode currentNode, FileSystemView fsv, AttachFilesForm aff) {
        // first level
        FileSystemNode currentDir = null;
        File[] filesAndFolders = fsv.getFiles(FileSystemNode.getFile(currentNode), true);
        FileSystemNode lookupNode = null;
        FileSystemNode childNode = null;
        for (File f : filesAndFolders) {
            // regular files are added to the files list of the node only
            try {
                BasicFileAttributes fileAttributes = Files.readAttributes(f.toPath(), BasicFileAttributes.class);
                if (fileAttributes.isRegularFile()) {
                    FileSystemNode.addFile(FileSystemFile.construct(f, fileAttributes), currentNode);
                    continue;
                }
            } catch (Throwable e) {
            }
            // file is not a regular file: it is added to the tree as a node
            // and to the file list as a folder entry
            lookupNode = currentNode;
            childNode = FileSystemNode.construct(f, fsv.getSystemDisplayName(f), fsv.getSystemIcon(f));
            currentNode.add(childNode);
            FileSystemNode.addFile(FileSystemFile.construct(childNode, aff.fileFolderType), lookupNode);
            // Example with the current directory C:\Database\Mail: without the appended separator,
            // the entry C:\Data would also pass the prefix test and be listed in vain.
            if (currentDirPath.equals(f.getPath())) {
                currentDir = childNode;
            } else if (currentDirPath.startsWith(f.getPath() + File.separator)) { // a folder above it, not one whose name begins alike
                currentDir = findCurrentDirRoot(currentDirPath, childNode, fsv, aff);
            }
        }
        // Only one entry can be an ancestor of the path, so the result comes from that branch. It
        // is null if the path lies elsewhere. The sub folders created here get no children, so
        // they count as not yet listed.
        return currentDir;
    }

    /**
     * Here the JTree on the left corner gets initialised. It is ensured that the rootnode is not drawn
     * visible on the UI. Further all "roots" of the file-system and their content are listed in this tree.
     * The path to the current directory is loaded as well and selected.
     *
     * @param aff The AttachFilesForm instance.
     */
    private static void initTree(AttachFilesForm aff) {
        /* Build the conditions of display / structure.*/
        DefaultTreeModel dTreeModel = (DefaultTreeModel) aff.jTreeFileSystem.getModel();
        DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode("FB-MailService");
        dTreeModel.setRoot(rootNode);
        // the root node is hidden
        aff.jTreeFileSystem.setRootVisible(false);


        FileSystemView fsv = FileSystemView.getFileSystemView();
        DefaultMutableTreeNode node = null;
        File[] fsRoots = fsv.getRoots();

        /*
         * Fill the JTree with all the entries of the "root"-layer of the
         * filesystem.
         */
        FileSystemNode currentDir = null;
        FileSystemNode lookupNode = null;
        FileSystemNode childNode = null;
        // The OK button writes GeneralHelper.currentDirectory back, so the dialog reopens at the
        // folder used last.
        String currentDirPath = GeneralHelper.currentDirectory.getPath();
        for (File fs : fsRoots) {
            node = FileSystemNode.construct(fs, fsv.getSystemDisplayName(fs), fsv.getSystemIcon(fs));
            rootNode.add(node);
            if (currentDirPath.equals(fs.getPath())) {
                currentDir = (FileSystemNode) node;
            }
            File[] filesAndFolders = fsv.getFiles(fs, true);
            for (File f : filesAndFolders) {
                // regular files are added to the files list of the node only
                try {
                    BasicFileAttributes fileAttributes = Files.readAttributes(f.toPath(), BasicFileAttributes.class);
                    if (fileAttributes.isRegularFile()) {
                        FileSystemNode.addFile(FileSystemFile.construct(f, fileAttributes), (FileSystemNode) node);
                        continue;
                    }
                } catch (Throwable e) {
                }
                // file is not a regular file: it is added to the tree as a node
                // and to the file list as a folder entry
                lookupNode = (FileSystemNode) node;
                childNode = FileSystemNode.construct(f, fsv.getSystemDisplayName(f), fsv.getSystemIcon(f));
                node.add(childNode);
                FileSystemNode.addFile(FileSystemFile.construct(childNode, aff.fileFolderType), lookupNode);
                if (currentDir == null) {
                    if (currentDirPath.equals(f.getPath())) {
                        currentDir = childNode;
                    }
                    else if (fsv.isFileSystem(f) && !currentDirPath.startsWith(f.getPath() + File.separator)) {
                        // A file system folder that is no ancestor of the current directory is
                        // skipped. Virtual folders are searched anyway, because the current
                        // directory may lie below them even though their path is no prefix of it.
                        // currentDir stays null when such a search finds nothing, so later entries
                        // are still tried.
                        continue;
                    }
                    else {
                        currentDir = findCurrentDirRoot(currentDirPath, childNode, fsv, aff);
                    }
                }
            }
        }
        TreePath treePath = new TreePath(rootNode.getPath());
        if (currentDir == null) {
            // select the first entry below the hidden root node
            rootNode = (DefaultMutableTreeNode) rootNode.getChildAt(0);
            treePath = new TreePath(rootNode.getPath());
            aff.jTreeFileSystem.expandPath(treePath);
            aff.jTreeFileSystem.setLeadSelectionPath(treePath);
            aff.jTreeFileSystem.setSelectionPath(treePath);
        }
        else {
            treePath = new TreePath(currentDir.getPath());
            aff.jTreeFileSystem.expandPath(treePath);
            aff.jTreeFileSystem.scrollPathToVisible(treePath);
            aff.jTreeFileSystem.setLeadSelectionPath(treePath);
            aff.jTreeFileSystem.setSelectionPath(treePath);
        }
        // All rows get the height of the selected row as rendered with its icon.
        aff.jTreeFileSystem.setRowHeight(aff.jTreeFileSystem.getPathBounds(treePath).height);
    }

    /**
     * Method to set the language of the GUI elements.
     *
     * @param aff The AttachFilesForm instance.
     */
    private static void setLanguage(AttachFilesForm aff) {
        final HashMap<Integer, String> idTextMapping = Session.getIDTextMapping(aff.currentSession);

        // get the correct file folder type name according to the language selected
        aff.fileFolderType = GeneralHelper.getTextInLanguage(idTextMapping, 668, null);
        // Set the Titel.
        aff.setTitle(GeneralHelper.getTextInLanguage(idTextMapping, 647, null) + " - WebServiceClient - Sample Corp");
        // Set all Buttons.
        aff.jButtonOK.setText(GeneralHelper.getTextInLanguage(idTextMapping, 108, null));
        aff.jButtonCancel.setText(GeneralHelper.getTextInLanguage(idTextMapping, 157, null));
        aff.jMenuItemReloadNode.setText(GeneralHelper.getTextInLanguage(idTextMapping, 365, null));
        aff.jMenuItemNewFolder.setText(GeneralHelper.getTextInLanguage(idTextMapping, 104, null));
        aff.jButtonNewFolder.setText(GeneralHelper.getTextInLanguage(idTextMapping, 104, null));
        aff.jMenuItemNewFile.setText(GeneralHelper.getTextInLanguage(idTextMapping, 648, null));
        aff.jMenuItemOpenFiles.setText(GeneralHelper.getTextInLanguage(idTextMapping, 474, null));
        aff.jMenuItemRenameFile.setText(GeneralHelper.getTextInLanguage(idTextMapping, 661, null));
        aff.jButtonNewFile.setText(GeneralHelper.getTextInLanguage(idTextMapping, 648, null));
        aff.jButtonUpward.setText(GeneralHelper.getTextInLanguage(idTextMapping, 669, null));
        aff.jMenuItemSelectAll.setText(GeneralHelper.getTextInLanguage(idTextMapping, 337, null));
        // set text for searching label
        aff.jLabelSearch.setText(GeneralHelper.getTextInLanguage(idTextMapping, 246, null));
        ((TitledBorder) aff.jPanelImageSettings.getBorder()).setTitle(GeneralHelper.getTextInLanguage(idTextMapping, 667, null));
        // Set the label text.
        ((TitledBorder) aff.jPanelAttachedFiles.getBorder()).setTitle(GeneralHelper.getTextInLanguage(idTextMapping, 628, null));

        // set GUI elements for image settings
        aff.jCheckBoxShowPreviews.setText(GeneralHelper.getTextInLanguage(idTextMapping, 653, null));
        aff.jRadioButtonAttachOriginalFiles.setText(GeneralHelper.getTextInLanguage(idTextMapping, 654, null));
        aff.jRadioButtonCopyFiles.setText(GeneralHelper.getTextInLanguage(idTextMapping, 655, null));
        aff.jRadioButtonScaleTo640x480.setText(GeneralHelper.getTextInLanguage(idTextMapping, 656, null));
        aff.jRadioButtonScaleTo800x600.setText(GeneralHelper.getTextInLanguage(idTextMapping, 657, null));
        aff.jRadioButtonScaleTo1024x768.setText(GeneralHelper.getTextInLanguage(idTextMapping, 658, null));
        // set GUI elements for attachment size information
        aff.jLabelSizeInfo.setText(GeneralHelper.getTextInLanguage(idTextMapping, 659, null));
        aff.jLabelBase64SizeInfo.setText(GeneralHelper.getTextInLanguage(idTextMapping, 660, null));
        // set GUI elements for attachments section in lower right side of the form
        aff.jMenuItemOpenAttachment.setText(GeneralHelper.getTextInLanguage(idTextMapping, 333, null));
        aff.jMenuItemRemoveAttachment.setText(GeneralHelper.getTextInLanguage(idTextMapping, 382, null));
        aff.jMenuItemRemoveAllAttachments.setText(GeneralHelper.getTextInLanguage(idTextMapping, 383, null));

        setLanguageTableHeader(idTextMapping, aff);
    }

    /**
     * Sets the language for the JTable header.
     *
     * @param idTextMapping A HashMap which holds all used Strings for the current language.
     * @param aff The AttachFilesForm instance.
     */
    private static void setLanguageTableHeader(HashMap<Integer, String> idTextMapping, AttachFilesForm aff) {
        // Preview
        aff.jTableFiles.getColumnModel().getColumn(0).setHeaderValue(GeneralHelper.getTextInLanguage(idTextMapping, 649, null));
        // Filename
        aff.jTableFiles.getColumnModel().getColumn(1).setHeaderValue(GeneralHelper.getTextInLanguage(idTextMapping, 476, null));
        // Filesize
        aff.jTableFiles.getColumnModel().getColumn(2).setHeaderValue(GeneralHelper.getTextInLanguage(idTextMapping, 477, null));
        // Filetype
        aff.jTableFiles.getColumnModel().getColumn(3).setHeaderValue(GeneralHelper.getTextInLanguage(idTextMapping, 478, null));
        // Last Modified Date And Time
        aff.jTableFiles.getColumnModel().getColumn(4).setHeaderValue(GeneralHelper.getTextInLanguage(idTextMapping, 650, null));
        // Image Dimensions
        aff.jTableFiles.getColumnModel().getColumn(5).setHeaderValue(GeneralHelper.getTextInLanguage(idTextMapping, 651, null));

        // set the columns again in their order and with their widths.
        GeneralHelper.setColumnWidthsAndSortedColumn(Session.getColumnWidthsAttachFilesTable(aff.currentSession),
                Session.getAscendingOrderAttachFilesTable(aff.currentSession),
                Session.getSortedColumnAttachFilesTable(aff.currentSession),
                aff.jTableFiles);
        // Needed to set the correct Columns, if you change a language.
        aff.jTableFiles.getTableHeader().repaint();
    }

    /** This method is called from construct() to
     * initialise the form.
     */
    private void initComponents() {
        jPopupMenuFileSystemNodes = new JPopupMenu();
        jMenuItemReloadNode = new JMenuItem();
        jSeparator1 = new JPopupMenu.Separator();
        jMenuItemNewFile = new JMenuItem();
        jMenuItemNewFolder = new JMenuItem();
        jMenuItemRenameFolder = new JMenuItem();
        jPopupMenuFileSystemFiles = new JPopupMenu();
        jMenuItemOpenFiles = new JMenuItem();
        jMenuItemRenameFile = new JMenuItem();
        jSeparator2 = new JPopupMenu.Separator();
        jMenuItemSelectAll = new JMenuItem();
        buttonGroupImageFiles = new ButtonGroup();
        jPopupMenuAttachments = new JPopupMenu();
        jMenuItemOpenAttachment = new JMenuItem();
        jMenuItemRemoveAttachment = new JMenuItem();
        jSeparator6 = new JPopupMenu.Separator();
        jMenuItemRemoveAllAttachments = new JMenuItem();
        jToolBarAddressBook = new JToolBar();
        jButtonNewFolder = new JButton();
        jButtonNewFile = new JButton();
        jSeparator3 = new JToolBar.Separator();
        jButtonUpward = new JButton();
        jSplitPane = new JSplitPane();
        jScrollPaneFileSystem = new JScrollPane();
        jTreeFileSystem = new JTree();
        jPanelRightSide = new JPanel();
        jPanelTop = new JPanel();
        jLabelSearch = new JLabel();
        jTextFieldSearch = new JTextField();
        jScrollPaneFiles = new JScrollPane();
        jTableFiles = new JTable();
        jPanelStatusOKCancelButtons = new JPanel();
        jButtonOK = new JButton();
        jButtonCancel = new JButton();
        jPanelAttachments = new JPanel();
        jPanelImageSettings = new JPanel();
        jRadioButtonAttachOriginalFiles = new JRadioButton();
        jRadioButtonCopyFiles = new JRadioButton();
        jRadioButtonScaleTo640x480 = new JRadioButton();
        jRadioButtonScaleTo800x600 = new JRadioButton();
        jRadioButtonScaleTo1024x768 = new JRadioButton();
        jCheckBoxShowPreviews = new JCheckBox();
        jPanelAttachedFiles = new JPanel();
        jPanelAttachedFilesList = new JPanel();
        jPanelAttachButton = new JPanel();
        jButtonAttach = new JButton();
        jButtonRemove = new JButton();
        jScrollPaneAttachments = new JScrollPane();
        jListAttachments = new JList<>();
        jPanelSizeInfo = new JPanel();
        jLabelSizeInfo = new JLabel();
        jLabelBase64SizeInfo = new JLabel();
        jLabelSize = new JLabel();
        jLabelBase64Size = new JLabel();

        jMenuItemReloadNode.setText("jMenuItem1");
        jMenuItemReloadNode.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jMenuItemReloadNodeActionPerformed(evt);
            }
        });
        jPopupMenuFileSystemNodes.add(jMenuItemReloadNode);
        jPopupMenuFileSystemNodes.add(jSeparator1);

        jMenuItemNewFile.setText("Markierten Kontakt duplizieren");
        jMenuItemNewFile.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jMenuItemNewFileActionPerformed(evt);
            }
        });
        jPopupMenuFileSystemNodes.add(jMenuItemNewFile);

        jMenuItemNewFolder.setText("Neue Adressgruppe");
        jMenuItemNewFolder.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jMenuItemNewFolderActionPerformed(evt);
            }
        });
        jPopupMenuFileSystemNodes.add(jMenuItemNewFolder);

        jMenuItemRenameFolder.setText("Ordner umbenennen");
        jMenuItemRenameFolder.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jMenuItemRenameFolderActionPerformed(evt);
            }
        });
        jPopupMenuFileSystemNodes.add(jMenuItemRenameFolder);

        jMenuItemOpenFiles.setText("Markierte Dateien öffnen");
        jMenuItemOpenFiles.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jMenuItemOpenFilesActionPerformed(evt);
            }
        });
        jPopupMenuFileSystemFiles.add(jMenuItemOpenFiles);

        jMenuItemRenameFile.setText("jMenuItem1");
        jMenuItemRenameFile.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jMenuItemRenameFileActionPerformed(evt);
            }
        });
        jPopupMenuFileSystemFiles.add(jMenuItemRenameFile);
        jPopupMenuFileSystemFiles.add(jSeparator2);

        jMenuItemSelectAll.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, ActionEvent.CTRL_MASK));
        jMenuItemSelectAll.setText("Alles auswählen");
        jMenuItemSelectAll.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jMenuItemSelectAllActionPerformed(evt);
            }
        });
        jPopupMenuFileSystemFiles.add(jMenuItemSelectAll);

        jPopupMenuAttachments.addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuCanceled(PopupMenuEvent evt) {
            }
            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent evt) {
            }
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent evt) {
                jPopupMenuAttachmentsPopupMenuWillBecomeVisible(evt);
            }
        });

        jMenuItemOpenAttachment.setText("Anlage öffnen");
        jMenuItemOpenAttachment.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jMenuItemOpenAttachmentActionPerformed(evt);
            }
        });
        jPopupMenuAttachments.add(jMenuItemOpenAttachment);

        jMenuItemRemoveAttachment.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
        jMenuItemRemoveAttachment.setText("Anlage löschen");
        jMenuItemRemoveAttachment.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jMenuItemRemoveAttachmentActionPerformed(evt);
            }
        });
        jPopupMenuAttachments.add(jMenuItemRemoveAttachment);
        jPopupMenuAttachments.add(jSeparator6);

        jMenuItemRemoveAllAttachments.setText("Alle Anlagen löschen");
        jMenuItemRemoveAllAttachments.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jMenuItemRemoveAllAttachmentsActionPerformed(evt);
            }
        });
        jPopupMenuAttachments.add(jMenuItemRemoveAllAttachments);

        // Closing the window runs dispose, which also stops the preview thread.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Empfänger auswählen - WebServiceClient - Sample Corp");

        jToolBarAddressBook.setFloatable(false);
        jToolBarAddressBook.setRollover(true);
        jToolBarAddressBook.setPreferredSize(new Dimension(241, 57));

        jButtonNewFolder.setIcon(new ImageIcon(getClass().getResource("/webserviceclient/resources/fbmsNewFolder.png"))); // NOI18N
        jButtonNewFolder.setText("Neuer Ordner");
        jButtonNewFolder.setEnabled(false);
        jButtonNewFolder.setFocusable(false);
        jButtonNewFolder.setHorizontalTextPosition(SwingConstants.CENTER);
        jButtonNewFolder.setVerticalTextPosition(SwingConstants.BOTTOM);
        jButtonNewFolder.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonNewFolderActionPerformed(evt);
            }
        });
        jToolBarAddressBook.add(jButtonNewFolder);

        jButtonNewFile.setIcon(new ImageIcon(getClass().getResource("/webserviceclient/resources/fbmsNewTemplate.png"))); // NOI18N
        jButtonNewFile.setText("Neue Datei");
        jButtonNewFile.setEnabled(false);
        jButtonNewFile.setFocusable(false);
        jButtonNewFile.setHorizontalTextPosition(SwingConstants.CENTER);
        jButtonNewFile.setVerticalTextPosition(SwingConstants.BOTTOM);
        jButtonNewFile.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonNewFileActionPerformed(evt);
            }
        });
        jToolBarAddressBook.add(jButtonNewFile);

        jToolBarAddressBook.add(jSeparator3);

        jButtonUpward.setIcon(new ImageIcon(getClass().getResource("/webserviceclient/resources/fbmsUpward.png"))); // NOI18N
        jButtonUpward.setText("Aufwärts");
        jButtonUpward.setEnabled(false);
        jButtonUpward.setFocusable(false);
        jButtonUpward.setHorizontalTextPosition(SwingConstants.CENTER);
        jButtonUpward.setVerticalTextPosition(SwingConstants.BOTTOM);
        jButtonUpward.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonUpwardActionPerformed(evt);
            }
        });
        jToolBarAddressBook.add(jButtonUpward);

        getContentPane().add(jToolBarAddressBook, BorderLayout.PAGE_START);

        jSplitPane.setDividerLocation(170);
        jSplitPane.setOneTouchExpandable(true);
        // The listener is added after the initial 170 has been set, so that value is not written
        // into the session.
        jSplitPane.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                jSplitPanePropertyChange(evt);
            }
        });

        jScrollPaneFileSystem.setMinimumSize(new Dimension(0, 0));

        DefaultMutableTreeNode addressBookNode = new DefaultMutableTreeNode("Adressbuch");
        DefaultMutableTreeNode folderNode = new DefaultMutableTreeNode("privat");
        DefaultMutableTreeNode groupANode = new DefaultMutableTreeNode("Gruppe A");
        folderNode.add(groupANode);
        addressBookNode.add(folderNode);
        folderNode = new DefaultMutableTreeNode("öffentlich");
        DefaultMutableTreeNode groupBNode = new DefaultMutableTreeNode("Gruppe B");
        folderNode.add(groupBNode);
        addressBookNode.add(folderNode);
        // This content is a placeholder. initTree replaces the root of this model and keeps the
        // model itself.
        jTreeFileSystem.setModel(new DefaultTreeModel(addressBookNode));
        jTreeFileSystem.setComponentPopupMenu(jPopupMenuFileSystemNodes);
        jTreeFileSystem.setEditable(true);
        jTreeFileSystem.addTreeSelectionListener(new TreeSelectionListener() {
            @Override
            public void valueChanged(TreeSelectionEvent evt) {
                jTreeFileSystemValueChanged(evt);
            }
        });
        jTreeFileSystem.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent evt) {
                jTreeFileSystemKeyPressed(evt);
            }
        });
        jScrollPaneFileSystem.setViewportView(jTreeFileSystem);

        jSplitPane.setLeftComponent(jScrollPaneFileSystem);

        jPanelRightSide.setMinimumSize(new Dimension(0, 0));
        jPanelRightSide.setLayout(new BorderLayout());

        jLabelSearch.setHorizontalAlignment(SwingConstants.CENTER);
        jLabelSearch.setText("Suche:");

        jTextFieldSearch.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent evt) {
                jTextFieldSearchFocusGained(evt);
            }
        });
        jTextFieldSearch.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent evt) {
                jTextFieldSearchKeyReleased(evt);
            }
        });

        GroupLayout jPanelTopLayout = new GroupLayout(jPanelTop);
        jPanelTop.setLayout(jPanelTopLayout);
        jPanelTopLayout.setHorizontalGroup(
            jPanelTopLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanelTopLayout.createSequentialGroup()
                .addComponent(jLabelSearch)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jTextFieldSearch, GroupLayout.DEFAULT_SIZE, 253, Short.MAX_VALUE))
        );
        jPanelTopLayout.setVerticalGroup(
            jPanelTopLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jTextFieldSearch, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .addComponent(jLabelSearch, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );

        jPanelRightSide.add(jPanelTop, BorderLayout.PAGE_START);

        // This setting also applies to the model set later in construct, which gets its own
        // sorter.
        jTableFiles.setAutoCreateRowSorter(true);
        jTableFiles.setModel(new DefaultTableModel(
            new Object [][] {

            },
            new String [] {
                "Vorschau", "Dateiname", "Dateigröße", "Dateityp", "Geändert am", "Abmessungen"
            }
        ) {
            Class[] types = new Class [] {
                Object.class, String.class, Object.class, Object.class, Object.class, String.class
            };
            boolean[] canEdit = new boolean [] {
                false, true, false, false, false, false
            };

            @Override
            public Class getColumnClass(int columnIndex) {
                return types [columnIndex];
            }

            @Override
            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit [columnIndex];
            }
        });
        jTableFiles.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        jTableFiles.setComponentPopupMenu(jPopupMenuFileSystemFiles);
        jTableFiles.setDragEnabled(true);
        jTableFiles.setRowHeight(18);
        jTableFiles.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        jTableFiles.setShowHorizontalLines(false);
        jTableFiles.setShowVerticalLines(false);
        // With reordering disabled, view and model column indices are the same. The column 1 check
        // in handleFileChanged, the header texts and the stored widths all depend on that.
        jTableFiles.getTableHeader().setReorderingAllowed(false);
        // After a re-sort the selection stays on the same view rows, so it may then mark other
        // files.
        jTableFiles.setUpdateSelectionOnSort(false);
        jTableFiles.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                jTableFilesMouseClicked(evt);
            }
            @Override
            public void mousePressed(MouseEvent evt) {
                jTableFilesMousePressed(evt);
            }
        });
        jTableFiles.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent evt) {
                jTableFilesKeyPressed(evt);
            }
        });
        jScrollPaneFiles.setViewportView(jTableFiles);

        jPanelRightSide.add(jScrollPaneFiles, BorderLayout.CENTER);

        jSplitPane.setRightComponent(jPanelRightSide);

        getContentPane().add(jSplitPane, BorderLayout.CENTER);

        jPanelStatusOKCancelButtons.setPreferredSize(new Dimension(720, 50));

        jButtonOK.setText("OK");
        jButtonOK.setMaximumSize(new Dimension(49, 28));
        jButtonOK.setMinimumSize(new Dimension(49, 22));
        jButtonOK.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonOKActionPerformed(evt);
            }
        });

        jButtonCancel.setText("Abbrechen");
        jButtonCancel.setMaximumSize(new Dimension(87, 28));
        jButtonCancel.setMinimumSize(new Dimension(87, 22));
        jButtonCancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonCancelActionPerformed(evt);
            }
        });

        GroupLayout jPanelStatusOKCancelButtonsLayout = new GroupLayout(jPanelStatusOKCancelButtons);
        jPanelStatusOKCancelButtons.setLayout(jPanelStatusOKCancelButtonsLayout);
        jPanelStatusOKCancelButtonsLayout.setHorizontalGroup(
            jPanelStatusOKCancelButtonsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanelStatusOKCancelButtonsLayout.createSequentialGroup()
                .addContainerGap(315, Short.MAX_VALUE)
                .addComponent(jButtonOK, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jButtonCancel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(409, Short.MAX_VALUE))
        );
        jPanelStatusOKCancelButtonsLayout.setVerticalGroup(
            jPanelStatusOKCancelButtonsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanelStatusOKCancelButtonsLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanelStatusOKCancelButtonsLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonOK, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jButtonCancel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(16, Short.MAX_VALUE))
        );

        getContentPane().add(jPanelStatusOKCancelButtons, BorderLayout.PAGE_END);

        jPanelAttachments.setPreferredSize(new Dimension(400, 363));
        jPanelAttachments.setLayout(new BorderLayout());

        jPanelImageSettings.setBorder(BorderFactory.createTitledBorder("Bilddateien"));
        jPanelImageSettings.setPreferredSize(new Dimension(300, 240));

        buttonGroupImageFiles.add(jRadioButtonAttachOriginalFiles);
        jRadioButtonAttachOriginalFiles.setText("Originaldateien anhängen");

        buttonGroupImageFiles.add(jRadioButtonCopyFiles);
        jRadioButtonCopyFiles.setSelected(true);
        jRadioButtonCopyFiles.setText("Umkopieren (Abmessungen bleiben gleich)");

        buttonGroupImageFiles.add(jRadioButtonScaleTo640x480);
        jRadioButtonScaleTo640x480.setText("Auf max. 640 x 480 Pixel skalieren");

        buttonGroupImageFiles.add(jRadioButtonScaleTo800x600);
        jRadioButtonScaleTo800x600.setText("Auf max. 800 x 600 Pixel skalieren");

        buttonGroupImageFiles.add(jRadioButtonScaleTo1024x768);
        jRadioButtonScaleTo1024x768.setText("Auf max. 1024 x 768 Pixel skalieren");

        jCheckBoxShowPreviews.setText("Bildervorschau anzeigen");
        jCheckBoxShowPreviews.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jCheckBoxShowPreviewsActionPerformed(evt);
            }
        });

        GroupLayout jPanelImageSettingsLayout = new GroupLayout(jPanelImageSettings);
        jPanelImageSettings.setLayout(jPanelImageSettingsLayout);
        jPanelImageSettingsLayout.setHorizontalGroup(
            jPanelImageSettingsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanelImageSettingsLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanelImageSettingsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jCheckBoxShowPreviews)
                    .addComponent(jRadioButtonAttachOriginalFiles)
                    .addComponent(jRadioButtonCopyFiles)
                    .addComponent(jRadioButtonScaleTo640x480)
                    .addComponent(jRadioButtonScaleTo800x600)
                    .addComponent(jRadioButtonScaleTo1024x768))
                .addContainerGap(155, Short.MAX_VALUE))
        );
        jPanelImageSettingsLayout.setVerticalGroup(
            jPanelImageSettingsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanelImageSettingsLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jCheckBoxShowPreviews)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jRadioButtonAttachOriginalFiles)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jRadioButtonCopyFiles)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jRadioButtonScaleTo640x480)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jRadioButtonScaleTo800x600)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jRadioButtonScaleTo1024x768)
                .addContainerGap(70, Short.MAX_VALUE))
        );

        jPanelAttachments.add(jPanelImageSettings, BorderLayout.PAGE_START);

        jPanelAttachedFiles.setBorder(BorderFactory.createTitledBorder("Angehängte Dateien"));
        jPanelAttachedFiles.setLayout(new BorderLayout());

        jPanelAttachedFilesList.setPreferredSize(new Dimension(200, 350));
        jPanelAttachedFilesList.setLayout(new BorderLayout());

        jPanelAttachButton.setMinimumSize(new Dimension(60, 23));
        jPanelAttachButton.setPreferredSize(new Dimension(60, 23));
        jPanelAttachButton.setLayout(new GridBagLayout());

        jButtonAttach.setText(">>");
        jButtonAttach.setPreferredSize(new Dimension(80, 23));
        jButtonAttach.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonAttachActionPerformed(evt);
            }
        });
        jPanelAttachButton.add(jButtonAttach, new GridBagConstraints());

        jButtonRemove.setText("<<");
        jButtonRemove.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButtonRemoveActionPerformed(evt);
            }
        });
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 1;
        jPanelAttachButton.add(jButtonRemove, gridBagConstraints);

        jPanelAttachedFilesList.add(jPanelAttachButton, BorderLayout.WEST);

        jScrollPaneAttachments.setPreferredSize(new Dimension(150, 110));

        jListAttachments.setComponentPopupMenu(jPopupMenuAttachments);
        jListAttachments.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                jListAttachmentsMouseClicked(evt);
            }
        });
        jListAttachments.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent evt) {
                jListAttachmentsKeyPressed(evt);
            }
        });
        jScrollPaneAttachments.setViewportView(jListAttachments);

        jPanelAttachedFilesList.add(jScrollPaneAttachments, BorderLayout.CENTER);

        jPanelAttachedFiles.add(jPanelAttachedFilesList, BorderLayout.CENTER);

        jPanelSizeInfo.setPreferredSize(new Dimension(300, 60));

        jLabelSizeInfo.setText("Gesamtgröße:");

        jLabelBase64SizeInfo.setText("Größe als Mailanhang:");

        GroupLayout jPanelSizeInfoLayout = new GroupLayout(jPanelSizeInfo);
        jPanelSizeInfo.setLayout(jPanelSizeInfoLayout);
        jPanelSizeInfoLayout.setHorizontalGroup(
            jPanelSizeInfoLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanelSizeInfoLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanelSizeInfoLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jLabelSizeInfo)
                    .addComponent(jLabelBase64SizeInfo))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(jPanelSizeInfoLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(jLabelSize, GroupLayout.DEFAULT_SIZE, 262, Short.MAX_VALUE)
                    .addComponent(jLabelBase64Size, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 262, Short.MAX_VALUE)))
        );
        jPanelSizeInfoLayout.setVerticalGroup(
            jPanelSizeInfoLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanelSizeInfoLayout.createSequentialGroup()
                .addGroup(jPanelSizeInfoLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelSizeInfo)
                    .addComponent(jLabelSize, GroupLayout.PREFERRED_SIZE, 15, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 31, Short.MAX_VALUE)
                .addGroup(jPanelSizeInfoLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelBase64SizeInfo)
                    .addComponent(jLabelBase64Size, GroupLayout.PREFERRED_SIZE, 14, GroupLayout.PREFERRED_SIZE)))
        );

        jPanelAttachedFiles.add(jPanelSizeInfo, BorderLayout.PAGE_END);

        jPanelAttachments.add(jPanelAttachedFiles, BorderLayout.CENTER);

        getContentPane().add(jPanelAttachments, BorderLayout.LINE_END);

        pack();
    }

    /**
     * This Method clears the complete lists and deselects all rows.
     * 
     * @param aff The AttachFilesForm instance.
     */
    public static void clearLists(AttachFilesForm aff) {
        aff.jTableFiles.clearSelection();
        // Only the attachment entries are removed here. attachedFilesSize and the size labels are
        // left as they are.
        DefaultListModel model = (DefaultListModel) aff.jListAttachments.getModel();
        model.removeAllElements();
    }

    /**
     * Here you can handle the event that a new folder has to be added. It has to
     * exist on the system file as well as in the JTree. This method addresses the
     * UI.
     *
     * @param aff The AttachFilesForm instance.
     */
    private static void handleNewFolder(AttachFilesForm aff) {
        // reference to the tree node where new folder will be added (as sub node)
        DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) aff.jTreeFileSystem.getLastSelectedPathComponent();
        if (treeNode == null || treeNode.isRoot()) {
            return;
        }
        String newFolderName = (String) JOptionPane.showInputDialog(
                aff,
                GeneralHelper.getFormatedText(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(aff.currentSession), 261, null)),
                GeneralHelper.getTextInLanguage(Session.getIDTextMapping(aff.currentSession), 105, null),
                JOptionPane.QUESTION_MESSAGE,
                null, // Icon icon,
                null, // Object[] values,
                "");
        if (newFolderName == null) {
            return;
        }
        // cast for better reading (down-casting to sub-type)
        FileSystemNode fsNode = (FileSystemNode) treeNode;
        // path of the folder the new folder is added to
        String path = FileSystemNode.getFile(fsNode).getPath();
        if (!path.endsWith(GeneralHelper.pathSeparator)) {
            path += GeneralHelper.pathSeparator;
        }
        // mkdirs also creates missing parent folders and returns false if the folder already
        // exists. An empty name therefore ends in the error message, since the path then names the
        // parent itself. A name containing separators creates nested folders, and the new node
        // shows the name as typed.
        File newFolder = new File(path + newFolderName);
        // try to create the new folder on system's file system
        if (!newFolder.mkdirs()) {
            JOptionPane.showMessageDialog(
                    aff,
                    GeneralHelper.getFormatedText(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(aff.currentSession), 662, new Object[]{newFolderName})),
                    GeneralHelper.getTextInLanguage(Session.getIDTextMapping(aff.currentSession), 263, null),
                    JOptionPane.ERROR_MESSAGE);
            return;
        }
        // create new tree node and add it to the JTree
        FileSystemNode newFSNode = FileSystemNode.construct(newFolder, newFolderName, FileSystemView.getFileSystemView().getSystemIcon(newFolder));
        // The new node has no children, so it shows as a leaf until its parent is reloaded or
        // expanded again.
        fsNode.add(newFSNode);
        nodeStructureChanged(fsNode, aff);
        TreePath pathToNewFolder = new TreePath(newFSNode.getPath());
        aff.jTreeFileSystem.setSelectionPath(pathToNewFolder);
        aff.jTreeFileSystem.scrollPathToVisible(pathToNewFolder);
    }

    /**
     * Implementation of the action for the button to add a new file. It has to
     * exist on the system file system as well as in the list.
     *
     * @param evt The action performed event.
     */
    private void jButtonNewFileActionPerformed(ActionEvent evt) {
        handleNewFile(this);
    }

    /**
     * Here you can handle the event that a new file has to be added to a folder.
     * It has to exist on the system file system as well as in the list. This method
     * addresses the UI.
     *
     * @param aff The AttachFilesForm instance.
     */
    private static void handleNewFile(AttachFilesForm aff) {
        // reference to the tree node where new file will be added
        DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) aff.jTreeFileSystem.getLastSelectedPathComponent();
        if (treeNode == null || treeNode.isRoot()) {
            return;
        }
        String newFileName= (String) JOptionPane.showInputDialog(
                aff,
                GeneralHelper.getFormatedText(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(aff.currentSession), 663, null)),
                GeneralHelper.getTextInLanguage(Session.getIDTextMapping(aff.currentSession), 664, null),
                JOptionPane.QUESTION_MESSAGE,
                null, // Icon icon,
                null, // Object[] values,
                "");
        if (newFileName == null) {
            return;
        }
        // cast for better reading (down-casting to sub-type)
        FileSystemNode fsNode = (FileSystemNode) treeNode;
        // path of the folder the new file is added to
        String path = FileSystemNode.getFile(fsNode).getPath();
        if (!path.endsWith(GeneralHelper.pathSeparator)) {
            path += GeneralHelper.pathSeparator;
        }
        File newFile = new File(path + newFileName);
        // try to create the new file on system's file system
        try {
            // createNewFile returns false when an entry of that name already exists; that entry is
            // left untouched.
            if (!newFile.createNewFile()) {
                JOptionPane.showMessageDialog(
                        aff,
                        GeneralHelper.getFormatedText(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(aff.currentSession), 665, new Object[]{newFileName})),
                        GeneralHelper.getTextInLanguage(Session.getIDTextMapping(aff.currentSession), 664, null),
                        JOptionPane.ERROR_MESSAGE);
                return;
            }
        } catch (Throwable ex) {
            GeneralHelper.showErrorMessage(aff.currentSession, "handleNewFile", ex);
            return;
        }
        // create new file system file object and add it to the list
        try {
            BasicFileAttributes fileAttributes = Files.readAttributes(newFile.toPath(), BasicFileAttributes.class);
            FileSystemFile newFSFile = FileSystemFile.construct(newFile, fileAttributes);
            FileSystemNode.addFile(newFSFile, fsNode);
            Vector newRow = new Vector();
            newRow.add(null); // no preview image file currently
            newRow.add(FileSystemFile.getFileName(newFSFile));
            newRow.add(FileSystemFile.getFileSize(newFSFile));
            newRow.add(newFSFile);
            newRow.add(FileSystemFile.getLastModifiedDateTime(newFSFile));
            newRow.add(FileSystemFile.getImageDimensions(newFSFile));
            // addRow fires an INSERT event, which the table model listener ignores. The row is
            // added even if it does not match the current search text, and no preview is queued
            // for it.
            aff.editableTableModel.addRow(newRow);
        } catch (Throwable e) {
        }
    }

    /**
     * Implementation of the action for the button to add a new folder.
     *
     * @param evt The action performed event.
     */
    private void jButtonNewFolderActionPerformed(ActionEvent evt) {
        handleNewFolder(this);
    }

    /**
     * Here you can handle the event that that setting the searchString, which
     * leads to a update of the filesList, has to be done.
     * It also triggers the creation of preview Images on the client's file system.
     * This method addresses the UI.
     *
     * @param aff The AttachFilesForm instance.
     */
    private static void conductSearch(AttachFilesForm aff) {
        // The preview thread holds this dialog's monitor for its whole loop. Raising the flag
        // before entering the synchronized block makes that thread leave at its next image, so
        // this block does not wait until every preview is loaded. loadImagePreviews clears the
        // flag again before it starts a new thread.
        aff.stopImagePreviewThread = true;
        synchronized (aff) {
            DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) aff.jTreeFileSystem.getLastSelectedPathComponent();
            if (treeNode == null || treeNode.isRoot()) {
                resetButtonsAndMenus(aff);
                return;
            }
            String searchStringToLower = aff.jTextFieldSearch.getText().trim();
            // either search string is empty...
            if (searchStringToLower.isEmpty()) {
                // all files added as default
                fillFilesList((FileSystemNode) treeNode, aff);
                return;
            }
            // or there is a search string to look for
            searchStringToLower = searchStringToLower.toLowerCase();
            // The length is read from the document once at the start. If it differs later, the
            // loops return and leave the table with the rows added so far.
            final int searchStringLength = aff.jTextFieldSearch.getDocument().getLength();
            final ArrayList<String> searchStringsToLower = GeneralHelper.getSearchingKeywords(searchStringToLower);
            FileSystemNode fsNode = (FileSystemNode) treeNode;
            final ArrayList<FileSystemFile> files = FileSystemNode.getFiles(fsNode);
            boolean contains = false;
            aff.jTableFiles.clearSelection();
            try {
                aff.editableTableModel.setRowCount(0);
            } catch (Throwable e) {
            }
            // get data vector
            Vector dataVector = aff.editableTableModel.getDataVector();
            ArrayList<Integer> knownImageFilesModelRowIndices = new ArrayList<Integer>();
            // The list is handed to the node before it is filled. loadImagePreviews later reads
            // the indices back from the node, so it has to be the same list that is filled below.
            FileSystemNode.setKnownImageFilesModelRowIndices(knownImageFilesModelRowIndices, fsNode);
            // iterate through all files of the current file system node
            for (FileSystemFile fsFile : files) {
                // check whether search string length has changed meanwhile
                if (searchStringLength != aff.jTextFieldSearch.getDocument().getLength()) {
                    // abort if yes
                    return;
                }
                // loop through all the keywords/strings where all will be available
                // in the file name
                for (String sStringToLower : searchStringsToLower) {
                    // check whether string length has changed meanwhile
                    if (searchStringLength != aff.jTextFieldSearch.getDocument().getLength()) {
                        // abort if yes
                        return;
                    }
                    // get match
                    contains = FileSystemFile.fileMatchesSearchString(sStringToLower, fsFile);
                    // if match failed it does not match to all search strings since
                    // all strings have to be found in the file name
                    if (!contains) {
                        break;
                    }
                }
                if (contains) {
                    Vector row = new Vector();
                    ImageIcon imageIcon = FileSystemFile.getImageIcon(fsFile);
                    if (imageIcon != null) {
                        row.add(imageIcon);
                        // dataVector.size() before the add is the model index this row will get,
                        // because the model was emptied above. Example: the third matching file
                        // gets index 2.
                        knownImageFilesModelRowIndices.add(dataVector.size());
                    } else {
                        row.add(null);
                        // if no preview image has been created yet but the file is an image file,
                        // its row is remembered so that the preview can be created
                        if (GeneralHelper.isKnownImageFile(FileSystemFile.getLocalFile(fsFile))) {
                            knownImageFilesModelRowIndices.add(dataVector.size());
                        }
                    }
                    row.add(FileSystemFile.getFileName(fsFile));
                    row.add(FileSystemFile.getFileSize(fsFile));
                    row.add(fsFile);
                    row.add(FileSystemFile.getLastModifiedDateTime(fsFile));
                    row.add(FileSystemFile.getImageDimensions(fsFile));
                    // Rows go straight into the data vector without events. The single
                    // fireTableRowsInserted below announces them all at once.
                    dataVector.add(row);
                }
            }
            int numberOfRows = dataVector.size();
            if (numberOfRows > 0) {
                aff.editableTableModel.fireTableRowsInserted(0, numberOfRows - 1);
            }
            if (aff.jCheckBoxShowPreviews.isSelected() && !knownImageFilesModelRowIndices.isEmpty()) {
                loadImagePreviews(fsNode, aff);
            }
        }
    }

    /**
     * Conducts the search whenever a key has been released in the search field.
     *
     * @param evt The key event.
     */
    private void jTextFieldSearchKeyReleased(KeyEvent evt) {
        conductSearch(this);
    }

    /**
     * Handle the update of the tree structure in the UI because of a change
     * of the structure of the tree node.
     *
     * @param treeNode The tree node.
     * @param aff The AttachFilesForm instance.
     */
    public static void nodeStructureChanged(DefaultMutableTreeNode treeNode, AttachFilesForm aff) {
        ((DefaultTreeModel) aff.jTreeFileSystem.getModel()).nodeStructureChanged(treeNode);
    }

    /**
     * Removes the tree node from its parent in the tree model.
     *
     * @param treeNode The tree node.
     * @param aff The AttachFilesForm instance.
     */
    public static void removeNodeFromParent(DefaultMutableTreeNode treeNode, AttachFilesForm aff) {
        ((DefaultTreeModel) aff.jTreeFileSystem.getModel()).removeNodeFromParent(treeNode);
    }

    /**
     * Implementation of the action for the menu item to add a new folder. It has
     * to exist on the system file system as well as in the tree.
     *
     * @param evt The action performed event.
     */
    private void jMenuItemNewFolderActionPerformed(ActionEvent evt) {
        handleNewFolder(this);
    }

    /**
     * Implementation of the action for the button to confirm selection and attach
     * the selected files to the mail.
     * 
     * @param evt The action performed event.
     */
    private void jButtonOKActionPerformed(ActionEvent evt) {
        CreateMailForm.addAttachments(((DefaultListModel) jListAttachments.getModel()).elements(), createMailForm);
        // The folder is stored so that initTree opens the tree at it the next time.
        GeneralHelper.currentDirectory = FileSystemNode.getFile(currentFSNode);
        dispose();
    }

    /**
     * Implementation of the Action of the attach "Button" (here defined with an ">>").
     * 
     * @param evt The action performed event.
     */
    private void jButtonAttachActionPerformed(ActionEvent evt) {
        if (jTableFiles.getSelectedRows().length <= 0) {
            return;
        }
        attachFiles(this);
    }

    /**
     * Here you can remove any selected items from the Attached Files list by using "Delete".
     * 
     * @param evt The KeyEvent.
     */
    private void jListAttachmentsKeyPressed(KeyEvent evt) {
        // If you press "Del".
        if (evt.getKeyCode() == KeyEvent.VK_DELETE) {
            removeAttachments(this);
        }
    }

    /**
     * Because of you have clicked on the "Cancel" button, the frame will be closed.
     * 
     * @param evt The action performed event.
     */
    private void jButtonCancelActionPerformed(ActionEvent evt) {
        dispose();
    }

    /**
     * In here the "currentFile" will be changed to the selected file.
     *
     * @param aff The AttachFilesForm instance.
     */
    private static void handleSelectedFileChanged(AttachFilesForm aff) {
        // Gets the current selected file.
        if (aff.jTableFiles.getSelectedRowCount() == 0) {
            aff.currentFile = null;
        }
        else {
            int leadSelectionIndex = aff.jTableFiles.getSelectionModel().getLeadSelectionIndex();
            if (leadSelectionIndex < 0) {
                aff.currentFile = null;
            }
            else {
                aff.currentFile = GeneralHelper.getFileSystemFile(leadSelectionIndex, aff.jTableFiles);
            }
        }
        // If no file is selected, the file menu items will be disabled.
        boolean enable = aff.currentFile != null;
        aff.jMenuItemOpenFiles.setEnabled(enable);
        aff.jMenuItemRenameFile.setEnabled(enable);
    }

    /**
     * Sets the lead selection to the row under the mouse and remembers the
     * time of the mouse press for the cell editor.
     * 
     * @param evt The mouse click event.
     */
    private void jTableFilesMousePressed(MouseEvent evt) {
        // Sets the selected row.
        int rowIndex = jTableFiles.rowAtPoint(evt.getPoint());
        if (rowIndex < 0) {
            return;
        }
        // Moving the lead to the pressed row lets the rename item, which edits the lead row, act
        // on the row under the mouse, also after a right click. The press time goes to the cell
        // editor of the name column.
        jTableFiles.getSelectionModel().setLeadSelectionIndex(rowIndex);
        handleSelectedFileChanged(this);
        // Save the mouse pressed time
        FileSystemTableCellEditor.setLastMousePressed(System.currentTimeMillis(), fileSystemTableCellEditor);
    }

    /**
     * Reset the state of all Buttons and the Popup-Menu.
     * All Buttons and MenuItems will be disabled.
     * 
     * @param aff The AttachFilesForm instance.
     */
    private static void resetButtonsAndMenus(AttachFilesForm aff) {
        aff.jTreeFileSystem.setEditable(false);
        aff.jMenuItemReloadNode.setEnabled(false);
        aff.jMenuItemRenameFolder.setEnabled(false);
        aff.jButtonNewFolder.setEnabled(false);
        aff.jButtonNewFile.setEnabled(false);
        aff.jButtonUpward.setEnabled(false);
        aff.jMenuItemNewFolder.setEnabled(false);
        aff.jMenuItemNewFile.setEnabled(false);
        // Clear the files table
        clearFilesTable(aff);
    }

    /**
     * Handles the selection of another tree node.
     * 
     * @param treeNode The tree node which has been selected.
     * @param aff The AttachFilesForm instance.
     */
    private static void handleTreeNodeChanged(DefaultMutableTreeNode treeNode, AttachFilesForm aff) {
        // disable everything first, then enable what fits the selected node
        resetButtonsAndMenus(aff);
        // Everything is disabled first, so the hidden root or a cleared selection leaves all
        // buttons and menus off and the table empty.
        if (treeNode == null || treeNode.isRoot()) {
            return;
        }
        aff.currentFSNode = (FileSystemNode) treeNode;
        // activate the new folder functions according to the file type and
        // whether the file is a file system entry
        FileSystemView fsv = FileSystemView.getFileSystemView();
        File currentFile = FileSystemNode.getFile(aff.currentFSNode);
        if (fsv.isFileSystem(currentFile)) {
            aff.jMenuItemNewFolder.setEnabled(true);
            // computer nodes, drives and roots must not be renamed
            if (fsv.isComputerNode(currentFile) ||
                    fsv.isDrive(currentFile) || fsv.isComputerNode(currentFile) ||
                    fsv.isFileSystemRoot(currentFile) || fsv.isRoot(currentFile)) {
                aff.jTreeFileSystem.setEditable(false);
            } else {
                // an ordinary folder of the file system can be renamed
                aff.jMenuItemRenameFolder.setEnabled(true);
                // activate edit capability of tree and folder functions
                aff.jTreeFileSystem.setEditable(true);
            }
            aff.jMenuItemNewFile.setEnabled(true);
            aff.jButtonNewFolder.setEnabled(true);
            aff.jButtonNewFile.setEnabled(true);
        }        
        aff.jMenuItemReloadNode.setEnabled(true);
        // The hidden root is a plain DefaultMutableTreeNode, so the button stays off for the
        // top-level entries.
        aff.jButtonUpward.setEnabled(aff.currentFSNode != null && (aff.currentFSNode.getParent() instanceof FileSystemNode));
        // Running the search, rather than only filling the table, keeps the current search text
        // applied to the new folder.
        conductSearch(aff);
    }

    /**
     * In this method you can get informed that the selected node
     * has been changed. The buttons, menus and the files table are updated
     * for the newly selected node.
     * 
     * @param evt The TreeSelectionEvent instance.
     */
    private void jTreeFileSystemValueChanged(TreeSelectionEvent evt) {
        synchronized (Session.getCalendar(currentSession)) {
            TreePath newLeadSelectionPath = evt.getNewLeadSelectionPath();
            // The path is null when the selection has been cleared.
            if (newLeadSelectionPath == null) {
                return;
            }
            DefaultMutableTreeNode treeNode = ((DefaultMutableTreeNode) newLeadSelectionPath.getLastPathComponent());
            handleTreeNodeChanged(treeNode, this);
        }
    }

    /**
     * Implementation of the Action, if you click on "SelectAll" in the RightClickMenu.
     * 
     * @param evt The action performed event.
     */
    private void jMenuItemSelectAllActionPerformed(ActionEvent evt) {
        jTableFiles.selectAll();
    }

    /**
     * Here the currently selected node will be reloaded. It means that
     * the node will be cleared, and then the files will be listed again.
     *
     * Regular files are added to the files of the node, all other entries
     * are added as folder nodes.
     * 
     * @param aff The AttachFilesForm instance.
     */
    private static void reloadNode(AttachFilesForm aff) {
        // Gets the node which was selected (where you got the mouseclick).
        FileSystemNode fsNode = (FileSystemNode) aff.jTreeFileSystem.getLastSelectedPathComponent();
        if (fsNode == null) {
            return;
        }
        // Clears all children of the node.
        fsNode.removeAllChildren();
        // After the reload the sub folders have no children of their own. They are listed one
        // level ahead the next time this node is expanded.
        nodeStructureChanged(fsNode, aff);
        FileSystemView fsv = FileSystemView.getFileSystemView();
        File[] filesAndFolders = fsv.getFiles(FileSystemNode.getFile(fsNode), true);
        // resetFiles empties the node's file list, so the listing below does not add entries
        // twice.
        FileSystemNode.resetFiles(fsNode);
        FileSystemNode childNode = null;
        for (File file : filesAndFolders) {
            try {
                BasicFileAttributes fileAttributes = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
                if (fileAttributes.isRegularFile()) {
                    FileSystemNode.addFile(FileSystemFile.construct(file, fileAttributes), fsNode);
                    continue;
                }
            } catch (Throwable e) {
            }
            // file is not a regular file: it is added to the tree as a node
            // and to the file list as a folder entry
            childNode = FileSystemNode.construct(file, fsv.getSystemDisplayName(file), fsv.getSystemIcon(file));
            fsNode.add(childNode);
            FileSystemNode.addFile(FileSystemFile.construct(childNode, aff.fileFolderType), fsNode);
        }
        // The table is refreshed only if the reloaded node is the one whose files it shows.
        if (aff.currentFSNode == fsNode) {
            conductSearch(aff);
        }
    }

    /**
     * Reloads the complete content of the node in which the right click has happened.
     * 
     * @param evt The action performed event.
     */
    private void jMenuItemReloadNodeActionPerformed(ActionEvent evt) {
        reloadNode(this);
    }

    /**
     * When the focus is gained, the search is conducted if there is a search text.
     * 
     * @param evt The focus event.
     */
    private void jTextFieldSearchFocusGained(FocusEvent evt) {
        // if search text field has key words to search for
        if (!jTextFieldSearch.getText().trim().isEmpty()) {
            // conduct search to display its result
            conductSearch(this);
        }
    }

    /**
     * Moves the focus to the search field on Ctrl+F.
     * 
     * @param evt The KeyEvent.
     */
    private void jTreeFileSystemKeyPressed(KeyEvent evt) {
        if (evt.isControlDown() && evt.getKeyCode() == KeyEvent.VK_F) {
            jTextFieldSearch.requestFocusInWindow();
        }
    }

    /**
     * Here you can remember the Location of the Divider.
     * 
     * @param evt The PropertyChangeEvent instance.
     */
    private void jSplitPanePropertyChange(PropertyChangeEvent evt) {
        // Here you can save the current divider location for the next start
        // of the dialog
        if (evt.getPropertyName().equals(JSplitPane.DIVIDER_LOCATION_PROPERTY)) {
            Session.setJSplitPaneAttachFilesFormDividerLocation(jSplitPane.getDividerLocation(), currentSession);
        }
    }

    /**
     * This Method sets the selected node into the editable mode.
     * 
     * @param evt The action performed event.
     */
    private void jMenuItemRenameFolderActionPerformed(ActionEvent evt) {
        jTreeFileSystem.startEditingAtPath(jTreeFileSystem.getLeadSelectionPath());
    }

    /**
     * This is the Event, if you can enable/disable the Previews.
     * 
     * @param evt The action performed event.
     */
    private void jCheckBoxShowPreviewsActionPerformed(ActionEvent evt) {
        TableColumn previewColumn = jTableFiles.getColumnModel().getColumn(0);
        if (jCheckBoxShowPreviews.isSelected()) {
            // The minimum goes back to 15 before the width is set. A saved width of 0, which
            // mouseReleased stores while the column is hidden, is clamped up to 15 here.
            previewColumn.setMinWidth(15);
            // get last set column width and use it
            int[] columnWidths = Session.getColumnWidthsAttachFilesTable(currentSession);
            previewColumn.setWidth(columnWidths[0]);
            previewColumn.setPreferredWidth(columnWidths[0]);
            // This waits until a running preview thread leaves its loop, since that thread holds
            // the same monitor. The stop flag is not raised on this path.
            synchronized (this) {
                loadImagePreviews(currentFSNode, this);
            }
        } else {
            // Stops the preview-load-Thread immediately.
            stopImagePreviewThread = true;
            // The minimum is lowered first for the same clamping reason as in construct. The
            // setRowHeight(int) call below discards the per-row heights that updateImagePreviews
            // gave to image rows, so all rows return to the common height.
            previewColumn.setMinWidth(0);
            previewColumn.setWidth(0);
            previewColumn.setPreferredWidth(0);
            // this renews row heights
            jTableFiles.setRowHeight(jTableFiles.getRowHeight());
        }
    }

    /**
     * With a doubleclick, you will get open the selected file.
     * 
     * @param evt The mouse clicked event.
     */
    private void jListAttachmentsMouseClicked(MouseEvent evt) {
        if (evt.getClickCount() > 1) {
            openAttachment(this);
        }
    }

    /**
     * Implementation of the Action of the remove "Button" (here defined with an "<<").
     * Removes all selected Items from the Attached Files list.
     * 
     * @param evt The action performed event.
     */
    private void jButtonRemoveActionPerformed(ActionEvent evt) {
        removeAttachments(this);
    }

    /**
     * Opens the appropriate file application from the OS on the selected Attachment.
     * 
     * @param aff The AttachFilesForm instance.
     */
    private static void openAttachment(AttachFilesForm aff) {
        Object value = aff.jListAttachments.getSelectedValue();
        if (value == null) {
            return;
        }
        GeneralHelper.openAttachment((MailPart) value, false, aff.currentSession);
    }

    /**
     * Opens the appropriate file application from the OS on the selected Attachment.
     * 
     * @param evt The action performed event.
     */
    private void jMenuItemOpenAttachmentActionPerformed(ActionEvent evt) {
        openAttachment(this);
    }

    /**
     * Here you can remove the selected Attachment.
     * 
     * @param aff The AttachFilesForm instance.
     */
    private static void removeAttachment(AttachFilesForm aff) {
        int selectedIndex = aff.jListAttachments.getSelectedIndex();
        if (selectedIndex == -1) {
            return;
        }
        DefaultListModel dlm = (DefaultListModel) aff.jListAttachments.getModel();
        MailPart mailPart = (MailPart) dlm.get(selectedIndex);
        // decrease size information
        aff.attachedFilesSize -= MailPart.getFile(mailPart).length();
        dlm.removeElementAt(selectedIndex);
        setAttachedFilesSizeInfo(aff);
    }

    /**
     * Here you can remove the selected Attachment.
     * 
     * @param evt The action performed event.
     */
    private void jMenuItemRemoveAttachmentActionPerformed(ActionEvent evt) {
        removeAttachment(this);
    }

    /**
     * Removes all attachments from attachments list.
     * 
     * @param aff The AttachFilesForm instance.
     */
    private static void removeAllAttachments(AttachFilesForm aff) {
        DefaultListModel dlm = (DefaultListModel) aff.jListAttachments.getModel();
        dlm.removeAllElements();
        // The total is reset to 0 instead of subtracting each file's size.
        aff.attachedFilesSize = 0;
        setAttachedFilesSizeInfo(aff);
    }

    /**
     * Removes all attachments from attachments list.
     * 
     * @param evt The action performed event.
     */
    private void jMenuItemRemoveAllAttachmentsActionPerformed(ActionEvent evt) {
        removeAllAttachments(this);
    }

    /**
     * Implementation of the action for the menu item to add a new file. It has
     * to exist on the system file system as well as in the list.
     *
     * @param evt The action performed event.
     */
    private void jMenuItemNewFileActionPerformed(ActionEvent evt) {
        handleNewFile(this);
    }

    /**
     * Searches the tree below the handed node for the node of the handed
     * directory path. Nodes which still hold a placeholder child are loaded
     * on the way.
     *
     * @param dirToFindPath The path of the directory to find.
     * @param currentNode The node to search below.
     * @param fsv The FileSystemView instance.
     * @param aff The AttachFilesForm instance.
     * @return The found node or null.
     */
    private static FileSystemNode findFileSystemNode(String dirToFindPath, DefaultMutableTreeNode currentNode, FileSystemView fsv, AttachFilesForm aff) {
        FileSystemNode fileSystemNodeToFind = null;
        final Enumeration existingFolders = currentNode.children();
        File file;
        Object cNode;
        FileSystemNode childFSNode;
        while (existingFolders.hasMoreElements()) {
            cNode = existingFolders.nextElement();
            if (cNode instanceof FileSystemNode) {
                // this is a real file system node
                childFSNode = (FileSystemNode) cNode;
                file = FileSystemNode.getFile(childFSNode);
                if (dirToFindPath.equals(file.getPath())) {
                    // right path of tree node found
                    return childFSNode;
                }
                // search for next node in this tree node if it is traversable
                if (dirToFindPath.startsWith(file.getPath()) || !fsv.isFileSystem(file)) {
                    // Non-file-system nodes are always entered, since their paths are no prefix of
                    // the directories beneath them. The prefix test here has no trailing
                    // separator, so a sibling whose name begins alike is searched as well.
                    fileSystemNodeToFind = findFileSystemNode(dirToFindPath, childFSNode, fsv, aff);
                }
                if (fileSystemNodeToFind != null) {
                    return fileSystemNodeToFind;
                }
            } else {
                // A child that is not a FileSystemNode is the placeholder, which is only ever the
                // sole child. The node's content is listed now through findCurrentDirRoot, which
                // loads it and continues the search below it in one pass.
                if (currentNode instanceof FileSystemNode) {
                    // a placeholder child has been found, so the content of
                    // the node is loaded now
                    currentNode.removeAllChildren();
                    // this is for the buffered children cache
                    fileSystemNodeToFind = findCurrentDirRoot(dirToFindPath, (FileSystemNode) currentNode, fsv, aff);
                    // this is for the JTree visualisation
                    nodeStructureChanged(currentNode, aff);
                    return fileSystemNodeToFind;
                } else {
                    // currentNode is not a FileSystemNode,
                    // nothing more can be searched in this branch
                    return null;
                }
            }
        }
        // no node has been found in this branch
        return null;
    }

    /**
     * Selects the tree node of the directory a link points to.
     *
     * @param shellFolder The link target.
     * @param aff The AttachFilesForm instance.
     * @return True if the node was found and selected.
     */
    private static boolean handleLinkToDir(ShellFolder shellFolder, AttachFilesForm aff) {
        DefaultTreeModel dTreeModel = (DefaultTreeModel) aff.jTreeFileSystem.getModel();
        FileSystemNode fileSystemNodeToFind = null;
        FileSystemNode childNode = null;
        final String pathToFind = shellFolder.getAbsolutePath();
        File file;
        // Every child of the hidden root is cast to FileSystemNode, which holds for the entries
        // initTree adds.
        final Enumeration existingFolders = ((DefaultMutableTreeNode) dTreeModel.getRoot()).children();
        while (existingFolders.hasMoreElements()) {
            // check each root entry and search below it
            childNode = (FileSystemNode) existingFolders.nextElement();
            file = FileSystemNode.getFile(childNode);
            if (pathToFind.equals(file.getPath())) {
                fileSystemNodeToFind = childNode;
                break;
            }
            // The search below a root uses getPath, while the check above compares getAbsolutePath
            // of the link target.
            fileSystemNodeToFind = findFileSystemNode(shellFolder.getPath(), childNode, FileSystemView.getFileSystemView(), aff);
            if (fileSystemNodeToFind != null) {
                break;
            }
        }
        if (fileSystemNodeToFind != null) {
            TreePath treePath = new TreePath(fileSystemNodeToFind.getPath());
            aff.jTreeFileSystem.expandPath(treePath);
            aff.jTreeFileSystem.scrollPathToVisible(treePath);
            aff.jTreeFileSystem.setLeadSelectionPath(treePath);
            aff.jTreeFileSystem.setSelectionPath(treePath);
            return true;
        }
        return false;
    }

    /**
     * Opens a file: folders and links to folders are selected in the tree,
     * all other files are opened with the OS.
     *
     * @param fsFile The file to open.
     * @param aff The AttachFilesForm instance.
     * @return True if a tree node was selected.
     */
    private static boolean handleOpenFile(FileSystemFile fsFile, AttachFilesForm aff) {
        FileSystemNode fsNode = FileSystemFile.getFileSystemNode(fsFile);
        if (fsNode != null) {
            TreePath treePath = new TreePath(fsNode.getPath());
            aff.jTreeFileSystem.expandPath(treePath);
            aff.jTreeFileSystem.scrollPathToVisible(treePath);
            aff.jTreeFileSystem.setLeadSelectionPath(treePath);
            aff.jTreeFileSystem.setSelectionPath(treePath);
            return true;
        }
        final File f = FileSystemFile.getLocalFile(fsFile);
        try {
            final ShellFolder shellFolder = ShellFolder.getShellFolder(f);
            if (shellFolder.isLink()) {
                // the tree can jump to the folder it is pointing to
                final ShellFolder linkToDir = shellFolder.getLinkLocation();
                // A link counts as handled only if its target is a directory whose node is found.
                // Otherwise the link file itself is opened with the OS. A failing shell folder
                // lookup falls back to the same.
                if (linkToDir.isDirectory() && handleLinkToDir(linkToDir, aff)) {
                    return true;
                }
            }
        } catch (Throwable e) {
        }
        GeneralHelper.openFile(f, aff.currentSession);
        return false;
    }

    /**
     * Opens the selected files.
     *
     * @param aff The AttachFilesForm instance.
     */
    private static void handleOpenFiles(AttachFilesForm aff) {
        int[] selectedRows = aff.jTableFiles.getSelectedRows();
        for (int rowIndex : selectedRows) {
            // A folder entry, or a link to a folder, selects its tree node, and that selection
            // refills the table. The remaining selected row indices would then point into the new
            // content, so the loop stops there.
            if (handleOpenFile(GeneralHelper.getFileSystemFile(rowIndex, aff.jTableFiles), aff)) {
                // tree node has been found to open, abort opening other files
                break;
            }
        }
    }

    /**
     * Implementation of the action for the file table menu item to open the
     * selected file.
     *
     * @param evt The action performed event.
     */
    private void jMenuItemOpenFilesActionPerformed(ActionEvent evt) {
        handleOpenFiles(this);
    }

    /**
     * Implementation of the action for the file table menu item to rename the
     * selected file.
     *
     * @param evt The action performed event.
     */
    private void jMenuItemRenameFileActionPerformed(ActionEvent evt) {
        // Renames the selected file with the custom Editable Cell Editor.
        jTableFiles.editCellAt(jTableFiles.getSelectionModel().getLeadSelectionIndex(), 1);
    }

    /**
     * Double click on file list entry to open the file in the default application.
     *
     * @param evt The mouse clicked event.
     */
    private void jTableFilesMouseClicked(MouseEvent evt) {
        // The first press of a double click has already moved the lead selection to this row, so
        // the lead index names the clicked file.
        if (evt.getClickCount() > 1) {
            handleOpenFile(GeneralHelper.getFileSystemFile(jTableFiles.getSelectionModel().getLeadSelectionIndex(), jTableFiles), this);
        }
    }

    /**
     * Selects the parent node of the current node.
     *
     * @param aff The AttachFilesForm instance.
     */
    private static void handleUpward(AttachFilesForm aff) {
        if (aff.currentFSNode == null) {
            return;
        }
        TreeNode parentNode = aff.currentFSNode.getParent();
        if (!(parentNode instanceof FileSystemNode)) {
            // The parent of a top-level entry is the hidden root, which stands for no folder.
            return;
        }
        TreePath treePath = new TreePath(((FileSystemNode) parentNode).getPath());
        aff.jTreeFileSystem.expandPath(treePath);
        aff.jTreeFileSystem.scrollPathToVisible(treePath);
        aff.jTreeFileSystem.setLeadSelectionPath(treePath);
        aff.jTreeFileSystem.setSelectionPath(treePath);
    }
    
    /**
     * Jump into parent directory.
     *
     * @param evt The action performed event.
     */
    private void jButtonUpwardActionPerformed(ActionEvent evt) {
        handleUpward(this);
    }

    /**
     * Selects the next file after the lead selection whose name starts with
     * the handed character, wrapping around at the end of the table.
     *
     * @param keyCharToLower The typed character in lower case.
     * @param aff The AttachFilesForm instance.
     * @return True if a file was selected.
     */
    private static boolean selectFileInTable(char keyCharToLower, AttachFilesForm aff) {
        int startIndex = aff.jTableFiles.getSelectionModel().getLeadSelectionIndex() + 1;
        FileSystemFile fsFile;
        for (int i = startIndex; i < aff.jTableFiles.getRowCount(); i++) {
            fsFile = GeneralHelper.getFileSystemFile(i, aff.jTableFiles);
            // Example: with rows "a1", "b", "a2" and the lead on row 0, typing A selects row 2,
            // and typing it again wraps to row 0. With no lead selection the search starts at row
            // 0. Row indices are view indices, so the order follows the current sort.
            if (Character.toLowerCase(FileSystemFile.getFileName(fsFile).charAt(0)) == keyCharToLower) {
                aff.jTableFiles.getSelectionModel().setSelectionInterval(i, i);
                aff.jTableFiles.scrollRectToVisible(aff.jTableFiles.getCellRect(i, 1, true));
                return true;
            }
        }
        for (int i = 0; i < startIndex; i++) {
            fsFile = GeneralHelper.getFileSystemFile(i, aff.jTableFiles);
            if (Character.toLowerCase(FileSystemFile.getFileName(fsFile).charAt(0)) == keyCharToLower) {
                aff.jTableFiles.getSelectionModel().setSelectionInterval(i, i);
                aff.jTableFiles.scrollRectToVisible(aff.jTableFiles.getCellRect(i, 1, true));
                return true;
            }
        }
        return false;
    }

    /**
     * Jump into parent directory with BACK_SPACE key and open files with
     * the ENTER key.
     *
     * @param evt The key pressed event.
     */
    private void jTableFilesKeyPressed(KeyEvent evt) {
        if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
            // JTable would otherwise move the selection one row down on Enter. Consuming the event
            // in the key listener keeps the key bindings from acting, so the selection stays on
            // the files to open.
            evt.consume();
            handleOpenFiles(this);
        } else if (evt.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
            evt.consume();
            handleUpward(this);
        } else if (evt.isControlDown() && evt.getKeyCode() == KeyEvent.VK_F) {
            evt.consume();
            jTextFieldSearch.requestFocusInWindow();
        } else if (selectFileInTable(Character.toLowerCase(evt.getKeyChar()), this)) {
            // a filename starts with the entered key char and has been selected
            evt.consume();
        }
    }

    /**
     * Enables the attachment menu items only if an attachment is selected.
     *
     * @param aff The AttachFilesForm instance.
     */
    private static void handleJPopupMenuAttachmentsPopupMenuWillBecomeVisible(AttachFilesForm aff) {
        MailPart mailPart = (MailPart) aff.jListAttachments.getSelectedValue();
        if (mailPart == null) {
            aff.jMenuItemOpenAttachment.setEnabled(false);
            aff.jMenuItemRemoveAttachment.setEnabled(false);
            return;
        }
        aff.jMenuItemOpenAttachment.setEnabled(true);
        aff.jMenuItemRemoveAttachment.setEnabled(true);
    }
    
    /**
     * Updates the attachment menu items before the popup menu is shown.
     *
     * @param evt The popup menu event.
     */
    private void jPopupMenuAttachmentsPopupMenuWillBecomeVisible(PopupMenuEvent evt) {
        handleJPopupMenuAttachmentsPopupMenuWillBecomeVisible(this);
    }

    /**
     * Removes the selected attachments and calculates the size of the mail including
     * the attachments.
     * 
     * @param aff The AttachFilesForm instance.
     */
    private static void removeAttachments(AttachFilesForm aff) {
        int[] selectedIndices = aff.jListAttachments.getSelectedIndices();
        DefaultListModel dlm = (DefaultListModel) aff.jListAttachments.getModel();
        MailPart mailPart;
        // remove from last to first
        for (int i = selectedIndices.length - 1; i >= 0; i--) {
            // The loop runs backwards because getSelectedIndices is ascending and each removal
            // shifts the later elements down by one. Example: with {1, 3} selected, removing 1
            // first would move the element at 3 to index 2, and the second removal would hit the
            // wrong entry.
            mailPart = (MailPart) dlm.get(selectedIndices[i]);
            // decrease size information
            aff.attachedFilesSize -= MailPart.getFile(mailPart).length();
            dlm.removeElementAt(selectedIndices[i]);
        }
        setAttachedFilesSizeInfo(aff);
    }

    /**
     * Sets the size text for attachments size label and additional Base64 size info.
     * 
     * @param aff The AttachFilesForm instance.
     */
    private static void setAttachedFilesSizeInfo(AttachFilesForm aff) {
        FBMSStringBuilder sb = FBMSStringBuilder.construct();
        aff.jLabelSize.setText(GeneralHelper.getSizeText(aff.attachedFilesSize, sb));
        // Base64 turns every 3 bytes into 4 characters, so the mail size is estimated as size * 4
        // / 3, with the multiplication done as a shift by two. Example: 3000 bytes give 12000 / 3
        // = 4000. 10 bytes give 40 / 3 = 13, because integer division rounds down and padding and
        // line breaks are not counted.
        aff.jLabelBase64Size.setText(GeneralHelper.getSizeText((aff.attachedFilesSize << 2) / 3, sb));
    }

    /**
     * Clears the files table.
     *
     * @param aff The AttachFilesForm instance.
     */
    private static void clearFilesTable(AttachFilesForm aff) {
        DefaultTableModel dtm = (DefaultTableModel) aff.jTableFiles.getModel();
        // Clears the filesList
        aff.jTableFiles.clearSelection();
        try {
            dtm.setRowCount(0);
        } catch (Throwable e) {
        }
    }

    /**
     * Updates the user interface JTable to display the content of a file system
     * node (directory).
     * 
     * @param fsNode The current active node.
     * @param aff The AttachFilesForm instance.
     */
    private static void fillFilesList(FileSystemNode fsNode, AttachFilesForm aff) {
        // Clear the actual list
        aff.jTableFiles.clearSelection();
        try {
            aff.editableTableModel.setRowCount(0);
        } catch (Throwable e) {
        }

        if (fsNode == null) {
            return;
        }
        // get Vector containing data rows
        Vector dataVector = aff.editableTableModel.getDataVector();
        ArrayList<FileSystemFile> files = FileSystemNode.getFiles(fsNode);
        // update view with array of actual files of the current tree node
        ArrayList<Integer> knownImageFilesModelRowIndices = new ArrayList<Integer>();
        FileSystemNode.setKnownImageFilesModelRowIndices(knownImageFilesModelRowIndices, fsNode);
        for (FileSystemFile fsFile : files) {
            Vector row = new Vector();
            ImageIcon imageIcon = FileSystemFile.getImageIcon(fsFile);
            if (imageIcon != null) {
                row.add(imageIcon);
                knownImageFilesModelRowIndices.add(dataVector.size());
            } else {
                row.add(null);
                // if no preview image has been created yet but the file is an image file,
                // its row is remembered so that the preview can be created
                if (GeneralHelper.isKnownImageFile(FileSystemFile.getLocalFile(fsFile))) {
                    knownImageFilesModelRowIndices.add(dataVector.size());
                }
            }
            row.add(FileSystemFile.getFileName(fsFile));
            row.add(FileSystemFile.getFileSize(fsFile));
            row.add(fsFile);
            row.add(FileSystemFile.getLastModifiedDateTime(fsFile));
            row.add(FileSystemFile.getImageDimensions(fsFile));
            dataVector.add(row);
        }
        int numberOfRows = dataVector.size();
        if (numberOfRows > 0) {
            aff.editableTableModel.fireTableRowsInserted(0, numberOfRows - 1);
        }
        if (aff.jCheckBoxShowPreviews.isSelected() && !knownImageFilesModelRowIndices.isEmpty()) {
            loadImagePreviews(fsNode, aff);
        }
    }

    /**
     * Call in order to load the image icons into the files model.
     * 
     * @param fsNode The FileSystemTreeNode instance.
     * @param aff The AttachFilesForm instance.
     */
    private static void loadImagePreviews(final FileSystemNode fsNode, final AttachFilesForm aff) {
        // Every caller holds the dialog's monitor at this point, so no earlier preview thread is
        // still in its loop when the flag is cleared.
        aff.stopImagePreviewThread = false;
        // the files of the rows are taken from the model before the thread starts
        final ArrayList<Integer> knownImageFilesModelRowIndices = FileSystemNode.getKnownImageFilesModelRowIndices(fsNode);
        final ArrayList<FileSystemFile> knownImageFiles = new ArrayList<FileSystemFile>();
        for (int knownModelRowIndex : knownImageFilesModelRowIndices) {
            knownImageFiles.add((FileSystemFile) aff.editableTableModel.getValueAt(knownModelRowIndex, 3));
        }
        // The thread may start while the caller still holds the dialog's monitor. Its run method
        // then waits until the caller has left its synchronized block.
        new Thread(new Runnable() {

            @Override
            public void run() {
                // The monitor is held while all images load. conductSearch and the preview check
                // box wait on it, so only one preview loop writes to the table at a time. A thread
                // started from inside conductSearch waits here until that method has finished
                // filling the table.
                synchronized (aff) {
                    int modelRowIndex;
                    FileSystemFile fsFile;
                    // iterate through the model row indices of rows holding file system
                    // image files
                    for (int i = 0; i < knownImageFiles.size(); i++) {
                        modelRowIndex = knownImageFilesModelRowIndices.get(i);
                        fsFile = knownImageFiles.get(i);
                        // The image is loaded before the stop check. A node change or stop request
                        // made during the slow load is therefore seen before anything is written.
                        // Only the identity of currentFSNode is compared, so a new search on the
                        // same node is caught by the flag instead.
                        if (FileSystemFile.loadImage(fsFile) == null) {
                            continue;
                        }
                        // stop if loading was cancelled or another node has been selected
                        if (aff.stopImagePreviewThread || aff.currentFSNode != fsNode) {
                            break;
                        }
                        updateImagePreviews(modelRowIndex, fsFile, aff);
                    }
                }
            }
        }).start();
    }

    /**
     * Puts the icon of a preview image into the files table.
     *
     * @param modelRowIndex The row index in the files model. It is not based on sorted
     * view but only contains the row index of the data model!
     * @param fsFile The file system file.
     * @param aff The AttachFilesForm instance.
     */
    private static void updateImagePreviews(final int modelRowIndex, final FileSystemFile fsFile, final AttachFilesForm aff) {
        SwingUtilities.invokeLater(new Runnable() {

            // This initializer runs when the Runnable is created, which is on the preview thread
            // and not inside invokeLater.
            ImageIcon imageIcon = FileSystemFile.getImageIcon(fsFile);

            // The table may have been refilled between the load and this run on the event thread.
            // The row is updated only if it still exists and holds the very same FileSystemFile
            // object (identity, not equals). The index is a model index, so sorting the view does
            // not affect the check.
            @Override
            public void run() {
                // the row may hold another file meanwhile
                if (modelRowIndex >= aff.editableTableModel.getRowCount() || aff.editableTableModel.getValueAt(modelRowIndex, 3) != fsFile) {
                    return;
                }
                aff.editableTableModel.setValueAt(imageIcon, modelRowIndex, 0);
                aff.editableTableModel.setValueAt(FileSystemFile.getImageDimensions(fsFile), modelRowIndex, 5);
                // Row heights only grow, and only for the row of this image. A 48 pixel high icon
                // gives a 52 pixel row. The view index is needed because per-row heights belong to
                // the sorted view.
                int iconRowHeigt = imageIcon.getIconHeight() + 4;
                if (iconRowHeigt > aff.jTableFiles.getRowHeight()) {
                    aff.jTableFiles.setRowHeight(aff.jTableFiles.convertRowIndexToView(modelRowIndex), iconRowHeigt);
                }
            }
        });
    }

    /**
     * Attaches all selected files to the attachment list.
     * 
     * @param aff The AttachFilesForm instance.
     */
    private static void attachFiles(AttachFilesForm aff) {
        DefaultListModel dlm = (DefaultListModel) aff.jListAttachments.getModel();
        // Gets all selected Files.
        int[] selectedRows = aff.jTableFiles.getSelectedRows();
        FileSystemFile fsFile;
        File fileToAttach;
        for (int rowIndex : selectedRows) {
            fsFile = GeneralHelper.getFileSystemFile(rowIndex, aff.jTableFiles);
            fileToAttach = FileSystemFile.getLocalFile(fsFile);
            try {
                final ShellFolder shellFolder = ShellFolder.getShellFolder(fileToAttach);
                if (shellFolder.isLink()) {
                    final ShellFolder linkFolder = shellFolder.getLinkLocation();
                    if (linkFolder.isDirectory()) {
                        // Links to folders attach every file below the target, and links to files
                        // attach the target. A link whose target is neither is attached as the
                        // file itself, as is any entry whose shell folder lookup fails.
                        attachFiles(linkFolder.getAbsoluteFile(), aff);
                        continue;
                    }
                    // A target that is neither directory nor file falls through to the ordinary
                    // attachment of the link below.
                    if (linkFolder.isFile()) {
                        attachFile(linkFolder.getAbsoluteFile(), aff);
                        continue;
                    }
                } else if (shellFolder.isDirectory()) {
                    attachFiles(shellFolder.getAbsoluteFile(), aff);
                    continue;
                }
            } catch (Throwable e) {
            }
            /*
             * file is to be added as ordinary file
             * process file according to the image file setting of the dialog
             * image files have to be treated differently
             * add file and update total size information
             */
            if (aff.jRadioButtonAttachOriginalFiles.isSelected()) {
                // There is no duplicate check. Attaching a file again adds a second entry and adds
                // its size a second time. For originals and non-image files the size comes from
                // the cached table entry; for copied or scaled images it comes from the newly
                // written file.
                aff.attachedFilesSize += FileSystemFile.getFileSizeAsLong(fsFile);
                MailPart attachment = MailPart.construct(fileToAttach);
                MailPart.assureIconLoaded(attachment);
                dlm.addElement(attachment);
            } else if (!GeneralHelper.isKnownImageFile(fileToAttach)) {
                // Non-image files are always attached unchanged, whatever image option is chosen.
                aff.attachedFilesSize += FileSystemFile.getFileSizeAsLong(fsFile);
                MailPart attachment = MailPart.construct(fileToAttach);
                MailPart.assureIconLoaded(attachment);
                dlm.addElement(attachment);
            } // handle image files according to the settings of the dialog
            // copy image file without changes
            else if (aff.jRadioButtonCopyFiles.isSelected()) {
                // The attachment is the copy, so the size counted and later subtracted on removal
                // is that of the copy.
                fileToAttach = GeneralHelper.copyImageWithSameFileName(fileToAttach);
                aff.attachedFilesSize += fileToAttach.length();
                MailPart attachment = MailPart.construct(fileToAttach);
                MailPart.assureIconLoaded(attachment);
                dlm.addElement(attachment);
            } // handle image file resize...
            // scale image to max 640 x 480 pixels
            else if (aff.jRadioButtonScaleTo640x480.isSelected()) {
                // The size counted is that of the file scaleAndSaveImage returns, not the
                // original.
                fileToAttach = GeneralHelper.scaleAndSaveImage(640, 480, fileToAttach);
                aff.attachedFilesSize += fileToAttach.length();
                MailPart attachment = MailPart.construct(fileToAttach);
                MailPart.assureIconLoaded(attachment);
                dlm.addElement(attachment);
            } // scale image to max 800 x 600 pixels
            else if (aff.jRadioButtonScaleTo800x600.isSelected()) {
                fileToAttach = GeneralHelper.scaleAndSaveImage(800, 600, fileToAttach);
                aff.attachedFilesSize += fileToAttach.length();
                MailPart attachment = MailPart.construct(fileToAttach);
                MailPart.assureIconLoaded(attachment);
                dlm.addElement(attachment);
            } // scale image to max 1024 x 768 pixels
            else if (aff.jRadioButtonScaleTo1024x768.isSelected()) {
                fileToAttach = GeneralHelper.scaleAndSaveImage(1024, 768, fileToAttach);
                aff.attachedFilesSize += fileToAttach.length();
                MailPart attachment = MailPart.construct(fileToAttach);
                MailPart.assureIconLoaded(attachment);
                dlm.addElement(attachment);
            }
        }
        setAttachedFilesSizeInfo(aff);
    }

    /**
     * Attaches all files of a folder, descending into sub folders and following links.
     *
     * @param folder The folder whose files are attached.
     * @param aff The AttachFilesForm instance.
     */
    private static void attachFiles(File folder, AttachFilesForm aff) {
        File[] fileList = folder.listFiles();
        // listFiles returns null when the folder is no directory or cannot be read.
        if (fileList == null) {
            return;
        }
        for (File file : fileList) {
            try {
                final ShellFolder shellFolder = ShellFolder.getShellFolder(file);
                if (shellFolder.isLink()) {
                    final ShellFolder linkFolder = shellFolder.getLinkLocation();
                    if (linkFolder.isDirectory()) {
                        // a link to the folder itself or to a folder above it is not followed
                        if (!folder.getCanonicalFile().toPath().startsWith(linkFolder.getCanonicalFile().toPath())) {
                            attachFiles(linkFolder.getAbsoluteFile(), aff);
                        }
                        continue;
                    }
                    if (linkFolder.isFile()) {
                        attachFile(linkFolder.getAbsoluteFile(), aff);
                        continue;
                    }
                } else if (shellFolder.isDirectory()) {
                    // a symbolic link to the folder itself or to a folder above it is not followed
                    if (!folder.getCanonicalFile().toPath().startsWith(shellFolder.getCanonicalFile().toPath())) {
                        attachFiles(shellFolder.getAbsoluteFile(), aff);
                    }
                    continue;
                }
            } catch (Throwable e) {
            }
            // file is to be added as ordinary file
            attachFile(file, aff);
        }
    }

    /**
     * Attaches a single file according to the image file settings of the dialog.
     *
     * @param fileToAttach The file to attach.
     * @param aff The AttachFilesForm instance.
     */
    private static void attachFile(File fileToAttach, AttachFilesForm aff) {
        DefaultListModel dlm = (DefaultListModel) aff.jListAttachments.getModel();

        // One option of the group is always selected: Copy starts selected, and a grouped radio
        // button cannot be unselected by a click.
        if (aff.jRadioButtonAttachOriginalFiles.isSelected()) {
            aff.attachedFilesSize += fileToAttach.length();
            MailPart attachment = MailPart.construct(fileToAttach);
            MailPart.assureIconLoaded(attachment);
            dlm.addElement(attachment);
            return;
        }
        // Non-image files bypass the image options and are attached as they are.
        if (!GeneralHelper.isKnownImageFile(fileToAttach)) {
            aff.attachedFilesSize += fileToAttach.length();
            MailPart attachment = MailPart.construct(fileToAttach);
            MailPart.assureIconLoaded(attachment);
            dlm.addElement(attachment);
            return;
        } // handle image files according to the settings of the dialog
        // copy image file without changes
        if (aff.jRadioButtonCopyFiles.isSelected()) {
            fileToAttach = GeneralHelper.copyImageWithSameFileName(fileToAttach);
            aff.attachedFilesSize += fileToAttach.length();
            MailPart attachment = MailPart.construct(fileToAttach);
            MailPart.assureIconLoaded(attachment);
            dlm.addElement(attachment);
            return;
        } // handle image file resize...
        // scale image to max 640 x 480 pixels
        if (aff.jRadioButtonScaleTo640x480.isSelected()) {
            fileToAttach = GeneralHelper.scaleAndSaveImage(640, 480, fileToAttach);
            aff.attachedFilesSize += fileToAttach.length();
            MailPart attachment = MailPart.construct(fileToAttach);
            MailPart.assureIconLoaded(attachment);
            dlm.addElement(attachment);
            return;
        } // scale image to max 800 x 600 pixels
        if (aff.jRadioButtonScaleTo800x600.isSelected()) {
            fileToAttach = GeneralHelper.scaleAndSaveImage(800, 600, fileToAttach);
            aff.attachedFilesSize += fileToAttach.length();
            MailPart attachment = MailPart.construct(fileToAttach);
            MailPart.assureIconLoaded(attachment);
            dlm.addElement(attachment);
            return;
        } // scale image to max 1024 x 768 pixels
        if (aff.jRadioButtonScaleTo1024x768.isSelected()) {
            fileToAttach = GeneralHelper.scaleAndSaveImage(1024, 768, fileToAttach);
            aff.attachedFilesSize += fileToAttach.length();
            MailPart attachment = MailPart.construct(fileToAttach);
            MailPart.assureIconLoaded(attachment);
            dlm.addElement(attachment);
        }
    }
}
