package webserviceclient;

import java.awt.Component;
import java.awt.Frame;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ListIterator;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.filechooser.FileFilter;

public class GeneralHelper {
	
	public static FileFilter emlFileFilter = new FileFilter(){
		@Override
		public boolean accept(File f) {
			if (f.isDirectory())
				return true;
			if (f.getPath().endsWith(".eml"))
				return true;
			return false;
		}
		@Override
		public String getDescription() {
			return "Internet Mail Message (*.eml)";
		}
	};
	
	private static char[] localPartStoppers = {'\u00A0', '\u0001', ' ', ';', ':', '(', ')', '<', '>', '[', ']', '{', '}', '\\', '\t', '\r', '\n'};
	
	//file separator is set by System property "file.separator"
	public static final String		pathSeparator	= System.getProperty("file.separator");
	
	public static final HashMap<String, Integer> htmlCharsUnicodeMapping = new HashMap<>();
	
	public static File currentDirectory;
	
	private static int checkForLinkAndAppend(String line, int index, FBMSStringBuilder sb){
		if (line.length() < index + 8){
			sb.append(line.charAt(index));
			return 0;
		}
		String linkLocationStartToLower = line.substring(index, index + 8).toLowerCase();
		boolean linkFound = linkLocationStartToLower.startsWith("http://") || linkLocationStartToLower.startsWith("https://") || linkLocationStartToLower.startsWith("www.");
		if (linkFound){
			String link = getLink(line, index, 4);
			sb.append("<a href=\"");
			appendEscaped(link, sb);
			sb.append("\">");
			appendEscaped(link, sb);
			sb.append("</a>");
			return link.length() - 1;
		}
		sb.append(line.charAt(index));
		return 0;
	}
	
	private static int checkForMailAddressAndAppend(String line, int index, FBMSStringBuilder sb){
		String link = getLink(line, index, 1);
		if (link.isEmpty()) {
			sb.append("@");
			return 0;
		}
		int startIndex = lastIndexOfAny(line, localPartStoppers, index);
		//skip stopper/start of string
		startIndex++;
		//skip non letter/digit chars, e.g. /!?= (valid local name of mailboxes) but not '('
		for ( ; startIndex < index; ++startIndex){
			if (Character.isLetterOrDigit(line.charAt(startIndex)))
				break;
		}
		String localpart = line.substring(startIndex, index);
		if (localpart.isEmpty()){
			sb.append("@");
			return 0;
		}
		//remove already appended localpart from string builder
		sb.setLength(sb.length() - getLocalPartHTMLLength(localpart));
		sb.append("<a href=\"mailto:");
		appendEscaped(localpart, sb);
		appendEscaped(link, sb);
		sb.append("\">");
		appendEscaped(localpart, sb);
		appendEscaped(link, sb);
		sb.append("</a>");
		return link.length() - 1;
	}
	
	private static int getLocalPartHTMLLength(String localPart){
		int len = localPart.length();
		int htmlLength = 0;
		for (int i = 0; i < len; ++i){
			char c = localPart.charAt(i);
			if (c <= 127 && c != '\"' && c != '&' && c != '<' && c != '>')
				++htmlLength;
			else
				//3 for &# and ;
				htmlLength += 3 + Integer.toString(localPart.codePointAt(i)).length();
		}
		return htmlLength;
	}
	
	public static void appendEscaped(String str, FBMSStringBuilder sb){
		for (int i = 0; i < str.length(); ++i) {
			char c = str.charAt(i);
			// plain ASCII except HTML special chars is appended as is, everything else as numeric entity
			if (c <= 127 && c != '\"' && c != '&' && c != '<' && c != '>') {
				sb.append(c);
			} else {
				sb.append("&#").append(Integer.valueOf(str.codePointAt(i))).append(";");
			}
		}
	}
	
	public static void appendAMPEscaped(String str, FBMSStringBuilder sb){
		int len = str.length();
		for (int i = 0; i < len; ++i) {
			char c = str.charAt(i);
			if (c == '&') {
				if (i + 1 < len && str.charAt(i + 1) == '#'){
					sb.append(c);
				}
				else {
					// search for end of special char
					int index = str.indexOf(';', i + 1);
					if (index > i && htmlCharsUnicodeMapping.containsKey(str.substring(i, index + 1))) {
						sb.append(c);
					} else {
						sb.append("&amp;");
					}
				}
			} else {
				sb.append(c);
			}
		}
	}
	
	public static void checkForLinksAndAppendHTMLWithoutNBSP(String line, FBMSStringBuilder sb){	
		for (int i = 0; i < line.length(); i++){
			char c = line.charAt(i);
			// check for newline char
			if (c == '\n'){
				sb.append("<br>\r\n");
			}
			else if (c == '\r'){
				sb.append("<br>\r\n");
				//handle CR & LF (i.e. CRLF) 
				if (i + 1 < line.length()){
					++i;
					c = line.charAt(i);
					// the LF of a CRLF is already handled
					if (c == '\n')
						continue;
					sb.append(c);
				}
			} else if (c == '\t') {
				sb.append("&nbsp;&nbsp;&nbsp;&nbsp;");
			} else if (c == ' ') {
				//plain space instead of &nbsp;
				sb.append(' ');
			} else if (c == '@') {
				i += checkForMailAddressAndAppend(line, i, sb);
			} else {
				char cToLower = Character.toLowerCase(c);
				if (cToLower == 'h' || cToLower == 'w')
					i += checkForLinkAndAppend(line, i, sb);
				else
					// plain ASCII except HTML special chars is appended as is, everything else as numeric entity
					if (c <= 127 && c != '\"' && c != '&' && c != '<' && c != '>')
						sb.append(c);
					else {
						sb.append("&#").append(Integer.valueOf(line.codePointAt(i))).append(";");
					}					
			}
		}								
	}
	
	public static void appendHTMLWithoutNBSP(String line, FBMSStringBuilder sb){
		for (int i = 0; i < line.length(); i++){
			char c = line.charAt(i);
			// check for newline char
			if (c == '\n'){
				sb.append("<br>\r\n");
			}
			else if (c == '\r'){
				sb.append("<br>\r\n");
				//handle CR & LF (i.e. CRLF) 
				if (i + 1 < line.length()){
					++i;
					c = line.charAt(i);
					// the LF of a CRLF is already handled
					if (c == '\n'){
						continue;
					}
					sb.append(c);
				}
			} else if (c == '\t') {
				sb.append("&nbsp;&nbsp;&nbsp;&nbsp;");
			} else {
				// plain ASCII except HTML special chars is appended as is, everything else as numeric entity
				if (c <= 127 && c != '\"' && c != '&' && c != '<' && c != '>'){
					sb.append(c);
				}
				else {
					sb.append("&#").append(Integer.valueOf(line.codePointAt(i))).append(";");
				}						
			}
		}
	}
	
	private static POP3Account getPOP3Account(ListIterator<String> iterator, FBMSStringBuilder sb){
		String pop3Server = "";
		String pop3User = "";
		String basicAddress = "";
		int pop3AccountID = 0;
		while (iterator.hasNext()){
			String line = iterator.next();
			if (line.startsWith("pop3Server xmlns=\"\""))
				pop3Server = checkForCharacterEscaping(getTagContent(line, "pop3Server xmlns=\"\">".length(), line.length() - "</pop3Server".length()), sb);
			else if (line.startsWith("pop3User xmlns=\"\""))
				pop3User = checkForCharacterEscaping(getTagContent(line, "pop3User xmlns=\"\">".length(), line.length() - "</pop3User".length()), sb);
			else if (line.startsWith("basicAddress xmlns=\"\""))
				basicAddress = checkForCharacterEscaping(getTagContent(line, "basicAddress xmlns=\"\">".length(), line.length() - "</basicAddress".length()), sb);
			else if (line.startsWith("pop3AccountID xmlns=\"\""))
				pop3AccountID = Integer.parseInt(getTagContent(line, "pop3AccountID xmlns=\"\">".length(), line.length() - "</pop3AccountID".length()));
			else if (line.startsWith("/pop3Account"))
				break;
		}
		return POP3Account.construct(pop3Server, pop3User, basicAddress, pop3AccountID, sb);
	}
	
	/**
	 * Returns all POP3 Accounts of a user. Uses getAllPOP3AccountsService web service method. (FB-MailService)
	 * @param session
	 * @return POP3 Accounts. Null on error
	 */
	public static ArrayList<POP3Account> getPOP3Accounts(Session session) {
		try {
			FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
			sb.append("<?xml version=\"1.0\" ?><S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><ns2:getAllPOP3AccountsRequestParameters xmlns:ns2=\"http://FB-MailService/getAllPOP3Accounts\"><sessionID>").append(Session.getSessionID(session)).append("</sessionID>");
			sb.append("</ns2:getAllPOP3AccountsRequestParameters></S:Body></S:Envelope>");					
			String response = conductSOAPQuerry(FBMSStringBuilder.getBufferUTF8Deflated(sb), "getAllPOP3AccountsService", session, sb);
			ArrayList<String> postData = nonRegexSplit(response, "><");
			ListIterator<String> iterator = postData.listIterator();
			ArrayList<POP3Account> pop3Accounts = new ArrayList<POP3Account>();
			while (iterator.hasNext()){
				String line = iterator.next();
				if (line.startsWith("pop3Account ")){
					pop3Accounts.add(getPOP3Account(iterator, sb));
				} else if (line.startsWith("/getAllPOP3AccountsResponse")) {
					return pop3Accounts;
				} else if (line.startsWith("faultstring>")){
					throw getException(line, sb);
				}
			}
			return pop3Accounts;
		} catch (Throwable ex){
			showErrorMessage(session, "getAllPOP3Accounts", ex);
		}
		return null;
	}
	
	private static Socket connectAndQuery(Mail mailToDownload, int type, FBMSStringBuilder sb) throws Throwable {
		MailFolder parentFolder = Mail.getParentFolder(mailToDownload);
		Session session = MailFolder.getSession(parentFolder);			
		//tries to connect with socket. Timeout after 5 seconds.
		Socket socketToHTTPServer = new Socket();
		socketToHTTPServer.connect(new InetSocketAddress(Session.getHost(session), Session.getPort(session)), 5000);									
		//timeout of 10 seconds
		socketToHTTPServer.setSoTimeout(10000);
		if (Session.getProtocol(session).startsWith("https")){							
			socketToHTTPServer = negotiateTLS(socketToHTTPServer);
			//timeout of 10 seconds
			socketToHTTPServer.setSoTimeout(10000);
		}
		//send request for mail
		sb.setLength(0);
		sb.append("GET /mail?sessionID=").append(Session.getSessionID(session)).append("&folderID=").append(MailFolder.getFolderID(parentFolder)).append("&mailID=").append(Mail.getMailID(mailToDownload));
		switch (type){
			case 1: sb.append("&type=header");
				break;
			case 2: sb.append("&type=full");
				break;
		}		
		sb.appendWithCRLF(" HTTP/1.0").appendCRLF();			
		FBMSStringBuilder.writeToASCII(socketToHTTPServer.getOutputStream(), sb);
		return socketToHTTPServer;
	}
	
	private static Socket connectAndQuery(FileInfo fileToDownload, Session session, FBMSStringBuilder sb) throws Throwable {
		//tries to connect with socket. Timeout after 5 seconds.
		Socket socketToHTTPServer = new Socket();
		socketToHTTPServer.connect(new InetSocketAddress(Session.getHost(session), Session.getPort(session)), 5000);									
		//timeout of 10 seconds
		socketToHTTPServer.setSoTimeout(10000);
		if (Session.getProtocol(session).startsWith("https")){							
			socketToHTTPServer = negotiateTLS(socketToHTTPServer);
			//timeout of 10 seconds
			socketToHTTPServer.setSoTimeout(10000);
		}
		//send request for file
		sb.setLength(0);
		sb.append("GET /file?sessionID=").append(Session.getSessionID(session)).append("&accountName=").append(FileInfo.getAccountName(fileToDownload));
		sb.append("&guid=").append(FileInfo.getGuid(fileToDownload));									
		sb.appendWithCRLF(" HTTP/1.0").appendCRLF();			
		FBMSStringBuilder.writeToASCII(socketToHTTPServer.getOutputStream(), sb);
		return socketToHTTPServer;
	}	
	
	public static void appendFileNameConformString(String fileName, FBMSStringBuilder sb){
	    for (int i = 0; i < fileName.length(); ++i){
	    	char c = fileName.charAt(i);
	    	//check for invalid chars
	    	if (c > 255 || c == '\\' || c == '/' || c == ':' || c == '*' || c == '\"' || c == '?' || c == '<' || c == '>' || c == '|' || c == '\r' || c == '\n' || c == '\t')
	    		sb.append('_');
	    	else
	    		sb.append(c);
	    }
	}
	
	public static void saveSelectedMailsLocally(Mail mailToSave, JTable jTableMails, Component parent) {		
		int[] selectedRows = jTableMails.getSelectedRows();
		if (mailToSave == null || selectedRows.length != 1) {
			if (selectedRows.length == 0)
				return;
			JFileChooser fc = new JFileChooser();
			fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			fc.setSelectedFile(currentDirectory);
			int result = fc.showSaveDialog(parent);
			//check if Cancel button was pressed then File won't be set
			if (result == JFileChooser.CANCEL_OPTION)
				return;
			currentDirectory = fc.getSelectedFile();
			File folder = currentDirectory;
			FBMSStringBuilder sb = FBMSStringBuilder.construct(150);
			sb.append(folder.getPath());
			sb.append(pathSeparator);
			int folderPathSepLength = sb.length();
			FBMSStringBuilder sb1 = FBMSStringBuilder.construct(150);
			//will hold socket for connecting to the server and stay alive over all queries
			Socket socketToServer = null;
			for (int i = 0; i < selectedRows.length; ++i) {
				mailToSave = getMail(selectedRows[i], jTableMails);
				sb.setLength(folderPathSepLength);
				String subject = Mail.getSubject(mailToSave);
				appendFileNameConformString(subject, sb);
				int sbLenWithoutSuffix = sb.length();
				//shorten long paths, keeping room for the suffix
				int diff = sbLenWithoutSuffix - 245;
				if (diff > 0 && subject.length() > diff + 5) {
					sb.setLength(sbLenWithoutSuffix - (diff + 5));
					sb.append("[...]");
					sbLenWithoutSuffix = sb.length();
				}
				sb.append(".eml");
				File outputFile = new File(sb.toString());
				int counter = 1;
				while (outputFile.exists()) {
					sb.setLength(sbLenWithoutSuffix);
					sb.append(" (").append(Integer.valueOf(counter)).append(").eml");
					++counter;
					outputFile = new File(sb.toString());
				}
				//check if mail file already exists
				File mailFile = Mail.getMailFileOrNull(mailToSave);
				if (mailFile == null){
					socketToServer = downloadMailAndSaveToFile(socketToServer, sb1, mailToSave);
					//copy mail file to user selected folder
					copyMailFile(Mail.getMailFile(mailToSave), outputFile);
				} else {
					//copy mail file to user selected folder
					copyMailFile(mailFile, outputFile);
				}										
			}
			if (socketToServer != null)
				closeSocket(socketToServer);
		} else {
			saveMailLocally(mailToSave, parent);
		}
	}
	
	private static Socket connectAndQueryKeepAlive(Mail mailToDownload, FBMSStringBuilder sb) throws Throwable {
		MailFolder parentFolder = Mail.getParentFolder(mailToDownload);
		Session session = MailFolder.getSession(parentFolder);			
		//tries to connect with socket. Timeout after 5 seconds.
		Socket socketToHTTPServer = new Socket();
		socketToHTTPServer.connect(new InetSocketAddress(Session.getHost(session), Session.getPort(session)), 5000);									
		//timeout of 10 seconds
		socketToHTTPServer.setSoTimeout(10000);
		if (Session.getProtocol(session).startsWith("https")){							
			socketToHTTPServer = negotiateTLS(socketToHTTPServer);
			//timeout of 10 seconds
			socketToHTTPServer.setSoTimeout(10000);
		}
		//send query for mail
		sb.setLength(0);
		sb.append("GET /mail?sessionID=").append(Session.getSessionID(session)).append("&folderID=").append(MailFolder.getFolderID(parentFolder)).append("&mailID=").append(Mail.getMailID(mailToDownload));
		sb.append("&type=full").appendWithCRLF(" HTTP/1.0").appendWithCRLF("Connection: Keep-Alive").appendCRLF();														
		FBMSStringBuilder.writeToASCII(socketToHTTPServer.getOutputStream(), sb);
		return socketToHTTPServer;
	}
	
	private static Socket downloadMailAndSaveToFile(Socket socketToServer, FBMSStringBuilder sb, Mail mailToDownload){
		File mailFile = getTempMailFile();
		FBMSBufferedFileOutputStream fbmsFS = null;
		JProgressBar jProgressBar = WebServiceClientForm.getProgressBar(WebServiceClientForm.webServiceClientForm);
		try {									
			fbmsFS = FBMSBufferedFileOutputStream.construct(new FileOutputStream(mailFile), Mail.getFileSizeInBytes(mailToDownload));
			if (socketToServer == null || !socketToServer.isConnected() || socketToServer.isClosed()){
				socketToServer = connectAndQueryKeepAlive(mailToDownload, sb);											
			} else {
				//send query for mail
				MailFolder parentFolder = Mail.getParentFolder(mailToDownload);
				Session session = MailFolder.getSession(parentFolder);
				sb.setLength(0);
				sb.append("GET /mail?sessionID=").append(Session.getSessionID(session)).append("&folderID=").append(MailFolder.getFolderID(parentFolder)).append("&mailID=").append(Mail.getMailID(mailToDownload));
				sb.append("&type=full").appendWithCRLF(" HTTP/1.0").appendWithCRLF("Connection: Keep-Alive").appendCRLF();														
				FBMSStringBuilder.writeToASCII(socketToServer.getOutputStream(), sb);
			}																										
			FBMSBufferedSocketInputStreamReader fbmsBSR = FBMSBufferedSocketInputStreamReader.construct(socketToServer.getInputStream(), socketToServer.getReceiveBufferSize());
			String line = FBMSBufferedSocketInputStreamReader.readLine(sb, fbmsBSR);
			if (line != null){
				//check whether everything went good or not
				if (line.endsWith("200 OK")) {
					//skip header of HTTP response
					while ((line = FBMSBufferedSocketInputStreamReader.readLine(sb, fbmsBSR)) != null){
						if (line.isEmpty()) {	
							break;										
						}
					}
				} else {
					throw new Throwable(line);
				}
			} else {
				//connection has been lost. So reestablish and query again.
				socketToServer = connectAndQueryKeepAlive(mailToDownload, sb);
				fbmsBSR = FBMSBufferedSocketInputStreamReader.construct(socketToServer.getInputStream(), socketToServer.getReceiveBufferSize());
				line = FBMSBufferedSocketInputStreamReader.readLine(sb, fbmsBSR);
				if (line != null) {
					//check whether everything went good or not
					if (line.endsWith("200 OK")) {
						//skip header of HTTP response
						while ((line = FBMSBufferedSocketInputStreamReader.readLine(sb, fbmsBSR)) != null){
							if (line.isEmpty()) {
								break;										
							}
						}
					} else {
						throw new Throwable(line);
					}
				} else {
					throw new Throwable("Verbindungsabbruch / Lost connection");
				}
			}
			//only receive the body if the header ended with an empty line
			if (line != null)
				FBMSBufferedSocketInputStreamReader.receiveAndSetProgressBar(fbmsFS, Mail.getFileSizeInBytes(mailToDownload), jProgressBar, fbmsBSR);
		} catch (Throwable ex){
			handleErrorOnMailDownload(fbmsFS, ex, mailToDownload, mailFile, socketToServer);
			return null;
		}
		try {
			FBMSBufferedFileOutputStream.close(fbmsFS);
		} catch (Throwable ex){}
		finishProgressBar(jProgressBar);
		//attach the downloaded mail file to the mail object for later use
		Mail.setMailFile(mailFile, mailToDownload);
		return socketToServer;
	}
	
	public static void saveMailLocally(Mail mailToSave, Component parent) {
		JFileChooser fc = new JFileChooser(){
			@Override
			public void approveSelection(){
				File outputFile = getSelectedFile();
				// if AllFilesFilter is not selected check if filename ends with .eml, save without .eml is possible if AllFilesFilter is selected
				if (getFileFilter() != getAcceptAllFileFilter() && !outputFile.getPath().toLowerCase().endsWith(".eml")) {
					outputFile = new File(outputFile.getPath() + ".eml");
				}
				//set manipulated path
				setSelectedFile(outputFile);
				//check if the File, already, exists
				if (outputFile.exists()) {
					//inform user
					int selVal = JOptionPane.showConfirmDialog(this, getFormatedText(getTextInLanguage(null, 378, new Object[]{outputFile.getPath()})), getTextInLanguage(null, 379, null), JOptionPane.YES_NO_OPTION);
					if (selVal == JOptionPane.NO_OPTION) {
						return;
					}							
				}
				super.approveSelection();
			}
		};
		fc.addChoosableFileFilter(emlFileFilter);
		fc.setFileFilter(emlFileFilter);
		FBMSStringBuilder sb = FBMSStringBuilder.construct(150);
		sb.append(currentDirectory.getPath());
		sb.append(pathSeparator);
		appendFileNameConformString(Mail.getSubject(mailToSave), sb);
		sb.append(".eml");
		fc.setSelectedFile(new File(sb.toString()));
		int result = fc.showSaveDialog(parent);
		//check if Cancel button was pressed then File won't be set
		if (result == JFileChooser.CANCEL_OPTION)
			return;
		currentDirectory = fc.getCurrentDirectory();
		//copy mail file to user selected folder
		copyMailFile(Mail.getMailFile(mailToSave), fc.getSelectedFile());
	}
	
	public static void copyMailFile(File mailFileToCopy, File outputFile){
		//check if a file is set
		if (mailFileToCopy == null) 
			return;
		// prevent copying of file onto itself -> resulting in zero byte file
		if (mailFileToCopy.getAbsolutePath().toLowerCase().equals(outputFile.getAbsolutePath().toLowerCase())){
			return;
		}
		FileInputStream fis = null;							
		FileOutputStream fos = null;
		//copy file from local temp path to user destination
		try {
			fis = new FileInputStream(mailFileToCopy);
			fos = new FileOutputStream(outputFile);
			copyFromFileStreamToStream(fis, fos);								
		} catch (Throwable ex) {
			FBMSStringBuilder sb = FBMSStringBuilder.construct();
			sb.append("copyMailFile: ").append(mailFileToCopy.getPath()).append(" => ").append(outputFile.getPath());
			showErrorMessage(null, sb.toString(), ex);
		}
		try {
			fis.close();
		} catch (Throwable t) {}
		try {
			fos.close();
		} catch (Throwable t) {}
	}
	
	public static void showMailSourceComplete(Frame owner, Mail mail, Session session) {
		try {
			ContentViewer.construct(owner, Mail.parseMailAndGetContent(mail), session).setVisible(true);
		} catch (Throwable ex) {
			showErrorMessage(session, "showMailSourceComplete", ex);
		}
	}
	
	public static void showMailSourceHeader(Frame owner, Mail mail, Session session) {
		try {
			ContentViewer.construct(owner, Mail.getHeader(mail), session).setVisible(true);
		} catch (Throwable ex) {
			showErrorMessage(session, "showMailSourceHeader", ex);
		}
	}
	
}
