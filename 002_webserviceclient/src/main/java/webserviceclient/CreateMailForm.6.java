package webserviceclient;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.html.HTMLDocument;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoManager;

import sun.awt.shell.ShellFolder;

public class CreateMailForm extends JFrame {

    private boolean isUnique = true;
    private AddAddressesForm addAddressesForm = null;
    private AddressBook addressBook = null;
    private AddressSuggestions addressSuggestions = null;
    private FBMSStringBuilder sb = FBMSStringBuilder.construct(5000);
    private UndoManager undoManager = new UndoManager();
    private Session currentSession;
    private JButton jButtonBCC;
    private JButton jButtonPaste;
    private JButton jButtonRedo;
    private JButton jButtonUndo;
    private JCheckBoxMenuItem jCheckBoxMenuItemBCCField;
    private JList jListAttachments;
    private JPanel jPanelFormat;
    private JPanel jPanelMailHeader;
    private JRadioButtonMenuItem jRadioButtonMenuItemHTML;
    private JScrollPane jScrollPaneAttachments;
    private JScrollPane jScrollPaneBCC;
    private JScrollPane jScrollPaneTo;
    private JTextArea jTextAreaBCC;
    private JTextArea jTextAreaCC;
    private JTextArea jTextAreaTo;
    private JTextField jTextFieldSubject;
    private JTextPane jTextPaneEditor;

    private static void showAddAddressesMask(CreateMailForm cmf) {
        if (cmf.addAddressesForm == null) {
            cmf.addAddressesForm = AddAddressesForm.construct(cmf.currentSession, cmf);
        } else {
            AddAddressesForm.clearLists(cmf.addAddressesForm);
        }
        if (cmf.addAddressesForm.isVisible()) {
            cmf.addAddressesForm.toFront();
        } else {
            cmf.addAddressesForm.setVisible(true);
        }
    }

    private void jButtonToActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonToActionPerformed
        showAddAddressesMask(this);
    }//GEN-LAST:event_jButtonToActionPerformed

    private void jButtonCCActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonCCActionPerformed
        showAddAddressesMask(this);
    }//GEN-LAST:event_jButtonCCActionPerformed

    private void jToggleButtonItalicActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jToggleButtonItalicActionPerformed
        changeItalic(this);
    }//GEN-LAST:event_jToggleButtonItalicActionPerformed

    private static void setNewDocument(CreateMailForm cmf) {
        try {
            String unformatedHTMLWithLinks;
            unformatedHTMLWithLinks = GeneralHelper.getUnformatedHTMLWithLinks(cmf.jTextPaneEditor.getText(), cmf.sb);
            cmf.jTextPaneEditor.setEditorKit(new FBMSStyledEditorKit(null));
            HTMLDocument hDoc = (HTMLDocument) cmf.jTextPaneEditor.getDocument();
            hDoc.getStyleSheet().addRule("W3C_LENGTH_UNITS_ENABLE");
            hDoc.getStyleSheet().addRule("BASE_SIZE 18");
            hDoc.getStyleSheet().addRule("body {font-size: 12pt; font-family: serif;}");
            cmf.jTextPaneEditor.setText(unformatedHTMLWithLinks);
            cmf.jButtonUndo.setEnabled(false);
            cmf.jButtonRedo.setEnabled(false);
            cmf.undoManager.discardAllEdits();
            cmf.jTextPaneEditor.getDocument().addUndoableEditListener(new UndoableEditListener() {
                @Override
                public void undoableEditHappened(UndoableEditEvent e) {
                    if (cmf.compoundEdit != null) {
                        cmf.compoundEdit.addEdit(e.getEdit());
                        return;
                    }
                    cmf.undoManager.addEdit(e.getEdit());
                    cmf.jButtonUndo.setEnabled(cmf.undoManager.canUndo());
                    cmf.jButtonRedo.setEnabled(cmf.undoManager.canRedo());
                }
            });
        } catch (Throwable ignored) {
        }
    }
    private CompoundEdit compoundEdit = null;

    private static void toggleContentType(CreateMailForm cmf) {
        setNewDocument(cmf);
        if (cmf.jRadioButtonMenuItemHTML.isSelected()) {
            showHideFormatToolbar(true, cmf);
        } else {
            showHideFormatToolbar(false, cmf);
        }
    }

    private static void showHideFormatToolbar(boolean show, CreateMailForm cmf) {
        Dimension dim;

        if (show) {
            dim = new Dimension(cmf.jPanelFormat.getWidth(), 30);
        } else {
            dim = new Dimension(cmf.jPanelFormat.getWidth(), 0);
        }

        cmf.jPanelFormat.setPreferredSize(dim);
        cmf.jPanelFormat.setSize(dim);
        cmf.pack();
    }

    private static void pack(CreateMailForm cmf) {
        int extendedStat = cmf.getExtendedState();
        Dimension dim = cmf.getSize();
        cmf.setPreferredSize(dim);
        cmf.superPack();
        cmf.setPreferredSize(dim);
        cmf.setSize(dim);
        cmf.setExtendedState(extendedStat);
    }

    public void superPack() {
        super.pack();
    }

    @Override
    public void pack() {
        pack(this);
    }

    private static void undo(CreateMailForm cmf) {

        cmf.undoManager.undo();
        cmf.jButtonUndo.setEnabled(cmf.undoManager.canUndo());
        cmf.jButtonRedo.setEnabled(cmf.undoManager.canRedo());
        checkCanCutOrCopyOrInsertHyperlink(cmf);
    }

    private void jButtonUndoActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonUndoActionPerformed
        undo(this);
    }//GEN-LAST:event_jButtonUndoActionPerformed

    private static void redo(CreateMailForm cmf) {
        cmf.undoManager.redo();
        cmf.jButtonUndo.setEnabled(cmf.undoManager.canUndo());
        cmf.jButtonRedo.setEnabled(cmf.undoManager.canRedo());
        checkCanCutOrCopyOrInsertHyperlink(cmf);
    }

    private void jButtonRedoActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonRedoActionPerformed
        redo(this);
    }//GEN-LAST:event_jButtonRedoActionPerformed

    private void jButtonCutActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonCutActionPerformed
        cutOrCopy(true, this);
        try {
            jButtonPaste.setEnabled(Toolkit.getDefaultToolkit().getSystemClipboard().isDataFlavorAvailable(DataFlavor.stringFlavor));
        } catch (Throwable ignored) {
        }
    }//GEN-LAST:event_jButtonCutActionPerformed

    private void jButtonCopyActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonCopyActionPerformed
        cutOrCopy(false, this);
        try {
            jButtonPaste.setEnabled(Toolkit.getDefaultToolkit().getSystemClipboard().isDataFlavorAvailable(DataFlavor.stringFlavor));
        } catch (Throwable ignored) {
        }
    }//GEN-LAST:event_jButtonCopyActionPerformed

    private void jButtonPasteActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonPasteActionPerformed
        paste(this);
    }//GEN-LAST:event_jButtonPasteActionPerformed

    private static void toggleBCCField(CreateMailForm cmf) {
        if (cmf.jCheckBoxMenuItemBCCField.isSelected()) {
            cmf.jButtonBCC.setVisible(true);
            cmf.jScrollPaneBCC.setVisible(true);
        } else {
            cmf.jButtonBCC.setVisible(false);
            cmf.jScrollPaneBCC.setVisible(false);
        }
        cmf.pack();
        Dimension dimMailHeader = new Dimension(cmf.jPanelMailHeader.getWidth(), cmf.jTextFieldSubject.getY() + cmf.jTextFieldSubject.getHeight() + 15);
        cmf.jPanelMailHeader.setPreferredSize(dimMailHeader);
        cmf.jPanelMailHeader.setMinimumSize(dimMailHeader);
        cmf.jPanelMailHeader.setSize(dimMailHeader);
        cmf.pack();
    }

    private void jToggleButtonBoldActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jToggleButtonBoldActionPerformed
        changeBold(this);
    }//GEN-LAST:event_jToggleButtonBoldActionPerformed

    private void jToggleButtonUnderlineActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jToggleButtonUnderlineActionPerformed
        changeUnderline(this);
    }//GEN-LAST:event_jToggleButtonUnderlineActionPerformed

    private void jRadioButtonMenuItemFGYellowActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jRadioButtonMenuItemFGYellowActionPerformed
        setForegroundColor(Color.YELLOW, this);
    }//GEN-LAST:event_jRadioButtonMenuItemFGYellowActionPerformed

    private void jRadioButtonMenuItemFGWhiteActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jRadioButtonMenuItemFGWhiteActionPerformed
        setForegroundColor(Color.WHITE, this);
    }//GEN-LAST:event_jRadioButtonMenuItemFGWhiteActionPerformed

    private void jRadioButtonMenuItemFGRedActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jRadioButtonMenuItemFGRedActionPerformed
        setForegroundColor(Color.RED, this);
    }//GEN-LAST:event_jRadioButtonMenuItemFGRedActionPerformed

    private void jRadioButtonMenuItemFGPinkActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jRadioButtonMenuItemFGPinkActionPerformed
        setForegroundColor(Color.PINK, this);
    }//GEN-LAST:event_jRadioButtonMenuItemFGPinkActionPerformed

    private void jRadioButtonMenuItemFGOrangeActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jRadioButtonMenuItemFGOrangeActionPerformed
        setForegroundColor(Color.ORANGE, this);
    }//GEN-LAST:event_jRadioButtonMenuItemFGOrangeActionPerformed

    private void jRadioButtonMenuItemFGMagentaActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jRadioButtonMenuItemFGMagentaActionPerformed
        setForegroundColor(Color.MAGENTA, this);
    }//GEN-LAST:event_jRadioButtonMenuItemFGMagentaActionPerformed

    private void jRadioButtonMenuItemFGLightGrayActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jRadioButtonMenuItemFGLightGrayActionPerformed
        setForegroundColor(Color.LIGHT_GRAY, this);
    }//GEN-LAST:event_jRadioButtonMenuItemFGLightGrayActionPerformed

    private void jRadioButtonMenuItemFGGreenActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jRadioButtonMenuItemFGGreenActionPerformed
        setForegroundColor(Color.GREEN, this);
    }//GEN-LAST:event_jRadioButtonMenuItemFGGreenActionPerformed

    private void jRadioButtonMenuItemFGGrayActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jRadioButtonMenuItemFGGrayActionPerformed
        setForegroundColor(Color.GRAY, this);
    }//GEN-LAST:event_jRadioButtonMenuItemFGGrayActionPerformed

    private void jRadioButtonMenuItemFGDarkGrayActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jRadioButtonMenuItemFGDarkGrayActionPerformed
        setForegroundColor(Color.DARK_GRAY, this);
    }//GEN-LAST:event_jRadioButtonMenuItemFGDarkGrayActionPerformed

    private void jRadioButtonMenuItemFGCyanActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jRadioButtonMenuItemFGCyanActionPerformed
        setForegroundColor(Color.CYAN, this);
    }//GEN-LAST:event_jRadioButtonMenuItemFGCyanActionPerformed

    private void jRadioButtonMenuItemFGBlueActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jRadioButtonMenuItemFGBlueActionPerformed
        setForegroundColor(Color.BLUE, this);
    }//GEN-LAST:event_jRadioButtonMenuItemFGBlueActionPerformed

    private void jRadioButtonMenuItemFGBlackActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jRadioButtonMenuItemFGBlackActionPerformed
        setForegroundColor(Color.BLACK, this);
    }//GEN-LAST:event_jRadioButtonMenuItemFGBlackActionPerformed

    private static void attachFiles(File folder, CreateMailForm cmf) {
        ShellFolder shellFolder;
        File[] fileList = folder.listFiles();
        // listFiles() yields null for folders that cannot be read
        if (fileList == null) {
            return;
        }
        for (File file : fileList) {
            try {
                shellFolder = ShellFolder.getShellFolder(file);
                if (shellFolder.isLink()) {
                    shellFolder = shellFolder.getLinkLocation();
                    if (shellFolder.isDirectory()) {
                        attachFiles(shellFolder.getAbsoluteFile(), cmf);
                        continue;
                    } else if (shellFolder.isFile()) {
                        addAttachment(MailPart.construct(file), cmf);
                        continue;
                    }
                } else if (shellFolder.isDirectory()) {
                    attachFiles(shellFolder.getAbsoluteFile(), cmf);
                    continue;
                }
            } catch (Throwable ignored) {
            }
            addAttachment(MailPart.construct(file), cmf);
        }
    }

    public static void handlePasteFromClipboard(CreateMailForm cmf) {
        try {
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            if (!clipboard.isDataFlavorAvailable(DataFlavor.javaFileListFlavor)) {
                return;
            }
            attachFiles((List) clipboard.getData(DataFlavor.javaFileListFlavor), cmf);
        } catch (Throwable ignored) {
        }
    }

    public static void attachFiles(List<File> filesAndFoldersToAttach, CreateMailForm cmf) {
        for (File file : filesAndFoldersToAttach) {
            if (file.isDirectory()) {
                attachFiles(file, cmf);
                continue;
            }
            addAttachment(MailPart.construct(file), cmf);
        }
    }

    public static void addAttachments(Enumeration<?> attachments, CreateMailForm cmf) {
        while (attachments.hasMoreElements()) {
            addAttachment((MailPart) attachments.nextElement(), cmf);
        }
    }

    private static void addAttachment(MailPart attachment, CreateMailForm cmf) {
        DefaultListModel dlm = (DefaultListModel) cmf.jListAttachments.getModel();
        MailPart.assureIconLoaded(attachment);
        dlm.addElement(attachment);
        if (dlm.getSize() > 5) {
            return;
        }
        Dimension dim;
        if (dlm.size() == 1) {
            dim = new Dimension(cmf.jScrollPaneAttachments.getWidth(), cmf.jScrollPaneAttachments.getHeight() + cmf.jListAttachments.getCellBounds(0, 0).height + 12);
        } else {
            dim = new Dimension(cmf.jScrollPaneAttachments.getWidth(), cmf.jScrollPaneAttachments.getHeight() + cmf.jListAttachments.getCellBounds(0, 0).height);
        }
        cmf.jScrollPaneAttachments.setPreferredSize(dim);
        cmf.jScrollPaneAttachments.setSize(dim);
        cmf.pack();
    }

    private void jButtonAddAttachmentActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonAddAttachmentActionPerformed
        AttachFilesForm.construct(currentSession, this).setVisible(true);
    }//GEN-LAST:event_jButtonAddAttachmentActionPerformed

    private static void removeAttachment(CreateMailForm cmf) {
        if (cmf.jListAttachments.getSelectedIndex() == -1) {
            return;
        }
        DefaultListModel dlm = (DefaultListModel) cmf.jListAttachments.getModel();
        dlm.removeElementAt(cmf.jListAttachments.getSelectedIndex());
        if (dlm.getSize() >= 5) {
            return;
        }
        Dimension dim;
        if (dlm.isEmpty()) {
            dim = new Dimension(cmf.jScrollPaneAttachments.getWidth(), 0);
        } else {
            dim = new Dimension(cmf.jScrollPaneAttachments.getWidth(), cmf.jScrollPaneAttachments.getHeight() - cmf.jListAttachments.getCellBounds(0, 0).height);
        }
        cmf.jScrollPaneAttachments.setPreferredSize(dim);
        cmf.jScrollPaneAttachments.setSize(dim);
        cmf.pack();
    }

    private void jMenuItemRemoveAttachmentActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemRemoveAttachmentActionPerformed
        removeAttachment(this);
    }//GEN-LAST:event_jMenuItemRemoveAttachmentActionPerformed

    private void jListAttachmentsKeyPressed(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_jListAttachmentsKeyPressed
        if (evt.getKeyCode() == KeyEvent.VK_DELETE) {
            removeAttachment(this);
        }
    }//GEN-LAST:event_jListAttachmentsKeyPressed

    private void jButtonBCCActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonBCCActionPerformed
        showAddAddressesMask(this);
    }//GEN-LAST:event_jButtonBCCActionPerformed

    private static void finishMailAddressInput(JTextArea jTextArea, CreateMailForm cmf) {
        cmf.addressSuggestions.setVisible(false);
        int startPosition, selectionEnd = Math.max(jTextArea.getSelectionEnd(), jTextArea.getCaretPosition());
        String fullText = jTextArea.getText();
        startPosition = fullText.lastIndexOf(';', selectionEnd - 1);
        ++startPosition;
        boolean terminatesWithSemicolon = fullText.length() > selectionEnd && fullText.charAt(selectionEnd) == ';';
        String searchStringToLower = fullText.substring(startPosition, selectionEnd).trim().toLowerCase();
        if (searchStringToLower.isEmpty()) {
            jTextArea.setCaretPosition(selectionEnd);
            return;
        }
        synchronized (cmf.addressBook) {
            HashMap<String, AddressData> allAddressData = AddressBook.getAllAddressData(cmf.addressBook);
            AddressData data;
            String mailAddressToLower;
            Iterator it = allAddressData.keySet().iterator();
            while (it.hasNext()) {
                mailAddressToLower = (String) it.next();
                data = allAddressData.get(mailAddressToLower);
                if (mailAddressToLower.equals(searchStringToLower)) {
                    if (startPosition == 0) {
                        if (terminatesWithSemicolon) {
                            jTextArea.replaceRange(GeneralHelper.assembleRecipient(data, cmf.sb), startPosition, selectionEnd);
                        } else {
                            cmf.sb.setLength(0);
                            GeneralHelper.assembleRecipientAndAppend(data, cmf.sb);
                            cmf.sb.append("; ");
                            jTextArea.replaceRange(cmf.sb.toString(), startPosition, selectionEnd);
                        }
                    } else {
                        if (terminatesWithSemicolon) {
                            cmf.sb.setLength(0);
                            cmf.sb.append(" ");
                            GeneralHelper.assembleRecipientAndAppend(data, cmf.sb);
                            jTextArea.replaceRange(cmf.sb.toString(), startPosition, selectionEnd);
                        } else {
                            cmf.sb.setLength(0);
                            cmf.sb.append(" ");
                            GeneralHelper.assembleRecipientAndAppend(data, cmf.sb);
                            cmf.sb.append("; ");
                            jTextArea.replaceRange(cmf.sb.toString(), startPosition, selectionEnd);
                        }
                    }
                    return;
                }
            }
        }
        if (jTextArea.getSelectionStart() < selectionEnd) {
            jTextArea.setCaretPosition(selectionEnd);
        }
        if (!cmf.isUnique) {
            return;
        }
        if (terminatesWithSemicolon) {
            if (fullText.length() > selectionEnd + 2) {
                jTextArea.setCaretPosition(selectionEnd + 2);
            } else {
                jTextArea.insert(" ", selectionEnd + 1);
                jTextArea.setCaretPosition(selectionEnd + 2);
            }
        } else {
            jTextArea.insert("; ", jTextArea.getCaretPosition());
        }
    }

    private void jTextAreaToKeyPressed(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_jTextAreaToKeyPressed
        int keyCode = evt.getKeyCode();
        if (keyCode == KeyEvent.VK_ENTER) {
            evt.consume();
            finishMailAddressInput(jTextAreaTo, this);
        } else if (keyCode == KeyEvent.VK_TAB) {
            evt.consume();
            addressSuggestions.setVisible(false);
            jTextAreaCC.requestFocusInWindow();
        } else if (addressSuggestions.isVisible() && (keyCode == KeyEvent.VK_DOWN || keyCode == KeyEvent.VK_UP)) {
            evt.consume();
            AddressSuggestions.setFocus(addressSuggestions);
        }
    }//GEN-LAST:event_jTextAreaToKeyPressed

    private int toTextAreaTopBottomMarginsAndInsets,  initialToTextAreaHeight,  initialToScrollPaneHeight;

    private void jTextAreaToComponentResized(java.awt.event.ComponentEvent evt) {//GEN-FIRST:event_jTextAreaToComponentResized
        Dimension dim;
        int heightDiff, lineCount = (jTextAreaTo.getHeight() - toTextAreaTopBottomMarginsAndInsets) / initialToTextAreaHeight;
        if (lineCount <= 3) {
            dim = new Dimension(jScrollPaneTo.getWidth(), initialToScrollPaneHeight + initialToTextAreaHeight * (lineCount - 1));
            heightDiff = dim.height - jScrollPaneTo.getHeight();
            jScrollPaneTo.setPreferredSize(dim);
            jScrollPaneTo.setSize(dim);
            CreateMailForm.this.pack();
            dim = new Dimension(jPanelMailHeader.getWidth(), jPanelMailHeader.getHeight() + heightDiff);
            jPanelMailHeader.setPreferredSize(dim);
            jPanelMailHeader.setMinimumSize(dim);
            jPanelMailHeader.setSize(dim);
            pack();
        } else {
            dim = new Dimension(jScrollPaneTo.getWidth(), initialToScrollPaneHeight + initialToTextAreaHeight * 2);
            heightDiff = dim.height - jScrollPaneTo.getHeight();
            jScrollPaneTo.setPreferredSize(dim);
            jScrollPaneTo.setSize(dim);
            pack();
            dim = new Dimension(jPanelMailHeader.getWidth(), jPanelMailHeader.getHeight() + heightDiff);
            jPanelMailHeader.setPreferredSize(dim);
            jPanelMailHeader.setMinimumSize(dim);
            jPanelMailHeader.setSize(dim);
            pack();
        }
    }//GEN-LAST:event_jTextAreaToComponentResized

    private void jTextAreaCCKeyPressed(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_jTextAreaCCKeyPressed
        int keyCode = evt.getKeyCode();
        if (keyCode == KeyEvent.VK_ENTER) {
            evt.consume();
            finishMailAddressInput(jTextAreaCC, this);
        } else if (keyCode == KeyEvent.VK_TAB) {
            evt.consume();
            addressSuggestions.setVisible(false);
            if (evt.isShiftDown()) {
                jTextAreaTo.requestFocusInWindow();
            } else {
                if (jCheckBoxMenuItemBCCField.isSelected()) {
                    jTextAreaBCC.requestFocusInWindow();
                } else {
                    jTextFieldSubject.requestFocusInWindow();
                }
            }
        } else if (addressSuggestions.isVisible() && (keyCode == KeyEvent.VK_DOWN || keyCode == KeyEvent.VK_UP)) {
            evt.consume();
            AddressSuggestions.setFocus(addressSuggestions);
        }
    }//GEN-LAST:event_jTextAreaCCKeyPressed

    private void jTextAreaBCCKeyPressed(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_jTextAreaBCCKeyPressed
        int keyCode = evt.getKeyCode();
        if (keyCode == KeyEvent.VK_ENTER) {
            evt.consume();
            finishMailAddressInput(jTextAreaBCC, this);
        } else if (evt.getKeyCode() == KeyEvent.VK_TAB) {
            evt.consume();
            addressSuggestions.setVisible(false);
            if (evt.isShiftDown()) {
                jTextAreaCC.requestFocusInWindow();
            } else {
                jTextFieldSubject.requestFocusInWindow();
            }
        } else if (addressSuggestions.isVisible() && (keyCode == KeyEvent.VK_DOWN || keyCode == KeyEvent.VK_UP)) {
            evt.consume();
            AddressSuggestions.setFocus(addressSuggestions);
        }
    }//GEN-LAST:event_jTextAreaBCCKeyPressed
}
