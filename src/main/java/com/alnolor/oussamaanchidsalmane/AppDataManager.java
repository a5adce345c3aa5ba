/*
 * Holder idiom: the JVM builds INSTANCE once, thread-safely, on first access to Holder, and the
 * private constructor blocks other instances.
 */
package com.alnolor.oussamaanchidsalmane;

/**
 * Application-wide data, created once when AndromoApplication first reads the holder.
 */
public final class AppDataManager {

    private AppDataManager() {}

    static final class Holder {
        static final AppDataManager INSTANCE = new AppDataManager();
    }
}
