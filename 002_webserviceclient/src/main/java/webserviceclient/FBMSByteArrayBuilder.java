/*
 * Growable byte array built from writes and then emitted in several forms: written to a stream
 * whole or in progress-reporting chunks, copied out, wrapped as a ByteBuffer, handed to a buffered
 * reader, decoded as UTF-8 or encoded as Base64 text. buf holds the data and count marks its valid
 * length; every reader of the builder looks only at buf[0, count). When a write would exceed
 * capacity, buf grows to twice its length, or to the exact size needed if that is larger.
 */
package webserviceclient;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class FBMSByteArrayBuilder
{

	protected byte buf[];
	protected int count;

	public static FBMSByteArrayBuilder construct(int size)
	{
		FBMSByteArrayBuilder builder = new FBMSByteArrayBuilder();
		builder.buf = new byte[size];
		builder.count = 0;
		return builder;
	}
	
	//直接把bf赋值进来，在使用的时候要注意，将来bf如果被重新赋值，仍然需要再调用下该方法，将里面的bf更新下
	public static FBMSByteArrayBuilder construct(ByteBuffer buffer)
	{
		FBMSByteArrayBuilder builder = new FBMSByteArrayBuilder();
		// Shares the ByteBuffer's backing array instead of copying, and takes its limit as the
		// valid length. Writes that cause growth move to a new array that the ByteBuffer no longer
		// sees.
		builder.buf = buffer.array();
		builder.count = buffer.limit(); 
		return builder;
	}
	
	public static void write(byte ba[],FBMSByteArrayBuilder builder)
	{
		write(ba, 0, ba.length,builder);
	}
	
	public static void write(int b,FBMSByteArrayBuilder builder)
	{
        int newcount = builder.count + 1;
        if (newcount > builder.buf.length) {
        	// Example: with capacity 10 and count 10, one more byte grows buf to max(20, 11) = 20;
        	// a zero-capacity builder grows to 1.
        	builder.buf = Arrays.copyOf(builder.buf, Math.max(builder.buf.length << 1, newcount));
        }
        builder.buf[builder.count] = (byte)b;
        builder.count = newcount;
	}
	
	public static void write(byte ab[], int off, int len,FBMSByteArrayBuilder builder)
	{
		int newCount = builder.count + len;
		if (newCount > builder.buf.length)
        {
			// Example: with capacity 10 and count 9, writing 5 bytes grows buf to max(20, 14) =
			// 20.
			builder.buf = Arrays.copyOf(builder.buf, Math.max(builder.buf.length << 1, newCount));
        }
        System.arraycopy(ab, off, builder.buf, builder.count, len);
        builder.count = newCount;
	}
	
	public static void setLength(int length,FBMSByteArrayBuilder builder)
	{
		// Only moves the valid-length mark; buf is not resized, so the length must not exceed the
		// current capacity.
		builder.count = length;
	}
	
	//按socketSendBufferSize分块写出，每块更新一次进度条
	public static void writeToUTF8AndUpdateProgressBar(OutputStream out,int socketSendBufferSize,MailSendingProgressForm mailSendingProgressForm,FBMSByteArrayBuilder builder) throws Throwable
	{
		int validBufferLength = builder.count;
		int off = 0;
		int len = Math.min(socketSendBufferSize, validBufferLength - off);
		int counter = 0;
		while (len > 0)
		{
			out.write(builder.buf,off,len);
			MailSendingProgressForm.increaseProgressBarByOne(mailSendingProgressForm);
			counter++;
			// Chunks start at multiples of the block size. For example, 10 bytes with block size 4
			// are written as 4, 4 and 2 bytes, with three progress steps. A block size of zero or
			// less writes nothing.
			off = counter * socketSendBufferSize;
			len = Math.min(socketSendBufferSize, validBufferLength - off);
		}
	}
	
	/**
	 * Same chunked write as the overload above, but it advances a saving form's progress bar
	 * instead of a sending form's.
	 */
	public static void writeToUTF8AndUpdateProgressBar(OutputStream out,int socketSendBufferSize,MailSavingProgressForm mailSavingProgressForm,FBMSByteArrayBuilder builder) throws Throwable
	{
		int validBufferLength = builder.count;
		int off = 0;
		int len = Math.min(socketSendBufferSize, validBufferLength - off);
		int counter = 0;
		while (len > 0)
		{
			out.write(builder.buf,off,len);
			MailSavingProgressForm.increaseProgressBarByOne(mailSavingProgressForm);
			counter++;
			off = counter * socketSendBufferSize;
			len = Math.min(socketSendBufferSize, validBufferLength - off);
		}
	}
	
	public static void writeTo(OutputStream out,FBMSByteArrayBuilder builder) throws Throwable
	{
		out.write(builder.buf,0,builder.count);
	}
	
	public static int getSize(FBMSByteArrayBuilder builder)
	{
		return builder.count;
	}
	
	public static byte[] getOriginalBuffer(FBMSByteArrayBuilder builder)
	{
		// Returns the backing array itself, which may be longer than the valid length.
		return builder.buf;
	}
	
	public static byte[] getValidBuffer(FBMSByteArrayBuilder builder)
	{
		// Copy trimmed to the valid length, independent of later writes.
		return Arrays.copyOfRange(builder.buf, 0, builder.count);
	}
	
	public static FBMSBufferedInputStreamReader getFBMSBufferedInputStreamReader(FBMSByteArrayBuilder builder)
	{
		return FBMSBufferedInputStreamReader.construct7(builder.buf,builder.count);
	}
	
	public static String decodeToStringWithUTF8(FBMSByteArrayBuilder builder)
	{
		return GeneralHelper.utf8Charset.decode(ByteBuffer.wrap(builder.buf,0,builder.count)).toString();
	}
	
	public static ByteBuffer getByteBuffer(FBMSByteArrayBuilder builder)
	{
		// Wraps without copying, so the ByteBuffer sees later in-place changes until the builder
		// grows.
		return ByteBuffer.wrap(builder.buf,0,builder.count);
	}
	
	public static String encodeToBase64String(FBMSByteArrayBuilder builder)
	{
		// Rounds 4n/3 up to a multiple of 4: 1 or 2 bytes give 4 chars, 3 bytes give 4, and 4
		// bytes give 8.
		int base64StrLen = (builder.count << 2) / 3;
		int mod = base64StrLen % 4;
		if (mod != 0)
		{
			base64StrLen = base64StrLen + 4 - mod;//这样保证了base64StrLen是4的整数倍
		}
		
		char[] base64Str = new char[base64StrLen];
		int in0;
		int in1;//当这个byte不存在的时候默认值都是0
		int in2;
		int out0;
		int out1;
		int out2;
		int out3;
		int numberOfFillingBytes = 0;
		int counter = 0;
		// Each group of three bytes yields four 6-bit indices. Only the final group can lack
		// bytes, so the padding count is raised at most once.
		for (int i = 0;i < builder.count;i+=3)
		{
			in0 = builder.buf[i];
			if (in0 < 0)
			{
				in0 += 256;
			}
			if (i + 1 < builder.count)
			{
				in1 = builder.buf[i + 1];
				if (in1 < 0)
				{
					in1 += 256;
				}
			}
			else//else条件说明i是buf字节数组的最后一个字节，in1不存在则默认为0
			{
				in1 = 0;
				numberOfFillingBytes++;
			}
			if (i + 2 < builder.count)
			{
				in2 = builder.buf[i + 2];
				if (in2 < 0)
				{
					in2 += 256;
				}
			}
			else//else条件说明i是buf字节数组的倒数第二个字节或最后一个字节，in2不存在则默认为0
			{
				in2 = 0;
				numberOfFillingBytes++;
			}
		
			// The 24 input bits are split as 6 bits of in0, then 2 bits of in0 with 4 of in1, then
			// 4 bits of in1 with 2 of in2, then 6 bits of in2.
			out0 = in0 >>> 2;
			out1 = ((in0 & 3) << 4) | (in1 >>> 4);
			out2 = ((in1 & 15) << 2) | (in2 >>> 6);
			out3 = in2 & 63;
			
			base64Str[counter++] = GeneralHelper.base64TableToEncode[out0];//out0 最高左边2个bit肯定是0，不会为64 下面同
			base64Str[counter++] = GeneralHelper.base64TableToEncode[out1];
			if (numberOfFillingBytes == 0)
			{
				base64Str[counter++] = GeneralHelper.base64TableToEncode[out2];
				base64Str[counter++] = GeneralHelper.base64TableToEncode[out3];
			}
			else if (numberOfFillingBytes == 1)
			{
				base64Str[counter++] = GeneralHelper.base64TableToEncode[out2];
				// One missing byte leaves three significant chars and one '='; two missing bytes
				// leave two chars and "==".
				base64Str[counter++] = '=';
			}
			else if (numberOfFillingBytes == 2)
			{
				base64Str[counter++] = '=';
				base64Str[counter++] = '=';
			}
		}
		
		return new String(base64Str);
	}
	
}
