/*
 * Main screen with a toolbar, a three-page tab pager and a settings menu entry. onCreate builds
 * the helpers and calls initMainScreen. That method binds the toolbar, starts ServiceSettings,
 * asks AppHelper to start its settings service, requests runtime permissions on Marshmallow and
 * later, and then fills the pager through TabsAdapter. Each block reports its own failure with a
 * step label and returns, so an early failure leaves the pager empty. Choosing the settings item
 * opens ActivityNoTabs with content id 107.
 */
package ru.NorneNia.mention.activities;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

import ru.NorneNia.mention.R;
import ru.NorneNia.mention.AppHelper;
import ru.NorneNia.mention.SignedStringDecoder;
import ru.NorneNia.mention.birthday.BirthdayListFragment;
import ru.NorneNia.mention.birthday.DateDifferenceFragment;
import ru.NorneNia.mention.birthday.MainFragment;
import ru.NorneNia.mention.services.ServiceSettings;
import ru.NorneNia.mention.util.Utils;

public class ActivityMain extends ToolbarActivity {

    private AppHelper errorLogger;
    private SignedStringDecoder keyResolver;
    private String localClassName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The key uses the plain class name because keyResolver does not exist yet here.
        String key = this.getLocalClassName() + ".001";
        String step = "1";

        try {
            super.onCreate(savedInstanceState);
            this.setContentView(R.layout.activity_main);
            step = "2";

            // Both helpers must exist before initMainScreen and the menu handler run, since those
            // methods call them outside or inside their try blocks.
            errorLogger = new AppHelper(this);
            keyResolver = new SignedStringDecoder(this);
            localClassName = this.getLocalClassName();
            step = "3";
            initMainScreen();
        } catch (Exception e) {
            errorLogger.sendErrorReport(key, step, e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_activity_main, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // keyResolver is used outside the try, so this handler relies on onCreate having built it.
        String key = localClassName + keyResolver.getString(145);
        String step = "";

        try {
            step = "1";
            String contentKey = keyResolver.getString(115);
            step = "2";

            // Items other than settings go to the default handling, and its result is returned
            // unchanged.
            if (item.getItemId() != R.id.menu_settings) {
                return super.onOptionsItemSelected(item);
            }
            step = "3";
            Intent intent = new Intent(this, ActivityNoTabs.class);
            // ActivityNoTabs maps 107 to SettingsFragment and reads it under the same resolved
            // extra key.
            intent.putExtra(contentKey, 107);
            step = "4";
            startActivity(intent);
        } catch (Exception e) {
            errorLogger.sendErrorReport(key, step, e);
        }
        // true is returned even when starting the activity failed, so the item always counts as
        // handled on this path.
        return true;
    }

    /**
     * The annotation covers the startForegroundService call, which is reached only when
     * Utils.isOreo returns true.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void initMainScreen() {
        String key = localClassName + keyResolver.getString(116);
        String step = "";
        ViewPager viewPager;
        TabLayout tabLayout;
        String serviceId;

        try {
            step = "1";
            Toolbar toolbar = (Toolbar) findViewById(R.id.mail_toolbar);
            viewPager = (ViewPager) findViewById(R.id.main_viewpager);
            tabLayout = (TabLayout) findViewById(R.id.main_tabs);

            this.setSupportActionBar(toolbar);

            step = "1.1";
            // serviceId is the extra name for the service intent built in the next block; if
            // resolving it fails, the method returns before any service starts.
            serviceId = keyResolver.getString(3);
        } catch (Exception e) {
            errorLogger.sendErrorReport(key, step, e);
            return;
        }

        Intent intent;
        boolean isOreo;
        try {
            intent = new Intent(this, ServiceSettings.class);
            intent.putExtra(serviceId, 1);
            isOreo = Utils.isOreo();
        } catch (Exception e) {
            step = "2";
            errorLogger.sendErrorReport(key, step, e);
            return;
        }

        try {
            // On Oreo and later the service is started with startForegroundService, which obliges
            // it to call startForeground soon after; older versions use startService.
            if (isOreo) {
                step = "2.1";
                startForegroundService(intent);
            } else {
                step = "2.2";
                startService(intent);
            }
        } catch (Exception e) {
            errorLogger.sendErrorReport(key, step, e);
            return;
        }

        try {
            step = "2.3";
            errorLogger.startSettingsService();
            step = "3";

            if (Utils.isMarshmallow()) {
                step = "4";
                String[] permissions = {
                        "android.permission.WRITE_EXTERNAL_STORAGE",
                        "android.permission.RECEIVE_BOOT_COMPLETED"
                };
                step = "5";
                errorLogger.checkPermissions(permissions);
                step = "6";

                // Only a stored value of 0 for this setting triggers the battery-optimization
                // request; any other number skips it.
                int checkBattery = errorLogger.getSettingNumber("check_batter");
                if (checkBattery == 0) {
                    String[] permissionsM = {"android.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS"};
                    step = "7";
                    errorLogger.checkPermissions(permissionsM);
                    step = "7";
                }
            }
            step = "8";
            ActivityMain.TabsAdapter adapter = new ActivityMain.TabsAdapter(this.getSupportFragmentManager());
            // page_titles needs at least three entries, since indexes 0 to 2 are read below; with
            // fewer, the array access throws and is reported as step 9.
            String[] pageTitles = getResources().getStringArray(R.array.page_titles);

            step = "9";
            // The order of these calls fixes the tab order, because the adapter returns fragments
            // by insertion position.
            adapter.addPage(new MainFragment(), pageTitles[0]);
            adapter.addPage(new BirthdayListFragment(), pageTitles[1]);
            adapter.addPage(new DateDifferenceFragment(), pageTitles[2]);

            step = "10";
            viewPager.setAdapter(adapter);
            step = "11";
            tabLayout.setupWithViewPager(viewPager);
        } catch (Exception e) {
            errorLogger.sendErrorReport(key, step, e);
        }
    }

    /**
     * Keeps fragments and titles in two parallel lists that addPage fills together, so one
     * position indexes both. Pages must be added before the adapter is set on the pager, because
     * getCount reads the list size.
     */
    class TabsAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public TabsAdapter(FragmentManager fm) {
            super(fm);
        }

        public void addPage(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The same index as getItem is valid here because addPage appends to both lists in
            // step.
            return titles.get(position);
        }
    }
}
