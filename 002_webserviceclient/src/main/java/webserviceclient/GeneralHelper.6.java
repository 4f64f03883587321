package webserviceclient;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;
import javax.swing.JTable;

public class GeneralHelper {

  private static final FBMSStringBuilder guid = FBMSStringBuilder.construct();
  public static Charset utf8Charset;

  public static boolean deleteFiles(ArrayList<FileInfo> filesToDelete, Session session) {
    try {
      FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
      sb.append("<?xml version=\"1.0\" ?>")
              .append("<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\">")
              .append("<S:Body>")
              .append("<ns2:deleteFilesRequestParameters xmlns:ns2=\"http://FB-MailService/deleteFiles\">")
              .append("<sessionID>").append(Session.getSessionID(session)).append("</sessionID>");

      for (FileInfo file : filesToDelete) {
        sb.append("<guidToDelete>").append(FileInfo.getGuid(file)).append("</guidToDelete>");
      }

      sb.append("</ns2:deleteFilesRequestParameters>")
              .append("</S:Body>")
              .append("</S:Envelope>");

      String line = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "deleteFilesService", session, sb);

      ArrayList<String> nodes = nonRegexSplit(line, "><");
      ListIterator<String> it = nodes.listIterator();
      while (it.hasNext()) {
        line = it.next();
        if (line.startsWith("deleted xmlns=\"\"")) {
          try {
            return Boolean.parseBoolean(getTagContent(line, ("deleted xmlns=\"\">").length(), line.length() - ("</deleted").length()));
          } catch (Throwable t) {
          }
        } else if (line.startsWith("/deleteFilesResponse")) {
          break;
        } else if (line.startsWith("faultstring>")) {
          throw getException(line, sb);
        }
      }

      return false;
    } catch (Throwable t) {
      showErrorMessage(session, "deleteFiles", t);
      return false;
    }
  }

  public static boolean setPublicStateOfFiles(boolean isPublic, int[] viewRowIndices, JTable treeTable, Session session) {
    if (viewRowIndices.length == 0) {
      return true;
    }
    try {
      FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
      sb.append("<?xml version=\"1.0\" ?>")
              .append("<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\">")
              .append("<S:Body>")
              .append("<ns2:setPublicStateOfFilesRequestParameters xmlns:ns2=\"http://FB-MailService/setPublicStateOfFiles\">")
              .append("<sessionID>").append(Session.getSessionID(session)).append("</sessionID>")
              .append("<isPublic>").append(isPublic).append("</isPublic>");

      for (int i = 0; i < viewRowIndices.length; i++) {
        sb.append("<guidToSet>").append(FileInfo.getGuid(getFile(viewRowIndices[i], treeTable))).append("</guidToSet>");
      }

      sb.append("</ns2:setPublicStateOfFilesRequestParameters>")
              .append("</S:Body>")
              .append("</S:Envelope>");

      String line = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "setPublicStateOfFilesService", session, sb);

      ArrayList<String> nodes = nonRegexSplit(line, "><");
      ListIterator<String> it = nodes.listIterator();
      while (it.hasNext()) {
        line = it.next();
        if (line.startsWith("set xmlns=\"\"")) {
          try {
            return Boolean.parseBoolean(getTagContent(line, ("set xmlns=\"\">").length(), line.length() - ("</set").length()));
          } catch (Throwable t) {
          }
        } else if (line.startsWith("/setPublicStateOfFilesResponse")) {
          break;
        } else if (line.startsWith("faultstring>")) {
          throw getException(line, sb);
        }
      }

      return false;
    } catch (Throwable t) {
      showErrorMessage(session, "setPublicStateOfFiles", t);
      return false;
    }
  }

  public static boolean copyFiles(Socket socket, ArrayList<String> guidsToCopy, String fromAccountName, Session session) {
    try {
      FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
      sb.append("<?xml version=\"1.0\" ?>")
              .append("<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\">")
              .append("<S:Body>")
              .append("<ns2:copyFilesRequestParameters xmlns:ns2=\"http://FB-MailService/copyFiles\">")
              .append("<sessionID>").append(Session.getSessionID(session)).append("</sessionID>")
              .append("<accountName>").escapeCharactersAndAppend(fromAccountName).append("</accountName>");

      for (String guid : guidsToCopy) {
        sb.append("<guidToCopy>").append(guid).append("</guidToCopy>");
      }
      sb.append("</ns2:copyFilesRequestParameters>")
              .append("</S:Body>")
              .append("</S:Envelope>");

      String line = conductSOAPQuerryReuseSocket(socket, FBMSStringBuilder.getBufferUTF8Deflated(sb), "copyFilesService", session, sb);

      ArrayList<String> nodes = nonRegexSplit(line, "><");
      ListIterator<String> it = nodes.listIterator();
      while (it.hasNext()) {
        line = it.next();
        if (line.startsWith("copied xmlns=\"\"")) {
          try {
            return Boolean.parseBoolean(getTagContent(line, ("copied xmlns=\"\">").length(), line.length() - ("</copied").length()));
          } catch (Throwable t) {
          }
        } else if (line.startsWith("/copyFilesResponse")) {
          break;
        } else if (line.startsWith("faultstring>")) {
          throw getException(line, sb);
        }
      }

      return false;
    } catch (Throwable t) {
      showErrorMessage(session, "copyFiles", t);
      return false;
    }
  }

  public static boolean setFile(FileInfo file, Session session) {
    try {
      FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
      sb.append("<?xml version=\"1.0\" ?>")
              .append("<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\">")
              .append("<S:Body>")
              .append("<ns2:setFileRequestParameters xmlns:ns2=\"http://FB-MailService/setFile\">")
              .append("<sessionID>").append(Session.getSessionID(session)).append("</sessionID>")
              .append("<isPublic>").append(FileInfo.getIsPublic(file)).append("</isPublic>")
              .append("<guidToSet>").append(FileInfo.getGuid(file)).append("</guidToSet>")
              .append("<description>").escapeCharactersAndAppend(FileInfo.getDescription(file)).append("</description>");

      sb.append("</ns2:setFileRequestParameters>")
              .append("</S:Body>")
              .append("</S:Envelope>");

      String line = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "setFileService", session, sb);

      ArrayList<String> nodes = nonRegexSplit(line, "><");
      ListIterator<String> it = nodes.listIterator();
      while (it.hasNext()) {
        line = it.next();
        if (line.startsWith("set xmlns=\"\"")) {
          try {
            return Boolean.parseBoolean(getTagContent(line, ("set xmlns=\"\">").length(), line.length() - ("</set").length()));
          } catch (Throwable t) {
          }
        } else if (line.startsWith("/setFileResponse")) {
          break;
        } else if (line.startsWith("faultstring>")) {
          throw getException(line, sb);
        }
      }

      return false;
    } catch (Throwable t) {
      showErrorMessage(session, "setFile", t);
      return false;
    }
  }

  private static boolean conductAddFile(FileInfo file, Session session) throws Throwable {
    FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
    sb.append("<?xml version=\"1.0\" ?>")
            .append("<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\">")
            .append("<S:Body>")
            .append("<ns2:addFileRequestParameters xmlns:ns2=\"http://FB-MailService/addFile\">")
            .append("<sessionID>").append(Session.getSessionID(session)).append("</sessionID>")
            .append("<isPublic>").append("false").append("</isPublic>")
            .append("<fileName>").escapeCharactersAndAppend(FileInfo.getFileName(file)).append("</fileName>")
            .append("<description>").escapeCharactersAndAppend(FileInfo.getDescription(file)).append("</description>")
            .append("<contentBase64Encoded>");
    FBMSStringBuilder.encodeFileContentToBase64AndAppendWithoutLineBreaks(FileInfo.getLocalFile(file), sb);
    sb.append("</contentBase64Encoded>")
            .append("</ns2:addFileRequestParameters>")
            .append("</S:Body>")
            .append("</S:Envelope>");

    ByteBuffer deflatedQuerry = FBMSStringBuilder.getBufferUTF8Deflated(sb);

    FBMSStringBuilder headerLinesAB = FBMSStringBuilder.construct();
    headerLinesAB.appendWithCRLF("POST /addFileService HTTP/1.0")
            .appendWithCRLF("Soapaction: \"\"")
            .append("Content-Length: ").appendWithCRLF(deflatedQuerry.limit())
            .appendWithCRLF("Content-Encoding: deflate")
            .appendCRLF();

    Socket socket = null;
    try {
      socket = new Socket();
      socket.connect(new InetSocketAddress(Session.getHost(session), Session.getPort(session)), 5000);

      if (Session.getProtocol(session).startsWith("https")) {
        socket = negotiateTLS(socket);
      }

      FBMSBufferedSocketInputStreamReader fbmsBSR = FBMSBufferedSocketInputStreamReader.construct(socket.getInputStream(), 8192);
      OutputStream os = socket.getOutputStream();

      FBMSStringBuilder.writeToASCII(os, headerLinesAB);
      os.write(deflatedQuerry.array(), 0, deflatedQuerry.limit());

      socket.setSoTimeout(300000);

      int contentLength = 0;

      // read the response headers; the body follows the first empty line
      String line = null;
      while ((line = FBMSBufferedSocketInputStreamReader.readLine(sb, fbmsBSR)) != null) {
        if (line.startsWith("Content-Length:")) {
          try {
            contentLength = Integer.parseInt(line.substring("Content-Length:".length()).trim());
          } catch (Throwable tt) {
          }
        } else if (line.isEmpty()) {
          FBMSBufferedSocketInputStreamReader.setCharset(utf8Charset, fbmsBSR);
          line = FBMSBufferedSocketInputStreamReader.read(contentLength, fbmsBSR);
          if (line == null) {
            return false;
          }

          return processAddFileResponse(file, line);
        }
      }

      return true;
    } finally {
      closeSocket(socket);
    }
  }

  private static boolean processAddFileResponse(FileInfo file, String line) throws Throwable {
    ArrayList<String> nodes = nonRegexSplit(line, "><");
    Iterator<String> it = nodes.iterator();
    boolean result = false;
    while (it.hasNext()) {
      line = it.next();
      if (line.startsWith("added")) {
        result = Boolean.parseBoolean(getTagContent(line, ("added xmlns=\"\">").length(), line.length() - ("</added").length()));
      } else {
        if (line.startsWith("guid")) {
          FileInfo.setGuid(getTagContent(line, ("guid xmlns=\"\">").length(), line.length() - ("</guid").length()), file);
        }
        if (line.startsWith("uploadTime")) {
          long time = parseISODateTimeString(
                  getTagContent(line, ("uploadTime xmlns=\"\">").length(), line.length() - ("</uploadTime").length()));
          FileInfo.setUploadDateTime(FBMSDateTime.construct(time, 0), file);
        }
        if (line.startsWith("faultstring>")) {
          throw getException(line, FBMSStringBuilder.construct());
        }
      }
    }

    return result;
  }

  public static boolean addFile(FileInfo file, Session session) {
    try {
      return conductAddFile(file, session);
    } catch (Throwable t) {
      showErrorMessage(session, "addFile", t);
      return false;
    }
  }

  public static FBMSCalendar getAccountWithPublicCalendarEntries(ListIterator<String> it, FBMSCalendar allPublicCalendar, Session session, FBMSStringBuilder sb) {
    String line = null;
    FBMSCalendar publicCalendar = FBMSCalendar.construct("");
    String accountName = "";
    while (it.hasNext()) {
      line = it.next();
      if (line.startsWith("accountName xmlns=\"\"")) {
        accountName = checkForCharacterEscaping(getTagContent(line, ("accountName xmlns=\"\">").length(), line.length() - ("</accountName").length()), sb);
        FBMSCalendar.setLabel(accountName, publicCalendar);
        FBMSCalendar.init(publicCalendar);
      } else if (line.startsWith("calendarEntry ")) {
        CalendarEntry entry = getCalendarEntry(it, accountName, sb, session);
        FBMSCalendar.addEntry(entry, publicCalendar);
        FBMSCalendar.addEntry(entry, allPublicCalendar);
      } else if (line.startsWith("/accountWithPublicCalendarEntries")) {
        break;
      }
    }

    FBMSCalendar.setCalendarLoaded(publicCalendar);
    return publicCalendar;
  }

  public static void getPublicCalendarEntries(FBMSCalendar allPublicCalendar, Session session) {
    try {
      FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
      sb.append("<?xml version=\"1.0\" ?>")
              .append("<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\">")
              .append("<S:Body>")
              .append("<ns2:getPublicCalendarEntriesRequestParameters xmlns:ns2=\"http://FB-MailService/getPublicCalendarEntries\">")
              .append("<sessionID>").append(Session.getSessionID(session)).append("</sessionID>");

      sb.append("</ns2:getPublicCalendarEntriesRequestParameters>")
              .append("</S:Body>")
              .append("</S:Envelope>");

      String line = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "getPublicCalendarEntriesService", session, sb);

      ArrayList<String> nodes = nonRegexSplit(line, "><");
      ListIterator<String> it = nodes.listIterator();
      allPublicCalendar.removeAllChildren();
      FBMSCalendar.init(allPublicCalendar);

      while (it.hasNext()) {
        line = it.next();
        if (line.startsWith("accountWithPublicCalendarEntries ")) {
          allPublicCalendar.add(getAccountWithPublicCalendarEntries(it, allPublicCalendar, session, sb));
        } else if (line.startsWith("/getPublicCalendarEntriesResponse")) {
          break;
        } else if (line.startsWith("faultstring>")) {
          throw getException(line, sb);
        }
      }

      FBMSCalendar.setCalendarLoaded(allPublicCalendar);
    } catch (Throwable t) {
      showErrorMessage(session, "getPublicCalendarEntries", t);
    }
  }

  private static CalendarEntry getCalendarEntry(ListIterator<String> it, String accountName, FBMSStringBuilder sb, Session session) {
    CalendarEntry newEntry = CalendarEntry.construct(session);
    CalendarEntry.setAccountName(accountName, newEntry);
    String line;
    while (it.hasNext()) {
      line = it.next();
      if (line.startsWith("isPublic xmlns=\"\"")) {
        CalendarEntry.setIsPublic(Boolean.parseBoolean(getTagContent(line, ("isPublic xmlns=\"\">").length(), line.length() - ("</isPublic").length())), newEntry);
      } else if (line.startsWith("guid xmlns=\"\"")) {
        CalendarEntry.setGUID(getTagContent(line, ("guid xmlns=\"\">").length(), line.length() - ("</guid").length()), newEntry);
      } else if (line.startsWith("summary xmlns=\"\"")) {
        CalendarEntry.setSummary(checkForCharacterEscaping(getTagContent(line, ("summary xmlns=\"\">").length(), line.length() - ("</summary").length()), sb), newEntry);
      } else if (line.startsWith("startTime xmlns=\"\"")) {
        try {
          long time = parseISODateTimeString(getTagContent(line, ("startTime xmlns=\"\">").length(), line.length() - ("</startTime").length()));
          CalendarEntry.setFrom(FBMSDateTime.construct(time, 1), newEntry);
        } catch (Throwable tt) {
        }
      } else if (line.startsWith("endTime xmlns=\"\"")) {
        try {
          long time = parseISODateTimeString(getTagContent(line, ("endTime xmlns=\"\">").length(), line.length() - ("</endTime").length()));
          CalendarEntry.setTo(FBMSDateTime.construct(time, 1), newEntry);
        } catch (Throwable tt) {
        }
      } else if (line.startsWith("reminderInMinutesBeforeStart xmlns=\"\"")) {
        int reminderInTimeSpan = Integer.parseInt(getTagContent(line, ("reminderInMinutesBeforeStart xmlns=\"\">").length(), line.length() - ("</reminderInMinutesBeforeStart").length()));
        if (reminderInTimeSpan != -1) {
          CalendarEntry.setRemindBeforeStartTimeSpan(TimeSpan.construct(reminderInTimeSpan * 60000), newEntry);
        }
      } else if (line.startsWith("reminderRecipient xmlns=\"\"")) {
        CalendarEntry.appendReminderRecipient(checkForCharacterEscaping(getTagContent(line, ("reminderRecipient xmlns=\"\">").length(), line.length() - ("</reminderRecipient").length()), sb), newEntry);
      } else if (line.startsWith("location xmlns=\"\"")) {
        CalendarEntry.setLocation(checkForCharacterEscaping(getTagContent(line, ("location xmlns=\"\">").length(), line.length() - ("</location").length()), sb), newEntry);
      } else if (line.startsWith("resources xmlns=\"\"")) {
        CalendarEntry.setResources(checkForCharacterEscaping(getTagContent(line, ("resources xmlns=\"\">").length(), line.length() - ("</resources").length()), sb), newEntry);
      } else if (line.startsWith("description xmlns=\"\"")) {
        CalendarEntry.setDescription(checkForCharacterEscaping(getTagContent(line, ("description xmlns=\"\">").length(), line.length() - ("</description").length()), sb), newEntry);
      } else if (line.startsWith("rrule xmlns=\"\"")) {
        CalendarEntry.setRRule(getTagContent(line, ("rrule xmlns=\"\">").length(), line.length() - ("</rrule").length()), newEntry);
      } else if (line.startsWith("/calendarEntry")) {
        break;
      }
    }

    return newEntry;
  }

  public static void getCalendar(FBMSCalendar calendar, Session session) {
    try {
      FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
      sb.append("<?xml version=\"1.0\" ?>")
              .append("<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\">")
              .append("<S:Body>")
              .append("<ns2:getCalendarRequestParameters xmlns:ns2=\"http://FB-MailService/getCalendar\">")
              .append("<sessionID>").append(Session.getSessionID(session)).append("</sessionID>");
      String accountName;
      if (!FBMSCalendar.getIsOwnCalendar(calendar)) {
        accountName = FBMSCalendar.getAccountName(calendar);
        sb.append("<accountName>").escapeCharactersAndAppend(accountName).append("</accountName>");
      } else {
        accountName = Session.getAccountName(session);
      }

      sb.append("</ns2:getCalendarRequestParameters>")
              .append("</S:Body>")
              .append("</S:Envelope>");

      String line = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "getCalendarService", session, sb);

      ArrayList<String> nodes = nonRegexSplit(line, "><");
      ListIterator<String> it = nodes.listIterator();
      FBMSCalendar.init(calendar);

      while (it.hasNext()) {
        line = it.next();
        if (line.startsWith("calendarEntry ")) {
          FBMSCalendar.addEntry(getCalendarEntry(it, accountName, sb, session), calendar);
        } else if (line.startsWith("/getCalendarResponse")) {
          break;
        } else if (line.startsWith("faultstring>")) {
          throw getException(line, sb);
        }
      }

      FBMSCalendar.setCalendarLoaded(calendar);
    } catch (Throwable t) {
      showErrorMessage(session, "getCalendar", t);
    }
  }

}
