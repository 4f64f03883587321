/*
 * Runs the administration window of an admin session: the domains the admin account manages, the
 * accounts of the selected domain in a table, and the aliases of a single selected account.
 * Selecting a domain calls handleReload, which fetches that domain's accounts from the server
 * through GeneralHelper and refills the table model. Each action on accounts or the domain calls
 * the server and then reloads. Edits in the editable columns reach handleAccountChanged through a
 * model listener, which sends them and restores the old value if refused. The shared tableChanging
 * flag keeps the form's own model writes from counting as user edits.
 */
package webserviceclient;

import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;

/**
 * The administration of an admin session: the domains of the server, the accounts of the chosen domain with their
 * values and aliases, and the admin calls on the selected accounts or the domain.
 */
public class AccountManagementForm extends javax.swing.JFrame {

    /**
     * The session of the logged-in admin. All server calls, texts and saved layout settings go
     * through it. It is set in construct right after initComponents.
     */
    private Session currentSession;
    /**
     * True while the form itself writes into the table model, either during a reload or while
     * reverting a refused edit. handleAccountChanged returns at once then, so these writes are
     * never sent to the server.
     */
    private boolean tableChanging = false;

    // the first column holds the MailServiceAccount itself (read by GeneralHelper.getAccount); quota, recipients per
    // day and the must-change flag can be edited in the table (one account each), the menu sets them for all selected
    private DefaultTableModel accountsTableModel = new DefaultTableModel(
            new Object[][] {

            },
            new String[] {
                "Konto", "Admin", "Sitzungen", "Belegter Speicher", "Speicherplatz (MB)", "Empfänger pro Tag", "Passwort muss geändert werden", "Mail-Speicher"
            }
    ) {
        // The column classes let JTable pick renderers and editors. Boolean columns become check
        // boxes, and the Integer and Long columns get number editors. The edited values therefore
        // arrive in handleAccountChanged as the types it casts to.
        Class[] types = new Class[] {
            MailServiceAccount.class, Boolean.class, Integer.class, FBMSSize.class, Long.class, Integer.class, Boolean.class, String.class
        };

        @Override
        public Class getColumnClass(int columnIndex) {
            return types[columnIndex];
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            // Only columns 4 to 6 (storage quota in MB, recipients per day and the must-change
            // flag) can be edited; every other column is display-only.
            return column >= 4 && column <= 6;
        }
    };

    /**
     * Order matters here. The model must be set before setLanguage, which writes captions into the
     * eight columns of the column model. The listeners must be installed before the final
     * setSelectedIndex, whose selection event performs the first reload.
     */
    public static AccountManagementForm construct(Session currentSession) {
        final AccountManagementForm amf = new AccountManagementForm();
        amf.initComponents();
        amf.currentSession = currentSession;
        // The row height follows the configured GUI font size plus 6 pixels of spacing, so larger
        // fonts are not clipped.
        amf.jTableAccounts.setRowHeight(GeneralHelper.currentGUIFontSize + 6);

        Rectangle maxWindowSize = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        // The window fills the usable screen area minus 100 by 50 pixels and is centred in it. For
        // bounds of 1920 by 1040, it becomes 1820 by 990 at x = 960 - 910 = 50 and y = 520 - 495 =
        // 25.
        amf.setSize(maxWindowSize.width - 100, maxWindowSize.height - 50);
        amf.setPreferredSize(amf.getSize());
        int x = (maxWindowSize.width >>> 1) - (amf.getWidth() >>> 1);
        int y = (maxWindowSize.height >>> 1) - (amf.getHeight() >>> 1);
        amf.setLocation(x, y);
        amf.setIconImage(GeneralHelper.fbmsSmallAppIconImage);

        DefaultListModel<Domain> domains = new DefaultListModel<Domain>();
        // The TreeSet sorts the domain names alphabetically and drops duplicates. Iterating over
        // this copy leaves the session's own collection as it is.
        for (String domainName : new TreeSet<String>(Session.getDomainsAdminAccount(currentSession))) {
            domains.addElement(Domain.construct(domainName));
        }
        amf.jListDomains.setModel(domains);
        // Single selection is used because handleReload loads the accounts of exactly one domain.
        amf.jListDomains.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        amf.jTableAccounts.setModel(amf.accountsTableModel);
        amf.jTableAccounts.setRowSorter(new FBMSRowSorter(amf.accountsTableModel));

        setLanguage(amf);

        try {
            // A failure to restore the saved widths or sort state is ignored, so the window still
            // opens with the default layout.
            GeneralHelper.setColumnWidthsAndSortedColumn(Session.getColumnWidthsAccountsTable(currentSession), Session.getAscendingOrderAccountsTable(currentSession), Session.getSortedColumnAccountsTable(currentSession), amf.jTableAccounts);
        } catch (Throwable ex) {
        }

        amf.accountsTableModel.addTableModelListener(new TableModelListener() {

            public void tableChanged(TableModelEvent e) {
                // Only an update of a single cell is handled. The whole-table event from
                // fireTableDataChanged in handleReload spans row 0 to Integer.MAX_VALUE with
                // column -1, and a structure change reports row -1. Both are filtered out here.
                if (e.getType() != TableModelEvent.UPDATE || e.getFirstRow() < 0 || e.getFirstRow() != e.getLastRow() || e.getColumn() < 0)
                    return;

                handleAccountChanged(e.getFirstRow(), e.getColumn(), amf);
            }
        });

        amf.jListDomains.addListSelectionListener(new ListSelectionListener() {

            public void valueChanged(ListSelectionEvent e) {
                // Adjusting events during a mouse drag are skipped, so the server is asked only
                // once per final selection.
                if (!e.getValueIsAdjusting())
                    handleReload(amf);
            }
        });

        amf.jTableAccounts.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

            public void valueChanged(ListSelectionEvent e) {
                // The same filter applies here: the aliases list is rebuilt only for the final
                // selection.
                if (!e.getValueIsAdjusting())
                    showAliasesOfSelectedAccount(amf);
            }
        });

        // Hands the session setters over, so that later width and sort changes of the accounts
        // table are written to the session.
        AddressBookForm.saveSortedColumnAndColumnWidths(amf.jTableAccounts, Session::setSortedColumnAccountsTable, Session::setColumnWidthAccountsTable, currentSession);
        // The divider positions of both split panes are restored from the session values, and
        // later moves are passed back through the given setters.
        AddressBookForm.restoreAndSaveDividerLocation(amf.jSplitPaneH, Session.getJSplitPaneAccountManagementFormHDividerLocation(currentSession), Session::setJSplitPaneAccountManagementFormHDividerLocation, currentSession);
        AddressBookForm.restoreAndSaveDividerLocation(amf.jSplitPaneV, Session.getJSplitPaneAccountManagementFormVDividerLocation(currentSession), Session::setJSplitPaneAccountManagementFormVDividerLocation, currentSession);

        // the domain of the own account is shown first
        int ownDomainIndex = 0;
        // The loop has no break, but the TreeSet above makes the names unique, so at most one
        // index matches. Without a match, the first domain is used.
        for (int i = 0; i < domains.size(); i++) {
            if (Domain.getDomainName(domains.get(i)).equals(Session.getDomain(currentSession)))
                ownDomainIndex = i;
        }
        // Selecting the index fires the domain listener, which performs the first reload. With no
        // domains, the table simply stays empty.
        if (!domains.isEmpty())
            amf.jListDomains.setSelectedIndex(ownDomainIndex);

        return amf;
    }

    private static void setLanguage(AccountManagementForm amf) {
        // All texts come from the session's ID-to-text mapping, so the form appears in the
        // language of that session.
        HashMap<Integer, String> idTextMapping = Session.getIDTextMapping(amf.currentSession);

        // The title combines the localized form name with the session's toString, so that several
        // admin windows can be told apart.
        amf.setTitle(GeneralHelper.getTextInLanguage(idTextMapping, 1400, null) + " - " + amf.currentSession.toString() + " - WebServiceClient - FB Software");

        amf.jMenuFile.setText(GeneralHelper.getTextInLanguage(idTextMapping, 203, null));
        amf.jMenuItemReload.setText(GeneralHelper.getTextInLanguage(idTextMapping, 1318, null));
        amf.jMenuItemClose.setText(GeneralHelper.getTextInLanguage(idTextMapping, 267, null));

        amf.jButtonRenameDomain.setText(GeneralHelper.getTextInLanguage(idTextMapping, 1411, null));
        amf.jButtonRenameAccount.setText(GeneralHelper.getTextInLanguage(idTextMapping, 1412, null));
        amf.jButtonDelete.setText(GeneralHelper.getTextInLanguage(idTextMapping, 220, null));
        amf.jButtonResetPassword.setText(GeneralHelper.getTextInLanguage(idTextMapping, 1413, null));
        amf.jButtonCancelSessions.setText(GeneralHelper.getTextInLanguage(idTextMapping, 1414, null));

        amf.jMenuItemRenameAccount.setText(GeneralHelper.getTextInLanguage(idTextMapping, 1412, null));
        amf.jMenuItemDelete.setText(GeneralHelper.getTextInLanguage(idTextMapping, 220, null));
        amf.jMenuItemResetPassword.setText(GeneralHelper.getTextInLanguage(idTextMapping, 1413, null));
        amf.jMenuItemCancelSessions.setText(GeneralHelper.getTextInLanguage(idTextMapping, 1414, null));
        amf.jMenuItemStorageQuota.setText(GeneralHelper.getTextInLanguage(idTextMapping, 1415, null));
        amf.jMenuItemRecipientsPerDay.setText(GeneralHelper.getTextInLanguage(idTextMapping, 1416, null));
        amf.jMenuItemMustChangePassword.setText(GeneralHelper.getTextInLanguage(idTextMapping, 1417, null));
        amf.jMenuItemNeedNotChangePassword.setText(GeneralHelper.getTextInLanguage(idTextMapping, 1418, null));
        amf.jMenuItemSelectAll.setText(GeneralHelper.getTextInLanguage(idTextMapping, 337, null));

        amf.jScrollPaneDomains.setBorder(javax.swing.BorderFactory.createTitledBorder(GeneralHelper.getTextInLanguage(idTextMapping, 1402, null)));
        amf.jScrollPaneAliases.setBorder(javax.swing.BorderFactory.createTitledBorder(GeneralHelper.getTextInLanguage(idTextMapping, 1410, null)));

        // There is one text ID per column, in model column order. The array must not be longer
        // than the column count, or getColumn throws.
        int[] headerIDs = new int[] { 494, 1403, 1404, 1405, 1406, 1407, 1408, 1409 };
        for (int i = 0; i < headerIDs.length; i++) {
            amf.jTableAccounts.getColumnModel().getColumn(i).setHeaderValue(GeneralHelper.getTextInLanguage(idTextMapping, headerIDs[i], null));
        }
        // The header is repainted so the new captions appear at once.
        amf.jTableAccounts.getTableHeader().repaint();
    }

    private static Domain getSelectedDomain(AccountManagementForm amf) {
        // Returns null when no domain is selected; every caller checks for that.
        return amf.jListDomains.getSelectedValue();
    }

    private static ArrayList<MailServiceAccount> getSelectedAccounts(AccountManagementForm amf) {
        // Collects the accounts of all selected table rows. GeneralHelper.getAccount receives the
        // view row index and the table, and rows for which it yields null are skipped. The list is
        // empty when nothing is selected.
        ArrayList<MailServiceAccount> accounts = new ArrayList<MailServiceAccount>();

        for (int rowIndex : amf.jTableAccounts.getSelectedRows()) {
            MailServiceAccount account = GeneralHelper.getAccount(rowIndex, amf.jTableAccounts);

            if (account != null)
                accounts.add(account);
        }

        return accounts;
    }

    /**
     * loads the accounts of the selected domain from the server (getAccounts) and lists them
     */
    private static void handleReload(AccountManagementForm amf) {
        // A cell still being edited is cancelled rather than stopped. Its pending value is
        // discarded instead of being written into a row that is about to be removed.
        if (amf.jTableAccounts.isEditing()) {
            amf.jTableAccounts.getCellEditor().cancelCellEditing();
        }

        // The flag stays set for the whole refill, so no model event from it reaches
        // handleAccountChanged.
        amf.tableChanging = true;
        amf.accountsTableModel.setRowCount(0);
        Domain domain = getSelectedDomain(amf);

        if (domain != null) {
            // Refreshes the domain's account list from the server before it is read below, so
            // after a reload the table reflects what the server returned.
            GeneralHelper.getAccounts(domain, amf.currentSession);
            // Rows are appended straight to the model's data vector without firing an event per
            // row; the single fireTableDataChanged below informs the table once. The order of the
            // values added must match the column classes in types.
            Vector dataVector = amf.accountsTableModel.getDataVector();

            for (MailServiceAccount account : Domain.getAccounts(domain)) {
                Vector row = new Vector<>();

                row.add(account);
                row.add(MailServiceAccount.getIsAdminAccount(account));
                row.add(MailServiceAccount.getNumberOfSessions(account));
                row.add(FBMSSize.construct(MailServiceAccount.getUsedStorageInByte(account)));
                // The quota is held in bytes on the account but shown as a Long in MB, matching
                // the type of column 4.
                row.add(GeneralHelper.getStorageQuotaInUnit("MB", MailServiceAccount.getStorageQuotaInByte(account)));
                row.add(MailServiceAccount.getNumberOfRecipientsAllowedToAddressPerDay(account));
                row.add(MailServiceAccount.getUserMustChangePassword(account));
                row.add(MailServiceAccount.getMailStorePath(account));

                dataVector.add(row);
            }
        }

        amf.accountsTableModel.fireTableDataChanged();
        amf.tableChanging = false;
        // The aliases list is rebuilt for whatever table selection remains after the refill.
        showAliasesOfSelectedAccount(amf);
    }

    private static void showAliasesOfSelectedAccount(AccountManagementForm amf) {
        DefaultListModel<String> aliases = new DefaultListModel<String>();
        ArrayList<MailServiceAccount> selectedAccounts = getSelectedAccounts(amf);

        // Aliases are shown only when exactly one account is selected; any other count leaves the
        // list empty.
        if (selectedAccounts.size() == 1) {
            for (String alias : MailServiceAccount.getAliases(selectedAccounts.get(0))) {
                aliases.addElement(alias);
            }
        }

        amf.jListAliases.setModel(aliases);
    }

    /**
     * sends the value changed in the table for its account (storage quota, recipients per day or the must-change flag);
     * a value the server did not take is shown as before
     */
    private static void handleAccountChanged(int modelRowIndex, int modelColumnIndex, AccountManagementForm amf) {
        // Events that arrive while the form writes the model, or that refer to a row that no
        // longer exists, are ignored.
        if (amf.tableChanging || modelRowIndex >= amf.accountsTableModel.getRowCount())
            return;

        // The row index comes from the model event, so the model is read here, not the view.
        // Column 0 holds the account object itself.
        MailServiceAccount account = (MailServiceAccount) amf.accountsTableModel.getValueAt(modelRowIndex, 0);
        String accountName = MailServiceAccount.getAccountName(account);
        Object value = amf.accountsTableModel.getValueAt(modelRowIndex, modelColumnIndex);
        Object formerValue;

        // formerValue is taken from the account object, which holds the last value the server
        // accepted, not from the table. Each case returns on success and otherwise falls through
        // to the revert below.
        switch (modelColumnIndex) {
            case 4:
                formerValue = GeneralHelper.getStorageQuotaInUnit("MB", MailServiceAccount.getStorageQuotaInByte(account));

                if (value != null) {
                    // Example: entering 500 in the MB column converts to bytes through
                    // GeneralHelper. Only if the server accepts is the account updated; otherwise
                    // the cell shows the earlier MB value again.
                    long storageQuotaInByte = GeneralHelper.getStorageQuotaInByte("MB", (Long) value);

                    if (GeneralHelper.setStorageQuota(accountName, storageQuotaInByte, amf.currentSession)) {
                        MailServiceAccount.setStorageQuotaInByte(storageQuotaInByte, account);
                        return;
                    }
                }
                break;
            case 5:
                formerValue = MailServiceAccount.getNumberOfRecipientsAllowedToAddressPerDay(account);

                // A cleared cell (null) is not sent and simply reverts to the previous value.
                if (value != null && GeneralHelper.setNumberOfRecipientsAllowedToAddress(accountName, (Integer) value, amf.currentSession)) {
                    MailServiceAccount.setNumberOfRecipientsAllowedToAddressPerDay((Integer) value, account);
                    return;
                }
                break;
            case 6:
                formerValue = MailServiceAccount.getUserMustChangePassword(account);

                if (GeneralHelper.setUserMustChangePassword(accountName, (Boolean) value, amf.currentSession)) {
                    MailServiceAccount.setUserMustChangePassword((Boolean) value, account);
                    return;
                }
                break;
            default:
                // The other columns are not editable, so there is nothing to send or revert.
                return;
        }

        // The revert is itself a model update. The flag keeps it from re-entering this method and
        // sending the old value to the server.
        amf.tableChanging = true;
        amf.accountsTableModel.setValueAt(formerValue, modelRowIndex, modelColumnIndex);
        amf.tableChanging = false;
    }

    /** asks for a text (the value shown first); null if the user cancelled */
    private static String askFor(int textID, Object variable, int titleID, String initialValue, AccountManagementForm amf) {
        HashMap<Integer, String> idTextMapping = Session.getIDTextMapping(amf.currentSession);

        // The variable fills the placeholder of the localized text. The entered text is returned
        // untrimmed, and callers trim and check it themselves.
        return (String) JOptionPane.showInputDialog(amf, GeneralHelper.getFormatedText(GeneralHelper.getTextInLanguage(idTextMapping, textID, new Object[] { variable })), GeneralHelper.getTextInLanguage(idTextMapping, titleID, null), JOptionPane.QUESTION_MESSAGE, null, null, initialValue);
    }

    private static boolean confirm(int textID, int titleID, AccountManagementForm amf) {
        HashMap<Integer, String> idTextMapping = Session.getIDTextMapping(amf.currentSession);

        // Only an explicit yes returns true; choosing no or closing the dialog counts as refusal.
        return JOptionPane.showConfirmDialog(amf, GeneralHelper.getFormatedText(GeneralHelper.getTextInLanguage(idTextMapping, textID, null)), GeneralHelper.getTextInLanguage(idTextMapping, titleID, null), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
    }

    private static void showMessage(int textID, Object variable, AccountManagementForm amf) {
        // The variable fills the placeholder of the localized text; callers pass null when the
        // text has none.
        JOptionPane.showMessageDialog(amf, GeneralHelper.getFormatedText(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(amf.currentSession), textID, new Object[] { variable })));
    }

    private static void handleRenameDomain(AccountManagementForm amf) {
        Domain domain = getSelectedDomain(amf);

        if (domain == null)
            return;

        String domainName = Domain.getDomainName(domain);
        String newDomainName = askFor(1419, domainName, 1411, domainName, amf);

        // Cancelling or entering a blank name does nothing.
        if (newDomainName == null || newDomainName.trim().isEmpty())
            return;

        // Domain names are sent trimmed and in lower case.
        newDomainName = newDomainName.trim().toLowerCase();

        if (!GeneralHelper.renameDomain(domainName, newDomainName, amf.currentSession)) {
            // On failure, the message names the old domain and nothing changes locally.
            showMessage(1420, domainName, amf);
            return;
        }

        // Only after the server has renamed the domain are the session's admin domain collection
        // and the Domain object updated in place. The list model is not notified, so the list is
        // repainted to show the new name.
        Session.getDomainsAdminAccount(amf.currentSession).remove(domainName);
        Session.getDomainsAdminAccount(amf.currentSession).add(newDomainName);
        Domain.setDomainName(newDomainName, domain);
        amf.jListDomains.repaint();
        handleReload(amf);
    }

    private static void handleRenameAccount(AccountManagementForm amf) {
        ArrayList<MailServiceAccount> accounts = getSelectedAccounts(amf);

        // Renaming needs exactly one selected account. The toolbar button is always enabled, so
        // other selection counts are silently ignored here.
        if (accounts.size() != 1)
            return;

        String accountName = MailServiceAccount.getAccountName(accounts.get(0));
        String newAccountName = askFor(1421, accountName, 1412, accountName, amf);

        if (newAccountName == null || newAccountName.trim().isEmpty())
            return;

        // The new account name is trimmed but keeps its case, unlike domain names.
        if (!GeneralHelper.renameAccount(accountName, newAccountName.trim(), amf.currentSession)) {
            showMessage(1420, accountName, amf);
            return;
        }

        handleReload(amf);
    }

    private static void handleDeleteAccounts(AccountManagementForm amf) {
        ArrayList<MailServiceAccount> accounts = getSelectedAccounts(amf);

        if (accounts.isEmpty() || !confirm(1422, 220, amf))
            return;

        // false if the admin account was among them (the others are deleted then)
        if (!GeneralHelper.deleteAccounts(accounts, amf.currentSession))
            showMessage(1423, null, amf);

        // The table is reloaded even after a partial failure, so it shows the accounts the server
        // reports afterwards.
        handleReload(amf);
    }

    private static void handleResetPassword(AccountManagementForm amf) {
        ArrayList<MailServiceAccount> accounts = getSelectedAccounts(amf);

        if (accounts.size() != 1)
            return;

        // Null means no new password was produced, and then nothing is shown.
        String newPassword = GeneralHelper.resetPassword(accounts.get(0), amf.currentSession);

        if (newPassword == null)
            return;

        // in a text field, so that it can be copied
        JTextField jTextFieldNewPassword = new JTextField(newPassword);
        jTextFieldNewPassword.setEditable(false);
        HashMap<Integer, String> idTextMapping = Session.getIDTextMapping(amf.currentSession);
        // The message dialog gets an array, so it shows the localized text and the read-only field
        // one below the other. The reload follows only after the user has closed this modal
        // dialog.
        JOptionPane.showMessageDialog(amf, new Object[] { GeneralHelper.getTextInLanguage(idTextMapping, 1424, new Object[] { MailServiceAccount.getAccountName(accounts.get(0)) }), jTextFieldNewPassword }, GeneralHelper.getTextInLanguage(idTextMapping, 1413, null), JOptionPane.INFORMATION_MESSAGE);
        handleReload(amf);
    }

    private static void handleCancelSessions(AccountManagementForm amf) {
        ArrayList<MailServiceAccount> accounts = getSelectedAccounts(amf);

        // Nothing happens if no account is selected, if the confirmation is refused or if the
        // server call fails.
        if (accounts.isEmpty() || !confirm(1425, 1414, amf) || !GeneralHelper.cancelSessions(accounts, amf.currentSession))
            return;

        // with the own account this session has ended too
        for (MailServiceAccount account : accounts) {
            // Account names are compared ignoring case. On a match, the window is closed without
            // reloading.
            if (MailServiceAccount.getAccountName(account).equalsIgnoreCase(Session.getAccountName(amf.currentSession))) {
                amf.dispose();
                return;
            }
        }

        handleReload(amf);
    }

    private static void handleSetStorageQuota(AccountManagementForm amf) {
        ArrayList<MailServiceAccount> accounts = getSelectedAccounts(amf);

        if (accounts.isEmpty())
            return;

        // The dialog starts with the quota of the first selected account in MB, and the entered
        // value is then applied to every selected account.
        String storageQuotaInMB = askFor(1426, null, 1415, String.valueOf(GeneralHelper.getStorageQuotaInUnit("MB", MailServiceAccount.getStorageQuotaInByte(accounts.get(0)))), amf);

        if (storageQuotaInMB == null)
            return;

        try {
            // A non-numeric entry makes the conversion throw a NumberFormatException, which is
            // shown as an error. The reload runs in either case, so the table matches the server.
            GeneralHelper.setStorageQuota(accounts, GeneralHelper.getStorageQuotaInByte("MB", storageQuotaInMB.trim()), amf.currentSession);
        } catch (NumberFormatException ex) {
            GeneralHelper.showErrorMessage(amf.currentSession, "setStorageQuota", ex);
        }

        handleReload(amf);
    }

    private static void handleSetNumberOfRecipientsAllowedToAddress(AccountManagementForm amf) {
        ArrayList<MailServiceAccount> accounts = getSelectedAccounts(amf);

        if (accounts.isEmpty())
            return;

        // Example: if the first selected account allows 100 recipients, the dialog shows 100.
        // Entering 250 sets 250 for every selected account, while entering abc fails in parseInt
        // and only shows an error.
        String number = askFor(1427, null, 1416, String.valueOf(MailServiceAccount.getNumberOfRecipientsAllowedToAddressPerDay(accounts.get(0))), amf);

        if (number == null)
            return;

        try {
            GeneralHelper.setNumberOfRecipientsAllowedToAddress(accounts, Integer.parseInt(number.trim()), amf.currentSession);
        } catch (NumberFormatException ex) {
            GeneralHelper.showErrorMessage(amf.currentSession, "setNumberOfRecipientsAllowedToAddress", ex);
        }

        handleReload(amf);
    }

    /**
     * Serves both menu items. The flag sets or clears the must-change mark for all selected
     * accounts, and a reload follows.
     */
    private static void handleSetUserMustChangePassword(boolean mustChange, AccountManagementForm amf) {
        ArrayList<MailServiceAccount> accounts = getSelectedAccounts(amf);

        if (accounts.isEmpty())
            return;

        GeneralHelper.setUserMustChangePassword(accounts, mustChange, amf.currentSession);
        handleReload(amf);
    }

    private static void handlePopupMenuWillBecomeVisible(AccountManagementForm amf) {
        // Runs right before each display of the popup, so the items match the current selection.
        // Rename and reset need exactly one account, and the others need at least one. Select all
        // stays enabled.
        int numberOfSelectedAccounts = amf.jTableAccounts.getSelectedRowCount();

        amf.jMenuItemRenameAccount.setEnabled(numberOfSelectedAccounts == 1);
        amf.jMenuItemResetPassword.setEnabled(numberOfSelectedAccounts == 1);
        amf.jMenuItemDelete.setEnabled(numberOfSelectedAccounts > 0);
        amf.jMenuItemCancelSessions.setEnabled(numberOfSelectedAccounts > 0);
        amf.jMenuItemStorageQuota.setEnabled(numberOfSelectedAccounts > 0);
        amf.jMenuItemRecipientsPerDay.setEnabled(numberOfSelectedAccounts > 0);
        amf.jMenuItemMustChangePassword.setEnabled(numberOfSelectedAccounts > 0);
        amf.jMenuItemNeedNotChangePassword.setEnabled(numberOfSelectedAccounts > 0);
    }

    private void initComponents() {

        jPopupMenuAccounts = new javax.swing.JPopupMenu();
        jMenuItemRenameAccount = new javax.swing.JMenuItem();
        jMenuItemDelete = new javax.swing.JMenuItem();
        jMenuItemResetPassword = new javax.swing.JMenuItem();
        jMenuItemCancelSessions = new javax.swing.JMenuItem();
        jSeparator1 = new javax.swing.JPopupMenu.Separator();
        jMenuItemStorageQuota = new javax.swing.JMenuItem();
        jMenuItemRecipientsPerDay = new javax.swing.JMenuItem();
        jMenuItemMustChangePassword = new javax.swing.JMenuItem();
        jMenuItemNeedNotChangePassword = new javax.swing.JMenuItem();
        jSeparator2 = new javax.swing.JPopupMenu.Separator();
        jMenuItemSelectAll = new javax.swing.JMenuItem();
        jToolBar = new javax.swing.JToolBar();
        jButtonRenameDomain = new javax.swing.JButton();
        jButtonRenameAccount = new javax.swing.JButton();
        jButtonDelete = new javax.swing.JButton();
        jButtonResetPassword = new javax.swing.JButton();
        jButtonCancelSessions = new javax.swing.JButton();
        jSplitPaneH = new javax.swing.JSplitPane();
        jScrollPaneDomains = new javax.swing.JScrollPane();
        jListDomains = new javax.swing.JList<>();
        jSplitPaneV = new javax.swing.JSplitPane();
        jScrollPaneAccounts = new javax.swing.JScrollPane();
        jTableAccounts = new javax.swing.JTable();
        jScrollPaneAliases = new javax.swing.JScrollPane();
        jListAliases = new javax.swing.JList<>();
        jMenuBar = new javax.swing.JMenuBar();
        jMenuFile = new javax.swing.JMenu();
        jMenuItemReload = new javax.swing.JMenuItem();
        jMenuItemClose = new javax.swing.JMenuItem();

        // The popup listener refreshes the enabled states right before each display.
        jPopupMenuAccounts.addPopupMenuListener(new javax.swing.event.PopupMenuListener() {
            public void popupMenuCanceled(javax.swing.event.PopupMenuEvent evt) {
            }
            public void popupMenuWillBecomeInvisible(javax.swing.event.PopupMenuEvent evt) {
            }
            public void popupMenuWillBecomeVisible(javax.swing.event.PopupMenuEvent evt) {
                handlePopupMenuWillBecomeVisible(AccountManagementForm.this);
            }
        });

        jMenuItemRenameAccount.setText("Konto umbenennen...");
        jMenuItemRenameAccount.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                handleRenameAccount(AccountManagementForm.this);
            }
        });
        jPopupMenuAccounts.add(jMenuItemRenameAccount);

        jMenuItemDelete.setText("Löschen");
        jMenuItemDelete.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                handleDeleteAccounts(AccountManagementForm.this);
            }
        });
        jPopupMenuAccounts.add(jMenuItemDelete);

        jMenuItemResetPassword.setText("Passwort zurücksetzen");
        jMenuItemResetPassword.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                handleResetPassword(AccountManagementForm.this);
            }
        });
        jPopupMenuAccounts.add(jMenuItemResetPassword);

        jMenuItemCancelSessions.setText("Sitzungen beenden");
        jMenuItemCancelSessions.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                handleCancelSessions(AccountManagementForm.this);
            }
        });
        jPopupMenuAccounts.add(jMenuItemCancelSessions);
        jPopupMenuAccounts.add(jSeparator1);

        jMenuItemStorageQuota.setText("Speicherplatz festlegen...");
        jMenuItemStorageQuota.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                handleSetStorageQuota(AccountManagementForm.this);
            }
        });
        jPopupMenuAccounts.add(jMenuItemStorageQuota);

        jMenuItemRecipientsPerDay.setText("Empfänger pro Tag festlegen...");
        jMenuItemRecipientsPerDay.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                handleSetNumberOfRecipientsAllowedToAddress(AccountManagementForm.this);
            }
        });
        jPopupMenuAccounts.add(jMenuItemRecipientsPerDay);

        jMenuItemMustChangePassword.setText("Passwort muss geändert werden");
        jMenuItemMustChangePassword.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                handleSetUserMustChangePassword(true, AccountManagementForm.this);
            }
        });
        jPopupMenuAccounts.add(jMenuItemMustChangePassword);

        jMenuItemNeedNotChangePassword.setText("Passwort muss nicht geändert werden");
        jMenuItemNeedNotChangePassword.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                handleSetUserMustChangePassword(false, AccountManagementForm.this);
            }
        });
        jPopupMenuAccounts.add(jMenuItemNeedNotChangePassword);
        jPopupMenuAccounts.add(jSeparator2);

        jMenuItemSelectAll.setText("Alles auswählen");
        jMenuItemSelectAll.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                // Selecting all rows also fires the selection listener, which empties the aliases
                // list when more than one account is selected.
                jTableAccounts.selectAll();
            }
        });
        jPopupMenuAccounts.add(jMenuItemSelectAll);

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Kontenverwaltung - WebServiceClient - FB Software");

        jToolBar.setFloatable(false);

        jButtonRenameDomain.setText("Domain umbenennen...");
        jButtonRenameDomain.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                handleRenameDomain(AccountManagementForm.this);
            }
        });
        jToolBar.add(jButtonRenameDomain);

        jButtonRenameAccount.setText("Konto umbenennen...");
        jButtonRenameAccount.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                handleRenameAccount(AccountManagementForm.this);
            }
        });
        jToolBar.add(jButtonRenameAccount);

        jButtonDelete.setText("Löschen");
        jButtonDelete.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                handleDeleteAccounts(AccountManagementForm.this);
            }
        });
        jToolBar.add(jButtonDelete);

        jButtonResetPassword.setText("Passwort zurücksetzen");
        jButtonResetPassword.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                handleResetPassword(AccountManagementForm.this);
            }
        });
        jToolBar.add(jButtonResetPassword);

        jButtonCancelSessions.setText("Sitzungen beenden");
        jButtonCancelSessions.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                handleCancelSessions(AccountManagementForm.this);
            }
        });
        jToolBar.add(jButtonCancelSessions);

        getContentPane().add(jToolBar, java.awt.BorderLayout.PAGE_START);

        jScrollPaneDomains.setBorder(javax.swing.BorderFactory.createTitledBorder("Domains"));
        // A preferred width of 200 gives the domains list its initial share of the horizontal
        // split.
        jScrollPaneDomains.setPreferredSize(new java.awt.Dimension(200, 100));
        jScrollPaneDomains.setViewportView(jListDomains);

        jSplitPaneH.setLeftComponent(jScrollPaneDomains);

        jSplitPaneV.setOrientation(javax.swing.JSplitPane.VERTICAL_SPLIT);
        // The vertical split gives 80 percent of any extra height to the accounts table and the
        // rest to the aliases list.
        jSplitPaneV.setResizeWeight(0.8);

        // Right-clicking the table opens the accounts popup menu.
        jTableAccounts.setComponentPopupMenu(jPopupMenuAccounts);
        jTableAccounts.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                // Delete removes the selected accounts only when no cell is being edited, so the
                // key still works normally inside an editor.
                if (evt.getKeyCode() == java.awt.event.KeyEvent.VK_DELETE && !jTableAccounts.isEditing()) {
                    handleDeleteAccounts(AccountManagementForm.this);
                }
            }
        });
        jScrollPaneAccounts.setViewportView(jTableAccounts);

        jSplitPaneV.setTopComponent(jScrollPaneAccounts);

        jScrollPaneAliases.setBorder(javax.swing.BorderFactory.createTitledBorder("Aliase"));
        jScrollPaneAliases.setViewportView(jListAliases);

        jSplitPaneV.setBottomComponent(jScrollPaneAliases);

        jSplitPaneH.setRightComponent(jSplitPaneV);

        getContentPane().add(jSplitPaneH, java.awt.BorderLayout.CENTER);

        jMenuFile.setText("Datei");

        jMenuItemReload.setText("Neu laden");
        jMenuItemReload.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                // Reloading fetches the accounts of the currently selected domain from the server
                // again.
                handleReload(AccountManagementForm.this);
            }
        });
        jMenuFile.add(jMenuItemReload);

        jMenuItemClose.setText("Schließen");
        jMenuItemClose.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                dispose();
            }
        });
        jMenuFile.add(jMenuItemClose);

        jMenuBar.add(jMenuFile);

        setJMenuBar(jMenuBar);

        pack();
    }

    private javax.swing.JButton jButtonCancelSessions;
    private javax.swing.JButton jButtonDelete;
    private javax.swing.JButton jButtonRenameAccount;
    private javax.swing.JButton jButtonRenameDomain;
    private javax.swing.JButton jButtonResetPassword;
    private javax.swing.JList<String> jListAliases;
    /**
     * Holds Domain objects, which handleRenameDomain renames in place.
     */
    private javax.swing.JList<Domain> jListDomains;
    private javax.swing.JMenuBar jMenuBar;
    private javax.swing.JMenu jMenuFile;
    private javax.swing.JMenuItem jMenuItemCancelSessions;
    private javax.swing.JMenuItem jMenuItemClose;
    private javax.swing.JMenuItem jMenuItemDelete;
    private javax.swing.JMenuItem jMenuItemMustChangePassword;
    private javax.swing.JMenuItem jMenuItemNeedNotChangePassword;
    private javax.swing.JMenuItem jMenuItemRecipientsPerDay;
    private javax.swing.JMenuItem jMenuItemReload;
    private javax.swing.JMenuItem jMenuItemRenameAccount;
    private javax.swing.JMenuItem jMenuItemResetPassword;
    private javax.swing.JMenuItem jMenuItemSelectAll;
    private javax.swing.JMenuItem jMenuItemStorageQuota;
    private javax.swing.JPopupMenu jPopupMenuAccounts;
    private javax.swing.JScrollPane jScrollPaneAccounts;
    private javax.swing.JScrollPane jScrollPaneAliases;
    private javax.swing.JScrollPane jScrollPaneDomains;
    private javax.swing.JPopupMenu.Separator jSeparator1;
    private javax.swing.JPopupMenu.Separator jSeparator2;
    private javax.swing.JSplitPane jSplitPaneH;
    private javax.swing.JSplitPane jSplitPaneV;
    /**
     * Its first model column holds the account objects that getSelectedAccounts and
     * handleAccountChanged read back.
     */
    private javax.swing.JTable jTableAccounts;
    private javax.swing.JToolBar jToolBar;
}
