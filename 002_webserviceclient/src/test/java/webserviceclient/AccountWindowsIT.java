package webserviceclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The administration window (admin sessions) and the own-account window, opened from the main window's menu.
 * Actions that end or change the postmaster's login (cancel sessions, reset password) are left out: the other test
 * classes of this JVM share it.
 */
class AccountWindowsIT {

    /**
     * This holds every session this class opens, including the one opened mid-test, so logout ends
     * all of them.
     */
    private static final ArrayList<Session> sessions = new ArrayList<Session>();
    private java.awt.Window window;

    @BeforeAll
    static void login() throws Exception {
        sessions.add(UiDriver.login());
    }

    /** the sessions of this class end as the program's logout ends them: later classes reuse the last one as former session */
    @AfterAll
    static void logout() throws Exception {
        for (Session session : sessions) {
            UiDriver.logout(session);
        }
    }

    @AfterEach
    void closeWindow() throws Exception {
        UiDriver.closeDialogs();
        UiDriver.dispose(window);
    }

    /** the postmaster as getAccountsService lists it now */
    private static MailServiceAccount serverPostmaster(String domainName) throws Exception {
        Domain domain = Domain.construct(domainName);
        UiDriver.call(() -> {
            GeneralHelper.getAccounts(domain, UiDriver.session());
            return null;
        });
        for (MailServiceAccount account : Domain.getAccounts(domain)) {
            if (MailServiceAccount.getAccountName(account).equals("postmaster")) {
                return account;
            }
        }
        return null;
    }

    /** The admin window lists the postmaster's domain and account; a quota typed into the table reads back from the server. */
    @Test
    void adminWindowListsThePostmasterAndSetsItsQuota() throws Exception {
        WebServiceClientForm wscf = UiDriver.mainWindow();
        // The menu item must be visible, which requires an admin session.
        assertTrue(UiDriver.edt(() -> UiDriver.<JMenuItem>field(wscf, "jMenuItemAccountManagement").isVisible()), "menu item of admin sessions");
        AccountManagementForm amf = UiDriver.openFromMainWindow("jMenuItemAccountManagement", AccountManagementForm.class);
        window = amf;
        String domainName = Session.getDomain(UiDriver.session());
        JList<Domain> domains = UiDriver.field(amf, "jListDomains");
        JTable table = UiDriver.field(amf, "jTableAccounts");
        // The table is read on the event thread. The result is -1 when the postmaster is not
        // listed.
        int row = UiDriver.edt(() -> {
            assertEquals(domainName, Domain.getDomainName(domains.getSelectedValue()));
            for (int i = 0; i < table.getRowCount(); i++) {
                if ("postmaster".equals(MailServiceAccount.getAccountName(GeneralHelper.getAccount(i, table)))) {
                    return i;
                }
            }
            return -1;
        });
        assertTrue(row >= 0, "postmaster listed");

        long quota = MailServiceAccount.getStorageQuotaInByte(serverPostmaster(domainName));
        // Integer division truncates to whole MB, and adding 7 forces a change. For example,
        // 104857600 bytes gives 100, so the new value is 107.
        long newQuotaInMB = quota / 1024 / 1024 + 7;
        try {
            // Column 4 takes the quota in MB. The server must then hold exactly that many MB in
            // bytes, here 107 * 1048576.
            UiDriver.edt(() -> table.setValueAt(newQuotaInMB, row, 4));
            assertEquals(newQuotaInMB * 1024 * 1024, MailServiceAccount.getStorageQuotaInByte(serverPostmaster(domainName)));
        } finally {
            // The exact byte quota is restored even when the assertion fails.
            UiDriver.call(() -> GeneralHelper.setStorageQuota("postmaster", quota, UiDriver.session()));
        }
    }

    /** An alias added in the own-account window is among the sender choices of a new mail after the next login. */
    @Test
    void aliasAddedInOwnAccountWindowIsASenderAfterTheNextLogin() throws Exception {
        OwnAccountForm oaf = UiDriver.openFromMainWindow("jMenuItemOwnAccount", OwnAccountForm.class);
        window = oaf;
        String alias = "own-" + System.nanoTime();
        try {
            // The button opens a modal input dialog, which answer fills in while the latch waits.
            CountDownLatch added = UiDriver.later(() -> UiDriver.<JButton>field(oaf, "jButtonAddAlias").doClick());
            UiDriver.answer(alias, JOptionPane.OK_OPTION);
            UiDriver.await(added, "alias added");
            JList<String> aliases = UiDriver.field(oaf, "jListAliases");
            assertTrue(UiDriver.edt(() -> Collections.list(((javax.swing.DefaultListModel<String>) aliases.getModel()).elements()).contains(alias)));
            // The alias is offered as a sender only after the next login, so the window is closed
            // and a new session opened.
            UiDriver.dispose(oaf);

            // The new session is recorded so the AfterAll logout ends it too.
            sessions.add(UiDriver.login());
            CreateMailForm cmf = UiDriver.openFromMainWindow("jMenuItemNewMail", CreateMailForm.class);
            window = cmf;
            JComboBox<?> from = UiDriver.field(cmf, "jComboBoxFromAddresses");
            MailAddress offered = UiDriver.edt(() -> {
                for (int i = 0; i < from.getItemCount(); i++) {
                    if (MailAddress.getUmlautAddress((MailAddress) from.getItemAt(i)).equals(alias + "@localhost")) {
                        return (MailAddress) from.getItemAt(i);
                    }
                }
                return null;
            });
            assertNotNull(offered, "the alias among the sender choices");
        } finally {
            // The alias is removed straight from the server data, so cleanup works even if the
            // client windows failed.
            mailservice.ApplicationData.deleteAliases(mailservice.ApplicationData.getAdminAccount(mailservice.GeneralHelper.applicationData),
                    new HashSet<mailservice.FBMSString>(Collections.singleton(mailservice.FBMSString.construct(alias))), mailservice.GeneralHelper.applicationData);
        }
    }
}
