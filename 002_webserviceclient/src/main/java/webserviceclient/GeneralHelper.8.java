package webserviceclient;
import java.util.ArrayList;
import java.util.ListIterator;
import javax.swing.JTable;

public class GeneralHelper {
    /**
     * sends a "getAddressBook"-request to the server and fetches the address groups and address data of the specified account 
     * from the response and stores them in the specified address book. if an exception occurs, a message is shown to the user
     * @param book the address book that is to be filled
     * @param session the session
     */
    public static void getAddressBook(AddressBook book, Session session)
    {
        try
        {
            FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
            sb.append("<?xml version=\"1.0\" ?>").append("<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\">").append("<S:Body>").append("<ns2:getAddressBookRequestParameters xmlns:ns2=\"http://FB-MailService/getAddressBook\">").
                    append("<sessionID>").append(Session.getSessionID(session)).append("</sessionID>");
            String accountName;
            if (AddressBook.getIsOwnBook(book) == false)
            {
                accountName = AddressBook.getAccountName(book);
                sb.append("<accountName>").escapeCharactersAndAppend(accountName).append("</accountName>");
            }
            else
            {
                accountName = Session.getAccountName(session);
            }
            sb.append("</ns2:getAddressBookRequestParameters>").append("</S:Body></S:Envelope>");
            String response = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "getAddressBookService", session, sb);
            ArrayList<String> postData = nonRegexSplit(response, "><");
            ListIterator<String> iterator = postData.listIterator();
            AddressBook.init(book);
            book.removeAllChildren();
            while (iterator.hasNext())
            {
                String line = iterator.next();
                if (line.startsWith("addressData "))
                {
                    AddressBook.addAddressData(getAddressData(iterator, accountName, sb), book); //add the address data to the address book
                }
                else if (line.startsWith("addressGroup "))
                {
                    book.add(getAddressGroup(iterator, sb)); //add the address group to the address book
                }
                else if (line.startsWith("/getAddressBookResponse"))
                {
                    break;
                }
                else if (line.startsWith("faultstring>"))
                {
                    throw getException(line, sb);
                }
            }
            AddressBook.setBookLoaded(book);
        }
        catch (Throwable ex)
        {
            showErrorMessage(session, "getAddressBook", ex);
        }
    }
    /**
     * sends a "getPublicAddressData"-request to the server and fetches the public address data of all accounts
     * from the response and stores them in the specified address book. if an exception occurs, a message is shown to the user
     * @param allPublicBook the address book that is to be filled
     * @param session the session
     */
    public static void getPublicAddressData(AddressBook allPublicBook, Session session)
    {
        try
        {
            FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
            sb.append("<?xml version=\"1.0\" ?>").append("<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\">").append("<S:Body>").append("<ns2:getPublicAddressDataRequestParameters xmlns:ns2=\"http://FB-MailService/getPublicAddressData\">").
                    append("<sessionID>").append(Session.getSessionID(session)).append("</sessionID>");
            sb.append("</ns2:getPublicAddressDataRequestParameters>").append("</S:Body></S:Envelope>");
            String response = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "getPublicAddressDataService", session, sb);
            ArrayList<String> postData = nonRegexSplit(response, "><");
            ListIterator<String> iterator = postData.listIterator();
            AddressBook.init(allPublicBook);
            allPublicBook.removeAllChildren();
            while (iterator.hasNext())
            {
                String line = iterator.next();
                if (line.startsWith("accountWithPublicAddressData "))
                {
                    allPublicBook.add(getAccountWithPublicAddressData(iterator, allPublicBook, sb)); //add the public address data to the address book
                }
                else if (line.startsWith("/getPublicAddressDataResponse"))
                {
                    break;
                }
                else if (line.startsWith("faultstring>"))
                {
                    throw getException(line, sb);
                }
            }
            AddressBook.setBookLoaded(allPublicBook);
        }
        catch (Throwable ex)
        {
            showErrorMessage(session, "getPublicAddressData", ex);
        }
    }
    /**
     * gets an address data bean from a response
     * @param iterator the iterator over the response (positioned at an "addressData"-tag)
     * @param accountName the name of the account to which the address data is assigned
     * @param sb a string builder to occupy
     * @return the address data parsed from the response
     */
    private static AddressData getAddressData(ListIterator<String> iterator, String accountName, FBMSStringBuilder sb)
    {
        AddressData ad = AddressData.construct("");
        AddressData.setAccountName(accountName, ad);
        while (iterator.hasNext())
        {
            String line = iterator.next();
            if (line.startsWith("guid xmlns=\"\""))
            {
                AddressData.setGUID(getTagContent(line, "guid xmlns=\"\">".length(), line.length() - "</guid".length()), ad);
            }
            else if (line.startsWith("isPublic xmlns=\"\""))
            {
                AddressData.setIsPublic(Boolean.parseBoolean(getTagContent(line, "isPublic xmlns=\"\">".length(), line.length() -
                        "</isPublic".length())), ad);
            }
            else if (line.startsWith("mailAddress xmlns=\"\""))
            {
                AddressData.setMailAddress(checkForCharacterEscaping(getTagContent(line, "mailAddress xmlns=\"\">".length(), line.length() -
                        "</mailAddress".length()), sb), ad);
            }
            else if (line.startsWith("imageFileContentBase64Encoded xmlns=\"\""))
            {
                AddressData.setImageIcon(FBMSImageIcon.construct(getTagContent(line, "imageFileContentBase64Encoded xmlns=\"\">".length(), line.length() -
                        "</imageFileContentBase64Encoded".length())), ad);
            }
            else if (line.startsWith("firstName xmlns=\"\""))
            {
                AddressData.setFirstName(checkForCharacterEscaping(getTagContent(line, "firstName xmlns=\"\">".length(), line.length() - "</firstName".length()), sb), ad);
            }
            else if (line.startsWith("lastName xmlns=\"\""))
            {
                AddressData.setLastName(checkForCharacterEscaping(getTagContent(line, "lastName xmlns=\"\">".length(), line.length() -
                        "</lastName".length()), sb), ad);
            }
            else if (line.startsWith("privateStreet xmlns=\"\""))
            {
                AddressData.setPrivateStreet(checkForCharacterEscaping(getTagContent(line, "privateStreet xmlns=\"\">".length(), line.length() -
                        "</privateStreet".length()), sb), ad);
            }
            else if (line.startsWith("privateZipCode xmlns=\"\""))
            {
                AddressData.setPrivateZipCode(checkForCharacterEscaping(getTagContent(line, "privateZipCode xmlns=\"\">".length(), line.length() -
                        "</privateZipCode".length()), sb), ad);
            }
            else if (line.startsWith("privateCity xmlns=\"\""))
            {
                AddressData.setPrivateCity(checkForCharacterEscaping(getTagContent(line, "privateCity xmlns=\"\">".length(), line.length() -
                        "</privateCity".length()), sb), ad);
            }
            else if (line.startsWith("privateState xmlns=\"\""))
            {
                AddressData.setPrivateState(checkForCharacterEscaping(getTagContent(line, "privateState xmlns=\"\">".length(), line.length() -
                        "</privateState".length()), sb), ad);
            }
            else if (line.startsWith("privateCountry xmlns=\"\""))
            {
                AddressData.setPrivateCountry(checkForCharacterEscaping(getTagContent(line, "privateCountry xmlns=\"\">".length(), line.length() -
                        "</privateCountry".length()), sb), ad);
            }
            else if (line.startsWith("privatePhoneNumber xmlns=\"\""))
            {
                AddressData.setPrivatePhoneNumber(checkForCharacterEscaping(getTagContent(line, "privatePhoneNumber xmlns=\"\">".length(), line.length() -
                        "</privatePhoneNumber".length()), sb), ad);
            }
            else if (line.startsWith("privateFax xmlns=\"\""))
            {
                AddressData.setPrivateFax(checkForCharacterEscaping(getTagContent(line, "privateFax xmlns=\"\">".length(), line.length() -
                        "</privateFax".length()), sb), ad);
            }
            else if (line.startsWith("privateWebSite xmlns=\"\""))
            {
                AddressData.setPrivateWebSite(checkForCharacterEscaping(getTagContent(line, "privateWebSite xmlns=\"\">".length(), line.length() -
                        "</privateWebSite".length()), sb), ad);
            }
            else if (line.startsWith("birthday xmlns=\"\""))
            {
                try
                {
                    AddressData.setBirthday(FBMSDateTime.construct(parseISODateTimeString(getTagContent(line, "birthday xmlns=\"\">".length(), line.length() -
                            "</birthday".length())), 2), ad);
                }
                catch (Throwable t)
                {
                }
            }
            else if (line.startsWith("mobilePhoneNumber xmlns=\"\""))
            {
                AddressData.setMobilePhoneNumber(checkForCharacterEscaping(getTagContent(line, "mobilePhoneNumber xmlns=\"\">".length(), line.length() -
                        "</mobilePhoneNumber".length()), sb), ad);
            }
            else if (line.startsWith("businessStreet xmlns=\"\""))
            {
                AddressData.setBusinessStreet(checkForCharacterEscaping(getTagContent(line, "businessStreet xmlns=\"\">".length(), line.length() -
                        "</businessStreet".length()), sb), ad);
            }
            else if (line.startsWith("businessZipCode xmlns=\"\""))
            {
                AddressData.setBusinessZipCode(checkForCharacterEscaping(getTagContent(line, "businessZipCode xmlns=\"\">".length(), line.length() -
                        "</businessZipCode".length()), sb), ad);
            }
            else if (line.startsWith("businessCity xmlns=\"\""))
            {
                AddressData.setBusinessCity(checkForCharacterEscaping(getTagContent(line, "businessCity xmlns=\"\">".length(), line.length() -
                        "</businessCity".length()), sb), ad);
            }
            else if (line.startsWith("businessState xmlns=\"\""))
            {
                AddressData.setBusinessState(checkForCharacterEscaping(getTagContent(line, "businessState xmlns=\"\">".length(), line.length() -
                        "</businessState".length()), sb), ad);
            }
            else if (line.startsWith("businessCountry xmlns=\"\""))
            {
                AddressData.setBusinessCountry(checkForCharacterEscaping(getTagContent(line, "businessCountry xmlns=\"\">".length(), line.length() -
                        "</businessCountry".length()), sb), ad);
            }
            else if (line.startsWith("businessPhoneNumber xmlns=\"\""))
            {
                AddressData.setBusinessPhoneNumber(checkForCharacterEscaping(getTagContent(line, "businessPhoneNumber xmlns=\"\">".length(), line.length() -
                        "</businessPhoneNumber".length()), sb), ad);
            }
            else if (line.startsWith("businessFax xmlns=\"\""))
            {
                AddressData.setBusinessFax(checkForCharacterEscaping(getTagContent(line, "businessFax xmlns=\"\">".length(), line.length() -
                        "</businessFax".length()), sb), ad);
            }
            else if (line.startsWith("businessWebSite xmlns=\"\""))
            {
                AddressData.setBusinessWebSite(checkForCharacterEscaping(getTagContent(line, "businessWebSite xmlns=\"\">".length(), line.length() -
                        "</businessWebSite".length()), sb), ad);
            }
            else if (line.startsWith("role xmlns=\"\""))
            {
                AddressData.setRole(checkForCharacterEscaping(getTagContent(line, "role xmlns=\"\">".length(), line.length() - "</role".length()), sb), ad);
            }
            else if (line.startsWith("company xmlns=\"\""))
            {
                AddressData.setCompany(checkForCharacterEscaping(getTagContent(line, "company xmlns=\"\">".length(), line.length() - "</company".length()), sb), ad);
            }
            else if (line.startsWith("miscellaneous xmlns=\"\""))
            {
                AddressData.setMiscellaneous(checkForCharacterEscaping(getTagContent(line, "miscellaneous xmlns=\"\">".length(), line.length() -
                        "</miscellaneous".length()), sb), ad);
            }
            else if (line.startsWith("/addressData"))
            {
                return ad;
            }
        }
        return ad;
    }
    /**
     * gets an address group bean from a response
     * @param iterator the iterator over the response (positioned at an "addressGroup"-tag)
     * @param sb a string builder to occupy
     * @return the address group parsed from the response
     */
    private static AddressGroup getAddressGroup(ListIterator<String> iterator, FBMSStringBuilder sb)
    {
        String groupName = "";
        ArrayList<String> guids = null;
        while (iterator.hasNext())
        {
            String line = iterator.next();
            if (line.startsWith("groupName xmlns=\"\""))
            {
                groupName = checkForCharacterEscaping(getTagContent(line, "groupName xmlns=\"\">".length(), line.length() -
                        "</groupName".length()), sb);
            }
            else if (line.startsWith("guid xmlns=\"\""))
            {
                if (guids == null)
                {
                    guids = new ArrayList<>();
                }
                guids.add(getTagContent(line, "guid xmlns=\"\">".length(), line.length() - "</guid".length()));
            }
            else if (line.startsWith("/addressGroup"))
            {
                break;
            }
        }
        return AddressGroup.construct(groupName, guids);
    }
    /**
     * reloads the logged-in account's address book. if an exception occurs, it is thrown
     * @param book the address book that is to be re-filled
     * @param session the session
     * @throws java.lang.Throwable
     */
    public static void reloadOwnAddressBook(AddressBook book, Session session) throws Throwable
    {
        FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
        sb.append("<?xml version=\"1.0\" ?>").append("<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\">").append("<S:Body>").append("<ns2:getAddressBookRequestParameters xmlns:ns2=\"http://FB-MailService/getAddressBook\">").
                append("<sessionID>").append(Session.getSessionID(session)).append("</sessionID>");
        sb.append("</ns2:getAddressBookRequestParameters>").append("</S:Body></S:Envelope>");
        String response = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "getAddressBookService", session, sb);
        ArrayList<String> postData = nonRegexSplit(response, "><");
        ListIterator<String> iterator = postData.listIterator();
        AddressBook.init(book);
        book.removeAllChildren();
        String accountName = Session.getAccountName(session);
        while (iterator.hasNext())
        {
            String line = iterator.next();
            if (line.startsWith("addressData "))
            {
                AddressBook.addAddressData(getAddressData(iterator, accountName, sb), book);
            }
            else if (line.startsWith("addressGroup "))
            {
                book.add(getAddressGroup(iterator, sb));
            }
            else if (line.startsWith("/getAddressBookResponse"))
            {
                break;
            }
            else if (line.startsWith("faultstring>"))
            {
                throw getException(line, sb);
            }
        }
        AddressBook.setBookLoaded(book);
    }
    /**
     * sends a "deleteAddressGroups"-request to the server (address groups are deleted according to the specified group names).
     * if an exception occurs, a message is shown to the user
     * @param groupsToDelete the address groups that are to be deleted
     * @param session the session
     * @return "true", if the deletion was successful, "false", if it was not or if an exception occurred
     */
    public static boolean deleteAddressGroups(ArrayList<AddressGroup> groupsToDelete, Session session)
    {
        try
        {
            FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
            sb.append("<?xml version=\"1.0\" ?>").append("<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\">").append("<S:Body>").append("<ns2:deleteAddressGroupsRequestParameters xmlns:ns2=\"http://FB-MailService/deleteAddressGroups\">").
                    append("<sessionID>").append(Session.getSessionID(session)).append("</sessionID>");
            for (AddressGroup groupToDelete : groupsToDelete)
            {
                sb.append("<groupNameToDelete>").escapeCharactersAndAppend(AddressGroup.getGroupName(groupToDelete)).append("</groupNameToDelete>");
            }
            sb.append("</ns2:deleteAddressGroupsRequestParameters>").append("</S:Body></S:Envelope>");
            String response = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "deleteAddressGroupsService", session, sb);
            ArrayList<String> postData = nonRegexSplit(response, "><");
            ListIterator<String> iterator = postData.listIterator();
            while (iterator.hasNext())
            {
                String line = iterator.next();
                if (line.startsWith("deleted xmlns=\"\""))
                {
                    try
                    {
                        return Boolean.parseBoolean(getTagContent(line, "deleted xmlns=\"\">".length(), line.length() - "</deleted".length()));
                    }
                    catch (Throwable t)
                    {
                    }
                }
                else if (line.startsWith("/deleteAddressGroupsResponse"))
                {
                    return false;
                }
                else if (line.startsWith("faultstring>"))
                {
                    throw getException(line, sb);
                }
            }
            return false;
        }
        catch (Throwable ex)
        {
            showErrorMessage(session, "deleteAddressGroups", ex);
            return false;
        }
    }
    /**
     * sends a "deleteAddressData"-request to the server (address data is deleted according to the GUIDs of the specified address data).
     * if an exception occurs, a message is shown to the user
     * @param dataToDelete the address data that is to be deleted
     * @param session the session
     * @return "true", if the deletion was successful, "false", if it was not or if an exception occurred
     */
    public static boolean deleteAddressData(ArrayList<AddressData> dataToDelete, Session session)
    {
        try
        {
            FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
            sb.append("<?xml version=\"1.0\" ?>").append("<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\">").append("<S:Body>").append("<ns2:deleteAddressDataRequestParameters xmlns:ns2=\"http://FB-MailService/deleteAddressData\">").
                    append("<sessionID>").append(Session.getSessionID(session)).append("</sessionID>");
            for (AddressData ad : dataToDelete)
            {
                sb.append("<guidToDelete>").append(AddressData.getGUID(ad)).append("</guidToDelete>");
            }
            sb.append("</ns2:deleteAddressDataRequestParameters>").append("</S:Body></S:Envelope>");
            String response = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "deleteAddressDataService", session, sb);
            ArrayList<String> postData = nonRegexSplit(response, "><");
            ListIterator<String> iterator = postData.listIterator();
            while (iterator.hasNext())
            {
                String line = iterator.next();
                if (line.startsWith("deleted xmlns=\"\""))
                {
                    try
                    {
                        return Boolean.parseBoolean(getTagContent(line, "deleted xmlns=\"\">".length(), line.length() - "</deleted".length()));
                    }
                    catch (Throwable t)
                    {
                    }
                }
                else if (line.startsWith("/deleteAddressDataResponse"))
                {
                    return false;
                }
                else if (line.startsWith("faultstring>"))
                {
                    throw getException(line, sb);
                }
            }
            return false;
        }
        catch (Throwable ex)
        {
            showErrorMessage(session, "deleteAddressData", ex);
            return false;
        }
    }
    /**
     * sends a "setPublicStateOfAddressData"-request to the server (address data is set public/private according to the GUIDs of the selected address data).
     * if an exception occurs, a message is shown to the user
     * @param isPublic if "true": address data is set public, if "false": address data is set private
     * @param addressBook the address book that contains the address data that is to be set
     * @param selectedRows the view table rows that contain the address data that is to be set
     * @param jTableAddressData the table that displays the address data bean information (view table)
     * @param session the session
     * @return "true", if the setting of public state was successful, "false", if it was not or if an exception occurred
     */
    public static boolean setPublicStateOfAddressData(boolean isPublic, AddressBook addressBook, int[] selectedRows, JTable jTableAddressData, Session session)
    {
        if (selectedRows.length == 0)
        {
            return true;
        }
        try
        {
            FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
            sb.append("<?xml version=\"1.0\" ?>").append("<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\">").append("<S:Body>").append("<ns2:setPublicStateOfAddressDataRequestParameters xmlns:ns2=\"http://FB-MailService/setPublicStateOfAddressData\">").
            append("<sessionID>").append(Session.getSessionID(session)).append("</sessionID><isPublic>").append(Boolean.valueOf(isPublic)).append("</isPublic>");
            AddressData addressData;
            int numberOfGuids = 0;
            for (int i = 0; i < selectedRows.length; i++)
            {
                addressData = getAddressData(selectedRows[i], jTableAddressData); //address data of the selected row
                if (AddressBook.contains(addressData, addressBook) == false) //ignore address data that is not in the address book
                {
                    continue;
                }
                numberOfGuids++;
                sb.append("<guidToSet>").append(AddressData.getGUID(addressData)).append("</guidToSet>");
            }
            if (numberOfGuids == 0)
            {
                return true;
            }
            sb.append("</ns2:setPublicStateOfAddressDataRequestParameters>").append("</S:Body></S:Envelope>");
            String response = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "setPublicStateOfAddressDataService", session, sb);
            ArrayList<String> postData = nonRegexSplit(response, "><");
            ListIterator<String> iterator = postData.listIterator();
            while (iterator.hasNext())
            {
                String line = iterator.next();
                if (line.startsWith("set xmlns=\"\""))
                {
                    try
                    {
                        return Boolean.parseBoolean(getTagContent(line, "set xmlns=\"\">".length(), line.length() - "</set".length()));
                    }
                    catch (Throwable t)
                    {
                    }
                }
                else if (line.startsWith("/setPublicStateOfAddressDataResponse"))
                {
                    return false;
                }
                else if (line.startsWith("faultstring>"))
                {
                    throw getException(line, sb);
                }
            }
            return false;
        }
        catch (Throwable ex)
        {
            showErrorMessage(session, "setPublicStateOfAddressData", ex);
            return false;
        }
    }
}
