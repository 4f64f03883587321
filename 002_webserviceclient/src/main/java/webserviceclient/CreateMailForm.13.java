package webserviceclient;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.TreeMap;
import java.util.TreeSet;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

public class CreateMailForm extends JFrame {
    private boolean handleCaretUpdateEvent = true;
    private Element bodyElement = null;
    private Session currentSession;
    private FBMSDictionary currentDictionary;
    private boolean link = false;
    private int startPosToSpellCheck = 0;
    private String currentWordToSpellCheck;
    private int jumpedToStart = 0;
    private int jumpedToEnd = 0;
    private int currentWordToCheckStartPos = 0;
    private int currentWordToCheckStopPos = 0;
    private boolean performSpellCheck = false;
    private JButton jButtonCorrect;
    private JButton jButtonIgnore;
    private JButton jButtonNextWord;
    private JButton jButtonPreviousWord;
    private JButton jButtonSpellCheck;
    private JLabel jLabelDictionary;
    private JList jListAttachments;
    private JList jListSpellCheckerSuggestions;
    private JMenuItem jMenuItemOpenAttachment;
    private JMenuItem jMenuItemRemoveAttachment;
    private JPanel jPanelSpellChecker;
    private JRadioButtonMenuItem jRadioButtonMenuItemBGUserDefined;
    private JRadioButtonMenuItem jRadioButtonMenuItemCircleUL;
    private JRadioButtonMenuItem jRadioButtonMenuItemDecimalOL;
    private JRadioButtonMenuItem jRadioButtonMenuItemDefaultOL;
    private JRadioButtonMenuItem jRadioButtonMenuItemDefaultUL;
    private JRadioButtonMenuItem jRadioButtonMenuItemDiscUL;
    private JRadioButtonMenuItem jRadioButtonMenuItemFGUserDefined;
    private JRadioButtonMenuItem jRadioButtonMenuItemLowerAlphaOL;
    private JRadioButtonMenuItem jRadioButtonMenuItemLowerRomanOL;
    private JRadioButtonMenuItem jRadioButtonMenuItemSquareUL;
    private JRadioButtonMenuItem jRadioButtonMenuItemUpperAlphaOL;
    private JRadioButtonMenuItem jRadioButtonMenuItemUpperRomanOL;
    private JTextPane jTextPaneEditor;

    private static String getNextWord(String textToSpellCheck, CreateMailForm cmf) {
        cmf.link = false;
        cmf.currentWordToCheckStartPos = cmf.currentWordToCheckStopPos;
        while ((cmf.currentWordToCheckStartPos >= 0) && (!isStopPos(textToSpellCheck, cmf.currentWordToCheckStartPos, cmf))) {
            cmf.currentWordToCheckStartPos--;
        }
        while ((cmf.currentWordToCheckStartPos <= textToSpellCheck.length()) && (isStopPos(textToSpellCheck, cmf.currentWordToCheckStartPos, cmf))) {
            cmf.currentWordToCheckStartPos++;
            if (cmf.currentWordToCheckStartPos >= textToSpellCheck.length()) {
                if (cmf.startPosToSpellCheck > textToSpellCheck.length()) {
                    cmf.startPosToSpellCheck = textToSpellCheck.length();
                }
                if (cmf.jumpedToStart > 0) {
                    if (cmf.currentWordToCheckStartPos >= cmf.startPosToSpellCheck) {
                        return null;
                    }
                }
                // wrap around to the start of the text
                cmf.currentWordToCheckStartPos = 0;
                cmf.jumpedToStart++;
                cmf.jumpedToEnd--;
            }
        }
        cmf.currentWordToCheckStopPos = cmf.currentWordToCheckStartPos;
        while ((cmf.currentWordToCheckStopPos < textToSpellCheck.length()) && (!isStopPos(textToSpellCheck, cmf.currentWordToCheckStopPos, cmf))) {
            cmf.currentWordToCheckStopPos++;
        }
        if (cmf.jumpedToStart > 0) {
            if (cmf.currentWordToCheckStartPos >= cmf.startPosToSpellCheck) {
                return null;
            }
        }
        if (cmf.currentWordToCheckStartPos > cmf.currentWordToCheckStopPos) {
            return null;
        }
        return textToSpellCheck.substring(cmf.currentWordToCheckStartPos, cmf.currentWordToCheckStopPos);
    }

    private static String getPreviousWord(String textToSpellCheck, CreateMailForm cmf) {
        cmf.link = false;
        cmf.currentWordToCheckStopPos = cmf.currentWordToCheckStartPos - 1;
        while ((cmf.currentWordToCheckStopPos >= 0) && (isStopPos(textToSpellCheck, cmf.currentWordToCheckStopPos, cmf))) {
            cmf.currentWordToCheckStopPos--;
            if (cmf.currentWordToCheckStopPos <= 0) {
                if (cmf.jumpedToEnd > 0) {
                    if (cmf.currentWordToCheckStartPos <= cmf.startPosToSpellCheck) {
                        return null;
                    }
                }
                // wrap around to the end of the text
                cmf.currentWordToCheckStopPos = textToSpellCheck.length();
                cmf.jumpedToStart--;
                cmf.jumpedToEnd++;
            }
        }
        cmf.currentWordToCheckStartPos = cmf.currentWordToCheckStopPos;
        while ((cmf.currentWordToCheckStartPos > 0) && (!isStopPos(textToSpellCheck, cmf.currentWordToCheckStartPos, cmf))) {
            cmf.currentWordToCheckStartPos--;
        }
        cmf.currentWordToCheckStartPos++;
        cmf.currentWordToCheckStopPos++;
        if (cmf.jumpedToEnd > 0) {
            if (cmf.currentWordToCheckStartPos <= cmf.startPosToSpellCheck) {
                return null;
            }
        }
        if (cmf.currentWordToCheckStartPos > cmf.currentWordToCheckStopPos) {
            return null;
        }
        return textToSpellCheck.substring(cmf.currentWordToCheckStartPos, cmf.currentWordToCheckStopPos);
    }

    private static void spellCheck(final boolean next, final CreateMailForm cmf) {
        new Thread() {
            @Override
            public void run() {
                spellCheckT(next, cmf);
            }
        }.start();
    }

    private static synchronized void spellCheckT(boolean next, final CreateMailForm cmf) {
        try {
            HTMLDocument doc = (HTMLDocument) cmf.jTextPaneEditor.getStyledDocument();
            String textToSpellCheck = doc.getText(0, doc.getLength());
            if (next) {
                cmf.currentWordToSpellCheck = getNextWord(textToSpellCheck, cmf);
            } else {
                cmf.currentWordToSpellCheck = getPreviousWord(textToSpellCheck, cmf);
            }
            cmf.jButtonIgnore.setEnabled(false);
            cmf.jButtonCorrect.setEnabled(false);
            cmf.jButtonNextWord.setEnabled(false);
            cmf.jButtonPreviousWord.setEnabled(false);
            final DefaultListModel dlm = (DefaultListModel) cmf.jListSpellCheckerSuggestions.getModel();
            while (cmf.currentWordToSpellCheck != null) {
                if (!cmf.performSpellCheck) {
                    return;
                }
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        dlm.removeAllElements();
                        dlm.addElement(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(cmf.currentSession), 41, new Object[]{cmf.currentWordToSpellCheck}));
                    }
                });
                if ((!cmf.currentWordToSpellCheck.isEmpty()) && (checkWord(cmf.currentWordToSpellCheck, cmf))) {
                    if (!FBMSDictionary.contains(cmf.currentWordToSpellCheck, true, withinSentence(textToSpellCheck, cmf.currentWordToCheckStartPos), cmf.currentDictionary)) {
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                handleWordNotFound(cmf);
                            }
                        });
                        return;
                    }
                }
                if (next) {
                    cmf.currentWordToSpellCheck = getNextWord(textToSpellCheck, cmf);
                } else {
                    cmf.currentWordToSpellCheck = getPreviousWord(textToSpellCheck, cmf);
                }
            }
            JOptionPane.showMessageDialog(cmf, GeneralHelper.getFormatedText(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(cmf.currentSession), 560, null)), GeneralHelper.getTextInLanguage(Session.getIDTextMapping(cmf.currentSession), 561, null), JOptionPane.INFORMATION_MESSAGE);
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    Dimension dim = new Dimension(cmf.jPanelSpellChecker.getWidth(), 0);
                    cmf.jPanelSpellChecker.setPreferredSize(dim);
                    cmf.jPanelSpellChecker.setSize(dim);
                    cmf.pack();
                }
            });
        } catch (Throwable t) {
        }
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                cmf.jButtonSpellCheck.setEnabled(true);
            }
        });
        cmf.performSpellCheck = false;
    }

    private static void handleWordNotFound(CreateMailForm cmf) {
        cmf.jButtonCorrect.setEnabled(false);
        cmf.jButtonIgnore.setEnabled(true);
        cmf.jButtonNextWord.setEnabled(true);
        cmf.jButtonPreviousWord.setEnabled(true);
        DefaultListModel dlm = (DefaultListModel) cmf.jListSpellCheckerSuggestions.getModel();
        dlm.removeAllElements();
        TreeMap<Integer, TreeSet<String>> allSuggestions = FBMSDictionary.getSuggestions(cmf.currentDictionary);
        for (TreeSet<String> suggestions: allSuggestions.values()) {
            for (String suggestion: suggestions) {
                dlm.addElement(suggestion);
            }
        }
        if (dlm.size() > 0) {
            cmf.jListSpellCheckerSuggestions.setSelectedIndex(0);
            cmf.jListSpellCheckerSuggestions.scrollRectToVisible(cmf.jListSpellCheckerSuggestions.getCellBounds(0, 0));
            cmf.jButtonCorrect.setEnabled(true);
        } else {
            dlm.addElement(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(cmf.currentSession), 565, null));
        }
        cmf.jTextPaneEditor.select(cmf.currentWordToCheckStartPos, cmf.currentWordToCheckStopPos);
        cmf.jTextPaneEditor.requestFocusInWindow();
    }

    private void jButtonNextWordActionPerformed(ActionEvent evt) {
        spellCheck(true, this);
    }
    private boolean consumeKeyTypedEvent = false;

    private void jButtonCorrectActionPerformed(ActionEvent evt) {
        jTextPaneEditor.select(currentWordToCheckStartPos, currentWordToCheckStopPos);
        jTextPaneEditor.replaceSelection(jListSpellCheckerSuggestions.getSelectedValue().toString());
        currentWordToCheckStopPos = jTextPaneEditor.getCaretPosition();
        spellCheck(true, this);
    }

    private void jButtonPreviousWordActionPerformed(ActionEvent evt) {
        spellCheck(false, this);
    }

    private void jButtonIgnoreActionPerformed(ActionEvent evt) {
        FBMSDictionary.addUserDefinedWord(currentWordToSpellCheck, currentDictionary);
        spellCheck(true, this);
    }

    private void jButtonCloseSpellCheckerActionPerformed(ActionEvent evt) {
        Dimension dim = new Dimension(jPanelSpellChecker.getWidth(), 0);
        jPanelSpellChecker.setPreferredSize(dim);
        jPanelSpellChecker.setSize(dim);
        pack();
        jButtonSpellCheck.setEnabled(true);
        performSpellCheck = false;
    }

    private static void handleContentTypeChanged(CreateMailForm cmf) {
        int caretPosition = cmf.jTextPaneEditor.getCaretPosition();
        cmf.handleCaretUpdateEvent = false;
        toggleContentType(cmf);
        HTMLDocument hDoc = (HTMLDocument) cmf.jTextPaneEditor.getStyledDocument();
        cmf.bodyElement = hDoc.getElement(hDoc.getDefaultRootElement(), StyleConstants.NameAttribute, HTML.Tag.BODY);
        try {
            cmf.jTextPaneEditor.setCaretPosition(Math.max(caretPosition, cmf.bodyElement.getStartOffset()));
        } catch (Throwable t) {
        }
        cmf.handleCaretUpdateEvent = true;
        cmf.jTextPaneEditor.requestFocusInWindow();
    }

    private void jRadioButtonMenuItemPlainActionPerformed(ActionEvent evt) {
        handleContentTypeChanged(this);
    }

    private void jRadioButtonMenuItemHTMLActionPerformed(ActionEvent evt) {
        handleContentTypeChanged(this);
    }

    private void jRadioButtonMenuItemBGBlackActionPerformed(ActionEvent evt) {
        setBackgroundColor(Color.BLACK, this);
    }

    private void jRadioButtonMenuItemBGBlueActionPerformed(ActionEvent evt) {
        setBackgroundColor(Color.BLUE, this);
    }

    private void jRadioButtonMenuItemBGCyanActionPerformed(ActionEvent evt) {
        setBackgroundColor(Color.CYAN, this);
    }

    private void jRadioButtonMenuItemBGDarkGrayActionPerformed(ActionEvent evt) {
        setBackgroundColor(Color.DARK_GRAY, this);
    }

    private void jRadioButtonMenuItemBGGrayActionPerformed(ActionEvent evt) {
        setBackgroundColor(Color.GRAY, this);
    }

    private void jRadioButtonMenuItemBGGreenActionPerformed(ActionEvent evt) {
        setBackgroundColor(Color.GREEN, this);
    }

    private void jRadioButtonMenuItemBGLightGrayActionPerformed(ActionEvent evt) {
        setBackgroundColor(Color.LIGHT_GRAY, this);
    }

    private void jRadioButtonMenuItemBGMagentaActionPerformed(ActionEvent evt) {
        setBackgroundColor(Color.MAGENTA, this);
    }

    private void jRadioButtonMenuItemBGOrangeActionPerformed(ActionEvent evt) {
        setBackgroundColor(Color.ORANGE, this);
    }

    private void jRadioButtonMenuItemBGPinkActionPerformed(ActionEvent evt) {
        setBackgroundColor(Color.PINK, this);
    }

    private void jRadioButtonMenuItemBGRedActionPerformed(ActionEvent evt) {
        setBackgroundColor(Color.RED, this);
    }

    private void jRadioButtonMenuItemBGWhiteActionPerformed(ActionEvent evt) {
        setBackgroundColor(Color.WHITE, this);
    }

    private void jRadioButtonMenuItemBGYellowActionPerformed(ActionEvent evt) {
        setBackgroundColor(Color.YELLOW, this);
    }

    private void jRadioButtonMenuItemNoBGColorActionPerformed(ActionEvent evt) {
        setBackgroundColor(null, this);
    }

    private void jRadioButtonMenuItemDefaultOLActionPerformed(ActionEvent evt) {
        jRadioButtonMenuItemDefaultOL.setSelected(true);
        insertOL("<ol>", this);
    }

    private void jRadioButtonMenuItemDecimalOLActionPerformed(ActionEvent evt) {
        jRadioButtonMenuItemDecimalOL.setSelected(true);
        insertOL("<ol style=\"list-style-type: decimal;\">", this);
    }

    private void jRadioButtonMenuItemUpperAlphaOLActionPerformed(ActionEvent evt) {
        jRadioButtonMenuItemUpperAlphaOL.setSelected(true);
        insertOL("<ol style=\"list-style-type: upper-alpha;\">", this);
    }

    private void jRadioButtonMenuItemLowerAlphaOLActionPerformed(ActionEvent evt) {
        jRadioButtonMenuItemLowerAlphaOL.setSelected(true);
        insertOL("<ol style=\"list-style-type: lower-alpha;\">", this);
    }

    private void jRadioButtonMenuItemUpperRomanOLActionPerformed(ActionEvent evt) {
        jRadioButtonMenuItemUpperRomanOL.setSelected(true);
        insertOL("<ol style=\"list-style-type: upper-roman;\">", this);
    }

    private void jRadioButtonMenuItemLowerRomanOLActionPerformed(ActionEvent evt) {
        jRadioButtonMenuItemLowerRomanOL.setSelected(true);
        insertOL("<ol style=\"list-style-type: lower-roman;\">", this);
    }

    private void jRadioButtonMenuItemDefaultULActionPerformed(ActionEvent evt) {
        jRadioButtonMenuItemDefaultUL.setSelected(true);
        insertUL("<ul>", this);
    }

    private void jRadioButtonMenuItemDiscULActionPerformed(ActionEvent evt) {
        jRadioButtonMenuItemDiscUL.setSelected(true);
        insertUL("<ul style=\"list-style-type: disc;\">", this);
    }

    private void jRadioButtonMenuItemCircleULActionPerformed(ActionEvent evt) {
        jRadioButtonMenuItemCircleUL.setSelected(true);
        insertUL("<ul style=\"list-style-type: circle;\">", this);
    }

    private void jRadioButtonMenuItemSquareULActionPerformed(ActionEvent evt) {
        jRadioButtonMenuItemSquareUL.setSelected(true);
        insertUL("<ul style=\"list-style-type: square;\">", this);
    }

    private static void handleJRadioButtonMenuItemFGUserDefinedActionPerformed(CreateMailForm cmf) {
        Color userDefinedColor = JColorChooser.showDialog(cmf, GeneralHelper.getTextInLanguage(Session.getIDTextMapping(cmf.currentSession), 613, null), cmf.jRadioButtonMenuItemFGUserDefined.getForeground());
        if (userDefinedColor == null) {
            return;
        }
        cmf.jRadioButtonMenuItemFGUserDefined.setSelected(true);
        cmf.jRadioButtonMenuItemFGUserDefined.setForeground(userDefinedColor);
        setForegroundColor(userDefinedColor, cmf);
    }

    private void jRadioButtonMenuItemFGUserDefinedActionPerformed(ActionEvent evt) {
        handleJRadioButtonMenuItemFGUserDefinedActionPerformed(this);
    }

    private static void handleJRadioButtonMenuItemBGUserDefinedActionPerformed(CreateMailForm cmf) {
        Color userDefinedColor = JColorChooser.showDialog(cmf, GeneralHelper.getTextInLanguage(Session.getIDTextMapping(cmf.currentSession), 614, null), cmf.jRadioButtonMenuItemBGUserDefined.getForeground());
        if (userDefinedColor == null) {
            return;
        }
        cmf.jRadioButtonMenuItemBGUserDefined.setSelected(true);
        cmf.jRadioButtonMenuItemBGUserDefined.setForeground(userDefinedColor);
        setBackgroundColor(userDefinedColor, cmf);
    }

    private void jRadioButtonMenuItemBGUserDefinedActionPerformed(ActionEvent evt) {
        handleJRadioButtonMenuItemBGUserDefinedActionPerformed(this);
    }

    private static void handleJPopupMenuAttachmentsPopupMenuWillBecomeVisible(CreateMailForm cmf) {
        MailPart mailPart = (MailPart) cmf.jListAttachments.getSelectedValue();
        if (mailPart == null) {
            cmf.jMenuItemOpenAttachment.setEnabled(false);
            cmf.jMenuItemRemoveAttachment.setEnabled(false);
            return;
        }
        cmf.jMenuItemOpenAttachment.setEnabled(true);
        cmf.jMenuItemRemoveAttachment.setEnabled(true);
    }

    private void jPopupMenuAttachmentsPopupMenuWillBecomeVisible(PopupMenuEvent evt) {
        handleJPopupMenuAttachmentsPopupMenuWillBecomeVisible(this);
    }

    private void jTextPaneEditorKeyTyped(KeyEvent evt) {
        if (consumeKeyTypedEvent) {
            evt.consume();
        }
    }

    private static void loadDictionary(ActionEvent evt, CreateMailForm cmf) {
        JRadioButtonMenuItem selectedRB = (JRadioButtonMenuItem) evt.getSource();
        if (!selectedRB.isSelected()) {
            return;
        }
        cmf.currentDictionary = GeneralHelper.loadDictionary(selectedRB.getText());
        if (cmf.currentDictionary != null) {
            Session.setDictionary(cmf.currentDictionary, cmf.currentSession);
            cmf.jLabelDictionary.setText(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(cmf.currentSession), 637, new Object[]{FBMSDictionary.getDicName(cmf.currentDictionary)}));
        } else {
            cmf.jLabelDictionary.setText(GeneralHelper.getTextInLanguage(Session.getIDTextMapping(cmf.currentSession), 637, new Object[]{"-"}));
        }
    }
}
