/*
 * Creates mail accounts either from a small window or directly through createAccount. construct
 * builds the window with localized texts and centers it. The create button passes the three field
 * texts to createAccount and appends a localized result line with the full account name to the
 * results area. createAccount normalizes name and domain and checks name, password, reserved and
 * existing names and the licence limit. It then builds the account, registers it in
 * GeneralHelper.applicationData and writes its data, undoing the earlier steps when a later one
 * fails. The checks and the creation run under one static lock, so concurrent calls cannot both
 * pass the existence or licence test.
 */
package mailservice;

/**
 * Konto-Assistent: legt Konten (Name, Domain, Passwort) an.
 * Die Anlage selbst steckt in createAccount(...), damit sie auch ohne Fenster (z.B. im Test) aufgerufen werden kann.
 */
public class CreateAccountsAssistant extends javax.swing.JFrame {

    /**
     * Ergebnisse von createAccount
     */
    public static final int accountCreated = 0;
    /**
     * The result codes are the ints 0 to 5. jButtonCreateActionPerformed maps each one to a
     * message text, and any other value is shown with the failure text.
     */
    public static final int accountNameEmpty = 1;
    public static final int accountExists = 2;
    public static final int passwordEmpty = 3;
    public static final int licenceLimitReached = 4;
    public static final int accountNotCreated = 5;

    /**
     * One static lock shared by the window and by direct callers, so the check-then-create
     * sequence in createAccount runs as one step across threads.
     */
    private static final Object createAccountLock = new Object();

    private CreateAccountsAssistant() {
    }

    /**
     * Title and labels are set before pack, so the window is sized for the localized texts. The
     * domain hint shows the SMTP server's host name through text 941.
     */
    public static CreateAccountsAssistant construct() {
        CreateAccountsAssistant assistant = new CreateAccountsAssistant();
        assistant.initComponents();
        assistant.setTitle(GeneralHelper.getTextInLanguage(null, 403, null).toString());
        assistant.setIconImage(GeneralHelper.fbmsSmallAppIconImage);
        assistant.jLabelAccountName.setText(GeneralHelper.getTextInLanguage(null, 930, null).toString());
        assistant.jLabelDomain.setText(GeneralHelper.getTextInLanguage(null, 931, null).toString());
        assistant.jLabelPassword.setText(GeneralHelper.getTextInLanguage(null, 932, null).toString());
        assistant.jLabelDomainInfo.setText(GeneralHelper.getTextInLanguage(null, 941,
                new Object[]{ApplicationData.getUmlautFullyQualifiedHostNameOfSMTPServer(GeneralHelper.applicationData)}).toString());
        assistant.jButtonCreate.setText(GeneralHelper.getTextInLanguage(null, 933, null).toString());
        assistant.jButtonClose.setText(GeneralHelper.getTextInLanguage(null, 934, null).toString());
        // Pressing Enter in any field triggers account creation.
        assistant.getRootPane().setDefaultButton(assistant.jButtonCreate);
        assistant.pack();

        java.awt.Dimension screenSize = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
        // Centers the packed window by halving screen and window size, e.g. 1920 and 400 pixels
        // give x = 960 - 200 = 760.
        int x = (screenSize.width >>> 1) - (assistant.getWidth() >>> 1);
        int y = (screenSize.height >>> 1) - (assistant.getHeight() >>> 1);
        assistant.setLocation(x, y);
        return assistant;
    }

    /**
     * Legt das Konto name@domain an (leere Domain = Domain des Servers; enthält name ein '@', gilt dessen Domain).
     * Wie beim Einlesen der Konten: MailServiceAccount.construct, ApplicationData.addAccountIfUnique,
     * FileOperations.writeAccountData; die Lizenzgrenze (GeneralHelper.info) gilt.
     * @param sb enthält danach den vollständigen Kontonamen (leer bei accountNameEmpty)
     * @return accountCreated, accountNameEmpty, accountExists, passwordEmpty, licenceLimitReached oder accountNotCreated
     */
    public static int createAccount(FBMSString name, FBMSString domain, FBMSString password, FBMSStringBuilder sb) {
        // sb is cleared first, so a rejected empty name leaves it empty and the caller's message
        // gets an empty account name.
        sb.setLength(0);
        // The name is trimmed and lower-cased, and null counts as empty. For example, " Info "
        // becomes "info".
        FBMSString nameToLower = name == null ? FBMSString.emptyString : FBMSString.toLowerCase(FBMSString.trim(name));
        if (nameToLower.isEmpty()) {
            return accountNameEmpty;
        }
        // A name that contains '@' is taken whole, and the domain argument is then ignored. For
        // example, name "A@B" gives "a@b" whatever domain holds.
        if (nameToLower.indexOf('@') >= 0) {
            sb.append(nameToLower);
        } else {
            // A null, empty or blank domain falls back to the SMTP server's host name. Name "info"
            // with an empty domain becomes "info@" followed by that host name.
            FBMSString domainToLower = domain == null ? FBMSString.emptyString : FBMSString.toLowerCase(FBMSString.trim(domain));
            if (domainToLower.isEmpty()) {
                domainToLower = ApplicationData.getUmlautFullyQualifiedHostNameOfSMTPServer(GeneralHelper.applicationData);
            }
            sb.append(nameToLower).append('@').append(domainToLower);
        }
        FBMSString accountName = FBMSStringBuilder.toFBMSString(sb);
        // The password is checked only after the name is built, so sb already holds the full name
        // for the passwordEmpty message.
        if (password == null || password.isEmpty()) {
            return passwordEmpty;
        }

        // Everything from the existence check to writing the data runs under the lock. Without it,
        // two calls could both pass the checks for the same name or for the last licence slot.
        synchronized (createAccountLock) {
            // Names starting with "postmaster@" are refused in every domain and reported as
            // existing.
            if (FBMSString.startsWith(accountName, "postmaster@")
                    || ApplicationData.getAccountByAccountName(accountName, GeneralHelper.applicationData) != null) {
                return accountExists;
            }
            // Lizenz: nicht mehr Konten als erlaubt (wie FileOperations.readInAccounts)
            long i = FBMSString.toLong(GeneralHelper.getText(GeneralHelper.info));
            if (ApplicationData.getNumberOfAccounts(GeneralHelper.applicationData) >= i) {
                return licenceLimitReached;
            }

            FBMSStringBuilder workSB = FBMSStringBuilder.construct(150);
            // New accounts are placed in the accounts folder of the first mail store.
            MailServiceAccount account = MailServiceAccount.construct(GeneralHelper.applicationData.mailStores.get(0).accountsFolderPathSep);
            MailServiceAccount.setAccountName(accountName, account);
            // The password is stored in GeneralHelper.setText form, the form that
            // HTTPProcessing.handleLogin compares through getText.
            MailServiceAccount.setLoginPassword(GeneralHelper.setText(password.toString()), account);
            // Registration happens before the data are written, so a later write failure has to
            // undo it with deleteAccount.
            if (!ApplicationData.addAccountIfUnique(account, workSB, GeneralHelper.applicationData)) {
                // Name oder Alias bereits vergeben: angelegte Ordner wieder entfernen
                GeneralHelper.deleteFile(MailServiceAccount.getAbsoluteAccountRootFolder(account));
                return accountExists;
            }
            try {
                // A write failure after registration removes the account again, so no account
                // stays registered without its data on disk.
                FileOperations.writeAccountData(account, workSB);
            } catch (Throwable ex) {
                // bereits protokolliert (Text 42); Konto wieder entfernen
                ApplicationData.deleteAccount(account, GeneralHelper.applicationData);
                return accountNotCreated;
            }
        }
        // Reached only after the account has been registered and its data written.
        return accountCreated;
    }

    /**
     * This method is called from within the construct() method to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jLabelAccountName = new javax.swing.JLabel();
        jTextFieldAccountName = new javax.swing.JTextField();
        jLabelDomain = new javax.swing.JLabel();
        jTextFieldDomain = new javax.swing.JTextField();
        jLabelDomainInfo = new javax.swing.JLabel();
        jLabelPassword = new javax.swing.JLabel();
        jTextFieldPassword = new javax.swing.JTextField();
        jButtonCreate = new javax.swing.JButton();
        jScrollPaneResults = new javax.swing.JScrollPane();
        jTextAreaResults = new javax.swing.JTextArea();
        jButtonClose = new javax.swing.JButton();

        // Closing the window disposes it, which fires windowClosed and so reaches
        // formWindowClosed.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Konto-Assistent");
        setName("CreateAccountsAssistantForm"); // NOI18N
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosed(java.awt.event.WindowEvent evt) {
                formWindowClosed(evt);
            }
        });

        jLabelAccountName.setText("Kontoname:");
        jLabelAccountName.setName("jLabelAccountName"); // NOI18N

        jTextFieldAccountName.setColumns(25);
        jTextFieldAccountName.setName("jTextFieldAccountName"); // NOI18N

        jLabelDomain.setText("Domain:");
        jLabelDomain.setName("jLabelDomain"); // NOI18N

        jTextFieldDomain.setColumns(25);
        jTextFieldDomain.setName("jTextFieldDomain"); // NOI18N

        jLabelDomainInfo.setText("Leere Domain = Domain des Servers");
        jLabelDomainInfo.setName("jLabelDomainInfo"); // NOI18N

        jLabelPassword.setText("Passwort:");
        jLabelPassword.setName("jLabelPassword"); // NOI18N

        jTextFieldPassword.setColumns(25);
        jTextFieldPassword.setName("jTextFieldPassword"); // NOI18N

        jButtonCreate.setText("Konto anlegen");
        jButtonCreate.setName("jButtonCreate"); // NOI18N
        jButtonCreate.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonCreateActionPerformed(evt);
            }
        });

        jScrollPaneResults.setName("jScrollPaneResults"); // NOI18N

        // The results area is read-only and wraps at words. Lines collect there until the window
        // closes.
        jTextAreaResults.setEditable(false);
        jTextAreaResults.setColumns(40);
        jTextAreaResults.setLineWrap(true);
        jTextAreaResults.setRows(8);
        jTextAreaResults.setWrapStyleWord(true);
        jTextAreaResults.setName("jTextAreaResults"); // NOI18N
        jScrollPaneResults.setViewportView(jTextAreaResults);

        jButtonClose.setText("Schließen");
        jButtonClose.setName("jButtonClose"); // NOI18N
        jButtonClose.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonCloseActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Labels sit in one column. Fields, domain hint and create button form a second column
        // that starts at 300 pixels and stretches. The results area and the close button span the
        // full width below.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jLabelAccountName)
                            .addComponent(jLabelDomain)
                            .addComponent(jLabelPassword))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jTextFieldAccountName, javax.swing.GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
                            .addComponent(jTextFieldDomain, javax.swing.GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
                            .addComponent(jLabelDomainInfo)
                            .addComponent(jTextFieldPassword, javax.swing.GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
                            .addComponent(jButtonCreate, javax.swing.GroupLayout.Alignment.TRAILING)))
                    .addComponent(jScrollPaneResults, javax.swing.GroupLayout.DEFAULT_SIZE, 420, Short.MAX_VALUE)
                    .addComponent(jButtonClose, javax.swing.GroupLayout.Alignment.TRAILING))
                .addContainerGap())
        );
        // Each label is baseline-aligned with its field. The results area starts at 150 pixels
        // high and is the only part that grows vertically.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelAccountName)
                    .addComponent(jTextFieldAccountName, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelDomain)
                    .addComponent(jTextFieldDomain, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabelDomainInfo)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelPassword)
                    .addComponent(jTextFieldPassword, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jButtonCreate, javax.swing.GroupLayout.PREFERRED_SIZE, 23, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(jScrollPaneResults, javax.swing.GroupLayout.DEFAULT_SIZE, 150, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jButtonClose, javax.swing.GroupLayout.PREFERRED_SIZE, 23, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void jButtonCreateActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonCreateActionPerformed
        // Field texts are passed exactly as typed; createAccount does the trimming and
        // lower-casing.
        FBMSStringBuilder sb = FBMSStringBuilder.construct(150);
        int result = createAccount(FBMSString.construct(jTextFieldAccountName.getText()), FBMSString.construct(jTextFieldDomain.getText()),
                FBMSString.construct(jTextFieldPassword.getText()), sb);
        FBMSString accountName = FBMSStringBuilder.toFBMSString(sb);
        int textID;
        switch (result) {
            // On success the name and password fields are cleared, but the domain is kept for the
            // next account.
            case accountCreated:
                textID = 935;
                jTextFieldAccountName.setText("");
                jTextFieldPassword.setText("");
                break;
            case accountNameEmpty:
                textID = 936;
                break;
            case accountExists:
                textID = 937;
                break;
            case passwordEmpty:
                textID = 938;
                break;
            case licenceLimitReached:
                textID = 939;
                break;
            default:
                textID = 940;
                break;
        }
        // Every attempt appends one line. The message gets the full account name as its argument,
        // which is empty when the name was empty.
        jTextAreaResults.append(GeneralHelper.getTextInLanguage(null, textID, new Object[]{accountName}).toString());
        jTextAreaResults.append("\n");
        // Focus returns to the name field, ready for the next entry.
        jTextFieldAccountName.requestFocusInWindow();
    }//GEN-LAST:event_jButtonCreateActionPerformed

    private void jButtonCloseActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonCloseActionPerformed
        // Closing only disposes the window; accounts created so far remain.
        dispose();
    }//GEN-LAST:event_jButtonCloseActionPerformed

    private void formWindowClosed(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowClosed
        // Clears the reference GeneralHelper keeps to the open assistant once this window has been
        // disposed.
        GeneralHelper.createAccountsAssistantForm = null;
    }//GEN-LAST:event_formWindowClosed

    // Variablendeklaration - nicht modifizieren//GEN-BEGIN:variables
    private javax.swing.JButton jButtonClose;
    private javax.swing.JButton jButtonCreate;
    private javax.swing.JLabel jLabelAccountName;
    private javax.swing.JLabel jLabelDomain;
    private javax.swing.JLabel jLabelDomainInfo;
    private javax.swing.JLabel jLabelPassword;
    private javax.swing.JScrollPane jScrollPaneResults;
    private javax.swing.JTextArea jTextAreaResults;
    private javax.swing.JTextField jTextFieldAccountName;
    private javax.swing.JTextField jTextFieldDomain;
    private javax.swing.JTextField jTextFieldPassword;
    // Ende der Variablendeklaration//GEN-END:variables
}
