/*
 * Holds the mail server's shared settings (bind addresses, ports, TLS data, size and retry limits,
 * host names) and its account registry: one map from lowercased account name to account, one from
 * alias address to account, and one from lowercased domain name to the Domain object holding that
 * domain's accounts. Every method is static and takes the instance as its last argument. The two
 * account maps stay null until initApplicationData runs, so that call must come before any account
 * method, and it must follow setFullyQualifiedHostNameOfSMTPServer because the admin's alias keys
 * and domain entry are built from the host name at that moment. Each map is guarded by
 * synchronizing on the map itself.
 */
package mailservice;

import java.io.File;
import java.net.IDN;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

public class ApplicationData {

    /**
     * Filled only by addPathToMailStore, one entry per configured store path; the list itself is
     * not synchronized.
     */
    public ArrayList<MailStore> mailStores = new ArrayList<MailStore>();

    /**
     * Stored and returned as given by the ISO language code accessors; no check is made on the
     * value.
     */
    private FBMSString languageCode = FBMSString.construct("de");

    /**
     * Keys are alias plus "@" plus a domain: the SMTP host name for the admin, the account's
     * lowercased domain for everyone else. A key can never also be a key of
     * accountNameToAccountMapping, because both add paths check both maps first.
     */
    private HashMap<FBMSString, MailServiceAccount> aliasAddressesToAccountMapping = null; // e.g. aliasToLower@alias.with.UmlautDomain.toLower TO ACCOUNT

    /**
     * Keys come from MailServiceAccount.getAccountNameToLower, so lookups through
     * getAccountByAccountName lowercase their input to match.
     */
    private HashMap<FBMSString, MailServiceAccount> accountNameToAccountMapping = null; // accountName@accountDomainWithUmlaute TO ACCOUNT

    /**
     * Also the fallback answer for any postmaster address on a known domain in the
     * getAccountByMailAddress lookups.
     */
    private MailServiceAccount adminAccount = null;

    /**
     * Built lazily by getAdminAddress on its first call and cached, so a later change of the SMTP
     * host name does not change it.
     */
    private MailAddress adminAddress = null;

    private TLSData tlsDataPOP3 = new TLSData();
    private TLSData tlsDataSMTP = new TLSData();
    private TLSData tlsDataHTTP = new TLSData();

    /**
     * Kept apart from the three server-side TLS settings; it is replaced only through
     * setTLSDataClients.
     */
    private TLSData tlsDataClients = new TLSData();

    private boolean refuseClearTextLoginPOP3 = false;
    private FBMSString localPOP3ServerIP = FBMSString.emptyString;
    private FBMSString localPOP3TLSServerIP = FBMSString.emptyString;
    private int pop3Port = 110;
    private int pop3TLSPort = 995;
    private boolean offerPOP3Server = true;
    private boolean offerPOP3TLSServer = false;

    private FBMSString localSMTPServerIP = FBMSString.emptyString;
    private FBMSString localSMTPTLSServerIP = FBMSString.emptyString;

    // domain name to lower TO domain object holding its accounts
    private final HashMap<FBMSString, Domain> smtpServerDomainsToLower = new HashMap<FBMSString, Domain>();

    /**
     * Default is exactly 100 MiB (104857600); setMaximumMailSizeInMB instead stores whole MiB plus
     * 5 bytes.
     */
    private int maximumMailSizeInByte = 100 * 1024 * 1024;

    private boolean offerSMTPServer = true;
    private int smtpPort = 25;
    private int smtpTLSPort = 465;
    /**
     * Passed through unchanged by getSMTPTLS and setSMTPTLS.
     */
    private int smtpTLS = 0;
    private boolean offerSMTPTLSServer = false;

    /**
     * Keeps non-ASCII letters; used as the domain key for the admin account and as the domain of
     * the postmaster address. It is lowercased when set through
     * setFullyQualifiedHostNameOfSMTPServer.
     */
    private FBMSString umlautFullyQualifiedHostNameOfSMTPServer = FBMSString.construct("localhost");
    /**
     * The IDN ASCII form of the umlaut host name, kept in step with it by the same setter.
     */
    private FBMSString asciiFullyQualifiedHostNameOfSMTPServer = FBMSString.construct("localhost");

    /**
     * Only takes effect together with smtpAccountToUseForRelay; getRelayMails reports true only
     * when both are set.
     */
    private boolean relayMails = false;
    private SMTPAccount smtpAccountToUseForRelay = null;

    private boolean offerHTTPServer = true;
    private boolean offerHTTPTLSServer = false;
    private FBMSString localHTTPServerIP = FBMSString.emptyString;
    private FBMSString localHTTPTLSServerIP = FBMSString.emptyString;

    private int httpPort = 80;
    private int httpTLSPort = 443;

    private FBMSString fullyQualifiedHostNameOfHTTPServer = FBMSString.construct("localhost");
    private FBMSString asciiFullyQualifiedHostNameOfHTTPServer = FBMSString.construct("localhost");

    private boolean offerWebService = true;
    /**
     * Stays 0 until setSessionTimeoutWebServiceInMinutes is called, which never stores less than
     * one minute.
     */
    private int sessionTimeoutWebServiceInMilliseconds = 0;

    /**
     * construct() seeds index.html and index.htm; an instance made with new directly starts with
     * an empty set.
     */
    private HashSet<FBMSString> htStartDocuments = new HashSet<FBMSString>();

    /**
     * Default 5; the setter keeps the value within 2 to 10.
     */
    private int maximumNumberOfDeliveryAttempts = 5;
    /**
     * Default 10 minutes, that is 600000 ms.
     */
    private int retryIntervallInMilliseconds = 10 * 60 * 1000;

    /**
     * Stored as given; -1 is the default and no range check is applied.
     */
    private int deleteMailsAt = -1;

    private boolean enablePublicAddressData = false;
    private boolean enablePublicCalendarEntries = false;
    private boolean enablePublicFiles = false;

    /**
     * Default 100 MiB; the setters keep both file sizes between 10 and 1024 MiB.
     */
    private long logFileSizeInByte = 100 * 1024 * 1024;
    private long statFileSizeInByte = 100 * 1024 * 1024;

    private boolean determineDSNServersAutomatically = true;
    private FBMSString dnsServer1 = FBMSString.emptyString;
    private FBMSString dnsServer2 = FBMSString.emptyString;

    /**
     * Preferred way to create an instance, because it fills the default start documents; the
     * account maps are still null afterwards.
     */
    public static ApplicationData construct() {
        final ApplicationData appData = new ApplicationData();
        appData.htStartDocuments.add(FBMSString.construct("index.html"));
        appData.htStartDocuments.add(FBMSString.construct("index.htm"));
        return appData;
    }

    /*
     * *********************************************************************************
     * G E N E R A L M E T H O D S F O R S T A R T U P A N D A C C O U N T H A N D L I N G
     * *********************************************************************************
     */
    public static void initApplicationData(final int numberOfAccounts, final MailServiceAccount adminAccount, final FBMSStringBuilder sb, final ApplicationData appData) {
        // numberOfAccounts only sizes the initial tables; the maps grow past it when more accounts
        // are added.
        appData.accountNameToAccountMapping = new HashMap<FBMSString, MailServiceAccount>(numberOfAccounts);
        appData.aliasAddressesToAccountMapping = new HashMap<FBMSString, MailServiceAccount>(numberOfAccounts);

        appData.adminAccount = adminAccount;

        // Registers the admin right after the maps exist, so the admin is the first entry in both
        // the name map and the domain map.
        addAdminAccount(appData.adminAccount, sb, appData);
    }

    private static void addAdminAccount(final MailServiceAccount adminAccount, final FBMSStringBuilder sb, final ApplicationData appData) {

        synchronized (appData.accountNameToAccountMapping) {
            appData.accountNameToAccountMapping.put(MailServiceAccount.getAccountNameToLower(adminAccount), adminAccount);
            appData.adminAccount = adminAccount;
        }

        synchronized (appData.aliasAddressesToAccountMapping) {
            final HashSet<FBMSString> aliasesToLower = MailServiceAccount.getAliasesToLower(adminAccount);
            // Built from the host name as it stands now; later changes to the host name do not
            // rekey these entries.
            final FBMSString atDomain = FBMSString.construct("@" + appData.umlautFullyQualifiedHostNameOfSMTPServer);
            synchronized (aliasesToLower) {
                synchronized (appData.smtpServerDomainsToLower) {
                    for (final FBMSString alias : aliasesToLower) {
                        appData.aliasAddressesToAccountMapping.put(FBMSString.construct(alias, atDomain), adminAccount);
                    }
                }
            }
        }

        synchronized (appData.smtpServerDomainsToLower) {
            Domain domain = appData.smtpServerDomainsToLower.get(appData.umlautFullyQualifiedHostNameOfSMTPServer);
            if (domain == null) {
                domain = Domain.construct();
                appData.smtpServerDomainsToLower.put(appData.umlautFullyQualifiedHostNameOfSMTPServer, domain);
            }
            // Makes the host-name domain non-empty, so isValidDomain accepts mail for it from then
            // on.
            Domain.addAccountToThisDomain(adminAccount, domain);
            MailServiceAccount.setAccountDomainAdmin(domain, appData.umlautFullyQualifiedHostNameOfSMTPServer, adminAccount);
        }
    }

    public static boolean addAccountIfUnique(final MailServiceAccount nonAdminAccountToAdd, final FBMSStringBuilder sb, final ApplicationData appData) {

        final FBMSString accountNameToLower = MailServiceAccount.getAccountNameToLower(nonAdminAccountToAdd);

        if (FBMSString.startsWith(accountNameToLower, "postmaster@")) {
            return false;
        }

        // The cheap checks on the name itself run first, each under its own lock, before the
        // costlier alias pass.
        synchronized (appData.aliasAddressesToAccountMapping) {
            if (appData.aliasAddressesToAccountMapping.containsKey(accountNameToLower)) {
                return false;
            }
        }

        synchronized (appData.accountNameToAccountMapping) {
            if (appData.accountNameToAccountMapping.containsKey(accountNameToLower)) {
                return false;
            }
        }

        // Both maps stay locked from the alias check to the writes. Every alias is checked before
        // anything is written, so a collision on any alias leaves the registry untouched.
        synchronized (appData.aliasAddressesToAccountMapping) {
            synchronized (appData.accountNameToAccountMapping) {
                final HashSet<FBMSString> aliasesToLower = MailServiceAccount.getAliasesToLower(nonAdminAccountToAdd);
                final FBMSString atDomain = FBMSString.construct("@" + MailServiceAccount.getAccountDomainToLower(nonAdminAccountToAdd));
                synchronized (aliasesToLower) {
                    for (final FBMSString alias : aliasesToLower) {
                        final FBMSString aliasAddress = FBMSString.construct(alias, atDomain);
                        if (appData.aliasAddressesToAccountMapping.containsKey(aliasAddress) || appData.accountNameToAccountMapping.containsKey(aliasAddress)) {
                            return false;
                        }
                    }
                    // Written only after all aliases passed; aliases come from a set, so they
                    // cannot clash with one another.
                    appData.accountNameToAccountMapping.put(accountNameToLower, nonAdminAccountToAdd);
                    for (final FBMSString alias : aliasesToLower) {
                        appData.aliasAddressesToAccountMapping.put(FBMSString.construct(alias, atDomain), nonAdminAccountToAdd);
                    }
                }
            }
        }

        final FBMSString accountDomainToLower = MailServiceAccount.getAccountDomainToLower(nonAdminAccountToAdd);

        synchronized (appData.smtpServerDomainsToLower) {
            // The first account of a domain creates its Domain entry; that is what makes the
            // domain valid for incoming mail.
            Domain domain = appData.smtpServerDomainsToLower.get(accountDomainToLower);
            if (domain == null) {
                domain = Domain.construct();
                appData.smtpServerDomainsToLower.put(accountDomainToLower, domain);
            }
            Domain.addAccountToThisDomain(nonAdminAccountToAdd, domain);
            // Links the account to the shared Domain object, so the account and the domain map
            // point at the same instance.
            MailServiceAccount.setAccountDomain(domain, nonAdminAccountToAdd);
        }
        return true;
    }

    /**
     * Same checks and registration as addAccountIfUnique, but it returns right after writing the
     * two account maps. removeAccountRenameDomain is the matching removal that likewise leaves
     * domain objects alone.
     */
    public static boolean addAccountIfUniqueRenameDomain(final MailServiceAccount nonAdminAccountToAdd, final FBMSStringBuilder sb, final ApplicationData appData) {

        // Registers account name and alias addresses only; the domain objects are left untouched.

        final FBMSString accountNameToLower = MailServiceAccount.getAccountNameToLower(nonAdminAccountToAdd);

        if (FBMSString.startsWith(accountNameToLower, "postmaster@")) {
            return false;
        }

        synchronized (appData.aliasAddressesToAccountMapping) {
            if (appData.aliasAddressesToAccountMapping.containsKey(accountNameToLower)) {
                return false;
            }
        }

        synchronized (appData.accountNameToAccountMapping) {
            if (appData.accountNameToAccountMapping.containsKey(accountNameToLower)) {
                return false;
            }
        }

        synchronized (appData.aliasAddressesToAccountMapping) {
            synchronized (appData.accountNameToAccountMapping) {
                final HashSet<FBMSString> aliasesToLower = MailServiceAccount.getAliasesToLower(nonAdminAccountToAdd);
                final FBMSString atDomain = FBMSString.construct("@" + MailServiceAccount.getAccountDomainToLower(nonAdminAccountToAdd));
                synchronized (aliasesToLower) {
                    for (final FBMSString alias : aliasesToLower) {
                        final FBMSString aliasAddress = FBMSString.construct(alias, atDomain);
                        if (appData.aliasAddressesToAccountMapping.containsKey(aliasAddress) || appData.accountNameToAccountMapping.containsKey(aliasAddress)) {
                            return false;
                        }
                    }
                    appData.accountNameToAccountMapping.put(accountNameToLower, nonAdminAccountToAdd);
                    for (final FBMSString alias : aliasesToLower) {
                        appData.aliasAddressesToAccountMapping.put(FBMSString.construct(alias, atDomain), nonAdminAccountToAdd);
                    }
                    // Returning inside the lock means success is reported only after both maps
                    // hold every key.
                    return true;
                }
            }
        }
    }

    /**
     * Does nothing for the admin. Otherwise, while holding both account maps, it drops the name
     * and alias keys, leaves the Domain, closes the account's sessions and deletes its folder
     * tree. Alias keys are rebuilt from the account's current domain, so the account must still
     * carry the domain it was registered with, or stale alias keys remain.
     */
    public static void deleteAccount(final MailServiceAccount accountToDelete, final ApplicationData appData) {

        synchronized (appData.accountNameToAccountMapping) {
            synchronized (appData.aliasAddressesToAccountMapping) {
                if (MailServiceAccount.getIsAdminAccount(accountToDelete)) {
                    return;
                }
                appData.accountNameToAccountMapping.remove(MailServiceAccount.getAccountNameToLower(accountToDelete));
                final HashSet<FBMSString> aliasesToLower = MailServiceAccount.getAliasesToLower(accountToDelete);
                // Uses the account's domain, matching how addAccountIfUnique built the keys; the
                // admin never gets here, so the host-name form is not needed.
                final FBMSString atDomain = FBMSString.construct("@" + MailServiceAccount.getAccountDomainToLower(accountToDelete));
                synchronized (aliasesToLower) {
                    for (final FBMSString alias : aliasesToLower) {
                        appData.aliasAddressesToAccountMapping.remove(FBMSString.construct(alias, atDomain));
                    }
                }
                final FBMSString accountDomainToLower = MailServiceAccount.getAccountDomainToLower(accountToDelete);
                synchronized (appData.smtpServerDomainsToLower) {
                    final Domain domain = appData.smtpServerDomainsToLower.get(accountDomainToLower);
                    if (domain != null) {
                        final int size = Domain.removeAccountFromThisDomain(accountToDelete, domain);
                        // When the last account leaves, the domain key is dropped, and
                        // isValidDomain then rejects mail for that domain. Example: a domain with
                        // one account reports size 0 after its removal.
                        if (size == 0) {
                            appData.smtpServerDomainsToLower.remove(accountDomainToLower);
                        }
                    }
                }
                final HashSet<Session> currentSessions = MailServiceAccount.getCurrentSessions(accountToDelete);
                // Sessions are closed while the account's session set is locked, so no session can
                // join during the loop.
                synchronized (currentSessions) {
                    for (final Session session : currentSessions) {
                        Session.closeSession2(session);
                    }
                }

                // Deletion of the account's files runs last, after the account can no longer be
                // found through any map.
                GeneralHelper.deleteFile(MailServiceAccount.getAbsoluteAccountRootFolder(accountToDelete));
            }
        }
    }

    /**
     * Same unregistering as deleteAccount, including leaving the Domain and dropping it when
     * empty, but it neither closes sessions nor deletes files, so the account's data stays on
     * disk.
     */
    public static void removeAccountRenameAccount(final MailServiceAccount accountToRemove, final ApplicationData appData) {

        synchronized (appData.accountNameToAccountMapping) {
            synchronized (appData.aliasAddressesToAccountMapping) {
                if (MailServiceAccount.getIsAdminAccount(accountToRemove)) {
                    return;
                }
                appData.accountNameToAccountMapping.remove(MailServiceAccount.getAccountNameToLower(accountToRemove));
                final HashSet<FBMSString> aliasesToLower = MailServiceAccount.getAliasesToLower(accountToRemove);
                final FBMSString atDomain = FBMSString.construct("@" + MailServiceAccount.getAccountDomainToLower(accountToRemove));
                synchronized (aliasesToLower) {
                    for (final FBMSString alias : aliasesToLower) {
                        appData.aliasAddressesToAccountMapping.remove(FBMSString.construct(alias, atDomain));
                    }
                }
                final FBMSString accountDomainToLower = MailServiceAccount.getAccountDomainToLower(accountToRemove);
                synchronized (appData.smtpServerDomainsToLower) {
                    final Domain domain = appData.smtpServerDomainsToLower.get(accountDomainToLower);
                    if (domain != null) {
                        final int size = Domain.removeAccountFromThisDomain(accountToRemove, domain);
                        if (size == 0) {
                            appData.smtpServerDomainsToLower.remove(accountDomainToLower);
                        }
                    }
                }
            }
        }
    }

    /**
     * Only the name and alias keys are removed; the account stays a member of its Domain, and the
     * domain map is unchanged.
     */
    public static void removeAccountRenameDomain(final MailServiceAccount accountToRemove, final ApplicationData appData) {

        synchronized (appData.accountNameToAccountMapping) {
            synchronized (appData.aliasAddressesToAccountMapping) {
                if (MailServiceAccount.getIsAdminAccount(accountToRemove)) {
                    return;
                }
                appData.accountNameToAccountMapping.remove(MailServiceAccount.getAccountNameToLower(accountToRemove));
                final HashSet<FBMSString> aliasesToLower = MailServiceAccount.getAliasesToLower(accountToRemove);
                final FBMSString atDomain = FBMSString.construct("@" + MailServiceAccount.getAccountDomainToLower(accountToRemove));
                synchronized (aliasesToLower) {
                    for (final FBMSString alias : aliasesToLower) {
                        appData.aliasAddressesToAccountMapping.remove(FBMSString.construct(alias, atDomain));
                    }
                }
            }
        }
    }

    /**
     * Moves the Domain object from the old key to the new one without touching any account or
     * alias key. The old name is removed exactly as given, so it must match the stored lowercased
     * key, or the old entry stays alongside the new one.
     */
    public static void renameDomain(final FBMSString oldDomainName, final FBMSString newDomainNameToLower, final Domain domain, final ApplicationData appData) {
        synchronized (appData.smtpServerDomainsToLower) {
            appData.smtpServerDomainsToLower.remove(oldDomainName);
            appData.smtpServerDomainsToLower.put(newDomainNameToLower, domain);
        }
    }

    /**
     * Removes each requested alias from both the alias map and the account's own alias set. The
     * key domain is the SMTP host name for the admin and the account's domain otherwise, mirroring
     * how the keys were added. Returns true if at least one alias was in the account's set.
     * Example: set {a, b}, delete {c, b}: removing c yields false, removing b yields true, so the
     * result is true.
     */
    public static boolean deleteAliases(final MailServiceAccount accountToDeleteAliasesFrom, final HashSet<FBMSString> aliasesToDelete, final ApplicationData appData) {
        boolean deleted = false;
        final HashSet<FBMSString> aliasesToLower = MailServiceAccount.getAliasesToLower(accountToDeleteAliasesFrom);
        FBMSString atDomain;
        if (MailServiceAccount.getIsAdminAccount(accountToDeleteAliasesFrom)) {
            atDomain = FBMSString.construct("@" + appData.umlautFullyQualifiedHostNameOfSMTPServer);
        } else {
            atDomain = FBMSString.construct("@" + MailServiceAccount.getAccountDomainToLower(accountToDeleteAliasesFrom));
        }
        synchronized (appData.aliasAddressesToAccountMapping) {
            synchronized (aliasesToLower) {
                for (final FBMSString alias : aliasesToDelete) {
                    appData.aliasAddressesToAccountMapping.remove(FBMSString.construct(alias, atDomain));
                    // Once deleted is true, later aliases are still removed; only the result stops
                    // being updated.
                    if (!deleted) {
                        deleted = aliasesToLower.remove(alias);
                    } else {
                        aliasesToLower.remove(alias);
                    }
                }
            }
        }
        return deleted;
    }

    /**
     * Builds the full alias address, refuses it if it is already an alias or an account name, and
     * otherwise adds it to both the account's alias set and the alias map. Returns false on
     * refusal, with nothing changed.
     */
    public static boolean addAlias(final MailServiceAccount accountToAddAliasesTo, final FBMSString aliasToAddToLower, final FBMSStringBuilder sb, final ApplicationData appData) {
        if (aliasToAddToLower.equals("postmaster")) {
            return false;
        }
        if (MailServiceAccount.getIsAdminAccount(accountToAddAliasesTo)) {
            // The caller's builder is cleared and reused as scratch space, so its earlier contents
            // are lost.
            sb.setLength(0);
            sb.append(aliasToAddToLower).append("@").append(appData.umlautFullyQualifiedHostNameOfSMTPServer);
        } else {
            sb.setLength(0);
            sb.append(aliasToAddToLower).append("@").append(MailServiceAccount.getAccountDomainToLower(accountToAddAliasesTo));
        }
        final FBMSString aliasAddress = FBMSStringBuilder.toFBMSString(sb);
        // The instance lock is taken as well as both maps, so all adds through this method run one
        // at a time.
        synchronized (appData) {
            synchronized (appData.accountNameToAccountMapping) {
                synchronized (appData.aliasAddressesToAccountMapping) {
                    if (appData.aliasAddressesToAccountMapping.containsKey(aliasAddress)) {
                        return false;
                    }
                    if (appData.accountNameToAccountMapping.containsKey(aliasAddress)) {
                        return false;
                    }
                    final HashSet<FBMSString> aliasesToLower = MailServiceAccount.getAliasesToLower(accountToAddAliasesTo);
                    synchronized (aliasesToLower) {
                        aliasesToLower.add(aliasToAddToLower);
                        appData.aliasAddressesToAccountMapping.put(aliasAddress, accountToAddAliasesTo);
                    }
                    return true;
                }
            }
        }
    }

    /*
     * ***********************************************************************************
     * G E N E R A L M E T H O D S F O R M A I N T H R E A D */

    public static void stopPOP3AccountTimers(final ApplicationData appData) {
        // Runs over every registered account, the admin included, since addAdminAccount puts it
        // into this map.
        synchronized (appData.accountNameToAccountMapping) {
            final Collection<MailServiceAccount> accounts = appData.accountNameToAccountMapping.values();
            for (final MailServiceAccount account : accounts) {
                MailServiceAccount.stopPOP3AccountTimers(account);
            }
        }
    }

    public static MailServiceAccount getAccountByAccountName(final FBMSString accountName, final ApplicationData appData) {
        // case insensitive
        synchronized (appData.accountNameToAccountMapping) {
            return appData.accountNameToAccountMapping.get(FBMSString.toLowerCase(accountName));
        }
    }

    public static MailServiceAccount getAccountByMailAddress(final MailAddress add, final ApplicationData appData) {

        // A reference comparison: only that one shared instance maps straight to the admin,
        // without any domain check.
        if (add == MailAddress.postmasterAddressWithEmptyDomain) {
            return appData.adminAccount;
        }

        // An unknown domain ends the lookup here, so even a postmaster address on it returns null.
        if (!isValidDomain(MailAddress.getUmlautDomain(add), appData)) {
            return null;
        }

        final FBMSString umlautAddress = MailAddress.getUmlautAddress(add);

        synchronized (appData.accountNameToAccountMapping) {
            final MailServiceAccount acc = appData.accountNameToAccountMapping.get(umlautAddress);
            if (acc != null) {
                return acc;
            }
        }

        synchronized (appData.aliasAddressesToAccountMapping) {
            final MailServiceAccount acc = appData.aliasAddressesToAccountMapping.get(umlautAddress);
            if (acc != null) {
                return acc;
            }
        }

        if (MailAddress.getLocalPart(add).equals("postmaster")) {
            return appData.adminAccount;
        }

        return null;
    }

    /**
     * Same lookup as getAccountByMailAddress minus both the domain check and the shared postmaster
     * instance, so the caller must have validated the domain already.
     */
    public static MailServiceAccount getAccountByMailAddressValidDomain(final MailAddress add, final ApplicationData appData) {

        final FBMSString umlautAddress = MailAddress.getUmlautAddress(add);

        synchronized (appData.accountNameToAccountMapping) {
            final MailServiceAccount acc = appData.accountNameToAccountMapping.get(umlautAddress);
            if (acc != null) {
                return acc;
            }
        }

        synchronized (appData.aliasAddressesToAccountMapping) {
            final MailServiceAccount acc = appData.aliasAddressesToAccountMapping.get(umlautAddress);
            if (acc != null) {
                return acc;
            }
        }

        if (MailAddress.getLocalPart(add).equals("postmaster")) {
            return appData.adminAccount;
        }

        return null;

    }

    /**
     * Unlike the lookups above, it has no postmaster fallback: only exact account-name or alias
     * keys count.
     */
    public static boolean isKnownMailAddressValidDomainSC(final MailAddress add, final ApplicationData appData) { // case sensitive

        final FBMSString umlautAddress = MailAddress.getUmlautAddress(add);

        synchronized (appData.accountNameToAccountMapping) {
            if (appData.accountNameToAccountMapping.containsKey(umlautAddress)) {
                return true;
            }
        }

        synchronized (appData.aliasAddressesToAccountMapping) {
            return appData.aliasAddressesToAccountMapping.containsKey(umlautAddress);
        }

    }

    public static int getNumberOfAccounts(final ApplicationData appData) {
        // Reads the size without taking the map lock.
        return appData.accountNameToAccountMapping.size();
    }

    public static boolean getRelayMails(final ApplicationData appData) {
        // Both parts are needed, so turning the flag on before a relay server is configured still
        // reports false.
        return appData.relayMails && appData.smtpAccountToUseForRelay != null;
    }

    public static void setRelayMails(final boolean relay, final ApplicationData appData) {
        appData.relayMails = relay;
    }

    public static SMTPAccount getSMTPAccountToUseForRelay(final ApplicationData appData) {
        return appData.smtpAccountToUseForRelay;
    }

    /**
     * Parses "server[:port]" into a relay account with port 25 by default. A single colon splits
     * host and port, as in "relay.example:587". With several colons, a port is taken only when the
     * last colon follows "]", and the brackets are stripped: "[::1]:2525" gives host "::1" and
     * port 2525. A bare "::1" is kept whole with port 25. An empty string only clears the relay
     * flag and leaves any earlier relay account in place.
     */
    public static void setSMTPAccountToUseForRelay(final FBMSString serverString, final ApplicationData appData) {
        // server[:port]
        if (serverString.isEmpty()) {
            setRelayMails(false, appData);
            return;
        }

        FBMSString serverToUse = serverString;
        FBMSString portToUse = null;
        int intPortToUse = 25;
        int lastIndex = serverString.lastIndexOf(':');
        if (lastIndex >= 0) {
            final int index = serverString.indexOf(':');
            if (index != lastIndex) {
                if (lastIndex > 0 && serverString.charAt(lastIndex - 1) == ']') {
                    serverToUse = serverString.substring(1, lastIndex - 1);
                    portToUse = serverString.substring(lastIndex + 1);
                }
            } else {
                serverToUse = serverString.substring(0, index);
                portToUse = serverString.substring(index + 1);
            }
        }
        // A port that fails to parse or lies outside 1 to 65535 is logged along with the full
        // input and replaced by 25, so a relay account is still built.
        if (portToUse != null) {
            try {
                intPortToUse = FBMSString.toInt(portToUse);
                if (intPortToUse < 1 || intPortToUse > 65535) {
                    GeneralHelper.addLogEntry(null, 456, new Object[] {portToUse, serverString});
                    intPortToUse = 25;
                }
            } catch (final Throwable ex) {
                GeneralHelper.addLogEntry(null, 456, new Object[] {portToUse, serverString});
                intPortToUse = 25;
            }
        }

        final SMTPAccount relayAccount = new SMTPAccount();
        SMTPAccount.setSendMailsViaCertainSMTPServer(true, relayAccount);
        SMTPAccount.setSMTPServer(serverToUse, relayAccount);
        SMTPAccount.setSMTPPort(intPortToUse, relayAccount);
        // Port 465 alone marks the connection as implicit TLS; any other port, such as 587, does
        // not.
        SMTPAccount.setIsSMTPSPort(intPortToUse == 465, relayAccount);
        SMTPAccount.setSMTPTLS(0, relayAccount);

        SMTPAccount.setSMTPServerNeedsAuthentication(false, relayAccount);
        // Setting the account does not turn relaying on; setRelayMails must do that separately.
        appData.smtpAccountToUseForRelay = relayAccount;
    }

    public static HashMap<FBMSString, MailServiceAccount> getAccountNameToAccountMapping(final ApplicationData appData) {
        // Returns the live map; callers that iterate it must synchronize on it, as the methods
        // here do.
        return appData.accountNameToAccountMapping;
    }

    public static MailServiceAccount getAdminAccount(final ApplicationData appData) {
        return appData.adminAccount;
    }

    public static void setLocalPOP3ServerIP(final FBMSString ip, final ApplicationData appData) {
        // The bind address settings here and below are stored as given, with no parsing or check.
        appData.localPOP3ServerIP = ip;
    }

    public static FBMSString getLocalPOP3ServerIP(final ApplicationData appData) {
        return appData.localPOP3ServerIP;
    }

    public static void setLocalSMTPServerIP(final FBMSString ip, final ApplicationData appData) {
        appData.localSMTPServerIP = ip;
    }

    public static FBMSString getLocalSMTPServerIP(final ApplicationData appData) {
        return appData.localSMTPServerIP;
    }

    public static void setLocalHTTPServerIP(final FBMSString ip, final ApplicationData appData) {
        appData.localHTTPServerIP = ip;
    }

    public static FBMSString getLocalHTTPServerIP(final ApplicationData appData) {
        return appData.localHTTPServerIP;
    }

    public static void setLocalPOP3TLSServerIP(final FBMSString ip, final ApplicationData appData) {
        appData.localPOP3TLSServerIP = ip;
    }

    public static FBMSString getLocalPOP3TLSServerIP(final ApplicationData appData) {
        return appData.localPOP3TLSServerIP;
    }

    public static int getSMTPTLS(final ApplicationData appData) {
        return appData.smtpTLS;
    }

    public static void setSMTPTLS(final int smtpTLS, final ApplicationData appData) {
        appData.smtpTLS = smtpTLS;
    }

    public static void setLocalSMTPTLSServerIP(final FBMSString ip, final ApplicationData appData) {
        appData.localSMTPTLSServerIP = ip;
    }

    public static FBMSString getLocalSMTPTLSServerIP(final ApplicationData appData) {
        return appData.localSMTPTLSServerIP;
    }

    public static void setLocalHTTPTLSServerIP(final FBMSString ip, final ApplicationData appData) {
        appData.localHTTPTLSServerIP = ip;
    }

    public static FBMSString getLocalHTTPTLSServerIP(final ApplicationData appData) {
        return appData.localHTTPTLSServerIP;
    }

    public static void setRefuseClearTextLoginPOP3(final boolean refuse, final ApplicationData appData) {
        appData.refuseClearTextLoginPOP3 = refuse;
    }

    public static boolean getRefuseClearTextLoginPOP3(final ApplicationData appData) {
        return appData.refuseClearTextLoginPOP3;
    }

    public static void setPOP3Port(final int port, final ApplicationData appData) {
        // Port setters store any value; no range check is applied to them.
        appData.pop3Port = port;
    }

    public static int getPOP3Port(final ApplicationData appData) {
        return appData.pop3Port;
    }

    public static void setPOP3TLSPort(final int port, final ApplicationData appData) {
        appData.pop3TLSPort = port;
    }

    public static int getPOP3TLSPort(final ApplicationData appData) {
        return appData.pop3TLSPort;
    }

    public static void setOfferPOP3Server(final boolean offer, final ApplicationData appData) {
        appData.offerPOP3Server = offer;
    }

    public static boolean getOfferPOP3Server(final ApplicationData appData) {
        return appData.offerPOP3Server;
    }

    public static void setOfferPOP3TLSServer(final boolean offer, final ApplicationData appData) {
        appData.offerPOP3TLSServer = offer;
    }

    public static boolean getOfferPOP3TLSServer(final ApplicationData appData) {
        return appData.offerPOP3TLSServer;
    }

    /*
     * ******************************************************************************
     * M A I L H A N D L I N G
     */

    public static void addPathToMailStore(final FBMSString pathToMailStore, final FBMSStringBuilder sb, final ApplicationData appData) throws Throwable {
        // Resolves the store's base folder, with an empty path meaning the home folder. It then
        // ensures a trailing separator and appends the accounts folder name. Example with base
        // "/data" and folder name N: the accounts folder is "/data/N", pathToMailStore is "/data"
        // (no trailing separator), and accountsFolderPathSep is "/data/N/".
        String dereferencedPathToDataStorePathSep;
        String dereferencedPathToMailStore;
        if (pathToMailStore.isEmpty()) {
            dereferencedPathToDataStorePathSep = GeneralHelper.absoluteHomeDirFolder.getPath() + GeneralHelper.pathSeparator;
        } else {
            dereferencedPathToMailStore = GeneralHelper.getDereferencedPath(pathToMailStore.toString(), sb);
            if (dereferencedPathToMailStore.endsWith(GeneralHelper.pathSeparator)) {
                dereferencedPathToDataStorePathSep = dereferencedPathToMailStore;
            } else {
                dereferencedPathToDataStorePathSep = dereferencedPathToMailStore + GeneralHelper.pathSeparator;
            }
        }
        final MailStore mailStore = new MailStore();
        mailStore.absoluteAccountsFolder = new File(dereferencedPathToDataStorePathSep + GeneralHelper.accountsFolderName);
        // Taken as the parent of the accounts folder, so it never ends with a separator, whichever
        // form the input had.
        mailStore.pathToMailStore = mailStore.absoluteAccountsFolder.getParent();
        mailStore.accountsFolderPathSep = mailStore.absoluteAccountsFolder.getPath() + GeneralHelper.pathSeparator;
        appData.mailStores.add(mailStore);
    }

    public static void setMaximumMailSizeInMB(int maxMailSizeInMB, final ApplicationData appData) {
        if (maxMailSizeInMB < 1) {
            maxMailSizeInMB = 1;
        }
        if (maxMailSizeInMB > 1024) {
            maxMailSizeInMB = 1024;
        }
        // Clamped to 1 to 1024 MiB and stored as bytes plus 5. Example: 10 gives 10485765; the
        // largest, 1024, gives 1073741829, which still fits in an int.
        appData.maximumMailSizeInByte = maxMailSizeInMB * 1048576 + 5;
    }

    public static int getMaximumMailSizeInByte(final ApplicationData appData) {
        return appData.maximumMailSizeInByte;
    }

    public static void setSMTPPort(final int port, final ApplicationData appData) {
        appData.smtpPort = port;
    }

    public static int getSMTPPort(final ApplicationData appData) {
        return appData.smtpPort;
    }

    public static void setSMTPTLSPort(final int port, final ApplicationData appData) {
        appData.smtpTLSPort = port;
    }

    public static int getSMTPTLSPort(final ApplicationData appData) {
        return appData.smtpTLSPort;
    }

    public static void setOfferSMTPServer(final boolean offer, final ApplicationData appData) {
        appData.offerSMTPServer = offer;
    }

    public static boolean getOfferSMTPServer(final ApplicationData appData) {
        return appData.offerSMTPServer;
    }

    public static void setOfferSMTPTLSServer(final boolean offer, final ApplicationData appData) {
        appData.offerSMTPTLSServer = offer;
    }

    public static boolean getOfferSMTPTLSServer(final ApplicationData appData) {
        return appData.offerSMTPTLSServer;
    }

    public static boolean isValidDomain(final FBMSString domain, final ApplicationData appData) {
        // der DomainString muss bereits ein UmlautToLowerDomainName sein
        synchronized (appData.smtpServerDomainsToLower) {
            // An exact key lookup; a domain counts as valid only while at least one account
            // belongs to it.
            return appData.smtpServerDomainsToLower.containsKey(domain);
        }
    }

    public static HashMap<FBMSString, Domain> getSMTPServerDomainsToLower(final ApplicationData appData) {
        // Returns the live map; iterate it only while synchronized on it.
        return appData.smtpServerDomainsToLower;
    }

    public static Domain getSMTPServerDomain(final FBMSString domainName, final ApplicationData appData) {
        synchronized (appData.smtpServerDomainsToLower) {
            // der domainName muss bereits ein ToLowerDomainName sein
            return appData.smtpServerDomainsToLower.get(domainName);
        }
    }

    /**
     * An empty name is ignored. Otherwise the name is lowercased, its ASCII form is derived with
     * IDN.toASCII (which throws IllegalArgumentException for names it cannot convert), and the
     * escaped copy used by HTTPProcessing is refreshed. Alias keys and the domain entry already
     * created for the admin are not rekeyed.
     */
    public static void setFullyQualifiedHostNameOfSMTPServer(final FBMSString hostName, final FBMSStringBuilder sb, final ApplicationData appData) {
        if (hostName.isEmpty()) {
            return;
        }
        final FBMSString hostNameToLower = hostName.toLowerCase();

        appData.umlautFullyQualifiedHostNameOfSMTPServer = hostNameToLower;
        appData.asciiFullyQualifiedHostNameOfSMTPServer = FBMSString.construct(IDN.toASCII(hostNameToLower.toString()));

        // Escaped with the caller's builder, whose earlier contents may be overwritten.
        HTTPProcessing.umlautFullyQualifiedHostNameSMTPCharacterEscaped = FBMSString.escapeCharacters(appData.umlautFullyQualifiedHostNameOfSMTPServer, sb);
    }

    public static FBMSString getUmlautFullyQualifiedHostNameOfSMTPServer(final ApplicationData appData) {
        return appData.umlautFullyQualifiedHostNameOfSMTPServer;
    }

    public static FBMSString getASCIIFullyQualifiedHostNameOfSMTPServer(final ApplicationData appData) {
        return appData.asciiFullyQualifiedHostNameOfSMTPServer;
    }

    private static void handleAdminAddressNull(final ApplicationData appData) {
        appData.adminAddress = MailAddress.construct("postmaster@" + appData.umlautFullyQualifiedHostNameOfSMTPServer);
    }

    /**
     * Builds "postmaster@" plus the SMTP host name on first use; because the result is cached, set
     * the host name before the first call.
     */
    public static MailAddress getAdminAddress(final ApplicationData appData) {
        if (appData.adminAddress == null) {
            handleAdminAddressNull(appData);
        }

        return appData.adminAddress;
    }

    public static void setMaximumNumberOfDeliveryAttempts(int number, final ApplicationData appData) {
        // Clamped to 2 to 10 attempts; for example 0 becomes 2 and 15 becomes 10.
        if (number < 2) {
            number = 2;
        }
        if (number > 10) {
            number = 10;
        }
        appData.maximumNumberOfDeliveryAttempts = number;
    }

    public static int getMaximumNumberOfDeliveryAttempts(final ApplicationData appData) {
        return appData.maximumNumberOfDeliveryAttempts;
    }

    public static void setMailSendRetryIntervallInMinutes(int minutes, final ApplicationData appData) {
        if (minutes < 1) {
            minutes = 1;
        }
        if (minutes > 10) {
            minutes = 10;
        }
        // Clamped to 1 to 10 minutes before conversion; for example 3 minutes becomes 180000 ms.
        appData.retryIntervallInMilliseconds = minutes * 60 * 1000;
    }

    public static int getMailSendRetryIntervallInMilliseconds(final ApplicationData appData) {
        return appData.retryIntervallInMilliseconds;
    }

    public static void setDetermineDNSServersAutomatically(final boolean determineAutomatically, final ApplicationData appData) {
        // Stored as given; dnsServer1 and dnsServer2 are set independently of this flag.
        appData.determineDSNServersAutomatically = determineAutomatically;
    }

    public static boolean getDetermineDNSServersAutomatically(final ApplicationData appData) {
        return appData.determineDSNServersAutomatically;
    }

    public static void setDNSServer1(final FBMSString dnsServer, final ApplicationData appData) {
        appData.dnsServer1 = dnsServer;
    }

    public static FBMSString getDNSServer1(final ApplicationData appData) {
        return appData.dnsServer1;
    }

    public static void setDNSServer2(final FBMSString dnsServer, final ApplicationData appData) {
        appData.dnsServer2 = dnsServer;
    }

    public static FBMSString getDNSServer2(final ApplicationData appData) {
        return appData.dnsServer2;
    }

    public static void setEnablePublicAddressData(final boolean enable, final ApplicationData appData) {
        appData.enablePublicAddressData = enable;
    }

    public static void setEnablePublicCalendarEntries(final boolean enable, final ApplicationData appData) {
        appData.enablePublicCalendarEntries = enable;
    }

    public static void setEnablePublicFiles(final boolean enable, final ApplicationData appData) {
        appData.enablePublicFiles = enable;
    }

    public static boolean getEnablePublicAddressData(final ApplicationData appData) {
        return appData.enablePublicAddressData;
    }

    public static boolean getEnablePublicCalendarEntries(final ApplicationData appData) {
        return appData.enablePublicCalendarEntries;
    }

    public static boolean getEnablePublicFiles(final ApplicationData appData) {
        return appData.enablePublicFiles;
    }

    public static void setDeleteMailsAt(final int deleteAt, final ApplicationData appData) {
        // Stored as given, with no range check.
        appData.deleteMailsAt = deleteAt;
    }

    public static int getDeleteMailsAt(final ApplicationData appData) {
        return appData.deleteMailsAt;
    }

    public static void setLogFileSizeInMB(int size, final ApplicationData appData) {
        if (size < 10) {
            size = 10;
        }
        if (size > 1024) {
            size = 1024;
        }
        // Clamped to 10 to 1024 MiB. The product is formed in int before the cast, which is safe
        // only because of the clamp: 1024 times 1048576 is 1073741824. Example: 50 gives 52428800.
        appData.logFileSizeInByte = (long) (size * 1048576);
    }

    public static long getLogFileSizeInByte(final ApplicationData appData) {
        return appData.logFileSizeInByte;
    }

    public static void setStatFileSizeInMB(int size, final ApplicationData appData) {
        if (size < 10) {
            size = 10;
        }
        if (size > 1024) {
            size = 1024;
        }
        // Same clamp and int arithmetic as the log file size; example: 10 gives 10485760.
        appData.statFileSizeInByte = (long) (size * 1048576);
    }

    public static long getStatFileSizeInByte(final ApplicationData appData) {
        return appData.statFileSizeInByte;
    }

    public static boolean getOfferHTTPServer(final ApplicationData appData) {
        return appData.offerHTTPServer;
    }

    public static void setOfferHTTPServer(final boolean offer, final ApplicationData appData) {
        appData.offerHTTPServer = offer;
    }

    public static boolean getOfferHTTPTLSServer(final ApplicationData appData) {
        return appData.offerHTTPTLSServer;
    }

    public static void setOfferHTTPTLSServer(final boolean offer, final ApplicationData appData) {
        appData.offerHTTPTLSServer = offer;
    }

    public static int getHTTPPort(final ApplicationData appData) {
        return appData.httpPort;
    }

    public static int getHTTPTLSPort(final ApplicationData appData) {
        return appData.httpTLSPort;
    }

    public static void setHTTPPort(final int port, final ApplicationData appData) {
        appData.httpPort = port;
    }

    public static void setHTTPTLSPort(final int port, final ApplicationData appData) {
        appData.httpTLSPort = port;
    }

    public static FBMSString getASCIIFullyQualifiedHostNameOfHTTPServer(final ApplicationData appData) {
        return appData.asciiFullyQualifiedHostNameOfHTTPServer;
    }

    public static FBMSString getFullyQualifiedHostNameOfHTTPServer(final ApplicationData appData) {
        return appData.fullyQualifiedHostNameOfHTTPServer;
    }

    /**
     * Same handling as the SMTP host name, including IDN.toASCII, but no escaped copy is refreshed
     * here.
     */
    public static void setFullyQualifiedHostNameOfHTTPServer(final FBMSString hostName, final ApplicationData appData) {
        if (hostName.isEmpty()) {
            return;
        }
        appData.fullyQualifiedHostNameOfHTTPServer = hostName.toLowerCase();
        appData.asciiFullyQualifiedHostNameOfHTTPServer = FBMSString.construct(IDN.toASCII(appData.fullyQualifiedHostNameOfHTTPServer.toString()));
    }

    public static HashSet<FBMSString> getHTStartDocuments(final ApplicationData appData) {
        return appData.htStartDocuments;
    }

    public static void setHTStartDocuments(final HashSet<FBMSString> htDocs, final ApplicationData appData) {
        // Keeps the caller's set itself, so later changes the caller makes to it show up here.
        appData.htStartDocuments = htDocs;
    }

    public static boolean getOfferWebService(final ApplicationData appData) {
        return appData.offerWebService;
    }

    public static void setOfferWebService(final boolean offer, final ApplicationData appData) {
        appData.offerWebService = offer;
    }

    public static void setSessionTimeoutWebServiceInMinutes(int timeoutInMinutes, final ApplicationData appData) {
        // Clamped to 1 to 1440 minutes, with zero or negative meaning one minute. Example: 30
        // gives 1800000 ms; the maximum gives 86400000, which fits in an int.
        if (timeoutInMinutes <= 0) {
            timeoutInMinutes = 1;
        } else if (timeoutInMinutes > 24 * 60) {
            timeoutInMinutes = 24 * 60;
        }
        appData.sessionTimeoutWebServiceInMilliseconds = timeoutInMinutes * 60 * 1000;
    }

    public static int getSessionTimeoutWebServiceInMilliseconds(final ApplicationData appData) {
        return appData.sessionTimeoutWebServiceInMilliseconds;
    }

    public static FBMSString getISOLanguageCode(final ApplicationData appData) {
        return appData.languageCode;
    }

    public static void setISOLanguageCode(final FBMSString lgCode, final ApplicationData appData) {
        // Stored as given; no check that the code is a valid ISO code.
        appData.languageCode = lgCode;
    }

    public static void setTLSDataPOP3(final TLSData tlsData, final ApplicationData appData) {
        // Each TLS setter replaces the whole object; the getters hand out that same object, with
        // no copy.
        appData.tlsDataPOP3 = tlsData;
    }

    public static void setTLSDataSMTP(final TLSData tlsData, final ApplicationData appData) {
        appData.tlsDataSMTP = tlsData;
    }

    public static void setTLSDataHTTP(final TLSData tlsData, final ApplicationData appData) {
        appData.tlsDataHTTP = tlsData;
    }

    public static void setTLSDataClients(final TLSData tlsData, final ApplicationData appData) {
        appData.tlsDataClients = tlsData;
    }

    public static TLSData getTLSDataPOP3(final ApplicationData appData) {
        return appData.tlsDataPOP3;
    }

    public static TLSData getTLSDataSMTP(final ApplicationData appData) {
        return appData.tlsDataSMTP;
    }

    public static TLSData getTLSDataHTTP(final ApplicationData appData) {
        return appData.tlsDataHTTP;
    }

    public static TLSData getTLSDataClients(final ApplicationData appData) {
        return appData.tlsDataClients;
    }

}
