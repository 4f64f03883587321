package webserviceclient;
import java.util.ArrayList;
import java.util.ListIterator;
import javax.swing.JTable;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

public class GeneralHelper {

  public static boolean handleDeleteMail(Mail mailToDelete, Session session) {
    if (mailToDelete == null) return false;
    MailFolder parentFolder = Mail.getParentFolder(mailToDelete);
    if (!MailFolder.getIsDeletedFolder(parentFolder)) {//is not deleted folder, move to deleted folder
      return moveMail(parentFolder, Session.getDeletedFolder(session), null, mailToDelete, session);
    } else { //is deleted folder
      synchronized (parentFolder) {
        try {
          FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
          sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><ns2:deleteMailsRequestParameters xmlns:ns2=\"http://FB-MailService/deleteMails\"><sessionID>").append(Session.getSessionID(session)).append("</sessionID><folderID>").append(MailFolder.getFolderID(parentFolder)).append("</folderID><mailID>").append(Mail.getMailID(mailToDelete)).append("</mailID>");
          sb.append("</ns2:deleteMailsRequestParameters></S:Body></S:Envelope>");
          String response = GeneralHelper.conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "deleteMailsService", session, sb);
          ArrayList<String> postData = GeneralHelper.nonRegexSplit(response, "><");
          ListIterator<String> iterator = postData.listIterator();
          boolean deleted = false;
          long usedStorageInByte = 0;
          String line;
          while (iterator.hasNext()) {
            line = iterator.next();
            if (line.startsWith("deleted xmlns=\"\"")) {
              try {
                 deleted = Boolean.parseBoolean(GeneralHelper.getTagContent(line, "deleted xmlns=\"\">".length(), line.length()-"</deleted".length()));
              } catch (Throwable e1) {
              }
            } else if (line.startsWith("usedStorageInByte xmlns=\"\"")) {
              try {
                usedStorageInByte = Long.parseLong(GeneralHelper.getTagContent(line, "usedStorageInByte xmlns=\"\">".length(), line.length()-"</usedStorageInByte".length()));
              } catch (Throwable e) {
                usedStorageInByte = 0;
              }
            } else if (line.startsWith("/deleteMailsResponse")) {
              break;
            } else if (line.startsWith("faultstring>")) {
              throw GeneralHelper.getException(line, sb);
            }
          }
          if (deleted) {
            MailFolder.removeMail(mailToDelete, parentFolder);
            WebServiceClientForm.nodeChanged(parentFolder, session, WebServiceClientForm.webServiceClientForm);
            Session.setUsedStorageInByte(usedStorageInByte, session);
            WebServiceClientForm.updateStorageQuotaText(session, WebServiceClientForm.webServiceClientForm);
            WebServiceClientForm.updateNumberOfMailsAndSizeText(parentFolder, WebServiceClientForm.webServiceClientForm);
            WebServiceClientForm.handleJTableMailsChanged(WebServiceClientForm.webServiceClientForm);
          }
          return deleted;
        } catch (Throwable e) {
          GeneralHelper.showErrorMessage(session, "deleteMails", e);
          return false;
        }
      }
    }
  }
  
  ///folderToCheck is parentFolder or a sub folder of it
  public static boolean isSubFolderOf(MailFolder parentFolder, MailFolder folderToCheck) {
    for (TreeNode treeNode : folderToCheck.getPath()) {
      MailFolder folderOfPath = (MailFolder) treeNode;
      if (MailFolder.getFolderID(folderOfPath).equals(MailFolder.getFolderID(parentFolder))) return true;
    }
    return false;
  }
  
  ///is or sub folder of deleted folder
  public static boolean isDeletedFolderOrSubFolderOfDeletedFolder(MailFolder folder) {
    for (TreeNode treeNode : folder.getPath()) {
      MailFolder folderOfPath = (MailFolder) treeNode;
      if (MailFolder.getIsDeletedFolder(folderOfPath)) return true;
    }
    return false;
  }
  
  ///is or sub folder of shared folder
  public static boolean isSharedFolderOrSubFolderOfSharedFolder(MailFolder folder) {
    for (TreeNode treeNode : folder.getPath()) {
      MailFolder folderOfPath = (MailFolder) treeNode;
      if (MailFolder.getIsSharedFolder(folderOfPath)) return true;
    }
    return false;
  }

  public static boolean handleDeleteMails(int[] selectedRows, JTable jTableMails, Session session) {
    if (selectedRows.length == 0) return false;
    Mail mailToDelete = getMail(selectedRows[0],jTableMails);
    MailFolder parentFolder = Mail.getParentFolder(mailToDelete);
    if (!isDeletedFolderOrSubFolderOfDeletedFolder(parentFolder)) { //mails are moved to deleted folder
      return moveMails(parentFolder, Session.getDeletedFolder(session), null, selectedRows, jTableMails, session, session);
    } else { //mails are get deleted
      synchronized (parentFolder) {
        try {
          FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
          sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><ns2:deleteMailsRequestParameters xmlns:ns2=\"http://FB-MailService/deleteMails\"><sessionID>").append(Session.getSessionID(session)).append("</sessionID>");
          Mail mail = getMail(selectedRows[0],jTableMails);
          sb.append("<folderID>").append(MailFolder.getFolderID(Mail.getParentFolder(mail))).append("</folderID>");
          for (int rowIndex: selectedRows) {
            sb.append("<mailID>").append(Mail.getMailID(getMail(rowIndex,jTableMails))).append("</mailID>");
          }
          sb.append("</ns2:deleteMailsRequestParameters></S:Body></S:Envelope>");
          String response = GeneralHelper.conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "deleteMailsService", session, sb);
          ArrayList<String> postData = GeneralHelper.nonRegexSplit(response, "><");
          ListIterator<String> iterator = postData.listIterator();
          boolean deleted = false;
          long usedStorageInByte = 0;
          String line;
          while (iterator.hasNext()) {
            line = iterator.next();
            if (line.startsWith("deleted xmlns=\"\"")) {
              try {
                 deleted = Boolean.parseBoolean(GeneralHelper.getTagContent(line, "deleted xmlns=\"\">".length(), line.length()-"</deleted".length()));
              } catch (Throwable e1) {
              }
            } else if (line.startsWith("usedStorageInByte xmlns=\"\"")) {
              try {
                usedStorageInByte = Long.parseLong(GeneralHelper.getTagContent(line, "usedStorageInByte xmlns=\"\">".length(), line.length()-"</usedStorageInByte".length()));
              } catch (Throwable e) {
                usedStorageInByte = 0;
              }
            } else if (line.startsWith("/deleteMailsResponse")) {
              break;
            } else if (line.startsWith("faultstring>")) {
              throw GeneralHelper.getException(line, sb);
            }
          }
          if (deleted) {
            ArrayList<String> mailIds = new ArrayList<String>();
            for (int i = selectedRows.length-1; i >= 0; i--) {
              mailIds.add(Mail.getMailID(getMail(selectedRows[i],jTableMails)));
            }
            MailFolder.removeMails(mailIds, parentFolder);
            Session.setUsedStorageInByte(usedStorageInByte, session);
            WebServiceClientForm.updateStorageQuotaText(session, WebServiceClientForm.webServiceClientForm);
            WebServiceClientForm.nodeChanged(parentFolder, session, WebServiceClientForm.webServiceClientForm);
            WebServiceClientForm.updateNumberOfMailsAndSizeText(parentFolder, WebServiceClientForm.webServiceClientForm);
            WebServiceClientForm.handleJTableMailsChanged(WebServiceClientForm.webServiceClientForm);
          }
          return deleted;
        } catch (Throwable e) {
          GeneralHelper.showErrorMessage(session, "deleteMails", e);
          return false;
        }
      }
    }
  }

  public static boolean createFolder(String newFolderName, MailFolder parentFolder, Session session) {
    synchronized (session) {
      try {
        FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
        sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><ns2:createFolderRequestParameters xmlns:ns2=\"http://FB-MailService/createFolder\"><sessionID>").append(Session.getSessionID(session)).append("</sessionID>");
        if (parentFolder.isRoot()) {
          sb.append("<parentFolderID></parentFolderID>");
        } else {
          sb.append("<parentFolderID>").append(MailFolder.getFolderID(parentFolder)).append("</parentFolderID>");
        }
        //the folder name is user input, so XML markup characters are escaped
        String escapedFolderName = newFolderName == null ? null : newFolderName.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        sb.append("<newFolderName>").append(escapedFolderName).append("</newFolderName>");
        sb.append("</ns2:createFolderRequestParameters></S:Body></S:Envelope>");
        String response = GeneralHelper.conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "createFolderService", session, sb);
        ArrayList<String> postData = GeneralHelper.nonRegexSplit(response, "><");
        ListIterator<String> iterator = postData.listIterator();
        boolean created = false;
        String newFolderID = "";
        String line;
        while (iterator.hasNext()) {
          line = iterator.next();
          if (line.startsWith("created xmlns=\"\"")) {
            try {
               created = Boolean.parseBoolean(GeneralHelper.getTagContent(line, "created xmlns=\"\">".length(), line.length()-"</created".length()));
            } catch (Throwable e1) {
            }
          } else if (line.startsWith("newFolderID xmlns=\"\"")) {
            try {
              newFolderID = GeneralHelper.getTagContent(line, "newFolderID xmlns=\"\">".length(), line.length()-"</newFolderID".length());
            } catch (Throwable e) {
            }
          } else if (line.startsWith("/createFolderResponse")) {
            break;
          } else if (line.startsWith("faultstring>")) {
            throw GeneralHelper.getException(line, sb);
          }
        }
        if (created) {
          MailFolder newFolder = MailFolder.construct(newFolderID, newFolderName, 0, session);
          parentFolder.add(newFolder);
          WebServiceClientForm.nodeStructureChanged(parentFolder, session, WebServiceClientForm.webServiceClientForm);
        }
        return created;
      } catch (Throwable e) {
        GeneralHelper.showErrorMessage(session, "createFolder", e);
        return false;
      }
    }
  }

  public static void listSubFolders(MailFolder folder, Session session) {
    synchronized (session) {
      try {
        ArrayList<MailFolder> subFolders = getFolders(folder, session);
        if (folder.getChildCount() < subFolders.size()) { //otherwise it is already loaded currently
          folder.removeAllChildren();
          for (MailFolder subFolder: subFolders) {
            folder.add(subFolder);
          }
        }
      } catch (Throwable e) {
        GeneralHelper.showErrorMessage(session, "listSubFolders", e);
      }
    }
  }

  public static MailFolder loadFolders(final Session session) {
    synchronized (session) {
      try {
        MailFolder rootNode = MailFolder.construct("", Session.getAccountName(session), 0, session);
        ArrayList<MailFolder> rootFolders = GeneralHelper.getFolders(null,session);
        Session.setRootFolder(rootNode, session);
        MailFolder inboxFolder = null;
        MailFolder sentFolder = null;
        MailFolder deletedFolder = null;
        MailFolder draftsFolder = null;
        MailFolder spamFolder = null;
        MailFolder sharedFolder = null;
        boolean lastSelectedFolderFound = false;
        MailFolder lastSelectedFolder = Session.getLastSelectedFolder(session);
        String lastSelectedFolderID;
        if (lastSelectedFolder != null) {
          lastSelectedFolderID = MailFolder.getFolderID(lastSelectedFolder);
          if (lastSelectedFolderID.isEmpty()) { //root node
            Session.setLastSelectedFolder(rootNode, session);
            lastSelectedFolderFound = true;
          }
        } else {
          lastSelectedFolderID = "";
        }
        String lastSelectedFolderName = Session.getLastSelectedFolderName(session);
        if (!lastSelectedFolderFound && lastSelectedFolderName.equals(MailFolder.getFolderName(rootNode))) { //root node
          Session.setLastSelectedFolder(rootNode, session);
          lastSelectedFolderFound = true;
        }
        String currentFolderName;
        for (MailFolder folderToAdd: rootFolders) {
          currentFolderName = MailFolder.getFolderName(folderToAdd);
          if (currentFolderName.equals("Inbox")) {
            inboxFolder = folderToAdd;
            MailFolder.setIsInboxFolder(true, folderToAdd);
            MailFolder.setIsSystemFolder(true, folderToAdd);
            if (!lastSelectedFolderFound) {
              if (lastSelectedFolderID.equals(MailFolder.getFolderID(folderToAdd))) {
                Session.setLastSelectedFolder(folderToAdd, session);
                lastSelectedFolderFound = true;
              } else if (lastSelectedFolderName.equals(MailFolder.getFolderName(folderToAdd))) {
                Session.setLastSelectedFolder(folderToAdd, session);
                lastSelectedFolderFound = true;
              }
            }
          } else if (currentFolderName.equals("Sent")) {
            sentFolder = folderToAdd;
            MailFolder.setIsSentFolder(true, folderToAdd);
            MailFolder.setIsSystemFolder(true, folderToAdd);
            if (!lastSelectedFolderFound) {
              if (lastSelectedFolderID.equals(MailFolder.getFolderID(folderToAdd))) {
                Session.setLastSelectedFolder(folderToAdd, session);
                lastSelectedFolderFound = true;
              } else if (lastSelectedFolderName.equals(MailFolder.getFolderName(folderToAdd))) {
                Session.setLastSelectedFolder(folderToAdd, session);
                lastSelectedFolderFound = true;
              }
            }
          } else if (currentFolderName.equals("Deleted")) {
            deletedFolder = folderToAdd;
            MailFolder.setIsDeletedFolder(true, folderToAdd);
            MailFolder.setIsSystemFolder(true, folderToAdd);
            if (!lastSelectedFolderFound) {
              if (lastSelectedFolderID.equals(MailFolder.getFolderID(folderToAdd))) {
                Session.setLastSelectedFolder(folderToAdd, session);
                lastSelectedFolderFound = true;
              } else if (lastSelectedFolderName.equals(MailFolder.getFolderName(folderToAdd))) {
                Session.setLastSelectedFolder(folderToAdd, session);
                lastSelectedFolderFound = true;
              }
            }
          } else if (currentFolderName.equals("Drafts")) {
            draftsFolder = folderToAdd;
            MailFolder.setIsDraftsFolder(true, folderToAdd);
            MailFolder.setIsSystemFolder(true, folderToAdd);
            if (!lastSelectedFolderFound) {
              if (lastSelectedFolderID.equals(MailFolder.getFolderID(folderToAdd))) {
                Session.setLastSelectedFolder(folderToAdd, session);
                lastSelectedFolderFound = true;
              } else if (lastSelectedFolderName.equals(MailFolder.getFolderName(folderToAdd))) {
                Session.setLastSelectedFolder(folderToAdd, session);
                lastSelectedFolderFound = true;
              }
            }
          } else if (currentFolderName.equals("Spam")) {
            spamFolder = folderToAdd;
            MailFolder.setIsSpamFolder(true, folderToAdd);
            MailFolder.setIsSystemFolder(true, folderToAdd);
            if (!lastSelectedFolderFound) {
              if (lastSelectedFolderID.equals(MailFolder.getFolderID(folderToAdd))) {
                Session.setLastSelectedFolder(folderToAdd, session);
                lastSelectedFolderFound = true;
              } else if (lastSelectedFolderName.equals(MailFolder.getFolderName(folderToAdd))) {
                Session.setLastSelectedFolder(folderToAdd, session);
                lastSelectedFolderFound = true;
              }
            }
          } else if (currentFolderName.equals("Shared")) {
            sharedFolder = folderToAdd;
            MailFolder.setIsSharedFolder(true, folderToAdd);
            MailFolder.setIsSystemFolder(true, folderToAdd);
            if (!lastSelectedFolderFound) {
              if (lastSelectedFolderID.equals(MailFolder.getFolderID(folderToAdd))) {
                Session.setLastSelectedFolder(folderToAdd, session);
                lastSelectedFolderFound = true;
              } else if (lastSelectedFolderName.equals(MailFolder.getFolderName(folderToAdd))) {
                Session.setLastSelectedFolder(folderToAdd, session);
                lastSelectedFolderFound = true;
              }
            }
          } else {
              if (!lastSelectedFolderFound) {
                if (lastSelectedFolderID.equals(MailFolder.getFolderID(folderToAdd))) {
                  Session.setLastSelectedFolder(folderToAdd,session);
                  lastSelectedFolderFound = true;
                } else if (lastSelectedFolderName.equals(MailFolder.getFolderName(folderToAdd))) {
                  Session.setLastSelectedFolder(folderToAdd,session);
                  lastSelectedFolderFound = true;
                }
              }
              rootNode.add(folderToAdd);
          }
        }
        Session.setInboxFolder(inboxFolder, session);
        Session.setSentFolder(sentFolder, session);
        Session.setDeletedFolder(deletedFolder, session);
        Session.setDraftsFolder(draftsFolder, session);
        Session.setSpamFolder(spamFolder, session);
        Session.setSharedFolder(sharedFolder, session);
        if (sharedFolder != null) rootNode.insert(sharedFolder, 0);
        rootNode.insert(spamFolder, 0);
        rootNode.insert(draftsFolder, 0);
        rootNode.insert(deletedFolder, 0);
        rootNode.insert(sentFolder, 0);
        rootNode.insert(inboxFolder, 0);
        ArrayList<MailFolder> incomingMailFolders = new ArrayList<MailFolder>();
        if (MailFolder.getNumberOfUnreadMails(inboxFolder) > 0) incomingMailFolders.add(inboxFolder);
        if (MailFolder.getNumberOfUnreadMails(spamFolder) > 0) incomingMailFolders.add(spamFolder);
        if (!incomingMailFolders.isEmpty()) {
          session.removeAll();
          WebServiceClientForm.informNewMails(incomingMailFolders, session, WebServiceClientForm.webServiceClientForm);
        }
        if (!lastSelectedFolderFound) Session.setLastSelectedFolder(null, session);
        return rootNode;
      } catch (Throwable e) {
        GeneralHelper.showErrorMessage(session, "loadFolders", e);
        return null;
      }
    }
  }

  private static MailFolder getFolder(ListIterator<String> iterator, Session session, FBMSStringBuilder sb) {
    String line;
    String folderID = "";
    String folderName = "";
    int numberOfUnreadMails = 0;
    boolean hasSubFolders = false;
    while (iterator.hasNext()) {
      line = iterator.next();
      if (line.startsWith("folderID xmlns=\"\"")) {
        folderID = GeneralHelper.getTagContent(line,"folderID xmlns=\"\">".length(), line.length()-"</folderID".length());
      } else if (line.startsWith("folderName xmlns=\"\"")) {
        folderName = checkForCharacterEscaping(getTagContent(line,"folderName xmlns=\"\">".length(), line.length()-"</folderName".length()),sb);
      } else if (line.startsWith("numberOfUnreadMails xmlns=\"\"")) {
        try {
          numberOfUnreadMails = Integer.parseInt(GeneralHelper.getTagContent(line,"numberOfUnreadMails xmlns=\"\">".length(), line.length()-"</numberOfUnreadMails".length()));
        } catch (Throwable e) {
        }
      } else if (line.startsWith("hasSubFolders xmlns=\"\"")) {
        try {
          hasSubFolders = Boolean.parseBoolean(GeneralHelper.getTagContent(line,"hasSubFolders xmlns=\"\">".length(), line.length()-"</hasSubFolders".length()));
        } catch (Throwable e) {
        }
      } else if (line.startsWith("/folder")) {
        break;
      }
    }
    MailFolder folder = MailFolder.construct(folderID, folderName, numberOfUnreadMails, session);
    //placeholder child so the folder is shown as expandable before its sub folders are loaded
    if (hasSubFolders) folder.add(new DefaultMutableTreeNode());
    return folder;
  }
}
