/*
 * Holds one server account's settings, storage figures and alias list, as read from a SOAP
 * mailServiceAccount element. It is filled once through construct and read through static getters
 * that take the account as their last argument. The name, quota, daily recipient limit and
 * password-change flag have setters, so a caller can update its copy after changing them. The ID,
 * admin flag, session count, used storage, store path and alias list have none, and toString
 * supplies the account name wherever the object is shown as text.
 */
package webserviceclient;

import java.util.ArrayList;

/**
 * <b>MailServiceAccount</b><br>
 * An account of the server as listed in the account management of the admin.
 */
public class MailServiceAccount
{
	/**
	 * The text fields start as empty strings and the rest as false or zero, so an instance made
	 * without construct has no null text fields; construct overwrites every one of them from its
	 * arguments.
	 */
	private String accountID = "";
	private String accountName = "";
	private boolean isAdminAccount = false;
	private int numberOfSessions = 0;
	/**
	 * Quota and used storage are byte counts held as long, so sizes above Integer.MAX_VALUE bytes
	 * (about 2 GiB) still fit.
	 */
	private long storageQuotaInByte = 0;
	private long usedStorageInByte = 0;
	private int numberOfRecipientsAllowedToAddressPerDay = 0;
	private boolean userMustChangePassword = false;
	private String mailStorePath = "";
	/** Alias local parts of the account. */
	private ArrayList<String> aliases = new ArrayList<String>();

	/**
	 * Constructs an account from the values of a SOAP mailServiceAccount element.
	 * @param aliases The aliases, each followed by a line feed.
	 * @param sb Scratch buffer.
	 * @return The constructed MailServiceAccount instance.
	 */
	public static MailServiceAccount construct(String accountID, String accountName, boolean isAdminAccount, int numberOfSessions,
			long storageQuotaInByte, long usedStorageInByte, int numberOfRecipientsAllowedToAddressPerDay, boolean userMustChangePassword,
			String mailStorePath, String aliases, FBMSStringBuilder sb)
	{
		MailServiceAccount account = new MailServiceAccount();
		account.accountID = accountID;
		account.accountName = accountName;
		account.isAdminAccount = isAdminAccount;
		account.numberOfSessions = numberOfSessions;
		account.storageQuotaInByte = storageQuotaInByte;
		account.usedStorageInByte = usedStorageInByte;
		account.numberOfRecipientsAllowedToAddressPerDay = numberOfRecipientsAllowedToAddressPerDay;
		account.userMustChangePassword = userMustChangePassword;
		account.mailStorePath = mailStorePath;
		// The aliases arrive as one string with a line feed after each alias and are split on "\n"
		// without a regex; any empty piece is dropped, such as one a trailing line feed or an
		// empty input may give, so "info\nsales\n" yields only the aliases info and sales.
		for (String alias : GeneralHelper.nonRegexSplit(aliases, "\n"))
		{
			if (!alias.isEmpty())
			{
				account.aliases.add(alias);
			}
		}
		return account;
	}

	public static String getAccountID(MailServiceAccount account) { return account.accountID; }

	public static String getAccountName(MailServiceAccount account) { return account.accountName; }

	public static void setAccountName(String accountName, MailServiceAccount account) { account.accountName = accountName; }

	public static boolean getIsAdminAccount(MailServiceAccount account) { return account.isAdminAccount; }

	public static int getNumberOfSessions(MailServiceAccount account) { return account.numberOfSessions; }

	public static long getStorageQuotaInByte(MailServiceAccount account) { return account.storageQuotaInByte; }

	public static void setStorageQuotaInByte(long storageQuotaInByte, MailServiceAccount account) { account.storageQuotaInByte = storageQuotaInByte; }

	public static long getUsedStorageInByte(MailServiceAccount account) { return account.usedStorageInByte; }

	public static int getNumberOfRecipientsAllowedToAddressPerDay(MailServiceAccount account) { return account.numberOfRecipientsAllowedToAddressPerDay; }

	public static void setNumberOfRecipientsAllowedToAddressPerDay(int number, MailServiceAccount account) { account.numberOfRecipientsAllowedToAddressPerDay = number; }

	public static boolean getUserMustChangePassword(MailServiceAccount account) { return account.userMustChangePassword; }

	public static void setUserMustChangePassword(boolean userMustChangePassword, MailServiceAccount account) { account.userMustChangePassword = userMustChangePassword; }

	public static String getMailStorePath(MailServiceAccount account) { return account.mailStorePath; }

	/**
	 * Returns the account's own list, not a copy, so adding to or removing from the result changes
	 * this account's aliases.
	 */
	public static ArrayList<String> getAliases(MailServiceAccount account) { return account.aliases; }

	@Override
	public String toString()
	{
		return this.accountName;
	}
}
