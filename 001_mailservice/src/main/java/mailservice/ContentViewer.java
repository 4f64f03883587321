/*
 * Shows a block of text in a read-only, word-wrapping text area inside a scroll pane, with one
 * button that closes the window. construct is the only way to get an instance. It builds the form,
 * takes the title, icon and button label from GeneralHelper, fills in the text and centers the
 * window on the screen.
 */
package mailservice;

/**
 * Fenster, das einen (langen) Text schreibgeschützt und scrollbar anzeigt, z.B. den Lizenzvertrag
 */
public class ContentViewer extends javax.swing.JFrame {

    private ContentViewer() {
    }

    /**
     * initComponents must run first because it creates the components and packs the window. The
     * centering below uses the packed width and height.
     */
    public static ContentViewer construct(FBMSString content) {
        ContentViewer contentViewer = new ContentViewer();
        contentViewer.initComponents();
        contentViewer.setTitle(GeneralHelper.fullApplicationNameInSystemLanguage.toString());
        contentViewer.setIconImage(GeneralHelper.fbmsSmallAppIconImage);
        // A null content shows an empty area. Putting the caret at 0 afterwards makes the view
        // start at the first line of a long text.
        contentViewer.jTextAreaContent.setText(content == null ? "" : content.toString());
        contentViewer.jTextAreaContent.setCaretPosition(0);
        // The button label is the localized text with ID 614; the generated label is overwritten
        // here.
        contentViewer.jButtonOK.setText(GeneralHelper.getTextInLanguage(null, 614, null).toString());

        java.awt.Dimension screenSize = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
        // Halving by unsigned shift centers the window. For example, a 1920-pixel screen and a
        // 640-pixel window give x = 960 - 320 = 640. A window wider than the screen gets a
        // negative coordinate.
        int x = (screenSize.width >>> 1) - (contentViewer.getWidth() >>> 1);
        int y = (screenSize.height >>> 1) - (contentViewer.getHeight() >>> 1);
        contentViewer.setLocation(x, y);
        return contentViewer;
    }

    /**
     * This method is called from within the construct() method to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jScrollPaneContent = new javax.swing.JScrollPane();
        jTextAreaContent = new javax.swing.JTextArea();
        jButtonOK = new javax.swing.JButton();

        // Closing the window releases only this window, the same as the OK button.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setName("ContentViewerForm"); // NOI18N

        jScrollPaneContent.setName("jScrollPaneContent"); // NOI18N

        // 80 columns by 30 rows give the preferred size before layout, and long lines break at
        // word boundaries.
        jTextAreaContent.setEditable(false);
        jTextAreaContent.setColumns(80);
        jTextAreaContent.setLineWrap(true);
        jTextAreaContent.setRows(30);
        jTextAreaContent.setWrapStyleWord(true);
        jTextAreaContent.setName("jTextAreaContent"); // NOI18N
        jScrollPaneContent.setViewportView(jTextAreaContent);

        jButtonOK.setText("OK");
        jButtonOK.setName("jButtonOK"); // NOI18N
        jButtonOK.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonOKActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The scroll pane starts at 600 by 450 pixels and grows with the window. The button keeps
        // its height of 23 pixels at the trailing edge.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPaneContent, javax.swing.GroupLayout.DEFAULT_SIZE, 600, Short.MAX_VALUE)
                    .addComponent(jButtonOK, javax.swing.GroupLayout.Alignment.TRAILING))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPaneContent, javax.swing.GroupLayout.DEFAULT_SIZE, 450, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jButtonOK, javax.swing.GroupLayout.PREFERRED_SIZE, 23, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void jButtonOKActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonOKActionPerformed
        // Releases the window; the viewer keeps no state that would need saving.
        dispose();
    }//GEN-LAST:event_jButtonOKActionPerformed

    // Variablendeklaration - nicht modifizieren//GEN-BEGIN:variables
    private javax.swing.JButton jButtonOK;
    private javax.swing.JScrollPane jScrollPaneContent;
    private javax.swing.JTextArea jTextAreaContent;
    // Ende der Variablendeklaration//GEN-END:variables
}
