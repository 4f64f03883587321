/*
 * Pairs an MX host name with its preference and orders servers by ascending preference, then by
 * lower-cased host name.
 */
package mailservice;

/**
 * Ein MX-Host mit seiner Praeferenz; sortiert nach Praeferenz, dann Name.
 */
public class SMTPServer implements Comparable<SMTPServer> {

	private int preference = 0;
	private FBMSString hostName = FBMSString.emptyString;

	public static SMTPServer construct(int preference, FBMSString hostName) {
		SMTPServer smtpServer = new SMTPServer();
		smtpServer.preference = preference;
		smtpServer.hostName = hostName;
		return smtpServer;
	}

	public static FBMSString getHostName(SMTPServer smtpServer) {
		return smtpServer.hostName;
	}

	@Override
	public int compareTo(SMTPServer o) {
		// Returning -1 or 1 instead of subtracting preferences avoids int overflow. For equal
		// preferences, such as 10 "b.example" and 10 "A.example", "A.example" comes first.
		if (preference != o.preference)
			return preference < o.preference ? -1 : 1;
		return FBMSString.compareTo(FBMSString.toLowerCase(hostName), FBMSString.toLowerCase(o.hostName));
	}

	@Override
	public String toString() {
		return hostName.toString();
	}
}
