/*
 * Delivers queued mails on one thread per mail. Each MailSender wraps a Mail, delivers it to local
 * mailboxes through spam or no-spam handling and to remote domains through MX lookup or a
 * configured relay, and retries until no recipient is pending or the attempt limit is reached.
 * Starters either reload delivery-data files from the SMTP folder, or save new delivery data,
 * start the thread and wait on the MailSender's monitor for up to 5 s for the first attempt's
 * outcome. The delivery thread reports that outcome by clearing mailToDeliver and calling notify
 * under that monitor. Recipients that failed permanently, or all remaining ones once attempts run
 * out, are moved to failed lists and reported in a bilingual notification mail, which a new
 * MailSender delivers.
 */
package mailservice;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Each instance is the thread that delivers one Mail; nearly all logic lives in static methods
 * that take the instance so they can reach its mail, its scratch builder and its persistence
 * error.
 */
public class MailSender extends Thread {

    /**
     * Guard for the start loops in startMailDeliveryThreadFilesExist and
     * startMailDeliveryThreadWriteFilesInternal; while it is false those loops do not run, so they
     * start no thread.
     */
    public static boolean running = false;
    /**
     * Monitor on which a failed thread start waits up to 5 s; deliverMail calls notifyAll on it
     * when a delivery thread finishes, so a retry can follow a freed thread.
     */
    public static final Object freeResourceNotification = new Object();
    /**
     * Set by construct and cleared to null by the delivery thread, under this instance's monitor,
     * when the mail is finished; starters that waited on the instance read it to learn whether the
     * mail files still have to be written.
     */
    private Mail mailToDeliver = null;
    /**
     * Scratch builder reused by every helper on this thread; each helper resets it with
     * setLength(0) before use, so text in it is only valid until the next helper call.
     */
    private FBMSStringBuilder generalPurposeSB = FBMSStringBuilder.construct(150);
    /**
     * Holds an exception thrown while saving delivery data after an incomplete attempt, so
     * startMailDeliveryThreadWriteFiles can rethrow it in the starting thread.
     */
    private Throwable persistenceException = null;

    /**
     * Creates the thread object but does not start it; the caller decides whether delivery data is
     * saved first.
     */
    public static MailSender construct(final Mail mailToDeliver) {
        final MailSender mailSender = new MailSender();
        mailSender.mailToDeliver = mailToDeliver;
        return mailSender;
    }

    /**
     * Thread entry point; delegates so the delivery-thread counter brackets the whole delivery.
     */
    @Override
    public void run() {
        callDeliverMail(this);
    }

    /**
     * Raises the counter of running delivery threads before delivering and lowers it after
     * deliverMail returns.
     */
    public static void callDeliverMail(final MailSender mailSender) {
        GeneralHelper.increaseNumberOfMailDeliveryThreads();
        deliverMail(mailSender);
        GeneralHelper.decreaseNumberOfMailDeliveryThreads();
    }

    /**
     * Resumes delivery for the mails whose delivery-data files are already in the SMTP folder; no
     * new files are written here.
     */
    public static void startMailSender() {
        readInMailsToSend();
    }

    /**
     * Used for mails loaded from disk, so nothing is saved before starting. A failed start is
     * logged, then the loop waits up to 5 s on freeResourceNotification and tries again for as
     * long as running is true.
     */
    private static void startMailDeliveryThreadFilesExist(final Mail mailToDeliver) {
        while (running) {
            try {
                MailSender.construct(mailToDeliver).start();
                return;
            } catch (Throwable ex) {
                // The handler logs and then blocks up to 5 s before the next try.
                handleErrorOnMailDeliveryThreadStart(mailToDeliver, ex);
            }
        }
    }

    /**
     * Variant used for generated notification mails: saves the delivery data, starts the thread
     * and waits for the first attempt's outcome, retrying through
     * handleErrorOnMailDeliveryThreadStart on any error. A failure of writeFiles is ignored here.
     * If running is false the loop body never runs and nothing is saved or started.
     */
    public static void startMailDeliveryThreadWriteFilesInternal(final Mail mailToDeliver) throws Throwable {
        MailSender mailSender = null;
        while (running) {
            try {
                mailSender = MailSender.construct(mailToDeliver);

                // Delivery data is saved before the thread starts, so it is on disk before the
                // thread's later rescheduling or deletion steps run.
                Mail.saveDeliveryData(mailToDeliver, mailSender.generalPurposeSB);

                // Starting while holding the instance's monitor means the delivery thread cannot
                // reach its own synchronized notify before this thread is in wait, so the first
                // outcome is not missed.
                synchronized (mailSender) {
                    mailSender.start();

                    // wait releases the monitor so the delivery thread can enter its synchronized
                    // block; it returns on that notify or after 5000 ms.
                    mailSender.wait(5000);

                    // Null means the thread finished the mail within the wait, whether delivered
                    // or failed and reported, so nothing is persisted; otherwise the mail is still
                    // pending and its files are written.
                    if (mailSender.mailToDeliver == null) {
                        return;
                    } else {
                        try {
                            Mail.writeFiles(mailToDeliver);
                        } catch (Throwable th) {
                        }
                        return;
                    }
                }
            } catch (Throwable ex) {
                handleErrorOnMailDeliveryThreadStart(mailToDeliver, ex);
            }
        }
    }

    /**
     * Public counterpart of the internal variant for callers that must see failures. It runs once
     * and lets exceptions from saving, starting, waiting or writing propagate. After writing, it
     * rethrows any error the delivery thread hit while saving its retry data.
     */
    public static void startMailDeliveryThreadWriteFiles(final Mail mailToDeliver) throws Throwable {
        MailSender mailSender = null;
        mailSender = MailSender.construct(mailToDeliver);

        Mail.saveDeliveryData(mailToDeliver, mailSender.generalPurposeSB);

        synchronized (mailSender) {
            mailSender.start();

            mailSender.wait(5000);

            if (mailSender.mailToDeliver == null) {
                return;
            } else {
                Mail.writeFiles(mailToDeliver);
                // The persistence error is checked only after writeFiles, so the mail files are
                // written even when saving the retry data failed.
                if (mailSender.persistenceException != null) {
                    throw new Throwable(mailSender.persistenceException);
                }
                return;
            }
        }
    }

    /**
     * Logs with one of two message ids, chosen by whether the mail has a sender account, then
     * blocks up to 5 s until a finishing delivery thread calls notifyAll. Errors in either step
     * are swallowed so the caller's retry loop continues.
     */
    private static void handleErrorOnMailDeliveryThreadStart(final Mail mailToDeliver, final Throwable ex) {
        try {
            if (Mail.getSenderAccount(mailToDeliver) == null) {
                GeneralHelper.addLogEntry(null, 107, new Object[]{Mail.getMailFile(mailToDeliver), ex});
            } else {
                GeneralHelper.addLogEntry(null, 108, new Object[]{Mail.getSenderAccount(mailToDeliver), Mail.getMailFile(mailToDeliver), ex});
            }
        } catch (Throwable thx) {
        }
        try {
            synchronized (freeResourceNotification) {
                freeResourceNotification.wait(5000);
            }
        } catch (Throwable thx) {
        } // wait for any mailsender thread to finish (or time out) - then try again to start MailDelieverThread
    }

    /**
     * Handles an exception from one delivery pass: logs it, counts the pass as an attempt, records
     * the exception text as a delivery error and runs the usual completion check. Returns true
     * only when that check finished the mail, which makes deliverMail leave its loop.
     */
    private static boolean handleErrorOnMailDelivery(final Throwable ex, final MailSender mailSender) {
        try {
            if (Mail.getSenderAccount(mailSender.mailToDeliver) == null) {
                GeneralHelper.addLogEntry(null, 107, new Object[]{Mail.getMailFile(mailSender.mailToDeliver), ex});
            } else {
                GeneralHelper.addLogEntry(null, 108, new Object[]{Mail.getSenderAccount(mailSender.mailToDeliver), Mail.getMailFile(mailSender.mailToDeliver), ex});
            }
        } catch (Throwable th) {
        }

        try {
            // Locking the instance makes the change of mailToDeliver and the notify reach a
            // starter waiting in one of the write-files methods.
            synchronized (mailSender) {
                Mail.increaseNumberOfDeliveryAttempts(mailSender.mailToDeliver);

                // The exception text is stored under the empty domain key, so the notification
                // lists it without a domain heading.
                Mail.addDeliveryError(FBMSString.construct(ex.toString()), FBMSString.emptyString, mailSender.mailToDeliver);

                if (handleMailNotCompletelyDelivered(mailSender)) {
                    mailSender.mailToDeliver = null;
                    mailSender.notify();
                    return true;
                } else {
                    mailSender.notify();
                    return false;
                }
            }
        } catch (Throwable thx) {
        }
        // Reached when the handling itself threw; deliverMail then keeps looping with the attempt
        // count as it stands.
        return false;
    }

    /**
     * Retry loop of a delivery thread. Each pass waits until the next delivery date once an
     * attempt exists, delivers to local and then non-local recipients, and either deletes the
     * finished mail or lets handleMailNotCompletelyDelivered choose between retry, notification
     * and deletion. The loop ends on break or when the attempt count reaches the configured
     * maximum.
     */
    private static void deliverMail(final MailSender mailSender) {
        // Kept in a local because mailSender.mailToDeliver is set to null when the mail is
        // finished, but the address-book step after the loop still needs the mail.
        final Mail mailToDel = mailSender.mailToDeliver;

        // The condition reads the instance field, which is only safe while it is set; every path
        // that clears the field also breaks out of the loop.
        while (Mail.getNumberOfDeliveryAttempts(mailSender.mailToDeliver) < ApplicationData.getMaximumNumberOfDeliveryAttempts(GeneralHelper.applicationData)) {
            try {
                // The first pass runs at once. Later passes wait on the Mail's monitor until its
                // next delivery date, which handleSetNextDeliveryDateAndSave set to now plus the
                // retry interval.
                if (Mail.getNumberOfDeliveryAttempts(mailSender.mailToDeliver) > 0 && System.currentTimeMillis() < Mail.getNextDeliveryDate(mailSender.mailToDeliver)) {
                    synchronized (mailSender.mailToDeliver) {
                        try {
                            mailSender.mailToDeliver.wait(getTimeSpanUntilNextDelivery(Mail.getNextDeliveryDate(mailSender.mailToDeliver)));
                        } catch (Throwable th) {
                        }
                    }
                }

                // Local delivery runs before non-local delivery in every pass.
                if (!Mail.getLocalRecipients(mailSender.mailToDeliver).isEmpty()) {
                    deliverMailToLocalRecipients(mailSender);
                }

                if (!Mail.getNonLocalRecipients(mailSender.mailToDeliver).isEmpty()) {
                    deliverMailToNonLocalRecipients(mailSender);
                }

                // The delivery methods remove served recipients from these collections, so any
                // remaining entry means this pass did not finish the mail.
                if (!(Mail.getLocalRecipients(mailSender.mailToDeliver).isEmpty() && Mail.getNonLocalRecipients(mailSender.mailToDeliver).isEmpty())) {// check if mail is not fully delivered
                    synchronized (mailSender) {
                        // The attempt is counted before the check so
                        // handleMailNotCompletelyDelivered can compare it with the maximum. With a
                        // maximum of 3, the third incomplete pass raises the count to 3, all
                        // remaining recipients are moved to failed and the mail ends.
                        Mail.increaseNumberOfDeliveryAttempts(mailSender.mailToDeliver);

                        if (handleMailNotCompletelyDelivered(mailSender)) {
                            mailSender.mailToDeliver = null;
                            mailSender.notify();
                            break;
                        } else {
                            mailSender.notify();
                        }
                    }
                } else {
                    synchronized (mailSender) {
                        // Every recipient was served: the mail's files are deleted and the starter
                        // is woken with mailToDeliver null, so it writes nothing.
                        Mail.deleteMailIfDeliveryDataNotNull(mailSender.mailToDeliver);

                        mailSender.mailToDeliver = null; // mail was completely delivered, so delete/destroy it
                        mailSender.notify();
                        break;
                    }
                }
            } catch (Throwable ex) {
                // True means the mail was finished inside the error handler; false continues with
                // the next pass under the loop condition.
                if (handleErrorOnMailDelivery(ex, mailSender)) {
                    break;
                }
            }
        }

        // Runs after the loop whatever its outcome. Each step has its own catch, so the notifyAll
        // below is still reached when one of them throws.
        final HashSet<MailAddress> allRecipients = Mail.getAllRecipients(mailToDel);
        if (allRecipients != null) { // add the recipients to the Addressbook of the sender if configured to do so

            MailServiceAccount senderAccount = Mail.getSenderAccount(mailToDel);
            try {
                GeneralHelper.addAddressesToList(false, allRecipients, senderAccount, mailSender.generalPurposeSB);
            } catch (Throwable th) {
            }
            try {
                // Addresses go into the address book only when the sender account's setting to add
                // recipients of sent mails is on.
                if (MailServiceAccount.getAddRecipientsOfSentMailsToAddressBook(senderAccount)) {
                    addAddressesToAddressBook(allRecipients, senderAccount, mailSender);
                }
            } catch (Throwable th) {
            }
        }

        // Wakes every starter waiting in handleErrorOnMailDeliveryThreadStart, since this thread
        // is about to end.
        synchronized (freeResourceNotification) {
            freeResourceNotification.notifyAll();
        }
    }

    /**
     * Adds each recipient whose umlaut address is not yet in the sender's address book as a new
     * entry under a fresh GUID. The whole book is written to disk when at least one entry was
     * added, and then all sessions of the sender account are notified once per new entry.
     */
    private static void addAddressesToAddressBook(final HashSet<MailAddress> allRecipients,
            final MailServiceAccount senderAccount, final MailSender mailSender) {
        final HashMap<FBMSString, AddressData> addressBook = MailServiceAccount.getAddressBook(senderAccount);
        final HashMap<FBMSString, AddressData> newAddressData = new HashMap<FBMSString, AddressData>();
        AddressData addedAddressData = null;
        FBMSString umlautAddress = null;
        FBMSString guid = null;

        // Locks are taken on the address book first and on the address groups inside it. Writing
        // happens while both are held; notification happens after both are released.
        synchronized (addressBook) {
            final HashSet<FBMSString> containingMailAddresses = MailServiceAccount.getInAddressBookContainingMailAddresses(senderAccount);
            for (MailAddress rcptAddress : allRecipients) {
                umlautAddress = MailAddress.getUmlautAddress(rcptAddress);
                // Membership is tested with the umlaut form of each recipient address against the
                // account's set of contained addresses.
                if (!containingMailAddresses.contains(umlautAddress)) { // add new AddressData to the address book
                    addedAddressData = new AddressData();
                    addedAddressData.mailAddress = umlautAddress;

                    // The same GUID keys both maps, so each notification reports the key actually
                    // stored in the book.
                    guid = GeneralHelper.getNewGUID2();
                    addressBook.put(guid, addedAddressData);
                    newAddressData.put(guid, addedAddressData);
                }
            }

            // Without new entries the file is not rewritten and no session is notified.
            if (newAddressData.isEmpty()) // return if no new address data was added to the address book
            {
                return; // nothing to do, no new address data was added
            }

            final HashMap<FBMSString, ArrayList<FBMSString>> addressGroups = MailServiceAccount.getAddressGroups(senderAccount);

            synchronized (addressGroups) {
                FileOperations.writeAddressBook(senderAccount, addressBook, addressGroups, mailSender.generalPurposeSB); // write all address book data
            }
        }

        for (Map.Entry<FBMSString, AddressData> entry : newAddressData.entrySet()) { // notify all sessions of the sender account of every added address
            MailServiceAccount.notifyAllSessions(senderAccount, GeneralHelper.getNotifyContentAddressDataAdded(entry.getKey(), entry.getValue(), mailSender.generalPurposeSB));
        }
    }

    /**
     * Milliseconds from now until the given time, and 0 for a time already passed; a next date
     * 90000 ms ahead yields 90000, one 500 ms in the past yields 0.
     */
    private static long getTimeSpanUntilNextDelivery(final long nextDeliveryDateTicks) {
        final long diff = nextDeliveryDateTicks - System.currentTimeMillis();
        if (diff < 0) {
            return 0;
        }
        return diff;
    }

    /**
     * Logs that no return address exists for the failed mail, with the message id chosen by
     * whether a sender account exists.
     */
    private static void handleSenderAddressOfFailedMailNull(final MailSender mailSender) {
        if (Mail.getSenderAccount(mailSender.mailToDeliver) == null) {
            GeneralHelper.addLogEntry(null, 353, new Object[]{Mail.getMailFile(mailSender.mailToDeliver)});
        } else {
            GeneralHelper.addLogEntry(null, 354, new Object[]{Mail.getSenderAccount(mailSender.mailToDeliver), Mail.getMailFile(mailSender.mailToDeliver)});
        }
    }

    /**
     * Logs that a notification is being sent, using the account-specific message id when the mail
     * has a sender account.
     */
    private static void handleSendDeliveryStatusNotificationLogEntry(final MailSender mailSender) {
        if (Mail.getSenderAccount(mailSender.mailToDeliver) == null) {
            GeneralHelper.addLogEntry(null, 355, new Object[]{Mail.getMailFile(mailSender.mailToDeliver)});
        } else {
            GeneralHelper.addLogEntry(null, 356, new Object[]{Mail.getSenderAccount(mailSender.mailToDeliver), Mail.getMailFile(mailSender.mailToDeliver)});
        }
    }

    /**
     * Builds and queues a bilingual notification about the failed recipients, addressed to the
     * failed mail's sender address or else its return-path address. Returns false only when saving
     * an admin-bound info mail to the log file fails. Other paths return true or throw to
     * handleMailNotCompletelyDelivered.
     */
    private static boolean sendDeliveryStatusNotification(final MailSender mailSender) throws Throwable {
        MailAddress senderAddressOfFailedMail = Mail.getSenderAddress(mailSender.mailToDeliver);
        // A missing or empty sender address falls back to the return path. If that is also missing
        // or empty, nothing is sent and true is returned so the mail can still be removed.
        if (senderAddressOfFailedMail == null || MailAddress.isRawAddressEmpty(senderAddressOfFailedMail)) {
            senderAddressOfFailedMail = Mail.getReturnPathAddress(mailSender.mailToDeliver, mailSender.generalPurposeSB);
        }
        if (senderAddressOfFailedMail == null || MailAddress.isRawAddressEmpty(senderAddressOfFailedMail)) {
            handleSenderAddressOfFailedMailNull(mailSender);
            return true; // nothing to do, because there is no return path address for this peculiar mail
        }

        handleSendDeliveryStatusNotificationLogEntry(mailSender);

        // The notification's recipient account is the failed mail's sender account or else the
        // account owning the return address; null means the notification goes to a remote domain.
        MailServiceAccount recipientAccount = Mail.getSenderAccount(mailSender.mailToDeliver);
        if (recipientAccount == null) {
            recipientAccount = ApplicationData.getAccountByMailAddress(senderAddressOfFailedMail, GeneralHelper.applicationData);
        }

        // Kind 0 marks an info mail such as a notification itself. If such a mail failed for an
        // admin account, it is saved to the log file instead of producing another notification,
        // and its recipients and errors are cleared so the mail ends. A failed save returns false
        // and keeps it.
        if (Mail.getKindOfMail(mailSender.mailToDeliver) == 0) { // do not allow a mail to loop around because of a recipient account of type "admin"
            for (DeliveryData delData : Mail.getFailedLocalRecipients(mailSender.mailToDeliver)) {
                if (DeliveryData.getRecipientAccount(delData) != null) {
                    if (MailServiceAccount.getIsAdminAccount(DeliveryData.getRecipientAccount(delData))) { // do not return a failed mail which is of kind of mail info to "admin" 

                        if (!GeneralHelper.saveMailInLogFile(GeneralHelper.getTextInLanguage(null, 308, null), mailSender.mailToDeliver)) {
                            return false;
                        } else {
                            Mail.setLocalRecipients(new ArrayList<DeliveryData>(), mailSender.mailToDeliver);
                            Mail.setNonLocalRecipients(new HashMap<FBMSString, ArrayList<DeliveryData>>(), mailSender.mailToDeliver);
                            Mail.clearDeliveryErrors(mailSender.mailToDeliver);
                            return true;
                        }
                    }
                }
            }
        }

        final MailAddress senderAddress = ApplicationData.getAdminAddress(GeneralHelper.applicationData);
        FBMSStringBuilder mailSB = null;

        // Only the first 16384 bytes of the failed mail, counted without its own Return-Path line,
        // are attached; a 40000-byte mail gives bufferLength 16384, a 1200-byte mail gives 1200.
        final int failedMailSize = Mail.getMailSizeWithoutOwnReturnPathLineInBytes(mailSender.mailToDeliver);
        final int bufferLength;
        if (failedMailSize > 16384) {
            bufferLength = 16384;// only copy the first 16 KiB of the old mail to the new one
        } else {
            bufferLength = failedMailSize;
        }

        mailSB = FBMSStringBuilder.construct(3000);
        FBMSByteArrayBuilder dsnMail = FBMSByteArrayBuilder.construct(3000 + bufferLength);

        FBMSString guid = getDSNMailHeadersAndBody(mailSB, senderAddress, senderAddressOfFailedMail, mailSender);

        // The text part is converted to UTF-8 bytes first; the raw bytes of the failed mail are
        // then appended after it.
        FBMSStringBuilder.copyToUTF8(dsnMail, mailSB);
        final MailContent failedMailContent = Mail.getMailContent(mailSender.mailToDeliver);

        // The copy starts at offset getOwnReturnPathLength in the failed mail's buffer, which
        // skips its own Return-Path line.
        FBMSByteArrayBuilder.write(MailContent.getBuffer(failedMailContent), MailContent.getOwnReturnPathLength(failedMailContent), bufferLength, dsnMail);

        // The notification is a new Mail in the SMTP folder, named by the GUID that
        // getDSNMailHeadersAndBody derived from the Date header's time.
        Mail deliveryStatusNotificationMail = Mail.construct(new File(GeneralHelper.smtpFolderPathSep + guid));
        Mail.setMailContent(MailContent.construct(17, dsnMail), deliveryStatusNotificationMail);
        // Zero attempts and a next delivery date of now make the new thread try at once; kind 0
        // routes a failure of this notification into the admin loop check above.
        Mail.setNumberOfDeliveryAttempts(0, deliveryStatusNotificationMail);
        Mail.setNextDeliveryDate(System.currentTimeMillis(), deliveryStatusNotificationMail);
        Mail.setKindOfMail(0, deliveryStatusNotificationMail);
        // The empty sender address matches the empty Return-Path header written for the
        // notification.
        Mail.setSenderAddress(MailAddress.emptyMailAddress, deliveryStatusNotificationMail);
        final MailServiceAccount adminAccount = ApplicationData.getAdminAccount(GeneralHelper.applicationData); // always use "admin" account to deliver info mails
        Mail.setSenderAccount(adminAccount, deliveryStatusNotificationMail);
        Mail.setSMTPAccount(MailServiceAccount.getSMTPAccount(adminAccount), deliveryStatusNotificationMail);
        Mail.setRecipientAccount(recipientAccount, deliveryStatusNotificationMail);

        ArrayList<DeliveryData> recipients = new ArrayList<DeliveryData>();
        // The single recipient is the failed mail's return address. It is queued locally when an
        // account owns it, otherwise under its umlaut domain for remote delivery.
        recipients.add(DeliveryData.construct(recipientAccount, senderAddressOfFailedMail, false));

        if (recipientAccount == null) {
            HashMap<FBMSString, ArrayList<DeliveryData>> nonLocalRecipients = new HashMap<FBMSString, ArrayList<DeliveryData>>();
            nonLocalRecipients.put(MailAddress.getUmlautDomain(senderAddressOfFailedMail), recipients);
            Mail.setNonLocalRecipients(nonLocalRecipients, deliveryStatusNotificationMail);
        } else {
            Mail.setLocalRecipients(recipients, deliveryStatusNotificationMail);
        }

        // Saves and starts the notification's own delivery thread, blocking up to 5 s for its
        // first attempt.
        startMailDeliveryThreadWriteFilesInternal(deliveryStatusNotificationMail);

        // Clearing the failed lists and errors after queuing keeps a later notification for this
        // mail from listing them again.
        Mail.setFailedLocalRecipients(new ArrayList<DeliveryData>(), mailSender.mailToDeliver);
        Mail.setFailedNonLocalRecipients(new HashMap<FBMSString, ArrayList<DeliveryData>>(), mailSender.mailToDeliver);
        Mail.clearDeliveryErrors(mailSender.mailToDeliver);

        return true;
    }

    /**
     * Writes the notification's headers and bilingual plain-text body into mailSB, and returns the
     * GUID made from the same timestamp as the Date header. The body lists failed local then
     * failed non-local recipients, then the recorded errors grouped by domain. It ends with a
     * marker line before the attached copy.
     */
    private static FBMSString getDSNMailHeadersAndBody(final FBMSStringBuilder mailSB, final MailAddress senderAddress,
            final MailAddress returnPathAddress, final MailSender mailSender) {
        // An empty Return-Path gives the notification no address to bounce to.
        mailSB.appendWithCRLF("Return-Path: <>");

        final FBMSString subjectMarker;
        final FBMSString subject;
        final long now = System.currentTimeMillis();
        final FBMSString guid = GeneralHelper.getNewGUID2(now);

        mailSB.append("Date: ");
        GeneralHelper.appendRFC2822DateTimeString(now, mailSB);
        mailSB.appendCRLF();

        if (Mail.getSenderAccount(mailSender.mailToDeliver) != null) {
            subjectMarker = MailServiceAccount.getSubjectMarker(Mail.getSenderAccount(mailSender.mailToDeliver));
        } else {
            subjectMarker = FBMSString.emptyString;
        }
        // The sender account's subject marker, if any, is replaced by "[...]" in the quoted
        // subject.
        if (FBMSString.isEmpty(subjectMarker)) {
            subject = Mail.getDecodedSubject(mailSender.mailToDeliver, mailSender.generalPurposeSB);
        } else {
            subject = Mail.getDecodedSubject(mailSender.mailToDeliver, mailSender.generalPurposeSB).replace(subjectMarker, "[...]");
        }
        // Cleared only after the subject is taken, because getDecodedSubject worked in this same
        // builder.
        mailSender.generalPurposeSB.setLength(0);
        mailSender.generalPurposeSB.append(
                "Zustellung folgender Mail misslang: / Delivery of following mail failed: \"").append(subject).append('"');
        mailSB.append("Subject: ");
        // The prefixed subject is encoded as quoted-printable UTF-8 only if necessary, with tab
        // passed as the folding character.
        GeneralHelper.convertToQuotedPrintableUTF8StringIfNecessaryAndAppend(FBMSStringBuilder.toFBMSString(mailSender.generalPurposeSB), '\t', mailSB);
        mailSB.appendCRLF();

        mailSB.append("From: ").append(GeneralHelper.applicationName).append("-Mailsender <")
                .append(MailAddress.getAsciiAddress(senderAddress)).appendWithCRLF(">");
        mailSB.append("To: <").append(MailAddress.getAsciiAddress(returnPathAddress)).appendWithCRLF(">");

        mailSB.appendWithCRLF("MIME-Version: 1.0");
        // The body is declared as UTF-8 sent unencoded in 8 bits, which matches the copyToUTF8
        // conversion in the caller and the raw attached bytes.
        mailSB.appendWithCRLF("Content-Type: text/plain;\r\n\tcharset=\"utf-8\";\r\nContent-Transfer-Encoding: 8bit");

        // The second CRLF ends the header block, so everything after it is body.
        mailSB.append("Mailer: ").append(GeneralHelper.fullApplicationNameDE).append(' ')
                .appendWithCRLF(now).appendCRLF();

        mailSB.appendWithCRLFAfter78Chars("[DE]: Diese Mail wurde automatisch erstellt vom ")
                .appendWithCRLFAfter78Chars(GeneralHelper.fullApplicationNameDE)
                .appendWithCRLFAfter78Chars(" auf ")
                .appendWithCRLFAfter78Chars(ApplicationData.getUmlautFullyQualifiedHostNameOfSMTPServer(GeneralHelper.applicationData))
                .appendWithCRLFAfter78Chars(".\r\n[EN]: This message was created automatically by ")
                .appendWithCRLFAfter78Chars(GeneralHelper.fullApplicationNameEN)
                .appendWithCRLFAfter78Chars(" on ")
                .appendWithCRLFAfter78Chars(ApplicationData.getUmlautFullyQualifiedHostNameOfSMTPServer(GeneralHelper.applicationData))
                .appendWithCRLFAfter78Chars(".\r\n\r\n");
        // The opening sentence depends on the failed mail's kind: 0 an info mail, 1 an
        // auto-respond mail, 2 an auto-reminder mail, any other value such as -1 a message the
        // user sent.
        switch (Mail.getKindOfMail(mailSender.mailToDeliver)) {
            case 0:
                mailSB.appendWithCRLFAfter78Chars("[DE]: Eine Info-Mail über eine fehlgeschlagene Zustellung (Delivery Status Notification) konnte an folgende Empfänger nicht zugestellt werden:\r\n[EN]: An info mail about a failed delivery (Delivery Status Notification) could not have been delivered to the following recipients:\r\n\r\n");
                break;
            case 1:
                mailSB.appendWithCRLFAfter78Chars("[DE]: Eine Auto-Beantworten-Mail konnte an folgende Empfänger nicht zugestellt werden:\r\n[EN]: An auto respond mail could not have been delivered to the following recipients:\r\n\r\n");
                break;
            case 2:
                mailSB.appendWithCRLFAfter78Chars("[DE]: Eine Auto-Erinnerungs-Mail konnte an folgende Empfänger nicht zugestellt werden:\r\n[EN]: An auto reminder mail could not have been delivered to the following recipients:\r\n\r\n");
                break;
            default:
                mailSB.appendWithCRLFAfter78Chars("[DE]: Eine von Ihnen versendete Nachricht konnte an folgende Empfänger nicht zugestellt werden:\r\n[EN]: A message you sent could not have been delivered to the following recipients:\r\n\r\n");
                break;
        }

        // Failed local recipients are listed first, then the failed non-local ones, one domain
        // list after another.
        for (DeliveryData delData : Mail.getFailedLocalRecipients(mailSender.mailToDeliver)) {
            mailSB.appendWithCRLFAfter78Chars("- ").
                    appendWithCRLFAfter78Chars(MailAddress.getUmlautAddress(DeliveryData.getRecipientAddress(delData)))
                    .appendWithCRLFAfter78Chars("\r\n");
        }

        for (ArrayList<DeliveryData> recipients : Mail.getFailedNonLocalRecipients(mailSender.mailToDeliver).values()) {
            for (DeliveryData delData : recipients) {
                mailSB.appendWithCRLFAfter78Chars("- ").
                        appendWithCRLFAfter78Chars(MailAddress.getUmlautAddress(DeliveryData.getRecipientAddress(delData)))
                        .appendWithCRLFAfter78Chars("\r\n");
            }
        }

        mailSB.appendWithCRLFAfter78Chars("\r\n\r\n");
        mailSB.appendWithCRLFAfter78Chars("[DE]: Der Grund/Die Gründe:\r\n[EN]: The reason(s) why the delivery failed:\r\n");

        // Errors are keyed by domain in a TreeMap, so domains appear in sorted order. Errors
        // stored under the empty domain key get no heading, and empty error strings produce blank
        // lines.
        final TreeMap<FBMSString, ArrayList<FBMSString>> deliveryErrors = Mail.getDeliveryErrors(mailSender.mailToDeliver);
        for (Map.Entry<FBMSString, ArrayList<FBMSString>> entry : deliveryErrors.entrySet()) {
            final FBMSString domain = entry.getKey();
            final ArrayList<FBMSString> domainDeliverErrors = entry.getValue();

            mailSB.appendWithCRLFAfter78Chars("\r\n");
            if (!FBMSString.isEmpty(domain)) {
                mailSB.appendWithCRLFAfter78Chars("- ").appendWithCRLFAfter78Chars(domain).appendWithCRLFAfter78Chars(":\r\n");
            }

            for (FBMSString delError : domainDeliverErrors) {
                if (delError.isEmpty()) {
                    mailSB.appendWithCRLFAfter78Chars("\r\n");
                } else {
                    mailSB.appendWithCRLFAfter78Chars("\t- ").appendWithCRLFAfter78Chars(delError).appendWithCRLFAfter78Chars("\r\n");
                }
            }
        }

        // The copy that follows is the at most 16384 bytes appended by
        // sendDeliveryStatusNotification.
        mailSB.appendWithCRLFAfter78Chars("\r\n\r\n---[DE]: Eine Kopie der Nachricht inklusive aller Header folgt (max. 16 KB)---\r\n---[EN]: A copy of the message including all the headers follows (max. 16 KB)---\r\n\r\n");

        return guid;
    }

    /**
     * Scans the SMTP folder and starts one delivery thread for each ".dd" delivery-data file that
     * loads into a Mail; a file whose load returns null is skipped.
     */
    private static void readInMailsToSend() {
        final File[] deliveryDataFiles = GeneralHelper.absoluteSMTPFolder.listFiles();
        Mail mailToDeliver = null;
        final MailServiceAccount adminAccount = ApplicationData.getAdminAccount(GeneralHelper.applicationData);

        for (File deliveryDataFile : deliveryDataFiles) {
            if (deliveryDataFile.getPath().endsWith(".dd")) {
                mailToDeliver = Mail.getMailToDeliver(deliveryDataFile, adminAccount);
                if (mailToDeliver != null) {
                    startMailDeliveryThreadFilesExist(mailToDeliver);
                }
            }
        }
    }

    /**
     * Marks a local recipient without a mailbox as permanently failed. It logs the case and
     * records a German and an English error without a domain, both with the same timestamp prefix.
     */
    private static void handleLocalRecipientAccountNotFound(final DeliveryData delData, final MailSender mailSender) {
        if (Mail.getSenderAccount(mailSender.mailToDeliver) == null) {
            GeneralHelper.addLogEntry(null, 383, new Object[]{Mail.getMailFile(mailSender.mailToDeliver),
                        MailAddress.getUmlautAddress(DeliveryData.getRecipientAddress(delData))});
        } else {
            GeneralHelper.addLogEntry(null, 386, new Object[]{Mail.getSenderAccount(mailSender.mailToDeliver), Mail.getMailFile(mailSender.mailToDeliver),
                        MailAddress.getUmlautAddress(DeliveryData.getRecipientAddress(delData))});
        }

        mailSender.generalPurposeSB.setLength(0);
        GeneralHelper.appendMailServiceStandardDateTimeString(System.currentTimeMillis(), mailSender.generalPurposeSB);
        // The timestamp is written once and its length kept, so truncating to dateTimeLength
        // before the English text reuses it; with a 19-character timestamp, setLength(19) leaves
        // exactly that prefix.
        final int dateTimeLength = mailSender.generalPurposeSB.length();
        mailSender.generalPurposeSB.append(
                " [DE]: Die lokale Zustellung misslang, da für die Empfängeradresse \"").
                append(MailAddress.getUmlautAddress(DeliveryData.getRecipientAddress(delData))).
                append("\" kein lokales Postfach ermittelt werden konnte. Das ist ein permanenter Fehler für diesen Empfänger.");
        // Both errors use the empty domain key, so they appear without a domain heading in the
        // notification.
        Mail.addDeliveryError(FBMSStringBuilder.toFBMSString(mailSender.generalPurposeSB), FBMSString.emptyString, mailSender.mailToDeliver);
        mailSender.generalPurposeSB.setLength(dateTimeLength);
        mailSender.generalPurposeSB.append(
                " [EN]: The local delivery failed, because a local mailbox could not be found for recipient address \"").
                append(MailAddress.getUmlautAddress(DeliveryData.getRecipientAddress(delData))).
                append("\". This is a permanent error for this recipient.");
        Mail.addDeliveryError(FBMSStringBuilder.toFBMSString(mailSender.generalPurposeSB), FBMSString.emptyString, mailSender.mailToDeliver);

        // The permanent flag makes later passes skip this recipient and makes the completion check
        // move it to the failed list.
        DeliveryData.setPermanentError(true, delData);
    }

    /**
     * Same pattern for an exception while delivering to one local recipient: the recipient, not
     * the whole mail, becomes permanently failed.
     */
    private static void handleLocalDeliveryError(final DeliveryData delData, final Throwable ex, final MailSender mailSender) {
        if (Mail.getSenderAccount(mailSender.mailToDeliver) == null) {
            GeneralHelper.addLogEntry(null, 387,
                    new Object[]{Mail.getMailFile(mailSender.mailToDeliver), DeliveryData.getRecipientAccount(delData), ex});
        } else {
            GeneralHelper.addLogEntry(null, 388, new Object[]{Mail.getSenderAccount(mailSender.mailToDeliver),
                        Mail.getMailFile(mailSender.mailToDeliver), DeliveryData.getRecipientAccount(delData), ex});
        }

        mailSender.generalPurposeSB.setLength(0);
        GeneralHelper.appendMailServiceStandardDateTimeString(System.currentTimeMillis(), mailSender.generalPurposeSB);
        final int dateTimeLength = mailSender.generalPurposeSB.length();
        mailSender.generalPurposeSB.append(
                " [DE]: Ein interner Server-Fehler ist aufgetreten, bei dem Versuch, die Mail lokal an den Empfänger \"").
                append(MailAddress.getUmlautAddress(DeliveryData.getRecipientAddress(delData))).
                append("\" zuzustellen. Dies ist ein permanenter Fehler für diesen Empfänger. Der Fehler: ").append(ex.toString());
        Mail.addDeliveryError(FBMSStringBuilder.toFBMSString(mailSender.generalPurposeSB), FBMSString.emptyString, mailSender.mailToDeliver);
        mailSender.generalPurposeSB.setLength(dateTimeLength);
        mailSender.generalPurposeSB.append(
                " [EN]: An internal server error occured while trying to deliver the mail locally to recipient \"").
                append(MailAddress.getUmlautAddress(DeliveryData.getRecipientAddress(delData))).
                append("\". This is a permanent error for this recipient. The error: ").append(ex.toString());
        Mail.addDeliveryError(FBMSStringBuilder.toFBMSString(mailSender.generalPurposeSB), FBMSString.emptyString, mailSender.mailToDeliver);

        DeliveryData.setPermanentError(true, delData);
    }

    /**
     * Logs a successful local delivery together with the mail size in bytes, counted without its
     * own Return-Path line.
     */
    private static void handleSuccessfulLocalDelivery(final DeliveryData delData, final MailSender mailSender) {
        if (Mail.getSenderAccount(mailSender.mailToDeliver) == null) {
            GeneralHelper.addLogEntry(null, 389, new Object[]{Mail.getMailSizeWithoutOwnReturnPathLineInBytes(mailSender.mailToDeliver),
                        DeliveryData.getRecipientAccount(delData), Mail.getMailFile(mailSender.mailToDeliver)});
        } else {
            GeneralHelper.addLogEntry(null, 390, new Object[]{Mail.getSenderAccount(mailSender.mailToDeliver), Mail.getMailSizeWithoutOwnReturnPathLineInBytes(mailSender.mailToDeliver),
                        DeliveryData.getRecipientAccount(delData), Mail.getMailFile(mailSender.mailToDeliver)});
        }
    }

    /**
     * Called when local delivery failed outside any single recipient; the fatal local flag makes
     * handleFatalDeliveryError move every remaining local recipient to failed.
     */
    private static void handleGeneralLocalDeliveryError(final Throwable ex, final MailSender mailSender) {
        Mail.setFatalLocalDeliveryError(true, mailSender.mailToDeliver);
        if (Mail.getSenderAccount(mailSender.mailToDeliver) == null) {
            GeneralHelper.addLogEntry(null, 391, new Object[]{Mail.getMailFile(mailSender.mailToDeliver), ex});
        } else {
            GeneralHelper.addLogEntry(null, 392, new Object[]{Mail.getSenderAccount(mailSender.mailToDeliver),
                        Mail.getMailFile(mailSender.mailToDeliver), ex});
        }

        mailSender.generalPurposeSB.setLength(0);
        GeneralHelper.appendMailServiceStandardDateTimeString(System.currentTimeMillis(), mailSender.generalPurposeSB);
        final int dateTimeLength = mailSender.generalPurposeSB.length();
        mailSender.generalPurposeSB.append(
                " [DE]: Ein interner Server-Fehler ist aufgetreten, bei dem Versuch, die Mail lokal zuzustellen. Dies ist ein permanenter Fehler für diese Mail. Der Fehler: ").append(ex.toString());
        Mail.addDeliveryError(FBMSStringBuilder.toFBMSString(mailSender.generalPurposeSB), FBMSString.emptyString, mailSender.mailToDeliver);
        mailSender.generalPurposeSB.setLength(dateTimeLength);
        mailSender.generalPurposeSB.append(
                " [EN]: An internal server error occured while trying to deliver the mail locally. This is a permanent error for this mail. The error: ").append(ex.toString());
        Mail.addDeliveryError(FBMSStringBuilder.toFBMSString(mailSender.generalPurposeSB), FBMSString.emptyString, mailSender.mailToDeliver);
    }

    /**
     * Delivers to each local recipient not yet permanently failed and removes each one whose
     * distribution returned. The list is walked from the end so remove(i) never shifts an entry
     * still to be visited.
     */
    private static void deliverMailToLocalRecipients(final MailSender mailSender) {
        DeliveryData delData = null;
        final ArrayList<DeliveryData> localRecipients = Mail.getLocalRecipients(mailSender.mailToDeliver);
        try {
            for (int i = localRecipients.size() - 1; i >= 0; i--) {
                delData = localRecipients.get(i);

                if (!DeliveryData.getPermanentError(delData)) {
                    // A null account means no mailbox has been resolved for this recipient yet.
                    if (DeliveryData.getRecipientAccount(delData) == null) {
                        // For info mails (kind 0), a recipient without an account takes the mail's
                        // recipient account, which sendDeliveryStatusNotification set when queuing
                        // the notification.
                        if (Mail.getKindOfMail(mailSender.mailToDeliver) == 0) {
                            DeliveryData.setRecipientAccount(Mail.getRecipientAccount(mailSender.mailToDeliver), delData);
                        }
                        if (DeliveryData.getRecipientAccount(delData) == null) {
                            handleLocalRecipientAccountNotFound(delData, mailSender);
                            continue;
                        }
                    }

                    try {
                        // Recipient account and auto-response address are fields of the shared
                        // Mail, so they are set right before each distribute call to refer to the
                        // current recipient.
                        Mail.setRecipientAccount(DeliveryData.getRecipientAccount(delData), mailSender.mailToDeliver);
                        Mail.setRecipientAddressForAutoResponse(DeliveryData.getRecipientAddress(delData), mailSender.mailToDeliver);

                        distribute(delData, mailSender);

                        // Reached whenever distribute returned normally, including when handleSpam
                        // or handleNoSpam returned false, so in both cases the recipient counts as
                        // served.
                        localRecipients.remove(i);
                    } catch (Throwable ex) {
                        handleLocalDeliveryError(delData, ex, mailSender);
                    }
                }
            }
        } catch (Throwable ex) {
            // An exception escaping the loop itself, rather than one recipient's delivery, is
            // fatal for all local recipients.
            handleGeneralLocalDeliveryError(ex, mailSender);
        }
    }

    /**
     * Decides whether the mail is spam for the destination account and hands it to handleSpam or
     * handleNoSpam. The success log entry is written only when the chosen handler returns true.
     */
    private static void distribute(final DeliveryData delData, final MailSender mailSender) throws Throwable {
        final MailServiceAccount destinationAccount = DeliveryData.getRecipientAccount(delData);

        final boolean isSpam;
        // Only mails of kind -1 are checked, and only when their sender account is a different
        // object than the destination. Any other kind, and mail to the sender's own account,
        // counts as not spam.
        if (Mail.getKindOfMail(mailSender.mailToDeliver) == -1 && Mail.getSenderAccount(mailSender.mailToDeliver) != destinationAccount) {
            isSpam = Mail.isSpam(
                    true, false,
                    MailServiceAccount.getAllAllowedAddresses(destinationAccount),
                    destinationAccount, mailSender.mailToDeliver,
                    mailSender.generalPurposeSB);
        } else {
            isSpam = false;
        }

        if (isSpam) {
            if (!GeneralHelper.handleSpam(mailSender.mailToDeliver, delData, mailSender.generalPurposeSB)) {
                return;
            }
        } else {
            if (!GeneralHelper.handleNoSpam(mailSender.mailToDeliver, delData, mailSender.generalPurposeSB)) {
                return;
            }
        }

        handleSuccessfulLocalDelivery(delData, mailSender);
    }

    /**
     * For each side whose fatal flag is set, moves every remaining recipient into that side's
     * failed collection, replacing what the failed collection held.
     */
    private static void handleFatalDeliveryError(final MailSender mailSender) {
        if (Mail.getFatalLocalDeliveryError(mailSender.mailToDeliver)) { // move all local recipients to failed...
            Mail.setFailedLocalRecipients(Mail.getLocalRecipients(mailSender.mailToDeliver), mailSender.mailToDeliver);
            Mail.setLocalRecipients(new ArrayList<DeliveryData>(), mailSender.mailToDeliver);
        }
        if (Mail.getFatalNonLocalDeliveryError(mailSender.mailToDeliver)) { // move all non-local recipients to failed...
            Mail.setFailedNonLocalRecipients(Mail.getNonLocalRecipients(mailSender.mailToDeliver), mailSender.mailToDeliver);
            Mail.setNonLocalRecipients(new HashMap<FBMSString, ArrayList<DeliveryData>>(), mailSender.mailToDeliver);
        }
    }

    /**
     * Once attempts are used up, every recipient still pending, local and non-local, becomes
     * failed.
     */
    private static void handleMaximumNumberOfDeliveryAttemptsReached(final MailSender mailSender) {
        if (!Mail.getLocalRecipients(mailSender.mailToDeliver).isEmpty()) { // move all local recipients to failed...

            Mail.setFailedLocalRecipients(Mail.getLocalRecipients(mailSender.mailToDeliver), mailSender.mailToDeliver);
            Mail.setLocalRecipients(new ArrayList<DeliveryData>(), mailSender.mailToDeliver);
        }

        if (!Mail.getNonLocalRecipients(mailSender.mailToDeliver).isEmpty()) { // move all non-local recipients to failed...
            Mail.setFailedNonLocalRecipients(Mail.getNonLocalRecipients(mailSender.mailToDeliver), mailSender.mailToDeliver);
            Mail.setNonLocalRecipients(new HashMap<FBMSString, ArrayList<DeliveryData>>(), mailSender.mailToDeliver);
        }
    }

    /**
     * Below the attempt limit only permanently failed recipients are moved. For each domain they
     * leave the pending list for a failed list under the same key, and local ones are moved
     * likewise. Returns true if any recipient was moved.
     */
    private static boolean handleMaximumNumberOfDeliveryAttemptsNotReached(final MailSender mailSender) {
        boolean sendDSN;
        sendDSN = false;

        // remove all nonlocal permanent failed destinations and mark them as failed
        ArrayList<DeliveryData> recipients = null;
        DeliveryData delData = null;
        ArrayList<DeliveryData> failedRecipients = null;
        for (Map.Entry<FBMSString, ArrayList<DeliveryData>> entry : Mail.getNonLocalRecipients(mailSender.mailToDeliver).entrySet()) {
            recipients = entry.getValue();
            failedRecipients = new ArrayList<DeliveryData>();

            for (int i = recipients.size() - 1; i >= 0; i--) {
                delData = recipients.get(i);

                if (DeliveryData.getPermanentError(delData)) {
                    failedRecipients.add(delData);
                    sendDSN = true;
                    recipients.remove(i);
                }
            }

            if (!failedRecipients.isEmpty()) {
                // A domain's failed list replaces any list already stored under that key in the
                // failed map.
                Mail.getFailedNonLocalRecipients(mailSender.mailToDeliver).put(entry.getKey(), failedRecipients);
            }
        }

        // remove all local permanent failed destinations and mark them as failed
        failedRecipients = new ArrayList<DeliveryData>();
        // Walked from the end so removing by index keeps the remaining indices valid.
        for (int i = Mail.getLocalRecipients(mailSender.mailToDeliver).size() - 1; i >= 0; i--) {
            delData = Mail.getLocalRecipients(mailSender.mailToDeliver).get(i);

            if (DeliveryData.getPermanentError(delData)) {
                failedRecipients.add(delData);
                sendDSN = true;
                Mail.getLocalRecipients(mailSender.mailToDeliver).remove(i);
            }
        }

        if (!failedRecipients.isEmpty()) {
            Mail.setFailedLocalRecipients(failedRecipients, mailSender.mailToDeliver);
        }

        return sendDSN;
    }

    /**
     * Logs an exception thrown while composing or queuing the notification, with the message id
     * chosen by whether a sender account exists.
     */
    private static void handleErrorOnSendDeliveryStatusNotification(final Throwable ex, final MailSender mailSender) {
        if (Mail.getSenderAccount(mailSender.mailToDeliver) == null) {
            GeneralHelper.addLogEntry(null, 357, new Object[]{Mail.getMailFile(mailSender.mailToDeliver), ex});
        } else {
            GeneralHelper.addLogEntry(null, 358, new Object[]{Mail.getSenderAccount(mailSender.mailToDeliver),
                        Mail.getMailFile(mailSender.mailToDeliver), ex});
        }
    }

    /**
     * Logs that no recipient remains and deletes the mail's files.
     */
    private static void handleNoMoreRecipients(final MailSender mailSender) {
        if (Mail.getSenderAccount(mailSender.mailToDeliver) == null) {
            GeneralHelper.addLogEntry(null, 486, new Object[]{Mail.getMailFile(mailSender.mailToDeliver)});
        } else {
            GeneralHelper.addLogEntry(null, 489, new Object[]{Mail.getSenderAccount(mailSender.mailToDeliver),
                        Mail.getMailFile(mailSender.mailToDeliver)});
        }

        Mail.deleteMailIfDeliveryDataNotNull(mailSender.mailToDeliver);
    }

    /**
     * Schedules the next attempt at now plus the configured retry interval and saves the updated
     * delivery data. A save failure is kept in persistenceException instead of stopping the
     * thread.
     */
    private static void handleSetNextDeliveryDateAndSave(final MailSender mailSender) {
        Mail.setNextDeliveryDate(System.currentTimeMillis() + ApplicationData.getMailSendRetryIntervallInMilliseconds(GeneralHelper.applicationData), mailSender.mailToDeliver);

        try {
            Mail.createAndAppendDeliveryData(mailSender.mailToDeliver, mailSender.generalPurposeSB);
        } catch (Throwable thValue) {
            // startMailDeliveryThreadWriteFiles rethrows this after it has written the mail files.
            mailSender.persistenceException = thValue;
        }

        if (Mail.getSenderAccount(mailSender.mailToDeliver) == null) {
            GeneralHelper.addLogEntry(null, 490, new Object[]{Mail.getMailFile(mailSender.mailToDeliver),
                        GeneralHelper.getMailServiceStandardDateTimeString(Mail.getNextDeliveryDate(mailSender.mailToDeliver))});
        } else {
            GeneralHelper.addLogEntry(null, 496, new Object[]{Mail.getSenderAccount(mailSender.mailToDeliver),
                        Mail.getMailFile(mailSender.mailToDeliver), GeneralHelper.getMailServiceStandardDateTimeString(Mail.getNextDeliveryDate(mailSender.mailToDeliver))});
        }
    }

    /**
     * Decides what happens to a mail after an incomplete pass; returns true when the mail is
     * finished and deleted, false when it stays queued. It logs the collected errors and moves
     * fatal, exhausted or permanently failed recipients to failed. If anything was moved it sends
     * one notification. It then deletes the mail if nothing is pending, or schedules the next
     * attempt.
     */
    private static boolean handleMailNotCompletelyDelivered(final MailSender mailSender) {
        // collect all non-empty delivery errors for the log entry
        mailSender.generalPurposeSB.setLength(0);
        // The log text starts with a line separator so each non-empty error follows on its own "-
        // " line.
        mailSender.generalPurposeSB.appendLineSeparator();
        final TreeMap<FBMSString, ArrayList<FBMSString>> deliveryErrors = Mail.getDeliveryErrors(mailSender.mailToDeliver);
        for (ArrayList<FBMSString> domainDeliverErrors : deliveryErrors.values()) {
            for (FBMSString deliveryError : domainDeliverErrors) {
                if (deliveryError.isEmpty()) {
                    continue; // filters empty message errors
                }
                mailSender.generalPurposeSB.append("- ").appendLine(deliveryError);
            }
        }

        if (Mail.getSenderAccount(mailSender.mailToDeliver) == null) {
            GeneralHelper.addLogEntry(null, 494, new Object[]{Mail.getNumberOfDeliveryAttempts(mailSender.mailToDeliver),
                        ApplicationData.getMaximumNumberOfDeliveryAttempts(GeneralHelper.applicationData), Mail.getMailFile(mailSender.mailToDeliver),
                        FBMSStringBuilder.toFBMSString(mailSender.generalPurposeSB)});
        } else {
            GeneralHelper.addLogEntry(null, 495, new Object[]{Mail.getSenderAccount(mailSender.mailToDeliver),
                        Mail.getNumberOfDeliveryAttempts(mailSender.mailToDeliver),
                        ApplicationData.getMaximumNumberOfDeliveryAttempts(GeneralHelper.applicationData),
                        Mail.getMailFile(mailSender.mailToDeliver), FBMSStringBuilder.toFBMSString(mailSender.generalPurposeSB)});
        }

        boolean sendDSN = false;

        // Fatal flags and the attempt limit are checked independently, so both can add to the
        // failed lists in one call.
        if (Mail.getFatalNonLocalDeliveryError(mailSender.mailToDeliver) || Mail.getFatalLocalDeliveryError(mailSender.mailToDeliver)) {
            handleFatalDeliveryError(mailSender);
            sendDSN = true;
        }

        if (Mail.getNumberOfDeliveryAttempts(mailSender.mailToDeliver) >= ApplicationData.getMaximumNumberOfDeliveryAttempts(GeneralHelper.applicationData)) {
            handleMaximumNumberOfDeliveryAttemptsReached(mailSender);
            sendDSN = true;
        } else {
            // A non-empty map of permanent errors by domain also calls for a notification, and
            // those recipients are moved before single permanently failed recipients are
            // collected.
            if (!Mail.getPermanentDeliveryErrorsByDomain(mailSender.mailToDeliver).isEmpty()) {
                Mail.movePermanentFailedNonLocalRecipientsToFailed(mailSender.mailToDeliver);
                sendDSN = true;
            }

            // The helper is called first so it runs even when sendDSN is already true; with the
            // operands swapped, short-circuit evaluation would skip it.
            sendDSN = handleMaximumNumberOfDeliveryAttemptsNotReached(mailSender) || sendDSN;
        }

        // A mail for one local recipient without a mailbox shows the path: the flagged recipient
        // moves to failed here, a notification is sent, nothing is pending, and the mail is
        // deleted with true returned.
        if (sendDSN) {
            try {
                Mail.updateAllRecipients(mailSender.mailToDeliver);
                // A false or thrown result returns false before the next delivery date is changed
                // or saved, and the mail stays queued.
                if (!sendDeliveryStatusNotification(mailSender)) {
                    return false; // do not delete mail, if there was an error in composing the Info-Mail, saving the Info-Mail, or while sending the delivery status notification
                }
            } catch (Throwable ex) {
                handleErrorOnSendDeliveryStatusNotification(ex, mailSender);
                return false; // do not delete mail, if there was an error in composing the Info-Mail, saving the Info-Mail, or while sending the delivery status notification
            }
        }

        // check if mail is fully delivered
        if (Mail.getLocalRecipients(mailSender.mailToDeliver).isEmpty() && Mail.getNonLocalRecipients(mailSender.mailToDeliver).isEmpty()) {
            handleNoMoreRecipients(mailSender);
            return true;
        } else {
            // At least one recipient is pending, so a new attempt is scheduled; returning false
            // keeps mailToDeliver set, so a waiting starter writes the mail files.
            handleSetNextDeliveryDateAndSave(mailSender);
            return false;
        }
    }

    /**
     * Collects MX servers for the domain and each parent domain down to the last two labels;
     * "a.b.c.d" is looked up as "a.b.c.d", "b.c.d" and "c.d". If the domain itself has no MX
     * records, the domain is added as a server host, so the result holds at least one entry.
     */
    private static TreeSet<SMTPServer> getSMTPServersByDomain(final FBMSString dom, final FBMSStringBuilder sb) {
        // collect the domain and its parent domains (without the last label) for the MX lookup
        final ArrayList<FBMSString> doms = new ArrayList<FBMSString>();
        doms.add(dom);

        int index = 0;
        int nextIndex = 0;

        index = dom.indexOf('.', index + 1);
        while (true) {
            if ((nextIndex = dom.indexOf('.', index + 1)) < 0) {
                break;
            }

            doms.add(dom.substring(index + 1));
            index = nextIndex;
        }

        final TreeSet<SMTPServer> mxServers = new TreeSet<SMTPServer>();
        HashSet<Object> foundMXServers = null;
        for (int i = 0; i < doms.size(); i++) {
            // Order and de-duplication of the servers follow SMTPServer's ordering in the TreeSet.
            foundMXServers = GeneralHelper.getMXLookup(doms.get(i), sb);

            if (i == 0 && foundMXServers.isEmpty()) {
                final SMTPServer smtpServer = SMTPServer.construct(0, dom);
                mxServers.add(smtpServer);
            } else {
                for (Object o : foundMXServers) {
                    mxServers.add((SMTPServer)o);
                }
            }
        }

        return mxServers;
    }

    /**
     * Records that one server host of a domain could not be resolved. permanentError, true when it
     * was the domain's only server, selects texts that fail all of the domain's recipients instead
     * of continuing with the next server. Errors are stored under the domain key so a later
     * success for that domain removes them.
     */
    private static void handleHostNotResolvableDirect(final FBMSString domain, final SMTPServer smtpServer,
            final boolean permanentError, final MailSender mailSender) {
        final FBMSString info;
        if (permanentError) {
            info = GeneralHelper.getTextInLanguage(null, 449, new Object[]{domain});
        } else {
            info = GeneralHelper.getTextInLanguage(null, 491, null);
        }

        GeneralHelper.addLogEntry(null, 488,
                new Object[]{Mail.getSenderAccount(mailSender.mailToDeliver), smtpServer, Mail.getMailFile(mailSender.mailToDeliver), info});
        mailSender.generalPurposeSB.setLength(0);
        GeneralHelper.appendMailServiceStandardDateTimeString(System.currentTimeMillis(), mailSender.generalPurposeSB);
        final int dateTimeLength = mailSender.generalPurposeSB.length();
        mailSender.generalPurposeSB.append(
                " [DE]: SMTP-Server \"").append(smtpServer.toString()).append(
                "\" konnte auf keine IP-Adresse aufgelöst werden, um die Mail zu versenden.");
        if (permanentError) {
            mailSender.generalPurposeSB.append(" Dies ist ein permanenter Fehler für alle Empfänger der Domain \"").append(domain).append("\".");
        } else {
            mailSender.generalPurposeSB.append(" Fahre mit dem Versand der Mail über den nächsten SMTP-Server fort...");
        }
        Mail.addDeliveryError(FBMSStringBuilder.toFBMSString(mailSender.generalPurposeSB), domain, mailSender.mailToDeliver);
        mailSender.generalPurposeSB.setLength(dateTimeLength);
        mailSender.generalPurposeSB.append(
                " [EN]: SMTP server \"").append(smtpServer.toString()).append(
                "\" could not have been resolved to an IP address in order to send the mail.");
        if (permanentError) {
            mailSender.generalPurposeSB.append(" This is a permanent error for all recipients of domain \"").append(domain).append("\".");
        } else {
            mailSender.generalPurposeSB.append(" Continue mail sending via the next SMTP server...");
        }
        Mail.addDeliveryError(FBMSStringBuilder.toFBMSString(mailSender.generalPurposeSB), domain, mailSender.mailToDeliver);
    }

    /**
     * Delivers to remote recipients domain by domain through the domain's mail exchangers on port
     * 25, the standard SMTP port. Every address of every server is tried until the domain's
     * recipient list is empty. Pending domains become the mail's new non-local recipients; a
     * domain whose every try ended in a permanent error is marked permanently failed.
     */
    private static void sendDirect(final MailSender mailSender) {
        TreeSet<SMTPServer> smtpServers = null;
        final HashMap<FBMSString, ArrayList<DeliveryData>> nonLocalRecipients = Mail.getNonLocalRecipients(mailSender.mailToDeliver);
        // Built from scratch: domains with an empty recipient list are skipped and never enter it,
        // and served domains are removed, so it ends up holding only domains that still need
        // delivery.
        final HashMap<FBMSString, ArrayList<DeliveryData>> nonLocalRecipientsStillToSendTo = new HashMap<FBMSString, ArrayList<DeliveryData>>();
        final SMTPClient smtpClient = new SMTPClient();
        int numberOfDomainSendAttempts;
        int numberOfPermanentErrors;

        // for each domain do...
        FBMSString currentSMTPServerHostName = null;
        FBMSString domain = null;
        ArrayList<DeliveryData> domainRecipients = null;
        HashSet<Object> ipAdresses = null;
        for (Map.Entry<FBMSString, ArrayList<DeliveryData>> entry : nonLocalRecipients.entrySet()) {
            domainRecipients = entry.getValue();

            if (domainRecipients == null || domainRecipients.isEmpty()) {
                continue; // no recipient found for given domain, so continue with next domain
            }

            domain = entry.getKey();
            smtpServers = getSMTPServersByDomain(domain, mailSender.generalPurposeSB);
            numberOfDomainSendAttempts = 0;
            numberOfPermanentErrors = 0;

            // for each SMTP server... continue sending as long as mail is not delivered for the whole domain
            for (SMTPServer smtpServer : smtpServers) {
                // determine all IP-addresses by host name of current mail exchange server
                currentSMTPServerHostName = SMTPServer.getHostName(smtpServer);
                ipAdresses = GeneralHelper.getIPAdressesByHostName(currentSMTPServerHostName, mailSender.generalPurposeSB);

                // An unresolvable host counts as both an attempt and a permanent error, whether or
                // not it was the only server.
                if (ipAdresses.isEmpty()) { // if host lookup returned no IP-address, log error and continue with next mail exchange
                    handleHostNotResolvableDirect(domain, smtpServer, smtpServers.size() == 1, mailSender);
                    numberOfDomainSendAttempts++;
                    numberOfPermanentErrors++;
                    nonLocalRecipientsStillToSendTo.put(domain, domainRecipients);
                } else {
                    // for each IP-address do... continue sending as long as mail is not delivered for the whole domain
                    for (Object ipAddress : ipAdresses) {
                        numberOfDomainSendAttempts++;

                        // callSendMailDirect returns the recipients still not served, and that
                        // shorter list is what the next address or server is tried with.
                        domainRecipients = SMTPClient.callSendMailDirect(mailSender.mailToDeliver, domain, domainRecipients,
                                currentSMTPServerHostName, (IPAddress)ipAddress, 25, smtpClient, mailSender.generalPurposeSB);

                        if (domainRecipients.isEmpty()) {
                            GeneralHelper.addLogEntry(null, 487,
                                    new Object[]{Mail.getSenderAccount(mailSender.mailToDeliver), domain, smtpServer, ipAddress.toString(),
                                        25, Mail.getMailFile(mailSender.mailToDeliver)});
                            // Clearing the domain's earlier errors, such as an unresolvable
                            // server, keeps them out of a notification about other domains.
                            nonLocalRecipientsStillToSendTo.remove(domain);
                            Mail.removeDeliveryErrors(domain, mailSender.mailToDeliver);

                            break; // mail does not have to be sent to any more IP-addresses of current mail exchange, because mail was successfully sent
                        } else {
                            nonLocalRecipientsStillToSendTo.put(domain, domainRecipients);
                            // The permanent-error flag is read from the reused client and refers
                            // to its last call.
                            if (SMTPClient.getPermanentError(smtpClient)) {
                                numberOfPermanentErrors++;
                            }
                        }
                    }

                    if (domainRecipients.isEmpty()) {
                        break; // mail does not have to be sent to any more mail exchanges of current domain, because mail was successfully sent
                    }
                }
            }

            // Two servers, the first unresolvable (1 attempt, 1 permanent) and the second with two
            // addresses both refusing permanently (3 attempts, 3 permanent), mark the domain
            // permanent. One temporary failure among them gives 3 against 2 and leaves the domain
            // for a retry.
            if (numberOfDomainSendAttempts == numberOfPermanentErrors) {
                Mail.setPermanentDeliveryErrorOfDomain(domain, mailSender.mailToDeliver);
            }
        }

        Mail.setNonLocalRecipients(nonLocalRecipientsStillToSendTo, mailSender.mailToDeliver);

        // Logged only when no domain is left pending.
        if (nonLocalRecipientsStillToSendTo.isEmpty()) { // the mail was sent completely
            GeneralHelper.addLogEntry(null, 483, new Object[]{Mail.getSenderAccount(mailSender.mailToDeliver),
                        Mail.getMailFile(mailSender.mailToDeliver)});
        }
    }

    /**
     * The configured relay host could not be resolved. Errors are recorded without a domain, and
     * the fatal non-local flag makes the completion check fail all remote recipients.
     */
    private static void handleHostNotResolvableViaCertain(final MailSender mailSender) {
        GeneralHelper.addLogEntry(null, 516,
                new Object[]{Mail.getSenderAccount(mailSender.mailToDeliver), SMTPAccount.getSMTPServer(Mail.getSMTPAccount(mailSender.mailToDeliver)),
                    Mail.getMailFile(mailSender.mailToDeliver)});

        mailSender.generalPurposeSB.setLength(0);
        GeneralHelper.appendMailServiceStandardDateTimeString(System.currentTimeMillis(), mailSender.generalPurposeSB);
        final int dateTimeLength = mailSender.generalPurposeSB.length();
        mailSender.generalPurposeSB.append(
                " [DE]: SMTP-Server \"").append(SMTPAccount.getSMTPServer(Mail.getSMTPAccount(mailSender.mailToDeliver))).append(
                "\" konnte auf keine IP-Adresse aufgelöst werden, um die Mail zu versenden. Dies ist ein permanenter Fehler für diese Mail.");
        Mail.addDeliveryError(FBMSStringBuilder.toFBMSString(mailSender.generalPurposeSB), FBMSString.emptyString, mailSender.mailToDeliver);
        mailSender.generalPurposeSB.setLength(dateTimeLength);
        mailSender.generalPurposeSB.append(
                " [EN]: SMTP server \"").append(SMTPAccount.getSMTPServer(Mail.getSMTPAccount(mailSender.mailToDeliver))).append(
                "\" could not have been resolved to an IP address in order to send the mail. This is a permanent error for this mail.");
        Mail.addDeliveryError(FBMSStringBuilder.toFBMSString(mailSender.generalPurposeSB), FBMSString.emptyString, mailSender.mailToDeliver);

        Mail.setFatalNonLocalDeliveryError(mailSender.mailToDeliver);
    }

    /**
     * Sends remote recipients through the SMTP account's configured server, trying its resolved
     * addresses in turn. Success is detected by the mail's non-local recipient map being empty
     * after a call. A fatal flag set during a call stops the loop, and if every try ended in a
     * permanent error the fatal non-local flag is set.
     */
    private static void sendViaCertainSMTPServer(final MailSender mailSender) {
        final SMTPClient smtpClient = new SMTPClient();
        int numberOfSendAttempts;
        int numberOfPermanentErrors;

        // determine all IP-addresses of the configured SMTP server
        final HashSet<Object> ipAdresses = GeneralHelper.getIPAdressesByHostName(
                SMTPAccount.getSMTPServer(Mail.getSMTPAccount(mailSender.mailToDeliver)),
                mailSender.generalPurposeSB);

        if (ipAdresses.isEmpty()) { // if host lookup returned no IP-address, log error
            handleHostNotResolvableViaCertain(mailSender);
            return;
        }

        numberOfSendAttempts = 0;
        numberOfPermanentErrors = 0;

        // for each IP-address do... continue sending as long as there is no hard error
        for (Object ipAddress : ipAdresses) {
            numberOfSendAttempts++;

            SMTPClient.callSendMailViaCertainSMTPServer(
                    mailSender.mailToDeliver,
                    Mail.getSMTPAccount(mailSender.mailToDeliver),
                    (IPAddress)ipAddress,
                    smtpClient, mailSender.generalPurposeSB);

            // The send call reports success through the mail itself: the non-local map is empty
            // once every remote recipient was accepted.
            if (Mail.getNonLocalRecipients(mailSender.mailToDeliver).isEmpty()) {
                GeneralHelper.addLogEntry(null, 479,
                        new Object[]{Mail.getSenderAccount(mailSender.mailToDeliver), SMTPAccount.getSMTPServer(Mail.getSMTPAccount(mailSender.mailToDeliver)),
                            ipAddress.toString(), SMTPAccount.getSMTPPort(Mail.getSMTPAccount(mailSender.mailToDeliver)),
                            Mail.getMailFile(mailSender.mailToDeliver)});

                return; // mail does not have to be sent to any more IP-addresses, because mail was successfully sent to SMTP-Server
            } else if (Mail.getFatalNonLocalDeliveryError(mailSender.mailToDeliver)) {
                return;
            } else if (SMTPClient.getPermanentError(smtpClient)) {
                numberOfPermanentErrors++;
            }
        }

        // Three addresses that all gave permanent errors yield 3 == 3 and the fatal flag; two
        // permanent and one temporary leave the mail for a retry.
        if (numberOfSendAttempts == numberOfPermanentErrors) {
            Mail.setFatalNonLocalDeliveryError(mailSender.mailToDeliver);
        }
    }

    /**
     * Remote delivery needs a sender account. Without one an error is recorded and all remote
     * recipients are failed through the fatal flag.
     */
    private static void handleSenderAccountNull(final MailSender mailSender) {
        GeneralHelper.addLogEntry(null, 394, new Object[]{MailAddress.getUmlautAddress(Mail.getSenderAddress(mailSender.mailToDeliver)),
                    Mail.getMailFile(mailSender.mailToDeliver)});

        mailSender.generalPurposeSB.setLength(0);
        GeneralHelper.appendMailServiceStandardDateTimeString(System.currentTimeMillis(), mailSender.generalPurposeSB);
        final int dateTimeLength = mailSender.generalPurposeSB.length();
        mailSender.generalPurposeSB.append(
                " [DE]: Das Senderkonto konnte nicht ermittelt werden für Absenderadresse \"").
                append(MailAddress.getUmlautAddress(Mail.getSenderAddress(mailSender.mailToDeliver))).append("\". Das ist ein permanenter Fehler für diese Mail.");
        Mail.addDeliveryError(FBMSStringBuilder.toFBMSString(mailSender.generalPurposeSB), FBMSString.emptyString, mailSender.mailToDeliver);
        mailSender.generalPurposeSB.setLength(dateTimeLength);
        mailSender.generalPurposeSB.append(
                " [EN]: The sender account could not be found for sender address \"").
                append(MailAddress.getUmlautAddress(Mail.getSenderAddress(mailSender.mailToDeliver))).append("\". This is a permanent error for this mail.");
        Mail.addDeliveryError(FBMSStringBuilder.toFBMSString(mailSender.generalPurposeSB), FBMSString.emptyString, mailSender.mailToDeliver);

        Mail.setFatalNonLocalDeliveryError(mailSender.mailToDeliver);
    }

    /**
     * Any exception from remote delivery is recorded as a bilingual error and makes the whole
     * non-local side fatal.
     */
    private static void handleErrorOnDeliverMailToNonLocalRecipients(final Throwable ex, final MailSender mailSender) {
        GeneralHelper.addLogEntry(null, 398, new Object[]{Mail.getSenderAccount(mailSender.mailToDeliver), Mail.getMailFile(mailSender.mailToDeliver), ex});

        mailSender.generalPurposeSB.setLength(0);
        GeneralHelper.appendMailServiceStandardDateTimeString(System.currentTimeMillis(), mailSender.generalPurposeSB);
        final int dateTimeLength = mailSender.generalPurposeSB.length();
        mailSender.generalPurposeSB.append(
                " [DE]: Ein interner Server-Fehler ist aufgetreten, bei dem Versuch, die Mail nicht-lokal zuzustellen. Dies ist ein permanenter Fehler für diese Mail. Der Fehler: ").append(ex.toString());
        Mail.addDeliveryError(FBMSStringBuilder.toFBMSString(mailSender.generalPurposeSB), FBMSString.emptyString, mailSender.mailToDeliver);
        mailSender.generalPurposeSB.setLength(dateTimeLength);
        mailSender.generalPurposeSB.append(
                " [EN]: An internal server error occured while trying to deliver the mail non-locally. This is a permanent error for this mail. The error: ").append(ex.toString());
        Mail.addDeliveryError(FBMSStringBuilder.toFBMSString(mailSender.generalPurposeSB), FBMSString.emptyString, mailSender.mailToDeliver);

        Mail.setFatalNonLocalDeliveryError(mailSender.mailToDeliver);
    }

    /**
     * Dispatches remote delivery. No SMTP account, or one not set to use a fixed server, means
     * direct delivery to the domains' mail exchangers; otherwise the configured server is used.
     */
    private static void deliverMailToNonLocalRecipients(final MailSender mailSender) {
        try {
            final MailServiceAccount senderAccount = Mail.getSenderAccount(mailSender.mailToDeliver);

            if (senderAccount == null) {
                handleSenderAccountNull(mailSender);
                return;
            }

            final SMTPAccount smtpAccount = Mail.getSMTPAccount(mailSender.mailToDeliver);
            if (smtpAccount == null) {
                sendDirect(mailSender);
            } else if (SMTPAccount.getSendMailsViaCertainSMTPServer(smtpAccount)) { // uses the given smtp server to send the mail
                sendViaCertainSMTPServer(mailSender);
            } else {
                sendDirect(mailSender);
            }
        } catch (Throwable ex) {
            handleErrorOnDeliverMailToNonLocalRecipients(ex, mailSender);
        }
    }
}
