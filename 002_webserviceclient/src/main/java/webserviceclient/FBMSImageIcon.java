package webserviceclient;

import java.io.File;
import java.nio.file.Files;

import javax.swing.ImageIcon;

/**
 * <b>FBMSImageIcon</b><br>
 * An image icon that keeps the content of its image file (Base64 encoded) to send it to the server or to write it to a file.
 */
@SuppressWarnings("serial")
public class FBMSImageIcon extends ImageIcon
{
	/** Content of the image file, Base64 encoded. */
	private String imageFileContentBase64Encoded = "";

	/**
	 * Constructs an image icon from an image file.
	 * @param imageFile The image file (e.g. a scaled copy).
	 * @return The constructed FBMSImageIcon instance.
	 */
	public static FBMSImageIcon construct(File imageFile) throws Throwable
	{
		byte[] content = Files.readAllBytes(imageFile.toPath());
		FBMSImageIcon icon = new FBMSImageIcon(content);
		icon.imageFileContentBase64Encoded = GeneralHelper.encodeToBase64String(content);
		return icon;
	}

	/**
	 * Constructs an image icon from the Base64 encoded content of an image file.
	 * @param imageFileContentBase64Encoded The content of the image file, Base64 encoded.
	 * @return The constructed FBMSImageIcon instance, null if there is no content.
	 */
	public static FBMSImageIcon construct(String imageFileContentBase64Encoded)
	{
		if (imageFileContentBase64Encoded == null || imageFileContentBase64Encoded.trim().isEmpty())
		{
			return null;
		}
		FBMSImageIcon icon = new FBMSImageIcon(GeneralHelper.decodeBase64String(imageFileContentBase64Encoded));
		icon.imageFileContentBase64Encoded = imageFileContentBase64Encoded.trim();
		return icon;
	}

	private FBMSImageIcon(byte[] content)
	{
		super(content);
	}

	/** Content of the image file, Base64 encoded; empty if there is no icon. */
	public static String getImageFileContentBase64Encoded(FBMSImageIcon icon)
	{
		if (icon == null)
		{
			return "";
		}
		return icon.imageFileContentBase64Encoded;
	}
}
