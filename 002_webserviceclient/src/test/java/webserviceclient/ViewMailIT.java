/*
 * Runs integration tests of the mail viewer opened from the main window: reading, switching
 * content type, stepping, source view, copying, replying, forwarding, attachments, .eml files and
 * the black/white lists. Before all tests it starts the test server and makes a temp folder for
 * written files. It then submits three mails (plain, multipart/alternative, multipart/mixed with
 * two attachments), logs in and waits for their inbox rows. Each test opens a viewer through
 * open(), which selects the row and clicks Mail ▸ Open. Results are read from Swing components via
 * onEDT, from the server's account in this JVM or from the files written. After each test the
 * opened windows are disposed, and an error pane that was showing fails the test.
 */
package webserviceclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static webserviceclient.MainWindowIT.await;
import static webserviceclient.MainWindowIT.awaitDialog;
import static webserviceclient.MainWindowIT.awaitMessage;
import static webserviceclient.MainWindowIT.awaitRow;
import static webserviceclient.MainWindowIT.awaitWindow;
import static webserviceclient.MainWindowIT.click;
import static webserviceclient.MainWindowIT.clickLater;
import static webserviceclient.MainWindowIT.field;
import static webserviceclient.MainWindowIT.find;
import static webserviceclient.MainWindowIT.mail;
import static webserviceclient.MainWindowIT.mailTable;
import static webserviceclient.MainWindowIT.onEDT;
import static webserviceclient.MainWindowIT.rowOf;
import static webserviceclient.MainWindowIT.sendMail;

import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.Document;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The mail viewer ViewMailForm as the main window opens it (Mail ▸ Open on the selected row):
 * reading, reply/forward, attachments, .eml files and the black/white list. The mails are submitted beforehand by
 * authenticated SMTP; results are read from the server (its account data in this JVM) or from the files written.
 */
class ViewMailIT {

    /**
     * The run's unique suffix; every subject, address and file name carries it, so rows, search
     * hits and server entries from other runs never match.
     */
    private static final String id = Long.toString(System.nanoTime(), 36);
    private static final String plainSubject = "VM plain " + id;
    private static final String htmlSubject = "VM html " + id;
    private static final String attachmentSubject = "VM attachments " + id;
    private static final String sender = "anna-" + id + "@example.org";
    /**
     * Both addresses appear only as recipients of the plain mail. The reply test expects blocked
     * to be missing from Reply but present in Reply all, and the list test selects both in the
     * header.
     */
    private static final String blocked = "blocked-" + id + "@spam.example";
    private static final String trusted = "trusted-" + id + "@white.example";
    private static WebServiceClientForm form;
    private static File folder;

    @BeforeAll
    static void sendTheMailsAndLogIn() throws Exception {
        TestServer.start();
        // Saved attachments, .eml files and the overwrite case are written here, under target/.
        folder = Files.createTempDirectory(Paths.get("target"), "viewmail").toFile().getAbsoluteFile();
        // To holds a display-named address and a bare one, so the header and Reply all both carry
        // the blocked and trusted addresses.
        sendMail(mail("Anna Sender <" + sender + ">", "Block Me <" + blocked + ">, " + trusted, plainSubject,
                "Content-Type: text/plain; charset=UTF-8\r\n\r\nPlain body PLAINWORD" + id + "\r\nsecond line\r\n"));
        // The two alternatives carry different words (PLAINPART, HTMLPART), so the test can tell
        // which part the viewer shows.
        sendMail(mail("Anna Sender <" + sender + ">", null, htmlSubject,
                "Content-Type: multipart/alternative; boundary=\"b1" + id + "\"\r\n\r\n--b1" + id
                + "\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\nPlain part PLAINPART" + id + "\r\n--b1" + id
                + "\r\nContent-Type: text/html; charset=UTF-8\r\n\r\n<html><body><p>HTML part <b>HTMLPART" + id + "</b> "
                + new String("Grüße".getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1) + "</p></body></html>\r\n--b1" + id + "--\r\n")); // its UTF-8 bytes: sendMail writes a char a byte
        // The calendar entry is found later by its SUMMARY text, "Meeting " plus the id.
        String ics = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//client.test//EN\r\nBEGIN:VEVENT\r\nUID:" + id + "@client.test\r\n"
                + "DTSTART:20301015T100000Z\r\nDTEND:20301015T110000Z\r\nSUMMARY:Meeting " + id + "\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";
        // A text body plus two base64 attachments, named notes-<id>.txt and meeting-<id>.ics;
        // tests select and check them by these file names.
        sendMail(mail("Anna Sender <" + sender + ">", null, attachmentSubject,
                "Content-Type: multipart/mixed; boundary=\"m1" + id + "\"\r\n\r\n--m1" + id
                + "\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\nSee the attachments ATTWORD" + id + "\r\n--m1" + id
                + "\r\nContent-Type: text/plain; name=\"notes-" + id + ".txt\"\r\nContent-Disposition: attachment; filename=\"notes-" + id
                + ".txt\"\r\nContent-Transfer-Encoding: base64\r\n\r\n" + base64("Notes content " + id + "\r\n") + "\r\n--m1" + id
                + "\r\nContent-Type: text/calendar; charset=UTF-8; name=\"meeting-" + id + ".ics\"\r\nContent-Disposition: attachment; filename=\"meeting-"
                + id + ".ics\"\r\nContent-Transfer-Encoding: base64\r\n\r\n" + base64(ics) + "\r\n--m1" + id + "--\r\n"));
        // Login happens after sending, and each row is awaited, so every test can assume all three
        // mails are in the inbox.
        form = MainWindowIT.login();
        MainWindowIT.selectInbox(form);
        awaitRow(form, plainSubject);
        awaitRow(form, htmlSubject);
        awaitRow(form, attachmentSubject);
    }

    /** closes the windows the test opened; an error message left open fails the test */
    @AfterEach
    void closeTheWindows() throws Exception {
        // The message of an error-type pane is captured before the windows are disposed; if
        // several are showing, the last one found wins. The windows are closed either way, and the
        // assertion fails afterwards.
        String error = onEDT(() -> {
            String message = null;
            for (Window window : Window.getWindows()) {
                javax.swing.JOptionPane pane = window instanceof JDialog && window.isShowing() ? find((JDialog) window, javax.swing.JOptionPane.class) : null;
                if (pane != null && pane.getMessageType() == javax.swing.JOptionPane.ERROR_MESSAGE) {
                    message = String.valueOf(pane.getMessage());
                }
                // Any JDialog counts, so file choosers and questions left open by a failed step
                // are closed as well.
                if (window.isShowing() && (window instanceof ViewMailForm || window instanceof CreateMailForm || window instanceof ContentViewer
                        || window instanceof SearchMailsForm || window instanceof JDialog)) {
                    window.dispose();
                }
            }
            return message;
        });
        assertEquals(null, error, "error message shown");
    }

    /**
     * The MIME encoder breaks the output into CRLF-separated lines of at most 76 characters, as
     * the base64 parts of the mails require.
     */
    private static String base64(String text) {
        return Base64.getMimeEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static ViewMailForm open(String subject) throws Exception {
        return open(form, subject);
    }

    /** selects the mail in the main window and opens it with Mail ▸ Open */
    static ViewMailForm open(WebServiceClientForm form, String subject) throws Exception {
        // TemplatesIT shares this opener; the row is found by subject and made the only selection
        // before the menu is clicked.
        JTable table = mailTable(form);
        onEDT(() -> {
            int row = rowOf(table, subject);
            table.getSelectionModel().setSelectionInterval(row, row);
            return null;
        });
        click(form, "jMenuItemOpenMail");
        // Matching the title prefix "subject - " keeps a viewer of another mail from being taken
        // for this one.
        return awaitWindow(ViewMailForm.class, f -> f.getTitle().startsWith(subject + " - "), "viewer of " + subject);
    }

    /**
     * A JTextPane is read through its document, so an HTML body yields its rendered text rather
     * than its markup; other text components are read with getText.
     */
    private static String text(Object owner, String name) throws Exception {
        Object component = field(owner, name);
        return onEDT(() -> {
            if (component instanceof JTextPane) {
                Document document = ((JTextPane) component).getDocument();
                return document.getText(0, document.getLength());
            }
            return ((javax.swing.text.JTextComponent) component).getText();
        });
    }

    /**
     * Searches the attachment model by MailPart file name. It throws inside the EDT call when the
     * name is absent, so the test fails with the name.
     */
    private static void selectAttachment(ViewMailForm viewer, String fileName) throws Exception {
        JList list = (JList) field(viewer, "jListAttachments");
        onEDT(() -> {
            DefaultListModel model = (DefaultListModel) list.getModel();
            for (int i = 0; i < model.size(); i++) {
                if (fileName.equals(MailPart.getFileName((MailPart) model.get(i)))) {
                    list.setSelectedIndex(i);
                    return null;
                }
            }
            throw new AssertionError(fileName + " not in the attachment list");
        });
    }

    /** waits for the modal file chooser, chooses the file and approves (later in the EDT: approving may ask) */
    private static JFileChooser choose(File file) throws Exception {
        // Approval is posted with invokeLater and not waited for, because approving may open a
        // modal question that would block a waiting EDT call. The chooser is returned so callers
        // can check whether it stays open.
        JDialog dialog = awaitDialog(d -> find(d, JFileChooser.class) != null, "file chooser");
        JFileChooser chooser = find(dialog, JFileChooser.class);
        SwingUtilities.invokeLater(() -> {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
        return chooser;
    }

    private static CreateMailForm awaitComposer(String subject) throws Exception {
        // A composer is matched by the exact text of its subject field; an exception while reading
        // counts as no match.
        return awaitWindow(CreateMailForm.class, f -> {
            try {
                return subject.equals(((JTextField) field(f, "jTextFieldSubject")).getText());
            } catch (Exception e) {
                return false;
            }
        }, "composer '" + subject + "'");
    }

    /**
     * The server's admin account in this JVM; its files, calendar and lists are read directly for
     * the assertions.
     */
    private static mailservice.MailServiceAccount postmaster() {
        return mailservice.ApplicationData.getAdminAccount(mailservice.GeneralHelper.applicationData);
    }

    /** Plain and HTML mails, the plain/html switch, next/previous with the main window's selection, source view, copy. */
    @Test
    void readsMailsStepsShowsTheSourceAndCopies() throws Exception {
        ViewMailForm plain = open(plainSubject);
        assertTrue(text(plain, "jTextPaneMailBody").contains("PLAINWORD" + id));
        assertTrue(text(plain, "jTextPaneMailHeader").contains(sender));
        onEDT(() -> { plain.dispose(); return null; });

        ViewMailForm viewer = open(htmlSubject);
        // The initial view is read first, and the word expected after toggling is derived from it,
        // so the test holds whichever view is the default.
        boolean html = onEDT(() -> ((javax.swing.JCheckBoxMenuItem) field(viewer, "jCheckBoxMenuItemContentType")).isSelected());
        String body = text(viewer, "jTextPaneMailBody");
        assertTrue(body.contains((html ? "HTMLPART" : "PLAINPART") + id), body);
        click(viewer, "jCheckBoxMenuItemContentType");
        body = text(viewer, "jTextPaneMailBody");
        assertTrue(body.contains((html ? "PLAINPART" : "HTMLPART") + id), body);

        // copy: select all, copy: the system clipboard holds the text
        click(viewer, "jMenuItemSelectAllMailBody");
        click(viewer, "jMenuItemCopyMailBody");
        // "PART" plus the id matches either alternative, since the view shown at copy time depends
        // on the default.
        String copied = onEDT(() -> (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
        assertTrue(copied.contains("PART" + id), copied);

        // source view
        click(viewer, "jMenuItemShowMailSourceComplete");
        ContentViewer source = awaitWindow(ContentViewer.class, c -> true, "source view");
        String sourceText = onEDT(() -> ((JTextArea) field(source, "jTextAreaContent")).getText());
        assertTrue(sourceText.contains("Subject: " + htmlSubject), sourceText);
        assertTrue(sourceText.contains("<b>HTMLPART" + id + "</b> Grüße"), sourceText); // the part read in its own charset

        // next (or previous at the end of the list): the viewer shows the neighbour row and the main window selects it
        JTable table = mailTable(form);
        // Stepping goes forward when Next is enabled and back otherwise. For example, with the
        // HTML mail on row 5 and Next disabled, the neighbour is row 4 and Previous is clicked.
        int row = onEDT(() -> rowOf(table, htmlSubject));
        boolean next = onEDT(() -> ((javax.swing.JButton) field(viewer, "jButtonNextMail")).isEnabled());
        int neighbour = next ? row + 1 : row - 1;
        // The neighbour's subject is read from the table's mail, because the viewer title must
        // start with it.
        String neighbourSubject = onEDT(() -> Mail.getSubject(GeneralHelper.getMail(neighbour, table)));
        click(viewer, next ? "jButtonNextMail" : "jButtonPreviousMail");
        assertTrue(viewer.getTitle().startsWith(neighbourSubject + " - "), viewer.getTitle());
        // The main window's selection follows the viewer to the neighbour row.
        assertEquals(neighbour, (int) onEDT(() -> table.getSelectedRow()));
        // The opposite button steps back, so the viewer must show the HTML mail again.
        click(viewer, next ? "jButtonPreviousMail" : "jButtonNextMail");
        assertTrue(viewer.getTitle().startsWith(htmlSubject + " - "), viewer.getTitle());
    }

    /** Reply, reply all with a chosen template, forward (with the attachments) and forward as attachment (search window). */
    @Test
    void repliesAndForwardsOpenAFilledComposer() throws Exception {
        Session session = MainWindowIT.session();
        // The language texts read with these IDs are the prefixes the composer subjects are
        // expected to start with, followed by ": ".
        String re = GeneralHelper.getTextInLanguage(Session.getIDTextMapping(session), 600, null) + ": ";
        String fw = GeneralHelper.getTextInLanguage(Session.getIDTextMapping(session), 601, null) + ": ";

        ViewMailForm viewer = open(plainSubject);
        click(viewer, "jButtonReply");
        CreateMailForm reply = awaitComposer(re + plainSubject);
        // Reply closes the viewer, so it is no longer displayable.
        assertFalse(viewer.isDisplayable());
        String to = text(reply, "jTextAreaTo");
        // Reply answers only the sender; the other recipients, the blocked address among them, are
        // left out.
        assertTrue(to.contains(sender) && !to.contains(blocked), to);
        assertTrue(text(reply, "jTextPaneEditor").contains("PLAINWORD" + id));
        onEDT(() -> { reply.dispose(); return null; });

        // reply all with a template chosen in the popup of the button
        Template template = Template.constructWithContent("Greeting " + id, false, 0, true, "Dear Anna TEMPLATEWORD" + id);
        // The template is stored on the server before the viewer opens, so the viewer's popup
        // lists it.
        assertTrue(GeneralHelper.addTemplate(template, session));
        ViewMailForm viewerAll = open(plainSubject);
        JPopupMenu popup = (JPopupMenu) field(viewerAll, "jPopupMenuEditMailButtons");
        javax.swing.JButton replyAll = (javax.swing.JButton) field(viewerAll, "jButtonReplyAll");
        Template item = onEDT(() -> {
            popup.show(replyAll, 0, 0);
            for (java.awt.Component c : popup.getComponents()) {
                if (c instanceof Template && c.toString().equals("Greeting " + id)) {
                    return (Template) c;
                }
            }
            return null;
        });
        assertNotNull(item);
        // The item is clicked before the popup is hidden, in the same EDT call.
        onEDT(() -> { item.doClick(0); popup.setVisible(false); return null; });
        CreateMailForm all = awaitComposer(re + plainSubject);
        String toAll = text(all, "jTextAreaTo");
        // Reply all keeps every recipient, the blocked and trusted addresses included, along with
        // the sender.
        assertTrue(toAll.contains(sender) && toAll.contains(blocked) && toAll.contains(trusted), toAll);
        String editor = text(all, "jTextPaneEditor");
        assertTrue(editor.contains("TEMPLATEWORD" + id) && editor.contains("PLAINWORD" + id), editor);
        assertTrue(onEDT(() -> ((javax.swing.JRadioButtonMenuItem) field(all, "jRadioButtonMenuItemPlain")).isSelected()));
        // Choosing a template from this popup remembers it as the last used for reply all.
        assertEquals("Greeting " + id, Session.getLastUsedTemplateReplyAll(session).toString());
        onEDT(() -> { all.dispose(); return null; });

        // forward: the attachments come along
        ViewMailForm viewerForward = open(attachmentSubject);
        click(viewerForward, "jButtonForward");
        CreateMailForm forward = awaitComposer(fw + attachmentSubject);
        // A forward starts with no recipient; trim ignores whitespace the field may hold.
        assertEquals("", text(forward, "jTextAreaTo").trim());
        assertTrue(text(forward, "jTextPaneEditor").contains("ATTWORD" + id));
        // The attachment file names are joined with ';' so both can be checked in one string.
        String names = onEDT(() -> {
            DefaultListModel model = (DefaultListModel) ((JList) field(forward, "jListAttachments")).getModel();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < model.size(); i++) {
                sb.append(MailPart.getFileName((MailPart) model.get(i))).append(';');
            }
            return sb.toString();
        });
        assertTrue(names.contains("notes-" + id + ".txt") && names.contains("meeting-" + id + ".ics"), names);
        onEDT(() -> { forward.dispose(); return null; });

        // forward as attachment: Mail ▸ Search, the found mail, "Als Anlage weiterleiten"
        click(form, "jMenuItemSearchMails");
        SearchMailsForm search = awaitWindow(SearchMailsForm.class, s -> true, "search window");
        onEDT(() -> { ((JTextField) field(search, "jTextFieldSubject")).setText(attachmentSubject); return null; });
        click(search, "jButtonStartSearch");
        JTable found = (JTable) field(search, "jTableMails");
        // The unique subject means exactly one hit is expected; the test polls for up to 10000 ms.
        await(() -> onEDT(() -> found.getRowCount() == 1), 10000, "search result");
        onEDT(() -> { found.setRowSelectionInterval(0, 0); return null; });
        click(search, "jMenuItemForwardAsAttachment");
        // The composer is recognised by having exactly one attachment, the forwarded mail.
        CreateMailForm asAttachment = awaitWindow(CreateMailForm.class, f -> {
            try {
                return ((DefaultListModel) ((JList) field(f, "jListAttachments")).getModel()).size() == 1;
            } catch (Exception e) {
                return false;
            }
        }, "composer with the mail attached");
        MailPart attached = onEDT(() -> (MailPart) ((DefaultListModel) ((JList) field(asAttachment, "jListAttachments")).getModel()).get(0));
        assertEquals("message/rfc822", MailPart.getContentType(attached));
        assertEquals(attachmentSubject + ".eml", MailPart.getFileName(attached));
        // The attached file's bytes are decoded as ISO-8859-1 so every byte maps to one char, and
        // the raw Subject header can be searched.
        assertTrue(new String(Files.readAllBytes(MailPart.getFile(attached).toPath()), StandardCharsets.ISO_8859_1).contains("Subject: " + attachmentSubject));
    }

    /** An attachment saved to a folder, uploaded into the file store, and an .ics attachment added to the calendar. */
    @Test
    void savesUploadsAndAddsAttachmentsToTheCalendar() throws Exception {
        ViewMailForm viewer = open(attachmentSubject);
        selectAttachment(viewer, "notes-" + id + ".txt");
        File saved = new File(folder, "saved-" + id + ".txt");
        // clickLater is used because saving opens a modal chooser, which is answered by choose()
        // from this thread.
        clickLater(viewer, "jMenuItemSaveAttachment");
        choose(saved);
        // The approval runs later in the EDT, so the test waits up to 10000 ms for the file to get
        // content.
        await(() -> saved.length() > 0, 10000, "saved attachment");
        // The base64 part must be saved decoded, exactly as the original text including its CRLF.
        assertEquals("Notes content " + id + "\r\n", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));

        selectAttachment(viewer, "notes-" + id + ".txt");
        click(viewer, "jMenuItemUploadAttachment");
        await(() -> {
            // The account's file map is iterated while holding its monitor, and polled up to 15000
            // ms because the upload completes after the click returns.
            synchronized (mailservice.MailServiceAccount.getFiles(postmaster())) {
                for (mailservice.FileInfo file : mailservice.MailServiceAccount.getFiles(postmaster()).values()) {
                    if (file.fileName.toString().equals("notes-" + id + ".txt")) {
                        return true;
                    }
                }
            }
            return false;
        }, 15000, "uploaded attachment in the server's files");

        selectAttachment(viewer, "meeting-" + id + ".ics");
        click(viewer, "jMenuItemAddToCalendar");
        await(() -> {
            // Same wait for the calendar: an entry whose summary is the ICS SUMMARY text shows
            // that the .ics attachment was added.
            synchronized (mailservice.MailServiceAccount.getCalendar(postmaster())) {
                for (mailservice.CalendarEntry entry : mailservice.MailServiceAccount.getCalendar(postmaster()).values()) {
                    if (entry.summary.toString().equals("Meeting " + id)) {
                        return true;
                    }
                }
            }
            return false;
        }, 15000, "calendar entry on the server");
    }

    /** The mail saved as .eml and opened again from the file in a viewer. */
    @Test
    void savesAMailAsEmlAndOpensIt() throws Exception {
        ViewMailForm viewer = open(plainSubject);
        File eml = new File(folder, "plain-" + id); // the .eml filter adds the suffix
        clickLater(viewer, "jMenuItemSaveAs");
        choose(eml);
        // The saved file is therefore expected under the name with .eml appended.
        File written = new File(folder, "plain-" + id + ".eml");
        await(() -> written.length() > 0, 10000, "saved .eml");
        String source = new String(Files.readAllBytes(written.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(source.contains("Subject: " + plainSubject) && source.contains("PLAINWORD" + id), source);
        onEDT(() -> { viewer.dispose(); return null; });

        ViewMailForm other = open(htmlSubject);
        // Opening a file in an existing viewer replaces its mail, so the title switching to the
        // plain subject shows that the file was read.
        clickLater(other, "jMenuItemOpenMailFile");
        choose(written);
        await(() -> other.getTitle().startsWith(plainSubject + " - "), 10000, "the opened .eml in the viewer");
        assertTrue(text(other, "jTextPaneMailBody").contains("PLAINWORD" + id));
        // A mail opened from a file has no table row after it, so Next is disabled.
        assertFalse(onEDT(() -> ((javax.swing.JButton) field(other, "jButtonNextMail")).isEnabled()));
    }

    /** Addresses selected in the header go to the server's blacklist and whitelist (and the session's lists). */
    @Test
    void headerAddressesGoToTheBlackAndWhitelist() throws Exception {
        ViewMailForm viewer = open(plainSubject);
        JTextPane header = (JTextPane) field(viewer, "jTextPaneMailHeader");
        // Each pair holds an address and the menu item that adds the header selection to one list;
        // the address is selected first, then the item is clicked.
        for (String[] list : new String[][]{{blocked, "jMenuItemAddAddressesToBlacklist"}, {trusted, "jMenuItemAddAddressesToWhitelist"}}) {
            onEDT(() -> {
                String text = header.getDocument().getText(0, header.getDocument().getLength());
                // The first occurrence is selected. For example, an address 30 chars long that
                // starts at offset 40 gives the selection 40 to 70.
                int start = text.indexOf(list[0]);
                header.select(start, start + list[0].length());
                return null;
            });
            click(viewer, list[1]);
        }
        Session session = MainWindowIT.session();
        // Both the session's lists and the server account's lists must hold the addresses; the
        // server's lists compare FBMSString values, not Strings.
        assertTrue(Session.getBlacklist(session).contains(blocked));
        assertTrue(Session.getWhitelist(session).contains(trusted));
        assertTrue(mailservice.MailServiceAccount.getBlacklist(postmaster()).contains(mailservice.FBMSString.construct(blocked)));
        assertTrue(mailservice.MailServiceAccount.getWhitelist(postmaster()).contains(mailservice.FBMSString.construct(trusted)));
        // The trusted address must not have reached the blacklist, so each item adds only the
        // current selection.
        assertFalse(mailservice.MailServiceAccount.getBlacklist(postmaster()).contains(mailservice.FBMSString.construct(trusted)));
    }

    /** Error paths: saving onto an existing file asks first (No keeps it); a mail saved into a missing folder shows the error. */
    @Test
    void errorPathsAskBeforeOverwritingAndShowCopyErrors() throws Exception {
        ViewMailForm viewer = open(attachmentSubject);
        selectAttachment(viewer, "notes-" + id + ".txt");
        File existing = new File(folder, "existing-" + id + ".txt");
        // Known content, so the test can show that answering No leaves the file untouched.
        Files.write(existing.toPath(), "keep me".getBytes(StandardCharsets.UTF_8));
        clickLater(viewer, "jMenuItemSaveAttachment");
        JFileChooser chooser = choose(existing);
        // The question is recognised by its message naming the existing file.
        JDialog ask = awaitDialog(d -> {
            javax.swing.JOptionPane pane = find(d, javax.swing.JOptionPane.class);
            return pane != null && String.valueOf(pane.getMessage()).contains(existing.getName());
        }, "overwrite question");
        // Answering No must close the question but keep the chooser open for another choice;
        // cancelling then ends the save.
        onEDT(() -> { find(ask, javax.swing.JOptionPane.class).setValue(Integer.valueOf(javax.swing.JOptionPane.NO_OPTION)); return null; });
        await(() -> !ask.isShowing(), 5000, "question closed");
        assertTrue(onEDT(() -> chooser.isShowing()), "the chooser stays open after No");
        onEDT(() -> { chooser.cancelSelection(); return null; });
        assertEquals("keep me", new String(Files.readAllBytes(existing.toPath()), StandardCharsets.UTF_8));

        clickLater(viewer, "jMenuItemSaveAs");
        // The target lies in a folder that doesn't exist, so writing fails and an error message
        // naming that folder is expected.
        choose(new File(folder, "missing-" + id + "/mail.eml"));
        String message = awaitMessage("copyMailFile");
        assertTrue(message.contains("missing-" + id), message);
    }
}
