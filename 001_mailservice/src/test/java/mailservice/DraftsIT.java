/*
 * Drives the save extension first over plain SMTP and then over SMTPS, and then reads the
 * administrator's Drafts folder straight from the shared application data to confirm the
 * replacement. Both helpers lock the folder while they go through its mails and match subjects by
 * exact text; only the awaiting one waits.
 */
package mailservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import org.junit.jupiter.api.Test;

/**
 * The SMTP save extension of FB-MailService ("RCPT TO:&lt;save&gt;", "DATA [mailID]") stores and replaces drafts in
 * the Drafts folder, as the WebServiceClient's "save in Drafts" does.
 */
class DraftsIT {

    /** @return the ID of a mail with this subject in the folder, waiting up to 20 s for it, or null */
    static String awaitMailWithSubject(Folder folder, String subject) throws Exception {
        // Polls every 100 ms until 20 s have passed, so a draft that reaches the folder a little
        // after the SMTP answer is still found.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            synchronized (folder) {
                for (FolderMailInfo fMailInfo : Folder.getMails(folder).values()) {
                    // String.valueOf accepts a null subject, so a mail without one is compared as
                    // text instead of throwing.
                    if (subject.equals(String.valueOf(MailInfo.getSubject(FolderMailInfo.getRefMailInfo(fMailInfo))))) {
                        return String.valueOf(FolderMailInfo.getID(fMailInfo));
                    }
                }
            }
        }
        return null;
    }

    /**
     * Makes a single immediate check with the same match and no waiting; the test uses it to prove
     * that a mail is absent.
     */
    static boolean hasMailWithSubject(Folder folder, String subject) {
        synchronized (folder) {
            for (FolderMailInfo fMailInfo : Folder.getMails(folder).values()) {
                if (subject.equals(String.valueOf(MailInfo.getSubject(FolderMailInfo.getRefMailInfo(fMailInfo))))) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    void aDraftIsStoredAndThenReplacedUnderItsID() throws Exception {
        TestServer.start();
        String postmaster = "postmaster@localhost";
        try (TestServer.Dialogue smtp = new TestServer.Dialogue(TestServer.SMTP)) {
            smtp.send("EHLO client.example");
            smtp.send("MAIL FROM:<" + postmaster + ">");
            assertTrue(smtp.send("RCPT TO:<save>").startsWith("501")); // only after AUTH
        }
        String subject = "Draft " + System.nanoTime();
        String mailID;
        try (TLSDialogue smtp = new TLSDialogue(TestServer.SMTPS, true)) {
            smtp.send("EHLO client.example");
            assertTrue(smtp.send("AUTH PLAIN " + Base64.getEncoder().encodeToString(("\0postmaster\0" + TestServer.postmasterPassword)
                    .getBytes(StandardCharsets.UTF_8))).startsWith("235"));
            smtp.send("MAIL FROM:<" + postmaster + ">");
            assertTrue(smtp.send("RCPT TO:<save>").startsWith("250"));
            assertTrue(smtp.send("DATA ").startsWith("354")); // a new draft: the client sends an empty ID
            String answer = smtp.send(SMTPReceiveIT.mail(postmaster, "friend@remote.example", subject + " 1", "first version"));
            assertTrue(answer.startsWith("250 "), answer);
            // The ID is the last space-separated word of the answer, so "250 42" yields "42".
            mailID = answer.substring(answer.lastIndexOf(' ') + 1);

            // RSET ends the first transaction, so the replacing save starts again with MAIL FROM
            // and RCPT TO.
            smtp.send("RSET");
            smtp.send("MAIL FROM:<" + postmaster + ">");
            smtp.send("RCPT TO:<save>");
            assertTrue(smtp.send("DATA " + mailID).startsWith("354"));
            answer = smtp.send(SMTPReceiveIT.mail(postmaster, "friend@remote.example", subject + " 2", "second version"));
            // Replacing a draft answers with the same ID instead of assigning a new one.
            assertEquals("250 " + mailID, answer);
        }
        MailServiceAccount account = ApplicationData.getAdminAccount(GeneralHelper.applicationData);
        MailServiceAccount.checkInitFolders(FBMSStringBuilder.construct(100), account);
        Folder drafts = MailServiceAccount.getDraftsFolder(account);
        assertEquals(mailID, awaitMailWithSubject(drafts, subject + " 2"));
        // With the first version gone, the second save replaced the draft instead of adding
        // another.
        assertTrue(!hasMailWithSubject(drafts, subject + " 1"));
    }
}
