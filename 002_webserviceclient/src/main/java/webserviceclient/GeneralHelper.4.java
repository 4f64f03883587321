package webserviceclient;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;

public class GeneralHelper {

	private final static FBMSStringBuilder formatedSB = FBMSStringBuilder.construct(500);
	private final static FBMSStringBuilder replaceSB = FBMSStringBuilder.construct(1000);
	private static Collection<Charset> availableCharsets = Charset.availableCharsets().values();

	public final static String pathSeparator = System.getProperty("file.separator");
	public static final int[] base64TableToDecode = new int[65536];

	public static Charset iso_8859_1Charset;
	public static HashMap<Integer, String> currentIDTextMapping;

	private static String parseAndRemoveUnderscoresUTF8To32(Charset charset, String whatToParse, char startIndication, FBMSStringBuilder sb){
		sb.setLength(0);
		int utfBlock = 0;
		String utfBlockStr = "";
		CharBuffer cBuf = null;
		int i = 0;
		try {
			for (; i < whatToParse.length(); i++) {
				final char c = whatToParse.charAt(i);
				if(c == startIndication){
					utfBlockStr = whatToParse.substring(i+1, i+3);
					if(utfBlockStr.equals("\r\n")){
						i = i + 2;
						continue;
					}
					try{
						utfBlock = Integer.parseInt(utfBlockStr ,16);
					}catch(Throwable ex){
						sb.append(utfBlockStr);
						i = i + 2;
						continue;
					}
					if(utfBlock <= 127){
						utfBlockStr = whatToParse.substring(i, i+3);
						if(utfBlockStr.contains("=\r\n")){
							utfBlockStr = whatToParse.substring(i, i+6).replace("=\r\n", "");
							i = i + 5;
						}else{
							i = i + 2;
						}
						cBuf = getUTFEncodedCharacter(utfBlockStr, charset, startIndication);
						FBMSStringBuilder.write(cBuf.array(), 0, cBuf.limit(), sb);
						continue;
					}
					if(utfBlock >= 194 && utfBlock <= 223){
						utfBlockStr = whatToParse.substring(i, i+6);
						if(utfBlockStr.contains("=\r\n")){
							utfBlockStr = whatToParse.substring(i, i+9).replace("=\r\n", "");
							i = i + 8;
						}else{
							i = i + 5;
						}
						cBuf = getUTFEncodedCharacter(utfBlockStr, charset, startIndication);
						FBMSStringBuilder.write(cBuf.array(), 0, cBuf.limit(), sb);
						continue;
					}
					if(utfBlock >= 224 && utfBlock <= 239){
						utfBlockStr = whatToParse.substring(i, i+9);
						if(utfBlockStr.contains("=\r\n")){
							utfBlockStr = whatToParse.substring(i, i+12).replace("=\r\n", "");
							i = i + 11;
						}else{
							i = i + 8;
						}
						cBuf = getUTFEncodedCharacter(utfBlockStr, charset, startIndication);
						FBMSStringBuilder.write(cBuf.array(), 0, cBuf.limit(), sb);
						continue;
					}
					if(utfBlock >= 240 && utfBlock <= 244){
						utfBlockStr = whatToParse.substring(i, i+12);
						if(utfBlockStr.contains("=\r\n")){
							utfBlockStr = whatToParse.substring(i, i+15).replace("=\r\n", "");
							i = i + 14;
						}else{
							i = i + 11;
						}
						cBuf = getUTFEncodedCharacter(utfBlockStr, charset, startIndication);
						FBMSStringBuilder.write(cBuf.array(), 0, cBuf.limit(), sb);
						continue;
					}
				}
				if(c=='_'){
					sb.append(' ');
				}else{
					sb.append(c);
				}
			}
		}catch (Throwable e) {}
		return sb.toString();
	}

	private static String parseAndRemoveUnderscoresUTF7(String whatToParse, FBMSStringBuilder sb){
		FBMSStringBuilder toDecode = FBMSStringBuilder.construct(whatToParse.length());
		sb.setLength(0);
		for (int i = 0; i < whatToParse.length(); i++) {
			final char c = whatToParse.charAt(i);
			if(c=='+'){
				toDecode.setLength(0);
				int index = i+1;
				while(index < whatToParse.length()){
					if(whatToParse.charAt(index) == '-' || base64TableToDecode[whatToParse.charAt(index)] == -1){
						break;
					}
					toDecode.append(whatToParse.charAt(index++));
				}
				while(toDecode.length()%4!=0) toDecode.append('=');
				try{
					byte[] decoded = FBMSStringBuilder.decodeBase64String(toDecode);
					for (byte b : decoded) {
						if(b<0){
							sb.append((char)(b+256));						
						}else{
							sb.append((char)b);
						}
					}
				}catch(Throwable ex){ sb.append(whatToParse);}
				i = index;
			}else if(c=='_'){
				sb.append(' ');
			}else{
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private static String parseAndRemoveUnderscores(Charset charset, String whatToParse, char startIndication, FBMSStringBuilder sb){
		String encodingToLower = charset.name().toLowerCase();
		int utfIndex = encodingToLower.indexOf("utf");

		if(utfIndex<0){
			return parseAndRemoveUnderscoresNonUTF(charset, whatToParse, startIndication, sb);
		}
		if(utfIndex + 3 + 1 < encodingToLower.length() && encodingToLower.charAt(utfIndex + 3 + 1)=='7'){
			return parseAndRemoveUnderscoresUTF7(whatToParse, sb);
		}
		if(utfIndex>=0){
			return parseAndRemoveUnderscoresUTF8To32(charset, whatToParse, startIndication, sb);
		}
		return whatToParse;
	}

	public static Charset getCharset(String charsetName){
		try{
			return Charset.forName(charsetName);
		}catch(Throwable e){
			return handleCharsetNotFound(charsetName.toLowerCase());
		}
	}

	private static Charset handleCharsetNotFound(String charsetNameToLower){
		for (Charset cs : availableCharsets) {
			final String csNameToLower = cs.name().toLowerCase();
			if(charsetNameToLower.contains(csNameToLower) || csNameToLower.contains(charsetNameToLower)){
				return cs;
			}
		}
		return iso_8859_1Charset;
	}

	public static Charset getCharsetOrNull(String charsetName){
		try{
			return Charset.forName(charsetName);
		}catch(Throwable e){
			return handleCharsetNotFoundNull(charsetName.toLowerCase());
		}
	}

	private static Charset handleCharsetNotFoundNull(String charsetNameToLower){
		for (Charset cs : availableCharsets) {
			final String csNameToLower = cs.name().toLowerCase();
			if(charsetNameToLower.contains(csNameToLower) || csNameToLower.contains(charsetNameToLower)){
				return cs;
			}
		}
		return null;
	}

	// Decodes encoded words of the form =?charset?B|Q?text?= inside a header value
	public static String decodeString(final String toDecode, boolean removeUnderscores, boolean replaceTabs, final FBMSStringBuilder sb){
		final FBMSStringBuilder decoded = FBMSStringBuilder.construct(toDecode.length());
		for(int i = 0; i < toDecode.length(); i++){
			final char c = toDecode.charAt(i);
			if(c == '\t'){
				if(replaceTabs && i - 1 >= 0){
					if(toDecode.charAt(i - 1) == ','){
						decoded.append(' ');
					}
				}
				continue;
			}
			if(c=='=' && i+1 < toDecode.length() && toDecode.charAt(i+1)=='?'){
				if(i-3>=0 && toDecode.charAt(i-3)=='?' && toDecode.charAt(i-2)=='=' && toDecode.charAt(i-1)==' '){
					decoded.setLength(decoded.length()-1);
				}
				int encodingStartIndex = i;
				i = i + 2;
				int index = toDecode.indexOf('?', i);
				if(index<0){
					decoded.append(toDecode.substring(i));
					return decoded.toString();
				}
				Charset charset = getCharset(toDecode.substring(i, index));
				i = index+1;
				boolean base64 = (Character.toLowerCase(toDecode.charAt(i))=='b');
				i = i+2;
				index = toDecode.indexOf("?=", i);
				if(index<0){
					decoded.append(toDecode.substring(i));
					return decoded.toString();
				}
				if(base64){
					try{
						CharBuffer cBuff = charset.decode(ByteBuffer.wrap(decodeBase64String(toDecode.substring(i, index))));
						FBMSStringBuilder.write(cBuff.array(), 0, cBuff.limit(), decoded);
					}catch(Throwable e){
						//no partial decoding possible
					}
					i = index+1;
					continue;
				}else{
					String currentToDecode;
					if(index+8 < toDecode.length()){
						// joins directly following encoded words with the same charset and encoding
						final String currentEncodedStartString = toDecode.substring(encodingStartIndex, i);
						sb.setLength(0);
						while(index >=0){
							if(encodingStartIndex + currentEncodedStartString.length()>= toDecode.length() || !toDecode.substring(encodingStartIndex, encodingStartIndex + currentEncodedStartString.length()).equals(currentEncodedStartString))
								break;
							sb.append(toDecode.substring(i, index));
							encodingStartIndex = index + 2;
							i = encodingStartIndex + currentEncodedStartString.length();
							index = toDecode.indexOf("?=", i);
						}
						if(sb.length()==0){
							if(index<=i)
								{i = encodingStartIndex-1; continue;}
							currentToDecode = toDecode.substring(i, index);
							i = index+1;
						}else{
							currentToDecode = sb.toString();
							i = encodingStartIndex-1;
						}
					}else{
						currentToDecode = toDecode.substring(i, index);
						i = index+1;
					}

					if(removeUnderscores){
						decoded.append(parseAndRemoveUnderscores(charset, currentToDecode, '=',sb));
					}else{
						decoded.append(parse(charset, currentToDecode, '=',sb));
					}
				}
				continue;
			}
			decoded.append(c);
		}
		if(!removeUnderscores && toDecode.length() == decoded.length()){
			return toDecode;
		}
		return decoded.toString();
	}

	public static String parseFileName(String fileName, FBMSStringBuilder sb){
		int index1 = fileName.indexOf('\'');
		if(index1<0){
			return fileName;
		}
		int index2 = fileName.indexOf('\'', index1+1);
		if(index2<0){
			return fileName;
		}
		Charset cs = getCharsetOrNull(fileName.substring(0, index1));
		if(cs==null){
			return fileName;
		}
		return parse(cs, fileName.substring(index2+1),'%',sb);
	}

	public static String getFileNameWithoutSuffix(String path){
		int startIndex = path.lastIndexOf(pathSeparator)+1;
		for (int i = path.length()-1; i > startIndex; i--) {
			final char c = path.charAt(i);
			if(c==' '){
				return path.substring(startIndex);
			}
			if(c=='.'){
				return path.substring(startIndex,i);
			}
		}
		return path.substring(startIndex);
	}
	public static String getFileNameSuffix(String path){
		for (int i = path.length()-1; i >= 0; i--) {
			final char c = path.charAt(i);
			if(c==' '){
				return "";
			}
			if(c=='.'){
				return path.substring(i+1);
			}
		}
		return "";
	}

	public static String getFileNameSuffixWithDot(String path){
		for (int i = path.length()-1; i >= 0; i--) {
			final char c = path.charAt(i);
			if(c==' '){
				return "";
			}
			if(c=='.'){
				return path.substring(i);
			}
		}
		return "";
	}

	public static String getFormatedText(final String text){
		if(text.length()<75){
			return text;
		}
		int counter = 0;
		synchronized(formatedSB){
			formatedSB.setLength(0);
			for (int i = 0; i < text.length(); i++) {
				formatedSB.append(text.charAt(i));
				if(text.charAt(i)=='\n'){
					counter = 0;
				}else if(++counter>=75){
					if(text.charAt(i)==' ')	{
						formatedSB.append("\n");
						counter = 0;
					}
				}
			}
			return formatedSB.toString();
		}
	}

	public static void appendTextInLanguage(HashMap<Integer, String> idTextMapping, int id, final Object[] variables, final FBMSStringBuilder sb){
		try{
			idTextMapping = idTextMapping==null?currentIDTextMapping:idTextMapping;
			if(idTextMapping==null){
				return;
			}
			String text = idTextMapping.get(id);
			if(text==null){
				return;
			}
			if(variables==null){
				sb.append(text);
			}else{
				replaceAndAppend(text, variables, sb);
			}
		}
		catch(Throwable e){}
	}

	public static String getTextInLanguage(HashMap<Integer, String> idTextMapping, int id, Object[] variables){
		try{
			idTextMapping = idTextMapping==null?currentIDTextMapping:idTextMapping;
			if(idTextMapping==null){
				return "";
			}

			String text = idTextMapping.get(id);
			if(text==null){
				return "";
			}
			if(variables==null){
				return text;
			}
			return replace(text, variables);
		}
		catch(Throwable e){
			return "";
		}
	}

	// Replaces placeholders of the form [n] with the n-th variable
	private static String replace(String toReplace, Object[] variables){
		int startIndex = 0;
		Object objectToReplaceWith;
		int variablesNumber = 0;
		int stopIndex;
		int index = 0;

		synchronized(replaceSB){
			replaceSB.setLength(0);
			while(startIndex<=toReplace.length()){
				index = getDigitIndex(startIndex+1, toReplace);
				if(index<0){
					replaceSB.append(toReplace.substring(startIndex));
					return replaceSB.toString();
				}else{
					replaceSB.append(toReplace.substring(startIndex, index-1));
				}
				stopIndex = toReplace.indexOf(']', index);
				if(stopIndex<0){
					replaceSB.append(toReplace.substring(index));
					return replaceSB.toString();
				}
				try{
					variablesNumber = Integer.parseInt(toReplace.substring(index, stopIndex));
					objectToReplaceWith = variables[variablesNumber];
					if(objectToReplaceWith instanceof Throwable){
						replaceSB.append(getStackTrace((Throwable)objectToReplaceWith));
					}else if(objectToReplaceWith instanceof Date){
						replaceSB.append(getMailServiceStandardDateTimeString(((Date)objectToReplaceWith).getTime()));
					}else if(objectToReplaceWith != null){
						replaceSB.append(objectToReplaceWith.toString());
					}
					startIndex = stopIndex+1;
				}
				catch(Throwable ex){
					replaceSB.append(toReplace.substring(index, stopIndex));
					startIndex = stopIndex;
					continue;
				}
			}
			return replaceSB.toString();
		}
	}

	private static int getDigitIndex(int fromIndex, String toReplace) {
		for (int i = fromIndex; i < toReplace.length(); i++) {
			final char c = toReplace.charAt(i);
			if(Character.isDigit(c)){
				if(toReplace.charAt(i-1)=='['){
					return i;
				}
			}
		}
		return -1;
	}

	public static String getStackTrace(Throwable ex){
		StringWriter sw = new StringWriter();
		ex.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	public static void appendSizeText(long numberOfBytes, FBMSStringBuilder sb) {
		if (numberOfBytes < 1024){
			sb.append(Long.valueOf(numberOfBytes)).append(" ");
			if(numberOfBytes == 1){
				appendTextInLanguage(null, 171, null, sb);
			}else{
				appendTextInLanguage(null, 172, null, sb);
			}
		}
		if (numberOfBytes >= 1024 && numberOfBytes < 1024 * 1024){
			roundAndAppend((double)numberOfBytes / (1024), 2, sb);
			sb.append(" ");
			appendTextInLanguage(null, 173, null, sb);
		}
		if (numberOfBytes >= 1024 * 1024 && numberOfBytes < 1024 * 1024 * 1024){
			roundAndAppend((double)numberOfBytes / (1024 * 1024), 2, sb);
			sb.append(" ");
			appendTextInLanguage(null, 174, null, sb);
		}
		if (numberOfBytes >= 1024 * 1024 * 1024){
			roundAndAppend((double)numberOfBytes / (1024 * 1024 * 1024), 2, sb);
			sb.append(" ");
			appendTextInLanguage(null, 175, null, sb);
		}
	}

	public static String getSizeText(long numberOfBytes, FBMSStringBuilder sb) {
		sb.setLength(0);
		if (numberOfBytes < 1024){
			sb.append(Long.valueOf(numberOfBytes)).append(" ");
			if(numberOfBytes == 1){
				appendTextInLanguage(null, 171, null, sb);
			}else{
				appendTextInLanguage(null, 172, null, sb);
			}
			return sb.toString();
		}
		if (numberOfBytes >= 1024 && numberOfBytes < 1024 * 1024){
			roundAndAppend((double)numberOfBytes / (1024), 2, sb);
			sb.append(" ");
			appendTextInLanguage(null, 173, null, sb);
			return sb.toString();
		}
		if (numberOfBytes >= 1024 * 1024 && numberOfBytes < 1024 * 1024 * 1024){
			roundAndAppend((double)numberOfBytes / (1024 * 1024), 2, sb);
			sb.append(" ");
			appendTextInLanguage(null, 174, null, sb);
			return sb.toString();
		}
		roundAndAppend((double)numberOfBytes / (1024 * 1024 * 1024), 2, sb);
		sb.append(" ");
		appendTextInLanguage(null, 175, null, sb);
		return sb.toString();
	}

	// Rounds to a whole number by working on the decimal string representation
	public static int round(double toRound, FBMSStringBuilder sb){
		sb.setLength(0);
		sb.append(Double.valueOf(toRound));

		int index;
		index = FBMSStringBuilder.lastIndexOf('E', sb);
		if(index>=0){
			sb = removeExponent(sb, index);
		}
		boolean delete = true;
		boolean add = false;
		index = FBMSStringBuilder.indexOf('.', sb);
		if(index<0){
			delete = false;
		}
		int decimalPlaces = 0;

		char[] ca = FBMSStringBuilder.getOriginalBuffer(sb);
		int length = sb.length();

		int currentValue;
		for (int i = length-1; i >= 0; i--) {
			if(ca[i]=='.'){
				if(delete){
					sb.deleteCharAt(i);
				}
				if(!add) break;
				delete = false;
				continue;
			}
			currentValue = Character.digit(ca[i], 10);
			if(add){
				currentValue++;
				add = false;
			}
			if(i<=decimalPlaces+index){
				if(currentValue!=0 && currentValue!=10){
					delete = false;
				}
			}
			if(delete){
				if(currentValue>=5){
					add = true;
				}
			}else if(currentValue==10){
				add = true;
			}
			if(delete){
				sb.deleteCharAt(i);
			}else if(currentValue==10){
				sb.setCharAt(i, '0');
				if(i==0) sb.insert(0, '1');
			}else{
				sb.setCharAt(i, Character.forDigit(currentValue, 10));
			}
		}
		return Integer.parseInt(sb.toString());
	}

	// Turns a number in scientific notation into plain decimal notation
	private static FBMSStringBuilder removeExponent(FBMSStringBuilder sb, int index){
		int exponent = Integer.parseInt(sb.substring(index+1));
		sb.setLength(index);
		index = FBMSStringBuilder.indexOf('.', sb);
		int newDotIndex = index+exponent;
		if(newDotIndex<0){
			sb.deleteCharAt(index);
			newDotIndex = -newDotIndex;
			for (int i = 0; i < newDotIndex; i++) {
				sb.insert(0, "0");
			}
			sb.insert(0, "0.");
			return sb;
		}
		if(newDotIndex>=sb.length()){
			if(index>=0) sb.deleteCharAt(index);
			int oldSBLength = sb.length();
			for (int i = 0; i < newDotIndex-oldSBLength; i++) {
				sb.append("0");
			}
			return sb;
		}

		FBMSStringBuilder newSB1 = FBMSStringBuilder.construct();
		FBMSStringBuilder newSB2 = FBMSStringBuilder.construct();
		newSB1.append(sb.substring(0, index));
		newSB2.append(sb.substring(index+1));
		if(exponent<0) {
			if(index+exponent == 0) {
				newSB1.insert(0,"0.");
			}else {
				newSB1.insert(index+exponent, ".");
			}
		}
		if(exponent>0 && exponent<newSB2.length()) {
			newSB2.insert(exponent, ".");
		}
		sb.setLength(0);
		sb.append(newSB1);
		sb.append(newSB2);
		return sb;
	}
}
