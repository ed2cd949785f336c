package com.mivorio.ringtonegamehago;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content view, makes the toolbar the support action bar and
 * reports the toolbar's colours once they are known.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
    }

    /**
     * The toolbar's colours are reported after the subclass's onCreate has set up its views.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int background = -1;
        int foreground = -1;
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            Drawable drawable = toolbar.getBackground();
            if (drawable instanceof ColorDrawable) {
                background = ((ColorDrawable) drawable).getColor();
                foreground = ThemeAttrs.contrastColor(background);
            }
        }
        onToolbarSwatchReady(background, foreground);
    }

    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return false;
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflateDefault) {
        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad() {
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /**
     * Tells whether the app's theme has a name containing the given word.
     */
    public static class ThemeChecker {
        public boolean matches(Context context, String word) {
            try {
                String name = context.getResources().getResourceEntryName(context.getApplicationInfo().theme);
                return name.toLowerCase().contains(word.toLowerCase());
            } catch (Resources.NotFoundException e) {
                return false;
            }
        }
    }
}
