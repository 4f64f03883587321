package webserviceclient;
import java.net.Socket;
import java.util.ArrayList;
import java.util.ListIterator;
import javax.swing.JTable;

public class GeneralHelper {

    private static final FBMSStringBuilder guid = FBMSStringBuilder.construct();

    public static void reloadOwnCalendar(FBMSCalendar calendar, Session session) {
        try {
            FBMSStringBuilder sb = FBMSStringBuilder.construct((((300))));
            sb.append("<?xml version=\"1.0\" ?>")
                    .append("<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\">").append("<S:Body>")
                    .append("<ns2:getCalendarRequestParameters xmlns:ns2=\"http://FB-MailService/getCalendar\">")
                    .append("<sessionID>").append(Session.getSessionID(session)).append("</sessionID>")
                    ;
                            
            sb.append(
                    "</ns2:getCalendarRequestParameters>").append("</S:Body>").append("</S:Envelope>");

            //send querry and store response
            String response = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "getCalendarService", session, sb);
            ArrayList<String> postData = nonRegexSplit(response, "><");
            ListIterator<String> iterator = postData.listIterator();
            //init calendar (clear old)
            FBMSCalendar.init(calendar);
            String accountName = Session.getAccountName(session);
            //get data provided by the response
            String line;
            while(iterator.hasNext()) {
                line = iterator.next();
                if (line.startsWith("calendarEntry ")) {
                    FBMSCalendar.addEntry(getCalendarEntry(iterator, accountName, sb, session), calendar);
                } else if (line.startsWith("/getCalendarResponse")) {
                    break; //we are done here
                } else if (line.startsWith("faultstring>")) {
                    throw getException(line, sb);
                }
            }
            FBMSCalendar.setCalendarLoaded(calendar);
        } catch (Throwable ex) {
            showErrorMessage(session, "getCalendar", ex);
        }
    }

    public static boolean deleteCalendarEntries (ArrayList<CalendarEntry> entriesToDelete, Session session) {
        try {
            FBMSStringBuilder sb = FBMSStringBuilder.construct((((300))));
            sb.append("<?xml version=\"1.0\" ?>")
                    .append("<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\">").append("<S:Body>")
                    .append("<ns2:deleteCalendarEntriesRequestParameters xmlns:ns2=\"http://FB-MailService/deleteCalendarEntries\">")
                    .append("<sessionID>").append(Session.getSessionID(session)).append("</sessionID>");
            for (CalendarEntry entry : entriesToDelete) {
                sb.append("<guidToDelete>").append(CalendarEntry.getGuid(entry)).append("</guidToDelete>"); 
            }
            sb.append("</ns2:deleteCalendarEntriesRequestParameters>").append("</S:Body>").append("</S:Envelope>");

            //send querry and store response
            String response = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "deleteCalendarEntriesService", session, sb);
            ArrayList<String> postData = nonRegexSplit(response, "><");
            ListIterator<String> iterator = postData.listIterator();
            //get data provided by the response
            String line;
            while(iterator.hasNext()) {
                line = iterator.next();
                if (line.startsWith("deleted xmlns=\"\"")) {
                    try {
                        return Boolean.parseBoolean(getTagContent(line, "deleted xmlns=\"\">".length(), line.length() - "</deleted".length()));
                    } catch (Throwable e) {
                    }
                } else if (line.startsWith("/deleteCalendarEntriesResponse")) {
                    return false; //we are done here
                } else if (line.startsWith("faultstring>")) {
                    throw getException(line, sb);
                }
            }
        } catch (Throwable ex) {
            showErrorMessage(session, "deleteCalendarEntries", ex);
        }
        return false;
    }

    public static boolean setPublicStateOfCalendarEntries(boolean isPublic, int[] selectedRows, JTable jTableCalendarEntries, Session session) {
        if (selectedRows.length == 0) {
            return true; //nothing to do here
        }
        try {
            FBMSStringBuilder sb = FBMSStringBuilder.construct((((300))));
            sb.append("<?xml version=\"1.0\" ?>")
                    .append("<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\">").append("<S:Body>")
                    .append("<ns2:setPublicStateOfCalendarEntriesRequestParameters xmlns:ns2=\"http://FB-MailService/setPublicStateOfCalendarEntries\">")
                    .append("<sessionID>").append(Session.getSessionID(session)).append("</sessionID>")
                    .append("<isPublic>").append(isPublic).append("</isPublic>")
                    ;
            //collect the guids of the selected table rows
            for (int i = 0; i < selectedRows.length; i++) {
                sb.append("<guidToSet>").append(CalendarEntry.getGuid(getCalendarEntry(selectedRows[i], jTableCalendarEntries))).append("</guidToSet>"); 
            }
            sb.append("</ns2:setPublicStateOfCalendarEntriesRequestParameters>").append("</S:Body>").append("</S:Envelope>");

            //send querry and store response
            String response = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "setPublicStateOfCalendarEntriesService", session, sb);
            ArrayList<String> postData = nonRegexSplit(response, "><");
            ListIterator<String> iterator = postData.listIterator();
            //get data provided by the response
            String line;
            while(iterator.hasNext()) {
                line = iterator.next();
                if (line.startsWith("set xmlns=\"\"")) {
                    try {
                        return Boolean.parseBoolean(getTagContent(line, "set xmlns=\"\">".length(), line.length() - "</set".length()));
                    } catch (Throwable e) {
                    }
                } else if (line.startsWith("/setPublicStateOfCalendarEntriesResponse")) {
                    return false; //we are done here
                } else if (line.startsWith("faultstring>")) {
                    throw getException(line, sb);
                }
            }
        } catch (Throwable ex) {
            showErrorMessage(session, "setPublicStateOfCalendarEntries", ex);
        }
        return false;
    }

    public static boolean setCalendarEntry(Socket socket, CalendarEntry entryToSet, Session session) {
        try {
            FBMSStringBuilder sb = FBMSStringBuilder.construct((((300))));
            sb.append("<?xml version=\"1.0\" ?>")
                    .append("<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\">").append("<S:Body>")
                    .append("<ns2:setCalendarEntryRequestParameters xmlns:ns2=\"http://FB-MailService/setCalendarEntry\">")
                    .append("<sessionID>").append(Session.getSessionID(session)).append("</sessionID>")
                    .append("<isPublic>").append(CalendarEntry.getIsPublic(entryToSet)).append("</isPublic>")
                    .append("<guidToSet>").append(CalendarEntry.getGuid(entryToSet)).append("</guidToSet>")
                    .append("<summary>").escapeCharactersAndAppend(CalendarEntry.getSummary(entryToSet)).append("</summary>")
                    .append("<startTime>"); appendISODateTimeString(FBMSDateTime.getDate(CalendarEntry.getFrom(entryToSet)), sb); sb.append("</startTime>")
                    .append("<endTime>"); appendISODateTimeString(FBMSDateTime.getDate(CalendarEntry.getTo(entryToSet)), sb); sb.append("</endTime>")
                    .append("<reminderInMinutesBeforeStart>").append(TimeSpan.getTimeSpanInMinutes(CalendarEntry.getRemindBeforeStartTimeSpan(entryToSet))).append("</reminderInMinutesBeforeStart>")
                    ;
            String remRecipients = CalendarEntry.getReminderRecipients(entryToSet);
            if (!remRecipients.isEmpty()) {
                ArrayList<String> reminderRecipients = nonRegexSplit(remRecipients.replace("\n", ","), ",");
                for (String reminderRecipient : reminderRecipients) {
                    reminderRecipient = reminderRecipient.trim();
                    if (reminderRecipient.isEmpty()) {
                        continue;
                    }
                    sb.append("<reminderRecipient>").escapeCharactersAndAppend(reminderRecipient).append("</reminderRecipient>");
                }
            }
            sb.append("<location>").escapeCharactersAndAppend(CalendarEntry.getLocation(entryToSet)).append("</location>")
                    .append("<resources>").escapeCharactersAndAppend(CalendarEntry.getResources(entryToSet)).append("</resources>")
                    .append("<description>").escapeCharactersAndAppend(CalendarEntry.getDescription(entryToSet)).append("</description>")
                    ;
            String rrule = CalendarEntry.getRRule(entryToSet);
            if (!rrule.isEmpty()) {
                sb.append("<rrule>").append(rrule).append("</rrule>");
            }
            sb.append("</ns2:setCalendarEntryRequestParameters>").append("</S:Body>").append("</S:Envelope>");

            //send querry over the given socket and store response
            String response = conductSOAPQuerryReuseSocket(socket, FBMSStringBuilder.getBufferUTF8Deflated(sb), "setCalendarEntryService", session, sb);
            ArrayList<String> postData = nonRegexSplit(response, "><");
            ListIterator<String> iterator = postData.listIterator();
            //get data provided by the response
            String line;
            while(iterator.hasNext()) {
                line = iterator.next();
                if (line.startsWith("set xmlns=\"\"")) {
                    try {
                        return Boolean.parseBoolean(getTagContent(line, "set xmlns=\"\">".length(), line.length() - "</set".length()));
                    } catch (Throwable e) {
                    }
                } else if (line.startsWith("/setCalendarEntryResponse")) {
                    return false; //we are done here
                } else if (line.startsWith("faultstring>")) {
                    throw getException(line, sb);
                }
            }
        } catch (Throwable ex) {
            showErrorMessage(session, "setCalendarEntry", ex);
        }
        return false;
    }

    public static boolean setCalendarEntry(CalendarEntry entryToSet, Session session) {
        try {
            FBMSStringBuilder sb = FBMSStringBuilder.construct((((300))));
            sb.append("<?xml version=\"1.0\" ?>")
                    .append("<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\">").append("<S:Body>")
                    .append("<ns2:setCalendarEntryRequestParameters xmlns:ns2=\"http://FB-MailService/setCalendarEntry\">")
                    .append("<sessionID>").append(Session.getSessionID(session)).append("</sessionID>")
                    .append("<isPublic>").append(CalendarEntry.getIsPublic(entryToSet)).append("</isPublic>")
                    .append("<guidToSet>").append(CalendarEntry.getGuid(entryToSet)).append("</guidToSet>")
                    .append("<summary>").escapeCharactersAndAppend(CalendarEntry.getSummary(entryToSet)).append("</summary>")
                    .append("<startTime>"); appendISODateTimeString(FBMSDateTime.getDate(CalendarEntry.getFrom(entryToSet)), sb); sb.append("</startTime>")
                    .append("<endTime>"); appendISODateTimeString(FBMSDateTime.getDate(CalendarEntry.getTo(entryToSet)), sb); sb.append("</endTime>")
                    .append("<reminderInMinutesBeforeStart>").append(TimeSpan.getTimeSpanInMinutes(CalendarEntry.getRemindBeforeStartTimeSpan(entryToSet))).append("</reminderInMinutesBeforeStart>")
                    ;
            String remRecipients = CalendarEntry.getReminderRecipients(entryToSet);
            if (!remRecipients.isEmpty()) {
                ArrayList<String> reminderRecipients = nonRegexSplit(remRecipients.replace("\n", ","), ",");
                for (String reminderRecipient : reminderRecipients) {
                    reminderRecipient = reminderRecipient.trim();
                    if (reminderRecipient.isEmpty()) {
                        continue;
                    }
                    sb.append("<reminderRecipient>").escapeCharactersAndAppend(reminderRecipient).append("</reminderRecipient>");
                }
            }
            sb.append("<location>").escapeCharactersAndAppend(CalendarEntry.getLocation(entryToSet)).append("</location>")
                    .append("<resources>").escapeCharactersAndAppend(CalendarEntry.getResources(entryToSet)).append("</resources>")
                    .append("<description>").escapeCharactersAndAppend(CalendarEntry.getDescription(entryToSet)).append("</description>")
                    ;
            String rrule = CalendarEntry.getRRule(entryToSet);
            if (!rrule.isEmpty()) {
                sb.append("<rrule>").append(rrule).append("</rrule>");
            }
            sb.append("</ns2:setCalendarEntryRequestParameters>").append("</S:Body>").append("</S:Envelope>");

            //send querry and store response
            String response = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "setCalendarEntryService", session, sb);
            ArrayList<String> postData = nonRegexSplit(response, "><");
            ListIterator<String> iterator = postData.listIterator();
            //get data provided by the response
            String line;
            while(iterator.hasNext()) {
                line = iterator.next();
                if (line.startsWith("set xmlns=\"\"")) {
                    try {
                        return Boolean.parseBoolean(getTagContent(line, "set xmlns=\"\">".length(), line.length() - "</set".length()));
                    } catch (Throwable e) {
                    }
                } else if (line.startsWith("/setCalendarEntryResponse")) {
                    return false; //we are done here
                } else if (line.startsWith("faultstring>")) {
                    throw getException(line, sb);
                }
            }
        } catch (Throwable ex) {
            showErrorMessage(session, "setCalendarEntry", ex);
        }
        return false;
    }

    public static boolean addCalendarEntry(CalendarEntry entryToAdd, Session session) {
        try {
            FBMSStringBuilder sb = FBMSStringBuilder.construct((((300))));
            sb.append("<?xml version=\"1.0\" ?>")
                    .append("<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\">").append("<S:Body>")
                    .append("<ns2:addCalendarEntryRequestParameters xmlns:ns2=\"http://FB-MailService/addCalendarEntry\">")
                    .append("<sessionID>").append(Session.getSessionID(session)).append("</sessionID>")
                    .append("<isPublic>").append(CalendarEntry.getIsPublic(entryToAdd)).append("</isPublic>")
                    .append("<summary>").escapeCharactersAndAppend(CalendarEntry.getSummary(entryToAdd)).append("</summary>")
                    .append("<startTime>"); appendISODateTimeString(FBMSDateTime.getDate(CalendarEntry.getFrom(entryToAdd)), sb); sb.append("</startTime>")
                    .append("<endTime>"); appendISODateTimeString(FBMSDateTime.getDate(CalendarEntry.getTo(entryToAdd)), sb); sb.append("</endTime>")
                    .append("<reminderInMinutesBeforeStart>").append(TimeSpan.getTimeSpanInMinutes(CalendarEntry.getRemindBeforeStartTimeSpan(entryToAdd))).append("</reminderInMinutesBeforeStart>")
                    ;
            String remRecipients = CalendarEntry.getReminderRecipients(entryToAdd);
            if (!remRecipients.isEmpty()) {
                ArrayList<String> reminderRecipients = nonRegexSplit(remRecipients.replace("\n", ","), ",");
                for (String reminderRecipient : reminderRecipients) {
                    reminderRecipient = reminderRecipient.trim();
                    if (reminderRecipient.isEmpty()) {
                        continue;
                    }
                    sb.append("<reminderRecipient>").escapeCharactersAndAppend(reminderRecipient).append("</reminderRecipient>");
                }
            }
            sb.append("<location>").escapeCharactersAndAppend(CalendarEntry.getLocation(entryToAdd)).append("</location>")
                    .append("<resources>").escapeCharactersAndAppend(CalendarEntry.getResources(entryToAdd)).append("</resources>")
                    .append("<description>").escapeCharactersAndAppend(CalendarEntry.getDescription(entryToAdd)).append("</description>")
                    ;
            String rrule = CalendarEntry.getRRule(entryToAdd);
            if (!rrule.isEmpty()) {
                sb.append("<rrule>").append(rrule).append("</rrule>");
            }
            sb.append("</ns2:addCalendarEntryRequestParameters>").append("</S:Body>").append("</S:Envelope>");

            //send querry and store response
            String response = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "addCalendarEntryService", session, sb);
            ArrayList<String> postData = nonRegexSplit(response, "><");
            ListIterator<String> iterator = postData.listIterator();
            //get data provided by the response
            String line;
            boolean isAdded = false;
            String guid = "";
            while(iterator.hasNext()) {
                line = iterator.next();
                if (line.startsWith("added xmlns=\"\"")) {
                    try {
                        isAdded = Boolean.parseBoolean(getTagContent(line, "added xmlns=\"\">".length(), line.length() - "</added".length()));
                    } catch (Throwable ex) {
                    }
                } else if (line.startsWith("guid xmlns=\"\"")) {
                    try {
                        guid = getTagContent(line, "guid xmlns=\"\">".length(), line.length() - "</guid".length());
                    } catch (Throwable ex) {
                    }
                } else if (line.startsWith("/addCalendarEntryResponse")) {
                    break; //we are done here
                } else if (line.startsWith("faultstring>")) {
                    throw getException(line, sb);
                }
            }
            CalendarEntry.setGuid(guid, entryToAdd);
            return isAdded;
        } catch (Throwable ex) {
            showErrorMessage(session, "addCalendarEntry", ex);
        }
        return false;
    }

    public static boolean addCalendarEntry(Socket socket, CalendarEntry entryToAdd, Session session) {
        try {
            FBMSStringBuilder sb = FBMSStringBuilder.construct((((300))));
            sb.append("<?xml version=\"1.0\" ?>")
                    .append("<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\">").append("<S:Body>")
                    .append("<ns2:addCalendarEntryRequestParameters xmlns:ns2=\"http://FB-MailService/addCalendarEntry\">")
                    .append("<sessionID>").append(Session.getSessionID(session)).append("</sessionID>")
                    .append("<isPublic>").append(CalendarEntry.getIsPublic(entryToAdd)).append("</isPublic>")
                    .append("<summary>").escapeCharactersAndAppend(CalendarEntry.getSummary(entryToAdd)).append("</summary>")
                    .append("<startTime>"); appendISODateTimeString(FBMSDateTime.getDate(CalendarEntry.getFrom(entryToAdd)), sb); sb.append("</startTime>")
                    .append("<endTime>"); appendISODateTimeString(FBMSDateTime.getDate(CalendarEntry.getTo(entryToAdd)), sb); sb.append("</endTime>")
                    .append("<reminderInMinutesBeforeStart>").append(TimeSpan.getTimeSpanInMinutes(CalendarEntry.getRemindBeforeStartTimeSpan(entryToAdd))).append("</reminderInMinutesBeforeStart>")
                    ;
            String remRecipients = CalendarEntry.getReminderRecipients(entryToAdd);
            if (!remRecipients.isEmpty()) {
                ArrayList<String> reminderRecipients = nonRegexSplit(remRecipients.replace("\n", ","), ",");
                for (String reminderRecipient : reminderRecipients) {
                    reminderRecipient = reminderRecipient.trim();
                    if (reminderRecipient.isEmpty()) {
                        continue;
                    }
                    sb.append("<reminderRecipient>").escapeCharactersAndAppend(reminderRecipient).append("</reminderRecipient>");
                }
            }
            sb.append("<location>").escapeCharactersAndAppend(CalendarEntry.getLocation(entryToAdd)).append("</location>")
                    .append("<resources>").escapeCharactersAndAppend(CalendarEntry.getResources(entryToAdd)).append("</resources>")
                    .append("<description>").escapeCharactersAndAppend(CalendarEntry.getDescription(entryToAdd)).append("</description>")
                    ;
            String rrule = CalendarEntry.getRRule(entryToAdd);
            if (!rrule.isEmpty()) {
                sb.append("<rrule>").append(rrule).append("</rrule>");
            }
            sb.append("</ns2:addCalendarEntryRequestParameters>").append("</S:Body>").append("</S:Envelope>");

            //send querry over the given socket and store response
            String response = conductSOAPQuerryReuseSocket(socket, FBMSStringBuilder.getBufferUTF8Deflated(sb), "addCalendarEntryService", session, sb);
            ArrayList<String> postData = nonRegexSplit(response, "><");
            ListIterator<String> iterator = postData.listIterator();
            //get data provided by the response
            String line;
            boolean isAdded = false;
            String guid = "";
            while(iterator.hasNext()) {
                line = iterator.next();
                if (line.startsWith("added xmlns=\"\"")) {
                    try {
                        isAdded = Boolean.parseBoolean(getTagContent(line, "added xmlns=\"\">".length(), line.length() - "</added".length()));
                    } catch (Throwable ex) {
                    }
                } else if (line.startsWith("guid xmlns=\"\"")) {
                    try {
                        guid = getTagContent(line, "guid xmlns=\"\">".length(), line.length() - "</guid".length());
                    } catch (Throwable ex) {
                    }
                } else if (line.startsWith("/addCalendarEntryResponse")) {
                    break; //we are done here
                } else if (line.startsWith("faultstring>")) {
                    throw getException(line, sb);
                }
            }
            CalendarEntry.setGuid(guid, entryToAdd);
            return isAdded;
        } catch (Throwable ex) {
            showErrorMessage(session, "addCalendarEntry", ex);
        }
        return false;
    }

    public static AddressBook getAccountWithPublicAddressData(ListIterator<String> iterator, AddressBook allPublicBook, FBMSStringBuilder sb) {
        AddressBook publicBook = AddressBook.construct("");
            //get data provided by the response
            String accountName = "";
            String line;
            while(iterator.hasNext()) {
                line = iterator.next();
                if (line.startsWith("accountName xmlns=\"\"")) {
                    accountName = checkForCharacterEscaping(getTagContent(line, "accountName xmlns=\"\">".length(), line.length() - "</accountName".length()), sb);
                    AddressBook.setLabel(accountName, publicBook);
                    //init address book (clear old)
                    AddressBook.init(publicBook);
                } else if (line.startsWith("addressData ")) {
                    AddressData data = getAddressData(iterator, accountName, sb);
                    AddressBook.addAddressData(data, publicBook);
                    AddressBook.addAddressData(data, allPublicBook);
                } else if (line.startsWith("/accountWithPublicAddressData")) {
                    break; //we are done here
                }
            }
            AddressBook.setBookLoaded(publicBook);

            return publicBook;
    }

}
