package mailservice;

import java.util.HashSet;

/**
 * Eine Maildomain mit ihren Konten.
 */
public class Domain {

	private final HashSet<MailServiceAccount> accounts = new HashSet<>();

	public static Domain construct() {
		return new Domain();
	}

	public static void addAccountToThisDomain(MailServiceAccount account, Domain domain) {
		synchronized (domain.accounts) {
			domain.accounts.add(account);
		}
	}

	/**
	 * Removes the account and returns the number of the remaining accounts of the domain.
	 */
	public static int removeAccountFromThisDomain(MailServiceAccount account, Domain domain) {
		synchronized (domain.accounts) {
			domain.accounts.remove(account);
			return domain.accounts.size();
		}
	}
}
