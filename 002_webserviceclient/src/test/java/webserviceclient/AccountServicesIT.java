package webserviceclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The own account and the administration through the client's callers: aliases and POP3 accounts,
 * the admin services on the postmaster (the only account the licence allows) and their refusals for unknown
 * accounts and domains. A non-admin session cannot exist under the licence, so the server's "Administrator only"
 * refusal is not reachable here.
 */
@Timeout(90)
class AccountServicesIT {

    private Session session;
    private ClientTestSupport.DialogCatcher dialogs;

    @BeforeEach
    void logIn() throws Exception {
        dialogs = new ClientTestSupport.DialogCatcher();
        session = ClientTestSupport.login(TestServer.postmasterPassword);
    }

    @AfterEach
    void logOut() throws Exception {
        ClientTestSupport.logout(session);
        dialogs.closeAndAssertNoneShown();
    }

    private static mailservice.MailServiceAccount serverPostmaster() {
        return mailservice.ApplicationData.getAdminAccount(mailservice.GeneralHelper.applicationData);
    }

    /** the postmaster as the admin's account list (getAccountsService) shows it */
    private MailServiceAccount listedPostmaster() {
        Domain domain = Domain.construct("localhost");
        GeneralHelper.getAccounts(domain, session);
        for (MailServiceAccount account : Domain.getAccounts(domain)) {
            if (MailServiceAccount.getAccountName(account).equals("postmaster")) {
                return account;
            }
        }
        return null;
    }

    /** An alias is added (mail to it arrives in the inbox, a second add and "postmaster" are refused); POP3 accounts are listed and deleted */
    @Test
    void aliasAndPOP3AccountsOfTheOwnAccount() throws Throwable {
        String alias = "alias-" + UUID.randomUUID().toString().substring(0, 8);
        assertTrue(GeneralHelper.addAlias(alias, session));
        assertFalse(GeneralHelper.addAlias(alias, session));
        assertFalse(GeneralHelper.addAlias("postmaster", session));
        assertTrue(MailServiceAccount.getAliases(listedPostmaster()).contains(alias));
        String subject = "To alias " + alias;
        ClientTestSupport.sendMail(alias + "@localhost", subject, "alias test");
        ClientTestSupport.waitForMail(Session.getInboxFolder(session), subject, session);

        // a POP3 account to collect from, as the account data holds it (polling off)
        mailservice.POP3Account serverPOP3Account = mailservice.POP3Account.construct(mailservice.FBMSString.construct(
                "pop.example.com\u0001110\u0001false\u00010\u0001collector\u0001\u0001false\u000160000\u0001collected@example.com\u00010"),
                serverPostmaster(), mailservice.FBMSStringBuilder.construct());
        int id = 4711;
        java.util.TreeMap<Integer, mailservice.POP3Account> serverPOP3Accounts = mailservice.MailServiceAccount.getPOP3Accounts(serverPostmaster());
        synchronized (serverPOP3Accounts) {
            serverPOP3Accounts.put(id, serverPOP3Account);
        }
        try {
            POP3Account listed = null;
            for (POP3Account pop3Account : GeneralHelper.getPOP3Accounts(session)) {
                if (POP3Account.getPOP3AccountID(pop3Account) == id) {
                    listed = pop3Account;
                }
            }
            assertNotNull(listed);
            assertEquals("pop.example.com", POP3Account.getPOP3Server(listed));
            assertEquals("collector", POP3Account.getPOP3User(listed));
            assertEquals("collected@example.com", MailAddress.getUmlautAddress(POP3Account.getBasicAddress(listed)));
            assertTrue(GeneralHelper.deletePOP3Account(id, session));
            assertTrue(GeneralHelper.getPOP3Accounts(session).isEmpty() || GeneralHelper.getPOP3Accounts(session).stream().noneMatch(a -> POP3Account.getPOP3AccountID(a) == id));
            assertFalse(GeneralHelper.deletePOP3Account(id, session));
        } finally {
            synchronized (serverPOP3Accounts) {
                serverPOP3Accounts.remove(id);
            }
        }
    }

    /** The admin lists the accounts of the domain and sets quota and the change-password flag of the postmaster */
    @Test
    void adminListsAndSetsAccountValues() {
        MailServiceAccount postmaster = listedPostmaster();
        assertNotNull(postmaster);
        assertTrue(MailServiceAccount.getIsAdminAccount(postmaster));
        assertTrue(MailServiceAccount.getNumberOfSessions(postmaster) >= 1);
        assertFalse(MailServiceAccount.getUserMustChangePassword(postmaster));
        long quota = MailServiceAccount.getStorageQuotaInByte(postmaster);
        ArrayList<MailServiceAccount> accounts = new ArrayList<MailServiceAccount>(Collections.singletonList(postmaster));
        try {
            assertTrue(GeneralHelper.setStorageQuota(accounts, quota + 1024, session));
            assertEquals(quota + 1024, MailServiceAccount.getStorageQuotaInByte(listedPostmaster()));
            assertTrue(GeneralHelper.setUserMustChangePassword(accounts, true, session));
            assertTrue(MailServiceAccount.getUserMustChangePassword(listedPostmaster()));
        } finally {
            GeneralHelper.setUserMustChangePassword("postmaster", false, session);
            GeneralHelper.setStorageQuota("postmaster", quota, session);
        }
        assertFalse(MailServiceAccount.getUserMustChangePassword(listedPostmaster()));
        assertEquals(quota, MailServiceAccount.getStorageQuotaInByte(listedPostmaster()));
    }

    /** resetPassword gives a new password the account logs in with (the old one fails) and must change */
    @Test
    void adminResetsThePassword() throws Exception {
        String newPassword = GeneralHelper.resetPassword(listedPostmaster(), session);
        try {
            assertNotNull(newPassword);
            assertFalse(newPassword.isEmpty());
            assertTrue(mailservice.MailServiceAccount.getUserMustChangePassword(serverPostmaster()));
            assertNull(ClientTestSupport.tryLogin(TestServer.postmasterPassword));
            assertTrue(dialogs.awaitMessage().contains("Login failed"), dialogs.messages.toString());
            dialogs.messages.clear();
            // the login asks for a new password (the dialog is closed without one: the session keeps the reset password)
            Session resetSession = ClientTestSupport.tryLogin(newPassword);
            assertNotNull(resetSession);
            dialogs.messages.clear();
            ClientTestSupport.logout(resetSession);
        } finally {
            mailservice.MailServiceAccount.setLoginPassword(mailservice.GeneralHelper.setText(TestServer.postmasterPassword), serverPostmaster());
            mailservice.MailServiceAccount.setUserMustChangePassword(false, serverPostmaster());
        }
    }

    /** cancelSessions ends the postmaster's sessions: the next call is refused, the notify thread stops */
    @Test
    void adminCancelsSessions() throws Exception {
        Session other = ClientTestSupport.login(TestServer.postmasterPassword);
        assertTrue(GeneralHelper.cancelSessions(new ArrayList<MailServiceAccount>(Collections.singletonList(listedPostmaster())), session));
        Throwable refused = assertThrows(Throwable.class, () -> GeneralHelper.getFolders(null, other));
        assertEquals("Sitzung ungültig / Invalid session", refused.getMessage());
        long deadline = System.currentTimeMillis() + 15000;
        while (!Session.getNotifyStopped(other) && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertTrue(Session.getNotifyStopped(other), "notify ended with the session");
        session = ClientTestSupport.login(TestServer.postmasterPassword);
    }

    /** refusals: admin calls naming an unknown account or domain give the fault and the client's error dialog */
    @Test
    void adminCallsOnUnknownAccountsAreRefused() throws Exception {
        MailServiceAccount nobody = MailServiceAccount.construct("", "nobody@nowhere.example", false, 0, 0, 0, 0, false, "", "", FBMSStringBuilder.construct());
        assertNull(GeneralHelper.resetPassword(nobody, session));
        assertTrue(dialogs.awaitMessage().contains("Account not found"), dialogs.messages.toString());
        dialogs.messages.clear();
        assertFalse(GeneralHelper.setStorageQuota("nobody@nowhere.example", 1, session));
        assertTrue(dialogs.awaitMessage().contains("Account not found"), dialogs.messages.toString());
        dialogs.messages.clear();
        assertFalse(GeneralHelper.cancelSessions(new ArrayList<MailServiceAccount>(Collections.singletonList(nobody)), session));
        assertTrue(dialogs.awaitMessage().contains("Account not found"), dialogs.messages.toString());
        dialogs.messages.clear();
        Domain unknownDomain = Domain.construct("nowhere.example");
        GeneralHelper.getAccounts(unknownDomain, session);
        assertTrue(dialogs.awaitMessage().contains("Domain not found"), dialogs.messages.toString());
        assertTrue(Domain.getAccounts(unknownDomain).isEmpty());
        dialogs.messages.clear();
    }
}
