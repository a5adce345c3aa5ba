package com.alnolor.oussamaanchidsalmane;

import android.app.Application;

/**
 * Stand-in for the push-messaging client's application base class, which is not rebuilt here: a
 * plain Application that registers nothing.
 */
public class AirBopApplication extends Application {}
