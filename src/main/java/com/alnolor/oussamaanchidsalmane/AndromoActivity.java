package com.alnolor.oussamaanchidsalmane;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's screens.
 */
public abstract class AndromoActivity extends AppCompatActivity {}
