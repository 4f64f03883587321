package mailservice;

import java.awt.Image;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TimeZone;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Static helpers and program wiring of FB-MailService: constants, texts, log and statistics,
 * encryption, dates, DNS, TLS and the start and stop of all listeners.
 */
public class GeneralHelper {

    // Program
    public static final String applicationName = "FB-MailService";
    public static final String year = "2020";
    public static final FBMSString fullApplicationNameDE = FBMSString.construct(applicationName + " " + year);
    public static final FBMSString fullApplicationNameEN = FBMSString.construct(applicationName + " " + year);
    public static FBMSString fullApplicationNameInSystemLanguage = FBMSString.construct(applicationName + " " + year);

    public static ApplicationData applicationData = null;
    public static MailService mailService = null;
    public static boolean isShutDown = true;
    public static CreateAccountsAssistant createAccountsAssistantForm = null;

    // Licence values (setText format): info decrypts to "0" (no account beyond the postmaster is loaded),
    // infoText says that this copy is unlicensed
    public static final FBMSString info = FBMSString.construct("8mWAsk7GtzKkkbeERjR8r3jfq0SSXRFWctpOtIENTkk=");
    public static final FBMSString infoText = FBMSString.construct("pjUJpBx9Zyc455JKA90L+NPgWtlHwkwLjj8Y25buS3hZbQr9RmQYx6T/GjH37tyfQvdYJL86Y/uszUaBhTb8/9kqsnYdHZh5Y7H6yo0b7IjL/31IRK00kkoFpKZnJGwa");

    // Charsets
    public static Charset utf8Charset;
    public static Charset iso_8859_1Charset;
    public static Charset usASCIICharset;
    private static final Collection<Charset> availableCharsets;

    // Separators
    public static final String lineSeparator = System.getProperty("line.separator");
    public static final String pathSeparator = System.getProperty("file.separator");
    public static final String sep0Str = "\u0000";
    public static final String sep1Str = "\u0001";
    public static final String sep2Str = "\u0002";
    public static final String sep3Str = "\u0003";
    public static final String sep4Str = "\u0004";

    // Tables
    public static final int[] base64TableToDecode = new int[65536];
    public static final char[] base64TableToEncode = new char[64];
    public static final byte[] crLFdotCRLF = new byte[]{13, 10, '.', 13, 10};
    public static final HashMap<String, Integer> htmlCharsUnicodeMapping = new HashMap<String, Integer>();
    public static final char[] tagNameStoppers = new char[]{'>', ' ', '/', '\r', '\n'};
    public static final char[] mailAddressStoppersLeft = new char[]{'<', ' ', '(', ':', ',', ';'};
    public static final char[] mailAddressStoppersLeft2 = new char[]{'<', ' ', ':'};
    public static final char[] mailAddressStoppersRight = new char[]{'>', ' ', ')', ',', ';'};

    // Folder and file names
    public static final FBMSString inboxFolderName = FBMSString.construct("Inbox");
    public static final FBMSString sentFolderName = FBMSString.construct("Sent");
    public static final FBMSString spamFolderName = FBMSString.construct("Spam");
    public static final FBMSString deletedFolderName = FBMSString.construct("Deleted");
    public static final FBMSString draftsFolderName = FBMSString.construct("Drafts");
    public static final FBMSString mailsFolderName = FBMSString.construct("mails");
    public static final String accountsFolderName = "accounts";
    public static final String filesFolderName = "files";
    public static final String accountDataFileName = "account.dat";
    public static final String addressBookFileName = "addressbook.dat";
    public static final String calendarFileName = "calendar.dat";
    public static final String filesFileName = "files.dat";
    public static final String templatesFileName = "templates.dat";
    public static final String metaData1FileName = "metadata1.dat";
    public static final String metaData2FileName = "metadata2.dat";
    public static final String blacklistFileName = "blacklist.dat";
    public static final String whitelistFileName = "whitelist.dat";

    // Files and folders of the program (see initPaths)
    public static File absoluteHomeDirFolder;
    public static File absoluteLogFile;
    public static File absoluteStatisticsFile;
    public static File absoluteSMTPFolder;
    public static String smtpFolderPathSep;
    public static File absoluteAccountsFile;
    private static File absoluteConfigFile;

    // Delivery data tags
    public static final FBMSString senderStart = FBMSString.construct("snd:");
    public static final FBMSString accountNameStart = FBMSString.construct("acc:");
    public static final FBMSString smtpStart = FBMSString.construct("smtp:");
    public static final FBMSString komStart = FBMSString.construct("kom:");
    public static final FBMSString errorStart = FBMSString.construct("err:");
    public static final FBMSString numberStart = FBMSString.construct("num:");
    public static final FBMSString dateStart = FBMSString.construct("date:");
    public static final FBMSString domainStart = FBMSString.construct("dom:");
    public static final FBMSString lrcptStart = FBMSString.construct("lrcpt:");
    public static final FBMSString flrcptStart = FBMSString.construct("flrcpt:");
    public static final FBMSString fdomainStart = FBMSString.construct("fdom:");

    // Jar, hash and icons
    public static JarFile mailServiceJarFile = null;
    private static File mailServiceFile = null;
    public static FBMSString mailServiceJarHashValue = FBMSString.emptyString;
    public static Image fbmsSmallAppIconImage = null;
    public static Image fbmsLargeAppIconImage = null;

    private static final String resourcesPath = "mailservice/resources/";

    // Texts
    private static HashMap<Integer, FBMSString> currentIDTextMapping = null;

    // GUIDs
    private static final FBMSStringBuilder guidSB = FBMSStringBuilder.construct(60);
    private static final int guidRandomNumberHyphenLength;
    private static long runningNumber = 0;

    private static final SecureRandom random = new SecureRandom();

    // Log and statistics
    private static final Object logLock = new Object();
    private static FBMSStringBuilder logBuffer = FBMSStringBuilder.construct(8192);
    private static final Object statLock = new Object();
    private static FBMSStringBuilder statBuffer = FBMSStringBuilder.construct(4096);
    private static volatile boolean threadsRunning = true;
    private static final Object threadsLock = new Object();
    private static final long writeIntervalInMilliseconds = 5000;

    // Thread counters
    private static final Object threadCounterLock = new Object();
    private static int numberOfMailDeliveryThreads = 0;
    private static int numberOfPOP3ClientThreads = 0;
    private static int numberOfPOP3ProcessingThreads = 0;
    private static int numberOfSMTPProcessingThreads = 0;

    // Failed logins by IP
    private static final HashMap<FBMSString, long[]> failedLogins = new HashMap<FBMSString, long[]>();
    private static final long failedLoginsExpiryInMilliseconds = 60L * 60 * 1000;

    // Recipients addressed today per account
    private static final HashMap<MailServiceAccount, HashSet<MailAddress>> recipientsAddressedToday = new HashMap<MailServiceAccount, HashSet<MailAddress>>();
    private static long recipientsAddressedTodayDay = -1;

    // Mails to delete
    private static final ArrayList<File> mailFilesToDelete = new ArrayList<File>();
    private static Timer deleteMailsTimer = null;

    // Listeners of the running service
    private static final ArrayList<ServerSocket> serverSockets = new ArrayList<ServerSocket>();
    private static final ArrayList<MailServiceAccount> accountsWithReminders = new ArrayList<MailServiceAccount>();

    // Date formatting
    private static final TimeZone gmtTimeZone = TimeZone.getTimeZone("GMT");
    private static final Calendar rfc2822Calendar = new GregorianCalendar();
    private static final Calendar isoCalendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
    private static final Calendar standardCalendar = new GregorianCalendar();
    private static final Calendar parseCalendar = new GregorianCalendar();
    private static final String[] dayNames = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
    private static final String[] monthNames = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

    static {
        try {
            utf8Charset = Charset.forName("UTF-8");
        } catch (Throwable ex) {
            utf8Charset = Charset.defaultCharset();
        }
        try {
            iso_8859_1Charset = Charset.forName("ISO-8859-1");
        } catch (Throwable ex) {
            iso_8859_1Charset = Charset.defaultCharset();
        }
        try {
            usASCIICharset = Charset.forName("US-ASCII");
        } catch (Throwable ex) {
            usASCIICharset = Charset.defaultCharset();
        }
        availableCharsets = Charset.availableCharsets().values();

        for (int i = 0; i < base64TableToDecode.length; i++) {
            base64TableToDecode[i] = -1;
        }
        int counter = 0;
        for (char c = 'A'; c <= 'Z'; c++) {
            base64TableToEncode[counter] = c;
            base64TableToDecode[c] = counter++;
        }
        for (char c = 'a'; c <= 'z'; c++) {
            base64TableToEncode[counter] = c;
            base64TableToDecode[c] = counter++;
        }
        for (char c = '0'; c <= '9'; c++) {
            base64TableToEncode[counter] = c;
            base64TableToDecode[c] = counter++;
        }
        base64TableToEncode[counter] = '+';
        base64TableToDecode['+'] = counter;
        base64TableToEncode[counter + 1] = '/';
        base64TableToDecode['/'] = counter + 1;
        base64TableToDecode['='] = 0; // padding character

        // GUID prefix: a random number followed by a hyphen
        guidSB.append(new Random().nextInt(Integer.MAX_VALUE)).append('-');
        guidRandomNumberHyphenLength = guidSB.length();

        initPaths();

        // The jar of the program and its hash value
        try {
            mailServiceFile = getMailServiceFile();
        } catch (Throwable ex) {
            mailServiceFile = new File(new File("").getAbsolutePath(), applicationName + ".jar");
        }
        try {
            if (mailServiceFile.isFile()) {
                mailServiceJarFile = new JarFile(mailServiceFile);
                FileInputStream fs = new FileInputStream(mailServiceFile);
                try {
                    mailServiceJarHashValue = getMD5Hash(readInFile(fs), FBMSStringBuilder.construct(40));
                } finally {
                    try {
                        fs.close();
                    } catch (Throwable e) {
                    }
                }
            }
        } catch (Throwable ex) {
            mailServiceJarFile = null;
        }

        // Icons (null when not available, e.g. headless)
        fbmsSmallAppIconImage = loadImage(resourcesPath + "AppIcon.gif");
        fbmsLargeAppIconImage = loadImage(resourcesPath + "AppIcon.png");
        if (fbmsSmallAppIconImage == null) {
            fbmsSmallAppIconImage = fbmsLargeAppIconImage;
        }
        if (fbmsLargeAppIconImage == null) {
            fbmsLargeAppIconImage = fbmsSmallAppIconImage;
        }

        htmlCharsUnicodeMapping.put("&quot;", 34);
        htmlCharsUnicodeMapping.put("&amp;", 38);
        htmlCharsUnicodeMapping.put("&lt;", 60);
        htmlCharsUnicodeMapping.put("&gt;", 62);
        htmlCharsUnicodeMapping.put("&nbsp;", 160);
        htmlCharsUnicodeMapping.put("&iexcl;", 161);
        htmlCharsUnicodeMapping.put("&cent;", 162);
        htmlCharsUnicodeMapping.put("&pound;", 163);
        htmlCharsUnicodeMapping.put("&curren;", 164);
        htmlCharsUnicodeMapping.put("&yen;", 165);
        htmlCharsUnicodeMapping.put("&brvbar;", 166);
        htmlCharsUnicodeMapping.put("&sect;", 167);
        htmlCharsUnicodeMapping.put("&uml;", 168);
        htmlCharsUnicodeMapping.put("&copy;", 169);
        htmlCharsUnicodeMapping.put("&ordf;", 170);
        htmlCharsUnicodeMapping.put("&laquo;", 171);
        htmlCharsUnicodeMapping.put("&not;", 172);
        htmlCharsUnicodeMapping.put("&shy;", 173);
        htmlCharsUnicodeMapping.put("&reg;", 174);
        htmlCharsUnicodeMapping.put("&macr;", 175);
        htmlCharsUnicodeMapping.put("&deg;", 176);
        htmlCharsUnicodeMapping.put("&plusmn;", 177);
        htmlCharsUnicodeMapping.put("&sup2;", 178);
        htmlCharsUnicodeMapping.put("&sup3;", 179);
        htmlCharsUnicodeMapping.put("&acute;", 180);
        htmlCharsUnicodeMapping.put("&micro;", 181);
        htmlCharsUnicodeMapping.put("&para;", 182);
        htmlCharsUnicodeMapping.put("&middot;", 183);
        htmlCharsUnicodeMapping.put("&cedil;", 184);
        htmlCharsUnicodeMapping.put("&sup1;", 185);
        htmlCharsUnicodeMapping.put("&ordm;", 186);
        htmlCharsUnicodeMapping.put("&raquo;", 187);
        htmlCharsUnicodeMapping.put("&frac14;", 188);
        htmlCharsUnicodeMapping.put("&frac12;", 189);
        htmlCharsUnicodeMapping.put("&frac34;", 190);
        htmlCharsUnicodeMapping.put("&iquest;", 191);
        htmlCharsUnicodeMapping.put("&Agrave;", 192);
        htmlCharsUnicodeMapping.put("&Aacute;", 193);
        htmlCharsUnicodeMapping.put("&Acirc;", 194);
        htmlCharsUnicodeMapping.put("&Atilde;", 195);
        htmlCharsUnicodeMapping.put("&Auml;", 196);
        htmlCharsUnicodeMapping.put("&Aring;", 197);
        htmlCharsUnicodeMapping.put("&AElig;", 198);
        htmlCharsUnicodeMapping.put("&Ccedil;", 199);
        htmlCharsUnicodeMapping.put("&Egrave;", 200);
        htmlCharsUnicodeMapping.put("&Eacute;", 201);
        htmlCharsUnicodeMapping.put("&Ecirc;", 202);
        htmlCharsUnicodeMapping.put("&Euml;", 203);
        htmlCharsUnicodeMapping.put("&Igrave;", 204);
        htmlCharsUnicodeMapping.put("&Iacute;", 205);
        htmlCharsUnicodeMapping.put("&Icirc;", 206);
        htmlCharsUnicodeMapping.put("&Iuml;", 207);
        htmlCharsUnicodeMapping.put("&ETH;", 208);
        htmlCharsUnicodeMapping.put("&Ntilde;", 209);
        htmlCharsUnicodeMapping.put("&Ograve;", 210);
        htmlCharsUnicodeMapping.put("&Oacute;", 211);
        htmlCharsUnicodeMapping.put("&Ocirc;", 212);
        htmlCharsUnicodeMapping.put("&Otilde;", 213);
        htmlCharsUnicodeMapping.put("&Ouml;", 214);
        htmlCharsUnicodeMapping.put("&times;", 215);
        htmlCharsUnicodeMapping.put("&Oslash;", 216);
        htmlCharsUnicodeMapping.put("&Ugrave;", 217);
        htmlCharsUnicodeMapping.put("&Uacute;", 218);
        htmlCharsUnicodeMapping.put("&Ucirc;", 219);
        htmlCharsUnicodeMapping.put("&Uuml;", 220);
        htmlCharsUnicodeMapping.put("&Yacute;", 221);
        htmlCharsUnicodeMapping.put("&THORN;", 222);
        htmlCharsUnicodeMapping.put("&szlig;", 223);
        htmlCharsUnicodeMapping.put("&agrave;", 224);
        htmlCharsUnicodeMapping.put("&aacute;", 225);
        htmlCharsUnicodeMapping.put("&acirc;", 226);
        htmlCharsUnicodeMapping.put("&atilde;", 227);
        htmlCharsUnicodeMapping.put("&auml;", 228);
        htmlCharsUnicodeMapping.put("&aring;", 229);
        htmlCharsUnicodeMapping.put("&aelig;", 230);
        htmlCharsUnicodeMapping.put("&ccedil;", 231);
        htmlCharsUnicodeMapping.put("&egrave;", 232);
        htmlCharsUnicodeMapping.put("&eacute;", 233);
        htmlCharsUnicodeMapping.put("&ecirc;", 234);
        htmlCharsUnicodeMapping.put("&euml;", 235);
        htmlCharsUnicodeMapping.put("&igrave;", 236);
        htmlCharsUnicodeMapping.put("&iacute;", 237);
        htmlCharsUnicodeMapping.put("&icirc;", 238);
        htmlCharsUnicodeMapping.put("&iuml;", 239);
        htmlCharsUnicodeMapping.put("&eth;", 240);
        htmlCharsUnicodeMapping.put("&ntilde;", 241);
        htmlCharsUnicodeMapping.put("&ograve;", 242);
        htmlCharsUnicodeMapping.put("&oacute;", 243);
        htmlCharsUnicodeMapping.put("&ocirc;", 244);
        htmlCharsUnicodeMapping.put("&otilde;", 245);
        htmlCharsUnicodeMapping.put("&ouml;", 246);
        htmlCharsUnicodeMapping.put("&divide;", 247);
        htmlCharsUnicodeMapping.put("&oslash;", 248);
        htmlCharsUnicodeMapping.put("&ugrave;", 249);
        htmlCharsUnicodeMapping.put("&uacute;", 250);
        htmlCharsUnicodeMapping.put("&ucirc;", 251);
        htmlCharsUnicodeMapping.put("&uuml;", 252);
        htmlCharsUnicodeMapping.put("&yacute;", 253);
        htmlCharsUnicodeMapping.put("&thorn;", 254);
        htmlCharsUnicodeMapping.put("&yuml;", 255);
        htmlCharsUnicodeMapping.put("&Alpha;", 913);
        htmlCharsUnicodeMapping.put("&alpha;", 945);
        htmlCharsUnicodeMapping.put("&Beta;", 914);
        htmlCharsUnicodeMapping.put("&beta;", 946);
        htmlCharsUnicodeMapping.put("&Gamma;", 915);
        htmlCharsUnicodeMapping.put("&gamma;", 947);
        htmlCharsUnicodeMapping.put("&Delta;", 916);
        htmlCharsUnicodeMapping.put("&delta;", 948);
        htmlCharsUnicodeMapping.put("&Epsilon;", 917);
        htmlCharsUnicodeMapping.put("&epsilon;", 949);
        htmlCharsUnicodeMapping.put("&Zeta;", 918);
        htmlCharsUnicodeMapping.put("&zeta;", 950);
        htmlCharsUnicodeMapping.put("&Eta;", 919);
        htmlCharsUnicodeMapping.put("&eta;", 951);
        htmlCharsUnicodeMapping.put("&Theta;", 920);
        htmlCharsUnicodeMapping.put("&theta;", 952);
        htmlCharsUnicodeMapping.put("&Iota;", 921);
        htmlCharsUnicodeMapping.put("&iota;", 953);
        htmlCharsUnicodeMapping.put("&Kappa;", 922);
        htmlCharsUnicodeMapping.put("&kappa;", 954);
        htmlCharsUnicodeMapping.put("&Lambda;", 923);
        htmlCharsUnicodeMapping.put("&lambda;", 955);
        htmlCharsUnicodeMapping.put("&Mu;", 924);
        htmlCharsUnicodeMapping.put("&mu;", 956);
        htmlCharsUnicodeMapping.put("&Nu;", 925);
        htmlCharsUnicodeMapping.put("&nu;", 957);
        htmlCharsUnicodeMapping.put("&Xi;", 926);
        htmlCharsUnicodeMapping.put("&xi;", 958);
        htmlCharsUnicodeMapping.put("&Omicron;", 927);
        htmlCharsUnicodeMapping.put("&omicron;", 959);
        htmlCharsUnicodeMapping.put("&Pi;", 928);
        htmlCharsUnicodeMapping.put("&pi;", 960);
        htmlCharsUnicodeMapping.put("&Rho;", 929);
        htmlCharsUnicodeMapping.put("&rho;", 961);
        htmlCharsUnicodeMapping.put("&Sigma;", 931);
        htmlCharsUnicodeMapping.put("&sigmaf;", 962);
        htmlCharsUnicodeMapping.put("&sigma;", 963);
        htmlCharsUnicodeMapping.put("&Tau;", 932);
        htmlCharsUnicodeMapping.put("&tau;", 964);
        htmlCharsUnicodeMapping.put("&Upsilon;", 933);
        htmlCharsUnicodeMapping.put("&upsilon;", 965);
        htmlCharsUnicodeMapping.put("&Phi;", 934);
        htmlCharsUnicodeMapping.put("&phi;", 966);
        htmlCharsUnicodeMapping.put("&Chi;", 935);
        htmlCharsUnicodeMapping.put("&chi;", 967);
        htmlCharsUnicodeMapping.put("&Psi;", 936);
        htmlCharsUnicodeMapping.put("&psi;", 968);
        htmlCharsUnicodeMapping.put("&Omega;", 937);
        htmlCharsUnicodeMapping.put("&omega;", 969);
        htmlCharsUnicodeMapping.put("&thetasym;", 977);
        htmlCharsUnicodeMapping.put("&upsih;", 978);
        htmlCharsUnicodeMapping.put("&piv;", 982);
        htmlCharsUnicodeMapping.put("&forall;", 8704);
        htmlCharsUnicodeMapping.put("&part;", 8706);
        htmlCharsUnicodeMapping.put("&exist;", 8707);
        htmlCharsUnicodeMapping.put("&empty;", 8709);
        htmlCharsUnicodeMapping.put("&nabla;", 8711);
        htmlCharsUnicodeMapping.put("&isin;", 8712);
        htmlCharsUnicodeMapping.put("&notin;", 8713);
        htmlCharsUnicodeMapping.put("&ni;", 8715);
        htmlCharsUnicodeMapping.put("&prod;", 8719);
        htmlCharsUnicodeMapping.put("&sum;", 8721);
        htmlCharsUnicodeMapping.put("&minus;", 8722);
        htmlCharsUnicodeMapping.put("&lowast;", 8727);
        htmlCharsUnicodeMapping.put("&radic;", 8730);
        htmlCharsUnicodeMapping.put("&prop;", 8733);
        htmlCharsUnicodeMapping.put("&infin;", 8734);
        htmlCharsUnicodeMapping.put("&ang;", 8736);
        htmlCharsUnicodeMapping.put("&and;", 8743);
        htmlCharsUnicodeMapping.put("&or;", 8744);
        htmlCharsUnicodeMapping.put("&cap;", 8745);
        htmlCharsUnicodeMapping.put("&cup;", 8746);
        htmlCharsUnicodeMapping.put("&int;", 8747);
        htmlCharsUnicodeMapping.put("&there4;", 8756);
        htmlCharsUnicodeMapping.put("&sim;", 8764);
        htmlCharsUnicodeMapping.put("&cong;", 8773);
        htmlCharsUnicodeMapping.put("&asymp;", 8776);
        htmlCharsUnicodeMapping.put("&ne;", 8800);
        htmlCharsUnicodeMapping.put("&equiv;", 8801);
        htmlCharsUnicodeMapping.put("&le;", 8804);
        htmlCharsUnicodeMapping.put("&ge;", 8805);
        htmlCharsUnicodeMapping.put("&sub;", 8834);
        htmlCharsUnicodeMapping.put("&sup;", 8835);
        htmlCharsUnicodeMapping.put("&nsub;", 8836);
        htmlCharsUnicodeMapping.put("&sube;", 8838);
        htmlCharsUnicodeMapping.put("&supe;", 8839);
        htmlCharsUnicodeMapping.put("&oplus;", 8853);
        htmlCharsUnicodeMapping.put("&otimes;", 8855);
        htmlCharsUnicodeMapping.put("&perp;", 8869);
        htmlCharsUnicodeMapping.put("&sdot;", 8901);
        htmlCharsUnicodeMapping.put("&loz;", 9674);
        htmlCharsUnicodeMapping.put("&lceil;", 8968);
        htmlCharsUnicodeMapping.put("&rceil;", 8969);
        htmlCharsUnicodeMapping.put("&lfloor;", 8970);
        htmlCharsUnicodeMapping.put("&rfloor;", 8971);
        htmlCharsUnicodeMapping.put("&lang;", 9001);
        htmlCharsUnicodeMapping.put("&rang;", 9002);
        htmlCharsUnicodeMapping.put("&larr;", 8592);
        htmlCharsUnicodeMapping.put("&uarr;", 8593);
        htmlCharsUnicodeMapping.put("&rarr;", 8594);
        htmlCharsUnicodeMapping.put("&darr;", 8595);
        htmlCharsUnicodeMapping.put("&harr;", 8596);
        htmlCharsUnicodeMapping.put("&crarr;", 8629);
        htmlCharsUnicodeMapping.put("&lArr;", 8656);
        htmlCharsUnicodeMapping.put("&uArr;", 8657);
        htmlCharsUnicodeMapping.put("&rArr;", 8658);
        htmlCharsUnicodeMapping.put("&dArr;", 8659);
        htmlCharsUnicodeMapping.put("&hArr;", 8660);
        htmlCharsUnicodeMapping.put("&bull;", 8226);
        htmlCharsUnicodeMapping.put("&prime;", 8242);
        htmlCharsUnicodeMapping.put("&Prime;", 8243);
        htmlCharsUnicodeMapping.put("&oline;", 8254);
        htmlCharsUnicodeMapping.put("&frasl;", 8260);
        htmlCharsUnicodeMapping.put("&weierp;", 8472);
        htmlCharsUnicodeMapping.put("&image;", 8465);
        htmlCharsUnicodeMapping.put("&real;", 8476);
        htmlCharsUnicodeMapping.put("&trade;", 8482);
        htmlCharsUnicodeMapping.put("&euro;", 8364);
        htmlCharsUnicodeMapping.put("&alefsym;", 8501);
        htmlCharsUnicodeMapping.put("&spades;", 9824);
        htmlCharsUnicodeMapping.put("&clubs;", 9827);
        htmlCharsUnicodeMapping.put("&hearts;", 9829);
        htmlCharsUnicodeMapping.put("&diams;", 9830);
        htmlCharsUnicodeMapping.put("&OElig;", 338);
        htmlCharsUnicodeMapping.put("&oelig;", 339);
        htmlCharsUnicodeMapping.put("&Scaron;", 352);
        htmlCharsUnicodeMapping.put("&scaron;", 353);
        htmlCharsUnicodeMapping.put("&Yuml;", 376);
        htmlCharsUnicodeMapping.put("&fnof;", 402);
        htmlCharsUnicodeMapping.put("&ensp;", 8194);
        htmlCharsUnicodeMapping.put("&emsp;", 8195);
        htmlCharsUnicodeMapping.put("&thinsp;", 8201);
        htmlCharsUnicodeMapping.put("&zwnj;", 8204);
        htmlCharsUnicodeMapping.put("&zwj;", 8205);
        htmlCharsUnicodeMapping.put("&lrm;", 8206);
        htmlCharsUnicodeMapping.put("&rlm;", 8207);
        htmlCharsUnicodeMapping.put("&ndash;", 8211);
        htmlCharsUnicodeMapping.put("&mdash;", 8212);
        htmlCharsUnicodeMapping.put("&lsquo;", 8216);
        htmlCharsUnicodeMapping.put("&rsquo;", 8217);
        htmlCharsUnicodeMapping.put("&sbquo;", 8218);
        htmlCharsUnicodeMapping.put("&ldquo;", 8220);
        htmlCharsUnicodeMapping.put("&rdquo;", 8221);
        htmlCharsUnicodeMapping.put("&bdquo;", 8222);
        htmlCharsUnicodeMapping.put("&dagger;", 8224);
        htmlCharsUnicodeMapping.put("&Dagger;", 8225);
        htmlCharsUnicodeMapping.put("&hellip;", 8230);
        htmlCharsUnicodeMapping.put("&permil;", 8240);
        htmlCharsUnicodeMapping.put("&lsaquo;", 8249);
        htmlCharsUnicodeMapping.put("&rsaquo;", 8250);
        htmlCharsUnicodeMapping.put("&circ;", 710);
        htmlCharsUnicodeMapping.put("&tilde;", 732);
    }

    /**
     * Sets the data folder and the files in it, relative to the current user.home
     */
    private static void initPaths() {
        absoluteHomeDirFolder = new File(System.getProperty("user.home"), applicationName).getAbsoluteFile();
        absoluteLogFile = new File(absoluteHomeDirFolder, applicationName + ".log");
        absoluteStatisticsFile = new File(absoluteHomeDirFolder, applicationName + ".stat");
        absoluteSMTPFolder = new File(absoluteHomeDirFolder, "smtp");
        smtpFolderPathSep = absoluteSMTPFolder.getPath() + pathSeparator;
        absoluteAccountsFile = new File(absoluteHomeDirFolder, "accounts.dat");
        absoluteConfigFile = new File(absoluteHomeDirFolder, applicationName + ".conf");
    }

    /**
     * Returns the jar file the class was loaded from
     * @return the jar file
     * @throws Throwable if the class was not loaded from a jar file
     */
    private static File getMailServiceFile() throws Throwable {
        URL url = GeneralHelper.class.getProtectionDomain().getCodeSource().getLocation();
        File f = new File(url.toURI());
        if (!f.isFile()) {
            throw new Throwable("no jar file");
        }
        return f;
    }

    /**
     * Loads an image from the class path
     * @param path the resource path
     * @return the image or null
     */
    private static Image loadImage(String path) {
        try {
            URL url = GeneralHelper.class.getClassLoader().getResource(path);
            if (url == null) {
                return null;
            }
            return ImageIO.read(url);
        } catch (Throwable ex) {
            return null;
        }
    }

    /**
     * Does nothing (kept for the call in MailService.main)
     */
    public static void sM() {
    }

    /*
     * ******************************************************************************
     * T E X T S
     */

    /**
     * Loads the language file <code>.lg from the jar (fallback: en) and relabels the tray menu
     * @param isoLanguageCode the ISO 639-1 code
     * @return false if no language file could be loaded
     */
    public static boolean loadLanguageFile(FBMSString isoLanguageCode) {
        HashMap<Integer, FBMSString> mapping = null;
        if (isoLanguageCode != null && !isoLanguageCode.isEmpty()) {
            mapping = readInLanguageFile(isoLanguageCode.toString());
        }
        if (mapping == null) {
            mapping = readInLanguageFile("en");
        }
        if (mapping == null || mapping.isEmpty()) {
            return false;
        }
        currentIDTextMapping = mapping;
        // the date format of the reminder mails (CalendarEntry.getCalendarDateTimeString)
        CalendarEntry.calendarDateTimeFormat = new java.text.SimpleDateFormat("dd.MM.yyyy HH:mm");
        if (mailService != null) {
            try {
                mailService.setLanguage(FBMSStringBuilder.construct(100));
            } catch (Throwable e) {
            }
        }
        return true;
    }

    /**
     * Reads the language file of the given code from the jar or, when not run from a jar, from the class path
     * @param code the ISO 639-1 code
     * @return the id text mapping or null
     */
    private static HashMap<Integer, FBMSString> readInLanguageFile(String code) {
        String name = resourcesPath + code + ".lg";
        try {
            if (mailServiceJarFile != null) {
                JarEntry jarEntry = mailServiceJarFile.getJarEntry(name);
                if (jarEntry != null) {
                    return FileOperations.readInLanguageFile(jarEntry);
                }
            }
            URL url = GeneralHelper.class.getClassLoader().getResource(name);
            if (url != null && "file".equals(url.getProtocol())) {
                return FileOperations.readInLanguageFile(new File(url.toURI()));
            }
        } catch (Throwable ex) {
        }
        return null;
    }

    /**
     * Returns the text with the given id, placeholders [n] replaced by the variables
     * @param idTextMapping the language (null = the loaded default language)
     * @param id the text id
     * @param variables the values for [0], [1] ... or null
     * @return the text, never null
     */
    public static FBMSString getTextInLanguage(HashMap<Integer, FBMSString> idTextMapping, int id, Object[] variables) {
        try {
            if (idTextMapping == null) {
                idTextMapping = currentIDTextMapping;
            }
            if (idTextMapping == null) {
                return FBMSString.emptyString;
            }
            FBMSString text = idTextMapping.get(id);
            if (text == null) {
                return FBMSString.emptyString;
            }
            if (variables == null) {
                return text;
            }
            FBMSStringBuilder sb = FBMSStringBuilder.construct(text.length() + 100);
            replaceAndAppend(text.toString(), variables, sb);
            return FBMSStringBuilder.toFBMSString(sb);
        } catch (Throwable e) {
            return FBMSString.emptyString;
        }
    }

    /**
     * Appends the text with the given id, placeholders [n] replaced by the variables
     * @param idTextMapping the language (null = the loaded default language)
     * @param id the text id
     * @param variables the values for [0], [1] ... or null
     * @param sb the buffer to append to
     */
    public static void appendTextInLanguage(HashMap<Integer, FBMSString> idTextMapping, int id, Object[] variables, FBMSStringBuilder sb) {
        try {
            if (idTextMapping == null) {
                idTextMapping = currentIDTextMapping;
            }
            if (idTextMapping == null) {
                return;
            }
            FBMSString text = idTextMapping.get(id);
            if (text == null) {
                return;
            }
            if (variables == null) {
                sb.append(text);
            } else {
                replaceAndAppend(text.toString(), variables, sb);
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Replaces the placeholders [n] by the n-th variable and appends the result
     */
    private static void replaceAndAppend(String toReplace, Object[] variables, FBMSStringBuilder sb) {
        int startIndex = 0;
        int index;
        int stopIndex;
        while (startIndex <= toReplace.length()) {
            index = getDigitIndex(startIndex + 1, toReplace);
            if (index < 0) {
                sb.append(toReplace.substring(startIndex));
                return;
            }
            sb.append(toReplace.substring(startIndex, index - 1));
            stopIndex = toReplace.indexOf(']', index);
            if (stopIndex < 0) {
                sb.append(toReplace.substring(index));
                return;
            }
            try {
                Object o = variables[Integer.parseInt(toReplace.substring(index, stopIndex))];
                if (o instanceof Throwable) {
                    sb.append(getStackTrace((Throwable) o));
                } else if (o instanceof Date) {
                    sb.append(getMailServiceStandardDateTimeString(((Date) o).getTime()));
                } else if (o != null) {
                    sb.append(o.toString());
                }
                startIndex = stopIndex + 1;
            } catch (Throwable ex) {
                sb.append(toReplace.substring(index, stopIndex));
                startIndex = stopIndex;
            }
        }
    }

    private static int getDigitIndex(int fromIndex, String toReplace) {
        for (int i = fromIndex; i < toReplace.length(); i++) {
            if (Character.isDigit(toReplace.charAt(i)) && toReplace.charAt(i - 1) == '[') {
                return i;
            }
        }
        return -1;
    }

    private static String getStackTrace(Throwable ex) {
        StringWriter sw = new StringWriter();
        ex.printStackTrace(new PrintWriter(sw));
        return sw.toString().trim();
    }

    /**
     * Inserts a line break after the first space following every 75 characters
     * @param text the text
     * @return the formated text
     */
    public static String getFormatedText(String text) {
        if (text.length() < 75) {
            return text;
        }
        StringBuilder sb = new StringBuilder(text.length() + 20);
        int counter = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            sb.append(c);
            if (c == '\n') {
                counter = 0;
            } else if (++counter >= 75 && c == ' ') {
                sb.append('\n');
                counter = 0;
            }
        }
        return sb.toString();
    }

    /**
     * FBMSString variant of getFormatedText
     */
    public static String getFormatedText(FBMSString text) {
        return getFormatedText(text.toString());
    }

    /*
     * ******************************************************************************
     * L O G   A N D   S T A T I S T I C S
     */

    /**
     * Buffers a log entry with the text of the given id
     * @param idTextMapping the language (null = default)
     * @param id the text id
     * @param variables the values for [0], [1] ...
     */
    public static void addLogEntry(HashMap<Integer, FBMSString> idTextMapping, int id, Object... variables) {
        FBMSString text = getTextInLanguage(idTextMapping, id, variables);
        if (text.isEmpty()) {
            // text missing: log the id and the values at least
            FBMSStringBuilder sb = FBMSStringBuilder.construct(100);
            sb.append('#').append(id);
            if (variables != null) {
                for (Object o : variables) {
                    sb.append(' ');
                    if (o instanceof Throwable) {
                        sb.append(o.toString());
                    } else if (o != null) {
                        sb.append(o.toString());
                    }
                }
            }
            addLogEntry(sb.toString());
            return;
        }
        addLogEntry(text.toString());
    }

    /**
     * Buffers a literal log entry
     * @param s the text
     */
    public static void addLogEntry(String s) {
        long now = System.currentTimeMillis();
        synchronized (logLock) {
            int start = logBuffer.length();
            appendMailServiceStandardDateTimeString(now, logBuffer);
            logBuffer.append(' ').append(s).append(lineSeparator);
            if (mailService != null && !MailService.trayIconVisible) {
                System.out.print(logBuffer.substring(start));
            }
        }
    }

    /**
     * Buffers a literal log entry
     * @param s the text
     */
    public static void addLogEntry(FBMSString s) {
        addLogEntry(s == null ? "" : s.toString());
    }

    /**
     * Buffers a statistics entry. One line per entry in the statistics file (UTF-8):
     * time in ms TAB kind ('s' sent, 'r' received) TAB size in bytes TAB spam info ("s", "n" or empty) TAB account name
     * @param kind 's' or 'r'
     * @param sizeInBytes the size of the mail
     * @param info spam information
     * @param account the account or null
     */
    public static void addStatisticsEntry(char kind, int sizeInBytes, FBMSString info, MailServiceAccount account) {
        long now = System.currentTimeMillis();
        synchronized (statLock) {
            statBuffer.append(now).append('\t').append(kind).append('\t').append((long) sizeInBytes).append('\t');
            if (info != null) {
                statBuffer.append(info);
            }
            statBuffer.append('\t');
            if (account != null) {
                try {
                    statBuffer.append(MailServiceAccount.getAccountNameToLower(account));
                } catch (Throwable e) {
                }
            }
            statBuffer.append('\n');
        }
    }

    /**
     * Writes the log buffer to the log file every few seconds until stopThreads is called
     */
    public static void writeLogFileByInterval() {
        while (threadsRunning) {
            waitWriteInterval();
            writeLogFileNow();
        }
    }

    /**
     * Writes the statistics buffer to the statistics file every few seconds until stopThreads is called
     */
    public static void writeStatisticsFileByInterval() {
        while (threadsRunning) {
            waitWriteInterval();
            writeStatisticsFileNow();
        }
    }

    /**
     * Waits writeIntervalInMilliseconds, or not at all once stopThreads is called
     */
    private static void waitWriteInterval() {
        synchronized (threadsLock) {
            try {
                if (threadsRunning) {
                    threadsLock.wait(writeIntervalInMilliseconds);
                }
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Writes the buffered log entries to the log file now
     */
    public static void writeLogFileNow() {
        synchronized (absoluteLogFileLock) {
            FBMSStringBuilder toWrite;
            synchronized (logLock) {
                if (logBuffer.length() == 0) {
                    return;
                }
                toWrite = logBuffer;
                logBuffer = FBMSStringBuilder.construct(8192);
            }
            long cap = 100L * 1024 * 1024;
            try {
                if (applicationData != null) {
                    cap = ApplicationData.getLogFileSizeInByte(applicationData);
                }
            } catch (Throwable e) {
            }
            appendToFileWithinCap(toWrite.toString().getBytes(utf8Charset), absoluteLogFile, cap);
        }
    }

    private static final Object absoluteLogFileLock = new Object();
    private static final Object absoluteStatisticsFileLock = new Object();

    /**
     * Writes the buffered statistics entries to the statistics file now
     */
    private static void writeStatisticsFileNow() {
        synchronized (absoluteStatisticsFileLock) {
            FBMSStringBuilder toWrite;
            synchronized (statLock) {
                if (statBuffer.length() == 0) {
                    return;
                }
                toWrite = statBuffer;
                statBuffer = FBMSStringBuilder.construct(4096);
            }
            long cap = 100L * 1024 * 1024;
            try {
                if (applicationData != null) {
                    cap = ApplicationData.getStatFileSizeInByte(applicationData);
                }
            } catch (Throwable e) {
            }
            appendToFileWithinCap(toWrite.toString().getBytes(utf8Charset), absoluteStatisticsFile, cap);
        }
    }

    /**
     * Appends the bytes to the file; when the file would exceed the cap the older half is cut off (at a line end)
     */
    private static void appendToFileWithinCap(byte[] data, File file, long cap) {
        RandomAccessFile raf = null;
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            if (cap <= 0) {
                cap = 100L * 1024 * 1024;
            }
            int off = 0;
            if (data.length > cap) {
                off = (int) (data.length - cap / 2);
            }
            raf = new RandomAccessFile(file, "rw");
            long len = raf.length();
            if (len + data.length - off > cap) {
                // keep the newer part of the file
                long keepFrom = len - Math.min(len, Math.max(0, cap / 2 - (data.length - off)));
                if (keepFrom < 0) {
                    keepFrom = 0;
                }
                byte[] rest = new byte[(int) (len - keepFrom)];
                raf.seek(keepFrom);
                raf.readFully(rest);
                int start = 0;
                if (keepFrom > 0) {
                    while (start < rest.length && rest[start] != '\n') {
                        start++;
                    }
                    if (start < rest.length) {
                        start++;
                    }
                }
                raf.setLength(0);
                raf.seek(0);
                raf.write(rest, start, rest.length - start);
                len = raf.length();
            }
            raf.seek(len);
            raf.write(data, off, data.length - off);
        } catch (Throwable ex) {
        }
        try {
            raf.close();
        } catch (Throwable e) {
        }
    }

    /**
     * Ends the log and statistics threads after writing both files
     */
    public static void stopThreads() {
        threadsRunning = false;
        synchronized (threadsLock) {
            threadsLock.notifyAll();
        }
        writeLogFileNow();
        writeStatisticsFileNow();
    }

    /**
     * Writes the reason and the mail into the log instead of returning it
     * @param reason the reason
     * @param mail the mail
     * @return false if that failed
     */
    public static boolean saveMailInLogFile(FBMSString reason, Mail mail) throws Throwable {
        MailContent content = Mail.getMailContent(mail);
        if (content == null) {
            return false;
        }
        byte[] buf = MailContent.getBuffer(content);
        int size = MailContent.getSize(true, content);
        StringBuilder sb = new StringBuilder(size + 200);
        sb.append(reason).append(lineSeparator);
        sb.append(new String(buf, 0, Math.min(size, buf.length), iso_8859_1Charset));
        addLogEntry(sb.toString());
        writeLogFileNow();
        return true;
    }

    /*
     * ******************************************************************************
     * B U F F E R S   A N D   F I L E S
     */

    /**
     * Returns a copy of the array with the new length
     */
    public static byte[] copyOf(byte[] original, int newLength) {
        byte[] copy = tryGetBuffer(newLength);
        System.arraycopy(original, 0, copy, 0, Math.min(original.length, newLength));
        return copy;
    }

    /**
     * Returns a copy of the array with the new length
     */
    public static char[] copyOf(char[] original, int newLength) {
        char[] copy;
        try {
            copy = new char[newLength];
        } catch (OutOfMemoryError e) {
            clearCaches();
            copy = new char[newLength];
        }
        System.arraycopy(original, 0, copy, 0, Math.min(original.length, newLength));
        return copy;
    }

    /**
     * Allocates a buffer; on OutOfMemoryError the caches are cleared and it is tried again
     * @param size the size in bytes
     * @return the buffer
     */
    public static byte[] tryGetBuffer(long size) {
        try {
            return new byte[(int) size];
        } catch (OutOfMemoryError e) {
            clearCaches();
            return new byte[(int) size];
        }
    }

    /**
     * Frees memory after an OutOfMemoryError
     */
    public static void clearCaches() {
        System.gc();
    }

    /**
     * Reads the whole stream
     * @param fs a file stream with a valid channel
     * @return the content
     */
    public static byte[] readInFile(FileInputStream fs) throws Throwable {
        return readInFile(fs, (int) fs.getChannel().size());
    }

    /**
     * Reads size bytes of the stream
     * @param fs the file stream
     * @param size the number of bytes
     * @return the content
     */
    public static byte[] readInFile(FileInputStream fs, int size) throws Throwable {
        byte[] buffer = tryGetBuffer(size);
        int totallyRead = 0;
        int currentlyRead;
        while (totallyRead < size && (currentlyRead = fs.read(buffer, totallyRead, size - totallyRead)) != -1) {
            totallyRead += currentlyRead;
        }
        if (totallyRead < size) {
            throw new Throwable("File could not be read completely / Datei konnte nicht vollständig gelesen werden");
        }
        return buffer;
    }

    /**
     * Reads the whole file
     * @param f the file
     * @return the content or null on error
     */
    public static byte[] readInFile(File f) {
        FileInputStream fs = null;
        try {
            fs = new FileInputStream(f);
            return readInFile(fs);
        } catch (Throwable ex) {
            return null;
        } finally {
            try {
                fs.close();
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Returns the ASCII bytes of s followed by CR LF
     */
    public static byte[] getByteArrayWithCRLF(String s) {
        int len = s.length();
        byte[] bArray = new byte[len + 2];
        for (int i = 0; i < len; i++) {
            bArray[i] = (byte) s.charAt(i);
        }
        bArray[len] = 13;
        bArray[len + 1] = 10;
        return bArray;
    }

    /**
     * Combines byte values to an int, little endian (a[0] is the lowest byte)
     */
    public static int toInt(int[] bytesAsInts) {
        int result = 0;
        for (int i = bytesAsInts.length - 1; i >= 0; i--) {
            result = (result << 8) | (bytesAsInts[i] & 0xff);
        }
        return result;
    }

    /**
     * Name part of a path between the last separator and the last dot
     */
    public static String getFileNameWithoutSuffix(String path) {
        int start = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1;
        String name = path.substring(start);
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            return name.substring(0, dot);
        }
        return name;
    }

    /**
     * Expands '~', ${VAR} and %VAR% of a configured path; relative paths are taken relative to the data folder;
     * an empty path stays empty
     * @param path the configured path
     * @param sb a buffer
     * @return the absolute path
     */
    public static String getDereferencedPath(String path, FBMSStringBuilder sb) throws Throwable {
        String p = path.trim();
        if (p.isEmpty()) {
            return p; // not set
        }
        if (p.equals("~") || p.startsWith("~/") || p.startsWith("~\\")) {
            p = System.getProperty("user.home") + p.substring(1);
        }
        sb.setLength(0);
        int i = 0;
        while (i < p.length()) {
            char c = p.charAt(i);
            int end;
            if (c == '$' && i + 1 < p.length() && p.charAt(i + 1) == '{' && (end = p.indexOf('}', i + 2)) > 0) {
                sb.append(getVariable(p.substring(i + 2, end)));
                i = end + 1;
            } else if (c == '%' && (end = p.indexOf('%', i + 1)) > i + 1) {
                sb.append(getVariable(p.substring(i + 1, end)));
                i = end + 1;
            } else {
                sb.append(c);
                i++;
            }
        }
        File f = new File(sb.toString());
        if (!f.isAbsolute()) {
            f = new File(absoluteHomeDirFolder, sb.toString());
        }
        return f.getAbsolutePath();
    }

    private static String getVariable(String name) throws Throwable {
        String value = System.getenv(name);
        if (value == null) {
            value = System.getProperty(name);
        }
        if (value == null) {
            throw new Throwable("Unknown variable / Unbekannte Variable: " + name);
        }
        return value;
    }

    /**
     * Deletes a file or a folder with all its content
     */
    public static void deleteFile(File f) {
        try {
            File[] files = f.listFiles();
            if (files != null) {
                for (File file : files) {
                    deleteFile(file);
                }
            }
            f.delete();
        } catch (Throwable e) {
        }
    }

    /**
     * Deletes the consolidated accounts file (it is stale once an account data file was written)
     */
    public static void deleteAccountsFile() {
        try {
            if (absoluteAccountsFile.exists()) {
                absoluteAccountsFile.delete();
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Length of the leading "Return-Path: <...>" line written by FB-MailService, CR LF included
     * @param buf the mail content
     * @return the length or 0
     */
    public static int getOwnReturnPathLineLength(byte[] buf) {
        final String start = "Return-Path: <";
        if (buf.length < start.length()) {
            return 0;
        }
        for (int i = 0; i < start.length(); i++) {
            if (buf[i] != start.charAt(i)) {
                return 0;
            }
        }
        for (int i = start.length(); i < buf.length - 1; i++) {
            if (buf[i] == 13 && buf[i + 1] == 10) {
                return buf[i - 1] == '>' ? i + 2 : 0;
            }
        }
        return 0;
    }

    /*
     * ******************************************************************************
     * E N C R Y P T I O N   A N D   H A S H E S
     */

    private static byte[] getIV() {
        byte[] iv = new byte[16];
        synchronized (random) {
            random.nextBytes(iv);
        }
        return iv;
    }

    private static Cipher getCipher(int mode, byte[] iv) throws Throwable {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        MessageDigest sha512 = MessageDigest.getInstance("SHA-512");
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        cipher.init(mode, new SecretKeySpec(md5.digest(sha512.digest(iv)), "AES"), new IvParameterSpec(iv, 0, 16));
        return cipher;
    }

    /**
     * Encrypts a text: random IV + AES/CBC (key derived from the IV), base64 encoded
     * @param text the plain text
     * @return the encrypted text (empty on error)
     */
    public static FBMSString setText(String text) {
        try {
            return FBMSString.construct(encodeToBase64(setTextBytes(text.getBytes(utf8Charset))));
        } catch (Throwable e) {
            return FBMSString.emptyString;
        }
    }

    /**
     * Decrypts a text encrypted by setText
     * @param text the encrypted text
     * @return the plain text (empty on error)
     */
    public static FBMSString getText(FBMSString text) {
        try {
            byte[] results = getTextBytes(FBMSString.decodeBase64String(FBMSString.trim(text)));
            if (results == null) {
                return FBMSString.emptyString;
            }
            return FBMSString.construct(new String(results, utf8Charset));
        } catch (Throwable e) {
            return FBMSString.emptyString;
        }
    }

    /**
     * Encrypts to bytes: IV + AES/CBC
     * @param text the plain text
     * @return the encrypted bytes
     */
    public static byte[] setTextBytes(FBMSString text) {
        return setTextBytes(text.toString().getBytes(utf8Charset));
    }

    private static byte[] setTextBytes(byte[] plain) {
        try {
            byte[] iv = getIV();
            byte[] results = getCipher(Cipher.ENCRYPT_MODE, iv).doFinal(plain);
            byte[] out = new byte[iv.length + results.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(results, 0, out, iv.length, results.length);
            return out;
        } catch (Throwable e) {
            return new byte[0];
        }
    }

    /**
     * Decrypts bytes encrypted by setTextBytes
     * @param in the encrypted bytes
     * @return the plain bytes or null on error
     */
    public static byte[] getTextBytes(byte[] in) {
        try {
            byte[] iv = new byte[16];
            System.arraycopy(in, 0, iv, 0, 16);
            return getCipher(Cipher.DECRYPT_MODE, iv).doFinal(in, 16, in.length - 16);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Base64 encoding of bytes
     */
    private static String encodeToBase64(byte[] data) {
        StringBuilder sb = new StringBuilder(((data.length + 2) / 3) * 4);
        for (int i = 0; i < data.length; i += 3) {
            int b0 = data[i] & 0xff;
            int b1 = i + 1 < data.length ? data[i + 1] & 0xff : 0;
            int b2 = i + 2 < data.length ? data[i + 2] & 0xff : 0;
            sb.append(base64TableToEncode[b0 >>> 2]);
            sb.append(base64TableToEncode[((b0 & 0x03) << 4) | (b1 >>> 4)]);
            sb.append(i + 1 < data.length ? base64TableToEncode[((b1 & 0x0f) << 2) | (b2 >>> 6)] : '=');
            sb.append(i + 2 < data.length ? base64TableToEncode[b2 & 0x3f] : '=');
        }
        return sb.toString();
    }

    private static byte[] getLowBytes(FBMSString s) {
        byte[] b = new byte[s.length()];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) s.charAt(i);
        }
        return b;
    }

    private static void appendHex(byte[] hash, FBMSStringBuilder sb) {
        for (byte b : hash) {
            int v = b & 0xff;
            if (v < 16) {
                sb.append('0');
            }
            sb.append(Integer.toHexString(v));
        }
    }

    /**
     * HMAC-MD5 of the text with the key as lower-case hex (CRAM-MD5)
     * @param key the password
     * @param text the challenge
     * @param sb a buffer
     * @return the digest
     */
    public static FBMSString getKMH(FBMSString key, FBMSString text, FBMSStringBuilder sb) throws Throwable {
        byte[] keyBytes = getLowBytes(key);
        if (keyBytes.length > 64) {
            keyBytes = MessageDigest.getInstance("MD5").digest(keyBytes);
        }
        Mac hmacMD5 = Mac.getInstance("HmacMD5");
        hmacMD5.init(new SecretKeySpec(keyBytes.length == 0 ? new byte[1] : keyBytes, "HmacMD5"));
        byte[] hash = hmacMD5.doFinal(getLowBytes(text));
        sb.setLength(0);
        appendHex(hash, sb);
        return FBMSStringBuilder.toFBMSString(sb);
    }

    /**
     * MD5 of the bytes as lower-case hex
     * @param toHash the bytes
     * @param sb a buffer
     * @return the hash
     */
    public static FBMSString getMD5Hash(byte[] toHash, FBMSStringBuilder sb) throws Throwable {
        byte[] hash = MessageDigest.getInstance("MD5").digest(toHash);
        sb.setLength(0);
        appendHex(hash, sb);
        return FBMSStringBuilder.toFBMSString(sb);
    }

    /**
     * Decodes the base64 text after the first space of a server line ("+ ..." or "334 ...")
     * @param fromServer the line
     * @return the decoded challenge
     */
    public static FBMSString getCurrentKeywordDecoded(FBMSString fromServer) throws Throwable {
        int index = fromServer.indexOf(' ');
        byte[] decoded = FBMSString.decodeBase64String(FBMSString.trim(fromServer.substring(index + 1)));
        return FBMSString.construct(new String(decoded, iso_8859_1Charset));
    }

    /*
     * ******************************************************************************
     * G U I D S
     */

    /**
     * Returns a new unique ID "random-runningNumber-millis"
     */
    public static String getNewGUID() {
        return getNewGUID2(System.currentTimeMillis()).toString();
    }

    /**
     * Returns a new unique ID "random-runningNumber-millis"
     */
    public static FBMSString getNewGUID2() {
        return getNewGUID2(System.currentTimeMillis());
    }

    /**
     * Returns a new unique ID "random-runningNumber-now"
     * @param now the time stamp to use
     */
    public static FBMSString getNewGUID2(long now) {
        synchronized (guidSB) {
            guidSB.setLength(guidRandomNumberHyphenLength);
            guidSB.append(runningNumber++).append('-').append(now);
            return FBMSStringBuilder.toFBMSString(guidSB);
        }
    }

    /*
     * ******************************************************************************
     * D A T E S
     */

    private static void appendWithTwoDigits(int field, FBMSStringBuilder sb) {
        if (field < 10) {
            sb.append('0');
        }
        sb.append((long) field);
    }

    /**
     * Appends the time of the calendar as "HH:mm:ss"
     */
    private static void appendTimeOfDay(Calendar calendar, FBMSStringBuilder sb) {
        appendWithTwoDigits(calendar.get(Calendar.HOUR_OF_DAY), sb);
        sb.append(':');
        appendWithTwoDigits(calendar.get(Calendar.MINUTE), sb);
        sb.append(':');
        appendWithTwoDigits(calendar.get(Calendar.SECOND), sb);
    }

    private static void appendOffsetString(int offsetInMilliseconds, boolean withColon, FBMSStringBuilder sb) {
        int offsetInMinutes = Math.abs(offsetInMilliseconds) / 60000;
        sb.append(offsetInMilliseconds >= 0 ? '+' : '-');
        appendWithTwoDigits(offsetInMinutes / 60, sb);
        if (withColon) {
            sb.append(':');
        }
        appendWithTwoDigits(offsetInMinutes % 60, sb);
    }

    /**
     * Appends the time as RFC 2822 date, e.g. "Thu, 15 Oct 2015 18:44:27 +0200"
     */
    public static void appendRFC2822DateTimeString(long timeInMillis, FBMSStringBuilder sb) {
        synchronized (rfc2822Calendar) {
            rfc2822Calendar.setTimeZone(TimeZone.getDefault());
            rfc2822Calendar.setTimeInMillis(timeInMillis);
            sb.append(dayNames[rfc2822Calendar.get(Calendar.DAY_OF_WEEK) - 1]).append(", ");
            sb.append((long) rfc2822Calendar.get(Calendar.DAY_OF_MONTH)).append(' ');
            sb.append(monthNames[rfc2822Calendar.get(Calendar.MONTH)]).append(' ');
            sb.append((long) rfc2822Calendar.get(Calendar.YEAR)).append(' ');
            appendTimeOfDay(rfc2822Calendar, sb);
            sb.append(' ');
            appendOffsetString(rfc2822Calendar.getTimeZone().getOffset(timeInMillis), false, sb);
        }
    }

    /**
     * Returns the time as RFC 2822 date
     */
    public static FBMSString getRFC2822DateTimeString(long timeInMillis) {
        FBMSStringBuilder sb = FBMSStringBuilder.construct(40);
        appendRFC2822DateTimeString(timeInMillis, sb);
        return FBMSStringBuilder.toFBMSString(sb);
    }

    /**
     * Appends the time in UTC as "yyyy-MM-ddTHH:mm:ssZ"
     */
    public static void appendISODateTimeString(long timeInMillis, FBMSStringBuilder sb) {
        synchronized (isoCalendar) {
            appendISODateTimeString(timeInMillis, isoCalendar, sb);
        }
    }

    /**
     * Appends the time as ISO 8601 in the time zone of the calendar ("Z" for UTC, else "+hh:mm")
     */
    public static void appendISODateTimeString(long timeInMillis, Calendar calendar, FBMSStringBuilder sb) {
        synchronized (calendar) {
            calendar.setTimeInMillis(timeInMillis);
            sb.append((long) calendar.get(Calendar.YEAR)).append('-');
            appendWithTwoDigits(calendar.get(Calendar.MONTH) + 1, sb);
            sb.append('-');
            appendWithTwoDigits(calendar.get(Calendar.DAY_OF_MONTH), sb);
            sb.append('T');
            appendTimeOfDay(calendar, sb);
            int offset = calendar.getTimeZone().getOffset(timeInMillis);
            if (offset == 0) {
                sb.append('Z');
            } else {
                appendOffsetString(offset, true, sb);
            }
        }
    }

    /**
     * Appends the log date format "dd.MM.yyyy HH:mm:ss +zzzz"
     */
    public static void appendMailServiceStandardDateTimeString(long timeInMillis, FBMSStringBuilder sb) {
        synchronized (standardCalendar) {
            standardCalendar.setTimeZone(TimeZone.getDefault());
            standardCalendar.setTimeInMillis(timeInMillis);
            appendWithTwoDigits(standardCalendar.get(Calendar.DAY_OF_MONTH), sb);
            sb.append('.');
            appendWithTwoDigits(standardCalendar.get(Calendar.MONTH) + 1, sb);
            sb.append('.').append((long) standardCalendar.get(Calendar.YEAR)).append(' ');
            appendTimeOfDay(standardCalendar, sb);
            sb.append(' ');
            appendOffsetString(standardCalendar.getTimeZone().getOffset(timeInMillis), false, sb);
        }
    }

    /**
     * Returns the log date format "dd.MM.yyyy HH:mm:ss +zzzz"
     */
    public static String getMailServiceStandardDateTimeString(long timeInMillis) {
        FBMSStringBuilder sb = FBMSStringBuilder.construct(30);
        appendMailServiceStandardDateTimeString(timeInMillis, sb);
        return sb.toString();
    }

    /**
     * Parses an RFC 2822 date ("Tue, 1 Jul 2003 10:52:37 +0200 (CEST)"), tolerant
     * @param s the date string
     * @return the time in ms
     * @throws Throwable if it is no date
     */
    public static long parseRFC2822DateTimeString(FBMSString s) throws Throwable {
        return parseRFC2822(s, false);
    }

    /**
     * Checks that the RFC 2822 date parses and denotes an existing date (no 31 Feb)
     */
    public static boolean isExistingDate(FBMSString s) {
        try {
            parseRFC2822(s, true);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    private static long parseRFC2822(FBMSString s, boolean strict) throws Throwable {
        String str = s.toString();
        // remove comments
        StringBuilder clean = new StringBuilder(str.length());
        int depth = 0;
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                if (depth > 0) {
                    depth--;
                }
            } else if (depth == 0) {
                clean.append(c == ',' || c == '\t' || c == '\r' || c == '\n' ? ' ' : c);
            }
        }
        ArrayList<String> parts = new ArrayList<String>();
        for (String part : clean.toString().trim().split(" +")) {
            if (!part.isEmpty()) {
                parts.add(part);
            }
        }
        int index = 0;
        if (!parts.isEmpty() && Character.isLetter(parts.get(0).charAt(0))) {
            index = 1; // day of week
        }
        int day = Integer.parseInt(parts.get(index));
        int month = -1;
        String monthStr = parts.get(index + 1);
        for (int i = 0; i < monthNames.length; i++) {
            if (monthStr.regionMatches(true, 0, monthNames[i], 0, 3)) {
                month = i;
                break;
            }
        }
        if (month < 0) {
            throw new Throwable("Invalid month: " + monthStr);
        }
        int year = Integer.parseInt(parts.get(index + 2));
        if (year < 50) {
            year += 2000;
        } else if (year < 1000) {
            year += 1900;
        }
        String[] time = parts.get(index + 3).split(":");
        int hours = Integer.parseInt(time[0]);
        int minutes = Integer.parseInt(time[1]);
        int seconds = time.length > 2 ? Integer.parseInt(time[2]) : 0;
        TimeZone timeZone = gmtTimeZone;
        if (parts.size() > index + 4) {
            timeZone = getTimeZone(parts.get(index + 4));
        }
        if (strict) {
            if (month < 0 || day < 1 || hours > 23 || minutes > 59 || seconds > 60 || hours < 0 || minutes < 0 || seconds < 0) {
                throw new Throwable("Invalid date");
            }
        }
        synchronized (parseCalendar) {
            parseCalendar.clear();
            parseCalendar.setLenient(!strict);
            parseCalendar.setTimeZone(timeZone);
            parseCalendar.set(year, month, day, hours, minutes, Math.min(seconds, 59));
            long t = parseCalendar.getTimeInMillis();
            parseCalendar.setLenient(true);
            return t;
        }
    }

    private static TimeZone getTimeZone(String zone) {
        try {
            if (zone.startsWith("+") || zone.startsWith("-")) {
                String digits = zone.substring(1).replace(":", "");
                int offset = Integer.parseInt(digits);
                int minutes = (offset / 100) * 60 + offset % 100;
                if (zone.startsWith("-")) {
                    minutes = -minutes;
                }
                return new java.util.SimpleTimeZone(minutes * 60000, zone);
            }
            String z = zone.toUpperCase(Locale.ENGLISH);
            if (z.equals("UT") || z.equals("GMT") || z.equals("UTC") || z.equals("Z")) {
                return gmtTimeZone;
            }
            if (z.equals("EST")) {
                return new java.util.SimpleTimeZone(-5 * 3600000, z);
            }
            if (z.equals("EDT")) {
                return new java.util.SimpleTimeZone(-4 * 3600000, z);
            }
            if (z.equals("CST")) {
                return new java.util.SimpleTimeZone(-6 * 3600000, z);
            }
            if (z.equals("CDT")) {
                return new java.util.SimpleTimeZone(-5 * 3600000, z);
            }
            if (z.equals("MST")) {
                return new java.util.SimpleTimeZone(-7 * 3600000, z);
            }
            if (z.equals("MDT")) {
                return new java.util.SimpleTimeZone(-6 * 3600000, z);
            }
            if (z.equals("PST")) {
                return new java.util.SimpleTimeZone(-8 * 3600000, z);
            }
            if (z.equals("PDT")) {
                return new java.util.SimpleTimeZone(-7 * 3600000, z);
            }
            return TimeZone.getTimeZone(zone);
        } catch (Throwable e) {
            return gmtTimeZone;
        }
    }

    /**
     * Parses an iCalendar date or date-time (yyyyMMdd['T'HHmmss['Z']])
     * @param s the value
     * @param timeZone the zone of values without 'Z'
     * @return the time in ms
     */
    public static long parseICSDateTimeString(FBMSString s, TimeZone timeZone) throws Throwable {
        String str = s.toString().trim();
        int year = Integer.parseInt(str.substring(0, 4));
        int month = Integer.parseInt(str.substring(4, 6)) - 1;
        int day = Integer.parseInt(str.substring(6, 8));
        int hours = 0, minutes = 0, seconds = 0;
        if (str.length() > 8) {
            if (str.charAt(8) != 'T' && str.charAt(8) != 't') {
                throw new Throwable("Invalid date-time: " + str);
            }
            hours = Integer.parseInt(str.substring(9, 11));
            minutes = Integer.parseInt(str.substring(11, 13));
            seconds = Integer.parseInt(str.substring(13, 15));
            if (str.length() > 15 && (str.charAt(15) == 'Z' || str.charAt(15) == 'z')) {
                timeZone = gmtTimeZone;
            }
        }
        synchronized (parseCalendar) {
            parseCalendar.clear();
            parseCalendar.setTimeZone(timeZone == null ? TimeZone.getDefault() : timeZone);
            parseCalendar.set(year, month, day, hours, minutes, seconds);
            return parseCalendar.getTimeInMillis();
        }
    }

    /*
     * ******************************************************************************
     * S T R I N G S
     */

    private static final FBMSString trueStr = FBMSString.construct("true");
    private static final FBMSString falseStr = FBMSString.construct("false");

    /**
     * Returns "true" or "false"
     */
    public static FBMSString getStringRepresentationToLower(boolean b) {
        return b ? trueStr : falseStr;
    }

    /**
     * Returns the charset of the name; else a charset whose name contains or is contained in the name; else ISO-8859-1
     */
    public static Charset getCharset(String charsetName) {
        Charset cs = getCharsetOrNull(charsetName);
        return cs == null ? iso_8859_1Charset : cs;
    }

    /**
     * Returns the charset of the name; else a charset whose name contains or is contained in the name; else null
     */
    public static Charset getCharsetOrNull(String charsetName) {
        if (charsetName == null) {
            return null;
        }
        try {
            return Charset.forName(charsetName.trim());
        } catch (Throwable e) {
        }
        String nameToLower = charsetName.trim().toLowerCase(Locale.ENGLISH);
        if (nameToLower.isEmpty()) {
            return null;
        }
        for (Charset cs : availableCharsets) {
            String csNameToLower = cs.name().toLowerCase(Locale.ENGLISH);
            if (nameToLower.contains(csNameToLower) || csNameToLower.contains(nameToLower)) {
                return cs;
            }
        }
        return null;
    }

    /**
     * Human readable size (Bytes, KB, MB, GB, rounded to two decimals)
     * @param numberOfBytes the size
     * @param separator between number and unit
     * @param idTextMapping the language (unused: units are international)
     * @param sb a buffer
     * @return the size text
     */
    public static FBMSString getSizeText(long numberOfBytes, FBMSString separator, HashMap<Integer, FBMSString> idTextMapping, FBMSStringBuilder sb) {
        sb.setLength(0);
        String unit;
        if (numberOfBytes < 1024) {
            sb.append(numberOfBytes).append(separator).append(numberOfBytes == 1 ? "Byte" : "Bytes");
            return FBMSStringBuilder.toFBMSString(sb);
        }
        double value;
        if (numberOfBytes < 1024L * 1024) {
            value = numberOfBytes / 1024d;
            unit = "KB";
        } else if (numberOfBytes < 1024L * 1024 * 1024) {
            value = numberOfBytes / (1024d * 1024);
            unit = "MB";
        } else {
            value = numberOfBytes / (1024d * 1024 * 1024);
            unit = "GB";
        }
        value = Math.round(value * 100) / 100d;
        if (value == Math.floor(value)) {
            sb.append((long) value);
        } else {
            sb.append(String.valueOf(value));
        }
        sb.append(separator).append(unit);
        return FBMSStringBuilder.toFBMSString(sb);
    }

    /**
     * Returns the first "Name <address>" element of a To/CC/BCC header value or null
     */
    public static FBMSString extractFirstRecipientNameAndAddress(FBMSString s) {
        if (s == null) {
            return null;
        }
        boolean inQuotes = false;
        boolean inAngleBrackets = false;
        int end = s.length();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"') {
                inQuotes = !inQuotes;
            } else if (!inQuotes && c == '<') {
                inAngleBrackets = true;
            } else if (!inQuotes && c == '>') {
                inAngleBrackets = false;
            } else if (!inQuotes && !inAngleBrackets && (c == ',' || c == ';')) {
                end = i;
                break;
            }
        }
        FBMSString first = FBMSString.trim(s.substring(0, end));
        if (first.isEmpty()) {
            return null;
        }
        return first;
    }

    /**
     * Adds the boundary value of a header line containing boundary=... to the set
     */
    public static void findNewBoundary(FBMSString line, HashSet<FBMSString> boundaries, FBMSStringBuilder sb) {
        try {
            String str = line.toString();
            int index = str.toLowerCase(Locale.ENGLISH).indexOf("boundary");
            if (index < 0) {
                return;
            }
            index = str.indexOf('=', index + 8);
            if (index < 0) {
                return;
            }
            String boundary = str.substring(index + 1).trim();
            if (boundary.startsWith("\"")) {
                int end = boundary.indexOf('"', 1);
                boundary = end > 0 ? boundary.substring(1, end) : boundary.substring(1);
            } else {
                int end = boundary.indexOf(';');
                if (end >= 0) {
                    boundary = boundary.substring(0, end);
                }
                boundary = boundary.replace("\"", "").trim();
            }
            if (!boundary.isEmpty()) {
                boundaries.add(FBMSString.construct(boundary));
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Appends s, as "=?utf-8?Q?...?=" encoded words with folding if it contains non-ASCII characters, else as it is,
     * folded before a space
     * @param s the text
     * @param charToInsertOnLineBreak the folding character between encoded words
     * @param sb the buffer
     */
    public static void convertToQuotedPrintableUTF8StringIfNecessaryAndAppend(FBMSString s, char charToInsertOnLineBreak, FBMSStringBuilder sb) {
        String toBeEncoded = s.toString();
        boolean needsToBeEncoded = false;
        for (int i = 0; i < toBeEncoded.length(); i++) {
            if (toBeEncoded.charAt(i) >= 127) {
                needsToBeEncoded = true;
                break;
            }
        }
        if (!needsToBeEncoded) {
            int currentLineLength = sb.length() - FBMSStringBuilder.lastIndexOf('\n', sb) - 1; // the header name counts
            for (int i = 0; i < toBeEncoded.length(); i++) {
                // folded only before a space (the space stays), if the next word would pass 78 characters
                if (toBeEncoded.charAt(i) == ' ' && currentLineLength > 1) {
                    int nextSpace = toBeEncoded.indexOf(' ', i + 1);
                    if (currentLineLength + (nextSpace < 0 ? toBeEncoded.length() : nextSpace) - i > 78) {
                        sb.append("\r\n");
                        currentLineLength = 0;
                    }
                }
                sb.append(toBeEncoded.charAt(i));
                currentLineLength++;
            }
            return;
        }
        int currentLineLength = 0;
        sb.append("=?utf-8?Q?");
        for (byte b : toBeEncoded.getBytes(utf8Charset)) {
            if (currentLineLength >= 70 && b == 32) {
                sb.append("?=\r\n").append(charToInsertOnLineBreak).append("=?utf-8?Q?_");
                currentLineLength = 0;
            } else if (b == 32) {
                sb.append('_');
                currentLineLength++;
            } else if (b < 33 || b == '=' || b == '?' || b == '_' || b == ',' || b >= 127 || b < 0) {
                String hex = Integer.toHexString(b & 0xff).toUpperCase(Locale.ENGLISH);
                sb.append('=');
                if (hex.length() < 2) {
                    sb.append('0');
                }
                sb.append(hex);
                currentLineLength += 3;
            } else {
                sb.append((char) b);
                currentLineLength++;
            }
        }
        sb.append("?=");
    }

    /**
     * Returns the address of a lower-cased "rcpt to:<a@b>" line
     */
    public static FBMSString getMailAdFromRCPT_TOLine(FBMSString line) throws Throwable {
        int start = line.indexOf('<');
        if (start >= 0) {
            int end = line.indexOf('>', start + 1);
            if (end < 0) {
                end = line.length();
            }
            return FBMSString.trim(line.substring(start + 1, end));
        }
        FBMSString rest = FBMSString.trim(line.substring(line.indexOf(':') + 1));
        int space = rest.indexOf(' ');
        if (space > 0) {
            rest = rest.substring(0, space);
        }
        return rest;
    }

    /**
     * Top level domain (lower case) of the domain, empty for IP addresses
     */
    public static FBMSString getTLDToLower(char[] domain) throws Throwable {
        return FBMSString.getTLDToLower(FBMSString.construct(domain));
    }

    /**
     * true for the characters of IPv4/IPv6 literals
     */
    public static boolean isAllowedIPAddressChar(char c) {
        return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F') || c == '.' || c == ':';
    }

    /*
     * ******************************************************************************
     * D N S
     */

    /**
     * Returns a JNDI DNS context that asks the configured DNS servers or, if none are configured, the system's
     */
    private static DirContext getDNSContext() throws Throwable {
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory");
        env.put("com.sun.jndi.dns.timeout.initial", "2000");
        env.put("com.sun.jndi.dns.timeout.retries", "2");
        String url = getDNSProviderURL();
        if (url != null) {
            env.put("java.naming.provider.url", url);
        }
        return new InitialDirContext(env);
    }

    private static boolean useSystemDNSServers() {
        ApplicationData appData = applicationData;
        if (appData == null || ApplicationData.getDetermineDNSServersAutomatically(appData)) {
            return true;
        }
        return getDNSProviderURL() == null;
    }

    private static String getDNSProviderURL() {
        ApplicationData appData = applicationData;
        if (appData == null || ApplicationData.getDetermineDNSServersAutomatically(appData)) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        appendDNSServerURL(ApplicationData.getDNSServer1(appData), sb);
        appendDNSServerURL(ApplicationData.getDNSServer2(appData), sb);
        return sb.length() == 0 ? null : sb.toString();
    }

    private static void appendDNSServerURL(FBMSString server, StringBuilder sb) {
        if (server == null) {
            return;
        }
        String s = server.toString().trim();
        if (s.isEmpty()) {
            return;
        }
        if (sb.length() > 0) {
            sb.append(' ');
        }
        sb.append("dns://");
        int colons = s.length() - s.replace(":", "").length();
        if (colons > 1 && !s.startsWith("[")) {
            sb.append('[').append(s).append(']'); // IPv6 address without port
        } else {
            sb.append(s);
        }
    }

    private static ArrayList<String> getDNSRecords(String name, String type) {
        ArrayList<String> records = new ArrayList<String>();
        DirContext ctx = null;
        try {
            ctx = getDNSContext();
            Attributes attributes = ctx.getAttributes(name, new String[]{type});
            Attribute attribute = attributes.get(type);
            if (attribute != null) {
                NamingEnumeration<?> values = attribute.getAll();
                while (values.hasMore()) {
                    records.add(values.next().toString());
                }
            }
        } catch (Throwable ex) {
        }
        try {
            ctx.close();
        } catch (Throwable e) {
        }
        return records;
    }

    private static String toASCIIDomain(FBMSString domain) {
        String d = domain.toString().trim();
        if (d.endsWith(".")) {
            d = d.substring(0, d.length() - 1);
        }
        try {
            return java.net.IDN.toASCII(d);
        } catch (Throwable e) {
            return d;
        }
    }

    private static String withoutTrailingDot(String host) {
        host = host.trim();
        if (host.endsWith(".")) {
            return host.substring(0, host.length() - 1);
        }
        return host;
    }

    /**
     * MX lookup; a domain without MX but with an address record gives itself with preference 0
     * @param domain the domain
     * @param sb a buffer
     * @return a set of SMTPServer, never null
     */
    public static HashSet<Object> getMXLookup(FBMSString domain, FBMSStringBuilder sb) {
        HashSet<Object> result = new HashSet<Object>();
        try {
            String asciiDomain = toASCIIDomain(domain);
            if (asciiDomain.isEmpty()) {
                return result;
            }
            for (String record : getDNSRecords(asciiDomain, "MX")) {
                String[] parts = record.trim().split("\\s+");
                if (parts.length < 2) {
                    continue;
                }
                String host = withoutTrailingDot(parts[1]);
                if (host.isEmpty()) {
                    continue;
                }
                result.add(SMTPServer.construct(Integer.parseInt(parts[0]), FBMSString.construct(host)));
            }
            if (result.isEmpty() && !getIPAdressesByHostName(FBMSString.construct(asciiDomain), sb).isEmpty()) {
                result.add(SMTPServer.construct(0, FBMSString.construct(asciiDomain)));
            }
        } catch (Throwable ex) {
        }
        return result;
    }

    /**
     * Returns s without the enclosing brackets of an address literal "[...]"
     */
    private static String withoutBrackets(String s) {
        if (s.startsWith("[") && s.endsWith("]")) {
            return s.substring(1, s.length() - 1);
        }
        return s;
    }

    /**
     * Reverse lookup of an IP address
     * @param ip the IP address
     * @param sb a buffer
     * @return a set of FBMSString host names, never null
     */
    public static HashSet<Object> getPTRLookup(FBMSString ip, FBMSStringBuilder sb) {
        HashSet<Object> result = new HashSet<Object>();
        try {
            String ipStr = withoutBrackets(ip.toString().trim());
            if (ipStr.toLowerCase(Locale.ENGLISH).startsWith("ipv6:")) {
                ipStr = ipStr.substring(5);
            }
            if (!FBMSString.isIPAddress(FBMSString.construct(ipStr))) {
                return result;
            }
            byte[] address = InetAddress.getByName(ipStr).getAddress();
            StringBuilder name = new StringBuilder(80);
            if (address.length == 4) {
                for (int i = 3; i >= 0; i--) {
                    name.append(address[i] & 0xff).append('.');
                }
                name.append("in-addr.arpa");
            } else {
                for (int i = address.length - 1; i >= 0; i--) {
                    name.append(Integer.toHexString(address[i] & 0x0f)).append('.');
                    name.append(Integer.toHexString((address[i] >> 4) & 0x0f)).append('.');
                }
                name.append("ip6.arpa");
            }
            for (String record : getDNSRecords(name.toString(), "PTR")) {
                String host = withoutTrailingDot(record);
                if (!host.isEmpty()) {
                    result.add(FBMSString.construct(host));
                }
            }
        } catch (Throwable ex) {
        }
        return result;
    }

    /**
     * A and AAAA lookup
     * @param host the host name or an IP address
     * @param sb a buffer
     * @return a set of IPAddress, never null
     */
    public static HashSet<Object> getIPAdressesByHostName(FBMSString host, FBMSStringBuilder sb) {
        HashSet<Object> result = new HashSet<Object>();
        try {
            String h = withoutBrackets(host.toString().trim());
            if (h.isEmpty()) {
                return result;
            }
            FBMSString hStr = FBMSString.construct(h);
            if (FBMSString.isIPAddress(hStr)) {
                result.add(h.indexOf(':') >= 0 ? IPAddress.constructIPV6Address(hStr) : IPAddress.constructIPV4Address(hStr));
                return result;
            }
            String asciiHost = toASCIIDomain(hStr);
            for (String record : getDNSRecords(asciiHost, "A")) {
                result.add(IPAddress.constructIPV4Address(FBMSString.construct(record.trim())));
            }
            for (String record : getDNSRecords(asciiHost, "AAAA")) {
                result.add(IPAddress.constructIPV6Address(FBMSString.construct(record.trim())));
            }
            if (result.isEmpty() && useSystemDNSServers()) {
                // the system resolver also knows the hosts file (e.g. localhost)
                for (InetAddress address : InetAddress.getAllByName(asciiHost)) {
                    FBMSString ipStr = FBMSString.construct(address.getHostAddress());
                    result.add(address.getAddress().length == 16 ? IPAddress.constructIPV6Address(ipStr) : IPAddress.constructIPV4Address(ipStr));
                }
            }
        } catch (Throwable ex) {
        }
        return result;
    }

    /*
     * ******************************************************************************
     * T L S
     */

    private static SSLContext trustAllClientContext = null;

    /**
     * Starts TLS as server on an accepted socket with the keystore of tlsData
     * @param tlsData the keystore settings
     * @param socket the connected socket
     * @return the SSL socket after the handshake
     */
    public static Socket negotiateTLSAsServer(TLSData tlsData, Socket socket) throws Throwable {
        SSLSocketFactory factory = TLSData.getSSLContext(tlsData).getSocketFactory();
        SSLSocket sslSocket = (SSLSocket) factory.createSocket(socket, socket.getInetAddress().getHostAddress(), socket.getPort(), true);
        sslSocket.setUseClientMode(false);
        sslSocket.setSoTimeout(socket.getSoTimeout());
        sslSocket.startHandshake();
        return sslSocket;
    }

    /**
     * Starts TLS as client on a connected socket. With a host name (a relay or POP3 server the user named), Java's trust
     * store must trust the server certificate and the certificate must name the host; without one (opportunistic
     * encryption to an MX host) server certificates are not checked.
     * @param tlsData the keystore settings of the clients
     * @param hostName the configured host name of the server, or null
     * @param socket the connected socket
     * @return the SSL socket after the handshake
     */
    public static Socket negotiateTLSAsClient(TLSData tlsData, FBMSString hostName, Socket socket) throws Throwable {
        SSLSocketFactory factory = (hostName == null ? getClientSSLContext(tlsData) : TLSData.getSSLContext(tlsData)).getSocketFactory();
        SSLSocket sslSocket = (SSLSocket) factory.createSocket(socket, hostName == null ? socket.getInetAddress().getHostAddress() : hostName.toString(), socket.getPort(), true);
        sslSocket.setUseClientMode(true);
        if (hostName != null) {
            SSLParameters sslParameters = sslSocket.getSSLParameters();
            sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
            sslSocket.setSSLParameters(sslParameters);
        }
        sslSocket.setSoTimeout(socket.getSoTimeout());
        sslSocket.startHandshake();
        return sslSocket;
    }

    private static synchronized SSLContext getClientSSLContext(TLSData tlsData) throws Throwable {
        TrustManager[] trustAll = new TrustManager[]{
            new X509TrustManager() {
                public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                    return new java.security.cert.X509Certificate[0];
                }

                public void checkClientTrusted(java.security.cert.X509Certificate[] certs, String authType) {
                }

                public void checkServerTrusted(java.security.cert.X509Certificate[] certs, String authType) {
                }
            }
        };
        if (trustAllClientContext == null) {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, trustAll, new SecureRandom());
            trustAllClientContext = context;
        }
        return trustAllClientContext;
    }

    /*
     * ******************************************************************************
     * F A I L E D   L O G I N S   A N D   T H R E A D   C O U N T E R S
     */

    /**
     * Counts a failed login of the client IP
     */
    public static void addFailedLoginAttempt(FBMSString ip) {
        long now = System.currentTimeMillis();
        synchronized (failedLogins) {
            long[] entry = failedLogins.get(ip);
            if (entry == null || now - entry[1] > failedLoginsExpiryInMilliseconds) {
                entry = new long[]{0, now};
                failedLogins.put(ip, entry);
            }
            entry[0]++;
            entry[1] = now;
        }
    }

    /**
     * Clears the failed logins of the client IP after a successful login
     */
    public static void removeFailedLogin(FBMSString ip) {
        synchronized (failedLogins) {
            failedLogins.remove(ip);
        }
    }

    /**
     * Number of failed logins of the client IP within the last hour
     */
    public static int getNumberOfFailedLogins(FBMSString ip) {
        synchronized (failedLogins) {
            long[] entry = failedLogins.get(ip);
            if (entry == null) {
                return 0;
            }
            if (System.currentTimeMillis() - entry[1] > failedLoginsExpiryInMilliseconds) {
                failedLogins.remove(ip);
                return 0;
            }
            return (int) entry[0];
        }
    }

    public static int getNumberOfClientAndProcessingThreads() {
        synchronized (threadCounterLock) {
            return numberOfMailDeliveryThreads + numberOfPOP3ClientThreads + numberOfPOP3ProcessingThreads + numberOfSMTPProcessingThreads;
        }
    }

    public static void increaseNumberOfMailDeliveryThreads() {
        synchronized (threadCounterLock) {
            numberOfMailDeliveryThreads++;
        }
    }

    public static void decreaseNumberOfMailDeliveryThreads() {
        synchronized (threadCounterLock) {
            numberOfMailDeliveryThreads--;
        }
    }

    public static void increaseNumberOfPOP3ClientThreads() {
        synchronized (threadCounterLock) {
            numberOfPOP3ClientThreads++;
        }
    }

    public static void decreaseNumberOfPOP3ClientThreads() {
        synchronized (threadCounterLock) {
            numberOfPOP3ClientThreads--;
        }
    }

    public static void increaseNumberOfPOP3ProcessingThreads() {
        synchronized (threadCounterLock) {
            numberOfPOP3ProcessingThreads++;
        }
    }

    public static void decreaseNumberOfPOP3ProcessingThreads() {
        synchronized (threadCounterLock) {
            numberOfPOP3ProcessingThreads--;
        }
    }

    public static void increaseNumberOfSMTPProcessingThreads() {
        synchronized (threadCounterLock) {
            numberOfSMTPProcessingThreads++;
        }
    }

    public static void decreaseNumberOfSMTPProcessingThreads() {
        synchronized (threadCounterLock) {
            numberOfSMTPProcessingThreads--;
        }
    }

    /*
     * ******************************************************************************
     * M A I L S
     */

    /**
     * Returns the system folder of the given name or null if the folders are not loaded
     */
    private static Folder getSystemFolder(FBMSString folderName, MailServiceAccount account) {
        if (folderName == inboxFolderName) {
            return MailServiceAccount.getInboxFolder(account);
        }
        if (folderName == spamFolderName) {
            return MailServiceAccount.getSpamFolder(account);
        }
        if (folderName == sentFolderName) {
            return MailServiceAccount.getSentFolder(account);
        }
        if (folderName == draftsFolderName) {
            return MailServiceAccount.getDraftsFolder(account);
        }
        return MailServiceAccount.getDeletedFolder(account);
    }

    /**
     * Writes the mail encrypted into the mails folder of the account and adds it to the system folder
     * @param mail the mail with its content
     * @param account the account
     * @param folderName one of the system folder names
     * @param withOwnReturnPath write the own Return-Path line too
     * @param wasRead the read flag
     * @param sb a buffer
     * @return the new mail ID
     */
    private static FBMSString saveMailInFolder(Mail mail, MailServiceAccount account, FBMSString folderName,
            boolean withOwnReturnPath, boolean wasRead, FBMSStringBuilder sb) throws Throwable {
        MailContent content = Mail.getMailContent(mail);
        long now = System.currentTimeMillis();
        FBMSString guid = getNewGUID2(now);
        File mailFile = new File(MailServiceAccount.getAbsoluteMailsFolderPath(account).toString() + pathSeparator + guid);
        boolean inbox = folderName == inboxFolderName;
        int fileSize;
        FileOutputStream fs = null;
        if (inbox) {
            MailServiceAccount.increaseNumberOfInboxWriteOperations(account);
        }
        try {
            fs = new FileOutputStream(mailFile);
            if (withOwnReturnPath) {
                fileSize = MailContent.writeToEncDefl(fs, guid, account, content);
            } else {
                fileSize = MailContent.writeToWithoutReturnPathEncDefl(fs, guid, account, content);
            }
        } catch (Throwable ex) {
            try {
                fs.close();
            } catch (Throwable e) {
            }
            if (inbox) {
                MailServiceAccount.decreaseNumberOfInboxWriteOperations(account);
            }
            mailFile.delete();
            throw new Throwable(ex.toString(), ex);
        }
        try {
            fs.close();
        } catch (Throwable e) {
        }
        MailInfo mailInfo;
        try {
            mailInfo = MailInfo.construct(guid, now, fileSize, mailFile, mail, sb);
            MailServiceAccount.increaseUsedStorageInByte(fileSize, account);
        } finally {
            if (inbox) {
                MailServiceAccount.decreaseNumberOfInboxWriteOperations(account);
            }
        }
        FBMSString mailID = guid;
        HashSet<Session> currentSessions = MailServiceAccount.getCurrentSessions(account);
        synchronized (currentSessions) {
            MailServiceAccount.saveNewMail(mailInfo, wasRead ? "100" : "000", folderName, account);
            Folder folder = getSystemFolder(folderName, account);
            if (folder != null) {
                FBMSString refID = MailInfo.getRefID(mailInfo);
                mailID = refID;
                FolderMailInfo fMailInfo = FolderMailInfo.construct(refID, wasRead, false, false, mailInfo);
                Folder.addMail(refID, fMailInfo, folder);
                notifyIncomingMail(fMailInfo, folder, account);
            }
        }
        return mailID;
    }

    /**
     * Sends the incomingMailsNotification for one new mail to all sessions of the account
     */
    private static void notifyIncomingMail(FolderMailInfo fMailInfo, Folder folder, MailServiceAccount account) {
        try {
            if (MailServiceAccount.getNumberOfCurrentSessions(account) == 0) {
                return;
            }
            FBMSStringBuilder sb = FBMSStringBuilder.construct(1000);
            sb.append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><notifyResponse xmlns=\"http://FB-MailService/notify\">");
            sb.append("<incomingMailsNotification xmlns=\"\"><folderID xmlns=\"\">").append(Folder.getFolderID(folder)).append("</folderID><usedStorageInByte xmlns=\"\">").append(MailServiceAccount.getUsedStorageInByte(account)).append("</usedStorageInByte><numberOfMails xmlns=\"\">").append(Folder.getNumberOfMails(folder)).append("</numberOfMails><numberOfUnreadMails xmlns=\"\">").append(Folder.getNumberOfUnreadMails(folder)).append("</numberOfUnreadMails><numberOfBytes xmlns=\"\">").append(Folder.getNumberOfBytes(folder)).append("</numberOfBytes>");
            sb.append("<incomingMail xmlns=\"\">");
            FolderMailInfo.appendFieldsSerialized(sb, fMailInfo);
            sb.append("</incomingMail></incomingMailsNotification>");
            sb.append("</notifyResponse></s:Body></s:Envelope>");
            MailServiceAccount.notifyAllSessions(account, FBMSStringBuilder.getBufferUTF8Deflated(sb));
        } catch (Throwable e) {
        }
    }

    /**
     * Throws if the account has used up its storage quota (logged once)
     */
    private static void checkStorageQuota(MailServiceAccount account, FBMSStringBuilder sb) throws Throwable {
        if (MailServiceAccount.getUsedStorageInByte(account) >= MailServiceAccount.getStorageQuotaInByte(account)) {
            FBMSString sizeText = getSizeText(MailServiceAccount.getStorageQuotaInByte(account), FBMSString.space, null, sb);
            if (!MailServiceAccount.getLoggedUsedStorageExceededStorageQuota(account)) {
                addLogEntry(null, 761, new Object[]{account, sizeText});
                MailServiceAccount.setLoggedUsedStorageExceededStorageQuota(true, account);
            }
            throw new Throwable("Storage quota exceeded / Speicherkontingent überschritten: " + account + " (" + sizeText + ")");
        }
    }

    /**
     * Stores a copy of a mail sent by an own account in its Sent folder
     */
    public static void copySentMailContentToSentFolder(Mail mail, MailServiceAccount account, FBMSStringBuilder sb) throws Throwable {
        saveMailInFolder(mail, account, sentFolderName, false, true, sb);
    }

    /**
     * Saves a mail as new draft
     * @return the new mail ID
     */
    public static FBMSString saveMailContentInDraftsFolder(Mail mail, MailServiceAccount account, FBMSStringBuilder sb) throws Throwable {
        return saveMailInFolder(mail, account, draftsFolderName, false, true, sb);
    }

    /**
     * Replaces a draft whose mail file is shared with other folders by a new mail
     * @return the new mail ID
     */
    public static FBMSString saveMailContentInDraftsFolder(FolderMailInfo fMailInfo, Mail mail, Folder draftsFolder,
            MailServiceAccount account, FBMSStringBuilder sb) throws Throwable {
        FBMSString newMailID = saveMailInFolder(mail, account, draftsFolderName, false, true, sb);
        ArrayList<FBMSString> oldMailIDs = new ArrayList<FBMSString>();
        oldMailIDs.add(FolderMailInfo.getID(fMailInfo));
        Folder.deleteMails(oldMailIDs, draftsFolder, account, sb);
        return newMailID;
    }

    /**
     * Local delivery of a spam mail: marked Inbox if the account marks subjects, else the Spam folder
     * @return false on failure
     */
    public static boolean handleSpam(Mail mail, DeliveryData delData, FBMSStringBuilder sb) throws Throwable {
        MailServiceAccount account = DeliveryData.getRecipientAccount(delData);
        if (account == null) {
            return false;
        }
        checkStorageQuota(account, sb);
        if (MailServiceAccount.getMarkSubject(account)) {
            markSubjectLine(mail, account, sb);
            if (!relayAfterFiltering(mail, delData, account)) {
                saveMailInFolder(mail, account, inboxFolderName, true, false, sb);
            }
        } else {
            saveMailInFolder(mail, account, spamFolderName, true, false, sb);
        }
        return true;
    }

    /**
     * Local delivery of a clean mail into the Inbox (a stale subject marker is removed)
     * @return false on failure
     */
    public static boolean handleNoSpam(Mail mail, DeliveryData delData, FBMSStringBuilder sb) throws Throwable {
        MailServiceAccount account = DeliveryData.getRecipientAccount(delData);
        if (account == null) {
            return false;
        }
        checkStorageQuota(account, sb);
        if (MailServiceAccount.getMarkSubject(account)) {
            FBMSString marker = MailServiceAccount.getSubjectMarker(account);
            if (marker != null && !marker.isEmpty() && FBMSString.endsWith(Mail.getDecodedSubject(mail, sb), marker)) {
                handleDeMarkSubject(mail, account, sb);
            }
        }
        if (!relayAfterFiltering(mail, delData, account)) {
            saveMailInFolder(mail, account, inboxFolderName, true, false, sb);
        }
        handleAutoRespondOrRelay(mail, account, sb);
        return true;
    }

    /**
     * Server setting "Relay mails after filtering" (filtering gateway): a filtered mail for the Inbox goes with its envelope
     * sender and recipient to the relay server of "Relay mails to" instead (the Spam folder stays local)
     * @return false if relaying is off
     */
    private static boolean relayAfterFiltering(Mail mail, DeliveryData delData, MailServiceAccount account) throws Throwable {
        if (!ApplicationData.getRelayMails(applicationData)) {
            return false;
        }
        sendAutoMail(Mail.getMailContent(mail), Mail.getKindOfMail(mail), Mail.getSenderAddress(mail), DeliveryData.getRecipientAddress(delData),
                account, ApplicationData.getSMTPAccountToUseForRelay(applicationData));
        return true;
    }

    /**
     * Within the account's time window (autoRespondOrRelayMails, from/to): sends the auto response (autoRespondSubject,
     * autoRespondContent) from the address the mail was delivered to, to its Reply-To or else its sender, and relays
     * the mail to autoRelayToAccountName. Own automatic mails (DSN, auto response, reminder) are neither answered nor relayed.
     * The response goes with the empty envelope sender of its Return-Path; a mail that is itself automatic (empty envelope
     * sender, Auto-Submitted other than "no") is not answered.
     */
    private static void handleAutoRespondOrRelay(Mail mail, MailServiceAccount account, FBMSStringBuilder sb) {
        if (Mail.getKindOfMail(mail) != Mail.noAutoMail || !MailServiceAccount.getAutoRespondOrRelayMails(account)) {
            return;
        }
        long now = System.currentTimeMillis();
        MailAddress ownAddress = Mail.getRecipientAddressForAutoResponse(mail);
        if (ownAddress == null || MailAddress.isRawAddressEmpty(ownAddress)) {
            ownAddress = MailAddress.construct(MailServiceAccount.getAccountNameToLower(account));
        }
        try {
            MailAddress to = Mail.getReplyToAddress(mail, sb);
            if (to == null || MailAddress.isRawAddressEmpty(to)) {
                to = Mail.getSenderAddress(mail);
            }
            if (MailServiceAccount.getAutoRespondMailsNow(now, account) && to != null && !MailAddress.isRawAddressEmpty(to)
                    && !Mail.getIsAutoSubmitted(mail, sb)) {
                FBMSStringBuilder mailSB = FBMSStringBuilder.construct(1000);
                mailSB.appendWithCRLF("Return-Path: <>");
                mailSB.append("Date: ");
                appendRFC2822DateTimeString(now, mailSB);
                mailSB.appendCRLF();
                mailSB.append("Subject: ");
                convertToQuotedPrintableUTF8StringIfNecessaryAndAppend(MailServiceAccount.getAutoRespondSubject(account), '\t', mailSB);
                mailSB.appendCRLF();
                mailSB.append("From: <").append(MailAddress.getAsciiAddress(ownAddress)).appendWithCRLF(">");
                mailSB.append("To: <").append(MailAddress.getAsciiAddress(to)).appendWithCRLF(">");
                mailSB.appendWithCRLF("Auto-Submitted: auto-replied");
                mailSB.appendWithCRLF("MIME-Version: 1.0");
                mailSB.appendWithCRLF("Content-Type: text/plain; charset=\"utf-8\"");
                mailSB.appendWithCRLF("Content-Transfer-Encoding: 8bit");
                mailSB.append("Mailer: ").append(fullApplicationNameDE).append(' ').appendWithCRLF(now).appendCRLF();
                mailSB.appendWithCRLFAfter78Chars(MailServiceAccount.getAutoRespondContent(account));
                sendAutoMail(MailContent.construct(17, FBMSStringBuilder.getBufferUTF8(mailSB)), Mail.ownAutoRespondMail, MailAddress.emptyMailAddress, to, account, null);
            }
        } catch (Throwable ex) {
            addLogEntry("Auto response of " + account + " failed / Auto-Antwort von " + account + " fehlgeschlagen: " + getStackTrace(ex));
        }
        try {
            FBMSString relayTo = MailServiceAccount.getAutoRelayToAccountName(account);
            if (MailServiceAccount.getAutoRelayMailsNow(now, account) && relayTo != null && !relayTo.trim().isEmpty()) {
                sendAutoMail(Mail.getMailContent(mail), Mail.noAutoMail, ownAddress, MailAddress.construct(relayTo.trim()), account, null);
            }
        } catch (Throwable ex) {
            addLogEntry("Auto relay of " + account + " failed / Auto-Weiterleitung von " + account + " fehlgeschlagen: " + getStackTrace(ex));
        }
    }

    /**
     * Hands a mail of the account to one recipient to the MailSender (as CalendarEntry's reminder mails), with a relay
     * account always as non-local recipient via that server
     */
    private static void sendAutoMail(MailContent content, int kindOfMail, MailAddress from, MailAddress to, MailServiceAccount account,
            SMTPAccount relayAccount) throws Throwable {
        long now = System.currentTimeMillis();
        ArrayList<DeliveryData> localRecipients = new ArrayList<DeliveryData>();
        HashMap<FBMSString, ArrayList<DeliveryData>> nonLocalRecipients = new HashMap<FBMSString, ArrayList<DeliveryData>>();
        if (relayAccount == null && ApplicationData.isValidDomain(MailAddress.getUmlautDomain(to), applicationData)) {
            MailServiceAccount recipientAccount = ApplicationData.getAccountByMailAddressValidDomain(to, applicationData);
            if (recipientAccount == null) {
                return;
            }
            localRecipients.add(DeliveryData.construct(recipientAccount, to, false));
        } else {
            ArrayList<DeliveryData> recipients = new ArrayList<DeliveryData>();
            recipients.add(DeliveryData.construct(null, to, false));
            nonLocalRecipients.put(MailAddress.getUmlautDomain(to), recipients);
        }
        Mail autoMail = Mail.construct(new File(smtpFolderPathSep + getNewGUID2(now)));
        Mail.setKindOfMail(kindOfMail, autoMail);
        Mail.setMailContent(content, autoMail);
        Mail.setSenderAccount(account, autoMail);
        Mail.setSMTPAccount(relayAccount != null ? relayAccount : MailServiceAccount.getSMTPAccount(account), autoMail);
        Mail.setSenderAddress(from, autoMail);
        Mail.setLocalRecipients(localRecipients, autoMail);
        Mail.setNonLocalRecipients(nonLocalRecipients, autoMail);
        Mail.setNextDeliveryDate(now, autoMail);
        Mail.setNumberOfDeliveryAttempts(0, autoMail);
        MailSender.startMailDeliveryThreadWriteFilesInternal(autoMail);
    }

    /**
     * Appends the subject marker of the account to the Subject header
     */
    public static void markSubjectLine(Mail mail, MailServiceAccount account, FBMSStringBuilder sb) throws Throwable {
        FBMSString marker = MailServiceAccount.getSubjectMarker(account);
        if (marker == null || marker.isEmpty()) {
            return;
        }
        FBMSString subject = Mail.getDecodedSubject(mail, sb);
        if (FBMSString.endsWith(subject, marker)) {
            return;
        }
        FBMSStringBuilder subjectSB = FBMSStringBuilder.construct(subject.length() + marker.length() + 1);
        if (!subject.isEmpty()) {
            subjectSB.append(subject).append(' ');
        }
        subjectSB.append(marker);
        replaceSubject(mail, FBMSStringBuilder.toFBMSString(subjectSB));
    }

    /**
     * Removes the subject marker of the account from the end of the Subject header
     */
    public static void handleDeMarkSubject(Mail mail, MailServiceAccount account, FBMSStringBuilder sb) throws Throwable {
        FBMSString marker = MailServiceAccount.getSubjectMarker(account);
        if (marker == null || marker.isEmpty()) {
            return;
        }
        FBMSString subject = Mail.getDecodedSubject(mail, sb);
        if (!FBMSString.endsWith(subject, marker)) {
            return;
        }
        replaceSubject(mail, FBMSString.trim(subject.substring(0, subject.length() - marker.length())));
    }

    /**
     * Replaces the Subject header of the mail content (inserted after the own Return-Path line if missing)
     */
    private static void replaceSubject(Mail mail, FBMSString newSubject) {
        MailContent content = Mail.getMailContent(mail);
        byte[] buf = MailContent.getBuffer(content);
        int count = MailContent.getSize(true, content);
        int ownReturnPathLength = MailContent.getOwnReturnPathLength(content);

        // find the header end and the Subject field (with its folded lines)
        int subjectStart = -1;
        int subjectEnd = -1;
        int lineStart = ownReturnPathLength;
        while (lineStart < count) {
            int lineEnd = lineStart;
            while (lineEnd < count && buf[lineEnd] != '\n') {
                lineEnd++;
            }
            int next = lineEnd < count ? lineEnd + 1 : count;
            int len = lineEnd - lineStart;
            if (len == 0 || (len == 1 && buf[lineStart] == '\r')) {
                break; // end of the header
            }
            if (subjectStart >= 0 && subjectEnd < 0) {
                if (buf[lineStart] == ' ' || buf[lineStart] == '\t') {
                    lineStart = next;
                    continue;
                }
                subjectEnd = lineStart;
            }
            if (subjectStart < 0 && len >= 8 && new String(buf, lineStart, 8, iso_8859_1Charset).equalsIgnoreCase("subject:")) {
                subjectStart = lineStart;
            }
            lineStart = next;
        }
        if (subjectStart >= 0 && subjectEnd < 0) {
            subjectEnd = lineStart;
        }
        if (subjectStart < 0) {
            subjectStart = subjectEnd = ownReturnPathLength;
        }

        FBMSStringBuilder headerSB = FBMSStringBuilder.construct(newSubject.length() + 30);
        headerSB.append("Subject: ");
        convertToQuotedPrintableUTF8StringIfNecessaryAndAppend(newSubject, ' ', headerSB);
        headerSB.append("\r\n");
        byte[] header = headerSB.toString().getBytes(iso_8859_1Charset);

        byte[] newBuf = new byte[count - (subjectEnd - subjectStart) + header.length];
        System.arraycopy(buf, 0, newBuf, 0, subjectStart);
        System.arraycopy(header, 0, newBuf, subjectStart, header.length);
        System.arraycopy(buf, subjectEnd, newBuf, subjectStart + header.length, count - subjectEnd);
        Mail.setMailContent(MailContent.construct(ownReturnPathLength, newBuf), mail);
        Mail.setDecodedSubject(newSubject, mail);
    }

    /**
     * Sends the mailChangedNotification of a re-saved mail to all sessions of the account
     */
    public static void conductMailChangedNotification(FolderMailInfo fMailInfo, Folder folder, FBMSString id,
            MailServiceAccount account, FBMSStringBuilder sb) throws Throwable {
        if (MailServiceAccount.getNumberOfCurrentSessions(account) == 0) {
            return;
        }
        sb.setLength(0);
        sb.append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><notifyResponse xmlns=\"http://FB-MailService/notify\">");
        sb.append("<mailChangedNotification xmlns=\"\"><folderID xmlns=\"\">").append(Folder.getFolderID(folder)).append("</folderID><changedMailID xmlns=\"\">").append(id).append("</changedMailID><usedStorageInByte xmlns=\"\">").append(MailServiceAccount.getUsedStorageInByte(account)).append("</usedStorageInByte><numberOfMails xmlns=\"\">").append(Folder.getNumberOfMails(folder)).append("</numberOfMails><numberOfUnreadMails xmlns=\"\">").append(Folder.getNumberOfUnreadMails(folder)).append("</numberOfUnreadMails><numberOfBytes xmlns=\"\">").append(Folder.getNumberOfBytes(folder)).append("</numberOfBytes>");
        sb.append("<mail xmlns=\"\">");
        FolderMailInfo.appendFieldsSerialized(sb, fMailInfo);
        sb.append("</mail></mailChangedNotification>");
        sb.append("</notifyResponse></s:Body></s:Envelope>");
        MailServiceAccount.notifyAllSessions(account, FBMSStringBuilder.getBufferUTF8Deflated(sb));
    }

    private static void appendAddressDataField(String name, FBMSString value, boolean escape, FBMSStringBuilder sb) {
        if (value == null || value.isEmpty()) {
            return;
        }
        sb.append('<').append(name).append(" xmlns=\"\">");
        if (escape) {
            FBMSString.escapeCharactersAndAppend(value, sb);
        } else {
            sb.append(value);
        }
        sb.append("</").append(name).append('>');
    }

    /**
     * Builds the deflated notification addressDataAddedNotification of a new address book entry
     * @param guid the key of the entry
     * @param ad the entry
     * @param sb a buffer
     * @return the deflated SOAP content
     */
    public static ByteBuffer getNotifyContentAddressDataAdded(FBMSString guid, AddressData ad, FBMSStringBuilder sb) {
        sb.setLength(0);
        sb.append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><notifyResponse xmlns=\"http://FB-MailService/notify\">");
        sb.append("<addressDataAddedNotification xmlns=\"\"><addressData xmlns=\"\">");
        sb.append("<guid xmlns=\"\">").append(guid).append("</guid><isPublic xmlns=\"\">").append(getStringRepresentationToLower(ad.isPublic)).append("</isPublic>");
        appendAddressDataField("mailAddress", ad.mailAddress, true, sb);
        appendAddressDataField("imageFileContentBase64Encoded", ad.imageFileContentBase64Encoded, false, sb);
        appendAddressDataField("firstName", ad.firstName, true, sb);
        appendAddressDataField("lastName", ad.lastName, true, sb);
        appendAddressDataField("privateStreet", ad.privateStreet, true, sb);
        appendAddressDataField("privateZipCode", ad.privateZipCode, true, sb);
        appendAddressDataField("privateCity", ad.privateCity, true, sb);
        appendAddressDataField("privateState", ad.privateState, true, sb);
        appendAddressDataField("privateCountry", ad.privateCountry, true, sb);
        appendAddressDataField("privatePhoneNumber", ad.privatePhoneNumber, true, sb);
        appendAddressDataField("privateFax", ad.privateFax, true, sb);
        appendAddressDataField("privateWebSite", ad.privateWebSite, true, sb);
        appendAddressDataField("birthday", ad.birthday, true, sb);
        appendAddressDataField("mobilePhoneNumber", ad.mobilePhoneNumber, true, sb);
        appendAddressDataField("businessStreet", ad.businessStreet, true, sb);
        appendAddressDataField("businessZipCode", ad.businessZipCode, true, sb);
        appendAddressDataField("businessCity", ad.businessCity, true, sb);
        appendAddressDataField("businessState", ad.businessState, true, sb);
        appendAddressDataField("businessCountry", ad.businessCountry, true, sb);
        appendAddressDataField("businessPhoneNumber", ad.businessPhoneNumber, true, sb);
        appendAddressDataField("businessFax", ad.businessFax, true, sb);
        appendAddressDataField("businessWebSite", ad.businessWebSite, true, sb);
        appendAddressDataField("role", ad.role, true, sb);
        appendAddressDataField("company", ad.company, true, sb);
        appendAddressDataField("miscellaneous", ad.miscellaneous, true, sb);
        sb.append("</addressData></addressDataAddedNotification>");
        sb.append("</notifyResponse></s:Body></s:Envelope>");
        return FBMSStringBuilder.getBufferUTF8Deflated(sb);
    }

    /**
     * Adds the address to the black list (true) or the white list (false) of the account
     * @return false if it is already listed or invalid
     */
    public static boolean addAddressToList(boolean blacklist, MailAddress address, MailServiceAccount account, FBMSStringBuilder sb) {
        try {
            FBMSString umlautAddress = MailAddress.getUmlautAddress(address);
            if (umlautAddress == null || umlautAddress.isEmpty()) {
                return false;
            }
            HashSet<FBMSString> list = blacklist ? MailServiceAccount.getBlacklist(account) : MailServiceAccount.getWhitelist(account);
            synchronized (list) {
                if (!list.add(umlautAddress)) {
                    return false;
                }
                FileOperations.writeList(blacklist, list, account, sb);
            }
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Adds the addresses to the black list (true) or the white list (false) of the account, written once
     */
    public static void addAddressesToList(boolean blacklist, HashSet<MailAddress> addresses, MailServiceAccount account, FBMSStringBuilder sb) {
        if (account == null || addresses == null || addresses.isEmpty()) {
            return;
        }
        HashSet<FBMSString> list = blacklist ? MailServiceAccount.getBlacklist(account) : MailServiceAccount.getWhitelist(account);
        synchronized (list) {
            boolean changed = false;
            for (MailAddress address : addresses) {
                FBMSString umlautAddress = MailAddress.getUmlautAddress(address);
                if (umlautAddress != null && !umlautAddress.isEmpty() && list.add(umlautAddress)) {
                    changed = true;
                }
            }
            if (changed) {
                FileOperations.writeList(blacklist, list, account, sb);
            }
        }
    }

    /**
     * The recipients the account has addressed today (shared set, emptied at midnight)
     */
    public static HashSet<MailAddress> getRecipientsAddressedToday(MailServiceAccount account) {
        synchronized (recipientsAddressedToday) {
            Calendar c = Calendar.getInstance();
            long today = c.get(Calendar.YEAR) * 1000L + c.get(Calendar.DAY_OF_YEAR);
            if (today != recipientsAddressedTodayDay) {
                for (HashSet<MailAddress> set : recipientsAddressedToday.values()) {
                    synchronized (set) {
                        set.clear();
                    }
                }
                recipientsAddressedTodayDay = today;
            }
            HashSet<MailAddress> set = recipientsAddressedToday.get(account);
            if (set == null) {
                set = new HashSet<MailAddress>();
                recipientsAddressedToday.put(account, set);
            }
            return set;
        }
    }

    /**
     * Registers mail files whose last reference was removed: deleted at once when "Delete mails at" is -1,
     * else at that time of day
     */
    public static void registerMailsForDeleting(MailServiceAccount account, ArrayList<MailInfo> mails) {
        synchronized (mailFilesToDelete) {
            for (MailInfo mailInfo : mails) {
                File f = MailInfo.getMailFile(mailInfo);
                if (f != null) {
                    mailFilesToDelete.add(f);
                }
            }
        }
        ApplicationData appData = applicationData;
        if (appData == null || ApplicationData.getDeleteMailsAt(appData) < 0) {
            deleteMails();
        }
    }

    /**
     * Returns a copy of the elements and empties the collection (under its lock)
     */
    private static <T> ArrayList<T> takeAll(Collection<T> collection) {
        synchronized (collection) {
            ArrayList<T> elements = new ArrayList<T>(collection);
            collection.clear();
            return elements;
        }
    }

    /**
     * Deletes the registered mail files now
     */
    public static void deleteMails() {
        for (File f : takeAll(mailFilesToDelete)) {
            try {
                if (f.exists() && !f.delete()) {
                    synchronized (mailFilesToDelete) {
                        mailFilesToDelete.add(f); // try again next time
                    }
                }
            } catch (Throwable e) {
            }
        }
    }

    /*
     * ******************************************************************************
     * S T A R T   A N D   S T O P
     */

    private static final int kindSMTP = 0;
    private static final int kindPOP3 = 1;
    private static final int kindHTTP = 2;
    private static final java.util.Set<Socket> acceptedSockets = java.util.Collections.newSetFromMap(new java.util.WeakHashMap<Socket, Boolean>());
    private static final java.util.Set<POP3Processing> activePOP3Processings = java.util.Collections.newSetFromMap(new java.util.WeakHashMap<POP3Processing, Boolean>());

    /**
     * Reads a resource of the program (jar entry or class path)
     * @return the bytes or null
     */
    private static byte[] readInResource(String name) {
        InputStream is = null;
        try {
            if (mailServiceJarFile != null) {
                JarEntry jarEntry = mailServiceJarFile.getJarEntry(name);
                if (jarEntry != null) {
                    is = mailServiceJarFile.getInputStream(jarEntry);
                }
            }
            if (is == null) {
                is = GeneralHelper.class.getClassLoader().getResourceAsStream(name);
            }
            if (is == null) {
                return null;
            }
            return is.readAllBytes();
        } catch (Throwable ex) {
            return null;
        } finally {
            try {
                is.close();
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Reads the configuration: the file FB-MailService.conf of the data folder, else the default of the jar
     */
    private static ApplicationData readInConfig(FBMSStringBuilder sb) {
        ApplicationData appData = null;
        if (absoluteConfigFile.isFile()) {
            try {
                appData = FileOperations.readInConfig(absoluteConfigFile, sb);
            } catch (Throwable ex) {
                appData = null;
            }
        }
        if (appData != null) {
            return appData;
        }
        String name = resourcesPath + applicationName + ".conf";
        try {
            if (mailServiceJarFile != null) {
                JarEntry jarEntry = mailServiceJarFile.getJarEntry(name);
                if (jarEntry != null) {
                    return FileOperations.readInConfig(jarEntry, sb);
                }
            }
            URL url = GeneralHelper.class.getClassLoader().getResource(name);
            if (url != null && "file".equals(url.getProtocol())) {
                return FileOperations.readInConfig(new File(url.toURI()), sb);
            }
            // default configuration from elsewhere on the class path: copied to a temporary file
            byte[] content = readInResource(name);
            if (content != null) {
                File tmp = File.createTempFile(applicationName, ".conf");
                try {
                    FileOutputStream fs = new FileOutputStream(tmp);
                    try {
                        fs.write(content);
                    } finally {
                        fs.close();
                    }
                    return FileOperations.readInConfig(tmp, sb);
                } finally {
                    tmp.delete();
                }
            }
        } catch (Throwable ex) {
            addLogEntry(null, 43, new Object[]{ex});
        }
        return null;
    }

    /**
     * Starts FB-MailService: configuration, mime types, accounts, calendars, mail delivery and all listeners
     * @throws Throwable if it could not be started
     */
    public static synchronized void startMailService() throws Throwable {
        if (!isShutDown) {
            return;
        }
        initPaths();
        absoluteHomeDirFolder.mkdirs();
        FBMSStringBuilder sb = FBMSStringBuilder.construct(500);

        ApplicationData appData = readInConfig(sb);
        if (appData == null) {
            throw new Throwable("The configuration could not be read / Die Konfiguration konnte nicht gelesen werden");
        }
        applicationData = appData;

        // the language set in the configuration
        FBMSString isoLanguageCode = ApplicationData.getISOLanguageCode(appData);
        if (isoLanguageCode != null && !isoLanguageCode.isEmpty()) {
            loadLanguageFile(isoLanguageCode);
        }

        // mime types
        try {
            byte[] mimeTypes = readInResource(resourcesPath + "mime.types");
            if (mimeTypes != null) {
                FileOperations.readInMimeTypes(FBMSBufferedInputStreamReader.construct5(mimeTypes));
            }
        } catch (Throwable ex) {
            addLogEntry(null, 41, new Object[]{resourcesPath + "mime.types", ex});
        }

        // accounts and calendars
        ArrayList<MailServiceAccount> withReminders = FileOperations.readInAccounts(sb);
        synchronized (accountsWithReminders) {
            accountsWithReminders.clear();
            if (withReminders != null) {
                for (MailServiceAccount account : withReminders) {
                    try {
                        MailServiceAccount.loadCalendar(account);
                        accountsWithReminders.add(account);
                    } catch (Throwable ex) {
                        addLogEntry(null, 778, new Object[]{account, ex});
                    }
                }
            }
        }

        // mail delivery
        absoluteSMTPFolder.mkdirs();
        MailSender.running = true;
        MailSender.startMailSender();

        isShutDown = false;
        try {
            // listeners
            if (ApplicationData.getOfferSMTPServer(appData)) {
                openServerSocket(kindSMTP, ApplicationData.getLocalSMTPServerIP(appData), ApplicationData.getSMTPPort(appData), false);
            }
            if (ApplicationData.getOfferSMTPTLSServer(appData) && !TLSData.isTLSDataEmpty(ApplicationData.getTLSDataSMTP(appData))) {
                openServerSocket(kindSMTP, ApplicationData.getLocalSMTPTLSServerIP(appData), ApplicationData.getSMTPTLSPort(appData), true);
            }
            if (ApplicationData.getOfferPOP3Server(appData)) {
                openServerSocket(kindPOP3, ApplicationData.getLocalPOP3ServerIP(appData), ApplicationData.getPOP3Port(appData), false);
            }
            if (ApplicationData.getOfferPOP3TLSServer(appData) && !TLSData.isTLSDataEmpty(ApplicationData.getTLSDataPOP3(appData))) {
                openServerSocket(kindPOP3, ApplicationData.getLocalPOP3TLSServerIP(appData), ApplicationData.getPOP3TLSPort(appData), true);
            }
            if (ApplicationData.getOfferHTTPServer(appData)) {
                openServerSocket(kindHTTP, ApplicationData.getLocalHTTPServerIP(appData), ApplicationData.getHTTPPort(appData), false);
            }
            if (ApplicationData.getOfferHTTPTLSServer(appData) && !TLSData.isTLSDataEmpty(ApplicationData.getTLSDataHTTP(appData))) {
                openServerSocket(kindHTTP, ApplicationData.getLocalHTTPTLSServerIP(appData), ApplicationData.getHTTPTLSPort(appData), true);
            }
        } catch (Throwable ex) {
            try {
                stopMailService();
            } catch (Throwable e) {
            }
            throw ex;
        }

        // daily deletion of the registered mail files
        int deleteMailsAt = ApplicationData.getDeleteMailsAt(appData);
        if (deleteMailsAt >= 0) {
            Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            long first = c.getTimeInMillis() + deleteMailsAt;
            if (first <= System.currentTimeMillis()) {
                first += 24L * 60 * 60 * 1000;
            }
            deleteMailsTimer = new Timer("DeleteMails", true);
            deleteMailsTimer.scheduleAtFixedRate(new TimerTask() {
                public void run() {
                    deleteMails();
                }
            }, new Date(first), 24L * 60 * 60 * 1000);
        } else {
            deleteMails();
        }

        addLogEntry(fullApplicationNameInSystemLanguage + " (" + mailServiceJarHashValue + ") started / gestartet");
        writeLogFileNow();
    }

    /**
     * Opens a listening socket and starts its accept thread
     */
    private static void openServerSocket(final int kind, FBMSString bindIP, int port, final boolean viaTLS) throws Throwable {
        final ServerSocket serverSocket = new ServerSocket();
        try {
            serverSocket.setReuseAddress(true);
            InetSocketAddress address;
            if (bindIP == null || bindIP.toString().trim().isEmpty()) {
                address = new InetSocketAddress(port);
            } else {
                address = new InetSocketAddress(InetAddress.getByName(bindIP.toString().trim()), port);
            }
            serverSocket.bind(address, 200);
        } catch (Throwable ex) {
            try {
                serverSocket.close();
            } catch (Throwable e) {
            }
            throw new Throwable("Port " + port + ": " + ex.toString(), ex);
        }
        synchronized (serverSockets) {
            serverSockets.add(serverSocket);
        }
        Thread acceptThread = new Thread(new Runnable() {
            public void run() {
                acceptConnections(kind, viaTLS, serverSocket);
            }
        }, (kind == kindSMTP ? "SMTP" : kind == kindPOP3 ? "POP3" : "HTTP") + (viaTLS ? "S" : "") + " " + port);
        acceptThread.start();
    }

    /**
     * Accepts connections until the server socket is closed; one thread per connection
     */
    private static void acceptConnections(int kind, boolean viaTLS, ServerSocket serverSocket) {
        while (!serverSocket.isClosed()) {
            final Socket socket;
            try {
                socket = serverSocket.accept();
            } catch (Throwable ex) {
                if (serverSocket.isClosed()) {
                    break;
                }
                continue;
            }
            try {
                synchronized (acceptedSockets) {
                    acceptedSockets.add(socket);
                }
                if (kind == kindSMTP) {
                    new Thread(SMTPProcessing.construct(socket, viaTLS)).start();
                } else if (kind == kindPOP3) {
                    final POP3Processing pop3Processing = POP3Processing.construct(socket, viaTLS);
                    synchronized (activePOP3Processings) {
                        activePOP3Processings.add(pop3Processing);
                    }
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                pop3Processing.run();
                            } finally {
                                synchronized (activePOP3Processings) {
                                    activePOP3Processings.remove(pop3Processing);
                                }
                            }
                        }
                    }).start();
                } else {
                    new Thread(HTTPProcessing.construct(socket, viaTLS)).start();
                }
            } catch (Throwable ex) {
                try {
                    socket.close();
                } catch (Throwable e) {
                }
            }
        }
    }

    /**
     * Stops everything startMailService started
     * @throws Throwable if it could not be stopped completely
     */
    public static synchronized void stopMailService() throws Throwable {
        Throwable error = null;

        // listeners
        synchronized (serverSockets) {
            for (ServerSocket serverSocket : serverSockets) {
                try {
                    serverSocket.close();
                } catch (Throwable ex) {
                    error = ex;
                }
            }
            serverSockets.clear();
        }

        if (deleteMailsTimer != null) {
            deleteMailsTimer.cancel();
            deleteMailsTimer = null;
        }

        // mail delivery
        MailSender.running = false;
        synchronized (MailSender.freeResourceNotification) {
            MailSender.freeResourceNotification.notifyAll();
        }

        ApplicationData appData = applicationData;
        if (appData != null) {
            try {
                ApplicationData.stopPOP3AccountTimers(appData);
            } catch (Throwable ex) {
                error = ex;
            }
        }

        // calendar reminders
        synchronized (accountsWithReminders) {
            for (MailServiceAccount account : accountsWithReminders) {
                try {
                    for (CalendarEntry entry : MailServiceAccount.getCalendar(account).values()) {
                        CalendarEntry.stopTimer(entry);
                    }
                } catch (Throwable ex) {
                }
            }
            accountsWithReminders.clear();
        }

        // open POP3 connections and all other connections
        for (POP3Processing pop3Processing : takeAll(activePOP3Processings)) {
            try {
                POP3Processing.stopThread(pop3Processing);
            } catch (Throwable ex) {
            }
        }
        for (Socket socket : takeAll(acceptedSockets)) {
            try {
                socket.close();
            } catch (Throwable ex) {
            }
        }

        // web sessions and meta data
        if (appData != null) {
            HashSet<MailServiceAccount> accounts = new HashSet<MailServiceAccount>();
            try {
                accounts.addAll(ApplicationData.getAccountNameToAccountMapping(appData).values());
            } catch (Throwable ex) {
            }
            try {
                MailServiceAccount adminAccount = ApplicationData.getAdminAccount(appData);
                if (adminAccount != null) {
                    accounts.add(adminAccount);
                }
            } catch (Throwable ex) {
            }
            for (MailServiceAccount account : accounts) {
                try {
                    MailServiceAccount.closeAndClearCurrentSessions(account);
                } catch (Throwable ex) {
                }
                try {
                    MailServiceAccount.checkForMetaDataToBeWritten(account);
                } catch (Throwable ex) {
                    error = ex;
                }
            }
        }

        deleteMails();
        isShutDown = true;
        addLogEntry(fullApplicationNameInSystemLanguage + " stopped / gestoppt");
        writeLogFileNow();

        if (error != null) {
            throw error;
        }
    }

    /**
     * Gives the postmaster a new random password that must be changed at the next login
     * @return the new password or null on failure
     */
    public static String resetPostmasterPassword() {
        try {
            ApplicationData appData = applicationData;
            if (appData == null) {
                return null;
            }
            MailServiceAccount adminAccount = ApplicationData.getAdminAccount(appData);
            if (adminAccount == null) {
                return null;
            }
            final String chars = "abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
            StringBuilder pw = new StringBuilder(12);
            synchronized (random) {
                for (int i = 0; i < 12; i++) {
                    pw.append(chars.charAt(random.nextInt(chars.length())));
                }
            }
            String newPassword = pw.toString();
            MailServiceAccount.setLoginPassword(setText(newPassword), adminAccount);
            MailServiceAccount.setUserMustChangePassword(true, adminAccount);
            FileOperations.writeAccountData(adminAccount, FBMSStringBuilder.construct(1000));
            return newPassword;
        } catch (Throwable ex) {
            addLogEntry(null, 42, new Object[]{applicationName, ex});
            return null;
        }
    }

    /**
     * Writes the buffered statistics entries and returns the content of the statistics file
     * (UTF-8, one line per entry, format see addStatisticsEntry); empty if there is none (StatisticsForm)
     */
    public static byte[] getStatisticsFileContent() {
        writeStatisticsFileNow();
        synchronized (absoluteStatisticsFileLock) {
            try {
                return java.nio.file.Files.readAllBytes(absoluteStatisticsFile.toPath());
            } catch (Throwable e) {
                return new byte[0];
            }
        }
    }
}
