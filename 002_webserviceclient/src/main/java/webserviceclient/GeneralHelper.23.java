package webserviceclient;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ListIterator;
import javax.swing.JTable;

public class GeneralHelper {

    public static Mail getMail(ListIterator<String> iterator, HashMap<String, Mail> currentMails, FBMSStringBuilder sb) {
        String mailID = "";
        String senderAddress = "";
        String sender = "";
        String recipientAddress = "";
        String recipient = "";
        String to = "";
        String cc = "";
        String bcc = "";
        String replyTo = "";
        String dispoTo = "";
        String subject = "";
        String dateOfMail = "";
        int mailSizeInByte = 0;
        boolean wasReplied = false;
        boolean wasForwarded = false;
        boolean wasRead = false;
        ArrayList<Attachment> attachments = null;

        while (iterator.hasNext()) {
            String line = iterator.next();

            if (line.startsWith("mailID xmlns=\"\"")) {
                mailID = getTagContent(line, "mailID xmlns=\"\">".length(), line.length() - "</mailID".length());
            } else if (line.startsWith("senderAddress xmlns=\"\"")) {
                senderAddress = checkForCharacterEscaping(getTagContent(line, "senderAddress xmlns=\"\">".length(), line.length() - "</senderAddress".length()), sb);
            } else if (line.startsWith("sender xmlns=\"\"")) {
                sender = checkForCharacterEscaping(getTagContent(line, "sender xmlns=\"\">".length(), line.length() - "</sender".length()), sb);
            } else if (line.startsWith("recipientAddress xmlns=\"\"")) {
                recipientAddress = checkForCharacterEscaping(getTagContent(line, "recipientAddress xmlns=\"\">".length(), line.length() - "</recipientAddress".length()), sb);
            } else if (line.startsWith("recipient xmlns=\"\"")) {
                recipient = checkForCharacterEscaping(getTagContent(line, "recipient xmlns=\"\">".length(), line.length() - "</recipient".length()), sb);
            } else if (line.startsWith("to xmlns=\"\"")) {
                to = checkForCharacterEscaping(getTagContent(line, "to xmlns=\"\">".length(), line.length() - "</to".length()), sb);
            } else if (line.startsWith("cc xmlns=\"\"")) {
                cc = checkForCharacterEscaping(getTagContent(line, "cc xmlns=\"\">".length(), line.length() - "</cc".length()), sb);
            } else if (line.startsWith("bcc xmlns=\"\"")) {
                bcc = checkForCharacterEscaping(getTagContent(line, "bcc xmlns=\"\">".length(), line.length() - "</bcc".length()), sb);
            } else if (line.startsWith("replyTo xmlns=\"\"")) {
                replyTo = checkForCharacterEscaping(getTagContent(line, "replyTo xmlns=\"\">".length(), line.length() - "</replyTo".length()), sb);
            } else if (line.startsWith("dispoTo xmlns=\"\"")) {
                dispoTo = checkForCharacterEscaping(getTagContent(line, "dispoTo xmlns=\"\">".length(), line.length() - "</dispoTo".length()), sb);
            } else if (line.startsWith("subject xmlns=\"\"")) {
                subject = checkForCharacterEscaping(getTagContent(line, "subject xmlns=\"\">".length(), line.length() - "</subject".length()), sb);
            } else if (line.startsWith("dateOfMail xmlns=\"\"")) {
                dateOfMail = getTagContent(line, "dateOfMail xmlns=\"\">".length(), line.length() - "</dateOfMail".length());
            } else if (line.startsWith("mailSizeInByte xmlns=\"\"")) {
                mailSizeInByte = Integer.parseInt(getTagContent(line, "mailSizeInByte xmlns=\"\">".length(), line.length() - "</mailSizeInByte".length()));
            } else if (line.startsWith("wasReplied xmlns=\"\"")) {
                wasReplied = Boolean.parseBoolean(getTagContent(line, "wasReplied xmlns=\"\">".length(), line.length() - "</wasReplied".length()));
            } else if (line.startsWith("wasForwarded xmlns=\"\"")) {
                wasForwarded = Boolean.parseBoolean(getTagContent(line, "wasForwarded xmlns=\"\">".length(), line.length() - "</wasForwarded".length()));
            } else if (line.startsWith("wasRead xmlns=\"\"")) {
                wasRead = Boolean.parseBoolean(getTagContent(line, "wasRead xmlns=\"\">".length(), line.length() - "</wasRead".length()));
            } else if (line.startsWith("attachment ")) {
                if (attachments == null) {
                    attachments = new ArrayList<Attachment>();
                }

                attachments.add(getAttachment(iterator, sb));
            } else if (line.startsWith("/mail") || line.startsWith("/incomingMail")) {
                break;
            }
        }

        // A mail that is already known only gets its status flags updated
        if (currentMails != null) {
            Mail currentMail = currentMails.get(mailID);

            if (currentMail != null) {
                Mail.updateMailAttributes(wasReplied, wasRead, wasForwarded, currentMail);
                return currentMail;
            }
        }

        return Mail.construct(sb, null, senderAddress, sender, recipientAddress, recipient, to, cc, bcc, replyTo, dispoTo, subject, parseISODateTimeString(dateOfMail), mailSizeInByte, wasReplied, wasForwarded, wasRead, attachments, mailID);
    }

    public static void getMailsAndUpdateFolder(MailFolder mFolder, Session session) {
        synchronized (mFolder) {
            if (MailFolder.getHasBeenLoaded(mFolder)) {
                return;
            }

            try {
                FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
                sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><ns2:getMailsRequestParameters xmlns:ns2=\"http://FB-MailService/getMails\"><sessionID>").append(Session.getSessionID(session)).append("</sessionID><folderID>").append(MailFolder.getFolderID(mFolder)).append("</folderID>");
                long newerThan = Session.getNewerThan(session);

                if (newerThan > 0) {
                    sb.append("<newerThan>");
                    GeneralHelper.appendISODateTimeString(newerThan, sb);
                    sb.append("</newerThan>");
                }

                sb.append("</ns2:getMailsRequestParameters></S:Body></S:Envelope>");

                String response = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "getMailsService", session, sb);
                HashMap<String, Mail> currentMails = null;

                if (MailFolder.getIsDraftsFolder(mFolder) == false) {
                    currentMails = MailFolder.getMails(mFolder);
                }

                MailFolder.resetFolder(mFolder);

                ArrayList<String> postData = GeneralHelper.nonRegexSplit(response, "><");
                ArrayList<Mail> mails = new ArrayList<Mail>();
                ListIterator<String> iterator = postData.listIterator();
                int numberOfUnreadMails = 0;
                long usedStorageInByte = 0;

                while (iterator.hasNext()) {
                    String line = iterator.next();

                    if (line.startsWith("numberOfUnreadMails xmlns=\"\"")) {
                        try {
                            numberOfUnreadMails = Integer.parseInt(getTagContent(line, "numberOfUnreadMails xmlns=\"\">".length(), line.length() - "</numberOfUnreadMails".length()));
                        } catch (Throwable ex) {
                            numberOfUnreadMails = 0;
                        }
                    } else if (line.startsWith("usedStorageInByte xmlns=\"\"")) {
                        try {
                            usedStorageInByte = Long.parseLong(getTagContent(line, "usedStorageInByte xmlns=\"\">".length(), line.length() - "</usedStorageInByte".length()));
                        } catch (Throwable ex) {
                            usedStorageInByte = 0;
                        }
                    } else if (line.startsWith("mail ")) {
                        mails.add(getMail(iterator, currentMails, sb));
                    } else if (line.startsWith("/getMailsResponse")) {
                        break;
                    } else if (line.startsWith("faultstring>")) {
                        throw getException(line, sb);
                    }
                }

                MailFolder.addMails(mails, mFolder);
                MailFolder.setHasBeenLoaded(true, mFolder);

                if (MailFolder.getNewMailsInfoShouldBeRemoved(mFolder)) {
                    WebServiceClientForm.removeNewMailsInfo(mFolder, WebServiceClientForm.webServiceClientForm);
                }

                MailFolder.setNumberOfUnreadMails(numberOfUnreadMails, mFolder);
                Session.setUsedStorageInByte(usedStorageInByte, session);
                WebServiceClientForm.updateStorageQuotaText(session, WebServiceClientForm.webServiceClientForm);
                WebServiceClientForm.nodeChanged(mFolder, session, WebServiceClientForm.webServiceClientForm);
                WebServiceClientForm.handleJTableMailsChanged(WebServiceClientForm.webServiceClientForm);
            } catch (Throwable ex) {
                GeneralHelper.showErrorMessage(session, "getMailsAndUpdateFolder", ex);
            }
        }
    }

    public static void writeICSFile(File outputFile, boolean selectedEntries, JTable jTableCalendarEntries) {
        FileOutputStream fs = null;

        try {
            FBMSStringBuilder sb;

            if (selectedEntries) {
                sb = FBMSStringBuilder.construct(jTableCalendarEntries.getSelectedRowCount() * 500);
            } else {
                sb = FBMSStringBuilder.construct(jTableCalendarEntries.getRowCount() * 500);
            }

            sb.appendWithCRLF("BEGIN:VCALENDAR");
            sb.append("PRODID:").appendWithCRLF("FB-MailService WebServiceClient 2020");
            sb.appendWithCRLF("VERSION:2.0");
            sb.appendWithCRLF("METHOD:PUBLISH");

            if (selectedEntries) {
                int[] selectedRows = jTableCalendarEntries.getSelectedRows();

                for (int i = 0; i < selectedRows.length; i++) {
                    CalendarEntry entry = getCalendarEntry(selectedRows[i], jTableCalendarEntries);
                    CalendarEntry.appendVEVENTString(sb, entry);
                }
            } else {
                for (int i = 0; i < jTableCalendarEntries.getRowCount(); i++) {
                    CalendarEntry entry = getCalendarEntry(i, jTableCalendarEntries);
                    CalendarEntry.appendVEVENTString(sb, entry);
                }
            }

            sb.appendWithCRLF("END:VCALENDAR");
            fs = new FileOutputStream(outputFile);
            FBMSStringBuilder.writeToUTF8(fs, sb);
        } catch (Throwable ex) {
            showErrorMessage(null, "writeICSFile", ex);
        }

        try {
            fs.close();
        } catch (Throwable ex) {
        }
    }

    public static void writeCSVFile(File outputFile, boolean selectedAddresses, JTable jTableAddresses) {
        FileOutputStream fs = null;

        try {
            FBMSStringBuilder sb;

            if (selectedAddresses) {
                sb = FBMSStringBuilder.construct(jTableAddresses.getSelectedRowCount() * 500);
            } else {
                sb = FBMSStringBuilder.construct(jTableAddresses.getRowCount() * 500);
            }

            sb.appendLine("mailAddress;imageFileContentBase64Encoded;firstName;lastName;privateStreet;privateZipCode;privateCity;privateState;privateCountry;privatePhoneNumber;privateFax;privateWebSite;birthday;mobilePhoneNumber;businessStreet;businessZipCode;businessCity;businessState;businessCountry;businessPhoneNumber;businessFax;businessWebSite;role;company;miscellaneous");

            if (selectedAddresses) {
                int[] selectedRows = jTableAddresses.getSelectedRows();

                for (int i = 0; i < selectedRows.length; i++) {
                    AddressData data = getAddressData(selectedRows[i], jTableAddresses);
                    sb.append(AddressData.getMailAddress(data).replace(";", ",")).append(";").append(FBMSImageIcon.getImageFileContentBase64Encoded(AddressData.getImageIcon(data))).append(";").append(AddressData.getFirstName(data).replace(";", ",")).append(";").append(AddressData.getLastName(data).replace(";", ",")).append(";");
                    sb.append(AddressData.getPrivateStreet(data).replace(";", ",")).append(";").append(AddressData.getPrivateZipCode(data).replace(";", ",")).append(";").append(AddressData.getPrivateCity(data).replace(";", ",")).append(";").append(AddressData.getPrivateState(data).replace(";", ",")).append(";");
                    sb.append(AddressData.getPrivateCountry(data).replace(";", ",")).append(";").append(AddressData.getPrivatePhoneNumber(data).replace(";", ",")).append(";").append(AddressData.getPrivateFax(data).replace(";", ",")).append(";").append(AddressData.getPrivateWebSite(data).replace(";", ",")).append(";");
                    FBMSDateTime birthday = AddressData.getBirthday(data);

                    if (birthday != null) {
                        GeneralHelper.appendISODateTimeString(FBMSDateTime.getDate(birthday), sb);
                        sb.append(";");
                    } else {
                        sb.append(";");
                    }

                    sb.append(AddressData.getMobilePhoneNumber(data).replace(";", ",")).append(";").append(AddressData.getBusinessStreet(data).replace(";", ",")).append(";").append(AddressData.getBusinessZipCode(data).replace(";", ",")).append(";");
                    sb.append(AddressData.getBusinessCity(data).replace(";", ",")).append(";").append(AddressData.getBusinessState(data).replace(";", ",")).append(";").append(AddressData.getBusinessCountry(data).replace(";", ",")).append(";");
                    sb.append(AddressData.getBusinessPhoneNumber(data).replace(";", ",")).append(";").append(AddressData.getBusinessFax(data).replace(";", ",")).append(";").append(AddressData.getBusinessWebSite(data).replace(";", ",")).append(";");
                    sb.append(AddressData.getRole(data).replace(";", ",")).append(";").append(AddressData.getCompany(data).replace(";", ",")).append(";").appendLine(AddressData.getMiscellaneous(data).replace(";", ","));
                }
            } else {
                for (int i = 0; i < jTableAddresses.getRowCount(); i++) {
                    AddressData data = getAddressData(i, jTableAddresses);
                    sb.append(AddressData.getMailAddress(data).replace(";", ",")).append(";").append(FBMSImageIcon.getImageFileContentBase64Encoded(AddressData.getImageIcon(data))).append(";").append(AddressData.getFirstName(data).replace(";", ",")).append(";").append(AddressData.getLastName(data).replace(";", ",")).append(";");
                    sb.append(AddressData.getPrivateStreet(data).replace(";", ",")).append(";").append(AddressData.getPrivateZipCode(data).replace(";", ",")).append(";").append(AddressData.getPrivateCity(data).replace(";", ",")).append(";").append(AddressData.getPrivateState(data).replace(";", ",")).append(";");
                    sb.append(AddressData.getPrivateCountry(data).replace(";", ",")).append(";").append(AddressData.getPrivatePhoneNumber(data).replace(";", ",")).append(";").append(AddressData.getPrivateFax(data).replace(";", ",")).append(";").append(AddressData.getPrivateWebSite(data).replace(";", ",")).append(";");
                    FBMSDateTime birthday = AddressData.getBirthday(data);

                    if (birthday != null) {
                        GeneralHelper.appendISODateTimeString(FBMSDateTime.getDate(birthday), sb);
                        sb.append(";");
                    } else {
                        sb.append(";");
                    }

                    sb.append(AddressData.getMobilePhoneNumber(data).replace(";", ",")).append(";").append(AddressData.getBusinessStreet(data).replace(";", ",")).append(";").append(AddressData.getBusinessZipCode(data).replace(";", ",")).append(";");
                    sb.append(AddressData.getBusinessCity(data).replace(";", ",")).append(";").append(AddressData.getBusinessState(data).replace(";", ",")).append(";").append(AddressData.getBusinessCountry(data).replace(";", ",")).append(";");
                    sb.append(AddressData.getBusinessPhoneNumber(data).replace(";", ",")).append(";").append(AddressData.getBusinessFax(data).replace(";", ",")).append(";").append(AddressData.getBusinessWebSite(data).replace(";", ",")).append(";");
                    sb.append(AddressData.getRole(data).replace(";", ",")).append(";").append(AddressData.getCompany(data).replace(";", ",")).append(";").appendLine(AddressData.getMiscellaneous(data).replace(";", ","));
                }
            }

            fs = new FileOutputStream(outputFile);
            FBMSStringBuilder.writeToUTF8(fs, sb);
        } catch (Throwable ex) {
            showErrorMessage(null, "writeCSVFile", ex);
        }

        try {
            fs.close();
        } catch (Throwable ex) {
        }
    }

    public static ArrayList<AddressData> readInCSVFile(File csvFile) {
        FileInputStream fs = null;
        boolean firstLine = true;
        int[] indexToFieldIDMapping = null;
        ArrayList<AddressData> addressData = new ArrayList<AddressData>();

        try {
            fs = new FileInputStream(csvFile);
            FBMSBufferedInputStreamReader fbmsBR = FBMSBufferedInputStreamReader.construct1(fs);
            String line;

            while ((line = FBMSBufferedInputStreamReader.readLine(fbmsBR)) != null) {
                if (firstLine) {
                    if (line.startsWith("\uFEFF")) {
                        line = line.substring(1);
                    }

                    indexToFieldIDMapping = getIndexToFieldIDMapping(GeneralHelper.nonRegexSplit(line, ";"));
                    firstLine = false;
                } else {
                    AddressData currentAddressData = new AddressData();
                    setValues(GeneralHelper.nonRegexSplit(line, ";"), currentAddressData, indexToFieldIDMapping);
                    addressData.add(currentAddressData);
                }
            }
        } catch (Throwable ex) {
            showErrorMessage(null, "readInCSVFile", ex);
        }

        try {
            fs.close();
        } catch (Throwable ex) {
        }

        return addressData;
    }

    private static int[] getIndexToFieldIDMapping(ArrayList<String> firstLineValues) {
        int[] indexToFieldIDMapping = new int[firstLineValues.size()];

        for (int i = 0; i < firstLineValues.size(); i++) {
            String currentValue = firstLineValues.get(i);

            if (currentValue.equals("mailAddress")) {
                indexToFieldIDMapping[i] = 0;
            } else if (currentValue.equals("firstName")) {
                indexToFieldIDMapping[i] = 1;
            } else if (currentValue.equals("lastName")) {
                indexToFieldIDMapping[i] = 2;
            } else if (currentValue.equals("privateStreet")) {
                indexToFieldIDMapping[i] = 3;
            } else if (currentValue.equals("privateZipCode")) {
                indexToFieldIDMapping[i] = 4;
            } else if (currentValue.equals("privateCity")) {
                indexToFieldIDMapping[i] = 5;
            } else if (currentValue.equals("privateState")) {
                indexToFieldIDMapping[i] = 6;
            } else if (currentValue.equals("privateCountry")) {
                indexToFieldIDMapping[i] = 7;
            } else if (currentValue.equals("privatePhoneNumber")) {
                indexToFieldIDMapping[i] = 8;
            } else if (currentValue.equals("privateFax")) {
                indexToFieldIDMapping[i] = 9;
            } else if (currentValue.equals("privateWebSite")) {
                indexToFieldIDMapping[i] = 10;
            } else if (currentValue.equals("birthday")) {
                indexToFieldIDMapping[i] = 11;
            } else if (currentValue.equals("mobilePhoneNumber")) {
                indexToFieldIDMapping[i] = 12;
            } else if (currentValue.equals("businessStreet")) {
                indexToFieldIDMapping[i] = 13;
            } else if (currentValue.equals("businessZipCode")) {
                indexToFieldIDMapping[i] = 14;
            } else if (currentValue.equals("businessCity")) {
                indexToFieldIDMapping[i] = 15;
            } else if (currentValue.equals("businessState")) {
                indexToFieldIDMapping[i] = 16;
            } else if (currentValue.equals("businessCountry")) {
                indexToFieldIDMapping[i] = 17;
            } else if (currentValue.equals("businessPhoneNumber")) {
                indexToFieldIDMapping[i] = 18;
            } else if (currentValue.equals("businessFax")) {
                indexToFieldIDMapping[i] = 19;
            } else if (currentValue.equals("businessWebSite")) {
                indexToFieldIDMapping[i] = 20;
            } else if (currentValue.equals("role")) {
                indexToFieldIDMapping[i] = 21;
            } else if (currentValue.equals("company")) {
                indexToFieldIDMapping[i] = 22;
            } else if (currentValue.equals("miscellaneous")) {
                indexToFieldIDMapping[i] = 23;
            } else if (currentValue.equals("imageFileContentBase64Encoded")) {
                indexToFieldIDMapping[i] = 24;
            } else {
                indexToFieldIDMapping[i] = -1;
            }
        }

        return indexToFieldIDMapping;
    }
}
