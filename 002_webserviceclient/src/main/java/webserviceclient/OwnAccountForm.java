/*
 * Shows a window for the account of one session. It lists the account's aliases, with a way to add
 * one, and its external POP3 accounts, with a way to delete the selected one, and shows two
 * sent-mail settings read-only. construct sets the session first, because setLanguage, showAliases
 * and reloadPOP3Accounts all read it. It then fills the lists and ticks the boxes from server
 * calls, each setting in its own try, so a failure shows an error but leaves the rest of the form
 * working. Adding an alias asks the server first and changes the session's alias list only on
 * success; deleting a POP3 account asks for confirmation and then reloads the list from the server
 * whatever the outcome.
 */
package webserviceclient;

import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.DefaultListModel;
import javax.swing.JOptionPane;

/**
 * The own account of the session: its aliases (an alias can be added), its external POP3 accounts (one can be
 * deleted) and the two sent-mail settings as the server reports them.
 */
public class OwnAccountForm extends javax.swing.JFrame {

    /**
     * Session whose account is shown; every server call and text lookup of the form goes through
     * it.
     */
    private Session currentSession;

    public static OwnAccountForm construct(Session currentSession) {
        final OwnAccountForm oaf = new OwnAccountForm();
        // initComponents must run before the session-dependent steps below, because it creates the
        // labels, lists and boxes those steps fill.
        oaf.initComponents();
        oaf.currentSession = currentSession;
        oaf.setIconImage(GeneralHelper.fbmsSmallAppIconImage);

        setLanguage(oaf);
        showAliases(oaf);
        reloadPOP3Accounts(oaf);

        try {
            oaf.jCheckBoxSaveSentMails.setSelected(GeneralHelper.getSaveSentMailsInSentFolder(currentSession));
        } catch (Throwable t) {
            GeneralHelper.showErrorMessage(currentSession, "getSaveSentMailsInSentFolder", t);
        }
        try {
            oaf.jCheckBoxAddRecipients.setSelected(GeneralHelper.getAddRecipientsOfSentMailsToAddressBook(currentSession));
        } catch (Throwable t) {
            GeneralHelper.showErrorMessage(currentSession, "getAddRecipientsOfSentMailsToAddressBook", t);
        }

        // Packed again after the texts are set, since they may be longer than the fixed ones
        // initComponents laid out.
        oaf.pack();
        // Placed centered on the main client window.
        oaf.setLocationRelativeTo(WebServiceClientForm.webServiceClientForm);

        return oaf;
    }

    private static void setLanguage(OwnAccountForm oaf) {
        HashMap<Integer, String> idTextMapping = Session.getIDTextMapping(oaf.currentSession);

        // The title joins the looked-up heading, the session's own text form and a fixed suffix
        // with " - ".
        oaf.setTitle(GeneralHelper.getTextInLanguage(idTextMapping, 1401, null) + " - " + oaf.currentSession.toString() + " - WebServiceClient - FB Software");
        oaf.jLabelAccount.setText(GeneralHelper.getTextInLanguage(idTextMapping, 494, null) + ": " + Session.getAccountName(oaf.currentSession));
        oaf.jPanelAliases.setBorder(javax.swing.BorderFactory.createTitledBorder(GeneralHelper.getTextInLanguage(idTextMapping, 1410, null)));
        oaf.jPanelPOP3Accounts.setBorder(javax.swing.BorderFactory.createTitledBorder(GeneralHelper.getTextInLanguage(idTextMapping, 1430, null)));
        oaf.jButtonAddAlias.setText(GeneralHelper.getTextInLanguage(idTextMapping, 1428, null));
        oaf.jButtonDeletePOP3Account.setText(GeneralHelper.getTextInLanguage(idTextMapping, 220, null));
        oaf.jCheckBoxSaveSentMails.setText(GeneralHelper.getTextInLanguage(idTextMapping, 1432, null));
        oaf.jCheckBoxAddRecipients.setText(GeneralHelper.getTextInLanguage(idTextMapping, 1433, null));
        oaf.jButtonClose.setText(GeneralHelper.getTextInLanguage(idTextMapping, 267, null));
    }

    private static void showAliases(OwnAccountForm oaf) {
        // A fresh model is built each time, so the list mirrors the session's current aliases
        // instead of adding to old entries.
        DefaultListModel<String> aliases = new DefaultListModel<String>();

        for (String alias : Session.getAliases(oaf.currentSession)) {
            aliases.addElement(alias);
        }

        oaf.jListAliases.setModel(aliases);
    }

    /**
     * the POP3 accounts as the server holds them now; they are the session's too (sender choices of new mails)
     */
    private static void reloadPOP3Accounts(OwnAccountForm oaf) {
        // A null result keeps the POP3 accounts the session already holds; the list below is
        // rebuilt from whatever the session holds either way.
        ArrayList<POP3Account> pop3Accounts = GeneralHelper.getPOP3Accounts(oaf.currentSession);

        if (pop3Accounts != null)
            Session.setPOP3Accounts(pop3Accounts, oaf.currentSession);

        DefaultListModel<POP3Account> listModel = new DefaultListModel<POP3Account>();

        for (POP3Account pop3Account : Session.getPOP3Accounts(oaf.currentSession)) {
            listModel.addElement(pop3Account);
        }

        oaf.jListPOP3Accounts.setModel(listModel);
    }

    private static void handleAddAlias(OwnAccountForm oaf) {
        HashMap<Integer, String> idTextMapping = Session.getIDTextMapping(oaf.currentSession);
        String alias = (String) JOptionPane.showInputDialog(oaf, GeneralHelper.getFormatedText(GeneralHelper.getTextInLanguage(idTextMapping, 1429, null)), GeneralHelper.getTextInLanguage(idTextMapping, 1428, null), JOptionPane.QUESTION_MESSAGE, null, null, "");

        // Cancel returns null, and blank input is treated the same way, so no server call is made
        // for either.
        if (alias == null || alias.trim().isEmpty())
            return;

        // the server keeps the local part trimmed and in lower case
        alias = alias.trim().toLowerCase();

        try {
            // A false result means the server refused the alias: the message names the alias and
            // nothing is added locally. For example, the input "  Info " is sent and shown as
            // "info".
            if (!GeneralHelper.addAlias(alias, oaf.currentSession)) {
                JOptionPane.showMessageDialog(oaf, GeneralHelper.getFormatedText(GeneralHelper.getTextInLanguage(idTextMapping, 1434, new Object[] { alias })));
                return;
            }
        } catch (Throwable t) {
            // On an exception the local list also stays unchanged, so it never shows an alias the
            // server did not confirm.
            GeneralHelper.showErrorMessage(oaf.currentSession, "addAlias", t);
            return;
        }

        // a new mail offers it as sender address from now on
        Session.getAliases(oaf.currentSession).add(alias);
        // The list model is rebuilt from the session, so the new alias appears at once without
        // another server call.
        showAliases(oaf);
    }

    private static void handleDeletePOP3Account(OwnAccountForm oaf) {
        POP3Account pop3Account = oaf.jListPOP3Accounts.getSelectedValue();

        // With no selection there is nothing to delete, and no dialog appears.
        if (pop3Account == null)
            return;

        HashMap<Integer, String> idTextMapping = Session.getIDTextMapping(oaf.currentSession);

        // Only an explicit Yes goes on; No or closing the dialog returns without a server call.
        if (JOptionPane.showConfirmDialog(oaf, GeneralHelper.getFormatedText(GeneralHelper.getTextInLanguage(idTextMapping, 1431, new Object[] { pop3Account })), GeneralHelper.getTextInLanguage(idTextMapping, 220, null), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
            return;

        try {
            // The server is given the account's ID, not the text shown in the list.
            GeneralHelper.deletePOP3Account(POP3Account.getPOP3AccountID(pop3Account), oaf.currentSession);
        } catch (Throwable t) {
            GeneralHelper.showErrorMessage(oaf.currentSession, "deletePOP3Account", t);
        }

        // The list is reloaded even after an error, so it shows what the server holds instead of
        // assuming whether the delete took effect.
        reloadPOP3Accounts(oaf);
    }

    private void initComponents() {

        jLabelAccount = new javax.swing.JLabel();
        jPanelLists = new javax.swing.JPanel();
        jPanelAliases = new javax.swing.JPanel();
        jScrollPaneAliases = new javax.swing.JScrollPane();
        jListAliases = new javax.swing.JList<>();
        jButtonAddAlias = new javax.swing.JButton();
        jPanelPOP3Accounts = new javax.swing.JPanel();
        jScrollPanePOP3Accounts = new javax.swing.JScrollPane();
        jListPOP3Accounts = new javax.swing.JList<>();
        jButtonDeletePOP3Account = new javax.swing.JButton();
        jPanelSettings = new javax.swing.JPanel();
        jCheckBoxSaveSentMails = new javax.swing.JCheckBox();
        jCheckBoxAddRecipients = new javax.swing.JCheckBox();
        jButtonClose = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Eigenes Konto - WebServiceClient - FB Software");

        jLabelAccount.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 5, 5, 5));
        jLabelAccount.setText("Konto:");
        getContentPane().add(jLabelAccount, java.awt.BorderLayout.PAGE_START);

        // Two equal columns side by side, aliases on the left and POP3 accounts on the right, 5
        // pixels apart.
        jPanelLists.setLayout(new java.awt.GridLayout(1, 2, 5, 0));

        jPanelAliases.setBorder(javax.swing.BorderFactory.createTitledBorder("Aliase"));
        jPanelAliases.setLayout(new java.awt.BorderLayout());

        // Both lists get a preferred size of 250x150, so the two halves start equally large before
        // pack.
        jScrollPaneAliases.setPreferredSize(new java.awt.Dimension(250, 150));
        jScrollPaneAliases.setViewportView(jListAliases);

        jPanelAliases.add(jScrollPaneAliases, java.awt.BorderLayout.CENTER);

        jButtonAddAlias.setText("Alias hinzufügen...");
        jButtonAddAlias.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                handleAddAlias(OwnAccountForm.this);
            }
        });
        jPanelAliases.add(jButtonAddAlias, java.awt.BorderLayout.PAGE_END);

        jPanelLists.add(jPanelAliases);

        jPanelPOP3Accounts.setBorder(javax.swing.BorderFactory.createTitledBorder("Externe POP3-Konten"));
        jPanelPOP3Accounts.setLayout(new java.awt.BorderLayout());

        jScrollPanePOP3Accounts.setPreferredSize(new java.awt.Dimension(250, 150));
        jScrollPanePOP3Accounts.setViewportView(jListPOP3Accounts);

        jPanelPOP3Accounts.add(jScrollPanePOP3Accounts, java.awt.BorderLayout.CENTER);

        jButtonDeletePOP3Account.setText("Löschen");
        jButtonDeletePOP3Account.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                handleDeletePOP3Account(OwnAccountForm.this);
            }
        });
        jPanelPOP3Accounts.add(jButtonDeletePOP3Account, java.awt.BorderLayout.PAGE_END);

        jPanelLists.add(jPanelPOP3Accounts);

        getContentPane().add(jPanelLists, java.awt.BorderLayout.CENTER);

        // Three stacked rows: the two check boxes and then the close button.
        jPanelSettings.setLayout(new java.awt.GridLayout(3, 1));

        // no call sets them: shown as the server reports them
        jCheckBoxSaveSentMails.setText("Gesendete Mails werden im Ordner Gesendet gespeichert");
        jCheckBoxSaveSentMails.setEnabled(false);
        jPanelSettings.add(jCheckBoxSaveSentMails);

        jCheckBoxAddRecipients.setText("Empfänger gesendeter Mails werden ins Adressbuch übernommen");
        jCheckBoxAddRecipients.setEnabled(false);
        jPanelSettings.add(jCheckBoxAddRecipients);

        jButtonClose.setText("Schließen");
        jButtonClose.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                dispose();
            }
        });
        jPanelSettings.add(jButtonClose);

        getContentPane().add(jPanelSettings, java.awt.BorderLayout.PAGE_END);

        pack();
    }

    private javax.swing.JButton jButtonAddAlias;
    private javax.swing.JButton jButtonClose;
    private javax.swing.JButton jButtonDeletePOP3Account;
    private javax.swing.JCheckBox jCheckBoxAddRecipients;
    private javax.swing.JCheckBox jCheckBoxSaveSentMails;
    private javax.swing.JLabel jLabelAccount;
    private javax.swing.JList<String> jListAliases;
    private javax.swing.JList<POP3Account> jListPOP3Accounts;
    private javax.swing.JPanel jPanelAliases;
    private javax.swing.JPanel jPanelLists;
    private javax.swing.JPanel jPanelPOP3Accounts;
    private javax.swing.JPanel jPanelSettings;
    private javax.swing.JScrollPane jScrollPaneAliases;
    private javax.swing.JScrollPane jScrollPanePOP3Accounts;
}
