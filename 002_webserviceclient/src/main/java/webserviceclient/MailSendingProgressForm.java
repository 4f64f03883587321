/*
 * Shows a modal progress dialog while a mail is sent through an SMTPClient, then reports the
 * result. construct builds, centres and localises the dialog and stores the mail, an optional
 * original mail with a reply flag, the mail table, the session and the optional CreateMailForm.
 * run sends the mail on the calling thread and passes every UI change to the event dispatch
 * thread. The public static updaters let other code advance the bar and add status lines from any
 * thread. An empty recipient set after the send counts as full delivery: the bar is filled, the
 * original mail is marked as replied or forwarded, and both dialogs close; otherwise errors and
 * undelivered recipients are listed.
 */
package webserviceclient;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
 * Instances come only from construct, because the constructor is private and all state is set
 * there.
 */
public class MailSendingProgressForm extends JDialog implements Runnable {

    private CreateMailForm createMailForm;
    /**
     * Its recipient set is read after sending; recipients still in it were not delivered to.
     */
    private Mail mailToSend;
    /**
     * Original mail to mark after a successful send; when null, no marking takes place.
     */
    private Mail mailToBeRepliedOrForwarded;
    /**
     * True marks the original as replied, false as forwarded.
     */
    private boolean reply;
    /**
     * Supplies the localised text mapping and the SMTP account used for sending.
     */
    private Session currentSession;

    /**
     * Passed to the GeneralHelper marking calls together with the original mail; when null, no
     * marking takes place.
     */
    private JTable jTableMails;
    private javax.swing.JLabel jLabelMailSendingProcessInfo;
    private javax.swing.JPanel jPanelLoggingParameters;
    private javax.swing.JProgressBar jProgressBarSendingProcess;
    private javax.swing.JScrollPane jScrollPaneSendingProcessInfo;
    private javax.swing.JTextArea jTextAreaSendingProcessInfo;

    private MailSendingProgressForm(java.awt.Frame parent) {
        // Modal over the CreateMailForm; with a null form the dialog has no owner frame but stays
        // modal.
        super(parent, true);
    }

    public static MailSendingProgressForm construct(Mail mailToSend, Mail mailToBeRepliedOrForwarded, boolean reply, JTable jTableMails, Session session, CreateMailForm createMailForm) {
        final MailSendingProgressForm mspf = new MailSendingProgressForm(createMailForm);

        // Must run first, since setLanguage writes to the components it creates and construct
        // centres using the size its pack() sets.
        mspf.initComponents();
        mspf.reply = reply;
        mspf.mailToBeRepliedOrForwarded = mailToBeRepliedOrForwarded;
        mspf.mailToSend = mailToSend;
        mspf.jTableMails = jTableMails;
        mspf.currentSession = session;
        mspf.createMailForm = createMailForm;

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Centres by halving with >>> 1: a 1280-wide screen and a 530-wide dialog give x = 640 -
        // 265 = 375.
        int x = (screenSize.width >>> 1) - (mspf.getWidth() >>> 1);
        int y = (screenSize.height >>> 1) - (mspf.getHeight() >>> 1);
        mspf.setLocation(x, y);
        mspf.setIconImage(GeneralHelper.fbmsSmallAppIconImage);

        // Needs currentSession, so it follows the field assignments.
        setLanguage(mspf);

        return mspf;
    }

    /**
     * Looks up title and label text by numeric ID in the session's mapping, replacing the defaults
     * from initComponents.
     */
    private static void setLanguage(final MailSendingProgressForm mspf) {
        final HashMap<Integer, String> idTextMapping = Session.getIDTextMapping(mspf.currentSession);

        mspf.setTitle(GeneralHelper.getTextInLanguage(idTextMapping, 324, null));
        mspf.jLabelMailSendingProcessInfo.setText(GeneralHelper.getTextInLanguage(idTextMapping, 281, null));
    }

    /**
     * The send call blocks the calling thread; the result and any error are shown through
     * invokeLater so components are only touched on the event dispatch thread.
     */
    private static void run(final MailSendingProgressForm mspf) {
        final SMTPClient smtpClient = SMTPClient.construct(mspf, mspf.currentSession);

        try {
            SMTPClient.callSendMailViaCertainSMTPServer(mspf.mailToSend, Session.getFBMailServiceSMTPAccount(mspf.currentSession), smtpClient, FBMSStringBuilder.construct(150));
        } catch (final Throwable ex) {
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    mspf.jTextAreaSendingProcessInfo.append(GeneralHelper.getStackTrace(ex));
                    mspf.jTextAreaSendingProcessInfo.append("\n");
                }
            });

            return;
        }

        // Queued behind any progress updates posted during the send, so the outcome appears last.
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                // An empty recipient set means every recipient was delivered to.
                if (Mail.getRecipients(mspf.mailToSend).isEmpty()) {
                    handleMailSendingSuccessful(mspf);

                    // The progress dialog is disposed before the CreateMailForm that owns it.
                    mspf.dispose();

                    // createMailForm can be null, in which case only the progress dialog closes.
                    if (mspf.createMailForm != null) {
                        mspf.createMailForm.dispose();
                    }
                } else {
                    handleMailSendingNotSuccessful(mspf);
                }
            }
        });
    }

    /**
     * Runnable entry point so a Thread can run the send; it delegates to the static run.
     */
    public void run() {
        run(this);
    }

    /**
     * Lists any delivery errors after a separator, then a localised heading and one dash-prefixed
     * line per undelivered recipient, and moves the caret to the end so the newest text is
     * visible.
     */
    private static void handleMailSendingNotSuccessful(final MailSendingProgressForm mspf) {
        //Mail couldn't be sent to all recipients. Print the delivery errors and the remaining recipients to the TextArea.
        final ArrayList<String> deliveryErrors = Mail.getDeliveryErrors(mspf.mailToSend);

        if (!deliveryErrors.isEmpty()) {
            mspf.jTextAreaSendingProcessInfo.append("\n\n------------------------------\n");

            for (String deliveryError : deliveryErrors) {
                mspf.jTextAreaSendingProcessInfo.append(deliveryError);
                mspf.jTextAreaSendingProcessInfo.append("\n");
            }
        }

        mspf.jTextAreaSendingProcessInfo.append("\n\n");
        mspf.jTextAreaSendingProcessInfo.append(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(mspf.currentSession), 282, null));
        mspf.jTextAreaSendingProcessInfo.append("\n");
        // Recipients left in the set after the send are those not yet delivered to, printed with
        // getUmlautAddress.
        final HashSet<MailAddress> recipientsStillToSendTo = Mail.getRecipients(mspf.mailToSend);
        for (MailAddress recipient : recipientsStillToSendTo) {
            mspf.jTextAreaSendingProcessInfo.append("- ");
            mspf.jTextAreaSendingProcessInfo.append(MailAddress.getUmlautAddress(recipient));
            mspf.jTextAreaSendingProcessInfo.append("\n");
        }
        mspf.jTextAreaSendingProcessInfo.setCaretPosition(mspf.jTextAreaSendingProcessInfo.getDocument().getLength());
    }

    /**
     * Fills the bar by setting it to its maximum, then marks the original mail.
     */
    private static void handleMailSendingSuccessful(final MailSendingProgressForm mspf) {
        //Mail was sent to all recipients. Fill the progress bar and mark the original mail as replied or forwarded.
        mspf.jProgressBarSendingProcess.setValue(mspf.jProgressBarSendingProcess.getMaximum());

        // Marking needs both the original mail and the table that GeneralHelper updates.
        if (mspf.mailToBeRepliedOrForwarded != null && mspf.jTableMails != null) {
            if (mspf.reply) {
                // Mails already marked as replied are left as they are.
                if (!Mail.getWasReplied(mspf.mailToBeRepliedOrForwarded)) {
                    GeneralHelper.setWasReplied(mspf.mailToBeRepliedOrForwarded, mspf.jTableMails, mspf.currentSession);
                }
            } else {
                if (!Mail.getWasForwarded(mspf.mailToBeRepliedOrForwarded)) {
                    GeneralHelper.setWasForwarded(mspf.mailToBeRepliedOrForwarded, mspf.jTableMails, mspf.currentSession);
                }
            }
        }
    }

    /**
     * Places label, read-only text area in a scroll pane and progress bar in a bordered panel with
     * GroupLayout; pack() sets the size used for centring.
     */
    private void initComponents() {

        jPanelLoggingParameters = new javax.swing.JPanel();
        jLabelMailSendingProcessInfo = new javax.swing.JLabel();
        jScrollPaneSendingProcessInfo = new javax.swing.JScrollPane();
        jTextAreaSendingProcessInfo = new javax.swing.JTextArea();
        jProgressBarSendingProcess = new javax.swing.JProgressBar();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // Default title; setLanguage replaces it during construct.
        setTitle("Mailversand - WebServiceClient");
        setResizable(false);

        jPanelLoggingParameters.setBorder(javax.swing.BorderFactory.createTitledBorder(""));

        jLabelMailSendingProcessInfo.setText("Info:");

        jTextAreaSendingProcessInfo.setColumns(20);
        jTextAreaSendingProcessInfo.setEditable(false);
        jTextAreaSendingProcessInfo.setRows(5);
        jScrollPaneSendingProcessInfo.setViewportView(jTextAreaSendingProcessInfo);

        jProgressBarSendingProcess.setStringPainted(true);

        javax.swing.GroupLayout jPanelLoggingParametersLayout = new javax.swing.GroupLayout(jPanelLoggingParameters);
        jPanelLoggingParameters.setLayout(jPanelLoggingParametersLayout);
        jPanelLoggingParametersLayout.setHorizontalGroup(
                jPanelLoggingParametersLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(jPanelLoggingParametersLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanelLoggingParametersLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING, false)
                .addComponent(jProgressBarSendingProcess, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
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
                .addComponent(jProgressBarSendingProcess, javax.swing.GroupLayout.DEFAULT_SIZE, 23, Short.MAX_VALUE)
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
     * Changes the range later on the event dispatch thread; updates queued after it see the new
     * range because events run in order. A maximum of 3 means three single steps fill the bar.
     */
    public static void initializeProgressBar(int maximum, final MailSendingProgressForm mspf) {
        //Set up the progress bar with minimum 0 and the given maximum
        final int finalMaximum = maximum;

        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                mspf.jProgressBarSendingProcess.setMinimum(0);
                mspf.jProgressBarSendingProcess.setMaximum(finalMaximum);
                mspf.jProgressBarSendingProcess.setStringPainted(true);
            }
        });
    }

    /**
     * Waits via invokeAndWait until the status line is appended, scrolled into view and the bar
     * advanced by one; any exception thrown while waiting is caught and ignored.
     */
    public static void updateCurrentState(final String currentStateInfo, final MailSendingProgressForm mspf) {
        try {
            SwingUtilities.invokeAndWait(new Runnable() {

                public void run() {
                    mspf.jTextAreaSendingProcessInfo.append(currentStateInfo);
                    mspf.jTextAreaSendingProcessInfo.append("\n");
                    mspf.jTextAreaSendingProcessInfo.setCaretPosition(mspf.jTextAreaSendingProcessInfo.getDocument().getLength());
                    // Each status line counts as one progress step, in addition to
                    // increaseProgressBarByOne calls.
                    mspf.jProgressBarSendingProcess.setValue(mspf.jProgressBarSendingProcess.getValue() + 1);
                }
            });
        } catch (Throwable e) {
        }
    }

    /**
     * Queues a single step and returns at once; the bar's model keeps the value at or below its
     * maximum.
     */
    public static void increaseProgressBarByOne(final MailSendingProgressForm mspf) {
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                mspf.jProgressBarSendingProcess.setValue(mspf.jProgressBarSendingProcess.getValue() + 1);
            }
        });
    }
}
