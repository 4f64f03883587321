package webserviceclient;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import javax.swing.JTextPane;
import javax.swing.text.html.HTML;

public class GeneralHelper {
	public final static char[] tagNameStoppers = new char[] {'>', ' ', '/', '\r', '\n'};
	public final static HashMap<String, Integer> htmlCharsUnicodeMapping = new HashMap<String, Integer>();
	
	/**
	 * Assigns the given line values to the fields of the address data.
	 * 
	 * @param lineValues Values of one line
	 * @param addrDta Address data to fill
	 * @param evaluatedColIndizes Field id for each value index
	 */
	private static void setValues(ArrayList<String> lineValues, AddressData addrDta, int[] evaluatedColIndizes) {
		for (int i = 0; i < lineValues.size(); i++) {
			Integer enumOrdinalIdx = evaluatedColIndizes[i];
			if (enumOrdinalIdx != null) {
				switch (enumOrdinalIdx) {
				case 0:
					//e-Mail
					AddressData.setMailAddress(lineValues.get(i).trim().toLowerCase(), addrDta);
					
					if (AddressData.getMailAddress(addrDta).isEmpty())
						AddressData.setMailAddress(getNewGUID(), addrDta);
					break;
				case 1:
					//First name
					AddressData.setFirstName(lineValues.get(i), addrDta);
					break;
				case 2:
					//Last name
					AddressData.setLastName(lineValues.get(i), addrDta);
					break;
				case 3:
					//private street
					AddressData.setPrivateStreet(lineValues.get(i), addrDta);
					break;
				case 4:
					//private zip code
					AddressData.setPrivateZipCode(lineValues.get(i), addrDta);
					break;
				case 5:
					//private city
					AddressData.setPrivateCity(lineValues.get(i), addrDta);
					break;
				case 6:
					//private state
					AddressData.setPrivateState(lineValues.get(i), addrDta);
					break;
				case 7:
					//private country
					AddressData.setPrivateCountry(lineValues.get(i), addrDta);
					break;
				case 8:
					//private phone number
					AddressData.setPrivatePhoneNumber(lineValues.get(i), addrDta);
					break;
				case 9:
					//private fax
					AddressData.setPrivateFax(lineValues.get(i), addrDta);
					break;
				case 10:
					//private website
					AddressData.setPrivateWebSite(lineValues.get(i), addrDta);
					break;
				case 11:
					//birthday
					String tmp = lineValues.get(i);
					
					if (!tmp.isEmpty()) {
						try {
							AddressData.setBirthday(
								FBMSDateTime.construct(
										GeneralHelper.parseISODateTimeString(tmp), 
										2), 
								addrDta);
						} catch (Throwable t) {
						}
					}
					break;
				case 12:
					//mobile phone number
					AddressData.setMobilePhoneNumber(lineValues.get(i), addrDta);
					break;
				case 13:
					//business street
					AddressData.setBusinessStreet(lineValues.get(i), addrDta);
					break;
				case 14:
					//business zip code
					AddressData.setBusinessZipCode(lineValues.get(i), addrDta);
					break;
				case 15:
					//business city
					AddressData.setBusinessCity(lineValues.get(i), addrDta);
					break;
				case 16:
					//business state
					AddressData.setBusinessState(lineValues.get(i), addrDta);
					break;
				case 17:
					//business country
					AddressData.setBusinessCountry(lineValues.get(i), addrDta);
					break;
				case 18:
					//business phone number
					AddressData.setBusinessPhoneNumber(lineValues.get(i), addrDta);
					break;
				case 19:
					//business fax
					AddressData.setBusinessFax(lineValues.get(i), addrDta);
					break;
				case 20:
					//business website
					AddressData.setBusinessWebSite(lineValues.get(i), addrDta);
					break;
				case 21:
					//role
					AddressData.setRole(lineValues.get(i), addrDta);
					break;
				case 22:
					//company
					AddressData.setCompany(lineValues.get(i), addrDta);
					break;
				case 23:
					//miscellaneous
					AddressData.setMiscellaneous(lineValues.get(i), addrDta);
					break;
				case 24:
					//image icon
					AddressData.setImageIcon(
							FBMSImageIcon.construct(lineValues.get(i)), 
							addrDta);
					break;
				}
			}
		}
	}
	
	/**
	 * Assembles a recipient string based on address data
	 * @param ad Address data
	 * @param sb A string builder for working with
	 * @return If one of names is available the string looks like: 
	 *         <Firstname> <Lastname> <<mail-address>>
	 *         otherwise <mail-address>
	 */
	public static String assembleRecipient(AddressData ad, FBMSStringBuilder sb) {
		sb.setLength(0);
		
		sb.append(AddressData.getFirstName(ad));
		
		if (sb.length() > 0)
			sb.append(" ").append(AddressData.getLastName(ad));
		else
			sb.append(AddressData.getLastName(ad));
		
		if (sb.length() > 0) {
			sb.append(" ");
			sb
			.append("<")
			.append(AddressData.getMailAddress(ad))
			.append(">");
			
			return sb.toString();
		}
		
		return AddressData.getMailAddress(ad);
	}
	
	public static void assembleRecipientAndAppend(AddressData ad, FBMSStringBuilder sb) {
		int len = sb.length();
		
		sb.append(AddressData.getFirstName(ad));
		
		if (sb.length() > len)
			sb.append(" ").append(AddressData.getLastName(ad));
		else
			sb.append(AddressData.getLastName(ad));
		
		if (sb.length() > len) {
			sb.append(" ");
			sb
			.append("<")
			.append(AddressData.getMailAddress(ad))
			.append(">");
		} else {
			sb.append(AddressData.getMailAddress(ad));
		}
	}
	
	/**
	 * Checks for occurrences of break tags like br or div and marks them
	 * with removable separators in resulting string. 
	 * 
	 * @param htmlText Text to check
	 * @param sb Working string builder
	 * @return Text (if no occurrences) or resulting string
	 */
	public static String checkForBreakDivAndPTags(String htmlText, FBMSStringBuilder sb) {
		sb.setLength(0);
		boolean changed = false;
		
		for (int i = 0; i < htmlText.length(); i++) {
			final char c = htmlText.charAt(i);
			
			if (c == '<') {
				if ((i+6) <= htmlText.length()) {
					final String currentStartToLower = htmlText.substring(i, i+6).toLowerCase();
					
					if (currentStartToLower.startsWith("</div>")) {
						sb.append("</div>").append('\u0001');
						changed = true;
						i += 5;
						continue;
					}
					
					if (currentStartToLower.startsWith("<br />")) {
						sb.append('\u0001');
						changed = true;
						i += 5;
						continue;
					}
					
					if (currentStartToLower.startsWith("<br/>")) {
						sb.append('\u0001');
						changed = true;
						i += 4;
						continue;
					}
					
					if (currentStartToLower.startsWith("<br>")) {
						sb.append('\u0001');
						changed = true;
						i += 3;
						continue;
					}
					
					if (currentStartToLower.startsWith("</p>")) {
						sb.append("</p>").append('\u0001');
						changed = true;
						i += 3;
						continue;
					}
				}
			} else {
				if ((i < (htmlText.length()-2)) && (c == '\n') && (htmlText.charAt(i+1) == '\r') && (htmlText.charAt(i+2) == '\r')) {
					FBMSStringBuilder.removeTrailingCR(sb);
					sb.append('\u0001');
					changed = true;
					i += 2;
					continue;
				}
			}
			
			sb.append(c);
		}
		
		if (changed)
			return sb.toString();
		
		return htmlText;
	}
	
	/**
	 * Appends a text while replacing occurrences of line breaks or carriage returns with given string.
	 * No checks will be performed to avoid such unhandled carriage return or linebreaks occurrences or similar.
	 * 
	 * @param plainText Text to work with
	 * @param stringToAppendInsteadCarriageOrLineBreak String to append when line break or carriage return
	 * occurs
	 * @param sb String builder to work with 
	 */
	public static void replaceLineBreaksAndAppend(String plainText, String stringToAppendInsteadCarriageOrLineBreak, FBMSStringBuilder sb) {
		for (int i = 0; i < plainText.length(); i++) {
			char ch = plainText.charAt(i);
			
			if (ch == '\n') {
				sb.append(stringToAppendInsteadCarriageOrLineBreak);
				continue;
			}
			
			if (ch == '\r') {
				sb.append(stringToAppendInsteadCarriageOrLineBreak);
				
				if ((i+1) < plainText.length()) {
					ch = plainText.charAt(++i);
					
					if (ch != '\n')
						sb.append(ch);
				}
				continue;
			}
			
			sb.append(ch);
		}
	}
	
	public static void replaceLineBreaksAndAppendHTMLWithoutNBSP(String plainText, String stringToAppendInsteadCarriageOrLineBreak, FBMSStringBuilder sb) {
		for (int i = 0; i < plainText.length(); i++) {
			char ch = plainText.charAt(i);
			
			if (ch == '\n') {
				sb.append(stringToAppendInsteadCarriageOrLineBreak);
				continue;
			}
			
			if (ch == '\r') {
				sb.append(stringToAppendInsteadCarriageOrLineBreak);
				
				if ((i+1) < plainText.length()) {
					ch = plainText.charAt(++i);
					
					if (ch != '\n')
						sb.append(ch);
				}
				continue;
			}
			
			if (ch == '\t') {
				sb.append("&nbsp;&nbsp;&nbsp;&nbsp;");
				continue;
			}
			
			if ((ch <= 127) && (ch != '"') && (ch != '&') && (ch != '<') && (ch != '>')) {
				sb.append(ch);
				continue;
			}
			
			sb.append("&#").append(plainText.codePointAt(i)).append(";");
		}
	}
	
	/**
	 * Returns selected HTML data
	 * 
	 * @param jTextPaneEditor Editor to work with
	 * @return Selected HTML code
	 */
	public static String getSelectedOuterHTML(JTextPane jTextPaneEditor){
        try {
        	int start = jTextPaneEditor.getSelectionStart();
            int len = jTextPaneEditor.getSelectionEnd() - start;
            
            if (len == 0) return "";
            
            final StringWriter sw = new StringWriter();
            ((FBMSStyledEditorKit)jTextPaneEditor.getEditorKit()).write(sw, jTextPaneEditor.getDocument(), start, len);
            
            return sw.toString();
        } catch (Throwable ex) {
           return "";
        }
    }
	
	public static String checkForATags(String selectedHTML, String selectedText, FBMSStringBuilder sb) {
		int idx = selectedHTML.indexOf( "<a ");
		if (idx < 0)
			return selectedHTML;
		
		int stopIdx = selectedHTML.lastIndexOf("</a>");
		if (stopIdx < 0)
			return selectedText;
		
		sb.setLength(0);
		sb
		.append(selectedHTML.substring(0, idx))
		.append(selectedText)
		.append(selectedHTML.substring(stopIdx + "</a>".length()));
		
		return sb.toString();
	}
	
	public static String getSelectedInnerHTML(String outerHTML, FBMSStringBuilder sb) {
		sb.setLength(0);
		final int len = outerHTML.length();
		boolean measuring = false;
		boolean foundLIClosingTag = false;
		
		for (int i = 0; i < len; i++) {
			char c = outerHTML.charAt(i);
			
			if ((c == '\r') || (c == '\n'))
				continue;
			
			if (c == '<') {
				int endIdx;
				boolean isClosingTag = false;
				
				if (((i+1) < outerHTML.length()) && (outerHTML.charAt(i+1) == '/')) {
					isClosingTag = true;
					endIdx = indexOfAny(outerHTML, tagNameStoppers, i+2);
				} else {
					endIdx = indexOfAny(outerHTML, tagNameStoppers, i+1);
				}

				if (endIdx >= 0) {
					HTML.Tag tag;
					
					if (isClosingTag) {
						tag = HTML.getTag(outerHTML.substring(i + 2, endIdx).toLowerCase());
					} else {
						tag = HTML.getTag(outerHTML.substring(i + 1, endIdx).toLowerCase());
					}
					
					if (tag != null) {
						if (tag == HTML.Tag.BODY) {
							if (isClosingTag) {
								break;
							}
							measuring = true;
						} else {
							if (tag == HTML.Tag.LI) {
								if (isClosingTag) {
									foundLIClosingTag = true;
								} else {
									if (foundLIClosingTag)
										sb.append("<br>");
								}
							}
						}
					
						if (tag.isBlock() || (tag == HTML.Tag.SPAN)) {
							endIdx = outerHTML.indexOf('>', endIdx);
							
							if (endIdx < 0)
								return FBMSStringBuilder.toTrimmedString(sb);
							
							i = endIdx;
							continue;
						}
					} else {
						continue;
					}
				} else {
					//Malformed tag, e.g. < < html >...
					return FBMSStringBuilder.toTrimmedString(sb);
				}	
			}
			
			if (measuring)
				sb.append(c);
		}
		
		return FBMSStringBuilder.toTrimmedString(sb);
	}
	
	/**
	 * Returns only inner HTML data of selected element even in case when selected
	 * HTML code has multiple roots.
	 * @param jTextPaneEditor Editor to work with
	 * @param sb Working string builder
	 * @return Before & after level 0 containing tags data
	 */
	public static String getSelectedInnerHTML(JTextPane jTextPaneEditor, FBMSStringBuilder sb) {
		return getSelectedInnerHTML(getSelectedOuterHTML(jTextPaneEditor), sb); 
	}
	
	/**
	 * Returns HTML data of selected element in given containing tag
	 * @param jTextPaneEditor Editor to work with
	 * @param tag Tag identifier to check for
	 * @param sb Working string builder
	 * @return HTML between the start and end tag of the given tag, otherwise an empty string
	 */
	public static String getSelectedHTMLInTag(JTextPane jTextPaneEditor, HTML.Tag tag, FBMSStringBuilder sb){
        try {
        	int start = jTextPaneEditor.getSelectionStart();
            int len = jTextPaneEditor.getSelectionEnd() - start;
            
            if (len == 0) return "";
            
            final StringWriter sw = new StringWriter();
            ((FBMSStyledEditorKit)jTextPaneEditor.getEditorKit()).write(sw, jTextPaneEditor.getDocument(), start, len);
            final String html = sw.toString();
            int startIdx = 0;
            
            for (int i = 0; i < html.length(); i++){
            	char c = html.charAt(i);
            	
            	if (c == '<') {
            		int endIdx;
            		boolean isClosingTag = false;
            		
            		if (((i+1) < html.length()) && (html.charAt(i+1) == '/')) {
            			isClosingTag = true;
            			endIdx = indexOfAny(html, tagNameStoppers, i+2);
            		} else {
            			endIdx = indexOfAny(html, tagNameStoppers, i+1);
            		}
            		
            		if (endIdx < 0)
            			return "";
            		
            		if (isClosingTag) {
            			HTML.Tag t = HTML.getTag(html.substring(i + 2, endIdx).toLowerCase());
            			
            			if (t == tag){
            				return html.substring(startIdx, i).trim();
            			}
            		} else {
            			HTML.Tag t = HTML.getTag(html.substring(i + 1, endIdx).toLowerCase());
            			
            			if (t == tag){
            				startIdx = html.indexOf('>', endIdx) + 1;
            			}
            		}
            	}
            }
            
            return "";
        } catch (Throwable ex) {
           return "";
        }
    }
	
	/**
	 * Returns a unformated html text containing all links
	 * @param htmlText Formated html text
	 * @param sb String builder for internal needs 
	 * @return Unformated html text
	 */
	public static String getUnformatedHTMLWithLinks(String htmlText, FBMSStringBuilder sb) {
		String text = GeneralHelper.getPlainText(htmlText, sb);
		sb.setLength(0);
		checkForLinksAndAppendHTMLWithoutNBSP(text, sb);
		return sb.toString();
	}
	
	public static String getPlainTextWithoutCRLFDotCRLF(String html, FBMSStringBuilder sb) {
		sb.setLength(0);
		
		int lastStyleTagLength = Integer.MAX_VALUE;
		int cStringLen = html.length();
		
		for (int idx = 0; idx < cStringLen; idx++) {
			char c = html.charAt(idx);
			
			if (c < 0x0020) { //' '
				do {//Skipping all whitespaces, because these can not influence on html parsing
					++idx;
					
					if (idx >= cStringLen)
						break;
					
					c = html.charAt(idx);
					
					if (c > 0x0020)
						break;
				} while (true);
			}
			
			if (c == '<') {
				/*TODO <span><span>... </span></span> Not ok because no tag names matching inside. 
				  Must match each start-endtags from end to the beginning tag by tag.
				 */
				int endIdx;
				boolean isClosingTag = false;
				
				if (((idx+1) < cStringLen) && (html.charAt(idx+1) == '/')) {
					isClosingTag = true;
					endIdx = indexOfAny(html, tagNameStoppers, idx+2);
				} else {
					endIdx = indexOfAny(html, tagNameStoppers, idx+1);
				}
				
				if (endIdx < 0) {
					endIdx = html.indexOf('>', idx + 1);
					
					if (endIdx < 0)
						break;
					
					idx = endIdx;
					continue;
				}
				HTML.Tag tag;
				
				if (isClosingTag) {
					tag = HTML.getTag(html.substring(idx + 2, endIdx).toLowerCase());
				} else {
					tag = HTML.getTag(html.substring(idx + 1, endIdx).toLowerCase());
				}
				
				endIdx = html.indexOf('>', endIdx);
				
				if (endIdx < 0)
					break;
				
				idx = endIdx;
				
				if (tag == null) {
					continue;
				} else {
					if (tag == HTML.Tag.HTML) {
						//Removing all parsed content and consider it as one html fragment
						if (isClosingTag)
							break;
						
						sb.setLength(0);
					} else {
						if (tag == HTML.Tag.STYLE) {
							if (isClosingTag && (lastStyleTagLength < sb.length())) {
								sb.setLength(lastStyleTagLength);
								lastStyleTagLength = Integer.MAX_VALUE;
							} else {
								lastStyleTagLength = sb.length();
							}
						} else {
							if ((tag == HTML.Tag.HEAD) && isClosingTag) {
								sb.setLength(0);
							} else {
								if (tag == HTML.Tag.BODY) {
									if (isClosingTag) {
										//When found BODY closing tag we stop parsing
										break;
									} else {
										sb.setLength(0);
									}
								} else {
									if (tag == HTML.Tag.BR) {
										if (FBMSStringBuilder.endsWithDot(sb)) {
											sb.append(" \r\n");
										} else {
											sb.appendCRLF();
										}
									} else {
										if (tag.isBlock()) {
											if (sb.length() != 0) {
												FBMSStringBuilder.trimEndSpaces(sb);
												
												if (!FBMSStringBuilder.endsWithCROrLF(4, sb)) {
													if (FBMSStringBuilder.endsWithCROrLF(2, sb)) {
														sb.appendCRLF();
													} else {
														if (FBMSStringBuilder.endsWithDot(sb))
															sb.append(" \r\n\r\n");
														else
															sb.append("\r\n\r\n");
													}
												}
											}
										} else {
											if (tag.breaksFlow()) {
												if (sb.length() != 0) {
													FBMSStringBuilder.trimEndSpaces(sb);
													
													if (!FBMSStringBuilder.endsWithCROrLF(2, sb)) {
														if (FBMSStringBuilder.endsWithDot(sb))
															sb.append(" \r\n");
														else
															sb.appendCRLF();
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			} else {
				if (c == '&') {
					int endIdx = html.indexOf(';', idx + 1);
					
					if (endIdx < 0) {
						sb.append(c);
					} else {
						int appendCodePoint;
						String val = html
								.substring(idx, endIdx +1)
								.replace("\r", "")
								.replace("\n", "");
						
						Integer unicode = htmlCharsUnicodeMapping.get(val);
						
						if (unicode != null) {
							idx = endIdx;
							
							//Skipping non printable characters
							if (unicode < 0x0020) //' '
								continue;
							
							appendCodePoint = unicode;
							
							//Will be replaced by space
							if ((appendCodePoint == 32) || (appendCodePoint == 160)) {
								sb.append(' ');
							} else {
								sb.append(Character.toChars(appendCodePoint));
							}
							
							continue;
						}
						//Example: &#1234;
						try {
							//This throws an exception when value is not a number.
							if (val.charAt(1) == '#') {
								val = val.substring(2, val.length() -1);
								
								if (val.charAt(0) == 'x') {
									//Convert hex to int
									unicode = Integer.parseInt(val.substring(1), 16); 
								} else {
									//Convert decimal to int
									unicode = Integer.parseInt(val, 10);
								}
								
								idx = endIdx;
								
								//Skipping non printable characters
								if (unicode < 0x0020) //' '
									continue;
								
								appendCodePoint = unicode;
								
								//Will be replaced by space
								if ((appendCodePoint == 32) || (appendCodePoint == 160)) {
									sb.append(' ');
								} else {
									sb.append(Character.toChars(appendCodePoint));
								}
								
								continue;
							}
						} catch (Throwable t) {
							//Not a numeric value
						}
						
						sb.append(c);
					}
				} else {
					sb.append(c);
				}
			}
		}

		return sb.toString();
	}
	
	public static String getPlainText(String html, FBMSStringBuilder sb) {
		sb.setLength(0);
		
		int lastStyleTagLength = Integer.MAX_VALUE;
		int cStringLen = html.length();
		
		for (int idx = 0; idx < cStringLen; idx++) {
			char c = html.charAt(idx);
			
			if (c < 0x0020) { //' '
				do {//Skipping all whitespaces, because these can not influence on html parsing
					++idx;
					
					if (idx >= cStringLen)
						break;
					
					c = html.charAt(idx);
					
					if (c > 0x0020)
						break;
				} while (true);
			}
			
			if (c == '<') {
				/*TODO <span><span>... </span></span> Not ok because no tag names matching inside. 
				  Must match each start-endtags from end to the beginning tag by tag.
				 */
				int endIdx;
				boolean isClosingTag = false;
				
				if (((idx+1) < cStringLen) && (html.charAt(idx+1) == '/')) {
					isClosingTag = true;
					endIdx = indexOfAny(html, tagNameStoppers, idx+2);
				} else {
					endIdx = indexOfAny(html, tagNameStoppers, idx+1);
				}
				
				if (endIdx < 0) {
					endIdx = html.indexOf('>', idx + 1);
					
					if (endIdx < 0)
						break;
					
					idx = endIdx;
					continue;
				}
				HTML.Tag tag;
				
				if (isClosingTag) {
					tag = HTML.getTag(html.substring(idx + 2, endIdx).toLowerCase());
				} else {
					tag = HTML.getTag(html.substring(idx + 1, endIdx).toLowerCase());
				}
				
				endIdx = html.indexOf('>', endIdx);
				
				if (endIdx < 0)
					break;
				
				idx = endIdx;
				
				if (tag == null) {
					continue;
				} else {
					if (tag == HTML.Tag.HTML) {
						//Removing all parsed content and consider it as one html fragment
						if (isClosingTag)
							break;
						
						sb.setLength(0);
					} else {
						if (tag == HTML.Tag.STYLE) {
							if (isClosingTag && (lastStyleTagLength < sb.length())) {
								sb.setLength(lastStyleTagLength);
								lastStyleTagLength = Integer.MAX_VALUE;
							} else {
								lastStyleTagLength = sb.length();
							}
						} else {
							if ((tag == HTML.Tag.HEAD) && isClosingTag) {
								sb.setLength(0);
							} else {
								if (tag == HTML.Tag.BODY) {
									if (isClosingTag) {
										//When found BODY closing tag we stop parsing
										break;
									} else {
										sb.setLength(0);
									}
								} else {
									if (tag == HTML.Tag.BR) {
										sb.appendCRLF();
									} else {
										if (tag.isBlock()) {
											if (sb.length() != 0) {
												FBMSStringBuilder.trimEndSpaces(sb);
												
												if (!FBMSStringBuilder.endsWithCROrLF(4, sb)) {
													if (FBMSStringBuilder.endsWithCROrLF(2, sb)) {
														sb.appendCRLF();
													} else {
														sb.append("\r\n\r\n");
													}
												}
											}
										} else {
											if (tag.breaksFlow()) {
												if (sb.length() != 0) {
													FBMSStringBuilder.trimEndSpaces(sb);
													
													if (!FBMSStringBuilder.endsWithCROrLF(2, sb))
														sb.appendCRLF();
												}
											}
										}
									}
								}
							}
						}
					}
				}
			} else {
				if (c == '&') {
					int endIdx = html.indexOf(';', idx + 1);
					
					if (endIdx < 0) {
						sb.append(c);
					} else {
						int appendCodePoint;
						String val = html
								.substring(idx, endIdx +1)
								.replace("\r", "")
								.replace("\n", "");
						
						Integer unicode = htmlCharsUnicodeMapping.get(val);
						
						if (unicode != null) {
							idx = endIdx;
							
							//Skipping non printable characters
							if (unicode < 0x0020) //' '
								continue;
							
							appendCodePoint = unicode;
							
							//Will be replaced by space
							if ((appendCodePoint == 32) || (appendCodePoint == 160)) {
								sb.append(' ');
							} else {
								sb.append(Character.toChars(appendCodePoint));
							}
							
							continue;
						}
						//Example: &#1234;
						try {
							//This throws an exception when value is not a number.
							if (val.charAt(1) == '#') {
								val = val.substring(2, val.length() -1);
								
								if (val.charAt(0) == 'x') {
									//Convert hex to int
									unicode = Integer.parseInt(val.substring(1), 16); 
								} else {
									//Convert decimal to int
									unicode = Integer.parseInt(val, 10);
								}
								
								idx = endIdx;
								
								//Skipping non printable characters
								if (unicode < 0x0020) //' '
									continue;
								
								appendCodePoint = unicode;
								
								//Will be replaced by space
								if ((appendCodePoint == 32) || (appendCodePoint == 160)) {
									sb.append(' ');
								} else {
									sb.append(Character.toChars(appendCodePoint));
								}
								
								continue;
							}
						} catch (Throwable t) {
							//Not a numeric value
						}
						
						sb.append(c);
					}
				} else {
					sb.append(c);
				}
			}
		}

		return sb.toString();
	}
	
}
