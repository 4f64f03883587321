package webserviceclient;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class GeneralHelper {

    public static final char[] base64TableToEncode = new char[64];
    public static final int[] base64TableToDecode = new int[65536];
    public static JarFile webServiceClientJarFile;
    
    public static File getWebServiceClientFile() throws Throwable {
        String urlStr = GeneralHelper.class.getClassLoader().getResource("webserviceclient").toString();
        if (!urlStr.startsWith("jar:")) {
            throw new Throwable();
        }
        int index = urlStr.lastIndexOf("!");
        URL url = new URL(urlStr.substring(4, index));
        return new File(url.toURI());
    }

    public static String getMD5Hash(byte[] toHash, FBMSStringBuilder sb) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] hashBA = md5.digest(toHash);
            sb.setLength(0);
            for (byte b : hashBA) {
                if (b >= 0 && b < 16) {
                    //one digit values get a leading zero
                    sb.append("0").append(Integer.toHexString(b));
                } else if (b >= 0) {
                    sb.append(Integer.toHexString(b));
                } else {
                    sb.append(Integer.toHexString(b + 256));
                }
            }
            return sb.toString().toLowerCase();
        } catch (Throwable ex) {
            return "";
        }
    }

    private static ByteArrayInputStream getByteArrayInputStream(JarEntry jarEntry) {
        InputStream is = null;
        ByteArrayInputStream bis = null;
        try {
            byte[] buffer = new byte[(int) jarEntry.getSize()];
            is = webServiceClientJarFile.getInputStream(jarEntry);
            for (int totallyRead = 0, currentlyRead; totallyRead < buffer.length; totallyRead += currentlyRead) {
                currentlyRead = is.read(buffer, totallyRead, buffer.length - totallyRead);
                if (currentlyRead == -1) {
                    break;
                }
            }
            bis = new ByteArrayInputStream(buffer);
        } catch (Throwable ex) {
        }
        try {
            is.close();
        } catch (Throwable ex) {
        }
        return bis;
    }

    private static String getJarEntryNameWithoutExtension(String path) {
        int startIndex = path.lastIndexOf("/") + 1;
        int stopIndex = path.lastIndexOf(".");
        if (stopIndex < startIndex) {
            return path.substring(startIndex);
        }
        return path.substring(startIndex, stopIndex);
    }

    public static HashMap<Integer, String> readInLanguageFile(JarEntry languageFileJarEntry) throws Throwable {
        InputStream is = null;
        HashMap<Integer, String> idTextMap = new HashMap<>();
        try {
            is = webServiceClientJarFile.getInputStream(languageFileJarEntry);
            FBMSBufferedInputStreamReader fbmsBR = FBMSBufferedInputStreamReader.construct2(is, languageFileJarEntry.getSize());
            String line = "";
            int id = -1;
            FBMSStringBuilder text = FBMSStringBuilder.construct();
            while ((line = FBMSBufferedInputStreamReader.readLine(fbmsBR)) != null) {
                if (line.startsWith("\uFEFF")) {
                    line = line.substring(1);
                }
                if (line.startsWith("#")) {
                    continue;
                }
                //is there any = sign? That can indicate a possible new ID Line
                if (!isNewIDLine(line)) {
                    //if there is none, it means that is a multi-line text
                    text.append("\r\n").append(line);
                    continue;
                }
                try {
                    if (text.length() != 0) {
                        //if the text buffer has been filled with text yet, insert it to the map with the current id.
                        idTextMap.put(id, text.toString());
                    }
                    int index = line.indexOf('=');
                    id = Integer.parseInt(line.substring(0, index).trim());
                    text.setLength(0);
                    text.append(line.substring(index + 1).trim());
                } catch (Throwable e) {
                }
            }
            if (text.length() != 0) {
                //if the text buffer has been filled with text yet, insert it to the map with the current id.
                idTextMap.put(id, text.toString());
            }
        } catch (Throwable ex) {
            try {
                is.close();
            } catch (Throwable e) {
            }
            throw new Throwable(ex.toString(), ex);
        }
        try {
            is.close();
        } catch (Throwable ex) {
        }
        return idTextMap;
    }

    private static boolean isNewIDLine(String line) {
        int index = line.indexOf('=');
        if (index <= 0) {
            return false;
        }
        if (!Character.isWhitespace(line.charAt(index - 1))) {
            return false;
        }

        if (line.length() > index + 1 && !Character.isWhitespace(line.charAt(index + 1))) {
            return false;
        }

        for (int i = 0; i < index - 1; i++) {
            if (!Character.isDigit(line.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static byte[] getBufferForMaximumOneMBSize(long bufferSize) {
        if (bufferSize > 1048576) {//if we are over one megabyte one byte longer, then
            return new byte[1048576];//create a 1MB long byte array
        }
        return new byte[(int) bufferSize];
    }

    public static String encodeToBase64String(byte[] toEncode) {
        int base64StrLen = (toEncode.length << 2) / 3;
        int mod = base64StrLen % 4;
        if (mod != 0) {
            base64StrLen = base64StrLen + 4 - mod;
        }
        char[] base64Str = new char[base64StrLen];
        int in0;
        int in1;
        int in2;
        int out0;
        int out1;
        int out2;
        int out3;
        int numberOfFillingBytes = 0;
        int counter = 0;
        for (int i = 0; i < toEncode.length; i += 3) {
            in0 = (int) toEncode[i];
            if (in0 < 0) {
                in0 += 256;
            }
            if (i + 1 < toEncode.length) {
                in1 = (int) toEncode[i + 1];
                if (in1 < 0) {
                    in1 += 256;
                }
            } else {
                in1 = 0;
                numberOfFillingBytes++;
            }
            if (i + 2 < toEncode.length) {
                in2 = (int) toEncode[i + 2];
                if (in2 < 0) {
                    in2 += 256;
                }
            } else {
                in2 = 0;
                numberOfFillingBytes++;
            }
            out0 = in0 >>> 2;
            out1 = ((in0 & 3) << 4) | (in1 >>> 4);
            out2 = ((in1 & 15) << 2) | (in2 >>> 6);
            out3 = in2 & 63;
            base64Str[counter++] = base64TableToEncode[out0];
            base64Str[counter++] = base64TableToEncode[out1];
            if (numberOfFillingBytes == 0) {
                base64Str[counter++] = base64TableToEncode[out2];
                base64Str[counter++] = base64TableToEncode[out3];
            } else if (numberOfFillingBytes == 1) {
                base64Str[counter++] = base64TableToEncode[out2];
                base64Str[counter++] = '=';
            } else if (numberOfFillingBytes == 2) {
                base64Str[counter++] = '=';
                base64Str[counter++] = '=';
            }
        }
        return new String(base64Str);
    }

    public static byte[] decodeBase64String(String base64String) {
        base64String = base64String.trim();
        if (base64String.isEmpty()) {
            return new byte[0];
        }
        int inputLength = base64String.length();
        int numberOfBytes;
        int modulo = inputLength % 4;
        if (modulo != 0) {
            int diff = 4 - modulo;
            if (diff > 2) {
                inputLength -= modulo;
                numberOfBytes = (inputLength >>> 2) * 3;
            } else {
                numberOfBytes = ((inputLength + diff) >>> 2) * 3 - diff;
            }
        } else {
            numberOfBytes = (inputLength >>> 2) * 3;
            if (base64String.charAt(inputLength - 1) == '=') {
                numberOfBytes--;
            }
            if (base64String.charAt(inputLength - 2) == '=') {
                numberOfBytes--;
            }
        }

        byte[] decodedBytes = new byte[numberOfBytes];
        int in0;
        int in1;
        int in2;
        int in3;
        int out0;
        int out1;
        int out2;
        int counter = 0;
        for (int i = 0; i < inputLength; i += 4) {
            in0 = base64TableToDecode[base64String.charAt(i)];
            in1 = base64TableToDecode[base64String.charAt(i + 1)];
            //an unpadded last block may be shorter than four characters
            in2 = i + 2 < inputLength ? base64TableToDecode[base64String.charAt(i + 2)] : 0;
            in3 = i + 3 < inputLength ? base64TableToDecode[base64String.charAt(i + 3)] : 0;
            out0 = (in0 << 2) | (in1 >>> 4);
            out1 = ((in1 & 15) << 4) | (in2 >>> 2);
            out2 = ((in2 & 3) << 6) | in3;
            decodedBytes[counter] = (byte) out0;
            if (counter + 1 < decodedBytes.length) {
                decodedBytes[counter + 1] = (byte) out1;
            }
            if (counter + 2 < decodedBytes.length) {
                decodedBytes[counter + 2] = (byte) out2;
            }
            counter = counter + 3;
        }
        return decodedBytes;
    }

    /**
     * Decodes a UU encoded string. The begin line and everything from the end
     * line on are skipped.
     */
    public static byte[] decodeUUEncodedString(String uuEncodedString) {
        uuEncodedString = uuEncodedString.trim();
        if (uuEncodedString.isEmpty()) {
            return new byte[0];
        }
        int inputLength = uuEncodedString.length();
        byte[] decodedBytes;
        int totalNumberOfLines = (int) inputLength / 63;
        int netInputLength = inputLength - totalNumberOfLines * 3;
        int numberOfBytes = (netInputLength * 3) >>> 2;
        decodedBytes = new byte[numberOfBytes];
        int out0, out1;
        int counter = 0;
        int count;
        int lineCounter;
        char c;
        for (int i = 0; i < inputLength; i++) {
            c = uuEncodedString.charAt(i);
            if (c == '\r' || c == '\n') {
                continue;
            }
            if (c == 'b') {
                if (i + 4 < inputLength && uuEncodedString.charAt(i + 1) == 'e' && uuEncodedString.charAt(i + 2) == 'g' && uuEncodedString.charAt(i + 3) == 'i'
                        && uuEncodedString.charAt(i + 4) == 'n') {
                    //skip the rest of the begin line
                    i = uuEncodedString.indexOf("\r\n", i + 5);
                    if (i < 0) {
                        break;
                    }
                    i = i + 1;
                    continue;
                }
            }
            if (c == 'e') {
                if (i + 2 < inputLength && uuEncodedString.charAt(i + 1) == 'n' && uuEncodedString.charAt(i + 2) == 'd') {
                    break;
                }
            }
            //the first character of a line holds the number of encoded bytes
            count = (c - 32) & 0x3F;
            if (count == 0) {
                i = uuEncodedString.indexOf("\r\n", i + 1);
                if (i < 0) {
                    break;
                } else {
                    i = i + 1;
                    continue;
                }
            }
            lineCounter = 0;
            while (true) {
                if (++i >= inputLength) {
                    break;
                }
                c = uuEncodedString.charAt(i);
                if (c == '\r' || c == '\n') {
                    break;
                }
                out0 = (c - 32) & 0x3F;
                if (++i >= inputLength) {
                    break;
                }
                c = uuEncodedString.charAt(i);
                if (c == '\r' || c == '\n') {
                    break;
                }
                out1 = (c - 32) & 0x3F;
                decodedBytes[counter++] = (byte) ((0xFC & (out0 << 2)) | (0x3 & (out1 >>> 4)));
                if (++lineCounter >= count) {
                    i = uuEncodedString.indexOf("\r\n", i + 1);
                    if (i < 0) {
                        i = inputLength;
                        break;
                    } else {
                        i = i + 1;
                        break;
                    }
                }
                if (++i >= inputLength) {
                    break;
                }
                c = uuEncodedString.charAt(i);
                if (c == '\r' || c == '\n') {
                    break;
                }
                //shift
                out0 = out1;
                //add
                out1 = (byte) ((c - 32) & 0x3F);
                decodedBytes[counter++] = (byte) ((0xF0 & (out0 << 4)) | (0xF & (out1 >>> 2)));
                if (++lineCounter >= count) {
                    i = uuEncodedString.indexOf("\r\n", i + 1);
                    if (i < 0) {
                        i = inputLength;
                        break;
                    } else {
                        i = i + 1;
                        break;
                    }
                }
                if (++i >= inputLength) {
                    break;
                }
                c = uuEncodedString.charAt(i);
                if (c == '\r' || c == '\n') {
                    break;
                }
                //shift
                out0 = out1;
                //add
                out1 = (byte) ((c - 32) & 0x3F);
                decodedBytes[counter++] = (byte) ((0xC0 & (out0 << 6)) | (0x3F & out1));

                if (++lineCounter >= count) {
                    i = uuEncodedString.indexOf("\r\n", i + 1);
                    if (i < 0) {
                        i = inputLength;
                        break;
                    } else {
                        i = i + 1;
                        break;
                    }
                }
            }

        }
        if (counter < decodedBytes.length) {
            byte[] buf = new byte[counter];
            System.arraycopy(decodedBytes, 0, buf, 0, counter);
            decodedBytes = buf;
        }
        return decodedBytes;
    }

    /**
     * Creates a list of search keywords or sentences. The individual keywords
     * or sentences are delimited by space. With quotation signs you can mark
     * sentences without space delimitation function.
     *
     * @param searchString the search string to be parsed
     */
    public static ArrayList<String> getSearchingKeywords(String searchString) {
        ArrayList<String> split = new ArrayList<>();
        int numberOfQuotationSign = 0;
        int startIndex = 0;
        for (int i = 0; i < searchString.length(); i++) {
            if (searchString.charAt(i) == '\"') {
                numberOfQuotationSign++;
                if (startIndex < i && numberOfQuotationSign % 2 == 0) {
                    split.add(searchString.substring(startIndex, i));
                }
                startIndex = i + 1;
            } else if (searchString.charAt(i) == ' ' && numberOfQuotationSign % 2 == 0) {
                if (startIndex < i) {
                    split.add(searchString.substring(startIndex, i));
                }
                startIndex = i + 1;
            }
        }
        if (numberOfQuotationSign % 2 != 0) {//if there is odd number of quotation marks
            return GeneralHelper.nonRegexSplit(searchString.replace("\"", ""), " ");
        }
        if (startIndex < searchString.length()) {
            split.add(searchString.substring(startIndex));
        }
        return split;
    }

    /**
     * Splits a String by a given String delimiter. The method does not use
     * regular expressions.
     *
     * @param whatToSplit the String which has to be split
     * @param splitter the delimiter String
     */
    public static ArrayList<String> nonRegexSplit(String whatToSplit, String splitter) {
        ArrayList<String> split = new ArrayList<>();
        if (splitter.isEmpty()) {
            split.add(whatToSplit);
            return split;
        }
        int stopIndex = whatToSplit.indexOf(splitter);
        if (stopIndex < 0) {
            split.add(whatToSplit);
            return split;
        }
        int startIndex = 0;
        while (stopIndex >= 0) {
            split.add(whatToSplit.substring(startIndex, stopIndex));
            startIndex = stopIndex + splitter.length();
            stopIndex = whatToSplit.indexOf(splitter, startIndex);
        }
        if (startIndex < whatToSplit.length()) {
            split.add(whatToSplit.substring(startIndex));
        }
        if (startIndex == whatToSplit.length()) {
            split.add("");
        }
        return split;
    }

    public static String getTagContent(String line, int start, int stop) {
        if (stop <= start) {
            return "";
        }
        return line.substring(start, stop);
    }

    public static CharBuffer getUTFEncodedCharacter(String encCharacter, Charset charset, char startIndication) {
        try {
            ArrayList<String> tmp = nonRegexSplit(encCharacter.substring(1), Character.toString(startIndication));
            byte[] utfBytes = new byte[tmp.size()];
            for (int i = 0; i < tmp.size(); i++) {
                utfBytes[i] = (byte) Integer.parseInt(tmp.get(i), 16);
            }
            return charset.decode(ByteBuffer.wrap(utfBytes));
        } catch (Throwable ex) {
            return CharBuffer.wrap("");
        }
    }

    public static CharBuffer getEncodedCharacter(Charset charset, String encCharacter) {
        try {
            byte[] isoBytes = new byte[1];
            isoBytes[0] = (byte) Integer.parseInt(encCharacter, 16);//hexadecimal
            return charset.decode(ByteBuffer.wrap(isoBytes));
        } catch (Throwable ex) {
            return CharBuffer.wrap("");
        }
    }

    private static String parseNonUTF(Charset charset, String whatToParse, char startIndication, FBMSStringBuilder sb) {
        sb.setLength(0);
        try {
            for (int i = 0; i < whatToParse.length(); i++) {
                final char c = whatToParse.charAt(i);
                if (c == startIndication) {
                    final String encodedBlock = whatToParse.substring(i + 1, i + 3);
                    if (encodedBlock.equals("\r\n")) {
                        i = i + 2;
                        continue;
                    }
                    CharBuffer cBuf = getEncodedCharacter(charset, encodedBlock);
                    FBMSStringBuilder.write(cBuf.array(), 0, cBuf.limit(), sb);
                    i = i + 2;
                } else {
                    sb.append(c);
                }
            }
        } catch (Throwable ex) {

        }
        if (sb.length() != whatToParse.length()) {
            return sb.toString();
        }
        return whatToParse;
    }

    public static String parseUTF7(String whatToParse, FBMSStringBuilder sb) {
        FBMSStringBuilder toDecode = FBMSStringBuilder.construct(whatToParse.length());
        sb.setLength(0);
        for (int i = 0; i < whatToParse.length(); i++) {
            final char c = whatToParse.charAt(i);
            if (c == '+') {
                toDecode.setLength(0);
                int index = i + 1;
                for (; index < whatToParse.length(); index++) {
                    if (whatToParse.charAt(index) == '-'
                            || base64TableToDecode[whatToParse.charAt(index)] == -1) {
                        break;
                    }
                    toDecode.append(whatToParse.charAt(index));
                }
                while (toDecode.length() % 4 != 0) {
                    toDecode.append('=');
                }
                try {
                    byte[] decoded = FBMSStringBuilder.decodeBase64String(toDecode);
                    for (byte b : decoded) {
                        if (b < 0) {
                            sb.append((char) (b + 256));
                        } else {
                            sb.append((char) b);
                        }
                    }
                } catch (Throwable ex) {
                    sb.append(whatToParse);
                }
                i = index;
            } else {
                sb.append(c);
            }
        }
        if (sb.length() != whatToParse.length()) {
            return sb.toString();
        }
        return whatToParse;
    }

    public static String parseUTF8To32(Charset charset, String whatToParse, char startIndication, FBMSStringBuilder sb) {
        sb.setLength(0);
        try {
            for (int i = 0; i < whatToParse.length(); i++) {
                final char c = whatToParse.charAt(i);
                if (c == startIndication) {
                    String utfBlockStr = whatToParse.substring(i + 1, i + 3);
                    if (utfBlockStr.equals("\r\n")) {
                        i = i + 2;
                        continue;
                    }
                    int utfBlock;
                    try {
                        utfBlock = Integer.parseInt(utfBlockStr, 16);
                    } catch (Throwable ex) {
                        sb.append(utfBlockStr);
                        i = i + 2;
                        continue;
                    }
                    if (utfBlock <= 0x7f) {
                        utfBlockStr = whatToParse.substring(i, i + 3);
                        if (utfBlockStr.contains("=\r\n")) {
                            utfBlockStr = whatToParse.substring(i, i + 6).replace("=\r\n", "");
                            i = i + 5;
                        } else {
                            i = i + 2;
                        }
                        CharBuffer cBuf = getUTFEncodedCharacter(utfBlockStr, charset, startIndication);
                        FBMSStringBuilder.write(cBuf.array(), 0, cBuf.limit(), sb);
                    } else if (utfBlock >= 0xc2 && utfBlock <= 0xdf) {
                        utfBlockStr = whatToParse.substring(i, i + 6);
                        if (utfBlockStr.contains("=\r\n")) {
                            utfBlockStr = whatToParse.substring(i, i + 9).replace("=\r\n", "");
                            i = i + 8;
                        } else {
                            i = i + 5;
                        }
                        CharBuffer cBuf = getUTFEncodedCharacter(utfBlockStr, charset, startIndication);
                        FBMSStringBuilder.write(cBuf.array(), 0, cBuf.limit(), sb);
                    } else if (utfBlock >= 0xe0 && utfBlock <= 0xef) {
                        utfBlockStr = whatToParse.substring(i, i + 9);
                        if (utfBlockStr.contains("=\r\n")) {
                            utfBlockStr = whatToParse.substring(i, i + 12).replace("=\r\n", "");
                            i = i + 11;
                        } else {
                            i = i + 8;
                        }
                        CharBuffer cBuf = getUTFEncodedCharacter(utfBlockStr, charset, startIndication);
                        FBMSStringBuilder.write(cBuf.array(), 0, cBuf.limit(), sb);
                    } else if (utfBlock >= 0xf0 && utfBlock <= 0xf4) {
                        utfBlockStr = whatToParse.substring(i, i + 12);
                        if (utfBlockStr.contains("=\r\n")) {
                            utfBlockStr = whatToParse.substring(i, i + 15).replace("=\r\n", "");
                            i = i + 14;
                        } else {
                            i = i + 11;
                        }
                        CharBuffer cBuf = getUTFEncodedCharacter(utfBlockStr, charset, startIndication);
                        FBMSStringBuilder.write(cBuf.array(), 0, cBuf.limit(), sb);
                    } else {
                        sb.append(c);
                    }
                } else {
                    sb.append(c);
                }
            }
        } catch (Throwable ex) {
        }
        if (sb.length() != whatToParse.length()) {
            return sb.toString();
        }
        return whatToParse;
    }

    public static String parse(Charset charset, String whatToParse, char startIndication, FBMSStringBuilder sb) {
        String encodingToLower = charset.name().toLowerCase();
        int utfIndex = encodingToLower.indexOf("utf");
        if (utfIndex < 0) {
            return parseNonUTF(charset, whatToParse, startIndication, sb);
        }
        if (utfIndex + 3 + 1 < encodingToLower.length()
                && encodingToLower.charAt(utfIndex + 3 + 1) == '7') {
            return parseUTF7(whatToParse, sb);
        }
        if (utfIndex >= 0) {
            return parseUTF8To32(charset, whatToParse, startIndication, sb);
        }
        return whatToParse;
    }

    private static String parseAndRemoveUnderscoresNonUTF(Charset charset, String whatToParse, char startIndication, FBMSStringBuilder sb) {
        sb.setLength(0);
        try {
            for (int i = 0; i < whatToParse.length(); i++) {
                final char c = whatToParse.charAt(i);
                if (c == startIndication) {
                    final String encodedBlock = whatToParse.substring(i + 1, i + 3);
                    if (encodedBlock.equals("\r\n")) {
                        i = i + 2;
                        continue;
                    }
                    CharBuffer cBuf = getEncodedCharacter(charset, encodedBlock);
                    FBMSStringBuilder.write(cBuf.array(), 0, cBuf.limit(), sb);
                    i = i + 2;
                } else if (c == '_') {
                    sb.append(' ');
                } else {
                    sb.append(c);
                }
            }
        } catch (Throwable ex) {

        }
        return sb.toString();
    }
}
