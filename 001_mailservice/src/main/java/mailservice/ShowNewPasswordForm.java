/*
 * Shows a freshly set password in a read-only, preselected text field inside a non-modal dialog,
 * so the user can copy it with the copy button or by hand. The static construct method is the only
 * way to build the dialog. It runs the generated initComponents, replaces the German design-time
 * captions with localized texts, packs the dialog and centres it on the screen. The copy button
 * writes the field's text to the system clipboard. OK or closing the window disposes the dialog.
 */
package mailservice;

/**
 * Dialog, der das neue Postmaster-Passwort zum Kopieren anzeigt
 */
public class ShowNewPasswordForm extends javax.swing.JDialog {

    /**
     * The false argument makes the dialog non-modal, so the caller's window stays usable while the
     * password is shown. The constructor is private, so callers must go through construct.
     */
    private ShowNewPasswordForm(java.awt.Frame parent) {
        super(parent, false);
    }

    /**
     * The steps must stay in this order. initComponents creates the components that the following
     * setText calls fill, and pack comes after the localized texts so the sizes fit them. The
     * returned dialog is not yet visible; the caller shows it.
     */
    public static ShowNewPasswordForm construct(String password, java.awt.Frame parent) {
        ShowNewPasswordForm form = new ShowNewPasswordForm(parent);
        form.initComponents();
        // These localized texts overwrite the German defaults set in initComponents, which is why
        // initComponents has to run first.
        form.setTitle(GeneralHelper.getTextInLanguage(null, 920, null).toString());
        form.setIconImage(GeneralHelper.fbmsSmallAppIconImage);
        form.jLabelInfo.setText(GeneralHelper.getTextInLanguage(null, 921, null).toString());
        form.jTextFieldPassword.setText(password);
        form.jButtonCopy.setText(GeneralHelper.getTextInLanguage(null, 922, null).toString());
        form.jButtonOK.setText(GeneralHelper.getTextInLanguage(null, 614, null).toString());
        // A second pack is needed because the localized captions can be longer or shorter than the
        // design-time texts that initComponents packed for.
        form.pack();
        // Preselecting the whole password lets the user copy it with the keyboard, even when the
        // clipboard call fails.
        form.jTextFieldPassword.selectAll();

        java.awt.Dimension screenSize = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
        // Halving with an unsigned shift centres the dialog. On a 1920-pixel-wide screen, a
        // 400-pixel dialog gets x = 960 - 200 = 760. A dialog larger than the screen gets a
        // negative offset.
        int x = (screenSize.width >>> 1) - (form.getWidth() >>> 1);
        int y = (screenSize.height >>> 1) - (form.getHeight() >>> 1);
        form.setLocation(x, y);
        return form;
    }

    /**
     * This method is called from within the construct() method to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jLabelInfo = new javax.swing.JLabel();
        jTextFieldPassword = new javax.swing.JTextField();
        jButtonCopy = new javax.swing.JButton();
        jButtonOK = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Neues Postmaster-Passwort");
        setName("ShowNewPasswordForm"); // NOI18N
        setResizable(false);

        jLabelInfo.setText("Das neue Passwort des Postmaster-Kontos:");
        jLabelInfo.setName("jLabelInfo"); // NOI18N

        // The field is read-only so the password cannot be changed by accident, while it can still
        // be selected and copied.
        jTextFieldPassword.setEditable(false);
        jTextFieldPassword.setColumns(30);
        jTextFieldPassword.setName("jTextFieldPassword"); // NOI18N

        jButtonCopy.setText("Kopieren");
        jButtonCopy.setName("jButtonCopy"); // NOI18N
        jButtonCopy.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonCopyActionPerformed(evt);
            }
        });

        jButtonOK.setText("OK");
        jButtonOK.setName("jButtonOK"); // NOI18N
        jButtonOK.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonOKActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jLabelInfo)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jTextFieldPassword, javax.swing.GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonCopy))
                    .addComponent(jButtonOK, javax.swing.GroupLayout.Alignment.TRAILING))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabelInfo)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jTextFieldPassword, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jButtonCopy))
                .addGap(18, 18, 18)
                .addComponent(jButtonOK, javax.swing.GroupLayout.PREFERRED_SIZE, 23, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void jButtonCopyActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonCopyActionPerformed
        try {
            // The StringSelection holds the field's current text. No clipboard owner is
            // registered, so nothing is notified when other content later replaces it.
            java.awt.Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
                    new java.awt.datatransfer.StringSelection(jTextFieldPassword.getText()), null);
        } catch (Throwable ex) {
            // Zwischenablage nicht verfügbar: Text bleibt markiert und kann manuell kopiert werden
            jTextFieldPassword.selectAll();
        }
    }//GEN-LAST:event_jButtonCopyActionPerformed

    /**
     * Disposing releases the dialog, the same as the window-close setting chosen in
     * initComponents.
     */
    private void jButtonOKActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonOKActionPerformed
        dispose();
    }//GEN-LAST:event_jButtonOKActionPerformed

    // Variablendeklaration - nicht modifizieren//GEN-BEGIN:variables
    private javax.swing.JButton jButtonCopy;
    private javax.swing.JButton jButtonOK;
    private javax.swing.JLabel jLabelInfo;
    private javax.swing.JTextField jTextFieldPassword;
    // Ende der Variablendeklaration//GEN-END:variables
}
