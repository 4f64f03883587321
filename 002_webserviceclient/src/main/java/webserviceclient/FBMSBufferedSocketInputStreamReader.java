/*
 * Wraps a socket InputStream in a growable byte buffer and offers three ways of reading from it:
 * text lines with one char per byte, fixed-length blocks that are zlib-inflated when possible and
 * decoded with the chosen charset, and bulk transfer of the rest of the stream to a file or array.
 * All methods are static and share the reader's buf, pos, count and eof. buf holds valid bytes in
 * [0, count), and pos is the next unread byte. handleFillBuffer, shiftToBufStart, fillBuffer and
 * enlargeBuffer refill or grow buf. setCharset must run before read, because read's raw-decode
 * path uses byteBuffer, which only setCharset creates.
 */
package webserviceclient;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.swing.JProgressBar;

public class FBMSBufferedSocketInputStreamReader {

	private static final int defaultBufferSize = 8192;
	private InputStream inputStream;
	/**
	 * Index of the next unread byte in buf; it is never above count.
	 */
	private int pos = 0;
	/**
	 * Number of valid bytes in buf; only fillBuffer and shiftToBufStart change it.
	 */
	private int count;
	/**
	 * View over buf used by read when it decodes raw bytes; it is null until setCharset is called,
	 * and enlargeBuffer rewraps it when buf is replaced.
	 */
	private ByteBuffer byteBuffer;
	private byte[] buf;
	/**
	 * Set once the stream's read returns -1; after that, refills do nothing.
	 */
	private boolean eof = false;
	private Charset charset = GeneralHelper.utf8Charset;
	
	public static FBMSBufferedSocketInputStreamReader construct(InputStream is,long bufferSize) throws Throwable
	{
		FBMSBufferedSocketInputStreamReader reader = new FBMSBufferedSocketInputStreamReader();
		reader.inputStream = is;
		// The initial buffer is capped at 8192 bytes, otherwise it is two bytes more than
		// requested: bufferSize 100 gives 102 bytes, and 10000 gives 8192.
		if (bufferSize > defaultBufferSize)
		{
			reader.buf = GeneralHelper.tryGetBuffer(defaultBufferSize);
		}
		else
		{
			reader.buf = GeneralHelper.tryGetBuffer((int) bufferSize + 2);
		}
		reader.count = 0;
		return reader;
	}
	
	public static void setInputStream(InputStream is,FBMSBufferedSocketInputStreamReader reader)
	{
		reader.inputStream = is;
	}
	
	public static void receiveAndSetProgressBar(FBMSBufferedFileOutputStream fileOutput, 
												int mailOrFileSize,
												final JProgressBar jProgressBar,
												FBMSBufferedSocketInputStreamReader reader) throws Throwable
	{
		GeneralHelper.initializeProgressBar(mailOrFileSize, jProgressBar);
		// Bytes already pulled off the socket into buf must reach the file first; they also count
		// toward the expected size passed on below.
		int totallyRead = reader.count - reader.pos;
		if (reader.pos < reader.count)
		{
			FBMSBufferedFileOutputStream.write(reader.buf, reader.pos, totallyRead, fileOutput);
			GeneralHelper.setProgressBar(totallyRead, jProgressBar);
			// The buffered bytes alone already cover the whole expected size, so nothing more is
			// read from the socket.
			if (mailOrFileSize > 0 && totallyRead >= mailOrFileSize)
			{
				return;
			}
		}
		// A size of zero or less means the size is unknown, so the transfer is bounded only by
		// Integer.MAX_VALUE.
		if (mailOrFileSize <= 0)
		{
			mailOrFileSize = Integer.MAX_VALUE;
		}
		FBMSBufferedFileOutputStream.receiveAndSetProgressBar(reader.inputStream,mailOrFileSize,totallyRead,jProgressBar,fileOutput);
	}
	
	public static void receive(FBMSBufferedFileOutputStream fileOutput, 
							   long contentLength,
							   FBMSBufferedSocketInputStreamReader reader) throws Throwable
	{
		// Same order as receiveAndSetProgressBar, without progress updates: buffered bytes first,
		// then the rest straight from the socket; a length of zero or less means unbounded.
		long totallyRead = reader.count - reader.pos;
		if (reader.pos < reader.count)
		{
			FBMSBufferedFileOutputStream.write(reader.buf, reader.pos, (int)totallyRead, fileOutput);
		}
		if (contentLength <= 0)
		{
			contentLength = Long.MAX_VALUE;
		}
		FBMSBufferedFileOutputStream.receive(reader.inputStream, contentLength, totallyRead, fileOutput);
	}
	
	public static byte[] receive(int contentLength,FBMSBufferedSocketInputStreamReader reader) throws Throwable
	{
		byte[] buffer = new byte[contentLength];
		// Example: contentLength 100 with 30 bytes buffered copies those 30 bytes, then reads up
		// to 70 more directly from the stream into the result.
		int totallyRead = Math.min(reader.count - reader.pos, contentLength);
		int offset = 0;
		if (reader.pos < reader.count)
		{
			System.arraycopy(reader.buf, reader.pos, buffer, 0, totallyRead);
			offset = totallyRead;
		}
		if (buffer.length == offset)
		{
			return buffer;
		}
		int length = reader.inputStream.read(buffer, offset, buffer.length - offset);
		// Stops when the array is full or read returns 0 or -1; on early end of stream, the
		// unfilled tail stays zero.
		while (length > 0)
		{
			offset += length;
			totallyRead += length;
			if (totallyRead >= contentLength)
			{
				return buffer;
			}
			length = reader.inputStream.read(buffer, offset, buffer.length - offset);
		}
		return buffer;
	}

	public static String read(int length,FBMSBufferedSocketInputStreamReader reader) throws Throwable
	{
		// Returns null when the stream has ended and nothing is left buffered.
		if (reader.eof && reader.pos >= reader.count)
		{
			return null;
		}
		int startPosition = reader.pos;
		// The whole block must fit contiguously in buf, so buf grows to startPosition + length + 1
		// bytes when needed.
		if (startPosition + length > reader.buf.length)
		{
			enlargeBuffer(startPosition + length,reader);
		}
		while (reader.count - startPosition < length)
		{
			if (reader.eof)
			{
				reader.pos = reader.count;
				return null;
			}
			// Refilling may shift the unread bytes to index 0, so startPosition is taken from the
			// return value.
			startPosition = handleFillBuffer(startPosition,reader);
		}
		// The block counts as consumed whatever the decoding path below.
		reader.pos = startPosition + length;
		
		try
		{
			Inflater inflater = new Inflater(false);//nowrap为false说明zlib形式
			inflater.setInput(reader.buf,startPosition,length);
			// Output space is at least 10240 bytes or twice the input: length 3000 gives 10240,
			// and length 8000 gives 16000.
			byte[] inflBuffer = GeneralHelper.tryGetBuffer(Math.max(10240, length << 1));
			byte[] inflBufferComplete = null;
			int pos = 0;
			int loops = 0;
			boolean deflated = false;
			while (!inflater.finished())
			{
				int count = inflater.inflate(inflBuffer);
				// If the first inflate call yields nothing, the block is taken as not zlib data
				// and decoded directly from buf.
				if (!deflated && count == 0)
				{
					//此处终止解压缩，按未压缩内容解码
					reader.pos = startPosition + length;
					reader.byteBuffer.limit(reader.pos);
					reader.byteBuffer.position(startPosition);
					return reader.charset.decode(reader.byteBuffer).toString();
				}
				deflated = true;
				if (count == 0 && (inflater.needsInput() || inflater.needsDictionary()))
				{
					inflater.end();
					throw new DataFormatException();
				}
				// If the whole output came out in the first call, it is decoded from inflBuffer
				// with no extra copy.
				if (loops == 0 && inflater.finished())
				{
					inflater.end();
					ByteBuffer bb = ByteBuffer.wrap(inflBuffer,0,count);
					return reader.charset.decode(bb).toString();
				}
				loops++;
				if (inflBufferComplete == null)
				{
					// The first chunk is already at the start of the copy, so pos only advances
					// past it.
					inflBufferComplete = Arrays.copyOf(inflBuffer,inflBuffer.length << 1);
					pos = count;
					continue;
				}
				if (pos + count > inflBufferComplete.length)
				{
					// The accumulated output doubles whenever the next chunk would overflow it.
					inflBufferComplete = Arrays.copyOf(inflBufferComplete,inflBufferComplete.length << 1);
				}
				System.arraycopy(inflBuffer,0,inflBufferComplete,pos,count);
				pos += count;
				
			}
			inflater.end();
			ByteBuffer bb = ByteBuffer.wrap(inflBufferComplete,0,pos);
			return reader.charset.decode(bb).toString();
		}
		catch (Throwable e)
		{//解压失败时按未压缩内容解码
		}
		
		// Reached after any inflate failure; the same byte range is decoded with the charset
		// instead.
		reader.pos = startPosition + length;
		reader.byteBuffer.limit(reader.pos);
		reader.byteBuffer.position(startPosition);
		return reader.charset.decode(reader.byteBuffer).toString();
	}
	
	//sb 为了提高性能，创建b的目的是重复使用里面的buffer。
	public static String readLine(FBMSStringBuilder sb,FBMSBufferedSocketInputStreamReader reader) throws Throwable
	{
		if (reader.eof && reader.pos >= reader.count)
		{
			return null;
		}
		int lineStartPosition = reader.pos;
		char[] cBuf = FBMSStringBuilder.getOriginalBuffer(sb);
		int cCount = 0;
		while (true)
		{
			if (reader.pos < reader.count)
			{
				// Bytes map one-to-one to chars with no charset decoding, so a line ends at LF, CR
				// or CR LF.
				byte currentByte = reader.buf[reader.pos++];
				if (currentByte == '\n')
				{
					return new String(cBuf,0,cCount);
				}
				if (currentByte == '\r')
				{
					handleCRRead(lineStartPosition,reader);
					return new String(cBuf,0,cCount);
				}
				if (cCount >= cBuf.length)
				{
					// The builder supplies a larger char array; its earlier contents are assumed
					// kept, since cCount is not reset.
					cBuf = FBMSStringBuilder.enlargeBuffer(sb);
				}
				if (currentByte < 0)
				{
					// Negative bytes become 128 to 255; for example, byte -61 becomes char 195.
					cBuf[cCount++] = (char)(currentByte + 256);
					continue;
				}
				cBuf[cCount++] = (char)currentByte;
				continue;
			}
			if (reader.eof)
			{
				// At end of stream, an unterminated last line is still returned; null comes only
				// when no bytes remain.
				if (cCount == 0)
				{
					return null;
				}
				return new String(cBuf,0,cCount);
			}
			lineStartPosition = handleFillBuffer(lineStartPosition,reader);
		}
	}
	
	private static void handleCRRead(int lineStartPosition,FBMSBufferedSocketInputStreamReader reader) throws Throwable
	{
		// Looks one byte past a CR, refilling if that byte is not buffered yet, so that a CR LF
		// pair split across reads is still consumed as one line end.
		if (reader.pos >= reader.count)
		{
			handleFillBuffer(lineStartPosition,reader);
		}
		if (reader.pos >= reader.count)
		{
			return;
		}
		if (reader.buf[reader.pos] == '\n')
		{
			reader.pos++;
		}
	}
	
	public static void setCharset(Charset cs,FBMSBufferedSocketInputStreamReader reader)
	{
		reader.charset = cs;
		// byteBuffer must wrap the current buf for read's raw-decode path.
		reader.byteBuffer = ByteBuffer.wrap(reader.buf);
	}
	
	private static int handleFillBuffer(int lineStartPosition,FBMSBufferedSocketInputStreamReader reader) throws Throwable
	{
		if (reader.eof)
		{
			return lineStartPosition;
		}
		// Only when buf is full and some bytes before the start can be dropped are the kept bytes
		// moved to the front to make room.
		if (lineStartPosition > 0 && reader.count == reader.buf.length)
		{
			lineStartPosition = shiftToBufStart(lineStartPosition,reader);
		}
		fillBuffer(reader);
		return lineStartPosition;
	}
	
	//返回新的 lineStartPosition
	private static int shiftToBufStart(int lineStartPosition,FBMSBufferedSocketInputStreamReader reader) throws Throwable
	{
		// Called only when count equals buf.length. Example: buf of 8192 with start 8000 moves 192
		// bytes to index 0, and pos drops by 8000.
		reader.count = reader.buf.length - lineStartPosition;
		System.arraycopy(reader.buf,lineStartPosition,reader.buf,0,reader.count);
		reader.pos -= lineStartPosition;
		return 0;
	}
	
	//增加缓存到新的大小
	private static void enlargeBuffer(int newSize,FBMSBufferedSocketInputStreamReader reader) throws Throwable
	{
		reader.buf = Arrays.copyOf(reader.buf,newSize + 1);
		if (reader.byteBuffer != null)
		{
			reader.byteBuffer = ByteBuffer.wrap(reader.buf);
		}
	}
	
	private static void fillBuffer(FBMSBufferedSocketInputStreamReader reader) throws Throwable
	{
		int maxPos;
		//若有 available 并且还有空余的空间填充，然后此方法执行完毕
		int sum = reader.count + reader.inputStream.available();
		// If everything available does not fit, buf grows to sum + 1 so it can all be read in one
		// pass.
		if (sum >= reader.buf.length)
		{
			enlargeBuffer(sum,reader);
		}
		// With nothing reported available, it reads up to the end of buf and blocks until data
		// arrives; otherwise it reads only what is available. For example, count 100 with 50
		// available gives maxPos 150.
		if (sum == reader.count)
		{
			maxPos = reader.buf.length;
		}
		else
		{
			maxPos = Math.min(sum,reader.buf.length);
		}
		while (reader.count < maxPos)
		{
			int currentlyRead = reader.inputStream.read(reader.buf,reader.count,maxPos - reader.count);
			if (currentlyRead == -1)
			{
				reader.eof = true;
				return;
			}
			
			reader.count += currentlyRead;
			
			// Returns once the socket has no more ready bytes, so it does not block waiting to
			// fill the buffer.
			if (reader.inputStream.available() == 0)
			{
				return;
			}
		}
	}	
	
}
