/*
 * Stand-in for the support library's ActionBar in the shrunk form the app calls: each member
 * hands on to one call of the framework ActionBar.
 */
package android.support.v7.app;

/**
 * Concrete here, unlike the support library's abstract ActionBar: every call goes to the wrapped
 * framework bar.
 */
public class ActionBar {
    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    /** Shows the bar. */
    public void a() {
        bar.show();
    }

    /** Lets the home button take taps. */
    public void b() {
        bar.setHomeButtonEnabled(true);
    }

    /** Shows or hides a custom view. */
    public void c(boolean show) {
        bar.setDisplayShowCustomEnabled(show);
    }

    /** Shows or hides the up arrow. */
    public void a(boolean showHomeAsUp) {
        bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    /** Shows or hides the title. */
    public void b(boolean showTitle) {
        bar.setDisplayShowTitleEnabled(showTitle);
    }

    public void a(CharSequence title) {
        bar.setTitle(title);
    }
}
