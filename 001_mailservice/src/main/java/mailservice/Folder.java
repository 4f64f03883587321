package mailservice;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TreeMap;

public class Folder
{
	private boolean isSystemFolder;
	private Folder parentFolder;
	
	private TreeMap<FBMSString, Folder> subFolders;
	private HashMap<FBMSString, FolderMailInfo> mails;
	
	private FBMSString folderName;
	private FBMSString folderPath;
	private FBMSString folderID;
	
	private long numberOfBytes;
	private int numberOfUnreadMails;
	
	public Folder()
	{
		isSystemFolder = false;
		parentFolder = null;
		
		subFolders = new TreeMap<FBMSString, Folder>();
		mails = new HashMap<FBMSString, FolderMailInfo>();
		
		folderName = FBMSString.emptyString;
		folderPath = FBMSString.emptyString;
		folderID = GeneralHelper.getNewGUID2();
		
		numberOfBytes = 0;
		numberOfUnreadMails = 0;
	}
	
	public static Folder construct(FBMSString folderPath, Folder parentFolder)
	{
		Folder folder = new Folder();
		
		folder.folderPath = folderPath;
        folder.folderName = FBMSString.getFolderName(folderPath);
        folder.parentFolder = parentFolder;
		
		return folder;
	}
	
	@Override
	public String toString()
    {
		return folderName.toString();
    }
	
	public static boolean getIsSystemFolder(Folder folder)
    {
        return folder.isSystemFolder;
    }

    public static void setIsSystemFolder(boolean isSystemFolder, Folder folder)
    {
    	folder.isSystemFolder = isSystemFolder;
    }

    public static long getNumberOfBytes(Folder folder)
    {
        return folder.numberOfBytes;
    }

    public static FBMSString getFolderName(Folder folder)
    {
        return folder.folderName;
    }

    public static FBMSString getFolderID(Folder folder)
    {
        return folder.folderID;
    }

    public static int getNumberOfMails(Folder folder)
    {
        return folder.mails.size();
    }
	
	public static void resetFolder(Folder folder)
	{
		synchronized (folder)
		{
			folder.subFolders = new TreeMap<FBMSString, Folder>();
			folder.mails = new HashMap<FBMSString, FolderMailInfo>();
		
			folder.numberOfBytes = 0;
			folder.numberOfUnreadMails = 0;
		}
	}
	
	public static void addFolder(Folder folderToAdd, Folder folder)
	{
		synchronized (folder)
		{
			folder.subFolders.put(folderToAdd.folderName, folderToAdd);
		}
	}
	
	public static void removeFolder(Folder folderToRemove, Folder folder)
	{
		synchronized (folder)
		{
			folder.subFolders.remove(folderToRemove.folderName);
		}
	}
	
	public static Folder getParentFolder(Folder folder)
	{
		return folder.parentFolder;
	}
	
	public static boolean hasSubFolders(Folder folder)
    {
        return folder.subFolders.size() > 0;
    }
	
	public static int getNumberOfUnreadMails(Folder folder)
	{
		return folder.numberOfUnreadMails;
	}

    public static void setNumberOfUnreadMails(int numberOfUnreadMails, Folder folder)
    {
    	folder.numberOfUnreadMails = numberOfUnreadMails;
    }
    
    public static TreeMap<FBMSString, Folder> getSubFolders(Folder folder)
    {
    	return folder.subFolders;
    }
    
    public static void setFolderPath(FBMSString folderPath, Folder folder)
    {
    	folder.folderPath = folderPath;
        folder.folderName = FBMSString.getFolderName(folderPath);
    }
    
    public static void updateFolderPathAndSubfolders(FBMSString newParentFolderPath, HashMap<FBMSString, Folder> aFolders, FBMSStringBuilder sb, Folder folder)
    {
        aFolders.remove(folder.folderPath);

        if (newParentFolderPath.isEmpty())
            folder.folderPath = folder.folderName;
        else
        {
            sb.setLength(0);
            sb.append(newParentFolderPath).append('\u0001').append(folder.folderName);

            folder.folderPath = FBMSStringBuilder.toFBMSString(sb);
        }

        aFolders.put(folder.folderPath, folder);

        for (Folder subFolder : folder.subFolders.values())
            updateFolderPathAndSubfolders(folder.folderPath, aFolders, sb, subFolder);
    }
    
    public static void updateFolderPathAndSubfolders(FBMSString newParentFolderPath, FBMSStringBuilder sb, Folder folder)
    {
        if (newParentFolderPath.isEmpty())
            folder.folderPath = folder.folderName;
        else
        {
            sb.setLength(0);
            sb.append(newParentFolderPath).append('\u0001').append(folder.folderName);

            folder.folderPath = FBMSStringBuilder.toFBMSString(sb);
        }

        for (Folder subFolder : folder.subFolders.values())
            updateFolderPathAndSubfolders(folder.folderPath, sb, subFolder);
    }
    
    public static FBMSString getFolderPath(Folder folder)
    {
        return folder.folderPath;
    }

    public static void setParentFolder(Folder parentFolder, Folder folder)
    {
    	folder.parentFolder = parentFolder;
    }
	
	public static void deleteMailsPOP3Processing(HashSet<FBMSString> mailIDStrs, Folder inboxFolder, MailServiceAccount account, FBMSStringBuilder sb) throws Throwable
	{
		int numberOfDeletedMails = 0;
		long numberOfBytesDeleted = 0;
		
		sb.setLength(0);
		sb.append("md").append(inboxFolder.folderPath).append('\u0002');
		int allLen = sb.length();
		
		ArrayList<MailInfo> mailsToDelete = new ArrayList<MailInfo>();
		
		for (FBMSString mailIDStr : mailIDStrs)
		{
			FolderMailInfo fMailInfo = inboxFolder.mails.remove(mailIDStr);
			
			if (fMailInfo == null)
				continue;
			
			sb.append(mailIDStr).append('\u0003');
			numberOfDeletedMails++;
			
			long currentFileSize = FolderMailInfo.getFileSizeInBytes(fMailInfo);
            
            MailInfo mailInfo = FolderMailInfo.getRefMailInfo(fMailInfo);
            
            if (MailInfo.decreaseRefCounter(mailInfo))
            {
                mailsToDelete.add(mailInfo);
                numberOfBytesDeleted += currentFileSize;
            }
            
            if (!FolderMailInfo.getWasRead(fMailInfo))
            	inboxFolder.numberOfUnreadMails--;
            
            inboxFolder.numberOfBytes -= currentFileSize;
		}
		
		if (numberOfDeletedMails > 0)
        {
            if (!mailsToDelete.isEmpty())
                GeneralHelper.registerMailsForDeleting(account, mailsToDelete);

            // an empty ID list in the change string stands for all mails of the folder
            if (inboxFolder.mails.isEmpty())
                sb.setLength(allLen);

            sb.append('\u0000');
            
            final ByteBuffer bBuffer = FBMSStringBuilder.getBufferUTF8(sb);
            MailServiceAccount.appendChangeString(bBuffer.array(), bBuffer.limit(), account);
            
            MailServiceAccount.decreaseUsedStorageInByte(numberOfBytesDeleted, account);
        }
	}
	
	public static FolderMailInfo addMail(FBMSString guid, FolderMailInfo fMailInfo, Folder folder)
	{
		synchronized (folder)
		{
			folder.mails.put(guid, fMailInfo);
			
			if (!FolderMailInfo.getWasRead(fMailInfo))
				folder.numberOfUnreadMails++;
			
			folder.numberOfBytes += (long) FolderMailInfo.getFileSizeInBytes(fMailInfo);
		}
		
		return fMailInfo;
	}
	
	public static void replaceMailInDraftsFolder(FolderMailInfo mailToReplace, FolderMailInfo mailToReplaceWith, Folder draftsFolder) //containing the updated values.
	{
		synchronized (draftsFolder)
		{
			draftsFolder.mails.remove(FolderMailInfo.getID(mailToReplace));
			
			if (!FolderMailInfo.getWasRead(mailToReplace))
				draftsFolder.numberOfUnreadMails--;
			
			draftsFolder.numberOfBytes -= (long) FolderMailInfo.getFileSizeInBytes(mailToReplace);
			
			draftsFolder.mails.put(FolderMailInfo.getID(mailToReplaceWith), mailToReplaceWith);
			
			if (!FolderMailInfo.getWasRead(mailToReplaceWith))
				draftsFolder.numberOfUnreadMails++;
			
			draftsFolder.numberOfBytes += (long) FolderMailInfo.getFileSizeInBytes(mailToReplaceWith);
		}
	}
	
	public static void deleteMails(ArrayList<FBMSString> mailIDStrs, Folder folderToDeleteFrom, MailServiceAccount account, FBMSStringBuilder sb) throws Throwable
	{
		int numberOfDeletedMails = 0;
		long numberOfBytesDeleted = 0;
		
		ArrayList<MailInfo> mailsToDelete = new ArrayList<MailInfo>();
		
		synchronized (folderToDeleteFrom)
		{ 
			sb.setLength(0);
			sb.append("md").append(folderToDeleteFrom.folderPath).append('\u0002');
			int allLen = sb.length();
			
			for (FBMSString mailIDStr : mailIDStrs)
			{
				FolderMailInfo fMailInfo = folderToDeleteFrom.mails.remove(mailIDStr);
				
				if (fMailInfo == null)
					continue;
				
				sb.append(mailIDStr).append('\u0003');
				numberOfDeletedMails++;
				
				long currentFileSize = FolderMailInfo.getFileSizeInBytes(fMailInfo);
	            
	            MailInfo mailInfo = FolderMailInfo.getRefMailInfo(fMailInfo);
	            
	            if (MailInfo.decreaseRefCounter(mailInfo))
	            {
	                mailsToDelete.add(mailInfo);
	                numberOfBytesDeleted += currentFileSize;
	            }
				
	            if (!FolderMailInfo.getWasRead(fMailInfo))
	            	folderToDeleteFrom.numberOfUnreadMails--;
	            
	            folderToDeleteFrom.numberOfBytes -= currentFileSize;
			}
			
			if (numberOfDeletedMails > 0)
            {
                if (!mailsToDelete.isEmpty())
                    GeneralHelper.registerMailsForDeleting(account, mailsToDelete);
 
                if (folderToDeleteFrom.mails.isEmpty())
                    sb.setLength(allLen);
 
                sb.append('\u0000');
                
                final ByteBuffer bBuffer = FBMSStringBuilder.getBufferUTF8(sb);
                MailServiceAccount.appendChangeString(bBuffer.array(), bBuffer.limit(), account);
                
                MailServiceAccount.decreaseUsedStorageInByte(numberOfBytesDeleted, account);
            }
		}
	}
	
	public static boolean moveMails(ArrayList<FBMSString> mailIDStrs, Folder fromFolder, Folder toFolder, boolean addSenderAddressesToWhitelist, MailServiceAccount account, FBMSStringBuilder notifySB) throws Throwable
	{
		FBMSStringBuilder sb = FBMSStringBuilder.construct();

		sb.append("mm").append(fromFolder.folderPath).append('\u0002').append(toFolder.folderPath).append('\u0002');
		int allLen = sb.length();
		
		notifySB.setLength(0);
		notifySB.append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><notifyResponse xmlns=\"http://FB-MailService/notify\"><mailsMovedNotification xmlns=\"\"><fromFolderID xmlns=\"\">").append(fromFolder.folderID);
		notifySB.append("</fromFolderID><toFolderID xmlns=\"\">").append(toFolder.folderID).append("</toFolderID>");
		
		HashSet<MailAddress> fromAddresses = null;
		
		if (addSenderAddressesToWhitelist)
			fromAddresses = new HashSet<MailAddress>();

		int currentFileSize = 0;
		int numberOfMovedMails = 0;
        boolean storageQuotaWouldBeExceeded = false;
		
		synchronized (fromFolder) //nested synch //order of synch: first fromFolder, then toFolder
		{
			synchronized (toFolder)
			{
				for (FBMSString mailIDStr : mailIDStrs)
				{
					FolderMailInfo fMailInfo = fromFolder.mails.remove(mailIDStr);
					
					if (fMailInfo == null)
						continue;
					
					currentFileSize = FolderMailInfo.getFileSizeInBytes(fMailInfo);
                    
					numberOfMovedMails++;
					
					sb.append(mailIDStr).append('\u0003');
					
					if (addSenderAddressesToWhitelist)
						fromAddresses.add(MailAddress.construct(MailInfo.getSenderAddress(FolderMailInfo.getRefMailInfo(fMailInfo))));
					
					if (!FolderMailInfo.getWasRead(fMailInfo))
						fromFolder.numberOfUnreadMails--;
					
					fromFolder.numberOfBytes -= currentFileSize;
					
					toFolder.mails.put(mailIDStr, fMailInfo);
					
					if (!FolderMailInfo.getWasRead(fMailInfo))
						toFolder.numberOfUnreadMails++;
					
					toFolder.numberOfBytes += currentFileSize;
					
					notifySB.append("<movedMailID xmlns=\"\">").append(mailIDStr).append("</movedMailID>");
				}
				
				if (numberOfMovedMails > 0)
                {
                    if (fromFolder.mails.isEmpty())
                        sb.setLength(allLen);
                    
                    sb.append('\u0000');
                    
                    final ByteBuffer bBuffer = FBMSStringBuilder.getBufferUTF8(sb);
                    MailServiceAccount.appendChangeString(bBuffer.array(), bBuffer.limit(), account);
                    
                    notifySB.append("<usedStorageInByte xmlns=\"\">").append(MailServiceAccount.getUsedStorageInByte(account));
                    
                    notifySB.append("</usedStorageInByte><numberOfUnreadMailsFromFolder xmlns=\"\">").append(fromFolder.numberOfUnreadMails);
                    notifySB.append("</numberOfUnreadMailsFromFolder><numberOfUnreadMailsToFolder xmlns=\"\">").append(toFolder.numberOfUnreadMails).append("</numberOfUnreadMailsToFolder></mailsMovedNotification></notifyResponse></s:Body></s:Envelope>");
                    
                    MailServiceAccount.notifyAllSessions(account, FBMSStringBuilder.getBufferUTF8Deflated(notifySB));
                }
			}
		}
		
		if (addSenderAddressesToWhitelist)
			GeneralHelper.addAddressesToList(false, fromAddresses, account, sb);
		
		return storageQuotaWouldBeExceeded;
	}
	
	private static void appendMailInfo(FolderMailInfo fMailInfo, FBMSStringBuilder sb)
	{
		MailInfo mailInfo = FolderMailInfo.getRefMailInfo(fMailInfo);
		
		sb.append("<addedMail xmlns=\"\"><mailID xmlns=\"\">").append(FolderMailInfo.getID(fMailInfo)).append("</mailID><senderAddress xmlns=\"\">");
		FBMSString.escapeCharactersAndAppend(MailInfo.getSenderAddress(mailInfo), sb);
		sb.append("</senderAddress>");
		
		sb.append("<sender xmlns=\"\">");
		FBMSString.escapeCharactersAndAppend(MailInfo.getSender(mailInfo), sb);
		sb.append("</sender>");
		
		sb.append("<recipientAddress xmlns=\"\">");
		FBMSString.escapeCharactersAndAppend(MailInfo.getRecipientAddress(mailInfo), sb);
		sb.append("</recipientAddress>");
		
		sb.append("<recipient xmlns=\"\">");
		FBMSString.escapeCharactersAndAppend(MailInfo.getRecipient(mailInfo), sb);
		sb.append("</recipient>");
		
		sb.append("<to xmlns=\"\">");
		FBMSString.escapeCharactersAndAppend(MailInfo.getTo(mailInfo), sb);
		sb.append("</to>");
		
		sb.append("<cc xmlns=\"\">");
		FBMSString.escapeCharactersAndAppend(MailInfo.getCC(mailInfo), sb);
		sb.append("</cc>");
		
		sb.append("<bcc xmlns=\"\">");
		FBMSString.escapeCharactersAndAppend(MailInfo.getBCC(mailInfo), sb);
		sb.append("</bcc>");
		
		sb.append("<subject xmlns=\"\">");
		FBMSString.escapeCharactersAndAppend(MailInfo.getSubject(mailInfo), sb);
		sb.append("</subject>");
		
		sb.append("<dateOfMail xmlns=\"\">");
		GeneralHelper.appendISODateTimeString((MailInfo.getMailDate(mailInfo)), sb);
		sb.append("</dateOfMail>");
		
		sb.append("<mailSizeInByte xmlns=\"\">").append(MailInfo.getFileSizeInBytes(mailInfo)).append("</mailSizeInByte>");
		
		sb.append("<wasReplied xmlns=\"\">").append(GeneralHelper.getStringRepresentationToLower(FolderMailInfo.getWasReplied(fMailInfo))).append("</wasReplied>");
		sb.append("<wasForwarded xmlns=\"\">").append(GeneralHelper.getStringRepresentationToLower(FolderMailInfo.getWasForwarded(fMailInfo))).append("</wasForwarded>");
		
		sb.append("<wasRead xmlns=\"\">").append(GeneralHelper.getStringRepresentationToLower(FolderMailInfo.getWasRead(fMailInfo))).append("</wasRead>");
		
		Attachment[] attachments = MailInfo.getAttachments(mailInfo);
		
		if (attachments != null)
		{
			for (Attachment att : attachments)
			{
				sb.append("<attachment xmlns=\"\"><nameOrFilename xmlns=\"\">");
				FBMSString.escapeCharactersAndAppend(att.nameOrFilename, sb);
				sb.append("</nameOrFilename><fileSizeInByte xmlns=\"\">").append(att.fileSizeInByte).append("</fileSizeInByte></attachment>");
			}
		}
		
		sb.append("</addedMail>");
	}
	
	public static void copyMails(ArrayList<FBMSString> mailIDStrs, Folder fromFolder, Folder toFolder, MailServiceAccount account, FBMSStringBuilder notifySB) throws Throwable
	{
		int numberOfCopiedMails = 0;
		FBMSStringBuilder sb = FBMSStringBuilder.construct();
		sb.append("mc").append(fromFolder.folderPath).append('\u0002').append(toFolder.folderPath).append('\u0002');
		int allLen = sb.length();

		notifySB.setLength(0);
		notifySB.append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><notifyResponse xmlns=\"http://FB-MailService/notify\"><mailsAddedNotification xmlns=\"\"><addedToFolderID xmlns=\"\">").append(toFolder.folderID).append("</addedToFolderID>");
		
		synchronized (fromFolder) //nested synch //order of synch: first fromFolder, then toFolder; (obtain locks (monitors) in same order)
		{
			synchronized (toFolder)
			{
				int numberOfMailsBefore = fromFolder.mails.size();
				
				for (FBMSString mailIDStr : mailIDStrs)
				{
					FolderMailInfo fMailInfo = fromFolder.mails.get(mailIDStr);
					
					if (fMailInfo == null)
						continue;
					
					long currentFileSize = FolderMailInfo.getFileSizeInBytes(fMailInfo);
					
					numberOfCopiedMails++;
					
					sb.append(mailIDStr).append('\u0003');
					
					FBMSString refID = MailInfo.getRefID((FolderMailInfo.getRefMailInfo(fMailInfo)));
					
					FolderMailInfo copiedFolderMailInfo = FolderMailInfo.construct(refID, fMailInfo);
					
					toFolder.mails.put(refID, copiedFolderMailInfo);
					
					if (!FolderMailInfo.getWasRead(fMailInfo))
						toFolder.numberOfUnreadMails++;
					
					toFolder.numberOfBytes += currentFileSize;
					
			    	appendMailInfo(copiedFolderMailInfo, notifySB);
				}
				
				if (numberOfCopiedMails > 0)
	            {
	                if (numberOfCopiedMails == numberOfMailsBefore)
	                    sb.setLength(allLen);
	 
	                sb.append('\u0000');
	                
	                final ByteBuffer bBuffer = FBMSStringBuilder.getBufferUTF8(sb);
	                MailServiceAccount.appendChangeString(bBuffer.array(), bBuffer.limit(), account);
	                
	                notifySB.append("<usedStorageInByte xmlns=\"\">").append(MailServiceAccount.getUsedStorageInByte(account));
	                notifySB.append("</usedStorageInByte><numberOfMails xmlns=\"\">").append(toFolder.mails.size()).append("</numberOfMails><numberOfUnreadMails xmlns=\"\">").append(toFolder.numberOfUnreadMails).append("</numberOfUnreadMails><numberOfBytes xmlns=\"\">").append(toFolder.numberOfBytes).append("</numberOfBytes></mailsAddedNotification></notifyResponse></s:Body></s:Envelope>");
	                MailServiceAccount.notifyAllSessions(account, FBMSStringBuilder.getBufferUTF8Deflated(notifySB));
	            }
			}
		}
	}
	
	public static void setWasRead(ArrayList<FBMSString> mailIDStrs, boolean wasRead, MailServiceAccount account, FBMSStringBuilder sb, Folder folder) throws Throwable
	{
		synchronized (folder)
		{
			boolean save = false;
			
			sb.setLength(0);
			sb.append("ms").append(folder.folderPath).append('\u0002').append(wasRead ? "t" : "").append('\u0002');
			int allLen = sb.length();
			
			int counter = 0;
			
			for (FBMSString mailIDStr : mailIDStrs)
			{
				FolderMailInfo fMailInfo = folder.mails.get(mailIDStr);
				
				if (fMailInfo == null)
					continue;
				else if (FolderMailInfo.getWasRead(fMailInfo) == wasRead)
					continue;
				
				save = true;
				counter++;
				
				FolderMailInfo.setWasRead(wasRead, fMailInfo);
				sb.append(mailIDStr).append('\u0003');
				
				if (wasRead)
					folder.numberOfUnreadMails--;
				else
					folder.numberOfUnreadMails++;
			}
			
			if (save)
	        {
	            if (((folder.numberOfUnreadMails == 0 || folder.numberOfUnreadMails == folder.mails.size())) && counter > 10)
	                sb.setLength(allLen);

	            sb.append('\u0000');
	            
	            final ByteBuffer bBuffer = FBMSStringBuilder.getBufferUTF8(sb);
	            MailServiceAccount.appendChangeString(bBuffer.array(), bBuffer.limit(), account);
	        }
		}
	}
	
	public static void setWasReplied(FBMSString id, MailServiceAccount account, FBMSStringBuilder sb, Folder folder) throws Throwable
	{
		synchronized (folder)
		{
			FolderMailInfo fMailInfo = folder.mails.get(id);
			
			if (fMailInfo == null)
				return;
			
			if (FolderMailInfo.getWasReplied(fMailInfo))
				return;
			
			FolderMailInfo.setWasReplied(fMailInfo);
			
			sb.setLength(0);
			sb.append("mr").append(folder.folderPath).append('\u0002').append(id).append('\u0000');
			
			final ByteBuffer bBuffer = FBMSStringBuilder.getBufferUTF8(sb);
			MailServiceAccount.appendChangeString(bBuffer.array(), bBuffer.limit(), account);
		}
	}
	
	public static void setWasForwarded(FBMSString id, MailServiceAccount account, FBMSStringBuilder sb, Folder folder) throws Throwable
	{
		synchronized (folder)
		{
			FolderMailInfo fMailInfo = folder.mails.get(id);
			
			if (fMailInfo == null)
				return;
			
			if (FolderMailInfo.getWasForwarded(fMailInfo))
				return;
			
			FolderMailInfo.setWasForwarded(fMailInfo);
			
			sb.setLength(0);
			sb.append("mf").append(folder.folderPath).append('\u0002').append(id).append('\u0000');
			
			final ByteBuffer bBuffer = FBMSStringBuilder.getBufferUTF8(sb);
			MailServiceAccount.appendChangeString(bBuffer.array(), bBuffer.limit(), account);
		}
	}
	
	public static void saveMail(FBMSString id, Mail mailToSave, MailServiceAccount account, FBMSStringBuilder sb, Folder folder) throws Throwable
	{
		synchronized (folder)
		{
			FolderMailInfo fMailInfo = folder.mails.get(id);
			
			if (fMailInfo == null)
				return;
			
			final int oldFileSize = FolderMailInfo.getFileSizeInBytes(fMailInfo);
			
			folder.numberOfBytes -= oldFileSize;
			
			MailInfo refMailInfo = FolderMailInfo.getRefMailInfo(fMailInfo);
			
			File destinationFile = MailInfo.getMailFile(refMailInfo);
			
			FileOutputStream fs = null;
			
			MailContent content = Mail.getMailContent(mailToSave);
			int totalDestinationFileSize;
			
			try
			{
		        fs = new FileOutputStream(destinationFile);
		        
		        totalDestinationFileSize = MailContent.writeToWithoutReturnPathEncDefl(fs, id, account, content);
		    }
			catch (Throwable ex)
			{
				try { fs.close(); }
				catch (Throwable e) { }
				
				throw new Throwable(ex);
			}
			
			try { fs.close(); }
			catch (Throwable e) { }
		    
		    MailServiceAccount.decreaseUsedStorageInByte(oldFileSize, account);
		    MailServiceAccount.increaseUsedStorageInByte(totalDestinationFileSize, account);
		    
		    MailInfo.update(totalDestinationFileSize, mailToSave, sb, refMailInfo);
		    
		    MailServiceAccount.saveMailUpdate(refMailInfo, account);
			
		    folder.numberOfBytes += totalDestinationFileSize;
		    
		    GeneralHelper.conductMailChangedNotification(fMailInfo, folder, id, account, sb);
		}
	}
	
	public static Object getMailAndReturn(FBMSString mailIDStr, Folder folder, MailServiceAccount account, HTTPProcessing httpProcessing) throws Throwable
	{
		synchronized (folder)
		{
			FolderMailInfo fMailInfo = folder.mails.get(mailIDStr);
			
			if (fMailInfo == null)
				return HTTPProcessing.getErrorPage(400, GeneralHelper.getTextInLanguage(null, 738, new Object[] { mailIDStr }), httpProcessing);
			
			MailInfo mailInfo = FolderMailInfo.getRefMailInfo(fMailInfo);
	        
	        if (!HTTPProcessing.handleGETMailFileExists(mailInfo, httpProcessing))
	        	return null;
	        
	        return HTTPProcessing.returnMail(mailInfo, account, httpProcessing);
		}
	}
	
	public static Object getMailHeaderAndReturn(FBMSString mailIDStr, Folder folder, MailServiceAccount account, HTTPProcessing httpProcessing) throws Throwable
	{
		synchronized (folder)
		{
			FolderMailInfo fMailInfo = folder.mails.get(mailIDStr);
			
			if (fMailInfo == null)
				return HTTPProcessing.getErrorPage(400, GeneralHelper.getTextInLanguage(null, 738, new Object[] { mailIDStr }), httpProcessing);
			
			MailInfo mailInfo = FolderMailInfo.getRefMailInfo(fMailInfo);
	        
	        return HTTPProcessing.returnMailHeader(mailIDStr, folder, mailInfo, account, httpProcessing);
		}
	}
	
	public static Object getMailPlainAndReturn(FBMSString mailIDStr, Folder folder, HTTPProcessing httpProcessing) throws Throwable
	{
		synchronized (folder)
		{
			FolderMailInfo fMailInfo = folder.mails.get(mailIDStr);
			
			if (fMailInfo == null)
				return HTTPProcessing.getErrorPage(400, GeneralHelper.getTextInLanguage(null, 738, new Object[] { mailIDStr }), httpProcessing);
			
			MailInfo mailInfo = FolderMailInfo.getRefMailInfo(fMailInfo);
	        
	        if (!HTTPProcessing.handleGETMailPlain(mailInfo, MailInfo.getPlainTextContent(mailInfo), httpProcessing))
	        	return null;
	        
	        return HTTPProcessing.returnMailPlain(MailInfo.getPlainTextContent(mailInfo), httpProcessing);
		}
	}
	
	public static FolderMailInfo getMail(FBMSString mailID, Folder folder)
	{
		synchronized (folder)
		{
			return folder.mails.get(mailID);
		}
	}
	
	public static HashMap<FBMSString, FolderMailInfo> getMails(Folder folder)
    {
        return folder.mails;
    }
	
	public static void copyMailsUnsynced(FBMSString mailIDList, Folder fromFolder, Folder toFolder)
    {
        if (mailIDList.isEmpty())
        {
            copyAllMailsUnsynced(fromFolder, toFolder);
            return;
        }

        ArrayList<FBMSString> mailIDs = FBMSString.nonRegexSplit(mailIDList, GeneralHelper.sep3Str);

        for (FBMSString mailID : mailIDs)
        {
        	FolderMailInfo fMailInfo = fromFolder.mails.get(mailID);
          
            if (fMailInfo == null)
                continue;
            
            FBMSString refID = MailInfo.getRefID(FolderMailInfo.getRefMailInfo(fMailInfo));
            
            toFolder.mails.put(refID, FolderMailInfo.construct(refID, fMailInfo));
            
            int currentFilesize = FolderMailInfo.getFileSizeInBytes(fMailInfo);
            
            toFolder.numberOfBytes += currentFilesize;
            
            if (!FolderMailInfo.getWasRead(fMailInfo))
            	toFolder.numberOfUnreadMails++;
        }
    }

    private static void copyAllMailsUnsynced(Folder fromFolder, Folder toFolder)
    {
        HashMap<FBMSString, FolderMailInfo> toFolderMails;
        
        if (fromFolder == toFolder)
            toFolderMails = new HashMap<FBMSString, FolderMailInfo>();
        else toFolderMails = toFolder.mails;

        for (FolderMailInfo fMailInfo : fromFolder.mails.values())
        {
        	FBMSString refID = MailInfo.getRefID(FolderMailInfo.getRefMailInfo(fMailInfo));
        	
            toFolderMails.put(refID, FolderMailInfo.construct(refID, fMailInfo));
            
            int currentFilesize = FolderMailInfo.getFileSizeInBytes(fMailInfo);
            
            toFolder.numberOfBytes += currentFilesize;
            
            if (!FolderMailInfo.getWasRead(fMailInfo))
            	toFolder.numberOfUnreadMails++;
        }

        if (fromFolder == toFolder)
            toFolder.mails.putAll(toFolderMails);
    }
	
	public static void moveMailsUnsynced(FBMSString mailIDList, Folder fromFolder, Folder toFolder)
    {
        if (mailIDList.isEmpty())
        {
            moveAllMailsUnsynced(fromFolder, toFolder);
            return;
        }

        ArrayList<FBMSString> mailIDs = FBMSString.nonRegexSplit(mailIDList, GeneralHelper.sep3Str);
        
        for (FBMSString mailID : mailIDs)
        {
            FolderMailInfo fMailInfo = fromFolder.mails.remove(mailID);

            if (fMailInfo == null)
                continue;
            
            toFolder.mails.put(mailID, fMailInfo);
            
            int currentFilesize = FolderMailInfo.getFileSizeInBytes(fMailInfo);
            
            fromFolder.numberOfBytes -= currentFilesize;
            toFolder.numberOfBytes += currentFilesize;
            
            if (!FolderMailInfo.getWasRead(fMailInfo))
            {
                fromFolder.numberOfUnreadMails--;
                toFolder.numberOfUnreadMails++;
            }
        }
    }

    private static void moveAllMailsUnsynced(Folder fromFolder, Folder toFolder)
    {
        toFolder.mails.putAll(fromFolder.mails);
        
        toFolder.numberOfBytes += fromFolder.numberOfBytes;
        
        toFolder.numberOfUnreadMails += fromFolder.numberOfUnreadMails;
        
        fromFolder.mails = new HashMap<FBMSString, FolderMailInfo>();
        fromFolder.numberOfBytes = 0;
        fromFolder.numberOfUnreadMails = 0;
    }
	
	public static long deleteMailsUnsynced(FBMSString mailIDList, Folder folder, MailServiceAccount account)
    {
        if (mailIDList.isEmpty())
            return deleteAllMailsUnsynced(folder, account);

        ArrayList<FBMSString> mailIDs = FBMSString.nonRegexSplit(mailIDList, GeneralHelper.sep3Str);
        
        ArrayList<MailInfo> mailsToDelete = new ArrayList<MailInfo>();
        
        long numberOfDeletedBytes = 0;

        for (FBMSString mailID : mailIDs)
        {
        	FolderMailInfo fMailInfo = folder.mails.remove(mailID);
        	
            if (fMailInfo == null)
                continue;
            
            MailInfo mailInfo = FolderMailInfo.getRefMailInfo(fMailInfo);
            
            if (MailInfo.decreaseRefCounter(mailInfo))
            {
                numberOfDeletedBytes += (long) MailInfo.getFileSizeInBytes(mailInfo);
                
                mailsToDelete.add(mailInfo);
            }
            
            int currentFilesize = MailInfo.getFileSizeInBytes(mailInfo);
            
            folder.numberOfBytes -= currentFilesize;
            
            if (!FolderMailInfo.getWasRead(fMailInfo))
            	folder.numberOfUnreadMails--;
        }

        if (!mailsToDelete.isEmpty())
            GeneralHelper.registerMailsForDeleting(account, mailsToDelete);
 
        return numberOfDeletedBytes;
    }

    private static long deleteAllMailsUnsynced(Folder folder, MailServiceAccount account)
    {
        ArrayList<MailInfo> mailsToDelete = new ArrayList<MailInfo>();
        
        long numberOfDeletedBytes = 0;

        for (FolderMailInfo fMailInfo : folder.mails.values())
        {
            MailInfo mailInfo = FolderMailInfo.getRefMailInfo(fMailInfo);
            
            if (MailInfo.decreaseRefCounter(mailInfo))
            {
                numberOfDeletedBytes += (long) MailInfo.getFileSizeInBytes(mailInfo);
                
                mailsToDelete.add(mailInfo);
            }
        }

        if (!mailsToDelete.isEmpty())
            GeneralHelper.registerMailsForDeleting(account, mailsToDelete);

        folder.mails = new HashMap<FBMSString, FolderMailInfo>();
        folder.numberOfBytes = 0;
        folder.numberOfUnreadMails = 0;
        
        return numberOfDeletedBytes;
    }
    
    public static void setReadStateUnsynced(FBMSString mailIDList, boolean wasRead, Folder fromFolder)
    {
        if (mailIDList.isEmpty())
        {
            setReadStateForAllUnsynced(wasRead, fromFolder);
            return;
        }

        ArrayList<FBMSString> mailIDs = FBMSString.nonRegexSplit(mailIDList, GeneralHelper.sep3Str);

        for (FBMSString mailID : mailIDs)
        {
            FolderMailInfo fMailInfo = fromFolder.mails.get(mailID);
            
            if (fMailInfo == null)
                continue;
            else if (FolderMailInfo.getWasRead(fMailInfo) == wasRead)
                continue;
            
            FolderMailInfo.setWasRead(wasRead, fMailInfo);

            if (wasRead)
            	fromFolder.numberOfUnreadMails--;
            else fromFolder.numberOfUnreadMails++;
        }
    }

    private static void setReadStateForAllUnsynced(boolean wasRead, Folder folder)
    {
        for (FolderMailInfo fMailInfo : folder.mails.values())
            FolderMailInfo.setWasRead(wasRead, fMailInfo);

        if (wasRead)
        	folder.numberOfUnreadMails = 0;
        else folder.numberOfUnreadMails = folder.mails.size();
    }

    public static Collection<FolderMailInfo> setToNullAndGetMails(Folder folder)
    {
    	folder.parentFolder = null;
        folder.subFolders = null;
        folder.folderPath = null;
        folder.folderID = null;
        folder.folderName = null;
        Collection<FolderMailInfo> mails = folder.mails.values();
        folder.mails = null;
        
        return mails;
    }
    
    public static void getMailsMatchingSearchCriteria(HashMap<Folder, ArrayList<FolderMailInfo>> mailsMatchingSearchCriteria, boolean includeSubFolders, ArrayList<FBMSString> fromSearchStringsToLower, ArrayList<FBMSString> toSearchStringsToLower, ArrayList<FBMSString> subjectSearchStringsToLower, ArrayList<FBMSString> messageBodySearchStringsToLower, boolean before, boolean after, long beforeMailDate, long afterMailDate, boolean mailHasAttachments, ArrayList<FBMSString> fileNamesToLower, Folder folder)
    {
    	synchronized (folder) 
    	{
    		ArrayList<FolderMailInfo> currentMailsMatchingSearchCriteria = mailsMatchingSearchCriteria.get(folder);
    		
    		if (currentMailsMatchingSearchCriteria == null)
    		{
    			currentMailsMatchingSearchCriteria = new ArrayList<FolderMailInfo>();
    			
    			mailsMatchingSearchCriteria.put(folder, currentMailsMatchingSearchCriteria);
    		}
    		
    		for (FolderMailInfo fMailInfo : folder.mails.values())
    		{
    			if (MailInfo.mailMatchesCriteria(fromSearchStringsToLower, toSearchStringsToLower, subjectSearchStringsToLower, messageBodySearchStringsToLower, before, after, beforeMailDate, afterMailDate, mailHasAttachments, fileNamesToLower, FolderMailInfo.getRefMailInfo(fMailInfo)))
    				currentMailsMatchingSearchCriteria.add(fMailInfo);
    		}
    		
    		if (includeSubFolders && Folder.hasSubFolders(folder))
            {
                for (Folder subFolder : folder.subFolders.values())
                    getMailsMatchingSearchCriteria(mailsMatchingSearchCriteria, includeSubFolders, fromSearchStringsToLower, toSearchStringsToLower, subjectSearchStringsToLower, messageBodySearchStringsToLower, before, after, beforeMailDate, afterMailDate, mailHasAttachments, fileNamesToLower, subFolder);
            }
		}
    }
}
