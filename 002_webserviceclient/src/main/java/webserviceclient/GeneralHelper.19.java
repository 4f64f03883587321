package webserviceclient;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;

public class GeneralHelper
{

   private static final FBMSStringBuilder errorMessageSB= FBMSStringBuilder.construct();

   public static ArrayList<MailFolder> getFolders(MailFolder parentFolder, Session session) throws Throwable
   {

      FBMSStringBuilder sb= FBMSStringBuilder.construct(300);

      sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><ns2:getFoldersRequestParameters xmlns:ns2=\"http://FB-MailService/getFolders\"><sessionID>").append(Session.getSessionID(session)).append("</sessionID>");

      if (parentFolder != null)
      {

         sb.append("<parentFolderID>").append(MailFolder.getFolderID(parentFolder)).append("</parentFolderID>");

      }

      sb.append("</ns2:getFoldersRequestParameters></S:Body></S:Envelope>");

      String response= conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "getFoldersService", session, sb);//throws Throwable

      ArrayList<String> postData= nonRegexSplit(response, "><");

      ListIterator<String> iterator= postData.listIterator();

      ArrayList<MailFolder> folders= new ArrayList<MailFolder>();

      long usedStorageInByte= 0;
      long storageQuotaInByte= 0;

      String line;

      while (iterator.hasNext())
      {

         line= iterator.next();

         //usedStorageInByte
         if (line.startsWith("usedStorageInByte xmlns=\"\""))
         {

            try
            {

               usedStorageInByte= Long.parseLong(getTagContent(line, "usedStorageInByte xmlns=\"\">".length(), line.length()-"</usedStorageInByte".length()));

            }
            catch (Throwable e)
            {

            }

         } else

         //storageQuotaInByte
         if (line.startsWith("storageQuotaInByte xmlns=\"\""))
         {

            try
            {

               storageQuotaInByte= Long.parseLong(getTagContent(line, "storageQuotaInByte xmlns=\"\">".length(), line.length()-"</storageQuotaInByte".length()));

            }
            catch (Throwable e)
            {

            }

         } else

         //folder
         if (line.startsWith("folder "))
         {

            folders.add(getFolder(iterator, session, sb));

         } else

         //end
         if (line.startsWith("/getFoldersResponse"))
         {

            break;

         } else

         //error
         if (line.startsWith("faultstring>"))
         {

            throw getException(line, sb);

         }

      }

      Session.setUsedStorageInByte(usedStorageInByte, session);
      Session.setStorageQuotaInByte(storageQuotaInByte, session);

      WebServiceClientForm.updateStorageQuotaText(session, WebServiceClientForm.webServiceClientForm);

      return folders;

   }

   //renames the folder on the server and updates the GUI, errors are shown in a dialog
   public static void renameFolder(MailFolder folderToRename, String newFolderName, Session session)
   {

      synchronized (session)
      {

         try
         {

            FBMSStringBuilder sb= FBMSStringBuilder.construct(300);
            sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><ns2:renameFolderRequestParameters xmlns:ns2=\"http://FB-MailService/renameFolder\"><sessionID>").append(Session.getSessionID(session)).append("</sessionID>")
                    .append("<folderToRenameID>").append(MailFolder.getFolderID(folderToRename)).append("</folderToRenameID>")
                    .append("<newFolderName>").escapeCharactersAndAppend(newFolderName).append("</newFolderName>");
            sb.append("</ns2:renameFolderRequestParameters></S:Body></S:Envelope>");

            String response= conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "renameFolderService", session, sb);//throws Throwable

            ArrayList<String> postData= nonRegexSplit(response, "><");

            ListIterator<String> iterator= postData.listIterator();

            boolean renamed= false;

            String line;

            while (iterator.hasNext())
            {

               line= iterator.next();

               //renamed
               if (line.startsWith("renamed xmlns=\"\""))
               {

                  try
                  {

                     renamed= Boolean.parseBoolean(getTagContent(line, "renamed xmlns=\"\">".length(), line.length()-"</renamed".length()));

                  }
                  catch (Throwable e)
                  {

                  }

               } else

               //end
               if (line.startsWith("/renameFolderResponse"))
               {

                  break;

               } else

               //error
               if (line.startsWith("faultstring>"))
               {

                  throw getException(line, sb);

               }

            }

            if (renamed)
            {

               MailFolder.setFolderName(newFolderName, folderToRename);

               //update display
               folderToRename.setUserObject(null);
               WebServiceClientForm.nodeChanged(folderToRename, session, WebServiceClientForm.webServiceClientForm);

            } else
            {

               //folder could not be renamed
               JOptionPane.showMessageDialog(null, getFormatedText(getTextInLanguage(Session.getIDTextMapping(session), 634, new Object[] { MailFolder.getFolderName(folderToRename), newFolderName })), getTextInLanguage(Session.getIDTextMapping(session), 635, null), JOptionPane.WARNING_MESSAGE);

            }

         }
         catch (Throwable ex)
         {

            showErrorMessage(session, "renameFolder", ex);

         }

      }

   }

   public static boolean moveFolder(MailFolder folderToMove, MailFolder folderToMoveTo, Session session)
   {

      synchronized (session)
      {

         try
         {

            FBMSStringBuilder sb= FBMSStringBuilder.construct(300);
            sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><ns2:moveFolderRequestParameters xmlns:ns2=\"http://FB-MailService/moveFolder\"><sessionID>").append(Session.getSessionID(session)).append("</sessionID>")
                    .append("<folderToMoveID>").append(MailFolder.getFolderID(folderToMove)).append("</folderToMoveID>");

            if (folderToMoveTo.isRoot())
            {

               sb.append("<newParentFolderID></newParentFolderID>");

            } else
            {

               sb.append("<newParentFolderID>").append(MailFolder.getFolderID(folderToMoveTo)).append("</newParentFolderID>");

            }

            sb.append("</ns2:moveFolderRequestParameters></S:Body></S:Envelope>");

            String response= conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "moveFolderService", session, sb);//throws Throwable

            ArrayList<String> postData= nonRegexSplit(response, "><");

            ListIterator<String> iterator= postData.listIterator();

            boolean moved= false;

            String line;

            while (iterator.hasNext())
            {

               line= iterator.next();

               //moved
               if (line.startsWith("moved xmlns=\"\""))
               {

                  try
                  {

                     moved= Boolean.parseBoolean(getTagContent(line, "moved xmlns=\"\">".length(), line.length()-"</moved".length()));

                  }
                  catch (Throwable e)
                  {

                  }

               } else

               //end
               if (line.startsWith("/moveFolderResponse"))
               {

                  break;

               } else

               //error
               if (line.startsWith("faultstring>"))
               {

                  throw getException(line, sb);

               }

            }

            if (moved)
            {

               //move folder
               WebServiceClientForm.removeNodeFromParent(folderToMove, session, WebServiceClientForm.webServiceClientForm);
               folderToMoveTo.add(folderToMove);

               //update folder
               WebServiceClientForm.nodeStructureChanged(folderToMoveTo, session, WebServiceClientForm.webServiceClientForm);

               return true;

            } else
            {

               //folder could not be moved
               JOptionPane.showMessageDialog(null, getFormatedText(getTextInLanguage(Session.getIDTextMapping(session), 633, new Object[] { MailFolder.getFolderName(folderToMove) })), getTextInLanguage(Session.getIDTextMapping(session), 573, null), JOptionPane.WARNING_MESSAGE);
               return false;

            }

         }
         catch (Throwable ex)
         {

            showErrorMessage(session, "moveFolder", ex);

            return false;

         }

      }

   }

   public static Vector getMailListTableHeaders(boolean recipient, Session session)
   {

      Vector mailListColumnIdentifiers= new Vector();

      mailListColumnIdentifiers.add(getTextInLanguage(Session.getIDTextMapping(session), 159, null));
      mailListColumnIdentifiers.add(getTextInLanguage(Session.getIDTextMapping(session), 160, null));
      mailListColumnIdentifiers.add(getTextInLanguage(Session.getIDTextMapping(session), 161, null));
      mailListColumnIdentifiers.add(getTextInLanguage(Session.getIDTextMapping(session), 162, null));

      //sender or recipient address
      if (recipient)
      {

         mailListColumnIdentifiers.add(getTextInLanguage(Session.getIDTextMapping(session), 167, null));

      } else
      {

         mailListColumnIdentifiers.add(getTextInLanguage(Session.getIDTextMapping(session), 163, null));

      }

      mailListColumnIdentifiers.add(getTextInLanguage(Session.getIDTextMapping(session), 164, null));
      mailListColumnIdentifiers.add(getTextInLanguage(Session.getIDTextMapping(session), 165, null));
      mailListColumnIdentifiers.add(getTextInLanguage(Session.getIDTextMapping(session), 166, null));

      return mailListColumnIdentifiers;

   }

   public static void setColumnWidthsAndSortedColumn(int[] columnWidths, boolean ascending, int sortedColumn, JTable jTable)
   {

      if (sortedColumn >= 0 && sortedColumn < jTable.getColumnCount())
      {

         List<RowSorter.SortKey> sortKeys= new ArrayList<RowSorter.SortKey>();

         SortOrder sortOrder;

         if (ascending)
         {

            sortOrder= SortOrder.ASCENDING;

         } else
         {

            sortOrder= SortOrder.DESCENDING;

         }

         sortKeys.add(new RowSorter.SortKey(sortedColumn, sortOrder));

         //use own custom row sorter
         FBMSRowSorter rowSorter= new FBMSRowSorter(jTable.getModel());
         rowSorter.setSortKeys(sortKeys);
         jTable.setRowSorter(rowSorter);

      }

      for (int columnIndex= 0; columnIndex < columnWidths.length; columnIndex++)
      {

         jTable.getColumnModel().getColumn(columnIndex).setPreferredWidth(columnWidths[columnIndex]);

      }

   }

   public static void showErrorMessage(Session session, String methodName, Throwable error)
   {

      try
      {

         final String formatedText;

         synchronized (errorMessageSB)
         {

            errorMessageSB.setLength(0);

            if (session != null)
            {

               errorMessageSB.append(session.toString()).append(": ");

            }


            errorMessageSB.append(methodName).append(":\n").append(error.toString());

            formatedText= getFormatedText(errorMessageSB.toString());

         }

         if (SwingUtilities.isEventDispatchThread())
         {

            JOptionPane.showMessageDialog(null, formatedText, getTextInLanguage(null, 406, null), JOptionPane.ERROR_MESSAGE);

         } else
         {

            SwingUtilities.invokeAndWait(new Runnable()
            {

               @Override
               public void run()
               {

                  JOptionPane.showMessageDialog(null, formatedText, getTextInLanguage(null, 406, null), JOptionPane.ERROR_MESSAGE);

               }

            });

         }

      }
      catch (Throwable e)
      {

      }

   }

   public static void listMailsOfFolderInJTableMails(MailFolder folder, JTable jTableMails, Session session)
   {

      try
      {

         //remove previous row sorter before setting the new model
         jTableMails.setRowSorter(null);
         jTableMails.setModel(MailFolder.getTableModel(folder));

         //set column width etc
         GeneralHelper.setColumnWidthsAndSortedColumn(Session.getColumnWidthsMailTable(session), Session.getAscendingOrderMailTable(session), Session.getSortedColumnMailTable(session), jTableMails);

         WebServiceClientForm.updateNumberOfMailsAndSizeTextUnsynchronized(folder, WebServiceClientForm.webServiceClientForm);

         //update selection
         Mail selectedMail= MailFolder.getSelectedMail(folder);

         //no mail selected in folder anymore
         if (selectedMail == null)
         {

            jTableMails.scrollRectToVisible(jTableMails.getCellRect(0, 0, true));
            WebServiceClientForm.handleSelectedMailChanged(WebServiceClientForm.webServiceClientForm);
            return;

         }

         //find same mail again
         int modelRowIndex= MailFolder.getTableModel(folder).getDataVector().indexOf(Mail.getAccordingRowInMailList(selectedMail));

         //selected mail is not in the table model anymore
         if (modelRowIndex == -1)
         {

            jTableMails.scrollRectToVisible(jTableMails.getCellRect(0, 0, true));
            WebServiceClientForm.handleSelectedMailChanged(WebServiceClientForm.webServiceClientForm);
            return;

         }

         int viewRowIndex= jTableMails.convertRowIndexToView(modelRowIndex);
         ListSelectionModel selectionModel= jTableMails.getSelectionModel();
         selectionModel.setSelectionInterval(viewRowIndex, viewRowIndex);
         selectionModel.setLeadSelectionIndex(viewRowIndex);
         jTableMails.scrollRectToVisible(jTableMails.getCellRect(viewRowIndex, 0, true));

         WebServiceClientForm.handleSelectedMailChanged(WebServiceClientForm.webServiceClientForm);

      }
      catch (Throwable e)
      {

      }

   }

   public static void listMailsInJTableMails(MailTableModel mailTableModel, MailFolder folder, JTable jTableMails, Session session)
   {

      try
      {

         jTableMails.setModel(mailTableModel);

         //set column width etc
         GeneralHelper.setColumnWidthsAndSortedColumn(Session.getColumnWidthsMailTable(session), Session.getAscendingOrderMailTable(session), Session.getSortedColumnMailTable(session), jTableMails);

         //update selection
         Mail selectedMail= MailFolder.getSelectedMail(folder);

         //no mail selected in folder anymore
         if (selectedMail == null)
         {

            jTableMails.scrollRectToVisible(jTableMails.getCellRect(0, 0, true));
            WebServiceClientForm.handleSelectedMailChanged(WebServiceClientForm.webServiceClientForm);
            return;

         }

         //find same mail again
         int modelRowIndex= mailTableModel.getDataVector().indexOf(Mail.getAccordingRowInMailList(selectedMail));

         //selected mail is not in the table model anymore
         if (modelRowIndex == -1)
         {

            jTableMails.scrollRectToVisible(jTableMails.getCellRect(0, 0, true));
            WebServiceClientForm.handleSelectedMailChanged(WebServiceClientForm.webServiceClientForm);
            return;

         }

         int viewRowIndex= jTableMails.convertRowIndexToView(modelRowIndex);
         ListSelectionModel selectionModel= jTableMails.getSelectionModel();
         selectionModel.setSelectionInterval(viewRowIndex, viewRowIndex);
         selectionModel.setLeadSelectionIndex(viewRowIndex);
         jTableMails.scrollRectToVisible(jTableMails.getCellRect(viewRowIndex, 0, true));

         WebServiceClientForm.handleSelectedMailChanged(WebServiceClientForm.webServiceClientForm);

      }
      catch (Throwable e)
      {

      }

   }

   //returns true if new sent mails are added to the sent folder else false
   public static boolean getSaveSentMailsInSentFolder(Session session) throws Throwable
   {

      FBMSStringBuilder sb= FBMSStringBuilder.construct(300);
      sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><ns2:getSaveSentMailsInSentFolderRequestParameters xmlns:ns2=\"http://FB-MailService/getSaveSentMailsInSentFolder\"><sessionID>").append(Session.getSessionID(session)).append("</sessionID>");
      sb.append("</ns2:getSaveSentMailsInSentFolderRequestParameters></S:Body></S:Envelope>");

      String response= conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "getSaveSentMailsInSentFolderService", session, sb);

      ArrayList<String> postData= nonRegexSplit(response, "><");

      ListIterator<String> iterator= postData.listIterator();

      String line;

      while (iterator.hasNext())
      {

         line= iterator.next();

         //save
         if (line.startsWith("save xmlns=\"\""))
         {

            try
            {

               return Boolean.parseBoolean(getTagContent(line, "save xmlns=\"\">".length(), line.length()-"</save".length()));

            }
            catch (Throwable e)
            {

            }

         } else

         //end
         if (line.startsWith("/getSaveSentMailsInSentFolderResponse"))
         {

            break;

         } else

         //error
         if (line.startsWith("faultstring>"))
         {

            throw getException(line, sb);

         }

      }

      return false;

   }

   //returns true if recipients of sent mails are added to the address book else false
   public static boolean getAddRecipientsOfSentMailsToAddressBook(Session session) throws Throwable
   {

      FBMSStringBuilder sb= FBMSStringBuilder.construct(300);
      sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><ns2:getAddRecipientsOfSentMailsToAddressBookRequestParameters xmlns:ns2=\"http://FB-MailService/getAddRecipientsOfSentMailsToAddressBook\"><sessionID>").append(Session.getSessionID(session)).append("</sessionID>");
      sb.append("</ns2:getAddRecipientsOfSentMailsToAddressBookRequestParameters></S:Body></S:Envelope>");

      String response= conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "getAddRecipientsOfSentMailsToAddressBookService", session, sb);

      ArrayList<String> postData= nonRegexSplit(response, "><");

      ListIterator<String> iterator= postData.listIterator();

      String line;

      while (iterator.hasNext())
      {

         line= iterator.next();

         //add
         if (line.startsWith("add xmlns=\"\""))
         {

            try
            {

               return Boolean.parseBoolean(getTagContent(line, "add xmlns=\"\">".length(), line.length()-"</add".length()));

            }
            catch (Throwable e)
            {

            }

         } else

         //end
         if (line.startsWith("/getAddRecipientsOfSentMailsToAddressBookResponse"))
         {

            break;

         } else

         //error
         if (line.startsWith("faultstring>"))
         {

            throw getException(line, sb);

         }

      }

      return false;

   }

   public static boolean addAlias(String aliasToAdd, Session session) throws Throwable
   {

      FBMSStringBuilder sb= FBMSStringBuilder.construct(300);
      sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><ns2:addAliasRequestParameters xmlns:ns2=\"http://FB-MailService/addAlias\"><sessionID>").append(Session.getSessionID(session)).append("</sessionID><aliasToAdd>").escapeCharactersAndAppend(aliasToAdd).append("</aliasToAdd>");
      sb.append("</ns2:addAliasRequestParameters></S:Body></S:Envelope>");

      String response= conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "addAliasService", session, sb);

      ArrayList<String> postData= nonRegexSplit(response, "><");

      ListIterator<String> iterator= postData.listIterator();

      String line;

      while (iterator.hasNext())
      {

         line= iterator.next();

         //added
         if (line.startsWith("added xmlns=\"\""))
         {

            try
            {

               return Boolean.parseBoolean(getTagContent(line, "added xmlns=\"\">".length(), line.length()-"</added".length()));

            }
            catch (Throwable e)
            {

            }

         } else

         //end
         if (line.startsWith("/addAliasResponse"))
         {

            break;

         } else

         //error
         if (line.startsWith("faultstring>"))
         {

            throw getException(line, sb);

         }

      }

      return false;

   }

   public static boolean changePassword(String oldPW, String newPW, String newPWConfirm, Session session) throws Throwable
   {

      FBMSStringBuilder sb= FBMSStringBuilder.construct(300);
      sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><ns2:changePasswordRequestParameters xmlns:ns2=\"http://FB-MailService/changePassword\"><sessionID>").append(Session.getSessionID(session)).append("</sessionID><oldAccountPassword>").escapeCharactersAndAppend(oldPW).append("</oldAccountPassword><newAccountPassword>").escapeCharactersAndAppend(newPW).append("</newAccountPassword><newAccountPasswordConfirmation>").escapeCharactersAndAppend(newPWConfirm).append("</newAccountPasswordConfirmation>");
      sb.append("</ns2:changePasswordRequestParameters></S:Body></S:Envelope>");

      String response= conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "changePasswordService", session, sb);

      ArrayList<String> postData= nonRegexSplit(response, "><");

      ListIterator<String> iterator= postData.listIterator();

      String line;

      while (iterator.hasNext())
      {

         line= iterator.next();

         //changed
         if (line.startsWith("changed xmlns=\"\""))
         {

            try
            {

               return Boolean.parseBoolean(getTagContent(line, "changed xmlns=\"\">".length(), line.length()-"</changed".length()));

            }
            catch (Throwable e)
            {

            }

         } else

         //end
         if (line.startsWith("/changePasswordResponse"))
         {

            break;

         } else

         //error
         if (line.startsWith("faultstring>"))
         {

            throw getException(line, sb);

         }

      }

      return false;

   }

}
