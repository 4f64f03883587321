/*
 * Shows a given text read-only in a non-modal dialog with a monospaced text area, a Copy / Select
 * All context menu and a Close button. construct builds the widgets through initComponents and
 * fills in the text. It then sizes the dialog to three quarters of the usable screen area and
 * centers it. Finally, setLanguage swaps the built-in German labels for texts looked up for the
 * session, which must already be stored by then.
 */
package webserviceclient;

import java.awt.Rectangle;
import java.awt.GraphicsEnvironment;
import java.util.HashMap;

/**
 * Read-only viewer for a text, e.g. the source or the header of a mail.
 */
public class ContentViewer extends javax.swing.JDialog {

    /**
     * Used only by setLanguage to pick the text mapping for the labels.
     */
    private Session currentSession;

    private ContentViewer(java.awt.Frame owner) {
        // false makes the dialog non-modal, so the owner frame stays usable while it is open.
        super(owner, false);
    }

    public static ContentViewer construct(java.awt.Frame owner, String text, Session session) {
        ContentViewer cv = new ContentViewer(owner);
        // Must run before any field access below, since the widget fields stay null until
        // initComponents creates them.
        cv.initComponents();
        cv.currentSession = session;

        cv.jTextAreaContent.setText(text);
        // Moves the caret back to the start so the scroll pane shows the beginning of the text.
        cv.jTextAreaContent.setCaretPosition(0);

        // position in the middle of the screen
        Rectangle maxWindowSize = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        // Shifting right by 2 divides by four after multiplying by three; for example, bounds of
        // 1920x1040 give a 1440x780 dialog.
        cv.setSize((maxWindowSize.width * 3) >>> 2, (maxWindowSize.height * 3) >>> 2);
        // Half the screen minus half the dialog; with the example above, x = 960 - 720 = 240 and y
        // = 520 - 390 = 130.
        int x = (maxWindowSize.width >>> 1) - (cv.getWidth() >>> 1);
        int y = (maxWindowSize.height >>> 1) - (cv.getHeight() >>> 1);
        cv.setLocation(x, y);
        cv.setIconImage(GeneralHelper.fbmsSmallAppIconImage);

        setLanguage(cv);

        return cv;
    }

    private static void setLanguage(ContentViewer cv) {
        // Each number below is a text ID looked up in this session's mapping.
        HashMap<Integer, String> idTextMapping = Session.getIDTextMapping(cv.currentSession);

        cv.setTitle(GeneralHelper.getTextInLanguage(idTextMapping, 130, null) + " - WebServiceClient - FB Software");
        cv.jMenuItemCopy.setText(GeneralHelper.getTextInLanguage(idTextMapping, 272, null));
        cv.jMenuItemSelectAll.setText(GeneralHelper.getTextInLanguage(idTextMapping, 337, null));
        cv.jButtonClose.setText(GeneralHelper.getTextInLanguage(idTextMapping, 267, null));
    }

    private void initComponents() {

        jPopupMenuContent = new javax.swing.JPopupMenu();
        jMenuItemCopy = new javax.swing.JMenuItem();
        jMenuItemSelectAll = new javax.swing.JMenuItem();
        jScrollPaneContent = new javax.swing.JScrollPane();
        jTextAreaContent = new javax.swing.JTextArea();
        jButtonClose = new javax.swing.JButton();

        // German defaults; construct replaces them with the session's texts in setLanguage.
        jMenuItemCopy.setText("Kopieren");
        jMenuItemCopy.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jTextAreaContent.copy();
            }
        });
        jPopupMenuContent.add(jMenuItemCopy);

        jMenuItemSelectAll.setText("Alles auswählen");
        jMenuItemSelectAll.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jTextAreaContent.selectAll();
            }
        });
        jPopupMenuContent.add(jMenuItemSelectAll);

        // Closing the window disposes the dialog, just as the Close button does.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Quelltext - WebServiceClient - FB Software");

        jTextAreaContent.setEditable(false);
        // The font size is read once here, so later changes to the GUI font size do not reach an
        // open viewer.
        jTextAreaContent.setFont(new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, GeneralHelper.currentGUIFontSize));
        jTextAreaContent.setComponentPopupMenu(jPopupMenuContent);
        jScrollPaneContent.setViewportView(jTextAreaContent);

        getContentPane().add(jScrollPaneContent, java.awt.BorderLayout.CENTER);

        jButtonClose.setText("Schließen");
        jButtonClose.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                dispose();
            }
        });
        getContentPane().add(jButtonClose, java.awt.BorderLayout.PAGE_END);

        // The packed size is only provisional, because construct sets the final size right after
        // this returns.
        pack();
    }

    private javax.swing.JButton jButtonClose;
    private javax.swing.JMenuItem jMenuItemCopy;
    private javax.swing.JMenuItem jMenuItemSelectAll;
    private javax.swing.JPopupMenu jPopupMenuContent;
    private javax.swing.JScrollPane jScrollPaneContent;
    private javax.swing.JTextArea jTextAreaContent;
}
