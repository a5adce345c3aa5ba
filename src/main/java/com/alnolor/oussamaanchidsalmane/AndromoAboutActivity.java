package com.alnolor.oussamaanchidsalmane;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity {

    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_layout);

        toolbar = findViewById(R.id.toolbar);

        // The toolbar is installed only if the layout has one; otherwise getSupportActionBar
        // returns whatever the theme provides, which may be null.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.a();
            actionBar.c(false);
            actionBar.b();
            actionBar.a(true);
            actionBar.b(true);
            actionBar.a(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }

        // Each view lookup below is null-checked, so the layout may leave out any of these views
        // without a crash.
        TextView textView = findViewById(R.id.app_version);
        if (textView != null) {
            String versionName = AppInfo.getVersionName(this);
            // fromHtml renders any markup the format string carries around the version name.
            textView.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, versionName)));
        }
        textView = findViewById(R.id.app_developer);
        if (textView != null) {
            String developedBy = "Example Studio";

            // Bold tags are added so fromHtml shows the developer name in bold inside the
            // formatted sentence.
            developedBy = "<b>" + developedBy + "</b>";
            textView.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, developedBy)));
            // Set visible explicitly, so the line shows whatever visibility the layout gives it.
            textView.setVisibility(View.VISIBLE);
        }

        textView = findViewById(R.id.build_version);
        if (textView != null) {
                // Joins to the literal text 5.0.3/391, which is set as plain text rather than
                // through fromHtml.
                String buildVersion = "5" + "." + "0" + "." + "3" + "/" + "391";
                textView.setText(getString(R.string.about_dialog_build_version, buildVersion));
        }

        textView = findViewById(R.id.copyright);
        if (textView != null) {
            textView.setText(getString(R.string.about_dialog_copyright, "2017"));
        }

        View view = findViewById(R.id.analytics_notice);
        if (view != null) {
                view.setVisibility(View.GONE);
        }

            // In this block only the separator is shown; the views around it are hidden.
            view = findViewById(R.id.about_separator);
            if (view != null) {
                view.setVisibility(View.VISIBLE);
            }

            view = findViewById(R.id.about_andromo);
            if (view != null) {
                    view.setVisibility(View.GONE);
            }

        view = findViewById(R.id.andromo_logo);
        if (view != null) {
                view.setVisibility(View.GONE);
        }

        view = findViewById(R.id.andromo_banner);
        if (view != null) {
                view.setVisibility(View.GONE);
        }

        view = findViewById(R.id.custom_text);
        if (view != null) {
                view.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home (up) button closes the screen, but the item is still passed to the superclass,
        // so the return value comes from there.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * onStart and onStop only delegate to the superclass.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
