/*
 * Holds one calendar appointment and sends its reminder mail. A recurrence string given to
 * setRRule is parsed into private frequency fields. getNextOccurrence uses those fields to pick a
 * per-frequency helper, which returns the next start time not before a given instant, the plain
 * start when there is no recurrence, or 0 when the series has ended. checkReminding uses that time
 * in one of two ways: it arms a one-shot Swing timer, capped at an hour, that re-enters through
 * reCheckReminding, or, once the reminder moment has passed, it starts a thread that builds and
 * queues the mail, reschedules the entry and rewrites the account's calendar. The per-entry state,
 * timer and mustBeReminded, is guarded by synchronizing on the entry itself.
 */
package mailservice;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import javax.swing.Timer;

public class CalendarEntry
{
  /**
   * Time zone used when parseRRule parses UNTIL values.
   */
  private static final TimeZone gmtTimeZone=TimeZone.getTimeZone("GMT");
  private static final TimeZone defaultTimeZone=TimeZone.getDefault();

  /**
   * Shared builder reused by getTimeSpanString; every use must hold its lock, because each call
   * clears and rebuilds its content.
   */
  private static final FBMSStringBuilder timeSpanSB=FBMSStringBuilder.construct();
  
  public static final int minutesOf1h=60;
  public static final int minutesOf1Day=24*minutesOf1h;
  public static final int minutesOf1Week=7*minutesOf1Day;
  /**
   * Calendar-approximate lengths: a month counts as 30 days and a year as 365 days. They feed the
   * greedy breakdown in getTimeSpanString and the first guesses in the recurrence helpers, which
   * then correct them with real calendar arithmetic.
   */
  public static final int minutesOf1Month=30*minutesOf1Day;
  public static final int minutesOf1Year=365*minutesOf1Day;

  /**
   * The minute constants are int, but multiplying them by this long makes every millisOf value a
   * long, so the year value (525600 times 60000) is not computed in int arithmetic.
   */
  public static final long millisOf1Minute=60*1000;
  public static final long millisOf1h=minutesOf1h*millisOf1Minute;
  public static final long millisOf1Day=minutesOf1Day*millisOf1Minute;
  public static final long millisOf1Week=minutesOf1Week*millisOf1Minute;
  public static final long millisOf1Month=minutesOf1Month*millisOf1Minute;
  public static final long millisOf1Year=minutesOf1Year*millisOf1Minute;

  /**
   * Must be assigned before any reminder mail is built, since getCalendarDateTimeString formats
   * with it and nothing here initializes it.
   */
  public static SimpleDateFormat calendarDateTimeFormat;
  
  public boolean isPublic=false;
  /**
   * Start and end as epoch milliseconds; createAndSendReminderMail reuses their difference as the
   * duration of every recurrence.
   */
  public long from=0;
  public long to=0;
  public FBMSString location=FBMSString.emptyString;
  public FBMSString resources=FBMSString.emptyString;
  /**
   * -1 means no reminder: checkReminding then clears mustBeReminded and schedules nothing. 0
   * selects the reminder text without a time span in createAndSendReminderMail.
   */
  public int reminderInMinutesBeforeStart=-1;
  /**
   * Null or empty disables reminders; checkReminding turns an empty list into null.
   */
  public ArrayList<MailAddress> reminderRecipients=null;
  public FBMSString summary=FBMSString.emptyString;
  public FBMSString description=FBMSString.emptyString;

  /**
   * Raw recurrence string; only setRRule writes it and triggers parsing into the fields declared
   * further down.
   */
  private FBMSString rrule=FBMSString.emptyString;
  /**
   * Pending one-shot Swing timer, or null after stopTimer; reCheckReminding ignores a firing once
   * this is null.
   */
  private Timer timer=null;
  /**
   * Set when checkReminding arms a timer, and cleared after the mail is handed off or when no
   * reminder applies. A reminder moment that is already past leads to a mail only while this is
   * set.
   */
  public boolean mustBeReminded=false;

  /**
   * Groups a remote recipient under its domain and creates the domain's list on first use; the
   * DeliveryData carries no local account. Putting the same list back for an existing domain
   * leaves the map's content as it was.
   */
  private static void handleNonLocalRecipient(final MailAddress currentAdd, final HashMap<FBMSString, ArrayList<DeliveryData>> nonLocalRecipients) throws Throwable
  {
    ArrayList<DeliveryData> recipients=nonLocalRecipients.get(MailAddress.getUmlautDomain(currentAdd));
    if(recipients==null)
      recipients=new ArrayList<DeliveryData>();
    final DeliveryData delData=DeliveryData.construct(null, currentAdd, false);
    recipients.add(delData);
    nonLocalRecipients.put(MailAddress.getUmlautDomain(currentAdd), recipients);
  }

  /**
   * Renders reminderInMinutesBeforeStart as a greedy breakdown into years, months, weeks, days,
   * hours and minutes, each a number followed by a language text chosen by whether the count is 1.
   * Example: 2000 minutes exceeds 1440, giving 1 day with 560 left; 560 exceeds 60, giving 9 hours
   * with 20 left; then 20 minutes. A value of 0 or -1 yields an empty string.
   */
  public static FBMSString getTimeSpanString(final CalendarEntry entry)
  {
    FBMSString string;
    // Holding the lock for the whole build keeps concurrent callers from interleaving text in the
    // shared builder, and the result is taken out before the lock is released.
    synchronized(timeSpanSB)
    {
      timeSpanSB.setLength(0);
      int remainingMinutes=entry.reminderInMinutesBeforeStart;
      
      // Each comparison is strict, so a unit is used only when the remainder is larger than it; 90
      // minutes becomes 1 hour and 30 minutes.
      if(remainingMinutes>minutesOf1Year)
      {
        final int years=remainingMinutes/minutesOf1Year;
        timeSpanSB.append(years).append(' ');
        if(years==1)
          GeneralHelper.appendTextInLanguage(null, 546, null, timeSpanSB);
        else
          GeneralHelper.appendTextInLanguage(null, 547, null, timeSpanSB);
        timeSpanSB.append(' ');
        remainingMinutes-=(minutesOf1Year*years);
      }
      if(remainingMinutes>minutesOf1Month)
      {
        final int months=remainingMinutes/minutesOf1Month;
        timeSpanSB.append(months).append(' ');
        if(months==1)
          GeneralHelper.appendTextInLanguage(null, 544, null, timeSpanSB);
        else
          GeneralHelper.appendTextInLanguage(null, 545, null, timeSpanSB);
        timeSpanSB.append(' ');
        remainingMinutes-=(minutesOf1Month*months);
      }
      if(remainingMinutes>minutesOf1Week)
      {
        final int weeks=remainingMinutes/minutesOf1Week;
        timeSpanSB.append(weeks).append(' ');
        if(weeks==1)
          GeneralHelper.appendTextInLanguage(null, 542, null, timeSpanSB);
        else
          GeneralHelper.appendTextInLanguage(null, 543, null, timeSpanSB);
        timeSpanSB.append(' ');
        remainingMinutes-=(minutesOf1Week*weeks);
      }
      if(remainingMinutes>minutesOf1Day)
      {
        final int days=remainingMinutes/minutesOf1Day;
        timeSpanSB.append(days).append(' ');
        if(days==1)
          GeneralHelper.appendTextInLanguage(null, 540, null, timeSpanSB);
        else
          GeneralHelper.appendTextInLanguage(null, 541, null, timeSpanSB);
        timeSpanSB.append(' ');
        remainingMinutes-=(minutesOf1Day*days);
      }
      if(remainingMinutes>minutesOf1h)
      {
        final int hours=remainingMinutes/minutesOf1h;
        timeSpanSB.append(hours).append(' ');
        if(hours==1)
          GeneralHelper.appendTextInLanguage(null, 538, null, timeSpanSB);
        else
          GeneralHelper.appendTextInLanguage(null, 539, null, timeSpanSB);
        timeSpanSB.append(' ');
        remainingMinutes-=(minutesOf1h*hours);
      }
      // When nothing remains, the trailing space left by the last unit is trimmed; the minute
      // branch appends no trailing space.
      if(remainingMinutes>0)
      {
        timeSpanSB.append(remainingMinutes).append(' ');
        if(remainingMinutes==1)
          GeneralHelper.appendTextInLanguage(null, 536, null, timeSpanSB);
        else
          GeneralHelper.appendTextInLanguage(null, 537, null, timeSpanSB);
      }
      else
        FBMSStringBuilder.trimEnd(timeSpanSB);
      string=FBMSStringBuilder.toFBMSString(timeSpanSB);
    }
    return string;
  }

  /**
   * Shared Date reused by getCalendarDateTimeString. Its lock also serializes use of the shared
   * SimpleDateFormat, which must not be used by several threads at once.
   */
  private static final Date calendarDate=new Date();
  
  /**
   * Formats an epoch millisecond value with calendarDateTimeFormat for the reminder body.
   */
  private static FBMSString getCalendarDateTimeString(final long timeInMillis)
  {
    FBMSString string;
    synchronized(calendarDate)
    {
      calendarDate.setTime(timeInMillis);
      string=FBMSString.construct(calendarDateTimeFormat.format(calendarDate));
    }
    return string;
  }

  /**
   * Builds a plain-text UTF-8 reminder mail for one occurrence, splits its recipients into local
   * accounts and remote domains, and hands the mail to MailSender. It then reschedules the entry
   * for its following occurrence and writes out the account's calendar. Any failure along the way
   * is logged with the account name, and the remaining steps are skipped.
   */
  private static void createAndSendReminderMail(final long nextOccurrence, final CalendarEntry entry, final MailServiceAccount reminderAccount)
  {
    try
    {
      final long now=System.currentTimeMillis();
      // The same timestamp feeds the message id, the Date header, the Mailer line and the next
      // delivery date.
      final FBMSString messageID=GeneralHelper.getNewGUID2(now);
      final ArrayList<DeliveryData> localRecipients=new ArrayList<DeliveryData>();
      final HashMap<FBMSString, ArrayList<DeliveryData>> nonLocalRecipients=new HashMap<FBMSString, ArrayList<DeliveryData>>();
      final SMTPAccount smtpAccount=MailServiceAccount.getSMTPAccount(reminderAccount);
      final MailAddress fromAddress;
      // Sender choice: the configured sender address when mail goes through a certain SMTP server
      // and that address is not the empty one (compared by reference); otherwise postmaster at the
      // SMTP host name for the admin account; otherwise the account's own name used as an address.
      if(SMTPAccount.getSendMailsViaCertainSMTPServer(smtpAccount)&&(SMTPAccount.getSenderMailAddress(smtpAccount)!=MailAddress.emptyMailAddress))
        fromAddress=SMTPAccount.getSenderMailAddress(smtpAccount);
      else if(MailServiceAccount.getIsAdminAccount(reminderAccount))
        fromAddress=MailAddress.construct(FBMSString.postmaster, ApplicationData.getASCIIFullyQualifiedHostNameOfSMTPServer(GeneralHelper.applicationData));
      else
        fromAddress=MailAddress.construct(MailServiceAccount.getAccountNameToLower(reminderAccount));
      final FBMSStringBuilder sb=FBMSStringBuilder.construct(1450);
     // An empty Return-Path is the SMTP null reverse-path.
     sb.appendWithCRLF("Return-Path: <>");
     sb.append("Date: ");
     GeneralHelper.appendRFC2822DateTimeString(now, sb);
     sb.appendCRLF();
     sb.append("Subject: ");
     GeneralHelper.convertToQuotedPrintableUTF8StringIfNecessaryAndAppend(GeneralHelper.getTextInLanguage(null, 548, null), '\t', sb);
     sb.appendCRLF();
     sb.append("From: <").append(MailAddress.getAsciiAddress(fromAddress)).appendWithCRLF(">");
      sb.append("To: ");
      // Each recipient is both routed and written into the To header. A local-domain address with
      // a matching account becomes a local delivery; a local-domain address without an account
      // gets no delivery entry but is still listed in To. Remote addresses are grouped per domain.
      for(final Iterator<MailAddress>it=entry.reminderRecipients.iterator();it.hasNext();)
      {
        final MailAddress currentAdd=it.next();
        if(ApplicationData.isValidDomain(MailAddress.getUmlautDomain(currentAdd), GeneralHelper.applicationData))
        {
          final MailServiceAccount localRecipientAccount=ApplicationData.getAccountByMailAddressValidDomain(currentAdd, GeneralHelper.applicationData);
          if(localRecipientAccount!=null)
          {
            final DeliveryData localRecipient=DeliveryData.construct(localRecipientAccount, currentAdd, false);
            localRecipients.add(localRecipient);
          }
        }
        else
          handleNonLocalRecipient(currentAdd, nonLocalRecipients);
        // The last address ends the header with CRLF. Each earlier address ends with a comma, CRLF
        // and a tab, which folds the header onto continuation lines.
        if(!it.hasNext())
        {
          sb.append('<').append(MailAddress.getAsciiAddress(currentAdd)).appendWithCRLF(">");
          break;
        }
        else
          sb.append('<').append(MailAddress.getAsciiAddress(currentAdd)).append(">,\r\n\t");
      }
      sb.appendWithCRLF("MIME-Version: 1.0");
      sb.appendWithCRLF("Content-Type: text/plain; charset=\"utf-8\"");
      sb.appendWithCRLF("Content-Transfer-Encoding: 8bit");
      // The appendCRLF after the Mailer line adds the empty line that ends the headers, so the
      // body follows.
      sb.append("Mailer: ").append(GeneralHelper.fullApplicationNameDE).append(' ').appendWithCRLF(now).appendCRLF();
      // The end time keeps the entry's duration: an entry from 9:00 to 10:30 lasts 90 minutes, so
      // an occurrence at 9:00 on a later day ends at 10:30 that day.
      final long diff=entry.to-entry.from;
      final long to=nextOccurrence+diff;
      // With no lead time the body text has no span argument; otherwise getTimeSpanString supplies
      // it as the second argument.
      if(entry.reminderInMinutesBeforeStart==0)
        sb.appendWithCRLFAfter78Chars(GeneralHelper.getTextInLanguage(null, 549, new Object[]{getCalendarDateTimeString(now), entry.summary, getCalendarDateTimeString(nextOccurrence), getCalendarDateTimeString(to), entry.location, entry.resources, entry.description}));
      else
        sb.appendWithCRLFAfter78Chars(GeneralHelper.getTextInLanguage(null, 550, new Object[]{getCalendarDateTimeString(now), getTimeSpanString(entry), entry.summary, getCalendarDateTimeString(nextOccurrence), getCalendarDateTimeString(to), entry.location, entry.resources, entry.description}));
      // The body goes into the content as UTF-8 bytes, matching the charset declared in the
      // header.
      final MailContent content=MailContent.construct(17, FBMSStringBuilder.getBufferUTF8(sb));
      // The message id names the mail's file in the SMTP folder.
      final Mail reminderMail=Mail.construct(new File(GeneralHelper.smtpFolderPathSep.toString()+messageID));
      Mail.setKindOfMail(2, reminderMail);
      Mail.setMailContent(content, reminderMail);
      Mail.setSenderAccount(reminderAccount, reminderMail);
      Mail.setSMTPAccount(smtpAccount, reminderMail);
      Mail.setSenderAddress(fromAddress, reminderMail);
      Mail.setLocalRecipients(localRecipients, reminderMail);
      Mail.setNonLocalRecipients(nonLocalRecipients, reminderMail);
      // The mail is queued as due now, with no delivery attempts yet.
      Mail.setNextDeliveryDate(now, reminderMail);
      Mail.setNumberOfDeliveryAttempts(0, reminderMail);
      MailSender.startMailDeliveryThreadWriteFilesInternal(reminderMail);
      // Clearing the flag before calling checkReminding lets the entry be armed again for the
      // following occurrence. checkReminding synchronizes on the entry, so this thread waits if
      // another thread holds that lock.
      entry.mustBeReminded=false;
      checkReminding(null, entry, reminderAccount);
      // The calendar is written under its own lock so that no other holder of that lock changes it
      // during the write; sb, no longer needed for the mail, is passed to the writer.
      final HashMap<FBMSString, CalendarEntry>calendar=MailServiceAccount.getCalendar(reminderAccount);
      synchronized(calendar)
      {
        FileOperations.writeCalendar2(reminderAccount, calendar, sb);
      }
    }
    catch(final Throwable ex)
    {
      GeneralHelper.addLogEntry(null, 778, new Object[]{MailServiceAccount.getAccountNameToLower(reminderAccount), ex});
    }
  }

  /**
   * Returns the next start time relative to now. That is the plain start when there is no
   * recurrence, even if it lies in the past, or 0 once UNTIL is before now; otherwise the helper
   * for the frequency supplies it. checkReminding reads 0 as the sign that no further occurrence
   * exists.
   */
  public static long getNextOccurrence(final long now, final CalendarEntry entry)
  {
    if(entry.rrule.isEmpty()||(entry.freq==noRecurrence))
      return entry.from;
    // until is null when UNTIL was absent or could not be parsed.
    if((entry.until!=null)&&(entry.until<now))
      return 0;
    switch(entry.freq)
    {
      case hourly:return handleHourly(now, entry);
      case daily:return handleDaily(now, entry);
      case weekly:return handleWeekly(now, entry);
      case monthly:return handleMonthly(now, entry);
      // Any other freq value, including yearly, goes to handleYearly.
      default:return  handleYearly(now, entry);
    }
  }

  /**
   * Frequency codes stored in freq. noRecurrence is the value parseRRule starts from, and it stays
   * in place for a missing or unknown FREQ.
   */
  public static final int hourly=0;
  public static final int daily=1;
  public static final int weekly=2;
  public static final int monthly=3;
  public static final int yearly=4;
  public static final int noRecurrence=5;
  private int freq;
  /**
   * -1 means no COUNT limit. When COUNT is set, the helpers place the last occurrence at start
   * plus interval*(count-1) units.
   */
  private int count=-1;
  /**
   * The remaining BY fields stay null when absent, and the helpers test them for null to choose a
   * branch.
   */
  private Integer bymonthday;
  private Integer bymonth;
  private ArrayList<FBMSString> byday;
  private Integer bysetpos;
  private int interval=1;
  private Long until;

  /**
   * Resets every parsed field first, so parsing again never keeps values from an earlier rule.
   * Example: "FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE" gives freq weekly, interval 2 and byday [MO,
   * WE]. Keys match without regard to case; parts without a value and unknown keys are skipped.
   */
  public static void parseRRule(final CalendarEntry entry)
  {
    entry.freq=noRecurrence;
    entry.count=-1;
    entry.bymonthday=null;
    entry.bymonth=null;
    entry.byday=null;
    entry.bysetpos=null;
    entry.interval=1;
    entry.until=null;
    final ArrayList<FBMSString> tmp=FBMSString.nonRegexSplit(entry.rrule, ";");
    // Any exception, such as a failing number conversion, ends parsing silently, and the fields
    // set up to that point are kept.
    try
    {
      for(final FBMSString s1:tmp)
      {
        final FBMSString s;
        final ArrayList<FBMSString>tmp2=FBMSString.nonRegexSplit(s1, "=");
        s=tmp2.get(0).trim();
        if(tmp2.size()<2)
          continue;
        if(s.equalsIgnoreCase("freq"))
        {
          final String freq=FBMSString.toLowerCaseString(FBMSString.trim(tmp2.get(1)));
          // An unrecognized FREQ value matches no case and leaves freq at noRecurrence.
          switch(freq)
          {
            case "hourly":entry.freq=hourly;break;
            case "daily":entry.freq=daily;break;
            case "weekly":entry.freq=weekly;break;
            case "monthly":entry.freq=monthly;break;
            case "yearly":entry.freq=yearly;break;
          }
        }
        else if(s.equalsIgnoreCase("interval"))
          entry.interval=FBMSString.toInt(FBMSString.trim(tmp2.get(1)));
        else if(s.equalsIgnoreCase("bymonthday"))
          entry.bymonthday=FBMSString.toInt(FBMSString.trim(tmp2.get(1)));
        else if(s.equalsIgnoreCase("bymonth"))
          entry.bymonth=FBMSString.toInt(FBMSString.trim(tmp2.get(1)));
        else if(s.equalsIgnoreCase("byday"))
          entry.byday=FBMSString.nonRegexSplit(FBMSString.trim(tmp2.get(1)), ",");
        else if(s.equalsIgnoreCase("count"))
          entry.count=FBMSString.toInt(FBMSString.trim(tmp2.get(1)));
        else if(s.equalsIgnoreCase("bysetpos"))
          entry.bysetpos=FBMSString.toInt(FBMSString.trim(tmp2.get(1)));
        else if(s.equalsIgnoreCase("until"))
        {
          // A bad UNTIL value is dropped on its own, so parsing continues with the rest of the
          // rule.
          try
          {
            entry.until=GeneralHelper.parseICSDateTimeString(FBMSString.trim(tmp2.get(1)), gmtTimeZone);
          }
          catch(final Throwable ex)
          {
            entry.until=null;
          }
        }
      }
    }
    catch(final Throwable ex1)
    {
    }
  }

  /**
   * Yearly helper. It first finds an anchor, endTime: the start plus a whole number of intervals
   * that is not after now. It then applies BYMONTHDAY, or BYDAY with BYSETPOS, or plain yearly
   * steps to move forward to the first time not before now.
   */
  private static long handleYearly(final long now, final CalendarEntry entry)
  {
    long quotient;
    final long start=entry.from;
    final long diff=now-start;
    if(diff<=0)
      return start;
    final GregorianCalendar cal;
    long rTime;
    long endTime;

      cal=new GregorianCalendar(Locale.ENGLISH);
      // With COUNT, the last occurrence is start plus interval*(count-1) years; if that is already
      // past, the series is over and 0 is returned. Example: count 3 with interval 1 puts the last
      // occurrence two years after the start.
      if(entry.count>0)
      {
        cal.setTimeInMillis(start);
        cal.add(Calendar.YEAR, entry.interval*(entry.count-1));
        endTime=cal.getTimeInMillis();
        if(endTime<now)
          return 0;
      }
    cal.setTimeInMillis(start);
    // First guess through the 365-day year, rounded up to a multiple of interval so the added
    // years stay on the series' grid. The loop after it steps back whole intervals until the
    // anchor is not after now.
    quotient=diff/(millisOf1Year*entry.interval);
    long mod=quotient%entry.interval;
    if(mod!=0)
      quotient=quotient+entry.interval-mod;
    cal.add(Calendar.YEAR, (int)quotient);
    for(endTime=cal.getTimeInMillis();endTime>now;endTime=cal.getTimeInMillis())
      cal.add(Calendar.YEAR, -entry.interval);
    // BYMONTHDAY: if the anchor's month is already past BYMONTH, move one interval ahead. Then set
    // month and day, and step forward by intervals until the date is not before now.
    if(entry.bymonthday!=null)
    {
      if((entry.bymonth!=null)&&((cal.get(Calendar.MONTH)+1)>entry.bymonth))
        cal.add(Calendar.YEAR, entry.interval);
      if(entry.bymonth!=null)
        cal.set(Calendar.MONTH, entry.bymonth-1);
      cal.set(Calendar.DAY_OF_MONTH, entry.bymonthday);
      for(endTime=cal.getTimeInMillis();endTime<now;endTime=cal.getTimeInMillis())
        cal.add(Calendar.YEAR, entry.interval);
      return endTime;
    }
    // BYDAY: within BYMONTH of the anchor year, each listed weekday is placed at position BYSETPOS
    // through DAY_OF_WEEK_IN_MONTH, where negative positions count back from the month's end. A
    // positive BYSETPOS keeps the earliest candidate and a negative one the latest. Example: MO,FR
    // with BYSETPOS 1 picks whichever of the first Monday and the first Friday comes sooner.
    if(entry.byday!=null)
    {
      cal.set(Calendar.MONTH, entry.bymonth-1);
      for(;;)
      {
        // rTime starts at the opposite extreme, so the first recognized candidate replaces it.
        if(entry.bysetpos<0)
          rTime=Long.MIN_VALUE;
        else
          rTime=Long.MAX_VALUE;
        for(final Iterator<FBMSString>it=entry.byday.iterator();it.hasNext();)
        {
          final FBMSString day=it.next();
          final String dayS=FBMSString.toLowerCaseString(day);
          switch(dayS)
          {
            case "mo":
            {
              cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
              cal.set(Calendar.DAY_OF_WEEK_IN_MONTH, entry.bysetpos);
              long millis=cal.getTimeInMillis();
              if(entry.bysetpos<0)
              {
                if(millis>rTime)
                  rTime=millis;
              }
              else
              {
                if(millis<rTime)
                  rTime=millis;
              }
              break;
            }
            case "tu":
            {
              cal.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
              cal.set(Calendar.DAY_OF_WEEK_IN_MONTH, entry.bysetpos);
              long millis=cal.getTimeInMillis();
              if(entry.bysetpos<0)
              {
                if(millis>rTime)
                  rTime=millis;
              }
              else
              {
                if(millis<rTime)
                  rTime=millis;
              }
              break;
            }
            case "we":
            {
              cal.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
              cal.set(Calendar.DAY_OF_WEEK_IN_MONTH, entry.bysetpos);
              long millis=cal.getTimeInMillis();
              if(entry.bysetpos<0)
              {
                if(millis>rTime)
                  rTime=millis;
              }
              else
              {
                if(millis<rTime)
                  rTime=millis;
              }
              break;
            }
            case "th":
            {
              cal.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
              cal.set(Calendar.DAY_OF_WEEK_IN_MONTH, entry.bysetpos);
              long millis=cal.getTimeInMillis();
              if(entry.bysetpos<0)
              {
                if(millis>rTime)
                  rTime=millis;
              }
              else
              {
                if(millis<rTime)
                  rTime=millis;
              }
              break;
            }
            case "fr":
            {
              cal.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
              cal.set(Calendar.DAY_OF_WEEK_IN_MONTH, entry.bysetpos);
              long millis=cal.getTimeInMillis();
              if(entry.bysetpos<0)
              {
                if(millis>rTime)
                  rTime=millis;
              }
              else
              {
                if(millis<rTime)
                  rTime=millis;
              }
              break;
            }
            case "sa":
            {
              cal.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
              cal.set(Calendar.DAY_OF_WEEK_IN_MONTH, entry.bysetpos);
              long millis=cal.getTimeInMillis();
              if(entry.bysetpos<0)
              {
                if(millis>rTime)
                  rTime=millis;
              }
              else
              {
                if(millis<rTime)
                  rTime=millis;
              }
              break;
            }
            case "su":
            {
              cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
              cal.set(Calendar.DAY_OF_WEEK_IN_MONTH, entry.bysetpos);
              long millis=cal.getTimeInMillis();
              if(entry.bysetpos<0)
              {
                if(millis>rTime)
                  rTime=millis;
              }
              else
              {
                if(millis<rTime)
                  rTime=millis;
              }
              break;
            }
          }
        }
        // When no candidate in this year reaches now, the anchor is restored, because the day
        // settings moved cal, then advanced one interval, and the search repeats.
        if(rTime>=now)
          return rTime;
        cal.setTimeInMillis(endTime);
        cal.add(Calendar.YEAR, entry.interval);
        endTime=cal.getTimeInMillis();
      }
    }
    // Without BY fields, the anchor moves forward by whole intervals to the first date not before
    // now.
    for(;endTime<now;endTime=cal.getTimeInMillis())
      cal.add(Calendar.YEAR, entry.interval);
    return endTime;
  }

  /**
   * Returns the next multiple of interval seconds after the start that lies beyond now; the
   * interval arrives as text and defaults to 1 when null. Returns 0 once more than countI steps
   * have passed.
   */
  private static long handleSecondly(final int countI, final String interval, final long now, final CalendarEntry entry)
  {
    long quotient;
    final long start=entry.from;
    final long diff=now-start;
    if(diff<=0)
      return start;
    int intervalI=1;
    if(interval!=null)
      intervalI=Integer.parseInt(interval);
    quotient=diff/(1000*intervalI);
    if((countI>0)&&(quotient>countI))
      return 0;
    return start+(quotient+1)*1000L*intervalI;
  }

  /**
   * Same scheme as handleSecondly, in minute steps: start 10:00, interval "15" and now 10:40 give
   * quotient 2 and the result 10:45.
   */
  private static long handleMinutely(final int countI, final String interval, final long now, final CalendarEntry entry)
  {
    long quotient;
    final long start=entry.from;
    final long diff=now-start;
    if(diff<=0)
      return start;
    int intervalI=1;
    if(interval!=null)
      intervalI=Integer.parseInt(interval);
    quotient=diff/(1000L*60*intervalI);
    if((countI>0)&&(quotient>countI))
      return 0;
    return start+(quotient+1)*1000L*60*intervalI;
  }

  /**
   * Plain arithmetic on fixed hours. Example: from 10:00 with interval 2 and now 13:30, diff is
   * 3.5 hours, quotient 1, result 14:00. When now falls exactly on an occurrence, the following
   * one is returned. With COUNT 2, quotient 1 already reaches count-1, so 0 is returned.
   */
  private static long handleHourly(final long now, final CalendarEntry entry)
  {
    long quotient;
    final long start=entry.from;
    final long diff=now-start;
    if(diff<=0)
      return start;
    quotient=diff/(1000L*60*60*entry.interval);
    if((entry.count>0)&&(quotient>=entry.count-1))
      return 0;
    return start+(quotient+1)*1000L*60*60*entry.interval;
  }

  /**
   * Steps in calendar days rather than fixed 24-hour spans, so the time of day stays fixed across
   * daylight-saving changes. Example: start on day 0 at 08:00, interval 2, now on day 5 at noon.
   * The quotient is 2, already a multiple of 2, so the anchor is day 2; the loop then walks to day
   * 4 and day 6, and day 6 at 08:00 is returned.
   */
  private static long handleDaily(final long now, final CalendarEntry entry)
  {
    long quotient;
    final long start=entry.from;
    final long diff=now-start;
    if(diff<=0)
      return start;

    final GregorianCalendar cal;
    long endTime;

      cal=new GregorianCalendar(Locale.ENGLISH);
      if(entry.count>0)
      {
        cal.setTimeInMillis(start);
        cal.add(Calendar.DAY_OF_YEAR, entry.interval*(entry.count-1));
        endTime=cal.getTimeInMillis();
        if(endTime<now)
          return 0;
      }
    cal.setTimeInMillis(start);
    quotient=diff/(millisOf1Day*entry.interval);
    long mod=quotient%entry.interval;
    if(mod!=0)
      quotient=quotient+entry.interval-mod;
    cal.add(Calendar.DAY_OF_YEAR, (int)quotient);
    for(endTime=cal.getTimeInMillis();endTime<now;endTime=cal.getTimeInMillis())
      cal.add(Calendar.DAY_OF_YEAR, entry.interval);
    return endTime;
  }

  /**
   * Weekly helper. Like handleYearly, it first finds an anchor week that is not after now. With
   * BYDAY, it sets each listed weekday within the anchor's week and returns the first date not
   * before now, taking the days in the order BYDAY lists them.
   */
  private static long handleWeekly(final long now, final CalendarEntry entry)
  {
    long quotient;
    final long start=entry.from;
    final long diff=now-start;
    if(diff<=0)
      return start;
    final GregorianCalendar cal;
    long rTime;
    long endTime;

      cal=new GregorianCalendar(Locale.ENGLISH);
      if(entry.count>0)
      {
        cal.setTimeInMillis(start);
        cal.add(Calendar.WEEK_OF_YEAR, entry.interval*(entry.count-1));
        endTime=cal.getTimeInMillis();
        if(endTime<now)
          return 0;
      }
    cal.setTimeInMillis(start);
    quotient=diff/(millisOf1Week*entry.interval);
    long mod=quotient%entry.interval;
    if(mod!=0)
      quotient=quotient+entry.interval-mod;
    cal.add(Calendar.WEEK_OF_YEAR, (int)quotient);
    for(endTime=cal.getTimeInMillis();endTime>now;endTime=cal.getTimeInMillis())
      cal.add(Calendar.WEEK_OF_YEAR, -entry.interval);
    if(entry.byday!=null)
    {
      // Each pass checks one week. A pass with no recognized day code ends the search and falls
      // back to plain weekly steps; otherwise the anchor moves on by interval weeks.
      for(;;)
      {
        boolean matched=false;
        for(final Iterator<FBMSString> it=entry.byday.iterator();it.hasNext();)
        {
          final FBMSString d=it.next();
          final String dS=FBMSString.toLowerCaseString(d);
          switch(dS)
          {
            case "mo":
            {
              cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
              rTime=cal.getTimeInMillis();
              if(rTime>=now)
                return rTime;
              break;
            }
            case "tu":
            {
              cal.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
              rTime=cal.getTimeInMillis();
              if(rTime>=now)
                return rTime;
              break;
            }
            case "we":
            {
              cal.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
              rTime=cal.getTimeInMillis();
              if(rTime>=now)
                return rTime;
              break;
            }
            case "th":
            {
              cal.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
              endTime=cal.getTimeInMillis();
              if(endTime>=now)
                return endTime;
              break;
            }
            case "fr":
            {
              cal.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
              rTime=cal.getTimeInMillis();
              if(rTime>=now)
                return rTime;
              break;
            }
            case "sa":
            {
              cal.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
              rTime=cal.getTimeInMillis();
              if(rTime>=now)
                return rTime;
              break;
            }
            case "su":
            {
              cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
              rTime=cal.getTimeInMillis();
              if(rTime>=now)
                return rTime;
              break;
            }
            // continue skips setting matched, so an unknown day code does not count as recognized.
            default:
              continue;
          }
          matched=true;
        }
        if(!matched)
          break;
        cal.setTimeInMillis(endTime);
        cal.add(Calendar.WEEK_OF_YEAR, entry.interval);
        endTime=cal.getTimeInMillis();
      }
    }
    for(;endTime<now;endTime=cal.getTimeInMillis())
      cal.add(Calendar.WEEK_OF_YEAR, entry.interval);
    return endTime;
  }

  /**
   * Monthly helper with the same anchor scheme, using 30-day months for the first guess and
   * calendar months for every step.
   */
  private static long handleMonthly(final long now, final CalendarEntry entry)
  {
    long quotient;
    final long start=entry.from;
    final long diff=now-start;
    if(diff<=0)
      return start;
    final GregorianCalendar cal;
    long rTime;
    long endTime;

      cal=new GregorianCalendar(Locale.ENGLISH);
      if(entry.count>0)
      {
        cal.setTimeInMillis(start);
        cal.add(Calendar.MONTH, entry.interval*(entry.count-1));
        endTime=cal.getTimeInMillis();
        if(endTime<now)
          return 0;
      }
    cal.setTimeInMillis(start);
    quotient=diff/(millisOf1Month*entry.interval);
    long mod=quotient%entry.interval;
    if(mod!=0)
      quotient=quotient+entry.interval-mod;
    cal.add(Calendar.MONTH, (int)quotient);
    for(endTime=cal.getTimeInMillis();endTime>now;endTime=cal.getTimeInMillis())
      cal.add(Calendar.MONTH, -entry.interval);

    // BYMONTHDAY is set within the anchor month, then advanced by intervals until it is not before
    // now. Example: day 15 with the anchor in March, now on 20 March and interval 2 moves on to 15
    // May.
    if(entry.bymonthday!=null)
    {
      cal.set(Calendar.DAY_OF_MONTH, entry.bymonthday);
      for(endTime=cal.getTimeInMillis();endTime<now;endTime=cal.getTimeInMillis())
        cal.add(Calendar.MONTH, entry.interval);
      return endTime;
    }
    // BYDAY and BYSETPOS work as in handleYearly, but within the anchor month and stepping by
    // interval months; BYSETPOS -1 selects the last such weekday of the month.
    if(entry.byday!=null)
    {
      for(;;)
      {
        if(entry.bysetpos<0)
          rTime=Long.MIN_VALUE;
        else
          rTime=Long.MAX_VALUE;
        for(final Iterator<FBMSString> it=entry.byday.iterator();it.hasNext();)
        {
          final FBMSString day=it.next();
          final String dayS=FBMSString.toLowerCaseString(day);
          switch(dayS)
          {
            case "mo":
            {
              cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
              cal.set(Calendar.DAY_OF_WEEK_IN_MONTH, entry.bysetpos);
              long millis=cal.getTimeInMillis();
              if(entry.bysetpos<0)
              {
                if(millis>rTime)
                  rTime=millis;
              }
              else
              {
                if(millis<rTime)
                  rTime=millis;
              }
              break;
            }
            case "tu":
            {
              cal.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
              cal.set(Calendar.DAY_OF_WEEK_IN_MONTH, entry.bysetpos);
              long millis=cal.getTimeInMillis();
              if(entry.bysetpos<0)
              {
                if(millis>rTime)
                  rTime=millis;
              }
              else
              {
                if(millis<rTime)
                  rTime=millis;
              }
              break;
            }
            case "we":
            {
              cal.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
              cal.set(Calendar.DAY_OF_WEEK_IN_MONTH, entry.bysetpos);
              long millis=cal.getTimeInMillis();
              if(entry.bysetpos<0)
              {
                if(millis>rTime)
                  rTime=millis;
              }
              else
              {
                if(millis<rTime)
                  rTime=millis;
              }
              break;
            }
            case "th":
            {
              cal.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
              cal.set(Calendar.DAY_OF_WEEK_IN_MONTH, entry.bysetpos);
              long millis=cal.getTimeInMillis();
              if(entry.bysetpos<0)
              {
                if(millis>rTime)
                  rTime=millis;
              }
              else
              {
                if(millis<rTime)
                  rTime=millis;
              }
              break;
            }
            case "fr":
            {
              cal.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
              cal.set(Calendar.DAY_OF_WEEK_IN_MONTH, entry.bysetpos);
              long millis=cal.getTimeInMillis();
              if(entry.bysetpos<0)
              {
                if(millis>rTime)
                  rTime=millis;
              }
              else
              {
                if(millis<rTime)
                  rTime=millis;
              }
              break;
            }
            case "sa":
            {
              cal.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
              cal.set(Calendar.DAY_OF_WEEK_IN_MONTH, entry.bysetpos);
              long millis=cal.getTimeInMillis();
              if(entry.bysetpos<0)
              {
                if(millis>rTime)
                  rTime=millis;
              }
              else
              {
                if(millis<rTime)
                  rTime=millis;
              }
              break;
            }
            case "su":
            {
              cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
              cal.set(Calendar.DAY_OF_WEEK_IN_MONTH, entry.bysetpos);
              long millis=cal.getTimeInMillis();
              if(entry.bysetpos<0)
              {
                if(millis>rTime)
                  rTime=millis;
              }
              else
              {
                if(millis<rTime)
                  rTime=millis;
              }
              break;
            }
          }
        }
        if(rTime>=now)
          return rTime;
        // Restore the anchor before stepping, since setting DAY_OF_WEEK and DAY_OF_WEEK_IN_MONTH
        // moved cal.
        cal.setTimeInMillis(endTime);
        cal.add(Calendar.MONTH, entry.interval);
        endTime=cal.getTimeInMillis();
      }
    }
    for(;endTime<now;endTime=cal.getTimeInMillis())
      cal.add(Calendar.MONTH, entry.interval);
    return endTime;

  }

  /**
   * Timer callback path. A null timer means stopTimer ran after the timer was armed, so the firing
   * is ignored. Otherwise it passes on the occurrence fixed at arming time instead of computing a
   * new one.
   */
  private static void reCheckReminding(final long nextOccurrence, final CalendarEntry entry, final MailServiceAccount reminderAccount)
  {
    synchronized(entry)
    {
      if(entry.timer==null)
        return;
      checkReminding(nextOccurrence, entry, reminderAccount);
    }
  }

  /**
   * Arms or fires the reminder for the entry's next occurrence; a null nextOccurrence is computed
   * from the current time. Holding the entry's lock keeps changes to the timer and the flag from
   * racing with stopTimer and other checks.
   */
  public static void checkReminding(Long nextOccurrence, final CalendarEntry entry, final MailServiceAccount reminderAccount)
  {
    synchronized(entry)
    {
      // Any earlier timer is stopped before a new one may be created.
      if(entry.timer!=null)
        entry.timer.stop();
      if((entry.reminderInMinutesBeforeStart==-1)||(entry.reminderRecipients==null))
      {
        entry.mustBeReminded=false;
        return;
      }
      // An empty list is turned into null, so later checks need only the null test.
      if(entry.reminderRecipients.isEmpty())
      {
        entry.reminderRecipients=null;
        entry.mustBeReminded=false;
        return;
      }
      final long now=System.currentTimeMillis();
      if(nextOccurrence==null)
      {
        try
        {
          nextOccurrence=CalendarEntry.getNextOccurrence(now, entry);
        }
        catch(final Throwable ex)
        {
          // If the recurrence computation fails, the plain start time is used instead.
          nextOccurrence=entry.from;
        }
      }
      // 0 from getNextOccurrence marks an ended series. nextOccurrence is unboxed here, so this is
      // a numeric comparison, as is the comparison with from below.
      if(nextOccurrence==0)
      {
        entry.mustBeReminded=false;
        return;
      }
      // With no reminder armed, an occurrence equal to the start time is not scheduled here.
      if(!entry.mustBeReminded&&(nextOccurrence==entry.from))
        return;
      // Example: occurrence at 14:00 with a 30-minute lead gives 13:30. The int minutes multiply a
      // long constant, so the product is a long.
      final long pointOfTimeToRemind=nextOccurrence-entry.reminderInMinutesBeforeStart*millisOf1Minute;
      final long nOccurrence=nextOccurrence;
      // The reminder moment has passed: a mail goes out only if this entry was armed; otherwise
      // nothing is sent.
      if(pointOfTimeToRemind<now)
      {
        if(!entry.mustBeReminded)
          return;
        try
        {
          // Building the mail and writing the calendar run on a separate thread instead of the
          // caller's, which on the timer path is the Swing event thread.
          new Thread()
          {
            @Override
            public void run()
            {
              createAndSendReminderMail(nOccurrence, entry, reminderAccount);
            }            
          }.start();
        }
        catch(final Throwable ex)
        {
          GeneralHelper.addLogEntry(null, 778, new Object[]{MailServiceAccount.getAccountNameToLower(reminderAccount), ex});
        }
        return;
      }
      // wait at most one hour, then check again
      long lDelay=pointOfTimeToRemind-now;
      // The cap also keeps the delay within int range for the Timer constructor.
      if(lDelay>3600000)
        lDelay=3600000;
      // Arming marks the entry, so the check that runs after the reminder moment sends the mail.
      entry.mustBeReminded=true;
      entry.timer=new Timer((int)lDelay, new ActionListener()
      {
        @Override
        public void actionPerformed(ActionEvent e)
        {
          reCheckReminding(nOccurrence, entry, reminderAccount);
        }
      });
      // One-shot: each firing runs the check again, and that check arms a new timer if the moment
      // is still ahead.
      entry.timer.setRepeats(false);
      entry.timer.start();
    }
  }
  
  /**
   * Stops the pending timer and clears the field, which also turns an already queued firing into a
   * no-op through reCheckReminding.
   */
  public static void stopTimer(final CalendarEntry entry)
  {
    synchronized(entry)
    {
      if(entry.timer!=null)
      {
        entry.timer.stop();
        entry.timer=null;
      }
    }
  }
  
  /**
   * Appends the entry as XML elements, each with an empty default namespace, in a fixed order.
   * isPublic and both times are written every time, with the times formatted through the given
   * calendar, and reminderInMinutesBeforeStart is written even when it is -1. Summary, location,
   * resources, description and rrule appear only when non-empty, and they are escaped. One
   * reminderRecipient element is written per address.
   */
  public static void appendFieldsSerialized(final FBMSString guid,
                                            final FBMSStringBuilder sb,
                                            final Calendar calendar,
                                            final CalendarEntry calendarEntry)
  {
    sb.append("<guid xmlns=\"\">").append(guid).append("</guid><isPublic xmlns=\"\">");
    sb.append(GeneralHelper.getStringRepresentationToLower(calendarEntry.isPublic));
    sb.append("</isPublic>");
    if(!calendarEntry.summary.isEmpty())
    {
      sb.append("<summary xmlns=\"\">");
      FBMSString.escapeCharactersAndAppend(calendarEntry.summary, sb);
      sb.append("</summary>");
    }
    sb.append("<startTime xmlns=\"\">");
    GeneralHelper.appendISODateTimeString(calendarEntry.from, calendar, sb);
    sb.append("</startTime><endTime xmlns=\"\">");
    GeneralHelper.appendISODateTimeString(calendarEntry.to, calendar, sb);
    sb.append("</endTime>");
    sb.append("<reminderInMinutesBeforeStart xmlns=\"\">").append(calendarEntry.reminderInMinutesBeforeStart).append("</reminderInMinutesBeforeStart>");
    if(calendarEntry.reminderRecipients!=null)
    {
      for(final MailAddress reminderRecipient:calendarEntry.reminderRecipients)
      {
        sb.append("<reminderRecipient xmlns=\"\">");
        FBMSString.escapeCharactersAndAppend(MailAddress.getUmlautAddress(reminderRecipient), sb);
        sb.append("</reminderRecipient>");
      }
    }
    if(!calendarEntry.location.isEmpty())
    {
      sb.append("<location xmlns=\"\">");
      FBMSString.escapeCharactersAndAppend(calendarEntry.location, sb);
      sb.append("</location>");
    }
    if(!calendarEntry.resources.isEmpty())
    {
      sb.append("<resources xmlns=\"\">");
      FBMSString.escapeCharactersAndAppend(calendarEntry.resources, sb);
      sb.append("</resources>");
    }
    if(!calendarEntry.description.isEmpty())
    {
      sb.append("<description xmlns=\"\">");
      FBMSString.escapeCharactersAndAppend(calendarEntry.description, sb);
      sb.append("</description>");
    }
    if(!calendarEntry.rrule.isEmpty())
    {
      sb.append("<rrule xmlns=\"\">");
      FBMSString.escapeCharactersAndAppend(calendarEntry.rrule, sb);
      sb.append("</rrule>");
    }
  }
  
  /**
   * Stores the raw rule and parses it only when it is non-empty. Parsed fields from an earlier
   * rule remain after an empty rule, but getNextOccurrence checks rrule first and then ignores
   * them.
   */
  public static void setRRule(final FBMSString rrule, final CalendarEntry entry)
  {
    entry.rrule=rrule;
    if(!entry.rrule.isEmpty())
      parseRRule(entry);
  }
  
  public static FBMSString getRRule(final CalendarEntry entry)
  {
    return entry.rrule;
  }
  
  /**
   * True when any of the four text fields contains the search text, matched without regard to
   * case; the check stops at the first field that matches.
   */
  public static boolean calendarEntryMatchesSearchString(final FBMSString searchStringToLower,
                                                         final CalendarEntry entry)
  {
    return FBMSString.containsIgnoreCase(entry.summary, searchStringToLower)||
           FBMSString.containsIgnoreCase(entry.location, searchStringToLower)||
           FBMSString.containsIgnoreCase(entry.resources, searchStringToLower)||
           FBMSString.containsIgnoreCase(entry.description, searchStringToLower);
  }
}
