package webserviceclient;

import java.util.Date;

/**
 * <b>FBMSDateTime</b><br>
 * A point of time, shown in the format of its kind (e.g. in table cells).
 */
public class FBMSDateTime implements Comparable<FBMSDateTime>
{
	/** Kind: date and time of a mail or file. */
	public static final int mailDateTime = 0;
	/** Kind: date and time of a calendar entry. */
	public static final int calendarDateTime = 1;
	/** Kind: birthday (date only). */
	public static final int birthdayDate = 2;

	/** Milliseconds since 1970-01-01 UTC. */
	private long date = 0;
	/** Kind of format (0 mail, 1 calendar, 2 birthday). */
	private int kind = mailDateTime;

	/**
	 * Constructs a point of time.
	 * @param date Milliseconds since 1970-01-01 UTC.
	 * @param kind 0 = mail date-time, 1 = calendar date-time, 2 = birthday.
	 * @return The constructed FBMSDateTime instance.
	 */
	public static FBMSDateTime construct(long date, int kind)
	{
		FBMSDateTime dateTime = new FBMSDateTime();
		dateTime.date = date;
		dateTime.kind = kind;
		return dateTime;
	}

	/** Milliseconds since 1970-01-01 UTC. */
	public static long getDate(FBMSDateTime dateTime)
	{
		return dateTime.date;
	}

	@Override
	public int compareTo(FBMSDateTime other)
	{
		return Long.compare(this.date, other.date);
	}

	@Override
	public boolean equals(Object o)
	{
		return (o instanceof FBMSDateTime) && ((FBMSDateTime) o).date == this.date;
	}

	@Override
	public int hashCode()
	{
		return Long.hashCode(this.date);
	}

	/** The formatted point of time. */
	@Override
	public String toString()
	{
		if (this.kind == calendarDateTime)
		{
			return GeneralHelper.getCalendarDateTimeString(this.date);
		}
		if (this.kind == birthdayDate)
		{
			synchronized (GeneralHelper.birthdayDateFormat)
			{
				return GeneralHelper.birthdayDateFormat.format(new Date(this.date));
			}
		}
		return GeneralHelper.getMailDateTimeString(this.date);
	}
}
