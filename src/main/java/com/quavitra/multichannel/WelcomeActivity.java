/*
 * Drives a login and registration screen whose form depends on a channel number read from
 * resources. Login posts the credentials as JSON, stores the returned token, and opens
 * MainActivity on a login-gateway URI that carries the token as a query parameter. Registration
 * builds a GET URL from the form fields and from radio groups and spinners created at runtime. The
 * integer fields serve as the view ids of those runtime widgets, and register finds the widgets
 * again by the same ids. If a stored token is found at start-up, the form is skipped and the
 * gateway opens at once.
 */
package com.quavitra.multichannel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeActivity extends AppCompatActivity {

    /**
     * Overwritten in onCreate from R.string.channel_id. Channel 7 gets the orientation groups,
     * channel 2 keeps the couple option, and every other channel hides it.
     */
    int channelId = 0;
    /**
     * These values are passed to setId on widgets created at runtime, and register looks the same
     * widgets up again through findViewById with these values.
     */
    int maleOrientationId = 45;
    int femaleOrientationId = 47;
    int maleAgeId = 48;
    int femaleAgeId = 49;
    int defaultAgeId = 50;
    /**
     * orientationLine reads this value again, so it must be set before any group is built.
     */
    int radioOrientation = LinearLayout.HORIZONTAL;

    /**
     * Built only when channelId is 7. Keys 1 and 2 select the female and male choice maps, and
     * each inner key becomes the id of one RadioButton.
     */
    HashMap<Integer, HashMap<Integer, String>> genderOrientationMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();

        setContentView(R.layout.activity_welcome);

        Resources resources = getResources();

        // parseInt throws NumberFormatException if the resource string is not an integer.
        channelId = Integer.parseInt(resources.getString(R.string.channel_id));

        final Button registerButton = findViewById(R.id.register);
        final RadioGroup genderRadioGroup = findViewById(R.id.gender);
        final TextView checkDisclaimer = findViewById(R.id.check_disclaimer);

        // Takes the enabled state set in the layout; 0.7 dims the button until the checkbox
        // enables it.
        registerButton.setAlpha(registerButton.isEnabled() ? 1.0f : 0.7f);

        // Kept so the anonymous listeners below can reach the activity, because inside them this
        // refers to the listener.
        final WelcomeActivity context = this;
        EditText usernameInput = findViewById(R.id.username);

        usernameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done on the username field only closes the keyboard; returning true consumes the
                // action.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideKeyboard(context);
                    return true;
                }

                return false;
            }
        });

        final EditText passwordInput = findViewById(R.id.password);

        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Done on the password field submits the same login as the button.
                    login(passwordInput);
                    return true;
                }
                return false;
            }
        });

        TextView optin = findViewById(R.id.optin);

        // The optin text from the layout is used as a format string, and the app name fills its
        // placeholder.
        optin.setText(String.format(optin.getText().toString(), resources.getString(R.string.app_name)));

        // LinkMovementMethod, set two lines down, is what makes the anchor respond to taps; the
        // link's host part is the package name.
        checkDisclaimer.setText(Html.fromHtml("Je suis majeur(e) et j'accepte <a href='com.quavitra://" + getApplicationContext().getPackageName() + "/textview.activity" + "'>les CGU</a>."));
        checkDisclaimer.setClickable(true);
        checkDisclaimer.setMovementMethod(LinkMovementMethod.getInstance());

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        Log.v("ARSONIK", "" + size.x);

        // The width is in pixels: 720 keeps horizontal radio groups, 480 switches to vertical. The
        // field is changed here, before any runtime group is built.
        if (size.x < 700) {
            radioOrientation = LinearLayout.VERTICAL;
            genderRadioGroup.setOrientation(radioOrientation);
        }

        CheckBox checkBox = findViewById(R.id.checkBox);
        checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Register is enabled only while the checkbox is checked.
                registerButton.setEnabled(isChecked);
                registerButton.setAlpha(isChecked ? 1.0f : 0.7f);
            }
        });

        if (channelId == 7) {
            HashMap<Integer, String> mapF = new HashMap<Integer, String>();
            mapF.put(988, resources.getString(R.string.hetero));
            mapF.put(989, resources.getString(R.string.bi));
            mapF.put(990, resources.getString(R.string.homo));

            HashMap<Integer, String> mapM = new HashMap<Integer, String>();
            mapM.put(991, resources.getString(R.string.hetero));
            mapM.put(992, resources.getString(R.string.bi));
            mapM.put(993, resources.getString(R.string.homo));

            genderOrientationMap = new HashMap<Integer, HashMap<Integer, String>>();
            genderOrientationMap.put(1, mapF);
            genderOrientationMap.put(2, mapM);
        }
        else {
            // Hides the couple option unless the channel is 2. The single age spinner gets
            // defaultAgeId, which is the id register looks for by default.
            if (channelId != 2) {
                View couple = findViewById(R.id.couple);
                couple.setVisibility(View.GONE);
            }
            // The spinner is added inside the gender RadioGroup, after its buttons.
            genderRadioGroup.addView(ageDropdown(defaultAgeId));
        }

        genderRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                if (channelId == 7) {
                    // checkedId is the RadioButton selected
                    LinearLayout linearLayout = findViewById(R.id.gender_layout);

                    // Clearing the layout replaces the previous selection's groups, so register
                    // can only find the widgets for the current choice.
                    linearLayout.removeAllViews();
                    RadioGroup orientationLine;

                    switch (checkedId) {
                        // Couple builds two labelled rows, female first and then male, each with
                        // an orientation group and an age spinner.
                        case R.id.couple:
                            TextView wm = new TextView(context);
                            wm.setText("Femme");
                            linearLayout.addView(wm);

                            orientationLine = orientationLine(femaleOrientationId);
                            orientationLine.addView(ageDropdown(femaleAgeId));
                            linearLayout.addView(orientationLine);

                            TextView mm = new TextView(context);
                            mm.setText("Homme");
                            linearLayout.addView(mm);

                            orientationLine = orientationLine(maleOrientationId);
                            orientationLine.addView(ageDropdown(maleAgeId));
                            linearLayout.addView(orientationLine);

                            break;
                        case R.id.man:
                        case R.id.woman:
                            // Man or woman builds one row, with the orientation ids and age id
                            // picked by the checked button.
                            orientationLine = orientationLine((checkedId == R.id.man) ? maleOrientationId : femaleOrientationId);
                            orientationLine.addView(ageDropdown((checkedId == R.id.man) ? maleAgeId : femaleAgeId));
                            linearLayout.addView(orientationLine);
                            break;
                    }
                }
            }
        });

        String jwt = ApplicationController.getInstance().jwt();

        // A stored token longer than one character skips the form and goes straight to the
        // gateway.
        if (jwt.length() > 1) {
            login(jwt);
            return;
        }
    }

    /**
     * Position 0 of R.array.ages is treated by register as age 18. Weight 1 lets the spinner share
     * the row's width with its siblings.
     */
    private Spinner ageDropdown(int idSpinner) {
        Spinner spinner = new Spinner(this);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.ages, android.R.layout.simple_spinner_item);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setId(idSpinner);

        LinearLayout.LayoutParams spinnerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        spinnerParams.weight = 1.0f;

        spinner.setLayoutParams(spinnerParams);

        return spinner;
    }

    /**
     * Because each button id is a map key, getCheckedRadioButtonId on this group returns that key
     * directly. HashMap iteration does not promise the insertion order, so the button order is not
     * guaranteed.
     */
    private RadioGroup orientationLine(int groupId) {
        RadioGroup orientation = new RadioGroup(this);

        orientation.setId(groupId);
        orientation.setOrientation(radioOrientation);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        params.weight = 1.0f;

        // Any groupId other than femaleOrientationId reads the male choices.
        HashMap<Integer, String> map = genderOrientationMap.get((groupId == femaleOrientationId) ? 1 : 2);

        for ( Integer i : map.keySet() ) {
            RadioButton button = new RadioButton(this);
            button.setId(i);
            button.setLayoutParams(params);
            button.setText(map.get(i));
            orientation.addView(button);
        }

        return orientation;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        View currentFocus = getCurrentFocus();

        // Only up and move events with a focused view are checked; every other event passes
        // through unchanged.
        if (currentFocus == null || (ev.getAction() != MotionEvent.ACTION_UP && ev.getAction() != MotionEvent.ACTION_MOVE)) {
            return super.dispatchTouchEvent(ev);
        }

        // Check if we were editing a EditText?
        // Edit fields whose class is in android.webkit are skipped.
        if (currentFocus instanceof EditText && !currentFocus.getClass().getName().startsWith("android.webkit.")) {
            int scrcoords[] = new int[2];
            currentFocus.getLocationOnScreen(scrcoords);
            // Turns the raw screen point into the parent's coordinates. For example, with left 20
            // and screen x 120, a touch at raw x 300 gives 300 + 20 - 120 = 200, which is then
            // tested against left and right.
            float x = ev.getRawX() + currentFocus.getLeft() - scrcoords[0];
            float y = ev.getRawY() + currentFocus.getTop() - scrcoords[1];

            if (x < currentFocus.getLeft() || x > currentFocus.getRight() || y < currentFocus.getTop() || y > currentFocus.getBottom()) {
                hideKeyboard(this);
            }
        }

        // The event is always passed on, so the touched view still receives it after the keyboard
        // is hidden.
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Uses the decor view's window token, so the keyboard is hidden whichever view holds focus; a
     * null activity, window or decor view does nothing.
     */
    public static void hideKeyboard(Activity activity) {
        if (activity != null && activity.getWindow() != null && activity.getWindow().getDecorView() != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    /**
     * The gateway URI becomes MainActivity's intent data. This activity is not finished, so Back
     * returns here.
     */
    private void next(Uri loginGateway) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setData(loginGateway);
        startActivity(intent);
    }

    /**
     * Not cancellable, so every caller must dismiss it on each path.
     */
    private ProgressDialog showProgress() {
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setCancelable(false);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.show();
        return progress;
    }

    /**
     * The username comes from R.id.username2, not from the registration username field. The
     * channel is sent as the raw resource string.
     */
    public void login(final View view) {
        final EditText editTextPassword = findViewById(R.id.password);
        EditText editTextUsername = findViewById(R.id.username2);

        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(editTextPassword.getWindowToken(), 0);

        final ProgressDialog progress = showProgress();

        try {
            JSONObject jsonParams = new JSONObject();
            jsonParams.put("password", editTextPassword.getText().toString());
            jsonParams.put("login", editTextUsername.getText().toString());
            jsonParams.put("channel", getResources().getString(R.string.channel_id));

            String url = "https://m.datingsite.example";

            JsonObjectRequest authenticate = new JsonObjectRequest(Request.Method.POST, url + "/ws/public/auth", jsonParams, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        progress.dismiss();

                        boolean success = response.getBoolean("success");

                        // On success the token is saved and the String overload of login builds
                        // the gateway URI. On failure the response is only logged and no dialog
                        // appears.
                        if (success) {
                            String jwt = response.getString("jwt");
                            ApplicationController.getInstance().saveJwt(jwt);
                            login(jwt);
                        }
                        else {
                            Log.e("Got response:", response.toString());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        progress.dismiss();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError e) {
                    progress.dismiss();

                    // Volley reports 401 and 403 responses as AuthFailureError, and only these
                    // show the dialog; other errors are only logged.
                    if (e instanceof AuthFailureError) {
                        invalidCredentials();
                    }

                    Log.e("MY BAD :", e.toString());
                }
            }) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("User-Agent", getApplicationContext().getPackageName() + "/1.0");
                    return headers;
                }
            };

            ApplicationController.getInstance().addToRequestQueue(authenticate);
        } catch (JSONException e) {
            progress.dismiss();
            e.printStackTrace();
            Log.e("error", e.getMessage());
        }
    }

    private void login(String jwt) {
        Uri uri = Uri.parse("https://" + getResources().getString(R.string.mb_host) + "/f/logingateway/redirect/");
        Uri.Builder loginGateway = uri.buildUpon();
        // Uri.Builder encodes the token as a query value.
        loginGateway.appendQueryParameter("jwt", jwt);
        Uri loginGatewayUri = loginGateway.build();
        next(loginGatewayUri);
    }

    private void invalidCredentials() {
        new AlertDialog.Builder(this).setTitle("Attention").setMessage("Identifiants incorrects").setPositiveButton(android.R.string.ok, null).show();
    }

    public void tos(View view) {
        String url = "https://" + getResources().getString(R.string.mb_host);

        // An unknown view id leaves the bare host URL, which TextViewActivity still accepts
        // because its scheme and host match.
        switch (view.getId()) {
            case R.id.tos:
                url = url + "/ws/legals/termsOfServices";
                break;
            case R.id.privacy:
                url = url + "/ws/legals/privacyPolicy";
                break;
            case R.id.legal:
                url = url + "/ws/legals/legalsNotices";
                break;
        }

        Intent intent = new Intent(this, TextViewActivity.class);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    public void register(View view) {
        EditText email = findViewById(R.id.email);
        EditText username = findViewById(R.id.username);
        RadioGroup genders = findViewById(R.id.gender);
        Spinner bornDateSpinner = null;

        Resources resources = getResources();
        Uri uri = Uri.parse("https://f.partner.example/tool-register-form/register");
        Uri.Builder request = uri.buildUpon();

        RadioGroup maleOrientations = findViewById(maleOrientationId);
        RadioGroup femaleOrientations = findViewById(femaleOrientationId);

        int checkedRadioButtonId = genders.getCheckedRadioButtonId();
        int genderSelect = 0;

        // The default lookup finds the defaultAgeId spinner on channels other than 7. On channel 7
        // each gender case below replaces it. With no gender checked, the id is -1, genderSelect
        // stays 0 and no orientation parameters are sent.
        bornDateSpinner = findViewById(defaultAgeId);

        switch (checkedRadioButtonId) {
            case R.id.couple:
                genderSelect = 3;

                if (channelId == 7) {
                    bornDateSpinner = findViewById(maleAgeId);
                    // For a couple, c-113-main takes the male group's choice and
                    // c-113-relationship the female group's; a group with nothing chosen is sent
                    // as "-1".
                    request.appendQueryParameter("c-113-main", "" + maleOrientations.getCheckedRadioButtonId());
                    request.appendQueryParameter("c-113-relationship", "" + femaleOrientations.getCheckedRadioButtonId());
                }

                // On channel 7 this spinner exists only when the couple row was built, and the
                // check below covers the other cases.
                Spinner partnerAge = findViewById(femaleAgeId);
                // Only channel 7 has a partner age spinner; elsewhere bornDateRelationship is left out.
                if (partnerAge != null) {
                    String partnerAgeString = getDob(partnerAge.getSelectedItemPosition() + 18); // spinner indexed 0, offset min age

                    request.appendQueryParameter("params[bornDateRelationship]", partnerAgeString);
                }

                break;
            case R.id.man:
                genderSelect = 2;

                if (channelId == 7) {
                    bornDateSpinner = findViewById(maleAgeId);
                    request.appendQueryParameter("c-113-main", "" + maleOrientations.getCheckedRadioButtonId());
                }

                break;
            case R.id.woman:
                genderSelect = 1;

                if (channelId == 7) {
                    bornDateSpinner = findViewById(femaleAgeId);
                    request.appendQueryParameter("c-113-main", "" + femaleOrientations.getCheckedRadioButtonId());
                }

                break;
        }

        request.appendQueryParameter("siteid", resources.getString(R.string.site_id));
        request.appendQueryParameter("language", Locale.getDefault().getLanguage());
        // The current time in milliseconds makes the URL differ on every call.
        request.appendQueryParameter("_", "" + System.currentTimeMillis());
        request.appendQueryParameter("params[displayName]", username.getText().toString());
        request.appendQueryParameter("params[email]", email.getText().toString());
        request.appendQueryParameter("params[channel_id]", "" + channelId);
        request.appendQueryParameter("params[cgu]", "1");
        request.appendQueryParameter("params[gender-select]", "" + genderSelect);

        // On channel 7 with no gender checked, no view has defaultAgeId, so the spinner is null
        // and bornDate is left out.
        if (bornDateSpinner != null) {
            // Position 7, for example, gives getDob(25).
            String bornDate = getDob(bornDateSpinner.getSelectedItemPosition() + 18); // spinner indexed 0, offset min age
            request.appendQueryParameter("params[bornDate]", bornDate);
        }

        registerRequest(request.build().toString());
    }

    /**
     * A body with an "errors" object shows its messages in a dialog. Otherwise its "location" URI
     * is read, the jwt query value in it is saved, and the URI is opened through next.
     */
    private void registerRequest(String url) {
        Log.e("ARSONIK", url);
        final ProgressDialog progress = showProgress();
        final WelcomeActivity context = this;

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    try {
                        progress.dismiss();

                        if (response.has("errors")) {
                            JSONObject errors = response.getJSONObject("errors");
                            Iterator<String> keys = errors.keys();

                            String msg = "";

                            while( keys.hasNext() ){
                                String key = keys.next();
                                // Each error value ends with a newline, so errors
                                // {"email":"X","displayName":"Y"} become "X\nY\n", in the order
                                // JSONObject yields the keys.
                                msg += errors.getString(key) + "\n";
                            }

                            new AlertDialog.Builder(context).setTitle("Attention").setMessage(msg).setPositiveButton(android.R.string.ok, null).show();
                        }
                        else {
                            String location = response.getString("location");
                            Uri loginGateway = Uri.parse(location);
                            // getQueryParameter returns null when the location has no jwt
                            // parameter, and that value is still passed to saveJwt.
                            String jwt = loginGateway.getQueryParameter("jwt");
                            ApplicationController.getInstance().saveJwt(jwt);

                            WelcomeActivity.this.next(loginGateway);
                        }

                    }catch (Exception e) {
                        Log.e("ARSONIK", e.toString());
                        progress.dismiss();
                    }
                }
            }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                progress.dismiss();

                try {
                    // trap api errors
                    Log.e("ARSONIK", error.toString());
                    // networkResponse is null when no HTTP response arrived, for example on a
                    // timeout; otherwise the status code and the body decoded as UTF-8 are logged.
                    if (error.networkResponse != null) {
                        Log.e("ARSONIK", error.networkResponse.statusCode + " code");
                        Log.e("ARSONIK", new String(error.networkResponse.data, "UTF-8"));
                    }
                } catch (UnsupportedEncodingException e) {}
            }
            }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // Unlike the login request, the User-Agent here is the package name alone.
                headers.put("User-Agent", getApplicationContext().getPackageName());
                return headers;
            }
        };

        ApplicationController.getInstance().addToRequestQueue(jsObjRequest);
    }

    /**
     * Returns the date exactly `years` years before now, formatted in the default time zone. A
     * February 29 start becomes February 28 when the target year has no leap day, because
     * Calendar.add clamps the day. Any exception yields an empty string.
     */
    private String getDob(Integer years) {
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            Date dt = new Date();  // Current system date/time
            Calendar cal = Calendar.getInstance();
            cal.setTime(dt);
            cal.add(Calendar.YEAR, -years);
            return dateFormat.format(cal.getTime());
        }
        catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
