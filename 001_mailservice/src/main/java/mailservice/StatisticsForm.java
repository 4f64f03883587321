/*
 * Builds a window that tabulates per-account mail statistics, read from the statistics file
 * content supplied by GeneralHelper. collectStatistics parses the tab-separated lines into one
 * six-number array per account, kept in a TreeMap sorted by account name. At the same time it
 * accumulates the grand totals in an array the caller passes in. construct uses both: the earliest
 * entry time feeds the period label, each map entry becomes a table row, and the totals become a
 * final row. The table is read-only, and the OK button only disposes the window.
 */
package mailservice;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * Fenster mit der Statistik (empfangene/gesendete Mails je Konto) aus der Statistikdatei,
 * die GeneralHelper.addStatisticsEntry füllt
 */
public class StatisticsForm extends javax.swing.JFrame {

    /**
     * Indizes der Zahlen je Konto in collectStatistics
     */
    public static final int received = 0;
    public static final int receivedBytes = 1;
    public static final int receivedSpam = 2;
    public static final int sent = 3;
    public static final int sentBytes = 4;
    /**
     * In a per-account array, this slot holds the time of the first line seen for that account in
     * file order. In the totals array, it holds the smallest time of all valid lines, with 0
     * meaning that no time has been seen yet.
     */
    public static final int firstEntryTime = 5;

    private StatisticsForm() {
    }

    /**
     * A Throwable from reading or parsing the statistics file propagates to the caller, and no
     * form is returned then.
     */
    public static StatisticsForm construct() throws Throwable {
        StatisticsForm form = new StatisticsForm();
        form.initComponents();
        form.setTitle(GeneralHelper.getTextInLanguage(null, 404, null).toString());
        form.setIconImage(GeneralHelper.fbmsSmallAppIconImage);
        form.jButtonOK.setText(GeneralHelper.getTextInLanguage(null, 614, null).toString());

        // The array must have at least six slots because collectStatistics writes through every
        // index constant. It starts all zero, which collectStatistics treats as having no first
        // entry yet.
        long[] total = new long[6];
        TreeMap<FBMSString, long[]> statistics = collectStatistics(GeneralHelper.getStatisticsFileContent(), total);
        // An empty map means no content or no valid line. The label then uses the text without a
        // start date instead of formatting a zero time.
        if (statistics.isEmpty()) {
            form.jLabelPeriod.setText(GeneralHelper.getTextInLanguage(null, 943, null).toString());
        } else {
            form.jLabelPeriod.setText(GeneralHelper.getTextInLanguage(null, 942,
                    new Object[]{GeneralHelper.getMailServiceStandardDateTimeString(total[firstEntryTime])}).toString());
        }

        String[] columnNames = new String[6];
        // The six column captions come from six consecutive text IDs, in the same order as the
        // values that getRow emits.
        for (int i = 0; i < 6; i++) {
            columnNames[i] = GeneralHelper.getTextInLanguage(null, 923 + i, null).toString();
        }
        ArrayList<Object[]> rows = new ArrayList<Object[]>();
        // One builder is shared by all size conversions. Each result is turned into a String at
        // once, so the rows do not share builder content.
        FBMSStringBuilder sb = FBMSStringBuilder.construct(50);
        for (Map.Entry<FBMSString, long[]> entry : statistics.entrySet()) {
            rows.add(getRow(entry.getKey().toString(), entry.getValue(), sb));
        }
        // The totals row is appended last, under a localized label instead of an account name.
        // Because the table sorts rows on header clicks, the user can move this row away from the
        // bottom.
        rows.add(getRow(GeneralHelper.getTextInLanguage(null, 929, null).toString(), total, sb));
        // Cells are made read-only by overriding isCellEditable. The row list is copied into a
        // two-dimensional array for the DefaultTableModel constructor.
        form.jTableStatistics.setModel(new javax.swing.table.DefaultTableModel(rows.toArray(new Object[rows.size()][]), columnNames) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        });

        java.awt.Dimension screenSize = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
        // Centres the window by subtracting half its current size from half the screen size.
        int x = (screenSize.width >>> 1) - (form.getWidth() >>> 1);
        int y = (screenSize.height >>> 1) - (form.getHeight() >>> 1);
        form.setLocation(x, y);
        return form;
    }

    /**
     * Builds one table row in column order: name, received count, received size as text, spam
     * count, sent count and sent size as text. The first-entry time is not shown per account.
     */
    private static Object[] getRow(String accountName, long[] figures, FBMSStringBuilder sb) {
        return new Object[]{
            accountName,
            figures[received],
            GeneralHelper.getSizeText(figures[receivedBytes], FBMSString.space, null, sb).toString(),
            figures[receivedSpam],
            figures[sent],
            GeneralHelper.getSizeText(figures[sentBytes], FBMSString.space, null, sb).toString()};
    }

    /**
     * Wertet den Inhalt der Statistikdatei aus (Zeilen: Zeit TAB 'r'|'s' TAB Größe TAB "s"|"n"|"" TAB Konto).
     * @param total erhält die Summen (long[6], Indizes siehe Konstanten; firstEntryTime = Zeit des ersten Eintrags)
     * @return je Kontoname (leer = unbekannt) die Zahlen, sortiert nach Kontoname
     */
    public static TreeMap<FBMSString, long[]> collectStatistics(byte[] content, long[] total) throws Throwable {
        TreeMap<FBMSString, long[]> statistics = new TreeMap<FBMSString, long[]>();
        // Null or empty content returns an empty map and leaves total untouched.
        if (content == null || content.length == 0) {
            return statistics;
        }
        FBMSBufferedInputStreamReader fbmsBR = FBMSBufferedInputStreamReader.construct5(content);
        FBMSString line;
        ArrayList<FBMSString> fields;
        long[] figures;
        long time;
        long size;
        // Reads line by line until readLine returns null at the end of the content.
        while ((line = FBMSBufferedInputStreamReader.readLine(fbmsBR)) != null) {
            fields = FBMSString.nonRegexSplit(line, "\t");
            // A line is skipped if it has fewer than five tab-separated fields or if its type
            // field is not exactly one character. Fields after the fifth are ignored.
            if (fields.size() < 5 || fields.get(1).length() != 1) {
                continue; // keine gültige Zeile
            }
            // If the time or the size does not parse as a number, the whole line counts for
            // nothing, so a damaged line cannot half-update the counters.
            try {
                time = FBMSString.toLong(fields.get(0));
                size = FBMSString.toLong(fields.get(2));
            } catch (Throwable ex) {
                continue;
            }
            // The account field, possibly empty, is the map key. The first line for an account
            // creates its zeroed array and stamps its first-entry time.
            figures = statistics.get(fields.get(4));
            if (figures == null) {
                figures = new long[6];
                figures[firstEntryTime] = time;
                statistics.put(fields.get(4), figures);
            }
            // Zero serves as "unset", so the first valid line always sets the total start time.
            // After that, only earlier times replace it.
            if (total[firstEntryTime] == 0 || time < total[firstEntryTime]) {
                total[firstEntryTime] = time;
            }
            // Example: a line with time 5000, type r, size 2048, the spam marker and account a
            // adds 1 to received, 2048 to receivedBytes and 1 to receivedSpam, both in the array
            // of a and in total. A type character other than r or s still creates the account
            // entry and may set the start time, but it adds no counts.
            if (fields.get(1).charAt(0) == 'r') {
                figures[received]++;
                figures[receivedBytes] += size;
                total[received]++;
                total[receivedBytes] += size;
                // Only a received line can count as spam; the marker field of sent lines is never
                // looked at.
                if (FBMSString.equals(fields.get(3), FBMSString.s)) {
                    figures[receivedSpam]++;
                    total[receivedSpam]++;
                }
            } else if (fields.get(1).charAt(0) == 's') {
                figures[sent]++;
                figures[sentBytes] += size;
                total[sent]++;
                total[sentBytes] += size;
            }
        }
        return statistics;
    }

    /**
     * This method is called from within the construct() method to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jLabelPeriod = new javax.swing.JLabel();
        jScrollPaneStatistics = new javax.swing.JScrollPane();
        jTableStatistics = new javax.swing.JTable();
        jButtonOK = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Statistik");
        setName("StatisticsForm"); // NOI18N

        jLabelPeriod.setText("Statistik seit");
        jLabelPeriod.setName("jLabelPeriod"); // NOI18N

        jScrollPaneStatistics.setName("jScrollPaneStatistics"); // NOI18N

        // With autoCreateRowSorter set, JTable creates a fresh row sorter each time a model is
        // set. The model installed later in construct is therefore sortable by clicking the
        // headers.
        jTableStatistics.setAutoCreateRowSorter(true);
        jTableStatistics.setName("jTableStatistics"); // NOI18N
        jScrollPaneStatistics.setViewportView(jTableStatistics);

        jButtonOK.setText("OK");
        jButtonOK.setName("jButtonOK"); // NOI18N
        jButtonOK.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonOKActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jLabelPeriod)
                    .addComponent(jScrollPaneStatistics, javax.swing.GroupLayout.DEFAULT_SIZE, 700, Short.MAX_VALUE)
                    .addComponent(jButtonOK, javax.swing.GroupLayout.Alignment.TRAILING))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabelPeriod)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPaneStatistics, javax.swing.GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jButtonOK, javax.swing.GroupLayout.PREFERRED_SIZE, 23, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void jButtonOKActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonOKActionPerformed
        dispose();
    }//GEN-LAST:event_jButtonOKActionPerformed

    // Variablendeklaration - nicht modifizieren//GEN-BEGIN:variables
    private javax.swing.JButton jButtonOK;
    private javax.swing.JLabel jLabelPeriod;
    private javax.swing.JScrollPane jScrollPaneStatistics;
    private javax.swing.JTable jTableStatistics;
    // Ende der Variablendeklaration//GEN-END:variables
}
