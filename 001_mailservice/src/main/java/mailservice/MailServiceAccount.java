package mailservice;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TreeMap;
import java.util.UUID;

public class MailServiceAccount {    
    public static final long defaultStorageQuotaInByte = 100l*1024*1024;

    public static final int defaultNumberOfRecipientsAllowedToAddressPerDay = 144;
    /**
     * the GUID of the account, also the name of the account root folder
    */
    private FBMSString accountID = FBMSString.emptyString;
    /**
     * the lower case name of the account, may contain the domain part
     */
    private FBMSString accountName = FBMSString.emptyString;
    /**
     * the lower case domain of the account
     * for the admin account this is the host name of the SMTP server
     */
    private FBMSString accountDomainToLower = FBMSString.emptyString;
    private Domain accountDomain = null;
    /**
     * the type of the account
     */
    private boolean isAdminAccount = false;
    private final Object templatesAccessLock = new Object();
    private HashMap<FBMSString,Template> templates = null;
    private final Object addressBookAccessLock = new Object();
    private HashMap<FBMSString,AddressData> addressBook = null;
    private HashSet<FBMSString> containingMailAddresses = null;
    private HashMap<FBMSString,ArrayList<FBMSString>> addressGroups = null;
    //stored in the account data file, so it is known without loading the address book
    private boolean hasPublicAddressData = false; 
    private final Object calendarAccessLock = new Object();
    private HashMap<FBMSString,CalendarEntry> calendar = null;
    private boolean hasPublicCalendarEntries = false; 
    private final Object filesAccessLock = new Object();
    private HashMap<FBMSString,FileInfo> files = null;
    private boolean hasPublicFiles = false;
    private boolean hasReminderEntries = false;
    private final HashSet<Session> currentSessions = new HashSet<>();
    private final TreeMap<Integer,POP3Account> pop3Accounts = new TreeMap<>();//with a key for ordering
    private SMTPAccount smtpAccount = new SMTPAccount();
    //the number of recipients this account may address per day
    private int numberOfRecipientsAllowedToAddressPerDay = defaultNumberOfRecipientsAllowedToAddressPerDay;
    private FBMSString loginPassword = FBMSString.emptyString;
    //user needs a new password before logging in
    private boolean userMustChangePassword = false;
    //the keys are random GUIDs without dashes, unique for this account
    private FBMSString k1;//the first key to de/encrypt the file
    private FBMSString k2;//the second key to de/encrypt the file
    private FBMSString k3;//the third key to de/encrypt the file
    private FBMSString k4;//the fourth key to de/encrypt the file
    private boolean markInSubject = false;
    private FBMSString subjectMarker = FBMSString.emptyString;
    private final HashSet<FBMSString> aliasesToLower = new HashSet<>();
    private final Object knownAddressesAndDomainsLock = new Object();
    private HashMap<FBMSString,MailInfo> knownDomains = null;//key: domain, value: the last known valid mail info reference
    private boolean metaDataFileMustBeWritten = false;
    private HashSet<MailAddress> allAllowedAddresses = null;
    private HashSet<FBMSString> whitelist = null;
    private HashSet<FBMSString> blacklist = null;
    private final Object pop3AccessLock = new Object();
    private POP3Processing pop3ProcessingObjectThatKeepsLock = null;

    private int numberOfInboxWriteOperations = 0;
    private final Object inboxMailFileOperationsLock = new Object();
    private boolean saveSentMailsInSentFolder = true;
    private boolean addRecipientsOfSentMailsToAddressBook = true;
    private long storageQuotaInByte = defaultStorageQuotaInByte;
    private long usedStorageInByte = 0;
    private boolean autoRespondOrRelayMails = false;
    private long autoRespondOrRelayFromDateTime = System.currentTimeMillis();
    private long autoRespondOrRelayToDateTime = System.currentTimeMillis();
    private boolean autoRespondMails = false;
    private FBMSString autoRespondSubject = FBMSString.emptyString;
    private FBMSString autoRespondContent = FBMSString.emptyString;
    private boolean autoRelayMails = false;
    private FBMSString autoRelayToAccountName = FBMSString.emptyString;

    private File absoluteAccountRootFolder = null;
    private File absoluteAccountMailsFolder = null;
    private FBMSString absoluteMailsFolderPath = FBMSString.emptyString;
    private File absoluteMailsFolderFile = null;
    private File absoluteFilesFolderFile = null;
    private File absoluteBlacklistFile = null;
    private File absoluteWhiteListFile = null;
    private File absoluteAccountDataFile = null;
    private File absoluteAddressBookFile = null;
    private File absoluteCalendarFile = null;
    private File absoluteFilesFile = null;
    private File absoluteTemplatesFile = null;
    private File absoluteMetaData1File = null;
    private File absoluteMetaData2File = null;
    private File metaDataWorkingFile = null;
    private File metaDataSaveFile = null;
    
    //lengths of the system files, used to calculate usedStorageInByte
    //accountDataFileLength == -1 means the lengths have not been read yet
    private long accountDataFileLength = -1;
    private long addressBookFileLength = 0;
    private long blacklistFileLength = 0;
    private long calendarFileLength = 0;
    private long filesFileLength = 0;
    private long metaDataFileLength = 0;
    private long templatesFileLength = 0;
    private long whiteListFileLength = 0;
    //this is the size of all mails of the mails folder known in the meta data file
    private long sizeOfExistingMailFiles = 0;

    public static MailServiceAccount constructDefaultAdminAccount(String accountsFolderPathSep, FBMSStringBuilder sb){
        MailServiceAccount account = new MailServiceAccount();
        account.isAdminAccount = true;
        account.accountID = FBMSString.postmaster;
        account.absoluteAccountRootFolder = new File(accountsFolderPathSep+account.accountID);
        account.k1 = FBMSString.construct(UUID.randomUUID().toString()).replace("-","");
        account.k2 = FBMSString.construct(UUID.randomUUID().toString()).replace("-","");
        account.k3 = FBMSString.construct(UUID.randomUUID().toString()).replace("-","");
        account.k4 = FBMSString.construct(UUID.randomUUID().toString()).replace("-","");
        account.accountName = FBMSString.postmaster;
        account.loginPassword = GeneralHelper.setText(UUID.randomUUID().toString());
        account.userMustChangePassword = true;
        assemblePaths(account);
        createFolders(account);
        try {FileOperations.writeAccountDataNoDel(account,sb);} catch (Throwable ex) {}
        return account;
    }
    public static MailServiceAccount construct(String accountsFolderPathSep){
        MailServiceAccount account = new MailServiceAccount();
        account.isAdminAccount = false;
        account.accountID = GeneralHelper.getNewGUID2();
        account.absoluteAccountRootFolder = new File(accountsFolderPathSep+account.accountID);
        account.k1 = FBMSString.construct(UUID.randomUUID().toString()).replace("-","");
        account.k2 = FBMSString.construct(UUID.randomUUID().toString()).replace("-","");
        account.k3 = FBMSString.construct(UUID.randomUUID().toString()).replace("-","");
        account.k4 = FBMSString.construct(UUID.randomUUID().toString()).replace("-","");
        assemblePaths(account);
        createFolders(account);
        createMinimumMetaDataFile(account);
        return account;
    }
    /**
     * Constructs the admin account from its unencrypted account data file.
     * Does NOT set the domain object.
     * @param accountRootFolder
     * @param accountDataFile
     * @param sb an empty FBMSStringBuilder
     * @return the account or null on error
     */
    public static MailServiceAccount constructAdminAccount(File accountRootFolder,File accountDataFile, FBMSStringBuilder sb){
        MailServiceAccount account = new MailServiceAccount();
        account.absoluteAccountRootFolder = accountRootFolder;
        FileInputStream fs = null;
        try {
            fs = new FileInputStream(accountDataFile);
            FBMSBufferedInputStreamReader fbmsBR = FBMSBufferedInputStreamReader.construct5(GeneralHelper.getTextBytes(GeneralHelper.readInFile(fs)));
            boolean firstLine = true;
            FBMSString line;
            while ((line = FBMSBufferedInputStreamReader.readFBMSLine(fbmsBR)) != null) {
                if (firstLine) {
                    parseAccountDataLineAndSetFields(line,account);
                    assemblePaths(account);
                    firstLine = false;
                } else {
                    if (line.startsWith("pop")) {
                        account.pop3Accounts.put(account.pop3Accounts.size(), POP3Account.construct(line.substring(4), account, sb));
                    } else if (line.startsWith("smtp")) {
                        SMTPAccount.construct(line.substring(5), account.smtpAccount);
                    }
                }
            }
        } catch (Throwable ex) {
            handleErrorOnConstructingAccount(accountDataFile, fs, ex);
            return null;
        }
        try{fs.close();}catch(Throwable exc1){}
        return account;
    }
    public static MailServiceAccount construct(File accountRootFolder,File accountDataFile,
                MailServiceAccount adminAccount,FBMSStringBuilder sb){
        MailServiceAccount account = new MailServiceAccount();
        account.absoluteAccountRootFolder = accountRootFolder;
        FileInputStream fs = null;
        try {
            fs = new FileInputStream(accountDataFile);
            FBMSBufferedInputStreamReader fbmsBR = FBMSBufferedInputStreamReader.construct5(decryptBuf(GeneralHelper.readInFile(fs),adminAccount));
            boolean firstLine = true;
            FBMSString line;
            while ((line = FBMSBufferedInputStreamReader.readFBMSLine(fbmsBR)) != null) {
                if (firstLine) {
                    parseAccountDataLineAndSetFields(line,account);
                    assemblePaths(account);
                    firstLine = false;
                } else {
                    if (line.startsWith("pop")) {
                        account.pop3Accounts.put(account.pop3Accounts.size(),POP3Account.construct(line.substring(4),account,sb));
                    } else if (line.startsWith("smtp")) {
                        SMTPAccount.construct(line.substring(5),account.smtpAccount);
                    }
                }
            }
        } catch (Throwable ex) {
            handleErrorOnConstructingAccount(accountDataFile, fs, ex);
            return null;
        }
        try{fs.close();}catch(Throwable exc1){}
        return account;
    }
    /**
     * @param accountRootFolder
     * @param accountData the lines of the account data file
     * @return the constructed account or null on error
     */
    public static MailServiceAccount construct(File accountRootFolder,ArrayList<FBMSString> accountData, FBMSStringBuilder sb){
        MailServiceAccount account = new MailServiceAccount();
        account.absoluteAccountRootFolder = accountRootFolder;
        try {
            boolean firstLine = true;
            for(FBMSString line :accountData){
                if (firstLine) {
                    parseAccountDataLineAndSetFields(line,account);
                    assemblePaths(account);
                    firstLine = false;
                } else {
                    if (line.startsWith("pop")) {
                        account.pop3Accounts.put(account.pop3Accounts.size(),POP3Account.construct(line.substring(4),account,sb));
                    } else if (line.startsWith("smtp")) {
                        SMTPAccount.construct(line.substring(5),account.smtpAccount);
                    }
                }
            }
        }catch(Throwable ex){
            return null;
        }
        return account;
    }
    public static void checkFiles(FBMSStringBuilder sb,MailServiceAccount account){
        boolean m1Exists = account.absoluteMetaData1File.exists();
        boolean m2Exists = account.absoluteMetaData2File.exists();
        if(m1Exists && m2Exists){
            //the newer file is the working file
            if(account.absoluteMetaData1File.lastModified() > account.absoluteMetaData2File.lastModified()){
                account.metaDataWorkingFile = account.absoluteMetaData1File;
                account.metaDataSaveFile = account.absoluteMetaData2File;
            }else{
                account.metaDataWorkingFile = account.absoluteMetaData2File;
                account.metaDataSaveFile = account.absoluteMetaData1File;
            }
            long mWFLen = account.metaDataWorkingFile.length();
            long mSFLen = account.metaDataSaveFile.length();
            if(mWFLen == 0 && mSFLen > 0){
                File tmpFile = account.metaDataWorkingFile;
                account.metaDataWorkingFile = account.metaDataSaveFile;
                account.metaDataSaveFile = tmpFile;
                return;
            }else if(mWFLen == 0 && mSFLen == 0){
               createMinimumMetaDataFile(account);
               return;
            }
        }else if(m1Exists){
            if(account.absoluteMetaData1File.length() == 0){
                createMinimumMetaDataFile(account);
                return;
            }
            account.metaDataWorkingFile = account.absoluteMetaData1File;
            account.metaDataSaveFile = account.absoluteMetaData2File;
        }else if(m2Exists){
            if(account.absoluteMetaData2File.length() == 0){
                createMinimumMetaDataFile(account);
                return;
            }
            account.metaDataWorkingFile = account.absoluteMetaData2File;
            account.metaDataSaveFile = account.absoluteMetaData1File;
        }else{
            createMinimumMetaDataFile(account);
        }
    }
    private static void createMinimumMetaDataFile(MailServiceAccount account){
        //creating new system folders
        account.allFolders = new HashMap<>();
        account.inboxFolder = Folder.construct(GeneralHelper.inboxFolderName,null);
        account.allFolders.put(Folder.getFolderID(account.inboxFolder), account.inboxFolder);
        account.sentFolder = Folder.construct(GeneralHelper.sentFolderName,null);
        account.allFolders.put(Folder.getFolderID(account.sentFolder), account.sentFolder);
        account.spamFolder = Folder.construct(GeneralHelper.spamFolderName,null);
        account.allFolders.put(Folder.getFolderID(account.spamFolder), account.spamFolder);
        account.deletedFolder = Folder.construct(GeneralHelper.deletedFolderName,null);
        account.allFolders.put(Folder.getFolderID(account.deletedFolder), account.deletedFolder);
        account.draftsFolder = Folder.construct(GeneralHelper.draftsFolderName,null);
        account.allFolders.put(Folder.getFolderID(account.draftsFolder), account.draftsFolder);

        account.metaDataWorkingFile = account.absoluteMetaData2File;
        account.metaDataSaveFile = account.absoluteMetaData1File;
        try {saveMetaDataFileAndReset(account);} catch (Throwable ex) {}
    }
    private static void handleErrorOnConstructingAccount(File accountDataFile, FileInputStream fs, Throwable ex) {
        try{fs.close();}catch(Throwable exc1){}
        GeneralHelper.addLogEntry(null, 54, new Object[]{accountDataFile,ex});
    }
    private static void parseAccountDataLineAndSetFields(FBMSString accountData,MailServiceAccount account){
        ArrayList<FBMSString> tmp = FBMSString.nonRegexSplit(accountData,GeneralHelper.sep1Str);
        try{account.accountID = tmp.get(0);}catch(Throwable ex){}
        try{setAccountName(tmp.get(1),account);}catch(Throwable ex){}
        try{account.isAdminAccount = FBMSString.toBoolean(tmp.get(2));}catch(Throwable ex){}
        try{account.loginPassword = tmp.get(3);}catch(Throwable ex){}
        try{account.userMustChangePassword = FBMSString.toBoolean(tmp.get(4));}catch(Throwable ex){}
        try{account.markInSubject = FBMSString.toBoolean(tmp.get(5));}catch(Throwable ex){}
        try{account.subjectMarker = tmp.get(6);}catch(Throwable ex){}
        try{
            ArrayList<FBMSString> aliasesArr = FBMSString.nonRegexSplit(tmp.get(7),GeneralHelper.sep2Str);
            for(FBMSString alias:aliasesArr){
                if(FBMSString.isEmpty(alias)){continue;}
                account.aliasesToLower.add(alias);
            }
        }catch(Throwable ex){}
        try{account.numberOfRecipientsAllowedToAddressPerDay = FBMSString.toInt(tmp.get(8));}catch(Throwable ex){}
        try{account.saveSentMailsInSentFolder = FBMSString.toBoolean(tmp.get(9));}catch(Throwable ex){}
        try{account.storageQuotaInByte = FBMSString.toLong(tmp.get(10));}catch(Throwable ex){}
        try{account.autoRespondOrRelayMails = FBMSString.toBoolean(tmp.get(11));}catch(Throwable ex){}
        try{account.autoRespondOrRelayFromDateTime = FBMSString.toLong(tmp.get(12));}catch(Throwable ex){}
        try{account.autoRespondOrRelayToDateTime = FBMSString.toLong(tmp.get(13));}catch(Throwable ex){}
        try{account.autoRespondMails = FBMSString.toBoolean(tmp.get(14));}catch(Throwable ex){}
        try{account.autoRespondSubject = tmp.get(15);}catch(Throwable ex){}
        try{account.autoRespondContent = tmp.get(16);}catch(Throwable ex){}
        try{account.autoRelayMails = FBMSString.toBoolean(tmp.get(17));}catch(Throwable ex){}
        try{account.autoRelayToAccountName = tmp.get(18);}catch(Throwable ex){}
        try{account.hasPublicAddressData = FBMSString.toBoolean(tmp.get(19));}catch(Throwable ex){}
        try{account.hasPublicCalendarEntries = FBMSString.toBoolean(tmp.get(20));}catch(Throwable ex){}
        try{account.hasPublicFiles = FBMSString.toBoolean(tmp.get(21));}catch(Throwable ex){}
        try{account.hasReminderEntries = FBMSString.toBoolean(tmp.get(22));}catch(Throwable ex){}
        try{account.usedStorageInByte = FBMSString.toLong(tmp.get(23));}catch(Throwable ex){}
        try {
            ArrayList<FBMSString> keys = FBMSString.nonRegexSplit(tmp.get(24), GeneralHelper.sep2Str);
            account.k1 = keys.get(0);
            account.k2 = keys.get(1);
            account.k3 = keys.get(2);
            account.k4 = keys.get(3);
        }catch(Throwable ex){}
    }
    private static void assemblePaths(MailServiceAccount account){
        String pathSep = account.absoluteAccountRootFolder.getPath()+GeneralHelper.pathSeparator;
        account.absoluteAccountMailsFolder = new File(pathSep+GeneralHelper.mailsFolderName);
        account.absoluteFilesFolderFile = new File(pathSep+GeneralHelper.filesFolderName);
        account.absoluteMailsFolderPath = FBMSString.construct(pathSep,GeneralHelper.mailsFolderName);
        account.absoluteMailsFolderFile = new File(pathSep+GeneralHelper.mailsFolderName);
        account.absoluteAccountDataFile = new File(pathSep+GeneralHelper.accountDataFileName);
        account.absoluteAddressBookFile = new File(pathSep+GeneralHelper.addressBookFileName);
        account.absoluteCalendarFile = new File(pathSep+GeneralHelper.calendarFileName);
        account.absoluteFilesFile = new File(pathSep+GeneralHelper.filesFileName);
        account.absoluteTemplatesFile = new File(pathSep+GeneralHelper.templatesFileName);
        account.absoluteMetaData1File = new File(pathSep+GeneralHelper.metaData1FileName);
        account.absoluteMetaData2File = new File(pathSep+GeneralHelper.metaData2FileName);
        account.absoluteBlacklistFile = new File(pathSep+GeneralHelper.blacklistFileName);
        account.absoluteWhiteListFile = new File(pathSep+GeneralHelper.whitelistFileName);
    }
    private static void createFolders(MailServiceAccount account){
        try{
            account.absoluteMailsFolderFile.mkdirs();
        }catch(Throwable ex){
            GeneralHelper.addLogEntry(null,55,new Object[]{account.absoluteMailsFolderFile,ex});
        }
        try{
            account.absoluteFilesFolderFile.mkdirs();
        }catch(Throwable ex){
            GeneralHelper.addLogEntry(null,55,new Object[]{account.absoluteFilesFolderFile,ex});
        }
    }
    public static void stopPOP3AccountTimers(MailServiceAccount account){
        synchronized(account.pop3Accounts){
            Collection<POP3Account> accounts = account.pop3Accounts.values();
            for(POP3Account p3Account:accounts){
                POP3Account.stopTimer(p3Account);
            }
        }
    }
    /**
     * checks the timer of every POP3 account
     */
    public static void checkPOP3AccountTimers(MailServiceAccount account){
        synchronized(account.pop3Accounts){
            Collection<POP3Account> accounts = account.pop3Accounts.values();
            for(POP3Account p3Account:accounts){
                POP3Account.checkTimer(p3Account);
            }
        }
    }
    /**
     * a user is logged in if there are currently any active sessions or a POP3 mail processing object is keeping a lock
     * @return true if any session is open or if a POP3 processing object has the lock
     */
    public static boolean isUserLoggedIn(MailServiceAccount account){
        synchronized(account.currentSessions){
            return account.currentSessions.size()>0 || account.pop3ProcessingObjectThatKeepsLock != null;
        }
    }
    /**
     * @return FALSE if the account is already locked by a POP3 processing object, 
     * TRUE if the POP3 processing object that wants to get the lock got it
     */
    public static boolean lockAccountForPOP3Access(POP3Processing pop3ProcessingObjectThatWantsToGetLock, MailServiceAccount account) {
        synchronized (account.pop3AccessLock) {
            if (account.pop3ProcessingObjectThatKeepsLock != null) {
                return false;
            }
            account.pop3ProcessingObjectThatKeepsLock = pop3ProcessingObjectThatWantsToGetLock;
            return true;
        }
    }
    /**
     * releases the lock only if it is kept by the given POP3 processing object
     * @param pop3ProcessingObjectThatWantsToReleaseLock
     * @param writeMetaData if true, the meta data is written when no sessions are open
     */
    public static void unlockAccountForPOP3Access(POP3Processing pop3ProcessingObjectThatWantsToReleaseLock,boolean writeMetaData, MailServiceAccount account) {
        synchronized (account.pop3AccessLock) {
            if (account.pop3ProcessingObjectThatKeepsLock == pop3ProcessingObjectThatWantsToReleaseLock) {
                account.pop3ProcessingObjectThatKeepsLock = null;
            }
        }
        if (writeMetaData) {
            checkForEmptySessions(account);
        }
    }
    public static void checkForEmptySessions(MailServiceAccount account){
        synchronized(account.currentSessions){
            if(!account.currentSessions.isEmpty()){
                return;
            }
            if(account.metaDataFileMustBeWritten){
                try{saveMetaDataFileAndReset(account);}catch(Throwable ex){}
            }else{
                resetDataStructure(account);
            }               
        }
    }
    /**
     * notifies all sessions except the changing one
     * @param notifyContent
     * @param changingSession the session that is not notified
     */
    public static void notifySessions(MailServiceAccount account,ByteBuffer notifyContent,Session changingSession) {
        synchronized (account.currentSessions) {
            for (Session currentSession:account.currentSessions) {
                if (currentSession == changingSession) {
                    continue;
                }
                Session.callNotify(notifyContent,currentSession);
            }
        }
    }
    /**
     * notifies all sessions
     * @param notifyContent
     */
    public static void notifyAllSessions(MailServiceAccount account,ByteBuffer notifyContent) {
        synchronized (account.currentSessions) {
            for (Session currentSession:account.currentSessions) {
                Session.callNotify(notifyContent,currentSession);
            }
        }
    }
    public static void closeAndClearCurrentSessions(MailServiceAccount account){
        synchronized(account.currentSessions){
            for(Session currentSession:account.currentSessions){
                Session.closeSession2(currentSession);
            }
            account.currentSessions.clear();
        }
    }
    public static void addSession(Session session,MailServiceAccount account) {
        synchronized (account.currentSessions) {
            account.currentSessions.add(session);
        }
    }
    public static void removeSession(Session session,MailServiceAccount account) {
        synchronized (account.currentSessions) {
            account.currentSessions.remove(session);
            if (account.currentSessions.isEmpty()) {
                writeMetaDataAndReset(account);
            }
        }
    }
    private static void writeMetaDataAndReset(MailServiceAccount account){
        if(account.metaDataFileMustBeWritten){
            try{saveMetaDataFileAndReset(account);}catch(Throwable ex){}
        }else{
            resetDataStructure(account);
        }
    }
    public static void checkForMetaDataToBeWritten(MailServiceAccount account){
        synchronized(account.currentSessions){
            if(account.metaDataFileMustBeWritten){
                try{saveMetaDataFileAndReset(account);}catch(Throwable ex){}
            }else{
                resetDataStructure(account);
            }
        }
    }
    public static int getNumberOfCurrentSessions(MailServiceAccount account){
        synchronized(account.currentSessions){
            return account.currentSessions.size();
        }
    }
    public static HashSet<Session> getCurrentSessions(MailServiceAccount account){
        return account.currentSessions;
    }
    public static FBMSString getAccountID(MailServiceAccount account){
        return account.accountID;
    }
    public static boolean getAutoRespondMails(MailServiceAccount account){
        return account.autoRespondMails;
    }
    public static boolean getAutoRespondMailsNow(long now,MailServiceAccount account){
        return account.autoRespondMails && account.autoRespondOrRelayFromDateTime <= now && account.autoRespondOrRelayToDateTime >= now;
    }
    public static boolean getAutoRespondOrRelayMails(MailServiceAccount account){
        return account.autoRespondOrRelayMails;
    }
    public static void setAutoRespondOrRelayMails(boolean respondOrRelay,MailServiceAccount account){
        account.autoRespondOrRelayMails = respondOrRelay;
    }
    public static long getAutoRespondOrRelayFromDateTime(MailServiceAccount account){
        return account.autoRespondOrRelayFromDateTime;
    }
    public static void setAutoRespondOrRelayFromDateTime(long autoRespondOrRelayFromDateTime,MailServiceAccount account){
        account.autoRespondOrRelayFromDateTime = autoRespondOrRelayFromDateTime;
    }
    public static long getAutoRespondOrRelayToDateTime(MailServiceAccount account){
        return account.autoRespondOrRelayToDateTime;
    }
    public static void setAutoRespondOrRelayToDateTime(long autoRespondOrRelayToDateTime,MailServiceAccount account){
        account.autoRespondOrRelayToDateTime = autoRespondOrRelayToDateTime;
    }
    public static void setAutoRespondMails(boolean respond,MailServiceAccount account){
        account.autoRespondMails = respond;
    }
    public static FBMSString getAutoRespondSubject(MailServiceAccount account){
        return account.autoRespondSubject;
    }
    public static void setAutoRespondSubject(FBMSString subject,MailServiceAccount account){
        account.autoRespondSubject = subject;
    }
    public static FBMSString getAutoRespondContent(MailServiceAccount account){
        return account.autoRespondContent;
    }
    public static void setAutoRespondContent(FBMSString content,MailServiceAccount account) throws Throwable{
        account.autoRespondContent = content;
    }
    public static void setAutoRelayMails(boolean relay,MailServiceAccount account){
        account.autoRelayMails = relay;
    }
    public static boolean getAutoRelayMails(MailServiceAccount account){
        return account.autoRelayMails;
    }
    public static boolean getAutoRelayMailsNow(long now,MailServiceAccount account){
        return account.autoRelayMails && account.autoRespondOrRelayFromDateTime <= now && account.autoRespondOrRelayToDateTime >= now;
    }
    public static void setAutoRelayToAccountName(FBMSString autoRelayToAccountName,MailServiceAccount account){
        account.autoRelayToAccountName = autoRelayToAccountName;
    }
    public static FBMSString getAutoRelayToAccountName(MailServiceAccount account){
        return account.autoRelayToAccountName;
    }
    public static int getNumberOfRecipientsAllowedToAddressPerDay(MailServiceAccount account) {
        return account.numberOfRecipientsAllowedToAddressPerDay;
    }

    public static void setNumberOfRecipientsAllowedToAddressPerDay(int number, MailServiceAccount account) {
        account.numberOfRecipientsAllowedToAddressPerDay = number;
    }
    public static MailInfo getKnownMailForDomain(FBMSString domain,MailServiceAccount account){
        synchronized(account.knownAddressesAndDomainsLock){
            if(account.knownDomains == null){
                synchronized(account.currentSessions){
                    //reading the meta data fills knownDomains, the folder structure is dropped afterwards
                    initFolders(FBMSStringBuilder.construct(),account);
                    resetDataStructure(account);
                    if(account.knownDomains == null){
                        account.knownDomains = new HashMap<>();
                    }
                }
            }
            return account.knownDomains.get(domain);
        }
    }
    private static HashSet<MailAddress> finishAllAllowedAddresses(MailServiceAccount account){
        HashSet<MailAddress> allAllowedAddresses = new HashSet<>();
        FBMSString domain;
        if(account.isAdminAccount){
            domain = ApplicationData.getUmlautFullyQualifiedHostNameOfSMTPServer(GeneralHelper.applicationData);
            allAllowedAddresses.add(MailAddress.postmasterAddressWithEmptyDomain);
            allAllowedAddresses.add(MailAddress.construct(account.accountName,domain));
            HashMap<FBMSString, Domain> domains = ApplicationData.getSMTPServerDomainsToLower(GeneralHelper.applicationData);
            synchronized (domains) {
                for (FBMSString dom : domains.keySet()) {
                    allAllowedAddresses.add(MailAddress.construct(account.accountName, dom));
                }
            }
        }else{
            domain = account.accountDomainToLower;
            allAllowedAddresses.add(MailAddress.construct(account.accountName));
        }
        for(FBMSString alias:account.aliasesToLower){
            allAllowedAddresses.add(MailAddress.construct(alias,domain));
        }
        account.allAllowedAddresses=allAllowedAddresses;
        return allAllowedAddresses;
    }
    public static HashSet<MailAddress> getAllAllowedAddresses(MailServiceAccount account){
        if(account.allAllowedAddresses != null){ return account.allAllowedAddresses;}
        return finishAllAllowedAddresses(account);
    }

    public static HashSet<FBMSString> getAliasesToLower(MailServiceAccount account) {
        return account.aliasesToLower;
    }
    /**
     * loads the white list file if needed
     * @param umlautFromAd
     * @return 
     */
    public static boolean isOnWhitelist(FBMSString umlautFromAd,MailServiceAccount account) {
        if(account.whitelist == null){
            account.whitelist = FileOperations.readInList(false,account);
        }
        synchronized (account.whitelist) {
            return account.whitelist.contains(umlautFromAd);
        }
    }
    /**
     * loads the black list file if needed
     * @param umlautFromAd
     * @return 
     */
    public static boolean isOnBlacklist(FBMSString umlautFromAd, MailServiceAccount account) {
        if(account.blacklist == null){
            account.blacklist = FileOperations.readInList(true,account);
        }
        synchronized (account.blacklist) {
            return account.blacklist.contains(umlautFromAd);
        }
    }
    /**
     * @return the underlying data of this list, do not change any value !
     */
    public static HashSet<FBMSString> getWhitelist(MailServiceAccount account) {
        if(account.whitelist == null){
            account.whitelist = FileOperations.readInList(false,account);
        }
        return account.whitelist;
    }

    /**
     * loading or initialization by reading the blacklist file
     * @return the underlying data of this list, do not change any value !
     */

    public static HashSet<FBMSString> getBlacklist(MailServiceAccount account) {
        if(account.blacklist == null){
          account.blacklist = FileOperations.readInList(true,account);
        }
        return account.blacklist;
    }
    /**
     * @return true if the value has been changed
     */
    public static boolean checkAndSetUserMustChangePassword(boolean change,MailServiceAccount account){
        if(account.userMustChangePassword == change){ return false;}
        account.userMustChangePassword = change;
        return true;
    }
    public static void setUserMustChangePassword(boolean change,MailServiceAccount account){
        account.userMustChangePassword = change;
    }
    public static boolean getUserMustChangePassword(MailServiceAccount account){
        return account.userMustChangePassword;
    }
    public static void setSaveSentMailsInSentFolder(boolean save,MailServiceAccount account){
        account.saveSentMailsInSentFolder=save;
    }
    public static boolean getSaveSentMailsInSentFolder(MailServiceAccount account){
        return account.saveSentMailsInSentFolder;
    }
    public static void setAddRecipientsOfSentMailsToAddressBook(boolean add,MailServiceAccount account){
        account.addRecipientsOfSentMailsToAddressBook=add;
    }
    public static boolean getAddRecipientsOfSentMailsToAddressBook(MailServiceAccount account){
        return account.addRecipientsOfSentMailsToAddressBook;
    }
    public static void setStorageQuotaInByte(long sizeInByte,MailServiceAccount account){
        account.storageQuotaInByte=sizeInByte;
    }
    public static long getStorageQuotaInByte(MailServiceAccount account){
        return account.storageQuotaInByte;
    }
    private boolean loggedUsedStorageExceededStorageQuota = false;
    public static void setLoggedUsedStorageExceededStorageQuota(boolean logged,MailServiceAccount account){
        account.loggedUsedStorageExceededStorageQuota=logged;
    }
    public static boolean getLoggedUsedStorageExceededStorageQuota(MailServiceAccount account){
        return account.loggedUsedStorageExceededStorageQuota;
    }
    public static void increaseUsedStorageInByte(long numberOfBytesToIncrease,MailServiceAccount account){
        synchronized(account){account.usedStorageInByte += numberOfBytesToIncrease;}
    }
    public static void setUsedStorageInByte(long usedStorageInByte,MailServiceAccount account){
        account.usedStorageInByte=usedStorageInByte;
    }
    public static void setMetaDataFileMustBeWritten(boolean mustBeWritten,MailServiceAccount account){
        account.metaDataFileMustBeWritten=mustBeWritten;
    }
    public static void decreaseUsedStorageInByte(long numberOfBytesToDecrease,MailServiceAccount account){
        synchronized(account){
            account.usedStorageInByte -= numberOfBytesToDecrease;
            if(account.usedStorageInByte < 0){
                account.usedStorageInByte=0;
            }
        }
    }
    public static void updateAccountDataFileLength(long newAccountDataFileLength,MailServiceAccount account){
        account.usedStorageInByte = account.usedStorageInByte - account.accountDataFileLength + newAccountDataFileLength;
        account.accountDataFileLength = newAccountDataFileLength;
        if(account.usedStorageInByte < 0){
            account.usedStorageInByte=0;
        }
    }
    public static void updateAddressBookFileLengthAndContainingMailAddresses(long newAddressBookFileLength,HashSet<FBMSString> containingMailAddresses,MailServiceAccount account){
        account.containingMailAddresses = containingMailAddresses;
        synchronized(account){
            account.usedStorageInByte = account.usedStorageInByte - account.addressBookFileLength + newAddressBookFileLength;
            account.addressBookFileLength = newAddressBookFileLength;
            if(account.usedStorageInByte < 0){
                account.usedStorageInByte=0;
            }
        }
    }
    public static void updateBlacklistFileLength(long newBlacklistFileLength,MailServiceAccount account){
        synchronized(account){
            account.usedStorageInByte = account.usedStorageInByte - account.blacklistFileLength + newBlacklistFileLength;
            account.blacklistFileLength = newBlacklistFileLength;
            if(account.usedStorageInByte < 0){
                account.usedStorageInByte=0;
            }
        }
    }
    public static void updateCalendarFileLength(long newCalendarFileLength,MailServiceAccount account){
        synchronized(account){
            account.usedStorageInByte = account.usedStorageInByte - account.calendarFileLength + newCalendarFileLength;
            account.calendarFileLength = newCalendarFileLength;
            if(account.usedStorageInByte < 0){
                account.usedStorageInByte=0;
            }
        }
    }
    public static void updateFilesFileLength(long newFilesFileLength,MailServiceAccount account){
        synchronized(account){
            account.usedStorageInByte = account.usedStorageInByte - account.filesFileLength + newFilesFileLength;
            account.filesFileLength = newFilesFileLength;
            if(account.usedStorageInByte < 0){
                account.usedStorageInByte=0;
            }
        }
    }
    public static void updateMetaDataFileLength(long newMetaDataFileLength,MailServiceAccount account){
        synchronized(account){
            account.usedStorageInByte = account.usedStorageInByte - account.metaDataFileLength + newMetaDataFileLength;
            account.metaDataFileLength = newMetaDataFileLength;
            if(account.usedStorageInByte < 0){
                account.usedStorageInByte=0;
            }
        }
    }
    public static void updateTemplatesFileLength(long newTemplatesFileLength,MailServiceAccount account){
        synchronized(account){
            account.usedStorageInByte = account.usedStorageInByte - account.templatesFileLength + newTemplatesFileLength;
            account.templatesFileLength = newTemplatesFileLength;
            if(account.usedStorageInByte < 0){
                account.usedStorageInByte=0;
            }
        }
    }
    public static void updateWhiteListFileLength(long newWhiteListFileLength,MailServiceAccount account){
        synchronized(account){
            account.usedStorageInByte = account.usedStorageInByte - account.whiteListFileLength + newWhiteListFileLength;
            account.whiteListFileLength = newWhiteListFileLength;
            if(account.usedStorageInByte < 0){
                account.usedStorageInByte=0;
            }
        }
    }
    public static long getUsedStorageInByte(MailServiceAccount account){
        return account.usedStorageInByte;
    }
    public static void setLoginPassword(FBMSString pw,MailServiceAccount account){
        account.loginPassword=pw;
    }
    public static FBMSString getLoginPassword(MailServiceAccount account){
        return account.loginPassword;
    }
    /**
     * 
     * @return the lower case account name
     */
    public static FBMSString getAccountNameToLower(MailServiceAccount account) {
        return account.accountName;
    }
    public static FBMSString getAccountDomainToLower(MailServiceAccount account) {
        return account.accountDomainToLower;
    }

    /**
     * @return the domain object of the account, null if not set
     */
    public static Domain getAccountDomain(MailServiceAccount account){
        return account.accountDomain;
    }
    public static void setAccountDomain(Domain domain,MailServiceAccount account){
        account.accountDomain = domain;
    }
    /**
     * @param domain
     * @param umlautFullyQualifiedHostNameOfSMTPServer used as the lower case domain of the admin account
     */
    public static void setAccountDomainAdmin(Domain domain,FBMSString umlautFullyQualifiedHostNameOfSMTPServer,MailServiceAccount account){
        account.accountDomain = domain;
        account.accountDomainToLower = FBMSString.toLowerCase(umlautFullyQualifiedHostNameOfSMTPServer);
    }
    /**
     * @param accName may be a full address, its domain part becomes the account domain
     */
    public static void setAccountName(FBMSString accName,MailServiceAccount account) {
        account.accountName = FBMSString.toLowerCase(accName);
        account.accountDomainToLower = FBMSString.getDomainPart(account.accountName);
    }
    public static SMTPAccount getSMTPAccount(MailServiceAccount account) {
        return account.smtpAccount;
    }

    public static void setSMTPAccount(SMTPAccount smtpAccount,MailServiceAccount account) {
        account.smtpAccount = smtpAccount;
    }
    public static boolean getIsAdminAccount(MailServiceAccount account) {
        return account.isAdminAccount;
    }
    @Override
    public String toString(){
        return getAccountNameToLower(this).toString();
    }
    public static boolean getMarkSubject(MailServiceAccount account) {
        return account.markInSubject;
    }
    public static FBMSString getSubjectMarker(MailServiceAccount account){
        return account.subjectMarker;
    }
    public static void setMarkSubject(boolean mark,MailServiceAccount account) {
        account.markInSubject = mark;
    }
    public static void setSubjectMarker(FBMSString m,MailServiceAccount account){
        account.subjectMarker = m;
    }
    public static void increaseNumberOfInboxWriteOperations(MailServiceAccount account) {
        synchronized (account.inboxMailFileOperationsLock) {
            account.numberOfInboxWriteOperations++;
        }
    }
    public static void decreaseNumberOfInboxWriteOperations(MailServiceAccount account) {
        synchronized (account.inboxMailFileOperationsLock) {
            account.numberOfInboxWriteOperations--;
            if (account.numberOfInboxWriteOperations == 0) {
                account.inboxMailFileOperationsLock.notify();
            }
        }
    }
    public static TreeMap<Integer,POP3Account> getPOP3Accounts(MailServiceAccount account){
        return account.pop3Accounts;
    }
    public static HashMap<FBMSString,Template> getTemplates(MailServiceAccount account){
        //templates are loaded on first access
        synchronized(account.templatesAccessLock){
            if(account.templates == null){
                account.templates = FileOperations.readInTemplates(account.absoluteTemplatesFile,account);
            }
            return account.templates;                        
        }
    }
    private static void handleAdressBookOrGroupsNull(MailServiceAccount account){
        //this method does not set the file length to the account !
        account.addressBook = new HashMap<>();
        account.containingMailAddresses = new HashSet<>();
        account.addressGroups = new HashMap<>();
        boolean hasPublicAddressDataOrGroup = FileOperations.readInAddressBook(account.absoluteAddressBookFile,account.addressBook,account.addressGroups,account.containingMailAddresses,account);
        synchronized(account){
            if(account.hasPublicAddressData == hasPublicAddressDataOrGroup){
                return;
            }
            account.hasPublicAddressData = hasPublicAddressDataOrGroup;
            try{FileOperations.writeAccountData(account,FBMSStringBuilder.construct());}catch(Throwable ex){}
        }
    }    
    /**
     * sets the attribute and writes the data file if it changed
     * @param hasPublicAddressData
     * @param sb an empty String builder
     */
    public static void setHasPublicAddressData(boolean hasPublicAddressData,FBMSStringBuilder sb,MailServiceAccount account){
        synchronized(account){
            if(account.hasPublicAddressData == hasPublicAddressData){
                return;
            }
            account.hasPublicAddressData = hasPublicAddressData;
            try{FileOperations.writeAccountData(account,sb);}catch(Throwable ex){}
        }
    }
    public static boolean getHasPublicAddressData(MailServiceAccount account){
        return account.hasPublicAddressData;
    }
    public static HashMap<FBMSString,AddressData> getAddressBook(MailServiceAccount account){
        synchronized(account.addressBookAccessLock){
            if(account.addressBook == null){
                handleAdressBookOrGroupsNull(account);
            }
            return account.addressBook;
        }
    }
    public static HashSet<FBMSString> getInAddressBookContainingMailAddresses(MailServiceAccount account){
        synchronized(account.addressBookAccessLock){
            if(account.addressBook == null){
                handleAdressBookOrGroupsNull(account);
            }
            return account.containingMailAddresses;
        }
    }

    public static HashMap<FBMSString,ArrayList<FBMSString>> getAddressGroups(MailServiceAccount account){
        synchronized(account.addressBookAccessLock){
            if(account.addressGroups == null){
                handleAdressBookOrGroupsNull(account);
            }
            return account.addressGroups;
        }
    }
    private static void handleCalendarNull(MailServiceAccount account){
        //this method does not set the file length to the account !
        account.calendar = new HashMap<>(); //empty calendar
        FileOperations.readInCalendar(account.absoluteCalendarFile, account.calendar,account);
    }
    /**
     * Loads the calendar if it is not loaded yet.
     */
    public static void loadCalendar(MailServiceAccount account){
        synchronized(account.calendarAccessLock){
            if(account.calendar != null){
                return;
            }
            account.calendar = new HashMap<>(); //empty calendar
            FileOperations.readInCalendar(account.absoluteCalendarFile, account.calendar,account);
        }
    }
    public static void setHasPublicCalendarEntries(boolean hasPublicCalendarEntries,FBMSStringBuilder sb,MailServiceAccount account){
        synchronized(account){
            if(account.hasPublicCalendarEntries == hasPublicCalendarEntries){
                return;
            }
            account.hasPublicCalendarEntries = hasPublicCalendarEntries;
            try{FileOperations.writeAccountData(account,sb);}catch(Throwable ex){}
        }
    }
    public static void setCalendarEntriesAttributes(boolean hasPublicCalendarEntries,boolean hasReminderEntries,FBMSStringBuilder sb,MailServiceAccount account){
        synchronized(account){
            if(account.hasPublicCalendarEntries == hasPublicCalendarEntries && account.hasReminderEntries == hasReminderEntries){
                return;
            }
            account.hasPublicCalendarEntries = hasPublicCalendarEntries;
            account.hasReminderEntries = hasReminderEntries;
            try{FileOperations.writeAccountData(account,sb);}catch(Throwable ex){}
        }
    }
    public static boolean getHasPublicCalendarEntries(MailServiceAccount account){
        return account.hasPublicCalendarEntries;
    }
    public static HashMap<FBMSString,CalendarEntry> getCalendar(MailServiceAccount account){
        synchronized(account.calendarAccessLock){
            if(account.calendar == null){
                handleCalendarNull(account);
            }
            return account.calendar;
        }
    }
    private static void handleFilesNull(MailServiceAccount account){
        //this method does not set the file length to the account !
        account.files = new HashMap<>();
        boolean hasPublicFiles = FileOperations.readInFiles(account.absoluteFilesFile,account.absoluteFilesFolderFile.getPath(),account.files,account);
        synchronized(account){
            if(account.hasPublicFiles == hasPublicFiles){
                return;
            }
            account.hasPublicFiles = hasPublicFiles;
            try{FileOperations.writeAccountData(account,FBMSStringBuilder.construct());}catch(Throwable ex){}
        }
    }    
    public static void setHasPublicFiles(boolean hasPublicFiles,FBMSStringBuilder sb,MailServiceAccount account){
        synchronized(account){
            if(account.hasPublicFiles == hasPublicFiles){
                return;
            }
            account.hasPublicFiles = hasPublicFiles;
            try{FileOperations.writeAccountData(account,sb);}catch(Throwable ex){}
        }
    }
    public static boolean getHasReminderEntries(MailServiceAccount account){
        return account.hasReminderEntries;
    }
    public static boolean getHasPublicFiles(MailServiceAccount account){
        return account.hasPublicFiles;
    }

    public static HashMap<FBMSString,FileInfo> getFiles(MailServiceAccount account){
        synchronized(account.filesAccessLock){
            if(account.files == null){
                handleFilesNull(account);
            }
            return account.files;
        }
    }
    //the encrypted and returned buffer is of len and starts with index 0
    public static byte[] encrypt(byte[] buf, int offset, int len, FBMSString guid, MailServiceAccount account) {
        byte[] encBuf = new byte[len];
        int mod = 0;
        char[] kCA1 = FBMSString.getCharArray(account.k1);
        byte[] kBA1 = new byte[kCA1.length];
        char[] kCA2 = FBMSString.getCharArray(account.k2);
        byte[] kBA2 = new byte[kCA2.length];
        char[] kCA3 = FBMSString.getCharArray(account.k3);
        byte[] kBA3 = new byte[kCA3.length];
        char[] kCA4 = FBMSString.getCharArray(account.k4);
        byte[] kBA4 = new byte[kCA4.length];
        char[] guidCA = FBMSString.getCharArray(guid);
        //modding
        if (kCA1.length > guidCA.length) {
            for (int i = 0; i < kCA1.length; i++) {
                char c = guidCA[mod];
                kBA1[i] = (byte) (kCA1[i]+c+len);
                kBA2[i] = (byte) (kCA2[i]+c+len);
                kBA3[i] = (byte) (kCA3[i]+c+len);
                kBA4[i] = (byte) (kCA4[i]+c+len);
                mod++;
                if (mod == guidCA.length) {
                    mod = 0;
                }
            }
        } else if (kCA1.length == guidCA.length) {
            for (int i = 0; i < kCA1.length; i++) {
                char c = guidCA[i];
                kBA1[i] = (byte) (kCA1[i]+c+len);
                kBA2[i] = (byte) (kCA2[i]+c+len);
                kBA3[i] = (byte) (kCA3[i]+c+len);
                kBA4[i] = (byte) (kCA4[i]+c+len);
            }
        } else {
            for (int i = 0; i < guidCA.length; i++) {
                char c = guidCA[i];
                kBA1[mod] = (byte) (kCA1[mod]+c+len);
                kBA2[mod] = (byte) (kCA2[mod]+c+len);
                kBA3[mod] = (byte) (kCA3[mod]+c+len);
                kBA4[mod] = (byte) (kCA4[mod]+c+len);
                mod++;
                if (mod == kCA1.length) {
                    mod = 0;
                }
            }
        }
        mod=0;
        int counter = 0;
        byte d1 = kBA1[0];
        byte d2 = kBA2[0];
        byte d3 = kBA3[0];
        byte d4 = kBA4[0];
        while (counter < len) {
            encBuf[counter] = (byte) (buf[offset++]+(d1+d2+d3+d4));
            counter++;
            if (mod == kBA1.length - 1) {
                kBA1[mod] = (byte)(d1+(d1 = kBA1[0]));
                kBA2[mod] = (byte)(d2+(d2 = kBA2[0]));
                kBA3[mod] = (byte)(d3+(d3 = kBA3[0]));
                kBA4[mod] = (byte)(d4+(d4 = kBA4[0]));
                mod = 0;
            } else {
                int modPlus1 = mod+1;
                kBA1[mod] = (byte)(d1+(d1 = kBA1[modPlus1]));
                kBA2[mod] = (byte)(d2+(d2 = kBA2[modPlus1]));
                kBA3[mod] = (byte)(d3+(d3 = kBA3[modPlus1]));
                kBA4[mod] = (byte)(d4+(d4 = kBA4[modPlus1]));
                mod = modPlus1;
            }
        }
        return encBuf;
    }
    //the used buffer is of len and starts with index offset
    public static void encryptBuf(byte[] buf,int offset, int len, FBMSString guid, MailServiceAccount account) {
        int mod = 0;
        char[] kCA1 = FBMSString.getCharArray(account.k1);
        byte[] kBA1 = new byte[kCA1.length];
        char[] kCA2 = FBMSString.getCharArray(account.k2);
        byte[] kBA2 = new byte[kCA2.length];
        char[] kCA3 = FBMSString.getCharArray(account.k3);
        byte[] kBA3 = new byte[kCA3.length];
        char[] kCA4 = FBMSString.getCharArray(account.k4);
        byte[] kBA4 = new byte[kCA4.length];
        char[] guidCA = FBMSString.getCharArray(guid);
        //modding
        if (kCA1.length > guidCA.length) {
            for(int i=0;i<kCA1.length;i++){
                char c = guidCA[mod];
                kBA1[i] = (byte)(kCA1[i]+c+len);
                kBA2[i] = (byte)(kCA2[i]+c+len);
                kBA3[i] = (byte)(kCA3[i]+c+len);
                kBA4[i] = (byte)(kCA4[i]+c+len);
                mod++;
                if(mod == guidCA.length){mod=0;}
            }
        } else if (kCA1.length == guidCA.length) {
            for(int i=0;i<kCA1.length;i++){
                char c = guidCA[i];
                kBA1[i] = (byte)(kCA1[i]+c+len);
                kBA2[i] = (byte)(kCA2[i]+c+len);
                kBA3[i] = (byte)(kCA3[i]+c+len);
                kBA4[i] = (byte)(kCA4[i]+c+len);
            }
        } else {
            for(int i=0;i<guidCA.length;i++){
                char c = guidCA[i];
                kBA1[mod] = (byte)(kCA1[mod]+c+len);
                kBA2[mod] = (byte)(kCA2[mod]+c+len);
                kBA3[mod] = (byte)(kCA3[mod]+c+len);
                kBA4[mod] = (byte)(kCA4[mod]+c+len);
                mod++;
                if(mod == kCA1.length){mod=0;}
            }
        }

        mod=0;
        int counter = 0;
        byte d1 = kBA1[0];
        byte d2 = kBA2[0];
        byte d3 = kBA3[0];
        byte d4 = kBA4[0];
        while (counter < len) {
            buf[offset] += (d1 + d2 + d3 + d4);
            offset++;
            counter++;
            if (mod == kBA1.length - 1) {
                kBA1[mod] = (byte)(d1+(d1 = kBA1[0]));
                kBA2[mod] = (byte)(d2+(d2 = kBA2[0]));
                kBA3[mod] = (byte)(d3+(d3 = kBA3[0]));
                kBA4[mod] = (byte)(d4+(d4 = kBA4[0]));
                mod = 0;
            } else {
                int modPlus1 = mod+1;
                kBA1[mod] = (byte)(d1+(d1 = kBA1[modPlus1]));
                kBA2[mod] = (byte)(d2+(d2 = kBA2[modPlus1]));
                kBA3[mod] = (byte)(d3+(d3 = kBA3[modPlus1]));
                kBA4[mod] = (byte)(d4+(d4 = kBA4[modPlus1]));
                mod = modPlus1;
            }
        }
    }

    /**
     * encrypts the first len bytes of buf in place
     @param len in bytes
     @param account
     */
    public static void encryptBuf(byte[] buf,int len, MailServiceAccount account) {
        char[] kCA1 = FBMSString.getCharArray(account.k1);
        byte[] kBA1 = new byte[kCA1.length];
        char[] kCA2 = FBMSString.getCharArray(account.k2);
        byte[] kBA2 = new byte[kCA2.length];
        char[] kCA3 = FBMSString.getCharArray(account.k3);
        byte[] kBA3 = new byte[kCA3.length];
        char[] kCA4 = FBMSString.getCharArray(account.k4);
        byte[] kBA4 = new byte[kCA4.length];
        for (int i = 0; i < kCA1.length; i++) {
            kBA1[i] = (byte)kCA1[i];
            kBA2[i] = (byte)kCA2[i];
            kBA3[i] = (byte)kCA3[i];
            kBA4[i] = (byte)kCA4[i];
        }
        int mod=0;
        int counter = 0;
        byte d1 = kBA1[0];
        byte d2 = kBA2[0];
        byte d3 = kBA3[0];
        byte d4 = kBA4[0];
        while (counter < len) {
            buf[counter] += (d1 + d2 + d3 + d4);
            counter++;
            if (mod == kBA1.length - 1) {
                kBA1[mod] = (byte)(d1+(d1 = kBA1[0]));
                kBA2[mod] = (byte)(d2+(d2 = kBA2[0]));
                kBA3[mod] = (byte)(d3+(d3 = kBA3[0]));
                kBA4[mod] = (byte)(d4+(d4 = kBA4[0]));
                mod = 0;
            } else {
                int modPlus1 = mod+1;
                kBA1[mod] = (byte)(d1+(d1 = kBA1[modPlus1]));
                kBA2[mod] = (byte)(d2+(d2 = kBA2[modPlus1]));
                kBA3[mod] = (byte)(d3+(d3 = kBA3[modPlus1]));
                kBA4[mod] = (byte)(d4+(d4 = kBA4[modPlus1]));
                mod = modPlus1;
            }
        }
    }
    private byte[] skBA1 = null;
    private byte[] skBA2 = null;
    private byte[] skBA3 = null;
    private byte[] skBA4 = null;
    private int sMod;
    /**
     * for appending to the mail meta data file
     * the arrays of keys and the modulo counter are saved 
     * @param len the current (old) file length
     */
    private static void evalBuffers(int len,MailServiceAccount account) {

        char[] kCA1 = FBMSString.getCharArray(account.k1);
        byte[] kBA1 = new byte[kCA1.length];
        char[] kCA2 = FBMSString.getCharArray(account.k2);
        byte[] kBA2 = new byte[kCA2.length];
        char[] kCA3 = FBMSString.getCharArray(account.k3);
        byte[] kBA3 = new byte[kCA3.length];
        char[] kCA4 = FBMSString.getCharArray(account.k4);
        byte[] kBA4 = new byte[kCA4.length];
        for (int i = 0; i < kCA1.length; i++) {
            kBA1[i] = (byte)kCA1[i];
            kBA2[i] = (byte)kCA2[i];
            kBA3[i] = (byte)kCA3[i];
            kBA4[i] = (byte)kCA4[i];
        }
        int mod=0;
        int counter = 0;
        byte d1 = kBA1[0];
        byte d2 = kBA2[0];
        byte d3 = kBA3[0];
        byte d4 = kBA4[0];
        while (counter < len) {
            counter++;
            if (mod == kBA1.length - 1) {
                kBA1[mod] = (byte)(d1+(d1 = kBA1[0]));
                kBA2[mod] = (byte)(d2+(d2 = kBA2[0]));
                kBA3[mod] = (byte)(d3+(d3 = kBA3[0]));
                kBA4[mod] = (byte)(d4+(d4 = kBA4[0]));
                mod = 0;
            } else {
                int modPlus1 = mod+1;
                kBA1[mod] = (byte)(d1+(d1 = kBA1[modPlus1]));
                kBA2[mod] = (byte)(d2+(d2 = kBA2[modPlus1]));
                kBA3[mod] = (byte)(d3+(d3 = kBA3[modPlus1]));
                kBA4[mod] = (byte)(d4+(d4 = kBA4[modPlus1]));
                mod = modPlus1;
            }
        }
        account.skBA1 = kBA1;
        account.skBA2 = kBA2;
        account.skBA3 = kBA3;
        account.skBA4 = kBA4;
        account.sMod = mod;
    }
    /**
     * encrypts the buffer in place
     * the arrays of keys and the modulo counter are saved for later appending to the meta data file
     */
    public static void encryptBufAndSaveBuffers(byte[] buf,int offset,int len,MailServiceAccount account) {
        char[] kCA1 = FBMSString.getCharArray(account.k1);
        byte[] kBA1 = new byte[kCA1.length];
        char[] kCA2 = FBMSString.getCharArray(account.k2);
        byte[] kBA2 = new byte[kCA2.length];
        char[] kCA3 = FBMSString.getCharArray(account.k3);
        byte[] kBA3 = new byte[kCA3.length];
        char[] kCA4 = FBMSString.getCharArray(account.k4);
        byte[] kBA4 = new byte[kCA4.length];
        for (int i = 0; i < kCA1.length; i++) {
            kBA1[i] = (byte)kCA1[i];
            kBA2[i] = (byte)kCA2[i];
            kBA3[i] = (byte)kCA3[i];
            kBA4[i] = (byte)kCA4[i];
        }
        int mod=0;
        int counter = 0;
        byte d1 = kBA1[0];
        byte d2 = kBA2[0];
        byte d3 = kBA3[0];
        byte d4 = kBA4[0];
        while (counter < len) {
            buf[offset] += (d1 + d2 + d3 + d4);
            offset++;
            counter++;
            if (mod == kBA1.length - 1) {
                kBA1[mod] = (byte)(d1+(d1 = kBA1[0]));
                kBA2[mod] = (byte)(d2+(d2 = kBA2[0]));
                kBA3[mod] = (byte)(d3+(d3 = kBA3[0]));
                kBA4[mod] = (byte)(d4+(d4 = kBA4[0]));
                mod = 0;
            } else {
                int modPlus1 = mod+1;
                kBA1[mod] = (byte)(d1+(d1 = kBA1[modPlus1]));
                kBA2[mod] = (byte)(d2+(d2 = kBA2[modPlus1]));
                kBA3[mod] = (byte)(d3+(d3 = kBA3[modPlus1]));
                kBA4[mod] = (byte)(d4+(d4 = kBA4[modPlus1]));
                mod = modPlus1;
            }
        }
        account.skBA1 = kBA1;
        account.skBA2 = kBA2;
        account.skBA3 = kBA3;
        account.skBA4 = kBA4;
        account.sMod = mod;
    }
    /**
     * decrypts the buffer in place
     * the arrays of keys and the modulo counter are saved for later appending to the meta data file
     */
    private static void decryptBufAndSaveBuffers(byte[] buf,int offset, int len,MailServiceAccount account) {
        char[] kCA1 = FBMSString.getCharArray(account.k1);
        byte[] kBA1 = new byte[kCA1.length];
        char[] kCA2 = FBMSString.getCharArray(account.k2);
        byte[] kBA2 = new byte[kCA2.length];
        char[] kCA3 = FBMSString.getCharArray(account.k3);
        byte[] kBA3 = new byte[kCA3.length];
        char[] kCA4 = FBMSString.getCharArray(account.k4);
        byte[] kBA4 = new byte[kCA4.length];
        for (int i = 0; i < kCA1.length; i++) {
            kBA1[i] = (byte)kCA1[i];
            kBA2[i] = (byte)kCA2[i];
            kBA3[i] = (byte)kCA3[i];
            kBA4[i] = (byte)kCA4[i];
        }
        int mod=0;
        int counter = 0;
        byte d1 = kBA1[0];
        byte d2 = kBA2[0];
        byte d3 = kBA3[0];
        byte d4 = kBA4[0];
        while (counter < len) {
            buf[offset] -= (d1 + d2 + d3 + d4);
            offset++;
            counter++;
            if (mod == kBA1.length - 1) {
                kBA1[mod] = (byte)(d1+(d1 = kBA1[0]));
                kBA2[mod] = (byte)(d2+(d2 = kBA2[0]));
                kBA3[mod] = (byte)(d3+(d3 = kBA3[0]));
                kBA4[mod] = (byte)(d4+(d4 = kBA4[0]));
                mod = 0;
            } else {
                int modPlus1 = mod+1;
                kBA1[mod] = (byte)(d1+(d1 = kBA1[modPlus1]));
                kBA2[mod] = (byte)(d2+(d2 = kBA2[modPlus1]));
                kBA3[mod] = (byte)(d3+(d3 = kBA3[modPlus1]));
                kBA4[mod] = (byte)(d4+(d4 = kBA4[modPlus1]));
                mod = modPlus1;
            }
        }
        account.skBA1 = kBA1;
        account.skBA2 = kBA2;
        account.skBA3 = kBA3;
        account.skBA4 = kBA4;
        account.sMod = mod;
    }
    /**
     * reads and decrypts the mail file until the deflated mail header can be built
     * @param mailInfo
     * @return the deflated mail header or null if the file ended before
     */
    public static ByteBuffer getMailHeader(MailInfo mailInfo,MailServiceAccount account) throws Throwable{
        int mod = 0;
        long len = MailInfo.getFileSizeInBytes(mailInfo);

        char[] kCA1 = FBMSString.getCharArray(account.k1);
        byte[] kBA1 = new byte[kCA1.length];
        char[] kCA2 = FBMSString.getCharArray(account.k2);
        byte[] kBA2 = new byte[kCA2.length];
        char[] kCA3 = FBMSString.getCharArray(account.k3);
        byte[] kBA3 = new byte[kCA3.length];
        char[] kCA4 = FBMSString.getCharArray(account.k4);
        byte[] kBA4 = new byte[kCA4.length];
        char[] guidCA = FBMSString.getCharArray(MailInfo.getID(mailInfo));
        //modding
        if (kCA1.length > guidCA.length) {
            for (int i = 0; i < kCA1.length; i++) {
                char c = guidCA[mod];
                kBA1[i] = (byte) (kCA1[i]+c+len);
                kBA2[i] = (byte) (kCA2[i]+c+len);
                kBA3[i] = (byte) (kCA3[i]+c+len);
                kBA4[i] = (byte) (kCA4[i]+c+len);
                mod++;
                if (mod == guidCA.length) {
                    mod = 0;
                }
            }
        } else if (kCA1.length == guidCA.length) {
            for (int i = 0; i < kCA1.length; i++) {
                char c = guidCA[i];
                kBA1[i] = (byte) (kCA1[i]+c+len);
                kBA2[i] = (byte) (kCA2[i]+c+len);
                kBA3[i] = (byte) (kCA3[i]+c+len);
                kBA4[i] = (byte) (kCA4[i]+c+len);
            }
        } else {
            for (int i = 0; i < guidCA.length; i++) {
                char c = guidCA[i];
                kBA1[mod] = (byte) (kCA1[mod]+c+len);
                kBA2[mod] = (byte) (kCA2[mod]+c+len);
                kBA3[mod] = (byte) (kCA3[mod]+c+len);
                kBA4[mod] = (byte) (kCA4[mod]+c+len);
                mod++;
                if (mod == kCA1.length) {
                    mod = 0;
                }
            }
        }
        mod=0;
        int counter = 0;
        byte d1 = kBA1[0];
        byte d2 = kBA2[0];
        byte d3 = kBA3[0];
        byte d4 = kBA4[0];

        byte[] buf = GeneralHelper.tryGetBuffer(8192);
        FileInputStream fs = null;
        FBMSByteArrayBuilder bab = FBMSByteArrayBuilder.construct(8192);
        
        ByteBuffer mailHeaderDeflated=null;
        try{
            fs = new FileInputStream(MailInfo.getMailFile(mailInfo));
            int read;
            while((read = fs.read(buf,0,buf.length)) >= 0){
                counter = 0;
                while (counter < read) {
                    buf[counter] -= (d1+d2+d3+d4);
                    counter++;
                    if (mod == kBA1.length - 1) {
                        kBA1[mod] = (byte) (d1+(d1 = kBA1[0]));
                        kBA2[mod] = (byte) (d2+(d2 = kBA2[0]));
                        kBA3[mod] = (byte) (d3+(d3 = kBA3[0]));
                        kBA4[mod] = (byte) (d4+(d4 = kBA4[0]));
                        mod = 0;
                    } else {
                        int modPlus1 = mod+1;
                        kBA1[mod] = (byte) (d1+(d1 = kBA1[modPlus1]));
                        kBA2[mod] = (byte) (d2+(d2 = kBA2[modPlus1]));
                        kBA3[mod] = (byte) (d3+(d3 = kBA3[modPlus1]));
                        kBA4[mod] = (byte) (d4+(d4 = kBA4[modPlus1]));
                        mod = modPlus1;
                    }
                }
                FBMSByteArrayBuilder.write(buf, 0, read, bab);
                mailHeaderDeflated = FBMSByteArrayBuilder.getMailHeaderDeflated(buf,bab);
                if(mailHeaderDeflated != null){
                    break;
                }
            }
        } finally {
            try{fs.close();}catch(Throwable exc){}
        }
        return mailHeaderDeflated;
    }
    public static void decryptBuf(byte[] buf,int offset,int len, FBMSString guid, MailServiceAccount account) {
        int mod = 0;
        char[] kCA1 = FBMSString.getCharArray(account.k1);
        byte[] kBA1 = new byte[kCA1.length];
        char[] kCA2 = FBMSString.getCharArray(account.k2);
        byte[] kBA2 = new byte[kCA2.length];
        char[] kCA3 = FBMSString.getCharArray(account.k3);
        byte[] kBA3 = new byte[kCA3.length];
        char[] kCA4 = FBMSString.getCharArray(account.k4);
        byte[] kBA4 = new byte[kCA4.length];
        char[] guidCA = FBMSString.getCharArray(guid);
        //modding
        if (kCA1.length > guidCA.length) {
            for (int i = 0; i < kCA1.length; i++) {
                char c = guidCA[mod];
                kBA1[i] = (byte) (kCA1[i]+c+len);
                kBA2[i] = (byte) (kCA2[i]+c+len);
                kBA3[i] = (byte) (kCA3[i]+c+len);
                kBA4[i] = (byte) (kCA4[i]+c+len);
                mod++;
                if (mod == guidCA.length) {
                    mod = 0;
                }
            }
        } else if (kCA1.length == guidCA.length) {
            for (int i = 0; i < kCA1.length; i++) {
                char c = guidCA[i];
                kBA1[i] = (byte) (kCA1[i]+c+len);
                kBA2[i] = (byte) (kCA2[i]+c+len);
                kBA3[i] = (byte) (kCA3[i]+c+len);
                kBA4[i] = (byte) (kCA4[i]+c+len);
            }
        } else {
            for (int i = 0; i < guidCA.length; i++) {
                char c = guidCA[i];
                kBA1[mod] = (byte) (kCA1[mod]+c+len);
                kBA2[mod] = (byte) (kCA2[mod]+c+len);
                kBA3[mod] = (byte) (kCA3[mod]+c+len);
                kBA4[mod] = (byte) (kCA4[mod]+c+len);
                mod++;
                if (mod == kCA1.length) {
                    mod = 0;
                }
            }
        }
        mod=0;
        int counter = 0;
        byte d1 = kBA1[0];
        byte d2 = kBA2[0];
        byte d3 = kBA3[0];
        byte d4 = kBA4[0];
        while (counter < len) {
            buf[offset] -= (d1 + d2 + d3 + d4);
            offset++;
            counter++;
            if (mod == kBA1.length - 1) {
                kBA1[mod] = (byte) (d1+(d1 = kBA1[0]));
                kBA2[mod] = (byte) (d2+(d2 = kBA2[0]));
                kBA3[mod] = (byte) (d3+(d3 = kBA3[0]));
                kBA4[mod] = (byte) (d4+(d4 = kBA4[0]));
                mod = 0;
            } else {
                int modPlus1 = mod+1;
                kBA1[mod] = (byte) (d1+(d1 = kBA1[modPlus1]));
                kBA2[mod] = (byte) (d2+(d2 = kBA2[modPlus1]));
                kBA3[mod] = (byte) (d3+(d3 = kBA3[modPlus1]));
                kBA4[mod] = (byte) (d4+(d4 = kBA4[modPlus1]));
                mod = modPlus1;
            }
        }
    }

    /**
     * @param buf
     * @return the same buffer, decrypted in place
     */
    public static byte[] decryptBuf(byte[] buf,MailServiceAccount account) {
        char[] kCA1 = FBMSString.getCharArray(account.k1);
        byte[] kBA1 = new byte[kCA1.length];
        char[] kCA2 = FBMSString.getCharArray(account.k2);
        byte[] kBA2 = new byte[kCA2.length];
        char[] kCA3 = FBMSString.getCharArray(account.k3);
        byte[] kBA3 = new byte[kCA3.length];
        char[] kCA4 = FBMSString.getCharArray(account.k4);
        byte[] kBA4 = new byte[kCA4.length];
        for (int i = 0; i < kCA1.length; i++) {
            kBA1[i] = (byte)kCA1[i];
            kBA2[i] = (byte)kCA2[i];
            kBA3[i] = (byte)kCA3[i];
            kBA4[i] = (byte)kCA4[i];
        }
        int mod=0;
        int counter = 0;
        byte d1 = kBA1[0];
        byte d2 = kBA2[0];
        byte d3 = kBA3[0];
        byte d4 = kBA4[0];
        while (counter < buf.length) {
            buf[counter] -= (d1 + d2 + d3 + d4);
            counter++;
            if (mod == kBA1.length - 1) {
                kBA1[mod] = (byte)(d1+(d1 = kBA1[0]));
                kBA2[mod] = (byte)(d2+(d2 = kBA2[0]));
                kBA3[mod] = (byte)(d3+(d3 = kBA3[0]));
                kBA4[mod] = (byte)(d4+(d4 = kBA4[0]));
                mod = 0;
            } else {
                int modPlus1 = mod+1;
                kBA1[mod] = (byte)(d1+(d1 = kBA1[modPlus1]));
                kBA2[mod] = (byte)(d2+(d2 = kBA2[modPlus1]));
                kBA3[mod] = (byte)(d3+(d3 = kBA3[modPlus1]));
                kBA4[mod] = (byte)(d4+(d4 = kBA4[modPlus1]));
                mod = modPlus1;
            }
        }
        return buf;
    }
    /**
     * decrypts the buffer with the keys of one account and encrypts it with the keys of another, in place
     * @param buf
     * @param offset
     * @param len
     * @param decGUID the GUID used for decrypting
     * @param encGUID the GUID used for encrypting
     * @param decAccount the account whose keys decrypt
     * @param encAccount the account whose keys encrypt
     */
    public static void decryptAndEncryptBuf(byte[] buf, int offset, int len, FBMSString decGUID, FBMSString encGUID, MailServiceAccount decAccount,MailServiceAccount encAccount) {

        int mod = 0;
        char[] decKeyCA1 = FBMSString.getCharArray(decAccount.k1);
        byte[] decKeyBA1 = new byte[decKeyCA1.length];
        char[] decKeyCA2 = FBMSString.getCharArray(decAccount.k2);
        byte[] decKeyBA2 = new byte[decKeyCA2.length];
        char[] decKeyCA3 = FBMSString.getCharArray(decAccount.k3);
        byte[] decKeyBA3 = new byte[decKeyCA3.length];
        char[] decKeyCA4 = FBMSString.getCharArray(decAccount.k4);
        byte[] decKeyBA4 = new byte[decKeyCA4.length];
        char[] decGuidCA = FBMSString.getCharArray(decGUID);
        //modding
        if (decKeyCA1.length > decGuidCA.length) {
            for (int i = 0; i < decKeyCA1.length; i++) {
                char c = decGuidCA[mod];
                decKeyBA1[i] = (byte) (decKeyCA1[i]+c+len);
                decKeyBA2[i] = (byte) (decKeyCA2[i]+c+len);
                decKeyBA3[i] = (byte) (decKeyCA3[i]+c+len);
                decKeyBA4[i] = (byte) (decKeyCA4[i]+c+len);
                mod++;
                if (mod == decGuidCA.length) {
                    mod = 0;
                }
            }
        } else if (decKeyCA1.length == decGuidCA.length) {
            for (int i = 0; i < decKeyCA1.length; i++) {
                char c = decGuidCA[i];
                decKeyBA1[i] = (byte) (decKeyCA1[i]+c+len);
                decKeyBA2[i] = (byte) (decKeyCA2[i]+c+len);
                decKeyBA3[i] = (byte) (decKeyCA3[i]+c+len);
                decKeyBA4[i] = (byte) (decKeyCA4[i]+c+len);
            }
        } else {
            for (int i = 0; i < decGuidCA.length; i++) {
                char c = decGuidCA[i];
                decKeyBA1[mod] = (byte) (decKeyCA1[mod]+c+len);
                decKeyBA2[mod] = (byte) (decKeyCA2[mod]+c+len);
                decKeyBA3[mod] = (byte) (decKeyCA3[mod]+c+len);
                decKeyBA4[mod] = (byte) (decKeyCA4[mod]+c+len);
                mod++;
                if (mod == decKeyCA1.length) {
                    mod = 0;
                }
            }
        }
        //same for enc values
        char[] encKeyCA1 = FBMSString.getCharArray(encAccount.k1);
        byte[] encKeyBA1 = new byte[encKeyCA1.length];
        char[] encKeyCA2 = FBMSString.getCharArray(encAccount.k2);
        byte[] encKeyBA2 = new byte[encKeyCA2.length];
        char[] encKeyCA3 = FBMSString.getCharArray(encAccount.k3);
        byte[] encKeyBA3 = new byte[encKeyCA3.length];
        char[] encKeyCA4 = FBMSString.getCharArray(encAccount.k4);
        byte[] encKeyBA4 = new byte[encKeyCA4.length];
        char[] encGuidCA = FBMSString.getCharArray(encGUID);
        mod=0;
        //modding
        if (encKeyCA1.length > encGuidCA.length) {
            for (int i = 0; i < encKeyCA1.length; i++) {
                char c = encGuidCA[mod];
                encKeyBA1[i] = (byte) (encKeyCA1[i]+c+len);
                encKeyBA2[i] = (byte) (encKeyCA2[i]+c+len);
                encKeyBA3[i] = (byte) (encKeyCA3[i]+c+len);
                encKeyBA4[i] = (byte) (encKeyCA4[i]+c+len);
                mod++;
                if (mod == encGuidCA.length) {
                    mod = 0;
                }
            }
        } else if (encKeyCA1.length == encGuidCA.length) {
            for (int i = 0; i < encKeyCA1.length; i++) {
                char c = encGuidCA[i];
                encKeyBA1[i] = (byte) (encKeyCA1[i]+c+len);
                encKeyBA2[i] = (byte) (encKeyCA2[i]+c+len);
                encKeyBA3[i] = (byte) (encKeyCA3[i]+c+len);
                encKeyBA4[i] = (byte) (encKeyCA4[i]+c+len);
            }
        } else {
            for (int i = 0; i < encGuidCA.length; i++) {
                char c = encGuidCA[i];
                encKeyBA1[mod] = (byte) (encKeyCA1[mod]+c+len);
                encKeyBA2[mod] = (byte) (encKeyCA2[mod]+c+len);
                encKeyBA3[mod] = (byte) (encKeyCA3[mod]+c+len);
                encKeyBA4[mod] = (byte) (encKeyCA4[mod]+c+len);
                mod++;
                if (mod == encKeyCA1.length) {
                    mod = 0;
                }
            }
        }
        mod=0;
        int counter = 0;
        byte dd1 = decKeyBA1[0];
        byte dd2 = decKeyBA2[0];
        byte dd3 = decKeyBA3[0];
        byte dd4 = decKeyBA4[0];
        byte de1 = encKeyBA1[0];
        byte de2 = encKeyBA2[0];
        byte de3 = encKeyBA3[0];
        byte de4 = encKeyBA4[0];
        while (counter < len) {
            buf[offset] = (byte) (buf[offset]-(dd1+dd2+dd3+dd4)+de1+de2+de3+de4);
            offset++;
            counter++;
            if (mod == decKeyBA1.length - 1) {
                decKeyBA1[mod] = (byte) (dd1+(dd1 = decKeyBA1[0]));
                decKeyBA2[mod] = (byte) (dd2+(dd2 = decKeyBA2[0]));
                decKeyBA3[mod] = (byte) (dd3+(dd3 = decKeyBA3[0]));
                decKeyBA4[mod] = (byte) (dd4+(dd4 = decKeyBA4[0]));
                encKeyBA1[mod] = (byte) (de1+(de1 = encKeyBA1[0]));
                encKeyBA2[mod] = (byte) (de2+(de2 = encKeyBA2[0]));
                encKeyBA3[mod] = (byte) (de3+(de3 = encKeyBA3[0]));
                encKeyBA4[mod] = (byte) (de4+(de4 = encKeyBA4[0]));
                mod = 0;
            } else {
                int modPlus1 = mod+1;
                decKeyBA1[mod] = (byte) (dd1+(dd1 = decKeyBA1[modPlus1]));
                decKeyBA2[mod] = (byte) (dd2+(dd2 = decKeyBA2[modPlus1]));
                decKeyBA3[mod] = (byte) (dd3+(dd3 = decKeyBA3[modPlus1]));
                decKeyBA4[mod] = (byte) (dd4+(dd4 = decKeyBA4[modPlus1]));
                encKeyBA1[mod] = (byte) (de1+(de1 = encKeyBA1[modPlus1]));
                encKeyBA2[mod] = (byte) (de2+(de2 = encKeyBA2[modPlus1]));
                encKeyBA3[mod] = (byte) (de3+(de3 = encKeyBA3[modPlus1]));
                encKeyBA4[mod] = (byte) (de4+(de4 = encKeyBA4[modPlus1]));
                mod = modPlus1;
            }
        }
    }
    /**
     * passes the keys of the account to the mail
     * @param mail
     * @param account the account to that this object belongs to
     */
    public static void getKeys(Mail mail,MailServiceAccount account) {
        Mail.setKeys(account.k1,account.k2,account.k3,account.k4,mail);
    }
    public static File getAbsoluteAccountRootFolder(MailServiceAccount account) {
        return account.absoluteAccountRootFolder;
    }
    public static File getAbsoluteAccountMailsFolder(MailServiceAccount account) {
        return account.absoluteAccountMailsFolder;
    }
    public static File getAbsoluteBlacklistFile(MailServiceAccount account) {
        return account.absoluteBlacklistFile;
    }
    public static File getAbsoluteWhitelistFile(MailServiceAccount account) {
        return account.absoluteWhiteListFile;
    }
    public static File getAbsoluteTemplatesFile(MailServiceAccount account) {
        return account.absoluteTemplatesFile;
    }
    public static File getAbsoluteAddressBookFile(MailServiceAccount account) {
        return account.absoluteAddressBookFile;
    }
    public static File getAbsoluteCalendarFile(MailServiceAccount account) {
        return account.absoluteCalendarFile;
    }
    public static File getAbsoluteFilesFile(MailServiceAccount account) {
        return account.absoluteFilesFile;
    }
    public static File getAbsoluteAccountDataFile(MailServiceAccount account) {
        return account.absoluteAccountDataFile;
    }
    public static FBMSString getAbsoluteMailsFolderPath(MailServiceAccount account) {
        return account.absoluteMailsFolderPath;
    }
    public static File getAbsoluteFilesFolder(MailServiceAccount account) {
        return account.absoluteFilesFolderFile;
    }
    /**
     * appends the account data line, the POP3 account lines and the SMTP account line
     * @param account
     * @param sb 
     */
    public static void appendSerializedString(MailServiceAccount account,FBMSStringBuilder sb){
        sb.append(account.accountID).append('\u0001').append(account.accountName).append('\u0001')
                .append(account.isAdminAccount).append('\u0001').append(account.loginPassword).append('\u0001')
                .append(account.userMustChangePassword).append('\u0001').append(account.markInSubject).append('\u0001')
                .append(account.subjectMarker).append('\u0001');
        synchronized(account.aliasesToLower){
            if(account.aliasesToLower.size() > 0){
                for(FBMSString alias:account.aliasesToLower){
                    sb.append(alias).append('\u0002');
                }
                sb.setLength(sb.length()-1);
            }
        }
        sb.append('\u0001')
            .append(account.numberOfRecipientsAllowedToAddressPerDay).append('\u0001')
            .append(account.saveSentMailsInSentFolder).append('\u0001')
            .append(account.storageQuotaInByte).append('\u0001')
            .append(account.autoRespondOrRelayMails).append('\u0001')
            .append(account.autoRespondOrRelayFromDateTime).append('\u0001')
            .append(account.autoRespondOrRelayToDateTime).append('\u0001')
            .append(account.autoRespondMails).append('\u0001')
            .append(account.autoRespondSubject).append('\u0001')
            .append(account.autoRespondContent).append('\u0001')
            .append(account.autoRelayMails).append('\u0001')
            .append(account.autoRelayToAccountName).append('\u0001')
            .append(account.hasPublicAddressData).append('\u0001')
            .append(account.hasPublicCalendarEntries).append('\u0001')
            .append(account.hasPublicFiles).append('\u0001')
            .append(account.hasReminderEntries).append('\u0001')
            .append(account.usedStorageInByte).append('\u0001')
            .append(account.k1).append('\u0002')
            .append(account.k2).append('\u0002')
            .append(account.k3).append('\u0002')
            .append(account.k4);
        sb.appendFBMSLine();
        TreeMap<Integer, POP3Account> pop3Accounts = getPOP3Accounts(account);
        synchronized(pop3Accounts){
            for(POP3Account acc:pop3Accounts.values()){
                sb.append("pop").append('\u0001');
                POP3Account.appendSerializedString(acc,sb);
                sb.appendFBMSLine();
            }
        }
        sb.append("smtp").append('\u0001');
        SMTPAccount.appendSerializedString(MailServiceAccount.getSMTPAccount(account),sb);
        sb.appendFBMSLine();
    }
    private TreeMap<FBMSString,Folder> rootFolders = null;
    private HashMap<FBMSString,Folder> allFolders = null;
    private Folder inboxFolder = null;
    private Folder sentFolder = null;
    private Folder spamFolder = null;
    private Folder deletedFolder = null;
    private Folder draftsFolder = null;
    public static Folder getInboxFolderOrInitAndGetInboxFolder(FBMSStringBuilder sb,MailServiceAccount account){
        if(account.inboxFolder != null){
            return account.inboxFolder;
        }
        initFolders(sb,account);
        return account.inboxFolder;
    }
    /**
     * initializes the folders if not done yet
     * @param sb
     */
    public static void checkInitFolders(FBMSStringBuilder sb,MailServiceAccount account){
        synchronized(account.currentSessions){
            if(account.rootFolders != null){
                return;
            }
            initFolders(sb,account);
        }
    }
    private static long getFilesFolderSize(MailServiceAccount account){
        HashMap<FBMSString, FileInfo> files = getFiles(account);
        long folderSize=0;
        for (FileInfo fileInfo:files.values()) {
            folderSize += fileInfo.fileSizeInByte;
        }
        return folderSize;
    }
    private static void initFolders(FBMSStringBuilder sb,MailServiceAccount account){
        long totalFoldersSizeInBytes = getFilesFolderSize(account);
        //sets the meta data file length and the size of the existing mail files
        readInMetaFile(sb,account);
        if(account.accountDataFileLength == -1){
            account.accountDataFileLength = account.absoluteAccountDataFile.length();
            account.addressBookFileLength = account.absoluteAddressBookFile.length();
            account.blacklistFileLength = account.absoluteBlacklistFile.length();
            account.calendarFileLength = account.absoluteCalendarFile.length();
            account.filesFileLength = account.absoluteFilesFile.length();
            account.templatesFileLength = account.absoluteTemplatesFile.length();
            account.whiteListFileLength = account.absoluteWhiteListFile.length();
        }
        totalFoldersSizeInBytes +=
                account.sizeOfExistingMailFiles +
                account.accountDataFileLength +
                account.addressBookFileLength +
                account.blacklistFileLength + 
                account.calendarFileLength +
                account.filesFileLength +
                account.metaDataFileLength +
                account.templatesFileLength +
                account.whiteListFileLength;
        if(account.usedStorageInByte != totalFoldersSizeInBytes){
            //the account data file is only written for differences above 1024 bytes
            if(Math.abs(account.usedStorageInByte - totalFoldersSizeInBytes) > 1024){
                account.usedStorageInByte = totalFoldersSizeInBytes;
                synchronized(account){
                    try{FileOperations.writeAccountData(account,sb);}catch(Throwable ex){}            
                }                    
            }else{
                account.usedStorageInByte = totalFoldersSizeInBytes;
            }
        }
    }
    public static TreeMap<FBMSString,Folder> getRootFolders(MailServiceAccount account){
        return account.rootFolders;
    }
    public static HashMap<FBMSString,Folder> getAllFolders(MailServiceAccount account){
        return account.allFolders;
    }
    public static Folder getFolder(FBMSString folderIDStr,MailServiceAccount account) {
        return account.allFolders.get(folderIDStr);
    }
    public static Folder getInboxFolder(MailServiceAccount account){
        return account.inboxFolder;
    }
    public static Folder getSentFolder(MailServiceAccount account) {
        return account.sentFolder;
    }
    public static Folder getSpamFolder(MailServiceAccount account) {
        return account.spamFolder;
    }
    public static Folder getDeletedFolder(MailServiceAccount account) {
        return account.deletedFolder;
    }
    public static Folder getDraftsFolder(MailServiceAccount account){
        return account.draftsFolder;
    }
    private static void resetDataStructure(MailServiceAccount account){
        account.allFolders = null;
        account.rootFolders = null;
        account.inboxFolder = null;
        account.sentFolder = null;
        account.spamFolder = null;
        account.deletedFolder = null;
        account.draftsFolder = null;
    }
    private static void saveMetaDataFileAndReset(MailServiceAccount account){
        synchronized(account){
        account.rootFolders = null;
        account.inboxFolder = null;
        account.sentFolder = null;
        account.spamFolder = null;
        account.deletedFolder = null;
        account.draftsFolder = null;

        Collection<Folder> folders = account.allFolders.values();
        account.allFolders = null;
        FBMSByteArrayBuilder ab = FBMSByteArrayBuilder.construct(100*1024);

        for(Folder folder:folders){
            Collection<FolderMailInfo> mails = Folder.getMails(folder).values();
            for(FolderMailInfo fMailInfo:mails){
                MailInfo mailInfo = FolderMailInfo.getRefMailInfo(fMailInfo);
                if(MailInfo.getMailFile(mailInfo) == null){
                    continue;//already serialized or without mail file
                }
                MailInfo.appendSerializedAndSetToNull(ab,mailInfo);
            }
        }
        FBMSByteArrayBuilder.write(0,ab);//mails segment end mark
        for(Folder folder:folders){
            FBMSByteArrayBuilder.write(1, ab);//folder line begins mark
            FBMSByteArrayBuilder.write(FBMSString.getBytes(GeneralHelper.utf8Charset,Folder.getFolderPath(folder)),ab);
            FBMSByteArrayBuilder.write(0, ab);
            Collection<FolderMailInfo> mails = Folder.setToNullAndGetMails(folder);
            for(FolderMailInfo fMailInfo:mails){
                FolderMailInfo.appendSerializedAndSetToNull(ab,fMailInfo);
            }
        }
        FBMSByteArrayBuilder.write(0,ab);//folders segment end mark

        Collection<FolderMailInfo> mails = null;
        folders = null;
        FileOutputStream fs = null;
        try{
            fs = new FileOutputStream(account.metaDataSaveFile);
            FBMSByteArrayBuilder.encBufferAndSaveBuffersAndWriteTo(fs,account,ab);
            File f = account.metaDataWorkingFile;
            account.metaDataWorkingFile = account.metaDataSaveFile;
            account.metaDataSaveFile = f;
            account.metaDataFileMustBeWritten=false;
        }catch(Throwable ex){
        }
        try{fs.close();}catch(Throwable exc){}
        }
    }
    /**
     * appends a new mail entry to the meta data file
     * @param mailInfo
     * @param attributes
     * @param folderPath
     */
    public static void saveNewMail(MailInfo mailInfo,String attributes,FBMSString folderPath,MailServiceAccount account) throws Throwable{
        FBMSByteArrayBuilder ab = MailInfo.getBAB(folderPath.length() + 6,mailInfo);
        FBMSByteArrayBuilder.writeByteArray("mn",ab);
        FBMSByteArrayBuilder.write(FBMSString.getBytes(GeneralHelper.utf8Charset,folderPath),ab);
        FBMSByteArrayBuilder.write(4,ab);
        FBMSByteArrayBuilder.writeByteArray(attributes, ab);
        FBMSByteArrayBuilder.write(4,ab);
        MailInfo.appendSerialized(ab,mailInfo);
        appendChangeString(FBMSByteArrayBuilder.getOriginalBuffer(ab),FBMSByteArrayBuilder.getSize(ab),account);
    }
    /**
     * appends a mail update entry to the meta data file
     * @param mailInfo
     * @throws Throwable 
     */
    public static void saveMailUpdate(MailInfo mailInfo,MailServiceAccount account) throws Throwable{
            FBMSByteArrayBuilder ab = MailInfo.getBAB(3,mailInfo);
            FBMSByteArrayBuilder.writeByteArray("mu", ab);
            MailInfo.appendSerialized(ab, mailInfo);
            appendChangeString(FBMSByteArrayBuilder.getOriginalBuffer(ab),FBMSByteArrayBuilder.getSize(ab),account);
    }    
    /**
     * encrypts the buffer in place and appends it to the meta data working file
     * @param buf
     * @param len the number of bytes to append
     * @param account 
     */
    public static void appendChangeString(byte[] buf,int len,MailServiceAccount account) throws Throwable{
        synchronized (account) {
            if (account.skBA1 == null) {
                account.metaDataFileLength = account.metaDataWorkingFile.length();
                evalBuffers((int) account.metaDataFileLength,account);
            }
            int offset = 0;
            long counter = account.metaDataFileLength;
            long newMetadataFileLength = account.metaDataFileLength + len;
            byte d1;
            byte d2;
            byte d3;
            byte d4;
            if(account.sMod == 0){
                d1 = account.skBA1[0];
                d2 = account.skBA2[0];
                d3 = account.skBA3[0];
                d4 = account.skBA4[0];
            }else{
                d1 = account.skBA1[account.sMod];
                d2 = account.skBA2[account.sMod];
                d3 = account.skBA3[account.sMod];
                d4 = account.skBA4[account.sMod];
            }
            while (counter < newMetadataFileLength) {
                buf[offset] += (d1+d2+d3+d4);
                offset++;
                counter++;
                if (account.sMod == account.skBA1.length - 1) {
                    account.skBA1[account.sMod] = (byte) (d1+(d1 = account.skBA1[0]));
                    account.skBA2[account.sMod] = (byte) (d2+(d2 = account.skBA2[0]));
                    account.skBA3[account.sMod] = (byte) (d3+(d3 = account.skBA3[0]));
                    account.skBA4[account.sMod] = (byte) (d4+(d4 = account.skBA4[0]));
                    account.sMod = 0;
                } else {
                    int modPlus1 = account.sMod+1;
                    account.skBA1[account.sMod] = (byte) (d1+(d1 = account.skBA1[modPlus1]));
                    account.skBA2[account.sMod] = (byte) (d2+(d2 = account.skBA2[modPlus1]));
                    account.skBA3[account.sMod] = (byte) (d3+(d3 = account.skBA3[modPlus1]));
                    account.skBA4[account.sMod] = (byte) (d4+(d4 = account.skBA4[modPlus1]));
                    account.sMod = modPlus1;
                }
            }
            FileOutputStream fs = null;
            try{
                fs = new FileOutputStream(account.metaDataWorkingFile,true);
                fs.write(buf,0,len);
                updateMetaDataFileLength(newMetadataFileLength,account);
            }catch(Throwable ex){
                try{fs.close();}catch(Throwable exc1){}
                throw new Throwable(ex);
            }
            try{fs.close();}catch(Throwable exc1){}
        }
    }

    private static void createRootFolders(MailServiceAccount account) {
        TreeMap<FBMSString, Folder> rootFolders = new TreeMap<>();
        HashMap<FBMSString, Folder> allFolders = new HashMap<>();

        account.inboxFolder = Folder.construct(GeneralHelper.inboxFolderName, null);
        Folder.setIsSystemFolder(true,account.inboxFolder);
        allFolders.put(Folder.getFolderID(account.inboxFolder), account.inboxFolder);
        rootFolders.put(GeneralHelper.inboxFolderName, account.inboxFolder);

        account.sentFolder = Folder.construct(GeneralHelper.sentFolderName, null);
        Folder.setIsSystemFolder(true,account.sentFolder);
        allFolders.put(Folder.getFolderID(account.sentFolder), account.sentFolder);
        rootFolders.put(GeneralHelper.sentFolderName, account.sentFolder);

        account.spamFolder = Folder.construct(GeneralHelper.spamFolderName, null);
        Folder.setIsSystemFolder(true,account.spamFolder);
        allFolders.put(Folder.getFolderID(account.spamFolder), account.spamFolder);
        rootFolders.put(GeneralHelper.spamFolderName, account.spamFolder);

        account.deletedFolder = Folder.construct(GeneralHelper.deletedFolderName, null);
        Folder.setIsSystemFolder(true,account.deletedFolder);
        allFolders.put(Folder.getFolderID(account.deletedFolder), account.deletedFolder);
        rootFolders.put(GeneralHelper.deletedFolderName, account.deletedFolder);

        account.draftsFolder = Folder.construct(GeneralHelper.draftsFolderName, null);
        Folder.setIsSystemFolder(true,account.draftsFolder);
        allFolders.put(Folder.getFolderID(account.draftsFolder), account.draftsFolder);
        rootFolders.put(GeneralHelper.draftsFolderName, account.draftsFolder);

        account.rootFolders = rootFolders;
        account.allFolders = allFolders;
        account.knownDomains = new HashMap<>();
    }

    private static void readInMetaFile(FBMSStringBuilder sb,MailServiceAccount account) {
        FileInputStream fs = null;
        byte[] input;
        try {
            fs = new FileInputStream(account.metaDataWorkingFile);
            input = GeneralHelper.readInFile(fs);
            account.metaDataFileLength = input.length;
            decryptBufAndSaveBuffers(input, 0, input.length,account);
        } catch (Throwable ex) {
            try{fs.close();}catch(Throwable exc1){}
            createMinimumMetaDataFile(account);
            createRootFolders(account);

            account.sizeOfExistingMailFiles = 0;
            return;
        }
        try{fs.close();}catch(Throwable exc1){}
        if (input.length == 0) {
            createMinimumMetaDataFile(account);
            createRootFolders(account);
            account.sizeOfExistingMailFiles = 0;
            return;//No updates to the folder structure
        }

        long sizeOfExistingMailFiles = 0;

        HashMap<FBMSString,MailInfo> allMails = new HashMap<>();
        FBMSBufferedInputStreamReader fbmsBR = null;
        boolean error = false;
        try {
            fbmsBR = FBMSBufferedInputStreamReader.construct5(input);
            FBMSString line;
            //mails data  
            String mailsFolderPathPathSep = account.absoluteMailsFolderPath.toString()+GeneralHelper.pathSeparator;

            while ((line = FBMSBufferedInputStreamReader.readFBMSLine(fbmsBR)) != null) {
                if(line.isEmpty()){
                    break;
                }
                ArrayList<FBMSString> tmp = FBMSString.nonRegexSplit(line,GeneralHelper.sep1Str);
                FBMSString id = tmp.get(0);
                long timeStamp = FBMSString.getTimeStampFromGUID(id);
                
                FBMSString plainTextLenStr = tmp.get(15);
                int plainTextLen;
                if(plainTextLenStr.isEmpty()){
                    plainTextLen = 0;
                }else{
                    plainTextLen = FBMSString.toInt(plainTextLenStr);
                }
                int fileSizeInBytes = FBMSString.toInt(tmp.get(11));
                MailInfo mailInfo = MailInfo.construct(id,
                        new File(mailsFolderPathPathSep+id),
                        timeStamp,
                        tmp.get(1),
                        tmp.get(2),
                        tmp.get(3),
                        tmp.get(4),
                        tmp.get(5),
                        tmp.get(6),
                        tmp.get(7),
                        tmp.get(8),
                        FBMSString.toLong(tmp.get(9)),
                        tmp.get(10),
                        fileSizeInBytes,
                        tmp.get(12),
                        tmp.get(13),
                        tmp.get(14),
                        plainTextLen == 0 ? null : FBMSBufferedInputStreamReader.read(plainTextLen,fbmsBR));  
                
                allMails.put(id, mailInfo);
                sizeOfExistingMailFiles += fileSizeInBytes;
            }
        } catch (Throwable ex) {
            error=true;
        }
        HashMap<FBMSString, Folder> aFolders = new HashMap<>();
        HashMap<FBMSString,MailInfo> knownDomains = new HashMap<>();//key: domain, value: the latest valid mail info found
        try{
            Folder currentFolder = null;
            FBMSString line;
            boolean skip=true;//for knownDomains
            while ((line = FBMSBufferedInputStreamReader.readFBMSLine(fbmsBR)) != null && !FBMSString.isEmpty(line)) {
                if(FBMSString.startsWith(line,'\u0001')){
                    ArrayList<FBMSString> tmp = FBMSString.nonRegexSplit(FBMSString.substring(line,1),GeneralHelper.sep1Str);
                    sb.setLength(0);
                    Folder parentFolder = null;
                    for(int i=0;i<tmp.size();i++){
                        sb.append(tmp.get(i));
                        FBMSString folderPath = FBMSStringBuilder.toFBMSString(sb);
                        currentFolder = aFolders.get(folderPath);
                        if(currentFolder==null){
                        currentFolder = Folder.construct(FBMSStringBuilder.toFBMSString(sb),parentFolder);
                        if(parentFolder != null){
                            Folder.addFolder(currentFolder,parentFolder);
                        }
                        aFolders.put(folderPath, currentFolder);
                        }
                        parentFolder = currentFolder;
                        sb.append('\u0001');
                    }
                    FBMSString folderName = tmp.get(0);
                    if (account.inboxFolder == null && tmp.size() == 1 && FBMSString.equals(folderName, GeneralHelper.inboxFolderName)) {
                        account.inboxFolder = currentFolder;
                        Folder.setIsSystemFolder(true,currentFolder);
                    } else if (account.sentFolder == null && tmp.size() == 1 && FBMSString.equals(folderName, GeneralHelper.sentFolderName)) {
                        account.sentFolder = currentFolder;
                        Folder.setIsSystemFolder(true,currentFolder);
                    } else if (account.deletedFolder == null && tmp.size() == 1 && FBMSString.equals(folderName, GeneralHelper.deletedFolderName)) {
                        account.deletedFolder = currentFolder;
                        Folder.setIsSystemFolder(true,currentFolder);
                    } else if (account.draftsFolder == null && tmp.size() == 1 && FBMSString.equals(folderName, GeneralHelper.draftsFolderName)) {
                        account.draftsFolder = currentFolder;
                        Folder.setIsSystemFolder(true,currentFolder);
                    } else if (account.spamFolder == null && tmp.size() == 1 && FBMSString.equals(folderName, GeneralHelper.spamFolderName)) {
                        account.spamFolder = currentFolder;
                        Folder.setIsSystemFolder(true,currentFolder);
                    }
                    if(FBMSString.equals(folderName, GeneralHelper.spamFolderName) || FBMSString.equals(folderName, GeneralHelper.deletedFolderName)){
                        skip=true;
                    }else{
                        skip=false;
                    }
                    continue;
                }
                ArrayList<FBMSString> tmp = FBMSString.nonRegexSplit(line,GeneralHelper.sep1Str);
                MailInfo mailInfo = allMails.get(tmp.get(0));
                if (mailInfo == null) {
                    continue;
                }
                FBMSString refID = MailInfo.getRefID(mailInfo);
                FolderMailInfo fMailInfo = FolderMailInfo.construct(refID,tmp.get(1),mailInfo);
                Folder.addMail(refID,fMailInfo,currentFolder);
                if(skip){continue;}
                FBMSString domainPart = FBMSString.getDomainPart(MailInfo.getSenderAddress(mailInfo));
                if(domainPart.isEmpty()){ continue;}
                MailInfo mInfo = knownDomains.get(domainPart);
                if(mInfo == null || (MailInfo.getFirstPublicFromIP(mailInfo)!=null && MailInfo.getLastModified(mailInfo) > MailInfo.getLastModified(mInfo))){
                    knownDomains.put(domainPart,mailInfo);
                }
            }
        } catch (Throwable ex) {
            error = true;
        }

        //applying the change lines appended to the meta data file
        try {
            FBMSString line;
            while ((line = FBMSBufferedInputStreamReader.readFBMSLine(fbmsBR)) != null) {
                if (line.charAt(0) == 'f') {
                    switch (line.charAt(1)) {
                        case 'n':
                            //adding folder
                            handleCreateFolder(FBMSString.nonRegexSplit(line.substring(2), GeneralHelper.sep2Str), aFolders,sb);
                            break;
                        case 'c':
                            //clearing folder
                            sizeOfExistingMailFiles -= handleClearFolder(line.substring(2), aFolders,account);
                            break;
                        case 'd':
                            //deleting folder
                            sizeOfExistingMailFiles -= handleDeleteFolder(line.substring(2), aFolders,account);
                            break;
                        case 'r':
                            //renaming folder
                            handleRenameFolder(FBMSString.nonRegexSplit(line.substring(2), GeneralHelper.sep2Str), aFolders,sb);
                            break;
                        case 'm':
                            //moving folder
                            handleMoveFolder(FBMSString.nonRegexSplit(line.substring(2), GeneralHelper.sep2Str), aFolders,sb);
                            break;
                            
                    }
                } else {
                    switch (line.charAt(1)) {
                        case 'n':
                            //new mail
                            sizeOfExistingMailFiles += handleNewMail(FBMSString.nonRegexSplit(line.substring(2), GeneralHelper.sep4Str), aFolders, allMails, knownDomains,fbmsBR,sb, account);
                            break;
                        case 'u':
                            //mail update
                            sizeOfExistingMailFiles += handleMailUpdate(FBMSString.nonRegexSplit(line.substring(2), GeneralHelper.sep1Str), allMails, fbmsBR);
                            break;
                        case 'c':
                            //copying mails
                            {
                                ArrayList<FBMSString> tmp = FBMSString.nonRegexSplit(line.substring(2), GeneralHelper.sep2Str);
                                Folder.copyMailsUnsynced(tmp.get(2),aFolders.get(tmp.get(0)),aFolders.get(tmp.get(1)));
                            }
                            break;
                        case 's':
                            //setting mail read state
                            {
                                ArrayList<FBMSString> tmp = FBMSString.nonRegexSplit(line.substring(2), GeneralHelper.sep2Str);
                                Folder.setReadStateUnsynced(tmp.get(2),tmp.get(1).equals("t"),aFolders.get(tmp.get(0)));
                            }
                            break;
                        case 'f':
                            //setting the attribute wasForwarded for a mail
                            {
                                ArrayList<FBMSString> tmp = FBMSString.nonRegexSplit(line.substring(2), GeneralHelper.sep2Str);
                                FolderMailInfo.setWasForwarded(Folder.getMail(tmp.get(1),aFolders.get(tmp.get(0))));
                            }
                            break;
                        case 'r':
                            //setting the attribute wasReplied for a mail
                            {
                                ArrayList<FBMSString> tmp = FBMSString.nonRegexSplit(line.substring(2), GeneralHelper.sep2Str);
                                FolderMailInfo.setWasReplied(Folder.getMail(tmp.get(1),aFolders.get(tmp.get(0))));
                            }
                            break;

                        case 'm':
                            //moving mails
                            {
                                ArrayList<FBMSString> tmp = FBMSString.nonRegexSplit(line.substring(2), GeneralHelper.sep2Str);
                                Folder.moveMailsUnsynced(tmp.get(2), aFolders.get(tmp.get(0)),aFolders.get(tmp.get(1)));
                            }
                            break;
                        case 'd':
                            //deleting mails
                            {
                                ArrayList<FBMSString> tmp = FBMSString.nonRegexSplit(line.substring(2), GeneralHelper.sep2Str);
                                sizeOfExistingMailFiles -= Folder.deleteMailsUnsynced(tmp.get(1), aFolders.get(tmp.get(0)),account);                               
                            }
                            break;
                    }
                }
            }
        } catch (Throwable ex) {
            error = true;
        }

        //building the folder structure
        TreeMap<FBMSString, Folder> rootFolders = new TreeMap<>();
        HashMap<FBMSString, Folder> allFolders = new HashMap<>();

        for (Folder folder : aFolders.values()) {
            allFolders.put(Folder.getFolderID(folder), folder);
            if (Folder.getParentFolder(folder) == null) {
                rootFolders.put(Folder.getFolderName(folder), folder);
            }
        }
        knownDomains.remove(account.accountDomainToLower);//the own domain is not tracked
        account.knownDomains = knownDomains;
        account.rootFolders = rootFolders;
        account.allFolders = allFolders;
        account.sizeOfExistingMailFiles = sizeOfExistingMailFiles;

        if (error) {
            saveMetaDataFileAndReset(account);
            readInMetaFile(sb,account);
        }
    }

    private static int handleMailUpdate(ArrayList<FBMSString> tmp, HashMap<FBMSString,MailInfo> aMails,
            FBMSBufferedInputStreamReader fbmsBR) throws Throwable {
        FBMSString id = tmp.get(0);
        MailInfo mailInfoToUpdate = aMails.get(id);
        FBMSString plainTextLenStr = tmp.get(15);
        int plainTextLen; 
        if(plainTextLenStr.isEmpty()){
            if(mailInfoToUpdate == null){
                return 0;
            }
            plainTextLen = 0;
        }else{
            plainTextLen = FBMSString.toInt(plainTextLenStr);
        }
        if(mailInfoToUpdate == null){
            FBMSBufferedInputStreamReader.read(plainTextLen, fbmsBR);
            return 0;
        }
        int fileSizeDiff = -MailInfo.getFileSizeInBytes(mailInfoToUpdate);
        long timeStamp = FBMSString.getTimeStampFromGUID(id);
        
        int fileSizeInBytes = FBMSString.toInt(tmp.get(11));
        fileSizeDiff += fileSizeInBytes;
        MailInfo.update(timeStamp, tmp.get(1),
                tmp.get(2),
                tmp.get(3),
                tmp.get(4),
                tmp.get(5),
                tmp.get(6),
                tmp.get(7),
                tmp.get(8),
                FBMSString.toLong(tmp.get(9)),
                tmp.get(10),
                fileSizeInBytes,
                tmp.get(12),
                tmp.get(13),
                tmp.get(14),
                plainTextLen == 0 ? null : FBMSBufferedInputStreamReader.read(plainTextLen,fbmsBR),
                mailInfoToUpdate);
        return fileSizeDiff;
    }

    /**
     * used when the meta data file is loaded
     * @param tmp
     * @param aFolders
     * @param sb
     */
    private static void handleCreateFolder(ArrayList<FBMSString> tmp, HashMap<FBMSString, Folder> aFolders
            ,FBMSStringBuilder sb) {
        Folder parentFolder = aFolders.get(tmp.get(0));
        FBMSString folderPath;
        if (parentFolder == null) {
            folderPath = tmp.get(1);
        } else {
            sb.setLength(0);
            sb.append(Folder.getFolderPath(parentFolder)).append('\u0001').append(tmp.get(1));
            folderPath = FBMSStringBuilder.toFBMSString(sb);
        }
        Folder currentFolder = Folder.construct(folderPath, parentFolder);
        aFolders.put(folderPath, currentFolder);
        if (parentFolder != null) {
            Folder.addFolder(currentFolder, parentFolder);
        }
    }

    /**
     * used when the meta data file is loaded
     * @param folderPath
     * @return the number of bytes of the mails to be deleted
     */
    private static long handleClearFolder(FBMSString folderPath, HashMap<FBMSString, Folder> aFolders,MailServiceAccount account) {
        Folder currentFolder = aFolders.get(folderPath);
        TreeMap<FBMSString,Folder> subFolders = Folder.getSubFolders(currentFolder);
        ArrayList<MailInfo> mailsToDelete = new ArrayList<>();
        long numberOfBytesDeleted=0;
        for (Folder subFolder : subFolders.values()) {
            numberOfBytesDeleted = delFolderAndSubFolders(aFolders, subFolder,numberOfBytesDeleted,mailsToDelete);
        }
        HashMap<FBMSString,FolderMailInfo> mails = Folder.getMails(currentFolder);
        Collection<FolderMailInfo> mailCollection = mails.values();
        for (FolderMailInfo fMailInfo : mailCollection) {
            MailInfo mailInfo = FolderMailInfo.getRefMailInfo(fMailInfo);
            if (MailInfo.decreaseRefCounter(mailInfo)) {
                numberOfBytesDeleted+=MailInfo.getFileSizeInBytes(mailInfo);
                mailsToDelete.add(mailInfo);
            }
        }
        //clear operation leaves the folder itself
        Folder.resetFolder(currentFolder);
        if (!mailsToDelete.isEmpty()) {
            GeneralHelper.registerMailsForDeleting(account,mailsToDelete);
        }
        return numberOfBytesDeleted;
    }

    /**
     * used when the meta data file is loaded
     * @param folderPath
     * @param aFolders
     * @return the number of bytes of the mails to be deleted
     */
    private static long handleDeleteFolder(FBMSString folderPath, HashMap<FBMSString,Folder> aFolders,MailServiceAccount account) {
        Folder currentFolder = aFolders.remove(folderPath);
        Folder parentFolder = Folder.getParentFolder(currentFolder);
        if (parentFolder != null) {
            Folder.removeFolder(currentFolder, parentFolder);
        }
        ArrayList<MailInfo> mailsToDelete = new ArrayList<>();
        long numberOfDeletedBytes = delFolderAndSubFolders(aFolders, currentFolder,0,mailsToDelete);
        if (!mailsToDelete.isEmpty()) {
            GeneralHelper.registerMailsForDeleting(account,mailsToDelete);
        }
        return numberOfDeletedBytes;
    }

    /**
     * used when the meta data file is loaded
     * @param tmp
     * @param aFolders
     * @param sb 
     */
    private static void handleMoveFolder(ArrayList<FBMSString> tmp, HashMap<FBMSString, Folder> aFolders,FBMSStringBuilder sb) {
        Folder currentFolder = aFolders.get(tmp.get(0));
        Folder parentFolder = Folder.getParentFolder(currentFolder);
        if (parentFolder != null) {
            Folder.removeFolder(currentFolder, parentFolder);
        }
        FBMSString newParentFolderPath = tmp.get(1);
        if (newParentFolderPath.isEmpty()) {
            Folder.setParentFolder(null, currentFolder);
        } else {
            parentFolder = aFolders.get(newParentFolderPath);
            if (parentFolder != null) {
                Folder.addFolder(currentFolder, parentFolder);
            }
            Folder.setParentFolder(parentFolder, currentFolder);
        }
        Folder.updateFolderPathAndSubfolders(newParentFolderPath, aFolders,sb, currentFolder);
    }

    /**
     * used when the meta data file is loaded
     * @param tmp
     * @param aFolders
     * @param sb
     */
    private static void handleRenameFolder(ArrayList<FBMSString> tmp, HashMap<FBMSString,Folder> aFolders,FBMSStringBuilder sb) {
        Folder currentFolder = aFolders.remove(tmp.get(0));
        Folder parentFolder = Folder.getParentFolder(currentFolder);
        FBMSString folderPath;
        if (parentFolder == null) {
            folderPath = tmp.get(1);
            Folder.setFolderPath(folderPath, currentFolder);
        } else {
            Folder.removeFolder(currentFolder, parentFolder);
            sb.setLength(0);
            sb.append(Folder.getFolderPath(parentFolder)).append('\u0001').append(tmp.get(1));
            folderPath = FBMSStringBuilder.toFBMSString(sb);
            Folder.setFolderPath(folderPath, currentFolder);
            Folder.addFolder(currentFolder, parentFolder);
        }
        aFolders.put(folderPath, currentFolder);
    }

    /**
     * used when the meta data file is loaded
     * @param tmp folder path, attributes and the serialized mail info
     * @param aFolders
     * @param aMails
     * @param knownDomains updated with the sender domain of the mail
     * @param fbmsBR
     * @param sb
     * @param account
     * @return the file size of the new mail
     * @throws Throwable 
     */
    private static int handleNewMail(ArrayList<FBMSString> tmp,HashMap<FBMSString,Folder> aFolders,HashMap<FBMSString,MailInfo> aMails,HashMap<FBMSString,MailInfo> knownDomains,
                FBMSBufferedInputStreamReader fbmsBR,FBMSStringBuilder sb,MailServiceAccount account) throws Throwable{
        Folder currentFolder = aFolders.get(tmp.get(0));
        FBMSString attributes = tmp.get(1);
        tmp = FBMSString.nonRegexSplit(tmp.get(2),GeneralHelper.sep1Str);
        FBMSString id = tmp.get(0);
        long timeStamp = FBMSString.getTimeStampFromGUID(id);
        FBMSString plainTextLenStr = tmp.get(15);
        int plainTextLen; 
        if(plainTextLenStr.isEmpty()){
            plainTextLen = 0;
        }else{
            plainTextLen = FBMSString.toInt(plainTextLenStr);
        }
        int fileSizeInBytes = FBMSString.toInt(tmp.get(11));
        sb.setLength(0);
        sb.append(account.absoluteMailsFolderPath).append(GeneralHelper.pathSeparator).append(id);
        MailInfo mailInfo = MailInfo.construct(id,
                new File(sb.toString()),
                timeStamp,
                tmp.get(1),
                tmp.get(2),
                tmp.get(3),
                tmp.get(4),
                tmp.get(5),
                tmp.get(6),
                tmp.get(7),
                tmp.get(8),
                FBMSString.toLong(tmp.get(9)),
                tmp.get(10),
                fileSizeInBytes,
                tmp.get(12),
                tmp.get(13),
                tmp.get(14),
                plainTextLen == 0 ? null : FBMSBufferedInputStreamReader.read(plainTextLen,fbmsBR));   
                                
        aMails.put(id,mailInfo);
        FBMSString refID = MailInfo.getRefID(mailInfo);
        FolderMailInfo fMailInfo = FolderMailInfo.construct(refID,attributes,mailInfo);
        Folder.addMail(refID,fMailInfo,currentFolder);
        //mails below the spam and deleted folders do not update knownDomains
        FBMSString folderPath = Folder.getFolderPath(currentFolder);
        int index = FBMSString.indexOf(folderPath,'\u0001');
        FBMSString folderName;
        if(index < 0){
            folderName = folderPath;
        }else{
            folderName = FBMSString.substring(folderPath, 0,index);
        }
        if(FBMSString.equals(folderName, GeneralHelper.spamFolderName) || FBMSString.equals(folderName, GeneralHelper.deletedFolderName)){
            return fileSizeInBytes;
        }
        FBMSString domainPart = FBMSString.getDomainPart(MailInfo.getSenderAddress(mailInfo));
        if(!domainPart.isEmpty()){
            MailInfo mInfo = knownDomains.get(domainPart);
            if(mInfo == null || MailInfo.getFirstPublicFromIP(mailInfo)!=null && MailInfo.getLastModified(mailInfo) > MailInfo.getLastModified(mInfo)){
                knownDomains.put(domainPart,mailInfo);
            }
        }
        return fileSizeInBytes;
    }

    //also used when meta data is loaded
    //collects into mailsToDelete and accumulates numberOfDeletedBytes passed in by the caller
    private static long delFolderAndSubFolders(HashMap<FBMSString,Folder> aFolders, Folder folder,long numberOfDeletedBytes,ArrayList<MailInfo> mailsToDelete) {
        TreeMap<FBMSString,Folder> subFolders = Folder.getSubFolders(folder);
        for (Folder f : subFolders.values()) {
            numberOfDeletedBytes = delFolderAndSubFolders(aFolders, f,numberOfDeletedBytes,mailsToDelete);
        }
        Collection<FolderMailInfo> mails = Folder.getMails(folder).values();
        for (FolderMailInfo mail : mails) {
            MailInfo mailInfo = FolderMailInfo.getRefMailInfo(mail);
            if (MailInfo.decreaseRefCounter(mailInfo)) {
                numberOfDeletedBytes+=MailInfo.getFileSizeInBytes(mailInfo);
                mailsToDelete.add(mailInfo);
            }
        }
        aFolders.remove(Folder.getFolderPath(folder));
        return numberOfDeletedBytes;
    }

    /**
     * creates a new folder
     * @param parentFolder null for root folders
     * @param newFolderName
     * @param sb
     * @return the new folder or null if a folder with that name exists already
     */
    public static Folder createFolder(Folder parentFolder, FBMSString newFolderName,FBMSStringBuilder sb,MailServiceAccount account) throws Throwable {
        TreeMap<FBMSString,Folder> foldersToCheck;
        if (parentFolder == null) {
            foldersToCheck = account.rootFolders;
        } else {
            foldersToCheck = Folder.getSubFolders(parentFolder);
        }
        synchronized (foldersToCheck) {
            if (foldersToCheck.containsKey(newFolderName)) {
                return null;
            }
        }
        FBMSString newFolderPath;
        FBMSString parentFolderPath;
        if (parentFolder == null) {
            newFolderPath = newFolderName;
            parentFolderPath=FBMSString.emptyString;
        } else {
            parentFolderPath = Folder.getFolderPath(parentFolder);
            sb.setLength(0);
            sb.append(parentFolderPath).append('\u0001').append(newFolderName);
            newFolderPath = FBMSStringBuilder.toFBMSString(sb);
        }
        sb.setLength(0);
        sb.append("fn").append(parentFolderPath).append('\u0002').append(newFolderName).append('\0');
        ByteBuffer bBuffer = FBMSStringBuilder.getBufferUTF8(sb);
        appendChangeString(bBuffer.array(), bBuffer.limit(),account);
        Folder newFolder = Folder.construct(newFolderPath, parentFolder);
        if (parentFolder == null) {
            synchronized(account.rootFolders){
            account.rootFolders.put(newFolderName, newFolder);}
        } else {
            Folder.addFolder(newFolder, parentFolder);
        }
        account.allFolders.put(Folder.getFolderID(newFolder), newFolder);
        return newFolder;
    }

    /**
     * 
     * @param folderToRename
     * @param newFolderName
     * @param sb
     * @return false is returned if a folder with that name exists already
     */
    public static boolean renameFolder(Folder folderToRename, FBMSString newFolderName,FBMSStringBuilder sb,MailServiceAccount account) throws Throwable {
        Folder parentFolder = Folder.getParentFolder(folderToRename);
        TreeMap<FBMSString,Folder> foldersToCheck;
        if (parentFolder == null) {
            foldersToCheck = account.rootFolders;
        } else {
            foldersToCheck = Folder.getSubFolders(parentFolder);
        }
        synchronized (foldersToCheck) {
            if (foldersToCheck.containsKey(newFolderName)) {
                return false;
            }
        }
        FBMSString newFolderPath;
        if (parentFolder == null) {
            newFolderPath = newFolderName;
        } else {
            sb.setLength(0);
            sb.append(Folder.getFolderPath(parentFolder)).append('\u0001').append(newFolderName);
            newFolderPath = FBMSStringBuilder.toFBMSString(sb);
        }
        synchronized (folderToRename) {
            sb.setLength(0);
            sb.append("fr").append(Folder.getFolderPath(folderToRename)).append('\u0002').append(newFolderName).append('\0');
            ByteBuffer bBuffer = FBMSStringBuilder.getBufferUTF8(sb);
            appendChangeString(bBuffer.array(), bBuffer.limit(), account);            
            if (parentFolder == null) {
                synchronized(account.rootFolders){
                    account.rootFolders.remove(Folder.getFolderName(folderToRename));
                }
            } else {
                Folder.removeFolder(folderToRename, parentFolder);
            }
            Folder.setFolderPath(newFolderPath, folderToRename);
            if (parentFolder == null) {
                synchronized(account.rootFolders){
                    account.rootFolders.put(Folder.getFolderName(folderToRename), folderToRename);
                }
            } else {
                Folder.addFolder(folderToRename, parentFolder);
            }
        }
        return true;
    }

    /**
     * 
     * @param folderToMove
     * @param newParentFolder null for root folders
     * @param sb
     * @return false is returned if a folder with that name exists already or if the new parent folder is the old one
     */
    public static boolean moveFolder(Folder folderToMove, Folder newParentFolder, FBMSStringBuilder sb , MailServiceAccount account) throws Throwable {
        Folder oldParentFolder = Folder.getParentFolder(folderToMove);
        if (oldParentFolder == newParentFolder) {
            return false;
        }
        TreeMap<FBMSString,Folder> foldersToCheck;
        if (newParentFolder == null) {
            foldersToCheck = account.rootFolders;
        } else {
            foldersToCheck = Folder.getSubFolders(newParentFolder);
        }
        synchronized (foldersToCheck) {
            if (foldersToCheck.containsKey(Folder.getFolderName(folderToMove))) {
                return false;
            }
        }
        FBMSString newParentFolderPath;
        if (newParentFolder == null) {
            newParentFolderPath = FBMSString.emptyString;
        } else {
            newParentFolderPath = Folder.getFolderPath(newParentFolder);
        }
        synchronized (folderToMove) {
            sb.setLength(0);
            sb.append("fm").append(Folder.getFolderPath(folderToMove)).append('\u0002').append(newParentFolderPath).append('\0');
            ByteBuffer bBuffer = FBMSStringBuilder.getBufferUTF8(sb);
            appendChangeString(bBuffer.array(), bBuffer.limit(),account);
            if (oldParentFolder == null) {
                synchronized(account.rootFolders){
                    account.rootFolders.remove(Folder.getFolderName(folderToMove));
                }
            } else {
                Folder.removeFolder(folderToMove, oldParentFolder);
            }
            Folder.updateFolderPathAndSubfolders(newParentFolderPath,sb,folderToMove);
            if (newParentFolder == null) {
                synchronized(account.rootFolders){
                    account.rootFolders.put(Folder.getFolderName(folderToMove), folderToMove);
                    Folder.setParentFolder(null, folderToMove);
                }
            } else {
                Folder.addFolder(folderToMove, newParentFolder);
                Folder.setParentFolder(newParentFolder, folderToMove);
            }
        }
        return true;
    }
    //collects into mailsToDelete and accumulates numberOfDeletedBytes passed in by the caller
    private static long deleteFolderAndSubFolders(Folder folder,long numberOfDeletedBytes,ArrayList<MailInfo> mailsToDelete,MailServiceAccount account) {
        for(Folder subFolder:Folder.getSubFolders(folder).values()){
            numberOfDeletedBytes = deleteFolderAndSubFolders(subFolder,numberOfDeletedBytes,mailsToDelete,account);
        }
        HashMap<FBMSString,FolderMailInfo> mails = Folder.getMails(folder);
        synchronized(mails){
            Collection<FolderMailInfo> mailCollection = mails.values();
            for (FolderMailInfo fMailInfo : mailCollection) {
                MailInfo mailInfo = FolderMailInfo.getRefMailInfo(fMailInfo);
                if (MailInfo.decreaseRefCounter(mailInfo)) {
                    mailsToDelete.add(mailInfo);
                    numberOfDeletedBytes += FolderMailInfo.getFileSizeInBytes(fMailInfo);
                }
            }
        }
        synchronized (account.allFolders) {
            account.allFolders.remove(Folder.getFolderID(folder));
        }
        return numberOfDeletedBytes;
    }

    public static boolean clearFolder(Folder folderToClear, FBMSStringBuilder sb , MailServiceAccount account) throws Throwable {
        int numberOfMails = Folder.getNumberOfMails(folderToClear);
        int numberOfSubFolders = Folder.getSubFolders(folderToClear).size();
        if (numberOfMails == 0 && numberOfSubFolders == 0) {
            return true;
        }
        long numberOfBytesDeleted = 0l;
        ArrayList<MailInfo> mailsToDelete = new ArrayList<>();
        for (Folder subFolder : Folder.getSubFolders(folderToClear).values()) {
            numberOfBytesDeleted=deleteFolderAndSubFolders(subFolder,numberOfBytesDeleted, mailsToDelete,account);
        }
        HashMap<FBMSString,FolderMailInfo> mails = Folder.getMails(folderToClear);
        synchronized (mails) {
            Collection<FolderMailInfo> mailCollection = mails.values();
            for (FolderMailInfo fMailInfo : mailCollection) {
                MailInfo mailInfo = FolderMailInfo.getRefMailInfo(fMailInfo);
                if (MailInfo.decreaseRefCounter(mailInfo)) {
                    mailsToDelete.add(mailInfo);
                    numberOfBytesDeleted += FolderMailInfo.getFileSizeInBytes(fMailInfo);
                }
            }
        }
        Folder.resetFolder(folderToClear);
        sb.setLength(0);
        sb.append("fc").append(Folder.getFolderPath(folderToClear)).append('\0');
        ByteBuffer bBuffer = FBMSStringBuilder.getBufferUTF8(sb);
        appendChangeString(bBuffer.array(), bBuffer.limit(),account);
        if (!mailsToDelete.isEmpty()) {
            GeneralHelper.registerMailsForDeleting(account,mailsToDelete);
        }
        decreaseUsedStorageInByte(numberOfBytesDeleted,account);    
        return true;
    }
    public static boolean deleteFolder(Folder folderToDelete, FBMSStringBuilder sb,MailServiceAccount account) throws Throwable {
        long numberOfBytesDeleted = 0l;
        ArrayList<MailInfo> mailsToDelete = new ArrayList<>();
        for (Folder subFolder : Folder.getSubFolders(folderToDelete).values()) {
            numberOfBytesDeleted=deleteFolderAndSubFolders(subFolder,numberOfBytesDeleted, mailsToDelete,account);
        }
        HashMap<FBMSString,FolderMailInfo> mails = Folder.getMails(folderToDelete);
        synchronized (mails) {
            Collection<FolderMailInfo> mailCollection = mails.values();
            for (FolderMailInfo fMailInfo : mailCollection) {
                MailInfo mailInfo = FolderMailInfo.getRefMailInfo(fMailInfo);
                if (MailInfo.decreaseRefCounter(mailInfo)) {
                    mailsToDelete.add(mailInfo);
                    numberOfBytesDeleted += FolderMailInfo.getFileSizeInBytes(fMailInfo);
                }
            }
        }
        Folder parentFolder = Folder.getParentFolder(folderToDelete);
        if(parentFolder == null){
            synchronized(account.rootFolders){
                account.rootFolders.remove(Folder.getFolderName(folderToDelete));
            }
        }else{
            Folder.removeFolder(folderToDelete, parentFolder);
        }
        account.allFolders.remove(Folder.getFolderID(folderToDelete));
        sb.setLength(0);
        sb.append("fd").append(Folder.getFolderPath(folderToDelete)).append('\0');
        ByteBuffer bBuffer = FBMSStringBuilder.getBufferUTF8(sb);
        appendChangeString(bBuffer.array(), bBuffer.limit(),account);
        if (!mailsToDelete.isEmpty()) {
            GeneralHelper.registerMailsForDeleting(account,mailsToDelete);
        }
        decreaseUsedStorageInByte(numberOfBytesDeleted,account);    
        return true;
    }
    /**
     * adds the address to the white list (listID 0) or the black list
     * @param listID
     * @param addressToBeAdded
     * @param idTextMapping
     * @param sb an empty FBMSStringBuilder
     * @return an empty string on success, otherwise the error text
     */
    public static FBMSString addAddress(int listID,MailAddress addressToBeAdded,
            HashMap<Integer,FBMSString> idTextMapping,FBMSStringBuilder sb,MailServiceAccount account){
        boolean added=false;
        if(listID == 0){
            added = GeneralHelper.addAddressToList(true, addressToBeAdded,account,sb);
            if (!added) {
                return GeneralHelper.getTextInLanguage(idTextMapping,8, new Object[]{MailAddress.getUmlautAddress(addressToBeAdded)});
            }
        }else{
            added = GeneralHelper.addAddressToList(false, addressToBeAdded,account,sb);
            if (!added) {
                return GeneralHelper.getTextInLanguage(idTextMapping,9, new Object[]{MailAddress.getUmlautAddress(addressToBeAdded)});
            }
        }
        return FBMSString.emptyString;
    }
}
