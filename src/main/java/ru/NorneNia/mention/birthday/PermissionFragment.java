/*
 * Shows a card asking the user to grant something, using text, permission names and a mode passed
 * as intent extras, and offers three buttons. onCreateView sets up the decoder, helper and tag
 * prefix, then populateViews reads the extras, renders the HTML texts and makes this fragment the
 * listener for all buttons. In onClick, mode 0 works with ordinary app permissions: the settings
 * button opens this app's details page and the permission button requests the listed permissions.
 * Any other mode works with battery optimization: it opens the related settings or request screen,
 * and if launching fails it stores 1 under "check_batter" instead of reporting an error. Every
 * button ends by finishing the host activity.
 */
package ru.NorneNia.mention.birthday;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import ru.NorneNia.mention.AppHelper;
import ru.NorneNia.mention.R;
import ru.NorneNia.mention.SignedStringDecoder;
import ru.NorneNia.mention.util.Utils;

public class PermissionFragment extends android.support.v4.app.Fragment  implements View.OnClickListener {

    private String tagPrefix = "";
    /**
     * Request code passed to requestPermissions; static, so it is shared by every instance.
     */
    private static int permissionRequestCode = 10000;
    private Context context;
    private Activity activity;
    private AppHelper logger;
    private View rootView;
    /**
     * Filled in populateViews with one entry per index up to the count extra; it stays null when
     * there are no extras.
     */
    private String[] permissions;
    /**
     * 0, also the value when the extra is missing, selects the app-permission path; any other
     * value selects the battery-optimization path.
     */
    private int permissionMode;
    private SignedStringDecoder stringTable;

    private void populateViews() {
        String tag = tagPrefix + stringTable.getString(116), step = "";

        try {
            step  = "1";
            String permissionCountKey  = stringTable.getString(121),
                    permissionPermKey  = stringTable.getString(122),
                    permissionTextKey  = stringTable.getString(123),
                    permissionModeKey  = stringTable.getString(124),
                    permissionText = "";
            step  = "2";

            Bundle extras = activity.getIntent().getExtras();

            if (extras != null) {
                permissionText = extras.getString(permissionTextKey);
                int countPermissions = extras.getInt(permissionCountKey);
                step  = "2.1";
                permissionMode = extras.getInt(permissionModeKey);
                // Each name is read from the key with its index appended, e.g. a count of 2 reads
                // key+"0" and key+"1"; a missing entry stays null.
                permissions = new String[countPermissions];

                for(int t = 0; t < countPermissions; t++) {
                    step = "2.2";
                    permissions[t] = extras.getString(permissionPermKey + t);
                }
            }

            step = "3";
            TextView permissionText_TextView = (TextView) rootView.findViewById(R.id.card_permission_text),
                    permissionButton_TextView = (TextView) rootView.findViewById(R.id.card_permission_button);

            Button buttonClose = (Button) rootView.findViewById(R.id.card_button_close),
                    permissionSettingsButton = (Button) rootView.findViewById(R.id.permission_button_setting),
                    buttonPermission = (Button) rootView.findViewById(R.id.card_button_permission);
            step = "4";

            String fontColorSelectTag = Utils.getSelectedFontTag(context),
                    fontColorClosingTag = Utils.closingFontTag();
            Spanned permissionText_Spanned = null,
                    permissionButton_Spanned = null;

            step = "6";
            if (Utils.isNougat()) {
                // The resource string is formatted with the two font tags; the text from the
                // extras is itself used as a format string with the same two tags as arguments.
                permissionButton_Spanned = Html.fromHtml(getResources().getString(R.string.dialog_permission_buttons, fontColorSelectTag, fontColorClosingTag), Html.FROM_HTML_MODE_LEGACY);

                if (Utils.hasText(permissionText))
                    permissionText_Spanned = Html.fromHtml(String.format(permissionText, fontColorSelectTag, fontColorClosingTag), Html.FROM_HTML_MODE_LEGACY);
            } else {
                step = "7";
                permissionButton_Spanned = Html.fromHtml(getResources().getString(R.string.dialog_permission_buttons, fontColorSelectTag, fontColorClosingTag));

                if (Utils.hasText(permissionText))
                    permissionText_Spanned = Html.fromHtml(String.format(permissionText, fontColorSelectTag, fontColorClosingTag));
            }

            permissionButton_TextView.setText(permissionButton_Spanned);
            // When the extras held no text, the Spanned is still null and the TextView is left
            // empty.
            permissionText_TextView.setText(permissionText_Spanned);
            step = "11";

            // All three buttons share this fragment as listener; onClick tells them apart by view
            // id.
            permissionSettingsButton.setOnClickListener(this);
            buttonClose.setOnClickListener(this);
            buttonPermission.setOnClickListener(this);
        } catch (Exception error) {
            logger.sendErrorReport(tag, step, error);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_permission, null);
        context = rootView.getContext();
        activity = (Activity) context;

        String tag = "005", step = "";

        try {
            step = "1";
            stringTable = new SignedStringDecoder(context);
            logger = new AppHelper(context);
            step = "2";
            // Set before populateViews so its tags carry the prefix.
            tagPrefix = stringTable.getString(120);

            step = "3";
            populateViews();
        } catch (Exception error) {
            logger.sendErrorReport(tag, step, error);
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * The battery optimization Settings actions exist from API 23, which this annotation declares
     * for the method.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onClick(View view) {
        String tag = tagPrefix + stringTable.getString(7), step = "";

        try {
            step = "1";
            switch (view.getId()) {
                case R.id.permission_button_setting:
                    step = "2.1";
                    if (permissionMode == 0) {
                        // The package: URI makes the settings screen open on this app's own
                        // details page.
                        Uri packageUri = Uri.parse("package:" + context.getPackageName());
                        step = "2.2";
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri);
                        step = "2.3";
                        startActivity(intent);
                    } else {
                        step = "2.4";

                        try {
                            // If no activity can handle the intent, a flag is stored instead of an
                            // error report.
                            startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
                        } catch (Exception error) {
                            logger.setSettingNumber("check_batter", 1);
                        }
                    }

                    activity.finish();
                    break;
                case R.id.card_button_permission:
                    step = "3.1";
                    if (permissionMode == 0) {
                        // An empty list skips the request; the activity is finished right after it
                        // in either case.
                        if (permissions.length > 0)
                            android.support.v4.app.ActivityCompat.requestPermissions(activity, permissions, permissionRequestCode);
                    } else {
                        step = "3.2";

                        try {
                            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                                    Uri.parse("package:" + context.getPackageName()));
                            step = "3.3";
                            startActivity(intent);
                        } catch (Exception error) {
                            logger.setSettingNumber("check_batter", 1);
                        }
                    }

                    activity.finish();
                    // falls through to the close handling
                case R.id.card_button_close:
                    // Reached directly by the close button and by fall-through from the permission
                    // button.
                    step = "4.2";
                    activity.finish();
            }
        } catch (Exception error) {
            // Only failures outside the two inner catches reach this report.
            logger.sendErrorReport(tag, step, error);
        }
    }
}
