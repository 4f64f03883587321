package webserviceclient;

import java.net.IDN;
import java.util.ArrayList;
import java.util.Locale;

/**
 * <b>MailAddress</b><br>
 * A mail address: raw form, local part and domain in umlaut (Unicode) and ASCII (Punycode) form,
 * plus the labels shown in lists and written to mail headers.
 * Equality: the lower case umlaut address.
 */
public class MailAddress
{
	private String rawAddress = "";
	private String localPart = "";
	private String umlautDomain = "";
	private String asciiDomain = "";
	private String umlautAddress = "";
	private String asciiAddress = "";
	/** Lower case umlaut address, key for equals/hashCode. */
	private String keyToLower = "";
	/** Shown label, e.g. "First Last <address>" (empty = the umlaut address). */
	private String label = "";
	/** Label for mail headers, e.g. "=?UTF-8?Q?...?= <ascii address>" (empty = none known). */
	private String ASCIILabelWithASCIIAddress = "";

	/** The empty address. */
	public static final MailAddress emptyMailAddress = create("");
	/** Special RCPT TO address "save" (without domain): the server saves the mail in the drafts folder. */
	public static final MailAddress saveAddressWithEmptyDomain = create("save");

	/**
	 * Constructs a mail address from a raw address "local@domain" (umlaut or Punycode domain).
	 * @param rawAddress The raw address (may be enclosed in &lt;&gt;).
	 * @return The mail address (emptyMailAddress for an empty input).
	 */
	public static MailAddress construct(String rawAddress)
	{
		if (rawAddress == null)
		{
			return emptyMailAddress;
		}
		String address = rawAddress.trim();
		if (address.startsWith("<") && address.endsWith(">"))
		{
			address = address.substring(1, address.length() - 1).trim();
		}
		if (address.isEmpty())
		{
			return emptyMailAddress;
		}
		return create(address);
	}

	/**
	 * Constructs the mail address localPart@domain (localPart alone if the domain is empty).
	 */
	public static MailAddress construct(String localPart, String domain)
	{
		if (domain == null || domain.isEmpty())
		{
			return construct(localPart);
		}
		return construct(localPart + "@" + domain);
	}

	/**
	 * Constructs the mail address of an account (sender address).
	 * @param accountName The account name (a mail address).
	 * @param addressBook The address book with the labels (see createLabelsWithAddress).
	 * @param sb Scratch buffer.
	 */
	public static MailAddress construct(String accountName, AddressBook addressBook, FBMSStringBuilder sb)
	{
		MailAddress mailAddress = construct(accountName);
		if (mailAddress != emptyMailAddress)
		{
			createLabelsWithAddress(AddressBook.getAddressData(mailAddress, addressBook), sb, mailAddress);
		}
		return mailAddress;
	}

	/**
	 * Constructs the mail address localPart@domain (sender address of an alias or postmaster).
	 */
	public static MailAddress construct(String localPart, String domain, AddressBook addressBook, FBMSStringBuilder sb)
	{
		MailAddress mailAddress = construct(localPart, domain);
		if (mailAddress != emptyMailAddress)
		{
			createLabelsWithAddress(AddressBook.getAddressData(mailAddress, addressBook), sb, mailAddress);
		}
		return mailAddress;
	}

	private static MailAddress create(String rawAddress)
	{
		MailAddress mailAddress = new MailAddress();
		mailAddress.rawAddress = rawAddress;
		int index = rawAddress.lastIndexOf('@');
		if (index < 0)
		{
			mailAddress.localPart = rawAddress;
			mailAddress.umlautAddress = rawAddress;
			mailAddress.asciiAddress = rawAddress;
		}
		else
		{
			mailAddress.localPart = rawAddress.substring(0, index);
			String domain = rawAddress.substring(index + 1);
			String umlaut;
			String ascii;
			try
			{
				umlaut = IDN.toUnicode(domain, IDN.ALLOW_UNASSIGNED);
			}
			catch (Throwable t)
			{
				umlaut = domain;
			}
			umlaut = umlaut.toLowerCase(Locale.ROOT);
			try
			{
				ascii = IDN.toASCII(umlaut, IDN.ALLOW_UNASSIGNED).toLowerCase(Locale.ROOT);
			}
			catch (Throwable t)
			{
				ascii = umlaut;
			}
			mailAddress.umlautDomain = umlaut;
			mailAddress.asciiDomain = ascii;
			mailAddress.umlautAddress = mailAddress.localPart + "@" + umlaut;
			mailAddress.asciiAddress = mailAddress.localPart + "@" + ascii;
		}
		mailAddress.keyToLower = mailAddress.umlautAddress.toLowerCase(Locale.ROOT);
		return mailAddress;
	}

	/**
	 * Sets the labels from the first address data with a name (first and last name); without one only the address is used.
	 * @param addressData Address data with this mail address (may be null or empty).
	 * @param sb Scratch buffer.
	 */
	public static void createLabelsWithAddress(ArrayList<AddressData> addressData, FBMSStringBuilder sb, MailAddress mailAddress)
	{
		if (mailAddress == emptyMailAddress)
		{
			return;
		}
		String name = "";
		if (addressData != null)
		{
			for (AddressData data : addressData)
			{
				name = (AddressData.getFirstName(data) + " " + AddressData.getLastName(data)).trim();
				if (!name.isEmpty())
				{
					break;
				}
			}
		}
		setLabels(name, sb, mailAddress);
	}

	/**
	 * Sets the labels from a typed element like "First Last &lt;address&gt;" or "\"Last, First\" &lt;address&gt;".
	 * @param element The typed element containing the address.
	 * @param sb Scratch buffer.
	 */
	public static void createASCIILabelWithASCIIAddress(String element, FBMSStringBuilder sb, MailAddress mailAddress)
	{
		if (mailAddress == emptyMailAddress)
		{
			return;
		}
		String name = element;
		int index = name.lastIndexOf('<');
		if (index >= 0)
		{
			name = name.substring(0, index);
		}
		else
		{
			index = name.indexOf(mailAddress.rawAddress);
			if (index >= 0)
			{
				name = name.substring(0, index) + name.substring(index + mailAddress.rawAddress.length());
			}
		}
		name = name.trim();
		if (name.length() >= 2 && name.startsWith("\"") && name.endsWith("\""))
		{
			name = name.substring(1, name.length() - 1).trim();
		}
		setLabels(name, sb, mailAddress);
	}

	private static void setLabels(String name, FBMSStringBuilder sb, MailAddress mailAddress)
	{
		if (name.isEmpty())
		{
			mailAddress.label = mailAddress.umlautAddress;
			mailAddress.ASCIILabelWithASCIIAddress = "<" + mailAddress.asciiAddress + ">";
			return;
		}
		mailAddress.label = name + " <" + mailAddress.umlautAddress + ">";
		FBMSStringBuilder labelSB = FBMSStringBuilder.construct(name.length() + mailAddress.asciiAddress.length() + 40);
		GeneralHelper.convertToQuotedPrintableUTF8MailAddressStringIfNecessaryAndAppend(name, '\t', labelSB);
		labelSB.append(" <").append(mailAddress.asciiAddress).append(">");
		mailAddress.ASCIILabelWithASCIIAddress = labelSB.toString();
	}

	public static String getRawAddress(MailAddress mailAddress) { return mailAddress.rawAddress; }

	public static String getLocalPart(MailAddress mailAddress) { return mailAddress.localPart; }

	public static String getUmlautDomain(MailAddress mailAddress) { return mailAddress.umlautDomain; }

	public static String getAsciiDomain(MailAddress mailAddress) { return mailAddress.asciiDomain; }

	public static String getUmlautAddress(MailAddress mailAddress) { return mailAddress.umlautAddress; }

	public static String getAsciiAddress(MailAddress mailAddress) { return mailAddress.asciiAddress; }

	/** Label for mail headers (empty if no label was created). */
	public static String getASCIILabelWithASCIIAddress(MailAddress mailAddress) { return mailAddress.ASCIILabelWithASCIIAddress; }

	public static boolean isEmpty(MailAddress mailAddress)
	{
		return mailAddress.umlautAddress.isEmpty();
	}

	@Override
	public boolean equals(Object o)
	{
		return (o instanceof MailAddress) && ((MailAddress) o).keyToLower.equals(this.keyToLower);
	}

	@Override
	public int hashCode()
	{
		return this.keyToLower.hashCode();
	}

	/** The shown label (e.g. in the sender combo box). */
	@Override
	public String toString()
	{
		if (this.label.isEmpty())
		{
			return this.umlautAddress;
		}
		return this.label;
	}
}
