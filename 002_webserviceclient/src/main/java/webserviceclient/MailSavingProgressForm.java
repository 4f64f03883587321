/*
 * Shows a modal progress dialog while a mail is saved through an SMTPClient, then reports whether
 * the save worked. construct builds, centres and localises the dialog and stores the mail, its ID,
 * the session and the owning CreateMailForm. run performs the save on whatever thread calls it and
 * passes every UI change to the event dispatch thread. The public static updaters let other code
 * move the bar and add lines from any thread. An empty recipient set after the call counts as
 * success: the bar is filled, the saved mail's ID goes to the CreateMailForm and the dialog
 * closes; otherwise delivery errors and a localised message are appended.
 */
package webserviceclient;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * Instances come only from construct, because the constructor is private and the fields are filled
 * there.
 */
public class MailSavingProgressForm extends JDialog implements Runnable {

    private CreateMailForm createMailForm;
    /**
     * Passed to SMTPClient.construct together with the dialog.
     */
    private String mailToSaveID;
    /**
     * After the save call its recipient set decides success, and on failure its delivery errors
     * are printed.
     */
    private Mail mailToSave;
    /**
     * Supplies the localised text mapping and the SMTP account used for the save.
     */
    private Session currentSession;

    private javax.swing.JLabel jLabelMailSendingProcessInfo;
    private javax.swing.JPanel jPanelLoggingParameters;
    private javax.swing.JProgressBar jProgressBarSavingProcess;
    private javax.swing.JScrollPane jScrollPaneSendingProcessInfo;
    private javax.swing.JTextArea jTextAreaSavingProcessInfo;

    private MailSavingProgressForm(java.awt.Frame parent) {
        // The true flag makes the dialog modal over the CreateMailForm, so setVisible(true) blocks
        // the caller until the dialog is disposed.
        super(parent, true);
    }

    public static MailSavingProgressForm construct(String mailToSaveID, Mail mailToSave, Session session, CreateMailForm createMailForm) {
        final MailSavingProgressForm mspf = new MailSavingProgressForm(createMailForm);

        // initComponents must run first: it creates the components setLanguage writes to, and its
        // pack() gives the size used for centring.
        mspf.initComponents();
        mspf.mailToSave = mailToSave;
        mspf.currentSession = session;
        mspf.createMailForm = createMailForm;
        mspf.mailToSaveID = mailToSaveID;

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Halving with >>> 1 centres the dialog; for a 1920 by 1080 screen and a 530 by 280 dialog
        // this gives x = 960 - 265 = 695 and y = 540 - 140 = 400.
        int x = (screenSize.width >>> 1) - (mspf.getWidth() >>> 1);
        int y = (screenSize.height >>> 1) - (mspf.getHeight() >>> 1);
        mspf.setLocation(x, y);
        mspf.setIconImage(GeneralHelper.fbmsSmallAppIconImage);

        // Runs after currentSession is set, because setLanguage reads the text mapping from it.
        setLanguage(mspf);

        return mspf;
    }

    /**
     * Replaces the default title and label text from initComponents with texts looked up by
     * numeric ID in the session's mapping.
     */
    private static void setLanguage(final MailSavingProgressForm mspf) {
        final HashMap<Integer, String> idTextMapping = Session.getIDTextMapping(mspf.currentSession);

        mspf.setTitle(GeneralHelper.getTextInLanguage(idTextMapping, 418, null));
        mspf.jLabelMailSendingProcessInfo.setText(GeneralHelper.getTextInLanguage(idTextMapping, 281, null));
    }

    /**
     * The save call blocks the calling thread, so this is meant to run off the event dispatch
     * thread; each component change afterwards is posted with invokeLater.
     */
    private static void run(final MailSavingProgressForm mspf) {
        // The same client instance is queried after the save for the ID of the stored mail.
        final SMTPClient smtpClient = SMTPClient.construct(mspf.mailToSaveID, mspf, mspf.currentSession);

        try {
            SMTPClient.callSaveMail(mspf.mailToSave, Session.getFBMailServiceSMTPAccount(mspf.currentSession), smtpClient, FBMSStringBuilder.construct(150));
        } catch (final Throwable ex) {
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    mspf.jTextAreaSavingProcessInfo.append(GeneralHelper.getStackTrace(ex));
                    mspf.jTextAreaSavingProcessInfo.append("\n");
                }
            });

            return;
        }

        // Posted events run in order, so this outcome check runs after any UI updates queued
        // during the save.
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                // Recipients still present after the call mean the save did not finish; an empty
                // set is treated as success.
                if (Mail.getRecipients(mspf.mailToSave).isEmpty()) {
                    handleMailSavingSuccessful(mspf);

                    // The ID is passed on before dispose so the CreateMailForm can keep track of
                    // the draft that was stored.
                    CreateMailForm.setMailIDInDraftsFolder(SMTPClient.getmailIDOfSavedMail(smtpClient), mspf.createMailForm);

                    mspf.dispose();
                } else {
                    handleMailSavingNotSuccessful(mspf);
                }
            }
        });
    }

    /**
     * Runnable entry point so the dialog can be handed to a Thread; it delegates to the static
     * run.
     */
    public void run() {
        run(this);
    }

    /**
     * Adds a separator and one line per delivery error only when errors exist, then a localised
     * message, and moves the caret to the document end so the text area scrolls to the last line.
     */
    private static void handleMailSavingNotSuccessful(final MailSavingProgressForm mspf) {
        //Mail was not saved successfully. Add all delivery errors to the message output.
        final ArrayList<String> deliveryErrors = Mail.getDeliveryErrors(mspf.mailToSave);

        if (!deliveryErrors.isEmpty()) {
            mspf.jTextAreaSavingProcessInfo.append("\n\n------------------------------\n");

            for (String deliveryError : deliveryErrors) {
                mspf.jTextAreaSavingProcessInfo.append(deliveryError);
                mspf.jTextAreaSavingProcessInfo.append("\n");
            }
        }

        mspf.jTextAreaSavingProcessInfo.append("\n\n");
        mspf.jTextAreaSavingProcessInfo.append(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(mspf.currentSession), 313, null));
        mspf.jTextAreaSavingProcessInfo.setCaretPosition(mspf.jTextAreaSavingProcessInfo.getDocument().getLength());
    }

    /**
     * Sets the value straight to the maximum, regardless of how many steps were counted during the
     * save.
     */
    private static void handleMailSavingSuccessful(final MailSavingProgressForm mspf) {
        //Mail was saved successfully. Set the correct progress bar value.
        mspf.jProgressBarSavingProcess.setValue(mspf.jProgressBarSavingProcess.getMaximum());
    }

    /**
     * Puts the label, a read-only text area in a scroll pane and the progress bar into a bordered
     * panel laid out with GroupLayout; pack() at the end fixes the size construct uses for
     * centring.
     */
    private void initComponents() {

        jPanelLoggingParameters = new javax.swing.JPanel();
        jLabelMailSendingProcessInfo = new javax.swing.JLabel();
        jScrollPaneSendingProcessInfo = new javax.swing.JScrollPane();
        jTextAreaSavingProcessInfo = new javax.swing.JTextArea();
        jProgressBarSavingProcess = new javax.swing.JProgressBar();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // Default title; setLanguage overwrites it right after construction.
        setTitle("Mailversand - WebServiceClient");
        setResizable(false);

        jPanelLoggingParameters.setBorder(javax.swing.BorderFactory.createTitledBorder(""));

        jLabelMailSendingProcessInfo.setText("Info:");

        jTextAreaSavingProcessInfo.setColumns(20);
        jTextAreaSavingProcessInfo.setEditable(false);
        jTextAreaSavingProcessInfo.setRows(5);
        jScrollPaneSendingProcessInfo.setViewportView(jTextAreaSavingProcessInfo);

        jProgressBarSavingProcess.setStringPainted(true);

        javax.swing.GroupLayout jPanelLoggingParametersLayout = new javax.swing.GroupLayout(jPanelLoggingParameters);
        jPanelLoggingParameters.setLayout(jPanelLoggingParametersLayout);
        jPanelLoggingParametersLayout.setHorizontalGroup(
                jPanelLoggingParametersLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(jPanelLoggingParametersLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanelLoggingParametersLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING, false)
                .addComponent(jProgressBarSavingProcess, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(jScrollPaneSendingProcessInfo, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, 498, Short.MAX_VALUE)
                .addComponent(jLabelMailSendingProcessInfo, javax.swing.GroupLayout.Alignment.LEADING))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
        jPanelLoggingParametersLayout.setVerticalGroup(
                jPanelLoggingParametersLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(jPanelLoggingParametersLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabelMailSendingProcessInfo)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPaneSendingProcessInfo, javax.swing.GroupLayout.DEFAULT_SIZE, 186, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jProgressBarSavingProcess, javax.swing.GroupLayout.DEFAULT_SIZE, 23, Short.MAX_VALUE)
                .addContainerGap()));

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jPanelLoggingParameters, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jPanelLoggingParameters, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

        pack();
    }

    /**
     * Returns before the range changes because it uses invokeLater; updates queued later still see
     * the new range, since events run in order. With maximum 4, four single steps fill the bar.
     */
    public static void initializeProgressBar(int maximum, final MailSavingProgressForm mspf) {
        //Set up the progress bar with minimum 0 and the given maximum
        final int finalMaximum = maximum;

        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                mspf.jProgressBarSavingProcess.setMinimum(0);
                mspf.jProgressBarSavingProcess.setMaximum(finalMaximum);
                mspf.jProgressBarSavingProcess.setStringPainted(true);
            }
        });
    }

    /**
     * Blocks the caller with invokeAndWait until the line is appended, the caret moved to the end
     * and the bar advanced by one; any exception thrown while waiting is swallowed, so the caller
     * never sees a failure.
     */
    public static void updateCurrentState(final String currentStateInfo, final MailSavingProgressForm mspf) {
        try {
            SwingUtilities.invokeAndWait(new Runnable() {

                public void run() {
                    mspf.jTextAreaSavingProcessInfo.append(currentStateInfo);
                    mspf.jTextAreaSavingProcessInfo.append("\n");
                    mspf.jTextAreaSavingProcessInfo.setCaretPosition(mspf.jTextAreaSavingProcessInfo.getDocument().getLength());
                    // Each state line also counts as one progress step, on top of the steps from
                    // increaseProgressBarByOne.
                    mspf.jProgressBarSavingProcess.setValue(mspf.jProgressBarSavingProcess.getValue() + 1);
                }
            });
        } catch (Throwable e) {
        }
    }

    /**
     * Adds one step without waiting; the bar's model keeps the value within its maximum.
     */
    public static void increaseProgressBarByOne(final MailSavingProgressForm mspf) {
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                mspf.jProgressBarSavingProcess.setValue(mspf.jProgressBarSavingProcess.getValue() + 1);
            }
        });
    }
}
