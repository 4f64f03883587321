/*
 * Reads lines from a byte buffer that is either filled from an InputStream or handed in whole as
 * an array; every method is static and takes the reader as its last parameter. Scanners move pos
 * through buf up to count, looking for LF, CR or CRLF, a 0x00 byte or a 0x03 byte. They return the
 * bytes before it, either decoded with charset through byteBuffer or mapped one to one to chars.
 * When a scan reaches count before eof, handleFillBuffer shifts the unfinished line to the start
 * of buf or enlarges buf, then reads more. construct6 and construct7 leave charset and byteBuffer
 * null, so setCharsetAndWrap must run before any decoding reader.
 */
package mailservice;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public class FBMSBufferedInputStreamReader {

    private Charset charset;
    private InputStream inputStream;
    /**
     * Wraps buf so a line can be decoded by moving position and limit. It must be wrapped again
     * whenever buf is replaced, or it would keep reading the old array.
     */
    private ByteBuffer byteBuffer;
    private byte[] buf;
    private int pos = 0;
    /**
     * Number of valid bytes in buf; the space from count to buf.length receives the next read.
     */
    private int count;
    private boolean isFileInputStreamWithValidChannel = false;
    /**
     * Once true, handleFillBuffer does nothing and reaching count ends the current line.
     */
    private boolean eof = false;

    /**
     * Requests a buffer sized from the file's channel size and reads once. eof is set only if that
     * first read returned the whole size; otherwise later fills continue from the stream.
     */
    public static FBMSBufferedInputStreamReader construct1(FileInputStream fileInputStreamWithValidChannel)
            throws Throwable {
        FBMSBufferedInputStreamReader fbmsBFR = new FBMSBufferedInputStreamReader();
        fbmsBFR.charset = GeneralHelper.utf8Charset; // Default
        fbmsBFR.inputStream = fileInputStreamWithValidChannel;
        fbmsBFR.isFileInputStreamWithValidChannel = true;
        long size = fileInputStreamWithValidChannel.getChannel().size();
        fbmsBFR.buf = GeneralHelper.tryGetBuffer(size);
        fbmsBFR.count = fileInputStreamWithValidChannel.read(fbmsBFR.buf, 0, fbmsBFR.buf.length);
        fbmsBFR.eof = fbmsBFR.count == size;
        fbmsBFR.byteBuffer = ByteBuffer.wrap(fbmsBFR.buf);

        return fbmsBFR;
    }

    /**
     * Like construct1, but with a caller-given buffer size and no channel, so any later enlarging
     * doubles the buffer.
     */
    public static FBMSBufferedInputStreamReader construct2(InputStream is, long bufferSize) throws Throwable {
        FBMSBufferedInputStreamReader fbmsBFR = new FBMSBufferedInputStreamReader();
        fbmsBFR.charset = GeneralHelper.utf8Charset;
        fbmsBFR.inputStream = is;
        fbmsBFR.buf = GeneralHelper.tryGetBuffer(bufferSize);
        fbmsBFR.count = is.read(fbmsBFR.buf, 0, fbmsBFR.buf.length);
        fbmsBFR.eof = fbmsBFR.count == bufferSize;
        fbmsBFR.byteBuffer = ByteBuffer.wrap(fbmsBFR.buf);

        return fbmsBFR;
    }

    /**
     * Treats the whole array as content with eof already set, so no stream is ever read.
     */
    public static FBMSBufferedInputStreamReader construct5(byte[] buffer) throws Throwable {
        FBMSBufferedInputStreamReader fbmsBFR = new FBMSBufferedInputStreamReader();
        fbmsBFR.charset = GeneralHelper.utf8Charset;
        fbmsBFR.eof = true;
        fbmsBFR.buf = buffer;
        fbmsBFR.count = fbmsBFR.buf.length;
        fbmsBFR.byteBuffer = ByteBuffer.wrap(fbmsBFR.buf);
        return fbmsBFR;
    }

    /**
     * Only the first count bytes are content. readLine with a builder and read work as is;
     * decoding readers need setCharsetAndWrap first.
     */
    public static FBMSBufferedInputStreamReader construct6(byte[] contentBuffer, int count) {
        FBMSBufferedInputStreamReader fbmsBFR = new FBMSBufferedInputStreamReader();

        // charset is null
        // inputStream is null
        fbmsBFR.eof = true;
        fbmsBFR.buf = contentBuffer;
        fbmsBFR.count = count;
        return fbmsBFR;
    }

    /**
     * Like construct6, but scanning starts at pos instead of 0.
     */
    public static FBMSBufferedInputStreamReader construct7(byte[] contentBuffer, int pos, int count) {
        FBMSBufferedInputStreamReader fbmsBFR = new FBMSBufferedInputStreamReader();

        // charset is null
        // inputStream is null
        fbmsBFR.eof = true;
        fbmsBFR.buf = contentBuffer;
        fbmsBFR.pos = pos;
        fbmsBFR.count = count;
        return fbmsBFR;
    }

    public static FBMSBufferedInputStreamReader constructWithUTF8AndWrap(byte[] contentBuffer, int count) {
        FBMSBufferedInputStreamReader fbmsBFR = new FBMSBufferedInputStreamReader();

        fbmsBFR.charset = GeneralHelper.utf8Charset;
        // inputStream is null
        fbmsBFR.eof = true;
        fbmsBFR.buf = contentBuffer;
        fbmsBFR.count = count;
        fbmsBFR.byteBuffer = ByteBuffer.wrap(contentBuffer);

        return fbmsBFR;
    }

    /**
     * Copies len bytes from pos and advances past them without refilling or checking count, so the
     * caller must know they are already in buf. Example: pos 10 and len 4 copy bytes 10 to 13 and
     * leave pos at 14.
     */
    public static byte[] read(int len, FBMSBufferedInputStreamReader fbmsBFR) throws Throwable {
        byte[] out = new byte[len];
        System.arraycopy(fbmsBFR.buf, fbmsBFR.pos, out, 0, len);
        fbmsBFR.pos += len;
        return out;
    }

    /**
     * Ends a line at LF, CR or CRLF and maps each byte to the char of the same value from 0 to
     * 255, without using charset. Chars go into the array from
     * FBMSStringBuilder.getOriginalBuffer, and the terminator is left out. Null comes back only
     * when no bytes remain.
     */
    public static FBMSString readLine(FBMSStringBuilder sb, FBMSBufferedInputStreamReader fbmsBFR) throws Throwable {
        // Test for end of file
        if (fbmsBFR.eof && fbmsBFR.pos >= fbmsBFR.count) {
            return null;
        }
        // Search for newline
        
        int lineStartPosition = fbmsBFR.pos;
        byte currentByte;
        char[] cBuf = FBMSStringBuilder.getOriginalBuffer(sb);
        int cCount = 0;
        while (true) {
            if (fbmsBFR.pos < fbmsBFR.count) {
                currentByte = fbmsBFR.buf[fbmsBFR.pos++];
                if (currentByte == 0x0A) {
                    return FBMSString.construct(cBuf, 0, cCount);
                } else if (currentByte == 0x0D) {
                    handleCRRead(lineStartPosition, fbmsBFR);
                    return FBMSString.construct(cBuf, 0, cCount);
                }

                // Store the byte as a Latin-1 char
                if (cCount >= cBuf.length) {
                    cBuf = FBMSStringBuilder.enlargeBuffer(sb);
                }
                // Java bytes are signed; adding 256 turns 0xE9, read as -23, into char 233.
                if (currentByte < 0) {
                    cBuf[cCount++] = (char) (currentByte + 256);
                } else {
                    cBuf[cCount++] = (char) currentByte;
                }
            } else {
                // The end of the buffer was reached.
                if (fbmsBFR.eof) { // EOF
                    if (cCount == 0) {
                        return null;
                    }
                    return FBMSString.construct(cBuf, 0, cCount);
                } else {
                    lineStartPosition = handleFillBuffer(lineStartPosition, fbmsBFR);
                }
            }
        }
    }

    /**
     * The CR sits at pos - 1. If the CR was the last byte in the buffer this refills first, then
     * consumes a following LF so CRLF counts once. Example: for bytes a, CR, LF, b, pos is 2 after
     * the CR, the LF is consumed and the next line starts at 3.
     */
    private static void handleCRRead(int lineStartPosition, FBMSBufferedInputStreamReader fbmsBFR) throws Throwable {
        if (fbmsBFR.pos >= fbmsBFR.count) {
            handleFillBuffer(lineStartPosition, fbmsBFR);
        }
        if (fbmsBFR.pos >= fbmsBFR.count) {
            return; // EOF reached remember that pos was increased already
        }
        if (fbmsBFR.buf[fbmsBFR.pos] == 0x0A) {
            fbmsBFR.pos++;
        }
    }

    /**
     * Lines end at a 0x00 byte and are decoded with charset, so byteBuffer must be set.
     */
    public static FBMSString readFBMSLine(FBMSBufferedInputStreamReader fbmsBFR) throws Throwable {
        // Test for end of file
        if (fbmsBFR.eof && fbmsBFR.pos >= fbmsBFR.count) {
            return null;
        }
        // Search for newline
        int lineStartPosition = fbmsBFR.pos;
        while (true) {
            if (fbmsBFR.pos < fbmsBFR.count) {
                // fbms line delimiter
                if (fbmsBFR.buf[fbmsBFR.pos++] == 0x00) {
                    return handleLineEndReadCS(lineStartPosition, fbmsBFR);
                }

            } else {
                if (fbmsBFR.eof) { // EOF
                    return handleEOFReachedCS(lineStartPosition, fbmsBFR);
                } else {
                    lineStartPosition = handleFillBuffer(lineStartPosition, fbmsBFR);
                }
            }
        }
    }
    
    /**
     * Same as readFBMSLine, but lines end at a 0x03 byte.
     */
    public static FBMSString readFBMS3Line(FBMSBufferedInputStreamReader fbmsBFR) throws Throwable {
        // Test for end of file
        if (fbmsBFR.eof && fbmsBFR.pos >= fbmsBFR.count) {
            return null;
        }
        // Search for newline
        int lineStartPosition = fbmsBFR.pos;
        while (true) {
            if (fbmsBFR.pos < fbmsBFR.count) {
                // fbms line delimiter
                if (fbmsBFR.buf[fbmsBFR.pos++] == 0x03) {
                    return handleLineEndReadCS(lineStartPosition, fbmsBFR);
                }

            } else {
                if (fbmsBFR.eof) { // EOF
                    return handleEOFReachedCS(lineStartPosition, fbmsBFR);
                } else {
                    lineStartPosition = handleFillBuffer(lineStartPosition, fbmsBFR);
                }
            }
        }
    }

    /**
     * Decoding counterpart of readLine with a builder: LF, CR or CRLF end the line, and the bytes
     * before the terminator are decoded with charset.
     */
    public static FBMSString readLine(FBMSBufferedInputStreamReader fbmsBFR) throws Throwable {
        // Test for end of file
        if (fbmsBFR.eof && fbmsBFR.pos >= fbmsBFR.count) {
            return null;
        }
        // Search for newline
        int lineStartPosition = fbmsBFR.pos;
        byte currentByte;
        while (true) {
            if (fbmsBFR.pos < fbmsBFR.count) {
                currentByte = fbmsBFR.buf[fbmsBFR.pos++];
                if (currentByte == 0x0A) {
                    return handleLineEndReadCS(lineStartPosition, fbmsBFR);
                } else if (currentByte == 0x0D) {
                    return handleCRReadCS(lineStartPosition, fbmsBFR);
                }
            } else {
                // The end of the buffer was reached.
                if (fbmsBFR.eof) { // EOF
                    return handleEOFReachedCS(lineStartPosition, fbmsBFR);
                } else {
                    lineStartPosition = handleFillBuffer(lineStartPosition, fbmsBFR);
                }
            }
        }

    }

    /**
     * Returns the rest from lineStartPosition to count, or null when nothing is left.
     */
    private static FBMSString handleEOFReachedCS(int lineStartPosition, FBMSBufferedInputStreamReader fbmsBFR) {
        if (lineStartPosition >= fbmsBFR.count) {
            return null;
        }
        // The limit is set before the position because ByteBuffer.position throws when the new
        // position exceeds the limit left by an earlier call.
        fbmsBFR.byteBuffer.limit(fbmsBFR.count);
        fbmsBFR.byteBuffer.position(lineStartPosition);
        return FBMSString.construct(fbmsBFR.charset.decode(fbmsBFR.byteBuffer));
    }

    /**
     * pos is already one past the delimiter, so the limit pos - 1 drops it. Example: for bytes a,
     * b, LF starting at 0, pos is 3 and bytes 0 and 1 are decoded.
     */
    private static FBMSString handleLineEndReadCS(int lineStartPosition, FBMSBufferedInputStreamReader fbmsBFR) {
        fbmsBFR.byteBuffer.limit(fbmsBFR.pos - 1);
        fbmsBFR.byteBuffer.position(lineStartPosition);
        return FBMSString.construct(fbmsBFR.charset.decode(fbmsBFR.byteBuffer));
    }

    /**
     * The limit is fixed at the CR before pos may step over a following LF, so neither terminator
     * byte is decoded. Example: for bytes a, b, CR, LF, pos is 3, the limit is 2, pos becomes 4,
     * and a and b are decoded. If the CR was the last byte of all data, the line ends there.
     */
    private static FBMSString handleCRReadCS(int lineStartPosition, FBMSBufferedInputStreamReader fbmsBFR) throws Throwable {
        if (fbmsBFR.pos >= fbmsBFR.count) {
            lineStartPosition = handleFillBuffer(lineStartPosition, fbmsBFR);
        }
        if (fbmsBFR.pos >= fbmsBFR.count) {
            return handleLineEndReadCS(lineStartPosition, fbmsBFR);
        }
        byte currentByte = fbmsBFR.buf[fbmsBFR.pos];
        fbmsBFR.byteBuffer.limit(fbmsBFR.pos - 1);
        if (currentByte == 0x0A) {
            fbmsBFR.pos++;
        }
        fbmsBFR.byteBuffer.position(lineStartPosition);
        return FBMSString.construct(fbmsBFR.charset.decode(fbmsBFR.byteBuffer));
    }

    /**
     * Keeps the existing byteBuffer, so this suits only readers whose byteBuffer is already
     * wrapped.
     */
    public static void setCharset(Charset cs, FBMSBufferedInputStreamReader fbmsBFR) {
        fbmsBFR.charset = cs;

    }

    /**
     * Also wraps buf, as needed after construct6 or construct7.
     */
    public static void setCharsetAndWrap(Charset cs, FBMSBufferedInputStreamReader fbmsBFR) {
        fbmsBFR.charset = cs;
        fbmsBFR.byteBuffer = ByteBuffer.wrap(fbmsBFR.buf);
    }

    /**
     * Returns the line start after any shift, so the caller's index stays valid.
     */
    private static int handleFillBuffer(int lineStartPosition, FBMSBufferedInputStreamReader fbmsBFR) throws Throwable {
        if (fbmsBFR.eof) {
            return lineStartPosition;
        }
        // Shifting is done only when bytes before the line can be dropped and the buffer is full;
        // otherwise the read appends after count.
        if (lineStartPosition > 0) {
            if (fbmsBFR.count == fbmsBFR.buf.length) {
                lineStartPosition = shiftToBufStart(lineStartPosition, fbmsBFR);
            }
        }
        fillBuffer(fbmsBFR);
        return lineStartPosition;
    }

    /**
     * Called only with count equal to buf.length. Example: length 8, line start 5 and pos 8 give
     * count 3, with bytes 5 to 7 copied to 0 to 2 and pos set to 3.
     */
    private static int shiftToBufStart(int lineStartPosition, FBMSBufferedInputStreamReader fbmsBFR) throws Throwable {
        // Shift not read line contents to the start of the buffer.
        fbmsBFR.count = fbmsBFR.buf.length - lineStartPosition;
        // Copy the line to the start of the buffer.
        System.arraycopy(fbmsBFR.buf, lineStartPosition, fbmsBFR.buf, 0, fbmsBFR.count);
        // Correct pos var.
        fbmsBFR.pos -= lineStartPosition;
        return 0; // lineStartPosition = 0
    }

    /**
     * Grows to twice the size or to the unread file bytes plus one, whichever is smaller. The
     * spare byte lets fillBuffer's loop see -1 and set eof instead of stopping on a full buffer.
     * Example: length 1024, file size 1500 and position 1024 give min(2048, 1501) = 1501.
     */
    private static byte[] handleEnlargeBufferWithFileInputStream(FileInputStream fs, FBMSBufferedInputStreamReader fbmsBFR) throws Throwable {
        return GeneralHelper.copyOf(fbmsBFR.buf, (int) Math.min(fbmsBFR.buf.length * 2,
                fbmsBFR.buf.length + fs.getChannel().size() - fs.getChannel().position() + 1));
    }

    private static void enlargeBuffer(FBMSBufferedInputStreamReader fbmsBFR) throws Throwable {
        if (fbmsBFR.isFileInputStreamWithValidChannel) {
            fbmsBFR.buf = handleEnlargeBufferWithFileInputStream((FileInputStream) fbmsBFR.inputStream, fbmsBFR);
        } else {
            // Double the buffer size
            fbmsBFR.buf = GeneralHelper.copyOf(fbmsBFR.buf, fbmsBFR.buf.length * 2);
        }
        // Rewrapped because the old byteBuffer still points at the replaced array.
        fbmsBFR.byteBuffer = ByteBuffer.wrap(fbmsBFR.buf);
    }

    /**
     * The buffer grows only when pos has reached its end, which means the current line fills all
     * of buf. The loop repeats because InputStream.read may return fewer bytes than asked.
     */
    private static void fillBuffer(FBMSBufferedInputStreamReader fbmsBFR) throws Throwable {
        if (fbmsBFR.pos == fbmsBFR.buf.length) {
            enlargeBuffer(fbmsBFR);
        }
        // Read the rest of the content
        // read can read fewer bytes then len
        while (fbmsBFR.count < fbmsBFR.buf.length) {
            int currentlyRead
                    = fbmsBFR.inputStream.read(fbmsBFR.buf, fbmsBFR.count, fbmsBFR.buf.length - fbmsBFR.count);
            if (currentlyRead == -1) {
                fbmsBFR.eof = true;
                break;
            }
            fbmsBFR.count += currentlyRead;
        }
    }

    public static int getPosition(FBMSBufferedInputStreamReader fbmsBFR) {
        return fbmsBFR.pos;
    }

    /**
     * pos is a raw index into buf, and a shift during a later refill moves the bytes. A saved
     * position stays valid only while no shift has happened since.
     */
    public static void setPosition(int pos, FBMSBufferedInputStreamReader fbmsBFR) {
        fbmsBFR.pos = pos;
    }
}
