package webserviceclient;

import java.io.File;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * <b>FileSystemNode</b><br>
 * A directory of the local file system as node of the file system tree (AttachFilesForm),
 * with the cached list of its entries.
 */
@SuppressWarnings("serial")
public class FileSystemNode extends DefaultMutableTreeNode
{
	/** The directory. */
	private File file;
	/** Shown name (the user object holds the name edited in the tree). */
	private String name = "";
	/** System icon of the directory. */
	private Icon icon;
	/** Entries of the directory (files and sub-directories). */
	private ArrayList<FileSystemFile> files = new ArrayList<FileSystemFile>();
	/** Model row indices of the shown image files whose preview must be loaded. */
	private ArrayList<Integer> knownImageFilesModelRowIndices = new ArrayList<Integer>();

	/**
	 * Constructs a directory node.
	 * @param file The directory.
	 * @param name The shown name (system display name).
	 * @param icon The system icon.
	 * @return The constructed FileSystemNode instance.
	 */
	public static FileSystemNode construct(File file, String name, Icon icon)
	{
		FileSystemNode node = new FileSystemNode();
		node.file = file;
		node.name = name;
		node.icon = icon;
		node.setUserObject(name);
		return node;
	}

	public static File getFile(FileSystemNode node)
	{
		return node.file;
	}

	/** Replaces the directory after a rename. */
	public static void updateFile(File newFile, FileSystemNode node)
	{
		node.file = newFile;
		node.name = newFile.getName();
		node.setUserObject(node.name);
	}

	public static Icon getIcon(FileSystemNode node)
	{
		return node.icon;
	}

	public static void addFile(FileSystemFile fileToAdd, FileSystemNode node)
	{
		synchronized (node.files)
		{
			node.files.add(fileToAdd);
		}
	}

	public static ArrayList<FileSystemFile> getFiles(FileSystemNode node)
	{
		return node.files;
	}

	/** Clears the cached entries before reloading. */
	public static void resetFiles(FileSystemNode node)
	{
		node.files = new ArrayList<FileSystemFile>();
		node.knownImageFilesModelRowIndices = new ArrayList<Integer>();
	}

	public static ArrayList<Integer> getKnownImageFilesModelRowIndices(FileSystemNode node)
	{
		return node.knownImageFilesModelRowIndices;
	}

	public static void setKnownImageFilesModelRowIndices(ArrayList<Integer> knownImageFilesModelRowIndices, FileSystemNode node)
	{
		node.knownImageFilesModelRowIndices = knownImageFilesModelRowIndices;
	}

	@Override
	public String toString()
	{
		return this.name;
	}
}
