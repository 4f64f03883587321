package webserviceclient;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.JOptionPane;

public class GeneralHelper
{
  protected final static SecretKeySpec    utf8Text                           = new SecretKeySpec(GeneralHelper.iso_8859_1Text, "AES");
  
  private static Random                   r                                  = new Random();
  
  private static char[]                   mailAddressStoppersRight           = new char[] { '>', ' ', ')', ',', ';' };
  private static char[]                   mailAddressStoppersLeft            = new char[] { '<', ' ', '(', ':', ',', ';' };
  private static char[]                   mailAddressStoppersLeft2           = new char[] { '<', ' ', ':' };
  
  public   static char[]                  linkStoppers                       = new char[] { 160, 1, ' ', '(', ')', '<', '>', '[', ']', '{', '}', '\t', '\r', '\n' };

  private static char[]                   plusMinus                          = new char[] { '+', '-' };
  
  private static HashMap<String, String>  extensionsMimeTypesMapping         = new HashMap<String, String>();

  private static HashMap<String, String>  mimeTypesSuffixesMapping           = new HashMap<String, String>();

  public  static java.nio.charset.Charset utf8Charset;
  
  public final static TimeZone            gmtTimeZone                        = TimeZone.getTimeZone("GMT");
  
  private static final Calendar           rfc2822CalendarForParsing          = new GregorianCalendar(Locale.ENGLISH);
  
  private static final Calendar           isoCalendarForParsing              = new GregorianCalendar(Locale.ENGLISH);
  
  public static JarFile                   webServiceClientJarFile            = null;
  
  
  private static void readInMimeTypes(JarEntry jarEntry) throws Throwable
  {
    HashMap<String, String> mTypes   = new HashMap<String, String>();
    HashMap<String, String> suffixes = new HashMap<String, String>();
    InputStream             is       = null;
    
    
    try
    {
      is = webServiceClientJarFile.getInputStream(jarEntry);
        
      FBMSBufferedInputStreamReader fbmsBR = FBMSBufferedInputStreamReader.construct2(is, jarEntry.getSize());
      
      String  line;
      
      while ((line = FBMSBufferedInputStreamReader.readLine(fbmsBR)) != null)
      {
        if (line.startsWith("#") || line.isEmpty())
        {
          continue;
        }
        
        ArrayList<String>  tmp1 = nonRegexSplit(line, "\t");
        ArrayList<String>  tmp2 = nonRegexSplit(tmp1.get(tmp1.size() - 1), " ");
        
        if (tmp2.size() > 0)
        {
          suffixes.put(tmp1.get(0), tmp2.get(0));
        }
        
        for (String extension : tmp2)
        {
          if (extension.isEmpty())
          {
            continue;
          }
          
          mTypes.put(extension, tmp1.get(0));
        }
      }
    }
    catch (Throwable ex)
    {
      try
      {
        is.close();
      }
      catch (Throwable ex2)
      {
      }
      
      throw new Throwable(ex.toString(), ex);
    }
    
    try
    {
      is.close();
    }
    catch (Throwable ex3)
    {
    }
    
    extensionsMimeTypesMapping = mTypes;
    mimeTypesSuffixesMapping   = suffixes;
  }

  
  public static boolean attachFile(FBMSStringBuilder fbmsSB, File fileToAttach)
  {
    FileInputStream  fs = null;
    boolean          attached = false;
    
    try
    {
      fs = new FileInputStream(fileToAttach);

      FBMSStringBuilder.encodeToBase64AndAppendWithLineBreaks(readInFile(fs), fbmsSB);

      fbmsSB.appendCRLF().appendCRLF();
      
      attached = true;
    }
    catch (Throwable ex)
    {
      JOptionPane.showMessageDialog(null, getFormatedText(getTextInLanguage(null, 405, new Object[] { fileToAttach.getPath(), ex.toString() })), getTextInLanguage(null, 277, null), JOptionPane.ERROR_MESSAGE);
    }

    try
    {
      fs.close();
    }
    catch (Throwable exe )
    {
    }
    
    return attached;
  }

  
  public static byte[] getFileContent(File file)
  {
    FileInputStream  fs = null;
    byte[]           buffer = null;
    
    
    try
    {
      fs = new FileInputStream(file);

      buffer = readInFile(fs);
    }
    catch (Throwable ex)
    {
      showErrorMessage(null, "getFileContent: " + file.getPath(), ex);
    }

    try
    {
      fs.close();
    }
    catch (Throwable exe )
    {
    }
    
    return buffer;
  }
  

  public static String getCurrentKeywordDecoded(String fromServer, FBMSStringBuilder sb) throws Throwable
  {
    int  index = fromServer.indexOf(' ');

    return getString(decodeBase64String(fromServer.substring(index + 1)), sb);
  }


  public static String getString(byte[] array, FBMSStringBuilder sb)
  {
    char[]  cBuf = FBMSStringBuilder.getOriginalBuffer(sb);
    int     cCount = 0;
    
    for (byte b : array)
    {
      if (cCount >= cBuf.length)
      {
        cBuf = FBMSStringBuilder.enlargeBuffer(sb);
      }
      
      if (b < 0)
      {
        cBuf[cCount++] = (char)(b + 256);
      }
      else
      {
        cBuf[cCount++] = (char)b;
      }
    }
    
    return new String(cBuf, 0, cCount);
  }


  
  public static byte[] getByteArrayWithCRLF(String s)
  {
    int     len = s.length();
    byte[]  bArray = new byte[len + 2];
  
    s.getBytes(0, len, bArray, 0);
    
    bArray[len]     = 13;
    bArray[len + 1] = 10;
    
    return bArray;
  }


  public static byte[] getByteArray(String s)
  {
    byte[]  bArray = new byte[s.length()];
    
    s.getBytes(0, bArray.length, bArray, 0);
    
    return bArray;
  }
  
  
  public static byte[] getByteArray(FBMSStringBuilder sb)
  {
    byte[]  bArray = new byte[sb.length()];
    
    char[]  cArray = FBMSStringBuilder.getOriginalBuffer(sb);
    
    for (int i=0; i<bArray.length; i++)
    {
      bArray[i] = (byte)cArray[i];
    }
    
    return bArray;
  }
  
  
  private static byte[] getIV()
  {
    byte[]  iv = new byte[16];
    
    r.nextBytes(iv);
    
    return iv;
  }


  public static String setText(String text)
  {
    byte[]           iv, results, out;
    String           outstring;
    Cipher           cipher;
    MessageDigest    sha512, md5;
    
    
    try 
    {
      iv     = getIV();
      cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      sha512 = MessageDigest.getInstance("SHA-512");
      md5    = MessageDigest.getInstance("MD5");
     
      cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(md5.digest(sha512.digest(iv)), "AES"), new IvParameterSpec(iv, 0, 16));

      results = cipher.doFinal(text.getBytes(utf8Charset));

      out = new byte[iv.length + results.length];
      
      System.arraycopy(iv, 0, out, 0, iv.length);
      System.arraycopy(results, 0, out, iv.length, results.length);
      
      outstring = encodeToBase64String(out);
      
      return outstring;
    }
    catch (Throwable e)
    {
      return "";
    }
  }

  
  // Falls back to the older formats (getText2, then getText3) when decryption fails
  public static String getText(String text)
  {
    byte[]           in, results, iv;
    Cipher           cipher;
    MessageDigest    sha512, md5;
    
    try
    {
      in = decodeBase64String(text);
    
      cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      sha512 = MessageDigest.getInstance("SHA-512");
      md5    = MessageDigest.getInstance("MD5");
      iv     = new byte[16];

      System.arraycopy(in, 0, iv, 0, 16);
      
      cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(md5.digest(sha512.digest(iv)), "AES"), new IvParameterSpec(iv, 0, 16));

      results = cipher.doFinal(in, 16, in.length - 16);
      
      return new String(results, utf8Charset);
    }
    catch (Throwable e)
    {
      return getText2(text);
    }
  }

  
  public static String getText2(String text)
  {
    byte[]           in, results;
    Cipher           cipher;
    
    try
    {
      in = decodeBase64String(text);
    
      cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
     
      cipher.init(Cipher.DECRYPT_MODE, utf8Text, new IvParameterSpec(in, 0, 16));

      results = cipher.doFinal(in, 16, in.length - 16);
      
      return new String(results, utf8Charset);
    }
    catch (Throwable e)
    {
      return getText3(text);
    }
  }
  

  public static String getText3(String text)
  {
    byte[]          in, tsBA;
    String          stringTS, ivTS;
    Cipher          cipher;
    byte[]          results;

    try
    {
      in = decodeBase64String(text);
      
      tsBA = new byte[19];
      
      System.arraycopy(in, 0, tsBA, 0, 19);
      
      stringTS = new String(tsBA, utf8Charset);
      
      ivTS     = stringTS.substring(stringTS.length() - 16, stringTS.length());
      
      cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      
      cipher.init(Cipher.DECRYPT_MODE, utf8Text, new IvParameterSpec(ivTS.getBytes()));

      results = cipher.doFinal(in, 19, in.length - 19);
      
      return new String(results, utf8Charset);
    }
    catch (Throwable e)
    {
      return "";
    }
  }
  
  
  public static byte[] setTextBytes(String text)
  {
    byte[]           iv, results, out;
    Cipher           cipher;
    MessageDigest    sha512, md5;
    
    
    try 
    {
      iv     = getIV();
      cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      sha512 = MessageDigest.getInstance("SHA-512");
      md5    = MessageDigest.getInstance("MD5");
     
      cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(md5.digest(sha512.digest(iv)), "AES"), new IvParameterSpec(iv, 0, 16));

      results = cipher.doFinal(text.getBytes(utf8Charset));
      
      out = new byte[iv.length + results.length];
      
      System.arraycopy(iv, 0, out, 0, iv.length);
      System.arraycopy(results, 0, out, iv.length, results.length);
      
      return out;
    }
    catch (Throwable e)
    {
      return new byte[] {};
    }
  }

  
  public static byte[] getTextBytes(byte[] in)
  {
    byte[]           results, iv;
    Cipher           cipher;
    MessageDigest    sha512, md5;
    
    try
    {
      cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      sha512 = MessageDigest.getInstance("SHA-512");
      md5    = MessageDigest.getInstance("MD5");
      iv     = new byte[16];

      System.arraycopy(in, 0, iv, 0, 16);
      
      cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(md5.digest(sha512.digest(iv)), "AES"), new IvParameterSpec(iv, 0, 16));

      results = cipher.doFinal(in, 16, in.length - 16);
      
      return results;
    }
    catch (Throwable e)
    {
      return null;
    }
  }
  

  public static String getKMH(String keyString, String textString, FBMSStringBuilder sb)
  {
    try
    {
      byte[]   hashBA, keyBytes, textBytes;
      Mac      hmacMD5;
      byte     key[];
      
      keyBytes = getByteArray(keyString);
      
      if (keyBytes.length > 64)
      {
        MessageDigest  md5 = MessageDigest.getInstance("MD5");
        
        keyBytes = md5.digest(keyBytes);
      }
      
      hmacMD5 = Mac.getInstance("HmacMD5");
      
      textBytes = getByteArray(textString);
      
      sb.setLength(0);
      
      key = keyBytes;
      
      hmacMD5.init(new SecretKeySpec(key, 0, key.length, "MD5"));
      
      hashBA = hmacMD5.doFinal(textBytes);

      for (byte byteB : hashBA)
      {
        if (byteB >= 0 && byteB < 16)
        {
          sb.append("0").append(Integer.toHexString(byteB));
        }
        else if (byteB >= 0)
        {
          sb.append(Integer.toHexString(byteB));
        }
        else
        {
          sb.append(Integer.toHexString(byteB + 256));
        }
      }
      
      return sb.toString().toLowerCase();
    }
    catch (Throwable e)
    {
      return "";
    }
  }
  
  
  private static void replaceAndAppend(String toReplace, Object[] variables, FBMSStringBuilder sb )
  {
    int     startIndex        = 0;
    int     variablesNumber   = 0;
    int     index             = 0;

    
    for (; startIndex <= toReplace.length();)
    {
      index = getDigitIndex(startIndex + 1, toReplace);
      
      if ( index < 0 )
      {
        sb.append(toReplace.substring(startIndex));
        
        return;
      }

      sb.append(toReplace.substring(startIndex, index - 1));
      
      int stopIndex = toReplace.indexOf(']', index);

      if (stopIndex < 0)
      {
        sb.append(toReplace.substring(index));
        
        return;
      }
      
      try
      {
        variablesNumber = Integer.parseInt(toReplace.substring(index, stopIndex));
        
        Object objectToReplaceWith = variables[variablesNumber];
        
        if (objectToReplaceWith instanceof Throwable)
        {
          sb.append(getStackTrace((Throwable)objectToReplaceWith));
        }
        else
        if (objectToReplaceWith instanceof Date)
        {
          sb.append(getMailServiceStandardDateTimeString(((Date)objectToReplaceWith).getTime()));
        }
        else
        if (objectToReplaceWith != null)
        {
          sb.append(objectToReplaceWith.toString());
        }
      }
      catch (Throwable ex)
      {
        sb.append(toReplace.substring(index, stopIndex));
        
        startIndex = stopIndex;
        
        continue;
      }

      startIndex = stopIndex + 1;
    }
  }
  

  public static String getLineStartToLower(String line)
  {
    int index = line.indexOf(':');
    
    if (index < 0)
    {
      return "";
    }
    
    return line.substring(0, index).toLowerCase();
  }
  
  
  public static String getMailAdFromLine(String line)
  {
    if ( line == null || line.isEmpty() )
    {
      return "";
    }

    int  index      = line.lastIndexOf('@');
    
    if ( index <= 0 )
    {
      return "";
    }
    
    int  stopIndex  = indexOfAny(line, mailAddressStoppersRight, index + 1);
    
    if ( stopIndex < 0 )
    {
      stopIndex = line.length();
    }
    
    int  startIndex = -1;
    
    if ( line.charAt(index - 1) == '"' )
    {
      startIndex = line.lastIndexOf('"', index - 2);
    }
    else
    {
      startIndex = lastIndexOfAny(line, mailAddressStoppersLeft, index - 1);
      
      for (; startIndex > 0 && line.charAt(startIndex - 1) == '\\';)
      {
        startIndex = lastIndexOfAny(line, mailAddressStoppersLeft2, startIndex - 1);
      }
    }

    return line.substring(startIndex + 1, stopIndex);
  }


  public static boolean startsWithIgnoreCase(String str, String whatToCheck)
  {
    if ( whatToCheck.length() > str.length() )
    {
      return false;
    }
    
    for (int i = 0; i < whatToCheck.length(); i++)
    {
      if (Character.toLowerCase(str.charAt(i)) != Character.toLowerCase(whatToCheck.charAt(i)))
      {
        return false;
      }
    }
    
    return true;
  }
 
  
  public static boolean containsIgnoreCase(CharSequence toCheck, String whatToFindToLower)
  {
    int     toCheckLen             = toCheck.length();
    int     whatToFindToLowerLen   = whatToFindToLower.length();
    
    if ( whatToFindToLowerLen > toCheckLen || whatToFindToLowerLen == 0 )
    {
      return false;
    }

    char    startChar = whatToFindToLower.charAt(0);
    boolean found     = false;
    
    for (int i = 0; i < toCheckLen; i++)
    {
      if (Character.toLowerCase(toCheck.charAt(i)) != startChar)
      {
        continue;
      }

      if (whatToFindToLowerLen > toCheckLen - i)
      {
        continue;
      }

      found = true;
      
      for (int j = 1; j < whatToFindToLowerLen; j++)
      {
        if (Character.toLowerCase(toCheck.charAt(i + j)) != whatToFindToLower.charAt(j))
        {
          found = false;
          
          break;
        }
      }

      if (found)
      {
        return true;
      }
    }
    
    return false;
  }
  
  
  public static int lastIndexOfAny(String toCheck, char[] whatToFind)
  {
    return lastIndexOfAny( toCheck, whatToFind, toCheck.length() - 1 );
  }
  
  
  public static int lastIndexOfAny(String toCheck, char[] whatToFind, int startIndex)
  {
    if ( startIndex >= toCheck.length() )
    {
      return -1;
    }
    
    for (int i = startIndex; i >= 0; i--)
    {
      for (char c : whatToFind)
      {
        if (toCheck.charAt(i) == c)
        {
          return i;
        }
      }
    }
    
    return -1;
  }
  
  
  public static int indexOfAny(String toCheck, char[] whatToFind, int startIndex)
  {
    if ( startIndex >= toCheck.length() )
    {
      return -1;
    }

    for (int i = startIndex; i < toCheck.length(); i++)
    {
      for (char c : whatToFind)
      {
        if (toCheck.charAt(i) == c)
        {
          return i;
        }
      }
    }
    
    return -1;
  }

  
  private static int getMonth(String month) throws Throwable
  {
    if ( month.equalsIgnoreCase("Jan") )
    {
      return Calendar.JANUARY;
    }
    
    if ( month.equalsIgnoreCase("Feb") )
    {
      return Calendar.FEBRUARY;
    }
    
    if ( month.equalsIgnoreCase("Mar") )
    {
      return Calendar.MARCH;
    }
    
    if ( month.equalsIgnoreCase("Apr") )
    {
      return Calendar.APRIL;
    }

    if ( month.equalsIgnoreCase("May") )
    {
      return Calendar.MAY;
    }
    
    if ( month.equalsIgnoreCase("Jun") )
    {
      return Calendar.JUNE;
    }
    
    if ( month.equalsIgnoreCase("Jul") )
    {
      return Calendar.JULY;
    }
    
    if ( month.equalsIgnoreCase("Aug") )
    {
      return Calendar.AUGUST;
    }
    
    if ( month.equalsIgnoreCase("Sep") )
    {
      return Calendar.SEPTEMBER;
    }
    
    if ( month.equalsIgnoreCase("Oct") )
    {
      return Calendar.OCTOBER;
    }
    
    if ( month.equalsIgnoreCase("Nov") )
    {
      return Calendar.NOVEMBER;
    }
    
    if ( month.equalsIgnoreCase("Dec") )
    {
      return Calendar.DECEMBER;
    }
    
    throw new Throwable("Unparsable month: " + month);
  }
  
  
  private static TimeZone getTimeZone(String timeZoneStr)
  {
    try
    {
      int  offset;
      
      if ( timeZoneStr.startsWith("-") )
      {
        offset = -Integer.parseInt(timeZoneStr.substring(1));
      }
      else
      {
        offset = Integer.parseInt(timeZoneStr.substring(1));
      }
      
      int hourOffset           = offset / 100;
      int minutesOffset        = offset - (hourOffset * 100);
      int totalOffsetInMinutes = hourOffset * 60 + minutesOffset;
      
      return new SimpleTimeZone(totalOffsetInMinutes * 60000, timeZoneStr);
    }
    catch (Throwable e)
    {
      return gmtTimeZone;
    }
  }
  
  
  public static ArrayList<String> getDateTimeParts(String dateTimeString)
  {
    ArrayList<String>  split = new ArrayList<String>();
    int                stopIndex  = dateTimeString.indexOf(' ');
    
    if ( stopIndex < 0 )
    {
      split.add(dateTimeString);
      
      return split;
    }
    
    int  startIndex = 0;

    for (; stopIndex >= 0;)
    {
      if ( stopIndex == startIndex )
      {
        startIndex = stopIndex + 1;
        stopIndex  = dateTimeString.indexOf(' ', startIndex);

        continue;
      }

      split.add(dateTimeString.substring(startIndex, stopIndex));

      startIndex = stopIndex + 1;
      stopIndex = dateTimeString.indexOf(' ', startIndex);
    }

    if (startIndex < dateTimeString.length())
    {
      split.add(dateTimeString.substring(startIndex));
    }

    return split;
  }
  

  public static long parseRFC2822DateTimeString(String dateTimeString) throws Throwable
  {
    int  index;
    int  day;
    int  month;
    int  year;
    int  hours;
    int  minutes;
    int  seconds;
    
    ArrayList<String>  parts = getDateTimeParts(dateTimeString);

    if ( parts.get(0).endsWith(",") )
    {
      index = 1;
    }
    else
    {
      index = 0;
    }

    day       = Integer.parseInt(parts.get(index));
    month     = getMonth(parts.get(index + 1));
    year      = Integer.parseInt(parts.get(index + 2));

    TimeZone  timeZone = getTimeZone(parts.get(index + 4));
    
    parts     = GeneralHelper.nonRegexSplit(parts.get(index + 3), ":");

    hours     = Integer.parseInt(parts.get(0));
    minutes   = Integer.parseInt(parts.get(1));

    try
    {
      seconds = Integer.parseInt(parts.get(2));
    }
    catch (Throwable ex)
    {
      seconds = 0;
    }
    
    synchronized (rfc2822CalendarForParsing)
    {
      rfc2822CalendarForParsing.setTimeZone(timeZone);
      rfc2822CalendarForParsing.set(year, month, day, hours, minutes, seconds);

      return rfc2822CalendarForParsing.getTimeInMillis();
    }
  }

  
  public static long parseISODateTimeString(String dateTimeString)
  {
    int                             index;
    ArrayList<String>               parts          = nonRegexSplit(dateTimeString, "T");
    ArrayList<String>               dateParts      = nonRegexSplit(parts.get(0), "-");
    int                             year           = Integer.parseInt(dateParts.get(0));
    int                             month          = Integer.parseInt(dateParts.get(1)) - 1;
    int                             day            = Integer.parseInt(dateParts.get(2));
    ArrayList<String>               timeParts      = nonRegexSplit(parts.get(1), ":");
    int                             hours          = Integer.parseInt(timeParts.get(0));
    int                             minutes        = Integer.parseInt(timeParts.get(1));
    int                             seconds        = Integer.parseInt(timeParts.get(2).substring(0, 2));
    String                          timeZoneString = parts.get(1);
    TimeZone                        timeZone;
    
    index = lastIndexOfAny(timeZoneString, plusMinus);
    
    if ( index < 0 )
    {
      timeZone = gmtTimeZone;
    }
    else
    {
      timeZone = getTimeZone(timeZoneString.substring(index).replace(":", ""));
    }
    
    synchronized (isoCalendarForParsing)
    {
      isoCalendarForParsing.setTimeZone(timeZone);
      isoCalendarForParsing.set(year, month, day, hours, minutes, seconds);
     
      return isoCalendarForParsing.getTimeInMillis();
    }
  }
  
  
  private static String getLink(String plainText, int index, int searchStartDiff)
  {
    int stopIndex = indexOfAny(plainText, linkStoppers, index + searchStartDiff);

    if ( stopIndex < 0 )
    {
      return plainText.substring(index);
    }
    
    stopIndex--;
    
    for (; stopIndex >= index && !Character.isLetterOrDigit(plainText.charAt(stopIndex)); stopIndex--)
    {
    }

    return plainText.substring(index, stopIndex + 1);
  }

  
  public static String getHTMLText(String plainText, FBMSStringBuilder sb)
  {
    try
    {
      sb.setLength(0);
      sb.append("<table border=0 cellpadding=5 cellspacing=0 style=\"table-layout: fixed; width: 100%; word-wrap: break-word; font-size: 12pt; font-family: serif;\">");
      sb.append("<td>");
      checkForLinksAndAppendHTMLWithoutNBSP(plainText, sb);
      sb.append("</td>");
      sb.append("</table>");
      
      return sb.toString();
    }
    catch (Throwable ee)
    {
      return plainText;
    }
  }


}
