package webserviceclient;

import java.util.ArrayList;

/**
 * <b>SMTPAccount</b><br>
 * SMTP settings used by SMTPClient to send or save mails (e.g. the FB-MailService SMTP account of a session).
 */
public class SMTPAccount
{
	/** true: sender address of this account is used (e.g. for disposition notifications). */
	public boolean useSMTPAccount = false;

	/** Host names of the SMTP servers, tried in order. */
	private ArrayList<String> SMTPServers = new ArrayList<String>();
	private int SMTPPort = 25;
	/** true: the port is an SSL/TLS port (implicit TLS). */
	private boolean isSSLPort = false;
	/** 0 = no STARTTLS, 1 = STARTTLS if offered, 2 = STARTTLS required. */
	private int SMTPTLS = 1;
	private boolean SMTPServerNeedsAuthentication = true;
	/** true: never send the password unencrypted. */
	private boolean noInsecurePWTransmission = false;
	private String SMTPUser = "";
	/** Password, encrypted with GeneralHelper.setText (decrypted with GeneralHelper.getText). */
	private String SMTPPW = "";
	/** Sender address (MAIL FROM), null or empty = the sender of the mail. */
	private MailAddress senderMailAddress = null;

	/**
	 * Constructs SMTP settings.
	 * @param SMTPServers Host names of the SMTP servers.
	 * @param SMTPPort Port.
	 * @param isSSLPort true: implicit TLS on the port.
	 * @param SMTPTLS 0 = no STARTTLS, 1 = STARTTLS if offered, 2 = STARTTLS required.
	 * @param SMTPServerNeedsAuthentication true: AUTH is done.
	 * @param noInsecurePWTransmission true: never send the password unencrypted.
	 * @param SMTPUser User name.
	 * @param encryptedSMTPPW Password encrypted with GeneralHelper.setText.
	 * @param senderMailAddress Sender address (MAIL FROM) or null.
	 * @return The constructed SMTPAccount instance.
	 */
	public static SMTPAccount construct(ArrayList<String> SMTPServers, int SMTPPort, boolean isSSLPort, int SMTPTLS,
			boolean SMTPServerNeedsAuthentication, boolean noInsecurePWTransmission, String SMTPUser, String encryptedSMTPPW,
			MailAddress senderMailAddress)
	{
		SMTPAccount account = new SMTPAccount();
		account.SMTPServers = SMTPServers;
		account.SMTPPort = SMTPPort;
		account.isSSLPort = isSSLPort;
		account.SMTPTLS = SMTPTLS;
		account.SMTPServerNeedsAuthentication = SMTPServerNeedsAuthentication;
		account.noInsecurePWTransmission = noInsecurePWTransmission;
		account.SMTPUser = SMTPUser;
		account.SMTPPW = encryptedSMTPPW;
		account.senderMailAddress = senderMailAddress;
		return account;
	}

	public static ArrayList<String> getSMTPServers(SMTPAccount account) { return account.SMTPServers; }

	public static int getSMTPPort(SMTPAccount account) { return account.SMTPPort; }

	public static boolean getIsSSLPort(SMTPAccount account) { return account.isSSLPort; }

	public static int getSMTPTLS(SMTPAccount account) { return account.SMTPTLS; }

	public static boolean getSMTPServerNeedsAuthentication(SMTPAccount account) { return account.SMTPServerNeedsAuthentication; }

	public static boolean getNoInsecurePWTransmission(SMTPAccount account) { return account.noInsecurePWTransmission; }

	public static String getSMTPUser(SMTPAccount account) { return account.SMTPUser; }

	/** Password encrypted with GeneralHelper.setText. */
	public static String getSMTPPW(SMTPAccount account) { return account.SMTPPW; }

	public static MailAddress getSenderMailAddress(SMTPAccount account) { return account.senderMailAddress; }
}
