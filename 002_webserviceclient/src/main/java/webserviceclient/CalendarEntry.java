/*
 * Models one calendar event and computes when it next occurs, when its reminder is due, and how it
 * is written in iCalendar text. Instances come from the static construct methods, and every
 * accessor is static, taking the entry as its last argument. setRRule parses the rule text into
 * the freq, count, interval, by* and until fields, and getNextOccurrence dispatches on those
 * fields. Setters for the start, the rule or the lead time rerun checkReminding. checkReminding
 * either shows a ReminderForm at once or arms a one-shot Swing Timer of at most one hour, which
 * calls back through reCheckReminding. The timer and the displayed flag are guarded by
 * synchronizing on the entry, and stopTimer ends the cycle.
 */
package webserviceclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import javax.swing.Timer;

/**
 * The constructor is private, so every instance starts from the same defaults and is then filled
 * in by one of the construct overloads or the static setters.
 */
public class CalendarEntry
{
    /**
     * Exported as CLASS:PUBLIC when true and CLASS:PRIVATE otherwise.
     */
    private boolean isPublic;
    /**
     * Used both as the UID prefix in the exported VEVENT and as the toString result.
     */
    private String guid;
    private FBMSDateTime from;
    private FBMSDateTime to;
    /**
     * A span of -1 means no reminder: checkReminding returns early and appendVEVENTString writes
     * no VALARM block.
     */
    private TimeSpan remindBeforeStartTimeSpan;
    /**
     * Newline-separated list, grown by appendReminderRecipient.
     */
    private String reminderRecipients;
    private String summary;
    private String description;
    /**
     * Raw recurrence rule text; the derived fields declared further down only reflect it after
     * parseRRule has run.
     */
    private String rrule;
    private String location;
    private String resources;
    /**
     * Pending one-shot reminder timer; null until checkReminding first schedules one, and set back
     * to null by stopTimer.
     */
    private Timer timer;
    /**
     * Supplies the domain for the exported UID and the last load or logout time that decides
     * whether an overdue reminder is still shown.
     */
    private Session session;
    private String accountName;
    /**
     * Set once a reminder has been shown; for an entry without a rule it suppresses further
     * reminders until setFrom or setRemindBeforeStartTimeSpan clears it.
     */
    private boolean reminderDisplayed;

    /**
     * Text fields start as empty strings rather than null, so the isEmpty checks, the search and
     * the string concatenation below work on a fresh entry; from and to stay null here.
     */
    private CalendarEntry()
    {
        isPublic = false;
        guid = "";
        remindBeforeStartTimeSpan = TimeSpan.construct((long)-1);
        reminderRecipients = "";
        summary = "";
        description = "";
        rrule = "";
        location = "";
        resources = "";
        timer = null;
        session = null;
        accountName = "";

        reminderDisplayed = false;
    }

    /**
     * from and to remain null, so setFrom and setTo must be called before the entry is searched,
     * exported or checked for reminders.
     */
    public static CalendarEntry construct(Session session)
    {
        CalendarEntry entry = new CalendarEntry();
        entry.session = session;
        return entry;
    }

    /**
     * Start and end are the same instant, giving a zero-length event until setTo changes the end.
     */
    public static CalendarEntry construct(String summary, long date, Session session)
    {
        CalendarEntry entry = new CalendarEntry();
        entry.summary = summary;
        entry.from = FBMSDateTime.construct(date, 1);
        entry.to = FBMSDateTime.construct(date, 1);

        entry.session = session;
        return entry;
    }

    /**
     * Copies the event data but not guid, accountName, timer or the displayed flag, so the copy
     * starts with an empty guid and no pending reminder. The FBMSDateTime and TimeSpan fields are
     * plain reference assignments, so both entries point at the same objects.
     */
    public static CalendarEntry construct(CalendarEntry originalEntry, Session session)
    {
        CalendarEntry thisEntry = new CalendarEntry();
        thisEntry.isPublic = originalEntry.isPublic;
        thisEntry.summary = originalEntry.summary;
        thisEntry.from = originalEntry.from;
        thisEntry.to = originalEntry.to;
        thisEntry.remindBeforeStartTimeSpan = originalEntry.remindBeforeStartTimeSpan;
        thisEntry.reminderRecipients = originalEntry.reminderRecipients;
        thisEntry.location = originalEntry.location;
        thisEntry.resources = originalEntry.resources;
        thisEntry.description = originalEntry.description;
        thisEntry.rrule = originalEntry.rrule;
        // The derived recurrence fields are not copied, so the rule is parsed again. Without this,
        // freq would keep its default 0, which is the hourly code.
        if (!thisEntry.rrule.isEmpty())
        {
            parseRRule(thisEntry);
        }

        // No checkReminding call is made here, so a copied entry has no timer until one of the
        // rescheduling setters runs.
        thisEntry.session = session;
        return thisEntry;
    }

    /**
     * Matches when any of the seven listed fields contains the search text, with from and to
     * compared through their toString form. guid, rrule and accountName are not searched, and a
     * null from or to throws.
     */
    public static boolean calendarEntryMatchesSearchString(String searchStringToLower, CalendarEntry entry)
    {
        return (GeneralHelper.containsIgnoreCase(entry.summary, searchStringToLower)
                || GeneralHelper.containsIgnoreCase(entry.from.toString(), searchStringToLower)
                || GeneralHelper.containsIgnoreCase(entry.to.toString(), searchStringToLower)
                || GeneralHelper.containsIgnoreCase(entry.reminderRecipients, searchStringToLower)
                || GeneralHelper.containsIgnoreCase(entry.location, searchStringToLower)
                || GeneralHelper.containsIgnoreCase(entry.resources, searchStringToLower)
                || GeneralHelper.containsIgnoreCase(entry.description, searchStringToLower));
    }

    public static String getAccountName(CalendarEntry entry)
    {
        return entry.accountName;
    }

    public static void setAccountName(String accountName, CalendarEntry entry)
    {
        entry.accountName = accountName;
    }

    public static String getDescription(CalendarEntry entry)
    {
        return entry.description;
    }

    public static void setDescription(String description, CalendarEntry entry)
    {
        entry.description = description;
    }

    /**
     * An empty rule skips parsing and leaves the old derived fields in place. getNextOccurrence
     * ignores them because it tests rrule.isEmpty first. The displayed flag is not reset here,
     * unlike in setFrom.
     */
    public static void setRRule(String rrule, CalendarEntry entry)
    {
        entry.rrule = rrule;
        if (!entry.rrule.isEmpty())
        {
            parseRRule(entry);
        }

        // Passing null makes checkReminding compute the next occurrence itself from the current
        // time.
        checkReminding(null, entry);
    }

    public static String getRRule(CalendarEntry entry)
    {
        return entry.rrule;
    }

    public static FBMSDateTime getFrom(CalendarEntry entry)
    {
        return entry.from;
    }

    public static void setFrom(FBMSDateTime from, CalendarEntry entry)
    {
        entry.from = from;
        // Clearing the flag lets a moved event show its reminder again, even if it has no rule.
        entry.reminderDisplayed = false;
        checkReminding(null, entry);
    }

    public static String getGuid(CalendarEntry entry)
    {
        return entry.guid;
    }

    public static void setGuid(String guid, CalendarEntry entry)
    {
        entry.guid = guid;
    }

    public static boolean getIsPublic(CalendarEntry entry)
    {
        return entry.isPublic;
    }

    public static void setIsPublic(boolean isPublic, CalendarEntry entry)
    {
        entry.isPublic = isPublic;
    }

    /**
     * Same effect as setGuid.
     */
    public static void setGUID(String guid, CalendarEntry entry)
    {
        entry.guid = guid;
    }

    public static String getLocation(CalendarEntry entry)
    {
        return entry.location;
    }

    public static void setLocation(String location, CalendarEntry entry)
    {
        entry.location = location;
    }

    public static TimeSpan getRemindBeforeStartTimeSpan(CalendarEntry entry)
    {
        return entry.remindBeforeStartTimeSpan;
    }

    public static void setRemindBeforeStartTimeSpan(TimeSpan remindBeforeStartTimeSpan, CalendarEntry entry)
    {
        entry.remindBeforeStartTimeSpan = remindBeforeStartTimeSpan;
        // A new lead time can make the reminder due again, so the displayed flag is cleared before
        // rescheduling.
        entry.reminderDisplayed = false;
        checkReminding(null, entry);
    }

    public static String getResources(CalendarEntry entry)
    {
        return entry.resources;
    }

    public static void setResources(String resources, CalendarEntry entry)
    {
        entry.resources = resources;
    }

    public static String getSummary(CalendarEntry entry)
    {
        return entry.summary;
    }

    public static void setSummary(String summary, CalendarEntry entry)
    {
        entry.summary = summary;
    }

    public static FBMSDateTime getTo(CalendarEntry entry)
    {
        return entry.to;
    }

    public static void setTo(FBMSDateTime to, CalendarEntry entry)
    {
        // Unlike setFrom, this does not reschedule, since reminder timing depends only on the
        // start.
        entry.to = to;
    }

    public static String getReminderRecipients(CalendarEntry entry)
    {
        return entry.reminderRecipients;
    }

    public static void setReminderRecipients(String reminderRecipients, CalendarEntry entry)
    {
        entry.reminderRecipients = reminderRecipients;
    }

    public static void appendReminderRecipient(String reminderRecipient, CalendarEntry entry)
    {
        // A newline is always put before the new recipient, so starting from "" and appending "a"
        // gives "\na".
        entry.reminderRecipients = entry.reminderRecipients + "\n" + reminderRecipient;
    }

    /**
     * Runs as the timer callback. If stopTimer has set the timer to null in the meantime, it does
     * nothing, so a stopped entry is not rearmed. It passes the occurrence fixed when the timer
     * was armed, so repeated hourly wakeups keep aiming at the same event time.
     */
    private static void reCheckReminding(long nextOccurrence, CalendarEntry entry)
    {
        synchronized (entry)
        {
            if (entry.timer == null)return;
            checkReminding(nextOccurrence, entry);
        }
    }

    /**
     * count -1 means unlimited, interval defaults to 1, and until holds milliseconds; parseRRule
     * resets all of these on every parse.
     */
    private int count = -1;
    private Integer bymonthday;
    private Integer bymonth;
    private ArrayList<String> byday;
    private Integer bysetpos;
    private int interval = 1;
    private Long until;

    /**
     * Returns the next occurrence time in milliseconds, 0 once the series has ended, or the start
     * itself when there is no usable rule, even if that start lies in the past.
     */
    public static long getNextOccurrence(long now, CalendarEntry entry)
    {
        // freq is noRecurrence when FREQ is missing or has a value other than the five handled
        // names.
        if (entry.rrule.isEmpty() || entry.freq == noRecurrence)
        {
            return FBMSDateTime.getDate(entry.from);
        }
        else
        {
            // Example: UNTIL parsed to a moment one day before now gives 0, which checkReminding
            // treats as no further occurrence.
            if (entry.until != null && entry.until < now)
            {
                return 0;
            }

            switch(entry.freq)
            {
                case hourly:
                    return handleHourly(now, entry);
                case daily:
                    return handleDaily(now, entry);
                case weekly:
                    return handleWeekly(now, entry);
                case monthly:
                    return handleMonthly(now, entry);
                // Any freq value not matched above is handled as yearly.
                default: // yearly
                    return handleYearly(now, entry);
            }
        }
    }

    /**
     * Resets every derived field first, so keys missing from a new rule do not keep values from an
     * earlier one. It then splits the rule on ';' and each part on '=', matching keys
     * case-insensitively. Example: "FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE" gives freq weekly,
     * interval 2 and byday [MO, WE], with the other fields left at their defaults.
     */
    public static void parseRRule(CalendarEntry entry)
    {
        entry.freq = noRecurrence;
        entry.count = -1;
        entry.bymonthday = null;
        entry.bymonth = null;
        entry.byday = null;
        entry.bysetpos = null;
        entry.interval = 1;
        entry.until = null;

        ArrayList<String> tmp = GeneralHelper.nonRegexSplit(entry.rrule, ";");

        // A non-numeric value, for example "INTERVAL=x", ends the loop through the empty catch
        // below. Keys read before it keep their values, and later keys stay at their defaults.
        try
        {
            for (String s : tmp)
            {
                ArrayList<String> tmp2 = GeneralHelper.nonRegexSplit(s, "=");

                s = tmp2.get(0).trim();

                // Parts without '=' are skipped. The key is trimmed before this test, so tmp2
                // always has at least one element.
                if (tmp2.size() < 2) continue;

                if (s.equalsIgnoreCase("freq"))
                {
                    // Unknown values such as "secondly" or "minutely" leave freq at noRecurrence,
                    // so the entry behaves as a single event.
                    String freq = tmp2.get(1).trim().toLowerCase();

                    if (freq.equals("hourly"))
                    {
                        entry.freq = hourly;
                    }
                    else if (freq.equals("daily"))
                    {
                        entry.freq = daily;
                    }
                    else if (freq.equals("weekly"))
                    {
                        entry.freq = weekly;
                    }
                    else if (freq.equals("monthly"))
                    {
                        entry.freq = monthly;
                    }
                    else if (freq.equals("yearly"))
                    {
                        entry.freq = yearly;
                    }
                }
                else if (s.equalsIgnoreCase("interval"))
                {
                    entry.interval = Integer.parseInt(tmp2.get(1).trim());
                }
                else if (s.equalsIgnoreCase("bymonthday"))
                {
                    entry.bymonthday = Integer.parseInt(tmp2.get(1).trim());
                }
                else if (s.equalsIgnoreCase("bymonth"))
                {
                    entry.bymonth = Integer.parseInt(tmp2.get(1).trim());
                }
                else if (s.equalsIgnoreCase("byday"))
                {
                    // Day codes are stored as written; the handlers lower-case them and ignore any
                    // that are not two-letter weekday codes.
                    entry.byday = GeneralHelper.nonRegexSplit(tmp2.get(1).trim(), ",");
                }
                else if (s.equalsIgnoreCase("count"))
                {
                    entry.count = Integer.parseInt(tmp2.get(1).trim());
                }
                else if (s.equalsIgnoreCase("bysetpos"))
                {
                    entry.bysetpos = Integer.parseInt(tmp2.get(1).trim());
                }
                else if (s.equalsIgnoreCase("until"))
                {
                    try
                    {
                        // UNTIL is read in GMT; an unparsable value leaves until null, which means
                        // the series has no end date.
                        entry.until = GeneralHelper.parseICSDateTimeString(tmp2.get(1).trim(), GeneralHelper.gmtTimeZone);
                    }
                    catch (Throwable ex)
                    {
                        entry.until = null;
                    }
                }
            }
        }
        catch (Throwable e)
        {}
    }

    /**
     * Finds a year on the series near now, then applies BYMONTHDAY and BYMONTH, or BYDAY and
     * BYSETPOS, or plain stepping. Calendar.add is used for years, so the month, day and clock
     * time of the start carry over.
     */
    private static long handleYearly(long now, CalendarEntry entry)
    {
        long start = FBMSDateTime.getDate(entry.from);
        long diff = now-start;
        // At or before the start, the start itself is the next occurrence.
        if (diff <= 0)return start;

        Calendar cal = new GregorianCalendar(Locale.ENGLISH);

        // The last occurrence is interval*(count-1) years after the start. Example: count 3 and
        // interval 2 end the series 4 years after the start, and 0 is returned once that moment is
        // past.
        if (entry.count > 0)
        {
            cal.setTimeInMillis(start);
            cal.add(Calendar.YEAR, entry.interval*(entry.count-1));
            long endTime = cal.getTimeInMillis();
            if (endTime < now)return 0;
        }

        // Den interval berücksichtigen => jedes x-te Jahr muss ein Termin sein.
        // start ist der Punkt, an dem der Termin startet.
        cal.setTimeInMillis(start);
        // This is a rough estimate based on a 365-day year. Rounding up by interval-mod always
        // makes the added year count a multiple of interval, so the calendar stays on the series.
        // Example with interval 1: 3.5 years after the start gives quotient 3, and the steps below
        // move on from start+3 years.
        long quotient = diff/(365L*24*60*60*1000*(long)entry.interval);
        long mod = quotient%entry.interval;
        if (mod != 0)
        {
            quotient += (entry.interval-mod);
        }
        cal.add(Calendar.YEAR, (int)quotient);

        long endTime = cal.getTimeInMillis();
        // Steps back whole intervals until the candidate is not after now, so each branch below
        // starts from a series year at or before now.
        while (endTime > now)
        {
            cal.add(Calendar.YEAR, -entry.interval);
            endTime = cal.getTimeInMillis();
        }

        // Jetzt hat man das richtige Jahr. Es sind nun noch die bymonth und byday etc. zu behandeln.

        if (entry.bymonthday != null)
        {
            // If the anchor year's month is already past BYMONTH, that year's date has gone, so
            // the search starts one interval later.
            if (entry.bymonth != null && cal.get(Calendar.MONTH)+1 > entry.bymonth)
            {
                cal.add(Calendar.YEAR, entry.interval);
            }

            if (entry.bymonth != null)
            {
                cal.set(Calendar.MONTH, entry.bymonth-1);
            }
            // With the month fixed, the loop below advances whole intervals until the date is not
            // before now. Example: BYMONTH=3 and BYMONTHDAY=15 checked in April move on to 15
            // March of the next series year.
            cal.set(Calendar.DAY_OF_MONTH, entry.bymonthday);

            endTime = cal.getTimeInMillis();

            while (endTime < now)
            {
                cal.add(Calendar.YEAR, entry.interval);
                endTime = cal.getTimeInMillis();
            }

            return endTime;
        }
        else if (entry.byday != null)
        {
            // This branch unboxes bymonth and bysetpos, so the rule must contain both BYMONTH and
            // BYSETPOS.
            cal.set(Calendar.MONTH, entry.bymonth-1);

            // bysetpos: -1 => immer die letzte im Monat. 2 => immer die zweite im Monat.

            while (true)
            {
                // The starting value is the identity for the choice below: a negative BYSETPOS
                // keeps the latest matching day, and any other value keeps the earliest.
                long rTime;
                if (entry.bysetpos < 0)
                {
                    rTime = Long.MIN_VALUE;
                }
                else
                {
                    rTime = Long.MAX_VALUE;
                }

                for (String day : entry.byday)
                {
                    day = day.toLowerCase();

                    long millis;
                    // Day codes map to Calendar's DAY_OF_WEEK numbering, where 1 is Sunday and 7
                    // is Saturday. DAY_OF_WEEK_IN_MONTH then picks the BYSETPOS-th such weekday in
                    // the month, counting from the end when it is negative.
                    switch (day)
                    {
                        case "su":
                            cal.set(Calendar.DAY_OF_WEEK, 1);
                            cal.set(Calendar.DAY_OF_WEEK_IN_MONTH, entry.bysetpos);
                            millis = cal.getTimeInMillis();
                            if (entry.bysetpos < 0)
                            {
                                if (millis > rTime) rTime = millis;
                            }
                            else
                            {
                                if (millis < rTime) rTime = millis;
                            }
                            break;
                        case "mo":
                            cal.set(Calendar.DAY_OF_WEEK, 2);
                            cal.set(Calendar.DAY_OF_WEEK_IN_MONTH, entry.bysetpos);
                            millis = cal.getTimeInMillis();
                            if (entry.bysetpos < 0)
                            {
                                if (millis > rTime) rTime = millis;
                            }
                            else
                            {
                                if (millis < rTime) rTime = millis;
                            }
                            break;
                        case "tu":
                            cal.set(Calendar.DAY_OF_WEEK, 3);
                            cal.set(Calendar.DAY_OF_WEEK_IN_MONTH, entry.bysetpos);
                            millis = cal.getTimeInMillis();
                            if (entry.bysetpos < 0)
                            {
                                if (millis > rTime) rTime = millis;
                            }
                            else
                            {
                                if (millis < rTime) rTime = millis;
                            }
                            break;
                        case "we":
                            cal.set(Calendar.DAY_OF_WEEK, 4);
                            cal.set(Calendar.DAY_OF_WEEK_IN_MONTH, entry.bysetpos);
                            millis = cal.getTimeInMillis();
                            if (entry.bysetpos < 0)
                            {
                                if (millis > rTime) rTime = millis;
                            }
                            else
                            {
                                if (millis < rTime) rTime = millis;
                            }
                            break;
                        case "th":
                            cal.set(Calendar.DAY_OF_WEEK, 5);
                            cal.set(Calendar.DAY_OF_WEEK_IN_MONTH, entry.bysetpos);
                            millis = cal.getTimeInMillis();
                            if (entry.bysetpos < 0)
                            {
                                if (millis > rTime) rTime = millis;
                            }
                            else
                            {
                                if (millis < rTime) rTime = millis;
                            }
                            break;
                        case "fr":
                            cal.set(Calendar.DAY_OF_WEEK, 6);
                            cal.set(Calendar.DAY_OF_WEEK_IN_MONTH, entry.bysetpos);
                            millis = cal.getTimeInMillis();
                            if (entry.bysetpos < 0)
                            {
                                if (millis > rTime) rTime = millis;
                            }
                            else
                            {
                                if (millis < rTime) rTime = millis;
                            }
                            break;
                        case "sa":
                            cal.set(Calendar.DAY_OF_WEEK, 7);
                            cal.set(Calendar.DAY_OF_WEEK_IN_MONTH, entry.bysetpos);
                            millis = cal.getTimeInMillis();
                            if (entry.bysetpos < 0)
                            {
                                if (millis > rTime) rTime = millis;
                            }
                            else
                            {
                                if (millis < rTime) rTime = millis;
                            }
                            break;
                    }
                }

                // The chosen day is before now, so the search restarts from the year anchor,
                // because the set calls above moved the day, and advances one interval.
                if (rTime < now)
                {
                    cal.setTimeInMillis(endTime);
                    cal.add(Calendar.YEAR, entry.interval);
                    endTime = cal.getTimeInMillis();
                }
                else
                {
                    return rTime;
                }
            }
        }
        else
        {
            // Without BY rules, the start's own date repeats every interval years; stepping
            // forward gives the first one at or after now.
            while (endTime < now)
            {
                cal.add(Calendar.YEAR, entry.interval);
                endTime = cal.getTimeInMillis();
            }

            return endTime;
        }
    }

    /**
     * Returns the end of the current whole period after the start. Example: start 0, now 2500 ms
     * and interval "1" give quotient 2 and the result 3000. A null interval string means 1, and
     * once more than countI periods have passed the result is 0.
     */
    private static long handleSecondly(int countI, String interval, long now, CalendarEntry entry)
    {
        long start = FBMSDateTime.getDate(entry.from);
        long diff = now-start;
        if (diff <= 0)return start;

        int intervalI = 1;

        if (interval != null)
        {
            intervalI = Integer.parseInt(interval);
        }

        long quotient = diff/(1000*intervalI);

        if (countI > 0 && quotient > countI)
        {
            return 0;
        }

        return (quotient+1)*1000*intervalI+start;
    }

    /**
     * Works like handleSecondly with 60000 ms periods. Example: start 0, now 150000 and a null
     * interval give quotient 2 and the result 180000.
     */
    private static long handleMinutely(int countI, String interval, long now, CalendarEntry entry)
    {
        long start = FBMSDateTime.getDate(entry.from);
        long diff = now-start;
        if (diff <= 0)return start;

        int intervalI = 1;

        if (interval != null)
        {
            intervalI = Integer.parseInt(interval);
        }

        long quotient = diff/(60000L*intervalI);

        if (countI > 0 && quotient > countI)
        {
            return 0;
        }

        return (quotient+1)*60000*intervalI+start;
    }

    // Count is in here implemented
    private static long handleHourly(long now, CalendarEntry entry)
    {
        // Occurrence k lies k*interval hours after the start, and quotient counts the whole
        // periods that have passed. The result is the next occurrence strictly after now. Example:
        // interval 2 and now 3 h after the start give quotient 1 and the result start+4 h. With
        // count 3 the last occurrence is at index 2, so 5 h after the start gives quotient 2 and
        // the result 0.
        long start = FBMSDateTime.getDate(entry.from);
        long diff = now-start;
        if (diff <= 0)return start;

        long quotient = diff/(60*60*1000*(long)entry.interval);

        if (entry.count > 0 && quotient >= entry.count-1)
        {
            return 0;
        }

        // The first factor is a long, so the product is computed in long arithmetic.
        return (quotient+1)*60*60*1000*entry.interval+start;
    }

    // Count is in here implemented
    private static long handleDaily(long now, CalendarEntry entry)
    {
        // Uses calendar day arithmetic, so each occurrence keeps the start's clock time. The count
        // check and the interval rounding follow the same scheme as handleYearly.
        long start = FBMSDateTime.getDate(entry.from);
        long diff = now-start;
        if (diff <= 0)return start;

        Calendar cal = new GregorianCalendar(Locale.ENGLISH);

        if (entry.count > 0)
        {
            cal.setTimeInMillis(start);
            cal.add(Calendar.DAY_OF_YEAR, entry.interval*(entry.count-1));
            long endTime = cal.getTimeInMillis();
            if (endTime < now)return 0;
        }

        // Den interval berücksichtigen => jeden x-ten Tag muss ein Termin sein.
        // start ist der Punkt, an dem der Termin startet.
        cal.setTimeInMillis(start);
        // Example with interval 1: start Monday 09:00 and now Wednesday 10:00 give quotient 2, so
        // Wednesday 09:00 is tried, which is before now, and the loop below returns Thursday
        // 09:00.
        long quotient = diff/(24*60*60*1000*(long)entry.interval);
        long mod = quotient%entry.interval;
        if (mod != 0)
        {
            quotient += (entry.interval-mod);
        }
        cal.add(Calendar.DAY_OF_YEAR, (int)quotient);

        long endTime = cal.getTimeInMillis();
        // Only forward steps are taken here, so the result is never before now.
        while (endTime < now)
        {
            cal.add(Calendar.DAY_OF_YEAR, entry.interval);
            endTime = cal.getTimeInMillis();
        }

        return endTime;
    }

    // Count is in here implemented
    private static long handleWeekly(long now, CalendarEntry entry)
    {
        // Aligns to the latest series week not after now, then, for BYDAY, returns the first
        // listed weekday in that week that is not before now, moving on one interval of weeks when
        // none qualifies. Days are tried in BYDAY order, so with BYDAY=FR,MO the Friday is
        // returned even when the Monday of that week also lies ahead.
        long start = FBMSDateTime.getDate(entry.from);
        long diff = now-start;
        if (diff <= 0)return start;

        Calendar cal = new GregorianCalendar(Locale.ENGLISH);

        if (entry.count > 0)
        {
            cal.setTimeInMillis(start);
            cal.add(Calendar.WEEK_OF_YEAR, entry.interval*(entry.count-1));
            long endTime = cal.getTimeInMillis();
            if (endTime < now)return 0;
        }

        // Den interval berücksichtigen => jede x-te Woche muss ein Termin sein.
        // start ist der Punkt, an dem der Termin startet.
        cal.setTimeInMillis(start);
        long quotient = diff/(7*24*60*60*1000*(long)entry.interval);
        long mod = quotient%entry.interval;
        if (mod != 0)
        {
            quotient += (entry.interval-mod);
        }
        cal.add(Calendar.WEEK_OF_YEAR, (int)quotient);

        long endTime = cal.getTimeInMillis();
        // Stepping back ensures that weekdays earlier in the anchor week are considered before
        // moving forward.
        while (endTime > now)
        {
            cal.add(Calendar.WEEK_OF_YEAR, -entry.interval);
            endTime = cal.getTimeInMillis();
        }

        if (entry.byday != null)
        {
            // byday bedeutet, dass jede x-te Woche an mehreren Wochentagen ein Ereignis stattfindet.
            // Wenn das ganze Datum (mit Uhrzeit etc.) vor now liegt, wird dieser hier wieder mit dem interval hochgezählt (immer auf eine bestimmte Woche bezogen!).

            while (true)
            {
                // Stays false when BYDAY holds no recognized code. The loop then breaks into plain
                // weekly stepping instead of repeating forever.
                boolean matched = false;
                for (String d : entry.byday)
                {
                    d = d.toLowerCase();

                    switch (d)
                    {
                        case "su":
                            cal.set(Calendar.DAY_OF_WEEK, 1);
                            long rTime = cal.getTimeInMillis();
                            if (rTime >= now)
                            {
                                return rTime;
                            }
                            break;
                        case "mo":
                            cal.set(Calendar.DAY_OF_WEEK, 2);
                            rTime = cal.getTimeInMillis();
                            if (rTime >= now)
                            {
                                return rTime;
                            }
                            break;
                        case "tu":
                            cal.set(Calendar.DAY_OF_WEEK, 3);
                            rTime = cal.getTimeInMillis();
                            if (rTime >= now)
                            {
                                return rTime;
                            }
                            break;
                        case "we":
                            cal.set(Calendar.DAY_OF_WEEK, 4);
                            rTime = cal.getTimeInMillis();
                            if (rTime >= now)
                            {
                                return rTime;
                            }
                            break;
                        case "th":
                            cal.set(Calendar.DAY_OF_WEEK, 5);
                            endTime = cal.getTimeInMillis();
                            if (endTime >= now)
                            {
                                return endTime;
                            }
                            break;
                        case "fr":
                            cal.set(Calendar.DAY_OF_WEEK, 6);
                            rTime = cal.getTimeInMillis();
                            if (rTime >= now)
                            {
                                return rTime;
                            }
                            break;
                        case "sa":
                            cal.set(Calendar.DAY_OF_WEEK, 7);
                            rTime = cal.getTimeInMillis();
                            if (rTime >= now)
                            {
                                return rTime;
                            }
                            break;
                        default:
                            // continue skips the matched flag for unrecognized codes.
                            continue;
                    }
                    matched = true;
                }

                if (!matched)
                {
                    break;
                }

                // Restarts from the week anchor, because the DAY_OF_WEEK set calls moved the
                // calendar day, then advances one interval.
                cal.setTimeInMillis(endTime);
                cal.add(Calendar.WEEK_OF_YEAR, entry.interval);

                endTime = cal.getTimeInMillis();
            }
        }

        // Plain weekly stepping from the anchor is also the fallback when BYDAY held no usable
        // code.
        while (endTime < now)
        {
            cal.add(Calendar.WEEK_OF_YEAR, entry.interval);
            endTime = cal.getTimeInMillis();
        }

        return endTime;
    }

    // Count is in here implemented
    private static long handleMonthly(long now, CalendarEntry entry)
    {
        // Same scheme as handleYearly, with a 30-day month estimate and calendar month arithmetic.
        // Example for BYMONTHDAY=20: start 10 January 09:00 and now 25 March give quotient 2 and
        // anchor 10 March 09:00. Setting the day gives 20 March, which is before now, so 20 April
        // 09:00 is returned.
        long start = FBMSDateTime.getDate(entry.from);
        long diff = now-start;
        if (diff <= 0)return start;

        Calendar cal = new GregorianCalendar(Locale.ENGLISH);

        if (entry.count > 0)
        {
            cal.setTimeInMillis(start);
            cal.add(Calendar.MONTH, entry.interval*(entry.count-1));
            long endTime = cal.getTimeInMillis();
            if (endTime < now)return 0;
        }

        // Den interval berücksichtigen => jeden x-ten Monat muss ein Termin sein.
        // start ist der Punkt, an dem der Termin startet.
        cal.setTimeInMillis(start);
        long quotient = diff/(30L*24*60*60*1000*(long)entry.interval);
        // Rounding up keeps the added month count a multiple of interval, so the anchor stays on
        // the series.
        long mod = quotient%entry.interval;
        if (mod != 0)
        {
            quotient += (entry.interval-mod);
        }
        cal.add(Calendar.MONTH, (int)quotient);

        long endTime = cal.getTimeInMillis();
        while (endTime > now)
        {
            cal.add(Calendar.MONTH, -entry.interval);
            endTime = cal.getTimeInMillis();
        }

        if (entry.bymonthday != null)
        {
            // bymonthday bedeutet, dass an diesem Tag im Monat ein Ereignis stattfindet.

            cal.set(Calendar.DAY_OF_MONTH, entry.bymonthday);

            endTime = cal.getTimeInMillis();

            while (endTime < now)
            {
                cal.add(Calendar.MONTH, entry.interval);
                endTime = cal.getTimeInMillis();
            }

            return endTime;
        }
        else if (entry.byday != null)
        {
            // byday bedeutet, dass an mehreren Wochentagen ein Ereignis stattfindet.
            // Wenn das ganze Datum (mit Uhrzeit etc.) vor now liegt, wird dieser hier wieder mit dem interval hochgezählt.

            // bysetpos: -1 => immer die letzte im Monat. 2 => immer die zweite im Monat.

            while (true)
            {
                long rTime;
                // MIN_VALUE and MAX_VALUE let the first matching day always win the
                // latest-or-earliest comparison below.
                if (entry.bysetpos < 0)
                {
                    rTime = Long.MIN_VALUE;
                }
                else
                {
                    rTime = Long.MAX_VALUE;
                }

                for (String day : entry.byday)
                {
                    day = day.toLowerCase();

                    long millis;
                    switch (day)
                    {
                        case "su":
                            cal.set(Calendar.DAY_OF_WEEK, 1);
                            cal.set(Calendar.DAY_OF_WEEK_IN_MONTH, entry.bysetpos);
                            millis = cal.getTimeInMillis();
                            if (entry.bysetpos < 0)
                            {
                                if (millis > rTime) rTime = millis;
                            }
                            else
                            {
                                if (millis < rTime) rTime = millis;
                            }
                            break;
                        case "mo":
                            cal.set(Calendar.DAY_OF_WEEK, 2);
                            cal.set(Calendar.DAY_OF_WEEK_IN_MONTH, entry.bysetpos);
                            millis = cal.getTimeInMillis();
                            if (entry.bysetpos < 0)
                            {
                                if (millis > rTime) rTime = millis;
                            }
                            else
                            {
                                if (millis < rTime) rTime = millis;
                            }
                            break;
                        case "tu":
                            cal.set(Calendar.DAY_OF_WEEK, 3);
                            cal.set(Calendar.DAY_OF_WEEK_IN_MONTH, entry.bysetpos);
                            millis = cal.getTimeInMillis();
                            if (entry.bysetpos < 0)
                            {
                                if (millis > rTime) rTime = millis;
                            }
                            else
                            {
                                if (millis < rTime) rTime = millis;
                            }
                            break;
                        case "we":
                            cal.set(Calendar.DAY_OF_WEEK, 4);
                            cal.set(Calendar.DAY_OF_WEEK_IN_MONTH, entry.bysetpos);
                            millis = cal.getTimeInMillis();
                            if (entry.bysetpos < 0)
                            {
                                if (millis > rTime) rTime = millis;
                            }
                            else
                            {
                                if (millis < rTime) rTime = millis;
                            }
                            break;
                        case "th":
                            cal.set(Calendar.DAY_OF_WEEK, 5);
                            cal.set(Calendar.DAY_OF_WEEK_IN_MONTH, entry.bysetpos);
                            millis = cal.getTimeInMillis();
                            if (entry.bysetpos < 0)
                            {
                                if (millis > rTime) rTime = millis;
                            }
                            else
                            {
                                if (millis < rTime) rTime = millis;
                            }
                            break;
                        case "fr":
                            cal.set(Calendar.DAY_OF_WEEK, 6);
                            cal.set(Calendar.DAY_OF_WEEK_IN_MONTH, entry.bysetpos);
                            millis = cal.getTimeInMillis();
                            if (entry.bysetpos < 0)
                            {
                                if (millis > rTime) rTime = millis;
                            }
                            else
                            {
                                if (millis < rTime) rTime = millis;
                            }
                            break;
                        case "sa":
                            cal.set(Calendar.DAY_OF_WEEK, 7);
                            cal.set(Calendar.DAY_OF_WEEK_IN_MONTH, entry.bysetpos);
                            millis = cal.getTimeInMillis();
                            if (entry.bysetpos < 0)
                            {
                                if (millis > rTime) rTime = millis;
                            }
                            else
                            {
                                if (millis < rTime) rTime = millis;
                            }
                            break;
                    }
                }

                // When the best candidate is before now, the search restarts from the month anchor
                // and advances interval months.
                if (rTime < now)
                {
                    cal.setTimeInMillis(endTime);
                    cal.add(Calendar.MONTH, entry.interval);
                    endTime = cal.getTimeInMillis();
                }
                else
                {
                    return rTime;
                }
            }
        }
        else
        {
            // Without BY rules, the start's day of month repeats every interval months.
            while (endTime < now)
            {
                cal.add(Calendar.MONTH, entry.interval);
                endTime = cal.getTimeInMillis();
            }

            return endTime;
        }
    }

    // Calls that need the next occurance to be calculated should use the same moment of time (now!).
    public static void checkReminding(Long nextOccurrence, CalendarEntry entry)
    {
        synchronized(entry)
        {
            if (entry.timer != null)
            {
                entry.timer.stop();
            }

            if (entry.reminderDisplayed && entry.rrule.isEmpty())return;

            if (TimeSpan.getTimeSpan(entry.remindBeforeStartTimeSpan) == -1)return;

            long now = System.currentTimeMillis();

            if (nextOccurrence == null)
            {
                try
                {
                    nextOccurrence = getNextOccurrence(now, entry);
                }
                catch (Throwable ex)
                {
                    nextOccurrence = FBMSDateTime.getDate(entry.from);
                }
            }

            if (nextOccurrence == 0)return;

            // Example: an occurrence at 10:00 with a 15-minute lead gives 09:45.
            long pointOfTimeToRemind = nextOccurrence-TimeSpan.getTimeSpan(entry.remindBeforeStartTimeSpan);

            // The reminder is due or overdue, so it is handled now instead of being scheduled.
            if (pointOfTimeToRemind < now)
            {
                // Erinnerung nur anzeigen, wenn der Erinnerungszeitpunkt nicht vor dem letzten Laden bzw. Logout liegt.

                if (pointOfTimeToRemind >= Session.getCalendarLastLoadedOrLastLogout(entry.session))
                {
                    // The form is constructed with the occurrence time, so it refers to that
                    // specific instance of a recurring event.
                    ReminderForm.construct(nextOccurrence, entry, entry.session).setVisible(true);

                    entry.reminderDisplayed = true;

                    long followingOccurrence = 0;
                    try
                    {
                        // Searching from one millisecond after the shown occurrence finds the next
                        // instance of the series. For an entry without a rule this returns the
                        // same start, so the greater-than test below prevents recursion. A result
                        // of 0 also fails that test.
                        followingOccurrence = getNextOccurrence(nextOccurrence + 1, entry);
                    }
                    catch (Throwable ex)
                    {}

                    if (followingOccurrence > nextOccurrence)
                    {
                        checkReminding(followingOccurrence, entry);
                    }
                }
                return;
            }

            // The delay runs until the remind point. It is capped to one hour, which also keeps
            // the int cast below in range. Example: a remind point 3 hours away wakes the timer
            // after 1 h, 1 h and 1 h, and each wakeup recomputes the remaining delay for the same
            // occurrence before the form is shown.
            long lDelay = pointOfTimeToRemind-now;

            // Max delay (eine Stunde).
            if (lDelay > 1000*60*60)lDelay = 1000*60*60;

            final long nOccurrence = nextOccurrence;

            // javax.swing.Timer runs its listener on the event dispatch thread, so reminders fired
            // by the timer are shown from that thread.
            entry.timer = new Timer((int)lDelay, new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    reCheckReminding(nOccurrence, entry);
                }
            } );
            // One-shot: each firing reenters checkReminding, which arms a fresh timer when the
            // reminder is still not due.
            entry.timer.setRepeats(false);
            entry.timer.start();
        }
    }

    /**
     * Nulling the timer after stopping it makes a callback already in flight return without
     * rescheduling. A later rescheduling setter or checkReminding call arms a new timer again.
     */
    public static void stopTimer(CalendarEntry entry)
    {
        synchronized (entry)
        {
            if (entry.timer != null)
            {
                entry.timer.stop();
                entry.timer = null;
            }
        }
    }

    /**
     * The guid is the entry's string form, so it is empty for entries built without setGuid.
     */
    @Override
    public String toString()
    {
        return guid;
    }

    /**
     * Codes stored in freq by parseRRule. A never-parsed entry has freq 0, the hourly code, and
     * only the rrule.isEmpty test in getNextOccurrence keeps it from being treated as hourly.
     */
    public static final int hourly = 0;
    public static final int daily = 1;
    public static final int weekly = 2;
    public static final int monthly = 3;
    public static final int yearly = 4;
    public static final int noRecurrence = 5;

    private int freq;

    // Zeilenfaltung (RFC 5545)
    private static void appendFoldedLines(int lineLength, String whatToFold, final FBMSStringBuilder sb)
    {
        if (lineLength+whatToFold.length() <= 75) // bis einschliesslich. Die 76. Stelle würde sonst schon über das erlaubte Maximum hinausgehen.
        {
            sb.append(whatToFold.replace("\n", "\\n")); // Geht sonst nicht mit dem RFC konform...
            return;
        }

        for (int i = 0;i < whatToFold.length(); i++)
        {
            if (lineLength > 75) // maximale Zeilenlänge
            {
                sb.append("\r\n\t"); // Einrückkung mit Tabulator. Das ist die Faltung.

                lineLength = 1;
            }

            if (whatToFold.charAt(i) == '\n') // Eigene Zeilenumbrüche als \n maskieren
            {
                sb.append("\\n");
                // The escape adds two characters, and both count toward the folding limit.
                lineLength += 2;
            }
            else
            {
                sb.append(whatToFold.charAt(i));
                ++lineLength;
            }
        }
    }

    /**
     * Writes one VEVENT block with CRLF line ends: a UID made of guid@domain, the class, start,
     * end and stamp in UTC, four folded text properties written even when empty, RRULE only when a
     * rule is set, and a display alarm when the lead time is 0 or more.
     */
    public static void appendVEVENTString(final FBMSStringBuilder sb, CalendarEntry entry)
    {
        sb.appendWithCRLF("BEGIN:VEVENT");

        sb.append("UID:").append(entry.guid).append("@").appendWithCRLF(Session.getDomain(entry.session)); // Sollte keine Sonderzeichen enthalten

        if (entry.isPublic)
        {
            sb.appendWithCRLF("CLASS:PUBLIC");
        }
        else
        {
            sb.appendWithCRLF("CLASS:PRIVATE");
        }

        sb.append("DTSTART:");
        GeneralHelper.appendUTCDateTimeString(FBMSDateTime.getDate(entry.from), sb);
        sb.appendCRLF();

        sb.append("DTEND:");
        GeneralHelper.appendUTCDateTimeString(FBMSDateTime.getDate(entry.to), sb);
        sb.appendCRLF();

        sb.append("DTSTAMP:"); // Wird einfach auf now gesetzt.
        GeneralHelper.appendUTCDateTimeString(System.currentTimeMillis(), sb);
        sb.appendCRLF();

        // The property name's length is passed as the starting line length, so folding accounts
        // for the characters already on the line.
        sb.append("SUMMARY:"); appendFoldedLines("SUMMARY:".length(), entry.summary, sb);
        sb.appendCRLF();
        sb.append("LOCATION:"); appendFoldedLines("LOCATION:".length(), entry.location, sb);
        sb.appendCRLF();
        sb.append("RESOURCES:"); appendFoldedLines("RESOURCES:".length(), entry.resources, sb);
        sb.appendCRLF();
        sb.append("DESCRIPTION:"); appendFoldedLines("DESCRIPTION:".length(), entry.description, sb);
        sb.appendCRLF();

        if (!entry.rrule.isEmpty())
        {
            sb.append("RRULE:"); appendFoldedLines("RRULE:".length(), entry.rrule, sb);
            sb.appendCRLF();
        }

        // Ein ALARM wird immer dann eingefügt, wenn überhaupt remindBeforeStartTimeSpan definiert ist.

        if (TimeSpan.getTimeSpan(entry.remindBeforeStartTimeSpan) >= 0)
        {
            sb.appendWithCRLF("BEGIN:VALARM");
            sb.appendWithCRLF("ACTION:DISPLAY");
            sb.appendWithCRLF("DESCRIPTION:REMINDER");
            // The leading minus makes the trigger fire the given span before DTSTART.
            sb.append("TRIGGER:-").appendWithCRLF(TimeSpan.getPeriodOfTimeString(entry.remindBeforeStartTimeSpan));
            sb.appendWithCRLF("END:VALARM");
        }

        sb.appendWithCRLF("END:VEVENT");
    }

    /**
     * Builds a complete calendar holding just this event in the caller's buffer, then writes it to
     * the file as UTF-8. A write failure is rethrown wrapped in a new Throwable, while failures on
     * close are ignored.
     */
    public static void saveICSString(final FBMSStringBuilder sb, File fileToSaveTo, CalendarEntry entry) throws Throwable
    {
        // The buffer belongs to the caller and any earlier content is discarded, so the file holds
        // only this calendar.
        sb.setLength(0);

        sb.appendWithCRLF("BEGIN:VCALENDAR");
        sb.append("PRODID:").appendWithCRLF("FB-MailService WebServiceClient 2020");
        sb.appendWithCRLF("VERSION:2.0");
        // METHOD:PUBLISH marks the file as a published event rather than a meeting request.
        sb.appendWithCRLF("METHOD:PUBLISH");

        appendVEVENTString(sb, entry);

        sb.appendWithCRLF("END:VCALENDAR");

        FileOutputStream fs = null;
        try
        {
            fs = new FileOutputStream(fileToSaveTo);
            FBMSStringBuilder.writeToUTF8(fs, sb);
        }
        catch (Throwable ex)
        {
            try
            {
                fs.close();
            }
            catch (Throwable e)
            {}
            // The original exception is kept as the cause of the rethrown Throwable.
            throw new Throwable(ex);
        }

        try
        {
            fs.close();
        }
        catch (Throwable e)
        {}
    }
}
