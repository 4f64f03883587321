/*
 * Builds a modal about dialog that is ready to show. The static construct method creates the
 * dialog and lets initComponents create the labels, text field, icon and button, lay them out and
 * pack the window. It then replaces the default texts with ones looked up for the session's
 * language and centers the dialog on the screen. The OK button and the Enter key both dispose the
 * dialog. construct never makes the dialog visible, so callers must do that themselves.
 */
package webserviceclient;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;

/**
 * <b>About</b><br>
 * Simple about form.
 */
public class About extends JDialog
{
	/* Private construction */
	private About(Frame owner)
	{
		// The true flag makes the dialog modal, so showing it blocks input to the application's
		// other windows until it is disposed. JDialog also accepts a null owner.
		super(owner, true);
	}
	
	/**
	 * Construct an About instance.
	 * @param currentSession Current Session (language settings).
	 * @param owner Specifies the default parent frame for this form. <code>null</code> for existing no parent frame.
	 */
	public static About construct(Session currentSession, Frame owner)
	{
		// The constructor is private, so construction only goes through construct. initComponents
		// must run before the texts below are set, because it assigns its own default texts. It
		// must also run before the centering step, because its pack call fixes the width and
		// height used there.
		About about = new About(owner);
		about.initComponents();
		/* About form. */
		{
			// Each text comes from GeneralHelper.getTextInLanguage, given the session's ID-to-text
			// mapping, a numeric text ID and an optional argument array. The title passes the
			// application name as its single argument.
			about.setTitle(GeneralHelper.getTextInLanguage(
				Session.getIDTextMapping(currentSession),
				111,
				new Object[] { "FB-MailService WebServiceClient 2020" }));
			about.setIconImage(GeneralHelper.fbmsSmallAppIconImage);
			about.jLabelApplicationName.setText("FB-MailService WebServiceClient 2020");
			about.jLabelHashValue.setText(GeneralHelper.getTextInLanguage(
				Session.getIDTextMapping(currentSession),
				156,
				null));
			// The field was made read-only in initComponents, so the user sees the value held in
			// GeneralHelper.webServiceClientJarHashValue but cannot change it.
			about.jTextFieldHashValue.setText(GeneralHelper.webServiceClientJarHashValue);
			about.jLabelInfo1.setText("Copyright \u00a9 Acme Ware, Sampleville (Germany) 2020");
			about.jButtonOK.setText(GeneralHelper.getTextInLanguage(
				Session.getIDTextMapping(currentSession),
				108,
				null));
		}
		/* Set the location centered. */
		{
			// Halving uses an unsigned shift by one. On a 1920 x 1080 screen with a 400 x 300
			// dialog, x = 960 - 200 = 760 and y = 540 - 150 = 390. A dialog larger than the screen
			// gets a negative coordinate.
			java.awt.Dimension screenSize = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
			int x = (screenSize.width >>> 1) - (about.getWidth() >>> 1);
			int y = (screenSize.height >>> 1) - (about.getHeight() >>> 1);
			about.setLocation(x, y);
		}
		return about;
	}

	
	
	
	
	// <editor-fold defaultstate="collapsed" desc=" swing ">
	/**
	 * This method is called from within the construct() method to initialize the form.
	 */
	private void initComponents()
	{
		jPanelContent = new JPanel();
		jLabelInfo2 = new JLabel();
		jLabelInfo1 = new JLabel();
		jLabelIcon = new JLabel();
		jLabelApplicationName = new JLabel();
		jTextFieldHashValue = new JTextField();
		jLabelHashValue = new JLabel();
		jButtonOK = new JButton();

		// Closing through the window frame disposes the dialog just as OK does, releasing its
		// native resources instead of only hiding it.
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setTitle("Über FB-MailService");
		setName("AboutForm"); // NOI18N
		setResizable(false);
		// Key events go to the focused component, so this listener on the dialog sees them only
		// while no child component holds the focus.
		addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyPressed(KeyEvent evt)
			{
				formKeyPressed(evt);
			}

			@Override
			public void keyTyped(KeyEvent evt)
			{
				formKeyTyped(evt);
			}
		});

		jPanelContent.setName("jPanelContent"); // NOI18N

		jLabelInfo2.setText("Alle Rechte vorbehalten. All rights reserved.");
		jLabelInfo2.setName("jLabelInfo2"); // NOI18N

		jLabelInfo1.setText("Copyright (c) Acme Ware, Sampleville (Germany) 2019");
		jLabelInfo1.setName("jLabelInfo1"); // NOI18N

		// The leading slash makes the path absolute from the classpath root, so the image must be
		// packaged at exactly that location.
		jLabelIcon.setIcon(new ImageIcon(getClass().getResource("/webserviceclient/resources/AppIconLarge.png"))); // NOI18N
		jLabelIcon.setName("jLabelIcon"); // NOI18N

		jLabelApplicationName.setText("<html>FB-MailService WebServiceClient 1.0</html>");
		jLabelApplicationName.setVerticalAlignment(SwingConstants.TOP);
		jLabelApplicationName.setName("jLabelApplicationName"); // NOI18N

		jTextFieldHashValue.setEditable(false);
		jTextFieldHashValue.setName("jTextFieldHashValue"); // NOI18N

		jLabelHashValue.setText("Hashwert:");
		jLabelHashValue.setName("jLabelHashValue"); // NOI18N

		GroupLayout jPanelContentLayout = new GroupLayout(jPanelContent);
		jPanelContent.setLayout(jPanelContentLayout);
		jPanelContentLayout.setHorizontalGroup(
			jPanelContentLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(jPanelContentLayout.createSequentialGroup()
					.addContainerGap()
					.addComponent(jLabelIcon)
					.addGap(18, 18, 18)
					.addGroup(jPanelContentLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(jLabelInfo1, GroupLayout.DEFAULT_SIZE, 296, Short.MAX_VALUE)
						.addComponent(jLabelInfo2, GroupLayout.DEFAULT_SIZE, 296, Short.MAX_VALUE)
						.addGroup(jPanelContentLayout.createSequentialGroup()
							.addComponent(jLabelHashValue)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(jTextFieldHashValue, GroupLayout.DEFAULT_SIZE, 242, Short.MAX_VALUE))
						.addComponent(jLabelApplicationName, GroupLayout.DEFAULT_SIZE, 296, Short.MAX_VALUE))
					.addContainerGap())
		);
		// Vertically, the icon and the text column start at the same top, the hash label and field
		// share a baseline, and a fixed 63 pixel gap closes the panel.
		jPanelContentLayout.setVerticalGroup(
			jPanelContentLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(jPanelContentLayout.createSequentialGroup()
					.addContainerGap()
					.addGroup(jPanelContentLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(jLabelIcon)
						.addGroup(jPanelContentLayout.createSequentialGroup()
							.addComponent(jLabelApplicationName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
							.addGap(18, 18, 18)
							.addGroup(jPanelContentLayout.createParallelGroup(Alignment.BASELINE)
								.addComponent(jTextFieldHashValue, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addComponent(jLabelHashValue))
							.addGap(18, 18, 18)
							.addComponent(jLabelInfo1)
							.addGap(4, 4, 4)
							.addComponent(jLabelInfo2)))
					.addGap(63, 63, 63))
		);

		jButtonOK.setText("OK");
		jButtonOK.setMaximumSize(new Dimension(49, 28));
		jButtonOK.setName("jButtonOK"); // NOI18N
		jButtonOK.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent evt)
			{
				jButtonOKActionPerformed(evt);
			}
		});

		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
					.addContainerGap()
					.addGroup(layout.createParallelGroup(Alignment.LEADING)
						.addComponent(jPanelContent, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addComponent(jButtonOK, Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 85, GroupLayout.PREFERRED_SIZE))
					.addContainerGap())
		);
		// Minimum and maximum are PREFERRED_SIZE with 176 as the preferred value, so the content
		// panel is fixed at 176 pixels high. The button follows after 18 pixels, and the final
		// container gap absorbs any extra height.
		layout.setVerticalGroup(
			layout.createParallelGroup(Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
					.addContainerGap()
					.addComponent(jPanelContent, GroupLayout.PREFERRED_SIZE, 176, GroupLayout.PREFERRED_SIZE)
					.addGap(18, 18, 18)
					.addComponent(jButtonOK, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);

		// pack sizes the dialog to the layout's preferred sizes; construct later reads the
		// resulting width and height to center it.
		pack();
	}

	private void jButtonOKActionPerformed(ActionEvent evt)
	{
		// Disposing ends the modal state, so the code that showed the dialog continues from its
		// setVisible call.
		this.dispose();
	}

	private void formKeyTyped(KeyEvent evt)
	{
		if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
			this.dispose();
		}
	}

	private void formKeyPressed(KeyEvent evt)
	{
		// Enter closes the dialog the same way the OK button does.
		if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
			this.dispose();
		}
	}
	// </editor-fold>

	
	
	
	// <editor-fold defaultstate="collapsed" desc=" Declarations ">
	// Variables declaration - do not modify
	private JButton jButtonOK;
	/**
	 * These components are created in initComponents and are null before it runs. construct writes
	 * its texts into several of them only after that call.
	 */
	private JLabel jLabelApplicationName;
	private JLabel jLabelHashValue;
	private JLabel jLabelIcon;
	private JLabel jLabelInfo1;
	private JLabel jLabelInfo2;
	private JPanel jPanelContent;
	private JTextField jTextFieldHashValue;
	// End of variables declaration
	// </editor-fold>
}
