package mailservice;

import java.util.ArrayList;

/**
 * Einstellungen fuer den Versand ueber einen bestimmten SMTP-Server (Relay/Smarthost).
 * Serialisiert (Kontodaten und Zustelldaten) als Felder getrennt durch \u0001:
 * sendMailsViaCertainSMTPServer, smtpServer, smtpPort, isSMTPSPort, smtpTLS,
 * smtpServerNeedsAuthentication, smtpUser, smtpPW (verschluesselt), noInsecurePWTransmission,
 * senderMailAddress.
 */
public class SMTPAccount {

	private boolean sendMailsViaCertainSMTPServer = false;
	private FBMSString smtpServer = FBMSString.emptyString;
	private int smtpPort = 25;
	private boolean isSMTPSPort = false;
	// 0 no STARTTLS, 1 STARTTLS if offered, 2 STARTTLS required
	private int smtpTLS = 0;
	private boolean smtpServerNeedsAuthentication = false;
	private FBMSString smtpUser = FBMSString.emptyString;
	// encrypted with GeneralHelper.setText
	private FBMSString smtpPW = FBMSString.emptyString;
	private boolean noInsecurePWTransmission = false;
	private MailAddress senderMailAddress = MailAddress.emptyMailAddress;

	/**
	 * Returns a new account parsed from the serialized fields (delivery data).
	 */
	public static SMTPAccount construct(FBMSString serialized) {
		SMTPAccount smtpAccount = new SMTPAccount();
		construct(serialized, smtpAccount);
		return smtpAccount;
	}

	/**
	 * Parses the serialized fields into smtpAccount (account data).
	 */
	public static void construct(FBMSString serialized, SMTPAccount smtpAccount) {
		ArrayList<FBMSString> tmp = FBMSString.nonRegexSplit(serialized, GeneralHelper.sep1Str);
		int size = tmp.size();
		if (size > 0) smtpAccount.sendMailsViaCertainSMTPServer = FBMSString.toBoolean(tmp.get(0));
		if (size > 1) smtpAccount.smtpServer = tmp.get(1);
		if (size > 2) smtpAccount.smtpPort = FBMSString.toInt(tmp.get(2));
		if (size > 3) smtpAccount.isSMTPSPort = FBMSString.toBoolean(tmp.get(3));
		if (size > 4) smtpAccount.smtpTLS = FBMSString.toInt(tmp.get(4));
		if (size > 5) smtpAccount.smtpServerNeedsAuthentication = FBMSString.toBoolean(tmp.get(5));
		if (size > 6) smtpAccount.smtpUser = tmp.get(6);
		if (size > 7) smtpAccount.smtpPW = tmp.get(7);
		if (size > 8) smtpAccount.noInsecurePWTransmission = FBMSString.toBoolean(tmp.get(8));
		if (size > 9) smtpAccount.senderMailAddress = MailAddress.construct(tmp.get(9));
	}

	/**
	 * Appends the fields separated by \u0001 (without line end).
	 */
	public static void appendSerializedString(SMTPAccount smtpAccount, FBMSStringBuilder sb) {
		sb.append(smtpAccount.sendMailsViaCertainSMTPServer).append('\u0001')
			.append(smtpAccount.smtpServer).append('\u0001')
			.append(smtpAccount.smtpPort).append('\u0001')
			.append(smtpAccount.isSMTPSPort).append('\u0001')
			.append(smtpAccount.smtpTLS).append('\u0001')
			.append(smtpAccount.smtpServerNeedsAuthentication).append('\u0001')
			.append(smtpAccount.smtpUser).append('\u0001')
			.append(smtpAccount.smtpPW).append('\u0001')
			.append(smtpAccount.noInsecurePWTransmission).append('\u0001')
			.append(MailAddress.getUmlautAddress(smtpAccount.senderMailAddress));
	}

	public static boolean getSendMailsViaCertainSMTPServer(SMTPAccount smtpAccount) {
		return smtpAccount.sendMailsViaCertainSMTPServer;
	}

	public static void setSendMailsViaCertainSMTPServer(boolean sendMailsViaCertainSMTPServer, SMTPAccount smtpAccount) {
		smtpAccount.sendMailsViaCertainSMTPServer = sendMailsViaCertainSMTPServer;
	}

	public static FBMSString getSMTPServer(SMTPAccount smtpAccount) {
		return smtpAccount.smtpServer;
	}

	public static void setSMTPServer(FBMSString smtpServer, SMTPAccount smtpAccount) {
		smtpAccount.smtpServer = smtpServer;
	}

	public static int getSMTPPort(SMTPAccount smtpAccount) {
		return smtpAccount.smtpPort;
	}

	public static void setSMTPPort(int smtpPort, SMTPAccount smtpAccount) {
		smtpAccount.smtpPort = smtpPort;
	}

	public static boolean getIsSMTPSPort(SMTPAccount smtpAccount) {
		return smtpAccount.isSMTPSPort;
	}

	public static void setIsSMTPSPort(boolean isSMTPSPort, SMTPAccount smtpAccount) {
		smtpAccount.isSMTPSPort = isSMTPSPort;
	}

	public static int getSMTPTLS(SMTPAccount smtpAccount) {
		return smtpAccount.smtpTLS;
	}

	public static void setSMTPTLS(int smtpTLS, SMTPAccount smtpAccount) {
		smtpAccount.smtpTLS = smtpTLS;
	}

	public static boolean getSMTPServerNeedsAuthentication(SMTPAccount smtpAccount) {
		return smtpAccount.smtpServerNeedsAuthentication;
	}

	public static void setSMTPServerNeedsAuthentication(boolean smtpServerNeedsAuthentication, SMTPAccount smtpAccount) {
		smtpAccount.smtpServerNeedsAuthentication = smtpServerNeedsAuthentication;
	}

	public static FBMSString getSMTPUser(SMTPAccount smtpAccount) {
		return smtpAccount.smtpUser;
	}

	/**
	 * Returns the password encrypted with GeneralHelper.setText (decrypt with getText).
	 */
	public static FBMSString getSMTPPW(SMTPAccount smtpAccount) {
		return smtpAccount.smtpPW;
	}

	public static boolean getNoInsecurePWTransmission(SMTPAccount smtpAccount) {
		return smtpAccount.noInsecurePWTransmission;
	}

	public static MailAddress getSenderMailAddress(SMTPAccount smtpAccount) {
		return smtpAccount.senderMailAddress;
	}
}
