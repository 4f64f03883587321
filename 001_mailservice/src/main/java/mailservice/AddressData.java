/*
 * Holds one address-book entry. Every text field is a public FBMSString that starts as the shared
 * FBMSString.emptyString, so readers never meet null, and isPublic stays false until set.
 * HTTPProcessing fills an instance element by element from a request and writes it out escaped. It
 * shows an entry to other accounts only while isPublic is true and public address data are
 * enabled.
 */
package mailservice;

/**
 * Ein Eintrag des Adressbuchs eines Kontos (Schluessel: GUID).
 */
public class AddressData {

	public FBMSString mailAddress = FBMSString.emptyString;
	/**
	 * Base64 text. It is read and written raw, without XML escaping, and appendAddressData leaves
	 * it out while it is empty.
	 */
	public FBMSString imageFileContentBase64Encoded = FBMSString.emptyString;
	public FBMSString firstName = FBMSString.emptyString;
	public FBMSString lastName = FBMSString.emptyString;
	public FBMSString privateStreet = FBMSString.emptyString;
	public FBMSString privateZipCode = FBMSString.emptyString;
	public FBMSString privateCity = FBMSString.emptyString;
	public FBMSString privateState = FBMSString.emptyString;
	public FBMSString privateCountry = FBMSString.emptyString;
	public FBMSString privatePhoneNumber = FBMSString.emptyString;
	public FBMSString privateFax = FBMSString.emptyString;
	public FBMSString privateWebSite = FBMSString.emptyString;
	/**
	 * appendAddressData leaves this field out of responses while it is empty, unlike the other
	 * text fields.
	 */
	public FBMSString birthday = FBMSString.emptyString;
	public FBMSString mobilePhoneNumber = FBMSString.emptyString;
	public FBMSString businessStreet = FBMSString.emptyString;
	public FBMSString businessZipCode = FBMSString.emptyString;
	public FBMSString businessCity = FBMSString.emptyString;
	public FBMSString businessState = FBMSString.emptyString;
	public FBMSString businessCountry = FBMSString.emptyString;
	public FBMSString businessPhoneNumber = FBMSString.emptyString;
	public FBMSString businessFax = FBMSString.emptyString;
	public FBMSString businessWebSite = FBMSString.emptyString;
	public FBMSString role = FBMSString.emptyString;
	public FBMSString company = FBMSString.emptyString;
	public FBMSString miscellaneous = FBMSString.emptyString;
	public boolean isPublic = false;
}
