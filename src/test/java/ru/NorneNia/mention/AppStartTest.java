/*
 * Launches the app as a launcher would and checks its main screen under Robolectric. The launch
 * intent is resolved from the package manager, the activity class is loaded by name and driven
 * through setup, and the tab titles are compared with the page_titles array. The window is then
 * laid out at a fixed 720x1280 pixels. The toolbar title, the tab texts and each list row's
 * visible texts are printed, and the same view tree is drawn into a bitmap saved as a PNG.
 */
package ru.NorneNia.mention;

import static ru.NorneNia.mention.ViewTexts.texts;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the launcher activity named by the manifest, prints what the main screen shows and saves
 * its picture as target/main-screen.png. The README's start command runs this class.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest {

    @Test
    public void launcherActivityShowsThreeTabsAndTheFirstList() throws Exception {
        // A mounted external storage state and inline AsyncTask execution mean that storage checks
        // see a card and any AsyncTask work runs on the calling thread before the views are read.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class comes from the manifest's launch component, so renaming the main activity
        // needs no change here; asSubclass throws if that component is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);

        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        TabLayout tabs = activity.findViewById(R.id.main_tabs);
        String[] titles = context.getResources().getStringArray(R.array.page_titles);
        assertEquals(3, tabs.getTabCount());
        List<String> tabTexts = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            tabTexts.add(String.valueOf(tabs.getTabAt(i).getText()));
            // Tab i is compared with array entry i, so the tab order must match the order of
            // page_titles.
            assertEquals(titles[i], tabTexts.get(i));
        }

        View decor = activity.getWindow().getDecorView();
        // 720x1280 pixels is the w360dp-h640dp screen of the @Config qualifiers at the xhdpi scale
        // of 2, so the picture matches the configured device.
        decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 720, 1280);
        Toolbar toolbar = activity.findViewById(R.id.mail_toolbar);
        System.out.println("Title: " + toolbar.getTitle());
        System.out.println("Tabs: " + tabTexts);
        RecyclerView list = activity.findViewById(R.id.recycler_main);
        // Only rows the RecyclerView has laid out as children are printed, so rows below the
        // 1280-pixel height are not listed.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("Row " + (i + 1) + ": " + texts(list.getChildAt(i)));
        }

        Bitmap picture = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(picture));
        // mkdirs returns false when target already exists, which is harmless because the stream
        // below only needs the directory to be there.
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
