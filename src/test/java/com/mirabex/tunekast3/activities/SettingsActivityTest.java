/*
 * Robolectric tests of the settings screen and the screens it opens, run against the station
 * server with station.json loaded. Tests change behaviour through three shared stores: the default
 * SharedPreferences, the JSON of the loaded profile edited in place through profile(), and config
 * values overridden in the injector by config(). They then click views, take started intents with
 * next() and read dialogs through the shadow helpers. Building a second SettingsActivity is how a
 * test checks that a choice was stored and read back.
 */
package com.mirabex.tunekast3.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.axhive.logging.LogFactory;
import com.axhive.logging.ToFileLoggerNoEncrypt;
import com.google.inject.AbstractModule;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.Station;
import com.mirabex.tunekast3.ui.UiManager;
import com.mirabex.tunekast3.utils.Config;
import com.mirabex.tunekast3.utils.TrafficHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void bufferSizeIsStoredAndCheckedOnReopen() throws Exception {
        SettingsActivity a = open();
        // The title colour is checked against a fixed ARGB value; with theme_color blanked, the
        // next test expects the default colour instead.
        assertEquals(0xFFC62828, ((TextView) a.findViewById(R.id.settings_text_size_title)).getCurrentTextColor());
        // Fresh preferences leave the first buffer button checked.
        assertTrue(radio(a, R.id.radioButton1).isChecked());
        radio(a, R.id.radioButton3).performClick();
        SharedPreferences p = prefs();
        // Button n stores mode n - 1. The third button stores 2 with the sizes 1024/128/256, and
        // the second button stores a total size of 512, as the lines below check.
        assertEquals(2, p.getInt("pref_buffer_size_mode", -1));
        assertEquals("1024/128/256", p.getString("pref_total_buffer_size", null) + "/"
                + p.getString("pref_buffer_start_play", null) + "/" + p.getString("pref_buffer_resume_download", null));
        // A second activity reads the stored mode back and checks the matching button.
        SettingsActivity b = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(radio(b, R.id.radioButton3).isChecked());
        assertFalse(radio(b, R.id.radioButton1).isChecked());
        radio(b, R.id.radioButton2).performClick();
        assertEquals("512", p.getString("pref_total_buffer_size", null));
    }

    @Test
    public void profileWithoutThemeColorShowsTheDefault() throws Exception {
        Station.loadProfile("station.json");
        // The profile object is edited in place before the activity is built, so the screen reads
        // the blank value.
        profile().put("theme_color", "");
        TextView title = Robolectric.buildActivity(SettingsActivity.class).setup().get().findViewById(R.id.settings_text_size_title);
        assertEquals(UiManager.DEFAULT_THEME_COLOR, title.getCurrentTextColor());
    }

    @Test
    public void bufferModeReadBack() throws Exception {
        Station.loadProfile("station.json");
        prefs().edit().putInt("pref_buffer_size_mode", 1).commit();
        assertTrue(radio(Robolectric.buildActivity(SettingsActivity.class).setup().get(), R.id.radioButton2).isChecked());
        // A string stored under the integer key cannot be read as an int, and the screen falls
        // back to the first button instead of failing.
        prefs().edit().putString("pref_buffer_size_mode", "x").commit();
        assertTrue(radio(Robolectric.buildActivity(SettingsActivity.class).setup().get(), R.id.radioButton1).isChecked());
    }

    @Test
    public void autoPlayShowsOnlyWhenStored() throws Exception {
        assertEquals(View.GONE, open().findViewById(R.id.settings_auto_play_layout).getVisibility());
        // The auto-play row follows this stored flag as read when a screen is built.
        prefs().edit().putBoolean("SUPPORT_AUTO_PLAY_PODCASTS", true).commit();
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.settings_auto_play_layout).getVisibility());
    }

    @Test
    public void nielsenOpensSetupScreen() throws Exception {
        SettingsActivity a = open();
        a.findViewById(R.id.settings_nielsen_button).performClick();
        // next() takes the started intent and checks that it targets the setup screen, whose
        // content_url comes from the server.
        Intent i = next(a, NielsenSetupActivity.class);
        assertEquals(Station.URL + "nielsen_opt_out.html", i.getStringExtra("content_url"));
        Activity s = Robolectric.buildActivity(NielsenSetupActivity.class, i).setup().get();
        // The setup screen shows its title and loads the same URL into its WebView.
        assertEquals("Nielsen measurement", text(s, R.id.screen_title));
        assertEquals(Station.URL + "nielsen_opt_out.html", shadowOf((WebView) s.findViewById(R.id.web_content_view)).getLastLoadedUrl());
        // A blank opt-out URL in the config hides the whole row on a screen built afterwards.
        config("nielsenOptOutUrl", "");
        assertEquals(View.GONE, open().findViewById(R.id.settings_nielsen_layout).getVisibility());
    }

    @Test
    public void saveLogsSwitchesFileLoggerSendLogsUploadsAndClearDeletes() throws Exception {
        SettingsActivity a = open();
        assertEquals(View.VISIBLE, a.findViewById(R.id.settings_debug_layout).getVisibility());
        // Clicking the row toggles the checkbox and switches file logging on, so the next log line
        // creates one file.
        a.findViewById(R.id.settings_debug_save_logs_layout).performClick();
        assertTrue(((CheckBox) a.findViewById(R.id.settings_debug_save_logs)).isChecked());
        LogFactory.get().i(SettingsActivityTest.class, "marker-line");
        assertEquals(1, logFiles().size());
        String message = sendLogs(a);
        assertTrue(message, message.startsWith("The logs were sent. Reference number: "));
        // The reference is the last space-separated word: a message ending "Reference number: 42"
        // gives 42, which names the uploaded file.
        String ref = message.substring(message.lastIndexOf(' ') + 1);
        String uploaded = new String(java.nio.file.Files.readAllBytes(new File("target/uploads/log_" + ref + ".bin").toPath()));
        assertTrue(uploaded.contains("marker-line"));
        // A second click switches file logging off, so later lines are not appended to the
        // existing file.
        a.findViewById(R.id.settings_debug_save_logs_layout).performClick();
        LogFactory.get().i(SettingsActivityTest.class, "after-off");
        assertFalse(new String(java.nio.file.Files.readAllBytes(logFiles().get(0).toPath())).contains("after-off"));
        // Clearing deletes every log file.
        a.findViewById(R.id.settings_debug_clear_logs).performClick();
        assertTrue(logFiles().isEmpty());
    }

    @Test
    public void sendLogsAnswerWithoutRefOrFailure() throws Exception {
        SettingsActivity a = open();
        // The upload URL is pointed at three other server paths on the same open screen. One
        // answer yields the message without a reference; the other two yield the failure message.
        profile().put("app_log_url", Station.URL + "delete_account");
        assertEquals("The logs were sent.", sendLogs(a));
        profile().put("app_log_url", Station.URL + "no_such_path");
        assertEquals("The logs could not be sent.", sendLogs(a));
        profile().put("app_log_url", Station.URL + "song_info.json");
        assertEquals("The logs could not be sent.", sendLogs(a));
    }

    @Test
    public void sharingSendsContentUris() throws Exception {
        // With sharing on in the config, the send button starts a chooser that wraps a multi-file
        // send.
        config("sharingLogs", "true");
        SettingsActivity a = open();
        a.findViewById(R.id.settings_debug_save_logs_layout).performClick();
        LogFactory.get().i(SettingsActivityTest.class, "to share");
        a.findViewById(R.id.settings_debug_send_logs).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Each log file is shared as a content URI under the provider's logs path, ending in its
        // file name.
        assertEquals("content://com.mirabex.KGFWAM.provider/logs/" + logFiles().get(0).getName(), uris.get(0).toString());
    }

    @Test
    public void trafficLabelStoresPauseChoice() throws Exception {
        SettingsActivity a = open();
        assertEquals(View.VISIBLE, a.findViewById(R.id.settings_traffic_layout).getVisibility());
        // Clicking the label toggles the choice just as the checkbox does, and the choice is
        // stored at once.
        a.findViewById(R.id.settings_traffic_pause_text).performClick();
        assertTrue(TrafficHelper.isPauseLiveRadio(prefs()));
        SettingsActivity b = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        CheckBox box = b.findViewById(R.id.settings_traffic_pause_checkbox);
        assertTrue(box.isChecked());
        // Clicking the restored checkbox clears the stored choice again.
        box.performClick();
        assertFalse(TrafficHelper.isPauseLiveRadio(prefs()));
    }

    @Test
    public void notificationsOpenTagsScreen() throws Exception {
        SettingsActivity a = open();
        a.findViewById(R.id.settings_one_signal_setup_view).performClick();
        Activity s = Robolectric.buildActivity(OneSignalTagsSetupActivity.class, next(a, OneSignalTagsSetupActivity.class)).setup().get();
        LinearLayout tags = s.findViewById(R.id.web_content_actions);
        assertEquals("news", ((CheckBox) tags.getChildAt(0)).getText().toString());
        // A blank app id in the config hides the notifications row.
        config("oneSignalAppId", "");
        assertEquals(View.GONE, open().findViewById(R.id.settings_one_signal_layout).getVisibility());
    }

    @Test
    public void testingEditsTesterConfigurationThatTheRadioUses() throws Exception {
        SettingsActivity a = open();
        TextView tester = a.findViewById(R.id.settings_debug_tester_class_text);
        assertEquals("Tester\nname: Pre-roll URL override", tester.getText().toString());
        tester.performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(Station.URL + "preroll_adwizz.json");
        ok(d);
        assertEquals(Station.URL + "preroll_adwizz.json", prefs().getString("tester_preroll_url", null));
        List<String> requests = Station.requests();
        requests.clear();
        // Starting the main screen must fetch the tester's URL in place of the normal
        // preroll.json. The loop allows up to 600 rounds of 25 ms, about 15 s, moving the looper
        // clock along with real time.
        Robolectric.buildActivity(MainActivity.class).setup();
        for (int n = 0; n < 600 && !requests.contains("GET /preroll_adwizz.json"); n++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
        assertTrue(requests.toString(), requests.contains("GET /preroll_adwizz.json") && !requests.contains("GET /preroll.json"));
        tester.performClick();
        d = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = (EditText) shadowOf(d).getView();
        // Reopening the dialog shows the stored URL.
        assertEquals(Station.URL + "preroll_adwizz.json", input.getText().toString());
        // An ftp URL is refused with an error dialog that names the failure.
        input.setText("ftp://x");
        ok(d);
        assertEquals("Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(dialogMessage().startsWith("The tester could not be configured: "));
    }

    @Test
    public void optOutOpensInternalPageOrRepeatDialog() throws Exception {
        SettingsActivity a = open();
        a.findViewById(R.id.settings_opt_out_item).performClick();
        Intent i = next(a, OptOutActivity.class);
        assertEquals(Station.URL + "opt_out.html", i.getStringExtra("content_url"));
        assertFalse(i.getBooleanExtra("using_external_policy_system", true));
        assertEquals(Station.URL + "external_policy.html", i.getStringExtra("external_url"));
        assertEquals("Ad choices", i.getStringExtra("external_name"));
        Activity o = Robolectric.buildActivity(OptOutActivity.class, i).setup().get();
        ((LinearLayout) o.findViewById(R.id.web_content_actions)).getChildAt(0).performClick();
        assertEquals(1, prefs().getInt("opt_out", 0));

        // Once the user has opted out, the item asks first; OK then opens the external page with
        // the external-system flag set.
        a.findViewById(R.id.settings_opt_out_item).performClick();
        assertEquals("Ad personalisation is already turned off on this device. Tap OK for more information.", dialogMessage());
        ok(ShadowAlertDialog.getLatestAlertDialog());
        i = next(a, OptOutActivity.class);
        assertEquals(Station.URL + "external_policy.html", i.getStringExtra("content_url"));
        assertTrue(i.getBooleanExtra("using_external_policy_system", false));
    }

    @Test
    public void optOutRouting() throws Exception {
        SettingsActivity a = open();
        // Routing depends on the stored opt_out and the two profile URLs. When opted out with no
        // internal URL, the item goes straight to the external page. With no external URL, the
        // dialog drops the Tap OK sentence and OK starts nothing. When not opted out, it opens the
        // internal page with no external_url extra.
        prefs().edit().putInt("opt_out", 1).commit();
        profile().put("internal_policy_url", "");
        a.findViewById(R.id.settings_opt_out_item).performClick();
        assertEquals(Station.URL + "external_policy.html", next(a, OptOutActivity.class).getStringExtra("content_url"));

        profile().put("internal_policy_url", Station.URL + "opt_out.html").put("external_policy_url", "");
        a.findViewById(R.id.settings_opt_out_item).performClick();
        assertEquals("Ad personalisation is already turned off on this device.", dialogMessage());
        ok(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(a).getNextStartedActivity());

        prefs().edit().putInt("opt_out", 0).commit();
        a.findViewById(R.id.settings_opt_out_item).performClick();
        Intent i = next(a, OptOutActivity.class);
        assertEquals(Station.URL + "opt_out.html", i.getStringExtra("content_url"));
        assertFalse(i.hasExtra("external_url"));

        // Turning the ad id on in the config changes the dialog wording; a new screen is opened so
        // that it picks up the changed config.
        config("adIdEnabled", "true");
        prefs().edit().putInt("opt_out", 1).commit();
        a = open();
        a.findViewById(R.id.settings_opt_out_item).performClick();
        assertEquals("You have already opted out. Tap OK for more information.", dialogMessage());
    }

    @Test
    public void oneTrustRelabelsAndOpensPreferenceCentre() throws Exception {
        // With a domain id configured, the item is relabelled, and even when opted out it opens
        // the internal page without asking.
        config("oneTrustDomainId", "domain");
        SettingsActivity a = open();
        TextView item = a.findViewById(R.id.settings_opt_out_item);
        assertEquals("Privacy preferences", item.getText().toString());
        prefs().edit().putInt("opt_out", 1).commit();
        item.performClick();
        assertEquals(Station.URL + "opt_out.html", next(a, OptOutActivity.class).getStringExtra("content_url"));
    }

    @Test
    public void privacyAndCookiePoliciesOpenPolicyScreen() throws Exception {
        SettingsActivity a = open();
        // Both policy items open the same policy screen with the URL in SHARED_LICENCE_URL, and
        // its WebView loads that URL.
        a.findViewById(R.id.settings_privacy_policy_item).performClick();
        Intent i = next(a, PrivacyPolicyActivity.class);
        assertEquals(Station.URL + "privacy.html", i.getStringExtra("SHARED_LICENCE_URL"));
        Activity p = Robolectric.buildActivity(PrivacyPolicyActivity.class, i).setup().get();
        assertEquals(Station.URL + "privacy.html", shadowOf((WebView) p.findViewById(R.id.web_content_view)).getLastLoadedUrl());
        a.findViewById(R.id.settings_cookies_policy_item).performClick();
        assertEquals(Station.URL + "cookies.html", next(a, PrivacyPolicyActivity.class).getStringExtra("SHARED_LICENCE_URL"));
    }

    @Test
    public void loggedInUserDeletesAccountThenLogsOut() throws Exception {
        assertEquals(View.GONE, open().findViewById(R.id.settings_personal_settings_layout).getVisibility());
        // Logging in goes through the web content screen: its first action stores a JSON login
        // under stored_login_token_member, and the delete screen must receive that login's token
        // field.
        Activity login = Robolectric.buildActivity(WebContentActivity.class,
                new Intent().putExtra("login_token", "member")).setup().get();
        ((LinearLayout) login.findViewById(R.id.web_content_actions)).getChildAt(0).performClick();
        String token = new JSONObject(prefs().getString("stored_login_token_member", "")).getString("token");

        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.settings_personal_settings_layout).getVisibility());
        a.findViewById(R.id.settings_delete_account_item).performClick();
        Intent i = next(a, DeleteAccountActivity.class);
        assertEquals(token, i.getStringExtra("delete_token"));
        // The delete screen reports its result in web_content_message; pointing delete_account_url
        // at song_info.json makes the same intent report failure.
        Activity d = Robolectric.buildActivity(DeleteAccountActivity.class, i).setup().get();
        Station.waitFor("no delete answer", () -> text(d, R.id.web_content_message).equals("The account has been deleted."));
        profile().put("delete_account_url", Station.URL + "song_info.json");
        Activity f = Robolectric.buildActivity(DeleteAccountActivity.class, i).setup().get();
        Station.waitFor("no delete failure", () -> text(f, R.id.web_content_message).equals("The account could not be deleted."));

        // Logging out asks first; OK empties the stored token, removes the key set and hides the
        // personal rows.
        a.findViewById(R.id.settings_logout_item).performClick();
        assertEquals("Do you want to log out?", dialogMessage());
        ok(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("", prefs().getString("stored_login_token_member", null));
        assertNull(prefs().getStringSet("stored_login_token_", null));
        assertEquals(View.GONE, a.findViewById(R.id.settings_personal_settings_layout).getVisibility());
    }

    @Test
    public void tokenJsonHandling() throws Exception {
        Station.loadProfile("station.json");
        // Three bad stored logins are tried. JSON without a token and an empty string each show
        // the could-not-be-read dialog, while text that is not JSON shows no dialog; in every case
        // delete starts nothing.
        String[] stored = {"{\"name\":\"x\"}", "", "not json"};
        for (String value : stored) {
            prefs().edit().putString("stored_login_token_member", value)
                    .putStringSet("stored_login_token_", java.util.Collections.singleton("stored_login_token_member")).commit();
            SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            a.findViewById(R.id.settings_delete_account_item).performClick();
            assertNull(shadowOf(a).getNextStartedActivity());
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // The stored value doubles as the assertion message, so a failure names the failing
            // case.
            assertEquals(value, value.equals("not json") ? null : "Your login could not be read. Please log in again.",
                    d == null ? null : shadowOf(d).getMessage().toString());
            // Resetting keeps the next round from seeing this round's dialog.
            ShadowAlertDialog.reset();
        }
    }

    @Test
    public void station5166WithoutLoginAsksToLogInFirst() throws Exception {
        Station.loadProfile("station.json");
        // With this station id the personal rows show even without a login, and both items answer
        // with a log-in-first dialog instead of starting a screen.
        profile().put("station_id", "5166");
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.settings_personal_settings_layout).getVisibility());
        a.findViewById(R.id.settings_logout_item).performClick();
        assertEquals("You need to log in before you can log out.", dialogMessage());
        a.findViewById(R.id.settings_delete_account_item).performClick();
        assertEquals("You need to log in before you can delete your account.", dialogMessage());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void backAndAutoCloseFinishTheScreen() throws Exception {
        SettingsActivity a = open();
        a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AutoCloseController.TIMEOUT_MILLIS - 1000));
        a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // Trace: a touch, then TIMEOUT minus 1 s, another touch, then 2 s. The first touch was
        // TIMEOUT plus 1 s ago, so the screen staying open shows that each touch restarts the
        // countdown. Idling a full TIMEOUT more then closes it.
        assertFalse(a.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AutoCloseController.TIMEOUT_MILLIS));
        assertTrue(a.isFinishing());

        SettingsActivity b = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        b.findViewById(R.id.header_back_button).performClick();
        assertTrue(b.isFinishing());
    }

    /** Sets config.properties values through the app's own injector, as a build with them would read them. */
    private static void config(final String... keyValues) {
        // The override binds Config to a subclass that scans keyValues as key and value pairs and
        // defers every other key to the real Config. For example, config("a", "1", "b", "2")
        // answers b with "2", found at index 2, and takes any other key from super. The arguments
        // must come in pairs: with an odd count, asking for the last key fails with an index
        // error. Tests build their screen after calling this.
        final Application app = RuntimeEnvironment.getApplication();
        RoboGuice.overrideApplicationInjector(app, new AbstractModule() {
            @Override
            protected void configure() {
                bind(Config.class).toInstance(new Config(app) {
                    @Override
                    public String getProperty(String key) {
                        for (int n = 0; n < keyValues.length; n += 2) {
                            if (keyValues[n].equals(key)) {
                                return keyValues[n + 1];
                            }
                        }
                        return super.getProperty(key);
                    }
                });
            }
        });
    }

    private static SettingsActivity open() throws Exception {
        // The profile must be loaded before the screen is built so that the screen can read it.
        Station.loadProfile("station.json");
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private static JSONObject profile() {
        // Tests put() into this JSON to change profile values, and the screens they open or use
        // afterwards see the change.
        return Station.inject(DataManager.class).getStationProfile().getJson();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static RadioButton radio(Activity a, int id) {
        return a.findViewById(id);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static String sendLogs(Activity a) throws InterruptedException {
        // Reset first so that the wait below cannot return a dialog left from an earlier send.
        ShadowAlertDialog.reset();
        a.findViewById(R.id.settings_debug_send_logs).performClick();
        // A progress dialog appears while sending; the wait skips it until the result dialog
        // replaces it, for up to about 20 s.
        Station.waitFor("no send-logs answer", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        return dialogMessage();
    }

    private static void ok(AlertDialog d) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs what the click posted, such as a follow-up dialog or a started activity,
        // before the caller checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent next(Activity a, Class<?> type) {
        // Taking the intent means each started screen is checked only once; the component check
        // fails the test for any other screen.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(type.getName(), i.getComponent().getClassName());
        return i;
    }

    private static List<File> logFiles() {
        // Lists the files written by the unencrypted file logger that save-logs switches on.
        return ((ToFileLoggerNoEncrypt) LogFactory.getBy(LogFactory.LogNames.SAVE_TO_FILE_NO_ENCRYPT)).listLogFiles();
    }
}
