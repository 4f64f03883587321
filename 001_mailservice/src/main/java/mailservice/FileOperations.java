package mailservice;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.jar.JarEntry;

public class FileOperations {

    private static MailServiceAccount getAdminAccount(FBMSStringBuilder sb) {
        for (MailStore mailStore : GeneralHelper.applicationData.mailStores) {
            sb.setLength(0);
            sb.append(mailStore.accountsFolderPathSep).append("postmaster");
            File accountRootFolder = new File(sb.toString());
            sb.append(GeneralHelper.pathSeparator).append(GeneralHelper.accountDataFileName);
            File accountDataFile = new File(sb.toString());
            if (accountDataFile.exists()) {
                return MailServiceAccount.constructAdminAccount(
                        accountRootFolder,
                        accountDataFile,
                        sb);

            }
        }

        return MailServiceAccount.constructDefaultAdminAccount(GeneralHelper.applicationData.mailStores.get(0).accountsFolderPathSep, sb);
    }

    public static ArrayList<MailServiceAccount> readInAccounts(FBMSStringBuilder sb) {

        if (!GeneralHelper.absoluteAccountsFile.exists()) {
            return readInAccountsFromFiles(sb);
        }

        ArrayList<MailServiceAccount> accountsWithReminderEntries = new ArrayList<MailServiceAccount>();
        File[] currentAccountsFolders;
        ArrayList<File[]> foldersInAccountsFolder = new ArrayList<File[]>();
        int numberOfAccounts = 0;
        for (MailStore mailStore : GeneralHelper.applicationData.mailStores) {
            currentAccountsFolders = mailStore.absoluteAccountsFolder.listFiles();
            if (currentAccountsFolders == null) {
                continue;
            }
            numberOfAccounts += currentAccountsFolders.length;
            foldersInAccountsFolder.add(currentAccountsFolders);
        }

        MailServiceAccount adminAccount = getAdminAccount(sb);
        ApplicationData.initApplicationData(
                numberOfAccounts, adminAccount, sb, GeneralHelper.applicationData);

        FBMSBufferedInputStreamReader fbmsBR;
        FBMSString accountsDataSet;
        HashMap<FBMSString, FBMSString> allAccounts = new HashMap<FBMSString, FBMSString>(numberOfAccounts);
        FileInputStream fs = null;
        try {
            fs = new FileInputStream(GeneralHelper.absoluteAccountsFile);
            fbmsBR = FBMSBufferedInputStreamReader.construct5(MailServiceAccount.decryptBuf(
                    GeneralHelper.readInFile(fs),
                    adminAccount));
            while ((accountsDataSet = FBMSBufferedInputStreamReader.readFBMS3Line(fbmsBR)) != null) {
                allAccounts.put(
                        accountsDataSet.substring(0, accountsDataSet.indexOf('\u0001')),
                        accountsDataSet);
            }

        } catch (Throwable e) {
        }

        try {
            fs.close();
        } catch (Throwable e) {
        }

        //iterate over all of the read directories' contents and read in the
        //corresponding accounts' objects
        for (File[] accountsFolders : foldersInAccountsFolder) {
            readInAccounts(
                    accountsFolders,
                    adminAccount,
                    allAccounts,
                    accountsWithReminderEntries,
                    sb);
        }

        MailServiceAccount.checkFiles(sb, adminAccount);
        MailServiceAccount.checkPOP3AccountTimers(adminAccount);

        if (MailServiceAccount.getHasReminderEntries(adminAccount)) {
            accountsWithReminderEntries.add(adminAccount);
        }

        return accountsWithReminderEntries;
    }

    private static void readInAccounts(
            File[] accountFolders,
            MailServiceAccount adminAccount,
            HashMap<FBMSString, FBMSString> allAccounts,
            ArrayList<MailServiceAccount> accountsWithReminderEntries,
            FBMSStringBuilder sb) {

        FBMSString accountsDataSet;
        MailServiceAccount currentAccount;
        File accountDataFile = null;
        long i = FBMSString.toLong(GeneralHelper.getText(GeneralHelper.info));
        int c = ApplicationData.getNumberOfAccounts(GeneralHelper.applicationData);
        boolean aNLR = c >= i;
        String accountFolderPath;
        String postmasterRootFolderPath = MailServiceAccount.getAbsoluteAccountRootFolder(adminAccount).getPath();

        for (File accountFolder : accountFolders) {
            if (aNLR) {
                break;
            }
            accountsDataSet = allAccounts.get(FBMSString.construct(accountFolder.getName()));
            if (accountsDataSet != null) {
                currentAccount = MailServiceAccount.construct(accountFolder, FBMSString.nonRegexSplit(accountsDataSet, GeneralHelper.sep0Str), sb);
                if (currentAccount != null) {
                    //never try to re-add postmaster accounts since they would
                    //be readily present already in case of a defined postmaster account
                    if (MailServiceAccount.getIsAdminAccount(currentAccount)) {
                        continue;
                    }
                    if (!aNLR) {
                        if (ApplicationData.addAccountIfUnique(currentAccount, sb, GeneralHelper.applicationData)) {
                            MailServiceAccount.checkFiles(sb, currentAccount);
                            MailServiceAccount.checkPOP3AccountTimers(currentAccount);
                            if (MailServiceAccount.getHasReminderEntries(currentAccount)) {
                                accountsWithReminderEntries.add(currentAccount);
                            }
                            c++;
                        }
                    }
                    aNLR = c >= i;
                    continue;
                }
            }

            if (!aNLR) {
                accountFolderPath = accountFolder.getPath();
                if (postmasterRootFolderPath.equals(accountFolderPath)) {
                    continue;
                }
                currentAccount = MailServiceAccount.construct(accountFolder, accountDataFile, adminAccount, sb);
                if (currentAccount == null) {
                    continue;
                }
                if (ApplicationData.addAccountIfUnique(currentAccount, sb, GeneralHelper.applicationData)) {
                    MailServiceAccount.checkFiles(sb, currentAccount);
                    MailServiceAccount.checkPOP3AccountTimers(currentAccount);
                    if (MailServiceAccount.getHasReminderEntries(currentAccount)) {
                        accountsWithReminderEntries.add(currentAccount);
                    }
                    c++;
                }
            }
            aNLR = c >= i;
        }
    }

    private static ArrayList<MailServiceAccount> readInAccountsFromFiles(FBMSStringBuilder sb) {
        ArrayList<MailServiceAccount> accountsWithReminderEntries = new ArrayList<MailServiceAccount>();

        File[] currentAccountsFolders;
        ArrayList<File[]> foldersInAccountsFolder = new ArrayList<File[]>();
        int numberOfAccounts = 0;
        for (MailStore mailStore : GeneralHelper.applicationData.mailStores) {
            currentAccountsFolders = mailStore.absoluteAccountsFolder.listFiles();
            if (currentAccountsFolders == null) {
                continue;
            }
            numberOfAccounts += currentAccountsFolders.length;
            foldersInAccountsFolder.add(currentAccountsFolders);
        }

        MailServiceAccount adminAccount = getAdminAccount(sb);
        ApplicationData.initApplicationData(
                numberOfAccounts, adminAccount, sb, GeneralHelper.applicationData);


        //iterate over all of the read directories' contents and read in the
        //corresponding accounts' objects
        for (File[] accountsFolders : foldersInAccountsFolder) {
            readInAccountsFromFiles(
                    accountsFolders,
                    adminAccount,
                    accountsWithReminderEntries,
                    sb);
        }

        MailServiceAccount.checkFiles(sb, adminAccount);
        MailServiceAccount.checkPOP3AccountTimers(adminAccount);

        if (MailServiceAccount.getHasReminderEntries(adminAccount)) {
            accountsWithReminderEntries.add(adminAccount);
        }

        return accountsWithReminderEntries;
    }

    private static void readInAccountsFromFiles(
            File[] accountFolders,
            MailServiceAccount adminAccount,
            ArrayList<MailServiceAccount> accountsWithReminderEntries,
            FBMSStringBuilder sb) {

        MailServiceAccount currentAccount;
        File accountDataFile = null;
        String accountFolderPath;
        long i = FBMSString.toLong(GeneralHelper.getText(GeneralHelper.info));
        int c = ApplicationData.getNumberOfAccounts(GeneralHelper.applicationData);
        boolean aNLR = c >= i;
        String postmasterRootFolderPath = MailServiceAccount.getAbsoluteAccountRootFolder(adminAccount).getPath();

        for (File accountFolder : accountFolders) {
            accountFolderPath = accountFolder.getPath();
            if (postmasterRootFolderPath.equals(accountFolderPath)) {
                continue;
            }
            sb.setLength(0);
            sb.append(accountFolderPath).append(GeneralHelper.pathSeparator).append(GeneralHelper.accountDataFileName);
            accountDataFile = new File(sb.toString());
            if (!aNLR) {
                currentAccount = MailServiceAccount.construct(accountFolder, accountDataFile, adminAccount, sb);
                if (currentAccount == null) {
                    continue;
                }
                if (ApplicationData.addAccountIfUnique(currentAccount, sb, GeneralHelper.applicationData)) {
                    MailServiceAccount.checkFiles(sb, currentAccount);
                    MailServiceAccount.checkPOP3AccountTimers(currentAccount);
                    if (MailServiceAccount.getHasReminderEntries(currentAccount)) {
                        accountsWithReminderEntries.add(currentAccount);
                    }
                    c++;
                }
            }
            aNLR = c >= i;
        }
    }

    public static HashMap<FBMSString, Template> readInTemplates(
            File templatesFile,
            MailServiceAccount account) {
        HashMap<FBMSString, Template> templates = new HashMap<FBMSString, Template>();
        if (!templatesFile.exists()) {
            return templates;
        } // file does not exist yet = no templates...

        if (templatesFile.length() == 0L) {
            return templates;
        }

        FBMSBufferedInputStreamReader fbmsBR;
        Template t;
        ArrayList<FBMSString> tmp;
        FBMSString line;
        FileInputStream fs = null;
        try {
            fs = new FileInputStream(templatesFile);
            fbmsBR = FBMSBufferedInputStreamReader.construct5(MailServiceAccount.decryptBuf(
                    GeneralHelper.readInFile(fs),
                    account));
            while ((line = FBMSBufferedInputStreamReader.readFBMSLine(fbmsBR)) != null) {
                tmp = FBMSString.nonRegexSplit(line, GeneralHelper.sep1Str);
                t = new Template();
                t.isHTML = FBMSString.toBoolean(tmp.get(1));
                t.caretPosition = FBMSString.toInt(tmp.get(2));
                t.fullQuote = FBMSString.toBoolean(tmp.get(3));
                t.contentBase64Encoded = tmp.get(4);
                templates.put(tmp.get(0), t);
            }
        } catch (Throwable ex) {
            GeneralHelper.addLogEntry(
                    null,
                    41,
                    new Object[]{templatesFile, ex});
        }
        try {
            fs.close();
        } catch (Throwable e) {
        }

        return templates;
    }

    public static void writeTemplates(
            MailServiceAccount account,
            HashMap<FBMSString, Template> templates,
            FBMSStringBuilder sb) {
        FileOutputStream fs = null;
        try {
            sb.setLength(0);
            Template template;
            for (Map.Entry<FBMSString, Template> entry : templates.entrySet()) {
                template = entry.getValue();
                sb.append(entry.getKey()).append('\u0001').append(template.isHTML).append('\u0001').append(template.caretPosition).append('\u0001').append(template.fullQuote).append('\u0001').appendFBMSLine(template.contentBase64Encoded);
            }
            fs = new FileOutputStream(MailServiceAccount.getAbsoluteTemplatesFile(account));
            MailServiceAccount.updateTemplatesFileLength(FBMSStringBuilder.encAndWriteToUTF8(
                    fs,
                    account,
                    sb),
                    account);
        } catch (Throwable ex) {
            GeneralHelper.addLogEntry(
                    null,
                    41,
                    new Object[]{MailServiceAccount.getAbsoluteTemplatesFile(account), ex});
        }
        try {
            fs.close();
        } catch (Throwable e) {
        }
    }

    public static boolean readInAddressBook(
            File addressBookFile,
            HashMap<FBMSString, AddressData> addressBook,
            HashMap<FBMSString, ArrayList<FBMSString>> addressGroups,
            HashSet<FBMSString> containingMailAddresses,
            MailServiceAccount account) {
        if (!addressBookFile.exists()) {
            return false;
        } // file does not exist yet = no address book...

        if (addressBookFile.length() == 0L) {
            return false;
        }

        FBMSBufferedInputStreamReader fbmsBR;
        ArrayList<FBMSString> tmp;
        AddressData addressData;
        boolean hasPublicAddressDataOrGroup = false;
        FBMSString line;
        FileInputStream fs = null;
        try {
            fs = new FileInputStream(addressBookFile);
            fbmsBR = FBMSBufferedInputStreamReader.construct5(MailServiceAccount.decryptBuf(
                    GeneralHelper.readInFile(fs),
                    account));
            while ((line = FBMSBufferedInputStreamReader.readFBMSLine(fbmsBR)) != null) {
                tmp = FBMSString.nonRegexSplit(line, GeneralHelper.sep1Str);
                if (tmp.get(tmp.size() - 1).equals(GeneralHelper.sep2Str)) {
                    tmp.remove(tmp.size() - 1);
                    FBMSString groupName = tmp.remove(tmp.size() - 1);
                    addressGroups.put(groupName, tmp);
                    continue;
                }
                addressData = new AddressData();
                addressData.mailAddress = tmp.get(1);
                addressData.imageFileContentBase64Encoded = tmp.get(2);
                addressData.firstName = tmp.get(3);
                addressData.lastName = tmp.get(4);
                addressData.privateStreet = tmp.get(5);
                addressData.privateZipCode = tmp.get(6);
                addressData.privateCity = tmp.get(7);
                addressData.privateState = tmp.get(8);
                addressData.privateCountry = tmp.get(9);
                addressData.privatePhoneNumber = tmp.get(10);
                addressData.privateFax = tmp.get(11);
                addressData.privateWebSite = tmp.get(12);
                addressData.birthday = tmp.get(13);
                addressData.mobilePhoneNumber = tmp.get(14);
                addressData.businessStreet = tmp.get(15);
                addressData.businessZipCode = tmp.get(16);
                addressData.businessCity = tmp.get(17);
                addressData.businessState = tmp.get(18);
                addressData.businessCountry = tmp.get(19);
                addressData.businessPhoneNumber = tmp.get(20);
                addressData.businessFax = tmp.get(21);
                addressData.businessWebSite = tmp.get(22);
                addressData.role = tmp.get(23);
                addressData.company = tmp.get(24);
                addressData.miscellaneous = tmp.get(25);
                addressData.isPublic = FBMSString.toBoolean(tmp.get(26));
                if (addressData.isPublic) {
                    hasPublicAddressDataOrGroup = true;
                }
                containingMailAddresses.add(addressData.mailAddress.toLowerCase());
                addressBook.put(tmp.get(0), addressData);
            }
        } catch (Throwable ex) {
            GeneralHelper.addLogEntry(
                    null,
                    41,
                    new Object[]{addressBookFile, ex});
        }
        try {
            fs.close();
        } catch (Throwable e) {
        }

        return hasPublicAddressDataOrGroup;
    }

    public static boolean writeAddressBook(
            MailServiceAccount account,
            HashMap<FBMSString, AddressData> addressBook,
            HashMap<FBMSString, ArrayList<FBMSString>> addressGroups,
            FBMSStringBuilder sb) {
        FileOutputStream fs = null;
        boolean hasPublicAddressData = false;
        HashSet<FBMSString> containingMailAddresses = new HashSet<FBMSString>(addressBook.size());
        try {
            sb.setLength(0);
            AddressData addressData;
            for (Map.Entry<FBMSString, AddressData> entry : addressBook.entrySet()) {
                addressData = entry.getValue();
                if (addressData.isPublic) {
                    hasPublicAddressData = true;
                }
                containingMailAddresses.add(addressData.mailAddress.toLowerCase());
                sb.append(entry.getKey()).
                        append('\u0001').append(addressData.mailAddress).
                        append('\u0001').append(addressData.imageFileContentBase64Encoded).
                        append('\u0001').append(addressData.firstName).
                        append('\u0001').append(addressData.lastName).
                        append('\u0001').append(addressData.privateStreet).
                        append('\u0001').append(addressData.privateZipCode).
                        append('\u0001').append(addressData.privateCity).
                        append('\u0001').append(addressData.privateState).
                        append('\u0001').append(addressData.privateCountry).
                        append('\u0001').append(addressData.privatePhoneNumber).
                        append('\u0001').append(addressData.privateFax).
                        append('\u0001').append(addressData.privateWebSite).
                        append('\u0001').append(addressData.birthday).
                        append('\u0001').append(addressData.mobilePhoneNumber).
                        append('\u0001').append(addressData.businessStreet).
                        append('\u0001').append(addressData.businessZipCode).
                        append('\u0001').append(addressData.businessCity).
                        append('\u0001').append(addressData.businessState).
                        append('\u0001').append(addressData.businessCountry).
                        append('\u0001').append(addressData.businessPhoneNumber).
                        append('\u0001').append(addressData.businessFax).
                        append('\u0001').append(addressData.businessWebSite).
                        append('\u0001').append(addressData.role).
                        append('\u0001').append(addressData.company).
                        append('\u0001').append(addressData.miscellaneous).
                        append('\u0001').appendFBMSLine(addressData.isPublic);
            }
            ArrayList<FBMSString> addressGroupGUIDs;
            for (Map.Entry<FBMSString, ArrayList<FBMSString>> entry : addressGroups.entrySet()) {
                addressGroupGUIDs = entry.getValue();
                for (FBMSString id : addressGroupGUIDs) {
                    sb.append(id).append('\u0001');
                }
                sb.append(entry.getKey()).
                        append('\u0001').appendFBMSLine('\u0002');
            }
            fs = new FileOutputStream(MailServiceAccount.getAbsoluteAddressBookFile(account));
            MailServiceAccount.updateAddressBookFileLengthAndContainingMailAddresses(
                    FBMSStringBuilder.encAndWriteToUTF8(
                    fs,
                    account,
                    sb),
                    containingMailAddresses,
                    account);
        } catch (Throwable ex) {
            GeneralHelper.addLogEntry(
                    null,
                    42,
                    new Object[]{MailServiceAccount.getAbsoluteAddressBookFile(account), ex});
        }
        try {
            fs.close();
        } catch (Throwable e) {
        }

        return hasPublicAddressData;
    }

    public static void readInCalendar(
            File calendarFile,
            HashMap<FBMSString, CalendarEntry> calendar,
            MailServiceAccount account) {
        if (!calendarFile.exists()) {
            return;
        } // file does not exist yet = no calendar...

        if (calendarFile.length() == 0L) {
            return;
        }

        FBMSBufferedInputStreamReader fbmsBR;
        ArrayList<FBMSString> tmp;
        CalendarEntry calendarEntry;
        FBMSString line;
        FileInputStream fs = null;
        try {
            fs = new FileInputStream(calendarFile);
            fbmsBR = FBMSBufferedInputStreamReader.construct5(MailServiceAccount.decryptBuf(
                    GeneralHelper.readInFile(fs),
                    account));
            while ((line = FBMSBufferedInputStreamReader.readFBMSLine(fbmsBR)) != null) {
                tmp = FBMSString.nonRegexSplit(line, GeneralHelper.sep1Str);
                calendarEntry = new CalendarEntry();
                calendarEntry.isPublic = FBMSString.toBoolean(tmp.get(1));
                calendarEntry.summary = tmp.get(2);
                calendarEntry.from = FBMSString.toLong(tmp.get(3));
                calendarEntry.to = FBMSString.toLong(tmp.get(4));
                calendarEntry.reminderInMinutesBeforeStart = FBMSString.toInt(tmp.get(5));
                if (!FBMSString.isEmpty(tmp.get(6))) {
                    ArrayList<FBMSString> tmp2 = FBMSString.nonRegexSplit(tmp.get(6), GeneralHelper.sep2Str);
                    ArrayList<MailAddress> reminderRecipients = new ArrayList<MailAddress>();
                    for (FBMSString remRecipient : tmp2) {
                        if (remRecipient.isEmpty()) {
                            continue;
                        }
                        reminderRecipients.add(MailAddress.construct(remRecipient));
                    }
                    if (!reminderRecipients.isEmpty()) {
                        calendarEntry.reminderRecipients = reminderRecipients;
                    }
                }
                try {
                    calendarEntry.mustBeReminded = FBMSString.toBoolean(tmp.get(7));
                    calendarEntry.location = tmp.get(8);
                    calendarEntry.resources = tmp.get(9);
                    calendarEntry.description = tmp.get(10);
                    CalendarEntry.setRRule(tmp.get(11), calendarEntry);
                } catch (Throwable e) {
                }
                CalendarEntry.checkReminding(null, calendarEntry, account);
                calendar.put(tmp.get(0), calendarEntry);
            }
        } catch (Throwable ex) {
            GeneralHelper.addLogEntry(
                    null,
                    41,
                    new Object[]{calendarFile, ex});
        }
        try {
            fs.close();
        } catch (Throwable e) {
        }
    }

    public static boolean writeCalendar1(
            MailServiceAccount account,
            HashMap<FBMSString, CalendarEntry> calendar,
            FBMSStringBuilder sb) {
        FileOutputStream fs = null;
        boolean hasPublicEntry = false;
        try {
            sb.setLength(0);
            CalendarEntry calendarEntry;
            for (Map.Entry<FBMSString, CalendarEntry> entry : calendar.entrySet()) {
                calendarEntry = entry.getValue();
                if (calendarEntry.isPublic) {
                    hasPublicEntry = true;
                }
                sb.append(entry.getKey()).
                        append('\u0001').append(calendarEntry.isPublic).
                        append('\u0001').append(calendarEntry.summary).
                        append('\u0001').append(calendarEntry.from).
                        append('\u0001').append(calendarEntry.to).
                        append('\u0001').append(calendarEntry.reminderInMinutesBeforeStart).
                        append('\u0001');
                if ((calendarEntry.reminderRecipients != null) && !calendarEntry.reminderRecipients.isEmpty()) {
                    for (MailAddress address : calendarEntry.reminderRecipients) {
                        sb.append(MailAddress.getUmlautAddress(address)).append('\u0002');
                    }
                }
                sb.append('\u0001').append(calendarEntry.mustBeReminded).
                        append('\u0001').append(calendarEntry.location).
                        append('\u0001').append(calendarEntry.resources).
                        append('\u0001').append(calendarEntry.description).
                        append('\u0001').appendFBMSLine(CalendarEntry.getRRule(calendarEntry));
            }
            fs = new FileOutputStream(MailServiceAccount.getAbsoluteCalendarFile(account));
            MailServiceAccount.updateCalendarFileLength(FBMSStringBuilder.encAndWriteToUTF8(
                    fs,
                    account,
                    sb),
                    account);
        } catch (Throwable ex) {
            GeneralHelper.addLogEntry(
                    null,
                    42,
                    new Object[]{MailServiceAccount.getAbsoluteCalendarFile(account), ex});
        }
        try {
            fs.close();
        } catch (Throwable e) {
        }

        return hasPublicEntry;
    }

    public static void writeCalendar2(
            MailServiceAccount account,
            HashMap<FBMSString, CalendarEntry> calendar,
            FBMSStringBuilder sb) {
        FileOutputStream fs = null;
        boolean hasPublicEntry = false, hasReminderEntry = false;
        try {
            sb.setLength(0);
            CalendarEntry calendarEntry;
            for (Map.Entry<FBMSString, CalendarEntry> entry : calendar.entrySet()) {
                calendarEntry = entry.getValue();
                if (calendarEntry.isPublic) {
                    hasPublicEntry = true;
                }
                if (calendarEntry.mustBeReminded) {
                    hasReminderEntry = true;
                }
                sb.append(entry.getKey()).
                        append('\u0001').append(calendarEntry.isPublic).
                        append('\u0001').append(calendarEntry.summary).
                        append('\u0001').append(calendarEntry.from).
                        append('\u0001').append(calendarEntry.to).
                        append('\u0001').append(calendarEntry.reminderInMinutesBeforeStart).
                        append('\u0001');
                if ((calendarEntry.reminderRecipients != null) && !calendarEntry.reminderRecipients.isEmpty()) {
                    for (MailAddress address : calendarEntry.reminderRecipients) {
                        sb.append(MailAddress.getUmlautAddress(address)).append('\u0002');
                    }
                }
                sb.append('\u0001').append(calendarEntry.mustBeReminded).
                        append('\u0001').append(calendarEntry.location).
                        append('\u0001').append(calendarEntry.resources).
                        append('\u0001').append(calendarEntry.description).
                        append('\u0001').appendFBMSLine(CalendarEntry.getRRule(calendarEntry));
            }
            fs = new FileOutputStream(MailServiceAccount.getAbsoluteCalendarFile(account));
            MailServiceAccount.updateCalendarFileLength(FBMSStringBuilder.encAndWriteToUTF8(
                    fs,
                    account,
                    sb),
                    account);
        } catch (Throwable ex) {
            GeneralHelper.addLogEntry(
                    null,
                    42,
                    new Object[]{MailServiceAccount.getAbsoluteCalendarFile(account), ex});
        }
        try {
            fs.close();
        } catch (Throwable e) {
        }

        MailServiceAccount.setCalendarEntriesAttributes(hasPublicEntry, hasReminderEntry, sb, account);
    }

    public static boolean readInFiles(
            File filesFile,
            String pathToFilesFolder,
            HashMap<FBMSString, FileInfo> files,
            MailServiceAccount account) {
        if (!filesFile.exists()) {
            return false;
        } // file does not exist yet = no files...

        if (filesFile.length() == 0L) {
            return false;
        }

        FBMSBufferedInputStreamReader fbmsBR;
        ArrayList<FBMSString> tmp;
        FileInfo fileInfo;
        boolean hasPublicFile = false;
        FBMSString line, guid;
        FileInputStream fs = null;
        pathToFilesFolder += GeneralHelper.pathSeparator;
        try {
            fs = new FileInputStream(filesFile);
            fbmsBR = FBMSBufferedInputStreamReader.construct5(MailServiceAccount.decryptBuf(
                    GeneralHelper.readInFile(fs),
                    account));
            while ((line = FBMSBufferedInputStreamReader.readFBMSLine(fbmsBR)) != null) {
                tmp = FBMSString.nonRegexSplit(line, GeneralHelper.sep1Str);
                fileInfo = new FileInfo();
                fileInfo.isPublic = FBMSString.toBoolean(tmp.get(1));
                if (fileInfo.isPublic) {
                    hasPublicFile = true;
                }
                fileInfo.fileName = tmp.get(2);
                fileInfo.fileSizeInByte = FBMSString.toInt(tmp.get(3));
                fileInfo.uploadDateTime = FBMSString.toLong(tmp.get(4));
                fileInfo.description = tmp.get(5);
                guid = tmp.get(0);
                fileInfo.file = new File(pathToFilesFolder + guid);
                files.put(guid, fileInfo);
            }
        } catch (Throwable ex) {
            GeneralHelper.addLogEntry(
                    null,
                    41,
                    new Object[]{filesFile, ex});
        }
        try {
            fs.close();
        } catch (Throwable e) {
        }

        return hasPublicFile;
    }

    public static boolean writeFiles(
            MailServiceAccount account,
            HashMap<FBMSString, FileInfo> files,
            FBMSStringBuilder sb) {
        FileOutputStream fs = null;
        boolean hasPublicEntry = false;
        try {
            sb.setLength(0);
            FileInfo file;
            for (Map.Entry<FBMSString, FileInfo> entry : files.entrySet()) {
                file = entry.getValue();
                if (file.isPublic) {
                    hasPublicEntry = true;
                }
                sb.append(entry.getKey()).
                        append('\u0001').append(file.isPublic).
                        append('\u0001').append(file.fileName).
                        append('\u0001').append(file.fileSizeInByte).
                        append('\u0001').append(file.uploadDateTime).
                        append('\u0001').appendFBMSLine(file.description);
            }
            fs = new FileOutputStream(MailServiceAccount.getAbsoluteFilesFile(account));
            MailServiceAccount.updateFilesFileLength(FBMSStringBuilder.encAndWriteToUTF8(
                    fs,
                    account,
                    sb),
                    account);
        } catch (Throwable ex) {
            GeneralHelper.addLogEntry(
                    null,
                    42,
                    new Object[]{MailServiceAccount.getAbsoluteFilesFile(account), ex});
        }
        try {
            fs.close();
        } catch (Throwable e) {
        }

        return hasPublicEntry;
    }

    public static ApplicationData readInConfig(
            JarEntry jarEntry,
            FBMSStringBuilder sb) {
        ApplicationData appData = null;
        InputStream is = null;
        try {
            is = GeneralHelper.mailServiceJarFile.getInputStream(jarEntry);
            FBMSBufferedInputStreamReader fbmsBR = FBMSBufferedInputStreamReader.construct2(
                    is,
                    jarEntry.getSize());
            appData = readInConfig(fbmsBR, sb);
        } catch (Throwable ex) {
            GeneralHelper.addLogEntry(null, 43, new Object[]{ex});
        }
        try {
            is.close();
        } catch (Throwable e) {
        }

        if (appData.mailStores.isEmpty()) {
            try {
                ApplicationData.addPathToMailStore(FBMSString.emptyString, sb, appData);
            } catch (Throwable e) {
            }
        }

        return appData;
    }

    public static ApplicationData readInConfig(
            File configFile,
            FBMSStringBuilder sb) {
        ApplicationData appData = null;
        FileInputStream fs = null;
        try {
            fs = new FileInputStream(configFile);
            FBMSBufferedInputStreamReader fbmsBR = FBMSBufferedInputStreamReader.construct1(
                    fs);
            appData = readInConfig(
                    fbmsBR,
                    sb);
        } catch (Throwable ex) {
            GeneralHelper.addLogEntry(
                    null,
                    41,
                    new Object[]{configFile, ex});
        }
        try {
            fs.close();
        } catch (Throwable e) {
        }

        if (appData.mailStores.isEmpty()) {
            try {
                ApplicationData.addPathToMailStore(FBMSString.emptyString, sb, appData);
            } catch (Throwable e) {
            }
        }

        return appData;
    }

    private static ApplicationData readInConfig(
            FBMSBufferedInputStreamReader fbmsBR,
            FBMSStringBuilder sb) throws Throwable {
        ApplicationData appData = ApplicationData.construct();
        FBMSString line;
        FBMSString what = FBMSString.emptyString;
        boolean firstLine = true;
        int index;

        while ((line = FBMSBufferedInputStreamReader.readLine(fbmsBR)) != null) {
            if (firstLine) {
                firstLine = false;
                if (line.startsWith("\ufeff")) {
                    line = line.substring(1);
                }
            }
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }

            if (line.equals("[POP3 Server]")) {
                what = FBMSString.construct("pop3");
                continue;
            }

            if (line.equals("[SMTP Server]")) {
                what = FBMSString.construct("smtp");
                continue;
            }

            if (line.equals("[HTTP Server]")) {
                what = FBMSString.construct("http");
                continue;
            }

            if (line.equals("[Miscellaneous]")) {
                what = FBMSString.construct("misc");
                continue;
            }

            if (what.equals("pop3")) {
                if (line.startsWith("Offer POP3 Server")) {
                    try {
                        index = line.indexOf(':');
                        ApplicationData.setOfferPOP3Server(
                                FBMSString.toBooleanTrimmed(line, index + 1),
                                appData);
                    } catch (Throwable ex) {
                        GeneralHelper.addLogEntry(
                                null,
                                44,
                                new Object[]{"Offer POP3 Server", Boolean.TRUE, ex});
                        ApplicationData.setOfferPOP3Server(true, appData);
                    }
                    continue;
                }

                if (line.startsWith("Local IP address to bind POP3 Server to")) {
                    try {
                        index = line.indexOf(':');
                        ApplicationData.setLocalPOP3ServerIP(
                                line.substring(index + 1).trim(),
                                appData);
                    } catch (Throwable ex) {
                        GeneralHelper.addLogEntry(
                                null,
                                44,
                                new Object[]{"Local IP address (POP3)", "", ex});
                        ApplicationData.setLocalPOP3ServerIP(FBMSString.emptyString, appData);
                    }
                    continue;
                }

                if (line.startsWith("POP3 port")) {
                    try {
                        index = line.indexOf(':');
                        ApplicationData.setPOP3Port(
                                FBMSString.toInt(line.substring(index + 1).trim()),
                                appData);
                    } catch (Throwable ex) {
                        GeneralHelper.addLogEntry(
                                null,
                                44,
                                new Object[]{"POP3 port", 110, ex});
                        ApplicationData.setPOP3Port(110, appData);
                    }
                    continue;
                }

                if (line.startsWith("Offer POP3S Server")) {
                    try {
                        index = line.indexOf(':');
                        ApplicationData.setOfferPOP3TLSServer(
                                FBMSString.toBooleanTrimmed(line, index + 1),
                                appData);
                    } catch (Throwable ex) {
                        GeneralHelper.addLogEntry(
                                null,
                                44,
                                new Object[]{"Offer POP3S Server", Boolean.FALSE, ex});
                        ApplicationData.setOfferPOP3TLSServer(false, appData);
                    }
                    continue;
                }

                if (line.startsWith("Local IP address to bind POP3S Server to")) {
                    try {
                        index = line.indexOf(':');
                        ApplicationData.setLocalPOP3TLSServerIP(
                                line.substring(index + 1).trim(),
                                appData);
                    } catch (Throwable ex) {
                        GeneralHelper.addLogEntry(
                                null,
                                44,
                                new Object[]{"Local IP address (POP3S)", "", ex});
                        ApplicationData.setLocalPOP3TLSServerIP(FBMSString.emptyString, appData);
                    }
                    continue;
                }

                if (line.startsWith("POP3S port")) {
                    try {
                        index = line.indexOf(':');
                        ApplicationData.setPOP3TLSPort(
                                FBMSString.toInt(line.substring(index + 1).trim()),
                                appData);
                    } catch (Throwable ex) {
                        GeneralHelper.addLogEntry(
                                null,
                                44,
                                new Object[]{"POP3S port", 995, ex});
                        ApplicationData.setPOP3TLSPort(995, appData);
                    }
                    continue;
                }

                if (line.startsWith("Path to keystore file")) {
                    try {
                        index = line.indexOf(':');
                        TLSData.setPathToKeyStore(
                                GeneralHelper.getDereferencedPath(
                                line.substring(index + 1).trim().toString(),
                                sb),
                                ApplicationData.getTLSDataPOP3(appData));
                    } catch (Throwable ex) {
                        GeneralHelper.addLogEntry(
                                null,
                                44,
                                new Object[]{"Path to keystore file (POP3)", "", ex});
                        TLSData.setPathToKeyStore("", ApplicationData.getTLSDataPOP3(appData));
                    }
                    continue;
                }

                if (line.startsWith("Keystore format")) {
                    try {
                        index = line.indexOf(':');
                        TLSData.setKeyStoreFormat(
                                line.substring(index + 1).trim().toString(),
                                ApplicationData.getTLSDataPOP3(appData));
                    } catch (Throwable ex) {
                        GeneralHelper.addLogEntry(
                                null,
                                44,
                                new Object[]{"Keystore format (POP3)", "", ex});
                        TLSData.setKeyStoreFormat("", ApplicationData.getTLSDataPOP3(appData));
                    }
                    continue;
                }

                if (line.startsWith("Keystore password")) {
                    try {
                        index = line.indexOf(':');
                        TLSData.setKeyStorePassword(
                                line.substring(index + 1).trim(),
                                ApplicationData.getTLSDataPOP3(appData));
                    } catch (Throwable ex) {
                        GeneralHelper.addLogEntry(
                                null,
                                44,
                                new Object[]{"Keystore password (POP3)", "", ex});
                        TLSData.setKeyStorePassword(FBMSString.emptyString, ApplicationData.getTLSDataPOP3(appData));
                    }
                    continue;
                }

                if (line.startsWith("Refuse clear-text login")) {
                    try {
                        index = line.indexOf(':');
                        ApplicationData.setRefuseClearTextLoginPOP3(
                                FBMSString.toBooleanTrimmed(line, index + 1),
                                appData);
                    } catch (Throwable ex) {
                        GeneralHelper.addLogEntry(
                                null,
                                44,
                                new Object[]{"Refuse clear-text login (POP3)", Boolean.FALSE, ex});
                        ApplicationData.setRefuseClearTextLoginPOP3(false, appData);
                    }
                    continue;
                }
            }

            if (what.equals("smtp")) {
                if (line.startsWith("Offer SMTP Server")) {
                    try {
                        index = line.indexOf(':');
                        ApplicationData.setOfferSMTPServer(
                                FBMSString.toBooleanTrimmed(line, index + 1),
                                appData);
                    } catch (Throwable ex) {
                        GeneralHelper.addLogEntry(
                                null,
                                44,
                                new Object[]{"Offer SMTP Server", false, ex});
                        ApplicationData.setOfferSMTPServer(false, appData);
                    }
                    continue;
                }

                if (line.startsWith("Local IP address to bind SMTP Server to")) {
                    try {
                        index = line.indexOf(':');
                        ApplicationData.setLocalSMTPServerIP(
                                line.substring(index + 1).trim(),
                                appData);
                    } catch (Throwable ex) {
                        GeneralHelper.addLogEntry(
                                null,
                                44,
                                new Object[]{"Local IP address (SMTP)", "", ex});
                        ApplicationData.setLocalSMTPServerIP(FBMSString.emptyString, appData);
                    }
                    continue;
                }

                if (line.startsWith("SMTP port")) {
                    try {
                        index = line.indexOf(':');
                        ApplicationData.setSMTPPort(FBMSString.toInt(line.substring(index + 1).trim()), appData);
                    } catch (Throwable ex) {
                        GeneralHelper.addLogEntry(null, 44, new Object[]{"SMTP port", 25, ex});
                        ApplicationData.setSMTPPort(25, appData);
                    }
                    continue;
                }

                if (line.startsWith("Offer SMTPS Server")) {
                    try {
                        index = line.indexOf(':');
                        ApplicationData.setOfferSMTPTLSServer(FBMSString.toBooleanTrimmed(line, index + 1), appData);
                    } catch (Throwable ex) {
                        GeneralHelper.addLogEntry(
                                null,
                                44,
                                new Object[]{"Offer SMTPS Server", false, ex});
                        ApplicationData.setOfferSMTPTLSServer(false, appData);
                    }
                    continue;
                }

                if (line.startsWith("Local IP address to bind SMTPS Server to")) {
                    try {
                        index = line.indexOf(':');
                        ApplicationData.setLocalSMTPTLSServerIP(
                                line.substring(index + 1).trim(),
                                appData);
                    } catch (Throwable ex) {
                        GeneralHelper.addLogEntry(
                                null,
                                44,
                                new Object[]{"Local IP address (SMTPS)", "", ex});
                        ApplicationData.setLocalSMTPTLSServerIP(FBMSString.emptyString, appData);
                    }
                    continue;
                }

                if (line.startsWith("SMTPS port")) {
                    try {
                        index = line.indexOf(':');
                        ApplicationData.setSMTPTLSPort(FBMSString.toInt(line.substring(index + 1).trim()), appData);
                    } catch (Throwable ex) {
                        GeneralHelper.addLogEntry(
                                null,
                                44,
                                new Object[]{"SMTPS port", 465, ex});
                        ApplicationData.setSMTPTLSPort(465, appData);
                    }
                    continue;
                }

                if (line.startsWith("Path to keystore file")) {
                    try {
                        index = line.indexOf(':');
                        TLSData.setPathToKeyStore(
                                GeneralHelper.getDereferencedPath(
                                line.substring(index + 1).trim().toString(),
                                sb),
                                ApplicationData.getTLSDataSMTP(appData));
                    } catch (Throwable ex) {
                        GeneralHelper.addLogEntry(
                                null,
                                44,
                                new Object[]{"Path to keystore file (SMTP)", "", ex});
                        TLSData.setPathToKeyStore("", ApplicationData.getTLSDataSMTP(appData));
                    }
                    continue;
                }

                if (line.startsWith("Keystore format")) {
                    try {
                        index = line.indexOf(':');
                        TLSData.setKeyStoreFormat(
                                line.substring(index + 1).trim().toString(),
                                ApplicationData.getTLSDataSMTP(appData));
                    } catch (Throwable ex) {
                        GeneralHelper.addLogEntry(
                                null,
                                44,
                                new Object[]{"Keystore format (SMTP)", "", ex});
                        TLSData.setKeyStoreFormat("", ApplicationData.getTLSDataSMTP(appData));
                    }
                    continue;
                }

                if (line.startsWith("Keystore password")) {
                    try {
                        index = line.indexOf(':');
                        TLSData.setKeyStorePassword(
                                line.substring(index + 1).trim(),
                                ApplicationData.getTLSDataSMTP(appData));
                    } catch (Throwable ex) {
                        GeneralHelper.addLogEntry(
                                null,
                                44,
                                new Object[]{"Keystore password (SMTP)", "", ex});
                        TLSData.setKeyStorePassword(FBMSString.emptyString, ApplicationData.getTLSDataSMTP(appData));
                    }
                    continue;
                }

                if (line.startsWith("Fully qualified host name")) {
                    try {
                        index = line.indexOf(':');
                        ApplicationData.setFullyQualifiedHostNameOfSMTPServer(
                                line.substring(index + 1).trim(),
                                sb,
                                appData);
                    } catch (Throwable ex) {
                        GeneralHelper.addLogEntry(
                                null,
                                44,
                                new Object[]{"Fully qualified host name", "localhost", ex});
                        ApplicationData.setFullyQualifiedHostNameOfSMTPServer(FBMSString.construct("localhost"), sb, appData);
                    }
                    continue;
                }

                if (line.startsWith("Relay mails after filtering")) {
                    try {
                        index = line.indexOf(':');
                        ApplicationData.setRelayMails(
                                FBMSString.toBooleanTrimmed(line, index + 1),
                                appData);
                    } catch (Throwable ex) {
                        GeneralHelper.addLogEntry(
                                null,
                                44,
                                new Object[]{"Relay mails after filtering", Boolean.FALSE, ex});
                        ApplicationData.setRelayMails(false, appData);
                    }
                    continue;
                }

                if (line.startsWith("Relay mails to")) {
                    try {
                        index = line.indexOf(':');
                        ApplicationData.setSMTPAccountToUseForRelay(
                                line.substring(index + 1).trim(),
                                appData);
                    } catch (Throwable ex) {
                        GeneralHelper.addLogEntry(
                                null,
                                44,
                                new Object[]{"Relay mails to", "", ex});
                        ApplicationData.setSMTPAccountToUseForRelay(FBMSString.emptyString, appData);
                    }
                    continue;
                }

                if (line.startsWith("Maximal mail size")) {
                    try {
                        index = line.indexOf(':');
                        ApplicationData.setMaximumMailSizeInMB(
                                FBMSString.toInt(line.substring(index + 1).trim()),
                                appData);
                    } catch (Throwable ex) {
                        GeneralHelper.addLogEntry(
                                null,
                                44,
                                new Object[]{"Maximal mail size", 100, ex});
                        ApplicationData.setMaximumMailSizeInMB(100, appData);
                    }
                    continue;
                }

                if (line.startsWith("TLS setting")) {
                    try {
                        index = line.indexOf(':');
                        ApplicationData.setSMTPTLS(
                                FBMSString.toInt(line.substring(index + 1).trim()),
                                appData);
                    } catch (Throwable ex) {
                        GeneralHelper.addLogEntry(
                                null,
                                44,
                                new Object[]{"TLS setting", 1, ex});
                        ApplicationData.setSMTPTLS(1, appData);
                    }
                    continue;
                }

                if (line.startsWith("Number of delivery attempts")) {
                    try {
                        index = line.indexOf(':');
                        ApplicationData.setMaximumNumberOfDeliveryAttempts(
                                FBMSString.toInt(line.substring(index + 1).trim()),
                                appData);
                    } catch (Throwable ex) {
                        GeneralHelper.addLogEntry(
                                null,
                                44,
                                new Object[]{"Number of delivery attempts", 5, ex});
                        ApplicationData.setMaximumNumberOfDeliveryAttempts(5, appData);
                    }
                    continue;
                }

                if (line.startsWith("Interval between delivery attempts")) {
                    try {
                        index = line.indexOf(':');
                        ApplicationData.setMailSendRetryIntervallInMinutes(
                                FBMSString.toInt(line.substring(index + 1).trim()),
                                appData);
                    } catch (Throwable ex) {
                        GeneralHelper.addLogEntry(
                                null,
                                44,
                                new Object[]{"Interval between delivery attempts", 5, ex});
                        ApplicationData.setMailSendRetryIntervallInMinutes(5, appData);
                    }
                    continue;
                }
            }

            if (what.equals("http")) {
                if (line.startsWith("Offer HTTP Server")) {
                    try {
                        index = line.indexOf(':');
                        ApplicationData.setOfferHTTPServer(
                                FBMSString.toBooleanTrimmed(line, index + 1),
                                appData);
                    } catch (Throwable ex) {
                        GeneralHelper.addLogEntry(
                                null,
                                44,
                                new Object[]{"Offer HTTP Server", Boolean.TRUE, ex});
                        ApplicationData.setOfferHTTPServer(true, appData);
                    }
                    continue;
                }

                if (line.startsWith("Local IP address to bind HTTP Server to")) {
                    try {
                        index = line.indexOf(':');
                        ApplicationData.setLocalHTTPServerIP(
                                line.substring(index + 1).trim(),
                                appData);
                    } catch (Throwable ex) {
                        GeneralHelper.addLogEntry(
                                null,
                                44,
                                new Object[]{"Local IP address (HTTP)", "", ex});
                        ApplicationData.setLocalHTTPServerIP(FBMSString.emptyString, appData);
                    }
                    continue;
                }

                if (line.startsWith("HTTP port")) {
                    try {
                        index = line.indexOf(':');
                        ApplicationData.setHTTPPort(
                                FBMSString.toInt(line.substring(index + 1).trim()),
                                appData);
                    } catch (Throwable ex) {
                        GeneralHelper.addLogEntry(
                                null,
                                44,
                                new Object[]{"HTTP port", 80, ex});
                        ApplicationData.setHTTPPort(80, appData);
                    }
                    continue;
                }

                if (line.startsWith("Offer HTTPS Server")) {
                    try {
                        index = line.indexOf(':');
                        ApplicationData.setOfferHTTPTLSServer(
                                FBMSString.toBooleanTrimmed(line, index + 1),
                                appData);
                    } catch (Throwable ex) {
                        GeneralHelper.addLogEntry(
                                null,
                                44,
                                new Object[]{"Offer HTTPS Server", false, ex});
                        ApplicationData.setOfferHTTPTLSServer(false, appData);
                    }
                    continue;
                }

                if (line.startsWith("Local IP address to bind HTTPS Server to")) {
                    try {
                        index = line.indexOf(':');
                        ApplicationData.setLocalHTTPTLSServerIP(
                                line.substring(index + 1).trim(),
                                appData);
                    } catch (Throwable ex) {
                        GeneralHelper.addLogEntry(
                                null,
                                44,
                                new Object[]{"Local IP address (HTTPS)", "", ex});
                        ApplicationData.setLocalHTTPTLSServerIP(FBMSString.emptyString, appData);
                    }
                    continue;
                }

                if (line.startsWith("HTTPS port")) {
                    try {
                        index = line.indexOf(':');
                        ApplicationData.setHTTPTLSPort(
                                FBMSString.toInt(line.substring(index + 1).trim()),
                                appData);
                    } catch (Throwable ex) {
                        GeneralHelper.addLogEntry(
                                null,
                                44,
                                new Object[]{"HTTPS port", 443, ex});
                        ApplicationData.setHTTPTLSPort(443, appData);
                    }
                    continue;
                }

                if (line.startsWith("Path to keystore file")) {
                    try {
                        index = line.indexOf(':');
                        TLSData.setPathToKeyStore(
                                GeneralHelper.getDereferencedPath(
                                line.substring(index + 1).trim().toString(),
                                sb),
                                ApplicationData.getTLSDataHTTP(appData));
                    } catch (Throwable ex) {
                        GeneralHelper.addLogEntry(
                                null,
                                44,
                                new Object[]{"Path to keystore file (HTTP)", "", ex});
                        TLSData.setPathToKeyStore("", ApplicationData.getTLSDataHTTP(appData));
                    }
                    continue;
                }

                if (line.startsWith("Keystore format")) {
                    try {
                        index = line.indexOf(':');
                        TLSData.setKeyStoreFormat(
                                line.substring(index + 1).trim().toString(),
                                ApplicationData.getTLSDataHTTP(appData));
                    } catch (Throwable ex) {
                        GeneralHelper.addLogEntry(
                                null,
                                44,
                                new Object[]{"Keystore format (HTTP)", "", ex});
                        TLSData.setKeyStoreFormat("", ApplicationData.getTLSDataHTTP(appData));
                    }
                    continue;
                }

                if (line.startsWith("Keystore password")) {
                    try {
                        index = line.indexOf(':');
                        TLSData.setKeyStorePassword(
                                line.substring(line.indexOf(":") + 1).trim(),
                                ApplicationData.getTLSDataHTTP(appData));
                    } catch (Throwable ex) {
                        GeneralHelper.addLogEntry(
                                null,
                                44,
                                new Object[]{"Keystore password (HTTP)", "", ex});
                        TLSData.setKeyStorePassword(FBMSString.emptyString, ApplicationData.getTLSDataHTTP(appData));
                    }
                    continue;
                }

                if (line.startsWith("Fully qualified host name")) {
                    try {
                        index = line.indexOf(':');
                        ApplicationData.setFullyQualifiedHostNameOfHTTPServer(
                                line.substring(index + 1).trim(),
                                appData);
                    } catch (Throwable ex) {
                        GeneralHelper.addLogEntry(
                                null,
                                44,
                                new Object[]{"Fully qualified host name", "localhost", ex});
                        ApplicationData.setFullyQualifiedHostNameOfHTTPServer(FBMSString.construct("localhost"), appData);
                    }
                    continue;
                }
                if (line.startsWith("Return files on directory request")) {
                    try {
                        index = line.indexOf(':');
                        ArrayList<FBMSString> tmp = FBMSString.nonRegexSplit(
                                line.substring(index + 1).trim(),
                                ";");
                        HashSet<FBMSString> htDocs = new HashSet<FBMSString>();
                        FBMSString htDoc;
                        for (FBMSString str : tmp) {
                            htDoc = str.trim();
                            if (htDoc.isEmpty()) {
                                continue;
                            }
                            htDocs.add(htDoc);
                        }
                        ApplicationData.setHTStartDocuments(htDocs, appData);
                    } catch (Throwable ex) {
                        GeneralHelper.addLogEntry(
                                null,
                                44,
                                new Object[]{"Return files on directory request", "index.html;index.htm", ex});
                        HashSet<FBMSString> htDocs = new HashSet<FBMSString>();
                        htDocs.add(FBMSString.construct("index.html"));
                        htDocs.add(FBMSString.construct("index.htm"));
                        ApplicationData.setHTStartDocuments(htDocs, appData);
                    }
                    continue;
                }

                if (line.startsWith("Offer web service")) {
                    try {
                        index = line.indexOf(':');
                        ApplicationData.setOfferWebService(
                                FBMSString.toBooleanTrimmed(line, index + 1),
                                appData);
                    } catch (Throwable ex) {
                        GeneralHelper.addLogEntry(
                                null,
                                44,
                                new Object[]{"Offer web service", Boolean.TRUE, ex});
                        ApplicationData.setOfferWebService(true, appData);
                    }
                    continue;
                }

                if (line.startsWith("Session timeout web service")) {
                    try {
                        index = line.indexOf(':');
                        ApplicationData.setSessionTimeoutWebServiceInMinutes(
                                FBMSString.toInt(line.substring(index + 1).trim()),
                                appData);
                    } catch (Throwable ex) {
                        GeneralHelper.addLogEntry(
                                null,
                                44,
                                new Object[]{"Session timeout web service", 1440, ex});
                        ApplicationData.setSessionTimeoutWebServiceInMinutes(1440, appData);
                    }
                    continue;
                }
            }

            if (what.equals("misc")) {
                if (line.startsWith("Path to mail store")) {
                    try {
                        index = line.indexOf(':');
                        ApplicationData.addPathToMailStore(
                                line.substring(index + 1).trim(),
                                sb,
                                appData);
                    } catch (Throwable ex) {
                        GeneralHelper.addLogEntry(
                                null,
                                44,
                                new Object[]{"Path to mail store", "", ex});
                        ApplicationData.addPathToMailStore(FBMSString.emptyString, sb, appData);
                    }
                    continue;
                }

                if (line.startsWith("Determine DNS servers automatically")) {
                    try {
                        index = line.indexOf(':');
                        ApplicationData.setDetermineDNSServersAutomatically(
                                FBMSString.toBooleanTrimmed(line, index + 1),
                                appData);
                    } catch (Throwable ex) {
                        GeneralHelper.addLogEntry(
                                null,
                                44,
                                new Object[]{"Determine DNS servers automatically", Boolean.TRUE, ex});
                        ApplicationData.setDetermineDNSServersAutomatically(true, appData);
                    }
                    continue;
                }

                if (line.startsWith("DNS server 1")) {
                    try {
                        index = line.indexOf(':');
                        ApplicationData.setDNSServer1(
                                line.substring(index + 1).trim(),
                                appData);
                    } catch (Throwable ex) {
                        GeneralHelper.addLogEntry(
                                null,
                                44,
                                new Object[]{"DNS server 1", "", ex});
                        ApplicationData.setDNSServer1(FBMSString.emptyString, appData);
                    }
                    continue;
                }

                if (line.startsWith("DNS server 2")) {
                    try {
                        index = line.indexOf(':');
                        ApplicationData.setDNSServer2(
                                line.substring(index + 1).trim(),
                                appData);
                    } catch (Throwable ex) {
                        GeneralHelper.addLogEntry(
                                null,
                                44,
                                new Object[]{"DNS server 2", "", ex});
                        ApplicationData.setDNSServer2(FBMSString.emptyString, appData);
                    }
                    continue;
                }

                if (line.startsWith("System language")) {
                    try {
                        index = line.indexOf(':');
                        ApplicationData.setISOLanguageCode(
                                line.substring(index + 1).trim(),
                                appData);
                    } catch (Throwable ex) {
                        GeneralHelper.addLogEntry(
                                null,
                                44,
                                new Object[]{"System language", "de", ex});
                        ApplicationData.setISOLanguageCode(FBMSString.construct("de"), appData);
                    }
                    continue;
                }

                if (line.startsWith("Path to keystore file")) {
                    try {
                        index = line.indexOf(':');
                        TLSData.setPathToKeyStore(
                                GeneralHelper.getDereferencedPath(
                                line.substring(index + 1).trim().toString(),
                                sb),
                                ApplicationData.getTLSDataClients(appData));
                    } catch (Throwable ex) {
                        GeneralHelper.addLogEntry(
                                null,
                                44,
                                new Object[]{"Path to keystore file (Clients)", "", ex});
                        TLSData.setPathToKeyStore("", ApplicationData.getTLSDataClients(appData));
                    }
                    continue;
                }

                if (line.startsWith("Keystore format")) {
                    try {
                        index = line.indexOf(':');
                        TLSData.setKeyStoreFormat(
                                line.substring(index + 1).trim().toString(),
                                ApplicationData.getTLSDataClients(appData));
                    } catch (Throwable ex) {
                        GeneralHelper.addLogEntry(
                                null,
                                44,
                                new Object[]{"Keystore format (Clients)", "", ex});
                        TLSData.setKeyStoreFormat("", ApplicationData.getTLSDataClients(appData));
                    }
                    continue;
                }

                if (line.startsWith("Keystore password")) {
                    try {
                        index = line.indexOf(':');
                        TLSData.setKeyStorePassword(
                                line.substring(line.indexOf(":") + 1).trim(),
                                ApplicationData.getTLSDataClients(appData));
                    } catch (Throwable ex) {
                        GeneralHelper.addLogEntry(
                                null,
                                44,
                                new Object[]{"Keystore password (Clients)", "", ex});
                        TLSData.setKeyStorePassword(FBMSString.emptyString, ApplicationData.getTLSDataClients(appData));
                    }
                    continue;
                }

                if (line.startsWith("Delete mails at")) {
                    try {
                        index = line.indexOf(':');
                        ApplicationData.setDeleteMailsAt(
                                FBMSString.parseTimeSpec(line, index + 1),
                                appData);
                    } catch (Throwable ex) {
                        GeneralHelper.addLogEntry(
                                null,
                                44,
                                new Object[]{"Delete mails at", "immediately", ex});
                        ApplicationData.setDeleteMailsAt(-1, appData);
                    }
                    continue;
                }

                if (line.startsWith("Enable public address data")) {
                    try {
                        index = line.indexOf(':');
                        ApplicationData.setEnablePublicAddressData(
                                FBMSString.toBooleanTrimmed(line, index + 1),
                                appData);
                    } catch (Throwable ex) {
                        GeneralHelper.addLogEntry(
                                null,
                                44,
                                new Object[]{"Enable public address data", "false", ex});
                        ApplicationData.setEnablePublicAddressData(false, appData);
                    }
                    continue;
                }

                if (line.startsWith("Enable public calendar entries")) {
                    try {
                        index = line.indexOf(':');
                        ApplicationData.setEnablePublicCalendarEntries(
                                FBMSString.toBooleanTrimmed(line, index + 1),
                                appData);
                    } catch (Throwable ex) {
                        GeneralHelper.addLogEntry(
                                null,
                                44,
                                new Object[]{"Enable public calendar entries", "false", ex});
                        ApplicationData.setEnablePublicCalendarEntries(false, appData);
                    }
                    continue;
                }

                if (line.startsWith("Enable public files")) {
                    try {
                        index = line.indexOf(':');
                        ApplicationData.setEnablePublicFiles(
                                FBMSString.toBooleanTrimmed(line, index + 1),
                                appData);
                    } catch (Throwable ex) {
                        GeneralHelper.addLogEntry(
                                null,
                                44,
                                new Object[]{"Enable public files", "false", ex});
                        ApplicationData.setEnablePublicFiles(false, appData);
                    }
                    continue;
                }

                if (line.startsWith("Maximal log file size")) {
                    try {
                        index = line.indexOf(':');
                        ApplicationData.setLogFileSizeInMB(
                                FBMSString.toInt(line.substring(index + 1).trim()),
                                appData);
                    } catch (Throwable ex) {
                        GeneralHelper.addLogEntry(
                                null,
                                44,
                                new Object[]{"Maximal log file size", 100, ex});
                        ApplicationData.setLogFileSizeInMB(100, appData);
                    }
                    continue;
                }

                if (line.startsWith("Maximal statistics file size")) {
                    try {
                        index = line.indexOf(':');
                        ApplicationData.setStatFileSizeInMB(
                                FBMSString.toInt(line.substring(index + 1).trim()),
                                appData);
                    } catch (Throwable ex) {
                        GeneralHelper.addLogEntry(
                                null,
                                44,
                                new Object[]{"Maximal statistics file size", 100, ex});
                        ApplicationData.setStatFileSizeInMB(100, appData);
                    }
                }
            }
        }

        return appData;
    }

    public static void readInMimeTypes(
            FBMSBufferedInputStreamReader fbmsBR) throws Throwable {
        HashMap<FBMSString, FBMSString> suffixMimeTypesMapping = new HashMap<FBMSString, FBMSString>();
        HashMap<FBMSString, FBMSString> mimeTypesSuffixMapping = new HashMap<FBMSString, FBMSString>();
        ArrayList<FBMSString> tmp1, tmp2;
        FBMSString line;

        while ((line = FBMSBufferedInputStreamReader.readLine(fbmsBR)) != null) {
            if (line.startsWith("#") || line.isEmpty()) {
                continue;
            }
            tmp1 = FBMSString.nonRegexSplit(line, "\t");
            tmp2 = FBMSString.nonRegexSplit(tmp1.get(tmp1.size() - 1), " ");
            if (tmp2.size() > 0) {
                mimeTypesSuffixMapping.put(tmp1.get(0), tmp2.get(0));
            }
            for (FBMSString extension : tmp2) {
                if (extension.isEmpty()) {
                    continue;
                }
                suffixMimeTypesMapping.put(extension, tmp1.get(0));
            }
        }

        HTTPProcessing.suffixMimeTypesMapping = suffixMimeTypesMapping;
        HTTPProcessing.mimeTypesSuffixMapping = mimeTypesSuffixMapping;
    }

    public static HashMap<Integer, FBMSString> readInLanguageFile(JarEntry languageFileJarEntry) throws Throwable {
        InputStream is = null;
        HashMap<Integer, FBMSString> idTextMapping = null;
        try {
            is = GeneralHelper.mailServiceJarFile.getInputStream(languageFileJarEntry);
            FBMSBufferedInputStreamReader fbmsBR = FBMSBufferedInputStreamReader.construct2(
                    is,
                    languageFileJarEntry.getSize());
            idTextMapping = readInLanguageFile(fbmsBR);
        } catch (Throwable ex) {
            try {
                is.close();
            } catch (Throwable e) {
            }
            throw new Throwable(ex.toString(), ex);
        }
        try {
            is.close();
        } catch (Throwable e) {
        }

        return idTextMapping;
    }

    public static HashMap<Integer, FBMSString> readInLanguageFile(File lgFile) throws Throwable {
        FileInputStream fs = null;
        HashMap<Integer, FBMSString> idTextMapping = null;
        try {
            fs = new FileInputStream(lgFile);
            FBMSBufferedInputStreamReader fbmsBR = FBMSBufferedInputStreamReader.construct1(
                    fs);
            idTextMapping = readInLanguageFile(fbmsBR);
        } catch (Throwable ex) {
            try {
                fs.close();
            } catch (Throwable e) {
            }
            throw new Throwable(ex.toString(), ex);
        }
        try {
            fs.close();
        } catch (Throwable e) {
        }

        return idTextMapping;
    }

    private static HashMap<Integer, FBMSString> readInLanguageFile(FBMSBufferedInputStreamReader fbmsBR) throws Throwable {
        HashMap<Integer, FBMSString> idTextMapping = new HashMap<Integer, FBMSString>();
        FBMSString line;
        int id = -1;
        FBMSStringBuilder text = FBMSStringBuilder.construct(500);
        boolean firstLine = true;
        int index;

        while ((line = FBMSBufferedInputStreamReader.readLine(fbmsBR)) != null) {
            if (firstLine) {
                firstLine = false;
                if (line.startsWith("\ufeff")) {
                    line = line.substring(1);
                }
            }
            //ignore comments
            if (line.startsWith("#")) {
                continue;
            }
            if (!isNewIDLine(line)) {
                text.append(GeneralHelper.lineSeparator).append(line);
                continue;
            }
            //ensure that ids and texts (if any) are added
            //in case that a line with an equal sign does not start
            //a new id, this line will simply be regarded as just another
            //line of the current text...
            try {
                //special case: this line has been identified to start a new id line
                if (text.length() != 0) {
                    idTextMapping.put(id, FBMSStringBuilder.toFBMSString(text));
                }

                index = line.indexOf('=');
                id = FBMSString.toInt(line.substring(0, index).trim());
                text.setLength(0);
                text.append(line.substring(index + 1).trim());
            } catch (Throwable e) {
            } // Ignore improperly formatted lines...
        }
        if (text.length() != 0) {
            idTextMapping.put(id, FBMSStringBuilder.toFBMSString(text));
        }

        return idTextMapping;
    }

    private static boolean isNewIDLine(FBMSString line) {
        int index = line.indexOf('=');
        if (index <= 0) {
            return false;
        }
        char[] ca = FBMSString.getCharArray(line);
        if (!Character.isWhitespace(ca[index - 1])) {
            return false;
        }
        if ((line.length() > index + 1) && !Character.isWhitespace(ca[index + 1])) {
            return false;
        }
        for (int i = 0; i < index - 1; ++i) {
            if (!Character.isDigit(ca[i])) {
                return false;
            }
        }

        return true;
    }

    public static HashSet<FBMSString> readInList(
            boolean blacklist,
            MailServiceAccount account) {
        File listFile;
        if (blacklist) {
            listFile = MailServiceAccount.getAbsoluteBlacklistFile(account);
        } else {
            listFile = MailServiceAccount.getAbsoluteWhitelistFile(account);
        }
        HashSet<FBMSString> list = new HashSet<FBMSString>();
        FBMSBufferedInputStreamReader fbmsBR;
        FBMSString line;
        FileInputStream fs = null;
        try {
            fs = new FileInputStream(listFile);
            fbmsBR = FBMSBufferedInputStreamReader.construct5(MailServiceAccount.decryptBuf(
                    GeneralHelper.readInFile(fs),
                    account));
            while ((line = FBMSBufferedInputStreamReader.readFBMSLine(fbmsBR)) != null) {
                list.add(line);
            }
        } catch (Throwable ex) {
            if (!(ex instanceof FileNotFoundException)) {
                GeneralHelper.addLogEntry(
                        null,
                        47,
                        new Object[]{MailServiceAccount.getAccountNameToLower(account), ex});
            }
        }
        try {
            fs.close();
        } catch (Throwable e) {
        }

        return list;
    }

    public static void writeList(
            boolean blacklist,
            HashSet<FBMSString> list,
            MailServiceAccount account,
            FBMSStringBuilder sb) {
        FileOutputStream fs = null;
        try {
            sb.setLength(0);
            for (FBMSString ad : list) {
                sb.appendFBMSLine(ad);
            }
            if (blacklist) {
                fs = new FileOutputStream(MailServiceAccount.getAbsoluteBlacklistFile(account));
            } else {
                fs = new FileOutputStream(MailServiceAccount.getAbsoluteWhitelistFile(account));
            }

            if (blacklist) {
                MailServiceAccount.updateBlacklistFileLength(
                        FBMSStringBuilder.encAndWriteToUTF8(fs, account, sb),
                        account);
            } else {
                MailServiceAccount.updateWhiteListFileLength(
                        FBMSStringBuilder.encAndWriteToUTF8(fs, account, sb),
                        account);
            }
        } catch (Throwable ex) {
            try {
                fs.close();
            } catch (Throwable e) {
            }

            if (blacklist) {
                GeneralHelper.addLogEntry(
                        null,
                        42,
                        new Object[]{MailServiceAccount.getAbsoluteBlacklistFile(account), ex});
            } else {
                GeneralHelper.addLogEntry(
                        null,
                        42,
                        new Object[]{MailServiceAccount.getAbsoluteWhitelistFile(account), ex});
            }

            return;
        }
        try {
            fs.close();
        } catch (Throwable e) {
        }
    }

    public static void writeAccountData(
            MailServiceAccount accountToWriteAccountDataOf,
            FBMSStringBuilder sb) throws Throwable {
        if (MailServiceAccount.getIsAdminAccount(accountToWriteAccountDataOf)) {
            writeAccountDataAdminAccount(accountToWriteAccountDataOf, sb);
            return;
        }

        FileOutputStream fs = null;
        try {
            GeneralHelper.deleteAccountsFile();
            sb.setLength(0);
            MailServiceAccount.appendSerializedString(
                    accountToWriteAccountDataOf,
                    sb);
            fs = new FileOutputStream(MailServiceAccount.getAbsoluteAccountDataFile(accountToWriteAccountDataOf));
            int len = FBMSStringBuilder.encAndWriteToUTF8(
                    fs,
                    ApplicationData.getAdminAccount(GeneralHelper.applicationData),
                    sb);
            MailServiceAccount.updateAccountDataFileLength(
                    len,
                    accountToWriteAccountDataOf);
        } catch (Throwable ex) {
            try {
                fs.close();
            } catch (Throwable e) {
            }
            GeneralHelper.addLogEntry(
                    null,
                    42,
                    new Object[]{MailServiceAccount.getAbsoluteAccountDataFile(accountToWriteAccountDataOf).getPath(), ex});
            throw new Throwable(ex.toString(), ex);
        }
        try {
            fs.close();
        } catch (Throwable e) {
        }
    }

    public static void writeAccountDataNoDel(
            MailServiceAccount accountToWriteAccountDataOf,
            FBMSStringBuilder sb) throws Throwable {
        if (MailServiceAccount.getIsAdminAccount(accountToWriteAccountDataOf)) {
            writeAccountDataNoDelAdminAccount(accountToWriteAccountDataOf, sb);
            return;
        }

        FileOutputStream fs = null;
        try {
            sb.setLength(0);
            MailServiceAccount.appendSerializedString(
                    accountToWriteAccountDataOf,
                    sb);
            fs = new FileOutputStream(MailServiceAccount.getAbsoluteAccountDataFile(accountToWriteAccountDataOf));
            int len = FBMSStringBuilder.encAndWriteToUTF8(
                    fs,
                    ApplicationData.getAdminAccount(GeneralHelper.applicationData),
                    sb);
            MailServiceAccount.updateAccountDataFileLength(
                    len,
                    accountToWriteAccountDataOf);
        } catch (Throwable ex) {
            try {
                fs.close();
            } catch (Throwable e) {
            }
            GeneralHelper.addLogEntry(
                    null,
                    42,
                    new Object[]{MailServiceAccount.getAbsoluteAccountDataFile(accountToWriteAccountDataOf).getPath(), ex});
            throw new Throwable(ex.toString(), ex);
        }
        try {
            fs.close();
        } catch (Throwable e) {
        }
    }

    private static void writeAccountDataAdminAccount(
            MailServiceAccount adminAccountToWriteAccountDataOf,
            FBMSStringBuilder sb) throws Throwable {
        FileOutputStream fs = null;
        try {
            GeneralHelper.deleteAccountsFile();
            sb.setLength(0);
            MailServiceAccount.appendSerializedString(
                    adminAccountToWriteAccountDataOf,
                    sb);
            byte[] out = GeneralHelper.setTextBytes(FBMSStringBuilder.toFBMSString(sb));
            fs = new FileOutputStream(
                    MailServiceAccount.getAbsoluteAccountDataFile(adminAccountToWriteAccountDataOf),
                    false);
            fs.write(out, 0, out.length);
            MailServiceAccount.updateAccountDataFileLength(
                    out.length,
                    adminAccountToWriteAccountDataOf);
        } catch (Throwable ex) {
            try {
                fs.close();
            } catch (Throwable e) {
            }
            GeneralHelper.addLogEntry(
                    null,
                    42,
                    new Object[]{MailServiceAccount.getAbsoluteAccountDataFile(adminAccountToWriteAccountDataOf).getPath(), ex});
            throw new Throwable(ex.toString(), ex);
        }
        try {
            fs.close();
        } catch (Throwable e) {
        }
    }

    private static void writeAccountDataNoDelAdminAccount(
            MailServiceAccount adminAccountToWriteAccountDataOf,
            FBMSStringBuilder sb) throws Throwable {
        FileOutputStream fs = null;
        try {
            sb.setLength(0);
            MailServiceAccount.appendSerializedString(
                    adminAccountToWriteAccountDataOf,
                    sb);
            byte[] out = GeneralHelper.setTextBytes(FBMSStringBuilder.toFBMSString(sb));
            fs = new FileOutputStream(
                    MailServiceAccount.getAbsoluteAccountDataFile(adminAccountToWriteAccountDataOf),
                    false);
            fs.write(out, 0, out.length);
            MailServiceAccount.updateAccountDataFileLength(
                    out.length,
                    adminAccountToWriteAccountDataOf);
        } catch (Throwable ex) {
            try {
                fs.close();
            } catch (Throwable e) {
            }
            GeneralHelper.addLogEntry(
                    null,
                    42,
                    new Object[]{MailServiceAccount.getAbsoluteAccountDataFile(adminAccountToWriteAccountDataOf).getPath(), ex});
            throw new Throwable(ex.toString(), ex);
        }
        try {
            fs.close();
        } catch (Throwable e) {
        }
    }
}
