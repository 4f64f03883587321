package mailservice;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 *
 * @brief An unmodifiable, lightweight string implementation on the basis of offset and length
 * with decoding, encoding and String operation methods.
 *
 */
public class FBMSString implements Comparable<FBMSString> {

    private static final int utfLength = "UTF".length();

    private static final int[] hexDigitValues = new int[65536], decimalDigitValues = new int[65536];

    static {
        for (int i = 0; i < hexDigitValues.length; i++) {
            hexDigitValues[i] = decimalDigitValues[i] = -1;
        }
        for (int i = 10, j = 'A'; j <= (int) 'F'; i++, j++) {
            hexDigitValues[j] = i;
        }
        for (int i = 10, j = 'a'; j <= (int) 'f'; i++, j++) {
            hexDigitValues[j] = i;
        }
        for (int i = 0, j = '0'; j <= (int) '9'; i++, j++) {
            hexDigitValues[j] = decimalDigitValues[j] = i;
        }
    }

    public static final FBMSString emptyString = construct("");
    public static final FBMSString space = construct(" ");
    public static final FBMSString s = construct("s");
    public static final FBMSString n = construct("n");
    public static final FBMSString dot = construct(".");
    public static final FBMSString comma = construct(",");
    public static final FBMSString at = construct("@");
    public static final FBMSString crLF = construct("\r\n");
    public static final FBMSString eqCRLF = construct("=\r\n");
    public static final FBMSString qmEq = construct("?=");
    public static final FBMSString attachment = construct("attachment");
    public static final FBMSString filenameEq = construct("filename=");
    public static final FBMSString doubleHyphen = construct("--");
    public static final FBMSString txt = construct("txt");
    public static final FBMSString from = construct("from");
    public static final FBMSString to = construct("to");
    public static final FBMSString cc = construct("cc");
    public static final FBMSString bcc = construct("bcc");
    public static final FBMSString subject = construct("subject");
    public static final FBMSString question = construct("question");
    public static final FBMSString date = construct("date");
    public static final FBMSString boundary = construct("boundary");
    public static final FBMSString com = construct("com");
    public static final FBMSString exe = construct("exe");
    public static final FBMSString bat = construct("bat");
    public static final FBMSString cab = construct("cab");
    public static final FBMSString cmd = construct("cmd");
    public static final FBMSString vbs = construct("vbs");
    public static final FBMSString vbe = construct("vbe");
    public static final FBMSString js = construct("js");
    public static final FBMSString jse = construct("jse");
    public static final FBMSString jar = construct("jar");
    public static final FBMSString wsf = construct("wsf");
    public static final FBMSString wsh = construct("wsh");
    public static final FBMSString hta = construct("hta");
    public static final FBMSString pif = construct("pif");
    public static final FBMSString scf = construct("scf");
    public static final FBMSString scr = construct("scr");
    public static final FBMSString bas = construct("bas");
    public static final FBMSString msi = construct("msi");
    public static final FBMSString zip = construct("zip");
    public static final FBMSString rar = construct("rar");
    public static final FBMSString base64 = construct("base64");
    public static final FBMSString Content_Disposition_attachment = construct("Content-Disposition: attachment");
    public static final FBMSString Content_Disposition_attachment_filenameWSC = construct("Content-Disposition: attachment; filename=\"WebServiceClient.jar\"");
    public static final FBMSString content_disposition = construct("content-disposition");
    public static final FBMSString charset = construct("charset");
    public static final FBMSString content_type = construct("content-type");
    public static final FBMSString content_transfer_encoding = construct("content-transfer-encoding");
    public static final FBMSString quoted_printable = construct("quoted-printable");
    public static final FBMSString message_id = construct("message-id");
    public static final FBMSString multipart_mixed = construct("multipart/mixed");
    public static final FBMSString multipart = construct("multipart");
    public static final FBMSString return_path = construct("return-path");
    public static final FBMSString received = construct("received");
    public static final FBMSString x_received = construct("x-received");
    public static final FBMSString reply_to = construct("reply-to");
    public static final FBMSString disposition_notification_to = construct("disposition-notification-to");
    public static final FBMSString mailer = construct("mailer");
    public static final FBMSString auto_submitted = construct("auto-submitted");
    public static final FBMSString list_unsubscribe = construct("list-unsubscribe");
    public static final FBMSString x_unsubscribe = construct("x-unsubscribe");
    public static final FBMSString list_id = construct("list-id");
    public static final FBMSString fb_mailservice = construct("fb-mailservice");
    public static final FBMSString angle_bracket_fb_mailservice_hyphen = construct("<fb-mailservice-");
    public static final FBMSString localhost = construct("localhost");
    public static final FBMSString index_html = construct("index.html");
    public static final FBMSString index_htm = construct("index.htm");
    public static final FBMSString postmaster = construct("postmaster");
    public static final FBMSString pop3 = construct("pop3");
    public static final FBMSString smtp = construct("smtp");
    public static final FBMSString http = construct("http");
    public static final FBMSString misc = construct("misc");
    public static final FBMSString ico = construct("ico");
    public static final FBMSString application_octet_stream = construct("application/octet-stream");
    public static final FBMSString message_rfc822 = construct("message/rfc822");
    public static final FBMSString text_plain = construct("text/plain");
    public static final FBMSString text_html = construct("text/html");
    public static final FBMSString CAPA = construct("CAPA");
    public static final FBMSString STLS = construct("STLS");
    public static final FBMSString AUTH_CRAM_MD5 = construct("AUTH CRAM-MD5");
    public static final FBMSString auth_cram_md5 = construct("auth cram-md5");
    public static final FBMSString auth_login = construct("auth login");
    public static final FBMSString auth_plain = construct("auth plain");
    public static final FBMSString LIST = construct("LIST");
    public static final FBMSString QUIT = construct("QUIT");
    public static final FBMSString quit = construct("quit");
    public static final FBMSString helo = construct("helo");
    public static final FBMSString ehlo = construct("ehlo");
    public static final FBMSString starttls = construct("starttls");
    public static final FBMSString noop = construct("noop");
    public static final FBMSString rset = construct("rset");
    public static final FBMSString auth = construct("auth");
    public static final FBMSString capa = construct("capa");
    public static final FBMSString stls = construct("stls");
    public static final FBMSString apop = construct("apop");
    public static final FBMSString user = construct("user");
    public static final FBMSString cram_hyphen_md5 = construct("cram-md5");
    public static final FBMSString list = construct("list");
    public static final FBMSString retr = construct("retr");
    public static final FBMSString dele = construct("dele");
    public static final FBMSString uidl = construct("uidl");
    public static final FBMSString stat = construct("stat");
    public static final FBMSString top = construct("top");
    public static final FBMSString mail_from = construct("mail from");
    public static final FBMSString rcpt_to = construct("rcpt to");
    public static final FBMSString data = construct("data");
    public static final FBMSString dot_eml = construct(".eml");
    public static final FBMSString if_modified_since = construct("if-modified-since");
    public static final FBMSString if_unmodified_since = construct("if-unmodified-since");
    public static final FBMSString soapaction = construct("soapaction");
    public static final FBMSString host = construct("host");
    public static final FBMSString content_hyphen_length = construct("content-length");
    public static final FBMSString connection = construct("connection");
    public static final FBMSString keep_hyphen_alive = construct("keep-alive");
    public static final FBMSString expect_100_continue = construct("expect: 100-continue");
    public static final FBMSString plus = construct("+");
    public static final FBMSString minus = construct("-");
    public static final FBMSString closing_Angle_Bracket = construct(">");
    public static final FBMSString _334 = construct("334");
    public static final FBMSString _354 = construct("354");
    public static final FBMSString _4 = construct("4");
    public static final FBMSString _5 = construct("5");
    public static final FBMSString _235 = construct("235");
    public static final FBMSString _250 = construct("250");
    public static final FBMSString _220 = construct("220");
    public static final FBMSString _221 = construct("221");
    public static final FBMSString username = construct("username");
    public static final FBMSString password = construct("password");
    public static final FBMSString _250_hyphen_size = construct("250-size");
    public static final FBMSString _250_size = construct("250 size");
    public static final FBMSString _250_hyphen_starttls = construct("250-starttls");
    public static final FBMSString _250_starttls = construct("250 starttls");
    public static final FBMSString _250_hyphen_auth = construct("250-auth");
    public static final FBMSString _250_auth = construct("250 auth");
    public static final FBMSString login = construct("login");
    public static final FBMSString plain = construct("plain");
    public static final FBMSString full = construct("full");
    public static final FBMSString sasl = construct("sasl");
    public static final FBMSString Server = construct("Server");
    public static final FBMSString AUTH_LOGIN = construct("AUTH LOGIN");
    public static final FBMSString AUTH_PLAIN = construct("AUTH PLAIN");
    public static final FBMSString STARTTLS = construct("STARTTLS");
    public static final FBMSString MAIL_FROM_Open_bracket_Close_bracket = construct("MAIL FROM: <>");
    public static final FBMSString DATA = construct("DATA");
    public static final FBMSString de = construct("de");
    public static final FBMSString en = construct("en");
    public static final FBMSString es = construct("es");
    public static final FBMSString fr = construct("fr");
    public static final FBMSString get = construct("get");
    public static final FBMSString post = construct("post");
    public static final FBMSString head = construct("head");
    public static final FBMSString header = construct("header");
    public static final FBMSString _0000 = construct("0000");
    public static final FBMSString exceededStorageQuota = construct("-ERR Empfaenger hat sein Speicherkontingent ueberschritten. Es werden keine weiteren Mails abgerufen. / Recipient has exceeded his storage quota. No further mail retrieving will take place.");

    private char[] content = null;
    private int hash = -1;
    private int offset;
    private int len;

    static final long LONG_MASK = 4294967295L;

    private FBMSString() {

    }

    /**
     * Returns an FBMSString out of s.
     *
     * @param s
     * @return
     */
    public static FBMSString construct(String s) {
        FBMSString str = new FBMSString();
        str.content = s.toCharArray();
        str.offset = 0;
        str.len = str.content.length;
        return str;
    }

    /**
     * Returns a unification of s and s2 as FBMSString.
     *
     * @param s
     * @param s2
     * @return
     */
    public static FBMSString construct(String s, FBMSString s2) {
        FBMSString str = new FBMSString();
        int sLen = s.length();
        str.content = new char[sLen + s2.len];
        s.getChars(0, sLen, str.content, 0);
        System.arraycopy(s2.content, s2.offset, str.content, sLen, s2.len);
        str.offset = 0;
        str.len = str.content.length;
        return str;
    }

    /**
     * Returns a unification of s and s2 as FBMSString.
     *
     * @param s
     * @param s2
     * @return
     */
    public static FBMSString construct(FBMSString s, FBMSString s2) {
        FBMSString str = new FBMSString();
        str.content = new char[s.len + s2.len];
        System.arraycopy(s.content, s.offset, str.content, 0, s.len);
        System.arraycopy(s2.content, s2.offset, str.content, s.len, s2.len);
        str.offset = 0;
        str.len = str.content.length;
        return str;
    }

    /**
     * Returns a unification of s and s2 as FBMSString.
     *
     * @param s
     * @param s2
     * @return
     */
    public static FBMSString construct(FBMSString s, String s2) {
        FBMSString str = new FBMSString();
        int s2Len = s2.length();
        str.content = new char[s.len + s2Len];
        System.arraycopy(s.content, s.offset, str.content, 0, s.len);
        s2.getChars(0, s2Len, str.content, s.len);
        str.offset = 0;
        str.len = str.content.length;
        return str;
    }

    /**
     * Constructs an FBMSString out of buf in charset cs. Returns emptyString
     * if buf.length() == 0.
     *
     * @param buf
     * @param cs
     * @return
     */
    public static FBMSString construct(byte[] buf, Charset cs) {
        if (buf.length == 0) return emptyString;
        FBMSString str = new FBMSString();
        CharBuffer charBuffer = cs.decode(ByteBuffer.wrap(buf));
        str.content = charBuffer.array();
        str.offset = 0;
        str.len = charBuffer.limit();
        return str;
    }

    /**
     * Returns a copy of the part of s between startIndex (incl.) and stopIndex (excl.) as FBMSString.
     * 
     * @param s
     * @param startIndex
     * @param stopIndex
     * @return
     */
    public static FBMSString construct(String s, int startIndex, int stopIndex) {
        if (startIndex == stopIndex) return emptyString;
        FBMSString str = new FBMSString();
        str.content = new char[stopIndex - startIndex];
        s.getChars(startIndex, stopIndex, str.content, 0);
        str.offset = 0;
        str.len = str.content.length;
        return str;
    }

    /**
     * Returns a copy of the part of s starting at startIndex as FBMSString.
     * 
     * @param s
     * @param startIndex
     * @return
     */
    public static FBMSString construct(String s, int startIndex) {
        int len = s.length();
        if (len == 0) return emptyString;
        FBMSString str = new FBMSString();
        str.content = new char[len - startIndex];
        s.getChars(startIndex, len, str.content, 0);
        str.offset = 0;
        str.len = str.content.length;
        return str;
    }

    /**
     * Returns a copy of the part of ca between pos (incl.) and pos + count (excl.) as FBMSString.
     * 
     * @param ca
     * @param pos
     * @param count
     * @return
     */
    public static FBMSString construct(char[] ca, int pos, int count) {
        if (count == 0) return emptyString;
        FBMSString str = new FBMSString();
        str.content = new char[count];
        System.arraycopy(ca, pos, str.content, 0, count);
        str.offset = 0;
        str.len = str.content.length;
        return str;
    }

    /**
     * Returns a copy of the part of ca between pos (incl.) and pos + count (excl.)
     * with each of the part's character's lowercase form as FBMSString.
     *
     * @param ca
     * @param pos
     * @param count
     * @return
     */
    public static FBMSString constructToLower(char[] ca, int pos, int count) {
        if (count == 0) return emptyString;
        FBMSString str = new FBMSString();
        str.content = new char[count];
        for (int i = 0; i < count; i++)
            str.content[i] = Character.toLowerCase(ca[i + pos]);
        str.offset = 0;
        str.len = str.content.length;
        return str;
    }

    /**
     * Converts ba to FBMSString with each character having values between
     * 0 and 255. It is expected that ba is representing an 7 bit ASCII string.
     *
     * @param ba
     * @return
     */
    public static FBMSString construct(byte[] ba) {
        if (ba.length == 0) return emptyString;
        FBMSString str = new FBMSString();
        str.content = new char[ba.length];
        int cCount = 0;
        for (byte b : ba)
            if (b < 0) str.content[cCount++] = (char)(b + 256);
            else str.content[cCount++] = (char)b;
        str.offset = 0;
        str.len = str.content.length;
        return str;
    }

    /**
     * Returns the FBMSString consisting of nonNullCA.
     * 
     * @param nonNullCA
     * @return
     */
    public static FBMSString construct(char[] nonNullCA) {
        if (nonNullCA.length == 0) return emptyString;
        FBMSString str = new FBMSString();
        str.content = nonNullCA;
        str.offset = 0;
        str.len = str.content.length;
        return str;
    }

    /**
     * Returns the FBMSString consisting of cBuf.
     * 
     * @param cBuf
     * @return
     */
    public static FBMSString construct(CharBuffer cBuf) {
        if (cBuf.limit() == 0) return emptyString;
        FBMSString str = new FBMSString();
        str.content = cBuf.array();
        str.offset = 0;
        str.len = cBuf.limit();
        return str;
    }

    /**
     * Returns the hash code for this FBMSString object. The hash code is
     * computed using the same principles as a Java String chars.
     * 
     * @return
     */
    @Override
    public int hashCode() {
        return hashCode(this);
    }

    private static int hashCode(FBMSString str) {
        if (str.hash == -1) {
            int hash = 0;
            for (int i = 0; i < str.len; i++)
                hash = 31 * hash + str.content[str.offset + i];
            str.hash = hash;
        }
        return str.hash;
    }

    /**
     * Returns the FBMSString content equals the String anObject.
     * 
     * @param anObject
     * @return
     */
    @Override
    public boolean equals(Object anObject) {
        return equals(this, anObject);
    }

    private static boolean equals(FBMSString str, Object anObject) {
        if (str == anObject) return true;
        if (anObject instanceof String) {
            String str2 = (String)anObject;
            if (str.len != str2.length()) return false;
            char[] toBeComparedContent = ((String)anObject).toCharArray();
            for (int i = 0; i < str.len; i++) {
                if (str.content[str.offset + i] != toBeComparedContent[i])
                    return false;
            }
            return true;
        }
        if (anObject instanceof FBMSString) {
            FBMSString str2 = (FBMSString)anObject;
            if (str.len != str2.len) return false;
            for (int i = 0; i < str.len; i++) {
                if (str.content[str.offset + i] != str2.content[str2.offset + i])
                    return false;
            }
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Returns whether the two FBMSString objects, s1 and s2 are equal.
     * 
     * @param s1
     * @param s2
     * @return
     */
    public static boolean equals(FBMSString s1, FBMSString s2) {
        if (s1 == s2) return true;
        if (s1.len != s2.len) return false;
        for (int i = 0; i < s1.len; i++) {
            if (s1.content[s1.offset + i] != s2.content[s2.offset + i])
                return false;
        }
        return true;
    }

    /**
     * Returns whether the two FBMSString objects, this and s are equal.
     * Ignores capitalization.
     * 
     * @param s
     * @return
     */
    public boolean equalsIgnoreCase(FBMSString s) {
        return equalsIgnoreCase(this, s);
    }
    
    /**
     * Returns whether the two FBMSString objects, s1 and s2, are equal.
     * Ignores capitalization.
     * 
     * @param s1
     * @param s2
     * @return
     */
    public static boolean equalsIgnoreCase(FBMSString s1, FBMSString s2) {
        if (s1 == s2) return true;
        if (s1.len != s2.len) return false;
        for (int i = 0; i < s1.len; i++) {
            if (Character.toLowerCase(s1.content[s1.offset + i]) != Character.toLowerCase(s2.content[s2.offset + i]))
                return false;
        }
        return true;
    }

    /**
     * Returns whether the two FBMSString objects, this and s are equal.
     * Ignores capitalization.
     * 
     * @param s
     * @return
     */
    public boolean equalsIgnoreCase(String s) {
        return equalsIgnoreCase(this, s);
    }

    /**
     * Returns whether s1 and s2 are equal.
     * Ignores capitalization.
     * 
     * @param s1
     * @param s2
     * @return
     */
    public static boolean equalsIgnoreCase(FBMSString s1, String s2) {
        if (s1.len != s2.length()) return false;
        char[] toBeComparedContent = s2.toCharArray();
        for (int i = 0; i < s1.len; i++) {
            if (Character.toLowerCase(s1.content[s1.offset + i]) != Character.toLowerCase(toBeComparedContent[i]))
                return false;
        }
        return true;
    }
    
    public static void determineNewOffset(FBMSString lineStartToLower, FBMSString s) {
        s.offset += lineStartToLower.len + 1;
        s.len -= lineStartToLower.len + 1;
        while (s.len > 0 && s.content[s.offset] <= ' ') {
            s.offset++;
            s.len--;
        }
        s.hash = -1;
    }
    
    public static FBMSString getHeaderFieldToLower(FBMSString line) {
        for (int i = 0; i < line.len; i++) {
            if (line.content[line.offset + i] == ':') 
                return constructToLower(line.content, line.offset, i);
        }
        return emptyString;
    }

    /**
     * Returns the substring determined by startIndex (incl.) and stopIndex
     * (excl.) as new immutable FBMSString.
     * 
     * @param startIndex
     * @param stopIndex
     * @return
     */
    public FBMSString substring(int startIndex, int stopIndex) {
        return substring(this, startIndex, stopIndex);
    }

    /**
     * Returns the substring determined by startIndex (incl.) and stopIndex
     * (excl.) as new immutable FBMSString.
     * 
     * @param s
     * @param startIndex
     * @param stopIndex
     * @return
     */
    public static FBMSString substring(FBMSString s, int startIndex, int stopIndex) {
        if (startIndex == 0 && stopIndex == s.len) return s;
        if (startIndex == stopIndex) return emptyString;
        FBMSString str = new FBMSString();
        str.content = s.content;
        str.offset = s.offset + startIndex;
        str.len = stopIndex - startIndex;
        return str;
    }

    /**
     * Returns the substring starting with startIndex inclusively as new
     * immutable FBMSString.
     * 
     * @param startIndex
     * @return
     */
    public FBMSString substring(int startIndex) {
        return substring(this, startIndex);
    }

    /**
     * Returns the substring starting with startIndex inclusively as new
     * immutable FBMSString.
     * 
     * @param s
     * @param startIndex
     * @return
     */
    public static FBMSString substring(FBMSString s, int startIndex) {
        if (startIndex == 0) return s;
        int subLen = s.len - startIndex;
        if (subLen == 0) return emptyString;
        FBMSString str = new FBMSString();
        str.content = s.content;
        str.offset = s.offset + startIndex;
        str.len = subLen;
        return str;
    }

    /**
     * Returns this without leading and trailing characters less or equal
     * to the space character.
     * 
     * @return
     */
    public FBMSString trim() {
        return trim(this);
    }

    /**
     * Returns s without leading and trailing characters less or equal
     * to the space character. If nothing remains, returns emptyString.
     * 
     * @param s
     * @return
     */
    public static FBMSString trim(FBMSString s) {
        int start = -1;
        for (int i = 0; i < s.len; i++)
            if (s.content[s.offset + i] > ' ') {
                start = i;
                break;
            }
        if (start == -1) return emptyString;
        int stop = 0;
        for (int i = (s.len - 1); i >= start; i--)
            if (s.content[s.offset + i] > ' ') {
                stop = i + 1;
                break;
            }
        int newLen = (stop - start);
        if (newLen == s.len) return s;
        if (newLen == 0) return emptyString;
        FBMSString str = new FBMSString();
        str.content = s.content;
        str.offset = s.offset + start;
        str.len = newLen;
        return str;
    }

    /**
     * Splits the FBMSString whatToSplit at splitter and returns the splits in
     * an ArrayList of FBMSString in the order of the splits in whatToSplit.
     * If splitter is empty, whatToSplit will be put in ArrayList and returned.
     *
     * @param whatToSplit
     * @param splitter
     * @return
     */
    public static ArrayList<FBMSString> nonRegexSplit(FBMSString whatToSplit, String splitter) {
        ArrayList<FBMSString> split = new ArrayList<FBMSString>();
        if (splitter.isEmpty()) {
            split.add(whatToSplit);
            return split;
        }
        int stopIndex = indexOf(whatToSplit, splitter);
        if (stopIndex < 0) {
            split.add(whatToSplit);
            return split;
        }
        int splitterLen = splitter.length();
        int startIndex = 0;
        while (stopIndex >= 0) {
            split.add(substring(whatToSplit, startIndex, stopIndex));
            startIndex = stopIndex + splitterLen;
            stopIndex = indexOf(whatToSplit, splitter, startIndex);
        }
        if (startIndex < whatToSplit.len)
            split.add(substring(whatToSplit, startIndex));
        if (startIndex == whatToSplit.len)
            split.add(emptyString);

        return split;
    }

    /**
     * Splits the FBMSString whatToSplit at splitter and returns the splits in
     * an ArrayList of FBMSString in the order of the splits in whatToSplit.
     * If splitter is empty, whatToSplit will be put in ArrayList and returned.
     *
     * @param whatToSplit
     * @param splitter
     * @return
     */
    public static ArrayList<FBMSString> nonRegexSplit(FBMSString whatToSplit, FBMSString splitter) {
        ArrayList<FBMSString> split = new ArrayList<FBMSString>();
        if (splitter.len == 0) {
            split.add(whatToSplit);
            return split;
        }
        int stopIndex = indexOf(whatToSplit, splitter);
        if (stopIndex < 0) {
            split.add(whatToSplit);
            return split;
        }
        int splitterLen = splitter.length();
        int startIndex = 0;
        while (stopIndex >= 0) {
            split.add(substring(whatToSplit, startIndex, stopIndex));
            startIndex = stopIndex + splitterLen;
            stopIndex = indexOf(whatToSplit, splitter, startIndex);
        }
        if (startIndex < whatToSplit.len)
            split.add(substring(whatToSplit, startIndex));
        if (startIndex == whatToSplit.len)
            split.add(emptyString);

        return split;
    }

    /**
     * Returns a new FBMSString which is obtained using replace(this, whatToReplace, replaceWith).
     *
     * @param whatToReplace
     * @param replaceWith
     * @return
     */
    public FBMSString replace(String whatToReplace, String replaceWith) {
        return replace(this, whatToReplace, replaceWith);
    }

    /**
     * Returns a new FBMSString which is obtained using replace(this, whatToReplace, replaceWith).
     *
     * @param whatToReplace
     * @param replaceWith
     * @return
     */
    public FBMSString replace(FBMSString whatToReplace, String replaceWith) {
        return replace(this, whatToReplace, replaceWith);
    }

    /**
     * Returns a new FBMSString which is obtained using replace(this, whatToReplace, replaceWith).
     *
     * @param whatToReplace
     * @param replaceWith
     * @return
     */
    public FBMSString replace(String whatToReplace, FBMSString replaceWith) {
        return replace(this, whatToReplace, replaceWith);
    }

    /**
     * Returns a new FBMSString, created by replacing all occurrences of
     * whatToReplace in s with replaceWith.
     *
     * @param s
     * @param whatToReplace
     * @param replaceWith
     * @return
     */
    public static FBMSString replace(FBMSString s, String whatToReplace, FBMSString replaceWith) {
        if (whatToReplace.isEmpty()) return s;
        int stopIndex = indexOf(s, whatToReplace);
        if (stopIndex < 0) return s;
        int startIndex = 0, whatToReplaceLen = whatToReplace.length(), counter = 0, lastIndex = 0, currentIndex, currentLen;
        ArrayList<Integer> indices = new ArrayList<Integer>();
        while (stopIndex >= 0) {
            counter++;
            indices.add(stopIndex);
            startIndex = stopIndex + whatToReplaceLen;
            stopIndex = indexOf(s, whatToReplace, startIndex);
        }
        char[] replaced = new char[s.len - counter * whatToReplaceLen + counter * replaceWith.len];
        int totalLen = 0;
        for (int i = 0; i < indices.size(); i++) {
            currentIndex = indices.get(i);
            currentLen = currentIndex - lastIndex;
            System.arraycopy(s.content, s.offset + lastIndex, replaced, totalLen, currentLen);
            lastIndex = currentIndex + whatToReplaceLen;
            totalLen += currentLen;
            if (replaceWith.len > 0) {
                System.arraycopy(replaceWith.content, replaceWith.offset, replaced, totalLen, replaceWith.len);
                totalLen += replaceWith.len;
            }
        }
        currentLen = s.len - lastIndex;
        if (currentLen > 0)
            System.arraycopy(s.content, s.offset + lastIndex, replaced, totalLen, currentLen);
        return construct(replaced);
    }

    public static FBMSString replace(FBMSString s, FBMSString whatToReplace, String replaceWith) {
        if (whatToReplace.len == 0) return s;
        int stopIndex = indexOf(s, whatToReplace);
        if (stopIndex < 0) return s;
        int startIndex = 0, replaceWithLen = replaceWith.length(), counter = 0, lastIndex = 0, currentIndex, currentLen;
        ArrayList<Integer> indices = new ArrayList<Integer>();
        while (stopIndex >= 0) {
            counter++;
            indices.add(stopIndex);
            startIndex = stopIndex + whatToReplace.len;
            stopIndex = indexOf(s, whatToReplace, startIndex);
        }
        char[] replaced = new char[s.len - counter * whatToReplace.len + counter * replaceWithLen];
        int totalLen = 0;
        for (int i = 0; i < indices.size(); i++) {
            currentIndex = indices.get(i);
            currentLen = currentIndex - lastIndex;
            System.arraycopy(s.content, s.offset + lastIndex, replaced, totalLen, currentLen);
            lastIndex = currentIndex + whatToReplace.len;
            totalLen += currentLen;
            if (replaceWithLen > 0) {
                replaceWith.getChars(0, replaceWithLen, replaced, totalLen);
                totalLen += replaceWithLen;
            }
        }
        currentLen = s.len - lastIndex;
        if (currentLen > 0)
            System.arraycopy(s.content, s.offset + lastIndex, replaced, totalLen, currentLen);
        return construct(replaced);
    }

    public static FBMSString replace(FBMSString s, String whatToReplace, String replaceWith) {
        if (whatToReplace.isEmpty()) return s;
        int stopIndex = indexOf(s, whatToReplace);
        if (stopIndex < 0) return s;
        int startIndex = 0, whatToReplaceLen = whatToReplace.length(), replaceWithLen = replaceWith.length(), counter = 0, lastIndex = 0, currentIndex, currentLen;
        ArrayList<Integer> indices = new ArrayList<Integer>();
        while (stopIndex >= 0) {
            counter++;
            indices.add(stopIndex);
            startIndex = stopIndex + whatToReplaceLen;
            stopIndex = indexOf(s, whatToReplace, startIndex);
        }
        char[] replaced = new char[s.len - counter * whatToReplaceLen + counter * replaceWithLen];
        int totalLen = 0;
        for (int i = 0; i < indices.size(); i++) {
            currentIndex = indices.get(i);
            currentLen = currentIndex - lastIndex;
            System.arraycopy(s.content, s.offset + lastIndex, replaced, totalLen, currentLen);
            lastIndex = currentIndex + whatToReplaceLen;
            totalLen += currentLen;
            if (replaceWithLen > 0) {
                replaceWith.getChars(0, replaceWithLen, replaced, totalLen);
                totalLen += replaceWithLen;
            }
        }
        currentLen = s.len - lastIndex;
        if (currentLen > 0)
            System.arraycopy(s.content, s.offset + lastIndex, replaced, totalLen, currentLen);
        return construct(replaced);
    }

    public static long getTimeStampFromGUID(FBMSString mailID) {
        try {
            for (int i = mailID.len - 1; i >= 0; i--) {
                if (mailID.content[mailID.offset + i] == '-') {
                    i++;
                    return toLong2(mailID, i, mailID.len);
                }
            }
            return -1l;
        } catch(Throwable e) {
            return -1l;
        }
    }

    public static long getTimeStampFromMailerHeaderField(FBMSString mailerHeaderField) {
        try {
            for (int i = mailerHeaderField.len - 1; i >= 0; i--) {
                if (mailerHeaderField.content[mailerHeaderField.offset + i] == ' ') {
                    i++;
                    return toLong2(mailerHeaderField, i, mailerHeaderField.len);
                }
            }
            return -1l;
        } catch(Throwable e) {
            return -1l;
        }
    }

    public char[] toCharArray() {
        return getCharArray(this);
    }

    public void getChars(int srcBegin, int len, char[] dst, int dstBegin) {
        System.arraycopy(this.content, this.offset + srcBegin, dst, dstBegin, len);
    }

    public static void getCharsToLower(FBMSString str, int srcBegin, int srcEnd, char[] dst, int dstBegin) {
        int count = srcEnd - srcBegin;
        for (int i = 0; i < count; i++)
            dst[dstBegin + i] = Character.toLowerCase(str.content[str.offset + srcBegin + i]);
    }

    public static char[] getCharArray(FBMSString str) {
        if (str.len == str.content.length) return str.content;
        char[] ca = new char[str.len];
        System.arraycopy(str.content, str.offset, ca, 0, ca.length);
        return ca;
    }

    public int length() {
        return len;
    }

    public boolean isEmpty() {
        return len == 0;
    }

    public static int length(FBMSString str) {
        return str.len;
    }

    public static boolean isEmpty(FBMSString str) {
        return str.len == 0;
    }

    /**
     * Returns true if str is empty or contains only characters which are
     * less or equal in their values than a space
     * character.
     *
     * @param str
     * @return
     */
    public static boolean isTrimmedEmpty(FBMSString str) {
        if (str.len == 0) return true;
        for (int i = 0; i < str.len; i++)
            if (str.content[str.offset + i] > ' ') return false;
        return true;
    }

    public static boolean toBoolean(FBMSString str) {
        return str.len == 4
            && Character.toLowerCase(str.content[str.offset]) == 't'
            && Character.toLowerCase(str.content[str.offset + 1]) == 'r'
            && Character.toLowerCase(str.content[str.offset + 2]) == 'u'
            && Character.toLowerCase(str.content[str.offset + 3]) == 'e';
    }

    public static boolean toBooleanTrimmed(FBMSString str, int startIndex) {
        while (startIndex < str.len && str.content[str.offset + startIndex] <= ' ')
            startIndex++;
        return str.len > startIndex + 3
            && Character.toLowerCase(str.content[str.offset + startIndex]) == 't'
            && Character.toLowerCase(str.content[str.offset + startIndex + 1]) == 'r'
            && Character.toLowerCase(str.content[str.offset + startIndex + 2]) == 'u'
            && Character.toLowerCase(str.content[str.offset + startIndex + 3]) == 'e';
    }
    
    /**
     * Returns the described float. At most 8 digits after the dot are taken into account.
     * 
     * @param str
     * @return
     * @throws NumberFormatException if str is not a decimal number or exceeds value range
     */
    public static float toFloat(FBMSString str) {
        if (str.len == 0) throw new NumberFormatException(str.toString());
        int index, startIndex, stopIndex;
        boolean negative;
        switch (str.content[str.offset]) {
        case '-':
            if (str.len == 1) throw new NumberFormatException(str.toString());
            negative = true;
            startIndex = 1;
            break;
        case '+':
            if (str.len == 1) throw new NumberFormatException(str.toString());
            negative = false;
            startIndex = 1;
            break;
        default:
            negative = false;
            startIndex = 0;
        }
        float value = 0.0f;
        for (index = startIndex; index < str.len; index++) {
            final int digitValue = decimalDigitValues[str.content[str.offset + index]];
            if (digitValue != -1) {
                if (value < floatLimit)
                    throw new NumberFormatException(str.toString());
                value = value * 10.0f - digitValue;
                if (value > 0) throw new NumberFormatException(str.toString());
            }
            else if (str.content[str.offset + index] == '.') {
                if (index == str.len) throw new NumberFormatException(str.toString());
                index++;
                break;
            }
            else throw new NumberFormatException(str.toString());
        }
        int divideBy = 1, afterDotDigits = 0;
        stopIndex = Math.min(index + 8, str.len);
        for (; index < stopIndex; index++) {
            final int digitValue = decimalDigitValues[str.content[str.offset + index]];
            if (digitValue == -1) throw new NumberFormatException(str.toString());
            afterDotDigits = afterDotDigits * 10 - digitValue;
            divideBy *= 10;
        }
        if (divideBy > 1) value += ((float)afterDotDigits) / divideBy;
        if (negative) return value;
        value = -value;
        if (value < 0) throw new NumberFormatException(str.toString());
        return value;
    }
    private static float floatLimit = -3.4028235E37f;

    /**
     * Returns the described int, expecting no white space and
     * no floating point number. Processing hexadecimal notation.
     *
     * @param str
     * @return
     * @throws NumberFormatException if str's int is not a hexadecimal or exceeds int value range
     */
    public static int toIntHex(FBMSString str) {
        if (str.len == 0) throw new NumberFormatException(str.toString());
        int startIndex, limit;
        boolean negative;
        switch (str.content[str.offset]) {
        case '-':
            if (str.len == 1) throw new NumberFormatException(str.toString());
            negative = true;
            startIndex = 1;
            break;
        case '+':
            if (str.len == 1) throw new NumberFormatException(str.toString());
            negative = false;
            startIndex = 1;
            break;
        default:
            negative = false;
            startIndex = 0;
        }
        int value = 0;
        if (negative) limit = minIntLimitHex;
        else limit = maxIntLimitHex;
        for (int i = startIndex; i < str.len; i++) {
            final int digitValue = hexDigitValues[str.content[str.offset + i]];
            if (digitValue == -1) throw new NumberFormatException(str.toString());
            if (value < limit) throw new NumberFormatException(str.toString());
            value = (value << 4) - digitValue;
            if (value > 0) throw new NumberFormatException(str.toString());
        }
        if (negative) return value;
        value = -value;
        if (value < 0) throw new NumberFormatException(str.toString());
        return value;
    }
    private static int minIntLimitHex = -134217728;
    private static int maxIntLimitHex = -134217727;
    private static long minLongLimitHex = -576460752303423488L;
    private static long maxLongLimitHex = -576460752303423487L;

    /**
     * Returns the described long, expecting no white space and
     * no floating point number. Processing hexadecimal notation.
     *
     * @param str
     * @return
     * @throws NumberFormatException if str's long is not a hexadecimal or exceeds long value range
     */
    public static long toLongHex(FBMSString str) {
        if (str.len == 0) throw new NumberFormatException(str.toString());
        int startIndex;
        long limit;
        boolean negative;
        switch (str.content[str.offset]) {
        case '-':
            if (str.len == 1) throw new NumberFormatException(str.toString());
            negative = true;
            startIndex = 1;
            break;
        case '+':
            if (str.len == 1) throw new NumberFormatException(str.toString());
            negative = false;
            startIndex = 1;
            break;
        default:
            negative = false;
            startIndex = 0;
        }
        long value = 0;
        if (negative) limit = minLongLimitHex;
        else limit = maxLongLimitHex;
        for (int i = startIndex; i < str.len; i++) {
            final int digitValue = hexDigitValues[str.content[str.offset + i]];
            if (digitValue == -1) throw new NumberFormatException(str.toString());
            if (value < limit) throw new NumberFormatException(str.toString());
            value = (value << 4) - digitValue;
            if (value > 0) throw new NumberFormatException(str.toString());
        }
        if (negative) return value;
        value = -value;
        if (value < 0) throw new NumberFormatException(str.toString());
        return value;
    }

    /**
     * Returns the described int, expecting no white space and
     * no floating point number.
     * 
     * @param str
     * @return
     * @throws NumberFormatException if str's int is not decimal or exceeds int value range
     */
    public static int toInt(FBMSString str) throws NumberFormatException {
        if (str.len == 0) throw new NumberFormatException(str.toString());
        int startIndex, limit;
        boolean negative;
        switch (str.content[str.offset]) {
        case '-':
            if (str.len == 1) throw new NumberFormatException(str.toString());
            negative = true;
            startIndex = 1;
            break;
        case '+':
            if (str.len == 1) throw new NumberFormatException(str.toString());
            negative = false;
            startIndex = 1;
            break;
        default:
            negative = false;
            startIndex = 0;
        }
        int value = 0;
        if (negative) limit = minIntLimit;
        else limit = maxIntLimit;
        for (int i = startIndex; i < str.len; i++) {
            final int digitValue = decimalDigitValues[str.content[str.offset + i]];
            if (digitValue == -1) throw new NumberFormatException(str.toString());
            if (value < limit) throw new NumberFormatException(str.toString());
            value = value * 10 - digitValue;
            if (value > 0) throw new NumberFormatException(str.toString());
        }
        if (negative) return value;
        value = -value;
        if (value < 0) throw new NumberFormatException(str.toString());
        return value;
    }
    private static int minIntLimit = -214748364, maxIntLimit = -214748364;
    private static long minLongLimit = -922337203685477580L, maxLongLimit = -922337203685477580L;

    /**
     * Returns the described long, expecting no white space and
     * no floating point number.
     * 
     * @param str
     * @return
     * @throws NumberFormatException if str's long is not decimal or exceeds long value range
     */
    public static long toLong(FBMSString str) throws NumberFormatException {
        if (str.len == 0) throw new NumberFormatException(str.toString());
        int startIndex;
        long limit;
        boolean negative;
        switch (str.content[str.offset]) {
        case '-':
            if (str.len == 1) throw new NumberFormatException(str.toString());
            negative = true;
            startIndex = 1;
            break;
        case '+':
            if (str.len == 1) throw new NumberFormatException(str.toString());
            negative = false;
            startIndex = 1;
            break;
        default:
            negative = false;
            startIndex = 0;
        }
        long value = 0;
        if (negative) limit = minLongLimit;
        else limit = maxLongLimit;
        for (int i = startIndex; i < str.len; i++) {
            final int digitValue = decimalDigitValues[str.content[str.offset + i]];
            if (digitValue == -1) throw new NumberFormatException(str.toString());
            if (value < limit) throw new NumberFormatException(str.toString());
            value = value * 10 - digitValue;
            if (value > 0) throw new NumberFormatException(str.toString());
        }
        if (negative) return value;
        value = -value;
        if (value < 0) throw new NumberFormatException(str.toString());
        return value;
    }

    /**
     * Returns the long described by str between startIndex (incl.) and stopIndex (excl.),
     * expecting no white space and no floating point number.
     * 
     * @param str
     * @return
     * @throws NumberFormatException if str's long is not decimal or exceeds long value range
     */
    private static long toLong2(FBMSString str, int startIndex, int stopIndex) throws NumberFormatException {
        int len_m_startIndex = stopIndex - startIndex;
        if (len_m_startIndex <= 0)
            throw new NumberFormatException(new String(str.content, str.offset + startIndex, stopIndex - startIndex));
        long limit;
        boolean negative;
        switch (str.content[str.offset + startIndex]) {
        case '-':
            if (len_m_startIndex == 1)
                throw new NumberFormatException(new String(str.content, str.offset + startIndex, stopIndex - startIndex));
            negative = true;
            startIndex++;
            break;
        case '+':
            if (len_m_startIndex == 1)
                throw new NumberFormatException(new String(str.content, str.offset + startIndex, stopIndex - startIndex));
            negative = false;
            startIndex++;
            break;
        default:
            negative = false;
        }
        long value = 0;
        if (negative) limit = minLongLimit;
        else limit = maxLongLimit;
        for (int i = startIndex; i < stopIndex; i++) {
            final int digitValue = decimalDigitValues[str.content[str.offset + i]];
            if (digitValue == -1)
                throw new NumberFormatException(new String(str.content, str.offset + startIndex, stopIndex - startIndex));
            if (value < limit)
                throw new NumberFormatException(new String(str.content, str.offset + startIndex, stopIndex - startIndex));
            value = value * 10 - digitValue;
            if (value > 0)
                throw new NumberFormatException(new String(str.content, str.offset + startIndex, stopIndex - startIndex));
        }
        if (negative) return value;
        value = -value;
        if (value < 0)
            throw new NumberFormatException(new String(str.content, str.offset + startIndex, stopIndex - startIndex));
        return value;
    }

    /**
     * Returns the described boolean. Returns null if toParse is null. Returns
     * null if toParse is neither true nor false, ignoring capitalization.
     * 
     * @param toParse
     * @return
     */
    public static Boolean parseBoolean(FBMSString toParse) {
        if (toParse == null) return null;
        if (toParse.len == 4
            && Character.toLowerCase(toParse.content[toParse.offset]) == 't'
            && Character.toLowerCase(toParse.content[toParse.offset + 1]) == 'r'
            && Character.toLowerCase(toParse.content[toParse.offset + 2]) == 'u'
            && Character.toLowerCase(toParse.content[toParse.offset + 3]) == 'e') return true;
        if (toParse.len == 5
            && Character.toLowerCase(toParse.content[toParse.offset]) == 'f'
            && Character.toLowerCase(toParse.content[toParse.offset + 1]) == 'a'
            && Character.toLowerCase(toParse.content[toParse.offset + 2]) == 'l'
            && Character.toLowerCase(toParse.content[toParse.offset + 3]) == 's'
            && Character.toLowerCase(toParse.content[toParse.offset + 4]) == 'e') return false;
        return null;
    }

    /**
     * Returns the first index of whatToFind in toCheck, or -1.
     * 
     * @param toCheck
     * @param whatToFind
     * @return
     */
    public int indexOf(char whatToFind) {
        return indexOf(this, whatToFind);
    }

    /**
     * Returns the first index of whatToFind in toCheck, or -1.
     * 
     * @param toCheck
     * @param whatToFind
     * @return
     */
    public static int indexOf(FBMSString toCheck, char whatToFind) {
        if (toCheck.len == 0) return -1;
        for (int i = 0; i < toCheck.len; i++) {
            if (toCheck.content[toCheck.offset + i] == whatToFind) return i;
        }
        return -1;
    }

    /**
     * Returns the first index of whatToFind in toCheck, or -1.
     * 
     * @param toCheck
     * @param whatToFind
     * @return
     */
    public int indexOf(char whatToFind, int startIndex) {
        return indexOf(this, whatToFind, startIndex);
    }

    /**
     * Returns the first index of whatToFind in toCheck, or -1.
     * 
     * @param toCheck
     * @param whatToFind
     * @return
     */
    public static int indexOf(FBMSString toCheck, char whatToFind, int startIndex) {
        if (toCheck.len == 0) return -1;
        for (int i = startIndex; i < toCheck.len; i++) {
            if (toCheck.content[toCheck.offset + i] == whatToFind) return i;
        }
        return -1;
    }

    /**
     * Returns the first index of whatToFind (case sensitive) in
     * toCheck, or -1.
     * 
     * @param toCheck
     * @param whatToFind
     * @return
     */
    public int indexOf(String whatToFind) {
        return indexOf(this, whatToFind);
    }

    /**
     * Returns the first index of whatToFind (case sensitive) in
     * toCheck, or -1.
     * 
     * @param toCheck
     * @param whatToFind
     * @return
     */
    public static int indexOf(FBMSString toCheck, String whatToFind) {
        int whatToFindLen = whatToFind.length();
        if (whatToFindLen > toCheck.len || whatToFindLen == 0) return -1;
        char startChar = whatToFind.charAt(0);
        boolean found = false;
        for (int i = 0; i < toCheck.len; i++) {
            if (toCheck.content[toCheck.offset + i] == startChar) {
                if (whatToFindLen <= (toCheck.len - i)) {
                    found = true;
                    for (int j = 1; j < whatToFindLen; j++) {
                        if (toCheck.content[toCheck.offset + i + j] != whatToFind.charAt(j)) {
                            found = false;
                            break;
                        }
                    }
                }
                if (found) {
                    return i;
                }
            }
        }
        return -1;
    }
    
    /**
     * Returns the first index of whatToFind (case sensitive) in
     * toCheck, or -1.
     * 
     * @param toCheck
     * @param whatToFind
     * @return
     */
    public static int indexOf(FBMSString toCheck, FBMSString whatToFind) {
        if (whatToFind.len > toCheck.len || whatToFind.len == 0) return -1;
        char startChar = whatToFind.content[whatToFind.offset];
        boolean found = false;
        for (int i = 0; i < toCheck.len; i++) {
            if (toCheck.content[toCheck.offset + i] == startChar) {
                if (whatToFind.len <= (toCheck.len - i)) {
                    found = true;
                    for (int j = 1; j < whatToFind.len; j++) {
                        if (toCheck.content[toCheck.offset + i + j] != whatToFind.content[whatToFind.offset + j]) {
                            found = false;
                            break;
                        }
                    }
                }
                if (found) {
                    return i;
                }
            }
        }
        return -1;
    }
    
    /**
     * Returns the first index of whatToFind (case sensitive) in
     * toCheck, or -1.
     * 
     * @param toCheck
     * @param whatToFind
     * @return
     */
    public static int indexOf(FBMSString toCheck, FBMSString whatToFind, int startIndex) {
        if (whatToFind.len > toCheck.len - startIndex || whatToFind.len == 0) return -1;
        char startChar = whatToFind.content[whatToFind.offset];
        boolean found = false;
        for (int i = startIndex; i < toCheck.len; i++) {
            if (toCheck.content[toCheck.offset + i] == startChar) {
                if (whatToFind.len <= (toCheck.len - i)) {
                    found = true;
                    for (int j = 1; j < whatToFind.len; j++) {
                        if (toCheck.content[toCheck.offset + i + j] != whatToFind.content[whatToFind.offset + j]) {
                            found = false;
                            break;
                        }
                    }
                }
                if (found) {
                    return i;
                }
            }
        }
        return -1;
    }
    
    /**
     * Returns the last index of whatToFind (case sensitive) in
     * toCheck, or -1.
     * 
     * @param toCheck
     * @param whatToFind
     * @return
     */
    public int lastIndexOf(String whatToFind) {
        return lastIndexOf(this, whatToFind);
    }

    /**
     * Returns the last index of whatToFind (case sensitive) in
     * toCheck, or -1.
     * 
     * @param toCheck
     * @param whatToFind
     * @return
     */
    public static int lastIndexOf(FBMSString toCheck, String whatToFind) {
        int whatToFindLen = whatToFind.length();
        if (whatToFindLen > toCheck.len || whatToFindLen == 0) return -1;
        char startChar = whatToFind.charAt(0);
        boolean found = false;
        for (int i = toCheck.len - whatToFindLen; i >= 0; i--) {
            if (toCheck.content[toCheck.offset + i] == startChar) {
                found = true;
                for (int j = 1; j < whatToFindLen; j++) {
                    if (toCheck.content[toCheck.offset + i + j] != whatToFind.charAt(j)) {
                        found = false;
                        break;
                    }
                }
                if (found) {
                    return i;
                }
            }
        }
        return -1;
    }
    
    /**
     * Returns the last index of whatToFind (case sensitive) in
     * toCheck, or -1.
     * 
     * @param toCheck
     * @param whatToFind
     * @return
     */
    public int lastIndexOf(FBMSString whatToFind) {
        return lastIndexOf(this, whatToFind);
    }

    /**
     * Returns the last index of whatToFind (case sensitive) in
     * toCheck, or -1.
     * 
     * @param toCheck
     * @param whatToFind
     * @return
     */
    public static int lastIndexOf(FBMSString toCheck, FBMSString whatToFind) {
        if (whatToFind.len > toCheck.len || whatToFind.len == 0) return -1;
        char startChar = whatToFind.content[whatToFind.offset];
        boolean found = false;
        for (int i = toCheck.len - whatToFind.len; i >= 0; i--) {
            if (toCheck.content[toCheck.offset + i] == startChar) {
                found = true;
                for (int j = 1; j < whatToFind.len; j++) {
                    if (toCheck.content[toCheck.offset + i + j] != whatToFind.content[whatToFind.offset + j]) {
                        found = false;
                        break;
                    }
                }
                if (found) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Returns the last index of whatToFind (case sensitive), starting at
     * startIndex, or -1.
     * 
     * @param toCheck
     * @param whatToFind
     * @return
     */
    public int lastIndexOf(String whatToFind, int startIndex) {
        return lastIndexOf(this, whatToFind, startIndex);
    }

    /**
     * Returns the last index of whatToFind (case sensitive), starting at
     * startIndex, or -1.
     * 
     * @param toCheck
     * @param whatToFind
     * @return
     */
    public static int lastIndexOf(FBMSString toCheck, String whatToFind, int startIndex) {
        int whatToFindLen = whatToFind.length();
        if (whatToFindLen > toCheck.len || whatToFindLen == 0) return -1;
        if (startIndex >= toCheck.len)
            startIndex--;
        char startChar = whatToFind.charAt(0);
        boolean found = false;
        startIndex = Math.min(startIndex, toCheck.len - whatToFindLen);
        for (int i = startIndex; i >= 0; i--) {
            if (toCheck.content[toCheck.offset + i] == startChar) {
                found = true;
                for (int j = 1; j < whatToFindLen; j++) {
                    if (toCheck.content[toCheck.offset + i + j] != whatToFind.charAt(j)) {
                        found = false;
                        break;
                    }
                }
                if (found) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Returns the last index of whatToFind in toCheck, or -1.
     * 
     * @param toCheck
     * @param whatToFind
     * @return
     */
    public int lastIndexOf(char whatToFind) {
        return lastIndexOf(this, whatToFind);
    }

    /**
     * Returns the last index of whatToFind in toCheck, or -1.
     * 
     * @param toCheck
     * @param whatToFind
     * @return
     */
    public static int lastIndexOf(FBMSString toCheck, char whatToFind) {
        for (int i = toCheck.len - 1; i >= 0; i--) {
            if (toCheck.content[toCheck.offset + i] == whatToFind) return i;
        }
        return -1;
    }

    /**
     * Returns the last index of whatToFind, staring at startIndex, in
     * toCheck, or -1.
     *
     * @param whatToFind
     * @return
     */
    public int lastIndexOf(char whatToFind, int startIndex) {
        return lastIndexOf(this, whatToFind, startIndex);
    }

    /**
     * Returns the last index of whatToFind, staring at startIndex, in
     * toCheck, or -1.
     *
     * @param toCheck
     * @param whatToFind
     * @return
     */
    public static int lastIndexOf(FBMSString toCheck, char whatToFind, int startIndex) {
        if (startIndex >= toCheck.len)
            startIndex--;
        for (int i = startIndex; i >= 0; i--) {
            if (toCheck.content[toCheck.offset + i] == whatToFind) return i;
        }
        return -1;
    }

    /**
     * Returns the last index of a character equal or smaller than
     * equalOrSmaller, staring at startIndex, in
     * toCheck, or -1.
     *
     * @param toCheck
     * @param equalOrSmaller
     * @return
     */
    public static int lastIndexOfEqualOrSmaller(FBMSString toCheck, char equalOrSmaller, int startIndex) {
        if (startIndex >= toCheck.len)
            startIndex--;
        for (int i = startIndex; i >= 0; i--) {
            if (toCheck.content[toCheck.offset + i] <= equalOrSmaller) return i;
        }
        return -1;
    }

    /**
     * Returns the last index of any of the chars in
     * whatToFind in toCheck, or -1.
     * 
     * @param toCheck
     * @param whatToFind
     * @return
     */
    public static int lastIndexOfAny(FBMSString toCheck, char[] whatToFind) {
        for (int i = toCheck.len - 1; i >= 0; i--) {
            for (char c : whatToFind) {
                if (toCheck.content[toCheck.offset + i] == c) return i;
            }
        }
        return -1;
    }

    /**
     * Returns the last index of any of the chars in
     * whatToFind in toCheck, starting at startIndex, or -1.
     * 
     * @param toCheck
     * @param whatToFind
     * @param startIndex
     * @return
     */
    public static int lastIndexOfAny(FBMSString toCheck, char[] whatToFind, int startIndex) {
        if (startIndex >= toCheck.len)
            startIndex--;
        for (int i = startIndex; i >= 0; i--) {
            for (char c : whatToFind) {
                if (toCheck.content[toCheck.offset + i] == c) return i;
            }
        }
        return -1;
    }

    /**
     * Returns the smallest index of any of the chars in
     * whatToFind in toCheck, starting at startIndex, or -1.
     * 
     * @param toCheck
     * @param whatToFind
     * @param startIndex
     * @return
     */
    public static int indexOfAny(FBMSString toCheck, char[] whatToFind, int startIndex) {
        if (startIndex >= toCheck.len)
            return -1;
        for (int i = startIndex; i < toCheck.len; i++) {
            for (char c : whatToFind) {
                if (toCheck.content[toCheck.offset + i] == c) return i;
            }
        }
        return -1;
    }

    /**
     * Returns the first index of whatToFind (case sensitive) in
     * toCheck starting at startIndex, or -1.
     * 
     * @param toCheck
     * @param whatToFind
     * @return
     */
    public int indexOf(String whatToFind, int startIndex) {
        return indexOf(this, whatToFind, startIndex);
    }
    
    /**
     * Returns the first index of whatToFind (case sensitive) in
     * toCheck starting at startIndex, or -1.
     * 
     * @param toCheck
     * @param whatToFind
     * @return
     */
    public static int indexOf(FBMSString toCheck, String whatToFind, int startIndex) {
        int whatToFindLen = whatToFind.length();
        if (whatToFindLen > (toCheck.len - startIndex) || whatToFindLen == 0) return -1;
        char startChar = whatToFind.charAt(0);
        boolean found = false;
        for (int i = startIndex; i < toCheck.len; i++) {
            if (toCheck.content[toCheck.offset + i] == startChar) {
                if (whatToFindLen <= (toCheck.len - i)) {
                    found = true;
                    for (int j = 1; j < whatToFindLen; j++) {
                        if (toCheck.content[toCheck.offset + i + j] != whatToFind.charAt(j)) {
                            found = false;
                            break;
                        }
                    }
                }
                if (found) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Returns whether str starts with whatToCompare, ignoring capitalization.
     * Whitespaces are not ignored!
     * 
     * @param str
     * @param whatToCheck
     * @return
     */
    public static boolean startsWithIgnoreCase(FBMSString str, String whatToCheck) {
        if (whatToCheck.length() > str.len) return false;
        for (int i = 0; i < whatToCheck.length(); i++) {
            if (Character.toLowerCase(str.content[str.offset + i]) != Character.toLowerCase(whatToCheck.charAt(i)))
                return false;
        }
        return true;
    }

    /**
     * Returns whether str has '<' at index 10 and '>' at index 11,
     * which indicates an empty return-path address.
     * 
     * @param str
     * @return
     */
    public static boolean emptyReturnPath(FBMSString str) {
        return str.len >= 12 && str.content[str.offset + 11] == '>' && str.content[str.offset + 10] == '<';
    }

    /**
     * Returns whether the first character of str is a space character
     * or smaller in its value.
     * 
     * @param str
     * @return
     */
    public static boolean startsWithSpaceOrSmaller(FBMSString str) {
        return str.len > 0 && str.content[str.offset] <= ' ';
    }

    /**
     * Returns whether the first character of str is equal to the char c.
     * 
     * @param str
     * @return
     */
    public static boolean startsWith(FBMSString str, char c) {
        return str.len > 0 && str.content[str.offset] == c;
    }

    /**
     * Returns whether str starts with whatToCompare, ignoring capitalization.
     * Whitespaces are not ignored!
     * 
     * @param str
     * @param whatToCheck
     * @return
     */
    public static boolean startsWithIgnoreCase(FBMSString str, FBMSString whatToCheck) {
        if (whatToCheck.len > str.len) return false;
        for (int i = 0; i < whatToCheck.len; i++) {
            if (Character.toLowerCase(str.content[str.offset + i]) != Character.toLowerCase(whatToCheck.content[whatToCheck.offset + i]))
                return false;
        }
        return true;
    }

    /**
     * Returns whether the lowercase whatToFindToLower is contained in toCheck, ignoring
     * capitalization. A space in whatToFindToLower also matches line breaks in toCheck.
     * 
     * @param toCheck
     * @param whatToFindToLower
     * @return
     */
    public static boolean containsIgnoreCase(FBMSString toCheck, FBMSString whatToFindToLower) {
        if (whatToFindToLower.len > toCheck.len || whatToFindToLower.len == 0) return false;
        char startChar = whatToFindToLower.content[whatToFindToLower.offset];
        boolean found = false;
        for (int i = 0; i < toCheck.len; i++) {
            if (Character.toLowerCase(toCheck.content[toCheck.offset + i]) == startChar) {
                if (whatToFindToLower.len <= (toCheck.len - i)) {
                    found = true;
                    for (int j = 1; j < whatToFindToLower.len; j++) {
                        if (i + j >= toCheck.len) {
                            found = false;
                            break;
                        }
                        char toCheckChar = toCheck.content[toCheck.offset + i + j],
                            whatToFindToLowerChar = whatToFindToLower.content[whatToFindToLower.offset + j];
                        if (whatToFindToLowerChar == ' ' && (toCheckChar == '\r' || toCheckChar == '\n')) {
                            while (toCheckChar == '\r' || toCheckChar == '\n') {
                                i++;
                                if (i + j == toCheck.len)
                                    return false;
                                toCheckChar = toCheck.content[toCheck.offset + i + j];
                            }
                            i--;
                        }
                        else if (Character.toLowerCase(toCheckChar) != whatToFindToLowerChar) {
                            found = false;
                            break;
                        }
                    }
                }
                if (found) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Returns whether whatToFind (case sensitive) is contained in this.
     * 
     * @param whatToFind
     * @return
     */
    public boolean contains(String whatToFind) {
        return contains(this, whatToFind);
    }
    
    /**
     * Returns whether whatToFind (case sensitive) is contained in toCheck.
     * 
     * @param toCheck
     * @param whatToFind
     * @return
     */
    public static boolean contains(FBMSString toCheck, String whatToFind) {
        int whatToFindLen = whatToFind.length();
        if (whatToFindLen > toCheck.len || whatToFindLen == 0) return false;
        char startChar = whatToFind.charAt(0);
        boolean found = false;
        for (int i = 0; i < toCheck.len; i++) {
            if (toCheck.content[toCheck.offset + i] == startChar) {
                if (whatToFindLen <= (toCheck.len - i)) {
                    found = true;
                    for (int j = 1; j < whatToFindLen; j++) {
                        if (toCheck.content[toCheck.offset + i + j] != whatToFind.charAt(j)) {
                            found = false;
                            break;
                        }
                    }
                }
                if (found) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Returns whether whatToFind (case sensitive) is contained in toCheck.
     * 
     * @param toCheck
     * @param whatToFind
     * @return
     */
    public static boolean contains(FBMSString toCheck, FBMSString whatToFind) {
        if (whatToFind.len > toCheck.len || whatToFind.len == 0) return false;
        char startChar = whatToFind.content[whatToFind.offset];
        boolean found = false;
        for (int i = 0; i < toCheck.len; i++) {
            if (toCheck.content[toCheck.offset + i] == startChar) {
                if (whatToFind.len <= (toCheck.len - i)) {
                    found = true;
                    for (int j = 1; j < whatToFind.len; j++) {
                        if (toCheck.content[toCheck.offset + i + j] != whatToFind.content[whatToFind.offset + j]) {
                            found = false;
                            break;
                        }
                    }
                }
                if (found) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns whether toCheck starts with whatToFind.
     * 
     * @param toCheck
     * @param whatToFind
     * @return
     */
    public boolean startsWith(String whatToFind) {
        return startsWith(this, whatToFind);
    }
    
    /**
     * Returns whether toCheck starts with whatToFind.
     * 
     * @param toCheck
     * @param whatToFind
     * @return
     */
    public static boolean startsWith(FBMSString toCheck, String whatToFind) {
        int whatToFindLen = whatToFind.length();
        if (whatToFindLen > toCheck.len || whatToFindLen == 0) return false;
        for (int i = 0; i < whatToFindLen; i++) {
            if (toCheck.content[toCheck.offset + i] != whatToFind.charAt(i)) return false;
        }
        return true;
    }

    /**
     * Returns whether toCheck starts with whatToFind.
     * 
     * @param toCheck
     * @param whatToFind
     * @return
     */
    public boolean startsWith(FBMSString whatToFind) {
        return startsWith(this, whatToFind);
    }
    
    /**
     * Returns whether toCheck starts with whatToFind.
     * 
     * @param toCheck
     * @param whatToFind
     * @return
     */
    public static boolean startsWith(FBMSString toCheck, FBMSString whatToFind) {
        if (whatToFind.len > toCheck.len || whatToFind.len == 0) return false;
        for (int i = 0; i < whatToFind.len; i++) {
            if (toCheck.content[toCheck.offset + i] != whatToFind.content[whatToFind.offset + i]) return false;
        }
        return true;
    }

    /**
     * Returns if id is the first part of the generated message id which is built in the fb-mailservice.
     *
     * @param headerFieldMessageID
     * @param id
     * @return
     */
    public static boolean legalMessageID(FBMSString headerFieldMessageID, FBMSString id) {
        if (id.len > (headerFieldMessageID.len - angle_bracket_fb_mailservice_hyphen.len)) return false;
        for (int i = 0; i < id.len; i++)
            if (headerFieldMessageID.content[headerFieldMessageID.offset + angle_bracket_fb_mailservice_hyphen.len + i] != id.content[id.offset + i])
                return false;
        return true;
    }
    
    /**
     * Returns whether toCheck ends with whatToFind.
     * 
     * @param toCheck
     * @param whatToFind
     * @return
     */
    public boolean endsWith(String whatToFind) {
        return endsWith(this, whatToFind);
    }

    /**
     * Returns whether toCheck ends with whatToFind.
     * 
     * @param toCheck
     * @param whatToFind
     * @return
     */
    public boolean endsWith(FBMSString whatToFind) {
        return endsWith(this, whatToFind);
    }
    
    /**
     * Returns whether toCheck ends with whatToFind.
     * 
     * @param toCheck
     * @param whatToFind
     * @return
     */
    public static boolean endsWith(FBMSString toCheck, String whatToFind) {
        int whatToFindLen = whatToFind.length();
        if (whatToFindLen > toCheck.len || whatToFindLen == 0) return false;
        int i;
        final int lengthDiff = toCheck.len - whatToFindLen;
        for (i = whatToFindLen - 1; i >= 0; i--) {
           if (toCheck.content[toCheck.offset + i + lengthDiff] != whatToFind.charAt(i)) return false;
        }
        return true;
    }
    
    /**
     * Returns whether toCheck ends with whatToFind.
     * 
     * @param toCheck
     * @param whatToFind
     * @return
     */
    public static boolean endsWith(FBMSString toCheck, FBMSString whatToFind) {
        if (whatToFind.len > toCheck.len || whatToFind.len == 0) return false;
        int i;
        final int lengthDiff = toCheck.len - whatToFind.len;
        for (i = whatToFind.len - 1; i >= 0; i--) {
           if (toCheck.content[toCheck.offset + i + lengthDiff] != whatToFind.content[whatToFind.offset + i]) return false;
        }
        return true;
    }

    /**
     * Returns whether toCheck ends with char c.
     * 
     * @param toCheck
     * @param c
     * @return
     */
    public static boolean endsWith(FBMSString toCheck, char c) {
        if (toCheck.len == 0) return false;
        return toCheck.content[toCheck.offset + toCheck.len - 1] == c;
    }
    
    /**
     * Checks for escaped characters like &lt;, &gt;, &amp;, &#xD;, &#x9;, &#xA; and &quot;.
     * If str does not contain them, str is returned. Otherwise a new FBMSString is returned
     * containing str's content with de-escaped escaped characters
     * @param str FBMSString possibly be built of escaped characters
     * @param sb mutable, allows this method to be thread-safe
     *
     * @return
     */
    public static FBMSString checkForCharacterEscaping(FBMSString str, FBMSStringBuilder sb) {
        int index = -1;
        for (int i = 0; i < str.len; i++) {
            if (str.content[str.offset + i] == '&') {
                index = i;
                break;
            }
        }
        if (index == -1) return str;
        sb.setLength(0);
        FBMSStringBuilder.write(str.content, str.offset, index, sb);
        return deEscapeCharacters(str, index, sb);
    }
    
    private static FBMSString deEscapeCharacters(FBMSString str, int startIndex, FBMSStringBuilder sb) {
        char c;
        for (int index = startIndex; index < str.len; index++) {
            c = str.content[str.offset + index];
            if (c == '&') {
                if (index + 3 < str.len) {
                    if (str.content[str.offset + index + 1] == 'l'
                        && str.content[str.offset + index + 2] == 't'
                        && str.content[str.offset + index + 3] == ';') {
                        index += 3;
                        sb.append('\074');
                        continue;
                    }
                    else if (str.content[str.offset + index + 1] == 'g'
                        && str.content[str.offset + index + 2] == 't'
                        && str.content[str.offset + index + 3] == ';') {
                        index += 3;
                        sb.append('\076');
                        continue;
                    }
                }
                if (index + 4 < str.len) {
                    if (str.content[str.offset + index + 1] == 'a'
                        && str.content[str.offset + index + 2] == 'm'
                        && str.content[str.offset + index + 3] == 'p'
                        && str.content[str.offset + index + 4] == ';') {
                        index += 4;
                        sb.append('\046');
                        continue;
                    }
                    else if (str.content[str.offset + index + 1] == '#'
                        && str.content[str.offset + index + 2] == 'x'
                        && str.content[str.offset + index + 3] == 'D'
                        && str.content[str.offset + index + 4] == ';') {
                        index += 4;
                        sb.append('\r');
                        continue;
                    }
                    else if (str.content[str.offset + index + 1] == '#'
                        && str.content[str.offset + index + 2] == 'x'
                        && str.content[str.offset + index + 3] == '9'
                        && str.content[str.offset + index + 4] == ';') {
                        index += 4;
                        sb.append('\t');
                        continue;
                    }
                    else if (str.content[str.offset + index + 1] == '#'
                        && str.content[str.offset + index + 2] == 'x'
                        && str.content[str.offset + index + 3] == 'A'
                        && str.content[str.offset + index + 4] == ';') {
                        index += 4;
                        sb.append('\n');
                        continue;
                    }
                }
                if (index + 5 < str.len) {
                    if (str.content[str.offset + index + 1] == 'q'
                        && str.content[str.offset + index + 2] == 'u'
                        && str.content[str.offset + index + 3] == 'o'
                        && str.content[str.offset + index + 4] == 't'
                        && str.content[str.offset + index + 5] == ';') {
                        index += 5;
                        sb.append('\"');
                        continue;
                    }
                }
            }
            sb.append(c);
        }
        return FBMSStringBuilder.toFBMSString(sb);
    }

    /**
     * Returns the string.
     */
    @Override
    public String toString() {
        return new String(content, offset, len);
    }

    /**
     * Returns a new FBMSString with each character transformed to lowercase.
     *
     * @return
     */
    public FBMSString toLowerCase() {
        return toLowerCase(this);
    }

    /**
     * Returns a new FBMSString with each character of str transformed to lowercase
     *
     * @param str
     * @return
     */
    public static FBMSString toLowerCase(FBMSString str) {
        char[] ca = new char[str.len];
        for (int i = 0; i < ca.length; i++)
            ca[i] = Character.toLowerCase(str.content[str.offset + i]);
        return FBMSString.construct(ca);
    }
    
    /**
     * Returns a new FBMSString with each character of str which is not at the end or
     * at the beginning having values less or equal compared to space character to lowercase
     * and without characters at the beginning or at the end, which have values less or equal
     * compared to space character.
     *
     * @param s
     * @return
     */
    public static FBMSString toLowerCaseTrimmed(FBMSString s) {
    	int newOffset = s.offset, newLen = s.len;
        while (newLen > 0 && s.content[newOffset] <= ' ') {
        	newOffset++;
        	newLen--;
        }
        while (newLen > 0 && s.content[newOffset + newLen - 1] <= ' ') {
        	newLen--;
        }
        if (newLen == 0) return emptyString;
        char[] ca = new char[newLen];
        for (int i = 0; i < ca.length; i++)
            ca[i] = Character.toLowerCase(s.content[newOffset + i]);
        return FBMSString.construct(ca);
    }

    /**
     * Returns a new String representation with each character transformed to lowercase.
     *
     * @param str
     * @return
     */
    public static String toLowerCaseString(FBMSString str) {
        char[] ca = new char[str.len];
        for (int i = 0; i < ca.length; i++)
            ca[i] = Character.toLowerCase(str.content[str.offset + i]);
        return new String(ca);
    }

    /**
     * Returns a new FBMSString with each character transformed to uppercase.
     *
     * @return
     */
    public FBMSString toUpperCase() {
        return toUpperCase(this);
    }

    /**
     * Returns a new FBMSString with each character of str transformed to uppercase.
     *
     * @param str
     * @return
     */
    public static FBMSString toUpperCase(FBMSString str) {
        char[] ca = new char[str.len];
        for (int i = 0; i < ca.length; i++) {
            ca[i] = Character.toUpperCase(str.content[str.offset + i]);
        }
        return construct(ca);
    }

    public static byte[] decodeBase64String(FBMSString base64String) {
        int inputLength, modulo, numberOfBytes, diff, in0, in1, in2, in3, out0, out1, out2, counter = 0;
        if (base64String.len == 0) return new byte[0];
        inputLength = base64String.len;
        numberOfBytes = (inputLength >>> 2) * 3;
        modulo = inputLength % 4;
        if (modulo != 0) {
            diff = 4 - modulo;
            if (diff > 2) {
                inputLength -= modulo;
                numberOfBytes = (inputLength >>> 2) * 3;
            }
            else {
                inputLength += diff;
                numberOfBytes = (inputLength >>> 2) * 3 - diff;
            }
        }
        else {
            if (base64String.content[base64String.offset + inputLength - 1] == '=') {
                numberOfBytes--;
            }
            if (base64String.content[base64String.offset + inputLength - 2] == '=') {
                numberOfBytes--;
            }
        }
        byte[] decodedBytes = new byte[numberOfBytes];
        for (int i = 0; i < inputLength; i = i + 4) {
            in0 = GeneralHelper.base64TableToDecode[base64String.content[base64String.offset + i]];
            in1 = GeneralHelper.base64TableToDecode[base64String.content[base64String.offset + i + 1]];
            in2 = GeneralHelper.base64TableToDecode[base64String.content[base64String.offset + i + 2]];
            in3 = GeneralHelper.base64TableToDecode[base64String.content[base64String.offset + i + 3]];
            out0 = (in0 << 2) | (in1 >>> 4);
            out1 = ((in1 & 0x0f) << 4) | (in2 >>> 2);
            out2 = ((in2 & 0x03) << 6) | in3;
            decodedBytes[counter] = (byte)out0;
            if ((counter + 1) < decodedBytes.length) {
                decodedBytes[counter + 1] = (byte)out1;
            }
            if ((counter + 2) < decodedBytes.length) {
                decodedBytes[counter + 2] = (byte)out2;
            }
            counter += 3;
        }
        return decodedBytes;
    }

    public static byte[] decodeBase64String(char[] base64CA, int offset, int len) {
        int inputLength, modulo, numberOfBytes, diff, in0, in1, in2, in3, out0, out1, out2, counter = 0;
        if (len == 0) return new byte[0];
        inputLength = len;
        numberOfBytes = (inputLength >>> 2) * 3;
        modulo = inputLength % 4;
        if (modulo != 0) {
            diff = 4 - modulo;
            if (diff > 2) {
                inputLength -= modulo;
                numberOfBytes = (inputLength >>> 2) * 3;
            }
            else {
                inputLength += diff;
                numberOfBytes = (inputLength >>> 2) * 3 - diff;
            }
        }
        else {
            if (base64CA[offset + inputLength - 1] == '=') {
                numberOfBytes--;
            }
            if (base64CA[offset + inputLength - 2] == '=') {
                numberOfBytes--;
            }
        }
        byte[] decodedBytes = new byte[numberOfBytes];
        for (int i = 0; i < inputLength; i = i + 4) {
            in0 = GeneralHelper.base64TableToDecode[base64CA[offset + i]];
            in1 = GeneralHelper.base64TableToDecode[base64CA[offset + i + 1]];
            in2 = GeneralHelper.base64TableToDecode[base64CA[offset + i + 2]];
            in3 = GeneralHelper.base64TableToDecode[base64CA[offset + i + 3]];
            out0 = (in0 << 2) | (in1 >>> 4);
            out1 = ((in1 & 0x0f) << 4) | (in2 >>> 2);
            out2 = ((in2 & 0x03) << 6) | in3;
            decodedBytes[counter] = (byte)out0;
            if ((counter + 1) < decodedBytes.length) {
                decodedBytes[counter + 1] = (byte)out1;
            }
            if ((counter + 2) < decodedBytes.length) {
                decodedBytes[counter + 2] = (byte)out2;
            }
            counter += 3;
        }
        return decodedBytes;
    }

    /**
     * Appends s's content at the end of sb, escaping the following characters:
     * < = &lt
     * & = &amp
     * > = &gt
     * " = &quot
     * carriage return = &#xD
     * tab = &#x9
     * newline = &#xA
     * Characters not allowed in XML are dropped.
     * @param s string to escape
     * @param sb string builder to write in
     */
    public static void escapeCharactersAndAppend(FBMSString s, FBMSStringBuilder sb) {
        char c;
        for (int i = 0; i < s.len; i++) {
            c = s.content[s.offset + i];
            if (c == '<') {
                sb.append("&lt;");
            }
            else if (c == '&') {
                sb.append("&amp;");
            }
            else if (c == '>') {
                sb.append("&gt;");
            }
            else if (c == '\"') {
                sb.append("&quot;");
            }
            else if (c == '\r') {
                sb.append("&#xD;");
            }
            else if (c == '\t') {
                sb.append("&#x9;");
            }
            else if (c == '\n') {
                sb.append("&#xA;");
            }
            else if ((c >= 0x0020 && c <= 0xD7FF)
                || (c >= 0xE000 && c <= 0xFFFD)) {
                sb.append(c);
            }
            else if (Character.isHighSurrogate(c) && i + 1 < s.len && Character.isLowSurrogate(s.content[s.offset + i + 1])) {
                sb.append(c);
                sb.append(s.content[s.offset + ++i]);
            }
        }
    }
    
    /**
     * Checks if any escapable character is contained in str. If so, the escaped str is returned,
     * otherwise str is returned:
     * < = &lt
     * & = &amp
     * > = &gt
     * " = &quot
     * carriage return = &#xD
     * tab = &#x9
     * newline = &#xA
     * @param str string to escape
     * @param sb string builder to write in
     * @return the result
     */
    public static FBMSString escapeCharacters(FBMSString str, FBMSStringBuilder sb) {
        char c;
        sb.setLength(0);
        for (int i = 0; i < str.len; i++) {
            c = str.content[str.offset + i];
            if (c == '<') {
                sb.append("&lt;");
            }
            else if (c == '&') {
                sb.append("&amp;");
            }
            else if (c == '>') {
                sb.append("&gt;");
            }
            else if (c == '\"') {
                sb.append("&quot;");
            }
            else if (c == '\r') {
                sb.append("&#xD;");
            }
            else if (c == '\t') {
                sb.append("&#x9;");
            }
            else if (c == '\n') {
                sb.append("&#xA;");
            }
            else if ((c >= 0x0020 && c <= 0xD7FF)
                || (c >= 0xE000 && c <= 0xFFFD)) {
                sb.append(c);
            }
            else if (Character.isHighSurrogate(c) && i + 1 < str.len && Character.isLowSurrogate(str.content[str.offset + i + 1])) {
                sb.append(c);
                sb.append(str.content[str.offset + ++i]);
            }
        }
        if (sb.length() != str.len) {
            return FBMSStringBuilder.toFBMSString(sb);
        }
        return str;
    }

    /**
     * Returns Character.codePointAt().
     *
     * @param index Index to the char values
     * @return
     */
    public int codePointAt(int index) {
        return Character.codePointAt(content, offset + index);
    }
    
    /**
     * Returns s encoded in cs.
     *
     * @param cs
     * @param s
     * @return
     */
    public static ByteBuffer getBytes(Charset cs, FBMSString s) {
        return cs.encode(CharBuffer.wrap(s.content, s.offset, s.len));
    }

    /**
     * Returns the byte representation of the string. Does not posess any UTF-8 support.
     *
     * @param s
     * @return
     */
    public static byte[] getByteArray(FBMSString s) {
        byte[] out = new byte[s.len];
        for (int i = 0; i < s.len; i++) {
            out[i] = (byte)s.content[s.offset + i];
        }
        return out;
    }
    
    public static FBMSString encodeToBase64String(FBMSString s) {
        int base64StrLen = (s.len << 2) / 3, mod, numberOfFillingBytes = 0, counter = 0, in0, in1, in2, out0, out1, out2, out3;
        mod = base64StrLen % 4;
        if (mod != 0) base64StrLen = base64StrLen + 4 - mod;
        char[] base64Str = new char[base64StrLen];
        for (int i = 0; i < s.len; i = i + 3) {
            in0 = (byte)s.content[s.offset + i];
            if (in0 < 0) in0 += 256;
            if (i + 1 < s.len) {
                in1 = (byte)s.content[s.offset + i + 1];
                if (in1 < 0) in1 += 256;
            }
            else {
                in1 = 0;
                numberOfFillingBytes++;
            }
            if (i + 2 < s.len) {
                in2 = (byte)s.content[s.offset + i + 2];
                if (in2 < 0) in2 += 256;
            }
            else {
                in2 = 0;
                numberOfFillingBytes++;
            }
            out0 = in0 >>> 2;
            out1 = ((in0 & 3) << 4) | (in1 >>> 4);
            out2 = ((in1 & 0x0f) << 2) | (in2 >>> 6);
            out3 = in2 & 0x3f;
            base64Str[counter++] = GeneralHelper.base64TableToEncode[out0];
            base64Str[counter++] = GeneralHelper.base64TableToEncode[out1];
            if (numberOfFillingBytes == 0) {
                base64Str[counter++] = GeneralHelper.base64TableToEncode[out2];
                base64Str[counter++] = GeneralHelper.base64TableToEncode[out3];
            }
            else if (numberOfFillingBytes == 1) {
                base64Str[counter++] = GeneralHelper.base64TableToEncode[out2];
                base64Str[counter++] = '=';
            }
            else if (numberOfFillingBytes == 2) {
                base64Str[counter++] = '=';
                base64Str[counter++] = '=';
            }
        }
        return construct(base64Str);
    }

    public static void copyBytes(FBMSString s, byte[] copyTo, int startIndex) {
        for (int i = 0; i < s.len; i++) {
            copyTo[startIndex + i] = (byte)s.content[s.offset + i];
        }
    }

    
    /**
     * Returns the byte representation of the string plus cr and lf at the end.
     * Does not posess any UTF-8 support.
     *
     * @param s
     * @return
     */
    public static byte[] getByteArrayWithCRLF(FBMSString s) {
        byte[] out = new byte[s.len + 2];
        for (int i = 0; i < s.len; i++) {
            out[i] = (byte)s.content[s.offset + i];
        }
        out[s.len] = (byte)'\r';
        out[s.len + 1] = (byte)'\n';
        return out;
    }

    /**
     * Returns the file name without suffix and without path.
     *
     * @param path
     * @return
     */
    public static FBMSString getFileNameWithoutSuffix(FBMSString path) {
        int startIndex = lastIndexOf(path, GeneralHelper.pathSeparator) + 1, stopIndex = lastIndexOf(path, '.');
        if (stopIndex < startIndex)
            return substring(path, startIndex);
        return substring(path, startIndex, stopIndex);
    }
    
    /**
     * Returns the file name suffix in lowercase, without the ".", or emptyString if there is none.
     *
     * @param fileName
     * @return
     */
    public static FBMSString getFileNameSuffixToLower(FBMSString fileName) {
        int startIndex = lastIndexOf(fileName, '.');
        if (startIndex < 0)
            return emptyString;
        startIndex++;
        char[] suffixToLower = new char[fileName.len - startIndex];
        for (int i = 0; i < suffixToLower.length; i++)
            suffixToLower[i] = Character.toLowerCase(fileName.content[fileName.offset + startIndex + i]);
        return FBMSString.construct(suffixToLower);
    }
    
    /**
     * Returns the domain part of the mailAddress, or emptyString if there is no domain part.
     * 
     * @param mailAddress
     * @return
     */
    public static FBMSString getDomainPart(FBMSString mailAddress) {
        for (int i = mailAddress.len - 1; i >= 0; i--) {
            if (mailAddress.content[mailAddress.offset + i] == '@')
                return substring(mailAddress, i + 1);
        }
        return emptyString;
    }

    /**
     * Returns the mail address out of a header line without trailing parts like ">". 
     *
     * @param line
     * @return
     */
    public static FBMSString getMailAdFromMailHeaderLine(FBMSString line) {
        if (line == null || line.len == 0) return emptyString;
        int stopIndex, startIndex, index = lastIndexOf(line, '@');
        if (index < 0) return emptyString;
        
        // Address ends at the end of the line or at trailers (example: ">")
        if ((stopIndex = indexOfAny(line, GeneralHelper.mailAddressStoppersRight, index + 1)) < 0)
            stopIndex = line.len;
        startIndex = -1;
        
        if (line.content[line.offset + index - 1] == '\"')
            // Address is in quotes
            startIndex = lastIndexOf(line, '\"', index - 2);
        else {
            // check for trailing from address stoppers from left side and go directly behind the stopper, if any, or else to the start of the line
            startIndex = lastIndexOfAny(line, GeneralHelper.mailAddressStoppersLeft, index - 1);
            for (;;) {
                if (startIndex > 0 && line.content[line.offset + startIndex - 1] == '\\')
                    // escaped
                    startIndex = lastIndexOfAny(line, GeneralHelper.mailAddressStoppersLeft2, startIndex - 1);
                else break;
            }
        }
        
        startIndex++;
        
        // remove quotes, if any
        if (line.content[line.offset + startIndex] == '\"' && line.content[line.offset + stopIndex - 1] == '\"')
            return substring(line, startIndex + 1, stopIndex - 1);
        return substring(line, startIndex, stopIndex);
    }

    /**
     * Returns 0, if this == str; &lt; 0 if this is lexicographically less than str and &gt; 0 otherwise.
     */
    @Override
    public int compareTo(FBMSString str) {
        return compareTo(this, str);
    }

    /**
     * Returns 0, if str1 == str2; &lt 0 if str1 is lexicographically less than str2 and &gt 0 otherwise.
     */
    public static int compareTo(FBMSString str1, FBMSString str2) {
        int lim = Math.min(str1.len, str2.len);
        for (int i = 0; i < lim; i++)
            if (str1.content[str1.offset + i] != str2.content[str2.offset + i]) return str1.content[str1.offset + i] - str2.content[str2.offset + i];
        return str1.len - str2.len;
    }

    public char charAt(int i) {
        return content[offset + i];
    }

    public static CharBuffer getEncodedCharacter(Charset charset, FBMSString encCharacter) {
        try {
            byte[] isoBytes = new byte[1];
            isoBytes[0] = (byte)toIntHex(encCharacter);
            return charset.decode(ByteBuffer.wrap(isoBytes));
        } catch(Throwable e) {
            return CharBuffer.wrap(emptyString.content);
        }
    }

    public static CharBuffer getUTFEncodedCharacter(FBMSString encCharacter, Charset charset, char startIndication) {
        try {
            ArrayList<FBMSString> tmp = nonRegexSplit(substring(encCharacter, 1), Character.toString(startIndication));
            byte[] utfBytes = new byte[tmp.size()];
            for (int i = 0; i < tmp.size(); i++)
                utfBytes[i] = (byte)toIntHex(tmp.get(i));
            return charset.decode(ByteBuffer.wrap(utfBytes));
        } catch(Throwable e) {
            return CharBuffer.wrap(emptyString.content);
        }
    }

    private static FBMSString parseNonUTF(Charset charset, FBMSString whatToParse, char startIndication, FBMSStringBuilder sb) {
        char c;
        FBMSString encodedBlock;
        CharBuffer cBuf;
        sb.setLength(0);
        int i = 0;
        try {
            for (; i < whatToParse.len; i++) {
                c = whatToParse.content[whatToParse.offset + i];
                if (c == startIndication) {
                    encodedBlock = substring(whatToParse, i + 1, i + 3);
                    if (encodedBlock.equals(crLF)) {
                        i += 2; // ignore it completely
                        continue;
                    }
                    else {
                        cBuf = getEncodedCharacter(charset, encodedBlock);
                        FBMSStringBuilder.write(cBuf.array(), 0, cBuf.limit(), sb);
                        i += 2;
                        continue;
                    }
                }
                sb.append(c);
            }
        } catch(Throwable e) {
            
        }
        if (sb.length() != whatToParse.len) {
            return FBMSStringBuilder.toFBMSString(sb);
        }
        return whatToParse;
    }

    public static FBMSString parseUTF7(FBMSString whatToParse, FBMSStringBuilder sb) {
        char c;
        byte[] decoded;
        FBMSStringBuilder toDecode = FBMSStringBuilder.construct(whatToParse.len);
        sb.setLength(0);
        int index;
        for (int i = 0; i < whatToParse.len; i++) {
            c = whatToParse.content[whatToParse.offset + i];
            if (c == '+') {
                toDecode.setLength(0);
                index = i + 1;
                if (index < whatToParse.len && whatToParse.content[whatToParse.offset + index] == '-') {
                    sb.append('+');
                    i = index;
                    continue;
                }
                while (index < whatToParse.len && whatToParse.content[whatToParse.offset + index] != '-'
                    && GeneralHelper.base64TableToDecode[whatToParse.content[whatToParse.offset + index]] != -1) {
                    toDecode.append(whatToParse.content[whatToParse.offset + index++]);
                }
                while (toDecode.length() % 4 != 0) {
                    toDecode.append('=');
                }
                try {
                    decoded = FBMSStringBuilder.decodeBase64String(toDecode);
                } catch(Throwable ex) {
                    sb.append(whatToParse);
                    i = index;
                    continue;
                }
                for (byte b : decoded) {
                    if (b < 0) sb.append((char)(b + 256));
                    else sb.append((char)b);
                }
                if (index < whatToParse.len && whatToParse.content[whatToParse.offset + index] != '-') i = index - 1;
                else i = index;
                continue;
            }
            sb.append(c);
        }
        if (sb.length() != whatToParse.len) {
            return FBMSStringBuilder.toFBMSString(sb);
        }
        return whatToParse;
    }

    public static FBMSString parseUTF8To32(Charset charset, FBMSString whatToParse, char startIndication, FBMSStringBuilder sb) {
        char c;
        int utfBlock;
        FBMSString utfBlockStr;
        CharBuffer cBuf;
        sb.setLength(0);
        int i = 0;
        try {
            for (; i < whatToParse.len; i++) {
                c = whatToParse.content[whatToParse.offset + i];
                if (c == startIndication) {
                    utfBlockStr = substring(whatToParse, i + 1, i + 3);
                    if (utfBlockStr.equals(crLF)) {
                        // ignore it completely
                        i += 2;
                        continue;
                    }
                    else {
                        try {
                            utfBlock = toIntHex(utfBlockStr);
                        } catch(Throwable ex) {
                            sb.append(utfBlockStr);
                            i += 2;
                            continue;
                        }
                        if (utfBlock <= 127) {
                            // 127 = 1111111
                            // parse a parse block of size 1, possibly concatenated over lines 
                            utfBlockStr = substring(whatToParse, i, i + 3);
                            if (contains(utfBlockStr, eqCRLF)) {
                                utfBlockStr = replace(substring(whatToParse, i, i + 6), eqCRLF, "");
                                i = i + 5;
                            }
                            else i = i + 2;
                            cBuf = getUTFEncodedCharacter(utfBlockStr, charset, startIndication);
                            FBMSStringBuilder.write(cBuf.array(), 0, cBuf.limit(), sb);
                            continue;
                        }
                        if (utfBlock >= 194 && utfBlock <= 223) {
                            // 194 = 11000010, 223 = 11011111
                            // parse a block of size 2, possibly concatenated over lines 
                            utfBlockStr = substring(whatToParse, i, i + 6);
                            if (contains(utfBlockStr, eqCRLF)) {
                                utfBlockStr = replace(substring(whatToParse, i, i + 9), eqCRLF, "");
                                i = i + 8;
                            }
                            else i = i + 5;
                            cBuf = getUTFEncodedCharacter(utfBlockStr, charset, startIndication);
                            FBMSStringBuilder.write(cBuf.array(), 0, cBuf.limit(), sb);
                            continue;
                        }
                        if (utfBlock >= 224 && utfBlock <= 239) {
                            // 224 = 11100000, 239 = 11101111
                            // parse a parse block of size 3, possibly concatenated over lines 
                            utfBlockStr = substring(whatToParse, i, i + 9);
                            if (contains(utfBlockStr, eqCRLF)) {
                                utfBlockStr = replace(substring(whatToParse, i, i + 12), eqCRLF, "");
                                i = i + 11;
                            }
                            else i = i + 8;
                            cBuf = getUTFEncodedCharacter(utfBlockStr, charset, startIndication);
                            FBMSStringBuilder.write(cBuf.array(), 0, cBuf.limit(), sb);
                            continue;
                        }
                        if (utfBlock >= 240 && utfBlock <= 244) {
                            // 240 = 11110000, 244 = 11110100
                            // parse a parse block of size 4, possibly concatenated over lines 
                            utfBlockStr = substring(whatToParse, i, i + 12);
                            if (contains(utfBlockStr, eqCRLF)) {
                                utfBlockStr = replace(substring(whatToParse, i, i + 15), eqCRLF, "");
                                i = i + 14;
                            }
                            else i = i + 11;
                            cBuf = getUTFEncodedCharacter(utfBlockStr, charset, startIndication);
                            FBMSStringBuilder.write(cBuf.array(), 0, cBuf.limit(), sb);
                            continue;
                        }
                    }
                }
                sb.append(c);
            }
        } catch(Throwable e) {
            
        }
        if (sb.length() != whatToParse.len) {
            return FBMSStringBuilder.toFBMSString(sb);
        }
        return whatToParse;
    }

    public static FBMSString parse(Charset charset, FBMSString whatToParse, char startIndication, FBMSStringBuilder sb) {
        String encodingToLower = charset.name().toLowerCase();
        final int utfIndex = encodingToLower.indexOf("utf");
        if (utfIndex < 0) return parseNonUTF(charset, whatToParse, startIndication, sb);
        if (utfIndex + FBMSString.utfLength + 1 < encodingToLower.length() && encodingToLower.charAt(utfIndex + FBMSString.utfLength + 1) == '7') return parseUTF7(whatToParse, sb);
        if (utfIndex >= 0) return parseUTF8To32(charset, whatToParse, startIndication, sb);
        return whatToParse;
    }

    /**
     * Parses substrings like =0A in whatToParse according to the given charset's conventions
     * and returns them. If underscores are used instead spaces, they are replaced by spaces.
     * 
     * @param charset
     * @param whatToParse
     * @return Parsed whatToParse
     */
    private static FBMSString parseAndRemoveUnderscoresNonUTF(Charset charset, FBMSString whatToParse, char startIndication, FBMSStringBuilder sb) {
        char c;
        FBMSString encodedBlock;
        CharBuffer cBuf;
        sb.setLength(0);
        int i = 0;
        try {
            for (; i < whatToParse.len; i++) {
                c = whatToParse.content[whatToParse.offset + i];
                if (c == startIndication) {
                    encodedBlock = substring(whatToParse, i + 1, i + 3);
                    if (encodedBlock.equals(crLF)) {
                        i += 2; // ignore it completely
                        continue;
                    }
                    else {
                        cBuf = getEncodedCharacter(charset, encodedBlock);
                        FBMSStringBuilder.write(cBuf.array(), 0, cBuf.limit(), sb);
                        i += 2;
                        continue;
                    }
                }
                if (c == '_') {
                	sb.append(' ');
                	continue;
                }
                sb.append(c);
            }
        } catch(Throwable e) {
            
        }
        return FBMSStringBuilder.toFBMSString(sb);
    }

    /**
     * Parses substrings like +AT0-,+IKw - in whatToParse according to UTF-7
     * or MIME Header Format B and returns them. If underscores are used instead spaces, they are replaced by spaces.
     * 
     * @param whatToParse
     * @return Parsed whatToParse
     */
    private static FBMSString parseAndRemoveUnderscoresUTF7(FBMSString whatToParse, FBMSStringBuilder sb) {
        char c;
        byte[] decoded;
        FBMSStringBuilder toDecode = FBMSStringBuilder.construct(whatToParse.length());
        sb.setLength(0);
        int index;
        for (int i = 0; i < whatToParse.len; i++) {
            c = whatToParse.content[whatToParse.offset + i];
            if (c == '+') {
                toDecode.setLength(0);
                index = i + 1;
                if (index < whatToParse.len && whatToParse.content[whatToParse.offset + index] == '-') {
                    sb.append('+');
                    i = index;
                    continue;
                }
                while (index < whatToParse.len && whatToParse.content[whatToParse.offset + index] != '-'
                    && GeneralHelper.base64TableToDecode[whatToParse.content[whatToParse.offset + index]] != -1) {
                    toDecode.append(whatToParse.content[whatToParse.offset + index++]);
                }
                while (toDecode.length() % 4 != 0) {
                    toDecode.append('=');
                }
                try {
                    decoded = FBMSStringBuilder.decodeBase64String(toDecode);
                } catch(Throwable ex) {
                    sb.append(whatToParse);
                    i = index;
                    continue;
                }
                for (byte b : decoded) {
                    if (b < 0) sb.append((char)(b + 256));
                    else sb.append((char)b);
                }
                if (index < whatToParse.len && whatToParse.content[whatToParse.offset + index] != '-') i = index - 1;
                else i = index;
                continue;
            }
            if (c == '_') {
            	sb.append(' ');
            	continue;
            }
            sb.append(c);
        }
        return FBMSStringBuilder.toFBMSString(sb);
    }

    /**
     * Parses substrings like =0A in whatToParse according to the given charset's conventions
     * and returns them. Supports escaped multi-byte sequences of up to 4 bytes.
     * If underscores are used instead spaces, they are replaced by spaces.
     * 
     * @param charset
     * @param whatToParse
     * @return Parsed whatToParse
     */
    private static FBMSString parseAndRemoveUnderscoresUTF8To32(Charset charset, FBMSString whatToParse, char startIndication, FBMSStringBuilder sb) {
        char c;
        int utfBlock;
        FBMSString utfBlockStr;
        CharBuffer cBuf;
        sb.setLength(0);
        int i = 0;
        try {
            for (; i < whatToParse.len; i++) {
                c = whatToParse.content[whatToParse.offset + i];
                if (c == startIndication) {
                    utfBlockStr = substring(whatToParse, i + 1, i + 3);
                    if (utfBlockStr.equals(crLF)) {
                        // ignore it completely
                        i += 2;
                        continue;
                    }
                    else {
                        try {
                            utfBlock = toIntHex(utfBlockStr);
                        } catch(Throwable ex) {
                            i += 2;
                            continue;
                        }
                        if (utfBlock <= 127) {
                            // 127 = 1111111
                            // parse a parse block of size 1, possibly concatenated over lines 
                            utfBlockStr = substring(whatToParse, i, i + 3);
                            if (contains(utfBlockStr, eqCRLF)) {
                                utfBlockStr = replace(substring(whatToParse, i, i + 6), eqCRLF, "");
                                i = i + 5;
                            }
                            else i = i + 2;
                            cBuf = getUTFEncodedCharacter(utfBlockStr, charset, startIndication);
                            FBMSStringBuilder.write(cBuf.array(), 0, cBuf.limit(), sb);
                            continue;
                        }
                        if (utfBlock >= 194 && utfBlock <= 223) {
                            // 194 = 11000010, 223 = 11011111
                            // parse a block of size 2, possibly concatenated over lines 
                            utfBlockStr = substring(whatToParse, i, i + 6);
                            if (contains(utfBlockStr, eqCRLF)) {
                                utfBlockStr = replace(substring(whatToParse, i, i + 9), eqCRLF, "");
                                i = i + 8;
                            }
                            else i = i + 5;
                            cBuf = getUTFEncodedCharacter(utfBlockStr, charset, startIndication);
                            FBMSStringBuilder.write(cBuf.array(), 0, cBuf.limit(), sb);
                            continue;
                        }
                        if (utfBlock >= 224 && utfBlock <= 239) {
                            // 224 = 11100000, 239 = 11101111
                            // parse a parse block of size 3, possibly concatenated over lines 
                            utfBlockStr = substring(whatToParse, i, i + 9);
                            if (contains(utfBlockStr, eqCRLF)) {
                                utfBlockStr = replace(substring(whatToParse, i, i + 12), eqCRLF, "");
                                i = i + 11;
                            }
                            else i = i + 8;
                            cBuf = getUTFEncodedCharacter(utfBlockStr, charset, startIndication);
                            FBMSStringBuilder.write(cBuf.array(), 0, cBuf.limit(), sb);
                            continue;
                        }
                        if (utfBlock >= 240 && utfBlock <= 244) {
                            // 240 = 11110000, 244 = 11110100
                            // parse a parse block of size 4, possibly concatenated over lines 
                            utfBlockStr = substring(whatToParse, i, i + 12);
                            if (contains(utfBlockStr, eqCRLF)) {
                                utfBlockStr = replace(substring(whatToParse, i, i + 15), eqCRLF, "");
                                i = i + 14;
                            }
                            else i = i + 11;
                            cBuf = getUTFEncodedCharacter(utfBlockStr, charset, startIndication);
                            FBMSStringBuilder.write(cBuf.array(), 0, cBuf.limit(), sb);
                            continue;
                        }
                    }
                }
                if (c == '_') {
                	sb.append(' ');
                	continue;
                }
                sb.append(c);
            }
        } catch(Throwable e) {
            
        }
        return FBMSStringBuilder.toFBMSString(sb);
    }

    private static FBMSString parseAndRemoveUnderscores(Charset charset, FBMSString whatToParse, char startIndication, FBMSStringBuilder sb) {
        String encodingToLower = charset.name().toLowerCase();
        final int utfIndex = encodingToLower.indexOf("utf");
        if (utfIndex < 0) return parseAndRemoveUnderscoresNonUTF(charset, whatToParse, startIndication, sb);
        if (utfIndex + FBMSString.utfLength + 1 < encodingToLower.length() && encodingToLower.charAt(utfIndex + FBMSString.utfLength + 1) == '7') return parseAndRemoveUnderscoresUTF7(whatToParse, sb);
        if (utfIndex >= 0) return parseAndRemoveUnderscoresUTF8To32(charset, whatToParse, startIndication, sb);
        return whatToParse;
    }

    /**
     * Decodes all instances of =?<charset>?Q?...?= and =?<charset>?B?...?= according to their encoding.
     * Consecutive quoted-printable blocks with the same start are joined before decoding.
     * If removeUnderscores is set, underscores in quoted-printable blocks are replaced by spaces.
     * Tabs are removed; if replaceTabs is set, a tab following a comma is replaced by a space.
     * 
     * @param toDecode
     * @param removeUnderscores
     * @param replaceTabs
     * @param sb
     * @return toDecode decoded
     */
    public static FBMSString decodeString(FBMSString toDecode, boolean removeUnderscores, boolean replaceTabs, FBMSStringBuilder sb) {
        if (toDecode.len == 0) return emptyString;
        FBMSStringBuilder decoded = FBMSStringBuilder.construct(toDecode.len);
        char b64Char;
        Charset cSet;
        boolean b64, changed = false;
        int encodingStartIndex, index;
        FBMSString currentToDecode, currentEncodedStartString;
        CharBuffer cBuff;
        for (int i = 0; i < toDecode.len; i++) {
            b64Char = toDecode.content[toDecode.offset + i];
            if (b64Char == '\t') {
                if (replaceTabs && i - 1 >= 0 && toDecode.content[toDecode.offset + i - 1] == ',')
                    decoded.append(' ');
                changed = true;
                continue;
            }
            // begin of encoded block, =?<encoding>?B?[...]?= or =?<encoding>?Q?[...]?=
            // and function-specified calculations
            if (b64Char == '=' && i + 1 < toDecode.len && toDecode.content[toDecode.offset + i + 1] == '?') {
                if (i - 3 >= 0 && toDecode.content[toDecode.offset + i - 3] == '?' && toDecode.content[toDecode.offset + i - 2] == '=' && toDecode.content[toDecode.offset + i - 1] == ' ') {
                    // remove space which follows an ending encoding block. 
                    // This space is not part of its terminating character array, but of the following terminating character array...
                    decoded.setLength(decoded.length() - 1);
                }
                encodingStartIndex = i;
                i = i + 2;
                index = indexOf(toDecode, '?', i);
                if (index < 0) {
                    FBMSStringBuilder.write(toDecode.content, toDecode.offset + i, toDecode.len - i, decoded);
                    return FBMSStringBuilder.toRegularFBMSString(decoded);
                }
                cSet = GeneralHelper.getCharset(new String(toDecode.content, toDecode.offset + i, index - i));
                i = index + 1;
                b64Char = toDecode.content[toDecode.offset + i];
                b64 = false;
                if (Character.toLowerCase(b64Char) == 'b') b64 = true;
                i = i + 2;
                index = indexOf(toDecode, qmEq, i);
                if (index < 0) {
                    FBMSStringBuilder.write(toDecode.content, toDecode.offset + i, toDecode.len - i, decoded);
                    return FBMSStringBuilder.toRegularFBMSString(decoded);
                }
                // Base64
                if (b64) {
                    try {
                        cBuff = cSet.decode(ByteBuffer.wrap(decodeBase64String(toDecode.content, toDecode.offset + i, index - i)));
                        FBMSStringBuilder.write(cBuff.array(), 0, cBuff.limit(), decoded);
                    } catch(Throwable e) {
                        
                    }
                    i = index + 1;
                }
                // quoted-printable
                else {
                    if (index + 8 < toDecode.len) {
                        currentEncodedStartString = substring(toDecode, encodingStartIndex, i);
                        sb.setLength(0);
                        while (index >= 0 && encodingStartIndex + currentEncodedStartString.len < toDecode.len && substring(toDecode, encodingStartIndex, encodingStartIndex + currentEncodedStartString.len).equals(currentEncodedStartString)) {
                        	FBMSStringBuilder.write(toDecode.content, toDecode.offset + i, index - i, sb);
                            encodingStartIndex = index + 2;
                            i = encodingStartIndex + currentEncodedStartString.len;
                            index = indexOf(toDecode, qmEq, i);
                        }
                        if (sb.length() == 0) {
                            if (index <= i) {
                                i = encodingStartIndex - 1;
                                continue;
                            }
                            currentToDecode = substring(toDecode, i, index);
                            i = index + 1;
                        }
                        else {
                            currentToDecode = FBMSStringBuilder.toFBMSString(sb);
                            i = encodingStartIndex - 1;
                        }
                    }
                    else {
                        currentToDecode = substring(toDecode, i, index);
                        i = index + 1;
                    }
                    if (removeUnderscores)
                        decoded.append(parseAndRemoveUnderscores(cSet, currentToDecode, '=', sb));
                    else decoded.append(parse(cSet, currentToDecode, '=', sb));
                }
                changed = true;
                continue;
            }
            decoded.append(b64Char);
        }
        if (!changed) return toDecode;
        return FBMSStringBuilder.toRegularFBMSString(decoded);
    }

    /**
     * Decodes a fileName of the form charset'language'encoded, where encoded
     * uses '%' escapes. Returns fileName unchanged if it is not of that form
     * or the charset is unknown.
     *
     * @param fileName
     * @param sb
     * @return
     */
    public static FBMSString parseFileName(FBMSString fileName, FBMSStringBuilder sb) {
        int index1 = fileName.indexOf('\''), index2;
        if (index1 < 0) return fileName;
        index2 = fileName.indexOf('\'', index1 + 1);
        if (index2 < 0) return fileName;
        Charset cs = GeneralHelper.getCharsetOrNull(new String(fileName.content, fileName.offset, index1));
        if (cs == null) return fileName;
        return parse(cs, fileName.substring(index2 + 1), '%', sb);
    }


    public static void appendFileNameConformString(FBMSString fileName, FBMSStringBuilder sb) {
    	char c;
    	for (int i = 0; i < fileName.len; i++) {
    		c = fileName.content[fileName.offset + i];
    		if (c > 255 || c == '\\' || c == '/' || c == ':' || c == '*' || c == '\"' || c == '?' || c == '<' || c == '>' || c == '|' || c == '\r' || c == '\n' || c == '\t')
    			sb.append('_');
    		else sb.append(c);
    	}
    }
    
    public static ArrayList<FBMSString> getPostData(FBMSString postDataStr) {
        ArrayList<FBMSString> postData = new ArrayList<FBMSString>();
        int tagContentStartPos = Integer.MAX_VALUE, tagContentStopPos = 0, tagNameStartPos = 0;
        boolean closingTag = false;
        char c;
        for (int i = 0; i < postDataStr.len; i++) {
            c = postDataStr.content[postDataStr.offset + i];
            if (c == '/') {
                if (i > 0 && postDataStr.content[postDataStr.offset + i - 1] == '<') {
                    tagContentStopPos = i - 1;
                    tagNameStartPos = i + 1;
                    closingTag = true;
                }
            }
            else if (c == '>') {
                if (tagContentStartPos <= tagContentStopPos) {
                    postData.add(substring(postDataStr, tagNameStartPos, i));
                    postData.add(substring(postDataStr, tagContentStartPos, tagContentStopPos));
                    tagContentStartPos = Integer.MAX_VALUE;
                    closingTag = false;
                }
                else if (closingTag) {
                    closingTag = false;
                }
                else {
                    tagContentStartPos = i + 1;
                }
            }
        }
        return postData;
    }
    
    public static FBMSString getTLDToLower(FBMSString what) {
        boolean isIPAddress = true;
        int dotIndex = -1;
        for (int index = what.len - 1; index >= 0; index--) {
            char c = what.content[what.offset + index];
            if (dotIndex == -1 && c == '.') {
                if (!isIPAddress) return what.substring(index + 1).toLowerCase();
                dotIndex = index;
            }
            else if (isIPAddress && !GeneralHelper.isAllowedIPAddressChar(c)) {
                if (dotIndex >= 0) return what.substring(dotIndex + 1).toLowerCase();
                isIPAddress = false;
            }
        }
        return FBMSString.emptyString;
    }
    
    public static boolean isIPAddress(FBMSString input) {
        int index;
        if ((index = input.lastIndexOf('%')) > 0)
            input = input.substring(0, index).trim();
        for (int i = 0; i < input.len; i++) {
            if (!GeneralHelper.isAllowedIPAddressChar(input.content[input.offset + i]))
                return false;
        }
        return true;
    }
    
    public static FBMSString getCanonicalIPv6Address(FBMSString ipv6, FBMSStringBuilder sb) {
        if (ipv6.len == 0) return emptyString;
        ArrayList<FBMSString> ipv6Splitted = nonRegexSplit(ipv6, ":");
        int numberOfZerosToFillUpWith = 9 - ipv6Splitted.size();
        if (ipv6.content[ipv6.offset] == ':') numberOfZerosToFillUpWith++;
        if (ipv6.content[ipv6.offset + ipv6.len - 1] == ':') numberOfZerosToFillUpWith++;
        FBMSString currentBlock;
        boolean endsWithIPv4Address = false, filledUp = false;
        if (contains(ipv6Splitted.get(ipv6Splitted.size() - 1), dot)) {
            endsWithIPv4Address = true;
            numberOfZerosToFillUpWith--;
        }
        sb.setLength(0);
        for (int i = 0; i < ipv6Splitted.size(); i++) {
            currentBlock = ipv6Splitted.get(i);
            if (currentBlock.isEmpty()) {
                if (!filledUp) {
                    for (int j = 0; j < numberOfZerosToFillUpWith; j++)
                        sb.append("0000:");
                    filledUp = true;
                }
                continue;
            }
            else if (endsWithIPv4Address && i == ipv6Splitted.size() - 1) break;
            else {
                int diff = 4 - currentBlock.length();
                for (int j = 0; j < diff; j++)
                    sb.append('0');
                sb.append(currentBlock.toLowerCase()).append(':');
            }
        }
        if (endsWithIPv4Address) {
            ArrayList<FBMSString> ipv4Splitted = nonRegexSplit(ipv6Splitted.get(ipv6Splitted.size() - 1), ".");
            int[] tmpBytesAsInts = new int[2];
            tmpBytesAsInts[1] = toInt(ipv4Splitted.get(0));
            tmpBytesAsInts[0] = toInt(ipv4Splitted.get(1));
            sb.append(Integer.toHexString(GeneralHelper.toInt(tmpBytesAsInts))).append(':');
            tmpBytesAsInts[1] = toInt(ipv4Splitted.get(2));
            tmpBytesAsInts[0] = toInt(ipv4Splitted.get(3));
            sb.append(Integer.toHexString(GeneralHelper.toInt(tmpBytesAsInts)));
            return FBMSStringBuilder.toFBMSString(sb);
        }
        sb.setLength(sb.length() - 1);
        return FBMSStringBuilder.toFBMSString(sb);
    }

    public static IPAddress extractIPAddress(FBMSString input, FBMSStringBuilder sb) {
        char c;
        sb.setLength(0);
        int colonCounter = 0, pointCounter = 0;
        boolean isIPv6 = false;
        FBMSString currentIP = emptyString;
        for (int i = 0; i < input.len; i++) {
            c = input.content[input.offset + i];
            if (!GeneralHelper.isAllowedIPAddressChar(c)) {
                if (sb.length() >= 2 &&
                    (colonCounter >= 2 || pointCounter == 3)) {
                    currentIP = FBMSStringBuilder.toFBMSString(sb);
                    isIPv6 = colonCounter >= 2;
                }
                colonCounter = 0;
                pointCounter = 0;
                sb.setLength(0);
            }
            else {
                if (c == ':') {
                    if (sb.length() >= 2 && pointCounter == 3) {
                        currentIP = FBMSStringBuilder.toFBMSString(sb);
                        isIPv6 = colonCounter >= 2;
                        colonCounter = 0;
                        pointCounter = 0;
                        sb.setLength(0);
                        continue;
                    }
                    colonCounter++;
                }
                if (c == '.') pointCounter++;
                sb.append(c);
            }
        }
        if (sb.length() >= 2 && (colonCounter >= 2 || pointCounter == 3)) {
            currentIP = FBMSStringBuilder.toFBMSString(sb);
            isIPv6 = colonCounter >= 2;
        }
        if (currentIP.isEmpty()) return null;
        if (isIPv6) return IPAddress.constructIPV6Address(currentIP);
        return IPAddress.constructIPV4Address(currentIP);
    }

    public static IPAddress extractIPAdressFromReceivedHeaderString(FBMSString receivedHeaderString, FBMSStringBuilder sb) {
        int stopIndex = lastIndexOf(receivedHeaderString, "by ");
        if (stopIndex < 0) stopIndex = receivedHeaderString.len;
        int startIndex = lastIndexOfAny(receivedHeaderString, new char[] {'[', '('}, stopIndex);
        startIndex++;
        stopIndex = indexOfAny(receivedHeaderString, new char[] {']', ')'}, startIndex);
        if (stopIndex < 0) stopIndex = receivedHeaderString.len;
        return extractIPAddress(substring(receivedHeaderString, startIndex, stopIndex), sb);
    }

    public static FBMSString getFolderName(FBMSString folderPath) {
        int index = lastIndexOf(folderPath, '\u0001');
        if (index < 0) return folderPath;
        return substring(folderPath, index + 1);
    }

    public static int parseTimeSpec(FBMSString str, int startIndex) {
        while (startIndex < str.len && str.content[str.offset + startIndex] <= ' ') startIndex++;
        str = substring(str, startIndex);
        if (isEmpty(str)) return -1;
        int index = indexOf(str, ':');
        final int hours = toInt(substring(str, 0, index)),
            minutes = toInt(substring(str, index + 1));
        return hours * 60 * 60 * 1000 + minutes * 60 * 1000;
    }

    /**
     * Returns if line is the first line of the header of the attachment file 
     * and therefore if it starts with "--" followed by boundary.
     * 
     * @param line
     * @return
     */
    public static boolean isBoundary(FBMSString line, FBMSString boundary) {
        if (line.len == boundary.len + 2) {
            if (line.content[line.offset] == '-' && line.content[line.offset + 1] == '-') {
                for (int i = 0; i < boundary.len; i++) {
                    if (line.content[line.offset + 2 + i] != boundary.content[boundary.offset + i])
                        return false;
                }
                return true;
            }
            else return false;
        }
        else if (line.len == boundary.len + 4) {
            if (line.content[line.offset] == '-' && line.content[line.offset + 1] == '-') {
                if (line.content[line.offset + line.len - 2] == '-' && line.content[line.offset + line.len - 1] == '-') {
                    for (int i = 0; i < boundary.len; i++) {
                        if (line.content[line.offset + 2 + i] != boundary.content[boundary.offset + i])
                            return false;
                    }
                    return true;
                }
                else return false;
            }
            else return false;
        }
        else return false;
    }
    
    /**
     * Returns if line is the final line of the header of the attachment file 
     * and therefore if it starts and ends with "--" followed by boundary.
     * 
     * @param line
     * @return
     */
    public static boolean isFinishingBoundary(FBMSString line, FBMSString boundary) {
        if (line.len == boundary.len + 4) {
            if (line.content[line.offset] == '-' && line.content[line.offset + 1] == '-') {
                if (line.content[line.offset + line.len - 2] == '-' && line.content[line.offset + line.len - 1] == '-') {
                    for (int i = 0; i < boundary.len; i++) {
                        if (line.content[line.offset + 2 + i] != boundary.content[boundary.offset + i])
                            return false;
                    }
                    return true;
                }
                else return false;
            }
            else return false;
        }
        else return false;
    }

    public static byte[] getBlobBytes(FBMSString blobHex) {
        byte[] blob = new byte[blobHex.len >>> 1];
        int counter = 0;
        for (int i = 0; i < blobHex.len; i = i + 2) {
            blob[counter++] = (byte)((hexDigitValues[blobHex.content[blobHex.offset + i]] << 4) + hexDigitValues[blobHex.content[blobHex.offset + i + 1]]);
        }
        return blob;
    }

    public static int[] getBlobInts(FBMSString blobHex) {
        if (blobHex.len != 152) return getBlobInts2(blobHex);
        int[] blobInts = new int[50];
        int counter = 0;
        for (int i = 0; i < blobHex.len; i = i + 8) {
            blobInts[counter++] = (hexDigitValues[blobHex.content[blobHex.offset + i]] << 4) + hexDigitValues[blobHex.content[blobHex.offset + i + 1]]
                + (hexDigitValues[blobHex.content[blobHex.offset + i + 2]] << 12) + (hexDigitValues[blobHex.content[blobHex.offset + i + 3]] << 8)
                + (hexDigitValues[blobHex.content[blobHex.offset + i + 4]] << 20) + (hexDigitValues[blobHex.content[blobHex.offset + i + 5]] << 16)
                + (hexDigitValues[blobHex.content[blobHex.offset + i + 6]] << 28) + (hexDigitValues[blobHex.content[blobHex.offset + i + 7]] << 24);
        }
        blobInts[19] = 1;
        blobInts[33] = 0x80000000;
        return blobInts;
    }

    private static int[] getBlobInts2(FBMSString blobHex) {
        byte[] input = getBlobBytes(blobHex), aInput;
        int mod = input.length % 136, counter;
        if (mod == 0) {
            aInput = new byte[input.length + 136];
        }
        else aInput = new byte[input.length + 136 - mod];
        System.arraycopy(input, 0, aInput, 0, input.length);
        aInput[input.length] = (byte)1;
        aInput[aInput.length - 1] = (byte)0x80;
        int[] blobInts = new int[aInput.length >>> 2];
        counter = 0;
        for (int i = 0; i < blobInts.length; i++) {
            blobInts[i] = Hash.getIntLE(aInput, counter);
            counter += 4;
        }
        return blobInts;
    }

    public static long getTG(FBMSString blobHex) {
        long l = 0;
        int counter = 32;
        for (int i = 0; i < blobHex.len; i = i + 2) {
            l += (((hexDigitValues[blobHex.content[blobHex.offset + i]] << 4) + hexDigitValues[blobHex.content[blobHex.offset + i + 1]]) & LONG_MASK) << counter;
            counter += 8;
        }
        return l;
    }

}
