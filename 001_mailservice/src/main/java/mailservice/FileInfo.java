/*
 * Holds one stored file's metadata: a public flag, name, size, upload time, file handle and
 * description; a search matches when containsIgnoreCase finds the query in the name or the
 * description.
 */
package mailservice;

import java.io.File;

public class FileInfo {
	
	public boolean isPublic = false;
	public FBMSString fileName = FBMSString.emptyString;
	public int fileSizeInByte = 0;
	public long uploadDateTime = 0;
	public File file;
	public FBMSString description = FBMSString.emptyString;

	public static boolean fileMatchesSearchString(
			FBMSString searchStringToLower,
			FileInfo file
			)
	{
		return FBMSString.containsIgnoreCase(file.fileName, searchStringToLower) ||
				FBMSString.containsIgnoreCase(file.description, searchStringToLower);
	}

}
