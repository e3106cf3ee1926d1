/*
 * Single-content screen with an up arrow in the toolbar. It shows one fragment chosen by an
 * integer id in the launching intent: 106, 107 or 109, each with a matching toolbar title.
 * initContentScreen first enables the up arrow, then reads the id into contentId, then adds the
 * fragment. Each stage reports its failure with a step label and returns. Pressing the up arrow
 * acts like the back button.
 */
package ru.NorneNia.mention.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import ru.NorneNia.mention.R;
import ru.NorneNia.mention.AppHelper;
import ru.NorneNia.mention.SignedStringDecoder;
import ru.NorneNia.mention.birthday.BirthdayLoadFragment;
import ru.NorneNia.mention.birthday.MentionFragment;
import ru.NorneNia.mention.birthday.SettingsFragment;

public class ActivityNoTabs extends ToolbarActivity {

    private AppHelper errorLogger;
    private SignedStringDecoder keyResolver;
    private String localClassName;
    /**
     * Stays 0 when the intent has no extras; 0 matches no case, which leaves the container empty.
     */
    private int contentId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The key uses the plain class name because keyResolver is built only below.
        String key = this.getLocalClassName() + ".011";
        String step = "1";

        try {
            super.onCreate(savedInstanceState);
            this.setContentView(R.layout.activity_no_tabs);
            step = "2";

            keyResolver = new SignedStringDecoder(this);
            errorLogger = new AppHelper(this);
            localClassName = this.getLocalClassName();

            step = "3";
            initContentScreen();
        } catch (Exception e) {
            errorLogger.sendErrorReport(key, step, e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String key = localClassName + keyResolver.getString(145);
        String step = "";

        try {
            step = "1";
            int itemId = item.getItemId();

            // Only the home (up) item is handled here; others go straight to the default handling.
            if (itemId != android.R.id.home) {
                step = "2";
                return super.onOptionsItemSelected(item);
            }
            step = "3";
            // Fragments here are added without a back-stack entry, so back normally finishes this
            // activity.
            onBackPressed();
        } catch (Exception e) {
            errorLogger.sendErrorReport(key, step, e);
        }
        return super.onOptionsItemSelected(item);
    }

    private void initContentScreen() {
        String key = localClassName + keyResolver.getString(116);
        String step = "";
        ActionBar actionBar;

        try {
            step = "1";
            Toolbar toolbar = (Toolbar) findViewById(R.id.mail_toolbar);
            this.setSupportActionBar(toolbar);

            step = "2";
            actionBar = getSupportActionBar();

            // getSupportActionBar can return null, so the up arrow and the titles below are
            // applied only when it exists.
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        } catch (Exception e) {
            errorLogger.sendErrorReport(key, step, e);
            return;
        }
        try {
            // The id is read under the same resolved extra key that ActivityMain uses when it
            // launches this screen.
            Bundle extras = getIntent().getExtras();

            String contentKey = keyResolver.getString(115);
            if (extras != null) {
                contentId = extras.getInt(contentKey);
            }
        } catch (Exception e) {
            step = "3";
            errorLogger.sendErrorReport(key, step, e);
            return;
        }
        try {
            step = "4";
            FragmentManager manager = this.getSupportFragmentManager();
            step = "5";

            switch (contentId) {
                case 106:
                    step = "6";
                    if (actionBar != null) {
                        // The title is set before the container check, so it is applied again on
                        // recreation even when the fragment itself is restored.
                        actionBar.setTitle(getString(R.string.mention_title));
                    }
                    step = "6.1";
                    // This check avoids a duplicate fragment when the activity is recreated and
                    // the manager has already restored one.
                    if (manager.findFragmentById(R.id.fragment_win_container) == null) {
                        MentionFragment fr = new MentionFragment();
                        manager.beginTransaction().add(R.id.fragment_win_container, fr).commit();
                    }
                    break;
                case 107:
                    step = "7";
                    if (actionBar != null) {
                        actionBar.setTitle(getString(R.string.settings_title));
                    }
                    step = "7.1";
                    if (manager.findFragmentById(R.id.fragment_win_container) == null) {
                        SettingsFragment fr = new SettingsFragment();
                        manager.beginTransaction().add(R.id.fragment_win_container, fr).commit();
                    }
                    break;
                case 109:
                    step = "8";
                    if (actionBar != null) {
                        actionBar.setTitle(getString(R.string.birthday_title));
                    }
                    step = "8.1";
                    if (manager.findFragmentById(R.id.fragment_win_container) == null) {
                        BirthdayLoadFragment fr = new BirthdayLoadFragment();
                        manager.beginTransaction().add(R.id.fragment_win_container, fr).commit();
                    }
            }
        } catch (Exception e) {
            errorLogger.sendErrorReport(key, step, e);
        }
    }
}
