package webserviceclient;

import java.awt.Image;
import java.io.File;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;
import javax.print.PrintService;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.sound.sampled.AudioInputStream;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileSystemView;
import javax.swing.text.StyledEditorKit;

/**
 * Shared static resources: file filters, icons, separators, character and
 * mapping tables, calendars and date formats, and session and language
 * settings.
 */
public class GeneralHelper {

	public final static FileSystemView fsv = FileSystemView.getFileSystemView();

	private final static String[] fileSuffixes = ImageIO.getReaderFileSuffixes();
	public static FileFilter imageFileFilter;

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

	public static AudioInputStream newMailsSoundAudioInputStream;
	public static AudioInputStream reminderSoundAudioInputStream;
	public static ImageIcon inboxFolderUnreadMailsImageIcon;
	public static ImageIcon inboxFolderNoUnreadMailsImageIcon;
	public static ImageIcon sentFolderImageIcon;
	public static ImageIcon deletedFolderImageIcon;
	public static ImageIcon draftsFolderImageIcon;
	public static ImageIcon spamFolderImageIcon;
	public static ImageIcon sharedFolderImageIcon;
	public static ImageIcon publicImageIcon;
	public static ImageIcon addressDataImageIcon;
	public static ImageIcon addressDataPublicImageIcon;
	public static ImageIcon addressGroupImageIcon;
	public static ImageIcon calendarEntryImageIcon;
	public static ImageIcon calendarEntryPublicImageIcon;
	public static ImageIcon addressBookSmallImageIcon;
	public static ImageIcon calendarSmallImageIcon;
	public static ImageIcon applicationImageIcon;
	public static ImageIcon attachmentImageIcon;
	public static ImageIcon wasRepliedImageIcon;
	public static ImageIcon wasForwardedImageIcon;
	public static ImageIcon wasReadImageIcon;
	public static ImageIcon wasNotReadImageIcon;
	public static ImageIcon newMailsInfoImageIcon;
	public static Image fbmsSmallAppIconImage;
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

	public final static HashMap<String, Icon> systemIcons = new HashMap<String, Icon>();

	private static long runningNumber = 0;

	private final static FBMSStringBuilder guid = FBMSStringBuilder.construct();

	private static final int guidRandomNumberHyphenLength;

	public final static String lineSeparator = System.getProperty("line.separator");
	public final static String pathSeparator = System.getProperty("file.separator");

	public final static HashMap<String, Integer> htmlCharsUnicodeMapping = new HashMap<String, Integer>();

	public static final char[] base64TableToEncode = new char[64];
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

	public static Charset utf8Charset;
	public static Charset usASCIICharset;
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

	public static SimpleDateFormat mailDateTimeFormat = new SimpleDateFormat();
	public static SimpleDateFormat calendarDateTimeFormat = new SimpleDateFormat();
	public static SimpleDateFormat birthdayDateFormat = new SimpleDateFormat();

	public static HashMap<Integer, String> currentIDTextMapping;
	public static File currentDirectory;

	private static PrintService currentPrintService;
	private static PrintRequestAttributeSet printAttributes;
	
	public static String tmpDirPathWithPathSeparator;
	
	public static int tmpDirPathWithPathSeparatorLength;

	private static File absoluteErrorLogFile;
	private static File absoluteWebServiceClientPrefFileInUserDir;
	
	public static JarFile webServiceClientJarFile;
	public static String webServiceClientJarHashValue;

	public static final TreeMap<String, Session> formerSessions;

	public static Session lastUsedSession;
	public static String currentLookAndFeelClassName;
	public static int currentGUIFontSize;

	public static final TreeMap<String, JarEntry> availableLanguageFiles;
	public static final TreeMap<String, JarEntry> availableManualFiles;
	public static final TreeMap<String, JarEntry> availableDicFiles;
	public static final TreeMap<String, JarEntry> availableDicRuleFiles;

	public static HostnameVerifier nonTrustAllHostNameVerifier;
	public static HostnameVerifier trustAllHostNameVerifier;

	public static SSLSocketFactory nonTrustAllSocketFactory;
	public static SSLSocketFactory trustAllSocketFactory;
	public static SSLSocketFactory socketFactory;

	private static final HashMap<String, HashMap<Integer, String>> loadedLanguages;
	private final static HashMap<String, FBMSDictionary> loadedDictionaries;
	private final static HashMap<String, File> loadedManuals;

	private final static Date mailDate;
	private final static Date calendarDate;

	private final static int downloadPain = 0;
	private final static int downloadHeader = 1;
	private final static int downloadFull = 2;

	private final static FBMSStringBuilder newTempMailFileSB;
	private final static FBMSStringBuilder pathBuildingSB;

	public static Object fontSize1em;


}
