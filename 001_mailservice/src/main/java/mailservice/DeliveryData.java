/*
 * Records the delivery state of one recipient of a mail: the local account that receives it (if
 * any), the address it was sent to and whether delivery failed permanently. All access goes
 * through static methods that take the instance as last argument. The address is fixed at
 * construction, while the account and the error flag can be changed afterwards.
 */
package mailservice;

/**
 * Zustellstatus eines Empfaengers einer Mail: lokales Empfaengerkonto (null bei
 * nicht lokalen Empfaengern), Empfaengeradresse und permanenter Fehler.
 */
public class DeliveryData {

	private MailServiceAccount recipientAccount = null;
	private MailAddress recipientAddress = null;
	private boolean permanentError = false;

	public static DeliveryData construct(MailServiceAccount recipientAccount, MailAddress recipientAddress, boolean permanentError) {
		DeliveryData deliveryData = new DeliveryData();
		deliveryData.recipientAccount = recipientAccount;
		deliveryData.recipientAddress = recipientAddress;
		deliveryData.permanentError = permanentError;
		return deliveryData;
	}

	/**
	 * Returns null for a recipient that is not local.
	 */
	public static MailServiceAccount getRecipientAccount(DeliveryData deliveryData) {
		return deliveryData.recipientAccount;
	}

	public static void setRecipientAccount(MailServiceAccount recipientAccount, DeliveryData deliveryData) {
		deliveryData.recipientAccount = recipientAccount;
	}

	public static MailAddress getRecipientAddress(DeliveryData deliveryData) {
		return deliveryData.recipientAddress;
	}

	public static boolean getPermanentError(DeliveryData deliveryData) {
		return deliveryData.permanentError;
	}

	public static void setPermanentError(boolean permanentError, DeliveryData deliveryData) {
		deliveryData.permanentError = permanentError;
	}
}
