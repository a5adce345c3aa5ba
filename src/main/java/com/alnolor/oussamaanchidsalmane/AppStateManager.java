/*
 * Lazy singleton through a nested holder class, initialized once and thread-safely by class
 * loading; nothing else can construct it.
 */
package com.alnolor.oussamaanchidsalmane;

/**
 * Application-wide state, created once when AndromoApplication first reads the holder.
 */
public final class AppStateManager {

    private AppStateManager() {}

    static final class Holder {
        static final AppStateManager INSTANCE = new AppStateManager();
    }
}
