package mailservice;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Ein externes POP3-Konto, das fuer ein lokales Konto abgerufen wird, mit seinem Abruf-Timer.
 * Serialisiert (Zeile "pop\u0001..." der Kontodaten) als Felder getrennt durch \u0001:
 * pop3Server, pop3Port, isPOP3SPort, pop3TLS, pop3User, pop3PW (verschluesselt),
 * noInsecurePWTransmission, timeoutInMilliseconds, basicAddress, pollingIntervalInMinutes.
 */
public class POP3Account {

	private MailServiceAccount mailServiceAccount = null;
	private FBMSString pop3Server = FBMSString.emptyString;
	private int pop3Port = 110;
	private boolean isPOP3SPort = false;
	// 0 no STLS, 1 STLS if offered, 2 STLS required
	private int pop3TLS = 0;
	private FBMSString pop3User = FBMSString.emptyString;
	// encrypted with GeneralHelper.setText
	private FBMSString pop3PW = FBMSString.emptyString;
	private boolean noInsecurePWTransmission = false;
	private int timeoutInMilliseconds = 60000;
	// the address the fetched mails are addressed to
	private FBMSString basicAddress = FBMSString.emptyString;
	private HashSet<MailAddress> allowedAddress = null;
	private int pollingIntervalInMinutes = 10;
	private Timer timer = null;

	/**
	 * Parses the serialized fields (after "pop\u0001") of an account data line.
	 */
	public static POP3Account construct(FBMSString serialized, MailServiceAccount mailServiceAccount, FBMSStringBuilder sb) {
		POP3Account pop3Account = new POP3Account();
		pop3Account.mailServiceAccount = mailServiceAccount;
		ArrayList<FBMSString> tmp = FBMSString.nonRegexSplit(serialized, GeneralHelper.sep1Str);
		int size = tmp.size();
		if (size > 0) pop3Account.pop3Server = tmp.get(0);
		if (size > 1) pop3Account.pop3Port = FBMSString.toInt(tmp.get(1));
		if (size > 2) pop3Account.isPOP3SPort = FBMSString.toBoolean(tmp.get(2));
		if (size > 3) pop3Account.pop3TLS = FBMSString.toInt(tmp.get(3));
		if (size > 4) pop3Account.pop3User = tmp.get(4);
		if (size > 5) pop3Account.pop3PW = tmp.get(5);
		if (size > 6) pop3Account.noInsecurePWTransmission = FBMSString.toBoolean(tmp.get(6));
		if (size > 7) pop3Account.timeoutInMilliseconds = FBMSString.toInt(tmp.get(7));
		if (size > 8) pop3Account.basicAddress = tmp.get(8);
		if (size > 9) pop3Account.pollingIntervalInMinutes = FBMSString.toInt(tmp.get(9));
		return pop3Account;
	}

	/**
	 * Appends the fields separated by \u0001 (without line end).
	 */
	public static void appendSerializedString(POP3Account pop3Account, FBMSStringBuilder sb) {
		sb.append(pop3Account.pop3Server).append('\u0001')
			.append(pop3Account.pop3Port).append('\u0001')
			.append(pop3Account.isPOP3SPort).append('\u0001')
			.append(pop3Account.pop3TLS).append('\u0001')
			.append(pop3Account.pop3User).append('\u0001')
			.append(pop3Account.pop3PW).append('\u0001')
			.append(pop3Account.noInsecurePWTransmission).append('\u0001')
			.append(pop3Account.timeoutInMilliseconds).append('\u0001')
			.append(pop3Account.basicAddress).append('\u0001')
			.append(pop3Account.pollingIntervalInMinutes);
	}

	/**
	 * Starts the polling timer if it is not running: every interval the mails are fetched
	 * by POP3Client.callGetMailsAndFilterOwnThread.
	 */
	public static void checkTimer(final POP3Account pop3Account) {
		synchronized (pop3Account) {
			if (pop3Account.timer != null || pop3Account.pollingIntervalInMinutes <= 0)
				return;
			long period = pop3Account.pollingIntervalInMinutes * 60000L;
			pop3Account.timer = new Timer(true);
			pop3Account.timer.schedule(new TimerTask() {
				@Override
				public void run() {
					try {
						POP3Client.callGetMailsAndFilterOwnThread(POP3Client.construct(pop3Account));
					}
					catch (Throwable t) {
					}
				}
			}, period, period);
		}
	}

	/**
	 * Stops the polling timer.
	 */
	public static void stopTimer(POP3Account pop3Account) {
		synchronized (pop3Account) {
			if (pop3Account.timer != null) {
				pop3Account.timer.cancel();
				pop3Account.timer = null;
			}
		}
	}

	public static MailServiceAccount getMailServiceAccount(POP3Account pop3Account) {
		return pop3Account.mailServiceAccount;
	}

	public static FBMSString getPOP3Server(POP3Account pop3Account) {
		return pop3Account.pop3Server;
	}

	public static int getPOP3Port(POP3Account pop3Account) {
		return pop3Account.pop3Port;
	}

	public static boolean getIsPOP3SPort(POP3Account pop3Account) {
		return pop3Account.isPOP3SPort;
	}

	public static int getPOP3TLS(POP3Account pop3Account) {
		return pop3Account.pop3TLS;
	}

	public static FBMSString getPOP3User(POP3Account pop3Account) {
		return pop3Account.pop3User;
	}

	/**
	 * Returns the password encrypted with GeneralHelper.setText (decrypt with getText).
	 */
	public static FBMSString getPOP3PW(POP3Account pop3Account) {
		return pop3Account.pop3PW;
	}

	public static boolean getNoInsecurePWTransmission(POP3Account pop3Account) {
		return pop3Account.noInsecurePWTransmission;
	}

	public static int getTimeoutInMilliseconds(POP3Account pop3Account) {
		return pop3Account.timeoutInMilliseconds;
	}

	public static FBMSString getBasicAddress(POP3Account pop3Account) {
		return pop3Account.basicAddress;
	}

	/**
	 * Returns the addresses fetched mails may be addressed to: the basic address, or
	 * the allowed addresses of the local account if no basic address is set.
	 */
	public static HashSet<MailAddress> getAllowedAddress(POP3Account pop3Account) {
		if (pop3Account.basicAddress.isEmpty())
			return MailServiceAccount.getAllAllowedAddresses(pop3Account.mailServiceAccount);
		if (pop3Account.allowedAddress == null) {
			HashSet<MailAddress> allowedAddress = new HashSet<>();
			allowedAddress.add(MailAddress.construct(pop3Account.basicAddress));
			pop3Account.allowedAddress = allowedAddress;
		}
		return pop3Account.allowedAddress;
	}
}
