package webserviceclient;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.filechooser.FileSystemView;

/**
 * <b>FileSystemFile</b><br>
 * An entry of a local directory as row of the files table (AttachFilesForm): a file or a sub-directory.
 * toString() = type text (column "file type").
 */
public class FileSystemFile
{
	/** Maximal size of a preview image in pixels. */
	private static final int previewSize = 64;

	private File localFile;
	private String fileName = "";
	private FBMSSize fileSize = null;
	private long fileSizeAsLong = 0;
	private FBMSDateTime lastModifiedDateTime = null;
	/** Preview image, null = not loaded (or no image). */
	private ImageIcon imageIcon = null;
	/** Dimensions of the image, e.g. "640 x 480" (empty if not known). */
	private String imageDimensions = "";
	/** Node of a sub-directory, null for a file. */
	private FileSystemNode fileSystemNode = null;
	/** Type text shown in the files table. */
	private String typeText = "";

	/**
	 * Constructs the entry of a file.
	 * @param file The file.
	 * @param fileAttributes Its attributes.
	 * @return The constructed FileSystemFile instance.
	 */
	public static FileSystemFile construct(File file, BasicFileAttributes fileAttributes)
	{
		FileSystemFile fsFile = new FileSystemFile();
		fsFile.localFile = file;
		fsFile.fileName = file.getName();
		fsFile.fileSizeAsLong = fileAttributes.size();
		fsFile.fileSize = FBMSSize.construct(fsFile.fileSizeAsLong);
		fsFile.lastModifiedDateTime = FBMSDateTime.construct(fileAttributes.lastModifiedTime().toMillis(), 0);
		fsFile.typeText = getTypeText(file);
		return fsFile;
	}

	/**
	 * Constructs the entry of a sub-directory.
	 * @param node The node of the sub-directory.
	 * @param typeText The type text of a folder.
	 * @return The constructed FileSystemFile instance.
	 */
	public static FileSystemFile construct(FileSystemNode node, String typeText)
	{
		FileSystemFile fsFile = new FileSystemFile();
		fsFile.fileSystemNode = node;
		fsFile.localFile = FileSystemNode.getFile(node);
		fsFile.fileName = node.toString();
		fsFile.lastModifiedDateTime = FBMSDateTime.construct(fsFile.localFile.lastModified(), 0);
		fsFile.typeText = typeText;
		return fsFile;
	}

	private static String getTypeText(File file)
	{
		String typeText = null;
		try
		{
			typeText = FileSystemView.getFileSystemView().getSystemTypeDescription(file);
		}
		catch (Throwable t)
		{
		}
		if (typeText == null || typeText.isEmpty())
		{
			typeText = GeneralHelper.getMimeType(file);
		}
		return typeText;
	}

	/** true if the file name, the type or the image dimensions contain the (lower case) search string. */
	public static boolean fileMatchesSearchString(String searchStringToLower, FileSystemFile fsFile)
	{
		return GeneralHelper.containsIgnoreCase(fsFile.fileName, searchStringToLower)
				|| GeneralHelper.containsIgnoreCase(fsFile.typeText, searchStringToLower)
				|| GeneralHelper.containsIgnoreCase(fsFile.imageDimensions, searchStringToLower);
	}

	public static File getLocalFile(FileSystemFile fsFile) { return fsFile.localFile; }

	public static String getFileName(FileSystemFile fsFile) { return fsFile.fileName; }

	/** Size (null for a sub-directory). */
	public static FBMSSize getFileSize(FileSystemFile fsFile) { return fsFile.fileSize; }

	public static long getFileSizeAsLong(FileSystemFile fsFile) { return fsFile.fileSizeAsLong; }

	public static FBMSDateTime getLastModifiedDateTime(FileSystemFile fsFile) { return fsFile.lastModifiedDateTime; }

	public static ImageIcon getImageIcon(FileSystemFile fsFile) { return fsFile.imageIcon; }

	public static String getImageDimensions(FileSystemFile fsFile) { return fsFile.imageDimensions; }

	/** Node of a sub-directory, null for a file. */
	public static FileSystemNode getFileSystemNode(FileSystemFile fsFile) { return fsFile.fileSystemNode; }

	/**
	 * Loads the preview image (and the image dimensions) if not loaded yet.
	 * @return The preview image, null if the file cannot be read as image.
	 */
	public static ImageIcon loadImage(FileSystemFile fsFile)
	{
		if (fsFile.imageIcon != null)
		{
			return fsFile.imageIcon;
		}
		if (fsFile.fileSystemNode != null)
		{
			return null;
		}
		try
		{
			BufferedImage image = ImageIO.read(fsFile.localFile);
			if (image == null)
			{
				return null;
			}
			int width = image.getWidth();
			int height = image.getHeight();
			fsFile.imageDimensions = width + " x " + height;
			if (width > previewSize || height > previewSize)
			{
				int targetWidth;
				int targetHeight;
				if (width >= height)
				{
					targetWidth = previewSize;
					targetHeight = Math.max(1, (int) ((long) height * previewSize / width));
				}
				else
				{
					targetHeight = previewSize;
					targetWidth = Math.max(1, (int) ((long) width * previewSize / height));
				}
				fsFile.imageIcon = new ImageIcon(GeneralHelper.getDownScaledInstance(image, width, height, targetWidth, targetHeight));
			}
			else
			{
				fsFile.imageIcon = new ImageIcon(image);
			}
			return fsFile.imageIcon;
		}
		catch (Throwable t)
		{
			return null;
		}
	}

	/**
	 * Renames the file (or sub-directory) in the file system.
	 * @param newFileName The new name.
	 * @return The node of the renamed sub-directory, null for a file or if renaming failed.
	 */
	public static FileSystemNode renameFile(String newFileName, FileSystemFile fsFile)
	{
		File newFile = new File(fsFile.localFile.getParentFile(), newFileName);
		if (newFile.exists() || !fsFile.localFile.renameTo(newFile))
		{
			return null;
		}
		fsFile.localFile = newFile;
		fsFile.fileName = newFile.getName();
		try
		{
			fsFile.lastModifiedDateTime = FBMSDateTime.construct(Files.getLastModifiedTime(newFile.toPath()).toMillis(), 0);
		}
		catch (Throwable t)
		{
		}
		if (fsFile.fileSystemNode != null)
		{
			FileSystemNode.updateFile(newFile, fsFile.fileSystemNode);
			return fsFile.fileSystemNode;
		}
		fsFile.typeText = getTypeText(newFile);
		return null;
	}

	@Override
	public String toString()
	{
		return this.typeText;
	}
}
