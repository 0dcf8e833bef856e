package com.obnomex.deeplinks;

/**
 * Handles the deeplinks that start with its prefix (see P4PDeeplinks.findHandler).
 */
public abstract class P4PDeeplinkHandler {

    protected final String prefix;

    /**
     * The prefix is set once; subclasses cannot change it.
     */
    protected P4PDeeplinkHandler(String prefix) {
        this.prefix = prefix;
    }

    /**
     * @param uri the whole deeplink, starting with the prefix
     * @return true if the link was taken on
     */
    public abstract boolean handle(String uri);
}
