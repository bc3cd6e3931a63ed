/*
 * Keeps an in-memory map from session id to Session, where each session's parameters can be saved
 * to a file in the session directory named after its id. The constructor starts a daemon thread
 * that sweeps once a minute. Each sweep refreshes each session's activity time from its file and
 * removes sessions that have timed out and are not busy, running an optional callback and deleting
 * the session's temporary directory. Callers bracket work on a session with checkinSession and
 * checkoutSession, which use the Session monitor and its busy flag to give one caller at a time
 * the session. Where both locks are taken, the map is locked before the session. newSessionManager
 * builds an instance from DataSet settings and reloads the sessions found on disk.
 */
package lib.serv;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import lib.util.DataSet;
import lib.util.Util;

/*
 * 'SessionManager' is a class for session management. If you want to change timeout
 * value of session, please set 'HTTP_SESSION_TIMEOUT'.
 * <pre>
 * DataSet (optional)
 * #------------------------------------------------------------------------------
 * # HTTP_SESSION_DIRECTORY
 * # This parameter specifies path of the session directory.
 * # If you run multiple applications in one server, please specify each session
 * # directory (application specific directory).
 * # --example
 * # /usr/local/apps/AP1/SESSION
 * #------------------------------------------------------------------------------
 * HTTP_SESSION_DIRECTORY={/usr/local/apps/AP1/SESSION}
 *
 * #------------------------------------------------------------------------------
 * # HTTP_SESSION_TEMPORARY_DIRECTORY
 * #------------------------------------------------------------------------------
 * HTTP_SESSION_TEMPORARY_DIRECTORY={}
 *
 * #------------------------------------------------------------------------------
 * # HTTP_SESSION_TIMEOUT
 * # This field means session timeout. If a client does not access application
 * # within the period, his/her session is removed.
 * # --example
 * # 10 minutes (600000 milli-seconds)
 * # 30 minutes (1800000 milli-seconds)
 * #------------------------------------------------------------------------------
 * HTTP_SESSION_TIMEOUT={1800000}
 *
 * #------------------------------------------------------------------------------
 * # HTTP_SESSION_CHECKIN_TIMEOUT
 * # --example
 * # 10 seconds
 * #------------------------------------------------------------------------------
 * HTTP_SESSION_CHECKIN_TIMEOUT={10}
 *
 * #------------------------------------------------------------------------------
 * # PARAM_NAME_SESSION_ID
 * # This parameter is variable name of 'session id'.
 * # Sometimes application system sets session id to HTTP parameter.
 * # This parameter is variable name of session id.
 * #------------------------------------------------------------------------------
 * PARAM_NAME_SESSION_ID={SID}
 * </pre> 
 * or property variables.
 */
public class SessionManager
{
    // constant {{{
    /** this is a DataSet field name for specifying directory of session management (This means server side) */
    public static final String HTTP_SESSION_DIRECTORY = "HTTP_SESSION_DIRECTORY";
    /**
     * DataSet field name for the root under which createTemporaryFile makes one subdirectory per
     * session id; when it is null or empty, no temporary files are made or cleaned.
     */
    public static final String HTTP_SESSION_TEMPORARY_DIRECTORY = "HTTP_SESSION_TEMPORARY_DIRECTORY";

    /** this is a DataSet field name for specifying timeout value of session (milli-seconds) */
    public static final String HTTP_SESSION_TIMEOUT = "HTTP_SESSION_TIMEOUT";

    /** this is a DataSet field name for specifying checkin-timeout value of session (seconds) */
    public static final String HTTP_SESSION_CHECKIN_TIMEOUT = "HTTP_SESSION_CHECKIN_TIMEOUT";

    /** this is a DataSet field name for specifying the URI of application */
    public static final String HTTP_SESSION_URI = "HTTP_SESSION_URI";

    /** this is a DataSet field name for specifying the URI (regex_) to disable session */
    public static final String HTTP_SESSION_DISABLE_URI = "HTTP_SESSION_DISABLE_URI";

    /** this is a DataSet field name for specifying the method(s) to disable session (method1,method2,...) */
    public static final String HTTP_SESSION_DISABLE_METHOD = "HTTP_SESSION_DISABLE_METHOD";

    /** this is a DataSet field name for specifying character code of session file */
    public static final String HTTP_ENCODE = "HTTP_ENCODE";

    /** this is a DataSet field name for specifying the variable name of session id */
    public static final String PARAM_NAME_SESSION_ID = "PARAM_NAME_SESSION_ID";
    // }}}

    // private field {{{
    private static final String PROTECTED_PARAM_PREFIX = "$$$$";
    /**
     * Returned by getUpdatedParameter in place of null, both for a missing session and for a
     * missing key.
     */
    private static final String EMPTY_STRING = "";
    /**
     * Shared by every newSessionID call to supply its 128 random bits.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    // }}}

    // field {{{
    private String sessionDirPath;
    /**
     * Only stored and returned here, through setSessionIDName and getSessionIDName.
     */
    private String sessionIdName;
    /**
     * Guarded by synchronizing on the map itself; getSession, setSession, createSession and the
     * sweep all take that lock.
     */
    private Map<String, Session> sessions; // sessionId -> Session
    /**
     * Any object with a public method invokeCallbackTimeout(String); it is looked up and called by
     * reflection when a session is removed.
     */
    private Object callbackTimeout;
    protected Logger logger;
    /**
     * May be null, which turns off createTemporaryFile and all temporary-directory cleanup.
     */
    private String temporaryDirPath;
    // }}}

    // shutdown {{{
    private volatile boolean shutdown = false;
    // }}}

    // constructor {{{
    /**
     * @param sessionDirPath this specifies the session directory.
     * @param logger this is log output IO.
     */
    public SessionManager(String sessionDirPath, Logger logger)
    {
        // With no temporary directory, createTemporaryFile returns null and temporary cleanup is
        // skipped.
        this(sessionDirPath, null, logger);
    }

    public SessionManager(String sessionDirPath, String temporaryDirPath, Logger logger)
    {
        this.sessionDirPath = sessionDirPath;
        this.temporaryDirPath = temporaryDirPath;

        // The result of mkdirs is not checked; if the directory cannot be made, later file
        // operations fail and are only logged.
        File sessionDir = new File(sessionDirPath);
        if (!sessionDir.exists()) {
            sessionDir.mkdirs();
        }

        // The map must exist before the timer starts, because the thread's first action is a
        // sweep.
        this.sessions = new HashMap<String, Session>();
        this.logger = logger;

        // timer {{{
        Thread timer = new Thread()
        {
            public void run()
            {
                while (true)
                {
                    // The first sweep runs at once, before newSessionManager has restored
                    // anything, so it finds an empty map.
                    removeTimeoutSession();

                    // sleep 1min
                    try
                    {
                        // An interrupt is swallowed and the loop simply goes on to the next check
                        // and sweep.
                        sleep(1*60*1000); // sleep 1min
                    }
                    catch (Exception e)
                    {
                        ; // ignore
                    }

                    // The flag is only read after the sleep, so after shutdown() the thread may
                    // sleep up to a minute and sweep once more before it exits; the field is
                    // volatile so the write from another thread is seen.
                    if (shutdown)
                    {
                        break;
                    }
                }
            }
        };

        // As a daemon the sweeper does not keep the JVM alive.
        timer.setDaemon(true);
        timer.start();
        // }}}
    }
    // }}}

    public static SessionManager newSessionManager(String sid, DataSet args, Logger logger)
    {
        // Each setting is read from args using sid together with the field name.
        // HTTP_SESSION_CHECKIN_TIMEOUT is not read here; callers pass the checkin timeout to
        // checkinSession themselves.
        String encode = args.getString(sid,SessionManager.HTTP_ENCODE);
        String param_name_session_id = args.getString(sid,SessionManager.PARAM_NAME_SESSION_ID);
        String sessionDirectory = args.getString(sid, SessionManager.HTTP_SESSION_DIRECTORY);
        String sessionTemporaryDirectory = args.getString(sid, SessionManager.HTTP_SESSION_TEMPORARY_DIRECTORY);
        long sessionTimeout = args.getLong(sid, SessionManager.HTTP_SESSION_TIMEOUT);

        SessionManager sessionManager = new SessionManager(sessionDirectory, sessionTemporaryDirectory, logger);
        sessionManager.setSessionIDName(param_name_session_id);
        // Restore runs after construction so the map exists. It also deletes temporary directories
        // that do not belong to a restored session with a file.
        sessionManager.restoreSessionAll(encode,sessionTimeout);

        return sessionManager;
    }

    // public method {{{
    public boolean checkinSession(String sessionId, int checkinTimeout) throws
        IOException
    {
        // Loops until the session is free, re-fetching it each round so a session removed
        // meanwhile yields false. Each busy round waits up to one second and adds 1000 to start,
        // so start counts waits rather than measured time, because a notifyAll can end a wait
        // early. Example: checkinTimeout 10 allows ten waits; the tenth brings start to 10000 and
        // throws. With checkinTimeout 0, a busy session throws after one wait.
        try
        {
            long start = 0;
            long unit = 1000; // 1sec

            while (true)
            {
                Session session = getSession(sessionId);
                if (session == null)
                {
                    return false;
                }

                synchronized (session)
                {
                    if (session.isBusy())
                    {
                        try
                        {
                            session.wait(unit); // wait 1sec
                        }
                        catch (Exception e)
                        {
                            logger.printError(e);
                        }
                        start += unit;

                        if (start >= (checkinTimeout*1000))
                        {
                            throw new IOException("checkin timed out (the session was busy. "+sessionId+")");
                        }
                    }
                    else
                    {
                        // The busy flag marks ownership; the caller must call checkoutSession
                        // afterwards, or later checkins block and the sweep never removes this
                        // session.
                        session.setBusy(true); // mark as busy
                        break;
                    }
                }
            }
        }
        catch (IOException e)
        {
            logger.printError(e);
            throw e;
        }

        return true;
    }

    /**
     * Clears the busy flag whoever set it and wakes every thread waiting in checkinSession on this
     * session.
     */
    public void checkoutSession(String sessionId)
    {
        try
        {
            Session session = getSession(sessionId);
            if (session == null)
            {
                return;
            }

            synchronized (session)
            {
                session.setBusy(false); // release
                session.notifyAll();
            }
        }
        catch (Exception e)
        {
            logger.printError(e);
            return;
        }
    }

    protected Session getSession(String sessionId)
    {
        // A null or empty id is treated the same as an unknown or already removed session.
        if ((sessionId == null)||(sessionId.length() == 0)) return null;

        synchronized (sessions)
        {
            if (sessions.get(sessionId) == null)
            {
                return null; // session timeouts
            }

            return sessions.get(sessionId);
        }
    }

    protected Session newSession(String sessionId, DataSet params, long timeout)
    {
        return new Session(sessionId, params, timeout);
    }

    protected void setSession(String sessionId, Session session)
    {
        // Null or empty ids and a null session are ignored without any message.
        if ((sessionId == null) || (sessionId.length() == 0) || (session == null)) return;

        synchronized (sessions)
        {
            sessions.put(sessionId, session);
        }
    }

    /**
     * The whole search runs under the map lock, so no other thread can claim the same id between
     * the check and the put. With retryCount 1000 there are at most 1001 tries: the call returns
     * null only on a collision seen when the count has already reached zero. The new session
     * starts busy, holds initialParameters by reference, and has no file until saveSession is
     * called.
     */
    public String createSession(DataSet initialParameters, long timeout)
    {
        try
        {
            if (initialParameters == null) {
                initialParameters = new DataSet();
            }

            synchronized (sessions)
            {
                int retryCount = 1000;
                while (true)
                {
                    String sessionId = newSessionID();
                    if (sessions.get(sessionId) == null)
                    {
                        Session session = new Session(sessionId, initialParameters, timeout);
                        sessions.put(sessionId, session);

                        return sessionId;
                    }

                    logger.printWarn("SessionManager.createSession: duplicated session id. " + sessionId);

                    if (retryCount == 0) return null;

                    retryCount--;

                    // The pause happens while still holding the map lock, so every other map
                    // access waits too; an interrupt here ends in the catch and a null result.
                    Thread.sleep(1);
                }
            }
        }
        catch (Exception e)
        {
            logger.printError(e);
            return null;
        }
    }

    /**
     * If the session is gone, a new one is created and its new id is returned, so callers must use
     * the returned id, not the one they passed. Otherwise parameters are merged into the existing
     * session and its timeout is replaced.
     */
    public String updateSession(String sessionId, DataSet newParameters, long newTimeout)
    {
        Session session = getSession(sessionId);
        if (session == null)
        {
            return createSession(newParameters, newTimeout);
        }

        synchronized(session)
        {
            session.update(newParameters,newTimeout);
        }

        return sessionId;
    }

    /**
     * Only resets the activity time, which postpones the timeout; parameters are untouched.
     */
    public void update(String sessionId)
    {
        Session session = getSession(sessionId);
        if (session == null)
        {
            return;
        }

        synchronized(session)
        {
            session.update(); // update object
        }
    }

    /**
     * Callers cannot tell a missing session from a missing or empty key, since all three give "".
     */
    public String getUpdatedParameter(String key, String sessionId)
    {
        Session session = getSession(sessionId);
        if (session == null)
        {
            return EMPTY_STRING;
        }

        String value;
        synchronized(session)
        {
            value = session.getString(key);
            if (value == null)
            {
                value = EMPTY_STRING; // converts null to ""
            }

            return value;
        }
    }

    public void setUpdatedParameter(String key, String sessionId, String value)
    {
        Session session = getSession(sessionId);
        if (session == null)
        {
            return;
        }

        synchronized(session)
        {
            session.setString(key,value);
        }
    }

    public String getProtectedParameter(String key, String sessionId)
    {
        // The prefix keeps protected values apart from ordinary ones; Session.update skips
        // prefixed keys, so these are written only through setProtectedParameter or
        // setUpdatedParameter.
        key = PROTECTED_PARAM_PREFIX + key;
        return getUpdatedParameter(key,sessionId);
    }

    public void setProtectedParameter(String key, String sessionId, String value)
    {
        key = PROTECTED_PARAM_PREFIX + key;
        setUpdatedParameter(key,sessionId,value);
    }
    // }}}

    // private method {{{
    private static String newSessionID()
    {
        return newSessionID(null);
    }

    /**
     * Builds a 54-character digit string: a 14-digit timestamp, the 128-bit random number
     * zero-padded to 39 digits (its largest value has 39 digits), then one check digit. A new
     * SimpleDateFormat is made per call because instances are not thread-safe.
     */
    private static String newSessionID(String timeZone)
    {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

        if ((timeZone == null)||(timeZone.length() == 0))
        {
            // Without a zone name, the timestamp falls back to Util's default zone id.
            timeZone = Util.DEFAULT_TIME_ZONE_ID;
        }

        sdf.setTimeZone(TimeZone.getTimeZone(timeZone));

        String datetime = sdf.format(new Date());
        String number = String.format("%039d", new BigInteger(128, RANDOM)); // 39 digits (128 random bits)

        // The check digit is the sum of the character codes of both parts, mod 10, so it depends
        // on every digit.
        int check_digit = (calcString(datetime) + calcString(number)) % 10;

        return datetime + number + String.valueOf(check_digit);
    }

    /**
     * Adds the UTF-16 code of each character; for digits these are 48 to 57, so "12" gives 49 + 50
     * = 99. An empty string gives 0.
     */
    private static int calcString(String msg)
    {
        int value = 0;
        for (int i=0; i<msg.length(); i++)
        {
            value = value + msg.charAt(i);
        }

        return value;
    }

    /**
     * Runs under the map lock for the whole sweep. Sessions are first collected and only removed
     * after the key loop, because removing from a HashMap during iteration over its key set throws
     * ConcurrentModificationException.
     */
    private void removeTimeoutSession()
    {
        try
        {
            synchronized(sessions)
            {
                List<Session> removeList = new ArrayList<Session>();
                for (String sessionId: sessions.keySet())
                {
                    // Calling getSession here takes the map lock again, which is allowed because
                    // Java monitors are reentrant.
                    Session session = getSession(sessionId);
                    if (session == null)
                    {
                        // TAKEOUT (race status)
                        continue;
                    }

                    synchronized(session)
                    {
                        // Pulls the file's modification time into the session, so a recent
                        // saveSession or any other write to the file counts as activity.
                        session.lastModified();

                        // Busy sessions are kept however old they are. Example: with timeout
                        // 1800000, an idle session last touched 1800001 ms ago is removed, while a
                        // checked-in one survives.
                        if ((session.isTimeout())&&(!session.isBusy()))
                        {
                            removeList.add(session);
                        }
                    }
                }

                // The index advances inside the block; if any step throws, the rest of the list is
                // left for the next sweep.
                for (int i=0; i<removeList.size(); )
                {
                    Session session = removeList.get(i);
                    String sessionId = session.getSessionId();

                    synchronized(session)
                    {
                        // The callback runs before the file and map entry go, while both locks are
                        // held, so it can still read the session through this manager on the same
                        // thread.
                        invokeCallbackTimeout(sessionId);
                        session.remove(); // remove file (do not throw exception)
                        sessions.remove(sessionId); // REMOVE MAP

                        i++;
                    }
                }
            }
        }
        catch (Exception e)
        {
            logger.printError(e);
        }
    }

    /**
     * Looks up the callback method afresh on each call; any reflection failure, or an exception
     * from the callback itself, is logged and does not stop the removal.
     */
    private void invokeCallbackTimeout(String sessionId)
    {
        if (callbackTimeout != null)
        {
            try
            {
                Class[] classes = new Class[]{Class.forName("java.lang.String")};
                Method method = callbackTimeout.getClass().getMethod("invokeCallbackTimeout",classes);

                Object[] args = new Object[]{sessionId};

                method.invoke(callbackTimeout,args);
            }
            catch (Exception e)
            {
                logger.printError(e);
            }
        }
        // The temporary directory is removed even when no callback is set.
        removeTemporaryFile(sessionId);
    }

    /**
     * Removes the temporary directory of the session (HTTP_SESSION_TEMPORARY_DIRECTORY).
     */
    private void removeTemporaryFile(String sessionId)
    {
        try
        {
            // Deletes only the entries directly inside the session's directory and then the
            // directory itself. Delete results are ignored, so a nested subdirectory leaves both
            // it and its parent in place.
            if ((temporaryDirPath == null)||(temporaryDirPath.length() <= 0)) return;

            String dirPath = temporaryDirPath+File.separator+sessionId;
            File dir = new File(dirPath);

            if (!dir.exists()) return;

            String[] files = dir.list();
            if (files != null)
            {
                for (int i=0; i<files.length; i++)
                {
                    String path = dirPath + File.separator + files[i];
                    File file = new File(path);
                    file.delete();
                }
            }

            dir.delete();
        }
        catch (Exception e)
        {
            logger.printError(e);
        }
    }

    /**
     * create file and return its path.
     */
    public String createTemporaryFile(String sessionId)
    {
        // Returns null when no temporary root is set, when the file could not be created, or when
        // the name already exists. The file lasts until the session is removed with its callback,
        // times out, or a restore finds the session invalid.
        try
        {
            if ((temporaryDirPath == null)||(temporaryDirPath.length() == 0)) return null;

            String dirPath = temporaryDirPath + File.separator + sessionId;
            File sessionDir = new File(dirPath);
            if (!sessionDir.exists())
            {
                sessionDir.mkdirs();
            }

            String filePath = dirPath + File.separator + Util.createID() + ".tmp";
            File file = new File(filePath);

            if (file.createNewFile()) return filePath;
            else return null;
        }
        catch (Exception e)
        {
            logger.printError(e);
        }

        return null;
    }

    /**
     * (HTTP_SESSION_TEMPORARY_DIRECTORY) 
     * remove directories of invalid sessions
     */
    private void removeTemporaryFileAll()
    {
        // Each entry name under the temporary root is taken as a session id. It is kept only if
        // that session is in the map and its file exists, so after a restore any directory whose
        // session was not saved to disk is deleted.
        if ((temporaryDirPath == null)||(temporaryDirPath.length() == 0)) return;

        try
        {
            File dir = new File(temporaryDirPath);
            if (!dir.exists()) return;

            String[] sessionIds = dir.list();
            if (sessionIds == null) return;

            for (int i=0; i<sessionIds.length; i++)
            {
                if (!isValid(sessionIds[i]))
                {
                    removeTemporaryFile(sessionIds[i]); // remove directory of invalid session
                }
            }
        }
        catch (Exception e)
        {
            logger.printError(e);
        }
    }
    // }}}

    // public method {{{
    public void setCallbackTimeout(Object callback)
    {
        // Replaces any earlier callback; null turns the callback off, but temporary cleanup still
        // runs on removal.
        this.callbackTimeout = callback;
    }
    
    public void saveSession(String sessionId, String encode)
    {
        try
        {
            Session session = getSession(sessionId);
            if (session == null)
            {
                return; // ignore
            }

            synchronized(session)
            {
                // Writes the parameters to the file named by the id, which also updates the file
                // time that the sweep treats as activity.
                session.save(encode); // save file
            }
        }
        catch (Exception e)
        {
            logger.printError(e);
        }
    }

    public void removeSession(String sessionId)
    {
        removeSession(sessionId,true);
    }

    /**
     * With isCallback false, the callback is skipped and so is the temporary-directory cleanup,
     * since that cleanup happens inside invokeCallbackTimeout.
     */
    public void removeSession(String sessionId, boolean isCallback)
    {
        try
        {
            synchronized(sessions)
            {
                Session session = getSession(sessionId);
                if (session == null)
                {
                    return; // ignore
                }

                synchronized(session)
                {
                    if (isCallback) {
                        invokeCallbackTimeout(sessionId);
                    }
                    session.remove();
                    sessions.remove(sessionId);
                }
            }
        }
        catch (Exception e)
        {
            logger.printError(e);
        }
    }

    private void restoreSession(String sessionId, String encode, long timeout)
    {
        try
        {
            // Null parameters give an empty DataSet, which restore then replaces; the activity
            // time starts at now, so every restored session gets a full timeout from the moment of
            // restore.
            Session session = new Session(sessionId, null, timeout);
            session.restore(encode);
            // A new Session starts busy, so it must be cleared here, or the restored session could
            // never be checked in or swept.
            session.setBusy(false); // not busy after restore
    
            // Failures inside Session.restore are logged there, so the session is still added,
            // with empty parameters.
            setSession(sessionId, session);
        }
        catch (Exception e)
        {
            logger.printError(e);
        }
    }

    /**
     * Every entry in the session directory not starting with "." is taken as a session id,
     * subdirectories included, and all of them get the same timeout. The method synchronizes on
     * the manager, not on the map, so only concurrent restores are excluded.
     */
    public synchronized void restoreSessionAll(String encode, long timeout)
    {
        try
        {
            File baseDir = new File(sessionDirPath);
            String[] files = baseDir.list();
            if (files == null)
            {
                return; // not found
            }

            for (int i=0; i<files.length; i++)
            {
                // ignore hidden files
                if (files[i].startsWith(".")) continue;

                restoreSession(files[i], encode, timeout);
            }

            removeTemporaryFileAll();
        }
        catch (Exception e)
        {
            logger.printError(e);
        }
    }

    /**
     * A session counts as valid only if it is both in memory and saved to a file, so a created but
     * never saved session is invalid.
     */
    public boolean isValid(String sessionId)
    {
        try
        {
            Session session = getSession(sessionId);
            if (session == null)
            {
                return false;
            }
    
            return session.isValid();
        }
        catch (Exception e)
        {
            logger.printError(e);
            return false;
        }
    }

    public void setSessionIDName(String name)
    {
        sessionIdName = name;
    }

    public String getSessionIDName()
    {
        return sessionIdName;
    }

    /**
     * @param sessionIdOfMyself (optional) don't compare with myself.
     */
    public boolean exsitsProtectedParameter(String key, String value, String sessionIdOfMyself)
    {
        // Scans every other session under the map lock. With a non-empty value it looks for a
        // session whose protected key equals it; with null or empty value, any non-empty protected
        // value there is enough. Example: value "u1" gives true if another session stored "u1"
        // under the same key.
        try
        {
            synchronized(sessions)
            {
                for (String sessionId: sessions.keySet())
                {
                    if ((sessionIdOfMyself != null)&&(sessionIdOfMyself.equals(sessionId)))
                    {
                        continue; // ignore myself
                    }

                    String accid = getProtectedParameter(key,sessionId);
                    if ((accid == null)||(accid.length() == 0))
                    {
                        continue; // ignore
                    }
                    else if ((value != null)&&(value.length() != 0))
                    {
                        if (accid.equals(value))
                        {
                            return true;
                        }
                    }
                    else
                    {
                        return true;
                    }
                }
            }

            return false;
        }
        catch (Exception e)
        {
            logger.printError(e);
        }

        return false;
    }
    // }}}

    // shutdown {{{
    public void shutdown()
    {
        // Only ends the sweeper loop; sessions and files are left as they are.
        shutdown = true;
    }
    // }}}

    // non-static class {{{
    public class Session
    {
        private String sessionId;
        private DataSet params;
        private long timeout;
        /**
         * Milliseconds since the epoch, moved forward by update() and by the file time in
         * lastModified().
         */
        private long lastModified;
        /**
         * Neither the field nor these methods are synchronized; the manager reads and writes it
         * while holding this Session's monitor.
         */
        private boolean isBusy;

        public Session(String sessionId, DataSet params, long timeout)
        {
            this.sessionId = sessionId;
            this.params = params;
            if (this.params == null) this.params = new DataSet();
            this.timeout = timeout;
            this.lastModified = System.currentTimeMillis();
            // Starts busy so the creator owns the session until checkoutSession.
            this.isBusy = true; // busy in initial
        }

        // GET method {{{
        public String getSessionId()
        {
            return sessionId;
        }

        public DataSet getParameters()
        {
            return params;
        }

        public long getTimeout()
        {
            return timeout;
        }
        // }}}

        // DataSet method {{{
        public String getString(String key)
        {
            if (params == null) return null;
            return params.getString(key);
        }

        public void setString(String key, String value)
        {
            if (params == null) return;
            params.setString(key,value);
        }
        // }}}

        public boolean isTimeout()
        {
            // Uses strictly greater: with timeout 600000, exactly 600000 ms of idle time is not
            // yet a timeout, but 600001 is.
            if ((System.currentTimeMillis() - lastModified) > timeout)
            {
                return true;
            }

            return false;
        }

        public void update()
        {
            this.lastModified = System.currentTimeMillis();
        }

        public boolean isBusy()
        {
            return isBusy;
        }

        public void setBusy(boolean isBusy)
        {
            this.isBusy = isBusy;
        }

        public void update(DataSet newParameters, long newTimeout)
        {
            try
            {
                // update time
                update();

                // update parameters
                if (newParameters != null)
                {
                    // Walks the DataSet by index, taking the key and value at each position.
                    for (int i=0; i<newParameters.getSize(); i++)
                    {
                        String key = newParameters.getKey(i);

                        String value = newParameters.getString(i);
                        if (value == null) continue;
                        // Stops incoming parameters from overwriting values stored under the
                        // protected prefix.
                        if (key.startsWith(PROTECTED_PARAM_PREFIX)) continue;

                        setString(key, value);
                    }
                }
                
                // update timeout
                this.timeout = newTimeout;
            }
            catch (Exception e)
            {
                logger.printError(e);
            }
        }

        public void remove()
        {
            try
            {
                String path = sessionDirPath + File.separator + sessionId;
                // The delete result is ignored; a missing file is not an error.
                new File(path).delete();
            }
            catch (Exception e)
            {
                logger.printError(e);
            }
        }

        public void save(String encode)
        {
            try
            {
                String path = sessionDirPath + File.separator + sessionId;
                // params is written to the file named after the session id.
                params.write(path, encode, false);
            }
            catch (Exception e)
            {
                logger.printError(e);
            }
        }

        public void restore(String encode)
        {
            try
            {
                // The reset comes before the existence check, so a missing file leaves an empty
                // parameter set rather than stale values.
                params = new DataSet(); // reset field

                String path = sessionDirPath + File.separator + sessionId;

                if (!new File(path).exists()) return;

                params.parse(
                    path,
                    encode,
                    false);
            }
            catch (Exception e)
            {
                logger.printError(e);
            }
        }

        public void lastModified()
        {
            try
            {
                String path = sessionDirPath + File.separator + sessionId;

                File file = new File(path);
                if (!file.exists()) return;

                long fileLastModified = file.lastModified();

                // Only moves the time forward; an older file never shortens the session's life.
                if (this.lastModified < fileLastModified)
                {
                    this.lastModified = fileLastModified;
                }
            }
            catch (Exception e)
            {
                logger.printError(e);
            }
        }

        public boolean isValid()
        {
            if ((sessionId == null)||(sessionId.length() == 0)) return false;

            String path = sessionDirPath + File.separator + sessionId;
            return new File(path).exists();
        }
    }
    // }}}
}
