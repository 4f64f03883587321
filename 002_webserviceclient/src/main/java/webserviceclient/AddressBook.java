package webserviceclient;

import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * <b>AddressBook</b><br>
 * An address book: the own one, the public address data of an account or all public address data.
 * Its children are the address groups (AddressGroup).
 */
@SuppressWarnings("serial")
public class AddressBook extends DefaultMutableTreeNode
{
	/** Shown name: account name of the book. */
	private String label = "";
	/** true: the address book of the logged in account. */
	private boolean isOwnBook = false;
	/** true: the content was loaded from the server. */
	private boolean bookLoaded = false;
	/** All address data by GUID. */
	private HashMap<String, AddressData> allAddressData = new HashMap<String, AddressData>();

	/**
	 * Constructs an address book of another account (or of all public address data).
	 * @param accountName Account name (label) of the book.
	 * @return The constructed AddressBook instance.
	 */
	public static AddressBook construct(String accountName)
	{
		AddressBook book = new AddressBook();
		book.label = accountName;
		return book;
	}

	/**
	 * Constructs the address book of the logged in account.
	 * @param accountName Account name (label) of the book.
	 * @return The constructed AddressBook instance.
	 */
	public static AddressBook constructOwnBook(String accountName)
	{
		AddressBook book = construct(accountName);
		book.isOwnBook = true;
		return book;
	}

	/** Clears the address data before (re)loading. */
	public static void init(AddressBook book)
	{
		synchronized (book)
		{
			book.allAddressData = new HashMap<String, AddressData>();
			book.bookLoaded = false;
		}
	}

	public static void setLabel(String accountName, AddressBook book)
	{
		book.label = accountName;
	}

	public static String getAccountName(AddressBook book)
	{
		return book.label;
	}

	public static boolean getIsOwnBook(AddressBook book)
	{
		return book.isOwnBook;
	}

	public static boolean getBookLoaded(AddressBook book)
	{
		return book.bookLoaded;
	}

	public static void setBookLoaded(AddressBook book)
	{
		book.bookLoaded = true;
	}

	/** All address data by GUID (synchronize on the book while iterating). */
	public static HashMap<String, AddressData> getAllAddressData(AddressBook book)
	{
		return book.allAddressData;
	}

	public static void addAddressData(AddressData data, AddressBook book)
	{
		synchronized (book)
		{
			book.allAddressData.put(AddressData.getGUID(data), data);
		}
	}

	public static AddressData getAddressDataByGUID(String guid, AddressBook book)
	{
		synchronized (book)
		{
			return book.allAddressData.get(guid);
		}
	}

	/** true if the address data (its GUID) is in the book. */
	public static boolean contains(AddressData data, AddressBook book)
	{
		synchronized (book)
		{
			return book.allAddressData.containsKey(AddressData.getGUID(data));
		}
	}

	/** true if an address data of the book has this (lower case) mail address. */
	public static boolean contains(String mailAddressToLower, AddressBook book)
	{
		mailAddressToLower = mailAddressToLower.toLowerCase();
		synchronized (book)
		{
			for (AddressData data : book.allAddressData.values())
			{
				if (AddressData.getMailAddress(data).trim().toLowerCase().equals(mailAddressToLower))
				{
					return true;
				}
			}
			return false;
		}
	}

	/** All address data with the mail address (empty list if none). */
	public static ArrayList<AddressData> getAddressData(MailAddress mailAddress, AddressBook book)
	{
		ArrayList<AddressData> found = new ArrayList<AddressData>();
		if (book == null || mailAddress == null || MailAddress.isEmpty(mailAddress))
		{
			return found;
		}
		String umlautAddress = MailAddress.getUmlautAddress(mailAddress).toLowerCase();
		String asciiAddress = MailAddress.getAsciiAddress(mailAddress).toLowerCase();
		synchronized (book)
		{
			for (AddressData data : book.allAddressData.values())
			{
				String address = AddressData.getMailAddress(data).trim().toLowerCase();
				if (address.equals(umlautAddress) || address.equals(asciiAddress))
				{
					found.add(data);
				}
			}
		}
		return found;
	}

	@Override
	public String toString()
	{
		return this.label;
	}
}
