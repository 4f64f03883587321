package webserviceclient;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * <b>FBMSBufferedInputStreamReader</b><br>
 * Buffered line reader over a stream or a byte array (counterpart of the server's class of the same name, working in String).
 * Lines end with LF, CR or CRLF; readLine(reader) decodes with the set charset (default UTF-8),
 * readLine(sb, reader) reads the bytes as Latin-1 chars (mail headers).
 */
public class FBMSBufferedInputStreamReader {

    private Charset charset;
    private InputStream inputStream;
    private ByteBuffer byteBuffer;
    private byte[] buf;
    private int pos = 0;
    private int count;
    private boolean isFileInputStreamWithValidChannel = false;
    private boolean eof = false;

    /**
     * Reader over a file (the whole file is buffered at once if possible).
     */
    public static FBMSBufferedInputStreamReader construct1(FileInputStream fileInputStreamWithValidChannel) throws Throwable {
        return construct4(fileInputStreamWithValidChannel,
                fileInputStreamWithValidChannel.getChannel().size() - fileInputStreamWithValidChannel.getChannel().position());
    }

    /**
     * Reader over a stream of (about) the given size, e.g. a jar entry.
     */
    public static FBMSBufferedInputStreamReader construct2(InputStream is, long bufferSize) throws Throwable {
        FBMSBufferedInputStreamReader fbmsBFR = new FBMSBufferedInputStreamReader();
        fbmsBFR.charset = GeneralHelper.utf8Charset;
        fbmsBFR.inputStream = is;
        if (bufferSize <= 0) {
            bufferSize = 8192;
        }
        fbmsBFR.buf = GeneralHelper.tryGetBuffer(bufferSize);
        fbmsBFR.count = Math.max(is.read(fbmsBFR.buf, 0, fbmsBFR.buf.length), 0);
        fbmsBFR.byteBuffer = ByteBuffer.wrap(fbmsBFR.buf);
        return fbmsBFR;
    }

    /**
     * Reader over a whole byte array (e.g. inflated mail content).
     */
    public static FBMSBufferedInputStreamReader construct3(byte[] buffer) {
        return construct7(buffer, buffer.length);
    }

    /**
     * Reader over a file of the given size (e.g. a mail file).
     */
    public static FBMSBufferedInputStreamReader construct4(FileInputStream fileInputStreamWithValidChannel, long size) throws Throwable {
        FBMSBufferedInputStreamReader fbmsBFR = new FBMSBufferedInputStreamReader();
        fbmsBFR.charset = GeneralHelper.utf8Charset;
        fbmsBFR.inputStream = fileInputStreamWithValidChannel;
        fbmsBFR.isFileInputStreamWithValidChannel = true;
        fbmsBFR.buf = GeneralHelper.tryGetBuffer(Math.max(size, 1));
        int read = fileInputStreamWithValidChannel.read(fbmsBFR.buf, 0, fbmsBFR.buf.length);
        if (read < 0) {
            fbmsBFR.count = 0;
            fbmsBFR.eof = true;
        } else {
            fbmsBFR.count = read;
            fbmsBFR.eof = read >= size;
        }
        fbmsBFR.byteBuffer = ByteBuffer.wrap(fbmsBFR.buf);
        return fbmsBFR;
    }

    /**
     * Reader over a whole byte array (e.g. the decrypted preferences file).
     */
    public static FBMSBufferedInputStreamReader construct6(byte[] contentBuffer) {
        return construct7(contentBuffer, contentBuffer.length);
    }

    /**
     * Reader over the first count bytes of a byte array.
     */
    public static FBMSBufferedInputStreamReader construct7(byte[] contentBuffer, int count) {
        FBMSBufferedInputStreamReader fbmsBFR = new FBMSBufferedInputStreamReader();
        fbmsBFR.charset = GeneralHelper.utf8Charset;
        fbmsBFR.eof = true;
        fbmsBFR.buf = contentBuffer;
        fbmsBFR.count = count;
        fbmsBFR.byteBuffer = ByteBuffer.wrap(contentBuffer);
        return fbmsBFR;
    }

    /**
     * Next line with the bytes read as Latin-1 chars (uses the buffer of sb), null at the end.
     */
    public static String readLine(FBMSStringBuilder sb, FBMSBufferedInputStreamReader fbmsBFR) throws Throwable {
        // Test for end of file
        if (fbmsBFR.eof && fbmsBFR.pos >= fbmsBFR.count) {
            return null;
        }
        int lineStartPosition = fbmsBFR.pos;
        byte currentByte;
        char[] cBuf = FBMSStringBuilder.getOriginalBuffer(sb);
        if (cBuf.length == 0) {
            sb.append(' ');
            cBuf = FBMSStringBuilder.getOriginalBuffer(sb);
        }
        int cCount = 0;
        while (true) {
            if (fbmsBFR.pos < fbmsBFR.count) {
                currentByte = fbmsBFR.buf[fbmsBFR.pos++];
                if (currentByte == 0x0A) {
                    return new String(cBuf, 0, cCount);
                } else if (currentByte == 0x0D) {
                    handleCRRead(fbmsBFR.pos, fbmsBFR);
                    return new String(cBuf, 0, cCount);
                }
                // Store the byte as a Latin-1 char
                if (cCount >= cBuf.length) {
                    cBuf = FBMSStringBuilder.enlargeBuffer(sb);
                }
                cBuf[cCount++] = (char) (currentByte & 0xFF);
            } else {
                // The end of the buffer was reached.
                if (fbmsBFR.eof) {
                    if (cCount == 0) {
                        return null;
                    }
                    return new String(cBuf, 0, cCount);
                } else {
                    lineStartPosition = handleFillBuffer(fbmsBFR.pos, fbmsBFR);
                }
            }
        }
    }

    private static void handleCRRead(int lineStartPosition, FBMSBufferedInputStreamReader fbmsBFR) throws Throwable {
        if (fbmsBFR.pos >= fbmsBFR.count) {
            handleFillBuffer(lineStartPosition, fbmsBFR);
        }
        if (fbmsBFR.pos >= fbmsBFR.count) {
            return; // EOF reached
        }
        if (fbmsBFR.buf[fbmsBFR.pos] == 0x0A) {
            fbmsBFR.pos++;
        }
    }

    /**
     * Next line decoded with the set charset, null at the end.
     */
    public static String readLine(FBMSBufferedInputStreamReader fbmsBFR) throws Throwable {
        // Test for end of file
        if (fbmsBFR.eof && fbmsBFR.pos >= fbmsBFR.count) {
            return null;
        }
        int lineStartPosition = fbmsBFR.pos;
        byte currentByte;
        while (true) {
            if (fbmsBFR.pos < fbmsBFR.count) {
                currentByte = fbmsBFR.buf[fbmsBFR.pos++];
                if (currentByte == 0x0A) {
                    return handleLineEndRead(lineStartPosition, fbmsBFR);
                } else if (currentByte == 0x0D) {
                    return handleCRReadCS(lineStartPosition, fbmsBFR);
                }
            } else {
                // The end of the buffer was reached.
                if (fbmsBFR.eof) {
                    return handleEOFReached(lineStartPosition, fbmsBFR);
                } else {
                    lineStartPosition = handleFillBuffer(lineStartPosition, fbmsBFR);
                }
            }
        }
    }

    /**
     * Next logical line of an iCalendar file: continuation lines (starting with a space or a tab) are unfolded (RFC 5545).
     * @param sb Scratch buffer.
     * @return The unfolded line, null at the end.
     */
    public static String readAndUnfoldLine(FBMSStringBuilder sb, FBMSBufferedInputStreamReader fbmsBFR) throws Throwable {
        String line = readLine(fbmsBFR);
        if (line == null) {
            return null;
        }
        sb.setLength(0);
        sb.append(line);
        while (true) {
            if (fbmsBFR.pos >= fbmsBFR.count && !fbmsBFR.eof) {
                handleFillBuffer(fbmsBFR.pos, fbmsBFR);
            }
            if (fbmsBFR.pos >= fbmsBFR.count) {
                break;
            }
            byte nextByte = fbmsBFR.buf[fbmsBFR.pos];
            if (nextByte != ' ' && nextByte != '\t') {
                break;
            }
            fbmsBFR.pos++;
            line = readLine(fbmsBFR);
            if (line == null) {
                break;
            }
            sb.append(line);
        }
        return sb.toString();
    }

    private static String handleEOFReached(int lineStartPosition, FBMSBufferedInputStreamReader fbmsBFR) {
        if (lineStartPosition >= fbmsBFR.count) {
            return null;
        }
        fbmsBFR.byteBuffer.limit(fbmsBFR.count);
        fbmsBFR.byteBuffer.position(lineStartPosition);
        return fbmsBFR.charset.decode(fbmsBFR.byteBuffer).toString();
    }

    private static String handleLineEndRead(int lineStartPosition, FBMSBufferedInputStreamReader fbmsBFR) {
        fbmsBFR.byteBuffer.limit(fbmsBFR.pos - 1);
        fbmsBFR.byteBuffer.position(lineStartPosition);
        return fbmsBFR.charset.decode(fbmsBFR.byteBuffer).toString();
    }

    private static String handleCRReadCS(int lineStartPosition, FBMSBufferedInputStreamReader fbmsBFR) throws Throwable {
        if (fbmsBFR.pos >= fbmsBFR.count) {
            lineStartPosition = handleFillBuffer(lineStartPosition, fbmsBFR);
        }
        if (fbmsBFR.pos >= fbmsBFR.count) {
            return handleLineEndRead(lineStartPosition, fbmsBFR);
        }
        byte currentByte = fbmsBFR.buf[fbmsBFR.pos];
        fbmsBFR.byteBuffer.limit(fbmsBFR.pos - 1);
        if (currentByte == 0x0A) {
            fbmsBFR.pos++;
        }
        fbmsBFR.byteBuffer.position(lineStartPosition);
        return fbmsBFR.charset.decode(fbmsBFR.byteBuffer).toString();
    }

    public static void setCharset(Charset cs, FBMSBufferedInputStreamReader fbmsBFR) {
        fbmsBFR.charset = cs;
    }

    public static void setCharsetAndWrap(Charset cs, FBMSBufferedInputStreamReader fbmsBFR) {
        fbmsBFR.charset = cs;
        fbmsBFR.byteBuffer = ByteBuffer.wrap(fbmsBFR.buf);
    }

    private static int handleFillBuffer(int lineStartPosition, FBMSBufferedInputStreamReader fbmsBFR) throws Throwable {
        if (fbmsBFR.eof) {
            return lineStartPosition;
        }
        if (lineStartPosition > 0) {
            if (fbmsBFR.count == fbmsBFR.buf.length) {
                lineStartPosition = shiftToBufStart(lineStartPosition, fbmsBFR);
            }
        }
        fillBuffer(fbmsBFR);
        return lineStartPosition;
    }

    private static int shiftToBufStart(int lineStartPosition, FBMSBufferedInputStreamReader fbmsBFR) throws Throwable {
        // Shift the not read line contents to the start of the buffer.
        fbmsBFR.count = fbmsBFR.buf.length - lineStartPosition;
        System.arraycopy(fbmsBFR.buf, lineStartPosition, fbmsBFR.buf, 0, fbmsBFR.count);
        fbmsBFR.pos -= lineStartPosition;
        return 0;
    }

    private static void enlargeBuffer(FBMSBufferedInputStreamReader fbmsBFR) throws Throwable {
        int newLength = fbmsBFR.buf.length * 2;
        if (fbmsBFR.isFileInputStreamWithValidChannel) {
            FileInputStream fs = (FileInputStream) fbmsBFR.inputStream;
            newLength = (int) Math.min(newLength, fbmsBFR.buf.length + fs.getChannel().size() - fs.getChannel().position() + 1);
        }
        byte[] newBuf = GeneralHelper.tryGetBuffer(Math.max(newLength, fbmsBFR.buf.length + 1));
        System.arraycopy(fbmsBFR.buf, 0, newBuf, 0, fbmsBFR.count);
        fbmsBFR.buf = newBuf;
        fbmsBFR.byteBuffer = ByteBuffer.wrap(fbmsBFR.buf);
    }

    private static void fillBuffer(FBMSBufferedInputStreamReader fbmsBFR) throws Throwable {
        if (fbmsBFR.count == fbmsBFR.buf.length) {
            enlargeBuffer(fbmsBFR);
        }
        // Read the rest of the content; read can read fewer bytes than requested
        while (fbmsBFR.count < fbmsBFR.buf.length) {
            int currentlyRead = fbmsBFR.inputStream.read(fbmsBFR.buf, fbmsBFR.count, fbmsBFR.buf.length - fbmsBFR.count);
            if (currentlyRead == -1) {
                fbmsBFR.eof = true;
                break;
            }
            fbmsBFR.count += currentlyRead;
        }
    }
}
