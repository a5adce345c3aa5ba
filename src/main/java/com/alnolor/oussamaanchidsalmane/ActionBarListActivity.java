/*
 * Abstract activity type that adds list item click listening to its base activity.
 */
package com.alnolor.oussamaanchidsalmane;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends AndromoActivity
        implements AdapterView.OnItemClickListener {}
