/*
 * Hosts one dialog-style fragment, chosen by an integer id in the launching intent's extras.
 * onCreate sets the layout and builds the string resolver and the error reporter, then calls
 * showFragmentFromIntent. That method reads the id and adds the matching fragment to
 * fragment_win_container. Each stage records a step label so that sendErrorReport can say where a
 * failure happened. Failures are reported rather than thrown, so the activity stays open with an
 * empty container, and an id the switch does not handle (including 0) shows nothing.
 */
package ru.NorneNia.mention.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import ru.NorneNia.mention.R;
import ru.NorneNia.mention.AppHelper;
import ru.NorneNia.mention.SignedStringDecoder;
import ru.NorneNia.mention.birthday.BirthdayEditFragment;
import ru.NorneNia.mention.birthday.CalendarFragment;
import ru.NorneNia.mention.birthday.DifferenceEditFragment;
import ru.NorneNia.mention.birthday.NotificationFragment;
import ru.NorneNia.mention.birthday.PermissionFragment;
import ru.NorneNia.mention.birthday.QuestionFragment;
import ru.NorneNia.mention.birthday.SelectDaysFragment;
import ru.NorneNia.mention.birthday.SelectEveryNFragment;
import ru.NorneNia.mention.birthday.FileChooserFragment;
import ru.NorneNia.mention.birthday.SelectValueFragment;

public class ActivityDialogs extends BaseActivity {

    private AppHelper errorLogger;
    private SignedStringDecoder keyResolver;
    private String localClassName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The report key uses the plain class name plus a fixed suffix, because keyResolver has
        // not been built yet at this point.
        String key = this.getLocalClassName() + ".1";
        String step = "1";

        try {
            super.onCreate(savedInstanceState);
            this.setContentView(R.layout.activity_dialogs);
            step = "2";

            // keyResolver and errorLogger must both be set before showFragmentFromIntent runs,
            // since it uses them to build its key and to report failures.
            keyResolver = new SignedStringDecoder(this);
            errorLogger = new AppHelper(this);
            localClassName = this.getLocalClassName();

            step = "3";
            showFragmentFromIntent();
        } catch (Exception e) {
            errorLogger.sendErrorReport(key, step, e);
        }
    }

    private void showFragmentFromIntent() {
        // This lookup runs outside any try, so a failure here goes to onCreate's catch and is
        // reported there as step 3.
        String key = localClassName + keyResolver.getString(116);
        String step = null;
        // The id stays 0 when there are no extras or the extra is absent, since Bundle.getInt
        // returns 0 for a missing key; no case matches 0.
        int contentId = 0;

        try {
            Bundle extras = getIntent().getExtras();
            // The extra's name comes from the resolver. ActivityMain uses the same lookup when it
            // puts an id for ActivityNoTabs, so any caller must use this same key to choose a
            // fragment.
            String contentKey = keyResolver.getString(115);

            if (extras != null) {
                contentId = extras.getInt(contentKey);
            }
        } catch (Exception e) {
            step = "1";
            errorLogger.sendErrorReport(key, step, e);
            // Once reading the extras fails, returning here skips fragment setup entirely.
            return;
        }

        try {
            step = "2";
            FragmentManager manager = this.getSupportFragmentManager();

            // Each case sets its own step label, from 4 for id 100 up to 13 for id 112. Ids 106,
            // 107 and 109 are not in this switch, so they add nothing here.
            switch (contentId) {
                case 100:
                    step = "4";
                    // After a configuration change the fragment manager restores the earlier
                    // fragment and onCreate runs again with the same intent, so this check keeps a
                    // second copy from being added.
                    if (manager.findFragmentById(R.id.fragment_win_container) == null) {
                        PermissionFragment fr = new PermissionFragment();
                        // commit schedules the transaction instead of running it at once, so the
                        // fragment is attached after this method returns.
                        manager.beginTransaction().add(R.id.fragment_win_container, fr).commit();
                    }
                    break;
                case 101:
                    step = "5";
                    if (manager.findFragmentById(R.id.fragment_win_container) == null) {
                        QuestionFragment fr = new QuestionFragment();
                        manager.beginTransaction().add(R.id.fragment_win_container, fr).commit();
                    }
                    break;
                case 102:
                    step = "6";
                    if (manager.findFragmentById(R.id.fragment_win_container) == null) {
                        BirthdayEditFragment fr = new BirthdayEditFragment();
                        manager.beginTransaction().add(R.id.fragment_win_container, fr).commit();
                    }
                    break;
                case 103:
                    step = "7";
                    if (manager.findFragmentById(R.id.fragment_win_container) == null) {
                        SelectValueFragment fr = new SelectValueFragment();
                        manager.beginTransaction().add(R.id.fragment_win_container, fr).commit();
                    }
                    break;
                case 104:
                    step = "8";
                    if (manager.findFragmentById(R.id.fragment_win_container) == null) {
                        DifferenceEditFragment fr = new DifferenceEditFragment();
                        manager.beginTransaction().add(R.id.fragment_win_container, fr).commit();
                    }
                    break;
                case 105:
                    step = "9";
                    if (manager.findFragmentById(R.id.fragment_win_container) == null) {
                        CalendarFragment fr = new CalendarFragment();
                        manager.beginTransaction().add(R.id.fragment_win_container, fr).commit();
                    }
                    break;
                case 108:
                    step = "10";
                    if (manager.findFragmentById(R.id.fragment_win_container) == null) {
                        FileChooserFragment fr = new FileChooserFragment();
                        manager.beginTransaction().add(R.id.fragment_win_container, fr).commit();
                    }
                    break;
                case 110:
                    step = "11";
                    if (manager.findFragmentById(R.id.fragment_win_container) == null) {
                        SelectDaysFragment fr = new SelectDaysFragment();
                        manager.beginTransaction().add(R.id.fragment_win_container, fr).commit();
                    }
                    break;
                case 111:
                    step = "12";
                    if (manager.findFragmentById(R.id.fragment_win_container) == null) {
                        NotificationFragment fr = new NotificationFragment();
                        manager.beginTransaction().add(R.id.fragment_win_container, fr).commit();
                    }
                    break;
                case 112:
                    step = "13";
                    if (manager.findFragmentById(R.id.fragment_win_container) == null) {
                        SelectEveryNFragment fr = new SelectEveryNFragment();
                        manager.beginTransaction().add(R.id.fragment_win_container, fr).commit();
                    }
                    break;
            }
        } catch (Exception e) {
            // step then tells which case was running when the failure happened.
            errorLogger.sendErrorReport(key, step, e);
        }
    }
}
