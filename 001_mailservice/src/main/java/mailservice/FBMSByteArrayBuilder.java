/*
 * Growable byte buffer used to build outgoing mail data and to receive incoming mail. buf holds
 * the bytes and count marks how many are valid. Every write first makes room, growing buf to the
 * larger of double its length or the size needed. The static methods take the builder as their
 * last argument, and the instance append methods wrap them so calls can be chained. Received SMTP
 * data is read into buf until the CRLF.CRLF terminator, which is then removed from count; the
 * result can be compressed, encrypted and written to a stream, or given to readers and
 * MailContent.
 */
package mailservice;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.zip.Deflater;

public class FBMSByteArrayBuilder
{
	/**
	 * Backing array; only indices below count hold data, and it is replaced by a larger copy
	 * whenever a write would overflow it.
	 */
	protected byte[] buf;
	/**
	 * Number of valid bytes in buf; every write adds to it, and reset, truncateByTwo and
	 * mailTransferFinished lower it.
	 */
	protected int count;
	private static byte[] lineSeparatorBytes = new byte[GeneralHelper.lineSeparator.length()];
	
	static {
		// Each char of the separator is cast to a byte, keeping only its low 8 bits, which is
		// exact for the ASCII CR and LF characters.
		for (int i = 0; i < GeneralHelper.lineSeparator.length(); i++) {
			lineSeparatorBytes[i] = (byte) GeneralHelper.lineSeparator.charAt(i);
		}
	}
	
	protected int currentLineLength = 0;

	public static FBMSByteArrayBuilder construct(int size) {
		FBMSByteArrayBuilder fbmsAB = new FBMSByteArrayBuilder();
		fbmsAB.buf = GeneralHelper.tryGetBuffer(size);
		fbmsAB.count = 0;
		return fbmsAB;
	}

	public static void write(byte[] ba, FBMSByteArrayBuilder fbmsAB) {
		
		write(ba, 0, ba.length, fbmsAB);
	}
	
	public static void write(int b, FBMSByteArrayBuilder fbmsAB) {
		
		int newcount = fbmsAB.count + 1;
		// Growth example: length 8, count 7, writing 5 bytes gives newCount 12; doubling gives 16,
		// so buf becomes 16 long. With length 0, doubling stays 0 and newCount is used instead.
		if (newcount > fbmsAB.buf.length) {
			fbmsAB.buf = GeneralHelper.copyOf(fbmsAB.buf,
					Math.max(fbmsAB.buf.length << 1, newcount));
		}
		fbmsAB.buf[fbmsAB.count] = (byte)b;
		fbmsAB.count = newcount;
	}
	
	/**
	 * Appends the first count bytes of the source builder after this builder's valid bytes; the
	 * source is left unchanged.
	 */
	public static void write(FBMSByteArrayBuilder fbmsABToWriteFrom, FBMSByteArrayBuilder fbmsAB) {
		
		int newCount = fbmsAB.count + fbmsABToWriteFrom.count;
		if (newCount > fbmsAB.buf.length) {
			fbmsAB.buf = GeneralHelper.copyOf(fbmsAB.buf,
					Math.max(fbmsAB.buf.length << 1, newCount));
		}
		System.arraycopy(fbmsABToWriteFrom.buf, 0, fbmsAB.buf, fbmsAB.count, fbmsABToWriteFrom.count);
		fbmsAB.count = newCount;		
	}

	/**
	 * Appends len bytes of ba starting at off; the range must lie inside ba or System.arraycopy
	 * throws.
	 */
	public static void write(byte[] ba, int off, int len, FBMSByteArrayBuilder fbmsAB) {
		
		int newCount = fbmsAB.count + len;
		if (newCount > fbmsAB.buf.length) {
			fbmsAB.buf = GeneralHelper.copyOf(fbmsAB.buf,
					Math.max(fbmsAB.buf.length << 1, newCount));
		}
		System.arraycopy(ba, off, fbmsAB.buf, fbmsAB.count, len);
		fbmsAB.count = newCount;
	}
	
	/**
	 * Copies from index 0 of the backing array up to limit, so the position and any array offset
	 * are not taken into account.
	 */
	public static void write(ByteBuffer bb, FBMSByteArrayBuilder fbmsAB) {
		
		int len = bb.limit();
		int newCount = fbmsAB.count + len;
		if (newCount > fbmsAB.buf.length) {
			fbmsAB.buf = GeneralHelper.copyOf(fbmsAB.buf,
					Math.max(fbmsAB.buf.length << 1, newCount));
		}
		System.arraycopy(bb.array(), 0, fbmsAB.buf, fbmsAB.count, len);
		fbmsAB.count = newCount;
	}
	
	public static void writeASCIIByteArray(String s, FBMSByteArrayBuilder fbmsAB) {
		int len = s.length();
		int newCount = fbmsAB.count + len;
		if (newCount > fbmsAB.buf.length) {
			fbmsAB.buf = GeneralHelper.copyOf(fbmsAB.buf,
					Math.max(fbmsAB.buf.length << 1, newCount));
		}
		
		char c;
		
		for (int i = 0; i < len; i++) {
			c = s.charAt(i);
			// Any char above 127 is written as '?', so "né" becomes the two bytes 'n' and '?', and
			// one byte is always written per char.
			if (c > 127)
				fbmsAB.buf[fbmsAB.count + i] = (byte) '?';
			else
				fbmsAB.buf[fbmsAB.count + i] = (byte) c;
		}
		
		fbmsAB.count = newCount;
	}
	
	public static void writeASCIIByteArray(FBMSString s, FBMSByteArrayBuilder fbmsAB) {		
		char[] ca = FBMSString.getCharArray(s);
		
		int newCount = fbmsAB.count + ca.length;
		if (newCount > fbmsAB.buf.length) {
			fbmsAB.buf = GeneralHelper.copyOf(fbmsAB.buf,
					Math.max(fbmsAB.buf.length << 1, newCount));
		}
		
		char c;
		
		for (int i = 0; i < ca.length; i++) {
			c = ca[i];
			if (c > 127)
				fbmsAB.buf[fbmsAB.count + i] = (byte) '?';
			else
				fbmsAB.buf[fbmsAB.count + i] = (byte) c;
		}
		
		fbmsAB.count = newCount;
	}
	
	/**
	 * Reserves one byte per char of s and leaves the copying to FBMSString.copyBytes, which writes
	 * at the current count.
	 */
	public static void copyASCIIByteArray(FBMSString s, FBMSByteArrayBuilder fbmsAB) {
		
		int newCount = fbmsAB.count + s.length();
		if (newCount > fbmsAB.buf.length) {
			fbmsAB.buf = GeneralHelper.copyOf(fbmsAB.buf,
					Math.max(fbmsAB.buf.length << 1, newCount));
		}
		
		FBMSString.copyBytes(s, fbmsAB.buf, fbmsAB.count);
		
		fbmsAB.count = newCount;
	}
	
	public static void writeByteArrayWithCRLF(String s, FBMSByteArrayBuilder fbmsAB) {
		int len = s.length();
		int newCount = fbmsAB.count + len + 2;
		if (newCount > fbmsAB.buf.length) {
			fbmsAB.buf = GeneralHelper.copyOf(fbmsAB.buf,
					Math.max(fbmsAB.buf.length << 1, newCount));
		}

		// This String.getBytes overload keeps only the low 8 bits of each char; the two extra
		// bytes reserved above receive the CR and LF.
		s.getBytes(0, len, fbmsAB.buf, fbmsAB.count);
		
		// add \r\n
		fbmsAB.buf[newCount - 2] = 13;
		fbmsAB.buf[newCount - 1] = 10;
		
		fbmsAB.count = newCount;
	}
	
	public static void writeByteArrayWithCRLF(FBMSString s, FBMSByteArrayBuilder fbmsAB) {		
		char[] ca = FBMSString.getCharArray(s);
		
		int newCount = fbmsAB.count + ca.length + 2;
		if (newCount > fbmsAB.buf.length) {
			fbmsAB.buf = GeneralHelper.copyOf(fbmsAB.buf,
					Math.max(fbmsAB.buf.length << 1, newCount));
		}

		for (int i = 0; i < ca.length; i++) {
			// Unlike writeASCIIByteArray, no '?' replacement is done here, so a char above 255
			// loses its high bits.
			fbmsAB.buf[fbmsAB.count + i] = (byte) ca[i];
		}
		
		// add \r\n
		fbmsAB.buf[newCount - 2] = 13;
		fbmsAB.buf[newCount - 1] = 10;
		
		fbmsAB.count = newCount;
	}
	
	public static void writeByteArray(String s, FBMSByteArrayBuilder fbmsAB) {
		int len = s.length();
		int newCount = fbmsAB.count + len;
		if (newCount > fbmsAB.buf.length) {
			fbmsAB.buf = GeneralHelper.copyOf(fbmsAB.buf,
					Math.max(fbmsAB.buf.length << 1, newCount));
		}

		s.getBytes(0, len, fbmsAB.buf, fbmsAB.count);
		
		fbmsAB.count = newCount;
	}
	
	public static void writeByteArray(char[] ca, FBMSByteArrayBuilder fbmsAB) {
		
		int newCount = fbmsAB.count + ca.length;
		if (newCount > fbmsAB.buf.length) {
			fbmsAB.buf = GeneralHelper.copyOf(fbmsAB.buf,
					Math.max(fbmsAB.buf.length << 1, newCount));
		}
		
		for (int i = 0; i < ca.length; i++) {
			fbmsAB.buf[fbmsAB.count + i] = (byte) ca[i];
		}
		
		fbmsAB.count = newCount;
	}
	
	/**
	 * Each append method writes through the matching static method and returns this, so calls can
	 * be chained.
	 */
	public FBMSByteArrayBuilder appendASCII(FBMSString s) {
		
		writeASCIIByteArray(s, this);
		return this;
	}
	
	public FBMSByteArrayBuilder appendWithCRLF(FBMSString s) {
		
		writeByteArrayWithCRLF(s, this);
		return this;
	}
	
	public FBMSByteArrayBuilder appendWithCRLF(String s) {
		
		writeByteArrayWithCRLF(s, this);
		return this;
	}
	
	public FBMSByteArrayBuilder append(String s) {
		
		writeByteArray(s, this);
		return this;
	}
	
	public FBMSByteArrayBuilder append(FBMSString s) {
		
		writeByteArray(FBMSString.getCharArray(s), this);
		return this;
	}

	public static void reset(FBMSByteArrayBuilder fbmsAB) {
		
		// Keeps buf and its capacity; old bytes stay in place and are overwritten by later writes.
		fbmsAB.count = 0;
	}
	
	public static void truncateByTwo(FBMSByteArrayBuilder fbmsAB) {
		
		// Drops the last two valid bytes, such as a trailing CRLF written by
		// writeByteArrayWithCRLF.
		fbmsAB.count -= 2;
	}
	
	/**
	 * Note the order: src's valid bytes are appended to dest.
	 */
	public static void copyTo(FBMSByteArrayBuilder dest, FBMSByteArrayBuilder src)
			throws Throwable {
		write(src.buf, 0, src.count, dest);
	}
	
	public static void writeTo(OutputStream out, FBMSByteArrayBuilder fbmsAB)
		throws Throwable {
		out.write(fbmsAB.buf, 0, fbmsAB.count);
	}
	
	public static void writeToEnc(OutputStream out, FBMSString guid, MailServiceAccount destinationAccount,
			FBMSByteArrayBuilder fbmsAB)
			throws Throwable
	{
		byte[] encBuf = MailServiceAccount.encrypt(fbmsAB.buf, 0, fbmsAB.count, guid, destinationAccount);
		
		out.write(encBuf, 0, encBuf.length);
	}
	
	public static int encBufferAndWriteToDefl(OutputStream out, FBMSString guid, MailServiceAccount account, FBMSByteArrayBuilder fbmsAB)
		throws Throwable
	{
		Deflater deflater = new Deflater(
				Deflater.BEST_COMPRESSION, false);

		// The zlib wrapper is used (nowrap false), and only the valid bytes are compressed.
		deflater.setInput(fbmsAB.buf, 0, fbmsAB.count);
		deflater.finish();
		// output buffer should be smaller
		byte[] encBuf = new byte[fbmsAB.count];
		// The output array is only count bytes long, so if the compressed data does not fit,
		// finished() stays false and the raw bytes are sent instead.
		int len = deflater.deflate(encBuf);
		if (deflater.finished()) {
			deflater.end();
			// The compressed path encrypts the deflated bytes and returns the compressed length.
			MailServiceAccount.encryptBuf(encBuf, 0, len, guid, account);
			out.write(encBuf, 0, len);
			return len;
		}
		else {
			deflater.end();
			// The fallback runs encryptBuf on the builder's own buf and writes it, returning
			// count, so the caller gets the number of bytes written either way.
			MailServiceAccount.encryptBuf(fbmsAB.buf, 0, fbmsAB.count, guid, account);
			out.write(fbmsAB.buf, 0, fbmsAB.count);
			return fbmsAB.count;
		}
	}
	
	public static void encBufferAndSaveBuffersAndWriteTo(OutputStream out, MailServiceAccount account,
			FBMSByteArrayBuilder fbmsAB) throws Throwable
	{
		// The write happens after encryption, and the metadata file length is updated with count
		// only after the write returns.
		MailServiceAccount.encryptBufAndSaveBuffers(fbmsAB.buf, 0, fbmsAB.count, account);
		out.write(fbmsAB.buf, 0, fbmsAB.count);
		MailServiceAccount.updateMetaDataFileLength(fbmsAB.count, account);
	}
	
	public static int getSize(FBMSByteArrayBuilder fbmsAB) {
		return fbmsAB.count;
	}
	
	/**
	 * Returns the whole backing array, including unused bytes past count; pair it with getSize.
	 */
	public static byte[] getOriginalBuffer(FBMSByteArrayBuilder fbmsAB) {
		return fbmsAB.buf;
	}
	
	/**
	 * Copy of exactly count bytes, unlike getOriginalBuffer.
	 */
	public static byte[] getValidBuffer(FBMSByteArrayBuilder fbmsAB) {
		byte[] out = new byte[fbmsAB.count];
		
		System.arraycopy(fbmsAB.buf, 0, out, 0, fbmsAB.count);
		
		return out;
	}

	public static FBMSBufferedInputStreamReader getFBMSBufferedInputStreamReader(FBMSByteArrayBuilder fbmsAB) {		
		return FBMSBufferedInputStreamReader.construct6(fbmsAB.buf, fbmsAB.count);	
	}
	
	public static FBMSBufferedInputStreamReader getFBMSBufferedInputStreamReaderUTF8AndWrapped(
			FBMSByteArrayBuilder fbmsAB) {		
		return FBMSBufferedInputStreamReader.constructWithUTF8AndWrap(fbmsAB.buf, fbmsAB.count);
	}

	/**
	 * Decodes only the valid bytes as UTF-8.
	 */
	public static FBMSString decodeToStringWithUTF8(FBMSByteArrayBuilder fbmsAB) {
		
		return FBMSString.construct(GeneralHelper.utf8Charset.decode(
			ByteBuffer.wrap(fbmsAB.buf, 0, fbmsAB.count)
		));
	}
	
	/**
	 * True only when the builder holds exactly the 8 bytes "Subject:" in any letter case, which
	 * also keeps the index checks below within the valid bytes.
	 */
	public static boolean isSubjectLine(FBMSByteArrayBuilder fbmsAB) {
		
		if (fbmsAB.count != 8)
			return false;
		
		return startsWithSubjectColon(fbmsAB);
	}
	
	private static boolean startsWithSubjectColon(FBMSByteArrayBuilder fbmsAB) {
		
		return (fbmsAB.buf[0] == 'S' || fbmsAB.buf[0] == 's')
				&& (fbmsAB.buf[1] == 'u' || fbmsAB.buf[1] == 'U')
				&& (fbmsAB.buf[2] == 'b' || fbmsAB.buf[2] == 'B')
				&& (fbmsAB.buf[3] == 'j' || fbmsAB.buf[3] == 'J')
				&& (fbmsAB.buf[4] == 'e' || fbmsAB.buf[4] == 'E')
				&& (fbmsAB.buf[5] == 'c' || fbmsAB.buf[5] == 'C')
				&& (fbmsAB.buf[6] == 't' || fbmsAB.buf[6] == 'T')
				&& fbmsAB.buf[7] == ':';
	}
	
	/**
	 * On a match the five terminator bytes are also removed from count, so the data ends just
	 * before the final CRLF.CRLF; for example count 100 becomes 95.
	 */
	public static boolean mailTransferFinished(FBMSByteArrayBuilder fbmsAB) {
		if (fbmsAB.count < 5)
			return false;
		if (endsWithCRLFdotCRLF(fbmsAB)) {
			fbmsAB.count -= 5;
			return true;
		}
		return false;
	}

	/**
	 * Checks the last five valid bytes; the caller guarantees count is at least 5.
	 */
	private static boolean endsWithCRLFdotCRLF(FBMSByteArrayBuilder fbmsAB) {
		
		return fbmsAB.buf[fbmsAB.count - 5] == '\r' && fbmsAB.buf[fbmsAB.count - 4] == '\n'
				&& fbmsAB.buf[fbmsAB.count - 3] == '.' && fbmsAB.buf[fbmsAB.count - 2] == '\r'
				&& fbmsAB.buf[fbmsAB.count - 1] == '\n';
	}
	
	/**
	 * Scan position kept between calls to getMailHeaderDeflated, so bytes already checked are not
	 * scanned again as more data arrives.
	 */
	private int searchPos = 0;
	
	public static ByteBuffer getMailHeaderDeflated(byte[] buf, FBMSByteArrayBuilder fbmsAB) {
		
		// Stepping back 4 bytes catches a CRLFCRLF that was split across two reads and could not
		// be matched the last time.
		fbmsAB.searchPos -= 4;
		if (fbmsAB.searchPos < 0)
			fbmsAB.searchPos = 0;
		boolean found = false;
		// Stops when fewer than 4 valid bytes remain from searchPos; on success searchPos is left
		// at the first CR of the blank line.
		while (fbmsAB.searchPos + 3 < fbmsAB.count) {
			if (fbmsAB.buf[fbmsAB.searchPos] == 13 && fbmsAB.buf[fbmsAB.searchPos + 1] == '\n'
					&& fbmsAB.buf[fbmsAB.searchPos + 2] == 13 && fbmsAB.buf[fbmsAB.searchPos + 3] == '\n') {
				found = true;
				break;
			}
			fbmsAB.searchPos++;
		}
		
		if (!found)
			return null;
		
		Deflater deflater = new Deflater(
				Deflater.BEST_COMPRESSION, false);

		// Compresses only the header bytes before the blank line, leaving out the CRLFCRLF itself.
		deflater.setInput(fbmsAB.buf, 0, fbmsAB.searchPos);
		deflater.finish();
		// output buffer should be smaller, but may be not. So we use biggest size possible
		if (buf.length < fbmsAB.count)
			buf = new byte[fbmsAB.count];
		// buf is replaced by a new array of count bytes when the caller's array is shorter; null
		// is returned if the output still does not fit.
		int len = deflater.deflate(buf);
		if (deflater.finished()) {
			deflater.end();
			return ByteBuffer.wrap(buf, 0, len);
		}		
		return null;
	}
	
	/**
	 * Reads appended data until the terminator arrives or read returns 0 or -1; in the last case
	 * the method returns without any sign that the terminator was missing.
	 */
	public static void retrieveMail(InputStream inputStream, FBMSByteArrayBuilder fbmsAB)
			throws Throwable
	{
		// Doubling when full leaves room for the next read, since read is always given the space
		// from count to the end of buf.
		if (fbmsAB.count >= fbmsAB.buf.length)
			fbmsAB.buf = GeneralHelper.copyOf(fbmsAB.buf, fbmsAB.buf.length << 1);
		
		// InputStream.read() Reads some number of bytes from the input stream and stores
		// them into the buffer array b.
		
		int read = inputStream.read(fbmsAB.buf, fbmsAB.count, fbmsAB.buf.length - fbmsAB.count);
		while (read > 0) {
			fbmsAB.count += read;
			
			// Checked after each read, so the terminator is found only if it ends exactly at the
			// last byte received.
			if (mailTransferFinished(fbmsAB))
				return;
			
			if (fbmsAB.count >= fbmsAB.buf.length)
				fbmsAB.buf = GeneralHelper.copyOf(fbmsAB.buf, fbmsAB.buf.length << 1);
			
			read = inputStream.read(fbmsAB.buf, fbmsAB.count, fbmsAB.buf.length - fbmsAB.count);
		}
	}
	
	/**
	 * Returns true only when the terminator was received within maximumMailSizeInByte; an
	 * oversized mail is reported through SMTPProcessing and gives false.
	 */
	public static boolean receiveMail(InputStream inputStream,
			int maximumMailSizeInByte, SMTPProcessing smtpProcessing,
			FBMSByteArrayBuilder fbmsAB)
			throws Throwable
	{
		
		if (fbmsAB.count >= fbmsAB.buf.length)
			fbmsAB.buf = GeneralHelper.copyOf(fbmsAB.buf, fbmsAB.buf.length << 1);
		
		// InputStream.read() Reads some number of bytes from the input stream and stores
		// them into the buffer array b.
		
		int read = inputStream.read(fbmsAB.buf, fbmsAB.count, fbmsAB.buf.length - fbmsAB.count);
		while (read > 0) {
			fbmsAB.count += read;
			
			// The size limit is checked before the terminator, so count includes the five
			// terminator bytes at this point.
			if (fbmsAB.count > maximumMailSizeInByte) {
				SMTPProcessing.handleMailSizeTooBig(smtpProcessing);
				return false;
			}
			
			if (mailTransferFinished(fbmsAB)) {
				return true;
			}
			
			if (fbmsAB.count >= fbmsAB.buf.length)
				fbmsAB.buf = GeneralHelper.copyOf(fbmsAB.buf, fbmsAB.buf.length << 1);
			
			read = inputStream.read(fbmsAB.buf, fbmsAB.count, fbmsAB.buf.length - fbmsAB.count);
		}
		
		// The stream ended, or read returned 0, before the terminator was seen.
		return false;
	}
}
