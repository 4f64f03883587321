package webserviceclient;

/**
 * <b>POP3Account</b><br>
 * An external POP3 account of the user (its mails are fetched by the server).
 */
public class POP3Account
{
	private String pop3Server = "";
	private String pop3User = "";
	/** Mail address of the external account (offered as sender address). */
	private MailAddress basicAddress = MailAddress.emptyMailAddress;
	private int pop3AccountID = 0;

	/**
	 * Constructs a POP3 account from the values of a SOAP pop3Account element.
	 * @param sb Scratch buffer.
	 * @return The constructed POP3Account instance.
	 */
	public static POP3Account construct(String pop3Server, String pop3User, String basicAddress, int pop3AccountID, FBMSStringBuilder sb)
	{
		POP3Account account = new POP3Account();
		account.pop3Server = pop3Server;
		account.pop3User = pop3User;
		account.basicAddress = MailAddress.construct(basicAddress);
		account.pop3AccountID = pop3AccountID;
		return account;
	}

	public static String getPOP3Server(POP3Account account) { return account.pop3Server; }

	public static String getPOP3User(POP3Account account) { return account.pop3User; }

	public static MailAddress getBasicAddress(POP3Account account) { return account.basicAddress; }

	public static int getPOP3AccountID(POP3Account account) { return account.pop3AccountID; }

	@Override
	public String toString()
	{
		return this.pop3User + " (" + this.pop3Server + ")";
	}
}
