package webserviceclient;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.ListIterator;

public class GeneralHelper {
    private final static FBMSStringBuilder guid = FBMSStringBuilder.construct();
    
    /**
     * Sets all possible attributes of an AddressData of the address book.
     * @return True if successfully set and otherwise false.
     */
    public static boolean setAddressData(final AddressData dataToSet, final Session session) {
        try {
            final FBMSStringBuilder sb = FBMSStringBuilder.construct(300);

            sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><ns2:setAddressDataRequestParameters xmlns:ns2=\"http://FB-MailService/setAddressData\"><sessionID>").append(Session.getSessionID(session)).append("</sessionID><addressDataToSet><guid>").append(AddressData.getGUID(dataToSet)).append("</guid><isPublic>").append(AddressData.getIsPublic(dataToSet)).append("</isPublic><mailAddress>").escapeCharactersAndAppend(AddressData.getMailAddress(dataToSet)).append("</mailAddress>");
            if (AddressData.getImageIcon(dataToSet) != null)
                sb.append("<imageFileContentBase64Encoded>").append(FBMSImageIcon.getImageFileContentBase64Encoded(AddressData.getImageIcon(dataToSet))).append("</imageFileContentBase64Encoded>");
            else
                sb.append("<imageFileContentBase64Encoded></imageFileContentBase64Encoded>");
            sb.append("<firstName>").escapeCharactersAndAppend(AddressData.getFirstName(dataToSet)).append("</firstName><lastName>").escapeCharactersAndAppend(AddressData.getLastName(dataToSet)).append("</lastName><privateStreet>").escapeCharactersAndAppend(AddressData.getPrivateStreet(dataToSet)).append("</privateStreet><privateZipCode>").escapeCharactersAndAppend(AddressData.getPrivateZipCode(dataToSet)).append("</privateZipCode><privateCity>").escapeCharactersAndAppend(AddressData.getPrivateCity(dataToSet)).append("</privateCity><privateState>").escapeCharactersAndAppend(AddressData.getPrivateState(dataToSet)).append("</privateState><privateCountry>").escapeCharactersAndAppend(AddressData.getPrivateCountry(dataToSet)).append("</privateCountry><privatePhoneNumber>").escapeCharactersAndAppend(AddressData.getPrivatePhoneNumber(dataToSet)).append("</privatePhoneNumber><privateFax>").escapeCharactersAndAppend(AddressData.getPrivateFax(dataToSet)).append("</privateFax><privateWebSite>").escapeCharactersAndAppend(AddressData.getPrivateWebSite(dataToSet)).append("</privateWebSite>");
            
            final FBMSDateTime birthDay = AddressData.getBirthday(dataToSet);

            if (birthDay != null) {
                sb.append("<birthday>");
                appendISODateTimeString(FBMSDateTime.getDate(birthDay), sb);
                sb.append("</birthday>");
            }

            sb.append("<mobilePhoneNumber>").escapeCharactersAndAppend(AddressData.getMobilePhoneNumber(dataToSet)).append("</mobilePhoneNumber><businessStreet>").escapeCharactersAndAppend(AddressData.getBusinessStreet(dataToSet)).append("</businessStreet><businessZipCode>").escapeCharactersAndAppend(AddressData.getBusinessZipCode(dataToSet)).append("</businessZipCode><businessCity>").escapeCharactersAndAppend(AddressData.getBusinessCity(dataToSet)).append("</businessCity><businessState>").escapeCharactersAndAppend(AddressData.getBusinessState(dataToSet)).append("</businessState><businessCountry>").escapeCharactersAndAppend(AddressData.getBusinessCountry(dataToSet)).append("</businessCountry><businessPhoneNumber>").escapeCharactersAndAppend(AddressData.getBusinessPhoneNumber(dataToSet)).append("</businessPhoneNumber><businessFax>").escapeCharactersAndAppend(AddressData.getBusinessFax(dataToSet)).append("</businessFax><businessWebSite>").escapeCharactersAndAppend(AddressData.getBusinessWebSite(dataToSet)).append("</businessWebSite><role>").escapeCharactersAndAppend(AddressData.getRole(dataToSet)).append("</role><company>").escapeCharactersAndAppend(AddressData.getCompany(dataToSet)).append("</company><miscellaneous>").escapeCharactersAndAppend(AddressData.getMiscellaneous(dataToSet)).append("</miscellaneous></addressDataToSet>");

            sb.append("</ns2:setAddressDataRequestParameters></S:Body></S:Envelope>");
            
            final String response = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "setAddressDataService", session, sb);

            final ArrayList<String> postData = nonRegexSplit(response, "><");
            final ListIterator<String> iterator = postData.listIterator();
            String line;
            
            while(iterator.hasNext()) {
                line = iterator.next();
                
                if (line.startsWith("set xmlns=\"\""))
                try {
                    return Boolean.parseBoolean(getTagContent(line, "set xmlns=\"\">".length(), line.length() -"</set".length()));
                } catch (Throwable e) {
                }
                else
                    if (line.startsWith("/setAddressDataResponse"))
                        return false;
                    else
                        if (line.startsWith("faultstring>"))
                            throw getException(line, sb);
            }   

            return false;
        } catch (Throwable ex) {
            showErrorMessage(session, "setAddressData", ex);
            
            return false;
        }
    }

    /** 
     * Provides the socket for the session and maybe negotiates the protocol according to the session's protocol.
     * @return The negotiated connection
     */
    public static Socket getSocket(final Session session) {
        Socket socket = null;

        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(Session.getHost(session), Session.getPort(session)), 5000);

            if (Session.getProtocol(session).startsWith("https"))
                socket = negotiateTLS(socket);
        } catch (Throwable ex) {
            closeSocket(socket);

            showErrorMessage(session, "getSocket", ex);
        }

        return socket;
    }

    /**
     * Adds all possible attributes of an AddressData to the address book.
     * @return True if successfully added and otherwise false.
     */
    public static boolean addAddressData(final Socket socket, final AddressData dataToAdd, final Session session) {
        try {
            final FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
            
            sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><ns2:addAddressDataRequestParameters xmlns:ns2=\"http://FB-MailService/addAddressData\"><sessionID>").append(Session.getSessionID(session)).append("</sessionID><addressDataToAdd><isPublic>").append(AddressData.getIsPublic(dataToAdd)).append("</isPublic><mailAddress>").escapeCharactersAndAppend(AddressData.getMailAddress(dataToAdd)).append("</mailAddress>");
            if (AddressData.getImageIcon(dataToAdd) != null)
                sb.append("<imageFileContentBase64Encoded>").append(FBMSImageIcon.getImageFileContentBase64Encoded(AddressData.getImageIcon(dataToAdd))).append("</imageFileContentBase64Encoded>");
            else
                sb.append("<imageFileContentBase64Encoded></imageFileContentBase64Encoded>");
            sb.append("<firstName>").escapeCharactersAndAppend(AddressData.getFirstName(dataToAdd)).append("</firstName><lastName>").escapeCharactersAndAppend(AddressData.getLastName(dataToAdd)).append("</lastName><privateStreet>").escapeCharactersAndAppend(AddressData.getPrivateStreet(dataToAdd)).append("</privateStreet><privateZipCode>").escapeCharactersAndAppend(AddressData.getPrivateZipCode(dataToAdd)).append("</privateZipCode><privateCity>").escapeCharactersAndAppend(AddressData.getPrivateCity(dataToAdd)).append("</privateCity><privateState>").escapeCharactersAndAppend(AddressData.getPrivateState(dataToAdd)).append("</privateState><privateCountry>").escapeCharactersAndAppend(AddressData.getPrivateCountry(dataToAdd)).append("</privateCountry><privatePhoneNumber>").escapeCharactersAndAppend(AddressData.getPrivatePhoneNumber(dataToAdd)).append("</privatePhoneNumber><privateFax>").escapeCharactersAndAppend(AddressData.getPrivateFax(dataToAdd)).append("</privateFax><privateWebSite>").escapeCharactersAndAppend(AddressData.getPrivateWebSite(dataToAdd)).append("</privateWebSite>");
            
            final FBMSDateTime birthDay = AddressData.getBirthday(dataToAdd);

            if (birthDay != null) {
                sb.append("<birthday>");
                appendISODateTimeString(FBMSDateTime.getDate(birthDay), sb);
                sb.append("</birthday>");
            }

            sb.append("<mobilePhoneNumber>").escapeCharactersAndAppend(AddressData.getMobilePhoneNumber(dataToAdd)).append("</mobilePhoneNumber><businessStreet>").escapeCharactersAndAppend(AddressData.getBusinessStreet(dataToAdd)).append("</businessStreet><businessZipCode>").escapeCharactersAndAppend(AddressData.getBusinessZipCode(dataToAdd)).append("</businessZipCode><businessCity>").escapeCharactersAndAppend(AddressData.getBusinessCity(dataToAdd)).append("</businessCity><businessState>").escapeCharactersAndAppend(AddressData.getBusinessState(dataToAdd)).append("</businessState><businessCountry>").escapeCharactersAndAppend(AddressData.getBusinessCountry(dataToAdd)).append("</businessCountry><businessPhoneNumber>").escapeCharactersAndAppend(AddressData.getBusinessPhoneNumber(dataToAdd)).append("</businessPhoneNumber><businessFax>").escapeCharactersAndAppend(AddressData.getBusinessFax(dataToAdd)).append("</businessFax><businessWebSite>").escapeCharactersAndAppend(AddressData.getBusinessWebSite(dataToAdd)).append("</businessWebSite><role>").escapeCharactersAndAppend(AddressData.getRole(dataToAdd)).append("</role><company>").escapeCharactersAndAppend(AddressData.getCompany(dataToAdd)).append("</company><miscellaneous>").escapeCharactersAndAppend(AddressData.getMiscellaneous(dataToAdd)).append("</miscellaneous></addressDataToAdd>");

            sb.append("</ns2:addAddressDataRequestParameters></S:Body></S:Envelope>");
            
            final String response = conductSOAPQuerryReuseSocket(socket, FBMSStringBuilder.getBufferUTF8Deflated(sb), "addAddressDataService", session, sb);

            final ArrayList<String> postData = nonRegexSplit(response, "><");
            final ListIterator<String> iterator = postData.listIterator();
            String line, guid = "";
            boolean isAdded = false;
            
            while(iterator.hasNext()) {
                line = iterator.next();
                
                if (line.startsWith("added xmlns=\"\""))
                try {
                    isAdded = Boolean.parseBoolean(getTagContent(line, "added xmlns=\"\">".length(), line.length() -"</added".length()));
                } catch (Throwable e) {
                }
                else
                    if (line.startsWith("guid xmlns=\"\""))
                    try {
                        guid = getTagContent(line, "guid xmlns=\"\">".length(), line.length() -"</guid".length());
                    } catch (Throwable e) {
                    }
                    else
                        if (line.startsWith("/addAddressDataResponse"))
                            break;
                        else
                            if (line.startsWith("faultstring>"))
                                throw getException(line, sb);
            }   

            AddressData.setGUID(guid, dataToAdd);

            return isAdded;
        } catch (Throwable ex) {
            showErrorMessage(session, "addAddressData", ex);
            
            return false;
        }
    }
    
    /**
     * Adds all possible attributes of an AddressData to the address book.
     * @return True if successfully added and otherwise false.
     */
    public static boolean addAddressData(final AddressData dataToAdd, final Session session) {
        try {
            final FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
            
            sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><ns2:addAddressDataRequestParameters xmlns:ns2=\"http://FB-MailService/addAddressData\"><sessionID>").append(Session.getSessionID(session)).append("</sessionID><addressDataToAdd><isPublic>").append(AddressData.getIsPublic(dataToAdd)).append("</isPublic><mailAddress>").escapeCharactersAndAppend(AddressData.getMailAddress(dataToAdd)).append("</mailAddress>");
            if (AddressData.getImageIcon(dataToAdd) != null)
                sb.append("<imageFileContentBase64Encoded>").append(FBMSImageIcon.getImageFileContentBase64Encoded(AddressData.getImageIcon(dataToAdd))).append("</imageFileContentBase64Encoded>");
            else
                sb.append("<imageFileContentBase64Encoded></imageFileContentBase64Encoded>");
            sb.append("<firstName>").escapeCharactersAndAppend(AddressData.getFirstName(dataToAdd)).append("</firstName><lastName>").escapeCharactersAndAppend(AddressData.getLastName(dataToAdd)).append("</lastName><privateStreet>").escapeCharactersAndAppend(AddressData.getPrivateStreet(dataToAdd)).append("</privateStreet><privateZipCode>").escapeCharactersAndAppend(AddressData.getPrivateZipCode(dataToAdd)).append("</privateZipCode><privateCity>").escapeCharactersAndAppend(AddressData.getPrivateCity(dataToAdd)).append("</privateCity><privateState>").escapeCharactersAndAppend(AddressData.getPrivateState(dataToAdd)).append("</privateState><privateCountry>").escapeCharactersAndAppend(AddressData.getPrivateCountry(dataToAdd)).append("</privateCountry><privatePhoneNumber>").escapeCharactersAndAppend(AddressData.getPrivatePhoneNumber(dataToAdd)).append("</privatePhoneNumber><privateFax>").escapeCharactersAndAppend(AddressData.getPrivateFax(dataToAdd)).append("</privateFax><privateWebSite>").escapeCharactersAndAppend(AddressData.getPrivateWebSite(dataToAdd)).append("</privateWebSite>");
            
            final FBMSDateTime birthDay = AddressData.getBirthday(dataToAdd);

            if (birthDay != null) {
                sb.append("<birthday>");
                appendISODateTimeString(FBMSDateTime.getDate(birthDay), sb);
                sb.append("</birthday>");
            }

            sb.append("<mobilePhoneNumber>").escapeCharactersAndAppend(AddressData.getMobilePhoneNumber(dataToAdd)).append("</mobilePhoneNumber><businessStreet>").escapeCharactersAndAppend(AddressData.getBusinessStreet(dataToAdd)).append("</businessStreet><businessZipCode>").escapeCharactersAndAppend(AddressData.getBusinessZipCode(dataToAdd)).append("</businessZipCode><businessCity>").escapeCharactersAndAppend(AddressData.getBusinessCity(dataToAdd)).append("</businessCity><businessState>").escapeCharactersAndAppend(AddressData.getBusinessState(dataToAdd)).append("</businessState><businessCountry>").escapeCharactersAndAppend(AddressData.getBusinessCountry(dataToAdd)).append("</businessCountry><businessPhoneNumber>").escapeCharactersAndAppend(AddressData.getBusinessPhoneNumber(dataToAdd)).append("</businessPhoneNumber><businessFax>").escapeCharactersAndAppend(AddressData.getBusinessFax(dataToAdd)).append("</businessFax><businessWebSite>").escapeCharactersAndAppend(AddressData.getBusinessWebSite(dataToAdd)).append("</businessWebSite><role>").escapeCharactersAndAppend(AddressData.getRole(dataToAdd)).append("</role><company>").escapeCharactersAndAppend(AddressData.getCompany(dataToAdd)).append("</company><miscellaneous>").escapeCharactersAndAppend(AddressData.getMiscellaneous(dataToAdd)).append("</miscellaneous></addressDataToAdd>");

            sb.append("</ns2:addAddressDataRequestParameters></S:Body></S:Envelope>");
            
            final String response = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "addAddressDataService", session, sb);

            final ArrayList<String> postData = nonRegexSplit(response, "><");
            final ListIterator<String> iterator = postData.listIterator();
            String line, guid = "";
            boolean isAdded = false;
            
            while(iterator.hasNext()) {
                line = iterator.next();
                
                if (line.startsWith("added xmlns=\"\""))
                try {
                    isAdded = Boolean.parseBoolean(getTagContent(line, "added xmlns=\"\">".length(), line.length() -"</added".length()));
                } catch (Throwable e) {
                }
                else
                    if (line.startsWith("guid xmlns=\"\""))
                    try {
                        guid = getTagContent(line, "guid xmlns=\"\">".length(), line.length() -"</guid".length());
                    } catch (Throwable e) {
                    }
                    else
                        if (line.startsWith("/addAddressDataResponse"))
                            break;
                        else
                            if (line.startsWith("faultstring>"))
                                throw getException(line, sb);
            }   

            AddressData.setGUID(guid, dataToAdd);

            return isAdded;
        } catch (Throwable ex) {
            showErrorMessage(session, "addAddressData", ex);
            
            return false;
        }
    }
    
    /**
     * Sends the AddressGroup's name and GUIDs to the address book.
     * @return True if successfully set and otherwise false.
     */
    public static boolean setAddressGroup(final AddressGroup groupToSet, final Session session) {
        try {
            final FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
            
            sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><ns2:setAddressGroupRequestParameters xmlns:ns2=\"http://FB-MailService/setAddressGroup\"><sessionID>").append(Session.getSessionID(session)).append("</sessionID><groupNameToSet>").escapeCharactersAndAppend(AddressGroup.getGroupName(groupToSet)).append("</groupNameToSet>");
                        
            for (final String guid: AddressGroup.getGUIDs(groupToSet))
                sb.append("<guid>").append(guid).append("</guid>");
                        
            sb.append("</ns2:setAddressGroupRequestParameters></S:Body></S:Envelope>");
            
            final String response = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "setAddressGroupService", session, sb);

            final ArrayList<String> postData = nonRegexSplit(response, "><");
            final ListIterator<String> iterator = postData.listIterator();
            String line;
            
            while(iterator.hasNext()) {
                line = iterator.next();
                
                if (line.startsWith("set xmlns=\"\""))
                try {
                    return Boolean.parseBoolean(getTagContent(line, "set xmlns=\"\">".length(), line.length() -"</set".length()));
                } catch (Throwable e) {
                }
                else
                    if (line.startsWith("/setAddressGroupResponse"))
                        return false;
                    else
                        if (line.startsWith("faultstring>"))
                            throw getException(line, sb);
            }   

            return false;
        } catch (Throwable ex) {
            showErrorMessage(session, "setAddressGroup", ex);
            
            return false;
        }
    }

    /**
     * Adds the AddressGroup to the address book of the session's user.
     * @return True if successfully added and otherwise false.
     */
    public static boolean addAddressGroup(final AddressGroup groupToAdd, final Session session) {
        try {
            final FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
            
            sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><ns2:addAddressGroupRequestParameters xmlns:ns2=\"http://FB-MailService/addAddressGroup\"><sessionID>").append(Session.getSessionID(session)).append("</sessionID><groupNameToAdd>").escapeCharactersAndAppend(AddressGroup.getGroupName(groupToAdd)).append("</groupNameToAdd>");
                        
            for (final String guid: AddressGroup.getGUIDs(groupToAdd))
                sb.append("<guid>").append(guid).append("</guid>");
                        
            sb.append("</ns2:addAddressGroupRequestParameters></S:Body></S:Envelope>");
            
            final String response = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "addAddressGroupService", session, sb);

            final ArrayList<String> postData = nonRegexSplit(response, "><");
            final ListIterator<String> iterator = postData.listIterator();
            String line;
            
            while(iterator.hasNext()) {
                line = iterator.next();
                
                if (line.startsWith("added xmlns=\"\""))
                try {
                    return Boolean.parseBoolean(getTagContent(line, "added xmlns=\"\">".length(), line.length() -"</added".length()));
                } catch (Throwable e) {
                }
                else
                    if (line.startsWith("/addAddressGroupResponse"))
                        return false;
                    else
                        if (line.startsWith("faultstring>"))
                            throw getException(line, sb);
            }   

            return false;
        } catch (Throwable ex) {
            showErrorMessage(session, "addAddressGroup", ex);
            
            return false;
        }
    }
}
