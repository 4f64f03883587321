package webserviceclient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * <b>MailFolder</b><br>
 * A mail folder of the account (node of the folder tree) with its loaded mails and the table model of the mail list.
 * The root node has the folder ID "" and the account name as folder name.
 */
@SuppressWarnings("serial")
public class MailFolder extends DefaultMutableTreeNode
{
	private String folderID = "";
	private String folderName = "";
	private int numberOfUnreadMails = 0;
	/** Session the folder belongs to. */
	private Session session;
	/** Loaded mails by mail ID. */
	private HashMap<String, Mail> mails = new HashMap<String, Mail>();
	/** Table model of the mail list (one row per mail, see Mail.getAccordingRowInMailList). */
	private MailTableModel tableModel;
	/** Mail selected in the mail list. */
	private Mail selectedMail = null;
	private boolean isInboxFolder = false;
	private boolean isSentFolder = false;
	private boolean isDeletedFolder = false;
	private boolean isDraftsFolder = false;
	private boolean isSpamFolder = false;
	private boolean isSharedFolder = false;
	private boolean isSystemFolder = false;
	/** true: the mails were loaded from the server. */
	private boolean hasBeenLoaded = false;
	/** true: the new mails info of the folder is removed once its mails are loaded. */
	private boolean newMailsInfoShouldBeRemoved = false;

	/**
	 * Constructs a folder node.
	 * @param folderID ID of the folder ("" = root node).
	 * @param folderName Name of the folder (account name for the root node).
	 * @param numberOfUnreadMails Number of unread mails.
	 * @param session Session the folder belongs to.
	 * @return The constructed MailFolder instance.
	 */
	public static MailFolder construct(String folderID, String folderName, int numberOfUnreadMails, Session session)
	{
		MailFolder folder = new MailFolder();
		folder.folderID = folderID;
		folder.folderName = folderName;
		folder.numberOfUnreadMails = numberOfUnreadMails;
		folder.session = session;
		folder.tableModel = new MailTableModel(0, 8);
		setColumnIdentifiers(folder);
		return folder;
	}

	private static void setColumnIdentifiers(MailFolder folder)
	{
		try
		{
			folder.tableModel.setColumnIdentifiers(GeneralHelper.getMailListTableHeaders(folder.isSentFolder || folder.isDraftsFolder, folder.session));
		}
		catch (Throwable t)
		{
		}
	}

	private static Vector<Object> createRow(Mail mail, MailFolder folder)
	{
		Vector<Object> row = new Vector<Object>();
		row.add(Mail.getWasReplied(mail));
		row.add(Mail.getWasRead(mail));
		row.add(Mail.getWasForwarded(mail));
		row.add(Mail.getHasAttachments(mail));
		if (folder.isSentFolder || folder.isDraftsFolder)
		{
			row.add(Mail.getRecipientOrRecipientAddress(mail));
		}
		else
		{
			row.add(Mail.getSenderOrSenderAddress(mail));
		}
		row.add(mail);
		row.add(Mail.getMailDate(mail));
		row.add(Mail.getMailSize(mail));
		return row;
	}

	/** Adds the mails to the folder and to its mail list (unread mails increase the unread counter). */
	public static void addMails(ArrayList<Mail> mailsToAdd, MailFolder folder)
	{
		synchronized (folder)
		{
			for (Mail mail : mailsToAdd)
			{
				Mail.setParentFolder(folder, mail);
				Mail oldMail = folder.mails.put(Mail.getMailID(mail), mail);
				if (oldMail != null)
				{
					removeRow(oldMail, folder);
				}
				else if (!Mail.getWasRead(mail))
				{
					folder.numberOfUnreadMails++;
				}
				Vector<Object> row = createRow(mail, folder);
				Mail.setAccordingRowInMailList(row, mail);
				folder.tableModel.addRow(row);
			}
		}
	}

	private static void removeRow(Mail mail, MailFolder folder)
	{
		Vector<?> row = Mail.getAccordingRowInMailList(mail);
		if (row == null)
		{
			return;
		}
		int index = folder.tableModel.getDataVector().indexOf(row);
		if (index >= 0)
		{
			folder.tableModel.removeRow(index);
		}
	}

	/** Removes the mail from the folder and from its mail list. */
	public static void removeMail(Mail mailToRemove, MailFolder folder)
	{
		synchronized (folder)
		{
			Mail mail = folder.mails.remove(Mail.getMailID(mailToRemove));
			if (mail == null)
			{
				mail = mailToRemove;
			}
			removeRow(mail, folder);
			if (!Mail.getWasRead(mail) && folder.numberOfUnreadMails > 0)
			{
				folder.numberOfUnreadMails--;
			}
			if (folder.selectedMail == mail || folder.selectedMail == mailToRemove)
			{
				folder.selectedMail = null;
			}
		}
	}

	/** Removes the mails with these IDs from the folder and from its mail list. */
	public static void removeMails(ArrayList<String> mailIDs, MailFolder folder)
	{
		synchronized (folder)
		{
			for (String mailID : mailIDs)
			{
				Mail mail = folder.mails.get(mailID);
				if (mail != null)
				{
					removeMail(mail, folder);
				}
			}
		}
	}

	/** Removes all mails (a new map, so a map got before stays unchanged) before reloading. */
	public static void resetFolder(MailFolder folder)
	{
		synchronized (folder)
		{
			folder.mails = new HashMap<String, Mail>();
			folder.tableModel.setRowCount(0);
			folder.numberOfUnreadMails = 0;
			folder.hasBeenLoaded = false;
		}
	}

	public static Mail getMailByID(String mailID, MailFolder folder)
	{
		synchronized (folder)
		{
			return folder.mails.get(mailID);
		}
	}

	/** Loaded mails by mail ID (synchronize on the folder while iterating). */
	public static HashMap<String, Mail> getMails(MailFolder folder)
	{
		return folder.mails;
	}

	/** Decreases (mail was read) or increases (mail was set unread) the unread counter. */
	public static void updateNumberOfUnreadMails(boolean wasRead, MailFolder folder)
	{
		if (folder == null)
		{
			return;
		}
		synchronized (folder)
		{
			if (wasRead)
			{
				if (folder.numberOfUnreadMails > 0)
				{
					folder.numberOfUnreadMails--;
				}
			}
			else
			{
				folder.numberOfUnreadMails++;
			}
		}
	}

	public static String getFolderID(MailFolder folder) { return folder.folderID; }

	public static String getFolderName(MailFolder folder) { return folder.folderName; }

	public static void setFolderName(String folderName, MailFolder folder) { folder.folderName = folderName; }

	public static int getNumberOfUnreadMails(MailFolder folder) { return folder.numberOfUnreadMails; }

	public static void setNumberOfUnreadMails(int numberOfUnreadMails, MailFolder folder) { folder.numberOfUnreadMails = numberOfUnreadMails; }

	public static Session getSession(MailFolder folder) { return folder.session; }

	public static MailTableModel getTableModel(MailFolder folder) { return folder.tableModel; }

	public static Mail getSelectedMail(MailFolder folder) { return folder.selectedMail; }

	public static void setSelectedMail(Mail selectedMail, MailFolder folder) { folder.selectedMail = selectedMail; }

	public static boolean getHasBeenLoaded(MailFolder folder) { return folder.hasBeenLoaded; }

	public static void setHasBeenLoaded(boolean hasBeenLoaded, MailFolder folder) { folder.hasBeenLoaded = hasBeenLoaded; }

	public static boolean getNewMailsInfoShouldBeRemoved(MailFolder folder) { return folder.newMailsInfoShouldBeRemoved; }

	public static void setNewMailsInfoShouldBeRemoved(boolean newMailsInfoShouldBeRemoved, MailFolder folder) { folder.newMailsInfoShouldBeRemoved = newMailsInfoShouldBeRemoved; }

	public static boolean getIsInboxFolder(MailFolder folder) { return folder.isInboxFolder; }

	public static void setIsInboxFolder(boolean isInboxFolder, MailFolder folder) { folder.isInboxFolder = isInboxFolder; }

	public static boolean getIsSentFolder(MailFolder folder) { return folder.isSentFolder; }

	public static void setIsSentFolder(boolean isSentFolder, MailFolder folder)
	{
		folder.isSentFolder = isSentFolder;
		setColumnIdentifiers(folder);
	}

	public static boolean getIsDeletedFolder(MailFolder folder) { return folder.isDeletedFolder; }

	public static void setIsDeletedFolder(boolean isDeletedFolder, MailFolder folder) { folder.isDeletedFolder = isDeletedFolder; }

	public static boolean getIsDraftsFolder(MailFolder folder) { return folder.isDraftsFolder; }

	public static void setIsDraftsFolder(boolean isDraftsFolder, MailFolder folder)
	{
		folder.isDraftsFolder = isDraftsFolder;
		setColumnIdentifiers(folder);
	}

	public static boolean getIsSpamFolder(MailFolder folder) { return folder.isSpamFolder; }

	public static void setIsSpamFolder(boolean isSpamFolder, MailFolder folder) { folder.isSpamFolder = isSpamFolder; }

	public static boolean getIsSharedFolder(MailFolder folder) { return folder.isSharedFolder; }

	public static void setIsSharedFolder(boolean isSharedFolder, MailFolder folder) { folder.isSharedFolder = isSharedFolder; }

	public static boolean getIsSystemFolder(MailFolder folder) { return folder.isSystemFolder; }

	public static void setIsSystemFolder(boolean isSystemFolder, MailFolder folder) { folder.isSystemFolder = isSystemFolder; }

	/** The folder name (the root node shows the account name). */
	@Override
	public String toString()
	{
		return this.folderName;
	}
}
