package mailservice;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;

import javax.swing.text.html.HTML;

/**
 * <p>Description: Mailparts (Mails have at least one MailPart) are used for the parsing process of the mail body.
 * They contain text content and file attachments. Amongst others the description says
 * whether the content type is html in order to create a plain text mail body.</p>
 */

public class MailPart
{

   /**
    * Each length equals its keyword, for example "content-transfer-encoding" with 25 characters.
    * The search for ':' or '=' therefore starts after the keyword.
    */
   private static final int filenameLength = 8;
   private static final int nameLength = 4;
   private static final int charsetLength = 7;
   private static final int content_dispositionLength = 19;
   private static final int content_typeLength = 12;
   private static final int content_transfer_encodingLength = 25;
   private static final int content_idLength = 10;
   private static final int content_locationLength = 16;

   private FBMSString contentType = FBMSString.emptyString;
   private FBMSString contentEncoding = FBMSString.emptyString;
   private Charset charSet = null;
   private FBMSString contentID = FBMSString.emptyString;
   private FBMSString contentLocation = FBMSString.emptyString;
   private FBMSString contentDisposition = FBMSString.emptyString;
   private FBMSString contentStr = FBMSString.emptyString;
   private FBMSString fileName = FBMSString.emptyString;
   private boolean isBase64Encoded = false;
   private boolean isHTMLContentType = false;
   private boolean isContentDispositionAttachmentMailPart = false;
   private FBMSString plainText = null;
   private FBMSString rawContentDispositionString = FBMSString.emptyString;

   /**
    * Create a new MailPart.
    *
    * @return
    */
   public static MailPart construct()
   {
      return new MailPart();
   }

   /**
    * Checks whether it is a html content specified in the given MailPart.
    *
    * @param mailPart
    * @return
    */
   public static boolean getIsHTMLContentType(MailPart mailPart)
   {
      return mailPart.isHTMLContentType;
   }

   /**
    * Check whether the content is Base64 encoded.
    *
    * @param mailPart
    * @return
    */
   public static boolean getIsBase64Encoded(MailPart mailPart)
   {
      return mailPart.isBase64Encoded;
   }

   /**
    * Set the contents encoding of the given MailPart.
    *
    * @param contentEncoding
    * @param mailPart
    */
   public static void setContentEncoding(FBMSString contentEncoding, MailPart mailPart)
   {
      mailPart.contentEncoding = contentEncoding;
      // The comparison is exact, so the encoding must be passed in lower case, as
      // checkForAttributes does.
      mailPart.isBase64Encoded = contentEncoding.equals(FBMSString.base64);
   }

   /**
    * Get the file name of the given MailPart.
    *
    * @param mailPart
    * @return
    */
   public static FBMSString getFileName(MailPart mailPart)
   {
      // The generated name is stored on the part, so later calls return the same name. A non-empty
      // name also changes the outcome of handleAsAttachment for parts without ID and location.
      if (mailPart.fileName.isEmpty())
         mailPart.fileName = assembleFileNameByContentType(mailPart.contentType);
      return mailPart.fileName;
   }

   private static FBMSString assembleFileNameByContentType(FBMSString contentType)
   {
      FBMSStringBuilder sb = FBMSStringBuilder.construct();
      FBMSString suffix;
      if (!contentType.isEmpty())
      {
         FBMSString.appendFileNameConformString(contentType, sb);
         suffix = HTTPProcessing.getSuffixByMimeType(contentType);
         if (suffix.isEmpty())
            suffix = FBMSString.txt;
      }
      else
      {
         // Without a content type the name is a new GUID with a ".txt" suffix. Unknown MIME types
         // also get ".txt".
         sb.append(GeneralHelper.getNewGUID());
         suffix = FBMSString.txt;
      }
      sb.append('.').append(suffix);
      return FBMSStringBuilder.toFBMSString(sb);
   }

   /**
    * Get the contents encoding of the given MailPart.
    *
    * @param mailPart
    * @return
    */
   public static FBMSString getContentEncoding(MailPart mailPart)
   {
      return mailPart.contentEncoding;
   }

   /**
    * Get the content text of the given MailPart.
    *
    * @param mailPart
    * @return
    */
   public static FBMSString getContentStr(MailPart mailPart)
   {
      return mailPart.contentStr;
   }

   /**
    * Set the charset of the contents.
    *
    * @param cs
    * @param mailPart
    */
   public static void setCharset(Charset cs, MailPart mailPart)
   {
      mailPart.charSet = cs;
   }

   /**
    * Get the charset of the contents.
    *
    * @param mailPart
    * @return
    */
   public static Charset getCharset(MailPart mailPart)
   {
      return mailPart.charSet;
   }

   /**
    * Set the Content-Disposition of content of this MailPart.
    *
    * @param disposition
    * @param mailPart
    */
   public static void setContentDisposition(FBMSString disposition, MailPart mailPart)
   {
      mailPart.contentDisposition = disposition;
   }

   /**
    * Get the contents Content-Disposition of the given MailPart.
    *
    * @param mailPart
    * @return
    */
   public static FBMSString getContentDisposition(MailPart mailPart)
   {
      return mailPart.contentDisposition;
   }

   /**
    * Checks whether the Content-Disposition of the given MailPart is set to attachment.
    *
    * @param mailPart
    * @return
    */
   public static boolean getIsContentDispositionAttachmentMailPart(MailPart mailPart)
   {
      return mailPart.isContentDispositionAttachmentMailPart;
   }

   /**
    * Gets the raw Content-Disposition string, if it is present.
    *
    * @param mailPart
    * @return
    */
   public static FBMSString getRawContentDispositionString(MailPart mailPart)
   {
      return mailPart.rawContentDispositionString;
   }

   private static void handleBase64EncodedTextContent(FBMSStringBuilder rawContent, MailPart mailPart)
   {
      try
      {
         // If no charset was given, ISO-8859-1 is used and stored on the part.
         if (mailPart.charSet == null)
            mailPart.charSet = GeneralHelper.iso_8859_1Charset;
         mailPart.contentStr = FBMSString.construct(mailPart.charSet.decode(ByteBuffer.wrap(FBMSStringBuilder.decodeBase64String(rawContent))));
      }
      catch (Throwable ex)
      {
         mailPart.contentStr = FBMSStringBuilder.toFBMSString(rawContent);
      }
   }

   private static void handleQuotedPrintableTextContent(FBMSStringBuilder rawContent, MailPart mailPart)
   {
      if (mailPart.charSet == null)
         mailPart.charSet = GeneralHelper.iso_8859_1Charset;
      mailPart.contentStr = FBMSString.parse(mailPart.charSet, FBMSStringBuilder.toFBMSString(rawContent), '=', rawContent);
   }

   private static void handleKnownTextContentType(FBMSStringBuilder rawContent, MailPart mailPart)
   {
      if (mailPart.isBase64Encoded)
         handleBase64EncodedTextContent(rawContent, mailPart);
      else if (mailPart.contentEncoding.equals(FBMSString.quoted_printable))
         handleQuotedPrintableTextContent(rawContent, mailPart);
      else mailPart.contentStr = FBMSStringBuilder.toFBMSString(rawContent);
   }

   private static void checkForUUEncoded(ArrayList<Attachment> attachments, MailPart mailPart)
   {
      int startIndex = 0, stopIndex = 0, firstStartIndex;
      if ((startIndex = mailPart.contentStr.indexOf("\r\nbegin ")) < 0)
         return;// there is no known pattern that says this mail contains a uuEncoded part
      firstStartIndex = startIndex;
      while (startIndex >= 0) {
         // The begin line ends at the next CRLF. Searching from startIndex + 2 skips the CRLF that
         // precedes "begin".
         stopIndex = mailPart.contentStr.indexOf("\r\n", startIndex + 2);// end of the begin-line
         if (stopIndex < 0)
            stopIndex = mailPart.contentStr.length();
         startIndex = stopIndex + 2;
         Attachment attachment = new Attachment();
         // The file name is the last space-separated token of the begin line. For "begin 644
         // a.txt" this is "a.txt".
         attachment.nameOrFilename = FBMSString.substring(mailPart.contentStr,
                 FBMSString.lastIndexOf(mailPart.contentStr, ' ', stopIndex) + 1, stopIndex);
         // The end marker "\r\nend\r\n" is 7 characters long, so the next search starts right
         // after it. Without a marker, the block runs to the end of the text.
         stopIndex = mailPart.contentStr.indexOf("\r\nend\r\n", stopIndex);
         int diffEnd = 0;
         if (stopIndex < 0) {
            stopIndex = mailPart.contentStr.length();
            diffEnd = stopIndex;
         }
         else {
            diffEnd = stopIndex;
            stopIndex += 7;
         }

         // estimate the decoded size: each line of 63 characters carries 3 non-data characters
         int diff = diffEnd - startIndex;
         // Worked example: 630 data characters make 10 full lines, so 30 are dropped; 600
         // base64-like characters times 3/4 give 450 bytes. The unsigned shift divides by 4.
         int totalNumberOfLines = diff / 63;
         diff -= totalNumberOfLines * 3;
         attachment.fileSizeInByte = diff * 3 >>> 2;
         attachments.add(attachment);
         startIndex = mailPart.contentStr.indexOf("\r\nbegin ", stopIndex);
      }
      // The body keeps only the text before the first begin line. Everything from there on,
      // including text between or after the encoded blocks, is removed.
      if (firstStartIndex >= 0)
         mailPart.contentStr = mailPart.contentStr.substring(0, firstStartIndex);
   }

   /**
    * Checks whether the given MailPart is handled as attachment, i.e. must not be treated as
    * mail body.
    *
    * @param mailPart
    * @return
    */
   public static boolean handleAsAttachment(MailPart mailPart)
   {
      if (mailPart.isContentDispositionAttachmentMailPart)
         return true;
      // Have file but do have no ID or location
      if (!mailPart.fileName.isEmpty() && mailPart.contentID.isEmpty() && mailPart.contentLocation.isEmpty())
         return true;
      return false;
   }

   /**
    * Checks whether the given MailPart is a part of a mail body which can be saved as it contains
    * text content / body text.
    *
    * @param mailPart
    * @return
    */
   public static boolean getSaveContent(MailPart mailPart)
   {
      // Only a disposition equal to "attachment" counts. Parameters were already cut off in
      // getContentDispositionToLower. Besides the result, this sets the attachment and HTML flags.
      if (mailPart.contentDisposition.equals(FBMSString.attachment) == true) {
         mailPart.isContentDispositionAttachmentMailPart = true;
         return false;
      }
      // A part without a content type is treated as plain text.
      if (mailPart.contentType.isEmpty())
         return true;
      if (mailPart.contentType.equals(FBMSString.text_plain))
         return true;
      if (mailPart.contentType.equals(FBMSString.text_html)) {
         mailPart.isHTMLContentType = true;
         return true;
      }
      return false;
   }

   /**
    * Sets the content text which is in the form of a FBMSStringBuilder to this MailPart.
    *
    * @param rawContent
    * @param attachments
    * @param mailPart
    * @return
    */
   public static boolean setRawContent(FBMSStringBuilder rawContent, ArrayList<Attachment> attachments, MailPart mailPart)
   {
      // Attachment parts store no content.
      if (mailPart.isContentDispositionAttachmentMailPart)
         return false;
      if (mailPart.contentType.isEmpty() == true) {
         // A missing content type defaults to text/plain. Only in this case is the text searched
         // for uuencoded attachments, which are added to the list.
         mailPart.contentType = FBMSString.text_plain;
         handleKnownTextContentType(rawContent, mailPart);
         checkForUUEncoded(attachments, mailPart);
         return true;
      }
      if (mailPart.contentType.equals(FBMSString.text_plain)) {
         handleKnownTextContentType(rawContent, mailPart);
         return true;
      }
      if (mailPart.contentType.equals(FBMSString.text_html)) {
         handleKnownTextContentType(rawContent, mailPart);
         return true;
      }
      // Multipart content is decoded and stored, but false is still returned.
      if (mailPart.contentType.startsWith(FBMSString.multipart))
         handleKnownTextContentType(rawContent, mailPart);
      return false;
   }

   /**
    * Sets the content type, transfer encoding, charset, disposition, id, location and file name attributes
    * if they were found in the given content line and are not set yet.
    * The given StringBuilder is only used and reused to reduce the number of allocations.
    *
    * @param line
    * @param mailPart
    * @param sb
    */
   public static void checkForAttributes(FBMSString line, MailPart mailPart, FBMSStringBuilder sb)
   {
      // This method is called once per header line. Each attribute is only filled while it is
      // still empty, so the first occurrence wins.
      FBMSString fn;
      if (mailPart.contentType.isEmpty() == true) {
         mailPart.contentType = getContentTypeToLower(line);
      }
      if (mailPart.contentEncoding.isEmpty() == true) {
         mailPart.contentEncoding = getEncodingNameToLower(line);
         mailPart.isBase64Encoded = mailPart.contentEncoding.equals(FBMSString.base64);
      }
      if (mailPart.charSet == null)
         mailPart.charSet = getCharset(line);
      if (mailPart.contentDisposition.isEmpty() == true) {
         mailPart.contentDisposition = getContentDispositionToLower(line, mailPart);
         mailPart.isContentDispositionAttachmentMailPart = mailPart.contentDisposition.equals(FBMSString.attachment);
      }
      if (mailPart.contentID.isEmpty())
         mailPart.contentID = getContentID(line);
      if (mailPart.contentLocation.isEmpty())
         mailPart.contentLocation = getContentLocation(line);
      if (mailPart.fileName.isEmpty()) {
         // "name" also matches inside "filename". Whichever of the two appears first on the line
         // supplies the file name.
         fn = getName(line);
         if (!fn.isEmpty())
            setFileName(fn, mailPart, sb);
         else setFileName(getFileName(line), mailPart, sb);
      }
   }

   /**
    * Assigns the file name to the given MailPart.<br>
    * First an encoded-word in the file name is decoded. If decoding did not change the length,
    * the file name is parsed as a parameter value like <code>filename*=charset'language'value</code> instead.
    *
    * @param fileName
    * @param mailPart
    * @param sb
    */
   private static void setFileName(FBMSString fileName, MailPart mailPart, FBMSStringBuilder sb)
   {
      if (fileName.isEmpty())
         return;
      // Adjacent encoded-words are joined, because whitespace between them is not part of the
      // decoded text. If decoding leaves the length unchanged, the value is treated as not encoded
      // and parsed as an RFC 2231 parameter instead.
      mailPart.fileName = FBMSString.decodeString(fileName.replace("?= =?", "?==?"), true, false, sb);
      if (mailPart.fileName.length() == fileName.length())
         mailPart.fileName = FBMSString.parseFileName(fileName, sb);
   }

   /**
    * Get the content id if present.
    *
    * @param line
    * @return
    */
   private static FBMSString getContentID(FBMSString line)
   {
      int index = -1;

      if ((index = line.toLowerCase().indexOf("content-id")) >= 0) {
         index = line.indexOf(':', index + content_idLength);
         FBMSString contentID = line.substring(index + 1);
         index = contentID.indexOf(';');
         if (index >= 0)
            contentID = contentID.substring(0, index);
         // Quotes and angle brackets are stripped, so "<abc@host>" becomes "abc@host". The keyword
         // match ignores case, but the value keeps its case.
         return contentID.replace("\"", "").replace("<", "").replace(">", "").trim();
      }
      else return FBMSString.emptyString;
   }

   /**
    * Get the content location if present.
    *
    * @param line
    * @return
    */
   private static FBMSString getContentLocation(FBMSString line)
   {
      int index = -1;

      if ((index = line.toLowerCase().indexOf("content-location")) >= 0) {
         index = line.indexOf(':', index + content_locationLength);
         FBMSString contentLocation = line.substring(index + 1);
         index = contentLocation.indexOf(';');
         if (index >= 0)
            contentLocation = contentLocation.substring(0, index);
         return contentLocation.replace("\"", "").replace("<", "").replace(">", "").trim();
      }
      else return FBMSString.emptyString;
   }

   /**
    * Extract the filename from an attachment part.<br>
    * The indexOf filename assumes that there is no ';' within an unquoted filename parameter.<br>
    * <code><br>
    * Content-Type: application/octet-stream; name="ren_dis.txt"[CRLF]<br>
    * Content-Disposition: attachment; filename="ren_dis.txt"[CRLF]<br>
    * </code>
    *
    * @param line
    * @return
    */
   private static FBMSString getFileName(FBMSString line)
   {
      int index = -1;

      if ((index = line.toLowerCase().indexOf("filename")) >= 0) {
         index = line.indexOf('=', index + filenameLength);
         FBMSString fileName = line.substring(index + 1);
         // A quoted value ends at the next quote, so a ';' inside quotes is kept. An unquoted
         // value ends at the next ';'.
         if (fileName.startsWith("\""))
            index = fileName.indexOf('"', 1);
         else index = fileName.indexOf(';');
         if (index >= 0)
            fileName = fileName.substring(0, index);
         return fileName.replace("\"", "").trim();
      }
      else return FBMSString.emptyString;
   }

   /**
    * Get the name tag from the given line if present.
    *
    * @param line
    * @return
    */
   private static FBMSString getName(FBMSString line)
   {
      int index = -1;

      if ((index = line.toLowerCase().indexOf("name")) >= 0) {
         index = line.indexOf('=', index + nameLength);
         FBMSString name = line.substring(index + 1);
         if (name.startsWith("\""))
            index = name.indexOf('"', 1);
         else index = name.indexOf(';');
         if (index >= 0)
            name = name.substring(0, index);
         return name.replace("\"", "").trim();
      }
      else return FBMSString.emptyString;
   }

   /**
    * <p>Gets the content type of the mail and returns this. For instance "text/html".</p>
    * <p><code>Content-Type: multipart/alternative; boundary="001a113e564000514b0536db9add3"</code>
    * The value will be returned in lower case.</p>
    *
    * @param line
    * @return Value of the content type with mime type postfix "text/plain".<br/>
    * Returns an empty string if the content type attribute could not be found.
    */
   private static FBMSString getContentTypeToLower(FBMSString line)
   {
      int index = -1;

      line = line.toLowerCase();
      if ((index = FBMSString.indexOf(line, FBMSString.content_type)) >= 0) {
         index = FBMSString.indexOf(line, ':', index + content_typeLength);
         FBMSString contentType = line.substring(index + 1);
         index = contentType.indexOf(';');
         if (index >= 0)
            contentType = contentType.substring(0, index);
         return contentType.replace("\"", "").trim();
      }
      return FBMSString.emptyString;
   }

   /**
    * <p>Get the encoding name of the mail and returns this. For instance "base64".</p>
    * <p><code>Content-Transfer-Encoding: base64</code></p>
    * <p>The value will be returned in lower case.</p>
    *
    * @param line
    * @return
    */
   private static FBMSString getEncodingNameToLower(FBMSString line)
   {
      int index = -1;

      line = line.toLowerCase();
      if ((index = FBMSString.indexOf(line, FBMSString.content_transfer_encoding)) >= 0) {
         index = FBMSString.indexOf(line, ':', index + content_transfer_encodingLength);
         FBMSString encoding = line.substring(index + 1);
         index = encoding.indexOf(';');
         if (index >= 0)
            encoding = encoding.substring(0, index);
         return encoding.replace("\"", "").trim();
      }
      return FBMSString.emptyString;
   }

   /**
    * <p>Gets the charset used for the content text.<br>
    * <code>
    * Content-Type: text/plain; charset=us-ascii; format=flowed
    * Content-Type: text/html; charset="iso-8859-1"
    * </code><br>
    * </p>
    *
    * @param line
    * @return
    */
   private static Charset getCharset(FBMSString line)
   {
      int index = -1;

      line = line.toLowerCase();
      if ((index = FBMSString.indexOf(line, FBMSString.charset)) >= 0) {
         index = FBMSString.indexOf(line, '=', index + charsetLength);
         FBMSString charsetName = line.substring(index + 1);
         index = charsetName.indexOf(';');
         if (index >= 0)
            charsetName = charsetName.substring(0, index);
         return GeneralHelper.getCharset(charsetName.replace("\"", "").trim().toString());
      }
      // Returning null lets a later header line still supply the charset.
      return null;
   }

   /**
    * Checks whether there is a Content-Disposition in the given line.<br>e.g. "Content-Disposition: inline" or
    * "Content-Disposition: attachment; filename="doc.html"<br>
    *
    * @param line
    * @param mailPart
    * @return Content-Disposition in lower case.
    */
   private static FBMSString getContentDispositionToLower(FBMSString line, MailPart mailPart)
   {
      int index = -1;

      line = line.toLowerCase();
      if ((index = FBMSString.indexOf(line, FBMSString.content_disposition)) >= 0) {
         // The whole header line is kept, in lower case, as the raw disposition string.
         mailPart.rawContentDispositionString = line;
         index = FBMSString.indexOf(line, ':', index + content_dispositionLength);
         FBMSString contentDisposition = line.substring(index + 1);
         index = contentDisposition.indexOf(';');
         if (index >= 0)
            contentDisposition = contentDisposition.substring(0, index);
         return contentDisposition.trim();
      }
      return FBMSString.emptyString;
   }

   /**
    * Get the plain text of the given MailPart.
    *
    * @param sb
    * @param mailPart
    * @return
    */
   public static FBMSString getPlainText(FBMSStringBuilder sb, MailPart mailPart)
   {
      if (mailPart == null)
         return FBMSString.emptyString;
      else if (mailPart.plainText != null)
         return mailPart.plainText;
      else if (mailPart.isHTMLContentType) {
         mailPart.plainText = extractPlainText(sb, mailPart);
         return mailPart.plainText;
      }
      else mailPart.plainText = FBMSString.trim(mailPart.contentStr);
      return mailPart.plainText;
   }

   /**
    * Extracts the plain text from html ignoring all html tags. Tags that separate blocks are treated as line breaks, so the text stays readable.<br>
    * The style and links head, body and html tags are ignored because they do not return any value for the plain text conversion.<br>
    * Elements which are not closed are ignored. E.g.: &lt;a href="https://www.google.com"&gt;Click to go to google <br>
    *
    * @param mailPart
    * @return
    */
   private static FBMSString extractPlainText(FBMSStringBuilder sb, MailPart mailPart)
   {
      int i, index, cStringLen;
      int lastStyleTagLength = Integer.MAX_VALUE;
      char c;
      boolean endTag;
      char[] ca;
      HTML.Tag tag;
      Integer unicodeNumber;

      sb.setLength(0);
      cStringLen = mailPart.contentStr.length();
      ca = FBMSString.getCharArray(mailPart.contentStr);
      for (i = 0; i < cStringLen; i++) {
         c = ca[i];
         // Reduce more than one space
         if (c < 32 || (c == 32 && (sb.length() == 0 || FBMSStringBuilder.endsWithSpaceOrSmaller(sb))))
            continue;
         if (c == '<') {
            if (i + 1 < cStringLen && ca[i + 1] == '/') {
               endTag = true;
               index = FBMSString.indexOfAny(mailPart.contentStr, GeneralHelper.tagNameStoppers, i + 2);
            }
            else {
               endTag = false;
               index = FBMSString.indexOfAny(mailPart.contentStr, GeneralHelper.tagNameStoppers, i + 1);
            }
            // A '<' without a tag-name stopper or a closing '>' ends the extraction. The remaining
            // text is dropped.
            if (index < 0)
               break;
            if (endTag)
               tag = HTML.getTag(FBMSString.toLowerCaseString(mailPart.contentStr.substring(i + 2, index)));
            else tag = HTML.getTag(FBMSString.toLowerCaseString(mailPart.contentStr.substring(i + 1, index)));
            index = mailPart.contentStr.indexOf('>', index);
            if (index < 0)
               break;
            i = index;
            // Unknown tags and inline tags that are not handled below add nothing, but the text
            // around them is kept.
            if (tag == null)
               continue;
            // An opening html or body tag, or a closing head tag, discards everything collected so
            // far, such as the title. A closing html or body tag ends the extraction, so trailing
            // content is ignored.
            if (tag == HTML.Tag.HTML) {
               if (endTag)
                  break;
               sb.setLength(0);
               continue;
            }
            else if (tag == HTML.Tag.STYLE) {
               // An opening style tag records the builder length. The matching closing tag cuts
               // the builder back to that length, which drops the style sheet text.
               // Integer.MAX_VALUE marks that no style tag is open.
               if (endTag && lastStyleTagLength < sb.length()) {
                  sb.setLength(lastStyleTagLength);
                  lastStyleTagLength = Integer.MAX_VALUE;
               }
               else lastStyleTagLength = sb.length();
               continue;
            }
            else if (tag == HTML.Tag.HEAD && endTag) {
               sb.setLength(0);
               continue;
            }
            else if (tag == HTML.Tag.BODY) {
               if (endTag)
                  break;
               sb.setLength(0);
               continue;
            }
            else if (tag == HTML.Tag.BR) {
               sb.appendCRLF();
               continue;
            }
            else if (tag.isBlock()) {
               // Block tags separate paragraphs with exactly one blank line. Four trailing CR/LF
               // characters mean a blank line already exists, and two mean one more CRLF is
               // enough.
               if (sb.length() == 0)
                  continue;
               FBMSStringBuilder.trimEndSpaces(sb);
               if (FBMSStringBuilder.endsWithCROrLF(4, sb))
                  continue;
               else if (FBMSStringBuilder.endsWithCROrLF(2, sb))
                  sb.appendCRLF();
               else sb.append("\r\n\r\n");
               continue;
            }
            else if (tag.breaksFlow()) {
               if (sb.length() != 0) {
                  FBMSStringBuilder.trimEndSpaces(sb);
                  if (!FBMSStringBuilder.endsWithCROrLF(2, sb))
                     sb.appendCRLF();
               }
               continue;
            }
         }
         else if (c == '&') {
            if ((index = mailPart.contentStr.indexOf(';', i + 1)) < 0)
               sb.append(c);
            else {
               // Line breaks inside an entity are removed before it is looked up in the mapping.
               FBMSString tmp = mailPart.contentStr.substring(i, index + 1).replace("\r", "").replace("\n", "");
               if ((unicodeNumber = GeneralHelper.htmlCharsUnicodeMapping.get(tmp)) != null) {
                  i = index;
                  // Characters below 32 are dropped. Space and no-break space (160) collapse into
                  // a single space, and no leading space is ever written.
                  if (unicodeNumber < 32)
                     continue;
                  else if (unicodeNumber == 32 || unicodeNumber == 160) {
                     if (sb.length() != 0 && !FBMSStringBuilder.endsWithSpaceOrSmaller(sb))
                        sb.append(' ');
                  }
                  else FBMSStringBuilder.write(Character.toChars(unicodeNumber), sb);
               }
               else try {
                  // Numeric references support both decimal (&#233;) and hex (&#xE9;) forms. If
                  // parsing fails, only the '&' is written and the rest of the reference follows
                  // as plain text.
                  if (tmp.charAt(1) == '#') {
                     tmp = tmp.substring(2, tmp.length() - 1);
                     if (tmp.charAt(0) == 'x')
                        unicodeNumber = FBMSString.toIntHex(tmp.substring(1));
                     else unicodeNumber = FBMSString.toInt(tmp);
                     i = index;
                     if (unicodeNumber < 32)
                        continue;
                     else if (unicodeNumber == 32 || unicodeNumber == 160) {
                        if (sb.length() != 0 && !FBMSStringBuilder.endsWithSpaceOrSmaller(sb))
                           sb.append(' ');
                     }
                     else FBMSStringBuilder.write(Character.toChars(unicodeNumber), sb);
                  }
                  else sb.append(c);
               }
               catch (Throwable tt) {
                  sb.append(c);
               }

            }
         }
         else sb.append(c);
      }
      FBMSStringBuilder.trimEnd(sb);

      return FBMSStringBuilder.toFBMSString(sb);
   }

}
