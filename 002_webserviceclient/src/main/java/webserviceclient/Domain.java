package webserviceclient;

import java.util.ArrayList;

/**
 * <b>Domain</b><br>
 * A mail domain of the server (account management of the admin) with its loaded accounts.
 */
public class Domain
{
	/** Name of the domain. */
	private String domainName = "";
	/** Accounts of the domain, loaded by GeneralHelper.getAccounts. */
	private ArrayList<MailServiceAccount> accounts = new ArrayList<MailServiceAccount>();
	/** Session that loaded the accounts. */
	private Session session = null;

	/**
	 * Constructs a domain.
	 * @param domainName Name of the domain.
	 * @return The constructed Domain instance.
	 */
	public static Domain construct(String domainName)
	{
		Domain domain = new Domain();
		domain.domainName = domainName;
		return domain;
	}

	public static String getDomainName(Domain domain)
	{
		return domain.domainName;
	}

	public static void setDomainName(String domainName, Domain domain)
	{
		domain.domainName = domainName;
	}

	/** Stores the accounts loaded for the domain (by that session). */
	public static void setAccounts(ArrayList<MailServiceAccount> accounts, Session session, Domain domain)
	{
		synchronized (domain)
		{
			domain.accounts = accounts;
			domain.session = session;
		}
	}

	public static ArrayList<MailServiceAccount> getAccounts(Domain domain)
	{
		synchronized (domain)
		{
			return domain.accounts;
		}
	}

	public static Session getSession(Domain domain)
	{
		return domain.session;
	}

	@Override
	public String toString()
	{
		return this.domainName;
	}
}
