/*
 * Runs one SMTP server session per accepted socket. run first checks the client IP's failed-login
 * count, then wraps the socket in TLS if needed, sends a 220 greeting and loops reading command
 * lines and passing them to handler methods until QUIT, a handler ends the session, or a read
 * fails. MAIL FROM and RCPT TO fill the per-transaction instance fields, DATA consumes them, and
 * conductRSETCommand clears them; HELO or EHLO must come before AUTH and the mail commands. One
 * string builder, generalPurposeSB, is reused for replies, line reading and validation messages,
 * so each user resets it first. Accepted mail goes to MailSender for delivery, or into the
 * sender's drafts folder when an authenticated sender chose the save address.
 */
package mailservice;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class SMTPProcessing implements Runnable{
	
	/**
	 * Result codes of receiveMail, which handleDATACommand switches on: mailRejected ends the
	 * session after a 521 reply, errorOnMailReceivingContinue keeps the command loop running, and
	 * processMail goes on to spam check and delivery.
	 */
	private static final int mailRejected = 0;
	private static final int errorOnMailReceivingContinue = 1;
	private static final int processMail = 2;
	/**
	 * Text appended to the host name in the 220 greeting line.
	 */
	private static FBMSString serverName = FBMSString.construct(GeneralHelper.fullApplicationNameDE, " - ESMTP-Server");
	/**
	 * Length of the word "data"; handleDATACommandSave uses it to tell a bare DATA from "data
	 * <id>", which carries a draft id.
	 */
	private static final int dataLength = 4;
	/**
	 * Shared scratch builder with an initial capacity of 200. It holds outgoing reply text, is
	 * passed to the reader for line assembly, and carries the reason text from the isValid*
	 * methods to the error handlers, so its content is only valid until the next method that
	 * resets it.
	 */
	private FBMSStringBuilder generalPurposeSB = FBMSStringBuilder.construct(200);
	private FBMSBufferedSocketInputStreamReader fbmsBSR = null;
	/**
	 * Mail being received; set by receiveMail or receiveMailForSaving and used afterwards by
	 * processMail, rejectMail and handleErrorOnDATACommand.
	 */
	private Mail currentMail = null;
	/**
	 * Argument of the last HELO or EHLO. It is written into the Received header and emptied after
	 * STARTTLS so that the client has to greet again.
	 */
	private FBMSString heloEHLO = FBMSString.emptyString;
	/**
	 * Replaced by the TLS socket after implicit TLS or STARTTLS; the streams below must be
	 * refetched whenever this changes.
	 */
	private Socket socketToClient = null;
	private OutputStream outputStreamToClient = null;
	private InputStream inputStreamFromClient = null;
	private FBMSString hostIPString = null;
	/**
	 * Null until AUTH succeeds. A non-null account permits relaying to non-local domains, enables
	 * the per-day recipient quota and skips the spam check.
	 */
	private MailServiceAccount senderAccount = null;
	/**
	 * Per-account set of addresses the account has written to today, fetched after AUTH and shared
	 * with other sessions; every access locks on the set itself.
	 */
	private HashSet<MailAddress> recipientsAddressedToday = null;
	/**
	 * Addresses this session added to recipientsAddressedToday, kept so that they can be removed
	 * again when the transaction is reset or the session ends without the mail being accepted.
	 */
	private ArrayList<MailAddress> newRecipients = null;
	/**
	 * Null means that no MAIL FROM was accepted yet; a null reverse path "<>" is stored as
	 * MailAddress.emptyMailAddress.
	 */
	private MailAddress senderAddress = null;
	private boolean viaSSLPortOrSTARTTLS;
	/**
	 * Every recipient accepted in this transaction, used to answer duplicate RCPT TO lines without
	 * charging them again and to require at least one recipient before DATA.
	 */
	private HashSet<MailAddress> allRecipients = null;
	private ArrayList<DeliveryData> localRecipients = null;
	/**
	 * Non-local recipients grouped by their domain, so that each domain gets one delivery list.
	 */
	private HashMap<FBMSString, ArrayList<DeliveryData>> nonLocalRecipients = null;
	private FBMSString clientIPAddress = null;
	/**
	 * True after HELO and false after EHLO; appendProtocol uses it to choose between SMTP and
	 * ESMTP in the Received header.
	 */
	private boolean heloUsed = false;
	/**
	 * Set when an authenticated sender gives the save address as recipient; DATA then stores the
	 * mail in the drafts folder instead of delivering it.
	 */
	private boolean save = false;	
	/**
	 * Captured once when the object is created, so the greeting date, Received time, message id
	 * and first delivery date of every mail in this session use this same instant.
	 */
	private long now = System.currentTimeMillis();
	/**
	 * Failed logins recorded for this client's IP at session start; a value above zero makes a
	 * successful AUTH clear the record.
	 */
	private int numberOfFailedLogins = 0;
	
	/**
	 * Builds the session for an accepted socket. viaTLS states whether the port expects implicit
	 * TLS; process negotiates it before the greeting. The bracketed address string is built in the
	 * shared builder and then copied out.
	 */
	public static SMTPProcessing construct(Socket socket, boolean viaTLS){
		SMTPProcessing smtpProcessing = new SMTPProcessing();
		smtpProcessing.socketToClient = socket;
		smtpProcessing.clientIPAddress = FBMSString.construct(socket.getInetAddress().getHostAddress());
		smtpProcessing.generalPurposeSB.setLength(0);
		smtpProcessing.generalPurposeSB.append('[').append(socket.getInetAddress().getHostAddress()).append(']');
		smtpProcessing.hostIPString = FBMSStringBuilder.toFBMSString(smtpProcessing.generalPurposeSB);
		smtpProcessing.viaSSLPortOrSTARTTLS = viaTLS;
		return smtpProcessing;
	}
	
	/**
	 * Each writeCRLFLine overload appends CRLF to its text and writes the whole byte array to the
	 * client's current output stream. This overload sends an FBMSString.
	 */
	private static void writeCRLFLine(FBMSString lineToWrite, SMTPProcessing smtpProcessing)throws Throwable{
		byte[] buffer = FBMSString.getByteArrayWithCRLF(lineToWrite);
		smtpProcessing.outputStreamToClient.write(buffer, 0, buffer.length);
	}
	
	/**
	 * Overload for a plain String, used for fixed reply texts.
	 */
	private static void writeCRLFLine(String lineToWrite, SMTPProcessing smtpProcessing)throws Throwable{
		byte[] buffer = GeneralHelper.getByteArrayWithCRLF(lineToWrite);
		smtpProcessing.outputStreamToClient.write(buffer, 0, buffer.length);
	}
	
	/**
	 * Sends the current content of generalPurposeSB, so callers fill the builder before calling
	 * this overload.
	 */
	private static void writeCRLFLine(SMTPProcessing smtpProcessing)throws Throwable{
		byte[] buffer = FBMSStringBuilder.getByteArrayWithCRLF(smtpProcessing.generalPurposeSB);
		smtpProcessing.outputStreamToClient.write(buffer, 0, buffer.length);
	}
	
	@Override
	public void run(){
		callProcess(this);
	}
	
	/**
	 * Entry point of the session thread. A client IP with 15 or more recorded failed logins is
	 * dropped before any greeting; otherwise the thread counter is increased, the session runs,
	 * and cleanup follows whatever way the session ends, because exceptions from process are
	 * swallowed.
	 */
	private static void callProcess(SMTPProcessing smtpProcessing){
		smtpProcessing.numberOfFailedLogins = GeneralHelper.getNumberOfFailedLogins(smtpProcessing.hostIPString);
		if (smtpProcessing.numberOfFailedLogins >= 15){
			// SO_LINGER with a timeout of 0 makes the following close reset the connection instead
			// of closing it gracefully; the thread counter is not touched on this path.
			try {smtpProcessing.socketToClient.setSoLinger(true, 0);}
			catch (Throwable t2){}
			closeConnection(smtpProcessing);
			return;
		}
		GeneralHelper.increaseNumberOfSMTPProcessingThreads();
		try {process(smtpProcessing);}
		catch (Throwable t){}
		closeConnection(smtpProcessing);
		
		// Removes recipients that this session counted against the per-day quota but never
		// delivered to; processMail sets newRecipients to null for accepted mail, so those
		// addresses stay counted.
		if ((smtpProcessing.recipientsAddressedToday != null) && (smtpProcessing.newRecipients != null)) {
			synchronized(smtpProcessing.recipientsAddressedToday) { 
				smtpProcessing.recipientsAddressedToday.removeAll(smtpProcessing.newRecipients);
			}
		}
		GeneralHelper.decreaseNumberOfSMTPProcessingThreads();
	}
	
	/**
	 * Runs the command loop. Each line is matched case-insensitively in a fixed order: QUIT, HELO,
	 * EHLO, STARTTLS, NOOP and RSET are allowed at any time; everything after the 503 gate needs a
	 * successful greeting first. A handler returning false ends the session.
	 */
	private static void process(SMTPProcessing smtpProcessing)throws Throwable{
		
		boolean heloEHLOCommandRead = false;
		// 300000 ms, that is five minutes of client silence, before a read throws and the session
		// ends.
		smtpProcessing.socketToClient.setSoTimeout(300000);
		// On the implicit TLS port the handshake happens before the greeting; a failed handshake
		// ends the session without any reply.
		if (smtpProcessing.viaSSLPortOrSTARTTLS){
			try{ smtpProcessing.socketToClient = GeneralHelper.negotiateTLSAsServer(ApplicationData.getTLSDataSMTP(GeneralHelper.applicationData), smtpProcessing.socketToClient);}
			catch (Throwable t){return;}
		}
		smtpProcessing.inputStreamFromClient = smtpProcessing.socketToClient.getInputStream();
		smtpProcessing.outputStreamToClient = smtpProcessing.socketToClient.getOutputStream();		
		// The reader is created once and is later pointed at the TLS stream after STARTTLS, so
		// data it has already buffered stays with this object.
		smtpProcessing.fbmsBSR = FBMSBufferedSocketInputStreamReader.construct(smtpProcessing.inputStreamFromClient, smtpProcessing.socketToClient.getReceiveBufferSize());
		smtpProcessing.senderAddress = null;
		
		FBMSString fromClient;
		FBMSString fromClientToLower;
		
		try{
			smtpProcessing.generalPurposeSB.setLength(0);
			// Greeting line: "220 ", the server's host name, serverName and the RFC 2822 date of
			// this session's start time.
			smtpProcessing.generalPurposeSB.append("220 ").append(ApplicationData.getASCIIFullyQualifiedHostNameOfSMTPServer(GeneralHelper.applicationData)).
	    													append(' ').append(serverName).append(' ');
			GeneralHelper.appendRFC2822DateTimeString(smtpProcessing.now, smtpProcessing.generalPurposeSB);
			writeCRLFLine(smtpProcessing);
		}
		catch (Throwable t){return;}
		
		while (true){	
			try{
				fromClient = FBMSBufferedSocketInputStreamReader.readLine(smtpProcessing.generalPurposeSB, smtpProcessing.fbmsBSR);
				// The lowercased copy is used for matching; the original line is still passed to
				// HELO, EHLO and AUTH, because the HELO name and the base64 data of AUTH must keep
				// their case. MAIL FROM and RCPT TO get the lowercased line, so their addresses
				// are compared in lower case.
				fromClientToLower = fromClient.toLowerCase();
			}catch (Throwable t){return;}
			
			if (FBMSString.equals(fromClientToLower, FBMSString.quit)){
				handleQUITCommand(smtpProcessing);
				return;
			}
			
			if (FBMSString.startsWith(fromClientToLower, FBMSString.helo)){
				heloEHLOCommandRead = handleHELOCommand(fromClient, smtpProcessing);
				continue;
			}
			
			if (FBMSString.startsWith(fromClientToLower, FBMSString.ehlo)){
				heloEHLOCommandRead = handleEHLOCommand(fromClient, smtpProcessing);
				continue;
			}
			
			if (FBMSString.equals(fromClientToLower, FBMSString.starttls)){
				// After a successful STARTTLS the client has to send HELO or EHLO again, so
				// heloEHLOCommandRead is cleared only when the connection has just switched to
				// TLS.
				boolean wasUnderTLS = smtpProcessing.viaSSLPortOrSTARTTLS;
				handleSTARTTLSCommand(fromClient, smtpProcessing);
				if ((!wasUnderTLS) && smtpProcessing.viaSSLPortOrSTARTTLS)
					heloEHLOCommandRead = false;
				continue;
			}
			
			if (FBMSString.equals(fromClientToLower, FBMSString.noop)){
				handleNOOPCommand(smtpProcessing);
				continue;
			}
			
			if (FBMSString.equals(fromClientToLower, FBMSString.rset)){
				handleRSETCommand(smtpProcessing);
				continue;
			}
						
			// Anything not handled above counts as out of sequence until a HELO or EHLO has
			// succeeded. A failed HELO or EHLO sets heloEHLOCommandRead to false even if an
			// earlier greeting had succeeded.
			if (!heloEHLOCommandRead){
				writeCRLFLine("503 Falsche Befehlssequenz oder Befehl unbekannt - folgende Befehle sind im jetzigen Zustand verfuegbar: helo, ehlo, noop, rset, starttls, quit / Bad sequence of commands or command unknown - following commands are available in current state: helo, ehlo, noop, rset, starttls, quit", smtpProcessing);
				continue;
			}
			
			if (FBMSString.startsWith(fromClientToLower, FBMSString.auth)){
				// handleAUTHCommand returns false after a failed or refused login, which ends the
				// session.
				if (handleAUTHCommand(fromClient, smtpProcessing))
					continue;
			    else
			    	return;
			}
						
			if (FBMSString.startsWith(fromClientToLower, FBMSString.mail_from)){
				handleMAIL_FROMCommand(fromClientToLower, smtpProcessing);
				continue;
			}
			
			if (FBMSString.startsWith(fromClientToLower, FBMSString.rcpt_to)){
				 // handleRCPT_TOCommand returns false only after refusing to relay for an
				 // unauthenticated sender.
				 if (handleRCPT_TOCommand(fromClientToLower, smtpProcessing))
					 continue;
				 else
					 return;
			}
			
			// In save mode "data <id>" is accepted as a prefix match so that a draft id can
			// follow; otherwise only the exact word "data" is accepted, and "data xyz" falls
			// through to the unknown-command reply.
			if (smtpProcessing.save){
				if (FBMSString.startsWith(fromClientToLower, FBMSString.data)){
					handleDATACommandSave(fromClientToLower, smtpProcessing); 
					continue;
				}
			}else{
				if (FBMSString.equals(fromClientToLower, FBMSString.data)){
					if (handleDATACommand(smtpProcessing)) 
						continue;
				    else
				    	return;
				}
			}
			
			handleUnknownCommand(fromClient, smtpProcessing);
		}
	}
	
	/**
	 * Sends only the 221 reply; the caller then returns from process and callProcess closes the
	 * connection.
	 */
	private static void handleQUITCommand(SMTPProcessing smtpProcessing)throws Throwable{
		smtpProcessing.generalPurposeSB.setLength(0);
		smtpProcessing.generalPurposeSB.append("221 OK, Ciao - ").append(ApplicationData.getASCIIFullyQualifiedHostNameOfSMTPServer(GeneralHelper.applicationData)).
		                                            append(" schliesst die Verbindung / closing connection");
		writeCRLFLine(smtpProcessing);
	}
	
	private static void handleNOOPCommand(SMTPProcessing smtpProcessing)throws Throwable{
		smtpProcessing.generalPurposeSB.setLength(0);
		smtpProcessing.generalPurposeSB.append("250 ").append(ApplicationData.getASCIIFullyQualifiedHostNameOfSMTPServer(GeneralHelper.applicationData));
		writeCRLFLine(smtpProcessing);
	}
	
	/**
	 * Echoes the original line. It is also used for STARTTLS when no TLS data is configured and
	 * for malformed RCPT TO lines.
	 */
	private static void handleUnknownCommand(FBMSString fromClient, SMTPProcessing smtpProcessing)throws Throwable{
		smtpProcessing.generalPurposeSB.setLength(0);
		smtpProcessing.generalPurposeSB.append("500 Befehl unbekannt: / Command unknown: ").append(fromClient);
		writeCRLFLine(smtpProcessing);
	}
	
	/**
	 * Upgrades a plain connection. The 220 reply is sent on the plain socket before the handshake,
	 * as the client waits for it before starting TLS. On success every session state is dropped,
	 * including authentication, the quota set and the HELO name, so the client starts over under
	 * TLS.
	 */
	private static void handleSTARTTLSCommand(FBMSString fromClient, SMTPProcessing smtpProcessing)throws Throwable{
		if (TLSData.isTLSDataEmpty(ApplicationData.getTLSDataSMTP(GeneralHelper.applicationData))){
			handleUnknownCommand(fromClient, smtpProcessing);
			return;
		}
		if (smtpProcessing.viaSSLPortOrSTARTTLS){
			writeCRLFLine("503 Falsche Befehlssequenz - Verbindung ist bereits unter TLS / Bad sequence of commands - connection already under TLS", smtpProcessing);
			return;
		}
		writeCRLFLine("220 Starte TLS-Aushandlung jetzt / Begin TLS negotiation now", smtpProcessing);
		// The plain socket is kept so that handleSTARTTLSFailed can restore it if the handshake
		// throws.
		Socket nonSSLSocket = smtpProcessing.socketToClient;
		try{
			smtpProcessing.socketToClient = GeneralHelper.negotiateTLSAsServer(ApplicationData.getTLSDataSMTP(GeneralHelper.applicationData), smtpProcessing.socketToClient);
			smtpProcessing.socketToClient.setSoTimeout(300000);
			smtpProcessing.inputStreamFromClient = smtpProcessing.socketToClient.getInputStream();
			smtpProcessing.outputStreamToClient = smtpProcessing.socketToClient.getOutputStream();                    
			// The existing reader is switched to the new stream instead of being recreated, so the
			// same object keeps being used.
			FBMSBufferedSocketInputStreamReader.setInputStream(smtpProcessing.inputStreamFromClient, smtpProcessing.fbmsBSR);
			smtpProcessing.viaSSLPortOrSTARTTLS = true;
			conductRSETCommand(smtpProcessing);
			smtpProcessing.senderAccount = null;
			smtpProcessing.recipientsAddressedToday = null;
			smtpProcessing.heloEHLO = FBMSString.emptyString;
			smtpProcessing.heloUsed = false;
		}catch (Throwable t){
			handleSTARTTLSFailed(nonSSLSocket, smtpProcessing);
		}
	}
	
	/**
	 * Restores the plain socket and its streams after a failed handshake and replies 451; any
	 * error while doing so is ignored, and the next read in the command loop decides whether the
	 * session goes on.
	 */
	private static void handleSTARTTLSFailed(Socket nonSSLSocket, SMTPProcessing smtpProcessing){
		try{
			smtpProcessing.socketToClient = nonSSLSocket;
			smtpProcessing.inputStreamFromClient = smtpProcessing.socketToClient.getInputStream();
			smtpProcessing.outputStreamToClient = smtpProcessing.socketToClient.getOutputStream();
			FBMSBufferedSocketInputStreamReader.setInputStream(smtpProcessing.inputStreamFromClient, smtpProcessing.fbmsBSR);
			writeCRLFLine("451 STARTTLS schlug fehl / STARTTLS failed", smtpProcessing);
		}
		catch (Throwable t2){}
	}
	
	private static boolean handleEHLOCommand(FBMSString fromClient, SMTPProcessing smtpProcessing)throws Throwable{
		try{
			int index = fromClient.indexOf(' ');
			if (index < 0){
				writeCRLFLine("501 Syntaxfehler (kein Parameter angegeben) / Syntax error (no parameter specified)", smtpProcessing);
				return false;
			}
			smtpProcessing.heloEHLO = fromClient.substring(index + 1);
			if (smtpProcessing.heloEHLO.isEmpty()){
				writeCRLFLine("501 Syntaxfehler (kein Parameter angegeben) / Syntax error (no parameter specified)", smtpProcessing);
				return false;
			}
			smtpProcessing.generalPurposeSB.setLength(0);
			smtpProcessing.generalPurposeSB.append("250-Servus ").append(smtpProcessing.heloEHLO);
			writeCRLFLine(smtpProcessing);
			// On a plain connection with TLS configured, only CRAM-MD5 is offered together with
			// STARTTLS; LOGIN and PLAIN are offered only under TLS or when TLS is not configured,
			// matching the 538 refusal in handleAUTHCommand.
			if (isClearTextLoginDeferredToTLS(smtpProcessing)){
				writeCRLFLine("250-STARTTLS", smtpProcessing);
				writeCRLFLine("250-AUTH CRAM-MD5", smtpProcessing);
			}
			else
				writeCRLFLine("250-AUTH CRAM-MD5 LOGIN PLAIN", smtpProcessing);
			smtpProcessing.generalPurposeSB.setLength(0);
			smtpProcessing.generalPurposeSB.append("250 SIZE ").append(ApplicationData.getMaximumMailSizeInByte(GeneralHelper.applicationData));
			writeCRLFLine(smtpProcessing);
			conductRSETCommand(smtpProcessing);
			// An EHLO greeting makes the Received header name ESMTP, with the S and A suffixes
			// added by appendProtocol.
			smtpProcessing.heloUsed = false;
			return true;
		}catch (Throwable t){
			// heloEHLO may still hold the name from an earlier greeting, in which case the failure
			// is reported as an unknown command instead of a syntax error.
			if (smtpProcessing.heloEHLO.isEmpty()){
				writeCRLFLine("501 Syntaxfehler (kein Parameter angegeben) / Syntax error (no parameter specified)", smtpProcessing);
			}
			else
				handleUnknownCommand(fromClient, smtpProcessing);
			return false;
		}
	}
	
	/**
	 * Same parsing as EHLO, but the reply is a single 250 line without any extensions, and
	 * heloUsed makes the Received header name plain SMTP.
	 */
	private static boolean handleHELOCommand(FBMSString fromClient, SMTPProcessing smtpProcessing)throws Throwable{
		try{
			int index = fromClient.indexOf(' ');
			if (index < 0){
				writeCRLFLine("501 Syntaxfehler (kein Parameter angegeben) / Syntax error (no parameter specified)", smtpProcessing);
				return false;
			}
			smtpProcessing.heloEHLO = fromClient.substring(index + 1);
			if (smtpProcessing.heloEHLO.isEmpty()){
				writeCRLFLine("501 Syntaxfehler (kein Parameter angegeben) / Syntax error (no parameter specified)", smtpProcessing);
				return false;
			}
			smtpProcessing.generalPurposeSB.setLength(0);
			smtpProcessing.generalPurposeSB.append("250 Servus ").append(smtpProcessing.heloEHLO);
			writeCRLFLine(smtpProcessing);
			conductRSETCommand(smtpProcessing);
			smtpProcessing.heloUsed = true;
			return true;
		}catch (Throwable t){
			if (smtpProcessing.heloEHLO.isEmpty()){
				writeCRLFLine("501 Syntaxfehler (kein Parameter angegeben) / Syntax error (no parameter specified)", smtpProcessing);
			}
			else
				handleUnknownCommand(fromClient, smtpProcessing);
			return false;
		}
	}
	
	/**
	 * RSET clears the transaction and answers 250 with the host name; authentication and the HELO
	 * name are kept.
	 */
	private static void handleRSETCommand(SMTPProcessing smtpProcessing)throws Throwable{
		conductRSETCommand(smtpProcessing);
		smtpProcessing.generalPurposeSB.setLength(0);
		smtpProcessing.generalPurposeSB.append("250 ").append(ApplicationData.getASCIIFullyQualifiedHostNameOfSMTPServer(GeneralHelper.applicationData));
		writeCRLFLine(smtpProcessing);
	}
	
	/**
	 * Clears all per-transaction state while keeping the authentication and HELO state. Recipients
	 * that this transaction counted against the day's quota are removed from the shared set under
	 * its lock, so an abandoned transaction does not use up the quota.
	 */
	private static void conductRSETCommand(SMTPProcessing smtpProcessing){
		smtpProcessing.senderAddress = null;
		
		smtpProcessing.localRecipients = null;
		smtpProcessing.nonLocalRecipients = null;
		smtpProcessing.allRecipients = null;
		smtpProcessing.save = false;
		
		if ((smtpProcessing.newRecipients != null) && (smtpProcessing.recipientsAddressedToday != null)){
			synchronized(smtpProcessing.recipientsAddressedToday) {
				smtpProcessing.recipientsAddressedToday.removeAll(smtpProcessing.newRecipients);
			}
		}
		smtpProcessing.newRecipients = null;
	}
	
	/**
	 * Creates fresh recipient collections at each MAIL FROM. RCPT TO only runs once senderAddress
	 * is non-null, which is set after this call, so it can rely on these collections being
	 * non-null.
	 */
	private static void initializeBuffers(SMTPProcessing smtpProcessing){
		smtpProcessing.localRecipients = new ArrayList<DeliveryData>();
		smtpProcessing.nonLocalRecipients = new HashMap<FBMSString, ArrayList<DeliveryData>>();
		smtpProcessing.allRecipients = new HashSet<MailAddress>();
	}

	/**
	 * true on a plain connection to a server that offers STARTTLS: LOGIN and PLAIN (clear-text passwords) wait for TLS
	 */
	private static boolean isClearTextLoginDeferredToTLS(SMTPProcessing smtpProcessing){
		return (!smtpProcessing.viaSSLPortOrSTARTTLS) && (!TLSData.isTLSDataEmpty(ApplicationData.getTLSDataSMTP(GeneralHelper.applicationData)));
	}

	/**
	 * Returns false, which ends the session, when a login fails, the user must change the
	 * password, or the sent folder is full; refusals that leave the session open return true.
	 * Failed attempts are counted per IP inside the mechanism handlers.
	 */
	private static boolean handleAUTHCommand(FBMSString fromClient, SMTPProcessing smtpProcessing)throws Throwable{
		if (smtpProcessing.senderAccount != null){
			writeCRLFLine("503 Falsche Befehlssequenz - bereits authentifiziert / Bad sequence of commands - already authenticated", smtpProcessing);
			return true;
		}
		FBMSString fromClientToLower = fromClient.toLowerCase();
		// LOGIN and PLAIN send the password in clear text, so they are refused with 538 on a plain
		// connection while STARTTLS is offered; the client may still use STARTTLS or CRAM-MD5.
		if ((FBMSString.startsWith(fromClientToLower, FBMSString.auth_login) || FBMSString.startsWith(fromClientToLower, FBMSString.auth_plain))
				&& isClearTextLoginDeferredToTLS(smtpProcessing)){
			writeCRLFLine("538 Klartext-Passwort nur nach STARTTLS / Encryption required for requested authentication mechanism", smtpProcessing);
			return true;
		}
		if (FBMSString.startsWith(fromClientToLower, FBMSString.auth_login))
			smtpProcessing.senderAccount = handleAUTHLogin(fromClient, smtpProcessing);
		else{
			if (FBMSString.startsWith(fromClientToLower, FBMSString.auth_plain))
				smtpProcessing.senderAccount = handleAUTHPlain(fromClient, smtpProcessing);
			else{
				// CRAM-MD5 is matched exactly, so an initial response after the mechanism name
				// falls through to the 504 reply.
				if (FBMSString.equals(fromClientToLower, FBMSString.auth_cram_md5))
					smtpProcessing.senderAccount = handleAUTHCramMD5(smtpProcessing);
			    else{
			    	smtpProcessing.generalPurposeSB.setLength(0);
			    	smtpProcessing.generalPurposeSB.append("504 ").append(fromClient).append("-Mechanismus wird nicht unterstuetzt / ").
			    	                    append(fromClient).append(" mechanism not supported");
			    	writeCRLFLine(smtpProcessing);
			    	return true;
			    }
			}
		}
		if (smtpProcessing.senderAccount == null){
			writeCRLFLine("535 Authentifizierung fehlgeschlagen, Mailweiterleitung verweigert / Authentication failed, mail relay rejected", smtpProcessing);
			return false;
		}
		// A successful login clears the IP's failed-login record when the count read at session
		// start was above zero.
		if (smtpProcessing.numberOfFailedLogins > 0){
			GeneralHelper.removeFailedLogin(smtpProcessing.hostIPString);
		}
		if (MailServiceAccount.getUserMustChangePassword(smtpProcessing.senderAccount)){
			writeCRLFLine("535 Benutzer muss das Passwort aendern / User must change password", smtpProcessing);
			return false;
		}
		// When the sent folder is full, a sender who keeps copies of sent mail is refused at
		// login, because each sent mail would need space there.
		if (MailServiceAccount.getSaveSentMailsInSentFolder(smtpProcessing.senderAccount) && (MailServiceAccount.getUsedStorageInByte(smtpProcessing.senderAccount) >= MailServiceAccount.getStorageQuotaInByte(smtpProcessing.senderAccount))){
			handleSenderHasExceededStorageQuota(smtpProcessing);
			return false;
		}
		// Loaded only after a successful login, because the send quota applies to authenticated
		// senders only.
		smtpProcessing.recipientsAddressedToday = GeneralHelper.getRecipientsAddressedToday(smtpProcessing.senderAccount);
		writeCRLFLine("235 Authentifizierung erfolgreich / Authentication successful", smtpProcessing);
		return true;
	}
	
	/**
	 * Sends a fresh GUID, base64-encoded, as the 334 challenge and reads a single response line;
	 * "*" cancels. The decoded answer is split at spaces, and the expected digest from
	 * GeneralHelper.getKMH on the stored password and the challenge must equal the client's
	 * digest.
	 */
	private static MailServiceAccount handleAUTHCramMD5(SMTPProcessing smtpProcessing){
		MailServiceAccount sAccount = null;
		try{
			FBMSString timestamp = GeneralHelper.getNewGUID2();
			FBMSString base64TimeStamp = FBMSString.encodeToBase64String(timestamp);
			smtpProcessing.generalPurposeSB.setLength(0);
			smtpProcessing.generalPurposeSB.append("334 ").append(base64TimeStamp);
			writeCRLFLine(smtpProcessing);
			FBMSString fromClientTmp = FBMSBufferedSocketInputStreamReader.readLine(smtpProcessing.generalPurposeSB, smtpProcessing.fbmsBSR);
			if (FBMSString.startsWith(fromClientTmp, '*')){
				writeCRLFLine("503 Authentifizierung benutzerseitig abgebrochen / Authentication canceled by user", smtpProcessing);
				return null;
			}
			byte[] loginData = FBMSString.decodeBase64String(fromClientTmp);
				
			smtpProcessing.generalPurposeSB.setLength(0);
			char c;
			FBMSString user = FBMSString.emptyString;
			// Each byte becomes a char from 0 to 255, for example byte -61 becomes char 195. Every
			// space ends a token: the text before the last space becomes the user and the rest
			// becomes the digest, so "alice 3f2a" gives user "alice" and digest "3f2a".
			for (int i = 0; i < loginData.length; i++){
				byte b = loginData[i];
			    if (b < 0)
			    	c = (char)(b + 256);
				else
					c = (char)b;
				if (c == ' '){
			        user = FBMSStringBuilder.toFBMSString(smtpProcessing.generalPurposeSB);
			        smtpProcessing.generalPurposeSB.setLength(0);
				}
			    else
			    	smtpProcessing.generalPurposeSB.append(c);
			}
			FBMSString digest = FBMSStringBuilder.toFBMSString(smtpProcessing.generalPurposeSB);
	
			sAccount = ApplicationData.getAccountByAccountName(user, GeneralHelper.applicationData);			
			if ((sAccount != null) && (GeneralHelper.getKMH(GeneralHelper.getText(MailServiceAccount.getLoginPassword(sAccount)), timestamp, smtpProcessing.generalPurposeSB).equals(digest)))
				return sAccount;
			
			// A wrong user or digest is recorded as a failed attempt for this IP; an exception
			// before the account lookup, such as invalid base64, returns null without recording
			// one.
			GeneralHelper.addFailedLoginAttempt(smtpProcessing.hostIPString);
			return null;
		}catch (Throwable t){}
		return sAccount;
	}
	
	/**
	 * Accepts the initial response form "AUTH PLAIN <base64>", which splits into three tokens, or
	 * prompts with 334 and reads the credentials on the next line. The decoded text is split at
	 * NUL characters, so "\0alice\0secret" gives index 1 "alice" as user and index 2 "secret" as
	 * password. With fewer than three parts get throws, and the catch returns null.
	 */
	private static MailServiceAccount handleAUTHPlain(FBMSString fromClient, SMTPProcessing smtpProcessing){
		MailServiceAccount sAccount = null;
		try{
			ArrayList<FBMSString> tmp = null;
			FBMSString user;
			FBMSString pw;
			FBMSString toDecode;
			
			tmp = FBMSString.nonRegexSplit(fromClient, " ");
			if (tmp.size() == 3){
				toDecode = FBMSString.construct(FBMSString.decodeBase64String(tmp.get(2)));
				tmp = FBMSString.nonRegexSplit(toDecode, "\0");
				user = tmp.get(1);
				pw = tmp.get(2);
			}
			else{
				writeCRLFLine("334 OK", smtpProcessing);
				toDecode = FBMSString.construct(FBMSString.decodeBase64String(FBMSBufferedSocketInputStreamReader.readFBMSStringLine(smtpProcessing.generalPurposeSB, smtpProcessing.fbmsBSR)));
				tmp = FBMSString.nonRegexSplit(toDecode, "\0");
				user = tmp.get(1);
				pw = tmp.get(2);
			}
			
			if ((user != null) && (pw != null))
				sAccount = ApplicationData.getAccountByAccountName(user, GeneralHelper.applicationData);
			
			// The decoded password is compared directly with the text of the account's stored
			// login password.
			if ((sAccount != null) && (pw.equals(GeneralHelper.getText(MailServiceAccount.getLoginPassword(sAccount)))))
				return sAccount;
			
			GeneralHelper.addFailedLoginAttempt(smtpProcessing.hostIPString);
			return null;
		}catch (Throwable t){}
		return sAccount;
	}
	
	/**
	 * With an initial response ("AUTH LOGIN <base64 user>", three tokens) only the password is
	 * prompted for; otherwise the user and then the password are each prompted with a 334 line.
	 * Each answer is base64-decoded before the account lookup and the password comparison.
	 */
	private static MailServiceAccount handleAUTHLogin(FBMSString fromClient, SMTPProcessing smtpProcessing){
		MailServiceAccount sAccount = null;
		try{
			ArrayList<FBMSString> tmp = null;
			FBMSString user;
			FBMSString pw;
			
			tmp = FBMSString.nonRegexSplit(fromClient, " ");
			if (tmp.size() == 3){
				user = FBMSString.construct(FBMSString.decodeBase64String(tmp.get(2)));
				writeCRLFLine("334 UGFzc3dvcmQ6", smtpProcessing);
				pw = FBMSString.construct(FBMSString.decodeBase64String(FBMSBufferedSocketInputStreamReader.readFBMSStringLine(smtpProcessing.generalPurposeSB, smtpProcessing.fbmsBSR)));
			}
			else{
				writeCRLFLine("334 VXNlcm5hbWU6", smtpProcessing);
				user = FBMSString.construct(FBMSString.decodeBase64String(FBMSBufferedSocketInputStreamReader.readFBMSStringLine(smtpProcessing.generalPurposeSB, smtpProcessing.fbmsBSR)));
				writeCRLFLine("334 UGFzc3dvcmQ6", smtpProcessing);
				pw = FBMSString.construct(FBMSString.decodeBase64String(FBMSBufferedSocketInputStreamReader.readFBMSStringLine(smtpProcessing.generalPurposeSB, smtpProcessing.fbmsBSR)));
			}
			
			if ((user != null) && (pw != null))
				sAccount = ApplicationData.getAccountByAccountName(user, GeneralHelper.applicationData);
				
			if ((sAccount != null) && (pw.equals(GeneralHelper.getText(MailServiceAccount.getLoginPassword(sAccount)))))
				return sAccount;
			
			GeneralHelper.addFailedLoginAttempt(smtpProcessing.hostIPString);
			return null;
		}catch (Throwable t){}
		return sAccount;
	}
	
	/**
	 * result holds the validation reason copied out of generalPurposeSB before the builder is
	 * reset here. senderAddress is set back to null so that the client can send a new MAIL FROM.
	 */
	private static void handleInvalidMailFromAddress(FBMSString result, SMTPProcessing smtpProcessing)throws Throwable{
		smtpProcessing.generalPurposeSB.setLength(0);
		smtpProcessing.generalPurposeSB.append("501 Syntaxfehler in Mailadresse: / Syntax error in mail address: \"").append(MailAddress.getRawAddress(smtpProcessing.senderAddress)).append("\" - ").append(result);
		writeCRLFLine(smtpProcessing);
		smtpProcessing.senderAddress = null;
	}
	
	/**
	 * Only one MAIL FROM is allowed per transaction; RSET or a completed delivery allows the next
	 * one. A "<>" reverse path skips address validation.
	 */
	private static void handleMAIL_FROMCommand(FBMSString fromClientToLower, SMTPProcessing smtpProcessing)throws Throwable{
		if (smtpProcessing.senderAddress != null){ 
			writeCRLFLine("503 Absender wurde bereits angegeben / Sender already specified", smtpProcessing);
			return;
		}
		initializeBuffers(smtpProcessing);
		if (FBMSString.emptyReturnPath(fromClientToLower))
			smtpProcessing.senderAddress = MailAddress.emptyMailAddress;
		else{
			smtpProcessing.senderAddress = MailAddress.construct(FBMSString.getMailAdFromMailHeaderLine(fromClientToLower));
			if (!isValidMAILFROMMailAddress(smtpProcessing.senderAddress, smtpProcessing)){
				// isValidMAILFROMMailAddress left its reason in generalPurposeSB; the text is
				// copied out now because the handler resets the builder.
				handleInvalidMailFromAddress(FBMSStringBuilder.toFBMSString(smtpProcessing.generalPurposeSB), smtpProcessing);
				return;
			}
		}
		writeCRLFLine("250 OK", smtpProcessing);
	}
	
	private static void handleInvalidRCPTToAddress(FBMSString result, MailAddress currentAdd, SMTPProcessing smtpProcessing)throws Throwable{
		smtpProcessing.generalPurposeSB.setLength(0);
		smtpProcessing.generalPurposeSB.append("501 Syntaxfehler in Mailadresse: / Syntax error in mail address: \"").append(MailAddress.getRawAddress(currentAdd)).append("\" - ").append(result);
		writeCRLFLine(smtpProcessing);
	}
	
	/**
	 * Takes back the address that handleSenderAccountNotNull has just added to the shared set,
	 * logs the account's daily limit with the sender and recipient, and replies 550; the session
	 * goes on.
	 */
	private static void handleSenderHasExceededSendQuota(MailAddress currentAdd, SMTPProcessing smtpProcessing)throws Throwable{
		smtpProcessing.recipientsAddressedToday.remove(currentAdd);
		GeneralHelper.addLogEntry(null, 556, smtpProcessing.senderAccount, MailServiceAccount.getNumberOfRecipientsAllowedToAddressPerDay(smtpProcessing.senderAccount),  
				                                            smtpProcessing.hostIPString, smtpProcessing.senderAddress,  MailAddress.getUmlautAddress(currentAdd));
		writeCRLFLine("550 Anzahl erlaubter Empfaengeradressen ueberschritten / Send quota exceeded", smtpProcessing);
	}
	
	/**
	 * The over-quota log entry is written only once per account, guarded by a flag on the account,
	 * while the 550 reply is sent every time.
	 */
	private static void handleSenderHasExceededStorageQuota(SMTPProcessing smtpProcessing)throws Throwable{
		if (!MailServiceAccount.getLoggedUsedStorageExceededStorageQuota(smtpProcessing.senderAccount)){
			GeneralHelper.addLogEntry(null, 761, smtpProcessing.senderAccount, GeneralHelper.getSizeText(MailServiceAccount.getStorageQuotaInByte(smtpProcessing.senderAccount), FBMSString.space, null, smtpProcessing.generalPurposeSB));
			MailServiceAccount.setLoggedUsedStorageExceededStorageQuota(true, smtpProcessing.senderAccount);
		}
		smtpProcessing.generalPurposeSB.setLength(0);
		smtpProcessing.generalPurposeSB.append("550 Absender hat sein Speicherkontingent ueberschritten - es koennen keine gesendeten Mails mehr im ").
		                                                              append(GeneralHelper.sentFolderName).append("-Ordner gespeichert werden / Sender has exceeded his storage quota - no more sent mails can be saved in the ").
		                                                              append(GeneralHelper.sentFolderName).append(" folder");
		writeCRLFLine(smtpProcessing);
	}
	
	private static void handleUnknownUser(MailAddress currentAdd, SMTPProcessing smtpProcessing)throws Throwable{
		smtpProcessing.generalPurposeSB.setLength(0);
		smtpProcessing.generalPurposeSB.append("550 Unbekannter Benutzer: / Unknown user: ").append(MailAddress.getLocalPart(currentAdd));
		writeCRLFLine(smtpProcessing);
	}
	
	private static void handleRecipientHasExceededStorageQuota(MailServiceAccount recipientAccount, SMTPProcessing smtpProcessing)throws Throwable{
		if (!MailServiceAccount.getLoggedUsedStorageExceededStorageQuota(recipientAccount)){
			GeneralHelper.addLogEntry(null, 761, recipientAccount, GeneralHelper.getSizeText(MailServiceAccount.getStorageQuotaInByte(recipientAccount), FBMSString.space, null, smtpProcessing.generalPurposeSB));
			MailServiceAccount.setLoggedUsedStorageExceededStorageQuota(true, recipientAccount);
		}
		writeCRLFLine("550 Empfaenger hat sein Speicherkontingent ueberschritten / Recipient has exceeded his storage quota", smtpProcessing);
	}
	
	/**
	 * Appends the recipient to its domain's list, creating the list when none exists; two
	 * recipients at example.org end up in one list.
	 */
	private static void handleNonLocalRecipient(MailAddress currentAdd, SMTPProcessing smtpProcessing)throws Throwable{
		ArrayList<DeliveryData> recipients = smtpProcessing.nonLocalRecipients.get(MailAddress.getUmlautDomain(currentAdd));
		if (recipients == null)
			recipients = new ArrayList<DeliveryData>();
		DeliveryData delData = DeliveryData.construct(null, currentAdd, false);
		recipients.add(delData);
		smtpProcessing.nonLocalRecipients.put(MailAddress.getUmlautDomain(currentAdd), recipients);
	}
	
	/**
	 * Checks that apply only to authenticated senders. Returns true when a reply has already been
	 * sent, so the caller stops; false lets recipient routing go on.
	 */
	private static boolean handleSenderAccountNotNull(MailAddress currentAdd, SMTPProcessing smtpProcessing)throws Throwable{
		// The save address (matched by identity) turns on save mode instead of becoming a
		// recipient. It is not added to allRecipients, which is why save-mode DATA needs no
		// recipients.
		if (currentAdd == MailAddress.saveAddress){
			if (MailServiceAccount.getUsedStorageInByte(smtpProcessing.senderAccount) >= MailServiceAccount.getStorageQuotaInByte(smtpProcessing.senderAccount))
				handleSenderHasExceededStorageQuota(smtpProcessing);
			else{
				smtpProcessing.save = true; 
				writeCRLFLine("250 OK", smtpProcessing);
			}
			return true;
		}
		
		synchronized(smtpProcessing.recipientsAddressedToday){
			// add returns false for an address already written to today, so repeating it costs no
			// quota. With a limit of 100 and 100 addresses in the set, a new address makes the
			// size 101, which is over the limit and is refused.
			if (smtpProcessing.recipientsAddressedToday.add(currentAdd)){
				if (smtpProcessing.recipientsAddressedToday.size() > MailServiceAccount.getNumberOfRecipientsAllowedToAddressPerDay(smtpProcessing.senderAccount)){
					handleSenderHasExceededSendQuota(currentAdd, smtpProcessing);
					return true;
				}
				if (smtpProcessing.newRecipients == null)
					smtpProcessing.newRecipients = new ArrayList<MailAddress>();
				smtpProcessing.newRecipients.add(currentAdd);
			}
		}
		
		if (MailServiceAccount.getSaveSentMailsInSentFolder(smtpProcessing.senderAccount) && (MailServiceAccount.getUsedStorageInByte(smtpProcessing.senderAccount) >= MailServiceAccount.getStorageQuotaInByte(smtpProcessing.senderAccount))){
			handleSenderHasExceededStorageQuota(smtpProcessing);
			return true;

		}
		
		return false;
	}
	
	/**
	 * Validates and routes one recipient. Returns false only when an unauthenticated sender names
	 * a non-local recipient, which ends the session; every other refusal or acceptance keeps it
	 * running.
	 */
	private static boolean handleRCPT_TOCommand(FBMSString fromClientToLower, SMTPProcessing smtpProcessing)throws Throwable{
		MailServiceAccount recipientAccount;
		if (smtpProcessing.senderAddress == null){
			writeCRLFLine("503 Falsche Befehlsreihenfolge: es muss zunaechst der Absender angegeben werden / Bad sequence of commands: specify sender first", smtpProcessing);
			return true;
		}
		// The last colon must be the one at index 7, the colon of "rcpt to:", so lines with
		// another colon later, or a differently spaced prefix, are answered as unknown commands.
		if (fromClientToLower.lastIndexOf(':') != 7){
			handleUnknownCommand(fromClientToLower, smtpProcessing);
			return true;
		}
		
		MailAddress currentAdd = MailAddress.construct(GeneralHelper.getMailAdFromRCPT_TOLine(fromClientToLower));
		// A recipient already accepted in this transaction is confirmed again without being
		// validated, counted or added twice.
		if (smtpProcessing.allRecipients.contains(currentAdd)){
			writeCRLFLine("250 OK", smtpProcessing);
			return true;
		}
		
		if (!isValidRCPTTOMailAddress(currentAdd, smtpProcessing)){
			handleInvalidRCPTToAddress(FBMSStringBuilder.toFBMSString(smtpProcessing.generalPurposeSB), currentAdd, smtpProcessing);
			return true;
		}
		
		if (smtpProcessing.senderAccount != null){
			if (handleSenderAccountNotNull(currentAdd, smtpProcessing))
				return true;
		}
		
		recipientAccount = null;
		// The postmaster address without a domain is always delivered to the admin account.
		if (currentAdd == MailAddress.postmasterAddressWithEmptyDomain)
			recipientAccount = ApplicationData.getAdminAccount(GeneralHelper.applicationData);
		else if (ApplicationData.isValidDomain(MailAddress.getUmlautDomain(currentAdd), GeneralHelper.applicationData)){
			recipientAccount = ApplicationData.getAccountByMailAddressValidDomain(currentAdd, GeneralHelper.applicationData);
			if (recipientAccount == null){
				handleUnknownUser(currentAdd, smtpProcessing);
				return true;
			}
		}
		if (recipientAccount != null){
			if (MailServiceAccount.getUsedStorageInByte(recipientAccount) >= MailServiceAccount.getStorageQuotaInByte(recipientAccount)){
				handleRecipientHasExceededStorageQuota(recipientAccount, smtpProcessing);
				return true;
			}
			smtpProcessing.localRecipients.add(DeliveryData.construct(recipientAccount, currentAdd, false));
		}
		else{
			if (smtpProcessing.senderAccount == null){
				writeCRLFLine("550 Keine Weiterleitung / No relay", smtpProcessing);
				return false;
			}
			else{
				handleNonLocalRecipient(currentAdd, smtpProcessing);
			}
		}
		smtpProcessing.allRecipients.add(currentAdd);
		writeCRLFLine("250 OK", smtpProcessing);
		return true;
	}
	
	/**
	 * Writes the protocol word of the Received header: a HELO session gives "SMTP", and EHLO gives
	 * "ESMTP" with "S" under TLS and "A" when authenticated, for example "ESMTPSA".
	 */
	private static void appendProtocol(FBMSByteArrayBuilder fbmsAB, SMTPProcessing smtpProcessing){
		if (smtpProcessing.heloUsed)
			fbmsAB.append("SMTP");
		else{
			fbmsAB.append("ESMTP");
			if (smtpProcessing.viaSSLPortOrSTARTTLS)
				fbmsAB.append("S");  
			if (smtpProcessing.senderAccount != null)
				fbmsAB.append("A"); 
		}
	}
	
	/**
	 * Public and takes the session, so code outside this class can report the size limit. Builds
	 * the 552 reply with the maximum size, logs it under a code that depends on whether the sender
	 * is authenticated, and sends it.
	 */
	public static void handleMailSizeTooBig(SMTPProcessing smtpProcessing)throws Throwable{
		smtpProcessing.generalPurposeSB.setLength(0);
		smtpProcessing.generalPurposeSB.append("552 Mail zu gross (erlaubt: ").append(ApplicationData.getMaximumMailSizeInByte(GeneralHelper.applicationData)).
		                                       append(" Byte) / Mail size too big (allowed: ").append(ApplicationData.getMaximumMailSizeInByte(GeneralHelper.applicationData)).append(" Bytes)");
		FBMSString message = FBMSStringBuilder.toFBMSString(smtpProcessing.generalPurposeSB);
		if (smtpProcessing.senderAccount == null){
			GeneralHelper.addLogEntry(null, 498, smtpProcessing.hostIPString, message);
		}
		else{
			GeneralHelper.addLogEntry(null, 526, smtpProcessing.senderAccount, smtpProcessing.hostIPString, message);
		}
		writeCRLFLine(message, smtpProcessing);
	}
	
	/**
	 * After a failed receive, the rest of the client's message is read and thrown away using a 500
	 * ms timeout, so that leftover body lines are not parsed as commands. The previous timeout is
	 * then restored and 458 is sent.
	 */
	private static void handleErrorOnMailReceiving(FBMSByteArrayBuilder fbmsAB, Throwable t, SMTPProcessing smtpProcessing)throws Throwable{
		FBMSBufferedSocketInputStreamReader.resetBuffer(smtpProcessing.fbmsBSR);
		if (smtpProcessing.senderAccount == null)
			GeneralHelper.addLogEntry(null, 498, smtpProcessing.hostIPString, t);
		else
			GeneralHelper.addLogEntry(null, 526, smtpProcessing.senderAccount, smtpProcessing.hostIPString, t);
		int timeout = smtpProcessing.socketToClient.getSoTimeout();
		try{smtpProcessing.socketToClient.setSoTimeout(500);}
		catch (Throwable tinnerTry){}
		try{
			byte[] buffer = FBMSByteArrayBuilder.getOriginalBuffer(fbmsAB);
			while (smtpProcessing.inputStreamFromClient.read(buffer) > 0);
		}catch (Throwable t2){}
		try{smtpProcessing.socketToClient.setSoTimeout(timeout);}
		catch (Throwable tInner){}
		writeCRLFLine("458 Konnte Nachricht nicht zur Auslieferung einreihen / Unable to queue message", smtpProcessing);
	}
	
	/**
	 * Prepends a Return-Path line and this server's Received header to the message bytes, sends
	 * 354, reads the client's headers and body into the same builder, and returns one of the three
	 * result codes. The Return-Path length and the header length are stored in MailContent so that
	 * later steps can find those parts.
	 */
	private static int receiveMail(SMTPProcessing smtpProcessing)throws Throwable{
		FBMSByteArrayBuilder fbmsAB = FBMSByteArrayBuilder.construct(8192);
		fbmsAB.append("Return-Path: <").append(MailAddress.getAsciiAddress(smtpProcessing.senderAddress)).appendWithCRLF(">");
		int returnPathLength = FBMSByteArrayBuilder.getSize(fbmsAB);
		fbmsAB.append("Received: from ").appendASCII(smtpProcessing.heloEHLO).append(" (").appendASCII(smtpProcessing.hostIPString).
		     append(")\r\n\tby ").append(ApplicationData.getASCIIFullyQualifiedHostNameOfSMTPServer(GeneralHelper.applicationData)).append(" (FB-MailService) with ");
		appendProtocol(fbmsAB, smtpProcessing);
		FBMSString receivedHeaderTimeString = GeneralHelper.getRFC2822DateTimeString(smtpProcessing.now);
		FBMSString messageID = GeneralHelper.getNewGUID2(smtpProcessing.now);
		fbmsAB.append("\r\n\tid ").append(messageID).append("; ").appendWithCRLF(receivedHeaderTimeString); 
		writeCRLFLine("354 End data with <CR><LF>.<CR><LF>", smtpProcessing);
		try{
			smtpProcessing.currentMail = Mail.construct(smtpProcessing.senderAddress, smtpProcessing.senderAccount);
			// Reader position where the client's message starts; the prepended lines and this
			// position together give the offsets below.
			int mailStartPosition = FBMSBufferedSocketInputStreamReader.getPosition(smtpProcessing.fbmsBSR);
			ReceivedHeader ownReceivedHeader = ReceivedHeader.construct(smtpProcessing.heloEHLO, IPAddress.construct(smtpProcessing.clientIPAddress, smtpProcessing.socketToClient.getInetAddress() instanceof Inet6Address), ApplicationData.getASCIIFullyQualifiedHostNameOfSMTPServer(GeneralHelper.applicationData), receivedHeaderTimeString);
			Mail.addOwnReceivedHeaderAndReadMailHeaderIn(smtpProcessing.fbmsBSR, smtpProcessing.currentMail, ownReceivedHeader, smtpProcessing.generalPurposeSB);
			
			// When Mail.hFHF returns true the mail is rejected and the session ends; an exception
			// thrown by it is ignored, and the mail is processed normally.
			try{if (Mail.hFHF(smtpProcessing.currentMail, smtpProcessing.generalPurposeSB)) return mailRejected;}
			catch (Throwable t){}
			
			// The mail file in the SMTP folder is named after the generated message id.
			Mail.setMailFile(new File(GeneralHelper.smtpFolderPathSep + messageID), smtpProcessing.currentMail);
			
			// Mails without a Message-ID header get one built from the generated id and the host
			// name.
			if (!Mail.getHasMessageID(smtpProcessing.currentMail))
				fbmsAB.append("Message-ID: <fb-mailservice-").append(messageID).append("@").append(ApplicationData.getASCIIFullyQualifiedHostNameOfSMTPServer(GeneralHelper.applicationData)).appendWithCRLF(">");
					
			// Difference between the bytes written by this server and the reader position where
			// the client data starts; adding it converts reader positions into positions in
			// fbmsAB, which is why a Bcc field position is shifted by it.
			int offset = (FBMSByteArrayBuilder.getSize(fbmsAB) - mailStartPosition);
			if (Mail.getHasBCCField(smtpProcessing.currentMail))
				Mail.addBCCOffset(offset, smtpProcessing.currentMail);
		
			int mailHeaderLength = offset + FBMSBufferedSocketInputStreamReader.getPosition(smtpProcessing.fbmsBSR);
			
			// A false result has already been answered by the reader, so the session goes on.
			if (!FBMSBufferedSocketInputStreamReader.receiveMail(mailStartPosition, fbmsAB, ApplicationData.getMaximumMailSizeInByte(GeneralHelper.applicationData), smtpProcessing, smtpProcessing.fbmsBSR))
				return errorOnMailReceivingContinue;
			
			FBMSBufferedSocketInputStreamReader.resetBuffer(smtpProcessing.fbmsBSR);
			
			Mail.setMailContent(MailContent.construct(returnPathLength, mailHeaderLength, fbmsAB), smtpProcessing.currentMail);
			return processMail;
		}catch (Throwable t){
			handleErrorOnMailReceiving(fbmsAB, t, smtpProcessing);
			return errorOnMailReceivingContinue;
		}
	}
	
	/**
	 * Needs at least one accepted recipient. Receives the mail, rejects spam from unauthenticated
	 * senders by ending the session, and otherwise queues the mail for delivery; an error while
	 * processing deletes the mail file and answers 458 with the session still open.
	 */
	private static boolean handleDATACommand(SMTPProcessing smtpProcessing)throws Throwable{
		if ((smtpProcessing.allRecipients == null) || (smtpProcessing.allRecipients.isEmpty())){
			writeCRLFLine("503 Falsche Befehlsreihenfolge: es muessen zunaechst die Empfaenger angegeben werden / Bad sequence of commands: specify recipients first", smtpProcessing);
			return true;
		}
		
		switch(receiveMail(smtpProcessing)){
			case mailRejected:
				writeCRLFLine("521 Spam - abgewiesen / rejected", smtpProcessing);
				return false;
			case errorOnMailReceivingContinue:
				return true;
		}
		
		try{
			// Only unauthenticated senders go through the spam check.
			if ((smtpProcessing.senderAccount == null) && (rejectMail(smtpProcessing))){
				writeCRLFLine("521 Spam - abgewiesen / rejected", smtpProcessing);
				return false;
			}
			
			processMail(smtpProcessing);
		}catch (Throwable t){handleErrorOnDATACommand(t, smtpProcessing);}
		return true;
	}
	
	/**
	 * Logs under a code that depends on whether the sender is authenticated, removes a mail file
	 * already written so that nothing half-accepted stays behind, and replies 458.
	 */
	private static void handleErrorOnDATACommand(Throwable t, SMTPProcessing smtpProcessing)throws Throwable{
		if (smtpProcessing.senderAccount == null)
			GeneralHelper.addLogEntry(null, 498, smtpProcessing.hostIPString, t);
		else
			GeneralHelper.addLogEntry(null, 526, smtpProcessing.senderAccount, smtpProcessing.hostIPString, t);
		if (smtpProcessing.currentMail != null)
			Mail.deleteMail(smtpProcessing.currentMail);
		
		writeCRLFLine("458 Konnte Nachricht nicht zur Auslieferung annehmen / Unable to accept message", smtpProcessing);
	}
	
	private static void handleErrorOnDATACommandSave(Throwable t, SMTPProcessing smtpProcessing)throws Throwable{
		GeneralHelper.addLogEntry(null, 527, smtpProcessing.senderAccount, smtpProcessing.hostIPString, t);
		writeCRLFLine("458 Konnte Nachricht nicht zur Speicherung annehmen / Unable to accept message", smtpProcessing);
	}
	
	/**
	 * For authenticated senders: links the mail to the account's SMTP account, logs and records a
	 * statistics entry with the mail size, stores all recipients on the mail, and copies it to the
	 * sent folder when the account wants that.
	 */
	private static void handleKnownSenderAccount(SMTPProcessing smtpProcessing)throws Throwable{
		Mail.setSMTPAccount(MailServiceAccount.getSMTPAccount(smtpProcessing.senderAccount), smtpProcessing.currentMail);
		GeneralHelper.addLogEntry(null, 499, smtpProcessing.hostIPString);
		
		GeneralHelper.addStatisticsEntry('s', Mail.getMailSizeWithoutOwnReturnPathLineInBytes(smtpProcessing.currentMail), FBMSString.emptyString, smtpProcessing.senderAccount);
		
		Mail.setAllRecipients(smtpProcessing.allRecipients, smtpProcessing.currentMail);
		
		if (MailServiceAccount.getSaveSentMailsInSentFolder(smtpProcessing.senderAccount))
			GeneralHelper.copySentMailContentToSentFolder(smtpProcessing.currentMail, smtpProcessing.senderAccount, smtpProcessing.generalPurposeSB);
	}
	
	/**
	 * Receives the mail body exactly as sent, without Return-Path or Received lines, because it is
	 * stored as a draft and not delivered. Returns false when the receive failed and has already
	 * been answered.
	 */
	private static boolean receiveMailForSaving(SMTPProcessing smtpProcessing)throws Throwable{
		FBMSByteArrayBuilder fbmsAB = FBMSByteArrayBuilder.construct(8192);
		writeCRLFLine("354 End data with <CR><LF>.<CR><LF>", smtpProcessing);
		try{
			smtpProcessing.currentMail = new Mail();
			int position = FBMSBufferedSocketInputStreamReader.getPosition(smtpProcessing.fbmsBSR);
			
			if (!FBMSBufferedSocketInputStreamReader.receiveMail(position, fbmsAB, ApplicationData.getMaximumMailSizeInByte(GeneralHelper.applicationData), smtpProcessing, smtpProcessing.fbmsBSR))
				return false;
			
			FBMSBufferedSocketInputStreamReader.resetBuffer(smtpProcessing.fbmsBSR);
			
			Mail.setMailContent(MailContent.construct(fbmsAB), smtpProcessing.currentMail);
			
			return true;
		}catch (Throwable t){
			handleErrorOnMailReceiving(fbmsAB, t, smtpProcessing);
			return false;
		}
	}
	
	/**
	 * Stores the received mail as a draft. "data <id>" replaces the existing draft with that id,
	 * while a bare DATA or an unknown id creates a new one; the 250 reply carries the resulting
	 * id. Save mode stays on, so later DATA commands keep saving.
	 */
	private static void handleDATACommandSave(FBMSString fromClientToLower, SMTPProcessing smtpProcessing)throws Throwable{
		try{
			if (!receiveMailForSaving(smtpProcessing))
				return;
			
			FBMSString mailID;
			
			// The id is whatever follows the last space, so "data abc123" gives "abc123".
			if (fromClientToLower.length() > dataLength)
				mailID = fromClientToLower.substring(fromClientToLower.lastIndexOf(' ') + 1);
			else
				mailID = FBMSString.emptyString;
			
			Folder draftsFolder = MailServiceAccount.getDraftsFolder(smtpProcessing.senderAccount);
			
			FolderMailInfo fMailInfo = null;
			final boolean saveNewFile;
			
			if (FBMSString.isEmpty(mailID)){
				saveNewFile = true;
			}else{
				fMailInfo = Folder.getMail(mailID, draftsFolder);
				saveNewFile = fMailInfo == null; 
			}
			
			if (saveNewFile){
				mailID = GeneralHelper.saveMailContentInDraftsFolder(smtpProcessing.currentMail, smtpProcessing.senderAccount, smtpProcessing.generalPurposeSB);
			}else{
				MailInfo mailInfo = FolderMailInfo.getRefMailInfo(fMailInfo);
				// A draft is overwritten in place only when its mail info has a reference count of
				// 1; when it is shared, the new content is saved under a new id, which is the one
				// sent back.
				synchronized(mailInfo){
					if (MailInfo.getRefCounter(mailInfo) == 1)
						Folder.saveMail(mailID, smtpProcessing.currentMail, smtpProcessing.senderAccount, smtpProcessing.generalPurposeSB, draftsFolder);
					else
						mailID = GeneralHelper.saveMailContentInDraftsFolder(fMailInfo, smtpProcessing.currentMail, draftsFolder, smtpProcessing.senderAccount, smtpProcessing.generalPurposeSB);
				}
			}	
			
			smtpProcessing.generalPurposeSB.setLength(0);
			smtpProcessing.generalPurposeSB.append("250 ").append(mailID);
			writeCRLFLine(smtpProcessing);
		}catch (Throwable t){handleErrorOnDATACommandSave(t, smtpProcessing);}
	}
	
	/**
	 * Attaches the routed recipients, schedules the first delivery attempt for the session's start
	 * time with zero attempts so far, handles the sender-specific steps, then hands the mail to
	 * MailSender and replies 250.
	 */
	private static void processMail(SMTPProcessing smtpProcessing)throws Throwable{
		Mail.setNonLocalRecipients(smtpProcessing.nonLocalRecipients, smtpProcessing.currentMail);
		Mail.setLocalRecipients(smtpProcessing.localRecipients, smtpProcessing.currentMail);
		Mail.setNextDeliveryDate(smtpProcessing.now, smtpProcessing.currentMail);
		Mail.setNumberOfDeliveryAttempts(0, smtpProcessing.currentMail);
			
		if (smtpProcessing.senderAccount != null){
			handleKnownSenderAccount(smtpProcessing);
			// Bcc is removed only after handleKnownSenderAccount has made the sent-folder copy.
			if (Mail.getHasBCCField(smtpProcessing.currentMail))
				Mail.deleteBCC(smtpProcessing.currentMail);
		}else{
			GeneralHelper.addLogEntry(null, 500, smtpProcessing.hostIPString);
		}
		
		MailSender.startMailDeliveryThreadWriteFiles(smtpProcessing.currentMail);
		
		writeCRLFLine("250 Nachricht wurde zur Auslieferung angenommen / Message accepted for delivery", smtpProcessing);
		
		// Clearing newRecipients before the reset keeps the delivered addresses counted in the
		// day's quota set.
		smtpProcessing.newRecipients = null;
		conductRSETCommand(smtpProcessing);
	}
	
	/**
	 * Returns false as soon as any local recipient's spam check finds the mail not to be spam;
	 * when every local recipient sees spam, or there are no local recipients, the result is the
	 * mail's reject flag.
	 */
	private static boolean rejectMail(SMTPProcessing smtpProcessing){
		for (DeliveryData delData : smtpProcessing.localRecipients){
			MailServiceAccount currentRcptAccount = DeliveryData.getRecipientAccount(delData);
			if (!Mail.isSpam(false, false, MailServiceAccount.getAllAllowedAddresses(currentRcptAccount), currentRcptAccount, smtpProcessing.currentMail, smtpProcessing.generalPurposeSB))
				return false;
		}
		return Mail.getRejectMail(smtpProcessing.currentMail);
	}
	
	/**
	 * Each close has its own try so that one failure, or a stream still null before process set
	 * it, does not skip the others.
	 */
	private static void closeConnection(SMTPProcessing smtpProcessing){
		try{smtpProcessing.inputStreamFromClient.close();}
		catch (Throwable t){}
		try{smtpProcessing.outputStreamToClient.close();}
		catch (Throwable t){}
		try{smtpProcessing.socketToClient.close();}
		catch (Throwable t){}
	}
	
	/**
	 * Requires exactly one @ in the raw address, so "a@b@c" splits into three parts and is
	 * refused, and then checks the local and domain parts. On false, the reason is left in
	 * generalPurposeSB for the caller.
	 */
	public static boolean isValidMAILFROMMailAddress(MailAddress currentAdd, SMTPProcessing smtpProcessing){
		ArrayList<FBMSString> tmp = FBMSString.nonRegexSplit(MailAddress.getRawAddress(currentAdd), "@");
		if (tmp.size() < 2){
			smtpProcessing.generalPurposeSB.setLength(0);
			smtpProcessing.generalPurposeSB.append("Eine Mailadresse muss genau ein @-Zeichen enthalten. / A mail address must contain exactly one @ character.");
			return false;
		}
		if (tmp.size() > 2){
			smtpProcessing.generalPurposeSB.setLength(0);
			smtpProcessing.generalPurposeSB.append("Eine Mailadresse darf nur genau ein @-Zeichen enthalten. / A mail address must only contain exactly one @ character.");
			return false;
		}
		return isValidLocalPart(tmp.get(0), smtpProcessing) && isValidDomainPart(MailAddress.getAsciiDomain(currentAdd), smtpProcessing);
	}
	
	/**
	 * Same checks as for MAIL FROM, except that the postmaster address and, for authenticated
	 * senders, the save address pass without checks.
	 */
	private static boolean isValidRCPTTOMailAddress(MailAddress currentAdd, SMTPProcessing smtpProcessing){
		if ((currentAdd == MailAddress.postmasterAddressWithEmptyDomain) || ((currentAdd == MailAddress.saveAddress) && (smtpProcessing.senderAccount != null)))
			return true;
		ArrayList<FBMSString> tmp = FBMSString.nonRegexSplit(MailAddress.getRawAddress(currentAdd), "@");
		if (tmp.size() < 2){
			smtpProcessing.generalPurposeSB.setLength(0);
			smtpProcessing.generalPurposeSB.append("Eine Mailadresse muss genau ein @-Zeichen enthalten. / A mail address must contain exactly one @ character.");
			return false;
		}
		if (tmp.size() > 2){
			smtpProcessing.generalPurposeSB.setLength(0);
			smtpProcessing.generalPurposeSB.append("Eine Mailadresse darf nur genau ein @-Zeichen enthalten. / A mail address must only contain exactly one @ character.");
			return false;
		}
		return isValidLocalPart(tmp.get(0), smtpProcessing) && isValidDomainPart(MailAddress.getAsciiDomain(currentAdd), smtpProcessing);
	}
	
	/**
	 * Checks the part before the @: it must not be empty, must not start or end with a dot, and
	 * may contain only ASCII. On false, the reason is written into generalPurposeSB.
	 */
	private static boolean isValidLocalPart(FBMSString localPart, SMTPProcessing smtpProcessing){
		char[] ca = FBMSString.getCharArray(localPart);
		if (ca.length == 0){
			smtpProcessing.generalPurposeSB.setLength(0);
			smtpProcessing.generalPurposeSB.append("Der lokale Teil der Mailadresse (der Teil vor dem @-Zeichen) darf nicht leer sein. / The local part of a mail address (the part before the @ character) must not be empty.");
			return false;
		}
		if (ca[0] == '.'){
			smtpProcessing.generalPurposeSB.setLength(0);
			smtpProcessing.generalPurposeSB.append("Der lokale Teil der Mailadresse (der Teil vor dem @-Zeichen) darf nicht mit einem Punkt . beginnen: / The local part of a mail address the part before the @ character) must not begin with a dot .: ").append(localPart);
			return false;
		}
		if (ca[ca.length - 1] == '.'){
			smtpProcessing.generalPurposeSB.setLength(0);
			smtpProcessing.generalPurposeSB.append("Der lokale Teil der Mailadresse (der Teil vor dem @-Zeichen) darf nicht mit einem Punkt . enden: / The local part of a mail address (the part before the @ character) must not end with a dot .: ").append(localPart);
			return false;
		}
		// A local part fully enclosed in double quotes skips the check of special characters, so
		// "\"a b\"" passes while the unquoted a b does not.
		boolean isSurroundedByQuotations = (ca[0] == '\"') && (ca[ca.length - 1] == '\"');
		char c;
		for (int i = 0; i < ca.length; i++){
			c = ca[i];
			if (c > 127){
				smtpProcessing.generalPurposeSB.setLength(0);
				smtpProcessing.generalPurposeSB.append("Das Zeichen \"").append(c).append("\" in \"").append(localPart).append("\" liegt mit der Codenummer ").
				     append((long)c).append(" oberhalb des Bereichs von 0 bis 127 des erlaubten ASCII-Codes und ist daher in einer Mailadresse nicht zugelassen. / The character \"").
				     append(c).append("\" in \"").append(localPart).append("\" has got a code number of ").append((long)c).
				     append(" and thus lies above the allowed range between 0 and 127 of the ASCII-Code and consequently is not allowed in a mail address.");
				return false;
			}
			// outside quotation marks, special characters must be allowed ones or escaped with a backslash
			if ((!isSurroundedByQuotations) && (!Character.isLetterOrDigit(c)) &&
					 (c != '.') && (c != '!') && (c != '#') && (c != '$') && (c != '%') && (c != '&') && (c != '\'') && (c != '*') &&
					 (c != '+') && (c != '-') && (c != '/') && (c != '=') && (c != '?') && (c != '^') && (c != '_') &&
					 (c != '`') && (c != '{') && (c != '|') && (c != '}') && (c != '~') &&
					 ((i != 0) || (c != '\\') || (ca[i + 1] != '\\')) && ((i < 1) || (ca[i - 1] != '\\'))){
				smtpProcessing.generalPurposeSB.setLength(0);
				smtpProcessing.generalPurposeSB.append("Das Zeichen \"").append(c).append("\" in \"").append(localPart).append("\" muss entweder mit einem Rueckstrich \\ \"maskiert\" werden (also \\").append(c).append(") oder der gesamte lokale Teil der Mailadresse (der Teil vor dem @-Zeichen) muss in Anfuehrungszeichen gesetzt werden. / The character \"").
				                                                                            append(c).append("\" in \"").append(localPart).append("\" either must be \"masked\" with a backslash \\ (like \\").append(c).append(") or the whole local part of the mail address (the part before the @ character) must be set into quotation marks.");
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Checks the ASCII domain: at most 255 characters, not empty, no leading or trailing dot, only
	 * ASCII letters, digits, dots and hyphens, and dot-separated labels that do not start or end
	 * with a hyphen and are 1 to 63 characters long. A space gets its own message.
	 */
	private static boolean isValidDomainPart(FBMSString domainPart, SMTPProcessing smtpProcessing){
		char[] ca = FBMSString.getCharArray(domainPart);
		if (ca.length > 255){
			smtpProcessing.generalPurposeSB.setLength(0);
			smtpProcessing.generalPurposeSB.append("Der globale Teil \"").append(domainPart).append("\" ist zu lang. Er darf maximal 255 Zeichen lang sein. / The domain part \"").append(domainPart).
			     append("\" is too long. At a maximum it may be 255 characters long.");
			return false;
		}
		if (ca.length == 0){
			smtpProcessing.generalPurposeSB.setLength(0);
			smtpProcessing.generalPurposeSB.append("Der globale Teil darf nicht leer sein. / The domain part must not be empty.");
			return false;
		}
		if (ca[0] == '.'){
			smtpProcessing.generalPurposeSB.setLength(0);
			smtpProcessing.generalPurposeSB.append("Der globale Teil der Mailadresse (der Teil nach dem @-Zeichen) darf nicht mit einem Punkt . beginnen: / The domain part of a mail address (the part after the @ character) must not begin with a dot .: ").append(domainPart);
			return false;
		}
		if (ca[ca.length - 1] == '.'){
			smtpProcessing.generalPurposeSB.setLength(0);
			smtpProcessing.generalPurposeSB.append("Der globale Teil der Mailadresse (der Teil nach dem @-Zeichen) darf nicht mit einem Punkt . enden: / The domain part of a mail address (the part after the @ character) must not end with a dot .: ").append(domainPart);
			return false;
		}
		for (int i = 0; i < ca.length; i++){
			char c = ca[i];
			if (c > 127){
				smtpProcessing.generalPurposeSB.setLength(0);
				smtpProcessing.generalPurposeSB.append("Das Zeichen ").append(c).append(" in \"").append(domainPart).append("\" liegt mit der Codenummer ").
				           append((long)c).append(" oberhalb des Bereichs von 0 bis 127 des erlaubten ASCII-Codes und ist daher in einer Mailadresse nicht zugelassen. / The character ").
				           append(c).append(" in \"").append(domainPart).append("\" has got a code number of ").append((long)c).
				           append(" and thus lies above the allowed range between 0 and 127 of the ASCII-Code and consequently is not allowed in a mail address.");
				return false;
			}
			if (!Character.isLetterOrDigit(c)){
			   if ((c != '.') && (c != '-')){
				   if (c == ' '){
					   smtpProcessing.generalPurposeSB.setLength(0);
					   smtpProcessing.generalPurposeSB.append("Der globale Teil einer Mailadresse (der Teil nach dem @-Zeichen) darf keine Leerzeichen enthalten: / The domain part of a mail address (the part after the @ character) must not contain a white space: ").append(domainPart);
					   return false;
				   }
				   smtpProcessing.generalPurposeSB.setLength(0);
				   smtpProcessing.generalPurposeSB.append("Das Zeichen ").append(c).append(" darf im globalen Teil einer Mailadresse (dem Teil nach dem @-Zeichen) nicht vorkommen: / The character ").
			                append(c).append(" must not occur in the domain part of a mail address (the part after the @ character): ").append(domainPart);
				   return false;
			   }
			}
		}
		ArrayList<FBMSString> tmp = FBMSString.nonRegexSplit(domainPart, ".");
		for (int i = 0; i < tmp.size(); i++){
			FBMSString label = tmp.get(i);
			ca = FBMSString.getCharArray(label);
			// Applies only to non-empty labels; an empty label between two dots is caught by the
			// length check below.
			if ((ca.length > 0) && ((ca[0] == '-') || (ca[ca.length - 1] == '-'))){
				smtpProcessing.generalPurposeSB.setLength(0);
				smtpProcessing.generalPurposeSB.append("Teilstuecke des globalen Teils einer Mailadresse duerfen nicht mit '-' beginnen oder enden:  / Parts of the domain part must not begin or end with '-': ").append(label);
				return false;
			}
			if ((ca.length >= 1) && (ca.length <= 63))
				continue;
			// Chooses which length message to show: the one naming the neighbouring labels when
			// the label's index is above 1 and it is not the last label, otherwise the one naming
			// only the label itself.
			if ((i > 1) && ((i + 1) < tmp.size())){
				smtpProcessing.generalPurposeSB.setLength(0);
				smtpProcessing.generalPurposeSB.append("Ungueltige Laenge eines Teils des globalen Teils zwischen ").append(tmp.get(i - 1)).append(". und .").
				                          append(tmp.get(i + 1)).append("; Teilstuecke des globalen Teils muessen zwischen 1 und 63 Zeichen lang sein: / Invalid length of a part of the domain part between ").
				                          append(tmp.get(i - 1)).append(". and .").append(tmp.get(i + 1)).
				                          append("; the parts must be between 1 and 63 characters long: ").append(label);
				return false;
			}
			smtpProcessing.generalPurposeSB.setLength(0);
			smtpProcessing.generalPurposeSB.append("Ungueltige Laenge des Teils \"").append(label).
			      append("\" des globalen Teils; Teilstuecke des globalen Teils muessen zwischen 1 und 63 Zeichen lang sein. / Invalid length of the part \"").
			      append(label).append("\" of the domain part; the parts must be between 1 an 63 characters long.");
			return false;
		}
		return true;
	}
	
}
