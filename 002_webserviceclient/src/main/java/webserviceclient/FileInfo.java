package webserviceclient;

import java.awt.Component;
import java.io.File;
import java.nio.file.FileSystems;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;

import javax.swing.JOptionPane;

/**
 * <b>FileInfo</b><br>
 * A file of the file storage of an account on the server.
 */
public class FileInfo
{
	/** Account the file belongs to. */
	private String accountName = "";
	/** GUID of the file on the server (empty until uploaded). */
	private String guid = "";
	private String fileName = "";
	/** MIME type (derived from the file name). */
	private String fileType = "application/octet-stream";
	private FBMSSize fileSize = FBMSSize.construct(0);
	private FBMSDateTime uploadDateTime = FBMSDateTime.construct(0, 0);
	private String description = "";
	private boolean isPublic = false;
	/** Local copy of the file, null = not downloaded yet. */
	private File localFile = null;
	/** Form that opened the file (owner of the dialogs while watching the opened copy). */
	private FileManagementForm fileManagementForm = null;

	/**
	 * Constructs an empty file info of an account (filled while parsing the server's answer).
	 * @param accountName Account the file belongs to.
	 * @return The constructed FileInfo instance.
	 */
	public static FileInfo construct(String accountName)
	{
		FileInfo fileInfo = new FileInfo();
		fileInfo.accountName = accountName;
		return fileInfo;
	}

	/**
	 * Constructs the file info of a local file to upload.
	 * @param accountName Account the file belongs to.
	 * @param localFile The local file (copy).
	 * @return The constructed FileInfo instance.
	 */
	public static FileInfo construct(String accountName, File localFile)
	{
		return construct(accountName, localFile.getName(), localFile);
	}

	/**
	 * Constructs the file info of a local file to upload under a given file name (e.g. a mail part).
	 * @param accountName Account the file belongs to.
	 * @param fileName File name on the server.
	 * @param localFile The local file.
	 * @return The constructed FileInfo instance.
	 */
	public static FileInfo construct(String accountName, String fileName, File localFile)
	{
		FileInfo fileInfo = construct(accountName);
		fileInfo.fileName = fileName;
		fileInfo.fileType = GeneralHelper.getMimeType(fileName);
		fileInfo.localFile = localFile;
		fileInfo.fileSize = FBMSSize.construct(localFile.length());
		fileInfo.uploadDateTime = FBMSDateTime.construct(System.currentTimeMillis(), 0);
		return fileInfo;
	}

	/** true if the file name or the description contains the (lower case) search string. */
	public static boolean fileMatchesSearchString(String searchStringToLower, FileInfo fileInfo)
	{
		return GeneralHelper.containsIgnoreCase(fileInfo.fileName, searchStringToLower)
				|| GeneralHelper.containsIgnoreCase(fileInfo.description, searchStringToLower);
	}

	public static String getAccountName(FileInfo fileInfo) { return fileInfo.accountName; }

	public static String getGuid(FileInfo fileInfo) { return fileInfo.guid; }

	public static void setGuid(String guid, FileInfo fileInfo) { fileInfo.guid = guid; }

	public static String getFileName(FileInfo fileInfo) { return fileInfo.fileName; }

	public static void setFileName(String fileName, FileInfo fileInfo) { fileInfo.fileName = fileName; }

	public static String getFileType(FileInfo fileInfo) { return fileInfo.fileType; }

	public static void setFileType(String fileType, FileInfo fileInfo) { fileInfo.fileType = fileType; }

	public static FBMSSize getFileSize(FileInfo fileInfo) { return fileInfo.fileSize; }

	public static void setFileSize(FBMSSize fileSize, FileInfo fileInfo) { fileInfo.fileSize = fileSize; }

	public static FBMSDateTime getUploadDateTime(FileInfo fileInfo) { return fileInfo.uploadDateTime; }

	public static void setUploadDateTime(FBMSDateTime uploadDateTime, FileInfo fileInfo) { fileInfo.uploadDateTime = uploadDateTime; }

	public static String getDescription(FileInfo fileInfo) { return fileInfo.description; }

	public static void setDescription(String description, FileInfo fileInfo) { fileInfo.description = description; }

	public static boolean getIsPublic(FileInfo fileInfo) { return fileInfo.isPublic; }

	public static void setIsPublic(boolean isPublic, FileInfo fileInfo) { fileInfo.isPublic = isPublic; }

	public static File getLocalFile(FileInfo fileInfo) { return fileInfo.localFile; }

	public static void setLocalFile(File localFile, FileInfo fileInfo) { fileInfo.localFile = localFile; }

	public static void setFileManagementForm(FileInfo fileInfo, FileManagementForm fileManagementForm) { fileInfo.fileManagementForm = fileManagementForm; }

	/**
	 * Watches the opened copy of the file; when it is changed the user is asked whether to save it.
	 * @param fileToWatch The opened copy.
	 */
	public static void startFileWatching(final FileInfo fileInfo, final File fileToWatch)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				watchFile(fileToWatch, fileInfo);
			}
		}).start();
	}

	private static void watchFile(File fileToWatch, FileInfo fileInfo)
	{
		WatchService watchService = null;
		Component owner = fileInfo.fileManagementForm;
		if (owner == null)
		{
			owner = WebServiceClientForm.webServiceClientForm;
		}
		try
		{
			watchService = FileSystems.getDefault().newWatchService();
			long lastModified = fileToWatch.lastModified();
			WatchKey watchKey = Paths.get(fileToWatch.getParent()).register(watchService, StandardWatchEventKinds.ENTRY_MODIFY);
			String watchedFileName = fileToWatch.getName();
			while (true)
			{
				watchKey = watchService.take();
				for (WatchEvent<?> watchEvent : watchKey.pollEvents())
				{
					if (watchEvent.context().toString().equals(watchedFileName) && fileToWatch.lastModified() > lastModified)
					{
						if (JOptionPane.showConfirmDialog(owner,
								GeneralHelper.getFormatedText(GeneralHelper.getTextInLanguage(null, 596, new Object[]{watchedFileName})),
								GeneralHelper.getTextInLanguage(null, 597, null),
								JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
						{
							GeneralHelper.saveFileAs(fileToWatch, owner);
						}
						lastModified = fileToWatch.lastModified();
						break;
					}
				}
				if (!watchKey.reset())
				{
					break;
				}
			}
		}
		catch (Throwable ex)
		{
		}
		try
		{
			watchService.close();
		}
		catch (Throwable ex)
		{
		}
	}

	@Override
	public String toString()
	{
		return this.fileName;
	}
}
