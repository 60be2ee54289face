package com.aldetra.pms.rest;

import com.aldetra.pms.commons.CacheMap;

import de.marketmaker.itools.pmxml.frontend.InvalidSessionException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Every access to the cache is synchronized on this handler. The cache is created with the
 * argument 1000.
 */
public class SessionContextHandler
{
    /** The logger. */
    private final Log logger = LogFactory.getLog(getClass());

    /** Map containing the session token as key and it's configuration as value. */
    private CacheMap<String, SessionContext> sessionsCache = new CacheMap<>(1000);

    /**
     * Add a session to the current configuration. Used as the beginning of unit of work actions.
     * 
     * @param sessionToken
     *            The session identifier.
     * @param context
     *            The new session context
     */
    public synchronized void addContext(final String sessionToken, final SessionContext context)
    {
        // The first context stored for a token wins. Later adds with the same token are ignored,
        // not replaced.
        if (!hasSessionToken(sessionToken)) {
            sessionsCache.put(sessionToken, context);
            logger.trace("SessionToken " + sessionToken + " was added");
        }
        else {
            logger.trace("SessionToken " + sessionToken + " already in  map");
        }
    }

    private boolean hasSessionToken(final String sessionToken)
    {
        return sessionsCache.containsKey(sessionToken);
    }

    /**
     * Remove a session from the current configuration. Used as the end of unit of work actions.
     * 
     * @param sessionToken
     *            The session token wich was created with createSession command.
     */
    public synchronized void removeContext(final String sessionToken)
    {
        // Removing an unknown token is only logged at info level; no exception is thrown.
        if (hasSessionToken(sessionToken)) {
            sessionsCache.remove(sessionToken);
            logger.trace("SessionToken " + sessionToken + " was removed");
        }
        else {
            logger.info("SessionToken " + sessionToken + " should be removed, but not found");
        }
    }

    /**
     * @param sessionToken
     *            The session identifier.
     * @return The local session context of the given session identifer or null if the session can't be found.
     */
    public synchronized SessionContext getContextOrNull(String sessionToken)
    {
        // Returns null for a token that was never added or was already removed, where getContext
        // throws instead.
        return sessionsCache.get(sessionToken);
    }

    
    /**
     * @param sessionToken
     *            The session identifier.
     * @return The session context of the given session identifer.
     * @throws InvalidSessionException
     *             Thrown if no session has been created for the given session identifier.
     */
    private synchronized SessionContext getContext(String sessionToken) throws InvalidSessionException
    {
        final SessionContext cfg = sessionsCache.get(sessionToken);
        if (cfg != null) {
            return cfg;
        }

        // The token is included in the exception message.
        throw new InvalidSessionException("No session found for sessionToken: " + sessionToken);
    }

    /**
     * Create a call context for the given session.
     * 
     * @param sessionToken
     *            The session token wich was createt with createSession command.
     * @return New CallContext object for ofering.
     * @throws InvalidSessionException
     */
    public CallContext createCallContext(final String sessionToken) throws InvalidSessionException
    {
        // The lookup holds the lock, but the CallContext is built after it is released. A context
        // removed in between is still used by this call.
        final SessionContext baseConfig = getContext(sessionToken);
        return new CallContext(baseConfig);
    }

    /**
     * Create a CallContext with overriden language.
     * 
     * @param sessionToken The session token which was createt with createSession command.
     * @param language The language that should override the session-language.
     * @return New CallContext object for ofering.
     * @throws InvalidSessionException the invalid session exception
     */
    public CallContext createCallContext(final String sessionToken, final String language) throws InvalidSessionException
    {
        final SessionContext baseConfig = getContext(sessionToken);
        return new CallContext(baseConfig, language);
    }

    @Override
    public synchronized String toString()
    {
        return "SessionConfigHandler{" +
                "sessionsCache=" + sessionsCache +
                '}';
    }
}
