package mailservice;

import java.net.IDN;
import java.util.Locale;

/**
 * Eine Mailadresse: Rohform, lokaler Teil und Domain in Umlaut- (Unicode-) und
 * ASCII- (Punycode-) Form. Gleichheit: kleingeschriebene Umlaut-Adresse.
 */
public class MailAddress {

	private FBMSString rawAddress = FBMSString.emptyString;
	private FBMSString localPart = FBMSString.emptyString;
	private FBMSString umlautDomain = FBMSString.emptyString;
	private FBMSString asciiDomain = FBMSString.emptyString;
	private FBMSString umlautAddress = FBMSString.emptyString;
	private FBMSString asciiAddress = FBMSString.emptyString;
	// lower case umlaut address, key for equals/hashCode
	private FBMSString keyToLower = FBMSString.emptyString;

	/** the empty return path "<>" */
	public static final MailAddress emptyMailAddress = create(FBMSString.emptyString);
	/** plain "postmaster" without domain */
	public static final MailAddress postmasterAddressWithEmptyDomain = create(FBMSString.postmaster);
	/** special RCPT TO address "save" (without domain) of the webserviceclient to save a draft */
	public static final MailAddress saveAddress = create(FBMSString.construct("save"));

	/**
	 * Returns the address for rawAddress ("local@domain", umlaut or punycode domain).
	 * Returns the shared constants for the empty address, "postmaster" and the save address.
	 */
	public static MailAddress construct(FBMSString rawAddress) {
		// Null, blank and whitespace-only input all map to the shared empty address.
		if (rawAddress == null)
			return emptyMailAddress;
		FBMSString address = FBMSString.trim(rawAddress);
		if (address.isEmpty())
			return emptyMailAddress;
		// Matching ignores case, so "POSTMASTER" or "Save" also return the shared constants, whose
		// raw text keeps its own spelling.
		if (FBMSString.equalsIgnoreCase(address, postmasterAddressWithEmptyDomain.rawAddress))
			return postmasterAddressWithEmptyDomain;
		if (FBMSString.equalsIgnoreCase(address, saveAddress.rawAddress))
			return saveAddress;
		return create(address);
	}

	public static MailAddress construct(String rawAddress) {
		if (rawAddress == null)
			return emptyMailAddress;
		return construct(FBMSString.construct(rawAddress));
	}

	/**
	 * Returns the address localPart@domain (localPart alone if domain is empty).
	 */
	public static MailAddress construct(FBMSString localPart, FBMSString domain) {
		// With no domain, no '@' is added, so construct(x, "") gives the same result as
		// construct(x).
		if (domain == null || domain.isEmpty())
			return construct(localPart);
		return construct(FBMSString.construct(FBMSString.construct(localPart, "@"), domain));
	}

	/**
	 * The static constants are built here rather than through construct, because construct reads
	 * those constants and they are still null while they are being initialized.
	 */
	private static MailAddress create(FBMSString rawAddress) {
		MailAddress mailAddress = new MailAddress();
		mailAddress.rawAddress = rawAddress;
		// Splitting at the last '@' keeps any earlier '@' in the local part. Without an '@', the
		// whole text is the local part and both domain forms stay empty.
		int index = FBMSString.lastIndexOf(rawAddress, '@');
		if (index < 0) {
			mailAddress.localPart = rawAddress;
			mailAddress.umlautAddress = rawAddress;
			mailAddress.asciiAddress = rawAddress;
		}
		else {
			mailAddress.localPart = FBMSString.substring(rawAddress, 0, index);
			String domain = FBMSString.substring(rawAddress, index + 1).toString();
			String umlaut;
			String ascii;
			// A domain that cannot be decoded is kept as given. It is lower-cased before toASCII
			// so both forms agree in case: "BÜCHER.de" gives "bücher.de" and "xn--bcher-kva.de".
			try {
				umlaut = IDN.toUnicode(domain, IDN.ALLOW_UNASSIGNED);
			}
			catch (Throwable t) {
				umlaut = domain;
			}
			umlaut = umlaut.toLowerCase(Locale.ROOT);
			try {
				ascii = IDN.toASCII(umlaut, IDN.ALLOW_UNASSIGNED).toLowerCase(Locale.ROOT);
			}
			catch (Throwable t) {
				ascii = umlaut;
			}
			mailAddress.umlautDomain = FBMSString.construct(umlaut);
			mailAddress.asciiDomain = FBMSString.construct(ascii);
			mailAddress.umlautAddress = FBMSString.construct(FBMSString.construct(mailAddress.localPart, "@"), mailAddress.umlautDomain);
			mailAddress.asciiAddress = FBMSString.construct(FBMSString.construct(mailAddress.localPart, "@"), mailAddress.asciiDomain);
		}
		mailAddress.keyToLower = FBMSString.toLowerCase(mailAddress.umlautAddress);
		return mailAddress;
	}

	public static FBMSString getUmlautAddress(MailAddress mailAddress) {
		return mailAddress.umlautAddress;
	}

	public static FBMSString getAsciiAddress(MailAddress mailAddress) {
		return mailAddress.asciiAddress;
	}

	public static FBMSString getUmlautDomain(MailAddress mailAddress) {
		return mailAddress.umlautDomain;
	}

	public static FBMSString getAsciiDomain(MailAddress mailAddress) {
		return mailAddress.asciiDomain;
	}

	public static FBMSString getLocalPart(MailAddress mailAddress) {
		return mailAddress.localPart;
	}

	public static FBMSString getRawAddress(MailAddress mailAddress) {
		return mailAddress.rawAddress;
	}

	public static boolean isEmpty(MailAddress mailAddress) {
		return mailAddress.umlautAddress.isEmpty();
	}

	public static boolean isRawAddressEmpty(MailAddress mailAddress) {
		return mailAddress.rawAddress.isEmpty();
	}

	/**
	 * Returns whether the address is syntactically correct: exactly one @, a valid
	 * local part and a valid (ASCII) domain part (the rules of SMTPProcessing).
	 */
	public static boolean isValidMailAddressSC(MailAddress mailAddress) {
		// The raw text must split at '@' into exactly two pieces, so a domain-less address such as
		// "postmaster" fails here.
		if (FBMSString.nonRegexSplit(mailAddress.rawAddress, "@").size() != 2)
			return false;
		return isValidLocalPart(FBMSString.getCharArray(mailAddress.localPart))
				&& isValidDomainPart(mailAddress.asciiDomain);
	}

	private static boolean isValidLocalPart(char[] ca) {
		if (ca.length == 0 || ca[0] == '.' || ca[ca.length - 1] == '.')
			return false;
		// A local part wrapped in quotes accepts any ASCII character between them, but the check
		// for characters above 127 runs first, so non-ASCII characters are rejected even inside
		// quotes.
		boolean isSurroundedByQuotations = (ca.length > 1) && (ca[0] == '\"') && (ca[ca.length - 1] == '\"');
		char c;
		for (int i = 0; i < ca.length; i++) {
			c = ca[i];
			if (c > 127)
				return false;
			if (isSurroundedByQuotations || Character.isLetterOrDigit(c) || "!#$%&'*+-/=?^_`{|}~.".indexOf(c) >= 0)
				continue;
			// escaped with a backslash
			if (c == '\\' && i + 1 < ca.length) {
				// A backslash accepts the next character whatever it is, as in a\ b; a trailing
				// backslash falls through to the rejection.
				i++;
				continue;
			}
			return false;
		}
		return true;
	}

	private static boolean isValidDomainPart(FBMSString domainPart) {
		char[] ca = FBMSString.getCharArray(domainPart);
		// The ASCII domain may be at most 255 characters of letters, digits, '.' and '-', with no
		// dot at either end. Each label must then be 1 to 63 characters long with no hyphen at
		// either end.
		if (ca.length == 0 || ca.length > 255 || ca[0] == '.' || ca[ca.length - 1] == '.')
			return false;
		for (char c : ca) {
			if (c > 127)
				return false;
			if (!Character.isLetterOrDigit(c) && c != '.' && c != '-')
				return false;
		}
		for (FBMSString label : FBMSString.nonRegexSplit(domainPart, ".")) {
			int len = label.length();
			if (len < 1 || len > 63 || label.charAt(0) == '-' || label.charAt(len - 1) == '-')
				return false;
		}
		return true;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof MailAddress))
			return false;
		// Compares keyToLower, so differences in case and between the Unicode and punycode domain
		// forms do not matter.
		return keyToLower.equals(((MailAddress) o).keyToLower);
	}

	@Override
	public int hashCode() {
		return keyToLower.hashCode();
	}

	@Override
	public String toString() {
		return umlautAddress.toString();
	}
}
