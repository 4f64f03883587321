package webserviceclient;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Files: the FileManagementForm the main window opens; upload, description and public flag, save (download),
 * delete, and the size check of the upload; the result is read from the server's file list (getFilesService).
 */
class FileManagementIT {

    /**
     * This is the form opened by the current test, disposed after each test.
     */
    private FileManagementForm fmf;

    @BeforeAll
    static void login() throws Exception {
        // One login serves the whole class. Every file name carries System.nanoTime so tests do
        // not meet each other's files on the server.
        UiDriver.login();
    }

    @AfterEach
    void closeForm() throws Exception {
        // Dialogs are closed before the form is disposed, so one left by a failed test does not
        // block the next.
        UiDriver.closeDialogs();
        UiDriver.dispose(fmf);
    }

    private FileManagementForm openFiles() throws Exception {
        fmf = UiDriver.openFromMainWindow("jMenuItemFiles", FileManagementForm.class);
        return fmf;
    }

    /** the postmaster's file of that name as the server lists it, or null */
    private static FileInfo serverFile(String fileName) throws Exception {
        // This is a fresh folder rather than the form's, so the result comes from the server's
        // list and not the form's.
        FileFolder folder = FileFolder.constructOwnFolder();
        UiDriver.call(() -> {
            GeneralHelper.getFiles(folder, UiDriver.session());
            return null;
        });
        // Without this check, a failed load would read as "file not on server" and let the
        // assertNull checks pass.
        assertTrue(FileFolder.getFolderLoaded(folder));
        for (FileInfo file : FileFolder.getAllFiles(folder).values()) {
            if (FileInfo.getFileName(file).equals(fileName)) {
                return file;
            }
        }
        return null;
    }

    private static File localFile(String name, byte[] content) throws Exception {
        // Each file gets its own directory, so equal names never clash.
        File folder = Files.createTempDirectory(Paths.get("target"), "files").toFile();
        File file = new File(folder, name);
        Files.write(file.toPath(), content);
        return file.getAbsoluteFile();
    }

    /* upload button, file chosen; waits until the form lists the uploaded file */
    private void upload(final File file) throws Exception {
        // The click opens a modal file chooser, so it is not waited on here. chooseFile answers
        // the chooser, and await waits for the click to finish.
        CountDownLatch chosen = UiDriver.later(() -> UiDriver.<JButton>field(fmf, "jButtonUploadFiles").doClick());
        UiDriver.chooseFile(file);
        UiDriver.await(chosen, "upload file chosen");
        // The listing appears only after the click returns, so this polls until the row shows up.
        UiDriver.waitUntil(() -> row(file.getName()) >= 0, UiDriver.TIMEOUT_MS, "uploaded file listed");
    }

    /* the view row of the file in the form's table, -1 if not listed */
    private int row(final String fileName) {
        // Checked exceptions become AssertionError so row can be used inside waitUntil's
        // condition.
        try {
            final JTable table = UiDriver.field(fmf, "jTableFiles");
            // The table is read on the event dispatch thread.
            return UiDriver.edt(() -> {
                for (int i = 0; i < table.getRowCount(); i++) {
                    if (FileInfo.getFileName(GeneralHelper.getFile(i, table)).equals(fileName)) {
                        return i;
                    }
                }
                return -1;
            });
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private void select(String fileName) throws Exception {
        final int row = row(fileName);
        assertTrue(row >= 0, fileName + " listed");
        final JTable table = UiDriver.field(fmf, "jTableFiles");
        UiDriver.edt(() -> table.getSelectionModel().setSelectionInterval(row, row));
    }

    /** An uploaded file is in the server's file list with its size. */
    @Test
    void uploadedFileIsListedOnServer() throws Exception {
        openFiles();
        // no divider location in the fresh session: the folder tree keeps the 200 of initComponents
        assertEquals(200, (int) UiDriver.edt(() -> UiDriver.<JSplitPane>field(fmf, "jSplitPane").getDividerLocation()));
        byte[] content = ("upload " + System.nanoTime()).getBytes(StandardCharsets.UTF_8);
        File file = localFile("upload-" + System.nanoTime() + ".txt", content);
        upload(file);

        FileInfo stored = serverFile(file.getName());
        assertNotNull(stored, "file stored on the server");
        assertEquals(content.length, FBMSSize.getFileSizeInByte(FileInfo.getFileSize(stored)));
    }

    /** The description typed into the table and the public flag set by the menu are stored on the server. */
    @Test
    void descriptionAndPublicFlagAreStored() throws Exception {
        openFiles();
        File file = localFile("described-" + System.nanoTime() + ".txt", "text".getBytes(StandardCharsets.UTF_8));
        upload(file);
        select(file.getName());
        final JTable table = UiDriver.field(fmf, "jTableFiles");
        final int row = row(file.getName());
        // Column 5 holds the description. Editing it is enough to store it on the server.
        UiDriver.edt(() -> table.setValueAt("the description", row, 5));
        UiDriver.edt(() -> UiDriver.<JMenuItem>field(fmf, "jMenuItemSetToPublic").doClick());

        FileInfo stored = serverFile(file.getName());
        assertEquals("the description", FileInfo.getDescription(stored));
        assertTrue(FileInfo.getIsPublic(stored));
        // Column 0 shows the public flag.
        assertEquals(Boolean.TRUE, UiDriver.edt(() -> table.getValueAt(row, 0)));
    }

    /** A file not downloaded yet in this run (as after a restart) is downloaded and saved with the same bytes. */
    @Test
    void savedFileHasTheUploadedBytes() throws Exception {
        openFiles();
        // These are random bytes from a fixed seed: binary, not text, and the same in every run.
        byte[] content = new byte[70000];
        new java.util.Random(7).nextBytes(content);
        File file = localFile("saved-" + System.nanoTime() + ".bin", content);
        upload(file);
        // forget the local copy the upload left, then reload the folder from the server
        FileInfo stored = serverFile(file.getName());
        // guidLocalFileMapping remembers local copies by GUID. Removing the entry makes the save
        // download the file. The map is locked while it changes.
        Field mapping = FileFolder.class.getDeclaredField("guidLocalFileMapping");
        mapping.setAccessible(true);
        synchronized (mapping.get(null)) {
            ((HashMap<?, ?>) mapping.get(null)).remove(FileInfo.getGuid(stored));
        }
        // The reload rebuilds the rows without the local copy.
        UiDriver.edt(() -> UiDriver.<JMenuItem>field(fmf, "jMenuItemReloadFolder").doClick());
        select(file.getName());
        final JTable table = UiDriver.field(fmf, "jTableFiles");
        // This is the precondition: no local file, so the save below has to download.
        assertNull(FileInfo.getLocalFile(UiDriver.edt(() -> GeneralHelper.getFile(table.getSelectedRow(), table))));

        File target = new File(Files.createTempDirectory(Paths.get("target"), "saved").toFile(), file.getName()).getAbsoluteFile();
        CountDownLatch saved = UiDriver.later(() -> UiDriver.<JButton>field(fmf, "jButtonSaveFiles").doClick());
        UiDriver.chooseFile(target);
        UiDriver.await(saved, "file saved");
        assertArrayEquals(content, Files.readAllBytes(target.toPath()));
    }

    /** A deleted file (confirmed) is gone from the server and from the form. */
    @Test
    void deletedFileIsRemovedOnServer() throws Exception {
        openFiles();
        File file = localFile("deleted-" + System.nanoTime() + ".txt", "gone".getBytes(StandardCharsets.UTF_8));
        upload(file);
        assertNotNull(serverFile(file.getName()));
        select(file.getName());
        CountDownLatch deleted = UiDriver.later(() -> UiDriver.<JButton>field(fmf, "jButtonDelete").doClick());
        // This answers the confirmation with YES.
        UiDriver.answer(null, JOptionPane.YES_OPTION);
        UiDriver.await(deleted, "delete");

        assertNull(serverFile(file.getName()));
        assertEquals(-1, row(file.getName()));
    }

    /** A file above the upload limit is refused with a message and not uploaded. */
    @Test
    void tooLargeFileIsNotUploaded() throws Exception {
        openFiles();
        File file = localFile("large-" + System.nanoTime() + ".bin", new byte[0]);
        // setLength makes a sparse file, so the 1.5 GiB use almost no disk.
        try (RandomAccessFile sparse = new RandomAccessFile(file, "rw")) {
            sparse.setLength(1610612736L); // one byte above maximumFileSizeForUpload, sparse
        }
        try {
            CountDownLatch chosen = UiDriver.later(() -> UiDriver.<JButton>field(fmf, "jButtonUploadFiles").doClick());
            UiDriver.chooseFile(file);
            UiDriver.await(chosen, "upload file chosen");
            String message = UiDriver.answer(null, JOptionPane.OK_OPTION);
            // Text 480 is filled with the limit, 1610612735 bytes, formatted by getSizeText.
            assertEquals(GeneralHelper.getFormatedText(GeneralHelper.getTextInLanguage(null, 480,
                    new Object[] { GeneralHelper.getSizeText(1610612735, FBMSStringBuilder.construct()) })), message);
            // The pause lets a second dialog appear if one followed; none may.
            Thread.sleep(500);
            assertFalse(UiDriver.isShowing(JOptionPane.class));
            assertNull(serverFile(file.getName()));
        } finally {
            // The temporary directory stays; only the large file is removed.
            file.delete();
        }
    }
}
