package mailservice;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Sitzung eines Web-Service-Clients / web service session of a WebServiceClient login.
 * Holds the account, the session ID, the last access time and the notifications that wait for the client's notify request.
 */
public class Session {

	/** all open sessions: session ID -> session */
	private static final HashMap<FBMSString, Session> sessions = new HashMap<FBMSString, Session>();

	private FBMSString sessionID;

	private MailServiceAccount account;

	private long lastAccessTime;

	private boolean closed = false;

	/** deflated notify responses not fetched yet; also the monitor the notify request waits on */
	private final LinkedList<ByteBuffer> pendingNotifications = new LinkedList<ByteBuffer>();

	/**
	 * creates a new session with a new session ID and registers it with the account
	 */
	public static Session construct(MailServiceAccount account) {
		Session session = new Session();
		session.sessionID = GeneralHelper.getNewGUID2();
		session.account = account;
		session.lastAccessTime = System.currentTimeMillis();
		synchronized (sessions) {
			sessions.put(session.sessionID, session);
		}
		MailServiceAccount.addSession(session, account);
		return session;
	}

	/**
	 * @return the open session with this ID (its last access time is updated) or null if unknown, closed or timed out;
	 * timed out sessions are closed here
	 */
	public static Session getSession(FBMSString sessionID) {
		if (sessionID == null) {
			return null;
		}
		long now = System.currentTimeMillis();
		int timeout = ApplicationData.getSessionTimeoutWebServiceInMilliseconds(GeneralHelper.applicationData);
		ArrayList<Session> timedOutSessions = new ArrayList<Session>();
		Session session;
		synchronized (sessions) {
			if (timeout > 0) {
				for (Session currentSession : sessions.values()) {
					if (now - currentSession.lastAccessTime > timeout) {
						timedOutSessions.add(currentSession);
					}
				}
			}
			session = sessions.get(sessionID);
			if (session != null && !timedOutSessions.contains(session)) {
				session.lastAccessTime = now;
			}
		}
		// outside the lock of the map (order of locks: account sessions, then the map)
		for (Session timedOutSession : timedOutSessions) {
			closeSession(timedOutSession);
		}
		if (session == null || timedOutSessions.contains(session) || getIsClosed(session)) {
			return null;
		}
		return session;
	}

	public static FBMSString getSessionID(Session session) {
		return session.sessionID;
	}

	public static MailServiceAccount getAccount(Session session) {
		return session.account;
	}

	public static boolean getIsClosed(Session session) {
		synchronized (session.pendingNotifications) {
			return session.closed;
		}
	}

	/**
	 * hands a notification (a deflated notify response, shared by all sessions: it is not changed) to the session;
	 * a waiting notify request is woken, otherwise it is kept until the next notify request
	 */
	public static void callNotify(ByteBuffer notifyContent, Session session) {
		synchronized (session.pendingNotifications) {
			if (session.closed) {
				return;
			}
			session.pendingNotifications.add(notifyContent);
			session.pendingNotifications.notifyAll();
		}
	}

	/**
	 * waits up to maxWaitInMilliseconds for a notification
	 * @return the next notification or null if none arrived in time or the session has been closed (see getIsClosed)
	 */
	public static ByteBuffer waitForNotification(long maxWaitInMilliseconds, Session session) throws Throwable {
		long end = System.currentTimeMillis() + maxWaitInMilliseconds;
		synchronized (session.pendingNotifications) {
			while (!session.closed && session.pendingNotifications.isEmpty()) {
				long toWait = end - System.currentTimeMillis();
				if (toWait <= 0) {
					return null;
				}
				session.pendingNotifications.wait(toWait);
			}
			if (session.closed) {
				return null;
			}
			return session.pendingNotifications.removeFirst();
		}
	}

	/**
	 * logout / timeout: removes the session from its account and closes it
	 */
	public static void closeSession(Session session) {
		MailServiceAccount.removeSession(session, session.account);
		closeSession2(session);
	}

	/**
	 * closes the session (admin cancel, account deleted, logout): it is no longer valid and a waiting notify request is answered;
	 * the caller removes it from the account's sessions
	 */
	public static void closeSession2(Session session) {
		synchronized (session.pendingNotifications) {
			session.closed = true;
			session.pendingNotifications.clear();
			session.pendingNotifications.notifyAll();
		}
		synchronized (sessions) {
			sessions.remove(session.sessionID);
		}
	}
}
