/*
 * Swing tree node for one folder of shared files: a single account's folder, the user's own
 * folder, or the folder gathering all public files. Each folder keeps its files keyed by GUID,
 * plus a running byte total that the add and remove methods update under the folder's own monitor.
 * One static GUID-to-local-file map is shared by every folder. addFile takes the folder lock, then
 * the map lock, and uses the map to restore or record where a file is stored locally.
 */
package webserviceclient;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.tree.DefaultMutableTreeNode;

//文件夹，包含所有public文件夹，以及每个用户名下面自己的文件夹（若有权限）
@SuppressWarnings("serial")
public class FileFolder extends DefaultMutableTreeNode {

	/**
	 * Only ever set to true; init does not clear it.
	 */
	private boolean folderLoaded = false;
	private boolean isAllPublicFolder;
	private String label="";
	private boolean isOwnFolder;
	private HashMap<String,FileInfo> files = new HashMap<String,FileInfo>();
	/**
	 * Sum of the file sizes, in bytes, as converted by FBMSSize, over the files added and removed.
	 */
	private long totalNumberOfBytes = 0;
	//guid 到本地文件的映射，所有文件夹共用
	private static HashMap<String, File> guidLocalFileMapping = new HashMap<String, File>();
	
	public static FileFolder construct(String accountName)
	{
		FileFolder folder = new FileFolder();
		folder.isAllPublicFolder = false;
		folder.isOwnFolder = false;
		folder.label = accountName;
		return folder;
	}
	
	/**
	 * Label stays empty until setLabel is called, and toString still shows it inside the
	 * own-folder text.
	 */
	public static FileFolder constructOwnFolder()
	{
		FileFolder folder = new FileFolder();
		folder.isAllPublicFolder = false;
		folder.isOwnFolder = true;
		return folder;
	}
	
	public static FileFolder constructAllPublicFolder(String label)
	{
		FileFolder folder = new FileFolder();
		folder.isAllPublicFolder = true;
		folder.isOwnFolder = false;
		folder.label = label;
		return folder;
	}
	
	public static void setLabel(String accountName,FileFolder folder)
	{
		folder.label = accountName;
	}
	
	public static void init(FileFolder folder)
	{
		synchronized (folder)
		{
			// Replaces the map rather than clearing it, so a map obtained earlier from getAllFiles
			// keeps its old contents.
			folder.files = new HashMap<String,FileInfo>();
			folder.totalNumberOfBytes = 0;
		}
	}
	
	public static boolean getIsAllPublicFolder(FileFolder folder)
	{
		return folder.isAllPublicFolder;
	}
	
	public static boolean getFolderLoaded(FileFolder folder)
	{
		return folder.folderLoaded;
	}
	
	public static void setFolderLoaded(FileFolder folder)
	{
		folder.folderLoaded = true;
	}
	
	public static HashMap<String,FileInfo> getAllFiles(FileFolder folder)
	{
		// Returns the live map without locking; callers iterating it can race with concurrent adds
		// and removes.
		return folder.files;
	}
	
	public static boolean contains(String guid,FileFolder folder)
	{
		//此地同步就是因为，可能有文件从中删除或者加入，导致并发异常
		synchronized (folder)
		{
			return folder.files.containsKey(guid);
		}
	}
	
	public static boolean contains(FileInfo file,FileFolder folder)
	{
		synchronized (folder)
		{
			return folder.files.containsKey(FileInfo.getGuid(file));
		}
	}
	
	public static FileInfo getFile(String guid,FileFolder folder)
	{
		synchronized (folder)
		{
			return folder.files.get(guid);
		}
	}
	
	public static void addFile(FileInfo fileToAdd,FileFolder folder)
	{
		synchronized (folder)
		{
			folder.files.put(FileInfo.getGuid(fileToAdd), fileToAdd);
			// Adding a GUID that is already present replaces the entry but adds its size to the
			// total again.
			folder.totalNumberOfBytes += FBMSSize.getFileSizeInByte(FileInfo.getFileSize(fileToAdd));
			synchronized (FileFolder.guidLocalFileMapping)
			{
				File localFile = FileInfo.getLocalFile(fileToAdd);
				// A file that arrives without a local path gets the one last recorded for its
				// GUID; one with a path records it for later folders.
				if (localFile == null)
				{
					FileInfo.setLocalFile(FileFolder.guidLocalFileMapping.get(FileInfo.getGuid(fileToAdd)), fileToAdd);
				}
				else
				{
					FileFolder.guidLocalFileMapping.put(FileInfo.getGuid(fileToAdd), localFile);
				}
			}
		}
	}
	
	public static void setFile(FileInfo fileToSet,FileFolder folder)
	{
		synchronized (folder)
		{
			FileInfo oldFile = folder.files.get(FileInfo.getGuid(fileToSet));
			if (oldFile == null)
			{
				return;
			}
			// Keeps the existing FileInfo object and copies only its public flag and description,
			// so other fields and references to it stay as they were; unknown GUIDs are ignored.
			FileInfo.setIsPublic(FileInfo.getIsPublic(fileToSet),oldFile);
			FileInfo.setDescription(FileInfo.getDescription(fileToSet),oldFile);
		}
	}
	
	public static void setPublicState(ArrayList<String> changedGUIDs,boolean isPublic,FileFolder folder)
	{
		synchronized (folder)
		{
			for (String guid : changedGUIDs)
			{
				FileInfo file = folder.files.get(guid);
				if (file == null)
				{
					// GUIDs not present in this folder are skipped.
					continue;
				}
				FileInfo.setIsPublic(isPublic,file);
			}
		}
	}
	
	public static void removeFile(FileInfo fileToRemove,FileFolder folder)
	{
		synchronized (folder)
		{
			folder.files.remove(FileInfo.getGuid(fileToRemove));
			// The size is subtracted whether or not the GUID was in the map, so the total stays
			// right only if the file was in the folder.
			folder.totalNumberOfBytes -= FBMSSize.getFileSizeInByte(FileInfo.getFileSize(fileToRemove));
		}
	}
	
	public static void removeFilesByGUID(ArrayList<String> filesToRemoveGUIDs,FileFolder folder)
	{
		synchronized (folder)
		{
			for (String guid : filesToRemoveGUIDs)
			{
				FileInfo file = folder.files.remove(guid);
				// Only entries actually removed lower the total, so unknown GUIDs leave it
				// unchanged.
				if (file != null)
				{
					folder.totalNumberOfBytes -= FBMSSize.getFileSizeInByte(FileInfo.getFileSize(file));
				}
			}
		}
	}

	public static void removeFiles(ArrayList<FileInfo> filesToRemove,FileFolder folder)
	{
		synchronized (folder)
		{
			for (FileInfo fileToRemove : filesToRemove)
			{
				folder.files.remove(FileInfo.getGuid(fileToRemove));
				folder.totalNumberOfBytes -= FBMSSize.getFileSizeInByte(FileInfo.getFileSize(fileToRemove));
			}
		}
	}
	
	@Override
	public String toString()
	{
		return FileFolder.toString(this);
	}
	
	private static String toString(FileFolder folder)
	{
		if (folder.isOwnFolder)
		{
			// Own and account folders are shown through localized text resources with the label as
			// argument; the all-public folder shows its label unchanged.
			return GeneralHelper.getTextInLanguage(null, 483, new Object[]{folder.label});
		}
		if (folder.isAllPublicFolder)
		{
			return folder.label;
		}
		return GeneralHelper.getTextInLanguage(null, 508, new Object[]{folder.label});
	}
	
	public static boolean getIsOwnFolder(FileFolder folder)
	{
		return folder.isOwnFolder;
	}
	
	public static String getAccountName(FileFolder folder)
	{
		// Returns the label, which is the account name for account folders but whatever label was
		// given for the other kinds.
		return folder.label;
	}

	public static long getTotalNumberOfBytes(FileFolder folder)
	{
		return folder.totalNumberOfBytes;
	}
	
	public static File getLocalFile(String guid)
	{
		synchronized (FileFolder.guidLocalFileMapping)
		{
			return FileFolder.guidLocalFileMapping.get(guid);
		}
	}
	
	/**
	 * Adds or overwrites the shared local path for a GUID; later addFile calls for files with no
	 * local path pick it up.
	 */
	public static void saveLocalFile(String guid, File file)
	{
		synchronized (FileFolder.guidLocalFileMapping)
		{
			guidLocalFileMapping.put(guid,file);
		}
	}
	
}
