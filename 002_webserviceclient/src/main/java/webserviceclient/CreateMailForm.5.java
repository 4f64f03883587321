package webserviceclient;

public class CreateMailForm extends javax.swing.JFrame {
    
    private boolean caretUpdate = false;
    
    private javax.swing.ButtonGroup buttonGroupAlignment;
    private javax.swing.ButtonGroup buttonGroupBackgroundColors;
    private javax.swing.ButtonGroup buttonGroupDictionaries;
    private javax.swing.ButtonGroup buttonGroupForegroundColors;
    private javax.swing.ButtonGroup buttonGroupFormat;
    private javax.swing.ButtonGroup buttonGroupOL;
    private javax.swing.ButtonGroup buttonGroupUL;
    private javax.swing.Box.Filler filler1;
    private javax.swing.Box.Filler filler2;
    private javax.swing.Box.Filler filler4;
    private javax.swing.JButton jButtonAddAttachment;
    private javax.swing.JButton jButtonBCC;
    private javax.swing.JButton jButtonCC;
    private javax.swing.JButton jButtonCloseSpellChecker;
    private javax.swing.JButton jButtonCopy;
    private javax.swing.JButton jButtonCorrect;
    private javax.swing.JButton jButtonCut;
    private javax.swing.JButton jButtonDecreaseLeftIndent;
    private javax.swing.JButton jButtonIgnore;
    private javax.swing.JButton jButtonIncreaseLeftIndent;
    private javax.swing.JButton jButtonInsertHRule;
    private javax.swing.JButton jButtonInsertHyperlink;
    private javax.swing.JButton jButtonInsertImage;
    private javax.swing.JButton jButtonInsertOL;
    private javax.swing.JButton jButtonInsertUL;
    private javax.swing.JButton jButtonNextWord;
    private javax.swing.JButton jButtonPaste;
    private javax.swing.JButton jButtonPreviousWord;
    private javax.swing.JButton jButtonRedo;
    private javax.swing.JButton jButtonSendMail;
    private javax.swing.JButton jButtonSpellCheck;
    private javax.swing.JButton jButtonTo;
    private javax.swing.JButton jButtonUndo;
    private javax.swing.JCheckBoxMenuItem jCheckBoxMenuItemBCCField;
    private javax.swing.JComboBox jComboBoxFontSize;
    private javax.swing.JComboBox jComboBoxFonts;
    private javax.swing.JComboBox jComboBoxFromAddresses;
    private javax.swing.JLabel jLabelBackgroundColor;
    private javax.swing.JLabel jLabelDictionary;
    private javax.swing.JLabel jLabelForegroundColor;
    private javax.swing.JLabel jLabelFromInfo;
    private javax.swing.JLabel jLabelSubject;
    private javax.swing.JList jListAttachments;
    private javax.swing.JList jListSpellCheckerSuggestions;
    private javax.swing.JMenuBar jMenuBar;
    private javax.swing.JMenu jMenuDictionaries;
    private javax.swing.JMenu jMenuFile;
    private javax.swing.JMenu jMenuFormat;
    private javax.swing.JMenuItem jMenuItemClose;
    private javax.swing.JMenuItem jMenuItemCopy;
    private javax.swing.JMenuItem jMenuItemCut;
    private javax.swing.JMenuItem jMenuItemOpenAttachment;
    private javax.swing.JMenuItem jMenuItemOpenMailFile;
    private javax.swing.JMenuItem jMenuItemPaste;
    private javax.swing.JMenuItem jMenuItemRemoveAllAttachments;
    private javax.swing.JMenuItem jMenuItemRemoveAttachment;
    private javax.swing.JMenuItem jMenuItemSave;
    private javax.swing.JMenuItem jMenuItemSaveAs;
    private javax.swing.JMenuItem jMenuItemSaveInDraftsFolder;
    private javax.swing.JMenuItem jMenuItemSelectAll;
    private javax.swing.JMenu jMenuOptions;
    private javax.swing.JPanel jPanelBCC;
    private javax.swing.JPanel jPanelCC;
    private javax.swing.JPanel jPanelFormat;
    private javax.swing.JPanel jPanelMail;
    private javax.swing.JPanel jPanelMailBody;
    private javax.swing.JPanel jPanelMailHeader;
    private javax.swing.JPanel jPanelSpellChecker;
    private javax.swing.JPanel jPanelSuggestions;
    private javax.swing.JPanel jPanelTo;
    private javax.swing.JPopupMenu jPopupMenuAttachments;
    private javax.swing.JPopupMenu jPopupMenuBackgroundColors;
    private javax.swing.JPopupMenu jPopupMenuEditor;
    private javax.swing.JPopupMenu jPopupMenuForegroundColors;
    private javax.swing.JPopupMenu jPopupMenuOL;
    private javax.swing.JPopupMenu jPopupMenuUL;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemBGBlack;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemBGBlue;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemBGCyan;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemBGDarkGray;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemBGGray;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemBGGreen;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemBGLightGray;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemBGMagenta;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemBGOrange;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemBGPink;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemBGRed;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemBGUserDefined;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemBGWhite;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemBGYellow;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemCircleUL;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemDecimalOL;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemDefaultOL;
    private javax.swing.JRadioButtonMenuItem jRadioButtonMenuItemDefaultUL;

    // Builds all popup menus, toolbars, panels, layouts and the menu bar of the form.
    private void initComponents() {
        jToolBar = new javax.swing.JToolBar();
        jButtonSendMail = new javax.swing.JButton();
        jSeparator1 = new javax.swing.JToolBar.Separator();
        jButtonCut = new javax.swing.JButton();
        jButtonCopy = new javax.swing.JButton();
        jButtonPaste = new javax.swing.JButton();
        jButtonUndo = new javax.swing.JButton();
        jButtonRedo = new javax.swing.JButton();
        jSeparator4 = new javax.swing.JToolBar.Separator();
        jButtonSpellCheck = new javax.swing.JButton();
        jSeparator11 = new javax.swing.JToolBar.Separator();
        jToggleButtonDispositionNotification = new javax.swing.JToggleButton();
        jSeparator2 = new javax.swing.JToolBar.Separator();
        jButtonAddAttachment = new javax.swing.JButton();
        jPanelMail = new javax.swing.JPanel();
        jPanelMailHeader = new javax.swing.JPanel();
        jLabelFromInfo = new javax.swing.JLabel();
        jButtonTo = new javax.swing.JButton();
        jButtonCC = new javax.swing.JButton();
        jButtonBCC = new javax.swing.JButton();
        jLabelSubject = new javax.swing.JLabel();
        jComboBoxFromAddresses = new javax.swing.JComboBox();
        jTextFieldSubject = new javax.swing.JTextField();
        jScrollPaneTo = new javax.swing.JScrollPane();
        jPanelTo = new javax.swing.JPanel();
        jTextAreaTo = new javax.swing.JTextArea();
        jScrollPaneCC = new javax.swing.JScrollPane();
        jPanelCC = new javax.swing.JPanel();
        jTextAreaCC = new javax.swing.JTextArea();
        jScrollPaneBCC = new javax.swing.JScrollPane();
        jPanelBCC = new javax.swing.JPanel();
        jTextAreaBCC = new javax.swing.JTextArea();
        jPanelMailBody = new javax.swing.JPanel();
        jPanelFormat = new javax.swing.JPanel();
        jToolBarFormat = new javax.swing.JToolBar();
        jComboBoxFonts = new javax.swing.JComboBox();
        filler1 = new javax.swing.Box.Filler(new java.awt.Dimension(0, 22), new java.awt.Dimension(0, 22), new java.awt.Dimension(10, 22));
        jComboBoxFontSize = new javax.swing.JComboBox();
        filler2 = new javax.swing.Box.Filler(new java.awt.Dimension(0, 22), new java.awt.Dimension(0, 22), new java.awt.Dimension(10, 22));
        jToggleButtonBold = new javax.swing.JToggleButton();
        jToggleButtonItalic = new javax.swing.JToggleButton();
        jToggleButtonUnderline = new javax.swing.JToggleButton();
        jSeparator13 = new javax.swing.JToolBar.Separator();
        jLabelForegroundColor = new javax.swing.JLabel();
        filler4 = new javax.swing.Box.Filler(new java.awt.Dimension(5, 22), new java.awt.Dimension(5, 22), new java.awt.Dimension(5, 22));
        jLabelBackgroundColor = new javax.swing.JLabel();
        jSeparator7 = new javax.swing.JToolBar.Separator();
        jToggleButtonAlignLeft = new javax.swing.JToggleButton();
        jToggleButtonAlignCenter = new javax.swing.JToggleButton();
        jToggleButtonAlignRight = new javax.swing.JToggleButton();
        jToggleButtonAlignJustified = new javax.swing.JToggleButton();
        jSeparator8 = new javax.swing.JToolBar.Separator();
        jButtonInsertOL = new javax.swing.JButton();
        jButtonInsertUL = new javax.swing.JButton();
        jButtonIncreaseLeftIndent = new javax.swing.JButton();
        jButtonDecreaseLeftIndent = new javax.swing.JButton();
        jSeparator9 = new javax.swing.JToolBar.Separator();
        jToggleButtonSubscript = new javax.swing.JToggleButton();
        jToggleButtonSuperscript = new javax.swing.JToggleButton();
        jToggleButtonStrikeThrough = new javax.swing.JToggleButton();
        jSeparator10 = new javax.swing.JToolBar.Separator();
        jButtonInsertHRule = new javax.swing.JButton();
        jButtonInsertHyperlink = new javax.swing.JButton();
        jButtonInsertImage = new javax.swing.JButton();
        jScrollPaneEditor = new javax.swing.JScrollPane();
        jTextPaneEditor = new javax.swing.JTextPane();
        jPanelSpellChecker = new javax.swing.JPanel();
        jPanelSuggestions = new javax.swing.JPanel();
        jLabelDictionary = new javax.swing.JLabel();
        jScrollPaneSpellCheckerSuggestions = new javax.swing.JScrollPane();
        jListSpellCheckerSuggestions = new javax.swing.JList();
        jButtonNextWord = new javax.swing.JButton();
        jButtonCorrect = new javax.swing.JButton();
        jButtonPreviousWord = new javax.swing.JButton();
        jButtonCloseSpellChecker = new javax.swing.JButton();
        jButtonIgnore = new javax.swing.JButton();
        jScrollPaneAttachments = new javax.swing.JScrollPane();
        jListAttachments = new javax.swing.JList();
        jMenuBar = new javax.swing.JMenuBar();
        jMenuFile = new javax.swing.JMenu();
        jMenuItemOpenMailFile = new javax.swing.JMenuItem();
        jMenuItemSave = new javax.swing.JMenuItem();
        jMenuItemSaveAs = new javax.swing.JMenuItem();
        jMenuItemSaveInDraftsFolder = new javax.swing.JMenuItem();
        jSeparator3 = new javax.swing.JPopupMenu.Separator();
        jMenuItemClose = new javax.swing.JMenuItem();
        jMenuOptions = new javax.swing.JMenu();
        jMenuFormat = new javax.swing.JMenu();
        jRadioButtonMenuItemPlain = new javax.swing.JRadioButtonMenuItem();
        jRadioButtonMenuItemHTML = new javax.swing.JRadioButtonMenuItem();
        jCheckBoxMenuItemBCCField = new javax.swing.JCheckBoxMenuItem();
        jSeparator12 = new javax.swing.JPopupMenu.Separator();
        jMenuDictionaries = new javax.swing.JMenu();
        jPopupMenuForegroundColors = new javax.swing.JPopupMenu();
        jRadioButtonMenuItemFGBlack = new javax.swing.JRadioButtonMenuItem();
        jRadioButtonMenuItemFGBlue = new javax.swing.JRadioButtonMenuItem();
        jRadioButtonMenuItemFGCyan = new javax.swing.JRadioButtonMenuItem();
        jRadioButtonMenuItemFGDarkGray = new javax.swing.JRadioButtonMenuItem();
        jRadioButtonMenuItemFGGray = new javax.swing.JRadioButtonMenuItem();
        jRadioButtonMenuItemFGGreen = new javax.swing.JRadioButtonMenuItem();
        jRadioButtonMenuItemFGLightGray = new javax.swing.JRadioButtonMenuItem();
        jRadioButtonMenuItemFGMagenta = new javax.swing.JRadioButtonMenuItem();
        jRadioButtonMenuItemFGOrange = new javax.swing.JRadioButtonMenuItem();
        jRadioButtonMenuItemFGPink = new javax.swing.JRadioButtonMenuItem();
        jRadioButtonMenuItemFGRed = new javax.swing.JRadioButtonMenuItem();
        jRadioButtonMenuItemFGWhite = new javax.swing.JRadioButtonMenuItem();
        jRadioButtonMenuItemFGYellow = new javax.swing.JRadioButtonMenuItem();
        jSeparator17 = new javax.swing.JPopupMenu.Separator();
        jRadioButtonMenuItemFGUserDefined = new javax.swing.JRadioButtonMenuItem();
        jPopupMenuAttachments = new javax.swing.JPopupMenu();
        jMenuItemOpenAttachment = new javax.swing.JMenuItem();
        jMenuItemRemoveAttachment = new javax.swing.JMenuItem();
        jSeparator6 = new javax.swing.JPopupMenu.Separator();
        jMenuItemRemoveAllAttachments = new javax.swing.JMenuItem();
        jPopupMenuEditor = new javax.swing.JPopupMenu();
        jMenuItemCut = new javax.swing.JMenuItem();
        jMenuItemCopy = new javax.swing.JMenuItem();
        jMenuItemPaste = new javax.swing.JMenuItem();
        jSeparator5 = new javax.swing.JPopupMenu.Separator();
        jMenuItemSelectAll = new javax.swing.JMenuItem();
        buttonGroupAlignment = new javax.swing.ButtonGroup();
        buttonGroupDictionaries = new javax.swing.ButtonGroup();
        buttonGroupForegroundColors = new javax.swing.ButtonGroup();
        buttonGroupFormat = new javax.swing.ButtonGroup();
        jPopupMenuBackgroundColors = new javax.swing.JPopupMenu();
        jRadioButtonMenuItemNoBGColor = new javax.swing.JRadioButtonMenuItem();
        jSeparator14 = new javax.swing.JPopupMenu.Separator();
        jRadioButtonMenuItemBGBlack = new javax.swing.JRadioButtonMenuItem();
        jRadioButtonMenuItemBGBlue = new javax.swing.JRadioButtonMenuItem();
        jRadioButtonMenuItemBGCyan = new javax.swing.JRadioButtonMenuItem();
        jRadioButtonMenuItemBGDarkGray = new javax.swing.JRadioButtonMenuItem();
        jRadioButtonMenuItemBGGray = new javax.swing.JRadioButtonMenuItem();
        jRadioButtonMenuItemBGGreen = new javax.swing.JRadioButtonMenuItem();
        jRadioButtonMenuItemBGLightGray = new javax.swing.JRadioButtonMenuItem();
        jRadioButtonMenuItemBGMagenta = new javax.swing.JRadioButtonMenuItem();
        jRadioButtonMenuItemBGOrange = new javax.swing.JRadioButtonMenuItem();
        jRadioButtonMenuItemBGPink = new javax.swing.JRadioButtonMenuItem();
        jRadioButtonMenuItemBGRed = new javax.swing.JRadioButtonMenuItem();
        jRadioButtonMenuItemBGWhite = new javax.swing.JRadioButtonMenuItem();
        jRadioButtonMenuItemBGYellow = new javax.swing.JRadioButtonMenuItem();
        jSeparator18 = new javax.swing.JPopupMenu.Separator();
        jRadioButtonMenuItemBGUserDefined = new javax.swing.JRadioButtonMenuItem();
        buttonGroupBackgroundColors = new javax.swing.ButtonGroup();
        jPopupMenuOL = new javax.swing.JPopupMenu();
        jRadioButtonMenuItemDefaultOL = new javax.swing.JRadioButtonMenuItem();
        jSeparator15 = new javax.swing.JPopupMenu.Separator();
        jRadioButtonMenuItemDecimalOL = new javax.swing.JRadioButtonMenuItem();
        jRadioButtonMenuItemUpperAlphaOL = new javax.swing.JRadioButtonMenuItem();
        jRadioButtonMenuItemLowerAlphaOL = new javax.swing.JRadioButtonMenuItem();
        jRadioButtonMenuItemUpperRomanOL = new javax.swing.JRadioButtonMenuItem();
        jRadioButtonMenuItemLowerRomanOL = new javax.swing.JRadioButtonMenuItem();
        buttonGroupOL = new javax.swing.ButtonGroup();
        jPopupMenuUL = new javax.swing.JPopupMenu();
        jRadioButtonMenuItemDefaultUL = new javax.swing.JRadioButtonMenuItem();
        jSeparator16 = new javax.swing.JPopupMenu.Separator();
        jRadioButtonMenuItemDiscUL = new javax.swing.JRadioButtonMenuItem();
        jRadioButtonMenuItemCircleUL = new javax.swing.JRadioButtonMenuItem();
        jRadioButtonMenuItemSquareUL = new javax.swing.JRadioButtonMenuItem();
        buttonGroupUL = new javax.swing.ButtonGroup();

        buttonGroupForegroundColors.add(jRadioButtonMenuItemFGBlack);
        jRadioButtonMenuItemFGBlack.setText("Schwarz");
        jRadioButtonMenuItemFGBlack.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMenuItemFGBlackActionPerformed(evt);
            }
        });
        jPopupMenuForegroundColors.add(jRadioButtonMenuItemFGBlack);

        buttonGroupForegroundColors.add(jRadioButtonMenuItemFGBlue);
        jRadioButtonMenuItemFGBlue.setForeground(java.awt.Color.blue);
        jRadioButtonMenuItemFGBlue.setText("Blau");
        jRadioButtonMenuItemFGBlue.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMenuItemFGBlueActionPerformed(evt);
            }
        });
        jPopupMenuForegroundColors.add(jRadioButtonMenuItemFGBlue);

        buttonGroupForegroundColors.add(jRadioButtonMenuItemFGCyan);
        jRadioButtonMenuItemFGCyan.setForeground(java.awt.Color.cyan);
        jRadioButtonMenuItemFGCyan.setText("Cyan");
        jRadioButtonMenuItemFGCyan.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMenuItemFGCyanActionPerformed(evt);
            }
        });
        jPopupMenuForegroundColors.add(jRadioButtonMenuItemFGCyan);

        buttonGroupForegroundColors.add(jRadioButtonMenuItemFGDarkGray);
        jRadioButtonMenuItemFGDarkGray.setForeground(java.awt.Color.darkGray);
        jRadioButtonMenuItemFGDarkGray.setText("Dunkelgrau");
        jRadioButtonMenuItemFGDarkGray.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMenuItemFGDarkGrayActionPerformed(evt);
            }
        });
        jPopupMenuForegroundColors.add(jRadioButtonMenuItemFGDarkGray);

        buttonGroupForegroundColors.add(jRadioButtonMenuItemFGGray);
        jRadioButtonMenuItemFGGray.setForeground(java.awt.Color.gray);
        jRadioButtonMenuItemFGGray.setText("Grau");
        jRadioButtonMenuItemFGGray.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMenuItemFGGrayActionPerformed(evt);
            }
        });
        jPopupMenuForegroundColors.add(jRadioButtonMenuItemFGGray);

        buttonGroupForegroundColors.add(jRadioButtonMenuItemFGGreen);
        jRadioButtonMenuItemFGGreen.setForeground(java.awt.Color.green);
        jRadioButtonMenuItemFGGreen.setText("Gr\u00FCn");
        jRadioButtonMenuItemFGGreen.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMenuItemFGGreenActionPerformed(evt);
            }
        });
        jPopupMenuForegroundColors.add(jRadioButtonMenuItemFGGreen);

        buttonGroupForegroundColors.add(jRadioButtonMenuItemFGLightGray);
        jRadioButtonMenuItemFGLightGray.setForeground(java.awt.Color.lightGray);
        jRadioButtonMenuItemFGLightGray.setText("Hellgrau");
        jRadioButtonMenuItemFGLightGray.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMenuItemFGLightGrayActionPerformed(evt);
            }
        });
        jPopupMenuForegroundColors.add(jRadioButtonMenuItemFGLightGray);

        buttonGroupForegroundColors.add(jRadioButtonMenuItemFGMagenta);
        jRadioButtonMenuItemFGMagenta.setForeground(java.awt.Color.magenta);
        jRadioButtonMenuItemFGMagenta.setText("Magenta");
        jRadioButtonMenuItemFGMagenta.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMenuItemFGMagentaActionPerformed(evt);
            }
        });
        jPopupMenuForegroundColors.add(jRadioButtonMenuItemFGMagenta);

        buttonGroupForegroundColors.add(jRadioButtonMenuItemFGOrange);
        jRadioButtonMenuItemFGOrange.setForeground(java.awt.Color.orange);
        jRadioButtonMenuItemFGOrange.setText("Orange");
        jRadioButtonMenuItemFGOrange.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMenuItemFGOrangeActionPerformed(evt);
            }
        });
        jPopupMenuForegroundColors.add(jRadioButtonMenuItemFGOrange);

        buttonGroupForegroundColors.add(jRadioButtonMenuItemFGPink);
        jRadioButtonMenuItemFGPink.setForeground(java.awt.Color.pink);
        jRadioButtonMenuItemFGPink.setText("Pink");
        jRadioButtonMenuItemFGPink.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMenuItemFGPinkActionPerformed(evt);
            }
        });
        jPopupMenuForegroundColors.add(jRadioButtonMenuItemFGPink);

        buttonGroupForegroundColors.add(jRadioButtonMenuItemFGRed);
        jRadioButtonMenuItemFGRed.setForeground(java.awt.Color.red);
        jRadioButtonMenuItemFGRed.setText("Rot");
        jRadioButtonMenuItemFGRed.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMenuItemFGRedActionPerformed(evt);
            }
        });
        jPopupMenuForegroundColors.add(jRadioButtonMenuItemFGRed);

        buttonGroupForegroundColors.add(jRadioButtonMenuItemFGWhite);
        jRadioButtonMenuItemFGWhite.setForeground(java.awt.Color.white);
        jRadioButtonMenuItemFGWhite.setText("Wei\u00DF");
        jRadioButtonMenuItemFGWhite.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMenuItemFGWhiteActionPerformed(evt);
            }
        });
        jPopupMenuForegroundColors.add(jRadioButtonMenuItemFGWhite);

        buttonGroupForegroundColors.add(jRadioButtonMenuItemFGYellow);
        jRadioButtonMenuItemFGYellow.setForeground(java.awt.Color.yellow);
        jRadioButtonMenuItemFGYellow.setText("Gelb");
        jRadioButtonMenuItemFGYellow.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMenuItemFGYellowActionPerformed(evt);
            }
        });
        jPopupMenuForegroundColors.add(jRadioButtonMenuItemFGYellow);
        jPopupMenuForegroundColors.add(jSeparator17);

        buttonGroupForegroundColors.add(jRadioButtonMenuItemFGUserDefined);
        jRadioButtonMenuItemFGUserDefined.setText("Benutzerdefiniert");
        jRadioButtonMenuItemFGUserDefined.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMenuItemFGUserDefinedActionPerformed(evt);
            }
        });
        jPopupMenuForegroundColors.add(jRadioButtonMenuItemFGUserDefined);

        jPopupMenuAttachments.addPopupMenuListener(new javax.swing.event.PopupMenuListener() {
            public void popupMenuCanceled(javax.swing.event.PopupMenuEvent evt) {
            }
            public void popupMenuWillBecomeInvisible(javax.swing.event.PopupMenuEvent evt) {
            }
            public void popupMenuWillBecomeVisible(javax.swing.event.PopupMenuEvent evt) {
                jPopupMenuAttachmentsPopupMenuWillBecomeVisible(evt);
            }
        });

        jMenuItemOpenAttachment.setText("Anlage \u00F6ffnen");
        jMenuItemOpenAttachment.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemOpenAttachmentActionPerformed(evt);
            }
        });
        jPopupMenuAttachments.add(jMenuItemOpenAttachment);

        jMenuItemRemoveAttachment.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_DELETE, 0));
        jMenuItemRemoveAttachment.setText("Anlage l\u00F6schen");
        jMenuItemRemoveAttachment.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemRemoveAttachmentActionPerformed(evt);
            }
        });
        jPopupMenuAttachments.add(jMenuItemRemoveAttachment);
        jPopupMenuAttachments.add(jSeparator6);

        jMenuItemRemoveAllAttachments.setText("Alle Anlagen l\u00F6schen");
        jMenuItemRemoveAllAttachments.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemRemoveAllAttachmentsActionPerformed(evt);
            }
        });
        jPopupMenuAttachments.add(jMenuItemRemoveAllAttachments);

        jMenuItemCut.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_X, java.awt.event.InputEvent.CTRL_MASK));
        jMenuItemCut.setText("jMenuItem1");
        jMenuItemCut.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemCutActionPerformed(evt);
            }
        });
        jPopupMenuEditor.add(jMenuItemCut);

        jMenuItemCopy.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_C, java.awt.event.InputEvent.CTRL_MASK));
        jMenuItemCopy.setText("jMenuItem1");
        jMenuItemCopy.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemCopyActionPerformed(evt);
            }
        });
        jPopupMenuEditor.add(jMenuItemCopy);

        jMenuItemPaste.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_V, java.awt.event.InputEvent.CTRL_MASK));
        jMenuItemPaste.setText("Einf\u00FCgen");
        jMenuItemPaste.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemPasteActionPerformed(evt);
            }
        });
        jPopupMenuEditor.add(jMenuItemPaste);
        jPopupMenuEditor.add(jSeparator5);

        jMenuItemSelectAll.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_A, java.awt.event.InputEvent.CTRL_MASK));
        jMenuItemSelectAll.setText("jMenuItem1");
        jMenuItemSelectAll.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemSelectAllActionPerformed(evt);
            }
        });
        jPopupMenuEditor.add(jMenuItemSelectAll);

        buttonGroupBackgroundColors.add(jRadioButtonMenuItemNoBGColor);
        jRadioButtonMenuItemNoBGColor.setSelected(true);
        jRadioButtonMenuItemNoBGColor.setText("Keine Hintergrundfarbe");
        jRadioButtonMenuItemNoBGColor.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMenuItemNoBGColorActionPerformed(evt);
            }
        });
        jPopupMenuBackgroundColors.add(jRadioButtonMenuItemNoBGColor);
        jPopupMenuBackgroundColors.add(jSeparator14);

        buttonGroupBackgroundColors.add(jRadioButtonMenuItemBGBlack);
        jRadioButtonMenuItemBGBlack.setText("Schwarz");
        jRadioButtonMenuItemBGBlack.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMenuItemBGBlackActionPerformed(evt);
            }
        });
        jPopupMenuBackgroundColors.add(jRadioButtonMenuItemBGBlack);

        buttonGroupBackgroundColors.add(jRadioButtonMenuItemBGBlue);
        jRadioButtonMenuItemBGBlue.setForeground(java.awt.Color.blue);
        jRadioButtonMenuItemBGBlue.setText("Blau");
        jRadioButtonMenuItemBGBlue.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMenuItemBGBlueActionPerformed(evt);
            }
        });
        jPopupMenuBackgroundColors.add(jRadioButtonMenuItemBGBlue);

        buttonGroupBackgroundColors.add(jRadioButtonMenuItemBGCyan);
        jRadioButtonMenuItemBGCyan.setForeground(java.awt.Color.cyan);
        jRadioButtonMenuItemBGCyan.setText("Cyan");
        jRadioButtonMenuItemBGCyan.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMenuItemBGCyanActionPerformed(evt);
            }
        });
        jPopupMenuBackgroundColors.add(jRadioButtonMenuItemBGCyan);

        buttonGroupBackgroundColors.add(jRadioButtonMenuItemBGDarkGray);
        jRadioButtonMenuItemBGDarkGray.setForeground(java.awt.Color.darkGray);
        jRadioButtonMenuItemBGDarkGray.setText("Dunkelgrau");
        jRadioButtonMenuItemBGDarkGray.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMenuItemBGDarkGrayActionPerformed(evt);
            }
        });
        jPopupMenuBackgroundColors.add(jRadioButtonMenuItemBGDarkGray);

        buttonGroupBackgroundColors.add(jRadioButtonMenuItemBGGray);
        jRadioButtonMenuItemBGGray.setForeground(java.awt.Color.gray);
        jRadioButtonMenuItemBGGray.setText("Grau");
        jRadioButtonMenuItemBGGray.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMenuItemBGGrayActionPerformed(evt);
            }
        });
        jPopupMenuBackgroundColors.add(jRadioButtonMenuItemBGGray);

        buttonGroupBackgroundColors.add(jRadioButtonMenuItemBGGreen);
        jRadioButtonMenuItemBGGreen.setForeground(java.awt.Color.green);
        jRadioButtonMenuItemBGGreen.setText("Gr\u00FCn");
        jRadioButtonMenuItemBGGreen.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMenuItemBGGreenActionPerformed(evt);
            }
        });
        jPopupMenuBackgroundColors.add(jRadioButtonMenuItemBGGreen);

        buttonGroupBackgroundColors.add(jRadioButtonMenuItemBGLightGray);
        jRadioButtonMenuItemBGLightGray.setForeground(java.awt.Color.lightGray);
        jRadioButtonMenuItemBGLightGray.setText("Hellgrau");
        jRadioButtonMenuItemBGLightGray.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMenuItemBGLightGrayActionPerformed(evt);
            }
        });
        jPopupMenuBackgroundColors.add(jRadioButtonMenuItemBGLightGray);

        buttonGroupBackgroundColors.add(jRadioButtonMenuItemBGMagenta);
        jRadioButtonMenuItemBGMagenta.setForeground(java.awt.Color.magenta);
        jRadioButtonMenuItemBGMagenta.setText("Magenta");
        jRadioButtonMenuItemBGMagenta.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMenuItemBGMagentaActionPerformed(evt);
            }
        });
        jPopupMenuBackgroundColors.add(jRadioButtonMenuItemBGMagenta);

        buttonGroupBackgroundColors.add(jRadioButtonMenuItemBGOrange);
        jRadioButtonMenuItemBGOrange.setForeground(java.awt.Color.orange);
        jRadioButtonMenuItemBGOrange.setText("Orange");
        jRadioButtonMenuItemBGOrange.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMenuItemBGOrangeActionPerformed(evt);
            }
        });
        jPopupMenuBackgroundColors.add(jRadioButtonMenuItemBGOrange);

        buttonGroupBackgroundColors.add(jRadioButtonMenuItemBGPink);
        jRadioButtonMenuItemBGPink.setForeground(java.awt.Color.pink);
        jRadioButtonMenuItemBGPink.setText("Pink");
        jRadioButtonMenuItemBGPink.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMenuItemBGPinkActionPerformed(evt);
            }
        });
        jPopupMenuBackgroundColors.add(jRadioButtonMenuItemBGPink);

        buttonGroupBackgroundColors.add(jRadioButtonMenuItemBGRed);
        jRadioButtonMenuItemBGRed.setForeground(java.awt.Color.red);
        jRadioButtonMenuItemBGRed.setText("Rot");
        jRadioButtonMenuItemBGRed.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMenuItemBGRedActionPerformed(evt);
            }
        });
        jPopupMenuBackgroundColors.add(jRadioButtonMenuItemBGRed);

        buttonGroupBackgroundColors.add(jRadioButtonMenuItemBGWhite);
        jRadioButtonMenuItemBGWhite.setForeground(java.awt.Color.white);
        jRadioButtonMenuItemBGWhite.setText("Wei\u00DF");
        jRadioButtonMenuItemBGWhite.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMenuItemBGWhiteActionPerformed(evt);
            }
        });
        jPopupMenuBackgroundColors.add(jRadioButtonMenuItemBGWhite);

        buttonGroupBackgroundColors.add(jRadioButtonMenuItemBGYellow);
        jRadioButtonMenuItemBGYellow.setForeground(java.awt.Color.yellow);
        jRadioButtonMenuItemBGYellow.setText("Gelb");
        jRadioButtonMenuItemBGYellow.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMenuItemBGYellowActionPerformed(evt);
            }
        });
        jPopupMenuBackgroundColors.add(jRadioButtonMenuItemBGYellow);
        jPopupMenuBackgroundColors.add(jSeparator18);

        buttonGroupBackgroundColors.add(jRadioButtonMenuItemBGUserDefined);
        jRadioButtonMenuItemBGUserDefined.setText("Benutzerdefiniert");
        jRadioButtonMenuItemBGUserDefined.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMenuItemBGUserDefinedActionPerformed(evt);
            }
        });
        jPopupMenuBackgroundColors.add(jRadioButtonMenuItemBGUserDefined);

        buttonGroupOL.add(jRadioButtonMenuItemDefaultOL);
        jRadioButtonMenuItemDefaultOL.setSelected(true);
        jRadioButtonMenuItemDefaultOL.setText("Standard");
        jRadioButtonMenuItemDefaultOL.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMenuItemDefaultOLActionPerformed(evt);
            }
        });
        jPopupMenuOL.add(jRadioButtonMenuItemDefaultOL);
        jPopupMenuOL.add(jSeparator15);

        buttonGroupOL.add(jRadioButtonMenuItemDecimalOL);
        jRadioButtonMenuItemDecimalOL.setText("Dezimalzahlen");
        jRadioButtonMenuItemDecimalOL.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMenuItemDecimalOLActionPerformed(evt);
            }
        });
        jPopupMenuOL.add(jRadioButtonMenuItemDecimalOL);

        buttonGroupOL.add(jRadioButtonMenuItemUpperAlphaOL);
        jRadioButtonMenuItemUpperAlphaOL.setText("Gro\u00DFbuchstaben");
        jRadioButtonMenuItemUpperAlphaOL.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMenuItemUpperAlphaOLActionPerformed(evt);
            }
        });
        jPopupMenuOL.add(jRadioButtonMenuItemUpperAlphaOL);

        buttonGroupOL.add(jRadioButtonMenuItemLowerAlphaOL);
        jRadioButtonMenuItemLowerAlphaOL.setText("Kleinbuchstaben");
        jRadioButtonMenuItemLowerAlphaOL.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMenuItemLowerAlphaOLActionPerformed(evt);
            }
        });
        jPopupMenuOL.add(jRadioButtonMenuItemLowerAlphaOL);

        buttonGroupOL.add(jRadioButtonMenuItemUpperRomanOL);
        jRadioButtonMenuItemUpperRomanOL.setText("R\u00F6mische Ziffern (gro\u00DF)");
        jRadioButtonMenuItemUpperRomanOL.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMenuItemUpperRomanOLActionPerformed(evt);
            }
        });
        jPopupMenuOL.add(jRadioButtonMenuItemUpperRomanOL);

        buttonGroupOL.add(jRadioButtonMenuItemLowerRomanOL);
        jRadioButtonMenuItemLowerRomanOL.setText("R\u00F6mische Ziffern (klein)");
        jRadioButtonMenuItemLowerRomanOL.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMenuItemLowerRomanOLActionPerformed(evt);
            }
        });
        jPopupMenuOL.add(jRadioButtonMenuItemLowerRomanOL);

        buttonGroupUL.add(jRadioButtonMenuItemDefaultUL);
        jRadioButtonMenuItemDefaultUL.setSelected(true);
        jRadioButtonMenuItemDefaultUL.setText("Standard");
        jRadioButtonMenuItemDefaultUL.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMenuItemDefaultULActionPerformed(evt);
            }
        });
        jPopupMenuUL.add(jRadioButtonMenuItemDefaultUL);
        jPopupMenuUL.add(jSeparator16);

        buttonGroupUL.add(jRadioButtonMenuItemDiscUL);
        jRadioButtonMenuItemDiscUL.setText("Punkte");
        jRadioButtonMenuItemDiscUL.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMenuItemDiscULActionPerformed(evt);
            }
        });
        jPopupMenuUL.add(jRadioButtonMenuItemDiscUL);

        buttonGroupUL.add(jRadioButtonMenuItemCircleUL);
        jRadioButtonMenuItemCircleUL.setText("Kreise");
        jRadioButtonMenuItemCircleUL.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMenuItemCircleULActionPerformed(evt);
            }
        });
        jPopupMenuUL.add(jRadioButtonMenuItemCircleUL);

        buttonGroupUL.add(jRadioButtonMenuItemSquareUL);
        jRadioButtonMenuItemSquareUL.setText("Quadrate");
        jRadioButtonMenuItemSquareUL.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMenuItemSquareULActionPerformed(evt);
            }
        });
        jPopupMenuUL.add(jRadioButtonMenuItemSquareUL);

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Neue Mail - WebServiceClient - Beispielfirma");

        jToolBar.setFloatable(false);
        jToolBar.setRollover(true);
        jToolBar.setPreferredSize(new java.awt.Dimension(100, 57));

        jButtonSendMail.setIcon(new javax.swing.ImageIcon(getClass().getResource("/webserviceclient/resources/fbmsSendMail.png"))); // NOI18N
        jButtonSendMail.setText("Senden");
        jButtonSendMail.setFocusable(false);
        jButtonSendMail.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jButtonSendMail.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jButtonSendMail.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonSendMailActionPerformed(evt);
            }
        });
        jToolBar.add(jButtonSendMail);
        jToolBar.add(jSeparator1);

        jButtonCut.setIcon(new javax.swing.ImageIcon(getClass().getResource("/webserviceclient/resources/fbmsCut.png"))); // NOI18N
        jButtonCut.setText("Ausschneiden");
        jButtonCut.setFocusable(false);
        jButtonCut.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jButtonCut.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jButtonCut.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonCutActionPerformed(evt);
            }
        });
        jToolBar.add(jButtonCut);

        jButtonCopy.setIcon(new javax.swing.ImageIcon(getClass().getResource("/webserviceclient/resources/fbmsCopy.png"))); // NOI18N
        jButtonCopy.setText("Kopieren");
        jButtonCopy.setFocusable(false);
        jButtonCopy.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jButtonCopy.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jButtonCopy.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonCopyActionPerformed(evt);
            }
        });
        jToolBar.add(jButtonCopy);

        jButtonPaste.setIcon(new javax.swing.ImageIcon(getClass().getResource("/webserviceclient/resources/fbmsPaste.png"))); // NOI18N
        jButtonPaste.setText("Einf\u00FCgen");
        jButtonPaste.setFocusable(false);
        jButtonPaste.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jButtonPaste.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jButtonPaste.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonPasteActionPerformed(evt);
            }
        });
        jToolBar.add(jButtonPaste);

        jButtonUndo.setIcon(new javax.swing.ImageIcon(getClass().getResource("/webserviceclient/resources/fbmsUndo.png"))); // NOI18N
        jButtonUndo.setText("R\u00FCckg\u00E4ngig");
        jButtonUndo.setEnabled(false);
        jButtonUndo.setFocusable(false);
        jButtonUndo.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jButtonUndo.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jButtonUndo.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonUndoActionPerformed(evt);
            }
        });
        jToolBar.add(jButtonUndo);

        jButtonRedo.setIcon(new javax.swing.ImageIcon(getClass().getResource("/webserviceclient/resources/fbmsRedo.png"))); // NOI18N
        jButtonRedo.setText("Wiederherstellen");
        jButtonRedo.setEnabled(false);
        jButtonRedo.setFocusable(false);
        jButtonRedo.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jButtonRedo.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jButtonRedo.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonRedoActionPerformed(evt);
            }
        });
        jToolBar.add(jButtonRedo);
        jToolBar.add(jSeparator4);

        jButtonSpellCheck.setIcon(new javax.swing.ImageIcon(getClass().getResource("/webserviceclient/resources/fbmsSpellCheck.png"))); // NOI18N
        jButtonSpellCheck.setText("Rechtschreibpr\u00FCfung");
        jButtonSpellCheck.setFocusable(false);
        jButtonSpellCheck.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jButtonSpellCheck.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jButtonSpellCheck.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonSpellCheckActionPerformed(evt);
            }
        });
        jToolBar.add(jButtonSpellCheck);
        jToolBar.add(jSeparator11);

        jToggleButtonDispositionNotification.setIcon(new javax.swing.ImageIcon(getClass().getResource("/webserviceclient/resources/fbmsReadConfirmation.png"))); // NOI18N
        jToggleButtonDispositionNotification.setText("Lesebest\u00E4tigung");
        jToggleButtonDispositionNotification.setFocusable(false);
        jToggleButtonDispositionNotification.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jToggleButtonDispositionNotification.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jToolBar.add(jToggleButtonDispositionNotification);
        jToolBar.add(jSeparator2);

        jButtonAddAttachment.setIcon(new javax.swing.ImageIcon(getClass().getResource("/webserviceclient/resources/fbmsAttachmentMedium.png"))); // NOI18N
        jButtonAddAttachment.setText("Anlage hinzuf\u00FCgen");
        jButtonAddAttachment.setFocusable(false);
        jButtonAddAttachment.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jButtonAddAttachment.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jButtonAddAttachment.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonAddAttachmentActionPerformed(evt);
            }
        });
        jToolBar.add(jButtonAddAttachment);

        getContentPane().add(jToolBar, java.awt.BorderLayout.PAGE_START);

        jPanelMail.setLayout(new java.awt.BorderLayout());

        jPanelMailHeader.setMinimumSize(new java.awt.Dimension(0, 150));
        jPanelMailHeader.setPreferredSize(new java.awt.Dimension(400, 200));

        jLabelFromInfo.setText("Von:");

        jButtonTo.setIcon(new javax.swing.ImageIcon(getClass().getResource("/webserviceclient/resources/fbmsAddressBookSmall.png"))); // NOI18N
        jButtonTo.setText("An:");
        jButtonTo.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonToActionPerformed(evt);
            }
        });

        jButtonCC.setIcon(new javax.swing.ImageIcon(getClass().getResource("/webserviceclient/resources/fbmsAddressBookSmall.png"))); // NOI18N
        jButtonCC.setText("CC:");
        jButtonCC.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonCCActionPerformed(evt);
            }
        });

        jButtonBCC.setIcon(new javax.swing.ImageIcon(getClass().getResource("/webserviceclient/resources/fbmsAddressBookSmall.png"))); // NOI18N
        jButtonBCC.setText("BCC:");
        jButtonBCC.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonBCCActionPerformed(evt);
            }
        });

        jLabelSubject.setText("Betreff:");

        jTextFieldSubject.setNextFocusableComponent(jTextPaneEditor);
        jTextFieldSubject.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                jTextFieldSubjectKeyPressed(evt);
            }
        });

        jScrollPaneTo.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        jScrollPaneTo.setAutoscrolls(true);
        jScrollPaneTo.setHorizontalScrollBar(null);
        jScrollPaneTo.setMinimumSize(new java.awt.Dimension(24, 21));
        jScrollPaneTo.setPreferredSize(new java.awt.Dimension(678, 21));

        jTextAreaTo.setColumns(20);
        jTextAreaTo.setLineWrap(true);
        jTextAreaTo.setWrapStyleWord(true);
        jTextAreaTo.addComponentListener(new java.awt.event.ComponentAdapter() {
            public void componentResized(java.awt.event.ComponentEvent evt) {
                jTextAreaToComponentResized(evt);
            }
        });
        jTextAreaTo.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusGained(java.awt.event.FocusEvent evt) {
                jTextAreaToFocusGained(evt);
            }
        });
        jTextAreaTo.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                jTextAreaToKeyPressed(evt);
            }
            public void keyReleased(java.awt.event.KeyEvent evt) {
                jTextAreaToKeyReleased(evt);
            }
        });

        javax.swing.GroupLayout jPanelToLayout = new javax.swing.GroupLayout(jPanelTo);
        jPanelTo.setLayout(jPanelToLayout);
        jPanelToLayout.setHorizontalGroup(
            jPanelToLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jTextAreaTo)
        );
        jPanelToLayout.setVerticalGroup(
            jPanelToLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jTextAreaTo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
        );

        jScrollPaneTo.setViewportView(jPanelTo);

        jScrollPaneCC.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        jScrollPaneCC.setHorizontalScrollBar(null);
        jScrollPaneCC.setMinimumSize(new java.awt.Dimension(24, 21));
        jScrollPaneCC.setPreferredSize(new java.awt.Dimension(698, 21));

        jTextAreaCC.setColumns(20);
        jTextAreaCC.setLineWrap(true);
        jTextAreaCC.setWrapStyleWord(true);
        jTextAreaCC.addComponentListener(new java.awt.event.ComponentAdapter() {
            public void componentResized(java.awt.event.ComponentEvent evt) {
                jTextAreaCCComponentResized(evt);
            }
        });
        jTextAreaCC.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusGained(java.awt.event.FocusEvent evt) {
                jTextAreaCCFocusGained(evt);
            }
        });
        jTextAreaCC.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                jTextAreaCCKeyPressed(evt);
            }
            public void keyReleased(java.awt.event.KeyEvent evt) {
                jTextAreaCCKeyReleased(evt);
            }
        });

        javax.swing.GroupLayout jPanelCCLayout = new javax.swing.GroupLayout(jPanelCC);
        jPanelCC.setLayout(jPanelCCLayout);
        jPanelCCLayout.setHorizontalGroup(
            jPanelCCLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jTextAreaCC)
        );
        jPanelCCLayout.setVerticalGroup(
            jPanelCCLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jTextAreaCC, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
        );

        jScrollPaneCC.setViewportView(jPanelCC);

        jScrollPaneBCC.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        jScrollPaneBCC.setHorizontalScrollBar(null);
        jScrollPaneBCC.setMinimumSize(new java.awt.Dimension(24, 21));
        jScrollPaneBCC.setPreferredSize(new java.awt.Dimension(678, 21));

        jTextAreaBCC.setColumns(20);
        jTextAreaBCC.setLineWrap(true);
        jTextAreaBCC.setWrapStyleWord(true);
        jTextAreaBCC.addComponentListener(new java.awt.event.ComponentAdapter() {
            public void componentResized(java.awt.event.ComponentEvent evt) {
                jTextAreaBCCComponentResized(evt);
            }
        });
        jTextAreaBCC.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusGained(java.awt.event.FocusEvent evt) {
                jTextAreaBCCFocusGained(evt);
            }
        });
        jTextAreaBCC.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                jTextAreaBCCKeyPressed(evt);
            }
            public void keyReleased(java.awt.event.KeyEvent evt) {
                jTextAreaBCCKeyReleased(evt);
            }
        });

        javax.swing.GroupLayout jPanelBCCLayout = new javax.swing.GroupLayout(jPanelBCC);
        jPanelBCC.setLayout(jPanelBCCLayout);
        jPanelBCCLayout.setHorizontalGroup(
            jPanelBCCLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jTextAreaBCC)
        );
        jPanelBCCLayout.setVerticalGroup(
            jPanelBCCLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jTextAreaBCC, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
        );

        jScrollPaneBCC.setViewportView(jPanelBCC);

        javax.swing.GroupLayout jPanelMailHeaderLayout = new javax.swing.GroupLayout(jPanelMailHeader);
        jPanelMailHeader.setLayout(jPanelMailHeaderLayout);
        jPanelMailHeaderLayout.setHorizontalGroup(
            jPanelMailHeaderLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelMailHeaderLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanelMailHeaderLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(jPanelMailHeaderLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                        .addGroup(jPanelMailHeaderLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(jLabelSubject, javax.swing.GroupLayout.PREFERRED_SIZE, 86, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(jLabelFromInfo, javax.swing.GroupLayout.PREFERRED_SIZE, 86, javax.swing.GroupLayout.PREFERRED_SIZE))
                        .addComponent(jButtonBCC, javax.swing.GroupLayout.PREFERRED_SIZE, 85, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addComponent(jButtonCC, javax.swing.GroupLayout.PREFERRED_SIZE, 85, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jButtonTo, javax.swing.GroupLayout.PREFERRED_SIZE, 85, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanelMailHeaderLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jTextFieldSubject, javax.swing.GroupLayout.DEFAULT_SIZE, 728, Short.MAX_VALUE)
                    .addComponent(jScrollPaneBCC, 0, 0, Short.MAX_VALUE)
                    .addComponent(jScrollPaneCC, 0, 0, Short.MAX_VALUE)
                    .addComponent(jScrollPaneTo, 0, 0, Short.MAX_VALUE)
                    .addComponent(jComboBoxFromAddresses, 0, 728, Short.MAX_VALUE))
                .addContainerGap())
        );
        jPanelMailHeaderLayout.setVerticalGroup(
            jPanelMailHeaderLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelMailHeaderLayout.createSequentialGroup()
                .addGap(18, 18, 18)
                .addGroup(jPanelMailHeaderLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jComboBoxFromAddresses, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabelFromInfo))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanelMailHeaderLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.CENTER)
                    .addComponent(jScrollPaneTo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jButtonTo))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanelMailHeaderLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.CENTER)
                    .addComponent(jScrollPaneCC, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jButtonCC))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanelMailHeaderLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.CENTER)
                    .addComponent(jScrollPaneBCC, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jButtonBCC))
                .addGap(11, 11, 11)
                .addGroup(jPanelMailHeaderLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabelSubject)
                    .addComponent(jTextFieldSubject, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(45, 45, 45))
        );

        jPanelMail.add(jPanelMailHeader, java.awt.BorderLayout.PAGE_START);

        jPanelMailBody.setLayout(new java.awt.BorderLayout());

        jPanelFormat.setPreferredSize(new java.awt.Dimension(644, 30));
        jPanelFormat.setLayout(new java.awt.BorderLayout());

        jToolBarFormat.setFloatable(false);
        jToolBarFormat.setRollover(true);

        jComboBoxFonts.setMaximumSize(new java.awt.Dimension(170, 22));
        jComboBoxFonts.setMinimumSize(new java.awt.Dimension(170, 22));
        jToolBarFormat.add(jComboBoxFonts);
        jToolBarFormat.add(filler1);

        jComboBoxFontSize.setMaximumSize(new java.awt.Dimension(50, 22));
        jToolBarFormat.add(jComboBoxFontSize);
        jToolBarFormat.add(filler2);

        jToggleButtonBold.setFont(new java.awt.Font("Times New Roman", 1, 14));
        jToggleButtonBold.setText("F");
        jToggleButtonBold.setFocusable(false);
        jToggleButtonBold.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jToggleButtonBold.setMaximumSize(new java.awt.Dimension(28, 28));
        jToggleButtonBold.setMinimumSize(new java.awt.Dimension(25, 25));
        jToggleButtonBold.setPreferredSize(new java.awt.Dimension(28, 28));
        jToggleButtonBold.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jToggleButtonBold.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jToggleButtonBoldActionPerformed(evt);
            }
        });
        jToolBarFormat.add(jToggleButtonBold);

        jToggleButtonItalic.setFont(new java.awt.Font("Times New Roman", 3, 14));
        jToggleButtonItalic.setText("K");
        jToggleButtonItalic.setFocusable(false);
        jToggleButtonItalic.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jToggleButtonItalic.setMaximumSize(new java.awt.Dimension(28, 28));
        jToggleButtonItalic.setMinimumSize(new java.awt.Dimension(25, 25));
        jToggleButtonItalic.setPreferredSize(new java.awt.Dimension(28, 28));
        jToggleButtonItalic.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jToggleButtonItalic.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jToggleButtonItalicActionPerformed(evt);
            }
        });
        jToolBarFormat.add(jToggleButtonItalic);

        jToggleButtonUnderline.setFont(new java.awt.Font("Times New Roman", 1, 14));
        jToggleButtonUnderline.setIcon(new javax.swing.ImageIcon(getClass().getResource("/webserviceclient/resources/fbmsUnderlined.png"))); // NOI18N
        jToggleButtonUnderline.setText("U");
        jToggleButtonUnderline.setFocusable(false);
        jToggleButtonUnderline.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jToggleButtonUnderline.setIconTextGap(0);
        jToggleButtonUnderline.setMaximumSize(new java.awt.Dimension(28, 28));
        jToggleButtonUnderline.setMinimumSize(new java.awt.Dimension(25, 25));
        jToggleButtonUnderline.setPreferredSize(new java.awt.Dimension(28, 28));
        jToggleButtonUnderline.setVerticalTextPosition(javax.swing.SwingConstants.TOP);
        jToggleButtonUnderline.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jToggleButtonUnderlineActionPerformed(evt);
            }
        });
        jToolBarFormat.add(jToggleButtonUnderline);
        jToolBarFormat.add(jSeparator13);

        jLabelForegroundColor.setFont(new java.awt.Font("Georgia", 2, 18));
        jLabelForegroundColor.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabelForegroundColor.setText("A");
        jLabelForegroundColor.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.RAISED));
        jLabelForegroundColor.setComponentPopupMenu(jPopupMenuForegroundColors);
        jLabelForegroundColor.setMaximumSize(new java.awt.Dimension(22, 22));
        jLabelForegroundColor.setMinimumSize(new java.awt.Dimension(22, 22));
        jLabelForegroundColor.setPreferredSize(new java.awt.Dimension(22, 22));
        jToolBarFormat.add(jLabelForegroundColor);
        jToolBarFormat.add(filler4);

        jLabelBackgroundColor.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.LOWERED));
        jLabelBackgroundColor.setComponentPopupMenu(jPopupMenuBackgroundColors);
        jLabelBackgroundColor.setMaximumSize(new java.awt.Dimension(22, 22));
        jLabelBackgroundColor.setMinimumSize(new java.awt.Dimension(22, 22));
        jLabelBackgroundColor.setOpaque(true);
        jLabelBackgroundColor.setPreferredSize(new java.awt.Dimension(22, 22));
        jToolBarFormat.add(jLabelBackgroundColor);
        jToolBarFormat.add(jSeparator7);

        buttonGroupAlignment.add(jToggleButtonAlignLeft);
        jToggleButtonAlignLeft.setFont(new java.awt.Font("Times New Roman", 1, 14));
        jToggleButtonAlignLeft.setIcon(new javax.swing.ImageIcon(getClass().getResource("/webserviceclient/resources/fbmsAlignLeft.png"))); // NOI18N
        jToggleButtonAlignLeft.setFocusable(false);
        jToggleButtonAlignLeft.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jToggleButtonAlignLeft.setMaximumSize(new java.awt.Dimension(28, 28));
        jToggleButtonAlignLeft.setMinimumSize(new java.awt.Dimension(25, 25));
        jToggleButtonAlignLeft.setPreferredSize(new java.awt.Dimension(28, 28));
        jToggleButtonAlignLeft.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jToggleButtonAlignLeft.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jToggleButtonAlignLeftActionPerformed(evt);
            }
        });
        jToolBarFormat.add(jToggleButtonAlignLeft);

        buttonGroupAlignment.add(jToggleButtonAlignCenter);
        jToggleButtonAlignCenter.setFont(new java.awt.Font("Times New Roman", 1, 14));
        jToggleButtonAlignCenter.setIcon(new javax.swing.ImageIcon(getClass().getResource("/webserviceclient/resources/fbmsAlignCenter.png"))); // NOI18N
        jToggleButtonAlignCenter.setFocusable(false);
        jToggleButtonAlignCenter.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jToggleButtonAlignCenter.setMaximumSize(new java.awt.Dimension(28, 28));
        jToggleButtonAlignCenter.setMinimumSize(new java.awt.Dimension(25, 25));
        jToggleButtonAlignCenter.setPreferredSize(new java.awt.Dimension(28, 28));
        jToggleButtonAlignCenter.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jToggleButtonAlignCenter.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jToggleButtonAlignCenterActionPerformed(evt);
            }
        });
        jToolBarFormat.add(jToggleButtonAlignCenter);

        buttonGroupAlignment.add(jToggleButtonAlignRight);
        jToggleButtonAlignRight.setFont(new java.awt.Font("Times New Roman", 1, 14));
        jToggleButtonAlignRight.setIcon(new javax.swing.ImageIcon(getClass().getResource("/webserviceclient/resources/fbmsAlignRight.png"))); // NOI18N
        jToggleButtonAlignRight.setFocusable(false);
        jToggleButtonAlignRight.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jToggleButtonAlignRight.setMaximumSize(new java.awt.Dimension(28, 28));
        jToggleButtonAlignRight.setMinimumSize(new java.awt.Dimension(25, 25));
        jToggleButtonAlignRight.setPreferredSize(new java.awt.Dimension(28, 28));
        jToggleButtonAlignRight.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jToggleButtonAlignRight.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jToggleButtonAlignRightActionPerformed(evt);
            }
        });
        jToolBarFormat.add(jToggleButtonAlignRight);

        buttonGroupAlignment.add(jToggleButtonAlignJustified);
        jToggleButtonAlignJustified.setIcon(new javax.swing.ImageIcon(getClass().getResource("/webserviceclient/resources/fbmsAlignJustified.png"))); // NOI18N
        jToggleButtonAlignJustified.setFocusable(false);
        jToggleButtonAlignJustified.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jToggleButtonAlignJustified.setMaximumSize(new java.awt.Dimension(28, 28));
        jToggleButtonAlignJustified.setPreferredSize(new java.awt.Dimension(28, 28));
        jToggleButtonAlignJustified.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jToggleButtonAlignJustified.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jToggleButtonAlignJustifiedActionPerformed(evt);
            }
        });
        jToolBarFormat.add(jToggleButtonAlignJustified);
        jToolBarFormat.add(jSeparator8);

        jButtonInsertOL.setIcon(new javax.swing.ImageIcon(getClass().getResource("/webserviceclient/resources/fbmsEnumerate.png"))); // NOI18N
        jButtonInsertOL.setComponentPopupMenu(jPopupMenuOL);
        jButtonInsertOL.setFocusable(false);
        jButtonInsertOL.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jButtonInsertOL.setMaximumSize(new java.awt.Dimension(28, 28));
        jButtonInsertOL.setMinimumSize(new java.awt.Dimension(25, 25));
        jButtonInsertOL.setPreferredSize(new java.awt.Dimension(28, 28));
        jButtonInsertOL.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jButtonInsertOL.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonInsertOLActionPerformed(evt);
            }
        });
        jToolBarFormat.add(jButtonInsertOL);

        jButtonInsertUL.setIcon(new javax.swing.ImageIcon(getClass().getResource("/webserviceclient/resources/fbmsItemize.png"))); // NOI18N
        jButtonInsertUL.setComponentPopupMenu(jPopupMenuUL);
        jButtonInsertUL.setFocusable(false);
        jButtonInsertUL.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jButtonInsertUL.setMaximumSize(new java.awt.Dimension(28, 28));
        jButtonInsertUL.setMinimumSize(new java.awt.Dimension(25, 25));
        jButtonInsertUL.setPreferredSize(new java.awt.Dimension(28, 28));
        jButtonInsertUL.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jButtonInsertUL.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonInsertULActionPerformed(evt);
            }
        });
        jToolBarFormat.add(jButtonInsertUL);

        jButtonIncreaseLeftIndent.setIcon(new javax.swing.ImageIcon(getClass().getResource("/webserviceclient/resources/fbmsIncreaseLeftIndent.png"))); // NOI18N
        jButtonIncreaseLeftIndent.setFocusable(false);
        jButtonIncreaseLeftIndent.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jButtonIncreaseLeftIndent.setMaximumSize(new java.awt.Dimension(28, 28));
        jButtonIncreaseLeftIndent.setMinimumSize(new java.awt.Dimension(25, 25));
        jButtonIncreaseLeftIndent.setPreferredSize(new java.awt.Dimension(28, 28));
        jButtonIncreaseLeftIndent.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jButtonIncreaseLeftIndent.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonIncreaseLeftIndentActionPerformed(evt);
            }
        });
        jToolBarFormat.add(jButtonIncreaseLeftIndent);

        jButtonDecreaseLeftIndent.setIcon(new javax.swing.ImageIcon(getClass().getResource("/webserviceclient/resources/fbmsDecreaseLeftIndent.png"))); // NOI18N
        jButtonDecreaseLeftIndent.setFocusable(false);
        jButtonDecreaseLeftIndent.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jButtonDecreaseLeftIndent.setMaximumSize(new java.awt.Dimension(28, 28));
        jButtonDecreaseLeftIndent.setMinimumSize(new java.awt.Dimension(25, 25));
        jButtonDecreaseLeftIndent.setPreferredSize(new java.awt.Dimension(28, 28));
        jButtonDecreaseLeftIndent.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jButtonDecreaseLeftIndent.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonDecreaseLeftIndentActionPerformed(evt);
            }
        });
        jToolBarFormat.add(jButtonDecreaseLeftIndent);
        jToolBarFormat.add(jSeparator9);

        jToggleButtonSubscript.setFont(new java.awt.Font("Times New Roman", 1, 14));
        jToggleButtonSubscript.setIcon(new javax.swing.ImageIcon(getClass().getResource("/webserviceclient/resources/fbmsSubscript.png"))); // NOI18N
        jToggleButtonSubscript.setFocusable(false);
        jToggleButtonSubscript.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jToggleButtonSubscript.setMaximumSize(new java.awt.Dimension(28, 28));
        jToggleButtonSubscript.setMinimumSize(new java.awt.Dimension(25, 25));
        jToggleButtonSubscript.setPreferredSize(new java.awt.Dimension(28, 28));
        jToggleButtonSubscript.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jToggleButtonSubscript.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jToggleButtonSubscriptActionPerformed(evt);
            }
        });
        jToolBarFormat.add(jToggleButtonSubscript);

        jToggleButtonSuperscript.setFont(new java.awt.Font("Times New Roman", 1, 14));
        jToggleButtonSuperscript.setIcon(new javax.swing.ImageIcon(getClass().getResource("/webserviceclient/resources/fbmsSuperscript.png"))); // NOI18N
        jToggleButtonSuperscript.setFocusable(false);
        jToggleButtonSuperscript.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jToggleButtonSuperscript.setMaximumSize(new java.awt.Dimension(28, 28));
        jToggleButtonSuperscript.setMinimumSize(new java.awt.Dimension(25, 25));
        jToggleButtonSuperscript.setPreferredSize(new java.awt.Dimension(28, 28));
        jToggleButtonSuperscript.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jToggleButtonSuperscript.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jToggleButtonSuperscriptActionPerformed(evt);
            }
        });
        jToolBarFormat.add(jToggleButtonSuperscript);

        jToggleButtonStrikeThrough.setFont(new java.awt.Font("Times New Roman", 1, 14));
        jToggleButtonStrikeThrough.setIcon(new javax.swing.ImageIcon(getClass().getResource("/webserviceclient/resources/fbmsStrikeThrough.png"))); // NOI18N
        jToggleButtonStrikeThrough.setFocusable(false);
        jToggleButtonStrikeThrough.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jToggleButtonStrikeThrough.setMaximumSize(new java.awt.Dimension(28, 28));
        jToggleButtonStrikeThrough.setMinimumSize(new java.awt.Dimension(25, 25));
        jToggleButtonStrikeThrough.setPreferredSize(new java.awt.Dimension(28, 28));
        jToggleButtonStrikeThrough.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jToggleButtonStrikeThrough.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jToggleButtonStrikeThroughActionPerformed(evt);
            }
        });
        jToolBarFormat.add(jToggleButtonStrikeThrough);
        jToolBarFormat.add(jSeparator10);

        jButtonInsertHRule.setIcon(new javax.swing.ImageIcon(getClass().getResource("/webserviceclient/resources/fbmsHRule.png"))); // NOI18N
        jButtonInsertHRule.setFocusable(false);
        jButtonInsertHRule.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jButtonInsertHRule.setMaximumSize(new java.awt.Dimension(28, 28));
        jButtonInsertHRule.setMinimumSize(new java.awt.Dimension(25, 25));
        jButtonInsertHRule.setPreferredSize(new java.awt.Dimension(28, 28));
        jButtonInsertHRule.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jButtonInsertHRule.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonInsertHRuleActionPerformed(evt);
            }
        });
        jToolBarFormat.add(jButtonInsertHRule);

        jButtonInsertHyperlink.setIcon(new javax.swing.ImageIcon(getClass().getResource("/webserviceclient/resources/fbmsInsertHyperlink.png"))); // NOI18N
        jButtonInsertHyperlink.setEnabled(false);
        jButtonInsertHyperlink.setFocusable(false);
        jButtonInsertHyperlink.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jButtonInsertHyperlink.setMaximumSize(new java.awt.Dimension(28, 28));
        jButtonInsertHyperlink.setMinimumSize(new java.awt.Dimension(25, 25));
        jButtonInsertHyperlink.setPreferredSize(new java.awt.Dimension(28, 28));
        jButtonInsertHyperlink.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jButtonInsertHyperlink.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonInsertHyperlinkActionPerformed(evt);
            }
        });
        jToolBarFormat.add(jButtonInsertHyperlink);

        jButtonInsertImage.setIcon(new javax.swing.ImageIcon(getClass().getResource("/webserviceclient/resources/fbmsInsertImage.png"))); // NOI18N
        jButtonInsertImage.setFocusable(false);
        jButtonInsertImage.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jButtonInsertImage.setMaximumSize(new java.awt.Dimension(28, 28));
        jButtonInsertImage.setMinimumSize(new java.awt.Dimension(25, 25));
        jButtonInsertImage.setPreferredSize(new java.awt.Dimension(28, 28));
        jButtonInsertImage.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
        jButtonInsertImage.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonInsertImageActionPerformed(evt);
            }
        });
        jToolBarFormat.add(jButtonInsertImage);

        jPanelFormat.add(jToolBarFormat, java.awt.BorderLayout.CENTER);

        jPanelMailBody.add(jPanelFormat, java.awt.BorderLayout.PAGE_START);

        jTextPaneEditor.setComponentPopupMenu(jPopupMenuEditor);
        jTextPaneEditor.setDragEnabled(true);
        jTextPaneEditor.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseReleased(java.awt.event.MouseEvent evt) {
                jTextPaneEditorMouseReleased(evt);
            }
        });
        jTextPaneEditor.addCaretListener(new javax.swing.event.CaretListener() {
            public void caretUpdate(javax.swing.event.CaretEvent evt) {
                jTextPaneEditorCaretUpdate(evt);
            }
        });
        jTextPaneEditor.addHyperlinkListener(new javax.swing.event.HyperlinkListener() {
            public void hyperlinkUpdate(javax.swing.event.HyperlinkEvent evt) {
                jTextPaneEditorHyperlinkUpdate(evt);
            }
        });
        jTextPaneEditor.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusGained(java.awt.event.FocusEvent evt) {
                jTextPaneEditorFocusGained(evt);
            }
        });
        jTextPaneEditor.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                jTextPaneEditorKeyPressed(evt);
            }
            public void keyReleased(java.awt.event.KeyEvent evt) {
                jTextPaneEditorKeyReleased(evt);
            }
            public void keyTyped(java.awt.event.KeyEvent evt) {
                jTextPaneEditorKeyTyped(evt);
            }
        });
        jScrollPaneEditor.setViewportView(jTextPaneEditor);

        jPanelMailBody.add(jScrollPaneEditor, java.awt.BorderLayout.CENTER);

        jPanelSpellChecker.setPreferredSize(new java.awt.Dimension(836, 0));

        jPanelSuggestions.setPreferredSize(new java.awt.Dimension(409, 100));
        jPanelSuggestions.setLayout(new java.awt.BorderLayout());

        jLabelDictionary.setText("W\u00F6rterbuch: de_DE");
        jLabelDictionary.setPreferredSize(new java.awt.Dimension(34, 20));
        jPanelSuggestions.add(jLabelDictionary, java.awt.BorderLayout.PAGE_START);

        jScrollPaneSpellCheckerSuggestions.setPreferredSize(new java.awt.Dimension(260, 50));

        jScrollPaneSpellCheckerSuggestions.setViewportView(jListSpellCheckerSuggestions);

        jPanelSuggestions.add(jScrollPaneSpellCheckerSuggestions, java.awt.BorderLayout.CENTER);

        jButtonNextWord.setText(">");
        jButtonNextWord.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonNextWordActionPerformed(evt);
            }
        });

        jButtonCorrect.setText("Korrigieren");
        jButtonCorrect.setEnabled(false);
        jButtonCorrect.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonCorrectActionPerformed(evt);
            }
        });

        jButtonPreviousWord.setText("<");
        jButtonPreviousWord.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonPreviousWordActionPerformed(evt);
            }
        });

        jButtonCloseSpellChecker.setText("Schlie\u00DFen");
        jButtonCloseSpellChecker.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonCloseSpellCheckerActionPerformed(evt);
            }
        });

        jButtonIgnore.setText("Ignorieren");
        jButtonIgnore.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonIgnoreActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout jPanelSpellCheckerLayout = new javax.swing.GroupLayout(jPanelSpellChecker);
        jPanelSpellChecker.setLayout(jPanelSpellCheckerLayout);
        jPanelSpellCheckerLayout.setHorizontalGroup(
            jPanelSpellCheckerLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelSpellCheckerLayout.createSequentialGroup()
                .addComponent(jPanelSuggestions, javax.swing.GroupLayout.PREFERRED_SIZE, 407, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addGroup(jPanelSpellCheckerLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                    .addComponent(jButtonPreviousWord, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jButtonIgnore, javax.swing.GroupLayout.PREFERRED_SIZE, 125, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGap(18, 18, 18)
                .addGroup(jPanelSpellCheckerLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                    .addComponent(jButtonNextWord, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jButtonCorrect, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.PREFERRED_SIZE, 125, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 58, Short.MAX_VALUE)
                .addComponent(jButtonCloseSpellChecker)
                .addContainerGap())
        );
        jPanelSpellCheckerLayout.setVerticalGroup(
            jPanelSpellCheckerLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanelSpellCheckerLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanelSpellCheckerLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonIgnore)
                    .addComponent(jButtonCorrect))
                .addGap(18, 18, 18)
                .addGroup(jPanelSpellCheckerLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonPreviousWord)
                    .addComponent(jButtonCloseSpellChecker)
                    .addComponent(jButtonNextWord))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            .addComponent(jPanelSuggestions, javax.swing.GroupLayout.DEFAULT_SIZE, 86, Short.MAX_VALUE)
        );

        jPanelMailBody.add(jPanelSpellChecker, java.awt.BorderLayout.PAGE_END);

        jPanelMail.add(jPanelMailBody, java.awt.BorderLayout.CENTER);

        jScrollPaneAttachments.setPreferredSize(new java.awt.Dimension(260, 0));

        jListAttachments.setComponentPopupMenu(jPopupMenuAttachments);
        jListAttachments.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                jListAttachmentsMouseClicked(evt);
            }
        });
        jListAttachments.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                jListAttachmentsKeyPressed(evt);
            }
        });
        jScrollPaneAttachments.setViewportView(jListAttachments);

        jPanelMail.add(jScrollPaneAttachments, java.awt.BorderLayout.PAGE_END);

        getContentPane().add(jPanelMail, java.awt.BorderLayout.CENTER);

        jMenuFile.setText("Datei");

        jMenuItemOpenMailFile.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_O, java.awt.event.InputEvent.CTRL_MASK));
        jMenuItemOpenMailFile.setText("Maildatei \u00F6ffnen");
        jMenuItemOpenMailFile.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemOpenMailFileActionPerformed(evt);
            }
        });
        jMenuFile.add(jMenuItemOpenMailFile);

        jMenuItemSave.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_S, java.awt.event.InputEvent.CTRL_MASK));
        jMenuItemSave.setText("Speichern");
        jMenuItemSave.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemSaveActionPerformed(evt);
            }
        });
        jMenuFile.add(jMenuItemSave);

        jMenuItemSaveAs.setText("Speichern unter...");
        jMenuItemSaveAs.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemSaveAsActionPerformed(evt);
            }
        });
        jMenuFile.add(jMenuItemSaveAs);

        jMenuItemSaveInDraftsFolder.setText("Im Ordner \"Entw\u00FCrfe\" speichern");
        jMenuItemSaveInDraftsFolder.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemSaveInDraftsFolderActionPerformed(evt);
            }
        });
        jMenuFile.add(jMenuItemSaveInDraftsFolder);
        jMenuFile.add(jSeparator3);

        jMenuItemClose.setAccelerator(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_W, java.awt.event.InputEvent.CTRL_MASK));
        jMenuItemClose.setText("Schlie\u00DFen");
        jMenuItemClose.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemCloseActionPerformed(evt);
            }
        });
        jMenuFile.add(jMenuItemClose);

        jMenuBar.add(jMenuFile);

        jMenuOptions.setText("Optionen");

        jMenuFormat.setText("Format");

        buttonGroupFormat.add(jRadioButtonMenuItemPlain);
        jRadioButtonMenuItemPlain.setSelected(true);
        jRadioButtonMenuItemPlain.setText("Unformatiert");
        jRadioButtonMenuItemPlain.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMenuItemPlainActionPerformed(evt);
            }
        });
        jMenuFormat.add(jRadioButtonMenuItemPlain);

        buttonGroupFormat.add(jRadioButtonMenuItemHTML);
        jRadioButtonMenuItemHTML.setText("Formatiert (HTML)");
        jRadioButtonMenuItemHTML.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jRadioButtonMenuItemHTMLActionPerformed(evt);
            }
        });
        jMenuFormat.add(jRadioButtonMenuItemHTML);

        jMenuOptions.add(jMenuFormat);

        jCheckBoxMenuItemBCCField.setText("BCC-Feld");
        jCheckBoxMenuItemBCCField.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jCheckBoxMenuItemBCCFieldActionPerformed(evt);
            }
        });
        jMenuOptions.add(jCheckBoxMenuItemBCCField);
        jMenuOptions.add(jSeparator12);

        jMenuDictionaries.setText("W\u00F6rterb\u00FCcher");
        jMenuOptions.add(jMenuDictionaries);

        jMenuBar.add(jMenuOptions);

        setJMenuBar(jMenuBar);

        pack();
    }
}
