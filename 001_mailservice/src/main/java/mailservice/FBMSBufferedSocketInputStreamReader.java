/*
 * Buffers bytes from a socket stream and hands them out as lines, fixed-length strings or the rest
 * of a mail body. Every method is static and takes the reader as its last argument. They share
 * buf, pos (the next unread byte), count (the end of the valid bytes) and eof, which is set once
 * the stream returns -1. Each byte becomes a char in 0–255, written into the caller's
 * FBMSStringBuilder array, except in the charset overload, which first tries zlib inflation.
 * Refills go through fillBuffer, which either grows buf or, via handleFillBuffer, first moves a
 * partial token to index 0.
 */
package mailservice;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.zip.Inflater;

public class FBMSBufferedSocketInputStreamReader {
  /**
   * Replaceable through setInputStream without touching the bytes already buffered.
   */
  private InputStream inputStream;
  /**
   * Valid data is buf[0, count) and the next unread byte is buf[pos]; fillBuffer and the charset
   * read may swap in a larger array.
   */
  private byte[] buf;
  private int pos = 0;
  private int count;
  /**
   * Nothing here clears this flag, so resetBuffer leaves it set.
   */
  private boolean eof = false;
  private static final int defaultBufferSize = 8192;

  /**
   * Caps the first buffer at 8192 bytes; requests up to 8192 get two extra bytes, so 100 gives
   * 102, 8192 gives 8194 and 10000 gives 8192. The buffer can still grow later.
   */
  public static FBMSBufferedSocketInputStreamReader construct(
      InputStream is,
      long bufferSize
  ) throws Throwable {
    FBMSBufferedSocketInputStreamReader fbmsBSR = new FBMSBufferedSocketInputStreamReader();
    fbmsBSR.inputStream = is;
    if(bufferSize > defaultBufferSize) {
      fbmsBSR.buf = GeneralHelper.tryGetBuffer(defaultBufferSize);
    } else {
      fbmsBSR.buf = GeneralHelper.tryGetBuffer((int) bufferSize + 2);
    }

    fbmsBSR.count = 0;
    return fbmsBSR;
  }

  public static void setInputStream(
      InputStream is,
      FBMSBufferedSocketInputStreamReader fbmsBSR
  ) {
    fbmsBSR.inputStream = is;
  }

  /**
   * Reports only bytes already buffered and never consults the stream.
   */
  public static boolean getHasRemaining(
      FBMSBufferedSocketInputStreamReader fbmsBSR
  ){
    return fbmsBSR.pos < fbmsBSR.count;
  }

  /**
   * Refills the builder with every unread buffered byte and stops if the builder's own test says
   * the transfer is complete; otherwise the builder reads the rest from the stream. pos is left
   * unchanged.
   */
  public static void retrieveMail(
      FBMSByteArrayBuilder fbmsAB,
      FBMSBufferedSocketInputStreamReader fbmsBSR
  ) throws Throwable {
    FBMSByteArrayBuilder.reset(fbmsAB);
    FBMSByteArrayBuilder.write(
        fbmsBSR.buf,
        fbmsBSR.pos,
        fbmsBSR.count - fbmsBSR.pos,
        fbmsAB
    );
    if (FBMSByteArrayBuilder.mailTransferFinished(fbmsAB)) {
      return;
    }

    FBMSByteArrayBuilder.retrieveMail(fbmsBSR.inputStream, fbmsAB);
  }

  /**
   * Drops all buffered bytes by resetting both indices.
   */
  public static void resetBuffer(FBMSBufferedSocketInputStreamReader fbmsBSR){
    fbmsBSR.pos = 0;
    fbmsBSR.count = 0;
  }

  /**
   * mailStartPosition is an absolute index into buf, so it must not be taken before a shift. The
   * size check covers only buffered bytes: count 5000 and start 1000 gives 4000, which is compared
   * with the limit. Bytes still on the stream are limited by the builder.
   */
  public static boolean receiveMail(
      int mailStartPosition,
      FBMSByteArrayBuilder fbmsAB,
      int maximumMailSizeInByte,
      SMTPProcessing smtpProcessing,
      FBMSBufferedSocketInputStreamReader fbmsBSR
  ) throws Throwable {
    fbmsBSR.pos = mailStartPosition;
    int currentMailSizeInByte = fbmsBSR.count - fbmsBSR.pos;
    if(currentMailSizeInByte > maximumMailSizeInByte){
      SMTPProcessing.handleMailSizeTooBig(smtpProcessing);
      return false;
    }
    FBMSByteArrayBuilder.write(
        fbmsBSR.buf,
        fbmsBSR.pos,
        currentMailSizeInByte,
        fbmsAB
    );
    if (FBMSByteArrayBuilder.mailTransferFinished(fbmsAB)){
      return true;
    }

    return FBMSByteArrayBuilder.receiveMail(
        fbmsBSR.inputStream,
        maximumMailSizeInByte,
        smtpProcessing,
        fbmsAB
    );
  }

  /**
   * Reads exactly length bytes and returns null if the stream ends first; bytes consumed before
   * that stay consumed. A length of 0 yields an empty string.
   */
  public static FBMSString read(
      FBMSStringBuilder sb,
      int length,
      FBMSBufferedSocketInputStreamReader fbmsBSR
  ) throws Throwable {
    if (fbmsBSR.eof && fbmsBSR.pos >= fbmsBSR.count) {
      return null;
    }

    int startPosition = fbmsBSR.pos;
    char[] cBuf = FBMSStringBuilder.getOriginalBuffer(sb);
    int cCount = 0;
    while(cCount < length){
      if (fbmsBSR.eof) {
        return null;
      }
      if (fbmsBSR.pos >= fbmsBSR.count) {
        // Passing the start lets a full buffer drop the bytes before it; the returned value is
        // where this read's first byte now sits.
        startPosition = handleFillBuffer(startPosition, fbmsBSR);
        // Still empty after a fill only when the stream has ended.
        if (fbmsBSR.pos >= fbmsBSR.count) {
          return null;
        }
      }

      if(cCount >= cBuf.length){
        cBuf = FBMSStringBuilder.enlargeBuffer(sb);
      }

      byte b = fbmsBSR.buf[fbmsBSR.pos++];
      // Adding 256 maps a signed byte to 0–255, so -61 becomes 195; no multi-byte decoding takes
      // place.
      if(b < 0){
        cBuf[cCount++] = (char) (b + 256);
      } else {
        cBuf[cCount++] = (char) b;
      }
    }
    return FBMSString.construct(cBuf, 0, cCount);

  }


  /**
   * Buffers and consumes exactly length bytes, returning null if the stream ends first. If those
   * bytes fully inflate as zlib data (with header), the result is decoded as UTF-8. Otherwise,
   * including on any exception, the raw bytes are decoded with charset.
   */
  public static FBMSString read(
      int length,
      Charset charset,
      FBMSBufferedSocketInputStreamReader fbmsBSR
  ) throws Throwable {
    if (fbmsBSR.eof && fbmsBSR.pos >= fbmsBSR.count) {
      return null;
    }

    int startPosition = fbmsBSR.pos;
    // Grows buf so the block fits at its current offset: a start of 8000 and a length of 1000 in
    // an 8192-byte buffer give 9000.
    if ((startPosition + length) > fbmsBSR.buf.length) {
      fbmsBSR.buf = GeneralHelper.copyOf(fbmsBSR.buf, startPosition + length);
    }

    while ((fbmsBSR.count - startPosition) < length) {
      if (fbmsBSR.eof) {
        return null;
      }
      // A shift can move the block to index 0, so startPosition is taken back from the call.
      startPosition = handleFillBuffer(startPosition, fbmsBSR);
    }
    fbmsBSR.pos = startPosition + length;

    try {
      Inflater inflater = new Inflater(false);
      inflater.setInput(fbmsBSR.buf, startPosition, fbmsBSR.pos - startPosition);
      // The output chunk is at least 10240 bytes, or the input size if that is larger; the builder
      // collects the chunks.
      byte[] inflBuffer =
          GeneralHelper.tryGetBuffer(
              Math.max(10240, fbmsBSR.pos - startPosition)
          );
      FBMSByteArrayBuilder fbmsAB = FBMSByteArrayBuilder.construct(inflBuffer.length);

      while (!inflater.finished()) {
        int count = inflater.inflate(inflBuffer);
        // Zero output here means the input ran out or a dictionary is needed; all input is already
        // set, so finished() stays false.
        if (count == 0) {
          break;
        }
        FBMSByteArrayBuilder.write(inflBuffer, 0, count,fbmsAB);
        // inflated, a body may not outgrow the limit of a plain body
        if (FBMSByteArrayBuilder.getSize(fbmsAB) > HTTPProcessing.maximumContentLength) {
          break;
        }
      }
      inflater.end();
      // A stop caused by the size cap or by zero output leaves finished() false, which leads to
      // the charset decode below.
      if (inflater.finished()) {
        return FBMSByteArrayBuilder.decodeToStringWithUTF8(fbmsAB);
      }
    } catch (Throwable e){
      //nop
    }

    // Decodes exactly buf[startPosition, pos) in place.
    ByteBuffer byteBuffer = ByteBuffer.wrap(fbmsBSR.buf);
    byteBuffer.limit(fbmsBSR.pos);
    byteBuffer.position(startPosition);
    return FBMSString.construct(charset.decode(byteBuffer));
  }

  /**
   * Returns the next line without its terminator; LF, CR or CRLF ends a line. At end of stream,
   * pending chars form the last line, and null is returned if there are none.
   */
  public static FBMSString readLine(
      FBMSStringBuilder sb,
      FBMSBufferedSocketInputStreamReader fbmsBSR
  ) throws Throwable {
    if (fbmsBSR.eof && fbmsBSR.pos >= fbmsBSR.count) {
      return null;
    }

    int lineStartPosition = fbmsBSR.pos;
    char[] cBuf = FBMSStringBuilder.getOriginalBuffer(sb);
    int cCount = 0;
    while (true) {
      if (fbmsBSR.pos < fbmsBSR.count) {
        byte currentByte = fbmsBSR.buf[fbmsBSR.pos++];
        if (currentByte == 10) {
          return FBMSString.construct(cBuf, 0, cCount);
        } else if (currentByte == 13) {
          // If the CR was the last buffered byte, the peek for LF blocks until the socket sends
          // another byte or closes.
          handleCRRead(lineStartPosition, fbmsBSR);
          return FBMSString.construct(cBuf, 0, cCount);
        } else {
          if(cCount >= cBuf.length){
            cBuf = FBMSStringBuilder.enlargeBuffer(sb);
          }
          if(currentByte < 0){
            cBuf[cCount++] = (char) (currentByte + 256);
          } else {
            cBuf[cCount++] = (char) currentByte;
          }
        }
      } else {
        if (fbmsBSR.eof) {
          if (cCount == 0) {
            return null;
          }
          return FBMSString.construct(cBuf, 0, cCount);
        }
        // Passing the line start lets a full buffer discard the consumed bytes before the line
        // instead of growing.
        lineStartPosition = handleFillBuffer(lineStartPosition, fbmsBSR);
      }
    }
  }

  /**
   * Same logic as readLine, step for step.
   */
  public static FBMSString readFBMSStringLine(
      FBMSStringBuilder sb,
      FBMSBufferedSocketInputStreamReader fbmsBSR
  ) throws Throwable {
    if (fbmsBSR.eof && fbmsBSR.pos >= fbmsBSR.count) {
      return null;
    }

    int lineStartPosition = fbmsBSR.pos;
    char[] cBuf = FBMSStringBuilder.getOriginalBuffer(sb);
    int cCount = 0;
    while (true) {
      if (fbmsBSR.pos < fbmsBSR.count) {
        byte currentByte = fbmsBSR.buf[fbmsBSR.pos++];
        if (currentByte == 10) {
          return FBMSString.construct(cBuf, 0, cCount);
        } else if (currentByte == 13) {
          handleCRRead(lineStartPosition, fbmsBSR);
          return FBMSString.construct(cBuf, 0, cCount);
        } else {
          if(cCount >= cBuf.length){
            cBuf = FBMSStringBuilder.enlargeBuffer(sb);
          }
          if(currentByte < 0){
            cBuf[cCount++] = (char) (currentByte + 256);
          } else {
            cBuf[cCount++] = (char) currentByte;
          }
        }
      } else {
        if (fbmsBSR.eof) {
          if (cCount == 0) {
            return null;
          }
          return FBMSString.construct(cBuf, 0, cCount);
        }
        lineStartPosition = handleFillBuffer(lineStartPosition, fbmsBSR);
      }
    }
  }

  /**
   * Consumes a byte after CR only if it is LF; at end of stream it does nothing. A shift during
   * the fill also moves pos, so the peek stays correct.
   */
  private static void handleCRRead(
      int lineStartPosition,
      FBMSBufferedSocketInputStreamReader fbmsBSR
  ) throws Throwable {
    if (fbmsBSR.pos >= fbmsBSR.count) {
      handleFillBuffer(lineStartPosition, fbmsBSR);
    }
    if (fbmsBSR.pos >= fbmsBSR.count) {
      return;
    }
    if (fbmsBSR.buf[fbmsBSR.pos] == 10) {
      fbmsBSR.pos++;
    }
  }

  /**
   * Peeks without consuming. True for space, tab and every other byte up to 32, so a CR or LF (a
   * blank line) counts too. False at end of stream; an empty buffer is refilled first, which may
   * block.
   */
  public static boolean getIsMultiLine(
      FBMSBufferedSocketInputStreamReader fbmsBSR
  ) throws Throwable {
    if (fbmsBSR.pos >= fbmsBSR.count) {
      if (fbmsBSR.eof) {
        return false;
      }
      fillBuffer(fbmsBSR);
      if (fbmsBSR.pos >= fbmsBSR.count) {
        return false;
      }
    }
    byte currentByte = fbmsBSR.buf[fbmsBSR.pos];
    char c;
    if(currentByte < 0){
      c = (char) (currentByte + 256);
    } else {
      c = (char) currentByte;
    }
    return c <= 32;
  }

  /**
   * Splits lines like readLine, but refills only through fillBuffer, so nothing shifts; buf grows
   * instead, and offsets taken earlier from getPosition stay usable by receiveMail.
   */
  public static FBMSString readLineMailHeader(
      FBMSStringBuilder sb,
      FBMSBufferedSocketInputStreamReader fbmsBSR
  ) throws Throwable {
    if (fbmsBSR.eof && fbmsBSR.pos >= fbmsBSR.count) {
      return null;
    }

    char[] cBuf = FBMSStringBuilder.getOriginalBuffer(sb);
    int cCount = 0;
    while (true) {
      if (fbmsBSR.pos < fbmsBSR.count) {
        byte currentByte = fbmsBSR.buf[fbmsBSR.pos++];
        if (currentByte == 10) {
          return FBMSString.construct(cBuf, 0, cCount);
        } else if (currentByte == 13) {
          handleCRReadMailHeader(fbmsBSR);
          return FBMSString.construct(cBuf, 0, cCount);
        } else {
          if(cCount >= cBuf.length){
            cBuf = FBMSStringBuilder.enlargeBuffer(sb);
          }
          if(currentByte < 0){
            cBuf[cCount++] = (char) (currentByte + 256);
          } else {
            cBuf[cCount++] = (char) currentByte;
          }
        }
      } else {
        if (fbmsBSR.eof) {
          if (cCount == 0) {
            return null;
          }
          return FBMSString.construct(cBuf, 0, cCount);
        }
        fillBuffer(fbmsBSR);
      }
    }
  }

  /**
   * CR-LF peek like handleCRRead, but without any shifting.
   */
  private static void handleCRReadMailHeader(
      FBMSBufferedSocketInputStreamReader fbmsBSR
  ) throws Throwable {
    if (fbmsBSR.pos >= fbmsBSR.count) {
      fillBuffer(fbmsBSR);
    }
    if (fbmsBSR.pos >= fbmsBSR.count) {
      return;
    }
    if (fbmsBSR.buf[fbmsBSR.pos] == 10) {
      fbmsBSR.pos++;
    }
  }

  /**
   * Shifts only when buf is full and the start is past 0. For example, buf.length 8192, count
   * 8192, start 8000 and pos 8192 become count 192, pos 192 and start 0. Otherwise fillBuffer
   * grows buf.
   */
  private static int handleFillBuffer(
      int lineStartPosition,
      FBMSBufferedSocketInputStreamReader fbmsBSR
  ) throws Throwable {
    if (fbmsBSR.eof) {
      return lineStartPosition;
    }

    if (lineStartPosition > 0 && fbmsBSR.count == fbmsBSR.buf.length) {
      lineStartPosition = shiftToBufStart(lineStartPosition,fbmsBSR);
    }

    fillBuffer(fbmsBSR);
    return lineStartPosition;
  }

  /**
   * Relies on count == buf.length, which the caller checks; pos moves back by the same amount, so
   * it points at the same byte.
   */
  private static int shiftToBufStart(
      int lineStartPosition,
      FBMSBufferedSocketInputStreamReader fbmsBSR
  ) throws Throwable {
    fbmsBSR.count = fbmsBSR.buf.length - lineStartPosition;
    System.arraycopy(fbmsBSR.buf, lineStartPosition, fbmsBSR.buf, 0,
        fbmsBSR.count);
    fbmsBSR.pos -= lineStartPosition;
    return 0;
  }

  /**
   * Appends at count. sum is the buffered bytes plus available(); buf grows to sum+1 when sum
   * would not fit, so there is always room. If nothing is reported available, it reads into all
   * the free space and blocks for at least one byte; otherwise it reads up to sum. For example,
   * count 100 with 50 available in an 8192-byte buffer reads up to index 150. It returns once
   * available() is 0, or sets eof on -1.
   */
  private static void fillBuffer(
      FBMSBufferedSocketInputStreamReader fbmsBSR
  ) throws Throwable {
    int sum = fbmsBSR.count + fbmsBSR.inputStream.available();
    if(sum >= fbmsBSR.buf.length){
      fbmsBSR.buf =
          GeneralHelper.copyOf(fbmsBSR.buf, sum+1);
    }

    int maxPos;
    if (sum == fbmsBSR.count) {
      maxPos = fbmsBSR.buf.length;
    } else {
      maxPos = Math.min(sum, fbmsBSR.buf.length);
    }
    while (fbmsBSR.count < maxPos) {
      int currentlyRead = fbmsBSR.inputStream.read(
          fbmsBSR.buf, fbmsBSR.count, maxPos - fbmsBSR.count
      );
      if (currentlyRead == -1) {
        fbmsBSR.eof = true;
        return;
      }
      fbmsBSR.count += currentlyRead;
      if (fbmsBSR.inputStream.available() == 0) {
        return;
      }
    }
  }

  /**
   * An index into buf that stays meaningful only while no shift occurs.
   */
  public static int getPosition(
      FBMSBufferedSocketInputStreamReader fbmsBSR
  ){
      return fbmsBSR.pos;
  }
}
