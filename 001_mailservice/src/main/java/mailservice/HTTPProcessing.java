/*
 * Serves one accepted client connection. process reads HTTP requests in a loop: GET either returns
 * a static document from the htdocs folder or, while the web service is offered, a stored mail or
 * file through /mail and /file. POST goes through handlePOST and handleService to one static
 * handler per SOAP service name. Each handler reads elements from the flat name/value list that
 * FBMSString.getPostData builds, writes XML into responseSB through startResponse, the append
 * methods and sendResponse, and writeResponse sends the bytes. The scratch builders,
 * currentOperation, keepAlive and preparedResponse belong to this connection and are reused by
 * each request on it, so a handler has to build and send one response before the next request is
 * read.
 */
package mailservice;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.Inflater;

/**
 * HTTP(S)-Verbindung / one HTTP or HTTPS connection: static documents (folder htdocs), GET /mail, GET /file and the
 * SOAP web service of the WebServiceClient (POST /&lt;name&gt;Service, see handleService).
 */
public class HTTPProcessing implements Runnable {

	/** XML-escaped host name of the SMTP server (set by ApplicationData.setFullyQualifiedHostNameOfSMTPServer) */
	public static FBMSString umlautFullyQualifiedHostNameSMTPCharacterEscaped = FBMSString.localhost;

	/** file suffix -> MIME type (FileOperations.readInMimeTypes) */
	public static HashMap<FBMSString, FBMSString> suffixMimeTypesMapping = new HashMap<FBMSString, FBMSString>();

	/** MIME type -> first suffix (FileOperations.readInMimeTypes) */
	public static HashMap<FBMSString, FBMSString> mimeTypesSuffixMapping = new HashMap<FBMSString, FBMSString>();

	/** the document folder below the program's data folder */
	private static final String htdocsFolderName = "htdocs";

	/** an open notify request is answered empty after this time, the client then re-issues it */
	private static final long notifyKeepAliveInterval = 8000l;

	/** largest accepted request body */
	static final int maximumContentLength = 1024 * 1024 * 1024;

	/**
	 * Content type of every web-service answer sent through sendBody, whether the body bytes are
	 * zlib-deflated XML or plain notification bytes.
	 */
	private static final FBMSString textXML = FBMSString.construct("text/xml; charset=utf-8");

	/**
	 * Shared message for the 403 pages of GET /mail and GET /file and for the session faults of
	 * the web service, so a client sees the same text on every path.
	 */
	private static final String invalidSession = "Sitzung ung\u00fcltig / Invalid session";

	/**
	 * Starts as the accepted plain socket; process replaces it with the negotiated TLS socket when
	 * viaTLS is set, and closeConnection closes whichever one it holds last.
	 */
	private Socket socketToClient = null;

	/**
	 * Taken from the socket only after any TLS negotiation, so writes go through the encrypting
	 * socket; it stays null when negotiation fails, and closeConnection tolerates that because
	 * each of its closes catches Throwable.
	 */
	private OutputStream outputStreamToClient = null;

	/**
	 * Read only through fbmsBSR after construction, so bytes that were buffered beyond the header
	 * block stay available for the request body.
	 */
	private InputStream inputStreamFromClient = null;

	/**
	 * One buffered reader for the whole connection: the request line, the headers and the POST
	 * body of each request, and the following requests on a keep-alive connection, all come from
	 * the same buffer.
	 */
	private FBMSBufferedSocketInputStreamReader fbmsBSR = null;

	/**
	 * Scratch builder handed to readLine, unescaping, the FileOperations writers and
	 * checkInitFolders; its content is only valid until the next call that receives it, so nothing
	 * may keep a reference to it.
	 */
	private FBMSStringBuilder generalPurposeSB = FBMSStringBuilder.construct(200);

	/** the SOAP response being built */
	private FBMSStringBuilder responseSB = FBMSStringBuilder.construct(1000);

	/** the operation of the SOAP response being built (service name without "Service") */
	private String currentOperation = null;

	/**
	 * The client address in brackets, the key of the failed-login counter that both callProcess
	 * and handleLogin consult.
	 */
	private FBMSString hostIPString = null;

	/**
	 * Chosen by the caller of construct; when true, process runs the TLS handshake before it reads
	 * any request.
	 */
	private boolean viaTLS;

	/** the current request asked for Connection: Keep-Alive */
	private boolean keepAlive = false;

	/** response prepared by handleGETMailFileExists/handleGETMailPlain when they return false */
	private Object preparedResponse = null;

	public static HTTPProcessing construct(Socket socket, boolean viaTLS) {
		HTTPProcessing httpProcessing = new HTTPProcessing();
		httpProcessing.socketToClient = socket;
		httpProcessing.generalPurposeSB.setLength(0);
		httpProcessing.generalPurposeSB.append('[').append(socket.getInetAddress().getHostAddress()).append(']');
		httpProcessing.hostIPString = FBMSStringBuilder.toFBMSString(httpProcessing.generalPurposeSB);
		httpProcessing.viaTLS = viaTLS;
		return httpProcessing;
	}

	/**
	 * Entry point of the connection thread; all work and all cleanup happen in callProcess.
	 */
	@Override
	public void run() {
		callProcess(this);
	}

	/**
	 * Before anything is read, a client address with 15 or more recorded failed logins is cut off.
	 * Otherwise process runs, any Throwable it throws ends the connection silently, and the
	 * connection is closed on both paths.
	 */
	private static void callProcess(HTTPProcessing httpProcessing) {
		if (GeneralHelper.getNumberOfFailedLogins(httpProcessing.hostIPString) >= 15) {
			// SO_LINGER on with timeout 0 makes the following close reset the connection at once
			// instead of a normal shutdown, so a blocked address gets no answer at all.
			try {httpProcessing.socketToClient.setSoLinger(true, 0);}
			catch (Throwable ignored) {}
			closeConnection(httpProcessing);
			return;
		}
		try {process(httpProcessing);}
		catch (Throwable ignored) {}
		closeConnection(httpProcessing);
	}

	/**
	 * Each close has its own try, so a failing or null input stream does not keep the output
	 * stream and the socket open.
	 */
	private static void closeConnection(HTTPProcessing httpProcessing) {
		try {httpProcessing.inputStreamFromClient.close();}
		catch (Throwable ignored) {}
		try {httpProcessing.outputStreamToClient.close();}
		catch (Throwable ignored) {}
		try {httpProcessing.socketToClient.close();}
		catch (Throwable ignored) {}
	}

	/**
	 * reads requests until the connection ends; several requests only with Connection: Keep-Alive
	 */
	private static void process(HTTPProcessing httpProcessing) throws Throwable {
		// A 120-second read timeout on the socket: a client that neither sends nor closes makes
		// the blocked read fail, and the Throwable ends the connection through callProcess.
		httpProcessing.socketToClient.setSoTimeout(120000);
		// The handshake uses the HTTP TLS data of the application; on failure process returns
		// without a response and callProcess closes the original socket.
		if (httpProcessing.viaTLS) {
			try {httpProcessing.socketToClient = GeneralHelper.negotiateTLSAsServer(ApplicationData.getTLSDataHTTP(GeneralHelper.applicationData), httpProcessing.socketToClient);}
			catch (Throwable t) {return;}
		}
		httpProcessing.inputStreamFromClient = httpProcessing.socketToClient.getInputStream();
		httpProcessing.outputStreamToClient = httpProcessing.socketToClient.getOutputStream();
		// The reader's buffer is sized like the socket's receive buffer, so one fill can take
		// whatever the socket already holds.
		httpProcessing.fbmsBSR = FBMSBufferedSocketInputStreamReader.construct(httpProcessing.inputStreamFromClient, httpProcessing.socketToClient.getReceiveBufferSize());
		// One pass per request; the loop ends on end of stream, on a response that closes the
		// connection, or after any request that did not ask for keep-alive.
		while (true) {
			// A null line means the client closed the connection between requests, which ends
			// processing without an answer.
			FBMSString requestLine = FBMSBufferedSocketInputStreamReader.readLine(httpProcessing.generalPurposeSB, httpProcessing.fbmsBSR);
			if (requestLine == null) {
				return;
			}
			// Empty lines before a request line, such as a stray CRLF after a previous body, are
			// skipped instead of being answered as bad requests.
			requestLine = requestLine.trim();
			if (requestLine.isEmpty()) {
				continue;
			}
			// headers
			int contentLength = 0;
			// Reset for every request so that only the Connection header of the current request
			// decides whether the loop continues.
			httpProcessing.keepAlive = false;
			FBMSString headerLine;
			// Headers are read until the empty line that ends the header block; names are compared
			// in lower case, values keep their case except where lowered below.
			while ((headerLine = FBMSBufferedSocketInputStreamReader.readLine(httpProcessing.generalPurposeSB, httpProcessing.fbmsBSR)) != null) {
				if (headerLine.isEmpty()) {
					break;
				}
				int index = headerLine.indexOf(':');
				// A line without a colon, or with the colon first (empty name), carries no usable
				// header and is skipped.
				if (index <= 0) {
					continue;
				}
				FBMSString name = headerLine.substring(0, index).trim().toLowerCase();
				FBMSString value = headerLine.substring(index + 1).trim();
				if (name.equals(FBMSString.content_hyphen_length)) {
					// An unparsable length becomes -1, which the POST branch answers with 413 and
					// closes the connection.
					try {contentLength = FBMSString.toInt(value);}
					catch (Throwable t) {contentLength = -1;}
				} else if (name.equals(FBMSString.connection)) {
					// Only the value keep-alive, compared case-insensitively, keeps the connection
					// open; close or any other value clears the flag again if an earlier header
					// set it.
					httpProcessing.keepAlive = value.toLowerCase().equals(FBMSString.keep_hyphen_alive);
				}
			}
			// The stream ended inside the header block, so there is no complete request to answer.
			if (headerLine == null) {
				return;
			}
			// The request line is split at single blanks: "GET /index.html HTTP/1.1" gives method,
			// path and version; the version is never looked at.
			ArrayList<FBMSString> requestLineParts = FBMSString.nonRegexSplit(requestLine, " ");
			// Fewer than two parts has no path; the flag is cleared first so the 400 response
			// carries no keep-alive header and the connection closes after it.
			if (requestLineParts.size() < 2) {
				httpProcessing.keepAlive = false;
				writeResponse(getErrorPage(400, FBMSString.construct("Bad Request"), httpProcessing), httpProcessing);
				return;
			}
			FBMSString method = requestLineParts.get(0).toLowerCase();
			FBMSString path = requestLineParts.get(1);
			if (method.equals(FBMSString.post)) {
				// A length of -1 (unparsable) or above 1 GiB is refused before reading the body,
				// so the body is never buffered; the connection is closed because the unread body
				// would otherwise be taken as the next request.
				if (contentLength < 0 || contentLength > maximumContentLength) {
					httpProcessing.keepAlive = false;
					writeResponse(getErrorPage(413, FBMSString.construct("Request Entity Too Large"), httpProcessing), httpProcessing);
					return;
				}
				// Reads contentLength bytes of the body through the shared reader and decodes them
				// as UTF-8; a null result means the stream ended early and the connection is
				// dropped without an answer.
				FBMSString body = FBMSBufferedSocketInputStreamReader.read(contentLength, GeneralHelper.utf8Charset, httpProcessing.fbmsBSR);
				if (body == null) {
					return;
				}
				// The method was lower-cased above, so POST, post and Post all reach the web
				// service.
				handlePOST(path, body, httpProcessing);
			} else if (method.equals(FBMSString.get)) {
				handleGET(path, httpProcessing);
			} else {
				// Methods such as HEAD or PUT get 501 and a closed connection.
				httpProcessing.keepAlive = false;
				writeResponse(getErrorPage(501, FBMSString.construct("Not Implemented"), httpProcessing), httpProcessing);
			}
			// Handlers may not clear the flag themselves; the header of this request alone decides
			// whether another request is read.
			if (!httpProcessing.keepAlive) {
				return;
			}
		}
	}

	// ------------------------------------------------------------------------------------------------------------
	// responses

	/**
	 * @return the complete response (status line, headers and body) as byte[]
	 */
	private static Object getResponse(int httpStatusCode, FBMSString reasonPhrase, FBMSString contentType, byte[] body, int offset, int length, HTTPProcessing httpProcessing) {
		// Produces one byte array holding the header block followed by the slice body[offset,
		// offset+length). For 200 OK with a 5-byte body it holds "HTTP/1.0 200 OK",
		// "Content-Length: 5", the Content-Type line, an empty line and the 5 bytes, each header
		// line ending with CRLF.
		FBMSStringBuilder sb = FBMSStringBuilder.construct(150);
		// The status line always says HTTP/1.0 whatever version the client sent, which is why
		// keep-alive has to be announced with an explicit header below.
		sb.append("HTTP/1.0 ").append(httpStatusCode).append(' ');
		// status line: Latin-1 only, one line
		for (int i = 0; i < reasonPhrase.length(); i++) {
			char c = reasonPhrase.charAt(i);
			// The reason phrase comes from error messages; control characters such as CR or LF and
			// anything above code 255 become '?', so the phrase stays one line and every character
			// fits in one Latin-1 byte, for example an ü (252) stays while a euro sign becomes
			// '?'.
			sb.append((c < 32 || c > 255) ? '?' : c);
		}
		// Content-Length is the slice length, not the size of the array, because callers pass
		// buffers whose valid part is shorter than the array.
		sb.append("\r\nContent-Length: ").append(length).append("\r\n");
		if (contentType != null) {
			sb.append("Content-Type: ").append(contentType).append("\r\n");
		}
		// Repeats the client's keep-alive wish; without it an HTTP/1.0 client would assume the
		// server closes after the response.
		if (httpProcessing.keepAlive) {
			sb.append("Connection: Keep-Alive\r\n");
		}
		sb.append("\r\n");
		// The header is encoded as ISO-8859-1, one byte per character, which matches the character
		// filter applied to the reason phrase.
		ByteBuffer header = GeneralHelper.iso_8859_1Charset.encode(sb.toString());
		// Header and body go into one array so that writeResponse sends them with a single write.
		byte[] response = new byte[header.limit() + length];
		// The encoded buffer starts at position 0, so its limit is its byte count; arrayOffset
		// locates it inside the backing array.
		System.arraycopy(header.array(), header.arrayOffset(), response, 0, header.limit());
		// With length 0 the body is not touched, which lets handleGETMailPlain pass a null body
		// for an empty answer.
		if (length > 0) {
			System.arraycopy(body, offset, response, header.limit(), length);
		}
		return response;
	}

	/**
	 * Shorthand for status 200 with reason OK; all successful answers of this class go through it.
	 */
	private static Object getOKResponse(FBMSString contentType, byte[] body, int offset, int length, HTTPProcessing httpProcessing) {
		return getResponse(200, FBMSString.construct("OK"), contentType, body, offset, length, httpProcessing);
	}

	/**
	 * The response is a byte array from getResponse. A null response means the caller's builder
	 * returned nothing: then the response prepared by handleGETMailFileExists or
	 * handleGETMailPlain is sent and cleared, so it goes out only once; if none was prepared,
	 * nothing is written.
	 */
	private static void writeResponse(Object response, HTTPProcessing httpProcessing) throws Throwable {
		if (response == null) {
			response = httpProcessing.preparedResponse;
			httpProcessing.preparedResponse = null;
			if (response == null) {
				return;
			}
		}
		// Every response object made in this class is the byte array built by getResponse, so the
		// cast holds for all of them.
		byte[] buf = (byte[]) response;
		httpProcessing.outputStreamToClient.write(buf, 0, buf.length);
		// Flushed after each response because a keep-alive client waits for it before sending its
		// next request.
		httpProcessing.outputStreamToClient.flush();
	}

	/**
	 * error page; the message also forms the status line, which the WebServiceClient shows
	 * @return the response (byte[])
	 */
	public static Object getErrorPage(int httpStatusCode, FBMSString message, HTTPProcessing httpProcessing) {
		// Builds a small HTML page whose heading repeats the code and the HTML-escaped message,
		// for example "404 Not Found"; the raw message also becomes the reason phrase, where
		// getResponse replaces unsafe characters with '?'.
		FBMSStringBuilder sb = FBMSStringBuilder.construct(300);
		sb.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>").append(httpStatusCode).append("</title></head><body><h1>").append(httpStatusCode).append(' ');
		FBMSString.escapeCharactersAndAppend(message, sb);
		sb.append("</h1></body></html>");
		// The page is encoded as UTF-8 (matching its meta charset) and its backing array, offset
		// and limit are handed to getResponse as the body slice.
		ByteBuffer body = FBMSStringBuilder.getBufferUTF8(sb);
		return getResponse(httpStatusCode, message, FBMSString.construct("text/html; charset=utf-8"), body.array(), body.arrayOffset(), body.limit(), httpProcessing);
	}

	/**
	 * @return the suffix for the MIME type (without dot) or null if unknown
	 */
	public static FBMSString getSuffixByMimeType(FBMSString mimeType) {
		// A null type has no suffix; otherwise the type is lower-cased before the lookup, so keys
		// stored in lower case match "Image/PNG" as well as "image/png".
		if (mimeType == null) {
			return null;
		}
		return mimeTypesSuffixMapping.get(mimeType.toLowerCase());
	}

	// ------------------------------------------------------------------------------------------------------------
	// GET

	/**
	 * @return the query parameters; values are NOT URL-decoded (the WebServiceClient sends them raw)
	 */
	private static HashMap<FBMSString, FBMSString> getQueryParameters(FBMSString query) {
		// Splits the query at '&' and each part at its first '=': "a=1&b&c=x=y" gives a to 1, b to
		// the empty string and c to "x=y". A repeated name keeps its last value because put
		// overwrites.
		HashMap<FBMSString, FBMSString> parameters = new HashMap<FBMSString, FBMSString>();
		for (FBMSString parameter : FBMSString.nonRegexSplit(query, "&")) {
			int index = parameter.indexOf('=');
			if (index < 0) {
				parameters.put(parameter, FBMSString.emptyString);
			} else {
				parameters.put(parameter.substring(0, index), parameter.substring(index + 1));
			}
		}
		return parameters;
	}

	/**
	 * The query string is cut off at the first '?' before the path is compared, so
	 * "/mail?mailID=7" still matches "/mail".
	 */
	private static void handleGET(FBMSString path, HTTPProcessing httpProcessing) throws Throwable {
		FBMSString query = FBMSString.emptyString;
		int index = path.indexOf('?');
		if (index >= 0) {
			query = path.substring(index + 1);
			path = path.substring(0, index);
		}
		// /mail and /file are only special while the web service is offered; otherwise these paths
		// fall through to handleGETDocument and are looked up as documents in htdocs.
		if (path.equals("/mail") && ApplicationData.getOfferWebService(GeneralHelper.applicationData)) {
			handleGETMail(getQueryParameters(query), httpProcessing);
		} else if (path.equals("/file") && ApplicationData.getOfferWebService(GeneralHelper.applicationData)) {
			handleGETFile(getQueryParameters(query), httpProcessing);
		} else {
			handleGETDocument(path, httpProcessing);
		}
	}

	/**
	 * GET /mail?sessionID=..&amp;folderID=..&amp;mailID=..[&amp;type=header|full]; without type the plain text part (preview)
	 */
	private static void handleGETMail(HashMap<FBMSString, FBMSString> parameters, HTTPProcessing httpProcessing) throws Throwable {
		// The session ID from the query is the only credential of a GET /mail; an unknown session
		// is answered with 403 before any folder is looked up.
		Session session = Session.getSession(parameters.get(FBMSString.construct("sessionID")));
		if (session == null) {
			writeResponse(getErrorPage(403, FBMSString.construct(invalidSession), httpProcessing), httpProcessing);
			return;
		}
		MailServiceAccount account = Session.getAccount(session);
		// getFolder returns null for a missing folderID as well as for an unknown one, so both end
		// in the 400 below.
		Folder folder = getFolder(parameters.get(FBMSString.construct("folderID")), account, httpProcessing);
		FBMSString mailID = parameters.get(FBMSString.construct("mailID"));
		if (folder == null || mailID == null) {
			// Uses the same language text number as the 404 of handleGETMailFileExists and passes
			// mailID, which may be null here, as its argument.
			writeResponse(getErrorPage(400, GeneralHelper.getTextInLanguage(null, 738, new Object[] {mailID}), httpProcessing), httpProcessing);
			return;
		}
		FBMSString type = parameters.get(FBMSString.construct("type"));
		Object response;
		// Without type the preview (plain text part) is returned, the value of FBMSString.header
		// selects the header, and every other value, such as full, selects the complete mail.
		if (type == null) {
			response = Folder.getMailPlainAndReturn(mailID, folder, httpProcessing);
		} else if (type.equals(FBMSString.header)) {
			response = Folder.getMailHeaderAndReturn(mailID, folder, account, httpProcessing);
		} else {
			response = Folder.getMailAndReturn(mailID, folder, account, httpProcessing);
		}
		// A null result from the Folder call makes writeResponse send the prepared response
		// instead, or nothing if none was prepared.
		writeResponse(response, httpProcessing);
	}

	/**
	 * @return false and prepares a 404 error response if the mail file does not exist
	 */
	public static boolean handleGETMailFileExists(MailInfo mailInfo, HTTPProcessing httpProcessing) throws Throwable {
		// The mail file can be missing on disk even though the folder still lists the mail; this
		// check lets the Folder callers answer with 404 instead of failing on the read.
		File mailFile = MailInfo.getMailFile(mailInfo);
		if (mailFile != null && mailFile.exists()) {
			return true;
		}
		// The 404 is not written here but left in preparedResponse, which writeResponse sends when
		// the caller ends up with a null response.
		httpProcessing.preparedResponse = getErrorPage(404, GeneralHelper.getTextInLanguage(null, 738, new Object[] {MailInfo.getID(mailInfo)}), httpProcessing);
		return false;
	}

	/**
	 * the full mail: the stored file decrypted, not inflated (the client inflates it); exactly mailSizeInByte bytes
	 */
	public static Object returnMail(MailInfo mailInfo, MailServiceAccount account, HTTPProcessing httpProcessing) throws Throwable {
		// The whole stored file is read and decrypted with the mail ID; deflated mails stay
		// deflated, so the client receives the bytes exactly as they were stored, only decrypted.
		byte[] buf = readInDecryptedFile(MailInfo.getMailFile(mailInfo), MailInfo.getID(mailInfo), account);
		return getOKResponse(FBMSString.application_octet_stream, buf, 0, buf.length, httpProcessing);
	}

	/**
	 * the header of the mail (up to the empty line) as plain UTF-8 text
	 */
	public static Object returnMailHeader(FBMSString mailIDStr, Folder folder, MailInfo mailInfo, MailServiceAccount account, HTTPProcessing httpProcessing) throws Throwable {
		// Returning null leaves the 404 prepared by the check for writeResponse to send.
		if (!handleGETMailFileExists(mailInfo, httpProcessing)) {
			return null;
		}
		byte[] buf = readInDecryptedFile(MailInfo.getMailFile(mailInfo), MailInfo.getID(mailInfo), account);
		// stored zlib-deflated or, if not compressible, raw
		byte[] mail = inflate(buf);
		if (mail == null) {
			mail = buf;
		}
		// Without an empty line the whole mail counts as header.
		int headerLength = mail.length;
		// Searches for the first CRLF CRLF; the length i + 2 keeps the CRLF of the last header
		// line and drops the empty line. For "A: b" CRLF CRLF "body" the match is at 4 and the 6
		// bytes "A: b" CRLF are returned.
		for (int i = 0; i + 3 < mail.length; i++) {
			if (mail[i] == '\r' && mail[i + 1] == '\n' && mail[i + 2] == '\r' && mail[i + 3] == '\n') {
				headerLength = i + 2;
				break;
			}
		}
		// Only the slice 0..headerLength is sent; the body of the mail never leaves the server
		// through this call.
		return getOKResponse(FBMSString.construct("text/plain; charset=utf-8"), mail, 0, headerLength, httpProcessing);
	}

	/**
	 * @return false and prepares an empty answer (empty preview) if the mail has no plain text content
	 */
	public static boolean handleGETMailPlain(MailInfo mailInfo, byte[] plainTextContent, HTTPProcessing httpProcessing) throws Throwable {
		// Any non-null content, even an empty array, lets the caller go on to returnMailPlain.
		if (plainTextContent != null) {
			return true;
		}
		// A 200 with an empty body and no body array; getResponse accepts the null body because
		// the length is 0.
		httpProcessing.preparedResponse = getOKResponse(FBMSString.construct("text/plain; charset=utf-8"), null, 0, 0, httpProcessing);
		return false;
	}

	/**
	 * the plain text content as stored (zlib-deflated or raw UTF-8)
	 */
	public static Object returnMailPlain(byte[] plainTextContent, HTTPProcessing httpProcessing) throws Throwable {
		// The bytes are sent unchanged, deflated or not, under a text/plain content type; nothing
		// is inflated or re-encoded here.
		return getOKResponse(FBMSString.construct("text/plain; charset=utf-8"), plainTextContent, 0, plainTextContent.length, httpProcessing);
	}

	/**
	 * GET /file?sessionID=..&amp;accountName=..&amp;guid=..: a file of the own file store or a public one of another account, decrypted
	 */
	private static void handleGETFile(HashMap<FBMSString, FBMSString> parameters, HTTPProcessing httpProcessing) throws Throwable {
		// GET /file checks the session before anything else, so without a valid session nothing
		// reveals whether a file exists.
		Session session = Session.getSession(parameters.get(FBMSString.construct("sessionID")));
		if (session == null) {
			writeResponse(getErrorPage(403, FBMSString.construct(invalidSession), httpProcessing), httpProcessing);
			return;
		}
		FBMSString accountName = parameters.get(FBMSString.construct("accountName"));
		FBMSString guid = parameters.get(FBMSString.construct("guid"));
		// Without accountName the caller's own file store is used; with it the named account is
		// looked up and may be any account of the server.
		MailServiceAccount owner = accountName == null ? Session.getAccount(session) : ApplicationData.getAccountByAccountName(accountName, GeneralHelper.applicationData);
		FileInfo fileInfo = null;
		if (owner != null && guid != null) {
			HashMap<FBMSString, FileInfo> files = MailServiceAccount.getFiles(owner);
			// The file maps are locked for every read and change in this class, since store,
			// delete and copy run on other connection threads.
			synchronized (files) {
				fileInfo = files.get(guid);
			}
		}
		// A file of another account is only served when it is public and public files are enabled;
		// otherwise it is treated as absent, so the client gets the same 404 as for a wrong guid.
		if (fileInfo != null && owner != Session.getAccount(session) && !(fileInfo.isPublic && ApplicationData.getEnablePublicFiles(GeneralHelper.applicationData))) {
			fileInfo = null;
		}
		// The file list entry can outlive the stored file, so the file itself is checked too.
		if (fileInfo == null || !fileInfo.file.exists()) {
			writeResponse(getErrorPage(404, FBMSString.construct("Datei nicht gefunden / File not found"), httpProcessing), httpProcessing);
			return;
		}
		// The owner's account and the guid decrypt the file, matching how storeFile encrypted it.
		byte[] buf = readInDecryptedFile(fileInfo.file, guid, owner);
		writeResponse(getOKResponse(FBMSString.application_octet_stream, buf, 0, buf.length, httpProcessing), httpProcessing);
	}

	/**
	 * a static document of the folder htdocs in the program's data folder; a directory request returns its first existing start document
	 */
	private static void handleGETDocument(FBMSString path, HTTPProcessing httpProcessing) throws Throwable {
		// Documents are looked up below htdocs in the program's home folder.
		File htdocsFolder = new File(GeneralHelper.absoluteHomeDirFolder, htdocsFolderName);
		File document;
		try {
			// The path is URL-decoded and then made canonical, so "/a/../b%20c.html" becomes
			// htdocs/b c.html before the containment check; a malformed escape such as "%zz" makes
			// decode throw and yields 400.
			document = new File(htdocsFolder, URLDecoder.decode(path.toString(), "UTF-8")).getCanonicalFile();
		} catch (Throwable t) {
			writeResponse(getErrorPage(400, FBMSString.construct("Bad Request"), httpProcessing), httpProcessing);
			return;
		}
		// The canonical document path has to equal the canonical htdocs path or begin with it plus
		// a separator; the separator keeps a sibling such as htdocs2 from passing the prefix test.
		// Anything outside gets 403.
		String htdocsPath = htdocsFolder.getCanonicalPath();
		if (!document.getPath().equals(htdocsPath) && !document.getPath().startsWith(htdocsPath + File.separator)) {
			writeResponse(getErrorPage(403, FBMSString.construct("Forbidden"), httpProcessing), httpProcessing);
			return;
		}
		// For a folder, the configured start documents are tried in the iteration order of their
		// set and the first regular file found is served.
		if (document.isDirectory()) {
			File directory = document;
			document = null;
			HashSet<FBMSString> startDocuments = ApplicationData.getHTStartDocuments(GeneralHelper.applicationData);
			if (startDocuments != null) {
				for (FBMSString startDocument : startDocuments) {
					File candidate = new File(directory, startDocument.toString());
					if (candidate.isFile()) {
						document = candidate;
						break;
					}
				}
			}
		}
		// A folder with no start document, a missing path or a special file all get 404.
		if (document == null || !document.isFile()) {
			writeResponse(getErrorPage(404, FBMSString.construct("Not Found"), httpProcessing), httpProcessing);
			return;
		}
		FBMSString contentType = null;
		String name = document.getName();
		// The suffix after the last dot is lower-cased for the lookup: "Logo.PNG" looks up "png";
		// a name without a dot, or with an unknown suffix, is sent as application/octet-stream.
		int index = name.lastIndexOf('.');
		if (index >= 0) {
			contentType = suffixMimeTypesMapping.get(FBMSString.construct(name.substring(index + 1).toLowerCase()));
		}
		if (contentType == null) {
			contentType = FBMSString.application_octet_stream;
		}
		// The whole document is read into memory and sent in one response.
		byte[] buf = readInFile(document);
		writeResponse(getOKResponse(contentType, buf, 0, buf.length, httpProcessing), httpProcessing);
	}

	/**
	 * Allocates the buffer from the file length at call time and reads until it is full or the
	 * stream ends; if the file became shorter meanwhile, the remaining bytes of the buffer stay 0.
	 */
	private static byte[] readInFile(File file) throws Throwable {
		FileInputStream fs = new FileInputStream(file);
		try {
			byte[] buf = new byte[(int) file.length()];
			int read = 0;
			while (read < buf.length) {
				int count = fs.read(buf, read, buf.length - read);
				// A negative count is end of stream; the loop stops instead of spinning.
				if (count < 0) {
					break;
				}
				read += count;
			}
			return buf;
		} finally {
			// The stream is closed in every case; a failing close does not replace the result or
			// the original exception.
			try {fs.close();}
			catch (Throwable ignored) {}
		}
	}

	/**
	 * @return the content of a stored mail or file, decrypted with its ID (guid) by the account
	 */
	private static byte[] readInDecryptedFile(File file, FBMSString guid, MailServiceAccount account) throws Throwable {
		// Decryption happens in place in the buffer just read, so no second copy of the content is
		// made.
		byte[] buf = readInFile(file);
		MailServiceAccount.decryptBuf(buf, 0, buf.length, guid, account);
		return buf;
	}

	/**
	 * @return the zlib-inflated data or null if buf is not (complete) zlib data
	 */
	private static byte[] inflate(byte[] buf) {
		// The Inflater with nowrap false expects a zlib header and checksum, so raw mail text
		// normally fails at once and ends in the catch, which returns null.
		try {
			Inflater inflater = new Inflater(false);
			inflater.setInput(buf, 0, buf.length);
			// The output buffer is at least 10240 bytes and at least as large as the input, which
			// keeps the number of passes small for well-compressed data.
			byte[] inflBuffer = new byte[Math.max(10240, buf.length)];
			FBMSByteArrayBuilder fbmsAB = FBMSByteArrayBuilder.construct(inflBuffer.length);
			// A count of 0 means the inflater needs more input or a dictionary; since all input
			// was given, the loop stops and the finished check decides.
			while (!inflater.finished()) {
				int count = inflater.inflate(inflBuffer);
				if (count == 0) {
					break;
				}
				FBMSByteArrayBuilder.write(inflBuffer, 0, count, fbmsAB);
			}
			// Read before end(), which releases the inflater's native memory; a truncated stream
			// is not finished and yields null, so callers fall back to the raw bytes.
			boolean finished = inflater.finished();
			inflater.end();
			if (finished) {
				// Only the written part of the builder's buffer is returned.
				return FBMSByteArrayBuilder.getValidBuffer(fbmsAB);
			}
		} catch (Throwable ignored) {
		}
		return null;
	}

	// ------------------------------------------------------------------------------------------------------------
	// POST: SOAP web service

	private static void handlePOST(FBMSString path, FBMSString body, HTTPProcessing httpProcessing) throws Throwable {
		// The query string is ignored for POST; only the path names the service.
		int index = path.indexOf('?');
		if (index >= 0) {
			path = path.substring(0, index);
		}
		// The path has to start with '/' and end with "Service"; "/loginService" becomes the
		// service name "loginService", anything else gets a 404 page instead of a SOAP fault.
		if (!path.startsWith("/") || !path.endsWith("Service")) {
			writeResponse(getErrorPage(404, FBMSString.construct("Not Found"), httpProcessing), httpProcessing);
			return;
		}
		String serviceName = path.substring(1).toString();
		try {
			// getPostData turns the body into the flat list name, raw value, name, raw value; any
			// Throwable from parsing or from a handler becomes a SOAP fault carrying the
			// exception's text.
			handleService(serviceName, FBMSString.getPostData(body), httpProcessing);
		} catch (Throwable t) {
			sendFault("Fehler / Error: " + t, httpProcessing);
		}
	}

	/**
	 * Dispatcher of the web service: login needs no session, every other service is called only with a valid session
	 * (element sessionID, or sessionIDAdminAccount for the admin services; admin services check
	 * MailServiceAccount.getIsAdminAccount(Session.getAccount(session)) themselves).
	 */
	private static void handleService(String serviceName, ArrayList<FBMSString> postData, HTTPProcessing httpProcessing) throws Throwable {
		// While the web service is switched off, every service, login included, is answered with a
		// fault.
		if (!ApplicationData.getOfferWebService(GeneralHelper.applicationData)) {
			sendFault("Web-Service nicht angeboten / Web service not offered", httpProcessing);
			return;
		}
		// Login is the only service reached without a session, since it is the one that creates
		// sessions.
		if (serviceName.equals("loginService")) {
			handleLogin(postData, httpProcessing);
			return;
		}
		// The first sessionID element is used; only when none is present does the first
		// sessionIDAdminAccount element serve as the session ID.
		FBMSString sessionID = getValue("sessionID", postData);
		if (sessionID == null) {
			sessionID = getValue("sessionIDAdminAccount", postData);
		}
		// When getSession finds no session for the ID, every service below is refused with the
		// invalid-session fault.
		Session session = Session.getSession(sessionID);
		if (session == null) {
			sendFault(invalidSession, httpProcessing);
			return;
		}
		// ===== SERVICE CHAIN: one case per service, each calls one static handler (session, postData, httpProcessing) =====
		// add further services here as: case "xyzService": handleXyz(session, postData, httpProcessing); break;
		switch (serviceName) {
			// Each case passes the already checked session; any name not listed falls to the
			// default fault, so a new service needs a case here as well as its handler.
			case "logoutService": handleLogout(session, postData, httpProcessing); break;
			case "changePasswordService": handleChangePassword(session, postData, httpProcessing); break;
			case "notifyService": handleNotify(session, postData, httpProcessing); break;
			case "addFileService": handleAddFile(session, postData, httpProcessing); break;
			case "getFoldersService": handleGetFolders(session, postData, httpProcessing); break;
			case "createFolderService": handleCreateFolder(session, postData, httpProcessing); break;
			case "renameFolderService": handleRenameFolder(session, postData, httpProcessing); break;
			case "moveFolderService": handleMoveFolder(session, postData, httpProcessing); break;
			case "deleteFolderService": handleDeleteFolder(session, postData, httpProcessing); break;
			case "clearFolderService": handleClearFolder(session, postData, httpProcessing); break;
			case "getMailsService": handleGetMails(session, postData, httpProcessing); break;
			case "searchMailsService": handleSearchMails(session, postData, httpProcessing); break;
			case "moveMailsService": handleMoveMails(session, postData, httpProcessing); break;
			case "copyMailsService": handleCopyMails(session, postData, httpProcessing); break;
			case "deleteMailsService": handleDeleteMails(session, postData, httpProcessing); break;
			case "setWasReadStateService": handleSetWasReadState(session, postData, httpProcessing); break;
			case "setWasRepliedService": handleSetWasRepliedOrForwarded(true, session, postData, httpProcessing); break;
			case "setWasForwardedService": handleSetWasRepliedOrForwarded(false, session, postData, httpProcessing); break;
			case "uploadMailsService": handleUploadMails(session, postData, httpProcessing); break;
			case "addMailAddressToBlacklistService": handleAddMailAddressToList(true, session, postData, httpProcessing); break;
			case "addMailAddressToWhitelistService": handleAddMailAddressToList(false, session, postData, httpProcessing); break;
			case "getSaveSentMailsInSentFolderService": handleGetSaveSentMailsInSentFolder(session, postData, httpProcessing); break;
			case "getAddRecipientsOfSentMailsToAddressBookService": handleGetAddRecipientsOfSentMailsToAddressBook(session, postData, httpProcessing); break;
			case "getAddressBookService": handleGetItems(addressDataItems, "getAddressBook", session, postData, httpProcessing); break;
			case "getPublicAddressDataService": handleGetPublicItems(addressDataItems, "getPublicAddressData", "accountWithPublicAddressData", session, postData, httpProcessing); break;
			case "addAddressDataService": handleAddOrSetAddressData(true, session, postData, httpProcessing); break;
			case "setAddressDataService": handleAddOrSetAddressData(false, session, postData, httpProcessing); break;
			case "deleteAddressDataService": handleDeleteAddressData(session, postData, httpProcessing); break;
			case "setPublicStateOfAddressDataService": handleSetPublicStateOfAddressDataOrGroups(false, session, postData, httpProcessing); break;
			case "addAddressGroupService": handleAddOrSetAddressGroup(true, session, postData, httpProcessing); break;
			case "setAddressGroupService": handleAddOrSetAddressGroup(false, session, postData, httpProcessing); break;
			case "renameAddressGroupService": handleRenameAddressGroup(session, postData, httpProcessing); break;
			case "deleteAddressGroupsService": handleDeleteAddressGroups(session, postData, httpProcessing); break;
			case "setPublicStateOfAddressGroupsService": handleSetPublicStateOfAddressDataOrGroups(true, session, postData, httpProcessing); break;
			case "getCalendarService": handleGetItems(calendarEntryItems, "getCalendar", session, postData, httpProcessing); break;
			case "getPublicCalendarEntriesService": handleGetPublicItems(calendarEntryItems, "getPublicCalendarEntries", "accountWithPublicCalendarEntries", session, postData, httpProcessing); break;
			case "addCalendarEntryService": handleAddOrSetCalendarEntry(true, session, postData, httpProcessing); break;
			case "setCalendarEntryService": handleAddOrSetCalendarEntry(false, session, postData, httpProcessing); break;
			case "deleteCalendarEntriesService": handleDeleteOrSetPublicStateOfCalendarEntries(true, session, postData, httpProcessing); break;
			case "setPublicStateOfCalendarEntriesService": handleDeleteOrSetPublicStateOfCalendarEntries(false, session, postData, httpProcessing); break;
			case "getFilesService": handleGetItems(fileItems, "getFiles", session, postData, httpProcessing); break;
			case "getPublicFilesService": handleGetPublicItems(fileItems, "getPublicFiles", "accountWithPublicFiles", session, postData, httpProcessing); break;
			case "setFileService": handleSetFile(session, postData, httpProcessing); break;
			case "copyFilesService": handleCopyFiles(session, postData, httpProcessing); break;
			case "deleteFilesService": handleDeleteOrSetPublicStateOfFiles(true, session, postData, httpProcessing); break;
			case "setPublicStateOfFilesService": handleDeleteOrSetPublicStateOfFiles(false, session, postData, httpProcessing); break;
			case "getTemplatesService": handleGetTemplates(session, postData, httpProcessing); break;
			case "addTemplateService": handleAddOrSetTemplate(true, session, postData, httpProcessing); break;
			case "setTemplateService": handleAddOrSetTemplate(false, session, postData, httpProcessing); break;
			case "renameTemplateService": handleRenameTemplate(session, postData, httpProcessing); break;
			case "deleteTemplatesService": handleDeleteTemplates(session, postData, httpProcessing); break;
			case "addAliasService": handleAddAlias(session, postData, httpProcessing); break;
			case "getAllPOP3AccountsService": handleGetAllPOP3Accounts(session, postData, httpProcessing); break;
			case "deletePOP3AccountsService": handleDeletePOP3Accounts(session, postData, httpProcessing); break;
			case "getAccountsService": handleGetAccounts(session, postData, httpProcessing); break;
			case "deleteAccountsService": handleDeleteAccounts(session, postData, httpProcessing); break;
			case "renameAccountService": handleRenameAccount(session, postData, httpProcessing); break;
			case "renameDomainService": handleRenameDomain(session, postData, httpProcessing); break;
			case "resetPasswordService": handleResetPassword(session, postData, httpProcessing); break;
			case "setUserMustChangePasswordService": handleSetUserMustChangePassword(session, postData, httpProcessing); break;
			case "setStorageQuotaService": handleSetStorageQuotaOrNumberOfRecipients(true, session, postData, httpProcessing); break;
			case "setNumberOfRecipientsAllowedToAddressService": handleSetStorageQuotaOrNumberOfRecipients(false, session, postData, httpProcessing); break;
			case "cancelSessionsService": handleCancelSessions(session, postData, httpProcessing); break;
			// ===== END OF SERVICE CHAIN =====
			default: sendFault("Unbekannter Dienst / Unknown service: " + serviceName, httpProcessing);
		}
	}

	// ---- contacts, calendar, files, templates, own account and administration services

	/** kinds of items of getItems/getPublicItems/appendItems */
	private static final int addressDataItems = 0;
	/**
	 * These kind values choose the branch in getEnablePublicItems, appendItems and
	 * handleGetPublicItems; every value other than addressDataItems and calendarEntryItems is
	 * handled as files there.
	 */
	private static final int calendarEntryItems = 1;
	private static final int fileItems = 2;

	/**
	 * @return the unescaped text of the first element with this name or the empty string
	 */
	private static FBMSString getStringOrEmpty(String name, ArrayList<FBMSString> postData, HTTPProcessing httpProcessing) {
		// Unescapes the value like getString but turns a missing element into the empty string, so
		// record fields built from it are never null.
		FBMSString value = getString(name, postData, httpProcessing);
		return value == null ? FBMSString.emptyString : value;
	}

	/**
	 * @return the raw value of the first element with this name or the empty string
	 */
	private static FBMSString getValueOrEmpty(String name, ArrayList<FBMSString> postData) {
		// Used for values that need no unescaping, such as Base64 content and the rrule, where a
		// missing element also becomes the empty string.
		FBMSString value = getValue(name, postData);
		return value == null ? FBMSString.emptyString : value;
	}

	/**
	 * @return the decimal value of the first element with this name or defaultValue
	 */
	private static long getLong(String name, ArrayList<FBMSString> postData, long defaultValue) {
		// The value is trimmed before parsing, so " 42 " gives 42; a missing element or a failing
		// parse such as "4x" gives defaultValue, which callers use as a no-value marker.
		FBMSString value = getValue(name, postData);
		if (value == null) {
			return defaultValue;
		}
		try {return FBMSString.toLong(value.trim());}
		catch (Throwable t) {return defaultValue;}
	}

	/**
	 * @return a copy of all accounts (the admin account included)
	 */
	private static ArrayList<MailServiceAccount> getAllAccounts() {
		// The list is copied while the account map is locked, so callers can iterate it without
		// the lock while accounts are added, renamed or deleted.
		HashMap<FBMSString, MailServiceAccount> accounts = ApplicationData.getAccountNameToAccountMapping(GeneralHelper.applicationData);
		synchronized (accounts) {
			return new ArrayList<MailServiceAccount>(accounts.values());
		}
	}

	/**
	 * getAddressBookService / getCalendarService / getFilesService: sessionID, accountName (only for another account: then only
	 * its public items, and only if ApplicationData enables them) -> addressData* addressGroup* / calendarEntry* / file*
	 */
	private static void handleGetItems(int kind, String operation, Session session, ArrayList<FBMSString> postData, HTTPProcessing httpProcessing) throws Throwable {
		// The requested account name is unescaped before the lookup; an unknown name is answered
		// with a fault and no item list.
		MailServiceAccount account = Session.getAccount(session);
		FBMSString accountName = getString("accountName", postData, httpProcessing);
		if (accountName != null) {
			account = ApplicationData.getAccountByAccountName(accountName, GeneralHelper.applicationData);
			if (account == null) {
				sendFault("Konto nicht gefunden / Account not found", httpProcessing);
				return;
			}
		}
		// Unless the lookup returned the session's own account object, only public items are sent.
		boolean onlyPublic = account != Session.getAccount(session);
		startResponse(operation, httpProcessing);
		// For another account with public items of this kind disabled the response is sent empty,
		// not as a fault.
		if (!onlyPublic || getEnablePublicItems(kind)) {
			appendItems(kind, account, onlyPublic, httpProcessing);
		}
		sendResponse(httpProcessing);
	}

	/**
	 * getPublicAddressDataService / getPublicCalendarEntriesService / getPublicFilesService: sessionID
	 * -> accountWithPublic...* (accountName, then the public items of the account); nothing if ApplicationData does not enable them
	 */
	private static void handleGetPublicItems(int kind, String operation, String accountElement, Session session, ArrayList<FBMSString> postData, HTTPProcessing httpProcessing) throws Throwable {
		// Walks a snapshot of all accounts, the caller's own included, and wraps the public items
		// of each account that has any in one element named by accountElement.
		startResponse(operation, httpProcessing);
		if (getEnablePublicItems(kind)) {
			for (MailServiceAccount account : getAllAccounts()) {
				// Accounts without public items of this kind are skipped by their flags (kept up
				// to date by writeAddressBook and writeFiles) without locking their item maps.
				boolean hasPublicItems = kind == addressDataItems ? MailServiceAccount.getHasPublicAddressData(account)
						: kind == calendarEntryItems ? MailServiceAccount.getHasPublicCalendarEntries(account) : MailServiceAccount.getHasPublicFiles(account);
				if (!hasPublicItems) {
					continue;
				}
				// The wrapper starts with the account name, so the client can tell whose items
				// follow.
				httpProcessing.responseSB.append('<').append(accountElement).append(" xmlns=\"\">");
				appendEscapedValue("accountName", MailServiceAccount.getAccountNameToLower(account), httpProcessing);
				appendItems(kind, account, true, httpProcessing);
				httpProcessing.responseSB.append("</").append(accountElement).append('>');
			}
		}
		sendResponse(httpProcessing);
	}

	/**
	 * Maps the kind to the matching application switch; the last branch, files, covers every other
	 * kind value.
	 */
	private static boolean getEnablePublicItems(int kind) {
		ApplicationData appData = GeneralHelper.applicationData;
		return kind == addressDataItems ? ApplicationData.getEnablePublicAddressData(appData)
				: kind == calendarEntryItems ? ApplicationData.getEnablePublicCalendarEntries(appData) : ApplicationData.getEnablePublicFiles(appData);
	}

	/**
	 * appends the address data and groups, the calendar entries or the files of the account (onlyPublic: only the public
	 * address data without the groups, the public calendar entries or the public files)
	 */
	private static void appendItems(int kind, MailServiceAccount account, boolean onlyPublic, HTTPProcessing httpProcessing) {
		// Appends into the connection's response builder, so startResponse has to have run before
		// and sendResponse has to follow.
		FBMSStringBuilder sb = httpProcessing.responseSB;
		if (kind == addressDataItems) {
			HashMap<FBMSString, AddressData> addressBook = MailServiceAccount.getAddressBook(account);
			// The address book lock is taken before the groups lock, the same order as in every
			// method of this class that holds both, so two threads cannot hold them in opposite
			// order.
			synchronized (addressBook) {
				for (Map.Entry<FBMSString, AddressData> entry : addressBook.entrySet()) {
					if (!onlyPublic || entry.getValue().isPublic) {
						appendAddressData(entry.getKey(), entry.getValue(), httpProcessing);
					}
				}
				// A public listing returns before the groups, so group names and their member
				// guids, which can point at private entries, are never sent.
				if (onlyPublic) {
					return;
				}
				HashMap<FBMSString, ArrayList<FBMSString>> addressGroups = MailServiceAccount.getAddressGroups(account);
				synchronized (addressGroups) {
					for (Map.Entry<FBMSString, ArrayList<FBMSString>> entry : addressGroups.entrySet()) {
						sb.append("<addressGroup xmlns=\"\">");
						appendEscapedValue("groupName", entry.getKey(), httpProcessing);
						// Member guids are appended raw; only the group name is escaped.
						for (FBMSString guid : entry.getValue()) {
							appendValue("guid", guid, httpProcessing);
						}
						sb.append("</addressGroup>");
					}
				}
			}
		} else if (kind == calendarEntryItems) {
			// A new calendar in GMT is handed to the serializer so that it can convert the entry
			// times without sharing state between threads.
			java.util.Calendar calendar = new java.util.GregorianCalendar(java.util.TimeZone.getTimeZone("GMT"));
			HashMap<FBMSString, CalendarEntry> calendarEntries = MailServiceAccount.getCalendar(account);
			synchronized (calendarEntries) {
				for (Map.Entry<FBMSString, CalendarEntry> entry : calendarEntries.entrySet()) {
					if (!onlyPublic || entry.getValue().isPublic) {
						sb.append("<calendarEntry xmlns=\"\">");
						// CalendarEntry writes the key and its own fields into sb inside the
						// calendarEntry element.
						CalendarEntry.appendFieldsSerialized(entry.getKey(), sb, calendar, entry.getValue());
						sb.append("</calendarEntry>");
					}
				}
			}
		} else {
			HashMap<FBMSString, FileInfo> files = MailServiceAccount.getFiles(account);
			synchronized (files) {
				for (Map.Entry<FBMSString, FileInfo> entry : files.entrySet()) {
					FileInfo fileInfo = entry.getValue();
					// Private files are skipped only in the public listing; the owner sees all of
					// them.
					if (onlyPublic && !fileInfo.isPublic) {
						continue;
					}
					sb.append("<file xmlns=\"\">");
					appendValue("isPublic", fileInfo.isPublic, httpProcessing);
					// The map key doubles as the name of the stored file and as the value GET
					// /file expects in its guid parameter.
					appendValue("guid", entry.getKey(), httpProcessing);
					appendEscapedValue("fileName", fileInfo.fileName, httpProcessing);
					sb.append("<uploadDateTime xmlns=\"\">");
					// The upload time is stored in milliseconds and written as ISO date time text.
					GeneralHelper.appendISODateTimeString(fileInfo.uploadDateTime, sb);
					sb.append("</uploadDateTime>");
					appendValue("fileSizeInByte", fileInfo.fileSizeInByte, httpProcessing);
					appendEscapedValue("description", fileInfo.description, httpProcessing);
					sb.append("</file>");
				}
			}
		}
	}

	/**
	 * appends &lt;addressData xmlns=""&gt; with guid, isPublic and the fields (image and birthday only if set)
	 */
	private static void appendAddressData(FBMSString guid, AddressData ad, HTTPProcessing httpProcessing) {
		// Writes the stored fields in a fixed order, escaping the text fields; the Base64 image is
		// appended raw because Base64 contains no XML special characters.
		httpProcessing.responseSB.append("<addressData xmlns=\"\">");
		appendValue("guid", guid, httpProcessing);
		appendValue("isPublic", ad.isPublic, httpProcessing);
		appendEscapedValue("mailAddress", ad.mailAddress, httpProcessing);
		// The image element is left out when there is no image, so the client sees no element
		// rather than an empty one.
		if (!ad.imageFileContentBase64Encoded.isEmpty()) {
			appendValue("imageFileContentBase64Encoded", ad.imageFileContentBase64Encoded, httpProcessing);
		}
		appendEscapedValue("firstName", ad.firstName, httpProcessing);
		appendEscapedValue("lastName", ad.lastName, httpProcessing);
		appendEscapedValue("privateStreet", ad.privateStreet, httpProcessing);
		appendEscapedValue("privateZipCode", ad.privateZipCode, httpProcessing);
		appendEscapedValue("privateCity", ad.privateCity, httpProcessing);
		appendEscapedValue("privateState", ad.privateState, httpProcessing);
		appendEscapedValue("privateCountry", ad.privateCountry, httpProcessing);
		appendEscapedValue("privatePhoneNumber", ad.privatePhoneNumber, httpProcessing);
		appendEscapedValue("privateFax", ad.privateFax, httpProcessing);
		appendEscapedValue("privateWebSite", ad.privateWebSite, httpProcessing);
		// Like the image, an empty birthday is omitted instead of being sent as an empty element.
		if (!ad.birthday.isEmpty()) {
			appendEscapedValue("birthday", ad.birthday, httpProcessing);
		}
		appendEscapedValue("mobilePhoneNumber", ad.mobilePhoneNumber, httpProcessing);
		appendEscapedValue("businessStreet", ad.businessStreet, httpProcessing);
		appendEscapedValue("businessZipCode", ad.businessZipCode, httpProcessing);
		appendEscapedValue("businessCity", ad.businessCity, httpProcessing);
		appendEscapedValue("businessState", ad.businessState, httpProcessing);
		appendEscapedValue("businessCountry", ad.businessCountry, httpProcessing);
		appendEscapedValue("businessPhoneNumber", ad.businessPhoneNumber, httpProcessing);
		appendEscapedValue("businessFax", ad.businessFax, httpProcessing);
		appendEscapedValue("businessWebSite", ad.businessWebSite, httpProcessing);
		appendEscapedValue("role", ad.role, httpProcessing);
		appendEscapedValue("company", ad.company, httpProcessing);
		appendEscapedValue("miscellaneous", ad.miscellaneous, httpProcessing);
		httpProcessing.responseSB.append("</addressData>");
	}

	/**
	 * @return the address data of the request (children of addressDataToAdd / addressDataToSet); an omitted birthday is empty
	 */
	private static AddressData readAddressData(ArrayList<FBMSString> postData, HTTPProcessing httpProcessing) {
		// Each field is taken from the first element of that name anywhere in the flat request
		// list, whatever its parent element; missing text fields become empty strings.
		AddressData ad = new AddressData();
		// isPublic is true only for the text true in any letter case; a missing element makes the
		// entry private.
		ad.isPublic = getBoolean("isPublic", postData);
		ad.mailAddress = getStringOrEmpty("mailAddress", postData, httpProcessing);
		// The image stays in Base64 exactly as sent, which is also how appendAddressData returns
		// it.
		ad.imageFileContentBase64Encoded = getValueOrEmpty("imageFileContentBase64Encoded", postData);
		ad.firstName = getStringOrEmpty("firstName", postData, httpProcessing);
		ad.lastName = getStringOrEmpty("lastName", postData, httpProcessing);
		ad.privateStreet = getStringOrEmpty("privateStreet", postData, httpProcessing);
		ad.privateZipCode = getStringOrEmpty("privateZipCode", postData, httpProcessing);
		ad.privateCity = getStringOrEmpty("privateCity", postData, httpProcessing);
		ad.privateState = getStringOrEmpty("privateState", postData, httpProcessing);
		ad.privateCountry = getStringOrEmpty("privateCountry", postData, httpProcessing);
		ad.privatePhoneNumber = getStringOrEmpty("privatePhoneNumber", postData, httpProcessing);
		ad.privateFax = getStringOrEmpty("privateFax", postData, httpProcessing);
		ad.privateWebSite = getStringOrEmpty("privateWebSite", postData, httpProcessing);
		ad.birthday = getStringOrEmpty("birthday", postData, httpProcessing);
		ad.mobilePhoneNumber = getStringOrEmpty("mobilePhoneNumber", postData, httpProcessing);
		ad.businessStreet = getStringOrEmpty("businessStreet", postData, httpProcessing);
		ad.businessZipCode = getStringOrEmpty("businessZipCode", postData, httpProcessing);
		ad.businessCity = getStringOrEmpty("businessCity", postData, httpProcessing);
		ad.businessState = getStringOrEmpty("businessState", postData, httpProcessing);
		ad.businessCountry = getStringOrEmpty("businessCountry", postData, httpProcessing);
		ad.businessPhoneNumber = getStringOrEmpty("businessPhoneNumber", postData, httpProcessing);
		ad.businessFax = getStringOrEmpty("businessFax", postData, httpProcessing);
		ad.businessWebSite = getStringOrEmpty("businessWebSite", postData, httpProcessing);
		ad.role = getStringOrEmpty("role", postData, httpProcessing);
		ad.company = getStringOrEmpty("company", postData, httpProcessing);
		ad.miscellaneous = getStringOrEmpty("miscellaneous", postData, httpProcessing);
		return ad;
	}

	/**
	 * writes the address book and groups of the account and updates its flag hasPublicAddressData
	 * (the caller holds the lock of the address book)
	 */
	private static void writeAddressBook(MailServiceAccount account, HTTPProcessing httpProcessing) {
		// Locks the groups (the caller holds the address book), writes both, and stores whether
		// any entry is public as the account's flag, which handleGetPublicItems relies on.
		HashMap<FBMSString, ArrayList<FBMSString>> addressGroups = MailServiceAccount.getAddressGroups(account);
		synchronized (addressGroups) {
			boolean hasPublicAddressData = FileOperations.writeAddressBook(account, MailServiceAccount.getAddressBook(account), addressGroups, httpProcessing.generalPurposeSB);
			MailServiceAccount.setHasPublicAddressData(hasPublicAddressData, httpProcessing.generalPurposeSB, account);
		}
	}

	/**
	 * addAddressDataService: sessionID, addressDataToAdd (isPublic, mailAddress, ... miscellaneous) -> added, guid;
	 * setAddressDataService: sessionID, addressDataToSet (guid, isPublic, mailAddress, ...) -> set
	 */
	private static void handleAddOrSetAddressData(boolean add, Session session, ArrayList<FBMSString> postData, HTTPProcessing httpProcessing) throws Throwable {
		MailServiceAccount account = Session.getAccount(session);
		AddressData ad = readAddressData(postData, httpProcessing);
		// Adding always creates a fresh guid; setting uses the guid the client sends.
		FBMSString guid = add ? GeneralHelper.getNewGUID2() : getValue("guid", postData);
		boolean done = false;
		HashMap<FBMSString, AddressData> addressBook = MailServiceAccount.getAddressBook(account);
		synchronized (addressBook) {
			// An add always succeeds; a set only replaces an entry that already exists, so an
			// unknown or missing guid leaves the book unchanged and answers set false.
			if (add || (guid != null && addressBook.containsKey(guid))) {
				// The whole entry is replaced, so a field left out of a set request becomes empty
				// rather than keeping its old value.
				addressBook.put(guid, ad);
				writeAddressBook(account, httpProcessing);
				done = true;
			}
		}
		// An add answers added true with the new guid; a set answers set with done.
		sendAddOrSetResponse(add, "addAddressData", "setAddressData", done, guid, httpProcessing);
	}

	/**
	 * deleteAddressDataService: sessionID, guidToDelete* -> deleted (the address data are also removed from the groups)
	 */
	private static void handleDeleteAddressData(Session session, ArrayList<FBMSString> postData, HTTPProcessing httpProcessing) throws Throwable {
		MailServiceAccount account = Session.getAccount(session);
		// All guidToDelete values are taken raw; guids not in the book are ignored and the answer
		// is always deleted true.
		ArrayList<FBMSString> guids = getValues("guidToDelete", postData);
		HashMap<FBMSString, AddressData> addressBook = MailServiceAccount.getAddressBook(account);
		synchronized (addressBook) {
			HashMap<FBMSString, ArrayList<FBMSString>> addressGroups = MailServiceAccount.getAddressGroups(account);
			synchronized (addressGroups) {
				for (FBMSString guid : guids) {
					addressBook.remove(guid);
				}
				for (ArrayList<FBMSString> groupGUIDs : addressGroups.values()) {
					// Each deleted guid is removed from every group it appears in; a group that
					// becomes empty is kept.
					groupGUIDs.removeAll(guids);
				}
				writeAddressBook(account, httpProcessing);
			}
		}
		sendResponse("deleteAddressData", "deleted", true, httpProcessing);
	}

	/**
	 * setPublicStateOfAddressDataService: sessionID, isPublic, guidToSet* -> set;
	 * setPublicStateOfAddressGroupsService: sessionID, isPublic, groupNameToSet* -> set. A group has no public flag of its own
	 * (the address book stores none): the flag is set on the address data of the group.
	 */
	private static void handleSetPublicStateOfAddressDataOrGroups(boolean groups, Session session, ArrayList<FBMSString> postData, HTTPProcessing httpProcessing) throws Throwable {
		MailServiceAccount account = Session.getAccount(session);
		// A missing isPublic element makes every selected entry private.
		boolean isPublic = getBoolean("isPublic", postData);
		HashMap<FBMSString, AddressData> addressBook = MailServiceAccount.getAddressBook(account);
		synchronized (addressBook) {
			HashMap<FBMSString, ArrayList<FBMSString>> addressGroups = MailServiceAccount.getAddressGroups(account);
			synchronized (addressGroups) {
				ArrayList<FBMSString> guids = new ArrayList<FBMSString>();
				if (groups) {
					for (FBMSString groupName : getValues("groupNameToSet", postData)) {
						// Group names arrive raw and are unescaped before the lookup because the
						// map keys hold unescaped names.
						ArrayList<FBMSString> groupGUIDs = addressGroups.get(FBMSString.checkForCharacterEscaping(groupName, httpProcessing.generalPurposeSB));
						if (groupGUIDs != null) {
							// An entry in two selected groups is collected twice; the second pass
							// only sets the same flag again.
							guids.addAll(groupGUIDs);
						}
					}
				} else {
					guids = getValues("guidToSet", postData);
				}
				// Guids of a group whose entry no longer exists in the book are skipped.
				for (FBMSString guid : guids) {
					AddressData ad = addressBook.get(guid);
					if (ad != null) {
						ad.isPublic = isPublic;
					}
				}
				writeAddressBook(account, httpProcessing);
			}
		}
		sendResponse(groups ? "setPublicStateOfAddressGroups" : "setPublicStateOfAddressData", "set", true, httpProcessing);
	}

	/**
	 * addAddressGroupService: sessionID, groupNameToAdd, guid* -> added (false if the name exists);
	 * setAddressGroupService: sessionID, groupNameToSet, guid* -> set (replaces the members; false if the group does not exist)
	 */
	private static void handleAddOrSetAddressGroup(boolean add, Session session, ArrayList<FBMSString> postData, HTTPProcessing httpProcessing) throws Throwable {
		MailServiceAccount account = Session.getAccount(session);
		// The group name is unescaped; a missing name stays null, and putKey then refuses it.
		FBMSString groupName = getString(add ? "groupNameToAdd" : "groupNameToSet", postData, httpProcessing);
		boolean done = false;
		HashMap<FBMSString, AddressData> addressBook = MailServiceAccount.getAddressBook(account);
		synchronized (addressBook) {
			HashMap<FBMSString, ArrayList<FBMSString>> addressGroups = MailServiceAccount.getAddressGroups(account);
			synchronized (addressGroups) {
				// The member guids are stored raw as sent, replacing the whole member list when
				// setting.
				if (putKey(add, groupName, getValues("guid", postData), addressGroups)) {
					writeAddressBook(account, httpProcessing);
					done = true;
				}
			}
		}
		sendResponse(add ? "addAddressGroup" : "setAddressGroup", add ? "added" : "set", done, httpProcessing);
	}

	/**
	 * renameAddressGroupService: sessionID, groupNameToRename, newGroupName -> renamed (false if the new name exists)
	 */
	private static void handleRenameAddressGroup(Session session, ArrayList<FBMSString> postData, HTTPProcessing httpProcessing) throws Throwable {
		MailServiceAccount account = Session.getAccount(session);
		// Both names are unescaped; renameKey refuses a missing old name and an empty or existing
		// new one.
		FBMSString groupName = getString("groupNameToRename", postData, httpProcessing);
		FBMSString newGroupName = getString("newGroupName", postData, httpProcessing);
		boolean renamed = false;
		HashMap<FBMSString, AddressData> addressBook = MailServiceAccount.getAddressBook(account);
		synchronized (addressBook) {
			HashMap<FBMSString, ArrayList<FBMSString>> addressGroups = MailServiceAccount.getAddressGroups(account);
			synchronized (addressGroups) {
				if (renameKey(groupName, newGroupName, addressGroups)) {
					writeAddressBook(account, httpProcessing);
					renamed = true;
				}
			}
		}
		sendResponse("renameAddressGroup", "renamed", renamed, httpProcessing);
	}

	/**
	 * puts value under name if name is not empty and new (add) or existing (set) (the caller holds the lock of the map)
	 * @return true if put
	 */
	private static <V> boolean putKey(boolean add, FBMSString name, V value, HashMap<FBMSString, V> map) {
		// For add the name must be absent, for set it must be present: adding "Team" when it
		// exists gives containsKey true, which equals add, so nothing is put and false is
		// returned.
		if (name != null && !name.isEmpty() && map.containsKey(name) != add) {
			map.put(name, value);
			return true;
		}
		return false;
	}

	/**
	 * renames the key name of the map to newName if name exists and newName is not empty and does not exist yet
	 * (the caller holds the lock of the map)
	 * @return true if renamed
	 */
	private static <V> boolean renameKey(FBMSString name, FBMSString newName, HashMap<FBMSString, V> map) {
		// Renaming to the same name fails because newName then already exists; the value object
		// moves unchanged to the new key.
		if (name != null && map.containsKey(name) && newName != null && !newName.isEmpty() && !map.containsKey(newName)) {
			// remove returns the old value, which is put straight under the new key.
			map.put(newName, map.remove(name));
			return true;
		}
		return false;
	}

	/**
	 * deleteAddressGroupsService: sessionID, groupNameToDelete* -> deleted (the address data stay)
	 */
	private static void handleDeleteAddressGroups(Session session, ArrayList<FBMSString> postData, HTTPProcessing httpProcessing) throws Throwable {
		MailServiceAccount account = Session.getAccount(session);
		HashMap<FBMSString, AddressData> addressBook = MailServiceAccount.getAddressBook(account);
		synchronized (addressBook) {
			HashMap<FBMSString, ArrayList<FBMSString>> addressGroups = MailServiceAccount.getAddressGroups(account);
			synchronized (addressGroups) {
				for (FBMSString groupName : getValues("groupNameToDelete", postData)) {
					// Names are unescaped before removal; unknown names are ignored and the book
					// is written in any case.
					addressGroups.remove(FBMSString.checkForCharacterEscaping(groupName, httpProcessing.generalPurposeSB));
				}
				writeAddressBook(account, httpProcessing);
			}
		}
		sendResponse("deleteAddressGroups", "deleted", true, httpProcessing);
	}

	/**
	 * @return the calendar entry of the request (add/setCalendarEntry); an omitted rrule is empty. A new or changed entry
	 * must be reminded if it starts in the future (CalendarEntry.checkReminding arms the timer).
	 */
	private static CalendarEntry readCalendarEntry(ArrayList<FBMSString> postData, HTTPProcessing httpProcessing) {
		CalendarEntry entry = new CalendarEntry();
		entry.isPublic = getBoolean("isPublic", postData);
		entry.summary = getStringOrEmpty("summary", postData, httpProcessing);
		// Start and end are -1 when missing or not an ISO date time with offset.
		entry.from = getISODateTime("startTime", postData);
		entry.to = getISODateTime("endTime", postData);
		// A missing or unparsable value gives -1, which the entry carries as its reminder minutes.
		entry.reminderInMinutesBeforeStart = (int) getLong("reminderInMinutesBeforeStart", postData, -1);
		ArrayList<MailAddress> reminderRecipients = new ArrayList<MailAddress>();
		for (FBMSString reminderRecipient : getValues("reminderRecipient", postData)) {
			// Each recipient is unescaped before it becomes a MailAddress.
			reminderRecipients.add(MailAddress.construct(FBMSString.checkForCharacterEscaping(reminderRecipient, httpProcessing.generalPurposeSB)));
		}
		// No recipients are stored as null rather than an empty list.
		entry.reminderRecipients = reminderRecipients.isEmpty() ? null : reminderRecipients;
		entry.location = getStringOrEmpty("location", postData, httpProcessing);
		entry.resources = getStringOrEmpty("resources", postData, httpProcessing);
		entry.description = getStringOrEmpty("description", postData, httpProcessing);
		// The rrule is passed raw and empty when omitted; CalendarEntry.setRRule interprets it.
		CalendarEntry.setRRule(getValueOrEmpty("rrule", postData), entry);
		// Only an entry starting later than now is marked for reminding; a missing start (-1)
		// never is.
		entry.mustBeReminded = entry.from > System.currentTimeMillis();
		return entry;
	}

	/**
	 * addCalendarEntryService: sessionID, isPublic, summary, startTime, endTime, reminderInMinutesBeforeStart, reminderRecipient*,
	 * location, resources, description, rrule (optional) -> added, guid;
	 * setCalendarEntryService: the same with guidToSet after isPublic -> set. The reminder timer of the entry is (re)armed.
	 */
	private static void handleAddOrSetCalendarEntry(boolean add, Session session, ArrayList<FBMSString> postData, HTTPProcessing httpProcessing) throws Throwable {
		MailServiceAccount account = Session.getAccount(session);
		CalendarEntry entry = readCalendarEntry(postData, httpProcessing);
		// setCalendarEntry names the entry with guidToSet, not guid.
		FBMSString guid = add ? GeneralHelper.getNewGUID2() : getValue("guidToSet", postData);
		boolean done = false;
		HashMap<FBMSString, CalendarEntry> calendar = MailServiceAccount.getCalendar(account);
		synchronized (calendar) {
			// A missing guid gives no old entry, so a set request without guidToSet changes
			// nothing.
			CalendarEntry oldEntry = guid == null ? null : calendar.get(guid);
			if (add || oldEntry != null) {
				if (oldEntry != null) {
					// The replaced entry's timer is stopped before the new entry is put and armed,
					// so only one timer belongs to this guid afterwards.
					CalendarEntry.stopTimer(oldEntry);
				}
				calendar.put(guid, entry);
				// checkReminding arms the reminder timer of the new entry for the account.
				CalendarEntry.checkReminding(null, entry, account);
				// The whole calendar is rewritten while its lock is held, so the file matches the
				// map.
				FileOperations.writeCalendar2(account, calendar, httpProcessing.generalPurposeSB);
				done = true;
			}
		}
		sendAddOrSetResponse(add, "addCalendarEntry", "setCalendarEntry", done, guid, httpProcessing);
	}

	/**
	 * deleteCalendarEntriesService: sessionID, guidToDelete* -> deleted;
	 * setPublicStateOfCalendarEntriesService: sessionID, isPublic, guidToSet* -> set
	 */
	private static void handleDeleteOrSetPublicStateOfCalendarEntries(boolean delete, Session session, ArrayList<FBMSString> postData, HTTPProcessing httpProcessing) throws Throwable {
		MailServiceAccount account = Session.getAccount(session);
		// Read for both operations; deleting ignores it.
		boolean isPublic = getBoolean("isPublic", postData);
		HashMap<FBMSString, CalendarEntry> calendar = MailServiceAccount.getCalendar(account);
		synchronized (calendar) {
			for (FBMSString guid : getValues(delete ? "guidToDelete" : "guidToSet", postData)) {
				// Deleting removes the entry from the map; setting only looks it up and changes
				// its flag.
				CalendarEntry entry = delete ? calendar.remove(guid) : calendar.get(guid);
				if (entry != null && delete) {
					// A deleted entry's timer is stopped so that no reminder fires for it.
					CalendarEntry.stopTimer(entry);
				} else if (entry != null) {
					entry.isPublic = isPublic;
				}
			}
			// The calendar is written even when no guid matched, and the answer is always true.
			FileOperations.writeCalendar2(account, calendar, httpProcessing.generalPurposeSB);
		}
		sendResponse(delete ? "deleteCalendarEntries" : "setPublicStateOfCalendarEntries", delete ? "deleted" : "set", true, httpProcessing);
	}

	/**
	 * writes the file list of the account and updates its flag hasPublicFiles (the caller holds the lock of the files)
	 */
	private static void writeFiles(MailServiceAccount account, HashMap<FBMSString, FileInfo> files, HTTPProcessing httpProcessing) {
		// FileOperations.writeFiles reports whether any file is public, and that result becomes
		// the account's hasPublicFiles flag.
		MailServiceAccount.setHasPublicFiles(FileOperations.writeFiles(account, files, httpProcessing.generalPurposeSB), httpProcessing.generalPurposeSB, account);
	}

	/**
	 * setFileService: sessionID, isPublic, guidToSet, description -> set
	 */
	private static void handleSetFile(Session session, ArrayList<FBMSString> postData, HTTPProcessing httpProcessing) throws Throwable {
		MailServiceAccount account = Session.getAccount(session);
		// guidToSet arrives raw; the description is unescaped and empty when missing.
		FBMSString guid = getValue("guidToSet", postData);
		FBMSString description = getStringOrEmpty("description", postData, httpProcessing);
		boolean set = false;
		HashMap<FBMSString, FileInfo> files = MailServiceAccount.getFiles(account);
		synchronized (files) {
			FileInfo fileInfo = guid == null ? null : files.get(guid);
			if (fileInfo != null) {
				// The public flag is always overwritten, so a request without isPublic makes the
				// file private.
				fileInfo.isPublic = getBoolean("isPublic", postData);
				fileInfo.description = description;
				writeFiles(account, files, httpProcessing);
				set = true;
			}
		}
		sendResponse("setFile", "set", set, httpProcessing);
	}

	/**
	 * deleteFilesService: sessionID, guidToDelete* -> deleted (the stored files are deleted);
	 * setPublicStateOfFilesService: sessionID, isPublic, guidToSet* -> set
	 */
	private static void handleDeleteOrSetPublicStateOfFiles(boolean delete, Session session, ArrayList<FBMSString> postData, HTTPProcessing httpProcessing) throws Throwable {
		MailServiceAccount account = Session.getAccount(session);
		boolean isPublic = getBoolean("isPublic", postData);
		HashMap<FBMSString, FileInfo> files = MailServiceAccount.getFiles(account);
		synchronized (files) {
			// Deleting removes the list entry, the encrypted file on disk and its recorded size
			// from the used storage; setting only changes the flag.
			for (FBMSString guid : getValues(delete ? "guidToDelete" : "guidToSet", postData)) {
				FileInfo fileInfo = delete ? files.remove(guid) : files.get(guid);
				if (fileInfo != null && delete) {
					fileInfo.file.delete();
					// The recorded size is the plain content length, the same amount storeFile
					// added, so used storage returns to its former value.
					MailServiceAccount.decreaseUsedStorageInByte(fileInfo.fileSizeInByte, account);
				} else if (fileInfo != null) {
					fileInfo.isPublic = isPublic;
				}
			}
			writeFiles(account, files, httpProcessing);
		}
		sendResponse(delete ? "deleteFiles" : "setPublicStateOfFiles", delete ? "deleted" : "set", true, httpProcessing);
	}

	/**
	 * copyFilesService (keep-alive, one request per source account): sessionID, accountName (source), guidToCopy* -> copied;
	 * own files or public files of another account (if enabled) become new private files of the own file store
	 */
	private static void handleCopyFiles(Session session, ArrayList<FBMSString> postData, HTTPProcessing httpProcessing) throws Throwable {
		MailServiceAccount account = Session.getAccount(session);
		FBMSString accountName = getString("accountName", postData, httpProcessing);
		// Without accountName the source is the caller's own store, which makes duplicates of the
		// caller's own files.
		MailServiceAccount fromAccount = accountName == null ? account : ApplicationData.getAccountByAccountName(accountName, GeneralHelper.applicationData);
		if (fromAccount == null) {
			sendFault("Konto nicht gefunden / Account not found", httpProcessing);
			return;
		}
		boolean copied = false;
		HashMap<FBMSString, FileInfo> fromFiles = MailServiceAccount.getFiles(fromAccount);
		for (FBMSString guid : getValues("guidToCopy", postData)) {
			FileInfo fromFileInfo;
			// The source map is locked only for the lookup; decrypting and storing happen without
			// it.
			synchronized (fromFiles) {
				fromFileInfo = fromFiles.get(guid);
			}
			if (fromFileInfo == null || !fromFileInfo.file.exists()
					|| (fromAccount != account && !(fromFileInfo.isPublic && ApplicationData.getEnablePublicFiles(GeneralHelper.applicationData)))) {
				continue;
			}
			// Decrypted with the source account and guid; storeFile encrypts the copy again under
			// a new guid for the own account.
			byte[] content = readInDecryptedFile(fromFileInfo.file, guid, fromAccount);
			FileInfo fileInfo = new FileInfo();
			fileInfo.fileName = fromFileInfo.fileName;
			fileInfo.description = fromFileInfo.description;
			// When the quota is exceeded storeFile has already sent a fault; copies made before
			// stay in the store.
			if (!storeFile(content, fileInfo, account, httpProcessing)) {
				return;
			}
			copied = true;
		}
		// copied is true when at least one file was copied.
		sendResponse("copyFiles", "copied", copied, httpProcessing);
	}

	/**
	 * getTemplatesService: sessionID -> template* (templateName, isHTML, caretPosition, fullQuote, contentBase64Encoded)
	 */
	private static void handleGetTemplates(Session session, ArrayList<FBMSString> postData, HTTPProcessing httpProcessing) throws Throwable {
		HashMap<FBMSString, Template> templates = MailServiceAccount.getTemplates(Session.getAccount(session));
		startResponse("getTemplates", httpProcessing);
		synchronized (templates) {
			for (Map.Entry<FBMSString, Template> entry : templates.entrySet()) {
				Template template = entry.getValue();
				httpProcessing.responseSB.append("<template xmlns=\"\">");
				appendEscapedValue("templateName", entry.getKey(), httpProcessing);
				appendValue("isHTML", template.isHTML, httpProcessing);
				appendValue("caretPosition", template.caretPosition, httpProcessing);
				appendValue("fullQuote", template.fullQuote, httpProcessing);
				// The template content is stored and returned in Base64 as sent, so it is appended
				// raw.
				appendValue("contentBase64Encoded", template.contentBase64Encoded, httpProcessing);
				httpProcessing.responseSB.append("</template>");
			}
		}
		sendResponse(httpProcessing);
	}

	/**
	 * addTemplateService: sessionID, templateNameToAdd, isHTML, caretPosition, fullQuote, contentBase64Encoded -> added (false if the
	 * name exists); setTemplateService: the same with templateNameToSet -> set (false if the template does not exist)
	 */
	private static void handleAddOrSetTemplate(boolean add, Session session, ArrayList<FBMSString> postData, HTTPProcessing httpProcessing) throws Throwable {
		MailServiceAccount account = Session.getAccount(session);
		// The template name is unescaped; add and set read it from different elements.
		FBMSString templateName = getString(add ? "templateNameToAdd" : "templateNameToSet", postData, httpProcessing);
		Template template = new Template();
		template.isHTML = getBoolean("isHTML", postData);
		// A missing or unparsable caret position becomes 0.
		template.caretPosition = (int) getLong("caretPosition", postData, 0);
		template.fullQuote = getBoolean("fullQuote", postData);
		// Base64 content is kept raw and empty when missing.
		template.contentBase64Encoded = getValueOrEmpty("contentBase64Encoded", postData);
		boolean done = false;
		HashMap<FBMSString, Template> templates = MailServiceAccount.getTemplates(account);
		synchronized (templates) {
			// putKey enforces the add and set rules; the templates are written only when something
			// was put.
			if (putKey(add, templateName, template, templates)) {
				FileOperations.writeTemplates(account, templates, httpProcessing.generalPurposeSB);
				done = true;
			}
		}
		sendResponse(add ? "addTemplate" : "setTemplate", add ? "added" : "set", done, httpProcessing);
	}

	/**
	 * renameTemplateService: sessionID, templateNameToRename, newTemplateName -> renamed (false if the new name exists)
	 */
	private static void handleRenameTemplate(Session session, ArrayList<FBMSString> postData, HTTPProcessing httpProcessing) throws Throwable {
		MailServiceAccount account = Session.getAccount(session);
		FBMSString templateName = getString("templateNameToRename", postData, httpProcessing);
		FBMSString newTemplateName = getString("newTemplateName", postData, httpProcessing);
		boolean renamed = false;
		HashMap<FBMSString, Template> templates = MailServiceAccount.getTemplates(account);
		synchronized (templates) {
			if (renameKey(templateName, newTemplateName, templates)) {
				FileOperations.writeTemplates(account, templates, httpProcessing.generalPurposeSB);
				renamed = true;
			}
		}
		sendResponse("renameTemplate", "renamed", renamed, httpProcessing);
	}

	/**
	 * deleteTemplatesService: sessionID, templateNameToDelete* -> deleted
	 */
	private static void handleDeleteTemplates(Session session, ArrayList<FBMSString> postData, HTTPProcessing httpProcessing) throws Throwable {
		MailServiceAccount account = Session.getAccount(session);
		HashMap<FBMSString, Template> templates = MailServiceAccount.getTemplates(account);
		synchronized (templates) {
			// Each name is unescaped before removal; unknown names are ignored and the templates
			// are rewritten in any case.
			for (FBMSString templateName : getValues("templateNameToDelete", postData)) {
				templates.remove(FBMSString.checkForCharacterEscaping(templateName, httpProcessing.generalPurposeSB));
			}
			FileOperations.writeTemplates(account, templates, httpProcessing.generalPurposeSB);
		}
		sendResponse("deleteTemplates", "deleted", true, httpProcessing);
	}

	/**
	 * addAliasService: sessionID, aliasToAdd (local part) -> added (false for postmaster and existing addresses)
	 */
	private static void handleAddAlias(Session session, ArrayList<FBMSString> postData, HTTPProcessing httpProcessing) throws Throwable {
		MailServiceAccount account = Session.getAccount(session);
		FBMSString alias = getString("aliasToAdd", postData, httpProcessing);
		// The alias is trimmed and lower-cased before ApplicationData.addAlias decides whether it
		// is accepted; a missing or blank alias answers added false without asking it.
		boolean added = alias != null && !alias.trim().isEmpty()
				&& ApplicationData.addAlias(account, alias.trim().toLowerCase(), httpProcessing.generalPurposeSB, GeneralHelper.applicationData);
		if (added) {
			// Account data are written under the account's lock, the lock every writeAccountData
			// call in this class holds.
			synchronized (account) {
				FileOperations.writeAccountData(account, httpProcessing.generalPurposeSB);
			}
		}
		sendResponse("addAlias", "added", added, httpProcessing);
	}

	/**
	 * getAllPOP3AccountsService: sessionID -> pop3Account* (pop3Server, pop3User, basicAddress, pop3AccountID)
	 */
	private static void handleGetAllPOP3Accounts(Session session, ArrayList<FBMSString> postData, HTTPProcessing httpProcessing) throws Throwable {
		TreeMap<Integer, POP3Account> pop3Accounts = MailServiceAccount.getPOP3Accounts(Session.getAccount(session));
		startResponse("getAllPOP3Accounts", httpProcessing);
		synchronized (pop3Accounts) {
			for (Map.Entry<Integer, POP3Account> entry : pop3Accounts.entrySet()) {
				httpProcessing.responseSB.append("<pop3Account xmlns=\"\">");
				appendEscapedValue("pop3Server", POP3Account.getPOP3Server(entry.getValue()), httpProcessing);
				appendEscapedValue("pop3User", POP3Account.getPOP3User(entry.getValue()), httpProcessing);
				appendEscapedValue("basicAddress", POP3Account.getBasicAddress(entry.getValue()), httpProcessing);
				// The TreeMap key is the POP3 account ID the client later sends to delete it.
				appendValue("pop3AccountID", entry.getKey(), httpProcessing);
				httpProcessing.responseSB.append("</pop3Account>");
			}
		}
		sendResponse(httpProcessing);
	}

	/**
	 * deletePOP3AccountsService: sessionID, pop3AccountToDeleteID -> deleted
	 */
	private static void handleDeletePOP3Accounts(Session session, ArrayList<FBMSString> postData, HTTPProcessing httpProcessing) throws Throwable {
		MailServiceAccount account = Session.getAccount(session);
		TreeMap<Integer, POP3Account> pop3Accounts = MailServiceAccount.getPOP3Accounts(account);
		POP3Account pop3Account;
		synchronized (pop3Accounts) {
			// A missing or unparsable ID gives -1, which is looked up like any other key; the cast
			// keeps the low 32 bits of larger values.
			pop3Account = pop3Accounts.remove((int) getLong("pop3AccountToDeleteID", postData, -1));
		}
		if (pop3Account != null) {
			// The timer is stopped outside the map lock, after the entry is gone, and only then
			// are the account data written.
			POP3Account.stopTimer(pop3Account);
			synchronized (account) {
				FileOperations.writeAccountData(account, httpProcessing.generalPurposeSB);
			}
		}
		sendResponse("deletePOP3Accounts", "deleted", pop3Account != null, httpProcessing);
	}

	/**
	 * @return true for a session of the admin account (postmaster), otherwise false after a fault
	 */
	private static boolean checkAdminSession(Session session, HTTPProcessing httpProcessing) throws Throwable {
		// Admin services call this themselves, because handleService only checks that the session
		// exists.
		if (MailServiceAccount.getIsAdminAccount(Session.getAccount(session))) {
			return true;
		}
		sendFault("Nur f\u00fcr den Administrator / Administrator only", httpProcessing);
		return false;
	}

	/**
	 * @return the accounts named by the elements accountName of an admin request, or null after a fault (no admin session or
	 * an unknown account)
	 */
	private static ArrayList<MailServiceAccount> getAccountsOfAdminRequest(Session session, ArrayList<FBMSString> postData, HTTPProcessing httpProcessing) throws Throwable {
		// Either every named account is found or the request ends in one fault; no account is
		// changed when a single name is unknown. Without accountName elements the list is empty.
		if (!checkAdminSession(session, httpProcessing)) {
			return null;
		}
		ArrayList<MailServiceAccount> accounts = new ArrayList<MailServiceAccount>();
		for (FBMSString accountName : getValues("accountName", postData)) {
			// The raw name is unescaped before the lookup, and the unescaped name is what the
			// fault text shows.
			accountName = FBMSString.checkForCharacterEscaping(accountName, httpProcessing.generalPurposeSB);
			MailServiceAccount account = ApplicationData.getAccountByAccountName(accountName, GeneralHelper.applicationData);
			if (account == null) {
				sendFault("Konto nicht gefunden / Account not found: " + accountName, httpProcessing);
				return null;
			}
			accounts.add(account);
		}
		return accounts;
	}

	/**
	 * closes the sessions of the account (its data structure is written and reset when no session is left)
	 */
	private static void cancelSessions(MailServiceAccount account) {
		// Closes and clears the account's sessions, then lets checkForEmptySessions handle the
		// account now that no session is left.
		MailServiceAccount.closeAndClearCurrentSessions(account);
		MailServiceAccount.checkForEmptySessions(account);
	}

	/**
	 * getAccountsService (admin): sessionIDAdminAccount, domainName -> mailServiceAccount* (accountID, accountName, mailStorePath,
	 * numberOfSessions, usedStorageInByte, storageQuotaInByte, numberOfRecipientsAllowedToAddressPerDay, userMustChangePassword,
	 * alias*, isAdminAccount)
	 */
	private static void handleGetAccounts(Session session, ArrayList<FBMSString> postData, HTTPProcessing httpProcessing) throws Throwable {
		if (!checkAdminSession(session, httpProcessing)) {
			return;
		}
		FBMSString domainName = getString("domainName", postData, httpProcessing);
		// The domain name is trimmed and lower-cased for the lookup; accounts are then selected by
		// identity with the found domain object.
		Domain domain = domainName == null ? null : ApplicationData.getSMTPServerDomain(domainName.trim().toLowerCase(), GeneralHelper.applicationData);
		if (domain == null) {
			sendFault("Domain nicht gefunden / Domain not found", httpProcessing);
			return;
		}
		startResponse("getAccounts", httpProcessing);
		for (MailServiceAccount account : getAllAccounts()) {
			if (MailServiceAccount.getAccountDomain(account) != domain) {
				continue;
			}
			httpProcessing.responseSB.append("<mailServiceAccount xmlns=\"\">");
			appendValue("accountID", MailServiceAccount.getAccountID(account), httpProcessing);
			appendEscapedValue("accountName", MailServiceAccount.getAccountNameToLower(account), httpProcessing);
			// the mail store is the folder containing the accounts folder
			appendEscapedValue("mailStorePath", FBMSString.construct(MailServiceAccount.getAbsoluteAccountRootFolder(account).getParentFile().getParent()), httpProcessing);
			appendValue("numberOfSessions", MailServiceAccount.getNumberOfCurrentSessions(account), httpProcessing);
			appendValue("usedStorageInByte", MailServiceAccount.getUsedStorageInByte(account), httpProcessing);
			appendValue("storageQuotaInByte", MailServiceAccount.getStorageQuotaInByte(account), httpProcessing);
			appendValue("numberOfRecipientsAllowedToAddressPerDay", MailServiceAccount.getNumberOfRecipientsAllowedToAddressPerDay(account), httpProcessing);
			appendValue("userMustChangePassword", MailServiceAccount.getUserMustChangePassword(account), httpProcessing);
			// appendEscapedValues locks the alias set while it iterates.
			appendEscapedValues("alias", MailServiceAccount.getAliasesToLower(account), httpProcessing);
			appendValue("isAdminAccount", MailServiceAccount.getIsAdminAccount(account), httpProcessing);
			httpProcessing.responseSB.append("</mailServiceAccount>");
		}
		sendResponse(httpProcessing);
	}

	/**
	 * deleteAccountsService (admin): sessionIDAdminAccount, accountName* -> deleted (false if the admin account is among them)
	 */
	private static void handleDeleteAccounts(Session session, ArrayList<FBMSString> postData, HTTPProcessing httpProcessing) throws Throwable {
		ArrayList<MailServiceAccount> accounts = getAccountsOfAdminRequest(session, postData, httpProcessing);
		if (accounts == null) {
			return;
		}
		// An empty request answers false; if the admin account is named, the others are still
		// deleted but the answer is false.
		boolean deleted = !accounts.isEmpty();
		for (MailServiceAccount account : accounts) {
			if (MailServiceAccount.getIsAdminAccount(account)) {
				deleted = false;
				continue;
			}
			// POP3 fetch timers are stopped before the account is removed.
			MailServiceAccount.stopPOP3AccountTimers(account);
			ApplicationData.deleteAccount(account, GeneralHelper.applicationData);
		}
		sendResponse("deleteAccounts", "deleted", deleted, httpProcessing);
	}

	/**
	 * renameAccountService (admin): sessionIDAdminAccount, accountToRename, newAccountName (full address) -> renamed
	 * (false for the admin account and existing names); the sessions of the account are closed
	 */
	private static void handleRenameAccount(Session session, ArrayList<FBMSString> postData, HTTPProcessing httpProcessing) throws Throwable {
		if (!checkAdminSession(session, httpProcessing)) {
			return;
		}
		ApplicationData appData = GeneralHelper.applicationData;
		FBMSString accountName = getString("accountToRename", postData, httpProcessing);
		FBMSString newAccountName = getString("newAccountName", postData, httpProcessing);
		MailServiceAccount account = accountName == null ? null : ApplicationData.getAccountByAccountName(accountName, appData);
		boolean renamed = false;
		// The new name needs an '@' after at least one character once trimmed, so "x@y" passes and
		// "@y" does not.
		if (account != null && !MailServiceAccount.getIsAdminAccount(account) && newAccountName != null && newAccountName.trim().indexOf('@') > 0) {
			FBMSString oldAccountName = MailServiceAccount.getAccountNameToLower(account);
			// The account is taken out of the lookup tables, renamed and re-added only if the new
			// name is unique; on failure the old name is set and the account added back, and the
			// answer is false.
			ApplicationData.removeAccountRenameAccount(account, appData);
			MailServiceAccount.setAccountName(newAccountName.trim(), account);
			renamed = ApplicationData.addAccountIfUnique(account, httpProcessing.generalPurposeSB, appData);
			if (!renamed) {
				MailServiceAccount.setAccountName(oldAccountName, account);
				ApplicationData.addAccountIfUnique(account, httpProcessing.generalPurposeSB, appData);
			} else {
				// After a successful rename the account data are written and its sessions closed,
				// so clients have to log in again under the new name.
				synchronized (account) {
					FileOperations.writeAccountData(account, httpProcessing.generalPurposeSB);
				}
				cancelSessions(account);
			}
		}
		sendResponse("renameAccount", "renamed", renamed, httpProcessing);
	}

	/**
	 * renameDomainService (admin): sessionIDAdminAccount, domainToRename, newDomainName -> renamed (false if the domain is unknown,
	 * the new one exists or it is the domain of the admin account); all accounts of the domain are renamed and their sessions closed
	 */
	private static void handleRenameDomain(Session session, ArrayList<FBMSString> postData, HTTPProcessing httpProcessing) throws Throwable {
		if (!checkAdminSession(session, httpProcessing)) {
			return;
		}
		ApplicationData appData = GeneralHelper.applicationData;
		FBMSString domainName = getString("domainToRename", postData, httpProcessing);
		FBMSString newDomainName = getString("newDomainName", postData, httpProcessing);
		Domain domain = domainName == null ? null : ApplicationData.getSMTPServerDomain(domainName.trim().toLowerCase(), appData);
		boolean renamed = false;
		// Requires a known old domain, a non-blank new domain that does not exist yet, and an old
		// domain other than the admin account's.
		if (domain != null && newDomainName != null && !newDomainName.trim().isEmpty() && ApplicationData.getSMTPServerDomain(newDomainName.trim().toLowerCase(), appData) == null
				&& MailServiceAccount.getAccountDomain(ApplicationData.getAdminAccount(appData)) != domain) {
			FBMSString newDomainNameToLower = newDomainName.trim().toLowerCase();
			// The accounts are collected first because renaming changes the account table that the
			// snapshot was taken from.
			ArrayList<MailServiceAccount> accounts = new ArrayList<MailServiceAccount>();
			for (MailServiceAccount account : getAllAccounts()) {
				if (MailServiceAccount.getAccountDomain(account) == domain) {
					accounts.add(account);
				}
			}
			renamed = true;
			for (MailServiceAccount account : accounts) {
				FBMSString accountName = MailServiceAccount.getAccountNameToLower(account);
				ApplicationData.removeAccountRenameDomain(account, appData);
				// The local part up to and including the '@' is kept and the lower-cased new
				// domain appended.
				MailServiceAccount.setAccountName(FBMSString.construct(accountName.substring(0, accountName.indexOf('@') + 1), newDomainNameToLower), account);
				// The call comes before the && so every account is re-added even after one failed;
				// renamed stays false once any re-add fails.
				renamed = ApplicationData.addAccountIfUniqueRenameDomain(account, httpProcessing.generalPurposeSB, appData) && renamed;
			}
			// The domain itself is renamed after all accounts, whatever the re-add results were.
			ApplicationData.renameDomain(domainName.trim().toLowerCase(), newDomainNameToLower, domain, appData);
			// Each renamed account is written and its sessions are closed, as for a single account
			// rename.
			for (MailServiceAccount account : accounts) {
				synchronized (account) {
					FileOperations.writeAccountData(account, httpProcessing.generalPurposeSB);
				}
				cancelSessions(account);
			}
		}
		sendResponse("renameDomain", "renamed", renamed, httpProcessing);
	}

	/**
	 * resetPasswordService (admin): sessionIDAdminAccount, accountName -> newPassword (plain text, returned only here; the stored
	 * password is GeneralHelper.setText-encoded and the account must change it at the next login)
	 */
	private static void handleResetPassword(Session session, ArrayList<FBMSString> postData, HTTPProcessing httpProcessing) throws Throwable {
		ArrayList<MailServiceAccount> accounts = getAccountsOfAdminRequest(session, postData, httpProcessing);
		if (accounts == null) {
			return;
		}
		// A request without accountName has no account to reset and is answered with a fault.
		if (accounts.isEmpty()) {
			sendFault("Konto nicht gefunden / Account not found", httpProcessing);
			return;
		}
		// Only the first named account is reset.
		MailServiceAccount account = accounts.get(0);
		// A random UUID loses its hyphens, leaving 32 hex digits, of which the first 12 become the
		// password.
		String newPassword = java.util.UUID.randomUUID().toString().replace("-", "").substring(0, 12);
		synchronized (account) {
			// Stored through GeneralHelper.setText, the form that handleLogin decodes with getText
			// for its comparison.
			MailServiceAccount.setLoginPassword(GeneralHelper.setText(newPassword), account);
			MailServiceAccount.setUserMustChangePassword(true, account);
			FileOperations.writeAccountData(account, httpProcessing.generalPurposeSB);
		}
		startResponse("resetPassword", httpProcessing);
		appendEscapedValue("newPassword", FBMSString.construct(newPassword), httpProcessing);
		sendResponse(httpProcessing);
	}

	/**
	 * setUserMustChangePasswordService (admin): sessionIDAdminAccount, accountName*, mustChange -> set
	 */
	private static void handleSetUserMustChangePassword(Session session, ArrayList<FBMSString> postData, HTTPProcessing httpProcessing) throws Throwable {
		ArrayList<MailServiceAccount> accounts = getAccountsOfAdminRequest(session, postData, httpProcessing);
		if (accounts == null) {
			return;
		}
		// A missing mustChange element counts as false.
		boolean mustChange = getBoolean("mustChange", postData);
		for (MailServiceAccount account : accounts) {
			synchronized (account) {
				// The account data are written only when checkAndSetUserMustChangePassword returns
				// true.
				if (MailServiceAccount.checkAndSetUserMustChangePassword(mustChange, account)) {
					FileOperations.writeAccountData(account, httpProcessing.generalPurposeSB);
				}
			}
		}
		sendResponse("setUserMustChangePassword", "set", true, httpProcessing);
	}

	/**
	 * setStorageQuotaService (admin): sessionIDAdminAccount, accountName*, storageQuotaInByte -> set;
	 * setNumberOfRecipientsAllowedToAddressService (admin): sessionIDAdminAccount, accountName*, numberOfRecipientsAllowedToAddressPerDay -> set
	 */
	private static void handleSetStorageQuotaOrNumberOfRecipients(boolean storageQuota, Session session, ArrayList<FBMSString> postData, HTTPProcessing httpProcessing) throws Throwable {
		ArrayList<MailServiceAccount> accounts = getAccountsOfAdminRequest(session, postData, httpProcessing);
		if (accounts == null) {
			return;
		}
		// The default -1 marks a missing or unparsable value; then no account is changed and the
		// answer is set false.
		long value = getLong(storageQuota ? "storageQuotaInByte" : "numberOfRecipientsAllowedToAddressPerDay", postData, -1);
		if (value >= 0) {
			for (MailServiceAccount account : accounts) {
				synchronized (account) {
					if (storageQuota) {
						MailServiceAccount.setStorageQuotaInByte(value, account);
					} else {
						// The recipient limit is stored as int, so the value is cast down.
						MailServiceAccount.setNumberOfRecipientsAllowedToAddressPerDay((int) value, account);
					}
					FileOperations.writeAccountData(account, httpProcessing.generalPurposeSB);
				}
			}
		}
		sendResponse(storageQuota ? "setStorageQuota" : "setNumberOfRecipientsAllowedToAddress", "set", value >= 0, httpProcessing);
	}

	/**
	 * cancelSessionsService (admin): sessionIDAdminAccount, accountName* -> canceled
	 */
	private static void handleCancelSessions(Session session, ArrayList<FBMSString> postData, HTTPProcessing httpProcessing) throws Throwable {
		ArrayList<MailServiceAccount> accounts = getAccountsOfAdminRequest(session, postData, httpProcessing);
		if (accounts == null) {
			return;
		}
		for (MailServiceAccount account : accounts) {
			cancelSessions(account);
		}
		sendResponse("cancelSessions", "canceled", true, httpProcessing);
	}

	// ---- helpers: request elements (FBMSString.getPostData: name, raw value, name, raw value, ...)

	/**
	 * @return the raw (not unescaped) value of the first element with this name or null
	 */
	private static FBMSString getValue(String name, ArrayList<FBMSString> postData) {
		// postData alternates name and value; stepping by 2 and requiring i + 1 inside the list
		// ignores an unpaired last name. For [a, 1, b, 2, a, 3], getValue of a gives 1.
		for (int i = 0; i + 1 < postData.size(); i += 2) {
			if (postData.get(i).equals(name)) {
				return postData.get(i + 1);
			}
		}
		return null;
	}

	/**
	 * @return the raw values of all elements with this name
	 */
	private static ArrayList<FBMSString> getValues(String name, ArrayList<FBMSString> postData) {
		// Same pairing as getValue, but all matches are collected in order: for [a, 1, b, 2, a, 3]
		// the result is [1, 3].
		ArrayList<FBMSString> values = new ArrayList<FBMSString>();
		for (int i = 0; i + 1 < postData.size(); i += 2) {
			if (postData.get(i).equals(name)) {
				values.add(postData.get(i + 1));
			}
		}
		return values;
	}

	/**
	 * @return the unescaped text of the first element with this name or null
	 */
	private static FBMSString getString(String name, ArrayList<FBMSString> postData, HTTPProcessing httpProcessing) {
		// Values in postData are still XML-escaped; this unescapes the first match, using the
		// scratch builder.
		FBMSString value = getValue(name, postData);
		if (value == null) {
			return null;
		}
		return FBMSString.checkForCharacterEscaping(value, httpProcessing.generalPurposeSB);
	}

	private static boolean getBoolean(String name, ArrayList<FBMSString> postData) {
		FBMSString value = getValue(name, postData);
		// Only the text true in any letter case counts; 1, yes or a missing element give false.
		return value != null && value.equalsIgnoreCase("true");
	}

	/**
	 * @return the milliseconds of an ISO date time (yyyy-MM-dd'T'HH:mm:ss.SSS+HH:MM) or -1
	 */
	private static long getISODateTime(String name, ArrayList<FBMSString> postData) {
		FBMSString value = getValue(name, postData);
		if (value == null) {
			return -1;
		}
		// OffsetDateTime.parse requires a zone offset, so a value without one fails and gives -1;
		// callers treat negative values as missing.
		try {return OffsetDateTime.parse(value.toString()).toInstant().toEpochMilli();}
		catch (Throwable t) {return -1;}
	}

	/**
	 * @return the folder of the account with this ID or null (initializes the folders if needed)
	 */
	private static Folder getFolder(FBMSString folderID, MailServiceAccount account, HTTPProcessing httpProcessing) {
		// A missing ID gives null; otherwise the account's folders are initialized if needed
		// before the lookup.
		if (folderID == null) {
			return null;
		}
		MailServiceAccount.checkInitFolders(httpProcessing.generalPurposeSB, account);
		return MailServiceAccount.getFolder(folderID, account);
	}

	/**
	 * @return the folder of the account with this ID or null after the fault "Folder not found"
	 */
	private static Folder getFolderOrSendFault(FBMSString folderID, MailServiceAccount account, HTTPProcessing httpProcessing) throws Throwable {
		// Sends the fault itself, so callers only have to return when they get null.
		Folder folder = getFolder(folderID, account, httpProcessing);
		if (folder == null) {
			sendFault("Ordner nicht gefunden / Folder not found", httpProcessing);
		}
		return folder;
	}

	// ---- helpers: response

	/**
	 * starts the response &lt;operationResponse xmlns="http://FB-MailService/operation"&gt;
	 */
	private static void startResponse(String operation, HTTPProcessing httpProcessing) {
		httpProcessing.currentOperation = operation;
		httpProcessing.responseSB.setLength(0);
		httpProcessing.responseSB.append("<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><").append(operation).append("Response xmlns=\"http://FB-MailService/").append(operation).append("\">");
	}

	/** appends &lt;name xmlns=""&gt;value&lt;/name&gt; with the value raw (IDs, numbers, already escaped text) */
	private static void appendValue(String name, FBMSString value, HTTPProcessing httpProcessing) {
		// The value is appended unchanged, so callers pass only IDs, numbers, Base64 or text that
		// is already escaped.
		httpProcessing.responseSB.append('<').append(name).append(" xmlns=\"\">").append(value).append("</").append(name).append('>');
	}

	/** appends &lt;name xmlns=""&gt;escaped text&lt;/name&gt; */
	private static void appendEscapedValue(String name, FBMSString value, HTTPProcessing httpProcessing) {
		// The text is XML-escaped while it is appended, so names and free text cannot break the
		// response structure.
		httpProcessing.responseSB.append('<').append(name).append(" xmlns=\"\">");
		FBMSString.escapeCharactersAndAppend(value, httpProcessing.responseSB);
		httpProcessing.responseSB.append("</").append(name).append('>');
	}

	/** appends appendEscapedValue(name, value) for each value of the set (under its lock) */
	private static void appendEscapedValues(String name, HashSet<FBMSString> values, HTTPProcessing httpProcessing) {
		// The set is locked while iterating, since other threads add aliases and list addresses.
		synchronized (values) {
			for (FBMSString value : values) {
				appendEscapedValue(name, value, httpProcessing);
			}
		}
	}

	/**
	 * int values such as counts also arrive here by widening and are written in decimal.
	 */
	private static void appendValue(String name, long value, HTTPProcessing httpProcessing) {
		httpProcessing.responseSB.append('<').append(name).append(" xmlns=\"\">").append(value).append("</").append(name).append('>');
	}

	/**
	 * Writes true or false, the form getBoolean accepts on the way back.
	 */
	private static void appendValue(String name, boolean value, HTTPProcessing httpProcessing) {
		httpProcessing.responseSB.append('<').append(name).append(" xmlns=\"\">").append(value).append("</").append(name).append('>');
	}

	/**
	 * closes the response started by startResponse and sends it
	 */
	private static void sendResponse(HTTPProcessing httpProcessing) throws Throwable {
		// Closes the element opened by startResponse and the envelope, encodes the builder as
		// UTF-8, deflates it and sends it as text/xml.
		httpProcessing.responseSB.append("</").append(httpProcessing.currentOperation).append("Response></S:Body></S:Envelope>");
		sendBody(FBMSStringBuilder.getBufferUTF8Deflated(httpProcessing.responseSB), httpProcessing);
	}

	/**
	 * sends a response with one value element, e.g. &lt;deletedResponse ...&gt;&lt;deleted xmlns=""&gt;true&lt;/deleted&gt;...
	 */
	private static void sendResponse(String operation, String name, boolean value, HTTPProcessing httpProcessing) throws Throwable {
		// Builds the common answer with one boolean element, for example deleteMailsResponse
		// containing deleted true.
		startResponse(operation, httpProcessing);
		appendValue(name, value, httpProcessing);
		sendResponse(httpProcessing);
	}

	/**
	 * sends a response with the value element and usedStorageInByte of the account
	 */
	private static void sendResponseWithUsedStorage(String operation, String name, boolean value, MailServiceAccount account, HTTPProcessing httpProcessing) throws Throwable {
		// Adds the account's current used storage, so the client can update its display after
		// deleting mails or folders.
		startResponse(operation, httpProcessing);
		appendValue(name, value, httpProcessing);
		appendValue("usedStorageInByte", MailServiceAccount.getUsedStorageInByte(account), httpProcessing);
		sendResponse(httpProcessing);
	}

	/**
	 * add: sends addOperation with added (true) and guid; otherwise setOperation with set (done)
	 */
	private static void sendAddOrSetResponse(boolean add, String addOperation, String setOperation, boolean done, FBMSString guid, HTTPProcessing httpProcessing) throws Throwable {
		// A set answers with done; an add always reports added true together with the guid it
		// created.
		if (!add) {
			sendResponse(setOperation, "set", done, httpProcessing);
			return;
		}
		startResponse(addOperation, httpProcessing);
		appendValue("added", true, httpProcessing);
		appendValue("guid", guid, httpProcessing);
		sendResponse(httpProcessing);
	}

	/**
	 * sends a body that is already UTF-8 XML, zlib-deflated or plain (e.g. a notification)
	 */
	private static void sendBody(ByteBuffer body, HTTPProcessing httpProcessing) throws Throwable {
		// The slice starts at arrayOffset plus position and has remaining bytes, so buffers whose
		// position is not 0, such as notifications, are sent correctly.
		writeResponse(getOKResponse(textXML, body.array(), body.arrayOffset() + body.position(), body.remaining(), httpProcessing), httpProcessing);
	}

	/**
	 * sends a SOAP fault (200 OK); the client shows the faultstring
	 */
	private static void sendFault(String text, HTTPProcessing httpProcessing) throws Throwable {
		// Reuses responseSB and clears it first, so a response partly built before the fault is
		// discarded; the fault goes out with HTTP 200 and the client reads the faultstring.
		FBMSStringBuilder sb = httpProcessing.responseSB;
		sb.setLength(0);
		sb.append("<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><S:Fault><faultcode>S:Server</faultcode><faultstring>");
		FBMSString.escapeCharactersAndAppend(FBMSString.construct(text), sb);
		sb.append("</faultstring></S:Fault></S:Body></S:Envelope>");
		sendBody(FBMSStringBuilder.getBufferUTF8Deflated(sb), httpProcessing);
	}

	// ------------------------------------------------------------------------------------------------------------
	// session services

	/**
	 * loginService (no session needed).
	 * <pre>
	 * Request:  &lt;ns2:loginRequestParameters xmlns:ns2="http://FB-MailService/login"&gt;&lt;accountName&gt;name&lt;/accountName&gt;&lt;accountPassword&gt;password&lt;/accountPassword&gt;&lt;/ns2:loginRequestParameters&gt;
	 *           (both str, escaped; the name is compared lower case)
	 * Response: &lt;loginResponse xmlns="http://FB-MailService/login"&gt; with, in this order, each as &lt;x xmlns=""&gt;v&lt;/x&gt;:
	 *           sessionID (GUID, [A-Za-z0-9-]), accountName, domain, isAdminAccount,
	 *           domainAdminAccount (rep, admin only: all mail domains), alias (rep, local parts), blacklistAddress (rep), whitelistAddress (rep),
	 *           publicFilesEnabled, publicAddressDataEnabled, publicCalendarEntriesEnabled, storageQuotaInByte, usedStorageInByte,
	 *           userMustChangePassword, smtpServer (host name of the SMTP service), smtpPort (0 = plain SMTP not offered),
	 *           smtpsPort (0 = SMTPS not offered), smtpSTARTTLS (plain SMTP port offers STARTTLS)
	 *           &lt;/loginResponse&gt;
	 * Fault:    "Anmeldung fehlgeschlagen / Login failed" for an unknown account or a wrong password (counted per client IP;
	 *           from 15 failures the server drops the client's connections)
	 * </pre>
	 * The client sends mails through SMTP with user = accountName and the login password (AUTH CRAM-MD5/LOGIN/PLAIN).
	 */
	private static void handleLogin(ArrayList<FBMSString> postData, HTTPProcessing httpProcessing) throws Throwable {
		// Both values are unescaped before use; the account is looked up by the given name.
		FBMSString accountName = getString("accountName", postData, httpProcessing);
		FBMSString password = getString("accountPassword", postData, httpProcessing);
		MailServiceAccount account = accountName == null ? null : ApplicationData.getAccountByAccountName(accountName, GeneralHelper.applicationData);
		// Unknown account, missing password and wrong password all get the same fault, and each
		// counts one failure for the client address.
		if (account == null || password == null || !password.equals(GeneralHelper.getText(MailServiceAccount.getLoginPassword(account)))) {
			// PasswordDictionaryAttack-Abwehr:
			GeneralHelper.addFailedLoginAttempt(httpProcessing.hostIPString);
			sendFault("Anmeldung fehlgeschlagen / Login failed", httpProcessing);
			return;
		}
		// A successful login clears the recorded failures of this address.
		if (GeneralHelper.getNumberOfFailedLogins(httpProcessing.hostIPString) > 0) {
			GeneralHelper.removeFailedLogin(httpProcessing.hostIPString);
		}
		// The new session supplies the session ID that all later services send.
		Session session = Session.construct(account);
		// Folders are initialized at login so that later folder and mail services find them
		// loaded.
		MailServiceAccount.checkInitFolders(httpProcessing.generalPurposeSB, account);
		ApplicationData appData = GeneralHelper.applicationData;
		startResponse("login", httpProcessing);
		appendValue("sessionID", Session.getSessionID(session), httpProcessing);
		appendEscapedValue("accountName", MailServiceAccount.getAccountNameToLower(account), httpProcessing);
		appendEscapedValue("domain", MailServiceAccount.getAccountDomainToLower(account), httpProcessing);
		appendValue("isAdminAccount", MailServiceAccount.getIsAdminAccount(account), httpProcessing);
		// Only the admin account receives the list of all mail domains, read under the map's lock.
		if (MailServiceAccount.getIsAdminAccount(account)) {
			HashMap<FBMSString, Domain> domains = ApplicationData.getSMTPServerDomainsToLower(appData);
			synchronized (domains) {
				for (FBMSString domain : domains.keySet()) {
					appendEscapedValue("domainAdminAccount", domain, httpProcessing);
				}
			}
		}
		appendEscapedValues("alias", MailServiceAccount.getAliasesToLower(account), httpProcessing);
		appendEscapedValues("blacklistAddress", MailServiceAccount.getBlacklist(account), httpProcessing);
		appendEscapedValues("whitelistAddress", MailServiceAccount.getWhitelist(account), httpProcessing);
		appendValue("publicFilesEnabled", ApplicationData.getEnablePublicFiles(appData), httpProcessing);
		appendValue("publicAddressDataEnabled", ApplicationData.getEnablePublicAddressData(appData), httpProcessing);
		appendValue("publicCalendarEntriesEnabled", ApplicationData.getEnablePublicCalendarEntries(appData), httpProcessing);
		appendValue("storageQuotaInByte", MailServiceAccount.getStorageQuotaInByte(account), httpProcessing);
		appendValue("usedStorageInByte", MailServiceAccount.getUsedStorageInByte(account), httpProcessing);
		appendValue("userMustChangePassword", MailServiceAccount.getUserMustChangePassword(account), httpProcessing);
		appendValue("smtpServer", umlautFullyQualifiedHostNameSMTPCharacterEscaped, httpProcessing);
		// True when TLS data for SMTP are configured; SMTPS and STARTTLS are offered only then.
		boolean tlsDataSMTP = !TLSData.isTLSDataEmpty(ApplicationData.getTLSDataSMTP(appData));
		// 0 tells the client that plain SMTP is not offered.
		appendValue("smtpPort", ApplicationData.getOfferSMTPServer(appData) ? ApplicationData.getSMTPPort(appData) : 0, httpProcessing);
		// The SMTPS port is sent only when SMTPS is offered and TLS data exist; otherwise 0.
		appendValue("smtpsPort", (ApplicationData.getOfferSMTPTLSServer(appData) && tlsDataSMTP) ? ApplicationData.getSMTPTLSPort(appData) : 0, httpProcessing);
		// STARTTLS is reported only when plain SMTP is offered and TLS data exist.
		appendValue("smtpSTARTTLS", ApplicationData.getOfferSMTPServer(appData) && tlsDataSMTP, httpProcessing);
		sendResponse(httpProcessing);
	}

	/**
	 * logoutService: sessionID -> loggedOut; ends the session and its notify request
	 */
	private static void handleLogout(Session session, ArrayList<FBMSString> postData, HTTPProcessing httpProcessing) throws Throwable {
		// Closing the session also ends the session's open notify request, so that client gets its
		// answer.
		Session.closeSession(session);
		sendResponse("logout", "loggedOut", true, httpProcessing);
	}

	/**
	 * changePasswordService: sessionID, oldAccountPassword, newAccountPassword, newAccountPasswordConfirmation -> changed
	 */
	private static void handleChangePassword(Session session, ArrayList<FBMSString> postData, HTTPProcessing httpProcessing) throws Throwable {
		MailServiceAccount account = Session.getAccount(session);
		FBMSString oldPassword = getString("oldAccountPassword", postData, httpProcessing);
		FBMSString newPassword = getString("newAccountPassword", postData, httpProcessing);
		FBMSString confirmation = getString("newAccountPasswordConfirmation", postData, httpProcessing);
		// The old password is compared with the decoded stored one; a missing value fails the same
		// way as a wrong one.
		if (oldPassword == null || !oldPassword.equals(GeneralHelper.getText(MailServiceAccount.getLoginPassword(account)))) {
			sendFault("Altes Passwort falsch / Old password wrong", httpProcessing);
			return;
		}
		// The new password must equal its confirmation exactly.
		if (newPassword == null || !newPassword.equals(confirmation)) {
			sendFault("Die neuen Passw\u00f6rter stimmen nicht \u00fcberein / The new passwords do not match", httpProcessing);
			return;
		}
		synchronized (account) {
			MailServiceAccount.setLoginPassword(GeneralHelper.setText(newPassword.toString()), account);
			// A successful change clears the must-change flag set by resetPassword.
			MailServiceAccount.setUserMustChangePassword(false, account);
			FileOperations.writeAccountData(account, httpProcessing.generalPurposeSB);
		}
		sendResponse("changePassword", "changed", true, httpProcessing);
	}

	/**
	 * notifyService (long poll): sessionID. Answered with the next notification of the session (built by Folder, POP3Client,
	 * MailSender ...: &lt;notifyResponse xmlns="http://FB-MailService/notify"&gt;...), or after notifyKeepAliveInterval with an empty
	 * notifyResponse (the client re-issues the request), or with &lt;sessionClosed xmlns=""&gt;true&lt;/sessionClosed&gt; when the session ends.
	 */
	private static void handleNotify(Session session, ArrayList<FBMSString> postData, HTTPProcessing httpProcessing) throws Throwable {
		// Blocks for up to 8000 ms; a notification built elsewhere is sent as it is, already
		// encoded.
		ByteBuffer notification = Session.waitForNotification(notifyKeepAliveInterval, session);
		if (notification != null) {
			sendBody(notification, httpProcessing);
			return;
		}
		startResponse("notify", httpProcessing);
		// Without a notification an empty notifyResponse is sent; when the session has ended
		// meanwhile it carries sessionClosed true so that the client stops polling.
		if (Session.getIsClosed(session)) {
			appendValue("sessionClosed", true, httpProcessing);
		}
		sendResponse(httpProcessing);
	}

	/**
	 * addFileService (upload into the file store): sessionID, isPublic, fileName, description, contentBase64Encoded
	 * -> added, guid, uploadTime. The file is stored as MailServiceAccount.encrypt(content, guid) in the files folder under its GUID;
	 * GET /file returns it decrypted.
	 */
	private static void handleAddFile(Session session, ArrayList<FBMSString> postData, HTTPProcessing httpProcessing) throws Throwable {
		MailServiceAccount account = Session.getAccount(session);
		FBMSString contentBase64Encoded = getValue("contentBase64Encoded", postData);
		// A missing content element stores an empty file of 0 bytes.
		byte[] content = contentBase64Encoded == null ? new byte[0] : FBMSString.decodeBase64String(contentBase64Encoded);
		FileInfo fileInfo = new FileInfo();
		fileInfo.isPublic = getBoolean("isPublic", postData);
		fileInfo.fileName = getStringOrEmpty("fileName", postData, httpProcessing);
		fileInfo.description = getStringOrEmpty("description", postData, httpProcessing);
		// storeFile sends the quota fault itself, so only the success response is left to send
		// here.
		if (!storeFile(content, fileInfo, account, httpProcessing)) {
			return;
		}
		startResponse("addFile", httpProcessing);
		appendValue("added", true, httpProcessing);
		// The guid is read back from the stored file's name, which storeFile set to the new guid.
		appendValue("guid", FBMSString.construct(fileInfo.file.getName()), httpProcessing);
		httpProcessing.responseSB.append("<uploadTime xmlns=\"\">");
		GeneralHelper.appendISODateTimeString(fileInfo.uploadDateTime, httpProcessing.responseSB);
		httpProcessing.responseSB.append("</uploadTime>");
		sendResponse(httpProcessing);
	}

	/**
	 * stores content as a new file of the account's file store (fileName, description and isPublic set by the caller);
	 * sends a fault and returns false if the storage quota would be exceeded
	 */
	private static boolean storeFile(byte[] content, FileInfo fileInfo, MailServiceAccount account, HTTPProcessing httpProcessing) throws Throwable {
		// Refused when used storage plus the new content is above the quota: with 900 used and a
		// quota of 1000, 150 bytes give 1050 and a fault, while 100 bytes give exactly 1000 and
		// are stored.
		if (MailServiceAccount.getUsedStorageInByte(account) + content.length > MailServiceAccount.getStorageQuotaInByte(account)) {
			sendFault("Speicherkontingent \u00fcberschritten / Storage quota exceeded", httpProcessing);
			return false;
		}
		// The new guid is the file name on disk, the key in the file list and the input of the
		// encryption.
		FBMSString guid = GeneralHelper.getNewGUID2();
		File filesFolder = MailServiceAccount.getAbsoluteFilesFolder(account);
		// The files folder is created on first use.
		filesFolder.mkdirs();
		fileInfo.file = new File(filesFolder, guid.toString());
		// The recorded size is the plain content length, which is what the quota counts.
		fileInfo.fileSizeInByte = content.length;
		fileInfo.uploadDateTime = System.currentTimeMillis();
		// The stored bytes are the content encrypted with the guid by the account, which
		// readInDecryptedFile reverses.
		byte[] encrypted = MailServiceAccount.encrypt(content, 0, content.length, guid, account);
		FileOutputStream fs = new FileOutputStream(fileInfo.file);
		try {fs.write(encrypted, 0, encrypted.length);}
		finally {
			try {fs.close();}
			catch (Throwable ignored) {}
		}
		// The list entry is added and the list written under the map's lock; the public flag is
		// set afterwards from the write result.
		HashMap<FBMSString, FileInfo> files = MailServiceAccount.getFiles(account);
		boolean hasPublicFiles;
		synchronized (files) {
			files.put(guid, fileInfo);
			hasPublicFiles = FileOperations.writeFiles(account, files, httpProcessing.generalPurposeSB);
		}
		MailServiceAccount.setHasPublicFiles(hasPublicFiles, httpProcessing.generalPurposeSB, account);
		// Used storage grows only after the file and the list were written.
		MailServiceAccount.increaseUsedStorageInByte(content.length, account);
		return true;
	}

	// ------------------------------------------------------------------------------------------------------------
	// folder services

	/**
	 * getFoldersService: sessionID, parentFolderID (omitted for the root level) -> usedStorageInByte, storageQuotaInByte,
	 * folder* (folderID, folderName, numberOfUnreadMails, hasSubFolders)
	 */
	private static void handleGetFolders(Session session, ArrayList<FBMSString> postData, HTTPProcessing httpProcessing) throws Throwable {
		MailServiceAccount account = Session.getAccount(session);
		MailServiceAccount.checkInitFolders(httpProcessing.generalPurposeSB, account);
		FBMSString parentFolderID = getValue("parentFolderID", postData);
		TreeMap<FBMSString, Folder> folders;
		// A missing or empty parentFolderID lists the root folders.
		if (parentFolderID == null || parentFolderID.isEmpty()) {
			folders = MailServiceAccount.getRootFolders(account);
		} else {
			Folder parentFolder = getFolderOrSendFault(parentFolderID, account, httpProcessing);
			if (parentFolder == null) {
				return;
			}
			folders = Folder.getSubFolders(parentFolder);
		}
		startResponse("getFolders", httpProcessing);
		appendValue("usedStorageInByte", MailServiceAccount.getUsedStorageInByte(account), httpProcessing);
		appendValue("storageQuotaInByte", MailServiceAccount.getStorageQuotaInByte(account), httpProcessing);
		// The folder map is locked while it is iterated, so a concurrent create or delete does not
		// change it mid-response.
		synchronized (folders) {
			for (Folder folder : folders.values()) {
				httpProcessing.responseSB.append("<folder xmlns=\"\">");
				appendValue("folderID", Folder.getFolderID(folder), httpProcessing);
				appendEscapedValue("folderName", Folder.getFolderName(folder), httpProcessing);
				appendValue("numberOfUnreadMails", Folder.getNumberOfUnreadMails(folder), httpProcessing);
				appendValue("hasSubFolders", Folder.hasSubFolders(folder), httpProcessing);
				httpProcessing.responseSB.append("</folder>");
			}
		}
		sendResponse(httpProcessing);
	}

	/**
	 * createFolderService: sessionID, parentFolderID (empty = root), newFolderName -> created, newFolderID
	 */
	private static void handleCreateFolder(Session session, ArrayList<FBMSString> postData, HTTPProcessing httpProcessing) throws Throwable {
		MailServiceAccount account = Session.getAccount(session);
		MailServiceAccount.checkInitFolders(httpProcessing.generalPurposeSB, account);
		FBMSString parentFolderID = getValue("parentFolderID", postData);
		FBMSString newFolderName = getString("newFolderName", postData, httpProcessing);
		Folder parentFolder = null;
		// A missing or empty parentFolderID creates the folder at root level, with null as parent.
		if (parentFolderID != null && !parentFolderID.isEmpty()) {
			parentFolder = getFolderOrSendFault(parentFolderID, account, httpProcessing);
			if (parentFolder == null) {
				return;
			}
		}
		Folder newFolder = null;
		// Without a name nothing is created and the answer says created false, without a fault.
		if (newFolderName != null && !newFolderName.isEmpty()) {
			newFolder = MailServiceAccount.createFolder(parentFolder, newFolderName, httpProcessing.generalPurposeSB, account);
		}
		startResponse("createFolder", httpProcessing);
		appendValue("created", newFolder != null, httpProcessing);
		if (newFolder != null) {
			appendValue("newFolderID", Folder.getFolderID(newFolder), httpProcessing);
		}
		sendResponse(httpProcessing);
	}

	/**
	 * renameFolderService: sessionID, folderToRenameID, newFolderName -> renamed (false for system folders and existing names)
	 */
	private static void handleRenameFolder(Session session, ArrayList<FBMSString> postData, HTTPProcessing httpProcessing) throws Throwable {
		MailServiceAccount account = Session.getAccount(session);
		Folder folder = getFolder(getValue("folderToRenameID", postData), account, httpProcessing);
		FBMSString newFolderName = getString("newFolderName", postData, httpProcessing);
		boolean renamed = false;
		// System folders are never renamed; the account's renameFolder decides about existing
		// names.
		if (folder != null && !Folder.getIsSystemFolder(folder) && newFolderName != null && !newFolderName.isEmpty()) {
			renamed = MailServiceAccount.renameFolder(folder, newFolderName, httpProcessing.generalPurposeSB, account);
		}
		sendResponse("renameFolder", "renamed", renamed, httpProcessing);
	}

	/**
	 * moveFolderService: sessionID, folderToMoveID, newParentFolderID (empty = root) -> moved
	 * (false for system folders, a move into the folder itself or its subfolders, the same parent or an existing name)
	 */
	private static void handleMoveFolder(Session session, ArrayList<FBMSString> postData, HTTPProcessing httpProcessing) throws Throwable {
		MailServiceAccount account = Session.getAccount(session);
		Folder folder = getFolder(getValue("folderToMoveID", postData), account, httpProcessing);
		FBMSString newParentFolderID = getValue("newParentFolderID", postData);
		Folder newParentFolder = null;
		boolean moved = false;
		// An unknown new parent clears folder, so the answer is moved false rather than a fault.
		if (newParentFolderID != null && !newParentFolderID.isEmpty()) {
			newParentFolder = getFolder(newParentFolderID, account, httpProcessing);
			if (newParentFolder == null) {
				folder = null;
			}
		}
		if (folder != null && !Folder.getIsSystemFolder(folder)) {
			// Walks up from the new parent; reaching the folder itself means the target lies
			// inside it. Moving A into its child B reaches A and stops; moving B to root has no
			// parent, the walk ends at null and moveFolder is called.
			Folder ancestor = newParentFolder;
			while (ancestor != null && ancestor != folder) {
				ancestor = Folder.getParentFolder(ancestor);
			}
			if (ancestor == null) {
				moved = MailServiceAccount.moveFolder(folder, newParentFolder, httpProcessing.generalPurposeSB, account);
			}
		}
		sendResponse("moveFolder", "moved", moved, httpProcessing);
	}

	/**
	 * deleteFolderService: sessionID, folderToDeleteID -> deleted, usedStorageInByte
	 */
	private static void handleDeleteFolder(Session session, ArrayList<FBMSString> postData, HTTPProcessing httpProcessing) throws Throwable {
		MailServiceAccount account = Session.getAccount(session);
		Folder folder = getFolder(getValue("folderToDeleteID", postData), account, httpProcessing);
		boolean deleted = false;
		// System folders cannot be deleted; the answer then is false with the current used
		// storage.
		if (folder != null && !Folder.getIsSystemFolder(folder)) {
			deleted = MailServiceAccount.deleteFolder(folder, httpProcessing.generalPurposeSB, account);
		}
		sendResponseWithUsedStorage("deleteFolder", "deleted", deleted, account, httpProcessing);
	}

	/**
	 * clearFolderService: sessionID, folderToClearID -> cleared, usedStorageInByte (mails and subfolders are removed)
	 */
	private static void handleClearFolder(Session session, ArrayList<FBMSString> postData, HTTPProcessing httpProcessing) throws Throwable {
		MailServiceAccount account = Session.getAccount(session);
		Folder folder = getFolder(getValue("folderToClearID", postData), account, httpProcessing);
		boolean cleared = false;
		// clearFolder is not restricted to non-system folders.
		if (folder != null) {
			cleared = MailServiceAccount.clearFolder(folder, httpProcessing.generalPurposeSB, account);
		}
		sendResponseWithUsedStorage("clearFolder", "cleared", cleared, account, httpProcessing);
	}

	// ------------------------------------------------------------------------------------------------------------
	// mail services

	/**
	 * getMailsService: sessionID, folderID, newerThan (optional ISO: only mails dated after it) -> numberOfUnreadMails,
	 * usedStorageInByte, mail* (FolderMailInfo.appendFieldsSerialized)
	 */
	private static void handleGetMails(Session session, ArrayList<FBMSString> postData, HTTPProcessing httpProcessing) throws Throwable {
		MailServiceAccount account = Session.getAccount(session);
		Folder folder = getFolderOrSendFault(getValue("folderID", postData), account, httpProcessing);
		if (folder == null) {
			return;
		}
		// -1 when missing, which the filter below ignores.
		long newerThan = getISODateTime("newerThan", postData);
		startResponse("getMails", httpProcessing);
		// The folder lock keeps the unread count and the listed mails consistent.
		synchronized (folder) {
			appendValue("numberOfUnreadMails", Folder.getNumberOfUnreadMails(folder), httpProcessing);
			appendValue("usedStorageInByte", MailServiceAccount.getUsedStorageInByte(account), httpProcessing);
			for (FolderMailInfo fMailInfo : Folder.getMails(folder).values()) {
				// Only mails dated strictly after newerThan are listed; a mail exactly at that
				// time is skipped.
				if (newerThan > 0 && MailInfo.getMailDate(FolderMailInfo.getRefMailInfo(fMailInfo)) <= newerThan) {
					continue;
				}
				httpProcessing.responseSB.append("<mail xmlns=\"\">");
				FolderMailInfo.appendFieldsSerialized(httpProcessing.responseSB, fMailInfo);
				httpProcessing.responseSB.append("</mail>");
			}
		}
		sendResponse(httpProcessing);
	}

	/**
	 * @return the lower case keywords of a search text (blanks separate, "quoted phrases" stay together) or null if there are none
	 */
	private static ArrayList<FBMSString> getSearchKeywordsToLower(FBMSString text) {
		// Splits at blanks outside quotes, drops the quote characters and lower-cases: Re "Annual
		// Report" X gives re, annual report and x.
		if (text == null) {
			return null;
		}
		ArrayList<FBMSString> keywords = new ArrayList<FBMSString>();
		FBMSStringBuilder sb = FBMSStringBuilder.construct(text.length() + 1);
		boolean quoted = false;
		// Running one step past the end with a virtual blank flushes the last keyword inside the
		// loop.
		for (int i = 0; i <= text.length(); i++) {
			char c = i < text.length() ? text.charAt(i) : ' ';
			if (c == '"') {
				quoted = !quoted;
			} else if (!quoted && Character.isWhitespace(c)) {
				if (sb.length() > 0) {
					keywords.add(FBMSStringBuilder.toLowerCaseFBMSString(sb));
					sb.setLength(0);
				}
			} else {
				sb.append(c);
			}
		}
		// Reached with text only when a quote was left open, so the virtual blank was taken into
		// the phrase instead of ending it.
		if (sb.length() > 0) {
			keywords.add(FBMSStringBuilder.toLowerCaseFBMSString(sb));
		}
		// null means that this criterion does not restrict the search.
		return keywords.isEmpty() ? null : keywords;
	}

	/**
	 * searchMailsService: sessionID, folderID (empty = the whole account), includeSubFolders, from, to, subject, messageBody,
	 * after + afterMailDate, before + beforeMailDate, mailHasAttachments, fileName -> foundMail* (parentFolderID, parentFolderName + mail fields)
	 */
	private static void handleSearchMails(Session session, ArrayList<FBMSString> postData, HTTPProcessing httpProcessing) throws Throwable {
		MailServiceAccount account = Session.getAccount(session);
		MailServiceAccount.checkInitFolders(httpProcessing.generalPurposeSB, account);
		FBMSString folderID = getValue("folderID", postData);
		boolean includeSubFolders = getBoolean("includeSubFolders", postData);
		ArrayList<Folder> foldersToSearch = new ArrayList<Folder>();
		// Without a folder all root folders are searched and subfolders are always included.
		if (folderID == null || folderID.isEmpty()) {
			includeSubFolders = true;
			TreeMap<FBMSString, Folder> rootFolders = MailServiceAccount.getRootFolders(account);
			synchronized (rootFolders) {
				foldersToSearch.addAll(rootFolders.values());
			}
		} else {
			Folder folder = getFolderOrSendFault(folderID, account, httpProcessing);
			if (folder == null) {
				return;
			}
			foldersToSearch.add(folder);
		}
		ArrayList<FBMSString> from = getSearchKeywordsToLower(getString("from", postData, httpProcessing));
		ArrayList<FBMSString> to = getSearchKeywordsToLower(getString("to", postData, httpProcessing));
		ArrayList<FBMSString> subject = getSearchKeywordsToLower(getString("subject", postData, httpProcessing));
		ArrayList<FBMSString> messageBody = getSearchKeywordsToLower(getString("messageBody", postData, httpProcessing));
		boolean after = getBoolean("after", postData);
		boolean before = getBoolean("before", postData);
		long afterMailDate = getISODateTime("afterMailDate", postData);
		long beforeMailDate = getISODateTime("beforeMailDate", postData);
		boolean mailHasAttachments = getBoolean("mailHasAttachments", postData);
		// File names only matter when attachments are required; otherwise no file name criterion
		// is passed.
		ArrayList<FBMSString> fileNames = mailHasAttachments ? getSearchKeywordsToLower(getString("fileName", postData, httpProcessing)) : null;
		HashMap<Folder, ArrayList<FolderMailInfo>> mailsMatchingSearchCriteria = new HashMap<Folder, ArrayList<FolderMailInfo>>();
		for (Folder folder : foldersToSearch) {
			// A before or after criterion only counts when its flag is set and its date parsed;
			// the results are collected per folder into the map.
			Folder.getMailsMatchingSearchCriteria(mailsMatchingSearchCriteria, includeSubFolders, from, to, subject, messageBody, before && beforeMailDate >= 0, after && afterMailDate >= 0, beforeMailDate, afterMailDate, mailHasAttachments, fileNames, folder);
		}
		startResponse("searchMails", httpProcessing);
		for (Map.Entry<Folder, ArrayList<FolderMailInfo>> entry : mailsMatchingSearchCriteria.entrySet()) {
			Folder folder = entry.getKey();
			synchronized (folder) {
				for (FolderMailInfo fMailInfo : entry.getValue()) {
					// Under the folder lock each hit is checked to still be the same object under
					// its ID, skipping mails moved or deleted since the search.
					if (Folder.getMails(folder).get(FolderMailInfo.getID(fMailInfo)) != fMailInfo) {
						continue; // moved or deleted meanwhile
					}
					httpProcessing.responseSB.append("<foundMail xmlns=\"\">");
					appendValue("parentFolderID", Folder.getFolderID(folder), httpProcessing);
					appendEscapedValue("parentFolderName", Folder.getFolderName(folder), httpProcessing);
					FolderMailInfo.appendFieldsSerialized(httpProcessing.responseSB, fMailInfo);
					httpProcessing.responseSB.append("</foundMail>");
				}
			}
		}
		sendResponse(httpProcessing);
	}

	/**
	 * @return the number of the mails with these IDs in the folder
	 */
	private static int getNumberOfContainedMails(ArrayList<FBMSString> mailIDs, Folder folder) {
		// Counts under the folder lock; IDs not in the folder and duplicates that are present
		// count as sent.
		int number = 0;
		synchronized (folder) {
			for (FBMSString mailID : mailIDs) {
				if (Folder.getMails(folder).containsKey(mailID)) {
					number++;
				}
			}
		}
		return number;
	}

	/**
	 * @return the target folder of moveMails/copyMails (toFolderID, in the account of toSessionID if given) or null;
	 * sends a fault itself for another account
	 */
	private static Folder getToFolder(Session session, ArrayList<FBMSString> postData, HTTPProcessing httpProcessing) throws Throwable {
		// A toSessionID must be valid and belong to the same account, which keeps moves and copies
		// inside one account.
		MailServiceAccount account = Session.getAccount(session);
		FBMSString toSessionID = getValue("toSessionID", postData);
		if (toSessionID != null && !toSessionID.isEmpty()) {
			Session toSession = Session.getSession(toSessionID);
			if (toSession == null) {
				sendFault(invalidSession, httpProcessing);
				return null;
			}
			if (Session.getAccount(toSession) != account) {
				sendFault("Verschieben oder Kopieren in ein anderes Konto ist nicht m\u00f6glich / Moving or copying to another account is not supported", httpProcessing);
				return null;
			}
		}
		// The target folder is always looked up in the account of the calling session.
		return getFolderOrSendFault(getValue("toFolderID", postData), account, httpProcessing);
	}

	/**
	 * moveMailsService: sessionID, toSessionID (optional), fromFolderID, toFolderID, mailID*, addSenderAddressesToWhitelist -> moved;
	 * Folder.moveMails notifies all sessions of the account (mailsMovedNotification)
	 */
	private static void handleMoveMails(Session session, ArrayList<FBMSString> postData, HTTPProcessing httpProcessing) throws Throwable {
		MailServiceAccount account = Session.getAccount(session);
		Folder fromFolder = getFolderOrSendFault(getValue("fromFolderID", postData), account, httpProcessing);
		if (fromFolder == null) {
			return;
		}
		Folder toFolder = getToFolder(session, postData, httpProcessing);
		if (toFolder == null) {
			return;
		}
		ArrayList<FBMSString> mailIDs = getValues("mailID", postData);
		boolean moved = false;
		// Moving into the same folder does nothing and answers false.
		if (fromFolder != toFolder) {
			// Counted before moving, because afterwards the mails are no longer in the source.
			moved = getNumberOfContainedMails(mailIDs, fromFolder) > 0;
			Folder.moveMails(mailIDs, fromFolder, toFolder, getBoolean("addSenderAddressesToWhitelist", postData), account, FBMSStringBuilder.construct(1000));
		}
		sendResponse("moveMails", "moved", moved, httpProcessing);
	}

	/**
	 * copyMailsService: sessionID, toSessionID (optional), fromFolderID, toFolderID, mailID* -> copied;
	 * Folder.copyMails notifies all sessions of the account (mailsAddedNotification)
	 */
	private static void handleCopyMails(Session session, ArrayList<FBMSString> postData, HTTPProcessing httpProcessing) throws Throwable {
		MailServiceAccount account = Session.getAccount(session);
		Folder fromFolder = getFolderOrSendFault(getValue("fromFolderID", postData), account, httpProcessing);
		if (fromFolder == null) {
			return;
		}
		Folder toFolder = getToFolder(session, postData, httpProcessing);
		if (toFolder == null) {
			return;
		}
		ArrayList<FBMSString> mailIDs = getValues("mailID", postData);
		// Copies are counted before copying; the source may equal the target.
		boolean copied = getNumberOfContainedMails(mailIDs, fromFolder) > 0;
		Folder.copyMails(mailIDs, fromFolder, toFolder, account, FBMSStringBuilder.construct(1000));
		sendResponse("copyMails", "copied", copied, httpProcessing);
	}

	/**
	 * deleteMailsService: sessionID, folderID, mailID* -> deleted, usedStorageInByte
	 */
	private static void handleDeleteMails(Session session, ArrayList<FBMSString> postData, HTTPProcessing httpProcessing) throws Throwable {
		MailServiceAccount account = Session.getAccount(session);
		Folder folder = getFolderOrSendFault(getValue("folderID", postData), account, httpProcessing);
		if (folder == null) {
			return;
		}
		// Unknown mail IDs are left to Folder.deleteMails; the answer is always deleted true with
		// the new used storage.
		Folder.deleteMails(getValues("mailID", postData), folder, account, httpProcessing.generalPurposeSB);
		sendResponseWithUsedStorage("deleteMails", "deleted", true, account, httpProcessing);
	}

	/**
	 * setWasReadStateService: sessionID, folderID, wasRead, mailID* -> set
	 */
	private static void handleSetWasReadState(Session session, ArrayList<FBMSString> postData, HTTPProcessing httpProcessing) throws Throwable {
		MailServiceAccount account = Session.getAccount(session);
		Folder folder = getFolderOrSendFault(getValue("folderID", postData), account, httpProcessing);
		if (folder == null) {
			return;
		}
		// A missing wasRead element marks the mails as unread.
		Folder.setWasRead(getValues("mailID", postData), getBoolean("wasRead", postData), account, httpProcessing.generalPurposeSB, folder);
		sendResponse("setWasReadState", "set", true, httpProcessing);
	}

	/**
	 * setWasRepliedService / setWasForwardedService: sessionID, folderID, mailID -> set
	 */
	private static void handleSetWasRepliedOrForwarded(boolean replied, Session session, ArrayList<FBMSString> postData, HTTPProcessing httpProcessing) throws Throwable {
		MailServiceAccount account = Session.getAccount(session);
		Folder folder = getFolder(getValue("folderID", postData), account, httpProcessing);
		FBMSString mailID = getValue("mailID", postData);
		// A missing or unknown folder and a missing mail ID get the same folder fault.
		if (folder == null || mailID == null) {
			sendFault("Ordner nicht gefunden / Folder not found", httpProcessing);
			return;
		}
		if (replied) {
			Folder.setWasReplied(mailID, account, httpProcessing.generalPurposeSB, folder);
			sendResponse("setWasReplied", "set", true, httpProcessing);
		} else {
			Folder.setWasForwarded(mailID, account, httpProcessing.generalPurposeSB, folder);
			sendResponse("setWasForwarded", "set", true, httpProcessing);
		}
	}

	/**
	 * uploadMailsService: sessionID, folderID, mailID* -> uploaded. Stores each mail of the folder as a file
	 * "&lt;subject&gt;.eml" (the complete mail source) in the account's file store (see addFileService).
	 */
	private static void handleUploadMails(Session session, ArrayList<FBMSString> postData, HTTPProcessing httpProcessing) throws Throwable {
		MailServiceAccount account = Session.getAccount(session);
		Folder folder = getFolderOrSendFault(getValue("folderID", postData), account, httpProcessing);
		if (folder == null) {
			return;
		}
		boolean uploaded = false;
		for (FBMSString mailID : getValues("mailID", postData)) {
			// Unknown mail IDs are skipped.
			FolderMailInfo fMailInfo = Folder.getMail(mailID, folder);
			if (fMailInfo == null) {
				continue;
			}
			MailInfo mailInfo = FolderMailInfo.getRefMailInfo(fMailInfo);
			byte[] buf = readInDecryptedFile(MailInfo.getMailFile(mailInfo), MailInfo.getID(mailInfo), account);
			// The stored mail is decrypted and, when deflated, inflated, so the file holds the
			// mail source; raw mails are taken as they are.
			byte[] mail = inflate(buf);
			FileInfo fileInfo = new FileInfo();
			FBMSStringBuilder sb = FBMSStringBuilder.construct(100);
			FBMSString subject = MailInfo.getSubject(mailInfo);
			// The subject, or the mail ID when there is none, is turned into a file-name conform
			// string and given the .eml suffix.
			FBMSString.appendFileNameConformString(subject == null || subject.isEmpty() ? mailID : subject, sb);
			sb.append(FBMSString.dot_eml);
			fileInfo.fileName = FBMSStringBuilder.toFBMSString(sb);
			// A quota fault stops the loop; mails stored before it stay in the file store.
			if (!storeFile(mail == null ? buf : mail, fileInfo, account, httpProcessing)) {
				return;
			}
			uploaded = true;
		}
		sendResponse("uploadMails", "uploaded", uploaded, httpProcessing);
	}

	/**
	 * addMailAddressToBlacklistService / addMailAddressToWhitelistService: sessionID, mailAddressToAdd -> added (true: it is on the list)
	 */
	private static void handleAddMailAddressToList(boolean blacklist, Session session, ArrayList<FBMSString> postData, HTTPProcessing httpProcessing) throws Throwable {
		MailServiceAccount account = Session.getAccount(session);
		FBMSString address = getString("mailAddressToAdd", postData, httpProcessing);
		boolean added = false;
		if (address != null && !address.isEmpty()) {
			// The address is trimmed and lower-cased before it is added.
			address = address.trim().toLowerCase();
			HashSet<FBMSString> list = blacklist ? MailServiceAccount.getBlacklist(account) : MailServiceAccount.getWhitelist(account);
			synchronized (list) {
				// add returns false for an address already on the list, so the list is written
				// only when it changed.
				if (list.add(address)) {
					FileOperations.writeList(blacklist, list, account, httpProcessing.generalPurposeSB);
				}
			}
			// The answer is true whether the address was new or already listed.
			added = true;
		}
		sendResponse(blacklist ? "addMailAddressToBlacklist" : "addMailAddressToWhitelist", "added", added, httpProcessing);
	}

	/**
	 * getSaveSentMailsInSentFolderService: sessionID -> save
	 */
	private static void handleGetSaveSentMailsInSentFolder(Session session, ArrayList<FBMSString> postData, HTTPProcessing httpProcessing) throws Throwable {
		// Returns the account's setting as a single boolean element.
		sendResponse("getSaveSentMailsInSentFolder", "save", MailServiceAccount.getSaveSentMailsInSentFolder(Session.getAccount(session)), httpProcessing);
	}

	/**
	 * getAddRecipientsOfSentMailsToAddressBookService: sessionID -> add
	 */
	private static void handleGetAddRecipientsOfSentMailsToAddressBook(Session session, ArrayList<FBMSString> postData, HTTPProcessing httpProcessing) throws Throwable {
		// Like the previous service, returns the account's setting as a single boolean element.
		sendResponse("getAddRecipientsOfSentMailsToAddressBook", "add", MailServiceAccount.getAddRecipientsOfSentMailsToAddressBook(Session.getAccount(session)), httpProcessing);
	}
}
