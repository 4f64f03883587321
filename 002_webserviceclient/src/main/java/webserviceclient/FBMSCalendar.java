package webserviceclient;

import java.util.HashMap;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * <b>FBMSCalendar</b><br>
 * A calendar: the own one, the public calendar entries of an account or all public calendar entries.
 */
@SuppressWarnings("serial")
public class FBMSCalendar extends DefaultMutableTreeNode
{
	/** Shown name: account name of the calendar. */
	private String label = "";
	/** true: the calendar of the logged in account. */
	private boolean isOwnCalendar = false;
	/** true: the content was loaded from the server. */
	private boolean calendarLoaded = false;
	/** All entries by GUID. */
	private HashMap<String, CalendarEntry> entries = new HashMap<String, CalendarEntry>();

	/**
	 * Constructs a calendar of another account (or of all public calendar entries).
	 * @param accountName Account name (label) of the calendar.
	 * @return The constructed FBMSCalendar instance.
	 */
	public static FBMSCalendar construct(String accountName)
	{
		FBMSCalendar calendar = new FBMSCalendar();
		calendar.label = accountName;
		return calendar;
	}

	/**
	 * Constructs the calendar of the logged in account.
	 * @param accountName Account name (label) of the calendar.
	 * @return The constructed FBMSCalendar instance.
	 */
	public static FBMSCalendar constructOwnCalendar(String accountName)
	{
		FBMSCalendar calendar = construct(accountName);
		calendar.isOwnCalendar = true;
		return calendar;
	}

	/** Clears the entries before (re)loading; the reminder timers of the cleared entries stop. */
	public static void init(FBMSCalendar calendar)
	{
		synchronized (calendar)
		{
			for (CalendarEntry entry : calendar.entries.values())
			{
				CalendarEntry.stopTimer(entry);
			}
			calendar.entries = new HashMap<String, CalendarEntry>();
			calendar.calendarLoaded = false;
		}
	}

	public static void setLabel(String accountName, FBMSCalendar calendar)
	{
		calendar.label = accountName;
	}

	public static String getAccountName(FBMSCalendar calendar)
	{
		return calendar.label;
	}

	public static boolean getIsOwnCalendar(FBMSCalendar calendar)
	{
		return calendar.isOwnCalendar;
	}

	public static boolean getCalendarLoaded(FBMSCalendar calendar)
	{
		return calendar.calendarLoaded;
	}

	public static void setCalendarLoaded(FBMSCalendar calendar)
	{
		calendar.calendarLoaded = true;
	}

	public static void addEntry(CalendarEntry entry, FBMSCalendar calendar)
	{
		synchronized (calendar)
		{
			calendar.entries.put(CalendarEntry.getGuid(entry), entry);
		}
	}

	public static void removeEntry(CalendarEntry entry, FBMSCalendar calendar)
	{
		synchronized (calendar)
		{
			calendar.entries.remove(CalendarEntry.getGuid(entry));
		}
	}

	/** All entries by GUID (synchronize on the calendar while iterating). */
	public static HashMap<String, CalendarEntry> getAllEntries(FBMSCalendar calendar)
	{
		return calendar.entries;
	}

	@Override
	public String toString()
	{
		return this.label;
	}
}
