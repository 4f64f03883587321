package webserviceclient;

/**
 * <b>Attachment</b><br>
 * An attachment.
 */
public class Attachment
{	
	/** Name or file name of the attachment. */
	public String nameOrFilename = "";
	/** FileSize of the attachment in bytes. */
	public int fileSizeInByte = 0;
}
