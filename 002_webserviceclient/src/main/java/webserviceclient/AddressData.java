/*
 * Holds one address book entry: a mail address, a public flag, an optional image, a GUID, and
 * private, business and account details, most of them strings that start empty. Entries come from
 * two static factories, one seeding only the mail address and one copying another entry. Because
 * the fields are private, outside code reads and writes each of them through a static get/set pair
 * that takes the entry as its last argument. toString yields the mail address, and
 * addressDataMatchesSearchString tests a search string against the text fields with short-circuit
 * ORs. setImageIcon is the only accessor that synchronizes, locking on the entry itself.
 */
package webserviceclient;

/**
 * <b>AddressData</b><br>
 * An address data.
 */
public class AddressData
{	
	/* Private infos */
	private boolean isPublic = false;
	/**
	 * Stays empty until setGUID is called. The copying factory leaves it empty, so a copy starts
	 * without the original's GUID.
	 */
	private String guid = "";
	private String mailAddress = "";
	
	/**
	 * Null means no image. setImageIcon assigns it while holding the entry's monitor.
	 */
	private FBMSImageIcon imageIcon = null;
			
	/**
	 * String fields start as "" rather than null, so a fresh entry hands non-null text to every
	 * search test. The setters store whatever they are given unchanged, null included.
	 */
	private String firstName = "";
	private String lastName = "";
	private String privateStreet = "";
	private String privateCity = "";
	private String privateZipCode = "";
	private String privateState = "";
	private String privateCountry = "";
	private String privatePhoneNumber = "";
	private String privateFax = "";
	private String mobilePhoneNumber = "";
	private String privateWebSite = "";
	/**
	 * Has no initializer, so it is null until setBirthday is called. The search checks for that
	 * before calling toString on it.
	 */
	private FBMSDateTime birthday;
		
	private String businessStreet = "";
	private String businessCity = "";
	private String businessZipCode = "";
	private String businessState = "";
	private String businessCountry = "";
	private String businessWebSite = "";
	private String businessPhoneNumber = "";
	private String businessFax = "";
	private String company = "";
	private String role = "";
	private String miscellaneous = "";
	
	/**
	 * The copying factory copies it, but like isPublic, imageIcon and guid it is left out of the
	 * search.
	 */
	private String accountName = "";
	
	/* Construction */
	/**
	 * Constructs an AddressData instance with an initialized mail address into the address data instance.
	 * @param mailAddress A valid mail address.
	 * @return A constructed AddressData instance with an initialized mail address into the address data instance.
	 */
	public static AddressData construct(String mailAddress)
	{
		// Only the mail address is set here. Every other field keeps its default: empty strings,
		// false, a null image and birthday, and an empty GUID. A null argument is stored as is,
		// which makes toString return null.
		AddressData addressData = new AddressData();
		addressData.mailAddress = mailAddress;
		return addressData;
	}	

	/**
	 * Constructs an AddressData instance with copying the original address data (except the GUID).
	 * @param originalAddressData The address data to get copied to this instance.
	 * @return A constructed AddressData instance with copying the original address data.
	 */
	public static AddressData construct(AddressData originalAddressData)
	{
		// Copies every field except guid, which stays "". The copy is shallow: imageIcon and
		// birthday refer to the same objects as in the original, so any change inside those
		// objects shows in both entries. Calling a setter on one entry leaves the other untouched.
		AddressData thisAddressData = new AddressData();
		thisAddressData.isPublic = originalAddressData.isPublic;
		thisAddressData.mailAddress = originalAddressData.mailAddress;
		thisAddressData.imageIcon = originalAddressData.imageIcon;
		thisAddressData.firstName = originalAddressData.firstName;
		thisAddressData.lastName = originalAddressData.lastName;
		thisAddressData.privateStreet = originalAddressData.privateStreet;
		thisAddressData.privateZipCode = originalAddressData.privateZipCode;
		thisAddressData.privateCity = originalAddressData.privateCity;
		thisAddressData.privateState = originalAddressData.privateState;
		thisAddressData.privateCountry = originalAddressData.privateCountry;
		thisAddressData.privatePhoneNumber = originalAddressData.privatePhoneNumber;
		thisAddressData.privateFax = originalAddressData.privateFax;
		thisAddressData.privateWebSite = originalAddressData.privateWebSite;
		thisAddressData.birthday = originalAddressData.birthday;
		thisAddressData.mobilePhoneNumber = originalAddressData.mobilePhoneNumber;
		thisAddressData.businessStreet = originalAddressData.businessStreet;
		thisAddressData.businessZipCode = originalAddressData.businessZipCode;
		thisAddressData.businessCity = originalAddressData.businessCity;
		thisAddressData.businessState = originalAddressData.businessState;
		thisAddressData.businessCountry = originalAddressData.businessCountry;
		thisAddressData.businessPhoneNumber = originalAddressData.businessPhoneNumber;
		thisAddressData.businessFax = originalAddressData.businessFax;
		thisAddressData.businessWebSite = originalAddressData.businessWebSite;
		thisAddressData.role = originalAddressData.role;
		thisAddressData.company = originalAddressData.company;
		thisAddressData.miscellaneous = originalAddressData.miscellaneous;
		thisAddressData.accountName = originalAddressData.accountName;
		
		return thisAddressData;
	}	

	
	
	
	/* Overridden toString method */
	/**
	 * Returns a string that represents the current Address Data as mail address.
	 */
	@Override
	public String toString()
	{
		// Any component that renders the entry through toString therefore shows its mail address,
		// and setMailAddress changes that text as well.
		return this.mailAddress;
	}

	

	
	
	
	
	/* Utility */	
	/**
	 * Proofs whether the edit box content matches with any field of the address data.<br><br>
	 * The method is "Ignore Case".
	 * @param searchStringToLower Lower case editBoxContent.
	 * @param data Address data instance that should match with the search string.
	 * @return Returns whether the edit box content matches with the address data.
	 */
	public static boolean addressDataMatchesSearchString(
		String searchStringToLower, AddressData data)
	{
		// Fields are tested in the order written and evaluation stops at the first hit. If both
		// lastName and company contain the text, the result is decided at lastName and company is
		// never examined. guid, accountName, isPublic and imageIcon are never compared. The
		// birthday is matched against its toString text, so what a date search finds depends on
		// FBMSDateTime's string form.
		return
			GeneralHelper.containsIgnoreCase(data.mailAddress, searchStringToLower) ||
			GeneralHelper.containsIgnoreCase(data.firstName, searchStringToLower) ||
			GeneralHelper.containsIgnoreCase(data.lastName, searchStringToLower) ||
			GeneralHelper.containsIgnoreCase(data.privateStreet, searchStringToLower) ||
			GeneralHelper.containsIgnoreCase(data.privateCity, searchStringToLower) ||
			GeneralHelper.containsIgnoreCase(data.privateZipCode, searchStringToLower) ||
			GeneralHelper.containsIgnoreCase(data.privateState, searchStringToLower) ||
			GeneralHelper.containsIgnoreCase(data.privateCountry, searchStringToLower) ||
			GeneralHelper.containsIgnoreCase(data.privatePhoneNumber, searchStringToLower) ||
			GeneralHelper.containsIgnoreCase(data.privateFax, searchStringToLower) ||
			GeneralHelper.containsIgnoreCase(data.mobilePhoneNumber, searchStringToLower) ||
			GeneralHelper.containsIgnoreCase(data.privateWebSite, searchStringToLower) ||		
			(data.birthday != null && GeneralHelper.containsIgnoreCase(data.birthday.toString(), searchStringToLower)) || // Birthday is special.
			GeneralHelper.containsIgnoreCase(data.businessStreet, searchStringToLower) ||
			GeneralHelper.containsIgnoreCase(data.businessCity, searchStringToLower) ||
			GeneralHelper.containsIgnoreCase(data.businessZipCode, searchStringToLower) ||
			GeneralHelper.containsIgnoreCase(data.businessState, searchStringToLower) ||
			GeneralHelper.containsIgnoreCase(data.businessCountry, searchStringToLower) ||
			GeneralHelper.containsIgnoreCase(data.businessWebSite, searchStringToLower) ||
			GeneralHelper.containsIgnoreCase(data.businessPhoneNumber, searchStringToLower) ||
			GeneralHelper.containsIgnoreCase(data.businessFax, searchStringToLower) ||
			GeneralHelper.containsIgnoreCase(data.company, searchStringToLower) ||
			GeneralHelper.containsIgnoreCase(data.role, searchStringToLower) ||
			GeneralHelper.containsIgnoreCase(data.miscellaneous, searchStringToLower);
	}
	
	
	
	
	
	
	
	
	
	
	
	// <editor-fold defaultstate="collapsed" desc="set/get AddressInformation">
	/** GUID. */
	public static void setGUID(String guid, AddressData data)
	{
		// Like every accessor here, it takes the entry as its last argument; a null entry throws a
		// NullPointerException on the field access.
		data.guid = guid;
	}
	
	/** AccountName. */
	public static String getAccountName(AddressData data) { return data.accountName; }
	/** AccountName. */
	public static void setAccountName(String accountName, AddressData data) {
		// The search does not look at the account name, so changing it never alters match results.
		data.accountName = accountName;
	}
	/** BusinessCity. */
	public static String getBusinessCity(AddressData data) { return data.businessCity; }
	/** BusinessCity. */
	public static void setBusinessCity(String businessCity, AddressData data) {
		data.businessCity = businessCity;
	}
	/** BusinessCountry. */
	public static String getBusinessCountry(AddressData data) { return data.businessCountry; }
	/** BusinessCountry. */
	public static void setBusinessCountry(String businessCountry, AddressData data) {
		data.businessCountry = businessCountry;
	}	
	/** BusinessFax. */
	public static String getBusinessFax(AddressData data) { return data.businessFax; }
	/** BusinessFax. */
	public static void setBusinessFax(String businessFax, AddressData data) {
		data.businessFax = businessFax;
	}	
	/** BusinessPhoneNumber. */
	public static String getBusinessPhoneNumber(AddressData data) { return data.businessPhoneNumber; }
	/** BusinessPhoneNumber. */
	public static void setBusinessPhoneNumber(String businessPhoneNumber, AddressData data) {
		data.businessPhoneNumber = businessPhoneNumber;
	}	
	/** BusinessState. */
	public static String getBusinessState(AddressData data) { return data.businessState; }
	/** BusinessState. */
	public static void setBusinessState(String businessState, AddressData data) {
		data.businessState = businessState;
	}
	/** BusinessStreet. */
	public static String getBusinessStreet(AddressData data) { return data.businessStreet; }
	/** BusinessStreet. */
	public static void setBusinessStreet(String businessStreet, AddressData data) {
		data.businessStreet = businessStreet;
	}
	/** BusinessWebSite. */
	public static String getBusinessWebSite(AddressData data) { return data.businessWebSite; }
	/** BusinessWebSite. */
	public static void setBusinessWebSite(String businessWebSite, AddressData data) {
		data.businessWebSite = businessWebSite;
	}
	/** BusinessZipCode. */
	public static String getBusinessZipCode(AddressData data) { return data.businessZipCode; }
	/** BusinessZipCode. */
	public static void setBusinessZipCode(String businessZipCode, AddressData data) {
		data.businessZipCode = businessZipCode;
	}
	/** Company. */
	public static String getCompany(AddressData data) { return data.company; }
	/** Company. */
	public static void setCompany(String company, AddressData data) {
		data.company = company;
	}
	/** FirstName. */
	public static String getFirstName(AddressData data) { return data.firstName; }
	/** FirstName. */
	public static void setFirstName(String firstName, AddressData data) {
		data.firstName = firstName;
	}
	/** ImageIcon. */
	public static FBMSImageIcon getImageIcon(AddressData data) { return data.imageIcon; }
	/** ImageIcon. */
	public static void setImageIcon(FBMSImageIcon imageIcon, AddressData data) {
		// The assignment happens under the entry's own monitor, so it is ordered with any other
		// code that synchronizes on the same entry.
		synchronized (data) {
			data.imageIcon = imageIcon;
		}
	}
	/** IsPublic. */
	public static boolean getIsPublic(AddressData data) { return data.isPublic; }
	/** IsPublic. */
	public static void setIsPublic(boolean isPublic, AddressData data) {
		// The flag is carried over by the copying factory and plays no part in the search.
		data.isPublic = isPublic;
	}
	/** LastName. */
	public static String getLastName(AddressData data) { return data.lastName; }
	/** LastName. */
	public static void setLastName(String lastName, AddressData data) {
		data.lastName = lastName;
	}
	
	/** GUID. */
	public static String getGUID(AddressData data)
	{
		// Returns "" for entries from either factory until setGUID has been called on them.
		return data.guid; 
	}
	
	/** MailAddress. */
	public static String getMailAddress(AddressData data) { return data.mailAddress; }
	/** MailAddress. */
	public static void setMailAddress(String mailAddress, AddressData data)
	{
		// This also changes what toString returns for the entry.
		data.mailAddress = mailAddress;
	}
	
	/**
	 * A free-text field, and the last one the search compares.
	 */
	public static String getMiscellaneous(AddressData data) { return data.miscellaneous; } 
	public static void setMiscellaneous(String miscellaneous, AddressData data) {
		data.miscellaneous = miscellaneous;
	}
	
	/** MobilePhoneNumber. */
	public static String getMobilePhoneNumber(AddressData data) { return data.mobilePhoneNumber; }
	/** MobilePhoneNumber. */
	public static void setMobilePhoneNumber(String mobilePhoneNumber, AddressData data) {
		data.mobilePhoneNumber = mobilePhoneNumber;
	}
	/** PrivateCity. */
	public static String getPrivateCity(AddressData data) { return data.privateCity; }
	/** PrivateCity. */
	public static void setPrivateCity(String privateCity, AddressData data) {
		data.privateCity = privateCity;
	}
	/** PrivateCountry. */
	public static String getPrivateCountry(AddressData data) { return data.privateCountry; }
	/** PrivateCountry. */
	public static void setPrivateCountry(String privateCountry, AddressData data) {
		data.privateCountry = privateCountry;
	}
	/** PrivateFax. */
	public static String getPrivateFax(AddressData data) { return data.privateFax; }
	/** PrivateFax. */
	public static void setPrivateFax(String privateFax, AddressData data) {
		data.privateFax = privateFax;
	}
	/** PrivatePhoneNumber. */
	public static String getPrivatePhoneNumber(AddressData data) { return data.privatePhoneNumber; }
	/** PrivatePhoneNumber. */
	public static void setPrivatePhoneNumber(String privatePhoneNumber, AddressData data) {
		data.privatePhoneNumber = privatePhoneNumber;
	}
	/** PrivateState. */
	public static String getPrivateState(AddressData data) { return data.privateState; }
	/** PrivateState. */
	public static void setPrivateState(String privateState, AddressData data) {
		data.privateState = privateState;
	}
	/** PrivateStreet. */
	public static String getPrivateStreet(AddressData data) { return data.privateStreet; }
	/** PrivateStreet. */
	public static void setPrivateStreet(String privateStreet, AddressData data) {
		data.privateStreet = privateStreet;
	}
	/** Birthday. */
	public static FBMSDateTime getBirthday(AddressData data) { return data.birthday; }
	/** Birthday. */
	public static void setBirthday(FBMSDateTime birthday, AddressData data) {
		// Null is accepted, and the search's birthday test skips an entry whose birthday is null.
		data.birthday = birthday;
	}
	/** PrivateWebSite. */
	public static String getPrivateWebSite(AddressData data) { return data.privateWebSite; }
	/** PrivateWebSite. */
	public static void setPrivateWebSite(String privateWebSite, AddressData data) {
		data.privateWebSite = privateWebSite;
	}
	/** PrivateZipCode. */
	public static String getPrivateZipCode(AddressData data) { return data.privateZipCode; }
	/** PrivateZipCode. */
	public static void setPrivateZipCode(String privateZipCode, AddressData data) {
		data.privateZipCode = privateZipCode;
	}
	/** Role. */
	public static String getRole(AddressData data) { return data.role; }
	/** Role. */
	public static void setRole(String role, AddressData data) {
		data.role = role;
	}
	// </editor-fold>
}
