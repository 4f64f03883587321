/*
 * Builds and shows an about window. The static factory creates the form through the generated
 * initComponents, then replaces its design-time texts with localized texts and values from
 * GeneralHelper, puts the jar hash in a read-only field and wraps two labels in HTML. The license
 * text is fetched once in the factory and kept in a field. A click on the underlined license label
 * opens that text in a ContentViewer, and the OK button and the Enter key close only this window.
 * The constructor is private and creates no components, so construct is the only way to get a
 * usable instance.
 */
package mailservice;

public class About extends javax.swing.JFrame {
    /**
     * License agreement
     */
    private FBMSString license = FBMSString.emptyString;

    /**
     * Leaves every component field null; construct must run initComponents before any of them is
     * touched.
     */
    private About() {
    }
    
    /**
     * Order matters here: initComponents creates the components and packs the window, so texts can
     * only be set afterwards, and the centering at the end relies on the packed size. Localized
     * texts come from GeneralHelper.getTextInLanguage by numeric id.
     */
    public static About construct() {
        About about = new About();
        about.initComponents();
        about.setTitle(GeneralHelper.getTextInLanguage(null, 405, null).toString());
        about.setIconImage(GeneralHelper.fbmsSmallAppIconImage);
        // The hash label and the read-only field beside it show the value held in
        // GeneralHelper.mailServiceJarHashValue.
        about.jLabelHashValue.setText(GeneralHelper.getTextInLanguage(null, 1, null).toString());
        about.jTextFieldHashValue.setText(GeneralHelper.mailServiceJarHashValue.toString());
        FBMSStringBuilder sb = FBMSStringBuilder.construct(150);
        // JLabel renders text that starts with <html> as HTML, so the application name and the
        // appended localized text can share one label with markup. The appended text gets
        // GeneralHelper.infoText as its argument.
        sb.append("<html>").append(GeneralHelper.fullApplicationNameInSystemLanguage).append(' ');
        GeneralHelper.appendTextInLanguage(null, 77, new Object[]{GeneralHelper.getText(GeneralHelper.infoText)},
                sb);
        // Fetched now but only shown when the license label is clicked; the field keeps it for
        // that handler.
        about.license = GeneralHelper.getTextInLanguage(null, 82, null);

        sb.append("</html>");
        about.jLabelApplicationName.setText(sb.toString());
        // Replaces the fixed year set in initComponents with GeneralHelper.year.
        about.jLabelInfo1.setText("Copyright \u00A9 Acme Tools, Exampleville (Germany) " + GeneralHelper.year);
        // The hand cursor marks the label as clickable, since a JLabel has no button look of its
        // own.
        about.jLabelLicenseAgreement.setCursor(
                java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR)
        );

        // Reuses the builder: resetting the length drops the application-name HTML so it does not
        // leak into the license label.
        sb.setLength(0);
        // Blue and underlined so the label reads as a link; the mouse listener added in
        // initComponents does the opening.
        sb.append("<html>").append("<font color=\"#0000CF\"><u>");
        GeneralHelper.appendTextInLanguage(null, 81, null, sb);
        sb.append("</u>").append("</font>");
        sb.append("</html>");
        about.jLabelLicenseAgreement.setText(sb.toString());
        about.jButtonOK.setText(GeneralHelper.getTextInLanguage(null, 614, null).toString());

        // Centers the window using the size computed by pack in initComponents; the unsigned shift
        // halves each non-negative width and height. Example: screen 1920x1080 and window 500x300
        // give x = 960 - 250 = 710 and y = 540 - 150 = 390.
        java.awt.Dimension screenSize = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
        int x = (screenSize.width >>> 1) - (about.getWidth() >>> 1);
        int y = (screenSize.height >>> 1) - (about.getHeight() >>> 1);
        about.setLocation(x, y);
        return about;
    }
    
    /**
     * This method is called from within the construct() method to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Generated form code that creates every component, wires the listeners and lays out the
        // panel and OK button with GroupLayout. Every text set here except jLabelInfo2's is
        // replaced later by construct.
        jPanelContent = new javax.swing.JPanel();
        jLabelInfo2 = new javax.swing.JLabel();
        jLabelInfo1 = new javax.swing.JLabel();
        jLabelIcon = new javax.swing.JLabel();
        jLabelLicenseAgreement = new javax.swing.JLabel();
        jLabelApplicationName = new javax.swing.JLabel();
        jLabelHashValue = new javax.swing.JLabel();
        jTextFieldHashValue = new javax.swing.JTextField();
        jButtonOK = new javax.swing.JButton();

        // Closing disposes only this window instead of exiting the application.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Über FB-MailService");
        setName("AboutForm"); // NOI18N
        setResizable(false);
        // Forwards both key callbacks of the frame to the handlers below.
        addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                formKeyPressed(evt);
            }
            public void keyTyped(java.awt.event.KeyEvent evt) {
                formKeyTyped(evt);
            }
        });

        jPanelContent.setName("jPanelContent"); // NOI18N

        jLabelInfo2.setText("Alle Rechte vorbehalten. All rights reserved.");
        jLabelInfo2.setName("jLabelInfo2"); // NOI18N

        jLabelInfo1.setText("Copyright (c) Acme Tools, Exampleville (Germany) 2019");
        jLabelInfo1.setName("jLabelInfo1"); // NOI18N

        jLabelIcon.setIcon(new javax.swing.ImageIcon(getClass().getResource("/mailservice/resources/AppIcon.png"))); // NOI18N
        jLabelIcon.setName("jLabelIcon"); // NOI18N

        jLabelLicenseAgreement.setText("Es gilt der Lizenzvertrag.");
        jLabelLicenseAgreement.setName("jLabelLicenseAgreement"); // NOI18N
        // A click on the license label opens the license text in a separate viewer.
        jLabelLicenseAgreement.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                jLabelLicenseAgreementMouseClicked(evt);
            }
        });

        jLabelApplicationName.setText("FB-MailService [AUSGABE] Ver. 1.0");
        jLabelApplicationName.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        jLabelApplicationName.setName("jLabelApplicationName"); // NOI18N

        jLabelHashValue.setText("Hashwert:");
        jLabelHashValue.setName("jLabelHashValue"); // NOI18N

        // Not editable, but a JTextField still lets the user select and copy the hash.
        jTextFieldHashValue.setEditable(false);
        jTextFieldHashValue.setName("jTextFieldHashValue"); // NOI18N

        javax.swing.GroupLayout jPanelContentLayout = new javax.swing.GroupLayout(jPanelContent);
        jPanelContent.setLayout(jPanelContentLayout);
        jPanelContentLayout.setHorizontalGroup(
            jPanelContentLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelContentLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanelContentLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(jPanelContentLayout.createSequentialGroup()
                        .addComponent(jLabelIcon)
                        .addGap(18, 18, 18)
                        .addGroup(jPanelContentLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jLabelInfo1, javax.swing.GroupLayout.DEFAULT_SIZE, 332, Short.MAX_VALUE)
                            .addComponent(jLabelInfo2, javax.swing.GroupLayout.DEFAULT_SIZE, 332, Short.MAX_VALUE)
                            .addGroup(jPanelContentLayout.createSequentialGroup()
                                .addComponent(jLabelHashValue)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jTextFieldHashValue, javax.swing.GroupLayout.DEFAULT_SIZE, 278, Short.MAX_VALUE))
                            .addComponent(jLabelApplicationName, javax.swing.GroupLayout.DEFAULT_SIZE, 332, Short.MAX_VALUE)))
                    .addComponent(jLabelLicenseAgreement))
                .addContainerGap())
        );
        // The name label is fixed at 33 pixels high, and the hash field and its label share a
        // baseline. Fixed gaps of 29 and 64 pixels surround the license label.
        jPanelContentLayout.setVerticalGroup(
            jPanelContentLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelContentLayout.createSequentialGroup()
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(jPanelContentLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(jPanelContentLayout.createSequentialGroup()
                        .addComponent(jLabelApplicationName, javax.swing.GroupLayout.PREFERRED_SIZE, 33, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(jPanelContentLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                            .addComponent(jTextFieldHashValue, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(jLabelHashValue))
                        .addGap(18, 18, 18)
                        .addComponent(jLabelInfo1)
                        .addGap(4, 4, 4)
                        .addComponent(jLabelInfo2))
                    .addComponent(jLabelIcon))
                .addGap(29, 29, 29)
                .addComponent(jLabelLicenseAgreement)
                .addGap(64, 64, 64))
        );

        jButtonOK.setText("OK");
        jButtonOK.setName("jButtonOK"); // NOI18N
        jButtonOK.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonOKActionPerformed(evt);
            }
        });

        // The panel fills the width, and the OK button sits at the trailing edge below it, fixed
        // at 23 pixels high.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jPanelContent, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jButtonOK, javax.swing.GroupLayout.Alignment.TRAILING))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jPanelContent, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(jButtonOK, javax.swing.GroupLayout.PREFERRED_SIZE, 23, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        // pack sets the window size from the layout; construct reads that size when centering.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Releases this window; with DISPOSE_ON_CLOSE the close button does the same.
     */
    private void jButtonOKActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonOKActionPerformed
        dispose();
    }//GEN-LAST:event_jButtonOKActionPerformed

    private void formKeyTyped(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_formKeyTyped
        if (evt.getKeyCode() == java.awt.event.KeyEvent.VK_ENTER) {
            dispose();
        }
    }//GEN-LAST:event_formKeyTyped

    private void formKeyPressed(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_formKeyPressed
        // Enter pressed while the frame receives key events closes it, like the OK button.
        if (evt.getKeyCode() == java.awt.event.KeyEvent.VK_ENTER) {
            dispose();
        }
    }//GEN-LAST:event_formKeyPressed

    private void jLabelLicenseAgreementMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_jLabelLicenseAgreementMouseClicked
        // Each click opens a new viewer with the license text fetched in construct; always-on-top
        // keeps it above this window.
        ContentViewer contentViewer = ContentViewer.construct(license);
        contentViewer.setAlwaysOnTop(true);
        contentViewer.setVisible(true);

    }//GEN-LAST:event_jLabelLicenseAgreementMouseClicked

    // Variablendeklaration - nicht modifizieren//GEN-BEGIN:variables
    private javax.swing.JButton jButtonOK;
    private javax.swing.JLabel jLabelApplicationName;
    private javax.swing.JLabel jLabelHashValue;
    private javax.swing.JLabel jLabelIcon;
    private javax.swing.JLabel jLabelInfo1;
    private javax.swing.JLabel jLabelInfo2;
    private javax.swing.JLabel jLabelLicenseAgreement;
    private javax.swing.JPanel jPanelContent;
    private javax.swing.JTextField jTextFieldHashValue;
    // Ende der Variablendeklaration//GEN-END:variables
}
