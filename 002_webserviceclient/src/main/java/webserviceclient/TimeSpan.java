package webserviceclient;

/**
 * <b>TimeSpan</b><br>
 * A span of time in milliseconds (-1 = none, e.g. no reminder).
 */
public class TimeSpan implements Comparable<TimeSpan>
{
	/** Span in milliseconds, -1 = none. */
	private long timeSpan = -1;

	/**
	 * Constructs a time span.
	 * @param timeSpan Milliseconds, -1 = none.
	 * @return The constructed TimeSpan instance.
	 */
	public static TimeSpan construct(long timeSpan)
	{
		TimeSpan span = new TimeSpan();
		span.timeSpan = timeSpan;
		return span;
	}

	/** Span in milliseconds, -1 = none. */
	public static long getTimeSpan(TimeSpan span)
	{
		return span.timeSpan;
	}

	/** Span in whole minutes, -1 = none. */
	public static int getTimeSpanInMinutes(TimeSpan span)
	{
		if (span.timeSpan < 0)
		{
			return -1;
		}
		return (int) (span.timeSpan / 60000L);
	}

	/** The span as iCalendar duration (RFC 5545), e.g. P1DT2H15M or PT0S. */
	public static String getPeriodOfTimeString(TimeSpan span)
	{
		long seconds = Math.max(span.timeSpan, 0) / 1000L;
		long weeks = seconds / 604800L;
		if (weeks > 0 && seconds % 604800L == 0)
		{
			return "P" + weeks + "W";
		}
		long days = seconds / 86400L;
		seconds -= days * 86400L;
		long hours = seconds / 3600L;
		seconds -= hours * 3600L;
		long minutes = seconds / 60L;
		seconds -= minutes * 60L;
		StringBuilder sb = new StringBuilder("P");
		if (days > 0)
		{
			sb.append(days).append('D');
		}
		if (hours > 0 || minutes > 0 || seconds > 0 || days == 0)
		{
			sb.append('T');
			if (hours > 0)
			{
				sb.append(hours).append('H');
			}
			if (minutes > 0)
			{
				sb.append(minutes).append('M');
			}
			if (seconds > 0 || (hours == 0 && minutes == 0))
			{
				sb.append(seconds).append('S');
			}
		}
		return sb.toString();
	}

	@Override
	public int compareTo(TimeSpan other)
	{
		return Long.compare(this.timeSpan, other.timeSpan);
	}

	/** Short readable form, e.g. "1 d 2 h 15 min"; empty if there is no span. */
	@Override
	public String toString()
	{
		if (this.timeSpan < 0)
		{
			return "";
		}
		long minutes = this.timeSpan / 60000L;
		long days = minutes / 1440L;
		minutes -= days * 1440L;
		long hours = minutes / 60L;
		minutes -= hours * 60L;
		StringBuilder sb = new StringBuilder();
		if (days > 0)
		{
			sb.append(days).append(" d ");
		}
		if (hours > 0)
		{
			sb.append(hours).append(" h ");
		}
		if (minutes > 0 || sb.length() == 0)
		{
			sb.append(minutes).append(" min");
		}
		return sb.toString().trim();
	}
}
