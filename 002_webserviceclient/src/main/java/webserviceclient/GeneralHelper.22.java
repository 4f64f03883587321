package webserviceclient;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import javax.swing.UIManager;

public class GeneralHelper {
  
  public static final String sep1Str = Character.toString((char)1);
  
  public static int extendedState = 6;

  public static final String pathSeparator = System.getProperty("file.separator");
  public static Charset utf8Charset;
  
  public static HashMap<Integer,String> currentIDTextMapping;
  
  public static int tmpDirPathWithPathSeparatorLength;
  
  private static File absoluteWebServiceClientPrefFileInUserDir;
  
  public static JarFile webServiceClientJarFile;
  
  public static final TreeMap<String,Session> formerSessions;
  public static Session lastUsedSession;
  
  public static String currentLookAndFeelClassName;
  public static int currentGUIFontSize;
  
  public static final TreeMap<String,JarEntry> availableLanguageFiles;
  public static final TreeMap<String,JarEntry> availableManualFiles;
  public static final TreeMap<String,JarEntry> availableDicFiles;
  public static final TreeMap<String,JarEntry> availableDicRuleFiles;
  
  private static final HashMap<String,HashMap<Integer,String>> loadedLanguages;
  private static final HashMap<String,FBMSDictionary> loadedDictionaries;
  private static final HashMap<String,File> loadedManuals;
  
  private static final FBMSStringBuilder pathBuildingSB;
  
  public static String evalLookAndFeel() {
    String lafiClassName;
    UIManager.LookAndFeelInfo[]lafInfos = UIManager.getInstalledLookAndFeels();
    for (UIManager.LookAndFeelInfo lafi : lafInfos) {
      lafiClassName = lafi.getClassName();
      if (containsIgnoreCase(lafiClassName, "nimbus")) {
        return lafiClassName;
      }
    }
    return UIManager.getSystemLookAndFeelClassName();
  }
  
  private static void loadFormerSessions() {
    String line;
    ArrayList<String> tmp;
    boolean lastLoggedOut = false;
    Session formerSession;
    File fileToLoad = absoluteWebServiceClientPrefFileInUserDir;
    FileInputStream fs = null;
    FBMSBufferedInputStreamReader fbmsBR;
    byte[] decrypted;
    if (fileToLoad.exists()) {
      try {
        fs = new FileInputStream(fileToLoad);
        decrypted = getTextBytes(readInFile(fs));
        if (decrypted == null) {
          // not encoded: read the file from its start as plain text
          fs.getChannel().position(0L);
          fbmsBR = FBMSBufferedInputStreamReader.construct1(fs);
        }
        else {
          fbmsBR = FBMSBufferedInputStreamReader.construct6(decrypted);
        }
        while ((line=FBMSBufferedInputStreamReader.readLine(fbmsBR)) != null) {
          tmp = nonRegexSplit(line, sep1Str);
          lastLoggedOut = Boolean.parseBoolean(tmp.get(0));
          formerSession = Session.construct(tmp);
          if (lastLoggedOut) {
            lastUsedSession = formerSession;
            try {
              extendedState = Integer.parseInt(tmp.get(57));
            }
            catch(Throwable th){
            }
          }
          formerSessions.put(formerSession.toString(), formerSession);
        }
      }
      catch (Throwable th) {
      }
      try {
        fs.close();
      }
      catch (Throwable th) {
      }
      if (formerSessions.isEmpty()) {
        formerSessions.put(Session.defaultPostmasterSession.toString(), Session.defaultPostmasterSession);
        lastUsedSession = Session.defaultPostmasterSession;
      }
      currentLookAndFeelClassName = Session.getLookAndFeelClassName(lastUsedSession);
      currentGUIFontSize = Session.getGUIFontSize(lastUsedSession);
    }
    else {
      formerSessions.put(Session.defaultPostmasterSession.toString(), Session.defaultPostmasterSession);
      lastUsedSession = Session.defaultPostmasterSession;
      currentLookAndFeelClassName = Session.getLookAndFeelClassName(lastUsedSession);
      currentGUIFontSize = Session.getGUIFontSize(lastUsedSession);
    }
  }
  
  public static HashMap<Integer,String> tryLoadLanguage(String languageCode) {
    HashMap<Integer,String> idTextMapping = loadLanguage(languageCode);
    if (idTextMapping != null) {
      return idTextMapping;
    }
    else {
      return loadLanguage("en");
    }
  }

  public static HashMap<Integer,String> loadLanguage(String languageCode) {
    HashMap<Integer,String> idTextMapping;
    JarEntry lgFileJarEntry;
    synchronized (loadedLanguages) {
      idTextMapping = loadedLanguages.get(languageCode);
      if (idTextMapping != null) {
        return idTextMapping;
      }
      lgFileJarEntry = availableLanguageFiles.get(languageCode);
      try {
        if (lgFileJarEntry == null) {
          return null;
        }
        idTextMapping = readInLanguageFile(lgFileJarEntry);
        loadedLanguages.put(languageCode, idTextMapping);
      }
      catch(Throwable ex) {
        showErrorMessage(null, "loadLanguage", ex);
        return null;
      }
    }
    return idTextMapping;
  }

  public static FBMSDictionary loadDictionary(String dicName) {
    FBMSDictionary dic;
    JarEntry dicFileJarEntry;
    JarEntry dicRuleFileJarEntry;
    synchronized (loadedDictionaries) {
      dic = loadedDictionaries.get(dicName);
      if (dic != null) {
        return dic;
      }
      dicFileJarEntry = availableDicFiles.get(dicName);
      dicRuleFileJarEntry = availableDicRuleFiles.get(dicName);
      try {
        if (dicFileJarEntry == null || dicRuleFileJarEntry == null) {
          throw new Throwable(getTextInLanguage(currentIDTextMapping, 567, new Object[]{dicName}));
        }
        dic = FBMSDictionary.construct(dicName, dicFileJarEntry, dicRuleFileJarEntry);
        loadedDictionaries.put(dicName, dic);
      }
      catch(Throwable ex) {
        showErrorMessage(null, "loadDictionary", ex);
        return null;
      }
    }
    return dic;
  }

  public static File loadManual(String languageCode) {
    File manualFile;
    JarEntry manualFileJarEntry;
    synchronized (loadedManuals) {
      manualFile = loadedManuals.get(languageCode);
      if (manualFile != null) {
        return manualFile;
      }
      manualFileJarEntry = availableManualFiles.get(languageCode);
      try {
        if (manualFileJarEntry == null) {
          return null;
        }
        manualFile = saveManualFile(manualFileJarEntry);
        loadedManuals.put(languageCode, manualFile);
      }
      catch(Throwable ex) {
        showErrorMessage(null, "loadManual", ex);
        return null;
      }
    }
    return manualFile;
  }

  private static File saveManualFile(JarEntry manualFileJarEntry) throws Throwable {
    File folder;
    File localManualFile;
    synchronized (pathBuildingSB) {
      pathBuildingSB.setLength(tmpDirPathWithPathSeparatorLength);
      pathBuildingSB.append(getNewGUID());
      folder = new File(pathBuildingSB.toString());
      folder.mkdirs();
      folder.deleteOnExit();
      pathBuildingSB.append(pathSeparator).append(getTextInLanguage(null, 570, null)).append(".pdf");
      localManualFile = new File(pathBuildingSB.toString());
      InputStream is = null;
      FileOutputStream fos = null;
      try {
        is = webServiceClientJarFile.getInputStream(manualFileJarEntry);
        fos = new FileOutputStream(localManualFile);
        copyFromInputStreamToStream(is, manualFileJarEntry.getSize(), fos);
      }
      catch(Throwable ex) {
        try {
          is.close();
        }
        catch(Throwable th) {
        }
        try {
          fos.close();
        }
        catch(Throwable th) {
        }
        throw new Throwable(ex.toString(), ex);
      }
      try {
        is.close();
      }
      catch(Throwable th) {
      }
      try {
        fos.close();
      }
      catch(Throwable th) {
      }
      localManualFile.deleteOnExit();
    }
    return localManualFile;
  }
  
  public static FBMSStringBuilder escapeCharactersAndAppend(String str, FBMSStringBuilder sb) {
    char c;
    for (int i = 0; i < str.length(); i++) {
      c = str.charAt(i);
                                                 //<, &, >, ", cr, lf, tab
      if (c < 0x20) {
        if (c == '\r') {
          sb.append("&#xD;");
        }
        else if (c == '\t') {
          sb.append("&#x9;");
        }
        else if (c == '\n') {
          sb.append("&#xA;");
        }
      }
      else if ((c >= 0x20 && c <= 0xD7FF) || (c >= 0xE000 && c <= 0xFFFD) || (c >= 0x010000 && c <= 0x10FFFF)) {
        if (c == '<') {
          sb.append("&lt;");
        }
        else if (c == '&') {
          sb.append("&amp;");
        }
        else if (c == '>') {
          sb.append("&gt;");
        }
        else if (c == '"') {
          sb.append("&quot;");
        }
        else {
          sb.append(c);
        }
      }
    }
    return sb;
  }
  
  public static String conductSOAPQuerryReuseSocket(Socket socket, ByteBuffer querry, String call, Session session, FBMSStringBuilder sb) throws Throwable {
    sb.setLength(0);
    sb.append("POST /").append(call).appendWithCRLF(" HTTP/1.0").
    appendWithCRLF("Soapaction: \"\"").
    append("Content-Length: ").appendWithCRLF(querry.limit()).
    appendWithCRLF("Connection: Keep-Alive").
    appendCRLF();
    String str;
    String response = "";
    try {
      FBMSBufferedSocketInputStreamReader fbmsBSR = FBMSBufferedSocketInputStreamReader.construct(socket.getInputStream(), (long)8192);
      OutputStream outputStream = socket.getOutputStream();
      FBMSStringBuilder.writeToASCII(outputStream, sb);
      outputStream.write(querry.array(), 0, querry.limit());
      socket.setSoTimeout(10000);
      int contentLength = 0;
      str = FBMSBufferedSocketInputStreamReader.readLine(sb, fbmsBSR);
      if (str == null) {
        throw new Throwable("Verbindungsabbruch / Lost connection");
      }
      else if (!str.endsWith("200 OK")) {
        throw new Throwable(str);
      }
      while ((str=FBMSBufferedSocketInputStreamReader.readLine(sb, fbmsBSR)) != null) {
        if (str.startsWith("Content-Length:")) {
          try {
            contentLength = Integer.parseInt(str.substring(15).trim());
          }
          catch(Throwable th) {}
        }
        else if (str.isEmpty()) {
          FBMSBufferedSocketInputStreamReader.setCharset(utf8Charset, fbmsBSR);
          response = FBMSBufferedSocketInputStreamReader.read(contentLength, fbmsBSR);
          if (response == null) {
            return "";
          }
          break;
        }
      }
      return response;
    }
    catch (Throwable ex) {
      throw ex;
    }
  }
  
  public static String conductSOAPQuerry(ByteBuffer querry, String call, Session session, FBMSStringBuilder sb) throws Throwable {
    sb.setLength(0);
    sb.append("POST /").append(call).appendWithCRLF(" HTTP/1.0").
    appendWithCRLF("Soapaction: \"\"").
    append("Content-Length: ").appendWithCRLF(querry.limit()).
    appendCRLF();
    FBMSBufferedSocketInputStreamReader fbmsBSR;
    String str;
    Socket socket = null;
    String response = "";
    try {
      socket = new Socket();
      socket.connect(new InetSocketAddress(Session.getHost(session), Session.getPort(session)), 5000);
      if (Session.getProtocol(session).startsWith("https")) {
        socket = negotiateTLS(socket);
      }
      fbmsBSR = FBMSBufferedSocketInputStreamReader.construct(socket.getInputStream(), (long)8192);
      OutputStream outputStream = socket.getOutputStream();
      FBMSStringBuilder.writeToASCII(outputStream, sb);
      outputStream.write(querry.array(), 0, querry.limit());
      socket.setSoTimeout(10000);
      int contentLength = 0;
      str = FBMSBufferedSocketInputStreamReader.readLine(sb, fbmsBSR);
      if (str == null) {
        throw new Throwable("Verbindungsabbruch / Lost connection");
      }
      else if (!str.endsWith("200 OK")) {
        throw new Throwable(str);
      }
      while ((str=FBMSBufferedSocketInputStreamReader.readLine(sb, fbmsBSR)) != null) {
        if (str.startsWith("Content-Length:")) {
          try {
            contentLength = Integer.parseInt(str.substring(15).trim());
          }
          catch(Throwable th) {}
        }
        else if (str.isEmpty()) {
          FBMSBufferedSocketInputStreamReader.setCharset(utf8Charset, fbmsBSR);
          response = FBMSBufferedSocketInputStreamReader.read(contentLength, fbmsBSR);
          if (response == null) {
            GeneralHelper.closeSocket(socket);
            return "";
          }
          break;
        }
      }
    }
    catch (Throwable ex) {
      GeneralHelper.closeSocket(socket);
      throw ex;
    }
    GeneralHelper.closeSocket(socket);
    return response;
  }
  
  public static String conductSOAPQuerry(ByteBuffer querry, String call, String protocol, String host, int port, FBMSStringBuilder sb) throws Throwable {
    sb.setLength(0);
    sb.append("POST /").append(call).appendWithCRLF(" HTTP/1.0").
    appendWithCRLF("Soapaction: \"\"").
    append("Content-Length: ").appendWithCRLF(querry.limit()).
    appendCRLF();
    FBMSBufferedSocketInputStreamReader fbmsBSR;
    String str;
    Socket socket = null;
    String response = "";
    try {
      socket = new Socket();
      socket.connect(new InetSocketAddress(host, port), 5000);
      if (protocol.startsWith("https")) {
        socket = negotiateTLS(socket);
      }
      fbmsBSR = FBMSBufferedSocketInputStreamReader.construct(socket.getInputStream(), (long)8192);
      OutputStream outputStream = socket.getOutputStream();
      FBMSStringBuilder.writeToASCII(outputStream, sb);
      outputStream.write(querry.array(), 0, querry.limit());
      socket.setSoTimeout(10000);
      int contentLength = 0;
      str = FBMSBufferedSocketInputStreamReader.readLine(sb, fbmsBSR);
      if (str == null) {
        throw new Throwable("Verbindungsabbruch / Lost connection");
      }
      else if (!str.endsWith("200 OK")) {
        throw new Throwable(str);
      }
      while ((str=FBMSBufferedSocketInputStreamReader.readLine(sb, fbmsBSR)) != null) {
        if (str.startsWith("Content-Length:")) {
          try {
            contentLength = Integer.parseInt(str.substring(15).trim());
          }
          catch(Throwable th) {}
        }
        else if (str.isEmpty()) {
          FBMSBufferedSocketInputStreamReader.setCharset(utf8Charset, fbmsBSR);
          response = FBMSBufferedSocketInputStreamReader.read(contentLength, fbmsBSR);
          if (response == null) {
            GeneralHelper.closeSocket(socket);
            return "";
          }
          break;
        }
      }
    }
    catch (Throwable ex) {
      GeneralHelper.closeSocket(socket);
      throw ex;
    }
    GeneralHelper.closeSocket(socket);
    return response;
  }
  
  public static Exception getException(String faultStringTag, FBMSStringBuilder sb) throws Throwable {
    return new Exception(checkForCharacterEscaping(getTagContent(faultStringTag, "faultstring>".length(), faultStringTag.length()-"</faultstring".length()), sb));
  }
  
  public static String checkForCharacterEscaping(String str, FBMSStringBuilder sb) {
    //go through String
    sb.setLength(0);
    char c;
    int index;
    for (int i = 0; i < str.length(); i++) {
      c = str.charAt(i);
      if (c == '&') {
        index = i + 1;
        //<, &, >, ", cr, ht, lf
        if (index + 2 < str.length() && str.charAt(index) == 'l' &&
            str.charAt(index + 1) == 't' &&
            str.charAt(index + 2) == ';') {
          i = index + 2;
          sb.append("<");
          continue;
        }
        else if (index + 3 < str.length() && str.charAt(index) == 'a' &&
            str.charAt(index + 1) == 'm' &&
            str.charAt(index + 2) == 'p' &&
            str.charAt(index + 3) == ';') {
          i = index + 3;
          sb.append("&");
          continue;
        }
        else if (index + 2 < str.length() && str.charAt(index) == 'g' &&
            str.charAt(index + 1) == 't' &&
            str.charAt(index + 2) == ';') {
          i = index + 2;
          sb.append(">");
          continue;
        }
        else if (index + 4 < str.length() && str.charAt(index) == 'q' &&
            str.charAt(index + 1) == 'u' &&
            str.charAt(index + 2) == 'o' &&
            str.charAt(index + 3) == 't' &&
            str.charAt(index + 4) == ';') {
          i = index + 4;
          sb.append("\"");
          continue;
        }
        else if (index + 3 < str.length() && str.charAt(index) == '#' &&
            str.charAt(index + 1) == 'x' &&
            str.charAt(index + 2) == 'D' &&
            str.charAt(index + 3) == ';') {
          i = index + 3;
          sb.append("\r");
          continue;
        }
        else if (index + 3 < str.length() && str.charAt(index) == '#' &&
            str.charAt(index + 1) == 'x' &&
            str.charAt(index + 2) == '9' &&
            str.charAt(index + 3) == ';') {
          i = index + 3;
          sb.append("\t");
          continue;
        }
        else if (index + 3 < str.length() && str.charAt(index) == '#' &&
            str.charAt(index + 1) == 'x' &&
            str.charAt(index + 2) == 'A' &&
            str.charAt(index + 3) == ';') {
          i = index + 3;
          sb.append("\n");
          continue;
        }
      }
      sb.append(c);
    }
    if (sb.length() != str.length()) {
      return sb.toString();
    }
    else {
      return str;
    }
  }
  
  private static Attachment getAttachment(ListIterator<String> iterator, FBMSStringBuilder sb) {
    Attachment attachment = new Attachment();
    String line;
    while (iterator.hasNext()) {
      line = iterator.next();
      if (line.startsWith("nameOrFilename xmlns=\"\"")) {
        attachment.nameOrFilename = checkForCharacterEscaping(getTagContent(line, "nameOrFilename xmlns=\"\">".length(), line.length()-"</nameOrFilename".length()), sb);
      }
      else if (line.startsWith("fileSizeInByte xmlns=\"\"")) {
        attachment.fileSizeInByte = Integer.parseInt(getTagContent(line, "fileSizeInByte xmlns=\"\">".length(), line.length()-"</fileSizeInByte".length()));
      }
      else if (line.startsWith("/attachment")) {
        break;
      }
    }
    return attachment;
  }
  
}
