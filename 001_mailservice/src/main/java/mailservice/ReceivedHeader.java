/*
 * Parses a "Received:" header line into from host, by host, id, date text and sending IP, and
 * marks headers that contain "(fb-mailservice)". A second constructor builds the header this
 * service writes itself and flags it as both FB-MailService and own. The date is the text after
 * the last ';', and the keyword clauses are read from the text before it.
 */
package mailservice;

/**
 * Ein "Received:"-Kopffeld: from-Host, IP-Adresse des sendenden Hosts, by-Host,
 * id, Datum, ob von einem FB-MailService geschrieben und ob selbst erzeugt.
 */
public class ReceivedHeader {

	private static final FBMSString fbMailServiceInBrackets = FBMSString.construct("(fb-mailservice)");

	private FBMSString from = FBMSString.emptyString;
	private IPAddress fromIP = null;
	private FBMSString byHost = FBMSString.emptyString;
	private FBMSString id = FBMSString.emptyString;
	private FBMSString recDateTime = FBMSString.emptyString;
	private boolean isFBMSHeader = false;
	private boolean isOwnHeader = false;

	/**
	 * Parses an unfolded "Received:" header line.
	 */
	public static ReceivedHeader construct(FBMSString line, FBMSStringBuilder sb) {
		ReceivedHeader receivedHeader = new ReceivedHeader();
		FBMSString content = line;
		if (FBMSString.startsWithIgnoreCase(content, "received:"))
			content = FBMSString.substring(content, "received:".length());
		// The date follows the last ';'. Without a ';', the date stays empty and the whole line is
		// searched for clauses.
		int semicolonIndex = FBMSString.lastIndexOf(content, ';');
		FBMSString clauses = content;
		if (semicolonIndex >= 0) {
			receivedHeader.recDateTime = FBMSString.trim(FBMSString.substring(content, semicolonIndex + 1));
			clauses = FBMSString.substring(content, 0, semicolonIndex);
		}
		receivedHeader.from = getClauseValue(clauses, "from");
		receivedHeader.byHost = getClauseValue(clauses, "by");
		receivedHeader.id = getClauseValue(clauses, "id");
		// The marker is searched only in the text before the date, ignoring case.
		receivedHeader.isFBMSHeader = FBMSString.containsIgnoreCase(clauses, fbMailServiceInBrackets);
		try {
			// Any failure while extracting the IP leaves fromIP null instead of failing the whole
			// parse.
			receivedHeader.fromIP = FBMSString.extractIPAdressFromReceivedHeaderString(clauses, sb);
		}
		catch (Throwable t) {
			receivedHeader.fromIP = null;
		}
		return receivedHeader;
	}

	/**
	 * The own header created while receiving a mail.
	 */
	public static ReceivedHeader construct(FBMSString heloEHLO, IPAddress fromIP, FBMSString byHost, FBMSString recDateTime) {
		ReceivedHeader receivedHeader = new ReceivedHeader();
		receivedHeader.from = heloEHLO == null ? FBMSString.emptyString : heloEHLO;
		receivedHeader.fromIP = fromIP;
		receivedHeader.byHost = byHost;
		receivedHeader.recDateTime = recDateTime;
		receivedHeader.isFBMSHeader = true;
		receivedHeader.isOwnHeader = true;
		return receivedHeader;
	}

	/**
	 * Returns the word following the clause keyword (e.g. "by host"), or emptyString.
	 * The keyword must stand at the start or after white space and be followed by white space.
	 */
	private static FBMSString getClauseValue(FBMSString clauses, String keyword) {
		char[] ca = FBMSString.getCharArray(clauses);
		int kLen = keyword.length();
		int depth = 0;
		// The bound i + kLen < length requires a character after the keyword, and that character
		// must be white space. The character before must be white space or the start, so "standby"
		// or "byte" do not match "by".
		for (int i = 0; i + kLen < ca.length; i++) {
			char c = ca[i];
			// depth counts open parentheses, so keywords inside comments such as "(using TLS by
			// …)" are skipped; a '(' raises depth before the check for its own position.
			if (c == '(') depth++;
			else if (c == ')' && depth > 0) depth--;
			if (depth > 0 || (i > 0 && ca[i - 1] > ' ') || ca[i + kLen] > ' ')
				continue;
			if (!keyword.equalsIgnoreCase(new String(ca, i, kLen)))
				continue;
			int start = i + kLen;
			while (start < ca.length && ca[start] <= ' ') start++;
			int stop = start;
			while (stop < ca.length && ca[stop] > ' ' && ca[stop] != ';' && ca[stop] != '(') stop++;
			return FBMSString.construct(ca, start, stop - start);
		}
		return FBMSString.emptyString;
	}

	public static FBMSString getByHost(ReceivedHeader receivedHeader) {
		return receivedHeader.byHost;
	}

	public static FBMSString getFrom(ReceivedHeader receivedHeader) {
		return receivedHeader.from;
	}

	public static IPAddress getFromIP(ReceivedHeader receivedHeader) {
		return receivedHeader.fromIP;
	}

	public static FBMSString getID(ReceivedHeader receivedHeader) {
		return receivedHeader.id;
	}

	public static boolean getIsFBMSHeader(ReceivedHeader receivedHeader) {
		return receivedHeader.isFBMSHeader;
	}

	public static boolean getIsOwnHeader(ReceivedHeader receivedHeader) {
		return receivedHeader.isOwnHeader;
	}

	public static FBMSString getRecDateTime(ReceivedHeader receivedHeader) {
		return receivedHeader.recDateTime;
	}
}
