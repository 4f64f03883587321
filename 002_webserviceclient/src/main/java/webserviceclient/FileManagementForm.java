/*
 * Shows a session's stored files in a Swing window, with a folder tree on the left and a sortable
 * file table on the right. Its actions upload, open, save, delete, mail, copy and paste files and,
 * when the session enables public files, mark files public. construct builds the frame and selects
 * the own files folder; that tree selection runs handleTreeNodeChanged, which installs a read-only
 * or an editable table model and calls conductSearch to fill the rows filtered by the search text.
 * Table selection sets currentFile from the lead row and enables the actions, while edits to the
 * public flag or description reach handleFileChanged through the model listener, which saves them
 * via GeneralHelper and rolls the cell back when saving fails. Many handlers lock the session's
 * files folder object, and uploads run on new threads.
 */
package webserviceclient;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.swing.DropMode;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * construct is the path that runs initComponents and sets the session; a form made with the
 * default constructor has null components and no session.
 */
public class FileManagementForm extends  javax.swing.JFrame
{
    /**
     * One editor instance serves column 5, the description, for all three table models; each
     * model's isCellEditable switches it between editable and read-only mode before the table
     * starts an edit.
     */
    private FileTableCellEditor fileTableCellEditor = new FileTableCellEditor();
    /**
     * Upload limit in bytes, compared with File.length() using >, so a file of exactly this length
     * is uploaded and one byte longer is rejected with an error dialog.
     */
    private final static int maximumFileSizeForUpload = 1610612735;
    /**
     * Session whose files, texts, column settings and server calls this form uses; construct sets
     * it before setLanguage and initTree read it.
     */
    private Session currentSession;
    /**
     * Mail table handed on to CreateMailForm when selected files are mailed.
     */
    private JTable jTableMails;
    /**
     * FileInfo of the table's lead selected row, or null when no row is selected;
     * handleSelectedFileChanged keeps it current, and handleFileChanged and handleSaveFile act on
     * it.
     */
    private FileInfo currentFile = null;
    /**
     * Raised while handleSetPublicStateOfSelectedFiles writes its own values into the table, so
     * the model listener's call to handleFileChanged returns at once instead of saving each row a
     * second time.
     */
    private boolean tableChanging = false;
    
    /**
     * Model for folders that are not the user's own: only column 5 reports editable, after the
     * shared editor was switched with setEditable(false), and the public column never is. No model
     * listener is registered on this model, so nothing changed in it reaches handleFileChanged.
     */
    private DefaultTableModel nonEditableTableModel = new DefaultTableModel(
        new Object [][] { },
        new String [] { "Öffentlich", "Dateiname", "Größe", "Typ", "Hochgeladen am", "Beschreibung", "Konto" }
	)
	{
		// Column classes pick the per-class renderers set in construct: Boolean for the public
		// flag, FBMSSize and FBMSDateTime for size and upload time, Object for the column that
		// holds the FileInfo itself.
		Class[] types = new Class [] { Boolean.class, String.class, FBMSSize.class, Object.class, FBMSDateTime.class, String.class, String.class };
        
		@Override
		public Class getColumnClass(int columnIndex)
		{
			return types [columnIndex];
		}
        
        // JTable consults this before it starts an edit, so the editor mode is set from the
        // installed model each time an edit begins, not once when the model is installed.
        @Override
        public boolean isCellEditable(int row, int column)
        {
            FileTableCellEditor.setEditable(false, fileTableCellEditor);
            return column == 5;
        }
	};
    
    /**
     * Own-folder model used when the session has public files enabled: the public flag in column 0
     * and the description in column 5 are editable, and edits reach handleFileChanged through the
     * listener added in construct.
     */
    private DefaultTableModel editableTableModelPublic = new DefaultTableModel(
        new Object [][] { },
        new String [] { "Öffentlich", "Dateiname", "Größe", "Typ", "Hochgeladen am", "Beschreibung", "Konto" }
	)
	{
		Class[] types = new Class [] { Boolean.class, String.class, FBMSSize.class, Object.class, FBMSDateTime.class, String.class, String.class };
        
		@Override
		public Class getColumnClass(int columnIndex)
		{
			return types [columnIndex];
		}
        
        // Switches the shared editor to editable mode as a side effect of every call, whatever
        // column is asked about.
        @Override
        public boolean isCellEditable(int row, int column)
        {
            FileTableCellEditor.setEditable(true, fileTableCellEditor);
            return column == 0 || column == 5;
        }
	};
    
    /**
     * Own-folder model used when public files are disabled: only the description is editable,
     * matching the removal of the public menu items in construct.
     */
    private DefaultTableModel editableTableModelNotPublic = new DefaultTableModel(
        new Object [][] { },
        new String [] { "Öffentlich", "Dateiname", "Größe", "Typ", "Hochgeladen am", "Beschreibung", "Konto" }
        )
	{
		Class[] types = new Class [] { Boolean.class, String.class, FBMSSize.class, Object.class, FBMSDateTime.class, String.class, String.class };
        
		@Override
		public Class getColumnClass(int columnIndex)
		{
			return types [columnIndex];
		}
        
        @Override
        public boolean isCellEditable(int row, int column)
        {
            FileTableCellEditor.setEditable(true, fileTableCellEditor);
            return column == 5;
        }
	};
    
    /**
     * Whichever of the two own-folder models construct picked; handleTreeNodeChanged installs it
     * for own folders and nonEditableTableModel for all other folders.
     */
    private DefaultTableModel editableTableModel;
    private javax.swing.JButton jButtonDelete;
    private javax.swing.JButton jButtonOpenFile;
    private javax.swing.JButton jButtonSaveFiles;
    private javax.swing.JButton jButtonUploadFiles;
    private javax.swing.JLabel jLabelSearch;
    private javax.swing.JMenuItem jMenuItemCopyToClipboard;
    private javax.swing.JMenuItem jMenuItemDeleteFiles;
    private javax.swing.JMenuItem jMenuItemOpenFiles;
    private javax.swing.JMenuItem jMenuItemPasteFromClipboard;
    private javax.swing.JMenuItem jMenuItemReloadFolder;
    private javax.swing.JMenuItem jMenuItemSaveFilesInLocalFolder;
    private javax.swing.JMenuItem jMenuItemSelectAll;
    private javax.swing.JMenuItem jMenuItemSendFilesByMail;
    private javax.swing.JMenuItem jMenuItemSetToNotPublic;
    private javax.swing.JMenuItem jMenuItemSetToPublic;
    private javax.swing.JMenuItem jMenuItemUploadFiles;
    private javax.swing.JPanel jPanelRightSide;
    private javax.swing.JPanel jPanelStatusBar;
    private javax.swing.JPanel jPanelTop;
    private javax.swing.JPopupMenu jPopupMenuFiles;
    private javax.swing.JPopupMenu jPopupMenuFolders;
    private javax.swing.JProgressBar jProgressBarDownloadInfo;
    private javax.swing.JScrollPane jScrollPaneFilesTable;
    private javax.swing.JScrollPane jScrollPaneFoldersTree;
    private javax.swing.JPopupMenu.Separator jSeparator1;
    private javax.swing.JToolBar.Separator jSeparator2;
    private javax.swing.JPopupMenu.Separator jSeparator3;
    private javax.swing.JPopupMenu.Separator jSeparator4;
    private javax.swing.JPopupMenu.Separator jSeparator5;
    private javax.swing.JPopupMenu.Separator jSeparator6;
    private javax.swing.JSplitPane jSplitPane;
    private javax.swing.JTable jTableFiles;
    private javax.swing.JTextField jTextFieldSearch;
    private javax.swing.JTextField jTextFieldStatusBar;
    private javax.swing.JToolBar jToolBarFile;
    private javax.swing.JTree jTreeFolders;
	
	/**
	 * Returns a wired but not yet visible form; the caller makes it visible. Order matters here:
	 * initComponents must run before any component is touched, currentSession must be set before
	 * setLanguage and initTree read it, and editableTableModel must be chosen before its listener
	 * is added.
	 */
	public static FileManagementForm construct(JTable jTableMails,Session currentSession)
	{
		final FileManagementForm fmf = new FileManagementForm();
		fmf.initComponents();
		// Row height follows the global font size plus 6 pixels, replacing the 18 set in
		// initComponents.
		fmf.jTableFiles.setRowHeight(GeneralHelper.currentGUIFontSize+6);
        fmf.currentSession = currentSession;
		fmf.jTableMails = jTableMails;
        
        // Without public files the own-folder table gets the model whose public column is not
        // editable, and the two public menu items and their separator leave the files popup.
        if(Session.getPublicFilesEnabled(fmf.currentSession))
        {
			fmf.editableTableModel = fmf.editableTableModelPublic;
        }
        else
        {
			fmf.editableTableModel = fmf.editableTableModelNotPublic;
            fmf.jPopupMenuFiles.remove(fmf.jMenuItemSetToPublic);
            fmf.jPopupMenuFiles.remove(fmf.jMenuItemSetToNotPublic);
            fmf.jPopupMenuFiles.remove(fmf.jSeparator3);
        }
		
		Rectangle maxWindowSize = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		fmf.setSize(maxWindowSize.width-100,maxWindowSize.height-50);
		fmf.setPreferredSize(fmf.getSize());
		// The window is 100 pixels narrower and 50 lower than the usable screen area and is
		// centred by halving with unsigned shifts: for bounds 1920 x 1040 the size is 1820 x 990,
		// x = 960 - 910 = 50 and y = 520 - 495 = 25.
		int x = ( maxWindowSize.width >>> 1 ) - ( fmf.getWidth() >>> 1 );
		int y = ( maxWindowSize.height >>> 1 ) - ( fmf.getHeight() >>> 1 );
		fmf.setLocation(x,y);
		fmf.setIconImage(GeneralHelper.fbmsSmallAppIconImage);
		setLanguage(fmf);
		fmf.jTreeFolders.setCellRenderer(new FileFolderTreeCellRenderer());
		
		// Columns are not rebuilt when handleTreeNodeChanged swaps models, so the TableColumn
		// objects, their widths and the editor attached to column 5 just below survive every
		// setModel call.
		fmf.jTableFiles.setAutoCreateColumnsFromModel(false);
        fmf.jTableFiles.getColumnModel().getColumn(5).setCellEditor(fmf.fileTableCellEditor);
		// Ten pixels of horizontal space between cells and none vertically.
		fmf.jTableFiles.setIntercellSpacing(new Dimension(10,0));
		
		// Every column class the models report maps to a FileTableCellRenderer, each class with
		// its own instance.
		fmf.jTableFiles.setDefaultRenderer(Boolean.class, new FileTableCellRenderer());
		fmf.jTableFiles.setDefaultRenderer(Object.class, new FileTableCellRenderer());
        fmf.jTableFiles.setDefaultRenderer(FBMSDateTime.class, new FileTableCellRenderer());
		fmf.jTableFiles.setDefaultRenderer(FBMSSize.class, new FileTableCellRenderer());
		fmf.jTableFiles.setDefaultRenderer(String.class, new FileTableCellRenderer());
		
		// Selection changes refresh currentFile and the action states once a change is final;
		// events flagged as adjusting, sent while a selection is still being dragged, are skipped.
		fmf.jTableFiles.getSelectionModel().addListSelectionListener(new ListSelectionListener()
			{
				@Override
				public void valueChanged(ListSelectionEvent e)
				{
					if(e.getValueIsAdjusting())
					{
						return;
					}
					handleSelectedFileChanged(fmf);
				}
			});
		
		// Registered only on the chosen own-folder model. It passes on only updates with at least
		// one selected row and a valid lead index, handing the lead row and the edited column to
		// handleFileChanged while holding the files lock.
		fmf.editableTableModel.addTableModelListener(new TableModelListener()
			{
				@Override
				public void tableChanged(TableModelEvent e)
				{
					synchronized(Session.getFiles(fmf.currentSession))
					{
						// Type 0 is TableModelEvent.UPDATE; the inserts and deletes fired while
						// the rows are rebuilt stop here.
						if(e.getType() != 0)
						{
							return;
						}
						
						if(fmf.jTableFiles.getSelectedRowCount() == 0)
						{
							return;
						}
						
						// The edited row is taken to be the lead selected row, the same row
						// currentFile was read from.
						int leadSelectionIndex = fmf.jTableFiles.getSelectionModel().getLeadSelectionIndex();
						
						if(leadSelectionIndex < 0)
						{
							return;
						}
						
						// Column reordering is disabled, so the view index equals the model index;
						// an update covering all columns carries -1, which converts to -1 and
						// matches neither branch of handleFileChanged.
						handleFileChanged(leadSelectionIndex, fmf.jTableFiles.convertColumnIndexToView(e.getColumn()), fmf);
					}
				}
			});
		
		// Header clicks store the sorter's primary key, its column and whether it is ascending, in
		// the session; releases store every column's current width, which catches the end of a
		// resize drag.
		fmf.jTableFiles.getTableHeader().addMouseListener(new java.awt.event.MouseAdapter()
			{
				@Override
				public void mouseClicked(java.awt.event.MouseEvent e)
				{
					// The row sorter exists because autoCreateRowSorter is on; an unsorted table
					// has no keys and nothing is stored.
					List<? extends RowSorter.SortKey> sortKeys = fmf.jTableFiles.getRowSorter().getSortKeys();
					
					if(sortKeys.isEmpty())
					{
						return;
					}
					
					RowSorter.SortKey sortKey = sortKeys.get(0);
					Session.setSortedColumnFilesTable(sortKey.getColumn(), sortKey.getSortOrder() == SortOrder.ASCENDING, fmf.currentSession);
				}
				
				@Override
				public void mouseReleased(MouseEvent e)
				{
					// All widths are written on each release, whether or not a column was resized.
					for(int i=0;i<fmf.jTableFiles.getColumnCount();i++)
					{
						Session.setColumnWidthFilesTable(i, fmf.jTableFiles.getColumnModel().getColumn(i).getWidth(), fmf.currentSession);
					}
				}
			});
		
		// Table and tree each get their own handler instance; the tree accepts drops onto a node
		// (DropMode.ON) rather than between nodes.
		fmf.jTableFiles.setTransferHandler(FileTransferHandler.construct(fmf));
		fmf.jTreeFolders.setDropMode(DropMode.ON);
		fmf.jTreeFolders.setTransferHandler(FileTransferHandler.construct(fmf));
		
		// initTree selects the own folder, which fires the tree selection listener and fills the
		// table; it runs after the models, renderers and listeners above exist so that the first
		// fill uses them.
		initTree(fmf);
		// the divider location of the session (none saved: the 200 of initComponents)
		if(Session.getJSplitPaneFileManagementFormDividerLocation(fmf.currentSession) >= 0)
		{
			fmf.jSplitPane.setDividerLocation(Session.getJSplitPaneFileManagementFormDividerLocation(fmf.currentSession));
		}
		fmf.jTextFieldSearch.requestFocusInWindow();
		// Registers the form with the session; dispose removes it again.
		Session.addFileManagementForm(fmf, fmf.currentSession);
		
		return fmf;
	}
	
	/**
	* disposes this frame
	* removes this frame from the session
	*/
	@Override
	public void dispose()
	{
		Session.removeFileManagementForm(this, currentSession);
		super.dispose();
	}
	
	/**
	* reloads the current folder if the input folder is the current folder
	* @param FileFolder fileFolder the folder to be checked if it is the current folder
	* @param FileManagementForm fmf the current form
	*/
	public static void reloadFolder(FileFolder fileFolder, FileManagementForm fmf)
	{
		// Identity check against the selected tree node: only a form showing that very folder
		// object refreshes, and the refresh reruns the local search without fetching from the
		// server.
		if(fileFolder == fmf.jTreeFolders.getLastSelectedPathComponent())
		{
			conductSearch(fmf);
		}
	}
	
	/**
	 * Saves an edit of the public flag (column 0) or the description (column 5) of currentFile.
	 * The cell value is compared with the FileInfo, written into it and sent with
	 * GeneralHelper.setFile; if that returns false the old value goes back into both the FileInfo
	 * and the cell. Writing the old value fires another update that re-enters here, finds the cell
	 * equal to the restored FileInfo value and returns.
	 */
	private static void handleFileChanged(int rowIndex, int columnIndex, FileManagementForm fmf)
	{
        if(fmf.tableChanging)
        {
			return;
        }
		
		if(columnIndex == 0)
		{
			boolean newValue = (Boolean) GeneralHelper.convertToModelAndGetValueAt(rowIndex, columnIndex, fmf.jTableFiles);
			
			// Equal values mean nothing new was entered, as after the rollback below, so no server
			// call is made.
			if(newValue == FileInfo.getIsPublic(fmf.currentFile))
			{
				return;
			}
			
			boolean oldValue = FileInfo.getIsPublic(fmf.currentFile);
			FileInfo.setIsPublic(newValue, fmf.currentFile);
			
			if(!GeneralHelper.setFile(fmf.currentFile, fmf.currentSession))
			{
				FileInfo.setIsPublic(oldValue, fmf.currentFile);
				GeneralHelper.convertToModelAndSetValueAt(oldValue, rowIndex, columnIndex, fmf.jTableFiles);
			}
		}
		else if(columnIndex == 5)
		{
			// The cell value is compared as text; an edit that leaves the text unchanged returns
			// at the equality check without a server call.
			String newValue = GeneralHelper.convertToModelAndGetValueAt(rowIndex, columnIndex, fmf.jTableFiles).toString();
			
			if(FileInfo.getDescription(fmf.currentFile).equals(newValue))
			{
				return;
			}
			
			String oldValue = FileInfo.getDescription(fmf.currentFile);
			FileInfo.setDescription(newValue, fmf.currentFile);
			
			if(!GeneralHelper.setFile(fmf.currentFile, fmf.currentSession))
			{
				FileInfo.setDescription(oldValue, fmf.currentFile);
				GeneralHelper.convertToModelAndSetValueAt(oldValue, rowIndex, columnIndex, fmf.jTableFiles);
			}
		}
	}
	
	/**
	 * Replaces the designer's sample tree with a root holding the session's own files folder and,
	 * when public files are enabled, an all-public folder labelled with text 484 formatted with
	 * the session's domain.
	 */
	private static void initTree(FileManagementForm fmf)
	{
		DefaultTreeModel dTreeModel = (DefaultTreeModel) fmf.jTreeFolders.getModel();
		DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode("FB-MailService");
		dTreeModel.setRoot(rootNode);
		fmf.jTreeFolders.setRootVisible(true);
		// All rows get the painted height of the root row.
		fmf.jTreeFolders.setRowHeight(fmf.jTreeFolders.getPathBounds(new TreePath(rootNode.getPath())).height);
		
		FileFolder files = Session.getFiles(fmf.currentSession);
		rootNode.add(files);
        
        if(Session.getPublicFilesEnabled(fmf.currentSession))
        {
			FileFolder allPublicFolder = FileFolder.constructAllPublicFolder(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(fmf.currentSession), 484, new Object[]{Session.getDomain(fmf.currentSession)}));
			rootNode.add(allPublicFolder);
        }
		
		// The root sits at level 0 and is visible, so this expands row 0, showing its folder
		// children.
		fmf.jTreeFolders.expandRow(rootNode.getLevel());
		
		// Setting the lead path and then the selection path fires the tree selection listener,
		// whose handler loads the own folder into the table.
		TreePath selectionPath = new TreePath(files.getPath());
		fmf.jTreeFolders.setLeadSelectionPath(selectionPath);
		fmf.jTreeFolders.setSelectionPath(selectionPath);
		fmf.jTreeFolders.setEditable(false);
	}
	
	/**
	 * Replaces the designer's default texts with texts from the session's id-to-text mapping; a
	 * button and a menu item that start the same action share one id, as upload does with 472.
	 */
	private static void setLanguage(FileManagementForm fmf)
	{
		HashMap<Integer, String> idTextMapping = Session.getIDTextMapping(fmf.currentSession);
		// The title is the looked-up text followed by a fixed suffix.
		fmf.setTitle(GeneralHelper.getTextInLanguage(idTextMapping, 473, null)+" - WebServiceClient - FB Software");
		fmf.jMenuItemReloadFolder.setText(GeneralHelper.getTextInLanguage(idTextMapping, 365, null));
		fmf.jMenuItemUploadFiles.setText(GeneralHelper.getTextInLanguage(idTextMapping, 472, null));
		fmf.jButtonUploadFiles.setText(GeneralHelper.getTextInLanguage(idTextMapping, 472, null));
		fmf.jButtonDelete.setText(GeneralHelper.getTextInLanguage(idTextMapping, 220, null));
		fmf.jButtonOpenFile.setText(GeneralHelper.getTextInLanguage(idTextMapping, 474, null));
		fmf.jMenuItemOpenFiles.setText(GeneralHelper.getTextInLanguage(idTextMapping, 474, null));
		fmf.jButtonSaveFiles.setText(GeneralHelper.getTextInLanguage(idTextMapping, 496, null));
		fmf.jMenuItemSaveFilesInLocalFolder.setText(GeneralHelper.getTextInLanguage(idTextMapping, 496, null));
		fmf.jMenuItemCopyToClipboard.setText(GeneralHelper.getTextInLanguage(idTextMapping, 495, null));
		fmf.jMenuItemPasteFromClipboard.setText(GeneralHelper.getTextInLanguage(idTextMapping, 523, null));
		fmf.jMenuItemSetToPublic.setText(GeneralHelper.getTextInLanguage(idTextMapping, 433, null));
		fmf.jMenuItemSetToNotPublic.setText(GeneralHelper.getTextInLanguage(idTextMapping, 434, null));
		fmf.jMenuItemSelectAll.setText(GeneralHelper.getTextInLanguage(idTextMapping, 337, null));
		fmf.jMenuItemDeleteFiles.setText(GeneralHelper.getTextInLanguage(idTextMapping, 481, null));
		fmf.jMenuItemSendFilesByMail.setText(GeneralHelper.getTextInLanguage(idTextMapping, 482, null));
		fmf.jLabelSearch.setText(GeneralHelper.getTextInLanguage(idTextMapping, 246, null));
		
		setLanguageTableHeader(idTextMapping,fmf);
	}
	
	/**
	 * Header texts go onto the TableColumn objects, which stay in place across model swaps, and
	 * the session's stored widths, ascending flag and sorted column are then passed to
	 * GeneralHelper. handleTreeNodeChanged calls this after every setModel because each new model
	 * gets a new row sorter.
	 */
	private static void setLanguageTableHeader(HashMap<Integer, String> idTextMapping, FileManagementForm fmf)
	{
		fmf.jTableFiles.getColumnModel().getColumn(0).setHeaderValue(GeneralHelper.getTextInLanguage(idTextMapping, 420, null));
		fmf.jTableFiles.getColumnModel().getColumn(1).setHeaderValue(GeneralHelper.getTextInLanguage(idTextMapping, 476, null));
		fmf.jTableFiles.getColumnModel().getColumn(2).setHeaderValue(GeneralHelper.getTextInLanguage(idTextMapping, 477, null));
		fmf.jTableFiles.getColumnModel().getColumn(3).setHeaderValue(GeneralHelper.getTextInLanguage(idTextMapping, 478, null));
		fmf.jTableFiles.getColumnModel().getColumn(4).setHeaderValue(GeneralHelper.getTextInLanguage(idTextMapping, 479, null));
		fmf.jTableFiles.getColumnModel().getColumn(5).setHeaderValue(GeneralHelper.getTextInLanguage(idTextMapping, 425, null));
		fmf.jTableFiles.getColumnModel().getColumn(6).setHeaderValue(GeneralHelper.getTextInLanguage(idTextMapping, 494, null));
		
		GeneralHelper.setColumnWidthsAndSortedColumn(Session.getColumnWidthsFilesTable(fmf.currentSession), Session.getAscendingOrderFilesTable(fmf.currentSession), Session.getSortedColumnFilesTable(fmf.currentSession), fmf.jTableFiles);
		// Repaints the header so the new texts show at once.
		fmf.jTableFiles.getTableHeader().repaint();
	}
	
	/**
	 * Builds the components, menus and layout; construct later replaces the sample tree, the table
	 * model, the row height, the title and the texts set here.
	 */
	private void initComponents()
	{
    jPopupMenuFolders = new javax.swing.JPopupMenu();
        jMenuItemReloadFolder = new javax.swing.JMenuItem();
        jMenuItemUploadFiles = new javax.swing.JMenuItem();
        jPopupMenuFiles = new javax.swing.JPopupMenu();
        jMenuItemOpenFiles = new javax.swing.JMenuItem();
        jMenuItemSaveFilesInLocalFolder = new javax.swing.JMenuItem();
        jSeparator4 = new javax.swing.JPopupMenu.Separator();
        jMenuItemCopyToClipboard = new javax.swing.JMenuItem();
        jMenuItemPasteFromClipboard = new javax.swing.JMenuItem();
        jSeparator5 = new javax.swing.JPopupMenu.Separator();
        jMenuItemDeleteFiles = new javax.swing.JMenuItem();
        jSeparator6 = new javax.swing.JPopupMenu.Separator();
        jMenuItemSendFilesByMail = new javax.swing.JMenuItem();
        jSeparator1 = new javax.swing.JPopupMenu.Separator();
        jMenuItemSetToPublic = new javax.swing.JMenuItem();
        jMenuItemSetToNotPublic = new javax.swing.JMenuItem();
        jSeparator3 = new javax.swing.JPopupMenu.Separator();
        jMenuItemSelectAll = new javax.swing.JMenuItem();
        jToolBarFile = new javax.swing.JToolBar();
        jButtonUploadFiles = new javax.swing.JButton();
        jSeparator2 = new javax.swing.JToolBar.Separator();
        jButtonOpenFile = new javax.swing.JButton();
        jButtonSaveFiles = new javax.swing.JButton();
        jButtonDelete = new javax.swing.JButton();
        jSplitPane = new javax.swing.JSplitPane();
        jScrollPaneFoldersTree = new javax.swing.JScrollPane();
        jTreeFolders = new javax.swing.JTree();
        jPanelRightSide = new javax.swing.JPanel();
        jPanelTop = new javax.swing.JPanel();
        jLabelSearch = new javax.swing.JLabel();
        jTextFieldSearch = new javax.swing.JTextField();
        jScrollPaneFilesTable = new javax.swing.JScrollPane();
        jTableFiles = new javax.swing.JTable();
        jPanelStatusBar = new javax.swing.JPanel();
        jTextFieldStatusBar = new javax.swing.JTextField();
        jProgressBarDownloadInfo = new javax.swing.JProgressBar();

        jMenuItemReloadFolder.setText("Ordner neu laden");
        jMenuItemReloadFolder.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemReloadFolderActionPerformed(evt);
            }
        });
        jPopupMenuFolders.add(jMenuItemReloadFolder);

        jMenuItemUploadFiles.setText("Dateien hochladen");
        jMenuItemUploadFiles.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemUploadFilesActionPerformed(evt);
            }
        });
        jPopupMenuFolders.add(jMenuItemUploadFiles);

        jMenuItemOpenFiles.setText("Markierte Dateien öffnen");
        jMenuItemOpenFiles.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemOpenFilesActionPerformed(evt);
            }
        });
        jPopupMenuFiles.add(jMenuItemOpenFiles);

        jMenuItemSaveFilesInLocalFolder.setText("Markierte Dateien speichern");
        jMenuItemSaveFilesInLocalFolder.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemSaveFilesInLocalFolderActionPerformed(evt);
            }
        });
        jPopupMenuFiles.add(jMenuItemSaveFilesInLocalFolder);
        jPopupMenuFiles.add(jSeparator4);

        // Popup items carry the accelerators Ctrl+C, Ctrl+V, Delete and Ctrl+A; the table's key
        // listener also handles Enter, Delete, Ctrl+C, Ctrl+V and Ctrl+F directly.
        jMenuItemCopyToClipboard.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_C, java.awt.event.InputEvent.CTRL_MASK));
        jMenuItemCopyToClipboard.setText("Markierte Dateien in Zwischenablage kopieren");
        jMenuItemCopyToClipboard.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemCopyToClipboardActionPerformed(evt);
            }
        });
        jPopupMenuFiles.add(jMenuItemCopyToClipboard);

        jMenuItemPasteFromClipboard.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_V, java.awt.event.InputEvent.CTRL_MASK));
        jMenuItemPasteFromClipboard.setText("Dateien aus Zwischenablage einfügen");
        jMenuItemPasteFromClipboard.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemPasteFromClipboardActionPerformed(evt);
            }
        });
        jPopupMenuFiles.add(jMenuItemPasteFromClipboard);
        jPopupMenuFiles.add(jSeparator5);

        jMenuItemDeleteFiles.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_DELETE, 0));
        jMenuItemDeleteFiles.setText("Markierte Kontakte löschen");
        jMenuItemDeleteFiles.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemDeleteFilesActionPerformed(evt);
            }
        });
        jPopupMenuFiles.add(jMenuItemDeleteFiles);
        jPopupMenuFiles.add(jSeparator6);

        jMenuItemSendFilesByMail.setText("Mail an markierte Kontakte senden");
        jMenuItemSendFilesByMail.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemSendFilesByMailActionPerformed(evt);
            }
        });
        jPopupMenuFiles.add(jMenuItemSendFilesByMail);
        jPopupMenuFiles.add(jSeparator1);

        jMenuItemSetToPublic.setText("Auf \"öffentlich\" setzen");
        jMenuItemSetToPublic.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemSetToPublicActionPerformed(evt);
            }
        });
        jPopupMenuFiles.add(jMenuItemSetToPublic);

        jMenuItemSetToNotPublic.setText("Auf \"nicht öffentlich\" setzen");
        jMenuItemSetToNotPublic.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemSetToNotPublicActionPerformed(evt);
            }
        });
        jPopupMenuFiles.add(jMenuItemSetToNotPublic);
        jPopupMenuFiles.add(jSeparator3);

        jMenuItemSelectAll.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_A, java.awt.event.InputEvent.CTRL_MASK));
        jMenuItemSelectAll.setText("Alles auswählen");
        jMenuItemSelectAll.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemSelectAllActionPerformed(evt);
            }
        });
        jPopupMenuFiles.add(jMenuItemSelectAll);

        // Closing disposes the frame, which runs the overridden dispose and unregisters the form
        // from the session.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Adressbuch - WebServiceClient - FB Software");

        jToolBarFile.setFloatable(false);
        jToolBarFile.setRollover(true);
        jToolBarFile.setPreferredSize(new java.awt.Dimension(346, 57));

        jButtonUploadFiles.setIcon(new javax.swing.ImageIcon(getClass().getResource("/webserviceclient/resources/fbmsUploadFile.png"))); // NOI18N
        jButtonUploadFiles.setText("Dateien hochladen");
        // The four toolbar buttons start disabled; handleTreeNodeChanged and
        // handleSelectedFileChanged enable them once a folder or file is selected.
        jButtonUploadFiles.setEnabled(false);
        jButtonUploadFiles.setFocusable(false);
        jButtonUploadFiles.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jButtonUploadFiles.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jButtonUploadFiles.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonUploadFilesActionPerformed(evt);
            }
        });
        jToolBarFile.add(jButtonUploadFiles);
        jToolBarFile.add(jSeparator2);

        jButtonOpenFile.setIcon(new javax.swing.ImageIcon(getClass().getResource("/webserviceclient/resources/fbmsOpenFile.png"))); // NOI18N
        jButtonOpenFile.setText("Dateien öffnen");
        jButtonOpenFile.setEnabled(false);
        jButtonOpenFile.setFocusable(false);
        jButtonOpenFile.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jButtonOpenFile.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jButtonOpenFile.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonOpenFileActionPerformed(evt);
            }
        });
        jToolBarFile.add(jButtonOpenFile);

        jButtonSaveFiles.setIcon(new javax.swing.ImageIcon(getClass().getResource("/webserviceclient/resources/fbmsSave.png"))); // NOI18N
        jButtonSaveFiles.setText("Datei speichern unter...");
        jButtonSaveFiles.setEnabled(false);
        jButtonSaveFiles.setFocusable(false);
        jButtonSaveFiles.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jButtonSaveFiles.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jButtonSaveFiles.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonSaveFilesActionPerformed(evt);
            }
        });
        jToolBarFile.add(jButtonSaveFiles);

        jButtonDelete.setIcon(new javax.swing.ImageIcon(getClass().getResource("/webserviceclient/resources/fbmsDeleteFiles.png"))); // NOI18N
        jButtonDelete.setText("Löschen");
        jButtonDelete.setEnabled(false);
        jButtonDelete.setFocusable(false);
        jButtonDelete.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jButtonDelete.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jButtonDelete.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonDeleteActionPerformed(evt);
            }
        });
        jToolBarFile.add(jButtonDelete);

        getContentPane().add(jToolBarFile, java.awt.BorderLayout.PAGE_START);

        // The property listener is added after this call, so this starting value is never written
        // to the session.
        jSplitPane.setDividerLocation(200);
        jSplitPane.setOneTouchExpandable(true);
        jSplitPane.addPropertyChangeListener(new java.beans.PropertyChangeListener() {
            public void propertyChange(java.beans.PropertyChangeEvent evt) {
                jSplitPanePropertyChange(evt);
            }
        });

        // Zero minimum sizes let the divider collapse either side completely.
        jScrollPaneFoldersTree.setMinimumSize(new java.awt.Dimension(0, 0));

        // Sample nodes only; initTree replaces the root.
        javax.swing.tree.DefaultMutableTreeNode treeNode1 = new javax.swing.tree.DefaultMutableTreeNode("Dateien");
        javax.swing.tree.DefaultMutableTreeNode treeNode2 = new javax.swing.tree.DefaultMutableTreeNode("privat");
        javax.swing.tree.DefaultMutableTreeNode treeNode3 = new javax.swing.tree.DefaultMutableTreeNode("Gruppe A");
        treeNode2.add(treeNode3);
        treeNode1.add(treeNode2);
        treeNode2 = new javax.swing.tree.DefaultMutableTreeNode("öffentlich");
        treeNode3 = new javax.swing.tree.DefaultMutableTreeNode("Gruppe B");
        treeNode2.add(treeNode3);
        treeNode1.add(treeNode2);
        jTreeFolders.setModel(new javax.swing.tree.DefaultTreeModel(treeNode1));
        // Right-click on the tree shows the reload and upload menu.
        jTreeFolders.setComponentPopupMenu(jPopupMenuFolders);
        jTreeFolders.addTreeSelectionListener(new javax.swing.event.TreeSelectionListener() {
            public void valueChanged(javax.swing.event.TreeSelectionEvent evt) {
                jTreeFoldersValueChanged(evt);
            }
        });
        jTreeFolders.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                jTreeFoldersKeyPressed(evt);
            }
        });
        jScrollPaneFoldersTree.setViewportView(jTreeFolders);

        jSplitPane.setLeftComponent(jScrollPaneFoldersTree);

        jPanelRightSide.setMinimumSize(new java.awt.Dimension(0, 0));
        jPanelRightSide.setLayout(new java.awt.BorderLayout());

        jLabelSearch.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabelSearch.setText("Suche:");

        // Focus and key-release listeners rerun the search; every key release, arrow keys
        // included, starts a full new pass over the folder.
        jTextFieldSearch.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusGained(java.awt.event.FocusEvent evt) {
                jTextFieldSearchFocusGained(evt);
            }
        });
        jTextFieldSearch.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                jTextFieldSearchKeyReleased(evt);
            }
        });

        javax.swing.GroupLayout jPanelTopLayout = new javax.swing.GroupLayout(jPanelTop);
        jPanelTop.setLayout(jPanelTopLayout);
        jPanelTopLayout.setHorizontalGroup(
            jPanelTopLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelTopLayout.createSequentialGroup()
                .addComponent(jLabelSearch)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jTextFieldSearch, javax.swing.GroupLayout.DEFAULT_SIZE, 477, Short.MAX_VALUE))
        );
        jPanelTopLayout.setVerticalGroup(
            jPanelTopLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jTextFieldSearch, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
            .addComponent(jLabelSearch, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );

        jPanelRightSide.add(jPanelTop, java.awt.BorderLayout.PAGE_START);

        // Because of this flag every setModel call, including those in handleTreeNodeChanged,
        // creates a new row sorter.
        jTableFiles.setAutoCreateRowSorter(true);
        // Placeholder model with the same seven columns; it is replaced as soon as a folder is
        // selected, after which its canEdit array is no longer consulted.
        jTableFiles.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {

            },
            new String [] {
                "Öffentlich", "Dateiname", "Größe", "Typ", "Hochgeladen am", "Beschreibung", "Konto"
            }
        ) {
            Class[] types = new Class [] {
                java.lang.Boolean.class, java.lang.String.class, java.lang.Object.class, java.lang.String.class, java.lang.Object.class, java.lang.String.class, java.lang.String.class
            };
            boolean[] canEdit = new boolean [] {
                true, false, false, false, false, true, false
            };

            public Class getColumnClass(int columnIndex) {
                return types [columnIndex];
            }

            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit [columnIndex];
            }
        });
        // With auto-resize off, stored column widths are kept as given and the table scrolls
        // horizontally.
        jTableFiles.setAutoResizeMode(javax.swing.JTable.AUTO_RESIZE_OFF);
        jTableFiles.setComponentPopupMenu(jPopupMenuFiles);
        // Dragging rows starts a transfer through the FileTransferHandler set in construct.
        jTableFiles.setDragEnabled(true);
        jTableFiles.setRowHeight(18);
        jTableFiles.setSelectionMode(javax.swing.ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        jTableFiles.setShowHorizontalLines(false);
        jTableFiles.setShowVerticalLines(false);
        // Columns cannot be reordered, which keeps view and model column indexes equal for the
        // handlers that compare them with fixed numbers.
        jTableFiles.getTableHeader().setReorderingAllowed(false);
        jTableFiles.setUpdateSelectionOnSort(false);
        jTableFiles.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                jTableFilesMouseClicked(evt);
            }
            public void mousePressed(java.awt.event.MouseEvent evt) {
                jTableFilesMousePressed(evt);
            }
        });
        jTableFiles.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                jTableFilesKeyPressed(evt);
            }
        });
        jScrollPaneFilesTable.setViewportView(jTableFiles);

        jPanelRightSide.add(jScrollPaneFilesTable, java.awt.BorderLayout.CENTER);

        jSplitPane.setRightComponent(jPanelRightSide);

        getContentPane().add(jSplitPane, java.awt.BorderLayout.CENTER);

        jPanelStatusBar.setMinimumSize(new java.awt.Dimension(4, 20));
        jPanelStatusBar.setPreferredSize(new java.awt.Dimension(720, 20));
        jPanelStatusBar.setLayout(new javax.swing.BoxLayout(jPanelStatusBar, javax.swing.BoxLayout.LINE_AXIS));

        jTextFieldStatusBar.setEditable(false);
        jTextFieldStatusBar.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.LOWERED));
        jPanelStatusBar.add(jTextFieldStatusBar);

        jProgressBarDownloadInfo.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.LOWERED));
        jProgressBarDownloadInfo.setMaximumSize(new java.awt.Dimension(32767, 32767));
        jPanelStatusBar.add(jProgressBarDownloadInfo);

        getContentPane().add(jPanelStatusBar, java.awt.BorderLayout.PAGE_END);

        // pack sizes the frame from preferred sizes; construct then sets the real size and
        // position.
        pack();
    }
	
	/**
	 * Asks for files in a multi-select chooser and uploads them on a new thread; nothing happens
	 * when no folder or the root is selected. The selected node is only checked, not passed on:
	 * addFilesThread adds each file through the session.
	 */
	private static void handleUploadFiles(FileManagementForm fmf)
	{
		synchronized(Session.getFiles(fmf.currentSession))
		{
						DefaultMutableTreeNode  treeNode = (DefaultMutableTreeNode) fmf.jTreeFolders.getLastSelectedPathComponent();
			
			if(treeNode == null || treeNode.isRoot())
			{
				return;
			}
			
			final JFileChooser   fc = new JFileChooser();
			fc.setCurrentDirectory(GeneralHelper.currentDirectory);
			fc.setMultiSelectionEnabled(true);
			int result = fc.showOpenDialog(fmf);
			
			// Only CANCEL_OPTION stops here; the chooser's directory is remembered in
			// GeneralHelper.currentDirectory for the next chooser.
			if(result == JFileChooser.CANCEL_OPTION)
			{
				return;
			}
			
			GeneralHelper.currentDirectory = fc.getCurrentDirectory();
			
			// The new thread takes the files lock inside addFilesThread, so UI handlers that lock
			// it wait until the whole batch is done.
			new Thread(new Runnable()
				{
					public void run()
					{
						addFilesThread(fc.getSelectedFiles(), fmf);
					}
				}).start();
		}
	}
	
	/**
	 * Depth-first walk that appends every non-directory entry below folder to filesToUpload;
	 * directories themselves are never added. For a/x.txt and a/b/y.txt both files are added, in
	 * the order listFiles returns them.
	 */
	private static void addFiles(File folder, ArrayList<File> filesToUpload)
	{
		File[] fileList = folder.listFiles();
		// listFiles returns null for unreadable folders
		if (fileList == null)
		{
			return;
		}
		for (File file : fileList)
		{
			if (file.isDirectory())
			{
				addFiles(file, filesToUpload);
			}
			else
			{
				filesToUpload.add(file);
			}
		}
	}
	
	/**
	 * Expands any directories in the list into the files beneath them, keeps plain files as given,
	 * and uploads the flattened list on a new thread. The directory walk itself runs on the
	 * calling thread.
	 */
	public static void uploadFiles(List<File> filesAndFoldersToUpload, FileManagementForm fmf)
	{
		ArrayList<File> filesToUpload = new ArrayList<File>();
		
		for(File file : filesAndFoldersToUpload)
		{
			if(file.isDirectory())
			{
				addFiles(file, filesToUpload);
			}
			else
			{
				filesToUpload.add(file);
			}
		}
		
		new Thread(new Runnable()
			{
				public void run()
				{
					addFilesThread(filesToUpload, fmf);
				}
			}).start();
	}
	
	/**
	 * Uploads one file on the calling thread. A file over the size limit only gets an error
	 * dialog; otherwise it is copied through GeneralHelper.copyFile, wrapped in a FileInfo for the
	 * session's account and added. The table is rebuilt only when the own files folder is still
	 * the selected tree node.
	 */
	public static void addFileThread(File fileToUpload, FileManagementForm fmf)
	{
		GeneralHelper.setProgressBarIndeterminate(fmf.jProgressBarDownloadInfo);
		FileFolder files = Session.getFiles(fmf.currentSession);
		
		if(fileToUpload.length() > maximumFileSizeForUpload)
		{
			JOptionPane.showMessageDialog(fmf, GeneralHelper.getFormatedText(GeneralHelper.getTextInLanguage(null, 480, new Object[] { GeneralHelper.getSizeText(maximumFileSizeForUpload, FBMSStringBuilder.construct())})), GeneralHelper.getTextInLanguage(null, 487, null), JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		FileInfo file = FileInfo.construct(Session.getAccountName(fmf.currentSession),GeneralHelper.copyFile(fileToUpload, fmf.currentSession));
		GeneralHelper.addFile(file, fmf.currentSession);
		
		DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) fmf.jTreeFolders.getLastSelectedPathComponent();
		if(treeNode == files)
		{
			handleTreeNodeChanged(treeNode, fmf);
		}
		
		GeneralHelper.setProgressBarDeterminate(fmf.jProgressBarDownloadInfo);
	}
	
	/**
	 * Runs the same steps as addFileThread over a list: oversized files get a dialog and are
	 * skipped, the rest are uploaded one by one, and the table is rebuilt once after the whole
	 * list. This overload takes no files lock.
	 */
	private static void addFilesThread(final ArrayList<File> filesToUpload, final FileManagementForm fmf)
	{
		GeneralHelper.setProgressBarIndeterminate(fmf.jProgressBarDownloadInfo);
		FileFolder files = Session.getFiles(fmf.currentSession);
		
		for(File fileToUpload : filesToUpload)
		{
			// With the limit L, a file of L bytes is uploaded and one of L + 1 bytes is skipped.
			if(fileToUpload.length() > maximumFileSizeForUpload)
			{
				JOptionPane.showMessageDialog(fmf, GeneralHelper.getFormatedText(GeneralHelper.getTextInLanguage(null, 480, new Object[] { GeneralHelper.getSizeText(maximumFileSizeForUpload, FBMSStringBuilder.construct())})), GeneralHelper.getTextInLanguage(null, 487, null), JOptionPane.ERROR_MESSAGE);
				continue;
			}
			
			FileInfo file = FileInfo.construct(Session.getAccountName(fmf.currentSession),GeneralHelper.copyFile(fileToUpload, fmf.currentSession));
			GeneralHelper.addFile(file, fmf.currentSession);
		}
		
		// Identity test: the rows are rebuilt only when the own files folder is selected; any
		// other selected folder keeps its rows.
		DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) fmf.jTreeFolders.getLastSelectedPathComponent();
		if(treeNode == files)
		{
			handleTreeNodeChanged(treeNode, fmf);
		}
		
		GeneralHelper.setProgressBarDeterminate(fmf.jProgressBarDownloadInfo);
	}
	
	/**
	 * Overload used by the file chooser; the whole batch, error dialogs included, runs while
	 * holding the session files lock.
	 */
	private static void addFilesThread(final File[] filesToUpload, final FileManagementForm fmf)
	{
		synchronized(Session.getFiles(fmf.currentSession))
		{
			GeneralHelper.setProgressBarIndeterminate(fmf.jProgressBarDownloadInfo);
			FileFolder files = Session.getFiles(fmf.currentSession);
			
			for(File fileToUpload : filesToUpload)
			{
				if(fileToUpload.length() > maximumFileSizeForUpload)
				{
					JOptionPane.showMessageDialog(fmf, GeneralHelper.getFormatedText(GeneralHelper.getTextInLanguage(null, 480, new Object[] { GeneralHelper.getSizeText(maximumFileSizeForUpload, FBMSStringBuilder.construct())})), GeneralHelper.getTextInLanguage(null, 487, null), JOptionPane.ERROR_MESSAGE);
					continue;
				}
				
				FileInfo file = FileInfo.construct(Session.getAccountName(fmf.currentSession),GeneralHelper.copyFile(fileToUpload, fmf.currentSession));
				GeneralHelper.addFile(file, fmf.currentSession);
			}
			
			DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) fmf.jTreeFolders.getLastSelectedPathComponent();
			if(treeNode == files)
			{
				handleTreeNodeChanged(treeNode, fmf);
			}
			
			GeneralHelper.setProgressBarDeterminate(fmf.jProgressBarDownloadInfo);
		}
	}
	
	private void jButtonUploadFilesActionPerformed(ActionEvent evt)
	{
	  handleUploadFiles(this);
	}
	
	/**
	 * Rebuilds the rows of the selected folder from FileFolder.getAllFiles, keeping only files
	 * that match every keyword of the search text, then updates the status bar. An empty search
	 * shows all files through fillFilesList; with the root or nothing selected, buttons, status
	 * bar and rows are reset instead.
	 */
	private static void conductSearch(FileManagementForm fmf)
	{
		synchronized(Session.getFiles(fmf.currentSession))
		{
			DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) fmf.jTreeFolders.getLastSelectedPathComponent();
			
			if (treeNode == null || treeNode.isRoot())
			{
				resetButtonsAndMenusAndStatusBarText(fmf);
				return;
			}
			
			FileFolder folder = (FileFolder) treeNode;
			
			synchronized(folder)
			{
				HashMap<String, FileInfo> files = FileFolder.getAllFiles(folder);
				// Trimmed but not yet lowercased; lowercasing happens after the emptiness check.
				String searchStringToLower = fmf.jTextFieldSearch.getText().trim();
				
				if(searchStringToLower.isEmpty())
				{
					synchronized(folder)
					{
						fillFilesList(files.values(), fmf);
					}
					return;
				}
				
				searchStringToLower = searchStringToLower.toLowerCase();
				// Length of the document text, compared during the loop: if it changes while the
				// pass runs, the method returns early, and the rows added so far stay without an
				// insert event.
				int searchStringLength = fmf.jTextFieldSearch.getDocument().getLength();
				
				// A file is shown only if FileInfo.fileMatchesSearchString holds for each keyword
				// getSearchingKeywords returns; if that is invoice and pdf, a file matching only
				// invoice is dropped.
				ArrayList<String> searchStringsToLower = GeneralHelper.getSearchingKeywords(searchStringToLower);
				boolean contains = false;
				
				final DefaultTableModel dtm = (DefaultTableModel)  fmf.jTableFiles.getModel();
				Vector row;
				// Clearing the selection first makes the selection listener reset currentFile
				// before the rows disappear.
				fmf.jTableFiles.clearSelection();
				try
				{
					dtm.setRowCount(0);
				}
				 catch(Throwable t)
				{
					// errors while clearing the rows are ignored
				}
				
				// Rows go straight into the model's data vector, and one fireTableRowsInserted
				// covers them all instead of an event per row.
				Vector dataVector = dtm.getDataVector();
				long numberOfBytes = 0;
				
				for(FileInfo file : files.values())
				{
					if(searchStringLength != fmf.jTextFieldSearch.getDocument().getLength())
					{
						return;
					}
					
					for(String sStringToLower : searchStringsToLower)
					{
						if(searchStringLength != fmf.jTextFieldSearch.getDocument().getLength())
						{
							return;
						}
						
						contains = FileInfo.fileMatchesSearchString(sStringToLower, file);
						
						// The first keyword that does not match ends the check for this file, with
						// contains false.
						if(!contains)
						{
							break;
						}
					}
					
					if(contains)
					{
						row = new Vector();
						row.add(FileInfo.getIsPublic(file));
						row.add(FileInfo.getFileName(file));
						row.add(FileInfo.getFileSize(file));
						// Column 3 holds the FileInfo object itself, whose column class is Object,
						// not a value derived from it.
						row.add(file);
						row.add(FileInfo.getUploadDateTime(file));
						row.add(FileInfo.getDescription(file));
						row.add(FileInfo.getAccountName(file));
						
						dataVector.add(row);
						// Sizes of the shown files are summed in bytes for the status bar; matches
						// of 1,000 and 500 bytes give 1,500.
						numberOfBytes += FBMSSize.getFileSizeInByte(FileInfo.getFileSize(file));
					}
				}
				
				final int numberOfRows = dataVector.size();
				
				if(numberOfRows > 0)
				{
					// One event for rows 0 to n-1; with no match none is fired, as setRowCount(0)
					// already announced the empty table.
					dtm.fireTableRowsInserted(0, numberOfRows-1);
				}
				
				updateStatusBarText(numberOfRows, numberOfBytes, fmf);
			}
		}
	}
	
	private void jTextFieldSearchKeyReleased(KeyEvent evt)
	{
		conductSearch(this);
	}
	
	/**
	 * Tells the tree that the folder's children changed, so it redraws that subtree after a
	 * reload.
	 */
	private static void nodeStructureChanged(DefaultMutableTreeNode treeNode, FileManagementForm fmf)
	{
		((DefaultTreeModel) fmf.jTreeFolders.getModel()).nodeStructureChanged(treeNode);
	}
	
	/**
	 * Deletes the selected rows' files after a yes/no confirmation, and only in the user's own
	 * folder. Sizes are summed before the server call; if GeneralHelper.deleteFiles succeeds, the
	 * files leave the local folder, used storage drops by that sum and the main window's quota
	 * text is refreshed. The rows are rebuilt either way.
	 */
	private static void handleDeleteFiles(FileManagementForm fmf)
	{
		synchronized(Session.getFiles(fmf.currentSession))
		{
						final int[] selectedRows = fmf.jTableFiles.getSelectedRows();
			
			if(selectedRows.length == 0)
			{
				return;
			}
			
			DefaultMutableTreeNode treeNode  = (DefaultMutableTreeNode) fmf.jTreeFolders.getLastSelectedPathComponent();
			
			if(treeNode == null || treeNode.isRoot())
			{
				return;
			}
			
			FileFolder folder = (FileFolder) treeNode;
			
			if(!FileFolder.getIsOwnFolder(folder))
			{
				return;
			}
			
			if(JOptionPane.showConfirmDialog(fmf, GeneralHelper.getFormatedText(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(fmf.currentSession), 320, null)), GeneralHelper.getTextInLanguage(Session.getIDTextMapping(fmf.currentSession), 321, null), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION)
			{
				return;
			}
			
			
			final ArrayList<FileInfo> selectedFiles = new ArrayList<FileInfo>();
			long totalDeletedFilesSize = 0;
			FileInfo file;
			
			for(int index : selectedRows)
			{
				file = GeneralHelper.getFile(index, fmf.jTableFiles);
				totalDeletedFilesSize += FBMSSize.getFileSizeInByte(FileInfo.getFileSize(file));
				selectedFiles.add(file);
			}
			
			if(GeneralHelper.deleteFiles(selectedFiles, fmf.currentSession))
			{
				FileFolder.removeFiles(selectedFiles, folder);
				Session.decreaseUsedStorageInByte(totalDeletedFilesSize, fmf.currentSession);
				WebServiceClientForm.updateStorageQuotaText(fmf.currentSession, WebServiceClientForm.webServiceClientForm);
			}
			
			conductSearch(fmf);
						ListSelectionModel selectionModel = fmf.jTableFiles.getSelectionModel();
			// Whatever lead index the selection model reports after the rebuild becomes a
			// single-row selection, and handleSelectedFileChanged then updates currentFile and the
			// action states.
			final int selectedRowIndex = selectionModel.getLeadSelectionIndex();
			selectionModel.setSelectionInterval(selectedRowIndex, selectedRowIndex);
			selectionModel.setLeadSelectionIndex(selectedRowIndex);
			handleSelectedFileChanged(fmf);
		}
	}
	
	private void jButtonDeleteActionPerformed(ActionEvent evt)
	{
		handleDeleteFiles(this);
	}
	
	private void jMenuItemUploadFilesActionPerformed(ActionEvent evt)
	{
		handleUploadFiles(this);
	}
	
	/**
	 * Sends the new flag for all selected rows in one GeneralHelper call. Only if that returns
	 * true are the FileInfo objects and the column 0 cells updated, with tableChanging raised so
	 * the update events don't cause per-row saves through handleFileChanged; on false, table and
	 * files stay as they were.
	 */
	private static void handleSetPublicStateOfSelectedFiles(boolean setToPublic, FileManagementForm fmf)
	{
		synchronized(Session.getFiles(fmf.currentSession))
		{
			final int[] selectedRows = fmf.jTableFiles.getSelectedRows();
			
			if(GeneralHelper.setPublicStateOfFiles(setToPublic, selectedRows, fmf.jTableFiles, fmf.currentSession))
			{
				FileInfo file;
				fmf.tableChanging = true;
				
				for(int i = 0;i<selectedRows.length;i++)
				{
					final int rowIndex = selectedRows[i];
					file = GeneralHelper.getFile(rowIndex, fmf.jTableFiles);
					FileInfo.setIsPublic(setToPublic, file);
					GeneralHelper.convertToModelAndSetValueAt(setToPublic, rowIndex, 0, fmf.jTableFiles);
				}
				
				fmf.tableChanging = false;
			}
		}
	}
	
	private void jMenuItemDeleteFilesActionPerformed(ActionEvent evt)
	{
		handleDeleteFiles(this);
	}
	
	/**
	 * Builds a mail part for each selected file that is already local or downloads successfully,
	 * skipping the rest, then opens a new mail window with the session's last used template even
	 * when no part was collected. Downloads run on the calling thread under the files lock.
	 */
	private static void handleSendFilesByMail(FileManagementForm fmf)
	{
		synchronized(Session.getFiles(fmf.currentSession))
		{
			final int[] selectedRows = fmf.jTableFiles.getSelectedRows();
						FileInfo file;
			final ArrayList<MailPart> selectedEntriesMailParts = new ArrayList<MailPart>();
			
			for(int rowIndex : selectedRows)
			{
				file = GeneralHelper.getFile(rowIndex, fmf.jTableFiles);
				
				if(FileInfo.getLocalFile(file) != null || GeneralHelper.downloadFile(file, fmf.jProgressBarDownloadInfo, fmf.currentSession))
				{
					selectedEntriesMailParts.add(MailPart.construct(file));
				}
			}
			
			CreateMailForm.construct(selectedEntriesMailParts, Session.getLastUsedTemplateNewMail(fmf.currentSession), fmf.jTableMails, fmf.currentSession).setVisible(true);
		}
	}
	
	private void jMenuItemSendFilesByMailActionPerformed(ActionEvent evt)
	{
		handleSendFilesByMail(this);
	}
	
	/**
	 * Writes text 488 with the folder name, the count, a count-dependent text and the formatted
	 * byte total; the root, no selection or a node that is not a FileFolder clears the bar. Text
	 * 485 is used for exactly one file and 486 for every other count, zero included: 3 files
	 * totalling 1,500 bytes use 486 and getSizeText(1500).
	 */
	private static void updateStatusBarText(int numberOfFiles, long numberOfBytes, FileManagementForm fmf)
	{
				        DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) fmf.jTreeFolders.getLastSelectedPathComponent();
		
		if(treeNode == null || treeNode.isRoot())
		{
			fmf.jTextFieldStatusBar.setText("");
			return;
		}
		
		if(!(treeNode instanceof FileFolder))
		{
			fmf.jTextFieldStatusBar.setText("");
			return;
		}
		
		FileFolder folder = (FileFolder) treeNode;
		
		int id;
		
		if(numberOfFiles == 1)
		{
			id = 485;
		}
		else
		{
			id = 486;
		}
		
		fmf.jTextFieldStatusBar.setText(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(fmf.currentSession), 488, new Object[]{folder.toString(), numberOfFiles, GeneralHelper.getTextInLanguage(Session.getIDTextMapping(fmf.currentSession), id, null), GeneralHelper.getSizeText(numberOfBytes, FBMSStringBuilder.construct())}));
	}
	
	/**
	 * Recomputes currentFile from the lead row and sets the action states. Open, save and mail
	 * need a current file; delete and the public items also need the user's own folder; paste
	 * needs an own folder and a file list on the system clipboard, whatever the table selection.
	 */
	private static void handleSelectedFileChanged(FileManagementForm fmf)
	{
		synchronized(Session.getFiles(fmf.currentSession))
		{
			if(fmf.jTableFiles.getSelectedRowCount() == 0)
			{
				fmf.currentFile = null;
			}
			else
			{
								int leadSelectionIndex = fmf.jTableFiles.getSelectionModel().getLeadSelectionIndex();
				
				// A selection can exist without a lead index, reported as -1.
				if(leadSelectionIndex < 0)
				{
					fmf.currentFile = null;
				}
				else
				{
					fmf.currentFile = GeneralHelper.getFile(leadSelectionIndex, fmf.jTableFiles);
				}
			}
			
			boolean enable = fmf.currentFile != null;
			fmf.jButtonOpenFile.setEnabled(enable);
			fmf.jButtonSaveFiles.setEnabled(enable);
			fmf.jMenuItemOpenFiles.setEnabled(enable);
			fmf.jMenuItemSendFilesByMail.setEnabled(enable);
			fmf.jMenuItemSaveFilesInLocalFolder.setEnabled(enable);
			
			DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) fmf.jTreeFolders.getLastSelectedPathComponent();
						// False for the root and for any node that is not a FileFolder.
						boolean isOwnFolder = treeNode instanceof FileFolder && FileFolder.getIsOwnFolder((FileFolder) treeNode);
			
			enable = enable && isOwnFolder;
			
			try
			{
				// If the clipboard query throws, the paste item keeps whatever state it had
				// before.
				fmf.jMenuItemPasteFromClipboard.setEnabled(isOwnFolder && Toolkit.getDefaultToolkit().getSystemClipboard().isDataFlavorAvailable(DataFlavor.javaFileListFlavor));
			}
			 catch(Throwable t)
			{
				// the system clipboard may be unavailable
			}
			
			fmf.jMenuItemDeleteFiles.setEnabled(enable);
			fmf.jMenuItemSetToPublic.setEnabled(enable);
			fmf.jMenuItemSetToNotPublic.setEnabled(enable);
			fmf.jButtonDelete.setEnabled(enable);
		}
	}
	
	/**
	 * On a press with any mouse button over a row, the lead index moves to that row and
	 * currentFile follows, so a right-click that opens the popup treats the pressed row's file as
	 * current. Presses outside any row do nothing.
	 */
	private void jTableFilesMousePressed(java.awt.event.MouseEvent evt)
	{
		synchronized(Session.getFiles(currentSession))
		{
						final int rowIndex = jTableFiles.rowAtPoint(evt.getPoint());
			
			if(rowIndex < 0)
			{
				return;
			}
			
			jTableFiles.getSelectionModel().setLeadSelectionIndex(rowIndex);
			handleSelectedFileChanged(this);
		}
	}
	
	/**
	 * Disables folder and file actions and empties the status bar and rows; handleTreeNodeChanged
	 * calls it first on each folder change, and conductSearch calls it when nothing usable is
	 * selected.
	 */
	private static void resetButtonsAndMenusAndStatusBarText(FileManagementForm fmf)
	{
		fmf.jMenuItemReloadFolder.setEnabled(false);
		fmf.jMenuItemUploadFiles.setEnabled(false);
		fmf.jButtonDelete.setEnabled(false);
		fmf.jButtonUploadFiles.setEnabled(false);
		fmf.jButtonOpenFile.setEnabled(false);
		fmf.jButtonSaveFiles.setEnabled(false);
		fmf.jMenuItemOpenFiles.setEnabled(false);
		fmf.jMenuItemSaveFilesInLocalFolder.setEnabled(false);
		fmf.jTextFieldStatusBar.setText("");
		clearFilesList(fmf);
	}
	
	/**
	 * Shows a tree node in the table. A FileFolder that is not the user's own is fetched from the
	 * server once, with the public-files call for the all-public folder, and shown in the
	 * read-only model; an own folder gets the editable model and enables upload. Either way the
	 * reload item is enabled and conductSearch fills the rows; other nodes keep the emptied table
	 * from the reset.
	 */
	public static void handleTreeNodeChanged(javax.swing.tree.DefaultMutableTreeNode treeNode, FileManagementForm fmf)
	{
		synchronized(Session.getFiles(fmf.currentSession))
		{
			resetButtonsAndMenusAndStatusBarText(fmf);
			
			if(treeNode == null || treeNode.isRoot())
			{
				return;
			}
			
			if(treeNode instanceof FileFolder)
			{
				FileFolder folder = (FileFolder) treeNode;
				
				if(!FileFolder.getIsOwnFolder(folder))
					{
					// getFolderLoaded decides whether a server fetch is needed here;
					// handleReloadFolder fetches regardless.
					if(!FileFolder.getFolderLoaded(folder))
					{
                        if(FileFolder.getIsAllPublicFolder(folder))
                        {
                            GeneralHelper.getPublicFiles(folder, fmf.currentSession);
                        }
                        else
                        {
                            GeneralHelper.getFiles(folder, fmf.currentSession);
                        }
					}
					// setModel creates a new row sorter, so header texts, widths and sort column
					// are applied again right after.
					fmf.jTableFiles.setModel(fmf.nonEditableTableModel);
					setLanguageTableHeader(Session.getIDTextMapping(fmf.currentSession), fmf);
				}
				else
				{
					fmf.jTableFiles.setModel(fmf.editableTableModel);
					setLanguageTableHeader(Session.getIDTextMapping(fmf.currentSession), fmf);
					
					fmf.jMenuItemUploadFiles.setEnabled(true);
					fmf.jButtonUploadFiles.setEnabled(true);
				}
				
				fmf.jMenuItemReloadFolder.setEnabled(true);
				conductSearch(fmf);
			}
		}
	}
	
	/**
	 * A null new lead path means the selection was cleared; the table then keeps its rows.
	 */
	private void jTreeFoldersValueChanged(javax.swing.event.TreeSelectionEvent evt)
	{
		synchronized(Session.getFiles(currentSession))
		{
			javax.swing.tree.TreePath newLeadSelectionPath = evt.getNewLeadSelectionPath();
			
			if(newLeadSelectionPath == null)
			{
				return;
			}
			
						DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) newLeadSelectionPath.getLastPathComponent();
			handleTreeNodeChanged(treeNode, this);
		}
	}
	
	private void jMenuItemSelectAllActionPerformed(ActionEvent evt)
	{
		jTableFiles.selectAll();
	}
	
	private void jMenuItemSetToNotPublicActionPerformed(ActionEvent evt)
	{
		handleSetPublicStateOfSelectedFiles(false, this);
	}
	
	private void jMenuItemSetToPublicActionPerformed(ActionEvent evt)
	{
		handleSetPublicStateOfSelectedFiles(true, this);
	}
	
	/**
	 * Fetches the folder's files from the server without checking whether it was loaded, tells the
	 * tree the subtree changed, and redisplays the folder through handleTreeNodeChanged.
	 */
	public static void handleReloadFolder(FileFolder folderToReload, FileManagementForm fmf)
	{
		synchronized(Session.getFiles(fmf.currentSession))
		{
            if(FileFolder.getIsAllPublicFolder(folderToReload))
            {
                GeneralHelper.getPublicFiles(folderToReload, fmf.currentSession);
            }
            else
            {
				GeneralHelper.getFiles(folderToReload, fmf.currentSession);
            }
			nodeStructureChanged(folderToReload, fmf);
			handleTreeNodeChanged(folderToReload, fmf);
		}
	}
	
	private void jMenuItemReloadFolderActionPerformed(ActionEvent evt)
	{
		synchronized(Session.getFiles(currentSession))
		{
			// The reload item is enabled only after handleTreeNodeChanged saw a FileFolder, so the
			// cast matches the node shown.
			DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) jTreeFolders.getLastSelectedPathComponent();
			handleReloadFolder((FileFolder)treeNode, this);
		}
	}
	
	/**
	 * Opens every selected file: one without a local copy is downloaded first and skipped if that
	 * fails, and for each ready file the form is stored on the FileInfo before
	 * GeneralHelper.openFile runs.
	 */
	private static void handleOpenFiles(FileManagementForm fmf)
	{
		synchronized(Session.getFiles(fmf.currentSession))
		{
			final int[] selectedRows = fmf.jTableFiles.getSelectedRows();
			FileInfo file;
			for(int rowIndex : selectedRows)
			{
				file = GeneralHelper.getFile(rowIndex, fmf.jTableFiles);
				
				if(FileInfo.getLocalFile(file) != null || GeneralHelper.downloadFile(file, fmf.jProgressBarDownloadInfo, fmf.currentSession))
				{
					FileInfo.setFileManagementForm(file, fmf);
					GeneralHelper.openFile(file, fmf.currentSession);
				}
			}
		}
	}
	
	private void jButtonOpenFileActionPerformed(ActionEvent evt)
	{
		handleOpenFiles(this);
	}
	
	/**
	 * With exactly one selected row, handleSaveFile runs a save-as for currentFile; otherwise the
	 * user picks a folder and each file is written there under its own name, numbered when the
	 * name is taken.
	 */
	private static void handleSaveFiles(FileManagementForm fmf)
	{
		synchronized(Session.getFiles(fmf.currentSession))
		{
			final int[] selectedRows = fmf.jTableFiles.getSelectedRows();
			
			if(selectedRows.length == 1)
			{
				handleSaveFile(fmf);
				return;
			}
			
						// Directory-only chooser; the selected folder becomes the starting folder
						// for later choosers.
						final JFileChooser fc = new JFileChooser();
			fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			fc.setCurrentDirectory(GeneralHelper.currentDirectory);
			int result = fc.showOpenDialog(fmf);
			
			if(result == JFileChooser.CANCEL_OPTION)
			{
				return;
			}
			
			GeneralHelper.currentDirectory = fc.getSelectedFile();
			final String path = fc.getSelectedFile().getAbsolutePath();
						FBMSStringBuilder sb = FBMSStringBuilder.construct(path);
			
			// A separator is appended only when the path lacks one, so pathLen marks where file
			// names start and each name is appended after cutting the builder back to that length.
			if(!path.endsWith(GeneralHelper.pathSeparator))
			{
				sb.append(GeneralHelper.pathSeparator);
			}
			
			final int pathLen = sb.length();
			FileInfo file;
			
			for(int rowIndex : selectedRows)
			{
				file = GeneralHelper.getFile(rowIndex, fmf.jTableFiles);
				sb.setLength(pathLen);
				sb.append(FileInfo.getFileName(file));
				File fileToSaveTo = new File(sb.toString());
				// Numbering starts at 2 and rises until a free name is found: if report.pdf and
				// report (2).pdf exist, the file is saved as report (3).pdf.
				int counter = 2;
				
				while(fileToSaveTo.exists())
				{
					sb.setLength(pathLen);
					sb.append(GeneralHelper.getFileNameWithoutSuffix(FileInfo.getFileName(file))).append(" (").append(counter).append(")").append(GeneralHelper.getFileNameSuffixWithDot(FileInfo.getFileName(file)));
					fileToSaveTo = new File(sb.toString());
					counter++;
				}
				
				// Canonical check that the target lies directly in the chosen folder; a file name
				// containing .. or a separator resolves elsewhere, and that file is skipped.
				if(!isDirectChildOf(fileToSaveTo, fc.getSelectedFile()))
				{
					continue;
				}
				
				// The copy runs only once a local copy exists or the download succeeded.
				if(FileInfo.getLocalFile(file) != null || GeneralHelper.downloadFile(file, fmf.jProgressBarDownloadInfo, fmf.currentSession))
				{
					GeneralHelper.copyFile(FileInfo.getLocalFile(file), fileToSaveTo);
				}
			}
		}
	}
	
	/**
	 * Compares canonical paths, so .. segments and symbolic links are resolved before the parent
	 * is compared; a file with no parent gives false, as does any IOException.
	 */
	private static boolean isDirectChildOf(File file, File folder)
	{
		try
		{
			File parent = file.getCanonicalFile().getParentFile();
			return parent != null && parent.equals(folder.getCanonicalFile());
		}
		catch(IOException e)
		{
			return false;
		}
	}
	
	/**
	 * Single-file save: makes sure currentFile has a local copy, downloading it if needed, then
	 * hands it to GeneralHelper.saveFileAs.
	 */
	private static void handleSaveFile(FileManagementForm fmf)
	{
		if(FileInfo.getLocalFile(fmf.currentFile) != null || GeneralHelper.downloadFile(fmf.currentFile, fmf.jProgressBarDownloadInfo, fmf.currentSession))
		{
			GeneralHelper.saveFileAs(fmf.currentFile, fmf);
		}
	}
	
	private void jButtonSaveFilesActionPerformed(ActionEvent evt)
	{
        handleSaveFiles(this);
	}
	
	/**
	 * A double-click opens the selected files only when it lands in the file name column, view
	 * column 1.
	 */
	private void jTableFilesMouseClicked(java.awt.event.MouseEvent evt)
	{
		if(evt.getClickCount() > 1 && jTableFiles.columnAtPoint(evt.getPoint()) == 1)
		{
			handleOpenFiles(this);
		}
	}
	
	private void jMenuItemOpenFilesActionPerformed(ActionEvent evt)
	{
      handleOpenFiles(this);
	}
	
	private void jMenuItemSaveFilesInLocalFolderActionPerformed(ActionEvent evt)
	{
		handleSaveFiles(this);
	}
	
	/**
	 * Uploads files from the system clipboard when an own folder is selected: the
	 * javaFileListFlavor list goes to uploadFiles, which expands folders and uploads on a new
	 * thread. A missing flavor, a busy clipboard or a failed read ends without a message.
	 */
	public static void handlePasteFromClipboard(FileManagementForm fmf)
	{
		javax.swing.tree.DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) fmf.jTreeFolders.getLastSelectedPathComponent();
		
		if(treeNode == null || treeNode.isRoot() || !FileFolder.getIsOwnFolder((FileFolder) treeNode))
		{
			return;
		}
		
		try
		{
			Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			
			if(!clipboard.isDataFlavorAvailable(DataFlavor.javaFileListFlavor))
			{
				return;
			}
			
			uploadFiles((List) clipboard.getData(DataFlavor.javaFileListFlavor), fmf);
		}
		 catch(Throwable t)
		{
			// the system clipboard may be unavailable
		}
	}
	
	/**
	 * Puts the selected files on the system clipboard as a javaFileListFlavor list of local File
	 * objects, downloading missing copies first; files whose download fails are left out. The
	 * owner passed is null, so no lost-ownership callback is made.
	 */
	private static void handleCopyToClipboard(FileManagementForm fmf)
	{
		synchronized(Session.getFiles(fmf.currentSession))
		{
			final int[] selectedRows = fmf.jTableFiles.getSelectedRows();
			final ArrayList<File> fileList = new ArrayList<File>(selectedRows.length);
			FileInfo file;
			
			for(int rowIndex : selectedRows)
			{
				file = GeneralHelper.getFile(rowIndex, fmf.jTableFiles);
				
				if(FileInfo.getLocalFile(file) != null || GeneralHelper.downloadFile(file, fmf.jProgressBarDownloadInfo, fmf.currentSession))
				{
					fileList.add(FileInfo.getLocalFile(file));
				}
			}
			
			try
			{
				Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new Transferable()
					{
						public DataFlavor[] getTransferDataFlavors()
						{
							return new DataFlavor[] {DataFlavor.javaFileListFlavor};
						}
						
						public boolean isDataFlavorSupported(DataFlavor flavor)
						{
							return flavor.equals(DataFlavor.javaFileListFlavor);
						}
						
						// Hands out the same list each time it is asked.
						public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException
						{
							return fileList;
						}
					}, null);
			}
			 catch(Throwable t)
			{
				// the system clipboard may be unavailable
			}
		}
	}
	
	private void jMenuItemCopyToClipboardActionPerformed(ActionEvent evt)
	{
		handleCopyToClipboard(this);
	}
	
	/**
	 * Handled keys are consumed so the table's own bindings for them, such as Enter moving to the
	 * next row or Ctrl+C copying through the transfer handler, do not also run.
	 */
	private void jTableFilesKeyPressed(KeyEvent evt)
	{
		if(evt.getKeyCode() == KeyEvent.VK_ENTER)
		{
			evt.consume();
			handleOpenFiles(this);
		}
		else if(evt.getKeyCode() == KeyEvent.VK_DELETE)
		{
			evt.consume();
			handleDeleteFiles(this);
		}
		else if(evt.isControlDown() && evt.getKeyCode() == KeyEvent.VK_C)
		{
			evt.consume();
			handleCopyToClipboard(this);
		}
		else if(evt.isControlDown() && evt.getKeyCode() == KeyEvent.VK_V)
		{
			evt.consume();
			handlePasteFromClipboard(this);
		}
		else if(evt.isControlDown() && evt.getKeyCode() == KeyEvent.VK_F)
		{
			evt.consume();
			jTextFieldSearch.requestFocusInWindow();
		}
	}
	
	private void jMenuItemPasteFromClipboardActionPerformed(ActionEvent evt)
	{
		handlePasteFromClipboard(this);
	}
	
	/**
	 * Returning to a non-empty search field reruns the search, which picks up files added since
	 * the last pass.
	 */
	private void jTextFieldSearchFocusGained(FocusEvent evt)
	{
		if(!jTextFieldSearch.getText().trim().isEmpty())
		{
			conductSearch(this);
		}
	}
	
	/**
	 * Ctrl+F in the tree moves focus to the search field, as it does in the table.
	 */
	private void jTreeFoldersKeyPressed(KeyEvent evt)
	{
		if(evt.isControlDown() && evt.getKeyCode() == KeyEvent.VK_F)
		{
			jTextFieldSearch.requestFocusInWindow();
		}
	}
	
	/**
	 * Every divider move is stored in the session, including the one construct makes when it
	 * applies the saved value.
	 */
	private void jSplitPanePropertyChange(PropertyChangeEvent evt)
	{
		if(evt.getPropertyName().equals("dividerLocation"))
		{
			Session.setJSplitPaneFileManagementFormDividerLocation(jSplitPane.getDividerLocation(), currentSession);
		}
	}
	
	/**
	* clears the list with the current files of the filesTable
	* @param FileManagementForm fmf the current FileManagementForm
	* also sets currentFile to null because no files are selected anymore
	*/
	private static void clearFilesList(FileManagementForm fmf)
	{
		// Clearing the selection before removing rows fires the selection listener, which sets
		// currentFile to null and disables the file actions.
		final DefaultTableModel dtm = (DefaultTableModel) fmf.jTableFiles.getModel();
		fmf.jTableFiles.clearSelection();
		try
		{
			dtm.setRowCount(0);
		}
		 catch(Throwable t)
		{
			// errors while clearing the rows are ignored
		}
	}
	
	/**
	* fills the list with all the files of the currentFilesList
	* @param FileManagementForm fmf the current FileManagementForm
	*/
	private static void fillFilesList(Collection<FileInfo> currentFilesList, FileManagementForm fmf)
	{
		// Uses the same row layout as conductSearch's match loop; a null list leaves the table
		// empty and the status bar untouched.
		final DefaultTableModel dtm = (DefaultTableModel) fmf.jTableFiles.getModel();
		fmf.jTableFiles.clearSelection();
		try
		{
			dtm.setRowCount(0);
		}
		 catch(Throwable t)
		{
			// errors while clearing the rows are ignored
		}
		
		if(currentFilesList == null)
		{
			return;
		}
		
		Vector row;
		Vector dataVector = dtm.getDataVector();
		long numberOfBytes = 0;
		
		for(FileInfo file : currentFilesList)
		{
			row = new Vector();
			row.add(FileInfo.getIsPublic(file));
			row.add(FileInfo.getFileName(file));
			row.add(FileInfo.getFileSize(file));
			row.add(file);
			row.add(FileInfo.getUploadDateTime(file));
			row.add(FileInfo.getDescription(file));
			row.add(FileInfo.getAccountName(file));
			
			dataVector.add(row);
			numberOfBytes += FBMSSize.getFileSizeInByte(FileInfo.getFileSize(file));
		}
		
		final int numberOfRows = dataVector.size();
		
		if(numberOfRows > 0)
		{
			dtm.fireTableRowsInserted(0, numberOfRows-1);
		}
		
		// The count comes from the model after the insert event.
		updateStatusBarText(dtm.getRowCount(), numberOfBytes, fmf);
	}
	
	/**
	* copies all the selected files of the sourceJTable to the FileFolder folderToCopyTo
	* @param FileFolder folderToCopyFrom the folder where the files are located
	* @param FileFolder folderToCopyTo the destination folder
	* @param JTable sourceJTable the JTable with the files to be copied
	* @param FileManagementForm fmf the current FileManagementForm
	*/
	public static void copyFiles(FileFolder folderToCopyFrom, FileFolder folderToCopyTo, JTable sourceJTable, FileManagementForm fmf)
	{
				// Groups the selected files' GUIDs by account name and sends one
				// GeneralHelper.copyFiles request per account over a shared socket, opening a new
				// one whenever the previous call left it closed, and closes it at the end. Rows
				// from accounts a, a, b give {a: [g1, g2], b: [g3]} and two requests, in HashMap
				// iteration order.
				int[] selectedRows = sourceJTable.getSelectedRows();
		FileInfo file;
				HashMap<String, ArrayList<String>> guidsToCopy = new HashMap<String, ArrayList<String>>();
				ArrayList<String> guids;
		
		for(int rowIndex : selectedRows)
		{
			file = GeneralHelper.getFile(rowIndex, sourceJTable);
			guids = guidsToCopy.get(FileInfo.getAccountName(file));
			
			if(guids == null)
			{
				guids = new ArrayList<String>();
				guidsToCopy.put(FileInfo.getAccountName(file), guids);
			}
			
			guids.add(FileInfo.getGuid(file));
		}
		
				Socket socket = null;
		
		for(HashMap.Entry<String, ArrayList<String>> entry : guidsToCopy.entrySet())
		{
			if(socket == null || socket.isClosed())
			{
				socket = GeneralHelper.getSocket(fmf.currentSession);
			}
			
			GeneralHelper.copyFiles(socket, entry.getValue(), entry.getKey(), fmf.currentSession);
		}
		
		if(socket != null)
		{
			GeneralHelper.closeSocket(socket);
		}
	}
}
