package webserviceclient;
import java.io.File;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.print.PrintService;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.sound.sampled.AudioSystem;
import javax.swing.ImageIcon;
import javax.swing.filechooser.FileFilter;

/**
 * This class is a central helper class that implements many functions for the whole FBMS.
 */
public class GeneralHelper {
  /**
   * The available file suffixes array to read file into several image formats.
   */
  private static final String[] fileSuffixes = javax.imageio.ImageIO.getReaderFileSuffixes();
  /**
   * The FileFilter object to become only image files.
   */
  public static javax.swing.filechooser.FileFilter imageFileFilter;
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
  private static final FBMSStringBuilder guid = FBMSStringBuilder.construct();
  private static final int guidRandomNumberHyphenLength;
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
  private static final Date mailDate;
  private static final Date calendarDate;
  private static final FBMSStringBuilder newTempMailFileSB;
  private static final FBMSStringBuilder pathBuildingSB;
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
}
