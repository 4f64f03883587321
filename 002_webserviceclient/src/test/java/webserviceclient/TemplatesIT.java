/*
 * Runs integration tests of mail templates against the logged-in main window. One test creates a
 * template in the templates window and checks the server copy and the Reply popup of a viewer
 * opened beforehand. The other test stores a template on the server and picks it from the New mail
 * button's popup. The form and session are set once before all tests, and all Swing access runs
 * through onEDT. After each test, cleanUp disposes the opened windows, resets the remembered new
 * mail template and deletes both template names.
 */
package webserviceclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static webserviceclient.MainWindowIT.await;
import static webserviceclient.MainWindowIT.awaitDialog;
import static webserviceclient.MainWindowIT.awaitRow;
import static webserviceclient.MainWindowIT.awaitWindow;
import static webserviceclient.MainWindowIT.click;
import static webserviceclient.MainWindowIT.clickLater;
import static webserviceclient.MainWindowIT.field;
import static webserviceclient.MainWindowIT.find;
import static webserviceclient.MainWindowIT.mail;
import static webserviceclient.MainWindowIT.onEDT;
import static webserviceclient.MainWindowIT.sendMail;

import java.awt.Component;
import java.awt.Window;
import java.util.Arrays;
import java.util.HashSet;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTextPane;
import javax.swing.text.Document;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Templates made in the templates window (Extras ▸ Templates) and chosen in the template menu of the
 * New mail button, in the client started and logged in as main does it.
 */
class TemplatesIT {

    /**
     * A base-36 suffix of nanoTime, so this run's subjects and template names can't match
     * leftovers from earlier runs on the same server, and cleanUp can delete exactly these names.
     */
    private static final String id = Long.toString(System.nanoTime(), 36);
    private static WebServiceClientForm form;
    private static Session session;

    /** the client started as main starts it; a session of its own shown in the main window (other classes end theirs) */
    @BeforeAll
    static void logIn() throws Exception {
        MainWindowIT.login();
        // A second login made after the main window's own; the assertion below checks that this
        // session became the window's current one, since templates are read, added and deleted
        // through it.
        session = ClientTestSupport.login(TestServer.postmasterPassword);
        form = WebServiceClientForm.webServiceClientForm;
        onEDT(() -> {
            form.setVisible(true); // a class before may have put an unshown main window in place
            return null;
        });
        assertEquals(session, WebServiceClientForm.getCurrentSession(form));
    }

    /** closes the windows the test opened, forgets the last used new mail template and deletes the test's templates */
    @AfterEach
    void cleanUp() throws Exception {
        onEDT(() -> {
            for (Window window : Window.getWindows()) {
                // Only showing windows of these types are disposed, and the main window is never
                // one of them. Any JDialog counts, so an option pane a failed test left open is
                // closed too.
                if (window.isShowing() && (window instanceof TemplatesForm || window instanceof ViewMailForm || window instanceof CreateMailForm || window instanceof JDialog)) {
                    window.dispose();
                }
            }
            return null;
        });
        // The second test checks what was remembered, so the value is reset to keep it from
        // leaking into later tests.
        Session.setLastUsedTemplateNewMail(null, session);
        // Both names are passed whichever test ran; a name that doesn't exist is simply in the
        // set.
        GeneralHelper.deleteTemplates(new HashSet<String>(Arrays.asList("Made " + id, "New mail " + id)), session);
    }

    /**
     * Scans only the popup's direct children for a Template whose toString equals the name. It
     * returns null when there is none, so callers assert on the result.
     */
    private static Template item(JPopupMenu popup, String templateName) {
        for (Component c : popup.getComponents()) {
            if (c instanceof Template && c.toString().equals(templateName)) {
                return (Template) c;
            }
        }
        return null;
    }

    /** a template made and written in the window is on the server and in the Reply menu of a viewer opened before */
    @Test
    void aTemplateMadeInTheWindowIsOnTheServerAndInTheReplyMenu() throws Exception {
        String subject = "TP reply " + id, name = "Made " + id, text = "Kind regards TEMPLATEWORD" + id;
        // The viewer is opened before the template exists, so the Reply menu check below shows
        // that templates made later still reach an open viewer.
        sendMail(mail("Anna <anna@example.org>", null, subject, "Content-Type: text/plain\r\n\r\nto be replied\r\n"));
        MainWindowIT.selectInbox(form);
        awaitRow(form, subject);
        ViewMailForm viewer = ViewMailIT.open(form, subject);

        click(form, "jMenuItemTemplates");
        TemplatesForm templates = awaitWindow(TemplatesForm.class, f -> true, "templates window");
        // clickLater is used because New opens a modal input dialog, which would block a waiting
        // EDT call.
        clickLater(templates, "jButtonNew");
        JDialog input = awaitDialog(d -> find(d, JOptionPane.class) != null, "name of the new template");
        onEDT(() -> {
            JOptionPane pane = find(input, JOptionPane.class);
            // The input must be set before the value; setting the OK value closes the pane, and
            // the name the dialog returns is then the one given here.
            pane.setInputValue(name);
            pane.setValue(Integer.valueOf(JOptionPane.OK_OPTION));
            return null;
        });
        JList list = (JList) field(templates, "jListTemplates");
        // The new name becoming the list's selection is the sign that the template was created;
        // the test polls for it for up to 20000 ms.
        await(() -> onEDT(() -> name.equals(list.getSelectedValue())), 20000, "the new template selected");
        JEditorPane editor = (JEditorPane) field(templates, "jEditorPaneContent");
        // Writes the text, puts the caret at offset 5, ticks full quote and saves, all in one EDT
        // call so the save sees every change.
        onEDT(() -> {
            editor.setText(text);
            editor.setCaretPosition(5);
            ((JCheckBox) field(templates, "jCheckBoxFullQuote")).setSelected(true);
            ((JButton) field(templates, "jButtonSave")).doClick(0);
            return null;
        });

        Template stored = GeneralHelper.getTemplates(session).get(name);
        assertNotNull(stored, "template on the server");
        assertEquals(text, Template.getContent(stored));
        assertFalse(Template.getIsHTML(stored));
        // The caret was set to 5 in the plain editor, so 6 is the value expected on the server.
        assertEquals(5 + 1, Template.getCaretPosition(stored), "caret in the composer's HTML document, behind its leading line break");
        assertTrue(Template.getFullQuote(stored));

        JPopupMenu popup = (JPopupMenu) field(viewer, "jPopupMenuEditMailButtons");
        JButton reply = (JButton) field(viewer, "jButtonReply");
        Template item = onEDT(() -> {
            // The popup is shown before its children are scanned, so the items read are the ones
            // the viewer offers when the menu opens; it is hidden again before returning.
            popup.show(reply, 0, 0);
            Template found = item(popup, name);
            popup.setVisible(false);
            return found;
        });
        assertNotNull(item, "template in the Reply menu");
        assertEquals(text, Template.getContent(item));
    }

    /** a template chosen in the New mail button's menu opens a new mail with its text and is remembered */
    @Test
    void aNewMailThroughTheTemplateMenuCarriesTheTemplatesText() throws Exception {
        String name = "New mail " + id;
        // The template is stored directly on the server, without the templates window; addTemplate
        // must report success.
        assertTrue(GeneralHelper.addTemplate(Template.constructWithContent(name, false, 0, false, "Hello NEWMAILWORD" + id), session));
        JButton newMail = (JButton) field(form, "jButtonNewMail");
        // The template menu is the button's component popup; a null here means the button has no
        // template menu.
        JPopupMenu popup = newMail.getComponentPopupMenu();
        assertNotNull(popup, "template menu of the New mail button");
        onEDT(() -> {
            popup.show(newMail, 0, 0);
            Template item = item(popup, name);
            popup.setVisible(false);
            assertNotNull(item, "template in the New mail menu");
            // doClick(0) fires the item at once, with no visible press delay.
            item.doClick(0);
            return null;
        });
        // Waits for a composer whose editor text holds the template's word. An exception while the
        // form is still being built counts as not yet.
        awaitWindow(CreateMailForm.class, f -> {
            try {
                Document document = ((JTextPane) field(f, "jTextPaneEditor")).getDocument();
                return document.getText(0, document.getLength()).contains("NEWMAILWORD" + id);
            } catch (Exception e) {
                return false;
            }
        }, "new mail with the template's text");
        // The chosen template is remembered as the last used for new mails; cleanUp resets it
        // after the test.
        assertEquals(name, Session.getLastUsedTemplateNewMail(session).toString());
    }
}
