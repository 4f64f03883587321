package webserviceclient;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.ListIterator;

public class GeneralHelper {

    public static void roundAndAppend(double toRound, int decimalPlaces, FBMSStringBuilder sb) {
        int initialLength = sb.length();
        sb.append(toRound);
        int index = FBMSStringBuilder.lastIndexOf('E', sb);
        if (index >= initialLength) {
            sb = removeExponent(sb, index);
        }
        //round
        index = FBMSStringBuilder.indexOf('.', initialLength, sb);
        boolean add = false;
        boolean delete = true;
        if (index < 0) {
            delete = false;
        }
        if (decimalPlaces < 0) {
            decimalPlaces = 0;
        }
        char[] ca = FBMSStringBuilder.getOriginalBuffer(sb);
        int length = sb.length();
        for (int i = length - 1; i >= initialLength; i--) {
            if (ca[i] == '.') {
                if (delete) {
                    sb.deleteCharAt(i);
                }
                if (!add) {
                    break;
                } else {
                    delete = false;
                    continue;
                }
            }
            int currentValue = Character.digit(ca[i], 10);
            if (add) {
                currentValue++;
                add = false;
            }
            if (i <= decimalPlaces + index) {
                if (currentValue != 0 && currentValue != 10) {
                    delete = false;
                }
            }
            if (delete) {
                if (currentValue >= 5) {
                    add = true;
                }
            } else {
                if (currentValue == 10) {
                    add = true;
                }
            }
            if (delete) {
                sb.deleteCharAt(i);
            } else {
                if (currentValue == 10) {
                    sb.setCharAt(i, '0');
                    // carry past the first digit of the appended number
                    if (i == initialLength) {
                        sb.insert(initialLength, '1');
                    }
                } else {
                    sb.setCharAt(i, Character.forDigit(currentValue, 10));
                }
            }
        }
    }

    public static Template getTemplate(ListIterator<String> iterator, FBMSStringBuilder sb) {
        String templateName = "";
        boolean isHTML = false;
        int caretPosition = 0;
        boolean fullQuote = false;
        String contentBase64Encoded = "";
        while (iterator.hasNext()) {
            String line = iterator.next();
            if (line.startsWith("templateName xmlns=\"\"")) {
                templateName = checkForCharacterEscaping(getTagContent(line, "templateName xmlns=\"\">".length(),
                        line.length() - "</templateName".length()), sb);
            } else if (line.startsWith("isHTML xmlns=\"\"")) {
                isHTML = Boolean.parseBoolean(getTagContent(line, "isHTML xmlns=\"\">".length(), line.length() - "</isHTML".length()));
            } else if (line.startsWith("caretPosition xmlns=\"\"")) {
                caretPosition = Integer.parseInt(getTagContent(line, "caretPosition xmlns=\"\">".length(), line.length() - "</caretPosition".length()));
            } else if (line.startsWith("fullQuote xmlns=\"\"")) {
                fullQuote = Boolean.parseBoolean(getTagContent(line, "fullQuote xmlns=\"\">".length(), line.length() - "</fullQuote".length()));
            } else if (line.startsWith("contentBase64Encoded xmlns=\"\"")) {
                contentBase64Encoded = getTagContent(line, "contentBase64Encoded xmlns=\"\">".length(), line.length() - "</contentBase64Encoded".length());
            } else if (line.startsWith("/template")) {
                break;
            }
        }
        return Template.construct(templateName, isHTML, caretPosition, fullQuote, contentBase64Encoded);
    }

    public static HashMap<String, Template> getTemplates(Session session) {
        try {
            FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
            sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>");
            sb.append("<ns2:getTemplatesRequestParameters xmlns:ns2=\"http://FB-MailService/getTemplates\">");
            sb.append("<sessionID>").append(Session.getSessionID(session)).append("</sessionID>");
            sb.append("</ns2:getTemplatesRequestParameters>").append("</S:Body></S:Envelope>");
            String response = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "getTemplatesService", session, sb);
            ArrayList<String> postData = nonRegexSplit(response, "><");
            ListIterator<String> iterator = postData.listIterator();
            HashMap<String, Template> templates = new HashMap<>();
            while (iterator.hasNext()) {
                String line = iterator.next();
                if (line.startsWith("template ")) {
                    Template template = getTemplate(iterator, sb);
                    templates.put(template.toString(), template);
                    continue;
                }
                if (line.startsWith("/getTemplatesResponse")) {
                    break;
                }
                if (line.startsWith("faultstring>")) {
                    throw getException(line, sb);
                }
            }
            return templates;
        } catch (Throwable ex) {
            showErrorMessage(session, "getTemplates", ex);
        }
        return null;
    }

    public static boolean addTemplate(Template templateToAdd, Session session) {
        try {
            FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
            sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>");
            sb.append("<ns2:addTemplateRequestParameters xmlns:ns2=\"http://FB-MailService/addTemplate\">");
            sb.append("<sessionID>").append(Session.getSessionID(session)).append("</sessionID>");
            sb.append("<templateNameToAdd>").escapeCharactersAndAppend(templateToAdd.toString());
            sb.append("</templateNameToAdd>");
            sb.append("<isHTML>").append(Template.getIsHTML(templateToAdd)).append("</isHTML>");
            sb.append("<caretPosition>").append(Template.getCaretPosition(templateToAdd)).append("</caretPosition>");
            sb.append("<fullQuote>").append(Template.getFullQuote(templateToAdd)).append("</fullQuote>");
            sb.append("<contentBase64Encoded>").append(Template.getContentBase64Encoded(templateToAdd)).append("</contentBase64Encoded>");

            sb.append("</ns2:addTemplateRequestParameters>").append("</S:Body></S:Envelope>");
            String response = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "addTemplateService", session, sb);
            ArrayList<String> postData = nonRegexSplit(response, "><");
            ListIterator<String> iterator = postData.listIterator();
            boolean isAdded = false;
            while (iterator.hasNext()) {
                String line = iterator.next();
                if (line.startsWith("added xmlns=\"\"")) {
                    try {
                        isAdded = Boolean.parseBoolean(getTagContent(line, "added xmlns=\"\">".length(), line.length() - "</added".length()));
                    } catch (Throwable e) {
                    }
                } else if (line.startsWith("/addTemplateResponse")) {
                    break;
                } else if (line.startsWith("faultstring>")) {
                    throw getException(line, sb);
                }
            }
            if (isAdded) {
                // keep the session's template cache in sync
                synchronized (Session.getTemplates(session)) {
                    Session.getTemplates(session).put(templateToAdd.toString(), templateToAdd);
                }
            }
            return isAdded;
        } catch (Throwable ex) {
            showErrorMessage(session, "addTemplate", ex);
        }
        return false;
    }

    public static boolean setTemplate(Template templateToSet, Session session) {
        try {
            FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
            sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>");
            sb.append("<ns2:setTemplateRequestParameters xmlns:ns2=\"http://FB-MailService/setTemplate\">");
            sb.append("<sessionID>").append(Session.getSessionID(session)).append("</sessionID>");
            sb.append("<templateNameToSet>").escapeCharactersAndAppend(templateToSet.toString());
            sb.append("</templateNameToSet>");
            sb.append("<isHTML>").append(Template.getIsHTML(templateToSet)).append("</isHTML>");
            sb.append("<caretPosition>").append(Template.getCaretPosition(templateToSet)).append("</caretPosition>");
            sb.append("<fullQuote>").append(Template.getFullQuote(templateToSet)).append("</fullQuote>");
            sb.append("<contentBase64Encoded>").append(Template.getContentBase64Encoded(templateToSet)).append("</contentBase64Encoded>");

            sb.append("</ns2:setTemplateRequestParameters>").append("</S:Body></S:Envelope>");
            String response = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "setTemplateService", session, sb);
            ArrayList<String> postData = nonRegexSplit(response, "><");
            ListIterator<String> iterator = postData.listIterator();
            while (iterator.hasNext()) {
                String line = iterator.next();
                if (line.startsWith("set xmlns=\"\"")) {
                    try {
                        return Boolean.parseBoolean(getTagContent(line, "set xmlns=\"\">".length(), line.length() - "</set".length()));
                    } catch (Throwable e) {
                    }
                } else if (line.startsWith("/setTemplateResponse")) {
                    break;
                } else if (line.startsWith("faultstring>")) {
                    throw getException(line, sb);
                }
            }
        } catch (Throwable ex) {
            showErrorMessage(session, "setTemplate", ex);
        }
        return false;
    }

    public static boolean renameTemplate(Template templateToRename, String newTemplateName, Session session) {
        try {
            FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
            sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>");
            sb.append("<ns2:renameTemplateRequestParameters xmlns:ns2=\"http://FB-MailService/renameTemplate\">");
            sb.append("<sessionID>").append(Session.getSessionID(session)).append("</sessionID>");
            sb.append("<templateNameToRename>").escapeCharactersAndAppend(templateToRename.toString());
            sb.append("</templateNameToRename>");
            sb.append("<newTemplateName>").escapeCharactersAndAppend(newTemplateName).append("</newTemplateName>");

            sb.append("</ns2:renameTemplateRequestParameters>").append("</S:Body></S:Envelope>");
            String response = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "renameTemplateService", session, sb);
            ArrayList<String> postData = nonRegexSplit(response, "><");
            ListIterator<String> iterator = postData.listIterator();
            while (iterator.hasNext()) {
                String line = iterator.next();
                if (line.startsWith("renamed xmlns=\"\"")) {
                    try {
                        return Boolean.parseBoolean(getTagContent(line, "renamed xmlns=\"\">".length(), line.length() - "</renamed".length()));
                    } catch (Throwable e) {
                    }
                } else if (line.startsWith("/renameTemplateResponse")) {
                    break;
                } else if (line.startsWith("faultstring>")) {
                    throw getException(line, sb);
                }
            }
        } catch (Throwable ex) {
            showErrorMessage(session, "renameTemplate", ex);
        }
        return false;
    }

    public static boolean deleteTemplates(HashSet<String> templateNamesToDelete, Session session) {
        try {
            FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
            sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>");
            sb.append("<ns2:deleteTemplatesRequestParameters xmlns:ns2=\"http://FB-MailService/deleteTemplates\">");
            sb.append("<sessionID>").append(Session.getSessionID(session)).append("</sessionID>");
            for (String templateNameToDelete : templateNamesToDelete) {
                sb.append("<templateNameToDelete>").escapeCharactersAndAppend(templateNameToDelete);
                sb.append("</templateNameToDelete>");
            }
            sb.append("</ns2:deleteTemplatesRequestParameters>").append("</S:Body></S:Envelope>");
            String response = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "deleteTemplatesService", session, sb);
            ArrayList<String> postData = nonRegexSplit(response, "><");
            ListIterator<String> iterator = postData.listIterator();
            boolean deleted = false;
            while (iterator.hasNext()) {
                String line = iterator.next();
                if (line.startsWith("deleted xmlns=\"\"")) {
                    try {
                        deleted = Boolean.parseBoolean(getTagContent(line, "deleted xmlns=\"\">".length(), line.length() - "</deleted".length()));
                    } catch (Throwable e) {
                    }
                } else if (line.startsWith("/deleteTemplatesResponse")) {
                    break;
                } else if (line.startsWith("faultstring>")) {
                    throw getException(line, sb);
                }
            }
            if (deleted) {
                // keep the session's template cache in sync
                HashMap<String, Template> templates = Session.getTemplates(session);
                synchronized (templates) {
                    for (String templateNameToDelete : templateNamesToDelete) {
                        templates.remove(templateNameToDelete);
                    }
                }
            }
            return deleted;
        } catch (Throwable ex) {
            showErrorMessage(session, "deleteTemplates", ex);
        }
        return false;
    }

    public static FileFolder getAccountWithPublicFiles(ListIterator<String> iterator, FileFolder allPublicFolder, Session session, FBMSStringBuilder sb) {
        FileFolder publicFolder = FileFolder.construct("");
        String accountName = "";
        while (iterator.hasNext()) {
            String line = iterator.next();
            if (line.startsWith("accountName xmlns=\"\"")) {
                accountName = checkForCharacterEscaping(getTagContent(line, "accountName xmlns=\"\">".length(), line.length() - "</accountName".length()), sb);
                FileFolder.setLabel(accountName, publicFolder);
                FileFolder.init(publicFolder);
            } else if (line.startsWith("file ")) {
                FileInfo file = getFile(iterator, accountName, sb);
                FileFolder.addFile(file, publicFolder);
                FileFolder.addFile(file, allPublicFolder);
            } else if (line.startsWith("/accountWithPublicFiles")) {
                break;
            }
        }
        FileFolder.setFolderLoaded(publicFolder);
        return publicFolder;
    }

    public static void getPublicFiles(FileFolder allPublicFolder, Session session) {
        try {
            FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
            sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>");
            sb.append("<ns2:getPublicFilesRequestParameters xmlns:ns2=\"http://FB-MailService/getPublicFiles\">");
            sb.append("<sessionID>").append(Session.getSessionID(session)).append("</sessionID>");
            String accountName = FileFolder.getAccountName(allPublicFolder);
            if (!FileFolder.getIsOwnFolder(allPublicFolder)) {
                sb.append("<accountName>").escapeCharactersAndAppend(accountName).append("</accountName>");
            }
            sb.append("</ns2:getPublicFilesRequestParameters>").append("</S:Body></S:Envelope>");
            String response = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "getPublicFilesService", session, sb);
            ArrayList<String> postData = nonRegexSplit(response, "><");
            ListIterator<String> iterator = postData.listIterator();
            allPublicFolder.removeAllChildren();
            FileFolder.init(allPublicFolder);
            while (iterator.hasNext()) {
                String line = iterator.next();
                if (line.startsWith("accountWithPublicFiles ")) {
                    allPublicFolder.add(getAccountWithPublicFiles(iterator, allPublicFolder, session, sb));
                } else if (line.startsWith("/getPublicFilesResponse")) {
                    break;
                } else if (line.startsWith("faultstring>")) {
                    throw getException(line, sb);
                }
            }
            FileFolder.setFolderLoaded(allPublicFolder);
        } catch (Throwable ex) {
            showErrorMessage(session, "getPublicFiles", ex);
        }
    }

    private static FileInfo getFile(ListIterator<String> iterator, String accountName, FBMSStringBuilder sb) {
        FileInfo fileInfo = FileInfo.construct(accountName);
        while (iterator.hasNext()) {
            String line = iterator.next();
            if (line.startsWith("isPublic xmlns=\"\"")) {
                FileInfo.setIsPublic(Boolean.parseBoolean(getTagContent(line, "isPublic xmlns=\"\">".length(), line.length() - "</isPublic".length())), fileInfo);
            } else if (line.startsWith("guid xmlns=\"\"")) {
                FileInfo.setGuid(getTagContent(line, "guid xmlns=\"\">".length(), line.length() - "</guid".length()), fileInfo);
            } else if (line.startsWith("fileName xmlns=\"\"")) {
                String fileName = checkForCharacterEscaping(getTagContent(line, "fileName xmlns=\"\">".length(), line.length() - "</fileName".length()), sb);
                FileInfo.setFileName(fileName, fileInfo);
                FileInfo.setFileType(getMimeType(fileName), fileInfo);
            } else if (line.startsWith("uploadDateTime xmlns=\"\"")) {
                try {
                    FileInfo.setUploadDateTime(FBMSDateTime.construct(parseISODateTimeString(
                            getTagContent(line, "uploadDateTime xmlns=\"\">".length(), line.length() - "</uploadDateTime".length())), 0), fileInfo);
                } catch (Throwable e) {
                }
            } else if (line.startsWith("fileSizeInByte xmlns=\"\"")) {
                try {
                    FileInfo.setFileSize(FBMSSize.construct(Long.parseLong(
                            getTagContent(line, "fileSizeInByte xmlns=\"\">".length(), line.length() - "</fileSizeInByte".length()))), fileInfo);
                } catch (Throwable e) {
                }
            } else if (line.startsWith("description xmlns=\"\"")) {
                FileInfo.setDescription(checkForCharacterEscaping(getTagContent(line, "description xmlns=\"\">".length(), line.length() - "</description".length()), sb), fileInfo);
            } else if (line.startsWith("/file")) {
                break;
            }
        }
        return fileInfo;
    }

    public static void getFiles(FileFolder folder, Session session) {
        try {
            FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
            sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>");
            sb.append("<ns2:getFilesRequestParameters xmlns:ns2=\"http://FB-MailService/getFiles\">");
            sb.append("<sessionID>").append(Session.getSessionID(session)).append("</sessionID>");
            String accountName;
            if (!FileFolder.getIsOwnFolder(folder)) { 
                accountName = FileFolder.getAccountName(folder);
                sb.append("<accountName>").escapeCharactersAndAppend(accountName).append("</accountName>");
            } else {
                accountName = Session.getAccountName(session);
            }
            sb.append("</ns2:getFilesRequestParameters>").append("</S:Body></S:Envelope>");
            String response = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "getFilesService", session, sb);
            ArrayList<String> postData = nonRegexSplit(response, "><");
            ListIterator<String> iterator = postData.listIterator();
            FileFolder.init(folder);
            while (iterator.hasNext()) {
                String line = iterator.next();
                if (line.startsWith("file ")) {
                    FileFolder.addFile(getFile(iterator, accountName, sb), folder);
                } else if (line.startsWith("/getFilesResponse")) {
                    break;
                } else if (line.startsWith("faultstring>")) {
                    throw getException(line, sb);
                }
            }
            FileFolder.setFolderLoaded(folder);
        } catch (Throwable ex) {
            showErrorMessage(session, "getFiles", ex);
        }
    }

    public static void reloadOwnFiles(FileFolder folder, Session session) {
        try {
            FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
            sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>");
            sb.append("<ns2:getFilesRequestParameters xmlns:ns2=\"http://FB-MailService/getFiles\">");
            sb.append("<sessionID>").append(Session.getSessionID(session)).append("</sessionID>");
            sb.append("</ns2:getFilesRequestParameters>").append("</S:Body></S:Envelope>");
            String response = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "getFilesService", session, sb);
            ArrayList<String> postData = nonRegexSplit(response, "><");
            ListIterator<String> iterator = postData.listIterator();
            FileFolder.init(folder);
            String accountName = Session.getAccountName(session);
            while (iterator.hasNext()) {
                String line = iterator.next();
                if (line.startsWith("file ")) {
                    FileFolder.addFile(getFile(iterator, accountName, sb), folder);
                } else if (line.startsWith("/getFilesResponse")) {
                    break;
                } else if (line.startsWith("faultstring>")) {
                    throw getException(line, sb);
                }
            }
            FileFolder.setFolderLoaded(folder);
        } catch (Throwable ex) {
            showErrorMessage(session, "reloadOwnFiles", ex);
        }
    }

}
