/*
 * Static-only holder for an empty init step; the private constructor prevents instances.
 */
package com.alnolor.oussamaanchidsalmane;

/**
 * Startup step that AndromoApplication runs once, between the two singletons.
 */
final class AppSetup {

    private AppSetup() {}

    /** No part of the app needs setup here yet. */
    static void init() {}
}
