/*
 * Builds a non-modal, always-on-top dialog that shows one occurrence of a calendar entry: its
 * summary, start, end, location and description. construct creates the components, takes the
 * labels from the session's language mapping, fills in the entry's values, and fills them in again
 * when the window opens. It then centers the dialog on the screen. The start of the occurrence is
 * passed in as a number, and the end is worked out from it by keeping the entry's duration. If the
 * session asks for it, a sound plays on a separate thread, and playback synchronizes on one shared
 * audio stream.
 */
package webserviceclient;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.util.HashMap;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

/**
 * Shows the reminder of a calendar entry (called by CalendarEntry.checkReminding).
 */
public class ReminderForm extends javax.swing.JDialog {

    /**
     * Supplies the language mapping for the labels and the setting that decides whether a sound
     * plays.
     */
    private Session currentSession;
    private CalendarEntry entry;
    /**
     * Start of the shown occurrence, in the same unit as FBMSDateTime.getDate, because setValues
     * adds a difference of getDate values to it.
     */
    private long occurrence;

    private ReminderForm() {
        // No owner frame, and modality false, so the reminder neither blocks other windows nor
        // depends on one being open.
        super((java.awt.Frame) null, false);
    }

    public static ReminderForm construct(Long nextOccurrence, CalendarEntry entry, Session session) {
        ReminderForm rf = new ReminderForm();
        // Must run before setLanguage and setValues, because both write into the labels created
        // here; otherwise they would hit null fields.
        rf.initComponents();
        rf.currentSession = session;
        rf.entry = entry;
        // Unboxing a null nextOccurrence throws a NullPointerException here.
        rf.occurrence = nextOccurrence.longValue();

        setLanguage(rf);
        setValues(rf);
        // the entry may still be being read (location, description): the values again when the window opens
        rf.addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowOpened(java.awt.event.WindowEvent evt) {
                setValues(rf);
            }
        });

        // Packs again after the texts changed, so the size fits them; this must come before
        // centering, which reads getWidth and getHeight.
        rf.pack();

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Halving with >>> 1 centers the dialog; e.g. a screen 1920 wide and a dialog 400 wide
        // give x = 960 - 200 = 760.
        int x = (screenSize.width >>> 1) - (rf.getWidth() >>> 1);
        int y = (screenSize.height >>> 1) - (rf.getHeight() >>> 1);
        rf.setLocation(x, y);
        rf.setIconImage(GeneralHelper.fbmsSmallAppIconImage);
        rf.setAlwaysOnTop(true);

        // The sound starts while the form is being constructed, not when it is shown.
        if (Session.getPlayReminderSound(session)) {
            playReminderSound();
        }

        return rf;
    }

    private static void setLanguage(ReminderForm rf) {
        // Texts are looked up by numeric id; the null argument means no values are inserted into
        // the text.
        HashMap<Integer, String> idTextMapping = Session.getIDTextMapping(rf.currentSession);

        rf.setTitle(GeneralHelper.getTextInLanguage(idTextMapping, 1300, null) + " - WebServiceClient - FB Software");
        rf.jLabelSummary.setText(GeneralHelper.getTextInLanguage(idTextMapping, 491, null) + ":");
        rf.jLabelFrom.setText(GeneralHelper.getTextInLanguage(idTextMapping, 422, null) + ":");
        rf.jLabelTo.setText(GeneralHelper.getTextInLanguage(idTextMapping, 423, null) + ":");
        rf.jLabelLocation.setText(GeneralHelper.getTextInLanguage(idTextMapping, 15, null) + ":");
        rf.jLabelDescription.setText(GeneralHelper.getTextInLanguage(idTextMapping, 425, null) + ":");
        rf.jButtonOK.setText(GeneralHelper.getTextInLanguage(idTextMapping, 108, null));
    }

    private static void setValues(ReminderForm rf) {
        rf.jLabelSummaryContent.setText(CalendarEntry.getSummary(rf.entry));
        rf.jLabelFromContent.setText(FBMSDateTime.construct(rf.occurrence, 1).toString());

        // the end of this occurrence keeps the duration of the entry
        FBMSDateTime from = CalendarEntry.getFrom(rf.entry);
        FBMSDateTime to = CalendarEntry.getTo(rf.entry);

        if (from != null && to != null) {
            // End = occurrence + (to - from). E.g. an entry from 10:00 to 11:30 whose next
            // occurrence starts at 10:00 on a later day gets an end of 11:30 on that day.
            rf.jLabelToContent.setText(FBMSDateTime.construct(rf.occurrence + (FBMSDateTime.getDate(to) - FBMSDateTime.getDate(from)), 1).toString());
        } else {
            // Without both a start and an end on the entry, no end time is shown.
            rf.jLabelToContent.setText("");
        }

        rf.jLabelLocationContent.setText(CalendarEntry.getLocation(rf.entry));
        rf.jTextAreaDescription.setText(CalendarEntry.getDescription(rf.entry));
        // Moves the caret to the start, so the scroll pane shows the beginning of a long
        // description instead of its end.
        rf.jTextAreaDescription.setCaretPosition(0);
    }

    /**
     * plays the reminder sound in its own thread
     */
    private static void playReminderSound() {
        // One stream held by GeneralHelper, shared by every reminder.
        final AudioInputStream ais = GeneralHelper.reminderSoundAudioInputStream;

        // If no sound is loaded, nothing plays and no thread is started.
        if (ais == null) {
            return;
        }

        new Thread(new Runnable() {

            @Override
            public void run() {
                // Locking the shared stream makes a second reminder wait until the first has
                // finished playing, so their reset and reads cannot interleave.
                synchronized (ais) {
                    SourceDataLine dataLine = null;

                    try {
                        // Rewinds the stream so each reminder plays from the start; any failure on
                        // the way is caught and ignored, so the dialog is unaffected.
                        ais.reset();
                        AudioFormat format = ais.getFormat();
                        dataLine = AudioSystem.getSourceDataLine(format);
                        dataLine.open(format);
                        dataLine.start();
                        GeneralHelper.copyFromStreamToDataLine(ais, dataLine);
                        // Blocks until the buffered audio has played, so closing the line
                        // afterwards does not cut off the end.
                        dataLine.drain();
                    } catch (Throwable ex) {
                    }

                    // A separate try, so the line is closed even when playback failed.
                    try {
                        dataLine.close();
                    } catch (Throwable ex) {
                    }
                }
            }
        }).start();
    }

    /**
     * Builds one grid row per label/content pair, with the OK button below.
     */
    private void initComponents() {

        jPanelEntry = new javax.swing.JPanel();
        jLabelSummary = new javax.swing.JLabel();
        jLabelSummaryContent = new javax.swing.JLabel();
        jLabelFrom = new javax.swing.JLabel();
        jLabelFromContent = new javax.swing.JLabel();
        jLabelTo = new javax.swing.JLabel();
        jLabelToContent = new javax.swing.JLabel();
        jLabelLocation = new javax.swing.JLabel();
        jLabelLocationContent = new javax.swing.JLabel();
        jLabelDescription = new javax.swing.JLabel();
        jScrollPaneDescription = new javax.swing.JScrollPane();
        jTextAreaDescription = new javax.swing.JTextArea();
        jButtonOK = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Erinnerung - WebServiceClient - FB Software");

        jPanelEntry.setBorder(javax.swing.BorderFactory.createEmptyBorder(10, 10, 10, 10));
        jPanelEntry.setLayout(new java.awt.GridBagLayout());

        jLabelSummary.setText("Zusammenfassung:");
        jLabelSummaryContent.setFont(jLabelSummaryContent.getFont().deriveFont(java.awt.Font.BOLD));
        jLabelFrom.setText("Von:");
        jLabelTo.setText("Bis:");
        jLabelLocation.setText("Ort:");
        jLabelDescription.setText("Beschreibung:");

        // These two arrays are parallel: index i becomes grid row i, with the label in column 0
        // and its content in column 1. A new row needs an entry in both.
        javax.swing.JLabel[] labels = new javax.swing.JLabel[] {jLabelSummary, jLabelFrom, jLabelTo, jLabelLocation, jLabelDescription};
        javax.swing.JComponent[] contents = new javax.swing.JComponent[] {jLabelSummaryContent, jLabelFromContent, jLabelToContent, jLabelLocationContent, jScrollPaneDescription};

        jTextAreaDescription.setEditable(false);
        jTextAreaDescription.setLineWrap(true);
        jTextAreaDescription.setWrapStyleWord(true);
        jTextAreaDescription.setRows(5);
        jTextAreaDescription.setColumns(30);
        jScrollPaneDescription.setViewportView(jTextAreaDescription);

        for (int i = 0; i < labels.length; i++) {
            java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = i;
            gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
            gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 10);
            jPanelEntry.add(labels[i], gridBagConstraints);

            gridBagConstraints = new java.awt.GridBagConstraints();
            gridBagConstraints.gridx = 1;
            gridBagConstraints.gridy = i;
            // Only the content column takes extra width and fills its cell, so the labels stay at
            // their natural size.
            gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
            gridBagConstraints.weightx = 1.0;
            gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
            jPanelEntry.add(contents[i], gridBagConstraints);
        }

        getContentPane().add(jPanelEntry, java.awt.BorderLayout.CENTER);

        jButtonOK.setText("OK");
        jButtonOK.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                dispose();
            }
        });
        getContentPane().add(jButtonOK, java.awt.BorderLayout.PAGE_END);
        // Pressing Enter triggers OK, which closes the dialog.
        getRootPane().setDefaultButton(jButtonOK);

        pack();
    }

    private javax.swing.JButton jButtonOK;
    private javax.swing.JLabel jLabelDescription;
    private javax.swing.JLabel jLabelFrom;
    private javax.swing.JLabel jLabelFromContent;
    private javax.swing.JLabel jLabelLocation;
    private javax.swing.JLabel jLabelLocationContent;
    private javax.swing.JLabel jLabelSummary;
    private javax.swing.JLabel jLabelSummaryContent;
    private javax.swing.JLabel jLabelTo;
    private javax.swing.JLabel jLabelToContent;
    private javax.swing.JPanel jPanelEntry;
    private javax.swing.JScrollPane jScrollPaneDescription;
    private javax.swing.JTextArea jTextAreaDescription;
}
