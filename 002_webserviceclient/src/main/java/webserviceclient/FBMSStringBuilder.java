/*
 * Accumulates text in a growable char array, where count marks how much of the array holds real
 * data, and hands it out as mail text, XML-escaped text, wrapped lines, Base64, UTF-8 or US-ASCII
 * bytes. Most work is done by static helpers that take the builder as their last argument; the
 * instance methods delegate to them, so all appends share one growth rule: the larger of double
 * the capacity or the size needed. Output methods wrap only the first count chars and encode them
 * through the charsets in GeneralHelper. They then write the bytes to a stream, copy them into a
 * byte builder or return them. Line wrapping keeps its position in currentLineLength, which
 * carries over from one call to the next.
 */
package webserviceclient;

import java.io.File;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.util.Arrays;
import java.util.zip.Deflater;

/* this StringBuilder builds up its own buffer.
 * FBMSStringBuilder is not thread-safe.
 * */
public class FBMSStringBuilder {
	// this buffer is not trimmed. The count field indicates the real length of the actual data
	
	// number of chars in the current line, used when breaking lines after 78 chars:
	protected int currentLineLength = 0;
	/**
	 * Backing array; chars at index count and beyond are leftovers from earlier content or unused
	 * capacity and must never be read as text.
	 */
	protected char[] buf;
    /**
     * Number of valid chars in buf; every reader stops here, so lowering it truncates the text
     * without touching buf.
     */
    protected int count;   
    
	public static FBMSStringBuilder construct() {
		FBMSStringBuilder fbmsSB = new FBMSStringBuilder();
		// start with a capacity of 50 chars:
		fbmsSB.buf = new char[50];
		// The fields are already zero by default; count is set here so the builder starts empty
		// whatever the capacity.
		fbmsSB.count = 0;
		return fbmsSB;
	}
	
	public static FBMSStringBuilder construct(String s) {
		FBMSStringBuilder fbmsSB = new FBMSStringBuilder();
		// Capacity matches the string exactly, so the write below fits without growing; count
		// starts at its default of zero.
		fbmsSB.buf = new char[s.length()];
		write(s, fbmsSB);
		return fbmsSB;
	}
	
	public static FBMSStringBuilder construct(int size) {
		FBMSStringBuilder fbmsSB = new FBMSStringBuilder();
		fbmsSB.buf = new char[size];
		fbmsSB.count = 0;
		return fbmsSB;
	}
	
	public static void write(char c, FBMSStringBuilder fbmsSB) {
        int newcount = fbmsSB.count + 1;
        if (newcount > fbmsSB.buf.length)
        	fbmsSB.buf = Arrays.copyOf(fbmsSB.buf, Math.max(fbmsSB.buf.length << 1, newcount));
        fbmsSB.buf[fbmsSB.count] = c;
        fbmsSB.count = newcount;
    }
	
	public static void copy(FBMSStringBuilder sbToCopyFrom, FBMSStringBuilder sbToCopyTo) {
        // Appends only the valid part of the source, never its spare capacity; the source is left
        // unchanged.
        write(sbToCopyFrom.buf, 0, sbToCopyFrom.count, sbToCopyTo);
    }
	
	public static void write(char[] ca, FBMSStringBuilder fbmsSB) {
        int newCount = fbmsSB.count + ca.length;
        if (newCount > fbmsSB.buf.length)
        	fbmsSB.buf = Arrays.copyOf(fbmsSB.buf, Math.max(fbmsSB.buf.length << 1, newCount));
        System.arraycopy(ca, 0, fbmsSB.buf, fbmsSB.count, ca.length);
        fbmsSB.count = newCount;
    }
	
	public static void write(char[] ca, int off, int len, FBMSStringBuilder fbmsSB) {
		int newCount = fbmsSB.count + len;
        if (newCount > fbmsSB.buf.length)
        	fbmsSB.buf = Arrays.copyOf(fbmsSB.buf, Math.max(fbmsSB.buf.length << 1, newCount));
        // off and len refer to the source array; the chars land at the current end of this
        // builder.
        System.arraycopy(ca, off, fbmsSB.buf, fbmsSB.count, len);
        fbmsSB.count = newCount;
    }
	
	public static void write(String s, FBMSStringBuilder fbmsSB) {
		int len = s.length();
		int newCount = fbmsSB.count + len;
        if (newCount > fbmsSB.buf.length)
        	fbmsSB.buf = Arrays.copyOf(fbmsSB.buf, Math.max(fbmsSB.buf.length << 1, newCount));
		// getChars copies straight into buf with no temporary array.
		s.getChars(0, len, fbmsSB.buf, fbmsSB.count);
		fbmsSB.count = newCount;
	}
	
	public void setLength(int length){
		// Only count changes; shrinking hides the tail, and the chars stay in buf until they are
		// overwritten.
		this.count = length;
	}
	
	public FBMSStringBuilder append(String s) {
		write(s, this);
		return this;
	}
	
	public FBMSStringBuilder escapeCharactersAndAppend(String str) {
		for (int i = 0; i < str.length(); i ++) {
			char c = str.charAt(i);
			// Markup characters become XML entities; CR, tab and LF become numeric character
			// references, so they survive attribute normalization when the text is parsed back.
			if (c == '<')
				write("&lt;", this);
			else if (c == '&')
				write("&amp;", this);
			else if (c == '>')
				write("&gt;", this);
			else if (c == '"')
				write("&quot;", this);
			else if (c == '\r')
				write("&#xD;", this);
			else if (c == '\t')
				write("&#x9;", this);
			else if (c == '\n')
				write("&#xA;", this);
			// only write character in these ranges into buffer:
			else if ((c >= 0x20 && c <= 0xD7FF) || (c >= 0xE000 && c <= 0xFFFD))
				write(c, this);
			else if (Character.isHighSurrogate(c) && i + 1 < str.length() && Character.isLowSurrogate(str.charAt(i + 1))) {
				// A high surrogate is kept only together with the low surrogate that follows it;
				// the index is advanced past both. Lone surrogates, and chars outside the ranges
				// above (such as control chars below 0x20 or U+FFFE), are dropped silently.
				write(c, this);
				write(str.charAt(++i), this);
			}
		}
		return this;
	}
	
	public static void resetAndAppend(String s, FBMSStringBuilder fbmsSB) {
		// Setting count to zero first means the string overwrites the old content from index 0;
		// the growth check below then measures against the string alone.
		fbmsSB.count = 0;
		int len = s.length();
		int newCount = fbmsSB.count + len;
        if (newCount > fbmsSB.buf.length)
        	fbmsSB.buf = Arrays.copyOf(fbmsSB.buf, Math.max(fbmsSB.buf.length << 1, newCount));
		s.getChars(0, len, fbmsSB.buf, fbmsSB.count);
		fbmsSB.count = newCount;
	}
	
	public FBMSStringBuilder append(char c) {
		write(c, this);
		return this;
	}
	
	public FBMSStringBuilder append(char[] ca) {
		write(ca, this);
		return this;
	}
	
	public FBMSStringBuilder append(Object o) {
		// Calls toString on the argument, so a null argument throws NullPointerException.
		write(o.toString(), this);
		return this;
	}
	
	public FBMSStringBuilder appendWithCRLF(String s) {
		appendWithCRLF(s, this);
		return this;
	}
	
	public FBMSStringBuilder appendLine(String s) {
		appendLine(s, this);
		return this;
	}
	
	public FBMSStringBuilder appendLine(Object o) {
		appendLine(o.toString(), this);
		return this;
	}
	
	public FBMSStringBuilder appendWithCRLF(Object o) {
		appendWithCRLF(o.toString(), this);
		return this;
	}
	
	private static void appendWithCRLF(String s, FBMSStringBuilder fbmsSB) {
		write(s, fbmsSB);
		// Always uses CR LF, whatever the platform line separator is.
		write("\r\n", fbmsSB);
	}
	
	private static  void appendLine(String s, FBMSStringBuilder fbmsSB) {
		write(s, fbmsSB);
        // Uses the separator held in GeneralHelper instead of a fixed CR LF.
        write(GeneralHelper.lineSeparator, fbmsSB);
	}
	
	public FBMSStringBuilder appendWithCRLFAfter78Chars(String s) {
		appendWithCRLFAfter78Chars(s, this);
		return this;
	}
	
	/**
	 * Wraps text by swapping a space for CR LF once the current line has reached 78 chars. The
	 * space itself is dropped, so no line ends in trailing whitespace. currentLineLength is a
	 * field, so a line can span several calls.
	 */
	private static void appendWithCRLFAfter78Chars(String s, FBMSStringBuilder fbmsSB) {
		char c;
		char lastChar = 0;
		int len = s.length();
		for (int i=0; i<len; i++) {
			c = s.charAt(i);
            // Only a space can trigger a break, so a word longer than the limit is never split and
            // the line can grow past 78 chars.
            if (c == ' ' && fbmsSB.currentLineLength >= 78) {
            	write("\r\n", fbmsSB);
				fbmsSB.currentLineLength = 0;
            }
            else {
            	write(c, fbmsSB);
            	fbmsSB.currentLineLength ++;
            	// A CR LF already present in the input starts a new line, so the count restarts.
            	// lastChar is local, so a CR at the end of one call followed by an LF at the start
            	// of the next is not recognised as a pair.
            	if (fbmsSB.buf.length > 2 && c == '\n' && lastChar == '\r')
            		fbmsSB.currentLineLength = 0;
            	lastChar = c;
            }
		}
		// A trailing space is added whenever the builder ends with '.' after the text is written.
		if (endsWithDot(fbmsSB))
			write(' ', fbmsSB);
	}
	
	/* use the line separator when you are not sure if it is the mail content or the mail header */
	public FBMSStringBuilder appendLineSeparator() {
		write(GeneralHelper.lineSeparator, this);
		return this;
	}
	
	public FBMSStringBuilder appendCRLF() {
		write("\r\n", this);
		return this;
	}
	
	public static void writeToUTF8AndUpdateProgressBar(OutputStream out, int socketSendBufferSize, MailSendingProgressForm mailSendingProgressForm,
														FBMSStringBuilder fbmsSB) throws Throwable {
		// Encodes only the valid chars. The encoder's array can be longer than its contents, so
		// limit(), not the array length, gives the number of bytes to send.
		ByteBuffer byteBuffer = GeneralHelper.utf8Charset.encode(CharBuffer.wrap(fbmsSB.buf, 0, fbmsSB.count));
		byte[] buffer = byteBuffer.array();
		int validBufferLength = byteBuffer.limit();
		int off = 0;
    	int len;
		len = Math.min(socketSendBufferSize, validBufferLength - off);
    	int counter = 0;
    	// Writes the bytes in chunks of socketSendBufferSize and bumps the progress bar once per
    	// chunk. Example: 10 bytes with a chunk size of 4 gives writes of 4, 4 and 2 bytes and
    	// three progress steps. When there are no bytes, len is 0, so nothing is written and the
    	// bar does not move.
    	while (len > 0) {
    		out.write(buffer, off, len);
    		MailSendingProgressForm.increaseProgressBarByOne(mailSendingProgressForm);
    		++ counter;
    		off = counter * socketSendBufferSize;
    		len = Math.min(socketSendBufferSize, validBufferLength - off);
    	}
	}
	
	/**
	 * Works the same way as the overload above, but reports progress to a saving form instead of a
	 * sending form.
	 */
	public static void writeToUTF8AndUpdateProgressBar(OutputStream out, int socketSendBufferSize, MailSavingProgressForm mailSavingProgressForm,
														FBMSStringBuilder fbmsSB) throws Throwable {
		ByteBuffer byteBuffer = GeneralHelper.utf8Charset.encode(CharBuffer.wrap(fbmsSB.buf, 0, fbmsSB.count));
		byte[] buffer = byteBuffer.array();
		int validBufferLength = byteBuffer.limit();
		int off = 0;
    	int len;
		len = Math.min(socketSendBufferSize, validBufferLength - off);
    	int counter = 0;
    	while (len > 0) {
    		out.write(buffer, off, len);
    		MailSavingProgressForm.increaseProgressBarByOne(mailSavingProgressForm);
    		++ counter;
    		off = counter * socketSendBufferSize;
    		len = Math.min(socketSendBufferSize, validBufferLength - off);
    	}
	}
	
	/**
	 * The returned buffer's position is 0 and its limit marks the end of the encoded bytes; its
	 * backing array may hold more.
	 */
	public static ByteBuffer getBufferUTF8(FBMSStringBuilder fbmsSB) {
		return GeneralHelper.utf8Charset.encode(CharBuffer.wrap(fbmsSB.buf, 0, fbmsSB.count));
	}
	
	/* This method returns a deflated byte buffer when the deflater is able to compress the char buffer.
	 * When the data can not be compressed, the normal UTF-8 buffer is returned.
	 */
	public static ByteBuffer getBufferUTF8Deflated(FBMSStringBuilder fbmsSB) {
		ByteBuffer utf8 = GeneralHelper.utf8Charset.encode(CharBuffer.wrap(fbmsSB.buf, 0, fbmsSB.count));
		// BEST_COMPRESSION with nowrap set to false, so the output uses the zlib format with
		// header and checksum.
		Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION, false);
		deflater.setInput(utf8.array(), 0, utf8.limit());
		deflater.finish();
		// The output array is sized to the char count. Compressed output that does not fit leaves
		// the deflater unfinished, and the plain UTF-8 buffer is returned instead.
		byte[] deflBuf = new byte[fbmsSB.count];
		int len = deflater.deflate(deflBuf);
		if (deflater.finished()) {
			deflater.end();
			// The returned buffer covers only the len bytes the deflater produced.
			return ByteBuffer.wrap(deflBuf, 0, len);
		}
		else
			return utf8;
	}
	
	public static ByteBuffer getBufferASCII(FBMSStringBuilder fbmsSB) {
		// Encoding to US-ASCII replaces chars that cannot be mapped with the charset's replacement
		// byte instead of throwing.
		return GeneralHelper.usASCIICharset.encode(CharBuffer.wrap(fbmsSB.buf, 0, fbmsSB.count));
	}
	
	public static ByteBuffer writeToUTF8(OutputStream out, FBMSStringBuilder fbmsSB) throws Throwable {
		ByteBuffer byteBuffer = GeneralHelper.utf8Charset.encode(CharBuffer.wrap(fbmsSB.buf, 0, fbmsSB.count));
		// The ByteBuffer is returned so callers can reuse the bytes or learn how many were written
		// via limit().
		out.write(byteBuffer.array(), 0, byteBuffer.limit());
		return byteBuffer;
	}
	
	public static void writeToASCII(OutputStream out, FBMSStringBuilder fbmsSB) throws Throwable {
		ByteBuffer byteBuffer = GeneralHelper.usASCIICharset.encode(CharBuffer.wrap(fbmsSB.buf, 0, fbmsSB.count));
		out.write(byteBuffer.array(), 0, byteBuffer.limit());
	}
	
	public static void copyToASCII(FBMSByteArrayBuilder fbmsSBToCopyTo, FBMSStringBuilder fbmsSB) throws Throwable {
		ByteBuffer byteBuffer = GeneralHelper.usASCIICharset.encode(CharBuffer.wrap(fbmsSB.buf, 0, fbmsSB.count));
		// Copies only up to limit(), since the encoder's array can be larger than its contents.
		FBMSByteArrayBuilder.write(byteBuffer.array(), 0, byteBuffer.limit(), fbmsSBToCopyTo);
	}
	
	public static void copyToUTF8(FBMSByteArrayBuilder fbmsSBToCopyTo, FBMSStringBuilder fbmsSB) throws Throwable {
		ByteBuffer byteBuffer = GeneralHelper.utf8Charset.encode(CharBuffer.wrap(fbmsSB.buf, 0, fbmsSB.count));
		FBMSByteArrayBuilder.write(byteBuffer.array(), 0, byteBuffer.limit(), fbmsSBToCopyTo);
	}
	
	/**
	 * Inserts the valid chars of another builder at posToInsert, shifting the tail right. Here
	 * growth is exact plus a margin of 36, not doubling. Example: count 10, inserting 5 chars at
	 * position 3 moves chars 3..9 to 8..14, then fills 3..7.
	 */
	public static void insert(FBMSStringBuilder arrayBuilderToInsert, int posToInsert, FBMSStringBuilder fbmsSB) {
		char[] caToInsert = getOriginalBuffer(arrayBuilderToInsert);
        int length = arrayBuilderToInsert.length();
        int newCount = fbmsSB.count + length;
        
        if (newCount > fbmsSB.buf.length)
        	fbmsSB.buf = Arrays.copyOf(fbmsSB.buf, newCount + 36);
        // The tail must be moved before the new chars are copied in, otherwise they would
        // overwrite it; System.arraycopy handles the overlapping ranges within one array
        // correctly.
        System.arraycopy(fbmsSB.buf, posToInsert, fbmsSB.buf, posToInsert + length, fbmsSB.count - posToInsert);
        System.arraycopy(caToInsert, 0, fbmsSB.buf, posToInsert, length);
        fbmsSB.count = newCount;
    }
	
	public void insert(int index, char charToInsert) {
		insert(charToInsert, index, this);
	}
	
	private static void insert(char charToInsert, int posToInsert, FBMSStringBuilder fbmsSB) {
		int length = 1;
		int newCount = fbmsSB.count + length;
        if (newCount > fbmsSB.buf.length)
        	fbmsSB.buf = Arrays.copyOf(fbmsSB.buf, Math.max(fbmsSB.buf.length << 1, newCount));
        // Shifts everything from posToInsert one slot to the right, opening a gap for the new
        // char.
        System.arraycopy(fbmsSB.buf, posToInsert, fbmsSB.buf, posToInsert + length, fbmsSB.count - posToInsert);
        fbmsSB.buf[posToInsert] = charToInsert;
        fbmsSB.count = newCount;
    }
	
	public void insert(int index, String strToInsert) {
		insert(strToInsert, index, this);
	}
	
	private static void insert(String strToInsert, int posToInsert, FBMSStringBuilder fbmsSB) {
        int length = strToInsert.length();
        int newCount = fbmsSB.count + length;
        
        if (newCount > fbmsSB.buf.length)
        	fbmsSB.buf = Arrays.copyOf(fbmsSB.buf, Math.max(fbmsSB.buf.length << 1, newCount));
        System.arraycopy(fbmsSB.buf, posToInsert, fbmsSB.buf, posToInsert + length, fbmsSB.count - posToInsert);
        // The string is written into the gap opened by the shift above.
        strToInsert.getChars(0, length, fbmsSB.buf, posToInsert);
        fbmsSB.count = newCount;
    }
	
	public int length() {
		return count;
	}
	
	public int capacity() {
		// Capacity of buf, which is usually larger than length().
		return buf.length;
	}
	
	public void setCharAt(int index, char c) {
		// Writes straight into buf without checking against count, so index must lie below
		// length() to change visible text.
		buf[index] = c;
	}
	
	/* removes a trailing \r if it is present */
	public static void removeTrailingCR(FBMSStringBuilder fbmsSB) {
		// Removes at most one CR, and only if it is the last char.
		if (fbmsSB.count > 0 && fbmsSB.buf[fbmsSB.count - 1] == '\r')
			fbmsSB.count -= 1;
	}
	
	public void deleteCharAt(int index) {
		deleteCharAt(index, this);
	}
	
	private static void deleteCharAt(int index, FBMSStringBuilder fbmsSB) {
		// Shifts the tail left by one over the removed slot. Example: count 5 and index 1 moves
		// chars 2..4 to 1..3, and count becomes 4.
		System.arraycopy(fbmsSB.buf, index + 1, fbmsSB.buf, index, fbmsSB.count - index - 1);
		fbmsSB.count --;
	}
	
	public static char[] getOriginalBuffer(FBMSStringBuilder fbmsSB) {
		// Returns the live array, not a copy; it may be longer than length(), and growing the
		// builder later replaces it.
		return fbmsSB.buf;
	}
	
	/* copies the buffer that comes behind the parameter "start" and sets the original length value to the parameter value "start" */
	public static char[] getBufferAndSetLength(int start, FBMSStringBuilder fbmsSB) {
		// When start is at or past the end, an empty array is returned and count is left as it is.
		if (start >= fbmsSB.count)
			return new char[0];
		char[] ca = new char[fbmsSB.count - start];
		System.arraycopy(fbmsSB.buf, start, ca, 0, ca.length);
		// Truncates the builder to start chars. Example: count 10 and start 4 returns the 6 chars
		// from index 4, and count becomes 4.
		fbmsSB.count = start;
		return ca;
	}
	
	public static char[] enlargeBuffer(FBMSStringBuilder fbmsSB) {
		// Doubles the capacity unconditionally and returns the new array, so a reference to the
		// old one is stale afterwards.
		fbmsSB.buf = Arrays.copyOf(fbmsSB.buf, fbmsSB.buf.length << 1);
		return fbmsSB.buf;
	}
	
	// when you need the later char, call lastIndexOf(ch) + 1
	public static int lastIndexOf(char c, FBMSStringBuilder fbmsSB){
		// Searches only the valid chars, scanning backwards from the last one.
		for (int i = fbmsSB.count - 1; i >= 0; i --) {
			if (fbmsSB.buf[i] == c)
				return i;
		}
		return -1;
	}
	
	public static int indexOf(char c, FBMSStringBuilder fbmsSB){
		for (int i = 0; i < fbmsSB.count; i ++) {
			if (fbmsSB.buf[i] == c)
				return i;
		}
		return -1;
	}
	
	public static int indexOf(char c, int index, FBMSStringBuilder fbmsSB){
		// Starts at index and searches forward; an index at or past count returns -1 at once.
		for (int i = index; i < fbmsSB.count; i ++) {
			if (fbmsSB.buf[i] == c)
				return i;
		}
		return -1;
	}
	
	public String substring(int startIndex, int stopIndex) {
		// Both indexes refer to buf and are not checked against count.
		return new String(buf, startIndex, stopIndex - startIndex);
	}
	
	// returns the substring that starts at index and ends at the end
	public String substring(int index) {
		return new String(buf, index, count - index);
	}
	
	public String toString() {
		// Builds a new String from the valid chars only.
		return new String(buf, 0, count);
	}
	
	public static String toTrimmedString(FBMSStringBuilder fbmsSB) {
		int c;
		// Treats every char up to and including the space (0x20) as whitespace, like String.trim;
		// the builder itself is not changed.
		for (c = 0; c < fbmsSB.count && fbmsSB.buf[c] <= ' '; c ++);
		int start = c;
		// The end scan stops at start, so an all-whitespace builder gives an empty string.
		for (c = fbmsSB.count; c > start && fbmsSB.buf[c - 1] <= ' '; c--);
		return new String(fbmsSB.buf, start, c - start);
	}
	
	public static boolean endsWithDot(FBMSStringBuilder fbmsSB) {
		if (fbmsSB.count == 0)
			return false;
		return fbmsSB.buf[fbmsSB.count - 1] == '.';
	}
	
	public static boolean endsWithSpaceOrSmaller(FBMSStringBuilder fbmsSB) {
		if (fbmsSB.count == 0)
			return false;
		// Also matches control chars such as CR, LF and tab, since they sort below the space.
		return fbmsSB.buf[fbmsSB.count - 1] <= ' '; // space and all other whitespace characters
	}
	
	/* returns true if the end of the buffer is filled with end-of-line characters */
	public static boolean endsWithCROrLF(int numberOfChars, FBMSStringBuilder fbmsSB) {
		// With numberOfChars of 0 the loop never runs, so the result is true.
		if (fbmsSB.count < numberOfChars)
			return false;
		char c;
		for (int i = 0; i < numberOfChars; i++) {
			// Checks the last numberOfChars chars in order; any char that is neither CR nor LF
			// fails the test.
			c = fbmsSB.buf[fbmsSB.count - numberOfChars + i];
			if (c != '\r' && c != '\n')
				return false;
		}
		return true;
	}
	
	public static boolean endsWithURL(FBMSStringBuilder fbmsSB) {
		if (fbmsSB.count < 3)
			return false;
		// The match is case-insensitive, so "URL" and "url" both match.
		return Character.toLowerCase(fbmsSB.buf[fbmsSB.count - 3]) == 'u' && Character.toLowerCase(fbmsSB.buf[fbmsSB.count - 2]) == 'r'
				&& Character.toLowerCase(fbmsSB.buf[fbmsSB.count - 1]) == 'l';
	}
	
	public static boolean endsWithRGB(FBMSStringBuilder fbmsSB) {
		if (fbmsSB.count < 3) 
			return false;
		return Character.toLowerCase(fbmsSB.buf[fbmsSB.count - 3]) == 'r' && Character.toLowerCase(fbmsSB.buf[fbmsSB.count - 2]) == 'g'
				&& Character.toLowerCase(fbmsSB.buf[fbmsSB.count - 1]) == 'b';
	}
	
	public static void trimEnd(FBMSStringBuilder fbmsSB) {
		// Removes trailing chars up to and including the space, and updates count in place.
		while (fbmsSB.count > 0 && fbmsSB.buf[fbmsSB.count - 1] <= ' ')
			fbmsSB.count --;
	}
	
	public static void trimEndSpaces(FBMSStringBuilder fbmsSB) {
		// Removes only trailing spaces, keeping CR, LF and tab.
		while (fbmsSB.count > 0 && fbmsSB.buf[fbmsSB.count - 1] == ' ')
			fbmsSB.count --;
	}
	
	public static String encodeToBase64String(FBMSStringBuilder fbmsSB) {
		// Output length is four chars per three input units, rounded up to a multiple of four.
		// Example: 4 chars gives 16/3 = 5, rounded up to 8, which is two groups.
		int base64StrLen = (fbmsSB.count << 2) / 3;
		int mod = base64StrLen % 4;
		if (mod != 0)
			base64StrLen = base64StrLen + 4 - mod;
		char[] base64Str = new char[base64StrLen];
		int in0; int in1; int in2;
		int out0; int out1; int out2; int out3;
		int numberOfFillingBytes = 0;
		int counter = 0;
		for (int i = 0; i < fbmsSB.count; i += 3) {
			// Each char is cut to its low 8 bits, so only chars up to 0xFF round-trip; anything
			// higher loses its upper byte.
			in0 = (byte) fbmsSB.buf[i]; // a byte has only 8 significant bits, so the java signed byte must be unsigned for our algorithm
			if (in0 < 0)
				in0 += 256;
			if (i + 1 < fbmsSB.count) {
				in1 = (byte) fbmsSB.buf[i+1]; // a byte has only 8 significant bits, so the java signed byte must be unsigned for our algorithm
				if (in1 < 0)
					in1 += 256;
			}
			else {
				in1 = 0;
				// numberOfFillingBytes is never reset, but only the last group can run past the
				// input, so it is non-zero only there.
				numberOfFillingBytes ++;
			}
			if (i + 2 < fbmsSB.count) {
				in2 = (byte) fbmsSB.buf[i+2]; // a byte has only 8 significant bits, so the java signed byte must be unsigned for our algorithm
				if (in2 < 0)
					in2 += 256;
			}
			else {
				in2 = 0;
				numberOfFillingBytes ++;
			}
			// Splits the 24 bits of the three bytes into four 6-bit indexes into GeneralHelper's
			// encode table.
			out0 = in0 >>> 2;
			out1 = ((in0 & 3) << 4) | (in1 >>> 4);
			out2 = ((in1 & 0xf) << 2) | (in2 >>> 6);
			out3 = in2 & 0x3f;
			base64Str[counter++] = GeneralHelper.base64TableToEncode[out0];
			base64Str[counter++] = GeneralHelper.base64TableToEncode[out1];
			if (numberOfFillingBytes == 0) {
				base64Str[counter++] = GeneralHelper.base64TableToEncode[out2];
				base64Str[counter++] = GeneralHelper.base64TableToEncode[out3];
			}
			else if (numberOfFillingBytes == 1) {
				base64Str[counter++] = GeneralHelper.base64TableToEncode[out2];
				// One missing byte keeps three data chars and one '='; two missing bytes keep two
				// data chars and add "==".
				base64Str[counter++] = '=';
			}
			else if (numberOfFillingBytes == 2) {
				base64Str[counter++] = '=';
				base64Str[counter++] = '=';
			}
		}
		return new String(base64Str);
	}
	
	public static void encodeToBase64AndAppendWithLineBreaks(byte[] toEncode, FBMSStringBuilder fbmsSB) {
		int base64StrLen = (toEncode.length << 2) / 3; // look in the code below, to understand why it can be lower
		int mod = base64StrLen % 4;
		if (mod != 0)
			base64StrLen = base64StrLen + 4 - mod;
		// Room is reserved for a CR LF after every 76 output chars, plus 350 spare chars, so the
		// loop can write into buf directly without checking capacity. Example: 57 bytes gives 76
		// chars, plus 2 for the break, plus 350.
		base64StrLen = base64StrLen + (base64StrLen / 76 << 1);
		base64StrLen += 350; // a little bit more in case of errors in mathematics above
		int remaining = fbmsSB.buf.length - fbmsSB.count;
		if (remaining < base64StrLen)
			fbmsSB.buf = Arrays.copyOf(fbmsSB.buf, base64StrLen + (fbmsSB.buf.length - remaining));
		int in0; int in1; int in2;
		int out0; int out1; int out2; int out3;
		int numberOfFillingBytes = 0;
		int counter = 0;
		for (int i = 0; i < toEncode.length; i += 3) {
			in0 = toEncode[i]; // a byte has only 8 significant bits, so the java signed byte must be unsigned for our algorithm
			if (in0 < 0)
				in0 += 256;
			if (i + 1 < toEncode.length) {
				in1 = toEncode[i+1]; // a byte has only 8 significant bits, so the java signed byte must be unsigned for our algorithm
				if (in1 < 0)
					in1 += 256;
			}
			else {
				in1 = 0;
				numberOfFillingBytes ++;
			}
			if (i + 2 < toEncode.length) {
				in2 = toEncode[i+2]; // a byte has only 8 significant bits, so the java signed byte must be unsigned for our algorithm
				if (in2 < 0)
					in2 += 256;
			}
			else {
				in2 = 0;	
				numberOfFillingBytes ++;
			}
			out0 = in0 >>> 2;
			out1 = ((in0 & 3) << 4) | (in1 >>> 4);
			out2 = ((in1 & 0xf) << 2) | (in2 >>> 6);
			out3 = in2 & 0x3f;
			fbmsSB.buf[fbmsSB.count++] = GeneralHelper.base64TableToEncode[out0];
			fbmsSB.buf[fbmsSB.count++] = GeneralHelper.base64TableToEncode[out1];
			if (numberOfFillingBytes == 0) {
				fbmsSB.buf[fbmsSB.count++] = GeneralHelper.base64TableToEncode[out2];
				fbmsSB.buf[fbmsSB.count++] = GeneralHelper.base64TableToEncode[out3];
			}
			else if (numberOfFillingBytes == 1) {
				fbmsSB.buf[fbmsSB.count++] = GeneralHelper.base64TableToEncode[out2];
				fbmsSB.buf[fbmsSB.count++] = '=';
			}
			else if (numberOfFillingBytes == 2) {
				fbmsSB.buf[fbmsSB.count++] = '=';
				fbmsSB.buf[fbmsSB.count++] = '=';
			}
			counter += 4;
			// counter grows by 4 per group, so it hits 76 exactly after 19 groups, which is 57
			// input bytes, and a CR LF is written there. No break follows a shorter final line.
			if (counter == 76){
				fbmsSB.buf[fbmsSB.count++] = '\r';
				fbmsSB.buf[fbmsSB.count++] = '\n';
				counter = 0;
			}
		}
	}
	
	public static void encodeFileContentToBase64AndAppendWithoutLineBreaks(File fileToEncode, FBMSStringBuilder fbmsSB) {
		// The whole file is read into memory first, and its bytes feed the same encoding loop as
		// above, only without line breaks.
		byte[] toEncode = GeneralHelper.getFileContent(fileToEncode);
		int base64StrLen = (toEncode.length << 2) / 3; // look in the code below, to understand why it can be lower
		int mod = base64StrLen % 4;
		if (mod != 0)
			base64StrLen = base64StrLen + 4 - mod;
		// Without line breaks, only the padded Base64 length and the 350-char margin are reserved
		// before the loop writes into buf directly.
		base64StrLen += 350; // a little bit more in case of errors in mathematics above
		int remaining = fbmsSB.buf.length - fbmsSB.count;
		if (remaining < base64StrLen)
			fbmsSB.buf = Arrays.copyOf(fbmsSB.buf, base64StrLen + (fbmsSB.buf.length - remaining));
		int in0; int in1; int in2;
		int out0; int out1; int out2; int out3;
		int numberOfFillingBytes = 0;
		for (int i = 0; i < toEncode.length; i += 3) {
			in0 = toEncode[i]; // a byte has only 8 significant bits, so the java signed byte must be unsigned for our algorithm
			if (in0 < 0)
				in0 += 256;
			if (i + 1 < toEncode.length) {
				in1 = toEncode[i+1]; // a byte has only 8 significant bits, so the java signed byte must be unsigned for our algorithm
				if (in1 < 0)
					in1 += 256;
			}
			else {
				in1 = 0;
				numberOfFillingBytes ++;
			}
			if (i + 2 < toEncode.length) {
				in2 = toEncode[i+2]; // a byte has only 8 significant bits, so the java signed byte must be unsigned for our algorithm
				if (in2 < 0)
					in2 += 256;
			}
			else {
				in2 = 0;	
				numberOfFillingBytes ++;
			}
			out0 = in0 >>> 2;
			out1 = ((in0 & 3) << 4) | (in1 >>> 4);
			out2 = ((in1 & 0xf) << 2) | (in2 >>> 6);
			out3 = in2 & 0x3f;
			fbmsSB.buf[fbmsSB.count++] = GeneralHelper.base64TableToEncode[out0];
			fbmsSB.buf[fbmsSB.count++] = GeneralHelper.base64TableToEncode[out1];
			if (numberOfFillingBytes == 0) {
				fbmsSB.buf[fbmsSB.count++] = GeneralHelper.base64TableToEncode[out2];
				fbmsSB.buf[fbmsSB.count++] = GeneralHelper.base64TableToEncode[out3];
			}
			else if (numberOfFillingBytes == 1) {
				fbmsSB.buf[fbmsSB.count++] = GeneralHelper.base64TableToEncode[out2];
				fbmsSB.buf[fbmsSB.count++] = '=';
			}
			else if (numberOfFillingBytes == 2) {
				fbmsSB.buf[fbmsSB.count++] = '=';
				fbmsSB.buf[fbmsSB.count++] = '=';
			}
		}
	}
	
	/**
	 * Trims trailing whitespace in place, so the builder's count shrinks even though nothing else
	 * is changed. Decoding uses GeneralHelper's decode table indexed by char, and the output size
	 * is computed before decoding from the length and the padding.
	 */
	public static byte[] decodeBase64String(FBMSStringBuilder fbmsSB) {
		// ignore newlines at the end:
		while (fbmsSB.count > 0 && fbmsSB.buf[fbmsSB.count - 1] <= ' ')
			fbmsSB.count -= 1;
		if (fbmsSB.count == 0)
			return new byte[0];
		int inputLength = fbmsSB.count;
		int numberOfBytes;
		int modulo = inputLength % 4;
		if (modulo != 0) {
			int diff = 4 - modulo;
			// Only one char past the last full group: it cannot form a byte on its own, so it is
			// ignored. Example: 5 chars gives modulo 1, and only the first 4 are decoded into 3
			// bytes.
			if (diff > 2){ // a single character left over can't be decoded, so it is dropped
				inputLength -= modulo; // the last characters left behind
				numberOfBytes = (inputLength >>> 2) * 3; // the amount of bytes of the complete blocks
			}
			else
				numberOfBytes = ((inputLength + diff) >>> 2) * 3 - diff; // each missing padding character (diff) reduces the number of bytes by one
		}
		else {
			numberOfBytes = (inputLength >>> 2) * 3;
			// Each trailing '=' removes one byte; the check on the second-to-last char needs at
			// least 4 chars, which this branch guarantees.
			if (fbmsSB.buf[inputLength-1] == '=')
				numberOfBytes --;
			if (fbmsSB.buf[inputLength-2] == '=')
				numberOfBytes --;
		}
		byte[] decodedBytes = new byte[numberOfBytes];
		int counter = 0;
		for (int i = 0; i < inputLength; i += 4) {
			int in0 = GeneralHelper.base64TableToDecode[fbmsSB.buf[i]];
			int in1 = GeneralHelper.base64TableToDecode[fbmsSB.buf[i+1]];
			// Missing trailing chars of an unpadded last group count as zero bits.
			int in2 = i + 2 < inputLength ? GeneralHelper.base64TableToDecode[fbmsSB.buf[i+2]] : 0;
			int in3 = i + 3 < inputLength ? GeneralHelper.base64TableToDecode[fbmsSB.buf[i+3]] : 0;
			int out0 = (in0 << 2) | (in1 >>> 4);
			int out1 = ((in1 & 0xf) << 4) | (in2 >>> 2);
			int out2 = ((in2 & 3) << 6) | in3;
			decodedBytes[counter] = (byte)out0;
			// Bytes past the computed length are skipped, so the padding bits of the last group
			// are never stored.
			if (counter + 1 < decodedBytes.length)
				decodedBytes[counter + 1] = (byte)out1;
			if (counter + 2 < decodedBytes.length)
				decodedBytes[counter + 2] = (byte)out2;
			counter += 3;
		}
		return decodedBytes;
	}

}
