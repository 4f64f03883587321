package mailservice;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.PrintStream;
import java.util.Locale;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

/**
 * Main class of FB-MailService
 */
public class MailService {
    /**
     * This is static so the static error handlers can choose between a message box and System.out.
     */
    public static boolean trayIconVisible = false; // Variable to check if the tray icon is visible or not

    private TrayIcon trayIcon = null; // The tray icon of FB-MailService displayed when FB-MailService is started
    private PopupMenu popupMenu = null; // The popup menu that is displayed when the user clicks right on the tray icon

    // Elements in the popup menu
    private MenuItem popupMenuItemStartMailService = null;
    private MenuItem popupMenuItemStopMailService = null;
    private MenuItem popupMenuItemDeleteMailFiles = null;
    private MenuItem popupMenuItemCreateAccountsAssistant = null;
    private MenuItem popupMenuItemResetPassword = null;
    private MenuItem popupMenuItemStatistics = null;
    private MenuItem popupMenuItemAbout = null;
    private MenuItem popupMenuItemExit = null;

    // The label of the exit menu item, extended by the number of active threads when the popup menu is opened
    private FBMSStringBuilder popupMenuItemExitLabel = null;
    private int popupMenuItemExitLabelLength; // Text length of the plain exit label only

    /**
     * Creates the main mailService instance
     * @param showTrayIconIfPossible boolean value expressing if FB-MailService should show an icon in the tray or not
     * @return the mailService instance
     */
    public static MailService construct(boolean showTrayIconIfPossible) {
        MailService mailService = new MailService();
        mailService.initComponents(showTrayIconIfPossible);

        return mailService;
    }

    /**
     * Sets all available labels in the loaded language
     * @param sb the buffer used to build the full application name
     */
    public void setLanguage(FBMSStringBuilder sb) {
        // The menu items exist only after the tray path has run. This flag guards them from being
        // used in console mode.
        if (trayIconVisible) {
            popupMenuItemStartMailService.setLabel(GeneralHelper.getTextInLanguage(null, 401, null).toString());
            popupMenuItemStopMailService.setLabel(GeneralHelper.getTextInLanguage(null, 402, null).toString());
            popupMenuItemDeleteMailFiles.setLabel(GeneralHelper.getTextInLanguage(null, 115, null).toString());
            popupMenuItemCreateAccountsAssistant.setLabel(GeneralHelper.getTextInLanguage(null, 403, null).toString());
            popupMenuItemResetPassword.setLabel(GeneralHelper.getTextInLanguage(null, 609, null).toString());
            popupMenuItemStatistics.setLabel(GeneralHelper.getTextInLanguage(null, 404, null).toString());
            popupMenuItemAbout.setLabel(GeneralHelper.getTextInLanguage(null, 405, null).toString());
            popupMenuItemExit.setLabel(GeneralHelper.getTextInLanguage(null, 406, null).toString());

            popupMenuItemExitLabel.setLength(0);
            GeneralHelper.appendTextInLanguage(null, 406, null, popupMenuItemExitLabel);
            // The length must be taken after the new text is appended, because the popup listener
            // truncates to it. A stale value would cut the new label or keep part of the old one.
            popupMenuItemExitLabelLength = popupMenuItemExitLabel.length();
        }

        // Build the full application name
        sb.setLength(0);
        sb.append(GeneralHelper.applicationName).append(' ').append(GeneralHelper.year);

        // Set application name as FBMSString in the language of the OS
        GeneralHelper.fullApplicationNameInSystemLanguage = FBMSStringBuilder.toFBMSString(sb);

        // The tooltip is updated whenever a tray icon was created, even if adding it to the tray
        // failed.
        if (trayIcon != null) {
            trayIcon.setToolTip(GeneralHelper.fullApplicationNameInSystemLanguage.toString());
        }
    }

    /**
     * Prepare System.out to output UTF-8 or Cp 850 characters to console regarding the used operation system
     */
    private static void prepareConsole() {
        // This runs only in console mode, where all user messages go to System.out.
        String encoding;

        // Choose encoding regarding the used operation system
        if (System.getProperty("os.name").toLowerCase().contains("windows")) {
            // Cp850 is used on Windows, UTF-8 on all other systems.
            encoding = "Cp850";
        } else {
            encoding = "UTF-8";
        }

        // If the encoding is unsupported or the stream cannot be created, the error is swallowed
        // and System.out keeps its previous encoding.
        try {
            // Write all output as UTF-8 or Cp850 to all "System.println" output to ensure that e.g. "ä" does not become "Ã¤"
            System.setOut(new PrintStream(System.out, true, encoding));
        } catch (Throwable e) {}
    }

    /**
     * Prepare the icon and context menu of FB-MailService
     */
    private void prepareIconAndContextMenu() {
        SystemTray systemTray = SystemTray.getSystemTray();

        // Determine icon to use for the tray icon
        Image trayIconImage = GeneralHelper.fbmsSmallAppIconImage;
        Dimension systemTrayDimension = systemTray.getTrayIconSize();

        // The small icon is the default, so trays reporting less than 24 pixels in either
        // direction keep it.
        if (systemTrayDimension.width >= 24 && systemTrayDimension.height >= 24) {
            trayIconImage = GeneralHelper.fbmsLargeAppIconImage; // Choose the large icon when the tray offers enough room
        }

        // Shrink the icon to the tray icon size if it is larger
        ImageIcon imageIcon = new ImageIcon(trayIconImage);
        int iconWidth = imageIcon.getIconWidth();
        int iconHeight = imageIcon.getIconHeight();

        if (iconWidth > systemTrayDimension.width || iconHeight > systemTrayDimension.height) {
            // Resize image but keep it's ratio
            double relation = (double)iconWidth / iconHeight;

            if (iconWidth >= iconHeight) {
                iconWidth = systemTrayDimension.width;
                iconHeight = (int)(iconWidth / relation);
            } else {
                iconHeight = systemTrayDimension.height;
                iconWidth = (int)(relation * iconHeight);
            }
        }

        // Scale icon to correct size
        trayIconImage = trayIconImage.getScaledInstance(iconWidth, iconHeight, java.awt.Image.SCALE_SMOOTH);

        popupMenuItemStartMailService = new MenuItem("FB-MailService starten");
        popupMenuItemStopMailService = new MenuItem("FB-MailService stoppen");
        popupMenuItemDeleteMailFiles = new MenuItem("Maildateien löschen");
        popupMenuItemCreateAccountsAssistant = new MenuItem("Konto-Assistent");
        popupMenuItemResetPassword = new MenuItem("Postmaster-Passwort zurücksetzen");
        popupMenuItemStatistics = new MenuItem("Statistik");
        popupMenuItemAbout = new MenuItem("Über FB-MailService");
        popupMenuItemExit = new MenuItem("Beenden");

        popupMenuItemExitLabel = FBMSStringBuilder.construct("Beenden");
        // This is the length of "Beenden", the plain exit label set just above. It must change
        // whenever that text changes.
        popupMenuItemExitLabelLength = 7;

        // Add methods that are run in every case a menu item gets input from the user
        popupMenuItemStartMailService.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                popupMenuItemStartMailService_Click();
            }
        });
        popupMenuItemStopMailService.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                popupMenuItemStopMailService_Click();
            }
        });
        popupMenuItemDeleteMailFiles.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                GeneralHelper.deleteMails();
            }
        });
        popupMenuItemCreateAccountsAssistant.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                popupMenuItemCreateAccountsAssistant_Click();
            }
        });
        popupMenuItemResetPassword.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                popupMenuItemResetPassword_Click();
            }
        });
        popupMenuItemStatistics.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                popupMenuItemStatistics_Click();
            }
        });
        popupMenuItemAbout.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                popupMenuItemAbout_Click();
            }
        });
        popupMenuItemExit.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                popupMenuItemExit_Click();
            }
        });

        // Start with disabled start and stop menu items until the service has been started
        popupMenuItemStartMailService.setEnabled(false);
        popupMenuItemStopMailService.setEnabled(false);

        popupMenu = new PopupMenu();
        popupMenu.add(popupMenuItemStartMailService);
        popupMenu.add(popupMenuItemStopMailService);
        popupMenu.addSeparator();
        popupMenu.add(popupMenuItemResetPassword);
        popupMenu.addSeparator();
        popupMenu.add(popupMenuItemDeleteMailFiles);
        popupMenu.addSeparator();
        popupMenu.add(popupMenuItemCreateAccountsAssistant);
        popupMenu.addSeparator();
        popupMenu.add(popupMenuItemStatistics);
        popupMenu.addSeparator();
        popupMenu.add(popupMenuItemAbout);
        popupMenu.addSeparator();
        popupMenu.add(popupMenuItemExit);

        trayIcon = new TrayIcon(trayIconImage, "FB-MailService", popupMenu);

        trayIcon.addMouseListener(new MouseAdapter() {
            private void checkPopupMenuVisible(MouseEvent e) {
                // isPopupTrigger is true on press on some platforms and on release on others, so
                // both events call this method.
                if (e.isPopupTrigger()) {
                    // Reset the exit label to the plain label without anything appended
                    popupMenuItemExitLabel.setLength(popupMenuItemExitLabelLength);

                    // Append how many client and processing threads are currently active
                    popupMenuItemExitLabel.append(" (").append(GeneralHelper.getNumberOfClientAndProcessingThreads()).append(")");

                    // Set the new text for the exit menu item
                    popupMenuItemExit.setLabel(popupMenuItemExitLabel.toString());
                }
            }

            @Override
            public void mousePressed(MouseEvent e) {
                checkPopupMenuVisible(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                checkPopupMenuVisible(e);
            }
        });

        try {
            // Add tray icon and indicate in this case that the tray icon is visible
            systemTray.add(trayIcon);
            // The flag is set only after add succeeds. Elsewhere it decides between dialogs and
            // console output, so a failed add leaves the service in console style.
            trayIconVisible = true;
        } catch (Throwable ex) {
            // Ignore
        }
    }

    /**
     * Initialize components
     * @param showTrayIconIfPossible boolean value expressing if FB-MailService should show an icon in the tray or not
     */
    private void initComponents(boolean showTrayIconIfPossible) {
        // A tray icon needs both the caller's request and platform support; otherwise the console
        // is prepared instead.
        if (showTrayIconIfPossible && SystemTray.isSupported()) {
            prepareIconAndContextMenu();
        } else {
            prepareConsole();
        }
    }

    /**
     * Run in case no language file could have been loaded from the JAR file
     * @param mailService the instance of FB-MailService, delivered for shut down
     */
    private static void handleLoadingLanguageFileFailed(MailService mailService) {
        if (trayIconVisible) {
            // This text is fixed and bilingual because no language file is available to supply
            // localized text.
            JOptionPane.showMessageDialog(null, GeneralHelper.getFormatedText("Es konnte keine gültige Sprachdatei aus der JAR-Datei geladen werden. Der FB-MailService wird beendet. / No valid language file could have been loaded from the JAR file. FB-MailService will exit."), "Keine gültige Sprachdatei ladbar / No valid language file loadable", JOptionPane.INFORMATION_MESSAGE);
        } else {
            System.out.println("Es konnte keine gültige Sprachdatei aus der JAR-Datei geladen werden. Der FB-MailService wird beendet. / No valid language file could have been loaded from the JAR file. FB-MailService will exit.");
        }

        // Log that no valid language file is available and that FB-MailService will exit since of this.
        GeneralHelper.addLogEntry("[FEHLER/ERROR] Es konnte keine gültige Sprachdatei aus der JAR-Datei geladen werden. / No valid language file could have been loaded from the JAR file.");
        GeneralHelper.addLogEntry("[FEHLER/ERROR] Der FB-MailService wird beendet. / FB-MailService will exit.");

        // Exit FB-MailService since no language file is available
        mailService.exitMailService();
    }

    /**
     * Main method of FB-MailService
     * @param args command line parameters that are passed-in and stored in an array of String
     */
    public static void main(String[] args) {
        // A first argument of exactly "-c" forces console mode. With no arguments, or any other
        // first argument, the tray is used if the platform supports it.
        MailService mailService = construct(args.length <= 0 || !args[0].equals("-c"));

        GeneralHelper.mailService = mailService;
        GeneralHelper.sM();

        // Start thread to write automatically and continuously the log file
        new Thread() {
            public void run() {
                GeneralHelper.writeLogFileByInterval();
            }
        }.start();

        // Start thread to write automatically and continuously the statistics file
        new Thread() {
            public void run() {
                GeneralHelper.writeStatisticsFileByInterval();
            }
        }.start();

        // Load the language file that matches the language of the OS if possible
        if (!GeneralHelper.loadLanguageFile(FBMSString.construct(Locale.getDefault().getLanguage()))) {
            handleLoadingLanguageFileFailed(mailService);
            // Returning here skips startMailService. exitMailService has already called
            // System.exit, so normally this line is not reached.
            return;
        }

        startMailService(mailService);
    }

    /**
     * Method to run when starting FB-MailService
     * @param mailService the instance of FB-MailService, delivered for start-up
     */
    public static void startMailService(MailService mailService) {
        // A null instance does nothing, so neither the service nor the menu state changes.
        if (mailService == null) {
            return;
        }

        try {
            // Start FB-MailService
            GeneralHelper.startMailService();
        } catch (Throwable ex) {
            // Inform that FB-MailService could not be started
            handleErrorOnStartup(ex);
        }

        // This runs after the try block, so it is reached whether or not the start threw.
        if (trayIconVisible) {
            // Enable "Stop FB-MailService" menu point and disable "Start FB-MailService" menu point after starting-up FB-MailService
            mailService.popupMenuItemStartMailService.setEnabled(false);
            mailService.popupMenuItemStopMailService.setEnabled(true);
        }
    }

    /**
     * Run in case of an error on startup. Displays this error in a message box or in the console
     * @param ex the Throwable describing the error that has happened
     */
    private static void handleErrorOnStartup(Throwable ex) {
        // Log that FB-MailService could not be started
        GeneralHelper.addLogEntry(null, 80, new Object[] {ex});
        // The log is written at once because the following modal dialog blocks this thread until
        // the user closes it.
        GeneralHelper.writeLogFileNow();

        // Display info message box regarding the error
        if (MailService.trayIconVisible) {
            JOptionPane.showMessageDialog(null, GeneralHelper.getFormatedText(GeneralHelper.getTextInLanguage(null, 3, new Object[] {ex.toString(), GeneralHelper.absoluteLogFile.getPath()})), GeneralHelper.getTextInLanguage(null, 72, null).toString(), JOptionPane.INFORMATION_MESSAGE);
        } else {
            System.out.println(GeneralHelper.getTextInLanguage(null, 3, new Object[] {ex.toString(), GeneralHelper.absoluteLogFile.getPath()}));
            System.out.println();
        }
    }

    /**
     * Run in case of an error on shut down. Displays this error in a message box or in the console
     * @param ex the Throwable describing the error that has happened
     */
    public static void handleErrorOnShutDown(Throwable ex) {
        // Log that FB-MailService could not be completely stopped
        GeneralHelper.addLogEntry(null, 85, new Object[] {ex});
        // The log is written at once because the following modal dialog blocks this thread until
        // the user closes it.
        GeneralHelper.writeLogFileNow();

        // Display info message box regarding the error
        if (MailService.trayIconVisible) {
            JOptionPane.showMessageDialog(null, GeneralHelper.getFormatedText(GeneralHelper.getTextInLanguage(null, 86, new Object[] {ex.toString(), GeneralHelper.absoluteLogFile.getPath()})), GeneralHelper.getTextInLanguage(null, 87, null).toString(), JOptionPane.INFORMATION_MESSAGE);
        } else {
            System.out.println(GeneralHelper.getTextInLanguage(null, 86, new Object[] {ex.toString(), GeneralHelper.absoluteLogFile.getPath()}));
            System.out.println();
        }
    }

    /**
     * Exits FB-MailService
     */
    public void exitMailService() {
        // A failure in any step of this block skips the rest of the block but not Hash.exit or
        // System.exit. Because of that, the process always ends with exit code 0.
        try {
            // The service is stopped only if it is still running. This avoids stopping it twice
            // when it was already stopped from the menu.
            if (!GeneralHelper.isShutDown) {
                // Stop the service if it is still running
                GeneralHelper.stopMailService();
            }

            // This has its own catch, so a failing tray removal still lets the shutdown log entry
            // and thread stop run.
            try {
                if (trayIcon != null) {
                    SystemTray.getSystemTray().remove(trayIcon);
                }
            } catch (Throwable e) {
                // Ignore
            }

            GeneralHelper.addLogEntry(null, 410, new Object[] {GeneralHelper.fullApplicationNameInSystemLanguage, GeneralHelper.mailServiceJarHashValue});

            // Stop the helper threads
            GeneralHelper.stopThreads();
        } catch (Throwable e) {
            // Ignore
        }

        try {
            // Finish Hash class functionality
            Hash.exit();
        } catch (Throwable e) {
            // Ignore
        }

        // Exit Java virtual machine with process exit code 0 (meaning everything is fine)
        System.exit(0);
    }

    /**
     * Run when clicking on the popupMenuItemStartMailService item
     */
    private void popupMenuItemStartMailService_Click() {
        startMailService(this);
    }

    /**
     * Run when clicking on the popupMenuItemStopMailService item
     */
    private void popupMenuItemStopMailService_Click() {
        try {
            // Stop FB-MailService
            GeneralHelper.stopMailService();
        } catch (Throwable ex) {
            // Inform that FB-MailService could not be completely stopped
            handleErrorOnShutDown(ex);
        }

        // Enable "Start FB-MailService" menu point and disable "Stop FB-MailService" menu point after FB-MailService has stopped
        popupMenuItemStartMailService.setEnabled(true);
        popupMenuItemStopMailService.setEnabled(false);
    }

    /**
     * Run when clicking on the popupMenuItemCreateAccountsAssistant item
     */
    public void popupMenuItemCreateAccountsAssistant_Click() {
        try {
            // Only one assistant window is kept. Later clicks bring the existing window to the
            // front instead of opening a second one.
            if (GeneralHelper.createAccountsAssistantForm == null) {
                GeneralHelper.createAccountsAssistantForm = CreateAccountsAssistant.construct();
                GeneralHelper.createAccountsAssistantForm.setVisible(true);
            } else {
                GeneralHelper.createAccountsAssistantForm.toFront();
            }
        } catch (Throwable e) {
            // Ignore
        }
    }

    /**
     * Run when clicking on the popupMenuItemExit item
     */
    private void popupMenuItemExit_Click() {
        exitMailService();
    }

    /**
     * Run when clicking on the popupMenuItemResetPassword item
     */
    public void popupMenuItemResetPassword_Click() {
        String newPassword = GeneralHelper.resetPostmasterPassword();
        // A null result means no new password was produced, and then no form is shown.
        if (newPassword == null) {
            return;
        }

        ShowNewPasswordForm.construct(newPassword, null).setVisible(true);
    }

    /**
     * Run when clicking on the popupMenuItemStatistics item
     */
    public void popupMenuItemStatistics_Click() {
        // Errors while building or showing the statistics window are ignored, so the tray menu
        // stays usable.
        try {
            StatisticsForm.construct().setVisible(true);
        } catch (Throwable e) {
            // Ignore
        }
    }

    /**
     * Run when clicking on the popupMenuItemAbout item
     */
    private void popupMenuItemAbout_Click() {
        About.construct().setVisible(true);
    }
}
