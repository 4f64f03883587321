package webserviceclient;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.Inflater;

import javax.swing.JProgressBar;

/**
 * FBMSBufferedFileOutputStream (FileBufferedOutputStream)<br>
 * An internal buffered file output stream helper class.
 * Buffered data that is deflate coded gets inflated before it is written to the file.
 * @see FileOutputStream
 */
public class FBMSBufferedFileOutputStream
{
	private FileOutputStream fsOut;
	private byte[] buf;
	private int count;
	private Inflater inflater;

	/* Construction */
	/**
	 * This method Returns a new FBMSBufferedFileOutputStream for reducing the number of accesses required to the
	 * file system.
	 * @param fs An open file output stream.
	 * @param fileSize Size of the file to write.
	 */
	public static FBMSBufferedFileOutputStream construct(FileOutputStream fs, int fileSize)
		throws Throwable {
		FBMSBufferedFileOutputStream fbmsFS = new FBMSBufferedFileOutputStream();
		fbmsFS.inflater = new Inflater(false);
		fbmsFS.fsOut = fs;
		fbmsFS.buf = GeneralHelper.tryGetBuffer(fileSize);
		fbmsFS.count = 0;
		return fbmsFS;
	}
	/* Class methods */
	public static void write(byte[] buffer, int off, int len, FBMSBufferedFileOutputStream fbmsFS)
		throws Throwable {
		// Example: a buffer of 8 with 5 bytes pending and len 6 gives newCount 11. The 5 pending
		// bytes are flushed first, and the 6 new bytes are copied to the start of the buffer. A
		// single chunk larger than the buffer replaces it with a new buffer of exactly len bytes.
		int newCount = fbmsFS.count + len;
		if (newCount > fbmsFS.buf.length) {
			flush(fbmsFS);
			newCount = len;
			if (len > fbmsFS.buf.length) {
				fbmsFS.buf = new byte[len];
			}
		}
		System.arraycopy(buffer, off, fbmsFS.buf, fbmsFS.count, len);
		fbmsFS.count = newCount;
	}
	/**
	 * Get internal buffer.
	 */
	public static byte[] getBuffer(FBMSBufferedFileOutputStream fbmsFS)
	{
		return fbmsFS.buf;
	}
	/* Special. Deflate coded data. Returns false if the buffered data could not be inflated. */
	private static boolean inflateAndFlush(FBMSBufferedFileOutputStream fbmsFS)
		throws Throwable {
			try {
				// The whole pending buffer is offered as zlib-wrapped deflate input, and output is
				// written in blocks of at least 10 KiB. The method returns false when nothing
				// inflates, so the caller writes the bytes raw. It returns true once any output is
				// written, even if the stream is not finished.
				fbmsFS.inflater.setInput(fbmsFS.buf, 0, fbmsFS.count);
				byte[] inflBuffer = GeneralHelper.tryGetBuffer(Math.max(10*1024,fbmsFS.count));
				boolean deflated = false;
				while (!fbmsFS.inflater.finished()) {
					int count = fbmsFS.inflater.inflate(inflBuffer);
					if (count == 0) {
						return deflated;
					}
					deflated = true;
					fbmsFS.fsOut.write(inflBuffer,0, count);
				}
				fbmsFS.inflater.end();
				return true;
			}
			catch (Throwable ex) {
				return false;
			}
	}
	/* Private. */
	private static void flush(FBMSBufferedFileOutputStream fbmsFS)
		throws Throwable {
			if (inflateAndFlush(fbmsFS)) {
				fbmsFS.count = 0;
			}
			else {
				fbmsFS.fsOut.write(fbmsFS.buf, 0, fbmsFS.count);
				fbmsFS.count = 0;
			}
	}
	public static void close(FBMSBufferedFileOutputStream fbmsFS)
		throws Throwable {
			// Pending bytes are inflated, or written raw if that fails, before the file closes.
			// closeWithoutFlush drops them.
			if (fbmsFS.count > 0) 
				if (!inflateAndFlush(fbmsFS))
					fbmsFS.fsOut.write(fbmsFS.buf, 0, fbmsFS.count);
			fbmsFS.fsOut.close();
	}
	public static void closeWithoutFlush(FBMSBufferedFileOutputStream fbmsFS)
		throws Throwable {
			fbmsFS.fsOut.close();
	}
	/**
	 * Receive data from input stream.<br><br>
	 * Every read of this method sets the ProgressBar.
	 * @param inputStream Buffered input data.
	 * @param mailOrFileSize Total size of the mail or file in bytes.
	 * @param totallyRead Number of bytes already read.
	 * @param jProgressBar ProgressBar for the receiving on the users desktop.
	 */
	public static void receiveAndSetProgressBar(InputStream inputStream, int mailOrFileSize,
		int totallyRead, JProgressBar jProgressBar, FBMSBufferedFileOutputStream fbmsFS)
		throws Throwable {
			if (fbmsFS.count >= fbmsFS.buf.length) {
				flush(fbmsFS);
			}
			// Each read fills only the free tail of the buffer. The loop ends at end of stream or
			// once totallyRead reaches the expected size. totallyRead is a local copy, so the
			// caller's count is not advanced.
			int read = inputStream.read(fbmsFS.buf, fbmsFS.count, fbmsFS.buf.length - fbmsFS.count);
			while (read > 0) {
				fbmsFS.count += read;
				totallyRead += read;
				GeneralHelper.setProgressBar(totallyRead, jProgressBar);
				if (totallyRead >= mailOrFileSize) {
					break;
				}
				if (fbmsFS.count >= fbmsFS.buf.length) {
					flush(fbmsFS);
				}
				read = inputStream.read(fbmsFS.buf, fbmsFS.count, fbmsFS.buf.length - fbmsFS.count);
			}
	}
	/**
	 * Receive data from input stream.<br><br>
	 * This method does nothing else than receive data without progress visualization.
	 * @param inputStream Buffered input data.
	 * @param contentLength Total size of the content in bytes.
	 * @param totallyRead Number of bytes already read.
	 */
	public static void receive(InputStream inputStream, long contentLength, long totallyRead,
		FBMSBufferedFileOutputStream fbmsFS)
		throws Throwable {
			if (fbmsFS.count >= fbmsFS.buf.length) {
				flush(fbmsFS);
			}
			int read = inputStream.read(fbmsFS.buf, fbmsFS.count, fbmsFS.buf.length - fbmsFS.count);
			while (read > 0) {
				fbmsFS.count += read;
				totallyRead += read;
				if (totallyRead >= contentLength) {
					break;
				}
				if (fbmsFS.count >= fbmsFS.buf.length) {
					flush(fbmsFS);
				}
				read = inputStream.read(fbmsFS.buf, fbmsFS.count, fbmsFS.buf.length - fbmsFS.count);
			}
	}
}
