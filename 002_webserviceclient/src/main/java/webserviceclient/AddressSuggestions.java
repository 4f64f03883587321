package webserviceclient;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;

/**
 * <b>AddressSuggestions</b><br>
 * Popup below the To/CC/BCC fields of the CreateMailForm that proposes the addresses and
 * groups of the address book matching the typed text. Up/Down move into and through the list,
 * Enter, Tab or a click insert the proposal into the field, Escape closes the popup.
 */
public class AddressSuggestions extends JPopupMenu {

    /** Maximum number of rows shown without scrolling. */
    private static final int maxVisibleRows = 8;

    private Session session;
    /** The typed text in lower case. */
    private String searchStringToLower = "";
    /** The field the proposals are for. */
    private JTextArea jTextArea = null;
    /** Width of the popup. */
    private int width = 0;

    /** Proposals: AddressData or AddressGroup. */
    private final DefaultListModel<Object> listModel = new DefaultListModel<Object>();
    private final JList<Object> jList = new JList<Object>(listModel);
    private final JScrollPane jScrollPane = new JScrollPane(jList);
    private final FBMSStringBuilder sb = FBMSStringBuilder.construct(100);

    /**
     * Constructs the popup.
     *
     * @param session the session whose address book is searched
     * @return the popup
     */
    public static AddressSuggestions construct(Session session) {
        final AddressSuggestions as = new AddressSuggestions();
        as.session = session;
        as.setLayout(new BorderLayout());
        as.jList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        as.jList.setCellRenderer(new DefaultListCellRenderer() {

            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                // Shows the same text that is inserted into the field, with the icon chosen by the
                // entry's type.
                super.getListCellRendererComponent(list, AddressSuggestions.getText(value, as), index, isSelected, cellHasFocus);
                setIcon(value instanceof AddressGroup ? GeneralHelper.addressGroupImageIcon : GeneralHelper.addressDataImageIcon);
                return this;
            }
        });
        as.jList.addKeyListener(new KeyAdapter() {

            @Override
            public void keyPressed(KeyEvent e) {
                int keyCode = e.getKeyCode();
                // Tab only reaches this listener because focus traversal keys are disabled on the
                // list below.
                if (keyCode == KeyEvent.VK_ENTER || keyCode == KeyEvent.VK_TAB) {
                    e.consume();
                    acceptSelectedSuggestion(as);
                } else if (keyCode == KeyEvent.VK_ESCAPE) {
                    e.consume();
                    as.setVisible(false);
                    if (as.jTextArea != null) {
                        // Focus goes back to the field, so typing can go on after Escape.
                        as.jTextArea.requestFocusInWindow();
                    }
                }
            }
        });
        as.jList.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                // -1 only for an empty list. A click below the last row gives the nearest index,
                // so it accepts the last entry.
                int index = as.jList.locationToIndex(e.getPoint());
                if (index >= 0) {
                    as.jList.setSelectedIndex(index);
                    acceptSelectedSuggestion(as);
                }
            }
        });
        // Without this, Tab would move the focus away and never reach keyPressed.
        as.jList.setFocusTraversalKeysEnabled(false);
        as.jScrollPane.setBorder(null);
        as.add(as.jScrollPane, BorderLayout.CENTER);
        return as;
    }

    /**
     * Sets the typed text, the field it was typed into and the width of the popup.
     *
     * @param searchStringToLower the typed text in lower case
     * @param jTextArea the field
     * @param width the width of the popup (width of the field's scroll pane)
     * @param as the popup
     */
    public static void setSearchStringAndJTextAreaAndJScrollPaneWidth(String searchStringToLower, JTextArea jTextArea, int width, AddressSuggestions as) {
        // Only trimmed, not lowered, so the caller must pass lower case. Null becomes "", which
        // conductSearch treats as no proposals.
        as.searchStringToLower = searchStringToLower == null ? "" : searchStringToLower.trim();
        as.jTextArea = jTextArea;
        as.width = width;
    }

    /**
     * Searches the address book for addresses and groups containing the typed text.
     *
     * @param as the popup
     * @return true if there are proposals (the popup can be shown)
     */
    public static boolean conductSearch(final AddressSuggestions as) {
        // Cleared first, so a search without hits leaves an empty list and setFocus then does
        // nothing.
        as.listModel.clear();
        if (as.searchStringToLower.isEmpty()) {
            return false;
        }
        AddressBook addressBook = Session.getAddressBook(as.session);
        if (addressBook == null) {
            return false;
        }
        ArrayList<Object> groups = new ArrayList<Object>();
        ArrayList<Object> addresses = new ArrayList<Object>();
        // The book's lock keeps its groups and addresses from changing during the two passes.
        synchronized (addressBook) {
            int childCount = addressBook.getChildCount();
            for (int childIndex = 0; childIndex < childCount; childIndex++) {
                Object group = addressBook.getChildAt(childIndex);
                // Only direct children that are groups are matched, by their name, lowered in the
                // default locale.
                if (group instanceof AddressGroup && group.toString().toLowerCase().contains(as.searchStringToLower)) {
                    groups.add(group);
                }
            }
            for (AddressData data : AddressBook.getAllAddressData(addressBook).values()) {
                // Matched on the assembled recipient text, the same text that is shown and
                // inserted.
                if (getText(data, as).toLowerCase().contains(as.searchStringToLower)) {
                    addresses.add(data);
                }
            }
        }
        if (groups.isEmpty() && addresses.isEmpty()) {
            return false;
        }
        // Sorted with the default locale's collation, so accents and case order the way users of
        // that locale expect.
        final Collator collator = Collator.getInstance();
        Comparator<Object> byText = new Comparator<Object>() {

            @Override
            public int compare(Object o1, Object o2) {
                return collator.compare(getText(o1, as), getText(o2, as));
            }
        };
        Collections.sort(groups, byText);
        Collections.sort(addresses, byText);
        // Groups come first, then addresses, each sorted alphabetically.
        for (Object group : groups) {
            as.listModel.addElement(group);
        }
        for (Object data : addresses) {
            as.listModel.addElement(data);
        }

        // At most 8 rows; further proposals scroll.
        as.jList.setVisibleRowCount(Math.min(as.listModel.size(), maxVisibleRows));
        // Clearing the size makes getPreferredSize compute it from the new row count instead of
        // returning the size set last time.
        as.jScrollPane.setPreferredSize(null);
        Dimension dim = as.jScrollPane.getPreferredSize();
        // At least as wide as the field, wider if the entries need it.
        as.jScrollPane.setPreferredSize(new Dimension(Math.max(as.width, dim.width), dim.height));
        // Only a visible popup is re-packed. A hidden one takes its size when it is shown.
        if (as.isVisible()) {
            as.pack();
        }
        return true;
    }

    /**
     * Moves the keyboard focus into the list of proposals.
     *
     * @param as the popup
     */
    public static void setFocus(AddressSuggestions as) {
        if (as.listModel.isEmpty()) {
            return;
        }
        if (as.jList.getSelectedIndex() < 0) {
            as.jList.setSelectedIndex(0);
        }
        as.jList.requestFocusInWindow();
    }

    /** Text of a proposal as it is inserted into the field. */
    private static String getText(Object value, AddressSuggestions as) {
        if (value instanceof AddressData) {
            return GeneralHelper.assembleRecipient((AddressData) value, as.sb);
        }
        return String.valueOf(value);
    }

    /** Replaces the typed part of the field by the selected proposal. */
    private static void acceptSelectedSuggestion(AddressSuggestions as) {
        Object selected = as.jList.getSelectedValue();
        // Hidden before the field changes, so a click or key cannot accept a second time.
        as.setVisible(false);
        JTextArea jTextArea = as.jTextArea;
        if (jTextArea == null) {
            return;
        }
        if (selected != null) {
            String fullText = jTextArea.getText();
            // The typed part runs from after the last ';' before end up to end. With "a@x; bo" and
            // the caret at 7, start is 4 and " bo" is replaced, giving "a@x; " + proposal + "; ".
            // An end of 0 gives start 0.
            int end = Math.max(jTextArea.getSelectionEnd(), jTextArea.getCaretPosition());
            int start = fullText.lastIndexOf(';', end - 1) + 1;
            // When a ';' already follows, no second separator is added.
            boolean terminatesWithSemicolon = fullText.length() > end && fullText.charAt(end) == ';';
            StringBuilder insert = new StringBuilder();
            // The replaced range includes the space after the previous ';', so that space is put
            // back.
            if (start > 0) {
                insert.append(' ');
            }
            insert.append(getText(selected, as));
            if (!terminatesWithSemicolon) {
                insert.append("; ");
            }
            jTextArea.replaceRange(insert.toString(), start, end);
            // The caret moves behind the inserted text, limited to the document length.
            jTextArea.setCaretPosition(Math.min(start + insert.length(), jTextArea.getDocument().getLength()));
        }
        jTextArea.requestFocusInWindow();
    }
}
