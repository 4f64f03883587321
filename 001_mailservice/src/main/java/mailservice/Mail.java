package mailservice;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class Mail{
    
    // --constants--
    // -constants for reading mails-
    private static final HashSet<FBMSString> wkGTLD = new HashSet<FBMSString>();
    static{
        wkGTLD.add(FBMSString.construct("aero"));
        wkGTLD.add(FBMSString.construct("arpa"));
        wkGTLD.add(FBMSString.construct("asia"));
        wkGTLD.add(FBMSString.construct("biz"));
        wkGTLD.add(FBMSString.construct("cat"));
        wkGTLD.add(FBMSString.construct("com"));
        wkGTLD.add(FBMSString.construct("coop"));
        wkGTLD.add(FBMSString.construct("edu"));
        wkGTLD.add(FBMSString.construct("gov"));
        wkGTLD.add(FBMSString.construct("info"));
        wkGTLD.add(FBMSString.construct("int"));
        wkGTLD.add(FBMSString.construct("jobs"));
        wkGTLD.add(FBMSString.construct("mil"));
        wkGTLD.add(FBMSString.construct("mobi"));
        wkGTLD.add(FBMSString.construct("museum"));
        wkGTLD.add(FBMSString.construct("name"));
        wkGTLD.add(FBMSString.construct("net"));
        wkGTLD.add(FBMSString.construct("org"));
        wkGTLD.add(FBMSString.construct("pro"));
        wkGTLD.add(FBMSString.construct("tel"));
        wkGTLD.add(FBMSString.construct("travel"));
        wkGTLD.add(FBMSString.construct("xxx"));
        wkGTLD.add(FBMSString.construct("ac"));
        wkGTLD.add(FBMSString.construct("co"));
        wkGTLD.add(FBMSString.construct("judiciary"));
        wkGTLD.add(FBMSString.construct("ltd"));
        wkGTLD.add(FBMSString.construct("me"));
        wkGTLD.add(FBMSString.construct("plc"));
        wkGTLD.add(FBMSString.construct("sch"));
    }
    private static final int unknownLine = -1;
    private static final int returnPathLine = 0;
    private static final int receivedLine = 1;
    private static final int messageIDLine = 2;
    private static final int fromLine = 3;
    private static final int toLine = 4;
    private static final int ccLine = 5;
    private static final int bccLine = 6;
    private static final int dateLine = 7;
    private static final int subjectLine = 8;
    private static final int contentTypeLine = 9;
    private static final int replyToLine = 10;
    private static final int mailerLine = 11;
    private static final int contentTransferEncodingLine = 12;
    private static final int dispoToLine = 13;
    private static final int autoSubmittedLine = 14;
    // -attributes-
    private MailContent mailContent = null;
    private HashSet<MailAddress> allRcptsSC = null;
    private Boolean isSpam = null;
    private boolean rejectMail = false;
    private FBMSString decodedSubject = FBMSString.emptyString;
    private HashSet<FBMSString> eTLDs = new HashSet<FBMSString>();
    private HashSet<FBMSString> eTZs = new HashSet<FBMSString>();
    private boolean receivedHeadersEvaluated = false;
    private long nextDeliveryDate;
    private boolean fatalNonLocalDeliveryError = false;
    private boolean fatalLocalDeliveryError = false;
    private HashSet<FBMSString> permanentDeliveryErrorsByDomain = null;
    private int numberOfDeliveryAttempts = 0;
    private int mailNumberOnPOP3Server;
    private int mailSizeWithoutOwnReturnPathLineInBytes = -1;
    private HashMap<FBMSString,ArrayList<DeliveryData>>
            nonLocalRecipients = null;
    private ArrayList<DeliveryData> localRecipients = null;
    private HashMap<FBMSString,ArrayList<DeliveryData>>
            failedNonLocalRecipients = null;
    private ArrayList<DeliveryData> failedLocalRecipients = null;
    private HashSet<MailAddress> allRecipients = null;
    private MailServiceAccount recipientAccount = null;
    private MailAddress recipientAddressForAutoResponse = null;
    // -own mails-
    public static final int noAutoMail = -1;
    public static final int ownDSNMail = 0;
    public static final int ownAutoRespondMail = 1;
    public static final int ownAutoReminderMail = 2;
    private int kindOfMail = noAutoMail;
    private FBMSString spamReason = FBMSString.emptyString;
    private File mailFile = null;
    private File deliveryDataFile = null;
    private MailAddress senderAddress = null;
    private MailServiceAccount senderAccount = null;
    private SMTPAccount smtpAccount = null;
    private TreeMap<FBMSString,ArrayList<FBMSString>> deliveryErrors = null;
    private MailAddress fromAddress = null;
    // FBMSString because address has not to be valid
    FBMSString fromAddressDomain = FBMSString.emptyString;
    private Boolean hasCorrectFromAddress = null;
    private boolean forgedHeader = false;
    private ArrayList<ReceivedHeader> receivedHeaders = null;
    private FBMSString firstPublicFromIP = null;
    private FBMSString headerFieldDate = null;
    private FBMSString headerFieldFrom = null;
    private FBMSString headerFieldTo = null;
    private FBMSString headerFieldBCC = null;
    private FBMSString headerFieldCC = null;
    private FBMSString headerFieldReplyTo = null;
    private FBMSString headerFieldSubject = null;
    private FBMSString headerFieldDispoTo = null;
    private FBMSString headerFieldMailer = null;
    private FBMSString headerFieldReturnPath = null;
    private FBMSString headerFieldAutoSubmitted = null;
        // only overview on the attachments: name & size
    private Attachment[] attachments = null;
    private FBMSString headerFieldMessageID = null;
    private HashSet<FBMSString> boundaries = null;
    private MailPart initialMailPart = null;
    private MailPart textMailPart = null;
    // -module accessible methods-
    // -construction
    public static Mail construct(File mFile){
	Mail mail = new Mail();
	mail.mailFile = mFile;
	return mail;
    }
    public static Mail construct(int sizeInBytes, int mailNumberOnPOP3Server){
	Mail mail = new Mail();
	mail.mailSizeWithoutOwnReturnPathLineInBytes = sizeInBytes;
	mail.mailNumberOnPOP3Server = mailNumberOnPOP3Server;
	return mail;
    }
    public static Mail construct(
	    MailAddress senderAddress,
	    MailServiceAccount senderAccount
	    ){
	Mail mail = new Mail();
	mail.senderAddress = senderAddress;
	mail.senderAccount = senderAccount;
	return mail;
    }
    // other
    // checks whether the header fields look forged
    public static boolean hFHF(Mail mail, FBMSStringBuilder sb){
	boolean fbmsMailer = mail.headerFieldMailer != null
		&& FBMSString.containsIgnoreCase(mail.headerFieldMailer,
		FBMSString.fb_mailservice);

	if(fbmsMailer){
	    if(mail.headerFieldDate == null){
		mail.forgedHeader = true;
		return mail.forgedHeader;
	    }
	    try{
		long dateHeaderFieldSecondsPrecision = GeneralHelper
			.parseRFC2822DateTimeString(mail.headerFieldDate)
			/ 1000L;
		long mailerHeaderFieldTimeStampInSecondsPrecision = FBMSString
			.getTimeStampFromMailerHeaderField(mail.headerFieldMailer)
			/ 1000L;
		if(dateHeaderFieldSecondsPrecision
			!= mailerHeaderFieldTimeStampInSecondsPrecision){
		    mail.forgedHeader = true;
		    return mail.forgedHeader;
		}
	    }
	    catch(Throwable ex){
		// if servers of the same application have problems reading
		// the field something is wrong
		mail.forgedHeader = true;
		return mail.forgedHeader;
	    }
	}

	if(mail.headerFieldMessageID != null){
	    if(fbmsMailer && mail.receivedHeaders.size() == 1){
		mail.forgedHeader = true;
		return mail.forgedHeader;
	    }
	    if(FBMSString.startsWithIgnoreCase(mail.headerFieldMessageID,
		    FBMSString.angle_bracket_fb_mailservice_hyphen)){
		boolean found = false;
		for(int i = 1; i < mail.receivedHeaders.size(); i++){
		    ReceivedHeader rHeader = mail.receivedHeaders.get(i);
		    if(ReceivedHeader.getIsFBMSHeader(rHeader)
			    && FBMSString.legalMessageID(
			    mail.headerFieldMessageID, ReceivedHeader.getID(rHeader))){
			found = true;
			break;
		    }
		}
		if(found == false){
		    mail.forgedHeader = true;
		    return mail.forgedHeader;
		}
	    }
	}
	evaluateReceivedHeaders(mail, sb);
	return mail.forgedHeader;
    }
    private static HashSet<FBMSString> getFromHosts(
	    IPAddress fromIP, FBMSStringBuilder sb
	    ){
	FBMSString tmpStr = IPAddress.getIPAddressStr(fromIP);
	HashSet<Object> lookUpAnswer = GeneralHelper.getPTRLookup(tmpStr, sb);

	if(lookUpAnswer.isEmpty()){
	    return null;
	}

	HashSet<FBMSString> fromHosts = new HashSet<FBMSString>();
	for(Object fHost : lookUpAnswer){

	    if(fHost.equals(tmpStr)) continue;

	    tmpStr = (FBMSString)fHost;

	    // host names without a dot are skipped
	    if(!FBMSString.contains(tmpStr, FBMSString.dot)) continue;

	    fromHosts.add(tmpStr);
	}

	if(fromHosts.isEmpty()) return null;

	return fromHosts;
    }
    private static HashSet<FBMSString> getFromHostDomains(
	    FBMSString fromIPStr, FBMSStringBuilder sb
	    ){
	HashSet<Object> lookUpAnswer = GeneralHelper.getPTRLookup(fromIPStr, sb);

	if(lookUpAnswer.isEmpty()) return null;

	HashSet<FBMSString> fromHosts = new HashSet<FBMSString>();
	for(Object fHost : lookUpAnswer){

	    if(fHost.equals(fromIPStr)) continue;

	    fromHosts.add(extractDomain((FBMSString)fHost));
	}

	return fromHosts;
    }
    private HashSet<FBMSString> fromHosts = null;
    private int publicFromHopCount = 0;
    private static void evaluateReceivedHeaders(Mail mail, FBMSStringBuilder sb){

	if(mail.receivedHeadersEvaluated) return;

	if(mail.forgedHeader){
	    mail.receivedHeadersEvaluated = true;
	    return;
	}

	if(mail.receivedHeaders.isEmpty()){
	    mail.receivedHeadersEvaluated = true;
	    return;
	}

	mail.forgedHeader = false;

	for(int i = 0; i < mail.receivedHeaders.size(); i++){
	    ReceivedHeader recHeader = mail.receivedHeaders.get(i);

	    // not check date when we created the header ourselves
	    if(ReceivedHeader.getIsFBMSHeader(recHeader)
		    && !ReceivedHeader.getIsOwnHeader(recHeader)){
		if(!isHeaderDateConsistent(recHeader)){
		    mail.forgedHeader = true;
		    mail.receivedHeadersEvaluated = true;
		    return;
		}
	    }

	    if(!GeneralHelper.isExistingDate(ReceivedHeader.getRecDateTime(recHeader))){
		mail.forgedHeader = true;
		mail.receivedHeadersEvaluated = true;
		return;
	    }

	    FBMSString byHost = ReceivedHeader.getByHost(recHeader);

	    FBMSString tmpStr = getTimeZone(ReceivedHeader.getRecDateTime(recHeader));
	    if(tmpStr != null) mail.eTZs.add(tmpStr);

	    IPAddress fromIP = ReceivedHeader.getFromIP(recHeader);
	    if(IPAddress.isPublicIP(fromIP)){
		if(mail.firstPublicFromIP == null){
		    mail.firstPublicFromIP = IPAddress.getIPAddressStr(fromIP);
		}
		mail.publicFromHopCount++;

		HashSet<FBMSString> fHosts = getFromHosts(fromIP, sb);
		if(fHosts != null){
		    if(mail.fromHosts == null){
			mail.fromHosts = new HashSet<FBMSString>();
		    }
		    mail.fromHosts.addAll(fHosts);

		    for(FBMSString fromHost : fHosts){
			tmpStr = FBMSString.getTLDToLower(fromHost);
			if(!tmpStr.isEmpty()) mail.eTLDs.add(tmpStr);
		    }
		}
		else{

		    // assume the IP address is both from and by host
		    if(mail.receivedHeaders.size()==1){

			mail.eTLDs.add(IPAddress.getIPAddressStr(fromIP));
		    }
		}

		tmpStr = FBMSString.getTLDToLower(byHost);
		if(!tmpStr.isEmpty()) mail.eTLDs.add(tmpStr);
	    }

	    if(FBMSString.equalsIgnoreCase(
		    ReceivedHeader.getFrom(recHeader),
		    byHost
		    )){
		mail.receivedHeaders.remove(i);
		i--;
	    }

	} // end for(int i = 0; i < mail.receivedHeaders.size(); i++)

	mail.receivedHeadersEvaluated = true;
    }
    // returns the label left of the top level domain, or the one before
    // if that label is a well-known generic one
    public static FBMSString extractDomain(FBMSString urlToLower){

	ArrayList<FBMSString>
		tmp = FBMSString.nonRegexSplit(urlToLower, ".");

	int tmpSize = tmp.size();

	if(tmpSize == 1){
	    return urlToLower;
	}
	if(tmpSize == 2){
	    return tmp.get(0);
	}
	if(tmpSize > 2){
	    FBMSString sizeMinus2 = tmp.get(tmpSize-2);
	    FBMSString sizeMinus3 = tmp.get(tmpSize-3);
	    if(wkGTLD.contains(sizeMinus2)){
		return sizeMinus3;
	    }
	    else{
		return sizeMinus2;
	    }
	}
	return tmp.get(0);
    }
    private static boolean hasFromField(Mail mail){
	if(mail.headerFieldFrom == null || FBMSString.isTrimmedEmpty(
		mail.headerFieldFrom)){
	    return false;
	}
	return true;
    }
    private static boolean hasDateField(Mail mail){
	return mail.headerFieldDate != null;
    }
    private static boolean isHeaderDateConsistent(ReceivedHeader recHeader){
	try{
	    long recHeaderDateSecondsPrecision = GeneralHelper
		    .parseRFC2822DateTimeString(
		    ReceivedHeader.getRecDateTime(recHeader))
		    / 1000L;
	    long recHeaderDateTimeStampInSecondsPrecision = FBMSString
		    .getTimeStampFromGUID(ReceivedHeader.getID(recHeader))
		    / 1000L;
	    return recHeaderDateSecondsPrecision ==
		    recHeaderDateTimeStampInSecondsPrecision;
	}
	catch(Throwable e){
	    // illegal date or parsing error, return false
	    return false;
	}
    }
    private static boolean bccHasMultipleAtSigns(FBMSString bccField){
	// count at signs in the field
	int counter = 0;
	for(int i = 0; i < bccField.length(); i++){
	    if(bccField.charAt(i) == '@') counter++;
	    if(counter > 1){
		return true;
	    }
	}
	return false;
    }

    private static void extractRcpts(
	    ArrayList<FBMSString> tmp,
	    HashSet<MailAddress> setToAddTo
	    ){
	for(FBMSString rawAddress : tmp){
	    FBMSString currentAddressStr = FBMSString
		    .getMailAdFromMailHeaderLine(rawAddress);
	    if(!currentAddressStr.isEmpty()){
		setToAddTo.add(MailAddress.construct(currentAddressStr));
	    }
	}
    }
    private static HashSet<MailAddress> extractAllRcpts(Mail mail){
	HashSet<MailAddress> aRcpts = new HashSet<MailAddress>();

	if(mail.headerFieldTo != null){
	    extractRcpts(FBMSString.nonRegexSplit(mail.headerFieldTo,
		    FBMSString.comma), aRcpts);
	}
	if(mail.headerFieldCC != null){
	    extractRcpts(FBMSString.nonRegexSplit(mail.headerFieldCC,
		    FBMSString.comma), aRcpts);
	}
	if(mail.headerFieldBCC != null){
	    extractRcpts(FBMSString.nonRegexSplit(mail.headerFieldBCC,
		    FBMSString.comma), aRcpts);
	}
	return aRcpts;
    }
    private static boolean isSenderNameSpoofed(Mail mail){
	int index = mail.headerFieldFrom.indexOf('<');
	if(index <= 0) return false;
	if(mail.headerFieldFrom.charAt(index-1) > ' '){
	    // no space before <
	    return true;
	}

	// the name part can itself be an address
	// -> check it is the same address like the fromAddress
	MailAddress sender = MailAddress.construct(
		FBMSString.getMailAdFromMailHeaderLine(
		mail.headerFieldFrom.substring(0, index)
		));
	return MailAddress.isValidMailAddressSC(sender)
		&& !sender.equals(mail.fromAddress);
    }
    private static boolean isSubjectInLocalPart(Mail mail){
	if(mail.headerFieldSubject == null
		|| mail.headerFieldSubject.isEmpty()){
	    return false;
	}

	FBMSString localPart = MailAddress.getLocalPart(mail.fromAddress);
	if(localPart.length() <= 3) return false;
	return FBMSString.containsIgnoreCase(localPart, mail.headerFieldSubject);
    }
    private static boolean allRcptsShareStartLetter(Mail mail){
	if(mail.allRcptsSC == null) mail.allRcptsSC = extractAllRcpts(mail);
	if(mail.allRcptsSC.size() <= 5) return false;
	boolean first = true;
	char lastStartChar = 'e';
	for(MailAddress address : mail.allRcptsSC){
	    char c = FBMSString.getCharArray(MailAddress.getLocalPart(address))[0];
	    if(first){
		lastStartChar = c;
		first = false;
		continue;
	    }
	    if(lastStartChar != c) return false;
	    lastStartChar = c;
	}
	return true;
    }
    private static boolean isSenderPlausible(
	    FBMSStringBuilder sb, Mail mail
	    ){
	int tzSize = mail.eTZs.size();
	int tldSize = mail.eTLDs.size();

	boolean knownDomain = false;

	MailInfo knownMailForDomain = MailServiceAccount.getKnownMailForDomain(
		MailAddress.getUmlautDomain(mail.fromAddress),
		mail.recipientAccount);
	if(knownMailForDomain != null){

	    FBMSString knownMailFirstPublicFromIP =
		    MailInfo.getFirstPublicFromIP(knownMailForDomain);

	    if(knownMailFirstPublicFromIP == null){
		knownDomain = true;
	    }
	    else if(knownMailFirstPublicFromIP != null
		    && mail.firstPublicFromIP == null){
		knownDomain = true;
	    }
	    else if(knownMailFirstPublicFromIP != null
		    && mail.firstPublicFromIP != null){
		if(FBMSString.equals(knownMailFirstPublicFromIP,
			mail.firstPublicFromIP)){
		    knownDomain = true;
		}
		else{
		    HashSet<FBMSString> knownMailFromHostDomains =
			    getFromHostDomains(knownMailFirstPublicFromIP, sb);
		    HashSet<FBMSString> thisMailFromHostsDomains =
			    getFromHostDomains(mail.firstPublicFromIP, sb);
		    if(knownMailFromHostDomains != null
			    && thisMailFromHostsDomains != null){
			found:
			for(FBMSString knownMailFromHostDomain :
				knownMailFromHostDomains){
			    for(FBMSString thisMailFromHostDomain :
				    thisMailFromHostsDomains){
				if(FBMSString.equals(knownMailFromHostDomain,
					thisMailFromHostDomain )){
				    knownDomain = true;
				    break found;
				}
			    }
			}
		    }
		}
	    }
	}

	if(!knownDomain){
	    if(mail.fromHosts == null){
		// fromHosts == null if problems in reverse lookup
		mail.rejectMail = true;
		return false;
	    }

	    if(mail.receivedHeaders.size() == 1 || mail.publicFromHopCount == 1){
		// "received" header only from posting server
		if((tzSize >= 3 || tldSize >= 5)){
		    mail.rejectMail = true;
		}
		return false;
	    }

	    if(tzSize >= 2 && tldSize >= 2 && isFromHostsUnrelated(sb,mail)){
		// not on the mx of the domain of the fromAddress
		return false;
	    }
	}

	if(isSenderNameSpoofed(mail)) return false;

	// check for subject in local part
	if(isSubjectInLocalPart(mail)) return false;
	// check for all recipients start with same letter
	if(allRcptsShareStartLetter(mail)) return false;

	// generally suspicious
	// * too many TZs
	// * too many host toplevel domains
	if(tzSize < 3 && tldSize < 5
		&& (tzSize < 2 || tldSize < 3
		|| isFromHostsUnrelated(sb,mail) == false
		&& mail.headerFieldMessageID != null)){
	    return true;
	}

	return false;
    }
    private static boolean hasAllowedRecipient(
	    HashSet<MailAddress> allowedAdds, Mail mail){
	if(mail.allRcptsSC == null) mail.allRcptsSC = extractAllRcpts(mail);
	if(mail.allRcptsSC.isEmpty()) return false;
	for(MailAddress allowedAddress : allowedAdds){
	    if(mail.allRcptsSC.contains(allowedAddress)){
		return true;
	    }
	}
	return false;
    }
    private static FBMSString getTimeZone(FBMSString timeString){
	int startIndex = 17;
	FBMSString tz = null;
	while(startIndex < timeString.length()){
	    if(timeString.charAt(startIndex) == '+'
		    || timeString.charAt(startIndex) == '-'){
		try{
		    tz = timeString.substring(startIndex, (startIndex+5));
		}
		catch(Exception ex){
		    tz = timeString.substring(startIndex);
		}
		break;
	    }
	    startIndex++;
	}
	if(tz == null || tz.endsWith(FBMSString._0000)){
	    // no time zone found or zero offset
	    return null;
	}
	return tz;
    }
    private static boolean hasDangerousAttachment(Mail mail){
	if(mail.attachments == null) return false;

	for(Attachment att : mail.attachments){
	    FBMSString suffixToLower = FBMSString
		    .getFileNameSuffixToLower(att.nameOrFilename);
	    if(FBMSString.equals(suffixToLower, FBMSString.com)
		    || FBMSString.equals(suffixToLower, FBMSString.exe)
		    || FBMSString.equals(suffixToLower, FBMSString.bat)
		    || FBMSString.equals(suffixToLower, FBMSString.cab)
		    || FBMSString.equals(suffixToLower, FBMSString.cmd)
		    || FBMSString.equals(suffixToLower, FBMSString.vbs)
		    || FBMSString.equals(suffixToLower, FBMSString.vbe)
		    || FBMSString.equals(suffixToLower, FBMSString.js)
		    || FBMSString.equals(suffixToLower, FBMSString.jse)
		    || FBMSString.equals(suffixToLower, FBMSString.jar)
		    || FBMSString.equals(suffixToLower, FBMSString.wsf)
		    || FBMSString.equals(suffixToLower, FBMSString.wsh)
		    || FBMSString.equals(suffixToLower, FBMSString.hta)
		    || FBMSString.equals(suffixToLower, FBMSString.pif)
		    || FBMSString.equals(suffixToLower, FBMSString.scf)
		    || FBMSString.equals(suffixToLower, FBMSString.scr)
		    || FBMSString.equals(suffixToLower, FBMSString.bas)
		    || FBMSString.equals(suffixToLower, FBMSString.msi)
		    ){
		return true;
	    }
	}
	return false;
    }
    private Boolean fromHostsUnrelated = null;
    private static boolean isFromHostsUnrelated(
	    FBMSStringBuilder sb, Mail mail){
	if(mail.fromHostsUnrelated != null){
	    return mail.fromHostsUnrelated;
	}
	if(mail.fromHosts == null){
	    mail.fromHostsUnrelated = true;
	    return true;
	}
	HashSet<Object> mxHosts = GeneralHelper.getMXLookup(
		MailAddress.getUmlautDomain(mail.fromAddress),
		sb);
	for(FBMSString str : mail.fromHosts){
	    FBMSString dom = extractDomain(str);
	    if(FBMSString.equalsIgnoreCase(mail.fromAddressDomain,dom)){
		mail.fromHostsUnrelated = false;
		return false;
	    }
	    for(Object mxHost : mxHosts){
		if(FBMSString.equalsIgnoreCase(dom,
			extractDomain(SMTPServer.getHostName((SMTPServer)mxHost)))){
		    mail.fromHostsUnrelated = false;
		    return false;
		}
	    }
	}
	mail.fromHostsUnrelated = true;
	return true;
    }
    // getter & setter on other classes
    public static boolean getRejectMail(Mail mail){
	return mail.rejectMail;
    }
    // -spam method-
    public static boolean isSpam(
	    boolean log,
	    boolean check,
	    HashSet<MailAddress> allowedAdds,
	    MailServiceAccount rcptAccount,
	    Mail mail,
	    FBMSStringBuilder sb
	    ){
	mail.recipientAccount = rcptAccount;
	try{
	    if(mail.textMailPart == null){
	      // also reads the mail header if not done yet
	      parseMail(sb,mail);
	    }

	    if(!hasFromField(mail)){
		mail.rejectMail = true;
		processSpamResult(log, true, true, mail, sb);
		return true;
	    }

	    if(mail.fromAddress == null){
		mail.fromAddress = MailAddress.construct(
			FBMSString.getMailAdFromMailHeaderLine(
			mail.headerFieldFrom));
		mail.fromAddressDomain = extractDomain(
			MailAddress.getUmlautDomain(mail.fromAddress));
	    }

	    if(mail.hasCorrectFromAddress != null
		    && mail.hasCorrectFromAddress == false){
		mail.rejectMail = true;
		processSpamResult(log, true, true, mail, sb);
		return true;
	    }

	    if(mail.hasCorrectFromAddress == null){
		mail.hasCorrectFromAddress = MailAddress
			.isValidMailAddressSC(mail.fromAddress);
		if(mail.hasCorrectFromAddress == false){
		    mail.rejectMail = true;
		    processSpamResult(log, true, true, mail, sb);
		    return true;
		}
	    }

	    if(!allowedAdds.contains(mail.fromAddress)
		    && MailServiceAccount.isOnWhitelist(
			    MailAddress.getUmlautAddress(mail.fromAddress),
			    mail.recipientAccount)){
		if(!check){
		    mail.spamReason = GeneralHelper.getTextInLanguage(
			    null,
			    144,
			    new Object[]{MailServiceAccount.getAccountNameToLower(
				    mail.recipientAccount)});
		    processSpamResult(log, false, false, mail, sb);
		    mail.spamReason = FBMSString.emptyString;
		    return false;
		}
		// else spam checked
	    }
	    else if(MailServiceAccount.isOnBlacklist(
		    MailAddress.getUmlautAddress(mail.fromAddress),
		    mail.recipientAccount)){
		if(!check){
		    mail.spamReason = GeneralHelper.getTextInLanguage(
			    null,
			    143,
			    new Object[]{MailServiceAccount.getAccountNameToLower(
				    mail.recipientAccount)});
		    processSpamResult(log, true, false, mail, sb);
		    mail.spamReason = FBMSString.emptyString;
		    return true;
		}
		// else spam checked
	    }
	    else if(!check && mail.isSpam != null){
		processSpamResult( log, mail.isSpam, false, mail, sb);
		return mail.isSpam;
	    }

	    if(ApplicationData.isValidDomain(
		    MailAddress.getUmlautDomain(mail.fromAddress),
		    GeneralHelper.applicationData)){
		if(!ApplicationData.isKnownMailAddressValidDomainSC(
			mail.fromAddress,
			GeneralHelper.applicationData)){
		    processSpamResult(log, true, true, mail, sb);
		    return true;
		}
	    }
	    if(hasDangerousAttachment(mail)){
		processSpamResult(log, true, true, mail, sb);
		mail.rejectMail = true;
		return true;
	    }
	    if(mail.headerFieldBCC != null && !mail.headerFieldBCC.isEmpty()){

		if(bccHasMultipleAtSigns(mail.headerFieldBCC)){
		    processSpamResult( log, true, true, mail, sb);
		    return true;
		}

		MailAddress lastMailAdd =
			MailAddress.construct(FBMSString
			.getMailAdFromMailHeaderLine(mail.headerFieldBCC));
		if(!MailAddress.isEmpty(lastMailAdd)){
		    if(!allowedAdds.contains(lastMailAdd)){
			processSpamResult( log, true, true, mail, sb);
			return true;
		    }
		}

	    }
	    evaluateReceivedHeaders(mail, sb);
	    if(mail.publicFromHopCount > 0 && mail.fromHosts == null
		    && mail.receivedHeaders.size() == 1){
		processSpamResult( log, true, true, mail, sb);
		mail.rejectMail = true;
		return true;
	    }
	    if(mail.forgedHeader){
		processSpamResult( log, true, true, mail, sb);
		return true;
	    }
	    if(hasDateField(mail) == false){
		mail.rejectMail = true;
		processSpamResult( log, true, true, mail, sb);
		return true;
	    }
	    if(!GeneralHelper.isExistingDate(mail.headerFieldDate)){
		mail.rejectMail = true;
		processSpamResult( log, true, true, mail, sb);
		return true;
	    }
	    FBMSString tmpStr =
		    GeneralHelper.getTLDToLower(FBMSString.getCharArray(
		    MailAddress.getUmlautDomain(mail.fromAddress)));
	    if(!tmpStr.isEmpty()) mail.eTLDs.add(tmpStr);
	    if(mail.headerFieldReplyTo != null){
		tmpStr = FBMSString.getTLDToLower(FBMSString
			.getMailAdFromMailHeaderLine(mail.headerFieldReplyTo));
		if(!tmpStr.isEmpty()) mail.eTLDs.add(tmpStr);
	    }
	    if(mail.headerFieldReturnPath != null){
		tmpStr = FBMSString.getTLDToLower(FBMSString
			.getMailAdFromMailHeaderLine(mail.headerFieldReturnPath));
		if(!tmpStr.isEmpty()) mail.eTLDs.add(tmpStr);
	    }
	    tmpStr = getTimeZone(mail.headerFieldDate);
	    if(tmpStr != null) mail.eTZs.add(tmpStr);

	    if(!isSenderPlausible(sb, mail)){
		processSpamResult( log, true, true, mail, sb);
		return true;
	    }

	     // recipients
	    if(!hasAllowedRecipient(allowedAdds, mail)){
		processSpamResult( log, true, false, mail, sb);
		return true;
	    }
	} // end try
	catch(Throwable ex){
	    mail.spamReason = GeneralHelper.getTextInLanguage(null,
		    145,
		    new Object[]{MailServiceAccount
			.getAccountNameToLower(mail.recipientAccount),ex});
	    processSpamResult( log, false, true, mail, sb);
	    mail.spamReason = FBMSString.emptyString;
	    return false;
	}
	processSpamResult( log, false, true, mail, sb);
	return false;
    }
    private static void processSpamResult(
	    boolean log, boolean isSpam, boolean saveSpamResult, Mail mail,
	    FBMSStringBuilder sb
	    ){
	if(saveSpamResult) mail.isSpam = isSpam;
	if(log) logSpamResult(isSpam, mail, sb);
    }
    private static void logSpamResult(
	    boolean isSpam, Mail mail, FBMSStringBuilder sb
	    ){
	FBMSString spamIndication;
	int logID;
	if(isSpam){
	    spamIndication = FBMSString.s;
	    logID = 141;
	}
	else{
	    spamIndication = FBMSString.n;
	    logID = 142;
	}

	GeneralHelper.addStatisticsEntry('r', mail
		.mailSizeWithoutOwnReturnPathLineInBytes,
		spamIndication, mail.recipientAccount);
	FBMSString info = GeneralHelper.getTextInLanguage(
		null,
		logID,
		new Object[]{
		    mail.mailSizeWithoutOwnReturnPathLineInBytes,
		    MailServiceAccount.getAccountNameToLower(mail.recipientAccount),
		    MailAddress.getUmlautAddress(getFromAddress(mail, sb)),
		    MailAddress.getUmlautAddress(getFirstRecipientAddress(mail, sb))
		}
		);
	if(mail.spamReason.isEmpty()){
	    GeneralHelper.addLogEntry(info);
	}
	else{
	    sb.setLength(0);
	    sb.append(info).append(' ').append(mail.spamReason);
	    GeneralHelper.addLogEntry(sb.toString());
	}
    }
    // other getter & setter methods
    public static int getMailSizeWithoutOwnReturnPathLineInBytes(Mail mail){
	return mail.mailSizeWithoutOwnReturnPathLineInBytes;
    }
    public static void setDecodedSubject(FBMSString subject, Mail mail){
	mail.decodedSubject = subject;
    }
    public static FBMSString getDecodedSubject(Mail mail, FBMSStringBuilder sb){
	if(mail.receivedHeaders == null) readMailHeaderIn(mail, sb);
	if(!mail.decodedSubject.isEmpty()){
	    return mail.decodedSubject;
	}
	if(mail.headerFieldSubject == null){
	    return FBMSString.emptyString;
	}

	if(!mail.headerFieldSubject.isEmpty()){
	    mail.decodedSubject = FBMSString.decodeString(
		    mail.headerFieldSubject, true, false, sb);
	    return mail.decodedSubject;
	}
	return FBMSString.emptyString;
    }
    public static FBMSString getRawSubject(Mail mail,FBMSStringBuilder sb){

	if(mail.receivedHeaders == null) readMailHeaderIn(mail, sb);

	if(mail.headerFieldSubject == null){
	    return FBMSString.emptyString;
	}
	return mail.headerFieldSubject;
    }
    public static FBMSString getFirstPublicFromIP(FBMSStringBuilder sb, Mail mail){
	if(mail.firstPublicFromIP == null){
	    if(mail.receivedHeaders == null) readMailHeaderIn(mail, sb);
	    for(ReceivedHeader rh : mail.receivedHeaders){
		IPAddress fromIP = ReceivedHeader.getFromIP(rh);
		if(IPAddress.isPublicIP(fromIP)){
		    mail.firstPublicFromIP = IPAddress.getIPAddressStr(fromIP);
		    break;
		}
	    }
	}
	return mail.firstPublicFromIP;
    }
    public static MailPart getTextMailPart(FBMSStringBuilder sb, Mail mail){
	if(mail.textMailPart == null){
	    try{
		parseMail(sb,mail);
	    }
	    catch(Throwable e){
	    }
	}
	return mail.textMailPart;
    }
    // -private methods-
    private static boolean isBoundary(FBMSString line, Mail mail){
	for(FBMSString boundary : mail.boundaries){
	    if(FBMSString.isBoundary(line, boundary)) return true;
	}
	return false;
    }
    private static boolean isFinishingBoundary(FBMSString line, Mail mail){
	for(FBMSString boundary : mail.boundaries){
	    if(FBMSString.isFinishingBoundary(line, boundary)) return true;
	}
	return false;
    }
    private static void parseMail(FBMSStringBuilder sb, Mail mail)
	    throws Throwable{

	// getter methods may have been called already
	if(mail.receivedHeaders == null) readMailHeaderIn(mail, sb);

	mail.textMailPart = null;
	ArrayList<Attachment> attachments = new ArrayList<Attachment>();
	FBMSString line = FBMSString.emptyString;
	Charset currentCharset = MailPart.getCharset(mail.initialMailPart);
	if(currentCharset == null){
	    currentCharset = GeneralHelper.iso_8859_1Charset;
	}
	MailPart currentMailPart = mail.initialMailPart;
	FBMSBufferedInputStreamReader fbmsBR =
		MailContent.getFBMSBufferedInputStreamReaderAtMailBodyStart(
		    mail.mailContent);
	FBMSBufferedInputStreamReader.setCharsetAndWrap(
		currentCharset, fbmsBR);
	FBMSStringBuilder lineSb = FBMSStringBuilder.construct(150);
	boolean saveContent =
		MailPart.getSaveContent(currentMailPart);
	int contentLen = 0;
	sb.setLength(0);

	while((line = FBMSBufferedInputStreamReader.readLine(fbmsBR))
		!= null
		){
	    if(line.startsWith(FBMSString.doubleHyphen)
		    && isBoundary(line, mail)){
		if(currentMailPart != null
			){
		    // same code lines below
		    if(saveContent){
			MailPart.setRawContent(sb, attachments,
				currentMailPart);
			if(mail.textMailPart == null){
			    mail.textMailPart = currentMailPart;
			}
			else if(
			    MailPart
			    .getIsHTMLContentType(mail.textMailPart)
				&& !MailPart
				.getIsHTMLContentType(currentMailPart)
			    ){
			    // prefer text then to html
			    mail.textMailPart = currentMailPart;
			}
		    }
		    else if(MailPart
			    .handleAsAttachment(currentMailPart)
			    ){
			Attachment attachment = new Attachment();
			attachment.nameOrFilename =
				MailPart.getFileName(currentMailPart);
			// effect of quoted printable minor
			if(MailPart.getIsBase64Encoded(currentMailPart)){
			    attachment.fileSizeInByte =
				(contentLen*3) >>> 2;
			}
			else{
			    attachment.fileSizeInByte = contentLen;
			}
			attachments.add(attachment);
		    }
		    sb.setLength(0);
		    contentLen = 0;
		    currentMailPart = null;
		}
		if(line.endsWith(FBMSString.doubleHyphen)
			&&
			isFinishingBoundary(line, mail)
			){
		    continue;
		}
		currentMailPart = MailPart.construct();
		currentCharset = GeneralHelper.iso_8859_1Charset;
		FBMSBufferedInputStreamReader.setCharset(
			currentCharset, fbmsBR);
		while((line = FBMSBufferedInputStreamReader.readLine(fbmsBR))
			!= null){ // read in of mime header of mail part
		    if(line.isEmpty() == false){
			if(FBMSString.startsWithSpaceOrSmaller(line)){
			    sb.append(line);
			}
			else{
			    sb.append(';').append(line);
			}
			GeneralHelper.findNewBoundary(line,
				mail.boundaries, lineSb);
		    }
		    else{
			line = FBMSStringBuilder.toFBMSString(sb);
			sb.setLength(0);
			MailPart.checkForAttributes(line,
				currentMailPart, lineSb);
			currentCharset = MailPart
				.getCharset(currentMailPart);
			if(currentCharset == null){
			    currentCharset = GeneralHelper.iso_8859_1Charset;
			}
			FBMSBufferedInputStreamReader.setCharset(
				currentCharset, fbmsBR);
			break;
		    }
		} // end while header not finished
		sb.setLength(0);
		saveContent = MailPart.getSaveContent(currentMailPart);
		contentLen = 0;
	    }
	    else if(currentMailPart != null
		    ){
		if(saveContent){
		    if(MailPart.getIsBase64Encoded(
			    currentMailPart)){
			// shall not contain spaces
			sb.append(line.trim());
		    }
		    else{
			sb.appendWithCRLF(line);
		    }
		}
		else{
		    if(MailPart.getIsBase64Encoded(
			    currentMailPart)){
			// shall not contain spaces
			contentLen += line.trim().length();
		    }
		    else{
			contentLen += line.length() + 2;
		    }
		}
	    }
	}

        // same code lines above
	if(currentMailPart != null
		){
	    if(saveContent){
		MailPart.setRawContent(sb, attachments,
			currentMailPart);
		if(mail.textMailPart == null){
		    mail.textMailPart = currentMailPart;
		}
		else if(
		    MailPart
		    .getIsHTMLContentType(mail.textMailPart)
			&& !MailPart
			.getIsHTMLContentType(currentMailPart)
		    ){
		    // prefer text then to html
		    mail.textMailPart = currentMailPart;
		}
	    }
	    else if(MailPart
		    .handleAsAttachment(currentMailPart)
		    ){
		Attachment attachment = new Attachment();
		attachment.nameOrFilename =
			MailPart.getFileName(currentMailPart);
		// effect of quoted printable minor
		if(MailPart.getIsBase64Encoded(currentMailPart)){
		    attachment.fileSizeInByte =
			(contentLen*3) >>> 2;
		}
		else{
		    attachment.fileSizeInByte = contentLen;
		}
		attachments.add(attachment);
	    }
	}
	if(!attachments.isEmpty()){
	    Attachment[] attArray = new Attachment[attachments.size()];
	    mail.attachments = attachments.toArray(attArray);
	}

    } // end method
    private static int getFieldType(FBMSString line, Mail mail){
	FBMSString headerFieldToLower = FBMSString.getHeaderFieldToLower(line);
	if(mail.headerFieldReturnPath == null
		&& headerFieldToLower.equals(
		FBMSString.return_path)){
	    FBMSString.determineNewOffset(headerFieldToLower, line);
	    return returnPathLine;
	}
	if(headerFieldToLower.equals(FBMSString.received)
		|| headerFieldToLower.equals(FBMSString.x_received)
		){
	    FBMSString.determineNewOffset(headerFieldToLower, line);
	    return receivedLine;
	}
	if(mail.headerFieldMessageID == null
		&& headerFieldToLower.equals(FBMSString.message_id)){
	    FBMSString.determineNewOffset(headerFieldToLower, line);
	    return messageIDLine;
	}
	if(mail.headerFieldFrom == null
		&& headerFieldToLower.equals(FBMSString.from)){
	    FBMSString.determineNewOffset(headerFieldToLower, line);
	    return fromLine;
	}
	if(mail.headerFieldTo == null
		&& headerFieldToLower.equals(FBMSString.to)){
	    FBMSString.determineNewOffset(headerFieldToLower, line);
	    return toLine;
	}
	if(mail.headerFieldDate == null
		&& headerFieldToLower.equals(FBMSString.date)){
	    FBMSString.determineNewOffset(headerFieldToLower, line);
	    return dateLine;
	}
	if(mail.headerFieldSubject == null
		&& headerFieldToLower.equals(FBMSString.subject)){
	    FBMSString.determineNewOffset(headerFieldToLower, line);
	    return subjectLine;
	}
	if(headerFieldToLower
		.equals(FBMSString.content_type)){
	    return contentTypeLine;
	}
	if(headerFieldToLower
		.equals(FBMSString.content_transfer_encoding)){
	    return contentTransferEncodingLine;
	}
	if(mail.headerFieldReplyTo == null
		&& headerFieldToLower.equals(FBMSString.reply_to)){
	    FBMSString.determineNewOffset(headerFieldToLower, line);
	    return replyToLine;
	}
	if(mail.headerFieldDispoTo == null
		&& headerFieldToLower.equals(
		FBMSString.disposition_notification_to)
		){
	    FBMSString.determineNewOffset(headerFieldToLower, line);
	    return dispoToLine;
	}
	if(mail.headerFieldMailer == null
		&& headerFieldToLower.equals(FBMSString.mailer)){
	    FBMSString.determineNewOffset(headerFieldToLower, line);
	    return mailerLine;
	}
	if(mail.headerFieldAutoSubmitted == null
		&& headerFieldToLower.equals(FBMSString.auto_submitted)){
	    FBMSString.determineNewOffset(headerFieldToLower, line);
	    return autoSubmittedLine;
	}
	if(mail.headerFieldCC == null
		&& headerFieldToLower.equals(FBMSString.cc)){
	    FBMSString.determineNewOffset(headerFieldToLower, line);
	    return ccLine;
	}
	if(mail.headerFieldBCC == null
		&& headerFieldToLower.equals(FBMSString.bcc)){
	    FBMSString.determineNewOffset(headerFieldToLower, line);
	    return bccLine;
	}
	return unknownLine;
    }
    // only for own received header
    private int bccStart = -1;
    private int bccEnd = -1;
    public static void addOwnReceivedHeaderAndReadMailHeaderIn(
	    FBMSBufferedSocketInputStreamReader fbmsBSR,
	    Mail mail,
	    ReceivedHeader ownReceivedHeader,
	    FBMSStringBuilder sb
	    ) throws Throwable{

	mail.receivedHeaders = new ArrayList<ReceivedHeader>();

	mail.receivedHeaders.add(ownReceivedHeader);
	mail.boundaries = new HashSet<FBMSString>();
	mail.initialMailPart = MailPart.construct();

        FBMSStringBuilder sb2 = FBMSStringBuilder.construct(78);
	FBMSString previousLine = FBMSString.emptyString;
	int fieldType = unknownLine;
	sb.setLength(0);
	int currentLineStart = 0;
	FBMSString line;
        while((line = FBMSBufferedSocketInputStreamReader.readLineMailHeader(
		sb2,
        	fbmsBSR
        	))
		!= null &&
			!line.isEmpty()
			&&
			(
			// a lone dot only ends the header at the end of the input
			FBMSBufferedSocketInputStreamReader.getHasRemaining(fbmsBSR)
			||
			!line.equals(FBMSString.dot)
			)
                ){

	    if(FBMSString.startsWithSpaceOrSmaller(line)){
		currentLineStart = FBMSBufferedSocketInputStreamReader
			.getPosition(fbmsBSR);

		if(fieldType == unknownLine){
		    continue;
		}
	        if(previousLine != FBMSString.emptyString){
	            sb.append(previousLine);
	            previousLine = FBMSString.emptyString;
	        }
	        sb.append(line);
	        continue;
	    }

	    if(fieldType != unknownLine){
		if(fieldType == bccLine){
		    mail.bccEnd = currentLineStart;
		}
	        if(sb.length() > 0){
	            setHeaderFieldData(FBMSStringBuilder
			.getFBMSStringAndReset(sb), fieldType, mail, sb2);
	        }
	        else{
	            setHeaderFieldData(previousLine, fieldType, mail, sb2);
	        }
	    }
	    fieldType = getFieldType(line, mail);
	    if(fieldType == bccLine){
		mail.bccStart = currentLineStart;
	    }
	    previousLine = line;
            currentLineStart = FBMSBufferedSocketInputStreamReader
		    .getPosition(fbmsBSR);

	}
	// last header
	if(fieldType != unknownLine){
	    if(fieldType == bccLine){
		mail.bccEnd = currentLineStart;
	    }
	    if(sb.length() > 0){
	        setHeaderFieldData(FBMSStringBuilder.toFBMSString(sb),
	    	    fieldType, mail, sb2);
	    }
	    else{
	        setHeaderFieldData(previousLine, fieldType, mail, sb2);
	    }
	}
    } // end method
    private static void setHeaderFieldData(
	    FBMSString line,
	    int fieldType,
	    Mail mail,
	    FBMSStringBuilder sb
	    ){
        switch(fieldType){
            case returnPathLine:
		mail.headerFieldReturnPath = line;
		if(mail.senderAddress == null){
		    mail.senderAddress = MailAddress.construct(FBMSString
			    .getMailAdFromMailHeaderLine(line));
		}
                break;
            case receivedLine:
		ReceivedHeader receivedHeader =
			ReceivedHeader.construct(line, sb);
                IPAddress fromIP = ReceivedHeader.getFromIP(receivedHeader);
		if(fromIP != null){
		    mail.receivedHeaders.add(receivedHeader);
		}
		else{
		    // only the time zone is kept
		    FBMSString tmpStr =
			    getTimeZone(ReceivedHeader.getRecDateTime(receivedHeader));
		    if(tmpStr != null) mail.eTZs.add(tmpStr);
                }
                break;
            case messageIDLine:
                mail.headerFieldMessageID = line;
                break;
	    case fromLine:
		mail.headerFieldFrom = line;
		break;
	    case toLine:
		mail.headerFieldTo = line;
		break;
	    case ccLine:
		mail.headerFieldCC = line;
		break;
	    case bccLine:
		mail.headerFieldBCC = line;
		break;
	    case dateLine:
		mail.headerFieldDate = line;
		break;
	    case subjectLine:
		mail.headerFieldSubject = line;
		break;
            case contentTypeLine:
	    case contentTransferEncodingLine:
		GeneralHelper.findNewBoundary(line, mail.boundaries, sb);
		MailPart.checkForAttributes(line, mail.initialMailPart, sb);
                break;
	    case replyToLine:
		mail.headerFieldReplyTo = line;
		break;
	    case mailerLine:
		mail.headerFieldMailer = line;
		break;
	    case dispoToLine:
		mail.headerFieldDispoTo = line;
		break;
	    case autoSubmittedLine:
		mail.headerFieldAutoSubmitted = line;
		break;
        }
    }
    public static Attachment[] getAttachments(FBMSStringBuilder sb, Mail mail){
	if(mail.textMailPart == null){
	    try{
		parseMail(sb,mail);
	    }
	    catch(Throwable e){
	    }
	}
	return mail.attachments;
    }
    public static boolean getHasMessageID(Mail mail){
	if(mail.headerFieldMessageID == null
		|| mail.headerFieldMessageID.isEmpty()){
	    return false;
	}
	return true;
    }
    public static void addBCCOffset(int offset, Mail mail){
	mail.bccStart += offset;
	mail.bccEnd += offset;
    }
    public static boolean getHasBCCField(Mail mail){
	if(mail.headerFieldBCC == null || mail.headerFieldBCC.isEmpty()){
	    return false;
	}
	return true;
    }
    private static void readMailHeaderInFromContent(Mail mail, FBMSStringBuilder sb){

	mail.receivedHeaders = new ArrayList<ReceivedHeader>();
        mail.boundaries = new HashSet<FBMSString>();
        mail.initialMailPart = MailPart.construct();

	FBMSString previousLine = FBMSString.emptyString;
	int fieldType = unknownLine;

	FBMSBufferedInputStreamReader fbmsSR =
		MailContent.getFBMSBufferedInputStreamReader(mail.mailContent);
	FBMSStringBuilder sb2 = FBMSStringBuilder.construct(78);

	try{
	    sb.setLength(0);
	    FBMSString line;
	    while((line = FBMSBufferedInputStreamReader.readLine(sb2,fbmsSR))
		    != null){
		if(line.isEmpty()){
		    break;
		}
		if(FBMSString.startsWithSpaceOrSmaller(line)){
		    if(fieldType == unknownLine){
			continue;
		    }
	            if(previousLine != FBMSString.emptyString){
	                sb.append(previousLine);
	                previousLine = FBMSString.emptyString;
	            }
	            sb.append(line);
	            continue;
		}

		if(fieldType != unknownLine){

		    if(sb.length() > 0){
		        setHeaderFieldData(FBMSStringBuilder
			    .getFBMSStringAndReset(sb), fieldType,
			    mail, sb2);
		    }
		    else{
		        setHeaderFieldData(previousLine,
		    	    fieldType, mail, sb2);
		    }
		}
		fieldType = getFieldType(line, mail);

		previousLine = line;
	    }

	    // last header
	    if(fieldType != unknownLine){
	        if(sb.length() > 0){
	    	setHeaderFieldData(FBMSStringBuilder
	    		.toFBMSString(sb),
	    		fieldType, mail, sb2);
	        }
	        else{
	    	setHeaderFieldData(previousLine,
	    		fieldType, mail, sb2);
	        }
	    }
	} // end try
	catch(Throwable ex){
	    GeneralHelper.addLogEntry(null, 91, new Object[]{mail.mailFile, ex});
	}
	MailContent.setMailHeaderLen(
		FBMSBufferedInputStreamReader.getPosition(fbmsSR),
		mail.mailContent
	    );
    }
    private static void getMailContentFromFileAndReadMailHeaderIn(
	    Mail mail, FBMSStringBuilder sb){
	byte[] buffer = GeneralHelper.readInFile(mail.mailFile);
	if(buffer == null) return;

	MailServiceAccount.decryptBuf(buffer, 0, buffer.length,
		FBMSString.construct(GeneralHelper.getFileNameWithoutSuffix(
			mail.mailFile.getPath())), mail.recipientAccount);
	mail.mailContent = MailContent.construct(0,buffer);

	readMailHeaderInFromContent(mail, sb);
    }
    private static void readMailHeaderIn(Mail mail, FBMSStringBuilder sb){
	if(mail.mailContent != null
		){
	    readMailHeaderInFromContent(mail, sb);
	}
	else if(mail.mailFile == null){
	    return;
	}
	else{
	    getMailContentFromFileAndReadMailHeaderIn(mail, sb);
	}
    }
    public static FBMSString getHeaderFieldFrom(Mail mail,FBMSStringBuilder sb){

	if(mail.receivedHeaders == null) readMailHeaderIn(mail, sb);
	if(mail.headerFieldFrom == null){
	    return FBMSString.emptyString;
	}
	return mail.headerFieldFrom;
    }
    public static FBMSString getHeaderFieldDate(Mail mail,FBMSStringBuilder sb){

	if(mail.receivedHeaders == null) readMailHeaderIn(mail, sb);
	if(mail.headerFieldDate == null){
	    return FBMSString.emptyString;
	}
	return mail.headerFieldDate;
    }
    public static MailAddress getFromAddress(Mail mail,FBMSStringBuilder sb){

	if(mail.receivedHeaders == null) readMailHeaderIn(mail, sb);
	if(mail.fromAddress == null){
	    try{
		mail.fromAddress = MailAddress.construct(
			FBMSString.getMailAdFromMailHeaderLine(
			mail.headerFieldFrom));
	    }
	    catch(Throwable e){
	    }
	}
	return mail.fromAddress;
    }
    public static void setMailFile(File mFile, Mail mail){
	mail.mailFile = mFile;
    }
    public static File getMailFile(Mail mail){
	return mail.mailFile;
    }
    public static void setDeliveryDataFile(File ddFile, Mail mail){
	mail.deliveryDataFile = ddFile;
    }
    public static File getDeliveryDataFile(Mail mail){
	return mail.deliveryDataFile;
    }
    public static int getMailNumberOnPOP3Server(Mail mail){
	return mail.mailNumberOnPOP3Server;
    }
    public static FBMSString getHeaderFieldTo(Mail mail,FBMSStringBuilder sb){

	if(mail.receivedHeaders == null) readMailHeaderIn(mail, sb);
	if(mail.headerFieldTo == null){
	    return FBMSString.emptyString;
	}
	return mail.headerFieldTo;
    }
    public static FBMSString getHeaderFieldCC(Mail mail,FBMSStringBuilder sb){

	if(mail.receivedHeaders == null) readMailHeaderIn(mail, sb);
	if(mail.headerFieldCC == null){
	    return FBMSString.emptyString;
	}
	return mail.headerFieldCC;
    }
    public static FBMSString getHeaderFieldBCC(Mail mail,FBMSStringBuilder sb){

	if(mail.receivedHeaders == null) readMailHeaderIn(mail, sb);
	if(mail.headerFieldBCC == null){
	    return FBMSString.emptyString;
	}
	return mail.headerFieldBCC;
    }
    public static FBMSString getHeaderFieldReplyTo(Mail mail,FBMSStringBuilder sb){

	if(mail.receivedHeaders == null) readMailHeaderIn(mail, sb);
	if(mail.headerFieldReplyTo == null){
	    return FBMSString.emptyString;
	}
	return mail.headerFieldReplyTo;
    }
    public static FBMSString getHeaderFieldDispoTo(Mail mail,FBMSStringBuilder sb){

	if(mail.receivedHeaders == null) readMailHeaderIn(mail, sb);
	if(mail.headerFieldDispoTo == null){
	    return FBMSString.emptyString;
	}
	return mail.headerFieldDispoTo;
    }
    public static MailAddress getFirstRecipientAddress(
	    Mail mail,FBMSStringBuilder sb
	    ){

	if(mail.receivedHeaders == null) readMailHeaderIn(mail, sb);

	FBMSString firstRecipientNameAndAddress = null;
	if(mail.headerFieldTo != null && !mail.headerFieldTo.isEmpty()){
	    firstRecipientNameAndAddress =
		    GeneralHelper.extractFirstRecipientNameAndAddress(mail.headerFieldTo);
	}
	if(firstRecipientNameAndAddress == null
		&& mail.headerFieldCC != null
		&& !mail.headerFieldCC.isEmpty()){
	    firstRecipientNameAndAddress =
		    GeneralHelper.extractFirstRecipientNameAndAddress(mail.headerFieldCC);
	}
	if(firstRecipientNameAndAddress == null
		&& mail.headerFieldBCC != null
		&& !mail.headerFieldBCC.isEmpty()){
	    firstRecipientNameAndAddress =
		    GeneralHelper.extractFirstRecipientNameAndAddress(mail.headerFieldBCC);
	}
	try{
	    return MailAddress.construct(
		    FBMSString.getMailAdFromMailHeaderLine(
		    firstRecipientNameAndAddress));
	}
	catch(Throwable e){
	    // no correct header field address present
	    return null;
	}
    }
    public static void setSenderAccount(
	    MailServiceAccount senderAcc, Mail mail){
	mail.senderAccount = senderAcc;
    }
    public static MailServiceAccount getSenderAccount(Mail mail){
	return mail.senderAccount;
    }
    public static void setSMTPAccount(
	    SMTPAccount smptAcc, Mail mail){
	mail.smtpAccount = smptAcc;
    }
    public static SMTPAccount getSMTPAccount(Mail mail){
	return mail.smtpAccount;
    }
    public static void setSenderAddress(
	    MailAddress senderAddress, Mail mail){
	mail.senderAddress = senderAddress;
    }
    public static MailAddress getSenderAddress(Mail mail){
	return mail.senderAddress;
    }
    public static boolean getHasReturnPathField(Mail mail,FBMSStringBuilder sb){

	if(mail.headerFieldReturnPath != null) return true;
	if(mail.receivedHeaders == null) readMailHeaderIn(mail, sb);
	return mail.headerFieldReturnPath != null;
    }
    public static MailAddress getReturnPathAddress(Mail mail,FBMSStringBuilder sb){
	if(mail.receivedHeaders == null) readMailHeaderIn(mail, sb);
	if(mail.headerFieldReturnPath != null){
		FBMSString returnPathAddressStr = FBMSString
			.getMailAdFromMailHeaderLine(mail.headerFieldReturnPath);
		if(returnPathAddressStr.isEmpty()) return null;
		return MailAddress.construct(returnPathAddressStr);
	}
	return null;
    }
    // an automatic mail (RFC 3834): empty envelope sender, or Auto-Submitted
    // other than "no"
    public static boolean getIsAutoSubmitted(Mail mail,FBMSStringBuilder sb){
	if(mail.receivedHeaders == null) readMailHeaderIn(mail, sb);
	if(mail.senderAddress != null
		&& MailAddress.isRawAddressEmpty(mail.senderAddress)) return true;
	return mail.headerFieldAutoSubmitted != null
		&& !mail.headerFieldAutoSubmitted.toLowerCase().toString()
		.split("[\\s;(]", 2)[0].equals("no");
    }
    public static MailAddress getReplyToAddress(Mail mail,FBMSStringBuilder sb){
	if(mail.receivedHeaders == null) readMailHeaderIn(mail, sb);
	if(mail.headerFieldReplyTo != null){
		FBMSString replyToAddressStr = FBMSString
			.getMailAdFromMailHeaderLine(mail.headerFieldReplyTo);
		if(replyToAddressStr.isEmpty()) return null;
		return MailAddress.construct(replyToAddressStr);
	}
	return null;
    }
    public static void setRecipientAccount(MailServiceAccount acc, Mail mail){
	mail.recipientAccount = acc;
    }
    public static MailServiceAccount getRecipientAccount(Mail mail){
	return mail.recipientAccount;
    }
    public static void setRecipientAddressForAutoResponse(
	    MailAddress address, Mail mail){
	mail.recipientAddressForAutoResponse = address;
    }
    public static MailAddress getRecipientAddressForAutoResponse(Mail mail){
	return mail.recipientAddressForAutoResponse;
    }
    public static void setLocalRecipients(
	    ArrayList<DeliveryData> localRcpts, Mail mail){
	mail.localRecipients = localRcpts;
    }
    public static ArrayList<DeliveryData> getLocalRecipients(Mail mail){
	if(mail.localRecipients == null){
	    mail.localRecipients = new ArrayList<DeliveryData>();
	}
	return mail.localRecipients;
    }
    public static void setAllRecipients(HashSet<MailAddress> allRecipients
    	    ,Mail mail){
	mail.allRecipients = allRecipients;
    }
    public static HashSet<MailAddress> getAllRecipients(Mail mail){
	return mail.allRecipients;
    }
    public static void updateAllRecipients(Mail mail){
	if(mail.allRecipients == null) return;

	if(mail.failedLocalRecipients != null){
	    for(DeliveryData delData : mail.failedLocalRecipients){
		mail.allRecipients.remove(
			DeliveryData.getRecipientAddress(delData));
	    }
	}
	if(mail.failedNonLocalRecipients != null){
	    for(ArrayList<DeliveryData> domainRecipients :
		    mail.failedNonLocalRecipients.values()){
		for(DeliveryData delData : domainRecipients){
		    mail.allRecipients.remove(
			DeliveryData.getRecipientAddress(delData));
		}
	    }
	}
	if(mail.allRecipients.isEmpty()){
	    mail.allRecipients = null;
	}
    }
    public static void setNonLocalRecipients(
	    HashMap<FBMSString,ArrayList<DeliveryData>> nonLocalRcpts, Mail mail){
	mail.nonLocalRecipients = nonLocalRcpts;
    }
    public static HashMap<FBMSString,ArrayList<DeliveryData>>
    		getNonLocalRecipients(Mail mail){
	if(mail.nonLocalRecipients == null){
	    mail.nonLocalRecipients =
		    new HashMap<FBMSString,ArrayList<DeliveryData>>();
	}
	return mail.nonLocalRecipients;
    }
    public static void setFailedLocalRecipients(
	    ArrayList<DeliveryData> failedLocalRcpts, Mail mail){
	mail.failedLocalRecipients = failedLocalRcpts;
    }
    public static ArrayList<DeliveryData> getFailedLocalRecipients(Mail mail){
	if(mail.failedLocalRecipients == null){
	    mail.failedLocalRecipients = new ArrayList<DeliveryData>();
	}
	return mail.failedLocalRecipients;
    }
    public static void setFailedNonLocalRecipients(HashMap<FBMSString,
	    ArrayList<DeliveryData>> failedNonLocalRcpts, Mail mail){
	mail.failedNonLocalRecipients = failedNonLocalRcpts;
    }
    public static HashMap<FBMSString,ArrayList<DeliveryData>> getFailedNonLocalRecipients(
	    Mail mail){
	if(mail.failedNonLocalRecipients == null){
	    mail.failedNonLocalRecipients =
		    new HashMap<FBMSString,ArrayList<DeliveryData>>();
	}
	return mail.failedNonLocalRecipients;
    }
    public static void movePermanentFailedNonLocalRecipientsToFailed(Mail mail){
	if(mail.failedNonLocalRecipients == null){
	    mail.failedNonLocalRecipients =
		    new HashMap<FBMSString,ArrayList<DeliveryData>>();
	}
	if(mail.permanentDeliveryErrorsByDomain == null) return;
	if(mail.nonLocalRecipients == null) return;
	for(FBMSString domain : mail.permanentDeliveryErrorsByDomain){
	    mail.failedNonLocalRecipients.put(
		    domain, mail.nonLocalRecipients.remove(domain));
	}
    }
    public static void addDeliveryError(
	    FBMSString delError, FBMSString domain, Mail mail){
	ArrayList<FBMSString> domainDeliveryErrors;
	if(mail.deliveryErrors == null){
	    mail.deliveryErrors = new TreeMap<FBMSString,ArrayList<FBMSString>>();
	    domainDeliveryErrors = new ArrayList<FBMSString>();
	    mail.deliveryErrors.put(domain,domainDeliveryErrors);
	}
	else{
	    domainDeliveryErrors = mail.deliveryErrors.get(domain);

	    if(domainDeliveryErrors == null){
		domainDeliveryErrors = new ArrayList<FBMSString>();
		mail.deliveryErrors.put(domain,domainDeliveryErrors);
	    }
	}
	domainDeliveryErrors.add(delError);
    }
    public static void removeDeliveryErrors(FBMSString domain, Mail mail){
	if(mail.deliveryErrors == null) return;
	mail.deliveryErrors.remove(domain);
    }
    public static TreeMap<FBMSString,ArrayList<FBMSString>>
    		getDeliveryErrors(Mail mail){
	if(mail.deliveryErrors == null){
	    mail.deliveryErrors = new TreeMap<FBMSString,ArrayList<FBMSString>>();
	}
	return mail.deliveryErrors;
    }
    public static void clearDeliveryErrors(Mail mail){
        mail.deliveryErrors = null;
    }
    public static void setKindOfMail(int kind, Mail mail){
	mail.kindOfMail = kind;
    }
    public static int getKindOfMail(Mail mail){
	return mail.kindOfMail;
    }
    public static void setNumberOfDeliveryAttempts(int number, Mail mail){
	mail.numberOfDeliveryAttempts = number;
    }
    public static int getNumberOfDeliveryAttempts(Mail mail){
	return mail.numberOfDeliveryAttempts;
    }
    public static void increaseNumberOfDeliveryAttempts(Mail mail){
	mail.numberOfDeliveryAttempts++;
    }
    public static void setNextDeliveryDate(long date, Mail mail){
	mail.nextDeliveryDate = date;
    }
    public static long getNextDeliveryDate(Mail mail){
	return mail.nextDeliveryDate;
    }
    public static void setFatalNonLocalDeliveryError(Mail mail){
	mail.fatalNonLocalDeliveryError = true;
    }
    public static boolean getFatalNonLocalDeliveryError(Mail mail){
	return mail.fatalNonLocalDeliveryError;
    }
    public static void setFatalLocalDeliveryError(
	    boolean fatalDelError, Mail mail){
	mail.fatalLocalDeliveryError = fatalDelError;
    }
    public static boolean getFatalLocalDeliveryError(Mail mail){
	return mail.fatalLocalDeliveryError;
    }
    public static HashSet<FBMSString> getPermanentDeliveryErrorsByDomain(Mail mail){
	if(mail.permanentDeliveryErrorsByDomain == null){
	    mail.permanentDeliveryErrorsByDomain = new HashSet<FBMSString>();
	}
	return mail.permanentDeliveryErrorsByDomain;
    }
    public static void setPermanentDeliveryErrorOfDomain(
	    FBMSString domain, Mail mail){
	if(mail.permanentDeliveryErrorsByDomain == null){
	    mail.permanentDeliveryErrorsByDomain = new HashSet<FBMSString>();
	}
	mail.permanentDeliveryErrorsByDomain.add(domain);
    }
    // -private methods-
    private FBMSString deliveryDataString = null;
    private static void appendDeliveryData(Mail mail,FBMSStringBuilder sb){
	sb.append('\u0004').appendFBMSLine();
	sb.append(GeneralHelper.senderStart)
		.appendFBMSLine(MailAddress.getUmlautAddress(getSenderAddress(mail)));
	if(mail.senderAccount == null){
	    sb.appendFBMSLine(GeneralHelper.accountNameStart);
	}
	else{
	    if(mail.smtpAccount != null
                    && SMTPAccount.getSendMailsViaCertainSMTPServer(mail
                    .smtpAccount)){
                sb.append(GeneralHelper.smtpStart);
                SMTPAccount.appendSerializedString(mail.smtpAccount, sb);
                sb.appendFBMSLine();
            }
	    sb.append(GeneralHelper.accountNameStart)
		    .appendFBMSLine(MailServiceAccount
		    .getAccountNameToLower(mail.senderAccount));
	}
	if(mail.kindOfMail != noAutoMail){
	    sb.append(GeneralHelper.komStart).append(mail.kindOfMail);

		if(mail.kindOfMail == ownDSNMail
			&& getRecipientAccount(mail) != null){
		    sb.append('\u0001').appendFBMSLine(
			    MailServiceAccount.getAccountNameToLower(
			    getRecipientAccount(mail)));
		}
		else{
		    sb.appendFBMSLine();
		}
	}
	sb.append(GeneralHelper.numberStart)
		.appendFBMSLine(mail.numberOfDeliveryAttempts);
	sb.append(GeneralHelper.dateStart)
		.appendFBMSLine(mail.nextDeliveryDate);
	if(mail.deliveryErrors != null){
	    ArrayList<FBMSString> domainDeliverErrors;
	    Map.Entry<FBMSString,ArrayList<FBMSString>> entry;
	    for(Iterator<Map.Entry<FBMSString,ArrayList<FBMSString>>> it
		    = mail.deliveryErrors.entrySet().iterator();
		    it.hasNext();){
		entry = it.next();

		domainDeliverErrors = entry.getValue();

		for(int i = domainDeliverErrors.size() - 1; i >= 0; i--){
		    sb.append(GeneralHelper.errorStart)
			    .append(entry.getKey())
			    .append('\u0001')
			    .appendFBMSLine(
			    domainDeliverErrors.get(i)
			    );
		}
	    }
	}
	if(mail.localRecipients != null){
	    for(DeliveryData delData : mail.localRecipients){
		sb.append(GeneralHelper.lrcptStart)
			.append(MailAddress.getUmlautAddress(
			DeliveryData.getRecipientAddress(delData)))
			.append('\u0001')
			.appendFBMSLine(
			DeliveryData.getPermanentError(delData)
			);
	    }
	}
	ArrayList<DeliveryData> recipients = null;
	if(mail.nonLocalRecipients != null){
	    for(Map.Entry<FBMSString,ArrayList<DeliveryData>> entry
		    : mail.nonLocalRecipients.entrySet()){
		sb.append(GeneralHelper.domainStart)
			.append(entry.getKey())
			.append('\u0001');

		recipients = entry.getValue();

		for(DeliveryData delData : recipients){
		    sb.append(MailAddress.getUmlautAddress(
			    DeliveryData.getRecipientAddress(delData)))
			    .append('\u0002')
			    .append(
			    DeliveryData.getPermanentError(delData)
			    )
			    .append('\u0001');
		}
		sb.appendFBMSLine();
	    }
	}
	if(mail.failedLocalRecipients != null){
	    for(DeliveryData delData : mail.failedLocalRecipients){
		sb.append(GeneralHelper.flrcptStart)
			.append(MailAddress.getUmlautAddress(
			DeliveryData.getRecipientAddress(delData)))
			.append('\u0001')
			.appendFBMSLine(
			DeliveryData.getPermanentError(delData)
			);
	    }
	}
	if(mail.failedNonLocalRecipients != null){
	    for(Map.Entry<FBMSString,ArrayList<DeliveryData>> entry
		    : mail.failedNonLocalRecipients.entrySet()){
		sb.append(GeneralHelper.fdomainStart)
			.append(entry.getKey())
			.append('\u0001');

		recipients = entry.getValue();

		for(DeliveryData delData : recipients){
		    sb.append(MailAddress.getUmlautAddress(
			    DeliveryData.getRecipientAddress(delData)))
			    .append('\u0002')
			    .append(
			    DeliveryData.getPermanentError(delData)
			    )
			    .append('\u0001');
		}
		sb.appendFBMSLine();
	    }
	}
    }
    public static Mail getMailToDeliver(
	    File deliveryDataFile, MailServiceAccount adminAccount){
	MailServiceAccount acc = null;
	FileInputStream fs = null;
	ArrayList<DeliveryData> localRecipients =
		new ArrayList<DeliveryData>();
	HashMap<FBMSString,ArrayList<DeliveryData>> nonLocalRecipients
		= new HashMap<FBMSString,ArrayList<DeliveryData>>();
	ArrayList<DeliveryData> failedLocalRecipients =
		new ArrayList<DeliveryData>();
	HashMap<FBMSString,ArrayList<DeliveryData>> failedNonLocalRecipients
		= new HashMap<FBMSString,ArrayList<DeliveryData>>();
	MailServiceAccount localAccount = null;
	MailAddress currentAddress = null;
	Mail mailToDeliver = null;
	try{
	    String path = deliveryDataFile.getPath();
	    mailToDeliver = Mail.construct(
		    new File(path.substring(0, path.length()-3)));
	    mailToDeliver.deliveryDataFile = deliveryDataFile;
	    MailServiceAccount.getKeys(mailToDeliver, adminAccount);

	    fs = new FileInputStream(deliveryDataFile);
	    byte[] buf = GeneralHelper.readInFile(fs);
	    decryptBufAndSaveBuffers(buf, 0, buf.length, mailToDeliver);
	    FBMSString ddContent = FBMSString.construct(buf, GeneralHelper.utf8Charset);
	    ArrayList<FBMSString> lines = FBMSString
		    .nonRegexSplit(ddContent, GeneralHelper.sep0Str);
	    ArrayList<FBMSString> tmp;
	    FBMSString line;
	    FBMSString tmpStr;
	    ArrayList<DeliveryData> currentDomainRecipients;

	    for(int i = lines.size() - 1; i >= 0; i--){
		line = lines.get(i);
		if(line.isEmpty()) continue;

		if(line.equals(GeneralHelper.sep4Str)){
		    // start of the latest delivery data block
		    break;
		}

		if(line.startsWith(GeneralHelper.senderStart)){
		    mailToDeliver.senderAddress = MailAddress.construct(
			line.substring(GeneralHelper.senderStart.length()));
		}
		else if(line.startsWith(GeneralHelper.accountNameStart)){
		    acc = null;
		    tmpStr = line.substring(GeneralHelper.accountNameStart
			    .length());
		    if(!FBMSString.isEmpty(tmpStr)){
			acc = ApplicationData.getAccountByAccountName(
			    tmpStr, GeneralHelper.applicationData);
		    }
		    mailToDeliver.senderAccount = acc;
		}
		else if(line.startsWith(GeneralHelper.smtpStart)){
		    try{
			mailToDeliver.smtpAccount = SMTPAccount
				.construct(line
				.substring(GeneralHelper.smtpStart.length())) ;
		    }
		    catch(Throwable e){}
		}
		else if(line.startsWith(GeneralHelper.komStart)){
		    tmp = FBMSString.nonRegexSplit(line.substring(
			    GeneralHelper.komStart.length()),
			    GeneralHelper.sep1Str);
		    mailToDeliver.kindOfMail = FBMSString.toInt(tmp.get(0));
		    if(tmp.size() == 2){
			mailToDeliver.recipientAccount =
				ApplicationData.getAccountByAccountName(
				tmp.get(1), GeneralHelper.applicationData);
		    }
		}
		else if(line.startsWith(GeneralHelper.errorStart)){
		    tmp = FBMSString.nonRegexSplit(line
			    .substring(GeneralHelper.errorStart.length()),
			    GeneralHelper.sep1Str);
		    addDeliveryError(tmp.get(1),
			    tmp.get(0), mailToDeliver);
		}
		else if(line.startsWith(GeneralHelper.numberStart)){
		    mailToDeliver.numberOfDeliveryAttempts = FBMSString.toInt(line
			    .substring(GeneralHelper.numberStart.length()));
		}
		else if(line.startsWith(GeneralHelper.dateStart)){
		    mailToDeliver.nextDeliveryDate = FBMSString.toLong(line
			    .substring(GeneralHelper.dateStart.length()));
		}
		else if(line.startsWith(GeneralHelper.domainStart)){
		    tmp = FBMSString.nonRegexSplit(line.
			substring(GeneralHelper.domainStart.length()),
			GeneralHelper.sep1Str);

		    tmpStr = tmp.get(0);
		    currentDomainRecipients =
			    nonLocalRecipients.get(tmpStr);
		    if(currentDomainRecipients == null){
			currentDomainRecipients = new ArrayList<DeliveryData>();
			nonLocalRecipients.put(
			    tmpStr,
			    currentDomainRecipients);
		    }
		    for(int j = 1; j < tmp.size(); j++){

			tmpStr = tmp.get(j);
			if(tmpStr.isEmpty()) continue;

			ArrayList<FBMSString> tmp1 =
				FBMSString.nonRegexSplit(tmpStr,
				GeneralHelper.sep2Str);
			currentDomainRecipients.add(
				DeliveryData.construct(
				    null,
				    MailAddress.construct(
				    tmp1.get(0)),
				    FBMSString.toBoolean(
				    tmp1.get(1))));
		    }
		}
		else if(line.startsWith(GeneralHelper.fdomainStart)){
		    tmp = FBMSString.nonRegexSplit(line.
			substring(GeneralHelper.fdomainStart.length()),
			GeneralHelper.sep1Str);

		    tmpStr = tmp.get(0);
		    currentDomainRecipients =
			    failedNonLocalRecipients.get(tmpStr);
		    if(currentDomainRecipients == null){
			currentDomainRecipients = new ArrayList<DeliveryData>();
			failedNonLocalRecipients.put(
			    tmpStr,
			    currentDomainRecipients);
		    }
		    for(int j = 1; j < tmp.size(); j++){

			tmpStr = tmp.get(j);
			if(tmpStr.isEmpty()) continue;

			ArrayList<FBMSString> tmp1 =
				FBMSString.nonRegexSplit(tmpStr,
				GeneralHelper.sep2Str);
			currentDomainRecipients.add(
				DeliveryData.construct(
				    null,
				    MailAddress.construct(
				    tmp1.get(0)),
				    FBMSString.toBoolean(
				    tmp1.get(1))));
		    }
		}
		else if(line.startsWith(GeneralHelper.lrcptStart)){
		    tmp = FBMSString.nonRegexSplit(line.
			substring(GeneralHelper.lrcptStart.length()),
			GeneralHelper.sep1Str);
		    currentAddress =
			    MailAddress.construct(tmp.get(0));
		    localAccount =
			    ApplicationData.getAccountByAccountName(
			    tmp.get(0),
			    GeneralHelper.applicationData);
		    localRecipients.add(
			    DeliveryData.construct(
			    localAccount,
			    currentAddress,
			    FBMSString.toBoolean(tmp.get(1))));
		}
		else if(line.startsWith(GeneralHelper.flrcptStart)){
		    tmp = FBMSString.nonRegexSplit(line.
			substring(GeneralHelper.flrcptStart.length())
			,GeneralHelper.sep1Str);
		    currentAddress =
			    MailAddress.construct(tmp.get(0));
		    localAccount =
			    ApplicationData.getAccountByAccountName(
			    tmp.get(0),
			    GeneralHelper.applicationData);
		    failedLocalRecipients.add(
			    DeliveryData.construct(
			    localAccount,
			    currentAddress,
			    FBMSString.toBoolean(
			    tmp.get(1))));
		}

		} // end for, getting all recipients
	    mailToDeliver.localRecipients =
		    localRecipients;
	    mailToDeliver.nonLocalRecipients =
		    nonLocalRecipients;
	    mailToDeliver.failedLocalRecipients =
		    failedLocalRecipients;
	    mailToDeliver.failedNonLocalRecipients =
		    failedNonLocalRecipients;
	    mailToDeliver.mailContent = getMailContent(
		    mailToDeliver.mailFile, adminAccount);
	    mailToDeliver.mailSizeWithoutOwnReturnPathLineInBytes =
		    MailContent.getSize(false, mailToDeliver.mailContent);
	} // end try
	catch(Throwable ex){
	    try{fs.close();}catch(Throwable e){}
	    handleErrorOnGetMail(ex, mailToDeliver);
	    return null;
	}
	try{fs.close();}catch(Throwable e){}
	return mailToDeliver;

    }
    private static void handleErrorOnGetMail(Throwable ex, Mail returnMail){
	if(getSenderAccount(returnMail) == null){
	    GeneralHelper.addLogEntry(null, 385,
		    new Object[]{getMailFile(returnMail),ex});
	}
	else{
	    GeneralHelper.addLogEntry(null, 393,
		    new Object[]{getSenderAccount(returnMail),
			getMailFile(returnMail),ex});
	}
    }
    private static MailContent getMailContent(
	    File mailFile, MailServiceAccount adminAccount
	    ) throws Throwable{
	int totallyRead = 0;
	byte[] buffer = new byte[(int) mailFile.length()];
	FileInputStream fs = null;
	int currentlyRead;
	try{
	    fs =
		    new FileInputStream(mailFile);
	    while(totallyRead < buffer.length &&
		    (currentlyRead = fs.read(buffer, totallyRead,
		    buffer.length - totallyRead)) != -1
		    ){
		totallyRead += currentlyRead;
	    }
	}
	catch(Throwable ex){
	    try{fs.close();}catch(Throwable e){}
	    throw new Throwable(ex);
	}
	try{fs.close();}catch(Throwable e){}
	MailServiceAccount.decryptBuf(
		buffer, 0, buffer.length, FBMSString.construct(mailFile.getName()),
		adminAccount);
	return MailContent.construct(
		GeneralHelper.getOwnReturnPathLineLength(buffer),
		buffer
		);
    }
    public static void saveDeliveryData(Mail mail,FBMSStringBuilder sb){
	sb.setLength(0);
	appendDeliveryData(mail, sb);
	mail.deliveryDataString = FBMSStringBuilder.toFBMSString(sb);
    }
    public static void setKeys(
	    FBMSString k1, FBMSString k2, FBMSString k3, FBMSString k4,
	    Mail mail
	    ){
	mail.key1 = k1;
	mail.key2 = k2;
	mail.key3 = k3;
	mail.key4 = k4;
    }
    public static void writeFiles(Mail mail) throws Throwable{
	synchronized(mail){
	    if(mail.deliveryDataFile != null){
		// already created
		mail.deliveryDataString = null;
		return;
	    }

	    MailServiceAccount adminAccount = ApplicationData
		    .getAdminAccount(GeneralHelper.applicationData);
	    try{
		saveMailFile(adminAccount, mail);
	    }catch(Throwable ex){
		    throw new Throwable(ex);
	    }

	    MailServiceAccount.getKeys(mail, adminAccount);
	    mail.deliveryDataFile = new File(
		    mail.mailFile.getPath() + ".dd");
	    FileOutputStream fs = null;
	    int len;
	    try{

		ByteBuffer bBuffer = FBMSString.getBytes(
			GeneralHelper.utf8Charset, mail.deliveryDataString);
		byte[] buf = bBuffer.array();
		len = bBuffer.limit();
		encryptBufAndSaveBuffers(buf, 0, len, mail);
		fs = new FileOutputStream(mail.deliveryDataFile);
		fs.write(buf, 0, len);

		mail.deliveryDataString = null;
	    }
	    catch(Throwable ex){
		try{fs.close();}catch(Throwable e){}
		handleErrorOnSavingDeliveryData(mail, ex);
		throw new Throwable(ex);
	    }
	    try{fs.close();}catch(Throwable e){}
	} // end synchronized
    }
    private static void handleErrorOnSavingDeliveryData(
	    Mail mailToDeliver,
	    Throwable ex
	    ){
	if(getSenderAccount(mailToDeliver) == null){
	    GeneralHelper.addLogEntry(null, 384, new Object[]{
		    getMailFile(mailToDeliver), ex
		    });
	}
	else{
	    GeneralHelper.addLogEntry(null, 395, new Object[]{
			getSenderAccount(mailToDeliver), getMailFile(mailToDeliver), ex
	    });
	}
    }
    private static void saveMailFile(
	    MailServiceAccount adminAccount, Mail mail) throws Throwable{
	FileOutputStream fs = null;
	try{
	    fs =
		    new FileOutputStream(
		    mail.mailFile);
	    MailContent.writeToEnc(
		    fs, FBMSString.construct(mail.mailFile.getName()),
		    adminAccount,
		    mail.mailContent);
	}
	catch(Throwable ex){
	    try{fs.close();}catch(Throwable e){}
	    handleErrorOnMailSaving(mail,ex);
	    throw new Throwable(ex);
	}
	try{fs.close();}catch(Throwable e){}
    }
    private static void handleErrorOnMailSaving(
	    Mail mailToDeliver, Throwable ex){
	try{
	    if(getSenderAccount(mailToDeliver) == null){
		GeneralHelper.addLogEntry(null, 109, new Object[]{
			getMailFile(mailToDeliver), ex});
	    }
	    else{
		GeneralHelper.addLogEntry(null, 110, new Object[]{
		    getSenderAccount(mailToDeliver), getMailFile(mailToDeliver), ex});
	    }
	}catch(Throwable e){}
    }
    public static void createAndAppendDeliveryData(Mail mail,FBMSStringBuilder sb)
	    throws Throwable{
	synchronized(mail){
	    int delDataFileLen;
	    if(mail.deliveryDataFile == null){
		MailServiceAccount adminAccount = ApplicationData
			    .getAdminAccount(GeneralHelper.applicationData);
		try{
		    saveMailFile(adminAccount, mail);
		}catch(Throwable ex){
			throw new Throwable(ex);
		}
		mail.deliveryDataFile = new File(
			mail.mailFile.getPath() + ".dd");

		// new delivery data file
		delDataFileLen = 0;
		// key needed for evalBuffers
		MailServiceAccount.getKeys(mail, adminAccount);
	    }
	    else{
		delDataFileLen = (int) mail.deliveryDataFile.length();
	    }
	    if(mail.streamBytes1 == null){
		// advance the key stream to the current end of the file
		evalBuffers(delDataFileLen, mail);
	    }
	    sb.setLength(0);
	    appendDeliveryData(mail, sb);
	    ByteBuffer bBuffer = FBMSStringBuilder.getBufferUTF8(sb);
	    byte[] buf = bBuffer.array();
	    int len = bBuffer.limit();
	    int offset = 0;
	    int counter = delDataFileLen;
	    long newDelDataFileLength = delDataFileLen + len;
	    int mod;
	    byte shift1;
	    byte shift2;
	    byte shift3;
	    byte shift4;
	    if(mail.keyStreamMod == 0){
		shift1 = mail.streamBytes1[0];
		shift2 = mail.streamBytes2[0];
		shift3 = mail.streamBytes3[0];
		shift4 = mail.streamBytes4[0];
	    }
	    else{
		shift1 = mail.streamBytes1[mail.keyStreamMod];
		shift2 = mail.streamBytes2[mail.keyStreamMod];
		shift3 = mail.streamBytes3[mail.keyStreamMod];
		shift4 = mail.streamBytes4[mail.keyStreamMod];

	    }
	    while(counter < newDelDataFileLength){
		buf[offset] += (shift1 + shift2 + shift3 + shift4);
		offset++;
		counter++;

		if(mail.keyStreamMod == mail.streamBytes1.length - 1){
		    mail.streamBytes1[mail.keyStreamMod] =
			    (byte)(shift1 + (shift1 = mail.streamBytes1[0]));
		    mail.streamBytes2[mail.keyStreamMod] =
			    (byte)(shift2 + (shift2 = mail.streamBytes2[0]));
		    mail.streamBytes3[mail.keyStreamMod] =
			    (byte)(shift3 + (shift3 = mail.streamBytes3[0]));
		    mail.streamBytes4[mail.keyStreamMod] =
			    (byte)(shift4 + (shift4 = mail.streamBytes4[0]));
		    mail.keyStreamMod = 0;
		}
		else{
		    mod = mail.keyStreamMod + 1;
		    mail.streamBytes1[mail.keyStreamMod] =
			    (byte)(shift1 + (shift1 = mail.streamBytes1[mod]));
		    mail.streamBytes2[mail.keyStreamMod] =
			    (byte)(shift2 + (shift2 = mail.streamBytes2[mod]));
		    mail.streamBytes3[mail.keyStreamMod] =
			    (byte)(shift3 + (shift3 = mail.streamBytes3[mod]));
		    mail.streamBytes4[mail.keyStreamMod] =
			    (byte)(shift4 + (shift4 = mail.streamBytes4[mod]));
		    mail.keyStreamMod = mod;
		}
	    }
	    FileOutputStream fs = null;
	    try{

		// we want to append here
		fs = new FileOutputStream(mail.deliveryDataFile, true);
		fs.write(buf, 0, len);
	    }
	    catch(Throwable ex){
		try{fs.close();}catch(Throwable e){}
		handleErrorOnSavingDeliveryData(mail,ex);
		throw new Throwable(ex);
	    }
	    try{fs.close();}catch(Throwable e){}
	} // end synchronized
    }
    private FBMSString key1 = null;
    private FBMSString key2 = null;
    private FBMSString key3 = null;
    private FBMSString key4 = null;
    private byte[] streamBytes1 = null;
    private byte[] streamBytes2 = null;
    private byte[] streamBytes3 = null;
    private byte[] streamBytes4 = null;
    private int keyStreamMod;
    private static void evalBuffers(int len, Mail mail){
	char[] keyChars1 = FBMSString.getCharArray(mail.key1);
	byte[] keyBytes1 = new byte[keyChars1.length];
	char[] keyChars2 = FBMSString.getCharArray(mail.key2);
	byte[] keyBytes2 = new byte[keyChars2.length];
	char[] keyChars3 = FBMSString.getCharArray(mail.key3);
	byte[] keyBytes3 = new byte[keyChars3.length];
	char[] keyChars4 = FBMSString.getCharArray(mail.key4);
	byte[] keyBytes4 = new byte[keyChars4.length];
	for(int i = 0; i < keyChars1.length; i++){
	    keyBytes1[i] = (byte) keyChars1[i];
	    keyBytes2[i] = (byte) keyChars2[i];
	    keyBytes3[i] = (byte) keyChars3[i];
	    keyBytes4[i] = (byte) keyChars4[i];
	}
	int mod = 0;
	int counter = 0;
	byte shift1 = keyBytes1[0];
	byte shift2 = keyBytes2[0];
	byte shift3 = keyBytes3[0];
	byte shift4 = keyBytes4[0];
	while(counter < len){
	    counter++;

	    if(mod == keyBytes1.length - 1){
		keyBytes1[mod] =
			(byte)(shift1 + (shift1 = keyBytes1[0]));
		keyBytes2[mod] =
			(byte)(shift2 + (shift2 = keyBytes2[0]));
		keyBytes3[mod] =
			(byte)(shift3 + (shift3 = keyBytes3[0]));
		keyBytes4[mod] =
			(byte)(shift4 + (shift4 = keyBytes4[0]));
		mod = 0;
	    }
	    else{
		int modPlus1 = mod + 1;
		keyBytes1[mod] =
			(byte)(shift1 + (shift1 = keyBytes1[modPlus1]));
		keyBytes2[mod] =
			(byte)(shift2 + (shift2 = keyBytes2[modPlus1]));
		keyBytes3[mod] =
			(byte)(shift3 + (shift3 = keyBytes3[modPlus1]));
		keyBytes4[mod] =
			(byte)(shift4 + (shift4 = keyBytes4[modPlus1]));
		mod = modPlus1;
	    }

	} // end while summing up
	mail.streamBytes1 = keyBytes1;
	mail.streamBytes2 = keyBytes2;
	mail.streamBytes3 = keyBytes3;
	mail.streamBytes4 = keyBytes4;
	mail.keyStreamMod = mod;
    }
    public static void encryptBufAndSaveBuffers(
	    byte[] buf, int offset, int len, Mail mail
	    ){
	char[] keyChars1 = FBMSString.getCharArray(mail.key1);
	byte[] keyBytes1 = new byte[keyChars1.length];
	char[] keyChars2 = FBMSString.getCharArray(mail.key2);
	byte[] keyBytes2 = new byte[keyChars2.length];
	char[] keyChars3 = FBMSString.getCharArray(mail.key3);
	byte[] keyBytes3 = new byte[keyChars3.length];
	char[] keyChars4 = FBMSString.getCharArray(mail.key4);
	byte[] keyBytes4 = new byte[keyChars4.length];
	for(int i = 0; i < keyChars1.length; i++){
	    keyBytes1[i] = (byte) keyChars1[i];
	    keyBytes2[i] = (byte) keyChars2[i];
	    keyBytes3[i] = (byte) keyChars3[i];
	    keyBytes4[i] = (byte) keyChars4[i];
	}
	int mod = 0;
	int counter = 0;
	byte shift1 = keyBytes1[0];
	byte shift2 = keyBytes2[0];
	byte shift3 = keyBytes3[0];
	byte shift4 = keyBytes4[0];
	while(counter < len){
	    buf[offset] += (shift1 + shift2 + shift3 + shift4);
	    offset++;
	    counter++;

	    if(mod == keyBytes1.length - 1){
		keyBytes1[mod] =
			(byte)(shift1 + (shift1 = keyBytes1[0]));
		keyBytes2[mod] =
			(byte)(shift2 + (shift2 = keyBytes2[0]));
		keyBytes3[mod] =
			(byte)(shift3 + (shift3 = keyBytes3[0]));
		keyBytes4[mod] =
			(byte)(shift4 + (shift4 = keyBytes4[0]));
		mod = 0;
	    }
	    else{
		int modPlus1 = mod + 1;
		keyBytes1[mod] =
			(byte)(shift1 + (shift1 = keyBytes1[modPlus1]));
		keyBytes2[mod] =
			(byte)(shift2 + (shift2 = keyBytes2[modPlus1]));
		keyBytes3[mod] =
			(byte)(shift3 + (shift3 = keyBytes3[modPlus1]));
		keyBytes4[mod] =
			(byte)(shift4 + (shift4 = keyBytes4[modPlus1]));
		mod = modPlus1;
	    }

	} // end while summing up
	mail.streamBytes1 = keyBytes1;
	mail.streamBytes2 = keyBytes2;
	mail.streamBytes3 = keyBytes3;
	mail.streamBytes4 = keyBytes4;
	mail.keyStreamMod = mod;
    }
    private static void decryptBufAndSaveBuffers(
	    byte[] buf, int offset, int len, Mail mail
	    ){
	char[] keyChars1 = FBMSString.getCharArray(mail.key1);
	byte[] keyBytes1 = new byte[keyChars1.length];
	char[] keyChars2 = FBMSString.getCharArray(mail.key2);
	byte[] keyBytes2 = new byte[keyChars2.length];
	char[] keyChars3 = FBMSString.getCharArray(mail.key3);
	byte[] keyBytes3 = new byte[keyChars3.length];
	char[] keyChars4 = FBMSString.getCharArray(mail.key4);
	byte[] keyBytes4 = new byte[keyChars4.length];
	for(int i = 0; i < keyChars1.length; i++){
	    keyBytes1[i] = (byte) keyChars1[i];
	    keyBytes2[i] = (byte) keyChars2[i];
	    keyBytes3[i] = (byte) keyChars3[i];
	    keyBytes4[i] = (byte) keyChars4[i];
	}
	int mod = 0;
	int counter = 0;
	byte shift1 = keyBytes1[0];
	byte shift2 = keyBytes2[0];
	byte shift3 = keyBytes3[0];
	byte shift4 = keyBytes4[0];
	while(counter < len){
	    buf[offset] -= (shift1 + shift2 + shift3 + shift4);
	    offset++;
	    counter++;

	    if(mod == keyBytes1.length - 1){
		keyBytes1[mod] =
			(byte)(shift1 + (shift1 = keyBytes1[0]));
		keyBytes2[mod] =
			(byte)(shift2 + (shift2 = keyBytes2[0]));
		keyBytes3[mod] =
			(byte)(shift3 + (shift3 = keyBytes3[0]));
		keyBytes4[mod] =
			(byte)(shift4 + (shift4 = keyBytes4[0]));
		mod = 0;
	    }
	    else{
		int modPlus1 = mod + 1;
		keyBytes1[mod] =
			(byte)(shift1 + (shift1 = keyBytes1[modPlus1]));
		keyBytes2[mod] =
			(byte)(shift2 + (shift2 = keyBytes2[modPlus1]));
		keyBytes3[mod] =
			(byte)(shift3 + (shift3 = keyBytes3[modPlus1]));
		keyBytes4[mod] =
			(byte)(shift4 + (shift4 = keyBytes4[modPlus1]));
		mod = modPlus1;
	    }

	} // end while summing up
	mail.streamBytes1 = keyBytes1;
	mail.streamBytes2 = keyBytes2;
	mail.streamBytes3 = keyBytes3;
	mail.streamBytes4 = keyBytes4;
	mail.keyStreamMod = mod;
    }
    public static void deleteBCC(Mail mail){
	mail.mailSizeWithoutOwnReturnPathLineInBytes =
		MailContent.deleteBCCFromMailContent(mail.bccStart,
		mail.bccEnd, mail.mailContent);
	mail.headerFieldBCC = null;
    }
    public static void setMailContent(MailContent mailContent, Mail mail) {
	mail.mailContent = mailContent;
	mail.mailSizeWithoutOwnReturnPathLineInBytes = MailContent.getSize(
		false, mailContent);
    }
    public static MailContent getMailContent(Mail mail){
	return mail.mailContent;
    }
    public static void deleteMail(Mail mail){
	if(mail.mailFile != null){
	    mail.mailFile.delete();
	}
	if(mail.deliveryDataFile != null){
	    mail.deliveryDataFile.delete();
	}
    }
    public static void deleteMailIfDeliveryDataNotNull(Mail mail){
	if(mail.deliveryDataFile == null) return;
	mail.mailFile.delete();
	mail.deliveryDataFile.delete();
    }
}
