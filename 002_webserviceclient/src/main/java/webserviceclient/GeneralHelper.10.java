package webserviceclient;
import java.io.File;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Locale;
import java.util.TimeZone;
import javax.swing.Icon;
import javax.swing.filechooser.FileSystemView;

public class GeneralHelper {

	/**
	 * use this specifically to provide system icons
	 */
	public final static FileSystemView fsv = FileSystemView.getFileSystemView();
	private static HashMap<String, String> extensionsMimeTypesMapping = new HashMap<>();
	private static HashMap<String, String> mimeTypesSuffixesMapping = new HashMap<>();
	/**
	 * stores the File.FileSystemView each individual suffix for speed-up the gettings of system icons
	 */
	public final static HashMap<String, Icon> systemIcons = new HashMap<>();

	public static boolean renameAddressGroup(String groupNameToRename, String newGroupName, Session session) {
		try {
			final FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
			sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><ns2:renameAddressGroupRequestParameters xmlns:ns2=\"http://FB-MailService/renameAddressGroup\"><sessionID>").append(Session.getSessionID(session)).append("</sessionID><groupNameToRename>").escapeCharactersAndAppend(groupNameToRename).append("</groupNameToRename><newGroupName>").escapeCharactersAndAppend(newGroupName).append("</newGroupName>");
			sb.append("</ns2:renameAddressGroupRequestParameters></S:Body></S:Envelope>");
			final String response = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "renameAddressGroupService", session, sb);
			final ArrayList<String> postData = GeneralHelper.nonRegexSplit(response, "><");
			for (ListIterator<String> iterator = postData.listIterator(); iterator.hasNext();) {
				final String line = iterator.next();
				if (line.startsWith("renamed xmlns=\"\"")) {
					try {
						return Boolean.parseBoolean(GeneralHelper.getTagContent(line, "renamed xmlns=\"\">".length(), line.length() - "</renamed".length()));
					} catch (Throwable ex) {
					}
				} else if (line.startsWith("/renameAddressGroupResponse"))
					break;
				else if (line.startsWith("faultstring>"))
					throw GeneralHelper.getException(line, sb);
			}
			return false;
		} catch (Throwable ex) {
			GeneralHelper.showErrorMessage(session, "renameAddressGroup", ex);
			return false;
		}
	}

	public static boolean setPublicStateOfAddressGroups(ArrayList<AddressGroup> addressGroups, boolean isPublic, Session session) {
		try {
			final FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
			sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><ns2:setPublicStateOfAddressGroupsRequestParameters xmlns:ns2=\"http://FB-MailService/setPublicStateOfAddressGroups\"><sessionID>").append(Session.getSessionID(session)).append("</sessionID><isPublic>").append(isPublic).append("</isPublic>");
			for (AddressGroup addressGroup : addressGroups)
				sb.append("<groupNameToSet>").escapeCharactersAndAppend(addressGroup.toString()).append("</groupNameToSet>");
			sb.append("</ns2:setPublicStateOfAddressGroupsRequestParameters></S:Body></S:Envelope>");
			final String response = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "setPublicStateOfAddressGroupsService", session, sb);
			final ArrayList<String> postData = GeneralHelper.nonRegexSplit(response, "><");
			for (ListIterator<String> iterator = postData.listIterator(); iterator.hasNext();) {
				final String line = iterator.next();
				if (line.startsWith("set xmlns=\"\"")) {
					try {
						return Boolean.parseBoolean(GeneralHelper.getTagContent(line, "set xmlns=\"\">".length(), line.length() - "</set".length()));
					} catch (Throwable ex) {
					}
				} else if (line.startsWith("/setPublicStateOfAddressGroupsResponse"))
					break;
				else if (line.startsWith("faultstring>"))
					throw GeneralHelper.getException(line, sb);
			}
			return false;
		} catch (Throwable ex) {
			GeneralHelper.showErrorMessage(session, "setPublicStateOfAddressGroups", ex);
			return false;
		}
	}

	private final static int guidRandomNumberHyphenLength;
	private static long runningNumber = 0;
	private final static FBMSStringBuilder guid = FBMSStringBuilder.construct();

	/**
	 * constructs a globally unique ID
	 *
	 * @return GUID
	 */
	public static String getNewGUID() {
		synchronized (guid) {
			guid.setLength(guidRandomNumberHyphenLength);
			guid.append(runningNumber).append("-").append(System.currentTimeMillis());
			runningNumber++;
			return guid.toString();
		}
	}
	public static Charset utf8Charset;

	/**
	 * Checks if the string contains any character with a character with a value
	 * of 127 or higher. In the ascii-table these are extended ascii characters. We need
	 * those to decide if we have to quoted-print-encode it.
	 *
	 * @param toCheck The string to be checked
	 * @return If one char in the string has a value of 127 or higher
	 */
	private static boolean needsToBeEncoded(final String toCheck) {
		for (int i = 0; i < toCheck.length(); i++)
			if (toCheck.charAt(i) >= 127)
				return true;
		return false;
	}

  /**
	 * checks if the header contains a comma, which requires
	 * surrounding quotation signs to define it as a complete block
	 *
	 * @param toCheck The string to be checked
	 * @return If the string should be adde with surrounding " ,
	 */
	private static boolean needsQuotationSigns(String toCheck) {
		for (int i = 0; i < toCheck.length(); i++) {
			char character = toCheck.charAt(i);
			if (character == ',')
				return true;
		}
		return false;
	}

	/**
	 * Has to be done after the check: Is this string only containing 0-127 ascii-chars?
	 *
	 * @param toBeEncoded		String that should be checked and broken up.
	 * @param charToInsertOnLineBreak
	 * @return the string with the line breaks inserted
	 */
	private static String insertLineBreaksAfter78Chars(final String toBeEncoded, char charToInsertOnLineBreak, final FBMSStringBuilder sb) {
		sb.setLength(0);
		int currentLineLength = 0;
		for (int i = 0; i < toBeEncoded.length(); i++) {
			//Line breaks shall be after 78 characters
			if (currentLineLength == 78) {
				sb.append("\r\n").append(charToInsertOnLineBreak);
				//charToInsertOnLineBreak is already appended - so the initial length is 1 for the next line
				currentLineLength = 1;
			}
			sb.append(toBeEncoded.charAt(i));
			currentLineLength++;
		}
		return sb.toString();
	}

	/**
	 * Encodes the string quoted-printable in UTF-8 if it contains characters >127.
	 * Line breaks are done with \r\n
	 *
	 * @param toBeEncoded				The string to be encoded.
	 * @param charToInsertOnLineBreak charToInsertOnLineBreak
	 * @param fbmsSB                  builder used for the result
	 * @return the encoded string
	 */
	public static String convertToQuotedPrintableUTF8StringIfNecessary(final String toBeEncoded, char charToInsertOnLineBreak, final FBMSStringBuilder fbmsSB) {
		//Only encode to quoted-Printable if necessary
		final boolean needsToBeEncoded = needsToBeEncoded(toBeEncoded);
		if (!needsToBeEncoded) {
			//Even if encoding is not necessary, break after 78 chars if the string is longer than 78 chars.
			if (toBeEncoded.length() <= 78) {
				return toBeEncoded;
			} else //toBeEncoded.length() > 78
			{
				return insertLineBreaksAfter78Chars(toBeEncoded, charToInsertOnLineBreak, fbmsSB);
			}
		}
		fbmsSB.setLength(0);
		int currentLineLength = 0;
		//Encode to UTF8 bytes
		final byte[] subjectBytes = toBeEncoded.getBytes(utf8Charset);
		//append encoding format and start of quoted-printable part
		fbmsSB.append("=?utf-8?Q?");
		byte lastByte = 0;
		for (byte b : subjectBytes) {
			//Break the line at the next space once it has reached 78 characters
			if ((currentLineLength >= 78) && (b == 32)) {
				fbmsSB.append("?=\r\n").append(charToInsertOnLineBreak).append("=?utf-8?Q?_");
				currentLineLength = 0;
			} else if (b == 32) {
				fbmsSB.append("_");
				currentLineLength++;
			} else if (b == 44) {
				fbmsSB.append("=2C");
				currentLineLength += 3;
			} else if (b == 63) {
				fbmsSB.append("=3F");
				currentLineLength += 3;
			} else if (b == 61) {
				fbmsSB.append("=3D");
				currentLineLength += 3;
			} else {
				//The character is an ASCII character so just add
				if (b >= 0) {
					fbmsSB.append((char) b);
					currentLineLength++;
				} //ASCII characters 0-127 only
				else {
					//negative values -> non-ascii-table char -> encode to =3D-format
					String hexString = Integer.toHexString(b + 256).toUpperCase();
					fbmsSB.append("=").append(hexString);
					currentLineLength += 1 + hexString.length();
				}
				if ((lastByte == 13) && (b == 10)) {
					currentLineLength = 0;
				}
				lastByte = b;
			}
		}
		fbmsSB.append("?=");
		return fbmsSB.toString();
	}

	/**
	 * Appends the string, encoded quoted-printable in UTF-8 if it contains
	 * characters >127
	 */
	public static void convertToQuotedPrintableUTF8StringIfNecessaryAndAppend(final String toBeEncoded, char charToInsertOnLineBreak, final FBMSStringBuilder fbmsSB) {
		//Only encode to quoted-Printable if necessary
		final boolean needsToBeEncoded = needsToBeEncoded(toBeEncoded);
		if (!needsToBeEncoded) {
			//Even if encoding is not necessary, break after 78 chars if the string is longer than 78 chars.
			if (toBeEncoded.length() <= 78) {
				fbmsSB.append(toBeEncoded);
			} else {
				fbmsSB.append(insertLineBreaksAfter78Chars(toBeEncoded, charToInsertOnLineBreak, FBMSStringBuilder.construct(toBeEncoded.length() + 7)));
			}
			return;
		}
		int currentLineLength = 0;
		final byte[] subjectBytes = toBeEncoded.getBytes(utf8Charset);
		byte lastByte = 0;
		fbmsSB.append("=?utf-8?Q?");
		for (byte b : subjectBytes) {
			if ((currentLineLength >= 78) && (b == 32)) {
				fbmsSB.appendWithCRLF("?=").append(charToInsertOnLineBreak).append("=?utf-8?Q?_");
				currentLineLength = 0;
			} else if (b == 32) {
				fbmsSB.append("_");
				currentLineLength++;
			} else if (b == 44) {
				fbmsSB.append("=2C");
				currentLineLength += 3;
			} else if (b == 63) {
				fbmsSB.append("=3F");
				currentLineLength += 3;
			} else if (b == 61) {
				fbmsSB.append("=3D");
				currentLineLength += 3;
			} else {
				//The character is an ASCII character, so just add
				if (b >= 0) {
					fbmsSB.append((char) b);
					currentLineLength++;
				} //ASCII only. 0-127.
				else { //negative values -> not an ASCII-char
					final String hexString = Integer.toHexString(b + 256).toUpperCase();
					fbmsSB.append("=").append(hexString);
					currentLineLength += 1 + hexString.length();
				}
				if ((lastByte == 13) && (b == 10)) {
					currentLineLength = 0;
				}
				lastByte = b;
			}
		}
		fbmsSB.append("?=");
	}

	/**
	 * Appends the mail address string, encoded quoted-printable in UTF-8 if it
	 * contains characters >127
	 * quotation is only added for "," and not for ";"
	 */
	public static void convertToQuotedPrintableUTF8MailAddressStringIfNecessaryAndAppend(final String toBeEncoded, char charToInsertOnLineBreak, final FBMSStringBuilder fbmsSB) {
		//Only encode to quoted-Printable if necessary
		final boolean needsToBeEncoded = needsToBeEncoded(toBeEncoded);
		if (!needsToBeEncoded) {
			final boolean needsQuotationSigns = needsQuotationSigns(toBeEncoded);
			if (needsQuotationSigns)
				fbmsSB.append("\"");
			//Even if encoding is not necessary, break after 78 chars if the string is longer than 78 chars.
			if (toBeEncoded.length() <= 78) {
				fbmsSB.append(toBeEncoded);
			} else {
				fbmsSB.append(insertLineBreaksAfter78Chars(toBeEncoded, charToInsertOnLineBreak, FBMSStringBuilder.construct(toBeEncoded.length() + 7)));
			}
			if (needsQuotationSigns)
				fbmsSB.append("\"");
			return;
		}
		int currentLineLength = 0;
		final byte[] subjectBytes = toBeEncoded.getBytes(utf8Charset);
		byte lastByte = 0;
		fbmsSB.append("=?utf-8?Q?");
		for (byte b : subjectBytes) {
			if ((currentLineLength >= 78) && (b == 32)) {
				fbmsSB.appendWithCRLF("?=").append(charToInsertOnLineBreak).append("=?utf-8?Q?_");
				currentLineLength = 0;
			} else if (b == 32) {
				fbmsSB.append("_");
				currentLineLength++;
			} else if (b == 44) {
				fbmsSB.append("=2C");
				currentLineLength += 3;
			} else if (b == 63) {
				fbmsSB.append("=3F");
				currentLineLength += 3;
			} else if (b == 61) {
				fbmsSB.append("=3D");
				currentLineLength += 3;
			} else {
				//The character is an ASCII character, so just add
				if (b >= 0) {
					fbmsSB.append((char) b);
					currentLineLength++;
				} //ASCII only. 0-127.
				else { //negative values -> not an ASCII-char
					final String hexString = Integer.toHexString(b + 256).toUpperCase();
					fbmsSB.append("=").append(hexString);
					currentLineLength += 1 + hexString.length();
				}
				if ((lastByte == 13) && (b == 10)) {
					currentLineLength = 0;
				}
				lastByte = b;
			}
		}
		fbmsSB.append("?=");
	}

  private static FBMSStringBuilder rfc2822DateTimeSB = FBMSStringBuilder.construct(30);
	private static FBMSStringBuilder mailServiceDateTimeSB = FBMSStringBuilder.construct(30);
	private final static TimeZone defaultTimeZone = TimeZone.getDefault();
	private final static Calendar utcCalendarForFormating = new GregorianCalendar(gmtTimeZone, Locale.ENGLISH);
	private final static Calendar rfc2822CalendarForFormating = new GregorianCalendar(Locale.ENGLISH);
	private final static Calendar mailServiceCalendar = new GregorianCalendar(Locale.ENGLISH);
	/* Format to addMail to rfc2822 mail string*/
	public static SimpleDateFormat mailDateTimeFormat = new SimpleDateFormat();
	/* Format to addMail to caldav string
	 * If the calendar should be set do a time zone other than the default time zone
	 * in which the application is running it has to be set with
	 * calendarDateTimeFormat.setTimeZone(TimeZone timeZone);
	 */
	public static SimpleDateFormat calendarDateTimeFormat = new SimpleDateFormat();
	private final static Date mailDate;
	private final static Date calendarDate;

	public static String getMailDateTimeString(long timeInMillis) {
		synchronized (mailDate) {
			mailDate.setTime(timeInMillis);
			return mailDateTimeFormat.format(mailDate);
		}
	}

	public static String getDayOfMonth(long timeInMillis) {
		synchronized (mailServiceCalendar) {
			mailServiceCalendar.setTimeInMillis(timeInMillis);
			return Integer.toString(mailServiceCalendar.get(Calendar.DAY_OF_MONTH));
		}
	}

	public static String getCalendarDateTimeString(long timeInMillis) {
		synchronized (calendarDate) {
			calendarDate.setTime(timeInMillis);
			return calendarDateTimeFormat.format(calendarDate);
		}
	}

	public static void setCalendarTimeZone(TimeZone timeZone) {
		synchronized (calendarDate) {
			calendarDateTimeFormat.setTimeZone(timeZone);
		}
	}

	private static void appendOffsetString(final int offsetInMillseconds, final FBMSStringBuilder sb) {
		//the sign is appended separately, so hours and minutes are taken as absolute values
		int offsetInMinutes = Math.abs(offsetInMillseconds) / (60 * 1000);
		final int offsetInHours = offsetInMinutes / 60;
		offsetInMinutes -= offsetInHours * 60;
		if (offsetInMillseconds >= 0)
			sb.append("+");
		else if (offsetInMillseconds < 0)
			sb.append("-");
		appendWithTwoDigits(offsetInHours, sb);
		appendWithTwoDigits(offsetInMinutes, sb);
	}

	private static String get3CharDayOfWeekString(final int day) {
		switch (day) {
			case 1:
				return "Sun";
			case 2:
				return "Mon";
			case 3:
				return "Tue";
			case 4:
				return "Wed";
			case 5:
				return "Thu";
			case 6:
				return "Fri";
			case 7:
				return "Sat";
			default:
				return "";
		}
	}

	public static String get2CharDayOfWeekString(final int day) {
		switch (day) {
			case 1:
				return "Su";
			case 2:
				return "Mo";
			case 3:
				return "Tu";
			case 4:
				return "We";
			case 5:
				return "Th";
			case 6:
				return "Fr";
			case 7:
				return "Sa";
			default:
				return "";
		}
	}

	private static String get3CharNameOfMonth(final int month) {
		switch (month) {
			case 0:
				return "Jan";
			case 1:
				return "Feb";
			case 2:
				return "Mar";
			case 3:
				return "Apr";
			case 4:
				return "May";
			case 5:
				return "Jun";
			case 6:
				return "Jul";
			case 7:
				return "Aug";
			case 8:
				return "Sep";
			case 9:
				return "Oct";
			case 10:
				return "Nov";
			case 11:
				return "Dec";
			default:
				return "";
		}
	}

	private static void appendMonthWithTwoDigits(int month, final FBMSStringBuilder sb) {
		month++;
		if (month < 10)
			sb.append("0").append(month);
		else
			sb.append(month);
	}

	private static void appendWithTwoDigits(final int field, final FBMSStringBuilder sb) {
		if (field < 10)
			sb.append("0").append(field);
		else
			sb.append(field);
	}

	public static String getCurrentDay(long timeInMillis) {
		synchronized (rfc2822CalendarForFormating) {
			rfc2822CalendarForFormating.setTimeInMillis(timeInMillis);
			return get2CharDayOfWeekString(rfc2822CalendarForFormating.get(Calendar.DAY_OF_WEEK));
		}
	}

	/**
	 * Get the time string in RFC-2822 format.
	 *
	 * @param timeInMillis option date in milliseconds
	 * @return Date header for RFC2822 mail in form
	 *         Thu, 15 Oct 2015 18:44:27 +0200
	 */
	public static String getRFC2822DateTimeString(long timeInMillis) {
		synchronized (rfc2822CalendarForFormating) {
			rfc2822CalendarForFormating.setTimeInMillis(timeInMillis);
			rfc2822DateTimeSB.setLength(0);
			rfc2822DateTimeSB.append(get3CharDayOfWeekString(rfc2822CalendarForFormating.get(Calendar.DAY_OF_WEEK))).append(", ");
			appendWithTwoDigits(rfc2822CalendarForFormating.get(Calendar.DAY_OF_MONTH), rfc2822DateTimeSB);
			rfc2822DateTimeSB.append(" ").append(get3CharNameOfMonth(rfc2822CalendarForFormating.get(Calendar.MONTH))).append(" ").append(rfc2822CalendarForFormating.get(Calendar.YEAR)).append(" ");
			appendWithTwoDigits(rfc2822CalendarForFormating.get(Calendar.HOUR_OF_DAY), rfc2822DateTimeSB);
			rfc2822DateTimeSB.append(":");
			appendWithTwoDigits(rfc2822CalendarForFormating.get(Calendar.MINUTE), rfc2822DateTimeSB);
			rfc2822DateTimeSB.append(":");
			appendWithTwoDigits(rfc2822CalendarForFormating.get(Calendar.SECOND), rfc2822DateTimeSB);
			rfc2822DateTimeSB.append(" ");
			appendOffsetString(defaultTimeZone.getOffset(timeInMillis), rfc2822DateTimeSB);
			return rfc2822DateTimeSB.toString();
		}
	}

	/* appends the time in UTC as yyyyMMdd'T'HHmmss followed by 00Z */
	public static void appendUTCDateTimeString(long timeInMillis, final FBMSStringBuilder sb) {
		synchronized (utcCalendarForFormating) {
			utcCalendarForFormating.setTimeInMillis(timeInMillis);
			sb.append(utcCalendarForFormating.get(Calendar.YEAR));
			appendMonthWithTwoDigits(utcCalendarForFormating.get(Calendar.MONTH), sb);
			appendWithTwoDigits(utcCalendarForFormating.get(Calendar.DAY_OF_MONTH), sb);
			sb.append("T");
			appendWithTwoDigits(utcCalendarForFormating.get(Calendar.HOUR_OF_DAY), sb);
			appendWithTwoDigits(utcCalendarForFormating.get(Calendar.MINUTE), sb);
			appendWithTwoDigits(utcCalendarForFormating.get(Calendar.SECOND), sb);
			sb.append("00Z");
		}
	}

	/**
	 * Mail service Date format, example: 16.01.2019 18:59:00 +0100
	 * Prepends a 0 if months is 1-9.
	 *
	 * @param timeInMillis times in milliseconds for every location before 1970 is negative!
	 * @return date string
	 */
	public static String getMailServiceStandardDateTimeString(long timeInMillis) {
		synchronized (mailServiceCalendar) {
			mailServiceCalendar.setTimeInMillis(timeInMillis);
			mailServiceDateTimeSB.setLength(0);
			appendWithTwoDigits(mailServiceCalendar.get(Calendar.DAY_OF_MONTH), mailServiceDateTimeSB);
			mailServiceDateTimeSB.append(".");
			appendMonthWithTwoDigits(mailServiceCalendar.get(Calendar.MONTH), mailServiceDateTimeSB);
			mailServiceDateTimeSB.append(".").append(mailServiceCalendar.get(Calendar.YEAR)).append(" ");
			appendWithTwoDigits(mailServiceCalendar.get(Calendar.HOUR_OF_DAY), mailServiceDateTimeSB);
			mailServiceDateTimeSB.append(":");
			appendWithTwoDigits(mailServiceCalendar.get(Calendar.MINUTE), mailServiceDateTimeSB);
			mailServiceDateTimeSB.append(":");
			appendWithTwoDigits(mailServiceCalendar.get(Calendar.SECOND), mailServiceDateTimeSB);
			mailServiceDateTimeSB.append(" ");
			appendOffsetString(defaultTimeZone.getOffset(timeInMillis), mailServiceDateTimeSB);
			return mailServiceDateTimeSB.toString();
		}
	}

	/**
	 * Checks the given file path and suffix in a mapping and returns an Icon for it.
	 * If the suffix is already mapped, the Icon in the mapping is returned. Else the actual (system) Icon
	 * for this suffix will be determined and saved in the mapping before it is returned.
	 *
	 * @param file file to get the icon from
	 * @return Icon If the suffix was unknown, the actual file icon.
	 * Elsewhere the created icon.
	 */
	public static Icon getSystemIcon(File file) {
		final String suffixToLower = getFileNameSuffix(file.getPath()).toLowerCase();
		Icon icon = systemIcons.get(suffixToLower);
		if (icon != null)
			return icon;
		else if (!file.exists()) {
			try {
				File f = File.createTempFile(getNewGUID(), "." + suffixToLower);
				f.deleteOnExit();
				icon = fsv.getSystemIcon(f);
			} catch (Throwable ex) {
			}
		} else
			icon = fsv.getSystemIcon(file);
		systemIcons.put(suffixToLower, icon);
		return icon;
	}

	/**
	 * @param fileInfo file info to get the icon from
	 * @return Icon for GUI. If the suffix was unknown, the The actual file icon. Elsewhere the created icon.
	 */
	public static Icon getSystemIcon(FileInfo fileInfo) {
		final String suffixToLower = getFileNameSuffix(FileInfo.getFileName(fileInfo)).toLowerCase();
		Icon icon = systemIcons.get(suffixToLower);
		if (icon != null)
			return icon;
		File file = FileInfo.getLocalFile(fileInfo);
		if ((file == null) || (!file.exists())) {
			try {
				file = File.createTempFile(getNewGUID(), "." + suffixToLower);
				file.deleteOnExit();
			} catch (Throwable ex) {
			}
		}
		icon = fsv.getSystemIcon(file);
		systemIcons.put(suffixToLower, icon);
		return icon;
	}

	/**
	 * gets the default file suffix for given MIME-Type
	 *
	 * @param mimeType given MIME-Type
	 * @return default file suffix for given MIME-Type
	 */
	public static String getSuffixByMimeType(String mimeType) {
		String suffix = mimeTypesSuffixesMapping.get(mimeType);
		if (suffix == null)
			return "";
		return suffix;
	}

	/**
	 * Gets the MIME-Type by file path and name
	 *
	 * @param file file to get suffix for
	 * @return MIME-Type
	 */
	public static String getMimeType(File file) {
		final String suffixToLower = getFileNameSuffix(file.getPath()).toLowerCase();
		return getMimeTypeBySuffix(suffixToLower);
	}

	/**
	 * Gets the MIME-Type by file name
	 *
	 * @param fileName file name to get suffix for
	 * @return MIME-Type
	 */
	public static String getMimeType(String fileName) {
		final String suffixToLower = getFileNameSuffix(fileName).toLowerCase();
		return getMimeTypeBySuffix(suffixToLower);
	}

	/**
	 * Gets the mimeType based on the suffixToLower
	 *
	 * @param suffixToLower filename suffix in LowerCase
	 * @return mimeType
	 */
	private static String getMimeTypeBySuffix(final String suffixToLower) {
		if (suffixToLower.isEmpty())
			return "application/octet-stream";
		String mimeType = extensionsMimeTypesMapping.get(suffixToLower);
		if (mimeType == null)
			return "application/octet-stream";
		return mimeType;
	}

}
