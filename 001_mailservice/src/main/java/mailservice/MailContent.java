/*
 * Holds a finished mail as a byte array with a valid length. It can start with a return-path
 * prefix of ownReturnPathLength bytes, which the writer methods can skip. The header length is
 * either given to a constructor, set by setMailHeaderLen, or found lazily at the first blank line.
 * Writers send the bytes as they are, encrypted, or compressed and then encrypted, and
 * deleteBCCFromMailContent removes a byte range in place.
 */
package mailservice;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.zip.Deflater;

public class MailContent {

	/**
	 * When built from a FBMSByteArrayBuilder, this is that builder's own array, not a copy.
	 */
	protected byte[] buf;
	protected int count;
	protected int ownReturnPathLength;
	/**
	 * -1 means not yet found; getFBMSBufferedInputStreamReaderAtMailBodyStart computes it on first
	 * use.
	 */
	protected int mailHeaderLength = -1;
	
	public static MailContent construct(int ownReturnPathLength, byte[] content) {
		MailContent mailContent = new MailContent();
		mailContent.ownReturnPathLength =  ownReturnPathLength;
		mailContent.buf = content;
		// Keeps a reference to content without copying it.
		mailContent.count = content.length;
		return mailContent;
	}
	
	/**
	 * Uses the backing array from index 0 up to limit.
	 */
	public static MailContent construct(int ownReturnPathLength, ByteBuffer content) {
		MailContent mailContent = new MailContent();
		mailContent.ownReturnPathLength =  ownReturnPathLength;
		mailContent.buf = content.array();
		mailContent.count = content.limit();
		return mailContent;
	}
	
	public static MailContent construct(FBMSByteArrayBuilder fbmsAB) {
		MailContent mailContent = new MailContent();
		mailContent.ownReturnPathLength =  0;
		mailContent.buf = FBMSByteArrayBuilder.getOriginalBuffer(fbmsAB);
		mailContent.count = FBMSByteArrayBuilder.getSize(fbmsAB);
		return mailContent;
	}
	
	public static MailContent construct(int ownReturnPathLength, FBMSByteArrayBuilder fbmsAB) {
		MailContent mailContent = new MailContent();
		mailContent.ownReturnPathLength =  ownReturnPathLength;
		mailContent.buf = FBMSByteArrayBuilder.getOriginalBuffer(fbmsAB);
		mailContent.count = FBMSByteArrayBuilder.getSize(fbmsAB);
		return mailContent;
	}
	
	public static MailContent construct(int ownReturnPathLength, int mailHeaderLength, FBMSByteArrayBuilder fbmsAB) {
		MailContent mailContent = new MailContent();
		mailContent.ownReturnPathLength =  ownReturnPathLength;
		mailContent.mailHeaderLength =  mailHeaderLength;
		mailContent.buf = FBMSByteArrayBuilder.getOriginalBuffer(fbmsAB);
		mailContent.count = FBMSByteArrayBuilder.getSize(fbmsAB);
		return mailContent;
	}
	
	/**
	 * The size without the prefix is count minus ownReturnPathLength; for example count 1000 with
	 * a 40-byte return path gives 960.
	 */
	public static int getSize(boolean withOwnReturnPathLine, MailContent mailContent) {
		
		if (withOwnReturnPathLine)
			return mailContent.count;
		else
			return mailContent.count - mailContent.ownReturnPathLength;
	}
	
	public static int getOwnReturnPathLength(MailContent mailContent) {
		return mailContent.ownReturnPathLength;
	}
	
	public static byte[] getBuffer(MailContent mailContent) {
		return mailContent.buf;
	}
	
	public static FBMSBufferedInputStreamReader getFBMSBufferedInputStreamReader(MailContent mailContent) {
		
		// The reader starts after the return-path prefix and ends at count.
		return FBMSBufferedInputStreamReader.construct7(mailContent.buf, mailContent.ownReturnPathLength, mailContent.count);
	}
	
	/**
	 * Scans from index 0, so the header length also covers any return-path prefix.
	 */
	private static void determineMailBodyStart(MailContent mailContent) {
		
		for (int i = 0; i < mailContent.count; i++) {
			if (mailContent.buf[i] == '\n') {
				// A CRLF at the very start means an empty header, so the body starts at index 2.
				if (i == 1 && mailContent.buf[0] == '\r') {
					mailContent.mailHeaderLength = 2;
					return;
				}
				else if (i >= 3 && mailContent.buf[i - 1] == '\r'
						&& mailContent.buf[i - 2] == '\n'
						&& mailContent.buf[i - 3] == '\r') {
					// The length covers the whole blank line: for "A: b\r\n\r\nbody" the '\n' at
					// index 7 gives 8, where "body" begins.
					mailContent.mailHeaderLength = i + 1;
					return;
				}
			}
		}
		
		// With no blank line the whole content counts as header, so a body reader starts at count
		// and returns nothing.
		mailContent.mailHeaderLength = mailContent.count;
	}
	
	public static FBMSBufferedInputStreamReader getFBMSBufferedInputStreamReaderAtMailBodyStart(MailContent mailContent) {
		if (mailContent.mailHeaderLength < 0)
			determineMailBodyStart(mailContent);
		return FBMSBufferedInputStreamReader.construct7(mailContent.buf, mailContent.mailHeaderLength,
				mailContent.count);
	}
	
	public static void writeToWithoutReturnPath(OutputStream out, MailContent mailContent)
			throws Throwable
	{		
		// Writes everything after the return-path prefix.
		out.write(mailContent.buf,
				mailContent.ownReturnPathLength,
				mailContent.count - mailContent.ownReturnPathLength);
	}
	
	public static int writeToWithoutReturnPathEncDefl(OutputStream out, FBMSString guid, MailServiceAccount destinationAccount,
			MailContent mailContent)
			throws Throwable
	{
		Deflater deflater = new Deflater(
				Deflater.BEST_COMPRESSION, false);		
		
		int len = mailContent.count - mailContent.ownReturnPathLength;
		
		deflater.setInput(mailContent.buf, mailContent.ownReturnPathLength, len);
		deflater.finish();
		// The output array is as long as the input, so compressed data that does not fit leaves
		// finished() false and the fallback is used.
		byte[] encBuf = new byte[len];
		len = deflater.deflate(encBuf);
		
		if (deflater.finished()) {
			deflater.end();
			
			// The compressed bytes are encrypted in encBuf and their length is returned.
			MailServiceAccount.encryptBuf(encBuf, 0, len, guid, destinationAccount);
			
			out.write(encBuf, 0, len);
			
			return len;
		}
		else {
			deflater.end();
			
			// The fallback encrypts the uncompressed bytes after the prefix through encrypt, and
			// the length of the array it returns is what is written and returned.
			encBuf = MailServiceAccount.encrypt(mailContent.buf,
					mailContent.ownReturnPathLength,
					mailContent.count - mailContent.ownReturnPathLength,
					guid, destinationAccount);
			
			out.write(encBuf, 0, encBuf.length);
			
			return encBuf.length;
		}	
	}
	
	public static void writeTo(OutputStream out, MailContent mailContent)
			throws Throwable
	{		
		out.write(mailContent.buf,
				0,
				mailContent.count);
	}
	
	/**
	 * Same compress-or-fallback rule as writeToWithoutReturnPathEncDefl, but the return-path
	 * prefix is included.
	 */
	public static int writeToEncDefl(OutputStream out, FBMSString guid, MailServiceAccount destinationAccount,
			MailContent mailContent)
			throws Throwable
	{		
		Deflater deflater = new Deflater(
				Deflater.BEST_COMPRESSION, false);
		
		deflater.setInput(mailContent.buf, 0, mailContent.count);
		deflater.finish();
		// output buffer should be smaller
		byte[] encBuf = new byte[mailContent.count];
		int len = deflater.deflate(encBuf);
		
		if (deflater.finished()) {
			deflater.end();
			
			MailServiceAccount.encryptBuf(encBuf, 0, len, guid, destinationAccount);
			
			out.write(encBuf, 0, len);
			
			return len;
		}
		else {
			deflater.end();
			
			encBuf = MailServiceAccount.encrypt(mailContent.buf, 0, mailContent.count,
					guid, destinationAccount);
			
			out.write(encBuf, 0, encBuf.length);
			
			return encBuf.length;
		}	
	}
	
	/**
	 * Encrypts all valid bytes, prefix included, with no compression.
	 */
	public static void writeToEnc(OutputStream out, FBMSString guid, MailServiceAccount destinationAccount,
			MailContent mailContent)
			throws Throwable
	{
		byte[] encBuf = MailServiceAccount.encrypt(mailContent.buf, 0, mailContent.count, guid, destinationAccount);
		
		out.write(encBuf, 0, encBuf.length);
	}
	
	public static void setMailHeaderLen(int mailHeaderLen, MailContent mailContent)
	{
		mailContent.mailHeaderLength = mailHeaderLen;
	}
	
	/**
	 * Removes the half-open range from bccStart to bccEnd by moving the bytes after it left. The
	 * range is expected to lie inside the header, since the header length is shortened by the same
	 * amount.
	 */
	public static int deleteBCCFromMailContent(int bccStart, int bccEnd, MailContent mailContent)
	{
		int bccLen = bccEnd - bccStart;
		
		// For example, with count 500 and range 100 to 130, bytes 130 to 499 move to 100, count
		// becomes 470 and a header length of 200 becomes 170.
		System.arraycopy(
				mailContent.buf, bccEnd, mailContent.buf, bccStart,
				mailContent.count - bccEnd);
		
		mailContent.count -= bccLen;
		// mailHeaderLength should already be set here, because it is lowered by bccLen without
		// checking for -1.
		mailContent.mailHeaderLength -= bccLen;
		
		// return content length without the own return path line
		return mailContent.count - mailContent.ownReturnPathLength;
	}
}
