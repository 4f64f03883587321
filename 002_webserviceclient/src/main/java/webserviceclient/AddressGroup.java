package webserviceclient;

import java.util.ArrayList;
import java.util.HashSet;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * <b>AddressGroup</b><br>
 * A named group of address data (by GUID); child node of an AddressBook.
 */
@SuppressWarnings("serial")
public class AddressGroup extends DefaultMutableTreeNode
{
	/** Name of the group. */
	private String groupName = "";
	/** GUIDs of the address data of the group. */
	private HashSet<String> GUIDs = new HashSet<String>();

	/**
	 * Constructs an address group.
	 * @param groupName Name of the group.
	 * @param guids GUIDs of the address data of the group.
	 * @return The constructed AddressGroup instance.
	 */
	public static AddressGroup construct(String groupName, ArrayList<String> guids)
	{
		// The GUIDs are copied into the group's own set. Duplicates collapse, and a null list
		// leaves the group empty.
		AddressGroup group = new AddressGroup();
		group.groupName = groupName;
		if (guids != null)
		{
			group.GUIDs.addAll(guids);
		}
		return group;
	}

	public static String getGroupName(AddressGroup group)
	{
		return group.groupName;
	}

	public static void setGroupName(String groupName, AddressGroup group)
	{
		group.groupName = groupName;
	}

	/** GUIDs of the address data of the group (synchronize on the set while iterating). */
	public static HashSet<String> getGUIDs(AddressGroup group)
	{
		// Returns the live set, not a copy. Callers iterating it must synchronize on it, as
		// addAddressData does when it writes.
		return group.GUIDs;
	}

	/** Adds the address data with this GUID to the group. */
	public static void addAddressData(String guid, AddressGroup group)
	{
		synchronized (group.GUIDs)
		{
			group.GUIDs.add(guid);
		}
	}

	@Override
	public String toString()
	{
		// The tree shows this name, and AddressSuggestions matches groups on it.
		return this.groupName;
	}
}
