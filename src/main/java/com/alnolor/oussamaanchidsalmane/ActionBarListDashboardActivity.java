/*
 * Abstract dashboard activity type that also listens for list item clicks.
 */
package com.alnolor.oussamaanchidsalmane;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity
        implements AdapterView.OnItemClickListener {}
