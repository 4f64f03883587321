package webserviceclient;
import java.awt.Desktop;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import javax.imageio.ImageIO;
import javax.swing.JTable;
import javax.swing.text.html.HTML;

import sun.awt.image.ToolkitImage;

/**
 * This is the general helper class.
 *
 */
public class GeneralHelper {

    private static final String[] fileSuffixes = ImageIO.getReaderFileSuffixes();
    public static final char[] tagNameStoppers = new char[] {'>', ' ', '/', '\r', '\n'};
    public static final HashMap<String, Integer> htmlCharsUnicodeMapping = new HashMap<>();
    public static Charset utf8Charset;

    public static String extractPlainText(String htmlTextToParse, FBMSStringBuilder sb) {
        sb.setLength(0);
        int lastStyleTagLength = Integer.MAX_VALUE;
        int cStringLen = htmlTextToParse.length();
        char c;
        for (int i = 0, index; i < cStringLen; ++i) {
            c = htmlTextToParse.charAt(i);
            if (c <= 31) {
                ++i;
                while (i < cStringLen && (c = htmlTextToParse.charAt(i)) <= 32) {
                    ++i;
                }
            }
            if (c == '<') {
                final boolean endTag;
                if (i + 1 < cStringLen && htmlTextToParse.charAt(i + 1) == '/') {
                    index = GeneralHelper.indexOfAny(htmlTextToParse, tagNameStoppers, i + 2);
                    endTag = true;
                } else {
                    index = GeneralHelper.indexOfAny(htmlTextToParse, tagNameStoppers, i + 1);
                    endTag = false;
                }

                if (index < 0) {
                    if ((index = htmlTextToParse.indexOf('>', i + 1)) < 0) {
                        break;
                    }
                    i = index;
                } else {
                    final HTML.Tag tag;
                    if (endTag) {
                        tag = HTML.getTag(htmlTextToParse.substring(i + 2, index).toLowerCase());
                    } else {
                        tag = HTML.getTag(htmlTextToParse.substring(i + 1, index).toLowerCase());
                    }
                    if ((index = htmlTextToParse.indexOf('>', index)) < 0) {
                        break;
                    }
                    i = index;
                    if (tag != null) {
                        if (tag == HTML.Tag.HTML) {
                            if (endTag) {
                                break;
                            }
                            sb.setLength(0);
                        } else if (tag == HTML.Tag.STYLE) {
                            if (endTag && lastStyleTagLength < sb.length()) {
                                sb.setLength(lastStyleTagLength);
                                lastStyleTagLength = Integer.MAX_VALUE;
                            } else {
                                lastStyleTagLength = sb.length();
                            }                            
                        } else if (tag == HTML.Tag.HEAD && endTag) {
                            sb.setLength(0);
                        } else if (tag == HTML.Tag.BODY) {
                            if (endTag) {
                                break;
                            }
                            sb.setLength(0);
                        } else if (tag == HTML.Tag.BR) {
                            sb.appendCRLF();
                        } else if (tag.isBlock()) {
                            // start of a block
                            if (sb.length() != 0) {
                                FBMSStringBuilder.trimEndSpaces(sb);
                                if (!FBMSStringBuilder.endsWithCROrLF(4, sb)) {
                                    if (FBMSStringBuilder.endsWithCROrLF(2, sb)) {
                                        sb.appendCRLF();
                                    } else {
                                        sb.append("\r\n\r\n");
                                    }
                                }
                            }
                        } else if (tag.breaksFlow()) {
                            // start of a new line.
                            if (sb.length() != 0) {
                                FBMSStringBuilder.trimEndSpaces(sb);
                                if (!FBMSStringBuilder.endsWithCROrLF(2, sb)) {
                                    sb.appendCRLF();
                                }
                            }
                        } else {
                            // other cases that do no require special handling.
                        }
                    } else {
                        // unkonw tag or invalid tag.
                    }
                }
            } else if (c == '&') {
                if ((index = htmlTextToParse.indexOf(';', i + 1)) < 0) {
                    sb.append(c);
                    continue;
                }
                String tmp = htmlTextToParse.substring(i, index + 1);
                tmp = tmp.replace("\r", "");
                tmp = tmp.replace("\n", "");
                Integer unicodeNumber = htmlCharsUnicodeMapping.get(tmp);
                if (unicodeNumber != null) {
                    i = index;
                    if (unicodeNumber.intValue() < 32) {
                        continue;
                    }
                    if (unicodeNumber.intValue() == 32 || unicodeNumber.intValue() == 160) {
                        sb.append(' ');
                    } else {
                        sb.append(Character.toChars(unicodeNumber.intValue()));
                    }
                    continue;
                }
                try {
                    if (tmp.charAt(1) == '#') {
                        tmp = tmp.substring(2, tmp.length() - 1);
                        if (tmp.charAt(0) == 'x') {
                            unicodeNumber = Integer.parseInt(tmp.substring(1), 16);
                        } else {
                            unicodeNumber = Integer.parseInt(tmp, 10);
                        }
                        i = index;
                        if (unicodeNumber < 32) {
                            continue;
                        }
                        if (unicodeNumber.intValue() == 32 || unicodeNumber.intValue() == 160) {
                            sb.append(' ');
                        } else {
                            sb.append(Character.toChars(unicodeNumber.intValue()));
                        }
                        continue;
                    }
                } catch (Throwable t) {
                }
                sb.append(c);
            } else {
                sb.append(c);
            }
        }
        FBMSStringBuilder.trimEnd(sb);
        return sb.toString();
    }
    
    public static String getHTMLBodyContent(String htmlToCheck) {
        int stopIndex = htmlToCheck.length();
        int startIndex = 0;
        String tagToLower;
        int index, i;
        for (i = 0; i < htmlToCheck.length(); ++i) {
            if (htmlToCheck.charAt(i) == '<') {
                if ((index = htmlToCheck.indexOf('>', i + 1)) < 0) {
                    break;
                }
                tagToLower = htmlToCheck.substring(i, index + 1).toLowerCase();
                if (tagToLower.startsWith("<html")) {
                    startIndex = index + 1;
                } else if (tagToLower.startsWith("</style")) {
                    startIndex = index + 1;
                } else if (tagToLower.startsWith("</head")) {
                    startIndex = index + 1;
                } else if (tagToLower.startsWith("<body")) {
                    startIndex = index + 1;
                    break;
                }
            }
        }
        for (i = htmlToCheck.length() - 1; i >= 0; --i) {
            if (htmlToCheck.charAt(i) == '<') {
                if ((index = htmlToCheck.indexOf('>', i + 1)) < 0) {
                    break;
                }
                tagToLower = htmlToCheck.substring(i, index + 1).toLowerCase();
                if (tagToLower.startsWith("</html")) {
                    stopIndex = i;
                } else if (tagToLower.startsWith("</body")) {
                    stopIndex = i;
                    break;
                }
            }
        }
        return htmlToCheck.substring(startIndex, stopIndex);
    }

    /**
     * This method converts the storage quota from String to long value in Bytes.
     * 
     * @param storageQuotaUnit The storage quota unit can be "Byte", "KB", "MB" and "GB". For all other values
     * the method will return 104857600 Bytes (100 MB).
     * 
     * @return the converted value in Bytes.
     */
    public static long getStorageQuotaInByte(String storageQuotaUnit, String storageQuotaInUnitAsString) {
        long storageQuotaInByte;
        switch (storageQuotaUnit) {
            case "Byte":
                storageQuotaInByte = Long.parseLong(storageQuotaInUnitAsString);
                break;
            case "KB":
                storageQuotaInByte = Long.parseLong(storageQuotaInUnitAsString) * 1024;
                break;
            case "MB":
                storageQuotaInByte = Long.parseLong(storageQuotaInUnitAsString) * 1024 * 1024;
                break;
            case "GB":
                storageQuotaInByte = Long.parseLong(storageQuotaInUnitAsString) * 1024 * 1024 * 1024;
                break;
            default:
                storageQuotaInByte = 100 * 1024 * 1024;
                break;
        }
        return storageQuotaInByte;
    }

    /**
     * This method converts the storage quota from a long value in the given storage quota unit to Bytes.
     * 
     * @param storageQuotaUnit The storage quota unit can be "Byte", "KB", "MB" and "GB". For all other values
     * the method will return 104857600 Bytes (100 MB).
     * 
     * @return the converted value in Bytes.
     */
    public static long getStorageQuotaInByte(String storageQuotaUnit, long storageQuotaInUnit) {
        long storageQuotaInByte;
        switch (storageQuotaUnit) {
            case "Byte":
                storageQuotaInByte = storageQuotaInUnit;
                break;
            case "KB":
                storageQuotaInByte = storageQuotaInUnit * 1024;
                break;
            case "MB":
                storageQuotaInByte = storageQuotaInUnit * 1024 * 1024;
                break;
            case "GB":
                storageQuotaInByte = storageQuotaInUnit * 1024 * 1024 * 1024;
                break;
            default:
                storageQuotaInByte = 100 * 1024 * 1024;
                break;
        }
        return storageQuotaInByte;
    }

    /**
     * This method converts the storage quota from long value in Bytes to the converted value in given storage quota unit.
     *
     * @param storageQuotaUnit The storage quota unit can be "Byte", "KB", "MB" and "GB". For all other values
     * the method will return 100.
     *
     * @return the converted value in given storage quota unit.
     */
    public static long getStorageQuotaInUnit(String storageQuotaUnit, long storageQuotaInByte) {
        long storageQuotaInUnit;
        switch (storageQuotaUnit) {
            case "Byte":
                storageQuotaInUnit = storageQuotaInByte;
                break;
            case "KB":
                storageQuotaInUnit = storageQuotaInByte / 1024;
                break;
            case "MB":
                storageQuotaInUnit = storageQuotaInByte / 1024 / 1024;
                break;
            case "GB":
                storageQuotaInUnit = storageQuotaInByte / 1024 / 1024 / 1024;
                break;
            default:
                storageQuotaInUnit = 100;
                break;
        }
        return storageQuotaInUnit;
    }

    public static String getURI(String protocol, String host, int port, FBMSStringBuilder sb) {
        sb.setLength(0);
        sb.append(protocol).append(host);
        if (protocol.equals("https://") && port != 443) {
            sb.append(":").append(port);
        }
        if (protocol.equals("http://") && port != 80) {
            sb.append(":").append(port);
        }
        return sb.toString();
    }

    public static void handleOnLinkClicked(URL urlToLoad, String hyperLink) {
        try {
            if (urlToLoad == null) {
                if (hyperLink.startsWith("http://")
                        || hyperLink.startsWith("https://")) {
                    urlToLoad = new URL(hyperLink);
                } else {
                    FBMSStringBuilder sb = FBMSStringBuilder.construct(hyperLink.length() + 7);
                    sb.append("http://").append(hyperLink);
                    urlToLoad = new URL(sb.toString());
                }
            }
            Desktop.getDesktop().browse(urlToLoad.toURI());
        } catch (Throwable t) {}
    }

    public static void handleOnMailToLinkClicked(String mailToURL, JTable jTableMails, Session session) {
        FBMSStringBuilder sb = FBMSStringBuilder.construct(mailToURL.length() - 7);
        mailToURL = parse(utf8Charset, mailToURL.substring(7), '%', sb);
        final String to;
        String cc = "";
        String bcc = "";
        String subject = "";
        String body = "";
        final int stopIndex = mailToURL.indexOf('?');
        if (stopIndex < 0) {
            // No ? to seperate 'to' from cc/subject/body in mailToURL
            to = mailToURL;
        } else {
            to = mailToURL.substring(0, stopIndex);
            ArrayList<String> tmp = nonRegexSplit(mailToURL.substring(stopIndex + 1), "&");
            // cc/bcc/subject/body fields
            for (String field : tmp) {
                if (field.startsWith("cc")) {
                    cc = field.substring(3);
                } else if (field.startsWith("bcc")) {
                    bcc = field.substring(4);
                } else if (field.startsWith("subject")) {
                    subject = field.substring(8);
                } else if (field.startsWith("body")) {
                    body = field.substring(5);
                }
            }
        }
        CreateMailForm.construct(to, cc, bcc, subject, body,// available info
                Session.getLastUsedTemplateNewMail(session), // template
                jTableMails,
                session).setVisible(true);
    }

    /**
     * Reads the whole content of the given file input stream.
     */
    public static byte[] readInFile(FileInputStream fis) throws Throwable {
        byte[] buf = new byte[(int) fis.getChannel().size()];
        int totallyRead = 0, currentlyRead;
        while (totallyRead < buf.length) {
            currentlyRead = fis.read(buf, totallyRead, buf.length - totallyRead);
            if (currentlyRead == -1) {
                throw new EOFException();
            }
            totallyRead += currentlyRead;
        }
        return buf;
    }

    /**
     * Reads the whole content of the given file, or returns null on error.
     */
    public static byte[] readInFile(File file) {
        byte[] buf = null;
        FileInputStream fis = null;
        try {
            int totallyRead = 0, currentlyRead;
            fis = new FileInputStream(file);
            buf = new byte[(int) fis.getChannel().size()];
            while (totallyRead < buf.length) {
                currentlyRead = fis.read(buf, totallyRead, buf.length - totallyRead);
                if (currentlyRead == -1) {
                    throw new EOFException();
                }
                totallyRead += currentlyRead;
            }
        } catch (Throwable t) {
            try {
                fis.close();
            } catch (Throwable ti) {
            }
            showErrorMessage(null, "readInFile", t);
            return null;
        }
        try {
            fis.close();
        } catch (Throwable t) {
        }
        return buf;
    }

    public static byte[] readFromInputStream(long prevKnowContentLength, InputStream inputStream) {
        byte[] buf = null;
        try {
            buf = new byte[(int) prevKnowContentLength];
            int totallyRead = 0, currentlyRead;
            while (totallyRead < buf.length) {
                currentlyRead = inputStream.read(buf, totallyRead, buf.length - totallyRead);
                if (currentlyRead == -1) {
                    throw new EOFException();
                }
                totallyRead += currentlyRead;
            }
        } catch (Throwable t) {
            try {
                inputStream.close();
            } catch (Throwable ti) {
            }
            return null;
        }
        try {
            inputStream.close();
        } catch (Throwable t) {
        }
        return buf;
    }

    public static byte[] readFromInputStream(InputStream inputStream) {
        byte[] buf = null;
        try {
            buf = new byte[1024];
            int totallyRead = 0, currentlyRead;
            while (true) {
                currentlyRead = inputStream.read(buf, totallyRead, buf.length - totallyRead);
                if (currentlyRead == -1) {
                    if (totallyRead == 0) {
                        buf = null;
                    } else {
                        buf = Arrays.copyOf(buf, totallyRead);
                    }
                    break;
                }
                totallyRead += currentlyRead;
                if (totallyRead == buf.length) {
                    buf = Arrays.copyOf(buf, 2 * totallyRead);
                }
            }
        } catch (Throwable t) {
            try {
                inputStream.close();
            } catch (Throwable ti) {
            }
            return null;
        }
        try {
            inputStream.close();
        } catch (Throwable t) {
        }
        return buf;
    }

    public static boolean isKnownImageFile(File file) {
        String pathToLower = file.getPath().toLowerCase();
        for (String allowSuffix : fileSuffixes) {
            if (pathToLower.endsWith(allowSuffix)) {
                return true;
            }
        }
        return false;
    }

    public static BufferedImage getDownScaledInstance(Image img,
            int imgWidth,
            int imgHeight,
            int targetWidth,
            int targetHeight) {
        int type = BufferedImage.TYPE_INT_RGB;
        if (img instanceof BufferedImage) {
            if (((BufferedImage) img).getTransparency() == BufferedImage.OPAQUE) {
                type = BufferedImage.TYPE_INT_RGB;
            } else {
                type = BufferedImage.TYPE_INT_ARGB;
            }
        } else if (img instanceof ToolkitImage) {// JRE specifice API
            if (((ToolkitImage) img).getColorModel().getTransparency() == BufferedImage.OPAQUE) {
                type = BufferedImage.TYPE_INT_RGB;
            } else {
                type = BufferedImage.TYPE_INT_ARGB;
            }
        }
        int w, h;
        BufferedImage ret = null;
        BufferedImage tmp = null;
        Graphics2D g2 = null;
        w = imgWidth;
        h = imgHeight;
        while (targetWidth * 2 < w || targetHeight * 2 < h) {
            w >>>= 1;
            h >>>= 1;
            ret = new BufferedImage(w, h, type);
            g2 = (Graphics2D) ret.getGraphics();
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g2.drawImage(img, 0, 0, w, h, null);
            g2.dispose();
            img = ret;
        }
        tmp = new BufferedImage(targetWidth, targetHeight, type);
        g2 = (Graphics2D) tmp.getGraphics();
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g2.drawImage(img, 0, 0, targetWidth, targetHeight, null);
        g2.dispose();
        ret = tmp;
        return ret;
    }

    public static BufferedImage getDownScaledInstanceBestQuality(Image img,
            int imgWidth,
            int imgHeight,
            int targetWidth,
            int targetHeight) {
        int type = BufferedImage.TYPE_INT_RGB;
        if (img instanceof BufferedImage) {
            if (((BufferedImage) img).getTransparency() == BufferedImage.OPAQUE) {
                type = BufferedImage.TYPE_INT_RGB;
            } else {
                type = BufferedImage.TYPE_INT_ARGB;
            }
        } else if (img instanceof ToolkitImage) {// JRE specifice API
            if (((ToolkitImage) img).getColorModel().getTransparency() == BufferedImage.OPAQUE) {
                type = BufferedImage.TYPE_INT_RGB;
            } else {
                type = BufferedImage.TYPE_INT_ARGB;
            }
        }
        int w, h;
        BufferedImage ret = null;
        BufferedImage tmp = null;
        Graphics2D g2 = null;
        w = imgWidth;
        h = imgHeight;
        while (targetWidth * 2 < w || targetHeight * 2 < h) {
            w >>>= 1;
            h >>>= 1;
            ret = new BufferedImage(w, h, type);
            g2 = (Graphics2D) ret.getGraphics();
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g2.drawImage(img, 0, 0, w, h, null);
            g2.dispose();
            img = ret;
        }
        tmp = new BufferedImage(targetWidth, targetHeight, type);
        g2 = (Graphics2D) tmp.getGraphics();
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g2.drawImage(img, 0, 0, targetWidth, targetHeight, null);
        g2.dispose();
        ret = tmp;
        return ret;
    }

    public static BufferedImage getUpScaledInstance(Image img, int imgWidth,
            int imgHeight, int targetWidth, int targetHeight) {
        int type = BufferedImage.TYPE_INT_RGB;
        if (img instanceof BufferedImage) {
            if (((BufferedImage) img).getTransparency() == BufferedImage.OPAQUE) {
                type = BufferedImage.TYPE_INT_RGB;
            } else {
                type = BufferedImage.TYPE_INT_ARGB;
            }
        } else if (img instanceof ToolkitImage) {// JRE specifice API
            if (((ToolkitImage) img).getColorModel().getTransparency() == BufferedImage.OPAQUE) {
                type = BufferedImage.TYPE_INT_RGB;
            } else {
                type = BufferedImage.TYPE_INT_ARGB;
            }
        }
        BufferedImage ret = null;
        BufferedImage tmp = null;
        Graphics2D g2 = null;
        tmp = new BufferedImage(targetWidth, targetHeight, type);
        g2 = (Graphics2D) tmp.getGraphics();
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g2.drawImage(img, 0, 0, targetWidth, targetHeight, null);
        g2.dispose();
        ret = tmp;
        return ret;
    }

    private static final Calendar isoCalendarAppend = (new GregorianCalendar(Locale.ENGLISH));

    /**
     * Appends the ISO date time string for given milli seconds to given FBMSStringBuilder.
     */
    public static void appendISODateTimeString(long timeInMillis, FBMSStringBuilder isoDateTimeSB) {
        synchronized (isoCalendarAppend) {
            isoCalendarAppend.setTimeInMillis(timeInMillis);
            isoDateTimeSB.append(isoCalendarAppend.get(Calendar.YEAR));
            isoDateTimeSB.append("-");
            appendMonthWithTwoDigits(isoCalendarAppend.get(Calendar.MONTH), isoDateTimeSB);
            isoDateTimeSB.append("-");
            appendWithTwoDigits(isoCalendarAppend.get(Calendar.DAY_OF_MONTH), isoDateTimeSB);
            isoDateTimeSB.append("T");
            appendWithTwoDigits(isoCalendarAppend.get(Calendar.HOUR_OF_DAY), isoDateTimeSB);
            isoDateTimeSB.append(":");
            appendWithTwoDigits(isoCalendarAppend.get(Calendar.MINUTE), isoDateTimeSB);
            isoDateTimeSB.append(":");
            appendWithTwoDigits(isoCalendarAppend.get(Calendar.SECOND), isoDateTimeSB);
            isoDateTimeSB.append('.');
            // the fraction always has three digits
            int millis = isoCalendarAppend.get(Calendar.MILLISECOND);
            if (millis < 100) {
                isoDateTimeSB.append("0");
            }
            if (millis < 10) {
                isoDateTimeSB.append("0");
            }
            isoDateTimeSB.append(millis);
            int offsetInMillseconds = isoCalendarAppend.getTimeZone().getOffset(timeInMillis);
            appendIsoOffsetString(offsetInMillseconds, isoDateTimeSB);
        }
    }

    private static void appendIsoOffsetString(int offsetInMillseconds, FBMSStringBuilder sb) {
        int offsetInMinutes = offsetInMillseconds / 60000;
        int offsetInHours = offsetInMinutes / 60;
        offsetInMinutes = offsetInMinutes - offsetInHours * 60;
        if (offsetInMillseconds >= 0) {
            sb.append("+");
        } else if (offsetInMillseconds < 0) {
            sb.append("-");
        }
        // the sign is already written, so only the magnitudes follow
        appendWithTwoDigits(Math.abs(offsetInHours), sb);
        sb.append(":");
        appendWithTwoDigits(Math.abs(offsetInMinutes), sb);
    }
    
}
