package webserviceclient;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Test helper: the FB-MailService the client logs in to, started in the test JVM as the server program starts
 * (console mode), in an empty data folder under target/, on the loopback ports of webserviceclient-test.conf.
 * The postmaster's password is set through the tray's reset and the change the account must make.
 */
final class TestServer {

    static final String host = "127.0.0.1";
    static final int SMTP = 22025, POP3 = 22110, HTTP = 22080;
    static final String postmasterPassword = "Client-Test-1";
    private static boolean started;

    static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        File home = Files.createTempDirectory(Paths.get("target"), "it-home").toFile().getAbsoluteFile();
        // The server looks for its data folder below user.home, so the property must be set before
        // main runs. It stays set for the whole JVM.
        System.setProperty("user.home", home.getPath());
        File dataFolder = new File(home, "FB-MailService");
        dataFolder.mkdirs();
        try (InputStream in = TestServer.class.getResourceAsStream("/webserviceclient-test.conf")) {
            Files.copy(in, new File(dataFolder, "FB-MailService.conf").toPath());
        }
        mailservice.MailService.main(new String[]{"-c"});
        String resetPassword = mailservice.GeneralHelper.resetPostmasterPassword();
        mailservice.MailServiceAccount postmaster = mailservice.ApplicationData.getAdminAccount(mailservice.GeneralHelper.applicationData);
        mailservice.MailServiceAccount.setLoginPassword(mailservice.GeneralHelper.setText(postmasterPassword), postmaster);
        mailservice.MailServiceAccount.setUserMustChangePassword(false, postmaster);
        // Only a non-null reset password marks the server as started. Otherwise a later call runs
        // the whole start again in a new folder.
        started = resetPassword != null;
    }
}
