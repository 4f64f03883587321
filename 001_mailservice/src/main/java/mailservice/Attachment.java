/*
 * Holds an attachment's name or file name and its size in bytes.
 */
package mailservice;

public class Attachment {

    public FBMSString nameOrFilename = FBMSString.emptyString;
    public int fileSizeInByte = 0;
}
