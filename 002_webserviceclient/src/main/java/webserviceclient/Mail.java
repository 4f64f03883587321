/*
 * Holds one email's header fields, status flags and lazily parsed parts, and turns raw message
 * text into that state. A message enters either from a file (parseMailByFile) or from a byte
 * buffer that may be zlib-compressed (parseMailByContentBuffer via inflate). A header reader
 * copies selected fields into the Mail and collects MIME boundary strings and the first part's
 * attributes, then parseMail walks the body and splits it at those boundaries into MailPart
 * objects. The content-ID and content-location registries exist only during one parse;
 * hasBeenParsed is set only when a parse completes. Most accessors are static methods taking the
 * Mail as their last parameter, and the flag setters mirror changes into an attached table row.
 */
package webserviceclient;

import java.awt.Image;
import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TreeMap;
import java.util.Vector;
import java.util.zip.Inflater;

public class Mail implements Comparable<Mail>{

	/**
	 * Field-type codes returned by getFieldType and getFieldTypeFullHeader and dispatched in the
	 * setHeaderFieldData switches; unknownLine (-1) means the current header field, including its
	 * folded continuation lines, is ignored.
	 */
	private static final int unknownLine = -1;
	private static final int messageIDLine = 0;
	private static final int fromLine = 1;
	private static final int toLine = 2;
	private static final int ccLine = 3;
	private static final int bccLine = 4;
	private static final int dateLine = 5;
	private static final int subjectLine = 6;
	private static final int contentTypeLine = 7;
	private static final int replyToLine = 8;
	private static final int dispositionNotificationLine = 9;
	private static final int contentTransferEncodingLine = 10;

	/**
	 * Length of the word "boundary" (8), so findNewBoundary starts looking for '=' right after the
	 * matched word.
	 */
	private static final int boundaryLength = "boundary".length();

	/**
	 * Builds a Mail from a stored message file and parses it at once; with no parent folder set,
	 * parseMailByFile takes the full-header route, so sender, recipients, subject and date all
	 * come from the file itself.
	 */
	public static Mail construct(File mailFile, boolean blockImages) {
		Mail mail = new Mail();
		mail.mailFile = mailFile;
		mail.blockImages = blockImages;
		long size = mailFile.length();
		// Initial builder capacity is half the file length, e.g. a 10,000-byte file gives 5,000.
		FBMSStringBuilder sb = FBMSStringBuilder.construct(((int) size) >>> 1);
		mail.mailSize = FBMSSize.construct(size);
		parseMailByFile(sb, mail);
		return mail;
	}

	/**
	 * Builds a Mail from already known metadata without reading any content, so hasBeenParsed
	 * stays false and parsing happens lazily later. Null strings become "" so the isEmpty checks
	 * elsewhere never meet null; sb is only scratch space.
	 */
	public static Mail construct(FBMSStringBuilder sb, MailFolder parentFolder, String senderAdd, String sender, String recipientAdd, String rcpt, String to,
		String cc, String bcc, String replyTo, String dispoTo, String subj, long dateTime,
			int size, boolean replied, boolean forwarded, boolean read, ArrayList<Attachment> attachments,
			String mailID) {
		Mail mail = new Mail();
		mail.parentFolder = parentFolder;
		mail.wasReplied = replied;
		mail.wasForwarded = forwarded;
		mail.wasRead = read;
		mail.hasAttachments = attachments != null && !attachments.isEmpty();
		if (mail.hasAttachments) {
			mail.attachments = new ArrayList<MailPart>();
			for (Attachment att : attachments) {
				// Each part gets its list position as index (0, 1, 2 ...), which getMailPart later
				// uses to match it to the part produced by a real parse.
				mail.attachments.add(MailPart.construct(att, mail.attachments.size(), sb, mail));
			}
		}
		mail.senderAddress = MailAddress.construct(senderAdd);
		mail.sender = sender == null ? "" : sender;
		if (!mail.sender.isEmpty()) {
			sb.setLength(0);
			sb.append(sender).append(" ").append("<").append(MailAddress.getUmlautAddress(mail.senderAddress)).append(">");
			mail.senderAndSenderAddress = sb.toString();
		} else {
			mail.senderAndSenderAddress = MailAddress.getUmlautAddress(mail.senderAddress);
		}
		mail.recipientAddress = recipientAdd;
		mail.recipient = rcpt == null ? "" : rcpt;
		mail.to = to == null ? "" : to;
		mail.cc = cc == null ? "" : cc;
		mail.bcc = bcc == null ? "" : bcc;
		mail.replyToField = replyTo == null ? "" : replyTo;
		mail.dispositionNotificationField = dispoTo == null ? "" : dispoTo;
		mail.subject = subj == null ? "" : subj;
		mail.dateTime = FBMSDateTime.construct(dateTime, 0);
		mail.mailSize = FBMSSize.construct(size);
		mail.mailID = mailID;
		return mail;
	}

	/**
	 * Builds an outgoing Mail from composed text; the size is the byte count of the stored buffer,
	 * not the character count of the text.
	 */
	public static Mail construct(FBMSStringBuilder content, MailAddress senderAddress, HashSet<MailAddress> recipients) {
		Mail mail = new Mail();
		mail.content = FBMSByteArrayBuilder.construct(FBMSStringBuilder.getBufferUTF8(content));
		mail.mailSize = FBMSSize.construct(FBMSByteArrayBuilder.getSize(mail.content));
		mail.senderAddress = senderAddress;
		mail.recipients = recipients;
		return mail;
	}

	@Override
	public String toString() {
		return subject;
	}

	/**
	 * Re-parses the stored file with images allowed. Attachments and text parts are cleared first,
	 * so they stay empty if the file cannot be read; mailFile must already be set.
	 */
	public static void reparseMailAndDownloadImages(Mail mail) {
		mail.blockImages = false;
		mail.attachments = null;
		mail.textPlainPart = mail.textHTMLPart = null;
		parseMailByFile(FBMSStringBuilder.construct(((int) mail.mailFile.length()) >>> 1), mail);
	}

	/**
	 * Matches the search text against sender, To, Cc, Bcc, subject and the string forms of date
	 * and size, stopping at the first field that contains it.
	 */
	public static boolean mailMatchesSearchString(String searchStringToLower, Mail mail) {
		return GeneralHelper.containsIgnoreCase(mail.senderAndSenderAddress, searchStringToLower)
			|| GeneralHelper.containsIgnoreCase(mail.to, searchStringToLower)
			|| GeneralHelper.containsIgnoreCase(mail.cc, searchStringToLower)
			|| GeneralHelper.containsIgnoreCase(mail.bcc, searchStringToLower)
			|| GeneralHelper.containsIgnoreCase(mail.subject, searchStringToLower)
			|| GeneralHelper.containsIgnoreCase(mail.dateTime.toString(), searchStringToLower)
			|| GeneralHelper.containsIgnoreCase(mail.mailSize.toString(), searchStringToLower);
	}

	/**
	 * Lazily created list; it and the content-ID and content-location maps live only for one
	 * parse, since parseMail sets them to null at its end.
	 */
	public static void addMailPartWithContentIDOrContentLocationAndUnknownContentType(MailPart mailPart, Mail mail) {
		if (mail.mailPartsWithContentIDOrContentLocationAndUnknownContentType == null) {
			mail.mailPartsWithContentIDOrContentLocationAndUnknownContentType = new ArrayList<MailPart>();
		}
		mail.mailPartsWithContentIDOrContentLocationAndUnknownContentType.add(mailPart);
	}

	/**
	 * A later part with the same content location replaces the earlier one, so the last registered
	 * part wins.
	 */
	public static void addMailPartWithContentLocation(String contentLocation, MailPart mailPart, Mail mail) {
		if (mail.mailPartsWithContentLocation == null) {
			mail.mailPartsWithContentLocation = new HashMap<String, MailPart>();
		}
		mail.mailPartsWithContentLocation.put(contentLocation, mailPart);
	}

	/**
	 * Returns null both when no part has this location and when the map does not exist, for
	 * instance after parseMail has cleared it.
	 */
	public static MailPart getMailPartByContentLocation(String contentLocation, Mail mail) {
		if (mail.mailPartsWithContentLocation == null) {
			return null;
		}
		return mail.mailPartsWithContentLocation.get(contentLocation);
	}

	/**
	 * Unlike the content-ID and content-location maps, this map is not cleared by parseMail, so
	 * its entries persist across parses.
	 */
	public static void addMailPartWithURL(String url, MailPart mailPart, Mail mail) {
		if (mail.mailPartsWithURL == null) {
			mail.mailPartsWithURL = new HashMap<String, MailPart>();
		}
		mail.mailPartsWithURL.put(url, mailPart);
	}

	public static void addMailPartWithContentID(String contentID, MailPart mailPart, Mail mail) {
		if (mail.mailPartsWithContentID == null) {
			mail.mailPartsWithContentID = new HashMap<String, MailPart>();
		}
		mail.mailPartsWithContentID.put(contentID, mailPart);
	}

	public static MailPart getMailPartByContentID(String contentID, Mail mail) {
		if (mail.mailPartsWithContentID == null) {
			return null;
		}
		return mail.mailPartsWithContentID.get(contentID);
	}

	public static MailPart getMailPartByURL(String url, Mail mail) {
		if (mail.mailPartsWithURL == null) {
			return null;
		}
		return mail.mailPartsWithURL.get(url);
	}

	/**
	 * The mail list row linked to this Mail; the flag setters write into positions 0 to 3 of it.
	 */
	public static Vector getAccordingRowInMailList(Mail mail) {
		return mail.accordingRowInMailList;
	}

	/**
	 * Builds a search-result row whose first four columns (replied, read, forwarded, attachments)
	 * use the same positions the flag setters write into accordingRowInMailList. Then follow the
	 * correspondent, the Mail itself, date, size and folder name.
	 */
	public static Vector createSearchTableRow(Mail mail) {
		Vector row = new Vector();
		row.add(getWasReplied(mail));
		row.add(getWasRead(mail));
		row.add(getWasForwarded(mail));
		row.add(getHasAttachments(mail));
		String folderName = MailFolder.getFolderName(mail.parentFolder);
		// In the "Sent" and "Drafts" folders the correspondent column shows the recipient rather
		// than the sender; the names are compared exactly, case included.
		if (folderName.equals("Sent") || folderName.equals("Drafts")) {
			row.add(getRecipientOrRecipientAddress(mail));
		} else {
			row.add(getSenderOrSenderAddress(mail));
		}
		row.add(mail);
		row.add(getMailDate(mail));
		row.add(getMailSize(mail));
		row.add(folderName);
		return row;
	}

	public static void setAccordingRowInMailList(Vector accordingRowInMailList, Mail mail) {
		mail.accordingRowInMailList = accordingRowInMailList;
	}

	/**
	 * Downloads and stores the file on first use; getMailFileOrNull below never triggers a
	 * download.
	 */
	public static File getMailFile(Mail mail) {
		if (mail.mailFile == null) {
			mail.mailFile = GeneralHelper.downloadMailAndSaveToFile(false, mail);
		}
		return mail.mailFile;
	}
	
	public static File getMailFileOrNull(Mail mail) {
		return mail.mailFile;
	}

	public static void setMailFile(File file, Mail mail) {
		mail.mailFile = file;
	}

	public static void setMailID(String mailID, Mail mail) {
		mail.mailID = mailID;
	}

	public static MailFolder getParentFolder(Mail mail) {
		return mail.parentFolder;
	}

	public static void setParentFolder(MailFolder parentFolder, Mail mail) {
		mail.parentFolder = parentFolder;
	}

	public static String getSubject(Mail mail) {
		return mail.subject;
	}

	/**
	 * Display name if present, otherwise the address in string form.
	 */
	public static String getSenderOrSenderAddress(Mail mail) {
		if (!mail.sender.isEmpty()) {
			return mail.sender;
		} else {
			return mail.senderAddress.toString();
		}
	}

	/**
	 * Rebuilds the combined "Name <address>" string on demand when it is empty, as for a Mail made
	 * by the outgoing constructor.
	 */
	public static String getSenderAndSenderAddress(Mail mail) {
		if (mail.senderAndSenderAddress.isEmpty()) {
			assembleSenderAndSenderAddress(mail, FBMSStringBuilder.construct());
		}
		return mail.senderAndSenderAddress;
	}

	public static String getSender(Mail mail) {
		return mail.sender;
	}

	public static MailAddress getSenderAddress(Mail mail) {
		return mail.senderAddress;
	}

	public static String getRecipientAddress(Mail mail) {
		return mail.recipientAddress;
	}

	public static String getRecipient(Mail mail) {
		return mail.recipient;
	}

	/**
	 * Display name if present, otherwise the recipient address string.
	 */
	public static String getRecipientOrRecipientAddress(Mail mail) {
		if (!mail.recipient.isEmpty()) {
			return mail.recipient;
		} else {
			return mail.recipientAddress.toString();
		}
	}

	public static String getMailID(Mail mail) {
		return mail.mailID;
	}

	public static FBMSDateTime getMailDate(Mail mail) {
		return mail.dateTime;
	}

	public static String getTo(Mail mail) {
		return mail.to;
	}

	public static String getCC(Mail mail) {
		return mail.cc;
	}

	public static String getBCC(Mail mail) {
		return mail.bcc;
	}

	public static boolean getHasReplyToField(Mail mail) {
		return !mail.replyToField.isEmpty();
	}

	public static String getReplyToField(Mail mail) {
		return mail.replyToField;
	}

	public static boolean getHasDispositionNotificationField(Mail mail) {
		return !mail.dispositionNotificationField.isEmpty();
	}

	public static String getDispositionNotificationField(Mail mail) {
		return mail.dispositionNotificationField;
	}

	public static String getMessageIDHeaderField(Mail mail) {
		return mail.messageIDField;
	}

	/**
	 * Lazy parse entry: makes sure a file exists, then prefers a pending contentBuffer over the
	 * file. Either way the form's attachments popup menu is reset so it is rebuilt from the new
	 * attachments.
	 */
	private static void parseMail(Mail mail, boolean blockImages) {
		mail.blockImages = blockImages;
		if (mail.mailFile == null) {
			mail.mailFile = GeneralHelper.downloadMailAndSaveToFile(true, mail);
		}
		// Checking and clearing contentBuffer under the Mail's monitor, as parseMailAndGetContent
		// also does, keeps these two paths from both consuming the same buffer; the buffer is
		// parsed once and then dropped.
		synchronized (mail) {
			if (mail.contentBuffer != null) {
				parseMailByContentBuffer(FBMSStringBuilder.construct(mail.contentBuffer.length >>> 1), mail);
				mail.contentBuffer = null;
				WebServiceClientForm.setAttachmentsPopupMenuNull(WebServiceClientForm.webServiceClientForm);
				return;
			}
		}
		if (mail.mailFile != null) {
			parseMailByFile(FBMSStringBuilder.construct(((int) mail.mailFile.length()) >>> 1), mail);
		}
		WebServiceClientForm.setAttachmentsPopupMenuNull(WebServiceClientForm.webServiceClientForm);
	}

	/**
	 * Parses the given bytes at once with images allowed; the buffer stays in the field, so a
	 * later parseMail can parse it again.
	 */
	public static void setContentBufferAndParseMail(byte[] contentBuffer, Mail mail) {
		mail.blockImages = false;
		mail.contentBuffer = contentBuffer;
		parseMailByContentBuffer(FBMSStringBuilder.construct(mail.contentBuffer.length >>> 1), mail);
	}

	/**
	 * Tries zlib decompression (Inflater with nowrap false expects the zlib header). The output
	 * chunk is at least 10,240 bytes or the input length. The loop ends when the stream finishes
	 * or inflate yields 0 bytes. The inflated data is used only if the stream reached its end;
	 * otherwise, or on any exception, the raw buffer is read as it is, so compressed and plain
	 * buffers both work.
	 */
	private static FBMSBufferedInputStreamReader inflate(byte[] buffer) {
		try {
			Inflater inflater = new Inflater(false);
			inflater.setInput(buffer);
			byte[] inflBuffer = GeneralHelper.tryGetBuffer(Math.max(10240, buffer.length));
			FBMSByteArrayBuilder fbmsAB = FBMSByteArrayBuilder.construct(inflBuffer.length);
			while (!inflater.finished()) {
				int count = inflater.inflate(inflBuffer);
				if (count == 0) {
					break;
				}
				FBMSByteArrayBuilder.write(inflBuffer, 0, count, fbmsAB);
			}
			inflater.end();
			if (inflater.finished()) {
				return FBMSByteArrayBuilder.getFBMSBufferedInputStreamReader(fbmsAB);
			}
		} catch (Throwable t) {
		}
		return FBMSBufferedInputStreamReader.construct3(buffer);
	}

	/**
	 * Mails with a parent folder already carry sender, recipients, subject and date from the
	 * listing constructor, so only the remaining fields are read; mails without one read the full
	 * header. Errors are shown in a dialog rather than thrown, and the mail then stays unparsed.
	 */
	private static void parseMailByContentBuffer(FBMSStringBuilder sb, Mail mail) {
		try {
			FBMSBufferedInputStreamReader fbmsBR = inflate(mail.contentBuffer);
			HashSet<String> boundaries = new HashSet<String>();
			MailPart initialMailPart = MailPart.construct();
			if (Mail.getParentFolder(mail) != null) {
				readMailHeaderIn(sb, fbmsBR, boundaries, initialMailPart, mail);
			} else {
				readFullMailHeaderIn(sb, fbmsBR, boundaries, initialMailPart, mail);
			}
			parseMail(sb, fbmsBR, boundaries, initialMailPart, mail);
		} catch (Throwable ex) {
			if (mail.mailFile == null) {
				GeneralHelper.showErrorMessage(null, "parseMail", ex);
			} else {
				GeneralHelper.showErrorMessage(null, "parseMail: " + mail.mailFile.getPath(), ex);
			}
		}
	}

	/**
	 * Same flow as parseMailByContentBuffer but reading the stored file; the stream is closed
	 * afterwards whether parsing succeeded or not.
	 */
	private static void parseMailByFile(FBMSStringBuilder sb, Mail mail) {
		FileInputStream fs = null;
		try {
			fs = new FileInputStream(mail.mailFile);
			FBMSBufferedInputStreamReader fbmsBR = FBMSBufferedInputStreamReader.construct4(fs, mail.mailFile.length());
			HashSet<String> boundaries = new HashSet<String>();
			MailPart initialMailPart = MailPart.construct();
			if (Mail.getParentFolder(mail) != null) {
				readMailHeaderIn(sb, fbmsBR, boundaries, initialMailPart, mail);
			} else {
				readFullMailHeaderIn(sb, fbmsBR, boundaries, initialMailPart, mail);
			}
			parseMail(sb, fbmsBR, boundaries, initialMailPart, mail);
		} catch (Throwable ex) {
			GeneralHelper.showErrorMessage(null, "parseMail: " + mail.mailFile.getPath(), ex);
		}
		try {
			fs.close();
		} catch (Throwable t) {
		}
	}

	/**
	 * Maps a header line's lowercased name to a field code and loads the value after the name and
	 * the next character, trimmed, into sb. If the name comes back as "subject", "Subject:  Hi "
	 * leaves "Hi". Already filled fields are not matched again, so only their first occurrence
	 * counts (From is tested against the emptyMailAddress sentinel, Date against a null dateTime).
	 * Reply-To and the two content lines have no such guard. The content lines keep the whole
	 * line, because boundary and attribute scanning read it in full.
	 */
	private static int getFieldTypeFullHeader(String line, Mail mail, FBMSStringBuilder sb) {
		String lineStartToLower = GeneralHelper.getLineStartToLower(line);
		if (mail.senderAddress == MailAddress.emptyMailAddress && lineStartToLower.equals("from")) {
			FBMSStringBuilder.resetAndAppend(line.substring(lineStartToLower.length() + 1).trim(), sb);
			return fromLine;
		} else if (mail.messageIDField.isEmpty() && lineStartToLower.equals("message-id")) {
			FBMSStringBuilder.resetAndAppend(line.substring(lineStartToLower.length() + 1).trim(), sb);
			return messageIDLine;
		} else if (mail.to.isEmpty() && lineStartToLower.equals("to")) {
			FBMSStringBuilder.resetAndAppend(line.substring(lineStartToLower.length() + 1).trim(), sb);
			return toLine;
		} else if (mail.cc.isEmpty() && lineStartToLower.equals("cc")) {
			FBMSStringBuilder.resetAndAppend(line.substring(lineStartToLower.length() + 1).trim(), sb);
			return ccLine;
		} else if (mail.bcc.isEmpty() && lineStartToLower.equals("bcc")) {
			FBMSStringBuilder.resetAndAppend(line.substring(lineStartToLower.length() + 1).trim(), sb);
			return bccLine;
		} else if (mail.dateTime == null && lineStartToLower.equals("date")) {
			FBMSStringBuilder.resetAndAppend(line.substring(lineStartToLower.length() + 1).trim(), sb);
			return dateLine;
		} else if (mail.subject.isEmpty() && lineStartToLower.equals("subject")) {
			FBMSStringBuilder.resetAndAppend(line.substring(lineStartToLower.length() + 1).trim(), sb);
			return subjectLine;
		} else if (lineStartToLower.equals("reply-to")) {
			FBMSStringBuilder.resetAndAppend(line.substring(lineStartToLower.length() + 1).trim(), sb);
			return replyToLine;
		} else if (mail.dispositionNotificationField.isEmpty() && lineStartToLower.equals("disposition-notification-to")) {
			FBMSStringBuilder.resetAndAppend(line.substring(lineStartToLower.length() + 1).trim(), sb);
			return dispositionNotificationLine;
		} else if (lineStartToLower.equals("content-type")) {
			FBMSStringBuilder.resetAndAppend(line, sb);
			return contentTypeLine;
		} else if (lineStartToLower.equals("content-transfer-encoding")) {
			FBMSStringBuilder.resetAndAppend(line, sb);
			return contentTransferEncodingLine;
		}
		return unknownLine;
	}

	/**
	 * Only reads the relevant area and extracts the relevant fields
	 */
	private static void readFullMailHeaderIn(FBMSStringBuilder readBuffer, FBMSBufferedInputStreamReader fbmsBR, HashSet<String> boundaries, MailPart initialMailPart, Mail mail) throws Throwable {
		// Reads up to the blank line that ends the header, or to end of input. A line starting
		// with whitespace or a control character continues the current field and is appended as
		// is, so "Subject: Hello" followed by " world" yields "Hello world". Under an unknown
		// field such lines are dropped. A field is applied only when the next field starts, or
		// after the loop, because only then is all its folded text known.
		int fieldType = -1;
		String line;
		FBMSStringBuilder fieldBuffer = FBMSStringBuilder.construct();
		while (((line = FBMSBufferedInputStreamReader.readLine(readBuffer, fbmsBR)) != null) && !line.isEmpty()) {
			if (line.charAt(0) <= ' ') {
				if (fieldType == unknownLine) {
					continue;
				}
				// folded continuation of the current field
				fieldBuffer.append(line);
				continue;
			}
			if (fieldType != unknownLine) {
				// The value is taken as a String first, because fieldBuffer is then reused as
				// scratch space by the setter and refilled by the next getFieldTypeFullHeader
				// call.
				setHeaderFieldDataFullHeader(fieldBuffer.toString(), fieldType, boundaries, initialMailPart, mail, fieldBuffer);
			}
			fieldType = getFieldTypeFullHeader(line, mail, fieldBuffer);
		}
		if (fieldType != unknownLine) {
			setHeaderFieldDataFullHeader(fieldBuffer.toString(), fieldType, boundaries, initialMailPart, mail, fieldBuffer);
		}
	}

	private static void setHeaderFieldDataFullHeader(String line, int fieldType, HashSet<String> boundaries, MailPart initialMailPart, Mail mail, FBMSStringBuilder sb) {
		switch (fieldType) {
			case messageIDLine:
				mail.messageIDField = line;
				return;
			case fromLine:
				// The address is extracted from the whole From value and the display name from the
				// text before '<'; the combined string is rebuilt from both.
				mail.senderAddress = MailAddress.construct(GeneralHelper.getMailAdFromLine(line));
				mail.sender = getSenderOrRecipientName(line, sb);
				assembleSenderAndSenderAddress(mail, sb);
				return;
			case toLine:
				//decoding needed
				mail.to = GeneralHelper.decodeString(line, true, true, sb);
				return;
			case ccLine:
				//decoding needed
				mail.cc = GeneralHelper.decodeString(line, true, true, sb);
				return;
			case bccLine:
				//decoding needed
				mail.bcc = GeneralHelper.decodeString(line, true, false, sb);
				return;
			case dateLine:
				// The raw date text is kept; if it cannot be parsed the current time is used, so
				// the mail still gets a date.
				mail.dateTimeString = line;
				try {
					//e.g.: Mon, 10 Mar 2014 21:37:18 +0100
					mail.dateTime = FBMSDateTime.construct(GeneralHelper.parseRFC2822DateTimeString(line), 0);
				} catch (Throwable ex) {
					mail.dateTime = FBMSDateTime.construct(System.currentTimeMillis(), 0);
				}
				return;
			case subjectLine:
				//decoding needed
				mail.subject = GeneralHelper.decodeString(line, true, false, sb);
				return;
			// Both content header lines take the same path: any boundary parameter is recorded and
			// the attributes that later set the first part's charset and base64 handling are
			// applied to initialMailPart.
			case contentTypeLine:
			case contentTransferEncodingLine:
				findNewBoundary(line, boundaries, sb);
				MailPart.checkForAttributes(line, initialMailPart, sb);
				return;
			case replyToLine:
				//decoding needed
				mail.replyToField = GeneralHelper.decodeString(line, true, false, sb);
				return;
			case dispositionNotificationLine:
				mail.dispositionNotificationField = line;
				return;
		}
	}

	/**
	 * Reduced selector for mails whose sender, recipients and subject come from folder metadata;
	 * the date is captured only as raw text, guarded by dateTimeString being null, and dateTime is
	 * left unchanged.
	 */
	private static int getFieldType(String line, Mail mail, FBMSStringBuilder sb) {
		String lineStartToLower = GeneralHelper.getLineStartToLower(line);
		if (mail.messageIDField.isEmpty() && lineStartToLower.equals("message-id")) {
			FBMSStringBuilder.resetAndAppend(line.substring(lineStartToLower.length() + 1).trim(), sb);
			return messageIDLine;
		} else if (lineStartToLower.equals("reply-to")) {
			FBMSStringBuilder.resetAndAppend(line.substring(lineStartToLower.length() + 1).trim(), sb);
			return replyToLine;
		} else if (mail.dispositionNotificationField.isEmpty() && lineStartToLower.equals("disposition-notification-to")) {
			FBMSStringBuilder.resetAndAppend(line.substring(lineStartToLower.length() + 1).trim(), sb);
			return dispositionNotificationLine;
		} else if (lineStartToLower.equals("content-type")) {
			FBMSStringBuilder.resetAndAppend(line, sb);
			return contentTypeLine;
		} else if (lineStartToLower.equals("content-transfer-encoding")) {
			FBMSStringBuilder.resetAndAppend(line, sb);
			return contentTransferEncodingLine;
		} else if (mail.dateTimeString == null && lineStartToLower.equals("date")) {
			FBMSStringBuilder.resetAndAppend(line.substring(lineStartToLower.length() + 1).trim(), sb);
			return dateLine;
		}
		return unknownLine;
	}

	/**
	 * Same folding and apply-on-next-field loop as readFullMailHeaderIn, but with the reduced
	 * field selector.
	 */
	private static void readMailHeaderIn(FBMSStringBuilder readBuffer, FBMSBufferedInputStreamReader fbmsBR, HashSet<String> boundaries, MailPart initialMailPart, Mail mail) throws Throwable {
		int fieldType = -1;
		FBMSStringBuilder fieldBuffer = FBMSStringBuilder.construct();
		String line;
		while (((line = FBMSBufferedInputStreamReader.readLine(readBuffer, fbmsBR)) != null) && !line.isEmpty()) {
			if (line.charAt(0) <= ' ') {
				if (fieldType == unknownLine) {
					continue;
				}
				fieldBuffer.append(line);
				continue;
			}
			if (fieldType != unknownLine) {
				setHeaderFieldData(fieldBuffer.toString(), fieldType, boundaries, initialMailPart, mail, fieldBuffer);
			}
			fieldType = getFieldType(line, mail, fieldBuffer);
		}
		if (fieldType != unknownLine) {
			setHeaderFieldData(fieldBuffer.toString(), fieldType, boundaries, initialMailPart, mail, fieldBuffer);
		}
	}

	/**
	 * Here a Date line only fills dateTimeString; the FBMSDateTime set by the listing constructor
	 * is kept.
	 */
	private static void setHeaderFieldData(String line, int fieldType, HashSet<String> boundaries, MailPart initialMailPart, Mail mail, FBMSStringBuilder sb) {
		switch (fieldType) {
			case messageIDLine:
				mail.messageIDField = line;
				return;
			case dateLine:
				mail.dateTimeString = line;
				return;
			case contentTypeLine:
			case contentTransferEncodingLine:
				findNewBoundary(line, boundaries, sb);
				MailPart.checkForAttributes(line, initialMailPart, sb);
				return;
			case replyToLine:
				//decoding needed
				mail.replyToField = GeneralHelper.decodeString(line, true, false, sb);
				return;
			case dispositionNotificationLine:
				mail.dispositionNotificationField = line;
				return;
		}
	}

	private static String getSenderOrRecipientName(String senderOrRcptLine, FBMSStringBuilder sb) {
		int index = senderOrRcptLine.indexOf('<');
		if (index <= 0) {
			return "";
		}
		return GeneralHelper.decodeString(senderOrRcptLine.substring(0, index), true, false, sb).replace("\"", "").trim();
	}

	/**
	 * Clears and overwrites sb, so callers must not rely on its earlier contents.
	 */
	private static void assembleSenderAndSenderAddress(Mail mail, FBMSStringBuilder sb) {
		sb.setLength(0);
		if (!mail.sender.isEmpty()) {
			sb.append(mail.sender).append(' ').append('<').append(MailAddress.getUmlautAddress(mail.senderAddress)).append('>');
			mail.senderAndSenderAddress = sb.toString();
		} else {
			mail.senderAndSenderAddress = MailAddress.getUmlautAddress(mail.senderAddress);
		}
	}

	/**
	 * A line is a delimiter only if it equals "--" plus a known boundary, or that plus "--",
	 * compared exactly. For boundary xyz, "--xyz" and "--xyz--" match but "--xyz " with a trailing
	 * space does not.
	 */
	private static boolean isBoundary(String line, HashSet<String> boundaries) {
		for (String boundary : boundaries) {
			String tmp = "--" + boundary;
			if (line.equals(tmp) || line.equals(tmp + "--")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Matches only the closing form, e.g. "--xyz--" for boundary xyz.
	 */
	private static boolean isFinishingBoundary(String line, HashSet<String> boundaries) {
		for (String boundary : boundaries) {
			if (line.equals("--" + boundary + "--")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Body parser; the reader is positioned just after the header. It starts with the part built
	 * from the top header, so a non-multipart mail's whole body becomes that part's content. In a
	 * multipart mail, any preamble before the first delimiter is stored as that part's content.
	 * hasBeenParsed is set only at the very end, so an exception leaves the mail unparsed.
	 */
	public static void parseMail(FBMSStringBuilder contentSB, FBMSBufferedInputStreamReader fbmsBR, HashSet<String> boundaries, MailPart currentMailPart, Mail mail) throws Throwable {
		String line = "";
		Charset currentCharset;
		mail.attachments = null;
		mail.textPlainPart = null;
		mail.textHTMLPart = null;

		// The body is decoded with the charset from the top header, or ISO-8859-1 when none was
		// found.
		currentCharset = MailPart.getCharset(currentMailPart);
		if (currentCharset == null) {
			currentCharset = GeneralHelper.iso_8859_1Charset;
		}
		FBMSBufferedInputStreamReader.setCharsetAndWrap(currentCharset, fbmsBR);
		FBMSStringBuilder scratchSB = FBMSStringBuilder.construct(150);
		contentSB.setLength(0);
		while ((line = FBMSBufferedInputStreamReader.readLine(fbmsBR)) != null) {
			// At any delimiter the open part is closed: its collected text goes to setRawContent
			// and the buffer is emptied.
			if (line.startsWith("--") && isBoundary(line, boundaries)) {
				if (currentMailPart != null) {
					MailPart.setRawContent(contentSB, currentMailPart, mail);
					contentSB.setLength(0);
					currentMailPart = null;
				}
				// After a closing delimiter no part is open, so lines up to the next delimiter
				// (the epilogue) are skipped.
				if (line.endsWith("--") && isFinishingBoundary(line, boundaries)) {
					continue;
				}
				//text part
				currentMailPart = MailPart.construct();

				// A part's own header lines are decoded as ISO-8859-1 until its charset is known.
				currentCharset = GeneralHelper.iso_8859_1Charset;
				FBMSBufferedInputStreamReader.setCharset(currentCharset, fbmsBR);
				while ((line = FBMSBufferedInputStreamReader.readLine(fbmsBR)) != null) {
					//check, if reading happens till empty line == header of mailpart
					if (!line.isEmpty()) {
						if (line.charAt(0) <= ' ') {
							contentSB.append(line);
						} else {
							contentSB.append(';').append(line);
						}
						// Boundaries of nested multiparts are registered here, so deeper
						// delimiters are recognised further on.
						findNewBoundary(line, boundaries, scratchSB);
						continue;
					}
					// At the blank line ending the part header, the joined text sets the part's
					// attributes and its charset is switched in for the body lines.
					line = contentSB.toString();
					contentSB.setLength(0);
					MailPart.checkForAttributes(line, currentMailPart, scratchSB);
					currentCharset = MailPart.getCharset(currentMailPart);
					if (currentCharset == null) {
						currentCharset = GeneralHelper.iso_8859_1Charset;
					}
					FBMSBufferedInputStreamReader.setCharset(currentCharset, fbmsBR);
					break;
				}
				// Empties the buffer so the part's body starts fresh; if input ends inside a part
				// header, that header text is discarded.
				contentSB.setLength(0);
			} else if (currentMailPart != null) {
				// Base64 lines are trimmed and joined without line breaks; other lines keep CRLF
				// endings.
				if (MailPart.getIsBase64Encoded(currentMailPart)) {
					contentSB.append(line.trim());
				} else {
					contentSB.appendWithCRLF(line);
				}
			}
		}
		// Flushes the last open part when input ends without a closing delimiter.
		if (currentMailPart != null) {
			MailPart.setRawContent(contentSB, currentMailPart, mail);
		}
		//check HTML
		if (mail.textHTMLPart != null) {
			// The HTML part is checked with the mail's blockImages setting; contentSB and
			// scratchSB serve only as scratch space here.
			MailPart.checkHTML(contentSB, scratchSB, mail.blockImages, mail.textHTMLPart, mail);
		}
		//check for content IDs and unknown content types
		if (mail.mailPartsWithContentIDOrContentLocationAndUnknownContentType != null
			&& !mail.mailPartsWithContentIDOrContentLocationAndUnknownContentType.isEmpty()) {
			for (MailPart mailPart : mail.mailPartsWithContentIDOrContentLocationAndUnknownContentType) {
				// Parts registered with a content ID or location and an unknown type that are not
				// marked as referenced get separate handling.
				if (!MailPart.getIsReferenced(mailPart)) {
					MailPart.handleUnknownContentTypeUnreferenced(mailPart, scratchSB, mail);
				}
			}
		}
		// Lookup registries are valid only during a parse and are dropped here; mailPartsWithURL
		// is kept.
		mail.mailPartsWithContentIDOrContentLocationAndUnknownContentType = null;
		mail.mailPartsWithContentLocation = null;
		mail.mailPartsWithContentID = null;
		mail.hasBeenParsed = true;
	}

	/**
	 * Loads the stored file's bytes into contentBuffer. With no file yet it downloads one instead
	 * and clears the text parts, leaving contentBuffer unchanged. Read errors close the stream and
	 * are rethrown wrapped.
	 */
	private static void loadMailIntoContentBuffer(Mail mail) throws Throwable {
		if (mail.mailFile == null) {
			mail.mailFile = GeneralHelper.downloadMailAndSaveToFile(true, mail);
			mail.textPlainPart = null;
			mail.textHTMLPart = null;
			return;
		}
		FileInputStream fs = null;
		try {
			fs = new FileInputStream(mail.mailFile);
			mail.contentBuffer = GeneralHelper.readInFile(fs);
		} catch (Throwable ex) {
			try {
				fs.close();
			} catch (Throwable t) {
			}
			throw new Throwable(ex);
		}
		try {
			fs.close();
		} catch (Throwable t) {
		}
	}

	/**
	 * Returns the whole raw message text and records the header, preferring a pending
	 * contentBuffer, which is consumed once, over the file. The builder capacity is twice the
	 * buffer length or the file size. This path does not set hasBeenParsed.
	 */
	public static String parseMailAndGetContent(Mail mail) throws Throwable {
		FBMSBufferedInputStreamReader fbmsBR;
		if (mail.mailFile == null) {
			mail.mailFile = GeneralHelper.downloadMailAndSaveToFile(true, mail);
			mail.textPlainPart = null;
			mail.textHTMLPart = null;
		}
		synchronized (mail) {
			if (mail.contentBuffer != null) {
				fbmsBR = inflate(mail.contentBuffer);
				FBMSStringBuilder sb = FBMSStringBuilder.construct(mail.contentBuffer.length * 2);
				mail.contentBuffer = null;
				return parseMailAndGetContent(sb, mail, fbmsBR);
			}
		}
		String mailContent;
		FileInputStream fs = null;
		try {
			fs = new FileInputStream(mail.mailFile);
			long size = mail.mailFile.length();
			fbmsBR = FBMSBufferedInputStreamReader.construct4(fs, size);
			mailContent = parseMailAndGetContent(FBMSStringBuilder.construct((int) size), mail, fbmsBR);
		} catch (Throwable ex) {
			try {
				fs.close();
			} catch (Throwable t) {
			}
			throw new Throwable(ex);
		}
		try {
			fs.close();
		} catch (Throwable t) {
		}
		return mailContent;
	}

	/**
	 * Rebuilds the full message as one string while switching the decoding charset where needed.
	 * The top header is read as ISO-8859-1, the body with the header's charset, each part header
	 * as ISO-8859-1 and each part body with its own charset. Every line, including delimiters, is
	 * appended with CRLF.
	 */
	private static String parseMailAndGetContent(FBMSStringBuilder contentSB, Mail mail, FBMSBufferedInputStreamReader fbmsBR) throws Throwable {
		HashSet<String> boundaries = new HashSet<String>();
		String line;
		Charset currentCharset;
		Charset charsetFoundInHeader = null;

		currentCharset = GeneralHelper.iso_8859_1Charset;
		FBMSBufferedInputStreamReader.setCharsetAndWrap(currentCharset, fbmsBR);
		boolean headerRead = false;
		FBMSStringBuilder headerSB = FBMSStringBuilder.construct(150);
		FBMSStringBuilder boundarySB = FBMSStringBuilder.construct(150);
		contentSB.setLength(0);
		while ((line = FBMSBufferedInputStreamReader.readLine(fbmsBR)) != null) {
			contentSB.appendWithCRLF(line);
			if (line.isEmpty()) {
				if (!headerRead) {
					if (charsetFoundInHeader != null) {
						currentCharset = charsetFoundInHeader;
					} else {
						currentCharset = GeneralHelper.iso_8859_1Charset;
					}
					FBMSBufferedInputStreamReader.setCharset(currentCharset, fbmsBR);
					headerRead = true;
					// The header text, up to and including the first blank line, is stored for
					// getHeader.
					mail.header = contentSB.toString();
				}
				continue;
			}
			if (!headerRead) {
				findNewBoundary(line, boundaries, headerSB);
				// The first charset found in any top-header line wins.
				if (charsetFoundInHeader == null) {
					charsetFoundInHeader = MailPart.getCharset(line);
				}
				continue;
			}
			//text part
			if (line.startsWith("--")) {
				if (isBoundary(line, boundaries)) {
					// A closing delimiter leaves the current charset unchanged.
					if (!line.endsWith("--")) {
						currentCharset = GeneralHelper.iso_8859_1Charset;
						FBMSBufferedInputStreamReader.setCharset(currentCharset, fbmsBR);
						boundarySB.setLength(0);
						while ((line = FBMSBufferedInputStreamReader.readLine(fbmsBR)) != null) {
							contentSB.appendWithCRLF(line);
							if (line.isEmpty()) {
								// At the end of a part header the joined header text is searched
								// for a charset, defaulting to ISO-8859-1.
								line = boundarySB.toString();
								//check the buffer for attributes
								currentCharset = MailPart.getCharset(line);
								if (currentCharset == null) {
									currentCharset = GeneralHelper.iso_8859_1Charset;
								}
								FBMSBufferedInputStreamReader.setCharset(currentCharset, fbmsBR);
								break;
							}
							if (line.charAt(0) <= ' ') {
								boundarySB.append(line);
							} else {
								boundarySB.append(';').append(line);
							}
							findNewBoundary(line, boundaries, headerSB);
						}
					}
				}
			}
		}
		return contentSB.toString();
	}

	/**
	 * Further text/plain parts are appended to the first one instead of replacing it.
	 */
	public static void setTextPlainPart(MailPart part, Mail mail) {
		if (mail.textPlainPart != null) {
			MailPart.concatPlainMailParts(mail.textPlainPart, part);
		} else {
			mail.textPlainPart = part;
		}
	}

	/**
	 * Further text/html parts are appended to the first one instead of replacing it.
	 */
	public static void setTextHTMLPart(MailPart part, Mail mail) {
		if (mail.textHTMLPart != null) {
			MailPart.concatHTMLMailParts(mail.textHTMLPart, part);
		} else {
			mail.textHTMLPart = part;
		}
	}

	/**
	 * Parses lazily with the stored blockImages setting; the result is null when no attachments
	 * were found or parsing failed.
	 */
	public static ArrayList<MailPart> parseAndGetAttachments(Mail mail) {
		if (!mail.hasBeenParsed) {
			parseMail(mail, mail.blockImages);
		}
		return mail.attachments;
	}

	public static ArrayList<MailPart> getAttachments(Mail mail) {
		return mail.attachments;
	}

	public static void addAttachment(MailPart attachment, Mail mail) {
		if (mail.attachments == null) {
			mail.attachments = new ArrayList<MailPart>();
		}
		mail.attachments.add(attachment);
	}

	/**
	 * Maps a MailPart obtained before parsing, indexed by list position, to the matching part
	 * after parsing. If the list object is unchanged, the same index is used, falling back to the
	 * argument when out of range. If parsing found no attachments, the argument is returned. With
	 * equal counts, the same index is taken.
	 */
	public static MailPart getMailPart(MailPart mailPart, Mail mail) {
		ArrayList<MailPart> attachmentsBeforParsing = mail.attachments;
		if (!mail.hasBeenParsed) {
			parseMail(mail, mail.blockImages);
		}
		if (attachmentsBeforParsing == mail.attachments) {
			int index = MailPart.getIndex(mailPart);
			if (index >= 0 && index < mail.attachments.size()) {
				return mail.attachments.get(index);
			}
			return mailPart;
		}
		if (mail.attachments == null) {
			return mailPart;
		}
		if (attachmentsBeforParsing.size() == mail.attachments.size()) {
			return mail.attachments.get(MailPart.getIndex(mailPart));
		}
		// Otherwise compareMailPart decides: 0 is an exact match returned at once, -1 means not
		// comparable and is skipped, and the smallest remaining difference wins. For differences
		// 40 and 12, the part with 12 is chosen; with equal differences the later part overwrites
		// the earlier in the map.
		long sizeDiff;
		TreeMap<Long, MailPart> candidates = new TreeMap<Long, MailPart>();
		for (MailPart mPart : mail.attachments) {
			sizeDiff = MailPart.compareMailPart(mailPart, mPart);
			if (sizeDiff == 0) {
				return mPart;
			}
			if (sizeDiff == -1) {
				continue;
			}
			candidates.put(sizeDiff, mPart);
		}
		if (candidates.isEmpty()) {
			return mailPart;
		}
		return candidates.firstEntry().getValue();
	}

	/**
	 * After parsing, the real attachment presence overrides the metadata flag and updates column 3
	 * of the list row.
	 */
	public static boolean getHasAttachments(Mail mail) {
		if (mail.hasBeenParsed) {
			boolean hasAttachmentsNow = mail.attachments != null && !mail.attachments.isEmpty();
			if (hasAttachmentsNow != mail.hasAttachments) {
				mail.hasAttachments = hasAttachmentsNow;
				if (mail.accordingRowInMailList != null) {
					mail.accordingRowInMailList.set(3, hasAttachmentsNow);
				}
			}
		}
		return mail.hasAttachments;
	}

	public static boolean getHasBeenParsed(Mail mail) {
		return mail.hasBeenParsed;
	}

	/**
	 * Parses lazily using the block-images setting of the mail's folder in the current session.
	 */
	public static MailPart getTextHTMLPart(Mail mail) {
		if (!mail.hasBeenParsed) {
			parseMail(mail, Session.getBlockImagesInFolder(mail.parentFolder, WebServiceClientForm.getCurrentSession(WebServiceClientForm.webServiceClientForm)));
		}
		return mail.textHTMLPart;
	}

	/**
	 * Same zlib attempt as inflate but returns text: "" for null input, the inflated bytes as
	 * UTF-8 text if the stream finished, else the raw bytes decoded as UTF-8.
	 */
	private static String inflatePlain(byte[] buffer) {
		if (buffer == null) {
			return "";
		}
		try {
			Inflater inflater = new Inflater(false);
			inflater.setInput(buffer);
			byte[] inflBuffer = GeneralHelper.tryGetBuffer(Math.max(10240, buffer.length));
			FBMSByteArrayBuilder fbmsAB = FBMSByteArrayBuilder.construct(inflBuffer.length);
			while (!inflater.finished()) {
				int count = inflater.inflate(inflBuffer);
				if (count == 0) {
					break;
				}
				FBMSByteArrayBuilder.write(inflBuffer, 0, count, fbmsAB);
			}
			inflater.end();
			if (inflater.finished()) {
				return FBMSByteArrayBuilder.decodeToStringWithUTF8(fbmsAB);
			}
		} catch (Throwable t) {
		}
		return new String(buffer, GeneralHelper.utf8Charset);
	}

	/**
	 * Before a full parse, plain text is fetched separately and wrapped as a part; after a parse,
	 * the parse result is returned as it is, possibly null, with no download.
	 */
	public static MailPart getTextPlainPart(Mail mail) {
		if (mail.textPlainPart == null && !mail.hasBeenParsed) {
			mail.textPlainPart = MailPart.constructPlain(inflatePlain(GeneralHelper.downloadMailPlain(mail)));
		}
		return mail.textPlainPart;
	}

	/**
	 * Raw header text, set by parseMailAndGetContent or downloaded on first getHeader call.
	 */
	private String header = null;

	public static String getHeader(Mail mail) {
		if (mail.header == null) {
			mail.header = inflatePlain(GeneralHelper.downloadMailHeader(mail));
		}
		return mail.header;
	}

	public static boolean getIsTextPlainPartNull(Mail mail) {
		return mail.textPlainPart == null;
	}

	/**
	 * Replied and forwarded are only ever switched on here, while read is set either way.
	 */
	public static void updateMailAttributes(boolean wasReplied, boolean wasRead, boolean wasForwarded, Mail currentMail) {
		if (wasReplied) {
			setWasReplied(currentMail);
		}
		setWasRead(wasRead, currentMail);
		if (wasForwarded) {
			setWasForwarded(currentMail);
		}
	}

	/**
	 * Returns early when unchanged, so the folder's unread counter is adjusted once per real
	 * change; column 1 of the row holds the read flag.
	 */
	public static void setWasRead(boolean wasRead, Mail mail) {
		if (mail.wasRead == wasRead) {
			return;
		}
		mail.wasRead = wasRead;
		MailFolder.updateNumberOfUnreadMails(wasRead, mail.parentFolder);
		if (mail.accordingRowInMailList != null) {
			mail.accordingRowInMailList.set(1, wasRead);
		}
	}

	/**
	 * Column 0 of the list row holds the replied flag.
	 */
	public static void setWasReplied(Mail mail) {
		mail.wasReplied = true;
		if (mail.accordingRowInMailList != null) {
			mail.accordingRowInMailList.set(0, true);
		}
	}

	/**
	 * Column 2 of the list row holds the forwarded flag.
	 */
	public static void setWasForwarded(Mail mail) {
		mail.wasForwarded = true;
		if (mail.accordingRowInMailList != null) {
			mail.accordingRowInMailList.set(2, true);
		}
	}

	public static boolean getWasReplied(Mail mail) {
		return mail.wasReplied;
	}

	public static boolean getWasForwarded(Mail mail) {
		return mail.wasForwarded;
	}

	public static boolean getWasRead(Mail mail) {
		return mail.wasRead;
	}

	/**
	 * Finds "boundary" case-insensitively, takes the text after the next '=' up to any ';',
	 * removes quotes and trims. 'Content-Type: multipart/mixed; boundary="abc"; x=1' adds abc; a
	 * boundary already in the set is not added twice.
	 */
	public static void findNewBoundary(String line, HashSet<String> boundaries, FBMSStringBuilder sb) {
		int index = -1;
		String currentBoundary = "";
		if ((index = line.toLowerCase().indexOf("boundary")) >= 0) {
			index = line.indexOf('=', index + boundaryLength);
			currentBoundary = line.substring(index + 1);
			index = currentBoundary.indexOf(';');
			if (index >= 0) {
				currentBoundary = currentBoundary.substring(0, index);
			}
			currentBoundary = currentBoundary.replace("\"", "").trim();
			boundaries.add(currentBoundary);
		}
	}
	/**
	 * Delivery error messages collected for this mail.
	 */
	private ArrayList<String> deliveryErrors = new ArrayList<String>();

	public static void addDeliveryError(String error, Mail mail) {
		mail.deliveryErrors.add(error);
	}

	public static ArrayList<String> getDeliveryErrors(Mail mail) {
		return mail.deliveryErrors;
	}

	/**
	 * Sets the pending buffer that the next parseMail or parseMailAndGetContent consumes.
	 */
	public static void setMailContentBuffer(byte[] buffer, Mail mail) {
		mail.contentBuffer = buffer;
	}

	public static int getFileSizeInBytes(Mail mail) {
		// The byte size is narrowed to int.
		return (int) FBMSSize.getFileSizeInByte(mail.mailSize);
	}

	public static FBMSSize getMailSize(Mail mail) {
		return mail.mailSize;
	}

	/**
	 * Hands the outgoing content to the caller and clears the field, so a second call returns
	 * null.
	 */
	public static FBMSByteArrayBuilder setToNullAndGetMailContent(Mail mail) {
		FBMSByteArrayBuilder ab = mail.content;
		mail.content = null;
		return ab;
	}

	public static HashSet<MailAddress> getRecipients(Mail mail) {
		return mail.recipients;
	}

	public static void setRecipients(HashSet<MailAddress> recipients, Mail mail) {
		mail.recipients = recipients;
	}

	/**
	 * Per-mail image cache keyed by the URL's string form; both access methods lock the map, and a
	 * null mail yields null.
	 */
	public static Image getImage(URL url, Mail mail) {
		if (mail == null) {
			return null;
		}
		Image image;
		synchronized (mail.knownImages) {
			image = mail.knownImages.get(url.toString());
		}
		return image;
	}

	public static void putImage(URL url, Image img, Mail mail) {
		if (mail == null) {
			return;
		}
		synchronized (mail.knownImages) {
			mail.knownImages.put(url.toString(), img);
		}
	}

	@Override
	public int compareTo(Mail o) {
		return subject.compareTo(o.subject);
	}

	private boolean wasReplied = false;
	private boolean wasForwarded = false;
	private boolean wasRead = false;
	private boolean hasAttachments = false;
	/**
	 * Sentinel compared by identity in getFieldTypeFullHeader to tell whether a From line has been
	 * read yet.
	 */
	private MailAddress senderAddress = MailAddress.emptyMailAddress;
	/**
	 * e.g. for line: From: Name <address>, field has: Name <address>
	 */
	private String senderAndSenderAddress = "";
	/**
	 * e.g. for line: From: Name <address>, field has: Name
	 */
	private String sender = "";
	private String recipientAddress = "";
	private String recipient = "";
	private String to = "";
	private String cc = "";
	private String bcc = "";
	private String subject = "";
	/**
	 * Stays null until a Date line is read by the reduced header reader, which takes only the
	 * first one.
	 */
	private String dateTimeString = null;
	/**
	 * Null until set; the full-header reader only accepts a Date line while this is null.
	 */
	private FBMSDateTime dateTime;
	private FBMSSize mailSize;
	private String mailID = "";
	private ArrayList<MailPart> attachments;
	private MailPart textHTMLPart;
	private MailPart textPlainPart;
	private Vector accordingRowInMailList = null;
	private FBMSByteArrayBuilder content = null;
	private HashSet<MailAddress> recipients = null;
	private String dispositionNotificationField = "";
	private String replyToField = "";
	private MailFolder parentFolder;
	private File mailFile;
	private String messageIDField = "";
	private boolean hasBeenParsed = false;
	/**
	 * Pending raw message bytes, possibly zlib-compressed, consumed and cleared by the next lazy
	 * parse.
	 */
	private byte[] contentBuffer = null;
	/**
	 * Images are blocked by default unless a caller turns this off.
	 */
	private boolean blockImages = true;
	/**
	 * Per-parse registries, created lazily by the add methods and cleared by parseMail.
	 */
	private ArrayList<MailPart> mailPartsWithContentIDOrContentLocationAndUnknownContentType;
	private HashMap<String, MailPart> mailPartsWithContentLocation;
	private HashMap<String, MailPart> mailPartsWithContentID;
	private HashMap<String, MailPart> mailPartsWithURL;
	private final HashMap<String, Image> knownImages = new HashMap<String, Image>();
}
