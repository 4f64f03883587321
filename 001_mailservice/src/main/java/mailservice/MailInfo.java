package mailservice;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class MailInfo {
	/**
	 * Field-type codes returned by getFieldTypeFullHeader and dispatched in
	 * setHeaderFieldDataFullHeader; unknownLine makes the header reader skip the field together
	 * with its continuation lines.
	 */
	private static final int unknownLine = -1; 
	private static final int receivedLine = 0;
	private static final int fromLine = 1;
	private static final int toLine = 2;
	private static final int ccLine = 3;
	private static final int bccLine = 4;
	private static final int dateLine = 5;
	private static final int subjectLine = 6;
	private static final int contentTypeLine = 7;
	private static final int contentTransferEncodingLine = 10;
    private static final int dispoToLine = 11;
    private static final int replyToLine = 12;
	
	/**
	 * Null means no From header has been stored yet: getFieldTypeFullHeader classifies a From line
	 * only while this is null, and the raw-bytes construct replaces a remaining null with the
	 * empty string.
	 */
	private FBMSString senderAddress = null;
	private FBMSString sender = FBMSString.emptyString;
	private FBMSString recipientAddress = null;
	private FBMSString recipient = FBMSString.emptyString;
	private FBMSString subject = FBMSString.emptyString;
	private FBMSString dispoTo = FBMSString.emptyString;
    private FBMSString replyTo = FBMSString.emptyString;
	private int fileSizeInBytes = 0;
	/**
	 * -1 means no date was parsed; getMailDate then falls back to getLastModified, and the
	 * full-header parser accepts a Date line only while the value is negative.
	 */
	private long mailDate = -1;
	private File mailFile = null;
	private FBMSString to = FBMSString.emptyString;
	private FBMSString cc = FBMSString.emptyString;
	private FBMSString bcc = FBMSString.emptyString;
	/**
	 * Null when no attachments were found or given; mailMatchesCriteria treats null and empty
	 * alike, and both serializers skip the attachment section when it is null.
	 */
	private Attachment[] attachments = null;
	private FBMSString mailID = FBMSString.emptyString;
	/**
	 * -1 means unset; getLastModified fills it lazily from the ID's GUID timestamp, then from
	 * mailDate, then from the current time.
	 */
	private long lastModified = -1;
	/**
	 * Holds either the zlib-wrapped deflate output of the UTF-8 body text, or the UTF-8 bytes
	 * themselves when the compressed output did not fit into a buffer of the input's size;
	 * mailBodyMatchesCriteria tells the two apart by whether inflation finishes.
	 */
	private byte[] plainTextContent = null;
	/**
	 * Null until a Received or X-Received header yields a public IP, or until the value is taken
	 * from a Mail or from serialized input.
	 */
	private FBMSString firstPublicFromIP = null;
	
	/**
	 * Creates a summary carrying only a timestamp and an IP; every other field keeps its default,
	 * namely empty strings, null addresses and mailDate -1.
	 */
	public static MailInfo construct(long lastModified, FBMSString firstPublicFromIP){
		MailInfo mailInfo = new MailInfo();
		
		mailInfo.lastModified = lastModified;
		mailInfo.firstPublicFromIP = firstPublicFromIP;
		
		return mailInfo;
	}
	
	/**
	 * Fills the summary from an already parsed Mail: each header is fetched through Mail and
	 * decoded, the first recipient is taken from To, then Cc, then Bcc, and the text part's plain
	 * text is deflated into plainTextContent. The shared builder sb is handed to every helper, so
	 * its contents do not survive these calls.
	 */
	public static MailInfo construct(FBMSString id,
			long lastModified, int fileSizeInBytes, File mailFile, Mail mail, FBMSStringBuilder sb){
		
		MailInfo mailInfo = new MailInfo();
		mailInfo.mailID = id;
		mailInfo.lastModified = lastModified;
		mailInfo.fileSizeInBytes = fileSizeInBytes;
		mailInfo.mailFile = mailFile;
		
		mailInfo.firstPublicFromIP = Mail.getFirstPublicFromIP(sb, mail);
		mailInfo.attachments = Mail.getAttachments(sb, mail);
	
		mailInfo.senderAddress = MailAddress.getUmlautAddress(MailAddress.construct(
				FBMSString.getMailAdFromMailHeaderLine(Mail.getHeaderFieldFrom(mail, sb))));

		mailInfo.sender = getSenderOrRecipientName(Mail.getHeaderFieldFrom(mail, sb), sb);
		
		mailInfo.to = FBMSString.decodeString(Mail.getHeaderFieldTo(mail, sb), true, true, sb);
		mailInfo.cc = FBMSString.decodeString(Mail.getHeaderFieldCC(mail, sb), true, true, sb);
		mailInfo.bcc = FBMSString.decodeString(Mail.getHeaderFieldBCC(mail, sb), true, true, sb);
		mailInfo.replyTo = FBMSString.decodeString(Mail.getHeaderFieldReplyTo(mail, sb), true, true, sb);
		mailInfo.dispoTo = MailAddress.getUmlautAddress(MailAddress.construct(
		        FBMSString.getMailAdFromMailHeaderLine(Mail.getHeaderFieldDispoTo(mail, sb))));

		// Must run after to, cc and bcc are assigned, because getFirstRecipientNameAndAddress
		// reads those fields.
		FBMSString recipientNameAndAddress = getFirstRecipientNameAndAddress(mailInfo);
		
		mailInfo.recipientAddress = MailAddress.getUmlautAddress(MailAddress.construct(
				FBMSString.getMailAdFromMailHeaderLine(recipientNameAndAddress)));
				
		mailInfo.recipient = getSenderOrRecipientName(recipientNameAndAddress, sb);
		
		mailInfo.subject = Mail.getDecodedSubject(mail, sb);
		
		// A missing or unparsable Date leaves mailDate at -1, so getMailDate later substitutes the
		// last-modified time.
		try{mailInfo.mailDate = GeneralHelper.parseRFC2822DateTimeString(Mail.getHeaderFieldDate(mail, sb));}catch(Throwable t){}

		// On failure, handleOutOfMemoryError recomputes the plain text and retries the deflate
		// once, but only for an OutOfMemoryError; after any other failure plainTextContent stays
		// null and body searches never match.
		try{deflate(MailPart.getPlainText(sb, Mail.getTextMailPart(sb, mail)),mailInfo);}catch(Throwable t){handleOutOfMemoryError(t, MailPart.getPlainText(sb,Mail.getTextMailPart(sb, mail)), mailInfo);}	
		
		return mailInfo;
	}
	
	/**
	 * Works like the previous overload, except that a space and subjectMarkerToAppend are appended
	 * to the decoded subject.
	 */
	public static MailInfo construct(FBMSString id,
			long lastModified, int fileSizeInBytes, File mailFile, Mail mail, FBMSString subjectMarkerToAppend, FBMSStringBuilder sb){
		
		MailInfo mailInfo = new MailInfo();
		mailInfo.mailID = id;
		mailInfo.lastModified = lastModified;
		mailInfo.fileSizeInBytes = fileSizeInBytes;
		mailInfo.mailFile = mailFile;
		
		mailInfo.firstPublicFromIP = Mail.getFirstPublicFromIP(sb, mail);
		mailInfo.attachments = Mail.getAttachments(sb, mail);
	
		mailInfo.senderAddress = MailAddress.getUmlautAddress(MailAddress.construct(
				FBMSString.getMailAdFromMailHeaderLine(Mail.getHeaderFieldFrom(mail, sb))));

		mailInfo.sender = getSenderOrRecipientName(Mail.getHeaderFieldFrom(mail, sb), sb);
		
		mailInfo.to = FBMSString.decodeString(Mail.getHeaderFieldTo(mail, sb), true, true, sb);
		mailInfo.cc = FBMSString.decodeString(Mail.getHeaderFieldCC(mail, sb), true, true, sb);
		mailInfo.bcc = FBMSString.decodeString(Mail.getHeaderFieldBCC(mail, sb), true, true, sb);
		mailInfo.replyTo = FBMSString.decodeString(Mail.getHeaderFieldReplyTo(mail, sb), true, true, sb);
		mailInfo.dispoTo = MailAddress.getUmlautAddress(MailAddress.construct(
                FBMSString.getMailAdFromMailHeaderLine(Mail.getHeaderFieldDispoTo(mail, sb))));
		
		FBMSString recipientNameAndAddress = getFirstRecipientNameAndAddress(mailInfo);
		
		mailInfo.recipientAddress = MailAddress.getUmlautAddress(MailAddress.construct(
				FBMSString.getMailAdFromMailHeaderLine(recipientNameAndAddress)));
				
		mailInfo.recipient = getSenderOrRecipientName(recipientNameAndAddress, sb);
		
        sb.setLength(0);
        // Builds "decoded subject, space, marker"; for example, subject Hello with marker Spam
        // becomes "Hello Spam".
        sb.append(Mail.getDecodedSubject(mail, sb)).append(' ').append(subjectMarkerToAppend);
        mailInfo.subject = FBMSStringBuilder.toFBMSString(sb);
	
		try{mailInfo.mailDate = GeneralHelper.parseRFC2822DateTimeString(Mail.getHeaderFieldDate(mail, sb));}catch(Throwable t){}
		
		try{deflate(MailPart.getPlainText(sb, Mail.getTextMailPart(sb, mail)),mailInfo);}catch(Throwable t){handleOutOfMemoryError(t, MailPart.getPlainText(sb,Mail.getTextMailPart(sb, mail)), mailInfo);}
		
		return mailInfo;
	}
	
	/**
	 * Builds a summary from given values instead of a parsed mail. The date is the last-modified
	 * time, To holds the recipient's ASCII form, the sender and recipient names stay empty, and
	 * the content is lowercased before it is deflated.
	 */
	public static MailInfo construct(FBMSString id,
			long lastModified, int fileSizeInBytes, File mailFile, FBMSString subject, FBMSString content, MailAddress senderAddress, MailAddress recipientAddress, FBMSStringBuilder sb){
		
		MailInfo mailInfo = new MailInfo();
		mailInfo.mailID = id;
		mailInfo.lastModified = lastModified;
		mailInfo.fileSizeInBytes = fileSizeInBytes;
		mailInfo.mailFile = mailFile;
		mailInfo.attachments = null;
		
		mailInfo.subject = subject;
		mailInfo.senderAddress = MailAddress.getUmlautAddress(senderAddress);
		mailInfo.recipientAddress = MailAddress.getUmlautAddress(recipientAddress);				
		mailInfo.to = MailAddress.getAsciiAddress(recipientAddress);
		mailInfo.mailDate = lastModified;
		try{deflate(content.toLowerCase(),mailInfo);}catch(Throwable t){handleOutOfMemoryError(t,content.toLowerCase(),mailInfo);}
		
		return mailInfo;
	}
	
	/**
	 * Copies another summary's fields under a new ID, file and timestamp. The content array and
	 * the attachments array are shared by reference with originalMailInfo, not copied, and replyTo
	 * and dispoTo are not carried over, so they stay empty.
	 */
	public static MailInfo construct(FBMSString id,
			long lastModified, File mailFile, MailInfo originalMailInfo){
		MailInfo mailInfo = new MailInfo();
		mailInfo.mailID = id;
		mailInfo.lastModified = lastModified;
		mailInfo.mailFile = mailFile;
		
		mailInfo.senderAddress = originalMailInfo.senderAddress;
		mailInfo.sender = originalMailInfo.sender;
		mailInfo.recipientAddress = originalMailInfo.recipientAddress;
		mailInfo.recipient = originalMailInfo.recipient;
		mailInfo.to = originalMailInfo.to;
		mailInfo.cc = originalMailInfo.cc;
		mailInfo.bcc = originalMailInfo.bcc;
		mailInfo.subject = originalMailInfo.subject;
		mailInfo.fileSizeInBytes = originalMailInfo.fileSizeInBytes;
		mailInfo.mailDate = originalMailInfo.mailDate;
		mailInfo.plainTextContent = originalMailInfo.plainTextContent;
		mailInfo.firstPublicFromIP = originalMailInfo.firstPublicFromIP;
		mailInfo.attachments = originalMailInfo.attachments;
		
		return mailInfo;
	}
	
	/**
	 * Parses raw message bytes directly. The size is the buffer length, and
	 * parseMailByContentBufferFullHeader reads the headers and MIME parts. On an OutOfMemoryError
	 * the caches are cleared and the parse reruns on a new reader over the same buffer, so it
	 * starts from the beginning; other failures leave whatever fields were set before the error.
	 */
	public static MailInfo construct(FBMSString id, File mailFile, byte[] buf, FBMSStringBuilder sb){
		MailInfo mailInfo = new MailInfo();
		mailInfo.mailID = id;
		mailInfo.mailFile = mailFile;
		mailInfo.fileSizeInBytes = buf.length;

		try{parseMailByContentBufferFullHeader(sb,FBMSBufferedInputStreamReader.construct6(buf, buf.length), mailInfo);}catch(Throwable t){handleOutOfMemoryErrorFullHeader(t, sb, FBMSBufferedInputStreamReader.construct6(buf, buf.length),mailInfo);}
		
		// Reached when no From header was found; getBAB and the serializers call methods on
		// senderAddress, so it must not stay null.
		if(mailInfo.senderAddress == null){
			mailInfo.senderAddress = FBMSString.emptyString;
		}
		// The recipient fields are derived after parsing, from whichever of To, Cc and Bcc the
		// header reader filled first, in that order.
		FBMSString recipientNameAndAddress = getFirstRecipientNameAndAddress(mailInfo);
		
		mailInfo.recipientAddress = MailAddress.getUmlautAddress(MailAddress.construct(
				FBMSString.getMailAdFromMailHeaderLine(recipientNameAndAddress)));
	    
	    mailInfo.recipient = getSenderOrRecipientName(recipientNameAndAddress, sb);
		
		
		return mailInfo;
	}
	
	/**
	 * Rebuilds a summary from the values appendSerialized writes, taken in the same order. An
	 * empty firstPublicFromIP leaves that field null, and an empty attachmentsString leaves
	 * attachments null.
	 */
	public static MailInfo construct(FBMSString id, File mailFile,
			long lastModified,
			FBMSString sender,
			FBMSString senderAddress,
			FBMSString recipient,
			FBMSString recipientAddress,
			FBMSString subject,
			FBMSString to,
			FBMSString cc,
			FBMSString bcc,
			long mailDate,
			FBMSString attachmentsString,
			int fileSizeInBytes,
			FBMSString firstPublicFromIP,
            FBMSString replyTo,
            FBMSString dispoTo,
			byte[] plainTextContentToLower
			){
		MailInfo mailInfo = new MailInfo();
		mailInfo.mailID = id;
		mailInfo.mailFile = mailFile;
		
		mailInfo.lastModified = lastModified;
		
		mailInfo.sender = sender;
		mailInfo.senderAddress = senderAddress;
		mailInfo.recipient = recipient;
		mailInfo.recipientAddress = recipientAddress;
		mailInfo.subject = subject;
		mailInfo.to = to;
		mailInfo.cc = cc;
		mailInfo.bcc = bcc;
		mailInfo.replyTo = replyTo;
        mailInfo.dispoTo = dispoTo;
		mailInfo.mailDate = mailDate;
		mailInfo.fileSizeInBytes = fileSizeInBytes;		
		mailInfo.plainTextContent = plainTextContentToLower;
		
		if(!firstPublicFromIP.isEmpty()){
			mailInfo.firstPublicFromIP = firstPublicFromIP;
		}
		
		if(!attachmentsString.isEmpty()){
			// attachmentsString holds entries separated by sep3Str, and each entry is a name,
			// sep2Str and a decimal size. For example, entries a.pdf+sep2Str+120 and
			// b.txt+sep2Str+8 yield two attachments of 120 and 8 bytes.
			ArrayList<FBMSString> tmp = FBMSString.nonRegexSplit(attachmentsString, GeneralHelper.sep3Str);
			Attachment[] attachments = new Attachment[tmp.size()];
			for(int i = 0;i < attachments.length;i++){
				ArrayList<FBMSString> attStr = FBMSString.nonRegexSplit(tmp.get(i), GeneralHelper.sep2Str);
				Attachment attachment = new Attachment();
				attachment.nameOrFilename = attStr.get(0);
				attachment.fileSizeInByte = FBMSString.toInt(attStr.get(1));
				attachments[i] = attachment;
			}
			mailInfo.attachments = attachments;
		}
		
		
		return mailInfo;
	}
	
	/**
	 * Overwrites an existing summary in place with deserialized values, following the same rules
	 * as the matching construct overload. An empty attachmentsString or IP keeps the previous
	 * attachments or IP instead of clearing them.
	 */
	public static void update(long lastModified,
			FBMSString sender,
			FBMSString senderAddress,
			FBMSString recipient,
			FBMSString recipientAddress,
			FBMSString subject,
			FBMSString to,
			FBMSString cc,
			FBMSString bcc,
			long mailDate,
			FBMSString attachmentsString,
			int fileSizeInBytes,
			FBMSString firstPublicFromIP,
            FBMSString replyTo,
            FBMSString dispoTo,
			byte[] plainTextContentToLower, MailInfo mailInfoToUpdate
			){
		mailInfoToUpdate.lastModified = lastModified;
		
		mailInfoToUpdate.sender = sender;
		mailInfoToUpdate.senderAddress = senderAddress;
		mailInfoToUpdate.recipient = recipient;
		mailInfoToUpdate.recipientAddress = recipientAddress;
		mailInfoToUpdate.subject = subject;
		mailInfoToUpdate.to = to;
		mailInfoToUpdate.cc = cc;
		mailInfoToUpdate.bcc = bcc;
		mailInfoToUpdate.replyTo = replyTo;
        mailInfoToUpdate.dispoTo = dispoTo;
		mailInfoToUpdate.mailDate = mailDate;
		mailInfoToUpdate.fileSizeInBytes = fileSizeInBytes;		
		mailInfoToUpdate.plainTextContent = plainTextContentToLower;
		
		if(!firstPublicFromIP.isEmpty()){
			mailInfoToUpdate.firstPublicFromIP = firstPublicFromIP;
		}
		
		if(!attachmentsString.isEmpty()){
			ArrayList<FBMSString> tmp = FBMSString.nonRegexSplit(attachmentsString, GeneralHelper.sep3Str);
			Attachment[] attachments = new Attachment[tmp.size()];
			for(int i = 0;i < attachments.length;i++){
				ArrayList<FBMSString> attStr = FBMSString.nonRegexSplit(tmp.get(i), GeneralHelper.sep2Str);
				Attachment attachment = new Attachment();
				attachment.nameOrFilename = attStr.get(0);
				attachment.fileSizeInByte = FBMSString.toInt(attStr.get(1));
				attachments[i] = attachment;
			}
			mailInfoToUpdate.attachments = attachments;
		}
	}
	
	/**
	 * Refreshes a summary from a parsed Mail: lastModified becomes the current time, the size
	 * becomes the given total, and every header field and the deflated text are recomputed as in
	 * construct. firstPublicFromIP is not recomputed.
	 */
	public static void update(int totalDestinationFileSize, Mail mail, FBMSStringBuilder sb, MailInfo mailInfo){
		mailInfo.lastModified = System.currentTimeMillis();
		mailInfo.fileSizeInBytes = totalDestinationFileSize;
		mailInfo.senderAddress = MailAddress.getUmlautAddress(MailAddress.construct(
				FBMSString.getMailAdFromMailHeaderLine(Mail.getHeaderFieldFrom(mail, sb))));

		mailInfo.sender = getSenderOrRecipientName(Mail.getHeaderFieldFrom(mail, sb), sb);
		
		mailInfo.to = FBMSString.decodeString(Mail.getHeaderFieldTo(mail, sb), true, true, sb);
		mailInfo.cc = FBMSString.decodeString(Mail.getHeaderFieldCC(mail, sb), true, true, sb);
		mailInfo.bcc = FBMSString.decodeString(Mail.getHeaderFieldBCC(mail, sb), true, true, sb);
		mailInfo.replyTo = FBMSString.decodeString(Mail.getHeaderFieldReplyTo(mail, sb), true, true, sb);
		mailInfo.dispoTo = MailAddress.getUmlautAddress(MailAddress.construct(
                FBMSString.getMailAdFromMailHeaderLine(Mail.getHeaderFieldDispoTo(mail, sb))));
		
		FBMSString recipientNameAndAddress = getFirstRecipientNameAndAddress(mailInfo);
		
		mailInfo.recipientAddress = MailAddress.getUmlautAddress(MailAddress.construct(
				FBMSString.getMailAdFromMailHeaderLine(recipientNameAndAddress)));
				
		mailInfo.recipient = getSenderOrRecipientName(recipientNameAndAddress, sb);
		
		mailInfo.subject = Mail.getDecodedSubject(mail, sb);
		
		try{mailInfo.mailDate = GeneralHelper.parseRFC2822DateTimeString(Mail.getHeaderFieldDate(mail, sb));}catch(Throwable t){}

		mailInfo.attachments = Mail.getAttachments(sb, mail);
				// Empty plain text returns early in deflate, and a failure before assignment
				// leaves the field untouched, so in both cases the previous plainTextContent is
				// kept rather than cleared.
				try{deflate(MailPart.getPlainText(sb, Mail.getTextMailPart(sb, mail)),mailInfo);}catch(Throwable t){handleOutOfMemoryError(t, MailPart.getPlainText(sb,Mail.getTextMailPart(sb, mail)), mailInfo);}
	}
	
	/**
	 * Retries the full parse once after clearing caches, and only for OutOfMemoryError; any error
	 * in the retry is swallowed, leaving a partly filled summary.
	 */
	private static void handleOutOfMemoryErrorFullHeader(Throwable ex, FBMSStringBuilder sb, FBMSBufferedInputStreamReader fbmsSR, MailInfo mailInfo){
		if(ex instanceof OutOfMemoryError){
			try{GeneralHelper.clearCaches();parseMailByContentBufferFullHeader(sb, fbmsSR, mailInfo);}catch(Throwable t){}
		}else{
			return;
		}
	}
	
	/**
	 * Retries the deflate once after clearing caches, and only for OutOfMemoryError; any error in
	 * the retry is swallowed and plainTextContent keeps its earlier value.
	 */
	private static void handleOutOfMemoryError(Throwable ex, FBMSString plainTextToLower, MailInfo mailInfo){
		if(ex instanceof OutOfMemoryError){
			try{GeneralHelper.clearCaches();deflate(plainTextToLower, mailInfo);}catch(Throwable t){}
		}else{
			return;
		}
	}

	/**
	 * Picks the first name-and-address from To, else from Cc, else from Bcc; with all three empty
	 * it returns the empty string, and getSenderOrRecipientName then yields an empty recipient
	 * name.
	 */
	private static FBMSString getFirstRecipientNameAndAddress(MailInfo mailInfo) {
		if(!mailInfo.to.isEmpty()){
        	return GeneralHelper.extractFirstRecipientNameAndAddress(mailInfo.to);
        }else if(!mailInfo.cc.isEmpty()){
        	return GeneralHelper.extractFirstRecipientNameAndAddress(mailInfo.cc);
        }else if(!mailInfo.bcc.isEmpty()){
        	return GeneralHelper.extractFirstRecipientNameAndAddress(mailInfo.bcc);
        }
		
		return FBMSString.emptyString;
	}

	public static byte[] getPlainTextContent(MailInfo mailInfo){
		return mailInfo.plainTextContent;
	}
	
	/**
	 * Restores the body text and requires every search string to occur in it, ignoring case, so
	 * several terms act as an AND. Null content never matches, any error while inflating falls
	 * back to reading the stored bytes as plain UTF-8, and any error during matching counts as no
	 * match.
	 */
	private static boolean mailBodyMatchesCriteria(ArrayList<FBMSString> messageBodySearchStringsToLower, MailInfo mailInfo){
		if(mailInfo.plainTextContent == null){
			return false;
		}
		
		FBMSString messageBody;
		
		try{

			try{
				   Inflater inflater = new Inflater(false);
				   inflater.setInput(mailInfo.plainTextContent);
				   
				   // The output buffer holds at least 1024 bytes and at least the stored length;
				   // the builder collects output across iterations, so a larger body arrives over
				   // several inflate calls.
				   byte[] buffer = new byte[Math.max(1024,mailInfo.plainTextContent.length)];
				   FBMSByteArrayBuilder fbmsAB = FBMSByteArrayBuilder.construct(buffer.length);
				   
				   while (!inflater.finished()) {
				     int count = inflater.inflate(buffer);
				     // inflate returns 0 when it needs more input or a preset dictionary; breaking
				     // out prevents an endless loop and leaves finished() false, which selects the
				     // plain UTF-8 branch below.
				     if(count == 0){
				    	 break;
				     }
				     FBMSByteArrayBuilder.write(buffer,0,count, fbmsAB);
				   }
				   
				   inflater.end();
				   
				   // content that could not be inflated was stored uncompressed
				   if(inflater.finished()){
					   messageBody = FBMSByteArrayBuilder.decodeToStringWithUTF8(fbmsAB);
				   }else{
					   messageBody = FBMSString.construct(GeneralHelper.utf8Charset.decode(ByteBuffer.wrap(mailInfo.plainTextContent,0,mailInfo.plainTextContent.length)));
				   }
			}catch(Throwable t){
				   messageBody = FBMSString.construct(GeneralHelper.utf8Charset.decode(ByteBuffer.wrap(mailInfo.plainTextContent,0,mailInfo.plainTextContent.length)));
			} 
			
			for(FBMSString sStringToLower: messageBodySearchStringsToLower){ 
				if(!FBMSString.containsIgnoreCase(messageBody, sStringToLower)){
					return false;
				}
			}
		}catch(Throwable t){
			return false;
		}
		
		return true;
	}
	
	/**
	 * Applies every given filter: a null list or a false flag disables that filter, and the mail
	 * matches only if all enabled filters pass. Within each list every string must be found,
	 * except for file names, where one hit on any attachment is enough.
	 */
	public static boolean mailMatchesCriteria(ArrayList<FBMSString> fromSearchStringsToLower,
			  ArrayList<FBMSString> toSearchStringsToLower,
			  ArrayList<FBMSString> subjectSearchStringsToLower,
			  ArrayList<FBMSString> messageBodySearchStringsToLower,
			  boolean before,
			  boolean after,
			  long beforeMailDate,
			  long afterMailDate,
			  boolean mailHasAttachments,
			  ArrayList<FBMSString> fileNamesToLower,
			  MailInfo mailInfo
			){
		
		// mailHasAttachments requires at least one attachment, and when fileNamesToLower is also
		// given, some attachment name must contain some listed name. For example, attachments
		// report.pdf and a.txt checked against the names pdf and doc match through report.pdf.
		if(mailHasAttachments){
			
			if(mailInfo.attachments == null || mailInfo.attachments.length == 0){
				return false;
			}
			
			if(fileNamesToLower != null){
				boolean contains = false;
				
				outer:
					for(Attachment att : mailInfo.attachments){
						
						for(FBMSString fNameToLower : fileNamesToLower){
							if(FBMSString.containsIgnoreCase(att.nameOrFilename, fNameToLower)){
								contains = true;
								break outer;
							}
						}
					}
				
				if(!contains){
					return false;
				}
				
			}
		}
		
		// Both date bounds are exclusive and compare the raw field, not getMailDate, so an unset
		// date is compared as -1. For example, beforeMailDate 1000 rejects a mailDate of 1000 or
		// more.
		if(before){
			if(mailInfo.mailDate >= beforeMailDate){
				return false;
			}
		}
		
		if(after){
			if(mailInfo.mailDate <= afterMailDate){
				return false;
			}
		}
		
		// Each from-term must appear in either the sender address or the sender display name.
		if(fromSearchStringsToLower != null){
			for(FBMSString sStringToLower: fromSearchStringsToLower){
				if(!(FBMSString.containsIgnoreCase(mailInfo.senderAddress,sStringToLower)
					|| FBMSString.containsIgnoreCase(mailInfo.sender,sStringToLower))
				){
					return false;
				}
			}
		}
		
		// Each recipient term must appear in at least one of To, Cc or Bcc; recipientAddress and
		// recipient are not consulted.
		if(toSearchStringsToLower != null){
			for(FBMSString sStringToLower: toSearchStringsToLower){ 
				if(
				!(
					   (FBMSString.containsIgnoreCase(mailInfo.to, sStringToLower))
					|| (FBMSString.containsIgnoreCase(mailInfo.cc, sStringToLower))
					|| (FBMSString.containsIgnoreCase(mailInfo.bcc, sStringToLower))
				  )
				){
					return false;
				}
			}
		}
		
		if(subjectSearchStringsToLower != null){
			for(FBMSString sStringToLower: subjectSearchStringsToLower){ 
				if(!FBMSString.containsIgnoreCase(mailInfo.subject, sStringToLower)){
					return false;
				}
			}			
		}
		
		// This check runs last, so the body is inflated only for mails that passed every other
		// filter.
		if(messageBodySearchStringsToLower != null){
			if(!mailBodyMatchesCriteria(messageBodySearchStringsToLower,mailInfo)){
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Compresses the UTF-8 bytes of plainText at best compression into a buffer the size of the
	 * input. If all output fits, the trimmed compressed bytes are stored; otherwise the
	 * uncompressed bytes are stored. For example, 5000 bytes that compress to 1200 store 1200
	 * bytes, while short text whose zlib output would exceed its own length stores the original
	 * bytes.
	 */
	private static void deflate(FBMSString plainText, MailInfo mailInfo) throws Throwable{
		if(plainText.isEmpty()){
			return;
		}
		
		Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION, false);
		
		ByteBuffer bBuffer = FBMSString.getBytes(GeneralHelper.utf8Charset,plainText);
		int len = bBuffer.limit();
		
		// Input is bounded by limit(), so any spare capacity in the backing array is ignored.
		deflater.setInput(bBuffer.array(),0,len);
		deflater.finish();
		
		byte[] buffer = new byte[len];
		
		len = deflater.deflate(buffer);
		
		if(deflater.finished()){
			mailInfo.plainTextContent = new byte[len];

			System.arraycopy(buffer,0,mailInfo.plainTextContent,0,len);
		}else{
			// buffer.length equals the original input length, so this copies exactly the encoded
			// text over the partial compressed output.
			System.arraycopy(bBuffer.array(),0,buffer,0,buffer.length);
			mailInfo.plainTextContent = buffer;
		}
		
		deflater.end();
	}
	
	/**
	 * Drives the raw-bytes parse. It reads the top-level header into mailInfo and initialMailPart
	 * while collecting MIME boundaries, parses the body with parseMail, and deflates the chosen
	 * text part the same way deflate does. When no text part was chosen or its text is empty, it
	 * returns early and leaves plainTextContent null.
	 */
	private static void parseMailByContentBufferFullHeader(FBMSStringBuilder sb, FBMSBufferedInputStreamReader fbmsBR, MailInfo mailInfo) throws Throwable{
		final HashSet<FBMSString> boundaries = new HashSet<FBMSString>();
		
		final MailPart initialMailPart = MailPart.construct();
		
		readFullMailHeaderIn(sb, fbmsBR, boundaries, initialMailPart, mailInfo);
		
		final MailPart textMailPart = parseMail(sb, fbmsBR, boundaries, initialMailPart, mailInfo);
		
		if(textMailPart == null){
			return;
		}
		
		FBMSString plainText = MailPart.getPlainText(sb, textMailPart);		
		
		if(plainText.isEmpty()){
			return;
		}
		
		Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION, false);
		
		ByteBuffer bBuffer = FBMSString.getBytes(GeneralHelper.utf8Charset,plainText);
		int len = bBuffer.limit();
		
		deflater.setInput(bBuffer.array(),0,len);
		deflater.finish();
		
		byte[] buffer = new byte[len];
		
		len = deflater.deflate(buffer);
		
		if(deflater.finished()){
			
			mailInfo.plainTextContent = new byte[len];

			System.arraycopy(buffer,0,mailInfo.plainTextContent,0,len);
		}else{
			
			System.arraycopy(bBuffer.array(),0,buffer,0,buffer.length);
			mailInfo.plainTextContent = buffer;
		}
		
		deflater.end();
	}
	
	/**
	 * True if the line opens a part for any known boundary; the set grows while nested multipart
	 * headers are read.
	 */
	private static boolean isBoundary(FBMSString line, HashSet<FBMSString> boundaries){
		for(FBMSString boundary : boundaries){
			if(FBMSString.isBoundary(line, boundary)){
				return true;
			}
		}
				
		return false;
	}
	
	private static boolean isFinishingBoundary(FBMSString line, HashSet<FBMSString> boundaries){
		for(FBMSString boundary : boundaries){
			if(FBMSString.isFinishingBoundary(line, boundary)){
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Walks the body line by line. A boundary line closes the current part: a part whose content
	 * is saved becomes a text candidate, and an unsaved part that counts as an attachment gets a
	 * size estimate from its line lengths. A non-final boundary then starts a new part whose
	 * header is read inline. Text before the first boundary belongs to the passed-in part, which
	 * for a single-part mail is the top-level header's part, and collected attachments replace
	 * mailInfo.attachments only when at least one was found.
	 */
	private static MailPart parseMail(FBMSStringBuilder contentSb, FBMSBufferedInputStreamReader fbmsBR, HashSet<FBMSString> boundaries, MailPart currentMailPart, MailInfo mailInfo) throws Throwable{
		MailPart textMailPart = null;
		ArrayList<Attachment> attachments = new ArrayList<Attachment>();		
		
		FBMSString line = FBMSString.emptyString;
		
		// Body lines are decoded with the top-level part's charset, with ISO-8859-1 when none was
		// declared.
		Charset currentCharset = MailPart.getCharset(currentMailPart);
		
		if(currentCharset == null){
			currentCharset = GeneralHelper.iso_8859_1Charset;
		}
		
		FBMSBufferedInputStreamReader.setCharsetAndWrap(currentCharset,fbmsBR);
		
		FBMSStringBuilder boundarySb = FBMSStringBuilder.construct(150);
		
		boolean saveContent = MailPart.getSaveContent(currentMailPart);
		
		int contentLen = 0;
		
		// contentSb is the caller's builder and is cleared here, so whatever the header reader
		// left in it is discarded.
		contentSb.setLength(0);
		
		while((line = FBMSBufferedInputStreamReader.readLine(fbmsBR)) != null){

			// The prefix test runs first, so lines not starting with "--" skip the scan over every
			// known boundary.
			if(line.startsWith(FBMSString.doubleHyphen) && isBoundary(line,boundaries)){
				
				if(currentMailPart != null){
					if(saveContent){
						MailPart.setRawContent(contentSb,attachments,currentMailPart);
						
						 if(textMailPart == null){
							 textMailPart = currentMailPart;
						 }else if(MailPart.getIsHTMLContentType(textMailPart) && !MailPart.getIsHTMLContentType(currentMailPart)){
							 textMailPart = currentMailPart;
						 }
					}else{ 
						if(MailPart.handleAsAttachment(currentMailPart)){
							Attachment attachment = new Attachment();
							attachment.nameOrFilename = MailPart.getFileName(currentMailPart);
							
							
							// base64 encodes 3 bytes in 4 characters
							if(MailPart.getIsBase64Encoded(currentMailPart)){
								// For example, 1000 trimmed base64 characters give (1000*3)>>>2 =
								// 750 bytes.
								attachment.fileSizeInByte = (contentLen * 3) >>> 2;
							}else{
								// For non-base64 parts, each line counts its length plus 2 for the
								// CRLF, so lines of 70 and 10 characters give 84.
								attachment.fileSizeInByte = contentLen;
							}
		
							attachments.add(attachment);
						}
					}
					
					contentSb.setLength(0);
					contentLen = 0;
					currentMailPart = null;
				}
				
				// A closing boundary ends the enclosing multipart without opening a new part, so
				// lines up to the next boundary are ignored while currentMailPart is null.
				if(line.endsWith(FBMSString.doubleHyphen) && isFinishingBoundary(line,boundaries)){
					continue;
				}
				
				currentMailPart = MailPart.construct();
				
				// Part headers are read as ISO-8859-1 until the part's own charset is known.
				currentCharset = GeneralHelper.iso_8859_1Charset;
				
				FBMSBufferedInputStreamReader.setCharset(currentCharset, fbmsBR);
				
				// Reads the part header up to its blank line, appending folded lines directly and
				// prefixing each new field with ';'. For example, "Content-Type: text/plain;",
				// then " charset=utf-8", then "Content-Transfer-Encoding: base64" become
				// ";Content-Type: text/plain; charset=utf-8;Content-Transfer-Encoding: base64" for
				// checkForAttributes.
				while((line = FBMSBufferedInputStreamReader.readLine(fbmsBR)) != null){
					 
					 if(!line.isEmpty()){
						
						if(FBMSString.startsWithSpaceOrSmaller(line)){
							contentSb.append(line);
						}else{
							contentSb.append(';').append(line);
						}
						
						// Each header line is also scanned for a boundary parameter, so nested
						// multiparts are recognized later.
						GeneralHelper.findNewBoundary(line, boundaries, boundarySb);
						
					 }else{ 
						 line = FBMSStringBuilder.toFBMSString(contentSb);
						 
						 contentSb.setLength(0);
						 
						 MailPart.checkForAttributes(line, currentMailPart, boundarySb);
						 
						 currentCharset = MailPart.getCharset(currentMailPart);
						 
						 if(currentCharset == null){
							 currentCharset = GeneralHelper.iso_8859_1Charset;
						 }
						 
						 // Switches the reader to the part's charset for the body lines that
						 // follow.
						 FBMSBufferedInputStreamReader.setCharset(currentCharset,fbmsBR); 
						 
						 break;
					 }
				}
				
				 // Cleared again because a part header cut off by the end of input leaves joined
				 // header text in contentSb.
				 contentSb.setLength(0);
				 saveContent = MailPart.getSaveContent(currentMailPart);
				 contentLen = 0;
				
				continue; 
			}
			
			if(currentMailPart != null){
				if(saveContent){
				
					// Base64 lines are stored trimmed and joined without line breaks; all other
					// content keeps CRLF line endings.
					if(MailPart.getIsBase64Encoded(currentMailPart)){
						contentSb.append(line.trim());
					}else{
						contentSb.appendWithCRLF(line);
					}
				}else{
					
					// Unsaved parts are only measured, never stored.
					if(MailPart.getIsBase64Encoded(currentMailPart)){
						contentLen += line.trim().length();
					}else{
						contentLen += line.length() + 2;
					}
				}
			}
		}
		
		// Flushes the last part when the input ends without a closing boundary, which is the
		// normal case for a single-part mail.
		if(currentMailPart != null){
			if(saveContent){
				MailPart.setRawContent(contentSb,attachments,currentMailPart);
				
				 if(textMailPart == null){
					 textMailPart = currentMailPart;
				 }else if(MailPart.getIsHTMLContentType(textMailPart) && !MailPart.getIsHTMLContentType(currentMailPart)){
					 textMailPart = currentMailPart;
				 }
			}else{ 
				if(MailPart.handleAsAttachment(currentMailPart)){
					Attachment attachment = new Attachment();
					attachment.nameOrFilename = MailPart.getFileName(currentMailPart);
					
					
					if(MailPart.getIsBase64Encoded(currentMailPart)){
						attachment.fileSizeInByte = (contentLen * 3) >>> 2; 
					}else{
						attachment.fileSizeInByte = contentLen;
					}

					attachments.add(attachment);
				}
			}
		}
		
		if(!attachments.isEmpty()){
			Attachment[] attArray = new Attachment[attachments.size()];
			mailInfo.attachments = attachments.toArray(attArray);
		}
		
		 return textMailPart;
	}
	
	/**
	 * Classifies a header line by its lowercased field name. From, To, Cc, Bcc, Date, Subject,
	 * Reply-To and disposition fields are recognized only while the matching MailInfo field is
	 * still unset, so the first occurrence wins and repeats are skipped. Received lines count only
	 * until a public IP is found, while Content-Type and Content-Transfer-Encoding are always
	 * returned so each can add boundaries and attributes.
	 */
	private static int getFieldTypeFullHeader(FBMSString line, MailInfo mailInfo){
		FBMSString headerFieldToLower = FBMSString.getHeaderFieldToLower(line);
		
		if(mailInfo.firstPublicFromIP == null && (headerFieldToLower.equals(FBMSString.received) || headerFieldToLower.equals(FBMSString.x_received))){
			FBMSString.determineNewOffset(headerFieldToLower,line);
			return receivedLine;
		}
		
		if(mailInfo.senderAddress == null && (headerFieldToLower.equals(FBMSString.from))){ 
			FBMSString.determineNewOffset(headerFieldToLower,line);
			return fromLine;
		}
		
		if(mailInfo.to.isEmpty() && (headerFieldToLower.equals(FBMSString.to))){ 
			FBMSString.determineNewOffset(headerFieldToLower,line);
			return toLine;
		}
		
		if(mailInfo.mailDate < 0 && (headerFieldToLower.equals(FBMSString.date))){
			FBMSString.determineNewOffset(headerFieldToLower,line);
			return dateLine;
		}

		if(mailInfo.subject.isEmpty() && (headerFieldToLower.equals(FBMSString.subject))){ 
			FBMSString.determineNewOffset(headerFieldToLower,line);
			return subjectLine;
		}
		
		if(headerFieldToLower.equals(FBMSString.content_type)){ 
			return contentTypeLine;
		}
		
		if(headerFieldToLower.equals(FBMSString.content_transfer_encoding)){
			return contentTransferEncodingLine;
		}
		
		if(mailInfo.cc.isEmpty() && (headerFieldToLower.equals(FBMSString.cc))){
			FBMSString.determineNewOffset(headerFieldToLower,line);
			return ccLine;
		}
		
        if(mailInfo.dispoTo.isEmpty() && (headerFieldToLower.equals(FBMSString.disposition_notification_to))){           
            FBMSString.determineNewOffset(headerFieldToLower,line);
			return dispoToLine;
		}
        
        if(mailInfo.replyTo.isEmpty() && (headerFieldToLower.equals(FBMSString.reply_to))){           
            FBMSString.determineNewOffset(headerFieldToLower,line);
            return replyToLine;
        }
		
		if(mailInfo.bcc.isEmpty() && (headerFieldToLower.equals(FBMSString.bcc))){
			FBMSString.determineNewOffset(headerFieldToLower,line);
			return bccLine;
		}
		
		return unknownLine;
	}
	
	/**
	 * Reads the top-level header up to the first empty line or the end of input, unfolding
	 * continuation lines: a field's first line is kept in previousLine and joined with its
	 * continuations in sb. When the next field begins, the previous field's full text goes to
	 * setHeaderFieldDataFullHeader, and only then is the new line classified, so a value stored
	 * from the previous field is already visible to getFieldTypeFullHeader.
	 */
	private static void readFullMailHeaderIn(FBMSStringBuilder sb, FBMSBufferedInputStreamReader fbmsBR, HashSet<FBMSString> boundaries, MailPart initialMailPart, MailInfo mailInfo) throws Throwable{
		FBMSString line,previousLine = FBMSString.emptyString;
		
		int fieldType = unknownLine;
		
		FBMSStringBuilder lineSb = FBMSStringBuilder.construct(78);
		
		sb.setLength(0);
		
		while(((line = FBMSBufferedInputStreamReader.readLine(lineSb,fbmsBR)) != null) && !line.isEmpty()){
			
			if(FBMSString.startsWithSpaceOrSmaller(line)){ 
				// Continuations of ignored fields are dropped without buffering.
				if(fieldType == unknownLine){
					continue;
				}
				
				// Moves the field's first line into sb on the first continuation only, and
				// emptyString afterwards marks it as moved. For example, "Subject: Hello" followed
				// by " World" gives "Subject: Hello World".
				if(previousLine != FBMSString.emptyString){
					sb.append(previousLine);
					previousLine = FBMSString.emptyString;
				}
				
				sb.append(line);
			}else{
				
				if(fieldType != unknownLine){
					
					// A non-empty sb means the field was folded; otherwise previousLine alone
					// holds the whole field.
					if(sb.length() > 0){

						setHeaderFieldDataFullHeader(FBMSStringBuilder.getFBMSStringAndReset(sb),fieldType,boundaries,initialMailPart, mailInfo,lineSb);
					}else{

						setHeaderFieldDataFullHeader(previousLine,fieldType,boundaries,initialMailPart,mailInfo,lineSb);
					}
					
				}
				
				fieldType = getFieldTypeFullHeader(line, mailInfo);				
				previousLine = line;
			}
		}
		
		// Flushes the last header field, since no following field line triggers it.
		if(fieldType != unknownLine){
			if(sb.length() > 0){

				setHeaderFieldDataFullHeader(FBMSStringBuilder.toFBMSString(sb),fieldType,boundaries,initialMailPart, mailInfo,lineSb);
			}else{
				
				setHeaderFieldDataFullHeader(previousLine,fieldType,boundaries,initialMailPart, mailInfo,lineSb);
			}	
		}
	}
	
	
	/**
	 * Stores one unfolded header field in mailInfo, or, for Content-Type and
	 * Content-Transfer-Encoding, in initialMailPart and the boundary set. Address lists and
	 * Reply-To are decoded with the same flags the Mail-based constructors use, while the subject
	 * is decoded with the second flag false, as getSenderOrRecipientName does for names.
	 */
	private static void setHeaderFieldDataFullHeader(FBMSString line, int fieldType, HashSet<FBMSString> boundaries, MailPart initialMailPart, MailInfo mailInfo, FBMSStringBuilder sb){
		IPAddress fromIP = null;
		
		switch(fieldType){
			case unknownLine:
				return;
				
			case receivedLine:
				// Only the first public IP is kept; a private or unparsable Received entry leaves
				// the field null, so later Received lines are still examined.
				if(mailInfo.firstPublicFromIP == null){
					
					fromIP = FBMSString.extractIPAdressFromReceivedHeaderString(line, sb);
					
					if(fromIP != null && IPAddress.isPublicIP(fromIP)){
						mailInfo.firstPublicFromIP = IPAddress.getIPAddressStr(fromIP);
					}
				}
				return;
			case fromLine:
				mailInfo.senderAddress = MailAddress.getUmlautAddress(MailAddress.construct(FBMSString.getMailAdFromMailHeaderLine(line)));
                mailInfo.sender = getSenderOrRecipientName(line, sb);
				
				return;
			case dispoToLine:
				mailInfo.dispoTo = MailAddress.getUmlautAddress(MailAddress.construct(FBMSString.getMailAdFromMailHeaderLine(line)));
				return;
            case replyToLine:
                mailInfo.replyTo = FBMSString.decodeString(line, true, true,sb);
                return;
			case toLine:
				mailInfo.to = FBMSString.decodeString(line, true, true,sb);
				return;
			case ccLine:
				mailInfo.cc = FBMSString.decodeString(line, true, true,sb);
				return;
			case bccLine:
				mailInfo.bcc = FBMSString.decodeString(line, true, true,sb);
				return;
			case dateLine:
				// An unparsable date leaves mailDate negative, so a later Date header would still
				// be classified and tried.
				try{mailInfo.mailDate = GeneralHelper.parseRFC2822DateTimeString(line);}catch(Throwable t){}
				return;
			case subjectLine:
				mailInfo.subject = FBMSString.decodeString(line,true,false,sb);
				return;
			case contentTypeLine:
			case contentTransferEncodingLine:
				GeneralHelper.findNewBoundary(line, boundaries,sb);
				MailPart.checkForAttributes(line, initialMailPart,sb);
				return;
		}
	}
	
	private static FBMSString getSenderOrRecipientName(FBMSString senderOrRcptLine, FBMSStringBuilder sb){
        int index = FBMSString.indexOf(senderOrRcptLine, '<');
        
        if(index > 0){
            return FBMSString.trim(
                    FBMSString.replace(
                            FBMSString.decodeString(
                                    FBMSString.substring(senderOrRcptLine, 0, index),
                                    true, false, sb), "\"", ""));
        }
        
        return FBMSString.emptyString;
	}
	
	public static FBMSString getSenderAddress(MailInfo mailInfo) {
		return mailInfo.senderAddress;
	}
	
	public static FBMSString getRecipientAddress(MailInfo mailInfo) {
		return mailInfo.recipientAddress;
	}
	
	public static FBMSString getSender(MailInfo mailInfo) {
		return mailInfo.sender;
	}
	
	public static FBMSString getRecipient(MailInfo mailInfo) {
		return mailInfo.recipient;
	}

	public static FBMSString getSubject(MailInfo mailInfo) {
		return mailInfo.subject;
	}
	
	public static FBMSString getTo(MailInfo mailInfo) {
		return mailInfo.to;
	}
	
	public static FBMSString getCC(MailInfo mailInfo) {
		return mailInfo.cc;
	}
	
	public static FBMSString getBCC(MailInfo mailInfo) {
		return mailInfo.bcc;
	}
	
	public static FBMSString getFirstPublicFromIP(MailInfo mailInfo){
		return mailInfo.firstPublicFromIP;
	}
	
	public static long getMailDate(MailInfo mailInfo) {
		// Stores the last-modified time as the date when none was parsed, so later calls see that
		// value.
		if(mailInfo.mailDate < 0){
			mailInfo.mailDate = getLastModified(mailInfo); 
		}
		
		return mailInfo.mailDate;
	}
	
	public static void setFileSizeInBytes(int fileSizeInBytes, MailInfo mailInfo) {
		mailInfo.fileSizeInBytes = fileSizeInBytes;
	}
	
	public static int getFileSizeInBytes(MailInfo mailInfo) {
		return mailInfo.fileSizeInBytes;
	}
	
	/**
	 * Opening a FileOutputStream on the file truncates it to zero bytes; fileSizeInBytes is left
	 * unchanged and any I/O error is ignored.
	 */
	public static void setMailSizeToZero(MailInfo mailInfo){
		try{
			new FileOutputStream(mailInfo.mailFile).close();
		}catch(Throwable t){}
	}

	public static File getMailFile(MailInfo mailInfo) {
		return mailInfo.mailFile;
	}

	public static FBMSString getID(MailInfo mailInfo) {
		return mailInfo.mailID;
	}

	public static void setID(FBMSString id,MailInfo mailInfo) {
		mailInfo.mailID = id;
	}
	
	public static Attachment[] getAttachments(MailInfo mailInfo){
		return mailInfo.attachments;
	}
	
	/**
	 * refCounter counts the references handed out by getRefID that are still outstanding; counter
	 * numbers them and never resets, so suffixes stay distinct over the object's lifetime.
	 */
	private int refCounter = 0;
	private int counter = 0;
	
	/**
	 * The first holder gets the plain ID and later concurrent holders get ID-n. Starting from a
	 * new object, call one returns the ID and raises counter to 1, call two returns ID-1, and call
	 * three returns ID-2; once decreaseRefCounter brings refCounter back to 0, the next call
	 * returns the plain ID again while counter keeps rising.
	 */
	public static FBMSString getRefID(MailInfo mailInfo){
		synchronized(mailInfo){
			mailInfo.refCounter++;
			
			if(mailInfo.refCounter == 1){
				mailInfo.counter++;
				return mailInfo.mailID;
			}else{
				return FBMSString.construct(mailInfo.mailID,"-" + (mailInfo.counter++));
			}
		}
	}

	public static int getRefCounter(MailInfo mailInfo){
		return mailInfo.refCounter;
	}
	
	/**
	 * Returns true exactly when the last outstanding reference is released.
	 */
	public static boolean decreaseRefCounter(MailInfo mailInfo){
		synchronized(mailInfo){
			mailInfo.refCounter--;
			
			if(mailInfo.refCounter == 0){
				return true;
			}
			
			return false;
		}
	}
	
	/**
	 * Fallback chain: the timestamp in the ID, then the mail date, then the current time, each
	 * step used only while the value is still negative.
	 */
	private static void handleLastModifiedNotSet(MailInfo mailInfo){
		mailInfo.lastModified = FBMSString.getTimeStampFromGUID(mailInfo.mailID);
		
		if(mailInfo.lastModified < 0){
			mailInfo.lastModified = mailInfo.mailDate;
		}
		
		if(mailInfo.lastModified < 0){
			mailInfo.lastModified = System.currentTimeMillis();
		}
	}
	
	/**
	 * Resolves an unset timestamp lazily and stores it, so the fallback runs at most once per
	 * object.
	 */
	public static long getLastModified(MailInfo mailInfo){
		
		if(mailInfo.lastModified < 0){
			handleLastModifiedNotSet(mailInfo);
		}
		
		return mailInfo.lastModified;
	}	
	
	/**
	 * Pre-sizes a byte array builder for appendSerialized. The size is the offset, plus the
	 * character lengths of the text fields, plus a constant 69, plus the stored content length; it
	 * is based on character counts, not UTF-8 byte counts.
	 */
	public static FBMSByteArrayBuilder getBAB(int offset, MailInfo mailInfo){
		int len = offset + mailInfo.mailID.length() + mailInfo.sender.length() + mailInfo.senderAddress.length()
				+ mailInfo.recipient.length() + mailInfo.recipientAddress.length()
				+ mailInfo.sender.length() + mailInfo.subject.length()
				+ mailInfo.to.length() + mailInfo.cc.length()
				+ mailInfo.bcc.length() + 69;
		
		if(mailInfo.plainTextContent != null){
			len += mailInfo.plainTextContent.length;
		}
		
		return FBMSByteArrayBuilder.construct(len);
	}
	
	/**
	 * Appends the fields as XML elements in an empty namespace, escaping text through
	 * escapeCharactersAndAppend. senderAddress, recipientAddress, the date and the size are always
	 * written, other text elements only when non-empty, and each attachment becomes a nested
	 * element with its name and size.
	 */
	public static void appendFieldsSerialized(FBMSStringBuilder sb, MailInfo mailInfo){
		
		sb.append("<senderAddress xmlns=\"\">");
		FBMSString.escapeCharactersAndAppend(mailInfo.senderAddress,sb);
		sb.append("</senderAddress>");
		
		if(!mailInfo.sender.isEmpty()){
			sb.append("<sender xmlns=\"\">");
			FBMSString.escapeCharactersAndAppend(mailInfo.sender,sb);
			sb.append("</sender>");
		}
		
		sb.append("<recipientAddress xmlns=\"\">");
		FBMSString.escapeCharactersAndAppend(mailInfo.recipientAddress,sb);
		sb.append("</recipientAddress>");
		
		if(!mailInfo.recipient.isEmpty()){
			sb.append("<recipient xmlns=\"\">");
			FBMSString.escapeCharactersAndAppend(mailInfo.recipient,sb);
			sb.append("</recipient>");
		}
		
		if(!mailInfo.to.isEmpty()){
			sb.append("<to xmlns=\"\">");
			FBMSString.escapeCharactersAndAppend(mailInfo.to,sb);
			sb.append("</to>");
		}
		
		if(!mailInfo.cc.isEmpty()){
			sb.append("<cc xmlns=\"\">");
			FBMSString.escapeCharactersAndAppend(mailInfo.cc,sb);
			sb.append("</cc>");
		}
		
		if(!mailInfo.bcc.isEmpty()){
			sb.append("<bcc xmlns=\"\">");
			FBMSString.escapeCharactersAndAppend(mailInfo.bcc,sb);
			sb.append("</bcc>");
		}
		
		if(!mailInfo.dispoTo.isEmpty()){
			sb.append("<dispoTo xmlns=\"\">");
			FBMSString.escapeCharactersAndAppend(mailInfo.dispoTo,sb);
			sb.append("</dispoTo>");
		}
		
		if(!mailInfo.replyTo.isEmpty()){
			sb.append("<replyTo xmlns=\"\">");
			FBMSString.escapeCharactersAndAppend(mailInfo.replyTo,sb);
			sb.append("</replyTo>");
		}
		
		if(!mailInfo.subject.isEmpty()){
			sb.append("<subject xmlns=\"\">");
			FBMSString.escapeCharactersAndAppend(mailInfo.subject,sb);
			sb.append("</subject>");
		}
		
		sb.append("<dateOfMail xmlns=\"\">");			
		// getMailDate writes a missing date as the last-modified time and stores it in the field.
		GeneralHelper.appendISODateTimeString(getMailDate(mailInfo), sb);
		sb.append("</dateOfMail>");
		
		sb.append("<mailSizeInByte xmlns=\"\">").append(mailInfo.fileSizeInBytes)
							.append("</mailSizeInByte>");
		
		if(mailInfo.attachments != null){
			for(Attachment att : mailInfo.attachments){
				sb.append("<attachment xmlns=\"\">");
				sb.append("<nameOrFilename xmlns=\"\">");
				FBMSString.escapeCharactersAndAppend(att.nameOrFilename,sb);
				
				sb.append("</nameOrFilename>").append("<fileSizeInByte xmlns=\"\">")
								 .append(att.fileSizeInByte).append("</fileSizeInByte>");
				sb.append("</attachment>");
			}
		}
	}
	
	/**
	 * Writes one record as fields separated by byte 1, in this order: ID in ASCII, sender,
	 * senderAddress, recipient, recipientAddress, subject, to, cc, bcc, decimal mailDate,
	 * attachments, decimal size, IP in ASCII (empty when null), replyTo, dispoTo, then the
	 * content. Text fields are UTF-8, this is the order construct and update take when reading
	 * back, and lastModified and the file are not written.
	 */
	public static void appendSerialized(FBMSByteArrayBuilder ab, MailInfo mailInfo){
		FBMSByteArrayBuilder.copyASCIIByteArray(mailInfo.mailID, ab);
		FBMSByteArrayBuilder.write(1, ab);
		
		FBMSByteArrayBuilder.write(FBMSString.getBytes(GeneralHelper.utf8Charset,mailInfo.sender), ab);
		FBMSByteArrayBuilder.write(1, ab);
		
		FBMSByteArrayBuilder.write(FBMSString.getBytes(GeneralHelper.utf8Charset,mailInfo.senderAddress), ab);
		FBMSByteArrayBuilder.write(1, ab);
			
		FBMSByteArrayBuilder.write(FBMSString.getBytes(GeneralHelper.utf8Charset,mailInfo.recipient), ab);
		FBMSByteArrayBuilder.write(1, ab);
		
		FBMSByteArrayBuilder.write(FBMSString.getBytes(GeneralHelper.utf8Charset,mailInfo.recipientAddress), ab);
		FBMSByteArrayBuilder.write(1, ab);
		
		FBMSByteArrayBuilder.write(FBMSString.getBytes(GeneralHelper.utf8Charset, mailInfo.subject), ab);
		
		FBMSByteArrayBuilder.write(1, ab);
		
		FBMSByteArrayBuilder.write(FBMSString.getBytes(GeneralHelper.utf8Charset, mailInfo.to), ab);
		
		FBMSByteArrayBuilder.write(1, ab);
		
		FBMSByteArrayBuilder.write(FBMSString.getBytes(GeneralHelper.utf8Charset, mailInfo.cc), ab);
		
		FBMSByteArrayBuilder.write(1, ab);
		
		FBMSByteArrayBuilder.write(FBMSString.getBytes(GeneralHelper.utf8Charset, mailInfo.bcc), ab);
		
		FBMSByteArrayBuilder.write(1, ab);
		
		// Written straight from the field, so -1 is written when no date was parsed and
		// getMailDate was never called.
		FBMSByteArrayBuilder.writeByteArray(Long.toString(mailInfo.mailDate), ab);
		
		FBMSByteArrayBuilder.write(1, ab);
		
		// Each attachment is its name, byte 2 and its decimal size, with byte 3 between entries
		// and none after the last. For example, two entries give a.pdf 2 120 3 b.txt 2 8.
		if(mailInfo.attachments != null){
			int i;
			
			int lenMinus1 = mailInfo.attachments.length - 1;
					
			for(i = 0;i < lenMinus1;i++){
				Attachment att = mailInfo.attachments[i];
				
				FBMSByteArrayBuilder.write(FBMSString.getBytes(GeneralHelper.utf8Charset,att.nameOrFilename), ab);
				FBMSByteArrayBuilder.write(2, ab);
				FBMSByteArrayBuilder.writeByteArray(Integer.toString(att.fileSizeInByte), ab);
				FBMSByteArrayBuilder.write(3, ab);
			}
			
			Attachment att = mailInfo.attachments[i];
				
			FBMSByteArrayBuilder.write(FBMSString.getBytes(GeneralHelper.utf8Charset,att.nameOrFilename), ab);
			FBMSByteArrayBuilder.write(2, ab);
			FBMSByteArrayBuilder.writeByteArray(Integer.toString(att.fileSizeInByte), ab);
			
		}
		
		FBMSByteArrayBuilder.write(1, ab);
		FBMSByteArrayBuilder.writeByteArray(Integer.toString(mailInfo.fileSizeInBytes), ab);
		FBMSByteArrayBuilder.write(1, ab);
		
		if(mailInfo.firstPublicFromIP != null){
			FBMSByteArrayBuilder.writeASCIIByteArray(mailInfo.firstPublicFromIP, ab);
		}
		
		FBMSByteArrayBuilder.write(1, ab);
		
		FBMSByteArrayBuilder.write(FBMSString.getBytes(GeneralHelper.utf8Charset,mailInfo.replyTo), ab);
		FBMSByteArrayBuilder.write(1, ab);
		
		FBMSByteArrayBuilder.write(FBMSString.getBytes(GeneralHelper.utf8Charset,mailInfo.dispoTo), ab);
		FBMSByteArrayBuilder.write(1, ab);
		// The content is written as its decimal length, a 0 byte, then the raw stored bytes; the
		// length prefix is needed because deflate output can contain the separator bytes. Without
		// content, a single 0 byte ends the record.
		if(mailInfo.plainTextContent != null){
			FBMSByteArrayBuilder.writeByteArray(Integer.toString(mailInfo.plainTextContent.length), ab);
			FBMSByteArrayBuilder.write(0, ab);
			FBMSByteArrayBuilder.write(mailInfo.plainTextContent,0,mailInfo.plainTextContent.length, ab);
		}else{
			FBMSByteArrayBuilder.write(0, ab);
		}
	}
	
	/**
	 * Writes the same record as appendSerialized while nulling each field after it is written,
	 * together with the file reference. Afterwards only mailID, mailDate, fileSizeInBytes,
	 * firstPublicFromIP, lastModified and the counters keep their values, so getBAB,
	 * mailMatchesCriteria and the text getters see nulls on this object.
	 */
	public static void appendSerializedAndSetToNull(FBMSByteArrayBuilder ab, MailInfo mailInfo){
		mailInfo.mailFile = null;
		
		FBMSByteArrayBuilder.copyASCIIByteArray(mailInfo.mailID, ab);
		FBMSByteArrayBuilder.write(1, ab);
		
		FBMSByteArrayBuilder.write(FBMSString.getBytes(GeneralHelper.utf8Charset,mailInfo.sender), ab);
		mailInfo.sender = null;
		FBMSByteArrayBuilder.write(1, ab);
		
		FBMSByteArrayBuilder.write(FBMSString.getBytes(GeneralHelper.utf8Charset,mailInfo.senderAddress), ab);
		mailInfo.senderAddress = null;
		FBMSByteArrayBuilder.write(1, ab);
			
		FBMSByteArrayBuilder.write(FBMSString.getBytes(GeneralHelper.utf8Charset,mailInfo.recipient), ab);
		mailInfo.recipient = null;
		FBMSByteArrayBuilder.write(1, ab);
		
		FBMSByteArrayBuilder.write(FBMSString.getBytes(GeneralHelper.utf8Charset,mailInfo.recipientAddress), ab);
		mailInfo.recipientAddress = null;
		FBMSByteArrayBuilder.write(1, ab);
		
		FBMSByteArrayBuilder.write(FBMSString.getBytes(GeneralHelper.utf8Charset, mailInfo.subject), ab);
		mailInfo.subject = null;
		FBMSByteArrayBuilder.write(1, ab);
		
		FBMSByteArrayBuilder.write(FBMSString.getBytes(GeneralHelper.utf8Charset, mailInfo.to), ab);
		mailInfo.to = null;
		FBMSByteArrayBuilder.write(1, ab);
		
		FBMSByteArrayBuilder.write(FBMSString.getBytes(GeneralHelper.utf8Charset, mailInfo.cc), ab);
		mailInfo.cc = null;
		FBMSByteArrayBuilder.write(1, ab);
		
		FBMSByteArrayBuilder.write(FBMSString.getBytes(GeneralHelper.utf8Charset, mailInfo.bcc), ab);
		mailInfo.bcc = null;
		FBMSByteArrayBuilder.write(1, ab);
		
		FBMSByteArrayBuilder.writeByteArray(Long.toString(mailInfo.mailDate), ab);
		
		FBMSByteArrayBuilder.write(1, ab);
		
		if(mailInfo.attachments != null){
			int i;
			
			int lenMinus1 = mailInfo.attachments.length - 1;
					
			for(i = 0;i < lenMinus1;i++){
				Attachment att = mailInfo.attachments[i];
				
				FBMSByteArrayBuilder.write(FBMSString.getBytes(GeneralHelper.utf8Charset,att.nameOrFilename), ab);
				FBMSByteArrayBuilder.write(2, ab);
				FBMSByteArrayBuilder.writeByteArray(Integer.toString(att.fileSizeInByte), ab);
				FBMSByteArrayBuilder.write(3, ab);
			}
			
			Attachment att = mailInfo.attachments[i];
				
			FBMSByteArrayBuilder.write(FBMSString.getBytes(GeneralHelper.utf8Charset,att.nameOrFilename), ab);
			FBMSByteArrayBuilder.write(2, ab);
			FBMSByteArrayBuilder.writeByteArray(Integer.toString(att.fileSizeInByte), ab);
			
			// Attachments are nulled only when present; a null attachments field stays null.
			mailInfo.attachments = null;
		}
		
		FBMSByteArrayBuilder.write(1, ab);
		FBMSByteArrayBuilder.writeByteArray(Integer.toString(mailInfo.fileSizeInBytes), ab);
		FBMSByteArrayBuilder.write(1, ab);
		
		if(mailInfo.firstPublicFromIP != null){
			FBMSByteArrayBuilder.writeASCIIByteArray(mailInfo.firstPublicFromIP, ab);
		}
		
		FBMSByteArrayBuilder.write(1, ab);
		
		FBMSByteArrayBuilder.write(FBMSString.getBytes(GeneralHelper.utf8Charset,mailInfo.replyTo), ab);
		mailInfo.replyTo = null;
		FBMSByteArrayBuilder.write(1, ab);
		
		FBMSByteArrayBuilder.write(FBMSString.getBytes(GeneralHelper.utf8Charset,mailInfo.dispoTo), ab);
		mailInfo.dispoTo = null;
		FBMSByteArrayBuilder.write(1, ab);
		if(mailInfo.plainTextContent != null){
			FBMSByteArrayBuilder.writeByteArray(Integer.toString(mailInfo.plainTextContent.length), ab);
			FBMSByteArrayBuilder.write(0, ab);
			FBMSByteArrayBuilder.write(mailInfo.plainTextContent,0,mailInfo.plainTextContent.length, ab);
			mailInfo.plainTextContent = null;
		}else{
			FBMSByteArrayBuilder.write(0, ab);
		}
	}
}
