package mailservice;

/**
 * Eine Mail in einem Ordner: ID im Ordner, Status-Flags und die (mit Kopien in
 * anderen Ordnern geteilte) MailInfo.
 * Attribute serialisiert als 3 Zeichen '0'/'1': wasRead, wasReplied, wasForwarded.
 */
public class FolderMailInfo {

	private FBMSString id = FBMSString.emptyString;
	private boolean wasRead = false;
	private boolean wasReplied = false;
	private boolean wasForwarded = false;
	private MailInfo refMailInfo = null;

	/**
	 * @param refID the mail ID in the folder
	 * @param attributes e.g. "000": wasRead, wasReplied, wasForwarded
	 * @param mailInfo the shared mail info
	 */
	public static FolderMailInfo construct(FBMSString refID, FBMSString attributes, MailInfo mailInfo) {
		FolderMailInfo fMailInfo = new FolderMailInfo();
		fMailInfo.id = refID;
		fMailInfo.refMailInfo = mailInfo;
		int len = attributes.length();
		fMailInfo.wasRead = len > 0 && attributes.charAt(0) == '1';
		fMailInfo.wasReplied = len > 1 && attributes.charAt(1) == '1';
		fMailInfo.wasForwarded = len > 2 && attributes.charAt(2) == '1';
		return fMailInfo;
	}

	/**
	 * Copy for another folder: new ID, same flags and same MailInfo.
	 */
	public static FolderMailInfo construct(FBMSString refID, FolderMailInfo original) {
		FolderMailInfo fMailInfo = new FolderMailInfo();
		fMailInfo.id = refID;
		fMailInfo.refMailInfo = original.refMailInfo;
		fMailInfo.wasRead = original.wasRead;
		fMailInfo.wasReplied = original.wasReplied;
		fMailInfo.wasForwarded = original.wasForwarded;
		return fMailInfo;
	}

	public static FolderMailInfo construct(FBMSString refID, boolean wasRead, boolean wasReplied, boolean wasForwarded, MailInfo mailInfo) {
		FolderMailInfo fMailInfo = new FolderMailInfo();
		fMailInfo.id = refID;
		fMailInfo.refMailInfo = mailInfo;
		fMailInfo.wasRead = wasRead;
		fMailInfo.wasReplied = wasReplied;
		fMailInfo.wasForwarded = wasForwarded;
		return fMailInfo;
	}

	public static MailInfo getRefMailInfo(FolderMailInfo fMailInfo) {
		return fMailInfo.refMailInfo;
	}

	public static int getFileSizeInBytes(FolderMailInfo fMailInfo) {
		return MailInfo.getFileSizeInBytes(fMailInfo.refMailInfo);
	}

	public static FBMSString getID(FolderMailInfo fMailInfo) {
		return fMailInfo.id;
	}

	public static boolean getWasRead(FolderMailInfo fMailInfo) {
		return fMailInfo.wasRead;
	}

	public static void setWasRead(boolean wasRead, FolderMailInfo fMailInfo) {
		fMailInfo.wasRead = wasRead;
	}

	public static boolean getWasReplied(FolderMailInfo fMailInfo) {
		return fMailInfo.wasReplied;
	}

	public static void setWasReplied(FolderMailInfo fMailInfo) {
		fMailInfo.wasReplied = true;
	}

	public static boolean getWasForwarded(FolderMailInfo fMailInfo) {
		return fMailInfo.wasForwarded;
	}

	public static void setWasForwarded(FolderMailInfo fMailInfo) {
		fMailInfo.wasForwarded = true;
	}

	/**
	 * Appends the SOAP fields of the mail (mailID, the MailInfo fields and the flags).
	 */
	public static void appendFieldsSerialized(FBMSStringBuilder sb, FolderMailInfo fMailInfo) {
		sb.append("<mailID xmlns=\"\">").append(fMailInfo.id).append("</mailID>");
		MailInfo.appendFieldsSerialized(sb, fMailInfo.refMailInfo);
		sb.append("<wasReplied xmlns=\"\">").append(GeneralHelper.getStringRepresentationToLower(fMailInfo.wasReplied)).append("</wasReplied>");
		sb.append("<wasForwarded xmlns=\"\">").append(GeneralHelper.getStringRepresentationToLower(fMailInfo.wasForwarded)).append("</wasForwarded>");
		sb.append("<wasRead xmlns=\"\">").append(GeneralHelper.getStringRepresentationToLower(fMailInfo.wasRead)).append("</wasRead>");
	}

	/**
	 * Writes the meta data line "mail ID \u0001 attributes \u0000" and sets the fields to null.
	 */
	public static void appendSerializedAndSetToNull(FBMSByteArrayBuilder ab, FolderMailInfo fMailInfo) {
		FBMSByteArrayBuilder.copyASCIIByteArray(MailInfo.getID(fMailInfo.refMailInfo), ab);
		FBMSByteArrayBuilder.write(1, ab);
		FBMSByteArrayBuilder.write(fMailInfo.wasRead ? '1' : '0', ab);
		FBMSByteArrayBuilder.write(fMailInfo.wasReplied ? '1' : '0', ab);
		FBMSByteArrayBuilder.write(fMailInfo.wasForwarded ? '1' : '0', ab);
		FBMSByteArrayBuilder.write(0, ab);
		fMailInfo.id = null;
		fMailInfo.refMailInfo = null;
	}
}
