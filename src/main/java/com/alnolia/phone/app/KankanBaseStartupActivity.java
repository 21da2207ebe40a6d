package com.alnolia.phone.app;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

/**
 * Base of the app's activities.
 */
public class KankanBaseStartupActivity extends AppCompatActivity {

    /**
     * Uses the toolbar from the layout as the activity's action bar.
     */
    protected void setupToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
    }
}
