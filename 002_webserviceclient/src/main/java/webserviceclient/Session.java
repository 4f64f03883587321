/*
 * Holds one login profile of the client: server address and account, values from the server's
 * login answer, the account's loaded folders, address book, calendar, files and templates, and the
 * layout and behaviour preferences saved per profile. construct rebuilds a profile from the split
 * fields of one preferences line, index by index, and any missing or unparseable field keeps its
 * initializer default. All access goes through static getters and setters that take the session as
 * last argument. The setters for protocol, host, port and account name also refresh the menu text,
 * which is toString. Template choices are kept both as objects and as names so that setTemplates
 * can link names to a newly loaded map.
 */
package webserviceclient;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;

import javax.swing.JMenu;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * <b>Session</b><br>
 * A login session of the client: the server (protocol, host, port) and account, the data the server's login answer gives,
 * the loaded data of the account (folders, address book, calendar, files, templates) and the preferences of the account
 * (one line of WebServiceClient.pref, see GeneralHelper.saveFormerSessions).
 * It is also the menu of the new mails notification of the session (toString() = key in GeneralHelper.formerSessions).
 */
@SuppressWarnings("serial")
public class Session extends JMenu
{
	/** The menu entry "no template". */
	public static final Template emptyTemplate = constructEmptyTemplate();
	/** The profile used when there is no former session. */
	public static final Session defaultPostmasterSession = constructDefaultPostmasterSession();

	/* server and account */
	private String protocol = "https";
	private String host = "localhost";
	private int port = 443;
	/**
	 * construct overwrites this with getField, which yields "" when the line has no account field,
	 * so the name is never null after construct.
	 */
	private String accountName = "";
	/** Language (text ID -> text) of this session, null = the language of the system (GeneralHelper.currentIDTextMapping). */
	private HashMap<Integer, String> IDTextMapping = null;

	/* data of the login answer */
	private String sessionID = "";
	/**
	 * Login-answer values keep these defaults until their setters are called; none of them is
	 * written to the preferences line by construct.
	 */
	private String domain = "";
	private boolean isAdminAccountSession = false;
	/**
	 * Collections start empty rather than null so callers can iterate before any login answer; the
	 * setters below store the given reference as is, including null, while only setTemplates and
	 * setPOP3Accounts replace null by an empty collection.
	 */
	private HashSet<String> domainsAdminAccount = new HashSet<String>();
	private ArrayList<String> aliases = new ArrayList<String>();
	private HashSet<String> blacklist = new HashSet<String>();
	private HashSet<String> whitelist = new HashSet<String>();
	private boolean publicFilesEnabled = false;
	private boolean publicAddressDataEnabled = false;
	private boolean publicCalendarEntriesEnabled = false;
	/**
	 * Quota and used storage are plain byte counts; decreaseUsedStorageInByte lowers the used
	 * count but never below 0.
	 */
	private long storageQuotaInByte = 0;
	private long usedStorageInByte = 0;
	private boolean userMustChangePassword = false;
	/** SMTP account of the FB-MailService for sending and saving mails. */
	private SMTPAccount FBMailServiceSMTPAccount = null;
	/** Other SMTP settings of the user (null = none). */
	private SMTPAccount SMTPSettings = null;

	/* state of the notify request (server push) */
	/** Socket of the running notify request. */
	private Socket notifySocket = null;
	/** Thread of the notify requests. */
	private Thread notifyThread = null;
	/** true while notify requests shall be made. */
	private volatile boolean notifyRunning = false;

	/* loaded data of the account */
	private MailFolder rootFolder = null;
	/**
	 * The special folders are only references set from outside; getFolder does not read them and
	 * searches from rootFolder alone.
	 */
	private MailFolder inboxFolder = null;
	private MailFolder sentFolder = null;
	private MailFolder deletedFolder = null;
	private MailFolder draftsFolder = null;
	private MailFolder spamFolder = null;
	private MailFolder sharedFolder = null;
	/**
	 * The folder object is runtime state; lastSelectedFolderName is its saved counterpart and
	 * survives when this reference is cleared at logout.
	 */
	private MailFolder lastSelectedFolder = null;
	/** Folders found apart from the folder tree (e.g. by the search), by ID. */
	private HashMap<String, MailFolder> otherFolders = new HashMap<String, MailFolder>();
	/**
	 * The own address book, calendar and file folder are created once per Session with an empty
	 * label; construct and setAccountName relabel them with the account name, and no setter
	 * replaces these objects.
	 */
	private AddressBook addressBook = AddressBook.constructOwnBook("");
	private FBMSCalendar calendar = FBMSCalendar.constructOwnCalendar("");
	private FileFolder files = FileFolder.constructOwnFolder();
	/**
	 * Replaced as a whole by setTemplates; readers are told to synchronize on the map while
	 * iterating, as setTemplates does while resolving names.
	 */
	private HashMap<String, Template> templates = new HashMap<String, Template>();
	private ArrayList<POP3Account> POP3Accounts = new ArrayList<POP3Account>();
	/**
	 * Stays null until getDictionary loads it on first use or setDictionary sets it.
	 */
	private FBMSDictionary dictionary = null;
	/** true: loading the dictionary loadedDicName was tried. */
	private boolean dictionaryLoadTried = false;
	/**
	 * The four last-used template objects start as the shared emptyTemplate and stay non-null,
	 * because every setter and setTemplates substitute emptyTemplate for null or unknown names.
	 */
	private Template lastUsedTemplateNewMail = emptyTemplate;
	private Template lastUsedTemplateReply = emptyTemplate;
	private Template lastUsedTemplateReplyAll = emptyTemplate;
	private Template lastUsedTemplateForward = emptyTemplate;
	/** Open file management forms of the session. */
	private ArrayList<FileManagementForm> fileManagementForms = new ArrayList<FileManagementForm>();

	/* preferences (fields of WebServiceClient.pref) */
	private int JSplitPaneFoldersAddressesDividerLocation = -1;
	private int JSplitPaneMailClientDividerLocation = -1;
	private int JSplitPaneMailsDividerLocation = -1;
	/**
	 * The mail table is the only table whose sort preference starts at a concrete column (6) and
	 * descending order; the other tables start at -1 with ascending order.
	 */
	private int sortedColumnMailTable = 6;
	private boolean ascendingOrderMailTable = false;
	private boolean playNewMailsSound = true;
	private boolean textHTMLSelected = true;
	/**
	 * Saved template names, set from the chosen template's toString by the last-used setters and
	 * matched against the template map by setTemplates.
	 */
	private String lastUsedTemplateNewMailName = "";
	private String lastUsedTemplateReplyName = "";
	private String lastUsedTemplateReplyAllName = "";
	private String lastUsedTemplateForwardName = "";
	private String lookAndFeelClassName = "";
	/** Only mails of the last periodOfMails days are loaded (0 = all). */
	private int periodOfMails = 0;
	/**
	 * An empty width array means no stored widths; setColumnWidth grows it to the needed index,
	 * filling unknown columns with 75.
	 */
	private int[] columnWidthsMailTable = new int[0];
	/**
	 * Sort columns and divider locations below start at -1 and keep it unless the preferences line
	 * or a setter gives another value.
	 */
	private int sortedColumnCalendarEntriesTable = -1;
	private boolean ascendingOrderCalendarEntriesTable = true;
	private int[] columnWidthsCalendarEntriesTable = new int[0];
	private int JSplitPaneAddressBookFormDividerLocation = -1;
	private int JSplitPaneAddAddressFormDividerLocation = -1;
	private int JSplitPaneCalendarFormDividerLocation = -1;
	private boolean playReminderSound = true;
	private int sortedColumnFilesTable = -1;
	private boolean ascendingOrderFilesTable = true;
	private int[] columnWidthsFilesTable = new int[0];
	private int JSplitPaneFileManagementFormDividerLocation = -1;
	private int sortedColumnAddressBookTable = -1;
	private boolean ascendingOrderAddressBookTable = true;
	private int[] columnWidthsAddressBookTable = new int[0];
	private int sortedColumnAddAddressesTable = -1;
	private boolean ascendingOrderAddAddressesTable = true;
	private int[] columnWidthsAddAddressesTable = new int[0];
	private int sortedColumnAddressTableMainform = -1;
	private boolean ascendingOrderAddressTableMainform = true;
	private int[] columnWidthsAddressTableMainForm = new int[0];
	private String lastSelectedFolderName = "";
	private int JSplitPaneAccountManagementFormHDividerLocation = -1;
	private int JSplitPaneAccountManagementFormVDividerLocation = -1;
	private int sortedColumnAccountsTable = -1;
	private boolean ascendingOrderAccountsTable = true;
	private int[] columnWidthsAccountsTable = new int[0];
	/** Name of the dictionary of the spell check. */
	private String loadedDicName = "";
	/** Point of time the calendar was loaded last or the session logged out (reminders before are not shown again). */
	private long calendarLastLoadedOrLastLogout = 0;
	/** When an opened mail is set read (-1 = never automatically). */
	private int setMailsReadState = 0;
	/**
	 * Both question-and-answer strings are kept exactly as read from the preferences line and
	 * returned unchanged.
	 */
	private String knownQuestionsAndAnswersString = "";
	private String usedQuestionsAndAnswersString = "";
	private boolean blockImages = true;
	private int sortedColumnAttachFilesTable = -1;
	private boolean ascendingOrderAttachFilesTable = true;
	/**
	 * The attach-files table is the only table with preset widths; because parseColumnWidths
	 * builds a fresh array, a stored value such as "0=80" replaces all six entries with the single
	 * entry [80] instead of changing only the first.
	 */
	private int[] columnWidthsAttachFilesTable = new int[]{60, 250, 90, 120, 130, 90};
	private int JSplitPaneAttachFilesFormDividerLocation = -1;
	/**
	 * Font size 12 is used whenever field 56 is missing or not a number.
	 */
	private int GUIFontSize = 12;

	/* Construction */

	private static Template constructEmptyTemplate()
	{
		// The template is built with empty content and then given the display text "-", which is
		// what the "no template" menu entry shows.
		Template template = Template.constructWithContent("", true, 0, true, "");
		template.setText("-");
		return template;
	}

	private static Session constructDefaultPostmasterSession()
	{
		// new Session() runs the field initializers, which copy emptyTemplate into the four
		// last-used template fields; this works only because emptyTemplate is declared, and so
		// initialized, before this static field.
		Session session = new Session();
		session.accountName = "postmaster";
		// The menu label is set to the same text that serves as the session's key.
		session.setText(session.toString());
		return session;
	}

	/**
	 * Constructs a session (profile) from one line of WebServiceClient.pref (see GeneralHelper.saveFormerSessions).
	 * Missing or unreadable fields keep their defaults.
	 * @param prefFields The fields of the line (split by GeneralHelper.sep1Str).
	 * @return The constructed Session instance.
	 */
	public static Session construct(ArrayList<String> prefFields)
	{
		// Field 0 of the line is not read here; fields 1 and up map to fixed properties, so the
		// index order must match the order used when the line is written.
		Session session = new Session();
		// An empty language code, or one that loadLanguage cannot load (null), leaves
		// IDTextMapping null, which getIDTextMapping treats as "use the system language".
		String languageCode = getField(prefFields, 1);
		if (!languageCode.isEmpty())
		{
			HashMap<Integer, String> idTextMapping = GeneralHelper.loadLanguage(languageCode);
			if (idTextMapping != null)
			{
				session.IDTextMapping = idTextMapping;
			}
		}
		// The account name is taken as is and may be "" when field 2 is missing.
		session.accountName = getField(prefFields, 2);
		// Protocol and host are only replaced by non-empty fields, so an empty field keeps "https"
		// or "localhost".
		if (!getField(prefFields, 3).isEmpty())
		{
			session.protocol = getField(prefFields, 3);
		}
		if (!getField(prefFields, 4).isEmpty())
		{
			session.host = getField(prefFields, 4);
		}
		// parseInt trims before parsing: "8443" or " 8443 " give 8443, while "" or "abc" throw
		// inside parseInt and keep 443.
		session.port = parseInt(getField(prefFields, 5), session.port);
		session.JSplitPaneFoldersAddressesDividerLocation = parseInt(getField(prefFields, 6), session.JSplitPaneFoldersAddressesDividerLocation);
		session.JSplitPaneMailClientDividerLocation = parseInt(getField(prefFields, 7), session.JSplitPaneMailClientDividerLocation);
		session.JSplitPaneMailsDividerLocation = parseInt(getField(prefFields, 8), session.JSplitPaneMailsDividerLocation);
		session.sortedColumnMailTable = parseInt(getField(prefFields, 9), session.sortedColumnMailTable);
		// Boolean fields accept only the exact texts "true" and "false"; "TRUE" or " true" keep
		// the default.
		session.ascendingOrderMailTable = parseBoolean(getField(prefFields, 10), session.ascendingOrderMailTable);
		session.playNewMailsSound = parseBoolean(getField(prefFields, 11), session.playNewMailsSound);
		session.textHTMLSelected = parseBoolean(getField(prefFields, 12), session.textHTMLSelected);
		// Template names are stored as text only; they are turned into template objects later,
		// when setTemplates receives the loaded map.
		session.lastUsedTemplateNewMailName = getField(prefFields, 13);
		session.lastUsedTemplateReplyName = getField(prefFields, 14);
		session.lastUsedTemplateReplyAllName = getField(prefFields, 15);
		session.lastUsedTemplateForwardName = getField(prefFields, 16);
		session.lookAndFeelClassName = getField(prefFields, 17);
		session.periodOfMails = parseInt(getField(prefFields, 18), session.periodOfMails);
		// See parseColumnWidths for the "index=width" format; an empty or fully invalid field
		// keeps the default array.
		session.columnWidthsMailTable = parseColumnWidths(getField(prefFields, 19), session.columnWidthsMailTable);
		session.sortedColumnCalendarEntriesTable = parseInt(getField(prefFields, 20), session.sortedColumnCalendarEntriesTable);
		session.ascendingOrderCalendarEntriesTable = parseBoolean(getField(prefFields, 21), session.ascendingOrderCalendarEntriesTable);
		session.columnWidthsCalendarEntriesTable = parseColumnWidths(getField(prefFields, 22), session.columnWidthsCalendarEntriesTable);
		session.JSplitPaneAddressBookFormDividerLocation = parseInt(getField(prefFields, 23), session.JSplitPaneAddressBookFormDividerLocation);
		session.JSplitPaneAddAddressFormDividerLocation = parseInt(getField(prefFields, 24), session.JSplitPaneAddAddressFormDividerLocation);
		session.JSplitPaneCalendarFormDividerLocation = parseInt(getField(prefFields, 25), session.JSplitPaneCalendarFormDividerLocation);
		session.playReminderSound = parseBoolean(getField(prefFields, 26), session.playReminderSound);
		session.sortedColumnFilesTable = parseInt(getField(prefFields, 27), session.sortedColumnFilesTable);
		session.ascendingOrderFilesTable = parseBoolean(getField(prefFields, 28), session.ascendingOrderFilesTable);
		session.columnWidthsFilesTable = parseColumnWidths(getField(prefFields, 29), session.columnWidthsFilesTable);
		session.JSplitPaneFileManagementFormDividerLocation = parseInt(getField(prefFields, 30), session.JSplitPaneFileManagementFormDividerLocation);
		session.sortedColumnAddressBookTable = parseInt(getField(prefFields, 31), session.sortedColumnAddressBookTable);
		session.ascendingOrderAddressBookTable = parseBoolean(getField(prefFields, 32), session.ascendingOrderAddressBookTable);
		session.columnWidthsAddressBookTable = parseColumnWidths(getField(prefFields, 33), session.columnWidthsAddressBookTable);
		session.sortedColumnAddAddressesTable = parseInt(getField(prefFields, 34), session.sortedColumnAddAddressesTable);
		session.ascendingOrderAddAddressesTable = parseBoolean(getField(prefFields, 35), session.ascendingOrderAddAddressesTable);
		session.columnWidthsAddAddressesTable = parseColumnWidths(getField(prefFields, 36), session.columnWidthsAddAddressesTable);
		session.sortedColumnAddressTableMainform = parseInt(getField(prefFields, 37), session.sortedColumnAddressTableMainform);
		session.ascendingOrderAddressTableMainform = parseBoolean(getField(prefFields, 38), session.ascendingOrderAddressTableMainform);
		session.columnWidthsAddressTableMainForm = parseColumnWidths(getField(prefFields, 39), session.columnWidthsAddressTableMainForm);
		session.lastSelectedFolderName = getField(prefFields, 40);
		session.JSplitPaneAccountManagementFormHDividerLocation = parseInt(getField(prefFields, 41), session.JSplitPaneAccountManagementFormHDividerLocation);
		session.JSplitPaneAccountManagementFormVDividerLocation = parseInt(getField(prefFields, 42), session.JSplitPaneAccountManagementFormVDividerLocation);
		session.sortedColumnAccountsTable = parseInt(getField(prefFields, 43), session.sortedColumnAccountsTable);
		session.ascendingOrderAccountsTable = parseBoolean(getField(prefFields, 44), session.ascendingOrderAccountsTable);
		session.columnWidthsAccountsTable = parseColumnWidths(getField(prefFields, 45), session.columnWidthsAccountsTable);
		// Only the dictionary name is read here; the dictionary itself is loaded lazily by
		// getDictionary.
		session.loadedDicName = getField(prefFields, 46);
		// Parsed as long because it holds a point of time in milliseconds, which exceeds the int
		// range.
		session.calendarLastLoadedOrLastLogout = parseLong(getField(prefFields, 47), session.calendarLastLoadedOrLastLogout);
		session.setMailsReadState = parseInt(getField(prefFields, 48), session.setMailsReadState);
		session.knownQuestionsAndAnswersString = getField(prefFields, 49);
		session.usedQuestionsAndAnswersString = getField(prefFields, 50);
		session.blockImages = parseBoolean(getField(prefFields, 51), session.blockImages);
		session.sortedColumnAttachFilesTable = parseInt(getField(prefFields, 52), session.sortedColumnAttachFilesTable);
		session.ascendingOrderAttachFilesTable = parseBoolean(getField(prefFields, 53), session.ascendingOrderAttachFilesTable);
		session.columnWidthsAttachFilesTable = parseColumnWidths(getField(prefFields, 54), session.columnWidthsAttachFilesTable);
		session.JSplitPaneAttachFilesFormDividerLocation = parseInt(getField(prefFields, 55), session.JSplitPaneAttachFilesFormDividerLocation);
		session.GUIFontSize = parseInt(getField(prefFields, 56), session.GUIFontSize);
		// The labels can only be set after field 2 has provided the account name.
		AddressBook.setLabel(session.accountName, session.addressBook);
		FBMSCalendar.setLabel(session.accountName, session.calendar);
		FileFolder.setLabel(session.accountName, session.files);
		// The menu text is set last so it reflects the final account, protocol, host and port.
		session.setText(session.toString());
		return session;
	}

	/**
	 * A null list, an index past the end (a line with fewer fields) or a null element all give "",
	 * so every parse helper always receives a non-null string.
	 */
	private static String getField(ArrayList<String> prefFields, int index)
	{
		if (prefFields == null || index >= prefFields.size() || prefFields.get(index) == null)
		{
			return "";
		}
		return prefFields.get(index);
	}

	/**
	 * Catching Throwable turns every parse failure into the default: "" , "12px" and the
	 * overflowing "3000000000" all return defaultValue, while " 12 " returns 12 after trim.
	 */
	private static int parseInt(String value, int defaultValue)
	{
		try
		{
			return Integer.parseInt(value.trim());
		}
		catch (Throwable t)
		{
			return defaultValue;
		}
	}

	/**
	 * Same rule as parseInt for long values; an unparseable or overflowing text returns
	 * defaultValue.
	 */
	private static long parseLong(String value, long defaultValue)
	{
		try
		{
			return Long.parseLong(value.trim());
		}
		catch (Throwable t)
		{
			return defaultValue;
		}
	}

	/**
	 * Comparison is exact and case-sensitive with no trimming, so anything but "true" or "false"
	 * keeps the default.
	 */
	private static boolean parseBoolean(String value, boolean defaultValue)
	{
		if (value.equals("true"))
		{
			return true;
		}
		if (value.equals("false"))
		{
			return false;
		}
		return defaultValue;
	}

	/* column widths are written as "index=width" items, each followed by GeneralHelper.sep2Str */
	private static int[] parseColumnWidths(String value, int[] defaultValue)
	{
		// An empty field returns the very default array passed in, not a copy.
		if (value.isEmpty())
		{
			return defaultValue;
		}
		// Starting from an empty array makes a stored value replace the default widths completely
		// rather than merging with them.
		int[] columnWidths = new int[0];
		for (String item : GeneralHelper.nonRegexSplit(value, GeneralHelper.sep2Str))
		{
			// indexOf gives -1 when there is no '=' and 0 when '=' comes first; both leave no
			// column index, so the item is skipped, as is any empty item.
			int index = item.indexOf('=');
			if (index <= 0)
			{
				continue;
			}
			// A non-numeric index or width becomes -1 and is rejected by the range check that
			// follows.
			int columnIndex = parseInt(item.substring(0, index), -1);
			int width = parseInt(item.substring(index + 1), -1);
			// Column indexes are limited to 0..100 so a stored value cannot make the array grow
			// without bound; negative widths are dropped. Example "2=120" then "0=60": the first
			// gives [75, 75, 120], the second sets index 0 to give [60, 75, 120].
			if (columnIndex < 0 || columnIndex > 100 || width < 0)
			{
				continue;
			}
			columnWidths = setColumnWidth(columnIndex, width, columnWidths);
		}
		// If no item was valid the default array is kept instead of an empty one.
		if (columnWidths.length == 0)
		{
			return defaultValue;
		}
		return columnWidths;
	}

	/* sets a width; a new array is made if the column index is beyond the array (new columns get 75) */
	private static int[] setColumnWidth(int columnIndex, int width, int[] columnWidths)
	{
		// A negative index leaves the array untouched and returns it.
		if (columnIndex < 0)
		{
			return columnWidths;
		}
		// Growing copies the old widths and fills every new slot with 75; for example setting
		// column 3 to 200 on [60] gives [60, 75, 75, 200]. A new array is returned only when
		// growing, otherwise the given array is changed in place, so callers must always store the
		// result.
		if (columnIndex >= columnWidths.length)
		{
			int[] newColumnWidths = new int[columnIndex + 1];
			for (int i = 0; i < newColumnWidths.length; i++)
			{
				newColumnWidths[i] = i < columnWidths.length ? columnWidths[i] : 75;
			}
			columnWidths = newColumnWidths;
		}
		// This helper applies no upper limit on columnIndex; the array grows to whatever index the
		// caller passes.
		columnWidths[columnIndex] = width;
		return columnWidths;
	}

	/* Server and account */

	public static String getProtocol(Session session) { return session.protocol; }

	/**
	 * The protocol, host and port setters refresh the menu text because toString is built from
	 * these values; a null protocol makes the text "".
	 */
	public static void setProtocol(String protocol, Session session) { session.protocol = protocol; session.setText(session.toString()); }

	public static String getHost(Session session) { return session.host; }

	public static void setHost(String host, Session session) { session.host = host; session.setText(session.toString()); }

	public static int getPort(Session session) { return session.port; }

	public static void setPort(int port, Session session) { session.port = port; session.setText(session.toString()); }

	public static String getAccountName(Session session) { return session.accountName; }

	/** Sets the account name (also the label of the own address book, calendar and files). */
	public static void setAccountName(String accountName, Session session)
	{
		// The own address book, calendar and files carry the account name as label, so they are
		// relabelled together with the menu text.
		session.accountName = accountName;
		AddressBook.setLabel(accountName, session.addressBook);
		FBMSCalendar.setLabel(accountName, session.calendar);
		FileFolder.setLabel(accountName, session.files);
		session.setText(session.toString());
	}

	/** Language (text ID -> text) of this session. */
	public static HashMap<Integer, String> getIDTextMapping(Session session)
	{
		// A null mapping means the session has no own language, so the global mapping is read at
		// each call and follows any change of the system language.
		if (session.IDTextMapping == null)
		{
			return GeneralHelper.currentIDTextMapping;
		}
		return session.IDTextMapping;
	}

	/**
	 * Passing null returns the session to the system language through getIDTextMapping.
	 */
	public static void setIDTextMapping(HashMap<Integer, String> IDTextMapping, Session session) { session.IDTextMapping = IDTextMapping; }

	/* Data of the login answer */

	public static String getSessionID(Session session) { return session.sessionID; }

	/**
	 * The session ID and the other login-answer setters store the value without checking it.
	 */
	public static void setSessionID(String sessionID, Session session) { session.sessionID = sessionID; }

	public static String getDomain(Session session) { return session.domain; }

	public static void setDomain(String domain, Session session) { session.domain = domain; }

	public static boolean getIsAdminAccountSession(Session session) { return session.isAdminAccountSession; }

	public static void setIsAdminAccountSession(boolean isAdminAccountSession, Session session) { session.isAdminAccountSession = isAdminAccountSession; }

	/** All mail domains of the server (admin only). */
	public static HashSet<String> getDomainsAdminAccount(Session session) { return session.domainsAdminAccount; }

	/**
	 * The set is stored as given; later changes to that set by the caller are seen through the
	 * getter.
	 */
	public static void setDomainsAdminAccount(HashSet<String> domainsAdminAccount, Session session) { session.domainsAdminAccount = domainsAdminAccount; }

	/** Alias local parts of the account. */
	public static ArrayList<String> getAliases(Session session) { return session.aliases; }

	public static void setAliases(ArrayList<String> aliases, Session session) { session.aliases = aliases; }

	public static HashSet<String> getBlacklist(Session session) { return session.blacklist; }

	public static void setBlacklist(HashSet<String> blacklist, Session session) { session.blacklist = blacklist; }

	public static HashSet<String> getWhitelist(Session session) { return session.whitelist; }

	public static void setWhitelist(HashSet<String> whitelist, Session session) { session.whitelist = whitelist; }

	public static boolean getPublicFilesEnabled(Session session) { return session.publicFilesEnabled; }

	public static void setPublicFilesEnabled(boolean publicFilesEnabled, Session session) { session.publicFilesEnabled = publicFilesEnabled; }

	public static boolean getPublicAddressDataEnabled(Session session) { return session.publicAddressDataEnabled; }

	public static void setPublicAddressDataEnabled(boolean publicAddressDataEnabled, Session session) { session.publicAddressDataEnabled = publicAddressDataEnabled; }

	public static boolean getPublicCalendarEntriesEnabled(Session session) { return session.publicCalendarEntriesEnabled; }

	public static void setPublicCalendarEntriesEnabled(boolean publicCalendarEntriesEnabled, Session session) { session.publicCalendarEntriesEnabled = publicCalendarEntriesEnabled; }

	public static long getStorageQuotaInByte(Session session) { return session.storageQuotaInByte; }

	public static void setStorageQuotaInByte(long storageQuotaInByte, Session session) { session.storageQuotaInByte = storageQuotaInByte; }

	public static long getUsedStorageInByte(Session session) { return session.usedStorageInByte; }

	public static void setUsedStorageInByte(long usedStorageInByte, Session session) { session.usedStorageInByte = usedStorageInByte; }

	public static void decreaseUsedStorageInByte(long numberOfBytes, Session session)
	{
		// Locks on the session object itself, which is also the Swing menu, so it serializes with
		// any other code synchronizing on this session.
		synchronized (session)
		{
			// The result is clamped at zero: used 100 minus 150 gives 0, not -50; a negative
			// numberOfBytes raises the count.
			session.usedStorageInByte = Math.max(0, session.usedStorageInByte - numberOfBytes);
		}
	}

	public static boolean getUserMustChangePassword(Session session) { return session.userMustChangePassword; }

	public static void setUserMustChangePassword(boolean userMustChangePassword, Session session) { session.userMustChangePassword = userMustChangePassword; }

	/** SMTP account of the FB-MailService for sending and saving mails. */
	public static SMTPAccount getFBMailServiceSMTPAccount(Session session) { return session.FBMailServiceSMTPAccount; }

	public static void setFBMailServiceSMTPAccount(SMTPAccount FBMailServiceSMTPAccount, Session session) { session.FBMailServiceSMTPAccount = FBMailServiceSMTPAccount; }

	/** Other SMTP settings of the user (null = none). */
	public static SMTPAccount getSMTPSettings(Session session) { return session.SMTPSettings; }

	public static void setSMTPSettings(SMTPAccount SMTPSettings, Session session) { session.SMTPSettings = SMTPSettings; }

	/** Sender address of the other SMTP settings (null = none). */
	public static MailAddress getSenderAddressOfSMTPAccount(Session session)
	{
		// Without other SMTP settings there is no sender address, so null is returned.
		if (session.SMTPSettings == null)
		{
			return null;
		}
		return SMTPAccount.getSenderMailAddress(session.SMTPSettings);
	}

	/* Notify request (server push) */

	public static Socket getNotifySocket(Session session) { return session.notifySocket; }

	/**
	 * The socket stored here is the one stopNotify closes to break off a running request.
	 */
	public static void setNotifySocket(Socket notifySocket, Session session) { session.notifySocket = notifySocket; }

	public static Thread getNotifyThread(Session session) { return session.notifyThread; }

	/** Sets the thread of the notify requests (before it is started); a thread (not null) sets the running flag. */
	public static void setNotifyThread(Thread notifyThread, Session session)
	{
		// The running flag is derived from the thread: any non-null thread marks notify requests
		// as wanted, and setting null clears the flag.
		session.notifyThread = notifyThread;
		// notifyRunning is volatile, so the notify thread sees changes made by setNotifyThread,
		// setNotifyRunning or stopNotify from another thread.
		session.notifyRunning = notifyThread != null;
	}

	/** true while notify requests shall be made. */
	public static boolean getNotifyRunning(Session session) { return session.notifyRunning; }

	/** true if notify requests shall not be made (any more), see stopNotify. */
	public static boolean getNotifyStopped(Session session) { return !session.notifyRunning; }

	/**
	 * Changes only the flag; the thread and socket fields stay as they are.
	 */
	public static void setNotifyRunning(boolean notifyRunning, Session session) { session.notifyRunning = notifyRunning; }

	/** Ends the notify requests: clears the running flag, closes the socket of the open request and interrupts the thread. */
	public static void stopNotify(Session session)
	{
		// The flag is cleared first, so when closing the socket or the interrupt wakes the notify
		// thread, getNotifyRunning already reports false.
		session.notifyRunning = false;
		// The socket is read into a local and the field nulled before closing, so a second call
		// finds null and skips the close; errors of close are ignored.
		Socket socket = session.notifySocket;
		session.notifySocket = null;
		if (socket != null)
		{
			try
			{
				socket.close();
			}
			catch (Throwable t)
			{
			}
		}
		// Same pattern for the thread: the field is cleared before the interrupt so repeated calls
		// do nothing more.
		Thread thread = session.notifyThread;
		session.notifyThread = null;
		// When stopNotify is called from the notify thread itself, it is not interrupted, so its
		// own interrupt flag is left unset.
		if (thread != null && thread != Thread.currentThread())
		{
			thread.interrupt();
		}
	}

	/* Folders */

	public static MailFolder getRootFolder(Session session) { return session.rootFolder; }

	public static void setRootFolder(MailFolder rootFolder, Session session) { session.rootFolder = rootFolder; }

	public static MailFolder getInboxFolder(Session session) { return session.inboxFolder; }

	public static void setInboxFolder(MailFolder inboxFolder, Session session) { session.inboxFolder = inboxFolder; }

	public static MailFolder getSentFolder(Session session) { return session.sentFolder; }

	public static void setSentFolder(MailFolder sentFolder, Session session) { session.sentFolder = sentFolder; }

	public static MailFolder getDeletedFolder(Session session) { return session.deletedFolder; }

	public static void setDeletedFolder(MailFolder deletedFolder, Session session) { session.deletedFolder = deletedFolder; }

	public static MailFolder getDraftsFolder(Session session) { return session.draftsFolder; }

	public static void setDraftsFolder(MailFolder draftsFolder, Session session) { session.draftsFolder = draftsFolder; }

	public static MailFolder getSpamFolder(Session session) { return session.spamFolder; }

	public static void setSpamFolder(MailFolder spamFolder, Session session) { session.spamFolder = spamFolder; }

	public static MailFolder getSharedFolder(Session session) { return session.sharedFolder; }

	public static void setSharedFolder(MailFolder sharedFolder, Session session) { session.sharedFolder = sharedFolder; }

	public static MailFolder getLastSelectedFolder(Session session) { return session.lastSelectedFolder; }

	/** Sets the selected folder (and remembers its name for the next login); null keeps the name. */
	public static void setLastSelectedFolder(MailFolder lastSelectedFolder, Session session)
	{
		// A null folder clears the reference but keeps lastSelectedFolderName, so the saved name
		// survives for the next login.
		session.lastSelectedFolder = lastSelectedFolder;
		if (lastSelectedFolder != null)
		{
			session.lastSelectedFolderName = MailFolder.getFolderName(lastSelectedFolder);
		}
	}

	/** Forgets the selected folder (logout), its name is kept. */
	public static void setLastSelectedFolderNull(Session session) { session.lastSelectedFolder = null; }

	public static String getLastSelectedFolderName(Session session) { return session.lastSelectedFolderName; }

	/**
	 * The folder with this ID: searched in the folder tree, then among the folders added by addFolder.
	 * @return The folder, null if unknown.
	 */
	public static MailFolder getFolder(String folderID, Session session)
	{
		// The tree is walked breadth-first from the root, so the root and the shallowest match
		// come first; a folder in the tree wins over an entry with the same ID in otherFolders.
		MailFolder rootFolder = session.rootFolder;
		if (rootFolder != null)
		{
			Enumeration<?> nodes = rootFolder.breadthFirstEnumeration();
			while (nodes.hasMoreElements())
			{
				Object node = nodes.nextElement();
				// Nodes that are not MailFolder instances are skipped; a null folderID matches no
				// tree node because equals(null) is false.
				if (node instanceof MailFolder && MailFolder.getFolderID((MailFolder) node).equals(folderID))
				{
					return (MailFolder) node;
				}
			}
		}
		// otherFolders is guarded by its own monitor in both get and put; an unknown ID returns
		// null.
		synchronized (session.otherFolders)
		{
			return session.otherFolders.get(folderID);
		}
	}

	/** Registers a folder that is not (yet) in the folder tree. */
	public static void addFolder(String folderID, MailFolder folder, Session session)
	{
		// Registering an ID that already exists replaces the earlier folder.
		synchronized (session.otherFolders)
		{
			session.otherFolders.put(folderID, folder);
		}
	}

	/** true if external images of mails of the folder are blocked (always in the spam folder). */
	public static boolean getBlockImagesInFolder(MailFolder folder, Session session)
	{
		// With no session, images are blocked.
		if (session == null)
		{
			return true;
		}
		// Mails in a spam folder always have images blocked, whatever the blockImages preference
		// says.
		if (folder != null && MailFolder.getIsSpamFolder(folder))
		{
			return true;
		}
		return session.blockImages;
	}

	/** Mails newer than this point of time are loaded (0 = all), see periodOfMails. */
	public static long getNewerThan(Session session)
	{
		// A period of 0 or less means no age limit, returned as 0.
		if (session.periodOfMails <= 0)
		{
			return 0;
		}
		// The L suffix makes the product long; in int arithmetic any period above 24 days (24 ×
		// 86400000 is close to the int limit) would overflow. Example: 30 days gives now minus
		// 2592000000 ms.
		return System.currentTimeMillis() - session.periodOfMails * 86400000L;
	}

	/* Address book, calendar, files, templates, POP3 accounts, dictionary */

	public static AddressBook getAddressBook(Session session) { return session.addressBook; }

	public static FBMSCalendar getCalendar(Session session) { return session.calendar; }

	public static FileFolder getFiles(Session session) { return session.files; }

	public static void addFileManagementForm(FileManagementForm fileManagementForm, Session session)
	{
		// The form list is guarded by its own monitor in add, remove and copy.
		synchronized (session.fileManagementForms)
		{
			session.fileManagementForms.add(fileManagementForm);
		}
	}

	public static void removeFileManagementForm(FileManagementForm fileManagementForm, Session session)
	{
		synchronized (session.fileManagementForms)
		{
			// Removes the first entry equal to the form; a form that was never added leaves the
			// list unchanged.
			session.fileManagementForms.remove(fileManagementForm);
		}
	}

	/** A copy of the list of open file management forms. */
	public static ArrayList<FileManagementForm> getFileManagementForms(Session session)
	{
		synchronized (session.fileManagementForms)
		{
			// A copy is returned so callers can iterate while forms are added or removed by other
			// threads.
			return new ArrayList<FileManagementForm>(session.fileManagementForms);
		}
	}

	/** Templates by name (synchronize on the map while iterating). */
	public static HashMap<String, Template> getTemplates(Session session) { return session.templates; }

	/** Sets the templates (e.g. of GeneralHelper.getTemplates) and finds the last used templates again by their names. */
	public static void setTemplates(HashMap<String, Template> templates, Session session)
	{
		// A null map is replaced by an empty one, so getTemplates never returns null after this
		// call.
		if (templates == null)
		{
			templates = new HashMap<String, Template>();
		}
		session.templates = templates;
		// Names are resolved under the map's lock so no other thread changes the map during the
		// four lookups.
		synchronized (templates)
		{
			// Each saved name is looked up again; a name no longer present, such as one for a
			// deleted template, falls back to emptyTemplate.
			session.lastUsedTemplateNewMail = getTemplate(session.lastUsedTemplateNewMailName, templates);
			session.lastUsedTemplateReply = getTemplate(session.lastUsedTemplateReplyName, templates);
			session.lastUsedTemplateReplyAll = getTemplate(session.lastUsedTemplateReplyAllName, templates);
			session.lastUsedTemplateForward = getTemplate(session.lastUsedTemplateForwardName, templates);
		}
	}

	private static Template getTemplate(String templateName, HashMap<String, Template> templates)
	{
		// A missing key, including an empty or unknown name, yields emptyTemplate instead of null.
		Template template = templates.get(templateName);
		return template == null ? emptyTemplate : template;
	}

	public static Template getLastUsedTemplateNewMail(Session session) { return session.lastUsedTemplateNewMail; }

	public static void setLastUsedTemplateNewMail(Template template, Session session)
	{
		// Null becomes emptyTemplate, and the saved name is taken from the stored template's
		// toString so that setTemplates can find it again at the next login.
		session.lastUsedTemplateNewMail = template == null ? emptyTemplate : template;
		session.lastUsedTemplateNewMailName = session.lastUsedTemplateNewMail.toString();
	}

	public static Template getLastUsedTemplateReply(Session session) { return session.lastUsedTemplateReply; }

	public static void setLastUsedTemplateReply(Template template, Session session)
	{
		session.lastUsedTemplateReply = template == null ? emptyTemplate : template;
		session.lastUsedTemplateReplyName = session.lastUsedTemplateReply.toString();
	}

	public static Template getLastUsedTemplateReplyAll(Session session) { return session.lastUsedTemplateReplyAll; }

	public static void setLastUsedTemplateReplyAll(Template template, Session session)
	{
		session.lastUsedTemplateReplyAll = template == null ? emptyTemplate : template;
		session.lastUsedTemplateReplyAllName = session.lastUsedTemplateReplyAll.toString();
	}

	public static Template getLastUsedTemplateForward(Session session) { return session.lastUsedTemplateForward; }

	public static void setLastUsedTemplateForward(Template template, Session session)
	{
		session.lastUsedTemplateForward = template == null ? emptyTemplate : template;
		session.lastUsedTemplateForwardName = session.lastUsedTemplateForward.toString();
	}

	public static ArrayList<POP3Account> getPOP3Accounts(Session session) { return session.POP3Accounts; }

	public static void setPOP3Accounts(ArrayList<POP3Account> POP3Accounts, Session session)
	{
		// A null list is replaced by an empty one, so the getter never returns null after this
		// call.
		session.POP3Accounts = POP3Accounts == null ? new ArrayList<POP3Account>() : POP3Accounts;
	}

	/** The dictionary of the spell check; the one of the preferences (loadedDicName) is loaded on first use. */
	public static FBMSDictionary getDictionary(Session session)
	{
		// The dictionary is loaded at most once: only if none is set yet, no load was tried, a
		// name is stored and that name is among the available dictionary files. If the name is not
		// available, the flag stays false and the check is repeated on later calls.
		if (session.dictionary == null && !session.dictionaryLoadTried && session.loadedDicName != null && !session.loadedDicName.isEmpty()
				&& GeneralHelper.availableDicFiles.containsKey(session.loadedDicName))
		{
			// The flag is set before loading, so a load that returns null is not retried;
			// setDictionary does not reset it.
			session.dictionaryLoadTried = true;
			session.dictionary = GeneralHelper.loadDictionary(session.loadedDicName);
		}
		return session.dictionary;
	}

	public static void setDictionary(FBMSDictionary dictionary, Session session)
	{
		// A non-null dictionary also updates the saved name; null clears only the object and keeps
		// the name.
		session.dictionary = dictionary;
		if (dictionary != null)
		{
			session.loadedDicName = FBMSDictionary.getDicName(dictionary);
		}
	}

	/* Preferences */

	public static String getKnownQuestionsAndAnswersString(FBMSStringBuilder sb, Session session) { return session.knownQuestionsAndAnswersString; }

	public static String getUsedQuestionsAndAnswersString(FBMSStringBuilder sb, Session session) { return session.usedQuestionsAndAnswersString; }

	public static int getJSplitPaneFoldersAddressesDividerLocation(Session session) { return session.JSplitPaneFoldersAddressesDividerLocation; }

	public static void setJSplitPaneFoldersAddressesDividerLocation(int JSplitPaneFoldersAddressesDividerLocation, Session session) { session.JSplitPaneFoldersAddressesDividerLocation = JSplitPaneFoldersAddressesDividerLocation; }

	public static int getJSplitPaneMailClientDividerLocation(Session session) { return session.JSplitPaneMailClientDividerLocation; }

	public static void setJSplitPaneMailClientDividerLocation(int JSplitPaneMailClientDividerLocation, Session session) { session.JSplitPaneMailClientDividerLocation = JSplitPaneMailClientDividerLocation; }

	public static int getJSplitPaneMailsDividerLocation(Session session) { return session.JSplitPaneMailsDividerLocation; }

	public static void setJSplitPaneMailsDividerLocation(int JSplitPaneMailsDividerLocation, Session session) { session.JSplitPaneMailsDividerLocation = JSplitPaneMailsDividerLocation; }

	/**
	 * The mail table sorts by column 6 in descending order until another choice is stored.
	 */
	public static int getSortedColumnMailTable(Session session) { return session.sortedColumnMailTable; }

	public static boolean getAscendingOrderMailTable(Session session) { return session.ascendingOrderMailTable; }

	public static boolean getPlayNewMailsSound(Session session) { return session.playNewMailsSound; }

	public static void setPlayNewMailsSound(boolean playNewMailsSound, Session session) { session.playNewMailsSound = playNewMailsSound; }

	public static boolean getTextHTMLSelected(Session session) { return session.textHTMLSelected; }

	public static void setTextHTMLSelected(boolean textHTMLSelected, Session session) { session.textHTMLSelected = textHTMLSelected; }

	public static String getLastUsedTemplateNewMailName(Session session) { return session.lastUsedTemplateNewMailName; }

	public static String getLastUsedTemplateReplyName(Session session) { return session.lastUsedTemplateReplyName; }

	public static String getLastUsedTemplateReplyAllName(Session session) { return session.lastUsedTemplateReplyAllName; }

	public static String getLastUsedTemplateForwardName(Session session) { return session.lastUsedTemplateForwardName; }

	public static String getLookAndFeelClassName(Session session) { return session.lookAndFeelClassName; }

	public static void setLookAndFeelClassName(String lookAndFeelClassName, Session session) { session.lookAndFeelClassName = lookAndFeelClassName; }

	public static int getPeriodOfMails(Session session) { return session.periodOfMails; }

	/**
	 * getNewerThan reads this value at each call, so a change takes effect on the next load.
	 */
	public static void setPeriodOfMails(int periodOfMails, Session session) { session.periodOfMails = periodOfMails; }

	/**
	 * The column width getters return the stored array itself, so changes made to it by the caller
	 * change the saved preference.
	 */
	public static int[] getColumnWidthsMailTable(Session session) { return session.columnWidthsMailTable; }

	public static int getSortedColumnCalendarEntriesTable(Session session) { return session.sortedColumnCalendarEntriesTable; }

	public static boolean getAscendingOrderCalendarEntriesTable(Session session) { return session.ascendingOrderCalendarEntriesTable; }

	public static int[] getColumnWidthsCalendarEntriesTable(Session session) { return session.columnWidthsCalendarEntriesTable; }

	public static int getJSplitPaneAddressBookFormDividerLocation(Session session) { return session.JSplitPaneAddressBookFormDividerLocation; }

	public static void setJSplitPaneAddressBookFormDividerLocation(int JSplitPaneAddressBookFormDividerLocation, Session session) { session.JSplitPaneAddressBookFormDividerLocation = JSplitPaneAddressBookFormDividerLocation; }

	public static int getJSplitPaneAddAddressFormDividerLocation(Session session) { return session.JSplitPaneAddAddressFormDividerLocation; }

	public static void setJSplitPaneAddAddressFormDividerLocation(int JSplitPaneAddAddressFormDividerLocation, Session session) { session.JSplitPaneAddAddressFormDividerLocation = JSplitPaneAddAddressFormDividerLocation; }

	public static int getJSplitPaneCalendarFormDividerLocation(Session session) { return session.JSplitPaneCalendarFormDividerLocation; }

	public static void setJSplitPaneCalendarFormDividerLocation(int JSplitPaneCalendarFormDividerLocation, Session session) { session.JSplitPaneCalendarFormDividerLocation = JSplitPaneCalendarFormDividerLocation; }

	public static boolean getPlayReminderSound(Session session) { return session.playReminderSound; }

	public static void setPlayReminderSound(boolean playReminderSound, Session session) { session.playReminderSound = playReminderSound; }

	public static int getSortedColumnFilesTable(Session session) { return session.sortedColumnFilesTable; }

	public static boolean getAscendingOrderFilesTable(Session session) { return session.ascendingOrderFilesTable; }

	public static int[] getColumnWidthsFilesTable(Session session) { return session.columnWidthsFilesTable; }

	public static int getJSplitPaneFileManagementFormDividerLocation(Session session) { return session.JSplitPaneFileManagementFormDividerLocation; }

	public static void setJSplitPaneFileManagementFormDividerLocation(int JSplitPaneFileManagementFormDividerLocation, Session session) { session.JSplitPaneFileManagementFormDividerLocation = JSplitPaneFileManagementFormDividerLocation; }

	public static int getSortedColumnAddressBookTable(Session session) { return session.sortedColumnAddressBookTable; }

	public static boolean getAscendingOrderAddressBookTable(Session session) { return session.ascendingOrderAddressBookTable; }

	public static int[] getColumnWidthsAddressBookTable(Session session) { return session.columnWidthsAddressBookTable; }

	public static int getSortedColumnAddAddressesTable(Session session) { return session.sortedColumnAddAddressesTable; }

	public static boolean getAscendingOrderAddAddressesTable(Session session) { return session.ascendingOrderAddAddressesTable; }

	public static int[] getColumnWidthsAddAddressesTable(Session session) { return session.columnWidthsAddAddressesTable; }

	public static int getSortedColumnAddressTableMainform(Session session) { return session.sortedColumnAddressTableMainform; }

	public static boolean getAscendingOrderAddressTableMainform(Session session) { return session.ascendingOrderAddressTableMainform; }

	public static int[] getColumnWidthsAddressTableMainForm(Session session) { return session.columnWidthsAddressTableMainForm; }

	public static int getJSplitPaneAccountManagementFormHDividerLocation(Session session) { return session.JSplitPaneAccountManagementFormHDividerLocation; }

	public static void setJSplitPaneAccountManagementFormHDividerLocation(int JSplitPaneAccountManagementFormHDividerLocation, Session session) { session.JSplitPaneAccountManagementFormHDividerLocation = JSplitPaneAccountManagementFormHDividerLocation; }

	public static int getJSplitPaneAccountManagementFormVDividerLocation(Session session) { return session.JSplitPaneAccountManagementFormVDividerLocation; }

	public static void setJSplitPaneAccountManagementFormVDividerLocation(int JSplitPaneAccountManagementFormVDividerLocation, Session session) { session.JSplitPaneAccountManagementFormVDividerLocation = JSplitPaneAccountManagementFormVDividerLocation; }

	public static int getSortedColumnAccountsTable(Session session) { return session.sortedColumnAccountsTable; }

	public static boolean getAscendingOrderAccountsTable(Session session) { return session.ascendingOrderAccountsTable; }

	public static int[] getColumnWidthsAccountsTable(Session session) { return session.columnWidthsAccountsTable; }

	public static String getLoadedDicName(Session session) { return session.loadedDicName; }

	public static void setLoadedDicName(String loadedDicName, Session session) { session.loadedDicName = loadedDicName; }

	public static long getCalendarLastLoadedOrLastLogout(Session session) { return session.calendarLastLoadedOrLastLogout; }

	/**
	 * Reminders before this point of time are not shown again, so it is set when the calendar is
	 * loaded or the session logs out.
	 */
	public static void setCalendarLastLoadedOrLastLogout(long calendarLastLoadedOrLastLogout, Session session) { session.calendarLastLoadedOrLastLogout = calendarLastLoadedOrLastLogout; }

	public static int getSetMailsReadState(Session session) { return session.setMailsReadState; }

	/**
	 * -1 means an opened mail is never set read automatically; other values are stored without
	 * checks.
	 */
	public static void setSetMailsReadState(int setMailsReadState, Session session) { session.setMailsReadState = setMailsReadState; }

	public static boolean getBlockImages(Session session) { return session.blockImages; }

	public static void setBlockImages(boolean blockImages, Session session) { session.blockImages = blockImages; }

	public static int getSortedColumnAttachFilesTable(Session session) { return session.sortedColumnAttachFilesTable; }

	public static boolean getAscendingOrderAttachFilesTable(Session session) { return session.ascendingOrderAttachFilesTable; }

	public static int[] getColumnWidthsAttachFilesTable(Session session) { return session.columnWidthsAttachFilesTable; }

	public static int getJSplitPaneAttachFilesFormDividerLocation(Session session) { return session.JSplitPaneAttachFilesFormDividerLocation; }

	public static void setJSplitPaneAttachFilesFormDividerLocation(int JSplitPaneAttachFilesFormDividerLocation, Session session) { session.JSplitPaneAttachFilesFormDividerLocation = JSplitPaneAttachFilesFormDividerLocation; }

	public static int getGUIFontSize(Session session) { return session.GUIFontSize; }

	/**
	 * Stored without range checks; construct falls back to 12 only when the saved field cannot be
	 * parsed.
	 */
	public static void setGUIFontSize(int GUIFontSize, Session session) { session.GUIFontSize = GUIFontSize; }

	/** Sets the sorted column and the sort order of the table. */
	public static void setSortedColumnMailTable(int sortedColumn, boolean ascendingOrder, Session session)
	{
		// Column and order are always set together so the saved sort stays consistent.
		session.sortedColumnMailTable = sortedColumn;
		session.ascendingOrderMailTable = ascendingOrder;
	}

	/** Sets the width of a column of the table. */
	public static void setColumnWidthMailTable(int columnIndex, int width, Session session)
	{
		// The result of setColumnWidth is assigned back because it may be a new, longer array;
		// with no stored widths, setting column 3 to 200 gives [75, 75, 75, 200].
		session.columnWidthsMailTable = setColumnWidth(columnIndex, width, session.columnWidthsMailTable);
	}

	/** Sets the sorted column and the sort order of the table. */
	public static void setSortedColumnCalendarEntriesTable(int sortedColumn, boolean ascendingOrder, Session session)
	{
		session.sortedColumnCalendarEntriesTable = sortedColumn;
		session.ascendingOrderCalendarEntriesTable = ascendingOrder;
	}

	/** Sets the width of a column of the table. */
	public static void setColumnWidthCalendarEntriesTable(int columnIndex, int width, Session session)
	{
		// Same growth rule as the mail table; the calendar table starts with no stored widths.
		session.columnWidthsCalendarEntriesTable = setColumnWidth(columnIndex, width, session.columnWidthsCalendarEntriesTable);
	}

	/** Sets the sorted column and the sort order of the table. */
	public static void setSortedColumnFilesTable(int sortedColumn, boolean ascendingOrder, Session session)
	{
		session.sortedColumnFilesTable = sortedColumn;
		session.ascendingOrderFilesTable = ascendingOrder;
	}

	/** Sets the width of a column of the table. */
	public static void setColumnWidthFilesTable(int columnIndex, int width, Session session)
	{
		// Same growth rule; the result replaces the stored array.
		session.columnWidthsFilesTable = setColumnWidth(columnIndex, width, session.columnWidthsFilesTable);
	}

	/** Sets the sorted column and the sort order of the table. */
	public static void setSortedColumnAddressBookTable(int sortedColumn, boolean ascendingOrder, Session session)
	{
		session.sortedColumnAddressBookTable = sortedColumn;
		session.ascendingOrderAddressBookTable = ascendingOrder;
	}

	/** Sets the width of a column of the table. */
	public static void setColumnWidthAddressBookTable(int columnIndex, int width, Session session)
	{
		// Same growth rule; the result replaces the stored array.
		session.columnWidthsAddressBookTable = setColumnWidth(columnIndex, width, session.columnWidthsAddressBookTable);
	}

	/** Sets the sorted column and the sort order of the table. */
	public static void setSortedColumnAddAddressesTable(int sortedColumn, boolean ascendingOrder, Session session)
	{
		session.sortedColumnAddAddressesTable = sortedColumn;
		session.ascendingOrderAddAddressesTable = ascendingOrder;
	}

	/** Sets the width of a column of the table. */
	public static void setColumnWidthAddAddressesTable(int columnIndex, int width, Session session)
	{
		// Same growth rule; the result replaces the stored array.
		session.columnWidthsAddAddressesTable = setColumnWidth(columnIndex, width, session.columnWidthsAddAddressesTable);
	}

	/** Sets the sorted column and the sort order of the table. */
	public static void setSortedColumnAddressTableMainform(int sortedColumn, boolean ascendingOrder, Session session)
	{
		session.sortedColumnAddressTableMainform = sortedColumn;
		session.ascendingOrderAddressTableMainform = ascendingOrder;
	}

	/** Sets the width of a column of the table. */
	public static void setColumnWidthAddressTableMainForm(int columnIndex, int width, Session session)
	{
		// Same growth rule; the result replaces the stored array.
		session.columnWidthsAddressTableMainForm = setColumnWidth(columnIndex, width, session.columnWidthsAddressTableMainForm);
	}

	/** Sets the sorted column and the sort order of the table. */
	public static void setSortedColumnAccountsTable(int sortedColumn, boolean ascendingOrder, Session session)
	{
		session.sortedColumnAccountsTable = sortedColumn;
		session.ascendingOrderAccountsTable = ascendingOrder;
	}

	/** Sets the width of a column of the table. */
	public static void setColumnWidthAccountsTable(int columnIndex, int width, Session session)
	{
		// Same growth rule; the result replaces the stored array.
		session.columnWidthsAccountsTable = setColumnWidth(columnIndex, width, session.columnWidthsAccountsTable);
	}

	/** Sets the sorted column and the sort order of the table. */
	public static void setSortedColumnAttachFilesTable(int sortedColumn, boolean ascendingOrder, Session session)
	{
		session.sortedColumnAttachFilesTable = sortedColumn;
		session.ascendingOrderAttachFilesTable = ascendingOrder;
	}

	/** Sets the width of a column of the table. */
	public static void setColumnWidthAttachFilesTable(int columnIndex, int width, Session session)
	{
		// Starting from the preset six widths, setting column 7 to 50 gives [60, 250, 90, 120,
		// 130, 90, 75, 50], with the new index 6 filled with 75.
		session.columnWidthsAttachFilesTable = setColumnWidth(columnIndex, width, session.columnWidthsAttachFilesTable);
	}

	/** Text of the session: account, protocol, host and port (key in GeneralHelper.formerSessions). */
	@Override
	public String toString()
	{
		// Only a null protocol (possible through setProtocol) gives the empty text.
		if (this.protocol == null)
		{
			return "";
		}
		return this.accountName + " (" + this.protocol + "://" + this.host + ":" + this.port + ")";
	}
}
