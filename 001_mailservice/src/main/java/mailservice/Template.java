package mailservice;

/**
 * Eine Mailvorlage eines Kontos (Schluessel: Name der Vorlage).
 */
public class Template {

	public boolean isHTML = false;
	public int caretPosition = 0;
	public boolean fullQuote = false;
	public FBMSString contentBase64Encoded = FBMSString.emptyString;
}
