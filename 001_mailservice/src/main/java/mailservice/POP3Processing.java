/*
 * Serves the POP3 protocol to one client socket, from greeting and login through the transaction
 * commands to QUIT. A thread runs the instance: callProcess checks the host's failed-login count,
 * then process optionally starts TLS, sends a greeting that carries a fresh timestamp, and loops
 * over pre-login commands until USER/PASS, APOP or AUTH CRAM-MD5 yields a locked account.
 * processSynchronized then fetches mail for the user's POP3Account entries, locks the session set
 * and the inbox folder, takes a snapshot of the mail list and serves LIST, RETR, TOP, DELE, UIDL,
 * STAT, RSET and the rest against that snapshot. Every handler shares one per-connection string
 * builder as scratch space and sends replies through the writeCRLFLine helpers. On any exit the
 * connection is closed and the account's POP3 lock is released.
 */
package mailservice;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.zip.Inflater;

/**
 * Each instance holds the state of exactly one client connection, and all logic lives in static
 * methods that take the instance as an explicit argument, so nothing here is shared between
 * connections except the static server name and the accounts and folders reached through other
 * classes.
 */
@SuppressWarnings("synthetic-access")
public class POP3Processing implements Runnable {

	/**
	 * Server name shown in the greeting line, built once for all connections.
	 */
	private static FBMSString serverName = FBMSString.construct(GeneralHelper.fullApplicationNameDE, " - POP3-Server");

	/**
	 * Length of the bare AUTH command word; a line of exactly this length means AUTH with no
	 * mechanism, which lists the supported mechanisms.
	 */
	private static final int authLength = 4;

	/**
	 * Length of the UIDL command word: a line of exactly this length lists every ID, and otherwise
	 * the argument is read from offset length + 1, which skips the word and one space.
	 */
	private static final int uidlLength = 4;

	/**
	 * Length of the LIST command word, used the same way as uidlLength to tell a bare LIST from
	 * one with a message number.
	 */
	private static final int listLength = 4;

	/**
	 * Scratch builder reused by nearly every method and also handed to readLine, so its content is
	 * overwritten by each read; every method that builds a reply resets it with setLength(0) first
	 * and must not expect earlier content to survive another call.
	 */
	private FBMSStringBuilder generalPurposeSB = FBMSStringBuilder.construct(150);

	/**
	 * Replaced by the TLS socket after implicit TLS or STLS; closeConnection closes whatever
	 * socket is current.
	 */
	private Socket socketToClient = null;

	private OutputStream outputStreamToClient = null;

	private InputStream inputStreamFromClient = null;

	/**
	 * Line reader over the client input stream; STLS swaps its underlying stream instead of
	 * building a new reader.
	 */
	private FBMSBufferedSocketInputStreamReader fbmsBSR = null;

	/**
	 * Null until a login succeeds and lockAccount has taken the POP3 lock; when it is non-null,
	 * callProcess and stopThread unlock the account.
	 */
	private MailServiceAccount currentAccount = null;

	/**
	 * True when the connection arrived on the implicit-TLS port, so TLS is negotiated before the
	 * greeting.
	 */
	private boolean viaSSLPort;

	private FBMSString hostIPString = null;

	/**
	 * Snapshot of the inbox mails taken at lock time; message number n always maps to index n - 1,
	 * so numbers stay stable for the session even after DELE, because marked mails are skipped in
	 * listings but never renumbered.
	 */
	private ArrayList<FolderMailInfo> mailList;

	/**
	 * IDs marked by DELE; nothing is removed from the folder until QUIT, and RSET simply replaces
	 * the set.
	 */
	private HashSet<FBMSString> mailIDStrsMarkedAsDeleted = null;

	/**
	 * Sum of the sizes of the mails marked for deletion; STAT and LIST subtract it from
	 * numberOfBytesOfAllMails.
	 */
	private long numberOfBytesOfDeletedMails = 0l;

	/**
	 * Total size of the inbox, read once when the folder is locked.
	 */
	private long numberOfBytesOfAllMails = 0l;

	private Folder inboxFolder;

	/**
	 * Seeded from the host's stored failed-login count, so the limit of fifteen counts attempts
	 * across earlier connections from the same address as well.
	 */
	private int numberOfFailedLogins;

	/**
	 * Set to true once QUIT has deleted mails, and passed to unlockAccountForPOP3Access when the
	 * session ends.
	 */
	private boolean writeMetaData = false;

	/**
	 * Converts the line to bytes with CRLF appended and writes them in one call; multi-line
	 * replies pass embedded CRLFs and a final "." so the appended CRLF ends the terminating dot
	 * line.
	 */
	private static void writeCRLFLine(final FBMSString lineToWrite, final POP3Processing pop3Processing) throws Throwable {
		final byte[] buffer = FBMSString.getByteArrayWithCRLF(lineToWrite);
		pop3Processing.outputStreamToClient.write(buffer, 0, buffer.length);
	}

	/**
	 * Same as the FBMSString variant, but for literal Java strings converted by GeneralHelper.
	 */
	private static void writeCRLFLine(final String lineToWrite, final POP3Processing pop3Processing) throws Throwable {
		final byte[] buffer = GeneralHelper.getByteArrayWithCRLF(lineToWrite);
		pop3Processing.outputStreamToClient.write(buffer, 0, buffer.length);
	}

	/**
	 * Sends the current content of generalPurposeSB plus CRLF; callers fill the builder just
	 * before calling this.
	 */
	private static void writeCRLFLine(final POP3Processing pop3Processing) throws Throwable {
		final byte[] buffer = FBMSStringBuilder.getByteArrayWithCRLF(pop3Processing.generalPurposeSB);
		pop3Processing.outputStreamToClient.write(buffer, 0, buffer.length);
	}

	/**
	 * Builds the per-connection instance and precomputes the bracketed host string; no stream is
	 * opened here, so a connection that never reaches process still has null streams, which
	 * closeConnection tolerates by swallowing the exceptions.
	 */
	public static POP3Processing construct(final Socket s, final boolean viaTLS) {
		final POP3Processing pop3Processing = new POP3Processing();
		pop3Processing.socketToClient = s;
		pop3Processing.mailList = null;
		pop3Processing.numberOfFailedLogins = 0;
		// The builder is used here to compose "[address]", which is then frozen into hostIPString.
		pop3Processing.generalPurposeSB.setLength(0);
		pop3Processing.generalPurposeSB.append('[');
		pop3Processing.generalPurposeSB.append(s.getInetAddress().getHostAddress());
		pop3Processing.generalPurposeSB.append(']');
		pop3Processing.hostIPString = FBMSStringBuilder.toFBMSString(pop3Processing.generalPurposeSB);
		pop3Processing.viaSSLPort = viaTLS;
		return pop3Processing;
	}

	@Override
	public void run() {
		POP3Processing.callProcess(this);
	}

	/**
	 * Wraps process with the failed-login gate, the running-thread counter and cleanup; exceptions
	 * from process are swallowed so that cleanup and the counter decrement always run.
	 */
	private static void callProcess(final POP3Processing pop3Processing) {
		pop3Processing.numberOfFailedLogins = GeneralHelper.getNumberOfFailedLogins(pop3Processing.hostIPString);
		// A host with fifteen or more recorded failures is dropped before any greeting and without
		// counting as a processing thread.
		if (pop3Processing.numberOfFailedLogins >= 15) {
			try {
				// A linger time of zero makes close reset the connection at once instead of
				// performing a graceful TCP shutdown.
				pop3Processing.socketToClient.setSoLinger(true, 0);
			} catch (final Throwable ignored) {
			}
			POP3Processing.closeConnection(pop3Processing);
			return;
		}
		GeneralHelper.increaseNumberOfPOP3ProcessingThreads();
		try {
			POP3Processing.process(pop3Processing);
		} catch (final Throwable ignored) {
		}
		POP3Processing.closeConnection(pop3Processing);
		// Only a session that reached lockAccount holds the POP3 lock; the writeMetaData flag
		// tells the unlock whether QUIT changed the mailbox.
		if (pop3Processing.currentAccount != null) {
			MailServiceAccount.unlockAccountForPOP3Access(pop3Processing, pop3Processing.writeMetaData, pop3Processing.currentAccount);
		}
		GeneralHelper.decreaseNumberOfPOP3ProcessingThreads();
	}

	/**
	 * Runs the pre-login state: sets up TLS and streams, greets, then reads commands until a login
	 * succeeds, QUIT arrives, reading fails or fifteen failed logins are reached. A successful
	 * login hands control to processSynchronized and returns when that session ends.
	 */
	public static void process(final POP3Processing pop3Processing) throws Throwable {
		// The timestamp, a fresh GUID in angle brackets, appears in the greeting and is also the
		// APOP salt and the CRAM-MD5 challenge, so the same value must be passed to both handlers.
		pop3Processing.generalPurposeSB.setLength(0);
		pop3Processing.generalPurposeSB.append('<');
		pop3Processing.generalPurposeSB.append(GeneralHelper.getNewGUID());
		pop3Processing.generalPurposeSB.append("@FB-MailService>");
		final FBMSString timestamp = FBMSStringBuilder.toFBMSString(pop3Processing.generalPurposeSB);
		// Tracks whether the channel is encrypted; it starts true for implicit TLS and becomes
		// true after a successful STLS, and it governs CAPA, STLS and cleartext login.
		boolean isSSL = pop3Processing.viaSSLPort;
		// Ten-minute read timeout: an idle client makes readLine throw, which ends the session
		// through the return in the read catch.
		pop3Processing.socketToClient.setSoTimeout(10 * 60 * 1000);
		// With implicit TLS a failed handshake ends the session without any reply, since no
		// protocol line can be sent.
		if (pop3Processing.viaSSLPort) {
			try {
				pop3Processing.socketToClient = GeneralHelper.negotiateTLSAsServer(ApplicationData.getTLSDataPOP3(GeneralHelper.applicationData), pop3Processing.socketToClient);
			} catch (final Throwable ex) {
				return;
			}
		}
		pop3Processing.inputStreamFromClient = pop3Processing.socketToClient.getInputStream();
		pop3Processing.outputStreamToClient = pop3Processing.socketToClient.getOutputStream();
		// The reader's buffer size follows the socket's receive buffer size.
		pop3Processing.fbmsBSR = FBMSBufferedSocketInputStreamReader.construct(pop3Processing.inputStreamFromClient, pop3Processing.socketToClient.getReceiveBufferSize());
		try {
			pop3Processing.generalPurposeSB.setLength(0);
			pop3Processing.generalPurposeSB.append("+OK ");
			pop3Processing.generalPurposeSB.append(POP3Processing.serverName);
			pop3Processing.generalPurposeSB.append(" bereit / ready ");
			pop3Processing.generalPurposeSB.append(timestamp);
			POP3Processing.writeCRLFLine(pop3Processing);
		} catch (final Throwable ex) {
			return;
		}
		// Commands are matched by prefix on the lower-cased line, so arguments keep their original
		// case in fromClient while matching ignores case; only QUIT must match exactly.
		while (true) {
			final FBMSString fromClient;
			final FBMSString fromClientToLower;
			try {
				fromClient = FBMSBufferedSocketInputStreamReader.readLine(pop3Processing.generalPurposeSB, pop3Processing.fbmsBSR);
				fromClientToLower = fromClient.toLowerCase();
			} catch (final Throwable ex) {
				return;
			}
			// CAPA and STLS are handled here without leaving the pre-login state.
			if (FBMSString.startsWith(fromClientToLower, FBMSString.capa)) {
				POP3Processing.handleCAPACommand(isSSL, pop3Processing);
				continue;
			}
			if (FBMSString.startsWith(fromClientToLower, FBMSString.stls)) {
				isSSL = POP3Processing.handleSTLSCommand(isSSL, pop3Processing);
				continue;
			}
			// Bare AUTH lists mechanisms; any AUTH line not ending with the cram_hyphen_md5
			// constant gets an unknown-method error and costs no login attempt.
			if (FBMSString.startsWith(fromClientToLower, FBMSString.auth)) {
				if (fromClientToLower.length() == POP3Processing.authLength) {
					POP3Processing.handleAUTHCommand(pop3Processing);
					continue;
				}
				if (!FBMSString.endsWith(fromClientToLower, FBMSString.cram_hyphen_md5)) {
					POP3Processing.writeCRLFLine("-ERR Unbekannte Authentifizierungsmethode / Unknown authentication method", pop3Processing);
					continue;
				}
				// A null result means the login failed or was cancelled; the handler has already
				// sent the error line.
				pop3Processing.currentAccount = POP3Processing.handleAUTHCRAMMD5Command(fromClient, timestamp, pop3Processing);
				if (pop3Processing.currentAccount != null) {
					POP3Processing.processSynchronized(isSSL, pop3Processing);
					return;
				}
				// Each failed login in this connection adds to the host's seeded count; reaching
				// fifteen ends the session, and callProcess then closes the socket.
				++pop3Processing.numberOfFailedLogins;
				if (pop3Processing.numberOfFailedLogins >= 15) {
					return;
				}
				continue;
			}
			// APOP follows the same success and failure path as AUTH CRAM-MD5.
			if (FBMSString.startsWith(fromClientToLower, FBMSString.apop)) {
				pop3Processing.currentAccount = POP3Processing.handleAPOPCommand(fromClient, timestamp, pop3Processing);
				if (pop3Processing.currentAccount != null) {
					POP3Processing.processSynchronized(isSSL, pop3Processing);
					return;
				}
				++pop3Processing.numberOfFailedLogins;
				if (pop3Processing.numberOfFailedLogins >= 15) {
					return;
				}
				continue;
			}
			// USER also reads the following PASS line itself inside handleUSER_PASS.
			if (FBMSString.startsWith(fromClientToLower, FBMSString.user)) {
				pop3Processing.currentAccount = POP3Processing.handleUSER_PASS(fromClient, isSSL, pop3Processing);
				if (pop3Processing.currentAccount != null) {
					POP3Processing.processSynchronized(isSSL, pop3Processing);
					return;
				}
				++pop3Processing.numberOfFailedLogins;
				if (pop3Processing.numberOfFailedLogins >= 15) {
					return;
				}
				continue;
			}
			// QUIT before login only says goodbye; no mailbox is touched.
			if (FBMSString.equals(fromClientToLower, FBMSString.quit)) {
				POP3Processing.writeCRLFLine("+OK Ciao", pop3Processing);
				return;
			}
			// Any other line, including transaction commands sent before login, is rejected while
			// the loop goes on.
			POP3Processing
					.writeCRLFLine(
							"-ERR Befehl unbekannt oder im jetzigen Zustand nicht verfuegbar / Command unknown or not available in current state",
							pop3Processing);
		}
	}

	/**
	 * Runs the transaction state of a logged-in session. External accounts are polled first,
	 * outside the locks; then the session set and the inbox folder are held for the whole session,
	 * so another session locking on either object waits until this one sends QUIT or drops. The
	 * mail snapshot and deletion state are reset here before any command is read.
	 */
	public static void processSynchronized(boolean isSSL, final POP3Processing pop3Processing) throws Throwable {
		// Polling happens before the locks are taken, so mails fetched now are already in the
		// inbox snapshot below.
		final FBMSString errorMessages = POP3Processing.pollAllPOP3AccountsAndFilter(pop3Processing.generalPurposeSB, pop3Processing);
		// The locks nest in the order session set first, then inbox folder; code that takes both
		// must keep this order.
		synchronized (MailServiceAccount.getCurrentSessions(pop3Processing.currentAccount)) {
			try {
				pop3Processing.inboxFolder = MailServiceAccount.getInboxFolderOrInitAndGetInboxFolder(pop3Processing.generalPurposeSB, pop3Processing.currentAccount);
			} catch (final Throwable ex) {
				pop3Processing.generalPurposeSB.setLength(0);
				pop3Processing.generalPurposeSB
						.append("-ERR Unerwarteter interner Fehler (schliesse Verbindung): / Unexpected internal error (closing conection): ");
				pop3Processing.generalPurposeSB.append(ex.toString());
				POP3Processing.writeCRLFLine(pop3Processing);
				return;
			}
			// All counters below are session-local snapshots; the folder cannot change under this
			// session while the monitor is held.
			synchronized (pop3Processing.inboxFolder) {
				pop3Processing.numberOfBytesOfAllMails = Folder.getNumberOfBytes(pop3Processing.inboxFolder);
				pop3Processing.mailIDStrsMarkedAsDeleted = new HashSet<>();
				pop3Processing.numberOfBytesOfDeletedMails = 0l;
				// Copying the values into a list fixes the message numbering for the rest of the
				// session.
				pop3Processing.mailList = new ArrayList<>(Folder.getMails(pop3Processing.inboxFolder).values());
				// Poll errors only replace the ready line when the inbox is empty; the error text
				// starts with "-ERR", so the client sees this response as a failure. If mails
				// exist, the errors are not reported.
				if (!errorMessages.isEmpty() && (Folder.getNumberOfMails(pop3Processing.inboxFolder) == 0)) {
					POP3Processing.writeCRLFLine(errorMessages, pop3Processing);
				} else {
					POP3Processing.writeCRLFLine("+OK Postfach gesperrt und bereit / Mailbox locked and ready", pop3Processing);
				}
				// Same prefix matching as in the pre-login loop, now over the transaction
				// commands; the order of the checks decides which handler wins when one constant
				// is a prefix of another.
				while (true) {
					final FBMSString fromClient;
					final FBMSString fromClientToLower;
					try {
						fromClient = FBMSBufferedSocketInputStreamReader.readLine(pop3Processing.generalPurposeSB, pop3Processing.fbmsBSR);
						fromClientToLower = fromClient.toLowerCase();
					} catch (final Throwable ex) {
						return;
					}
					if (FBMSString.startsWith(fromClientToLower, FBMSString.list)) {
						POP3Processing.handleLISTCommand(fromClient, pop3Processing);
						continue;
					}
					if (FBMSString.startsWith(fromClientToLower, FBMSString.retr)) {
						POP3Processing.handleRETRCommand(fromClient, pop3Processing);
						continue;
					}
					if (FBMSString.startsWith(fromClientToLower, FBMSString.dele)) {
						POP3Processing.handleDELECommand(fromClient, pop3Processing);
						continue;
					}
					// QUIT is the only exit that applies the deletions; a dropped connection
					// returns through the read catch and leaves every marked mail in place.
					if (FBMSString.equals(fromClientToLower, FBMSString.quit)) {
						POP3Processing.handleQUITCommand(pop3Processing);
						return;
					}
					if (FBMSString.startsWith(fromClientToLower, FBMSString.uidl)) {
						POP3Processing.handleUIDLCommand(fromClient, pop3Processing);
						continue;
					}
					if (FBMSString.startsWith(fromClientToLower, FBMSString.capa)) {
						POP3Processing.handleCAPACommand(isSSL, pop3Processing);
						continue;
					}
					if (FBMSString.startsWith(fromClientToLower, FBMSString.stls)) {
						isSSL = POP3Processing.handleSTLSCommand(isSSL, pop3Processing);
						continue;
					}
					if (FBMSString.startsWith(fromClientToLower, FBMSString.stat)) {
						POP3Processing.handleSTATCommand(pop3Processing);
						continue;
					}
					if (FBMSString.startsWith(fromClientToLower, FBMSString.noop)) {
						POP3Processing.writeCRLFLine("+OK", pop3Processing);
						continue;
					}
					if (FBMSString.startsWith(fromClientToLower, FBMSString.rset)) {
						POP3Processing.handleRSETCommand(pop3Processing);
						continue;
					}
					if (FBMSString.startsWith(fromClientToLower, FBMSString.top)) {
						POP3Processing.handleTOPCommand(fromClient, pop3Processing);
						continue;
					}
					POP3Processing.writeCRLFLine(
							"-ERR Befehl unbekannt oder im jetzigen Zustand nicht verfuegbar / Command unknown or not available in current state", pop3Processing);
				}
			}
		}
	}

	/**
	 * Multi-line reply: the status line, one mechanism and the terminating dot, separated by
	 * embedded CRLFs.
	 */
	private static void handleAUTHCommand(final POP3Processing pop3Processing) throws Throwable {
		POP3Processing
				.writeCRLFLine("+OK Liste der unterstuetzten Mechanismen folgt: / List of supported mechanisms follows:\r\nCRAM-MD5\r\n.", pop3Processing);
	}

	/**
	 * Builds the capability list as one multi-line reply; STLS is offered only on an unencrypted
	 * channel when POP3 TLS data is configured, and the same two conditions are checked again by
	 * handleSTLSCommand.
	 */
	private static void handleCAPACommand(final boolean isSSL, final POP3Processing pop3Processing) throws Throwable {
		pop3Processing.generalPurposeSB.setLength(0);
		pop3Processing.generalPurposeSB.append("+OK\r\nAPOP\r\nSASL CRAM-MD5\r\n");
		if (!isSSL && !TLSData.isTLSDataEmpty(ApplicationData.getTLSDataPOP3(GeneralHelper.applicationData))) {
			pop3Processing.generalPurposeSB.append("STLS\r\n");
		}
		pop3Processing.generalPurposeSB.append("EXPIRE NEVER\r\nUSER\r\nTOP\r\nUIDL\r\n.");
		POP3Processing.writeCRLFLine(pop3Processing);
	}

	/**
	 * Applies the marked deletions and reports how many mails remain in the folder; if deletion
	 * throws, an error line is sent and the method returns early, while the caller still ends the
	 * session.
	 */
	private static void handleQUITCommand(final POP3Processing pop3Processing) throws Throwable {
		try {
			// With nothing marked the folder is left alone and writeMetaData stays false.
			if (pop3Processing.mailIDStrsMarkedAsDeleted.size() > 0) {
				Folder.deleteMailsPOP3Processing(pop3Processing.mailIDStrsMarkedAsDeleted, pop3Processing.inboxFolder, pop3Processing.currentAccount, pop3Processing.generalPurposeSB);
				pop3Processing.writeMetaData = true;
			}
		} catch (final Throwable ex) {
			POP3Processing
					.writeCRLFLine(
							"-ERR Einige zur Loeschung markierte Nachrichten konnten nicht geloescht werden / Some messages marked as deleted could not be deleted",
							pop3Processing);
			return;
		}
		// Counted after deletion, from the folder itself rather than the snapshot; for example 5
		// mails with 2 deleted report 3.
		final int numberOfMails = Folder.getNumberOfMails(pop3Processing.inboxFolder);
		pop3Processing.generalPurposeSB.setLength(0);
		pop3Processing.generalPurposeSB.append("+OK Ciao - (");
		pop3Processing.generalPurposeSB.append(numberOfMails);
		pop3Processing.generalPurposeSB.append(" Nachricht(en) noch vorhanden / ");
		pop3Processing.generalPurposeSB.append(numberOfMails);
		pop3Processing.generalPurposeSB.append(" message(s) left)");
		POP3Processing.writeCRLFLine(pop3Processing);
	}

	/**
	 * Handles TOP n k: sends the headers of message n, the blank separator line and the first k
	 * body lines. Argument 1 is the message number and argument 2 the line count, split on single
	 * spaces; each invalid case gets its own error before the file is read.
	 */
	@SuppressWarnings("null")
	private static void handleTOPCommand(final FBMSString fromClient, final POP3Processing pop3Processing) throws Throwable {
		int numberOfLines = -1;
		int mailNumber = -1;
		// Splitting on single spaces means "TOP 3 10" gives ["TOP", "3", "10"]; a missing argument
		// makes get throw, which the catches turn into an error reply.
		final ArrayList<FBMSString> tmp = FBMSString.nonRegexSplit(fromClient, " ");
		FolderMailInfo fMailInfo;
		try {
			mailNumber = FBMSString.toInt(tmp.get(1));
			fMailInfo = null;
		} catch (final Throwable ex) {
			POP3Processing.writeCRLFLine("-ERR Ungueltiger oder fehlender Parameter / Invalid or missing argument", pop3Processing);
			return;
		}
		try {
			// A number out of range, including 0 or a negative one, or a null mailList makes get
			// throw, which leaves fMailInfo null and yields "No such message".
			fMailInfo = pop3Processing.mailList.get(mailNumber - 1);
		} catch (final Throwable ignored) {
		}
		if (fMailInfo == null) {
			POP3Processing.writeCRLFLine("-ERR Nachricht existiert nicht / No such message", pop3Processing);
			return;
		}
		if (pop3Processing.mailIDStrsMarkedAsDeleted.contains(FolderMailInfo.getID(fMailInfo))) {
			POP3Processing.writeCRLFLine("-ERR Nachricht wurde zur Loeschung markiert / Message marked as deleted", pop3Processing);
			return;
		}
		try {
			numberOfLines = FBMSString.toInt(tmp.get(2));
		} catch (final Throwable ex) {
			POP3Processing.writeCRLFLine("-ERR Ungueltiger oder fehlender Parameter / Invalid or missing argument", pop3Processing);
			return;
		}
		// Zero is allowed and means headers only; negative counts are refused.
		if (numberOfLines < 0) {
			POP3Processing.writeCRLFLine("-ERR Ungueltige Zeilenangabe / Invalid line number", pop3Processing);
			return;
		}
		FileInputStream fs = null;
		final MailInfo mailInfo = FolderMailInfo.getRefMailInfo(fMailInfo);
		byte[] buffer = null;
		try {
			// The whole mail file is read into memory; on failure handleErrorOnRETROrTOP closes
			// the stream, logs the error and replies.
			fs = new FileInputStream(MailInfo.getMailFile(mailInfo));
			buffer = GeneralHelper.readInFile(fs, MailInfo.getFileSizeInBytes(mailInfo));
		} catch (final Throwable ex) {
			POP3Processing.handleErrorOnRETROrTOP(437, fs, ex, pop3Processing);
			return;
		}
		try {
			fs.close();
		} catch (final Throwable ignored) {
		}
		// The stored bytes are decrypted in place with the mail's ID and the account; the result
		// may be zlib-compressed, which inflate detects.
		MailServiceAccount.decryptBuf(buffer, 0, buffer.length, MailInfo.getID(mailInfo), pop3Processing.currentAccount);
		final FBMSByteArrayBuilder fbmsAB = POP3Processing.inflate(buffer);
		final FBMSBufferedInputStreamReader fbmsBR;
		// When inflation fails the data is treated as plain text; otherwise buffer is swapped for
		// the builder's backing array so that reader positions and written bytes refer to the same
		// data.
		if (fbmsAB == null) {
			fbmsBR = FBMSBufferedInputStreamReader.construct6(buffer, buffer.length);
		} else {
			fbmsBR = FBMSByteArrayBuilder.getFBMSBufferedInputStreamReader(fbmsAB);
			buffer = FBMSByteArrayBuilder.getOriginalBuffer(fbmsAB);
		}
		// Only the wording of the status line differs between one line and several.
		if (numberOfLines == 1) {
			pop3Processing.generalPurposeSB.setLength(0);
			pop3Processing.generalPurposeSB.append("+OK Die Kopfzeilen der Nachricht ");
			pop3Processing.generalPurposeSB.append(mailNumber);
			pop3Processing.generalPurposeSB
					.append(" einschliesslich der ersten Zeile des Nachrichtenkoerpers folgen: / Header of message ");
			pop3Processing.generalPurposeSB.append(mailNumber);
			pop3Processing.generalPurposeSB.append(" including the first line of the message body follow:");
			POP3Processing.writeCRLFLine(pop3Processing);
		} else {
			pop3Processing.generalPurposeSB.setLength(0);
			pop3Processing.generalPurposeSB.append("+OK Die Kopfzeilen der Nachricht ");
			pop3Processing.generalPurposeSB.append(mailNumber);
			pop3Processing.generalPurposeSB.append(" einschliesslich der ersten ");
			pop3Processing.generalPurposeSB.append(numberOfLines);
			pop3Processing.generalPurposeSB.append(" Zeilen des Nachrichtenkoerpers folgen: / Header of message ");
			pop3Processing.generalPurposeSB.append(mailNumber);
			pop3Processing.generalPurposeSB.append(" including the first ");
			pop3Processing.generalPurposeSB.append(numberOfLines);
			pop3Processing.generalPurposeSB.append(" lines of the message body follow:");
			POP3Processing.writeCRLFLine(pop3Processing);
		}
		boolean headerRead = false;
		FBMSString line;
		int counter = -1;
		// If the message has no blank line, reading runs to the end and the whole message is sent.
		while ((line = FBMSBufferedInputStreamReader.readLine(pop3Processing.generalPurposeSB, fbmsBR)) != null) {
			if (line.isEmpty()) {
				headerRead = true;
				if (numberOfLines == 0) {
					break;
				}
			}
			if (headerRead) {
				++counter;
			}
			if (headerRead && (counter >= numberOfLines)) {
				break;
			}
		}
		// Sends the raw bytes from the start up to the reader's position after the last line read,
		// so original line endings are kept, then the CRLF.CRLF terminator.
		pop3Processing.outputStreamToClient.write(buffer, 0, FBMSBufferedInputStreamReader.getPosition(fbmsBR));
		pop3Processing.outputStreamToClient.write(GeneralHelper.crLFdotCRLF);
	}

	/**
	 * Tries to inflate the whole buffer as a zlib stream (nowrap false expects the zlib header).
	 * It returns the inflated bytes only when the stream finished; any exception or an incomplete
	 * stream gives null, and callers then use the buffer as it is.
	 */
	private static FBMSByteArrayBuilder inflate(final byte[] buffer) {
		try {
			final Inflater inflater = new Inflater(false);
			inflater.setInput(buffer);
			// The output chunk is at least 10 KiB and grows with the input size; the builder
			// collects the chunks, so output larger than the chunk is still handled.
			final byte[] inflBuffer = new byte[Math.max(10 * 1024, buffer.length)];
			final FBMSByteArrayBuilder fbmsAB = FBMSByteArrayBuilder.construct(inflBuffer.length);
			while (!inflater.finished()) {
				final int count = inflater.inflate(inflBuffer);
				// inflate returns 0 when it needs more input or a dictionary; since all input was
				// given at once, that means the stream cannot be completed, so the loop stops.
				if (count != 0) {
					FBMSByteArrayBuilder.write(inflBuffer, 0, count, fbmsAB);
				} else {
					break;
				}
			}
			inflater.end();
			// finished is checked after end so that a truncated or non-zlib buffer gives null
			// rather than partial data.
			if (inflater.finished()) {
				return fbmsAB;
			}
			return null;
		} catch (final Throwable ignored) {
			return null;
		}
	}

	/**
	 * Marks message n for deletion at QUIT. The number is taken from after the last space, so
	 * "DELE 2" gives 2; a line with no space parses the whole line and fails as an invalid
	 * argument.
	 */
	private static void handleDELECommand(final FBMSString fromClient, final POP3Processing pop3Processing) throws Throwable {
		int mailNumber = -1;
		FolderMailInfo fMailInfo;
		try {
			mailNumber = FBMSString.toInt(fromClient.substring(fromClient.lastIndexOf(' ') + 1));
			fMailInfo = null;
		} catch (final Throwable ex) {
			POP3Processing.writeCRLFLine("-ERR Ungueltiger oder fehlender Parameter / Invalid or missing argument", pop3Processing);
			return;
		}
		try {
			fMailInfo = pop3Processing.mailList.get(mailNumber - 1);
		} catch (final Throwable ignored) {
		}
		if (fMailInfo == null) {
			POP3Processing.writeCRLFLine("-ERR Nachricht existiert nicht / No such message", pop3Processing);
			return;
		}
		if (pop3Processing.mailIDStrsMarkedAsDeleted.contains(FolderMailInfo.getID(fMailInfo))) {
			POP3Processing.writeCRLFLine("-ERR Nachricht wurde bereits zur Loeschung markiert / Message already marked as deleted", pop3Processing);
			return;
		}
		// The duplicate check above keeps a message's size from being subtracted twice.
		pop3Processing.numberOfBytesOfDeletedMails += FolderMailInfo.getFileSizeInBytes(fMailInfo);
		pop3Processing.mailIDStrsMarkedAsDeleted.add(FolderMailInfo.getID(fMailInfo));
		POP3Processing.writeCRLFLine("+OK Nachricht wurde zur Loeschung markiert / Message marked as deleted", pop3Processing);
	}

	/**
	 * Sends message n in full: reads the file, decrypts it in place, inflates it when it is zlib
	 * data, then writes the status line, the message bytes and CRLF.CRLF. Numbering and the
	 * deleted check work as in DELE.
	 */
	private static void handleRETRCommand(final FBMSString fromClient, final POP3Processing pop3Processing) throws Throwable {
		int mailNumber = -1;
		FolderMailInfo fMailInfo;
		try {
			final int index = fromClient.lastIndexOf(' ');
			mailNumber = FBMSString.toInt(fromClient.substring(index + 1));
			fMailInfo = null;
		} catch (final Throwable ex) {
			POP3Processing.writeCRLFLine("-ERR Ungueltiger oder fehlender Parameter / Invalid or missing argument", pop3Processing);
			return;
		}
		try {
			fMailInfo = pop3Processing.mailList.get(mailNumber - 1);
		} catch (final Throwable ignored) {
		}
		if (fMailInfo == null) {
			POP3Processing.writeCRLFLine("-ERR Nachricht existiert nicht / No such message", pop3Processing);
			return;
		}
		if (pop3Processing.mailIDStrsMarkedAsDeleted.contains(FolderMailInfo.getID(fMailInfo))) {
			POP3Processing.writeCRLFLine("-ERR Nachricht wurde zur Loeschung markiert / Message marked as deleted", pop3Processing);
			return;
		}
		FileInputStream fs = null;
		final MailInfo mailInfo = FolderMailInfo.getRefMailInfo(fMailInfo);
		byte[] buffer;
		try {
			fs = new FileInputStream(MailInfo.getMailFile(mailInfo));
			buffer = GeneralHelper.readInFile(fs, MailInfo.getFileSizeInBytes(mailInfo));
		} catch (final Throwable ex) {
			POP3Processing.handleErrorOnRETROrTOP(437, fs, ex, pop3Processing);
			return;
		}
		try {
			fs.close();
		} catch (final Throwable ignored) {
		}
		// Decryption must come before inflate, since the compressed stream is itself stored
		// encrypted.
		MailServiceAccount.decryptBuf(buffer, 0, buffer.length, MailInfo.getID(mailInfo), pop3Processing.currentAccount);
		final FBMSByteArrayBuilder fbmsAB = POP3Processing.inflate(buffer);
		// The status line is sent only after the file was read, so a read error can still answer
		// with a single -ERR line.
		POP3Processing.writeCRLFLine("+OK Nachricht folgt: / Message follows:", pop3Processing);
		if (fbmsAB == null) {
			pop3Processing.outputStreamToClient.write(buffer, 0, buffer.length);
		} else {
			FBMSByteArrayBuilder.writeTo(pop3Processing.outputStreamToClient, fbmsAB);
		}
		pop3Processing.outputStreamToClient.write(GeneralHelper.crLFdotCRLF, 0, GeneralHelper.crLFdotCRLF.length);
	}

	/**
	 * Shared error path for RETR and TOP after the mail file could not be read. A SocketException
	 * means the client is gone, so no log entry and no reply are made; every other error is logged
	 * with the account, host and exception, then reported as -ERR with the exception text. The
	 * caller's number only selects the log entry.
	 */
	private static void handleErrorOnRETROrTOP(final int lgFileIndex, final FileInputStream fs, final Throwable ex, final POP3Processing pop3Processing) throws Throwable {
		try {
			// fs is null when opening the file threw; the resulting exception is swallowed with
			// any close failure.
			fs.close();
		} catch (final Throwable ignored) {
		}
		if (ex instanceof SocketException) {
			return;
		}
		GeneralHelper.addLogEntry(null, lgFileIndex, new Object[] { pop3Processing.currentAccount, pop3Processing.hostIPString, ex });
		pop3Processing.generalPurposeSB.setLength(0);
		pop3Processing.generalPurposeSB.append("-ERR Unerwarteter interner Fehler: / Unexpected internal error: ");
		pop3Processing.generalPurposeSB.append(ex.toString());
		POP3Processing.writeCRLFLine(pop3Processing);
	}

	/**
	 * LIST without an argument when no snapshot exists yet: reports count and bytes from the
	 * folder, builds mailList from the folder's values in iteration order and lists "n size" for
	 * each, numbered from 1. Byte totals subtract any marked sizes just as handleOnlyList does.
	 */
	private static void handleFirstOnlyList(final POP3Processing pop3Processing) throws Throwable {
		final Collection<FolderMailInfo> mailCollection = Folder.getMails(pop3Processing.inboxFolder).values();
		final int numberOfMessages = mailCollection.size();
		if (numberOfMessages == 1) {
			pop3Processing.generalPurposeSB.setLength(0);
			pop3Processing.generalPurposeSB.append("+OK Im Postfach liegt 1 Nachricht (");
			pop3Processing.generalPurposeSB.append(pop3Processing.numberOfBytesOfAllMails - pop3Processing.numberOfBytesOfDeletedMails);
			pop3Processing.generalPurposeSB.append(" Bytes) / Mailbox contains 1 message (");
			pop3Processing.generalPurposeSB.append(pop3Processing.numberOfBytesOfAllMails - pop3Processing.numberOfBytesOfDeletedMails);
			pop3Processing.generalPurposeSB.append(" bytes)");
			POP3Processing.writeCRLFLine(pop3Processing);
		} else {
			pop3Processing.generalPurposeSB.setLength(0);
			pop3Processing.generalPurposeSB.append("+OK Im Postfach liegen ");
			pop3Processing.generalPurposeSB.append(numberOfMessages);
			pop3Processing.generalPurposeSB.append(" Nachrichten (");
			pop3Processing.generalPurposeSB.append(pop3Processing.numberOfBytesOfAllMails - pop3Processing.numberOfBytesOfDeletedMails);
			pop3Processing.generalPurposeSB.append(" Bytes) / Mailbox contains ");
			pop3Processing.generalPurposeSB.append(numberOfMessages);
			pop3Processing.generalPurposeSB.append(" messages (");
			pop3Processing.generalPurposeSB.append(pop3Processing.numberOfBytesOfAllMails - pop3Processing.numberOfBytesOfDeletedMails);
			pop3Processing.generalPurposeSB.append(" bytes)");
			POP3Processing.writeCRLFLine(pop3Processing);
		}
		pop3Processing.generalPurposeSB.setLength(0);
		final Iterator<FolderMailInfo> iterator = mailCollection.iterator();
		// mailList is rebuilt here in the same order the lines are numbered, so later number
		// lookups match this listing.
		pop3Processing.mailList = new ArrayList<>(numberOfMessages);
		int counter = 1;
		while (iterator.hasNext()) {
			final FolderMailInfo fMailInfo = iterator.next();
			// appendWithCRLF ends each entry with CRLF; the closing "." gets its CRLF from
			// writeCRLFLine.
			pop3Processing.generalPurposeSB.append(counter++);
			pop3Processing.generalPurposeSB.append(' ');
			pop3Processing.generalPurposeSB.appendWithCRLF(FolderMailInfo.getFileSizeInBytes(fMailInfo));
			pop3Processing.mailList.add(fMailInfo);
		}
		pop3Processing.generalPurposeSB.append('.');
		POP3Processing.writeCRLFLine(pop3Processing);
	}

	/**
	 * LIST without an argument: the count excludes marked mails, for example 5 in the snapshot
	 * with 2 marked reports 3 messages, but the listed numbers keep their snapshot positions, so
	 * the lines might read 1, 3 and 5.
	 */
	private static void handleOnlyList(final POP3Processing pop3Processing) throws Throwable {
		if (pop3Processing.mailList == null) {
			POP3Processing.handleFirstOnlyList(pop3Processing);
			return;
		}
		// The set holds only IDs found in the snapshot, since DELE takes them from mailList, so
		// the difference never goes negative.
		final int numberOfMessages = pop3Processing.mailList.size() - pop3Processing.mailIDStrsMarkedAsDeleted.size();
		if (numberOfMessages == 1) {
			pop3Processing.generalPurposeSB.setLength(0);
			pop3Processing.generalPurposeSB.append("+OK Im Postfach liegt 1 Nachricht (");
			pop3Processing.generalPurposeSB.append(pop3Processing.numberOfBytesOfAllMails - pop3Processing.numberOfBytesOfDeletedMails);
			pop3Processing.generalPurposeSB.append(" Bytes) / Mailbox contains 1 message (");
			pop3Processing.generalPurposeSB.append(pop3Processing.numberOfBytesOfAllMails - pop3Processing.numberOfBytesOfDeletedMails);
			pop3Processing.generalPurposeSB.append(" bytes)");
			POP3Processing.writeCRLFLine(pop3Processing);
		} else {
			pop3Processing.generalPurposeSB.setLength(0);
			pop3Processing.generalPurposeSB.append("+OK Im Postfach liegen ");
			pop3Processing.generalPurposeSB.append(numberOfMessages);
			pop3Processing.generalPurposeSB.append(" Nachrichten (");
			pop3Processing.generalPurposeSB.append(pop3Processing.numberOfBytesOfAllMails - pop3Processing.numberOfBytesOfDeletedMails);
			pop3Processing.generalPurposeSB.append(" Bytes) / Mailbox contains ");
			pop3Processing.generalPurposeSB.append(numberOfMessages);
			pop3Processing.generalPurposeSB.append(" messages (");
			pop3Processing.generalPurposeSB.append(pop3Processing.numberOfBytesOfAllMails - pop3Processing.numberOfBytesOfDeletedMails);
			pop3Processing.generalPurposeSB.append(" bytes)");
			POP3Processing.writeCRLFLine(pop3Processing);
		}
		pop3Processing.generalPurposeSB.setLength(0);
		for (int i = 0; i < pop3Processing.mailList.size(); i++) {
			final FolderMailInfo fMailInfo = pop3Processing.mailList.get(i);
			if (!pop3Processing.mailIDStrsMarkedAsDeleted.contains(FolderMailInfo.getID(fMailInfo))) {
				pop3Processing.generalPurposeSB.append(i + 1);
				pop3Processing.generalPurposeSB.append(' ');
				pop3Processing.generalPurposeSB.appendWithCRLF(FolderMailInfo.getFileSizeInBytes(fMailInfo));
			}
		}
		pop3Processing.generalPurposeSB.append('.');
		POP3Processing.writeCRLFLine(pop3Processing);
	}

	/**
	 * LIST n: the argument starts right after "LIST ", so "LIST 3" reads "3". Parse failures and
	 * out-of-range numbers both end as "No such message" because fMailInfo stays null.
	 */
	private static void handleListWithParameter(final FBMSString fromClient, final POP3Processing pop3Processing) throws Throwable {
		int mailNumber = -1;
		FolderMailInfo fMailInfo = null;
		try {
			mailNumber = FBMSString.toInt(fromClient.substring(POP3Processing.listLength + 1));
			fMailInfo = pop3Processing.mailList.get(mailNumber - 1);
		} catch (final Throwable ignored) {
		}
		if (fMailInfo == null) {
			POP3Processing.writeCRLFLine("-ERR Nachricht existiert nicht / No such message", pop3Processing);
			return;
		}
		if (pop3Processing.mailIDStrsMarkedAsDeleted.contains(FolderMailInfo.getID(fMailInfo))) {
			POP3Processing.writeCRLFLine("-ERR Nachricht wurde zur Loeschung markiert / Message marked for deleting", pop3Processing);
			return;
		}
		pop3Processing.generalPurposeSB.setLength(0);
		pop3Processing.generalPurposeSB.append("+OK ");
		pop3Processing.generalPurposeSB.append(mailNumber);
		pop3Processing.generalPurposeSB.append(' ');
		pop3Processing.generalPurposeSB.append(FolderMailInfo.getFileSizeInBytes(fMailInfo));
		POP3Processing.writeCRLFLine(pop3Processing);
	}

	/**
	 * The length check uses the original line; "LIST " with a trailing space goes to the parameter
	 * path and is answered with "No such message".
	 */
	private static void handleLISTCommand(final FBMSString fromClient, final POP3Processing pop3Processing) throws Throwable {
		if (fromClient.length() == POP3Processing.listLength) {
			POP3Processing.handleOnlyList(pop3Processing);
			return;
		}
		POP3Processing.handleListWithParameter(fromClient, pop3Processing);
	}

	/**
	 * UIDL without an argument when no snapshot exists: lists each folder mail as "n ID" and
	 * builds mailList in the same order, as handleFirstOnlyList does for sizes.
	 */
	private static void handleFirstOnlyUIDL(final POP3Processing pop3Processing) throws Throwable {
		POP3Processing.writeCRLFLine("+OK Auflistung der eindeutigen IDs folgt: / Unique-ID listing follows:", pop3Processing);
		final Collection<FolderMailInfo> mailCollection = Folder.getMails(pop3Processing.inboxFolder).values();
		final Iterator<FolderMailInfo> iterator = mailCollection.iterator();
		pop3Processing.mailList = new ArrayList<>(mailCollection.size());
		int counter = 1;
		pop3Processing.generalPurposeSB.setLength(0);
		while (iterator.hasNext()) {
			final FolderMailInfo fMailInfo = iterator.next();
			pop3Processing.generalPurposeSB.append(counter++);
			pop3Processing.generalPurposeSB.append(' ');
			pop3Processing.generalPurposeSB.appendWithCRLF(FolderMailInfo.getID(fMailInfo));
			pop3Processing.mailList.add(fMailInfo);
		}
		pop3Processing.generalPurposeSB.append('.');
		POP3Processing.writeCRLFLine(pop3Processing);
		return;
	}

	/**
	 * UIDL without an argument: lists "n ID" for each unmarked snapshot entry, keeping the
	 * snapshot numbers as LIST does.
	 */
	private static void handleOnlyUIDL(final POP3Processing pop3Processing) throws Throwable {
		if (pop3Processing.mailList == null) {
			POP3Processing.handleFirstOnlyUIDL(pop3Processing);
			return;
		}
		POP3Processing.writeCRLFLine("+OK Auflistung der eindeutigen IDs folgt: / Unique-ID listing follows:", pop3Processing);
		pop3Processing.generalPurposeSB.setLength(0);
		for (int i = 0; i < pop3Processing.mailList.size(); i++) {
			final FolderMailInfo fMailInfo = pop3Processing.mailList.get(i);
			final FBMSString currentID = FolderMailInfo.getID(fMailInfo);
			if (!pop3Processing.mailIDStrsMarkedAsDeleted.contains(currentID)) {
				pop3Processing.generalPurposeSB.append(i + 1);
				pop3Processing.generalPurposeSB.append(' ');
				pop3Processing.generalPurposeSB.appendWithCRLF(currentID);
			}
		}
		pop3Processing.generalPurposeSB.append('.');
		POP3Processing.writeCRLFLine(pop3Processing);
		return;
	}

	/**
	 * UIDL n: reads the number after "UIDL " and replies "+OK n ID" unless the message is missing
	 * or marked.
	 */
	private static void handleUIDLWithParameter(final FBMSString fromClient, final POP3Processing pop3Processing) throws Throwable {
		int mailNumber = -1;
		FolderMailInfo fMailInfo = null;
		try {
			mailNumber = FBMSString.toInt(fromClient.substring(POP3Processing.uidlLength + 1));
			fMailInfo = pop3Processing.mailList.get(mailNumber - 1);
		} catch (final Throwable ignored) {
		}
		if (fMailInfo == null) {
			POP3Processing.writeCRLFLine("-ERR Nachricht existiert nicht / No such message", pop3Processing);
			return;
		}
		final FBMSString currentID = FolderMailInfo.getID(fMailInfo);
		if (pop3Processing.mailIDStrsMarkedAsDeleted.contains(currentID)) {
			POP3Processing.writeCRLFLine("-ERR Nachricht wurde zur Loeschung markiert / Message marked for deleting", pop3Processing);
			return;
		}
		pop3Processing.generalPurposeSB.setLength(0);
		pop3Processing.generalPurposeSB.append("+OK ");
		pop3Processing.generalPurposeSB.append(mailNumber);
		pop3Processing.generalPurposeSB.append(' ');
		pop3Processing.generalPurposeSB.append(currentID);
		POP3Processing.writeCRLFLine(pop3Processing);
		return;
	}

	/**
	 * A bare "UIDL" of exactly four characters lists everything; any longer line is treated as
	 * carrying a message number.
	 */
	private static void handleUIDLCommand(final FBMSString fromClient, final POP3Processing pop3Processing) throws Throwable {
		if (fromClient.length() == POP3Processing.uidlLength) {
			POP3Processing.handleOnlyUIDL(pop3Processing);
			return;
		}
		POP3Processing.handleUIDLWithParameter(fromClient, pop3Processing);
		return;
	}

	/**
	 * Undoes all DELE marks of this session by replacing the set and zeroing the marked byte
	 * total; nothing was deleted yet, so the folder is untouched.
	 */
	private static void handleRSETCommand(final POP3Processing pop3Processing) throws Throwable {
		pop3Processing.mailIDStrsMarkedAsDeleted = new HashSet<>();
		pop3Processing.numberOfBytesOfDeletedMails = 0l;
		POP3Processing.writeCRLFLine("+OK", pop3Processing);
	}

	/**
	 * Reports "+OK count bytes", both after subtracting marked mails; with 4 mails totalling 9000
	 * bytes and one of 2000 bytes marked, it sends "+OK 3 7000".
	 */
	private static void handleSTATCommand(final POP3Processing pop3Processing) throws Throwable {
		final int numberOfMails;
		if (pop3Processing.mailList != null) {
			numberOfMails = pop3Processing.mailList.size() - pop3Processing.mailIDStrsMarkedAsDeleted.size();
		} else {
			numberOfMails = Folder.getNumberOfMails(pop3Processing.inboxFolder);
		}
		// When every mail is marked, the byte difference is also zero, so this branch sends "+OK 0
		// 0" directly.
		if (numberOfMails == 0) {
			POP3Processing.writeCRLFLine("+OK 0 0", pop3Processing);
			return;
		}
		pop3Processing.generalPurposeSB.setLength(0);
		pop3Processing.generalPurposeSB.append("+OK ");
		pop3Processing.generalPurposeSB.append(numberOfMails);
		pop3Processing.generalPurposeSB.append(' ');
		pop3Processing.generalPurposeSB.append(pop3Processing.numberOfBytesOfAllMails - pop3Processing.numberOfBytesOfDeletedMails);
		POP3Processing.writeCRLFLine(pop3Processing);
	}

	/**
	 * Checks "APOP name digest": the digest must equal GeneralHelper.getMD5Hash over the greeting
	 * timestamp followed by the stored password text. Unknown accounts and wrong digests record a
	 * failed attempt for the host; a malformed line with missing parts only gets the failure
	 * reply. A match goes on to lockAccount.
	 */
	private static MailServiceAccount handleAPOPCommand(final FBMSString fromClient, final FBMSString timestamp, final POP3Processing pop3Processing) throws Throwable {
		if (pop3Processing.currentAccount != null) {
			POP3Processing.writeCRLFLine("-ERR Bereits authentifiziert / Already authenticated", pop3Processing);
			return pop3Processing.currentAccount;
		}
		MailServiceAccount rAccount = null;
		try {
			// Parts are separated by single spaces: index 1 is the account name and index 2 the
			// client digest.
			final ArrayList<FBMSString> tmp = FBMSString.nonRegexSplit(fromClient, " ");
			rAccount = ApplicationData.getAccountByAccountName(tmp.get(1), GeneralHelper.applicationData);
			if (rAccount == null) {
				GeneralHelper.addFailedLoginAttempt(pop3Processing.hostIPString);
				POP3Processing.writeCRLFLine("-ERR Authentifizierung fehlgeschlagen / Authentication failed", pop3Processing);
				return null;
			}
			pop3Processing.generalPurposeSB.setLength(0);
			// The hash input is the exact timestamp sent in the greeting, brackets included,
			// directly followed by the password.
			pop3Processing.generalPurposeSB.append(timestamp);
			pop3Processing.generalPurposeSB.append(GeneralHelper.getText(MailServiceAccount.getLoginPassword(rAccount)));
			final FBMSString ownDigest = GeneralHelper.getMD5Hash(FBMSStringBuilder.getByteArray(pop3Processing.generalPurposeSB), pop3Processing.generalPurposeSB);
			if (!ownDigest.equals(tmp.get(2))) {
				GeneralHelper.addFailedLoginAttempt(pop3Processing.hostIPString);
				POP3Processing.writeCRLFLine("-ERR Authentifizierung fehlgeschlagen / Authentication failed", pop3Processing);
				return null;
			}
		} catch (final Throwable ex) {
			POP3Processing.writeCRLFLine("-ERR Authentifizierung fehlgeschlagen / Authentication failed", pop3Processing);
			return null;
		}
		return POP3Processing.lockAccount(rAccount, pop3Processing);
	}

	/**
	 * Runs the AUTH CRAM-MD5 exchange: sends the Base64 timestamp as the challenge, reads one
	 * reply line, decodes it and splits it into user and digest at spaces. The digest is compared
	 * with GeneralHelper.getKMH of password and timestamp; a match goes on to lockAccount, and
	 * every failure answers with an error line and null.
	 */
	private static MailServiceAccount handleAUTHCRAMMD5Command(FBMSString fromClient, final FBMSString timestamp, final POP3Processing pop3Processing)
			throws Throwable {
		if (pop3Processing.currentAccount != null) {
			POP3Processing.writeCRLFLine("-ERR Bereits authentifiziert / Already authenticated", pop3Processing);
			return pop3Processing.currentAccount;
		}
		MailServiceAccount rAccount = null;
		try {
			final FBMSString tsBase64Encoded = FBMSString.encodeToBase64String(timestamp);
			pop3Processing.generalPurposeSB.setLength(0);
			pop3Processing.generalPurposeSB.append("+ ");
			pop3Processing.generalPurposeSB.append(tsBase64Encoded);
			POP3Processing.writeCRLFLine(pop3Processing);
			// The reply is read right here, outside the caller's command loop, so the client's
			// answer never reaches command matching.
			fromClient = FBMSBufferedSocketInputStreamReader.readLine(pop3Processing.generalPurposeSB, pop3Processing.fbmsBSR);
			if (fromClient == null) {
				return null;
			}
			// A reply starting with "*" cancels the exchange without counting as a failed attempt.
			if (FBMSString.startsWith(fromClient, '*')) {
				POP3Processing.writeCRLFLine("-ERR Authentifizierung benutzerseitig abgebrochen / Authentication canceled by user", pop3Processing);
				return null;
			}
			final byte[] loginData = FBMSString.decodeBase64String(fromClient);
			pop3Processing.generalPurposeSB.setLength(0);
			FBMSString user = FBMSString.emptyString;
			FBMSString digest = FBMSString.emptyString;
			// Bytes are mapped one-to-one to chars, negative bytes shifted by 256 into 128..255,
			// so no charset decoding is applied.
			for (int i = 0; i < loginData.length; i++) {
				final char c;
				final byte b = loginData[i];
				if (b < 0) {
					c = (char) (b + 256);
				} else {
					c = (char) b;
				}
				// Each space ends a token: the text before the last space becomes the user and the
				// rest the digest. "user1 abc123" gives user "user1" and digest "abc123"; without
				// any space the user stays empty and the lookup fails.
				if (c == ' ') {
					user = FBMSStringBuilder.toFBMSString(pop3Processing.generalPurposeSB);
					pop3Processing.generalPurposeSB.setLength(0);
				} else {
					pop3Processing.generalPurposeSB.append(c);
				}
			}
			digest = FBMSStringBuilder.toFBMSString(pop3Processing.generalPurposeSB);
			rAccount = ApplicationData.getAccountByAccountName(user, GeneralHelper.applicationData);
			if (rAccount == null) {
				// PasswordDictionaryAttack-Abwehr:
				GeneralHelper.addFailedLoginAttempt(pop3Processing.hostIPString);
				POP3Processing.writeCRLFLine("-ERR Authentifizierung fehlgeschlagen / Authentication failed", pop3Processing);
				return null;
			}
			// The same scratch builder is passed on, so its content from the split above is no
			// longer needed at this point.
			final FBMSString ownDigest = GeneralHelper.getKMH(GeneralHelper.getText(MailServiceAccount.getLoginPassword(rAccount)), timestamp,
					pop3Processing.generalPurposeSB);
			if (!ownDigest.equals(digest)) {
				GeneralHelper.addFailedLoginAttempt(pop3Processing.hostIPString);
				POP3Processing.writeCRLFLine("-ERR Authentifizierung fehlgeschlagen / Authentication failed", pop3Processing);
				return null;
			}
		} catch (final Throwable ex) {
			POP3Processing.writeCRLFLine("-ERR Authentifizierung fehlgeschlagen / Authentication failed", pop3Processing);
			return null;
		}
		return POP3Processing.lockAccount(rAccount, pop3Processing);
	}

	/**
	 * Handles USER followed by PASS on the next line. Cleartext login can be refused on an
	 * unencrypted channel by configuration; an unknown account and a wrong password each record a
	 * failed attempt for the host. A match goes on to lockAccount.
	 */
	private static MailServiceAccount handleUSER_PASS(FBMSString fromClient, final boolean isSSL, final POP3Processing pop3Processing) throws Throwable {
		if (pop3Processing.currentAccount != null) {
			POP3Processing.writeCRLFLine("-ERR Bereits authentifiziert / Already authenticated", pop3Processing);
			return null;
		}
		if (!isSSL && ApplicationData.getRefuseClearTextLoginPOP3(GeneralHelper.applicationData)) {
			POP3Processing
					.writeCRLFLine(
							"-ERR Klartext-Anmeldung abgelehnt; Benutzen Sie stattdessen eine sichere Authentifizierungsmethode (STLS, AUTH CRAM-MD5 oder APOP) / Clear text login refused; use secure authentication (STLS, AUTH CRAM-MD5 or APOP) instead",
							pop3Processing);
			return null;
		}
		FBMSString user = FBMSString.emptyString;
		try {
			// The name is everything after the last space; with no space lastIndexOf gives -1 and
			// the whole line is used as the name.
			final int index = fromClient.lastIndexOf(' ');
			user = fromClient.substring(index + 1);
		} catch (final Throwable ex) {
			POP3Processing.writeCRLFLine("-ERR Fehlender Parameter / Missing argument", pop3Processing);
			return null;
		}
		MailServiceAccount rAccount = ApplicationData.getAccountByAccountName(user, GeneralHelper.applicationData);
		if (rAccount == null) {
			// PasswordDictionaryAttack-Abwehr:
			GeneralHelper.addFailedLoginAttempt(pop3Processing.hostIPString);
			POP3Processing.writeCRLFLine("-ERR Konto unbekannt / Account unknown", pop3Processing);
			return null;
		}
		POP3Processing.writeCRLFLine("+OK Bitte Kennwort eingeben / Enter password", pop3Processing);
		// A null line means the client closed the connection; the caller counts it as a failed
		// login and the next read ends the session.
		fromClient = FBMSBufferedSocketInputStreamReader.readLine(pop3Processing.generalPurposeSB, pop3Processing.fbmsBSR);
		if (fromClient == null) {
			return null;
		}
		FBMSString pw = FBMSString.emptyString;
		try {
			// The password starts after the first five characters, so "PASS secret" gives
			// "secret"; the command word itself is not compared, and a line shorter than five
			// characters fails as a missing argument.
			final int index = "PASS".length();
			pw = fromClient.substring(index + 1);
		} catch (final Throwable ex) {
			POP3Processing.writeCRLFLine("-ERR Fehlender Parameter / Missing argument", pop3Processing);
			return null;
		}
		// The comparison is exact and case-sensitive against the stored login password text.
		if (!pw.equals(GeneralHelper.getText(MailServiceAccount.getLoginPassword(rAccount)))) {
			// PasswordDictionaryAttack-Abwehr:
			GeneralHelper.addFailedLoginAttempt(pop3Processing.hostIPString);
			POP3Processing.writeCRLFLine("-ERR Passwort falsch / Password wrong", pop3Processing);
			return null;
		}
		return POP3Processing.lockAccount(rAccount, pop3Processing);
	}

	/**
	 * Final step of every successful login: clears the host's failed-login record, refuses
	 * accounts that must change their password, then takes the account's POP3 lock. Returns the
	 * account only when the lock was obtained; a second session on a locked mailbox gets "already
	 * locked".
	 */
	private static MailServiceAccount lockAccount(final MailServiceAccount accountToBeLocked, final POP3Processing pop3Processing) throws Throwable {
		if (accountToBeLocked == null) {
			return null;
		}
		// The record is cleared before the password-change and lock checks, so a correct login
		// resets the host's count even when it is then refused.
		if (pop3Processing.numberOfFailedLogins > 0) {
			GeneralHelper.removeFailedLogin(pop3Processing.hostIPString);
		}
		if (MailServiceAccount.getUserMustChangePassword(accountToBeLocked)) {
			POP3Processing.writeCRLFLine("-ERR Benutzer muss das Passwort aendern / User must change password", pop3Processing);
			return null;
		}
		// lockAccountForPOP3Access receives this instance, presumably so the lock can refer back
		// to the session, for example through the getters and stopThread below.
		if (!MailServiceAccount.lockAccountForPOP3Access(pop3Processing, accountToBeLocked)) {
			POP3Processing.writeCRLFLine("-ERR Postfach wurde bereits gesperrt / Mailbox already locked ", pop3Processing);
			return null;
		}
		return accountToBeLocked;
	}

	/**
	 * Upgrades the plain connection to TLS in place and returns the new encryption state. The +OK
	 * must be sent on the plain socket before the handshake starts; afterwards streams, timeout
	 * and the reader's input are switched to the TLS socket. A failed handshake restores the plain
	 * socket and keeps the old state.
	 */
	private static boolean handleSTLSCommand(final boolean isSSL, final POP3Processing pop3Processing) throws Throwable {
		if (TLSData.isTLSDataEmpty(ApplicationData.getTLSDataPOP3(GeneralHelper.applicationData))) {
			POP3Processing.writeCRLFLine("-ERR Kein Zertifikat verfuegbar / No certificate available", pop3Processing);
			return isSSL;
		}
		if (isSSL) {
			POP3Processing.writeCRLFLine("-ERR Falsche Befehlssequenz - Verbindung ist bereits unter TLS / Bad sequence of commands - connection already under TLS", pop3Processing);
			return isSSL;
		}
		POP3Processing.writeCRLFLine("+OK Starte TLS-Aushandlung jetzt / Begin TLS negotiation now", pop3Processing);
		// The plain socket is kept so that it can be restored if negotiation throws.
		final Socket nonSSLSocket = pop3Processing.socketToClient;
		try {
			pop3Processing.socketToClient = GeneralHelper.negotiateTLSAsServer(ApplicationData.getTLSDataPOP3(GeneralHelper.applicationData),
					pop3Processing.socketToClient);
			pop3Processing.socketToClient.setSoTimeout(10 * 60 * 1000);
			pop3Processing.inputStreamFromClient = pop3Processing.socketToClient.getInputStream();
			pop3Processing.outputStreamToClient = pop3Processing.socketToClient.getOutputStream();
			// The existing reader is re-pointed rather than recreated, so later reads in the
			// command loops go through TLS without replacing fbmsBSR.
			FBMSBufferedSocketInputStreamReader.setInputStream(pop3Processing.inputStreamFromClient, pop3Processing.fbmsBSR);
			return true;
		} catch (final Throwable ex) {
			// The return below then reports the unchanged state, which is false here because the
			// isSSL check above already returned when it was true.
			POP3Processing.handleSTLSFailed(nonSSLSocket, pop3Processing);
		}
		return isSSL;
	}

	/**
	 * Restores the plain socket and its streams and tells the client STLS failed; if even that
	 * write fails, the error is swallowed and the next read in the command loop ends the session.
	 */
	private static void handleSTLSFailed(final Socket nonSSLSocket, final POP3Processing pop3Processing) {
		try {
			pop3Processing.socketToClient = nonSSLSocket;
			pop3Processing.inputStreamFromClient = pop3Processing.socketToClient.getInputStream();
			pop3Processing.outputStreamToClient = pop3Processing.socketToClient.getOutputStream();
			FBMSBufferedSocketInputStreamReader.setInputStream(pop3Processing.inputStreamFromClient, pop3Processing.fbmsBSR);
			POP3Processing.writeCRLFLine("-ERR STLS schlug fehl / STLS failed", pop3Processing);
		} catch (final Throwable ignored) {
		}
	}

	/**
	 * Fetches mail for each POP3Account of the current user and returns the combined error text,
	 * or the empty string when there are none or nothing went wrong. Zero or one account is
	 * handled under the map's lock; with several, the lock is released and
	 * pollPOP3AccountsAndFilter takes it again for the whole loop.
	 */
	private static FBMSString pollAllPOP3AccountsAndFilter(final FBMSStringBuilder sb, final POP3Processing pop3Processing) {
		final TreeMap<Integer, POP3Account> pop3Accounts = MailServiceAccount.getPOP3Accounts(pop3Processing.currentAccount);
		synchronized (pop3Accounts) {
			if (pop3Accounts.size() == 0) {
				return FBMSString.emptyString;
			} else if (pop3Accounts.size() == 1) {
				return POP3Processing.pollPOP3AccountAndFilter(pop3Accounts.firstEntry().getValue(), sb);
			}
		}
		// Reached only with two or more accounts.
		return POP3Processing.pollPOP3AccountsAndFilter(pop3Accounts, sb);
	}

	/**
	 * Polls every account with one shared POP3Client and joins the errors of failing servers with
	 * "\n", each as "-ERR server: message"; two failures therefore give a two-line text.
	 */
	private static FBMSString pollPOP3AccountsAndFilter(final TreeMap<Integer, POP3Account> pop3AccountsMap, final FBMSStringBuilder sb) {
		final POP3Client pop3Client = new POP3Client();
		FBMSStringBuilder errorMessages = null;
		synchronized (pop3AccountsMap) {
			final Collection<POP3Account> pop3Accounts = pop3AccountsMap.values();
			for (final POP3Account pop3AccountToPoll : pop3Accounts) {
				POP3Client.callGetMailsAndFilter(pop3AccountToPoll, pop3Client, sb);
				if (POP3Client.getPopServerErrorMessagesAvailable(pop3Client)) {
					if (errorMessages == null) {
						errorMessages = FBMSStringBuilder.construct();
					} else {
						// The separator goes before every message except the first.
						errorMessages.append("\n");
					}
					errorMessages.append("-ERR ");
					errorMessages.append(POP3Account.getPOP3Server(pop3AccountToPoll));
					errorMessages.append(": ");
					errorMessages.append(POP3Client.getPopServerErrorMessage(pop3Client));
				}
			}
		}
		if (errorMessages != null) {
			return FBMSStringBuilder.toFBMSString(errorMessages);
		}
		return FBMSString.emptyString;
	}

	/**
	 * Polls a single account and, on error, returns "-ERR server: message" built in the caller's
	 * builder, which overwrites that builder's content.
	 */
	private static FBMSString pollPOP3AccountAndFilter(final POP3Account pop3AccountToPoll, final FBMSStringBuilder sb) {
		final POP3Client pop3Client = new POP3Client();
		POP3Client.callGetMailsAndFilter(pop3AccountToPoll, pop3Client, sb);
		if (POP3Client.getPopServerErrorMessagesAvailable(pop3Client)) {
			sb.setLength(0);
			sb.append("-ERR ");
			sb.append(POP3Account.getPOP3Server(pop3AccountToPoll));
			sb.append(": ");
			sb.append(POP3Client.getPopServerErrorMessage(pop3Client));
			return FBMSStringBuilder.toFBMSString(sb);
		}
		return FBMSString.emptyString;
	}

	/**
	 * Exposes the line reader of the given session.
	 */
	public static FBMSBufferedSocketInputStreamReader getFBMSBSR(final POP3Processing pop3Processing) {
		return pop3Processing.fbmsBSR;
	}

	/**
	 * Returns the account this session has locked, or null before a successful login.
	 */
	public static MailServiceAccount getMailServiceAccount(final POP3Processing pop3Processing) {
		return pop3Processing.currentAccount;
	}

	/**
	 * Ends a session from outside its own thread: closing the socket makes the session's blocked
	 * read throw, notifyAll wakes any thread waiting on this instance's monitor, and the POP3 lock
	 * is released here. QUIT has not run, so marked deletions are not applied.
	 */
	public static void stopThread(final POP3Processing pop3Processing) {
		POP3Processing.closeConnection(pop3Processing);
		try {
			synchronized (pop3Processing) {
				pop3Processing.notifyAll();
			}
		} catch (final Throwable ignored) {
		}
		// If the session thread also finishes normally, callProcess calls the unlock a second time
		// with the same arguments.
		if (pop3Processing.currentAccount != null) {
			MailServiceAccount.unlockAccountForPOP3Access(pop3Processing, pop3Processing.writeMetaData, pop3Processing.currentAccount);
		}
	}

	/**
	 * Closes input, output and socket each in its own try, so a failure or a null stream on one
	 * step still lets the other steps run.
	 */
	private static void closeConnection(final POP3Processing pop3Processing) {
		try {
			pop3Processing.inputStreamFromClient.close();
		} catch (final Throwable ignored) {
		}
		try {
			pop3Processing.outputStreamToClient.close();
		} catch (final Throwable ignored) {
		}
		try {
			pop3Processing.socketToClient.close();
		} catch (final Throwable ignored) {
		}
	}

}
