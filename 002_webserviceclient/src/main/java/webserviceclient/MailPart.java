/*
 * Models one MIME body part of a mail and also acts as the Swing menu offering actions on it.
 * Factory methods build parts from attachment listings, local files, mails, calendar entries and
 * plain text. For parsed parts, checkForAttributes fills the header fields line by line, and
 * setRawContent then routes the body into text content, a temp file, or an entry the parent Mail
 * keeps for later reference. checkHTML rewrites an HTML part, calling getTempFileURL to turn cid:
 * and content-location references into file URLs of sibling parts written to disk on demand. Most
 * operations are static methods taking the part as an argument; the shared static builders are
 * guarded by synchronized blocks.
 */
package webserviceclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.file.FileSystems;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JSeparator;
import javax.swing.text.html.HTML;

/**
 * Extends JMenu so a part can be added straight into a menu; its label comes from getText, which
 * returns the file name followed by a size in parentheses, and constructMenu fills in the items.
 */
public class MailPart extends JMenu {

    private static final int borderEqLength = "border=".length();
    private static final int widthEqLength = "width=".length();
    private static final int heightEqLength = "height=".length();
    private static final int srcEqLength = "src=".length();
    private static final int backgroundEqLength = "background=".length();
    private static final int cidColonLength = "cid:".length();
    private static final int colorColonLength = "color:".length();
    private static final int backgroundColonLength = "background:".length();
    private static final int titleTagLength = 8;
    private static final int scriptTagLength = 9;
    private static final int styleTagLength = 8;
    private static final int styleLength = 6;
    private static final int urlBracketLength = "url(".length();
    private static final int urlBracketQuoteLength = "url(\"".length();
    /**
     * Lengths of header and parameter names, used to begin the search for the following ':' or '='
     * just past the matched name instead of at its start.
     */
    private static final int charsetLength = "charset".length();
    private static final int content_dispositionLength = "content-disposition".length();
    private static final int content_typeLength = "content-type".length();
    private static final int filenameLength = "filename".length();
    private static final int nameLength = "name".length();
    private static final int content_transfer_encodingLength = "content-transfer-encoding".length();
    private static final int content_idLength = "content-id".length();
    private static final int content_locationLength = "content-location".length();

    /**
     * Empty until toString first builds it; construct(Attachment) fills it eagerly with the
     * announced size because no local file content exists yet for such a part.
     */
    private String displayString = "";
    private boolean isHTMLContentType = false;
    private boolean isBase64Encoded = false;
    private boolean isReferenced = false;
    private String contentType = "";
    private String contentEncoding = "";
    private String contentID = "";
    private String contentLocation = "";
    private String contentDisposition = "";
    /**
     * Null means no charset was declared yet; checkForAttributes keeps retrying while it is null,
     * and the text writers and decoders fall back to ISO-8859-1 when it is still null.
     */
    private Charset charSet = null;
    private String fileName = "";
    /**
     * -1 until known; set from the attachment listing, from the written file's length, or from the
     * decoded uuencoded byte count.
     */
    private long fileSizeInByte = -1;
    /**
     * Holds decoded text for text parts, or the undecoded body of an unknown-type part kept for
     * later reference; set to null once that body has been written to the part's file.
     */
    private String contentStr;
    /**
     * Local file backing the part; null until setFile runs, which getTempFileURL uses as the
     * signal that a referenced part still has to be written out.
     */
    private File file;
    /**
     * Set by getTempFileURL when blockImages suppressed a remote http or ftp reference, so callers
     * can tell the user that content was withheld.
     */
    private boolean imagesHaveBeenBlocked = false;
    /**
     * Boxed so null can mean "not yet computed"; getIsExecutableFile caches its answer here so the
     * zip scan runs at most once per part.
     */
    private Boolean isExecutableFile = null;

    /**
     * Returns a part with every field at its default; handleUUEncodedAttachment fills the fields
     * in afterwards.
     */
    public static MailPart construct() {
        MailPart mailPart = new MailPart();
        return mailPart;
    }

    /**
     * Non-null only for parts built from an Attachment listing; open, save, upload,
     * add-to-calendar and getFile then act on the part Mail.getMailPart returns for this parent
     * instead of on this one.
     */
    private Mail parentMail = null;
    /**
     * Position passed in from the attachment listing; -1 for parts created any other way.
     */
    private int index = -1;

    /**
     * Builds a listing entry for an attachment of parentMail. The file name and size come from the
     * listing rather than from local content.
     */
    public static MailPart construct(Attachment attachment, int index, FBMSStringBuilder sb, Mail parentMail) {
        MailPart mailPart = new MailPart();
        mailPart.parentMail = parentMail;
        mailPart.index = index;
        mailPart.fileName = attachment.nameOrFilename;
        mailPart.fileSizeInByte = attachment.fileSizeInByte;
        // contentType is still empty here, so a name without a suffix gets ".txt" appended to the
        // file path, and getMimeType below then judges that path. The builder is reset to length 0
        // first, so the file is a bare relative name used only for type and icon lookups.
        setFile(sb, mailPart);
        // The static builder is shared with assembleDisplayString, hence the lock. Example: name
        // "a.pdf" with size 2048 gives "a.pdf (" + whatever appendSizeText writes + ")".
        synchronized (assembleDisplayStringSB) {
            assembleDisplayStringSB.setLength(0);
            assembleDisplayStringSB.append(mailPart.fileName).append(" (");
            GeneralHelper.appendSizeText(attachment.fileSizeInByte, assembleDisplayStringSB);
            assembleDisplayStringSB.append(")");

            mailPart.displayString = assembleDisplayStringSB.toString();
        }
        mailPart.contentType = GeneralHelper.getMimeType(mailPart.file);
        mailPart.isHTMLContentType = false;
        mailPart.contentEncoding = "base64";
        mailPart.isBase64Encoded = true;
        mailPart.contentDisposition = "attachment";

        return mailPart;
    }

    /**
     * Wraps an existing local file as a base64 attachment named after the file itself; no parent
     * mail is set, so actions work on this part directly.
     */
    public static MailPart construct(File file) {
        MailPart mailPart = new MailPart();
        mailPart.contentType = GeneralHelper.getMimeType(file);
        mailPart.isHTMLContentType = false;
        mailPart.contentEncoding = "base64";
        mailPart.isBase64Encoded = true;
        mailPart.contentDisposition = "attachment";
        mailPart.file = file;
        mailPart.fileName = file.getName();
        return mailPart;
    }

    /**
     * Attaches a whole mail as a message/rfc822 part backed by that mail's stored file, named
     * after its subject plus ".eml".
     */
    public static MailPart construct(Mail mail) {
        MailPart mailPart = new MailPart();
        mailPart.file = Mail.getMailFile(mail);
        mailPart.contentType = "message/rfc822";
        mailPart.isHTMLContentType = false;
        mailPart.contentEncoding = "base64";
        mailPart.isBase64Encoded = true;
        mailPart.contentDisposition = "attachment";
        mailPart.fileName = Mail.getSubject(mail) + ".eml";
        return mailPart;
    }

    /**
     * Text body part that carries its content in memory as UTF-8 with 8bit transfer encoding; it
     * has no file and no disposition.
     */
    public static MailPart constructPlain(String contentStr) {
        MailPart mailPart = new MailPart();
        mailPart.contentType = "text/plain";
        mailPart.contentStr = contentStr;
        mailPart.isHTMLContentType = false;
        mailPart.contentEncoding = "8bit";
        mailPart.charSet = GeneralHelper.utf8Charset;
        mailPart.isBase64Encoded = false;
        return mailPart;
    }

    /**
     * Writes the entry to an .ics file in the temp directory, named by the entry's GUID, and wraps
     * it as a text/calendar attachment; sb is reused first for the path and then handed to
     * saveICSString.
     */
    public static MailPart construct(CalendarEntry entry, FBMSStringBuilder sb) throws Throwable {
        MailPart mailPart = new MailPart();
        mailPart.contentType = "text/calendar";
        mailPart.isHTMLContentType = false;
        mailPart.contentEncoding = "8bit";
        mailPart.charSet = GeneralHelper.utf8Charset;
        mailPart.isBase64Encoded = false;
        mailPart.contentDisposition = "attachment";
        sb.setLength(0);
        sb.append(GeneralHelper.tmpDirPathWithPathSeparator).
                append(CalendarEntry.getGuid(entry)).
                append(".ics");
        mailPart.file = new File(sb.toString());
        CalendarEntry.saveICSString(sb, mailPart.file, entry);
        // The .ics file only serves this part, so it is scheduled for removal when the JVM exits.
        mailPart.file.deleteOnExit();
        String summary = CalendarEntry.getSummary(entry);
        // The shown name prefers the summary. A blank summary falls back to "<guid>.ics", and a
        // 150-character summary is cut to its first 100 characters before ".ics" is added.
        if (summary.trim().isEmpty()) {
            mailPart.fileName = CalendarEntry.getGuid(entry) + ".ics";
        } else if (summary.length() > 100) {
            mailPart.fileName = summary.substring(0, 100) + ".ics";
        } else {
            mailPart.fileName = summary + ".ics";
        }
        return mailPart;
    }

    /**
     * Wraps a FileInfo's local copy as a base64 attachment, using the FileInfo's file name rather
     * than the local file's name.
     */
    public static MailPart construct(FileInfo file) {
        MailPart mailPart = new MailPart();
        mailPart.file = FileInfo.getLocalFile(file);
        mailPart.contentType = GeneralHelper.getMimeType(mailPart.file);
        mailPart.isHTMLContentType = false;
        mailPart.contentEncoding = "base64";
        mailPart.isBase64Encoded = true;
        mailPart.contentDisposition = "attachment";
        mailPart.fileName = FileInfo.getFileName(file);
        return mailPart;
    }

    /**
     * Decides by the lower-cased file name's suffix whether the part counts as executable, and for
     * .zip names also looks inside the archive. The result gates the open and upload actions in
     * constructMenu.
     */
    public static boolean getIsExecutableFile(MailPart mailPart) {
        if (mailPart.isExecutableFile != null) {
            return mailPart.isExecutableFile;
        }
        // An empty or missing name returns false without caching, so a later call with a name set
        // is evaluated afresh.
        if (mailPart.fileName == null || mailPart.fileName.isEmpty()) {
            return false;
        }

        final String fileNameToLower = mailPart.fileName.toLowerCase();

        mailPart.isExecutableFile = fileNameToLower.endsWith(".com")
                || fileNameToLower.endsWith(".exe")
                || fileNameToLower.endsWith(".bat")
                || fileNameToLower.endsWith(".cab")
                || fileNameToLower.endsWith(".cmd")
                || fileNameToLower.endsWith(".vbs")
                || fileNameToLower.endsWith(".vbe")
                || fileNameToLower.endsWith(".js")
                || fileNameToLower.endsWith(".jse")
                || fileNameToLower.endsWith(".jar")
                || fileNameToLower.endsWith(".wsf")
                || fileNameToLower.endsWith(".wsh")
                || fileNameToLower.endsWith(".hta")
                || fileNameToLower.endsWith(".pif")
                || fileNameToLower.endsWith(".scf")
                || fileNameToLower.endsWith(".scr")
                || fileNameToLower.endsWith(".bas")
                || fileNameToLower.endsWith(".msi");

        // A .zip that is not already flagged gets its entries inspected; the archive's answer
        // replaces the cached false.
        if (!mailPart.isExecutableFile
                && fileNameToLower.endsWith(".zip")) {
            //there might be a .exe file inside the .zip file

            mailPart.isExecutableFile = containsExecutableFile(mailPart.file);
        }

        return mailPart.isExecutableFile;
    }

    /**
     * Returns true when any file entry has a listed executable suffix, when the archive cannot be
     * opened or read, or when it holds no file entries at all; it returns false only for a
     * readable archive whose file entries all have other suffixes.
     */
    private static boolean containsExecutableFile(File zFile) {
        boolean containsFile = false;
        try {
            ZipFile zipFile = new ZipFile(zFile);

            Enumeration<? extends ZipEntry> enumeration = zipFile.entries();

            while (enumeration.hasMoreElements()) {
                ZipEntry currentZipEntry = enumeration.nextElement();

                // Directory entries are ignored both for the suffix test and for deciding whether
                // the archive counts as empty.
                if (!currentZipEntry.isDirectory()) {
                    containsFile = true;
                    final String entryNameToLower = currentZipEntry.getName().toLowerCase();

                    if (entryNameToLower.endsWith(".com")
                            || entryNameToLower.endsWith(".exe")
                            || entryNameToLower.endsWith(".bat")
                            || entryNameToLower.endsWith(".cab")
                            || entryNameToLower.endsWith(".cmd")
                            || entryNameToLower.endsWith(".vbs")
                            || entryNameToLower.endsWith(".vbe")
                            || entryNameToLower.endsWith(".js")
                            || entryNameToLower.endsWith(".jse")
                            || entryNameToLower.endsWith(".jar")
                            || entryNameToLower.endsWith(".wsf")
                            || entryNameToLower.endsWith(".wsh")
                            || entryNameToLower.endsWith(".hta")
                            || entryNameToLower.endsWith(".pif")
                            || entryNameToLower.endsWith(".scf")
                            || entryNameToLower.endsWith(".scr")
                            || entryNameToLower.endsWith(".bas")
                            || entryNameToLower.endsWith(".msi")) {
                        return true;
                    }
                }
            }
        } catch (Throwable ex) {
            // Any failure to read the archive makes it count as executable.
            return true;
        }
        // containsFile still false means only directories or nothing was found, which is reported
        // as true.
        return !containsFile;
    }

    /**
     * True exactly for parts created from an Attachment listing, whose content has to be obtained
     * through the parent mail.
     */
    public static boolean needsToBeDownloaded(MailPart mailPart) {
        return mailPart.parentMail != null;
    }

    /**
     * Loads the system icon for the part's file only when no icon is set yet, so repeated calls do
     * no further work.
     */
    public static void assureIconLoaded(MailPart mailPart) {
        if (mailPart.getIcon() == null) {
            mailPart.setIcon(GeneralHelper.getSystemIcon(mailPart.file));
        }
    }

    public static int getIndex(MailPart mailPart) {
        return mailPart.index;
    }

    /**
     * Opens the resolved part with GeneralHelper.openAttachment; the resolution through the parent
     * mail is what lets a listing entry open real content.
     */
    private static void handleOpenMailpart(Session session, MailPart mailPart) {
        MailPart mailPartToOpen;
        if (mailPart.parentMail != null) {
            mailPartToOpen = Mail.getMailPart(mailPart, mailPart.parentMail);
        } else {
            mailPartToOpen = mailPart;
        }
        GeneralHelper.openAttachment(mailPartToOpen, true, session);
    }

    /**
     * Resolves the part the same way as handleOpenMailpart and lets GeneralHelper show the save
     * dialog over the main form.
     */
    private static void handleSaveMailpart(MailPart mailPart) {
        MailPart mailPartToSave;
        if (mailPart.parentMail != null) {
            mailPartToSave = Mail.getMailPart(mailPart, mailPart.parentMail);
        } else {
            mailPartToSave = mailPart;
        }
        GeneralHelper.saveAttachment(mailPartToSave, WebServiceClientForm.webServiceClientForm);
    }

    /**
     * Parses the resolved part's file as ICS and adds what it recognizes to the session's
     * calendar, with a fresh scratch builder for the parser.
     */
    private static void handleAddMailpartToCalendar(Session session, MailPart mailPart) {
        MailPart mailPartToAdd;
        if (mailPart.parentMail != null) {
            mailPartToAdd = Mail.getMailPart(mailPart, mailPart.parentMail);
        } else {
            mailPartToAdd = mailPart;
        }
        GeneralHelper.parseICSAndAddRecognizedEntriesToCalendar(mailPartToAdd.file,
                session,
                FBMSStringBuilder.construct());
    }

    /**
     * Runs on the worker thread started from the upload menu item. The progress bar is set
     * indeterminate around the addFile call and determinate again afterwards; if addFile throws,
     * the bar is not reset.
     */
    private static void handleUploadMailpart(Session session, MailPart mailPart) {
        MailPart mailPartToUpload;
        if (mailPart.parentMail != null) {
            mailPartToUpload = Mail.getMailPart(mailPart, mailPart.parentMail);
        } else {
            mailPartToUpload = mailPart;
        }
        JProgressBar jProgressBar = WebServiceClientForm.getProgressBar(WebServiceClientForm.webServiceClientForm);
        GeneralHelper.setProgressBarIndeterminate(jProgressBar);

        // The upload is registered under the session's account name with the part's shown file
        // name and its local file.
        FileInfo file = FileInfo.construct(Session.getAccountName(session),
                mailPartToUpload.fileName,
                mailPartToUpload.file);
        GeneralHelper.addFile(file, session);
        GeneralHelper.setProgressBarDeterminate(jProgressBar);
    }

    /**
     * Fills this part's menu with open, save-as, an optional add-to-calendar and upload, and sets
     * the icon if it is missing. Executable parts get open and upload disabled and no
     * click-to-open handler. Each call appends a new set of items.
     */
    public static void constructMenu(final MailPart mailPart) {
        if (mailPart.getIcon() == null) {
            mailPart.setIcon(GeneralHelper.getSystemIcon(mailPart.file));
        }

        final Session session = WebServiceClientForm.getCurrentSession(WebServiceClientForm.webServiceClientForm);

        final boolean isExecutableFile = getIsExecutableFile(mailPart);

        if (!isExecutableFile) {
            //only open the attachment in case this is not an executable file

            if (mailPart.getMouseListeners().length == 1) {
                mailPart.addMouseListener(new MouseListener() {
                    @Override
                    public void mouseClicked(MouseEvent e) {
                        // Only a left-button click opens the part; other buttons fall through
                        // without action.
                        if (e.getButton() == MouseEvent.BUTTON1) {
                            handleOpenMailpart(session, mailPart);
                        }
                    }

                    @Override
                    public void mousePressed(MouseEvent e) {
                    }

                    @Override
                    public void mouseReleased(MouseEvent e) {
                    }

                    @Override
                    public void mouseEntered(MouseEvent e) {
                    }

                    @Override
                    public void mouseExited(MouseEvent e) {
                    }
                });
            }
        }

        // Menu labels come from getTextInLanguage using the session's ID-to-text mapping and a
        // numeric text ID.
        JMenuItem openMenuItem = new JMenuItem(GeneralHelper.getTextInLanguage(
                Session.getIDTextMapping(session),
                227,
                null));
        if (isExecutableFile) {
            //disable the open menu item
            //in case this is an executable file

            openMenuItem.setEnabled(false);
        } else {
            openMenuItem.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    handleOpenMailpart(session, mailPart);
                }
            });
        }
        mailPart.add(openMenuItem);

        JMenuItem saveAsMenuItem = new JMenuItem(GeneralHelper.getTextInLanguage(
                Session.getIDTextMapping(session),
                266,
                null));
        saveAsMenuItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                handleSaveMailpart(mailPart);
            }
        });
        mailPart.add(saveAsMenuItem);

        // The calendar item appears either for a text/calendar content type or for a file name
        // whose suffix is "ics" in any letter case.
        if (mailPart.contentType.equals("text/calendar")
                || GeneralHelper.getFileNameSuffix(mailPart.fileName).
                toLowerCase().
                equals("ics")) {
            JMenuItem addToCalendarMenuItem = new JMenuItem(GeneralHelper.getTextInLanguage(
                    Session.getIDTextMapping(session),
                    325,
                    null));
            addToCalendarMenuItem.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    handleAddMailpartToCalendar(session, mailPart);
                }
            });
            // A separator is added before the calendar item only when that item is shown.
            mailPart.add(new JSeparator());
            mailPart.add(addToCalendarMenuItem);
        }

        JMenuItem uploadMenuItem = new JMenuItem(GeneralHelper.getTextInLanguage(
                Session.getIDTextMapping(session),
                326,
                null));
        if (isExecutableFile) {
            uploadMenuItem.setEnabled(false);
        } else {
            uploadMenuItem.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // The upload runs on its own thread so that the menu's action handler returns
                    // at once while addFile works.
                    Thread executor = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            handleUploadMailpart(session, mailPart);
                        }
                    });
                    executor.start();
                }
            });
        }
        // The upload item always comes last, after a separator, whether it is enabled or not.
        mailPart.add(new JSeparator());
        mailPart.add(uploadMenuItem);
    }

    /**
     * Returns -1 when the file names differ, otherwise the absolute size difference, so 0 means
     * same name and size. Example: sizes 1200 and 1000 give 200. A size of -1 on one side still
     * produces a difference rather than a mismatch.
     */
    public static long compareMailPart(MailPart mp1, MailPart mp2) {
        if (!mp1.fileName.equals(mp2.fileName)) {
            return -1;
        }
        return Math.abs(mp1.fileSizeInByte - mp2.fileSizeInByte);
    }

    public static boolean getIsHTMLContentType(MailPart mailPart) {
        return mailPart.isHTMLContentType;
    }

    public static boolean getIsBase64Encoded(MailPart mailPart) {
        return mailPart.isBase64Encoded;
    }

    public static boolean getIsReferenced(MailPart mailPart) {
        return mailPart.isReferenced;
    }

    public static String getContentType(MailPart mailPart) {
        return mailPart.contentType;
    }

    public static String getContentID(MailPart mailPart) {
        return mailPart.contentID;
    }

    public static String getContentLocation(MailPart mailPart) {
        return mailPart.contentLocation;
    }

    public static String getContentEncoding(MailPart mailPart) {
        return mailPart.contentEncoding;
    }

    public static String getContentDisposition(MailPart mailPart) {
        return mailPart.contentDisposition;
    }

    public static Charset getCharset(MailPart mailPart) {
        return mailPart.charSet;
    }

    /**
     * Stores a header's file name, decoding MIME encoded-words through GeneralHelper.decodeString.
     * An empty value leaves the current name untouched.
     */
    private static void setFileName(String fileName, MailPart mailPart, FBMSStringBuilder sb) {
        if (fileName.isEmpty()) {
            return;
        }
        // Replacing "?= =?" with "?==?" removes the space between adjacent encoded-words before
        // decoding.
        mailPart.fileName = GeneralHelper.decodeString(fileName.replace("?= =?", "?==?"), true, false, sb);

        // If decoding did not change the length, the value is taken as not encoded and is parsed
        // from the raw text instead.
        if (mailPart.fileName.length() == fileName.length()) {
            mailPart.fileName = GeneralHelper.parseFileName(fileName, sb);
        }
    }

    public static String getFileName(MailPart mailPart) {
        return mailPart.fileName;
    }

    /**
     * Shared builder preloaded with the temp directory path; every use truncates it back to that
     * prefix, so only the appended part changes between calls.
     */
    private final static FBMSStringBuilder pathBuildingSB = FBMSStringBuilder.construct(GeneralHelper.tmpDirPathWithPathSeparator);

    /**
     * Gives the part a file path under a new GUID-named folder in the temp directory, so parts
     * with equal names never share a path. The folder and the file are scheduled for deletion at
     * JVM exit. The file itself is not created here; the write methods do that.
     */
    public static void setFile(MailPart mailPart) {
        synchronized (pathBuildingSB) {
            //reset the pathBuilding to the tmp directory path

            pathBuildingSB.setLength(GeneralHelper.tmpDirPathWithPathSeparatorLength);

            //make sure there is a random directory below the tmp directory
            //in order to avoid file name collisions

            pathBuildingSB.append(GeneralHelper.getNewGUID());
            File folder = new File(pathBuildingSB.toString());
            // deleteOnExit on the folder runs after the file's own deletion, because deleteOnExit
            // removes paths in reverse order of registration.
            folder.mkdirs();
            folder.deleteOnExit();
            pathBuildingSB.append(GeneralHelper.pathSeparator);

            // Trimmed so that a name of only spaces is handled like an empty one.
            String fileName = mailPart.fileName.trim();

            // Without a name, the path and the part's new name are derived from the content type,
            // or from a GUID when that is empty too.
            if (fileName.isEmpty()) {
                appendFileNameByContentType(getContentType(mailPart), pathBuildingSB);
                mailPart.file = new File(pathBuildingSB.toString());
                mailPart.file.deleteOnExit();
                mailPart.fileName = mailPart.file.getName();
            } else {
                // The name is appended in file-name-safe form; the suffix test below still uses
                // the original name.
                GeneralHelper.appendFileNameConformString(fileName, pathBuildingSB);
                String suffix = GeneralHelper.getFileNameSuffix(fileName);

                // A missing suffix is filled from the MIME type, else "txt". Example: name "notes"
                // with an empty content type becomes ".../<guid>/notes.txt", while fileName itself
                // stays "notes".
                if (suffix.isEmpty()) {
                    String contentType = getContentType(mailPart);
                    if (!contentType.isEmpty()) {
                        suffix = GeneralHelper.getSuffixByMimeType(contentType);
                    }
                    if (suffix.isEmpty()) {
                        suffix = "txt";
                    }
                    pathBuildingSB.append(".").append(suffix);
                }
                mailPart.file = new File(pathBuildingSB.toString());
                mailPart.file.deleteOnExit();
            }
        }
    }

    /**
     * Variant of setFile that builds a bare relative path in the caller's builder, with no temp
     * folder and no deletion on exit; the suffix rules match the synchronized version.
     */
    public static void setFile(FBMSStringBuilder sb, MailPart mailPart) {
        sb.setLength(0);

        String fileName = mailPart.fileName.trim();

        if (fileName.isEmpty()) {
            appendFileNameByContentType(getContentType(mailPart), sb);
            mailPart.file = new File(sb.toString());
            mailPart.fileName = mailPart.file.getName();
        } else {
            GeneralHelper.appendFileNameConformString(fileName, sb);
            String suffix = GeneralHelper.getFileNameSuffix(fileName);

            if (suffix.isEmpty()) {
                String contentType = getContentType(mailPart);
                if (!contentType.isEmpty()) {
                    suffix = GeneralHelper.getSuffixByMimeType(contentType);
                }
                if (suffix.isEmpty()) {
                    suffix = "txt";
                }
                sb.append(".").append(suffix);
            }
            mailPart.file = new File(sb.toString());
        }
    }

    /**
     * Builds a name from the content type made file-name safe plus the type's suffix, falling back
     * to "txt". With no content type the name is a new GUID plus ".txt".
     */
    private static void appendFileNameByContentType(String contentType, FBMSStringBuilder sb) {
        String suffix;
        if (!contentType.isEmpty()) {
            GeneralHelper.appendFileNameConformString(contentType, sb);
            suffix = GeneralHelper.getSuffixByMimeType(contentType);
            if (suffix.isEmpty()) {
                suffix = "txt";
            }
        } else {
            sb.append(GeneralHelper.getNewGUID());
            suffix = "txt";
        }
        sb.append(".").append(suffix);
    }

    /**
     * Registers the part as an attachment of the mail, writes its decoded body to a new temp file,
     * and records the resulting size and icon.
     */
    private static void handleAttachment(FBMSStringBuilder rawContent, MailPart mailPart, Mail mail) {
        //the part is some kind of attachment

        Mail.addAttachment(mailPart, mail);

        // setFile must run before any write method because they open mailPart.file for output.
        setFile(mailPart);

        if (mailPart.isBase64Encoded) {
            decodeBase64StringAndWriteToFile(rawContent, mailPart);
        } else if (mailPart.contentEncoding.equals("quoted-printable")) {
            decodeQuotedPrintableStringAndWriteToFile(rawContent, mailPart);
        } else {
            writeRawStringToFile(rawContent.toString(), mailPart);
        }

        // The size is read after writing, so it reflects decoded bytes, or 0 if the write failed
        // before anything was written.
        mailPart.fileSizeInByte = mailPart.file.length();
        mailPart.setIcon(GeneralHelper.getSystemIcon(mailPart.file));
    }

    /**
     * Decodes the base64 body held in the builder and writes the bytes unchanged; errors are shown
     * in a dialog and not rethrown.
     */
    private static void decodeBase64StringAndWriteToFile(FBMSStringBuilder rawContent, MailPart mailPart) {
        FileOutputStream fs = null;
        try {
            byte[] decoded = FBMSStringBuilder.decodeBase64String(rawContent);
            fs = new FileOutputStream(mailPart.file);
            fs.write(decoded, 0, decoded.length);
            try {
                fs.close();
            } catch (Throwable e) {
            }
        } catch (Throwable ex) {
            try {
                fs.close();
            } catch (Throwable e) {
            }
            GeneralHelper.showErrorMessage(null,
                    "decodeBase64StringAndWriteToFile: " + mailPart.file.getPath(),
                    ex);
        }
    }

    /**
     * Decodes a quoted-printable body and writes the resulting text in the part's charset,
     * defaulting to ISO-8859-1 when none was declared.
     */
    private static void decodeQuotedPrintableStringAndWriteToFile(FBMSStringBuilder rawContent, MailPart mailPart) {
        if (mailPart.charSet == null) {
            mailPart.charSet = GeneralHelper.iso_8859_1Charset;
        }
        FileOutputStream fs = null;
        BufferedWriter bw = null;
        try {
            fs = new FileOutputStream(mailPart.file);
            bw = new BufferedWriter(new OutputStreamWriter(fs, mailPart.charSet));
            // Replacing "\n.." with "\n." undoes SMTP dot-stuffing before decoding. rawContent has
            // already been copied to a String here, and the builder itself is handed to parse as
            // its fourth argument.
            bw.write(GeneralHelper.parse(mailPart.charSet,
                    rawContent.toString().replace("\n..", "\n."),
                    '=',
                    rawContent));
            bw.flush();
            try {
                fs.close();
            } catch (Throwable e) {
            }
        } catch (Throwable ex) {
            try {
                fs.close();
            } catch (Throwable e) {
            }
            GeneralHelper.showErrorMessage(null,
                    "decodeQuotedPrintableStringAndWriteToFile: " + mailPart.file.getPath(),
                    ex);
        }
    }

    /**
     * Same as the builder-based quoted-printable writer but reads from contentStr, which is where
     * handleUnknownContentType keeps bodies for deferred writing.
     */
    private static void decodeQuotedPrintableStringAndWriteToFile2(FBMSStringBuilder sb, MailPart mailPart) {
        if (mailPart.charSet == null) {
            mailPart.charSet = GeneralHelper.iso_8859_1Charset;
        }
        FileOutputStream fs = null;
        BufferedWriter br = null;
        try {
            fs = new FileOutputStream(mailPart.file);
            br = new BufferedWriter(new OutputStreamWriter(fs, mailPart.charSet));
            br.write(GeneralHelper.parse(mailPart.charSet, mailPart.contentStr, '=', sb));
            br.flush();
            try {
                fs.close();
            } catch (Throwable e) {
            }
        } catch (Throwable ex) {
            try {
                fs.close();
            } catch (Throwable e) {
            }
            GeneralHelper.showErrorMessage(null,
                    "decodeQuotedPrintableStringAndWriteToFile2: " + mailPart.file.getPath(),
                    ex);
        }
    }

    /**
     * Writes text that needs no transfer decoding, encoded in the part's charset, defaulting to
     * ISO-8859-1.
     */
    private static void writeRawStringToFile(String rawContent, MailPart mailPart) {
        if (mailPart.charSet == null) {
            mailPart.charSet = GeneralHelper.iso_8859_1Charset;
        }
        FileOutputStream fs = null;
        BufferedWriter br = null;
        try {
            fs = new FileOutputStream(mailPart.file);
            br = new BufferedWriter(new OutputStreamWriter(fs, mailPart.charSet));
            br.write(rawContent);
            br.flush();
            try {
                fs.close();
            } catch (Throwable e) {
            }
        } catch (Throwable ex) {
            try {
                fs.close();
            } catch (Throwable e) {
            }
            GeneralHelper.showErrorMessage(null,
                    "writeRawStringToFile: " + mailPart.file.getPath(),
                    ex);
        }
    }

    /**
     * Writes contentStr as text in the part's charset; used for deferred parts whose encoding is
     * neither base64 nor quoted-printable.
     */
    private static void writeRawContentToFile(MailPart mailPart) {
        if (mailPart.charSet == null) {
            mailPart.charSet = GeneralHelper.iso_8859_1Charset;
        }
        FileOutputStream fs = null;
        BufferedWriter br = null;
        try {
            fs = new FileOutputStream(mailPart.file);
            br = new BufferedWriter(new OutputStreamWriter(fs, mailPart.charSet));
            br.write(mailPart.contentStr);
            br.flush();
            try {
                fs.close();
            } catch (Throwable e) {
            }
        } catch (Throwable ex) {
            try {
                fs.close();
            } catch (Throwable e) {
            }
            GeneralHelper.showErrorMessage(null,
                    "writeRawContentToFile: " + mailPart.file.getPath(),
                    ex);
        }
    }

    /**
     * Turns a part kept in memory by handleUnknownContentType into an attachment with a temp file,
     * choosing the decoder by transfer encoding, then releases the in-memory body.
     */
    public static void handleUnknownContentTypeUnreferenced(MailPart mailPart, FBMSStringBuilder sb, Mail mail) {
        //the part is some kind of attachment

        Mail.addAttachment(mailPart, mail);
        setFile(mailPart);

        if (mailPart.isBase64Encoded) {
            decodeBase64StringAndWriteToFile(mailPart);
        } else if (mailPart.contentEncoding.equals("quoted-printable")) {
            decodeQuotedPrintableStringAndWriteToFile2(sb, mailPart);
        } else {
            writeRawContentToFile(mailPart);
        }
        // contentStr is cleared only after the write, since every writer above reads it.
        mailPart.contentStr = null;
        mailPart.setIcon(GeneralHelper.getSystemIcon(mailPart.file));
    }

    /**
     * Base64 writer for a body held in contentStr rather than in a builder; getTempFileURL uses it
     * for deferred parts too.
     */
    public static void decodeBase64StringAndWriteToFile(MailPart mailPart) {
        FileOutputStream fs = null;
        try {
            byte[] decoded = GeneralHelper.decodeBase64String(mailPart.contentStr);
            fs = new FileOutputStream(mailPart.file);
            fs.write(decoded, 0, decoded.length);
            try {
                fs.close();
            } catch (Throwable e) {
            }
        } catch (Throwable ex) {
            try {
                fs.close();
            } catch (Throwable e) {
            }
            GeneralHelper.showErrorMessage(null,
                    "decodeBase64StringAndWriteToFile: " + mailPart.file.getPath(),
                    ex);
        }
    }

    /**
     * Parts of an unrecognized type without content ID or location cannot be referenced, so they
     * become attachments at once; the others are kept in memory and registered with the mail so an
     * HTML part can point at them later.
     */
    private static void handleUnknownContentType(FBMSStringBuilder rawContent, MailPart mailPart, Mail mail) {//may later be referenced

        if (mailPart.contentID.isEmpty() && mailPart.contentLocation.isEmpty()) {
            //the part is some kind of unknown

            handleAttachment(rawContent, mailPart, mail);
        } else {
            if (mailPart.contentEncoding.equals("quoted-printable")) {
                handleQuotedPrintableTextContent(rawContent, mailPart);
            } else {
                // Only dot-stuffing is undone here; a base64 body stays encoded in contentStr and
                // is decoded when written to a file.
                mailPart.contentStr = rawContent.toString().replace("\n..", "\n.");
            }

            Mail.addMailPartWithContentIDOrContentLocationAndUnknownContentType(mailPart, mail);
        }
    }

    /**
     * Decodes a base64 text body into contentStr using the part's charset, ISO-8859-1 by default.
     * On failure a dialog is shown and contentStr keeps its previous value.
     */
    private static void handleBase64EncodedTextContent(FBMSStringBuilder rawContent, MailPart mailPart) {
        try {
            if (mailPart.charSet == null) {
                mailPart.charSet = GeneralHelper.iso_8859_1Charset;
            }
            mailPart.contentStr = mailPart.charSet.decode(ByteBuffer.wrap(FBMSStringBuilder.decodeBase64String(rawContent))).toString();
        } catch (Throwable ex) {
            GeneralHelper.showErrorMessage(null,
                    "handleBase64EncodedTextContent: " + mailPart.contentType,
                    ex);
        }
    }

    /**
     * Puts the decoded quoted-printable text into contentStr, using the same charset default and
     * dot-stuffing step as the file writer.
     */
    private static void handleQuotedPrintableTextContent(FBMSStringBuilder rawContent, MailPart mailPart) {
        if (mailPart.charSet == null) {
            mailPart.charSet = GeneralHelper.iso_8859_1Charset;
        }
        mailPart.contentStr = GeneralHelper.parse(mailPart.charSet,
                rawContent.toString().replace("\n..", "\n."),//needs to be all one string for method parse
                '=',
                rawContent);
    }

    /**
     * Chooses the decoder for a text body by transfer encoding; any encoding other than base64 and
     * quoted-printable is taken as literal text with only dot-stuffing undone.
     */
    private static void handleKnownTextContentType(FBMSStringBuilder rawContent, MailPart mailPart) {
        //the part is text

        if (mailPart.isBase64Encoded) {
            handleBase64EncodedTextContent(rawContent, mailPart);
        } else if (mailPart.contentEncoding.equals("quoted-printable")) {
            handleQuotedPrintableTextContent(rawContent, mailPart);
        } else {
            mailPart.contentStr = rawContent.toString().replace("\n..", "\n.");
        }
    }

    /**
     * Finds uuencoded blocks inside a plain text body, turns each into an attachment of the mail,
     * and cuts the text off at the first block. Example: "Hi\r\nbegin 644
     * a.txt\r\n<data>\r\nend\r\n" yields an attachment named "a.txt" from the decoded data, and
     * contentStr becomes "Hi".
     */
    private static void checkForUUEncoded(MailPart mailPart, Mail mail) {
        int startIndex = mailPart.contentStr.indexOf("\r\nbegin ");
        if (startIndex < 0) {
            return;
        }
        int firstStartIndex = startIndex;
        int stopIndex;
        while (startIndex >= 0) {
            // stopIndex is the end of the "begin" line, searched from startIndex + 2 so the CRLF
            // before "begin" is skipped.
            stopIndex = mailPart.contentStr.indexOf("\r\n", startIndex + 2);
            if (stopIndex < 0) {
                stopIndex = mailPart.contentStr.length();
            }
            // The encoded data starts just past the CRLF that ends the begin line.
            startIndex = stopIndex + 2;
            // The file name is the last space-separated word of the begin line, after the mode.
            String fileName = mailPart.contentStr.substring(
                    mailPart.contentStr.lastIndexOf(' ', stopIndex) + 1,
                    stopIndex);
            // The block runs to the "\r\nend\r\n" terminator, which is included in the decoded
            // substring, or to the end of the text if the terminator is missing.
            stopIndex = mailPart.contentStr.indexOf("\r\nend\r\n", stopIndex);
            if (stopIndex < 0) {
                stopIndex = mailPart.contentStr.length();
            } else {
                stopIndex += "\r\nend\r\n".length();
            }
            try {
                byte[] buf = GeneralHelper.decodeUUEncodedString(mailPart.contentStr.substring(startIndex, stopIndex));
                handleUUEncodedAttachment(fileName, buf, mail);
            } catch (Throwable ex) {
                // A block that fails to decode is reported and skipped, and the search continues
                // after it.
                GeneralHelper.showErrorMessage(null, "checkForUUEncoded()", ex);
            }
            // The next search starts after the current block, so several attachments can come out
            // of one body.
            startIndex = mailPart.contentStr.indexOf("\r\nbegin ", stopIndex);
        }
        // Everything from the first block on is removed, including any text between or after the
        // blocks.
        if (firstStartIndex >= 0) {
            mailPart.contentStr = mailPart.contentStr.substring(0, firstStartIndex);
        }
    }

    /**
     * Creates a separate part for one decoded uuencoded file, with its type guessed from the file
     * name, writes the bytes to a temp file, and registers it as an attachment.
     */
    private static void handleUUEncodedAttachment(String fileName, byte[] content, Mail mail) {
        //the part is some kind of attachment

        MailPart mailPart = construct();
        Mail.addAttachment(mailPart, mail);
        mailPart.fileName = fileName;
        mailPart.contentType = GeneralHelper.getMimeType(fileName);
        mailPart.isHTMLContentType = false;
        mailPart.contentEncoding = "uuEncode";
        mailPart.isBase64Encoded = false;
        mailPart.contentDisposition = "attachment";

        setFile(mailPart);
        FileOutputStream fs = null;
        try {
            fs = new FileOutputStream(mailPart.file);
            fs.write(content, 0, content.length);
            try {
                fs.close();
            } catch (Throwable e) {
            }
        } catch (Throwable ex) {
            try {
                fs.close();
            } catch (Throwable e) {
            }
            GeneralHelper.showErrorMessage(null,
                    "handleUUEncodedAttachment: " + mailPart.file.getPath(),
                    ex);
        }

        // The size comes from the decoded byte count, not from the file, so it is set even if the
        // write failed.
        mailPart.fileSizeInByte = content.length;
        mailPart.setIcon(GeneralHelper.getSystemIcon(mailPart.file));
    }

    /**
     * Entry point for a part's body once its headers are known. The content ID and location are
     * registered before dispatch, so later HTML parts can resolve references to this part. An
     * explicit "attachment" disposition takes precedence over every content type.
     */
    public static void setRawContent(FBMSStringBuilder rawContent, MailPart mailPart, Mail mail) {
        if (!mailPart.contentID.isEmpty()) {
            Mail.addMailPartWithContentID(mailPart.contentID, mailPart, mail);
        }
        if (!mailPart.contentLocation.isEmpty()) {
            Mail.addMailPartWithContentLocation(mailPart.contentLocation, mailPart, mail);
        }

        if (mailPart.contentDisposition.equals("attachment")) {
            handleAttachment(rawContent, mailPart, mail);
        } else if (mailPart.contentType.isEmpty() && Mail.getIsTextPlainPartNull(mail)) {
            //some attachments ( like .msg ) do not have a content disposition

            mailPart.contentType = "text/plain";
            // A part without content type is taken as text/plain only while the mail has no plain
            // text part yet, and only this case is checked for uuencoded blocks.
            handleKnownTextContentType(rawContent, mailPart);
            checkForUUEncoded(mailPart, mail);
            Mail.setTextPlainPart(mailPart, mail);
        } else if (mailPart.contentType.equals("text/plain")) {
            handleKnownTextContentType(rawContent, mailPart);
            Mail.setTextPlainPart(mailPart, mail);
        } else if (mailPart.contentType.equals("text/html")) {
            handleKnownTextContentType(rawContent, mailPart);
            Mail.setTextHTMLPart(mailPart, mail);
        } else if (mailPart.contentType.startsWith("multipart")) {
            // A multipart body is decoded into contentStr but not attached to the mail here.
            handleKnownTextContentType(rawContent, mailPart);
        } else {
            handleUnknownContentType(rawContent, mailPart, mail);
        }
    }

    /**
     * Appends the second part's text to the first with a blank line between them.
     */
    public static void concatPlainMailParts(MailPart mailPart1, MailPart mailPart2) {
        mailPart1.contentStr += "\r\n\r\n" + mailPart2.contentStr;
    }

    /**
     * Merges the second HTML part into the first by inserting an "<hr>" and the second part's body
     * content right before the last closing body tag of the first. Without such a tag the
     * insertion goes at the end.
     */
    public static void concatHTMLMailParts(MailPart mailPart1, MailPart mailPart2) {
        int index = mailPart1.contentStr.length();
        for (int i = mailPart1.contentStr.length() - 1; i >= 0; i--) {
            if (mailPart1.contentStr.charAt(i) == '<') {
                int tagEndIndex = mailPart1.contentStr.indexOf('>', i + 1);
                // Scanning backwards, a '<' without a later '>' stops the merge and leaves the
                // first part unchanged.
                if (tagEndIndex < 0) {
                    return;
                }
                String tagToLower = mailPart1.contentStr.substring(i, tagEndIndex + 1).toLowerCase();
                if (tagToLower.startsWith("</body")) {
                    index = i;
                    break;
                }
            }
        }
        // Example: "<body>A</body>" merged with a second part whose body content is "B" gives
        // "<body>A<hr>B</body>".
        mailPart1.contentStr = mailPart1.contentStr.substring(0, index)
                + "<hr>"
                + GeneralHelper.getHTMLBodyContent(mailPart2.contentStr)
                + mailPart1.contentStr.substring(index);
    }

    /**
     * Applies one header line to the part. Each field is taken only from the first line that
     * yields a non-empty value, so later lines cannot overwrite it.
     */
    public static void checkForAttributes(String line, MailPart mailPart, FBMSStringBuilder sb) {
        if (mailPart.contentType.isEmpty()) {
            mailPart.contentType = getContentType(line);
            mailPart.isHTMLContentType = mailPart.contentType.endsWith("/html");
        }

        if (mailPart.contentEncoding.isEmpty()) {
            mailPart.contentEncoding = getEncodingName(line);
            // The base64 flag is fixed at the same moment as the encoding, so both stay
            // consistent.
            mailPart.isBase64Encoded = mailPart.contentEncoding.equals("base64");
        }

        if (mailPart.contentID.isEmpty()) {
            mailPart.contentID = getContentID(line);
        }

        if (mailPart.contentLocation.isEmpty()) {
            mailPart.contentLocation = getContentLocation(line);
        }

        // Because "name" also occurs inside "filename", getName also finds a value on a line that
        // carries only a filename parameter.
        if (mailPart.fileName.isEmpty()) {
            //name overrides the filename properties

            String fileName = getName(line);
            if (!fileName.isEmpty()) {
                setFileName(fileName, mailPart, sb);
            } else {
                setFileName(getFileName(line), mailPart, sb);
            }
        }

        if (mailPart.charSet == null) {
            mailPart.charSet = getCharset(line);
        }

        if (mailPart.contentDisposition.isEmpty()) {
            mailPart.contentDisposition = getContentDisposition(line);
        }
    }

    /**
     * Extracts the charset parameter from a header line and looks it up through
     * GeneralHelper.getCharset; returns null when the line has none. Example: Content-Type:
     * text/plain; charset="UTF-8" yields the lookup for "utf-8".
     */
    public static Charset getCharset(String line) {
        int index = -1;
        line = line.toLowerCase();
        if ((index = line.indexOf("charset")) >= 0) {
            // The value starts after the first '=' following the word "charset" and ends at the
            // next ';'; the whole line is lower-cased first.
            index = line.indexOf('=', index + charsetLength);
            String charsetName = line.substring(index + 1);
            index = charsetName.indexOf(';');

            if (index >= 0) {
                charsetName = charsetName.substring(0, index);
            }

            return GeneralHelper.getCharset(charsetName.replace("\"", "").trim());
        }
        return null;
    }

    /**
     * Returns the lower-cased disposition type, such as "attachment" from "Content-Disposition:
     * Attachment; filename=x", or "" when the header is absent.
     */
    private static String getContentDisposition(String line) {
        int index = -1;
        line = line.toLowerCase();
        if ((index = line.indexOf("content-disposition")) >= 0) {
            index = line.indexOf(':', index + content_dispositionLength);
            String contentDisposition = line.substring(index + 1);
            index = contentDisposition.indexOf(';');

            if (index >= 0) {
                contentDisposition = contentDisposition.substring(0, index);
            }

            return contentDisposition.trim();
        }
        return "";
    }

    /**
     * Returns the lower-cased media type without parameters or quotes, for example "text/html"
     * from "Content-Type: Text/HTML; charset=x", or "" when the header is absent.
     */
    private static String getContentType(String line) {
        int index = -1;
        line = line.toLowerCase();
        if ((index = line.indexOf("content-type")) >= 0) {
            index = line.indexOf(':', index + content_typeLength);
            String contentType = line.substring(index + 1);
            index = contentType.indexOf(';');

            if (index >= 0) {
                contentType = contentType.substring(0, index);
            }

            return contentType.replace("\"", "").trim();
        }
        return "";
    }

    /**
     * Returns the filename parameter with its original letter case; only the search for the word
     * is case-insensitive.
     */
    public static String getFileName(String line) {
        int index;
        if ((index = line.toLowerCase().indexOf("filename")) >= 0) {
            index = line.indexOf('=', index + filenameLength);
            String fileName = line.substring(index + 1);
            // A quoted value ends at its closing quote, so ';' inside it is kept. Example:
            // filename="Report; 1.pdf"; size=3 yields "Report; 1.pdf". An unquoted value ends at
            // ';'.
            if (fileName.startsWith("\"")) {
                index = fileName.indexOf('"', 1);
            } else {
                index = fileName.indexOf(';');
            }

            if (index >= 0) {
                fileName = fileName.substring(0, index);
            }

            return fileName.replace("\"", "").trim();
        }
        return "";
    }

    /**
     * Same extraction as getFileName for the first "name" parameter; a quoted value ends at its
     * closing quote.
     */
    private static String getName(String line) {
        int index;
        if ((index = line.toLowerCase().indexOf("name")) >= 0) {
            index = line.indexOf('=', index + nameLength);
            String name = line.substring(index + 1);
            if (name.startsWith("\"")) {
                index = name.indexOf('"', 1);
            } else {
                index = name.indexOf(';');
            }

            if (index >= 0) {
                name = name.substring(0, index);
            }

            return name.replace("\"", "").trim();
        }
        return "";
    }

    /**
     * Returns the lower-cased transfer encoding, for example "base64" or "quoted-printable", or ""
     * when the header is absent.
     */
    private static String getEncodingName(String line) {
        int index = -1;
        line = line.toLowerCase();
        if ((index = line.indexOf("content-transfer-encoding")) >= 0) {
            index = line.indexOf(':', index + content_transfer_encodingLength);
            String encoding = line.substring(index + 1);
            index = encoding.indexOf(';');

            if (index >= 0) {
                encoding = encoding.substring(0, index);
            }

            return encoding.replace("\"", "").trim();
        }
        return "";
    }

    /**
     * Returns the content ID without quotes or angle brackets, so "Content-ID: <img1@x>" gives
     * "img1@x", the form that cid: references are looked up with.
     */
    private static String getContentID(String line) {
        int index = -1;
        if ((index = line.toLowerCase().indexOf("content-id")) >= 0) {
            index = line.indexOf(':', index + content_idLength);
            String contentID = line.substring(index + 1);
            index = contentID.indexOf(';');

            if (index >= 0) {
                contentID = contentID.substring(0, index);
            }

            return contentID.replace("\"", "").replace("<", "").replace(">", "").trim();
        }
        return "";
    }

    /**
     * Returns the content location stripped of quotes and angle brackets, keeping its letter case,
     * or "" when the header is absent.
     */
    private static String getContentLocation(String line) {
        int index = -1;
        if ((index = line.toLowerCase().indexOf("content-location")) >= 0) {
            index = line.indexOf(':', index + content_locationLength);
            String contentLocation = line.substring(index + 1);
            index = contentLocation.indexOf(';');

            if (index >= 0) {
                contentLocation = contentLocation.substring(0, index);
            }

            return contentLocation.replace("\"", "").replace("<", "").replace(">", "").trim();
        }
        return "";
    }

    /**
     * Expands a three-digit hex color by doubling each digit, "#abc" becoming "#aabbcc"; a string
     * of any other length is appended unchanged.
     */
    private static void appendColorString(String colorStr, FBMSStringBuilder sb) {
        if (colorStr.length() != 4) {
            sb.append(colorStr);
        } else {
            sb.append("#");
            for (int i = 1; i < colorStr.length(); i++) {
                char c = colorStr.charAt(i);
                sb.append(c).append(c);
            }
        }
    }

    /**
     * Converts "r, g, b" to hex, so "255, 0, 12" becomes "#ff000c". Text that does not split into
     * exactly three parts is appended unchanged; an unparsable component counts as 0.
     */
    private static void appendColorStringRGB(String colorStr, FBMSStringBuilder sb) {
        ArrayList<String> tmp = GeneralHelper.nonRegexSplit(colorStr, ",");

        if (tmp.size() != 3) {
            sb.append(colorStr);
        } else {
            sb.append("#");
            for (String s : tmp) {
                int i;
                try {
                    i = Integer.parseInt(s.trim());
                } catch (Throwable ex) {
                    i = 0;
                }
                // Values 0 to 15 get a leading zero so each component fills two hex digits.
                if (i >= 0 && i < 16) {
                    sb.append("0").append(Integer.toHexString(i));
                } else {
                    sb.append(Integer.toHexString(i));
                }
            }
        }
    }

    /**
     * Returns the color in six-digit form when it is "#" plus three digits, otherwise the input;
     * sb is a scratch buffer.
     */
    private static String getColorString(String colorStr, FBMSStringBuilder sb) {
        if (colorStr.length() != 4) {
            return colorStr;
        }
        sb.setLength(0);
        sb.append("#");
        for (int i = 1; i < colorStr.length(); i++) {
            char c = colorStr.charAt(i);
            sb.append(c).append(c);
        }
        return sb.toString();
    }

    /**
     * Takes a full "rgb(r,g,b)" value, drops the four-character prefix and the last character, and
     * converts the inner list like appendColorStringRGB; "rgb(0,128,255)" gives "#0080ff".
     */
    private static String getColorStringRGB(String colorStr, FBMSStringBuilder sb) {
        String cStr = colorStr.substring(4, colorStr.length() - 1).trim();

        ArrayList<String> tmp = GeneralHelper.nonRegexSplit(cStr, ",");

        if (tmp.size() != 3) {
            return colorStr;
        }
        sb.setLength(0);
        sb.append("#");
        for (String s : tmp) {
            int i;
            try {
                i = Integer.parseInt(s.trim());
            } catch (Throwable ex) {
                i = 0;
            }
            if (i >= 0 && i < 16) {
                sb.append("0").append(Integer.toHexString(i));
            } else {
                sb.append(Integer.toHexString(i));
            }
        }
        return sb.toString();
    }

    /**
     * Escapes '<' and '>' and escapes any '&' that does not start a numeric reference or a known
     * named entity. Example: "a<b & c" becomes "a&lt;b &amp; c".
     */
    private static String checkForHTMLCharacters(String str, FBMSStringBuilder sb) {
        int len = str.length();
        char c;
        int ind;

        sb.setLength(0);

        for (int index = 0; index < len; index++) {
            c = str.charAt(index);
            if (c == '<') {
                sb.append("&lt;");
            } else if (c == '>') {
                sb.append("&gt;");
            } else if (c == '&') {
                // A '&' directly before '#' is kept, so numeric references stay intact.
                if ((index + 1 < len)
                        && str.charAt(index + 1) == '#') {
                    sb.append(c);
                } else {
                    ind = str.indexOf(';', index + 1);
                    // A named entity is kept only if the text from '&' through the next ';' is a
                    // key of htmlCharsUnicodeMapping.
                    if ((ind > index)
                            && GeneralHelper.htmlCharsUnicodeMapping.containsKey(str.substring(index, ind + 1))) {
                        sb.append(c);
                    } else {
                        //the str has something different from amp;
                        sb.append("&amp;");
                    }
                }
            } else {
                sb.append(c);
            }
        }

        // Every escape lengthens the text, so an unchanged length means nothing was escaped and
        // the original string is returned.
        if (sb.length() == len) {
            return str;
        }

        return sb.toString();
    }

    /**
     * Rewrites an inline style value: hex colors are expanded, rgb(...) becomes a hex color, and
     * url(...) targets are replaced by getTempFileURL results. Example:
     * "color:#abc;background:url('cid:logo')" turns into "color:#aabbcc;background:url(" plus the
     * URL for that content ID plus ")".
     */
    private static String checkForColorSpecsAndURL(String styleStr,
            boolean blockImages,
            FBMSStringBuilder sb,
            MailPart mailPart,
            Mail mail) {
        int len = styleStr.length();
        char c;
        int index;
        sb.setLength(0);

        // Separate scratch builder for getTempFileURL, since sb holds the output being built.
        FBMSStringBuilder sb1 = FBMSStringBuilder.construct();

        for (int i = 0; i < len; i++) {
            c = styleStr.charAt(i);
            // A color runs from '#' up to the next tag attribute stopper or the end of the style.
            if (c == '#') {
                index = GeneralHelper.indexOfAny(styleStr, GeneralHelper.tagAttributeStoppers, i + 1);
                if (index < 0) {
                    index = styleStr.length();
                }
                if (index > i) {
                    appendColorString(styleStr.substring(i, index), sb);
                    i = index - 1;
                    continue;
                }
            } else if (c == '(') {
                // The test is on the output built so far, so the "rgb" text before '(' has already
                // been copied.
                if (FBMSStringBuilder.endsWithRGB(sb)) {
                    index = styleStr.indexOf(')', i + 1);
                    if (index < 0) {
                        index = styleStr.length();
                    }
                    if (index > i) {
                        // The three characters before '(' are dropped and replaced by the hex
                        // color; i jumps to the ')' so the bracket is not copied.
                        sb.setLength(sb.length() - 3);
                        appendColorStringRGB(styleStr.substring(i + 1, index), sb);
                        i = index;
                        continue;
                    }
                } else if (FBMSStringBuilder.endsWithURL(sb)) {
                    // "url" stays in the output, and the new target is wrapped in fresh brackets.
                    index = styleStr.indexOf(')', i + 1);
                    if (index < 0) {
                        index = styleStr.length();
                    }
                    if (index > i + 1) {
                        String tmpStr = styleStr.substring(i + 1, index);
                        char ch = tmpStr.charAt(0);
                        // One surrounding quote character is removed from each end before the
                        // lookup.
                        if (ch == '"' || ch == '\'') {
                            tmpStr = tmpStr.substring(1, tmpStr.length() - 1);
                        }
                        sb.append('(').
                                append(getTempFileURL(tmpStr,
                                        blockImages,
                                        sb1,
                                        mail,
                                        mailPart)).
                                append(')');
                        i = index;
                        continue;
                    }
                }
            }

            sb.append(c);
        }

        // Returns the original instance when the length did not change; otherwise the rebuilt
        // string.
        if (sb.length() == len) {
            return styleStr;
        }

        return sb.toString();
    }

    /**
     * Parses the attribute text of a tag into name=value pairs and appends each rewritten pair
     * quoted to sb: empty width or height is dropped, src goes through getTempFileURL, size
     * becomes a font size number, color attributes are normalized, style is rewritten, and other
     * values are HTML-escaped.
     */
    private static void appendAttributes(HTML.Tag tag,
            String attStr,
            boolean blockImages,
            FBMSStringBuilder sb1,
            FBMSStringBuilder sb,
            MailPart mailPart,
            Mail mail) {
        String attName;
        String attValue;
        String attNameToLower;
        String attValueToLower;
        int startIndex = 0;
        int stopIndex = attStr.indexOf('=');
        int index;
        int attStrLen = attStr.length();
        char quoteChar = '"';
        boolean append = true;

        while (stopIndex >= 0) {
            // The name is the last space-separated word before '=', so for "nowrap width=3" the
            // name is "width" and the value-less "nowrap" is dropped.
            attName = attStr.substring(startIndex, stopIndex).trim();
            index = attName.lastIndexOf(' ');
            if (index >= 0) {
                attName = attName.substring(index + 1);
            }
            // Whitespace and control characters after '=' are skipped.
            for (startIndex = stopIndex + 1; (startIndex < attStrLen)
                    && (attStr.charAt(startIndex) <= ' '); startIndex++) {
            }
            if (startIndex < attStrLen) {
                // A quoted value runs to the matching quote and keeps that quote character for
                // output; an unquoted one ends at a tag attribute stopper and is written back in
                // double quotes.
                if ((stopIndex > 0) && (attStr.charAt(startIndex) == '"')) {
                    quoteChar = '"';
                    startIndex++;
                    stopIndex = attStr.indexOf('"', startIndex);
                } else if ((stopIndex > 0) && (attStr.charAt(startIndex) == '\'')) {
                    quoteChar = '\'';
                    startIndex++;
                    stopIndex = attStr.indexOf('\'', startIndex);
                } else {
                    quoteChar = '"';
                    stopIndex = GeneralHelper.indexOfAny(attStr, GeneralHelper.tagAttributeStoppers, startIndex);
                }
            }

            // A value without an end, such as an unclosed quote, runs to the end of the attribute
            // text.
            if (stopIndex < 0) {
                stopIndex = attStr.length();
            }

            append = true;

            // stopIndex before startIndex happens when '=' is the last content, which produces an
            // empty value.
            if (stopIndex >= startIndex) {
                attValue = attStr.substring(startIndex, stopIndex).trim();
                attNameToLower = attName.toLowerCase();
                attValueToLower = attValue.toLowerCase();

                // Example: width="" is dropped entirely, while bgcolor="" is written as
                // bgcolor="#ffffff".
                if (attValue.isEmpty() && (attNameToLower.equals("width")
                        || attNameToLower.equals("height"))) {
                    append = false;
                } else if (attNameToLower.equals("src")) {
                    attValue = getTempFileURL(attValue,
                            blockImages,
                            sb1,
                            mail,
                            mailPart);
                } else if (attNameToLower.equals("size")) {
                    attValue = getSizeString(attValue);
                } else if (attNameToLower.contains("color")) {
                    // A plain color attribute on a table tag is dropped; other color attributes
                    // keep their value in normalized form.
                    if (tag == HTML.Tag.TABLE
                            && attNameToLower.equals("color")) {
                        append = false;
                    } else if (attValueToLower.startsWith("#")) {
                        attValue = getColorString(attValue, sb1);
                    } else if (attValueToLower.startsWith("rgb(")) {
                        attValue = getColorStringRGB(attValue, sb1);
                    } else if (attValueToLower.isEmpty() && attNameToLower.equals("bgcolor")) {
                        attValue = "#ffffff";
                    }
                } else if (attNameToLower.equals("style")) {
                    attValue = checkForColorSpecsAndURL(attValue,
                            blockImages,
                            sb1,
                            mailPart,
                            mail);

                } else {
                    attValue = checkForHTMLCharacters(attValue, sb1);
                }
            } else {
                attValue = "";
            }

            if (append) {
                // Each pair is followed by a space; the last one is trimmed after the loop.
                sb.append(attName).append('=').append(quoteChar).append(attValue).append(quoteChar).append(" ");
            }

            startIndex = stopIndex + 1;
            stopIndex = attStr.indexOf('=', startIndex);
        }

        FBMSStringBuilder.trimEndSpaces(sb);
    }

    private static void checkForTokenErrorsAndColorSpecsAndBlockImagesAndAppend(char[] ca,
            FBMSStringBuilder sb,
            FBMSStringBuilder sb1,
            boolean blockImages,
            MailPart mailPart,
            Mail mail) {
        // Quote and bracket state is tracked against positions in sb, not in ca, because the
        // output length changes as characters are dropped or inserted.
        boolean openSingleQuoteToken = false;
        boolean openQuotationMarkToken = false;
        boolean inComment = false;
        ArrayList<Integer> lastOpenCurlyBracketsPos = new ArrayList<>();
        ArrayList<Integer> lastOpenSqareBracketsPos = new ArrayList<>();
        ArrayList<Integer> lastOpenBracketsPos = new ArrayList<>();
        // Keyed by opening position so closers come out in reverse order of their openers,
        // innermost first.
        TreeMap<Integer, Character> bracketsToClose = new TreeMap<>();
        int lastOpenSingleQuoteTokenPos = 0;
        int lastOpenQuotationMarkTokenPos = 0;
        int lastColonOrSpacePos = -1;
        char c;
        // sb gets a line break first, so the style text starts on its own line.
        sb.append("\r\n");
        int numberOfOpenLaceBraces = 0;

        String tmpStr;
        int index;
        int i;

        for (i = 0; i < ca.length; i++) {
            c = ca[i];
            switch (c) {
                case '*':
                    if (inComment && (i + 1 < ca.length) && (ca[i + 1] == '/')) {
                        inComment = false;
                        i++;
                        continue;
                    }
                    break;
                case '/':
                    if (inComment) {
                        continue;
                    }
                    if ((i + 1 < ca.length) && (ca[i + 1] == '*')) {
                        inComment = true;
                        i++;
                        continue;
                    }
                    break;
            }

            if (!inComment) {
                switch (c) {
                    // '<' is dropped and counted so that the matching '>' can be dropped too.
                    case '<':
                        numberOfOpenLaceBraces++;
                        continue;
                    // When a double quote closes while a single quote opened after it is still
                    // open, the single quote is closed first to keep the nesting valid.
                    case '"':
                        if (sb.length() == 0) {
                            continue;
                        }
                        if (!openQuotationMarkToken) {
                            lastOpenQuotationMarkTokenPos = sb.length();
                        } else if (openSingleQuoteToken
                                && (lastOpenSingleQuoteTokenPos > lastOpenQuotationMarkTokenPos)) {
                            sb.append('\'');
                            openSingleQuoteToken = false;
                        }
                        openQuotationMarkToken = !openQuotationMarkToken;
                        break;
                    case '\'':
                        if (sb.length() == 0) {
                            continue;
                        }
                        if (!openSingleQuoteToken) {
                            lastOpenSingleQuoteTokenPos = sb.length();
                        } else if (openQuotationMarkToken
                                && (lastOpenQuotationMarkTokenPos > lastOpenSingleQuoteTokenPos)) {
                            sb.append('"');
                            openQuotationMarkToken = false;
                        }
                        openSingleQuoteToken = !openSingleQuoteToken;
                        break;
                    // Positions of ':' outside quotes mark where a value begins for the color
                    // check below.
                    case ':':
                        if (!openSingleQuoteToken && !openQuotationMarkToken) {
                            lastColonOrSpacePos = sb.length();
                        }
                        break;
                    // When the value since the last ':' or space starts with '#', it is rewritten
                    // through appendColorString, so "color:#abc;" becomes "color:#aabbcc;".
                    case ' ':
                    case ';':
                        if (lastColonOrSpacePos < 0) {
                            break;
                        }

                        // An empty value just moves the mark forward on a space.
                        if (sb.length() - lastColonOrSpacePos <= 1) {
                            if (c == ' ') {
                                lastColonOrSpacePos = sb.length();
                            }
                            break;
                        }

                        tmpStr = new String(FBMSStringBuilder.getOriginalBuffer(sb),
                                lastColonOrSpacePos + 1,
                                sb.length() - (lastColonOrSpacePos + 1));

                        if (tmpStr.startsWith("#")) {
                            sb.setLength(lastColonOrSpacePos + 1);
                            appendColorString(tmpStr, sb);
                        }

                        if (c == ' ') {
                            lastColonOrSpacePos = sb.length();
                        }
                        break;
                    case '\n':
                    case '\r':
                    // Outside quotes, a line end or '>' only consumes a pending '<' count; inside
                    // quotes it first closes the open quotes, writing the later-opened quote
                    // first.
                    case '>':
                        //line ends and closing braces terminate open quote tokens
                        if (!openSingleQuoteToken && !openQuotationMarkToken) {
                            if (numberOfOpenLaceBraces > 0) {
                                numberOfOpenLaceBraces--;
                                continue;
                            }
                        } else if (openSingleQuoteToken) {
                            if (openQuotationMarkToken
                                    && (lastOpenQuotationMarkTokenPos > lastOpenSingleQuoteTokenPos)) {
                                sb.append("\"'");
                                openQuotationMarkToken = false;
                            } else {
                                sb.append('\'');
                            }
                            openSingleQuoteToken = false;
                        } else {
                            if (openSingleQuoteToken
                                    && (lastOpenSingleQuoteTokenPos > lastOpenQuotationMarkTokenPos)) {
                                sb.append("\"'");
                                openSingleQuoteToken = false;
                            } else {
                                sb.append('"');
                            }
                            openQuotationMarkToken = false;
                        }
                        break;
                    case '(':
                        if (!openSingleQuoteToken && !openQuotationMarkToken) {
                            lastOpenBracketsPos.add(sb.length());
                        }
                        break;
                    // A ')' without a matching '(' is dropped.
                    case ')':
                        if (!openSingleQuoteToken && !openQuotationMarkToken) {
                            if (lastOpenBracketsPos.isEmpty()) {
                                continue;
                            }
                            int lastOpenPos = lastOpenBracketsPos.remove(lastOpenBracketsPos.size() - 1);

                            // The check reads the three characters before '(' plus the bracket's
                            // content from sb's buffer, to see whether they form "url(".
                            if (sb.length() - lastOpenPos >= 3) {
                                tmpStr = new String(FBMSStringBuilder.getOriginalBuffer(sb),
                                        lastOpenPos - 3,
                                        sb.length() - lastOpenPos + 3);

                                // Example: "url('a.png'" gives target "a.png"; the output is cut
                                // back to before "url" and rewritten with the new target, and the
                                // ')' is then appended by the step after the switch.
                                if (GeneralHelper.startsWithIgnoreCase(tmpStr, "url(")) {
                                    char chr = tmpStr.charAt(4);

                                    if (chr == '"' || chr == '\'') {
                                        tmpStr = tmpStr.substring(5, tmpStr.length() - 1);
                                    } else {
                                        tmpStr = tmpStr.substring(4);
                                    }

                                    sb.setLength(lastOpenPos - 3);
                                    sb.append("url(").
                                            append(getTempFileURL(tmpStr,
                                                    blockImages,
                                                    sb1,
                                                    mail,
                                                    mailPart));
                                }
                            }

                            // Curly and square brackets opened after the '(' are closed before it,
                            // innermost first, so a ')' cannot end up inside an open block.
                            bracketsToClose.clear();

                            for (index = lastOpenCurlyBracketsPos.size() - 1; index >= 0; index--) {
                                if (lastOpenCurlyBracketsPos.get(index) > lastOpenPos) {
                                    bracketsToClose.put(lastOpenCurlyBracketsPos.remove(index), '}');
                                }
                            }
                            for (index = lastOpenSqareBracketsPos.size() - 1; index >= 0; index--) {
                                if (lastOpenSqareBracketsPos.get(index) > lastOpenPos) {
                                    bracketsToClose.put(lastOpenSqareBracketsPos.remove(index), ']');
                                }
                            }
                            for (char ch : bracketsToClose.descendingMap().values()) {
                                sb.append(ch);
                            }
                        }
                        break;
                    case '[':
                        if (!openSingleQuoteToken && !openQuotationMarkToken) {
                            lastOpenSqareBracketsPos.add(sb.length());
                        }
                        break;
                    // Same closing rule for ']', closing round and curly brackets opened inside
                    // it.
                    case ']':
                        if (!openSingleQuoteToken && !openQuotationMarkToken) {
                            if (lastOpenSqareBracketsPos.isEmpty()) {
                                continue;
                            }
                            int lastOpenPos = lastOpenSqareBracketsPos.remove(lastOpenSqareBracketsPos.size() - 1);

                            bracketsToClose.clear();

                            for (index = lastOpenBracketsPos.size() - 1; index >= 0; index--) {
                                if (lastOpenBracketsPos.get(index) > lastOpenPos) {
                                    bracketsToClose.put(lastOpenBracketsPos.remove(index), ')');
                                }
                            }
                            for (index = lastOpenCurlyBracketsPos.size() - 1; index >= 0; index--) {
                                if (lastOpenCurlyBracketsPos.get(index) > lastOpenPos) {
                                    bracketsToClose.put(lastOpenCurlyBracketsPos.remove(index), '}');
                                }
                            }
                            for (char ch : bracketsToClose.descendingMap().values()) {
                                sb.append(ch);
                            }
                        }
                        break;
                    case '{':
                        if (!openSingleQuoteToken && !openQuotationMarkToken) {
                            lastOpenCurlyBracketsPos.add(sb.length());
                        }
                        break;
                    // Same closing rule for '}', closing round and square brackets opened inside
                    // it.
                    case '}':
                        if (!openSingleQuoteToken && !openQuotationMarkToken) {
                            if (lastOpenCurlyBracketsPos.isEmpty()) {
                                continue;
                            }
                            int lastOpenPos = lastOpenCurlyBracketsPos.remove(lastOpenCurlyBracketsPos.size() - 1);

                            bracketsToClose.clear();

                            for (index = lastOpenBracketsPos.size() - 1; index >= 0; index--) {
                                if (lastOpenBracketsPos.get(index) > lastOpenPos) {
                                    bracketsToClose.put(lastOpenBracketsPos.remove(index), ')');
                                }
                            }
                            for (index = lastOpenSqareBracketsPos.size() - 1; index >= 0; index--) {
                                if (lastOpenSqareBracketsPos.get(index) > lastOpenPos) {
                                    bracketsToClose.put(lastOpenSqareBracketsPos.remove(index), ']');
                                }
                            }
                            for (char ch : bracketsToClose.descendingMap().values()) {
                                sb.append(ch);
                            }
                        }
                        break;
                }
                sb.append(c);
            }
        }

        // Quotes still open at the end are closed, with the later-opened one first.
        if (openSingleQuoteToken) {
            if (openQuotationMarkToken
                    && (lastOpenQuotationMarkTokenPos > lastOpenSingleQuoteTokenPos)) {
                sb.append("\"'");
                openQuotationMarkToken = false;
            } else {
                sb.append('\'');
            }
            openSingleQuoteToken = false;
        }
        if (openQuotationMarkToken) {
            if (openSingleQuoteToken
                    && (lastOpenSingleQuoteTokenPos > lastOpenQuotationMarkTokenPos)) {
                sb.append("\"'");
                openSingleQuoteToken = false;
            } else {
                sb.append('"');
            }
            openQuotationMarkToken = false;
        }

        // Every bracket still open is closed at the end, in reverse order of its opening position.
        bracketsToClose.clear();

        for (index = lastOpenBracketsPos.size() - 1; index >= 0; index--) {
            bracketsToClose.put(lastOpenBracketsPos.remove(index), ')');
        }
        for (index = lastOpenCurlyBracketsPos.size() - 1; index >= 0; index--) {
            bracketsToClose.put(lastOpenCurlyBracketsPos.remove(index), '}');
        }
        for (index = lastOpenSqareBracketsPos.size() - 1; index >= 0; index--) {
            bracketsToClose.put(lastOpenSqareBracketsPos.remove(index), ']');
        }
        if (!bracketsToClose.isEmpty()) {
            for (char ch : bracketsToClose.descendingMap().values()) {
                sb.append(ch);
            }
        }
    }

    /**
     * Finds the '>' that ends a tag, ignoring any '>' inside single or double quotes. If quotes
     * never balance, the first '>' seen is used instead, and -1 means there is none. Example: in
     * <img alt="a>b"> the last '>' is returned.
     */
    private static int getTagEndPos(String str, int index) {
        boolean openSingleQuoteToken = false;
        boolean openQuotationMarkToken = false;
        char c;
        int len = str.length();
        int pos = -1;

        for (int i = index; i < len; i++) {
            c = str.charAt(i);

            switch (c) {
                case '"':
                    openQuotationMarkToken = !openQuotationMarkToken;
                    break;
                case '\'':
                    openSingleQuoteToken = !openSingleQuoteToken;
                    break;
                case '>':
                    if (openSingleQuoteToken || openQuotationMarkToken) {
                        if (pos < 0) {
                            pos = i;
                        }
                    } else {
                        return i;
                    }
                    break;
            }
        }

        return pos;
    }

    /**
     * Rebuilds an HTML part's contentStr in bodySB: it removes processing instructions, link,
     * meta, title, script and head content, collects style blocks into a separate head, rewrites
     * every known tag with cleaned attributes, and escapes stray '&'. The head is then placed
     * right after the first <html> tag, or at the very start, and the closing body and html tags
     * are appended once.
     */
    public static void checkHTML(FBMSStringBuilder bodySB,
            FBMSStringBuilder sb1,
            boolean blockImages,
            MailPart mailPart,
            Mail mail) {
        // Style blocks are gathered here, separate from the body, and inserted into bodySB at the
        // end.
        FBMSStringBuilder headSB = FBMSStringBuilder.construct();
        headSB.append("<head>");
        char c;
        int index;
        bodySB.setLength(0);
        FBMSStringBuilder sbToAppend = bodySB;
        HTML.Tag tag;
        // Integer.MAX_VALUE means no open tag of that kind; otherwise the value is bodySB's length
        // when the tag opened, so the closing tag can cut everything added since.
        int lastScriptTagLength = Integer.MAX_VALUE;
        int lastTitleTagLength = Integer.MAX_VALUE;
        int lastStyleTagLength = Integer.MAX_VALUE;
        int lastHeadTagLength = Integer.MAX_VALUE;
        // Zero until the first <html> start tag is written; it then marks where the head is
        // inserted.
        int htmlTagLength = 0;
        boolean endTag;
        int cStringLen = mailPart.contentStr.length();
        tag = null;
        // Counts open font tags, kept at zero or above, so they can be closed before lists.
        int numberOfOpenFontTags = 0;

        int i = 0;
        while (i < cStringLen) {
            c = mailPart.contentStr.charAt(i);
            if (c == '<') {
                c = i + 1 < cStringLen ? mailPart.contentStr.charAt(i + 1) : c;
                if (c == '?') {
                    //the <? tag is not supported by java parsing

                    index = mailPart.contentStr.indexOf('>', i + 1);
                    if (index < 0) {
                        //the rest of the string will be blank

                        break;
                    }
                    //continue parsing beyond the > sign

                    i = index;
                } else {
                    // The tag name runs from after "<" or "</" up to the next tag-name stopper.
                    if (c == '/') {
                        index = GeneralHelper.indexOfAny(mailPart.contentStr, GeneralHelper.tagNameStoppers, i + 2);
                        endTag = true;
                    } else {
                        index = GeneralHelper.indexOfAny(mailPart.contentStr, GeneralHelper.tagNameStoppers, i + 1);
                        endTag = false;
                    }

                    if (index < 0) {
                        //no tag name found, skip to the end of the tag

                        index = getTagEndPos(mailPart.contentStr, i + 1);
                        if (index < 0) {
                            //the rest of the string will be blank

                            break;
                        }
                        //continue parsing beyond the > sign

                        i = index;
                    } else {
                        // HTML.getTag returns null for names it does not know.
                        if (endTag) {
                            tag = HTML.getTag(mailPart.contentStr.substring(i + 2, index).toLowerCase());
                        } else {
                            tag = HTML.getTag(mailPart.contentStr.substring(i + 1, index).toLowerCase());
                        }

                        // Attribute text runs from the end of the name to the tag's closing '>'.
                        int attrStartIndex = index;
                        index = getTagEndPos(mailPart.contentStr, index);
                        if (index < 0) {
                            //the rest of the string will be blank

                            break;
                        }

                        // Unknown tags are copied verbatim from '<' to '>'.
                        if (tag == null) {
                            sbToAppend.append(mailPart.contentStr.substring(i, index + 1));
                            i = index;
                        } else {
                            i = index;

                            // Link and meta tags are dropped by writing nothing.
                            if (tag == HTML.Tag.LINK || tag == HTML.Tag.META) {
                                //filter out excessive tags
                            } else if (tag == HTML.Tag.TITLE) {
                                //filter out the title Tag
                                //keep in mind nested Tags

                                if (endTag && lastTitleTagLength < bodySB.length()) {
                                    bodySB.setLength(lastTitleTagLength);
                                    lastTitleTagLength = Integer.MAX_VALUE;
                                } else {
                                    // An opening tag, or a closing tag with nothing written since,
                                    // just records the current length; the closing tag then cuts
                                    // bodySB back to it.
                                    lastTitleTagLength = bodySB.length();
                                }
                            } else if (tag == HTML.Tag.SCRIPT) {
                                //filter out script tag

                                if (endTag && lastScriptTagLength < bodySB.length()) {
                                    bodySB.setLength(lastScriptTagLength);
                                    lastScriptTagLength = Integer.MAX_VALUE;
                                } else {
                                    lastScriptTagLength = bodySB.length();
                                }
                            } else if (tag == HTML.Tag.HEAD) {
                                //disregard content inside the head tag

                                if (endTag && lastHeadTagLength < bodySB.length()) {
                                    bodySB.setLength(lastHeadTagLength);
                                    lastHeadTagLength = Integer.MAX_VALUE;
                                } else {
                                    lastHeadTagLength = bodySB.length();
                                }
                            } else if ((endTag && (tag == HTML.Tag.BODY || tag == HTML.Tag.HTML))) {
                                //filter out the closing tags of body and html
                            } else {
                                // An opening style tag switches output to headSB; at the closing
                                // tag the style text is repaired and added to headSB, and bodySB
                                // is cut back to where the style began.
                                if (tag == HTML.Tag.STYLE) {
                                    //take over the styles from the head into the body

                                    if (endTag) {
                                        //repair unbalanced quotes and brackets in the style

                                        checkForTokenErrorsAndColorSpecsAndBlockImagesAndAppend(FBMSStringBuilder.getBufferAndSetLength(lastStyleTagLength, bodySB),
                                                headSB,
                                                sb1,
                                                blockImages,
                                                mailPart,
                                                mail);
                                        //filter out the style tag

                                        if (lastStyleTagLength < bodySB.length()) {
                                            bodySB.setLength(lastStyleTagLength);
                                            lastStyleTagLength = Integer.MAX_VALUE;
                                        }
                                    } else {
                                        lastStyleTagLength = bodySB.length();
                                    }
                                    sbToAppend = headSB;
                                } else {
                                    sbToAppend = bodySB;
                                }

                                // Stray closing font tags never push the count below zero.
                                if (tag == HTML.Tag.FONT) {
                                    if (endTag) {
                                        if (--numberOfOpenFontTags < 0) {
                                            numberOfOpenFontTags = 0;
                                        }
                                    } else {
                                        numberOfOpenFontTags++;
                                    }
                                }

                                // The close tags are written right before the list tag itself.
                                if (numberOfOpenFontTags > 0
                                        && (tag == HTML.Tag.UL || tag == HTML.Tag.OL)) {
                                    //close all open font tags in order
                                    //to prevent ignoring the font size for the following ul or ol

                                    for (int j = 0; j < numberOfOpenFontTags; j++) {
                                        sbToAppend.append("</font>");
                                    }
                                    numberOfOpenFontTags = 0;
                                }
                                //there might be style attributes

                                if (endTag) {
                                    sbToAppend.append("</");
                                } else {
                                    sbToAppend.append('<');
                                }

                                // Known tags are rewritten in the library's canonical name
                                // followed by the rewritten attributes.
                                sbToAppend.append(tag.toString()).append(' ');

                                appendAttributes(tag,
                                        mailPart.contentStr.substring(attrStartIndex, index),
                                        blockImages,
                                        sb1,
                                        sbToAppend,
                                        mailPart,
                                        mail);

                                sbToAppend.append('>');

                                // The head goes right after the first <html> start tag written,
                                // even if other tags came before it.
                                if (!endTag) {
                                    if (htmlTagLength == 0
                                            && tag == HTML.Tag.HTML) {
                                        htmlTagLength = bodySB.length();
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (c == '&') {
                //keep in mind that some html characters begin with &#

                if ((i + 1 < cStringLen)
                        && mailPart.contentStr.charAt(i + 1) == '#') {
                    // Numeric references below 32 are removed entirely by the helper; others start
                    // with a kept '&'.
                    i = checkForSmallerThanSpaceEncodedHTML(i, c, bodySB, mailPart);
                } else {
                    index = mailPart.contentStr.indexOf(';', i + 1);
                    if ((index > i)
                            && GeneralHelper.htmlCharsUnicodeMapping.containsKey(mailPart.contentStr.substring(i, index + 1))) {
                        //it is a html character

                        sbToAppend.append(c);
                    } else {
                        //the str has something different from amp;

                        sbToAppend.append("&amp;");
                    }
                }
            } else {
                sbToAppend.append(c);
            }

            i++;
        }

        // headSB starts as "<head>", so the head is added only if a style block put something into
        // it.
        if (headSB.length() > "<head>".length()) {
            headSB.append("</head>");

            FBMSStringBuilder.insert(headSB,
                    //keep in mind that the head sb always comes before bodysb
                    //even if not being located below the html tag
                    //the html Tag might not be the first tag

                    htmlTagLength,
                    bodySB);
        }

        // The original closing body and html tags were filtered out, so exactly one pair is
        // written here.
        bodySB.append("</body></html>");

        mailPart.contentStr = bodySB.toString();
    }

    /**
     * Handles a numeric character reference at i. For a code point below 32 it writes nothing and
     * returns the ';' position, so the caller's increment skips the whole reference: "&#9;"
     * disappears. Otherwise it writes '&' and returns i, and the rest is copied as text: "&#x41;"
     * stays. Unparsable or empty numbers also keep the '&'.
     */
    private static int checkForSmallerThanSpaceEncodedHTML(int i,
            char c,
            FBMSStringBuilder sb,
            MailPart mailPart) {
        try {
            int index = mailPart.contentStr.indexOf(';', i + 2);
            if (index < 0) {
                sb.append(c);
                return i;
            }
            String tmp = mailPart.contentStr.substring(i + 2, index);
            Integer unicodeNumber;
            // A leading 'x' selects hexadecimal, as in "&#x1F;"; otherwise the digits are decimal.
            if (tmp.charAt(0) == 'x') {
                unicodeNumber = Integer.parseInt(tmp.substring(1), 16);
            } else {
                unicodeNumber = Integer.parseInt(tmp, 10);
            }
            if (unicodeNumber < 32) {
                return index;
            }
            sb.append(c);
            return i;
        } catch (Throwable ex) {
            sb.append(c);
            return i;
        }
    }

    public static boolean getImagesHaveBeenBlocked(MailPart mailPart) {
        return mailPart.imagesHaveBeenBlocked;
    }

    /**
     * Turns a src or url target into the URL used in the rewritten HTML. A "cid:" target (prefix
     * in any case) is looked up by content ID, anything else by content location. If the part is
     * found, it is written to a temp file once and a file URL is returned and registered with the
     * mail; otherwise the target is returned unchanged, or as "" when blocked.
     */
    private static String getTempFileURL(String contentIDOrLocation,
            boolean blockImages,
            FBMSStringBuilder sb,
            Mail mail,
            MailPart mailPart) {
        //this is a reference for an image/inline source that is part of the same mail
        //we need to store this part in order to be able to display the file in the html view
        //by referencing to the tmp file

        MailPart referencedMailPart = null;
        // Only the prefix test is case-insensitive; the ID passed to the lookup keeps the original
        // case.
        String contentIDOrLocationToLower = contentIDOrLocation.toLowerCase();
        if (contentIDOrLocationToLower.startsWith("cid:")) {
            referencedMailPart = Mail.getMailPartByContentID(contentIDOrLocation.substring("cid:".length()), mail);
        } else {
            //it is an content location

            referencedMailPart = Mail.getMailPartByContentLocation(contentIDOrLocation, mail);
        }

        if (referencedMailPart == null) {
            //the corresponding mailPart was not attached to this mail

            if (blockImages && (contentIDOrLocationToLower.startsWith("http")
                    || contentIDOrLocationToLower.startsWith("ftp"))) {
                mailPart.imagesHaveBeenBlocked = true;
                return "";
            }

            return contentIDOrLocation;
        }

        // Marks that HTML uses this part, as distinct from a standalone attachment.
        referencedMailPart.isReferenced = true;

        // A null file means the part still holds its body in contentStr; it is written with the
        // decoder matching its encoding, and the body is then released, so later references reuse
        // the same file.
        if (referencedMailPart.file == null) {
            //we need to save this mailpart to a local file
            //for later display of the file at the user interface

            setFile(referencedMailPart);

            if (referencedMailPart.isBase64Encoded) {
                decodeBase64StringAndWriteToFile(referencedMailPart);
            } else if (referencedMailPart.contentEncoding.equals("quoted-printable")) {
                decodeQuotedPrintableStringAndWriteToFile2(sb, referencedMailPart);
            } else {
                writeRawContentToFile(referencedMailPart);
            }
            referencedMailPart.contentStr = null;

            String path = referencedMailPart.file.getPath();
            // Only the last four characters are checked, in any case, so "X.BMP" counts.
            if (path.substring(path.length() - 4).toLowerCase().endsWith(".bmp")) {
                //references files of *.bmp types are normally handled as attachments
                //therefore we need to do this here

                Mail.addAttachment(referencedMailPart, mail);
                referencedMailPart.setIcon(GeneralHelper.getSystemIcon(referencedMailPart.file));
            }
        }

        String path = referencedMailPart.file.getPath();
        String url;

        if (path.startsWith("/")) {
            //in case of linux OS

            url = "file://" + path;
        } else {
            url = "file:///" + path;
        }
        Mail.addMailPartWithURL(url, referencedMailPart, mail);

        return url;
    }

    /**
     * Maps a font size value to the 1-to-7 scale. A signed value is relative to 3, so "+2" gives
     * "5" and "-1" gives "2", with "3" if it does not parse. CSS keywords map from "xx-small" = 1
     * to "xx-large" = 7, and anything else passes through unchanged.
     */
    private static String getSizeString(String sizeStr) {
        int n;
        if (sizeStr.startsWith("-") || sizeStr.startsWith("+")) {
            try {
                n = Integer.parseInt(sizeStr);
                return Integer.toString(3 + n);
            } catch (Exception ex) {
                return "3";
            }
        }
        switch (sizeStr.toLowerCase()) {
            case "xx-small":
                return "1";
            case "x-small":
                return "2";
            case "small":
                return "3";
            case "medium":
                return "4";
            case "large":
                return "5";
            case "x-large":
                return "6";
            case "xx-large":
                return "7";
            default:
                return sizeStr;
        }
    }

    /**
     * Returns the resolved part's file for listing entries, otherwise this part's own file, which
     * may still be null for a part not yet written.
     */
    public static File getFile(MailPart mailPart) {
        if (mailPart.parentMail != null) {
            return Mail.getMailPart(mailPart, mailPart.parentMail).file;
        } else {
            return mailPart.file;
        }
    }

    public static String getContentStr(MailPart mailPart) {
        return mailPart.contentStr;
    }

    /**
     * Shared by assembleDisplayString and construct(Attachment), each of which locks on it while
     * building.
     */
    private final static FBMSStringBuilder assembleDisplayStringSB = FBMSStringBuilder.construct();

    /**
     * Builds "name (size)" from the local file's current length, which is 0 if the file does not
     * exist.
     */
    private static void assembleDisplayString(MailPart mailPart) {
        synchronized (assembleDisplayStringSB) {
            assembleDisplayStringSB.setLength(0);
            assembleDisplayStringSB.append(mailPart.fileName).append(" (");
            GeneralHelper.appendSizeText(mailPart.file.length(), assembleDisplayStringSB);
            assembleDisplayStringSB.append(")");

            mailPart.displayString = assembleDisplayStringSB.toString();
        }
    }

    /**
     * Builds the label on first use and caches it; a cached label is not updated if the file
     * changes later.
     */
    @Override
    public String toString() {
        if (displayString.isEmpty()) {
            assembleDisplayString(this);
        }
        return displayString;
    }

    /**
     * If called while the superclass constructor is still running, the displayString initializer
     * has not executed yet and the field is null; returning null then avoids building the label
     * from unset fields.
     */
    @Override
    public String getText() {
        if (displayString == null) {
            return null;
        }
        return toString();
    }

    /**
     * Watches the file on a new thread so the caller is not blocked; the thread runs until the
     * watch fails or its key becomes invalid.
     */
    public static void startFileWatching(final File fileToWatch) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                watchFile(fileToWatch);
            }
        }).start();
    }

    /**
     * Registers the file's parent directory for modify events and, each time this file's
     * modification time moves past the last one seen, asks the user whether to save the changed
     * file elsewhere. The dialog texts come from text IDs 596 and 597, with the file name as
     * argument.
     */
    private static void watchFile(File fileToWatch) {
        WatchService watchService = null;

        try {
            watchService = FileSystems.getDefault().newWatchService();

            // The starting timestamp filters out modify events that do not change the modification
            // time, such as repeated events for one write.
            long lastModified = fileToWatch.lastModified();

            WatchKey watchKey = Paths.get(fileToWatch.getParent()).register(watchService,
                    StandardWatchEventKinds.ENTRY_MODIFY
            );

            String watchedFileName = fileToWatch.getName();

            while (true) {
                // Blocks until the directory reports an event; an interruption or a closed service
                // ends the loop through the catch.
                watchKey = watchService.take();

                for (WatchEvent watchEvent : watchKey.pollEvents()) {
                    // Events are for the whole directory, so only those naming the watched file
                    // are considered.
                    if (watchEvent.context().toString().equals(watchedFileName)) {
                        if (fileToWatch.lastModified() > lastModified) {
                            if (JOptionPane.showConfirmDialog(WebServiceClientForm.webServiceClientForm,
                                    GeneralHelper.getFormatedText(GeneralHelper.getTextInLanguage(null,
                                    596,
                                    new Object[]{watchedFileName})),
                                    GeneralHelper.getTextInLanguage(null,
                                            597,
                                            null),
                                    JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                                GeneralHelper.saveFileAs(fileToWatch, WebServiceClientForm.webServiceClientForm);
                            }

                            // The new timestamp is stored whether or not the user chose to save,
                            // so the same change is not asked about twice.
                            lastModified = fileToWatch.lastModified();
                            // Remaining events of this batch are skipped after one prompt.
                            break;
                        }
                    }
                }

                // The key must be reset to receive further events; a false result means the
                // directory is no longer watchable, which ends the loop.
                if (!watchKey.reset()) {
                    break;
                }
            }
        } catch (Throwable ex) {
        }

        // The watch service is closed once the loop or the catch has finished, releasing its
        // resources.
        try {
            watchService.close();
        } catch (Throwable ex) {
        }
    }
}
