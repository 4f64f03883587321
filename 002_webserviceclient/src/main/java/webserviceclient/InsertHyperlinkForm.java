package webserviceclient;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.util.HashMap;

import javax.swing.JTextPane;
import javax.swing.text.html.HTMLDocument;

/**
 * Dialog to insert a hyperlink into the editor of a CreateMailForm.
 */
public class InsertHyperlinkForm extends javax.swing.JDialog {

    /**
     * Receives the tag; set separately from the owner frame passed to the dialog constructor.
     */
    private CreateMailForm createMailForm;
    private JTextPane jTextPaneEditor;
    /**
     * Shared scratch buffer of the caller; cleared before each use, so its earlier content is
     * lost.
     */
    private FBMSStringBuilder sb;
    private Session currentSession;

    /**
     * The true argument makes the dialog modal to its parent frame.
     */
    private InsertHyperlinkForm(java.awt.Frame parent) {
        super(parent, true);
    }

    public static InsertHyperlinkForm construct(CreateMailForm owner, JTextPane jTextPaneEditor, FBMSStringBuilder sb, CreateMailForm createMailForm, Session session) {
        InsertHyperlinkForm ihf = new InsertHyperlinkForm(owner);
        // Must run before setLanguage and the text field calls, which use the components it
        // creates.
        ihf.initComponents();
        ihf.createMailForm = createMailForm;
        ihf.jTextPaneEditor = jTextPaneEditor;
        ihf.sb = sb;
        ihf.currentSession = session;

        // the selected text becomes the text of the link
        String selectedText = jTextPaneEditor.getSelectedText();

        // getSelectedText returns null when nothing is selected; the text field then stays empty
        // and the URL later becomes the link text.
        if (selectedText != null) {
            ihf.jTextFieldText.setText(selectedText);
        }

        ihf.jTextFieldURL.setText("https://");

        // The localized texts can differ in width from the defaults, so the dialog is packed again
        // after they are set.
        setLanguage(ihf);
        ihf.pack();

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Halving by unsigned shift centers the dialog: a screen 1920 wide and a dialog 500 wide
        // give x = 960 - 250 = 710.
        int x = (screenSize.width >>> 1) - (ihf.getWidth() >>> 1);
        int y = (screenSize.height >>> 1) - (ihf.getHeight() >>> 1);
        ihf.setLocation(x, y);
        ihf.setIconImage(GeneralHelper.fbmsSmallAppIconImage);

        return ihf;
    }

    private static void setLanguage(InsertHyperlinkForm ihf) {
        HashMap<Integer, String> idTextMapping = Session.getIDTextMapping(ihf.currentSession);

        ihf.setTitle(GeneralHelper.getTextInLanguage(idTextMapping, 1303, null));
        ihf.jLabelURL.setText(GeneralHelper.getTextInLanguage(idTextMapping, 1301, null));
        ihf.jLabelText.setText(GeneralHelper.getTextInLanguage(idTextMapping, 1302, null));
        ihf.jButtonOK.setText(GeneralHelper.getTextInLanguage(idTextMapping, 108, null));
        ihf.jButtonCancel.setText(GeneralHelper.getTextInLanguage(idTextMapping, 157, null));
    }

    private static void insertHyperlink(InsertHyperlinkForm ihf) {
        String url = ihf.jTextFieldURL.getText().trim();

        // With an empty URL nothing is inserted and the dialog stays open.
        if (url.isEmpty()) {
            return;
        }

        String text = ihf.jTextFieldText.getText();

        // A blank or whitespace-only text is replaced by the URL, so the link never shows empty.
        if (text.trim().isEmpty()) {
            text = url;
        }

        ihf.sb.setLength(0);
        // Both the URL, inside the href attribute, and the link text come from user input and go
        // through the escaping append.
        ihf.sb.append("<a href=\"").escapeCharactersAndAppend(url).append("\">").escapeCharactersAndAppend(text).append("</a>");
        String tagToInsert = ihf.sb.toString();

        try {
            // The cast requires the editor to hold an HTML document; any failure here is shown to
            // the user instead of being thrown.
            CreateMailForm.insertHyperLink(tagToInsert, (HTMLDocument) ihf.jTextPaneEditor.getStyledDocument(), ihf.createMailForm);
        } catch (Throwable ex) {
            GeneralHelper.showErrorMessage(ihf.currentSession, "insertHyperlink", ex);
        }

        // Reached after an error as well, so the dialog closes either way.
        ihf.dispose();
        ihf.jTextPaneEditor.requestFocusInWindow();
    }

    private void initComponents() {

        jPanelLink = new javax.swing.JPanel();
        jLabelURL = new javax.swing.JLabel();
        jTextFieldURL = new javax.swing.JTextField();
        jLabelText = new javax.swing.JLabel();
        jTextFieldText = new javax.swing.JTextField();
        jPanelButtons = new javax.swing.JPanel();
        jButtonOK = new javax.swing.JButton();
        jButtonCancel = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Hyperlink einfügen");

        jPanelLink.setBorder(javax.swing.BorderFactory.createEmptyBorder(10, 10, 10, 10));
        // Four rows of one column: URL label, URL field, text label and text field.
        jPanelLink.setLayout(new java.awt.GridLayout(4, 1, 3, 3));

        jLabelURL.setText("Adresse (URL):");
        jPanelLink.add(jLabelURL);

        jTextFieldURL.setColumns(40);
        jPanelLink.add(jTextFieldURL);

        jLabelText.setText("Text:");
        jPanelLink.add(jLabelText);
        jPanelLink.add(jTextFieldText);

        getContentPane().add(jPanelLink, java.awt.BorderLayout.CENTER);

        jButtonOK.setText("OK");
        jButtonOK.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                insertHyperlink(InsertHyperlinkForm.this);
            }
        });
        jPanelButtons.add(jButtonOK);

        jButtonCancel.setText("Abbrechen");
        jButtonCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                dispose();
            }
        });
        jPanelButtons.add(jButtonCancel);

        getContentPane().add(jPanelButtons, java.awt.BorderLayout.PAGE_END);
        // Pressing Enter in either field triggers OK.
        getRootPane().setDefaultButton(jButtonOK);

        pack();
    }

    private javax.swing.JButton jButtonCancel;
    private javax.swing.JButton jButtonOK;
    private javax.swing.JLabel jLabelText;
    private javax.swing.JLabel jLabelURL;
    private javax.swing.JPanel jPanelButtons;
    private javax.swing.JPanel jPanelLink;
    private javax.swing.JTextField jTextFieldText;
    private javax.swing.JTextField jTextFieldURL;
}
