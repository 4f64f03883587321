package webserviceclient;
import java.awt.Desktop;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Locale;
import java.util.TimeZone;
import javax.swing.JOptionPane;

public class GeneralHelper {

    public final static String pathSeparator = System.getProperty("file.separator");

    public final static TimeZone gmtTimeZone = TimeZone.getTimeZone("GMT");

    private final static TimeZone defaultTimeZone = TimeZone.getDefault();

    public static boolean deleteFolder(MailFolder folderToDelete, Session currentSession) {
        try {
            FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
            sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>" +
                    "<ns2:deleteFolderRequestParameters xmlns:ns2=\"http://FB-MailService/deleteFolder\">" +
                    "<sessionID>").append(Session.getSessionID(currentSession)).append("</sessionID>"
                    + "<folderToDeleteID>").append(MailFolder.getFolderID(folderToDelete)).append("</folderToDeleteID>");
            sb.append("</ns2:deleteFolderRequestParameters></S:Body></S:Envelope>");
            String response = GeneralHelper.conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "deleteFolderService", currentSession, sb);
            ArrayList<String> postData = GeneralHelper.nonRegexSplit(response, "><");
            ListIterator<String> iterator = postData.listIterator();
            boolean deleted = false;
            long usedStorageInByte = 0;
            while (iterator.hasNext()) {
                String line = iterator.next();
                if (line.startsWith("deleted xmlns=\"\"")) {
                    try {
                        deleted = Boolean.parseBoolean(GeneralHelper.getTagContent(line, "deleted xmlns=\"\">".length(), line.length() - "</deleted".length()));
                    } catch (Throwable ex) {
                    }
                } else if (line.startsWith("usedStorageInByte xmlns=\"\"")) {
                    try {
                        usedStorageInByte = Long.parseLong(GeneralHelper.getTagContent(line, "usedStorageInByte xmlns=\"\">".length(), line.length() - "</usedStorageInByte".length()));
                    } catch (Throwable ex) {
                    }
                } else if (line.startsWith("/deleteFolderResponse")) {
                    break;
                } else if (line.startsWith("faultstring>")) {
                    throw GeneralHelper.getException(line, sb);
                }
            }
            if (deleted) {
                WebServiceClientForm.removeNodeFromParent(folderToDelete, currentSession, WebServiceClientForm.webServiceClientForm);
                Session.setUsedStorageInByte(usedStorageInByte, currentSession);
                WebServiceClientForm.updateStorageQuotaText(currentSession, WebServiceClientForm.webServiceClientForm);
            }

            return deleted;
        } catch (Throwable t) {
            GeneralHelper.showErrorMessage(currentSession, "deleteFolder", t);
        }

        return false;
    }

    public static void clearFolder(MailFolder folderToClear, Session currentSession) {
        try {
            FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
            sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>" +
                    "<ns2:clearFolderRequestParameters xmlns:ns2=\"http://FB-MailService/clearFolder\">" +
                    "<sessionID>").append(Session.getSessionID(currentSession)).append("</sessionID>"
                    + "<folderToClearID>").append(MailFolder.getFolderID(folderToClear)).append("</folderToClearID>");
            sb.append("</ns2:clearFolderRequestParameters></S:Body></S:Envelope>");
            String response = GeneralHelper.conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "clearFolderService", currentSession, sb);
            ArrayList<String> postData = GeneralHelper.nonRegexSplit(response, "><");
            ListIterator<String> iterator = postData.listIterator();
            boolean cleared = false;
            long usedStorageInByte = 0;
            while (iterator.hasNext()) {
                String line = iterator.next();
                if (line.startsWith("cleared xmlns=\"\"")) {
                    try {
                        cleared = Boolean.parseBoolean(GeneralHelper.getTagContent(line, "cleared xmlns=\"\">".length(), line.length() - "</cleared".length()));
                    } catch (Throwable ex) {
                    }
                } else if (line.startsWith("usedStorageInByte xmlns=\"\"")) {
                    try {
                        usedStorageInByte = Long.parseLong(GeneralHelper.getTagContent(line, "usedStorageInByte xmlns=\"\">".length(), line.length() - "</usedStorageInByte".length()));
                    } catch (Throwable ex) {
                    }
                } else if (line.startsWith("/clearFolderResponse")) {
                    break;
                } else if (line.startsWith("faultstring>")) {
                    throw GeneralHelper.getException(line, sb);
                }
            }
            if (cleared) {
                MailFolder.resetFolder(folderToClear);
                folderToClear.removeAllChildren();
                if (MailFolder.getIsSpamFolder(folderToClear)) {
                    WebServiceClientForm.removeNewMailsInfo(folderToClear, WebServiceClientForm.webServiceClientForm);
                }
                WebServiceClientForm.nodeChanged(folderToClear, currentSession, WebServiceClientForm.webServiceClientForm);
                WebServiceClientForm.nodeStructureChanged(folderToClear, currentSession, WebServiceClientForm.webServiceClientForm);
                WebServiceClientForm.updateNumberOfMailsAndSizeText(folderToClear, WebServiceClientForm.webServiceClientForm);
                Session.setUsedStorageInByte(usedStorageInByte, currentSession);
                WebServiceClientForm.updateStorageQuotaText(currentSession, WebServiceClientForm.webServiceClientForm);
            }
        } catch (Throwable t) {
            GeneralHelper.showErrorMessage(currentSession, "clearFolder", t);
        }
    }

    private final static Calendar calendarForParsingICSDateTimeStrings = new GregorianCalendar(Locale.ENGLISH);

    public static long parseICSDateTimeString(String dateTimeString, TimeZone timeZone) throws Throwable {
        ArrayList<String> tmp = GeneralHelper.nonRegexSplit(dateTimeString, ":");
        if (tmp.size() > 1) {
            int hours;
            try {
                hours = Integer.parseInt(tmp.get(0));
            } catch (Throwable ex) {
                hours = 0;
            }
            int minutes;
            try {
                minutes = Integer.parseInt(tmp.get(1));
            } catch (Throwable ex) {
                minutes = 0;
            }

            long timeInMillis;
            synchronized (GeneralHelper.calendarForParsingICSDateTimeStrings) {
                GeneralHelper.calendarForParsingICSDateTimeStrings.setTimeInMillis(System.currentTimeMillis());
                GeneralHelper.calendarForParsingICSDateTimeStrings.setTimeZone(timeZone);
                GeneralHelper.calendarForParsingICSDateTimeStrings.set(Calendar.HOUR_OF_DAY, hours);
                GeneralHelper.calendarForParsingICSDateTimeStrings.set(Calendar.MINUTE, minutes);
                timeInMillis = GeneralHelper.calendarForParsingICSDateTimeStrings.getTimeInMillis();
            }
            return timeInMillis;
        }

        int year = Integer.parseInt(dateTimeString.substring(0, 4));
        int month = Integer.parseInt(dateTimeString.substring(4, 6)) - 1;
        int day = Integer.parseInt(dateTimeString.substring(6, 8));
        int hours;
        try {
            hours = Integer.parseInt(dateTimeString.substring(9, 11));
        } catch (Throwable ex) {
            hours = 0;
        }
        int minutes;
        try {
            minutes = Integer.parseInt(dateTimeString.substring(11, 13));
        } catch (Throwable ex) {
            minutes = 0;
        }

        int seconds = 0;

        long timeInMillis;
        synchronized (GeneralHelper.calendarForParsingICSDateTimeStrings) {
            GeneralHelper.calendarForParsingICSDateTimeStrings.setTimeZone(timeZone);
            GeneralHelper.calendarForParsingICSDateTimeStrings.set(year, month, day, hours, minutes, seconds);
            timeInMillis = GeneralHelper.calendarForParsingICSDateTimeStrings.getTimeInMillis();
        }
        return timeInMillis;
    }

    private static FBMSDateTime getCalendarDate(String icsDTString, HashMap<String, TimeZone> specifiedTimeZones) throws Throwable {
        TimeZone specifiedTimeZone = null;

        if (icsDTString.endsWith("Z") || icsDTString.endsWith("z")) {
            specifiedTimeZone = GeneralHelper.gmtTimeZone;
        }

        int index = icsDTString.indexOf(':');
        if (index < 0) {
            if (specifiedTimeZone == null) {
                specifiedTimeZone = GeneralHelper.defaultTimeZone;
            }
            return FBMSDateTime.construct(GeneralHelper.parseICSDateTimeString(icsDTString, specifiedTimeZone), 1);
        } else {
            String tmp = icsDTString.substring(0, index).replace("\"", "");
            if (GeneralHelper.startsWithIgnoreCase(tmp, "tzid")) {
                specifiedTimeZone = specifiedTimeZones.get(tmp.substring("tzid=".length()));
            }
        }

        if (specifiedTimeZone == null) {
            specifiedTimeZone = GeneralHelper.defaultTimeZone;
        }

        return FBMSDateTime.construct(GeneralHelper.parseICSDateTimeString(icsDTString.substring(index + 1), specifiedTimeZone), 1);
    }

    private static void parseTimeZone(FBMSBufferedInputStreamReader fbmsBR, HashMap<String, TimeZone> specifiedTimeZones,
            FBMSStringBuilder sb) throws Throwable {
        String tzID = "";
        String line;
        while ((line = FBMSBufferedInputStreamReader.readAndUnfoldLine(sb, fbmsBR)) != null) {
            if (tzID.isEmpty() && startsWithIgnoreCase(line, "TZID:")) {
                tzID = line.substring("TZID:".length());
                specifiedTimeZones.put(tzID, TimeZone.getTimeZone(tzID));
            } else if (startsWithIgnoreCase(line, "END:VTIMEZONE")) {
                return;
            }
        }
    }

    // Reads the number written directly before the unit letter at index.
    private static int getValueOfCurrentUnit(String line, int index) {
        int endIndex = index;
        index--;
        for (; index >= 0; index--) {
            if (!Character.isDigit(line.charAt(index))) {
                break;
            }
        }
        try {
            return Integer.parseInt(line.substring(index + 1, endIndex));
        } catch (Throwable t) {
            return 0;
        }
    }

    // Converts an ICS duration such as "PT15M" into milliseconds; an M before the T means months, after it minutes.
    private static TimeSpan getTimeSpan(String line) {
        line = line.toUpperCase();
        long milliSeconds = 0L;

        int tIndex = line.indexOf('T') + 1;
        int index = line.indexOf('Y');
        if (index >= 0) {
            milliSeconds += getValueOfCurrentUnit(line, index) * 31536000000L;
        }
        index = line.lastIndexOf('M', tIndex);
        if (index >= 0) {
            milliSeconds += getValueOfCurrentUnit(line, index) * 2592000000L;
        }
        index = line.indexOf('W');
        if (index >= 0) {
            milliSeconds += getValueOfCurrentUnit(line, index) * 604800000L;
        }
        index = line.indexOf('D');
        if (index >= 0) {
            milliSeconds += getValueOfCurrentUnit(line, index) * 86400000L;
        }
        index = line.indexOf('H');
        if (index >= 0) {
            milliSeconds += getValueOfCurrentUnit(line, index) * 3600000L;
        }
        index = line.indexOf('M', tIndex);
        if (index >= 0) {
            milliSeconds += getValueOfCurrentUnit(line, index) * 60000L;
        }
        index = line.indexOf('S');
        if (index >= 0) {
            milliSeconds += (long) (getValueOfCurrentUnit(line, index) * 1000);
        }

        return TimeSpan.construct(milliSeconds);
    }

    private static void parseVALARM(FBMSBufferedInputStreamReader fbmsBR, CalendarEntry currentEntry, FBMSStringBuilder sb) throws Throwable {
        String line;
        while ((line = FBMSBufferedInputStreamReader.readAndUnfoldLine(sb, fbmsBR)) != null) {
            if (startsWithIgnoreCase(line, "TRIGGER")) {
                line = line.substring("TRIGGER:".length());
                int index = line.indexOf(':');
                if (index < 0) {
                    if (!line.startsWith("-")) {
                        CalendarEntry.setRemindBeforeStartTimeSpan(TimeSpan.construct(-1L), currentEntry);
                    } else {
                        CalendarEntry.setRemindBeforeStartTimeSpan(GeneralHelper.getTimeSpan(line), currentEntry);
                    }
                } else if (GeneralHelper.startsWithIgnoreCase(line, "RELATED=START")) {
                    line = line.substring(index + 1);
                    if (!line.startsWith("-")) {
                        CalendarEntry.setRemindBeforeStartTimeSpan(TimeSpan.construct(-1L), currentEntry);
                    } else {
                        CalendarEntry.setRemindBeforeStartTimeSpan(GeneralHelper.getTimeSpan(line), currentEntry);
                    }
                } else if (GeneralHelper.startsWithIgnoreCase(line, "VALUE=DATE")) {
                    FBMSDateTime date = FBMSDateTime.construct(GeneralHelper.parseICSDateTimeString(line.substring(index + 1), GeneralHelper.gmtTimeZone), 1);
                    long milliSeconds = FBMSDateTime.getDate(CalendarEntry.getFrom(currentEntry)) - FBMSDateTime.getDate(date);
                    if (milliSeconds >= 0) {
                        CalendarEntry.setRemindBeforeStartTimeSpan(TimeSpan.construct(milliSeconds), currentEntry);
                    }
                }
            } else if (GeneralHelper.startsWithIgnoreCase(line, "END:VALARM")) {
                return;
            }
        }
    }

    public static void parseICSAndAddRecognizedEntriesToCalendar(File fileToParse, Session currentSession, FBMSStringBuilder sb) {
        FileInputStream fs = null;
        CalendarEntry currentEntry = null;
        HashMap<String, TimeZone> specifiedTimeZones = new HashMap<String, TimeZone>();
        try {
            fs = new FileInputStream(fileToParse);
            FBMSBufferedInputStreamReader fbmsBR = FBMSBufferedInputStreamReader.construct1(fs);
            String line;
            while ((line = FBMSBufferedInputStreamReader.readAndUnfoldLine(sb, fbmsBR)) != null) {
                if (GeneralHelper.startsWithIgnoreCase(line, "BEGIN:VTIMEZONE")) {
                    parseTimeZone(fbmsBR, specifiedTimeZones, sb);
                } else if (GeneralHelper.startsWithIgnoreCase(line, "BEGIN:VEVENT") || GeneralHelper.startsWithIgnoreCase(line, "BEGIN:VTODO")) {
                    currentEntry = CalendarEntry.construct("", System.currentTimeMillis(), currentSession);
                } else if (currentEntry != null && CalendarEntry.getSummary(currentEntry).isEmpty() && GeneralHelper.startsWithIgnoreCase(line, "SUMMARY")) {
                    int index = line.indexOf(':', "SUMMARY".length());
                    CalendarEntry.setSummary(line.substring(index + 1).trim().replace("\\n", "\n").replace("\\N", "\n"), currentEntry);
                } else if (currentEntry != null && CalendarEntry.getLocation(currentEntry).isEmpty() && GeneralHelper.startsWithIgnoreCase(line, "LOCATION")) {
                    int index = line.indexOf(':', "LOCATION".length());
                    CalendarEntry.setLocation(line.substring(index + 1).trim().replace("\\n", "\n").replace("\\N", "\n"), currentEntry);
                } else if (currentEntry != null && CalendarEntry.getResources(currentEntry).isEmpty() && GeneralHelper.startsWithIgnoreCase(line, "RESOURCES")) {
                    int index = line.indexOf(':', "RESOURCES".length());
                    CalendarEntry.setResources(line.substring(index + 1).trim().replace("\\n", "\n").replace("\\N", "\n"), currentEntry);
                } else if (currentEntry != null && CalendarEntry.getDescription(currentEntry).isEmpty() && GeneralHelper.startsWithIgnoreCase(line, "DESCRIPTION")) {
                    int index = line.indexOf(':', "DESCRIPTION".length());
                    CalendarEntry.setDescription(line.substring(index + 1).trim().replace("\\n", "\n").replace("\\N", "\n"), currentEntry);
                } else if (GeneralHelper.startsWithIgnoreCase(line, "DTSTART")) {
                    CalendarEntry.setFrom(getCalendarDate(line.substring("DTSTART:".length()), specifiedTimeZones), currentEntry);
                } else if (GeneralHelper.startsWithIgnoreCase(line, "DTEND")) {
                    CalendarEntry.setTo(getCalendarDate(line.substring("DTEND:".length()), specifiedTimeZones), currentEntry);
                } else if (GeneralHelper.startsWithIgnoreCase(line, "DURATION")) {
                    CalendarEntry.setTo(FBMSDateTime.construct(FBMSDateTime.getDate(CalendarEntry.getFrom(currentEntry))
                            + TimeSpan.getTimeSpan(getTimeSpan(line.substring("DURATION:".length()))), 1), currentEntry);
                } else if (GeneralHelper.startsWithIgnoreCase(line, "RRULE")) {
                    CalendarEntry.setRRule(line.substring("RRULE:".length()), currentEntry);
                } else if (GeneralHelper.startsWithIgnoreCase(line, "BEGIN:VALARM")) {
                    parseVALARM(fbmsBR, currentEntry, sb);
                } else if (GeneralHelper.startsWithIgnoreCase(line, "END:VEVENT") || GeneralHelper.startsWithIgnoreCase(line, "END:VTODO")) {
                    if (GeneralHelper.addCalendarEntry(currentEntry, currentSession)) {
                        FBMSCalendar.addEntry(currentEntry, Session.getCalendar(currentSession));
                    }
                    currentEntry = null;
                }
            }
        } catch (Throwable t) {
            GeneralHelper.showErrorMessage(currentSession, "parseICSAndAddRecognizedEntriesToCalendar", t);
        }
        try {
            fs.close();
        } catch (Throwable t) {
        }
    }

    public static boolean handleICSFile(File icsFile, Session currentSession) {
        if (JOptionPane.showConfirmDialog(null, getTextInLanguage(Session.getIDTextMapping(currentSession), 442, null),
                getTextInLanguage(Session.getIDTextMapping(currentSession), 443, null),
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
            GeneralHelper.parseICSAndAddRecognizedEntriesToCalendar(icsFile, currentSession, FBMSStringBuilder.construct());
            return true;
        }

        return false;
    }

    public static void openFile(File fileToOpen, Session currentSession) {
        try {
            String suffixToLower = GeneralHelper.getFileNameSuffix(fileToOpen.getName()).toLowerCase();
            if (suffixToLower.equals("eml")) {
                ViewMailForm.construct(Mail.construct(fileToOpen, true), false, currentSession).setVisible(true);
                return;
            } else if (suffixToLower.equals("ics")) {
                if (handleICSFile(fileToOpen, currentSession)) {
                    return;
                }
            }
            Desktop.getDesktop().open(fileToOpen);
        } catch (Throwable t) {
            if (t instanceof IOException) {
                GeneralHelper.handleOpenFileWithEditor(fileToOpen, currentSession);
            } else {
                GeneralHelper.showErrorMessage(currentSession, "openFile", t);
            }
        }
    }

    public static void openFile(FileInfo fileToOpen, Session currentSession) {
        try {
            String suffixToLower = GeneralHelper.getFileNameSuffix(FileInfo.getFileName(fileToOpen)).toLowerCase();
            if (FileInfo.getFileType(fileToOpen).equals("message/rfc822") || suffixToLower.equals("eml")) {
                ViewMailForm.construct(Mail.construct(FileInfo.getLocalFile(fileToOpen), true), false, currentSession).setVisible(true);
                return;
            } else if (FileInfo.getFileType(fileToOpen).equals("text/calendar") || suffixToLower.equals("ics")) {
                if (handleICSFile(FileInfo.getLocalFile(fileToOpen), currentSession)) {
                    return;
                }
            }
            File copiedFile = GeneralHelper.copyFile(FileInfo.getLocalFile(fileToOpen), currentSession);
            FileInfo.startFileWatching(fileToOpen, copiedFile);
            Desktop.getDesktop().open(copiedFile);
        } catch (Throwable t) {
            if (t instanceof IOException) {
                GeneralHelper.handleOpenFileWithEditor(FileInfo.getLocalFile(fileToOpen), currentSession);
            } else {
                GeneralHelper.showErrorMessage(currentSession, "openFile", t);
            }
        }
    }

    public static void openAttachment(MailPart attachment, boolean monitorFileChanges, Session currentSession) {
        File fileToOpen = MailPart.getFile(attachment);
        try {
            String suffixToLower = GeneralHelper.getFileNameSuffix(fileToOpen.getPath()).toLowerCase();
            if (MailPart.getContentType(attachment).equals("message/rfc822") || suffixToLower.equals("eml")) {
                ViewMailForm.construct(Mail.construct(fileToOpen, true), false, currentSession).setVisible(true);
                return;
            } else if (MailPart.getContentType(attachment).equals("text/calendar") || suffixToLower.equals("ics")) {
                if (handleICSFile(fileToOpen, currentSession)) {
                    return;
                }
            }

            if (monitorFileChanges) {
                fileToOpen = GeneralHelper.copyFile(fileToOpen, currentSession);
                Desktop.getDesktop().open(fileToOpen);

                MailPart.startFileWatching(fileToOpen);
            } else {
                Desktop.getDesktop().open(fileToOpen);
            }
        } catch (Throwable t) {
            if (t instanceof IOException) {
                GeneralHelper.handleOpenFileWithEditor(fileToOpen, currentSession);
            } else {
                GeneralHelper.showErrorMessage(currentSession, "openAttachment", t);
            }
        }
    }

    private final static FBMSStringBuilder pathBuildingSB;
    public static int tmpDirPathWithPathSeparatorLength;

    public static File copyFile(File originalFile, Session currentSession) {
        File copiedFile = null;

        try {
            synchronized (GeneralHelper.pathBuildingSB) {
                GeneralHelper.pathBuildingSB.setLength(tmpDirPathWithPathSeparatorLength);
                GeneralHelper.pathBuildingSB.append(GeneralHelper.getNewGUID());
                File folder = new File(GeneralHelper.pathBuildingSB.toString());
                folder.mkdirs();
                folder.deleteOnExit();
                GeneralHelper.pathBuildingSB.append(GeneralHelper.pathSeparator).append(originalFile.getName());
                copiedFile = new File(GeneralHelper.pathBuildingSB.toString());
                copiedFile.deleteOnExit();
                copyFile(originalFile, copiedFile);
            }
        } catch (Throwable t) {
            GeneralHelper.showErrorMessage(currentSession, "copyFile", t);
        }

        return copiedFile;
    }

}
