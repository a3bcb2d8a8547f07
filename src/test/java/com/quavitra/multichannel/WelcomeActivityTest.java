/*
 * Drives the welcome screen through Robolectric: its form state, the rows it builds for each
 * gender, keyboard handling, and the login and registration round trips. Requests run on Volley's
 * threads, so the tests that reach the site poll with await until a started activity, a log line
 * or an error dialog appears. A kept token, a login or a registration must each end with
 * MainActivity started on GATEWAY followed by the saved token. Channel2Activity repeats
 * registration with channel_id read as "2".
 */
package com.quavitra.multichannel;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** The tests that reach the site need the stand-in server of stubs/ running, as `mvn test` does. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    /**
     * The saved token is appended to this as is, so one equality with GATEWAY + jwt checks both
     * the URL and that the token was kept.
     */
    static final String GATEWAY = "https://m.datingsite.example/f/logingateway/redirect/?jwt=";

    /** Lets Volley's threads answer and delivers their results on the main looper. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // The loop runs at most 300 rounds of 50 ms, about 15 seconds, and stops as soon as the
        // condition holds.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            // Idling runs the tasks queued on the main looper, which is where Volley delivers its
            // responses to the activity's callbacks.
            shadowOf(getMainLooper()).idle();
        }
        // The condition is checked once more after the loop, so a timeout fails here instead of
        // letting the test go on to read results that never came.
        assertTrue(done.getAsBoolean());
    }

    /** The welcome screen as a channel 2 build has it: channel_id reads "2". */
    public static class Channel2Activity extends WelcomeActivity {
        private Resources resources;

        @Override
        public Resources getResources() {
            if (resources == null) {
                Resources base = super.getResources();
                // The wrapper shares the base resources' assets, metrics and configuration, so
                // every value except channel_id reads as in the build.
                resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        // Only getString(int) is redirected; reading channel_id through getText or
                        // another overload would still give the build's value.
                        return id == R.string.channel_id ? "2" : super.getString(id);
                    }
                };
            }
            return resources;
        }
    }

    /**
     * setupActivity runs create, start and resume, so whatever the screen does on opening, such as
     * acting on a kept token, has already happened on return.
     */
    private WelcomeActivity start() {
        return Robolectric.setupActivity(WelcomeActivity.class);
    }

    private static void type(WelcomeActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * The helper peeks while waiting so the intent is not consumed, then takes it and fails unless
     * it targets MainActivity.
     */
    private static Intent awaitNext(WelcomeActivity activity) throws InterruptedException {
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    private static String awaitDialog() throws InterruptedException {
        // A ProgressDialog is itself an AlertDialog, so the progress dialog shown during a request
        // is skipped and only a later dialog ends the wait.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Attention", shadowOf(dialog).getTitle().toString());
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void welcomeScreenShowsTheFormWithRegisterLockedUntilTheBoxIsTicked() {
        WelcomeActivity activity = start();

        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals("J'accepte de recevoir les offres de Multichannel.",
                ((TextView) activity.findViewById(R.id.optin)).getText().toString());
        TextView register = activity.findViewById(R.id.register);
        assertFalse(register.isEnabled());
        // Register is dimmed to alpha 0.7 while disabled and set back to 1.0 when enabled; each
        // click on the box flips both.
        assertEquals(0.7f, register.getAlpha(), 0f);

        activity.findViewById(R.id.checkBox).performClick();
        assertTrue(register.isEnabled());
        assertEquals(1.0f, register.getAlpha(), 0f);

        activity.findViewById(R.id.checkBox).performClick();
        assertFalse(register.isEnabled());
        assertEquals(0.7f, register.getAlpha(), 0f);
    }

    @Test
    public void pickingAGenderBuildsItsOrientationRowsAndAgeSpinners() {
        WelcomeActivity activity = start();
        // The generated rows go into gender_layout, and the test finds them by the plain int ids
        // the activity assigns.
        LinearLayout rows = activity.findViewById(R.id.gender_layout);

        ((RadioGroup) activity.findViewById(R.id.gender)).check(R.id.woman);
        // Woman gives one row: group 47, which has four children including view 989 labelled "Bi",
        // and spinner 49 defaulting to "18".
        assertEquals(1, rows.getChildCount());
        RadioGroup female = activity.findViewById(47);
        assertEquals(4, female.getChildCount());
        assertEquals("Bi", ((TextView) female.findViewById(989)).getText().toString());
        assertTrue(female.findViewById(49) instanceof Spinner);
        assertEquals("18", ((Spinner) female.findViewById(49)).getSelectedItem().toString());

        ((RadioGroup) activity.findViewById(R.id.gender)).check(R.id.couple);
        // Couple gives four rows, with group 47 at index 1 and group 45 at index 3; the earlier
        // row is replaced, not kept.
        assertEquals(4, rows.getChildCount());
        assertTrue(rows.getChildAt(1) == activity.findViewById(47) && rows.getChildAt(3) == activity.findViewById(45));
        assertTrue(activity.findViewById(991) != null && activity.findViewById(48) instanceof Spinner);

        ((RadioGroup) activity.findViewById(R.id.gender)).check(R.id.man);
        assertEquals(1, rows.getChildCount());
        assertNull(activity.findViewById(47));
    }

    @Test
    public void genderButtonsStackOnlyUnder700PixelsWide() {
        // Robolectric's default screen is narrower than 700 pixels, so the gender buttons stack
        // vertically there.
        assertEquals(LinearLayout.VERTICAL, ((RadioGroup) start().findViewById(R.id.gender)).getOrientation());

        // setQualifiers only affects activities started after it; at mdpi one dp is one pixel, so
        // this screen is 800 pixels wide.
        RuntimeEnvironment.setQualifiers("w800dp-h1000dp-mdpi");
        WelcomeActivity wide = start();
        assertEquals(LinearLayout.HORIZONTAL, ((RadioGroup) wide.findViewById(R.id.gender)).getOrientation());
        ((RadioGroup) wide.findViewById(R.id.gender)).check(R.id.man);
        assertEquals(LinearLayout.HORIZONTAL, ((RadioGroup) wide.findViewById(45)).getOrientation());
    }

    @Test
    public void doneOnUsernameAndATouchOutsideTheFieldHideTheKeyboard() {
        WelcomeActivity activity = start();
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        EditText username = activity.findViewById(R.id.username);

        keyboard.showSoftInput(username, 0);
        username.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertFalse(shadowOf(keyboard).isSoftInputVisible());

        EditText password = activity.findViewById(R.id.password);
        password.requestFocus();
        // The focus is also set on the shadow, so the activity's getCurrentFocus returns the
        // password field.
        shadowOf(activity).setCurrentFocus(password);
        keyboard.showSoftInput(password, 0);
        long now = SystemClock.uptimeMillis();
        // The event is dispatched through the activity rather than the view, so the activity's own
        // touch handling runs and is expected to hide the keyboard.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, password.getLeft() + 5, 1, 0));
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }

    @Test
    public void aKeptTokenOpensTheMemberAreaAtOnce() {
        // Robolectric gives each test fresh preferences, so the token has to be saved before the
        // activity is created for it to be found on opening.
        ApplicationController.getInstance().saveJwt("kept.token");

        // No await is used: with a kept token, the member area has already been started by the
        // time setup returns.
        Intent next = shadowOf(start()).getNextStartedActivity();

        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(GATEWAY + "kept.token", next.getDataString());
    }

    @Test
    public void logInKeepsTheTokenAndOpensTheGatewayWhichKnowsTheMember() throws Exception {
        WelcomeActivity activity = start();
        type(activity, R.id.username2, "julie");
        type(activity, R.id.password, "soleil42");

        activity.findViewById(R.id.login).performClick();

        Intent next = awaitNext(activity);
        String jwt = ApplicationController.getInstance().jwt();
        // The token must be longer than one character, so an empty one appended to GATEWAY cannot
        // pass the equality below.
        assertTrue(jwt.length() > 1);
        assertEquals(GATEWAY + jwt, next.getDataString());
        // This connection is opened from the test's own JVM, outside the app. A 200 page greeting
        // the typed login shows that the site ties the kept token to that member.
        HttpURLConnection gateway = (HttpURLConnection) new URL(next.getDataString()).openConnection();
        assertEquals(200, gateway.getResponseCode());
        assertTrue(new String(gateway.getInputStream().readAllBytes(), "UTF-8").contains("Bonjour julie"));
    }

    @Test
    public void aWrongPasswordShowsTheDialogAndAnEmptyOneIsOnlyLogged() throws Exception {
        WelcomeActivity activity = start();
        type(activity, R.id.username2, "julie");
        type(activity, R.id.password, "");

        ((EditText) activity.findViewById(R.id.password)).onEditorAction(EditorInfo.IME_ACTION_DONE);

        // No dialog follows the answer to an empty password, so the test knows the answer has
        // arrived only from the activity's log under the tag "Got response:".
        await(() -> !ShadowLog.getLogsForTag("Got response:").isEmpty());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);

        type(activity, R.id.password, "wrong");
        ((EditText) activity.findViewById(R.id.password)).onEditorAction(EditorInfo.IME_ACTION_DONE);

        assertEquals("Identifiants incorrects", awaitDialog());
        // A failed login starts nothing and leaves the kept token at its empty default.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("", ApplicationController.getInstance().jwt());
    }

    @Test
    public void registeringANewMemberKeepsItsTokenAndOpensTheReturnedLocation() throws Exception {
        WelcomeActivity activity = start();
        // nanoTime makes the name and the e-mail new on each run, since this test expects the
        // registration to succeed.
        String name = "membre" + System.nanoTime();
        type(activity, R.id.email, name + "@mail.example");
        type(activity, R.id.username, name);
        ((RadioGroup) activity.findViewById(R.id.gender)).check(R.id.couple);
        ((RadioGroup) activity.findViewById(45)).check(991);
        ((RadioGroup) activity.findViewById(47)).check(989);
        ((Spinner) activity.findViewById(48)).setSelection(7);
        // Every generated row is filled in before the box is ticked, and ticking it is what
        // enables register.
        activity.findViewById(R.id.checkBox).performClick();

        activity.findViewById(R.id.register).performClick();

        Intent next = awaitNext(activity);
        String jwt = ApplicationController.getInstance().jwt();
        assertEquals(GATEWAY + jwt, next.getDataString());
        assertEquals(jwt, Uri.parse(next.getDataString()).getQueryParameter("jwt"));
    }

    @Test
    public void aTakenEmailAndAnEmptyUsernameShowTheServersMessages() throws Exception {
        WelcomeActivity activity = start();
        // Only the e-mail and a gender are filled in; the username stays empty and the address is
        // one the site already holds.
        type(activity, R.id.email, "julie@mail.example");
        ((RadioGroup) activity.findViewById(R.id.gender)).check(R.id.woman);
        activity.findViewById(R.id.checkBox).performClick();

        activity.findViewById(R.id.register).performClick();

        // Both server messages arrive in one dialog, each ending in a newline, the username
        // message first.
        assertEquals("Le pseudo est obligatoire.\nCette adresse e-mail est déjà utilisée.\n", awaitDialog());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aCoupleOnChannel2RegistersWithTheOneAgeSpinnerItHas() throws Exception {
        WelcomeActivity activity = Robolectric.setupActivity(Channel2Activity.class);
        String name = "couple" + System.nanoTime();
        type(activity, R.id.email, name + "@mail.example");
        type(activity, R.id.username, name);
        ((RadioGroup) activity.findViewById(R.id.gender)).check(R.id.couple);
        ((Spinner) activity.findViewById(50)).setSelection(7);
        activity.findViewById(R.id.checkBox).performClick();

        activity.findViewById(R.id.register).performClick();

        Intent next = awaitNext(activity);
        assertEquals(GATEWAY + ApplicationController.getInstance().jwt(), next.getDataString());
    }
}
