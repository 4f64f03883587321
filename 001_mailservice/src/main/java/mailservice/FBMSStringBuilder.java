package mailservice;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.util.zip.Deflater;

/**
 * This class can only be used by 1 thread at a time!
 * */
public class FBMSStringBuilder  {
	
	/**
	 * For line folding
	 */
	protected int currentLineLength;
	
	protected char[] buf;
	
	protected int count;
	
	private FBMSStringBuilder() {
		this.currentLineLength = 0;
	}
	
	/**
	 * Constructs an empty FBMSStringBuilder.
	 * @return the FBMSStringBuilder object
	 */
	public static FBMSStringBuilder construct() {
		FBMSStringBuilder fbmsSB = new FBMSStringBuilder();
		fbmsSB.buf = new char[50];
		fbmsSB.count = 0;
		return fbmsSB;
	}
	
	/**
	 * Constructs a FBMSStringBuilder object initialized with a String object.
	 * @param s - the String the FBMSStringBuilder object has to be initialized with
	 * @return the FBMSStringBuilder object
	 */
	public static FBMSStringBuilder construct(String s) {
		FBMSStringBuilder fbmsSB = new FBMSStringBuilder();
		fbmsSB.buf = new char[s.length()];
		write(s, fbmsSB);
		return fbmsSB;
	}
	
	/**
	 * Constructs a FBMSStringBuilder object initialized with a FBMSString object.
	 * @param s - the FBMSString the FBMSStringBuilder object has to be initialized with
	 * @return the FBMSStringBuilder object
	 */
	public static FBMSStringBuilder construct(FBMSString s) {
		FBMSStringBuilder fbmsSB = new FBMSStringBuilder();
		fbmsSB.buf = new char[s.length()];
		write(s, fbmsSB);
		return fbmsSB;
	}
	
	/**
	 * Constructs an empty FBMSStringBuilder with the given capacity.
	 * @param size - the initial capacity
	 * @return the FBMSStringBuilder object
	 */
	public static FBMSStringBuilder construct(int size) {
		FBMSStringBuilder fbmsSB = new FBMSStringBuilder();
		fbmsSB.buf = new char[size];
		fbmsSB.count = 0;
		return fbmsSB;
	}
	
	public static void write(char c, FBMSStringBuilder fbmsSB) {
		int newCount = fbmsSB.count + 1;
		if (newCount > fbmsSB.buf.length) {
			fbmsSB.buf = GeneralHelper.copyOf(fbmsSB.buf, Math.max(fbmsSB.buf.length << 1, newCount));
		}
		fbmsSB.buf[fbmsSB.count] = c;
		fbmsSB.count = newCount;
	}
	
	public static void write(String s, FBMSStringBuilder fbmsSB) {
		int len = s.length();
		
		int newCount = fbmsSB.count + len;
		if (newCount > fbmsSB.buf.length) {
			fbmsSB.buf = GeneralHelper.copyOf(fbmsSB.buf, Math.max(fbmsSB.buf.length << 1, newCount));
		}
		s.getChars(0, len, fbmsSB.buf, fbmsSB.count);
		fbmsSB.count = newCount;
	}
	
	public static void write(FBMSString s, FBMSStringBuilder fbmsSB) {
		int len = s.length();
		
		int newCount = fbmsSB.count + len;
		if (newCount > fbmsSB.buf.length) {
			fbmsSB.buf = GeneralHelper.copyOf(fbmsSB.buf, Math.max(fbmsSB.buf.length << 1, newCount));
		}
		s.getChars(0, len, fbmsSB.buf, fbmsSB.count);
		fbmsSB.count = newCount;
	}
	
	public static void write(char[] ca, FBMSStringBuilder fbmsSB) {
		int newCount = fbmsSB.count + ca.length;
		if (newCount > fbmsSB.buf.length) {
			fbmsSB.buf = GeneralHelper.copyOf(fbmsSB.buf, Math.max(fbmsSB.buf.length << 1, newCount));
		}
		System.arraycopy(ca, 0, fbmsSB.buf, fbmsSB.count, ca.length);
		fbmsSB.count = newCount;
	}
	
	public static void write(char[] ca, int from, int len, FBMSStringBuilder fbmsSB) {
		int newCount = fbmsSB.count + len;
		if (newCount > fbmsSB.buf.length) {
			fbmsSB.buf = GeneralHelper.copyOf(fbmsSB.buf, Math.max(fbmsSB.buf.length << 1, newCount));
		}
		System.arraycopy(ca, from, fbmsSB.buf, fbmsSB.count, len);
		fbmsSB.count = newCount;
	}
	
	public static void writeToLower(char[] ca, FBMSStringBuilder fbmsSB) {
		int newCount = fbmsSB.count + ca.length;
		if (newCount > fbmsSB.buf.length) {
			fbmsSB.buf = GeneralHelper.copyOf(fbmsSB.buf, Math.max(fbmsSB.buf.length << 1, newCount));
		}
		for (int i = 0; i < ca.length; i++) {
			fbmsSB.buf[fbmsSB.count + i] = Character.toLowerCase(ca[i]);
		}
		fbmsSB.count = newCount;
	}
	
	public static void writeToLower(char[] ca, int from, int len, FBMSStringBuilder fbmsSB) {
		int newCount = fbmsSB.count + len;
		if (newCount > fbmsSB.buf.length) {
			fbmsSB.buf = GeneralHelper.copyOf(fbmsSB.buf, Math.max(fbmsSB.buf.length << 1, newCount));
		}
		for (int i = 0; i < len; i++) {
			fbmsSB.buf[fbmsSB.count + i] = Character.toLowerCase(ca[from + i]);
		}
		fbmsSB.count = newCount;
	}
	
	public static void writeToLower(FBMSString s, FBMSStringBuilder fbmsSB) {
		int len = s.length();
		
		int newCount = fbmsSB.count + len;
		if (newCount > fbmsSB.buf.length) {
			fbmsSB.buf = GeneralHelper.copyOf(fbmsSB.buf, Math.max(fbmsSB.buf.length << 1, newCount));
		}
		FBMSString.getCharsToLower(s, 0, len, fbmsSB.buf, fbmsSB.count);
		fbmsSB.count = newCount;
	}
	
	private static void writeWithCRLF(String s, FBMSStringBuilder fbmsSB) {
		int len = s.length();
		
		int newCount = fbmsSB.count + len + 2;
		if (newCount > fbmsSB.buf.length) {
			fbmsSB.buf = GeneralHelper.copyOf(fbmsSB.buf, Math.max(fbmsSB.buf.length << 1, newCount));
		}
		s.getChars(0, len, fbmsSB.buf, fbmsSB.count);
		fbmsSB.buf[newCount - 2] = '\r';
		fbmsSB.buf[newCount - 1] = '\n';
		fbmsSB.count = newCount;
	}
	
	private static void writeWithCRLF(FBMSString s, FBMSStringBuilder fbmsSB) {
		int len = s.length();
		
		int newCount = fbmsSB.count + len + 2;
		if (newCount > fbmsSB.buf.length) {
			fbmsSB.buf = GeneralHelper.copyOf(fbmsSB.buf, Math.max(fbmsSB.buf.length << 1, newCount));
		}
		s.getChars(0, len, fbmsSB.buf, fbmsSB.count);
		fbmsSB.buf[newCount - 2] = '\r';
		fbmsSB.buf[newCount - 1] = '\n';
		fbmsSB.count = newCount;
	}
	
	private static void writeLine(String s, FBMSStringBuilder fbmsSB) {
		int lsLen = GeneralHelper.lineSeparator.length();
		int sLen = s.length();
		
		int newCount = fbmsSB.count + sLen + lsLen;
		if (newCount > fbmsSB.buf.length) {
			fbmsSB.buf = GeneralHelper.copyOf(fbmsSB.buf, Math.max(fbmsSB.buf.length << 1, newCount));
		}
		s.getChars(0, sLen, fbmsSB.buf, fbmsSB.count);
		GeneralHelper.lineSeparator.getChars(0, lsLen, fbmsSB.buf, newCount - lsLen);
		fbmsSB.count = newCount;
	}
	
	private static void writeLine(FBMSString s, FBMSStringBuilder fbmsSB) {
		int lsLen = GeneralHelper.lineSeparator.length();
		int sLen = s.length();
		
		int newCount = fbmsSB.count + sLen + lsLen;
		if (newCount > fbmsSB.buf.length) {
			fbmsSB.buf = GeneralHelper.copyOf(fbmsSB.buf, Math.max(fbmsSB.buf.length << 1, newCount));
		}
		s.getChars(0, sLen, fbmsSB.buf, fbmsSB.count);
		GeneralHelper.lineSeparator.getChars(0, lsLen, fbmsSB.buf, newCount - lsLen);
		fbmsSB.count = newCount;
	}
	
	private static void writeFBMSLine(String s, FBMSStringBuilder fbmsSB) {
		int sLen = s.length();
		
		int newCount = fbmsSB.count + sLen + 1;
		if (newCount > fbmsSB.buf.length) {
			fbmsSB.buf = GeneralHelper.copyOf(fbmsSB.buf, Math.max(fbmsSB.buf.length << 1, newCount));
		}
		s.getChars(0, sLen, fbmsSB.buf, fbmsSB.count);
		fbmsSB.buf[newCount - 1] = '\0';
		fbmsSB.count = newCount;
	}
	
	private static void writeFBMSLine(FBMSString s, FBMSStringBuilder fbmsSB) {
		int sLen = s.length();
		
		int newCount = fbmsSB.count + sLen + 1;
		if (newCount > fbmsSB.buf.length) {
			fbmsSB.buf = GeneralHelper.copyOf(fbmsSB.buf, Math.max(fbmsSB.buf.length << 1, newCount));
		}
		s.getChars(0, sLen, fbmsSB.buf, fbmsSB.count);
		fbmsSB.buf[newCount - 1] = '\0';
		fbmsSB.count = newCount;
	}
	
	private static void writeFBMSLine(char[] ca, FBMSStringBuilder fbmsSB) {
		int newCount = fbmsSB.count + ca.length + 1;
		if (newCount > fbmsSB.buf.length) {
			fbmsSB.buf = GeneralHelper.copyOf(fbmsSB.buf, Math.max(fbmsSB.buf.length << 1, newCount));
		}
		System.arraycopy(ca, 0, fbmsSB.buf, fbmsSB.count, ca.length);
		fbmsSB.buf[newCount - 1] = '\0';
		fbmsSB.count = newCount;
	}
	
	private static void writeFBMSLine(char c, FBMSStringBuilder fbmsSB) {
		int newCount = fbmsSB.count + 2;
		if (newCount > fbmsSB.buf.length) {
			fbmsSB.buf = GeneralHelper.copyOf(fbmsSB.buf, Math.max(fbmsSB.buf.length << 1, newCount));
		}
		fbmsSB.buf[newCount - 2] = c;
		fbmsSB.buf[newCount - 1] = '\0';
		fbmsSB.count = newCount;
	}
	
	private static void writeFBMS3Line(FBMSStringBuilder fbmsSB) {
		int newCount = fbmsSB.count + 1;
		if (newCount > fbmsSB.buf.length) {
			fbmsSB.buf = GeneralHelper.copyOf(fbmsSB.buf, Math.max(fbmsSB.buf.length << 1, newCount));
		}
		fbmsSB.buf[newCount - 1] = '\u0003';
		fbmsSB.count = newCount;
	}
	
	private static void writeFBMSLine(FBMSStringBuilder fbmsSB) {
		int newCount = fbmsSB.count + 1;
		if (newCount > fbmsSB.buf.length) {
			fbmsSB.buf = GeneralHelper.copyOf(fbmsSB.buf, Math.max(fbmsSB.buf.length << 1, newCount));
		}
		fbmsSB.buf[newCount - 1] = '\0';
		fbmsSB.count = newCount;
	}
	
	public static void insert(int posToInsert, char charToInsert, FBMSStringBuilder fbmsSB) {
		final int length = 1;
		
		int newCount = fbmsSB.count + length;
		if (newCount > fbmsSB.buf.length) {
			fbmsSB.buf = GeneralHelper.copyOf(fbmsSB.buf, Math.max(fbmsSB.buf.length << 1, newCount));
		}
		System.arraycopy(fbmsSB.buf, posToInsert, fbmsSB.buf, posToInsert + length, fbmsSB.count - posToInsert);
		fbmsSB.buf[posToInsert] = charToInsert;
		fbmsSB.count = newCount;
	}
	
	public static void insert(int posToInsert, String strToInsert, FBMSStringBuilder fbmsSB) {
		final int length = strToInsert.length();
		
		int newCount = fbmsSB.count + length;
		if (newCount > fbmsSB.buf.length) {
			fbmsSB.buf = GeneralHelper.copyOf(fbmsSB.buf, Math.max(fbmsSB.buf.length << 1, newCount));
		}
		System.arraycopy(fbmsSB.buf, posToInsert, fbmsSB.buf, posToInsert + length, fbmsSB.count - posToInsert);
		strToInsert.getChars(0, length, fbmsSB.buf, posToInsert);
		fbmsSB.count = newCount;
	}
	
	public void setLength(int length) {
		this.count = length;
	}
	
	public FBMSStringBuilder append(String s) {
		write(s, this);
		return this;
	}
	
	public FBMSStringBuilder append(char c) {
		write(c, this);
		return this;
	}
	
	public FBMSStringBuilder append(FBMSString s) {
		write(s, this);
		return this;
	}
	
	public FBMSStringBuilder append(boolean b) {
		if (b) {
			write("true", this);
		}
		else {
			write("false", this);
		}
		return this;
	}
	
	public FBMSStringBuilder append(char[] ca) {
		write(ca, this);
		return this;
	}
	
	public FBMSStringBuilder append(long l) {
		write(Long.toString(l), this);
		return this;
	}
	
	public FBMSStringBuilder append(double d) {
		write(Double.toString(d), this);
		return this;
	}
	
	public FBMSStringBuilder append(FBMSStringBuilder sb) {
		write(sb.buf, 0, sb.count, this);
		return this;
	}
	
	public FBMSStringBuilder appendWithCRLF(String s) {
		writeWithCRLF(s, this);
		return this;
	}
	
	public FBMSStringBuilder appendWithCRLF(FBMSString s) {
		writeWithCRLF(s, this);
		return this;
	}
	
	public FBMSStringBuilder appendWithCRLF(long l) {
		writeWithCRLF(Long.toString(l), this);
		return this;
	}
	
	public FBMSStringBuilder appendFBMSLine() {
		writeFBMSLine(this);
		return this;
	}
	
	public FBMSStringBuilder appendFBMSLine(char[] ca) {
		writeFBMSLine(ca, this);
		return this;
	}
	
	public FBMSStringBuilder appendFBMSLine(boolean b) {
		if (b) {
			writeFBMSLine("true", this);
		}
		else {
			writeFBMSLine("false", this);
		}
		return this;
	}
	
	public FBMSStringBuilder appendFBMSLine(long l) {
		writeFBMSLine(Long.toString(l), this);
		return this;
	}
	
	public FBMSStringBuilder appendFBMSLine(FBMSString s) {
		writeFBMSLine(s, this);
		return this;
	}
	
	public FBMSStringBuilder appendFBMSLine(char c) {
		writeFBMSLine(c, this);
		return this;
	}
	
	public FBMSStringBuilder appendFBMS3Line() {
		writeFBMS3Line(this);
		return this;
	}
	
	public FBMSStringBuilder appendLine(String s) {
		writeLine(s, this);
		return this;
	}
	
	public FBMSStringBuilder appendLine(boolean b) {
		if (b) {
			writeLine("true", this);
		}
		else {
			writeLine("false", this);
		}
		return this;
	}
	
	public FBMSStringBuilder appendLine(FBMSString s) {
		writeLine(s, this);
		return this;
	}
	
	public FBMSStringBuilder appendWithCRLFAfter78Chars(String s) {
		appendWithCRLFAfter78Chars(s.toCharArray(), this);
		return this;
	}
	
	public FBMSStringBuilder appendWithCRLFAfter78Chars(FBMSString s) {
		appendWithCRLFAfter78Chars(FBMSString.getCharArray(s), this);
		return this;
	}
	
	private static void appendWithCRLFAfter78Chars(char[] ca, FBMSStringBuilder fbmsSB) {
		char lastChar = 0;
		for (int i = 0; i < ca.length; i++) {
			char c = ca[i];
			
			if (c == ' ' && fbmsSB.currentLineLength >= 78) {
				write("\r\n", fbmsSB);
				fbmsSB.currentLineLength = 0;
			}
			else {
				write(c, fbmsSB);
				fbmsSB.currentLineLength++;
				
				if (fbmsSB.buf.length > 2 && c == '\n' && lastChar == '\r') {
					fbmsSB.currentLineLength = 0;
				}
				
				lastChar = c;
			}
		}
	}
	
	public FBMSStringBuilder appendLineSeparator() {
		write(GeneralHelper.lineSeparator, this);
		return this;
	}
	
	public FBMSStringBuilder appendCRLF() {
		write("\r\n", this);
		return this;
	}
	
	public static ByteBuffer getBufferUTF8(FBMSStringBuilder fbmsSB) {
		return GeneralHelper.utf8Charset.encode(CharBuffer.wrap(fbmsSB.buf, 0, fbmsSB.count));
	}
		
	public static ByteBuffer getBufferUTF8Deflated(FBMSStringBuilder fbmsSB) {
		ByteBuffer utf8 = GeneralHelper.utf8Charset.encode(CharBuffer.wrap(fbmsSB.buf, 0, fbmsSB.count));
		Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION, false);
		deflater.setInput(utf8.array(), 0, utf8.limit());
		deflater.finish();
		byte[] deflBuf = new byte[fbmsSB.count]; // must be smaller than fbmsSB.count!
		int len = deflater.deflate(deflBuf);
		
		if (deflater.finished()) {
			deflater.end();
			return ByteBuffer.wrap(deflBuf, 0, len);
		}
		else {
			deflater.end();
			return utf8;
		}
	}
	
	public static ByteBuffer getBufferASCII(FBMSStringBuilder fbmsSB) {
		return GeneralHelper.usASCIICharset.encode(CharBuffer.wrap(fbmsSB.buf, 0, fbmsSB.count));
	}
	
	public static ByteBuffer writeToUTF8(OutputStream out, FBMSStringBuilder fbmsSB) throws Throwable {
		ByteBuffer byteBuffer = GeneralHelper.utf8Charset.encode(CharBuffer.wrap(fbmsSB.buf, 0, fbmsSB.count));
		out.write(byteBuffer.array(), 0, byteBuffer.limit());
		return byteBuffer;
	}
	
	public static int encAndWriteToUTF8(OutputStream out, MailServiceAccount account, FBMSStringBuilder fbmsSB) throws Throwable {
		ByteBuffer byteBuffer = GeneralHelper.utf8Charset.encode(CharBuffer.wrap(fbmsSB.buf, 0, fbmsSB.count));
		byte[] buf = byteBuffer.array();
		int len = byteBuffer.limit();
		MailServiceAccount.encryptBuf(buf, len, account);
		out.write(buf, 0, len);
		return len;
	}
	
	public static void writeToASCII(OutputStream out, FBMSStringBuilder fbmsSB) throws Throwable {
		ByteBuffer byteBuffer = GeneralHelper.usASCIICharset.encode(CharBuffer.wrap(fbmsSB.buf, 0, fbmsSB.count));
		out.write(byteBuffer.array(), 0, byteBuffer.limit());
	}
	
	public static void copyToASCII(FBMSByteArrayBuilder fbmsSBToCopyTo, FBMSStringBuilder fbmsSB) throws Throwable {
		ByteBuffer byteBuffer = GeneralHelper.usASCIICharset.encode(CharBuffer.wrap(fbmsSB.buf, 0, fbmsSB.count));
		FBMSByteArrayBuilder.write(byteBuffer.array(), 0, byteBuffer.limit(), fbmsSBToCopyTo);
	}
	
	public static void copyToUTF8(FBMSByteArrayBuilder fbmsSBToCopyTo, FBMSStringBuilder fbmsSB) throws Throwable {
		ByteBuffer byteBuffer = GeneralHelper.utf8Charset.encode(CharBuffer.wrap(fbmsSB.buf, 0, fbmsSB.count));
		FBMSByteArrayBuilder.write(byteBuffer.array(), 0, byteBuffer.limit(), fbmsSBToCopyTo);
	}
	
	public int length() {
		return this.count;
	}
	
	public int capacity() {
		return this.buf.length;
	}
	
	public void setCharAt(int index, char c) {
		this.buf[index] = c;
	}
	
	public void deleteCharAt(int index) {
		deleteCharAt(index, this);
	}
	
	private static void deleteCharAt(int index, FBMSStringBuilder fbmsSB) {
		System.arraycopy(fbmsSB.buf, index + 1, fbmsSB.buf, index, fbmsSB.count - index - 1);
		fbmsSB.count--;
	}
	
	public static char[] getOriginalBuffer(FBMSStringBuilder fbmsSB) {
		return fbmsSB.buf;
	}
	
	public static char[] enlargeBuffer(FBMSStringBuilder fbmsSB) {
		fbmsSB.buf = GeneralHelper.copyOf(fbmsSB.buf, fbmsSB.buf.length << 1);
		return fbmsSB.buf;
	}
	
	public static int lastIndexOf(char c, FBMSStringBuilder fbmsSB) {
		for (int i = fbmsSB.count - 1; i >= 0; i--) {
			if (fbmsSB.buf[i] == c) {
				return i;
			}
		}
		return -1;
	}
	
	public static int indexOf(char c, FBMSStringBuilder fbmsSB) {
		for (int i = 0; i < fbmsSB.count; i++) {
			if (fbmsSB.buf[i] == c) {
				return i;
			}
		}
		return -1;
	}
	
	public static int indexOf(char c, int index, FBMSStringBuilder fbmsSB) {
		for (int i = index; i < fbmsSB.count; i++) {
			if (fbmsSB.buf[i] == c) {
				return i;
			}
		}
		return -1;
	}
	
	public String substring(int startIndex, int stopIndex) {
		return new String(buf, startIndex, stopIndex - startIndex);
	}
	
	public String substring(int index) {
		return new String(buf, index, count - index);
	}
	
	@Override
	public String toString() {
		return new String(buf, 0, count);
	}
	
	public static char[] toCharArray(FBMSStringBuilder fbmsSB) {
		char[] ca = new char[fbmsSB.count];
		System.arraycopy(fbmsSB.buf, 0, ca, 0, fbmsSB.count);
		return ca;
	}
	
	public static FBMSString toFBMSString(FBMSStringBuilder fbmsSB) {
		char[] ca = new char[fbmsSB.count];
		System.arraycopy(fbmsSB.buf, 0, ca, 0, fbmsSB.count);
		return FBMSString.construct(ca);
	}
	
	public static FBMSString getFBMSStringAndReset(FBMSStringBuilder fbmsSB) {
		char[] ca = new char[fbmsSB.count];
		System.arraycopy(fbmsSB.buf, 0, ca, 0, fbmsSB.count);
		fbmsSB.count = 0;
		return FBMSString.construct(ca);
	}
	
	/**
	 * Removes all < 32 chars.
	 */
	public static String toRegularString(FBMSStringBuilder fbmsSB) {
		char[] regBuf = new char[fbmsSB.count];
		int c = 0;
		for (int i = 0; i < fbmsSB.count; i++) {
			if (fbmsSB.buf[i] >= 32) {
				regBuf[c++] = fbmsSB.buf[i];
			}
		}
		return new String(regBuf, 0, c);
	}
	
	public static FBMSString toRegularFBMSString(FBMSStringBuilder fbmsSB) {
		char[] regBuf = new char[fbmsSB.count];
		int c = 0;
		for (int i = 0; i < fbmsSB.count; i++) {
			if (fbmsSB.buf[i] >= 32) {
				regBuf[c++] = fbmsSB.buf[i];
			}
		}
		return FBMSString.construct(regBuf, 0, c);
	}
	
	public static boolean endsWithSpaceOrSmaller(FBMSStringBuilder fbmsSB) {
		if (fbmsSB.count == 0) {
			return false;
		}
		return fbmsSB.buf[fbmsSB.count - 1] <= 32;
	}
	
	public static boolean endsWithCROrLF(int numberOfChars, FBMSStringBuilder fbmsSB) {
		if (fbmsSB.count < numberOfChars) {
			return false;
		}
		for (int i = 0; i < numberOfChars; i++) {
			char c = fbmsSB.buf[fbmsSB.count - numberOfChars + i];
			if (c != '\r' && c != '\n') {
				return false;
			}
		}
		return true;
	}
	
	public static String toLowerCaseString(FBMSStringBuilder fbmsSB) {
		char[] lowerCaseBuf = new char[fbmsSB.count];
		for (int i = 0; i < fbmsSB.count; i++) {
			lowerCaseBuf[i] = Character.toLowerCase(fbmsSB.buf[i]);
		}
		return new String(lowerCaseBuf, 0, lowerCaseBuf.length);
	}
	
	public static FBMSString toLowerCaseFBMSString(FBMSStringBuilder fbmsSB) {
		char[] lowerCaseBuf = new char[fbmsSB.count];
		for (int i = 0; i < fbmsSB.count; i++) {
			lowerCaseBuf[i] = Character.toLowerCase(fbmsSB.buf[i]);
		}
		return FBMSString.construct(lowerCaseBuf);
	}
	
	public static void trimEnd(FBMSStringBuilder fbmsSB) {
		while(fbmsSB.count > 0 && fbmsSB.buf[fbmsSB.count - 1] <= 32) {
			fbmsSB.count--;
		}
	}
	
	public static void trimEndSpaces(FBMSStringBuilder fbmsSB) {
		while(fbmsSB.count > 0 && fbmsSB.buf[fbmsSB.count - 1] == 32) {
			fbmsSB.count--;
		}
	}
	
	public static byte[] getByteArray(FBMSStringBuilder sb) {
		byte[] bArray = new byte[sb.count];
		for (int i = 0; i < bArray.length; i++) {
			bArray[i] = (byte) sb.buf[i];
		}
		return bArray;
	}
	
	public static byte[] getByteArrayWithCRLF(FBMSStringBuilder sb) {
		byte[] bArray = new byte[sb.count + 2];
		int i;
		for (i = 0; i < sb.count; i++) {
			bArray[i] = (byte) sb.buf[i];
		}
		bArray[i] = '\r';
		bArray[i + 1] = '\n';
		return bArray;
	}
	
	public static FBMSString encodeToBase64String(FBMSStringBuilder fbmsSB) {
		int base64StrLen = ((fbmsSB.count << 2) / 3);
		int mod = base64StrLen % 4;
		if (mod != 0) {
			base64StrLen = (base64StrLen + 4 - mod);
		}
		char[] base64Str = new char[base64StrLen];
		int numberOfFillingBytes = 0;
		int counter = 0;
		for (int i = 0; i < fbmsSB.count; i += 3) {
			int in0 = (byte) fbmsSB.buf[i];
			if (in0 < 0) in0 += 256;
			int in1;
			if (i + 1 < fbmsSB.count) {
				in1 = (byte) fbmsSB.buf[i + 1];
				if (in1 < 0) in1 += 256;
			}
			else {
				in1 = 0;
				numberOfFillingBytes++;
			}
			int in2;
			if (i + 2 < fbmsSB.count) {
				in2 = (byte) fbmsSB.buf[i + 2];
				if (in2 < 0) in2 += 256;
			}
			else {
				in2 = 0;
				numberOfFillingBytes++;
			}
			int out0 = (in0 >>> 2);
			int out1 = ((in0 & 0x03) << 4) | (in1 >>> 4);
			int out2 = ((in1 & 0x0f) << 2) | (in2 >>> 6);
			int out3 = (in2 & 0x3f);
			base64Str[counter++] = GeneralHelper.base64TableToEncode[out0];
			base64Str[counter++] = GeneralHelper.base64TableToEncode[out1];
			if (numberOfFillingBytes == 0) {
				base64Str[counter++] = GeneralHelper.base64TableToEncode[out2];
				base64Str[counter++] = GeneralHelper.base64TableToEncode[out3];
			}
			else if (numberOfFillingBytes == 1) {
				base64Str[counter++] = GeneralHelper.base64TableToEncode[out2];
				base64Str[counter++] = '=';
			}
			else if (numberOfFillingBytes == 2) {
				base64Str[counter++] = '=';
				base64Str[counter++] = '=';
			}
		}
		return FBMSString.construct(base64Str);
	}
	
	public static byte[] decodeBase64String(FBMSStringBuilder fbmsSB) {
		if (fbmsSB.count == 0) {
			return new byte[0];
		}
		else {
			int numberOfBytes;
			int inputLength = fbmsSB.count;
			int modulo = inputLength % 4;
			if (modulo != 0) {
				int diff = (4 - modulo);
				if (diff > 2) { // a single trailing char cannot encode a full byte, so it is dropped
					inputLength -= modulo;
					numberOfBytes = ((inputLength >>> 2) * 3);
				}
				else {
					numberOfBytes = (((inputLength + diff) >>> 2) * 3) - diff;
				}
			}
			else {
				numberOfBytes = ((inputLength >>> 2) * 3);
				if (fbmsSB.buf[inputLength - 1] == '=') numberOfBytes--;
				if (fbmsSB.buf[inputLength - 2] == '=') numberOfBytes--;
			}
			byte[] decodedBytes = new byte[numberOfBytes];
			int counter = 0;
			for (int i = 0; i < inputLength; i += 4) {
				int in0 = GeneralHelper.base64TableToDecode[fbmsSB.buf[i]];
				int in1 = GeneralHelper.base64TableToDecode[fbmsSB.buf[i + 1]];
				int in2 = i + 2 < inputLength ? GeneralHelper.base64TableToDecode[fbmsSB.buf[i + 2]] : 0;
				int in3 = i + 3 < inputLength ? GeneralHelper.base64TableToDecode[fbmsSB.buf[i + 3]] : 0;
				int out0 = (in0 << 2) | (in1 >>> 4);
				int out1 = ((in1 & 0x0f) << 4) | (in2 >>> 2);
				int out2 = ((in2 & 0x03) << 6) | (in3);
				decodedBytes[counter] = (byte) out0;
				if (counter + 1 < decodedBytes.length) {
					decodedBytes[counter + 1] = (byte) out1;
				}
				if (counter + 2 < decodedBytes.length) {
					decodedBytes[counter + 2] = (byte) out2;
				}
				counter += 3;
			}
			return decodedBytes;
		}
	}
	
}
