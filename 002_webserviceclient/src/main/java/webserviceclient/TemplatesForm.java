/*
 * Lists the templates of one session, shows the selected one in an editor, and lets the user
 * create, save, rename or delete templates. Each action first asks GeneralHelper and only when
 * that call reports success updates the session's template map through replaceTemplate, then
 * refreshes the list. The session's template HashMap is shared state, and every read or write here
 * synchronizes on it. construct must run initComponents before setLanguage and listTemplates,
 * because both touch the components. Caret positions are shifted by getCaretOffsetOfComposer when
 * loading and saving, so stored positions stay in the composer's coordinates.
 */
package webserviceclient;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

import javax.swing.DefaultListModel;
import javax.swing.JOptionPane;

/**
 * Window to manage the templates of a session: new, change (text, HTML or plain, full quote, caret position),
 * rename and delete; opened from the main window.
 */
public class TemplatesForm extends javax.swing.JDialog {

    /**
     * Set in construct after initComponents but before setLanguage and listTemplates, which both
     * read it.
     */
    private Session currentSession;
    /**
     * Reused buffer handed to the GeneralHelper text conversions.
     */
    private final FBMSStringBuilder sb = FBMSStringBuilder.construct(300);

    private TemplatesForm(java.awt.Frame parent) {
        // Non-modal, so the owner window stays usable while templates are edited.
        super(parent, false);
    }

    public static TemplatesForm construct(Session session, java.awt.Frame owner) {
        TemplatesForm tf = new TemplatesForm(owner);
        // Creates the components and registers the listeners; nothing below may run before it.
        tf.initComponents();
        tf.currentSession = session;

        setLanguage(tf);
        listTemplates(null, tf);

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Centres the dialog: halving by unsigned shift, e.g. a screen 1920 wide and a dialog 700
        // wide give x = 960 - 350 = 610.
        int x = (screenSize.width >>> 1) - (tf.getWidth() >>> 1);
        int y = (screenSize.height >>> 1) - (tf.getHeight() >>> 1);
        tf.setLocation(x, y);
        tf.setIconImage(GeneralHelper.fbmsSmallAppIconImage);

        return tf;
    }

    private static void setLanguage(TemplatesForm tf) {
        HashMap<Integer, String> idTextMapping = Session.getIDTextMapping(tf.currentSession);

        // The session's toString is appended so that dialogs of different sessions can be told
        // apart.
        tf.setTitle(GeneralHelper.getTextInLanguage(idTextMapping, 1450, null) + " - " + tf.currentSession.toString());
        tf.jRadioButtonPlain.setText(GeneralHelper.getTextInLanguage(idTextMapping, 589, null));
        tf.jRadioButtonHTML.setText(GeneralHelper.getTextInLanguage(idTextMapping, 590, null));
        tf.jCheckBoxFullQuote.setText(GeneralHelper.getTextInLanguage(idTextMapping, 1451, null));
        tf.jButtonNew.setText(GeneralHelper.getTextInLanguage(idTextMapping, 1452, null));
        tf.jButtonRename.setText(GeneralHelper.getTextInLanguage(idTextMapping, 1454, null));
        tf.jButtonDelete.setText(GeneralHelper.getTextInLanguage(idTextMapping, 220, null));
        tf.jButtonSave.setText(GeneralHelper.getTextInLanguage(idTextMapping, 265, null));
        tf.jButtonClose.setText(GeneralHelper.getTextInLanguage(idTextMapping, 267, null));
    }

    /** lists the names of the session's templates and selects the given one */
    private static void listTemplates(String templateNameToSelect, TemplatesForm tf) {
        HashMap<String, Template> templates = Session.getTemplates(tf.currentSession);
        ArrayList<String> templateNames;
        // Only the key copy is taken under the map's lock; sorting and filling the model happen
        // outside it.
        synchronized (templates) {
            templateNames = new ArrayList<String>(templates.keySet());
        }
        // Sorted ignoring case, e.g. "b", "A", "c" are listed as "A", "b", "c".
        Collections.sort(templateNames, String.CASE_INSENSITIVE_ORDER);
        DefaultListModel<String> model = new DefaultListModel<String>();
        for (String templateName : templateNames) {
            model.addElement(templateName);
        }
        tf.jListTemplates.setModel(model);
        // A null name, or one not in the model, leaves nothing selected.
        tf.jListTemplates.setSelectedValue(templateNameToSelect, true);
        // Called directly so the editor and buttons match the new model even when no selection
        // event fires.
        handleTemplateSelected(tf);
    }

    private static Template getSelectedTemplate(TemplatesForm tf) {
        String templateName = tf.jListTemplates.getSelectedValue();
        if (templateName == null) {
            return null;
        }
        // Same lock as every other access to the session's templates.
        synchronized (Session.getTemplates(tf.currentSession)) {
            return Session.getTemplates(tf.currentSession).get(templateName);
        }
    }

    /** shows the selected template in the editor */
    private static void handleTemplateSelected(TemplatesForm tf) {
        Template template = getSelectedTemplate(tf);
        // Every editing control and button except New and Close depends on a template being
        // selected.
        boolean selected = template != null;
        tf.jButtonRename.setEnabled(selected);
        tf.jButtonDelete.setEnabled(selected);
        tf.jButtonSave.setEnabled(selected);
        tf.jRadioButtonPlain.setEnabled(selected);
        tf.jRadioButtonHTML.setEnabled(selected);
        tf.jCheckBoxFullQuote.setEnabled(selected);
        tf.jEditorPaneContent.setEnabled(selected);
        if (!selected) {
            tf.jEditorPaneContent.setText("");
            return;
        }
        tf.jRadioButtonHTML.setSelected(Template.getIsHTML(template));
        tf.jRadioButtonPlain.setSelected(!Template.getIsHTML(template));
        tf.jCheckBoxFullQuote.setSelected(Template.getFullQuote(template));
        // The content type is set before the text so the text is read as HTML or plain.
        tf.jEditorPaneContent.setContentType(Template.getIsHTML(template) ? "text/html" : "text/plain");
        tf.jEditorPaneContent.setText(Template.getContent(template));
        // Converts the stored composer caret to this editor, e.g. a plain template stored with
        // caret 5 starts at 4 here.
        int caretPosition = Template.getCaretPosition(template) - getCaretOffsetOfComposer(Template.getIsHTML(template));
        // Clamped to the document, e.g. a plain template with stored caret 0 gives -1 and lands at
        // 0; one past the end lands at the end.
        tf.jEditorPaneContent.setCaretPosition(Math.min(Math.max(caretPosition, 0), tf.jEditorPaneContent.getDocument().getLength()));
    }

    /**
     * The caret position of a template is one in the HTML document of CreateMailForm, which shows a plain template
     * behind the line break its HTML document begins with; the editor here shows a plain template as plain text.
     */
    private static int getCaretOffsetOfComposer(boolean isHTML) {
        // For example, a plain template stored with caret 1 opens here at 0, and saving at 0
        // stores 1 again.
        return isHTML ? 0 : 1;
    }

    /** HTML or plain chosen: the text of the editor is taken over */
    private static void handleContentTypeChanged(TemplatesForm tf) {
        boolean isHTML = tf.jRadioButtonHTML.isSelected();
        // A click on the already selected radio button also fires the listener; nothing is
        // converted then.
        if (isHTML == tf.jEditorPaneContent.getContentType().equals("text/html")) {
            return;
        }
        // The text is read before setContentType, because changing the content type gives the pane
        // a new, empty document.
        String text = tf.jEditorPaneContent.getText();
        if (isHTML) {
            tf.jEditorPaneContent.setContentType("text/html");
            // Plain text is turned into HTML by GeneralHelper.getHTMLText.
            tf.jEditorPaneContent.setText(GeneralHelper.getHTMLText(text, tf.sb));
        } else {
            // The plain text is extracted while the pane still holds the HTML document.
            text = GeneralHelper.extractPlainText(text, tf.sb);
            tf.jEditorPaneContent.setContentType("text/plain");
            tf.jEditorPaneContent.setText(text);
        }
    }

    /** asks for a template name; null if cancelled or refused as the server refuses it (empty or existing) */
    private static String askForNewTemplateName(int titleID, int textID, String oldTemplateName, TemplatesForm tf) {
        HashMap<Integer, String> idTextMapping = Session.getIDTextMapping(tf.currentSession);
        // The input field is preset with the old name; cancelling returns null.
        String templateName = (String) JOptionPane.showInputDialog(tf, GeneralHelper.getFormatedText(GeneralHelper.getTextInLanguage(idTextMapping, textID, null)), GeneralHelper.getTextInLanguage(idTextMapping, titleID, null), JOptionPane.QUESTION_MESSAGE, null, null, oldTemplateName);

        // An unchanged name counts as cancelled; for a new template the old name is "", so empty
        // input ends here without an error message.
        if (templateName == null || templateName.equals(oldTemplateName)) {
            return null;
        }

        boolean exists;
        synchronized (Session.getTemplates(tf.currentSession)) {
            exists = Session.getTemplates(tf.currentSession).containsKey(templateName);
        }

        // Reached with an empty name only when renaming, since an empty new name was already
        // returned above.
        if (templateName.isEmpty() || exists) {
            JOptionPane.showMessageDialog(tf, GeneralHelper.getFormatedText(GeneralHelper.getTextInLanguage(idTextMapping, 1458, new Object[] {templateName})), GeneralHelper.getTextInLanguage(idTextMapping, titleID, null), JOptionPane.ERROR_MESSAGE);
            return null;
        }

        return templateName;
    }

    /**
     * puts the new template in place of the old one into the session's templates (none: the old one was deleted);
     * the last used templates follow it
     */
    private static void replaceTemplate(Template oldTemplate, Template newTemplate, TemplatesForm tf) {
        Session session = tf.currentSession;
        HashMap<String, Template> templates = Session.getTemplates(session);
        synchronized (templates) {
            // Removing before putting keeps one entry when the name is unchanged, as on save, and
            // drops the old key on rename.
            templates.remove(oldTemplate.toString());
            if (newTemplate != null) {
                templates.put(newTemplate.toString(), newTemplate);
            }
        }
        // Each of the four last-used templates that has the old name is pointed at the new
        // template, or set to null when deleting.
        String oldTemplateName = oldTemplate.toString();
        if (Session.getLastUsedTemplateNewMail(session).toString().equals(oldTemplateName)) {
            Session.setLastUsedTemplateNewMail(newTemplate, session);
        }
        if (Session.getLastUsedTemplateReply(session).toString().equals(oldTemplateName)) {
            Session.setLastUsedTemplateReply(newTemplate, session);
        }
        if (Session.getLastUsedTemplateReplyAll(session).toString().equals(oldTemplateName)) {
            Session.setLastUsedTemplateReplyAll(newTemplate, session);
        }
        if (Session.getLastUsedTemplateForward(session).toString().equals(oldTemplateName)) {
            Session.setLastUsedTemplateForward(newTemplate, session);
        }
    }

    private static void handleNewTemplate(TemplatesForm tf) {
        // An empty old name means the input field starts empty.
        String templateName = askForNewTemplateName(1452, 1453, "", tf);

        if (templateName == null) {
            return;
        }

        // New templates start plain, with caret 0, no full quote and empty content, so their
        // Base64 content stays "".
        if (GeneralHelper.addTemplate(Template.constructWithContent(templateName, false, 0, false, ""), tf.currentSession)) {
            listTemplates(templateName, tf);
            // Focus moves to the editor so the new template can be typed at once.
            tf.jEditorPaneContent.requestFocusInWindow();
        }
    }

    /** the template with the text, HTML or plain, full quote and the caret position of the editor */
    private static void handleSaveTemplate(TemplatesForm tf) {
        Template template = getSelectedTemplate(tf);

        if (template == null) {
            return;
        }

        boolean isHTML = tf.jRadioButtonHTML.isSelected();
        // Stores the caret in composer coordinates, e.g. a plain caret at 0 is saved as 1.
        int caretPosition = tf.jEditorPaneContent.getCaretPosition() + getCaretOffsetOfComposer(isHTML);
        // The name is unchanged, so replaceTemplate swaps the entry in place and the list needs no
        // refresh.
        Template changedTemplate = Template.constructWithContent(template.toString(), isHTML, caretPosition, tf.jCheckBoxFullQuote.isSelected(), tf.jEditorPaneContent.getText());

        // The session map is only changed when GeneralHelper.setTemplate reports success.
        if (GeneralHelper.setTemplate(changedTemplate, tf.currentSession)) {
            replaceTemplate(template, changedTemplate, tf);
        }
    }

    private static void handleRenameTemplate(TemplatesForm tf) {
        Template template = getSelectedTemplate(tf);

        if (template == null) {
            return;
        }

        // Preset with the current name; keeping it returns null and renames nothing.
        String newTemplateName = askForNewTemplateName(1454, 1455, template.toString(), tf);

        if (newTemplateName == null) {
            return;
        }

        if (GeneralHelper.renameTemplate(template, newTemplateName, tf.currentSession)) {
            // Rebuilt from the old Base64 content, which construct decodes again, so the renamed
            // template keeps its type, caret, full quote and content.
            replaceTemplate(template, Template.construct(newTemplateName, Template.getIsHTML(template), Template.getCaretPosition(template), Template.getFullQuote(template), Template.getContentBase64Encoded(template)), tf);
            // Refreshed so the list shows the new name in sorted order and selects it.
            listTemplates(newTemplateName, tf);
        }
    }

    private static void handleDeleteTemplate(TemplatesForm tf) {
        Template template = getSelectedTemplate(tf);

        if (template == null) {
            return;
        }

        HashMap<Integer, String> idTextMapping = Session.getIDTextMapping(tf.currentSession);
        // Message 1457 carries the template name, and 1456 is the title.
        int answer = JOptionPane.showConfirmDialog(tf, GeneralHelper.getFormatedText(GeneralHelper.getTextInLanguage(idTextMapping, 1457, new Object[] {template.toString()})), GeneralHelper.getTextInLanguage(idTextMapping, 1456, null), JOptionPane.YES_NO_OPTION);

        if (answer != JOptionPane.YES_OPTION) {
            return;
        }

        // deleteTemplates takes a set of names; only the selected one is put in.
        HashSet<String> templateNamesToDelete = new HashSet<String>();
        templateNamesToDelete.add(template.toString());

        if (GeneralHelper.deleteTemplates(templateNamesToDelete, tf.currentSession)) {
            // A null new template removes the entry and clears any last-used slot that held it.
            replaceTemplate(template, null, tf);
            // Nothing is selected afterwards, so the editing controls are disabled and the editor
            // emptied.
            listTemplates(null, tf);
        }
    }

    private void initComponents() {

        buttonGroupContentType = new javax.swing.ButtonGroup();
        jScrollPaneTemplates = new javax.swing.JScrollPane();
        jListTemplates = new javax.swing.JList<String>();
        jPanelTemplate = new javax.swing.JPanel();
        jPanelOptions = new javax.swing.JPanel();
        jRadioButtonPlain = new javax.swing.JRadioButton();
        jRadioButtonHTML = new javax.swing.JRadioButton();
        jCheckBoxFullQuote = new javax.swing.JCheckBox();
        jScrollPaneContent = new javax.swing.JScrollPane();
        jEditorPaneContent = new javax.swing.JEditorPane();
        jPanelButtons = new javax.swing.JPanel();
        jButtonNew = new javax.swing.JButton();
        jButtonRename = new javax.swing.JButton();
        jButtonDelete = new javax.swing.JButton();
        jButtonSave = new javax.swing.JButton();
        jButtonClose = new javax.swing.JButton();

        // Close only disposes the dialog; unsaved changes in the editor are discarded.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // The German default texts set here and below are replaced by setLanguage in construct.
        setTitle("Vorlagen");

        jListTemplates.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        jListTemplates.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
            public void valueChanged(javax.swing.event.ListSelectionEvent evt) {
                // Intermediate events, e.g. while dragging across the list, are skipped; only the
                // final selection loads a template.
                if (!evt.getValueIsAdjusting()) {
                    handleTemplateSelected(TemplatesForm.this);
                }
            }
        });
        jScrollPaneTemplates.setViewportView(jListTemplates);
        jScrollPaneTemplates.setPreferredSize(new java.awt.Dimension(200, 350));

        getContentPane().add(jScrollPaneTemplates, java.awt.BorderLayout.LINE_START);

        jPanelTemplate.setLayout(new java.awt.BorderLayout());

        jPanelOptions.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));

        buttonGroupContentType.add(jRadioButtonPlain);
        // Only the initial state; handleTemplateSelected sets the buttons from the selected
        // template.
        jRadioButtonPlain.setSelected(true);
        jRadioButtonPlain.setText("Unformatiert");
        // Both radio buttons convert the editor text immediately, before anything is saved.
        jRadioButtonPlain.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                handleContentTypeChanged(TemplatesForm.this);
            }
        });
        jPanelOptions.add(jRadioButtonPlain);

        buttonGroupContentType.add(jRadioButtonHTML);
        jRadioButtonHTML.setText("Formatiert (HTML)");
        jRadioButtonHTML.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                handleContentTypeChanged(TemplatesForm.this);
            }
        });
        jPanelOptions.add(jRadioButtonHTML);

        // Has no listener; its state is only read when saving.
        jCheckBoxFullQuote.setText("Ganze Mail zitieren");
        jPanelOptions.add(jCheckBoxFullQuote);

        jPanelTemplate.add(jPanelOptions, java.awt.BorderLayout.PAGE_START);

        jScrollPaneContent.setViewportView(jEditorPaneContent);
        jScrollPaneContent.setPreferredSize(new java.awt.Dimension(500, 350));

        jPanelTemplate.add(jScrollPaneContent, java.awt.BorderLayout.CENTER);

        getContentPane().add(jPanelTemplate, java.awt.BorderLayout.CENTER);

        jButtonNew.setText("Neue Vorlage");
        jButtonNew.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                handleNewTemplate(TemplatesForm.this);
            }
        });
        jPanelButtons.add(jButtonNew);

        jButtonRename.setText("Umbenennen");
        jButtonRename.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                handleRenameTemplate(TemplatesForm.this);
            }
        });
        jPanelButtons.add(jButtonRename);

        jButtonDelete.setText("Löschen");
        jButtonDelete.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                handleDeleteTemplate(TemplatesForm.this);
            }
        });
        jPanelButtons.add(jButtonDelete);

        jButtonSave.setText("Speichern");
        jButtonSave.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                handleSaveTemplate(TemplatesForm.this);
            }
        });
        jPanelButtons.add(jButtonSave);

        jButtonClose.setText("Schließen");
        jButtonClose.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                dispose();
            }
        });
        jPanelButtons.add(jButtonClose);

        getContentPane().add(jPanelButtons, java.awt.BorderLayout.PAGE_END);

        // Sizes the dialog from the preferred sizes of the list and editor; construct needs this
        // size to centre it.
        pack();
    }

    private javax.swing.ButtonGroup buttonGroupContentType;
    private javax.swing.JButton jButtonClose;
    private javax.swing.JButton jButtonDelete;
    private javax.swing.JButton jButtonNew;
    private javax.swing.JButton jButtonRename;
    private javax.swing.JButton jButtonSave;
    private javax.swing.JCheckBox jCheckBoxFullQuote;
    private javax.swing.JEditorPane jEditorPaneContent;
    private javax.swing.JList<String> jListTemplates;
    private javax.swing.JPanel jPanelButtons;
    private javax.swing.JPanel jPanelOptions;
    private javax.swing.JPanel jPanelTemplate;
    private javax.swing.JRadioButton jRadioButtonHTML;
    private javax.swing.JRadioButton jRadioButtonPlain;
    private javax.swing.JScrollPane jScrollPaneContent;
    private javax.swing.JScrollPane jScrollPaneTemplates;
}
