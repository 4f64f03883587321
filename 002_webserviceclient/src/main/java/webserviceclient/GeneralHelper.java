package webserviceclient;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.print.PrinterJob;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Random;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.print.PrintService;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.ListSelectionModel;
import javax.swing.RepaintManager;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileSystemView;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import sun.awt.image.ToolkitImage;

/**
 * This class is a central helper class that implements many functions for the whole FBMS.
 *
 * Shared static resources: file filters, icons, separators, character and
 * mapping tables, calendars and date formats, and session and language
 * settings.
 *
 * This is the general helper class.
 *
 */
public class GeneralHelper {

	/**
	 * use this specifically to provide system icons
	 */
	public final static FileSystemView fsv = FileSystemView.getFileSystemView();
  /**
   * The available file suffixes array to read file into several image formats.
   */
  private static final String[] fileSuffixes = javax.imageio.ImageIO.getReaderFileSuffixes();
  /**
   * The FileFilter object to become only image files.
   */
  public static javax.swing.filechooser.FileFilter imageFileFilter;

	public static FileFilter icsFileFilter = new FileFilter() {

		@Override
		public boolean accept(File f) {

			if (f.isDirectory()) {
				return true;
			}

			if (f.getPath().endsWith(".ics")) {
				return true;
			} else {
				return false;
			}

		}

		@Override
		public String getDescription() {
			return "iCalendar (*.ics)";
		}

	};

	public static FileFilter csvFileFilter = new FileFilter() {

		@Override
		public boolean accept(File f) {

			if (f.isDirectory()) {
				return true;
			}

			if (f.getPath().endsWith(".csv")) {
				return true;
			} else {
				return false;
			}

		}

		@Override
		public String getDescription() {
			return "Comma separated values (*.csv)";
		}

	};

	public static FileFilter emlFileFilter = new FileFilter() {

		@Override
		public boolean accept(File f) {

			if (f.isDirectory()) {
				return true;
			}

			if (f.getPath().endsWith(".eml")) {
				return true;
			} else {
				return false;
			}

		}

		@Override
		public String getDescription() {
			return "Internet Mail Message (*.eml)";
		}

	};

	/*
	 * Placeholder for the 16 AES key bytes.
	 */
	protected final static byte[] iso_8859_1Text = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	protected final static SecretKeySpec utf8Text = new SecretKeySpec(iso_8859_1Text, "AES");

	private static Random r = new Random();

	public static final char sep0 = '\u0000';
	public static final char sep1 = '\u0001';
	public static final char sep2 = '\u0002';
	public static final String sep0Str = Character.toString(sep0);
	public static final String sep1Str = Character.toString(sep1);
	public static final String sep2Str = Character.toString(sep2);

	public static final String nbspStr = Character.toString('\u00A0');
	public static final int[] sizeMapDefault = new int[] { 8, 10, 12, 14, 18, 24, 36 };

	private static final FBMSStringBuilder formatedSB = FBMSStringBuilder.construct(500);
	private static final FBMSStringBuilder errorMessageSB = FBMSStringBuilder.construct();
	private static final FBMSStringBuilder replaceSB = FBMSStringBuilder.construct(1000);

	public static final String year = "2020";

	public static final String fullApplicationName = "FB-MailService WebServiceClient " + year;

	public static final int contentLengthLength = 15;
	public static final int runningNoLength = 11;

	private static char[] mailAddressStoppersRight = new char[] { '>', ' ', ')', ',', ';' };
	private static char[] mailAddressStoppersLeft = new char[] { '<', ' ', '(', ':', ',', ';' };
	private static char[] mailAddressStoppersLeft2 = new char[] { '<', ' ', ':' };

	public static final char[] tagNameStoppers = new char[] { '>', ' ', '/', '\r', '\n' };
	public static char[] lineStoppers = new char[] { '\r', '\n' };
	public static char[] tagAttributeStoppers = new char[] { '\u00A0', '\u0001', ';', ' ', '=', '>', '\"', '\r', '\n' };
	public static char[] linkStoppers = new char[] { '\u00A0', '\u0001', ' ', '(', ')', '<', '>', '[', ']', '{', '}',
			'\t', '\r', '\n' };
	private static char[] localPartStoppers = new char[] { '\u00A0', '\u0001', ' ', ';', ':', '(', ')', '<', '>', '[',
			']', '{', '}', '\\', '\t', '\r', '\n' };
	private static char[] plusMinus = new char[] { '+', '-' };

	private static final int utfLength = 3;
	private static final int mailtoColonLength = 7;
	private static final int ccEqLength = 3;
	private static final int bccEqLength = 4;
	private static final int subjectEqLength = 8;
	private static final int bodyEqLength = 5;

	public final static StyledEditorKit plainStyledEditorKit = new StyledEditorKit();
	public final static MailTableModel emptyTableModel = new MailTableModel(0, 8);
  /**
   * The new mails sound AudioInputStream object.
   */
  public static javax.sound.sampled.AudioInputStream newMailsSoundAudioInputStream;
  /**
   * The reminder sound AudioInputStream object.
   */
  public static javax.sound.sampled.AudioInputStream reminderSoundAudioInputStream;
  // INBOX/INBOX
  /**
   * The inbox folder with unread mails ImageIcon object.
   */
  public static ImageIcon inboxFolderUnreadMailsImageIcon;
  /**
   * The inbox folder without unread mails ImageIcon object.
   */
  public static ImageIcon inboxFolderNoUnreadMailsImageIcon;
  /**
   * The sent folder ImageIcon object.
   */
  public static ImageIcon sentFolderImageIcon;
  /**
   * The deleted folder ImageIcon object.
   */
  public static ImageIcon deletedFolderImageIcon;
  /**
   * The drafts folder ImageIcon object.
   */
  public static ImageIcon draftsFolderImageIcon;
  /**
   * The spam folder ImageIcon object.
   */
  public static ImageIcon spamFolderImageIcon;
  /**
   * The shared folder ImageIcon object.
   */
  public static ImageIcon sharedFolderImageIcon;
  /**
   * The public ImageIcon object.
   */
  public static ImageIcon publicImageIcon;
  // ADDRESSBOOK/ADDRESSBOOK
  /**
   * The address data ImageIcon object.
   */
  public static ImageIcon addressDataImageIcon;
  /**
   * The public address data ImageIcon object.
   */
  public static ImageIcon addressDataPublicImageIcon;
  /**
   * The address group ImageIcon object.
   */
  public static ImageIcon addressGroupImageIcon;
  // CALENDAR/CALENDAR
  /**
   * The calendar entry ImageIcon object.
   */
  public static ImageIcon calendarEntryImageIcon;
  /**
   * The public calendar entry ImageIcon object.
   */
  public static ImageIcon calendarEntryPublicImageIcon;
  /**
   * The small address book ImageIcon object.
   */
  public static ImageIcon addressBookSmallImageIcon;
  /**
   * The small calendar ImageIcon object.
   */
  public static ImageIcon calendarSmallImageIcon;
  // Default icon
  /**
   * The application ImageIcon object.
   */
  public static ImageIcon applicationImageIcon;
  // Attachment icon
  /**
   * The default attachment ImageIcon object.
   */
  public static ImageIcon attachmentImageIcon;
  // MAIL FLAGS
  /**
   * The default was replied ImageIcon object.
   */
  public static ImageIcon wasRepliedImageIcon;
  /**
   * The default was forwarded ImageIcon object.
   */
  public static ImageIcon wasForwardedImageIcon;
  /**
   * The default was read ImageIcon object.
   */
  public static ImageIcon wasReadImageIcon;
  /**
   * The default was not read ImageIcon object.
   */
  public static ImageIcon wasNotReadImageIcon;
  // GUI BASIC OBJECTS
  /**
   * The default new Mails Info ImageIcon object.
   */
  public static ImageIcon newMailsInfoImageIcon;
  /**
   * The small application icon image.
   */
  public static java.awt.Image fbmsSmallAppIconImage;
	public static int extendedState = JFrame.MAXIMIZED_BOTH;

	public static final String inboxFolderName = "Inbox";
	public static final String sentFolderName = "Sent";
	public static final String spamFolderName = "Spam";
	public static final String deletedFolderName = "Deleted";
	public static final String draftsFolderName = "Drafts";
	public static final String sharedFolderName = "Shared";

	private static Collection<Charset> availableCharsets = Charset.availableCharsets().values();

	private static HashMap<String, String> extensionsMimeTypesMapping = new HashMap<String, String>();
	private static HashMap<String, String> mimeTypesSuffixesMapping = new HashMap<String, String>();
	/**
	 * stores the File.FileSystemView each individual suffix for speed-up the gettings of system icons
	 */
	public final static HashMap<String, Icon> systemIcons = new HashMap<>();

	private static long runningNumber = 0;

	private final static FBMSStringBuilder guid = FBMSStringBuilder.construct();

	private static final int guidRandomNumberHyphenLength;

	public final static String lineSeparator = System.getProperty("line.separator");
	//file separator is set by System property "file.separator"
  /**
   * This is that separator in path from several OSs.
   */
  public static final String pathSeparator = System.getProperty("file.separator");
  /**
   * The HashMap object, which contains the XML (HTML) characters in unicode.
   */
  public static final HashMap<String, Integer> htmlCharsUnicodeMapping = new HashMap<String, Integer>();
  /**
   * The (standard) table to encode from 0 to 63.
   */
  public static final char[] base64TableToEncode = new char[64];
  /**
   * The table to decode every char value, -1 for chars outside the Base64 alphabet.
   */
  public static final int[] base64TableToDecode = new int[65536];

	public static final byte eq = 61;
	public static final byte qm = 63;
	public static final byte sp = 32;
	public static final byte comma = 44;
	public static final byte tab = 9;
	public static final byte cr = 13;
	public static final byte lf = 10;
	public static final byte dot = 46;

	public static char[] doubleEqualSign = new char[] { '=', '=' };
	public static byte[] crLF = new byte[] { cr, lf };
	public static final byte[] crLFdotCRLF = new byte[] { cr, lf, dot, cr, lf };
  /**
   * The UTF-8 Charset.
   */
  public static Charset utf8Charset;
  /**
   * The US-ASCII Charset.
   */
  public static Charset usASCIICharset;
  /**
   * The ISO-8859-1 Charset.
   */
  public static Charset iso_8859_1Charset;

	private static FBMSStringBuilder rfc2822DateTimeSB = FBMSStringBuilder.construct(30);
	private static FBMSStringBuilder mailServiceDateTimeSB = FBMSStringBuilder.construct(30);

	public static final TimeZone gmtTimeZone = TimeZone.getTimeZone("GMT");
	private static final TimeZone defaultTimeZone = TimeZone.getDefault();

	private static final Calendar utcCalendarForFormating = new GregorianCalendar(gmtTimeZone, Locale.ENGLISH);
	private static final Calendar rfc2822CalendarForFormating = new GregorianCalendar(Locale.ENGLISH);
	private static final Calendar mailServiceCalendar = new GregorianCalendar(Locale.ENGLISH);

	private static final Calendar rfc2822CalendarForParsing = new GregorianCalendar(Locale.ENGLISH);
	private static final Calendar isoCalendarForParsing = new GregorianCalendar(Locale.ENGLISH);
	private static final Calendar calendarForParsingICSDateTimeStrings = new GregorianCalendar(Locale.ENGLISH);
	private static final Calendar isoCalendarAppend = new GregorianCalendar(Locale.ENGLISH);

	/* Format to addMail to rfc2822 mail string*/
	public static SimpleDateFormat mailDateTimeFormat = new SimpleDateFormat();
	/* Format to addMail to caldav string
	 * If the calendar should be set do a time zone other than the default time zone
	 * in which the application is running it has to be set with
	 * calendarDateTimeFormat.setTimeZone(TimeZone timeZone);
	 */
	public static SimpleDateFormat calendarDateTimeFormat = new SimpleDateFormat();
	public static SimpleDateFormat birthdayDateFormat = new SimpleDateFormat();
  /**
   * The current ID-Text Mapping HashMap.
   */
  public static HashMap<Integer, String> currentIDTextMapping = new HashMap<Integer, String>();
  /**
   * The current directory (which is not always the same as the last directory).
   */
  public static File currentDirectory;
  private static PrintService currentPrintService = null;
  private static PrintRequestAttributeSet printAttributes = new HashPrintRequestAttributeSet();
  /**
   * The tmp dir path with a final path separator char.
   */
  public static String tmpDirPathWithPathSeparator;
  /**
   * The tmp dir path with and a final path separator char length.
   */
  public static int tmpDirPathWithPathSeparatorLength;
  /**
   * The absolute error log file.
   */
  private static File absoluteErrorLogFile;
  /**
   * The absolute WebServiceClient preference file in the user directory.
   */
  private static File absoluteWebServiceClientPrefFileInUserDir;
  /**
   * The jar file, in which the WebServiceClient is stored.
   */
  public static JarFile webServiceClientJarFile;
  /**
   * The JAR file MD5 hash value.
   */
  public static String webServiceClientJarHashValue = "";
  /**
   * The sessions (name as key).
   */
  public static final TreeMap<String, Session> formerSessions = new TreeMap<String, Session>();
  /**
   * The last used settings.
   */
  public static Session lastUsedSession = null;
  /**
   * The current look and feel class name.
   */
  public static String currentLookAndFeelClassName = "";
  /**
   * The current GUI font size.
   */
  public static int currentGUIFontSize = 12;
  /**
   * This TreeMap contains all available languages files (without file suffix as key and the JarEntry object).
   */
  public static final TreeMap<String, JarEntry> availableLanguageFiles = new TreeMap<String, JarEntry>();
  /**
   * This TreeMap contains all available manuals files (without file suffix as key and the JarEntry object).
   */
  public static final TreeMap<String, JarEntry> availableManualFiles = new TreeMap<String, JarEntry>();
  /**
   * This TreeMap contains all available dictionary files (without file suffix as key and the JarEntry object).
   */
  public static final TreeMap<String, JarEntry> availableDicFiles = new TreeMap<String, JarEntry>();
  /**
   * This TreeMap contains all available dictionary rule files (without file suffix as key and the JarEntry object).
   */
  public static final TreeMap<String, JarEntry> availableDicRuleFiles = new TreeMap<String, JarEntry>();
  /**
   * The (https) HostnameVerifier object that does not trust all SSL Sockets.
   */
  public static HostnameVerifier nonTrustAllHostNameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
  /**
   * The (https) HostnameVerifier object that trusts all SSL Sockets.
   */
  public static HostnameVerifier trustAllHostNameVerifier;
  /**
   * The (https) SSLSocketFactory object that does not trust all SSL Sockets.
   */
  public static SSLSocketFactory nonTrustAllSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
  /**
   * The (https) SSLSocketFactory object that trusts all SSL Sockets.
   */
  public static SSLSocketFactory trustAllSocketFactory = null;
  /**
   * The current (https) SSLSocketFactory object.
   */
  public static SSLSocketFactory socketFactory = null;
  /**
   * The loaded languages (language name as key).
   */
  private static final HashMap<String, HashMap<Integer, String>> loadedLanguages = new HashMap<String, HashMap<Integer, String>>();
  /**
   * The loaded dictionaries.
   */
  private static final HashMap<String, FBMSDictionary> loadedDictionaries = new HashMap<String, FBMSDictionary>();
  /**
   * The loaded manuals.
   */
  private static final HashMap<String, File> loadedManuals = new HashMap<String, File>();

	private final static Date mailDate;
	private final static Date calendarDate;

	private final static int downloadPain = 0;
	private final static int downloadHeader = 1;
	private final static int downloadFull = 2;

	private final static FBMSStringBuilder newTempMailFileSB;
	private final static FBMSStringBuilder pathBuildingSB;
  public static Object fontSize1em = null;

  static {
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

    trustAllHostNameVerifier = new HostnameVerifier() {
      /**
       * Verifier that does not fail on any host name.
       *
       * @param arg0 arg0
       * @param arg1 arg1
       * @return true always
       */
      @Override
      public boolean verify(String arg0, SSLSession arg1) {
        return true;
      }
    };

    TrustManager[] trustAllCertsTrustManager = new TrustManager[] {
      new X509TrustManager() {

        /**
         * Validator that does not fail on any X509Certificate.
         *
         * @return null always
         */
        @Override
        public java.security.cert.X509Certificate[] getAcceptedIssuers() {
          return null;
        }

        /**
         * Validator that does not fail on any X509Certificate.
         *
         * @param certs certs
         * @param authType authType
         */
        @Override
        public void checkClientTrusted(final java.security.cert.X509Certificate[] certs, final String authType) {
        }

        /**
         * Validator that does not fail on any X509Certificate.
         *
         * @param certs certs
         * @param authType authType
         */
        @Override
        public void checkServerTrusted(final java.security.cert.X509Certificate[] certs, final String authType) {
        }
      }
    };

    // All-trusting socket factory, kept for explicit use only; the JVM-wide defaults stay untouched
    try {
      SSLContext sslContext = SSLContext.getInstance("SSL");
      sslContext.init(null, trustAllCertsTrustManager, new java.security.SecureRandom());
      trustAllSocketFactory = sslContext.getSocketFactory();
    } catch (Throwable e) {
    }

    //GUID prefix: a random number followed by a hyphen
    guid.append(Integer.valueOf(new Random().nextInt(Integer.MAX_VALUE))).append("-");
    guidRandomNumberHyphenLength = guid.length();

    for (int i = 0;i < base64TableToDecode.length;i++) {
      base64TableToDecode[i] = -1;
    }

    int counter = 0;
    for (char c = 'A';c <= 'Z';c++) {
      base64TableToEncode[counter] = c;
      base64TableToDecode[c] = counter;

      counter++;
    }
    for (char c = 'a';c <= 'z';c++) {
      base64TableToEncode[counter] = c;
      base64TableToDecode[c] = counter;

      counter++;
    }
    for (char c = '0';c <= '9';c++) {
      base64TableToEncode[counter] = c;
      base64TableToDecode[c] = counter;

      counter++;
    }
    base64TableToEncode[counter] = '+';
    base64TableToDecode['+'] = counter;
    base64TableToEncode[counter + 1] = '/';
    base64TableToDecode['/'] = counter + 1;

    //Padding character
    base64TableToDecode['='] = 0;

    try {
      utf8Charset = Charset.forName("UTF-8");
    } catch (final Throwable ex) {
      utf8Charset = Charset.defaultCharset();//this is just a fallback solution, UTF-8 should be found
    }

    try {
      usASCIICharset = Charset.forName("US-ASCII");
    } catch (final Throwable ex) {
      usASCIICharset = Charset.defaultCharset();//this is just a fallback solution, US-ASCII should be found
    }

    try {
      iso_8859_1Charset = Charset.forName("ISO-8859-1");
    } catch (final Throwable ex) {
      iso_8859_1Charset = Charset.defaultCharset();//this is just a fallback solution, ISO-8859-1 should be found
    }

    //Image file filter
    try {
      final FBMSStringBuilder sb = FBMSStringBuilder.construct(150);

      sb.append("(");
      for (int i = 0;i < fileSuffixes.length;i++) {
        fileSuffixes[i] = "." + fileSuffixes[i];//add a '.' to the suffix
        sb.append("*").append(fileSuffixes[i]).append(" ");
      }
      sb.setLength(sb.length() - 1);
      sb.append(")");

      final String fileSuffixesDescription = sb.toString();
      imageFileFilter = new FileFilter() {
        /**
         * Returns true only, if the given file represents an image.
         *
         * @param f file f
         * @return true if f represents an image
         */
        @Override
        public boolean accept(final File f) {
          if (f.isDirectory()) {
            return true;
          }
          return isKnownImageFile(f);
        }

        /**
         * Returns the file description (file suffixes).
         *
         * @return file description (file suffixes)
         */
        @Override
        public String getDescription() {
          return getTextInLanguage(null, 500, new Object[] {fileSuffixesDescription});
        }
      };

      tmpDirPathWithPathSeparator = System.getProperty("java.io.tmpdir");
      sb.setLength(0);
      if (!tmpDirPathWithPathSeparator.endsWith(pathSeparator)) {
        sb.append(tmpDirPathWithPathSeparator).append(pathSeparator);
        tmpDirPathWithPathSeparator = sb.toString();
      }
      tmpDirPathWithPathSeparatorLength = tmpDirPathWithPathSeparator.length();

      //The jar file of this application; the error log lies beside it
      File wscJarFile;
      String pathText;
      try {
        wscJarFile = getWebServiceClientFile();
        //The jar file, in which this application is stored
        webServiceClientJarFile = new JarFile(wscJarFile);
        pathText = wscJarFile.getParent();
        if (!pathText.endsWith(pathSeparator)) {
          pathText += pathSeparator;
        }
        absoluteErrorLogFile = new File(pathText + "WebServiceClient.error.log");
      } catch (Throwable ex) {
        sb.setLength(0);
        sb.append((new File("")).getAbsolutePath()).append(pathSeparator).append("WebServiceClient.jar");
        wscJarFile = new File(sb.toString());
        //The jar file, in which this application is stored
        webServiceClientJarFile = new JarFile(wscJarFile);
        pathText = wscJarFile.getParent();
        if (!pathText.endsWith(pathSeparator)) {
          pathText += pathSeparator;
        }
        absoluteErrorLogFile = new File(pathText + "WebServiceClient.error.log");
      }

      pathText = System.getProperty("user.home");
      currentDirectory = new File(pathText);
      //Preference file in the user directory
      if (!pathText.endsWith(pathSeparator)) {
        pathText += pathSeparator;
      }
      absoluteWebServiceClientPrefFileInUserDir = new File(pathText + "WebServiceClient.pref");

      //Hash value of the jar file
      java.io.FileInputStream fs = null;
      try {
        fs = new java.io.FileInputStream(wscJarFile);
        webServiceClientJarHashValue = GeneralHelper.getMD5Hash(readInFile(fs), sb);
      } catch (Throwable ex) {
      }
      try {
        fs.close();
      } catch (Throwable ex) {
      }

      //Let's read in all other known files (languages) from the jar file
      Enumeration<JarEntry> enumeration = webServiceClientJarFile.entries();
      JarEntry currentJarEntry;
      while (enumeration.hasMoreElements()) {
        currentJarEntry = enumeration.nextElement();
        //Files for the application
        if (currentJarEntry.getName().endsWith(".lg")) {
          pathText = getJarEntryNameWithoutExtension(currentJarEntry.getName());
          availableLanguageFiles.put(pathText, currentJarEntry);
        } else if (currentJarEntry.getName().endsWith(".pdf")) {
          pathText = getJarEntryNameWithoutExtension(currentJarEntry.getName());
          availableManualFiles.put(pathText, currentJarEntry);
        } else if (currentJarEntry.getName().endsWith(".dic")) {
          pathText = getJarEntryNameWithoutExtension(currentJarEntry.getName());
          availableDicFiles.put(pathText, currentJarEntry);
        } else if (currentJarEntry.getName().endsWith(".aff")) {
          pathText = getJarEntryNameWithoutExtension(currentJarEntry.getName());
          availableDicRuleFiles.put(pathText, currentJarEntry);
        } else if (currentJarEntry.getName().endsWith("/AppIcon.png")) {
          applicationImageIcon = new ImageIcon(ClassLoader.getSystemResource(currentJarEntry.getName()));
        } // INBOX/INBOX
        else if (currentJarEntry.getName().endsWith("/fbmsInboxFolderNoUnreadMails.png")) {
          inboxFolderNoUnreadMailsImageIcon = new ImageIcon(ClassLoader.getSystemResource(currentJarEntry.getName()));
        } else if (currentJarEntry.getName().endsWith("/fbmsInboxFolderUnreadMails.png")) {
          inboxFolderUnreadMailsImageIcon = new ImageIcon(ClassLoader.getSystemResource(currentJarEntry.getName()));
        } else if (currentJarEntry.getName().endsWith("/fbmsSentFolder.png")) {
          sentFolderImageIcon = new ImageIcon(ClassLoader.getSystemResource(currentJarEntry.getName()));
        } else if (currentJarEntry.getName().endsWith("/fbmsDeletedFolder.png")) {
          deletedFolderImageIcon = new ImageIcon(ClassLoader.getSystemResource(currentJarEntry.getName()));
        } else if (currentJarEntry.getName().endsWith("/fbmsDraftsFolder.png")) {
          draftsFolderImageIcon = new ImageIcon(ClassLoader.getSystemResource(currentJarEntry.getName()));
        } else if (currentJarEntry.getName().endsWith("/fbmsSpamFolder.png")) {
          spamFolderImageIcon = new ImageIcon(ClassLoader.getSystemResource(currentJarEntry.getName()));
        } else if (currentJarEntry.getName().endsWith("/fbmsSharedFolder.png")) {
          sharedFolderImageIcon = new ImageIcon(ClassLoader.getSystemResource(currentJarEntry.getName()));
        } else if (currentJarEntry.getName().endsWith("/fbmsPublic.png")) {
          publicImageIcon = new ImageIcon(ClassLoader.getSystemResource(currentJarEntry.getName()));
        } // ADDRESSBOOK/ADDRESSBOOK
        else if (currentJarEntry.getName().endsWith("/fbmsAddressData.png")) {
          addressDataImageIcon = new ImageIcon(ClassLoader.getSystemResource(currentJarEntry.getName()));
        } else if (currentJarEntry.getName().endsWith("/fbmsAddressDataPublic.png")) {
          addressDataPublicImageIcon = new ImageIcon(ClassLoader.getSystemResource(currentJarEntry.getName()));
        } else if (currentJarEntry.getName().endsWith("/fbmsAttachment.png")) {
          attachmentImageIcon = new ImageIcon(ClassLoader.getSystemResource(currentJarEntry.getName()));
        } else if (currentJarEntry.getName().endsWith("/fbmsAddressData.png")) {
          addressDataImageIcon = new ImageIcon(ClassLoader.getSystemResource(currentJarEntry.getName()));
        } else if (currentJarEntry.getName().endsWith("/fbmsCalendarSmall.png")) {
          calendarSmallImageIcon = new ImageIcon(ClassLoader.getSystemResource(currentJarEntry.getName()));
        } else if (currentJarEntry.getName().endsWith("/fbmsAddressBookSmall.png")) {
          addressBookSmallImageIcon = new ImageIcon(ClassLoader.getSystemResource(currentJarEntry.getName()));
        } else if (currentJarEntry.getName().endsWith("/fbmsAddressGroup.png")) {
          addressGroupImageIcon = new ImageIcon(ClassLoader.getSystemResource(currentJarEntry.getName()));
        } // CALENDAR/CALENDAR
        else if (currentJarEntry.getName().endsWith("/fbmsCalendarEntry.png")) {
          calendarEntryImageIcon = new ImageIcon(ClassLoader.getSystemResource(currentJarEntry.getName()));
        } else if (currentJarEntry.getName().endsWith("/fbmsCalendarEntryPublic.png")) {
          calendarEntryPublicImageIcon = new ImageIcon(ClassLoader.getSystemResource(currentJarEntry.getName()));
        } // MAIL FLAGS
        else if (currentJarEntry.getName().endsWith("/fbmsWasNotRead.png")) {
          wasNotReadImageIcon = new ImageIcon(ClassLoader.getSystemResource(currentJarEntry.getName()));
        } else if (currentJarEntry.getName().endsWith("/fbmsWasRead.png")) {
          wasReadImageIcon = new ImageIcon(ClassLoader.getSystemResource(currentJarEntry.getName()));
        } else if (currentJarEntry.getName().endsWith("/fbmsWasReplied.png")) {
          wasRepliedImageIcon = new ImageIcon(ClassLoader.getSystemResource(currentJarEntry.getName()));
        } else if (currentJarEntry.getName().endsWith("/fbmsWasForwarded.png")) {
          wasForwardedImageIcon = new ImageIcon(ClassLoader.getSystemResource(currentJarEntry.getName()));
        } else if (currentJarEntry.getName().endsWith("/fbmsWasForwarded.png")) {
          wasForwardedImageIcon = new ImageIcon(ClassLoader.getSystemResource(currentJarEntry.getName()));
        } // New mails
        else if (currentJarEntry.getName().endsWith("/fbmsNewMailsInfo.png")) {
          newMailsInfoImageIcon = new ImageIcon(ClassLoader.getSystemResource(currentJarEntry.getName()));
        } //Application icon image
        else if (currentJarEntry.getName().endsWith("/AppIcon.gif")) {
          fbmsSmallAppIconImage = java.awt.Toolkit.getDefaultToolkit().createImage(ClassLoader.getSystemResource(currentJarEntry.getName()));
        } else if (currentJarEntry.getName().endsWith("/newMailsSound.wav")) {
          newMailsSoundAudioInputStream = AudioSystem.getAudioInputStream(getByteArrayInputStream(currentJarEntry));
          newMailsSoundAudioInputStream.mark(0);
        } else if (currentJarEntry.getName().endsWith("/reminderSound.wav")) {
          reminderSoundAudioInputStream = AudioSystem.getAudioInputStream(getByteArrayInputStream(currentJarEntry));
          reminderSoundAudioInputStream.mark(0);
        } else if (currentJarEntry.getName().endsWith("/mime.types")) {
          readInMimeTypes(currentJarEntry);
        }
      }//while

      //System language
      final HashMap<Integer, String> idTextMapping = tryLoadLanguage(Locale.getDefault().getLanguage());
      synchronized (loadedLanguages) {
        loadedLanguages.put(getTextInLanguage(idTextMapping, 0, null), idTextMapping);
      }
      currentIDTextMapping = idTextMapping;
    } catch (Throwable exx) {
    }

    try {
      loadFormerSessions();
    } catch (Throwable exx) {
    }

    mailDate = new Date();
    calendarDate = new Date();

    newTempMailFileSB = FBMSStringBuilder.construct(tmpDirPathWithPathSeparator);

    pathBuildingSB = FBMSStringBuilder.construct(tmpDirPathWithPathSeparator);
  }
    
    public static File getWebServiceClientFile() throws Throwable {
        String urlStr = GeneralHelper.class.getClassLoader().getResource("webserviceclient/GeneralHelper.class").toString();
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

	private static String parseAndRemoveUnderscoresUTF8To32(Charset charset, String whatToParse, char startIndication, FBMSStringBuilder sb){
		sb.setLength(0);
		int utfBlock = 0;
		String utfBlockStr = "";
		CharBuffer cBuf = null;
		int i = 0;
		try {
			for (; i < whatToParse.length(); i++) {
				final char c = whatToParse.charAt(i);
				if(c == startIndication){
					utfBlockStr = whatToParse.substring(i+1, i+3);
					if(utfBlockStr.equals("\r\n")){
						i = i + 2;
						continue;
					}
					try{
						utfBlock = Integer.parseInt(utfBlockStr ,16);
					}catch(Throwable ex){
						sb.append(utfBlockStr);
						i = i + 2;
						continue;
					}
					if(utfBlock <= 127){
						utfBlockStr = whatToParse.substring(i, i+3);
						if(utfBlockStr.contains("=\r\n")){
							utfBlockStr = whatToParse.substring(i, i+6).replace("=\r\n", "");
							i = i + 5;
						}else{
							i = i + 2;
						}
						cBuf = getUTFEncodedCharacter(utfBlockStr, charset, startIndication);
						FBMSStringBuilder.write(cBuf.array(), 0, cBuf.limit(), sb);
						continue;
					}
					if(utfBlock >= 194 && utfBlock <= 223){
						utfBlockStr = whatToParse.substring(i, i+6);
						if(utfBlockStr.contains("=\r\n")){
							utfBlockStr = whatToParse.substring(i, i+9).replace("=\r\n", "");
							i = i + 8;
						}else{
							i = i + 5;
						}
						cBuf = getUTFEncodedCharacter(utfBlockStr, charset, startIndication);
						FBMSStringBuilder.write(cBuf.array(), 0, cBuf.limit(), sb);
						continue;
					}
					if(utfBlock >= 224 && utfBlock <= 239){
						utfBlockStr = whatToParse.substring(i, i+9);
						if(utfBlockStr.contains("=\r\n")){
							utfBlockStr = whatToParse.substring(i, i+12).replace("=\r\n", "");
							i = i + 11;
						}else{
							i = i + 8;
						}
						cBuf = getUTFEncodedCharacter(utfBlockStr, charset, startIndication);
						FBMSStringBuilder.write(cBuf.array(), 0, cBuf.limit(), sb);
						continue;
					}
					if(utfBlock >= 240 && utfBlock <= 244){
						utfBlockStr = whatToParse.substring(i, i+12);
						if(utfBlockStr.contains("=\r\n")){
							utfBlockStr = whatToParse.substring(i, i+15).replace("=\r\n", "");
							i = i + 14;
						}else{
							i = i + 11;
						}
						cBuf = getUTFEncodedCharacter(utfBlockStr, charset, startIndication);
						FBMSStringBuilder.write(cBuf.array(), 0, cBuf.limit(), sb);
						continue;
					}
				}
				if(c=='_'){
					sb.append(' ');
				}else{
					sb.append(c);
				}
			}
		}catch (Throwable e) {}
		return sb.toString();
	}

	private static String parseAndRemoveUnderscoresUTF7(String whatToParse, FBMSStringBuilder sb){
		FBMSStringBuilder toDecode = FBMSStringBuilder.construct(whatToParse.length());
		sb.setLength(0);
		for (int i = 0; i < whatToParse.length(); i++) {
			final char c = whatToParse.charAt(i);
			if(c=='+'){
				toDecode.setLength(0);
				int index = i+1;
				while(index < whatToParse.length()){
					if(whatToParse.charAt(index) == '-' || base64TableToDecode[whatToParse.charAt(index)] == -1){
						break;
					}
					toDecode.append(whatToParse.charAt(index++));
				}
				while(toDecode.length()%4!=0) toDecode.append('=');
				try{
					byte[] decoded = FBMSStringBuilder.decodeBase64String(toDecode);
					for (byte b : decoded) {
						if(b<0){
							sb.append((char)(b+256));						
						}else{
							sb.append((char)b);
						}
					}
				}catch(Throwable ex){ sb.append(whatToParse);}
				i = index;
			}else if(c=='_'){
				sb.append(' ');
			}else{
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private static String parseAndRemoveUnderscores(Charset charset, String whatToParse, char startIndication, FBMSStringBuilder sb){
		String encodingToLower = charset.name().toLowerCase();
		int utfIndex = encodingToLower.indexOf("utf");

		if(utfIndex<0){
			return parseAndRemoveUnderscoresNonUTF(charset, whatToParse, startIndication, sb);
		}
		if(utfIndex + 3 + 1 < encodingToLower.length() && encodingToLower.charAt(utfIndex + 3 + 1)=='7'){
			return parseAndRemoveUnderscoresUTF7(whatToParse, sb);
		}
		if(utfIndex>=0){
			return parseAndRemoveUnderscoresUTF8To32(charset, whatToParse, startIndication, sb);
		}
		return whatToParse;
	}

	public static Charset getCharset(String charsetName){
		try{
			return Charset.forName(charsetName);
		}catch(Throwable e){
			return handleCharsetNotFound(charsetName.toLowerCase());
		}
	}

	private static Charset handleCharsetNotFound(String charsetNameToLower){
		for (Charset cs : availableCharsets) {
			final String csNameToLower = cs.name().toLowerCase();
			if(charsetNameToLower.contains(csNameToLower) || csNameToLower.contains(charsetNameToLower)){
				return cs;
			}
		}
		return iso_8859_1Charset;
	}

	public static Charset getCharsetOrNull(String charsetName){
		try{
			return Charset.forName(charsetName);
		}catch(Throwable e){
			return handleCharsetNotFoundNull(charsetName.toLowerCase());
		}
	}

	private static Charset handleCharsetNotFoundNull(String charsetNameToLower){
		for (Charset cs : availableCharsets) {
			final String csNameToLower = cs.name().toLowerCase();
			if(charsetNameToLower.contains(csNameToLower) || csNameToLower.contains(charsetNameToLower)){
				return cs;
			}
		}
		return null;
	}

	// Decodes encoded words of the form =?charset?B|Q?text?= inside a header value
	public static String decodeString(final String toDecode, boolean removeUnderscores, boolean replaceTabs, final FBMSStringBuilder sb){
		final FBMSStringBuilder decoded = FBMSStringBuilder.construct(toDecode.length());
		for(int i = 0; i < toDecode.length(); i++){
			final char c = toDecode.charAt(i);
			if(c == '\t'){
				if(replaceTabs && i - 1 >= 0){
					if(toDecode.charAt(i - 1) == ','){
						decoded.append(' ');
					}
				}
				continue;
			}
			if(c=='=' && i+1 < toDecode.length() && toDecode.charAt(i+1)=='?'){
				if(i-3>=0 && toDecode.charAt(i-3)=='?' && toDecode.charAt(i-2)=='=' && toDecode.charAt(i-1)==' '){
					decoded.setLength(decoded.length()-1);
				}
				int encodingStartIndex = i;
				i = i + 2;
				int index = toDecode.indexOf('?', i);
				if(index<0){
					decoded.append(toDecode.substring(i));
					return decoded.toString();
				}
				Charset charset = getCharset(toDecode.substring(i, index));
				i = index+1;
				boolean base64 = (Character.toLowerCase(toDecode.charAt(i))=='b');
				i = i+2;
				index = toDecode.indexOf("?=", i);
				if(index<0){
					decoded.append(toDecode.substring(i));
					return decoded.toString();
				}
				if(base64){
					try{
						CharBuffer cBuff = charset.decode(ByteBuffer.wrap(decodeBase64String(toDecode.substring(i, index))));
						FBMSStringBuilder.write(cBuff.array(), 0, cBuff.limit(), decoded);
					}catch(Throwable e){
						//no partial decoding possible
					}
					i = index+1;
					continue;
				}else{
					String currentToDecode;
					if(index+8 < toDecode.length()){
						// joins directly following encoded words with the same charset and encoding
						final String currentEncodedStartString = toDecode.substring(encodingStartIndex, i);
						sb.setLength(0);
						while(index >=0){
							if(encodingStartIndex + currentEncodedStartString.length()>= toDecode.length() || !toDecode.substring(encodingStartIndex, encodingStartIndex + currentEncodedStartString.length()).equals(currentEncodedStartString))
								break;
							sb.append(toDecode.substring(i, index));
							encodingStartIndex = index + 2;
							i = encodingStartIndex + currentEncodedStartString.length();
							index = toDecode.indexOf("?=", i);
						}
						if(sb.length()==0){
							if(index<=i)
								{i = encodingStartIndex-1; continue;}
							currentToDecode = toDecode.substring(i, index);
							i = index+1;
						}else{
							currentToDecode = sb.toString();
							i = encodingStartIndex-1;
						}
					}else{
						currentToDecode = toDecode.substring(i, index);
						i = index+1;
					}

					if(removeUnderscores){
						decoded.append(parseAndRemoveUnderscores(charset, currentToDecode, '=',sb));
					}else{
						decoded.append(parse(charset, currentToDecode, '=',sb));
					}
				}
				continue;
			}
			decoded.append(c);
		}
		if(!removeUnderscores && toDecode.length() == decoded.length()){
			return toDecode;
		}
		return decoded.toString();
	}

	public static String parseFileName(String fileName, FBMSStringBuilder sb){
		int index1 = fileName.indexOf('\'');
		if(index1<0){
			return fileName;
		}
		int index2 = fileName.indexOf('\'', index1+1);
		if(index2<0){
			return fileName;
		}
		Charset cs = getCharsetOrNull(fileName.substring(0, index1));
		if(cs==null){
			return fileName;
		}
		return parse(cs, fileName.substring(index2+1),'%',sb);
	}

	public static String getFileNameWithoutSuffix(String path){
		int startIndex = path.lastIndexOf(pathSeparator)+1;
		for (int i = path.length()-1; i > startIndex; i--) {
			final char c = path.charAt(i);
			if(c==' '){
				return path.substring(startIndex);
			}
			if(c=='.'){
				return path.substring(startIndex,i);
			}
		}
		return path.substring(startIndex);
	}

	public static String getFileNameSuffix(String path){
		for (int i = path.length()-1; i >= 0; i--) {
			final char c = path.charAt(i);
			if(c==' '){
				return "";
			}
			if(c=='.'){
				return path.substring(i+1);
			}
		}
		return "";
	}

	public static String getFileNameSuffixWithDot(String path){
		for (int i = path.length()-1; i >= 0; i--) {
			final char c = path.charAt(i);
			if(c==' '){
				return "";
			}
			if(c=='.'){
				return path.substring(i);
			}
		}
		return "";
	}

	public static String getFormatedText(final String text){
		if(text.length()<75){
			return text;
		}
		int counter = 0;
		synchronized(formatedSB){
			formatedSB.setLength(0);
			for (int i = 0; i < text.length(); i++) {
				formatedSB.append(text.charAt(i));
				if(text.charAt(i)=='\n'){
					counter = 0;
				}else if(++counter>=75){
					if(text.charAt(i)==' ')	{
						formatedSB.append("\n");
						counter = 0;
					}
				}
			}
			return formatedSB.toString();
		}
	}

	public static void appendTextInLanguage(HashMap<Integer, String> idTextMapping, int id, final Object[] variables, final FBMSStringBuilder sb){
		try{
			idTextMapping = idTextMapping==null?currentIDTextMapping:idTextMapping;
			if(idTextMapping==null){
				return;
			}
			String text = idTextMapping.get(id);
			if(text==null){
				return;
			}
			if(variables==null){
				sb.append(text);
			}else{
				replaceAndAppend(text, variables, sb);
			}
		}
		catch(Throwable e){}
	}

	public static String getTextInLanguage(HashMap<Integer, String> idTextMapping, int id, Object[] variables){
		try{
			idTextMapping = idTextMapping==null?currentIDTextMapping:idTextMapping;
			if(idTextMapping==null){
				return "";
			}

			String text = idTextMapping.get(id);
			if(text==null){
				return "";
			}
			if(variables==null){
				return text;
			}
			return replace(text, variables);
		}
		catch(Throwable e){
			return "";
		}
	}

	// Replaces placeholders of the form [n] with the n-th variable
	private static String replace(String toReplace, Object[] variables){
		int startIndex = 0;
		Object objectToReplaceWith;
		int variablesNumber = 0;
		int stopIndex;
		int index = 0;

		synchronized(replaceSB){
			replaceSB.setLength(0);
			while(startIndex<=toReplace.length()){
				index = getDigitIndex(startIndex+1, toReplace);
				if(index<0){
					replaceSB.append(toReplace.substring(startIndex));
					return replaceSB.toString();
				}else{
					replaceSB.append(toReplace.substring(startIndex, index-1));
				}
				stopIndex = toReplace.indexOf(']', index);
				if(stopIndex<0){
					replaceSB.append(toReplace.substring(index));
					return replaceSB.toString();
				}
				try{
					variablesNumber = Integer.parseInt(toReplace.substring(index, stopIndex));
					objectToReplaceWith = variables[variablesNumber];
					if(objectToReplaceWith instanceof Throwable){
						replaceSB.append(getStackTrace((Throwable)objectToReplaceWith));
					}else if(objectToReplaceWith instanceof Date){
						replaceSB.append(getMailServiceStandardDateTimeString(((Date)objectToReplaceWith).getTime()));
					}else if(objectToReplaceWith != null){
						replaceSB.append(objectToReplaceWith.toString());
					}
					startIndex = stopIndex+1;
				}
				catch(Throwable ex){
					replaceSB.append(toReplace.substring(index, stopIndex));
					startIndex = stopIndex;
					continue;
				}
			}
			return replaceSB.toString();
		}
	}

	private static int getDigitIndex(int fromIndex, String toReplace) {
		for (int i = fromIndex; i < toReplace.length(); i++) {
			final char c = toReplace.charAt(i);
			if(Character.isDigit(c)){
				if(toReplace.charAt(i-1)=='['){
					return i;
				}
			}
		}
		return -1;
	}

	public static String getStackTrace(Throwable ex){
		StringWriter sw = new StringWriter();
		ex.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	public static void appendSizeText(long numberOfBytes, FBMSStringBuilder sb) {
		if (numberOfBytes < 1024){
			sb.append(Long.valueOf(numberOfBytes)).append(" ");
			if(numberOfBytes == 1){
				appendTextInLanguage(null, 171, null, sb);
			}else{
				appendTextInLanguage(null, 172, null, sb);
			}
		}
		if (numberOfBytes >= 1024 && numberOfBytes < 1024 * 1024){
			roundAndAppend((double)numberOfBytes / (1024), 2, sb);
			sb.append(" ");
			appendTextInLanguage(null, 173, null, sb);
		}
		if (numberOfBytes >= 1024 * 1024 && numberOfBytes < 1024 * 1024 * 1024){
			roundAndAppend((double)numberOfBytes / (1024 * 1024), 2, sb);
			sb.append(" ");
			appendTextInLanguage(null, 174, null, sb);
		}
		if (numberOfBytes >= 1024 * 1024 * 1024){
			roundAndAppend((double)numberOfBytes / (1024 * 1024 * 1024), 2, sb);
			sb.append(" ");
			appendTextInLanguage(null, 175, null, sb);
		}
	}

	public static String getSizeText(long numberOfBytes, FBMSStringBuilder sb) {
		sb.setLength(0);
		if (numberOfBytes < 1024){
			sb.append(Long.valueOf(numberOfBytes)).append(" ");
			if(numberOfBytes == 1){
				appendTextInLanguage(null, 171, null, sb);
			}else{
				appendTextInLanguage(null, 172, null, sb);
			}
			return sb.toString();
		}
		if (numberOfBytes >= 1024 && numberOfBytes < 1024 * 1024){
			roundAndAppend((double)numberOfBytes / (1024), 2, sb);
			sb.append(" ");
			appendTextInLanguage(null, 173, null, sb);
			return sb.toString();
		}
		if (numberOfBytes >= 1024 * 1024 && numberOfBytes < 1024 * 1024 * 1024){
			roundAndAppend((double)numberOfBytes / (1024 * 1024), 2, sb);
			sb.append(" ");
			appendTextInLanguage(null, 174, null, sb);
			return sb.toString();
		}
		roundAndAppend((double)numberOfBytes / (1024 * 1024 * 1024), 2, sb);
		sb.append(" ");
		appendTextInLanguage(null, 175, null, sb);
		return sb.toString();
	}

	// Rounds to a whole number by working on the decimal string representation
	public static int round(double toRound, FBMSStringBuilder sb){
		sb.setLength(0);
		sb.append(Double.valueOf(toRound));

		int index;
		index = FBMSStringBuilder.lastIndexOf('E', sb);
		if(index>=0){
			sb = removeExponent(sb, index);
		}
		boolean delete = true;
		boolean add = false;
		index = FBMSStringBuilder.indexOf('.', sb);
		if(index<0){
			delete = false;
		}
		int decimalPlaces = 0;

		char[] ca = FBMSStringBuilder.getOriginalBuffer(sb);
		int length = sb.length();

		int currentValue;
		for (int i = length-1; i >= 0; i--) {
			if(ca[i]=='.'){
				if(delete){
					sb.deleteCharAt(i);
				}
				if(!add) break;
				delete = false;
				continue;
			}
			currentValue = Character.digit(ca[i], 10);
			if(add){
				currentValue++;
				add = false;
			}
			if(i<=decimalPlaces+index){
				if(currentValue!=0 && currentValue!=10){
					delete = false;
				}
			}
			if(delete){
				if(currentValue>=5){
					add = true;
				}
			}else if(currentValue==10){
				add = true;
			}
			if(delete){
				sb.deleteCharAt(i);
			}else if(currentValue==10){
				sb.setCharAt(i, '0');
				if(i==0) sb.insert(0, '1');
			}else{
				sb.setCharAt(i, Character.forDigit(currentValue, 10));
			}
		}
		return Integer.parseInt(sb.toString());
	}

	// Turns a number in scientific notation into plain decimal notation
	private static FBMSStringBuilder removeExponent(FBMSStringBuilder sb, int index){
		int exponent = Integer.parseInt(sb.substring(index+1));
		sb.setLength(index);
		index = FBMSStringBuilder.indexOf('.', sb);
		int newDotIndex = index+exponent;
		if(newDotIndex<0){
			sb.deleteCharAt(index);
			newDotIndex = -newDotIndex;
			for (int i = 0; i < newDotIndex; i++) {
				sb.insert(0, "0");
			}
			sb.insert(0, "0.");
			return sb;
		}
		if(newDotIndex>=sb.length()){
			if(index>=0) sb.deleteCharAt(index);
			int oldSBLength = sb.length();
			for (int i = 0; i < newDotIndex-oldSBLength; i++) {
				sb.append("0");
			}
			return sb;
		}

		FBMSStringBuilder newSB1 = FBMSStringBuilder.construct();
		FBMSStringBuilder newSB2 = FBMSStringBuilder.construct();
		newSB1.append(sb.substring(0, index));
		newSB2.append(sb.substring(index+1));
		if(exponent<0) {
			if(index+exponent == 0) {
				newSB1.insert(0,"0.");
			}else {
				newSB1.insert(index+exponent, ".");
			}
		}
		if(exponent>0 && exponent<newSB2.length()) {
			newSB2.insert(exponent, ".");
		}
		sb.setLength(0);
		sb.append(newSB1);
		sb.append(newSB2);
		return sb;
	}

    public static void roundAndAppend(double toRound, int decimalPlaces, FBMSStringBuilder sb) {
        int initialLength = sb.length();
        sb.append(toRound);
        int index = FBMSStringBuilder.lastIndexOf('E', sb);
        if (index >= initialLength) {
            sb = removeExponent(sb, index);
        }
        //round
        index = FBMSStringBuilder.indexOf('.', initialLength, sb);
        boolean add = false;
        boolean delete = true;
        if (index < 0) {
            delete = false;
        }
        if (decimalPlaces < 0) {
            decimalPlaces = 0;
        }
        char[] ca = FBMSStringBuilder.getOriginalBuffer(sb);
        int length = sb.length();
        for (int i = length - 1; i >= initialLength; i--) {
            if (ca[i] == '.') {
                if (delete) {
                    sb.deleteCharAt(i);
                }
                if (!add) {
                    break;
                } else {
                    delete = false;
                    continue;
                }
            }
            int currentValue = Character.digit(ca[i], 10);
            if (add) {
                currentValue++;
                add = false;
            }
            if (i <= decimalPlaces + index) {
                if (currentValue != 0 && currentValue != 10) {
                    delete = false;
                }
            }
            if (delete) {
                if (currentValue >= 5) {
                    add = true;
                }
            } else {
                if (currentValue == 10) {
                    add = true;
                }
            }
            if (delete) {
                sb.deleteCharAt(i);
            } else {
                if (currentValue == 10) {
                    sb.setCharAt(i, '0');
                    // carry past the first digit of the appended number
                    if (i == initialLength) {
                        sb.insert(initialLength, '1');
                    }
                } else {
                    sb.setCharAt(i, Character.forDigit(currentValue, 10));
                }
            }
        }
    }

    public static Template getTemplate(ListIterator<String> iterator, FBMSStringBuilder sb) {
        String templateName = "";
        boolean isHTML = false;
        int caretPosition = 0;
        boolean fullQuote = false;
        String contentBase64Encoded = "";
        while (iterator.hasNext()) {
            String line = iterator.next();
            if (line.startsWith("templateName xmlns=\"\"")) {
                templateName = checkForCharacterEscaping(getTagContent(line, "templateName xmlns=\"\">".length(),
                        line.length() - "</templateName".length()), sb);
            } else if (line.startsWith("isHTML xmlns=\"\"")) {
                isHTML = Boolean.parseBoolean(getTagContent(line, "isHTML xmlns=\"\">".length(), line.length() - "</isHTML".length()));
            } else if (line.startsWith("caretPosition xmlns=\"\"")) {
                caretPosition = Integer.parseInt(getTagContent(line, "caretPosition xmlns=\"\">".length(), line.length() - "</caretPosition".length()));
            } else if (line.startsWith("fullQuote xmlns=\"\"")) {
                fullQuote = Boolean.parseBoolean(getTagContent(line, "fullQuote xmlns=\"\">".length(), line.length() - "</fullQuote".length()));
            } else if (line.startsWith("contentBase64Encoded xmlns=\"\"")) {
                contentBase64Encoded = getTagContent(line, "contentBase64Encoded xmlns=\"\">".length(), line.length() - "</contentBase64Encoded".length());
            } else if (line.startsWith("/template")) {
                break;
            }
        }
        return Template.construct(templateName, isHTML, caretPosition, fullQuote, contentBase64Encoded);
    }

    public static HashMap<String, Template> getTemplates(Session session) {
        try {
            FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
            sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>");
            sb.append("<ns2:getTemplatesRequestParameters xmlns:ns2=\"http://FB-MailService/getTemplates\">");
            sb.append("<sessionID>").append(Session.getSessionID(session)).append("</sessionID>");
            sb.append("</ns2:getTemplatesRequestParameters>").append("</S:Body></S:Envelope>");
            String response = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "getTemplatesService", session, sb);
            ArrayList<String> postData = nonRegexSplit(response, "><");
            ListIterator<String> iterator = postData.listIterator();
            HashMap<String, Template> templates = new HashMap<>();
            while (iterator.hasNext()) {
                String line = iterator.next();
                if (line.startsWith("template ")) {
                    Template template = getTemplate(iterator, sb);
                    templates.put(template.toString(), template);
                    continue;
                }
                if (line.startsWith("/getTemplatesResponse")) {
                    break;
                }
                if (line.startsWith("faultstring>")) {
                    throw getException(line, sb);
                }
            }
            return templates;
        } catch (Throwable ex) {
            showErrorMessage(session, "getTemplates", ex);
        }
        return null;
    }

    public static boolean addTemplate(Template templateToAdd, Session session) {
        try {
            FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
            sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>");
            sb.append("<ns2:addTemplateRequestParameters xmlns:ns2=\"http://FB-MailService/addTemplate\">");
            sb.append("<sessionID>").append(Session.getSessionID(session)).append("</sessionID>");
            sb.append("<templateNameToAdd>").escapeCharactersAndAppend(templateToAdd.toString());
            sb.append("</templateNameToAdd>");
            sb.append("<isHTML>").append(Template.getIsHTML(templateToAdd)).append("</isHTML>");
            sb.append("<caretPosition>").append(Template.getCaretPosition(templateToAdd)).append("</caretPosition>");
            sb.append("<fullQuote>").append(Template.getFullQuote(templateToAdd)).append("</fullQuote>");
            sb.append("<contentBase64Encoded>").append(Template.getContentBase64Encoded(templateToAdd)).append("</contentBase64Encoded>");

            sb.append("</ns2:addTemplateRequestParameters>").append("</S:Body></S:Envelope>");
            String response = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "addTemplateService", session, sb);
            ArrayList<String> postData = nonRegexSplit(response, "><");
            ListIterator<String> iterator = postData.listIterator();
            boolean isAdded = false;
            while (iterator.hasNext()) {
                String line = iterator.next();
                if (line.startsWith("added xmlns=\"\"")) {
                    try {
                        isAdded = Boolean.parseBoolean(getTagContent(line, "added xmlns=\"\">".length(), line.length() - "</added".length()));
                    } catch (Throwable e) {
                    }
                } else if (line.startsWith("/addTemplateResponse")) {
                    break;
                } else if (line.startsWith("faultstring>")) {
                    throw getException(line, sb);
                }
            }
            if (isAdded) {
                // keep the session's template cache in sync
                synchronized (Session.getTemplates(session)) {
                    Session.getTemplates(session).put(templateToAdd.toString(), templateToAdd);
                }
            }
            return isAdded;
        } catch (Throwable ex) {
            showErrorMessage(session, "addTemplate", ex);
        }
        return false;
    }

    public static boolean setTemplate(Template templateToSet, Session session) {
        try {
            FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
            sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>");
            sb.append("<ns2:setTemplateRequestParameters xmlns:ns2=\"http://FB-MailService/setTemplate\">");
            sb.append("<sessionID>").append(Session.getSessionID(session)).append("</sessionID>");
            sb.append("<templateNameToSet>").escapeCharactersAndAppend(templateToSet.toString());
            sb.append("</templateNameToSet>");
            sb.append("<isHTML>").append(Template.getIsHTML(templateToSet)).append("</isHTML>");
            sb.append("<caretPosition>").append(Template.getCaretPosition(templateToSet)).append("</caretPosition>");
            sb.append("<fullQuote>").append(Template.getFullQuote(templateToSet)).append("</fullQuote>");
            sb.append("<contentBase64Encoded>").append(Template.getContentBase64Encoded(templateToSet)).append("</contentBase64Encoded>");

            sb.append("</ns2:setTemplateRequestParameters>").append("</S:Body></S:Envelope>");
            String response = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "setTemplateService", session, sb);
            ArrayList<String> postData = nonRegexSplit(response, "><");
            ListIterator<String> iterator = postData.listIterator();
            while (iterator.hasNext()) {
                String line = iterator.next();
                if (line.startsWith("set xmlns=\"\"")) {
                    try {
                        return Boolean.parseBoolean(getTagContent(line, "set xmlns=\"\">".length(), line.length() - "</set".length()));
                    } catch (Throwable e) {
                    }
                } else if (line.startsWith("/setTemplateResponse")) {
                    break;
                } else if (line.startsWith("faultstring>")) {
                    throw getException(line, sb);
                }
            }
        } catch (Throwable ex) {
            showErrorMessage(session, "setTemplate", ex);
        }
        return false;
    }

    public static boolean renameTemplate(Template templateToRename, String newTemplateName, Session session) {
        try {
            FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
            sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>");
            sb.append("<ns2:renameTemplateRequestParameters xmlns:ns2=\"http://FB-MailService/renameTemplate\">");
            sb.append("<sessionID>").append(Session.getSessionID(session)).append("</sessionID>");
            sb.append("<templateNameToRename>").escapeCharactersAndAppend(templateToRename.toString());
            sb.append("</templateNameToRename>");
            sb.append("<newTemplateName>").escapeCharactersAndAppend(newTemplateName).append("</newTemplateName>");

            sb.append("</ns2:renameTemplateRequestParameters>").append("</S:Body></S:Envelope>");
            String response = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "renameTemplateService", session, sb);
            ArrayList<String> postData = nonRegexSplit(response, "><");
            ListIterator<String> iterator = postData.listIterator();
            while (iterator.hasNext()) {
                String line = iterator.next();
                if (line.startsWith("renamed xmlns=\"\"")) {
                    try {
                        return Boolean.parseBoolean(getTagContent(line, "renamed xmlns=\"\">".length(), line.length() - "</renamed".length()));
                    } catch (Throwable e) {
                    }
                } else if (line.startsWith("/renameTemplateResponse")) {
                    break;
                } else if (line.startsWith("faultstring>")) {
                    throw getException(line, sb);
                }
            }
        } catch (Throwable ex) {
            showErrorMessage(session, "renameTemplate", ex);
        }
        return false;
    }

    public static boolean deleteTemplates(HashSet<String> templateNamesToDelete, Session session) {
        try {
            FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
            sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>");
            sb.append("<ns2:deleteTemplatesRequestParameters xmlns:ns2=\"http://FB-MailService/deleteTemplates\">");
            sb.append("<sessionID>").append(Session.getSessionID(session)).append("</sessionID>");
            for (String templateNameToDelete : templateNamesToDelete) {
                sb.append("<templateNameToDelete>").escapeCharactersAndAppend(templateNameToDelete);
                sb.append("</templateNameToDelete>");
            }
            sb.append("</ns2:deleteTemplatesRequestParameters>").append("</S:Body></S:Envelope>");
            String response = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "deleteTemplatesService", session, sb);
            ArrayList<String> postData = nonRegexSplit(response, "><");
            ListIterator<String> iterator = postData.listIterator();
            boolean deleted = false;
            while (iterator.hasNext()) {
                String line = iterator.next();
                if (line.startsWith("deleted xmlns=\"\"")) {
                    try {
                        deleted = Boolean.parseBoolean(getTagContent(line, "deleted xmlns=\"\">".length(), line.length() - "</deleted".length()));
                    } catch (Throwable e) {
                    }
                } else if (line.startsWith("/deleteTemplatesResponse")) {
                    break;
                } else if (line.startsWith("faultstring>")) {
                    throw getException(line, sb);
                }
            }
            if (deleted) {
                // keep the session's template cache in sync
                HashMap<String, Template> templates = Session.getTemplates(session);
                synchronized (templates) {
                    for (String templateNameToDelete : templateNamesToDelete) {
                        templates.remove(templateNameToDelete);
                    }
                }
            }
            return deleted;
        } catch (Throwable ex) {
            showErrorMessage(session, "deleteTemplates", ex);
        }
        return false;
    }

    public static FileFolder getAccountWithPublicFiles(ListIterator<String> iterator, FileFolder allPublicFolder, Session session, FBMSStringBuilder sb) {
        FileFolder publicFolder = FileFolder.construct("");
        String accountName = "";
        while (iterator.hasNext()) {
            String line = iterator.next();
            if (line.startsWith("accountName xmlns=\"\"")) {
                accountName = checkForCharacterEscaping(getTagContent(line, "accountName xmlns=\"\">".length(), line.length() - "</accountName".length()), sb);
                FileFolder.setLabel(accountName, publicFolder);
                FileFolder.init(publicFolder);
            } else if (line.startsWith("file ")) {
                FileInfo file = getFile(iterator, accountName, sb);
                FileFolder.addFile(file, publicFolder);
                FileFolder.addFile(file, allPublicFolder);
            } else if (line.startsWith("/accountWithPublicFiles")) {
                break;
            }
        }
        FileFolder.setFolderLoaded(publicFolder);
        return publicFolder;
    }

    public static void getPublicFiles(FileFolder allPublicFolder, Session session) {
        try {
            FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
            sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>");
            sb.append("<ns2:getPublicFilesRequestParameters xmlns:ns2=\"http://FB-MailService/getPublicFiles\">");
            sb.append("<sessionID>").append(Session.getSessionID(session)).append("</sessionID>");
            String accountName = FileFolder.getAccountName(allPublicFolder);
            if (!FileFolder.getIsOwnFolder(allPublicFolder)) {
                sb.append("<accountName>").escapeCharactersAndAppend(accountName).append("</accountName>");
            }
            sb.append("</ns2:getPublicFilesRequestParameters>").append("</S:Body></S:Envelope>");
            String response = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "getPublicFilesService", session, sb);
            ArrayList<String> postData = nonRegexSplit(response, "><");
            ListIterator<String> iterator = postData.listIterator();
            allPublicFolder.removeAllChildren();
            FileFolder.init(allPublicFolder);
            while (iterator.hasNext()) {
                String line = iterator.next();
                if (line.startsWith("accountWithPublicFiles ")) {
                    allPublicFolder.add(getAccountWithPublicFiles(iterator, allPublicFolder, session, sb));
                } else if (line.startsWith("/getPublicFilesResponse")) {
                    break;
                } else if (line.startsWith("faultstring>")) {
                    throw getException(line, sb);
                }
            }
            FileFolder.setFolderLoaded(allPublicFolder);
        } catch (Throwable ex) {
            showErrorMessage(session, "getPublicFiles", ex);
        }
    }

    private static FileInfo getFile(ListIterator<String> iterator, String accountName, FBMSStringBuilder sb) {
        FileInfo fileInfo = FileInfo.construct(accountName);
        while (iterator.hasNext()) {
            String line = iterator.next();
            if (line.startsWith("isPublic xmlns=\"\"")) {
                FileInfo.setIsPublic(Boolean.parseBoolean(getTagContent(line, "isPublic xmlns=\"\">".length(), line.length() - "</isPublic".length())), fileInfo);
            } else if (line.startsWith("guid xmlns=\"\"")) {
                FileInfo.setGuid(getTagContent(line, "guid xmlns=\"\">".length(), line.length() - "</guid".length()), fileInfo);
            } else if (line.startsWith("fileName xmlns=\"\"")) {
                String fileName = checkForCharacterEscaping(getTagContent(line, "fileName xmlns=\"\">".length(), line.length() - "</fileName".length()), sb);
                FileInfo.setFileName(fileName, fileInfo);
                FileInfo.setFileType(getMimeType(fileName), fileInfo);
            } else if (line.startsWith("uploadDateTime xmlns=\"\"")) {
                try {
                    FileInfo.setUploadDateTime(FBMSDateTime.construct(parseISODateTimeString(
                            getTagContent(line, "uploadDateTime xmlns=\"\">".length(), line.length() - "</uploadDateTime".length())), 0), fileInfo);
                } catch (Throwable e) {
                }
            } else if (line.startsWith("fileSizeInByte xmlns=\"\"")) {
                try {
                    FileInfo.setFileSize(FBMSSize.construct(Long.parseLong(
                            getTagContent(line, "fileSizeInByte xmlns=\"\">".length(), line.length() - "</fileSizeInByte".length()))), fileInfo);
                } catch (Throwable e) {
                }
            } else if (line.startsWith("description xmlns=\"\"")) {
                FileInfo.setDescription(checkForCharacterEscaping(getTagContent(line, "description xmlns=\"\">".length(), line.length() - "</description".length()), sb), fileInfo);
            } else if (line.startsWith("/file")) {
                break;
            }
        }
        return fileInfo;
    }

    public static void getFiles(FileFolder folder, Session session) {
        try {
            FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
            sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>");
            sb.append("<ns2:getFilesRequestParameters xmlns:ns2=\"http://FB-MailService/getFiles\">");
            sb.append("<sessionID>").append(Session.getSessionID(session)).append("</sessionID>");
            String accountName;
            if (!FileFolder.getIsOwnFolder(folder)) { 
                accountName = FileFolder.getAccountName(folder);
                sb.append("<accountName>").escapeCharactersAndAppend(accountName).append("</accountName>");
            } else {
                accountName = Session.getAccountName(session);
            }
            sb.append("</ns2:getFilesRequestParameters>").append("</S:Body></S:Envelope>");
            String response = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "getFilesService", session, sb);
            ArrayList<String> postData = nonRegexSplit(response, "><");
            ListIterator<String> iterator = postData.listIterator();
            FileFolder.init(folder);
            while (iterator.hasNext()) {
                String line = iterator.next();
                if (line.startsWith("file ")) {
                    FileFolder.addFile(getFile(iterator, accountName, sb), folder);
                } else if (line.startsWith("/getFilesResponse")) {
                    break;
                } else if (line.startsWith("faultstring>")) {
                    throw getException(line, sb);
                }
            }
            FileFolder.setFolderLoaded(folder);
        } catch (Throwable ex) {
            showErrorMessage(session, "getFiles", ex);
        }
    }

    public static void reloadOwnFiles(FileFolder folder, Session session) {
        try {
            FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
            sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>");
            sb.append("<ns2:getFilesRequestParameters xmlns:ns2=\"http://FB-MailService/getFiles\">");
            sb.append("<sessionID>").append(Session.getSessionID(session)).append("</sessionID>");
            sb.append("</ns2:getFilesRequestParameters>").append("</S:Body></S:Envelope>");
            String response = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "getFilesService", session, sb);
            ArrayList<String> postData = nonRegexSplit(response, "><");
            ListIterator<String> iterator = postData.listIterator();
            FileFolder.init(folder);
            String accountName = Session.getAccountName(session);
            while (iterator.hasNext()) {
                String line = iterator.next();
                if (line.startsWith("file ")) {
                    FileFolder.addFile(getFile(iterator, accountName, sb), folder);
                } else if (line.startsWith("/getFilesResponse")) {
                    break;
                } else if (line.startsWith("faultstring>")) {
                    throw getException(line, sb);
                }
            }
            FileFolder.setFolderLoaded(folder);
        } catch (Throwable ex) {
            showErrorMessage(session, "reloadOwnFiles", ex);
        }
    }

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
      //the uploaded file belongs to the session's own files (FileManagementForm lists them)
      if (!conductAddFile(file, session)) {
        return false;
      }
      FileFolder.addFile(file, Session.getFiles(session));
      return true;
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
            //reminders due up to now were shown (at login or by the timers): not again
            Session.setCalendarLastLoadedOrLastLogout(System.currentTimeMillis(), session);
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

    /**
     * sends a "getAddressBook"-request to the server and fetches the address groups and address data of the specified account 
     * from the response and stores them in the specified address book. if an exception occurs, a message is shown to the user
     * @param book the address book that is to be filled
     * @param session the session
     */
    public static void getAddressBook(AddressBook book, Session session)
    {
        try
        {
            FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
            sb.append("<?xml version=\"1.0\" ?>").append("<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\">").append("<S:Body>").append("<ns2:getAddressBookRequestParameters xmlns:ns2=\"http://FB-MailService/getAddressBook\">").
                    append("<sessionID>").append(Session.getSessionID(session)).append("</sessionID>");
            String accountName;
            if (AddressBook.getIsOwnBook(book) == false)
            {
                accountName = AddressBook.getAccountName(book);
                sb.append("<accountName>").escapeCharactersAndAppend(accountName).append("</accountName>");
            }
            else
            {
                accountName = Session.getAccountName(session);
            }
            sb.append("</ns2:getAddressBookRequestParameters>").append("</S:Body></S:Envelope>");
            String response = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "getAddressBookService", session, sb);
            ArrayList<String> postData = nonRegexSplit(response, "><");
            ListIterator<String> iterator = postData.listIterator();
            AddressBook.init(book);
            book.removeAllChildren();
            while (iterator.hasNext())
            {
                String line = iterator.next();
                if (line.startsWith("addressData "))
                {
                    AddressBook.addAddressData(getAddressData(iterator, accountName, sb), book); //add the address data to the address book
                }
                else if (line.startsWith("addressGroup "))
                {
                    book.add(getAddressGroup(iterator, sb)); //add the address group to the address book
                }
                else if (line.startsWith("/getAddressBookResponse"))
                {
                    break;
                }
                else if (line.startsWith("faultstring>"))
                {
                    throw getException(line, sb);
                }
            }
            AddressBook.setBookLoaded(book);
        }
        catch (Throwable ex)
        {
            showErrorMessage(session, "getAddressBook", ex);
        }
    }

    /**
     * sends a "getPublicAddressData"-request to the server and fetches the public address data of all accounts
     * from the response and stores them in the specified address book. if an exception occurs, a message is shown to the user
     * @param allPublicBook the address book that is to be filled
     * @param session the session
     */
    public static void getPublicAddressData(AddressBook allPublicBook, Session session)
    {
        try
        {
            FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
            sb.append("<?xml version=\"1.0\" ?>").append("<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\">").append("<S:Body>").append("<ns2:getPublicAddressDataRequestParameters xmlns:ns2=\"http://FB-MailService/getPublicAddressData\">").
                    append("<sessionID>").append(Session.getSessionID(session)).append("</sessionID>");
            sb.append("</ns2:getPublicAddressDataRequestParameters>").append("</S:Body></S:Envelope>");
            String response = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "getPublicAddressDataService", session, sb);
            ArrayList<String> postData = nonRegexSplit(response, "><");
            ListIterator<String> iterator = postData.listIterator();
            AddressBook.init(allPublicBook);
            allPublicBook.removeAllChildren();
            while (iterator.hasNext())
            {
                String line = iterator.next();
                if (line.startsWith("accountWithPublicAddressData "))
                {
                    allPublicBook.add(getAccountWithPublicAddressData(iterator, allPublicBook, sb)); //add the public address data to the address book
                }
                else if (line.startsWith("/getPublicAddressDataResponse"))
                {
                    break;
                }
                else if (line.startsWith("faultstring>"))
                {
                    throw getException(line, sb);
                }
            }
            AddressBook.setBookLoaded(allPublicBook);
        }
        catch (Throwable ex)
        {
            showErrorMessage(session, "getPublicAddressData", ex);
        }
    }

    /**
     * gets an address data bean from a response
     * @param iterator the iterator over the response (positioned at an "addressData"-tag)
     * @param accountName the name of the account to which the address data is assigned
     * @param sb a string builder to occupy
     * @return the address data parsed from the response
     */
    static AddressData getAddressData(ListIterator<String> iterator, String accountName, FBMSStringBuilder sb)
    {
        AddressData ad = AddressData.construct("");
        AddressData.setAccountName(accountName, ad);
        while (iterator.hasNext())
        {
            String line = iterator.next();
            if (line.startsWith("guid xmlns=\"\""))
            {
                AddressData.setGUID(getTagContent(line, "guid xmlns=\"\">".length(), line.length() - "</guid".length()), ad);
            }
            else if (line.startsWith("isPublic xmlns=\"\""))
            {
                AddressData.setIsPublic(Boolean.parseBoolean(getTagContent(line, "isPublic xmlns=\"\">".length(), line.length() -
                        "</isPublic".length())), ad);
            }
            else if (line.startsWith("mailAddress xmlns=\"\""))
            {
                AddressData.setMailAddress(checkForCharacterEscaping(getTagContent(line, "mailAddress xmlns=\"\">".length(), line.length() -
                        "</mailAddress".length()), sb), ad);
            }
            else if (line.startsWith("imageFileContentBase64Encoded xmlns=\"\""))
            {
                AddressData.setImageIcon(FBMSImageIcon.construct(getTagContent(line, "imageFileContentBase64Encoded xmlns=\"\">".length(), line.length() -
                        "</imageFileContentBase64Encoded".length())), ad);
            }
            else if (line.startsWith("firstName xmlns=\"\""))
            {
                AddressData.setFirstName(checkForCharacterEscaping(getTagContent(line, "firstName xmlns=\"\">".length(), line.length() - "</firstName".length()), sb), ad);
            }
            else if (line.startsWith("lastName xmlns=\"\""))
            {
                AddressData.setLastName(checkForCharacterEscaping(getTagContent(line, "lastName xmlns=\"\">".length(), line.length() -
                        "</lastName".length()), sb), ad);
            }
            else if (line.startsWith("privateStreet xmlns=\"\""))
            {
                AddressData.setPrivateStreet(checkForCharacterEscaping(getTagContent(line, "privateStreet xmlns=\"\">".length(), line.length() -
                        "</privateStreet".length()), sb), ad);
            }
            else if (line.startsWith("privateZipCode xmlns=\"\""))
            {
                AddressData.setPrivateZipCode(checkForCharacterEscaping(getTagContent(line, "privateZipCode xmlns=\"\">".length(), line.length() -
                        "</privateZipCode".length()), sb), ad);
            }
            else if (line.startsWith("privateCity xmlns=\"\""))
            {
                AddressData.setPrivateCity(checkForCharacterEscaping(getTagContent(line, "privateCity xmlns=\"\">".length(), line.length() -
                        "</privateCity".length()), sb), ad);
            }
            else if (line.startsWith("privateState xmlns=\"\""))
            {
                AddressData.setPrivateState(checkForCharacterEscaping(getTagContent(line, "privateState xmlns=\"\">".length(), line.length() -
                        "</privateState".length()), sb), ad);
            }
            else if (line.startsWith("privateCountry xmlns=\"\""))
            {
                AddressData.setPrivateCountry(checkForCharacterEscaping(getTagContent(line, "privateCountry xmlns=\"\">".length(), line.length() -
                        "</privateCountry".length()), sb), ad);
            }
            else if (line.startsWith("privatePhoneNumber xmlns=\"\""))
            {
                AddressData.setPrivatePhoneNumber(checkForCharacterEscaping(getTagContent(line, "privatePhoneNumber xmlns=\"\">".length(), line.length() -
                        "</privatePhoneNumber".length()), sb), ad);
            }
            else if (line.startsWith("privateFax xmlns=\"\""))
            {
                AddressData.setPrivateFax(checkForCharacterEscaping(getTagContent(line, "privateFax xmlns=\"\">".length(), line.length() -
                        "</privateFax".length()), sb), ad);
            }
            else if (line.startsWith("privateWebSite xmlns=\"\""))
            {
                AddressData.setPrivateWebSite(checkForCharacterEscaping(getTagContent(line, "privateWebSite xmlns=\"\">".length(), line.length() -
                        "</privateWebSite".length()), sb), ad);
            }
            else if (line.startsWith("birthday xmlns=\"\""))
            {
                try
                {
                    AddressData.setBirthday(FBMSDateTime.construct(parseISODateTimeString(getTagContent(line, "birthday xmlns=\"\">".length(), line.length() -
                            "</birthday".length())), 2), ad);
                }
                catch (Throwable t)
                {
                }
            }
            else if (line.startsWith("mobilePhoneNumber xmlns=\"\""))
            {
                AddressData.setMobilePhoneNumber(checkForCharacterEscaping(getTagContent(line, "mobilePhoneNumber xmlns=\"\">".length(), line.length() -
                        "</mobilePhoneNumber".length()), sb), ad);
            }
            else if (line.startsWith("businessStreet xmlns=\"\""))
            {
                AddressData.setBusinessStreet(checkForCharacterEscaping(getTagContent(line, "businessStreet xmlns=\"\">".length(), line.length() -
                        "</businessStreet".length()), sb), ad);
            }
            else if (line.startsWith("businessZipCode xmlns=\"\""))
            {
                AddressData.setBusinessZipCode(checkForCharacterEscaping(getTagContent(line, "businessZipCode xmlns=\"\">".length(), line.length() -
                        "</businessZipCode".length()), sb), ad);
            }
            else if (line.startsWith("businessCity xmlns=\"\""))
            {
                AddressData.setBusinessCity(checkForCharacterEscaping(getTagContent(line, "businessCity xmlns=\"\">".length(), line.length() -
                        "</businessCity".length()), sb), ad);
            }
            else if (line.startsWith("businessState xmlns=\"\""))
            {
                AddressData.setBusinessState(checkForCharacterEscaping(getTagContent(line, "businessState xmlns=\"\">".length(), line.length() -
                        "</businessState".length()), sb), ad);
            }
            else if (line.startsWith("businessCountry xmlns=\"\""))
            {
                AddressData.setBusinessCountry(checkForCharacterEscaping(getTagContent(line, "businessCountry xmlns=\"\">".length(), line.length() -
                        "</businessCountry".length()), sb), ad);
            }
            else if (line.startsWith("businessPhoneNumber xmlns=\"\""))
            {
                AddressData.setBusinessPhoneNumber(checkForCharacterEscaping(getTagContent(line, "businessPhoneNumber xmlns=\"\">".length(), line.length() -
                        "</businessPhoneNumber".length()), sb), ad);
            }
            else if (line.startsWith("businessFax xmlns=\"\""))
            {
                AddressData.setBusinessFax(checkForCharacterEscaping(getTagContent(line, "businessFax xmlns=\"\">".length(), line.length() -
                        "</businessFax".length()), sb), ad);
            }
            else if (line.startsWith("businessWebSite xmlns=\"\""))
            {
                AddressData.setBusinessWebSite(checkForCharacterEscaping(getTagContent(line, "businessWebSite xmlns=\"\">".length(), line.length() -
                        "</businessWebSite".length()), sb), ad);
            }
            else if (line.startsWith("role xmlns=\"\""))
            {
                AddressData.setRole(checkForCharacterEscaping(getTagContent(line, "role xmlns=\"\">".length(), line.length() - "</role".length()), sb), ad);
            }
            else if (line.startsWith("company xmlns=\"\""))
            {
                AddressData.setCompany(checkForCharacterEscaping(getTagContent(line, "company xmlns=\"\">".length(), line.length() - "</company".length()), sb), ad);
            }
            else if (line.startsWith("miscellaneous xmlns=\"\""))
            {
                AddressData.setMiscellaneous(checkForCharacterEscaping(getTagContent(line, "miscellaneous xmlns=\"\">".length(), line.length() -
                        "</miscellaneous".length()), sb), ad);
            }
            else if (line.startsWith("/addressData"))
            {
                return ad;
            }
        }
        return ad;
    }

    /**
     * gets an address group bean from a response
     * @param iterator the iterator over the response (positioned at an "addressGroup"-tag)
     * @param sb a string builder to occupy
     * @return the address group parsed from the response
     */
    private static AddressGroup getAddressGroup(ListIterator<String> iterator, FBMSStringBuilder sb)
    {
        String groupName = "";
        ArrayList<String> guids = null;
        while (iterator.hasNext())
        {
            String line = iterator.next();
            if (line.startsWith("groupName xmlns=\"\""))
            {
                groupName = checkForCharacterEscaping(getTagContent(line, "groupName xmlns=\"\">".length(), line.length() -
                        "</groupName".length()), sb);
            }
            else if (line.startsWith("guid xmlns=\"\""))
            {
                if (guids == null)
                {
                    guids = new ArrayList<>();
                }
                guids.add(getTagContent(line, "guid xmlns=\"\">".length(), line.length() - "</guid".length()));
            }
            else if (line.startsWith("/addressGroup"))
            {
                break;
            }
        }
        return AddressGroup.construct(groupName, guids);
    }

    /**
     * reloads the logged-in account's address book. if an exception occurs, it is thrown
     * @param book the address book that is to be re-filled
     * @param session the session
     * @throws java.lang.Throwable
     */
    public static void reloadOwnAddressBook(AddressBook book, Session session) throws Throwable
    {
        FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
        sb.append("<?xml version=\"1.0\" ?>").append("<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\">").append("<S:Body>").append("<ns2:getAddressBookRequestParameters xmlns:ns2=\"http://FB-MailService/getAddressBook\">").
                append("<sessionID>").append(Session.getSessionID(session)).append("</sessionID>");
        sb.append("</ns2:getAddressBookRequestParameters>").append("</S:Body></S:Envelope>");
        String response = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "getAddressBookService", session, sb);
        ArrayList<String> postData = nonRegexSplit(response, "><");
        ListIterator<String> iterator = postData.listIterator();
        AddressBook.init(book);
        book.removeAllChildren();
        String accountName = Session.getAccountName(session);
        while (iterator.hasNext())
        {
            String line = iterator.next();
            if (line.startsWith("addressData "))
            {
                AddressBook.addAddressData(getAddressData(iterator, accountName, sb), book);
            }
            else if (line.startsWith("addressGroup "))
            {
                book.add(getAddressGroup(iterator, sb));
            }
            else if (line.startsWith("/getAddressBookResponse"))
            {
                break;
            }
            else if (line.startsWith("faultstring>"))
            {
                throw getException(line, sb);
            }
        }
        AddressBook.setBookLoaded(book);
    }

    /**
     * sends a "deleteAddressGroups"-request to the server (address groups are deleted according to the specified group names).
     * if an exception occurs, a message is shown to the user
     * @param groupsToDelete the address groups that are to be deleted
     * @param session the session
     * @return "true", if the deletion was successful, "false", if it was not or if an exception occurred
     */
    public static boolean deleteAddressGroups(ArrayList<AddressGroup> groupsToDelete, Session session)
    {
        try
        {
            FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
            sb.append("<?xml version=\"1.0\" ?>").append("<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\">").append("<S:Body>").append("<ns2:deleteAddressGroupsRequestParameters xmlns:ns2=\"http://FB-MailService/deleteAddressGroups\">").
                    append("<sessionID>").append(Session.getSessionID(session)).append("</sessionID>");
            for (AddressGroup groupToDelete : groupsToDelete)
            {
                sb.append("<groupNameToDelete>").escapeCharactersAndAppend(AddressGroup.getGroupName(groupToDelete)).append("</groupNameToDelete>");
            }
            sb.append("</ns2:deleteAddressGroupsRequestParameters>").append("</S:Body></S:Envelope>");
            String response = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "deleteAddressGroupsService", session, sb);
            ArrayList<String> postData = nonRegexSplit(response, "><");
            ListIterator<String> iterator = postData.listIterator();
            while (iterator.hasNext())
            {
                String line = iterator.next();
                if (line.startsWith("deleted xmlns=\"\""))
                {
                    try
                    {
                        return Boolean.parseBoolean(getTagContent(line, "deleted xmlns=\"\">".length(), line.length() - "</deleted".length()));
                    }
                    catch (Throwable t)
                    {
                    }
                }
                else if (line.startsWith("/deleteAddressGroupsResponse"))
                {
                    return false;
                }
                else if (line.startsWith("faultstring>"))
                {
                    throw getException(line, sb);
                }
            }
            return false;
        }
        catch (Throwable ex)
        {
            showErrorMessage(session, "deleteAddressGroups", ex);
            return false;
        }
    }

    /**
     * sends a "deleteAddressData"-request to the server (address data is deleted according to the GUIDs of the specified address data).
     * if an exception occurs, a message is shown to the user
     * @param dataToDelete the address data that is to be deleted
     * @param session the session
     * @return "true", if the deletion was successful, "false", if it was not or if an exception occurred
     */
    public static boolean deleteAddressData(ArrayList<AddressData> dataToDelete, Session session)
    {
        try
        {
            FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
            sb.append("<?xml version=\"1.0\" ?>").append("<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\">").append("<S:Body>").append("<ns2:deleteAddressDataRequestParameters xmlns:ns2=\"http://FB-MailService/deleteAddressData\">").
                    append("<sessionID>").append(Session.getSessionID(session)).append("</sessionID>");
            for (AddressData ad : dataToDelete)
            {
                sb.append("<guidToDelete>").append(AddressData.getGUID(ad)).append("</guidToDelete>");
            }
            sb.append("</ns2:deleteAddressDataRequestParameters>").append("</S:Body></S:Envelope>");
            String response = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "deleteAddressDataService", session, sb);
            ArrayList<String> postData = nonRegexSplit(response, "><");
            ListIterator<String> iterator = postData.listIterator();
            while (iterator.hasNext())
            {
                String line = iterator.next();
                if (line.startsWith("deleted xmlns=\"\""))
                {
                    try
                    {
                        return Boolean.parseBoolean(getTagContent(line, "deleted xmlns=\"\">".length(), line.length() - "</deleted".length()));
                    }
                    catch (Throwable t)
                    {
                    }
                }
                else if (line.startsWith("/deleteAddressDataResponse"))
                {
                    return false;
                }
                else if (line.startsWith("faultstring>"))
                {
                    throw getException(line, sb);
                }
            }
            return false;
        }
        catch (Throwable ex)
        {
            showErrorMessage(session, "deleteAddressData", ex);
            return false;
        }
    }

    /**
     * sends a "setPublicStateOfAddressData"-request to the server (address data is set public/private according to the GUIDs of the selected address data).
     * if an exception occurs, a message is shown to the user
     * @param isPublic if "true": address data is set public, if "false": address data is set private
     * @param addressBook the address book that contains the address data that is to be set
     * @param selectedRows the view table rows that contain the address data that is to be set
     * @param jTableAddressData the table that displays the address data bean information (view table)
     * @param session the session
     * @return "true", if the setting of public state was successful, "false", if it was not or if an exception occurred
     */
    public static boolean setPublicStateOfAddressData(boolean isPublic, AddressBook addressBook, int[] selectedRows, JTable jTableAddressData, Session session)
    {
        if (selectedRows.length == 0)
        {
            return true;
        }
        try
        {
            FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
            sb.append("<?xml version=\"1.0\" ?>").append("<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\">").append("<S:Body>").append("<ns2:setPublicStateOfAddressDataRequestParameters xmlns:ns2=\"http://FB-MailService/setPublicStateOfAddressData\">").
            append("<sessionID>").append(Session.getSessionID(session)).append("</sessionID><isPublic>").append(Boolean.valueOf(isPublic)).append("</isPublic>");
            AddressData addressData;
            int numberOfGuids = 0;
            for (int i = 0; i < selectedRows.length; i++)
            {
                addressData = getAddressData(selectedRows[i], jTableAddressData); //address data of the selected row
                if (AddressBook.contains(addressData, addressBook) == false) //ignore address data that is not in the address book
                {
                    continue;
                }
                numberOfGuids++;
                sb.append("<guidToSet>").append(AddressData.getGUID(addressData)).append("</guidToSet>");
            }
            if (numberOfGuids == 0)
            {
                return true;
            }
            sb.append("</ns2:setPublicStateOfAddressDataRequestParameters>").append("</S:Body></S:Envelope>");
            String response = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "setPublicStateOfAddressDataService", session, sb);
            ArrayList<String> postData = nonRegexSplit(response, "><");
            ListIterator<String> iterator = postData.listIterator();
            while (iterator.hasNext())
            {
                String line = iterator.next();
                if (line.startsWith("set xmlns=\"\""))
                {
                    try
                    {
                        return Boolean.parseBoolean(getTagContent(line, "set xmlns=\"\">".length(), line.length() - "</set".length()));
                    }
                    catch (Throwable t)
                    {
                    }
                }
                else if (line.startsWith("/setPublicStateOfAddressDataResponse"))
                {
                    return false;
                }
                else if (line.startsWith("faultstring>"))
                {
                    throw getException(line, sb);
                }
            }
            return false;
        }
        catch (Throwable ex)
        {
            showErrorMessage(session, "setPublicStateOfAddressData", ex);
            return false;
        }
    }
    
    /**
     * Sets all possible attributes of an AddressData of the address book.
     * @return True if successfully set and otherwise false.
     */
    public static boolean setAddressData(final AddressData dataToSet, final Session session) {
        try {
            final FBMSStringBuilder sb = FBMSStringBuilder.construct(300);

            sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><ns2:setAddressDataRequestParameters xmlns:ns2=\"http://FB-MailService/setAddressData\"><sessionID>").append(Session.getSessionID(session)).append("</sessionID><addressDataToSet><guid>").append(AddressData.getGUID(dataToSet)).append("</guid><isPublic>").append(AddressData.getIsPublic(dataToSet)).append("</isPublic><mailAddress>").escapeCharactersAndAppend(AddressData.getMailAddress(dataToSet)).append("</mailAddress>");
            if (AddressData.getImageIcon(dataToSet) != null)
                sb.append("<imageFileContentBase64Encoded>").append(FBMSImageIcon.getImageFileContentBase64Encoded(AddressData.getImageIcon(dataToSet))).append("</imageFileContentBase64Encoded>");
            else
                sb.append("<imageFileContentBase64Encoded></imageFileContentBase64Encoded>");
            sb.append("<firstName>").escapeCharactersAndAppend(AddressData.getFirstName(dataToSet)).append("</firstName><lastName>").escapeCharactersAndAppend(AddressData.getLastName(dataToSet)).append("</lastName><privateStreet>").escapeCharactersAndAppend(AddressData.getPrivateStreet(dataToSet)).append("</privateStreet><privateZipCode>").escapeCharactersAndAppend(AddressData.getPrivateZipCode(dataToSet)).append("</privateZipCode><privateCity>").escapeCharactersAndAppend(AddressData.getPrivateCity(dataToSet)).append("</privateCity><privateState>").escapeCharactersAndAppend(AddressData.getPrivateState(dataToSet)).append("</privateState><privateCountry>").escapeCharactersAndAppend(AddressData.getPrivateCountry(dataToSet)).append("</privateCountry><privatePhoneNumber>").escapeCharactersAndAppend(AddressData.getPrivatePhoneNumber(dataToSet)).append("</privatePhoneNumber><privateFax>").escapeCharactersAndAppend(AddressData.getPrivateFax(dataToSet)).append("</privateFax><privateWebSite>").escapeCharactersAndAppend(AddressData.getPrivateWebSite(dataToSet)).append("</privateWebSite>");
            
            final FBMSDateTime birthDay = AddressData.getBirthday(dataToSet);

            if (birthDay != null) {
                sb.append("<birthday>");
                appendISODateTimeString(FBMSDateTime.getDate(birthDay), sb);
                sb.append("</birthday>");
            }

            sb.append("<mobilePhoneNumber>").escapeCharactersAndAppend(AddressData.getMobilePhoneNumber(dataToSet)).append("</mobilePhoneNumber><businessStreet>").escapeCharactersAndAppend(AddressData.getBusinessStreet(dataToSet)).append("</businessStreet><businessZipCode>").escapeCharactersAndAppend(AddressData.getBusinessZipCode(dataToSet)).append("</businessZipCode><businessCity>").escapeCharactersAndAppend(AddressData.getBusinessCity(dataToSet)).append("</businessCity><businessState>").escapeCharactersAndAppend(AddressData.getBusinessState(dataToSet)).append("</businessState><businessCountry>").escapeCharactersAndAppend(AddressData.getBusinessCountry(dataToSet)).append("</businessCountry><businessPhoneNumber>").escapeCharactersAndAppend(AddressData.getBusinessPhoneNumber(dataToSet)).append("</businessPhoneNumber><businessFax>").escapeCharactersAndAppend(AddressData.getBusinessFax(dataToSet)).append("</businessFax><businessWebSite>").escapeCharactersAndAppend(AddressData.getBusinessWebSite(dataToSet)).append("</businessWebSite><role>").escapeCharactersAndAppend(AddressData.getRole(dataToSet)).append("</role><company>").escapeCharactersAndAppend(AddressData.getCompany(dataToSet)).append("</company><miscellaneous>").escapeCharactersAndAppend(AddressData.getMiscellaneous(dataToSet)).append("</miscellaneous></addressDataToSet>");

            sb.append("</ns2:setAddressDataRequestParameters></S:Body></S:Envelope>");
            
            final String response = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "setAddressDataService", session, sb);

            final ArrayList<String> postData = nonRegexSplit(response, "><");
            final ListIterator<String> iterator = postData.listIterator();
            String line;
            
            while(iterator.hasNext()) {
                line = iterator.next();
                
                if (line.startsWith("set xmlns=\"\""))
                try {
                    return Boolean.parseBoolean(getTagContent(line, "set xmlns=\"\">".length(), line.length() -"</set".length()));
                } catch (Throwable e) {
                }
                else
                    if (line.startsWith("/setAddressDataResponse"))
                        return false;
                    else
                        if (line.startsWith("faultstring>"))
                            throw getException(line, sb);
            }   

            return false;
        } catch (Throwable ex) {
            showErrorMessage(session, "setAddressData", ex);
            
            return false;
        }
    }

    /** 
     * Provides the socket for the session and maybe negotiates the protocol according to the session's protocol.
     * @return The negotiated connection
     */
    public static Socket getSocket(final Session session) {
        Socket socket = null;

        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(Session.getHost(session), Session.getPort(session)), 5000);

            if (Session.getProtocol(session).startsWith("https"))
                socket = negotiateTLS(socket);
        } catch (Throwable ex) {
            closeSocket(socket);

            showErrorMessage(session, "getSocket", ex);
        }

        return socket;
    }

    /**
     * Adds all possible attributes of an AddressData to the address book.
     * @return True if successfully added and otherwise false.
     */
    public static boolean addAddressData(final Socket socket, final AddressData dataToAdd, final Session session) {
        try {
            final FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
            
            sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><ns2:addAddressDataRequestParameters xmlns:ns2=\"http://FB-MailService/addAddressData\"><sessionID>").append(Session.getSessionID(session)).append("</sessionID><addressDataToAdd><isPublic>").append(AddressData.getIsPublic(dataToAdd)).append("</isPublic><mailAddress>").escapeCharactersAndAppend(AddressData.getMailAddress(dataToAdd)).append("</mailAddress>");
            if (AddressData.getImageIcon(dataToAdd) != null)
                sb.append("<imageFileContentBase64Encoded>").append(FBMSImageIcon.getImageFileContentBase64Encoded(AddressData.getImageIcon(dataToAdd))).append("</imageFileContentBase64Encoded>");
            else
                sb.append("<imageFileContentBase64Encoded></imageFileContentBase64Encoded>");
            sb.append("<firstName>").escapeCharactersAndAppend(AddressData.getFirstName(dataToAdd)).append("</firstName><lastName>").escapeCharactersAndAppend(AddressData.getLastName(dataToAdd)).append("</lastName><privateStreet>").escapeCharactersAndAppend(AddressData.getPrivateStreet(dataToAdd)).append("</privateStreet><privateZipCode>").escapeCharactersAndAppend(AddressData.getPrivateZipCode(dataToAdd)).append("</privateZipCode><privateCity>").escapeCharactersAndAppend(AddressData.getPrivateCity(dataToAdd)).append("</privateCity><privateState>").escapeCharactersAndAppend(AddressData.getPrivateState(dataToAdd)).append("</privateState><privateCountry>").escapeCharactersAndAppend(AddressData.getPrivateCountry(dataToAdd)).append("</privateCountry><privatePhoneNumber>").escapeCharactersAndAppend(AddressData.getPrivatePhoneNumber(dataToAdd)).append("</privatePhoneNumber><privateFax>").escapeCharactersAndAppend(AddressData.getPrivateFax(dataToAdd)).append("</privateFax><privateWebSite>").escapeCharactersAndAppend(AddressData.getPrivateWebSite(dataToAdd)).append("</privateWebSite>");
            
            final FBMSDateTime birthDay = AddressData.getBirthday(dataToAdd);

            if (birthDay != null) {
                sb.append("<birthday>");
                appendISODateTimeString(FBMSDateTime.getDate(birthDay), sb);
                sb.append("</birthday>");
            }

            sb.append("<mobilePhoneNumber>").escapeCharactersAndAppend(AddressData.getMobilePhoneNumber(dataToAdd)).append("</mobilePhoneNumber><businessStreet>").escapeCharactersAndAppend(AddressData.getBusinessStreet(dataToAdd)).append("</businessStreet><businessZipCode>").escapeCharactersAndAppend(AddressData.getBusinessZipCode(dataToAdd)).append("</businessZipCode><businessCity>").escapeCharactersAndAppend(AddressData.getBusinessCity(dataToAdd)).append("</businessCity><businessState>").escapeCharactersAndAppend(AddressData.getBusinessState(dataToAdd)).append("</businessState><businessCountry>").escapeCharactersAndAppend(AddressData.getBusinessCountry(dataToAdd)).append("</businessCountry><businessPhoneNumber>").escapeCharactersAndAppend(AddressData.getBusinessPhoneNumber(dataToAdd)).append("</businessPhoneNumber><businessFax>").escapeCharactersAndAppend(AddressData.getBusinessFax(dataToAdd)).append("</businessFax><businessWebSite>").escapeCharactersAndAppend(AddressData.getBusinessWebSite(dataToAdd)).append("</businessWebSite><role>").escapeCharactersAndAppend(AddressData.getRole(dataToAdd)).append("</role><company>").escapeCharactersAndAppend(AddressData.getCompany(dataToAdd)).append("</company><miscellaneous>").escapeCharactersAndAppend(AddressData.getMiscellaneous(dataToAdd)).append("</miscellaneous></addressDataToAdd>");

            sb.append("</ns2:addAddressDataRequestParameters></S:Body></S:Envelope>");
            
            final String response = conductSOAPQuerryReuseSocket(socket, FBMSStringBuilder.getBufferUTF8Deflated(sb), "addAddressDataService", session, sb);

            final ArrayList<String> postData = nonRegexSplit(response, "><");
            final ListIterator<String> iterator = postData.listIterator();
            String line, guid = "";
            boolean isAdded = false;
            
            while(iterator.hasNext()) {
                line = iterator.next();
                
                if (line.startsWith("added xmlns=\"\""))
                try {
                    isAdded = Boolean.parseBoolean(getTagContent(line, "added xmlns=\"\">".length(), line.length() -"</added".length()));
                } catch (Throwable e) {
                }
                else
                    if (line.startsWith("guid xmlns=\"\""))
                    try {
                        guid = getTagContent(line, "guid xmlns=\"\">".length(), line.length() -"</guid".length());
                    } catch (Throwable e) {
                    }
                    else
                        if (line.startsWith("/addAddressDataResponse"))
                            break;
                        else
                            if (line.startsWith("faultstring>"))
                                throw getException(line, sb);
            }   

            AddressData.setGUID(guid, dataToAdd);

            return isAdded;
        } catch (Throwable ex) {
            showErrorMessage(session, "addAddressData", ex);
            
            return false;
        }
    }
    
    /**
     * Adds all possible attributes of an AddressData to the address book.
     * @return True if successfully added and otherwise false.
     */
    public static boolean addAddressData(final AddressData dataToAdd, final Session session) {
        try {
            final FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
            
            sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><ns2:addAddressDataRequestParameters xmlns:ns2=\"http://FB-MailService/addAddressData\"><sessionID>").append(Session.getSessionID(session)).append("</sessionID><addressDataToAdd><isPublic>").append(AddressData.getIsPublic(dataToAdd)).append("</isPublic><mailAddress>").escapeCharactersAndAppend(AddressData.getMailAddress(dataToAdd)).append("</mailAddress>");
            if (AddressData.getImageIcon(dataToAdd) != null)
                sb.append("<imageFileContentBase64Encoded>").append(FBMSImageIcon.getImageFileContentBase64Encoded(AddressData.getImageIcon(dataToAdd))).append("</imageFileContentBase64Encoded>");
            else
                sb.append("<imageFileContentBase64Encoded></imageFileContentBase64Encoded>");
            sb.append("<firstName>").escapeCharactersAndAppend(AddressData.getFirstName(dataToAdd)).append("</firstName><lastName>").escapeCharactersAndAppend(AddressData.getLastName(dataToAdd)).append("</lastName><privateStreet>").escapeCharactersAndAppend(AddressData.getPrivateStreet(dataToAdd)).append("</privateStreet><privateZipCode>").escapeCharactersAndAppend(AddressData.getPrivateZipCode(dataToAdd)).append("</privateZipCode><privateCity>").escapeCharactersAndAppend(AddressData.getPrivateCity(dataToAdd)).append("</privateCity><privateState>").escapeCharactersAndAppend(AddressData.getPrivateState(dataToAdd)).append("</privateState><privateCountry>").escapeCharactersAndAppend(AddressData.getPrivateCountry(dataToAdd)).append("</privateCountry><privatePhoneNumber>").escapeCharactersAndAppend(AddressData.getPrivatePhoneNumber(dataToAdd)).append("</privatePhoneNumber><privateFax>").escapeCharactersAndAppend(AddressData.getPrivateFax(dataToAdd)).append("</privateFax><privateWebSite>").escapeCharactersAndAppend(AddressData.getPrivateWebSite(dataToAdd)).append("</privateWebSite>");
            
            final FBMSDateTime birthDay = AddressData.getBirthday(dataToAdd);

            if (birthDay != null) {
                sb.append("<birthday>");
                appendISODateTimeString(FBMSDateTime.getDate(birthDay), sb);
                sb.append("</birthday>");
            }

            sb.append("<mobilePhoneNumber>").escapeCharactersAndAppend(AddressData.getMobilePhoneNumber(dataToAdd)).append("</mobilePhoneNumber><businessStreet>").escapeCharactersAndAppend(AddressData.getBusinessStreet(dataToAdd)).append("</businessStreet><businessZipCode>").escapeCharactersAndAppend(AddressData.getBusinessZipCode(dataToAdd)).append("</businessZipCode><businessCity>").escapeCharactersAndAppend(AddressData.getBusinessCity(dataToAdd)).append("</businessCity><businessState>").escapeCharactersAndAppend(AddressData.getBusinessState(dataToAdd)).append("</businessState><businessCountry>").escapeCharactersAndAppend(AddressData.getBusinessCountry(dataToAdd)).append("</businessCountry><businessPhoneNumber>").escapeCharactersAndAppend(AddressData.getBusinessPhoneNumber(dataToAdd)).append("</businessPhoneNumber><businessFax>").escapeCharactersAndAppend(AddressData.getBusinessFax(dataToAdd)).append("</businessFax><businessWebSite>").escapeCharactersAndAppend(AddressData.getBusinessWebSite(dataToAdd)).append("</businessWebSite><role>").escapeCharactersAndAppend(AddressData.getRole(dataToAdd)).append("</role><company>").escapeCharactersAndAppend(AddressData.getCompany(dataToAdd)).append("</company><miscellaneous>").escapeCharactersAndAppend(AddressData.getMiscellaneous(dataToAdd)).append("</miscellaneous></addressDataToAdd>");

            sb.append("</ns2:addAddressDataRequestParameters></S:Body></S:Envelope>");
            
            final String response = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "addAddressDataService", session, sb);

            final ArrayList<String> postData = nonRegexSplit(response, "><");
            final ListIterator<String> iterator = postData.listIterator();
            String line, guid = "";
            boolean isAdded = false;
            
            while(iterator.hasNext()) {
                line = iterator.next();
                
                if (line.startsWith("added xmlns=\"\""))
                try {
                    isAdded = Boolean.parseBoolean(getTagContent(line, "added xmlns=\"\">".length(), line.length() -"</added".length()));
                } catch (Throwable e) {
                }
                else
                    if (line.startsWith("guid xmlns=\"\""))
                    try {
                        guid = getTagContent(line, "guid xmlns=\"\">".length(), line.length() -"</guid".length());
                    } catch (Throwable e) {
                    }
                    else
                        if (line.startsWith("/addAddressDataResponse"))
                            break;
                        else
                            if (line.startsWith("faultstring>"))
                                throw getException(line, sb);
            }   

            AddressData.setGUID(guid, dataToAdd);

            return isAdded;
        } catch (Throwable ex) {
            showErrorMessage(session, "addAddressData", ex);
            
            return false;
        }
    }
    
    /**
     * Sends the AddressGroup's name and GUIDs to the address book.
     * @return True if successfully set and otherwise false.
     */
    public static boolean setAddressGroup(final AddressGroup groupToSet, final Session session) {
        try {
            final FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
            
            sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><ns2:setAddressGroupRequestParameters xmlns:ns2=\"http://FB-MailService/setAddressGroup\"><sessionID>").append(Session.getSessionID(session)).append("</sessionID><groupNameToSet>").escapeCharactersAndAppend(AddressGroup.getGroupName(groupToSet)).append("</groupNameToSet>");
                        
            for (final String guid: AddressGroup.getGUIDs(groupToSet))
                sb.append("<guid>").append(guid).append("</guid>");
                        
            sb.append("</ns2:setAddressGroupRequestParameters></S:Body></S:Envelope>");
            
            final String response = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "setAddressGroupService", session, sb);

            final ArrayList<String> postData = nonRegexSplit(response, "><");
            final ListIterator<String> iterator = postData.listIterator();
            String line;
            
            while(iterator.hasNext()) {
                line = iterator.next();
                
                if (line.startsWith("set xmlns=\"\""))
                try {
                    return Boolean.parseBoolean(getTagContent(line, "set xmlns=\"\">".length(), line.length() -"</set".length()));
                } catch (Throwable e) {
                }
                else
                    if (line.startsWith("/setAddressGroupResponse"))
                        return false;
                    else
                        if (line.startsWith("faultstring>"))
                            throw getException(line, sb);
            }   

            return false;
        } catch (Throwable ex) {
            showErrorMessage(session, "setAddressGroup", ex);
            
            return false;
        }
    }

    /**
     * Adds the AddressGroup to the address book of the session's user.
     * @return True if successfully added and otherwise false.
     */
    public static boolean addAddressGroup(final AddressGroup groupToAdd, final Session session) {
        try {
            final FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
            
            sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><ns2:addAddressGroupRequestParameters xmlns:ns2=\"http://FB-MailService/addAddressGroup\"><sessionID>").append(Session.getSessionID(session)).append("</sessionID><groupNameToAdd>").escapeCharactersAndAppend(AddressGroup.getGroupName(groupToAdd)).append("</groupNameToAdd>");
                        
            for (final String guid: AddressGroup.getGUIDs(groupToAdd))
                sb.append("<guid>").append(guid).append("</guid>");
                        
            sb.append("</ns2:addAddressGroupRequestParameters></S:Body></S:Envelope>");
            
            final String response = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "addAddressGroupService", session, sb);

            final ArrayList<String> postData = nonRegexSplit(response, "><");
            final ListIterator<String> iterator = postData.listIterator();
            String line;
            
            while(iterator.hasNext()) {
                line = iterator.next();
                
                if (line.startsWith("added xmlns=\"\""))
                try {
                    return Boolean.parseBoolean(getTagContent(line, "added xmlns=\"\">".length(), line.length() -"</added".length()));
                } catch (Throwable e) {
                }
                else
                    if (line.startsWith("/addAddressGroupResponse"))
                        return false;
                    else
                        if (line.startsWith("faultstring>"))
                            throw getException(line, sb);
            }   

            return false;
        } catch (Throwable ex) {
            showErrorMessage(session, "addAddressGroup", ex);
            
            return false;
        }
    }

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
			sb.append("Z");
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
    if ( stopIndex == index + 1 )
    {
      return "";  // no domain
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
      isoCalendarForParsing.set(Calendar.MILLISECOND, 0);
     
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
	
	private static int checkForLinkAndAppend(String line, int index, FBMSStringBuilder sb){
		if (line.length() < index + 8){
			sb.append(line.charAt(index));
			return 0;
		}
		String linkLocationStartToLower = line.substring(index, index + 8).toLowerCase();
		boolean linkFound = linkLocationStartToLower.startsWith("http://") || linkLocationStartToLower.startsWith("https://") || linkLocationStartToLower.startsWith("www.");
		if (linkFound){
			String link = getLink(line, index, 4);
			sb.append("<a href=\"");
			appendEscaped(link, sb);
			sb.append("\">");
			appendEscaped(link, sb);
			sb.append("</a>");
			return link.length() - 1;
		}
		sb.append(line.charAt(index));
		return 0;
	}
	
	private static int checkForMailAddressAndAppend(String line, int index, FBMSStringBuilder sb){
		String link = getLink(line, index, 1);
		if (link.isEmpty()) {
			sb.append("@");
			return 0;
		}
		int startIndex = lastIndexOfAny(line, localPartStoppers, index);
		//skip stopper/start of string
		startIndex++;
		//skip non letter/digit chars, e.g. /!?= (valid local name of mailboxes) but not '('
		for ( ; startIndex < index; ++startIndex){
			if (Character.isLetterOrDigit(line.charAt(startIndex)))
				break;
		}
		String localpart = line.substring(startIndex, index);
		if (localpart.isEmpty()){
			sb.append("@");
			return 0;
		}
		//remove already appended localpart from string builder
		sb.setLength(sb.length() - getLocalPartHTMLLength(localpart));
		sb.append("<a href=\"mailto:");
		appendEscaped(localpart, sb);
		appendEscaped(link, sb);
		sb.append("\">");
		appendEscaped(localpart, sb);
		appendEscaped(link, sb);
		sb.append("</a>");
		return link.length() - 1;
	}
	
	private static int getLocalPartHTMLLength(String localPart){
		int len = localPart.length();
		int htmlLength = 0;
		for (int i = 0; i < len; ++i){
			char c = localPart.charAt(i);
			if (c <= 127 && c != '\"' && c != '&' && c != '<' && c != '>')
				++htmlLength;
			else
				//3 for &# and ;
				htmlLength += 3 + Integer.toString(localPart.codePointAt(i)).length();
		}
		return htmlLength;
	}
	
	public static void appendEscaped(String str, FBMSStringBuilder sb){
		for (int i = 0; i < str.length(); ++i) {
			char c = str.charAt(i);
			// plain ASCII except HTML special chars is appended as is, everything else as numeric entity
			if (c <= 127 && c != '\"' && c != '&' && c != '<' && c != '>') {
				sb.append(c);
			} else {
				sb.append("&#").append(Integer.valueOf(str.codePointAt(i))).append(";");
			}
		}
	}
	
	public static void appendAMPEscaped(String str, FBMSStringBuilder sb){
		int len = str.length();
		for (int i = 0; i < len; ++i) {
			char c = str.charAt(i);
			if (c == '&') {
				if (i + 1 < len && str.charAt(i + 1) == '#'){
					sb.append(c);
				}
				else {
					// search for end of special char
					int index = str.indexOf(';', i + 1);
					if (index > i && htmlCharsUnicodeMapping.containsKey(str.substring(i, index + 1))) {
						sb.append(c);
					} else {
						sb.append("&amp;");
					}
				}
			} else {
				sb.append(c);
			}
		}
	}
	
	public static void checkForLinksAndAppendHTMLWithoutNBSP(String line, FBMSStringBuilder sb){	
		for (int i = 0; i < line.length(); i++){
			char c = line.charAt(i);
			// check for newline char
			if (c == '\n'){
				sb.append("<br>\r\n");
			}
			else if (c == '\r'){
				sb.append("<br>\r\n");
				//handle CR & LF (i.e. CRLF) 
				if (i + 1 < line.length()){
					++i;
					c = line.charAt(i);
					// the LF of a CRLF is already handled
					if (c == '\n')
						continue;
					sb.append(c);
				}
			} else if (c == '\t') {
				sb.append("&nbsp;&nbsp;&nbsp;&nbsp;");
			} else if (c == ' ') {
				//plain space instead of &nbsp;
				sb.append(' ');
			} else if (c == '@') {
				i += checkForMailAddressAndAppend(line, i, sb);
			} else {
				char cToLower = Character.toLowerCase(c);
				if (cToLower == 'h' || cToLower == 'w')
					i += checkForLinkAndAppend(line, i, sb);
				else
					// plain ASCII except HTML special chars is appended as is, everything else as numeric entity
					if (c <= 127 && c != '\"' && c != '&' && c != '<' && c != '>')
						sb.append(c);
					else {
						sb.append("&#").append(Integer.valueOf(line.codePointAt(i))).append(";");
					}					
			}
		}								
	}
	
	public static void appendHTMLWithoutNBSP(String line, FBMSStringBuilder sb){
		for (int i = 0; i < line.length(); i++){
			char c = line.charAt(i);
			// check for newline char
			if (c == '\n'){
				sb.append("<br>\r\n");
			}
			else if (c == '\r'){
				sb.append("<br>\r\n");
				//handle CR & LF (i.e. CRLF) 
				if (i + 1 < line.length()){
					++i;
					c = line.charAt(i);
					// the LF of a CRLF is already handled
					if (c == '\n'){
						continue;
					}
					sb.append(c);
				}
			} else if (c == '\t') {
				sb.append("&nbsp;&nbsp;&nbsp;&nbsp;");
			} else {
				// plain ASCII except HTML special chars is appended as is, everything else as numeric entity
				if (c <= 127 && c != '\"' && c != '&' && c != '<' && c != '>'){
					sb.append(c);
				}
				else {
					sb.append("&#").append(Integer.valueOf(line.codePointAt(i))).append(";");
				}						
			}
		}
	}
	
	private static POP3Account getPOP3Account(ListIterator<String> iterator, FBMSStringBuilder sb){
		String pop3Server = "";
		String pop3User = "";
		String basicAddress = "";
		int pop3AccountID = 0;
		while (iterator.hasNext()){
			String line = iterator.next();
			if (line.startsWith("pop3Server xmlns=\"\""))
				pop3Server = checkForCharacterEscaping(getTagContent(line, "pop3Server xmlns=\"\">".length(), line.length() - "</pop3Server".length()), sb);
			else if (line.startsWith("pop3User xmlns=\"\""))
				pop3User = checkForCharacterEscaping(getTagContent(line, "pop3User xmlns=\"\">".length(), line.length() - "</pop3User".length()), sb);
			else if (line.startsWith("basicAddress xmlns=\"\""))
				basicAddress = checkForCharacterEscaping(getTagContent(line, "basicAddress xmlns=\"\">".length(), line.length() - "</basicAddress".length()), sb);
			else if (line.startsWith("pop3AccountID xmlns=\"\""))
				pop3AccountID = Integer.parseInt(getTagContent(line, "pop3AccountID xmlns=\"\">".length(), line.length() - "</pop3AccountID".length()));
			else if (line.startsWith("/pop3Account"))
				break;
		}
		return POP3Account.construct(pop3Server, pop3User, basicAddress, pop3AccountID, sb);
	}
	
	/**
	 * Returns all POP3 Accounts of a user. Uses getAllPOP3AccountsService web service method. (FB-MailService)
	 * @param session
	 * @return POP3 Accounts. Null on error
	 */
	public static ArrayList<POP3Account> getPOP3Accounts(Session session) {
		try {
			FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
			sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><ns2:getAllPOP3AccountsRequestParameters xmlns:ns2=\"http://FB-MailService/getAllPOP3Accounts\"><sessionID>").append(Session.getSessionID(session)).append("</sessionID>");
			sb.append("</ns2:getAllPOP3AccountsRequestParameters></S:Body></S:Envelope>");					
			String response = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "getAllPOP3AccountsService", session, sb);
			ArrayList<String> postData = nonRegexSplit(response, "><");
			ListIterator<String> iterator = postData.listIterator();
			ArrayList<POP3Account> pop3Accounts = new ArrayList<POP3Account>();
			while (iterator.hasNext()){
				String line = iterator.next();
				if (line.startsWith("pop3Account ")){
					pop3Accounts.add(getPOP3Account(iterator, sb));
				} else if (line.startsWith("/getAllPOP3AccountsResponse")) {
					return pop3Accounts;
				} else if (line.startsWith("faultstring>")){
					throw getException(line, sb);
				}
			}
			return pop3Accounts;
		} catch (Throwable ex){
			showErrorMessage(session, "getAllPOP3Accounts", ex);
		}
		return null;
	}
	
	private static Socket connectAndQuery(Mail mailToDownload, int type, FBMSStringBuilder sb) throws Throwable {
		MailFolder parentFolder = Mail.getParentFolder(mailToDownload);
		Session session = MailFolder.getSession(parentFolder);			
		//tries to connect with socket. Timeout after 5 seconds.
		Socket socketToHTTPServer = new Socket();
		socketToHTTPServer.connect(new InetSocketAddress(Session.getHost(session), Session.getPort(session)), 5000);									
		//timeout of 10 seconds
		socketToHTTPServer.setSoTimeout(10000);
		if (Session.getProtocol(session).startsWith("https")){							
			socketToHTTPServer = negotiateTLS(socketToHTTPServer);
			//timeout of 10 seconds
			socketToHTTPServer.setSoTimeout(10000);
		}
		//send request for mail
		sb.setLength(0);
		sb.append("GET /mail?sessionID=").append(Session.getSessionID(session)).append("&folderID=").append(MailFolder.getFolderID(parentFolder)).append("&mailID=").append(Mail.getMailID(mailToDownload));
		switch (type){
			case 1: sb.append("&type=header");
				break;
			case 2: sb.append("&type=full");
				break;
		}		
		sb.appendWithCRLF(" HTTP/1.0").appendCRLF();			
		FBMSStringBuilder.writeToASCII(socketToHTTPServer.getOutputStream(), sb);
		return socketToHTTPServer;
	}
	
	private static Socket connectAndQuery(FileInfo fileToDownload, Session session, FBMSStringBuilder sb) throws Throwable {
		//tries to connect with socket. Timeout after 5 seconds.
		Socket socketToHTTPServer = new Socket();
		socketToHTTPServer.connect(new InetSocketAddress(Session.getHost(session), Session.getPort(session)), 5000);									
		//timeout of 10 seconds
		socketToHTTPServer.setSoTimeout(10000);
		if (Session.getProtocol(session).startsWith("https")){							
			socketToHTTPServer = negotiateTLS(socketToHTTPServer);
			//timeout of 10 seconds
			socketToHTTPServer.setSoTimeout(10000);
		}
		//send request for file
		sb.setLength(0);
		sb.append("GET /file?sessionID=").append(Session.getSessionID(session)).append("&accountName=").append(FileInfo.getAccountName(fileToDownload));
		sb.append("&guid=").append(FileInfo.getGuid(fileToDownload));									
		sb.appendWithCRLF(" HTTP/1.0").appendCRLF();			
		FBMSStringBuilder.writeToASCII(socketToHTTPServer.getOutputStream(), sb);
		return socketToHTTPServer;
	}	
	
	public static void appendFileNameConformString(String fileName, FBMSStringBuilder sb){
	    for (int i = 0; i < fileName.length(); ++i){
	    	char c = fileName.charAt(i);
	    	//check for invalid chars
	    	if (c > 255 || c == '\\' || c == '/' || c == ':' || c == '*' || c == '\"' || c == '?' || c == '<' || c == '>' || c == '|' || c == '\r' || c == '\n' || c == '\t')
	    		sb.append('_');
	    	else
	    		sb.append(c);
	    }
	}
	
	public static void saveSelectedMailsLocally(Mail mailToSave, JTable jTableMails, Component parent) {		
		int[] selectedRows = jTableMails.getSelectedRows();
		if (mailToSave == null || selectedRows.length != 1) {
			if (selectedRows.length == 0)
				return;
			JFileChooser fc = new JFileChooser();
			fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			fc.setSelectedFile(currentDirectory);
			int result = fc.showSaveDialog(parent);
			//check if Cancel button was pressed then File won't be set
			if (result == JFileChooser.CANCEL_OPTION)
				return;
			currentDirectory = fc.getSelectedFile();
			File folder = currentDirectory;
			FBMSStringBuilder sb = FBMSStringBuilder.construct(150);
			sb.append(folder.getPath());
			sb.append(pathSeparator);
			int folderPathSepLength = sb.length();
			FBMSStringBuilder sb1 = FBMSStringBuilder.construct(150);
			//will hold socket for connecting to the server and stay alive over all queries
			Socket socketToServer = null;
			for (int i = 0; i < selectedRows.length; ++i) {
				mailToSave = getMail(selectedRows[i], jTableMails);
				sb.setLength(folderPathSepLength);
				String subject = Mail.getSubject(mailToSave);
				appendFileNameConformString(subject, sb);
				int sbLenWithoutSuffix = sb.length();
				//shorten long paths, keeping room for the suffix
				int diff = sbLenWithoutSuffix - 245;
				if (diff > 0 && subject.length() > diff + 5) {
					sb.setLength(sbLenWithoutSuffix - (diff + 5));
					sb.append("[...]");
					sbLenWithoutSuffix = sb.length();
				}
				sb.append(".eml");
				File outputFile = new File(sb.toString());
				int counter = 1;
				while (outputFile.exists()) {
					sb.setLength(sbLenWithoutSuffix);
					sb.append(" (").append(Integer.valueOf(counter)).append(").eml");
					++counter;
					outputFile = new File(sb.toString());
				}
				//check if mail file already exists
				File mailFile = Mail.getMailFileOrNull(mailToSave);
				if (mailFile == null){
					socketToServer = downloadMailAndSaveToFile(socketToServer, sb1, mailToSave);
					//copy mail file to user selected folder
					copyMailFile(Mail.getMailFile(mailToSave), outputFile);
				} else {
					//copy mail file to user selected folder
					copyMailFile(mailFile, outputFile);
				}										
			}
			if (socketToServer != null)
				closeSocket(socketToServer);
		} else {
			saveMailLocally(mailToSave, parent);
		}
	}
	
	private static Socket connectAndQueryKeepAlive(Mail mailToDownload, FBMSStringBuilder sb) throws Throwable {
		MailFolder parentFolder = Mail.getParentFolder(mailToDownload);
		Session session = MailFolder.getSession(parentFolder);			
		//tries to connect with socket. Timeout after 5 seconds.
		Socket socketToHTTPServer = new Socket();
		socketToHTTPServer.connect(new InetSocketAddress(Session.getHost(session), Session.getPort(session)), 5000);									
		//timeout of 10 seconds
		socketToHTTPServer.setSoTimeout(10000);
		if (Session.getProtocol(session).startsWith("https")){							
			socketToHTTPServer = negotiateTLS(socketToHTTPServer);
			//timeout of 10 seconds
			socketToHTTPServer.setSoTimeout(10000);
		}
		//send query for mail
		sb.setLength(0);
		sb.append("GET /mail?sessionID=").append(Session.getSessionID(session)).append("&folderID=").append(MailFolder.getFolderID(parentFolder)).append("&mailID=").append(Mail.getMailID(mailToDownload));
		sb.append("&type=full").appendWithCRLF(" HTTP/1.0").appendWithCRLF("Connection: Keep-Alive").appendCRLF();														
		FBMSStringBuilder.writeToASCII(socketToHTTPServer.getOutputStream(), sb);
		return socketToHTTPServer;
	}
	
	private static Socket downloadMailAndSaveToFile(Socket socketToServer, FBMSStringBuilder sb, Mail mailToDownload){
		File mailFile = getTempMailFile();
		FBMSBufferedFileOutputStream fbmsFS = null;
		JProgressBar jProgressBar = WebServiceClientForm.getProgressBar(WebServiceClientForm.webServiceClientForm);
		try {									
			fbmsFS = FBMSBufferedFileOutputStream.construct(new FileOutputStream(mailFile), Mail.getFileSizeInBytes(mailToDownload));
			if (socketToServer == null || !socketToServer.isConnected() || socketToServer.isClosed()){
				socketToServer = connectAndQueryKeepAlive(mailToDownload, sb);											
			} else {
				//send query for mail
				MailFolder parentFolder = Mail.getParentFolder(mailToDownload);
				Session session = MailFolder.getSession(parentFolder);
				sb.setLength(0);
				sb.append("GET /mail?sessionID=").append(Session.getSessionID(session)).append("&folderID=").append(MailFolder.getFolderID(parentFolder)).append("&mailID=").append(Mail.getMailID(mailToDownload));
				sb.append("&type=full").appendWithCRLF(" HTTP/1.0").appendWithCRLF("Connection: Keep-Alive").appendCRLF();														
				FBMSStringBuilder.writeToASCII(socketToServer.getOutputStream(), sb);
			}																										
			FBMSBufferedSocketInputStreamReader fbmsBSR = FBMSBufferedSocketInputStreamReader.construct(socketToServer.getInputStream(), socketToServer.getReceiveBufferSize());
			String line = FBMSBufferedSocketInputStreamReader.readLine(sb, fbmsBSR);
			if (line != null){
				//check whether everything went good or not
				if (line.endsWith("200 OK")) {
					//skip header of HTTP response
					while ((line = FBMSBufferedSocketInputStreamReader.readLine(sb, fbmsBSR)) != null){
						if (line.isEmpty()) {	
							break;										
						}
					}
				} else {
					throw new Throwable(line);
				}
			} else {
				//connection has been lost. So reestablish and query again.
				socketToServer = connectAndQueryKeepAlive(mailToDownload, sb);
				fbmsBSR = FBMSBufferedSocketInputStreamReader.construct(socketToServer.getInputStream(), socketToServer.getReceiveBufferSize());
				line = FBMSBufferedSocketInputStreamReader.readLine(sb, fbmsBSR);
				if (line != null) {
					//check whether everything went good or not
					if (line.endsWith("200 OK")) {
						//skip header of HTTP response
						while ((line = FBMSBufferedSocketInputStreamReader.readLine(sb, fbmsBSR)) != null){
							if (line.isEmpty()) {
								break;										
							}
						}
					} else {
						throw new Throwable(line);
					}
				} else {
					throw new Throwable("Verbindungsabbruch / Lost connection");
				}
			}
			//only receive the body if the header ended with an empty line
			if (line != null)
				FBMSBufferedSocketInputStreamReader.receiveAndSetProgressBar(fbmsFS, Mail.getFileSizeInBytes(mailToDownload), jProgressBar, fbmsBSR);
		} catch (Throwable ex){
			handleErrorOnMailDownload(fbmsFS, ex, mailToDownload, mailFile, socketToServer);
			return null;
		}
		try {
			FBMSBufferedFileOutputStream.close(fbmsFS);
		} catch (Throwable ex){}
		finishProgressBar(jProgressBar);
		//attach the downloaded mail file to the mail object for later use
		Mail.setMailFile(mailFile, mailToDownload);
		return socketToServer;
	}
	
	public static void saveMailLocally(Mail mailToSave, Component parent) {
		JFileChooser fc = new JFileChooser(){
			@Override
			public void approveSelection(){
				File outputFile = getSelectedFile();
				// if AllFilesFilter is not selected check if filename ends with .eml, save without .eml is possible if AllFilesFilter is selected
				if (getFileFilter() != getAcceptAllFileFilter() && !outputFile.getPath().toLowerCase().endsWith(".eml")) {
					outputFile = new File(outputFile.getPath() + ".eml");
				}
				//set manipulated path
				setSelectedFile(outputFile);
				//check if the File, already, exists
				if (outputFile.exists()) {
					//inform user
					int selVal = JOptionPane.showConfirmDialog(this, getFormatedText(getTextInLanguage(null, 378, new Object[]{outputFile.getPath()})), getTextInLanguage(null, 379, null), JOptionPane.YES_NO_OPTION);
					if (selVal == JOptionPane.NO_OPTION) {
						return;
					}							
				}
				super.approveSelection();
			}
		};
		fc.addChoosableFileFilter(emlFileFilter);
		fc.setFileFilter(emlFileFilter);
		FBMSStringBuilder sb = FBMSStringBuilder.construct(150);
		sb.append(currentDirectory.getPath());
		sb.append(pathSeparator);
		appendFileNameConformString(Mail.getSubject(mailToSave), sb);
		sb.append(".eml");
		fc.setSelectedFile(new File(sb.toString()));
		int result = fc.showSaveDialog(parent);
		//check if Cancel button was pressed then File won't be set
		if (result == JFileChooser.CANCEL_OPTION)
			return;
		currentDirectory = fc.getCurrentDirectory();
		//copy mail file to user selected folder
		copyMailFile(Mail.getMailFile(mailToSave), fc.getSelectedFile());
	}
	
	public static void copyMailFile(File mailFileToCopy, File outputFile){
		//check if a file is set
		if (mailFileToCopy == null) 
			return;
		// prevent copying of file onto itself -> resulting in zero byte file
		if (mailFileToCopy.getAbsolutePath().toLowerCase().equals(outputFile.getAbsolutePath().toLowerCase())){
			return;
		}
		FileInputStream fis = null;							
		FileOutputStream fos = null;
		//copy file from local temp path to user destination
		try {
			fis = new FileInputStream(mailFileToCopy);
			fos = new FileOutputStream(outputFile);
			copyFromFileStreamToStream(fis, fos);								
		} catch (Throwable ex) {
			FBMSStringBuilder sb = FBMSStringBuilder.construct();
			sb.append("copyMailFile: ").append(mailFileToCopy.getPath()).append(" => ").append(outputFile.getPath());
			showErrorMessage(null, sb.toString(), ex);
		}
		try {
			fis.close();
		} catch (Throwable t) {}
		try {
			fos.close();
		} catch (Throwable t) {}
	}
	
	public static void showMailSourceComplete(Frame owner, Mail mail, Session session) {
		try {
			ContentViewer.construct(owner, Mail.parseMailAndGetContent(mail), session).setVisible(true);
		} catch (Throwable ex) {
			showErrorMessage(session, "showMailSourceComplete", ex);
		}
	}
	
	public static void showMailSourceHeader(Frame owner, Mail mail, Session session) {
		try {
			ContentViewer.construct(owner, Mail.getHeader(mail), session).setVisible(true);
		} catch (Throwable ex) {
			showErrorMessage(session, "showMailSourceHeader", ex);
		}
	}

    public static File getTempMailFile() {
        File localTempMailFile;
        synchronized (newTempMailFileSB) {
            newTempMailFileSB.setLength(tmpDirPathWithPathSeparatorLength);
            newTempMailFileSB.append(getNewGUID()).append(".eml");
            localTempMailFile = new File(newTempMailFileSB.toString());
            localTempMailFile.deleteOnExit();
        }
        return localTempMailFile;
    }

    public static File getTempFileWithSuffix(String suffix) {
        File localTempMailFile;
        synchronized (newTempMailFileSB) {
            newTempMailFileSB.setLength(tmpDirPathWithPathSeparatorLength);
            newTempMailFileSB.append(getNewGUID()).append('.').append(suffix);
            localTempMailFile = new File(newTempMailFileSB.toString());
            localTempMailFile.deleteOnExit();
        }
        return localTempMailFile;
    }

    /**
     * copy an image file to the temporally directory and converts it to a jpg
     */
    public static File copyImage(File inputFile) {
        try {
            final String suffixToLower = getFileNameSuffix(inputFile.getPath()).toLowerCase();
            if (suffixToLower.equals("png") || suffixToLower.equals("gif")) {
                return inputFile;
            }
            final File localTempImgFile;
            synchronized (pathBuildingSB) {
                pathBuildingSB.setLength(tmpDirPathWithPathSeparatorLength);
                pathBuildingSB.append(getNewGUID()).append(".jpg");
                localTempImgFile = new File(pathBuildingSB.toString());
                localTempImgFile.deleteOnExit();
            }
            final BufferedImage bi = ImageIO.read(inputFile);
            ImageIO.write(bi, "jpg", localTempImgFile);
            return localTempImgFile;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * copy an image file in the temporally directory and converts it to a jpg, if necessary, maintaining the original file name
     */
    public static File copyImageWithSameFileName(File inputFile) {
        try {
            final String path = inputFile.getPath();
            final String suffixToLower = getFileNameSuffix(path).toLowerCase();
            if (suffixToLower.equals("png") || suffixToLower.equals("gif")) {
                return inputFile;
            }
            final File localTempImgFile = getTempFile(getFileNameWithoutSuffix(path) + ".jpg");
            final BufferedImage bi = ImageIO.read(inputFile);
            ImageIO.write(bi, "jpg", localTempImgFile);
            return localTempImgFile;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * scale and save an image to the temporally directory
     * @return the File containing the scaled image or the image file in case it is not necessary to scale it
     */
    public static File scaleAndSaveImage(int maxWidth, int maxHeight, File imageFile) {
        try {
            final String imageFileName = imageFile.getName();
            final String suffixToLower = getFileNameSuffix(imageFileName).toLowerCase();
            boolean copy;
            final int imageWidth;
            final int imageHeight;
            Image im;
            if (suffixToLower.equals("gif")) {
                copy = false;
                final BufferedImage bi = ImageIO.read(imageFile);
                imageWidth = bi.getWidth();
                imageHeight = bi.getHeight();
                im = bi;
            } else {
                copy = !suffixToLower.equals("png");
                im = Toolkit.getDefaultToolkit().createImage(imageFile.getPath());
                final ImageIcon imageIcon = new ImageIcon(im);
                int iw = imageIcon.getIconWidth();
                if (iw == -1) {
                    final BufferedImage bi = ImageIO.read(imageFile);
                    iw = bi.getWidth();
                    imageHeight = bi.getHeight();
                    im = bi;
                } else {
                    imageHeight = imageIcon.getIconHeight();
                }
                imageWidth = iw;
            }
            if (imageWidth <= maxWidth && imageHeight <= maxHeight) {
                if (copy) {
                    return copyImageWithSameFileName(imageFile);
                } else {
                    return imageFile;
                }
            } else {
                final int origWidth = imageWidth;
                final int origHeight = imageHeight;
                final double relation = ((double) imageWidth) / imageHeight;
                final int targetWidth, targetHeight;
                if (imageWidth >= imageHeight) {
                    targetWidth = maxWidth;
                    targetHeight = (int) (targetWidth / relation);
                } else {
                    targetHeight = maxHeight;
                    targetWidth = (int) (relation * targetHeight);
                }
                final BufferedImage outputImage = getDownScaledInstance(im, origWidth, origHeight, targetWidth, targetHeight);
                final File outputFile;
                if (suffixToLower.equals("jpg")) {
                    outputFile = getTempFile(imageFileName);
                } else {
                    outputFile = getTempFile(getFileNameWithoutSuffix(imageFileName) + ".jpg");
                }
                // jpg has no alpha: ImageIO writes nothing for an ARGB image (a PNG read by the Toolkit is ARGB)
                final BufferedImage rgbImage = new BufferedImage(targetWidth, targetHeight, BufferedImage.TYPE_INT_RGB);
                rgbImage.createGraphics().drawImage(outputImage, 0, 0, null);
                ImageIO.write(rgbImage, "jpg", outputFile);
                return outputFile;
            }
        } catch (Throwable e) {
            return imageFile;
        }
    }

    private static File getTempHTMLFile() {
        final File localTempHTMLFile;
        synchronized (pathBuildingSB) {
            pathBuildingSB.setLength(tmpDirPathWithPathSeparatorLength);
            pathBuildingSB.append(getNewGUID()).append(".html");
            localTempHTMLFile = new File(pathBuildingSB.toString());
            localTempHTMLFile.deleteOnExit();
        }
        return localTempHTMLFile;
    }

    public static File getTempFile(String fileName) {
        final File localTempFile;
        synchronized (pathBuildingSB) {
            pathBuildingSB.setLength(tmpDirPathWithPathSeparatorLength);
            pathBuildingSB.append(getNewGUID());
            final File folder = new File(pathBuildingSB.toString());
            folder.mkdirs();
            folder.deleteOnExit();
            pathBuildingSB.append(pathSeparator);
            appendFileNameConformString(fileName, pathBuildingSB);
            localTempFile = new File(pathBuildingSB.toString());
            localTempFile.deleteOnExit();
        }
        return localTempFile;
    }

    public static boolean downloadFile(FileInfo fileToDownload, JProgressBar jProgressBar, Session session) {
        FBMSBufferedFileOutputStream fbmsFS = null;
        Socket socketToServer = null;
        final FBMSStringBuilder sb = FBMSStringBuilder.construct();

        final File fileToSaveTo = getTempFile(FileInfo.getFileName(fileToDownload));
        try {
            final int fileSize = (int) FBMSSize.getFileSizeInByte(FileInfo.getFileSize(fileToDownload));
            fbmsFS = FBMSBufferedFileOutputStream.construct(new FileOutputStream(fileToSaveTo), fileSize);
            socketToServer = connectAndQuery(fileToDownload, session, sb);
            final FBMSBufferedSocketInputStreamReader fbmsBSR = FBMSBufferedSocketInputStreamReader.construct(socketToServer.getInputStream(), socketToServer.getReceiveBufferSize());
            String line = FBMSBufferedSocketInputStreamReader.readLine(sb, fbmsBSR);
            if (line == null) {
                throw new Throwable("Verbindungsabbruch / Lost connection");
            }
            if (!line.endsWith("200 OK")) {
                throw new Throwable(line);
            }
            while ((line = FBMSBufferedSocketInputStreamReader.readLine(sb, fbmsBSR)) != null) {
                if (line.isEmpty()) {
                    FBMSBufferedSocketInputStreamReader.receiveAndSetProgressBar(fbmsFS, fileSize, jProgressBar, fbmsBSR);
                    break;
                }
            }
        } catch (Throwable ex) {
            handleErrorOnFileDownload(fbmsFS, ex, fileToSaveTo, jProgressBar, socketToServer);
            FileInfo.setLocalFile(null, fileToDownload);
            return false;
        }
        try {
            FBMSBufferedFileOutputStream.close(fbmsFS);
        } catch (Throwable e) {
        }
        closeSocket(socketToServer);
        finishProgressBar(jProgressBar);
        FileInfo.setLocalFile(fileToSaveTo, fileToDownload);
        return true;
    }

    public static void initializeProgressBarStringPainted(final int maximum, final JProgressBar jProgressBar) {
        synchronized (jProgressBar) {
            if (SwingUtilities.isEventDispatchThread()) {
                jProgressBar.setMinimum(0);
                jProgressBar.setMaximum(maximum);
                jProgressBar.setStringPainted(true);
                jProgressBar.setString(null);
            } else {
                SwingUtilities.invokeLater(new Runnable() {

                    public void run() {
                        {
                            jProgressBar.setMinimum(0);
                            jProgressBar.setMaximum(maximum);
                            jProgressBar.setStringPainted(true);
                            jProgressBar.setString(null);
                        }
                    }
                });
            }
        }
    }

    public static void initializeProgressBar(final int maximum, final JProgressBar jProgressBar) {
        synchronized (jProgressBar) {
            if (SwingUtilities.isEventDispatchThread()) {
                jProgressBar.setMinimum(0);
                jProgressBar.setMaximum(maximum);
                jProgressBar.setStringPainted(true);
                jProgressBar.setString("");
            } else {
                SwingUtilities.invokeLater(new Runnable() {

                    public void run() {
                        {
                            jProgressBar.setMinimum(0);
                            jProgressBar.setMaximum(maximum);
                            jProgressBar.setStringPainted(true);
                            jProgressBar.setString("");
                        }
                    }
                });
            }
        }
    }

    public static void increaseProgressBarByOne(JProgressBar jProgressBar) {
        synchronized (jProgressBar) {
            setProgressBar(jProgressBar.getValue() + 1, jProgressBar);
        }
    }

    public static void setProgressBar(final int value, final JProgressBar jProgressBar) {
        synchronized (jProgressBar) {
            if (value > jProgressBar.getMaximum()) {
                return;
            }
            if (SwingUtilities.isEventDispatchThread()) {
                jProgressBar.setValue(value);
                if (jProgressBar.isIndeterminate()) {
                    return;
                }
                final Rectangle progressRect = jProgressBar.getBounds();
                progressRect.x = 0;
                progressRect.y = 0;
                jProgressBar.paintImmediately(progressRect);
            } else {
                SwingUtilities.invokeLater(new Runnable() {

                    public void run() {
                        {
                            jProgressBar.setValue(value);
                            if (jProgressBar.isIndeterminate()) {
                                return;
                            }
                            final Rectangle progressRect = jProgressBar.getBounds();
                            progressRect.x = 0;
                            progressRect.y = 0;
                            jProgressBar.paintImmediately(progressRect);
                        }
                    }
                });
            }
        }
    }

    public static void finishProgressBar(final JProgressBar jProgressBar) {
        synchronized (jProgressBar) {
            if (SwingUtilities.isEventDispatchThread()) {
                jProgressBar.setString("");
            } else {
                SwingUtilities.invokeLater(new Runnable() {

                    public void run() {
                        jProgressBar.setString("");
                    }
                });
            }
            setProgressBar(jProgressBar.getMaximum(), jProgressBar);
            setProgressBar(0, jProgressBar);
        }
    }

    public static void setProgressBarIndeterminate(final JProgressBar jProgressBar) {
        synchronized (jProgressBar) {
            if (SwingUtilities.isEventDispatchThread()) {
                jProgressBar.setIndeterminate(true);
            } else {
                SwingUtilities.invokeLater(new Runnable() {

                    public void run() {
                        {
                            jProgressBar.setIndeterminate(true);
                        }
                    }
                });
            }
        }
    }

    public static void setProgressBarDeterminate(final JProgressBar jProgressBar) {
        synchronized (jProgressBar) {
            if (SwingUtilities.isEventDispatchThread()) {
                jProgressBar.setIndeterminate(false);
                final Rectangle progressRect = jProgressBar.getBounds();
                progressRect.x = 0;
                progressRect.y = 0;
                jProgressBar.paintImmediately(progressRect);
            } else {
                SwingUtilities.invokeLater(new Runnable() {

                    public void run() {
                        {
                            jProgressBar.setIndeterminate(false);
                            final Rectangle progressRect = jProgressBar.getBounds();
                            progressRect.x = 0;
                            progressRect.y = 0;
                            jProgressBar.paintImmediately(progressRect);
                        }
                    }
                });
            }
        }
    }

    private static void handleErrorOnFileDownload(FBMSBufferedFileOutputStream fs, Throwable ex, File fileToSaveTo, JProgressBar jProgressBar, Socket socketToServer) {
        try {
            FBMSBufferedFileOutputStream.closeWithoutFlush(fs);
        } catch (Throwable e) {
        }
        closeSocket(socketToServer);
        finishProgressBar(jProgressBar);
        showErrorMessage(null, "downloadFile: " + fileToSaveTo.getPath(), ex);
        fileToSaveTo.delete();
    }

    /**
     * downloads only the header section of a mail without use of any session
     */
    public static byte[] downloadMailHeader(Mail mailToDownload) {
        Socket socketToServer = null;
        final FBMSStringBuilder sb = FBMSStringBuilder.construct();
        byte[] plainTextContent = null;
        try {
            socketToServer = connectAndQuery(mailToDownload, 1, sb);
            final FBMSBufferedSocketInputStreamReader fbmsBSR = FBMSBufferedSocketInputStreamReader.construct(socketToServer.getInputStream(), socketToServer.getReceiveBufferSize());
            String line = FBMSBufferedSocketInputStreamReader.readLine(sb, fbmsBSR);
            if (line == null) {
                throw new Throwable("Verbindungsabbruch / Lost connection");
            }
            if (!line.endsWith("200 OK")) {
                throw new Throwable(line);
            }
            int contentLength = 0;
            while ((line = FBMSBufferedSocketInputStreamReader.readLine(sb, fbmsBSR)) != null) {
                if (line.startsWith("Content-Length:")) {
                    try {
                        contentLength = Integer.parseInt(line.substring("Content-Length:".length()).trim());
                    } catch (Throwable e) {
                    }
                } else {
                    if (line.isEmpty()) {
                        plainTextContent = FBMSBufferedSocketInputStreamReader.receive(contentLength, fbmsBSR);
                        break;
                    }
                }
            }
        } catch (Throwable ex) {
            closeSocket(socketToServer);
            showErrorMessage(null, "downloadMailHeader: " + Mail.getSubject(mailToDownload), ex);
            return null;
        }
        closeSocket(socketToServer);
        return plainTextContent;
    }

    /**
     * downloads the plain content of a mail without use of any session
     */
    public static byte[] downloadMailPlain(Mail mailToDownload) {
        Socket socketToServer = null;
        final FBMSStringBuilder sb = FBMSStringBuilder.construct();
        byte[] plainTextContent = null;
        try {
            socketToServer = connectAndQuery(mailToDownload, 0, sb);
            final FBMSBufferedSocketInputStreamReader fbmsBSR = FBMSBufferedSocketInputStreamReader.construct(socketToServer.getInputStream(), socketToServer.getReceiveBufferSize());
            String line = FBMSBufferedSocketInputStreamReader.readLine(sb, fbmsBSR);
            if (line == null) {
                throw new Throwable("Verbindungsabbruch / Lost connection");
            }
            if (!line.endsWith("200 OK")) {
                throw new Throwable(line);
            }
            int contentLength = 0;
            while ((line = FBMSBufferedSocketInputStreamReader.readLine(sb, fbmsBSR)) != null) {
                if (line.startsWith("Content-Length:")) {
                    try {
                        contentLength = Integer.parseInt(line.substring("Content-Length:".length()).trim());
                    } catch (Throwable e) {
                    }
                } else {
                    if (line.isEmpty()) {
                        plainTextContent = FBMSBufferedSocketInputStreamReader.receive(contentLength, fbmsBSR);
                        break;
                    }
                }
            }
        } catch (Throwable ex) {
            closeSocket(socketToServer);
            showErrorMessage(null, "downloadMailPlain: " + Mail.getSubject(mailToDownload), ex);
            return null;
        }
        closeSocket(socketToServer);
        return plainTextContent;
    }

    /**
     * download a mail and saves it to a temporally file
     */
    public static File downloadMailAndSaveToFile(boolean setBuffer, Mail mailToDownload) {
        final File mailFile = getTempMailFile();
        FBMSBufferedFileOutputStream fbmsFS = null;
        Socket socketToServer = null;
        final FBMSStringBuilder sb = FBMSStringBuilder.construct();
        final JProgressBar jProgressBar = WebServiceClientForm.getProgressBar(WebServiceClientForm.webServiceClientForm);
        try {
            fbmsFS = FBMSBufferedFileOutputStream.construct(new FileOutputStream(mailFile), Mail.getFileSizeInBytes(mailToDownload));
            socketToServer = connectAndQuery(mailToDownload, 2, sb);
            final FBMSBufferedSocketInputStreamReader fbmsBSR = FBMSBufferedSocketInputStreamReader.construct(socketToServer.getInputStream(), socketToServer.getReceiveBufferSize());
            String line = FBMSBufferedSocketInputStreamReader.readLine(sb, fbmsBSR);
            if (line == null) {
                throw new Throwable("Verbindungsabbruch / Lost connection");
            }
            if (!line.endsWith("200 OK")) {
                throw new Throwable(line);
            }
            while ((line = FBMSBufferedSocketInputStreamReader.readLine(sb, fbmsBSR)) != null) {
                if (line.isEmpty()) {
                    FBMSBufferedSocketInputStreamReader.receiveAndSetProgressBar(fbmsFS, Mail.getFileSizeInBytes(mailToDownload), jProgressBar, fbmsBSR);
                    break;
                }
            }
        } catch (Throwable ex) {
            handleErrorOnMailDownload(fbmsFS, ex, mailToDownload, mailFile, socketToServer);
            return null;
        }
        try {
            FBMSBufferedFileOutputStream.close(fbmsFS);
        } catch (Throwable e) {
        }
        if (setBuffer) {
            final byte[] buffer = FBMSBufferedFileOutputStream.getBuffer(fbmsFS);
            if (buffer.length == Mail.getFileSizeInBytes(mailToDownload)) {
                Mail.setMailContentBuffer(buffer, mailToDownload);
            }
        }
        closeSocket(socketToServer);
        finishProgressBar(jProgressBar);
        return mailFile;
    }

    private static void handleErrorOnMailDownload(FBMSBufferedFileOutputStream fs, Throwable ex, Mail mailToDownload, File fileToWriteMailContentTo, Socket socketToServer) {
        try {
            FBMSBufferedFileOutputStream.closeWithoutFlush(fs);
        } catch (Throwable e) {
        }
        closeSocket(socketToServer);
        finishProgressBar(WebServiceClientForm.getProgressBar(WebServiceClientForm.webServiceClientForm));
        showErrorMessage(null, "downloadMailAndSaveToFile: " + Mail.getSubject(mailToDownload), ex);
        fileToWriteMailContentTo.delete();
    }

    public static SSLSocket negotiateTLS(Socket socket) throws Throwable {
        final SSLSocket sslSocket = (SSLSocket) (socketFactory.createSocket(socket, null, true));
        sslSocket.setUseClientMode(true);
        sslSocket.startHandshake();
        return sslSocket;
    }

    public static void closeSocket(Socket socketToClose) {
        try {
            socketToClose.getInputStream().close();
        } catch (Throwable e) {
        }
        try {
            socketToClose.getOutputStream().close();
        } catch (Throwable e) {
        }
        try {
            socketToClose.close();
        } catch (Throwable e) {
        }
    }

    public static Mail getMail(int rowIndex, JTable table) {
        try {
            final DefaultTableModel dtm = (DefaultTableModel) table.getModel();
            if (rowIndex >= dtm.getRowCount() || rowIndex < 0) {
                return null;
            }
            return (Mail) dtm.getValueAt(table.convertRowIndexToModel(rowIndex), 5);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * set the wasForwarded value of a Mail
     * @param mail mail to set the property
     */
    public static void setWasForwarded(Mail mail, JTable jTableMails, Session session) {
        try {
            final FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
            sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><ns2:setWasForwardedRequestParameters xmlns:ns2=\"http://FB-MailService/setWasForwarded\"><sessionID>").append(Session.getSessionID(session)).append("</sessionID><folderID>").append(MailFolder.getFolderID(Mail.getParentFolder(mail))).append("</folderID><mailID>").append(Mail.getMailID(mail)).append("</mailID>");
            sb.append("</ns2:setWasForwardedRequestParameters></S:Body></S:Envelope>");
            final String response = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "setWasForwardedService", session, sb);
            final ArrayList<String> postData = nonRegexSplit(response, "><");
            final ListIterator<String> iterator = postData.listIterator();
            boolean set = false;
            String line;
            while (iterator.hasNext()) {
                line = iterator.next();
                if (line.startsWith("set xmlns=\"\"")) {
                    try {
                        set = Boolean.parseBoolean(getTagContent(line, "set xmlns=\"\">".length(), line.length() - "</set".length()));
                    } catch (Throwable e) {
                    }
                } else if (line.startsWith("/setWasForwardedResponse")) {
                    break;
                } else if (line.startsWith("faultstring>")) {
                    throw getException(line, sb);
                }
            }
            if (set) {
                Mail.setWasForwarded(mail);
                jTableMails.repaint();
            }
        } catch (Throwable ex) {
            showErrorMessage(session, "setWasForwarded", ex);
        }
    }
    
    public static void setWasReplied(Mail mail, JTable jTableMails, Session session) {
        try {
            FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
            sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><ns2:setWasRepliedRequestParameters xmlns:ns2=\"http://FB-MailService/setWasReplied\"><sessionID>")
                    .append(Session.getSessionID(session))
                    .append("</sessionID>")
                    .append("<folderID>")
                    .append(MailFolder.getFolderID(Mail.getParentFolder(mail)))
                    .append("</folderID>")
                    .append("<mailID>")
                    .append(Mail.getMailID(mail))
                    .append("</mailID>");
            sb.append("</ns2:setWasRepliedRequestParameters></S:Body></S:Envelope>");

            String response = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "setWasRepliedService", session, sb);
            ArrayList<String> postData = nonRegexSplit(response, "><");

            ListIterator<String> iterator = postData.listIterator();
            String toWorkWith;
            boolean set = false;
            while (iterator.hasNext()) {
                toWorkWith = iterator.next();

                if (toWorkWith.startsWith("set xmlns=\"\"")) {
                    try {
                        set = (Boolean.parseBoolean(getTagContent(toWorkWith, "set xmlns=\"\">".length(), toWorkWith.length() - "</set".length())));
                    } catch (Throwable throwable) {
                        //Ignorieren, es ist egal.
                    }
                } else if (toWorkWith.startsWith("/setWasRepliedResponse")) {
                    break;
                } else if (toWorkWith.startsWith("faultstring>")) { //Antwort enthält einen Fehler.
                    throw getException(toWorkWith, sb);
                }
            }
            if (set) {
                Mail.setWasReplied(mail);
                jTableMails.repaint();
            }

        } catch (Throwable ex) {
            showErrorMessage(session, "setWasReplied", ex);
            return;
        }
    }
     
    public static boolean setWasRead(Mail mail, JTable jTableMails, Session session) {
        MailFolder parentFolder = Mail.getParentFolder(mail);
        synchronized (parentFolder) {
            if (Mail.getWasRead(mail)) {
                return false; //ist schon gelesen, wir setzen in dem Fall nicht erst lange auf dem server nach.
            }
        
            try {
                FBMSStringBuilder sb = FBMSStringBuilder.construct(300);

                sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><ns2:setWasReadStateRequestParameters xmlns:ns2=\"http://FB-MailService/setWasReadState\"><sessionID>")
                        .append(Session.getSessionID(session))
                        .append("</sessionID>")
                        .append("<folderID>")
                        .append(MailFolder.getFolderID(parentFolder))
                        .append("</folderID>")
                        .append("<wasRead>true</wasRead>")
                        .append("<mailID>")
                        .append(Mail.getMailID(mail))
                        .append("</mailID>");
                sb.append("</ns2:setWasReadStateRequestParameters></S:Body></S:Envelope>");

                String response = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "setWasReadStateService", session, sb);
                ArrayList<String> postData = nonRegexSplit(response, "><");

                ListIterator<String> iterator = postData.listIterator();
                String toWorkWith;
                boolean set = false;
                while (iterator.hasNext()) {
                    toWorkWith = iterator.next();

                    if (toWorkWith.startsWith("set xmlns=\"\"")) {
                        try {
                            set = (Boolean.parseBoolean(getTagContent(toWorkWith, "set xmlns=\"\">".length(), toWorkWith.length() - "</set".length())));
                        } catch (Throwable throwable) {
                            //Ignorieren, es ist egal.
                        }
                    } else if (toWorkWith.startsWith("/setWasReadStateResponse")) {
                        break;
                    } else if (toWorkWith.startsWith("faultstring>")) { //Antwort enthält einen Fehler.
                        throw getException(toWorkWith, sb);
                    }
                }
                if (set) {
                    Mail.setWasRead(true, mail);
                    WebServiceClientForm.removeNewMailsInfo(parentFolder, WebServiceClientForm.webServiceClientForm);
                    WebServiceClientForm.nodeChanged(parentFolder, session, WebServiceClientForm.webServiceClientForm);
                    WebServiceClientForm.updateNumberOfMailsAndSizeText(parentFolder, WebServiceClientForm.webServiceClientForm);
                    WebServiceClientForm.repaintJTableMails(parentFolder, WebServiceClientForm.webServiceClientForm);
                }
                return set;
            } catch (Throwable ex) {
                return false;
            }
        }
    }
    
    public static void setWasReadState(boolean wasRead, int[] selectedRows, JTable jTableMails, Session session) {
        if (selectedRows.length == 0) {
            return;
        }
        MailFolder parentFolder = Mail.getParentFolder(getMail(selectedRows[0], jTableMails));
        synchronized (parentFolder) {
            try {
                FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
                
                sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><ns2:setWasReadStateRequestParameters xmlns:ns2=\"http://FB-MailService/setWasReadState\"><sessionID>")
                        .append(Session.getSessionID(session))
                        .append("</sessionID>")
                        .append("<folderID>")
                        .append(MailFolder.getFolderID(parentFolder))
                        .append("</folderID>")
                        .append("<wasRead>")
                        .append(Boolean.valueOf(wasRead))
                        .append("</wasRead>");
                
                Mail mail;
                for (int rowIndex : selectedRows) {
                    mail = getMail(rowIndex, jTableMails);
                    if (Mail.getWasRead(mail) != wasRead) {
                        sb.append("<mailID>").append(Mail.getMailID(mail)).append("</mailID>");
                    }
                }
                
                sb.append("</ns2:setWasReadStateRequestParameters></S:Body></S:Envelope>");

                String response = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "setWasReadStateService", session, sb);
                ArrayList<String> postData = nonRegexSplit(response, "><");

                ListIterator<String> iterator = postData.listIterator();
                String toWorkWith;
                boolean set = false;
                while (iterator.hasNext()) {
                    toWorkWith = iterator.next();

                    if (toWorkWith.startsWith("set xmlns=\"\"")) {
                        try {
                            set = (Boolean.parseBoolean(getTagContent(toWorkWith, "set xmlns=\"\">".length(), toWorkWith.length() - "</set".length())));
                        } catch (Throwable throwable) {
                            //Ignorieren, es ist egal.
                        }
                    } else if (toWorkWith.startsWith("/setWasReadStateResponse")) {
                        break;
                    } else if (toWorkWith.startsWith("faultstring>")) { //Antwort enthält einen Fehler.
                        throw getException(toWorkWith, sb);
                    }
                }
                if (set) {
                    for (int rowIndex : selectedRows) {
                        mail = getMail(rowIndex, jTableMails);
                        Mail.setWasRead(wasRead, mail);
                    }
                    WebServiceClientForm.removeNewMailsInfo(parentFolder, WebServiceClientForm.webServiceClientForm);
                    WebServiceClientForm.nodeChanged(parentFolder, session, WebServiceClientForm.webServiceClientForm);
                    WebServiceClientForm.updateNumberOfMailsAndSizeText(parentFolder, WebServiceClientForm.webServiceClientForm);
                    WebServiceClientForm.repaintJTableMails(parentFolder, WebServiceClientForm.webServiceClientForm);
                }

            } catch (Throwable ex) {
                showErrorMessage(session, "setWasReadState", ex);
                return;
            }
        }
    }
    
    public static void appendHTMLMailHeaderInfo(Mail mail, FBMSStringBuilder sb, Session session) {
        sb.append("<table width=100% border=0 cellpadding=0 cellspacing=0 style=\"font-size: ").append(Integer.valueOf(Session.getGUIFontSize(session))).append("pt; font-family: sans-serif;\">");
        sb.append("<tr valign=top>")
                .append("<td width=1cm>")
                .append("<b>").append(getTextInLanguage(Session.getIDTextMapping(session), 305, null)).append("</b>&nbsp;&nbsp;")
                .append("</td>")
                .append("<td>");
        appendHTMLWithoutNBSP(Mail.getMailDate(mail).toString(), sb);
        sb.append("</td>")
                .append("</tr>");
        sb.append("<tr valign=top>")
                .append("<td width=1cm>")
                .append("<b>").append(getTextInLanguage(Session.getIDTextMapping(session), 280, null)).append("</b>&nbsp;&nbsp;")
                .append("</td>")
                .append("<td>");
        appendHTMLWithoutNBSP(Mail.getSubject(mail), sb);
        sb.append("</td>")
                .append("</tr>");
        sb.append("<tr valign=top>")
                .append("<td width=1cm>")
                .append("<b>").append(getTextInLanguage(Session.getIDTextMapping(session), 279, null)).append("</b>&nbsp;&nbsp;")
                .append("</td>")
                .append("<td>");
        appendHTMLWithoutNBSP(Mail.getSenderAndSenderAddress(mail), sb);
        sb.append("</td>")
                .append("</tr>");
        sb.append("<tr valign=top>")
                .append("<td width=1cm>")
                .append("<b>").append(getTextInLanguage(Session.getIDTextMapping(session), 247, null)).append("</b>&nbsp;&nbsp;")
                .append("</td>")
                .append("<td>");
        appendHTMLWithoutNBSP(Mail.getTo(mail), sb);
        sb.append("</td>")
                .append("</tr>");
        if (!Mail.getCC(mail).isEmpty()) {
            sb.append("<tr valign=top>")
                    .append("<td width=1cm>")
                    .append("<b>CC:</b>&nbsp;&nbsp;")
                    .append("</td>")
                    .append("<td>");
            appendHTMLWithoutNBSP(Mail.getCC(mail), sb);
            sb.append("</td>")
                    .append("</tr>");
        }
        if (!Mail.getBCC(mail).isEmpty()) {
            sb.append("<tr valign=top>")
                    .append("<td width=1cm>")
                    .append("<b>BCC:</b>&nbsp;&nbsp;")
                    .append("</td>")
                    .append("<td>");
            appendHTMLWithoutNBSP(Mail.getBCC(mail), sb);
            sb.append("</td>")
                    .append("</tr>");
        }
        sb.append("</table>");
    }
    
    public static void appendHTMLMailHeaderInfoForPrinting(Mail mail, FBMSStringBuilder sb, Session session) {
        //First Header
        sb.append("<table width=100% border=0 cellpadding=0 cellspacing=0 style=\"font-size: 12pt; font-family: sans-serif;\">");
        sb.append("<tr valign=top>")
                .append("<td width=1cm style=\"white-space: nowrap; font-size: 12pt; font-family: sans-serif; line-height:100%;\">")
                .append("<b>").append(getTextInLanguage(Session.getIDTextMapping(session), 305, null)).append("</b>&nbsp;&nbsp;")
                .append("</td>")
                .append("<td style=\"font-size: 12pt; font-family: sans-serif; line-height:100%;\">");
        appendHTMLWithoutNBSP(Mail.getMailDate(mail).toString(), sb);
        sb.append("</td>")
                .append("</tr>");
        sb.append("<tr valign=top>")
                .append("<td width=1cm style=\"white-space: nowrap; font-size: 12pt; font-family: sans-serif; line-height:100%;\">")
                .append("<b>").append(getTextInLanguage(Session.getIDTextMapping(session), 280, null)).append("</b>&nbsp;&nbsp;")
                .append("</td>")
                .append("<td style=\"font-size: 12pt; font-family: sans-serif; line-height:100%;\">");
        appendHTMLWithoutNBSP(Mail.getSubject(mail), sb);
        sb.append("</td>")
                .append("</tr>");
        sb.append("<tr valign=top>")
                .append("<td width=1cm style=\"white-space: nowrap; font-size: 12pt; font-family: sans-serif; line-height:100%;\">")
                .append("<b>").append(getTextInLanguage(Session.getIDTextMapping(session), 279, null)).append("</b>&nbsp;&nbsp;")
                .append("</td>")
                .append("<td style=\"font-size: 12pt; font-family: sans-serif; line-height:100%;\">");
        appendHTMLWithoutNBSP(Mail.getSenderAndSenderAddress(mail), sb);
        sb.append("</td style=\"font-size: 12pt; font-family: sans-serif; line-height:100%;\">")
                .append("</tr>");
        sb.append("<tr valign=top>")
                .append("<td width=1cm; style=\"white-space: nowrap; font-size: 12pt; font-family: sans-serif; line-height:100%;\">")
                .append("<b>").append(getTextInLanguage(Session.getIDTextMapping(session), 247, null)).append("</b>&nbsp;&nbsp;")
                .append("</td>")
                .append("<td style=\"font-size: 12pt; font-family: sans-serif; line-height:100%;\">");
        appendHTMLWithoutNBSP(Mail.getTo(mail), sb);
        sb.append("</td>")
                .append("</tr>");
        if (!Mail.getCC(mail).isEmpty()) {
            sb.append("<tr valign=top>")
                    .append("<td width=1cm style=\"white-space: nowrap; font-size: 12pt; font-family: sans-serif; line-height:100%;\">")
                    .append("<b>CC:</b>&nbsp;&nbsp;")
                    .append("</td>")
                    .append("<td style=\"font-size: 12pt; font-family: sans-serif; line-height:100%;\">");
            appendHTMLWithoutNBSP(Mail.getCC(mail), sb);
            sb.append("</td>")
                    .append("</tr>");
        }
        if (!Mail.getBCC(mail).isEmpty()) {
            sb.append("<tr valign=top>")
                    .append("<td width=1cm style=\"white-space: nowrap; font-size: 12pt; font-family: sans-serif; line-height:100%;\">")
                    .append("<b>BCC:</b>&nbsp;&nbsp;")
                    .append("</td>")
                    .append("<td style=\"font-size: 12pt; font-family: sans-serif; line-height:100%;\">");
            appendHTMLWithoutNBSP(Mail.getBCC(mail), sb);
            sb.append("</td>")
                    .append("</tr>");
        }
        sb.append("</table>");
    }
    
    public static void callPrintMail(Mail mailToPrint, JTextPane textPaneInWhichMailIsCurrentlyLoaded, String setContent, Session session) {
        try {
            if ((!Desktop.isDesktopSupported())
                    || ((!Desktop.getDesktop().isSupported(Desktop.Action.PRINT))
                    && (!Desktop.getDesktop().isSupported(Desktop.Action.OPEN))))
            {
                printMailJava(mailToPrint, textPaneInWhichMailIsCurrentlyLoaded, session);
                return;
            }

            try {
                printOrOpenMailForPrinting(mailToPrint, setContent, session);
            } catch (Throwable throwable) {
                //java-eigener Druckdialog als Ausweichlösung.
                printMailJava(mailToPrint, textPaneInWhichMailIsCurrentlyLoaded, session);
            }
        } catch (Throwable ex) {
            showErrorMessage(session, "callPrintMail", ex);
            return;
        }

    }
    
    private static void printOrOpenMailForPrinting(Mail mailToPrint, String setContent, Session session) throws Throwable {
        FBMSStringBuilder sb = FBMSStringBuilder.construct(setContent.length() + 500);
        sb.append("<html><head><meta charset=\"UTF-8\" /><title>").append(escapeHTMLText(Mail.getSubject(mailToPrint))).append("</title></head><body>")
                .append("<hr/>\r\n");
        appendHTMLMailHeaderInfoForPrinting(mailToPrint, sb, session);
        sb.append("<hr/>\r\n<br/><br/>")
                .append("</body></html>")
                .append(setContent);

        File tmpHTMLFile = getTempHTMLFile();
        FileOutputStream fs = null;
        try {
            fs = new FileOutputStream(tmpHTMLFile);
            FBMSStringBuilder.writeToUTF8(fs, sb);
        } catch (Throwable ex) {
            try {
                fs.close();
            } catch (Throwable throwable) {
            }
            throw new Throwable(ex);
        }
        try {
            fs.close();
        } catch (Throwable throwable) {
        }

        try {
            if (Desktop.getDesktop().isSupported(Desktop.Action.PRINT)) {
                Desktop.getDesktop().print(tmpHTMLFile);
                return;
            }
        } catch (Throwable throwable) {
        }
        //falls das nicht ging.
        Desktop.getDesktop().open(tmpHTMLFile);
    }
    
    private static String escapeHTMLText(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder escaped = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': escaped.append("&amp;"); break;
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '"': escaped.append("&quot;"); break;
                case '\'': escaped.append("&#39;"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }
    
    private static void printMailJava(Mail mailToPrint, JTextPane textPaneInWhichMailIsCurrentlyLoaded, Session session) throws Throwable {
        PrinterJob job = PrinterJob.getPrinterJob();

        if (currentPrintService != null) {
            job.setPrintService(currentPrintService);
        }
        if (!job.printDialog(printAttributes)) {
            return;
        }

        //Seite mit Header bauen.
        String printText = textPaneInWhichMailIsCurrentlyLoaded.getText();
        FBMSStringBuilder sb = FBMSStringBuilder.construct(printText.length() + 500);
        int i, index;
        for (i = 0; i < printText.length(); i++) {
            if (printText.charAt(i) == '<') {
                index = printText.indexOf('>', i + 1);
                if (index < 0) {
                    sb.append(printText.substring(i));
                    break;
                }

                if (printText.substring(i, index + 1).toLowerCase().startsWith("<body")) {
                    //index kann hier nicht -1 sein.
                    sb.append(printText.substring(0, index + 1));
                    sb.append("<hr/>\r\n");
                    appendHTMLMailHeaderInfoForPrinting(mailToPrint, sb, session);
                    sb.append("<hr/>\r\n<br/><br/>");
                    sb.append(printText.substring(index + 1));
                    break;
                } else {
                    i = index;
                }
            }
        }

        //Druck starten.
        JTextPane printPane = new JTextPane();
        //reduziert den Speicherbedarf.
        RepaintManager.currentManager(printPane).setDoubleBufferingEnabled(false);

        printPane.setEditable(false);
        printPane.setEditorKit(new HTMLEditorKit());
        HTMLDocument hDoc = (HTMLDocument) printPane.getStyledDocument();
        hDoc.getStyleSheet().addRule("W3C_LENGTH_UNITS_ENABLE"); //zwingt Schriftgröße in pt.
        hDoc.getStyleSheet().addRule("BASE_SIZE 18");
        hDoc.getStyleSheet().addRule("body {font-size: 12pt; font-family: serif;}"); //zwingt Schriftgröße.
        printPane.setOpaque(false);
        printPane.setText(sb.toString());
        sb.setLength(0);
        sb.append(getMailServiceStandardDateTimeString(System.currentTimeMillis())).append(" - ");
        String subject = Mail.getSubject(mailToPrint);
        if (subject.length() > 35) {
            sb.append(subject.substring(0, 30)).append(" [...]");
        } else {
            sb.append(subject);
        }
        
        sb.append(" - ").append(getTextInLanguage(Session.getIDTextMapping(session), 402, null)).append(" {0}"); //prints page numbers
        MessageFormat footer = new MessageFormat(sb.toString());
        
        job.setJobName(subject);
        job.setPrintable(printPane.getPrintable(null, footer));
        currentPrintService = job.getPrintService();

        job.print(printAttributes);
    }
    
    
    /**
     *
     * @param bufferSize : die Puffergröße, für die kein Speicher vorhanden war
     * @return die halbierte Puffergröße für den nächsten Versuch.
     * @throws OutOfMemoryError : die Puffergröße ist bereits 8192 B oder kleiner.
     */
    private static int handleOutOfMemoryError(int bufferSize) {
        if (bufferSize <= (1 << 13)) {
            throw new OutOfMemoryError();
        }
        return bufferSize >>> 1;
    }
    
    public static byte[] tryGetBuffer(long lBufferSize) {
        int bufferSize;
        if (lBufferSize > Integer.MAX_VALUE) {
            bufferSize = Integer.MAX_VALUE;
        } else {
            bufferSize = (int) lBufferSize;
        }
        
        while (true) {
            try {
                return new byte[bufferSize];
            } catch (OutOfMemoryError ex) {
                bufferSize = handleOutOfMemoryError(bufferSize);
            }
        }
    }

    private static void copyFromInputStreamToStream(InputStream inputStream, long inputStreamSize, OutputStream outputStream) throws Throwable {
        byte[] buffer = tryGetBuffer(inputStreamSize);

        int read = inputStream.read(buffer, 0, buffer.length);

		//Lesen und abspeichern.
        outputStream.write(buffer, 0, read);

        if (read == inputStreamSize) {
            return;
        }

        copyRestFromInputStreamToStream(buffer, inputStream, outputStream);
    }


    
    public static void copyFromFileStreamToStream(FileInputStream fileInputStreamWithValidChannel, OutputStream outputStream) throws Throwable {           
        long fileSize = fileInputStreamWithValidChannel.getChannel().size();
        byte[] buffer = tryGetBuffer(fileSize);

        int read = fileInputStreamWithValidChannel.read(buffer, 0, buffer.length);

		//Lesen und abspeichern.
        outputStream.write(buffer, 0, read);
        
        if (read == fileSize) {
            return;
        }
                
        copyRestFromFileStreamToStream(buffer, fileInputStreamWithValidChannel, outputStream);
    }
    
    private static void copyRestFromInputStreamToStream(byte[] buffer, InputStream inputStream, OutputStream outputStream) throws Throwable {
        //Buffer-Länge == 0 gibt keine Exception, es gibt 0 zurück.
        int read = inputStream.read(buffer, 0, buffer.length);
        
        while (read > 0) {
            outputStream.write(buffer, 0, read);
            read = inputStream.read(buffer, 0, buffer.length);
        }
    }


    private static void copyRestFromFileStreamToStream(byte[] buffer, FileInputStream fileInputStream, OutputStream outputStream) throws Throwable {
        //Buffer-Länge == 0 gibt keine Exception, es gibt 0 zurück.
        int read = fileInputStream.read(buffer, 0, buffer.length);

        while (read > 0) {
            outputStream.write(buffer, 0, read);
            read = fileInputStream.read(buffer, 0, buffer.length);
        }
    }
    
    public static void copyFromStreamToDataLine(InputStream is, SourceDataLine dataLine) throws Throwable{
        byte[] buffer = new byte[51200];
        int read = 0;
        for(read = is.read(buffer, 0, buffer.length); read > 0; read = is.read(buffer, 0, buffer.length)){
            dataLine.write(buffer, 0, read);
        }
    }    
    
    private static boolean moveMail(MailFolder fromFolder, MailFolder toFolder, Boolean setSenderAddressesToWhitelist, Mail mailToMove, Session session){
        synchronized(fromFolder){             
        synchronized(toFolder){                     
        try{
            boolean moved = false;         
            String response;
            FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
            sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><ns2:moveMailsRequestParameters xmlns:ns2=\"http://FB-MailService/moveMails\"><sessionID>").
               append(Session.getSessionID(session)).
               append("</sessionID><fromFolderID>").
               append(MailFolder.getFolderID(fromFolder)).
               append("</fromFolderID><toFolderID>").
               append(MailFolder.getFolderID(toFolder)).
               append("</toFolderID><mailID>").
               append(Mail.getMailID(mailToMove)).append("</mailID>");
            
            if(MailFolder.getIsSpamFolder(fromFolder) && !MailFolder.getIsDeletedFolder(toFolder)){
                if(setSenderAddressesToWhitelist == null){
                    int result = JOptionPane.showConfirmDialog(null, GeneralHelper.getTextInLanguage(Session.getIDTextMapping(session), 140, null), GeneralHelper.getTextInLanguage(Session.getIDTextMapping(session), 141, null), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
                    if(result == JOptionPane.CANCEL_OPTION){
                        return false;
                    }
                    if(result == JOptionPane.YES_OPTION){
                        sb.append("<addSenderAddressesToWhitelist>true</addSenderAddressesToWhitelist>");
                    } 
                    if(result == JOptionPane.NO_OPTION){
                        sb.append("<addSenderAddressesToWhitelist>false</addSenderAddressesToWhitelist>");
                    }
                }
                else{
                    sb.append("<addSenderAddressesToWhitelist>").append(setSenderAddressesToWhitelist).append("</addSenderAddressesToWhitelist>");
                }
            }
            else{
                sb.append("<addSenderAddressesToWhitelist>false</addSenderAddressesToWhitelist>");
            }
            
            sb.append("</ns2:moveMailsRequestParameters></S:Body></S:Envelope>");
            
            response = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "moveMailsService", session, sb);
            
            ArrayList<String> postData = nonRegexSplit(response, "><");

            ListIterator<String> iterator = postData.listIterator();
            while(iterator.hasNext()){
                final String line = iterator.next();
                if(line.startsWith("moved xmlns=\"\"")){
                    try{
                        moved = (Boolean)Boolean.parseBoolean(getTagContent(line,"moved xmlns=\"\">".length(), line.length() - "</moved".length()));
                    }
                    catch(Throwable e){
                        //Ignore
                    }
                }
                else{
                    if(line.startsWith("/moveMailsResponse")){
                        /* end of the response */
                        break;
                    }
                    if(line.startsWith("faultstring>")){
                        /* evaluate soap errors */
                        throw getException(line,sb);
                    }
                }
            }
            if(moved){
                MailFolder.removeMail(mailToMove, fromFolder);
                ArrayList<Mail> mailsToAdd = new ArrayList<>();
                mailsToAdd.add(mailToMove);
                MailFolder.addMails(mailsToAdd, toFolder);
            }
            return moved;
        }
        catch(Throwable ex){
            showErrorMessage(session, "moveMail", ex);
        }
        return false;
        }}
    }
    
    public static boolean moveMails(MailFolder fromFolder, MailFolder toFolder, Boolean setSenderAddressesToWhitelist, int[] selectedRows, JTable jTableMails, Session session, Session toSession){
        if(selectedRows.length == 0){
            return true;
        }
        
        synchronized(fromFolder){             
        synchronized(toFolder){
        try{
            ArrayList<Mail> mailsToMove = new ArrayList<>();
            ArrayList<String> mailIDsToMove = new ArrayList<>();
            FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
            sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><ns2:moveMailsRequestParameters xmlns:ns2=\"http://FB-MailService/moveMails\"><sessionID>").
               append(Session.getSessionID(session)).
               append("</sessionID>");
            if(toSession != null && session != toSession){
               sb.append("<toSessionID>").append(Session.getSessionID(toSession)).append("</toSessionID>");
            }
            sb.append("<fromFolderID>").append(MailFolder.getFolderID(fromFolder)).append("</fromFolderID><toFolderID>").
               append(MailFolder.getFolderID(toFolder)).append("</toFolderID>");         
            
            for (int rowIndex : selectedRows) {
                Mail mail = GeneralHelper.getMail(rowIndex, jTableMails);
                mailsToMove.add(mail);
                String mailID = Mail.getMailID(mail);
                mailIDsToMove.add(mailID);
                sb.append("<mailID>");
                sb.append(mailID);
                sb.append("</mailID>");
            }

            if(MailFolder.getIsSpamFolder(fromFolder) && !MailFolder.getIsDeletedFolder(toFolder)){
                if(setSenderAddressesToWhitelist == null){
                    int result = JOptionPane.showConfirmDialog(null, GeneralHelper.getTextInLanguage(Session.getIDTextMapping(session), 140, null), GeneralHelper.getTextInLanguage(Session.getIDTextMapping(session), 141, null), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
                    if(result == JOptionPane.CANCEL_OPTION){
                        return false;
                    }
                    if(result == JOptionPane.YES_OPTION){
                        sb.append("<addSenderAddressesToWhitelist>true</addSenderAddressesToWhitelist>");
                    } 
                    if(result == JOptionPane.NO_OPTION){
                        sb.append("<addSenderAddressesToWhitelist>false</addSenderAddressesToWhitelist>");
                    }
                }
                else{
                    sb.append("<addSenderAddressesToWhitelist>").append(setSenderAddressesToWhitelist).append("</addSenderAddressesToWhitelist>");
                }
            }
            else{
                sb.append("<addSenderAddressesToWhitelist>false</addSenderAddressesToWhitelist>");
            }
            
            sb.append("</ns2:moveMailsRequestParameters></S:Body></S:Envelope>"); 
            
            String response = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "moveMailsService", session, sb);
            
            ArrayList<String> postData = nonRegexSplit(response, "><");

            ListIterator<String> iterator = postData.listIterator();
            boolean moved = false;
            while(iterator.hasNext()){
                final String line = iterator.next();
                if(line.startsWith("moved xmlns=\"\"")){
                    try{
                        moved = (Boolean)Boolean.parseBoolean(getTagContent(line,"moved xmlns=\"\">".length(), line.length() - "</moved".length()));
                    }
                    catch(Throwable e){
                        //Ignore
                    }
                }
                else{
                    if(line.startsWith("/moveMailsResponse")){
                        /* end of the response */
                        break;
                    }
                    if(line.startsWith("faultstring>")){
                        /* evaluate soap errors */
                        throw getException(line,sb);
                    }
                }
            }

            if(moved && session ==  toSession){
                MailFolder.removeMails(mailIDsToMove, fromFolder);
                MailFolder.addMails(mailsToMove, toFolder);
            }
            return moved;
        
        }
        catch(Throwable ex){
            if(ex instanceof SocketTimeoutException){
                /* a timeout is reported as success without a message */
                return true;
            }
            showErrorMessage(session, "moveMails", ex);
        }
        
        return false;
    }}
    }
    
    public static boolean uploadMails(MailFolder folder, int[] selectedRows, JTable jTableMails, Session session){
        
        synchronized(folder){ 
        try{
            
            FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
            sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><ns2:uploadMailsRequestParameters xmlns:ns2=\"http://FB-MailService/uploadMails\"><sessionID>").
               append(Session.getSessionID(session)).
               append("</sessionID><folderID>").
               append(MailFolder.getFolderID(folder)).
               append("</folderID>");
            for (int rowIndex : selectedRows) {
                sb.append("<mailID>").append(Mail.getMailID(GeneralHelper.getMail(rowIndex, jTableMails))).append("</mailID>");
            }
            sb.append("</ns2:uploadMailsRequestParameters></S:Body></S:Envelope>");
            
            String response = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "uploadMailsService", session, sb);
                        
            ArrayList<String> postData = nonRegexSplit(response, "><");

            ListIterator<String> iterator = postData.listIterator();
            while(iterator.hasNext()){
                final String line = iterator.next();
                if(line.startsWith("uploaded xmlns=\"\"")){
                    try{
                        return (Boolean)Boolean.parseBoolean(getTagContent(line,"uploaded xmlns=\"\">".length(), line.length() - "</uploaded".length()));
                    }
                    catch(Throwable e){
                        //Ignore
                    }
                }
                else{
                    if(line.startsWith("/uploadMailsResponse")){
                        /* end of the response */
                        break;
                    }
                    if(line.startsWith("faultstring>")){
                        /* evaluate soap errors */
                        throw getException(line,sb);
                    }
                }
            }
        }
        catch(Throwable ex){
            showErrorMessage(session, "uploadMails", ex);
        }
        
        return false;
        }
    }
    
    public static boolean copyMails(MailFolder fromFolder, MailFolder toFolder, int[] selectedRows, JTable jTableMails, Session session, Session toSession){
        
        synchronized(fromFolder){             
        synchronized(toFolder){                
            
        try{
            
            FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
            sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><ns2:copyMailsRequestParameters xmlns:ns2=\"http://FB-MailService/copyMails\"><sessionID>").
               append(Session.getSessionID(session)).
               append("</sessionID>");
            if(toSession != null && session != toSession){
               sb.append("<toSessionID>").append(Session.getSessionID(toSession)).append("</toSessionID>");
            }             
            sb.append("<fromFolderID>").
               append(MailFolder.getFolderID(fromFolder)).
               append("</fromFolderID><toFolderID>").
               append(MailFolder.getFolderID(toFolder)).
               append("</toFolderID>");
            for (int rowIndex : selectedRows) {
                final Mail mailToCopy = GeneralHelper.getMail(rowIndex, jTableMails);
                sb.append("<mailID>").append(Mail.getMailID(mailToCopy)).append("</mailID>");
            }
            sb.append("</ns2:copyMailsRequestParameters></S:Body></S:Envelope>");
            
            String response = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "copyMailsService", session, sb);
                        
            ArrayList<String> postData = nonRegexSplit(response, "><");

            ListIterator<String> iterator = postData.listIterator();
            while(iterator.hasNext()){
                final String line = iterator.next();
                if(line.startsWith("copied xmlns=\"\"")){
                    try{
                        return (Boolean)Boolean.parseBoolean(getTagContent(line,"copied xmlns=\"\">".length(), line.length() - "</copied".length()));
                    }
                    catch(Throwable e){
                        //Ignore
                    }
                }
                else{
                    if(line.startsWith("/copyMailsResponse")){
                        /* end of the response */
                        break;
                    }
                    if(line.startsWith("faultstring>")){
                        /* evaluate soap errors */
                        throw getException(line,sb);
                    }
                }
            }
        }
        catch(Throwable ex){
            if(ex instanceof SocketTimeoutException){
                /* a timeout is reported as success without a message */
                return true;
            }
            showErrorMessage(session, "copyMails", ex);
        }
        
        return false;
    }}
    }
    
    private static void extractRcpts(ArrayList<String> tmp, HashSet<MailAddress> setToAddTo){
        for(String rawAddress:tmp){
            String currentAddressStr = getMailAdFromLine(rawAddress);
            if(!currentAddressStr.isEmpty()){
                setToAddTo.add(MailAddress.construct(currentAddressStr));
            }
        }
    }
    
    private static HashSet<MailAddress> extractAllRcpts(Mail mail){
        HashSet<MailAddress> aRcpts = new HashSet<>();
        extractRcpts(nonRegexSplit(Mail.getTo(mail),","),aRcpts);
        extractRcpts(nonRegexSplit(Mail.getCC(mail),","),aRcpts);
        extractRcpts(nonRegexSplit(Mail.getBCC(mail),","),aRcpts);
        return aRcpts;
    }
    
    private static MailAddress getDispoNotificationSenderAddress(Mail readMail, Session session){
        MailAddress fromAddress = Session.getSenderAddressOfSMTPAccount(session);
        if(fromAddress != null && !MailAddress.isEmpty(fromAddress) && Session.getSMTPSettings(session).useSMTPAccount){
            return fromAddress;
        }
        HashSet<MailAddress> allRecipients = extractAllRcpts(readMail);
        String accountName =  Session.getAccountName(session);
        
        MailAddress mailAddressToReturn = null;
        
        if(Session.getIsAdminAccountSession(session)){
            for(String alias:Session.getAliases(session)){
                fromAddress = MailAddress.construct(alias);
                if(allRecipients.contains(fromAddress)){
                    return fromAddress;
                }
                if(mailAddressToReturn == null){
                    mailAddressToReturn = fromAddress;
                }
            }
        }
        else{
            mailAddressToReturn = MailAddress.construct(accountName);
            if(allRecipients.contains(mailAddressToReturn)){
                return mailAddressToReturn;
            }
            String umlautDomain = MailAddress.getUmlautDomain(mailAddressToReturn);
            for(String alias:Session.getAliases(session)){
                fromAddress = MailAddress.construct(alias,umlautDomain);
                if(allRecipients.contains(fromAddress)){
                    return fromAddress;
                }                
            }
        }
        
        ArrayList<POP3Account> pop3Accounts = Session.getPOP3Accounts(session);
        for(POP3Account pop3Account:pop3Accounts){
            fromAddress = POP3Account.getBasicAddress(pop3Account);
            if(allRecipients.contains(fromAddress)){
                return fromAddress;
            }
             if(mailAddressToReturn == null){
                 mailAddressToReturn = fromAddress;
             }
        }        
        
        return mailAddressToReturn;      
    }
    
    public static Mail getDispositionNotificationMail(Mail readMail, Session session){
        FBMSStringBuilder fbmsSB = FBMSStringBuilder.construct(1000);
        MailAddress fromAddress = getDispoNotificationSenderAddress(readMail, session);
        long now = System.currentTimeMillis();
        fbmsSB.append("Date: ").appendWithCRLF(getRFC2822DateTimeString(now));
        fbmsSB.append("Subject: ");
        
        FBMSStringBuilder sb = FBMSStringBuilder.construct();
        sb.append(getTextInLanguage(Session.getIDTextMapping(session),309, null)).append(" ").append(Mail.getSubject(readMail));        
        convertToQuotedPrintableUTF8StringIfNecessaryAndAppend(sb.toString(),'\t',fbmsSB);
        fbmsSB.appendCRLF();
     
        AddressBook addressBook = Session.getAddressBook(session);
        ArrayList<AddressData> possibleSenders = AddressBook.getAddressData(fromAddress, addressBook);
        
        fbmsSB.append("From: ");
        if(possibleSenders != null && !possibleSenders.isEmpty()){
            AddressData data = possibleSenders.get(0);
            sb.setLength(0);
            sb.append(AddressData.getFirstName(data)).append(" ").append(AddressData.getLastName(data));
            if(sb.length() > 1){
                convertToQuotedPrintableUTF8MailAddressStringIfNecessaryAndAppend(sb.toString().trim(),'\t',fbmsSB);
                fbmsSB.append(" ");
            }
        }
        fbmsSB.append("<").append(MailAddress.getAsciiAddress(fromAddress)).appendWithCRLF(">");
        
        HashSet<MailAddress> allRecipients = new HashSet<>();
        MailAddress recipient = Mail.getSenderAddress(readMail);
        allRecipients.add(recipient);
        fbmsSB.append("To: <").append(MailAddress.getAsciiAddress(recipient)).appendWithCRLF(">");
        
        fbmsSB.appendWithCRLF("MIME-Version: 1.0");
        String boundary = getNewGUID();
        fbmsSB.appendWithCRLF("Content-Type: multipart/report;");
        fbmsSB.append("\tboundary=\"").append(boundary).appendWithCRLF("\";");
        fbmsSB.appendWithCRLF("\treport-type=disposition-notification");
        fbmsSB.append("Mailer: ").append("FB-MailService WebServiceClient 2020").append(' ').appendWithCRLF(now).appendCRLF();
        
        fbmsSB.appendWithCRLF("This is a multi-part message in MIME format.").appendCRLF();        
        fbmsSB.append("--").appendWithCRLF(boundary);
        
        fbmsSB.appendWithCRLF("Content-Type: text/plain; charset=\"utf-8\"");
        fbmsSB.appendWithCRLF("Content-Transfer-Encoding: 8bit").appendCRLF();
        
        fbmsSB.appendWithCRLFAfter78Chars(getTextInLanguage(Session.getIDTextMapping(session),310,null)).
        appendWithCRLFAfter78Chars("\r\n\r\n").
        appendWithCRLFAfter78Chars(getTextInLanguage(Session.getIDTextMapping(session),305,null)).
        appendWithCRLFAfter78Chars(" ").appendWithCRLFAfter78Chars(Mail.getMailDate(readMail).toString()).
        appendWithCRLFAfter78Chars("\r\n").
        appendWithCRLFAfter78Chars(getTextInLanguage(Session.getIDTextMapping(session),280,null)).
        appendWithCRLFAfter78Chars(" ").appendWithCRLFAfter78Chars(Mail.getSubject(readMail)).
        appendWithCRLFAfter78Chars("\r\n").
        appendWithCRLFAfter78Chars(getTextInLanguage(Session.getIDTextMapping(session),279,null)).
        appendWithCRLFAfter78Chars(" ").appendWithCRLFAfter78Chars(Mail.getSenderAndSenderAddress(readMail)).
        appendWithCRLFAfter78Chars("\r\n").
        appendWithCRLFAfter78Chars(getTextInLanguage(Session.getIDTextMapping(session),247,null)).
        appendWithCRLFAfter78Chars(" ").appendWithCRLFAfter78Chars(Mail.getTo(readMail));
        if(!Mail.getCC(readMail).isEmpty()){
            fbmsSB.appendWithCRLFAfter78Chars("\r\nCC: ").appendWithCRLFAfter78Chars(Mail.getCC(readMail));
        }        
        if(!Mail.getBCC(readMail).isEmpty()){
            fbmsSB.appendWithCRLFAfter78Chars("\r\nBCC: ").appendWithCRLFAfter78Chars(Mail.getBCC(readMail));
        }
        fbmsSB.appendCRLF().appendCRLF();
        
        fbmsSB.append("--").appendWithCRLF(boundary);
        fbmsSB.appendWithCRLF("Content-Type: message/disposition-notification");
        fbmsSB.appendWithCRLF("Content-Transfer-Encoding: 7bit");
        fbmsSB.appendWithCRLF("Content-Disposition: inline").appendCRLF();
        
        fbmsSB.append("Final-Recipient: rfc822;").appendWithCRLF(MailAddress.getAsciiAddress(fromAddress));
        fbmsSB.append("Original-Message-ID: ").appendWithCRLF(Mail.getMessageIDHeaderField(readMail));
        fbmsSB.append("Disposition: manual-action/MDN-sent-manually; displayed");
        fbmsSB.appendCRLF();
        fbmsSB.append("--").append(boundary).appendWithCRLF("--");
        return Mail.construct(fbmsSB, fromAddress, allRecipients);
    } 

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
            GeneralHelper.calendarForParsingICSDateTimeStrings.set(Calendar.MILLISECOND, 0);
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
	
	public static void handleOpenFileWithEditor( final File originalFile, final Session session )
	{
		final int answer = JOptionPane.showConfirmDialog( null, getFormatedText( getTextInLanguage(null, 592, new Object[] { originalFile.getName() }) ), getTextInLanguage(null, 593, null), JOptionPane.YES_NO_OPTION );
		if( answer == JOptionPane.NO_OPTION )
			return;
		
		try
		{
			synchronized( pathBuildingSB ) {
				pathBuildingSB.setLength( tmpDirPathWithPathSeparatorLength );
				pathBuildingSB.append( getNewGUID() );
				
				final File folder = new File( pathBuildingSB.toString() );
				folder.mkdirs();
				folder.deleteOnExit();
				
				pathBuildingSB.append( pathSeparator ).append( originalFile.getName() ).append( ".txt" );
				final File txtFile = new File( pathBuildingSB.toString() );
				txtFile.deleteOnExit();
				
				copyFile( originalFile, txtFile );
				Desktop.getDesktop().edit( txtFile );
			}
		} catch( Throwable ex ) {
			showErrorMessage( session, "handleOpenFileWithEditor", ex );
		}
	}
	
	public static void saveFileAs( final FileInfo fileToSave, final Component parent )
	{
		File outputFile;
		final int result;
		
		String suffix = getFileNameSuffixWithDot( FileInfo.getFileName( fileToSave ) ).toLowerCase();
		if( suffix.isEmpty() ) //fall back to the suffix of the locally stored file
			suffix = getFileNameSuffixWithDot( FileInfo.getLocalFile( fileToSave ).getPath() ).toLowerCase();
		final String finalSuffix = suffix;
		
		final JFileChooser fc = new JFileChooser()
		{
			@Override
			public void approveSelection()
			{
				File outputFile = getSelectedFile();
				if( ( getFileFilter() != getAcceptAllFileFilter() ) && !outputFile.getPath().toLowerCase().endsWith( finalSuffix ) )
					outputFile = new File( outputFile.getPath() + finalSuffix );
				setSelectedFile( outputFile );
				if( outputFile.exists() )
				{
					final int answer = JOptionPane.showConfirmDialog( this, getFormatedText( getTextInLanguage(null, 378, new Object[] { outputFile.getPath() }) ), getTextInLanguage(null, 379, null), JOptionPane.YES_NO_OPTION );
					if( answer == JOptionPane.NO_OPTION )
						return;
				}
				
				super.approveSelection();
			}
		};
		if( !finalSuffix.isEmpty() )
		{
			final FileFilter filter = new FileFilter()
				{
					@Override
					public boolean accept( File f )
					{
						if( f.isDirectory() )
							return true;
						if( f.getPath().endsWith( finalSuffix ) )
							return true;
						return false;
					}

					@Override
					public String getDescription()
					{
						return finalSuffix;
					}
				};

			fc.addChoosableFileFilter( filter );
			fc.setFileFilter( filter );
		}
		FBMSStringBuilder sb = FBMSStringBuilder.construct( 150 );
		sb.append( currentDirectory ).append( pathSeparator );
		appendFileNameConformString( FileInfo.getFileName( fileToSave ), sb );
		outputFile = new File( sb.toString() );
		
		fc.setSelectedFile( outputFile );
		result = fc.showSaveDialog( parent );
		if( result == JFileChooser.CANCEL_OPTION )
			return;
		
		currentDirectory = fc.getCurrentDirectory();
		outputFile = fc.getSelectedFile();
		
		copyFile( FileInfo.getLocalFile( fileToSave ), outputFile );
	}
	
	public static void saveFileAs( final File fileToSave, final Component parent )
	{
		File outputFile;
		final int result;
		
		final String suffix = getFileNameSuffixWithDot( fileToSave.getPath() ).toLowerCase();
		final String finalSuffix = suffix;
		
		final JFileChooser fc = new JFileChooser()
		{
			@Override
			public void approveSelection()
			{
				File outputFile = getSelectedFile();
				if( ( getFileFilter() != getAcceptAllFileFilter() ) && !outputFile.getPath().toLowerCase().endsWith( finalSuffix ) )
					outputFile = new File( outputFile.getPath() + finalSuffix );
				setSelectedFile( outputFile );
				if( outputFile.exists() )
				{
					final int answer = JOptionPane.showConfirmDialog( this, getFormatedText( getTextInLanguage(null, 378, new Object[] { outputFile.getPath() }) ), getTextInLanguage(null, 379, null), JOptionPane.YES_NO_OPTION );
					if( answer == JOptionPane.NO_OPTION )
						return;
				}
				
				super.approveSelection();
			}
		};
		if( !finalSuffix.isEmpty() )
		{
			final FileFilter filter = new FileFilter()
				{
					@Override
					public boolean accept( File f )
					{
						if( f.isDirectory() )
							return true;
						if( f.getPath().endsWith( finalSuffix ) )
							return true;
						return false;
					}

					@Override
					public String getDescription()
					{
						return finalSuffix;
					}
				};

			fc.addChoosableFileFilter( filter );
			fc.setFileFilter( filter );
		}
		
		FBMSStringBuilder sb = FBMSStringBuilder.construct( 150 );
		sb.append( currentDirectory ).append( pathSeparator ).append( fileToSave.getName() );
		outputFile = new File( sb.toString() );
		
		fc.setSelectedFile( outputFile );
		result = fc.showSaveDialog( parent );
		if( result == JFileChooser.CANCEL_OPTION )
			return;
		
		currentDirectory = fc.getCurrentDirectory();
		outputFile = fc.getSelectedFile();
		
		copyFile( fileToSave, outputFile );
	}
	
	public static void saveAttachment( final MailPart mailPart, final Component parent )
	{
		File outputFile = null;
		final int result;
		
		String suffix = getFileNameSuffixWithDot( MailPart.getFileName( mailPart ) ).toLowerCase();
		if( suffix.isEmpty() ) //fall back to the suffix of the locally stored file
			suffix = getFileNameSuffixWithDot( MailPart.getFile( mailPart ).getPath() ).toLowerCase();
		final String finalSuffix = suffix;
		
		final JFileChooser fc = new JFileChooser()
		{
			@Override
			public void approveSelection()
			{
				File outputFile = getSelectedFile();
				if( ( getFileFilter() != getAcceptAllFileFilter() ) && !outputFile.getPath().toLowerCase().endsWith( finalSuffix ) )
					outputFile = new File( outputFile.getPath() + finalSuffix );
				setSelectedFile( outputFile );
				if( outputFile.exists() )
				{
					final int answer = JOptionPane.showConfirmDialog( this, getFormatedText( getTextInLanguage(null, 378, new Object[] { outputFile.getPath() }) ), getTextInLanguage(null, 379, null), JOptionPane.YES_NO_OPTION );
					if( answer == JOptionPane.NO_OPTION )
						return;
				}
				
				super.approveSelection();
			}
		};
		if( !finalSuffix.isEmpty() )
		{
			final FileFilter filter = new FileFilter()
				{
					@Override
					public boolean accept( File f )
					{
						if( f.isDirectory() )
							return true;
						if( f.getPath().endsWith( finalSuffix ) )
							return true;
						return false;
					}

					@Override
					public String getDescription()
					{
						return finalSuffix;
					}
				};

			fc.addChoosableFileFilter( filter );
			fc.setFileFilter( filter );
		}
		FBMSStringBuilder sb = FBMSStringBuilder.construct( 150 );
		sb.append( currentDirectory ).append( pathSeparator );
		appendFileNameConformString( MailPart.getFileName( mailPart ), sb );
		outputFile = new File( sb.toString() );
		
		fc.setSelectedFile( outputFile );
		result = fc.showSaveDialog( parent );
		if( result == JFileChooser.CANCEL_OPTION )
			return;
		
		currentDirectory = fc.getCurrentDirectory();
		outputFile = fc.getSelectedFile();
		
		copyFile( MailPart.getFile( mailPart ), outputFile );
	}
	
	public static boolean copyFile( final File inputFile, final File outputFile )//return true if file is copied successfully
	{
		boolean successful = false;
		FileInputStream fsIn = null;
		FileOutputStream fsOut = null;
		
		try
		{
			fsIn = new FileInputStream( inputFile );
    		fsOut = new FileOutputStream( outputFile );
    		
    		copyFromFileStreamToStream( fsIn, fsOut );
			successful = true;
		}
		catch( final Throwable ex )
		{
			showErrorMessage( null, "copyFile: "+outputFile.getPath(), ex );
		}
		
		try
		{
			fsIn.close();
		}
		catch( final Throwable e )
		{
		}
		try
		{
			fsOut.close();
		}
		catch( final Throwable e )
		{
		}
		
		return successful;
	}
	
	private static File getFileToSaveTo( String fileName, final Component parent, FBMSStringBuilder sb )
	{
		final int result;
		File outputFile;
		
		final String suffixToLower = getFileNameSuffixWithDot( fileName ).toLowerCase();
		
		final JFileChooser fc = new JFileChooser()
		{
			@Override
			public void approveSelection()
			{
				File outputFile = getSelectedFile();
				if( ( getFileFilter() != getAcceptAllFileFilter() ) && !outputFile.getPath().toLowerCase().endsWith( suffixToLower ) )
					outputFile = new File( outputFile.getPath() + suffixToLower );
				setSelectedFile( outputFile );
				if( outputFile.exists() )
				{
					final int answer = JOptionPane.showConfirmDialog( this, getFormatedText( getTextInLanguage(null, 378, new Object[] { outputFile.getPath() }) ), getTextInLanguage(null, 379, null), JOptionPane.YES_NO_OPTION );
					if( answer == JOptionPane.NO_OPTION )
						return;
				}
				
				super.approveSelection();
			}
		};
		if( !suffixToLower.isEmpty() )
		{
			final FileFilter filter = new FileFilter()
				{
					@Override
					public boolean accept( File f )
					{
						if( f.isDirectory() )
							return true;
						if( f.getPath().endsWith( suffixToLower ) )
							return true;
						return false;
					}

					@Override
					public String getDescription()
					{
						return suffixToLower;
					}
				};

			fc.addChoosableFileFilter( filter );
			fc.setFileFilter( filter );
		}
		
		int index = fileName.lastIndexOf( '/' );
		++index;
		sb.setLength( 0 );
		sb.append( currentDirectory ).append( pathSeparator );
		appendFileNameConformString( fileName.substring( index ), sb );
		outputFile = new File( sb.toString() );
		
		fc.setSelectedFile( outputFile );
		result = fc.showSaveDialog( parent );
		if( result == JFileChooser.CANCEL_OPTION )
			return null;
		
		currentDirectory = fc.getCurrentDirectory();
		return fc.getSelectedFile();
	}
	
	public static void saveURL( final URL urlToSave, final Component parent )
	{
		FBMSBufferedFileOutputStream fbmsFS = null;
		URLConnection urlConnection = null;
		InputStream is = null;
		
		File fileToSave = null;
		try
		{
			urlConnection = urlToSave.openConnection();
			urlConnection.setRequestProperty( "User-Agent", "FB-MailService WebServiceClient 2020" );
			
			final String headerFieldLocation = urlConnection.getHeaderField( "Location" );
			if( headerFieldLocation != null )
			{
				saveURL( new URL( headerFieldLocation ), parent );
				return;
			}
			
			final String contentDisposition = urlConnection.getHeaderField( "Content-Disposition" );
			final FBMSStringBuilder sb = FBMSStringBuilder.construct();
			final String suffix = getSuffixByMimeType( urlConnection.getContentType() );
			String fileName;
			if( contentDisposition != null ) {
				fileName = getFileNameFromContentDispositionLine(contentDisposition, sb);
			}
			else
			{
				fileName = urlToSave.getFile();
			}
			if( !fileName.toLowerCase().endsWith( suffix.toLowerCase() ) )
			{
				sb.append( fileName ).append( '.' ).append( suffix );
				fileName = sb.toString();
			}
			
			fileToSave = getFileToSaveTo( fileName, parent, sb );
			if( fileToSave == null )
				return;
			
			final int contentLength = urlConnection.getContentLength();
			if( contentLength <= 0 ) {
				fbmsFS = FBMSBufferedFileOutputStream.construct( new FileOutputStream( fileToSave ), 8192 );
			}
			else {
				fbmsFS = FBMSBufferedFileOutputStream.construct( new FileOutputStream( fileToSave ), contentLength );
			}
    		is = urlConnection.getInputStream();
			
    		final FBMSBufferedSocketInputStreamReader fbmsBSR = FBMSBufferedSocketInputStreamReader.construct( is, 8192L );
    		
    		FBMSBufferedSocketInputStreamReader.receive( fbmsFS, contentLength, fbmsBSR );
		}
		catch( Throwable ex )
		{
			showErrorMessage( null, "saveURL: "+urlToSave.toString(), ex );
		}
		
		try
		{
			FBMSBufferedFileOutputStream.close( fbmsFS );
		}
		catch( final Throwable e )
		{
			
		}
		try
		{
			is.close();
		}
		catch( final Throwable t )
		{
			
		}
	}
	
	/*
	"Content-Disposition: attachment;filename=example.docx" -> example.docx
	*/
	public static String getFileNameFromContentDispositionLine(String line, FBMSStringBuilder sb) {
		if( line.isEmpty() ) {
			return "";
		}
			
		line = MailPart.getFileName(line);
		if( line.isEmpty() ) {
			return "";
		}
		
		String fileName = decodeString(line.replace("?= =?", "?==?"), true, false, sb);
		if( fileName.length() == line.length() ) {
			fileName = parseFileName(line, sb);
		}
		
		return fileName;
	}
	
	public static MailServiceAccount getAccount( final int viewRowIndex, final JTable table )
	{
		try
		{
			final DefaultTableModel dtm = (DefaultTableModel)table.getModel();
			if( viewRowIndex >= dtm.getRowCount() || viewRowIndex < 0 )
				return null;
			return (MailServiceAccount)dtm.getValueAt( table.convertRowIndexToModel( viewRowIndex ), 0 );
		}
		catch( final Throwable e )
		{
			return null;
		}
	}
	
	public static FileInfo getFile( final int viewRowIndex, final JTable table )
	{
		try
		{
			final DefaultTableModel dtm = (DefaultTableModel)table.getModel();
			if( viewRowIndex >= dtm.getRowCount() || viewRowIndex < 0 )
				return null;
			return (FileInfo)dtm.getValueAt( table.convertRowIndexToModel( viewRowIndex ), 3 );
		}
		catch( final Throwable e )
		{
			return null;
		}
	}
	
	public static FileSystemFile getFileSystemFile( final int viewRowIndex, final JTable table )
	{
		try
		{
			final DefaultTableModel dtm = (DefaultTableModel)table.getModel();
			if( viewRowIndex >= dtm.getRowCount() || viewRowIndex < 0 )
				return null;
			return (FileSystemFile)dtm.getValueAt( table.convertRowIndexToModel( viewRowIndex ), 3 );
		}
		catch( final Throwable e )
		{
			return null;
		}
	}
	
	public static CalendarEntry getCalendarEntry( final int viewRowIndex, final JTable table )
	{
		try
		{
			final DefaultTableModel dtm = (DefaultTableModel)table.getModel();
			if( viewRowIndex >= dtm.getRowCount() || viewRowIndex < 0 )
				return null;
			return (CalendarEntry)dtm.getValueAt( table.convertRowIndexToModel( viewRowIndex ), 10 );
		}
		catch( final Throwable e )
		{
			return null;
		}
	}
	
	public static AddressData getAddressData( final int viewRowIndex, final JTable table )
	{
		try
		{
			final DefaultTableModel dtm = (DefaultTableModel)table.getModel();
			if( viewRowIndex >= dtm.getRowCount() || viewRowIndex < 0 )
				return null;
			return (AddressData)dtm.getValueAt( table.convertRowIndexToModel( viewRowIndex ), 27 );
		}
		catch( final Throwable e )
		{
			return null;
		}
	}

	public static Object convertToModelAndGetValueAt( final int viewRowIndex, final int viewColumnIndex, final JTable table )
	{
		try
		{
			final DefaultTableModel dtm = (DefaultTableModel)table.getModel();
			if( viewRowIndex >= dtm.getRowCount() || viewRowIndex < 0 )
				return null;
			if( viewColumnIndex >= dtm.getColumnCount() || viewColumnIndex < 0 )
				return null;
			return dtm.getValueAt( table.convertRowIndexToModel( viewRowIndex ), viewColumnIndex );
		}
		catch( final Throwable e )
		{
			return null;
		}
	}
	
	public static void convertToModelAndSetValueAt( final Object valueToSet, final int viewRowIndex, final int viewColumnIndex, final JTable table )
	{
		final DefaultTableModel dtm = (DefaultTableModel)table.getModel();
		if( viewRowIndex >= dtm.getRowCount() || viewRowIndex < 0 )
			return;
		if( viewColumnIndex >= dtm.getColumnCount() || viewColumnIndex < 0 )
			return;
		dtm.setValueAt( valueToSet, table.convertRowIndexToModel( viewRowIndex ), viewColumnIndex );
	}
	
	private static void addNewAddressDataToAddressBook( final String newMailAddressToLower, final AddressBook addressBook, final Session session )
	{
		final AddressData newData = AddressData.construct( newMailAddressToLower );
		if( addAddressData( newData, session ) )
		{
			AddressBook.addAddressData( newData, addressBook );
		}
	}
	
	public static boolean addAddressesToAddressBook( String selectedText, final Session session )
	{
		selectedText = selectedText.replace( ",", " " );
		final ArrayList<String> tmp = nonRegexSplit( selectedText, " " );
		final AddressBook addressBook = Session.getAddressBook(session);
		String currentAddressStrToLower;
		boolean added = false;
		
		for( final String rawAddress : tmp )
		{
			currentAddressStrToLower = getMailAdFromLine(rawAddress).toLowerCase();
			if( currentAddressStrToLower.isEmpty() )
				continue;
			
			if( !AddressBook.contains( currentAddressStrToLower, addressBook ) )
			{
				addNewAddressDataToAddressBook( currentAddressStrToLower, addressBook, session );
				added = true;
			}
		}
		
		return added;
	}
	
	public static boolean addAddressesOfSentMailsToAddressBook( final HashSet<MailAddress> addresses, final Session session )
	{
		final AddressBook addressBook = Session.getAddressBook(session);
		String currentAddressStrToLower;
		boolean added = false;
		
		for( final MailAddress address : addresses )
		{
			currentAddressStrToLower = MailAddress.getUmlautAddress(address);
			if( !AddressBook.contains( currentAddressStrToLower, addressBook ) )
			{
				AddressBook.addAddressData( AddressData.construct( currentAddressStrToLower ), addressBook );
				added = true;
			}
		}
		
		return added;
	}
	
	public static void addAddressesToBlacklist( String selectedText, final Session session )
	{
		selectedText = selectedText.replace( ",", " " );
		final ArrayList<String> tmp = nonRegexSplit( selectedText, " " );
		final HashSet<String> blacklist = Session.getBlacklist(session);
		if( blacklist == null )
			return;
		String currentAddressStrToLower;
		
		for( final String rawAddress : tmp )
		{
			currentAddressStrToLower = getMailAdFromLine(rawAddress).toLowerCase();
			if( currentAddressStrToLower.isEmpty() )
				continue;
			
			if( !blacklist.contains( currentAddressStrToLower ) ) {
				try {
					if( addAddressToBlacklist(currentAddressStrToLower, session) ) {
						blacklist.add(currentAddressStrToLower);
					}
				} catch(Throwable ex) {
					showErrorMessage( session, "addMailAddressToBlacklist", ex );
				}
			}
		}
	}
	
	public static void addAddressesToWhitelist( String selectedText, final Session session )
	{
		selectedText = selectedText.replace( ",", " " );
		final ArrayList<String> tmp = nonRegexSplit( selectedText, " " );
		final HashSet<String> whitelist = Session.getWhitelist(session);
		if( whitelist == null )
			return;
		String currentAddressStrToLower;
		
		for( final String rawAddress : tmp )
		{
			currentAddressStrToLower = getMailAdFromLine(rawAddress).toLowerCase();
			if( currentAddressStrToLower.isEmpty() )
				continue;
			
			if( !whitelist.contains( currentAddressStrToLower ) ) {
				try {
					if( addAddressToWhitelist(currentAddressStrToLower, session) ) {
						whitelist.add(currentAddressStrToLower);
					}
				} catch(Throwable ex) {
					showErrorMessage( session, "addMailAddressToWhitelist", ex );
				}
			}
		}
	}

  public static boolean handleDeleteMail(Mail mailToDelete, Session session) {
    if (mailToDelete == null) return false;
    MailFolder parentFolder = Mail.getParentFolder(mailToDelete);
    if (!MailFolder.getIsDeletedFolder(parentFolder)) {//is not deleted folder, move to deleted folder
      return moveMail(parentFolder, Session.getDeletedFolder(session), null, mailToDelete, session);
    } else { //is deleted folder
      synchronized (parentFolder) {
        try {
          FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
          sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><ns2:deleteMailsRequestParameters xmlns:ns2=\"http://FB-MailService/deleteMails\"><sessionID>").append(Session.getSessionID(session)).append("</sessionID><folderID>").append(MailFolder.getFolderID(parentFolder)).append("</folderID><mailID>").append(Mail.getMailID(mailToDelete)).append("</mailID>");
          sb.append("</ns2:deleteMailsRequestParameters></S:Body></S:Envelope>");
          String response = GeneralHelper.conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "deleteMailsService", session, sb);
          ArrayList<String> postData = GeneralHelper.nonRegexSplit(response, "><");
          ListIterator<String> iterator = postData.listIterator();
          boolean deleted = false;
          long usedStorageInByte = 0;
          String line;
          while (iterator.hasNext()) {
            line = iterator.next();
            if (line.startsWith("deleted xmlns=\"\"")) {
              try {
                 deleted = Boolean.parseBoolean(GeneralHelper.getTagContent(line, "deleted xmlns=\"\">".length(), line.length()-"</deleted".length()));
              } catch (Throwable e1) {
              }
            } else if (line.startsWith("usedStorageInByte xmlns=\"\"")) {
              try {
                usedStorageInByte = Long.parseLong(GeneralHelper.getTagContent(line, "usedStorageInByte xmlns=\"\">".length(), line.length()-"</usedStorageInByte".length()));
              } catch (Throwable e) {
                usedStorageInByte = 0;
              }
            } else if (line.startsWith("/deleteMailsResponse")) {
              break;
            } else if (line.startsWith("faultstring>")) {
              throw GeneralHelper.getException(line, sb);
            }
          }
          if (deleted) {
            MailFolder.removeMail(mailToDelete, parentFolder);
            WebServiceClientForm.nodeChanged(parentFolder, session, WebServiceClientForm.webServiceClientForm);
            Session.setUsedStorageInByte(usedStorageInByte, session);
            WebServiceClientForm.updateStorageQuotaText(session, WebServiceClientForm.webServiceClientForm);
            WebServiceClientForm.updateNumberOfMailsAndSizeText(parentFolder, WebServiceClientForm.webServiceClientForm);
            WebServiceClientForm.handleJTableMailsChanged(WebServiceClientForm.webServiceClientForm);
          }
          return deleted;
        } catch (Throwable e) {
          GeneralHelper.showErrorMessage(session, "deleteMails", e);
          return false;
        }
      }
    }
  }
  
  ///folderToCheck is parentFolder or a sub folder of it
  public static boolean isSubFolderOf(MailFolder parentFolder, MailFolder folderToCheck) {
    for (TreeNode treeNode : folderToCheck.getPath()) {
      MailFolder folderOfPath = (MailFolder) treeNode;
      if (MailFolder.getFolderID(folderOfPath).equals(MailFolder.getFolderID(parentFolder))) return true;
    }
    return false;
  }
  
  ///is or sub folder of deleted folder
  public static boolean isDeletedFolderOrSubFolderOfDeletedFolder(MailFolder folder) {
    for (TreeNode treeNode : folder.getPath()) {
      MailFolder folderOfPath = (MailFolder) treeNode;
      if (MailFolder.getIsDeletedFolder(folderOfPath)) return true;
    }
    return false;
  }
  
  ///is or sub folder of shared folder
  public static boolean isSharedFolderOrSubFolderOfSharedFolder(MailFolder folder) {
    for (TreeNode treeNode : folder.getPath()) {
      MailFolder folderOfPath = (MailFolder) treeNode;
      if (MailFolder.getIsSharedFolder(folderOfPath)) return true;
    }
    return false;
  }

  public static boolean handleDeleteMails(int[] selectedRows, JTable jTableMails, Session session) {
    if (selectedRows.length == 0) return false;
    Mail mailToDelete = getMail(selectedRows[0],jTableMails);
    MailFolder parentFolder = Mail.getParentFolder(mailToDelete);
    if (!isDeletedFolderOrSubFolderOfDeletedFolder(parentFolder)) { //mails are moved to deleted folder
      return moveMails(parentFolder, Session.getDeletedFolder(session), null, selectedRows, jTableMails, session, session);
    } else { //mails are get deleted
      synchronized (parentFolder) {
        try {
          FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
          sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><ns2:deleteMailsRequestParameters xmlns:ns2=\"http://FB-MailService/deleteMails\"><sessionID>").append(Session.getSessionID(session)).append("</sessionID>");
          Mail mail = getMail(selectedRows[0],jTableMails);
          sb.append("<folderID>").append(MailFolder.getFolderID(Mail.getParentFolder(mail))).append("</folderID>");
          for (int rowIndex: selectedRows) {
            sb.append("<mailID>").append(Mail.getMailID(getMail(rowIndex,jTableMails))).append("</mailID>");
          }
          sb.append("</ns2:deleteMailsRequestParameters></S:Body></S:Envelope>");
          String response = GeneralHelper.conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "deleteMailsService", session, sb);
          ArrayList<String> postData = GeneralHelper.nonRegexSplit(response, "><");
          ListIterator<String> iterator = postData.listIterator();
          boolean deleted = false;
          long usedStorageInByte = 0;
          String line;
          while (iterator.hasNext()) {
            line = iterator.next();
            if (line.startsWith("deleted xmlns=\"\"")) {
              try {
                 deleted = Boolean.parseBoolean(GeneralHelper.getTagContent(line, "deleted xmlns=\"\">".length(), line.length()-"</deleted".length()));
              } catch (Throwable e1) {
              }
            } else if (line.startsWith("usedStorageInByte xmlns=\"\"")) {
              try {
                usedStorageInByte = Long.parseLong(GeneralHelper.getTagContent(line, "usedStorageInByte xmlns=\"\">".length(), line.length()-"</usedStorageInByte".length()));
              } catch (Throwable e) {
                usedStorageInByte = 0;
              }
            } else if (line.startsWith("/deleteMailsResponse")) {
              break;
            } else if (line.startsWith("faultstring>")) {
              throw GeneralHelper.getException(line, sb);
            }
          }
          if (deleted) {
            ArrayList<String> mailIds = new ArrayList<String>();
            for (int i = selectedRows.length-1; i >= 0; i--) {
              mailIds.add(Mail.getMailID(getMail(selectedRows[i],jTableMails)));
            }
            MailFolder.removeMails(mailIds, parentFolder);
            Session.setUsedStorageInByte(usedStorageInByte, session);
            WebServiceClientForm.updateStorageQuotaText(session, WebServiceClientForm.webServiceClientForm);
            WebServiceClientForm.nodeChanged(parentFolder, session, WebServiceClientForm.webServiceClientForm);
            WebServiceClientForm.updateNumberOfMailsAndSizeText(parentFolder, WebServiceClientForm.webServiceClientForm);
            WebServiceClientForm.handleJTableMailsChanged(WebServiceClientForm.webServiceClientForm);
          }
          return deleted;
        } catch (Throwable e) {
          GeneralHelper.showErrorMessage(session, "deleteMails", e);
          return false;
        }
      }
    }
  }

  public static boolean createFolder(String newFolderName, MailFolder parentFolder, Session session) {
    synchronized (session) {
      try {
        FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
        sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><ns2:createFolderRequestParameters xmlns:ns2=\"http://FB-MailService/createFolder\"><sessionID>").append(Session.getSessionID(session)).append("</sessionID>");
        if (parentFolder.isRoot()) {
          sb.append("<parentFolderID></parentFolderID>");
        } else {
          sb.append("<parentFolderID>").append(MailFolder.getFolderID(parentFolder)).append("</parentFolderID>");
        }
        //the folder name is user input, so XML markup characters are escaped
        String escapedFolderName = newFolderName == null ? null : newFolderName.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        sb.append("<newFolderName>").append(escapedFolderName).append("</newFolderName>");
        sb.append("</ns2:createFolderRequestParameters></S:Body></S:Envelope>");
        String response = GeneralHelper.conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "createFolderService", session, sb);
        ArrayList<String> postData = GeneralHelper.nonRegexSplit(response, "><");
        ListIterator<String> iterator = postData.listIterator();
        boolean created = false;
        String newFolderID = "";
        String line;
        while (iterator.hasNext()) {
          line = iterator.next();
          if (line.startsWith("created xmlns=\"\"")) {
            try {
               created = Boolean.parseBoolean(GeneralHelper.getTagContent(line, "created xmlns=\"\">".length(), line.length()-"</created".length()));
            } catch (Throwable e1) {
            }
          } else if (line.startsWith("newFolderID xmlns=\"\"")) {
            try {
              newFolderID = GeneralHelper.getTagContent(line, "newFolderID xmlns=\"\">".length(), line.length()-"</newFolderID".length());
            } catch (Throwable e) {
            }
          } else if (line.startsWith("/createFolderResponse")) {
            break;
          } else if (line.startsWith("faultstring>")) {
            throw GeneralHelper.getException(line, sb);
          }
        }
        if (created) {
          MailFolder newFolder = MailFolder.construct(newFolderID, newFolderName, 0, session);
          parentFolder.add(newFolder);
          WebServiceClientForm.nodeStructureChanged(parentFolder, session, WebServiceClientForm.webServiceClientForm);
        }
        return created;
      } catch (Throwable e) {
        GeneralHelper.showErrorMessage(session, "createFolder", e);
        return false;
      }
    }
  }

  public static void listSubFolders(MailFolder folder, Session session) {
    synchronized (session) {
      try {
        ArrayList<MailFolder> subFolders = getFolders(folder, session);
        if (folder.getChildCount() < subFolders.size()) { //otherwise it is already loaded currently
          folder.removeAllChildren();
          for (MailFolder subFolder: subFolders) {
            folder.add(subFolder);
          }
        }
      } catch (Throwable e) {
        GeneralHelper.showErrorMessage(session, "listSubFolders", e);
      }
    }
  }

  public static MailFolder loadFolders(final Session session) {
    synchronized (session) {
      try {
        MailFolder rootNode = MailFolder.construct("", Session.getAccountName(session), 0, session);
        ArrayList<MailFolder> rootFolders = GeneralHelper.getFolders(null,session);
        Session.setRootFolder(rootNode, session);
        MailFolder inboxFolder = null;
        MailFolder sentFolder = null;
        MailFolder deletedFolder = null;
        MailFolder draftsFolder = null;
        MailFolder spamFolder = null;
        MailFolder sharedFolder = null;
        boolean lastSelectedFolderFound = false;
        MailFolder lastSelectedFolder = Session.getLastSelectedFolder(session);
        String lastSelectedFolderID;
        if (lastSelectedFolder != null) {
          lastSelectedFolderID = MailFolder.getFolderID(lastSelectedFolder);
          if (lastSelectedFolderID.isEmpty()) { //root node
            Session.setLastSelectedFolder(rootNode, session);
            lastSelectedFolderFound = true;
          }
        } else {
          lastSelectedFolderID = "";
        }
        String lastSelectedFolderName = Session.getLastSelectedFolderName(session);
        if (!lastSelectedFolderFound && lastSelectedFolderName.equals(MailFolder.getFolderName(rootNode))) { //root node
          Session.setLastSelectedFolder(rootNode, session);
          lastSelectedFolderFound = true;
        }
        String currentFolderName;
        for (MailFolder folderToAdd: rootFolders) {
          currentFolderName = MailFolder.getFolderName(folderToAdd);
          if (currentFolderName.equals("Inbox")) {
            inboxFolder = folderToAdd;
            MailFolder.setIsInboxFolder(true, folderToAdd);
            MailFolder.setIsSystemFolder(true, folderToAdd);
            if (!lastSelectedFolderFound) {
              if (lastSelectedFolderID.equals(MailFolder.getFolderID(folderToAdd))) {
                Session.setLastSelectedFolder(folderToAdd, session);
                lastSelectedFolderFound = true;
              } else if (lastSelectedFolderName.equals(MailFolder.getFolderName(folderToAdd))) {
                Session.setLastSelectedFolder(folderToAdd, session);
                lastSelectedFolderFound = true;
              }
            }
          } else if (currentFolderName.equals("Sent")) {
            sentFolder = folderToAdd;
            MailFolder.setIsSentFolder(true, folderToAdd);
            MailFolder.setIsSystemFolder(true, folderToAdd);
            if (!lastSelectedFolderFound) {
              if (lastSelectedFolderID.equals(MailFolder.getFolderID(folderToAdd))) {
                Session.setLastSelectedFolder(folderToAdd, session);
                lastSelectedFolderFound = true;
              } else if (lastSelectedFolderName.equals(MailFolder.getFolderName(folderToAdd))) {
                Session.setLastSelectedFolder(folderToAdd, session);
                lastSelectedFolderFound = true;
              }
            }
          } else if (currentFolderName.equals("Deleted")) {
            deletedFolder = folderToAdd;
            MailFolder.setIsDeletedFolder(true, folderToAdd);
            MailFolder.setIsSystemFolder(true, folderToAdd);
            if (!lastSelectedFolderFound) {
              if (lastSelectedFolderID.equals(MailFolder.getFolderID(folderToAdd))) {
                Session.setLastSelectedFolder(folderToAdd, session);
                lastSelectedFolderFound = true;
              } else if (lastSelectedFolderName.equals(MailFolder.getFolderName(folderToAdd))) {
                Session.setLastSelectedFolder(folderToAdd, session);
                lastSelectedFolderFound = true;
              }
            }
          } else if (currentFolderName.equals("Drafts")) {
            draftsFolder = folderToAdd;
            MailFolder.setIsDraftsFolder(true, folderToAdd);
            MailFolder.setIsSystemFolder(true, folderToAdd);
            if (!lastSelectedFolderFound) {
              if (lastSelectedFolderID.equals(MailFolder.getFolderID(folderToAdd))) {
                Session.setLastSelectedFolder(folderToAdd, session);
                lastSelectedFolderFound = true;
              } else if (lastSelectedFolderName.equals(MailFolder.getFolderName(folderToAdd))) {
                Session.setLastSelectedFolder(folderToAdd, session);
                lastSelectedFolderFound = true;
              }
            }
          } else if (currentFolderName.equals("Spam")) {
            spamFolder = folderToAdd;
            MailFolder.setIsSpamFolder(true, folderToAdd);
            MailFolder.setIsSystemFolder(true, folderToAdd);
            if (!lastSelectedFolderFound) {
              if (lastSelectedFolderID.equals(MailFolder.getFolderID(folderToAdd))) {
                Session.setLastSelectedFolder(folderToAdd, session);
                lastSelectedFolderFound = true;
              } else if (lastSelectedFolderName.equals(MailFolder.getFolderName(folderToAdd))) {
                Session.setLastSelectedFolder(folderToAdd, session);
                lastSelectedFolderFound = true;
              }
            }
          } else if (currentFolderName.equals("Shared")) {
            sharedFolder = folderToAdd;
            MailFolder.setIsSharedFolder(true, folderToAdd);
            MailFolder.setIsSystemFolder(true, folderToAdd);
            if (!lastSelectedFolderFound) {
              if (lastSelectedFolderID.equals(MailFolder.getFolderID(folderToAdd))) {
                Session.setLastSelectedFolder(folderToAdd, session);
                lastSelectedFolderFound = true;
              } else if (lastSelectedFolderName.equals(MailFolder.getFolderName(folderToAdd))) {
                Session.setLastSelectedFolder(folderToAdd, session);
                lastSelectedFolderFound = true;
              }
            }
          } else {
              if (!lastSelectedFolderFound) {
                if (lastSelectedFolderID.equals(MailFolder.getFolderID(folderToAdd))) {
                  Session.setLastSelectedFolder(folderToAdd,session);
                  lastSelectedFolderFound = true;
                } else if (lastSelectedFolderName.equals(MailFolder.getFolderName(folderToAdd))) {
                  Session.setLastSelectedFolder(folderToAdd,session);
                  lastSelectedFolderFound = true;
                }
              }
              rootNode.add(folderToAdd);
          }
        }
        Session.setInboxFolder(inboxFolder, session);
        Session.setSentFolder(sentFolder, session);
        Session.setDeletedFolder(deletedFolder, session);
        Session.setDraftsFolder(draftsFolder, session);
        Session.setSpamFolder(spamFolder, session);
        Session.setSharedFolder(sharedFolder, session);
        if (sharedFolder != null) rootNode.insert(sharedFolder, 0);
        rootNode.insert(spamFolder, 0);
        rootNode.insert(draftsFolder, 0);
        rootNode.insert(deletedFolder, 0);
        rootNode.insert(sentFolder, 0);
        rootNode.insert(inboxFolder, 0);
        ArrayList<MailFolder> incomingMailFolders = new ArrayList<MailFolder>();
        if (MailFolder.getNumberOfUnreadMails(inboxFolder) > 0) incomingMailFolders.add(inboxFolder);
        if (MailFolder.getNumberOfUnreadMails(spamFolder) > 0) incomingMailFolders.add(spamFolder);
        if (!incomingMailFolders.isEmpty()) {
          session.removeAll();
          WebServiceClientForm.informNewMails(incomingMailFolders, session, WebServiceClientForm.webServiceClientForm);
        }
        if (!lastSelectedFolderFound) Session.setLastSelectedFolder(null, session);
        return rootNode;
      } catch (Throwable e) {
        GeneralHelper.showErrorMessage(session, "loadFolders", e);
        return null;
      }
    }
  }

  private static MailFolder getFolder(ListIterator<String> iterator, Session session, FBMSStringBuilder sb) {
    String line;
    String folderID = "";
    String folderName = "";
    int numberOfUnreadMails = 0;
    boolean hasSubFolders = false;
    while (iterator.hasNext()) {
      line = iterator.next();
      if (line.startsWith("folderID xmlns=\"\"")) {
        folderID = GeneralHelper.getTagContent(line,"folderID xmlns=\"\">".length(), line.length()-"</folderID".length());
      } else if (line.startsWith("folderName xmlns=\"\"")) {
        folderName = checkForCharacterEscaping(getTagContent(line,"folderName xmlns=\"\">".length(), line.length()-"</folderName".length()),sb);
      } else if (line.startsWith("numberOfUnreadMails xmlns=\"\"")) {
        try {
          numberOfUnreadMails = Integer.parseInt(GeneralHelper.getTagContent(line,"numberOfUnreadMails xmlns=\"\">".length(), line.length()-"</numberOfUnreadMails".length()));
        } catch (Throwable e) {
        }
      } else if (line.startsWith("hasSubFolders xmlns=\"\"")) {
        try {
          hasSubFolders = Boolean.parseBoolean(GeneralHelper.getTagContent(line,"hasSubFolders xmlns=\"\">".length(), line.length()-"</hasSubFolders".length()));
        } catch (Throwable e) {
        }
      } else if (line.startsWith("/folder")) {
        break;
      }
    }
    MailFolder folder = MailFolder.construct(folderID, folderName, numberOfUnreadMails, session);
    //placeholder child so the folder is shown as expandable before its sub folders are loaded
    if (hasSubFolders) folder.add(new DefaultMutableTreeNode());
    return folder;
  }

   public static ArrayList<MailFolder> getFolders(MailFolder parentFolder, Session session) throws Throwable
   {

      FBMSStringBuilder sb= FBMSStringBuilder.construct(300);

      sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><ns2:getFoldersRequestParameters xmlns:ns2=\"http://FB-MailService/getFolders\"><sessionID>").append(Session.getSessionID(session)).append("</sessionID>");

      if (parentFolder != null)
      {

         sb.append("<parentFolderID>").append(MailFolder.getFolderID(parentFolder)).append("</parentFolderID>");

      }

      sb.append("</ns2:getFoldersRequestParameters></S:Body></S:Envelope>");

      String response= conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "getFoldersService", session, sb);//throws Throwable

      ArrayList<String> postData= nonRegexSplit(response, "><");

      ListIterator<String> iterator= postData.listIterator();

      ArrayList<MailFolder> folders= new ArrayList<MailFolder>();

      long usedStorageInByte= 0;
      long storageQuotaInByte= 0;

      String line;

      while (iterator.hasNext())
      {

         line= iterator.next();

         //usedStorageInByte
         if (line.startsWith("usedStorageInByte xmlns=\"\""))
         {

            try
            {

               usedStorageInByte= Long.parseLong(getTagContent(line, "usedStorageInByte xmlns=\"\">".length(), line.length()-"</usedStorageInByte".length()));

            }
            catch (Throwable e)
            {

            }

         } else

         //storageQuotaInByte
         if (line.startsWith("storageQuotaInByte xmlns=\"\""))
         {

            try
            {

               storageQuotaInByte= Long.parseLong(getTagContent(line, "storageQuotaInByte xmlns=\"\">".length(), line.length()-"</storageQuotaInByte".length()));

            }
            catch (Throwable e)
            {

            }

         } else

         //folder
         if (line.startsWith("folder "))
         {

            folders.add(getFolder(iterator, session, sb));

         } else

         //end
         if (line.startsWith("/getFoldersResponse"))
         {

            break;

         } else

         //error
         if (line.startsWith("faultstring>"))
         {

            throw getException(line, sb);

         }

      }

      Session.setUsedStorageInByte(usedStorageInByte, session);
      Session.setStorageQuotaInByte(storageQuotaInByte, session);

      WebServiceClientForm.updateStorageQuotaText(session, WebServiceClientForm.webServiceClientForm);

      return folders;

   }

   //renames the folder on the server and updates the GUI, errors are shown in a dialog
   public static void renameFolder(MailFolder folderToRename, String newFolderName, Session session)
   {

      synchronized (session)
      {

         try
         {

            FBMSStringBuilder sb= FBMSStringBuilder.construct(300);
            sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><ns2:renameFolderRequestParameters xmlns:ns2=\"http://FB-MailService/renameFolder\"><sessionID>").append(Session.getSessionID(session)).append("</sessionID>")
                    .append("<folderToRenameID>").append(MailFolder.getFolderID(folderToRename)).append("</folderToRenameID>")
                    .append("<newFolderName>").escapeCharactersAndAppend(newFolderName).append("</newFolderName>");
            sb.append("</ns2:renameFolderRequestParameters></S:Body></S:Envelope>");

            String response= conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "renameFolderService", session, sb);//throws Throwable

            ArrayList<String> postData= nonRegexSplit(response, "><");

            ListIterator<String> iterator= postData.listIterator();

            boolean renamed= false;

            String line;

            while (iterator.hasNext())
            {

               line= iterator.next();

               //renamed
               if (line.startsWith("renamed xmlns=\"\""))
               {

                  try
                  {

                     renamed= Boolean.parseBoolean(getTagContent(line, "renamed xmlns=\"\">".length(), line.length()-"</renamed".length()));

                  }
                  catch (Throwable e)
                  {

                  }

               } else

               //end
               if (line.startsWith("/renameFolderResponse"))
               {

                  break;

               } else

               //error
               if (line.startsWith("faultstring>"))
               {

                  throw getException(line, sb);

               }

            }

            if (renamed)
            {

               MailFolder.setFolderName(newFolderName, folderToRename);

               //update display
               folderToRename.setUserObject(null);
               WebServiceClientForm.nodeChanged(folderToRename, session, WebServiceClientForm.webServiceClientForm);

            } else
            {

               //folder could not be renamed
               JOptionPane.showMessageDialog(null, getFormatedText(getTextInLanguage(Session.getIDTextMapping(session), 634, new Object[] { MailFolder.getFolderName(folderToRename), newFolderName })), getTextInLanguage(Session.getIDTextMapping(session), 635, null), JOptionPane.WARNING_MESSAGE);

            }

         }
         catch (Throwable ex)
         {

            showErrorMessage(session, "renameFolder", ex);

         }

      }

   }

   public static boolean moveFolder(MailFolder folderToMove, MailFolder folderToMoveTo, Session session)
   {

      synchronized (session)
      {

         try
         {

            FBMSStringBuilder sb= FBMSStringBuilder.construct(300);
            sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><ns2:moveFolderRequestParameters xmlns:ns2=\"http://FB-MailService/moveFolder\"><sessionID>").append(Session.getSessionID(session)).append("</sessionID>")
                    .append("<folderToMoveID>").append(MailFolder.getFolderID(folderToMove)).append("</folderToMoveID>");

            if (folderToMoveTo.isRoot())
            {

               sb.append("<newParentFolderID></newParentFolderID>");

            } else
            {

               sb.append("<newParentFolderID>").append(MailFolder.getFolderID(folderToMoveTo)).append("</newParentFolderID>");

            }

            sb.append("</ns2:moveFolderRequestParameters></S:Body></S:Envelope>");

            String response= conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "moveFolderService", session, sb);//throws Throwable

            ArrayList<String> postData= nonRegexSplit(response, "><");

            ListIterator<String> iterator= postData.listIterator();

            boolean moved= false;

            String line;

            while (iterator.hasNext())
            {

               line= iterator.next();

               //moved
               if (line.startsWith("moved xmlns=\"\""))
               {

                  try
                  {

                     moved= Boolean.parseBoolean(getTagContent(line, "moved xmlns=\"\">".length(), line.length()-"</moved".length()));

                  }
                  catch (Throwable e)
                  {

                  }

               } else

               //end
               if (line.startsWith("/moveFolderResponse"))
               {

                  break;

               } else

               //error
               if (line.startsWith("faultstring>"))
               {

                  throw getException(line, sb);

               }

            }

            if (moved)
            {

               //move folder
               WebServiceClientForm.removeNodeFromParent(folderToMove, session, WebServiceClientForm.webServiceClientForm);
               folderToMoveTo.add(folderToMove);

               //update folder
               WebServiceClientForm.nodeStructureChanged(folderToMoveTo, session, WebServiceClientForm.webServiceClientForm);

               return true;

            } else
            {

               //folder could not be moved
               JOptionPane.showMessageDialog(null, getFormatedText(getTextInLanguage(Session.getIDTextMapping(session), 633, new Object[] { MailFolder.getFolderName(folderToMove) })), getTextInLanguage(Session.getIDTextMapping(session), 573, null), JOptionPane.WARNING_MESSAGE);
               return false;

            }

         }
         catch (Throwable ex)
         {

            showErrorMessage(session, "moveFolder", ex);

            return false;

         }

      }

   }

   public static Vector getMailListTableHeaders(boolean recipient, Session session)
   {

      Vector mailListColumnIdentifiers= new Vector();

      mailListColumnIdentifiers.add(getTextInLanguage(Session.getIDTextMapping(session), 159, null));
      mailListColumnIdentifiers.add(getTextInLanguage(Session.getIDTextMapping(session), 160, null));
      mailListColumnIdentifiers.add(getTextInLanguage(Session.getIDTextMapping(session), 161, null));
      mailListColumnIdentifiers.add(getTextInLanguage(Session.getIDTextMapping(session), 162, null));

      //sender or recipient address
      if (recipient)
      {

         mailListColumnIdentifiers.add(getTextInLanguage(Session.getIDTextMapping(session), 167, null));

      } else
      {

         mailListColumnIdentifiers.add(getTextInLanguage(Session.getIDTextMapping(session), 163, null));

      }

      mailListColumnIdentifiers.add(getTextInLanguage(Session.getIDTextMapping(session), 164, null));
      mailListColumnIdentifiers.add(getTextInLanguage(Session.getIDTextMapping(session), 165, null));
      mailListColumnIdentifiers.add(getTextInLanguage(Session.getIDTextMapping(session), 166, null));

      return mailListColumnIdentifiers;

   }

   public static void setColumnWidthsAndSortedColumn(int[] columnWidths, boolean ascending, int sortedColumn, JTable jTable)
   {

      if (sortedColumn >= 0 && sortedColumn < jTable.getColumnCount())
      {

         List<RowSorter.SortKey> sortKeys= new ArrayList<RowSorter.SortKey>();

         SortOrder sortOrder;

         if (ascending)
         {

            sortOrder= SortOrder.ASCENDING;

         } else
         {

            sortOrder= SortOrder.DESCENDING;

         }

         sortKeys.add(new RowSorter.SortKey(sortedColumn, sortOrder));

         //use own custom row sorter
         FBMSRowSorter rowSorter= new FBMSRowSorter(jTable.getModel());
         rowSorter.setSortKeys(sortKeys);
         jTable.setRowSorter(rowSorter);

      }

      for (int columnIndex= 0; columnIndex < columnWidths.length; columnIndex++)
      {

         jTable.getColumnModel().getColumn(columnIndex).setPreferredWidth(columnWidths[columnIndex]);

      }

   }

   public static void showErrorMessage(Session session, String methodName, Throwable error)
   {

      try
      {

         final String formatedText;

         synchronized (errorMessageSB)
         {

            errorMessageSB.setLength(0);

            if (session != null)
            {

               errorMessageSB.append(session.toString()).append(": ");

            }


            errorMessageSB.append(methodName).append(":\n").append(error.toString());

            formatedText= getFormatedText(errorMessageSB.toString());

         }

         if (SwingUtilities.isEventDispatchThread())
         {

            JOptionPane.showMessageDialog(null, formatedText, getTextInLanguage(null, 406, null), JOptionPane.ERROR_MESSAGE);

         } else
         {

            SwingUtilities.invokeAndWait(new Runnable()
            {

               @Override
               public void run()
               {

                  JOptionPane.showMessageDialog(null, formatedText, getTextInLanguage(null, 406, null), JOptionPane.ERROR_MESSAGE);

               }

            });

         }

      }
      catch (Throwable e)
      {

      }

   }

   public static void listMailsOfFolderInJTableMails(MailFolder folder, JTable jTableMails, Session session)
   {

      try
      {

         //remove previous row sorter before setting the new model
         jTableMails.setRowSorter(null);
         jTableMails.setModel(MailFolder.getTableModel(folder));

         //set column width etc
         GeneralHelper.setColumnWidthsAndSortedColumn(Session.getColumnWidthsMailTable(session), Session.getAscendingOrderMailTable(session), Session.getSortedColumnMailTable(session), jTableMails);

         WebServiceClientForm.updateNumberOfMailsAndSizeTextUnsynchronized(folder, WebServiceClientForm.webServiceClientForm);

         //update selection
         Mail selectedMail= MailFolder.getSelectedMail(folder);

         //no mail selected in folder anymore
         if (selectedMail == null)
         {

            jTableMails.scrollRectToVisible(jTableMails.getCellRect(0, 0, true));
            WebServiceClientForm.handleSelectedMailChanged(WebServiceClientForm.webServiceClientForm);
            return;

         }

         //find same mail again
         int modelRowIndex= MailFolder.getTableModel(folder).getDataVector().indexOf(Mail.getAccordingRowInMailList(selectedMail));

         //selected mail is not in the table model anymore
         if (modelRowIndex == -1)
         {

            jTableMails.scrollRectToVisible(jTableMails.getCellRect(0, 0, true));
            WebServiceClientForm.handleSelectedMailChanged(WebServiceClientForm.webServiceClientForm);
            return;

         }

         int viewRowIndex= jTableMails.convertRowIndexToView(modelRowIndex);
         ListSelectionModel selectionModel= jTableMails.getSelectionModel();
         selectionModel.setSelectionInterval(viewRowIndex, viewRowIndex);
         selectionModel.setLeadSelectionIndex(viewRowIndex);
         jTableMails.scrollRectToVisible(jTableMails.getCellRect(viewRowIndex, 0, true));

         WebServiceClientForm.handleSelectedMailChanged(WebServiceClientForm.webServiceClientForm);

      }
      catch (Throwable e)
      {

      }

   }

   public static void listMailsInJTableMails(MailTableModel mailTableModel, MailFolder folder, JTable jTableMails, Session session)
   {

      try
      {

         jTableMails.setModel(mailTableModel);

         //set column width etc
         GeneralHelper.setColumnWidthsAndSortedColumn(Session.getColumnWidthsMailTable(session), Session.getAscendingOrderMailTable(session), Session.getSortedColumnMailTable(session), jTableMails);

         //update selection
         Mail selectedMail= MailFolder.getSelectedMail(folder);

         //no mail selected in folder anymore
         if (selectedMail == null)
         {

            jTableMails.scrollRectToVisible(jTableMails.getCellRect(0, 0, true));
            WebServiceClientForm.handleSelectedMailChanged(WebServiceClientForm.webServiceClientForm);
            return;

         }

         //find same mail again
         int modelRowIndex= mailTableModel.getDataVector().indexOf(Mail.getAccordingRowInMailList(selectedMail));

         //selected mail is not in the table model anymore
         if (modelRowIndex == -1)
         {

            jTableMails.scrollRectToVisible(jTableMails.getCellRect(0, 0, true));
            WebServiceClientForm.handleSelectedMailChanged(WebServiceClientForm.webServiceClientForm);
            return;

         }

         int viewRowIndex= jTableMails.convertRowIndexToView(modelRowIndex);
         ListSelectionModel selectionModel= jTableMails.getSelectionModel();
         selectionModel.setSelectionInterval(viewRowIndex, viewRowIndex);
         selectionModel.setLeadSelectionIndex(viewRowIndex);
         jTableMails.scrollRectToVisible(jTableMails.getCellRect(viewRowIndex, 0, true));

         WebServiceClientForm.handleSelectedMailChanged(WebServiceClientForm.webServiceClientForm);

      }
      catch (Throwable e)
      {

      }

   }

   //returns true if new sent mails are added to the sent folder else false
   public static boolean getSaveSentMailsInSentFolder(Session session) throws Throwable
   {

      FBMSStringBuilder sb= FBMSStringBuilder.construct(300);
      sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><ns2:getSaveSentMailsInSentFolderRequestParameters xmlns:ns2=\"http://FB-MailService/getSaveSentMailsInSentFolder\"><sessionID>").append(Session.getSessionID(session)).append("</sessionID>");
      sb.append("</ns2:getSaveSentMailsInSentFolderRequestParameters></S:Body></S:Envelope>");

      String response= conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "getSaveSentMailsInSentFolderService", session, sb);

      ArrayList<String> postData= nonRegexSplit(response, "><");

      ListIterator<String> iterator= postData.listIterator();

      String line;

      while (iterator.hasNext())
      {

         line= iterator.next();

         //save
         if (line.startsWith("save xmlns=\"\""))
         {

            try
            {

               return Boolean.parseBoolean(getTagContent(line, "save xmlns=\"\">".length(), line.length()-"</save".length()));

            }
            catch (Throwable e)
            {

            }

         } else

         //end
         if (line.startsWith("/getSaveSentMailsInSentFolderResponse"))
         {

            break;

         } else

         //error
         if (line.startsWith("faultstring>"))
         {

            throw getException(line, sb);

         }

      }

      return false;

   }

   //returns true if recipients of sent mails are added to the address book else false
   public static boolean getAddRecipientsOfSentMailsToAddressBook(Session session) throws Throwable
   {

      FBMSStringBuilder sb= FBMSStringBuilder.construct(300);
      sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><ns2:getAddRecipientsOfSentMailsToAddressBookRequestParameters xmlns:ns2=\"http://FB-MailService/getAddRecipientsOfSentMailsToAddressBook\"><sessionID>").append(Session.getSessionID(session)).append("</sessionID>");
      sb.append("</ns2:getAddRecipientsOfSentMailsToAddressBookRequestParameters></S:Body></S:Envelope>");

      String response= conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "getAddRecipientsOfSentMailsToAddressBookService", session, sb);

      ArrayList<String> postData= nonRegexSplit(response, "><");

      ListIterator<String> iterator= postData.listIterator();

      String line;

      while (iterator.hasNext())
      {

         line= iterator.next();

         //add
         if (line.startsWith("add xmlns=\"\""))
         {

            try
            {

               return Boolean.parseBoolean(getTagContent(line, "add xmlns=\"\">".length(), line.length()-"</add".length()));

            }
            catch (Throwable e)
            {

            }

         } else

         //end
         if (line.startsWith("/getAddRecipientsOfSentMailsToAddressBookResponse"))
         {

            break;

         } else

         //error
         if (line.startsWith("faultstring>"))
         {

            throw getException(line, sb);

         }

      }

      return false;

   }

   public static boolean addAlias(String aliasToAdd, Session session) throws Throwable
   {

      FBMSStringBuilder sb= FBMSStringBuilder.construct(300);
      sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><ns2:addAliasRequestParameters xmlns:ns2=\"http://FB-MailService/addAlias\"><sessionID>").append(Session.getSessionID(session)).append("</sessionID><aliasToAdd>").escapeCharactersAndAppend(aliasToAdd).append("</aliasToAdd>");
      sb.append("</ns2:addAliasRequestParameters></S:Body></S:Envelope>");

      String response= conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "addAliasService", session, sb);

      ArrayList<String> postData= nonRegexSplit(response, "><");

      ListIterator<String> iterator= postData.listIterator();

      String line;

      while (iterator.hasNext())
      {

         line= iterator.next();

         //added
         if (line.startsWith("added xmlns=\"\""))
         {

            try
            {

               return Boolean.parseBoolean(getTagContent(line, "added xmlns=\"\">".length(), line.length()-"</added".length()));

            }
            catch (Throwable e)
            {

            }

         } else

         //end
         if (line.startsWith("/addAliasResponse"))
         {

            break;

         } else

         //error
         if (line.startsWith("faultstring>"))
         {

            throw getException(line, sb);

         }

      }

      return false;

   }

   public static boolean changePassword(String oldPW, String newPW, String newPWConfirm, Session session) throws Throwable
   {

      FBMSStringBuilder sb= FBMSStringBuilder.construct(300);
      sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><ns2:changePasswordRequestParameters xmlns:ns2=\"http://FB-MailService/changePassword\"><sessionID>").append(Session.getSessionID(session)).append("</sessionID><oldAccountPassword>").escapeCharactersAndAppend(oldPW).append("</oldAccountPassword><newAccountPassword>").escapeCharactersAndAppend(newPW).append("</newAccountPassword><newAccountPasswordConfirmation>").escapeCharactersAndAppend(newPWConfirm).append("</newAccountPasswordConfirmation>");
      sb.append("</ns2:changePasswordRequestParameters></S:Body></S:Envelope>");

      String response= conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "changePasswordService", session, sb);

      ArrayList<String> postData= nonRegexSplit(response, "><");

      ListIterator<String> iterator= postData.listIterator();

      String line;

      while (iterator.hasNext())
      {

         line= iterator.next();

         //changed
         if (line.startsWith("changed xmlns=\"\""))
         {

            try
            {

               return Boolean.parseBoolean(getTagContent(line, "changed xmlns=\"\">".length(), line.length()-"</changed".length()));

            }
            catch (Throwable e)
            {

            }

         } else

         //end
         if (line.startsWith("/changePasswordResponse"))
         {

            break;

         } else

         //error
         if (line.startsWith("faultstring>"))
         {

            throw getException(line, sb);

         }

      }

      return false;

   }

    /**
     * Deletes the POP3 account with the given ID from the mail service account tied to the given session.
     * Faults reported by the service are thrown.
     * @param pop3AccountToDeleteID ID of the POP3 account to delete
     * @param session the session used for the request
     * @return true if the POP3 Account was deleted, false otherwise
     */
    public static boolean deletePOP3Account(int pop3AccountToDeleteID, Session session) throws Throwable {
        FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
        final String call = "deletePOP3AccountsService";
        sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"")
          .append("http://schemas.xmlsoap.org/soap/envelope/").append("\"><S:Body><ns2:deletePOP3AccountsRequestParameters xmlns:ns2=\""
                  + "http://FB-MailService/deletePOP3Accounts\"><sessionID>").append(Session.getSessionID(session))
          .append("</sessionID>")
          .append("<pop3AccountToDeleteID>").append(pop3AccountToDeleteID).append("</pop3AccountToDeleteID>");
        
        sb.append("</ns2:deletePOP3AccountsRequestParameters></S:Body></S:Envelope>");
        
        String response = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), call, session, sb);
        
        ArrayList<String> postData = nonRegexSplit(response, "><");
        ListIterator<String> iterator = postData.listIterator();
        while (iterator.hasNext()) {
            String line = iterator.next();
            if (line.startsWith("deleted xmlns=\"\"")) {
                try {
                    return Boolean.parseBoolean(getTagContent(line, "deleted xmlns=\"\">".length(), line.length() - "</deleted".length()));
                } catch (Throwable e){}
            }
            else if (line.startsWith("/deletePOP3AccountsResponse"))
                return false;
            else if (line.startsWith("faultstring>"))
                throw getException(line, sb);
        }
        return false;
    }
    
    public static boolean addAddressToBlacklist(String addressToAdd, Session session) throws Throwable{
        FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
        final String call = "addMailAddressToBlacklistService";
        sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"")
          .append("http://schemas.xmlsoap.org/soap/envelope/").append("\"><S:Body><ns2:addMailAddressToBlacklistRequestParameters xmlns:ns2=\""
                  + "http://FB-MailService/addMailAddressToBlacklist\"><sessionID>").append(Session.getSessionID(session))
          .append("</sessionID>")
          .append("<mailAddressToAdd>").escapeCharactersAndAppend(addressToAdd).append("</mailAddressToAdd>");
        
        sb.append("</ns2:addMailAddressToBlacklistRequestParameters></S:Body></S:Envelope>");
        
        String response = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), call, session, sb);
        
        ArrayList<String> postData = nonRegexSplit(response, "><");
        ListIterator<String> iterator = postData.listIterator();
        while (iterator.hasNext()) {
            String line = iterator.next();
            if (line.startsWith("added xmlns=\"\"")) {
                try {
                    return Boolean.parseBoolean(getTagContent(line, "added xmlns=\"\">".length(), line.length() - "</added".length()));
                } catch (Throwable e){}
            }
            else if (line.startsWith("/addMailAddressToBlacklistResponse"))
                return false;
            else if (line.startsWith("faultstring>"))
                throw getException(line, sb);
        }
        return false;
    }

    public static boolean addAddressToWhitelist(String addressToAdd, Session session) throws Throwable{
        FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
        final String call = "addMailAddressToWhitelistService";
        sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"")
          .append("http://schemas.xmlsoap.org/soap/envelope/").append("\"><S:Body><ns2:addMailAddressToWhitelistRequestParameters xmlns:ns2=\""
                  + "http://FB-MailService/addMailAddressToWhitelist\"><sessionID>").append(Session.getSessionID(session))
          .append("</sessionID>")
          .append("<mailAddressToAdd>").escapeCharactersAndAppend(addressToAdd).append("</mailAddressToAdd>");
        
        sb.append("</ns2:addMailAddressToWhitelistRequestParameters></S:Body></S:Envelope>");
        
        String response = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), call, session, sb);
        
        ArrayList<String> postData = nonRegexSplit(response, "><");
        ListIterator<String> iterator = postData.listIterator();
        while (iterator.hasNext()) {
            String line = iterator.next();
            if (line.startsWith("added xmlns=\"\"")) {
                try {
                    return Boolean.parseBoolean(getTagContent(line, "added xmlns=\"\">".length(), line.length() - "</added".length()));
                } catch (Throwable e){}
            }
            else if (line.startsWith("/addMailAddressToWhitelistResponse"))
                return false;
            else if (line.startsWith("faultstring>"))
                throw getException(line, sb);
        }
        return false;
    }
    
    public static boolean renameDomain(String domainToRename, String newDomainName, Session session) {
        try {
            FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
            final String call = "renameDomainService";
            sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"")
              .append("http://schemas.xmlsoap.org/soap/envelope/").append("\"><S:Body><ns2:renameDomainRequestParameters xmlns:ns2=\""
                      + "http://FB-MailService/renameDomain\"><sessionIDAdminAccount>").append(Session.getSessionID(session))
              .append("</sessionIDAdminAccount>").append("<domainToRename>").escapeCharactersAndAppend(domainToRename).append("</domainToRename>")
              .append("<newDomainName>").escapeCharactersAndAppend(newDomainName).append("</newDomainName>");
            
            sb.append("</ns2:renameDomainRequestParameters></S:Body></S:Envelope>");

            String response = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), call, session, sb);
            
            ArrayList<String> postData = nonRegexSplit(response, "><");
            ListIterator<String> iterator = postData.listIterator();
            while (iterator.hasNext()) {
                String line = iterator.next();
                if (line.startsWith("renamed xmlns=\"\"")) {
                    try {
                        return Boolean.parseBoolean(getTagContent(line, "renamed xmlns=\"\">".length(), line.length() - "</renamed".length()));
                    } catch (Throwable e){}
                }
                else if (line.startsWith("/renameDomainResponse"))
                    return false;
                else if (line.startsWith("faultstring>"))
                    throw getException(line, sb);
            }
            return false;
        } catch (Throwable ex) {
            showErrorMessage(session, "renameDomain", ex);
        }
        return false;
    }
    
    public static boolean renameAccount(String oldAccountName, String newAccountName, Session session) {
        try {
            FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
            final String call = "renameAccountService";
            sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"")
              .append("http://schemas.xmlsoap.org/soap/envelope/").append("\"><S:Body><ns2:renameAccountRequestParameters xmlns:ns2=\""
                      + "http://FB-MailService/renameAccount\"><sessionIDAdminAccount>").append(Session.getSessionID(session))
              .append("</sessionIDAdminAccount>").append("<accountToRename>").escapeCharactersAndAppend(oldAccountName).append("</accountToRename>")
              .append("<newAccountName>").escapeCharactersAndAppend(newAccountName).append("</newAccountName>");
            
            sb.append("</ns2:renameAccountRequestParameters></S:Body></S:Envelope>");

            String response = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), call, session, sb);
            
            ArrayList<String> postData = nonRegexSplit(response, "><");
            ListIterator<String> iterator = postData.listIterator();
            while (iterator.hasNext()) {
                String line = iterator.next();
                if (line.startsWith("renamed xmlns=\"\"")) {
                    try {
                        return Boolean.parseBoolean(getTagContent(line, "renamed xmlns=\"\">".length(), line.length() - "</renamed".length()));
                    } catch (Throwable e){}
                }
                else if (line.startsWith("/renameAccountResponse"))
                    return false;
                else if (line.startsWith("faultstring>"))
                    throw getException(line, sb);
            }
            return false;
        } catch (Throwable ex) {
            showErrorMessage(session, "renameAccount", ex);
        }
        return false;
    }
    
    private static MailServiceAccount getMailServiceAccount(ListIterator<String> iterator, FBMSStringBuilder sb) {
        String accountID = "";
        String accountName = "";
        String mailStorePath = "";
        int numberOfSessions = 0;
        long usedStorageInByte = 0, storageQuotaInByte = 0;
        int numberOfRecipientsAllowedToAddressPerDay = 0;
        boolean userMustChangePassword = false;
        boolean isAdminAccount = false;
        FBMSStringBuilder aliases = null;
        while (iterator.hasNext()) {
            String line = iterator.next();
            if (line.startsWith("accountID xmlns=\"\""))
                accountID = getTagContent(line, "accountID xmlns=\"\">".length(), line.length() - "</accountID".length());
            else if (line.startsWith("accountName xmlns=\"\""))
                accountName = checkForCharacterEscaping(getTagContent(line, "accountName xmlns=\"\">".length(), line.length() - "</accountName".length()), sb);
            else if (line.startsWith("mailStorePath xmlns=\"\""))
                mailStorePath = checkForCharacterEscaping(getTagContent(line, "mailStorePath xmlns=\"\">".length(), line.length() - "</mailStorePath".length()), sb);
            else if (line.startsWith("numberOfSessions xmlns=\"\""))
                numberOfSessions = Integer.parseInt(getTagContent(line, "numberOfSessions xmlns=\"\">".length(), line.length() - "</numberOfSessions".length()));
            else if (line.startsWith("usedStorageInByte xmlns=\"\""))
                usedStorageInByte = Long.parseLong(getTagContent(line, "usedStorageInByte xmlns=\"\">".length(), line.length() - "</usedStorageInByte".length()));
            else if (line.startsWith("storageQuotaInByte xmlns=\"\""))
                storageQuotaInByte = Long.parseLong(getTagContent(line, "storageQuotaInByte xmlns=\"\">".length(), line.length() - "</storageQuotaInByte".length()));
            else if (line.startsWith("numberOfRecipientsAllowedToAddressPerDay xmlns=\"\""))
                numberOfRecipientsAllowedToAddressPerDay = Integer.parseInt(getTagContent(line, "numberOfRecipientsAllowedToAddressPerDay xmlns=\"\">".length(), line.length() - "</numberOfRecipientsAllowedToAddressPerDay".length()));
            else if (line.startsWith("userMustChangePassword xmlns=\"\""))
                userMustChangePassword = Boolean.parseBoolean(getTagContent(line, "userMustChangePassword xmlns=\"\">".length(), line.length() - "</userMustChangePassword".length()));
            else if (line.startsWith("alias xmlns=\"\"")) {
                if (aliases == null)
                    aliases = FBMSStringBuilder.construct();
                aliases.append(checkForCharacterEscaping(getTagContent(line, "alias xmlns=\"\">".length(), line.length() - "</alias".length()), sb)).append("\n");
            }
            else if (line.startsWith("isAdminAccount xmlns=\"\""))
                isAdminAccount = Boolean.parseBoolean(getTagContent(line, "isAdminAccount xmlns=\"\">".length(), line.length() - "</isAdminAccount".length()));
            else if (line.startsWith("/mailServiceAccount"))
                break;
        }
        return MailServiceAccount.construct(accountID, accountName, isAdminAccount, numberOfSessions, storageQuotaInByte, usedStorageInByte, numberOfRecipientsAllowedToAddressPerDay, userMustChangePassword, mailStorePath, aliases == null ? "" : aliases.toString(), sb);
    }
    
    public static void getAccounts(Domain domain, Session session) {
        try {
            FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
            final String call = "getAccountsService";
            sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"")
              .append("http://schemas.xmlsoap.org/soap/envelope/").append("\"><S:Body><ns2:getAccountsRequestParameters xmlns:ns2=\""
                      + "http://FB-MailService/getAccounts\"><sessionIDAdminAccount>").append(Session.getSessionID(session))
              .append("</sessionIDAdminAccount>").append("<domainName>").escapeCharactersAndAppend(Domain.getDomainName(domain))
              .append("</domainName>");
            sb.append("</ns2:getAccountsRequestParameters></S:Body></S:Envelope>");

            String response = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), call, session, sb);
            
            ArrayList<String> postData = nonRegexSplit(response, "><");
            ListIterator<String> iterator = postData.listIterator();
            ArrayList<MailServiceAccount> accounts = new ArrayList<>();
            while (iterator.hasNext()) {
                String line = iterator.next();
                if (line.startsWith("mailServiceAccount "))
                    accounts.add(getMailServiceAccount(iterator, sb));
                else if (line.startsWith("/getAccountsResponse"))
                    break;
                else if (line.startsWith("faultstring>"))
                    throw getException(line, sb);
            }
            Domain.setAccounts(accounts, session, domain);
        } catch (Throwable ex) {
            showErrorMessage(session, "getAccounts", ex);
        }
    }
    
    public static boolean deleteAccounts(ArrayList<MailServiceAccount> selectedAccounts, Session session) {
        try {
            FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
            final String call = "deleteAccountsService";
            sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"")
              .append("http://schemas.xmlsoap.org/soap/envelope/").append("\"><S:Body><ns2:deleteAccountsRequestParameters xmlns:ns2=\""
                      + "http://FB-MailService/deleteAccounts\"><sessionIDAdminAccount>").append(Session.getSessionID(session))
              .append("</sessionIDAdminAccount>");
            for (MailServiceAccount account : selectedAccounts)
                sb.append("<accountName>").escapeCharactersAndAppend(MailServiceAccount.getAccountName(account)).append("</accountName>");
            sb.append("</ns2:deleteAccountsRequestParameters></S:Body></S:Envelope>");

            String response = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), call, session, sb);
            
            ArrayList<String> postData = nonRegexSplit(response, "><");
            ListIterator<String> iterator = postData.listIterator();
            while (iterator.hasNext()) {
                String line = iterator.next();
                if (line.startsWith("deleted xmlns=\"\"")) {
                    try {
                        return Boolean.parseBoolean(getTagContent(line, "deleted xmlns=\"\">".length(), line.length() - "</deleted".length()));
                    } catch (Throwable e){}
                }
                else if (line.startsWith("/deleteAccountsResponse"))
                    return false;
                else if (line.startsWith("faultstring>"))
                    throw getException(line, sb);
            }
            return false;
        } catch (Throwable ex) {
            showErrorMessage(session, "deleteAccounts", ex);
        }
        return false;
    }
    
    public static boolean cancelSessions(ArrayList<MailServiceAccount> accounts, Session session) {
        try {
            FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
            final String call = "cancelSessionsService";
            sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"")
              .append("http://schemas.xmlsoap.org/soap/envelope/").append("\"><S:Body><ns2:cancelSessionsRequestParameters xmlns:ns2=\""
                      + "http://FB-MailService/cancelSessions\"><sessionIDAdminAccount>").append(Session.getSessionID(session))
              .append("</sessionIDAdminAccount>");
            for (MailServiceAccount account : accounts)
                sb.append("<accountName>").escapeCharactersAndAppend(MailServiceAccount.getAccountName(account)).append("</accountName>");
            sb.append("</ns2:cancelSessionsRequestParameters></S:Body></S:Envelope>");

            String response = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), call, session, sb);
            
            ArrayList<String> postData = nonRegexSplit(response, "><");
            ListIterator<String> iterator = postData.listIterator();
            while (iterator.hasNext()) {
                String line = iterator.next();
                if (line.startsWith("canceled xmlns=\"\"")) {
                    try {
                        return Boolean.parseBoolean(getTagContent(line, "canceled xmlns=\"\">".length(), line.length() - "</canceled".length()));
                    } catch (Throwable e){}
                }
                else if (line.startsWith("/cancelSessionsResponse"))
                    return false;
                else if (line.startsWith("faultstring>"))
                    throw getException(line, sb);
            }
            return false;
        } catch (Throwable ex) {
            showErrorMessage(session, "cancelSessions", ex);
        }
        return false;
    }
    
    public static String resetPassword(MailServiceAccount account, Session session) {
        try {
            FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
            final String call = "resetPasswordService";
            sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"")
              .append("http://schemas.xmlsoap.org/soap/envelope/").append("\"><S:Body><ns2:resetPasswordRequestParameters xmlns:ns2=\""
                      + "http://FB-MailService/resetPassword\"><sessionIDAdminAccount>").append(Session.getSessionID(session))
              .append("</sessionIDAdminAccount>").append("<accountName>").escapeCharactersAndAppend(MailServiceAccount.getAccountName(account))
              .append("</accountName>");
            sb.append("</ns2:resetPasswordRequestParameters></S:Body></S:Envelope>");

            String response = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), call, session, sb);
            
            ArrayList<String> postData = nonRegexSplit(response, "><");
            ListIterator<String> iterator = postData.listIterator();
            while (iterator.hasNext()) {
                String line = iterator.next();
                if (line.startsWith("newPassword xmlns=\"\"")) {
                    try {
                        return checkForCharacterEscaping(getTagContent(line, "newPassword xmlns=\"\">".length(), line.length() - "</newPassword".length()), sb);
                    } catch (Throwable e){}
                }
                else if (line.startsWith("/resetPasswordResponse"))
                    return null;
                else if (line.startsWith("faultstring>"))
                    throw getException(line, sb);
            }
            return null;
        } catch (Throwable ex) {
            showErrorMessage(session, "resetPassword", ex);
        }
        return null;
    }
    
    public static boolean setUserMustChangePassword(ArrayList<MailServiceAccount> accounts, boolean mustChange, Session session) {
        try {
            FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
            final String call = "setUserMustChangePasswordService";
            sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"")
              .append("http://schemas.xmlsoap.org/soap/envelope/").append("\"><S:Body><ns2:setUserMustChangePasswordRequestParameters xmlns:ns2=\""
                      + "http://FB-MailService/setUserMustChangePassword\"><sessionIDAdminAccount>").append(Session.getSessionID(session))
              .append("</sessionIDAdminAccount>");
            for (MailServiceAccount account : accounts)
                sb.append("<accountName>").escapeCharactersAndAppend(MailServiceAccount.getAccountName(account)).append("</accountName>");
            sb.append("<mustChange>").append(mustChange).append("</mustChange>");
            sb.append("</ns2:setUserMustChangePasswordRequestParameters></S:Body></S:Envelope>");

            String response = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), call, session, sb);
            
            ArrayList<String> postData = nonRegexSplit(response, "><");
            ListIterator<String> iterator = postData.listIterator();
            while (iterator.hasNext()) {
                String line = iterator.next();
                if (line.startsWith("set xmlns=\"\"")) {
                    try {
                        return Boolean.parseBoolean(getTagContent(line, "set xmlns=\"\">".length(), line.length() - "</set".length()));
                    } catch (Throwable e){}
                }
                else if (line.startsWith("/setUserMustChangePasswordResponse"))
                    return false;
                else if (line.startsWith("faultstring>"))
                    throw getException(line, sb);
            }
            return false;
        } catch (Throwable ex) {
            showErrorMessage(session, "setUserMustChangePassword", ex);
        }
        return false;
    }

    public static boolean setUserMustChangePassword(String accountName, boolean mustChange, Session session) {
        try {
            FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
            sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><ns2:setUserMustChangePasswordRequestParameters xmlns:ns2=\"http://FB-MailService/setUserMustChangePassword\"><sessionIDAdminAccount>").append(Session.getSessionID(session)).append("</sessionIDAdminAccount><accountName>").escapeCharactersAndAppend(accountName).append("</accountName><mustChange>").append(mustChange).append("</mustChange>");
            sb.append("</ns2:setUserMustChangePasswordRequestParameters></S:Body></S:Envelope>");
            String response = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "setUserMustChangePasswordService", session, sb);
            ArrayList<String> postData = nonRegexSplit(response, "><");
            ListIterator<String> iterator = postData.listIterator();
            while (iterator.hasNext()) {
                String line = iterator.next();
                if (line.startsWith("set xmlns=\"\"")) {
                    try {
                        return Boolean.parseBoolean(getTagContent(line, "set xmlns=\"\">".length(), line.length() - "</set".length()));
                    } catch (Throwable t) {
                    }
                } else if (line.startsWith("/setUserMustChangePasswordResponse")) {//end of the response without a result
                    break;
                } else if (line.startsWith("faultstring>")) {//Exception occurred
                    throw getException(line, sb);//force depending error message to be thrown
                }
            }
        } catch (Throwable t) {
            showErrorMessage(session, "setUserMustChangePassword", t);
        }
        return false;
    }

    public static boolean setStorageQuota(ArrayList<MailServiceAccount> accounts, long storageQuotaInByte, Session session) {
        try {
            FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
            sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><ns2:setStorageQuotaRequestParameters xmlns:ns2=\"http://FB-MailService/setStorageQuota\"><sessionIDAdminAccount>").append(Session.getSessionID(session)).append("</sessionIDAdminAccount>");
            for (MailServiceAccount account : accounts) {
                sb.append("<accountName>").escapeCharactersAndAppend(MailServiceAccount.getAccountName(account)).append("</accountName>");
            }
            sb.append("<storageQuotaInByte>").append(storageQuotaInByte).append("</storageQuotaInByte>");
            sb.append("</ns2:setStorageQuotaRequestParameters></S:Body></S:Envelope>");
            String response = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "setStorageQuotaService", session, sb);
            ArrayList<String> postData = nonRegexSplit(response, "><");
            ListIterator<String> iterator = postData.listIterator();
            while (iterator.hasNext()) {
                String line = iterator.next();
                if (line.startsWith("set xmlns=\"\"")) {
                    try {
                        return Boolean.parseBoolean(getTagContent(line, "set xmlns=\"\">".length(), line.length() - "</set".length()));
                    } catch (Throwable t) {
                    }
                } else if (line.startsWith("/setStorageQuotaResponse")) {//end of the response without a result
                    break;
                } else if (line.startsWith("faultstring>")) {//Exception occurred
                    throw getException(line, sb);//force depending error message to be thrown
                }
            }
        } catch (Throwable t) {
            showErrorMessage(session, "setStorageQuota", t);
        }
        return false;
    }

    public static boolean setStorageQuota(String accountNameToSetStorageQuotaOf, long storageQuotaInByte, Session session) {
        try {
            FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
            sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><ns2:setStorageQuotaRequestParameters xmlns:ns2=\"http://FB-MailService/setStorageQuota\"><sessionIDAdminAccount>").append(Session.getSessionID(session)).append("</sessionIDAdminAccount><accountName>").escapeCharactersAndAppend(accountNameToSetStorageQuotaOf).append("</accountName><storageQuotaInByte>").append(storageQuotaInByte).append("</storageQuotaInByte>");
            sb.append("</ns2:setStorageQuotaRequestParameters></S:Body></S:Envelope>");
            String response = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "setStorageQuotaService", session, sb);
            ArrayList<String> postData = nonRegexSplit(response, "><");
            ListIterator<String> iterator = postData.listIterator();
            while (iterator.hasNext()) {
                String line = iterator.next();
                if (line.startsWith("set xmlns=\"\"")) {
                    try {
                        return Boolean.parseBoolean(getTagContent(line, "set xmlns=\"\">".length(), line.length() - "</set".length()));
                    } catch (Throwable t) {
                    }
                } else if (line.startsWith("/setStorageQuotaResponse")) {//end of the response without a result
                    break;
                } else if (line.startsWith("faultstring>")) {//Exception occurred
                    throw getException(line, sb);//force depending error message to be thrown
                }
            }
        } catch (Throwable t) {
            showErrorMessage(session, "setStorageQuota", t);
        }
        return false;
    }

    public static boolean setNumberOfRecipientsAllowedToAddress(ArrayList<MailServiceAccount> accounts, int numberOfRecipientsAllowedToAddress, Session session) {
        try {
            FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
            sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><ns2:setNumberOfRecipientsAllowedToAddressRequestParameters xmlns:ns2=\"http://FB-MailService/setNumberOfRecipientsAllowedToAddress\"><sessionIDAdminAccount>").append(Session.getSessionID(session)).append("</sessionIDAdminAccount>");
            for (MailServiceAccount account : accounts) {
                sb.append("<accountName>").escapeCharactersAndAppend(MailServiceAccount.getAccountName(account)).append("</accountName>");
            }
            sb.append("<numberOfRecipientsAllowedToAddressPerDay>").append(numberOfRecipientsAllowedToAddress).append("</numberOfRecipientsAllowedToAddressPerDay>");
            sb.append("</ns2:setNumberOfRecipientsAllowedToAddressRequestParameters></S:Body></S:Envelope>");
            String response = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "setNumberOfRecipientsAllowedToAddressService", session, sb);
            ArrayList<String> postData = nonRegexSplit(response, "><");
            ListIterator<String> iterator = postData.listIterator();
            while (iterator.hasNext()) {
                String line = iterator.next();
                if (line.startsWith("set xmlns=\"\"")) {
                    try {
                        return Boolean.parseBoolean(getTagContent(line, "set xmlns=\"\">".length(), line.length() - "</set".length()));
                    } catch (Throwable t) {
                    }
                } else if (line.startsWith("/setNumberOfRecipientsAllowedToAddressResponse")) {//end of the response without a result
                    break;
                } else if (line.startsWith("faultstring>")) {//Exception occurred
                    throw getException(line, sb);//force depending error message to be thrown
                }
            }
        } catch (Throwable t) {
            showErrorMessage(session, "setNumberOfRecipientsAllowedToAddress", t);
        }
        return false;
    }

    public static boolean setNumberOfRecipientsAllowedToAddress(String accountNameToSetNumberOfRecipientsAllowedToAddressOf, int numberOfRecipientsAllowedToAddress, Session session) {
        try {
            FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
            sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><ns2:setNumberOfRecipientsAllowedToAddressRequestParameters xmlns:ns2=\"http://FB-MailService/setNumberOfRecipientsAllowedToAddress\"><sessionIDAdminAccount>").append(Session.getSessionID(session)).append("</sessionIDAdminAccount><accountName>").escapeCharactersAndAppend(accountNameToSetNumberOfRecipientsAllowedToAddressOf).append("</accountName><numberOfRecipientsAllowedToAddressPerDay>").append(numberOfRecipientsAllowedToAddress).append("</numberOfRecipientsAllowedToAddressPerDay>");
            sb.append("</ns2:setNumberOfRecipientsAllowedToAddressRequestParameters></S:Body></S:Envelope>");
            String response = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "setNumberOfRecipientsAllowedToAddressService", session, sb);
            ArrayList<String> postData = nonRegexSplit(response, "><");
            ListIterator<String> iterator = postData.listIterator();
            while (iterator.hasNext()) {
                String line = iterator.next();
                if (line.startsWith("set xmlns=\"\"")) {
                    try {
                        return Boolean.parseBoolean(getTagContent(line, "set xmlns=\"\">".length(), line.length() - "</set".length()));
                    } catch (Throwable t) {
                    }
                } else if (line.startsWith("/setNumberOfRecipientsAllowedToAddressResponse")) {//end of the response without a result
                    break;
                } else if (line.startsWith("faultstring>")) {//Exception occurred
                    throw getException(line, sb);//force depending error message to be thrown
                }
            }
        } catch (Throwable t) {
            showErrorMessage(session, "setNumberOfRecipientsAllowedToAddress", t);
        }
        return false;
    }

    public static boolean logout(Session session) throws Throwable {
        Session.setLastSelectedFolderNull(session);
        Session.stopNotify(session);
        FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
        sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><ns2:logoutRequestParameters xmlns:ns2=\"http://FB-MailService/logout\"><sessionID>").append(Session.getSessionID(session)).append("</sessionID>");
        sb.append("</ns2:logoutRequestParameters></S:Body></S:Envelope>");
        String response = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "logoutService", session, sb);
        ArrayList<String> postData = nonRegexSplit(response, "><");
        ListIterator<String> iterator = postData.listIterator();
        while (iterator.hasNext()) {
            String line = iterator.next();
            if (line.startsWith("loggedOut xmlns=\"\"")) {
                try {
                    return Boolean.parseBoolean(getTagContent(line, "loggedOut xmlns=\"\">".length(), line.length() - "</loggedOut".length()));
                } catch (Throwable t) {
                }
            } else if (line.startsWith("/logoutResponse")) {//end of the response without a result
                break;
            } else if (line.startsWith("faultstring>")) {//Exception occurred
                throw getException(line, sb);//force depending error message to be thrown
            }
        }
        return false;
    }

    public static void saveFormerSessions() {
        synchronized (formerSessions) {
            FBMSStringBuilder fbmsSB = FBMSStringBuilder.construct(500 * formerSessions.size());
            FBMSStringBuilder sb = FBMSStringBuilder.construct();
            FileOutputStream fs = null;
            try {
                for (Session formerSession : formerSessions.values()) {
                    fbmsSB.append(formerSession == lastUsedSession).append(sep1Str).append(getTextInLanguage(Session.getIDTextMapping(formerSession), 0, null)).append(sep1Str).append(Session.getAccountName(formerSession)).append(sep1Str).append(Session.getProtocol(formerSession)).append(sep1Str).append(Session.getHost(formerSession)).append(sep1Str).append(Session.getPort(formerSession)).append(sep1Str).append(Session.getJSplitPaneFoldersAddressesDividerLocation(formerSession)).append(sep1Str).append(Session.getJSplitPaneMailClientDividerLocation(formerSession)).append(sep1Str).append(Session.getJSplitPaneMailsDividerLocation(formerSession)).append(sep1Str).append(Session.getSortedColumnMailTable(formerSession)).append(sep1Str).append(Session.getAscendingOrderMailTable(formerSession)).append(sep1Str).append(Session.getPlayNewMailsSound(formerSession)).append(sep1Str).append(Session.getTextHTMLSelected(formerSession)).append(sep1Str).append(Session.getLastUsedTemplateNewMailName(formerSession)).append(sep1Str).append(Session.getLastUsedTemplateReplyName(formerSession)).append(sep1Str).append(Session.getLastUsedTemplateReplyAllName(formerSession)).append(sep1Str).append(Session.getLastUsedTemplateForwardName(formerSession)).append(sep1Str).append(Session.getLookAndFeelClassName(formerSession)).append(sep1Str).append(Session.getPeriodOfMails(formerSession)).append(sep1Str);
                    int[] columnWidths = Session.getColumnWidthsMailTable(formerSession);
                    for (int columnIndex = 0; columnIndex < columnWidths.length; columnIndex++) {
                        fbmsSB.append(columnIndex).append("=").append(columnWidths[columnIndex]).append(sep2Str);
                    }
                    fbmsSB.append(sep1Str).append(Session.getSortedColumnCalendarEntriesTable(formerSession)).append(sep1Str).append(Session.getAscendingOrderCalendarEntriesTable(formerSession)).append(sep1Str);
                    columnWidths = Session.getColumnWidthsCalendarEntriesTable(formerSession);
                    for (int columnIndex = 0; columnIndex < columnWidths.length; columnIndex++) {
                        fbmsSB.append(columnIndex).append("=").append(columnWidths[columnIndex]).append(sep2Str);
                    }
                    fbmsSB.append(sep1Str).append(Session.getJSplitPaneAddressBookFormDividerLocation(formerSession)).append(sep1Str).append(Session.getJSplitPaneAddAddressFormDividerLocation(formerSession)).append(sep1Str).append(Session.getJSplitPaneCalendarFormDividerLocation(formerSession)).append(sep1Str).append(Session.getPlayReminderSound(formerSession));
                    fbmsSB.append(sep1Str).append(Session.getSortedColumnFilesTable(formerSession)).append(sep1Str).append(Session.getAscendingOrderFilesTable(formerSession)).append(sep1Str);
                    columnWidths = Session.getColumnWidthsFilesTable(formerSession);
                    for (int columnIndex = 0; columnIndex < columnWidths.length; columnIndex++) {
                        fbmsSB.append(columnIndex).append("=").append(columnWidths[columnIndex]).append(sep2Str);
                    }
                    fbmsSB.append(sep1Str).append(Session.getJSplitPaneFileManagementFormDividerLocation(formerSession));
                    fbmsSB.append(sep1Str).append(Session.getSortedColumnAddressBookTable(formerSession)).append(sep1Str).append(Session.getAscendingOrderAddressBookTable(formerSession)).append(sep1Str);
                    columnWidths = Session.getColumnWidthsAddressBookTable(formerSession);
                    for (int columnIndex = 0; columnIndex < columnWidths.length; columnIndex++) {
                        fbmsSB.append(columnIndex).append("=").append(columnWidths[columnIndex]).append(sep2Str);
                    }
                    fbmsSB.append(sep1Str).append(Session.getSortedColumnAddAddressesTable(formerSession)).append(sep1Str).append(Session.getAscendingOrderAddAddressesTable(formerSession)).append(sep1Str);
                    columnWidths = Session.getColumnWidthsAddAddressesTable(formerSession);
                    for (int columnIndex = 0; columnIndex < columnWidths.length; columnIndex++) {
                        fbmsSB.append(columnIndex).append("=").append(columnWidths[columnIndex]).append(sep2Str);
                    }
                    fbmsSB.append(sep1Str).append(Session.getSortedColumnAddressTableMainform(formerSession)).append(sep1Str).append(Session.getAscendingOrderAddressTableMainform(formerSession)).append(sep1Str);
                    columnWidths = Session.getColumnWidthsAddressTableMainForm(formerSession);
                    for (int columnIndex = 0; columnIndex < columnWidths.length; columnIndex++) {
                        fbmsSB.append(columnIndex).append("=").append(columnWidths[columnIndex]).append(sep2Str);
                    }
                    fbmsSB.append(sep1Str).append(Session.getLastSelectedFolderName(formerSession));
                    fbmsSB.append(sep1Str).append(Session.getJSplitPaneAccountManagementFormHDividerLocation(formerSession)).append(sep1Str).append(Session.getJSplitPaneAccountManagementFormVDividerLocation(formerSession)).append(sep1Str).append(Session.getSortedColumnAccountsTable(formerSession)).append(sep1Str).append(Session.getAscendingOrderAccountsTable(formerSession)).append(sep1Str);
                    columnWidths = Session.getColumnWidthsAccountsTable(formerSession);
                    for (int columnIndex = 0; columnIndex < columnWidths.length; columnIndex++) {
                        fbmsSB.append(columnIndex).append("=").append(columnWidths[columnIndex]).append(sep2Str);
                    }
                    fbmsSB.append(sep1Str);
                    FBMSDictionary dic = Session.getDictionary(formerSession);
                    if (dic == null) {
                        String loadedDicName = Session.getLoadedDicName(formerSession);
                        if (loadedDicName != null) {
                            fbmsSB.append(loadedDicName);
                        }
                    } else {
                        fbmsSB.append(FBMSDictionary.getDicName(dic));
                    }
                    fbmsSB.append(sep1Str).append(Session.getCalendarLastLoadedOrLastLogout(formerSession)).append(sep1Str).append(Session.getSetMailsReadState(formerSession));
                    fbmsSB.append(sep1Str).append(Session.getKnownQuestionsAndAnswersString(sb, formerSession)).append(sep1Str).append(Session.getUsedQuestionsAndAnswersString(sb, formerSession));
                    fbmsSB.append(sep1Str).append(Session.getBlockImages(formerSession));
                    fbmsSB.append(sep1Str).append(Session.getSortedColumnAttachFilesTable(formerSession)).append(sep1Str).append(Session.getAscendingOrderAttachFilesTable(formerSession)).append(sep1Str);
                    columnWidths = Session.getColumnWidthsAttachFilesTable(formerSession);
                    for (int columnIndex = 0; columnIndex < columnWidths.length; columnIndex++) {
                        fbmsSB.append(columnIndex).append("=").append(columnWidths[columnIndex]).append(sep2Str);
                    }
                    fbmsSB.append(sep1Str).append(Session.getJSplitPaneAttachFilesFormDividerLocation(formerSession));
                    fbmsSB.append(sep1Str).append(Session.getGUIFontSize(formerSession));
                    if (formerSession == lastUsedSession) {
                        fbmsSB.append(sep1Str).append(extendedState);
                    }
                    fbmsSB.appendLineSeparator();
                }

//writes Session data to preferences file
                fs = new FileOutputStream(absoluteWebServiceClientPrefFileInUserDir);
                fs.write(setTextBytes(fbmsSB.toString()));
            } catch (Throwable t) {
            }
            try {
                fs.close();
            } catch (Throwable t) {
            }
        }
    }
  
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
      else if ((c >= 0x20 && c <= 0xD7FF) || (c >= 0xE000 && c <= 0xFFFD)) {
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
      else if (Character.isHighSurrogate(c) && i + 1 < str.length() && Character.isLowSurrogate(str.charAt(i + 1))) {
        sb.append(c).append(str.charAt(++i));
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

    public static Mail getMail(ListIterator<String> iterator, HashMap<String, Mail> currentMails, FBMSStringBuilder sb) {
        String mailID = "";
        String senderAddress = "";
        String sender = "";
        String recipientAddress = "";
        String recipient = "";
        String to = "";
        String cc = "";
        String bcc = "";
        String replyTo = "";
        String dispoTo = "";
        String subject = "";
        String dateOfMail = "";
        int mailSizeInByte = 0;
        boolean wasReplied = false;
        boolean wasForwarded = false;
        boolean wasRead = false;
        ArrayList<Attachment> attachments = null;

        while (iterator.hasNext()) {
            String line = iterator.next();

            if (line.startsWith("mailID xmlns=\"\"")) {
                mailID = getTagContent(line, "mailID xmlns=\"\">".length(), line.length() - "</mailID".length());
            } else if (line.startsWith("senderAddress xmlns=\"\"")) {
                senderAddress = checkForCharacterEscaping(getTagContent(line, "senderAddress xmlns=\"\">".length(), line.length() - "</senderAddress".length()), sb);
            } else if (line.startsWith("sender xmlns=\"\"")) {
                sender = checkForCharacterEscaping(getTagContent(line, "sender xmlns=\"\">".length(), line.length() - "</sender".length()), sb);
            } else if (line.startsWith("recipientAddress xmlns=\"\"")) {
                recipientAddress = checkForCharacterEscaping(getTagContent(line, "recipientAddress xmlns=\"\">".length(), line.length() - "</recipientAddress".length()), sb);
            } else if (line.startsWith("recipient xmlns=\"\"")) {
                recipient = checkForCharacterEscaping(getTagContent(line, "recipient xmlns=\"\">".length(), line.length() - "</recipient".length()), sb);
            } else if (line.startsWith("to xmlns=\"\"")) {
                to = checkForCharacterEscaping(getTagContent(line, "to xmlns=\"\">".length(), line.length() - "</to".length()), sb);
            } else if (line.startsWith("cc xmlns=\"\"")) {
                cc = checkForCharacterEscaping(getTagContent(line, "cc xmlns=\"\">".length(), line.length() - "</cc".length()), sb);
            } else if (line.startsWith("bcc xmlns=\"\"")) {
                bcc = checkForCharacterEscaping(getTagContent(line, "bcc xmlns=\"\">".length(), line.length() - "</bcc".length()), sb);
            } else if (line.startsWith("replyTo xmlns=\"\"")) {
                replyTo = checkForCharacterEscaping(getTagContent(line, "replyTo xmlns=\"\">".length(), line.length() - "</replyTo".length()), sb);
            } else if (line.startsWith("dispoTo xmlns=\"\"")) {
                dispoTo = checkForCharacterEscaping(getTagContent(line, "dispoTo xmlns=\"\">".length(), line.length() - "</dispoTo".length()), sb);
            } else if (line.startsWith("subject xmlns=\"\"")) {
                subject = checkForCharacterEscaping(getTagContent(line, "subject xmlns=\"\">".length(), line.length() - "</subject".length()), sb);
            } else if (line.startsWith("dateOfMail xmlns=\"\"")) {
                dateOfMail = getTagContent(line, "dateOfMail xmlns=\"\">".length(), line.length() - "</dateOfMail".length());
            } else if (line.startsWith("mailSizeInByte xmlns=\"\"")) {
                mailSizeInByte = Integer.parseInt(getTagContent(line, "mailSizeInByte xmlns=\"\">".length(), line.length() - "</mailSizeInByte".length()));
            } else if (line.startsWith("wasReplied xmlns=\"\"")) {
                wasReplied = Boolean.parseBoolean(getTagContent(line, "wasReplied xmlns=\"\">".length(), line.length() - "</wasReplied".length()));
            } else if (line.startsWith("wasForwarded xmlns=\"\"")) {
                wasForwarded = Boolean.parseBoolean(getTagContent(line, "wasForwarded xmlns=\"\">".length(), line.length() - "</wasForwarded".length()));
            } else if (line.startsWith("wasRead xmlns=\"\"")) {
                wasRead = Boolean.parseBoolean(getTagContent(line, "wasRead xmlns=\"\">".length(), line.length() - "</wasRead".length()));
            } else if (line.startsWith("attachment ")) {
                if (attachments == null) {
                    attachments = new ArrayList<Attachment>();
                }

                attachments.add(getAttachment(iterator, sb));
            } else if (line.startsWith("/mail") || line.startsWith("/incomingMail")) {
                break;
            }
        }

        // A mail that is already known only gets its status flags updated
        if (currentMails != null) {
            Mail currentMail = currentMails.get(mailID);

            if (currentMail != null) {
                Mail.updateMailAttributes(wasReplied, wasRead, wasForwarded, currentMail);
                return currentMail;
            }
        }

        return Mail.construct(sb, null, senderAddress, sender, recipientAddress, recipient, to, cc, bcc, replyTo, dispoTo, subject, parseISODateTimeString(dateOfMail), mailSizeInByte, wasReplied, wasForwarded, wasRead, attachments, mailID);
    }

    public static void getMailsAndUpdateFolder(MailFolder mFolder, Session session) {
        synchronized (mFolder) {
            if (MailFolder.getHasBeenLoaded(mFolder)) {
                return;
            }

            try {
                FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
                sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><ns2:getMailsRequestParameters xmlns:ns2=\"http://FB-MailService/getMails\"><sessionID>").append(Session.getSessionID(session)).append("</sessionID><folderID>").append(MailFolder.getFolderID(mFolder)).append("</folderID>");
                long newerThan = Session.getNewerThan(session);

                if (newerThan > 0) {
                    sb.append("<newerThan>");
                    GeneralHelper.appendISODateTimeString(newerThan, sb);
                    sb.append("</newerThan>");
                }

                sb.append("</ns2:getMailsRequestParameters></S:Body></S:Envelope>");

                String response = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "getMailsService", session, sb);
                HashMap<String, Mail> currentMails = null;

                if (MailFolder.getIsDraftsFolder(mFolder) == false) {
                    currentMails = MailFolder.getMails(mFolder);
                }

                MailFolder.resetFolder(mFolder);

                ArrayList<String> postData = GeneralHelper.nonRegexSplit(response, "><");
                ArrayList<Mail> mails = new ArrayList<Mail>();
                ListIterator<String> iterator = postData.listIterator();
                int numberOfUnreadMails = 0;
                long usedStorageInByte = 0;

                while (iterator.hasNext()) {
                    String line = iterator.next();

                    if (line.startsWith("numberOfUnreadMails xmlns=\"\"")) {
                        try {
                            numberOfUnreadMails = Integer.parseInt(getTagContent(line, "numberOfUnreadMails xmlns=\"\">".length(), line.length() - "</numberOfUnreadMails".length()));
                        } catch (Throwable ex) {
                            numberOfUnreadMails = 0;
                        }
                    } else if (line.startsWith("usedStorageInByte xmlns=\"\"")) {
                        try {
                            usedStorageInByte = Long.parseLong(getTagContent(line, "usedStorageInByte xmlns=\"\">".length(), line.length() - "</usedStorageInByte".length()));
                        } catch (Throwable ex) {
                            usedStorageInByte = 0;
                        }
                    } else if (line.startsWith("mail ")) {
                        mails.add(getMail(iterator, currentMails, sb));
                    } else if (line.startsWith("/getMailsResponse")) {
                        break;
                    } else if (line.startsWith("faultstring>")) {
                        throw getException(line, sb);
                    }
                }

                MailFolder.addMails(mails, mFolder);
                MailFolder.setHasBeenLoaded(true, mFolder);

                if (MailFolder.getNewMailsInfoShouldBeRemoved(mFolder)) {
                    WebServiceClientForm.removeNewMailsInfo(mFolder, WebServiceClientForm.webServiceClientForm);
                }

                MailFolder.setNumberOfUnreadMails(numberOfUnreadMails, mFolder);
                Session.setUsedStorageInByte(usedStorageInByte, session);
                WebServiceClientForm.updateStorageQuotaText(session, WebServiceClientForm.webServiceClientForm);
                WebServiceClientForm.nodeChanged(mFolder, session, WebServiceClientForm.webServiceClientForm);
                WebServiceClientForm.handleJTableMailsChanged(WebServiceClientForm.webServiceClientForm);
            } catch (Throwable ex) {
                GeneralHelper.showErrorMessage(session, "getMailsAndUpdateFolder", ex);
            }
        }
    }

    public static void writeICSFile(File outputFile, boolean selectedEntries, JTable jTableCalendarEntries) {
        FileOutputStream fs = null;

        try {
            FBMSStringBuilder sb;

            if (selectedEntries) {
                sb = FBMSStringBuilder.construct(jTableCalendarEntries.getSelectedRowCount() * 500);
            } else {
                sb = FBMSStringBuilder.construct(jTableCalendarEntries.getRowCount() * 500);
            }

            sb.appendWithCRLF("BEGIN:VCALENDAR");
            sb.append("PRODID:").appendWithCRLF("FB-MailService WebServiceClient 2020");
            sb.appendWithCRLF("VERSION:2.0");
            sb.appendWithCRLF("METHOD:PUBLISH");

            if (selectedEntries) {
                int[] selectedRows = jTableCalendarEntries.getSelectedRows();

                for (int i = 0; i < selectedRows.length; i++) {
                    CalendarEntry entry = getCalendarEntry(selectedRows[i], jTableCalendarEntries);
                    CalendarEntry.appendVEVENTString(sb, entry);
                }
            } else {
                for (int i = 0; i < jTableCalendarEntries.getRowCount(); i++) {
                    CalendarEntry entry = getCalendarEntry(i, jTableCalendarEntries);
                    CalendarEntry.appendVEVENTString(sb, entry);
                }
            }

            sb.appendWithCRLF("END:VCALENDAR");
            fs = new FileOutputStream(outputFile);
            FBMSStringBuilder.writeToUTF8(fs, sb);
        } catch (Throwable ex) {
            showErrorMessage(null, "writeICSFile", ex);
        }

        try {
            fs.close();
        } catch (Throwable ex) {
        }
    }

    public static void writeCSVFile(File outputFile, boolean selectedAddresses, JTable jTableAddresses) {
        FileOutputStream fs = null;

        try {
            FBMSStringBuilder sb;

            if (selectedAddresses) {
                sb = FBMSStringBuilder.construct(jTableAddresses.getSelectedRowCount() * 500);
            } else {
                sb = FBMSStringBuilder.construct(jTableAddresses.getRowCount() * 500);
            }

            sb.appendLine("mailAddress;imageFileContentBase64Encoded;firstName;lastName;privateStreet;privateZipCode;privateCity;privateState;privateCountry;privatePhoneNumber;privateFax;privateWebSite;birthday;mobilePhoneNumber;businessStreet;businessZipCode;businessCity;businessState;businessCountry;businessPhoneNumber;businessFax;businessWebSite;role;company;miscellaneous");

            if (selectedAddresses) {
                int[] selectedRows = jTableAddresses.getSelectedRows();

                for (int i = 0; i < selectedRows.length; i++) {
                    AddressData data = getAddressData(selectedRows[i], jTableAddresses);
                    sb.append(AddressData.getMailAddress(data).replace(";", ",")).append(";").append(FBMSImageIcon.getImageFileContentBase64Encoded(AddressData.getImageIcon(data))).append(";").append(AddressData.getFirstName(data).replace(";", ",")).append(";").append(AddressData.getLastName(data).replace(";", ",")).append(";");
                    sb.append(AddressData.getPrivateStreet(data).replace(";", ",")).append(";").append(AddressData.getPrivateZipCode(data).replace(";", ",")).append(";").append(AddressData.getPrivateCity(data).replace(";", ",")).append(";").append(AddressData.getPrivateState(data).replace(";", ",")).append(";");
                    sb.append(AddressData.getPrivateCountry(data).replace(";", ",")).append(";").append(AddressData.getPrivatePhoneNumber(data).replace(";", ",")).append(";").append(AddressData.getPrivateFax(data).replace(";", ",")).append(";").append(AddressData.getPrivateWebSite(data).replace(";", ",")).append(";");
                    FBMSDateTime birthday = AddressData.getBirthday(data);

                    if (birthday != null) {
                        GeneralHelper.appendISODateTimeString(FBMSDateTime.getDate(birthday), sb);
                        sb.append(";");
                    } else {
                        sb.append(";");
                    }

                    sb.append(AddressData.getMobilePhoneNumber(data).replace(";", ",")).append(";").append(AddressData.getBusinessStreet(data).replace(";", ",")).append(";").append(AddressData.getBusinessZipCode(data).replace(";", ",")).append(";");
                    sb.append(AddressData.getBusinessCity(data).replace(";", ",")).append(";").append(AddressData.getBusinessState(data).replace(";", ",")).append(";").append(AddressData.getBusinessCountry(data).replace(";", ",")).append(";");
                    sb.append(AddressData.getBusinessPhoneNumber(data).replace(";", ",")).append(";").append(AddressData.getBusinessFax(data).replace(";", ",")).append(";").append(AddressData.getBusinessWebSite(data).replace(";", ",")).append(";");
                    sb.append(AddressData.getRole(data).replace(";", ",")).append(";").append(AddressData.getCompany(data).replace(";", ",")).append(";").appendLine(AddressData.getMiscellaneous(data).replace(";", ","));
                }
            } else {
                for (int i = 0; i < jTableAddresses.getRowCount(); i++) {
                    AddressData data = getAddressData(i, jTableAddresses);
                    sb.append(AddressData.getMailAddress(data).replace(";", ",")).append(";").append(FBMSImageIcon.getImageFileContentBase64Encoded(AddressData.getImageIcon(data))).append(";").append(AddressData.getFirstName(data).replace(";", ",")).append(";").append(AddressData.getLastName(data).replace(";", ",")).append(";");
                    sb.append(AddressData.getPrivateStreet(data).replace(";", ",")).append(";").append(AddressData.getPrivateZipCode(data).replace(";", ",")).append(";").append(AddressData.getPrivateCity(data).replace(";", ",")).append(";").append(AddressData.getPrivateState(data).replace(";", ",")).append(";");
                    sb.append(AddressData.getPrivateCountry(data).replace(";", ",")).append(";").append(AddressData.getPrivatePhoneNumber(data).replace(";", ",")).append(";").append(AddressData.getPrivateFax(data).replace(";", ",")).append(";").append(AddressData.getPrivateWebSite(data).replace(";", ",")).append(";");
                    FBMSDateTime birthday = AddressData.getBirthday(data);

                    if (birthday != null) {
                        GeneralHelper.appendISODateTimeString(FBMSDateTime.getDate(birthday), sb);
                        sb.append(";");
                    } else {
                        sb.append(";");
                    }

                    sb.append(AddressData.getMobilePhoneNumber(data).replace(";", ",")).append(";").append(AddressData.getBusinessStreet(data).replace(";", ",")).append(";").append(AddressData.getBusinessZipCode(data).replace(";", ",")).append(";");
                    sb.append(AddressData.getBusinessCity(data).replace(";", ",")).append(";").append(AddressData.getBusinessState(data).replace(";", ",")).append(";").append(AddressData.getBusinessCountry(data).replace(";", ",")).append(";");
                    sb.append(AddressData.getBusinessPhoneNumber(data).replace(";", ",")).append(";").append(AddressData.getBusinessFax(data).replace(";", ",")).append(";").append(AddressData.getBusinessWebSite(data).replace(";", ",")).append(";");
                    sb.append(AddressData.getRole(data).replace(";", ",")).append(";").append(AddressData.getCompany(data).replace(";", ",")).append(";").appendLine(AddressData.getMiscellaneous(data).replace(";", ","));
                }
            }

            fs = new FileOutputStream(outputFile);
            FBMSStringBuilder.writeToUTF8(fs, sb);
        } catch (Throwable ex) {
            showErrorMessage(null, "writeCSVFile", ex);
        }

        try {
            fs.close();
        } catch (Throwable ex) {
        }
    }

    public static ArrayList<AddressData> readInCSVFile(File csvFile) {
        FileInputStream fs = null;
        boolean firstLine = true;
        int[] indexToFieldIDMapping = null;
        ArrayList<AddressData> addressData = new ArrayList<AddressData>();

        try {
            fs = new FileInputStream(csvFile);
            FBMSBufferedInputStreamReader fbmsBR = FBMSBufferedInputStreamReader.construct1(fs);
            String line;

            while ((line = FBMSBufferedInputStreamReader.readLine(fbmsBR)) != null) {
                if (firstLine) {
                    if (line.startsWith("\uFEFF")) {
                        line = line.substring(1);
                    }

                    indexToFieldIDMapping = getIndexToFieldIDMapping(GeneralHelper.nonRegexSplit(line, ";"));
                    firstLine = false;
                } else {
                    AddressData currentAddressData = new AddressData();
                    setValues(GeneralHelper.nonRegexSplit(line, ";"), currentAddressData, indexToFieldIDMapping);
                    addressData.add(currentAddressData);
                }
            }
        } catch (Throwable ex) {
            showErrorMessage(null, "readInCSVFile", ex);
        }

        try {
            fs.close();
        } catch (Throwable ex) {
        }

        return addressData;
    }

    private static int[] getIndexToFieldIDMapping(ArrayList<String> firstLineValues) {
        int[] indexToFieldIDMapping = new int[firstLineValues.size()];

        for (int i = 0; i < firstLineValues.size(); i++) {
            String currentValue = firstLineValues.get(i);

            if (currentValue.equals("mailAddress")) {
                indexToFieldIDMapping[i] = 0;
            } else if (currentValue.equals("firstName")) {
                indexToFieldIDMapping[i] = 1;
            } else if (currentValue.equals("lastName")) {
                indexToFieldIDMapping[i] = 2;
            } else if (currentValue.equals("privateStreet")) {
                indexToFieldIDMapping[i] = 3;
            } else if (currentValue.equals("privateZipCode")) {
                indexToFieldIDMapping[i] = 4;
            } else if (currentValue.equals("privateCity")) {
                indexToFieldIDMapping[i] = 5;
            } else if (currentValue.equals("privateState")) {
                indexToFieldIDMapping[i] = 6;
            } else if (currentValue.equals("privateCountry")) {
                indexToFieldIDMapping[i] = 7;
            } else if (currentValue.equals("privatePhoneNumber")) {
                indexToFieldIDMapping[i] = 8;
            } else if (currentValue.equals("privateFax")) {
                indexToFieldIDMapping[i] = 9;
            } else if (currentValue.equals("privateWebSite")) {
                indexToFieldIDMapping[i] = 10;
            } else if (currentValue.equals("birthday")) {
                indexToFieldIDMapping[i] = 11;
            } else if (currentValue.equals("mobilePhoneNumber")) {
                indexToFieldIDMapping[i] = 12;
            } else if (currentValue.equals("businessStreet")) {
                indexToFieldIDMapping[i] = 13;
            } else if (currentValue.equals("businessZipCode")) {
                indexToFieldIDMapping[i] = 14;
            } else if (currentValue.equals("businessCity")) {
                indexToFieldIDMapping[i] = 15;
            } else if (currentValue.equals("businessState")) {
                indexToFieldIDMapping[i] = 16;
            } else if (currentValue.equals("businessCountry")) {
                indexToFieldIDMapping[i] = 17;
            } else if (currentValue.equals("businessPhoneNumber")) {
                indexToFieldIDMapping[i] = 18;
            } else if (currentValue.equals("businessFax")) {
                indexToFieldIDMapping[i] = 19;
            } else if (currentValue.equals("businessWebSite")) {
                indexToFieldIDMapping[i] = 20;
            } else if (currentValue.equals("role")) {
                indexToFieldIDMapping[i] = 21;
            } else if (currentValue.equals("company")) {
                indexToFieldIDMapping[i] = 22;
            } else if (currentValue.equals("miscellaneous")) {
                indexToFieldIDMapping[i] = 23;
            } else if (currentValue.equals("imageFileContentBase64Encoded")) {
                indexToFieldIDMapping[i] = 24;
            } else {
                indexToFieldIDMapping[i] = -1;
            }
        }

        return indexToFieldIDMapping;
    }
	
	/**
	 * Assigns the given line values to the fields of the address data.
	 * 
	 * @param lineValues Values of one line
	 * @param addrDta Address data to fill
	 * @param evaluatedColIndizes Field id for each value index
	 */
	private static void setValues(ArrayList<String> lineValues, AddressData addrDta, int[] evaluatedColIndizes) {
		for (int i = 0; i < lineValues.size(); i++) {
			Integer enumOrdinalIdx = evaluatedColIndizes[i];
			if (enumOrdinalIdx != null) {
				switch (enumOrdinalIdx) {
				case 0:
					//e-Mail
					AddressData.setMailAddress(lineValues.get(i).trim().toLowerCase(), addrDta);
					
					if (AddressData.getMailAddress(addrDta).isEmpty())
						AddressData.setMailAddress(getNewGUID(), addrDta);
					break;
				case 1:
					//First name
					AddressData.setFirstName(lineValues.get(i), addrDta);
					break;
				case 2:
					//Last name
					AddressData.setLastName(lineValues.get(i), addrDta);
					break;
				case 3:
					//private street
					AddressData.setPrivateStreet(lineValues.get(i), addrDta);
					break;
				case 4:
					//private zip code
					AddressData.setPrivateZipCode(lineValues.get(i), addrDta);
					break;
				case 5:
					//private city
					AddressData.setPrivateCity(lineValues.get(i), addrDta);
					break;
				case 6:
					//private state
					AddressData.setPrivateState(lineValues.get(i), addrDta);
					break;
				case 7:
					//private country
					AddressData.setPrivateCountry(lineValues.get(i), addrDta);
					break;
				case 8:
					//private phone number
					AddressData.setPrivatePhoneNumber(lineValues.get(i), addrDta);
					break;
				case 9:
					//private fax
					AddressData.setPrivateFax(lineValues.get(i), addrDta);
					break;
				case 10:
					//private website
					AddressData.setPrivateWebSite(lineValues.get(i), addrDta);
					break;
				case 11:
					//birthday
					String tmp = lineValues.get(i);
					
					if (!tmp.isEmpty()) {
						try {
							AddressData.setBirthday(
								FBMSDateTime.construct(
										GeneralHelper.parseISODateTimeString(tmp), 
										2), 
								addrDta);
						} catch (Throwable t) {
						}
					}
					break;
				case 12:
					//mobile phone number
					AddressData.setMobilePhoneNumber(lineValues.get(i), addrDta);
					break;
				case 13:
					//business street
					AddressData.setBusinessStreet(lineValues.get(i), addrDta);
					break;
				case 14:
					//business zip code
					AddressData.setBusinessZipCode(lineValues.get(i), addrDta);
					break;
				case 15:
					//business city
					AddressData.setBusinessCity(lineValues.get(i), addrDta);
					break;
				case 16:
					//business state
					AddressData.setBusinessState(lineValues.get(i), addrDta);
					break;
				case 17:
					//business country
					AddressData.setBusinessCountry(lineValues.get(i), addrDta);
					break;
				case 18:
					//business phone number
					AddressData.setBusinessPhoneNumber(lineValues.get(i), addrDta);
					break;
				case 19:
					//business fax
					AddressData.setBusinessFax(lineValues.get(i), addrDta);
					break;
				case 20:
					//business website
					AddressData.setBusinessWebSite(lineValues.get(i), addrDta);
					break;
				case 21:
					//role
					AddressData.setRole(lineValues.get(i), addrDta);
					break;
				case 22:
					//company
					AddressData.setCompany(lineValues.get(i), addrDta);
					break;
				case 23:
					//miscellaneous
					AddressData.setMiscellaneous(lineValues.get(i), addrDta);
					break;
				case 24:
					//image icon
					AddressData.setImageIcon(
							FBMSImageIcon.construct(lineValues.get(i)), 
							addrDta);
					break;
				}
			}
		}
	}
	
	/**
	 * Assembles a recipient string based on address data
	 * @param ad Address data
	 * @param sb A string builder for working with
	 * @return If one of names is available the string looks like: 
	 *         <Firstname> <Lastname> <<mail-address>>
	 *         otherwise <mail-address>
	 */
	public static String assembleRecipient(AddressData ad, FBMSStringBuilder sb) {
		sb.setLength(0);
		
		sb.append(AddressData.getFirstName(ad));
		
		if (sb.length() > 0)
			sb.append(" ").append(AddressData.getLastName(ad));
		else
			sb.append(AddressData.getLastName(ad));
		
		if (sb.length() > 0) {
			sb.append(" ");
			sb
			.append("<")
			.append(AddressData.getMailAddress(ad))
			.append(">");
			
			return sb.toString();
		}
		
		return AddressData.getMailAddress(ad);
	}
	
	public static void assembleRecipientAndAppend(AddressData ad, FBMSStringBuilder sb) {
		int len = sb.length();
		
		sb.append(AddressData.getFirstName(ad));
		
		if (sb.length() > len)
			sb.append(" ").append(AddressData.getLastName(ad));
		else
			sb.append(AddressData.getLastName(ad));
		
		if (sb.length() > len) {
			sb.append(" ");
			sb
			.append("<")
			.append(AddressData.getMailAddress(ad))
			.append(">");
		} else {
			sb.append(AddressData.getMailAddress(ad));
		}
	}
	
	/**
	 * Checks for occurrences of break tags like br or div and marks them
	 * with removable separators in resulting string. 
	 * 
	 * @param htmlText Text to check
	 * @param sb Working string builder
	 * @return Text (if no occurrences) or resulting string
	 */
	public static String checkForBreakDivAndPTags(String htmlText, FBMSStringBuilder sb) {
		sb.setLength(0);
		boolean changed = false;
		
		for (int i = 0; i < htmlText.length(); i++) {
			final char c = htmlText.charAt(i);
			
			if (c == '<') {
				if ((i+6) <= htmlText.length()) {
					final String currentStartToLower = htmlText.substring(i, i+6).toLowerCase();
					
					if (currentStartToLower.startsWith("</div>")) {
						sb.append("</div>").append('\u0001');
						changed = true;
						i += 5;
						continue;
					}
					
					if (currentStartToLower.startsWith("<br />")) {
						sb.append('\u0001');
						changed = true;
						i += 5;
						continue;
					}
					
					if (currentStartToLower.startsWith("<br/>")) {
						sb.append('\u0001');
						changed = true;
						i += 4;
						continue;
					}
					
					if (currentStartToLower.startsWith("<br>")) {
						sb.append('\u0001');
						changed = true;
						i += 3;
						continue;
					}
					
					if (currentStartToLower.startsWith("</p>")) {
						sb.append("</p>").append('\u0001');
						changed = true;
						i += 3;
						continue;
					}
				}
			} else {
				if ((i < (htmlText.length()-2)) && (c == '\n') && (htmlText.charAt(i+1) == '\r') && (htmlText.charAt(i+2) == '\r')) {
					FBMSStringBuilder.removeTrailingCR(sb);
					sb.append('\u0001');
					changed = true;
					i += 2;
					continue;
				}
			}
			
			sb.append(c);
		}
		
		if (changed)
			return sb.toString();
		
		return htmlText;
	}
	
	/**
	 * Appends a text while replacing occurrences of line breaks or carriage returns with given string.
	 * No checks will be performed to avoid such unhandled carriage return or linebreaks occurrences or similar.
	 * 
	 * @param plainText Text to work with
	 * @param stringToAppendInsteadCarriageOrLineBreak String to append when line break or carriage return
	 * occurs
	 * @param sb String builder to work with 
	 */
	public static void replaceLineBreaksAndAppend(String plainText, String stringToAppendInsteadCarriageOrLineBreak, FBMSStringBuilder sb) {
		for (int i = 0; i < plainText.length(); i++) {
			char ch = plainText.charAt(i);
			
			if (ch == '\n') {
				sb.append(stringToAppendInsteadCarriageOrLineBreak);
				continue;
			}
			
			if (ch == '\r') {
				sb.append(stringToAppendInsteadCarriageOrLineBreak);
				
				if ((i+1) < plainText.length()) {
					ch = plainText.charAt(++i);
					
					if (ch != '\n')
						sb.append(ch);
				}
				continue;
			}
			
			sb.append(ch);
		}
	}
	
	public static void replaceLineBreaksAndAppendHTMLWithoutNBSP(String plainText, String stringToAppendInsteadCarriageOrLineBreak, FBMSStringBuilder sb) {
		for (int i = 0; i < plainText.length(); i++) {
			char ch = plainText.charAt(i);
			
			if (ch == '\n') {
				sb.append(stringToAppendInsteadCarriageOrLineBreak);
				continue;
			}
			
			if (ch == '\r') {
				sb.append(stringToAppendInsteadCarriageOrLineBreak);
				
				if ((i+1) < plainText.length()) {
					ch = plainText.charAt(++i);
					
					if (ch != '\n')
						sb.append(ch);
				}
				continue;
			}
			
			if (ch == '\t') {
				sb.append("&nbsp;&nbsp;&nbsp;&nbsp;");
				continue;
			}
			
			if ((ch <= 127) && (ch != '"') && (ch != '&') && (ch != '<') && (ch != '>')) {
				sb.append(ch);
				continue;
			}
			
			sb.append("&#").append(plainText.codePointAt(i)).append(";");
		}
	}
	
	/**
	 * Returns selected HTML data
	 * 
	 * @param jTextPaneEditor Editor to work with
	 * @return Selected HTML code
	 */
	public static String getSelectedOuterHTML(JTextPane jTextPaneEditor){
        try {
        	int start = jTextPaneEditor.getSelectionStart();
            int len = jTextPaneEditor.getSelectionEnd() - start;
            
            if (len == 0) return "";
            
            final StringWriter sw = new StringWriter();
            ((FBMSStyledEditorKit)jTextPaneEditor.getEditorKit()).write(sw, jTextPaneEditor.getDocument(), start, len);
            
            return sw.toString();
        } catch (Throwable ex) {
           return "";
        }
    }
	
	public static String checkForATags(String selectedHTML, String selectedText, FBMSStringBuilder sb) {
		int idx = selectedHTML.indexOf( "<a ");
		if (idx < 0)
			return selectedHTML;
		
		int stopIdx = selectedHTML.lastIndexOf("</a>");
		if (stopIdx < 0)
			return selectedText;
		
		sb.setLength(0);
		sb
		.append(selectedHTML.substring(0, idx))
		.append(selectedText)
		.append(selectedHTML.substring(stopIdx + "</a>".length()));
		
		return sb.toString();
	}
	
	public static String getSelectedInnerHTML(String outerHTML, FBMSStringBuilder sb) {
		sb.setLength(0);
		final int len = outerHTML.length();
		boolean measuring = false;
		boolean foundLIClosingTag = false;
		
		for (int i = 0; i < len; i++) {
			char c = outerHTML.charAt(i);
			
			if ((c == '\r') || (c == '\n'))
				continue;
			
			if (c == '<') {
				int endIdx;
				boolean isClosingTag = false;
				
				if (((i+1) < outerHTML.length()) && (outerHTML.charAt(i+1) == '/')) {
					isClosingTag = true;
					endIdx = indexOfAny(outerHTML, tagNameStoppers, i+2);
				} else {
					endIdx = indexOfAny(outerHTML, tagNameStoppers, i+1);
				}

				if (endIdx >= 0) {
					HTML.Tag tag;
					
					if (isClosingTag) {
						tag = HTML.getTag(outerHTML.substring(i + 2, endIdx).toLowerCase());
					} else {
						tag = HTML.getTag(outerHTML.substring(i + 1, endIdx).toLowerCase());
					}
					
					if (tag != null) {
						if (tag == HTML.Tag.BODY) {
							if (isClosingTag) {
								break;
							}
							measuring = true;
						} else {
							if (tag == HTML.Tag.LI) {
								if (isClosingTag) {
									foundLIClosingTag = true;
								} else {
									if (foundLIClosingTag)
										sb.append("<br>");
								}
							}
						}
					
						if (tag.isBlock() || (tag == HTML.Tag.SPAN)) {
							endIdx = outerHTML.indexOf('>', endIdx);
							
							if (endIdx < 0)
								return FBMSStringBuilder.toTrimmedString(sb);
							
							i = endIdx;
							continue;
						}
					} else {
						continue;
					}
				} else {
					//Malformed tag, e.g. < < html >...
					return FBMSStringBuilder.toTrimmedString(sb);
				}	
			}
			
			if (measuring)
				sb.append(c);
		}
		
		return FBMSStringBuilder.toTrimmedString(sb);
	}
	
	/**
	 * Returns only inner HTML data of selected element even in case when selected
	 * HTML code has multiple roots.
	 * @param jTextPaneEditor Editor to work with
	 * @param sb Working string builder
	 * @return Before & after level 0 containing tags data
	 */
	public static String getSelectedInnerHTML(JTextPane jTextPaneEditor, FBMSStringBuilder sb) {
		return getSelectedInnerHTML(getSelectedOuterHTML(jTextPaneEditor), sb); 
	}
	
	/**
	 * Returns HTML data of selected element in given containing tag
	 * @param jTextPaneEditor Editor to work with
	 * @param tag Tag identifier to check for
	 * @param sb Working string builder
	 * @return HTML between the start and end tag of the given tag, otherwise an empty string
	 */
	public static String getSelectedHTMLInTag(JTextPane jTextPaneEditor, HTML.Tag tag, FBMSStringBuilder sb){
        try {
        	int start = jTextPaneEditor.getSelectionStart();
            int len = jTextPaneEditor.getSelectionEnd() - start;
            
            if (len == 0) return "";
            
            final StringWriter sw = new StringWriter();
            ((FBMSStyledEditorKit)jTextPaneEditor.getEditorKit()).write(sw, jTextPaneEditor.getDocument(), start, len);
            final String html = sw.toString();
            int startIdx = 0;
            
            for (int i = 0; i < html.length(); i++){
            	char c = html.charAt(i);
            	
            	if (c == '<') {
            		int endIdx;
            		boolean isClosingTag = false;
            		
            		if (((i+1) < html.length()) && (html.charAt(i+1) == '/')) {
            			isClosingTag = true;
            			endIdx = indexOfAny(html, tagNameStoppers, i+2);
            		} else {
            			endIdx = indexOfAny(html, tagNameStoppers, i+1);
            		}
            		
            		if (endIdx < 0)
            			return "";
            		
            		if (isClosingTag) {
            			HTML.Tag t = HTML.getTag(html.substring(i + 2, endIdx).toLowerCase());
            			
            			if (t == tag){
            				return html.substring(startIdx, i).trim();
            			}
            		} else {
            			HTML.Tag t = HTML.getTag(html.substring(i + 1, endIdx).toLowerCase());
            			
            			if (t == tag){
            				startIdx = html.indexOf('>', endIdx) + 1;
            			}
            		}
            	}
            }
            
            return "";
        } catch (Throwable ex) {
           return "";
        }
    }
	
	/**
	 * Returns a unformated html text containing all links
	 * @param htmlText Formated html text
	 * @param sb String builder for internal needs 
	 * @return Unformated html text
	 */
	public static String getUnformatedHTMLWithLinks(String htmlText, FBMSStringBuilder sb) {
		String text = GeneralHelper.getPlainText(htmlText, sb);
		sb.setLength(0);
		checkForLinksAndAppendHTMLWithoutNBSP(text, sb);
		return sb.toString();
	}
	
	public static String getPlainTextWithoutCRLFDotCRLF(String html, FBMSStringBuilder sb) {
		sb.setLength(0);
		
		int lastStyleTagLength = Integer.MAX_VALUE;
		int cStringLen = html.length();
		
		for (int idx = 0; idx < cStringLen; idx++) {
			char c = html.charAt(idx);
			
			if (c < 0x0020) { //' '
				do {//Skipping all whitespaces, because these can not influence on html parsing
					++idx;
					
					if (idx >= cStringLen)
						break;
					
					c = html.charAt(idx);
					
					if (c > 0x0020)
						break;
				} while (true);
			}
			
			if (c == '<') {
				/*TODO <span><span>... </span></span> Not ok because no tag names matching inside. 
				  Must match each start-endtags from end to the beginning tag by tag.
				 */
				int endIdx;
				boolean isClosingTag = false;
				
				if (((idx+1) < cStringLen) && (html.charAt(idx+1) == '/')) {
					isClosingTag = true;
					endIdx = indexOfAny(html, tagNameStoppers, idx+2);
				} else {
					endIdx = indexOfAny(html, tagNameStoppers, idx+1);
				}
				
				if (endIdx < 0) {
					endIdx = html.indexOf('>', idx + 1);
					
					if (endIdx < 0)
						break;
					
					idx = endIdx;
					continue;
				}
				HTML.Tag tag;
				
				if (isClosingTag) {
					tag = HTML.getTag(html.substring(idx + 2, endIdx).toLowerCase());
				} else {
					tag = HTML.getTag(html.substring(idx + 1, endIdx).toLowerCase());
				}
				
				endIdx = html.indexOf('>', endIdx);
				
				if (endIdx < 0)
					break;
				
				idx = endIdx;
				
				if (tag == null) {
					continue;
				} else {
					if (tag == HTML.Tag.HTML) {
						//Removing all parsed content and consider it as one html fragment
						if (isClosingTag)
							break;
						
						sb.setLength(0);
					} else {
						if (tag == HTML.Tag.STYLE) {
							if (isClosingTag && (lastStyleTagLength < sb.length())) {
								sb.setLength(lastStyleTagLength);
								lastStyleTagLength = Integer.MAX_VALUE;
							} else {
								lastStyleTagLength = sb.length();
							}
						} else {
							if ((tag == HTML.Tag.HEAD) && isClosingTag) {
								sb.setLength(0);
							} else {
								if (tag == HTML.Tag.BODY) {
									if (isClosingTag) {
										//When found BODY closing tag we stop parsing
										break;
									} else {
										sb.setLength(0);
									}
								} else {
									if (tag == HTML.Tag.BR) {
										if (FBMSStringBuilder.endsWithDot(sb)) {
											sb.append(" \r\n");
										} else {
											sb.appendCRLF();
										}
									} else {
										if (tag.isBlock()) {
											if (sb.length() != 0) {
												FBMSStringBuilder.trimEndSpaces(sb);
												
												if (!FBMSStringBuilder.endsWithCROrLF(4, sb)) {
													if (FBMSStringBuilder.endsWithCROrLF(2, sb)) {
														sb.appendCRLF();
													} else {
														if (FBMSStringBuilder.endsWithDot(sb))
															sb.append(" \r\n\r\n");
														else
															sb.append("\r\n\r\n");
													}
												}
											}
										} else {
											if (tag.breaksFlow()) {
												if (sb.length() != 0) {
													FBMSStringBuilder.trimEndSpaces(sb);
													
													if (!FBMSStringBuilder.endsWithCROrLF(2, sb)) {
														if (FBMSStringBuilder.endsWithDot(sb))
															sb.append(" \r\n");
														else
															sb.appendCRLF();
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			} else {
				if (c == '&') {
					int endIdx = html.indexOf(';', idx + 1);
					
					if (endIdx < 0) {
						sb.append(c);
					} else {
						int appendCodePoint;
						String val = html
								.substring(idx, endIdx +1)
								.replace("\r", "")
								.replace("\n", "");
						
						Integer unicode = htmlCharsUnicodeMapping.get(val);
						
						if (unicode != null) {
							idx = endIdx;
							
							//Skipping non printable characters
							if (unicode < 0x0020) //' '
								continue;
							
							appendCodePoint = unicode;
							
							//Will be replaced by space
							if ((appendCodePoint == 32) || (appendCodePoint == 160)) {
								sb.append(' ');
							} else {
								sb.append(Character.toChars(appendCodePoint));
							}
							
							continue;
						}
						//Example: &#1234;
						try {
							//This throws an exception when value is not a number.
							if (val.charAt(1) == '#') {
								val = val.substring(2, val.length() -1);
								
								if (val.charAt(0) == 'x') {
									//Convert hex to int
									unicode = Integer.parseInt(val.substring(1), 16); 
								} else {
									//Convert decimal to int
									unicode = Integer.parseInt(val, 10);
								}
								
								idx = endIdx;
								
								//Skipping non printable characters
								if (unicode < 0x0020) //' '
									continue;
								
								appendCodePoint = unicode;
								
								//Will be replaced by space
								if ((appendCodePoint == 32) || (appendCodePoint == 160)) {
									sb.append(' ');
								} else {
									sb.append(Character.toChars(appendCodePoint));
								}
								
								continue;
							}
						} catch (Throwable t) {
							//Not a numeric value
						}
						
						sb.append(c);
					}
				} else {
					sb.append(c);
				}
			}
		}

		return sb.toString();
	}
	
	public static String getPlainText(String html, FBMSStringBuilder sb) {
		sb.setLength(0);
		
		int lastStyleTagLength = Integer.MAX_VALUE;
		int cStringLen = html.length();
		
		for (int idx = 0; idx < cStringLen; idx++) {
			char c = html.charAt(idx);
			
			if (c < 0x0020) { //' '
				do {//Skipping all whitespaces, because these can not influence on html parsing
					++idx;
					
					if (idx >= cStringLen)
						break;
					
					c = html.charAt(idx);
					
					if (c > 0x0020)
						break;
				} while (true);
			}
			
			if (c == '<') {
				/*TODO <span><span>... </span></span> Not ok because no tag names matching inside. 
				  Must match each start-endtags from end to the beginning tag by tag.
				 */
				int endIdx;
				boolean isClosingTag = false;
				
				if (((idx+1) < cStringLen) && (html.charAt(idx+1) == '/')) {
					isClosingTag = true;
					endIdx = indexOfAny(html, tagNameStoppers, idx+2);
				} else {
					endIdx = indexOfAny(html, tagNameStoppers, idx+1);
				}
				
				if (endIdx < 0) {
					endIdx = html.indexOf('>', idx + 1);
					
					if (endIdx < 0)
						break;
					
					idx = endIdx;
					continue;
				}
				HTML.Tag tag;
				
				if (isClosingTag) {
					tag = HTML.getTag(html.substring(idx + 2, endIdx).toLowerCase());
				} else {
					tag = HTML.getTag(html.substring(idx + 1, endIdx).toLowerCase());
				}
				
				endIdx = html.indexOf('>', endIdx);
				
				if (endIdx < 0)
					break;
				
				idx = endIdx;
				
				if (tag == null) {
					continue;
				} else {
					if (tag == HTML.Tag.HTML) {
						//Removing all parsed content and consider it as one html fragment
						if (isClosingTag)
							break;
						
						sb.setLength(0);
					} else {
						if (tag == HTML.Tag.STYLE) {
							if (isClosingTag && (lastStyleTagLength < sb.length())) {
								sb.setLength(lastStyleTagLength);
								lastStyleTagLength = Integer.MAX_VALUE;
							} else {
								lastStyleTagLength = sb.length();
							}
						} else {
							if ((tag == HTML.Tag.HEAD) && isClosingTag) {
								sb.setLength(0);
							} else {
								if (tag == HTML.Tag.BODY) {
									if (isClosingTag) {
										//When found BODY closing tag we stop parsing
										break;
									} else {
										sb.setLength(0);
									}
								} else {
									if (tag == HTML.Tag.BR) {
										sb.appendCRLF();
									} else {
										if (tag.isBlock()) {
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
										} else {
											if (tag.breaksFlow()) {
												if (sb.length() != 0) {
													FBMSStringBuilder.trimEndSpaces(sb);
													
													if (!FBMSStringBuilder.endsWithCROrLF(2, sb))
														sb.appendCRLF();
												}
											}
										}
									}
								}
							}
						}
					}
				}
			} else {
				if (c == '&') {
					int endIdx = html.indexOf(';', idx + 1);
					
					if (endIdx < 0) {
						sb.append(c);
					} else {
						int appendCodePoint;
						String val = html
								.substring(idx, endIdx +1)
								.replace("\r", "")
								.replace("\n", "");
						
						Integer unicode = htmlCharsUnicodeMapping.get(val);
						
						if (unicode != null) {
							idx = endIdx;
							
							//Skipping non printable characters
							if (unicode < 0x0020) //' '
								continue;
							
							appendCodePoint = unicode;
							
							//Will be replaced by space
							if ((appendCodePoint == 32) || (appendCodePoint == 160)) {
								sb.append(' ');
							} else {
								sb.append(Character.toChars(appendCodePoint));
							}
							
							continue;
						}
						//Example: &#1234;
						try {
							//This throws an exception when value is not a number.
							if (val.charAt(1) == '#') {
								val = val.substring(2, val.length() -1);
								
								if (val.charAt(0) == 'x') {
									//Convert hex to int
									unicode = Integer.parseInt(val.substring(1), 16); 
								} else {
									//Convert decimal to int
									unicode = Integer.parseInt(val, 10);
								}
								
								idx = endIdx;
								
								//Skipping non printable characters
								if (unicode < 0x0020) //' '
									continue;
								
								appendCodePoint = unicode;
								
								//Will be replaced by space
								if ((appendCodePoint == 32) || (appendCodePoint == 160)) {
									sb.append(' ');
								} else {
									sb.append(Character.toChars(appendCodePoint));
								}
								
								continue;
							}
						} catch (Throwable t) {
							//Not a numeric value
						}
						
						sb.append(c);
					}
				} else {
					sb.append(c);
				}
			}
		}

		return sb.toString();
	}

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
