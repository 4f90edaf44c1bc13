/*
 * Builds the settings screen, where each section either writes a preference, opens another screen
 * or is hidden, depending on station and feature flags. onCreate inflates the layout and then
 * calls one setup method per section in a fixed order. Those methods share the inherited
 * preferences, dataManager and autoCloseController, plus the injected helpers declared below.
 * Buffer choices go to preferences as both a mode index and three derived numbers. Log sharing and
 * upload, tester configuration, opt-out routing and account logout or deletion all run from click
 * listeners made during setup. Any key or touch event restarts the auto-close timer.
 */
package com.mirabex.tunekast3.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.modules.NielsenHelper;
import com.mirabex.tunekast3.modules.OneSignalHelper;
import com.mirabex.tunekast3.modules.OneTrustHelper;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.parsers.UploadAudioResultParser;
import com.mirabex.tunekast3.test.Tester;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.Config;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.mirabex.tunekast3.utils.TrafficHelper;
import com.mirabex.tunekast3.utils.calculations.CalculationTypes;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.axhive.logging.Log;
import com.axhive.logging.LogFactory;
import com.axhive.logging.ToFileLoggerNoEncrypt;
import com.axhive.utils.CustomToast;
import com.axhive.utils.RunnableWithParams;
import com.axhive.utils.StringUtils;
import com.axhive.utils.TesterServiceAccessor;
import com.google.inject.Inject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each control persists its change as soon as it is used, so there is no save step when the screen
 * closes.
 */
public class SettingsActivity extends BaseActivity {

    /**
     * Injected fields are filled before onCreate runs, because every setup method reads at least
     * one of them.
     */
    @Inject
    protected UiCalculations uiCalculations;

    @Inject
    private NielsenHelper nielsenHelper;

    @Inject
    private OneTrustHelper oneTrustHelper;

    @Inject
    private OneSignalHelper oneSignalHelper;

    @Inject
    private Config config;

    @Inject
    private TestingHelper testingHelper;

    // Interfaces
    private interface CheckBoxLayoutClickListenerInterface {
        /**
         * Receives the checkbox state after the toggle, not before it.
         */
        void onCheck(boolean checked);
    }

    // Life cycle
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before any findViewById call below, because every setup method
        // assumes its views exist.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);

        // top_bar
        RelativeLayout topBarLayout = findViewById(R.id.header_layout);
        // Only the top bar lookup is null-checked, so the layout may leave it out; every other
        // view here is used without a check.
        if (topBarLayout != null) {
            uiCalculations.calculateAndSetup(R.dimen.p_new_top_bar_height, CalculationTypes.Height, topBarLayout);
        }

        // fonts
        TextView textViewAudioSettings = findViewById(R.id.settings_text_size_title);
        // Font 0 from the UI manager is used for every section title on this screen.
        textViewAudioSettings.setTypeface(getUiManager().getCustomFont(0).getTypeface(), android.graphics.Typeface.NORMAL);

        TextView titleTextView = findViewById(R.id.header_title_textview);
        titleTextView.setText(R.string.settings_screen_title);

        View backButton = findViewById(R.id.header_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // setupAudio must run before the other sections, because it calls setupColorsFromHexTheme,
        // which colors the titles of all sections at once.
        setupAudio();
        setupAutoPlay();
        setupNielsen();
        setupLogging();
        setupTraffic();
        setupNotifications();
        setupTesting();
        setupOptOut();
        setupPrivacyPolicy();
        setupCookiePolicy();
        setupPersonalSettings();
    }

    // Audio
    private RadioButton radioButtonSmallBuffer, radioButtonNormalBuffer, radioButtonLargeBuffer;

    /**
     * Keeps exactly one of the three buffer buttons checked by handling selection by hand: the
     * shared listener clears all three, then checks the clicked one and saves its index.
     */
    private void setupAudio() {
        final OnClickListener rbClickListener = new OnClickListener() {

            @Override
            public void onClick(View view) {
                // reset
                radioButtonSmallBuffer.setChecked(false);
                radioButtonNormalBuffer.setChecked(false);
                radioButtonLargeBuffer.setChecked(false);

                int size;
                int bufferStart;
                int bufferDownload;

                // Index 0 is small, 1 is normal and 2 is large, and the same index picks from all
                // three resource arrays. For example, a click on the large button reads element 2
                // of each array and stores mode 2. Any view other than the small or large button
                // counts as normal.
                if (view == radioButtonSmallBuffer) {
                    size = getArrayValue(R.array.total_buffer_size_values, 0);
                    bufferStart = getArrayValue(R.array.buffer_start_play_values, 0);
                    bufferDownload = getArrayValue(R.array.buffer_resume_download_values, 0);

                    radioButtonSmallBuffer.setChecked(true);
                    // commit() writes to disk at once, so the mode is already stored when the
                    // buffer values are written just after it.
                    preferences.edit().putInt(getString(R.string.pref_buffer_size_mode), 0).commit();
                } else if (view == radioButtonLargeBuffer) {
                    size = getArrayValue(R.array.total_buffer_size_values, 2);
                    bufferStart = getArrayValue(R.array.buffer_start_play_values, 2);
                    bufferDownload = getArrayValue(R.array.buffer_resume_download_values, 2);

                    radioButtonLargeBuffer.setChecked(true);
                    preferences.edit().putInt(getString(R.string.pref_buffer_size_mode), 2).commit();
                } else {
                    size = getArrayValue(R.array.total_buffer_size_values, 1);
                    bufferStart = getArrayValue(R.array.buffer_start_play_values, 1);
                    bufferDownload = getArrayValue(R.array.buffer_resume_download_values, 1);

                    radioButtonNormalBuffer.setChecked(true);
                    preferences.edit().putInt(getString(R.string.pref_buffer_size_mode), 1).commit();
                }

                // The three derived values go to the default shared preferences as strings,
                // separate from the mode index kept in preferences.
                setAudioSettings(size, bufferStart, bufferDownload);
            }
        };
        // buttons
        radioButtonSmallBuffer = findViewById(R.id.radioButton1);
        radioButtonNormalBuffer = findViewById(R.id.radioButton2);
        radioButtonLargeBuffer = findViewById(R.id.radioButton3);

        // Must come after the three buttons are looked up, because it sets their backgrounds and
        // text colors.
        setupColorsFromHexTheme();

        // bind
        radioButtonSmallBuffer.setOnClickListener(rbClickListener);
        radioButtonNormalBuffer.setOnClickListener(rbClickListener);
        radioButtonLargeBuffer.setOnClickListener(rbClickListener);

        // default
        radioButtonSmallBuffer.setChecked(false);
        radioButtonNormalBuffer.setChecked(false);
        radioButtonLargeBuffer.setChecked(false);

        // Falls back to small when nothing is stored or the read fails.
        int bufferSizeMode = 0;
        // SharedPreferences.getInt throws ClassCastException if the key holds a value of another
        // type, so this catch logs it and keeps the default.
        try {
            bufferSizeMode = preferences.getInt(getString(R.string.pref_buffer_size_mode), 0);
        } catch (Exception ex) {
            LogFactory.get().e(SettingsActivity.class, "Settings: get state error, use default", ex);
        }
        // Matches the listener's mapping: 0 is small, 2 is large and any other stored value shows
        // normal.
        if (bufferSizeMode == 0) {
            radioButtonSmallBuffer.setChecked(true);
        } else if (bufferSizeMode == 2) {
            radioButtonLargeBuffer.setChecked(true);
        } else {
            radioButtonNormalBuffer.setChecked(true);
        }
    }

    /**
     * Applies the theme color to the tab backgrounds of the three buffer buttons and to the title
     * text of all eight sections, including sections that are hidden later.
     */
    private void setupColorsFromHexTheme() {
        int colorFromHex = uiManager.getThemeColor();

        setupRadioButtonWithNewColor(radioButtonSmallBuffer,
                R.drawable.left_tab_blue_selected_drawable,
                R.drawable.left_tab_blue_non_selected_drawable,
                colorFromHex);

        setupRadioButtonWithNewColor(radioButtonNormalBuffer,
                R.drawable.center_tab_blue_selected_drawable,
                R.drawable.center_tab_blue_non_selected_drawable,
                colorFromHex);

        setupRadioButtonWithNewColor(radioButtonLargeBuffer,
                R.drawable.right_tab_blue_selected_drawable,
                R.drawable.right_tab_blue_non_selected_drawable,
                colorFromHex);

        // These titles belong to sections set up later in onCreate, so each of these ids must
        // exist in the layout even when its section is hidden.
        TextView textViewAudioSettings = findViewById(R.id.settings_text_size_title);
        TextView textViewAutoPlay = findViewById(R.id.settings_auto_play_title);
        TextView textViewNielsen = findViewById(R.id.settings_nielsen_title);
        TextView textViewOneSignalId = findViewById(R.id.settings_one_signal_title);
        TextView textViewTraffic = findViewById(R.id.settings_traffic_title);
        TextView textViewDebug = findViewById(R.id.settings_debug_title);
        TextView textViewTesting = findViewById(R.id.settings_testing_title);
        TextView textViewPrivacy = findViewById(R.id.settings_privacy_title);

        textViewAudioSettings.setTextColor(colorFromHex);
        textViewAutoPlay.setTextColor(colorFromHex);
        textViewNielsen.setTextColor(colorFromHex);
        textViewOneSignalId.setTextColor(colorFromHex);
        textViewTraffic.setTextColor(colorFromHex);
        textViewDebug.setTextColor(colorFromHex);
        textViewTesting.setTextColor(colorFromHex);
        textViewPrivacy.setTextColor(colorFromHex);
    }

    /**
     * Gives a radio button a themed background and text color: the selected or checked state gets
     * a solid fill in newColor with white text, and any other state gets a newColor outline with
     * newColor text.
     */
    private void setupRadioButtonWithNewColor(RadioButton radioButton, int selectedDrawableId, int nonSelectedDrawableId, int newColor) {
        // The cast requires both drawable resources to be shape drawables; any other type throws
        // ClassCastException.
        GradientDrawable selectedDrawable = (GradientDrawable) getDrawable(selectedDrawableId);
        selectedDrawable.setColor(newColor);

        GradientDrawable nonSelectedDrawable = (GradientDrawable) getDrawable(nonSelectedDrawableId);
        // getDimension returns pixels as a float, and the cast truncates it (2.75 becomes 2)
        // before it is used as the stroke width.
        float strokeWidthPixels = getResources().getDimension(R.dimen.tab_drawable_stroke_width);
        nonSelectedDrawable.setStroke((int) strokeWidthPixels, newColor);

        // Create StateListDrawable
        StateListDrawable stateListDrawable = new StateListDrawable();
        // StateListDrawable uses the first state that matches, so the empty state set must be
        // added last as the fallback, or it would match every state and hide the selected look.
        stateListDrawable.addState(new int[]{android.R.attr.state_selected}, selectedDrawable);
        stateListDrawable.addState(new int[]{android.R.attr.state_checked}, selectedDrawable);
        stateListDrawable.addState(new int[]{}, nonSelectedDrawable);

        radioButton.setBackground(stateListDrawable);

        // ColorStateList also uses the first matching row. A checked but not selected button fails
        // row one, matches row two and gets white. An unchecked, unselected button matches row
        // three and gets newColor.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_selected},
                new int[]{android.R.attr.state_checked},
                new int[]{-android.R.attr.state_selected},
                new int[]{-android.R.attr.state_checked}
        };

        int[] colors = new int[]{
                Color.WHITE,
                Color.WHITE,
                newColor,
                newColor
        };

        // The states and colors arrays pair up by index and must stay the same length.
        ColorStateList colorStateList = new ColorStateList(states, colors);
        radioButton.setTextColor(colorStateList);

    }

    /**
     * Reads one entry of a string-array resource as an int. An entry that isn't an integer throws
     * NumberFormatException, and an index past the end throws ArrayIndexOutOfBoundsException.
     */
    private int getArrayValue(int resId, int index) {
        return Integer.parseInt(getResources().getStringArray(resId)[index]);
    }

    /**
     * Stores the three buffer numbers as strings, not ints, under their own preference keys.
     * commit() makes the write synchronous on the UI thread.
     */
    private void setAudioSettings(int size, int bufferStart, int bufferDownload) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPreferences.edit()
                .putString(getString(R.string.pref_total_buffer_size), Integer.toString(size))
                .putString(getString(R.string.pref_buffer_start_play), Integer.toString(bufferStart))
                .putString(getString(R.string.pref_buffer_resume_download), Integer.toString(bufferDownload))
                .commit();
    }

    // Auto start player
    private void setupAutoPlay() {
        // fonts
        TextView textViewAutoPlay = findViewById(R.id.settings_auto_play_title);
        textViewAutoPlay.setTypeface(getUiManager().getCustomFont(0).getTypeface(), android.graphics.Typeface.NORMAL);

        // The section appears only when the SUPPORT_AUTO_PLAY_PODCASTS flag is true; a missing
        // flag counts as false. This method wires no click handling.
        if (preferences.getBoolean("SUPPORT_AUTO_PLAY_PODCASTS", false)) {
            findViewById(R.id.settings_auto_play_layout).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.settings_auto_play_layout).setVisibility(View.GONE);
        }
    }

    // Nielsen
    private void setupNielsen() {
        // fonts
        TextView textViewNielsenSettings = findViewById(R.id.settings_nielsen_title);
        textViewNielsenSettings.setTypeface(getUiManager().getCustomFont(0).getTypeface(), android.graphics.Typeface.NORMAL);

        // The section is shown only when nielsenHelper is valid and returns a non-empty opt-out
        // URL. showNielsenOptOut reads the URL again at click time.
        String optOutUrl = nielsenHelper.getOptOutUrl();
        if (nielsenHelper.isValid() && !TextUtils.isEmpty(optOutUrl)) {
            findViewById(R.id.settings_nielsen_layout).setVisibility(View.VISIBLE);

            // opt out button
            View nielsenButton = findViewById(R.id.settings_nielsen_button);
            nielsenButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showNielsenOptOut();
                }
            });
        } else {
            findViewById(R.id.settings_nielsen_layout).setVisibility(View.GONE);
        }
    }

    /**
     * Makes a whole row toggle its checkbox. A click flips the box and passes the new state to the
     * listener. A null checkBoxState leaves the box as the layout sets it, and textId is not read.
     */
    private void setupCheckBoxLayout(int checkBoxId, int layoutId, int textId, Boolean checkBoxState, CheckBoxLayoutClickListenerInterface listener) {
        // you need to pass checkBox id, layout id and its text id
        final CheckBox checkBox = findViewById(checkBoxId);
        if (checkBoxState != null) {
            checkBox.setChecked(checkBoxState);
        }

        View checkBoxLayout = findViewById(layoutId);
        checkBoxLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The new state is computed from the current one before setChecked, so the
                // listener gets the value the box now shows.
                boolean checked = !checkBox.isChecked();
                checkBox.setChecked(checked);

                listener.onCheck(checked);
            }
        });
    }

    // OneSignal
    private void setupNotifications() {
        // fonts
        TextView textView = findViewById(R.id.settings_one_signal_title);
        textView.setTypeface(getUiManager().getCustomFont(0).getTypeface(), android.graphics.Typeface.NORMAL);

        // When the helper reports no support, the whole section is hidden and its button gets no
        // listener.
        if (!oneSignalHelper.supportedOneSignal()) {
            findViewById(R.id.settings_one_signal_layout).setVisibility(View.GONE);
        } else {
            findViewById(R.id.settings_one_signal_layout).setVisibility(View.VISIBLE);

            View oneSignalSetupButton = findViewById(R.id.settings_one_signal_setup_view);
            oneSignalSetupButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The intent is given both the target class and this package, which keeps it
                    // inside the app, and openActivity then starts it.
                    Intent intent = new Intent();
                    intent.setClass(SettingsActivity.this, OneSignalTagsSetupActivity.class);
                    intent.setPackage(getPackageName());
                    MirabexAppUtils.openActivity(SettingsActivity.this, OneSignalTagsSetupActivity.class, intent);
                }
            });
        }
    }

    // Traffic
    private void setupTraffic() {
        // fonts
        TextView textView = findViewById(R.id.settings_traffic_title);
        textView.setTypeface(getUiManager().getCustomFont(0).getTypeface(), android.graphics.Typeface.NORMAL);

        // Whether the section shows depends on the current station profile. When it is hidden, the
        // checkbox gets no listener.
        if (!TrafficHelper.isSupportedTraffic(dataManager.getStationProfile())) {
            findViewById(R.id.settings_traffic_layout).setVisibility(View.GONE);
        } else {
            findViewById(R.id.settings_traffic_layout).setVisibility(View.VISIBLE);

            final CheckBox checkBox = findViewById(R.id.settings_traffic_pause_checkbox);
            // The stored value is set before the listener is attached, so the initial setChecked
            // does not write the preference back.
            checkBox.setChecked(TrafficHelper.isPauseLiveRadio(preferences));
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
                    TrafficHelper.setPauseLiveRadio(preferences, checked);
                }
            });

            View pauseTextView = findViewById(R.id.settings_traffic_pause_text);
            pauseTextView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Toggling the checkbox fires its change listener, so tapping the label saves
                    // the new state through the same path as tapping the box.
                    checkBox.setChecked(!checkBox.isChecked());
                }
            });
        }
    }

    // Debugging
    private void setupLogging() {
        TextView textView = findViewById(R.id.settings_debug_title);
        textView.setTypeface(getUiManager().getCustomFont(0).getTypeface(), android.graphics.Typeface.NORMAL);

        // The section shows if any of the three flags is true: the testing feature for logs, debug
        // mode, or the config property sharingLogs. parseBoolean treats a missing property as
        // false.
        boolean isTesting = testingHelper.isEnabled(TestingHelper.FEATURE_CONFIGURE_LOGS);
        boolean isDebug = TesterServiceAccessor.get().isDebugEnabled();
        boolean allowSharing = Boolean.parseBoolean(config.getProperty("sharingLogs"));

        if (!isTesting && !isDebug && !allowSharing) {
            findViewById(R.id.settings_debug_layout).setVisibility(View.GONE);
        } else {
            findViewById(R.id.settings_debug_layout).setVisibility(View.VISIBLE);

            // One helper is shared by the initial checkbox state and the toggle callback, so both
            // see the same logger configuration.
            final LogFactory.ConfigurationHelper logsConfigurationHelper = new LogFactory.ConfigurationHelper();

            // journal
            setupCheckBoxLayout(
                    R.id.settings_debug_save_logs,
                    R.id.settings_debug_save_logs_layout,
                    R.id.settings_debug_save_logs_text,
                    logsConfigurationHelper.isLoggerEnabled(LogFactory.LogNames.SAVE_TO_FILE_NO_ENCRYPT),
                    new CheckBoxLayoutClickListenerInterface() {
                        @Override
                        public void onCheck(boolean checked) {
                            // The new state is stored first, and LogFactory.configure() then
                            // applies it to the running loggers; without the second call the
                            // toggle would not take effect.
                            logsConfigurationHelper.changeLoggerState(LogFactory.LogNames.SAVE_TO_FILE_NO_ENCRYPT, checked);
                            LogFactory.configure();
                        }
                    });

            // send logs
            View debugSendLog = findViewById(R.id.settings_debug_send_logs);
            debugSendLog.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With sharingLogs true, log files go through a share chooser on the device.
                    // Otherwise they are uploaded to the station profile's log URL under the name
                    // "user".
                    if (allowSharing) {
                        shareLogs();
                    } else {
                        // The dialog can be cancelled, but a cancel does not stop the upload;
                        // either callback later dismisses it and shows the outcome.
                        final ProgressDialog progressDialog = new ProgressDialog(SettingsActivity.this);
                        progressDialog.setTitle(getString(R.string.settings_send_wait_title));
                        progressDialog.setMessage(getString(R.string.settings_send_wait_message));
                        progressDialog.setCancelable(true);
                        progressDialog.show();

                        // reset timer, to avoid closing dialog
                        autoCloseController.cancelTimer();

                        // Exactly one of the two callbacks runs: the first gets the parsed upload
                        // result, and the second handles a failed request. Each one dismisses the
                        // progress dialog and restarts the auto-close timer that was cancelled
                        // above.
                        mirabexHttpUtils.uploadLogs(handlerWrapper,
                                dataManager.getStationProfile().getAppLogUrl(),
                                "user",
                                new RunnableWithParams<UploadAudioResultParser.UploadAudioResult>() {

                                    @Override
                                    public void run() {
                                        String message;
                                        // A success with a reference number fills the number into
                                        // the success message's format string; a success without
                                        // one uses the plain success message.
                                        if (getParam().isSuccess()) {
                                            String refNumber = getParam().getRefNumber();
                                            if (TextUtils.isEmpty(refNumber)) {
                                                message = getString(R.string.settings_send_log_success_without_ref);
                                            } else {
                                                message = String.format(getString(R.string.settings_send_log_success_with_ref), refNumber);
                                            }
                                        } else {
                                            message = getString(R.string.settings_send_log_fail);
                                        }

                                        progressDialog.dismiss();
                                        DialogUtils.showMessageBox(SettingsActivity.this, message);

                                        // restart
                                        autoCloseController.startTimer();
                                    }
                                },
                                new Runnable() {

                                    @Override
                                    public void run() {
                                        // The second callback shows the same failure message as an
                                        // unsuccessful result.
                                        progressDialog.dismiss();
                                        DialogUtils.showMessageBox(SettingsActivity.this, getString(R.string.settings_send_log_fail));

                                        // restart
                                        autoCloseController.startTimer();
                                    }
                                });
                    }
                }
            });

            // clear logs
            View debugClearLogs = findViewById(R.id.settings_debug_clear_logs);
            debugClearLogs.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Log log = LogFactory.getBy(LogFactory.LogNames.SAVE_TO_FILE_NO_ENCRYPT);
                    // As in shareLogs, only the unencrypted file logger has files to clear.
                    if (!(log instanceof ToFileLoggerNoEncrypt)) {
                        return;
                    }
                    // Deletes every file the file logger lists, one by one, and shows no
                    // confirmation.
                    List<File> files = ((ToFileLoggerNoEncrypt) log).listLogFiles();
                    for (File f : files) {
                        f.delete();
                    }
                }
            });
        }
    }

    /**
     * Shares the file logger's files through a chooser. If that logger is missing, is another
     * type, or has no files, nothing happens.
     */
    private void shareLogs() {
        Log logger = LogFactory.getBy(LogFactory.LogNames.SAVE_TO_FILE_NO_ENCRYPT);
        List<File> files = new ArrayList<>();
        if (logger != null && logger instanceof ToFileLoggerNoEncrypt) {
            ToFileLoggerNoEncrypt loggerForFile = (ToFileLoggerNoEncrypt) logger;
            files.addAll(loggerForFile.listLogFiles());
        }

        if (!files.isEmpty()) {
            ArrayList<Uri> logsUris = new ArrayList<>();
            for (int i = 0; i < files.size(); i++) {
                Uri fileUri;
                // FileProvider turns each File into a content Uri that other apps may read. The
                // authority string must match a provider declared in the app manifest, or
                // getUriForFile throws IllegalArgumentException.
                fileUri = FileProvider.getUriForFile(
                        SettingsActivity.this,
                        "com.mirabex.KGFWAM.provider",
                        files.get(i));
                logsUris.add(fileUri);
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("vnd.android.cursor.dir/email");
            String emailSubject = "Share logs";
            // This replaces the ACTION_SEND given to the constructor, so the intent goes out as
            // ACTION_SEND_MULTIPLE, which carries the list of Uris in EXTRA_STREAM.
            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, logsUris);
            startActivity(Intent.createChooser(shareIntent, emailSubject));
        }
    }

    private void setupTesting() {
        TextView textView = findViewById(R.id.settings_testing_title);
        textView.setTypeface(getUiManager().getCustomFont(0).getTypeface(), android.graphics.Typeface.NORMAL);

        // Both the debugging check and the tester feature flag must be true; otherwise the section
        // keeps the visibility set in the layout.
        if (testingHelper.isDebuging() && testingHelper.isEnabled(TestingHelper.FEATURE_CONFIGURE_TESTER)) {
            findViewById(R.id.settings_testing_layout).setVisibility(View.VISIBLE);

            final TextView testerTextView = findViewById(R.id.settings_debug_tester_class_text);

            // With no current tester, the row shows a not-set message and gets no click handling.
            final Tester tester = testingHelper.getCurrentTester();
            if (tester != null) {
                testerTextView.setText("Tester\nname: " + tester.getName());
                testerTextView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        final AlertDialog.Builder alert = new AlertDialog.Builder(SettingsActivity.this).setTitle("Edit configuration");
                        final AlertDialog alertDialog = alert.create();
                        // The tester may supply its own configuration view and gets a Runnable
                        // that dismisses the dialog, so the view can close itself. A null view
                        // means the plain text editor below is used.
                        View configurationView = tester.createConfigurationView(SettingsActivity.this, new Runnable() {
                            @Override
                            public void run() {
                                // close self
                                alertDialog.dismiss();
                            }
                        });
                        if (configurationView != null) {
                            alertDialog.setView(configurationView);

                            // The custom view is fixed at 500 pixels high and fills the dialog's
                            // width.
                            configurationView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 500));

                            alertDialog.show();
                        } else {
                            // Set an EditText view to get user input
                            final EditText input = new EditText(SettingsActivity.this);
                            // The editor starts with the current configuration's toString(), or
                            // empty when there is none. On OK the text is passed back to
                            // setConfiguration.
                            Object currentConfig = tester.getConfiguration();
                            if (currentConfig != null) {
                                input.setText(currentConfig.toString());
                            }
                            alert.setView(input);

                            alert.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    try {
                                        // Any Throwable from the tester is caught and shown in an
                                        // error dialog, so a bad entry cannot crash the screen.
                                        // The dialog is dismissed either way.
                                        tester.setConfiguration(input.getText().toString());
                                        CustomToast.showToast(SettingsActivity.this, getString(R.string.success_title));
                                    } catch (Throwable t) {
                                        DialogUtils.showMessageBox(SettingsActivity.this, getString(R.string.error_title), getString(R.string.settings_test_fail_to_configure, t.toString()));
                                    }

                                    dialog.dismiss();
                                }
                            });

                            alert.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.cancel();
                                }
                            });
                            alert.show();
                        }
                    }
                });
            } else {
                testerTextView.setText(R.string.settings_test_tester_not_set);
            }
        }
    }

    // privacy
    private void setupOptOut() {
        // This row's label and action depend on whether oneTrustHelper was initialized. The check
        // runs once at setup for the label and again at each click for the action.
        TextView textView = findViewById(R.id.settings_opt_out_item);

        if (oneTrustHelper.wasInitialized()) {
            textView.setText(R.string.opt_out_title_alt);
        }
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (oneTrustHelper.wasInitialized()) {
                    oneTrustHelper.loadPreferenceCenter(SettingsActivity.this);
                } else {
                    // An opt_out value of 1 means the user has already opted out; a missing value
                    // counts as 0.
                    boolean isOptedOut = preferences.getInt("opt_out", 0) == 1;
                    StationProfile stationProfile = dataManager.getStationProfile();
                    String externalPolicySystemUrl = stationProfile.getExternalPolicySystemUrl();
                    String internalPolicySystemUrl = stationProfile.getInternalPolicySystemUrl();
                    String externalPolicySystemName = stationProfile.getExternalPolicySystemName();

                    // A policy system counts as available only when its URL is non-null and
                    // non-empty.
                    boolean isExternalPolicySystemAvailable = externalPolicySystemUrl != null && !externalPolicySystemUrl.isEmpty();
                    boolean isInternalPolicySystemAvailable = internalPolicySystemUrl != null && !internalPolicySystemUrl.isEmpty();

                    // The opt-out screen opens when the user has not opted out, or when only the
                    // external system exists. For example, opted out with both URLs set means the
                    // repeat-message dialog below.
                    if ((isExternalPolicySystemAvailable && !isInternalPolicySystemAvailable) || !isOptedOut) {
                        Intent intent = new Intent();
                        intent.setClass(SettingsActivity.this, OptOutActivity.class);
                        intent.setPackage(getPackageName());
                        // With both URLs, the internal page is shown and the external URL and name
                        // go along as extras. With no external URL, only the internal page is
                        // passed. The last branch covers external-only, where the external page is
                        // flagged with using_external_policy_system.
                        if (isInternalPolicySystemAvailable && isExternalPolicySystemAvailable) {
                            intent.putExtra("content_url", internalPolicySystemUrl);
                            intent.putExtra("using_external_policy_system", false);
                            intent.putExtra("external_url", externalPolicySystemUrl);
                            intent.putExtra("external_name", externalPolicySystemName);
                        } else if (!isExternalPolicySystemAvailable) {
                            intent.putExtra("content_url", internalPolicySystemUrl);
                            intent.putExtra("using_external_policy_system", false);
                        } else {
                            intent.putExtra("content_url", externalPolicySystemUrl);
                            intent.putExtra("using_external_policy_system", true);
                        }
                        MirabexAppUtils.openActivity(SettingsActivity.this, OptOutActivity.class, intent);

                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                        String message;
                        // The device-level message is chosen only when the ad id provider exists
                        // and returns a non-null empty id; a null id or a missing helper gives the
                        // normal repeat message.
                        boolean shouldShowDeviceOptOutMessage = adIdProviderHelper != null
                                && adIdProviderHelper.getAdId() != null
                                && adIdProviderHelper.getAdId().isEmpty();
                        if (shouldShowDeviceOptOutMessage) {
                            message = getString(R.string.device_opt_out_repeat_message);
                        } else {
                            message = getString(R.string.opt_out_repeat_message);
                        }

                        // When an external system exists, one more sentence is added to the
                        // message, and the OK button then opens the external page.
                        if (isExternalPolicySystemAvailable) {
                            message += " " + getString(R.string.opt_out_external_more_info_repeat_message);
                        }

                        builder.setMessage(message);
                        builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Without an external system, OK only closes the dialog.
                                if (isExternalPolicySystemAvailable) {
                                    Intent intent = new Intent();
                                    intent.setClass(SettingsActivity.this, OptOutActivity.class);
                                    intent.setPackage(getPackageName());
                                    intent.putExtra("content_url", externalPolicySystemUrl);
                                    intent.putExtra("using_external_policy_system", true);
                                    MirabexAppUtils.openActivity(SettingsActivity.this, OptOutActivity.class, intent);
                                }
                            }
                        });

                        builder.create().show();
                    }


                }
            }
        });
    }

    private void setupPrivacyPolicy() {
        // fonts
        TextView textView = findViewById(R.id.settings_privacy_title);
        textView.setTypeface(getUiManager().getCustomFont(0).getTypeface(), android.graphics.Typeface.NORMAL);

        // The same variable is reused for the clickable privacy row. Its URL is read from the
        // station profile at each click, so a profile that changes later is picked up.
        textView = findViewById(R.id.settings_privacy_policy_item);
        textView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                StationProfile stationProfile = dataManager.getStationProfile();

                Intent intent = new Intent();
                intent.setPackage(getPackageName());
                intent.setClass(SettingsActivity.this, PrivacyPolicyActivity.class);
                intent.putExtra("SHARED_LICENCE_MD5", "");
                intent.putExtra("SHARED_LICENCE_URL", stationProfile.getPrivacyPolicySettingsUrl());
                intent.putExtra("fromSettings", true);
                MirabexAppUtils.openActivity(SettingsActivity.this, PrivacyPolicyActivity.class, intent);
            }
        });
    }

    /**
     * Applies the title font again, then shows the cookie row only when the profile has a cookie
     * URL. An empty URL leaves the row as the layout sets it, with no click handling.
     */
    private void setupCookiePolicy() {
        // fonts
        TextView textView = findViewById(R.id.settings_privacy_title);
        textView.setTypeface(getUiManager().getCustomFont(0).getTypeface(), android.graphics.Typeface.NORMAL);

        textView = findViewById(R.id.settings_cookies_policy_item);
        StationProfile stationProfile = dataManager.getStationProfile();
        // The URL is read once here and kept by the listener, unlike the privacy row, which reads
        // it at click time.
        String cookiesPolicySettingsUrl = stationProfile.getCookiesPolicySettingsUrl();
        if (!cookiesPolicySettingsUrl.isEmpty()) {
            textView.setVisibility(View.VISIBLE);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setPackage(getPackageName());
                    intent.setClass(SettingsActivity.this, PrivacyPolicyActivity.class);
                    intent.putExtra("SHARED_LICENCE_MD5", "");
                    intent.putExtra("SHARED_LICENCE_URL", cookiesPolicySettingsUrl);
                    intent.putExtra("fromSettings", true);
                    MirabexAppUtils.openActivity(SettingsActivity.this, PrivacyPolicyActivity.class, intent);
                }
            });
        }

    }

    // Personal Settings
    private void setupPersonalSettings() {
        // The station id and the stored login token names are read once at setup. Both click
        // listeners keep this same set.
        String currentStation = dataManager.getStationProfile().getStationId();
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The set holds preference key names, and each name points to a stored login value. A
        // missing key gives an empty set.
        Set<String> tokenPrefs = defaultSharedPreferences
                .getStringSet("stored_login_token_", new HashSet<String>());

        // The section is hidden only when no tokens are stored and the station id is not 5166; for
        // that station it shows even without a login.
        if (tokenPrefs.size() == 0 && !currentStation.equals("5166")) {
            findViewById(R.id.settings_personal_settings_layout).setVisibility(View.GONE);
        } else {

            findViewById(R.id.settings_personal_settings_layout).setVisibility(View.VISIBLE);

            findViewById(R.id.settings_logout_item).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no stored tokens, both buttons show a log-in-first dialog whose OK
                    // button does nothing more.
                    if (tokenPrefs.size() == 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                        builder.setTitle(getString(R.string.login_first_to_logout_title));
                        builder.setMessage(getString(R.string.login_first_to_logout_message));
                        builder.setPositiveButton(getString(R.string.login_first_to_logout_ok_button),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // no need to do anything
                                    }
                                });
                        builder.show();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                        builder.setMessage(getString(R.string.logout_text));
                        builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Logout blanks each stored login value, removes the set of names
                                // (putStringSet with null removes the key), and hides the section
                                // so neither button can be used again on this screen. apply()
                                // writes in the background.
                                for (String token : tokenPrefs) {
                                    PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this)
                                            .edit()
                                            .putString(token, "")
                                            .apply();
                                }
                                PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this)
                                        .edit()
                                        .putStringSet("stored_login_token_", null)
                                        .apply();
                                findViewById(R.id.settings_personal_settings_layout).setVisibility(View.GONE);
                            }
                        });
                        builder.setNegativeButton(R.string.cancel_button, null);
                        builder.show();
                    }
                }
            });

            findViewById(R.id.settings_delete_account_item).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (tokenPrefs.size() == 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                        builder.setTitle(getString(R.string.login_first_to_delete_account_title));
                        builder.setMessage(getString(R.string.login_first_to_delete_account_message));
                        builder.setPositiveButton(getString(R.string.login_first_to_delete_account_ok_button),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // no need to do anything
                                    }
                                });
                        builder.show();
                    } else {
                        try {
                            String token = "";
                            // Each stored value is read in turn and each read overwrites token, so
                            // it ends up with the value under the last name the set iterates.
                            for (String tokenStorageName : tokenPrefs) {
                                token = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this)
                                        .getString(tokenStorageName, "");
                            }

                            if (StringUtils.isNotEmpty(token)) {
                                // The stored value is a JSON object, and its token field is what
                                // DeleteAccountActivity gets as delete_token. Missing or empty
                                // values log an error and show the error dialog; a value that is
                                // not JSON throws JSONException, which is caught below.
                                JSONObject tokenObject = new JSONObject(token);
                                token = tokenObject.optString("token");
                                if (StringUtils.isNotEmpty(token)) {
                                    Intent intent = new Intent();
                                    intent.putExtra("delete_token", token);
                                    intent.setClass(SettingsActivity.this, DeleteAccountActivity.class);
                                    MirabexAppUtils.openActivity(SettingsActivity.this, DeleteAccountActivity.class, intent);
                                } else {
                                    LogFactory.get().e(SettingsActivity.class, "DeleteAccount problem - empty token");
                                    showDeleteAccountError();
                                }
                            } else {
                                LogFactory.get().e(SettingsActivity.class, "DeleteAccount problem - empty account json object");
                                showDeleteAccountError();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * Shows a message with only an OK button, which closes it.
     */
    public void showDeleteAccountError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
        builder.setMessage(getString(R.string.delete_account_token_error));
        builder.setPositiveButton(R.string.ok_button, null);
        builder.show();
    }


    // Nielsen opt out
    private void showNielsenOptOut() {
        // Reads the URL again instead of trusting the setup check; an empty one shows a message
        // and opens nothing.
        String optOutUrl = nielsenHelper.getOptOutUrl();
        if (TextUtils.isEmpty(optOutUrl)) {
            new AlertDialog.Builder(this).setMessage(getString(R.string.nielsen_no_opt_out_url)).setCancelable(true).setPositiveButton(R.string.sms_ok_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            }).show();
        } else {
            Intent intent = new Intent();
            // The URL and a title go to NielsenSetupActivity as extras.
            intent.putExtra("content_url", optOutUrl);
            intent.putExtra("content_title", getString(R.string.nielsen_no_opt_out_title));
            intent.setClass(this, NielsenSetupActivity.class);
            intent.setPackage(getPackageName());
            MirabexAppUtils.openActivity(this, NielsenSetupActivity.class, intent);
        }
    }

    /**
     * Left empty, like onSave and onRestore, since every control here writes its preference as it
     * changes.
     */
    @Override
    protected void onLoad() {
    }

    @Override
    protected void onSave() {
    }

    // AC
    @Override
    protected void onResume() {
        super.onResume();

        // The auto-close timer starts each time the screen comes to the front.
        autoCloseController.startTimer();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Any key event resets the auto-close timer before normal dispatch, so the screen stays
        // open while the user is active.
        autoCloseController.reset();
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Touches reset the timer the same way as keys; the event is still dispatched as usual.
        autoCloseController.reset();
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Nothing is restored, since the controls are rebuilt from stored preferences in onCreate.
     */
    @Override
    protected void onRestore() {
    }
}
