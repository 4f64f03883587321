/*
 * Modal dialog that inserts an image into the mail editor as an img tag pointing to a local file.
 * The user enters a path or picks one with a file chooser, and chooses between a plain copy and
 * three maximum scaling sizes. On OK the image is copied or scaled through GeneralHelper, and the
 * resulting file path is written into a tag built in the shared string builder. The tag replaces
 * the editor selection at the caret. Near the start of the body it is placed as the body's first
 * child instead.
 */
package webserviceclient;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.File;
import java.util.HashMap;

import javax.swing.JFileChooser;
import javax.swing.JTextPane;
import javax.swing.text.Element;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

/**
 * Dialog to insert an image (optionally scaled) into the editor of a CreateMailForm.
 */
public class InsertImageForm extends javax.swing.JDialog {

    /**
     * Body element of the editor document, if given; used to place the image when the caret is at
     * or before the start of the body.
     */
    private Element bodyElement;
    private JTextPane jTextPaneEditor;
    /**
     * Shared scratch buffer of the caller; cleared before the tag is built.
     */
    private FBMSStringBuilder sb;
    private Session currentSession;

    /**
     * The true argument makes the dialog modal.
     */
    private InsertImageForm(java.awt.Frame parent) {
        super(parent, true);
    }

    public static InsertImageForm construct(CreateMailForm owner, Element bodyElement, JTextPane jTextPaneEditor, FBMSStringBuilder sb, Session session) {
        InsertImageForm iif = new InsertImageForm(owner);
        // Must precede setLanguage, which sets the texts of the components created here.
        iif.initComponents();
        iif.bodyElement = bodyElement;
        iif.jTextPaneEditor = jTextPaneEditor;
        iif.sb = sb;
        iif.currentSession = session;

        // Overrides the German default texts; the following pack adapts the size to the new text
        // widths.
        setLanguage(iif);
        iif.pack();

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Centered the same way as the hyperlink dialog: half the screen size minus half the
        // dialog size, using unsigned shifts.
        int x = (screenSize.width >>> 1) - (iif.getWidth() >>> 1);
        int y = (screenSize.height >>> 1) - (iif.getHeight() >>> 1);
        iif.setLocation(x, y);
        iif.setIconImage(GeneralHelper.fbmsSmallAppIconImage);

        return iif;
    }

    private static void setLanguage(InsertImageForm iif) {
        HashMap<Integer, String> idTextMapping = Session.getIDTextMapping(iif.currentSession);

        iif.setTitle(GeneralHelper.getTextInLanguage(idTextMapping, 1304, null));
        iif.jLabelImageFile.setText(GeneralHelper.getTextInLanguage(idTextMapping, 1305, null));
        ((javax.swing.border.TitledBorder) iif.jPanelImageSettings.getBorder()).setTitle(GeneralHelper.getTextInLanguage(idTextMapping, 667, null));
        iif.jRadioButtonOriginal.setText(GeneralHelper.getTextInLanguage(idTextMapping, 655, null));
        iif.jRadioButton640.setText(GeneralHelper.getTextInLanguage(idTextMapping, 656, null));
        iif.jRadioButton800.setText(GeneralHelper.getTextInLanguage(idTextMapping, 657, null));
        iif.jRadioButton1024.setText(GeneralHelper.getTextInLanguage(idTextMapping, 658, null));
        iif.jButtonOK.setText(GeneralHelper.getTextInLanguage(idTextMapping, 108, null));
        iif.jButtonCancel.setText(GeneralHelper.getTextInLanguage(idTextMapping, 157, null));
    }

    private static void chooseImageFile(InsertImageForm iif) {
        JFileChooser fc = new JFileChooser();
        // The static currentDirectory lets each chooser start where the last approved choice was
        // made.
        fc.setCurrentDirectory(GeneralHelper.currentDirectory);
        fc.addChoosableFileFilter(GeneralHelper.imageFileFilter);
        fc.setFileFilter(GeneralHelper.imageFileFilter);

        // On cancel or error the text field keeps its content and currentDirectory is not changed.
        if (fc.showOpenDialog(iif) != JFileChooser.APPROVE_OPTION) {
            return;
        }

        GeneralHelper.currentDirectory = fc.getCurrentDirectory();
        iif.jTextFieldImageFile.setText(fc.getSelectedFile().getPath());
    }

    private static void insertImage(InsertImageForm iif) {
        // The path can be typed by hand or filled in by the chooser; surrounding blanks are
        // ignored.
        String path = iif.jTextFieldImageFile.getText().trim();

        if (path.isEmpty()) {
            return;
        }

        File imageFile = new File(path);

        // A missing file or a directory makes OK do nothing, leaving the dialog open for a
        // correction.
        if (!imageFile.isFile()) {
            return;
        }

        // copy or scale the image to the temporary directory (the editor references the local file)
        File fileToInsert;

        // The button group makes the choices exclusive and the original option starts selected, so
        // exactly one branch applies; the else branch covers the plain copy.
        if (iif.jRadioButton640.isSelected()) {
            fileToInsert = GeneralHelper.scaleAndSaveImage(640, 480, imageFile);
        } else if (iif.jRadioButton800.isSelected()) {
            fileToInsert = GeneralHelper.scaleAndSaveImage(800, 600, imageFile);
        } else if (iif.jRadioButton1024.isSelected()) {
            fileToInsert = GeneralHelper.scaleAndSaveImage(1024, 768, imageFile);
        } else {
            fileToInsert = GeneralHelper.copyImage(imageFile);
        }

        // When scaling or copying yields no file, the tag points to the user's original file
        // instead.
        if (fileToInsert == null) {
            fileToInsert = imageFile;
        }

        String filePath = fileToInsert.getPath();
        // Clearing the shared buffer drops whatever the caller last built in it.
        iif.sb.setLength(0);

        // "file:///" + path: CreateMailForm takes the path from index 8 when the mail is created
        iif.sb.append("<img src=\"file:///").append(filePath).append("\">");
        String tagToInsert = iif.sb.toString();

        try {
            // Removes selected text first so the image takes its place; the caret then sits where
            // the selection began.
            iif.jTextPaneEditor.replaceSelection("");
            int caretPosition = iif.jTextPaneEditor.getCaretPosition();
            HTMLDocument doc = (HTMLDocument) iif.jTextPaneEditor.getStyledDocument();
            // The enclosing block of the caret's paragraph is what is compared with the body start
            // below.
            Element el = doc.getParagraphElement(caretPosition).getParentElement();

            if (iif.bodyElement != null) {
                int bodyElementStartOffset = iif.bodyElement.getStartOffset();

                // Example: in an empty document the caret is 0 and the body also starts at 0, so
                // the tag becomes the first child of the body rather than going through
                // insertHTML. This path returns without moving focus back to the editor.
                if (caretPosition <= bodyElementStartOffset && el.getStartOffset() <= bodyElementStartOffset) {
                    doc.insertAfterStart(iif.bodyElement, tagToInsert);
                    iif.dispose();
                    return;
                }
            }

            ((HTMLEditorKit) iif.jTextPaneEditor.getEditorKit()).insertHTML(doc, caretPosition, tagToInsert, 0, 0, HTML.Tag.IMG);
        } catch (Throwable ex) {
            // The error is reported and the dialog is still disposed below.
            GeneralHelper.showErrorMessage(iif.currentSession, "insertImage", ex);
        }

        iif.dispose();
        iif.jTextPaneEditor.requestFocusInWindow();
    }

    private void initComponents() {

        buttonGroupImageSettings = new javax.swing.ButtonGroup();
        jPanelImageFile = new javax.swing.JPanel();
        jLabelImageFile = new javax.swing.JLabel();
        jTextFieldImageFile = new javax.swing.JTextField();
        jButtonChooseImageFile = new javax.swing.JButton();
        jPanelImageSettings = new javax.swing.JPanel();
        jRadioButtonOriginal = new javax.swing.JRadioButton();
        jRadioButton640 = new javax.swing.JRadioButton();
        jRadioButton800 = new javax.swing.JRadioButton();
        jRadioButton1024 = new javax.swing.JRadioButton();
        jPanelButtons = new javax.swing.JPanel();
        jButtonOK = new javax.swing.JButton();
        jButtonCancel = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Bild einfügen");

        jPanelImageFile.setBorder(javax.swing.BorderFactory.createEmptyBorder(10, 10, 5, 10));
        jPanelImageFile.setLayout(new java.awt.BorderLayout(5, 0));

        jLabelImageFile.setText("Bilddatei:");
        jPanelImageFile.add(jLabelImageFile, java.awt.BorderLayout.LINE_START);

        jTextFieldImageFile.setColumns(40);
        jPanelImageFile.add(jTextFieldImageFile, java.awt.BorderLayout.CENTER);

        jButtonChooseImageFile.setText("...");
        jButtonChooseImageFile.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                chooseImageFile(InsertImageForm.this);
            }
        });
        jPanelImageFile.add(jButtonChooseImageFile, java.awt.BorderLayout.LINE_END);

        getContentPane().add(jPanelImageFile, java.awt.BorderLayout.PAGE_START);

        jPanelImageSettings.setBorder(javax.swing.BorderFactory.createTitledBorder("Bildeinstellungen"));
        // Four rows, one per radio button.
        jPanelImageSettings.setLayout(new java.awt.GridLayout(4, 1));

        buttonGroupImageSettings.add(jRadioButtonOriginal);
        // Preselecting the copy option guarantees that one option is always selected.
        jRadioButtonOriginal.setSelected(true);
        jRadioButtonOriginal.setText("Kopie (Abmessungen bleiben gleich)");
        jPanelImageSettings.add(jRadioButtonOriginal);

        buttonGroupImageSettings.add(jRadioButton640);
        jRadioButton640.setText("Auf max. 640 x 480 Pixel skalieren");
        jPanelImageSettings.add(jRadioButton640);

        buttonGroupImageSettings.add(jRadioButton800);
        jRadioButton800.setText("Auf max. 800 x 600 Pixel skalieren");
        jPanelImageSettings.add(jRadioButton800);

        buttonGroupImageSettings.add(jRadioButton1024);
        jRadioButton1024.setText("Auf max. 1024 x 768 Pixel skalieren");
        jPanelImageSettings.add(jRadioButton1024);

        getContentPane().add(jPanelImageSettings, java.awt.BorderLayout.CENTER);

        jButtonOK.setText("OK");
        jButtonOK.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                insertImage(InsertImageForm.this);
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
        // Enter triggers OK, including right after typing a path.
        getRootPane().setDefaultButton(jButtonOK);

        pack();
    }

    private javax.swing.ButtonGroup buttonGroupImageSettings;
    private javax.swing.JButton jButtonCancel;
    private javax.swing.JButton jButtonChooseImageFile;
    private javax.swing.JButton jButtonOK;
    private javax.swing.JLabel jLabelImageFile;
    private javax.swing.JPanel jPanelButtons;
    private javax.swing.JPanel jPanelImageFile;
    private javax.swing.JPanel jPanelImageSettings;
    private javax.swing.JRadioButton jRadioButton1024;
    private javax.swing.JRadioButton jRadioButton640;
    private javax.swing.JRadioButton jRadioButton800;
    private javax.swing.JRadioButton jRadioButtonOriginal;
    private javax.swing.JTextField jTextFieldImageFile;
}
